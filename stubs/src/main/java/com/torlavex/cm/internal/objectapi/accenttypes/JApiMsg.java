/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.internal.objectapi.accenttypes;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Composite;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cm.jrfc.utils.JStrIntTbl;

import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * The reply of an engine object API function: success flag, error stack (message to code) and
 * the returned value, in that order.
 */
abstract class JApiMsg extends Acc_Composite {
	private final Acc_Boolean success;
	private final JStrIntTbl errorStack;
	private final Acc_Object value;

	JApiMsg(Acc_Boolean success, JStrIntTbl errorStack, Acc_Object value) {
		this.success = success;
		this.errorStack = errorStack;
		this.value = value;
	}

	static RFCType[] fieldTypes(RFCType valueType) {
		return new RFCType[] { Acc_Boolean.getRfcType(), JStrIntTbl.RFC_TYPE, valueType };
	}

	Acc_Object[] readFields(PushbackInputStream in, RfcConstructor valueSeed) throws CcmIOException {
		return read(in, new RfcConstructor[] { Acc_Boolean.SEED, JStrIntTbl.SEED, valueSeed });
	}

	public boolean getOperationSuccess() {
		return success != null && success.getValue();
	}

	public JStrIntTbl getErrorStack() {
		return errorStack;
	}

	Acc_Object value() {
		return value;
	}

	public void writetoRFC(OutputStream out) throws CcmIOException {
		write(out, new Acc_Object[] { success, errorStack, value });
	}
}
