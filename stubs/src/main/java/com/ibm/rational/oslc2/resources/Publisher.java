/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

/**
 * An oslc:Publisher: title, identifier, label and icon.
 */
public class Publisher extends LocalResource {
	public Publisher(String title, String identifier, String label, String icon) {
		super("oslc:Publisher", "http://open-services.net/ns/core#Publisher");
		setProperty("dcterms:title", title);
		setProperty("dcterms:identifier", identifier);
		setProperty("oslc:label", label);
		if (icon != null) {
			setProperty("oslc:icon", createReferenceResource(icon));
		}
	}
}
