package com.torlavex.cs.util.date;

import com.torlavex.cs.util.PTUtility;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/****************************************************************************
 * DateExpander.java - Handles parsing of date strings into Date objects.
 *
 * The purpose of this class is to expand strings that contain various
 * "dynamic" date formats into Date objects. In this context, dynamic date
 * format means a partially or fully specified format that can be
 * translated into a specific date due to access to real time (and reference
 * points embedded in the string itself).
 * 
 * This class makes use of the helper class DateUtils to do the date
 * computations.
 * 
 * Format strings can be specified via setDateFormat, using standard
 * SimpleDateFormat strings. Note that SimpleDateFormat strings are
 * locale specific, and therefore it probably makes sense to restrict 
 * class usage to a single locale.
 * 
 * Once the date format is set, DateExpander will try to parse each
 * string given it according to the set DateFormat. Previous to that
 * attempt, it will check whether the given string contains any of the 
 * valid keywords to look for (see static declarations below).
 *
 ****************************************************************************/

public class DateExpander {
	
	// Log4j instance
	static final Logger log = Logger.getLogger(DateExpander.class);

    //*******************************************************************
    //  Keyword constants used in the date parsing code

    private static final String KW_NOW = "%now";
    private static final String KW_TODAY_BEGIN = "%today_begin";
    private static final String KW_TODAY_END = "%today_end";
    private static final String KW_THIS_WEEK_BEGIN = "%this_week_begin";
    private static final String KW_THIS_WEEK_END = "%this_week_end";
    private static final String KW_THIS_MONTH_BEGIN = "%this_month_begin";
    private static final String KW_THIS_MONTH_END = "%this_month_end";
    private static final String KW_THIS_YEAR_BEGIN = "%this_year_begin";
    private static final String KW_THIS_YEAR_END = "%this_year_end";

    private static final String KW_TODAY_MINUS_N_DAYS = "%today_minusndays" ;
    private static final String KW_TODAY_PLUS_N_DAYS = "%today_plusndays" ;
    private static final String KW_TODAY_MINUS_N_WEEKS = "%today_minusnweeks" ;
    private static final String KW_TODAY_PLUS_N_WEEKS = "%today_plusnweeks" ;
    private static final String KW_TODAY_MINUS_N_MONTHS = "%today_minusnmonths" ;
    private static final String KW_TODAY_PLUS_N_MONTHS = "%today_plusnmonths" ;
    private static final String KW_TODAY_MINUS_N_YEARS = "%today_minusnyears" ;
    private static final String KW_TODAY_PLUS_N_YEARS = "%today_plusnyears" ;

    //  Internal switch values
    private static final int ID_NOW = 1;
    private static final int ID_TODAY_BEGIN = 2;
    private static final int ID_TODAY_END = 3;
    private static final int ID_THIS_WEEK_BEGIN = 4;
    private static final int ID_THIS_WEEK_END = 5;
    private static final int ID_THIS_MONTH_BEGIN = 6;
    private static final int ID_THIS_MONTH_END = 7;
    private static final int ID_THIS_YEAR_BEGIN = 8;
    private static final int ID_THIS_YEAR_END = 9;
    private static final int ID_TODAY_MINUS_N_DAYS = 20 ;
    private static final int ID_TODAY_PLUS_N_DAYS = 21 ;
    private static final int ID_TODAY_MINUS_N_WEEKS = 22 ;
    private static final int ID_TODAY_PLUS_N_WEEKS = 23 ;
    private static final int ID_TODAY_MINUS_N_MONTHS = 24 ;
    private static final int ID_TODAY_PLUS_N_MONTHS = 25 ;
    private static final int ID_TODAY_MINUS_N_YEARS = 26 ;
    private static final int ID_TODAY_PLUS_N_YEARS = 27 ;

    //  The main keyword hashtable relates a string keyword with
    //  one of the internal switch constants.
    private static HashMap keywords = new HashMap();

    //  The keyword marker is what defines a keyword in the input
    //  string. All keywords must start with this string. 
    private static final String KEYWORD_MARKER = "%";
    
    //  Pattern splitting a keyword into prefix, optional number and suffix.
    private static final Pattern PATTERN;
    
    //  The time as of the current generateRealDate call.
    private static Date now;    
    
    //  The simple date format string
    private static CsDateFormat dateFormat;
    private static String formatString;
    
