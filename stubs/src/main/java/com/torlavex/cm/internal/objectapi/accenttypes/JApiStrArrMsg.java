/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.internal.objectapi.accenttypes;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cm.jrfc.utils.JStrIntTbl;

import java.io.PushbackInputStream;

/**
 * The reply of an engine object API function returning String[].
 */
public class JApiStrArrMsg extends JApiMsg implements RfcConstructor<JApiStrArrMsg> {
	public static final RfcConstructor<JApiStrArrMsg> SEED = new JApiStrArrMsg(null, null, null);
	public static final RFCType<JApiStrArrMsg> RFC_TYPE = RFCType.createCompType(fieldTypes(Acc_StringArray.RFC_TYPE), SEED);

	public JApiStrArrMsg(Acc_Boolean success, JStrIntTbl errorStack, Acc_StringArray value) {
		super(success, errorStack, value);
	}

	public String[] getReturnValue() {
		return value() == null ? null : ((Acc_StringArray) value()).getValue();
	}

	public RFCType<JApiStrArrMsg> getType() {
		return RFC_TYPE;
	}

	public JApiStrArrMsg createfromRFC(PushbackInputStream in) throws CcmIOException {
		Acc_Object[] fields = readFields(in, Acc_StringArray.SEED);
		return new JApiStrArrMsg((Acc_Boolean) fields[0], (JStrIntTbl) fields[1], (Acc_StringArray) fields[2]);
	}

	public Class<JApiStrArrMsg> getTargetClass() {
		return JApiStrArrMsg.class;
	}

	public JApiStrArrMsg getUninitializedValue() {
		return new JApiStrArrMsg(null, null, null);
	}
}
