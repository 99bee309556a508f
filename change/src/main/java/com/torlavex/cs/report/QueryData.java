/*
 * Holds the rows a query returned, as a list of QueryItem objects, along with the report and query
 * settings that go with them. It puts those rows into sorted order, writes them as XML, builds
 * chart datasets from them and computes report totals. Sorting uses the instance itself as the
 * Comparator and walks the levels of the sortingData entry in turn, so sortingData must be set
 * before sort() is called. The chart and aggregate methods all read the same row list through
 * getItem; for grouped results they keep only the rows that groupByCompare matches against the
 * header row at groupByIndex, so the group-by fields must be set first. The database name used for
 * listbox ordering is looked up once and then kept in the instance.
 */
package com.torlavex.cs.report;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.servlet.XmlBuilder;
import com.torlavex.cs.util.ChartDataset;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.MathUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.Profiler;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cs.util.date.DateUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Logger;

public class QueryData implements Comparator 
{
	private static final Logger log = Logger.getLogger(QueryData.class);
	
	private String                  role;
	private String                  token;
    private String                  defaultToken;
    private String					timestamp;
	private String 					user;
	private String					database;
	/**
	 * Set once the database lookup in cmp_listbox has thrown, so later comparisons in the same
	 * sort do not repeat the lookup for every pair of rows.
	 */
	private boolean					databaseLookupFailed = false;
    private boolean 				merged=false;
	private int 					reportConfigType;
	private int 					queryConfigType;
    private int						queryError;
    private int                     queryObjectType;  //Can be Task, Problem or Object
	/**
	 * Written into the XML header and passed to every item's toXml; it stays -1 from the
	 * constructor until setQueryObjectPos is called.
	 */
	private int     				queryObjectPos;
	private String					queryErrorMessage;
    private String                  queryObjectDef;
	/**
	 * Raw list of QueryItem rows; its order is the row order that sort() rearranges, and every
	 * index given to getItem, groupByIndex included, refers to it.
	 */
	private ArrayList				queryItems;  
	/**
	 * Declared as a raw ArrayList; setReportAttributes stores the caller's list here by reference
	 * after a cast, and getReportAttributes returns that same list.
	 */
	private ArrayList				reportAttributes;

	private String                  reportTitle;
	private String                  reportName;
	private String					topReportName;
	private String					reportFormat;
	private String					queryString;
	private String					originalQueryString;

	private String					queryName;
	private String					incrementSize;
	private String					queriedDatabases;
	
	private Vector					reportParams;

	/**
	 * For each sort level it supplies the attribute name, a type code, a direction string where
	 * "D" means descending, and a unit string. A null entry or one with zero levels makes sort()
	 * do nothing.
	 */
	private ConfigEntry 			sortingData;

	private Date					dateLastRun;
	/**
	 * Filled by setCVIDList or getCVIDList(true) and shrunk by removeCVIDFromList; it is not
	 * updated when rows are added or removed.
	 */
	private CV                      cvs[];
	private ConfigFile				configFile;
	
	/**
	 * Ids listed in the XML header; the field is final, so setOfflineDatabase replaces the
	 * contents rather than the list object.
	 */
	private final List<String> offlineDatabases = Generic.arrayList();
    
    /**
     * Result of the latest processChartData or processGroupChartData call; each call replaces it
     * with a new dataset.
     */
    private ChartDataset<String, Number> chartDataset;

	
	//attributes associated to group by section
	private String groupByAttribute;
	/**
	 * groupByCompare uses this value as the attribute name it reads from both the header row and
	 * the candidate row, while getSubGroupCount reads the attribute named by groupByAttribute
	 * instead.
	 */
	private String groupByAttributeValue;
	/**
	 * Index of the header row that defines the current group; an index outside the list makes
	 * getItem return null, and groupByCompare then returns false for every row.
	 */
	private int groupByIndex;
	/**
	 * Unit string given to DateUtils.strDateUnitToInt when the header attribute has type CCM_DATE,
	 * so two dates fall in the same group when they match at that unit.
	 */
	private String groupBySortType;

    /* All of the supported wrapped number types */
    private Integer [] numbers = { Integer.valueOf(2),
    								 Integer.valueOf(3),
    								 Integer.valueOf(4),
    								 Integer.valueOf(5),
    								 Integer.valueOf(6),
                                     Integer.valueOf(7),
                                     Integer.valueOf(8),
                                     Integer.valueOf(9) };
    /* The set of wrapped types based on the numbers array */
    private Set<Integer> numberFormat  = new HashSet<Integer>(Arrays.asList(numbers));
	
    /* Comparator used by sort() */
	public int compare(Object object1, Object object2)
	{
		// Casts both arguments to QueryItem, so any other argument type throws ClassCastException;
		// the ordering itself comes from comparison and the current sortingData.
		return comparison((QueryItem)object1,(QueryItem)object2);
	}
	
	/**
	 * Returns false for every argument, this instance included, so lookups by equality in
	 * collections never find a QueryData; sorting uses only compare.
	 */
	public boolean equals(Object object)
	{
		return false;
	}
	
	/**
	 * A constant hash stays consistent with equals, which never reports two objects as equal.
	 */
	public int hashCode() //Need it since equals is present.
	{
		return 0;
	}
	
    /**
     * The strings start empty rather than null, so a fresh instance prints empty text for them.
     * database starts null so that the first listbox comparison triggers the user lookup, and -1
     * marks type and position as not yet set.
     */
    public QueryData()
	{
   	    queryError      = 0;  //No errors
   	    reportConfigType = 0;
   	    queryObjectType = -1;
        queryObjectPos  = -1;
   	    queryErrorMessage = "";
   	    queryObjectDef    = "";	
   	    role = "";
   	    token = "";
   	    defaultToken = "";
   	    database= null;
   	    timestamp= "";
   	    user="";
		reportTitle = "";
   	    reportName = "";
		topReportName = "";
		reportFormat = "";
		originalQueryString = "";
   	    queryString = "";
		queryName = "";
		incrementSize = "";
		queriedDatabases = "";
		queryItems = new ArrayList();
		reportAttributes = new ArrayList();
		sortingData = null; 
		dateLastRun = null;
		cvs         = null;
		configFile  = null;
		
		groupByAttribute = null;
		groupByAttributeValue =null;
		groupByIndex=0;
		groupBySortType=null;
	}	

	/**
	 * Clears the list first and then copies, so old ids are dropped even when the new collection
	 * is empty; a null collection makes addAll throw after the clear has already run.
	 */
	public void setOfflineDatabase(Collection<String> databases) {
	    this.offlineDatabases.clear();
	    this.offlineDatabases.addAll(databases);
	}

	/**
	 * Stores the given array itself, not a copy; removeCVIDFromList later swaps in a new array
	 * instead of editing this one.
	 */
	public void setCVIDList(CV[] cvids)
	{
		cvs = cvids;
	}	

	/**
	 * With refresh the cache is rebuilt from the current rows in list order, one CV created from
	 * each item's getCv() value. Without refresh the cached array is returned as it is, which may
	 * be null or out of date.
	 */
	public CV[] getCVIDList(boolean refresh) 
	{
		if (refresh)
		{
			if (cvs!=null)
			{
				cvs=null;
			}
			
			// With no rows the array stays null rather than empty, so a refresh on an empty result
			// hands the caller null.
			int size = this.size();
			if (size > 0)
			{
				cvs = new CV[size];
				
				for(int iterator=0;iterator<size;iterator++)
				{
					int cvid = this.getItem(iterator).getCv();
					cvs[iterator] = new CV(cvid);
				}    
			}
		}
		
		return cvs;
	}
	
	/**
	 * Removes only the first entry whose getCvid() matches and keeps the others in order; nothing
	 * changes when the cache is null or the id is absent. Example: ids 4, 7, 9 with cvid 7 become
	 * 4, 9.
	 */
	public void removeCVIDFromList(int cvid)
	{
		int indexToRemove = -1;
		
		if (cvs==null)
			return;
		
		for (int iterator=0; iterator<cvs.length; iterator++)
		{
			if (cvs[iterator].getCvid()==cvid)
			{
				indexToRemove = iterator;
				break;
			}
		}
		
		if (indexToRemove==-1)
			return;
		
		// The new array is exactly one shorter because the copy below skips exactly one index.
		CV newArray[] = new CV[cvs.length-1];
		int newArrayIterator=0;
		
		for (int iterator=0; iterator<cvs.length; iterator++)
		{
			if (iterator!=indexToRemove)
			{
				newArray[newArrayIterator]=cvs[iterator];
				newArrayIterator++;	
			}
		}
		
		cvs = newArray;
	}
	
    public ConfigFile getConfigFile() {
       return configFile;
    }
    public void setConfigFile(ConfigFile configFile) {
    	this.configFile = configFile;
    }
	public String getQueriedDatabases()
	{
		return queriedDatabases;
	}	
	public void setQueriedDatabases(String list)
	{
		queriedDatabases = list;
	}	
	public String getIncrementSize()
	{
		return incrementSize;
	}
	public void setIncrementSize(String inc_size)
	{
		incrementSize = inc_size;
	}
	
	/**
	 * Builds a multi-line text dump of the fields followed by each item's own toString, each line
	 * ended with PTUtility.Line_Separator.
	 */
	@Override
    public String toString() {
		StringBuilder queryData = new StringBuilder("");

		queryData.append("*** Begin QueryData ***"   + PTUtility.Line_Separator);
		queryData.append("QueryError       : "   + queryError + PTUtility.Line_Separator);
		queryData.append("QueryObjectType  : "   + queryObjectType+ PTUtility.Line_Separator);
		queryData.append("QueryObjectPos   : "   + queryObjectPos + PTUtility.Line_Separator);
		queryData.append("QueryErrorMessage: "   + queryErrorMessage + PTUtility.Line_Separator);
		queryData.append("QueryObjectDef   : "   + queryObjectDef+ PTUtility.Line_Separator);	
		queryData.append("Role             : "   + role+ PTUtility.Line_Separator);
		queryData.append("Token            : "   + token+ PTUtility.Line_Separator);
		queryData.append("Default Token    : "   + defaultToken+ PTUtility.Line_Separator);
		queryData.append("Timestamp        : "   + timestamp+ PTUtility.Line_Separator);
		queryData.append("User             : "   + user+ PTUtility.Line_Separator);
		queryData.append("Database         : "   + database+ PTUtility.Line_Separator);
		queryData.append("ReportTitle      : "   + reportTitle+ PTUtility.Line_Separator);
		queryData.append("ReportName       : "   + reportName+ PTUtility.Line_Separator);
		queryData.append("TopReportName    : "   + topReportName+ PTUtility.Line_Separator);
		queryData.append("ReportFormat     : "   + reportFormat+ PTUtility.Line_Separator);
		queryData.append("OrigQueryString  : "   + originalQueryString+ PTUtility.Line_Separator);
		queryData.append("QueryString      : "   + queryString+ PTUtility.Line_Separator);
		queryData.append("QueryName        : "   + queryName+ PTUtility.Line_Separator);
		queryData.append("QueryName        : "   + dateLastRun+ PTUtility.Line_Separator);
		queryData.append("Size             : "   + size()+ PTUtility.Line_Separator);

		for (int iterator=0;iterator<this.size();iterator++)
		{
			QueryItem queryItem = this.getItem(iterator);								
			queryData.append(queryItem.toString());
		}

		queryData.append("*** End QueryData ***" + PTUtility.Line_Separator);
		return queryData.toString();
	}  
	
