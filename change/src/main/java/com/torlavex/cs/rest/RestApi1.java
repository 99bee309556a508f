/*
 * Serves change requests over REST: it reads their attributes, converts them to RestCr objects,
 * pages query results and adds or removes their links. Each read first runs the requested
 * properties through the sifter, which splits them into underlying attributes, attribute and user
 * properties, and link properties. Attribute names are mapped to Synergy names with
 * RenameProperties.V1 before they are fetched. Link properties are then filled per change request
 * through getCollrefLinks, which can recurse back into getLocalLinks for related change requests.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.cm.rest.query.ast.Query;
import com.ibm.rational.cm.rest.query.impl.SimpleQueryParser;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.FormAttributed;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * The implementation of the REST CR Provider for the Change Management (Synergy) adaptor.
 */
@Version("%full_filespec: RestApi1.java,4:java:W#1 %")
public class RestApi1
extends RestApi
{
	private final PropertySifter sift;
	private final RestConverter convert;
	private final CommonApi common;
	private final RestQueryUtil queryUtil;

	/**
	 * The same CommonApi goes to the superclass and is also kept here for attribute and
	 * relationship lookups.
	 */
	public RestApi1(RestQueryUtil queryUtil, CommonApi common, RestConverter convert, PropertySifter sift)
	{
		super(common);
		this.sift = sift;
		this.convert = convert;
		this.common = common;
		this.queryUtil = queryUtil;
	}

	@Override
	public RestCr showCr(UserInfo user, String label, Map<String,Map> props, CrProcess cr)
			throws RestException
	{
		PropertySifter.Sifted sifted = sift.expandAndSift(props, cr);
		// The sifted attribute names are translated to Synergy names here, because the fetched
		// FormData is keyed by Synergy attributes.
		FormData formData = common.getAttributes(user, label, RenameProperties.V1.toSynergy(sifted.underlyingAttributes()), cr);
		RestCr result = convert.asRestCr(user, formData, sifted.attributeAndUserProps(), cr);
		return fillLinks(user, result, formData, sifted, cr);
	}

	/**
	 * Adds one collection-reference property per sifted link property, using the CR's own label as
	 * the base id; a null property is skipped rather than added.
	 */
	RestCr fillLinks(UserInfo user, RestCr result, FormAttributed formData, 
			PropertySifter.Sifted sifted, CrProcess cr)
			throws RestException
	{
		for(Map.Entry<String,Map> entry : sifted.linkProps().entrySet())
		{
			String synName = entry.getKey();
			Map nestedProps = entry.getValue();
			CollRefProperty property = getCollrefLinks(user, result.label(), synName, nestedProps, cr);
			if (property != null)
				result.addCollRef(property);
		}
		return result;
	}

	/**
	 * Loads the change requests related to baseCrId through the relationship, converts each one
	 * with the same sifted properties and fills its links as well, so nested link properties are
	 * expanded for the related change requests too.
	 */
	@Override
	List<LinkProperty> getLocalLinks(UserInfo user, String baseCrId, String prop, Map<String,Map> props,
			CrProcess cr) throws RestException
	{
		PropertySifter.Sifted sifted = sift.expandAndSift(props, cr);
		String synName = RenameProperties.V1.toSynergy(prop);
		FormData relatedFromData = common.getRelatedFrom(user, baseCrId, synName, RenameProperties.V1.toSynergy(sifted.underlyingAttributes()), cr);
		List<LinkProperty> result = Generic.arrayList();
		for(String label : Collections.list(relatedFromData.enumKeys()))
		{
			FormItem item = relatedFromData.getItem(label);
			RestCr restCr = convert.asRestCr(user, item, sifted.attributeAndUserProps(), cr);
			fillLinks(user, restCr, item, sifted, cr);
			// The reformatted label is used only for the LinkProperty; the RestCr has already been
			// built from the raw key.
			label = formatLocalCrLabel(label, item);
			LinkProperty lp = new LinkProperty("change", prop, restCr, label);
			result.add(lp);
		}
		return result;
	}

	private List<RestCr> fillAllLinks(UserInfo user, List<RestCr> forms, PropertySifter.Sifted sifted, CrProcess cr)
			throws RestException
	{
		List<RestCr> result = Generic.arrayList(forms.size());
		for(RestCr form : forms)
		{
			// No FormData is passed here; fillLinks works from the sifted link properties and the
			// CR label alone.
			result.add(fillLinks(user, form, null, sifted, cr));
		}
		return result;
	}
	
	private Page<RestCr> asRestCrs(UserInfo user, List<CV> items, LinkedHashMap<CV, Integer> scores, Map<String,Map> props, PageInfo pageInfo, CrProcess cr)
			throws RestException
	{
		// Paging is done before the bulk fetch, so only the change requests on the current page
		// have their attributes loaded.
		Page<CV> page = Page.getPage(items, pageInfo);
		PropertySifter.Sifted sifted = sift.expandAndSift(props, cr);
		// An empty page gets an empty FormData, so the bulk service call is skipped.
		FormData formData = page.results().isEmpty() ? new FormData()
			: ServiceLocator.commonApi().getBulkCrAttributes(user,
			page.results(), RenameProperties.V1.toSynergy(sifted.underlyingAttributes()), cr);
		List<RestCr> restCrs;
		// Scores exist only for full-text searches; when present they are written into each result
		// under the oslc_cm:score property.
		if (scores == null)
		{
			restCrs = convert.asRestCrs(user, page.results(), formData, sifted.attributeAndUserProps(), cr);
		}
		else
		{
			restCrs = convert.asRestCrsWithScores(user, page.results(), formData, scores,
				sifted.attributeAndUserProps(), cr, "oslc_cm:score");
		}
		// The page keeps its paging data but now holds the converted, link-filled change requests
		// instead of the CV keys.
		return page.swapResults(fillAllLinks(user, restCrs, sifted, cr));
	}

	public Page<RestCr> queryCrsWithSynergyQuery(UserInfo user, String synergyQuery, Map<String,Map> props, PageInfo pageInfo, Date changedSince, CrProcess cr)
			throws RestException
	{
		List<CV> crs = queryUtil.doSynergyQuery(user, synergyQuery, null/*query for all*/, changedSince, cr);
		return asRestCrs(user, crs, null, props, pageInfo, cr);
	}

	public Page<RestCr> queryCrsWithSimpleQuery(UserInfo user, String simpleQueryStr, Map<String,Map> props, PageInfo pageInfo, Date changedSince, CrProcess crProcess)
			throws RestException
	{
		Query simpleQuery = SimpleQueryParser.parse(simpleQueryStr);
		LinkedHashMap<CV, Integer> scores = null;
		List<CV> crs;
		// A query that mentions oslc_cm:searchTerms becomes a full-text search, which ignores
		// changedSince and the process. The results follow the insertion order of the scores map.
		if (simpleQuery.getDistinctPropertyNames().contains("oslc_cm:searchTerms"))
		{
			scores = queryUtil.doFullTextSearch(user, simpleQuery);
			crs = Generic.arrayList(scores.keySet());
		}
		else 
			crs = queryUtil.doSimpleQuery(user, simpleQuery, changedSince, crProcess);
		return asRestCrs(user, crs, scores, props, pageInfo, crProcess);
	}

	public CollRefProperty getCollrefLinks(UserInfo user, String baseCrId, String synName, Map<String,Map> props, CrProcess cr)
			throws RestException
	{
		List<LinkProperty> links = getLinks(user, baseCrId, synName, props, cr, RenameProperties.V1);
		return new CollRefProperty("change", synName, RestUrls.forCollRef(user, baseCrId, synName), links);
	}

	public void addLinks(UserInfo user, String baseCrId, String property, List<Link> links, CrProcess cr)
			throws RestException
	{
		String synName = RenameProperties.V1.toSynergy(property);
		AttributeDefinition attributeDef = cr.getAttributeDef(synName);
		// Checks run in order: a private attribute gives 403, a relationship is linked locally, a
		// remote-link attribute is linked remotely, and any other attribute gives 409.
		if (PropertySifter.isPrivateAttributeDef(attributeDef))
			throw new RestException(HttpServletResponse.SC_FORBIDDEN, PTUtility.getStringProvider().getResourceString("reservedPropertyX", property));
		else if (attributeDef.isRelationship())
		{
			addLocalLinks(user, baseCrId, synName, links);
		}
		else if (attributeDef.isRemoteLink())
		{
			addRemoteLinks(user, baseCrId, synName, links, RenameProperties.V1, cr);
		}
		else
			throw new RestException(HttpServletResponse.SC_CONFLICT, PTUtility.getStringProvider().getResourceString("propertyXNotLink", property));
	}
	
	/**
	 * Merges by removing the existing links equal to the new ones and then appending the new ones,
	 * so the replacements end up last. For example, existing [A, B] plus [B, C] gives [A, B, C],
	 * and the full list is then written back.
	 */
	void addRemoteLinks(UserInfo user, String baseCrId,
			String property, List<Link> links, RenameProperties renameProperties, CrProcess cr) throws RestException
	{
		List<Link> allLinks = getRemoteLinksNoProperties(user, baseCrId, property, renameProperties, cr);
		allLinks.removeAll(links);
		allLinks.addAll(links);
		replaceRemoteLinks(user, baseCrId, property, allLinks);
	}

	/**
	 * Compares by URL only, so every stored link with that URL is removed. The remaining list is
	 * written back even when nothing matched.
	 */
	public void removeRemoteLinks(UserInfo user, String baseCrId,
			String property, Link linkToDelete, CrProcess cr) throws RestException
	{
		List<Link> allLinks = getRemoteLinksNoProperties(user, baseCrId, property, RenameProperties.V1, cr);
		for (Iterator<Link> it = allLinks.iterator(); it.hasNext();)
		{
			Link link = it.next();
			if (link.getUrl().equals(linkToDelete.getUrl()))
				it.remove();
		}
		replaceRemoteLinks(user, baseCrId, property, allLinks);
	}
}
