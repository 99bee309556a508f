package com.torlavex.cs.util.date;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/*************************************************************************
 * A class that repacks the DateFormat class so that the underlying
 * engine is transparent to the calling code.
 *
 *************************************************************************/

public class CsDateFormat {

    // Internal value for when the format string is LONG_DATE
    public static final String LONG_DATE = "LONG";

    /**
     * When true, df is null and dates are carried as millisecond counts written in decimal text.
     */
    private boolean isLong;       // True if in LONG_DATE mode
    private SimpleDateFormat df;  // Internal engine for this class

	//*****************************************************
	//  Two constructors:  Default zero-argument constructor provides
	//  a default locale date format. The one argument constructor
	//  accepts a string format. If that string is LONG_DATE, then
	//  the date is treated as a long value from the underlying
	//  Date class.

	public CsDateFormat () {		
		isLong = false;
		df = new SimpleDateFormat();
		df.setLenient( false );
	}

	public CsDateFormat ( String str ) {
		if( str.equals( LONG_DATE ) ) {
			isLong = true;
			df = null;
		}
		else {
			isLong = false;
			df = new SimpleDateFormat(str);
			df.setLenient( false );
		}
	}

	public Date parse ( String i ) throws ParseException {
		// In long mode, text that is not a plain long throws NumberFormatException, not
		// ParseException.
		if(isLong) return new Date( Long.parseLong(i) );
		else return df.parse(i);
	}

	public Date parseAt( String i, ParsePosition pos ) {
		// Long mode reads the whole string and never moves pos.
		if(isLong) return new Date( Long.parseLong(i) );
		else return df.parse(i,pos);
	}

	public String format( Date dte ) {
		if(isLong) return Long.toString( dte.getTime() );
		else return df.format(dte);
	}

	public void applyPattern ( String i ) {
		if( i.equals( LONG_DATE ) ) {
			isLong = true;
			df = null;
		}
		else {
			isLong = false;
			// A fresh instance replaces the old one and is made strict. Out-of-range fields, such
			// as month 13, then fail instead of rolling over.
			df = new SimpleDateFormat(i);
			df.setLenient( false );
		}
	}
	
}
