/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.utils;

import java.net.URI;
import java.util.List;

/**
 * A collection of links that also has a URL of its own.
 */
public class CollRefProperty extends RestProperty<List<LinkProperty>> {
	private final URI url;
	private final List<LinkProperty> links;

	public CollRefProperty(String prefix, String name, URI url, List<LinkProperty> links) {
		super(addPrefix(prefix, name));
		this.url = url;
		this.links = links;
	}

	public URI url() {
		return url;
	}

	public List<LinkProperty> links() {
		return links;
	}

	@Override
	public void acceptVisitor(RestPropertyVisitor visitor) {
		visitor.visitLinkCollection(this);
	}
}
