/*
 * Carries out REST operations on change requests by turning them into calls on a shared CommonApi:
 * reading and replacing link properties, setting attributes with or without a status transition,
 * submitting and deleting. OSLC property names are mapped to Synergy attribute names through
 * RenameProperties. The lifecycle's attribute definition then decides whether a property is a
 * local relationship, a stored remote link, a synthetic property or a plain attribute. Failures
 * from CommonApi are rethrown as RestException with HTTP status codes, often with a URL the client
 * can follow. Subclasses supply showCr and getLocalLinks.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.api.PartialModifyException;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@Version("%full_filespec: RestApi.java,43:java:W#2 %")
public abstract class RestApi {
  
  private static final Logger log = Logger.getLogger(RestApi.class);
  
  private final CommonApi common;

  public RestApi(CommonApi common) {
    this.common = common;
  }
  
  /**
   * Each result must hold a change:cvid attribute whose value is a String of decimal digits. For
   * example, "1234" becomes CV 1234, while a non-numeric value makes Integer.valueOf throw
   * NumberFormatException.
   */
  static List<CV> getCvids(List<RestCr> results) {
    List<CV> crs = Generic.arrayList(results.size());
    for (RestCr cr : results) {
      String cvid = (String) cr.getAttribute("change:cvid").value();
      crs.add(new CV(Integer.valueOf(cvid)));
    }
    return crs;
  }

  /**
   * Renders one CR with the requested attributes; getRemoteLinks uses it to expand the target of a
   * local link.
   */
  abstract RestCr showCr(UserInfo user, String cr, Map<String, Map> attributeNames, CrProcess lifecycle) throws RestException;
  
  /** Returns the links held in the given property of a CR, local relationships or remote links. */
  List<LinkProperty> getLinks(final UserInfo user, final String cr, final String remoteProperty, final Map<String, Map> attributeNames, final CrProcess lifecycle
   , RenameProperties renameProperties) throws RestException {
    // The OSLC name is mapped to its Synergy attribute before the lookup; with V2, for example,
    // "oslc_cm:tracksChangeSet" becomes "associated_task".
    AttributeDefinition attr = lifecycle.getAttributeDef(renameProperties.toSynergy(remoteProperty));
    // Private attributes are refused with 403 before any check of the attribute's kind, so they
    // are never read through this path.
    if( PropertySifter.isPrivateAttributeDef(attr) )
      throw new RestException(HttpServletResponse.SC_FORBIDDEN, PTUtility.getStringProvider().getResourceString("reservedPropertyX", remoteProperty));
    if (attr.isRelationship())
      return getLocalLinks(user, cr, remoteProperty, attributeNames, lifecycle);
    else if (attr.isRemoteLink()) {
      return getRemoteLinks(user, cr, remoteProperty, attributeNames, lifecycle, renameProperties);
    } else if (attr.isSynthetic()) {
      if (log.isTraceEnabled()) log.trace("Requested synthetic relationship: " + remoteProperty + ". Not defined in lifecycle.");
      // A synthetic property this lifecycle does not define yields an empty list rather than an
      // error.
      return Collections.emptyList();  // If a relationship isn't defined for this lifecycle, we just want empty
    } else {
      // Any other attribute kind holds no links, so the request is answered with 409 Conflict.
      throw new RestException(HttpServletResponse.SC_CONFLICT, PTUtility.getStringProvider().getResourceString("propertyXNotLink", remoteProperty));
    }
  }

  List<LinkProperty> getRemoteLinks(final UserInfo user, final String cr, final String key, final Map<String, Map> attributeNames, final CrProcess lifecycle
   , RenameProperties renameProperties) throws RestException {
    List<Link> uris = getRemoteLinksNoProperties(user, cr, key, renameProperties, lifecycle);
    List<LinkProperty> linkProps = Generic.arrayList(uris.size());
    for (Link uri : uris) {
      RestCr showCr;
      // With no requested properties, or exactly the default set, the link comes back as a bare
      // URL and label without fetching the target. Otherwise the target's attributes are expanded,
      // which works only for local CRs.
      if (attributeNames.isEmpty() || attributeNames.equals(PropertyParser.DEFAULT)) {
        showCr = new RestCr(uri.getUrl(), Collections.EMPTY_LIST, uri.getLabel());
      } else {
        // A remote target cannot be expanded here, so asking for its properties fails with 400.
        if (!uri.isLocal()) {
          throw new RestException(HttpServletResponse.SC_BAD_REQUEST, PTUtility.getStringProvider().getResourceString("cannotFollowRemoteLinkXToUrlX", key, uri.getUrl().toString()));
        }
        String crid = RestUrls.extractLocalCrid(uri.getUrl());
        showCr = showCr(user, crid, attributeNames, lifecycle);
      }
      // Each link is emitted twice, once under the oslc_cm namespace and once under change, so the
      // result holds two entries per stored link.
      final LinkProperty linkProperty = new LinkProperty("oslc_cm", key, showCr, uri.getLabel());
      final LinkProperty linkProperty1 = new LinkProperty("change",  key, showCr, uri.getLabel());
      linkProps.add(linkProperty);
      linkProps.add(linkProperty1);
    }
    return linkProps;
  }

  /** Labels a local CR with its synopsis where the item has one, otherwise with its id. */
  static String formatLocalCrLabel(String crid, FormItem cr) {
    // For example, an item with a problem_synopsis gets the "crXSynopsisXLabel" text built from
    // the id and synopsis; an item without one is labelled with the bare id.
    if( cr.hasAttribute("problem_synopsis") ){
      return PTUtility.getStringProvider().getResourceString("crXSynopsisXLabel", crid, cr.getAttribute("problem_synopsis").getValue());
    }
    return crid;
  }

  public void setAttributes(UserInfo user, String cr, FormData tcc, CrProcess lifecycle) throws RestException {
    try {
      // Unchanged values are removed first so that only real changes reach the database. When the
      // stored crstatus equals the requested one, it is removed here as well, and the call then
      // takes the plain update path instead of a transition.
      stripAttributesWithSameValueInDatabase(user, cr, tcc, lifecycle);
      // crstatus is taken out before tcc is passed on, so it is never set as an ordinary
      // attribute; its presence alone selects the transition path.
      FormAttribute crstatus = tcc.removeAttribute("crstatus");
      if (crstatus == null) { // no transition, just plain attribute modifications
        common.setAttributes(user, cr, tcc);
      } else {
        ServiceLocator.transitionService().transition(user, cr, crstatus.getValue(), tcc, lifecycle);
      }
    } catch (IdException e) {
      // An unknown CR id becomes 404; a partial or failed modification becomes 409 with the CR's
      // URL.
      throw new RestException(HttpServletResponse.SC_NOT_FOUND, e);
    } catch(PartialModifyException e) {
      throw new RestException(HttpServletResponse.SC_CONFLICT, e, RestUrls.forCr(user, cr));
    } catch (ModifyException e) {
      throw new RestException(HttpServletResponse.SC_CONFLICT, e, RestUrls.forCr(user, cr));
    }
  }

  private void stripAttributesWithSameValueInDatabase(final UserInfo user, String cr, final FormData tcc, final CrProcess lifecycle) {
    // Only the attributes being sent are fetched from the database for comparison.
    final List<String> synergyNames = tcc.getAttributeNameList();
    final FormData db = common.getAttributes(user, cr, synergyNames, lifecycle);
    // Collections.list copies the enumeration into a list, so removing attributes from tcc inside
    // the loop does not disturb the iteration.
    for (FormAttribute attr : Collections.list(tcc.<FormAttribute>enumValues())) {
      String name = attr.getName();
      FormAttribute dbAttr = db.getAttribute(name);
      // An attribute the database does not return is always kept.
      if (dbAttr == null) continue;
      String expected = attr.getValue();
      String actual = dbAttr.getValue();
      // The comparison rule depends on the attribute's web type taken from system data.
      final String type = PTUtility.getSystemData().getAttributeEntry(name).getWebType();
      if ("CCM_DATE".equals(type)) {
    	  // Dates match when the strings are equal or, failing that, when both parse to the same
    	  // instant in the configured display format.
    	  if(actual.equals(expected)) {
    		  tcc.removeAttribute(name);
    	  } else if(sameDate(expected, actual)) {
    		  tcc.removeAttribute(name);
    	  }
      } else if ("CCM_EXTENDED_TEXT".equals(type) || "CCM_TEXT".equals(type)) {
        // text values are compared as plain text
        if(ExtendedTextMgr.fromHtmlString(actual).toText().equals(ExtendedTextMgr.fromHtmlString(expected).toText())) {
          // Text and extended text match when their plain-text renderings of the HTML are equal,
          // so a difference only in markup is not sent.
          tcc.removeAttribute(name);
        }
      } else if (actual.equals(expected) || (expected.equals(Boolean.FALSE.toString()) && actual.isEmpty())) {
    	  // Other types match on exact string equality, and a requested "false" also matches an
    	  // empty stored value. For example, expected "false" with actual "" is removed.
    	  tcc.removeAttribute(name);
      }
    }
  }
  /**
   * Returns true only when both strings parse to the same instant. Any parse or other error is
   * logged and leaves check at 1, so unparseable dates count as different and the attribute is
   * kept.
   */
  private boolean sameDate(String expected, String actual) {	  
	  final String dateformat = PTUtility.getSystemData().GetShowDateFormat();
	  final SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
	  int check = 1;
	 try {
		   Date exp = sdf.parse(expected);
		   Date act = sdf.parse(actual);
		   check = exp.compareTo(act); 
	 } catch (ParseException e) {
		log.info("Error while parsing date.");
	} catch(Exception e) {
		log.info("Error while comparing date.");
	}
	 if(check == 0) {
		 return true;
	 }
	 return false;
  }

  /** Submits a new CR, to the state given by "crstatus" or else to the primary submit state. */
  public String submitCr(UserInfo user, FormData tcc, CrProcess lifecycle) throws RestException {
    return submitCrToState(user, tcc, null, lifecycle);
  }

  /**
   * Picks the target state in this order: a crstatus attribute in the form, then the transition
   * argument, then the lifecycle's primary submit state. For example, a form crstatus of
   * "assigned" overrides a transition argument of "entered". If no state is found, the call fails
   * with 409 and the home page URL.
   */
  public String submitCrToState(UserInfo user, FormData tcc, String transition, CrProcess lifecycle) throws RestException {
    // a "crstatus" attribute specifies the transition
    FormAttribute crstatus = tcc.removeAttribute("crstatus");
    if (crstatus != null) {
      transition = crstatus.getValue();
    }
    if (transition == null) {
      transition = lifecycle.getPrimarySubmitState();
    }
    if (transition == null) {
      throw new RestException(HttpServletResponse.SC_CONFLICT, PTUtility.getStringProvider().getResourceString("missingRequiredAttributeX", "crstatus"), getRelativeHomeUrl(user));
    }
    try {
      return common.submit(user, transition, tcc);
    } catch (Exception e) {
      // Every failure from submit is wrapped as 409, and wrapSubmitException tries to attach the
      // URL of the submit dialog.
      throw wrapSubmitException(user, e, crstatus, lifecycle);
    }
  }

  /**
   * Builds the context-relative URL of the framed home page, passing the user's token as a query
   * parameter.
   */
  private URI getRelativeHomeUrl(UserInfo user) {
    return URI.create(PTUtility.getContextRoot()
        + "/framesetLoader.do?frameName=panelAndDialog"
        + '&' + "token" + '=' + user.getToken());
  }

  /**
   * Looks up the submit transition named by crstatus so the client can be sent to that submit
   * dialog. If crstatus is null or the lookup fails in any way, a 409 without a URL is used
   * instead. The exception is returned rather than thrown, and the caller throws it.
   */
  private static RestException wrapSubmitException(UserInfo user, Exception e, FormAttribute crstatus, CrProcess lifecycle) throws RestException {
    try {
      String transition = lifecycle.getTransitionForSubmit(crstatus.getValue()).getName();
      return new RestException(HttpServletResponse.SC_CONFLICT, e, RestUrls.forSubmitDialog(user, transition));
    } catch (Exception onlyUsingCallerStackTraceSorry) {
      return new RestException(HttpServletResponse.SC_CONFLICT, e);
    }
  }

  /**
   * A failed admin delete becomes 409.
   */
  public void deleteCr(UserInfo user, String cr) throws RestException {
    try {
      common.adminDelete(user, cr);
    } catch (ModifyException e) {
      throw new RestException(HttpServletResponse.SC_CONFLICT, e);
    }
  }

  public void replaceLinks(UserInfo user, String cr, final String property, final List<Link> links, final RenameProperties renameProperties
   , CrProcess lifecycle) throws RestException{
    final String synergyProperty = renameProperties.toSynergy(property);
    AttributeDefinition attr = lifecycle.getAttributeDef(synergyProperty);
    if( PropertySifter.isPrivateAttributeDef(attr) ){
      throw new RestException(HttpServletResponse.SC_FORBIDDEN, PTUtility.getStringProvider().getResourceString("reservedPropertyX", property));
    } else if (attr.isRelationship()) {
      replaceLocalLinks(user, cr, synergyProperty, links, lifecycle);
    } else if( attr.isRemoteLink() ){
      // Remote links are written only when the OSLC name starts with "oslc", which also covers
      // "oslc_cm". Any other prefix, such as "change:", leaves the stored links untouched and
      // returns without an error.
      if (property.startsWith("oslc_cm") || property.startsWith("oslc")) {
        replaceRemoteLinks(user, cr, synergyProperty, links);
      }
    } else {
      throw new RestException(HttpServletResponse.SC_CONFLICT, PTUtility.getStringProvider().getResourceString("propertyXNotLink", property));
    }
  }

  /**
   * Writes the whole set of remote links as one attribute value serialised by OslcLinkMarshaller,
   * replacing what was stored; duplicates are dropped first.
   */
  void replaceRemoteLinks(final UserInfo user, String cr, String keyword, List<Link> links) throws RestException{
    List<Link> cleansed =  removeDuplicateLinks(links);
    FormData tcc = new FormData();
    tcc.addAttribute(new FormAttribute(keyword, OslcLinkMarshaller.toString(cleansed), false));
    try {
      common.setAttributes(user, cr, tcc);
    } catch (PartialModifyException e) {
      throw new RestException(HttpServletResponse.SC_CONFLICT, e.getMessage());
    } catch (ModifyException e) {
      log.warn("The link '" + keyword + "' cannot be modifed on CR " + cr + " in its current state. " + e.getMessage());
      throw new RestException(HttpServletResponse.SC_CONFLICT, e.getMessage());
    }
  }

  
  /** Removes duplicate links from the list. */  
  private List<Link> removeDuplicateLinks(List<Link> links) {
    // Uniqueness follows Link's equals and hashCode, and because the result is copied out of a
    // HashSet, the original order of the links is not kept.
    List<Link> uniqueLinks = new ArrayList<Link>();
    List<Link> uniqLinks = new ArrayList<Link>();
    uniqueLinks.addAll(links);
    Set<Link> mySet = new HashSet<Link>();
    for(Link link : links) {
       mySet.add(link);
    }
    for(Link link: mySet) {
      uniqLinks.add(link);
    }
    return uniqLinks;
  }
  
  /** Replaces the CR's local relationships of the given type with the given links. */
  private void replaceLocalLinks(final UserInfo user, String cr, String reltype, List<Link> links, final CrProcess lifecycle) throws RestException{
    // 1. remove the existing relationships
    FormData db = common.getRelatedFrom(user, cr, reltype, Collections.singletonList("problem_number"), lifecycle);
    // Every existing relationship of this type is removed before the new ones are added; if an
    // unrelate fails, the 409 is thrown before any new link is added.
    try {
      // Each key of the related-from form data is passed to unrelate as the other CR.
      for (String otherCr : Collections.list(db.enumKeys())) {
        common.unrelate(user, cr, otherCr, reltype);
      }
    } catch (ModifyException e) {
      throw new RestException(HttpServletResponse.SC_CONFLICT, e, RestUrls.forCr(user, cr));
    }
    // 2. relate each link desired
    addLocalLinks(user, cr, reltype, links);
  }

  /**
   * Reads the stored remote-link attribute as raw text and parses it with OslcLinkMarshaller. A CR
   * without that attribute yields an empty list, and no target properties are fetched.
   */
  List<Link> getRemoteLinksNoProperties(final UserInfo user, String cr, String reltype, RenameProperties renameProperties, CrProcess lifecycle) {
    String synergyReltype = renameProperties.toSynergy(reltype);
    FormData tccAttrs = common.getAttributes(user, cr, Collections.singletonList(synergyReltype), lifecycle);
    FormAttribute outFlowRels = tccAttrs.getAttribute(synergyReltype);
    if (outFlowRels == null) {
      return Collections.emptyList();
    }
    return OslcLinkMarshaller.fromString(outFlowRels.getValue());
  }

  /**
   * Relates the CR to each link's local id in list order, so every link URL must be a local CR URL
   * for extractLocalCrid. The first failure stops the loop with 409 and leaves the relations
   * already made in place.
   */
  void addLocalLinks(final UserInfo user, String cr, String keyword, List<Link> links)
       throws RestException {
    try {
      for( Link link: links ){
        common.relate(user, cr, RestUrls.extractLocalCrid(link.getUrl()), keyword);
      }
    } catch (ModifyException e) {
      throw new RestException(HttpServletResponse.SC_CONFLICT, e, RestUrls.forCr(user, cr));
    }
  }
  
  /** Returns the local relationships of a CR held in the given property. */
  abstract List<LinkProperty> getLocalLinks(UserInfo user, String id, String key, Map<String, Map> attributeNames, CrProcess lifecycle)
        throws RestException;

}
