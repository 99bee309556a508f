/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

/**
 * An oslc:ServiceProviderCatalog.
 */
public class ServiceProviderCatalog extends NonLocalResource {
	public ServiceProviderCatalog(String about) {
		this("oslc:ServiceProviderCatalog", about, "http://open-services.net/ns/core#ServiceProviderCatalog");
	}

	ServiceProviderCatalog(String name, String about, String type) {
		super(name, about, type);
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

	public void addDomain(String domain) {
		addProperty("oslc:domain", createReferenceResource(domain));
	}

	public void setOAuthConfiguration(OAuthConfiguration configuration) {
		setProperty("oslc:oauthConfiguration", configuration);
	}

	public void addServiceProviderCatalog(ServiceProviderCatalog catalog) {
		addProperty("oslc:serviceProviderCatalog", catalog);
	}

	public void addServiceProvider(ServiceProvider provider) {
		addProperty("oslc:serviceProvider", provider);
	}
}
