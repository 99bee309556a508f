/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.internal.objectapi.accenttypes;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Array;
import com.torlavex.cm.jrfc.types.RFCType;

import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * An array of build purposes.
 */
public class AccPurposeInfoArr extends Acc_Array<AccPurposeInfo> implements RfcConstructor<AccPurposeInfoArr> {
	public static final RfcConstructor<AccPurposeInfoArr> SEED = new AccPurposeInfoArr(new AccPurposeInfo[0]);
	public static final RFCType<AccPurposeInfoArr> RFC_TYPE = RFCType.createArrayType(AccPurposeInfo.RFC_TYPE, SEED);

	private final AccPurposeInfo[] elements;

	public AccPurposeInfoArr(AccPurposeInfo[] elements) {
		super(AccPurposeInfo.RFC_TYPE);
		this.elements = elements;
	}

	public AccPurposeInfo[] getElements() {
		return elements;
	}

	public RFCType<AccPurposeInfoArr> getType() {
		return RFC_TYPE;
	}

	public void writetoRFC(OutputStream out) throws CcmIOException {
		write(out, elements);
	}

	public AccPurposeInfoArr createfromRFC(PushbackInputStream in) throws CcmIOException {
		return new AccPurposeInfoArr(read(in, AccPurposeInfo.SEED));
	}

	public Class<AccPurposeInfoArr> getTargetClass() {
		return AccPurposeInfoArr.class;
	}

	public AccPurposeInfoArr getUninitializedValue() {
		return new AccPurposeInfoArr(new AccPurposeInfo[0]);
	}
}
