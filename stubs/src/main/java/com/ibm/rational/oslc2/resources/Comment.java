/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

import java.util.Date;

/**
 * An oslc:Comment of a discussion. The discussion and the comment replied to are linked by URI.
 */
public class Comment extends NonLocalResource {
	public Comment(String uri, String identifier, Person creator, String title, Date created, String description,
					Discussion discussion, Comment inReplyTo) {
		super("oslc:Comment", uri, "http://open-services.net/ns/core#Comment");
		setProperty("dcterms:identifier", identifier);
		setProperty("dcterms:title", title);
		setProperty("dcterms:creator", creator);
		setProperty("dcterms:created", created);
		setProperty("dcterms:description", description);
		if (discussion != null) {
			addProperty("oslc:discussion", createReferenceResource(discussion.getUri()));
		}
		if (inReplyTo != null) {
			addProperty("oslc:inReplyTo", createReferenceResource(inReplyTo.getUri()));
		}
	}
}
