/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

/**
 * A resource without a URI of its own, written inside the property that links to it.
 */
public class LocalResource extends GenericRestResource {
	public LocalResource(String name, String type) {
		super(name, null, type, null);
	}
}
