/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.types;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.RfcWire;

import java.io.OutputStream;
import java.io.PushbackInputStream;

import java.util.Arrays;

/**
 * An RFC binary value (codec in {@link RfcWire}).
 */
public class Acc_Binary extends Acc_Object implements RfcConstructor<Acc_Binary> {
	public static final RfcConstructor<Acc_Binary> SEED = new Acc_Binary();
	private static final RFCType<Acc_Binary> RFC_TYPE = RFCType.createBasicType(RFCType.BINARY, SEED);

	private final byte[] value;

	private Acc_Binary() {
		this.value = null;
	}

	public Acc_Binary(byte[] value) {
		this.value = value;
	}

	public static RFCType<Acc_Binary> getRfcType() {
		return RFC_TYPE;
	}

	public byte[] getValue() {
		return value;
	}

	public RFCType<Acc_Binary> getType() {
		return RFC_TYPE;
	}

	public void writetoRFC(OutputStream out) throws CcmIOException {
		RfcWire.writeBytes(out, value);
	}

	public Acc_Binary createfromRFC(PushbackInputStream in) throws CcmIOException {
		return new Acc_Binary(RfcWire.readBytes(in));
	}

	public Class<Acc_Binary> getTargetClass() {
		return Acc_Binary.class;
	}

	public Acc_Binary getUninitializedValue() {
		return new Acc_Binary();
	}

	public boolean equals(Object o) {
		return o instanceof Acc_Binary && Arrays.equals(value, ((Acc_Binary) o).value);
	}

	public int hashCode() {
		return Arrays.hashCode(value);
	}

	public String toString() {
		return value == null ? "" : value.length + " bytes";
	}
}
