/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

/**
 * An oslc:QueryCapability with its query base and, optionally, the shape of its results.
 */
public class QueryCapability extends Capability {
	public QueryCapability(String title, String label, RestResource queryBase, RestResource shape) {
		super("oslc:QueryCapability", "http://open-services.net/ns/core#QueryCapability", title);
		setProperty("oslc:label", label);
		setProperty("oslc:queryBase", queryBase);
		setProperty("oslc:resourceShape", shape);
	}
}
