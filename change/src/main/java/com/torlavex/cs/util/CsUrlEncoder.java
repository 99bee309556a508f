package com.torlavex.cs.util;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.BitSet;

public class CsUrlEncoder{

    /**
     * Equals 32. Subtracting it turns a lowercase hex letter into uppercase.
     */
    static final int caseDiff = ('a' - 'A');
    /**
     * Indexed by the masked nibble in toUnsignedString; with a 4-bit shift only the first 16
     * entries are reached.
     */
    static final char[] digits = {
        '0' , '1' , '2' , '3' , '4' , '5' ,
        '6' , '7' , '8' , '9' , 'a' , 'b' ,
        'c' , 'd' , 'e' , 'f' , 'g' , 'h' ,
        'i' , 'j' , 'k' , 'l' , 'm' , 'n' ,
        'o' , 'p' , 'q' , 'r' , 's' , 't' ,
        'u' , 'v' , 'w' , 'x' , 'y' , 'z'
    };

    static BitSet dontNeedEncoding;

    // Characters left unencoded in file names
    static BitSet dontNeedFileEncoding;

    // Characters left unencoded for RTF output
    static BitSet dontNeedEncodingRTF;

    static {
        // Letters, digits, space and "-_.*" pass through unencoded in encode16 and encode.
        dontNeedEncoding = new BitSet(256);
        int i;
        for (i = 'a'; i <= 'z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = 'A'; i <= 'Z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = '0'; i <= '9'; i++) {
            dontNeedEncoding.set(i);
        }
        dontNeedEncoding.set(' '); /* encoding a space to a + is done
                                    in the encode methods */
        dontNeedEncoding.set('-');
        dontNeedEncoding.set('_');
        dontNeedEncoding.set('.');
        dontNeedEncoding.set('*');


        // Narrower set: only letters, digits, '_' and '.', so space and '-' are encoded in file
        // names.
        dontNeedFileEncoding = new BitSet(256);
        for (i = 'a'; i <= 'z'; i++) {
            dontNeedFileEncoding.set(i);
        }
        for (i = 'A'; i <= 'Z'; i++) {
            dontNeedFileEncoding.set(i);
        }
        for (i = '0'; i <= '9'; i++) {
            dontNeedFileEncoding.set(i);
        }
        dontNeedFileEncoding.set('_');
        dontNeedFileEncoding.set('.');


        dontNeedEncodingRTF = new BitSet(256);
        for (i = 'a'; i <= 'z'; i++) {
            dontNeedEncodingRTF.set(i);
        }
        for (i = 'A'; i <= 'Z'; i++) {
            dontNeedEncodingRTF.set(i);
        }
        for (i = '0'; i <= '9'; i++) {
            dontNeedEncodingRTF.set(i);
        }
        dontNeedEncodingRTF.set(' '); /* encoding a space to a + is done
                                    in the encode methods */
        dontNeedEncodingRTF.set('-');
        dontNeedEncodingRTF.set('_');
        dontNeedEncodingRTF.set('.');
        dontNeedEncodingRTF.set('*');
        // Backslash is kept only in the RTF set.
        dontNeedEncodingRTF.set('\\');

    }

    private CsUrlEncoder(){
    }

/**
* Encodes unsafe characters of a string as <code>%XX</code>, or as
* <code>%uXXXX</code> for characters above 0xFF.
*
* @param   s   <code>String</code> to be translated.
* @param   useJavascriptProtect   true to convert spaces to '+'
* @return  the translated <code>String</code>.
* @see     java.net.URLEncoder#encode(java.lang.String)
*/
   public static String encode16(String s, boolean useJavascriptProtect){

       // Output uses lowercase hex. For example, '/' becomes "%2f" and U+20AC becomes "%u20ac".
       // The same instance is returned when nothing changed.
       boolean needToChange = false;
       StringBuilder out = new StringBuilder();

       char c;
       for (int i = 0; i < s.length(); i++) {
           c = s.charAt(i);
           // BitSet.get returns false past its size, so every char above 0xFF is escaped.
           if (dontNeedEncoding.get(c)){
               if ((c == ' ') && useJavascriptProtect) {
                 c = '+';
                 needToChange = true;
               }
               out.append(c);
            }else {
                needToChange = true;
                if (c > 0xff)
                {
                    out.append("%u");
                    out.append(toHexString(c, 4));
                }
                else
                {
                    out.append("%");
                    out.append(toHexString(c, 2));
                }
            }
        }

        // did not need to rebuild string unless changes are made
        if(needToChange){
            return out.toString();
        }else{
            return s;
        }
    }



    /**
     * Escapes the bytes of charset enc as uppercase %XX. For example, 'é' in UTF-8 becomes
     * "%C3%A9".
     */
    public static String encode(String s, String enc, boolean useJavascriptProtect)
    throws java.io.UnsupportedEncodingException{

       boolean needToChange = false;
       boolean wroteUnencodedChar = false;
       StringBuilder out = new StringBuilder(s.length());
       ByteArrayOutputStream buf = new ByteArrayOutputStream(10);
       BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(buf, enc));

