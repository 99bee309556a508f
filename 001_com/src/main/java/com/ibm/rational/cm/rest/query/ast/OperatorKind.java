package com.ibm.rational.cm.rest.query.ast;

/**
 * The comparison a Term makes.
 */
public enum OperatorKind {
	Equal, NotEqual, LessThan, LessThanOrEqual, GreaterThan, GreaterThanOrEqual, In
}
