/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.resources;

import com.ibm.rational.oslc2.response.writer.NameSpace;

import java.util.List;

/**
 * An oslc:CreationFactory: resources are created by a POST to its creation URI.
 */
public class CreationFactory extends Capability {
	private final List<NameSpace> namespaces;

	public CreationFactory(String title, String creationUri, List<NameSpace> namespaces) {
		super("oslc:CreationFactory", "http://open-services.net/ns/core#CreationFactory", title);
		setProperty("oslc:creation", createReferenceResource(creationUri));
		this.namespaces = namespaces;
	}

	@Override
	public List<NameSpace> getNamespaces() {
		return namespaces == null ? super.getNamespaces() : namespaces;
	}
}
