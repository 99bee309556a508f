package com.torlavex.cs.report;

import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.util.ChartDataset;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds the rows of one query, the report column names, error details and sort hints. Chart data
 * is built on request from one column.
 */
public class QueryResults
{
    /**
     * Class used to wrap the dataset generated for the chart.
     */
    private ChartDataset<String, Number> chartDataset;


	private int errorType;
	private String errorMessage;
   	private List<QueryResultsItem> queryResultsItem;
   	private List<String> reportAttributes;
	// This is the column name selected for ad-hoc chart.
	private String adHocChartAttribute;
	// This is the column name for which we should check if that column is part of the report.
	private String attributeToCheck;
	private String rowSortInfo			  = "";
	private String colSortInfo			  = "";
	private String chartSortInfo         = "";

	QueryResults(
		String errorMessage,
		int errorType,
		List<QueryResultsItem> queryResultsItem,
		List<String> reportAttributes,
		String sortedReportAttributes
	)
	{
		this.errorMessage = errorMessage;
		this.errorType = errorType;
		this.queryResultsItem= queryResultsItem;
		this.reportAttributes = reportAttributes;

		// Sort hints are set only for one-column and two-column reports. A null, empty or
		// "NO_ACTION" sort string leaves all three hints as "".
		if (null !=sortedReportAttributes &&
			sortedReportAttributes.length() > 0 && !sortedReportAttributes.equals("NO_ACTION"))
		{
			if(reportAttributes.size() == 1)
			{	// report with one column
				chartSortInfo = getAttrSortInfo ( reportAttributes.get(0), sortedReportAttributes);
			}
			else if(reportAttributes.size() == 2)
			{  	// pivot report
				rowSortInfo = getAttrSortInfo ( reportAttributes.get(0), sortedReportAttributes);
				colSortInfo = getAttrSortInfo ( reportAttributes.get(1), sortedReportAttributes);
			}
		}
	}


	/**
	 * Returns the part of the "|"-separated sort string that belongs to the column. If the name
	 * starts the string, the result is the text before the first "|", or the whole string if there
	 * is no "|". If the name appears later, the result is everything after the first "|". Example:
	 * for "Status ASC|Owner DESC", "Owner" gives "Owner DESC". If the name is not found, the
	 * result is "".
	 */
	private String getAttrSortInfo( String headerDisplayName, String sortedReportAttrs) {

		String sortInfo = "";
		int beginIndex = -1;
		int endIndex = -1;

		if(sortedReportAttrs.indexOf(headerDisplayName) > 0 )
		{ // not first attribute
			beginIndex = sortedReportAttrs.indexOf("|",0)+1;
			endIndex = (sortedReportAttrs).length();
		}
		else if(sortedReportAttrs.indexOf(headerDisplayName) == 0)
		{ // first attibute
			beginIndex = 0;
			endIndex = sortedReportAttrs.indexOf("|",0);
			endIndex = endIndex <0 ? (sortedReportAttrs).length() : endIndex;
		}

		if (beginIndex>=0 && endIndex >0)
			return sortedReportAttrs
					.substring(beginIndex,	endIndex);
		else
			return sortInfo;
	}

	public String getColSortInfo()
	{
		return colSortInfo;
	}

	public String getRowSortInfo()
	{
		return rowSortInfo;
	}

    public List<QueryResultsItem> getQueryResultItems()
	{
        // This is a read-only view, so callers cannot add or remove rows through it.
        return Collections.unmodifiableList(queryResultsItem);
    }

    public List<String> getReportAttributes()
    {
        return Collections.unmodifiableList(this.reportAttributes);
    }
	
	public void setRequestedAttributeName(String attributeName)
	{
		this.attributeToCheck = attributeName;
	}
	
	/**
	 * Returns true only if the name passed to setRequestedAttributeName is one of the report
	 * columns.
	 */
	public boolean isRequestedAttribute()
	{
		if (this.reportAttributes.contains(this.attributeToCheck))
			return true;
		else	
			return false;
	}

