/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.controller;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.http.util.MediaRange;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One REST request and its response, with the handlers that the path walked through. The
 * handlers are the application's URI handlers; the call only keeps them, so they are typed Object.
 */
public class RestCall {

	public enum HttpMethod {
		GET, POST, PUT, DELETE, HEAD
	}

	/**
	 * The OSLC Core version a client asks for with the OSLC-Core-Version header; toString gives
	 * the header value.
	 */
	public enum OslcVersion {
		V1("1.0"), V2("2.0");

		private final String header;

		OslcVersion(String header) {
			this.header = header;
		}

		@Override
		public String toString() {
			return header;
		}
	}

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private int status = HttpServletResponse.SC_OK;
	private Object requestHandler;
	/** Handlers in path order, each with the resource id that followed its path segment. */
	private final Map<Object, String> resourceIds = new IdentityHashMap<Object, String>();
	private final List<Object> handlerPath = new ArrayList<Object>();

	public RestCall(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	public HttpServletRequest getServletRequest() {
		return request;
	}

	public HttpServletResponse getServletResponse() {
		return response;
	}

	public void setStatus(int status) {
		this.status = status;
		response.setStatus(status);
	}

	public int getStatus() {
		return status;
	}

	/**
	 * The full request URL with its query string.
	 */
	public String getRequestUri() {
		String query = request.getQueryString();
		return getBaseRequestURI() + (query == null ? "" : "?" + query);
	}

	/**
	 * The request URL without the query string.
	 */
	public String getBaseRequestURI() {
		return request.getRequestURL().toString();
	}

	/**
	 * scheme://host:port/context of the web application.
	 */
	public String getServerContextUrl() {
		String url = request.getRequestURL().toString();
		int hostEnd = url.indexOf('/', url.indexOf("//") + 2);
		String server = hostEnd < 0 ? url : url.substring(0, hostEnd);
		return server + request.getContextPath();
	}

	/**
	 * The URL up to, and not including, the path segment of the given handler: the servlet URL
	 * followed by the segments of the handlers before it and their resource ids.
	 */
	public String getBaseURLForHandler(Object handler) {
		StringBuilder url = new StringBuilder(getServerContextUrl());
		if (request.getServletPath() != null) {
			url.append(request.getServletPath());
		}
		int index = handlerPath.indexOf(handler);
		if (index <= 0) {
			return url.toString();
		}
		List<String> segments = new ArrayList<String>();
		String path = request.getPathInfo();
		if (path != null) {
			for (String s : path.split("/")) {
				if (s.length() > 0) {
					segments.add(s);
				}
			}
		}
		// Each handler before this one took two segments: its own name and its resource id.
		for (int i = 0; i < 2 * index && i < segments.size(); i++) {
			url.append('/').append(segments.get(i));
		}
		return url.toString();
	}

	public void setResourceIdForHandler(String resourceId, Object handler) {
		if (!resourceIds.containsKey(handler)) {
			handlerPath.add(handler);
		}
		resourceIds.put(handler, resourceId);
	}

	public String getResourceIdForHandler(Object handler) {
		return resourceIds.get(handler);
	}

	public void setRequestHandler(Object handler) {
		this.requestHandler = handler;
	}

	public Object getRequestHandler() {
		return requestHandler;
	}

	/**
	 * V2 when the request carries "OSLC-Core-Version: 2.0", else V1.
	 */
	public OslcVersion getVersion() {
		String header = request.getHeader("OSLC-Core-Version");
		return header != null && header.trim().equals(OslcVersion.V2.toString()) ? OslcVersion.V2 : OslcVersion.V1;
	}

	/**
	 * The Accept header's media ranges, best first; null when the request has no Accept header.
	 */
	public MediaRange[] getAcceptedContentTypes() {
		return MediaRange.parseList(request.getHeader("Accept"));
	}

	/**
	 * The request body's media type; null without a Content-Type header.
	 */
	public MediaRange getContentType() {
		return MediaRange.parse(request.getContentType());
	}

	/**
	 * User name and password of a Basic Authorization header, or null when there is none.
	 */
	public String[] readAuthHeaders() {
		String header = request.getHeader("Authorization");
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), UTF8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = decoded.indexOf(':');
		if (colon < 0) {
			return null;
		}
		return new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
	}

	public void sendError(RestException e) throws IOException {
		writeError(e.getStatus(), e.getMessage(), e.getAltUrl() == null ? null : e.getAltUrl().toString());
	}

	public void sendError(int status, String message) throws IOException {
		writeError(status, message, null);
	}

	public void sendError(int status, Exception e) throws IOException {
		writeError(status, e.getMessage(), null);
	}

	/**
	 * 401 with a Basic challenge for the realm.
	 */
	public void sendErrorUnauthorized(String realm, String message) throws IOException {
		response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
		writeError(HttpServletResponse.SC_UNAUTHORIZED, message, null);
	}

	/**
	 * Answers with the status and an OSLC Core 2.0 oslc:Error document.
	 */
	private void writeError(int status, String message, String moreInfo) throws IOException {
		setStatus(status);
		response.setContentType("application/rdf+xml;charset=UTF-8");
		Writer w = new OutputStreamWriter(response.getOutputStream(), UTF8);
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		w.write("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:oslc=\"http://open-services.net/ns/core#\">\n");
		w.write("  <oslc:Error>\n");
		w.write("    <oslc:statusCode>" + status + "</oslc:statusCode>\n");
		if (message != null) {
			w.write("    <oslc:message>" + escape(message) + "</oslc:message>\n");
		}
		if (moreInfo != null) {
			w.write("    <oslc:extendedError><oslc:ExtendedError><oslc:moreInfo rdf:resource=\"" + escape(moreInfo)
							+ "\"/></oslc:ExtendedError></oslc:extendedError>\n");
		}
		w.write("  </oslc:Error>\n");
		w.write("</rdf:RDF>\n");
		w.flush();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
