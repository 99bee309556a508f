package com.torlavex.cs.config;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/** Class ConfigFile
	This class is used to manipulate Pt configuration data and to export it as tagged strings.
 **/
public class ConfigFile
{
    final static Logger log = Logger.getLogger(ConfigFile.class);
	
	private volatile Hashtable cfgDataListBox;
	private volatile Hashtable cfgDataValueListBox;
	private volatile Hashtable cfgDataTemplate;
	private volatile Hashtable cfgDataQuery;
	private volatile Hashtable cfgDataRelReport;

	/**
	 * These three tables hold subreport entries by name for types 17, 18 and 19.
	 */
	private volatile Hashtable cfgDataProblem;
	private volatile Hashtable cfgDataTask;
	private volatile Hashtable cfgDataObject;

	/**
	 *	Export all subreport entries of one type from the configuration data.
	 *	@param type Type of configuration block (17 problem, 18 task, 19 object)
	 *	@param delimiter Separator appended between two entries
	 *	@return A String with the data from all the subreports of the given type. If an error occurs an "" is returned
	 */
	private String cfgSubreport2String(int type, String delimiter )
	{
		// Tags are fixed per type, but the per-entry layout is shared, so the three subreport
		// exports stay identical apart from the wrapping tag.
		try
		{
			ConfigEntry aConfigEntry;
			StringBuilder result = new StringBuilder( "" );
			String key;
			String beginTag, endTag;
			Enumeration e;
			switch (type)
			{
			// The codes 17, 18 and 19 are also the values GetRelReportBaseType and GetRelationType
			// return in CfgDataRelReport2String.
			case 17: // problem
				beginTag = "[CCM_PROBLEM]";
				endTag = "[/CCM_PROBLEM]";
				e = cfgDataProblem.keys();
				break;
			case 18: // task
				beginTag = "[CCM_TASK]";
				endTag = "[/CCM_TASK]";
				e = cfgDataTask.keys();
				break;
			case 19: // object
				beginTag = "[CCM_OBJECT]";
				endTag = "[/CCM_OBJECT]";
				e = cfgDataObject.keys();
				break;
			default:
				// This is caught by the catch below, so callers get "" and a log line rather than
				// an exception.
				throw new IllegalArgumentException("Invalid Type: " + type);
			}
			
			// Hashtable enumerates keys in hash order, not insertion order, so entry order in the
			// export is not stable across changes to the table.
			while( e.hasMoreElements() )
			{
				key = (String) e.nextElement();
				aConfigEntry = this.GetSubreportEntry(key, type);
				result.append( beginTag );
				result.append( "[NAME]" + key + "[/NAME]" );
				String curStrDat;
				curStrDat=aConfigEntry.GetMainTemplate();
				// A template is written only when it is non-empty, so a missing tag on re-import
				// means an empty value.
				if (curStrDat.length() > 0)
					result.append( "[MAIN_TEMPLATE]" + curStrDat + "[/MAIN_TEMPLATE]" );
				curStrDat=aConfigEntry.GetHdrTemplate();
				if (curStrDat.length() > 0)
					result.append( "[HDR_TEMPLATE]" + curStrDat + "[/HDR_TEMPLATE]" );
				curStrDat=aConfigEntry.GetAttrTemplate();
				if (curStrDat.length() > 0)
					result.append( "[ATTR_TEMPLATE]" + curStrDat + "[/ATTR_TEMPLATE]" );
				curStrDat=aConfigEntry.GetLabelTemplate();
				if (curStrDat.length() > 0)
					result.append( "[LABEL_TEMPLATE]" + curStrDat + "[/LABEL_TEMPLATE]" );
				curStrDat=aConfigEntry.GetImgTemplate();
				if (curStrDat.length() > 0)
					result.append( "[IMG_TEMPLATE]" + curStrDat + "[/IMG_TEMPLATE]" );
				curStrDat=aConfigEntry.GetGroupTemplate();
				if (curStrDat.length() > 0)
					result.append( "[GROUP_TEMPLATE]" + curStrDat + "[/GROUP_TEMPLATE]" );
				curStrDat=aConfigEntry.GetAutoLabelTemplate();
				if (curStrDat.length() > 0)
					result.append( "[AUTO_LABEL_TEMPLATE]" + curStrDat + "[/AUTO_LABEL_TEMPLATE]" );
				curStrDat=aConfigEntry.GetAutoAttrTemplate();
				if (curStrDat.length() > 0)
					result.append( "[AUTO_ATTR_TEMPLATE]" + curStrDat + "[/AUTO_ATTR_TEMPLATE]" );
				curStrDat=aConfigEntry.GetSpanAttrTemplate();
				if (curStrDat.length() > 0)
					result.append( "[SPAN_ATTR_TEMPLATE]" + curStrDat + "[/SPAN_ATTR_TEMPLATE]" );
				curStrDat=aConfigEntry.GetFtrTemplate();
				if (curStrDat.length() > 0)
					result.append( "[FTR_TEMPLATE]" + curStrDat + "[/FTR_TEMPLATE]" );
				curStrDat=aConfigEntry.GetAttrsList(GetDelimiter());
				if (curStrDat.length() > 0)
					result.append( "[ATTRS]" + curStrDat + "[/ATTRS]" );
				curStrDat=aConfigEntry.GetGroupBy();
				if (curStrDat.length() > 0)
					result.append( "[GROUP_BY]" + curStrDat + "[/GROUP_BY]" );
				curStrDat=aConfigEntry.GetSortOrderList(GetDelimiter());
				if (curStrDat.length() > 0)
					result.append( "[SORT_ORDER]" + curStrDat + "[/SORT_ORDER]" );
				curStrDat=aConfigEntry.GetCustomWslet();
				if (curStrDat.length() > 0)
					result.append( "[CUSTOM_WSLET]" + curStrDat + "[/CUSTOM_WSLET]" );
				curStrDat=aConfigEntry.GetXmlContent();
				if (curStrDat.length() > 0)
					result.append( "[XML_CONTENT]" + PTUtility.escape16(curStrDat) + "[/XML_CONTENT]" );
	
				result.append( endTag );
				// The delimiter goes only between entries, never after the last one, because
				// hasMoreElements is checked after the end tag. A single entry therefore produces
				// no delimiter.
				if( e.hasMoreElements() )
					result.append( delimiter );
			}
			
			return result.toString();
		}
		catch(Exception e)
		{
			// Any exception here returns "" and discards the partial output. That includes the
			// IllegalArgumentException for an unknown type and a null entry or null field value.
			log.info( "ConfigFile: CfgSubreport2String: Export Configuration Data Error: " + e );
			return "";
		}
	}

