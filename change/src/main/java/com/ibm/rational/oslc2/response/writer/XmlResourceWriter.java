/* Stand-in for the OSLC library the project was built against; it lives here because it builds on the project's AbstractXmlWriter. */
package com.ibm.rational.oslc2.response.writer;

import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.http.util.MediaRange;
import com.ibm.rational.oslc2.resources.PrefixDefinition;
import com.ibm.rational.oslc2.resources.QueryResults;
import com.ibm.rational.oslc2.resources.ResponseInfo;
import com.ibm.rational.oslc2.resources.RestResource;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.ibm.rational.oslc2.utils.DateUtils;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.PropertyFilter;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.ibm.rational.oslc2.utils.RestPropertyVisitor;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes a resource graph as RDF/XML. The resource is a node element named by its name (or an
 * rdf:Description with an rdf:type), with rdf:about when it has a URI. Literals become property
 * elements with their xsd datatype; links become rdf:resource references, or nested node
 * elements for resources without a URI and where the filter selects into the linked resource.
 * A link label is written as a reified statement with a dcterms:title. With a ResponseInfo, it
 * follows the resource as a second node.
 */
public class XmlResourceWriter extends AbstractXmlWriter implements ResourceWriter {

	private static final String XSD = "http://www.w3.org/2001/XMLSchema#";
	private static final String RDF_XML = "application/rdf+xml";

	private final String[] contentTypes;

	public XmlResourceWriter() {
		this(new String[] { RDF_XML, "application/xml", "text/xml" });
	}

	public XmlResourceWriter(String[] contentTypes) {
		this.contentTypes = contentTypes;
	}

	@Override
	public String[] getContentTypes() {
		return contentTypes;
	}

	public void sendResponse(RestCall call, RestResource resource, PropertyFilter filter) throws IOException {
		sendResponse(call, resource, filter, null);
	}

	public void sendResponse(RestCall call, RestResource resource, PropertyFilter filter, ResponseInfo responseInfo)
					throws IOException {
		TransformerHandler th;
		try {
			th = prepareResponse(call, responseType(call));
		} catch (TransformerConfigurationException e) {
			fail(call, e);
			return;
		}
		if (filter == null && resource instanceof QueryResults) {
			filter = ((QueryResults) resource).getFilter();
		}
		if (filter == null) {
			filter = PropertyFilter.ALL;
		}
		try {
			th.startDocument();
			startElement(th, "", "rdf:RDF", namespaceDeclarations(resource, responseInfo));
			Graph graph = new Graph(th);
			graph.node(resource, filter);
			if (responseInfo != null) {
				graph.node(responseInfo, filter.isSelected("oslc:responseInfo") ? filter.getNested("oslc:responseInfo")
								: PropertyFilter.ALL);
			}
			graph.labels();
			endElement(th, "", "rdf:RDF");
			th.endDocument();
		} catch (SAXException e) {
			throw new IOException(e);
		} catch (WriteFailure e) {
			throw new IOException(e.getCause());
		}
	}

	/**
	 * The rcm.contentType parameter or the best accepted type that this writer produces; else
	 * RDF/XML, or this writer's first type.
	 */
	private String responseType(RestCall call) {
		List<String> mine = Arrays.asList(getContentTypes());
		String override = call.getServletRequest().getParameter("rcm.contentType");
		if (override != null && mine.contains(override)) {
			return override;
		}
		MediaRange[] ranges = call.getAcceptedContentTypes();
		if (ranges != null) {
			for (MediaRange r : ranges) {
				if (mine.contains(r.getType())) {
					return r.getType();
				}
			}
		}
		return mine.contains(RDF_XML) ? RDF_XML : mine.get(0);
	}

	/**
	 * rdf, the core and the CM prefixes, then those of every resource in the graph; a prefix
	 * declared twice keeps the last URI.
	 */
	private AttributesImpl namespaceDeclarations(RestResource resource, ResponseInfo responseInfo) {
		Map<String, String> prefixes = new LinkedHashMap<String, String>();
		List<NameSpace> all = new ArrayList<NameSpace>(PrefixDefinition.CORE_NAMESPACES);
		all.add(NameSpace.RDF_NAMESPACE);
		all.add(NameSpace.OSLC_CM_2_NAMESPACE);
		collectNamespaces(resource, all, new ArrayList<RestResource>());
		if (responseInfo != null) {
			collectNamespaces(responseInfo, all, new ArrayList<RestResource>());
		}
		for (NameSpace ns : all) {
			prefixes.put(ns.getPrefix(), ns.getUri());
		}
		AttributesImpl attrs = new AttributesImpl();
		for (Map.Entry<String, String> e : prefixes.entrySet()) {
			attrs.addAttribute("", "", "xmlns:" + e.getKey(), "CDATA", e.getValue());
		}
		return attrs;
	}

