/*
 * Defines the resource shape for change requests. It takes the title it is given and describes the
 * OSLC change management ChangeRequest type.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.resources.GenericRestResource;
import com.ibm.rational.oslc2.resources.ResourceShape;
import com.ibm.rational.oslc2.response.writer.NameSpace;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.RestCr;

import java.util.List;

/**
 * Definition of a change request resource shape
 * 
 * @version %full_filespec: ChangeRequestShape.java,2:java:W#1 %
 */
@Version("%full_filespec: ChangeRequestShape.java,2:java:W#1 %")
public class ChangeRequestShape extends ResourceShape {
	public ChangeRequestShape(String title) {
		super("", title);

		setDescribes(GenericRestResource.createReferenceResource("http://open-services.net/ns/cm#ChangeRequest"));
	}
	
	/**
	 * Returns RestCr.NAMESPACES, the same namespace list that RestCr defines.
	 */
	public List<NameSpace> getNamespaces() {
		return RestCr.NAMESPACES;
	}
}
