/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.exceptions;

import com.ibm.rational.oslc2.controller.RestCall;

/**
 * 405: the method is not allowed on the resource. With a call, the Allow header lists the allowed
 * methods.
 */
public class MethodNotAllowedException extends RestException {
	private static final long serialVersionUID = 1L;

	public MethodNotAllowedException(String message) {
		super(405, message);
	}

	public MethodNotAllowedException(RestCall call, String message, RestCall.HttpMethod[] allowed) {
		super(405, message);
		StringBuilder allow = new StringBuilder();
		if (allowed != null) {
			for (RestCall.HttpMethod m : allowed) {
				if (allow.length() > 0) {
					allow.append(", ");
				}
				allow.append(m.name());
			}
		}
		call.getServletResponse().setHeader("Allow", allow.toString());
	}
}