	/**
	 * Writes the same document as the String overload, one piece at a time, straight to the
	 * writer; the writer is neither flushed nor closed here.
	 */
	public void toXml(List<String> tableColumns, OutputStreamWriter out) throws IOException
	{
    
		out.write(createXMLHeader());
		
      for (int iterator=0;iterator<this.size();iterator++)
      {
      	QueryItem curItem = this.getItem(iterator);
        out.write(curItem.toXml(queryObjectPos, tableColumns));
      }
		
		// Closes the root element that createXMLHeader leaves open.
		out.write("</");
		out.write("csapi_cquery_data");
		out.write(">");
	}
  
	/**
	 * Between the header and the closing root tag, each item adds its own fragment built from
	 * queryObjectPos and the column list.
	 */
	public String toXml(List<String> tableColumns)
	{
    
		StringBuilder queryData = new StringBuilder(createXMLHeader());
		
       for (int iterator=0;iterator<this.size();iterator++)
	   {
	   		QueryItem curItem = this.getItem(iterator);
	   		queryData.append(curItem.toXml(queryObjectPos, tableColumns));
	   }

		queryData.append("</");
		queryData.append("csapi_cquery_data");
		queryData.append(">");

		return queryData.toString();
	}  

   /**
    * Opens the root element and leaves it open for the caller, then adds the offline-database
    * block, the row count, queryObjectType and queryObjectPos. Example: three rows with type 18
    * and position 0 give size, type and position elements holding 3, 18 and 0 right after the root
    * tag.
    */
   private String createXMLHeader()
   {
	  StringBuilder queryData = new StringBuilder();

	  queryData.append("<");
	  queryData.append("csapi_cquery_data");
	  queryData.append(">");
    
	  queryData.append(offlineDatabasesToXml());
      
	  queryData.append("<");
	  queryData.append("csapi_cobject_vector_size");
	  queryData.append(">");
	  queryData.append(Integer.toString(this.size()));
	  queryData.append("</");
	  queryData.append("csapi_cobject_vector_size");
	  queryData.append(">");

	  queryData.append("<");
	  queryData.append("csapi_cobject_vector_type");
	  queryData.append(">");
	  queryData.append(Integer.toString(queryObjectType));
	  queryData.append("</");
	  queryData.append("csapi_cobject_vector_type");
	  queryData.append(">");

	  queryData.append("<");
	  queryData.append("csapi_cobject_vector_position");
	  queryData.append(">");
	  queryData.append(Integer.toString(queryObjectPos));
	  queryData.append("</");
	  queryData.append("csapi_cobject_vector_position");
	  queryData.append(">");

      return queryData.toString();
   }
   /**
    * Adds nothing to the builder when no database is offline; otherwise each id becomes one
    * XML-encoded element that shows the provider's label, or the raw id when the provider has no
    * entry for it.
    */
   private String offlineDatabasesToXml() {
       DatabaseInfoProvider databases = ServiceLocator.databaseInfoProvider();
       XmlBuilder xml = new XmlBuilder(false);
       if (!this.offlineDatabases.isEmpty()) {
           xml.beginElement("csapi_offline_databases");
           for (String id : this.offlineDatabases) {
               DatabaseEntry database = databases.getDatabase(id);
               String label = (database == null) ? id : database.getLabel();
               xml.simpleElement("csapi_offline_database", 
                   PTUtility.xmlEncode(label, false));
           }
           xml.endElement();
       }
       return xml.toString();
   }

	//This is the driver for the sort function.
	//It optimizes it and then runs Collections.sort
	public boolean sort()
	{ 
		try 
		{
		    // At least one level is needed, because comparison walks sortingData level by level
		    // and optimize reads it without a null check.
		    if (this.getSortingData()!=null)
		    {
		    	if (this.getSortingData().SizeSortOrder()>0)
		    	{
		    		PTUtility.printProfile("Start Optimizing Sort...",2);
		    		Profiler.logBegin(this.token, 3, "optimize");
		    		try {
		    			// Runs before Collections.sort so that every numeric sort attribute has
		    			// had forceSetNumberValue applied before comparison reads getNumberValue,
		    			// which it does many times per row.
		    			optimize();
		    		} finally {
		    			// The profiler end call sits in finally, so each logBegin is paired with a
		    			// logEnd even when the step throws.
		    			Profiler.logEnd(this.token);
		    		}
					PTUtility.printProfile("Done Optimizing Sort...",2);
					
					PTUtility.printProfile("Start Data Sort...",2);
		    		Profiler.logBegin(this.token, 1, "Collections.sort");
		    		try {
		    			// Collections.sort is stable, so rows that tie on every level keep the
		    			// order they already had.
		    			Collections.sort(queryItems,this);
		    		} finally {
		    			Profiler.logEnd(this.token);
		    		}
		    		PTUtility.printProfile("Done Data Sort...",2);
		    	}
		    }
		}
    	catch (Exception ex)
		{	
    	    log.warn("Exception during Sort",ex);
			return false;
		}  
		
		return true;
	}
	
	/**
	 * For every row and every sort level whose type code is 2 to 6 or 8, calls forceSetNumberValue
	 * with that code on the row's attribute; date, listbox and string levels are left alone.
	 * sortingData is read without a null check, so it must be set first.
	 */
	public void optimize()
	{
		for (int itemOuter=0;itemOuter<this.size(); itemOuter++)
		{
			QueryItem curItem = this.getItem(itemOuter);
			//Make the optimized values the same type.
			   
			int sortSize = sortingData.SizeSortOrder();

			for (int iterator=0;iterator<sortSize;iterator++)
			{
				int type= sortingData.GetSortIntbyIndex(iterator);
				String attName = sortingData.GetSortOrderbyIndex(iterator); 
				QueryAttribute queryAttr = curItem.getOrCreateAttribute( attName);
				
				switch (type) 
				{
					case 2:
					case 3:
					case 4: 
					case 5: 
					case 6: 
					case 8: 
					{
						queryAttr.forceSetNumberValue(type);
					}
				}
			}
		}
	}

	/**
	 * Ignores case, so "open" and "Open" tie; a null argument throws NullPointerException, which
	 * is not caught in comparison and reaches the catch in sort().
	 */
	private int cmp_string(String str1, String str2)
	{
	    return str1.compareToIgnoreCase(str2);
	}

	/**
	 * Returns -1, 0 or 1. When either value is NaN every test fails and the last branch returns 0,
	 * so NaN ties with any number.
	 */
	private int cmp_double(double d1, double d2)
	{
	   if (d1==d2)
	   {
	      return 0;
	   }
	   else if (d1>d2)
	   {
		  return 1;
	   }
	   else if (d1 < d2)
	   {
		  return -1;
	   }
	   else
	   {
		  return 0;
	   }
	}

	/**
	 * Orders values by their configured position in the listbox named sortString, not by text.
	 * With no such listbox the pair is treated as equal. The stored positions are
	 * non-negative here, so the subtraction cannot overflow: positions 3 and 1 give 2.
	 */
	private int cmp_listbox(String qA, String qB, String sortString)
	{
		ConfigEntry CnfgEntry = PTUtility.getSystemData().GetListBoxEntry(sortString);
		
		if (CnfgEntry == null)						
		{
		    log.debug(sortString + ": is not a valid listbox");
		    return 0;
		}
	
		// The database name is looked up once from defaultToken and cached for later calls. If
		// CcmApiException is thrown, it is logged, database stays null and the lookup is not
		// tried again.
		if (getDatabase()==null && !databaseLookupFailed)
		{
			try 
			{
				CcmApi CMApi = new CcmApi();
				this.setDatabase(CMApi.GetUserInfo(defaultToken).getDatabase());
			} 
			catch (CcmApiException e) 
			{
				databaseLookupFailed = true;
				log.warn("Unable to look up the user database for listbox sorting", e);
			}
		}
		
		// Both lookups use the cached database name, which is still null when the lookup above
		// failed.
		int cmpA = CnfgEntry.GetValuebyString(getDatabase(), qA);
		int cmpB = CnfgEntry.GetValuebyString(getDatabase(), qB);
		    
		// Err on the side of original order, and return 0 if the value is INVALID (< 0)
		if (cmpA < 0 || cmpB < 0) // Invalid string
		    return 0;
		else
		    return cmpA-cmpB;
	}

	/**
	 * Compares the two dates at the unit named by order; an unknown unit or a null date is logged
	 * at debug level and the pair counts as equal.
	 */
	private int cmp_date_portion(Date date1, Date date2, String order)
	{
		try
		{
			int unit = DateUtils.strDateUnitToInt(order);
			return DateUtils.compare(date1, date2, unit);
		}
		catch(IllegalArgumentException e)
		{
			log.debug("Cmp_date_portion: Invalid Date Unit: " + order);
		}
		catch(NullPointerException e)
		{
			log.debug("Cmp_date_portion: null date argument");
		}
		return 0;
	}

	/**
	 * Maps Date.compareTo to -1, 0 or 1. A null date on either side makes compareTo throw
	 * NullPointerException, which is caught, so a missing date ties with anything.
	 */
	private int cmp_date(Date date1, Date date2)
	{
		try
		{

			if (date1.compareTo(date2) == 0)	// both items have the same date
				return 0;
			else if (date1.compareTo(date2) > 0)
				return 1;
			else if (date1.compareTo(date2) < 0)
				return -1;
			else
				return 0;
		}
		catch(NullPointerException e)
		{
			log.debug("Cmp_date: null date argument");
		}

		return 0;
	}


	
	// Workhorse for compare
	private int comparison(QueryItem queryItem1, QueryItem queryItem2)
	{
	    int x=0;
	    boolean asc = true; 

	    //Loop throught the each level of conisdering ties.
	    for (int iterator=0;iterator<sortingData.SizeSortOrder();++iterator)
	    {
	    	// Direction is read again for every level; only exactly "D" makes a level descending,
	    	// and any other value, empty included, is ascending.
	    	String direction = sortingData.GetSortDirbyIndex(iterator);

	    	if (direction.equals("D"))
	    	    asc = false;
	    	else
	    	    asc = true; //Default case	
	    
	    	int type= sortingData.GetSortIntbyIndex(iterator);
	    	String attName = sortingData.GetSortOrderbyIndex(iterator); 

	    	QueryAttribute attr1 = queryItem1.getOrCreateAttribute(attName);
	    	QueryAttribute attr2 = queryItem2.getOrCreateAttribute(attName);
	    	// Empty values are handled before the type dispatch, so in ascending order they end up
	    	// after filled values and in descending order before them; when both are empty the
	    	// next level decides.
	    	try 
	    	{
    			// handle empty values
    			int vLen1 = attr1.getValue().length();
    			int vLen2 = attr2.getValue().length();

    			// both are blank
    			if (vLen1 == 0 && vLen2 == 0)
    				continue;

    			// one is blank
    			if (vLen1 == 0 && vLen2 > 0)
    			{
    				// Example: an empty first value against "abc" gives 1 when ascending, placing
    				// the empty row after, and -1 when descending.
    				x = 1;
    				return (asc)?x:-x;
    			}

    			if (vLen1 > 0 && vLen2 == 0)
    			{
    				x = -1;
    				return (asc)?x:-x;
    			}
    		}
	    	catch(Exception e)
	    	{
	    		// An exception while reading the values, such as a null value, skips this level
	    		// and moves on to the next one instead of failing the sort.
	    		continue;
	    	}
    		// Type 0 compares formatted values and the default branch compares raw values, both
    		// ignoring case; 7 compares whole dates, 1 listbox positions, 9 dates at the level's
    		// unit string, and the remaining listed codes compare numbers.
    		switch (type) 
    		{
    			case 0: 
    			{
    				x = cmp_string(attr1.getFormattedStringValue(), attr2.getFormattedStringValue());	    
    				break;
    			}
    			case 7: 
    			{
    				x = cmp_date(attr1.getDate(), attr2.getDate());
    				break;
    			}
    			case 1: 
    			{
    				x = cmp_listbox(attr1.getValue(), attr2.getValue(), attName);
    				break;
    			}
    			case 2: 
    			case 3: 
    			case 4: 
    			case 5: 
    			case 6: 
    			case 8: 
    			{
    				// getNumberValue is read after optimize has applied forceSetNumberValue with
    				// the same type code.
    				x= cmp_double(attr1.getNumberValue(),attr2.getNumberValue());
    				break;
    			}
    			case 9:
    			{
    				x = cmp_date_portion(attr1.getDate(), attr2.getDate(), sortingData.GetSortTypebyIndex(iterator));
    				break;
    			}
    			default:
    			{		
                    x = cmp_string(attr1.getValue(), attr2.getValue());
                    break;
    			}
    		}		
    		//If it's not a tie, return it.
    		if (x!=0) 
    		    return (asc)?x:-x;
	    }
	    	
	    //The if is for a minor cosmetic part when x is 0.
	    return (asc)?x:-x;	
	}


