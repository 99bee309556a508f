/*
 * Builds a query-results resource that lists each change request of a page under
 * change:changeRequest, reusing RestCr's namespaces. The public constructor uses the call's base
 * request URI as the resource URI and passes a null property filter.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.resources.QueryResults;
import com.ibm.rational.oslc2.response.writer.NameSpace;
import com.ibm.rational.oslc2.utils.PropertyFilter;
import com.torlavex.cm.annotations.Version;

import java.util.List;

@Version("%full_filespec: RestCrQueryResults.java,4:java:W#1 %")
public class RestCrQueryResults extends QueryResults {
  public static final String NAME = "change:ChangeRequestQueryResults";
  public static final String TYPE = "http://jazz.net/ns/cm/2.0/change#ChangeRequestQueryResults";
  public static final String CHANGE_REQUEST_ATTR = "change:changeRequest";

  
  protected RestCrQueryResults(String name, String uri, String type, PropertyFilter filter) {
    super(name, uri, type, filter);
  }

  @Override
  public List<NameSpace> getNamespaces() {
    return RestCr.NAMESPACES;
  }

  /**
   * Only the CRs of the given page are added, in the page's own order.
   */
  public RestCrQueryResults(RestCall call, final Page<RestCr> crPage) {
    super(NAME, call.getBaseRequestURI(), TYPE, null);
    for (RestCr cr : crPage.results()) {
      super.addProperty(CHANGE_REQUEST_ATTR, cr);
    }
  }
}