	/**
	 *	Return information about the entire problem subreport configuration in the configuration file.
	 *	@param delimiter
	 *	@return CfgDataProblem as String or "" if error.
	 *	@see #CfgDataTask2String(String)
	 *	@see #CfgDataObject2String(String)
	 *	@see #CfgDataQuery2String(String)
	 *	@see #CfgDataRelReport2String(String)
	 */
	public String CfgDataProblem2String(String delimiter)
	{
		return cfgSubreport2String(17, delimiter);
	}

	/**
	 *	Return information about the entire task subreport configuration in the configuration file.
	 *	@param delimiter
	 *	@return CfgDataTask as String or "" if error.
	 *	@see #CfgDataProblem2String(String)
	 *	@see #CfgDataObject2String(String)
	 *	@see #CfgDataQuery2String(String)
	 *	@see #CfgDataRelReport2String(String)
	 */
	public String CfgDataTask2String(String delimiter)
	{
		return cfgSubreport2String(18, delimiter);
	}

	/**
	 *	Return information about the entire object subreport configuration in the configuration file.
	 *	@param delimiter
	 *	@return CfgDataObject as String or "" if error.
	 *	@see #CfgDataProblem2String(String)
	 *	@see #CfgDataTask2String(String)
	 *	@see #CfgDataQuery2String(String)
	 *	@see #CfgDataRelReport2String(String)
	 */
	public String CfgDataObject2String(String delimiter)
	{
		return cfgSubreport2String(19, delimiter);
	}

