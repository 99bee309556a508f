package com.torlavex.cs.wslet;

import com.torlavex.cs.XmlException;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.request.CanceledException;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ChartDataset;
import com.torlavex.cs.util.ChartProvider;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cs.util.date.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This Wslet generates a date-based analysis chart for a query result set.  
 * The Wslet takes as input a 
 * query result set and various user options.  The Wslet picks a specific
 * date field and produces a
 * chart in which the x-axis represents that date field in intervals (months, 
 * weeks, days, etc) and the y-axis represents the count of issues.  The chart
 * can break issues down by an additional attribute such as assignee.
 */
public class CSChartSingleDateTrend extends Wslet
{
    // Logging service.
    static final Logger log = Logger.getLogger(CSChartSingleDateTrend.class);    

    // Keeping track of errors.
    private PTError ptError;

    /* The request's query data object */
    private QueryData queryData;

    /* Arguments passed in via the XML document */
    private String height;
    /**
     * height and width stay strings until produceChart parses them with Integer.parseInt.
     */
    private String width;
    private Date beginDate;
    private Date endDate;
    private String interval;
    private String chartType;
    private String dateAttr;
    private String attrName;
    private String attrType;
    /**
     * The Other label is only ever added to attrValuesList, never to this set.
     */
    private HashSet<String> attrValuesSet;      //For speedy lookup of attribute values
    private ArrayList<String> attrValuesList;   //The attributes values, in the user's order
    private boolean breakdown = false;
    private boolean countOther = false;
    
    /**
     * Interval label to (series name to count). Every label gets an entry as the cursor passes it.
     */
    Map<String,Map<String,Number>> dualDatasetMap;
    ChartDataset<String,Number> dataset;

    private static final String NO_BREAKDOWN_VALUE = PTUtility.getSystemData().getResourceString("java0349");
    private static final String OTHER_VALUE = PTUtility.getSystemData().getResourceString("java0345");

    private static final String TAG_HEIGHT = "HEIGHT";
    private static final String TAG_WIDTH = "WIDTH";
    private static final String TAG_BEGIN_DATE = "BEGIN_DATE";
    private static final String TAG_END_DATE = "END_DATE";
    private static final String TAG_INTERVAL = "INTERVAL";
    private static final String TAG_CHART_TYPE = "CHART_TYPE";
    private static final String TAG_DATE_ATTRIBUTE = "DATE_ATTRIBUTE";
    private static final String TAG_ATTRIBUTE = "ATTRIBUTE";
    private static final String TAG_NAME = "NAME";
    private static final String TAG_TYPE = "TYPE";
    private static final String TAG_COUNT_OTHER = "COUNT_OTHER";
    private static final String TAG_VALUES = "VALUES";
    private static final String TAG_VALUE = "VALUE";

    // Contains a reference to the XML document passed in.
    private XmlMgrBase xmlDoc = null;

    // The request ID we're processing.
    private LongRequest longRequest;    

    //Need the user info for generating a chart
    private UserInfo userInfo;


    /**
     * The main logic of this wslet.
     *
     * @return The chart file.
     */
    public String doRun()
    {
        try
        {
            this.initializeMyself();
            this.sortQuery();
            this.createFrequencyTable();
            
            return this.produceChart();
        }
        catch (XmlException ex)
        {
            log.info("CSChartSingleDateTrend: Failed to parse XML: " + ex);
            this.ptError.setReportError(PTUtility.getSystemData().getResourceString("java0346"));
            return null;

        }
        catch (CanceledException ex)
        {
            return null;
        }
        catch (Exception ex)
        {
            log.info("CSChartSingleDateTrend: Could not create chart: " + ex);
            this.ptError.setReportError(PTUtility.getSystemData().getResourceString("java0347", ex.getMessage()));
            return null;
        }
    }