    /**
     * This method will create the map to hold the chart data for non group chart
     *
     * This method will populate a map with unique values for 'attributeToChart'
     * and count of items having that value
     *
     */
    public void processChartData(String attributeToChart, String emptyField) {
    	// Counts rows per formatted value; a missing attribute or an empty value counts under
    	// emptyField. Example: values A, B, A and empty with emptyField "None" give A=2, B=1,
    	// None=1.
    	Map<String, Number> dataMap = new HashMap<String,Number>();

    	for(int i=0; i< this.queryItems.size(); i++) {
    		QueryItem currentItem = this.getItem(i);
        	QueryAttribute attr = currentItem.getAttribute(attributeToChart);
        	String value = (attr == null) ? null : attr.getFormattedStringValue();
        	if(value == null || value.equals(""))
        		value = emptyField;

        	if(!dataMap.containsKey(value))
            {
            	dataMap.put(value, Double.valueOf(1));
            }
            else
            {
                // Counts are kept as Double and raised by storing a new value one higher.
                dataMap.put(value, Double.valueOf(dataMap.get(value).doubleValue()+1));
            }
    	}
    	// chartDataset is replaced here, so getChartDataset returns only the latest call's result.
    	convertToChartDataset(dataMap);
    	
    }
    /**
     * Counts the same way as processChartData, but only rows that groupByCompare places in the
     * current group, so the group-by fields must be set first.
     */
    public void processGroupChartData(String attributeToChart, String emptyField) {
	    Map<String, Number> dataMap = new HashMap<String,Number>();
	    
        for(int i=0; i< this.queryItems.size(); i++) {
        	
        	QueryItem currentItem = this.getItem(i);
        	
        	// compares each queryItem with GroupByValue to filter out items not in this group
        	if(this.groupByCompare(currentItem))
        	{
        		QueryAttribute attr = currentItem.getAttribute(attributeToChart);
            	String value = (attr == null) ? null : attr.getFormattedStringValue();
            	if(value == null || value.equals(""))
            		value = emptyField;
            	if(!dataMap.containsKey(value))
                {
                	dataMap.put(value, Double.valueOf(1));
                }
                else
                {
                    dataMap.put(value, Double.valueOf(dataMap.get(value).doubleValue()+1));
                }       	
        	}
        }
        	
        convertToChartDataset(dataMap);
    }

    /**
     * This method will create the arrays to hold the chart data
     *
     * This method will populate the given arrays with unique values for 'attributeToChart'
     * and all corresponding count for item against each value
     *
     * The 'category' will hold unique values against count item and provided by value variable
     * The 'frequencies' will hold arrays of totals against each 'category' item
     */
    private void convertToChartDataset(Map<String, Number> dataMap) {
    	// set up dataset
    	chartDataset = new ChartDataset<String, Number>();

    	// The category and frequency lists are handed to the dataset before the loop below fills
    	// them, and the single series has an empty name.
    	List<String> category = Generic.arrayList();
    	List<Number> frequencies = Generic.arrayList();
    	chartDataset.setCategory(category);
    	chartDataset.addValue("", frequencies);

        // Keys pass through a TreeSet, so categories come out in natural String order, which is
        // case-sensitive: "B" sorts before "a". In the example above the categories are A, B, None
        // with frequencies 2.0, 1.0, 1.0.
        List<String> keys = new ArrayList<String>(new TreeSet<String>(dataMap.keySet()));
        Iterator<String> itr = keys.iterator();
	    // build initial data set
        while(itr.hasNext()) {
           String key = itr.next();
           category.add(key);
           frequencies.add(Double.valueOf(dataMap.get(key).doubleValue()));
        }
    }

    /**
     * This method will create the multi dimensional array to hold the chart data
     *
     * This method will populate the given multi dimensional arrays with data represented in sub array for each and
     * every unique rowAttr and all corresponding count item against each value
     *
     * The 'category' will hold unique columnAttr values
     * The 'frequencies' will hold multi dim arrays of totals against each category item.
     * Each multi dim array will represent a specifix rowAttr value (column label) and
     * all its corresponding count values for each of columnAttr value
     */
    public ChartDataset<String, Number> processDualAttrChartData(final String columnAttr,
            final String rowAttr,
            final String emptyField,
            final boolean groupOnly) {
        // Maps each rowAttr value to a map from columnAttr value to count; LinkedHashMap keeps the
        // row values in the order they are first met.
        final Map<String, Map<String, Number>> dataMap = 
            new LinkedHashMap<String, Map<String, Number>>();

        // Distinct columnAttr values in display order; orderedRowIndexes holds, at the same
        // positions, the index of the row each value came from, so typed comparisons can read that
        // row's attribute again.
        final List<String> orderedRowValues = new ArrayList<String>();
        final List<Integer> orderedRowIndexes = new ArrayList<Integer>();
        // -1 matches no case in the comparison switch below, so without a matching sort level the
        // values are ordered as plain strings, ascending.
        int vsType = 
            -1; //To default comparing to string value
        String titleString = "";
        boolean ascending = true;
        ConfigEntry sortDataEntry = this.sortingData;

        int size = -1;

        QueryItem curItem = null;
        // Looks for the sort level whose attribute is columnAttr; when one is found, its
        // direction, type code and unit string decide how column values are ordered.
        if (sortDataEntry!=null) {
            for (int iterator=0;
            iterator<sortDataEntry.SizeSortOrder();++iterator) {
                String attributeToChart = 
                    sortDataEntry.GetSortOrderbyIndex(iterator);
                if (columnAttr.equals(attributeToChart)) {
                    size = iterator;
                    break;
                }
            }

            if (size>=0) {
                String direction = sortDataEntry.GetSortDirbyIndex(size);
                if (direction.equals("D"))
                    ascending = false;
                else
                    ascending = true;
                vsType = sortDataEntry.GetSortIntbyIndex(size);
                titleString = sortDataEntry.GetSortTypebyIndex(size);
            }
        }

        // getItem returns null past the last row, which ends this loop after every row.
        for(int item=0; (curItem = this.getItem(item)) != null; item++) {
            // With groupOnly set, only rows that groupByCompare accepts are counted.
            if(!groupOnly || (groupOnly && this.groupByCompare(curItem))) {

                 QueryAttribute attr = 
                     curItem.getOrCreateAttribute(columnAttr);
                 String attrValue = attr.getFormattedStringValue();
                 String rowValue = 
                    curItem.getOrCreateAttribute(rowAttr).getFormattedStringValue();
    
                 // Empty values on either axis count under emptyField, so emptyField can be both a
                 // category and a series.
                 if(attrValue.length() == 0)
                     attrValue = emptyField;
                 if(rowValue.length() == 0)
                     rowValue = emptyField;
    
                 // Set the value type to the current attrValue
                 attr.forceSetNumberValue(vsType);
    
                 
                 // A linear scan stops at the first stored value that ties with the new one or
                 // should come after it. Example, ascending strings with apple and cherry stored:
                 // banana is greater than apple, so insertPos becomes 1; it is less than cherry,
                 // so the scan stops and banana goes between them.
                 int insertPos = 0;
                 int cmpResult = 0;
                 for(int i = 0; i < orderedRowValues.size(); i++) {
                     switch (vsType) 
                      {
                          case 0: 
                          {
                              cmpResult = cmp_string(attrValue, orderedRowValues.get(i));
                              break;
                          }
                          case 7: 
                          {
                              cmpResult = cmp_date(attr.getDate(), 
                                      getItem(orderedRowIndexes.get(i)).getOrCreateAttribute(columnAttr).getDate());
                              break;
                          }
                          case 1: 
                          {
                              cmpResult = cmp_listbox(attrValue, orderedRowValues.get(i), columnAttr);
                              break;
                          }
                          case 2: 
                          case 3: 
                          case 4:
                          case 5: 
                          case 6:
                          case 8: 
                          {
                              cmpResult= cmp_double(attr.getNumberValue(), 
                                      getItem(orderedRowIndexes.get(i)).getOrCreateAttribute(columnAttr).getNumberValue());
                              break;
                          }
                          case 9:
                         {
                              cmpResult= cmp_date_portion(attr.getDate(), 
                                      getItem(orderedRowIndexes.get(i)).getOrCreateAttribute(columnAttr).getDate(),
                                      titleString);
                              break;
                          }
                          default:
                          {        
                             cmpResult = cmp_string(attrValue, orderedRowValues.get(i));
                             break;
                          }
                      }       
                      
                      // A tie also stops the scan before insertPos moves on, so a new value that
                      // ties is placed in front of the value it ties with.
                      if (cmpResult==0)
                          break;
                      else if (ascending && cmpResult<0)
                          break;
                      else if (!ascending && cmpResult>0)
                          break;
                      insertPos = i + 1;
                 }
                 if(orderedRowValues.size() == 0)
                     insertPos = 0;

                 // The contains test is exact and case-sensitive while the string comparison
                 // ignores case, so "Open" and "open" become two separate series placed side by
                 // side.
                 if(!orderedRowValues.contains(attrValue)) {
                     orderedRowValues.add(insertPos, attrValue);
                     // Every type whose comparison reads a stored row again (7, 9, 2 to 6 and 8)
                     // is in numberFormat, so for those types orderedRowIndexes stays aligned with
                     // orderedRowValues; for all other types it is never read.
                     if(numberFormat.contains(Integer.valueOf(vsType))) {
                         orderedRowIndexes.add(insertPos, Integer.valueOf(item));
                     }
                 }

                 // The first count in a new row map is stored as an Integer and later counts as
                 // Double; the dataset loop below turns every count into a Double.
                 if(dataMap.get(rowValue) == null) {
                     Map<String, Number> nt = Generic.hashMap();
                     nt.put(attrValue, Integer.valueOf(1));
                    dataMap.put(rowValue, nt);
                 } else {

                     if(!dataMap.get(rowValue).containsKey(attrValue)) {
                        dataMap.get(rowValue).put(attrValue, Double.valueOf(1));
                     } else {
                        Number i = dataMap.get(rowValue).get(attrValue);
                        dataMap.get(rowValue).put(attrValue, Double.valueOf(i.doubleValue() + 1));
                     }
                 }

             }
        }

        // Each row map gets an explicit null for every column value it never saw, so every row has
        // an entry for every series.
        for (String curValue : orderedRowValues) {
            for (String rowKeyItem : dataMap.keySet()) {
                if (dataMap.get(rowKeyItem).get(curValue) == null)
                    dataMap.get(rowKeyItem).put(curValue, null);
             }
        }

        // Rows keep the order in which they were first seen, which follows the current item order;
        // with no sort levels they are put in alphabetical order instead.
        Set<String> rowValuesSet = dataMap.keySet();

        if(this.sortingData == null || (this.sortingData != null && this.sortingData.SizeSortOrder() == 0)) {
            rowValuesSet = new TreeSet<String>(dataMap.keySet());
        }

        // set up dataset
        ChartDataset<String, Number> dataset = new ChartDataset<String, Number>();
    
        List<String> category = Generic.arrayList();
        dataset.setCategory(category);
    
        Iterator<String> rowValues = rowValuesSet.iterator();

        // Each row value becomes one category and appends exactly one cell to every series, so
        // each series has as many cells as there are categories, with null where there is no
        // count. Example: pairs (High, Alice), (Low, Alice), (High, Bob) give categories Alice and
        // Bob, High = 1.0, 1.0 and Low = 1.0, null.
        while(rowValues.hasNext()) {
            String rowKeyItem = rowValues.next();
            category.add(rowKeyItem);
            for(String curValue : orderedRowValues) {
                // A series is created the first time its column value is met, which happens while
                // the first row is processed.
                if(!dataset.getValues().containsKey(curValue))
                    dataset.addValue(curValue, Generic.<Number>arrayList());
                
                Number n = dataMap.get(rowKeyItem).get(curValue);
                List<Number> data = dataset.getValues().get(curValue); 
                Double v = n == null ? null : Double.valueOf(n.doubleValue());
                data.add(v);
            }
        }
        return dataset;
    }

