/*
 * Turns a service Attribute into a FormAttribute through one of three shared strategies, one each
 * for string, boolean and date-time values. Callers pick the constant that matches the attribute's
 * kind and call createFormAttribute. A missing value becomes an empty string rather than null.
 */
package com.torlavex.cs.webservices;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.webservices.types.Attribute;

import java.util.Calendar;
import java.util.Date;

/**
 * Given an Attribute will create a FormAttribute with its value properly converted
 *
 */
interface FormAttributeFactory {

    public static final String SCCS_ID = "@(#) %full_filespec: FormAttributeFactory.java,2:java:W#3 %";

    /**
     * Passes the string value through unchanged, with null becoming "". The third argument is true
     * here and in every string-built attribute below.
     */
    FormAttributeFactory FOR_STRINGS = new FormAttributeFactory() {
        public FormAttribute createFormAttribute(Attribute apiAttrib) {
            String stringValue = apiAttrib.getStringValue();
            if (stringValue == null) {
                stringValue = "";
            }
            return new FormAttribute(apiAttrib.getName(), stringValue, true);
        }
    };
    /**
     * Booleans are rendered with String.valueOf: TRUE gives "true", FALSE gives "false", and null
     * gives "".
     */
    FormAttributeFactory FOR_BOOLEANS = new FormAttributeFactory() {
        public FormAttribute createFormAttribute(Attribute apiAttrib) {
            Boolean boolVal = apiAttrib.getBooleanValue();
            String stringValue = boolVal == null? "" : String.valueOf(boolVal.booleanValue());
            return new FormAttribute(apiAttrib.getName(), stringValue, true);
        }
    };
    /**
     * A present Calendar is reduced to its Date and passed to the Date constructor, so the time
     * zone held in the Calendar is dropped. A null value uses the string constructor with ""
     * instead.
     */
    FormAttributeFactory FOR_DATE_TIMES = new FormAttributeFactory() {
        public FormAttribute createFormAttribute(Attribute apiAttrib) {
            Calendar dateTimeValue = apiAttrib.getDateTimeValue();
            if (dateTimeValue == null) {
                return new FormAttribute(apiAttrib.getName(), "", true);
            } else {
                Date date = dateTimeValue.getTime();
                return new FormAttribute(apiAttrib.getName(), date);
            }
        }
    };

    /**
     * Each constant reads only the value getter that matches its kind, so it ignores whichever
     * other value fields the Attribute has.
     */
    FormAttribute createFormAttribute(Attribute apiAttrib);
}
