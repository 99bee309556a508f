/*
 * Converts an api Attribute into a FormAttribute, with one shared implementation for each of
 * string, boolean and date-time values. In all three, a null value becomes an empty string with
 * the flag set to true. A non-null date keeps its Date value through the two-argument
 * FormAttribute constructor, while strings and booleans use the three-argument string form.
 */
package com.torlavex.cs.internal.api;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.api.Attribute;

import java.util.Date;

interface FormAttributeFactory {
	static final String SCCS_ID = "@(#) %full_filespec: FormAttributeFactory.java,4:java:W#2 %";

	FormAttributeFactory FOR_STRINGS = new FormAttributeFactory(){

		@Override
		public FormAttribute createFormAttribute(Attribute attribute) {
			// a missing value becomes an empty string
			String value = attribute.getStringValue();
			value = (value == null) ? "" : value;
			return new FormAttribute(attribute.getName(), value, true);
		}

	};

	FormAttributeFactory FOR_BOOLEANS = new FormAttributeFactory(){

		@Override
		public FormAttribute createFormAttribute(Attribute attribute) {
			Boolean value = attribute.getBooleanValue();
			if(value == null){
				return new FormAttribute(attribute.getName(), "", true);
			}
			// String.valueOf turns the Boolean into "true" or "false".
			String strValue = String.valueOf(value);
			return new FormAttribute(attribute.getName(), strValue, true);
		}

	};

	FormAttributeFactory FOR_DATE_TIMES = new FormAttributeFactory(){

		@Override
		public FormAttribute createFormAttribute(Attribute attribute) {
			Date value = attribute.getDateValue();
			if(value == null){
				return new FormAttribute(attribute.getName(), "", true);
			}
			return new FormAttribute(attribute.getName(), value);
		}

	};

	FormAttribute createFormAttribute(Attribute attribute);
}
