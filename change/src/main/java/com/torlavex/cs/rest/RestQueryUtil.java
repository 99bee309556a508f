/*
 * Runs change-request searches for the REST layer and reads its request parameters. doSimpleQuery
 * turns a parsed OSLC query into a Synergy expression limited to problem objects. doSynergyQuery
 * appends a modified-since clause, expands macros and runs the query through ChangeApi inside a
 * tracked long request, sorting locally when asked. doFullTextSearch builds a Lucene query instead
 * and returns CVs with integer scores in search order. Static helpers merge nested property trees
 * and parse the modifiedsince, fields and properties parameters.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.cm.rest.query.ast.Node;
import com.ibm.rational.cm.rest.query.ast.Query;
import com.ibm.rational.cm.rest.query.ast.Term;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.queryparser.SortProperty;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.report.QueryExpander;
import com.torlavex.cs.report.ReportUtils;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.rest.controller.CrHandler;
import com.torlavex.cs.search.SearchFailedException;
import com.torlavex.cs.search.SearchResultsItem;
import com.torlavex.cs.search.Searcher;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.Pair;
import com.torlavex.cs.util.date.CsDateFormat;

import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@Version("%full_filespec: RestQueryUtil.java,16:java:W#1 %")
public class RestQueryUtil {
  private static final Logger log = Logger.getLogger(RestQueryUtil.class);
  
  private final SynergyQueryGen queryGen;

  private final SystemData systemData;
  
  public RestQueryUtil(SynergyQueryGen queryGen, SystemData systemData) {
    this.queryGen = queryGen;
    this.systemData = systemData;
  }

  /**
   * The generated expression is parenthesised before the type filter so an OR inside it cannot
   * escape. For example, "a or b" becomes "(a or b)and cvtype='problem'".
   */
  List<CV> doSimpleQuery(UserInfo ui, Query query, Date modifiedSince, CrProcess process) {
    StringBuilder ccmQuery = new StringBuilder()
    .append("(")
    .append(queryGen.generate(query, process))
    .append(")").append("and cvtype='problem'");
    return doSynergyQuery(ui, ccmQuery.toString(), query.getSortProperty(), modifiedSince, process);
  }  

  /**
   * Matches runs of CR/LF characters; doSynergyQuery replaces each run with a single space.
   */
  private static final Pattern NEWLINES_RE = Pattern.compile("[\r\n]+");

  /**
   * The date clause is appended before newlines are normalised and macros are expanded. Every
   * return path ends the tracked request in finally, including the LDAP shortcut and thrown
   * errors. CcmApiException is rethrown wrapped in ChangeRuntimeException.
   */
  List<CV> doSynergyQuery(UserInfo ui, String query, String sortProp, Date modifiedSince, CrProcess process) {
    
    if (modifiedSince != null) {
      String date = new SimpleDateFormat(systemData.GetQueryDateFormat()).format(modifiedSince);
      // Query "x" becomes "x and modify_time>time('...')", with the date in the system query date
      // format.
      query += " and modify_time>time('" + date + "')";
    }
    
    String queryStr = NEWLINES_RE.matcher(query).replaceAll(" "); 
      // normalize,  replace newlines with spaces

    log.debug("REST query: " + queryStr);
    // Registered before any work starts so the finally block always has a request to end.
    LongRequest longRequest = RequestTracker.instance().beginRequest(ui, "REST query for '"+ui.getUser()+"': "+queryStr);
    try {
      PTError error = new PTError();
      ChangeApi capi = new ChangeApi(error);

      JApiCSQuery u_hQuery = null;

      // Expand the query here.
      QueryExpander queryExpander = new QueryExpander();
      queryExpander.setDateFormat(PTUtility.getSystemData().GetQueryDateFormat());
      Map<String,String> argMap = new HashMap<String,String>();
      argMap.put("token", ui.getToken());
      // Expansion runs in two steps. Macros are first expanded against the current time with the
      // user's token as the "token" argument, then date expressions are expanded.
      String datedExpandedQuery = queryExpander.expand(queryStr, new Date(), argMap);
      String expandedQuery = queryExpander.expandDates(datedExpandedQuery);

      // If this is the LDAP query, run it via LdapCacheService
      // and turn the result into a List<CV>.
      final String ldapQueryOption = "%lastViewedCRs";
      // When the whole expanded query is exactly %lastViewedCRs, the CVs come from
      // LdapCacheService instead of Synergy. A null result becomes an empty list, and no sorting
      // is applied.
      if(ldapQueryOption.equals(expandedQuery)) {
        CV[] u_a_vResults = LdapCacheService.getLastViewedCrCvidList(ui.getToken(), true);
        return u_a_vResults == null ? new ArrayList<CV>() : Arrays.asList(u_a_vResults);
      }

      // With a sort property, the overload taking the user's database and a format string for that
      // attribute is used. sortCvs then reads the per-CV values it returns in ret_str.
      if (sortProp == null) {
        u_hQuery = capi.ccmCRCVQuery(longRequest, expandedQuery);
        throwOnQueryErrors(error, u_hQuery, expandedQuery);
      }
      else {
        String fmt = ReportUtils.createAccentFormatString(Collections.singletonList(sortProp));
        u_hQuery = capi.ccmCRCVQuery(longRequest,ui.getDatabase(),expandedQuery,fmt, "-1");
      }
      
      throwOnQueryErrors(error, u_hQuery, expandedQuery);
      
      // A null CV array means no matches and yields an empty list.
      if(u_hQuery.ret_cvs.getValue() == null) {
        return new ArrayList<CV>();
      }
      else if (sortProp != null) {
        // Date attributes sort by their parsed date; all other attributes sort by locale
        // collation.
        boolean isDate = process.getAttributeDef(sortProp).isDate();
        return sortCvs(u_hQuery, isDate);
      } else {
        return Arrays.asList(u_hQuery.ret_cvs.getValue());
      }
    }
    catch (CcmApiException e) {
      throw new ChangeRuntimeException(e);
    }
    finally {
      RequestTracker.instance().endRequest(longRequest);
    }
  }

  LinkedHashMap<CV, Integer> doFullTextSearch(UserInfo ui, Query query) throws RestException {
    return doFullTextSearch(ui, generateLuceneQuery(query));
  }
  
  /**
   * A SearchFailedException yields an empty map rather than an error. The LinkedHashMap keeps the
   * order produced by sortAndCreateSearchResults.
   */
  LinkedHashMap<CV, Integer> doFullTextSearch(UserInfo ui, String luceneQuery) throws RestException  {
    String database = ui.getDatabase();
    Searcher searcher = new Searcher(ui);
    try {
      log.debug("REST full text search: " + luceneQuery);
      searcher.doSearch(luceneQuery, "problem", database);
    } catch (SearchFailedException e) {
      return new LinkedHashMap<CV, Integer>();
    }
    List<SearchResultsItem> items = searcher.sortAndCreateSearchResults(null, false, null, false).getCrSearchResultItems();
    LinkedHashMap<CV, Integer> cvsWithScores = new LinkedHashMap<CV, Integer>(items.size());
    for (SearchResultsItem searchResultsItem : items) {
      int cvid = searchResultsItem.getCvid();
      // One cvid of -1 aborts the whole search with the searchIndexTooOld message, even if earlier
      // items were fine.
      if (cvid == -1) {
        String msg = PTUtility.getSystemData().getResourceString("searchIndexTooOld");
        throw new ChangeRuntimeException(msg);
      }
      // The float score is scaled by 100 and truncated, so "0.857" becomes 85.
      int score = (int)(Float.parseFloat(searchResultsItem.getAttribute("score").getValue()) * 100.0);
      cvsWithScores.put(new CV(cvid), score);
    }
    return cvsWithScores;
  }

  /**
   * Strips the first and last character of the oslc_cm:searchTerms value and ANDs every other term
   * as property:value. For example, searchTerms="foo" with status=open gives "(foo) AND
   * status:open". A missing searchTerms term is rejected with HTTP 400.
   */
  private String generateLuceneQuery(Query query) throws RestException {
    String searchTerms = null;
    StringBuilder luceneSubQuery = new StringBuilder();
    for (Node node : query) {
      Term term = (Term)node;
      String value = term.getValue();
      if (term.getPropertyName().equals("oslc_cm:searchTerms")) {
        // Remove quotes.  It looks like the searchTerms value actually includes 
        // quotes so we need to remove them in case the user entered something like:
        //    oslc_cm:searchTerms="title: "Quick Reference" AND External:Yes"
        searchTerms = value.substring(1, value.length()-1);
      } else {
        luceneSubQuery.append(" AND ").append(term.getPropertyName()).append(":").append(value);
      }
    }
    if (searchTerms == null) {
      String msg = PTUtility.getStringProvider().getResourceString("missingRequiredParamX", "oslc_cm:searchTerms"); 
      throw new RestException(HttpServletResponse.SC_BAD_REQUEST, msg);
    }
    String fullQuery = "(" + searchTerms + ")" + luceneSubQuery.toString();  // "()" is for the OR
    return fullQuery;
  }

  /**
   * The syntax check runs before the general error check so a parse failure gets the
   * malformedCmQueryX message, which includes the expanded query.
   */
  private static void throwOnQueryErrors(PTError error, JApiCSQuery query, String expandedQuery) {
    query.interrogateErrorResults(error, false);
    throwOnSyntaxError(error, expandedQuery);
    CommonApi.throwOnGeneralError(error);
  }

  private static void throwOnSyntaxError(PTError error, String expandedQuery) {
    // error code 11: the CM query could not be parsed
    if (error.getErrorCode() == PTError.SYNTAX_ERROR) {
      String msg = PTUtility.getSystemData().getResourceString("malformedCmQueryX", expandedQuery);
      throw new ChangeRuntimeException(msg);
    }
  }
  
  CsDateFormat accentJavaDateFormat() {
    return new CsDateFormat(PTUtility.getSystemData().getAccentJavaFormat());
  }

  /**
   * Pairs each CV with a key from the parallel ret_str array: a parsed Date when sorting by time,
   * otherwise a CollationKey. A value that fails to parse keeps its raw string as the key. Pairs
   * are sorted on that key, and Collections.sort is stable, so equal keys keep query order.
   */
  private List<CV> sortCvs(JApiCSQuery query, boolean sortByTime) {
    CV[] cvs = query.ret_cvs.getValue();
    String[] sortBy = query.ret_str.getValue();
    assert cvs.length == sortBy.length;


    List<Pair<CV, ?>> cvSortKeys = Generic.arrayList(cvs.length);
    Collator collator = Collator.getInstance();
    CsDateFormat accentDateFormat = accentJavaDateFormat();
    for (int i = 0; i < cvs.length; i++) {
      try {
        CV cv = cvs[i];
        String original = sortBy[i];
        Object collationKey;
        if (sortByTime) {
          collationKey = accentDateFormat.parse(sortBy[i]);
        } else {
          collationKey = collator.getCollationKey(original);
        }
        cvSortKeys.add(new Pair<CV, Object>(cv, collationKey));
      } catch (ParseException e) {
        cvSortKeys.add(new Pair<CV, String>(cvs[i], sortBy[i]));
      }
    }
    Collections.sort(cvSortKeys, Pair.B_COMPARATOR);
    List<CV> sortedCvs = Generic.arrayList(cvSortKeys.size());
    for (Pair<CV, ?> sortedCv : cvSortKeys) {
      sortedCvs.add(sortedCv.getA());
    }
    return sortedCvs;
  }

  /**
   * Deep-merges two property trees. Keys present in only one map are copied as they are, and keys
   * present in both have their sub-maps merged recursively. For example, {a:{b:{}}} and {a:{c:{}},
   * d:{}} give {a:{b:{},c:{}}, d:{}}.
   */
  static Map<String, Map> mergeProperties(Map<String, Map> p1, Map<String, Map> p2) {
    Map<String, Map> result = Generic.hashMap(p1.size() + p2.size());
    Set<String> p2Remaining = Generic.hashSet(p2.keySet());
    for (Map.Entry<String, Map> entry : p1.entrySet()) {
      String k = entry.getKey(); 
      Map v1 = entry.getValue();
      Map v2 = p2.get(k);
      if (v2 == null) {
        result.put(k, v1);
      } else {
        p2Remaining.remove(k);
        Map subResult = mergeProperties(v1, v2);
        result.put(k, subResult);
      }
    }
    for (String key : p2Remaining) {
      result.put(key, p2.get(key));
    }
    return result;
  }

  /**
   * Turns a property path into a chain of single-key maps, so [a, b, c] becomes {a:{b:{c:{}}}}.
   * The list must not be empty, because get(0) would throw.
   */
  static Map<String, Map> propertiesListToMap(List<String> l) {
    String headStr = l.get(0);
    if (l.size() == 1) {
      return Collections.singletonMap(headStr, Collections.<String, Map>emptyMap());
    };
    HashMap<String, Map> result = Generic.hashMap(1);
    Map<String, Map> tail = propertiesListToMap(l.subList(1, l.size())); // drop the head 
    result.put(headStr, tail);
    return result;
  }

  /**
   * Merges every sort property's path into one tree; an empty orderBy gives an empty map.
   */
  static Map<String, Map> orderByToProperties(List<SortProperty> orderBy) {
    Map<String, Map> result = Generic.hashMap();
    for (SortProperty order : orderBy) {
      result = mergeProperties(result, propertiesListToMap(order.getProperty()));
    }
    return result;
  }
  
  /**
   * Lowercase modifiedsince is checked before ModifiedSince, and only the lowercase form also
   * tries the millisecond/numeric-zone pattern first. Patterns are tried in order and the first
   * successful parse wins. An unparseable value is logged and gives null, so no date filter is
   * applied.
   */
  public static Date getModifiedSinceParam(HttpServletRequest request) {
    Date requestDate = null;
    String requestDateStr = null;
    List<String> op = new ArrayList<String>();
    op.add("yyyy-MM-dd'T'HH:mm:ss z");
    op.add("yyyy-MM-dd'T'HH:mm z");
    op.add("yyyy-MM-dd z");
    op.add("yyyy-MM-dd HH:mm:ss z");
    op.add("yyyy-MM-dd HH:mm z");
    
    if(request.getParameter("modifiedsince") != null) {
      op.add(0, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
      requestDateStr = request.getParameter("modifiedsince");
    } else if(request.getParameter("ModifiedSince") != null) {
      requestDateStr = request.getParameter("ModifiedSince");
    }
    
    if(requestDateStr != null) {
      for(String format : op) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        try {
          requestDate = dateFormat.parse(requestDateStr);
          break;
        }
        catch (ParseException ignore) {
        }    
      }
      if(requestDate == null) {
        CrHandler.log.warn("ModifiedSince param is not known format. Ignoring: " + requestDateStr);
      }
    }
    
    return requestDate;
  }

  /**
   * Reads the oslc.properties parameter and parses it into a property tree.
   */
  public static Map<String, Map> getProperties2Param(HttpServletRequest request) {
    String propertiesStr = request.getParameter("oslc.properties");
    return PropertyParser.parse(propertiesStr);
  }
  
  /**
   * The fields parameter takes precedence; it is parsed against the process definitions and
   * logged. Otherwise oslc_cm.properties is parsed.
   */
  public static Map<String, Map> getPropertiesParam(HttpServletRequest request, CrProcess process) {
    String propertiesStr = request.getParameter("fields");
    if (propertiesStr != null) {
      Map<String, Map> parsed = FieldsParser.parse(propertiesStr, process);
      CrHandler.log.info("Parsed 'fields': " + parsed);
      return parsed;
    }
    
    propertiesStr = request.getParameter("oslc_cm.properties");
    return PropertyParser.parse(propertiesStr);
  }
}
