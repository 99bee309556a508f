package com.ibm.rational.oslc2.controller;

import com.ibm.rational.oslc2.exceptions.MethodNotAllowedException;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Base class for handlers of a REST URI. Handlers form a tree: each handler
 * knows its parent and maps sub-context URIs to child handlers.
 */
public abstract class RestUriHandler {

  /**
   * The parent handler
   */
  protected RestUriHandler fParentHandler = null;
  private Hashtable<String, RestUriHandler> fChildrenHandlerMap = new Hashtable<String, RestUriHandler>();

  // common parameter names for all REST requests(e.g. implicit
  // "rcm.contentType" based on the Accept header).
  public static final String COMMON_PARAMETERS[] = { "rcm.contentType" };

  /**
   * Rejects GET on the collection as not allowed
   * 
   * @param call
   * @throws Exception
   */

  public void doGetCollection(RestCall call) throws Exception {
    throw new MethodNotAllowedException(call, PTUtility.getSystemData().getResourceString(
        "httpMethodNotAllowed"), getAllowedMethodsCollection());
  }

  /**
   * Rejects GET on a resource as not allowed
   * 
   * @param call
   * @throws Exception
   */

  public void doGetResource(RestCall call, String target) throws Exception {
    throw new MethodNotAllowedException(call, PTUtility.getSystemData().getResourceString(
        "httpMethodNotAllowed"), getAllowedMethodsResource());
  }

  /**
   * Rejects POST on the collection as not allowed
   * 
   * @param call
   * @throws Exception
   */

  public void doPostCollection(RestCall call) throws Exception {
    throw new MethodNotAllowedException(call, PTUtility.getSystemData().getResourceString(
        "httpMethodNotAllowed"), getAllowedMethodsCollection());
  }

  /**
   * Returns the child handlers keyed by URI
   */
  public Map<String, RestUriHandler> getChildrenHandlerMap() {
    return fChildrenHandlerMap;
  }

  /**
   * The methods a resource of this handler answers; none unless the handler says otherwise.
   */
  public RestCall.HttpMethod[] getAllowedMethodsResource() {
    return new RestCall.HttpMethod[0];
  }

  /**
   * The methods the collection of this handler answers; none unless the handler says otherwise.
   */
  public RestCall.HttpMethod[] getAllowedMethodsCollection() {
    return new RestCall.HttpMethod[0];
  }

  /*
   * Rejects POST on a resource as not allowed
   */

  public void doPostResource(RestCall call, String target) throws Exception {
    throw new MethodNotAllowedException(call, PTUtility.getSystemData().getResourceString(
        "httpMethodNotAllowed"), getAllowedMethodsResource());
  }

  /*
   * Rejects PUT on the collection as not allowed
   */
  public void doPutCollection(RestCall call) throws Exception {
    throw new MethodNotAllowedException(call, PTUtility.getSystemData().getResourceString(
        "httpMethodNotAllowed"), getAllowedMethodsCollection());
  }

  /*
   * Rejects PUT on a resource as not allowed
   */
  public void doPutResource(RestCall call, String target) throws Exception {
    throw new MethodNotAllowedException(call, PTUtility.getSystemData().getResourceString(
        "httpMethodNotAllowed"), getAllowedMethodsResource());
  }

  /*
   * Rejects DELETE on the collection as not allowed
   */
  public void doDeleteCollection(RestCall call) throws Exception {
    throw new MethodNotAllowedException(call, PTUtility.getSystemData().getResourceString(
        "httpMethodNotAllowed"), getAllowedMethodsCollection());
  }

  /*
   * Rejects DELETE on a resource as not allowed
   */
  public void doDeleteResource(RestCall call, String target) throws Exception {
    throw new MethodNotAllowedException(call, PTUtility.getSystemData().getResourceString(
        "httpMethodNotAllowed"), getAllowedMethodsResource());
  }

  public void doHeadResource(RestCall call, String target) throws Exception {
	  throw new MethodNotAllowedException(call, PTUtility.getSystemData().getResourceString(
		        "httpMethodNotAllowed"), getAllowedMethodsResource());
  }
  
  public void doHeadCollection(RestCall call) throws Exception {
	  throw new MethodNotAllowedException(call, PTUtility.getSystemData().getResourceString(
		        "httpMethodNotAllowed"), getAllowedMethodsCollection());
  }

