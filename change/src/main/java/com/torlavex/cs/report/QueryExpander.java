package com.torlavex.cs.report;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cs.util.date.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class QueryExpander
{
	static final Logger log = Logger.getLogger(QueryExpander.class);

	public final static String LAST_VIEWED_CRS = "%lastViewedCRs";
	public final static String LAST_VIEWED_TASKS = "%lastViewedTasks";

	/** The username. */
	private static final String KW_USERNAME = "%username";

	/** The user. */
	private static final String KW_USER = "%user";

	/** Cvid, taken from the request parameters. */
	private static final String KW_CVID = "%cvid";

	/** task number, taken from the request parameters. */
	private static final String KW_TASK_NUMBER = "%task_number";

	/** problem number, taken from the request parameters. */
	private static final String KW_PROBLEM_NUMBER = "%problem_number";

	/** instance, taken from the request parameters. */
	private static final String KW_INSTANCE = "%instance";

	/** The last date that a particular query was run. */
	private static final String KW_DATE_LAST_RUN = "%date_last_run";

	/** The current date. */
	private static final String KW_NOW = "%now";

	private static final int ID_USERNAME = 0;
	private static final int ID_CVID = 11;
	private static final int ID_TASK_NUMBER = 12;
	private static final int ID_PROBLEM_NUMBER = 13;
	private static final int ID_INSTANCE = 14;
	private static final int ID_USER = 15;
	private static final int ID_DATE_LAST_RUN = 1;
	private static final int ID_NOW = 2;


//	Rather than parse the time, just set it to the
//	maximum or minimum value for hours, minutes, seconds and milliseconds.

	/** begin the day */
	private static final int DAY_BEGIN = 0;

	/** end the day */
	private static final int DAY_END = 1;

	/** use now as it is */
	private static final int DAY_NOW = 2;


    private static final String KEYWORD_MARKER = "%";

    private static final Pattern PATTERN =
                Pattern.compile("(" + KEYWORD_MARKER + "[a-z_]+)(\\d+)?([a-z_]+)");

	/** The eol pattern. */
	public static final Pattern EOL_PATTERN =
						Pattern.compile("\\r\\n|\\n|\\r");

	private static HashMap keywords = new HashMap();
	static
	{
	    keywords.put(KW_USERNAME, new Integer(ID_USERNAME));
	    keywords.put(KW_USER, new Integer(ID_USER));
	    keywords.put(KW_CVID, new Integer(ID_CVID));
	    keywords.put(KW_TASK_NUMBER, new Integer(ID_TASK_NUMBER));
	    keywords.put(KW_PROBLEM_NUMBER, new Integer(ID_PROBLEM_NUMBER));
	    keywords.put(KW_INSTANCE, new Integer(ID_INSTANCE));
	    keywords.put(KW_DATE_LAST_RUN, new Integer(ID_DATE_LAST_RUN));
	    keywords.put(KW_NOW, new Integer(ID_NOW));
	}

	private Date now;
	private Date dateLastRun;
	private String user;
	private CsDateFormat sdf;
	private Map<String,String> req;

	private final DateParser dateParser;

	QueryExpander(DateParser dateParser)
	{
		this.dateParser = dateParser;
	}

	public QueryExpander()
	{
		this(new DateParser());
	}

	final Pattern TIME_FUNCTION =
		Pattern.compile("time\\s*\\(\\s*(['\"])\\s*+([^%][^'\"]+)\\1\\s*\\)");


	/**
	 * The query is scanned for time(...) values.
	 * Normalized time values are constructed.
	 * @param query The query that may contain time values.
	 * @return the query, possibly with normalized time values.
	 */
	public String expandDates(String query)
	{
		Matcher m = TIME_FUNCTION.matcher(query);
		StringBuffer sb = new StringBuffer(query.length() + 50);

		while ( m.find() )
		{
			String operator = m.group(1);
			String expression = m.group(2).trim();
			m.appendReplacement(sb, "time(" + operator
								+ dateParser.parseAndNormalize(expression)
								+ operator
								+ ")" );
		}
 		m.appendTail(sb);

		if ( log.isDebugEnabled() && ! query.equals(sb.toString()) )
			log.debug("Normalized query is: " + sb);

		return sb.toString();
	}

	/**
	 * Expands the keywords of a query.
	 * @param query A query that has keywords, which consist of a percent sign
	 * followed by an identifier, for example, %now or %user.
	 * @param dateLastRun The date substituted for %date_last_run.
	 * @param req The request parameters.
	 * @return The query with the keywords substituted.
	 */
	public String expand(String query, Date dateLastRun, Map<String,String> req)
	{
		try
		{
			query = substituteEOLsWithSpace(query);
			Matcher matcher = getKeywordCandidates(query);
			if ( matcher == null )
			{
				log.debug("Expanded query: " + query);
				return query;
			}
			now =new Date();
			this.dateLastRun = dateLastRun;
			this.req = req;
			query = replaceKeywords(query, matcher);
			log.debug("Expanded query: " + query);
		}
		catch ( Exception exc )
		{
			log.info("QueryExpander: expand: Failed to expand query: " + exc.getMessage());
			log.info("Abandoning expansion of query: " + query);
		}

		return query;
	}

	
	/**
	 * If a query contains a line break, substitute a single space for that
	 * line break and return the modified string.
	 * 
	 * @param query The query text.
	 * @return The query with line breaks replaced with spaces.
	 */
	private String substituteEOLsWithSpace(String query)
	{
		return EOL_PATTERN.matcher(query).replaceAll(" ");
	}

	/**
	 * Sets the date format
	 * @param pattern The dateFormat
	 */
	public void setDateFormat(String pattern)
	{
		if ( sdf == null )
			sdf = new CsDateFormat(pattern);
		else
			sdf.applyPattern(pattern);
	}

	private String getUser(String token)
	{
		try
		{
			return new CcmApi().GetActiveUserInfo(token).getUser();
		}
		catch ( final Exception e )
		{
			log.info("QueryExpander: could not determine user: "
					 + e.getMessage());
			log.info("Substitution of the keyword '" + KW_USERNAME + "' will not be performed.");

			/*
				The keyword is returned artificially here.
				The invoker will find a keyword
				as the return value rather than a misleading
				'succeeding' query.
			*/

			return KW_USERNAME;
		}
	}

	private static String removeDCMPrefix(String value, String token)
	{
		if ( value != null )
		{
			String delim = DbUtils.GetDCMDelimiter(token);
			int idx = value.indexOf(delim);
			if ( idx != -1 )
				return value.substring(idx + delim.length());
		}
		return value;
	}

	private String getRequestParam(String key, String defaultValue)
	{
		if ( req != null )
		{
			String val = req.get(key);
			if ( val != null )
				return val;
		}

		return defaultValue;
	}

	private static Matcher getKeywordCandidates(String query)
	{
		if ( query.indexOf(KEYWORD_MARKER) == -1 )
			return null;

		return PATTERN.matcher(query);
	}

	private String replaceKeywords(String query, Matcher matcher)
	{
		StringBuilder sb = new StringBuilder();

		int keywordEndIndex = 0;
		while ( matcher.find() )
		{
			String matchText = getMatchString(matcher);
			Integer i = (Integer) keywords.get(matchText);
			if ( i == null )
			{
				sb.append(query.substring(keywordEndIndex, matcher.end()));
				keywordEndIndex = matcher.end();
			}
			else
			{
				String expandedQueryVar = getKeywordReplacement(i.intValue(), matcher);
				sb.append(query.substring(keywordEndIndex, matcher.start(1)) + expandedQueryVar);
				keywordEndIndex = matcher.end(3);
			}
		}
		sb.append(query.substring(keywordEndIndex));

		return sb.toString();
	}

	private String getMatchString(Matcher matcher)
	{
		String s;
		if ( matcher.group(2) == null )
			s = matcher.group();
		else
		{
			// substitute a dummy value "n" for the digits of group 2.
			s = matcher.group(1) + "n" + matcher.group(3);
		}
		return s;
	}

	private String getKeywordReplacement(int id, Matcher matcher)
	{
		Calendar cal = DateUtils.createCalendar(now);
		int flag;
		switch(id)
		{
			case ID_USERNAME:
				if ( user == null )
					user = getUser(req.get("token"));
				return user;

			case ID_USER:
				if ( user == null )
					user = getUser(req.get("token"));
				return user;

			case ID_CVID:
				return getRequestParam("cvid", KW_CVID);

			case ID_TASK_NUMBER:
				String val = getRequestParam("task_number", KW_TASK_NUMBER);
				return val.equals(KW_TASK_NUMBER)
					? val
					: removeDCMPrefix(val, req.get("token"));

			case ID_PROBLEM_NUMBER:
				val = getRequestParam("problem_number", KW_PROBLEM_NUMBER);
				return val.equals(KW_PROBLEM_NUMBER)
					? val
					: removeDCMPrefix(val, req.get("token"));

			case ID_INSTANCE:
				return getRequestParam("instance", KW_INSTANCE);

			case ID_DATE_LAST_RUN:
				flag = DAY_NOW;
				if ( dateLastRun != null )
					cal.setTime(dateLastRun);
				break;

			case ID_NOW:
				flag = DAY_NOW;
				break;

			default:
				return matcher.toString();
		}

		return formatQueryTime(cal, flag);
	}

	private String formatQueryTime(Calendar cal, int flag)
	{
		if ( sdf == null )
			setDateFormat(PTUtility.getSystemData().GetQueryDateFormat());

		switch ( flag )
		{
			case DAY_BEGIN:
				cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));
				cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
				cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
				cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
				break;

			case DAY_END:
				cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
				cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
				cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
				cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
				break;

			case DAY_NOW:
				break;

			default:
				throw new IllegalArgumentException("Unrecogized time code");
		}

		return sdf.format(cal.getTime());
	}
}
