/*
 * Serves OSLC V2 change requests built from Synergy CR data. Requested properties are first split
 * by the property sifter, then only the underlying Synergy attributes are fetched through the
 * common API and converted into RestCr objects. fillLinks then decorates each CR with links and
 * derived attributes. showCr handles one CR; queryCrsWithCoreQuery combines an optional where
 * clause with optional full-text search, sorts, pages and converts; getLocalLinks expands related
 * CRs the same way. Names are mapped between V2 REST properties and Synergy attributes through
 * RenameProperties.V2, and getPerson builds person resources from the LDAP cache.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.queryparser.QueryNode;
import com.ibm.rational.oslc2.queryparser.SortProperty;
import com.ibm.rational.oslc2.resources.Discussion;
import com.ibm.rational.oslc2.resources.GenericRestResource;
import com.ibm.rational.oslc2.resources.Person;
import com.ibm.rational.oslc2.resources.RestResource;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.OrderByComparator;
import com.ibm.rational.oslc2.utils.OslcToSynergyQueryGenerator;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.internal.objectapi.ClientSessionContextImpl;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cm.objectapi.oslc.resources.ChangeSet;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormAttributed;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.UnknownPartException;
import com.torlavex.cs.rest.PropertySifter.Sifted;
import com.torlavex.cs.rest.controller.ChangeRequestShape;
import com.torlavex.cs.rest.controller.RoleProvider;
import com.torlavex.cs.rest.controller.ShapeService;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Implements V2 specific behavior.
 */
