/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.objreg;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RfcConstructor;
import com.torlavex.cm.jrfc.types.Acc_Composite;
import com.torlavex.cm.jrfc.types.Acc_Generic;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.RFCType;

import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * An object registrar event: its type, the object it concerns and a value.
 */
public class JEvent extends Acc_Composite implements RfcConstructor<JEvent> {
	public static final RfcConstructor<JEvent> SEED = new JEvent(null, null, null);
	public static final RFCType<JEvent> RFC_TYPE = RFCType.createCompType(new RFCType[] { Acc_Integer.getRfcType(),
			Acc_Generic.getRfcType(), Acc_Generic.getRfcType() }, SEED);

	private final Acc_Integer type;
	private final Acc_Generic object;
	private final Acc_Generic value;

	public JEvent(Acc_Integer type, Acc_Generic object, Acc_Generic value) {
		this.type = type;
		this.object = object;
		this.value = value;
	}

	public RFCType<JEvent> getType() {
		return RFC_TYPE;
	}

	public void writetoRFC(OutputStream out) throws CcmIOException {
		write(out, new Acc_Object[] { type, object, value });
	}

	public JEvent createfromRFC(PushbackInputStream in) throws CcmIOException {
		Acc_Object[] fields = read(in, new RfcConstructor[] { Acc_Integer.SEED, Acc_Generic.SEED, Acc_Generic.SEED });
		return new JEvent((Acc_Integer) fields[0], (Acc_Generic) fields[1], (Acc_Generic) fields[2]);
	}

	public Class<JEvent> getTargetClass() {
		return JEvent.class;
	}

	public JEvent getUninitializedValue() {
		return null;
	}

	public String toString() {
		return "event " + type + " on " + object + ": " + value;
	}
}
