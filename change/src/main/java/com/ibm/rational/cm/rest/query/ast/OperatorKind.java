package com.ibm.rational.cm.rest.query.ast;

/**
 * The operators of the simple query syntax.
 */
public enum OperatorKind {
	Equal, NotEqual, LessThan, LessThanOrEqual, GreaterThan, GreaterThanOrEqual, In
}
