/*
 * Request parameter names in the "rcm." namespace, each formed as the prefix plus a suffix (e.g.
 * "rcm.startIndex"), and the literal strings "true" and "false" used as parameter values.
 */
package com.ibm.rational.cm.rest.handlers;

public class RcmConstants {
	
	public static final String RCM_PREFIX = "rcm.";
	public static final String RCM_NAME_PARAMETER = RCM_PREFIX + "name";
	public static final String RCM_TYPE_PARAMETER = RCM_PREFIX + "type";
	public static final String RCM_ACTION_PARAMETER = RCM_PREFIX + "action";
	public static final String RCM_START_INDEX_PARAMETER = RCM_PREFIX + "startIndex";
	public static final String RCM_CONTENT_TYPE_PARAMETER = RCM_PREFIX + "contentType";
	public static final String RCM_NESTED_CATALOGS_PARAMETER = RCM_PREFIX + "nestedCatalogs";
	
	public static final String TRUE_PARAMETER_VALUE = "true";
	public static final String FALSE_PARAMETER_VALUE = "false";
}
