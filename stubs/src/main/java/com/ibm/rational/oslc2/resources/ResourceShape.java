/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

/**
 * An oslc:ResourceShape: the resource type it describes and its property definitions.
 */
public class ResourceShape extends NonLocalResource {
	public ResourceShape(String title, String about) {
		super("oslc:ResourceShape", about, "http://open-services.net/ns/core#ResourceShape");
		if (title != null && title.length() > 0) {
			setProperty("dcterms:title", title);
		}
	}

	public void setDescribes(RestResource type) {
		setProperty("oslc:describes", type);
	}

	public void addProperty(PropertyResource property) {
		addProperty("oslc:property", property);
	}
}
