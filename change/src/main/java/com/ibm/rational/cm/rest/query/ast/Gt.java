/*
 * Term whose operator kind is GreaterThan, shown as ">", holding one value.
 */
package com.ibm.rational.cm.rest.query.ast;

public class Gt extends Term {
	public Gt(String property_name, String value) {
		super(property_name, OperatorKind.GreaterThan, value);
	}
}