    public ConfigEntry getSortingData() 
    {
    	return sortingData;	
    }
    public void   setSortingData(ConfigEntry data) 
    {
    	sortingData = data;
    }

    public ChartDataset<String, Number> getChartDataset() 
    {
        return chartDataset;
    }
    /***************************************************************/
    /***************************************************************/
    /*****************This Part of the code has all the report op*********/ 
    /***************************************************************/


     //Getting Sum 
     public String getSum(String attName, String attType, 
            Date dateBasedValue, String parAttType,boolean isGrouped) 
     {   
     // "string" and unknown types give "0". Int and float sums are printed unrounded, while a date
     // total is rounded to three decimals and followed by its unit, which defaults to hours.
     if(attType.equals("string"))
         return "0";
     else if (attType.equals("int")) 
         return ""+calInt(attName,isGrouped); 
     else if (attType.equals("float"))
         return ""+calFloat(attName,isGrouped);
     else if (attType.equals("date")) {
         if(parAttType == null || parAttType.length() == 0)
             parAttType = "hours";
         double temp = calDate(attName,dateBasedValue,parAttType,isGrouped);
         temp = MathUtils.round(temp,3);
         String tempStr = MathUtils.doubleToString(temp);
         return tempStr + " " + parAttType; 
     } 

     return "0";
    }

    /**
     * Counts rows whose attribute equals stringBasedValue for string, int and float types, or
     * whose date matches dateBasedValue at the parAttType unit for dates. A non-empty label is put
     * in front, so label "Open" and 4 matching rows give "Open: 4".
     */
    public String getAttrValueCount(   String attName,    String attType,
            String stringBasedValue,   String label,
            Date   dateBasedValue,     String parAttType,
            boolean isGrouped)
    {		
        String tempStr = "0";
        
        if (attType.equals("string") || attType.equals("int") || attType.equals("float") )
        {
        	int ret = sumAttrValueCount(attName, stringBasedValue, isGrouped);
        	tempStr = Integer.toString(ret);
        }
        else if (attType.equals("date")) 
        {
        	int ret = sumAttrValueCount(attName, dateBasedValue, parAttType, isGrouped);
        	tempStr = Integer.toString(ret);
        }
        
        if (label!= null && label.length()>0)
        	tempStr = label + ": " + tempStr;
        
        return tempStr;
    }

    /**
     * Gives the same counts as getAttrValueCount, returned as a number with no label; other types
     * give 0.
     */
    public int getSubAttrValueCount(   String attName,    String attType,
            String stringBasedValue,
            Date   dateBasedValue,     String parAttType,
            boolean isGrouped)
    {		
        int ret = 0;
        
        if (attType.equals("string") || attType.equals("int") || attType.equals("float") )
        {
        	ret = sumAttrValueCount(attName, stringBasedValue, isGrouped);
        }
        else if (attType.equals("date")) 
        {
        	ret = sumAttrValueCount(attName, dateBasedValue, parAttType, isGrouped);	
        }

        return ret;
    }
    
    
    //Get Avergae
     public String getAvg(String attName, String attType, 
            Date dateBasedValue,
            String parAttType,boolean isGrouped) 
     {
     // Picks an average helper by type name; each helper catches its own errors and returns a zero
     // string.
     if (attType.equals("string"))
         return "0";
     else if (attType.equals("int")) 
         return avgInt(attName,isGrouped);
     else if (attType.equals("float"))
         return avgFloat(attName,isGrouped);
     else if (attType.equals("date"))
         return avgDate(attName,dateBasedValue,parAttType,isGrouped);

     return "0";
     }

     //Get Max Value
     public String getMax(String attName, String attType,boolean isGrouped) 
     {
     // When no value is found, the helpers return a marker instead: Long.MIN_VALUE for an int
     // maximum and Double.MIN_VALUE, the smallest positive double, for a float maximum. Both
     // markers of each helper are printed here as "0" or "0.0".
     if (attType.equals("string"))
         return "0";
     else if (attType.equals("int")) 
         {
         long l = subMaxMinInt(attName,true,isGrouped);
         if(l == Long.MAX_VALUE || l == Long.MIN_VALUE)
             return "0";

         return ""+l;
         }
     else if (attType.equals("float")) 
     {
         double temp = subMaxMinFloat(attName,true,isGrouped);
         if(temp == Double.MAX_VALUE || temp == Double.MIN_VALUE)
             return "0.0";

         return ""+temp;
     }
     else if (attType.equals("date")) {
         Date temp_date = subMaxMinDate(attName,true,isGrouped);

         if(temp_date != null) 
         {
         	// Dates are formatted with the system report format; when no row has a date the method
         	// falls through to "0".
         	return new CsDateFormat(PTUtility.getSystemData().GetReportsFormat()).format(temp_date);
         }
     }

     return "0";
     }

     //Get Min Value 
     public String getMin(String attName, String attType,boolean isGrouped) 
     {
     // Works like getMax with the minimum helpers, whose markers for no value are Long.MAX_VALUE
     // and Double.MAX_VALUE.
     if (attType.equals("string")) {
         return "0";
     }
     else if (attType.equals("int")) 
     {
         long l = subMaxMinInt(attName,false,isGrouped);

         if(l == Long.MAX_VALUE || l == Long.MIN_VALUE)
             return "0";

         return ""+l;
     }
     else if (attType.equals("float")) 
     {
         double temp = subMaxMinFloat(attName,false,isGrouped);
         // Should be zero string and not Max_Value or Min_value
         if(temp == Double.MAX_VALUE || temp == Double.MIN_VALUE)
             return "0.0";

         return ""+temp;
     }
     else if (attType.equals("date")) {
         Date t_date = subMaxMinDate(attName,false,isGrouped);

         if(t_date != null) {
         	return new CsDateFormat(PTUtility.getSystemData().GetReportsFormat()).format(t_date);
         }
     }

     return "0";
     }


     //Row Calculations
     public String getRowSum(String firstAtt, String attType, 
            Date dateBasedValue, String parAttType,boolean isGrouped) 
     {
     // Adds each row's own total from QueryItem sumInt, sumFloat or sumDate for firstAtt; float
     // and date results are rounded to three decimals, and dates get their unit, hours when none
     // is given.
     if(attType.equals("string"))
         return "0";
     else if (attType.equals("int")) 
         return ""+rowCalInt(firstAtt,isGrouped,true); 
     else if (attType.equals("float"))
     {
         double temp = rowCalFloat(firstAtt,isGrouped,true);
         temp = MathUtils.round(temp,3);
         String tempStr = MathUtils.doubleToString(temp);
         return "" + tempStr;
     }
     else if (attType.equals("date")) {
         if(parAttType == null || parAttType.length() == 0)
             parAttType = "hours";
         double temp = rowCalDate(firstAtt,dateBasedValue,parAttType,isGrouped,true);
         temp = MathUtils.round(temp,3);
         String tempStr = MathUtils.doubleToString(temp);
         return tempStr + " " + parAttType;
        }

     return "0";
     }

     public String getRowAvg(String firstAtt, String attType,    
             Date dateBasedValue,
             String parAttType,boolean isGrouped) 
     {            
     // Picks a per-row average helper by type name; "string" and unknown types give "0".
     if(attType.equals("string")) 	return "0";
     else if (attType.equals("int")) 
         return rowAvgInt(firstAtt,isGrouped);
     else if (attType.equals("float"))
         return rowAvgFloat(firstAtt,isGrouped);
     else if (attType.equals("date"))
         return rowAvgDate(firstAtt,dateBasedValue,parAttType,isGrouped);

     return "0";
     }

     public String getRowMax(String attName, String attType,boolean isGrouped) 
     {		
     if(attType.equals("string")) return "0";
        
     // Int and float markers for no value print as zero text. A date result is printed with
     // Date.toString rather than the report format, and the empty-list markers new Date(0) and new
     // Date(Long.MAX_VALUE) print as "0".
     if (attType.equals("int")) 
     {
       long l = subRowMaxMinInt(attName,true,isGrouped);

       if(l == Long.MAX_VALUE || l == Long.MIN_VALUE)
              return "0";

       return ""+l;
     }
     else if (attType.equals("float")) 
     {
       double temp = subRowMaxMinFloat(attName,true,isGrouped);

       if(temp == Double.MAX_VALUE || temp == Double.MIN_VALUE)
       return "0.0";

       return ""+temp;
     }
     else if (attType.equals("date")) 
     {
       Date temp_date = subRowMaxMinDate(attName,true,isGrouped);

       if(temp_date != null && !new Date(Long.MAX_VALUE).equals(temp_date) && !new Date(0).equals(temp_date)) 
           return "" + temp_date;
     }    
     return "0";
     }

     public String getRowMin(String attName, String attType,boolean isGrouped) 
     {		
     if(attType.equals("string")) return "0";
        
     // Handled like getRowMax, using the minimum helpers.
     if (attType.equals("int")) 
     {
         long l = subRowMaxMinInt(attName,false,isGrouped);

         if(l == Long.MAX_VALUE || l == Long.MIN_VALUE)
             return "0";

         return ""+l;
     }
     else if (attType.equals("float")) 
     {
         double temp = subRowMaxMinFloat(attName,false,isGrouped);

         if(temp == Double.MAX_VALUE || temp == Double.MIN_VALUE)
             return "0.0";

         return ""+temp;
     }
     else if (attType.equals("date")) {
         Date temp_date = subRowMaxMinDate(attName,false,isGrouped);

         if(temp_date != null && !new Date(Long.MAX_VALUE).equals(temp_date) && !new Date(0).equals(temp_date))
             return "" + temp_date;
     }    
     return "0";
     }

