package com.torlavex.cs.wslet;

import com.torlavex.cm.annotations.Version;

import java.util.Locale;

/**
 * If using an out of the box Dojo distro, the correct dojo locale files need to be auto-included
 * for the chosen locale.<br>
 * This gets the default locale and returns it as 'language[-country]'.  If not using out of the box
 * dojo and using the dojo build, this can be expanded to check if the locale is available and
 * otherwise decide on a sane fallback (not just null)
 */
@Version( "%full_filespec: DojoLocale.java,1:java:W#1 %" )
public class DojoLocale extends Wslet
{
    /* (non-Javadoc)
     * @see com.torlavex.cs.wslet.Wslet#doRun()
     */
    @Override
    protected String doRun() throws WsletException
    {
        // This is the JVM's default locale, not one taken from the request.
        Locale userLocale = Locale.getDefault();
        // For example, en_US gives "en-us" and a language-only locale gives "en". The result is
        // wrapped in &#39; entities so it renders as a quoted value.
        String locale = userLocale.toString().toLowerCase().replaceAll("_", "-");
        return "&#39;" + locale  + "&#39;";
    }
}
