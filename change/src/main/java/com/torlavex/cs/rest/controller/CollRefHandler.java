/*
 * Handles the "collref" links below a change request: POST adds links, PUT replaces them and GET
 * returns them for one target resource. No method is allowed on the collection itself. The source
 * CR id is taken from the request path through CrHandler.findCr. Request bodies are parsed by the
 * reader that ResourceReaderRegistry picks for the call, and the work is passed to RestApi1
 * together with the current CrProcess.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestCall.HttpMethod;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.ibm.team.oslc.cm.sample.rest.CrContentHandlerRegistry;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.RenameProperties;
import com.torlavex.cs.rest.ResourceReaderRegistry;
import com.torlavex.cs.rest.RestApi1;
import com.torlavex.cs.rest.RestQueryUtil;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ServiceLocator;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Version("CollRefHandlerespec: LinkHandler.java,1:java:W#1 %")
public class CollRefHandler extends MultiAuthHandler
{
	/**
	 * This list is empty, so no HTTP method is allowed on the collref collection URI. Only
	 * individual targets can be addressed.
	 */
	private static final HttpMethod[] COLLECTION_METHODS = new HttpMethod[]
	{};
	private static final HttpMethod[] RESOURCE_METHODS = new HttpMethod[]
	{ HttpMethod.POST, HttpMethod.GET, HttpMethod.PUT };
	private final RestApi1 restApi;
	private final ResourceReaderRegistry readers;
	private final ProcessService processService;

	public CollRefHandler(final CrHandler parent, final RestApi1 restApi, final ResourceReaderRegistry readers,
			final ProcessService processService)
	{
		this.restApi = restApi;
		this.readers = readers;
		this.processService = processService;
		setParentHandler(parent);
	}

	@Override
	public void doPostResource(final RestCall call, final String targetId)
			throws Exception
	{
		// The link list for targetId is built from the request body before the source CR is
		// resolved. If the CR is missing from the path, the body has already been read when findCr
		// throws.
		final List collrefs = readers.getResourceReader(call).buildLinks(
				call.getServletRequest().getReader(), targetId);

		final UserInfo userInfo = getUserInfo(call);
		final String sourceId = CrHandler.findCr(call, this);

		final CrProcess crProcess = processService.getProcess();

		// The parsed links are added to any links that already exist between sourceId and
		// targetId.
		restApi.addLinks(userInfo, sourceId, targetId, collrefs, crProcess);
		call.setStatus(HttpServletResponse.SC_CREATED);
	}

	@Override
	public void doPutResource(final RestCall call, final String targetId)
			throws Exception
	{
		final List collrefs = readers.getResourceReader(call).buildLinks(
				call.getServletRequest().getReader(), targetId);

		final UserInfo userInfo = getUserInfo(call);
		final String sourceId = CrHandler.findCr(call, this);

		final CrProcess crProcess = processService.getProcess();

		// Unlike POST, this replaces the existing links, using the version 1 rename table.
		restApi.replaceLinks(userInfo, sourceId, targetId, collrefs, RenameProperties.V1, crProcess);
		call.setStatus(HttpServletResponse.SC_CREATED);
	}

	/**
	 * oslc_cm.properties is the only query parameter accepted on GET. It is read by
	 * RestQueryUtil.getPropertiesParam below.
	 */
	private static final String[] GET_PARAMETERS = new String[]
	{ "oslc_cm.properties" };

	public String[] getValidGetParameters()
	{
		return GET_PARAMETERS;
	}

	@Override
	public void doGetResource(final RestCall call, final String targetId)
			throws Exception
	{
		final String sourceId = CrHandler.findCr(call, this);
		final UserInfo userInfo = getUserInfo(call);
		// This reads the process from ServiceLocator instead of the injected field, which init
		// filled from the same ServiceLocator.processService() call.
		final CrProcess crProcess = ServiceLocator.processService().getProcess();

		// Turns the oslc_cm.properties parameter into the property selection that limits what
		// getCollrefLinks returns.
		final Map ps = RestQueryUtil.getPropertiesParam(call.getServletRequest(), crProcess);

		final CollRefProperty links = restApi.getCollrefLinks(userInfo, sourceId, targetId, ps, crProcess);
		// Uses the writers registered in CrContentHandlerRegistry during init, chosen for this
		// call.
		CrContentHandlerRegistry.getInstance().getResourceWriter(call).sendCollRef(call, links);
		call.setStatus(HttpServletResponse.SC_OK);
	}

	public HttpMethod[] getAllowedMethodsCollection()
	{
		return COLLECTION_METHODS;
	}

	public HttpMethod[] getAllowedMethodsResource()
	{
		return RESOURCE_METHODS;
	}

	final Log log = LogFactory.getLog(CollRefHandler.class);

	@Override
	public org.apache.commons.logging.Log getLogger()
	{
		return log;
	}

	/**
	 * This path segment is what the controller matches for this handler.
	 */
	public static final String URI_COMPONENT = "collref";

	@Override
	public String getUri()
	{
		return URI_COMPONENT;
	}
}
