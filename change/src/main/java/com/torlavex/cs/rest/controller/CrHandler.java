/*
 * Routes change request calls under "cr" to one of two version-specific handlers, chosen for each
 * call by VersionedHandlers. The one exception is a GET with a "hover" parameter, which is
 * forwarded to the preview page instead. It also provides static helpers for related handlers.
 * findCr pulls the CR id from the request path for child handlers such as CollRefHandler and
 * CommentHandler. sendHtml forwards to the CR show form, and sendJazzCompact renders the Jazz
 * compact template.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestCall.HttpMethod;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.LinkGenerator;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.velocitytools.VelocityTool;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

@Version("%full_filespec: CrHandler.java,38:java:W#1 %")
public class CrHandler extends MultiAuthHandler
{
	public static final String[] VALID_GET_PARAMETERS = new String[]
	{ "oslc_cm.query", "oslc_cm.pageSize", "oslc_cm.properties", "change.pageNumber" };

	public static final String[] VALID_PUT_PARAMETERS = new String[]
	{ "oslc_cm.query", "oslc_cm.pageSize", "oslc_cm.properties", "change.pageNumber" };

	public static final String[] VALID_POST_PARAMETERS = new String[]
	{};

	/**
	 * The resource URI allows GET and PUT, and the collection URI allows GET and POST.
	 */
	public HttpMethod[] RESOURCE_METHODS = new HttpMethod[]
	{ HttpMethod.GET, HttpMethod.PUT };
	public HttpMethod[] COLLECTION_METHODS = new HttpMethod[]
	{ HttpMethod.GET, HttpMethod.POST };

	private final VersionedHandlers versions;

	public CrHandler(final RoleHandler roleHandler, final CrHandler1 handler1, final CrHandler2 handler2)
	{
		// VersionedHandlers decides per call whether handler1 or handler2 serves the request. This
		// class forwards unchanged except for hover previews.
		this.versions = new VersionedHandlers(handler1, handler2);
		this.setParentHandler(roleHandler);
	}

	public String[] getValidGetParameters()
	{
		return VALID_GET_PARAMETERS;
	}

	public String[] getValidPostParameters()
	{
		return VALID_POST_PARAMETERS;
	}

	public String[] getValidPutParameters()
	{
		return VALID_PUT_PARAMETERS;
	}

	@Override
	public void doDeleteResource(final RestCall call, final String crRid)
			throws Exception
	{
		versions.getHandler(call).doDeleteResource(call, crRid);
	}

	@Override
	public void doGetCollection(final RestCall call) throws Exception
	{
		versions.getHandler(call).doGetCollection(call);
	}

	@Override
	public void doGetResource(final RestCall call, final String crRid)
			throws Exception
	{
		// Any "hover" parameter triggers the preview, even one with an empty value, because only
		// its presence is checked.
		if (call.getServletRequest().getParameter("hover") != null)
		{
			final UserInfo userInfo = getUserInfo(call);
			doPreview(call, userInfo, crRid);
		}
		else
		{
			versions.getHandler(call).doGetResource(call, crRid);
		}
	}

	void doPreview(final RestCall call, final UserInfo userInfo, final String crRid)
			throws ServletException, IOException, RestException
	{
		// don't use URL builder as there is no need to be compliant restapi
		// url.
		final HttpServletRequest request = call.getServletRequest();
		// Request attributes survive the forward, which is how /ui_preview.do receives the user
		// and CR id.
		request.setAttribute("userInfo", userInfo);
		request.setAttribute("problem_number", crRid);

		// This path is relative to the web application context, as RequestDispatcher requires.
		final String forwardUrl = "/ui_preview.do";
		final RequestDispatcher dispatcher = request.getRequestDispatcher(forwardUrl);
		dispatcher.forward(request, call.getServletResponse());
	}

	@Override
	public void doPostCollection(final RestCall call) throws Exception
	{
		versions.getHandler(call).doPostCollection(call);
	}

	/**
	 * @see RequestDispatcher
	 */
	static void sendHtml(final RestCall call, final UserInfo userInfo, final String crRid) throws ServletException,
			IOException
	{

		// The show-form URL carries the user's role and token, so the forwarded form is served for
		// that user.
		final String showUrl = LinkGenerator.buildCrShowFormUrlWithToken(crRid, userInfo.getRole(), userInfo.getToken(),
				true);
		final URI uri = URI.create(showUrl);

		// Need path+query,-host-ctx because we're forwarding
		final String path = uri.getRawPath() + "?" + uri.getRawQuery();
		final String contextRelativePath = path.replace(PTUtility.getContextRoot(), "");

		// Note: think of this as a forward using RequestDispatcher
		final HttpServletRequest servletRequest = call.getServletRequest();
		final RequestDispatcher dispatcher = servletRequest.getRequestDispatcher(contextRelativePath);
		dispatcher.forward(servletRequest, call.getServletResponse());
	}

	@Override
	public void doPutResource(final RestCall call, final String crRid)
			throws Exception
	{
		versions.getHandler(call).doPutResource(call, crRid);
	}

	public static String findCr(final RestCall request, final RestUriHandler self) throws RestException
	{
		// findResourceIdForClass gives null when the path has no CR segment above the calling
		// handler. That case is reported as 400 with the localised "missingCrInUrl" message.
		final String crId = DatabaseHandler.findResourceIdForClass(request, self, CrHandler.class);
		if (crId != null)
		{
			return crId;
		}

		throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
				PTUtility.getStringProvider().getResourceString("missingCrInUrl"));
	}

	public static final Log log = LogFactory.getLog(CrHandler.class);

	@Override
	public Log getLogger()
	{
		return log;
	}

	public static final String URI_COMPONENT = "cr";

	@Override
	public String getUri()
	{
		return URI_COMPONENT;
	}

	public HttpMethod[] getAllowedMethodsCollection()
	{
		return COLLECTION_METHODS;
	}

	public HttpMethod[] getAllowedMethodsResource()
	{
		return RESOURCE_METHODS;
	}

	public static void sendJazzCompact(final RestCall call, final UserInfo userInfo, final String crName,
			final String title) throws IOException
	{
		final HttpServletResponse response = call.getServletResponse();

		// The content type, with its charset, is set before getWriter is called below, since the
		// writer's encoding is fixed when it is obtained.
		response.setContentType("application/x-jazz-compact-rendering; charset=UTF-8");

		final int numCustomAttrs = ServiceLocator.uiPreviewService().getPreviewTemplate().getCustomAttributes().size();

		// Each custom attribute adds 22, plus 1 once if there are any. With 3 attributes this is
		// 67, giving heights of 187 (small) and 367 (large); with none they stay 120 and 300.
		final int customAttributeHeight = 22 * numCustomAttrs + (numCustomAttrs > 0 ? 1 : 0); // 1em for whitespace

		final int smallStaticHeight = 120;
		final int smallHeight = smallStaticHeight + customAttributeHeight;

		final int largeStaticHeight = 300;
		final int largeHeight = largeStaticHeight + customAttributeHeight;

		final String crImage = "change_request_16x16.gif";

		final URI iconUri = URI.create(PTUtility.getBaseUrl()).resolve(
				PTUtility.getPTImages() + crImage);
		// Keys and values alternate in this array, and they become the variables the
		// jazz_compact_cr.vm template reads.
		final HashMap vals = Generic.hashMap(new Object[] {
				"tool", new VelocityTool(),
				"about", call.getRequestUri(),
				"title", title,
				"icon", iconUri.toString(),
				"smallUrl", RestUrls.forSmallCrHover(userInfo, crName),
				"smallHeight", Integer.valueOf(smallHeight),
				"largeUrl", RestUrls.forLargeCrHover(userInfo, crName),
				"largeHeight", Integer.valueOf(largeHeight) });
		final VelocityContext context = new VelocityContext(vals);
		try
		{
			// The template is merged straight into the response writer in UTF-8. Any failure is
			// wrapped in the unchecked ChangeRuntimeException, so the method only declares
			// IOException.
			Velocity.mergeTemplate("user_framework/jazz_compact_cr.vm", "UTF-8", context, call.getServletResponse()
					.getWriter());
		}
		catch (final Exception e)
		{
			throw new ChangeRuntimeException(e);
		}
	}
}
