/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.types;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.RfcWire;

import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * An RFC string value (codec in {@link RfcWire}).
 */
public class Acc_String extends Acc_Object implements RfcConstructor<Acc_String> {
	public static final RfcConstructor<Acc_String> SEED = new Acc_String();
	private static final RFCType<Acc_String> RFC_TYPE = RFCType.createBasicType(RFCType.STRING, SEED);

	private final String value;

	private Acc_String() {
		this.value = null;
	}

	public Acc_String(String value) {
		this.value = value;
	}

	public static RFCType<Acc_String> getRfcType() {
		return RFC_TYPE;
	}

	public String getValue() {
		return value;
	}

	public RFCType<Acc_String> getType() {
		return RFC_TYPE;
	}

	public void writetoRFC(OutputStream out) throws CcmIOException {
		RfcWire.writeString(out, value);
	}

	public Acc_String createfromRFC(PushbackInputStream in) throws CcmIOException {
		return new Acc_String(RfcWire.readString(in));
	}

	public Class<Acc_String> getTargetClass() {
		return Acc_String.class;
	}

	public Acc_String getUninitializedValue() {
		return new Acc_String();
	}

	public boolean equals(Object o) {
		return o instanceof Acc_String && (value == null ? ((Acc_String) o).value == null : value.equals(((Acc_String) o).value));
	}

	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}

	public String toString() {
		return value == null ? "" : value;
	}
}
