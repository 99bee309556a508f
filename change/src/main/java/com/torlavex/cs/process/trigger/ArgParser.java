/*
 * Splits a trigger argument string into words. Whitespace separates words, double quotes group
 * text that contains spaces, and a backslash before a double quote gives a literal quote. All
 * parsing runs in the constructor, which walks the characters with the index field i;
 * handleQuotedString advances that same index until it reaches the closing quote. getArgs then
 * exposes the words read-only.
 */
package com.torlavex.cs.process.trigger;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArgParser
{
    public static final String SCCS_ID =
            "@(#) %full_filespec: ArgParser.java,1:java:W#1 %";

    private static class Args
    {
        private final List<String> allArgs = new ArrayList<String>();
        private final StringBuilder currentArg = new StringBuilder();

        public void addToCurrentArg(char charAt)
        {
            currentArg.append(charAt);
        }

        public void saveCurrentArg()
        {
            // Empty buffers are never saved, so runs of whitespace and an empty quoted pair
            // produce no word: a "" b gives [a, b].
            if (currentArg.length() > 0)
            {
                allArgs.add(currentArg.toString());
                currentArg.delete(0, currentArg.length());
            }
        }
    }

    /**
     * The index is shared with handleQuotedString. That method returns with i on the closing
     * quote, and the loop's ++i then steps past it.
     */
    private int i = 0;
    private final Args args = new Args();
    private final CharSequence chars;

    public ArgParser(CharSequence string)
    {
        this.chars = string;

        for (i = 0; i < string.length(); ++i)
        {
            char charAt = this.chars.charAt(i);
            if (Character.isWhitespace(charAt))
            {
                args.saveCurrentArg();
            }
            else if ((charAt == '\\') && (peekAtChar(i + 1) == '"'))
            {
                // add backslash-escaped quote to arg and skip past the quote
                args.addToCurrentArg('"');
                // Skips the quote just consumed, so it is not read again as the start of a quoted
                // string.
                i++;
            }
            else if (charAt == '"')
            {
                // quoted string
                i++; // skip past quote
                // Text before the quote stays in the buffer. For example, ab"c d"e gives ["abc d",
                // "e"]: the quoted part is appended to "ab" and saved at the closing quote, and e
                // then starts a new word.
                handleQuotedString();
            }
            else
            {
                args.addToCurrentArg(charAt);
            }
        }

        args.saveCurrentArg();
    }

    /**
     * Returns -1 past the end, so a trailing backslash is kept as an ordinary character.
     */
    private int peekAtChar(int pos)
    {
        return pos < chars.length() ? chars.charAt(pos) : -1;
    }

    private void handleQuotedString()
    {
        while (i < chars.length())
        {
            char ch = chars.charAt(i);
            if (ch == '"')
            {
                args.saveCurrentArg();
                return;
            }
            else if ((ch == '\\') && (peekAtChar(i + 1) == '"'))
            {
                // add escaped quote inside string to arg buffer
                args.addToCurrentArg('"');
                i++;
            }
            else
            {
                args.addToCurrentArg(ch);
            }

            i++;
        }

        // Reached only when the input ends inside a quoted section, for example bsf x.js "abc.
        throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("unclosedQuoteInArgsX",
                chars));
    }

    /**
     * Callers get a read-only view of the parsed words.
     */
    public List<String> getArgs()
    {
        return Collections.unmodifiableList(args.allArgs);
    }
}
