/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.types;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.RfcWire;

import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * A record of fields: on the wire one slot per field, in order.
 */
public abstract class Acc_Composite extends Acc_Object {

	protected Acc_Object[] read(PushbackInputStream in, RfcConstructor[] seeds) throws CcmIOException {
		Acc_Object[] fields = new Acc_Object[seeds.length];
		for (int i = 0; i < seeds.length; i++) {
			fields[i] = (Acc_Object) RfcWire.readSlot(in, seeds[i]);
		}
		return fields;
	}

	protected void write(OutputStream out, Acc_Object[] fields) throws CcmIOException {
		for (Acc_Object field : fields) {
			RfcWire.writeSlot(out, field);
		}
	}
}
