/*
 * Reads XML request bodies with a StAX event reader. buildLinks parses a body whose root is a
 * single link element into a list of links. buildSingleCrForm parses a ChangeRequest root into
 * FormData for simple attributes plus a map from property name to link list. Both use
 * extractLinks, which accepts either one rdf:resource attribute on the element or a container of
 * child link elements. One shared factory has DTD and external-entity support turned off, and
 * malformed XML is reported as HTTP 400.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormData;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;

import java.io.Reader;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.log4j.Logger;

@Version("%full_filespec: XmlResourceReader.java,14:java:W#1 %")
public class XmlResourceReader implements ResourceReader
{
	final private static Logger log= Logger.getLogger(XmlResourceReader.class);

	private final static XMLInputFactory staxFactory= createStaxFactory();
	public final static QName CHANGE_REQUEST_QNAME= new QName("http://open-services.net/xmlns/cm/1.0/", "ChangeRequest");
	public final static QName RESOURCE_QNAME= new QName("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource");
	public final static QName LABEL_QNAME= new QName("http://open-services.net/xmlns/cm/1.0/", "label");
	private final RestConverter restConverter;

	public XmlResourceReader(RestConverter restConverter) {
		this.restConverter= restConverter;
	}

	private static XMLInputFactory createStaxFactory() {
		XMLInputFactory factory= XMLInputFactory.newInstance();
		// request bodies are untrusted: no DTDs and no external entities
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory;
	}

	/**
	 * Uses the prefix written in the document, not the namespace URI. Example: prefix "change" and
	 * local part "x" give "change:x", while an unprefixed element gives just "x", so a link only
	 * matches when the body uses that prefix.
	 */
	public static String asPrefixedName(QName name) {
		String prefix= name.getPrefix();
		return PTUtility.isNullOrEmpty(prefix) ? name.getLocalPart() : (prefix + ":" + name.getLocalPart());
	}

	@Override
	public List<Link> buildLinks(Reader data, String linkName) throws RestException {
		String prefixedLinkName= RestProperty.addPrefix("change", linkName);
		try {
			XMLEventReader xml= staxFactory.createXMLEventReader(data);
			// The first event is assumed to be StartDocument. nextTag then skips whitespace and
			// comments to the root start element and throws if it meets other content.
			xml.nextEvent(); //skip the StartDocument event
			StartElement linkXml= xml.nextTag().asStartElement();
			ensureExpectedName(prefixedLinkName, linkXml.getName());
			return extractLinks(prefixedLinkName, linkXml, xml);
		} catch (NullPointerException e) {
			log.warn("Mallformed XML create request", e);
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, e);
		} catch (XMLStreamException e) {
			log.warn("Mallformed XML create request", e);
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, e);
		}
	}

	private List<Link> extractLinks(String prefixedLinkName, StartElement linkXml, XMLEventReader xml)
	throws XMLStreamException, RestException
	{
		// Single-link form: the rdf:resource attribute is on the element itself, and the optional
		// label comes from its label attribute. The element's end is not consumed here.
		Attribute resourceAttr= linkXml.getAttributeByName(RESOURCE_QNAME);
		if (resourceAttr != null) {
			//just one link in a simple attribute
			Attribute labelAttr= linkXml.getAttributeByName(LABEL_QNAME);
			String label= labelAttr == null ? null : labelAttr.getValue();
			return Generic.arrayList(new Link(URI.create(resourceAttr.getValue()), label));
		}
		//multiple links in a container element
		List<Link> result= Generic.arrayList();
		// level counts open child elements. Trace for <c><l/><l/></c>: each start of l makes level
		// 1 and each end of l brings it back to 0; the end of c sees 0 and stops. Every child must
		// have the container's name and an rdf:resource attribute, or the request fails with 400.
		int level= 0;
		while (xml.hasNext()) {
			XMLEvent aevent= xml.nextEvent();
			if (aevent.isStartElement()) {
				level++;
				linkXml= aevent.asStartElement();
				ensureExpectedName(prefixedLinkName, linkXml.getName());
				resourceAttr= linkXml.getAttributeByName(RESOURCE_QNAME);
				if (resourceAttr == null) {
					throw new RestException(HttpServletResponse.SC_BAD_REQUEST, PTUtility.getSystemData().getResourceString("linkXMissingResource", prefixedLinkName));
				}
				Attribute labelAttr= linkXml.getAttributeByName(LABEL_QNAME);
				String label= labelAttr == null ? null : labelAttr.getValue();
				result.add(new Link(URI.create(resourceAttr.getValue()), label));
			} else if (aevent.isEndElement()) {
				// Post-decrement: the value is compared to 0 before it is lowered, so only the end
				// tag of the container breaks the loop.
				if (level-- == 0)
					break;
			}
		}
		return result;
	}

	private static void ensureExpectedName(String linkName, QName name) throws RestException {
		if (!asPrefixedName(name).equals(linkName))
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, 
					"Unexpected link name. Expected '"+linkName+"', but was '"+asPrefixedName(name)+"'.");
	}

	@Override
	public ModifiedRestCr buildSingleCrForm(Reader data, CrProcess process) throws RestException {
		try {
			XMLEventReader xml= staxFactory.createXMLEventReader(data);
			FormData fdata= new FormData();
			Map<String, List<Link>> links= Generic.hashMap();
			// The root is matched by QName equality, that is by namespace URI and local name,
			// while child names are matched by prefixed name.
			StartElement rootElement; {
				xml.nextEvent(); //skip the StartDocument event
				XMLEvent aEvent= xml.nextTag();
				rootElement= aEvent.asStartElement();
				if (!rootElement.getName().equals(CHANGE_REQUEST_QNAME))
					throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "Unexpected XML element: "+ rootElement.getName());
			}
			while (xml.hasNext()) {
				XMLEvent aevent= xml.nextEvent();
				if (aevent.isStartElement()) {
					StartElement element= aevent.asStartElement();
					QName name= element.getName();
					// A ChangeRequest start element met inside the body is skipped.
					if (name.equals(CHANGE_REQUEST_QNAME))
						continue;
					String attributeName= asPrefixedName(name);
					// The element name is mapped with RenameProperties before the lookup, and the
					// returned definition is used directly.
					AttributeDefinition attrDef= process.getAttributeDef(RenameProperties.V1.toSynergy(attributeName));
					// Relationships and remote links go to extractLinks, which consumes the
					// element's end. A repeated link element replaces the earlier list under the
					// same key, following Map.put.
					if (!attrDef.isRelationship() && !attrDef.isRemoteLink()) {
						//simple attribute
						if (PropertySifter.isPrivateAttributeDef(attrDef))
							throw new RestException(HttpServletResponse.SC_FORBIDDEN, PTUtility.getStringProvider().getResourceString("reservedPropertyX", attributeName));
						// getElementText reads through the element's end tag, so the loop resumes
						// at the next sibling. A simple element with child elements makes it
						// throw, which surfaces as a 400.
						String value= xml.getElementText().trim();
						fdata.addAttribute(restConverter.asFormAttribute(attributeName, value, process));
					} else {
						//link
						links.put(attributeName, extractLinks(attributeName, element, xml));
					}
				}
			}
			return new ModifiedRestCr(fdata, links);
		} catch (XMLStreamException e) {
			log.warn("Malformed XML create request.", e);
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, e);
		}
	}

	/**
	 * Media types this reader handles: the change-request XML type and generic XML.
	 */
	final static private String[] TYPES= {"application/x-oslc-cm-change-request+xml", "application/xml", "text/xml"};
	public String[] getContentTypes() {
		return TYPES;
	}

	/**
	 * Accepts every call, whatever its contents.
	 */
	public boolean supports(RestCall call) throws RestException {
		return true;
	}

}
