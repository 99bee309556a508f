/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.types;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.RfcWire;

import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * The id of an engine object (its cvid).
 */
public class CV extends Acc_Object implements RfcConstructor<CV> {
	public static final RfcConstructor<CV> SEED = new CV(0);
	private static final RFCType<CV> RFC_TYPE = RFCType.createBasicType(RFCType.CVID, SEED);

	private final int cvid;

	public CV(int cvid) {
		this.cvid = cvid;
	}

	public static RFCType<CV> getRfcType() {
		return RFC_TYPE;
	}

	public int getCvid() {
		return cvid;
	}

	public RFCType<CV> getType() {
		return RFC_TYPE;
	}

	public void writetoRFC(OutputStream out) throws CcmIOException {
		RfcWire.writeInt(out, cvid);
	}

	public CV createfromRFC(PushbackInputStream in) throws CcmIOException {
		return new CV(RfcWire.readInt(in));
	}

	public Class<CV> getTargetClass() {
		return CV.class;
	}

	public CV getUninitializedValue() {
		return new CV(0);
	}

	public boolean equals(Object o) {
		return o instanceof CV && ((CV) o).cvid == cvid;
	}

	public int hashCode() {
		return cvid;
	}

	public String toString() {
		return String.valueOf(cvid);
	}
}
