/*
 * Decodes a reply that carries no data, only a boolean error flag followed by a message string,
 * read from an RFC stream. createfromRFC reads both fields through the Acc_Composite reader and
 * throws an AccentException carrying the message when the flag is set; otherwise it returns a
 * fresh, empty instance. SEED is the constructor registered with RFC_TYPE, and writing is not
 * supported.
 */
package com.torlavex.cs.accent;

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

public class AccentVoidResult extends Acc_Composite implements RfcConstructor<AccentVoidResult>
{
    public static final String SCCS_ID = "@(#) %full_filespec: AccentVoidResult.java,5:java:W#1 %";
    public static final RfcConstructor<AccentVoidResult> SEED = new AccentVoidResult();
    /**
     * The wire layout is a boolean then a string; this order must match the constructors passed to
     * read in createfromRFC.
     */
    public static final RFCType<AccentVoidResult> RFC_TYPE = RFCType.createCompType(new RFCType[] {
            Acc_Boolean.getRfcType(), Acc_String.getRfcType() }, SEED);

    public AccentVoidResult createfromRFC(PushbackInputStream in) throws CcmIOException, CcmIllegalFormatException
    {
        // Index 0 is the flag and index 1 the message, and the casts below rely on this order.
        Acc_Object[] accentResponse = super.read(in,new RfcConstructor[]
                                                    { Acc_Boolean.SEED, Acc_String.SEED});

        // When the flag is true the exception propagates from here, so callers get either an
        // exception or an empty result.
        throwOnError(((Acc_Boolean) accentResponse[0]).getValue(), ((Acc_String) accentResponse[1]).getValue());

        return new AccentVoidResult(); // in case of an error we will never get this far ...
    }

    /**
     * AccentException is thrown without a throws clause, so it is unchecked; a false flag ignores
     * the message even when it is non-empty.
     */
    private void throwOnError(boolean didError, String errorMessage)
    {
        if( didError )
        {
            throw new AccentException(errorMessage);
        }
    }

    public RFCType<AccentVoidResult> getType()
    {
        return RFC_TYPE;
    }

    public void writetoRFC(OutputStream out) throws CcmIOException
    {
        throw new UnsupportedOperationException("this class is only needed for Accent return values");
    }

    public Class<AccentVoidResult> getTargetClass()
    {
        return AccentVoidResult.class;
    }

    @Override
    public AccentVoidResult getUninitializedValue()
    {
        return new AccentVoidResult();
    }
}
