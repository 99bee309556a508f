package com.torlavex.cs.util.date;

import com.torlavex.cs.util.PTUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/***********************************************************************
 *
 * Class DateUtils
 *
 * This class provides a set of utilities used in the general
 * class of date manipulation and reporting.
 *
 ***********************************************************************/


public class DateUtils {

	// Log4j instance
	static final Logger log = Logger.getLogger(DateUtils.class);

    /************************************************************
     * Class Constants
     ************************************************************/

    // Constants for datetime boundaries
    public static final int SECOND = 0;
    public static final int MINUTE = 1;
    public static final int HOUR = 2;
    public static final int DATE = 3;
    public static final int WEEK = 4;
    public static final int MONTH = 5;
    public static final int QUARTER = 6;
    public static final int YEAR = 7;

    // Date format strings
    public static final String Dy_Format = "%d";  // Day of month, min of 2 digits
    public static final String WD_Format = "%A";  // Full name of week day
    public static final String Wd_Format = "%a";  // Abbreviated name of week day
    public static final String Mo_Format = "%m";  // Month as number, min of 2 digits
    public static final String MT_Format = "%B";  // Full name of month
    public static final String Mt_Format = "%b";  // Abbreviated name of month
    public static final String Yr_Format = "%Y";  // Yyyyy
    public static final String Hr_Format = "%H";  // 24-hour clock
    public static final String Mn_Format = "%M";  // Minutes
    public static final String Se_Format = "%S";  // Seconds

    /**
     * Fixed-width, zero-padded, 24-hour layout of 19 characters, e.g. "2000/01/02 13:04:05".
     */
    public static final String UNAMBIGUOUS_DATE_TIME_FORMAT_STRING =
        "yyyy/MM/dd HH:mm:ss";

    /************************************************************
     * constructor
     ************************************************************/
    private DateUtils () {}


 	/*-----------------------------------------------------------
  	 *
  	 * Attempts to parse the string according to the given parse
  	 * patterns. Returns a Date object that represents the date
  	 * 
  	 * @param str date string to parse
  	 * @param dateFormats ArrayList of acceptable String parsing formats
  	 * @return date Date that the string represents
	 * @exception ParseException if the string does not match any of the formats
 	 *
 	-------------------------------------------------------------*/
    public static Date parse( String str, ArrayList dateFormats ) throws ParseException {
    	// One formatter is reused for every pattern. applyPattern gives it a new strict engine for
    	// each attempt.
    	CsDateFormat pFormat = new CsDateFormat();
    	int errpos = 0;
    	if( str==null || dateFormats==null ) {
    		log.info( "DateUtils.parse: null parameter" );
    		throw new ParseException( "Unable to parse null parameter", 0 );
    	}
    	else {
    		Object fmtobj;
    		for( int i=0; i<dateFormats.size(); i++ ) {
    			// Entries that are not Strings are skipped silently. Formats are tried in list
    			// order, and the first that parses wins.
    			if( !((fmtobj=dateFormats.get(i)) instanceof String)  ) continue;
    			pFormat.applyPattern( (String)fmtobj );
    			try {
    				return pFormat.parse(str);
    			}
    			catch( ParseException pe ) {
    				int newerrpos = pe.getErrorOffset();
    				// The furthest failure offset is kept, so the final exception points at the
    				// deepest partial match. An empty list throws with offset 0.
    				if( newerrpos > errpos ) errpos = newerrpos;
    				// Continue looking
    			}
    		}
    	}
    	throw new ParseException( "Date string '" + str + "' did not match any of the acceptable formats", errpos );
    }
    
    
    /**
     * Translates a date unit name (seconds, minutes, hours, days, weeks,
     * months, quarters, years) into the class-defined constants.
     * @param str date unit name
     * @return matching date unit constant
     */
    public static int strDateUnitToInt( String str ) {
        int retval = -1;
        // Names are matched exactly and case-sensitively. Anything else throws, so -1 is never
        // returned.
        if( str.equals("seconds") ) retval = SECOND;
        else if( str.equals("minutes") ) retval = MINUTE;
        else if( str.equals("hours") ) retval = HOUR;
        else if( str.equals("days") ) retval = DATE;
        else if( str.equals("weeks") ) retval = WEEK;
        else if( str.equals("months") ) retval = MONTH;
        else if( str.equals("quarters") ) retval = QUARTER;
        else if( str.equals("years") ) retval = YEAR;
        else throw new IllegalArgumentException("DateUtils.strDateUnitToInt: Unknown date unit: " + str);
        return retval;    	
    }

