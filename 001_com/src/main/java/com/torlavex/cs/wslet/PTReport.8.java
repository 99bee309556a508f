package com.torlavex.cs.wslet;

import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.util.MathUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.date.CsDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Computes report aggregates such as sum, average, min, max and difference over queryData. Every
 * method returns text, and null when the input is invalid or the computation throws.
 */
public class PTReport extends Wslet {
	static final Logger log = Logger.getLogger(PTReport.class);
	
	/**
	 * Read once when the object is built. It supplies the report date format used for formatted
	 * min and max dates.
	 */
	private ConfigFile           ptDS = PTUtility.getSystemData().GetPTDataStruct();
	/**
	 * Kept as Object because summation-mode methods cast it to QueryData and the others to
	 * QueryItem. The wrong type surfaces as a caught ClassCastException and a null result.
	 */
	private Object               queryData;
    private PTError ptError;	
	
	/**
	 * Smallest value of the attribute across the associated data of all items. The false flag
	 * passed to subMaxMinInt, subMaxMinFloat and subMaxMinDate selects the min side.
	 */
	private String GetSubMin(String Attribute,String Type,boolean SummationMode) 
	{
		// The Type check comes before the Attribute check, so an empty Type returns "0" with no
		// error recorded, even when the attribute is missing too.
		if(Type == null || Type.length() == 0 )
		{
			return "0";
		}
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetSubMin: "+ "Invalid Attribute: "+ Attribute);
			ptError.setReportError("Invalid Attribute Name");	   
			return null;
		}
		
