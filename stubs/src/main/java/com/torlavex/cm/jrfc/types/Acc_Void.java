/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.types;

import com.torlavex.cm.jrfc.RfcConstructor;

import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * The result of a call that returns nothing; it has no bytes on the wire.
 */
public final class Acc_Void extends Acc_Object implements RfcConstructor<Acc_Void> {
	public static final Acc_Void INSTANCE = new Acc_Void();
	private static final RFCType<Acc_Void> RFC_TYPE = RFCType.createBasicType(RFCType.VOID, INSTANCE);

	private Acc_Void() {
	}

	public static RFCType<Acc_Void> getRfcType() {
		return RFC_TYPE;
	}

	public RFCType<Acc_Void> getType() {
		return RFC_TYPE;
	}

	public void writetoRFC(OutputStream out) {
	}

	public Acc_Void createfromRFC(PushbackInputStream in) {
		return INSTANCE;
	}

	public Class<Acc_Void> getTargetClass() {
		return Acc_Void.class;
	}

	public Acc_Void getUninitializedValue() {
		return INSTANCE;
	}

	public String toString() {
		return "";
	}
}
