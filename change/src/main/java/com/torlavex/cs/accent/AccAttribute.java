package com.torlavex.cs.accent;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmIllegalFormatException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Composite;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.RFCType;

import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * Accent Client defines Attribute as the following two string values.
 * note all string shall be Null-terminated ASCII String.
 * <pre>
 * struct Attribute
 * {
 *    nts   name;    //name of attribute
 *    nts   value;   //value of attribute
 * };
 * </pre>
 */
public class AccAttribute extends Acc_Composite implements RfcConstructor<AccAttribute>
{
    public static final String SCCS_ID = "@(#) %full_filespec: AccAttribute.java,8:java:W#1 %";

    private final String name;
    private final String value;

    /**
     * Prototype for the type definition and the reader. Its "seed" values are never read.
     */
    public static final AccAttribute SEED = new AccAttribute("seed", "seed");
    /**
     * Two strings, name then value. This order must match createfromRFC and writetoRFC.
     */
    public static final RFCType RFC_TYPE = RFCType.createCompType(new RFCType[] { Acc_String.getRfcType(),
        Acc_String.getRfcType() }, SEED);

    /**
     * Constructor, require both name and value
     */
    public AccAttribute(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    /**
     * make AccAttribute from RFC protocol.
     */
    @Override
    @SuppressWarnings( { "unchecked", "rawtypes" })
    public AccAttribute createfromRFC(PushbackInputStream stream) throws CcmIOException,
            CcmIllegalFormatException
    {
        // Reads name first and value second, matching RFC_TYPE.
        Acc_Object[] values = read(stream, new RfcConstructor[] { Acc_String.SEED, Acc_String.SEED });

        String name = ((Acc_String) values[0]).getValue();
        String value = ((Acc_String) values[1]).getValue();

        return new AccAttribute(name, value);
    }

    /**
     * Get the RFCType for AccAttribute
     */
    public RFCType getType()
    {
        return RFC_TYPE;
    }

    /**
     * write out Attribute via RFC protocol
     */
    @SuppressWarnings( { "unchecked", "rawtypes" })
    public void writetoRFC(OutputStream stream) throws CcmIOException
    {
        Acc_Object[] values =
        {
            new Acc_String(name),
            new Acc_String(value)
        };
        write(stream, values);
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public Class<AccAttribute> getTargetClass()
    {
        return AccAttribute.class;
    }

    @Override
    public AccAttribute getUninitializedValue()
    {
        // No default instance exists for this type, so this returns null.
        return null;
    }
}