@Version("%full_filespec: RestApi2.java,9:java:W#1 %")
public class RestApi2
  extends RestApi
{
  private static final Logger log = Logger.getLogger(RestApi2.class);

  /**
   * Splits a requested property tree into attribute, link, user, contributor, discussion and flag
   * groups; every fill step reads from its result.
   */
  private PropertySifter sift;

  /**
   * Holds the same CommonApi instance that is handed to the superclass.
   */
  private CommonApi common;

  private RestConverter convert;

  private ShapeService shapeService;
  private RestQueryUtil queryUtil;


  public RestApi2(RestQueryUtil inQueryUtil, CommonApi inApi,
                  RestConverter inRestConverter,
                  PropertySifter inSifter, 
                  ShapeService inShapeService)
  {
    // inApi goes both to the superclass and to the common field, so inherited and local calls
    // share one API object.
    super(inApi);
    sift = inSifter;
    common = inApi;
    convert = inRestConverter;
    shapeService = inShapeService;
    queryUtil = inQueryUtil;
  }


  @Override
  public RestCr showCr(UserInfo userInfo, String label,
                       Map<String, Map> allowedProperties, CrProcess process)
     throws RestException
  {
    // Sifting happens before the fetch so that only the Synergy attributes behind the requested
    // properties are read, after translation to Synergy names.
    Sifted sifted = sift.expandAndSift(allowedProperties, process);
    List<String> underlyingAttributes = sifted.underlyingAttributes();
    
    FormData formAttrs = common.getAttributes(userInfo, label,
                             RenameProperties.V2.toSynergy(underlyingAttributes),
                             process);
    RestCr result = convert.asRestCr(userInfo, formAttrs,
                                            sifted.attributeProps(), process);
    return fillLinks(userInfo, result, formAttrs, sifted, process);
  }


  /**
   * Decorates toFill in place and returns the same object. Relationship links are always fetched.
   * Attribute-derived parts (users, contributors, state flags, close date, discussions) need
   * cvAttrs and are skipped when it is null, as happens in fillAllLinks for a CR missing from the
   * bulk results. Shape, service provider and tasks do not depend on cvAttrs.
   */
  RestCr  fillLinks(UserInfo userInfo, RestCr toFill,
                             FormAttributed cvAttrs, Sifted toSift,
                             CrProcess process)
   throws RestException
  {
    //Get links for every generic relationship with the cvAttributes
    for (Map.Entry<String, Map> rel : toSift.linkProps().entrySet())
    {
      String relation = rel.getKey();
      List<LinkProperty> links = getLinks(userInfo, toFill.label(),
                       relation, rel.getValue(), process, RenameProperties.V2);
      toFill.addLinks(links);
    }
    if (cvAttrs != null)
    {
      fillUserLinks(userInfo, toFill, cvAttrs, toSift);
      fillContributorLinks(userInfo, toFill, cvAttrs, toSift);
      fillStatePredicates(toFill, cvAttrs, toSift, process);
      fillCloseDate(toFill, cvAttrs, toSift, process);
      fillDiscussionAttributes(userInfo, toFill, cvAttrs, toSift);
    }
    fillInstanceShape(userInfo, toFill, toSift, process);
    fillServiceProvider(userInfo, toFill, toSift);
    fillAssociatedTasks(userInfo, toFill, toSift);
    return toFill;
  }


  /**
   * Each requested user property names a Synergy attribute holding a login. Empty or absent logins
   * are skipped. allowUnknowns is true, so a login with no LDAP profile still yields a basic
   * person instead of an error.
   */
  private void fillUserLinks(UserInfo userInfo, RestCr toFill, 
                             FormAttributed cvAttrs, Sifted toSift)
     throws RestException, RestException
  {
    for (Map.Entry<String, Map> entry : toSift.userProps().entrySet())
    {
      String property = entry.getKey();
      FormAttribute login = 
        cvAttrs.getAttribute(RenameProperties.V2.toSynergy(property));
      if (login == null || PTUtility.isNullOrEmpty(login.getValue()))
      {
        continue;
      }
      Person user = getPerson(userInfo, login.getValue(), true);
      toFill.addLinks(Collections.singletonList(new LinkProperty(
        "change", /*link prefix*/  property, user)));
    }
  }


  private void fillContributorLinks(UserInfo userInfo, RestCr toFill,
                                    FormAttributed cvAttrs, Sifted toSift)
     throws RestException, RestException
  {
    // Every contributor prefix checks each field listed in the dcterms_contributors setting, which
    // defaults to "resolver,assignee"; the split trims spaces around commas. One link is added per
    // non-empty field, so a CR with both a resolver and an assignee gets two links under the same
    // predicate, even if both hold the same login.
    for (Map.Entry<String, Map> entry: toSift.contributorProps().entrySet())
    {
      String prefix = entry.getKey(); //Prefix in sifted properties
      for (String field :  //Every synergy field to check, comma separated
         ServiceLocator.appSettings().getString("dcterms_contributors", "resolver,assignee")
               .split("\\s*,\\s*"))
      {
        FormAttribute login = 
          cvAttrs.getAttribute(RenameProperties.V2.toSynergy(field));
        if (login == null || PTUtility.isNullOrEmpty(login.getValue()))
        {
          continue;
        }
        Person user = getPerson(userInfo, login.getValue(), true);

        toFill.addLinks(Collections.singletonList(new LinkProperty(
          "change", /* predicate */  prefix, user)));
      }
    }
  }


  private void fillServiceProvider(UserInfo userInfo, RestCr toFill, Sifted sifted)
    throws RestException
  {
    // Added only on request; the link points to a RoleProvider for the user's role in the context
    // database, with a localized title.
    if (! sifted.wantsServiceProvider())
    {
      return;
    }
    RoleProvider roleProvider = new RoleProvider(
       userInfo.getUser(),
       userInfo.getContextDatabase(),
       userInfo.getRole(),
       PTUtility.getStringProvider().getResourceString("servicesForRoleXInDatabaseX",
         userInfo.getRole(),
         userInfo.getDatabase()));
    toFill.addLinks(Collections.singletonList(new LinkProperty(
         /* predicate */ "oslc:serviceProvider", roleProvider)));
  }


  private void fillInstanceShape(UserInfo userInfo, RestCr toFill, Sifted sifted,
                                 CrProcess process)
  {
    if (! sifted.wantsInstanceShape())
    {
      return;
    }
    new ChangeRequestShape(RestUrls.forShapeOfChangeRequest(
                          userInfo.getContextDatabase(), userInfo.getRole()).toString());
    // The shape comes from the shape service for this CR's process.
    ChangeRequestShape shape = shapeService.shapeForChangeRequest(userInfo, process);
    toFill.addLinks(Collections.singletonList(new LinkProperty(
         /* predicate */ "oslc:instanceShape", shape)));
  }



  private static void fillStatePredicates(RestCr toFill, FormAttributed cvAttrs, Sifted sifted,
                                   CrProcess process)
  {
    // For each requested predicate, adds a boolean attribute that is true only when the CR's
    // current lifecycle state lists it. Example: a state with predicates {oslc_cm:closed} and a
    // request for oslc_cm:closed and oslc_cm:verified yields true and false.
    if (sifted.statePredicates().isEmpty())
    {
      return;
    }
    // The state is read under its raw Synergy name, with no V2 renaming.
    FormAttribute crState = cvAttrs.getAttribute("crstatus");
    if (crState == null)
    {
      log.warn("Could not determing state predicates due to missing 'crstatus' attribute on CR "
               +cvAttrs.getAttribute("problem_number"));
      return;
    }

    try
    {
      // getStateDef runs before the loop, so an unknown state adds no predicate attributes at all.
      Set<String> predicates = process.getStateDef(crState.getValue()).getStatePredicates();
      for (String predicateBeingSifted : sifted.statePredicates())
      {
        toFill.addAttribute(new AttributeProperty(predicateBeingSifted, 
                                        Boolean.valueOf(predicates.contains(predicateBeingSifted))));
      }
    }
    catch (UnknownPartException ex)
    { //Some unknown or missing lifecycle state
    }
    
  }


  /**
   * Acquire conversation history from specified discussion attributes. If attribute values
   * are not structured as conversations, then no discussion will be added.
   *
   * @param userInfo session
   * @param toFill resource to add links to
   * @param cvAttrs attributes of the change request
   * @param sifted for requested discussions
   */
  private void fillDiscussionAttributes(UserInfo userInfo, RestCr toFill,
                                        FormAttributed cvAttrs, Sifted sifted)
  {
    // For each requested discussion property that has a non-empty value, builds a Discussion whose
    // URI comes from the CR number and the Synergy attribute name, and whose subject refers back
    // to the CR's URI. The raw log text is parsed into the discussion by DiscussionLogBuilder. The
    // link is added under the V2 property name.
    for (String discussionAttribute : sifted.discussionProps())
    {
      String synAttr = RenameProperties.V2.toSynergy(discussionAttribute);
      FormAttribute attr = cvAttrs.getAttribute(synAttr);
      if (attr == null)
      {
        continue;
      }
      String rawValue = attr.getValue();
      if (PTUtility.isNullOrEmpty(rawValue))
      {
        continue;
      }
      String crNumber = cvAttrs.getAttribute("problem_number").getValue();
      RestResource discussionAbout = GenericRestResource.createReferenceResource(toFill.getUri());
      Discussion discussion = new Discussion(
          RestUrls.forDiscussion(userInfo, crNumber, synAttr).toString(), discussionAbout);
      DbUtils.parseLog(rawValue, new DiscussionLogBuilder(userInfo, discussion,
                                                          crNumber, synAttr));
      toFill.addLinks(Arrays.asList(new LinkProperty("change", discussionAttribute, discussion)));
    }
  }


  /**
   * Add closed date if needed, and available.
   */
  private static void fillCloseDate(RestCr toFill, FormAttributed cvAttrs, Sifted sifted,
                                    CrProcess process)
  {
    // Adds a close date only when the CR's current state carries oslc_cm:closed. The date is the
    // latest non-null value among the attributes the process lists for closed dates. Example: if
    // those attributes hold t1 and a later t2, t2 is used, and null values are skipped.
    if (! sifted.wantsCloseDate())
    {
      return;
    }
    FormAttribute crState = cvAttrs.getAttribute("crstatus");
    if (crState == null)
    {
      log.warn("Requested oslc_cm:closeDate, but crstatus was missing from "
          +toFill.getAttribute("problem_number"));
      return;
    }

    Set<String> preds;
    try
    {
      preds = process.getStateDef(crState.getValue()).getStatePredicates();
    }
    catch (UnknownPartException ex)
    {
      //Lifecycle state not known, ignore
      return; ////no close date available
    }

    boolean closed = preds.contains("oslc_cm:closed");
    if (! closed)
    {
      return;
    }

    //Find latest date among the date attributes
    List<String> allClosedDates = process.getClosedStatePredicateDateAttributes();
    Date closeDate = null;
    for (String dateAttrName : allClosedDates)
    {
      FormAttribute dateAttr = cvAttrs.getAttribute(dateAttrName);
      if (dateAttr == null)
      {
        // One absent attribute ends the method, even when the other listed attributes hold dates.
        return; ////Attribute by that name not present, assume no close date
      }
      Date attrDate = dateAttr.getDate();
      if (attrDate != null && (closeDate == null || attrDate.after(closeDate)))
      {
        closeDate = attrDate;
      }
    }
    // Reached when the process lists no date attributes or every one of them is null.
    if (closeDate == null)
    {
      return; //no close date available
    }
    toFill.addAttribute(new AttributeProperty("oslc_cm:closeDate", closeDate));
  }


  private void fillAssociatedTasks(UserInfo userInfo, RestCr toFill, Sifted sifted)
    throws RestException
  {
    // Tasks are fetched only when requested, and only their cvid and from_db_path.
    if (! sifted.wantsAssociatedTasks())
    {
      return;
    }
    PTError error = new PTError();
    FormData formData = common.getAssociatedTasks(userInfo, toFill.label(),
           Arrays.asList("cvid", "from_db_path"), error);
    // A syntax or fatal error drops all task links; the CR is still returned without them.
    if (error.isSyntaxError() || error.isFatalError())
    {
      return;
    }

    List<LinkProperty> links = Generic.arrayList(formData.size());
    // Each task becomes an oslc_cm:tracksChangeSet reference. A task whose URL cannot be built is
    // left out, and the remaining tasks are still linked.
    for (FormItem item : Collections.list(formData.<FormItem>enumValues()))
    {
      try
      {
        String url = getTaskUrl(userInfo, item);
        LinkProperty link = new LinkProperty("oslc_cm:tracksChangeSet",
                                             GenericRestResource.createReferenceResource(url));
        links.add(link);
      }
      catch (Exception ex)
      {
        new RestException(HttpServletResponse.SC_CONFLICT,
          PTUtility.getStringProvider().getResourceString(
              "couldNotGetAssociatedTasks"), ex);
      }
    }
    toFill.addLinks(links);
  }


  /**
   * Resolves the change-set URL in the task's source database. That is from_db_path when it is
   * present and non-empty; otherwise the user's context database. A non-numeric cvid makes
   * parseInt throw, which fillAssociatedTasks catches.
   */
  private String getTaskUrl(UserInfo userInfo, FormItem item) throws Exception
  {
    String cvid = item.getAttribute("cvid").getValue();
    String database = userInfo.getContextDatabase();

    //Try 'from_db_path'
    //
    FormAttribute fromDbPath = item.getAttribute("from_db_path");
    String scmDatabase = (fromDbPath == null) ? database
                           : (fromDbPath.getValue() == null || fromDbPath.getValue().isEmpty())
                                 ? database
                                 : fromDbPath.getValue();


    ClientSessionContextImpl ctx =
     ClientSessionContextImpl.forWindowsClient(scmDatabase, "", userInfo.getUser(), "", null);
    return ChangeSet.getChangeSetResourceURL(ctx, Integer.parseInt(cvid));
  }


  private Page<RestCr> asRestCrs(UserInfo userInfo, List<CV> cvids, 
                             Map<CV, Integer> scoreSafety,
                             Map<String, Map> toExpand, PageInfo pageInfo,
                             CrProcess process)
    throws RestException
  {
    // The CV list is paged first, so the bulk attribute fetch covers only the CVs on the current
    // page.
    Page<CV> page = Page.getPage(cvids, pageInfo);
    Sifted sifted = sift.expandAndSift(toExpand, process);
    List<String> underlyingAttributes = sifted.underlyingAttributes();
    // An empty page uses an empty FormData, so no bulk request is made.
    FormData formAttrs = page.results().isEmpty()
                            ? new FormData()
                            : ServiceLocator.commonApi().getBulkCrAttributes(
                                 userInfo, page.results(),
                                 RenameProperties.V2.toSynergy(underlyingAttributes),
                                 process);

    List<RestCr> cvResults;
    // With scores present, each converted CR also carries its score under "oslc:score".
    if (scoreSafety == null)
    {
      cvResults = convert.asRestCrs(userInfo, page.results(),
                               formAttrs, sifted.attributeProps(), process);
    }
    else
    {
      cvResults = convert.asRestCrsWithScores(userInfo, page.results(),
                               formAttrs, scoreSafety, sifted.attributeProps(), 
                               process, "oslc:score");
    }
       
    // The RestCrs replace the CVs inside the page object after link filling.
    return page.swapResults(fillAllLinks(userInfo, cvResults, formAttrs, sifted, process));
  }


  private List<RestCr> fillAllLinks(UserInfo userInfo, List<RestCr> toFill,
                                  FormData formAttrs, Sifted sifted,
                                  CrProcess process)
    throws RestException
  {
    // Bulk results come back unordered, so a map from problem number to attributes is built, and
    // each RestCr is matched to its attributes by label. If two rows share a number, the later row
    // wins. A CR with no match gets null attributes. Output order follows toFill.
    List<RestCr> result = Generic.arrayList(toFill.size());
    //Build mapping of problem number(key) to the attributes of its CR
    Map<String, FormAttributed> rowRestCrMap = Generic.hashMap(formAttrs.size());
    for (FormAttributed aCr : Collections.list(formAttrs.<FormAttributed>enumValues()))
    {
      FormAttribute prob_num = aCr.getAttribute("problem_number");
      if (prob_num != null)
      {
        String prob_number = prob_num.getValue();
        rowRestCrMap.put(prob_number, aCr);
      }
    }

    //Add links for every single cr in the list
    for (RestCr restCr : toFill)
    {
      FormAttributed attrs = rowRestCrMap.get(restCr.label());
      fillLinks(userInfo, restCr, attrs, sifted, process);
      result.add(restCr);
    }
    return result;
  }


  /**
   * Purpose: query for CRs
   */
  public Page<RestCr> queryCrsWithCoreQuery(UserInfo userInfo, QueryNode optWhere, List<String> searchTerms,
                                            List<SortProperty>  orderBy,
                                            Map<String, Map> toExpand, PageInfo pageInfo,
                                            CrProcess process)
          throws RestException
  {
    // With neither a where clause nor search terms, every problem CV is returned with no scores,
    // and orderBy is not applied in this branch.
    if (optWhere == null && searchTerms.isEmpty())
    {
      String queryCondition = "cvtype='problem'";
      List<CV> result = queryUtil.doSynergyQuery(userInfo, queryCondition, null, null, process);

      return asRestCrs(userInfo, result, null, toExpand, pageInfo, process);
    }

    // The where clause is translated to Synergy query syntax using V2 names. It is wrapped in
    // parentheses so its own and/or combine first: "a or b" becomes "(a or b) and
    // cvtype='problem'".
    OslcWhereToChangeQuery go = new OslcWhereToChangeQuery(RenameProperties.V2, process);
    List<CV> queryResults = null;
    if (optWhere != null)
    {
      String qryCriteria = OslcToSynergyQueryGenerator.generate(optWhere, go);
      queryResults = queryUtil.doSynergyQuery(userInfo, "(" + qryCriteria + ") and cvtype='problem'", null, null, process);
    }

    // scoreSafety is null without search terms; otherwise it holds only the CVs that match both
    // the search and any where results.
    Map<CV, Integer> scoreSafety = doSearchTerms(userInfo, searchTerms, queryResults);

    // When scores exist, candidates are the score map's keys, in hash order, so sort always
    // reorders them by score.
    List<CV> sorted = sort(userInfo, scoreSafety == null ? queryResults :
                                  Generic.arrayList(scoreSafety.keySet()), scoreSafety, orderBy, process);

    return asRestCrs(userInfo, sorted, scoreSafety, toExpand, pageInfo, process);
  }


  /**
   * Order cvids according to orderBy
   */
  private List<CV> sort(UserInfo userInfo, List<CV> cvids, 
                                   Map<CV, Integer> scoreSafety,
                                   List<SortProperty> orderBy, CrProcess process)
    throws RestException
  {
    // Nothing to order, so the input is returned unchanged. Otherwise every CV is converted with
    // only the sort properties plus cvid, which keeps ties resolvable.
    if (orderBy.isEmpty() && scoreSafety == null)
      return cvids;
    ////Populate the sortedProperties with necessary attributes
    Map<String, Map> sortedProperties = RestQueryUtil.orderByToProperties(orderBy);
    // The score is not a fetched attribute; asRestCrs supplies it from scoreSafety.
    sortedProperties.remove("oslc:score"); //do not get score
    sortedProperties.put("cvid", Collections.EMPTY_MAP);  //always include id in case of tie

    ////fill in requested rest attributes
    Page<RestCr> crs = asRestCrs(userInfo, cvids, scoreSafety, sortedProperties, new PageInfo(cvids.size(), 0), process);

    ////Do the sorting
    orderBy = scoreSafety == null ? orderBy : 
              Generic.arrayList(orderBy);
    // The copy made just above lets the score term be inserted without changing the caller's list.
    // Descending score comes first, so the caller's terms only break ties between equal scores.
    if (scoreSafety != null)
    {
      
      //If there were queries requested, create an ordering as if they were requested:
      orderBy.add(0, new SortProperty(Collections.singletonList("oslc:score"), //the 'showable' item 
                                SortProperty.Order.DESCENDING)); //the SortTerm order
    }
    // The sorted resources are mapped back to their CVs, which the caller then pages and converts
    // with the full property set.
    Collections.sort(crs.results(), new OrderByComparator(orderBy));
    ////Pull out the cvids and return the cvids corresponding to the sorted resources
    return RestApi.getCvids(crs.results());
  }


  /**
   * Do search expression against all CRs or original query results
   *
   * Returns null if there are no search terms.
   */
  private Map<CV, Integer> doSearchTerms(UserInfo userInfo, List<String> searchTerms, List<CV> optPrevResults)
    throws RestException
  {
    // Scores come from one full-text search over all CRs. When previous results exist, only CVs in
    // both are kept. Example: where results {A, B} and scores {A:5, C:9} give {A:5}. An empty
    // intersection yields an empty map, not null.
    if (searchTerms.isEmpty())
    {
      return null;
    }

    String expr = joinSearchTerms(searchTerms);
    Map<CV, Integer> scores = queryUtil.doFullTextSearch(userInfo, expr);
    if (optPrevResults == null)
    {
      return scores;
    }

    //Non-null previous query, ensure they are in the set
    Map<CV, Integer> cvidScores = Generic.hashMap(scores.size());
    for (CV cvid : optPrevResults)
    {
      Integer score = scores.get(cvid);
      if (score != null)
        cvidScores.put(cvid, score);
    }
    return cvidScores;
  }


  /**
   * Quotes each term and joins them with AND: ["foo", "bar baz"] gives "foo" AND "bar baz". An
   * empty list gives an empty string, though doSearchTerms never calls it with one.
   */
  private static String joinSearchTerms(List<String> searchTerms)
  {
    //"term1" AND "term2" ...
    StringBuilder builder = new StringBuilder();
    for (String term : searchTerms)
    {
      if (builder.length() != 0)
        builder.append(" AND ");
      builder.append("\"").append(term).append("\"");
    }
    return builder.toString();
  }


  /**
   * Links of a CR for a locally defined relation.
   *
   * @param locallyExtendSpec uri version of local prefix
   * @param toExpand any further expansions from the links
   */
  @Override
  List<LinkProperty> getLocalLinks(UserInfo userInfo, String crid, String locallyExtendSpec,
                                    Map<String, Map> toExpand, CrProcess process)
     throws RestException
  {
    // Fetches the CRs related from crid through the Synergy form of the relation, reading only the
    // sifted attributes. Each related CR is converted and passed through fillLinks, so nested
    // expansions apply recursively. Its label comes from formatLocalCrLabel. The link keeps the V2
    // relation name as its predicate.
    Sifted sifted = sift.expandAndSift(toExpand, process);

    //obtain target uri for synergy locally defined relation
    String synergizedRel = RenameProperties.V2.toSynergy(locallyExtendSpec);

    FormData related = common.getRelatedFrom(userInfo, crid, synergizedRel,
                            RenameProperties.V2.toSynergy(sifted.underlyingAttributes()),
                            process);

    List<LinkProperty> result = Generic.arrayList();
    for (String identifier : Collections.list(related.enumKeys()))
    {
      FormItem item = related.getItem(identifier);
      RestCr related_cr = convert.asRestCr(userInfo, item, sifted.attributeProps(), process);
      fillLinks(userInfo, related_cr, item, sifted, process);
      String label = RestApi.formatLocalCrLabel(identifier, item);
      result.add(new LinkProperty("change", /*predicate*/ locallyExtendSpec,
                                  related_cr, label));
    }
    return result;
  }


  //Person properties mapped to user profile attributes
  private final Map<String, String> USER_PROPS_TO_PROFILE_ATTRIBUTES =
    Generic.hashMap(new String[]{"foaf:familyName", "user_last_name",
            "foaf:givenName", "user_first_name"});


  /**
   * Starts from a person with a URI and LDAP display name. A NamingException during the profile
   * lookup becomes a 409. A missing profile returns that bare person when allowUnknowns is set,
   * and a 404 otherwise. A found profile adds name, nick, the family and given names mapped in
   * USER_PROPS_TO_PROFILE_ATTRIBUTES, and an mbox when user_email is non-empty.
   */
  public Person getPerson(UserInfo userInfo, final String username, boolean allowUnknowns)
    throws RestException 
  {
    final String fullname = LdapCacheService.getUserDisplayName(username);
    PersonWithMbox person =
      new PersonWithMbox(RestUrls.forPerson(userInfo, username).toString(), fullname);

    // See if we can get even more information from LDAP
    final Map ldapPerson;
    try
    {
      ldapPerson = LdapCacheService.getUserProfile(username, true);
    }
    catch (NamingException e)
    {
      throw new RestException(HttpServletResponse.SC_CONFLICT, e.getMessage(), e);
    }

    if (ldapPerson == null)
    {
      if (allowUnknowns)
      {
        String error = "Failed to look up person information for '" + username + "'.";
        log.warn(error);
        return person;
      }
      throw new RestException(HttpServletResponse.SC_NOT_FOUND, PTUtility.getStringProvider().getResourceString("userXNotFound", username));
    }
    person.setName(fullname);
    person.setNick(username);

    for (String attrName : USER_PROPS_TO_PROFILE_ATTRIBUTES.keySet())
    {
      String key = USER_PROPS_TO_PROFILE_ATTRIBUTES.get(attrName);
      if (key == null) //no mapping defined for this attribute
        continue;
      String value = (String) ldapPerson.get(key);
      if (value != null)
      {
        person.addProperty(attrName, value);
      }
    }

    String mail = (String)ldapPerson.get("user_email");
    if (! PTUtility.isNullOrEmpty(mail))
    {
      person.addMbox(mail);
    }

    return person;
  }


  /**
   * Enable to add an mbox
   */
  private static class PersonWithMbox extends com.ibm.rational.oslc2.resources.Person
  {
    public PersonWithMbox(String uri, String name)
    {
      super(uri, name);
    }

    /**
     * Stores the address as a reference resource: the e-mail value prefixed with "mailto:".
     */
    public GenericRestResource addMbox(String eMail)
    {
      return super.addProperty("foaf:mbox", GenericRestResource.createReferenceResource("mailto:"+eMail));
    }



    @Override
    public GenericRestResource addProperty(String predicate, RestResource value)
    {
      return super.addProperty(predicate, value);
    }
  }


}/*end class RestApi2*/
