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
 * A table of integers to strings.
 */
public class JIntStrTbl extends Acc_MapTable<Acc_Integer, Acc_String> implements RfcConstructor<JIntStrTbl> {
	public static final RfcConstructor<JIntStrTbl> SEED = new JIntStrTbl();
	public static final RFCType<JIntStrTbl> RFC_TYPE = RFCType.createTableType(Acc_Integer.getRfcType(), Acc_String.getRfcType(), SEED);

	public JIntStrTbl() {
		super(Acc_Integer.getRfcType(), Acc_String.getRfcType());
	}

	public RFCType<JIntStrTbl> getType() {
		return RFC_TYPE;
	}

	public JIntStrTbl createfromRFC(PushbackInputStream in) throws CcmIOException {
		return (JIntStrTbl) super.createfromRFC(in);
	}

	public Class<JIntStrTbl> getTargetClass() {
		return JIntStrTbl.class;
	}

	public JIntStrTbl getUninitializedValue() {
		return new JIntStrTbl();
	}
}
