/*
 * Term whose operator kind is LessThanOrEqual, shown as "<=", with one value.
 */
package com.ibm.rational.cm.rest.query.ast;

public class Lte extends Term {
	public Lte(String property_name, String value) {
		super(property_name, OperatorKind.LessThanOrEqual, value);
	}
}