    // Set up global, important items.
    private void initializeMyself() throws XmlException
    {
    	// Recreated on every run so nothing carries over between runs.
    	this.attrValuesSet = new HashSet<String>();
    	// Store a list to maintain the order of the attributes values
    	this.attrValuesList = new ArrayList<String>();
    	this.dualDatasetMap =  Generic.<String,Map<String,Number>>hashMap();
    	this.dataset = new ChartDataset<String,Number>();
    	
    	// Get PT Error object
        ptError = (PTError) this.getGlobalParam("PT_ERROR");

        // Get query data.
        this.queryData = (QueryData) this.getGlobalParam("QUERY_DATA");

        // Get the XML document.
        this.xmlDoc = (XmlMgrBase) this.getGlobalParam("XML_CONTENT");

        // Get the request we're processing
        String requestID = (String) this.getGlobalParam("long_request_id");
        // Without a request ID, longRequest stays null and checkForCancel never throws.
        if (null != requestID)
        {
            this.longRequest = RequestTracker.instance().getActiveRequest(requestID);
        }

        // Load all of our chart parameters (period, interval, etc).
        this.loadChartArgs();

    }

    /**
     * Will check if this request was canceled and throw an exception if so.
     * @throws CanceledException 
     */
    public void checkForCancel() throws CanceledException
    {
        // Only a request registered with RequestTracker can be canceled.
        if (null != this.longRequest && this.longRequest.isCanceled())
        {
            throw new CanceledException(
                    PTUtility.getSystemData().getResourceString("xCanceled", this.longRequest.getName()));
        }
    }

    /**
     * Loads up the arguments for this Wslet and stores them in protected member
     * variables.
     */
    private void loadChartArgs() throws XmlException
    {
        String tmp;

        CsDateFormat dateFormat = new CsDateFormat(PTUtility.getSystemData().GetQueryDateFormat());
        // Any failure below, including a missing document or an unparsable date, is rethrown as
        // XmlException, so doRun reports it as a parse error.
        try
        {
            if (this.xmlDoc == null)
            {
                throw new Exception("XML Document was null--Please make sure XML_CONTENT was submitted.");
            }
            Node rootElem = this.xmlDoc.getDocument().getDocumentElement();
            this.height = XmlMgrBase.getElementValue(
                    XmlMgrBase.getElementByTagName(rootElem, "HEIGHT"), true);
            this.width = XmlMgrBase.getElementValue(
                    XmlMgrBase.getElementByTagName(rootElem, "WIDTH"), true);

            tmp = XmlMgrBase.getElementValue(
                    XmlMgrBase.getElementByTagName(rootElem, "BEGIN_DATE"), true);
            String tmpEndDate = XmlMgrBase.getElementValue(
                    XmlMgrBase.getElementByTagName(rootElem, "END_DATE"), true);
            this.interval = XmlMgrBase.getElementValue(
                    XmlMgrBase.getElementByTagName(rootElem, "INTERVAL"), true);
            this.chartType = XmlMgrBase.getElementValue(
                    XmlMgrBase.getElementByTagName(rootElem, "CHART_TYPE"), true);
            this.dateAttr = XmlMgrBase.getElementValue(
                    XmlMgrBase.getElementByTagName(rootElem, "DATE_ATTRIBUTE"), true);
            // Both dates use the system's query date format.
            this.beginDate = dateFormat.parse(tmp);
            this.endDate = dateFormat.parse(tmpEndDate);
            
            loadAttrArgs(XmlMgrBase.getElementByTagName(rootElem, "ATTRIBUTE"));
        }
        catch (Exception e)
        {
            throw new XmlException("Unable to parse XML document: " + e);
        }

    }

