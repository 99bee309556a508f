/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.internal.objectapi.accenttypes;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Object;

import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cm.jrfc.utils.JStrIntTbl;

import java.io.PushbackInputStream;

/**
 * The reply of an engine object API function returning AccPurposeInfo[].
 */
public class JApiPurposeInfoArrMsg extends JApiMsg implements RfcConstructor<JApiPurposeInfoArrMsg> {
	public static final RfcConstructor<JApiPurposeInfoArrMsg> SEED = new JApiPurposeInfoArrMsg(null, null, null);
	public static final RFCType<JApiPurposeInfoArrMsg> RFC_TYPE = RFCType.createCompType(fieldTypes(AccPurposeInfoArr.RFC_TYPE), SEED);

	public JApiPurposeInfoArrMsg(Acc_Boolean success, JStrIntTbl errorStack, AccPurposeInfoArr value) {
		super(success, errorStack, value);
	}

	public AccPurposeInfo[] getReturnValue() {
		return value() == null ? null : ((AccPurposeInfoArr) value()).getElements();
	}

	public RFCType<JApiPurposeInfoArrMsg> getType() {
		return RFC_TYPE;
	}

	public JApiPurposeInfoArrMsg createfromRFC(PushbackInputStream in) throws CcmIOException {
		Acc_Object[] fields = readFields(in, AccPurposeInfoArr.SEED);
		return new JApiPurposeInfoArrMsg((Acc_Boolean) fields[0], (JStrIntTbl) fields[1], (AccPurposeInfoArr) fields[2]);
	}

	public Class<JApiPurposeInfoArrMsg> getTargetClass() {
		return JApiPurposeInfoArrMsg.class;
	}

	public JApiPurposeInfoArrMsg getUninitializedValue() {
		return new JApiPurposeInfoArrMsg(null, null, null);
	}
}
