package com.torlavex.cs.webservices;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.webservices.types.Attribute;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for converting SOAP attributes to and from client attributes,
 * either by database type or by web type ID.
 */
class SoapAttributeConverter {

    public static final String SCCS_ID = "@(#) %full_filespec: SoapAttributeConverter.java,4:java:W#2 %";

    /**
     * The three maps below are keyed by the same database type names and must be kept in step; a
     * type added to only one of them converts in one direction and throws in the other.
     */
    private final Map<String, ApiAttributeFactory> databaseTypeApiFactories = new HashMap<String, ApiAttributeFactory>();

    private final Map<String, FormAttributeFactory> databaseTypeFormFactories = new HashMap<String, FormAttributeFactory>();

    private final Map<String, SoapAttributeFactory> databaseTypeSoapFactories = new HashMap<String, SoapAttributeFactory>();

    /**
     * Keys are matched exactly and case-sensitively. Both "date" and "time" share the date-time
     * factories, and "string", "text" and "uptext" share the string ones.
     */
    public SoapAttributeConverter() {
        databaseTypeFormFactories.put("string", FormAttributeFactory.FOR_STRINGS);
        databaseTypeFormFactories.put("text", FormAttributeFactory.FOR_STRINGS);
        databaseTypeFormFactories.put("uptext", FormAttributeFactory.FOR_STRINGS);
        databaseTypeFormFactories.put("date", FormAttributeFactory.FOR_DATE_TIMES);
        databaseTypeFormFactories.put("time", FormAttributeFactory.FOR_DATE_TIMES);
        databaseTypeFormFactories.put("boolean", FormAttributeFactory.FOR_BOOLEANS);

        databaseTypeApiFactories.put("string", ApiAttributeFactory.FOR_STRINGS);
        databaseTypeApiFactories.put("text", ApiAttributeFactory.FOR_STRINGS);
        databaseTypeApiFactories.put("uptext", ApiAttributeFactory.FOR_STRINGS);
        databaseTypeApiFactories.put("date", ApiAttributeFactory.FOR_DATE_TIMES);
        databaseTypeApiFactories.put("time", ApiAttributeFactory.FOR_DATE_TIMES);
        databaseTypeApiFactories.put("boolean", ApiAttributeFactory.FOR_BOOLEANS);

        databaseTypeSoapFactories.put("string", SoapAttributeFactory.FOR_STRINGS);
        databaseTypeSoapFactories.put("text", SoapAttributeFactory.FOR_STRINGS);
        databaseTypeSoapFactories.put("uptext", SoapAttributeFactory.FOR_STRINGS);
        databaseTypeSoapFactories.put("date", SoapAttributeFactory.FOR_DATE_TIMES);
        databaseTypeSoapFactories.put("time", SoapAttributeFactory.FOR_DATE_TIMES);
        databaseTypeSoapFactories.put("boolean", SoapAttributeFactory.FOR_BOOLEANS);
    }

    /**
     * Converts a SOAP Attribute to FormAttribute.
     * 
     * @param soapAttribute
     *            SOAP Attribute
     * @param databaseType
     *            our database type
     * @return FormAttribute model of the given SOAP Attribute
     * @throws IllegalArgumentException
     *             if the database type cannot be recognized
     */
    public FormAttribute convertToFormAttribute(Attribute soapAttribute, String databaseType) {
        // An unregistered or null type gives null here, so it ends in the IllegalArgumentException
        // below rather than a NullPointerException.
        FormAttributeFactory factory = databaseTypeFormFactories.get(databaseType);
        if (factory == null) {
            // soapAttribute must be non-null even on this path, because its name goes into the
            // message.
            throw new IllegalArgumentException("The attribute '" + soapAttribute.getName() + "' is of an unknown type: " + databaseType + ".");
        }
        return factory.createFormAttribute(soapAttribute);
    }
    /**
     * Converts a SOAP Attribute to Api Attribute.
     * 
     * @param soapAttribute
     *            SOAP Attribute
     * @param databaseType
     *            our database type
     * @return Api Attribute model of the given SOAP Attribute
     * @throws IllegalArgumentException
     *             if the database type cannot be recognized
     */
    public com.torlavex.cs.api.Attribute convertToApiAttribute(Attribute soapAttribute, String databaseType) {
        ApiAttributeFactory factory = databaseTypeApiFactories.get(databaseType);
        if (factory == null) {
            throw new IllegalArgumentException("The attribute '" + soapAttribute.getName() + "' is of an unknown type: " + databaseType + ".");
        }
        return factory.createApiAttribute(soapAttribute);
    }
    
