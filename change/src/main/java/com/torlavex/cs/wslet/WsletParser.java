package com.torlavex.cs.wslet;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance reuses its two matchers across calls, so one instance must not parse two pages at
 * the same time.
 */
class WsletParser
{
// Regex -- silly white space allowed in this multi-line regex, there are
//          unbelievable syntax variations and tags often added unwittingly
//          via diligent text editors making exact-syntax quite brittle.
// Several valid syntax examples for <!-- WSLET > ...
//    <!--WSLET CODE=Foo-->
//    <!--WSLET CODE=Foo -->
//    <!--WSLET CODE="Foo"-->
//    <!--WSLET CODE="Foo" -->
//    <!-- WSLET CODE="Foo" -->
//    <!-- WSLET CODE=Foo CODEBASE=com.torlavex.cs.wslet -->
//    <!-- WSLET CODE="Foo" CODEBASE="com.torlavex.cs.wslet."-->
// Valid syntax for <!-- PARAM > ...
//    <!-- PARAM NAME=FOO VALUE=BAR -->
//    <!-- PARAM NAME=FOO VALUE="BAR" -->
//    <!-- PARAM NAME="FOO" VALUE="BAR" -->

    // In any given attribute's value -- the syntax for a value.
    // There are three variations allowed:
    //    single quoted, double quoted, or not quoted at all
    // when quoted, '-' hyphens OK, else not where they start the '-->'.
    // The hyphen issue stems from a need to avoid eating the '-->' that
    // closes the tag.
// value captured in group 1, 2, or 3 
    private final static String RE_VALUE =
"# attribute syntax 'value', \"value\", or value \n" +
"# value captured in group 1, 2, or 3 \n" +
"(?: " +
"\t\t\t\t\t# open non-capturing group for alternation \n" +
"(?:'([^']*?)')\t\t\t# minimal sequence starting/ending with single quote \n" +
"|\t\t\t\t\t\t# OR \n" +
"(?:\"([^\"]*?)\")\t\t# minimal sequence starting/ending with double quote \n" +
"|\t\t\t\t\t\t# OR \n" +
"((?:[^\\s\"'-]|-(?!->))+" +
"\t\t\t# sequence of one or more non-whitespace, non-quote chars, stopping at '-->' \n" +
"[^\\s\"'-]?)" +
"\t\t\t# can't end with a hyphen or might be confused with '-->' \n" +
")" +
"\t\t\t\t\t\t# close group \n";

    //--------------------------------------------------------------------------
    // Now we concat that to build matchers for the tags of interest ...

    private final static String RE_PARAM =
"# syntax: <!-- PARAM NAME=name VALUE=value --> \n" +
"name\\s*=\\s*" +
"\t\t\t# required name attribute (value in group 1, 2, or 3) \n" +
RE_VALUE +
"(?:" +
"\t\t\t\t\t# non-capturing group \n" +
"\\s+value\\s*=\\s*" +
"\t\t# optional value attribute (value in group 4, 5, or 6) \n" +
RE_VALUE +
")? " +
"\t\t\t\t\t# close group \n";

    /**
     * COMMENTS mode ignores the layout whitespace and the # lines, so real whitespace in the tag
     * must be written as \s. Nothing anchors on "<!--" or "WSLET", so any "code=" in the page can
     * match.
     */
    private final static String RE_HEADING =
"# syntax: <!-- WSLET CODE=ClassName CODEBASE=CodeBase --> \n" +
"code\\s*=\\s* " +
"\t\t\t# required code attribute (value in group 1, 2, or 3) \n" +
RE_VALUE +
"(?:" +
"\\s+" +
"\t\t\t\t# non-capturing group \n" +
"codebase\\s*=\\s*" +
"\t\t# optional codebase attribute (value in group 4, 5, or 6) \n" +
RE_VALUE +
")? " +
"\t\t\t\t\t# close group \n";


    // We'll need to tack a package onto the CODE attribute if none is
    // specified in the CODEBASE attribute:
    private final static String WSLET_CODEBASE =
        "com.torlavex.cs.wslet."; //NON-NLS-1$

    /**
     * CASE_INSENSITIVE lets CODE, Code and code all match the lowercase literals.
     */
    private final static Pattern HEADING_PATTERN =
        Pattern.compile(RE_HEADING,
            Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.DOTALL);
    private final static Pattern PARAM_PATTERN =
        Pattern.compile(RE_PARAM,
            Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.DOTALL);

    private Matcher wsletMatcher;
    private Matcher paramMatcher;

    //--------------------------------------------------------------------------
    WsletParser()
    {
    }

