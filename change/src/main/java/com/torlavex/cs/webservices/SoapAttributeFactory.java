/*
 * Builds SOAP Attribute objects from FormAttribute instances through three shared stateless
 * implementations, one each for strings, date-times and booleans. Each copies the attribute name
 * and sets the one typed value that matches its kind.
 */
package com.torlavex.cs.webservices;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.webservices.types.Attribute;

/**
 * Generates SOAP Attributes using FormAttribute instances.
 */
interface SoapAttributeFactory {

    String SCCS_ID = "@(#) %full_filespec: SoapAttributeFactory.java,3:java:W#2 %";

    SoapAttributeFactory FOR_STRINGS = new SoapAttributeFactory() {
        public Attribute createSoapAttribute(FormAttribute formAttribute) {
            String attrName = formAttribute.getName();
            // Control characters are stripped from the form value before it is set as the string
            // value.
            String attrValue = StringUtils.stripControlCharacters(formAttribute.getValue());
            Attribute attr = new Attribute();
            attr.setName(attrName);
            attr.setStringValue(attrValue);
            return attr;
        }
    };

    SoapAttributeFactory FOR_DATE_TIMES = new SoapAttributeFactory() {
        public Attribute createSoapAttribute(FormAttribute formAttribute) {
            Attribute attr = new Attribute();
            attr.setName(formAttribute.getName());
            // The date comes from getDate rather than the string value, converted to an XML
            // calendar.
            attr.setDateTimeValue(WsUtils.toXmlCal(formAttribute.getDate()));
            return attr;
        }
    };

    SoapAttributeFactory FOR_BOOLEANS = new SoapAttributeFactory() {
        public Attribute createSoapAttribute(FormAttribute formAttribute) {
            Attribute attr = new Attribute();
            attr.setName(formAttribute.getName());
            // Boolean.parseBoolean is true only for "true" in any case; "yes", "1" or null all
            // give false.
            attr.setBooleanValue(Boolean.parseBoolean(formAttribute.getValue()));
            return attr;
        }
    };

    Attribute createSoapAttribute(FormAttribute formAttribute);

}
