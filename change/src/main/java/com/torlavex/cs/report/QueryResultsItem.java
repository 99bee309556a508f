/*
 * One row of query results: object type, database, attribute cells in column order, nested related
 * results, modifiable-in value, source database label and bulk id. QueryResultsFactory builds it,
 * and callers get the attributes only through a read-only view.
 */
package com.torlavex.cs.report;

import com.torlavex.cs.ObjectType;

import java.util.Collections;
import java.util.List;

public class QueryResultsItem
{
	private ObjectType objectType;
	private String database;
	private List<QueryResultsAttribute> attributes;
	private QueryResults relatedResults;
	private String modifiableIn;
	private String fromDB;
	
	// "status|cvid" identifier used for bulk modification
	private String bulkID;
	
	QueryResultsItem
	(
		ObjectType objectType, 
		String database,
		List<QueryResultsAttribute> attributes, 
		QueryResults relatedQueryResults, 
		String fromDB,
		String modifiableIn,
		String bulkID
	)
	{
		this.objectType = objectType;
		this.database = database;
		this.attributes = attributes;
		this.relatedResults = relatedQueryResults;
		this.modifiableIn = modifiableIn;
		this.fromDB = fromDB;
		this.bulkID = bulkID;
	}
	
	public ObjectType getObjectType()
	{
		return this.objectType;
	}

	public String getDatabase()
	{
		return this.database;
	}
	
	public String getBulkID()
	{
		return this.bulkID;
	}
	
	public List<QueryResultsAttribute> getAttributes()
	{
		return Collections.unmodifiableList(this.attributes);
	}
	
	/**
	 * A linear search returns the first attribute whose name matches, or null; processChartData
	 * treats null as an undefined value. attributeName must not be null.
	 */
	public QueryResultsAttribute getAttribute(String attributeName)
	{
		for (QueryResultsAttribute attribute : this.attributes)
		{
			if (attributeName.equals(attribute.getName()))
				return attribute;
		}
		return null;
	}
	
	public QueryResults getRelatedResults()
	{
		return this.relatedResults;
	}
	
	public String getModifiableIn()
	{
		return this.modifiableIn;
	}
	
	public String getfromDB()
	{
		return this.fromDB;
	}
	
}
