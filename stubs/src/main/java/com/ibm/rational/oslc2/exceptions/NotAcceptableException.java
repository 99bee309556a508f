/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.exceptions;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.utils.Messages;

/**
 * 406: no representation matches the request's Accept header.
 */
public class NotAcceptableException extends RestException {
	private static final long serialVersionUID = 1L;

	public NotAcceptableException(RestCall call) {
		super(406, Messages.getString("notAcceptable") + ": " + call.getServletRequest().getHeader("Accept"));
	}
}
