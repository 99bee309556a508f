package com.torlavex.cs.util;

import org.apache.log4j.Logger;

/**
 * Methods to provide math util methods.
 * 
 */
public class MathUtils {

    static final Logger log = Logger.getLogger(MathUtils.class);
    
    /**
     * Private constructor.  Ensure this is not instantiable.
     */
    private MathUtils() {}

    //--------------------------------------------------------------------------
    // API
    //--------------------------------------------------------------------------    
    
    /**
     * Method to provide our own divide by zero condition.
     * 
     * @param dividend The dividend.
     * 
     * @param divisor The divisor.
     * 
     * @return Returns 0 if the {@code divisor} is not positive; the quotient of {@code dividend} / {@code divisor}
     * otherwise.
     */
    public static final double divide(double dividend, double divisor) {
        // Any divisor that is zero or negative gives 0.0, so divide(1, -2) returns 0.0, not -0.5.
        return (divisor > 0) ? (dividend / divisor) : 0.0;
    }
    
    /**
     * Method to provide our own divide by zero condition.
     * 
     * @param dividend The dividend.
     * 
     * @param divisor The divisor.
     * 
     * @return Returns 0 if the {@code divisor} is not positive; the quotient of {@code dividend} / {@code divisor}
     * otherwise.
     */
    public static final double divide(int dividend, int divisor) {
        // Both ints are widened to double first, so divide(1, 2) gives 0.5 rather than integer
        // division's 0.
        return divide((double) dividend, (double) divisor);
    }
    
    /**
     * Method to provide our own divide by zero condition.
     * 
     * @param dividend The dividend.
     * 
     * @param divisor The divisor.
     * 
     * @return Returns 0 if the {@code divisor} is not positive; the quotient of {@code dividend} / {@code divisor}
     * otherwise.
     */
    public static final double divide(long dividend, int divisor) {
        // A long beyond 2^53 loses low digits when widened to double.
        return divide((double) dividend, (double) divisor);
    }

    /**
     * Method to provide our own divide by zero condition.
     * 
     * @param dividend The dividend.
     * 
     * @param divisor The divisor.
     * 
     * @return Returns 0 if the {@code divisor} is not positive; the quotient of {@code dividend} / {@code divisor}
     * otherwise.
     */
    public static final double divide(double dividend, int divisor) {
        return divide(dividend, (double) divisor);
    }   
    
    /**
     * Converts a double to a String in plain decimal notation, expanding
     * the scientific notation that Double.toString may produce.
     * 
     * @param d The double to convert.
     * 
     * @return The converted String of the double.
     */
    public static String doubleToString(double d) {
        String s1 = Double.toString(d);

        // Double.toString uses E notation only for magnitudes below 10^-3 or at least 10^7, always
        // with one digit before the point.
        int iS = s1.indexOf('E');
        // If iS < 0 means String already in decimal format by default.
        if (iS < 0) {
            return s1;
        }

        // The 1024-char buffer fits the widest case: Double.MIN_VALUE expands to "0." plus 323
        // zeros plus its digits.
        int iF, iL = 0;
        int off = 0;
        if (s1.charAt(0) == '-') {
            off = 1;
        }
        // Initial string should be big enough.
        char[] cF = new char[1024];
        // With one digit before the point, iF is 1, or 2 for a negative number, so n2 below is the
        // exponent minus one.
        iF = s1.indexOf('.');

        iL = 0;
        // If negative Double, we start with the '-' character.
        if (off != 0) {
            cF[iL++] = '-';
        }
        // Negative exponent: the result starts with "0." followed by leading zeros.
        if (s1.charAt(iS + 1) == '-') {
            // Number of zeros after the decimal point; the sign is not counted as a digit.
            int n2 = Integer.parseInt(s1.substring(iS + 2)) - (off != 0 ? iF - 1 : iF);
            // For example, 1.5E-5 gives n2 = 5 - 1 = 4 and produces 0.000015.
            cF[iL++] = '0';
            cF[iL++] = '.';
            for (int j = 0; j < n2; j++) {
                cF[iL++] = '0';
            }
            // If negative Double, skip s1[0].
            for (int j = off != 0 ? 1 : 0; j < iF; j++) {
                cF[iL++] = s1.charAt(j);
            }
            for (int j = iF + 1; j < iS; j++) {
                cF[iL++] = s1.charAt(j);
            }
        }
        else {
            // If s1[iS+1] is '+', or any other digit it is '+'.
            int n2 = s1.charAt(iS + 1) == '+' ? Integer.parseInt(s1.substring(iS + 2)) : Integer.parseInt(s1.substring(iS + 1));
            // If negative Double, skip s1[0].
            for (int j = off != 0 ? 1 : 0; j < iF; j++) {
                cF[iL++] = s1.charAt(j);
            }
            // Copy the fraction digits, inserting the decimal point after n2 digits.
            int j = 0;
            for (int i = iF + 1; i < iS; i++, j++) {
                if (j == n2) {
                    cF[iL++] = '.';
                }
                cF[iL++] = s1.charAt(i);
            }
            // For example, 1.0E10 copies "1" and then "0", then pads 9 zeros and ".0", giving
            // 10000000000.0.
            if (j < n2) {
                while ( j < n2) {
                    cF[iL++] = '0';
                    j += 1;
                }
                cF[iL++] = '.';
                cF[iL++] = '0';
            }
        }

        // Unused buffer cells hold the null character, which trim() removes along with any other
        // character up to a space.
        return new String(cF).trim();
    }
    
    /**
     * Truncates the number at the given decimal position by cutting
     * its decimal string representation.
     * 
     * @param num Number to round.
     * 
     * @param decimal The decimal place to round to.
     * 
     * @return The rounded value.
     */
    public static double round(double num, int decimal) {
        // Converts the double data into String with Decimal Format.
        String oldNumber = doubleToString(num);
        int decimalPosition = oldNumber.indexOf(".");
        double newNumber = num;
        // NaN and the infinities print without '.', so they come back unchanged.
        if (decimalPosition >= 0) {
            // The String number is longer than the requested length.
            if (oldNumber.length() - decimalPosition > decimal) {
                // Get the expected String length with required Decimal Places.
                int decimalLocation = decimalPosition + decimal + 1;
                // Convert back to double.
                newNumber = Double.valueOf(oldNumber.substring(0, decimalLocation));

            }
            else if (oldNumber.length() - decimalPosition > 0) {
                // Convert back to double.
                int decimalLocation = decimalPosition + 2;
                newNumber = Double.valueOf(oldNumber.substring(0, decimalLocation));
            }

        }
        return newNumber;
    }
    
    /**
     * Converts each character of the string to its hexadecimal value
     * followed by "00".
     * 
     * @param str the string to convert.
     * @return the hexadecimal representation, or an empty string for null or on failure.
     */
    public static String convertToHex(String str) {

        // Null input gives "" rather than throwing.
        if (str == null) {
            return "";
        }

        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < str.length(); i++) {
                char[] cbuf = new char[1];
                str.getChars(i, i + 1, cbuf, 0);
                // There is no zero padding. 'A' (0x41) becomes "4100", while a character below
                // 0x10 yields a single hex digit before "00".
                sb.append(Integer.toHexString(cbuf[0]) + "00");
            }

            return sb.toString().trim();
        }
        catch (Exception e) {
            if (log.isDebugEnabled())
                log.error("Failed to convertToHex(): " + str, e);
        }

        return "";

    }    
}
