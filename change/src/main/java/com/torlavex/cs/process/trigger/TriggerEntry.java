/*
 * Holds one parsed trigger line: an optional "async:" or "verify:" prefix, a type of BSF, Java or
 * shell, the script or command, and arguments for BSF and Java. parse strips the prefix and splits
 * the rest with ArgParser. A line with at least two words whose first word is "bsf" or "java", in
 * any case, becomes a script trigger. Everything else becomes a shell command holding the raw text
 * after the prefix. The accessors assert the type, so callers check isBsf or isJava first.
 */
package com.torlavex.cs.process.trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A parsed trigger line: prefix, trigger type, command or script, and arguments.
 *
 */
class TriggerEntry
{
    public static final String SCCS_ID = "@(#) %full_filespec: TriggerEntry.java,8:java:W#1 %";
    
    enum Type
    {
        BSF, JAVA, SHELL
    }

    enum Prefix
    {
        ASYNC, VERIFY, NONE
    }

    private final Prefix prefix;
    private final Type triggerType;
    private final String commandScript;
    private final List<String> args;

    private static final String ASYNC_STRING = "async:";
    private static final String VERIFY_STRING = "verify:";

    private TriggerEntry(Prefix prefix, Type type, String commandScript, String... args)
    {
        this.prefix = prefix;
        this.triggerType = type;
        this.commandScript = commandScript;
        this.args = Collections.unmodifiableList(Arrays.asList(args));
    }

    public static TriggerEntry forBsf(Prefix prefix, String script, String... args)
    {
        return new TriggerEntry(prefix, Type.BSF, script, args);
    }

    /**
     * Shell entries carry an empty argument list.
     */
    public static TriggerEntry forShell(Prefix prefix, String commandScript)
    {
        return new TriggerEntry(prefix, Type.SHELL, commandScript);
    }
    
    static TriggerEntry parse(String triggerString)
    {
        Prefix p;
        // Only the whole line is trimmed, and prefixes are matched case-sensitively. So "async:
        // ls" keeps the space and yields the shell command " ls".
        String toScan = triggerString.trim();
        String scan;
                  
        if (toScan.startsWith(ASYNC_STRING))
        {
            p = Prefix.ASYNC;
            scan = toScan.substring(ASYNC_STRING.length());
        }
        else if (toScan.startsWith(VERIFY_STRING))
        {
            p = Prefix.VERIFY;
            scan = toScan.substring(VERIFY_STRING.length());
        }
        else
        {
            p = Prefix.NONE;
            scan = toScan;
        }

        ArgParser bp = new ArgParser(scan);
        List<String> matches = new ArrayList<String>(bp.getArgs());
        
        // Example: "verify: bsf verify_associated_task_states.js completed excluded deleted" gives
        // VERIFY, BSF, script verify_associated_task_states.js and args [completed, excluded,
        // deleted]. A lone "bsf" word falls through to shell.
        if (matches.size() >= 2)
        {
            String type = matches.remove(0);
            String script = matches.remove(0);
            String[] args = matches.toArray(new String[matches.size()]);

            if (type.equalsIgnoreCase(Type.BSF.name()))
            {
                return new TriggerEntry(p, Type.BSF, script, args);
            }
            else if (type.equalsIgnoreCase(Type.JAVA.name()))
            {
                return new TriggerEntry(p, Type.JAVA, script, args);
            }
        }

        // ArgParser has already run on the text, so an unclosed quote throws even for a line that
        // ends up as a shell command.
        return new TriggerEntry(p, Type.SHELL, scan);
    }

    boolean isBsf()
    {
        return triggerType == Type.BSF;
    }

    boolean isJava()
    {
        return triggerType == Type.JAVA;
    }

    boolean isAsync()
    {
        return prefix == Prefix.ASYNC;
    }

    boolean isVerify()
    {
        return prefix == Prefix.VERIFY;
    }

    String getShellCmd()
    {
        // These asserts are checked only when assertions are enabled; otherwise every getter
        // returns commandScript whatever the type.
        assert (!isBsf() && !isJava());
        return commandScript;
    }

    String getBsfScript()
    {
        assert (isBsf());
        return commandScript;
    }

    String getJavaCmd()
    {
        assert (isJava());
        return commandScript;
    }

    List<String> getBsfArgs()
    {
        assert (isBsf());
        return args;
    }

    List<String> getJavaArgs()
    {
        assert (isJava());
        return args;
    }

    @Override
    public String toString()
    {
        // For the verify example above this gives "VERIFY verify_associated_task_states.js
        // [completed, excluded, deleted]"; the type itself is not shown.
        return prefix + " " + commandScript + ((isBsf() || isJava()) ? " " + args : "");
    }
}
