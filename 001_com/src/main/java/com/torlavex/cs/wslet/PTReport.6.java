package com.torlavex.cs.wslet;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.report.QueryAttribute;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.DateUtils;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

public class PTReport extends Wslet
{
	private PTError ptError;
	private Object queryData;

	private String database;
	private String token;
	private String role;
	private String user;
	private OutputStreamWriter rptOutputStream;
	static final Logger log = Logger.getLogger(PTReport.class);

    /**
     * Returns null when the configuration cannot be read or an error occurs, and "" when no header
     * template is set. Callers must tell these two apart.
     */
    private String ParseHeader()
	{
		try
		{
			QueryData _queryData = (QueryData)queryData;
			QueryItem ccmquery_item = null;
			ConfigEntry configEntry = _queryData.getConfigEntry(ptError);
			if(configEntry == null || ptError.isFatalError())
                return null;

            String template = configEntry.GetHdrTemplate();
			if( template == null || template.length() <= 0)
				return "";

			return LoadReportTemplate(template, _queryData);
		}
		catch(Exception ex)
		{
			log.info("PTReport: ParseHeader: " + ex.getMessage());
			ptError.setReportError("Failed to Parse Header Template");
			return null;
		}
	}

	/**
	 * Labels are expanded from the first item only. With no items, or no label template, the
	 * result is "".
	 */
	private String ParseLabels(QueryData queryData)
	{
		try
		{
			StringBuilder label = new StringBuilder("");
			ConfigEntry configeEntry = queryData.getConfigEntry(ptError);
			String labelTemplate = configeEntry.GetLabelTemplate();

			if(labelTemplate == null || labelTemplate.length() == 0)
				return "";

			QueryItem query_item = null;
			if((query_item = queryData.getItem(0)) != null)
			{
				label.append(LoadReportTemplate(labelTemplate, query_item));
				if(ptError.isFatalError())
					return null;
			}

			return label.toString();
		}
		catch(Exception ex)
		{
			log.info("PTReport: ParseLabels: " + ex.getMessage());
			ptError.setReportError("Failed to Parse Label Template");
			return null;
		}
	}

