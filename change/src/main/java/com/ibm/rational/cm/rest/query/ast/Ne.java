/*
 * Term whose operator kind is NotEqual, shown as "!=", holding one value.
 */
package com.ibm.rational.cm.rest.query.ast;

public class Ne extends Term {
	public Ne(String property_name, String value) {
		super(property_name, OperatorKind.NotEqual, value);
	}
}
