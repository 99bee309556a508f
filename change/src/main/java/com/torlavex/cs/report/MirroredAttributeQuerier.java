/*
 * Fills in an item's mirrored attributes by running secondary queries. execute groups mirrored
 * attributes that share a query string and type, adds an empty placeholder attribute for each to
 * the item, and runs one query per group. performQuery expands the group's query with the item's
 * identifier, instance and the owner's token. It picks the change request, task or object query
 * and parses each returned row into a ScriptingObject. Rows the user may not read are dropped, and
 * each remaining row's values are appended to the placeholders.
 */
package com.torlavex.cs.report;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.config.MirroredAttribute;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.scripting.Attribute;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ScriptingObject;
import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

@Version("%full_filespec: MirroredAttributeQuerier.java,10:java:W#1 %")
public class MirroredAttributeQuerier
{
	private static final Logger log = Logger.getLogger(MirroredAttributeQuerier.class);
	/**
	 * Splits both the format string and each returned row, so values line up with format entries
	 * by position.
	 */
	private static final String FORMAT_DELIMITER = " \u001C\u001C";	// NOTE: space followed by SEPARATOR_FILE twice
	
	private LongRequest request;
	private String databaseToQuery;
	private List<MirroredAttribute> mirroredAttributes;
	/**
	 * 17 selects problem_number and 18 selects task_number as the identifier; other values give no
	 * identifier.
	 */
	private int parentObjectType;

	public MirroredAttributeQuerier(
			LongRequest request,
			String databaseToQuery,
			List<MirroredAttribute> mirroredAttributes,
			int parentObjectType)
	{
		this.request = request;
		this.databaseToQuery = databaseToQuery;
		this.mirroredAttributes = new ArrayList<MirroredAttribute>(mirroredAttributes);
		this.parentObjectType = parentObjectType;
	}

	/**
	 * processed, compared with equals, ensures each attribute is queried once. Attributes A and B
	 * sharing a query and type, plus C, give two queries: [A, B] and [C].
	 */
	public void execute(QueryItem item)
	{
		// group all the like mirrored attributes together to minimize the number of query calls to make
		List<MirroredAttribute> processed = new ArrayList<MirroredAttribute>(this.mirroredAttributes.size());
		List<MirroredAttribute> mirrored;
		List<String> attributes;
		
		for (MirroredAttribute currMirroredAttr : this.mirroredAttributes)
		{
			if (processed.contains(currMirroredAttr))
			{
				continue;
			}
			
			mirrored = getMirroredAttributesToQueryFor(currMirroredAttr);
			attributes = new ArrayList<String>(mirrored.size());
			
			for (MirroredAttribute mirroredAttr : mirrored)
			{
				// add to be processed array
				processed.add(mirroredAttr);
				
				attributes.add(mirroredAttr.getAttribute());
				// The empty placeholder is what mergeMirroredAttributesIntoResults later appends
				// values to.
				item.addAttribute(new QueryAttribute(mirroredAttr.getName(), "", 1000, this.databaseToQuery, item));
			}

			// The first attribute of the group supplies the query string and type for the whole
			// group.
			performQuery(item, currMirroredAttr, attributes);
		}
	}

