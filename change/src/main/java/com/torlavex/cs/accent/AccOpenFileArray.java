/*
 * Wraps an array of AccOpenFile records as an RFC array whose element type is
 * AccOpenFile.RFC_TYPE. Decoding reads the elements with AccOpenFile.SEED and wraps them; encoding
 * writes the stored array.
 */
package com.torlavex.cs.accent;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmIllegalFormatException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Array;
import com.torlavex.cm.jrfc.types.RFCType;

import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * AccOpenFile Array
 */
public class AccOpenFileArray extends Acc_Array implements RfcConstructor<AccOpenFileArray>
{
    public static final String SCCS_ID = "@(#) %full_filespec: AccOpenFileArray.java,1:java:W#2 %";

    private final AccOpenFile[] elements;

    /**
     * Declared before RFC_TYPE. The order of these static fields matters because RFC_TYPE takes
     * SEED when the class initializes.
     */
    public static final RfcConstructor<AccOpenFileArray> SEED = new AccOpenFileArray(null);
    public static final RFCType<AccOpenFileArray> RFC_TYPE = RFCType.<AccOpenFileArray>createArrayType(AccOpenFile.RFC_TYPE, SEED);

    public AccOpenFileArray(AccOpenFile[] elements)
    {
        super(AccOpenFile.RFC_TYPE);
        this.elements = elements;
    }

    public AccOpenFile[] getElements()
    {
        return elements;
    }

    @Override
    public AccOpenFileArray createfromRFC(PushbackInputStream stream) throws CcmIOException,
            CcmIllegalFormatException
    {
        return new AccOpenFileArray(read(stream, AccOpenFile.SEED));
    }

    public void writetoRFC(OutputStream stream) throws CcmIOException
    {
        write(stream, elements);
    }

    public RFCType getType()
    {
        return RFC_TYPE;
    }

    public Class<AccOpenFileArray> getTargetClass()
    {
        return AccOpenFileArray.class;
    }

    @Override
    public AccOpenFileArray getUninitializedValue()
    {
        // Returns a wrapper holding a null array rather than null itself, in line with
        // AccOpenFile's non-null uninitialized value.
        return new AccOpenFileArray(null);
    }

}
