/*
 * Each instance looks up the default locale's AM and PM markers once, when its fields are
 * initialised. It does this by formatting a calendar through the pattern "a", and the getters
 * return the cached strings.
 */
package com.torlavex.cs.util.date;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/************************************************************
 @(#) %full_filespec: AmPm.java,1:java:W#1 %
 *
 * Class to represent am and pm.
 *
 ************************************************************/
public class AmPm {

	public static final String SCCS_ID = "@(#) %full_filespec: AmPm.java,1:java:W#1 %";

	// Local variables
	private String am = getAmPmString( Calendar.AM );
	private String pm = getAmPmString( Calendar.PM );

	public String getAm () {
		return am;
	}

	public String getPm () {
		return pm;
	}

	//*************************************************************
	//  Private utility methods
	private static String getAmPmString ( int i ) {
		DateFormat fmt = new SimpleDateFormat("a");
		Calendar c = Calendar.getInstance();
		// Only the AM/PM half is changed here, so the pattern "a" outputs just that marker.
		c.set( Calendar.AM_PM, i );
		return fmt.format( c.getTime() );
	}

}