	private String ParseAttrs(QueryData queryData, Hashtable incremental, LongRequest progress)
	{
		try
		{
			QueryItem ccmquery_item = null;
			int bIsXML = queryData.getReportFormat().equals("XML") ? 1:0;
			boolean bIsXLS = queryData.getReportFormat().equals("XLS") ? true : false;
			StringBuilder attr = new StringBuilder("");
			ConfigEntry configEntry = queryData.getConfigEntry(ptError);
			if(configEntry == null || ptError.isFatalError())
                return null;

            String attrTemplate = configEntry.GetAttrTemplate();
			String subTemplate = configEntry.GetGroupBy();
			boolean bSubv = subTemplate.length() > 0 ? true : false;

			if(attrTemplate == null || attrTemplate.length() == 0)
				return "";

			// The template file is resolved under the reports directory and read as UTF-8. A
			// missing or empty file returns "" and writes nothing for any item.
			String template = PTUtility.loadFile(PTUtility.getReportsDir() + attrTemplate, "UTF-8");
			if(template == null || template.length() <= 0)
				return "";

			TemplateParser attrList;

			attrList = new TemplateParser();

            attrList.parse(template);

			// Grouping is on only when a group-by attribute is configured. The group index starts
			// at the first item, so the first group begins at item 0.
			if(bSubv)
			{
				queryData.setGroupByIndex(0);
				queryData.setGroupByAttributeValue(subTemplate);
				queryData.setGroupBySortType(configEntry.GetSortTypebyIndex(0));
			}

			// XML output wraps the whole attribute section, and then each item, in tags written
			// straight to the output stream.
			if(bIsXML == 1)
				rptOutputStream.write("<changesynergy_report_attributes>" + PTUtility.Line_Separator);

			int loop_count = 0;
			Hashtable vec = new Hashtable();
			List<String> ref =queryData.getReportAttributes();
			while((ccmquery_item = queryData.getItem(loop_count)) != null)
			{
				// For XLS output the text attributes are rewritten in place with setValue. The
				// template expansion below therefore sees the changed values, not the queried
				// ones.
				if (bIsXLS)
				{
					for (String attr_name : ref)
					{
						QueryAttribute attr_item = ccmquery_item.getAttribute(attr_name);
						String attr_type = attr_item.getType();

						if (attr_type.equals("CCM_TEXT") || attr_type.equals("CCM_EXTENDED_TEXT") || attr_type.equals("CCM_STRING"))
						{
							String text = attr_item.getValue();

							// quote values that Excel would read as a formula
							if (doesStartWithMathematicalSign(text))
							{
								text="\"" + text + "\"";
								attr_item.setValue(text);
							}

							if (attr_type.equals("CCM_EXTENDED_TEXT"))
							{
								// check the indentation
								if (text.contains("<blockquote"))
								{
									try
									{
										//if the note is indended, we'll use the div style.
										text = text.replaceAll("margin-right: 0px", "margin-left: 40px;");
										text = text.replaceAll("<blockquote", "<div");
										text = text.replaceAll("<br /></blockquote>", "</div>");
										text = text.replaceAll("</blockquote>", "</div>");
									}
									catch (Exception ex)
									{
										log.error("The indenting in excel report might not be maintained.");
										break;
									}
								}
								else if (text.contains("<div style"))
								{
									text = text.replaceAll("<div style", "<span style");
									text = text.replaceAll("margin-left: 40px;", "mso-spacerun:yes");
									text = text.replaceAll("mso-spacerun:yes\">", "mso-spacerun:yes\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
									text = text.replaceAll("<br /></div>", "<br /></span>");
								}
								attr_item.setValue(text);
							}
						}
					}
				}

				// When an item does not match the current group, the group template is expanded
				// before the group index moves. GetGroupBy therefore still reads the first item of
				// the group that just ended.
				if(bSubv && !queryData.groupByCompare(ccmquery_item)) // if a subthead
				{
					attr.append(ParseGroupTemplate(queryData));
					if(ptError.isFatalError())
						return null;

					queryData.setGroupByIndex(loop_count); // Move index to next group
				}

				if(bIsXML == 1)
					rptOutputStream.write("<changesynergy_report_item>" + PTUtility.Line_Separator);

				// The template reads these keys for the current item. QUERY_DATA is the item
				// itself, and BUFFER_FILE is the stream it writes to.
				vec.put("PT_ERROR", ptError);
				vec.put("QUERY_DATA",ccmquery_item);			// Add query duplicate handle to global table.
				vec.put("BUFFER_FILE", rptOutputStream);		// Add output file buffer handle to global table
				vec.put("role", role);
				vec.put("token", token);
				vec.put("user", user);
				vec.put("database", database);
				vec.put("user_cr_transitions", getGlobalParam("user_cr_transitions"));
				vec.put("user_cr_modifications", getGlobalParam("user_cr_modifications"));
				vec.put("user_cr_notes", getGlobalParam("user_cr_notes"));
				vec.put("user_report_link_target", getGlobalParam("user_report_link_target"));
				vec.put("incremental", incremental);

                // Item text goes straight to the output stream. Group and associated text is
                // collected in the returned string, so this method does not interleave the two in
                // the stream.
                attrList.expand(vec, rptOutputStream);
				if(ptError.isFatalError())
					return null;

				QueryData associated = ccmquery_item.getAssociated();
				if(associated != null && associated.size() > 0) //  Expand Associated if they exist
				{
					attr.append(ParseAssociated(associated, incremental));
					if(ptError.isFatalError())
						return null;
				}

				if(bIsXML == 1)
					rptOutputStream.write("</changesynergy_report_item>" + PTUtility.Line_Separator);

				vec.clear();

				// Associated expansions pass a null progress, so only top-level items report
				// progress. The value is the count of items done, 1 after the first.
				if( null != progress )
				{
					progress.setProgress(LongRequest.ReportPhases.FORMATTING_RESUTLS, loop_count + 1);
				}
				loop_count ++;
			}

			if(bIsXML == 1)
				rptOutputStream.write("</changesynergy_report_attributes>" + PTUtility.Line_Separator);

			// The last group has no following item to trigger it, so its template is expanded once
			// more after the loop.
			if(bSubv)
				attr.append(ParseGroupTemplate(queryData));

			return attr.toString();
		}
		catch(Exception ex)
		{
			log.info("PTReport: ParseAttrs: " + ex.getMessage());
			ptError.setReportError("Failed to Parse Attribute Template");
			return null;
		}
	}

	/**
	 * Only the first character is tested, against +, -, = and @.
	 */
	private boolean doesStartWithMathematicalSign(String text)
	{
		boolean result = false;

		if (text.startsWith("+") || text.startsWith("-") || text.startsWith("=") || text.startsWith("@")) {
			result = true;
		}
		return result;
	}

	private String ParseGroupTemplate(QueryData queryData)
	{
		try
		{
			ConfigEntry configEntry = queryData.getConfigEntry(ptError);
			if(configEntry == null || ptError.isFatalError())
                return null;
            String template = configEntry.GetGroupTemplate();

			if( template == null || template.length() <= 0)
				return "";

			return LoadReportTemplate(template, queryData);
		}
		catch(Exception ex)
		{
			log.info("PTReport: ParseGroupTemplate: " + ex.getMessage());
			ptError.setReportError("Failed to Parse Group Template");
			return null;
		}
	}

	/**
	 * Associated objects are rendered in order: header, attributes, image, then footer, using the
	 * associated data's own configuration. ParseAttrs recurses here with a null progress. Any
	 * fatal error stops the sequence and returns null.
	 */
	private String ParseAssociated(QueryData queryData, Hashtable incremental)
	{
		try
		{
			StringBuilder asso = new StringBuilder("");
			// Parse out Associated Objects here

			ConfigEntry configEntry = queryData.getConfigEntry(ptError);
			if(configEntry == null || ptError.isFatalError())
                return null;

            String template = configEntry.GetHdrTemplate();

			if( template != null && template.length() > 0)
				asso.append(LoadReportTemplate(template, queryData));

			if(ptError.isFatalError())
				return null;

			asso.append(ParseAttrs(queryData, incremental, null));
			if(ptError.isFatalError())
				return null;

			template = configEntry.GetImgTemplate();

			if(template != null && template.length() > 0)
				asso.append(LoadReportTemplate(template, queryData));

			if(ptError.isFatalError())
				return null;

			template = configEntry.GetFtrTemplate();

			if(template != null && template.length() > 0)
				asso.append(LoadReportTemplate(template, queryData));

			if(ptError.isFatalError())
				return null;

			return asso.toString();
		}
		catch(Exception ex)
		{
			log.info("PTReport: ParseAssociated: " + ex.getMessage());
			ptError.setReportError("Failed to Process Associated Objects");
			return null;
		}
	}

	private String ParseImage()
	{
		try 
		{
			QueryData _queryData = (QueryData)queryData;
			QueryItem ccmquery_item = null;
			ConfigEntry configEntry = _queryData.getConfigEntry(ptError);
			if(configEntry == null || ptError.isFatalError())
                return null;
            String template = configEntry.GetImgTemplate();
			if( template == null || template.length() <= 0)
				return "";

			return LoadReportTemplate(template, _queryData);
		}
		catch(Exception ex)
		{
			log.info("PTReport: ParseHeader: " + ex.getMessage());
			ptError.setReportError("Failed to Parse Header Template");
			return null;
		}
	}

	private String ParseFooter()
	{
		try
		{
			QueryData _queryData = (QueryData) queryData;
            QueryItem ref = null;
			ConfigEntry configEntry = _queryData.getConfigEntry(ptError);
			if(configEntry == null || ptError.isFatalError())
                return null;
            String template = configEntry.GetFtrTemplate();
			if( template == null || template.length() <= 0)
				return "";

			return LoadReportTemplate(template, _queryData);
		}
		catch(Exception ex)
		{
			log.info("PTReport: ParseFooter: " + ex.getMessage());
			ptError.setReportError("Failed to Parse Footer Template");
			return null;
		}
	}

	private String GetTitle()
	{
		QueryData query_data = (QueryData)queryData;
		return StringUtils.encodeString(query_data.getTitle(), (String) getLocalParam("REPORT_ENCODING"));
	}

	private String GetCount()
	{
		int itemCount = ((QueryData)queryData).size();
		return Integer.toString(itemCount);
	}

	/**
	 * Totals the associated objects across all top-level items, skipping items with none. For
	 * example, items with 2 and 3 associated objects give "5".
	 */
	private String GetSubCount()
	{
		QueryData _queryData = (QueryData)queryData;
		QueryItem ccmquery_item = null, query_item = null;
		int k, itemCount = 0;

		QueryData associated;

		for(k=0; (ccmquery_item = _queryData.getItem(k)) != null; k++)
		{
			if((associated = ccmquery_item.getAssociated()) != null)
				itemCount += associated.size();		// Get Number of Associated objects
		}
		return Integer.toString(itemCount);
	}

	private String GetGroupCount()
	{
		return ((QueryData)queryData).getGroupCountStr();
	}

	/**
	 * Sums the named subgroup count over every item's associated data. An empty or null name is
	 * labelled "Not Set". For example, 3 matches give "Not Set:3".
	 */
	private String GetSubGroupCount(String subname)
	{
		QueryData _queryData = (QueryData)queryData;
		QueryItem ccmquery_item = null, query_item = null;
		int k, itemCount = 0;

		QueryData associated;

		for(k=0; (ccmquery_item = _queryData.getItem(k)) != null; k++)
		{
			if((associated = ccmquery_item.getAssociated()) != null)
				itemCount += associated.getSubGroupCount(subname);
		}

		if(subname != null && subname.length() != 0)
			return subname + ":" + Integer.toString(itemCount);
		else
			return "Not Set:" + Integer.toString(itemCount);

	}

	/**
	 * Date group values are formatted at the unit named by the group sort type. If that fails, the
	 * raw value is returned without encoding. Other types are encoded with REPORT_ENCODING.
	 */
	private String GetGroupBy()
	{
		int index = ((QueryData)queryData).getGroupByIndex();
		String attrName = ((QueryData)queryData).getGroupByAttributeValue();
		QueryAttribute ccmattr_item = ((QueryData)queryData).getItem(index).getOrCreateAttribute(attrName);
		if(ccmattr_item.getType().equals("date"))
		{
			try
			{
				int dateUnit = DateUtils.strDateUnitToInt(((QueryData)queryData).getGroupBySortType());
				return DateUtils.formatDateByUnit(ccmattr_item.getDate(), dateUnit);
			}
			catch (Exception ex)
			{
				log.info("PTReport: GetGroupBy: " + ex);
				return ccmattr_item.getValue();
			}
		}
		else
			return StringUtils.encodeString(ccmattr_item.getValue(),(String) getLocalParam("REPORT_ENCODING"));
	}

	/**
	 * Row metrics take precedence over column metrics. If neither parameter is set, the result is
	 * "". Subtotals never pass group information.
	 */
	private String reportSubMin()
	{
		String result = "";

		if(ptError.isEmptyResults())
			return "";

		try
		{
			String REPORT_ROW_METRIC = (String) getLocalParam("REPORT_ROW_METRIC");
			String REPORT_COL_METRIC = (String) getLocalParam("REPORT_COL_METRIC");
			String dataType = (String) getLocalParam("REPORT_DATATYPE");
			String format = (String) getLocalParam("REPORT_SUB_MIN");

			if(REPORT_ROW_METRIC != null)
				result = GetSubRowMin(format, dataType, true, false);
			else if(REPORT_COL_METRIC != null)
				result = GetSubMin(format, dataType, false);

			if(ptError.isFatalError())
			{
				ptError.appendMessage("Failed to get Minimum Attribute Value");
				return null;
			}
		}
		catch(Exception ex)
		{
			log.info("PTReport: REPORT_SUB_MIN: " + ex.getMessage());
			ptError.setReportError("Report Parsing Error: Contact Your Administrator");
			return null;
		}

		return result;
	}

	private String reportSubMax()
	{
		String result = "";

		if(ptError.isEmptyResults())
			return "";

		try
		{
			String REPORT_ROW_METRIC = (String) getLocalParam("REPORT_ROW_METRIC");
			String REPORT_COL_METRIC = (String) getLocalParam("REPORT_COL_METRIC");
			String dataType = (String) getLocalParam("REPORT_DATATYPE");
			String format = (String) getLocalParam("REPORT_SUB_MAX");

			if(REPORT_ROW_METRIC != null)
				result = GetSubRowMax(format, dataType, true, false);
			else if(REPORT_COL_METRIC != null)
				result = GetSubMax(format, dataType, false);

			if(ptError.isFatalError())
			{
				ptError.appendMessage("Failed to get Maximum Attribute Value");
				return null;
			}
		}
		catch(Exception ex)
		{
			log.info("PTReport: REPORT_SUB_MAX: " + ex.getMessage());
			ptError.setReportError("Report Parsing Error: Contact Your Administrator");
			return null;
		}

		return result;
	}

	/**
	 * Precedence is row metric, then column metric, then attribute metric. The attribute branch
	 * reuses the row calculation with the row flag and groups both off. If none is set, the result
	 * is "".
	 */
	private String reportMin()
	{
		String result = "";

		if(ptError.isEmptyResults())
			return "";

		try
		{
			// Groups count as present whenever REPORT_GRP_METRIC is set, whatever its value.
			boolean hasGroups = (String) getLocalParam("REPORT_GRP_METRIC") != null;
			String REPORT_ROW_METRIC = (String) getLocalParam("REPORT_ROW_METRIC");
			String REPORT_COL_METRIC = (String) getLocalParam("REPORT_COL_METRIC");
			String REPORT_ATTR_METRIC = (String) getLocalParam("REPORT_ATTR_METRIC");
			String dataType = (String) getLocalParam("REPORT_DATATYPE");
			String format = (String) getLocalParam("REPORT_MIN");

			if(REPORT_ROW_METRIC != null)
				result = GetRowMin(format, dataType, true, hasGroups);
			else if(REPORT_COL_METRIC != null)
				result = GetMin(format, dataType, hasGroups);
			else if(REPORT_ATTR_METRIC != null)
				result = GetRowMin(format, dataType, false, false);

			if(ptError.isFatalError())
			{
				ptError.appendMessage("Failed to get Minimum Attribute Value");
				return null;
			}
		}
		catch(Exception ex)
		{
			log.info("PTReport: REPORT_MIN: " + ex.getMessage());
			ptError.setReportError("Report Parsing Error: Contact Your Administrator");
			return null;
		}

		return result;
	}

	private String reportMax()
	{
		String result = "";

		if(ptError.isEmptyResults())
			return "";

		try
		{
			boolean hasGroups = (String) getLocalParam("REPORT_GRP_METRIC") != null;
			String REPORT_ROW_METRIC = (String) getLocalParam("REPORT_ROW_METRIC");
			String REPORT_COL_METRIC = (String) getLocalParam("REPORT_COL_METRIC");
			String REPORT_ATTR_METRIC = (String) getLocalParam("REPORT_ATTR_METRIC");
			String dataType = (String) getLocalParam("REPORT_DATATYPE");
			String format = (String) getLocalParam("REPORT_MAX");

			if(REPORT_ROW_METRIC != null)
				result = GetRowMax(format, dataType, true, hasGroups);
			else if(REPORT_COL_METRIC != null)
				result = GetMax(format, dataType, hasGroups);
			else if(REPORT_ATTR_METRIC != null)
				result = GetRowMax(format, dataType, false, false);

			if(ptError.isFatalError())
			{
				ptError.appendMessage("Failed to get Maximum Attribute Value");
				return null;
			}
		}
		catch(Exception ex)
		{
			log.info("PTReport: REPORT_MAX: " + ex.getMessage());
			ptError.setReportError("Report Parsing Error: Contact Your Administrator");
			return null;
		}

		return result;
	}

	private String reportSubAvg()
	{
		String result = "";

		if(ptError.isEmptyResults())
			return "";

		try
		{
			String REPORT_ROW_METRIC = (String) getLocalParam("REPORT_ROW_METRIC");
			String REPORT_COL_METRIC = (String) getLocalParam("REPORT_COL_METRIC");
			String dateUnitStr = (String) getLocalParam("REPORT_DATE_UNITS");
			Date fromDate = getFromDate();
			String dataType = (String) getLocalParam("REPORT_DATATYPE");
			String format = (String) getLocalParam("REPORT_SUB_AVG");

			if(REPORT_ROW_METRIC != null)
				result = GetSubRowAvg(format, dataType, fromDate, dateUnitStr, true, false);
			else if(REPORT_COL_METRIC != null)
				result = GetSubAvg(format, dataType, fromDate, dateUnitStr, false);

			if(ptError.isFatalError())
			{
				ptError.appendMessage("Failed to Average Attribute Values");
				return null;
			}
		}
		catch (ParseException ex)
		{
			result = ex.getMessage();
		}
		catch(Exception ex)
		{
			log.info("PTReport: REPORT_SUB_AVG: " + ex.getMessage());
			ptError.setReportError("Report Parsing Error: Contact Your Administrator");
			return null;
		}

		return result;
	}

	/**
	 * Empty results give "" before any parameter is read. The metric precedence is the same as in
	 * reportMin.
	 */
	private String reportAvg()
	{
		if(ptError.isEmptyResults())
			return "";

		String result = "";

		try
		{
			String format = (String) getLocalParam("REPORT_AVG");
			String dataType = (String) getLocalParam("REPORT_DATATYPE");
			Date fromDate = getFromDate();
			String dateUnitStr = (String) getLocalParam("REPORT_DATE_UNITS");
			boolean hasGroups = (String) getLocalParam("REPORT_GRP_METRIC") != null;
			String REPORT_ROW_METRIC = (String) getLocalParam("REPORT_ROW_METRIC");
			String REPORT_COL_METRIC = (String) getLocalParam("REPORT_COL_METRIC");
			String REPORT_ATTR_METRIC = (String) getLocalParam("REPORT_ATTR_METRIC");

			if(REPORT_ROW_METRIC != null)
				result = GetRowAvg(format, dataType, fromDate, dateUnitStr, true, hasGroups);
			else if(REPORT_COL_METRIC != null)
				result = GetAvg(format, dataType, fromDate, dateUnitStr, hasGroups);
			else if(REPORT_ATTR_METRIC != null)
				result = GetRowAvg(format, dataType, fromDate, dateUnitStr, false, false);

			if(ptError.isFatalError())
			{
				ptError.appendMessage("Failed to Average Attribute Values");
				return null;
			}
		}
		catch (ParseException ex)
		{
			result = ex.getMessage();
		}
		catch(Exception ex)
		{
			log.info("PTReport: REPORT_AVG: " + ex.getMessage());
			ptError.setReportError("Report Parsing Error: Contact Your Administrator");
			return null;
		}

		return result;
	}
}
