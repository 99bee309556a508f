/*
 * Builds a JSON error body for a failed REST call and writes it to the servlet response writer. It
 * sets the keys "oslc_cm:message" and "oslc_cm:statusCode", plus "oslc_cm:url" when the throwable
 * carries an alternate URI. The status code is read back from the call, so the caller must set the
 * status before either sendResponse runs. The URL lookup reuses the package-level helper in
 * ReferenceXmlErrorWriter.
 */
package com.ibm.team.oslc.cm.reference.writers;

import com.ibm.json.java.JSONObject;
import com.ibm.rational.cm.rest.response.writer.AbstractJsonWriter;
import com.ibm.rational.cm.rest.response.writer.error.IErrorWriter;
import com.ibm.rational.oslc2.controller.RestCall;

import java.io.IOException;

/**
 * Reference implementation of JSON Error Writer
 *
 */
public class ReferenceJsonErrorWriter extends AbstractJsonWriter implements IErrorWriter {

    public ReferenceJsonErrorWriter() {
        super();
    }
	
    /* (non-Javadoc)
     * @see com.ibm.rational.cm.rest.response.writer.error.IErrorWriter#sendResponse(com.ibm.rational.oslc2.controller.RestCall, java.lang.Throwable)
     */
	public void sendResponse(RestCall call, Throwable e) throws IOException {
		
		// Null unless e is a RestException carrying an alternate URI; when null, the url key is
		// left out entirely.
		String url = ReferenceXmlErrorWriter.getAltUrl(e);
		JSONObject objectResponse = prepareResponse(call);
		objectResponse.put("oslc_cm:message", e.getLocalizedMessage());
		// The status is stored as a decimal string rather than a number, e.g. status 404 becomes
		// "404".
		objectResponse.put("oslc_cm:statusCode", new Integer(call.getStatus()).toString());
		if (url != null) {
			objectResponse.put("oslc_cm:url", url);
		}
		
		objectResponse.serialize(call.getServletResponse().getWriter());

	}

    /* (non-Javadoc)
     * @see com.ibm.rational.cm.rest.response.writer.error.IErrorWriter#sendResponse(com.ibm.rational.oslc2.controller.RestCall, java.lang.String)
     */
    public void sendResponse(RestCall call, String message) throws IOException{

        // Same body as the Throwable variant, but there is no exception to take an alternate URL
        // from, so no url key is ever added.
        JSONObject objectResponse = prepareResponse(call);
        objectResponse.put("oslc_cm:message", message);
        objectResponse.put("oslc_cm:statusCode",  new Integer(call.getStatus()).toString());
        
        objectResponse.serialize(call.getServletResponse().getWriter());
    }
	

}
