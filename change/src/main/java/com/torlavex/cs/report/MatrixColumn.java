package com.torlavex.cs.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is used to represent a MatrixColumn. It has three attributes
 * Matrix attribute name, attribute value and attribute type. Every time
 * a new MatrixColumn is created, it stores the column specific cvids in 
 * a cvidList ArrayList<String>.
 */
public class MatrixColumn  implements Comparable<MatrixColumn>
{
	private String attributeName;
	private String attributeValue;   //attribute value of cell under column
	private String attributeWebType;
	/**
	 * One cvid string per matching row. Duplicates are not filtered.
	 */
	private List<String> cvidList = new ArrayList<String>();
	
	/**
	 * Creates a new matrix column.
	 */
	public MatrixColumn(QueryResultsAttribute attr) 
	{
		this.attributeName = attr.getName();
		this.attributeValue = attr.getValue();
		this.attributeWebType = attr.getWebType();
		// The first cvid comes from the creating attribute. The string constructor starts with an
		// empty list.
		this.cvidList.add(String.valueOf(attr.getCvid()));
	}

	/**
	 * Creates a new matrix column of the given name, value and type.
	 */
	public MatrixColumn(String attName, String attValue, String attType) 
	{
		attributeName = attName;
		attributeValue = attValue;
		attributeWebType = attType;
	}
	
	/**
	 * Returns list size of the column.
	 */
	public int getSize()
	{
		return cvidList.size();
	}
	
	/**
	 * Returns the cvidList which contains all cvids of particular column.
	 * 
	 * @return cvidList of the column
	 */
	public List<String> getCvidList()
	{
		// Sorts the backing list in place as strings, so "10" comes before "9". Later calls to
		// getCvidListAsString see this order, and the returned view shows later updates.
		Collections.sort(cvidList);
		return Collections.unmodifiableList(cvidList);
	}
	
	/**
	 * Returns all cvids of a particular column as a string ( separated by | )
	 * 
	 * @return all cvids of a particular column as a String
	 */
	public String getCvidListAsString()
	{
		// Reserves about 7 characters per cvid. For three cvids the result looks like "12|34|5".
		StringBuilder cvidString = new StringBuilder(cvidList.size() * 7);
		int size = cvidList.size();
		for (int i = 0; i < size; i++)
		{
			cvidString.append(cvidList.get(i));
			if(i+1 < size)
			{
				cvidString.append("|");
			}
		}
		return cvidString.toString();
	}
	
	/**
	 * Updates cvid list for the column.
	 * 
	 */
	public void update(QueryResultsAttribute attr)
	{
		// Only attributes whose value equals this column's value are added. A null column value
		// throws NullPointerException here.
		if (attributeValue.equals(attr.getValue()))
			cvidList.add(String.valueOf(attr.getCvid()));
	}
	
	
	/**
	 * Returns Matrix attribute name of this column.
	 * 
	 * @return Matrix attribute name of this column
	 */
	public String getAttributeName() 
	{
		return attributeName;
	}

	/**
	 * Returns Matrix attribute value of this column.
	 * 
	 * @return Matrix attribute value of this column
	 */
	public String getAttributeValue() 
	{
		return attributeValue;
	}
	
	/**
	 * Returns Matrix attribute web type of this column.
	 * 
	 * @return Matrix attribute web type of this column.
	 */
	public String getAttributeWebType() {
		return attributeWebType;
	}

	/**
	 * Implements the compareTo of Comparable Interface.
	 */
	public int compareTo(MatrixColumn arg0)
	{
		String tempVal  = this.attributeValue;	
		String tempVal2 = arg0.getAttributeValue();
		
		// Orders columns by attribute value, case-sensitively. Name and type play no part.
		return(tempVal.compareTo(tempVal2));
	}
}
