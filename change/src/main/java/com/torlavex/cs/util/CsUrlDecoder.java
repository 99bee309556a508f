/*
 * Reverses %XX and %uXXXX escapes into single chars, and turns '+' into a space only when
 * useJavascriptProtect is set; if nothing was decoded, the input string itself is returned.
 */
package com.torlavex.cs.util;

public class CsUrlDecoder {
    private CsUrlDecoder(){
    }

    public static String decode16(String s, boolean useJavascriptProtect) {
        char c;
        StringBuilder sb = new StringBuilder();
        int length = s.length();
        boolean needToChange = false;

        for (int i = 0; i < length;) {
            c = s.charAt(i);
            switch (c) {
                case '+':
                    if (useJavascriptProtect) {
                        sb.append(' ');
                    } else {
                        sb.append(c);
                    }
                    i++;
                    needToChange = true;
                    break;
                case '%':
                    // After %u, four hex digits make one char, e.g. %u00e9 parses to 233 and moves
                    // i forward by 6; otherwise two digits are read, e.g. %41 gives 'A' and moves
                    // i by 3. Each escape must be complete and hex, or charAt or parseInt throws.
                    if (s.charAt(i + 1) == 'u') {
                        sb.append((char) Integer.parseInt(
                                        s.substring(i + 2, i + 6), 16));
                        i += 6;
                    } else {
                        sb.append((char) Integer.parseInt(
                                        s.substring(i + 1, i + 3), 16));
                        i += 3;
                    }
                    needToChange = true;
                    break;
                default:
                    sb.append(c);
                    i++;

            }
        }

        // did not need to rebuild string unless changes are made
        if (needToChange){
            return sb.toString();
        }
        else{
            return s;
        }
    }
}
