/*
 * Decodes one CR's outcome within a bulk modification: its id, an integer result code and the
 * names of the attributes that failed. The result code can be compared with the constants declared
 * here, SUCCESS (0) through ALL_ATTRIBUTES_FAILED (4). createfromRFC reads the three parts in the
 * same order that RFC_TYPE declares them. Writing is unsupported.
 */
package com.torlavex.cs.bulk;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmIllegalFormatException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Composite;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cm.jrfc.types.RFCType;

import java.io.OutputStream;
import java.io.PushbackInputStream;

public class AccCrModifySummary extends Acc_Composite implements RfcConstructor<AccCrModifySummary>
{
    /**
     * @exclude
     */
    public static final String SCCS_ID2 = "@(#) %full_filespec: AccCrModifySummary.java,7:java:W#1 %";
    /**
     * @exclude
     */
    public static final int SUCCESS = 0;
    /**
     * @exclude
     */
    public static final int NOT_MODIFIABLE = 1;
    /**
     * @exclude
     */
    public static final int STALE = 2;
    /**
     * @exclude
     */
    public static final int FAILED_MODIFY_TRIGGER = 3;
    /**
     * @exclude
     */
    public static final int ALL_ATTRIBUTES_FAILED = 4;
    /**
     * @exclude
     */
    public static final RfcConstructor<AccCrModifySummary> seed = new AccCrModifySummary();
    /**
     * @exclude
     */
    public static final RFCType RFC_TYPE = RFCType.createCompType(new RFCType[]
                { Acc_String.getRfcType(), Acc_Integer.getRfcType(), Acc_StringArray.RFC_TYPE }, seed);
    /**
     * Null until createfromRFC assigns it, so getters and toString throw on seed or uninitialized
     * instances.
     */
    private Acc_String crid;
    private Acc_Integer errorCode;
    private Acc_StringArray failedAttributes;

    /**
     * @exclude
     */
    public String getCrid()
    {
        return crid.getValue();
    }

    /**
     * @exclude
     */
    public int getErrorCode()
    {
        // Unwrapped from Acc_Integer; compare with SUCCESS, NOT_MODIFIABLE, STALE,
        // FAILED_MODIFY_TRIGGER or ALL_ATTRIBUTES_FAILED.
        return errorCode.getValue();
    }

    /**
     * @exclude
     */
    public String[] getFailedAttributes()
    {
        // Returns the array wrapped by the decoded Acc_StringArray.
        return failedAttributes.getValue();
    }

    /**
     * @exclude
     */
    public void writetoRFC(OutputStream os) throws CcmIOException
    {
        // Decoding is the only supported direction for this type.
        throw new UnsupportedOperationException();
    }

    /**
     * @exclude
     */
    @Override
    public AccCrModifySummary createfromRFC(PushbackInputStream pis) throws CcmIOException, CcmIllegalFormatException
    {
        // Order must match RFC_TYPE and the casts below: string id at 0, integer code at 1, string
        // array at 2.
        Acc_Object[] data = read(pis, new RfcConstructor[]
                    { Acc_String.SEED, Acc_Integer.SEED, Acc_StringArray.SEED });

        AccCrModifySummary result = new AccCrModifySummary();
        result.crid = (Acc_String) data[0];
        result.errorCode = (Acc_Integer) data[1];
        result.failedAttributes = (Acc_StringArray) data[2];
        return result;
    }

    /**
     * @exclude
     */
    public RFCType<AccCrModifySummary> getType()
    {
        return RFC_TYPE;
    }

    /**
     * @exclude
     */
    @Override
    public String toString()
    {
        // Prints id, code and the wrapper's own string form, e.g. id C1 with code 2 gives "C1= 2,
        // " followed by the failed-attribute wrapper's toString.
        return crid.getValue() + "= " + errorCode.getValue() + ", " + failedAttributes;
    }

    /**
     * @exclude
     */
    public Class<AccCrModifySummary> getTargetClass()
    {
        return AccCrModifySummary.class;
    }

    /**
     * @exclude
     */
    @Override
    public AccCrModifySummary getUninitializedValue()
    {
        return new AccCrModifySummary();
    }

}
