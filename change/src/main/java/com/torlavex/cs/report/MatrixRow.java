/*
 * Holds one report row, identified by the row attribute's name, value and web type. It keeps one
 * column per distinct column value seen and a cvid entry for every result filed through update.
 * The report reorders and pads its columns through addColumn and removeColumn. Rows order by raw
 * value.
 */
package com.torlavex.cs.report;

import java.util.ArrayList;
import java.util.List;

public class MatrixRow implements Comparable<MatrixRow>
{
	private String attributeName;
	private String attributeValue;
	private List<MatrixColumn> columnList;
	private String attributeWebType; 
	/**
	 * Gets one entry per update call with no duplicate check, so getSize counts results, not
	 * distinct cvids.
	 */
	private List<String> allCvids;
	
	public MatrixRow(QueryResultsAttribute rowAttribute, QueryResultsAttribute columnAttribute)
	{
		this.columnList = new ArrayList<MatrixColumn>();
		this.allCvids = new ArrayList<String>();
		this.attributeName = rowAttribute.getName();
		this.attributeValue = rowAttribute.getValue();
		this.attributeWebType = rowAttribute.getWebType();	
		
		update(columnAttribute);
	}
	
	public int getSize()
	{
		return this.allCvids.size();
	}
	
	public String getCvidListAsString()
	{
		StringBuilder cvids = new StringBuilder(this.allCvids.size() * 7);
		int listSize = this.allCvids.size();
		
		for (int i = 0; i < listSize; i++)
		{
			cvids.append(this.allCvids.get(i));
			
			if ((i+1) < listSize)
				cvids.append("|");
		}
		
		return cvids.toString();
	}
	
	public String getAttributeName()
	{
		return this.attributeName;
	}
	
	public String getAttributeValue()
	{
		return this.attributeValue;
	}
	
	/**
	 * Matches columns on the raw value with case-sensitive equals. A match absorbs the attribute;
	 * otherwise a new column is appended. Either way the cvid is recorded once.
	 */
	public void update(QueryResultsAttribute columnAttribute)
	{
		boolean found = false;
		MatrixColumn column;
		
		for (int i = 0; i < this.columnList.size(); i++)
		{
			column = this.columnList.get(i);
			
			if (column.getAttributeValue().equals(columnAttribute.getValue()))
			{
				found = true;
				column.update(columnAttribute);
				this.allCvids.add(String.valueOf(columnAttribute.getCvid()));
			}
		}
		
		if (!found)
		{
			column = new MatrixColumn(columnAttribute);
			this.columnList.add(column);
			this.allCvids.add(String.valueOf(columnAttribute.getCvid()));
		}
	}
	
	public void addColumn(MatrixColumn column)
	{
		this.columnList.add(column);
	}
	
	/**
	 * Later columns shift right, which normalize relies on to place columns by index.
	 */
	public void addColumn(int index, MatrixColumn column)
	{
		this.columnList.add(index, column);
	}
	
	public void removeColumn(int index)
	{
		this.columnList.remove(index);
	}
	
	public String getAttributeWebType()
	{
		return this.attributeWebType;
	}
	
	/**
	 * Uses case-sensitive String.compareTo, so "B" sorts before "a".
	 */
	@Override
	public int compareTo(MatrixRow compareRow)
	{
		return this.attributeValue.compareTo(compareRow.getAttributeValue());
	}
	
	public List<MatrixColumn> getMatrixColumns()
	{
		return this.columnList;
	}

}
