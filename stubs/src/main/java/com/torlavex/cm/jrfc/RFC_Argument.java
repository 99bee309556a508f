/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.types.RFCType;

import java.io.OutputStream;

/**
 * An argument of a remote call: it knows its type and writes itself in the byte codec of
 * {@link RfcWire}.
 */
public interface RFC_Argument {
	RFC_Argument[] NO_ARGUMENTS = new RFC_Argument[0];

	RFCType getType();

	void writetoRFC(OutputStream out) throws CcmIOException;
}