     //Get Diff Based Calculations
     public String getDiffSum(String firstAtt,
             String secondAtt,
             String attType,    
             Date   dateBasedValue,
             String parAttType,
             boolean isGrouped) 
     {
     // Adds, over the rows, the difference between firstAtt and secondAtt as computed by
     // QueryItem; float and date totals are rounded to three decimals, and dates get their unit,
     // hours when none is given.
     if (attType.equals("string"))   return "0";
     else if (attType.equals("int"))
         return ""+calDiffInt(firstAtt, secondAtt,isGrouped);
     else if (attType.equals("float"))
     {
         double temp = calDiffFloat(firstAtt, secondAtt,isGrouped);
         temp = MathUtils.round(temp,3);
         return "" + temp;
     }
     else if (attType.equals("date")) 
     {
         if(parAttType == null || parAttType.length() == 0)
             parAttType = "hours";
         double temp = calDiffDate(firstAtt,secondAtt,dateBasedValue,parAttType,isGrouped);
         temp = MathUtils.round(temp,3);
         String tempStr = MathUtils.doubleToString(temp);
         return tempStr + " " + parAttType;
     }
        
     return "0";
     }

     public String getDiffAvg(String firstAtt, String secondAtt,
             String attType,   Date dateBasedValue,
             String parAttType,boolean isGrouped) 
     {            
     // Picks a difference-average helper by type name; each helper catches its own errors.
     if(attType.equals("string"))   	return "0";
     else if (attType.equals("int")) 
         return diffAvgInt(firstAtt, secondAtt,isGrouped);
     else if (attType.equals("float"))
         return diffAvgFloat(firstAtt, secondAtt,isGrouped);
     else if (attType.equals("date"))
         return diffAvgDate(firstAtt,secondAtt,dateBasedValue,parAttType,isGrouped);

     return "0";
     }

     public String getDiffMax(String firstAtt, String secondAtt, String attType,    
                                    Date   dateBasedValue,
                                    String parAttType,
                                    boolean isGrouped) {            
        // The helper's value is printed as it is, so with zero rows the result is the text of the
        // helper's marker value.
        if(attType.equals("string"))
            return "0";
        else if (attType.equals("int")) {
            return ""+subDiffMaxMinInt(firstAtt, secondAtt,true,isGrouped);
        } else if (attType.equals("float")) {
            return ""+subDiffMaxMinFloat(firstAtt, secondAtt,true,isGrouped);
        } else if (attType.equals("date")) {
            return ""+subDiffMaxMinDate(firstAtt, secondAtt, dateBasedValue, parAttType, true, isGrouped);
        }

        return "0";
    }
    
    public String getDiffMin(String firstAtt, String secondAtt, String attType,    
                                   Date   dateBasedValue,
                                   String parAttType,
                                   boolean isGrouped) {
        // compareTo returns 0 for strings exactly when equals is true, so this choice of helper
        // matches getDiffMax.
        if(attType.compareTo("string") == 0) {
            return "0";
        } else if (attType.compareTo("int") == 0) {
            return ""+subDiffMaxMinInt(firstAtt, secondAtt,false,isGrouped);
        } else if(attType.compareTo("float") == 0) {
            return ""+subDiffMaxMinFloat(firstAtt, secondAtt,false,isGrouped);
        } else if (attType.compareTo("date") == 0) {
            return ""+subDiffMaxMinDate(firstAtt, secondAtt, dateBasedValue, parAttType,false,isGrouped);
        }
        return "0";
    }
    
    /*
     Date Based Calculation
       */
    public String avgDate (String attName, Date dateBasedValue, String parAttType,boolean isGrouped) 
    {
    	// Divides the calDate total by the group size when grouped, otherwise by the number of
    	// rows whose date is set, then rounds. Example: 30 hours over 4 dated rows gives 7.5
    	// hours. The grouped divisor counts every group row, dated or not.
    	String unit = parAttType;
    	try {
    		// handle empty string
    		if (unit == null || unit.length() == 0)
    			unit = "hours";

    		double temp=calDate(attName,dateBasedValue,unit,isGrouped);
    		double temp2=MathUtils.divide(temp, (isGrouped)?this.getGroupCount():this.getWithValueCountDateSingle(attName));
    		temp2=MathUtils.round(temp2,3);
    		String tempStr=MathUtils.doubleToString(temp2);
    		
    		return tempStr + " " + unit;
    	}  
    	catch (Exception e) 
    	{
            log.debug("AvgDate: " + e.getMessage());
            // Any exception, a failing division included, gives "0" with no unit.
            return "0";
    	}
    }

    /**
     * Adds each row's own average from QueryItem.avgDate, then divides by the group size, or,
     * ungrouped, by the rows where every attribute in the colon-separated attName has a date.
     */
    public String   rowAvgDate   (String attName, Date dateBasedValue, String parAttType,boolean isGrouped) 
    {
    	String unit = parAttType;
    	try 
    	{
    		double temp = 0.0;

    		if ((unit == null) || (unit.length() == 0))
    			unit = "hours";

    		temp = rowCalDate(attName,dateBasedValue,unit,isGrouped,false);
    		temp = MathUtils.divide(temp, (isGrouped)?this.getGroupCount():this.getWithValueCountDateMultiples(attName));
    		temp=MathUtils.round(temp,3);
    		String tempStr=MathUtils.doubleToString(temp);
    		return tempStr +  " " + unit;
    	}  
    	catch (Exception e) 
    	{
            log.debug("RowAvgDate: " + e.getMessage());
            return "0";
    	}
    }  

    /**
     * The divisor is the group size, or, ungrouped, the number of rows where both dates are set.
     */
    public String   diffAvgDate  (String attName1, String attName2, Date dateBasedValue, String parAttType,boolean isGrouped) 
    {
    	try 
    	{
    		String unit = ((parAttType == null) || (parAttType.length() == 0))?"hours":parAttType;
    		double temp = calDiffDate(attName1,attName2,dateBasedValue,unit,isGrouped);
    		temp = MathUtils.divide(temp, (isGrouped)?this.getGroupCount():this.getWithValueCountDateMultiples(attName1,attName2));
    		temp=MathUtils.round(temp,3);
    		String tempStr=MathUtils.doubleToString(temp);
    		return tempStr + " " + unit;
    	}  
    	catch (Exception e) 
    	{
            log.debug("DiffAvgDate: " + e.getMessage());
            return "0";
    	}
    }  

    /**
     * Adds, over the included rows, how far each date lies after the reference date, which is now
     * when inputDate is null; dates at or before the reference and missing dates add nothing.
     * Example: reference 10:00 with dates 13:00 and 09:00 adds three hours of milliseconds, giving
     * 3.0 in hours.
     */
    public double  calDate      (String attName, Date inputDate, String parAttType, boolean isGrouped) {
        double temp=0;
        try {
        	QueryItem item = null;
        	Date curDate = null;
        	Date compareDate = (inputDate == null) ? new Date():inputDate;
    
        	for(int a=0; (item = getItem(a)) != null; a++) {
        		if(isGrouped && !groupByCompare(item))
                continue;

        		curDate = item.getDate(attName);
        		if (curDate == null)
        			continue;
        		
        		if (curDate.after(compareDate)) {
                	temp += (curDate.getTime() - compareDate.getTime());
                }
            }
    
        	// Any exception from the unit conversion is caught below and gives 0.
        	temp = DateUtils.millisecToDateUnit((long)temp, DateUtils.strDateUnitToInt(parAttType));
        } catch (Exception e) {
            log.debug("CalDate: " + e.getMessage());
            return 0;
        }
    
        return temp;
    }
    
    /**
     * Adds each included row's sumDate or avgDate result, chosen by calSum; the unit is passed to
     * each row and no conversion happens here.
     */
    public double  rowCalDate    (String attName , Date theDate, String parAttType,boolean isGrouped, boolean calSum) {
        double temp=0;
        QueryItem item = null;
        
        try {
            for(int a=0; (item = getItem(a)) != null; a++) {
                if(isGrouped && !this.groupByCompare(item))
                    continue;
            
                if(calSum)
                    temp += item.sumDate(attName,theDate,parAttType);
                else
                    temp += item.avgDate(attName,theDate,parAttType);
            }
        } catch (Exception e) {
            log.debug("RowCalDate: " + e.getMessage());
            return 0;
        }

        return temp;
    }
    
    /**
     * Each row's difference is requested with a null unit; the total is treated as milliseconds
     * and converted to parAttType once, after the loop.
     */
    public double  calDiffDate  (String att1, String att2, Date theDate, String parAttType, boolean isGrouped) {
    	double temp=0;
    	QueryItem item=null;
    	try {
    		for(int a=0; (item = getItem(a)) != null; a++) {
                if(isGrouped && !this.groupByCompare(item)) //Only the ones from each group get added up.
                    continue;
            
                temp += item.calDate(att1,att2,theDate, null);  
            }
    
    		temp = DateUtils.millisecToDateUnit((long)temp,DateUtils.strDateUnitToInt(parAttType));
    	}  
    	catch (Exception e) {
            log.debug("CalDiffDate: " + e.getMessage());
            return 0;
    	}

    	return temp;	
    }  
    
    /**
     * The first row with a date sets the starting result, and later dates replace it only when
     * strictly later, or earlier for a minimum. null means no row had a date or an exception
     * occurred.
     */
    public Date    subMaxMinDate(String attName, boolean returnMax, boolean isGrouped) {
        Date tempDate = null;
        QueryItem item = null;
        Date allDate   = null;
        Date curDate   = null;
        boolean first=  false;
        
        try {
            for(int a=0; (item = getItem(a)) != null; a++) {
                if(isGrouped && !this.groupByCompare(item))
                    continue;
                curDate = item.getDate(attName);
                if (curDate == null)
                	continue;
                if(!first) {
                    allDate = curDate;
                    first = true;
                }

                if(first && ((returnMax && curDate.after(allDate)) || (!returnMax && curDate.before(allDate))))
                    allDate = curDate;
            }
        }
        catch (Exception e) {
           log.debug("SubMaxMinDate: " + e.getMessage());
           return null;
        }
  
        tempDate = allDate; 
  
        return tempDate;
    }
    
    /**
     * With no rows at all it returns new Date(0) for a maximum and new Date(Long.MAX_VALUE) for a
     * minimum, which getRowMax and getRowMin treat as no value; if rows exist but none gives a
     * date, it returns null.
     */
    public Date    subRowMaxMinDate (String attName, boolean returnMax, boolean isGrouped) {
    	Date tempDate = null;
    	QueryItem item = null;
    	Date allDate = null;
    	Date rowDate = null;
    	boolean first = false;
        int numItems = this.size();
    
        try {
        	if(numItems == 0) {
        		if(returnMax)
        			return new Date(0);
        		
        		return new Date(Long.MAX_VALUE);
        	}
    
        	for(int a=0; (item = getItem(a)) != null; a++) {
                if(isGrouped && !this.groupByCompare(item))
                    continue;
                // Each row gives its own extreme for the attribute, and rows that return null are
                // skipped.
                rowDate = item.maxMinDate(attName, returnMax);
                
                if (rowDate == null)
                  continue;
                
                if (!first) {
                    allDate = rowDate;
                    first=true;
                }
                if(first && ((returnMax && rowDate.after(allDate)) || (!returnMax && rowDate.before(allDate))))
                    allDate = rowDate;
            }
        }
        catch (Exception e) {
           log.debug("SubRowMaxMinInt: " + e.getMessage());
           return null;
        }
  
        tempDate = allDate; 
  
        return tempDate;	
    }
    
