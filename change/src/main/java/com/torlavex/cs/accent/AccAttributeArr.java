/*
 * Wraps an array of AccAttribute name/value pairs as an RFC array whose element type is
 * AccAttribute.RFC_TYPE, and serves as the element type of AccAttributeArrArr. createfromRFC
 * decodes elements with AccAttribute.SEED and wraps them; writetoRFC writes the stored array.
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
 * An attribute array
 */
public class AccAttributeArr extends Acc_Array implements RfcConstructor<AccAttributeArr>
{
    public static final String SCCS_ID = "@(#) %full_filespec: AccAttributeArr.java,8:java:W#1 %";

    /**
     * The seed holds a null array and serves only as the constructor passed to createArrayType. It
     * must stay above RFC_TYPE, which reads it during static initialization.
     */
    public static final RfcConstructor<AccAttributeArr> SEED = new AccAttributeArr(null);
    public static final RFCType<AccAttributeArr> RFC_TYPE = RFCType.<AccAttributeArr>createArrayType(
            AccAttribute.RFC_TYPE, SEED);

    private final AccAttribute[] elements;

    public AccAttributeArr(AccAttribute[] elements)
    {
        super(AccAttribute.RFC_TYPE);
        this.elements = elements;
    }

    /**
     * Returns the stored array itself, so changes the caller makes show up in later writes.
     */
    public AccAttribute[] getElements()
    {
        return elements;
    }

    @Override
    public AccAttributeArr createfromRFC(PushbackInputStream stream) throws CcmIOException,
            CcmIllegalFormatException
    {
        return new AccAttributeArr(read(stream, AccAttribute.SEED));
    }

    public void writetoRFC(OutputStream stream) throws CcmIOException
    {
        write(stream, elements);
    }

    public Class<AccAttributeArr> getTargetClass()
    {
        return AccAttributeArr.class;
    }

    @Override
    public AccAttributeArr getUninitializedValue()
    {
        return null;
    }

    public RFCType getType()
    {
        return RFC_TYPE;
    }
}
