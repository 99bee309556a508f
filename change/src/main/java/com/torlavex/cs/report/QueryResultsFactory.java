/*
 * Turns QueryData into QueryResults. Each QueryItem has its attributes reordered by the report's
 * own attribute list, or the configured one when none is set. Each attribute is mapped to a
 * QueryResultsAttribute through the system attribute entries, and each item gets a "state|cvid"
 * bulk id. Associated items are converted recursively into nested QueryResults. The sort string
 * given to QueryResults comes from the report parameters at the query object position, or else
 * from the configured sort order.
 */
package com.torlavex.cs.report;

import com.torlavex.cs.ObjectType;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Logger;

final public class QueryResultsFactory 
{
    static final Logger log = Logger.getLogger(QueryResultsFactory.class);    	
	
	private QueryResultsFactory()
	{}

	public static QueryResults getQueryResults(QueryData queryData)
	{
		return createQueryResults(queryData);		
	}
	
	/**
	 * Accepts the queryResults object and returns all possible states in it.
	 * @param queryResults from the query operation
	 * @return a set which contains all states from the results passed
	 */
	public static Set<String> getValidStatesForBulkmodification(QueryResults queryResults)
	{
		// A TreeSet drops duplicate states and returns them in sorted order.
		Set<String> stateSet = new TreeSet<String>();

		for (QueryResultsItem result : queryResults.getQueryResultItems())
		{
			String bulkId = result.getBulkID();
			// Bulk ids come from constructBulkIdString, so they always contain "|"; for example,
			// "open|42" yields "open".
			String state = bulkId.substring(0, bulkId.indexOf("|"));
			
			// Items whose status value is empty are left out of the set.
			if (!state.equals(""))
				stateSet.add(state);
		}

		return stateSet;
	}

	private static QueryResults createQueryResults(QueryData queryData)
	{
		// A null input gives null, so an item whose associated data is null has no related
		// results.
		if (queryData == null)
			return null;

		// create query result items:
		int size = queryData.size();
        List<QueryResultsItem> queryResultItems = new ArrayList<QueryResultsItem>();
        for (int index = 0; index < size; index++)
        	queryResultItems.add(createQueryResultItem(queryData.getItem(index)));
        
		int position	= queryData.getQueryObjectPos();
		String sortedReportAttrs = "";
		String userAttrs 	= "";
		String sortData		= "";
		
		if (position >= 0)
		{
			// Element 1 of the report-parameter entry holds the user's sort attributes, and
			// element 0 holds the attribute list read in createQueryResultItem.
			Vector<Vector<String>> reportParams  = queryData.getReportParams();
			userAttrs 							 = reportParams.elementAt(position).elementAt(1);
		}
		// If the user's sort string is empty or "NO_ACTION", the configured sort order, joined
		// with "|", is used; it stays empty when there is no sorting entry or it returns null.
		if (userAttrs.length() == 0 || userAttrs.equals("NO_ACTION"))
		{
			ConfigEntry entry   = queryData.getSortingData();
			if (entry != null)
			{
				sortData = entry.GetSortOrderList("|");
				if(null != sortData){
					sortedReportAttrs = sortData; 					
				}
			}

		}else{ // used or modified
			sortedReportAttrs = userAttrs;						
		}
		
        // The QueryResults constructor splits sortedReportAttrs into row, column or chart sort
        // info.
        return new QueryResults(queryData.getQueryErrorMessage(), queryData.getQueryError(), queryResultItems, queryData.getReportAttributes(), sortedReportAttrs);
	}

