/*
 * Pairs a file name with an integer handle as a two-field RFC composite. createfromRFC reads a
 * string and then an integer, and writetoRFC writes them in that same order, matching RFC_TYPE.
 * AccOpenFileArray uses RFC_TYPE and SEED as its element type.
 */
package com.torlavex.cs.accent;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmIllegalFormatException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Composite;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.RFCType;

import java.io.OutputStream;
import java.io.PushbackInputStream;

public class AccOpenFile extends Acc_Composite implements RfcConstructor<AccOpenFile>
{

    public static final String SCCS_ID = "@(#) %full_filespec: AccOpenFile.java,1:java:W#2 %";

    /**
     * Must be initialized before RFC_TYPE, which takes it as the decoding prototype.
     */
    public static final AccOpenFile SEED = new AccOpenFile("seed", 0);
    public static final RFCType RFC_TYPE = RFCType.createCompType(new RFCType[] { Acc_String.getRfcType(),
        Acc_Integer.getRfcType() }, SEED);

    private final String name;
    private final int handle;

    public AccOpenFile(String name, int handle)
    {
        this.name = name;
        this.handle = handle;
    }

    @Override
    public AccOpenFile createfromRFC(PushbackInputStream stream) throws CcmIOException,
            CcmIllegalFormatException
    {
        @SuppressWarnings("unchecked")
        Acc_Object[] values = read(stream, new RfcConstructor[] { Acc_String.SEED, Acc_Integer.SEED });

        String name = ((Acc_String) values[0]).getValue();
        // values[1] is the integer because Acc_Integer.SEED is second in the seed list, and the
        // casts follow that order.
        int handle = ((Acc_Integer) values[1]).getValue();
        return new AccOpenFile(name, handle);
    }

    @SuppressWarnings("unchecked")
    public void writetoRFC(OutputStream stream) throws CcmIOException
    {
        Acc_Object[] values =
        {
            new Acc_String(name),
            new Acc_Integer(handle)
        };
        write(stream, values);
    }

    public String getName()
    {
        return name;
    }

    public int getHandle()
    {
        return handle;
    }

    public RFCType getType()
    {
        return RFC_TYPE;
    }

    public Class<AccOpenFile> getTargetClass()
    {
        return AccOpenFile.class;
    }

    @Override
    public AccOpenFile getUninitializedValue()
    {
        // Unlike most types here, returns an object rather than null: one with a null name and
        // handle 0.
        return new AccOpenFile(null, 0);
    }

}