    /**
     * Translates time-elapsed milliseconds into the given date unit.
     * @param msDifference time difference, in milliseconds
     * @param measure date range unit to convert to (one of DateUtils.SECOND, etc)
     * @return number of units represented by msDifference, rounded away from zero
     */
    public static double millisecToDateUnit( long msDifference, int measure ) {
        double retval = 0.0;
        // 90,000 ms as MINUTE is 1.5 before rounding and 2 after. -90,000 gives -2, and 0 stays 0.
        switch( measure ) {
        case SECOND:
            retval = ((double)msDifference)/1000.;
            break;
        case MINUTE:
            retval = ((double)msDifference)/1000./60.;
            break;
        case HOUR:
            retval = ((double)msDifference)/1000./60./60.;
            break;
        case DATE:
            retval = ((double)msDifference)/1000./60./60./24.;
            break;
        case WEEK:
            retval = ((double)msDifference)/1000./60./60./24./7.019;
            break;
        case MONTH:
            retval = ((double)msDifference)/1000./60./60./24./30.416;
            break;
        case QUARTER:
            retval = ((double)msDifference)/1000./60./60./24./91.25;
            break;
        case YEAR:
            retval = ((double)msDifference)/1000./60./60./24./365.;
            break;
        default:
            throw new IllegalArgumentException("DateUtils.millisecToDateUnit: Unknown date unit");
        }
        // Always round away from zero.
        if( retval>0 ) return Math.ceil(retval);
        else return Math.floor(retval);
    }

    //*******************************************************
    //  Simple conversion methods.
    public static long msToMin ( long inVal ) {
        // Integer division truncates toward zero: 119,999 ms gives 1 minute, and -119,999 gives
        // -1.
        return inVal/(1000*60);
    }

    public static long minToMs ( long inVal ) {
        // inVal is a long, so the whole product is computed in long arithmetic.
        return inVal*1000*60;
    }

    public static long msToHours ( long inVal ) {
        // 3,599,999 ms gives 0 hours.
        return inVal/(1000*60*60);
    }

    public static long hoursToMs ( long inVal ) {
        return inVal*1000*60*60;
    }

    //***********************************************************
    //  Provide a convenient method to create a calendar from the
    //  given date object.
    public static Calendar createCalendar( Date date ) {
        // Uses the default time zone and locale. The locale sets the first day of week, and with
        // it every WEEK_OF_YEAR value in this class.
        Calendar c = Calendar.getInstance();
        c.setTime( date );
        return c;
    }

    //***********************************************************
    //  Create a calendar from 'right now'
    public static Calendar createCalendar() {
        return createCalendar(new Date());
    }

    //***********************************************************
    //  Increment the date by one unit of the given type.
    public static Date increment( Date inDate, int dateField ) {
        Calendar instance = createCalendar(inDate);
        switch( dateField ) {
        case SECOND:    instance.add( Calendar.SECOND , 1 ); break;
        case MINUTE:    instance.add( Calendar.MINUTE , 1 ); break;
        case HOUR:      instance.add( Calendar.HOUR, 1 ); break;
        case DATE:      instance.add( Calendar.DAY_OF_MONTH, 1 ); break;
        case WEEK:      instance.add( Calendar.WEEK_OF_YEAR, 1 ); break;
        case MONTH:     instance.add( Calendar.MONTH, 1 ); break;
        // Moves to the first month of the next quarter and keeps the day. February (month 1,
        // quarter 1) gets 3-1=2 months and lands in April. November (10, quarter 4) gets 12-10=2
        // and lands in January of the next year. A day past the target month's length is pinned,
        // so Jan 31 becomes Apr 30.
        case QUARTER:   instance.add( Calendar.MONTH, quarterFor(inDate)*3 - instance.get(Calendar.MONTH)); break;
        case YEAR:      instance.add( Calendar.YEAR, 1 ); break;
        default: throw new IllegalArgumentException("DateUtils.increment: Unknown date unit");
        }
        return instance.getTime();
    }

