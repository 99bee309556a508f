/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmIllegalFormatException;

import java.io.PushbackInputStream;

/**
 * Reads one value of type T from the byte codec of {@link RfcWire} (the value only, without the
 * presence byte of its slot).
 */
public interface RfcConstructor<T> {
	T createfromRFC(PushbackInputStream in) throws CcmIOException, CcmIllegalFormatException;
}
