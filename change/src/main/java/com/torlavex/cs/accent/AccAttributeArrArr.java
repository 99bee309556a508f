/*
 * Encodes a two-level list of attributes, an array of AccAttributeArr, as one RFC array;
 * AccAssignedProject uses it for its grouped attributes. Because its element type is
 * AccAttributeArr.RFC_TYPE, each outer entry is itself encoded as an attribute array.
 * createfromRFC decodes those entries with AccAttributeArr.SEED.
 */
package com.torlavex.cs.accent;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmIllegalFormatException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Array;
import com.torlavex.cm.jrfc.types.RFCType;

import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * an array form for an array of AccAttribute arrays
 */
@Version("%full_filespec: AccAttributeArrArr.java,1:java:W#1 %")
public class AccAttributeArrArr extends Acc_Array implements RfcConstructor<AccAttributeArrArr>
{
    /**
     * Seed with a null element array. It is declared before RFC_TYPE because static fields
     * initialize in order and RFC_TYPE takes this value.
     */
    public static final RfcConstructor<AccAttributeArrArr> SEED = new AccAttributeArrArr(null);
    public static final RFCType<AccAttributeArrArr> RFC_TYPE = RFCType.<AccAttributeArrArr>createArrayType(
            AccAttributeArr.RFC_TYPE, SEED);

    private final AccAttributeArr[] elements;

    public AccAttributeArrArr(AccAttributeArr[] elements)
    {
        super(AccAttributeArr.RFC_TYPE);
        this.elements = elements;
    }

    public AccAttributeArr[] getElements()
    {
        return elements;
    }

    @Override
    public AccAttributeArrArr createfromRFC(PushbackInputStream stream) throws CcmIOException,
            CcmIllegalFormatException
    {
        // Wraps the decoded entries directly. The inner arrays are whatever AccAttributeArr's own
        // decoding produced.
        return new AccAttributeArrArr(read(stream, AccAttributeArr.SEED));
    }

    public void writetoRFC(OutputStream stream) throws CcmIOException
    {
        write(stream, elements);
    }

    public Class<AccAttributeArrArr> getTargetClass()
    {
        return AccAttributeArrArr.class;
    }

    @Override
    public AccAttributeArrArr getUninitializedValue()
    {
        return null;
    }

    public RFCType getType()
    {
        return RFC_TYPE;
    }

}
