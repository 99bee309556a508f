/*
 * RFC array type whose elements are string arrays, which makes it a two-dimensional string table
 * on the wire. SEED, built with null elements, is the constructor for RFC_TYPE. createfromRFC
 * reads each element with Acc_StringArray.SEED. writetoRFC writes the held array back in the same
 * form.
 */
package com.torlavex.cs.accent;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmIllegalFormatException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Array;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cm.jrfc.types.RFCType;

import java.io.OutputStream;
import java.io.PushbackInputStream;

public class AccStringArrArr extends Acc_Array implements RfcConstructor<AccStringArrArr> {
	public static final String SCCS_ID = "@(#) %full_filespec: AccStringArrArr.java,1:java:W#1 %";

	/**
	 * Holds no elements; it serves only as the factory passed to RFC_TYPE below, so it must be
	 * declared first.
	 */
	public static final RfcConstructor<AccStringArrArr> SEED = new AccStringArrArr(null);

	public static final RFCType<AccStringArrArr> RFC_TYPE = RFCType.createArrayType(Acc_StringArray.RFC_TYPE, SEED);


	/**
	 * Kept by reference from the constructor, not copied.
	 */
	private final Acc_StringArray[] elements;

	/**
	 * Create a new instance from a raw array of Acc_StringArray.
	 */
	public AccStringArrArr(Acc_StringArray[] elements) {
		super(Acc_StringArray.RFC_TYPE);
		this.elements = elements;
	}

	/**
	 * {@inheritDoc}
	 */
	public Acc_StringArray[] getElements() {
		return elements;
	}

	/**
	 * {@inheritDoc}
	 */
	public AccStringArrArr createfromRFC(PushbackInputStream in) throws CcmIOException, CcmIllegalFormatException {
		// Consumes one array from the stream, building each element with Acc_StringArray.SEED.
		return new AccStringArrArr(read(in, Acc_StringArray.SEED));
	}


	public void writetoRFC(OutputStream out) throws CcmIOException {
		write(out, elements);

	}

	@Override
	public Class<AccStringArrArr> getTargetClass() {
		return AccStringArrArr.class;
	}

	/**
	 * Returns null rather than an empty array.
	 */
	@Override
	public AccStringArrArr getUninitializedValue() {
		return null;
	}

	@Override
	public RFCType getType() {
		return RFC_TYPE;
	}

}
