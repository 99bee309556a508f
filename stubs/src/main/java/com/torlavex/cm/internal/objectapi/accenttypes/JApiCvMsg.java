/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.internal.objectapi.accenttypes;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cm.jrfc.utils.JStrIntTbl;

import java.io.PushbackInputStream;

/**
 * The reply of an engine object API function returning CV.
 */
public class JApiCvMsg extends JApiMsg implements RfcConstructor<JApiCvMsg> {
	public static final RfcConstructor<JApiCvMsg> SEED = new JApiCvMsg(null, null, null);
	public static final RFCType<JApiCvMsg> RFC_TYPE = RFCType.createCompType(fieldTypes(CV.getRfcType()), SEED);

	public JApiCvMsg(Acc_Boolean success, JStrIntTbl errorStack, CV value) {
		super(success, errorStack, value);
	}

	public CV getReturnValue() {
		return (CV) value();
	}

	/**
	 * Whether the function returned no object.
	 */
	public boolean isNull() {
		return value() == null;
	}

	public RFCType<JApiCvMsg> getType() {
		return RFC_TYPE;
	}

	public JApiCvMsg createfromRFC(PushbackInputStream in) throws CcmIOException {
		Acc_Object[] fields = readFields(in, CV.SEED);
		return new JApiCvMsg((Acc_Boolean) fields[0], (JStrIntTbl) fields[1], (CV) fields[2]);
	}

	public Class<JApiCvMsg> getTargetClass() {
		return JApiCvMsg.class;
	}

	public JApiCvMsg getUninitializedValue() {
		return new JApiCvMsg(null, null, null);
	}
}
