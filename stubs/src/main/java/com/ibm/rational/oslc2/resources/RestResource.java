/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

import com.ibm.rational.oslc2.response.writer.NameSpace;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.RestProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the resource graph: its element name (e.g. "oslc_cm:ChangeRequest"), its URI (null
 * for a local resource), its rdf:type and its properties in order.
 */
public abstract class RestResource {
	private final String name;
	private final String uri;
	private final String type;
	private final List<RestProperty> properties;

	protected RestResource(String name, String uri, String type, List<RestProperty> properties) {
		this.name = name;
		this.uri = uri;
		this.type = type;
		this.properties = properties == null ? new ArrayList<RestProperty>() : new ArrayList<RestProperty>(properties);
	}

	public String getName() {
		return name;
	}

	public String getUri() {
		return uri;
	}

	public String getType() {
		return type;
	}

	public List<RestProperty> properties() {
		return properties;
	}

	/**
	 * The prefixes the resource's names use; the writer declares them.
	 */
	public List<NameSpace> getNamespaces() {
		return PrefixDefinition.CORE_NAMESPACES;
	}

	/**
	 * The first literal property of that name, or null.
	 */
	@SuppressWarnings("unchecked")
	public <T> AttributeProperty<T> getAttribute(String name) {
		for (RestProperty p : properties) {
			if (p instanceof AttributeProperty && p.name().equals(name)) {
				return (AttributeProperty<T>) p;
			}
		}
		return null;
	}

	/**
	 * The first link of that name, or null.
	 */
	public LinkProperty getLink(String name) {
		for (RestProperty p : properties) {
			if (p instanceof LinkProperty && p.name().equals(name)) {
				return (LinkProperty) p;
			}
		}
		return null;
	}

	/**
	 * All links of that name, in order.
	 */
	public List<LinkProperty> getLinks(String name) {
		List<LinkProperty> links = new ArrayList<LinkProperty>();
		for (RestProperty p : properties) {
			if (p instanceof LinkProperty && p.name().equals(name)) {
				links.add((LinkProperty) p);
			}
		}
		return links;
	}

	@Override
	public String toString() {
		return uri != null ? uri : name;
	}
}
