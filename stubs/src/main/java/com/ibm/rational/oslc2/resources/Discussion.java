/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

/**
 * An oslc:Discussion about a resource, holding its comments in order.
 */
public class Discussion extends NonLocalResource {
	public Discussion(String uri, RestResource discussionAbout) {
		super("oslc:Discussion", uri, "http://open-services.net/ns/core#Discussion");
		addProperty("oslc:discussionAbout", discussionAbout);
	}

	public void addComment(Comment comment) {
		addProperty("oslc:comment", comment);
	}
}
