/*
 * Converts attributes between the form-side FormAttribute and the api Attribute. Two lookups
 * choose the converter: a database type string is looked up in maps filled by the constructor, and
 * a numeric web type is matched by a switch over PTUtility ids. Each path hands the real work to a
 * shared FormAttributeFactory or AttributeFactory instance for strings, booleans, date-times or
 * integers. An unknown database type fails in both directions. An unknown web type fails only when
 * converting to a FormAttribute; in the other direction it falls back to strings.
 */
package com.torlavex.cs.internal.api;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.api.Attribute;
import com.torlavex.cs.util.PTUtility;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class AttributeConverter {
    public static final String SCCS_ID = "@(#) %full_filespec: AttributeConverter.java,13:java:W#2 %";

    private static final Logger log = Logger.getLogger(AttributeConverter.class);

    /**
     * Keys must match exactly. An "integer" value is kept as its raw string both ways.
     */
    private final Map<String, FormAttributeFactory> databaseTypeFormFactories = new HashMap<String, FormAttributeFactory>();
    /**
     * Both maps are filled only by the constructor and afterwards only read, so one converter can
     * be reused for many conversions.
     */
    private final Map<String, AttributeFactory> databaseTypeFactories = new HashMap<String, AttributeFactory>();

    /**
     * "text" and "uptext" convert exactly like "string", and "time" exactly like "date". The two
     * maps differ only for "integer".
     */
    public AttributeConverter() {
        databaseTypeFormFactories.put("string", FormAttributeFactory.FOR_STRINGS);
        databaseTypeFormFactories.put("text", FormAttributeFactory.FOR_STRINGS);
        databaseTypeFormFactories.put("uptext", FormAttributeFactory.FOR_STRINGS);
        databaseTypeFormFactories.put("date", FormAttributeFactory.FOR_DATE_TIMES);
        databaseTypeFormFactories.put("time", FormAttributeFactory.FOR_DATE_TIMES);
        databaseTypeFormFactories.put("boolean", FormAttributeFactory.FOR_BOOLEANS);
        databaseTypeFormFactories.put("integer", FormAttributeFactory.FOR_STRINGS);

        databaseTypeFactories.put("string", AttributeFactory.FOR_STRINGS);
        databaseTypeFactories.put("text", AttributeFactory.FOR_STRINGS);
        databaseTypeFactories.put("uptext", AttributeFactory.FOR_STRINGS);
        databaseTypeFactories.put("date", AttributeFactory.FOR_DATE_TIMES);
        databaseTypeFactories.put("time", AttributeFactory.FOR_DATE_TIMES);
        databaseTypeFactories.put("boolean", AttributeFactory.FOR_BOOLEANS);
        databaseTypeFactories.put("integer", AttributeFactory.FOR_INTEGERS);
    }

    /**
     * A null or unlisted type, for example "Date" in place of "date", finds no factory and is
     * rejected with the attribute name in the message.
     */
    public FormAttribute convertToFormAttribute(Attribute attr, String databaseType) {
        FormAttributeFactory factory = databaseTypeFormFactories.get(databaseType);
        if (factory == null) {
            throw new IllegalArgumentException("The attribute '" + attr.getName()
                    + "' is of an unknown type: " + databaseType + ".");
        }

        return factory.createFormAttribute(attr);
    }

    /**
     * Handles a null or unknown type the same way as convertToFormAttribute, but looks it up in
     * the api-direction map.
     */
    public Attribute convertToAttribute(FormAttribute attr, String databaseType) {
        AttributeFactory factory = databaseTypeFactories.get(databaseType);
        if (factory == null) {
            throw new IllegalArgumentException("The attribute '" + attr.getName()
                    + "' is of an unknown type: " + databaseType + ".");
        }

        return factory.createAttribute(attr);
    }

    /**
     * Numbers, users and relations all become string attributes, so callers get no typed number
     * from this path.
     */
    public Attribute convertToAttributeByWebtype(FormAttribute attr, int webType) {
        switch (webType) {
        // web types holding string values
        case PTUtility.id_STRING:
        case PTUtility.id_LISTBOX:
        case PTUtility.id_TEXT:
        case PTUtility.id_VALUELISTBOX:
        case PTUtility.id_READONLY:
        case PTUtility.id_USER:
        case PTUtility.id_NUMBER:
        case PTUtility.id_RELATION:
        case PTUtility.id_HIDDEN:
        case PTUtility.id_CCMLOG:
        case PTUtility.id_ANNOTATED_TEXT:
        case PTUtility.id_EXTENDED_TEXT:
            return AttributeFactory.FOR_STRINGS.createAttribute(attr);
        // boolean web type
        case PTUtility.id_TOGGLE:
            return AttributeFactory.FOR_BOOLEANS.createAttribute(attr);
        // date/time web type
        case PTUtility.id_DATE:
            return AttributeFactory.FOR_DATE_TIMES.createAttribute(attr);
        default:
            // With assertions enabled (-ea), an unknown web type throws AssertionError. Otherwise
            // it is logged and converted as a string.
            assert false : "The attribute '" + attr.getName()
                    + "' is of an unknown web-type: " + webType
                    + ". Will treat it as a CCM_STRING.";
            log.warn("Unsure of the type of attribute '" + attr.getName()
                    + "'. Will treat it as a string.");
            return AttributeFactory.FOR_STRINGS.createAttribute(attr);
        }
    }

    /**
     * This direction is stricter: id_RELATION and id_HIDDEN, which the method above accepts, are
     * not listed here and reach the exception below.
     */
    public FormAttribute convertToFormAttributeByWebtype(Attribute attr, int webType) {
        switch (webType) {
        // web types holding string values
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
            return FormAttributeFactory.FOR_STRINGS.createFormAttribute(attr);
        // boolean web type
        case PTUtility.id_TOGGLE:
            return FormAttributeFactory.FOR_BOOLEANS.createFormAttribute(attr);
        // date/time web type
        case PTUtility.id_DATE:
            return FormAttributeFactory.FOR_DATE_TIMES.createFormAttribute(attr);
        default:
            throw new IllegalArgumentException("The attribute '" + attr.getName()
                    + "' is of an unknown web-type: " + webType + ".");
        }
    }
}