    /**
     * Compares two dates in terms of the dateField inputs.
     * Truncates after the unit of comparison. Will not, so to speak, roll back
     * second differences with minute comparisons.<br><br>
     * To wit: <br>
     * compare(d1,d2,DATE) tests to see if both dates fall on the
     * same day, irrespective of time (i.e. <b>must not</b> roll over midnight).
     * <br><br>
     * Weeks get special handling around the turn of the year, as weeks
     * don't line up with years.
     * @param first date used in comparison
     * @param second date used in comparison
     * @param dateField unit of comparison
     * @return result of comparison (in keeping with Comparable conventions)
     */
    public static int compare( Date first, Date second, int dateField ) {
        // Results are field differences, not just -1, 0 or 1; only the sign is meaningful. Each
        // finer unit first compares all coarser ones, so DATE compares year, then month, then day.
        Calendar d1 = createCalendar(first);
        Calendar d2 = createCalendar(second);
        switch( dateField ) {
        case SECOND:
            return compareSecond(d1, d2);
        case MINUTE:
            return compareMinute(d1, d2);
        case HOUR:
            return compareHour(d1, d2);
        case DATE:
            return compareDate(d1, d2);
        case WEEK:
            return compareWeek(d1, d2);
        case MONTH:
            return compareMonth(d1, d2);
        case QUARTER:
            return compareQuarter(d1, d2);
        case YEAR:
            return compareYear(d1, d2);
        default: throw new IllegalArgumentException("DateUtils: compare: No such date unit");
        }
    }
    private static int compareYear( Calendar d1, Calendar d2 ) {
    		return d1.get(Calendar.YEAR) - d2.get(Calendar.YEAR);
    }
    private static int compareQuarter( Calendar d1, Calendar d2 ) {
    		int yearrv = compareYear( d1, d2 );
    		if( yearrv==0 )
    			yearrv = quarterFor(d1.get(Calendar.MONTH)) - quarterFor(d2.get(Calendar.MONTH));
    		return yearrv;
    }
    private static int compareMonth( Calendar d1, Calendar d2 ) {
    		int yearrv = compareYear( d1, d2 );
    		if( yearrv == 0 )
    			yearrv = d1.get(Calendar.MONTH) - d2.get(Calendar.MONTH);
    		return yearrv;
    }
    private static int compareWeek( Calendar d1, Calendar d2 ) {
        // Year difference
        int diff = d1.get(Calendar.YEAR) - d2.get(Calendar.YEAR);
        int wk1 = d1.get(Calendar.WEEK_OF_YEAR);
        int wk2 = d2.get(Calendar.WEEK_OF_YEAR);
        // Week 1 can hold days of two calendar years, so raw week numbers cannot order such dates.
        if( wk1==1 || wk2==1 ) {
            // At least one of the dates lies in the first week
            if( diff == 0 ) {
                // Same year
                if( wk1 == wk2 )
                    // Check within months
                    return compareMonth( d1, d2 );
                // One of the dates lies in a first week that belongs to the
                // turn of the year; fall back to a date comparison.
                else return compareDate( d1, d2 );
            }
            else {
                // Two dates in week 1 of different years compare as 0 when one is in December and
                // the other in the following January. Dec 31 and the next Jan 1 thus count as the
                // same week.
                if( wk1==wk2 ) {
                    if( compareMonth(d1, d2) == 0 )
                    	return diff;
                    else if( diff==1 ) {
                    	// both dates are in 'first' week of year,
                    	// d1 is one year later than d2
                    	return (d1.get(Calendar.MONTH)==Calendar.JANUARY)? 0 : 1;
                    }
                    else if( diff==-1 ) {
                    	// both dates are not in same month,
                    	// d1 is one year earlier than d2
                    	return (d1.get(Calendar.MONTH)==Calendar.DECEMBER)? 0 : -1;
                    }
                    else return diff;
                }
                else return diff;
            }
        }
        // Outside week 1, same-year dates compare by week number, and different years by year
        // alone.
        if( diff == 0 ) return (wk1 - wk2);
        return diff;
    }
    private static int compareDate( Calendar d1, Calendar d2 ) {
    		int mrv =  compareMonth( d1, d2 );
    		if( mrv==0 ) mrv = d1.get(Calendar.DAY_OF_MONTH) - d2.get(Calendar.DAY_OF_MONTH);
    		return mrv;
    }
    private static int compareHour( Calendar d1, Calendar d2 ) {
    		int drv = compareDate(d1, d2);
    		if( drv==0 ) drv = d1.get(Calendar.HOUR_OF_DAY) - d2.get(Calendar.HOUR_OF_DAY);
    		return drv;
    }
    private static int compareMinute( Calendar d1, Calendar d2 ) {
    		int hrv = compareHour(d1, d2);
    		if( hrv==0 ) hrv = d1.get(Calendar.MINUTE) - d2.get(Calendar.MINUTE);
    		return hrv;
    }
    private static int compareSecond( Calendar d1, Calendar d2 ) {
    		int mrv = compareMinute(d1, d2);
    		if( mrv==0 ) mrv = d1.get(Calendar.SECOND) - d2.get(Calendar.SECOND);
    		return mrv;
    }

