/*
 * Term whose operator kind is Equal, shown as "=", holding one value.
 */
package com.ibm.rational.cm.rest.query.ast;

public class Eq extends Term {
	public Eq(String property_name, String value) {
		super(property_name, OperatorKind.Equal, value);
	}
}
