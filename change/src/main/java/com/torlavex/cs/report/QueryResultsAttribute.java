/*
 * Read-only holder for one cell of a query result row: attribute name, display label, value, web
 * type, cvid and a spanning flag. One constructor takes each field directly, and the other copies
 * name, alias and web type from an AttributeEntry.
 */
package com.torlavex.cs.report;

import com.torlavex.cs.config.AttributeEntry;

public class QueryResultsAttribute
{
	private String name;
	private String label;
	private String value;
	private String webType;
	private int cvid;
	private boolean isSpanning;
	
	QueryResultsAttribute(String name, String label, String value, String webType, int cvid, boolean isSpanning)
	{
		this.name = name;
		this.label = label;
		this.value = value;
		this.webType = webType;
		this.cvid = cvid;
		this.isSpanning = isSpanning;
	}

	/**
	 * QueryResultsFactory uses this constructor, passing the raw query value and the cvid of the
	 * owning item.
	 */
	public QueryResultsAttribute(AttributeEntry attributeEntry, String queryUserData, int cvid, boolean isSpanning)
	{
		this.name = attributeEntry.getName();
		this.label = attributeEntry.getAlias(null);
		this.value = queryUserData;
		this.cvid = cvid;
		this.isSpanning = isSpanning;
		this.webType = attributeEntry.getWebType();
	}
	
	public boolean getIsSpanning()
	{
		return this.isSpanning;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getLabel()
	{
		// blank placeholder columns have an empty header
		if(this.name.equals("{BLANK}"))
			return "";
		
		return this.label;
	}
	
	public String getValue()
	{
		return this.value;
	}
	
	public String getWebType()
	{
		return this.webType;
	}
	
	public int getCvid()
	{
		return this.cvid;
	}
}