    //**********************************************************************
    //  Determine the quarter of year for a given date and/or month.
    public static int quarterFor( int month ) {
        // Month 4 (May) gives quarter 2.
        return (month / 3) + 1;
    }

    public static int quarterFor( Date date ) {
        return quarterFor(createCalendar(date).get(Calendar.MONTH));
    }

    //*****************************************************
    //  Generate a date stamp for the current time in the given format
    public static String fileNameDateStamp( String format ) {
        CsDateFormat fmt = new CsDateFormat(format);
        return fmt.format( new Date() );
    }

    //***********************************************
    //  Generate a short label for a date in the given date range unit.
    public static String getIntervalLabel( Date inDate, int dteunit ) {
        Calendar wrk = createCalendar(inDate);
        switch( dteunit ) {
        case SECOND:
            // Calendar.HOUR is the 12-hour field, 0 to 11, and numbers are not padded, so 15:05:09
            // shows as "3:5:9".
            return (wrk.get(Calendar.HOUR)) + ":" + wrk.get(Calendar.MINUTE) + ":" + wrk.get(Calendar.SECOND);
        case MINUTE:
            return (wrk.get(Calendar.HOUR)) + ":" + wrk.get(Calendar.MINUTE);
        case HOUR:
            return (wrk.get(Calendar.HOUR)) + " " + ((wrk.get(Calendar.AM_PM)==Calendar.PM)? "PM" : "AM");
        case DATE:
            // MONTH is zero-based, hence the +1: January 5 becomes "1/5".
            return (((wrk.get(Calendar.MONTH))+1) + "/" + wrk.get(Calendar.DAY_OF_MONTH));
        case WEEK:
            return "Week " + wrk.get(Calendar.WEEK_OF_YEAR);
        case QUARTER:
            return "Q" + quarterFor( wrk.get(Calendar.MONTH) );
        case MONTH: {
            // Full month name in the default locale.
            CsDateFormat fmt = new CsDateFormat("MMMM");
            return fmt.format(inDate);
        }
        case YEAR: {
            return "" + wrk.get(Calendar.YEAR);
        }
        default:
            // Unknown units give an empty label rather than an exception.
            return "";
        }
    }

    //***********************************************
    //  Generate a full label for a date in the given date range unit.
    //  The output of this method is a String only designed to be a label.
    //  Returns "???" for a null date or an unknown unit.
    public static String formatDateByUnit( Date inDate, int dteunit ) {
        if( inDate==null ) {
            log.info("DateUtils.formatDateByUnit: Null Date argument");
            return "???";
        }
        CsDateFormat dfmt = new CsDateFormat();
        switch( dteunit ) {
        case SECOND:
            dfmt.applyPattern("MMM d, yyyy, h:mm:ss a");
            return dfmt.format( inDate );
        case MINUTE:
             dfmt.applyPattern("MMM d, yyyy, h:mm a");
             return dfmt.format( inDate );
        case HOUR:
             // The quoted text brackets the hour: 3:25 PM gives "..., 3:00-3:59 PM".
             dfmt.applyPattern("MMM d, yyyy, h':00-'h':59' a");
             return dfmt.format( inDate );
        case DATE:
            dfmt.applyPattern("MMM d, yyyy");
            return dfmt.format( inDate );
        case WEEK: {
            Calendar cw = createCalendar( inDate );
            // Week 1 can start in December, so its label names both years. A January date gives
            // "Week 1, 1999/2000" and a December date gives "Week 1, 2000/2001".
            if( cw.get(Calendar.WEEK_OF_YEAR)==1 ) {
                // only add in the year if the week spans two years
                int iyear = cw.get(Calendar.YEAR);
                if( cw.get(Calendar.MONTH)==Calendar.JANUARY ) {
                	iyear--;
                	dfmt.applyPattern("'Week' w, '" + iyear + "/'yyyy");
                }
                else {
                	iyear++;
                	dfmt.applyPattern("'Week' w, yyyy'/" + iyear + "'");
                }
            }
            else dfmt.applyPattern("'Week' w, yyyy");
            return dfmt.format( inDate );
        }
        case MONTH: 
            dfmt.applyPattern("MMM, yyyy");
            return dfmt.format( inDate );
        case QUARTER:
			dfmt.applyPattern("yyyy");
			// quarterFor(Date) builds its own Calendar, so the quarter and the year both follow
			// the default time zone.
			return "Q" + quarterFor(inDate) + ", " + dfmt.format( inDate );
        case YEAR:
			dfmt.applyPattern("yyyy");
			return dfmt.format( inDate );
        default:
            log.info("DateUtils.formatDateByUnit: Unknown date unit");
            return "???";
        }
    }

