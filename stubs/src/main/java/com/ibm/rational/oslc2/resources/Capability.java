/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

/**
 * What creation factories, query capabilities and dialogs have in common.
 */
abstract class Capability extends LocalResource {
	Capability(String name, String type, String title) {
		super(name, type);
		setProperty("dcterms:title", title);
	}

	public void addUsage(RestResource usage) {
		addProperty("oslc:usage", usage);
	}

	public void addResourceType(RestResource type) {
		addProperty("oslc:resourceType", type);
	}

	public void addShape(RestResource shape) {
		addProperty("oslc:resourceShape", shape);
	}
}