	/**
	 *	Return information about the entire query configuration in the configuration file
	 *	
	 *	@param delimiter
	 *	@return CfgDataQuery as String or "" if error.
	 *	@see #CfgDataProblem2String(String)
	 *	@see #CfgDataTask2String(String)
	 *	@see #CfgDataObject2String(String)
	 *	@see #CfgDataRelReport2String(String)
	 */
	public String CfgDataQuery2String(String delimiter)
	{
		try
		{
			ConfigEntry aConfigEntry = null;
			StringBuilder result = new StringBuilder( "" );
			String key;
			String strDat;


			// The query export uses the same tagged layout as the other exports. A field whose
			// string is empty is left out instead of written as an empty tag.
			Enumeration e = cfgDataQuery.keys();

			while(e.hasMoreElements())
			{
				key = (String) e.nextElement();
				result.append("[CCM_QUERY]");
				result.append("[NAME]" );
				result.append( key );
				result.append( "[/NAME]" );
				aConfigEntry = this.GetQueryEntry(key);

				strDat = aConfigEntry.GetQryString();
				if( strDat.length() > 0 )
				{
					result.append( "[QRY_STRING]");
					result.append( strDat );
					result.append( "[/QRY_STRING]");
				}


				strDat = aConfigEntry.GetQryTemplate();
				if( strDat.length() > 0 )
				{
					result.append( "[QRY_TEMPLATE]");
					result.append( strDat );
					result.append( "[/QRY_TEMPLATE]");
				}

				strDat = aConfigEntry.GetDescription();
				if( strDat.length() > 0 )
				{
					result.append( "[DESCRIPTION]");
					result.append( strDat );
					result.append( "[/DESCRIPTION]");
				}

				// The last-run date is written in the string form ConfigEntry gives. An empty
				// string omits the tag.
				strDat = aConfigEntry.GetDateLastRunAsStr();
				if( strDat.length() > 0 )
				{
					result.append( "[DATE_LAST_RUN]");
					result.append( strDat );
					result.append( "[/DATE_LAST_RUN]");
				}

				strDat = aConfigEntry.GetPromptingQueryXml();
				if( strDat.length() > 0 )
				{
					result.append( "[PROMPTING_QUERY_XML]" );
					result.append( strDat );
					result.append( "[/PROMPTING_QUERY_XML]" );
				}

				// An empty list writes no DATABASES tag. The items are joined so that splitList
				// can restore them.
				List<String> databases = aConfigEntry.getDatabases();
				if( !databases.isEmpty() )
				{
					result.append( "[DATABASES]" );
					result.append( joinList( databases ) );
					result.append( "[/DATABASES]" );
				}

				result.append("[/CCM_QUERY]");
				if(e.hasMoreElements())
					result.append(delimiter);
			}
			return result.toString();
		}
		catch(Exception e)
		{
			log.info("ConfigFile: CfgDataQuery2String: Export Configuration Data Error: " + e.getMessage());
			return "";
		}
	}

	// Joins the URL-encoded items with "|".
	private static String joinList( List<String> databases )
	{
		StringBuilder result = new StringBuilder();

		for( String database : databases )
		{
			if( result.length() > 0 )
				result.append("|");

			try
			{
				// URL-encoding turns a "|" inside a name into "%7C", so it can't be read back as a
				// separator. For example "a|b" and "c d" join to "a%7Cb|c+d".
				result.append(URLEncoder.encode( database, "UTF-8" ) );
			}
			catch ( UnsupportedEncodingException e )
			{
				// UTF-8 is a charset every Java platform must support, so this fallback to the
				// platform default encoding is not reached in practice.
				result.append(URLEncoder.encode( database ) );
			}
		}

		return result.toString();
	}

	/**
	 * The pipe is escaped because a bare "|" is regex alternation and would split between every
	 * character.
	 */
	private static final Pattern PIPE_RE = Pattern.compile("\\|");
	
	// Reverse of joinList: splits at "|" and URL-decodes each item.
	private static List<String> splitList( String encodedList )
	{
		// Without this check, splitting "" would yield one empty item, not an empty list. The
		// empty list returned here is immutable.
		if( encodedList.isEmpty() )
			return Collections.emptyList();

		// Pattern.split drops trailing empty strings, so "a|" gives one item while "|a" gives two,
		// the first empty.
		String[] split = PIPE_RE.split( encodedList );
		List<String> result = Generic.arrayList( split.length );
		
		for( String item : split )
		{
			try
			{
				result.add(URLDecoder.decode( item, "UTF-8" ) );
			}
			catch ( UnsupportedEncodingException e )
			{
				// This mirrors the fallback in joinList, so both sides stay symmetric.
				result.add(URLDecoder.decode( item ) );
			}

		}

		return result;
	}