    //*************************************************************************
    //  Return an array of interval names for a given date range, interval
    //  unit and time period.
    public static ArrayList getIntervalNames( DateRange dr, int dlt, boolean ends_inclusive ) {
        Date beginDay = dr.getBeginDate();
        Date endDay = dr.getEndDate();
        Date nextday = beginDay;
        ArrayList rslt = new ArrayList();
        // Handle special case of beginDay > endDay.
        if( beginDay.after(endDay) ) return rslt;
        if( ends_inclusive ) {
        	// Steps are whole units from beginDay, and comparison truncates to the unit, so a
        	// partial last unit is still listed when inclusive. With DATE, Jan 1 10:00 to Jan 3
        	// 08:00 lists Jan 1, Jan 2 and Jan 3.
        	while( compare(nextday,endDay,dlt) <= 0 ) {
        		rslt.add(formatDateByUnit( nextday, dlt ));
        		nextday = increment( nextday, dlt );
        	}
        }
        else  {
        	while( compare(nextday,endDay,dlt) < 0 ) {
        		rslt.add(formatDateByUnit( nextday, dlt ));
        		nextday = DateUtils.increment( nextday, dlt );
        	}
        }
        return rslt;
    }

    //**************************************************************
    //   Produce a string containing a formatted date given the format
    //   specification in CsDateFormat.

    public static String formatDate( Date date, String format ) {
        // A null date gives an empty string. A pattern SimpleDateFormat rejects, or a null format,
        // falls back to Date.toString().
        if( date==null ) return "";
        try {
            CsDateFormat sdf = new CsDateFormat(format);
            return sdf.format(date);
        }
        catch( Exception e ) {
            log.info("DateUtils: Unable to format date according to format specifier: "+format);
            return date.toString();
        }
    }
    
    //*******************************************************
    //  Format a date in the standard unambiguous format.

    public static String formatAsUnambiguousDateTime ( Date inDate ) {
        // A new formatter is made per call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat(UNAMBIGUOUS_DATE_TIME_FORMAT_STRING);
        return sdf.format(inDate);
    }
    
    /*-------------------------------------------------------------
     * 
     * This method is a hack in order to create dates from the
     * localized dates entered in the 'Accent' date format,
     * defined in System Preferences. These date formats are
     * 'Java'-compatible (if used in SimpleDateFormat).
     * 
     * If the string cannot be parsed, it will return current date.
     * 
     * @param str accent-based input date representing a localized date
     * @return date created from configuration date format
     * 
     ------------------------------------------------------------*/
    public static Date createDateFromAccentDate( String str ) {
  		try {
  			// Get java format to use
  			String javaFormat = PTUtility.getSystemData().getAccentJavaFormat();
  			// Create the java format from the string
  			CsDateFormat sdf = new CsDateFormat(javaFormat);
  			// Any failure, including an unusable configured pattern, returns the current time.
  			// Callers cannot tell bad input from "now".
  			return sdf.parse(str);
  		}
  		catch(Exception pe ) {
  			log.info("QueryAttribute: createDate: Unable to create Date:" + str + " using date format: " + PTUtility.getSystemData().getAccentJavaFormat());
  			return new Date(); // default to current date
  		}
    }
    
    
    /************************************************************
     * Unit Test
     ************************************************************/

    public static void main( String args[] ) {

        System.out.println("Inside of Date.main()");

        Calendar instance = Calendar.getInstance();
        // set(year, month, day) takes a zero-based month and keeps the current time of day.
        instance.set(2000,Calendar.JANUARY,1);
        Date myDate = instance.getTime();
        log.info(myDate+": "+DateUtils.formatDateByUnit(myDate, DateUtils.WEEK));
        instance.set(2000,Calendar.DECEMBER,31);
        myDate = instance.getTime();
        log.info(myDate+": "+DateUtils.formatDateByUnit(myDate, DateUtils.WEEK));
        instance.set(2001,Calendar.DECEMBER,31);
        myDate = instance.getTime();
        log.info(myDate+": "+DateUtils.formatDateByUnit(myDate, DateUtils.WEEK));
        instance.set(2002,Calendar.JANUARY,1);
        myDate = instance.getTime();
        log.info(myDate+": "+DateUtils.formatDateByUnit(myDate, DateUtils.WEEK));

        System.out.println("Leaving Date.main()");

    }
}
