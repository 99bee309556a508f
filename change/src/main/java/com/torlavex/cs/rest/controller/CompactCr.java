/*
 * Builds the compact rendering of a change request. The CR name becomes the short title, and the
 * icon is resolved against the base URL. Small and large hover previews point at the CR hover
 * URLs, and their hint heights grow with the number of custom attributes in the preview template.
 */
package com.torlavex.cs.rest.controller;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.net.URI;

@Version("%full_filespec: CompactCr.java,5:java:W#1 %")
public class CompactCr extends Compact
{
	public CompactCr(final UserInfo userInfo, final String rid, final String crName)
	{
		super(rid);
		setShortTitle(crName);

		final String crImage = "change_request_16x16.gif";

		// The images path plus file name is resolved relative to the base URL, so a relative
		// images path yields an absolute icon URL.
		final String icon = URI.create(PTUtility.getBaseUrl()).resolve(PTUtility.getPTImages() + crImage).toString();
		setIcon(icon);

		final int numCustomAttrs = ServiceLocator.uiPreviewService().getPreviewTemplate().getCustomAttributes().size();

		// Each custom attribute adds 1.8em, plus 1em once if there are any. With 0 attributes this
		// is 0; with 2 it is about 3.6 + 1 = 4.6.
		final double customAttributeHeight = numCustomAttrs * 1.8 + (numCustomAttrs > 0 ? 1 : 0); // 1em for whitespace

		final double smallStaticHeight = 7.0;
		final double smallHeight = smallStaticHeight + customAttributeHeight;

		final double largeStaticHeight = 20.0;
		final double largeHeight = largeStaticHeight + customAttributeHeight;

		final Preview small = new Preview();
		small.setDocument(RestUrls.forSmallCrHover(userInfo, crName));
		small.setHintWidth("400px");
		// The double is concatenated directly, so with no custom attributes the small hint reads
		// "7.0em" and the large one "20.0em".
		small.setHintHeight(smallHeight + "em");
		setSmallPreview(small);

		final Preview large = new Preview();
		large.setDocument(RestUrls.forLargeCrHover(userInfo, crName));
		large.setHintWidth("400px");
		large.setHintHeight(largeHeight + "em");
		setLargePreview(large);
	}
}
