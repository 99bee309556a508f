/*
 * Term whose operator kind is GreaterThanOrEqual, shown as ">=", with one value.
 */
package com.ibm.rational.cm.rest.query.ast;

public class Gte extends Term {
	public Gte(String property_name, String value) {
		super(property_name, OperatorKind.GreaterThanOrEqual, value);
	}
}
