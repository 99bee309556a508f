/*
 * Holds string names from the W3C XML Schema vocabulary: the schema namespace URI, local names of
 * schema elements and attributes, a few fixed attribute values, and built-in type names written
 * with an xsd: prefix. Every member is a public static final String, so the class is used only
 * through its constants.
 */
package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;

@Version("%full_filespec: XsdConstants.java,1:java:W#1 %")
public class XsdConstants
{
    /**
     * Standard namespace URI of XML Schema documents; a prefix such as xsd must be bound to it for
     * the XSD_ type names below to resolve.
     */
    public static final String NS_URI_XSD_2001 = "http://www.w3.org/2001/XMLSchema";
    
    public static final String ANNOTATION = "annotation";
    
    public static final String ALL = "all";
    
    public static final String ANY = "any";
    
    public static final String ANY_ATTRIBUTE = "anyAttribute";
    
    public static final String APPINFO = "appinfo";
    
    public static final String ATTRIBUTE = "attribute";
    
    public static final String BASE = "base";
    
    public static final String CHOICE = "choice";
    
    public static final String COMPLEX_TYPE = "complexType";
    
    public static final String ELEMENT = "element";
    
    public static final String ELEMENT_FORM_DEFAULT = "elementFormDefault";
    
    public static final String ENUMERATION = "enumeration";
    
    public static final String IMPORT = "import";
    
    public static final String MAX_OCCURS = "maxOccurs";
    
    public static final String MIN_OCCURS = "minOccurs";
    
    public static final String NAME = "name";
    
    public static final String NAMESPACE = "namespace";
    
    public static final String PROCESS_CONTENTS = "processContents";
    
    /**
     * A value for the elementFormDefault attribute, not a name of its own.
     */
    public static final String QUALIFIED = "qualified";
    
    public static final String REF = "ref";
    
    public static final String RESTRICTION = "restriction";
    
    public static final String SCHEMA = "schema";
    
    public static final String SCHEMA_LOCATION = "schemaLocation";
    
    public static final String SEQUENCE = "sequence";
    
    public static final String SIMPLE_TYPE = "simpleType";
    
    /**
     * A value of processContents, telling a validator not to check content matched by any or
     * anyAttribute.
     */
    public static final String SKIP = "skip";
    
    public static final String STRING = "string";
    
    public static final String TARGET_NAMESPACE = "targetNamespace";
    
    public static final String TYPE = "type";
    
    /**
     * The maxOccurs value for no upper limit.
     */
    public static final String UNBOUNDED = "unbounded";
    
    /**
     * These type names carry the xsd prefix literally, so they only match documents that use that
     * exact prefix.
     */
    public static final String XSD_ANY_URI = "xsd:anyURI";
    
    public static final String XSD_BOOLEAN = "xsd:boolean";
    
    public static final String XSD_DATE_TIME = "xsd:dateTime";
    
    public static final String XSD_STRING = "xsd:string";
    
    public static final String XSD_INTEGER = "xsd:integer";

}
