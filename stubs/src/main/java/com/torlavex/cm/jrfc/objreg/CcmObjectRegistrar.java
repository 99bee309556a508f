/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.objreg;

import com.torlavex.cm.jrfc.RFC_Address;
import com.torlavex.cm.jrfc.RFC_ConnectionCallback;
import com.torlavex.cm.jrfc.types.Acc_String;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A connection to the object registrar of one engine. The stand-in records the last reported
 * events and passes none on: the engine stand-in has no other clients to notify.
 */
public class CcmObjectRegistrar {
	private final RFC_Address address;
	private final Acc_String enginePath;
	private final CcmObjectListener listener;
	private final RFC_ConnectionCallback callback;
	private static final int KEPT = 1000;
	private final List<JEvent> reported = new ArrayList<JEvent>();

	public CcmObjectRegistrar(RFC_Address address, Acc_String enginePath, CcmObjectListener listener,
			RFC_ConnectionCallback callback) {
		this.address = address;
		this.enginePath = enginePath;
		this.listener = listener;
		this.callback = callback;
	}

	public synchronized void reportEvents(String engine, String origin, JEvent[] events) {
		reported.addAll(Arrays.asList(events));
		if (reported.size() > KEPT) {
			reported.subList(0, reported.size() - KEPT).clear();
		}
	}

	public String toString() {
		return "object registrar " + address + " for " + enginePath;
	}
}
