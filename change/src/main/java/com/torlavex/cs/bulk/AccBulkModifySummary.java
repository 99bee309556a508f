/*
 * Decodes the result of a bulk modification from an RFC stream as a composite of three parts in
 * fixed order: a failed flag, an error message and an array of per-CR summaries. SEED acts as the
 * constructor registered with RFC_TYPE, and createfromRFC builds a fresh instance from the stream.
 * The type is only read: writetoRFC throws.
 */
package com.torlavex.cs.bulk;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmIllegalFormatException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Composite;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.RFCType;

import java.io.OutputStream;
import java.io.PushbackInputStream;

public class AccBulkModifySummary extends Acc_Composite implements RfcConstructor<AccBulkModifySummary>
{
    /**
     * @exclude
     */
    public static final String SCCS_ID2 = "@(#) %full_filespec: AccBulkModifySummary.java,7:java:W#1 %";

    /**
     * @exclude
     */
    public static final AccBulkModifySummary SEED = new AccBulkModifySummary();

    /**
     * @exclude
     */
    public static final RFCType<AccBulkModifySummary> RFC_TYPE = RFCType.createCompType(new RFCType[]
                { Acc_Boolean.getRfcType(), Acc_String.getRfcType(), AccCrModifySummaryArray.RFC_TYPE },
                SEED);

    /**
     * These fields are null on SEED and on getUninitializedValue results, so the getters and
     * toString work only on an instance returned by createfromRFC.
     */
    private Acc_Boolean failed;
    private Acc_String errorMessage;
    private AccCrModifySummaryArray crSummaries;

    /**
     * @exclude
     */
    public AccCrModifySummary[] getCrSummaries()
    {
        // Returns the array held by the decoded summary array itself, not a copy.
        return crSummaries.getElements();
    }

    /**
     * @exclude
     */
    public String getErrorMessage()
    {
        return errorMessage.getValue();
    }

    /**
     * @exclude
     */
    public boolean isFailed()
    {
        return failed.getValue();
    }

    /**
     * @exclude
     */
    public void writetoRFC(OutputStream os) throws CcmIOException
    {
        throw new UnsupportedOperationException();

    }

    /**
     * @exclude
     */
    @Override
    public AccBulkModifySummary createfromRFC(PushbackInputStream pis) throws CcmIOException, CcmIllegalFormatException
    {
        // The reader order must match the RFC_TYPE component order and the index casts below: 0 is
        // the boolean, 1 the string, 2 the summary array.
        Acc_Object[] data = read(pis, new RfcConstructor[]
                    { Acc_Boolean.SEED, Acc_String.SEED, AccCrModifySummaryArray.seed });

        AccBulkModifySummary summary = new AccBulkModifySummary();
        summary.failed = (Acc_Boolean) data[0];
        summary.errorMessage = (Acc_String) data[1];
        summary.crSummaries = (AccCrModifySummaryArray) data[2];
        return summary;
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
    @Override
    public String toString()
    {
        return "Bulk success=" + failed.getValue() + " " + crSummaries;
    }

    /**
     * @exclude
     */
    public Class<AccBulkModifySummary> getTargetClass()
    {
        return AccBulkModifySummary.class;
    }

    /**
     * @exclude
     */
    @Override
    public AccBulkModifySummary getUninitializedValue()
    {
        // Returns an empty instance whose fields are all null.
        return new AccBulkModifySummary();
    }
}
