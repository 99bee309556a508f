/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.utils;

/**
 * Tells whether a query parameter names a date value.
 */
public interface DateRecognizer {
	boolean isDate(String parameterName);
}