       for (int i = 0; i < s.length(); i++) {
           int c = (int)s.charAt(i);
           if (dontNeedEncoding.get(c)) {
               if (c == ' ') {
                 if (useJavascriptProtect) {
                   c = '+';
                 }
                 needToChange = true;
               }
               out.append((char)c);
               wroteUnencodedChar = true;
           } else {
               // convert to external encoding before hex conversion
               try {
                   if (wroteUnencodedChar) {
                      bw = new BufferedWriter(new OutputStreamWriter(buf, enc));
                      wroteUnencodedChar = false;
                   }
                   bw.write(c);
                   
                   // if we are a high surrogate character we must write the next character too
                   if (c >= Character.MIN_HIGH_SURROGATE && c <= Character.MAX_HIGH_SURROGATE)
                   {
                        // A high surrogate at the end, or one not followed by a low surrogate, is
                        // written alone.
                        if (i + 1 < s.length())
                        {
                            int nextChar = (int)s.charAt(i + 1);
                            if (nextChar >= Character.MIN_LOW_SURROGATE && nextChar <= Character.MAX_LOW_SURROGATE)
                            {
                                bw.write(nextChar); // add the low surrogate
                                i++; // skip to next character
                            }
                        }
                   }

                   // The flush moves the encoded bytes into buf before they are read.
                   bw.flush();
                } catch (IOException e) {
                   // On a write failure the char is left out of the output.
                   buf.reset();
                   continue;
                }

                byte[] ba = buf.toByteArray();
                for (int j = 0; j < ba.length; j++) {
                    out.append('%');
                    // Masking after the shift removes sign extension. For example, byte 0xC3 (-61)
                    // gives 'C' and then '3'.
                    char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
                    // use uppercase hex digits in the escape expression
                    if (Character.isLetter(ch)) {
                       ch -= caseDiff;
                    }
                    out.append(ch);
                    ch = Character.forDigit(ba[j] & 0xF, 16);
                    if (Character.isLetter(ch)) {
                       ch -= caseDiff;
                    }
                    out.append(ch);
                }
                buf.reset();
                needToChange = true;
            }
        }
        // did not need to rebuild string unless changes are made
        if(needToChange){
            return out.toString();
        }else{
            return s;
        }
    }

    /**
     * This method leaves letters, digits, spaces, dashes, underscores,
     * dots, asterisks and back slashes unencoded and writes every other
     * character as an RTF unicode escape. Spaces are converted to pluses
     * when useJavascriptProtect is set.
     */
    public static String encode16_RTF(String s, boolean useJavascriptProtect){

        boolean needToChange = false;
        StringBuilder out = new StringBuilder();

        char c;
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (dontNeedEncodingRTF.get(c)) {
                if ((c == ' ') && useJavascriptProtect) {
                    c = '+';
                    needToChange = true;
                }
                out.append(c);
            } else {
                needToChange = true;
                out.append("\\u" + Integer.toString(c) +'?');
            }
        }

        // did not need to rebuild string unless changes are made
        if (needToChange) {
            return out.toString();
        } else {
            return s;
        }
    }

    /**
     * This method encodes characters as hex digits, leaving only
     * letters, digits, underscores and dots unencoded, so that
     * file names can carry international characters.
     */
    public static String encodeFileName16(String s){

        boolean needToChange = false;
        StringBuilder out = new StringBuilder();

        char c;
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (dontNeedFileEncoding.get(c)) {
                out.append(c);
            } else {
                needToChange = true;
                if (c > 0xff)
                {
                    // Hex digits are written with no prefix. For example, a space becomes "20" and
                    // U+4E2D becomes "4e2d".
                    out.append(toHexString(c, 4));
                }
                else
                {
                    out.append(toHexString(c, 2));
                }
            }
        }

        if (needToChange) {
            return out.toString();
        } else {
            return s;
        }
    }

    private static String toHexString(int i, int hexNum){
        return toUnsignedString(i, 4, hexNum);
    }

    /**
     * Takes 4 bits at a time from the low end, then left-pads with '0' to hexNum digits; longer
     * results are not cut. For example, (0x2F, 4, 2) gives "2f" and (0xA, 4, 4) gives "000a".
     */
    private static String toUnsignedString(int i, int shift, int hexNum){
        char[] buf = new char[32];
        int charPos = 32;
        int radix = 1 << shift;
        int mask = radix - 1;
        do {
            buf[--charPos] = digits[i & mask];
            i >>>= shift;
        } while (i != 0);

        String s = new String(buf, charPos, (32 - charPos));

        StringBuilder sb = new StringBuilder("");
        for(int j = s.length(); j < hexNum; j++){
              sb.append("0");
        }
        sb.append(s);

        s = sb.toString();

        return s;
    }
    
    /**
     * Method to return the encoded file name. 
     *  
     * @param fileName - File name
     * @param ua       - User Agent
     * 
     * @return encoded file name
     * @throws UnsupportedEncodingException 
     */
    public static String encodeFileName(String fileName, String ua) throws UnsupportedEncodingException {
        String onlyFileName = null;
        // ua must not be null. IE and Opera get URL-encoded UTF-8 with '+' turned back into
        // spaces.
        if (ua.contains("MSIE") || ua.contains("Opera")) {
            // For an IE or an Opera browser,
            onlyFileName = URLEncoder.encode(fileName, "UTF-8");
            onlyFileName = onlyFileName.replace("+"," ");
        } else {
            // For other browsers,
            byte[] fileNameInBytes = org.apache.commons.codec.binary.Base64.encodeBase64(fileName.getBytes("UTF-8"));
            String encodedFileName = new String(fileNameInBytes,"UTF-8");
            // Other browsers get the MIME encoded-word form: base64 of the UTF-8 bytes inside
            // =?UTF-8?B?...?=.
            onlyFileName = "=?UTF-8?B?" + encodedFileName + "?=";
        }
        return onlyFileName;
    }

}
