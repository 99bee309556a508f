/*
 * Builds a cross-tabulated report from query results. Each update call files one result under the
 * row whose value matches the row attribute, and that row files it under a column for the column
 * attribute value. After all results are in, normalize gives every row the same columns, in the
 * order getColumnNames returns. It inserts empty columns where a row has no results and fills the
 * per-column totals. Column order comes from compare, which uses the sort info stored by
 * setSorting, so setSorting belongs before normalize.
 */
package com.torlavex.cs.report;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatrixReport implements Comparator
{
	private List<MatrixRow> rowList;
	/**
	 * Keyed by HTML-encoded column value, the same form getColumnNames returns. It stays empty
	 * until normalize runs.
	 */
	private Map<String, MatrixColumnTotal> columnTotals;
	private String columnHeader;
	private String rowHeader;
	
	private String database, colSortInfo, rowSortInfo;
	
	public MatrixReport()
	{
		this.rowList = new ArrayList<MatrixRow>();
		this.columnTotals = new HashMap<String, MatrixColumnTotal>();
		this.database = "";
		this.colSortInfo = "";
		this.rowSortInfo = "";
	}
	
	/**
	 * Rows match on the raw attribute value with case-sensitive equals. A row is added only when
	 * none matches, so each value has at most one row.
	 */
	public void update(QueryResultsAttribute rowAttribute, QueryResultsAttribute columnAttribute)
	{
		boolean found = false;
		MatrixRow row;
		
		// check to see if we already have a row with this row attribute
		for (int i=0; i < this.rowList.size(); i++)
		{
			row = this.rowList.get(i);
			
			// already have a row, update it
			if (row.getAttributeValue().equals(rowAttribute.getValue()))
			{
				found = true;
				row.update(columnAttribute);
			}
		}
		
		// this row doesn't exist so we need to add it
		if (!found)
		{
			row = new MatrixRow(rowAttribute, columnAttribute);
			this.rowList.add(row);
		}
	}
	
	/**
	 * A row counts one entry per update call, so a cvid recorded twice in a row counts twice here.
	 */
	public int getTotal()
	{
		int sum = 0;

		for (int i = 0; i < this.rowList.size(); i++)
		{
			sum += this.rowList.get(i).getSize();
		}
		
		return sum;
	}
	
	public String getAllCvidsAsString()
	{
		StringBuilder cvids = new StringBuilder();
		
		for (int i = 0; i < this.rowList.size(); i++)
		{
			String rowCvids = this.rowList.get(i).getCvidListAsString();
			
			// The separator is added only after something is written. Rows "a" and "b|c" give
			// "a|b|c".
			if (cvids.length() > 0)
				cvids.append("|");
			
			cvids.append(rowCvids);
		}
		
		return cvids.toString();
	}
	
	/**
	 * For each column name in sorted order, scans the row's columns. A match at another index is
	 * removed and reinserted at the name's index. With names [A, B] and a row [B, A], A is found
	 * at 1 and moved to 0, giving [A, B]. Earlier names are already in place, so each move lands
	 * in the right slot.
	 */
	public void normalize()
	{
		MatrixColumnTotal columnTotal;
		
		List colNames = getColumnNames();
		
		for (int row = 0; row < this.rowList.size(); row++)
		{
			MatrixRow currRow = this.rowList.get(row);
			List matrixColumns = currRow.getMatrixColumns();
			
			for (int column = 0; column < colNames.size(); column++)
			{
				String currColumnName = (String)colNames.get(column);
				
				boolean found = false;
				
				for (int colIndex = 0; colIndex < matrixColumns.size(); colIndex++)
				{
					MatrixColumn currColumn = (MatrixColumn)matrixColumns.get(colIndex);

					if (StringUtils.encodeString(currColumn.getAttributeValue(), "HTML").equals(currColumnName))
					{
						found = true;
						// check to see if its in the correct order
						if (colIndex != column)
						{
							currRow.removeColumn(colIndex);
							currRow.addColumn(column, currColumn);
						}
					}
					
					// get the matrix column total
					if (this.columnTotals.containsKey(StringUtils.encodeString(currColumn.getAttributeValue(), "HTML")))
					{
						columnTotal = this.columnTotals.get(StringUtils.encodeString(currColumn.getAttributeValue(), "HTML"));
						columnTotal.update(currColumn.getCvidList());
						this.columnTotals.put(StringUtils.encodeString(currColumn.getAttributeValue(), "HTML"), columnTotal);
					}
					else
					{
						columnTotal = new MatrixColumnTotal(currColumn.getCvidList());
						this.columnTotals.put(StringUtils.encodeString(currColumn.getAttributeValue(), "HTML"), columnTotal);
					}
				}
				
				// add an empty column at the correct index
				if (!found)
				{
					MatrixColumn currColumn = findColumnWithValue(currColumnName);
					currRow.addColumn(column, new MatrixColumn(currColumn.getAttributeName(), currColumn.getAttributeValue(), currColumn.getAttributeWebType()));	
				}
			}	
		}
	}
	
	private MatrixColumn findColumnWithValue(String value)
	{
		MatrixRow currRow;
		
		for (int i = 0; i < this.rowList.size(); i++)
		{
			currRow = this.rowList.get(i);
			List matrixColumns = currRow.getMatrixColumns();
			
			for (int index = 0; index < matrixColumns.size(); index++)
			{
				MatrixColumn currColumn = (MatrixColumn)matrixColumns.get(index);
				
				if (StringUtils.encodeString(currColumn.getAttributeValue(), "HTML").equals(value))
				{
					return currColumn;
				}
				
			}
		}
		
		return null;
	}
	
	/**
	 * Rows are sorted by raw value, case-sensitively, only when no row sort info is set; otherwise
	 * they keep insertion order. The live list is returned.
	 */
	public List<MatrixRow> getMatrixRows()
	{
		if (this.rowSortInfo.length() == 0)
		{
			Collections.sort(this.rowList);
		}
		
		return this.rowList;
	}
	
	public List<String> getRowNames()
	{
		if (this.rowSortInfo.length() == 0)
		{
			Collections.sort(this.rowList);
		}
		
		List rowNames = new ArrayList();
		
		for (int i = 0; i < this.rowList.size(); i++)
		{
			rowNames.add(StringUtils.encodeString(this.rowList.get(i).getAttributeValue(), "HTML"));
		}
		
		return rowNames;
	}
	
	/**
	 * Collects each distinct HTML-encoded value in first-seen order across rows, then sorts with
	 * compare. The sort therefore compares encoded text.
	 */
	public List<String> getColumnNames()
	{
		List columnNames = new ArrayList<String>();
		
		for (int row = 0; row < this.rowList.size(); row++)
		{
			List matrixColumns = this.rowList.get(row).getMatrixColumns();
			
			for (int i = 0; i < matrixColumns.size(); i++)
			{
				MatrixColumn column = (MatrixColumn)matrixColumns.get(i);
				
				if (!columnNames.contains(StringUtils.encodeString(column.getAttributeValue(), "HTML")))
				{
					columnNames.add(StringUtils.encodeString(column.getAttributeValue(), "HTML"));
				}
			}
		}
		
		// sort the list
		Collections.sort(columnNames, this);
		
		return columnNames;
	}
	
	/**
	 * Expects the HTML-encoded value as returned by getColumnNames. Returns null before normalize
	 * runs or for an unknown value.
	 */
	public MatrixColumnTotal getMatrixColumnTotal(String columnValue)
	{
		return this.columnTotals.get(columnValue);
	}
	
	public void setColumnHeader(String columnName)
	{
		this.columnHeader = StringUtils.encodeString(columnName, "HTML");
	}
	
	public String getColumnHeader()
	{
		return this.columnHeader;
	}
	
	public void setRowHeader(String rowName)
	{
		this.rowHeader = rowName;
	}
	
	public String getRowHeader()
	{
		return this.rowHeader;
	}
	
	/**
	 * Only the column sort info drives compare; the row sort info decides whether the row getters
	 * sort. The database is used for listbox lookups.
	 */
	public void setSorting(QueryResults queryResults, String database)
	{
		this.database = database;
		this.colSortInfo = queryResults.getColSortInfo();
		this.rowSortInfo = queryResults.getRowSortInfo();
	}

	private int cmp_string(String s1, String s2)
	{
		int r = 0;
		
		int c = s1.compareToIgnoreCase(s2);

		r = c;
		return r;
	}
	
	/**
	 * If either value is NaN, no branch matches and the pair counts as equal.
	 */
	private int cmp_double(double d1, double d2)
	{
		int result = 0;
		
		if (d1 == d2)
			result = 0;
		else if (d1 > d2)
			result = 1;
		else if (d1 < d2)
			result = -1;
		
		return result;
	}
	
	/**
	 * Ranks values by their listbox position; for example, positions 3 and 1 give 2. If either
	 * value is not in the listbox, the pair is treated as equal. A missing listbox entry or
	 * database also treats the pair as equal.
	 */
	private int cmp_listbox(String s1, String s2, String listboxName)
	{
		ConfigEntry cf = PTUtility.getSystemData().GetListBoxEntry(listboxName);
		
		if ( cf == null )
		{
			return 0;
		}
		
		if ( database == null )
		{
			return 0;
		}
		
		int v1 = cf.GetValuebyString(database, s1);
		int v2 = cf.GetValuebyString(database, s2);
		
		if ( v1 < 0 || v2 < 0 )
		{
			return 0;
		}
		
		return v1 - v2;
	}
	

	/**
	 * Used by getColumnNames through Collections.sort; a non-String argument fails the cast.
	 */
	@Override
	public int compare(Object o1, Object o2)
	{
		return comparison((String)o1, (String)o2);
	}

	@Override
	public boolean equals(Object o)
	{
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return 0;
	}
	
	/**
	 * Sort info must split into exactly three parts on ':'. Otherwise, as with the initial empty
	 * string, the type stays -1 and the comparison is case-insensitive and ascending. Direction
	 * "A" means ascending; any other text reverses every result. Empty strings sort last when
	 * ascending: "" against "x" gives 1, and -1 when descending.
	 */
	private int comparison(String s1, String s2)
	{
		boolean order = true;
		String [] sd = colSortInfo.split(":");
		
		String col = "";
		int atype = -1;
		int direction = 0;
		
		// sort info has the form name:type:direction
		if (sd.length == 3)
		{
			col = sd[0];
			atype = PTUtility.getSortInt(sd[1]);
			order = (sd[2].equals("A"));
		}

		// A null argument throws here; the exception is swallowed and the typed comparison below
		// runs.
		try 
		{
			int len1 = s1.length();
			int len2 = s2.length();
			
			if ( len1 == 0 && len2 == 0 )
				return 0;
			if ( len1 == 0 && len2 > 0 )
			{
				direction = 1;
				return order?direction:-direction;
			}
			if ( len1 > 0 && len2 == 0 )
			{
				direction = -1;
				return order?direction:-direction;
			}
		} 
		catch (Exception e) 
		{
			// ignore and fall back to the typed comparison
		}
		
		// Type 1 uses the sort info's name as the listbox name. Types 2 to 5 differ only in the
		// two flags passed to parseStrForDouble, and types 6 and 8 use Double.valueOf. A value
		// that fails to parse makes the pair equal.
		double i1 = 0.0;
		double i2 = 0.0;

		// sort type codes as returned by PTUtility.getSortInt
		switch ( atype )
		{
		case 0:
		{
			direction = cmp_string(s1, s2);
		}
			break;
		case 1:
		{
			direction = cmp_listbox(s1, s2, col);
		}
			break;
		case 2:
		{
			try
			{
				i1 = PTUtility.parseStrForDouble(s1, false, true);
				i2 = PTUtility.parseStrForDouble(s2, false, true);
			} 
			catch (NumberFormatException nfe)
			{
				direction = 0;
				break;
			}
			direction = cmp_double(i1, i2);
		}
			break;
		case 3:
		{
			try
			{
				i1 = PTUtility.parseStrForDouble(s1, false, false);
				i2 = PTUtility.parseStrForDouble(s2, false, false);
			} 
			catch (NumberFormatException nfe)
			{
				direction = 0;
				break;
			}
			direction = cmp_double(i1, i2);
		}
			break;
		case 4:
		{
			try
			{
				i1 = PTUtility.parseStrForDouble(s1, true, true);
				i2 = PTUtility.parseStrForDouble(s2, true, true);
			} 
			catch (NumberFormatException nfe)
			{
				direction = 0;
				break;
			}
			direction = cmp_double(i1, i2);
		}
			break;
		case 5:
		{
			try
			{
				i1 = PTUtility.parseStrForDouble(s1, true, false);
				i2 = PTUtility.parseStrForDouble(s2, true, false);
			} 
			catch (NumberFormatException nfe)
			{
				direction = 0;
				break;
			}
			direction = cmp_double(i1, i2);
		}
			break;
		case 6:
		case 8:
		{
			try
			{
				i1 = Double.valueOf(s1);
				i2 = Double.valueOf(s2);
			} 
			catch (NumberFormatException nfe)
			{
				direction = 0;
				break;
			}
			direction = cmp_double(i1, i2);
		}
			break;
		default:
			direction = cmp_string(s1, s2);
		}

		return order?direction:-direction;
	}
}
