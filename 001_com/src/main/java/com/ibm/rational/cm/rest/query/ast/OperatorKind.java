package com.ibm.rational.cm.rest.query.ast;

/**
<<<<<<< HEAD
 * The comparison a Term makes.
=======
 * The operators of the simple query syntax.
>>>>>>> main
 */
public enum OperatorKind {
	Equal, NotEqual, LessThan, LessThanOrEqual, GreaterThan, GreaterThanOrEqual, In
}