	private void performQuery(QueryItem item, MirroredAttribute mirroredAttr, List<String> attributes)
	{
		String queryString = getQueryString(item, mirroredAttr);
		GroupSecurity aclSecurity = getGroupSecurity(mirroredAttr);
		String format = getFormatString(attributes, aclSecurity);
		
		PTError error = new PTError();
		ChangeApi api = new ChangeApi(error);
		JApiCSQuery result = null;
		
		// An attribute of none of the three types leaves the placeholders empty.
		if (mirroredAttr.isForChangeRequests())
			result = api.ccmCRCVQuery(this.request, this.databaseToQuery, queryString, format, "1000");
		else if (mirroredAttr.isForTasks())
			result = api.ccmTaskCVQuery(this.request, this.databaseToQuery, queryString, format, "1000");
		else if (mirroredAttr.isForObjects())
			result = api.ccmObjectCVQuery(this.request, this.databaseToQuery, queryString, format, "1000");
		else
			return;
		
		result.interrogateErrorResults(error, true);
		
		// A max-query or syntax error becomes a ChangeRuntimeException, with a resource message
		// naming the query and attribute.
		if (error.isMaxQueryError() || error.isSyntaxError())
		{
			String errorMsg = PTUtility.getSystemData().getResourceString("mirroredQuerySyntaxError", queryString, mirroredAttr.getName());
			throw new ChangeRuntimeException(errorMsg);
		}
		
		String[] returnedValues = result.ret_str.getValue();
		
		// When the string results and cv results differ in length, nothing is merged and the
		// placeholders stay as they are.
		if (returnedValues.length != result.ret_cvs.getValue().length)
		{
			if (log.isDebugEnabled())
			{
				log.error("Mirrored attribute look up failed to return successfully.");
			}
			return;
		}

		List<ScriptingObject> returnedObjects = new ArrayList<ScriptingObject>(returnedValues.length);
		
		if (returnedValues.length > 0)
		{
			for (int i = 0; i < returnedValues.length; i++)
			{
				// parse returned string
				Vector<String> values = PTUtility.parseValues(returnedValues[i], FORMAT_DELIMITER);
				Map<String, Attribute> attributeMap = new HashMap<String, Attribute>();
				Iterator<String> valIter = values.iterator();
				Vector<String> attrs = PTUtility.parseValues(format, FORMAT_DELIMITER);
				int index = 0;
				
				while (valIter.hasNext())
				{
					String value = valIter.next();
					
					if (StringUtils.valueIsEmty(value))
					{
						value = "";
					}

					// lose the '%' in front of returned attribute
					String attrName = attrs.get(index).substring(1);
					
					index++;
					
					AttributeEntry attrEntry = PTUtility.getSystemData().getAttributeEntry(attrName);
					
					// Extended-text values are converted to HTML before being stored.
					if (attrEntry != null && attrEntry.webTypeEquals("CCM_EXTENDED_TEXT"))
					{
						value = ExtendedTextMgr.fromDatabaseString(value).toHtml();
					}
					
					attributeMap.put(attrName, new Attribute(attrName, value));
				}
				
				ScriptingObject scriptObj = new ScriptingObject(attributeMap);
				
				returnedObjects.add(scriptObj);
			}
		}

		// place the new data into structure
		mergeMirroredAttributesIntoResults(item, attributes, new ArrayList<ScriptingObject>(removeNonAclReadables(returnedObjects, aclSecurity)), mirroredAttr.getQueryString());
	}

	/**
	 * Values are appended in result order, joined by each attribute's delimiter. Values "x" then
	 * "y" with delimiter "," give "x,y". An empty first value leaves prev empty, so "" then "y"
	 * gives "y".
	 */
	private void mergeMirroredAttributesIntoResults(QueryItem item, List<String> attributes, List<ScriptingObject> returnedObjects, String queryString)
	{
		Iterator<ScriptingObject> objectIter = returnedObjects.iterator();
		Iterator<String> attrIter;
		
		while (objectIter.hasNext())
		{
			ScriptingObject object = objectIter.next();
			
			attrIter = attributes.iterator();
			
			while (attrIter.hasNext())
			{
				String attrName = attrIter.next();
				// Looked up before the rename below, since matching uses the configured attribute
				// name.
				MirroredAttribute mirroredAttr = getMirroredAttrByAttrNameAndQueryString(attrName, queryString);
				
				// identifier attributes are returned as displayname
				if (attrName.equals("problem_number") || attrName.equals("task_number"))
					attrName = "displayname";
				
				Attribute attr = object.getAttribute(attrName);
				
				QueryAttribute queryAttr = item.getAttribute(mirroredAttr.getName());
				String prev = queryAttr.getValue();
				
				if (!"".equals(prev))
					prev += mirroredAttr.getDelimiter();
				
				prev += attr.getValue();
				queryAttr.setValue(prev);
			}
		}
	}