    /**
     * Each row's difference is requested with parAttType, and every included row counts. The
     * extreme is rounded to three decimals; with no rows the result is Double.MIN_VALUE for a
     * maximum or Double.MAX_VALUE for a minimum.
     */
    public double  subDiffMaxMinDate(String att1, String att2, Date theDate, String parAttType, boolean returnMax, boolean isGrouped) {
    	double dtemp = 0;
    	double temp;
    	QueryItem item = null;
    	boolean first = false;
        int numItems = this.size();
    
    	try {
    		if(numItems == 0) {
    			if(returnMax)
    				return Double.MIN_VALUE;
                else
                	return Double.MAX_VALUE;
            }
        
    		for(int a=0; (item = this.getItem(a)) != null; a++) {
                if(isGrouped && !this.groupByCompare(item))
                    continue;

                temp = item.calDate(att1,att2,theDate,parAttType);
                if(!first) {
                    dtemp   = temp;
                    first   = true;
                }
                if((returnMax && temp > dtemp) || (!returnMax && temp < dtemp))
                    dtemp = temp;
            }
    
            dtemp = MathUtils.round(dtemp,3);
      }
      catch (Exception e) {
           log.debug("SubDiffMaxMinDate: " + e.getMessage());
           return 0;
      }
  
      return dtemp;	
    }
    
    
    /*
    Int Functions
    */
    
    private String avgInt (String attName, boolean isGrouped) {
        // Divides the calInt sum by the group size or, ungrouped, by the rows with a non-empty
        // value, then the long cast drops the fraction toward zero. Example: sum 10 over 4 rows
        // gives 2.5, printed as "2".
        try {
            double temp = calInt(attName,isGrouped);
            temp = MathUtils.divide(temp, (isGrouped)? getGroupCount():getWithValueCountSingle(attName));
            return Long.toString((long)temp);
        } catch (Exception e) {
            log.debug("AvgInt: " + e.getMessage());
        }
    
        return "0";
    } 
    
    /**
     * Adds the per-row averages and divides by the group size or by the rows where every attribute
     * in the colon list is non-empty; the fraction is dropped.
     */
    private String rowAvgInt (String attName, boolean isGrouped) {
        try {
            double temp = rowCalInt(attName,isGrouped,false);
            temp = MathUtils.divide(temp, (isGrouped)?getGroupCount():getWithValueCountMultiples(attName));
            return Long.toString((long)temp);
        } catch (Exception e) {
            log.debug("RowAvgInt: " + e.getMessage());
        }
        
        return "0";
    }
    
    /**
     * Divides the summed differences by the group size or by the rows where both values are
     * non-empty; the fraction is dropped.
     */
    private String diffAvgInt(String att1, String att2, boolean isGrouped) {
        try {
            double temp = calDiffInt(att1,att2,isGrouped);
            temp = MathUtils.divide(temp, (isGrouped)?this.getGroupCount():getWithValueCountMultiples(att1, att2));
            return Long.toString((long)temp);
        } catch (Exception e) {
            log.debug("DiffAvgInt: " + e.getMessage());
        }
        
        return "0";
    }
    
    /**
     * Empty and unparseable values are skipped, and the first parsed value sets the starting
     * extreme. With no rows, or no usable value, it returns Long.MIN_VALUE for a maximum and
     * Long.MAX_VALUE for a minimum, and getMax and getMin print these as "0".
     */
    public long  subMaxMinInt  (String attName, boolean returnMax, boolean isGrouped) {
        long  longTemp    = 0;
        QueryItem item = null;
        long  allInt      = 0;
        String curInt   = "";
        boolean first = false;
        int numItems = this.size();
      
        try {
            if(numItems == 0) {
                if(returnMax)
                    return Long.MIN_VALUE;
                
                return Long.MAX_VALUE;
            }
            for(int a=0; (item = getItem(a)) != null; a++) {
                if(isGrouped && !this.groupByCompare(item))
                    continue;

                curInt = item.getOrCreateAttribute(attName).getValue();
                if (curInt.length()==0)
                  continue;
    
                try {
                	// The starting extreme is set only after a successful parse, so an invalid
                	// first value can never become it.
                	longTemp= Long.parseLong(curInt);
                    if(!first) {
                        allInt   = longTemp;
                        first    = true;
                    }
                } catch (Exception e) {
                    log.debug("SubMaxMinInt: Invalid Integer String:" + curInt);
                    continue;
                }
                if(first && ((returnMax && longTemp > allInt) || (!returnMax && longTemp < allInt)))
                    allInt = longTemp;
            }
            if(first)
                longTemp = allInt;
            else if(!returnMax)
                longTemp = Long.MAX_VALUE;
            else
                longTemp = Long.MIN_VALUE;
        } catch (Exception e) {
            log.debug("SubMaxMinInt: " + e.getMessage());
            return 0;
        }

        return longTemp;	
    }
    
    /**
     * A row whose own extreme equals the no-value marker for the requested direction is skipped as
     * having no value.
     */
    public long  subRowMaxMinInt(String attName, boolean returnMax, boolean isGrouped) {
        long  intTemp = 0;
        long  temp  = 0;
        QueryItem item = null;
        long  allInt = 0;
        boolean first = false;
        int numItems = this.size();

        try {
            if(numItems == 0) {
                if(returnMax)
                    return Long.MIN_VALUE;
                
                return Long.MAX_VALUE;
            }
            for(int a=0; (item = getItem(a)) != null; a++) {
                if(isGrouped && !this.groupByCompare(item))
                    continue;
                temp = item.maxMinInt(attName, returnMax);
                
                if (returnMax ? temp == Long.MIN_VALUE : temp == Long.MAX_VALUE)
                	continue;
                
                if(!first) {
                    allInt  = temp;
                    first    = true;
                }
                if(first && ((returnMax && temp > allInt) || (!returnMax && temp < allInt)))
                    allInt = temp;
            }
            if(first)
                intTemp = allInt;
            else if(!returnMax)
                intTemp = Long.MAX_VALUE;
            else
                intTemp = Long.MIN_VALUE;
        } catch (Exception e) {
            log.debug("SubRowMaxMinInt: " + e.getMessage());
            return 0;
        }
        
        return intTemp;	
    }
    
    /**
     * Every included row's difference counts, with none skipped, so the first included row sets
     * the starting extreme.
     */
    public long subDiffMaxMinInt(String att1, String att2, boolean returnMax, boolean isGrouped) {
        long  lTemp = 0;    
        long  temp  = 0;
        QueryItem item = null;
        long  allInt = 0;
        boolean first = false;
        int numItems = this.size();
    
        try {
            if(numItems == 0) {
                if(returnMax)
                    return Long.MIN_VALUE;
                
                return Long.MAX_VALUE;
            }
            
            for(int a=0; (item = getItem(a)) != null; a++) {
                if(isGrouped && !this.groupByCompare(item))
                    continue;

                temp = item.calInt(att1,att2);
                if(!first) {
                    allInt  = temp;
                    first    = true;
                }
                if(first && ((returnMax && temp > allInt) || (!returnMax && temp < allInt)))
                    allInt = temp;
            }
    
            lTemp   = allInt; 
        }
        catch (Exception e) {
           log.debug("SubDiffMaxMinInt: " + e.getMessage());
           return 0;
        }
  
        return lTemp;	
    }
    
    /**
     * Empty or unparseable values add 0 and are logged at debug level; the long total wraps on
     * overflow, as Java long addition does.
     */
    public long  calInt      (String attName, boolean isGrouped) {
        QueryItem item = null;
        long  longTemp    = 0;
        String curInt   = "";
    
        try {
            for(int a=0; (item = getItem(a)) != null; a++) {
                //When you are grouping, only the grouped items can be considered.
                if(isGrouped && !groupByCompare(item))
                    continue;

                curInt = item.getOrCreateAttribute(attName).getValue();
      
                try {
                	longTemp+= Long.parseLong(curInt);
                }
                catch (Exception e) {
                    log.debug("CalInt: Invalid Integer String:" + curInt);
                    longTemp+= 0;
                    continue;
                }
            }
        } catch (Exception e) {
            log.debug("CalInt: " + e.getMessage());
            return 0;
        }
  
        return longTemp;  
    }
    
    /**
     * A null attDate counts the rows with no date, because two nulls match; otherwise a row
     * matches when DateUtils.compare at the parAttType unit reports the dates equal.
     */
    private int  sumAttrValueCount(String attName, Date attDate, String parAttType, boolean isGrouped)
    {
        QueryItem item = null;
        int count = 0;
        
        try
        {
            for(int a=0; (item = getItem(a)) != null; a++) 
            {
                if (isGrouped && !groupByCompare(item))
                    continue;
    
            	Date value = item.getDate(attName);
            	
            	if (attDate == null && value == null)
            		count++;
            	else if (attDate != null && value != null && 
            			DateUtils.compare(attDate, value, DateUtils.strDateUnitToInt(parAttType)) == 0)
            		count++;
            }
        } 
        catch (Exception e) 
        {
            log.debug("SumAttrValueCount: " + e.getMessage());
            return 0;
        }
        return count;
    }
    
    /**
     * Exact, case-sensitive match on the raw value; a null strValue throws inside the try, and the
     * method returns 0.
     */
    private int  sumAttrValueCount(String attName, String strValue, boolean isGrouped)
    {
        QueryItem item = null;
        int count = 0;
        
        try
        {
            for(int a=0; (item = getItem(a)) != null; a++) 
            {
                if (isGrouped && !groupByCompare(item))
                    continue;
    
            	if (strValue.equals(item.getOrCreateAttribute(attName).getValue()))
            		count++;
            }
        } 
        catch (Exception e) 
        {
            log.debug("SumAttrValueCount: " + e.getMessage());
            return 0;
        }
        return count;
    }
    
    /**
     * Adds each row's sumInt or avgInt result, chosen by calSum.
     */
    public long  rowCalInt    (String attName, boolean isGrouped, boolean calSum) {
        long  temp  = 0;
        QueryItem item = null;
        
        try {
            for(int a=0; (item = getItem(a)) != null; a++) {
                if(isGrouped && !this.groupByCompare(item))
                    continue;

                if(calSum)
                    temp += item.sumInt(attName);
                else
                    temp += item.avgInt(attName);

            }
        } catch (Exception e) {
            log.debug("RowCalInt: " + e.getMessage());
            return 0;
        }
      
        return temp;	
    }
    
    /**
     * Adds each included row's difference between the two attributes as computed by
     * QueryItem.calInt.
     */
    public long  calDiffInt  (String att1, String att2, boolean isGrouped) {
        long  temp   = 0;   
        QueryItem item  = null;
    
        try {
            for(int a=0; (item = getItem(a)) != null; a++) {
                if(isGrouped && !this.groupByCompare(item))
                    continue;
                    
                temp += item.calInt(att1,att2);
            }
        }
        catch (Exception e) {
            log.debug("CalDiffInt: " + e.getMessage());
            return 0;
        }

        return temp;	
    }
    
    /*
    Float Functions
    */
    
    private String avgFloat (String attName, boolean isGrouped) {
        // Rounds the sum before dividing, and the quotient itself is not rounded. Example: a sum
        // of 10.0004 rounds to 10.0, and over 4 rows gives 2.5.
        try {
        	double temp = calFloat(attName,isGrouped);
        	temp = MathUtils.round(temp,3);
        	temp = MathUtils.divide(temp,(isGrouped)?this.getGroupCount():this.getWithValueCountSingle(attName));
        	String temString = MathUtils.doubleToString(temp);
        	return ""+temString; 
        } catch (Exception e) {
            log.debug("AvgFloat: " + e.getMessage());
        }
        
        return "0.0";
    }
    