    /**
     * Loads the optional attribute breakdown parameters into members.
     * @param attrElem <ATTRIBUTE> tag, or null
     */
    private void loadAttrArgs(Node attrElem) throws Exception
    {
        if (this.xmlDoc == null)
        {
            throw new Exception("XML Document was null--Please make sure XML_CONTENT was submitted.");
        }

        // No breakdown: every item is counted under the single NO_BREAKDOWN_VALUE series.
        if (attrElem == null)
        {
            // Null attribute element means create a frequency table without a breakdown.
            this.attrValuesList.add(NO_BREAKDOWN_VALUE);
            this.attrValuesSet.add(NO_BREAKDOWN_VALUE);
            this.breakdown = false;
        }
        else
        {
            // The ATTRIBUTE exists so we are creating
            // breakdown tables based on the attribute.
            this.breakdown = true;

            // Get the attribute's name.
            this.attrName = XmlMgrBase.getElementValue(
                                XmlMgrBase.getElementByTagName(attrElem, TAG_NAME), true);

            // Get the attribute's type.
            this.attrType = XmlMgrBase.getElementValue(
                    XmlMgrBase.getElementByTagName(attrElem, TAG_TYPE), true);

            // Only the text "true", in any case, turns on the Other series.
            this.countOther = XmlMgrBase.getElementValue(
                    XmlMgrBase.getElementByTagName(attrElem, TAG_COUNT_OTHER), true).
                    equalsIgnoreCase("true");

            // Load the attribute values--these will be used to create frequency table.
            Node valuesElem = XmlMgrBase.getElementByTagName(attrElem, TAG_VALUES);
            NodeList valueElemList = XmlMgrBase.getChildElementsByTagName(valuesElem, TAG_VALUE);
            int len = valueElemList.getLength();

            for (int i = 0; i < len; i++)
            {
                // A repeated value appears once in the set but every time in the list.
                String val = XmlMgrBase.getElementValue(valueElemList.item(i), true);
                this.attrValuesSet.add(val);
                this.attrValuesList.add(val);
            }
            // Add the 'Other' value after all of the user's values have been added
            if (this.countOther)
            {
            	// Added last so Other follows the user's values. It is not added to the set, so
            	// membership tests still treat Other as unlisted.
            	this.attrValuesList.add(OTHER_VALUE);
            }
        }
    }

    /**
     * Get sorting instructions for this Wslet.  These instructions are given
     * to the QueryData.sort() method in the form <attr_name>:<type>:A, one
     * entry per attribute, separated by the system delimiter.
     *
     * @return The sorting instructions.
     */
    private String getSortingInstructions()
    {
        /* Sort by the date attribute first, then...if a breakdown is
         * requested, by the breakdown attribute.  Sort all fields in ascending order.
         */
        String attr = this.dateAttr + ":" + this.interval
            + ":"
            + "A";

        // Example: with no breakdown this is just <dateAttr>:<interval>:A.
        if (!this.breakdown)
        {
            return attr;
        }

        return attr + PTUtility.getSystemData().GetDelimiter()
                + this.attrName + ":" + this.attrType
                + ":"
                + "A";
    }

    /**
     * Sort the query result set by the date attribute and, if requested,
     * the breakdown attribute.
     */
    private void sortQuery() throws CanceledException
    {
        this.checkForCancel();

        ConfigEntry sortData = new ConfigEntry();
        sortData.SetType(17);
        sortData.SetSortOrderInfo("", this.getSortingInstructions(), PTUtility.getSystemData().GetDelimiter());

        this.queryData.setSortingData(sortData);
        // createFrequencyTable relies on this ascending date order: its cursor only moves forward.
        this.queryData.sort();
    }    
    
    /**
    * Creates a frequency table based on the projected dual datasets and 
    * intervals specified by the user.  Each interval is, by
    * default, filled with 0 values and it is incremented for every
    * query item whose date falls into that interval.
    */
   
