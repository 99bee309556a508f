/*
 * Collects the prefix, namespace and name strings used by the change schema writers; NAMESPACE,
 * NAMESPACE_2, CHANGE_LABEL and PAGE_NUMBER_PARAMETER are all built from PREFIX, so changing it
 * renames them together.
 */
package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;

@Version( 
		{ 
			"%full_filespec:ChangeConstants.java,6.1.1:java:W#1 %"
		}
	) 
public class ChangeConstants {
	public static final String PREFIX = "change";
	public static final String NAMESPACE =	"http://jazz.net/ns/cm/1.0/" + PREFIX + "#";
	public static final String NAMESPACE_2 = "http://jazz.net/ns/cm/2.0/" + PREFIX + "#";
	
	// for <appinfo>, used to hold the label on the property
	static final String CHANGE_LABEL	= PREFIX + ":label";	

	// Joined with a dot, giving change.pageNumber, unlike the colon in change:label.
	public static final String PAGE_NUMBER_PARAMETER = PREFIX + ".pageNumber";

	public static final String METADATA = "metadata";
	public static final String SCHEMA = "schema";
	public static final String FIELDS = "fields";
}