    /**
     * Converts a SOAP Attribute to FormAttribute by web type (client side type).
     * 
     * @param soapAttribute
     *            SOAP Attribute
     * @param attrTypeId
     *            the web type ID
     * @return FormAttribute model of the given SOAP Attribute
     * @throws IllegalArgumentException
     *             if the web type cannot be recognized
     */
    public FormAttribute convertToFormAttributeByWebtype(Attribute soapAttribute, int attrTypeId) {
        // This set of IDs must match the one in convertToSoapAttributeByWebtype, or an attribute
        // read by web type cannot be written back the same way.
        switch (attrTypeId) {
        // string-valued web types
        case PTUtility.id_STRING:
        case PTUtility.id_LISTBOX:
        case PTUtility.id_TEXT:
        case PTUtility.id_VALUELISTBOX:
        case PTUtility.id_READONLY:
        case PTUtility.id_USER:
        case PTUtility.id_NUMBER:
        case PTUtility.id_CCMLOG:
        case PTUtility.id_ANNOTATED_TEXT:
        case PTUtility.id_EXTENDED_TEXT:
            // Every string-valued web type shares one factory, so they all convert identically.
            return FormAttributeFactory.FOR_STRINGS.createFormAttribute(soapAttribute);
        case PTUtility.id_TOGGLE:
            return FormAttributeFactory.FOR_BOOLEANS.createFormAttribute(soapAttribute);
        case PTUtility.id_DATE:
            return FormAttributeFactory.FOR_DATE_TIMES.createFormAttribute(soapAttribute);
        default:
            throw new IllegalArgumentException("The attribute '" + soapAttribute.getName() + "' is of an unknown web-type: " + attrTypeId + ".");
        }
    }

    /**
     * Converts a FormAttribute to SOAP Attribute.
     * 
     * @param attribute
     *            FormAttribute
     * @param databaseType
     *            our database type
     * @return SOAP Attribute model of the given FormAttribute
     * @throws IllegalArgumentException
     *             if the database type cannot be recognized
     */
    public Attribute convertToSoapAttribute(FormAttribute attribute, String databaseType) {
        // An unregistered or null type gives null here and ends in the exception below.
        SoapAttributeFactory factory = databaseTypeSoapFactories.get(databaseType);
        if (factory == null) {
            throw new IllegalArgumentException("The attribute '" + attribute.getName() + "' is of an unknown type: " + databaseType + ".");
        }
        return factory.createSoapAttribute(attribute);
    }

    /**
     * Converts a FormAttribute to SOAP Attribute by web type (client side type).
     * 
     * @param attribute
     *            FormAttribute
     * @param attrTypeId
     *            the web type ID
     * @return SOAP Attribute model of the given FormAttribute
     * @throws IllegalArgumentException
     *             if the web type cannot be recognized
     */
    public Attribute convertToSoapAttributeByWebtype(FormAttribute attribute, int attrTypeId) {
        Attribute result = new Attribute();
        result.setName(attribute.getName());
        // Any ID added here must also be added to the switch in convertToFormAttributeByWebtype.
        switch (attrTypeId) {
        // string-valued web types
        case PTUtility.id_STRING:
        case PTUtility.id_LISTBOX:
        case PTUtility.id_TEXT:
        case PTUtility.id_VALUELISTBOX:
        case PTUtility.id_READONLY:
        case PTUtility.id_USER:
        case PTUtility.id_NUMBER:
        case PTUtility.id_CCMLOG:
        case PTUtility.id_ANNOTATED_TEXT:
        case PTUtility.id_EXTENDED_TEXT:
            return SoapAttributeFactory.FOR_STRINGS.createSoapAttribute(attribute);
        case PTUtility.id_TOGGLE:
            return SoapAttributeFactory.FOR_BOOLEANS.createSoapAttribute(attribute);
        case PTUtility.id_DATE:
            return SoapAttributeFactory.FOR_DATE_TIMES.createSoapAttribute(attribute);
        default:
            // The name in this message comes from the FormAttribute, copied into result above.
            throw new IllegalArgumentException("The attribute '" + result.getName() + "' is of an unknown web type ID: " + attrTypeId + ".");
        }
    }

}
