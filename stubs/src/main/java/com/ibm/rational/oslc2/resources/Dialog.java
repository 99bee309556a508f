/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

/**
 * An oslc:Dialog for selecting or creating resources.
 */
public class Dialog extends Capability {
	public Dialog(String title, String dialogUri) {
		super("oslc:Dialog", "http://open-services.net/ns/core#Dialog", title);
		setProperty("oslc:dialog", createReferenceResource(dialogUri));
	}

	public void setHintWidth(String width) {
		setProperty("oslc:hintWidth", width);
	}

	public void setHintHeight(String height) {
		setProperty("oslc:hintHeight", height);
	}
}
