/*
 * Static helpers that turn saved report data into query result beans and prepare report
 * configuration. Results arrive either as delimited text lines, laid out as
 * createAccentFormatString defines, or as FormData items. Both bean paths walk the selected
 * attribute list in order, fill blank from_db and from_db_path values from the database, render
 * extended-text attributes as HTML, and pick each item's id by folder. The name generators and
 * copyReportConfigEntries work against a ConfigFile; copyReportConfigEntries serializes a report
 * with its query and subreports into one delimited string.
 */
package com.torlavex.cs.report;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.config.QueryEntry;
import com.torlavex.cs.config.ReportEntry;
import com.torlavex.cs.internal.services.types.QueryResultAttributeBean;
import com.torlavex.cs.internal.services.types.QueryResultBean;
import com.torlavex.cs.internal.services.types.QueryResultItemBean;
import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class ReportUtils {
	
	/** 
	 * String of characters used to separate attributes in the report format.
	 */
	private static final String FORMAT_DELIMITER = " \u001C\u001C";
	
	private ReportUtils() { }
	
	/**
	 * Returns name unchanged if no related report has it; otherwise appends " (1)", " (2)" and so
	 * on to the original name until one is free. E.g. with "Weekly" and "Weekly (1)" taken, the
	 * loop checks "Weekly (1)" and then returns "Weekly (2)".
	 */
	public static String generateUniqueReportName(String name, ConfigFile cfg) {
		// Keeps the base name so suffixes replace each other rather than pile up, as in "Weekly
		// (1) (2)".
		String append = name;
		int suffix = 1;
		while (cfg.GetRelReportEntry(name) != null) {
			name = append + " (" + suffix + ")";
			suffix++;
		}
		
		return name;
	}
	
	
	/**
	 * Same suffix scheme as generateUniqueReportName, checked against query entries instead of
	 * related report entries.
	 */
	public static String generateUniqueQueryName(String name, ConfigFile cfg) {
		String append = name;
		int suffix = 1;
		while (cfg.GetQueryEntry(name) != null) {
			name = append +" (" + suffix + ")";
			suffix++;
		}
		
		return name;
	}
	
	
	/**
	 * Each selected attribute becomes one %name placeholder, in list order, so
	 * getQueryResultItemBeanFromValues can pair split fields back to the list by position. E.g.
	 * [problem_number, status, source] gives %displayname, %status and the literal source notice,
	 * joined by the delimiter. An empty list gives an empty string.
	 */
	public static String createAccentFormatString(List<String> attribs) {
		StringBuilder dataline = new StringBuilder();
		for (String attrib : attribs) {
			
			// The delimiter goes before every field except the first, so there is none at either
			// end.
			if (dataline.length() > 0) {
				dataline.append(FORMAT_DELIMITER);
			}
			
			// Source gets no placeholder, but the fixed notice still fills its field so later
			// positions line up.
			if (attrib.equals("source")) {
				dataline.append("<To view source, download it directly.>");
				continue;
			}
			
			dataline.append("%");
			// Both id attributes are rendered through the displayname placeholder.
			if (attrib.equals("problem_number") || attrib.equals("task_number"))
			{
				dataline.append("displayname");
			}
			else
			{
				dataline.append(attrib);
			}
		}
		
		return dataline.toString();
	}
	
	
	/**
	 * Each element of dataValues is one result line in the createAccentFormatString layout, and
	 * each becomes one item in array order.
	 */
	public static QueryResultBean convertValuesToQueryResultBean(List<String> sel_attribs, String[] dataValues, String cvdb, int folderId) {
		List<QueryResultItemBean> finalList = new ArrayList<QueryResultItemBean>();
		for (int i = 0; i < dataValues.length; i++) {
			finalList.add(getQueryResultItemBeanFromValues(sel_attribs, dataValues[i], folderId, cvdb));
		}
		
		return new QueryResultBean(finalList, cvdb);
	}
	
	
	/**
	 * Items are taken in the order enumValues yields them, and every selected attribute is looked
	 * up by name rather than by position.
	 */
	public static QueryResultBean convertFormDataToQueryResultBean(List<String> sel_attribs, FormData data, String cvdb, int folderId) {
		List<QueryResultItemBean> finalList = new ArrayList<QueryResultItemBean>(data.size());
		
		for (Enumeration<FormItem> e = data.enumValues(); e.hasMoreElements();) {
			FormItem curItem = e.nextElement();
			finalList.add(getQueryResultItemBeanFromFormItem(sel_attribs, curItem, cvdb, folderId));
		}
		
		return new QueryResultBean(finalList, cvdb);
	}
	
	
	/**
	 * Field i of the line is paired with sel_attribs.get(i), so the list must be in the order used
	 * to build the format string. A line with more fields than selected attributes throws
	 * IndexOutOfBoundsException. Because String.split drops trailing empty strings, empty trailing
	 * fields yield no attribute bean.
	 */
	private static QueryResultItemBean getQueryResultItemBeanFromValues(List<String> sel_attribs, String rawDataValues, int folderId, String cvdb) {
		List<QueryResultAttributeBean> attribs = new ArrayList<QueryResultAttributeBean>();
		String itemCvid = "";
		
		String[] dataValues = rawDataValues.split(FORMAT_DELIMITER);
		
		for (int i = 0; i < dataValues.length; i++) {
			String attrValue = dataValues[i];
			String curAttrib = sel_attribs.get(i);
			
			// Blank from_db values get the database label and blank from_db_path values get the
			// path cvdb; any other blank becomes the empty string.
			if (StringUtils.valueIsEmty(attrValue)) {
				if (curAttrib.equals("from_db")) {
					attrValue = ServiceLocator.databaseInfoProvider().getDatabase(cvdb).getLabel();
				}
				else if (curAttrib.equals("from_db_path")) {
					attrValue = cvdb;
				}
				else {
					attrValue = "";
				}
			}
			
			final AttributeEntry attrEntry = PTUtility.getSystemData().getAttributeEntry(curAttrib);
			if (attrEntry != null && attrEntry.webTypeEquals("CCM_EXTENDED_TEXT")) {
				attrValue = ExtendedTextMgr.fromDatabaseString(attrValue).toHtml();
				// Div tags from the HTML rendering become paragraph tags, but only when both the
				// opening and the closing tag occur.
				if (attrValue.contains("<div>") && attrValue.contains("</div>")) {
					attrValue = attrValue.replace("<div>", "<p>").replace("</div>", "</p>");
				}
			}
			
			attribs.add(new QueryResultAttributeBean(curAttrib, attrValue));
			
			// The item id comes from problem_number in folder 17, task_number in folder 18 and
			// cvid otherwise. If that attribute is not selected the id stays empty; a later match
			// would overwrite an earlier one.
			switch (folderId) {
			case 17: // problem folder
				if (curAttrib.equals("problem_number")) {
					itemCvid = attrValue;
				}
				break;
			case 18: // task folder
				if (curAttrib.equals("task_number")) {
					itemCvid = attrValue;
				}
				break;
			default:
				if (curAttrib.equals("cvid")) {
					itemCvid = attrValue;
				}
				break;
			} 
		}
		return new QueryResultItemBean(attribs, itemCvid);
	}
	
	
	/**
	 * Attributes absent from the item are treated as blank, so every list entry yields a bean.
	 * Extended text is converted to HTML here without the div-to-paragraph rewrite.
	 */
	private static QueryResultItemBean getQueryResultItemBeanFromFormItem(List<String> sel_attribs, FormItem curItem, String cvdb, int folderId) {
		List<QueryResultAttributeBean> attribs = new ArrayList<QueryResultAttributeBean>(curItem.attributeCount());
		String itemCvid = "";
		
		for (String curAttrib : sel_attribs) {
			FormAttribute curFormAttrib = curItem.getAttributeNoException(curAttrib);
			String val = "";
			
			if (curFormAttrib != null) {
				val = curFormAttrib.getValue();
			}
			
			if (StringUtils.valueIsEmty(val)) {
				if (curAttrib.equals("from_db")) {
					val = ServiceLocator.databaseInfoProvider().getDatabase(cvdb).getLabel();
				}
				else if (curAttrib.equals("from_db_path")) {
					val = cvdb;
				}
				else {
					val = "";
				}
			}
			
			final AttributeEntry attribEntry = PTUtility.getSystemData().getAttributeEntry(curAttrib);
			if (attribEntry != null && attribEntry.webTypeEquals("CCM_EXTENDED_TEXT")) {
				val = ExtendedTextMgr.fromDatabaseString(val).toHtml();
			}
			
			attribs.add(new QueryResultAttributeBean(curAttrib, val));
			
			switch (folderId) {
			case 17: // problem folder
				if (curAttrib.equals("problem_number")) {
					itemCvid = val;
				}
				break;
			case 18: // task folder
				if (curAttrib.equals("task_number")) {
					itemCvid = val;
				}
				break;
			default:
				if (curAttrib.equals("cvid")) {
					itemCvid = val;
				}
				break;
			} 
		}
		return new QueryResultItemBean(attribs, itemCvid);
	}

	
	/**
	 * Builds a fresh ConfigFile holding the report's subreports, the report itself and its query,
	 * then serializes it as one delimited string. Relation positions are read from 0 upward until
	 * GetRelationType returns zero or less.
	 */
	public static String copyReportConfigEntries(ConfigEntry reportCfgEntry, ConfigFile userCfgFile) throws MissingConfigEntryException {
		ReportEntry reportEntryAdapter = new ReportEntry(reportCfgEntry, userCfgFile);
		QueryEntry queryEntryAdapter = reportEntryAdapter.getQueryEntry();
		
		ConfigFile tempCfg = new ConfigFile();
        int rt;
        int reportPos = 0;
        while ((rt = reportCfgEntry.GetRelationType(reportPos)) > 0) {
        	ConfigEntry subEntry = null;
        	
        	// Types 17, 18 and 19 look up problem, task and object entries by the relation's
        	// definition name; any other type is skipped and adds no subreport.
        	switch (rt) {
        	case 17: // problem subreport
        		subEntry = userCfgFile.GetProblemEntry(reportCfgEntry.GetRelationDef(reportPos));
        		break;
        	case 18: // task subreport
        		subEntry = userCfgFile.GetTaskEntry(reportCfgEntry.GetRelationDef(reportPos));
        		break;
        	case 19: // object subreport
        		subEntry = userCfgFile.GetObjectEntry(reportCfgEntry.GetRelationDef(reportPos));
        		break;
        	default:
        		// The counter must advance here because continue bypasses the increment at the end
        		// of the loop; without it the loop would never end.
        		reportPos++;
        		continue;
        	}
        	
        	// A missing subreport entry means the report cannot be copied.
        	if (subEntry != null) {
        		String subreportName = subEntry.GetName();

        		Vector<String> dataSubs = new Vector<String>();
        		dataSubs.add(null);
        		dataSubs.add(null);
        		dataSubs.add(null);
        		dataSubs.add(null);
            	tempCfg.NewSubreport(rt, subreportName, dataSubs, subEntry, subEntry.GetMainTemplate());
        	}
        	else {
        		String desc = PTUtility.getSystemData().getResourceString("missingSubreportEntryForReportX", reportEntryAdapter.getName());
        		throw new MissingConfigEntryException(desc);
        	}
        	
        	reportPos++;
        }
		
		// Report and query are added only after every subreport has been found, so a missing
		// subreport throws before they are built.
		tempCfg.NewRelReport(reportEntryAdapter.getName(), queryEntryAdapter.getName(), reportEntryAdapter.getDescription(), reportCfgEntry.GetReportData(), reportEntryAdapter.isIncremental(), reportEntryAdapter.getIncrementSize(), reportCfgEntry);
		tempCfg.NewQuery(queryEntryAdapter.getName(), queryEntryAdapter.getQueryString(), queryEntryAdapter.getTemplate(), queryEntryAdapter.getDescription(), "", queryEntryAdapter.getPromptingQueryXml(), Collections.EMPTY_LIST);
		
		return tempCfg.CfgData2DelimitedString("[CONTINUUS_CFG_DELIMITER]");
	}
	

	/**
	 * Every item's id is its problem_number whatever the folder, and values are copied as stored,
	 * with no from_db substitution and no HTML conversion. Selected attributes missing from an
	 * item get an empty value.
	 */
	public static QueryResultBean convertFormDataToQueryResultsBean(FormData data, List<String> sel_attribs, String cvdb) {
		List<QueryResultItemBean> resultItemList = Generic.arrayList();
		for (Iterator<String> ki = Collections.list(data.enumKeys()).iterator(); ki.hasNext();) {
			String k = ki.next();
			FormItem fi = data.getItem(k);
			List<QueryResultAttributeBean> attrs = Generic.arrayList(fi.getAttributes().size());
			
			// Each item must carry problem_number even when it is not among sel_attribs, since it
			// becomes the item id; otherwise IllegalArgumentException is thrown.
			FormAttribute fa = fi.getAttribute("problem_number");
			if (fa == null) {
				throw new IllegalArgumentException("problem_number must be forced into the returned attributes.");
			}
			final String problem_number = fa.getValue();
		
			for (String atname : sel_attribs) {
				FormAttribute attr = fi.getAttributeNoException(atname);
				if (attr != null) {
					attrs.add(new QueryResultAttributeBean(attr.getName(), attr.getValue()));
				}
				else {
					attrs.add(new QueryResultAttributeBean(atname, ""));
				}
			}
			resultItemList.add(new QueryResultItemBean(attrs, problem_number));
		}
		
		return new QueryResultBean(resultItemList, cvdb);
	}
}
