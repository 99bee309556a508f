/*
 * Streams an XML Schema for the ChangeRequest resource as SAX events on the handler that the
 * superclass prepares for the call. sendOslcSchema declares the namespace prefixes and opens the
 * schema element. It then imports the change, rdf and dc schemas and declares the global collref
 * and label attributes. After that it appends the ChangeRequest complex type, the totalCount
 * element and the ChangeRequest element. The complex type refers to eight fixed dc elements and to
 * one element for each non-private attribute definition of the given process, so the schema
 * follows that process's attributes. Any exception raised along the way is handed to fail with the
 * call instead of being thrown.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.StringUtils;

import java.io.IOException;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes the XML schema describing a ChangeRequest.
 */
@Version("%full_filespec: OslcSchemaWriter.java,5:java:W#1 %")
public class OslcSchemaWriter
    extends AbstractXmlWriter
{

    public OslcSchemaWriter()
    {
    }

    /**
     * Events must come in order: startDocument and the prefix mappings before the first element,
     * and each endElement in reverse order of its startElement, or the serialized document is
     * malformed.
     */
    public void sendOslcSchema(
        RestCall call,
        UserInfo user,
        CrProcess process)
        throws IOException
    {
        try {
            // Obtains the handler that writes this response with an application/xml content type.
            TransformerHandler xml = prepareResponse(call, "application/xml");
            xml.startDocument();
            // The default namespace is bound to XML Schema as well as the xsd prefix, so
            // unprefixed names such as schema and import are schema elements.
            xml.startPrefixMapping("", "http://www.w3.org/2001/XMLSchema");
            xml.startPrefixMapping("xsd", "http://www.w3.org/2001/XMLSchema");
            xml.startPrefixMapping("change", "http://jazz.net/ns/cm/1.0/change#");
            xml.startPrefixMapping("oslc_cm", "http://open-services.net/xmlns/cm/1.0/");
            xml.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
            xml.startPrefixMapping("dc", "http://purl.org/dc/terms/");

            // elementFormDefault qualified and a targetNamespace of oslc_cm mean that the
            // declarations below belong to that namespace and that the prefix oslc_cm refers to
            // them.
            startElement(xml,
                         "schema",
                         createAttributes(xml,
                                          Generic.hashMap("elementFormDefault", "qualified",
                                                          "targetNamespace", "http://open-services.net/xmlns/cm/1.0/")));
            {
                // The change schema location depends on the user, the context database and the
                // role, so the import points at the schema for the caller's own context.
                String surl = RestUrls.forChangeSchema(
                        user.getUser(),
                        user.getContextDatabase(),
                        user.getRole()).toString();
                
                String changeNs = "http://jazz.net/ns/cm/1.0/change#";
                startElement(xml, "import", createAttributes(xml, Generic.hashMap("namespace", changeNs,
                                                                                  "schemaLocation", surl)));

                endElement(xml, "import");
            }
            
            {
                // The rdf and dc imports use fixed locations that do not depend on the user.
                String surl = RestUrls.forRdfSchema().toString();
                
                String rdfNs = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
                startElement(xml, "import", createAttributes(xml, Generic.hashMap("namespace", rdfNs,
                                                                                  "schemaLocation", surl)));
                endElement(xml, "import");
            }

            {
                String surl = RestUrls.forDcSchema().toString();
                
                String ns = "http://purl.org/dc/terms/";
                startElement(xml, "import", createAttributes(xml, Generic.hashMap("namespace", ns,
                                                                                  "schemaLocation", surl)));
                endElement(xml, "import");
            }
            
            // Global attributes that other schemas can refer to: collref takes a URI and label
            // takes a string.
            startElement(xml,
                         "http://www.w3.org/2001/XMLSchema",
                         "attribute",
                         createAttributes(xml, Generic.hashMap("name", "collref",
                                                               "type", "xsd:anyURI")));
            endElement(xml, "attribute");
            startElement(xml,
                         "http://www.w3.org/2001/XMLSchema",
                         "attribute",
                         createAttributes(xml, Generic.hashMap("name", "label",
                                                               "type", "xsd:string")));
            endElement(xml, "attribute");

            // The order of these three calls fixes the order of the declarations in the schema.
            changeRequestType(xml, process);
            oslcTotalCount(xml);
            oslcChangeRequest(xml);

            endElement(xml, "schema");
            xml.endDocument();
        }
        catch( Exception e ) {
            // This also catches SAX errors raised after part of the document was already written.
            fail(call, e);
        }
    }

    /**
     * Declares totalCount as a global integer element.
     */
    private void oslcTotalCount(TransformerHandler xml)
            throws SAXException
    {
        startElement(xml, "http://www.w3.org/2001/XMLSchema", "element", 
                     createAttributes(xml, Generic.hashMap("name", "totalCount",
                                                           "type", "xsd:integer")));
        endElement(xml, "element");
    }

    /**
     * Adds a reference to the element in the change namespace that is named after the attribute;
     * for example, an attribute called priority gives ref="change:priority", with its name
     * XML-escaped.
     */
    private void attributeDef(TransformerHandler xml, AttributeDefinition ad)
            throws SAXException
    {
        AttributesImpl attr = createSingleAttribute(xml, 
                                                    "ref", 
                                                    xmlEscape("change:" + ad.getName()));
        startElement(xml, "http://www.w3.org/2001/XMLSchema", "element", attr);
        endElement(xml, "element");
    }

    private static String xmlEscape(String value)
    {
        return StringUtils.encodeString(value, "XML");
    }

    /**
     * Declares ChangeRequest with an xsd:all group whose minOccurs is 0, so each referenced
     * element may appear at most once, in any order, and the whole group may be absent; rdf:about
     * is allowed as an attribute.
     */
    private void changeRequestType(TransformerHandler xml, CrProcess process)
            throws SAXException
    {
        startElement(xml, 
                     "http://www.w3.org/2001/XMLSchema", 
                     "complexType", 
                     createSingleAttribute(xml, "name", "ChangeRequest"));

        AttributesImpl emptyMinOccurs = createSingleAttribute(xml, 
                                                              "minOccurs", 
                                                              "0");
        startElement(xml, "http://www.w3.org/2001/XMLSchema", "all", emptyMinOccurs);

        dcElements(xml);

        for( AttributeDefinition ad : process.getAttributeDefs() )
        {
            // Private attribute definitions are left out so they are not advertised in the schema.
            if( PropertySifter.isPrivateAttributeDef(ad) ) {
                continue;
            }
            else {
                attributeDef(xml, ad);
            }
        }

        endElement(xml, "all");

        AttributesImpl about = createSingleAttribute(xml, "ref", "rdf:about");
        startElement(xml, "http://www.w3.org/2001/XMLSchema", "attribute", about);
        endElement(xml, "attribute");

        endElement(xml, "complexType");
    }

    /**
     * Adds references to eight dc elements in a fixed order; package-private, and called only from
     * changeRequestType here.
     */
    void dcElements(TransformerHandler xml)
        throws SAXException
    {
        AttributesImpl attr;

        attr = createSingleAttribute(xml, "ref", "dc:identifier");
        startElement(xml, "http://www.w3.org/2001/XMLSchema", "element", attr);
        endElement(xml, "element");

        attr = createSingleAttribute(xml, "ref", "dc:title");
        startElement(xml, "http://www.w3.org/2001/XMLSchema", "element", attr);
        endElement(xml, "element");
        
        attr = createSingleAttribute(xml, "ref", "dc:description");
        startElement(xml, "http://www.w3.org/2001/XMLSchema", "element", attr);
        endElement(xml, "element");

        attr = createSingleAttribute(xml, "ref", "dc:type");
        startElement(xml, "http://www.w3.org/2001/XMLSchema", "element", attr);
        endElement(xml, "element");

        attr = createSingleAttribute(xml, "ref", "dc:subject");
        startElement(xml, "http://www.w3.org/2001/XMLSchema", "element", attr);
        endElement(xml, "element");

        attr = createSingleAttribute(xml, "ref", "dc:creator");
        startElement(xml, "http://www.w3.org/2001/XMLSchema", "element", attr);
        endElement(xml, "element");

        attr = createSingleAttribute(xml, "ref", "dc:modified");
        startElement(xml, "http://www.w3.org/2001/XMLSchema", "element", attr);
        endElement(xml, "element");

        attr = createSingleAttribute(xml, "ref", "dc:created");
        startElement(xml, "http://www.w3.org/2001/XMLSchema", "element", attr);
        endElement(xml, "element");
    }

    /**
     * Declares the top-level ChangeRequest element; oslc_cm maps to the target namespace, so its
     * type is the complex type declared in changeRequestType.
     */
    private void oslcChangeRequest(TransformerHandler xml)
            throws SAXException
    {
        AttributesImpl attr = createAttributes(xml, Generic.hashMap("name", "ChangeRequest",
                                                                    "type", "oslc_cm:ChangeRequest"));
        startElement(xml, "http://www.w3.org/2001/XMLSchema", "element", attr);
        endElement(xml, "element");
    }
}
