/*
 * Represents an OSLC Compact resource about a given URI, typed oslc:Compact and using the core
 * namespaces. Each setter stores one property under its OSLC or Dublin Core name, so a compact
 * view is assembled by calling the setters it needs.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.resources.GenericRestResource;
import com.ibm.rational.oslc2.resources.NonLocalResource;
import com.ibm.rational.oslc2.resources.PrefixDefinition;
import com.ibm.rational.oslc2.response.writer.NameSpace;
import com.torlavex.cm.annotations.Version;

import java.util.List;

@Version("%full_filespec: Compact.java,1:java:W#1 %")
public class Compact extends NonLocalResource
{
	public Compact(final String about)
	{
		super("oslc:Compact", about, "http://open-services.net/ns/core#Compact");
	}

	public List<NameSpace> getNamespaces()
	{
		return PrefixDefinition.CORE_NAMESPACES;
	}

	public void setTitle(final String title)
	{
		setProperty("dcterms:title", title);
	}

	public void setShortTitle(final String shortTitle)
	{
		setProperty("oslc:shortTitle", shortTitle);
	}

	public void setIcon(final String iconUrl)
	{
		// The icon URL is wrapped as a reference resource, so it is written as a link to that URL
		// rather than as literal text.
		setProperty("oslc:icon", GenericRestResource.createReferenceResource(iconUrl));
	}

	public void setSmallPreview(final Preview small)
	{
		setProperty("oslc:smallPreview", small);
	}

	public void setLargePreview(final Preview large)
	{
		setProperty("oslc:largePreview", large);
	}
}
