/*
 * Serves one attribute of a change request, named by the resource id, as its linked REST resource.
 * doGetResource takes the CR id from the CrHandler above it in the chain, asks restApi.showCr for
 * only that attribute, and writes the resource behind its link with the registry's writer.
 * findDiscussion gives a handler at or below this one the discussion id from the URL.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.ibm.rational.oslc2.utils.RestUtils;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.RestApi2;
import com.torlavex.cs.util.PTUtility;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

@Version("%full_filespec: DiscussionHandler.java,4:java:W#1 %")
public class DiscussionHandler extends MultiAuthHandler {

	/**
	 * URI component.
	 */
	public static final String URI_COMPONENT = "discussion";

	private final RestApi2 restApi;

	private final ProcessService processService;

	public DiscussionHandler(CrHandler crHandler, RestApi2 restApi, ProcessService processService) {
		this.restApi = restApi;
		this.processService = processService;
		// The parent link is what lets CrHandler.findCr, called with this handler, climb to the CR
		// id.
		setParentHandler(crHandler);
	}

	@Override
	public String getUri() {
		return URI_COMPONENT;
	}

	@Override
	public void doGetResource(RestCall call, String id) throws Exception {
		// The CR id comes from the CrHandler segment higher in the URL.
		String crId = CrHandler.findCr(call, this);
		
		// The values map names only this attribute, with an empty map as its nested selection.
		Map values = Collections.singletonMap(id, Collections.EMPTY_MAP);
		// The link is looked up under the id with the "change" prefix, so only an attribute
		// returned as a link is served.
		LinkProperty link = restApi.showCr(getUserInfo(call), crId, values, processService.getProcess())
				.getLink(RestProperty.addPrefix("change", id));
		if (link == null) {
			// A missing link answers 404 with the bare id as its message, not a resource string.
			throw new RestException(HttpServletResponse.SC_NOT_FOUND, id);
		}
		ContentHandlerRegistry.getInstance().getResourceWriter(call).sendResponse(call, link.getRestResource(), RestUtils.getOslcProperties(call));
	}
	
	/**
	 * 400 when no DiscussionHandler in the handler chain carries an id in the URL.
	 */
	public static String findDiscussion(RestCall call, RestUriHandler handler) throws RestException {
		String id = DatabaseHandler.findResourceIdForClass(call, handler, DiscussionHandler.class);
		if (id == null) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, PTUtility.getStringProvider().getResourceString("missingLogAttributeInUrl"));
		}
		return id;
	}

}