  private void createFrequencyTable() throws CanceledException
   {
	   // All label creation, comparison and stepping below use this single time unit.
	   int timeUnit = DateUtils.strDateUnitToInt(this.interval);
	   Set yAxisValues = new TreeSet();
	   // Insertion order is kept, and labels are added while the cursor moves forward, so
	   // categories come out in chronological order.
	   Set xAxisValues = new LinkedHashSet();

	   String lastAttr = null;
	   Date lastDate;
	   Date cursorDate = this.beginDate;
	   // Rest will be set in first iteration inside while loop
       String dateLabel="";

       try 
       {
    	   lastAttr = null;
    	   QueryItem firstItem = this.queryData.getItem(0);
    	   if (firstItem == null)
    	   {
    		   this.dataset.setCategory(Generic.<String>arrayList());
    		   return;
    	   }
    	   if (this.breakdown)
			{
			   lastAttr = firstItem.getOrCreateAttribute(this.attrName).getValue();
			}
    	   
    	   // add the date of the first attribute
		   lastDate = firstItem.getOrCreateAttribute(this.dateAttr).getDate();
		   if (DateUtils.compare(lastDate, cursorDate, timeUnit) < 0)
		   {
			   cursorDate = lastDate;
		   }
		   if (lastAttr != null)
		   {
			   yAxisValues.add(lastAttr);
		   }
		   
		   // increment a begin date cursor until it matches the last date
		   while(DateUtils.compare(cursorDate, lastDate, timeUnit) <= 0)
		   {
			   dateLabel = DateUtils.formatDateByUnit(cursorDate, timeUnit);
			   // add this entry to the xAxis values or dates axis
			   xAxisValues.add(dateLabel);
			   if (this.dualDatasetMap.get(dateLabel)==null)
			   {
				   // fill the map with a dummy series (HIDDEN_SERIES for that date)
				   // this ensures the category x axis still has all the entries even if
				   // all the actual series have the same value
				   Map map = Generic.<String,Number>hashMap();
				   // Placeholder so the label has a map and stays on the x axis even before any
				   // real series has a count there.
				   map.put("HIDDEN_SERIES",0.0);
				   this.dualDatasetMap.put(dateLabel,map);
			   }
			   // increment the cursor date until we match the last date value
			   cursorDate = DateUtils.increment(cursorDate, timeUnit);
			}
		   
		   // count the first item
		   incrementDatasetValue(dateLabel, lastAttr, yAxisValues);
		   
		   QueryItem item;
	       for (int i = 1; (item = this.queryData.getItem(i)) != null; i++)
	       {
	           this.checkForCancel();

	           String attr = null;
	           
	           if (this.breakdown)
        	   {
	               // Get a breakdown attribute.
	               attr = item.getOrCreateAttribute(this.attrName).getValue();
        	   }

	           // Fill in the in between values for the between value of
	           // the previous and the current date on the time unit
	           cursorDate = DateUtils.increment(lastDate, timeUnit);
	           lastDate = item.getOrCreateAttribute(this.dateAttr).getDate();
	           if (attr != null)
	           {
	               yAxisValues.add(attr);
	           }
	           while(DateUtils.compare(cursorDate, lastDate, timeUnit) <= 0)
			   {
				   dateLabel = DateUtils.formatDateByUnit(cursorDate, timeUnit);
				   // add this entry to the xAxis values or dates axis
				   xAxisValues.add(dateLabel);
				   if (this.dualDatasetMap.get(dateLabel)==null)
				   {
					   // fill the map with a dummy series (HIDDEN_SERIES for that date)
					   // this ensures the category x axis still has all the entries even if
					   // all the actual series have the same value
					   Map map = Generic.<String,Number>hashMap();
					   map.put("HIDDEN_SERIES",0.0);
					   this.dualDatasetMap.put(dateLabel,map);
				   }
				   // increment the cursor date until we match the last date value
				   cursorDate = DateUtils.increment(cursorDate, timeUnit);
			   }

	           // now fill in the actual value for the last date
		       incrementDatasetValue(dateLabel, attr, yAxisValues);       
           
	       } // end of query item loop
	       
	       // fill in all the rest values to the end of the period
           cursorDate = DateUtils.increment(lastDate, timeUnit);
	       // Adds empty labels after the last item's interval through endDate.
	       while(DateUtils.compare(cursorDate, this.endDate, timeUnit) <= 0)
		   {
        	   String endDateLabel = DateUtils.formatDateByUnit(cursorDate, timeUnit);
	    	   // add this entry to the xAxis values or dates axis
	    	   xAxisValues.add(endDateLabel);
	    	   if (this.dualDatasetMap.get(endDateLabel)==null)
	    	   {
	    		   // fill the map with a dummy series (HIDDEN_SERIES for that date)
				   // this ensures the category x axis still has all the entries even if
				   // all the actual series have the same value
	    		   Map map = Generic.<String,Number>hashMap();
	    		   map.put("HIDDEN_SERIES",0.0);
	    		   this.dualDatasetMap.put(endDateLabel,map);
	    	   }
	    	   // increment the cursor date until we match the last date value
	    	   cursorDate = DateUtils.increment(cursorDate, timeUnit);
	       }
	       // we need to make sure we replace any user entry that was not in the query result with a 0
	       // do this by iterating over all the members of the y axis values (attributes)
		   for (String attr : (Set<String>) yAxisValues)
		   {
			   // only insert the attributes that we care about
			   // if the dualDatasetMap has some user values
			   if (this.attrValuesList.contains(attr))
			   {
				   for (String yValuesKey : this.dualDatasetMap.keySet())
				   {
					   // take out the dummy value - it is no longer needed at this point
					   this.dualDatasetMap.get(yValuesKey).remove("HIDDEN_SERIES");
					   if (this.dualDatasetMap.get(yValuesKey).get(attr)==null)
					   {
						   // After this, every listed series has a value at every label, so its
						   // list below matches the categories in length.
						   this.dualDatasetMap.get(yValuesKey).put(attr,0.0);
					   }
				   }
			   }
		   }	       

	       // Create ChartDataSet to create a trend chart
           List xAxisValuesList = Generic.<String>arrayList();
           this.dataset.setCategory(xAxisValuesList);
           for(String xAxisValue : (Set<String>) xAxisValues)
           {
        	   xAxisValuesList.add(xAxisValue);
        	   // iterate through the dualDatasetMap and create a dataset
        	   // key is X axis value which will be a unique series on the trend
        	   // value is the map with the values to plot 
        	   for(String name : this.dualDatasetMap.get(xAxisValue).keySet())
        	   {
        		   // create a series list
            	   if (! this.dataset.getValues().containsKey(name))
            		   this.dataset.addValue(name, Generic.<Number>arrayList());
        		   Number value = this.dualDatasetMap.get(xAxisValue).get(name);
            	   ((List) this.dataset.getValues().get(name)).add(value==null?value:value.doubleValue() );
        	   }
           }
           
       }
       catch (CanceledException e)
       {
           throw e;
       }
       
       // now xAxisValues and the dualDatasetMap are used in the chart

   }  
 