  /**
   * Returns the parent handler.
   */
  public RestUriHandler getParentHandler() {
    return fParentHandler;
  }

  /**
   * Set the parent handler of this handler
   * 
   * @param parentHandler
   *          the parentHandler to set
   */
  public void setParentHandler(RestUriHandler parentHandler) {
    this.fParentHandler = parentHandler;

    // add self to parent handler's map table
    parentHandler.fChildrenHandlerMap.put(this.getUri(), this);
  }

  /**
   * for add another kind of URI path
   * 
   * @param uri
   */
  public void addParentContext(String uri) {
    fParentHandler.fChildrenHandlerMap.put(uri, this);
  }

  /**
   * @return the child handler registered for the URI
   */
  public RestUriHandler getSubContextHandler(String uri) {
    return fChildrenHandlerMap.get(uri);
  }

  /**
   * Returns the URI that understands that handler by this class
   */
  public abstract String getUri();

  /**
   * Returns the type of the resource accessed by the URI.
   */
  public String getResourceType() {
    return null;
  }

  /**
   * Returns <code>true</code> if the user must be authenticated to access this resource.
   * Otherwise, a 401 error occurs.
   */
  public abstract boolean requiresAuthentication();

  /**
   * Returns <code>true</code> if the credentials used to access this resource are valid.
   * 
   * @param call
   * @throws IOException
   */
  public abstract boolean validCredentials(RestCall call) throws IOException;

  /**
   * Returns the <link>Log</link> object used by this handler.
   */
  public Log getLogger() {
    return LogFactory.getLog(getClass());
  }

  //
  // Parameter validation filter
  //

  /**
   * Returns the valid query parameter names for PUT requests
   */
  public String[] getValidPutParameters(RestCall call) {
    return getValidPutParameters();
  }

  public String[] getValidPutParameters() {
    return new String[0];
  }

  /**
   * Returns the valid query parameter names for POST requests
   */
  public String[] getValidPostParameters(RestCall call) {
    return getValidPostParameters();
  }

  public String[] getValidPostParameters() {
    return new String[0];
  }

  /**
   * Returns the valid query parameter names for GET requests
   */
  public String[] getValidGetParameters(RestCall call) {
    return getValidGetParameters();
  }

  public String[] getValidGetParameters() {
    return new String[0];
  }

  /**
   * Returns the valid query parameter names for DELETE requests
   */
  public String[] getValidDeleteParameters(RestCall call) {
    return new String[0];
  }

  /**
   * Validates the parameters for the given http method.
   * The default implementation simply checks that all query parameters are valid. If not, a 400
   * error is thrown.
   */
  public void validateRequestParameters(RestCall.HttpMethod method, RestCall call) throws RestException {
    String[] allowedParameters = validParameters(call, method);
    List<?> allowedParmsList = allowedParameters == null ? new ArrayList()
        : Arrays.asList(allowedParameters);

    // check for common parameters
    List<String> commonParameters = Arrays.asList(COMMON_PARAMETERS);

    // check the parameters
    for (Enumeration<?> en = call.getServletRequest().getParameterNames(); en.hasMoreElements();) {
      String pname = (String) en.nextElement();
      if (!allowedParmsList.contains(pname) && !commonParameters.contains(pname)) {
        String queryString = call.getServletRequest().getQueryString() == null ? ""
            : call.getServletRequest().getQueryString();
        // remove leading and trailing &'s
        if (queryString.startsWith("&")) {
          queryString = queryString.substring(1, queryString.length());
        }
        if (queryString.endsWith("&")) {
          queryString.substring(0, queryString.length() - 1);
        }
        String url = call.getServletRequest().getRequestURL().toString();
        String message = PTUtility.getSystemData().getResourceString("invalidParameterX", pname);
        throw new RestException(HttpServletResponse.SC_BAD_REQUEST, message);
      }
    }
  }

  /**
   * @param call
   * @param method
   */
  private String[] validParameters(RestCall call, RestCall.HttpMethod method) {
    switch (method) {
    case HEAD:
    case GET:
      return getValidGetParameters(call);
    case POST:
      return getValidPostParameters(call);
    case PUT:
      return getValidPutParameters(call);
    case DELETE:
      return getValidDeleteParameters(call);
    default:
      return null;
    }
  }

}