    // Static initialization of the keyword table and the keyword pattern.
    static {

        //  Keyword strings
        keywords.put( KW_NOW, new Integer(ID_NOW) );
        keywords.put( KW_TODAY_BEGIN, new Integer(ID_TODAY_BEGIN) );
        keywords.put( KW_TODAY_END, new Integer(ID_TODAY_END) );
        keywords.put( KW_THIS_WEEK_BEGIN, new Integer(ID_THIS_WEEK_BEGIN) );
        keywords.put( KW_THIS_WEEK_END, new Integer(ID_THIS_WEEK_END) );
        keywords.put( KW_THIS_MONTH_BEGIN, new Integer(ID_THIS_MONTH_BEGIN) );
        keywords.put( KW_THIS_MONTH_END, new Integer(ID_THIS_MONTH_END) );
        keywords.put( KW_THIS_YEAR_BEGIN, new Integer(ID_THIS_YEAR_BEGIN) );
        keywords.put( KW_THIS_YEAR_END, new Integer(ID_THIS_YEAR_END) );
        
        keywords.put( KW_TODAY_MINUS_N_DAYS, new Integer(ID_TODAY_MINUS_N_DAYS) );
        keywords.put( KW_TODAY_PLUS_N_DAYS, new Integer(ID_TODAY_PLUS_N_DAYS) );
        keywords.put( KW_TODAY_MINUS_N_WEEKS, new Integer(ID_TODAY_MINUS_N_WEEKS) );
        keywords.put( KW_TODAY_PLUS_N_WEEKS, new Integer(ID_TODAY_PLUS_N_WEEKS) );
        keywords.put( KW_TODAY_MINUS_N_MONTHS, new Integer(ID_TODAY_MINUS_N_MONTHS) );
        keywords.put( KW_TODAY_PLUS_N_MONTHS, new Integer(ID_TODAY_PLUS_N_MONTHS) );
        keywords.put( KW_TODAY_MINUS_N_YEARS, new Integer(ID_TODAY_MINUS_N_YEARS) );
        keywords.put( KW_TODAY_PLUS_N_YEARS, new Integer(ID_TODAY_PLUS_N_YEARS) );
        
        // Group 1 is a greedy lowercase prefix, group 2 an optional digit run, and group 3 a
        // lowercase tail of at least one character. "%today_minus10days" splits into
        // "%today_minus", "10" and "days". "%now" backtracks to "%no" plus "w", with no digits.
        PATTERN = Pattern.compile("(%[a-z_]+)(\\d+)?([a-z_]+)");
    }
    
    //  This constructor is private. All calling of methods on this
    //  class is static.
    private DateExpander() {}
       
    
    /*----------------------------------------------------------
   	 *
   	 * This method identifies whether or not a keyword marker is present
   	 * in the given String. If it is, it returns a RegularExpression
   	 * Matcher that can be used for accessing the elements of the 
   	 * keyword. If no marker is found, it returns null.
   	 * 
   	 * @param str the string to check for keywords.
   	 * @return	Matcher keyword matcher. Null if no keyword in given parameter
   	 *
   	  ----------------------------------------------------------*/
    private static Matcher getKeywordMatcher( String str ) {
    	Matcher keywordMatcher = null;
    	// Only a '%' makes the string a keyword candidate. The matcher returned is not yet
    	// positioned, so the caller must call find() before reading groups.
    	if( str.indexOf( KEYWORD_MARKER )!=(-1) )
    		keywordMatcher = PATTERN.matcher(str);
    	return keywordMatcher;
    }
    
    /**
     * Builds the keyword table lookup string from the last match,
     * replacing any number with "n".
     * @param pmatcher matcher positioned on a found keyword
     * @return keyword lookup string
     */
    private static String getMatchString( Matcher pmatcher ) {
    	String retval = null;
    	if( pmatcher.group(2)==null ) {
    		// With no digits the matched text alone is the key. Anything around the match, such as
    		// spaces or other words, is left out.
    		retval = pmatcher.group();
    	}
    	else {
    		// Digits are replaced by "n" so that every offset maps to one table key:
    		// "%today_plus3weeks" looks up "%today_plusnweeks".
    		retval = pmatcher.group(1) + "n" + pmatcher.group(3);
    	}
    	return retval;
    }
    
    /**
     * The pattern keywords go by a '%XXX<number>[day]' notation, as in %today_minus10days
     * This function returns the <number> as integer. It returns -1 if it can't be 
     * found.
     * @param pmatcher matcher against which to search for the number
     * @return the number in the keyword, or -1
     */
    private static int getIntegerPart( Matcher pmatcher ) {
    	int retval = -1;
    	if( pmatcher.group(2)!=null ) {
    		try {
    			retval = Integer.parseInt( pmatcher.group(2) );
    		}
    		catch( NumberFormatException ne ) {
    			// A digit run too long for an int lands here and leaves the result at -1.
    			log.fatal("QueryExpander: getIntegerPart: Couldn't parse integer in " + pmatcher.toString() );
    		}
    	}
    	return retval;
    }
  
