/*
 * Wraps a sequence of per-CR modify summaries as an RFC array type whose element type is
 * AccCrModifySummary.RFC_TYPE. createfromRFC delegates element decoding to the inherited read with
 * AccCrModifySummary.seed, and writetoRFC hands the stored elements to the inherited write. Two
 * separate seed instances exist: SEED is registered with RFC_TYPE, while the lowercase seed is the
 * one AccBulkModifySummary passes when it reads.
 */
package com.torlavex.cs.bulk;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Array;
import com.torlavex.cm.jrfc.types.RFCType;

import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

public class AccCrModifySummaryArray extends Acc_Array<AccCrModifySummary> implements
            RfcConstructor<AccCrModifySummaryArray>
{
    /**
     * @exclude
     */
    public static final String SCCS_ID2 = "@(#) %full_filespec: AccCrModifySummaryArray.java,7:java:W#1 %";
    /**
     * @exclude
     */
    public static final AccCrModifySummaryArray seed = new AccCrModifySummaryArray();
    /**
     * @exclude
     */
    public static final RfcConstructor<AccCrModifySummaryArray> SEED = new AccCrModifySummaryArray();
    /**
     * @exclude
     */
    public static final RFCType<AccCrModifySummaryArray> RFC_TYPE = RFCType.createArrayType(
                AccCrModifySummary.RFC_TYPE, SEED);
    /**
     * Null until createfromRFC assigns it; toString on a fresh instance throws a
     * NullPointerException because Arrays.asList receives a null array.
     */
    private AccCrModifySummary[] elements;

    /**
     * @exclude
     */
    public AccCrModifySummary[] getElements()
    {
        return elements;
    }

    /**
     * @exclude
     */
    public void writetoRFC(OutputStream os) throws CcmIOException
    {
        write(os, elements);
    }

    /**
     * @exclude
     */
    public AccCrModifySummaryArray()
    {
        // Passes the element RFC type to Acc_Array.
        super(AccCrModifySummary.RFC_TYPE);
    }

    /**
     * @exclude
     */
    @Override
    public AccCrModifySummaryArray createfromRFC(PushbackInputStream pis) throws CcmIOException
    {
        AccCrModifySummaryArray result = new AccCrModifySummaryArray();
        // Decodes through the new instance and stores the decoded elements back into that same
        // instance.
        result.elements = result.read(pis, AccCrModifySummary.seed);
        return result;
    }

    /**
     * @exclude
     */
    @Override
    public String toString()
    {
        return (Arrays.asList(elements)).toString();
    }

    /**
     * @exclude
     */
    public RFCType getType()
    {
        return RFC_TYPE;
    }

    /**
     * @exclude
     */
    public Class<AccCrModifySummaryArray> getTargetClass()
    {
        return AccCrModifySummaryArray.class;
    }

    /**
     * @exclude
     */
    @Override
    public AccCrModifySummaryArray getUninitializedValue()
    {
        return new AccCrModifySummaryArray();
    }

}
