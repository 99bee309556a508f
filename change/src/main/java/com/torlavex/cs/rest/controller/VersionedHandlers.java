/*
 * Holds a v1 and a v2 delegated handler and picks one for each call by OSLC version: V2 calls get
 * v2, and any other version gets v1.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cm.annotations.Version;

@Version("%full_filespec: VersionedHandlers.java,3:java:W#1 %")
class VersionedHandlers {
	private final DelegatedUriHandler v1;
	private final DelegatedUriHandler v2;

	VersionedHandlers(DelegatedUriHandler v1, DelegatedUriHandler v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	DelegatedUriHandler getHandler(RestCall call) {
		return call.getVersion() == RestCall.OslcVersion.V2 ? v2 : v1;
	}
}