    //***************************************************************************
    //  Create a real date associated with a string keyword
    private static Date getRealDate( int keywordID, Matcher pmatcher ) {
        
        //  Offset given in the keyword, -1 if none
        int offsetVal = getIntegerPart(pmatcher);
        
        //  Local temporary
        Calendar calWrk = DateUtils.createCalendar(now);
        Date realDate = null;

        // Every case starts from the shared now. Cases that change only the date keep the current
        // time of day.
        switch (keywordID) {
        
            case ID_NOW:  // Current time
            	break;
                
            case ID_TODAY_BEGIN:  // Beginning of today
            	// Fields are cleared from the smallest up, giving 00:00:00.000 of today.
            	calWrk.set( Calendar.MILLISECOND, calWrk.getMinimum(Calendar.MILLISECOND) );
            	calWrk.set( Calendar.SECOND, calWrk.getMinimum(Calendar.SECOND) );
            	calWrk.set( Calendar.MINUTE, calWrk.getMinimum(Calendar.MINUTE) );
            	calWrk.set( Calendar.HOUR_OF_DAY, calWrk.getMinimum(Calendar.HOUR_OF_DAY) );
            	break;
            	
            case ID_TODAY_END:  // End of today
            	// Each field goes to its maximum, giving 23:59:59.999 of today.
            	calWrk.set( Calendar.MILLISECOND, calWrk.getMaximum(Calendar.MILLISECOND) );
            	calWrk.set( Calendar.SECOND, calWrk.getMaximum(Calendar.SECOND) );
            	calWrk.set( Calendar.MINUTE, calWrk.getMaximum(Calendar.MINUTE) );
            	calWrk.set( Calendar.HOUR_OF_DAY, calWrk.getMaximum(Calendar.HOUR_OF_DAY) );
            	break;
            	
            case ID_THIS_WEEK_BEGIN: {  // Beginning of this week
            	// The loop stops only when DAY_OF_WEEK equals this value, so it must be one of
            	// Calendar's day constants, 1 to 7. If today is already that day, nothing changes;
            	// otherwise it steps back at most six days.
            	int beginday = PTUtility.getSystemData().getBeginWeekDay();
            	while (calWrk.get(Calendar.DAY_OF_WEEK) != beginday)
            		calWrk.add(Calendar.DAY_OF_WEEK, -1);
            	}
            	break;
            
            case ID_THIS_WEEK_END: {  // End of this week
            		// Same rule going forward: at most six days ahead, and no change when today is
            		// already the end day.
            		int endday = PTUtility.getSystemData().getEndWeekDay();
            		while (calWrk.get(Calendar.DAY_OF_WEEK) != endday)
            			calWrk.add(Calendar.DAY_OF_WEEK, 1);
            	}
                break;
                
            case ID_THIS_MONTH_BEGIN:  // Beginning of this month
            	calWrk.set( Calendar.DAY_OF_MONTH, calWrk.getMinimum(Calendar.DAY_OF_MONTH) );
                break;
                
            case ID_THIS_MONTH_END:  // End of this month
            	// getActualMaximum gives the length of the current month, for example 29 in a
            	// leap-year February.
            	calWrk.set( Calendar.DAY_OF_MONTH, calWrk.getActualMaximum(Calendar.DAY_OF_MONTH) );
                break;
                
            case ID_THIS_YEAR_BEGIN:  // Beginning of this year
            	calWrk.set( Calendar.MONTH, calWrk.getMinimum(Calendar.MONTH) );
            	calWrk.set( Calendar.DAY_OF_MONTH, calWrk.getMinimum(Calendar.DAY_OF_MONTH) );
                break;
                
            case ID_THIS_YEAR_END:  // End of this year
            	// MONTH is set first so that getActualMaximum below measures December and yields
            	// the 31st.
            	calWrk.set( Calendar.MONTH, calWrk.getMaximum(Calendar.MONTH) );
            	calWrk.set( Calendar.DAY_OF_MONTH, calWrk.getActualMaximum(Calendar.DAY_OF_MONTH) );
                break;
                
            //  General capability to grab a date offset from today
            case ID_TODAY_MINUS_N_DAYS:
            	// Adding on DAY_OF_YEAR crosses year ends: Jan 3 minus 10 days gives Dec 24 of the
            	// previous year.
            	calWrk.add( Calendar.DAY_OF_YEAR, -offsetVal );
                break;
                
            case ID_TODAY_PLUS_N_DAYS:
            	calWrk.add( Calendar.DAY_OF_YEAR, offsetVal );
                break;
                
            case ID_TODAY_MINUS_N_WEEKS:
            	calWrk.add( Calendar.WEEK_OF_YEAR, -offsetVal );
                break;
                
            case ID_TODAY_PLUS_N_WEEKS:
            	calWrk.add( Calendar.WEEK_OF_YEAR, offsetVal );
                break;
                
            case ID_TODAY_MINUS_N_MONTHS:
            	// Month arithmetic pins the day to the target month's length: Mar 31 minus one
            	// month gives the last day of February.
            	calWrk.add( Calendar.MONTH, -offsetVal );
                break;
                
            case ID_TODAY_PLUS_N_MONTHS:
            	calWrk.add( Calendar.MONTH, offsetVal );
                break;
                
            case ID_TODAY_MINUS_N_YEARS:
            	calWrk.add( Calendar.YEAR, -offsetVal );
                break;
                
            case ID_TODAY_PLUS_N_YEARS:
            	calWrk.add( Calendar.YEAR, offsetVal );
                break;
                
            default:
                // For an ID with no case, the unchanged now is returned.
                log.info("DateExpander : getRealDate: keywordID = " + keywordID + " does not match any case.");
        }

        realDate = calWrk.getTime();
        log.debug( "DateExpander: getRealDate: realDate = " + realDate );
        return realDate;
    }

