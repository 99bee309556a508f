/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.internal.objectapi.accenttypes;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Composite;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.RFCType;

import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * A build purpose; on the wire a composite of its name.
 */
public class AccPurposeInfo extends Acc_Composite implements RfcConstructor<AccPurposeInfo> {
	public static final RfcConstructor<AccPurposeInfo> SEED = new AccPurposeInfo(null);
	public static final RFCType<AccPurposeInfo> RFC_TYPE = RFCType.createCompType(
			new RFCType[] { Acc_String.getRfcType() }, SEED);

	private final Acc_String name;

	public AccPurposeInfo(Acc_String name) {
		this.name = name;
	}

	public String getName() {
		return name == null ? null : name.getValue();
	}

	public RFCType<AccPurposeInfo> getType() {
		return RFC_TYPE;
	}

	public void writetoRFC(OutputStream out) throws CcmIOException {
		write(out, new Acc_Object[] { name });
	}

	public AccPurposeInfo createfromRFC(PushbackInputStream in) throws CcmIOException {
		return new AccPurposeInfo((Acc_String) read(in, new RfcConstructor[] { Acc_String.SEED })[0]);
	}

	public Class<AccPurposeInfo> getTargetClass() {
		return AccPurposeInfo.class;
	}

	public AccPurposeInfo getUninitializedValue() {
		return new AccPurposeInfo(null);
	}

	public String toString() {
		return String.valueOf(getName());
	}
}
