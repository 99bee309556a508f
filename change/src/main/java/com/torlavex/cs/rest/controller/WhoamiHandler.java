/*
 * Serves the "whoami" URI beneath a role handler. A GET on the collection resolves the caller's
 * user info and looks that user up as a person through RestApi2. It then writes the person in the
 * format chosen for the call, limited to the OSLC properties the request asks for.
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

@Version("%full_filespec: WhoamiHandler.java,2:java:W#1 %")
public class WhoamiHandler extends MultiAuthHandler {
	public static final String URI_COMPONENT = "whoami";

	private final RestApi2 restApi;

	public WhoamiHandler(RoleHandler parentHandler, RestApi2 restApi) {
		this.restApi = restApi;
		// The parent role handler places this handler's URI beneath it.
		setParentHandler(parentHandler);
	}

  @Override
  public String getUri() {
	  return URI_COMPONENT;
  }
  
  @Override
  public void doGetCollection(RestCall call) throws Exception {
  	UserInfo userInfo = getUserInfo(call);

	  Person user = restApi.getPerson(userInfo, userInfo.getUser(), false);
	  PropertyFilter props = RestUtils.getOslcProperties(call);
	  
	  ContentHandlerRegistry.getInstance().getResourceWriter(call).sendResponse(call, user, props);
  }
}