    /**
     * Rounds the summed per-row averages, then divides by the group size or by the rows where
     * every listed attribute is non-empty.
     */
    private String rowAvgFloat (String attName, boolean isGrouped) {
        try {
        	double temp = rowCalFloat(attName,isGrouped,false);
        	temp = MathUtils.round(temp,3);
        	temp = MathUtils.divide(temp,(isGrouped)?this.getGroupCount():this.getWithValueCountMultiples(attName));
        	String temString = MathUtils.doubleToString(temp);
        	return ""+temString; 
        } catch (Exception e) {
            log.debug("RowAvgFloat: " + e.getMessage());
        }
        
        return "0.0";
    }
    
    /**
     * Rounds the summed differences, then divides by the group size or by the rows where both
     * values are non-empty.
     */
    private String diffAvgFloat(String att1, String att2, boolean isGrouped) {
        try {
        	double temp = calDiffFloat(att1,att2,isGrouped);
        	temp = MathUtils.round(temp,3);
        	temp = MathUtils.divide(temp, (isGrouped)?this.getGroupCount():this.getWithValueCountMultiples(att1,att2));
        	String temString = MathUtils.doubleToString(temp);
        	return ""+temString; 
        } catch (Exception e) {
            log.debug("DiffAvgFloat: " + e.getMessage());
        }
        
        return "0.0";
    }
    
    /**
     * Works like subMaxMinInt with doubles; Double.MIN_VALUE is the smallest positive double, not
     * the most negative one, and serves here only as the no-value marker for a maximum.
     */
    public double  subMaxMinFloat(String attName, boolean returnMax, boolean isGrouped) {
        double  dTemp    = 0.0;
        double  temp     = 0.0;
        QueryItem item      = null;
        double  allDouble= 0.0;
        String curDouble = "";
        boolean first = false;
        int numItems = this.size();
    
        try {
            if(numItems == 0) {
                if(returnMax)
                    return Double.MIN_VALUE;
                
                return Double.MAX_VALUE;
            }
            
            for(int a=0; (item = getItem(a)) != null; a++) {
                if(isGrouped && !this.groupByCompare(item))
                    continue;
                    
                curDouble = item.getOrCreateAttribute(attName).getValue();
                if (curDouble.length()==0)
                    continue;
                
                try {
                	temp = Double.parseDouble(curDouble);
                    if(!first) {
                        allDouble   = temp;
                        first    = true;
                    }
                } catch (Exception e) {
                    log.debug("SubMaxMinFloat: Invalid Float String:" + curDouble);
                    temp = 0.0;                 
                    continue;
                }
                if(first && ((returnMax && temp > allDouble) || (!returnMax && temp < allDouble)))
                  allDouble = temp;
            }
            
            if(first)
                dTemp = allDouble;
            else if(!returnMax)
                dTemp = Double.MAX_VALUE;
            else
                dTemp = Double.MIN_VALUE;
      }
      catch (Exception e) {
           log.debug("SubMaxMinFloat: " + e.getMessage());
           return 0.0;
      }
  
        return dTemp;	
    }
    
    /**
     * A row whose own extreme equals the marker for the requested direction is skipped, as in
     * subRowMaxMinInt.
     */
    public double  subRowMaxMinFloat(String attName, boolean returnMax, boolean isGrouped) {
    	double  dTemp    = 0.0;
    	double  temp     = 0.0;
    	QueryItem item      = null;
    	double  allDouble= 0.0;
    	boolean first = false;
        int numItems = this.size();

        try {
            if(numItems == 0) {
                if(returnMax)
                    return Double.MIN_VALUE;
                
                return Double.MAX_VALUE;
            }
            
            for(int a=0; (item = getItem(a)) != null; a++) {
                if(isGrouped && !this.groupByCompare(item))
                    continue;

                temp = item.maxMinFloat(attName, returnMax);
                
                if (returnMax ? temp == Double.MIN_VALUE : temp == Double.MAX_VALUE)
                	continue;
                
                if(!first) {
                    allDouble   = temp;
                    first    = true;
                }
                if(first && ((returnMax && temp > allDouble) || (!returnMax && temp < allDouble)))
                  allDouble = temp;
            }
            if(first)
                dTemp = allDouble;
            else if(!returnMax)
                dTemp = Double.MAX_VALUE;
            else
                dTemp = Double.MIN_VALUE;
        } catch (Exception e) {
            log.debug("SubRowMaxMinFloat: " + e.getMessage());
            return 0.0;
        }
          
        return dTemp;	
    }
    
    /**
     * Every included row's difference from QueryItem.calFloat counts, and the first one sets the
     * starting extreme.
     */
    public double  subDiffMaxMinFloat(String att1, String att2, boolean returnMax, boolean isGrouped) {
        double dtemp    = 0.0;  
        double temp     = 0.0;
        QueryItem item      = null;
        double allDouble= 0.0;
        boolean first = false;
        int numItems = this.size();
    
        try {
            if(numItems == 0) {
                if(returnMax)
                    return Double.MIN_VALUE;
                
                return Double.MAX_VALUE;
            }
            
            for(int a=0; (item = getItem(a)) != null; a++) {
                if(isGrouped && !this.groupByCompare(item))
                    continue;

                temp = item.calFloat(att1,att2);
                if(!first) {
                    allDouble   = temp;
                    first    = true;
                }
                if(first && ((returnMax && temp > allDouble) || (!returnMax && temp < allDouble)))
                    allDouble = temp;
            }
    
            dtemp   = allDouble;
        }
        catch (Exception e) {
           log.debug("SubDiffMaxMinFloat: " + e.getMessage());
           return 0.0;
        }
  
        return dtemp;	
    }
    
    /**
     * Unparseable values add 0 and are logged; an empty string also fails to parse and adds 0.
     */
    public double  calFloat  (String attName, boolean isGrouped) {
        QueryItem item = null;
        double  doubleTemp= 0.0;
        String curDouble = "";
        try {
            for(int a=0; (item = getItem(a)) != null; a++) {
                if(isGrouped && !this.groupByCompare(item))
                    continue;

                curDouble = item.getOrCreateAttribute(attName).getValue();
                
                try {
                	doubleTemp+= Double.valueOf(curDouble).doubleValue();
                }
                catch (Exception e) {
                    log.debug("CalFloat: Invalid Float String:" + curDouble);
                    doubleTemp+= 0.0;
                    continue;
                }
            }
        } catch (Exception e) {
            log.debug("CalFloat: " + e.getMessage());
            return 0.0;
        }
        
        return doubleTemp;  
    }
    
    /**
     * Adds each row's sumFloat or avgFloat result, chosen by calSum.
     */
    public double  rowCalFloat(String attName, boolean isGrouped, boolean calSum) {
        double  temp  = 0.0;
        QueryItem item = null;
        try {
            for(int a=0; (item = getItem(a)) != null; a++) {
                if(isGrouped && !this.groupByCompare(item))
                    continue;

                if(calSum)
                    temp += item.sumFloat(attName);
                else
                    temp += item.avgFloat(attName);
            }
        } catch (Exception e) {
            log.debug("RowCalFloat: " + e.getMessage());
            return 0.0;
        }
      
        return temp;	
    }
    
    /**
     * Adds each included row's difference between the two attributes as computed by
     * QueryItem.calFloat.
     */
    public double  calDiffFloat  (String att1, String att2, boolean isGrouped) {
        double  temp   = 0.0;   
        QueryItem item = null;
    
        try {
            for(int a=0; (item = getItem(a)) != null; a++) {
                if(isGrouped && !this.groupByCompare(item))
                    continue;

                temp += item.calFloat(att1,att2);
            }
        }
        catch (Exception e) {
            log.debug("CalDiffFloat: " + e.getMessage());
            return 0.0;
        }
        
        return temp;	
    }   
    
    /**
     * Counts the rows groupByCompare accepts; it always filters by group, so the average helpers
     * use it only on their grouped path.
     */
    private int  getGroupCount() {
        int numGrOne = 0;
        QueryItem item = null;
    
        try {
            for(int a=0; (item = this.getItem(a)) != null; a++) {
                if(!groupByCompare(item))
                    continue;
                    
                numGrOne++;
            }
        } catch (Exception e) {
            log.info("getGroupCount: " + e.getMessage());
            return 0;
        }
        
        return numGrOne;
    }
    
    /**
     * Reads the attribute named by groupByAttributeValue from the header row at groupByIndex and
     * from the candidate row. A header attribute of type CCM_DATE matches at the groupBySortType
     * unit; every other type needs exactly equal raw values.
     */
    public boolean groupByCompare(QueryItem item) {
        try {
        	String attr = getGroupByAttributeValue();
        	QueryItem header = this.getItem(getGroupByIndex());
        	QueryAttribute headerAtt = header.getOrCreateAttribute(attr);
        	QueryAttribute attr2 = item.getOrCreateAttribute(attr);
        	if (headerAtt.getType().equals("CCM_DATE"))
        	{
        		int unit = DateUtils.strDateUnitToInt(this.getGroupBySortType());
        		return (DateUtils.compare(headerAtt.getDate(), attr2.getDate(), unit) == 0);
        	}
        	else
        		return (attr2.getValue().equals(headerAtt.getValue()));
        }
        catch(IllegalArgumentException e)
        {
        	// IllegalArgumentException gives false without logging; any other failure, such as a
        	// missing header row when groupByIndex is out of range, is logged and also gives
        	// false.
        	return false;
        }
        catch(Exception e)
        { 
        	log.info("QueryData: GroupByCompare: Unable to compare group by values: " + e);
            return false;
        }
    }
    
    public String getGroupCountStr() {
        try {
            return Integer.toString(this.getGroupCount());
        }
        catch (Exception e) {
            log.info("GetGroupCount: " + e.getMessage());
            return "0";
        }
    }
    
    /**
     * Counts rows whose groupByAttribute value equals strValue and does not use groupByCompare.
     * When strValue is null or empty, rows with an empty value count too; a null strValue matches
     * only those rows.
     */
    public int  getSubGroupCount(String strValue) {
        QueryItem item  = null;
        int temp    = 0;
        //We need to check for empty strings too
        boolean checkEmpty = (strValue!=null)?(strValue.length()==0):true;
        
        try {
            for(int a=0; (item = this.getItem(a)) != null; a++) {
                if (item.getOrCreateAttribute(this.getGroupByAttribute()).getValue().equals(strValue) ||
                	(checkEmpty && item.getOrCreateAttribute(this.getGroupByAttribute()).getValue().length()==0)) 
                {
                	temp = temp + 1;
                }
            }
        }
        catch (Exception e) {
            log.info("getSubGroupCount: " + e.getMessage());
            return 0;
        }
        
        return temp;
    }

    public String getTitle() {
    	return reportTitle;
    }
    
    public void setTitle(String title) {
    	reportTitle = title;
    }
    
    /**
     * The query object type decides which configFile lookup is run with queryObjectDef. An unknown
     * type and a thrown exception, such as configFile still being null, each record a different
     * message on the given PTError and return null; a null returned by the lookup itself passes
     * through with no message.
     */
    public ConfigEntry getConfigEntry(PTError Error)
    {
    	
    	try
    	{
    		//Get Data
    		ConfigEntry DataCnfgEntry=null;
    		
    		switch (this.getQueryObjectType())
    		{
    			case 17:
    			{
                    // Problem
                    DataCnfgEntry = this.configFile.GetProblemEntry(this.getQueryObjectDef()); 
    				break;
    			}
    			case 18:
    			{ 
                     // Task
                     DataCnfgEntry = this.configFile.GetTaskEntry(this.getQueryObjectDef());	
    				 break;
    			}  
    			case 19:
    			{ 
                    // Object
                    DataCnfgEntry = this.configFile.GetObjectEntry(this.getQueryObjectDef()); 
    				break;
    			}  
    			default:
    			{ 
    				log.info("QueryData: GetDataArray: Could not find correct report definition");
    				Error.setReportError("Could not find Correct Report Definition");
    				return null;	
    			}
    		}       
    		return DataCnfgEntry;
    	}
    	catch (Exception ex)
    	{  
        	log.info("QueryData: GetDataArray: " + ex.getMessage());
    		Error.setReportError("Failed to Get System Data");
    		return null;
    	}
    }
    
