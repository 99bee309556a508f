/*
 * Shared string and character constants for OSLC change-management resources: prefixes,
 * request-parameter names, media types, XML namespaces, and element and attribute names. Qualified
 * names are built from the prefixes, so OSLC_CM_PREFIX joined with ':' gives element names such as
 * "oslc_cm:collref", and joined with '.' gives parameter names such as "oslc_cm.properties". As
 * interface fields, all of them are implicitly public static final. Each is a compile-time
 * constant that is inlined into the classes that use it, so those classes must be recompiled after
 * any change. CM_SERVICE_PROVIDER and RELATED_CHANGE_REQUEST_TAG spell "oslc_cm:" out literally,
 * so they would not follow a change to OSLC_CM_PREFIX.
 */
package com.ibm.rational.cm.rest.handlers;

public interface OslcConstants {

	public static final String OSLC_PREFIX = "oslc";

	public static final String OSLC_CM_PREFIX = "oslc_cm";

	/**
	 * Appending the char '.' gives "oslc_cm.", and the parameter names below add a suffix to it,
	 * e.g. OSLC_PAGE_SIZE_PARAMETER is "oslc_cm.pageSize".
	 */
	public static final String OSLC_CM_PARAMETER_PREFIX = OSLC_CM_PREFIX + '.';

	/**
	 * Evaluates to "oslc_cm:score", the same string as SCORE.
	 */
	public static final String OSLC_SCORE_ATTRIBUTE = OSLC_CM_PREFIX + ":"
			+ "score";

	public static final String LABEL_ELEMENT = "label";

	public static final String COLLECTION_REFERENCE_NAME = "collref";

	/**
	 * The ':' separates namespace prefix from local name, giving "oslc_cm:collref".
	 */
	public static final String COLLECTION_REFERENCE = OSLC_CM_PREFIX + ':'
			+ COLLECTION_REFERENCE_NAME;

	public static final String OSLC_CM_LABEL = OSLC_CM_PREFIX + ':'
			+ LABEL_ELEMENT;

	public static final String OSLC_PROPERTIES_PARAMETER = OSLC_CM_PARAMETER_PREFIX
			+ "properties";

	public static final String TOTAL_COUNT_NAME = "totalCount";

	public static final String TOTAL_COUNT = OSLC_CM_PREFIX + ':'
			+ TOTAL_COUNT_NAME;

	public static final String SCORE_NAME = "score";

	public static final String SCORE = OSLC_CM_PREFIX + ':' + SCORE_NAME;

	/**
	 * Separates the entries of a property list, as in "a,b".
	 */
	public static final char OSLC_PROPERTY_DELIMETER = ',';

	/**
	 * Prepending "" turns the char into the one-character String ",", for calls that take a String
	 * rather than a char.
	 */
	public static final String OSLC_PROPERTY_DELIMETER_STRING = ""
			+ OSLC_PROPERTY_DELIMETER;

	public static final char OSLC_PROPERTY_START_INLINED_FIELDS = '{';

	public static final char OSLC_PROPERTY_END_INLINED_FIELDS = '}';

	public static final char OSLC_PROPERTY_INLINED_WILDCARD = '*';

	/**
	 * Same trick as the delimiter string: the String "*".
	 */
	public static final String OSLC_PROPERTY_INLINED_WILDCARD_STRING = ""
			+ OSLC_PROPERTY_INLINED_WILDCARD;

	/**
	 * Unlike the parameters built from OSLC_CM_PARAMETER_PREFIX, this one joins with ':' and
	 * yields "oslc_cm:searchTerms".
	 */
	public static final String OSLC_SEARCH_TERMS_PARAMETER = OSLC_CM_PREFIX
			+ ':' + "searchTerms";

	public static final String OSLC_PAGE_SIZE_PARAMETER = OSLC_CM_PARAMETER_PREFIX
			+ "pageSize";

	public static final String OSLC_QUERY_PARAMETER = OSLC_CM_PARAMETER_PREFIX
			+ "query";

