/*
 * Serves the "dialog" resource, which sends browser dialogs to the web UI by forwarding the
 * request on the server. GET picks one of three dialog URLs from the id, each carrying the
 * caller's token, or gives 404. POST reads a change request body, stores its attributes under a
 * new random token in PrefilledSubmits, and answers 201 with a Location for the submit dialog. A
 * later GET with that token as the id opens the submit form filled in with those values.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormData;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.ModifiedRestCr;
import com.torlavex.cs.rest.ResourceReaderRegistry;
import com.torlavex.cs.rest.RestConverter;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Version("%full_filespec: DialogHandler.java,14.1.1:java:W#1 %")
public class DialogHandler extends MultiAuthHandler {

	/**
	 * GET opens a dialog and POST creates a prefilled one. No collection methods are allowed.
	 */
	public static final RestCall.HttpMethod[] RESOURCE_METHODS = new RestCall.HttpMethod[] {RestCall.HttpMethod.GET, RestCall.HttpMethod.POST};

	public static final RestCall.HttpMethod[] COLLECTION_METHODS = new RestCall.HttpMethod[] {};
	
	private final ResourceReaderRegistry readersV1;

	private final ProcessService processService;

	/**
	 * Shared store linking each token to a submit name and values. POST writes to it and GET reads
	 * from it.
	 */
	private final PrefilledSubmits prefilledSubmits;

	private final RestConverter converterV2;
	
	public DialogHandler(RoleHandler roleHandler, ResourceReaderRegistry readersV1, RestConverter converterV2,
			PrefilledSubmits prefilledSubmits, ProcessService processService) {
		this.readersV1 = readersV1;
		this.processService = processService;
		this.prefilledSubmits = prefilledSubmits;
		this.converterV2 = converterV2;
		// The role handler as parent lets the lookup of handler ids walk up from this handler.
		setParentHandler(roleHandler);
	}

	/**
	 * Forwards the request on the server, so the target writes the response. The response must not
	 * be committed before this call.
	 */
	private static void forward(RestCall call, String url) throws ServletException, IOException {
		call.getServletRequest().getRequestDispatcher(url)
				.forward(call.getServletRequest(), call.getServletResponse());
	}
	
	private static String makeQuickSearchUrl(UserInfo userInfo) {
		// The token is URL-encoded so characters such as '&' or '=' cannot break the query string.
		return "/quick_search_ui.do" + "?token=" + RestUrls.encode(userInfo.getToken());
	}
	
	private static String makeSubmitUrl(UserInfo userInfo, String submitName) {
		return "/PTweb" + "?ACTION_FLAG=frameset_form"
				+ "&TEMPLATE_FLAG=DialogSubmit" 
				+ "&CCM_SUBMIT_FORM=" + RestUrls.encode(submitName)
				+ "&role=" + RestUrls.encode(userInfo.getRole())
				+ "&token=" + RestUrls.encode(userInfo.getToken());
	}

	/**
	 * Same as makeSubmitUrl plus a prefill parameter holding the token, so the form can get the
	 * stored values back.
	 */
	private String makePrefilledSubmitUrl(UserInfo userInfo, String submitName, String prefilledToken) {
		return "/PTweb" + "?ACTION_FLAG=frameset_form"
				+ "&TEMPLATE_FLAG=DialogSubmit" 
				+ "&CCM_SUBMIT_FORM=" + RestUrls.encode(submitName)
				+ "&role=" + RestUrls.encode(userInfo.getRole())
				+ "&token=" + RestUrls.encode(userInfo.getToken())
				+ "&prefill=" + RestUrls.encode(prefilledToken);
	}
	
	@Override
	public void doGetResource(RestCall call, String id) throws Exception {
		UserInfo userInfo = getUserInfo(call);
		// A stored token is checked first, so it wins over the "select" and START_HERE2 cases. For
		// example, the id "START_HERE2_task" with no stored entry forwards to the submit form
		// named "START_HERE2_task".
		PrefilledSubmits.Prefilled prefilled = prefilledSubmits.get(id);
		if (prefilled != null) {
			forward(call, makePrefilledSubmitUrl(userInfo, prefilled.getSubmitName(), id));
		} else if ("select".equals(id)) {
			forward(call, makeQuickSearchUrl(userInfo));
		} else if (id.startsWith("START_HERE2")) {
			forward(call, makeSubmitUrl(userInfo, id));
		} else {
			throw new RestException(HttpServletResponse.SC_NOT_FOUND, PTUtility.getSystemData().getResourceString("unknownDialogX", id));
		}
	}
	
	@Override
	public void doPostResource(RestCall call, String id) throws Exception {
		// V1 bodies are parsed by the V1 reader registry into a ModifiedRestCr. Every other
		// version goes through the generic resource reader and converterV2.
		RestCall.OslcVersion version = call.getVersion();
		CrProcess process = processService.getProcess();
		if (version == RestCall.OslcVersion.V1) {
			ModifiedRestCr cr = readersV1.getResourceReader(call).buildSingleCrForm(call.getServletRequest().getReader(), process);
			// A random UUID token keys the store, so repeated POSTs for the same dialog id create
			// separate entries.
			String prefilledToken = UUID.randomUUID().toString();
			PrefilledSubmits.Prefilled prefilled = new PrefilledSubmits.Prefilled(id, cr.attributes());
			prefilledSubmits.put(prefilledToken, prefilled);
			URI uri = RestUrls.forSubmitDialog(getUserInfo(call), prefilledToken);
			// 201 plus a Location header pointing at the submit dialog for the new token. No body
			// is written.
			call.setStatus(HttpServletResponse.SC_CREATED);
			call.getServletResponse().setHeader("Location", uri.toString());
		} else {
			// getA takes the attribute form and drops the links returned with it.
			FormData form = CrHandler2.getAttributeFormAndLinks(ContentHandlerRegistry.getInstance()
					.getResourceReader(call)
					.read(call.getServletRequest().getReader()), converterV2, process).getA();

			String prefilledToken = UUID.randomUUID().toString();
			PrefilledSubmits.Prefilled prefilled = new PrefilledSubmits.Prefilled(id, form);
			prefilledSubmits.put(prefilledToken, prefilled);
			URI uri = RestUrls.forSubmitDialog(getUserInfo(call), prefilledToken);
			call.setStatus(HttpServletResponse.SC_CREATED);
			call.getServletResponse().setHeader("Location", uri.toString());
		}
	}

	/**
	 * Logging for this class.
	 */
	private static final Log log = LogFactory.getLog(DialogHandler.class);

	/**
	 * URI component.
	 */
	public static final String URI_COMPONENT = "dialog";
	
	@Override
	public Log getLogger() {
		return log;
	}

	@Override
	public String getUri() {
		return URI_COMPONENT;
	}

	@Override
	public RestCall.HttpMethod[] getAllowedMethodsCollection() {
		return COLLECTION_METHODS;
	}

	@Override
	public RestCall.HttpMethod[] getAllowedMethodsResource() {
		return RESOURCE_METHODS;
	}
	
	/**
	 * Besides token, the quick search query parameter is accepted.
	 */
	private final String[] VALID_GET_PARAMS = new String[] {"token", QuickSearchAction.QUERY_PARAM};

	@Override
	public String[] getValidGetParameters() {
		return VALID_GET_PARAMS;
	}
}