    public int getErrorType()
    {
        return this.errorType;
    }

    public String getErrorMessage()
    {
        return this.errorMessage;
    }

    /**
     * A null message and an empty message both count as no error.
     */
    public boolean getHasErrorMessage()
    {
        if (this.errorMessage == null)
            return false;

        return this.errorMessage.length() > 0;
    }


    /**
     * This function provides the Attribute Name 
     * @return Column name that is used for the ad-hoc chart.
     */
    public String getAdHocChartAttribute()
    {
    	if (this.adHocChartAttribute == null)
    		return null;
    	
    	return this.adHocChartAttribute;
    }
	
		
	/**
	 * Builds the ad-hoc chart data from the first report attribute.
	 */
	public void processChartDataAdHoc()
	{
    		// Needs at least one report attribute, because get(0) on an empty list throws.
    		this.adHocChartAttribute = this.reportAttributes.get(0);
    		this.processChartData(this.adHocChartAttribute);
	}



    /** 
     * This function is used to get the chart Dataset.
     * @return  ChartDataset<String, Number>
     */
    public ChartDataset<String, Number> getChartDataset()
    {
        return chartDataset;
    }
    
	
	/**
	 * This function builds the data set which is to be used for display as chart.
	 * @param chartAttribute the column name to generate the chart
	 */
	public void processChartData(String chartAttribute)
	{
		// Counts the rows for each distinct value of the column. A missing cell, a null value or
		// an empty value is counted under the undefined label. A CCM_USER value is counted under
		// its display name. Example: values A, "", A give A=2.0 and undefined=1.0.
		String undefinedString 	= PTUtility.getSystemData().GetChartUndefinedLabel();
		String tempString		= null;
		Map<String,Number> totalRecordsMap		= new LinkedHashMap<String,Number>();
		Number iCount			= null;
		ChartDataset<String, Number> chartDataSet = null;
		for (int index=0; index < this.queryResultsItem.size(); index++){
			QueryResultsAttribute chartAttrib = this.queryResultsItem.get(index).getAttribute(chartAttribute);
			tempString = (chartAttrib == null ? null: chartAttrib.getValue());

			if (tempString == null || tempString.equals(""))
				tempString = undefinedString;
			else 
			{
				if(chartAttrib.getWebType().equals("CCM_USER"))			
					tempString										= LdapCacheService.getUserDisplayName(tempString);
			}

			// find the unique elements of the map and indicate the number of elements by its number of occurrence.
			if (!totalRecordsMap.containsKey(tempString))
				totalRecordsMap.put(tempString, 1);
			else
			{
				// already present: only increase its count.
				iCount = totalRecordsMap.get(tempString);
				// The first occurrence is stored as an Integer and later ones as a Double. Every
				// read goes through doubleValue(), so the mixed types give the same counts.
				totalRecordsMap.put(tempString,	iCount.doubleValue() + 1);
			}
		}
		chartDataSet = new ChartDataset<String,Number>();
		List<String> sValues = Generic.arrayList();
		List<Number> fValues = Generic.arrayList();
		chartDataSet.setCategory(sValues);
		chartDataSet.addValue("", fValues);

		Iterator<String> iterator = null;
		// With a chart sort hint, categories keep the order in which the rows first produced them.
		// Without one, they are sorted by String natural order, which is case-sensitive.
		if (this.chartSortInfo.length() > 0)
		{
			// keep the order in which the values were encountered
			iterator = totalRecordsMap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				sValues.add(key);
				fValues.add(totalRecordsMap.get(key).doubleValue());
			}
		}else{
			// creating temporary set to sort the collection.
			Set<String> sortedSet = new TreeSet<String>(totalRecordsMap.keySet());
			iterator = sortedSet.iterator();
			while(iterator.hasNext()){				
				String tempString1 = iterator.next();
				sValues.add(tempString1);
				fValues.add(totalRecordsMap.get(tempString1).doubleValue());
			}
		}
		// Replaces any earlier dataset, and is assigned only after it is fully built.
		this.chartDataset = chartDataSet;
	}

}
