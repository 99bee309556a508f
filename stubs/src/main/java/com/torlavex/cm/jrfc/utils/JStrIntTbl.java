/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.utils;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_MapTable;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.RFCType;

import java.io.PushbackInputStream;

/**
 * A table of strings to integers (the engine API's error stack: message to code).
 */
public class JStrIntTbl extends Acc_MapTable<Acc_String, Acc_Integer> implements RfcConstructor<JStrIntTbl> {
	public static final RfcConstructor<JStrIntTbl> SEED = new JStrIntTbl();
	public static final RFCType<JStrIntTbl> RFC_TYPE = RFCType.createTableType(Acc_String.getRfcType(), Acc_Integer.getRfcType(), SEED);

	public JStrIntTbl() {
		super(Acc_String.getRfcType(), Acc_Integer.getRfcType());
	}

	public RFCType<JStrIntTbl> getType() {
		return RFC_TYPE;
	}

	public JStrIntTbl createfromRFC(PushbackInputStream in) throws CcmIOException {
		return (JStrIntTbl) super.createfromRFC(in);
	}

	public Class<JStrIntTbl> getTargetClass() {
		return JStrIntTbl.class;
	}

	public JStrIntTbl getUninitializedValue() {
		return new JStrIntTbl();
	}
}
