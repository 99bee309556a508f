/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.response.writer;

/**
 * A prefix and the namespace URI it stands for.
 */
public class NameSpace {
	public static final NameSpace RDF_NAMESPACE = new NameSpace("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
	public static final NameSpace DC_NAMESPACE = new NameSpace("dcterms", "http://purl.org/dc/terms/");
	public static final NameSpace FOAF_NAMESPACE = new NameSpace("foaf", "http://xmlns.com/foaf/0.1/");
	public static final NameSpace OSLC_NAMESPACE = new NameSpace("oslc", "http://open-services.net/ns/core#");
	public static final NameSpace OSLC_CM_2_NAMESPACE = new NameSpace("oslc_cm", "http://open-services.net/ns/cm#");

	private final String prefix;
	private final String uri;

	public NameSpace(String prefix, String uri) {
		this.prefix = prefix;
		this.uri = uri;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getUri() {
		return uri;
	}
}
