/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

import com.ibm.rational.oslc2.response.writer.NameSpace;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An oslc:PrefixDefinition of a service provider.
 */
public class PrefixDefinition extends LocalResource {
	public static final List<NameSpace> CORE_NAMESPACES = Collections.unmodifiableList(Arrays.asList(
					NameSpace.RDF_NAMESPACE, NameSpace.DC_NAMESPACE, NameSpace.OSLC_NAMESPACE, NameSpace.FOAF_NAMESPACE,
					new NameSpace("rdfs", "http://www.w3.org/2000/01/rdf-schema#")));

	public PrefixDefinition(String prefix, String uri) {
		super("oslc:PrefixDefinition", "http://open-services.net/ns/core#PrefixDefinition");
		addProperty("oslc:prefix", prefix);
		addProperty("oslc:prefixBase", createReferenceResource(uri));
	}
}
