/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.utils;

import com.ibm.rational.oslc2.resources.RestResource;

import java.net.URI;

/**
 * A link to another resource, with an optional label.
 */
public class LinkProperty extends RestProperty<RestResource> {
	private final RestResource resource;
	private final String label;

	public LinkProperty(String prefix, String name, RestResource resource, String label) {
		super(addPrefix(prefix, name));
		this.resource = resource;
		this.label = label;
	}

	public LinkProperty(String prefix, String name, RestResource resource) {
		this(prefix, name, resource, null);
	}

	public LinkProperty(String predicate, RestResource resource) {
		this(null, predicate, resource, null);
	}

	public RestResource getRestResource() {
		return resource;
	}

	public String label() {
		return label;
	}

	/**
	 * The linked resource's URI; null for a resource without one.
	 */
	public URI url() {
		return resource == null || resource.getUri() == null ? null : URI.create(resource.getUri());
	}

	/**
	 * Visits the link, then its label when it has one.
	 */
	@Override
	public void acceptVisitor(RestPropertyVisitor visitor) {
		visitor.visitLink(this);
		if (label != null) {
			visitor.visitLabel(this);
		}
	}
}