	private static void collectNamespaces(RestResource r, List<NameSpace> all, List<RestResource> seen) {
		if (r == null || seen.contains(r)) {
			return;
		}
		seen.add(r);
		if (r.getNamespaces() != null) {
			all.addAll(r.getNamespaces());
		}
		for (RestProperty p : r.properties()) {
			if (p instanceof LinkProperty) {
				collectNamespaces(((LinkProperty) p).getRestResource(), all, seen);
			} else if (p instanceof CollRefProperty) {
				for (LinkProperty l : ((CollRefProperty) p).links()) {
					collectNamespaces(l.getRestResource(), all, seen);
				}
			}
		}
	}

	private static class WriteFailure extends RuntimeException {
		private static final long serialVersionUID = 1L;

		WriteFailure(SAXException cause) {
			super(cause);
		}
	}

	/**
	 * Text as XML 1.0 can carry it: other control characters than tab, newline and return are
	 * left out.
	 */
	private static String xmlText(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
				b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * The state of one document: the resources being written (so a cycle ends in a reference)
	 * and the link labels to write at the end.
	 */
	private class Graph {
		private final TransformerHandler th;
		private final List<RestResource> path = new ArrayList<RestResource>();
		private final List<String[]> labels = new ArrayList<String[]>();

		Graph(TransformerHandler th) {
			this.th = th;
		}

		void node(RestResource r, final PropertyFilter filter) throws SAXException {
			String name = r.getName();
			boolean typed = name != null && name.indexOf(':') > 0;
			String element = typed ? name : "rdf:Description";
			AttributesImpl attrs = new AttributesImpl();
			if (r.getUri() != null) {
				attrs.addAttribute("", "", "rdf:about", "CDATA", r.getUri());
			}
			startElement(th, "", element, attrs);
			if (!typed && r.getType() != null) {
				startElement(th, "", "rdf:type", createSingleAttribute(th, "rdf:resource", r.getType()));
				endElement(th, "", "rdf:type");
			}
			path.add(r);
			RestPropertyVisitor visitor = new RestPropertyVisitor() {
				public void visitAttribute(AttributeProperty<?> property) {
					attribute(property);
				}

				public void visitLink(LinkProperty property) {
					link(property.name(), property, filter.getNested(property.name()));
				}

				public void visitLabel(LinkProperty property) {
					// written as a reified statement by link()
				}

				public void visitLinkCollection(CollRefProperty property) {
					for (LinkProperty l : property.links()) {
						link(property.name(), l, filter.getNested(property.name()));
					}
				}
			};
			for (RestProperty p : r.properties()) {
				if (filter.isSelected(p.name())) {
					p.acceptVisitor(visitor);
				}
			}
			path.remove(path.size() - 1);
			endElement(th, "", element);
		}

		private void attribute(AttributeProperty<?> property) {
			Object value = property.value();
			if (value == null) {
				return;
			}
			String datatype = null;
			String text;
			if (value instanceof Date) {
				datatype = "dateTime";
				text = DateUtils.toUtc((Date) value);
			} else {
				text = value.toString();
				if (value instanceof Boolean) {
					datatype = "boolean";
				} else if (value instanceof Integer || value instanceof Long || value instanceof Short
								|| value instanceof BigInteger) {
					datatype = "integer";
				} else if (value instanceof Number) {
					datatype = "double";
				}
			}
			try {
				startElement(th, "", property.name(),
								datatype == null ? NO_ATTRIBUTES : createSingleAttribute(th, "rdf:datatype", XSD + datatype));
				characters(th, xmlText(text));
				endElement(th, "", property.name());
			} catch (SAXException e) {
				throw new WriteFailure(e);
			}
		}

		private void link(String name, LinkProperty link, PropertyFilter nested) {
			RestResource target = link.getRestResource();
			if (target == null) {
				return;
			}
			boolean local = target.getUri() == null;
			boolean inline = local
							|| nested != PropertyFilter.NONE && !target.properties().isEmpty() && !path.contains(target);
			AttributesImpl attrs = new AttributesImpl();
			if (!inline) {
				attrs.addAttribute("", "", "rdf:resource", "CDATA", target.getUri());
			}
			if (link.label() != null) {
				String id = "link" + (labels.size() + 1);
				attrs.addAttribute("", "", "rdf:ID", "CDATA", id);
				labels.add(new String[] { id, link.label() });
			}
			try {
				startElement(th, "", name, attrs);
				if (inline) {
					node(target, local && nested == PropertyFilter.NONE ? PropertyFilter.ALL : nested);
				}
				endElement(th, "", name);
			} catch (SAXException e) {
				throw new WriteFailure(e);
			}
		}

		void labels() throws SAXException {
			for (String[] label : labels) {
				startElement(th, "", "rdf:Description", createSingleAttribute(th, "rdf:about", "#" + label[0]));
				startElement(th, "", "dcterms:title", NO_ATTRIBUTES);
				characters(th, xmlText(label[1]));
				endElement(th, "", "dcterms:title");
				endElement(th, "", "rdf:Description");
			}
		}
	}
}
