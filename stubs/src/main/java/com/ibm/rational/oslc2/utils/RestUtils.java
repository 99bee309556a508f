/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.utils;

import com.ibm.rational.oslc2.controller.RestCall;

public class RestUtils {
	/**
	 * The selection of the request's oslc.properties parameter; without it, everything.
	 */
	public static PropertyFilter getOslcProperties(RestCall call) {
		return new PropertyFilter(call.getServletRequest().getParameter("oslc.properties"));
	}
}
