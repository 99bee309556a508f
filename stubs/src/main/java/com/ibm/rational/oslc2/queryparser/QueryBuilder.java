/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.queryparser;

/**
 * The text of a query in the target language, as it is being built; toString gives it.
 */
public interface QueryBuilder {
	String toString();
}
