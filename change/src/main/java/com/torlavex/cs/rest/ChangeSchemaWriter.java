/*
 * Streams an XML Schema for the change requests of one process to the REST response as SAX events,
 * built from that process's attribute definitions. sendChangeSchema binds prefixes and imports the
 * OSLC CM, RDF and Dublin Core schemas whose elements are referenced later. It then writes one
 * top-level element per non-private attribute and ends with the shared Link complex type.
 * attributeDef picks each element's content by the attribute's kind: a plain XSD type, a link
 * collection, a listbox enumeration, or the submit states for crstatus, with the alias always
 * given as a change:label annotation.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.ListboxValues;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.NameValueBean;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;

@Version({ "%full_filespec: ChangeSchemaWriter.java,4:java:W#1 %" })
public class ChangeSchemaWriter extends AbstractXmlWriter {

	// Link is declared unprefixed in the change target namespace and referenced as change:Link by
	// relationship elements, so both names must stay in step.
	private static final String LINK_TYPE = "Link";
	private static final String CHANGE_LINK_TYPE = ChangeConstants.PREFIX + ":" + LINK_TYPE;

	public void sendChangeSchema(RestCall call, UserInfo userInfo, CrProcess process) throws IOException {
		try {
			TransformerHandler handler = prepareResponse(call, "application/xml");
			handler.startDocument();

			handler.startPrefixMapping("", "http://www.w3.org/2001/XMLSchema"); 
			handler.startPrefixMapping("xsd", "http://www.w3.org/2001/XMLSchema");

			handler.startPrefixMapping(ChangeConstants.PREFIX,
					ChangeConstants.NAMESPACE);

			// hard coded, would be nice if there were some constants
			// with the OSLC schema definition to put here
			handler.startPrefixMapping("oslc_cm",
					"http://open-services.net/xmlns/cm/1.0/");
			handler.startPrefixMapping("rdf",
					"http://www.w3.org/1999/02/22-rdf-syntax-ns#");
			handler.startPrefixMapping("dc",
					"http://purl.org/dc/terms/");
			
			// The target is the namespace bound to the change prefix, so change:Link and
			// change:name refs resolve to declarations in this document.
			startElement(handler, "schema", createAttributes(handler,Generic.hashMap(
					"elementFormDefault", "qualified",
					"targetNamespace",ChangeConstants.NAMESPACE)));
			{
				// Only the OSLC CM location depends on the caller's user, context database and
				// role; the RDF and Dublin Core locations take no arguments.
				String oslcSchemaLocation = RestUrls.forOslcSchema(userInfo.getUser(), userInfo.getContextDatabase(), userInfo.getRole()).toString();
				startElement(handler, "import",
						createAttributes(handler,Generic.hashMap(
								"namespace","http://open-services.net/xmlns/cm/1.0/",
								"schemaLocation", oslcSchemaLocation)));
				endElement(handler, "import");
			}
			{
				String rdfSchemaLocation = RestUrls.forRdfSchema().toString();
				startElement(handler, "import",
						createAttributes(handler,Generic.hashMap(
								"namespace","http://www.w3.org/1999/02/22-rdf-syntax-ns#",
								"schemaLocation", rdfSchemaLocation)));
				endElement(handler, "import");
			}
			{
				String dcSchemaLocation = RestUrls.forDcSchema().toString();
				startElement(handler, "import",
						createAttributes(handler,Generic.hashMap(
								"namespace","http://purl.org/dc/terms/",
								"schemaLocation", dcSchemaLocation)));
				endElement(handler, "import");
			}

			// xsd:elements for the non-private attribute names and labels
			for (AttributeDefinition attributeDef : process.getAttributeDefs()) {
				// linkType applies the same private filter, so each change:name ref it writes has
				// a matching top-level declaration here; changing one filter without the other
				// breaks those refs.
				if (PropertySifter.isPrivateAttributeDef(attributeDef)) {
					continue;
				}
				attributeDef(handler, userInfo, attributeDef, process);
			}
			// xsd:complexType for linktypes
			linkType(handler, process);

			endElement(handler, "schema");
			handler.endDocument();
		} catch (Exception e) {
			// Any exception from the helpers, SAX errors included, goes to fail with the call.
			fail(call, e);
		}
	}

	// Declares the Link type: Dublin Core terms and a ref to every public attribute element in one
	// group, plus label and resource attributes from the OSLC CM and RDF namespaces.
	private void linkType(TransformerHandler handler, CrProcess process)
			throws SAXException {
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "complexType", createSingleAttribute(handler, "name", LINK_TYPE));
		{
			// minOccurs 0 on the all group lets a link carry none of these children, and xsd:all
			// does not fix their order.
			startElement(handler, "http://www.w3.org/2001/XMLSchema", "all", createSingleAttribute(handler, "minOccurs", "0"));
			{
				// add in DC terms for a linktype
				dcElements(handler);
				for (AttributeDefinition attrDef : process.getAttributeDefs()) {
					if (PropertySifter.isPrivateAttributeDef(attrDef)) {
						continue;
					}
					attributeRef(handler, attrDef);
				}
			}
			endElement(handler, "all");
			startElement(handler, "http://www.w3.org/2001/XMLSchema", "attribute", createSingleAttribute(handler, "ref", "oslc_cm:label"));
			endElement(handler, "attribute");
			startElement(handler, "http://www.w3.org/2001/XMLSchema", "attribute", createSingleAttribute(handler, "ref", "rdf:resource"));
			endElement(handler, "attribute");
		}
		endElement(handler, "complexType");
	}

	/**
	 * DC terms for a LinkType, not for Change Requests themselves
	 */
	void dcElements(TransformerHandler handler) throws SAXException {
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "element",
				createSingleAttribute(handler, "ref", "dc:identifier"));
		endElement(handler, "element");
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "element",
				createSingleAttribute(handler, "ref", "dc:title"));
		endElement(handler, "element");
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "element",
				createSingleAttribute(handler, "ref", "dc:description"));
		endElement(handler, "element");
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "element",
				createSingleAttribute(handler, "ref", "dc:type"));
		endElement(handler, "element");
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "element",
				createSingleAttribute(handler, "ref", "dc:subject"));
		endElement(handler, "element");
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "element",
				createSingleAttribute(handler, "ref", "dc:creator"));
		endElement(handler, "element");
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "element",
				createSingleAttribute(handler, "ref", "dc:modified"));
		endElement(handler, "element");
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "element",
				createSingleAttribute(handler, "ref", "dc:created"));
		endElement(handler, "element");
	}

	private void attributeRef(TransformerHandler handler,
			AttributeDefinition attrDef) throws SAXException {
		// The ref is change: plus the escaped attribute name, the same name attributeDef gives the
		// element; an attribute named severity yields change:severity.
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "element", createAttributes(handler,Generic.hashMap("ref",
				xmlEscape(ChangeConstants.PREFIX
				+ ":" + attrDef.getName()))));
				endElement(handler, "element");
	}

	/**
	 * Output the xsd:element that ends up as XML tags in the document. Includes the
	 * label.
	 */
	private void attributeDef(TransformerHandler handler, UserInfo userInfo, AttributeDefinition attrDef, CrProcess process)
			throws SAXException {

		// A new ListboxValues is made for every attribute but is used only when the attribute is a
		// listbox.
		ListboxValues listboxValues = new ListboxValues();

		
		final String webType = attrDef.getWebType();
		HashMap<String, String> elementAttrs = Generic.hashMap("name", xmlEscape(attrDef
					.getName()));
		final String type = attrDef.getType();
		// crstatus is picked out by its name, not by its type.
		boolean isFlagAttribute = attrDef.getName().equals("crstatus");
		
		boolean isRelationship = webType.equals("OSLC_LINK")
				|| type.equals("child")
				|| type.equals("sibling");
		boolean isListbox = webType.equals("CCM_LISTBOX")
				|| webType.equals("CCM_VALUELISTBOX");

		// XSD forbids a type attribute on an element that also has an anonymous type child, so
		// type is set only when no nested type will follow.
		if( !isListbox && !isFlagAttribute && !isRelationship) {
			// listboxes, crstatus and relationships get their type from the nested content instead
			elementAttrs.put("type", getXsdType(attrDef.getType()));
	    }
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "element", createAttributes(handler,elementAttrs));
		// The annotation is written before any nested type because XSD requires it to be the
		// element's first child.
		appinfo(handler, attrDef);
		
		// Because of this order, an attribute that is both a relationship and a listbox, or a
		// listbox named crstatus, takes the earlier branch.
		if (isRelationship) {
			// lay out the simple oslc:collref link relationships
			relationship(handler, attrDef.getName());
		} else if (isListbox) {
			listboxValues(handler, userInfo, listboxValues, attrDef);
		} else if (isFlagAttribute) {
			crstatusValues(handler, process);
		} 
			
		endElement(handler, "element");
	}

	// Wraps an optional, repeatable child of the same name typed change:Link and marks the wrapper
	// with the oslc_cm:collref attribute.
	private void relationship(TransformerHandler handler, String attributeName) throws SAXException {
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "complexType");
		{
			startElement(handler, "http://www.w3.org/2001/XMLSchema", "sequence");
			{
				startElement(
								handler,
								"http://www.w3.org/2001/XMLSchema",
								"element",
								createAttributes(handler,Generic.hashMap("name", attributeName,
										"type", CHANGE_LINK_TYPE,
										"maxOccurs", "unbounded", "minOccurs", "0")));
				endElement(handler, "element");
			}
			endElement(handler, "sequence");
			startElement(handler, "http://www.w3.org/2001/XMLSchema", "attribute", createSingleAttribute(handler, "ref", "oslc_cm:collref"));
			endElement(handler, "attribute");
		}
		endElement(handler, "complexType");
	}

	/**
	 * xml escape for Strings that are being put into attributes and text.
	 */
	private static String xmlEscape(String o) {
		return StringUtils.encodeString(o, "XML");
	}

	private void appinfo(TransformerHandler handler, AttributeDefinition attrDef) throws SAXException {

		startElement(handler, "http://www.w3.org/2001/XMLSchema", "annotation");
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "appinfo");

		// The label sits in the change namespace and holds the alias.
		startElement(handler, ChangeConstants.NAMESPACE, ChangeConstants.CHANGE_LABEL);
		characters(handler, attrDef.getAlias());
		endElement(handler, ChangeConstants.CHANGE_LABEL);

		endElement(handler, "appinfo");

		endElement(handler, "annotation");

	}
	
	/**
	 * Restricts crstatus to the submit states of the process.
	 */
	private void crstatusValues(TransformerHandler handler, CrProcess process)
			throws SAXException {
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "simpleType");
		{
			// The unprefixed base string resolves through the default prefix, which is bound to
			// the XML Schema namespace.
			startElement(handler, "http://www.w3.org/2001/XMLSchema", "restriction", createSingleAttribute(handler, "base", "string"));
			// If the process has no submit states, the restriction gets no enumerations and any
			// string is accepted.
			for (String val : process.getAllSubmitStates()) {
				startElement(handler, "http://www.w3.org/2001/XMLSchema", "enumeration", createSingleAttribute(handler, "value", val));
				endElement(handler, "enumeration");
			} 
		}
		endElement(handler, "restriction");
		endElement(handler, "simpleType");
	}

	// Only these five database types are mapped; time becomes xsd:dateTime, while any other, date
	// for example, falls back to xsd:string.
	private static final Map<String, String> dbTypesToSchemaTypes = Generic.hashMap(
			"string",	"xsd:string",
			"text",		"xsd:string",
			"time",		"xsd:dateTime",
			"boolean",	"xsd:boolean",
			"uptext",	"xsd:string");
	/**
	 * Translate DB types into XSD types, with a default of xsd:string.
	 */
	private static String getXsdType(String dbType) {
		String xsdType = dbTypesToSchemaTypes.get(dbType);
		if( null != xsdType) {
			return xsdType;
		}
		return "xsd:string";
	}
	
	private void listboxValues(final TransformerHandler handler,
			final UserInfo userInfo,
			final ListboxValues listboxValues,
			final AttributeDefinition attrDef) throws SAXException {
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "simpleType");
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "restriction", createSingleAttribute(handler, "base", "string"));
		// Only CCM_LISTBOX and CCM_VALUELISTBOX reach this method, so the else branch handles
		// value listboxes.
		if (attrDef.getWebType().equals("CCM_LISTBOX")) {
			// CCM_LISTBOX are plain old listbox
			for (NameValueBean nvb : listboxValues.getListboxEntries(userInfo, attrDef.getName())) {
				// Plain listbox entries supply their names as the allowed values.
				startElement(handler, "http://www.w3.org/2001/XMLSchema", "enumeration",
						createSingleAttribute(handler, "value", nvb.getName()));
				endElement(handler, "enumeration");
			}
		} else {
			// Value listbox entries supply their stored value as the allowed value and carry their
			// name as a change:label attribute.
			for (NameValueBean nvb : listboxValues.getValueListboxEntries(userInfo, attrDef.getName())) {
				String value = nvb.getValue();
				// A missing value is replaced by the system listbox default, so the enumeration
				// still gets a value.
				if (null == value) {
					value = PTUtility.getSystemData().GetListboxDefault();
				}
				startElement(
						handler,
						"http://www.w3.org/2001/XMLSchema",
						"enumeration",
						createAttributes(handler,Generic.hashMap(
								"value", value,
								ChangeConstants.CHANGE_LABEL, nvb.getName())));
				endElement(handler, "enumeration");

			}
		}
		endElement(handler, "restriction");
		endElement(handler, "simpleType");
	}
}
