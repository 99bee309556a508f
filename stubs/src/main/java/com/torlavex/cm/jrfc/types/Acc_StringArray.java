/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.types;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;

import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * An array of strings; on the wire an array of string slots.
 */
public class Acc_StringArray extends Acc_Object implements RfcConstructor<Acc_StringArray> {
	public static final RfcConstructor<Acc_StringArray> SEED = new Acc_StringArray(new String[0]);
	public static final RFCType<Acc_StringArray> RFC_TYPE = RFCType.createArrayType(Acc_String.getRfcType(), SEED);

	private final String[] value;

	public Acc_StringArray(String[] value) {
		this.value = value;
	}

	public String[] getValue() {
		return value;
	}

	public RFCType<Acc_StringArray> getType() {
		return RFC_TYPE;
	}

	public void writetoRFC(OutputStream out) throws CcmIOException {
		Acc_String[] elements = null;
		if (value != null) {
			elements = new Acc_String[value.length];
			for (int i = 0; i < value.length; i++) {
				elements[i] = new Acc_String(value[i]);
			}
		}
		Acc_Array.writeElements(out, elements);
	}

	public Acc_StringArray createfromRFC(PushbackInputStream in) throws CcmIOException {
		Acc_String[] elements = Acc_Array.read(in, Acc_String.SEED);
		if (elements == null) {
			return new Acc_StringArray(null);
		}
		String[] strings = new String[elements.length];
		for (int i = 0; i < elements.length; i++) {
			strings[i] = elements[i] == null ? null : elements[i].getValue();
		}
		return new Acc_StringArray(strings);
	}

	public Class<Acc_StringArray> getTargetClass() {
		return Acc_StringArray.class;
	}

	public Acc_StringArray getUninitializedValue() {
		return new Acc_StringArray(new String[0]);
	}

	/**
	 * The strings one a line; empty for an empty array.
	 */
	public String toString() {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length; i++) {
			if (i > 0) {
				sb.append('\n');
			}
			sb.append(value[i]);
		}
		return sb.toString();
	}
}
