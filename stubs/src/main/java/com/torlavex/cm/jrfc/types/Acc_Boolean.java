/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.types;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.RfcWire;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * An RFC boolean value (codec in {@link RfcWire}).
 */
public class Acc_Boolean extends Acc_Object implements RfcConstructor<Acc_Boolean> {
	public static final RfcConstructor<Acc_Boolean> SEED = new Acc_Boolean();
	private static final RFCType<Acc_Boolean> RFC_TYPE = RFCType.createBasicType(RFCType.BOOLEAN, SEED);

	private final boolean value;

	private Acc_Boolean() {
		this.value = false;
	}

	public Acc_Boolean(boolean value) {
		this.value = value;
	}

	public static Acc_Boolean getBoolean(boolean value) {
		return new Acc_Boolean(value);
	}

	public static RFCType<Acc_Boolean> getRfcType() {
		return RFC_TYPE;
	}

	public boolean getValue() {
		return value;
	}

	public RFCType<Acc_Boolean> getType() {
		return RFC_TYPE;
	}

	public void writetoRFC(OutputStream out) throws CcmIOException {
		try {
			out.write(value ? 1 : 0);
		} catch (IOException e) {
			throw RfcWire.ioError(e);
		}
	}

	public Acc_Boolean createfromRFC(PushbackInputStream in) throws CcmIOException {
		int b;
		try {
			b = in.read();
		} catch (IOException e) {
			throw RfcWire.ioError(e);
		}
		if (b < 0) {
			throw new CcmIOException("unexpected end of RFC data");
		}
		return new Acc_Boolean(b != 0);
	}

	public Class<Acc_Boolean> getTargetClass() {
		return Acc_Boolean.class;
	}

	public Acc_Boolean getUninitializedValue() {
		return new Acc_Boolean();
	}

	public boolean equals(Object o) {
		return o instanceof Acc_Boolean && ((Acc_Boolean) o).value == value;
	}

	public int hashCode() {
		return value ? 1 : 0;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