    public void setGroupByAttribute(String attribute) {
    	groupByAttribute = attribute;
    }
    public String getGroupByAttribute() {
    	return groupByAttribute;
    }
    public void setGroupByAttributeValue(String attributeValue) {
    	groupByAttributeValue = attributeValue;
    }
    public String getGroupByAttributeValue() {
    	return groupByAttributeValue;
    }
    public void setGroupByIndex(int index) {
    	groupByIndex = index;
    }
    public int getGroupByIndex() {
    	return groupByIndex;
    }
    public void setGroupBySortType(String sortType) {
    	groupBySortType = sortType;
    }
    public String getGroupBySortType() {
    	return groupBySortType;
    }
    /*
    End Report Op
    */
	public int	getQueryObjectType	()
	{
		return queryObjectType;
	}

	public void	setQueryObjectType	(int i)
	{
		queryObjectType = i;
	}

	public int	getQueryObjectPos	()
	{
		return queryObjectPos;
	}

	public void	setQueryObjectPos	(int i)
	{
		queryObjectPos = i;
	}

	public String getQueryErrorMessage	()
	{
		return queryErrorMessage;
	}

	public void	setQueryErrorMessage	(String message)
	{
		queryErrorMessage = message;
	}

	public int	getQueryError	()
	{
		return queryError;
	}

	public void	setQueryError	(int error)
	{
		queryError = error;
	}

	public String getQueryObjectDef	()
	{
		return queryObjectDef;
	}

	public void	setQueryObjectDef	(String def)
	{
		queryObjectDef = def;
	}
	//Add item to the overall class
	public void addItem(QueryItem item)
	{
		// Appends at the end; cvs and groupByIndex are left alone, so getCVIDList(true) is needed
		// for the cache to include new rows.
		queryItems.add(item);
	}

	//Date of last run
	public Date getDateLastRun()
	{
		return dateLastRun;
	}

	public void	setDateLastRun(Date date)
	{
		dateLastRun = date;
	}



	/**
	 * attList is a colon-separated list, and a row counts only when every listed attribute has a
	 * date. Example: "start:end" counts rows where both dates are set. No group filter is applied.
	 */
	public int	getWithValueCountDateMultiples	(String attList)
	{
		int withValueCount = 0;
		QueryItem item   = null;
		boolean   hasValue = false;

		if	(attList == null || attList.length() == 0)
			return 0;

		Vector atts = getAttrList(attList);   

		for(int a=0; (item = getItem(a)) != null; a++)
		{
			hasValue = true;
			int c_size = atts.size();

			for(int i = 0; i < c_size; i++) 
			{
				String attr = (String) atts.elementAt(i);
				java.util.Date date = item.getDate(attr);

				if(date == null)
					hasValue = false;
			}

			if(hasValue)
				withValueCount++;
		}

		return withValueCount;
	} 

    /**
     * Counts the rows where att1 has a date, with no group filter; an empty or null name gives 0.
     */
    public int  getWithValueCountDateSingle(String att1) {
        QueryItem item  = null;
        int temp    = 0;
        
        if (att1 == null || att1.length() == 0)
            return temp;

        for(int a=0; (item = this.getItem(a)) != null; a++) {
            java.util.Date date1 = item.getDate(att1);
            if(date1 != null)
                temp++;
        }

        return temp;
    }

    /**
     * Counts the rows where both dates are set; an empty or null name for either attribute gives
     * 0.
     */
    public int  getWithValueCountDateMultiples(String att1, String att2) {
        QueryItem item  = null;
        int temp    = 0;

        if (att1 == null || att1.length() == 0)
            return temp;

        if (att2 == null || att2.length() == 0)
            return temp;
 
        for(int a=0; (item = this.getItem(a)) != null; a++) {
            java.util.Date val1 = item.getDate(att1);
            java.util.Date val2 = item.getDate(att2);
            if(val1 != null && val2 != null) {
                temp++;
            }
        }

        return temp;
    }

	/**
	 * A row counts when every attribute in the colon-separated list has a non-empty value; no
	 * group filter is applied.
	 */
	public int	getWithValueCountMultiples	(String attList)
	{
		int withValueCount = 0;
		QueryItem item   = null;
		boolean   hasValue = false;

		if	(attList == null || attList.length() == 0)
			return 0;

		Vector atts = getAttrList(attList);   

		for(int a=0; (item = getItem(a)) != null; a++)
		{
			hasValue = true;
			int c_size = atts.size();

			for(int i = 0; i < c_size; i++) 
			{
				String attr = (String) atts.elementAt(i);
				String value = item.getOrCreateAttribute(attr).getValue();

				if	(value == null || value.length() == 0)
					hasValue = false;
			}

			if(hasValue)
				withValueCount++;
		}

		return withValueCount;
	} 
	
	


	/**
	 * Counts the rows whose raw value for attName is non-empty; an empty or null name gives 0.
	 */
	public int	getWithValueCountSingle	(String attName)
	{
		int withValueCount = 0;
		QueryItem item  = null;
		if	(attName == null || attName.length() == 0)
			return 0;

		for(int a=0; (item = getItem(a)) != null; a++)
		{
			String valueStr = item.getOrCreateAttribute(attName).getValue();

			if  (valueStr != null && valueStr.length() > 0)
			{
				withValueCount++;
			}
		}

		return withValueCount;
	}

    /**
     * Counts the rows where both raw values are non-empty; an empty or null name for either
     * attribute gives 0.
     */
    public int  getWithValueCountMultiples(String att1, String att2) {
    	QueryItem item  = null;
    	int temp    = 0;
    	if (att1 == null || att1.length() == 0)
    		return temp;

    	if (att2 == null || att2.length() == 0)
    		return temp;

    	for(int a=0; (item = this.getItem(a)) != null; a++) {
    		String valueStr1 = item.getOrCreateAttribute(att1).getValue();
    		String valueStr2 = item.getOrCreateAttribute(att2).getValue();

    		if  (valueStr1 != null && valueStr1.length() > 0 &&
    				valueStr2 != null && valueStr2.length() > 0) {
    			temp++;
    		}
    	}

    	return temp;
    }

	public int		size	() //Size of the queryDataArray
	{
		return queryItems.size();
	}

	/**
	 * Returns null outside the list instead of throwing, which is what ends every loop in this
	 * class that runs until getItem(a) returns null.
	 */
	public QueryItem getItem	(int pos) //Return the QueryItem in QueryDataArray
	{
		if (pos < 0 || pos >= this.size())
			return null;

		return (QueryItem)queryItems.get(pos);      
	}

	public void	removeItem	(int pos)
	{
		// Later rows shift down one place, so stored indexes such as groupByIndex may then point
		// at another row; an index out of range throws IndexOutOfBoundsException.
		queryItems.remove(pos);
	}

	public String	getRole			()
	{
		return role;
	}
	
	public void	setRole			(String str)
	{
		role = str;
	}
	
	public void	setReportConfigType	(int type)
	{
		reportConfigType = type;	
	}
	
	public int	getReportConfigType	()
	{
		return reportConfigType;
	}

	public void	setQueryConfigType	(int type)
	{
		queryConfigType = type;	
	}
	
	public int	getQueryConfigType	()
	{	
		return queryConfigType;
	}

	/**
	 * Setting this before sorting makes cmp_listbox use the given name and skip its own lookup.
	 */
	public void	setDatabase(String mCM_DB)
	{
		this.database = mCM_DB;
	}
	
	public String	getDatabase()
	{
		return database;	
	}		
	
	public String 	getToken		()
	{
		return token;
	}

	public void	setToken		(String temp)
	{
		token = temp;
	}


	public boolean getMerged		()
	{
		return merged;
	}

	public void setMerged		(boolean temp)
	{
		merged = temp;
	}

	
	public String	getTimestamp 	()
	{
		return timestamp;
	}

	public void	setTimestamp 	(String temp)
	{
		timestamp = temp;
	}
	
	public String	getUser 		()
	{
		return user;	
	}
	
	public void	setUser 		(String temp)
	{
		user = temp;
	}
	
	public String	getReportName 	()
	{
		return reportName;	
	}
	
	public void	setReportName 	(String temp)
	{
		reportName = temp;
	}

	public String	getTopReportName ()
	{
		return topReportName;	
	}
	
	public void	setTopReportName (String temp)
	{
		topReportName = temp;
	}
	
	public String	getReportFormat 	()
	{
		return reportFormat;	
	}
	
	public void	setReportFormat 	(String temp)
	{
		reportFormat = temp;
	}

	public String	getQueryString  	()
	{
		return queryString;	
	}

	public void	setQueryString 	(String temp)
	{
		queryString = temp;
	}
	
	public String	getOriginalQueryString() 
	{
		return originalQueryString;
	}
	
	public void setOriginalQueryString(String temp) 
	{
		this.originalQueryString = temp;                
	}

	public String	getQueryName	() 
	{
       return queryName; 
    }
  
	public void setQueryName (String temp) 
	{
		queryName = temp;                
	}
	
	public Vector getReportParams()
	{
		return reportParams;
	}
	
	public void retReportParams(Vector Temp)
	{
		reportParams = Temp;
	}

	/**
	 * Collects the distinct raw values in the order they first appear, the empty string included,
	 * using exact equality.
	 */
	public Vector getAttrValues(String attName) {
		Vector attrValues = new Vector();
		QueryItem item    = null;
		String tempStr  = "";
		
		for(int a=0; (item = getItem(a)) != null; a++) {
			tempStr = item.getOrCreateAttribute(attName).getValue();
		    if(!attrValues.contains(tempStr))
		        attrValues.addElement(tempStr);
		}
		
		return attrValues;
	}
	
	/**
	 * Splits on every colon and keeps empty pieces. Example: "a::b" gives a, an empty name and b,
	 * and "a:" gives a and an empty name; a null list is logged and an empty vector is returned.
	 */
	private Vector getAttrList(String list)
	{
		Vector attrVec = new Vector();
		try
		{
			// Empty input gives an empty vector rather than a vector holding one empty name.
			if(list.length()==0)
				return attrVec;
			
			int startIndex =0;
			int pos        =0;
			
			while(true)
			{
				pos = list.indexOf(":", startIndex);
				if(pos==-1)
					break;
				
				String att = list.substring(startIndex, pos);
				attrVec.addElement(att);
				startIndex = pos + 1;
			}
			
			String last = list.substring(startIndex);
			attrVec.addElement(last);               
		}		
		catch(Exception e)
		{
			log.info("QueryData: getAttrList: Invalid Attribute List: <"+ list + ">: " + e.getMessage());
		}
		return attrVec;
	}
	/**
	 * Returns the stored list itself, so changes the caller makes show up in this object.
	 */
	public List<String> getReportAttributes() {
		return reportAttributes;
	}
	
	/**
	 * null gives a new empty list; any other list is cast to ArrayList, so another List type
	 * throws ClassCastException, and the caller's list is kept by reference.
	 */
	public void setReportAttributes(List attrs) {
		if (attrs == null) {
		    this.reportAttributes = new ArrayList<String>();
		} else {
		    this.reportAttributes = (ArrayList) attrs;
		}
	}
}
