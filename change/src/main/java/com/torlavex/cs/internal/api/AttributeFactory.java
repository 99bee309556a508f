/*
 * Turns a FormAttribute into an api Attribute. One shared, stateless implementation exists for
 * each value kind (strings, date-times, booleans, integers), and AttributeConverter picks among
 * them by database or web type.
 */
package com.torlavex.cs.internal.api;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.api.Attribute;

interface AttributeFactory {
    public static final String SCCS_ID = "@(#) %full_filespec: AttributeFactory.java,4:java:W#2 %";

    public static final AttributeFactory FOR_STRINGS = new AttributeFactory() {
        // The three control characters with codes 28, 29 and 30 separate entries inside a
        // transition log.
        public static final char TRANSITION_DELIMITER = (char)28;
        public static final char NOTE_DELIMITER = (char)29;
        public static final char MODIFY_DELIMITER = (char)30;

        @Override
        public Attribute createAttribute(FormAttribute attr) {
            String name = attr.getName();
            final String value;
            // Only the attribute named exactly "transition_log" has its separators rewritten;
            // every other string keeps its value unchanged.
            if (name.equals("transition_log")) {
                value = stripControlChars(attr.getValue());
            } else {
                value = attr.getValue();
            }

            return new Attribute(name, value);
        }

        private String stripControlChars(String value) {
            // Builds a regex alternation of the three characters. None of them is a regex
            // metacharacter, so each occurrence is replaced by one newline.
            return value.replaceAll(TRANSITION_DELIMITER + "|" + MODIFY_DELIMITER + "|" + NOTE_DELIMITER, "\n");
        }
    };

    public static final AttributeFactory FOR_DATE_TIMES = new AttributeFactory() {
        @Override
        public Attribute createAttribute(FormAttribute attr) {
            // A missing date becomes an empty-string value rather than a null date.
            if (attr.getDate() == null) {
                return new Attribute(attr.getName(), "");
            }

            return new Attribute(attr.getName(), attr.getDate());
        }
    };

    public static final AttributeFactory FOR_BOOLEANS = new AttributeFactory() {
        @Override
        public Attribute createAttribute(FormAttribute attr) {
            // parseBoolean yields true only for "true" in any letter case; null, "yes" or "1" all
            // give false.
            return new Attribute(attr.getName(), Boolean.valueOf(Boolean.parseBoolean(attr.getValue())));
        }
    };

    public static final AttributeFactory FOR_INTEGERS = new AttributeFactory() {
        @Override
        public Attribute createAttribute(FormAttribute attr) {
            // The raw string is passed through without parsing, so a non-numeric value is not
            // rejected here.
            return new Attribute(attr.getName(), attr.getValue());
        }        
    };

    public Attribute createAttribute(FormAttribute attr);
}
