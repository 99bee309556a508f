/*
 * Turns the properties of a REST resource into XML elements by pushing SAX events into the one
 * TransformerHandler given at construction. Each property calls back the matching visit method
 * through acceptVisitor. Attributes become text elements, links become elements carrying an
 * rdf:resource attribute with any linked resource's properties nested inside, and link collections
 * wrap their links. SAX failures are rethrown unchecked so they can leave the visit methods.
 */
package com.torlavex.cs.rest.view;

import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.ibm.rational.oslc2.utils.DateUtils;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.ibm.rational.oslc2.utils.RestPropertyVisitor;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.StringUtils;

import java.util.HashMap;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

@Version("%full_filespec: XmlPropertyVisitor.java,17:java:W#1 %")
class XmlPropertyVisitor extends AbstractXmlWriter implements RestPropertyVisitor {
    private final TransformerHandler th;

    public XmlPropertyVisitor( TransformerHandler th ) {
        this.th = th;
    }

    /**
     * Dates are written in UTC form through DateUtils, while strings, booleans and numbers use
     * toString. A null value fails the assertion when assertions are on and throws
     * NullPointerException otherwise.
     */
    static String asString(Object value) {
        assert value instanceof java.util.Date
                || value instanceof String
                || value instanceof Boolean
                || value instanceof Number;
        if( value instanceof java.util.Date ) {
            return DateUtils.toUtc((java.util.Date) value);
        } else {
            return value.toString();
        }
    }
    
    @Override
    public void visitAttribute( AttributeProperty property ) {
        try {
            startElement(th, "", property.name());
            characters(th, StringUtils.stripControlCharacters(asString(property.value())));
            endElement(th, "", property.name());
        } catch( SAXException e ) {
            // XmlResourceWriter's send methods rethrow this unchecked wrapper as it is and wrap
            // only checked exceptions in IOException.
            throw new RuntimeException("Error writing XML property", e);
        }
    }

    @Override
    public void visitLink( LinkProperty property ) {
        try {
            // The map starts with rdf:resource set to the link URL, and oslc_cm:label is added
            // only when a label exists, so an unlabelled link carries one attribute.
            HashMap<String, String> attrMap = Generic.hashMap(new String[] {"rdf:resource", property.url().toString()});
            if (property.label() != null) {
                attrMap.put("oslc_cm:label", property.label());
            }
            AttributesImpl attrs = createAttributes(th, attrMap);
            startElement(th, "", property.name(), attrs);
            
            if( property.getRestResource() != null ) {
                // When a link carries a resource, this same visitor visits that resource's
                // properties, so they are written as child elements of the link and may nest
                // further.
                for( RestProperty child : property.getRestResource().properties() ) {
                    child.acceptVisitor(this);
                }
            }
            endElement(th, "", property.name());
        } catch( SAXException e ) {
            throw new RuntimeException("Error writing XML property", e);
        }
    }
    
    /**
     * Writes nothing; a link's label reaches the output only as the attribute added in visitLink.
     */
    @Override
    public void visitLabel( LinkProperty property ) {
    }
    
    @Override
    public void visitLinkCollection( CollRefProperty property ) {
        try {
            startElement(th, "", property.name(), 
                    createSingleAttribute(th, "oslc_cm:collref", property.url().toString()));
            // Each link becomes a child of the collection element, which carries the collection
            // URL as oslc_cm:collref.
            for( LinkProperty rl : property.links() ) {
                visitLink(rl);
            }
            endElement(th, "", property.name());
        } catch( SAXException e ) {
            throw new RuntimeException("Error writing XML property", e);
        }
    }

}