  /**
   * Adds one to the count for attr in dateLabel's interval. Also records the series name actually
   * used.
   */
  private void incrementDatasetValue(String dateLabel, String attr, Set<String> yAxisValues)
  {
     // add entries to the yAxsVariable first, before we load up the values like a map
   	  if (this.breakdown)
	   {
   		  // if the attribute is null OR the ATTR is not in the list of user attributes--and Other=false then break
   		  if (this.attrValuesSet.contains(attr) == false)
   		  {
   			  //Check to see if we need to keep track of 'other'
   			  if (this.countOther)
   			  {
   				  attr = OTHER_VALUE;
   				  yAxisValues.add(attr);
   			  }
   			  else
   			  {
   				  // Unlisted values are dropped when Other is not requested.
   				  return;
   			  }
   		  }
   	  }
   	  else
   	  {
   		  attr = NO_BREAKDOWN_VALUE;
   		  yAxisValues.add(attr);
   	  }

	  // Set up a map for the values
	  Number attrValueCount = this.dualDatasetMap.get(dateLabel).get(attr);
	  if(  attrValueCount == null)
	  {
		  // The first hit for a series in an interval starts at 1.0; counts are kept as doubles.
		  this.dualDatasetMap.get(dateLabel).put(attr, 1.0);
	  }
	  else
	  {
		  this.dualDatasetMap.get(dateLabel).put(attr, (attrValueCount.doubleValue() + 1));
	  }
  }
  
  /**
   * Render the chart.
   */
  private String produceChart() throws CanceledException
  {
      this.checkForCancel();

      // Get the user info for generating a chart.
      String token = (String) this.getGlobalParam("token");
      try
      {
          this.userInfo = new CcmApi().GetActiveUserInfo(token);
      }
      catch (CcmApiException ex)
      {
          log.info("CSChartSingleDateTrend: " + ex.getMessage());
          this.ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0356"));
          return null;
      }
   
      // Non-numeric HEIGHT or WIDTH throws NumberFormatException here, which doRun reports as a
      // chart failure.
      return new ChartProvider(this.userInfo, "", Integer.parseInt(this.height), Integer.parseInt(this.width)).createTrendChart(this.chartType, this.dataset);
   }
  
}
