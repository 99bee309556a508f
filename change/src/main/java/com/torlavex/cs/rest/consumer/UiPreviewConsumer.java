/*
 * Fetches a remote resource's compact (UI preview) representation over OAuth and converts it into
 * a JSON object. The result can hold smallPreview, largePreview and title, plus icon for the
 * Jazz-style format. The parser is chosen from the response Content-Type: the Jazz compact
 * rendering is read through the JAZZ_PRESENTATION namespace, and the OSLC compact form through the
 * OSLC core namespace. Every failure path ends in a ChangeRuntimeException.
 */
package com.torlavex.cs.rest.consumer;

import com.ibm.json.java.JSONObject;
import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.XmlException;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.oauth.OAuthFriend;
import com.torlavex.cs.oauth.OAuthFriendService;
import com.torlavex.cs.oauth.OAuthHttpRequester;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;

import net.oauth.http.HttpResponseMessage;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Version ("%full_filespec: UiPreviewConsumer.java,4:java:W#1 %")
public class UiPreviewConsumer {

	private final static String LARGE_PREVIEW = "largePreview";
	private final static String SMALL_PREVIEW = "smallPreview";
	private final static String JAZZ_PRESENTATION = "http://jazz.net/xmlns/prod/jazz/presentation/1.0/";
	
	private static final Logger log = Logger.getLogger(UiPreviewConsumer.class);

	// Injected through the constructor; newDefaultInstance supplies the ServiceLocator
	// implementations.
	private final OAuthFriendService friends;
	private final OAuthHttpRequester oauthRequests;
	
	public UiPreviewConsumer(OAuthFriendService friends, OAuthHttpRequester oauthRequests) {
		this.friends = friends;
		this.oauthRequests = oauthRequests;
	}
	
	public static UiPreviewConsumer newDefaultInstance() {
		return new UiPreviewConsumer(
			ServiceLocator.oauthFriendService(),
			ServiceLocator.oauthHttpRequester());
	}

