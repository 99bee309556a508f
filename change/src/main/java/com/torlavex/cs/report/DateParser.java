package com.torlavex.cs.report;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.util.PTUtility;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Date parser used to parse date values entered by the user.
 */
@Version("@(#) %full_filespec: DateParser.java,3:java:W#1 %")
public class DateParser {
	private static final Logger log = 
		Logger.getLogger(DateParser.class);

	/**
	 * Parse value using one of several potential date formats.
	 * 
	 * @param valueArg 
	 * 		Value to be parsed as a date.  Only one format can match; most 
	 * 		formats are too lenient and will match some prefix of the string.
	 * @return date corresponding to the specified value
	 * @throws ChangeRuntimeException if unable to parse date
	 */
	public Date parse(String valueArg) {
		// Leading and trailing blanks are removed before any pattern is tried. Both the relative
		// form and the full-length check below see the trimmed text. A null argument throws
		// NullPointerException here.
		String value = valueArg.trim();
		
		// A relative offset such as "-1:00:00:00" is tried before the query format.
		Date relativeDate = parseRelativeDate(value);
		if (relativeDate != null)
			return relativeDate;

		List<DateFormat> formats = getParsableFormats();
		for(DateFormat format : formats) {
			try {
				ParsePosition pos = new ParsePosition(0);
				Date d = format.parse(value, pos);
				// The parse position must reach the end of the value. A format that matched only a
				// prefix is rejected, so text left over after a valid date makes this format fail.
				if (null != d && pos.getIndex() >= value.length()) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(d);
					// A parsed value on 1 January 1970 is read as "time only" and moved onto
					// today's date. An explicit date of 1 January 1970 is treated the same way.
					if (cal.get(Calendar.YEAR) == 1970
					 && cal.get(Calendar.DAY_OF_YEAR) == 1) {
						// no date was specified; set the date to today
						Calendar temp = Calendar.getInstance();
						temp.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
						temp.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
						temp.set(Calendar.SECOND, cal.get(Calendar.SECOND));
						temp.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));
						d = temp.getTime();
					} else {
						// an explicit date was specified
						d = cal.getTime();
					}
					return d;
				}
			} catch (Exception e) { /* ignore */ }
		}
		// Reached when the format rejects the value or throws. The caught exception is discarded.
		throw new ChangeRuntimeException(
			"unknown date/time format: " + value);
	}

	private static final Pattern RELATIVE_REGEX = 
		Pattern.compile("([-+])(\\d+):(\\d+):(\\d+):(\\d+)");
	
	/**
	 * Parse the specified value, using patterns "[-+]dd:HH:mm:ss" 
	 * (days, hours, minutes, seconds), relative to the current system 
	 * date/time. 
	 */
	private Date parseRelativeDate(String value) {
		Matcher m = RELATIVE_REGEX.matcher(value);
		if (!m.matches())
			return null;
		// The sign applies to every field, so "-1:2:0:0" moves one day and two hours back. Fields
		// are not range-limited, so "+0:36:0:0" adds 36 hours. Digits beyond int range make
		// parseInt throw NumberFormatException.
		int mult = "-".equals(m.group(1)) ? -1 : 1;
		int days = mult * Integer.parseInt(m.group(2));
		int hours = mult * Integer.parseInt(m.group(3));
		int minutes = mult * Integer.parseInt(m.group(4));
		int seconds = mult * Integer.parseInt(m.group(5));
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, days);
		cal.add(Calendar.HOUR, hours);
		cal.add(Calendar.MINUTE, minutes);
		cal.add(Calendar.SECOND, seconds);
		return cal.getTime();
	}
	
	/**
	 * Return list of date formats used to parse the date.
	 */
	private List<DateFormat> getParsableFormats() {
		return Collections.<DateFormat>singletonList(getQueryDateFormat());
	}
	
	/**
	 * Return default date format used in queries.
	 */
	DateFormat getQueryDateFormat() {
		// A new SimpleDateFormat is built on every call, so no instance is shared between callers.
		return new SimpleDateFormat(
			PTUtility.getSystemData().GetQueryDateFormat()
		);
	}

	/**
	 * Parse the specified value into a date, and then write it as seconds 
	 * since the epoch, prefixed with "i".  If the value cannot be
	 * read as a date, return the original value.
	 * 
	 * @param value user entered value 
	 * @return  The parsed value, else the original value 
	 * 		if the value cannot be parsed as a date.
	 */
	String parseAndNormalize(String value) {
		try {
			// Milliseconds are truncated to whole seconds. For example, 1,500,000 ms becomes
			// "i1500".
			long ts = parse(value).getTime()/1000;
			return "i" + ts;
		} catch (Exception e) {
			log.debug(e.getMessage());
		}
		return value;
	}
}
