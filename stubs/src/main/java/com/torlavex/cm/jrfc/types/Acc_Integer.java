/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.types;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.RfcWire;

import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * An RFC integer value (codec in {@link RfcWire}).
 */
public class Acc_Integer extends Acc_Object implements RfcConstructor<Acc_Integer> {
	public static final RfcConstructor<Acc_Integer> SEED = new Acc_Integer();
	private static final RFCType<Acc_Integer> RFC_TYPE = RFCType.createBasicType(RFCType.INTEGER, SEED);

	private final int value;

	private Acc_Integer() {
		this.value = 0;
	}

	public Acc_Integer(int value) {
		this.value = value;
	}

	public static RFCType<Acc_Integer> getRfcType() {
		return RFC_TYPE;
	}

	public int getValue() {
		return value;
	}

	public RFCType<Acc_Integer> getType() {
		return RFC_TYPE;
	}

	public void writetoRFC(OutputStream out) throws CcmIOException {
		RfcWire.writeInt(out, value);
	}

	public Acc_Integer createfromRFC(PushbackInputStream in) throws CcmIOException {
		return new Acc_Integer(RfcWire.readInt(in));
	}

	public Class<Acc_Integer> getTargetClass() {
		return Acc_Integer.class;
	}

	public Acc_Integer getUninitializedValue() {
		return new Acc_Integer();
	}

	public boolean equals(Object o) {
		return o instanceof Acc_Integer && ((Acc_Integer) o).value == value;
	}

	public int hashCode() {
		return value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