	/**
	 *	Return information about the entire relation report configuration in the configuration file
	 *	
	 *	@param delimiter
	 *	@return CfgDataRelReport as String or "" if error.
	 *	@see #CfgDataProblem2String(String)
	 *	@see #CfgDataTask2String(String)
	 *	@see #CfgDataObject2String(String)
	 *	@see #CfgDataQuery2String(String)
	 */
	public String CfgDataRelReport2String(String delimiter)
	{
		try
		{

			ConfigEntry aConfigEntry = null;
			int actRelType;
			StringBuilder result = new StringBuilder( "" );
			String key;
			String strDat;
			
			int relIdx;


			Enumeration e = cfgDataRelReport.keys();

			while(e.hasMoreElements())
			{
				key = (String) e.nextElement();
				result.append("[CCM_REPORT]");
				result.append("[NAME]" );
				result.append( key );
				result.append("[/NAME]" );
				aConfigEntry = this.GetRelReportEntry(key);
				strDat = aConfigEntry.GetBaseName();
				if(strDat.length() > 0)
				{
					result.append("[BASE_NAME]");
					result.append( strDat );
					result.append("[/BASE_NAME]");
				}

				strDat = aConfigEntry.GetRptTemplate();
				if(strDat.length() > 0)
				{
					result.append("[RPT_TEMPLATE]");
					result.append( strDat );
					result.append("[/RPT_TEMPLATE]");
				}

				strDat = aConfigEntry.GetQuery();
				if(strDat.length() > 0)
				{
					result.append("[QUERY]");
					result.append( strDat );
					result.append("[/QUERY]");
				}

				// The same 17/18/19 codes select the tag. Any other value writes no base
				// definition at all.
				actRelType = aConfigEntry.GetRelReportBaseType();
				switch(actRelType)
				{
					case 18: // task
							result.append("[TASK_DEF]");
							result.append( aConfigEntry.GetRelReportBaseDef() );
							result.append("[/TASK_DEF]");
						break;
					case 19: // object
							result.append("[OBJECT_DEF]");
							result.append( aConfigEntry.GetRelReportBaseDef() );
							result.append("[/OBJECT_DEF]");
						break;
					case 17: // problem
							result.append("[PROBLEM_DEF]");
							result.append( aConfigEntry.GetRelReportBaseDef() );
							result.append("[/PROBLEM_DEF]");
						break;
				}

				// Relations are numbered from 1; a type <= 0 ends the list.
				for( relIdx = 1; (actRelType = aConfigEntry.GetRelationType(relIdx)) > 0; relIdx++ )
				{
					// An unknown positive type writes nothing for that index, but the loop still
					// continues to the next one.
					switch(actRelType)
					{
						case 18:
								result.append("[RELATION]" );
								result.append( aConfigEntry.GetRelationName(relIdx) );
								result.append("[/RELATION]");

								result.append("[TASK_DEF]");
								result.append(aConfigEntry.GetRelationDef(relIdx));
								result.append("[/TASK_DEF]");
							break;
						case 19:
								result.append( "[RELATION]" );
								result.append( aConfigEntry.GetRelationName(relIdx) );
								result.append("[/RELATION]");
								result.append("[OBJECT_DEF]");
								result.append(aConfigEntry.GetRelationDef(relIdx));
								result.append("[/OBJECT_DEF]");
							break;
						case 17:
								result.append("[RELATION]" );
								result.append(aConfigEntry.GetRelationName(relIdx) );
								result.append("[/RELATION]");
								result.append("[PROBLEM_DEF]");
								result.append(aConfigEntry.GetRelationDef(relIdx));
								result.append("[/PROBLEM_DEF]");
							break;
					}
				}

				strDat = aConfigEntry.GetExportForm();
				if(strDat.length() > 0)
				{
					result.append("[EXPORT_FORMAT]");
					result.append( strDat );
					result.append("[/EXPORT_FORMAT]");
				}

				// MAX_QUERY and MAX_STRING are written only when set, so absence differs from any
				// written value.
				if(aConfigEntry.HasMaxQuery())
				{
					result.append("[MAX_QUERY]");
					result.append( aConfigEntry.GetMaxQuery() );
					result.append("[/MAX_QUERY]");
				}

				if(aConfigEntry.HasMaxString())
				{
					result.append("[MAX_STRING]");
					result.append( aConfigEntry.GetMaxString() );
					result.append("[/MAX_STRING]");
				}

				// Boolean.toString never returns an empty string, so INCREMENTAL is always
				// written, as "true" or "false".
				strDat = Boolean.toString( aConfigEntry.getIncremental() );

				if(strDat.length() > 0)
				{
					result.append( "[INCREMENTAL]" );
					result.append( strDat );
					result.append( "[/INCREMENTAL]" );
				}

				strDat = aConfigEntry.getIncrementSize();
				if(strDat.length() > 0)
				{
					result.append( "[INCREMENT_SIZE]" );
					result.append( strDat );
					result.append( "[/INCREMENT_SIZE]" );
				}

				strDat = aConfigEntry.getStyle();
				if(strDat.length() > 0)
				{
					result.append( "[STYLE]" );
					result.append( strDat );
					result.append( "[/STYLE]" );
				}

				strDat = aConfigEntry.getCustomDisplayOrder();
				if(strDat.length() > 0)
				{
					result.append( createBeginConfigEntry("CUSTOM_DISPLAY_ORDER"));
					result.append( strDat );
					result.append( createEndConfigEntry("CUSTOM_DISPLAY_ORDER"));
				}

				strDat = aConfigEntry.getImagePath();
				if(strDat.length() > 0)
				{
					result.append(createBeginConfigEntry("IMAGE_PATH"));
					result.append( strDat );
					result.append(createEndConfigEntry("IMAGE_PATH"));
				}
				
				strDat = aConfigEntry.GetDescription();
				if(strDat.length() > 0)
				{
					result.append("[DESCRIPTION]");
					result.append( strDat );
					result.append("[/DESCRIPTION]");
				}

				strDat = aConfigEntry.getAdhocRelRptXmlContent();
				// Only this value is checked for null. A null from the other getters throws and
				// makes the whole export return "".
				if(strDat != null && strDat.length() > 0)
				{
					result.append( "[ADHOC_REL_REPORT]" );
					result.append( strDat );
					result.append( "[/ADHOC_REL_REPORT]" );
				}

				result.append("[/CCM_REPORT]");

				if(e.hasMoreElements())
					result.append(delimiter);
		}
			return result.toString();
		}
		catch(Exception e)
		{
			log.info("ConfigFile: CfgDataRelReport2String: Export Configuration Data Error: " + e.getMessage());
			return "";
		}
	}

	
	/**
	 *	Return information about the entire TEMPLATE configuration in the configuration file.
	 *	@param delimiter
	 *	@return CfgDataTemplate as String or "" if error.
	 *	@see #CfgDataProblem2String(String)
	 *	@see #CfgDataTask2String(String)
	 *	@see #CfgDataObject2String(String)
	 * @see #CfgDataQuery2String(String)
	 *	@see #CfgDataRelReport2String(String)
	 */
	public String CfgDataTemplate2String(String delimiter)
	{
		try
		{
			ConfigEntry aConfigEntry = null;
			StringBuilder result = new StringBuilder( "" );
			String key;
			String strDat;
			
			String aKey;


			Enumeration e = cfgDataTemplate.keys();
			Enumeration f;

			while(e.hasMoreElements())
			{
				key = (String) e.nextElement();
				result.append("[CCM_TEMPLATE]");
				result.append("[NAME]" );
				result.append( key );
				result.append( "[/NAME]" );
				aConfigEntry = this.GetTemplateEntry(key);


				strDat = aConfigEntry.GetLoadAction();
				if(strDat.length() > 0)
				{
					result.append("[ONLOAD_ACTION]");
					result.append( strDat );
					result.append( "[/ONLOAD_ACTION]");
				}

				// This attribute list is joined with the system-data delimiter, while the
				// subreport and list box exports use this object's GetDelimiter().
				strDat = aConfigEntry.GetAttrsList(PTUtility.getSystemData().GetDelimiter());
				if(strDat.length() > 0)
				{
					result.append( "[ATTRS]" );
					result.append( strDat );
					result.append( "[/ATTRS]" );
				}

				// The file keys are opening tags; the closing tag is built by inserting "/" after "[".
				f = aConfigEntry.FileKeys();
				while(f.hasMoreElements())
				{
					aKey = (String) f.nextElement();
					result.append(aKey);
					result.append( aConfigEntry.GetFileFromTag(aKey) );
					// The closing tag drops the key's first character and prefixes "[/", so "[X]"
					// becomes "[/X]"; this relies on every file key starting with "[".
					result.append("[/" + aKey.substring(1, aKey.length()));
				}

				result.append("[/CCM_TEMPLATE]");

				if(e.hasMoreElements())
					result.append(delimiter);
			}

		return result.toString();
		}
		catch(Exception e)
		{
			log.info("ConfigFile: CfgDataTemplate2String: Export Configuration Data Error: " + e.getMessage());
			return "";
		}
	}



