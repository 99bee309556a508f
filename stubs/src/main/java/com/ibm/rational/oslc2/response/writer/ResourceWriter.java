/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.response.writer;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.handlers.IContentHandler;
import com.ibm.rational.oslc2.resources.ResponseInfo;
import com.ibm.rational.oslc2.resources.RestResource;
import com.ibm.rational.oslc2.utils.PropertyFilter;

import java.io.IOException;

/**
 * Writes a resource, limited to the properties the filter selects, as the response body.
 */
public interface ResourceWriter extends IContentHandler {
	void sendResponse(RestCall call, RestResource resource, PropertyFilter filter) throws IOException;

	void sendResponse(RestCall call, RestResource resource, PropertyFilter filter, ResponseInfo responseInfo)
					throws IOException;
}
