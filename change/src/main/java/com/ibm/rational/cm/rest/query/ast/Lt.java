/*
 * Term whose operator kind is LessThan, shown as "<", holding one value.
 */
package com.ibm.rational.cm.rest.query.ast;

public class Lt extends Term {
	public Lt(String property_name, String value) {
		super(property_name, OperatorKind.LessThan, value);
	}
}
