package com.ibm.rational.cm.rest.query.ast;

/**
 * Term "name in [v1, v2, ...]", created empty; the parser adds the values.
 */
public class In extends Term {
	public In(String property_name) {
		super(property_name, OperatorKind.In);
	}
}