    /**
     * Dates may be stored as milliseconds in a String. Therefore whenever
     * a string is set to be parsed, a quick check is done seeing if the string
     * contains only digits. If it does then it is assumed it contains a 
     * string representation of a long value representing a Date object.
     * This method is provided to filter out these situations.
     * Will return null if it fails to create a Date from the given string.
     * @param sMillisecondDate string representation of a long 
     * containing the number of milliseconds passed since Jan 1, 1970 
     * (see java.util.Date API for specifications) 
     * @return real Date object that it represents
     */
    public static Date millisecondToRealDate( String sMillisecondDate ) {
        Date retval = null;
        if( sMillisecondDate!=null ) {
            // Only a run of ASCII digits qualifies; a sign, space or decimal point gives null. A
            // run too long for a long makes parseLong throw NumberFormatException to the caller.
            // generateRealDate catches it and returns null.
            if( Pattern.matches("\\d+",sMillisecondDate) ) {
                retval = new Date( Long.parseLong(sMillisecondDate) );
            }
        }
        return retval;
    }

    /**
     * Sets the date format required for parsing the given strings
     * Follows format specifications found in java.text.SimpleDateFormat
     * @param str format for the date
     */
    public static void setDateFormat( String str ) {
        formatString = str;
        // The first call builds the shared formatter, and later calls reuse it through
        // applyPattern. This must run before generateRealDate parses any text without a '%'.
        if( dateFormat==null )
            dateFormat = new CsDateFormat(formatString);
        else dateFormat.applyPattern( formatString );
    }
       
    /*----------------------------------------------------------
   	 *
	 * Parses the given string for possible Date objects that it may
	 * represent. It tries to recognize the 'current' date
	 * relativizations, as well as trying to handle normal date 
	 * specifications in the specified format.
	 * 
	 * If the string cannot be parsed with the date format, it throws a
	 * ParseException. The message of the exception will be a localized
	 * system resource string. This can be displayed to the user.
	 * In other failure cases it returns null.
	 * 
	 * @param str string representation of the date to parse. Cannot be null.
	 * @return the parsed date
   	 *
   	  ----------------------------------------------------------*/
    public static Date generateRealDate( String str ) throws ParseException {
    	// now is a static shared by all callers and reset on every call. getRealDate reads it, so
    	// it must be set before the keyword branch runs.
    	now = new Date();
        Date retval = null;
        Matcher pmatch = getKeywordMatcher(str);
        if( pmatch==null ) {            
	        try {
	        	// All-digit strings are taken as milliseconds before the format is tried. A format
	        	// such as "yyyyMMdd" therefore never sees all-digit input.
	        	retval = millisecondToRealDate(str);
	        	retval = (retval!=null)? retval : dateFormat.parse( str );
	        }
	        catch( ParseException e ) {
	        	log.fatal("DateExpander: generateRealDate: Could not parse '" 
	        			   + str + "' using format string '" + formatString + "'");
	        	// The new exception carries a localized message meant for display, with error
	        	// offset 0. The original offset is dropped.
	        	throw new ParseException(PTUtility.getSystemData().getResourceString("dateFormatNotSupportedXMessage",str),0);
	        }
	        catch( NumberFormatException nfe ) {
	        	// In this case the method returns null instead of throwing.
	        	log.fatal("DateExpander: generateRealDate: Could not parse as '" 
	        			   + str + "' is not a valid long value");
	        }
        }
        else {
        	Integer keywordID = null;
        	// Only the first match is used, and later keywords in the same string are ignored. If
        	// nothing is found, or the key is not in the table, null is returned.
        	if( pmatch.find() ) {
        		keywordID = (Integer)keywords.get( getMatchString(pmatch) );
        	}
        	if( keywordID!=null ) {
        		retval = getRealDate( keywordID.intValue(), pmatch );
        	}
        	else
        		log.info( "DateExpander: generateRealDate: Could not create a Date object from string '" + str + "'" );
        }
        return retval;
    }
    
    
}