	/**
	 *	Return information about the entire list box configuration in the configuration file.
	 *	@return CfgDataListBox as String or "" if error.
	 * @param delimiter
	 *	@see #CfgDataProblem2String(String)
	 *	@see #CfgDataTask2String(String)
	 *	@see #CfgDataObject2String(String)
	 * @see #CfgDataValueListBox2String(String)
	 *	@see #CfgDataQuery2String(String)
	 *	@see #CfgDataRelReport2String(String)
	 */
	public String CfgDataListBox2String(String delimiter)
	{
		try
		{
			ConfigEntry aConfigEntry = null;
			StringBuilder result = new StringBuilder("");
			String key;
			String strDat;
			
			Vector aVector;


			Enumeration e = cfgDataListBox.keys();

			while(e.hasMoreElements())
			{
				key = (String) e.nextElement();
				result.append("[CCM_LISTBOX]");
				result.append("[NAME]" );
				result.append(key );
				result.append( "[/NAME]");
				aConfigEntry = this.GetListBoxEntry(key);


				// Each list box field is written only when non-empty. The database-specific part
				// depends on the DATABASE_SPECIFIC mode below.
				strDat = aConfigEntry.GetLBType();
				if(strDat.length() > 0)
					result.append("[TYPE]" + strDat + "[/TYPE]");

				strDat = aConfigEntry.GetLoadFile();
				if(strDat.length() > 0)
					result.append("[FILE]" + strDat + "[/FILE]");

				strDat = aConfigEntry.getExternal();
				if(strDat.length() > 0)
					result.append("[EXTERNAL]" + strDat + "[/EXTERNAL]");

				strDat = aConfigEntry.GetValuesList(GetDelimiter());
				if(strDat.length() > 0)
					result.append( "[VALUES]" + strDat + "[/VALUES]");

				strDat = aConfigEntry.GetDepAttrList(GetDelimiter());
				if(strDat.length() > 0)
					result.append( "[DEPENDENT_ATTR]" + strDat + "[/DEPENDENT_ATTR]" );

				strDat = aConfigEntry.GetDepValuesList(GetDelimiter());
				if(strDat.length() > 0)
					result.append( "[SUBLISTBOX]" + strDat + "[/SUBLISTBOX]" );

				strDat = aConfigEntry.GetList();
				if(strDat.length() > 0)
					result.append("[FROM_DATABASE]" + strDat + "[/FROM_DATABASE]" );


				strDat = aConfigEntry.GetDatabaseListboxType();
				if(strDat.length() > 0)
					result.append( "[DATABASE_SPECIFIC]" + strDat + "[/DATABASE_SPECIFIC]");

				String dbname;
				// At this point strDat still holds the database list box type from the line above.
				// The if/else chain is evaluated once, so reassigning strDat inside a branch does
				// not trigger a second branch.
				if(strDat.equals("FROM_DATABASE_FILE"))
				{
					// Each local database with a file name gets a tag named after the database,
					// such as "[db1]name[/db1]". Null names and empty values are skipped.
					for (final String element : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
					{
						dbname = element;
						if(dbname == null)
							continue;
						strDat = aConfigEntry.GetDBFileName(dbname);
						if((strDat != null) && (strDat.length() > 0))
							result.append ( "["+ dbname +"]" + strDat + "[/" + dbname + "]" );
					}
				}
				else if(strDat.equals("FROM_DATABASE_VALUES"))
				{
					for (final String element : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
					{
						dbname = element;
						if(dbname == null)
							continue;
						strDat = aConfigEntry.GetDBValuesList(dbname, PTUtility.getSystemData().GetDelimiter());
						if((strDat != null) && (strDat.length() > 0))
							result.append("[" + dbname + "]" + strDat + "[/" + dbname + "]"	);
					}
				}
				else if(strDat.equals("FROM_DATABASE_ATTRIBUTE"))
				{
					for (final String element : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
					{
						dbname = element;
						if(dbname == null)
							continue;
						strDat = aConfigEntry.GetDBFileName(dbname);
						if((strDat != null) && (strDat.length() > 0))
							result.append("[" + dbname + "]" + strDat + "[/" + dbname + "]");
					}
				}
				else if(strDat.equals("FROM_EXTERNAL_SOURCE"))
				{
					for (final String element : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
					{
						dbname = element;
						if(dbname == null)
							continue;
						strDat = aConfigEntry.GetDBFileName(dbname);
						if((strDat != null) && (strDat.length() > 0))
							result.append("[" + dbname + "]" + strDat + "[/" + dbname + "]");
					}
				}
				
				// Dependent values are written per database as
				// "[<db>_SUBLISTBOX]...[/<db>_SUBLISTBOX]". Databases with no entries are skipped.
				if(aConfigEntry.SizeDatabaseDepValues() > 0)
				{
					for (final String element : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
					{
						dbname = element;
						if(dbname == null)
							continue;
						aVector = aConfigEntry.GetDatabaseDepValues(dbname);
						if((aVector != null) && (aVector.size() > 0))
							result.append( "[" + dbname + "_SUBLISTBOX]" + aConfigEntry.GetDatabaseDepValuesList(dbname, PTUtility.getSystemData().GetDelimiter()) + "[/" + dbname + "_SUBLISTBOX]" );

					}
				}

				result.append("[/CCM_LISTBOX]" );

				if(e.hasMoreElements())
					result.append(delimiter);
			}

			return result.toString();
		}
		catch(Exception e)
		{
			log.info("ConfigFile: CfgDataListBox2String: Export Configuration Data Error: " + e.getMessage());
			return "";
		}
	}

	/**
	 *	Return information about the entire value list box configuration in the configuration file.
	 * 	@param delimiter
	 *	@return CfgDataValueListBox as String or "" if error.
	 *	@see #CfgDataProblem2String(String)
	 *	@see #CfgDataTask2String(String)
	 *	@see #CfgDataObject2String(String)
	 *	@see #CfgDataListBox2String(String)
	 *	@see #CfgDataQuery2String(String)
	 *	@see #CfgDataRelReport2String(String)
	 */
	public String CfgDataValueListBox2String(String delimiter)
	{
		try
		{
			ConfigEntry aConfigEntry = null;
			StringBuilder result = new StringBuilder("");
			String key;
			String strDat;
			


			Enumeration e = cfgDataValueListBox.keys();

			while(e.hasMoreElements())
			{
				key = (String) e.nextElement();
				result.append("[CCM_VALUELISTBOX]");
				result.append("[NAME]" );
				result.append(key );
				result.append( "[/NAME]");
				aConfigEntry = this.GetValueListBoxEntry(key);


				// Labels and values are written as two separate delimited lists, so entries
				// correspond by position.
				strDat = aConfigEntry.GetLabelsList(GetDelimiter());
				if(strDat.length() > 0)
					result.append("[LABELS]" + strDat + "[/LABELS]");

				strDat = aConfigEntry.GetValuesList(GetDelimiter());
				if(strDat.length() > 0)
					result.append("[VALUES]" + strDat + "[/VALUES]");

				result.append("[/CCM_VALUELISTBOX]");

				if(e.hasMoreElements())
					result.append(delimiter);
			}

		return result.toString();
		}
		catch(Exception e)
		{
			log.info("ConfigFile: CfgDataValueListBox2String: Export Configuration Data Error: " + e.getMessage());
			return "";
		}
	}

} // end ConfigFile class
