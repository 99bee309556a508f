/*
 * Holds a typed attribute as three strings and sends it as an RFC composite. writetoRFC writes
 * name, value and attribute type in the same order as the three string fields of RFC_TYPE. Reading
 * is not supported, so the type only travels outward.
 */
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
 * Java wrapper for an accent typed attribute: name, value and attribute type.
 */
public class AccTypedAttribute extends Acc_Composite  implements
	RfcConstructor<AccTypedAttribute> {
	public static final String SCCS_ID = "@(#) %full_filespec: AccTypedAttribute.java,6:java:W#1 %";
	
	/**
	 * The factory handed to RFC_TYPE; it must precede RFC_TYPE because static fields initialize in
	 * order.
	 */
	public static final AccTypedAttribute SEED = new AccTypedAttribute("seed", "seed", "seed");

	private final String name;
	private final String value;
	private final String attributeType;

	/**
	 * The three string fields correspond, by position, to name, value and attributeType.
	 */
	public static final RFCType RFC_TYPE = RFCType.createCompType(
			new RFCType[] { Acc_String.getRfcType(),
					Acc_String.getRfcType(), Acc_String.getRfcType() }, SEED);

	public AccTypedAttribute(String name, String value, String attributeType) {
		this.name = name;
		this.value = value;
		this.attributeType = attributeType;
	}

	public AccTypedAttribute createfromRFC(PushbackInputStream in)
			throws CcmIOException, CcmIllegalFormatException {
		// Every call throws, so this type cannot be decoded from a stream.
		throw new UnsupportedOperationException("accent should not know about attribute types");
	}
	
	@Override
	public RFCType getType() {
		return RFC_TYPE;
	}
	
	public void writetoRFC(OutputStream out) throws CcmIOException {
		// The order of the written fields must match RFC_TYPE; swapping them would send value and
		// type under the wrong fields.
		write(out, new Acc_Object[] { new Acc_String(name),
				new Acc_String(value),
				new Acc_String(attributeType)});
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getAttributeType() {
		return attributeType;
	}

	public Class<AccTypedAttribute> getTargetClass() {
		return AccTypedAttribute.class;
	}

	/**
	 * Unlike SEED, every field is null here.
	 */
	@Override
	public AccTypedAttribute getUninitializedValue() {
		return new AccTypedAttribute(null,null,null);
	}
}
