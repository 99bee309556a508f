/*
 * Returns a single comment on a discussion of a change request. The CR and discussion ids come
 * from the request path. The CR is loaded with only that discussion selected, the discussion's
 * oslc:comment links are scanned for one whose dcterms:identifier equals the requested id, and the
 * match is written through ContentHandlerRegistry. A missing discussion or comment yields 404.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.ibm.rational.oslc2.resources.RestResource;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.ibm.rational.oslc2.utils.RestUtils;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.RestApi2;
import com.torlavex.cs.user.UserInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

@Version("%full_filespec: CommentHandler.java,2:java:W#1 %")
public class CommentHandler extends MultiAuthHandler
{
	public static final String URI_COMPONENT = "comment";
	private final RestApi2 restApi;
	private final ProcessService processService;

	public CommentHandler(final DiscussionHandler discussionHandler,
			final RestApi2 restApi, final ProcessService processService)
	{
		this.restApi = restApi;
		this.processService = processService;
		setParentHandler(discussionHandler);
	}

	@Override
	public String getUri()
	{
		return URI_COMPONENT;
	}

	@Override
	public void doGetResource(final RestCall call, final String asRid)
			throws Exception
	{
		final String crRid = CrHandler.findCr(call, this);
		final String discRid = DiscussionHandler.findDiscussion(call, this);

		final UserInfo userInfo = getUserInfo(call);
		// The property selection names only the discussion id, mapped to an empty nested
		// selection, so showCr is asked for just that discussion.
		final Map rids = Collections.singletonMap(discRid, Collections.EMPTY_MAP);

		// The discussion link is looked up under the "change"-prefixed form of its id.
		final LinkProperty discLink = restApi.showCr(userInfo, crRid, rids, processService.getProcess())
				.getLink(RestProperty.addPrefix("change", discRid));

		// A null link means the CR has no such discussion. The 404 carries the discussion id, not
		// the comment id.
		if (discLink == null)
		{
			throw new RestException(HttpServletResponse.SC_NOT_FOUND, discRid);
		}

		// getLinks returns an untyped list, so it is cast through the raw List type to a list of
		// LinkProperty.
		final List<LinkProperty> comLinks = (List<LinkProperty>) (List) discLink.getRestResource().getLinks(
				"oslc:comment");

		for (final LinkProperty link : comLinks)
		{
			final RestResource comment = link.getRestResource();
			final AttributeProperty ids = comment.getAttribute("dcterms:identifier");

			// Comments without an identifier are skipped rather than failing. The first comment
			// whose identifier equals asRid is the one returned, so later duplicates are ignored.
			if (ids != null && asRid.equals(ids.value()))
			{
				ContentHandlerRegistry.getInstance().getResourceWriter(call)
						.sendResponse(call, comment, RestUtils.getOslcProperties(call));
				return;
			}
		}

		// Reached when no comment matched, including when the discussion has no comments. The 404
		// carries the requested comment id.
		throw new RestException(HttpServletResponse.SC_NOT_FOUND, asRid);
	}
}
