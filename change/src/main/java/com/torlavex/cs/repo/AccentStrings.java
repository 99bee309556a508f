/*
 * Turns a length-prefixed, escaped string into plain text: clean cuts out the data part when a
 * comma is present, then unescape rewrites each escape pair.
 */
package com.torlavex.cs.repo;

import com.torlavex.cm.annotations.Version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Version("%full_filespec: AccentStrings.java,3:java:W#1 %")
class AccentStrings {
    public static String clean(String string) {
        // Two prefix characters, the data length, a comma, then the data.

        int comma = string.indexOf(",");
        if (comma != -1) {
            // For "xy3,abcdef" the length is 3, so the data kept is "abc"; a non-numeric length or
            // one running past the end throws.
            int alen = Integer.parseInt(string.substring(2, comma));
            string = string.substring(comma + 1, comma + 1 + alen);
        }
        string = unescape(string);
        return string;
    }
    
    private final static Pattern ESCAPED_CHAR_RE = Pattern.compile("'(.)");

    private static String unescape(String string) {
        Matcher m = ESCAPED_CHAR_RE.matcher(string);
        StringBuffer sb = new StringBuffer(string.length());
        while (m.find()) {
            // The apostrophe is dropped and the next character is shifted down by 32, so "'a" (97)
            // becomes "A" (65).
            char c = (char) (m.group(1).charAt(0) - 32);
            if (c == '$' || c == '\\') {
                // Escape characters that are special in a replacement string.
                m.appendReplacement(sb, "\\" + c);
            } else {
                m.appendReplacement(sb, String.valueOf(c));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
