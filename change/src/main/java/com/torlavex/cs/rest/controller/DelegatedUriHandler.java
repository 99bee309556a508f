/*
 * Base for per-version delegates of a main REST handler. Each HTTP operation throws
 * MethodNotAllowedException unless a subclass overrides it, so a delegate only implements the
 * operations it supports. The main handler is kept so subclasses can use its authorization and URL
 * methods.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.MethodNotAllowedException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PTUtility;

@Version("%full_filespec: DelegatedUriHandler.java,6:java:W#1 %")
abstract class DelegatedUriHandler<E extends RestUriHandler> {
	
	/**
	 * Set once in the constructor and never replaced. Subclasses use it for authorization and base
	 * URLs.
	 */
	private final E mainHandler;

	public DelegatedUriHandler(E mainHandler) {
		this.mainHandler = mainHandler;
	}

	public E getMainHandler() {
		return mainHandler;
	}

	/**
	 * The default for GET on a resource. All five operations share the same httpMethodNotAllowed
	 * message.
	 */
	public void doGetResource(RestCall call, String id) throws Exception {
		throw new MethodNotAllowedException(PTUtility.getStringProvider().getResourceString("httpMethodNotAllowed"));
	}

	public void doGetCollection(RestCall call) throws Exception {
		throw new MethodNotAllowedException(PTUtility.getStringProvider().getResourceString("httpMethodNotAllowed"));
	}

	public void doPutResource(RestCall call, String id) throws Exception {
		throw new MethodNotAllowedException(PTUtility.getStringProvider().getResourceString("httpMethodNotAllowed"));
	}

	public void doPostCollection(RestCall call) throws Exception {
		throw new MethodNotAllowedException(PTUtility.getStringProvider().getResourceString("httpMethodNotAllowed"));
	}
	
	public void doDeleteResource(RestCall call, String id) throws Exception {
		throw new MethodNotAllowedException(PTUtility.getStringProvider().getResourceString("httpMethodNotAllowed"));
	}
}
