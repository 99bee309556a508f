/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.utils;

import com.ibm.rational.oslc2.queryparser.OslcSyntaxException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Dates in the xsd:dateTime forms OSLC uses.
 */
public class DateUtils {
	private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private static SimpleDateFormat utcFormat(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		f.setLenient(false);
		return f;
	}

	/**
	 * e.g. "2010-03-01T12:30:00.000Z".
	 */
	public static String toUtc(Date date) {
		return utcFormat(UTC_FORMAT).format(date);
	}

	/**
	 * Parses the UTC form that toUtc writes, with or without milliseconds.
	 */
	public static Date fromUtc(String text) throws ParseException {
		try {
			return utcFormat(UTC_FORMAT).parse(text);
		} catch (ParseException e) {
			return utcFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(text);
		}
	}

	/**
	 * Parses any xsd:dateTime, xsd:date or xsd:time text; without a zone, the local one.
	 */
	public static Date fromAnyXsdDateOrTime(String text) {
		try {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(text.trim()).toGregorianCalendar().getTime();
		} catch (IllegalArgumentException e) {
			throw new OslcSyntaxException("Not an xsd date or time: " + text);
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
