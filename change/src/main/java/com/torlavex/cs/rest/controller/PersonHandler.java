/*
 * Answers GET requests for one person beneath the role handler. The call is first authenticated
 * through the inherited login strategies. The authenticated user and the remaining URI segment are
 * then passed to RestApi2.getPerson. The result is written by the resource writer chosen for the
 * call, limited to the OSLC properties the request selects.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.ibm.rational.oslc2.resources.Person;
import com.ibm.rational.oslc2.utils.PropertyFilter;
import com.ibm.rational.oslc2.utils.RestUtils;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.RestApi2;
import com.torlavex.cs.user.UserInfo;

@Version("%full_filespec: PersonHandler.java,4:java:W#1 %")
public class PersonHandler extends MultiAuthHandler {
	
	public static final String URI_COMPONENT = "person";

	private final RestApi2 restApi;
	
	public PersonHandler(RoleHandler roleHandler, RestApi2 restApi) {
		// The role handler is set as the parent, so this handler sits beneath it.
		this.setParentHandler(roleHandler);
		this.restApi = restApi;
	}
	
	@Override
	public String getUri() {
		return URI_COMPONENT;
	}

	/**
	 * Only GET is listed, so a person resource offers no create, update or delete.
	 */
	public RestCall.HttpMethod[] getAllowedMethodsResource() {
		return new RestCall.HttpMethod[] { RestCall.HttpMethod.GET };
	}

	@Override
	public void doGetResource(RestCall call, String uri) throws Exception {
		// The remaining URI segment is taken as the username.
		// This relies on the credentials validated by MultiAuthHandler for this request.
		UserInfo userInfo = getUserInfo(call);
		Person person = restApi.getPerson(userInfo, uri, false);
		// The OSLC properties named in the call decide which fields of the person are written.
		PropertyFilter filter = RestUtils.getOslcProperties(call);
		ContentHandlerRegistry.getInstance().getResourceWriter(call).sendResponse(call, person, filter);
	}

}
