/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.utils;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Array;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cm.jrfc.types.RFCType;

import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * An array of object ids.
 */
public class CVArray extends Acc_Array<CV> implements RfcConstructor<CVArray> {
	public static final RfcConstructor<CVArray> SEED = new CVArray(new CV[0]);
	public static final RFCType<CVArray> RFC_TYPE = RFCType.createArrayType(CV.getRfcType(), SEED);

	private final CV[] value;

	public CVArray(CV[] value) {
		super(CV.getRfcType());
		this.value = value;
	}

	public CV[] getValue() {
		return value;
	}

	public CV[] getElements() {
		return value;
	}

	public RFCType<CVArray> getType() {
		return RFC_TYPE;
	}

	public void writetoRFC(OutputStream out) throws CcmIOException {
		write(out, value);
	}

	public CVArray createfromRFC(PushbackInputStream in) throws CcmIOException {
		return new CVArray(read(in, CV.SEED));
	}

	public Class<CVArray> getTargetClass() {
		return CVArray.class;
	}

	public CVArray getUninitializedValue() {
		return new CVArray(new CV[0]);
	}
}
