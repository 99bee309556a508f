package com.ibm.rational.cm.rest.controller;

public class RestConstants {
/**
 * The content type for a xml response
 */
    public static final String XML_CONTENT_TYPE = "application/xml";

    /**
     * The default content type for all rest response.
     */
    public static final String DEFAULT_CONTENT_TYPE = "application/xml";

    /**
     * The html content type
     */
    public static final String TEXT_HTML_CONTENT_TYPE = "text/html";

    /**
     * The JSON content type
     */
    public static final String JSON_CONTENT_TYPE = "application/json";

    /**
     * The alternative JSON mime-type
     */
    public static final String TEXT_JSON_CONTENT_TYPE = "text/json";

    /**
     * The alternative XML mime-type
     */
    public static final String TEXT_XML_CONTENT_TYPE = "text/xml";

    /**
     * The XHTML mime-type
     */
    public static final String XHTML_CONTENT_TYPE = "application/xhtml+xml";

    /**
     * The standard MIME type for any content type
     */
    public static final String ANY_CONTENT_TYPE = "*/*";
}
