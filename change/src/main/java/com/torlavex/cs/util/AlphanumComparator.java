/*
 * Orders strings naturally by splitting each into alternating runs of ASCII digits and non-digits,
 * then comparing the runs pairwise. Digit runs compare by numeric value and other runs by
 * String.compareTo. For example, "file9" sorts before "file10" because the runs "file" are equal
 * and 9 is less than 10.
 */
package com.torlavex.cs.util;

import java.math.BigInteger;
import java.util.Comparator;

public class AlphanumComparator implements Comparator<String>
{
	public static final String SCCS_ID = "@(#) %full_filespec: AlphanumComparator.java,3:java:W#1 %";

    /**
     * Only ASCII digits count; other Unicode digits are treated as text.
     */
    private final char[] numbers = { '1', '2', '3', '4', '5',
                                     '6', '7', '8', '9', '0' };

    private boolean isIn(char target, char[] check)
    {
        for (int i = 0; i < check.length; i++) {
            if (target == check[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty chunk accepts any character. Otherwise the character must have the same
     * digit-or-not kind as the chunk's first character, which is what ends a run.
     */
    private boolean inChunk(char ch, String chunk)
    {
        //chunk is empty...
        if (chunk.length() == 0)  {
            return true;
        }

        char firstCharOfChunk = chunk.charAt(0);
        boolean numChunk = false;

        if (isIn(firstCharOfChunk, numbers)) {
            numChunk = true;
        }

        if (!numChunk && isIn(ch, numbers)) {
            return false;
        }

        if (numChunk && !isIn(ch, numbers)) {
            return false;
        }

        return true;
    }

    public int compare(String s1, String s2)
    {
        int thisChunkLength = 0;
        int thatChunkLength = 0;

        String thisChunk = new String();
        String thatChunk = new String();

        int thatMarker = 0;
        int thisMarker = 0;

        // Each pass reads one run from each string, starting at its marker, and stops at the first
        // run that differs.
        while (thisMarker < s1.length() && thatMarker < s2.length())
        {
            char thisCh = s1.charAt(thisMarker);
            char thatCh = s2.charAt(thatMarker);

            thisChunk = "";
            thatChunk = "";

            // Because the first character always joins the empty chunk, each run holds at least
            // one character, so the charAt(0) calls below are safe.
            while (thisMarker < s1.length() && inChunk(thisCh, thisChunk))
            {
                thisChunk = thisChunk + thisCh;
                thisMarker++;

                if (thisMarker < s1.length())
                {
                    thisCh = s1.charAt(thisMarker);
                }
            }

            while (thatMarker < s2.length() && inChunk(thatCh, thatChunk))
            {
                thatChunk = thatChunk + thatCh;
                thatMarker++;

                if (thatMarker < s2.length())
                {
                    thatCh = s2.charAt(thatMarker);
                }
            }

            int result = 0;

            // if both chunks contain numeric characters, sort them numerically

            boolean thisIsNumber = isIn(thisChunk.charAt(0), numbers);
            boolean thatIsNumber = isIn(thatChunk.charAt(0), numbers);

            if (thisIsNumber && thatIsNumber)
            {
                // Leading zeros are ignored, so "01" equals "1". Digit runs of any length are
                // compared by value.
                BigInteger thisNumber = new BigInteger(thisChunk);
                BigInteger thatNumber = new BigInteger(thatChunk);

                if (thisNumber.compareTo(thatNumber) < 0) {
                    result = -1;
                }

                if (thisNumber.compareTo(thatNumber) > 0) {
                    result = 1;
                }
            } else {
                // A digit run against a text run also falls here, so "1a" against "a" compares '1'
                // with 'a' by char code.
                result = thisChunk.compareTo(thatChunk);
            }

            if (result != 0)
            {
                return result;
            }
        }

        // When one string runs out, the unconsumed lengths decide the order. For "abc" against
        // "abc1", both first runs are "abc", so the result is (3-3)-(4-3) = -1 and the shorter
        // string sorts first.
        return (s1.length() - thisMarker) - (s2.length() - thatMarker);
    }
}
