/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.utils;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_MapTable;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.RFCType;

import java.io.PushbackInputStream;

/**
 * A table of strings to strings.
 */
public class JStrStrTbl extends Acc_MapTable<Acc_String, Acc_String> implements RfcConstructor<JStrStrTbl> {
	public static final RfcConstructor<JStrStrTbl> SEED = new JStrStrTbl();
	public static final RFCType<JStrStrTbl> RFC_TYPE = RFCType.createTableType(Acc_String.getRfcType(), Acc_String.getRfcType(), SEED);

	public JStrStrTbl() {
		super(Acc_String.getRfcType(), Acc_String.getRfcType());
	}

	public RFCType<JStrStrTbl> getType() {
		return RFC_TYPE;
	}

	public JStrStrTbl createfromRFC(PushbackInputStream in) throws CcmIOException {
		return (JStrStrTbl) super.createfromRFC(in);
	}

	public Class<JStrStrTbl> getTargetClass() {
		return JStrStrTbl.class;
	}

	public JStrStrTbl getUninitializedValue() {
		return new JStrStrTbl();
	}
}
