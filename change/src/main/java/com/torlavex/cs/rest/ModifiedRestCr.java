/*
 * Pairs the plain attribute values with the link lists parsed from a REST change request body.
 * Links are keyed by the property name as it was sent, and both objects are stored and returned as
 * given, not copied.
 */
package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormData;

import java.util.List;
import java.util.Map;

@Version("%full_filespec: ModifiedRestCr.java,1:java:W#1 %")
public class ModifiedRestCr {
	private final Map<String, List<Link>> links;
	private final FormData attributes;

	public ModifiedRestCr(FormData attributes, Map<String, List<Link>> links) {
		this.attributes = attributes;
		this.links = links;
	}

	public Map<String, List<Link>> links() {
		return links;
	}

	public FormData attributes() {
		return attributes;
	}
}
