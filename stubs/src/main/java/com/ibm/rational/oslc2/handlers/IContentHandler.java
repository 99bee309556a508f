/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.handlers;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;

/**
 * A reader or writer of one or more media types.
 */
public interface IContentHandler {
	String[] getContentTypes();

	boolean supports(RestCall call) throws RestException;
}
