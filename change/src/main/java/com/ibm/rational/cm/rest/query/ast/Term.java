/*
 * Base for a single comparison: a property name, an operator kind and a list of string values.
 * Subclasses fix the kind and pass exactly one value. The two-argument constructor starts with no
 * values, which are then added one at a time through addValue. Each setValue overload replaces the
 * list with one value in literal form: strings quoted, integers and booleans bare, URIs in angle
 * brackets.
 */
package com.ibm.rational.cm.rest.query.ast;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public abstract class Term extends Node {
	private String propertyName;
	private List<String> values;
	private OperatorKind kind;

	protected Term(String property_name, OperatorKind kind, String value) {
		this.values = new ArrayList<String>(1);
		this.propertyName = property_name;
		this.kind = kind;
		this.addValue(value);
	}

	protected Term(String property_name, OperatorKind kind) {
		this.values = new ArrayList<String>(1);
		this.propertyName = property_name;
		this.kind = kind;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}
	
	/**
	 * Returns the first value; throws IndexOutOfBoundsException if no value was added, e.g. after
	 * the two-argument constructor.
	 */
	public String getValue(){
		return values.get(0);
	}

	/**
	 * Returns the live list, so any change a caller makes alters this term.
	 */
	public List<String> getValues() {
		return values;
	}

	public void addValue(String value) {
		values.add(value);
	}

	/**
	 * Replaces the values. abc becomes "abc" and an already quoted value is kept as is. A null
	 * value throws NullPointerException.
	 */
	public void setValue(String value) {
		values.clear();
		if (value.startsWith("\"") && value.endsWith("\""))
			addValue(value);
		else
			addValue(String.format("\"%s\"", value));
	}

	/**
	 * 42 is stored as the bare text 42, without quotes; a null value throws NullPointerException.
	 */
	public void setValue(Integer value) {
		values.clear();
		addValue(value.toString());
	}

	public void setValue(Boolean value) {
		values.clear();
		addValue(value.toString());
	}

	public void setValue(URI value) {
		values.clear();
		addValue(String.format("<%s>", value.toString()));
	}

	public OperatorKind getOperatorKind() {
		return kind;
	}

	public String getOperator(){
		
		switch (kind) {
		case Equal:
			return "=";
		case NotEqual:
			return "!=";
		case LessThan:
			return "<";
		case LessThanOrEqual:
			return "<=";
		case GreaterThan:
			return ">";
		case GreaterThanOrEqual:
			return ">=";
		case In:
			return "in";
		}
		
		return null;
	}

	@Override
	public String toString() {
		
		// Shows only the first value, as in status = "open"; a term with no values throws here.
		return String.format("%s %s %s", propertyName, getOperator(), getValue());
	}

}
