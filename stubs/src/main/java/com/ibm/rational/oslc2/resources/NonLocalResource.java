/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

/**
 * A resource with its own URI.
 */
public class NonLocalResource extends GenericRestResource {
	public NonLocalResource(String name, String about, String type) {
		super(name, about, type, null);
	}
}
