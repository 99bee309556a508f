/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.types;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RFC_Argument;

import java.io.OutputStream;

/**
 * A value that travels over RFC. Each kind writes itself in the byte codec described in
 * {@link com.torlavex.cm.jrfc.RfcWire} and is read back by its seed (an RfcConstructor).
 */
public abstract class Acc_Object implements RFC_Argument {

	public abstract RFCType getType();

	public abstract void writetoRFC(OutputStream out) throws CcmIOException;

	public abstract Class<?> getTargetClass();

	public abstract Object getUninitializedValue();
}