		try
		{ 
		    	QueryData data = (QueryData)queryData;
		    	QueryData holder = null;
		    	QueryItem item = null;
		    	int i = 0;
		    	// These sentinels mean "no value yet". A holder result equal to the sentinel is
		    	// skipped, so it can never become the minimum.
		    	long minInt = Long.MAX_VALUE;
		    	double minFloat = Double.MAX_VALUE;
		    	java.util.Date minDate = new Date(Long.MAX_VALUE);
		    	// The loop stops at the first index where getItem returns null, so only items from
		    	// index 0 up to the first gap are read.
		    	while((item =data.getItem(i))!=null)
		    	{
		    		
		    		holder = item.getAssociated();
		    		// Items without associated data add nothing.
		    		if(holder!=null)
		    		{		    			
		    			if(Type.equals("int"))
		    			{
		    				long tempInt = holder.subMaxMinInt(Attribute,false,SummationMode);
		    				if(tempInt!=Long.MAX_VALUE)
		    	    			{
		    					if(tempInt < minInt){
		    						minInt = tempInt;
		    					}		    					
		    	    		    }		    				
		    			}
		    			if(Type.equals("float"))
		    			{
		    				double tempFloat = holder.subMaxMinFloat(Attribute,false,SummationMode);
		    				if(tempFloat!=Double.MAX_VALUE)
		    	    			{
		    					if(tempFloat < minFloat){
		    						minFloat = tempFloat;
		    					}		    					
		    	    		    }		    				
		    			}
		    			if(Type.equals("date"))
		    			{
		    				Date tempDate = holder.subMaxMinDate(Attribute,false,SummationMode);
		    				if (tempDate != null){
		    					if(tempDate.before(minDate))
		    		    		{
		    		    			minDate = tempDate; 
		    		    		}
		    		    	}
		    			}
		    							    			
		    	    }
		    		i++;
		    	}
		    	if(Type.equals("int"))
    			{
		    		// When no holder gave a value, the sentinel is reported as "0", or "0.0" for
		    		// float, instead of its raw number.
		    		if(minInt == Long.MAX_VALUE) return "0";
		    		return Long.toString(minInt);
    			}    		
		    	if(Type.equals("float"))
    			{
		    		if(minFloat == Double.MAX_VALUE) return "0.0";
		    		return MathUtils.doubleToString(minFloat);
    			}
		    	if(Type.equals("date"))
    			{
		    		// The date sentinel also maps to "0". A real minimum is formatted with the
		    		// report format read from ptDS.
		    		if(minDate.equals(new Date(Long.MAX_VALUE))) return "0";
			    	CsDateFormat formatter=new CsDateFormat(ptDS.GetReportsFormat());
			    	return formatter.format(minDate);
    			}		    			    		
			    	 
			return "0";		    
				    
		 }
		 catch(Exception e)
		 {
			 // The cast of queryData and any data call can throw. Either way the failure is
			 // logged, recorded on ptError, and returned as null, so callers must treat null as
			 // failure.
			 log.info("PTReport: GetSubMin: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute Min");
			 return null;
		 }	
	}
	
	/******************************************************************************
	******************************************************************************
	                RowSum
	******************************************************************************                     
	*****************************************************************************/
	private String GetRowSum(String Attribute,String Type,Date ddate,String timeframe,boolean SummationMode, boolean SuppressErrorMsg) 
	{
		if(Type == null || Type.length() == 0 )
		{
			Type = "string";
		}
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetRowSum: "+ "Invalid Attributes: "+ Attribute);
			ptError.setReportError("Invalid Attribute Names");	   
			return null;
		}
		
		if(SummationMode)
		{
		 try
		 {
			 QueryData data = (QueryData)queryData;
			 return data.getRowSum(Attribute, Type, ddate, timeframe, SuppressErrorMsg);
			 
		 }
		 catch(Exception e)
		 {
			 log.info("PTReport: GetRowSum: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute RowSum");
			 return null;
		 }
		}
		else
		{
			try
		    {
				QueryItem item = (QueryItem)queryData;
				return item.getSum(Attribute, Type, ddate, timeframe);
		    }
			catch(Exception e)
			{
				 log.info("PTReport: GetRowSum: "+ e.getMessage());
				 ptError.setReportError("Failed to get Attribute RowSum");
				 return null;
			}
		}   
			    				
	}
	
	/**
	 * Sums the attribute over each item's associated data. Outside summation mode it returns "0"
	 * without touching queryData.
	 */
	private String GetSubRowSum(String Attribute,String Type,Date ddate,String timeframe,boolean SummationMode, boolean SuppressErrorMsg) 
	{
		if(Type == null || Type.length() == 0 )
		{
			return "0";
		}
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetSubRowSum: "+ "Invalid Attributes: "+ Attribute);
			ptError.setReportError("Invalid Attribute Names");	   
			return null;
		}
		
		if(Type.equals("date")){
			if(timeframe == null || timeframe.length() == 0 )
			{
				// Date sums need a unit. It defaults to "hours" and is appended to the result, for
				// example "12.5 hours".
				timeframe = "hours";
			}	
		}
						
		if(SummationMode)
		{
			try
			 {
			    	QueryData data = (QueryData)queryData;
			    	long intSum = 0;
			    	double floatSum = 0;
			    	QueryData holder = null;
			    	QueryItem item = null;
			    	int i = 0;
			    	while((item =data.getItem(i))!=null)
			    	{
			    		
			    		holder = item.getAssociated();
			    		if(holder!=null)
			    		{		    			
			    			if(Type.equals("int"))
			    			{
			    				intSum += holder.rowCalInt(Attribute,SuppressErrorMsg,true);
			    				
			    			}
			    			if(Type.equals("float"))
			    			{
			    				// Each holder's float result is rounded to three places before it
			    				// is added, so the total is a sum of rounded parts, not a rounded
			    				// sum. Date parts are not rounded here; only the date total is
			    				// rounded at the return.
			    				floatSum += MathUtils.round(holder.rowCalFloat(Attribute,SuppressErrorMsg,true),3);
			    				 
			    			}
			    			if(Type.equals("date"))
			    			{
			    				floatSum += (holder.rowCalDate(Attribute, ddate, timeframe, SuppressErrorMsg, true));
			    				 
			    			}
			    	    }
			    		i++;
			    	}
			    	if(Type.equals("int")) return Long.toString(intSum);
			    	if(Type.equals("float")) return MathUtils.doubleToString(floatSum);
			    	if(Type.equals("date")) return (MathUtils.round(floatSum,3) +" " +timeframe);
		    	 
				return "0";
			    
			    
			 }
			 catch(Exception e)
			 {
				 log.info("PTReport: GetSubRowSum: "+ e.getMessage());
				 ptError.setReportError("Failed to get Attribute RowSum");
				 return null;
			 }
			 
		}
		else
		{
			return "0";
		}
			
				    				
	}
	
	/******************************************************************************
	******************************************************************************
	                RowAvg
	******************************************************************************                     
	*****************************************************************************/
	private String GetRowAvg(String Attribute,String Type,Date ddate,String timeframe,boolean SummationMode, boolean SuppressErrorMsg) 
	{
		if(Type == null || Type.length() == 0 )
		{
			Type = "string";
		}
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetRowAvg: "+ "Invalid Attributes: "+ Attribute);
			ptError.setReportError("Invalid Attribute Names");	   
			return null;
		}
		
		if(SummationMode)
		{
		 try
		 {
			 QueryData data = (QueryData)queryData;
			 return data.getRowAvg(Attribute, Type, ddate, timeframe, SuppressErrorMsg);
			 
		 }
		 catch(Exception e)
		 {
			 log.info("PTReport: GetRowAvg: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute RowAvg");
			 return null;
		 }
		}
		else
		{
			try
		    {
				QueryItem item = (QueryItem)queryData;
				return item.getAvg(Attribute, Type, ddate, timeframe);
		    }
			catch(Exception e)
			{
				 log.info("PTReport: GetRowAvg: "+ e.getMessage());
				 ptError.setReportError("Failed to get Attribute RowAvg");
				 return null;
			}
		}   
			    				
	}
	
	/**
	 * Average over associated data. Sums are built the same way as in GetSubRowSum, except that
	 * the last flag is false. Outside summation mode it returns "0".
	 */
	private String GetSubRowAvg(String Attribute,String Type,Date ddate,String timeframe,boolean SummationMode, boolean SuppressErrorMsg) 
	{
		if(Type == null || Type.length() == 0 )
		{
			return "0";
		}
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetSubRowAvg: "+ "Invalid Attributes: "+ Attribute);
			ptError.setReportError("Invalid Attribute Names");	   
			return null;
		}
		
		if(Type.equals("date")){
			if(timeframe == null || timeframe.length() == 0 )
			{
				timeframe = "hours";
			}	
		}
						
		if(SummationMode)
		{
			try
			 {
			    	QueryData data = (QueryData)queryData;
			    	long intSum = 0;
			    	double floatSum = 0;
			    	QueryData holder = null;
			    	QueryItem item = null;
			    	int i = 0;
			    	int count = 0;
			    	
			    	while((item =data.getItem(i))!=null)
			    	{
			    		
			    		holder = item.getAssociated();
			    		if(holder!=null)
			    		{		    			
			    			// Count grows by each holder's own value count for the attribute, not
			    			// by one per item, so a holder with several values weighs more in the
			    			// average.
			    			count += holder.getWithValueCountMultiples(Attribute);
			    			if(Type.equals("int"))
			    			{
			    				intSum += holder.rowCalInt(Attribute,SuppressErrorMsg,false);
			    				
			    			}
			    			if(Type.equals("float"))
			    			{
			    				floatSum += holder.rowCalFloat(Attribute,SuppressErrorMsg,false);
			    				 
			    			}
			    			if(Type.equals("date"))
			    			{
			    				floatSum += (holder.rowCalDate(Attribute, ddate, timeframe, SuppressErrorMsg, false));
			    				 
			    			}
			    	    }
			    		i++;
			    	}
			    	// Float and date averages are rounded to three places only after dividing by
			    	// count. The per-holder float values are added unrounded, unlike in
			    	// GetSubRowSum.
			    	floatSum = MathUtils.divide(floatSum, count);
			    	floatSum = MathUtils.round(floatSum,3);
			    	// The int average goes through MathUtils.divide and is then cast to long,
			    	// which drops the fraction toward zero. With a sum of 7 and a count of 2, the
			    	// result is 3.
			    	intSum = (long) MathUtils.divide(intSum,count);
			    	
			    	
			    	if(Type.equals("int")) return Long.toString(intSum);
			    	if(Type.equals("float")) return MathUtils.doubleToString(floatSum);
			    	// Double concatenation gives the text form of the rounded value, for example
			    	// "2.5 hours".
			    	if(Type.equals("date")) return (floatSum +" " +timeframe);
		    	 
				return "0";
			    
			    
			 }
			 catch(Exception e)
			 {
				 log.info("PTReport: GetSubRowAvg: "+ e.getMessage());
				 ptError.setReportError("Failed to get Attribute RowAvg");
				 return null;
			 }
			 
		}
		else
		{
			return "0";
		}
			
				    				
	}
	
	private String GetRowMax(String Attribute,String Type,boolean SummationMode, boolean SuppressErrorMsg) 
	{
		if(Type == null || Type.length() == 0 )
		{
			Type = "string";
		}
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetRowMax: "+ "Invalid Attributes: "+ Attribute);
			ptError.setReportError("Invalid Attribute Names");	   
			return null;
		}
		
		if(SummationMode)
		{
		 try
		 {
			 QueryData data = (QueryData)queryData;
			 return data.getRowMax(Attribute, Type,SuppressErrorMsg);
			 
		 }
		 catch(Exception e)
		 {
			 log.info("PTReport: GetRowMax: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute RowMax");
			 return null;
		 }
		}
		else
		{
			try
		    {
				QueryItem item = (QueryItem)queryData;
				return item.getMax(Attribute, Type);
		    }
			catch(Exception e)
			{
				 log.info("PTReport: GetRowMax: "+ e.getMessage());
				 ptError.setReportError("Failed to get Attribute RowMax");
				 return null;
			}
		}   			    				
	}
	
	/**
	 * Largest value across associated data, using subRowMaxMin* with true. Outside summation mode
	 * it returns "0".
	 */
	private String GetSubRowMax(String Attribute,String Type,boolean SummationMode, boolean SuppressErrorMsg) 
	{
		if(Type == null || Type.length() == 0 )
		{
			return "0";
		}
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetSubRowMax: "+ "Invalid Attributes: "+ Attribute);
			ptError.setReportError("Invalid Attribute Names");	   
			return null;
		}
		
		if(SummationMode)
		{
		 try
		 { 
		    	QueryData data = (QueryData)queryData;
		    	QueryData holder = null;
		    	QueryItem item = null;
		    	int i = 0;
		    	long maxInt = Long.MIN_VALUE;
		    	double maxFloat = Double.MIN_VALUE;
		    	// The epoch serves as the date sentinel. A holder returning exactly new Date(0) is
		    	// ignored, and no real date ending up as the maximum gives "0".
		    	java.util.Date maxDate = new Date(0);
		    	while((item =data.getItem(i))!=null)
		    	{
		    		
		    		holder = item.getAssociated();
		    		if(holder!=null)
		    		{		    			
		    			if(Type.equals("int"))
		    			{
		    				long tempInt = holder.subRowMaxMinInt(Attribute,true,SuppressErrorMsg);
		    				if(tempInt != Long.MIN_VALUE)
		    				{
		    					if(tempInt > maxInt)
		    						maxInt = tempInt;
		    				}		    					
		    	    		    
		    			}
		    			if(Type.equals("float"))
		    			{
		    				double tempFloat = holder.subRowMaxMinFloat(Attribute,true,SuppressErrorMsg);
		    				if(tempFloat != Double.MIN_VALUE)
		    				{
		    					if(tempFloat > maxFloat)
		    						maxFloat = tempFloat;
		    				}		    	    			
		    		    }		    				
		    			
		    			if(Type.equals("date"))
		    			{
		    				Date  tempDate = holder.subRowMaxMinDate(Attribute, true, SuppressErrorMsg);
		    				if(!tempDate.equals(new Date(0))){
		    					if(tempDate.after(maxDate))
		    				{
		    					 maxDate = tempDate;
		    				}	 
		    					}		    					
		    				
		    			}				    			
		    	    }
		    		i++;
		    	}
		    	if(Type.equals("int")) return Long.toString(maxInt);
		    	if(Type.equals("float")) return MathUtils.doubleToString(maxFloat);
		    	if(Type.equals("date"))
    			{
		    		if(maxDate.equals(new Date(0))) return "0";
			    	CsDateFormat formatter=new CsDateFormat(ptDS.GetReportsFormat());
			    	return formatter.format(maxDate);
    			}		    			    		
            
			return "0";		    
					    
		 }
		 catch(Exception e)
		 {
			 log.info("PTReport: GetSubRowMax: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute RowMax");
			 return null;
		 }
		}
		else
		{
			return "0";
		}
			
				    				
	}
	
	private String GetRowMin(String Attribute,String Type,boolean SummationMode, boolean SuppressErrorMsg) 
	{
		if(Type == null || Type.length() == 0 )
		{
			Type = "string";
		}
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetRowMin: "+ "Invalid Attributes: "+ Attribute);
			ptError.setReportError("Invalid Attribute Names");	   
			return null;
		}
		
		if(SummationMode)
		{
		 try
		 {
			 QueryData data = (QueryData)queryData;
			 return data.getRowMin(Attribute, Type,SuppressErrorMsg);
			 
		 }
		 catch(Exception e)
		 {
			 log.info("PTReport: GetRowMin: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute RowMin");
			 return null;
		 }
		}
		else
		{
			try
		    {
				QueryItem item = (QueryItem)queryData;
				return item.getMin(Attribute, Type);
		    }
			catch(Exception e)
			{
				 log.info("PTReport: GetRowMin: "+ e.getMessage());
				 ptError.setReportError("Failed to get Attribute RowMin");
				 return null;
			}
		}   			    				
	}
	
	/**
	 * Mirror of GetSubRowMax. It passes false to subRowMaxMin* and uses MAX_VALUE sentinels, so
	 * results equal to them are ignored.
	 */
	private String GetSubRowMin(String Attribute,String Type,boolean SummationMode, boolean SuppressErrorMsg) 
	{
		if(Type == null || Type.length() == 0 )
		{
			return "0";
		}
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetSubRowMin: "+ "Invalid Attributes: "+ Attribute);
			ptError.setReportError("Invalid Attribute Names");	   
			return null;
		}
		
		if(SummationMode)
		{
		 try
		 { 
		    	QueryData data = (QueryData)queryData;
		    	QueryData holder = null;
		    	QueryItem item = null;
		    	int i = 0;
		    	long minInt = Long.MAX_VALUE;
		    	double minFloat = Double.MAX_VALUE;
		    	java.util.Date minDate = new Date(Long.MAX_VALUE);
		    	while((item =data.getItem(i))!=null)
		    	{
		    		
		    		holder = item.getAssociated();
		    		if(holder!=null)
		    		{		    			
		    			if(Type.equals("int"))
		    			{
		    				long tempInt = holder.subRowMaxMinInt(Attribute,false,SuppressErrorMsg);
		    				if(tempInt!=Long.MAX_VALUE)
		    	    			{
		    					if(tempInt < minInt){
		    						minInt = tempInt;
		    					}		    					
		    	    		    }		    				
		    			}
		    			if(Type.equals("float"))
		    			{
		    				double tempFloat = holder.subRowMaxMinFloat(Attribute,false,SuppressErrorMsg);
		    				if(tempFloat!=Double.MAX_VALUE)
		    	    			{
		    					if(tempFloat < minFloat){
		    						minFloat = tempFloat;
		    					}		    					
		    	    		    }		    				
		    			}
		    			if(Type.equals("date"))
		    			{
		    				Date tempDate = holder.subRowMaxMinDate(Attribute, false, SuppressErrorMsg);
		    				// A holder date equal to the far-future sentinel means "no value" and
		    				// is skipped.
		    				if(!tempDate.equals(new Date(Long.MAX_VALUE))){
		    				if(tempDate.before(minDate))
		    		    		{
		    		    			minDate = tempDate; 
		    		    		}
		    		    	}
		    			}
		    							    			
		    	    }
		    		i++;
		    	}
		    	if(Type.equals("int")) return Long.toString(minInt);
		    	if(Type.equals("float")) return MathUtils.doubleToString(minFloat);
                if(Type.equals("date"))
    			{
			    	if(minDate.equals(new Date(Long.MAX_VALUE))) return "0";
			    	CsDateFormat formatter=new CsDateFormat(ptDS.GetReportsFormat());
			    	return formatter.format(minDate);
			    	
    			}		    			    					    
				    
			return "0";
		 }
		 catch(Exception e)
		 {
			 log.info("PTReport: GetSubRowMin: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute RowMin");
			 return null;
		 }
		}
		else
		{
			return "0";
		}
			
				    				
	}

	/**
	 * Always reads queryData as a QueryItem and takes no summation flag. Unlike the other methods,
	 * the attribute is not checked here.
	 */
	private String GetDiff(String Attribute,String RefAttribute,String Type,Date ddate1,Date ddate2,String timeframe) 
	{
		if(Type == null || Type.length() == 0 )
		{
			Type = "string";
		}
		
		// Empty RefAttribute is normalised to null, so the callee sees only one form of "no
		// reference".
		if(RefAttribute == null || RefAttribute.length() == 0 )
		{
			RefAttribute = null;
		}
		
		try
		{
			QueryItem item = (QueryItem)queryData;
			// Concatenating with "" turns the getDiff result into text.
			return  ""+item.getDiff(Attribute,RefAttribute, Type, ddate1, ddate2, timeframe);
		}
		catch(Exception e)
		{
			 log.info("PTReport: GetDiff: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute Diff");
			 return null;
		}
		   			    				
	}
	
	/**
	 * Always reads queryData as QueryData. SummationMode is passed through instead of choosing the
	 * cast.
	 */
	private String GetDiffSum(String Attribute,String RefAttribute,String Type,Date ddate,String timeframe,boolean SummationMode) 
	{
		if(Type == null || Type.length() == 0 )
		{
			Type = "string";
		}
		
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetDiffSum: "+ "Invalid Attribute: "+ Attribute);
			ptError.setReportError("Invalid Attribute Name");	   
			return null;
		}
		
		if(RefAttribute == null || RefAttribute.length() == 0 )
		{
			RefAttribute = null;
		}
		
		try
		{
			QueryData data = (QueryData)queryData;
			return data.getDiffSum(Attribute, RefAttribute, Type, ddate, timeframe, SummationMode);
		}
		catch(Exception e)
		{
			 log.info("PTReport: GetDiffSum: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute Diff Summation");
			 return null;
		}   			    				
	}
	
	/**
	 * Unlike the other Sub methods, this runs in both modes and hands SummationMode to calDiffInt,
	 * calDiffFloat and calDiffDate.
	 */
	private String GetSubDiffSum(String Attribute,String RefAttribute,String Type,Date ddate,String timeframe,boolean SummationMode) 
	{
		if(Type == null || Type.length() == 0 )
		{
			return "0";
		}
		
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetSubDiffSum: "+ "Invalid Attribute: "+ Attribute);
			ptError.setReportError("Invalid Attribute Name");	   
			return null;
		}
		
		if(RefAttribute == null || RefAttribute.length() == 0 )
		{
			RefAttribute = null;
		}
		
		if(Type.equals("date")){
			if(timeframe == null || timeframe.length() == 0 )
			{
				timeframe = "hours";
			}	
		}
								
		try
		 {
		    	QueryData data = (QueryData)queryData;
		    	long intSum = 0;
		    	double floatSum = 0;
		    	QueryData holder = null;
		    	QueryItem item = null;
		    	int i = 0;
		    	while((item =data.getItem(i))!=null)
		    	{
		    		
		    		holder = item.getAssociated();
		    		if(holder!=null)
		    		{		    			
		    			if(Type.equals("int"))
		    			{
		    				intSum += holder.calDiffInt(Attribute,RefAttribute,SummationMode);
		    				
		    			}
		    			if(Type.equals("float"))
		    			{
		    				// Per-holder float differences are rounded to three places before
		    				// summing. The date total is rounded only at the return.
		    				floatSum += MathUtils.round(holder.calDiffFloat(Attribute,RefAttribute,SummationMode),3);
		    				 
		    			}
		    			if(Type.equals("date"))
		    			{
		    				floatSum += holder.calDiffDate(Attribute, RefAttribute, ddate, timeframe, SummationMode);
		    				 
		    			}
		    	    }
		    		i++;
		    	}
                if(Type.equals("int")) return Long.toString(intSum);
                if(Type.equals("float")) return MathUtils.doubleToString(floatSum);
                if(Type.equals("date")) return (MathUtils.round(floatSum,3) +" " +timeframe); 
			    
                return "0";
		 }
		 catch(Exception e)
		 {
			 log.info("PTReport: GetSubDiffSum: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute Diff Summation");
			 return null;
		 }
			 
		   			    				
	}
	
	private String GetDiffAvg(String Attribute,String RefAttribute,String Type,Date ddate,String timeframe,boolean SummationMode) 
	{
		if(Type == null || Type.length() == 0 )
		{
			Type = "string";
		}
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetDiffAvg: "+ "Invalid Attribute: "+ Attribute);
			ptError.setReportError("Invalid Attribute Name");	   
			return null;
		}
		
		if(RefAttribute == null || RefAttribute.length() == 0 )
		{
			RefAttribute = null;
		}
		
		try
		{
			QueryData data = (QueryData)queryData;
			return data.getDiffAvg(Attribute, RefAttribute, Type, ddate, timeframe, SummationMode);
		}
		catch(Exception e)
		{
			 log.info("PTReport: GetDiffAvg: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute Diff Average");
			 return null;
		}   			    				
	}
	
    /**
     * Average of differences over associated data. Sums are built as in GetSubDiffSum and divided
     * by the combined value count.
     */
    private String GetSubDiffAvg(String Attribute,String RefAttribute,String Type,Date ddate,String timeframe,boolean SummationMode) 
	{
		if(Type == null || Type.length() == 0 )
		{
			return "0";
		}
		
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetSubDiffAvg: "+ "Invalid Attribute: "+ Attribute);
			ptError.setReportError("Invalid Attribute Name");	   
			return null;
		}
		
		if(RefAttribute == null || RefAttribute.length() == 0 )
		{
			RefAttribute = null;
		}
		if(Type.equals("date")){
			if(timeframe == null || timeframe.length() == 0 )
			{
				timeframe = "hours";
			}	
		}
						
		try
		 {
		    	QueryData data = (QueryData)queryData;
		    	long intSum = 0;
		    	double floatSum = 0;
		    	QueryData holder = null;
		    	QueryItem item = null;
		    	int i = 0;
		    	int count = 0;
		    	while((item =data.getItem(i))!=null)
		    	{
		    		
		    		holder = item.getAssociated();
		    		if(holder!=null)
		    		{
		    			// The count uses the two-attribute form with RefAttribute, which may be
		    			// null here after the normalisation above.
		    			count += holder.getWithValueCountMultiples(Attribute,RefAttribute);
		    			if(Type.equals("int"))
		    			{
		    				intSum += holder.calDiffInt(Attribute,RefAttribute,SummationMode);
		    				
		    			}
		    			if(Type.equals("float"))
		    			{
		    				floatSum += MathUtils.round(holder.calDiffFloat(Attribute,RefAttribute,SummationMode),3);
		    				 
		    			}
		    			if(Type.equals("date"))
		    			{
		    				floatSum += holder.calDiffDate(Attribute, RefAttribute, ddate, timeframe, SummationMode);
		    				 
		    			}
		    	    }
		    		i++;
		    	}
		    	floatSum = MathUtils.divide(floatSum, count);
		    	floatSum = MathUtils.round(floatSum,3);
		    	// Same truncating cast as in GetSubRowAvg, so the int average keeps only its whole
		    	// part.
		    	intSum = (long)MathUtils.divide(intSum, count);
		    	
                if(Type.equals("int")) return Long.toString(intSum);
                if(Type.equals("float")) return MathUtils.doubleToString(floatSum);
                if(Type.equals("date")) return (floatSum +" " +timeframe);
			    
                return "0";
		 }
		 catch(Exception e)
		 {
			 log.info("PTReport: GetSubDiffAvg: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute Diff Average");
			 return null;
		 }
			 
		   			    				
	}
	
}
