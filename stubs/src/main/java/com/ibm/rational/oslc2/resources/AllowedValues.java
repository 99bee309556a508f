/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

/**
 * An oslc:AllowedValues list.
 */
public class AllowedValues extends LocalResource {
	public AllowedValues() {
		super("oslc:AllowedValues", "http://open-services.net/ns/core#AllowedValues");
	}

	public void addAllowedValue(String value) {
		addProperty("oslc:allowedValue", value);
	}
}