	public static final String OSLC_DESCRIPTION_CONTENT_TYPE = "application/x-oslc-cm-service-description+xml";

	public static final String OSLC_CATALOG_CONTENT_TYPE = "application/x-oslc-disc-service-provider-catalog+xml";

	public static final String OSLC_CHANGE_REQUEST_XML_CONTENT_TYPE = "application/x-oslc-cm-change-request+xml";

	public static final String OSLC_CHANGE_REQUEST_JSON_CONTENT_TYPE = "application/x-oslc-cm-change-request+json";

	/**
	 * Differs from OSLC_CHANGE_REQUEST_JSON_CONTENT_TYPE only in spelling "changerequest" without
	 * the hyphen.
	 */
	public static final String WRONG_OSLC_CHANGE_REQUEST_JSON_CONTENT_TYPE = "application/x-oslc-cm-changerequest+json";

	public static final String OSLC_JSON_CONTENT_TYPE = "application/x-oslc-service-description+json";

	public static final String OSLC_CM_NAMESPACE = "http://open-services.net/xmlns/cm/1.0/";

	public static final String OSLC_DISCOVERY_NAMESPACE = "http://open-services.net/xmlns/discovery/1.0/";

	public static final String SERVICE_DESCRIPTOR_ELEMENT = "ServiceDescriptor";

	public static final String CHANGE_REQUESTS_ELEMENT = "changeRequests";

	public static final String CHANGE_REQUEST_ELEMENT = "ChangeRequest";

	public static final String HOME_ELEMENT = "home";

	public static final String VERSION_ATTR = "version";

	public static final String CHANGE_REQUESTS_VERSION = "1.0";

	public static final String CHANGE_REQUESTS_DOMAIN_ATTR = "domain";

	public static final String CHANGE_MANAGEMENT_DOMAIN = "CM";

	public static final String FACTORY_ELEMENT = "factory";

	public static final String URL_ELEMENT = "url";

	/**
	 * Evaluates to "oslc_cm:url".
	 */
	public static final String ERROR_ALT_URL = OSLC_CM_PREFIX+':'+URL_ELEMENT;

	public static final String DEFAULT_ATTR = "default";

	public static final String SIMPLE_QUERY_ELEMENT = "simpleQuery";

	public static final String CREATION_DIALOG_ELEMENT = "creationDialog";

	public static final String SELECTION_DIALOG_ELEMENT = "selectionDialog";

	public static final String HINT_WIDTH_ATTRIBUTE = "hintWidth";

	public static final String HINT_HEIGHT_ATTRIBUTE = "hintHeight";

	public static final String SEARCH_TERMS_SUBSTITUTION = "search-terms";

	public static final String ICON_ELEMENT = "icon";

	public static final String TRUE = "true";

	public static final String SERVICE_PROVIDER_CATALOG_ELEMENT = "ServiceProviderCatalog";

	public static final String SERVICE_PROVIDER_ELEMENT = "ServiceProvider";

	public static final String ENTRY_ELEMENT = "entry";

	public static final String SERVICE_ELEMENT = "services";

	public static final String DETAILS_ELEMENT = "details";

	public final static String CM_SERVICE_PROVIDER = "oslc_cm:cmServiceProviders";

	public static final String RDF_RESOURCE = "rdf:resource";

	public static final String RDF_ABOUT = "rdf:about";

	public static final String RELATED_CHANGE_REQUEST_ATTR = "relatedChangeRequest";

	/**
	 * Yields "oslc_cm:relatedChangeRequest", with the prefix written as a literal.
	 */
	public static final String RELATED_CHANGE_REQUEST_TAG = "oslc_cm:"
			+ RELATED_CHANGE_REQUEST_ATTR;

	public static final String ERROR_ELEMENT = "Error";

	public static final String ERROR_STATUS_CODE = "statusCode";

	public static final String ERROR_MESSAGE = "message";
	
	public static final String REL_ATTRIBUTE = "rel";

	public static final String ALTERNATE_URL = "alternate";
}