	/**
	 * Works on a copy. When areObjectsReadable reports false, unreadable objects are removed from
	 * the end backward, so removals do not shift indices not yet visited.
	 */
	@SuppressWarnings("unchecked")
	private List<ScriptingObject> removeNonAclReadables(List<ScriptingObject> returnedObjects, GroupSecurity aclSecurity)
	{
		List<ScriptingObject> cloned = new ArrayList<ScriptingObject>(returnedObjects);
		
		// see if any of the returned objects do not pass acl security
		if (aclSecurity.areObjectsReadable(cloned))
			return cloned;
		
		for (int i = (cloned.size() - 1); i >= 0; i--)
		{
			if (!cloned.get(i).isReadable())
				cloned.remove(i);
		}
		
		return cloned;
	}
	
	private GroupSecurity getGroupSecurity(MirroredAttribute mirroredAttr)
	{
		// The second argument follows the attribute's type, in the same order as the query
		// branches in performQuery.
		if (mirroredAttr.isForChangeRequests())
			return new GroupSecurity(this.request.getOwner(), 0);
		else if (mirroredAttr.isForTasks())
			return new GroupSecurity(this.request.getOwner(), 1);
		else  
			return new GroupSecurity(this.request.getOwner(), 2);
	}

	/**
	 * When security is active, adds the ACL attributes, skipping duplicates, so returned rows
	 * carry what the readability check needs. Only the requested attributes are merged afterward.
	 */
	private String getFormatString(List<String> attributes, GroupSecurity aclSecurity)
	{
		List<String> aclAttributes = new ArrayList<String>(attributes);
		
		if (aclSecurity.isSecurityActiveForUser())
		{
			for (String aclAttr : aclSecurity.getAclAttributes())
			{
				if (!aclAttributes.contains(aclAttr))
					aclAttributes.add(aclAttr);
			}
		}
		
		return ReportUtils.createAccentFormatString(aclAttributes);
	}
	
	/**
	 * The query is expanded with the identifier name and value, the item's instance, the owner's
	 * token and the current date.
	 */
	private String getQueryString(QueryItem item, MirroredAttribute mirroredAttr)
	{
		QueryAttribute identifier = getIdentifier(item);
		RequestParameters params = new RequestParameters();
		
		params.addParameter(identifier.getName(), identifier.getValue());
		params.addParameter("instance", item.getAttribute("instance").getValue());
		params.addParameter("token", this.request.getOwner().getToken());
		
		QueryExpander expander = new QueryExpander();
		
		return expander.expand(mirroredAttr.getQueryString(), new Date(), params.asParamTable());
	}

	/**
	 * The given attribute comes first, followed by every other attribute with the same query
	 * string (case-sensitive) and equal type.
	 */
	private List<MirroredAttribute> getMirroredAttributesToQueryFor(MirroredAttribute mirroredAttr)
	{
		List<MirroredAttribute> attributes = new ArrayList<MirroredAttribute>();
		
		attributes.add(mirroredAttr);
		
		for (MirroredAttribute currMirroredAttr : this.mirroredAttributes)
		{
			if (currMirroredAttr.equals(mirroredAttr))
				continue;
			if (mirroredAttr.getQueryString().equals(currMirroredAttr.getQueryString()) && mirroredAttr.getType().equals(currMirroredAttr.getType()))
				attributes.add(currMirroredAttr);
		}
		
		return attributes;
	}

	private QueryAttribute getIdentifier(QueryItem item)
	{
		QueryAttribute identifier;
		
		if (this.parentObjectType == 17)
			identifier = item.getAttribute("problem_number");
		else if (this.parentObjectType == 18)
			identifier = item.getAttribute("task_number");
		else
			identifier = null;
		
		return identifier;
	}
	
	/**
	 * Matches attribute name and query string case-insensitively. Throws ChangeRuntimeException
	 * when no configured attribute matches.
	 */
	private MirroredAttribute getMirroredAttrByAttrNameAndQueryString(String attrName, String queryString)
	{
		// attribute name passed in for check will have just attribute name
		for (MirroredAttribute mirroredAttr : this.mirroredAttributes)
		{
			if (mirroredAttr.getAttribute().equalsIgnoreCase(attrName) && mirroredAttr.getQueryString().equalsIgnoreCase(queryString))
				return mirroredAttr;
		}
		
		// should never reach here
		throw new ChangeRuntimeException("This shouldn't happen!");
	}
}
