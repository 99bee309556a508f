/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.reader;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.handlers.IContentHandler;
import com.ibm.rational.oslc2.resources.GenericRestResource;
import com.ibm.rational.oslc2.resources.RestResource;
import com.ibm.rational.oslc2.response.writer.NameSpace;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.LinkProperty;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads an RDF/XML request body into a resource: the first node element of the document (inside
 * rdf:RDF, if that is the root) with its literal properties as String attributes and its
 * rdf:resource or nested node properties as links (an rdf:parseType="Literal" value is read as its
 * text). Names keep the prefixes OSLC uses for the
 * core namespaces and the document's own prefixes otherwise.
 */
public class XmlResourceReader implements IContentHandler {
	private static final String RDF = NameSpace.RDF_NAMESPACE.getUri();
	private static final NameSpace[] KNOWN = { NameSpace.RDF_NAMESPACE, NameSpace.DC_NAMESPACE, NameSpace.FOAF_NAMESPACE,
					NameSpace.OSLC_NAMESPACE, NameSpace.OSLC_CM_2_NAMESPACE };

	private final List<String> contentTypes;

	public XmlResourceReader(List<String> contentTypes) {
		this.contentTypes = contentTypes;
	}

	public String[] getContentTypes() {
		return contentTypes.toArray(new String[contentTypes.size()]);
	}

	/**
	 * Takes a body without a Content-Type, or of one of its types.
	 */
	public boolean supports(RestCall call) throws RestException {
		return call.getContentType() == null || contentTypes.contains(call.getContentType().getType());
	}

	public RestResource read(Reader reader) throws RestException, IOException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			doc = factory.newDocumentBuilder().parse(new InputSource(reader));
		} catch (SAXException e) {
			throw new RestException(400, e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		Element root = doc.getDocumentElement();
		if (RDF.equals(root.getNamespaceURI()) && "RDF".equals(root.getLocalName())) {
			root = firstElement(root);
			if (root == null) {
				throw new RestException(400, "Empty rdf:RDF document");
			}
		}
		return node(root);
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String name(Element e) {
		String ns = e.getNamespaceURI();
		for (NameSpace known : KNOWN) {
			if (known.getUri().equals(ns)) {
				return known.getPrefix() + ":" + e.getLocalName();
			}
		}
		return e.getPrefix() == null ? e.getLocalName() : e.getPrefix() + ":" + e.getLocalName();
	}

	private static String rdfAttribute(Element e, String name) {
		return e.hasAttributeNS(RDF, name) ? e.getAttributeNS(RDF, name) : null;
	}

	/**
	 * A node element: a typed element or rdf:Description with rdf:type children.
	 */
	private static GenericRestResource node(Element e) {
		String about = rdfAttribute(e, "about");
		boolean description = RDF.equals(e.getNamespaceURI()) && "Description".equals(e.getLocalName());
		String type = description ? null : e.getNamespaceURI() + e.getLocalName();
		GenericRestResource resource = new GenericRestResource(description ? null : name(e), about, type, null);
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				property(resource, (Element) n);
			}
		}
		return resource;
	}

	private static void property(GenericRestResource resource, Element p) {
		String name = name(p);
		if (name.equals("rdf:type")) {
			return;
		}
		String ref = rdfAttribute(p, "resource");
		if (ref != null) {
			resource.addProperty(new LinkProperty(name, GenericRestResource.createReferenceResource(ref)));
			return;
		}
		Element nested = firstElement(p);
		String parseType = rdfAttribute(p, "parseType");
		if ("Literal".equals(parseType)) {
			resource.addProperty(new AttributeProperty<String>(name, p.getTextContent()));
		} else if ("Resource".equals(parseType)) {
			GenericRestResource local = new GenericRestResource(null, null, null, null);
			for (Node n = p.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					property(local, (Element) n);
				}
			}
			resource.addProperty(new LinkProperty(name, local));
		} else if (nested != null) {
			resource.addProperty(new LinkProperty(name, node(nested)));
		} else {
			resource.addProperty(new AttributeProperty<String>(name, p.getTextContent()));
		}
	}
}