	/**
	 * Returns the compact representation of a resource
	 * @throws ChangeRuntimeException If a friend associated with the resource URL is not found, or there is no UI preview
	 */
	public JSONObject getCompactRepresentation(UserInfo user, String resourceUrl) {
		OAuthFriend friend = friends.getFriendForNonExactUrl(URI.create(resourceUrl));
		if (friend == null)
			throw ChangeRuntimeException.forResource("resourceXNotOnFriendServer", resourceUrl);
		
		return getCompactRepresentationForFriend(user, friend, resourceUrl);
	}
	/**
	 * Returns the compact representation of a resource
	 * @throws ChangeRuntimeException If there is no UI preview
	 */
	public JSONObject getCompactRepresentationForFriend(UserInfo user, OAuthFriend friend, String resourceUrl) {
		// Both compact formats are offered in the Accept header, and the response's Content-Type
		// later decides which parser runs.
		HashMap<String,String> headers = Generic.hashMap(
		  "OSLC-Core-Version", RestCall.OslcVersion.V2.toString(),
		  "Accept", "application/x-jazz-compact-rendering,application/x-oslc-compact+xml"	);

		try {
			HttpResponseMessage response = oauthRequests.doGetForFriend(user, friend, URI.create(resourceUrl), headers);
			// Any status other than 200, including redirects, is reported as having no preview.
			if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
				log.debug("Not OK response for compact: " + response.getStatusCode());
				throw ChangeRuntimeException.forResource("noResourcePreview");
			}
			InputStream stream = response.getBody();
			String contentType = response.getHeader("Content-Type");
			// Namespace-aware parsing is required because every lookup below goes through
			// getElementsByTagNameNS or getAttributeNS.
			Document doc = XmlMgrBase.loadDocumentNamespaceAware(stream, true);
			Element document = doc.getDocumentElement();
			// The contains checks allow extra parameters, such as a charset, in the Content-Type.
			// The Jazz format is tested first.
			if (contentType != null && contentType.contains("application/x-jazz-compact-rendering"))
				return getJazzCompact(document);
			else if (contentType != null && contentType.contains("application/x-oslc-compact+xml"))
				return getOslcCompact(document);
			else {
				log.debug("Wrong content type for OSLC preview: " + contentType);
				throw ChangeRuntimeException.forResource("noResourcePreview");
			}
		} catch (IOException e1) {
			// I/O failures keep only their message; XML parse errors are wrapped together with
			// their cause.
			throw new ChangeRuntimeException(e1.getMessage());
		} catch (XmlException e)  {
			log.debug("Invalid XML representation for UI preview. " + e.getMessage());
			throw ChangeRuntimeException.forResource(e, "notResourcePreview");
		}
	}
	/**
	 * Returns compact data from the given Jazz compact preview
	 */
	private JSONObject getJazzCompact(Element document) {
		JSONObject toReturn = new JSONObject();
		
		Element smallPreviewE = XmlMgrBase.getFirstElementByTagNameNS(document, JAZZ_PRESENTATION, SMALL_PREVIEW);
		if (smallPreviewE != null)
			toReturn.put(SMALL_PREVIEW, getJazzPreview(smallPreviewE));
		Element largePreviewE = XmlMgrBase.getFirstElementByTagNameNS(document, JAZZ_PRESENTATION, LARGE_PREVIEW);
		if (largePreviewE != null) {
			JSONObject largePreview = getJazzPreview(largePreviewE);
			if (!largePreview.isEmpty())
				toReturn.put(LARGE_PREVIEW, largePreview);
		}
		Element titleE = XmlMgrBase.getFirstElementByTagNameNS(document, "http://purl.org/dc/terms/", "title");
		if (titleE != null)
			toReturn.put("title", titleE.getTextContent().trim());
		Element iconE = XmlMgrBase.getFirstElementByTagNameNS(document, JAZZ_PRESENTATION, "icon");
		if (iconE != null) {
			String iconUri = iconE.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource");
			toReturn.put("icon", iconUri);
		}
		
		return toReturn;
	}
	/**
	 * Returns compact data from the given OSLC compact preview
	 */
	private JSONObject getOslcCompact(Element document) {
		JSONObject toReturn = new JSONObject();
		
		Element smallPreviewE = XmlMgrBase.getFirstElementByTagNameNS(document, "http://open-services.net/ns/core#", SMALL_PREVIEW);
		if (smallPreviewE != null) {
			JSONObject smallPreview = getOslcPreview(smallPreviewE);
			if (!smallPreview.isEmpty())
				toReturn.put(SMALL_PREVIEW, smallPreview);
		}
		Element largePreviewE = XmlMgrBase.getFirstElementByTagNameNS(document, "http://open-services.net/ns/core#", LARGE_PREVIEW);
		if (largePreviewE != null) {
			JSONObject largePreview = getOslcPreview(largePreviewE);
			if (!largePreview.isEmpty())
				toReturn.put(LARGE_PREVIEW, largePreview);
		}
		Element titleE = XmlMgrBase.getFirstElementByTagNameNS(document, "http://purl.org/dc/terms/", "title");
		if (titleE != null)
			toReturn.put("title", titleE.getTextContent().trim());
		
		return toReturn;
	}
	
	// getAttributeNS returns "" for a missing attribute, so each field is added only when present.
	// Pixel units are appended: preferred_height "300" becomes hintHeight "300px".
	private static JSONObject getJazzPreview(Element preview) {
		JSONObject toReturn = new JSONObject();

		String url = preview.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource");
		String height = preview.getAttributeNS(JAZZ_PRESENTATION, "preferred_height");
		String width = preview.getAttributeNS(JAZZ_PRESENTATION, "preferred_width");
		if (!url.isEmpty())
			toReturn.put("document", url);
		if (!height.isEmpty())
			toReturn.put("hintHeight", height + "px");
		if (!width.isEmpty())
			toReturn.put("hintWidth", width + "px");
		
		return toReturn;
	}

	// Without an oslc:document descendant this returns an empty object, which getOslcCompact then
	// drops. The hint sizes are copied as trimmed text, with no unit added.
	private static JSONObject getOslcPreview(Element preview) {
		JSONObject toReturn = new JSONObject();
		
		Element document = (Element)preview.getElementsByTagNameNS("http://open-services.net/ns/core#", "document").item(0);
		if (document == null)
			return toReturn;
		String documentUrl = document.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource");
		toReturn.put("document", documentUrl);
		
		final NodeList ws = preview.getElementsByTagNameNS("http://open-services.net/ns/core#", "hintWidth");
		if (ws != null && ws.getLength() > 0)
			toReturn.put("hintWidth", ws.item(0).getTextContent().trim());
		final NodeList hs = preview.getElementsByTagNameNS("http://open-services.net/ns/core#", "hintHeight");
		if (hs != null && hs.getLength() > 0)
			toReturn.put("hintHeight", hs.item(0).getTextContent().trim());

		return toReturn;
	}
}