    //--------------------------------------------------------------------------
    // This is the only really useful method of this class.
    public Wslet wslet(String html)
    throws
        WsletException
    {
        // Instantiate, reset, or uninstanted?
        wsletMatcher = wsletMatcher == null ?
            HEADING_PATTERN.matcher(html) :   // new instance needed
            wsletMatcher.reset(html);         // pattern's already been created

        // If our regex doesn't find a wslet heading we can't do much
        if ( !wsletMatcher.find() )
        {
            // The whole page text goes into the message.
            throw new WsletException("Invalid wslet syntax: " + html);
        }

        // Find the CODE attribute values being careful to check all groups and
        // to keep trying until we find one that's not null (happens
        // if a group doesn't match anything ....)
        String code = null;
        // The three alternatives in RE_VALUE exclude each other, so exactly one of groups 1 to 3
        // is non-null after a match. CODE="" gives an empty string, not null.
        if ( (code = wsletMatcher.group(1)) == null)
            if ( (code = wsletMatcher.group(2)) == null)
                code = wsletMatcher.group(3);

        // Same as above, but this is the CODEBASE attribute which is optional
        String codebase = null;
        // All three groups are null when CODEBASE is absent. instantiateWslet turns that null into
        // the default package.
        if ( (codebase = wsletMatcher.group(4)) == null)
            if ( (codebase = wsletMatcher.group(5)) == null)
                codebase = wsletMatcher.group(6);

        // Get the PARAM elements:
        Hashtable params = getParams(html);

        // Values parsed, let's find us a wslet object to do the work.
        return instantiateWslet(code, codebase, params);
    }

    //--------------------------------------------------------------------------
    // Util method that collects all <!-- PARAM --> tags into a map
    private Hashtable getParams(String html)
    {
        // Instantiate, reset, or uninstanted?
        paramMatcher = paramMatcher == null ?
            PARAM_PATTERN.matcher(html) :   // new instance needed
            paramMatcher.reset(html);       // pattern's already been created

        // Hashtable rejects null keys and values. The name is never null after a match, and a
        // missing value is replaced below. A repeated NAME overwrites the earlier entry.
        Hashtable result = new Hashtable();

        // For each <!-- PARAM ... --> tag in html ...
        while ( paramMatcher.find() )
        {
            // Find the NAME attribute values being careful to check all groups
            // and to keep trying until we find one that's not null (happens
            // if a group doesn't match anything ....)
            String name = null;
            if ( (name = paramMatcher.group(1)) == null )
                if ( (name = paramMatcher.group(2)) == null )
                    name = paramMatcher.group(3);

            // Same as above, but this is from the VALUE attribute
            String value = null;
            if ( (value = paramMatcher.group(4)) == null )
                if ( (value = paramMatcher.group(5)) == null )
                    value = paramMatcher.group(6);

            // PARAM NAME=FOO with no VALUE is stored as FOO -> "".
            if ( value == null )
                value = "";

            // Make a little name/value mapping
            result.put(name, value);
        }
        return result;
    }

    //--------------------------------------------------------------------------
    // Let there be light, er, a wslet object.
    private static Wslet instantiateWslet(String code, String codebase,
        Hashtable params)
    throws
        WsletException
    {
        // Unspecified codebase auto-set to WSLET_CODEBASE
        if (codebase == null || codebase.length() == 0)
        {
            // The default already ends in '.', so CODE=Foo becomes com.torlavex.cs.wslet.Foo.
            codebase = WSLET_CODEBASE;
        } // That is, com.torlavex.cs.wslet. The dot is
          // required. Make sure it's there in case the user writes something
          // annoying like ...
          //    <!-- WSLET CODE=Foo CODEBASE=com.torlavex.cs.wslet -->
        else
        {
            // CODEBASE=com.x with CODE=Foo gives "com.x." + "Foo" = com.x.Foo.
            if ( !codebase.endsWith(".") )
                codebase += ".";    // add '.' if needed
        }

        Wslet wslet = null;
        try
        {
            // Append class name to the codebase package
            String className = (codebase + code);
            Class clazz  = Class.forName( className );
            // The constructor runs before the cast. A class that is not a Wslet is still
            // instantiated and then fails with ClassCastException, which is caught below.
            wslet = (Wslet) clazz.newInstance();

        } catch( Exception e )
        {
            // Lookup, access, constructor and cast failures all become a WsletException carrying
            // only the original message.
            WsletException e2 = new WsletException(e.getMessage());
            e2.fillInStackTrace();  // just to be sure ...
            throw e2;
        }
        
        // save params with object:
        wslet.setLocalParams(params);
        
        // wslet object created and assigned:
        return wslet;
    }
}
