/* Stand-in for the OSLC library the project was built against; it lives here because it uses the project's CrContentHandlerRegistry. */
package com.ibm.rational.oslc2.handlers;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.NotAcceptableException;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.reader.XmlResourceReader;
import com.ibm.rational.oslc2.response.writer.ResourceWriter;
import com.ibm.team.oslc.cm.sample.rest.CrContentHandlerRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the OSLC 2 resource writers and readers. A handler is chosen by the same
 * negotiation as in CrContentHandlerRegistry (the rcm.contentType parameter, else the Accept
 * header).
 */
public class ContentHandlerRegistry {

	private static final ContentHandlerRegistry instance = new ContentHandlerRegistry();

	public static ContentHandlerRegistry getInstance() {
		return instance;
	}

	private final Map<String, ResourceWriter> resourceWriters = new ConcurrentHashMap<String, ResourceWriter>();
	private final Map<String, XmlResourceReader> resourceReaders = new ConcurrentHashMap<String, XmlResourceReader>();
	private final Negotiation negotiation = new Negotiation();

	private ContentHandlerRegistry() {
	}

	/**
	 * A later registration for the same type replaces the earlier one.
	 */
	public void registerResourceWriter(ResourceWriter writer) {
		for (String type : writer.getContentTypes()) {
			resourceWriters.put(type, writer);
		}
	}

	public void registerResourceReader(XmlResourceReader reader) {
		for (String type : reader.getContentTypes()) {
			resourceReaders.put(type, reader);
		}
	}

	public ResourceWriter getResourceWriter(RestCall call) throws NotAcceptableException, RestException {
		return negotiation.negotiate(call, resourceWriters);
	}

	public XmlResourceReader getResourceReader(RestCall call) throws NotAcceptableException, RestException {
		return negotiation.negotiate(call, resourceReaders);
	}

	private static class Negotiation extends CrContentHandlerRegistry<IContentHandler> {
		<T extends IContentHandler> T negotiate(RestCall call, Map<String, T> handlers) throws NotAcceptableException,
						RestException {
			return negotiateContentType(call, handlers);
		}
	}
}
