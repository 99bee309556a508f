/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

/**
 * An oslc:Service of one domain: creation factories, query capabilities and dialogs.
 */
public class OslcService extends LocalResource {
	public OslcService(GenericRestResource domain) {
		super("oslc:Service", "http://open-services.net/ns/core#Service");
		addProperty("oslc:domain", domain);
	}

	public void addCreationFactory(CreationFactory factory) {
		addProperty("oslc:creationFactory", factory);
	}

	public void addQueryCapability(QueryCapability capability) {
		addProperty("oslc:queryCapability", capability);
	}

	public void addSelectionDialog(Dialog dialog) {
		addProperty("oslc:selectionDialog", dialog);
	}

	public void addCreationDialog(Dialog dialog) {
		addProperty("oslc:creationDialog", dialog);
	}
}
