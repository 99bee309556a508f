/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

/**
 * An oslc:ServiceProvider with its services.
 */
public class ServiceProvider extends NonLocalResource {
	public ServiceProvider(String about) {
		super("oslc:ServiceProvider", about, "http://open-services.net/ns/core#ServiceProvider");
	}

	public void setTitle(String title) {
		setProperty("dcterms:title", title);
	}

	public void setLabel(String label) {
		setProperty("oslc:label", label);
	}

	public void setPublisher(Publisher publisher) {
		setProperty("dcterms:publisher", publisher);
	}

	public void setOAuthConfiguration(OAuthConfiguration configuration) {
		setProperty("oslc:oauthConfiguration", configuration);
	}

	public void addDetails(RestResource details) {
		addProperty("oslc:details", details);
	}

	public void addPrefixDefinition(PrefixDefinition definition) {
		addProperty("oslc:prefixDefinition", definition);
	}

	public void addService(OslcService service) {
		addProperty("oslc:service", service);
	}
}
