/*
 * Reads OSLC change request JSON bodies for REST calls. buildSingleCrForm looks up each top-level
 * property's attribute definition under its Synergy name and sorts the property by kind.
 * Relationship and remote-link properties become Link lists, plain values go through the
 * RestConverter into FormData, and private, array-valued or null properties are rejected.
 * buildLinks reads one named link property the same way. IOExceptions are logged and rethrown as
 * 400 RestExceptions, and private properties give 403.
 */
package com.torlavex.cs.rest;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormData;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@Version("%full_filespec: JsonResourceReader.java,14:java:W#1 %")
public class JsonResourceReader implements ResourceReader {
	private static final Logger log = Logger.getLogger(JsonResourceReader.class);
	private final RestConverter restConverter;

	public JsonResourceReader(RestConverter restConverter) {
		this.restConverter = restConverter;
	}

	@SuppressWarnings("unchecked")
	private static List<Link> extractLinks(String attr, Object o)
			throws IOException {
		// A single object is wrapped as a one-element list so that both shapes share one loop.
		// Each element must be a JSON object with rdf:resource, while oslc_cm:label is optional.
		List pairs = (o instanceof JSONArray) ? (JSONArray) o
				: Generic.arrayList(new Object[] { o });
		List<Link> result = Generic.arrayList(pairs.size());
		for (JSONObject pair : (List<JSONObject>) pairs) {
			String resource = (String) pair.get("rdf:resource");
			// An IOException is thrown here so that the callers report it as a 400 error.
			if (resource == null) {
				throw new IOException(PTUtility.getSystemData()
						.getResourceString("linkXMissingResource", attr));
			}
			// URI.create throws IllegalArgumentException on malformed text, and that exception is
			// not converted to 400.
			result.add(new Link(URI.create(resource),
					(String) pair.get("oslc_cm:label")));
		}
		return result;
	}

	public List<Link> buildLinks(Reader reader, String linkName)
			throws RestException {
		try {
			JSONObject json = JSONObject.parse(reader);
			Object o = json.get(linkName);
			// A property that is missing and one whose value is JSON null are rejected the same
			// way.
			if (o == null) {
				throw new IOException(PTUtility.getSystemData()
						.getResourceString("missingExpectedLinkX",
								linkName));
			} else {
				return extractLinks(linkName, o);
			}
		} catch (IOException e) {
			log.warn("Malformed JSON create request", e);
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, e);
		}
	}

	@SuppressWarnings("unchecked")
	public ModifiedRestCr buildSingleCrForm(Reader reader,
			CrProcess process) throws RestException {
		try {
			FormData formData = new FormData();
			Map<String, List<Link>> links = Generic.hashMap();
			JSONObject json = JSONObject.parse(reader);
			for (Map.Entry element : (Set<Map.Entry>) json.entrySet()) {
				String attr = (String) element.getKey();
				AttributeDefinition attributeDef = process
						.getAttributeDef(RenameProperties.V1
								.toSynergy(attr));
				// Private attributes are refused before their values are examined.
				if (PropertySifter
						.isPrivateAttributeDef(attributeDef)) {
					throw new RestException(HttpServletResponse.SC_FORBIDDEN,
							PTUtility
									.getSystemData()
									.getResourceString(
											"reservedPropertyX",
											attr));
				}
				if (attributeDef.isRelationship()
						|| attributeDef.isRemoteLink()) {
					// Link attributes accept either a single object or an array.
					links.put(attr, extractLinks(attr, json.get(attr)));
				} else if (element.getValue() instanceof JSONArray) {
					throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
							PTUtility.getSystemData()
									.getResourceString(
											"unsupportedMultiValueAttribute"));
				} else if (element.getValue() == null) {
					throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
							"Property " + attr + " has a null value");
				} else {
					// Non-string values are stored in their string form; for example, the number 3
					// becomes "3".
					String value = element.getValue().toString();
					addAttribute(process, formData, attr, value);
				}
			}
			return new com.torlavex.cs.rest.ModifiedRestCr(
					formData, links);
		} catch (IOException e) {
			log.warn("Malformed JSON create request", e);
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, e);
		}
	}

	private void addAttribute(CrProcess lifecycle, FormData formData,
			String name, String value) throws RestException {
		formData.addAttribute(restConverter.asFormAttribute(name, value,
				lifecycle));
	}

	/**
	 * The media types this reader declares, with the JSON forms of the OSLC change request type
	 * listed first.
	 */
	private final static String[] TYPES = new String[] {
			"application/x-oslc-cm-change-request+json",
			"application/x-oslc-cm-changerequest+json",
			"application/json",
			"text/json" };

	public String[] getContentTypes() {
		return TYPES;
	}

	public boolean supports(RestCall call) throws RestException {
		return true;
	}
}