	private static QueryResultsItem createQueryResultItem(QueryItem queryItem)
	{
		ConfigEntry configEntry = queryItem.getParent().getConfigEntry(new PTError());
		String userAttrs 		= null;
		
		ObjectType objectType	= ObjectType.getInstanceOf(queryItem.getParent().getQueryObjectType());
		
		Vector<Vector<String>> reportParams = queryItem.getParent().getReportParams();
		// A negative query object position means there is no report-parameter entry, so the
		// configured attribute list is used.
		int position = queryItem.getParent().getQueryObjectPos();
		userAttrs = "NO_ACTION";
		if (position >= 0)
		{
			Vector<String> reportParamsElement = reportParams.elementAt(position);
			// Element 0 of the report-parameter entry is the user's attribute list for this query
			// object.
			userAttrs   		= reportParamsElement.elementAt(0);
		}
		String database 	= queryItem.getDatabase();
		String fromDB		= ServiceLocator.databaseInfoProvider().getDatabase(database).getLabel();
		if(userAttrs.equals("NO_ACTION")){				
			// Without a user list, the configured attribute list, joined with the system
			// delimiter, sets the order.
			userAttrs		= configEntry.GetAttrsList(PTUtility.getSystemData().GetDelimiter());								
			queryItem.order(userAttrs);									
		}
		else{
			queryItem.order(userAttrs);						
		}
		// This must run after order(), because attributes are read in index order and that order
		// becomes the column order.
		List<QueryResultsAttribute> queryResultsAttributes = createQueryResultsAttributes(queryItem);
		// Associated items go through the same conversion, which builds nested results to any
		// depth.
		QueryResults relatedQueryResults = createQueryResults(queryItem.getAssociated());
				
		return new QueryResultsItem
		(
			objectType, 
			database,
			queryResultsAttributes,
			relatedQueryResults,
			fromDB,
			queryItem.getModifiableIn(),
			constructBulkIdString(queryItem)
		);
	}

	private static String constructBulkIdString(QueryItem queryItem)
	{
		String state = null;
		String bulkIDComposition = "";
		// get the 'status' attribute from the queryItem and cvid from the queryItem. 
		StringBuilder bulkIdString 		= new StringBuilder(""); 
		String statusAttribute = null;
		
		switch (queryItem.getParent().getQueryObjectType())
		{
			case 17:	// this object type keeps its state in 'crstatus'
			{
				statusAttribute = "crstatus";
				break;
			}
			default:
			{
				statusAttribute	= "status";
				break;				
			}
		}
		
		// build the bulkIdString in the format of "status" + "|" + "cvid"
		state =	queryItem.getOrCreateAttribute(statusAttribute).getValue();
		// For example, state "open" and cv 42 give "open|42".
		bulkIDComposition = new StringBuilder().append(state).append("|").append(queryItem.getCv()).toString();
		bulkIdString.append(bulkIDComposition);
		return bulkIdString.toString();
	}
	
	private static List<QueryResultsAttribute> createQueryResultsAttributes(QueryItem queryItem)
	{
		List<QueryResultsAttribute> queryResultsAttributes = new ArrayList<QueryResultsAttribute>();
		// An attribute with no system entry is logged and skipped, so the list can be shorter than
		// attributeCount().
		for (int i = 0, size = queryItem.attributeCount(); i < size; i++)
        {
			try 
			{
				queryResultsAttributes.add(createQueryResultsAttribute(queryItem.getAttribute(i), queryItem.getCv()));
			} catch(IllegalArgumentException iae) 
			{
			    log.info(iae.getMessage());
			}
		}
		return queryResultsAttributes;
	}
	
	private static QueryResultsAttribute createQueryResultsAttribute(QueryAttribute queryAttribute, int cvid)
	{
		AttributeEntry attributeEntry =  PTUtility.getSystemData().getAttributeEntry(queryAttribute.getName());
		// The exception is caught in createQueryResultsAttributes, so the row is still built
		// without this attribute.
		if (attributeEntry == null)
			throw new IllegalArgumentException("Unknown attribute in query results, unable to get CCM_ATTRIBUTE entry for: "+queryAttribute.getName());
		
		return new QueryResultsAttribute(attributeEntry, queryAttribute.getValue(), cvid, queryAttribute.getSpan());
	}
}
