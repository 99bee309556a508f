/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.types;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.RfcWire;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * A value of any type: on the wire the descriptor of the wrapped value's type, then its slot.
 * Only values of basic kinds can be read back.
 */
public class Acc_Generic extends Acc_Object implements RfcConstructor<Acc_Generic> {
	public static final RfcConstructor<Acc_Generic> SEED = new Acc_Generic();
	private static final RFCType<Acc_Generic> RFC_TYPE = RFCType.createBasicType(RFCType.GENERIC, SEED);

	private final Acc_Object value;

	private Acc_Generic() {
		this.value = null;
	}

	public Acc_Generic(Acc_Object value) throws CcmIOException {
		if (value == null) {
			throw new CcmIOException("a generic RFC value needs a value");
		}
		this.value = value;
	}

	public static RFCType<Acc_Generic> getRfcType() {
		return RFC_TYPE;
	}

	public Acc_Object getValue() {
		return value;
	}

	public RFCType<Acc_Generic> getType() {
		return RFC_TYPE;
	}

	public void writetoRFC(OutputStream out) throws CcmIOException {
		try {
			RfcWire.writeType(out, value.getType());
		} catch (IOException e) {
			throw RfcWire.ioError(e);
		}
		RfcWire.writeSlot(out, value);
	}

	public Acc_Generic createfromRFC(PushbackInputStream in) throws CcmIOException {
		RFCType type;
		try {
			type = RfcWire.readType(in);
		} catch (IOException e) {
			throw RfcWire.ioError(e);
		}
		return new Acc_Generic((Acc_Object) RfcWire.readSlot(in, RfcWire.basicType(type.getKind()).getSeed()));
	}

	public Class<Acc_Generic> getTargetClass() {
		return Acc_Generic.class;
	}

	public Acc_Generic getUninitializedValue() {
		return new Acc_Generic();
	}

	public String toString() {
		return String.valueOf(value);
	}
}
