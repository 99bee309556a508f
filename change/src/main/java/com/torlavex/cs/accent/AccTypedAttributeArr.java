/*
 * RFC array type whose elements are AccTypedAttribute composites. writetoRFC sends the held
 * attributes. createfromRFC reads elements through AccTypedAttribute.SEED. SEED, built with null
 * elements, is the factory registered in RFC_TYPE.
 */
package com.torlavex.cs.accent;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmIllegalFormatException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Array;
import com.torlavex.cm.jrfc.types.RFCType;

import java.io.OutputStream;
import java.io.PushbackInputStream;

public class AccTypedAttributeArr extends Acc_Array implements RfcConstructor<AccTypedAttributeArr> {
	public static final String SCCS_ID = "@(#) %full_filespec: AccTypedAttributeArr.java,6:java:W#1 %";

	/**
	 * Kept by reference from the constructor, not copied.
	 */
	private final AccTypedAttribute[] elements;

	/**
	 * Declared before RFC_TYPE because static initializers run in order and RFC_TYPE captures it.
	 */
	public static final RfcConstructor<AccTypedAttributeArr> SEED = new AccTypedAttributeArr(null);
	public static final RFCType<AccTypedAttributeArr> RFC_TYPE = RFCType.createArrayType(
			AccTypedAttribute.RFC_TYPE, SEED);

	/**
	 * Create a new instance from a raw array of AccTypedAttribute.
	 */
	public AccTypedAttributeArr(AccTypedAttribute[] attributes) {
		super(AccTypedAttribute.RFC_TYPE);
		elements = attributes;
	}

	/**
	 * {@inheritDoc}
	 */
	public AccTypedAttribute[] getElements() {
		return elements;
	}

	/**
	 * {@inheritDoc}
	 */
	public AccTypedAttributeArr createfromRFC(PushbackInputStream in)
			throws CcmIOException, CcmIllegalFormatException {
		// Builds each element through AccTypedAttribute.SEED, whose own createfromRFC throws
		// UnsupportedOperationException.
		return new AccTypedAttributeArr(read(in, AccTypedAttribute.SEED));
	}

	/**
	 * {@inheritDoc}
	 */
	public void writetoRFC(OutputStream out) throws CcmIOException {
		// Each element is written with AccTypedAttribute's three-string layout.
		write(out, elements);
	}

	public RFCType getType() {
		return RFC_TYPE;
	}
	
	public Class<AccTypedAttributeArr> getTargetClass() {
		return AccTypedAttributeArr.class;
	}

	/**
	 * Returns a new instance with null elements, rather than null itself.
	 */
	@Override
	public AccTypedAttributeArr getUninitializedValue() {
		return new AccTypedAttributeArr(null);
	}
}
