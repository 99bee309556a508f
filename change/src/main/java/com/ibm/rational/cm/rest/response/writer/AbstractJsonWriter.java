package com.ibm.rational.cm.rest.response.writer;

import com.ibm.json.java.JSONObject;
import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.handlers.IContentHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for JSON writers. Every call is accepted, and subclasses fill the object that
 * prepareResponse returns.
 */
public abstract class AbstractJsonWriter implements IContentHandler {

	protected Log log = LogFactory.getLog(AbstractJsonWriter.class);

	public static final String[] CONTENT_TYPES = { "application/json",
			"application/x-oslc-service-description+json",
			"application/x-oslc-cm-change-request+json" };

	/**
	 * Always uses plain application/json, not the OSLC-specific types listed in CONTENT_TYPES.
	 */
	protected JSONObject prepareResponse(RestCall call) {
		return prepareResponse(call, "application/json");
	}

	/**
	 * Utility method to set the content type and obtain an JSONObject to work
	 * with.
	 * 
	 * @param call
	 *            RestCall
	 * @param contentType
	 *            content type to set for the servlet response
	 * @return JSONObject
	 */
	protected JSONObject prepareResponse(RestCall call, String contentType) {
		// The content type is set here, so subclasses need not set it. Each call gets a fresh
		// object.
		call.getServletResponse().setContentType(contentType);
		return new JSONObject();
	}

	@Override
	public String[] getContentTypes() {
		return CONTENT_TYPES;
	}

	@Override
	public boolean supports(RestCall call) {
		return true;
	}

}
