/*
 * Streams an XML Schema describing an Atom feed of change requests to the REST response as SAX
 * events. sendAtomSchema opens the document, binds the XML Schema, Atom and OSLC CM prefixes,
 * imports the OSLC CM schema, and then writes the named entry complex type and the feed element.
 * Small private helpers each emit one element declaration and are shared by feed and entry, so
 * editing one changes both. Every startElement is closed by a matching endElement in the same
 * braced block, and that pairing must be kept when content is added.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;

import java.io.IOException;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;

@Version({"%full_filespec: AtomSchemaWriter.java,3.1.1.1.1:java:W#1 %"})
public class AtomSchemaWriter extends AbstractXmlWriter {
	
	// Any exception raised while the schema is built, including one after output has begun, is
	// passed to fail with the call instead of escaping.
	public void sendAtomSchema(RestCall call, UserInfo userInfo) throws IOException {
		try {
		TransformerHandler handler = prepareResponse(call, "application/xml");
		handler.startDocument();

		// The default prefix and xsd both point at the XML Schema namespace; the atom prefix lets
		// type atom:entry resolve to the entry complex type declared in the Atom target namespace.
		handler.startPrefixMapping("", "http://www.w3.org/2001/XMLSchema");
		handler.startPrefixMapping("xsd", "http://www.w3.org/2001/XMLSchema");
		handler.startPrefixMapping("atom", "http://www.w3.org/2005/Atom");
		
		// hard coded, would be nice if there were some constants
		// with the OSLC schema definition to put here
		handler.startPrefixMapping("oslc_cm","http://open-services.net/xmlns/cm/1.0/");

		// With Atom as the target namespace and qualified element form, every element declared
		// here, local ones included, belongs to the Atom namespace.
		startElement(handler, "schema", 
				createAttributes(handler,Generic.hashMap(
				"elementFormDefault","qualified",
				"targetNamespace","http://www.w3.org/2005/Atom")) );

		{
			// The import location depends on the caller's user, context database and role; this
			// import is what lets the oslc_cm refs below resolve.
			String schemaLocation = RestUrls.forOslcSchema(userInfo.getUser(), userInfo.getContextDatabase(), userInfo.getRole()).toString();
			startElement(handler, "import",
					createAttributes(handler,Generic.hashMap(
							"namespace","http://open-services.net/xmlns/cm/1.0/",
							"schemaLocation", schemaLocation)));
			endElement(handler, "import");
		}
		entryType(handler);
		atomFeed(handler);

		endElement(handler, "schema");
		handler.endDocument();
		
		} catch( Exception e ) {
			fail(call, e);
		}
	}
	
	// Declares the top-level feed element with an anonymous type that holds a fixed-order sequence
	// of children and four string attributes.
	private void atomFeed(TransformerHandler handler) throws SAXException {
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "element",
				createSingleAttribute(handler, "name", "feed"));
			{
				startElement(handler, "http://www.w3.org/2001/XMLSchema", "complexType");
				{
					startElement(handler, "http://www.w3.org/2001/XMLSchema", "sequence");
					{
						// An xsd:sequence enforces order, so a feed must give title, id, author,
						// links and updated in exactly this order, which differs from the order
						// inside entry.
						titleElement(handler);
						idElement(handler);
						authorElement(handler);
						linkElements(handler);
						updatedElement(handler);
						{
							// totalCount is taken by reference from the imported OSLC CM
							// namespace, not declared here.
							startElement(handler, "http://www.w3.org/2001/XMLSchema",
									"element",
									createSingleAttribute(handler, "ref",
											"oslc_cm:totalCount"));
							endElement(handler, "element");
						}
						entryElements(handler);
					}
					endElement(handler, "sequence");

					{
						// No use setting is given, so under XSD defaults href, rel, TotalPages and
						// Page are each optional on the feed.
						startElement(handler, "http://www.w3.org/2001/XMLSchema", "attribute",
								createAttributes(handler,Generic.hashMap("name",
										"href",
										"type", "xsd:string")));
						endElement(handler, "attribute");
					}
					{
						startElement(handler, "http://www.w3.org/2001/XMLSchema", "attribute",
								createAttributes(handler,Generic.hashMap("name",
										"rel",
										"type", "xsd:string")));
						endElement(handler, "attribute");
					}
					{
						startElement(handler, "http://www.w3.org/2001/XMLSchema", "attribute",
								createAttributes(handler,Generic.hashMap("name",
										"TotalPages",
										"type", "xsd:string")));
						endElement(handler, "attribute");
					}
					{
						startElement(handler, "http://www.w3.org/2001/XMLSchema", "attribute",
								createAttributes(handler,Generic.hashMap("name",
										"Page",
										"type", "xsd:string")));
						endElement(handler, "attribute");
					}

				}
				endElement(handler, "complexType");

			}
			endElement(handler, "element");
	}

	// minOccurs 0 with maxOccurs unbounded accepts a feed with no entries or with any number of
	// them, each typed by the entry complex type.
	private void entryElements(TransformerHandler handler) throws SAXException {
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "element",
				createAttributes(handler,Generic.hashMap("name", "entry",
						"type", "atom:entry",
						"maxOccurs", "unbounded", "minOccurs", "0")));
		endElement(handler, "element");
	}

	// Exactly one updated element, with an xsd:dateTime value, in both feed and entry.
	private void updatedElement(TransformerHandler handler)
			throws SAXException {
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "element",
				createAttributes(handler,Generic.hashMap("name", "updated",
						"type", "xsd:dateTime")));
		endElement(handler, "element");
	}

	// link may repeat or be absent; its anonymous type has only the rel and href attributes and so
	// allows no child content.
	private void linkElements(TransformerHandler handler) throws SAXException {
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "element",
				createAttributes(handler,Generic.hashMap("name", "link",
						"maxOccurs", "unbounded", "minOccurs", "0")));
		{
			startElement(handler, "http://www.w3.org/2001/XMLSchema", "complexType");
			{
				{
					startElement(handler, "http://www.w3.org/2001/XMLSchema", "attribute",
							createAttributes(handler,Generic.hashMap("name",
									"rel",
									"type", "xsd:string")));
					endElement(handler, "attribute");
				}
				{
					startElement(handler, "http://www.w3.org/2001/XMLSchema", "attribute",
							createAttributes(handler,Generic.hashMap("name",
									"href",
									"type", "xsd:string")));
					endElement(handler, "attribute");
				}
			}
			endElement(handler, "complexType");

		}
		endElement(handler, "element");
	}

	// author wraps exactly one name string element, because neither element sets occurrence bounds
	// and XSD defaults both to one.
	private void authorElement(TransformerHandler handler)
			throws SAXException {
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "element",
				createSingleAttribute(handler, "name", "author"));
		{
			{
				startElement(handler, "http://www.w3.org/2001/XMLSchema", "complexType");
				{
					{
						startElement(handler, "http://www.w3.org/2001/XMLSchema", "sequence");
						{
							{
								startElement(handler, "http://www.w3.org/2001/XMLSchema", "element",
										createAttributes(handler,Generic.hashMap("name",
												"name",
												"type",
												"xsd:string")));
								endElement(handler, "element");
							}
						}
						endElement(handler, "sequence");

					}
				}
				endElement(handler, "complexType");

			}
		}
		endElement(handler, "element");
	}

	// id and title are single string elements, reused unchanged by feed and entry.
	private void idElement(TransformerHandler handler) throws SAXException {
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "element",
				createAttributes(handler,Generic.hashMap("name", "id", "type",
						"xsd:string")));
		endElement(handler, "element");
	}

	private void titleElement(TransformerHandler handler) throws SAXException {
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "element",
				createAttributes(handler,Generic.hashMap("name", "title",	"type", "xsd:string")));
		endElement(handler, "element");
	}

	// Declares the named entry type that the feed refers to as atom:entry; its sequence orders
	// title, links, id, updated, author and then content.
	private void entryType(TransformerHandler handler) throws SAXException {
		startElement(handler, "http://www.w3.org/2001/XMLSchema", "complexType",
				createSingleAttribute(handler, "name", "entry"));
		{
			{
				startElement(handler, "http://www.w3.org/2001/XMLSchema", "sequence");
				{
					titleElement(handler);
					linkElements(handler);
					idElement(handler);
					updatedElement(handler);
					authorElement(handler);
					{
						// Each optional, repeatable content element wraps a reference to the OSLC
						// CM ChangeRequest element and carries a string attribute named type.
						startElement(handler, "http://www.w3.org/2001/XMLSchema", "element",
								createAttributes(handler,Generic.hashMap("name",
										"content",
										"maxOccurs", "unbounded", "minOccurs",
										"0")));
						{
							{
								startElement(handler, "http://www.w3.org/2001/XMLSchema", "complexType");
								{
									{
										startElement(handler, "http://www.w3.org/2001/XMLSchema",
												"sequence");
										{
											{
												startElement(handler, "http://www.w3.org/2001/XMLSchema",
														"element",
														createSingleAttribute(handler,
																"ref",
																"oslc_cm:ChangeRequest"));
												endElement(handler, "element");
											}
										}
										endElement(handler, "sequence");

									}
									{
										startElement(handler, "http://www.w3.org/2001/XMLSchema",
												"attribute",
												createAttributes(handler,Generic.hashMap("name",
														"type",
														"type", "xsd:string")));
										endElement(handler, "attribute");
									}
								}
								endElement(handler, "complexType");

							}
						}
						endElement(handler, "element");

					}
				}
				endElement(handler, "sequence");

			}
		}
		endElement(handler, "complexType");
	}
}
