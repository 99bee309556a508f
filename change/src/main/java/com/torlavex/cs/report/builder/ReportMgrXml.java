package com.torlavex.cs.report.builder;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.util.Arrays;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A concrete implementation of the report manager interface to provide functionality
 * for creating XML reports.
 */
public class ReportMgrXml implements Comparator , ReportMgrInterface
{
	/**
	 * True - Sort attributes by SORT_POSITION
	 * False - Sort attributes by DISPLAY_POSITION
	 */
	private boolean SortPosition = false;

	/**
	 * Used to sort fields by the position they should be displayed in.
	 */
	public int compare(Object o1, Object o2)
	{
		//Compares SORT_POSITION or DISPLAY_POSITION for the nodes passed in.
		Node node1 = (Node)o1, node2 = (Node)o2;
		// Both arguments are cast to Node, so sorting an array that holds anything else throws
		// ClassCastException.
		String position1 = null, position2 = null;
		// The sort key comes from this instance field rather than from the arguments, so each
		// caller sets it just before Arrays.sort and it holds whatever was set last; every caller
		// in this class sets it to false, so DISPLAY_POSITION is the key in practice.
		if (SortPosition)
		{
			position1 = csReportMgr.getNodeAttribute(node1, "SORT_POSITION", "ATTRIBUTES");
			position2 = csReportMgr.getNodeAttribute(node2, "SORT_POSITION", "ATTRIBUTES");
		}
		else
		{
			position1 = csReportMgr.getNodeAttribute(node1, "DISPLAY_POSITION", "ATTRIBUTES");
			position2 = csReportMgr.getNodeAttribute(node2, "DISPLAY_POSITION", "ATTRIBUTES");
		}
		
		//Missing, empty or unparsable position: sorts before numbered positions
		int key1 = positionOf(position1), key2 = positionOf(position2);
		if (key1 == Integer.MIN_VALUE || key2 == Integer.MIN_VALUE)
		{ return (key1 < key2) ? -1 : ((key1 == key2) ? 0 : 1); }

		int pos1 = -1, pos2 = -1;
		try
		{
			// Positions are compared as integers, not strings, so "3" sorts before "10" and "07"
			// equals "7"; a value Integer.parseInt rejects, such as "2.5", was already sorted
			// first above.
			pos1 = Integer.parseInt(position1);
			pos2 = Integer.parseInt(position2);
			// Returning 0 for equal positions keeps their incoming order, because Arrays.sort on
			// an object array is a stable sort.
			if (pos1 == pos2) return 0;			
			if (pos1 < pos2) return -1;
			if (pos1 > pos2) return 1;
			if (pos1 <= pos2) return -1;
		}
		catch (Exception e)
		{
			//Unparsable position: node1 goes first
			return -1;
		}

		//node1 goes first
		return -1;
	}
	
	public boolean equals(Object o) { return false; }
	public int hashCode() { return 0; }

	/**
	 * Parses a position, giving Integer.MIN_VALUE when it is missing, empty or not a number.
	 */
	private int positionOf(String position)
	{
		try
		{ return Integer.parseInt(position); }
		catch (Exception e)
		{ return Integer.MIN_VALUE; }
	}

	/**
	 * A reference to the main report manager object.
	 */
	private ReportMgr csReportMgr = null;

	/**
	 * Constructor
	 * @param mgr report manager.
	 */
	public ReportMgrXml(ReportMgr mgr)
	{ csReportMgr = mgr; }

	/**
     * Creates the "MAIN_REPORT" report.
     * @param doc is the report DOM document.
     * @param template is the name of the template file to write to.
     * @exception java.lang.Exception is thrown on a failure to create the template
     * file.
	 */
	public void CreateMainReport(Document doc, String template) throws Exception
	{
		//Build the template creation path.
		String templatePath = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);

		//Check the template path.
		if (templatePath == null)
		{
			throw new Exception(
				PTUtility.getSystemData().getResourceString(
					"java0040",
					PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
		}

		//Retrieve the main report node.
		Node report = csReportMgr.getMainReportNode(doc);

		//Get the attr child node.
		Node attr = csReportMgr.getNodeObjectWithin(report, "ATTR_TEMPLATE", "MAIN_REPORT");

		//The child node wasn't found.
		if (attr == null)
		{ throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));}

		//Now we know the main report is valid, let's create it.

		//Build the main report template.
		StringBuilder xmlReport = new StringBuilder("");

		//Report XML header.
		xmlReport.append(XmlMgrBase.GetXMLVersion() + PTUtility.Line_Separator);

		//XML namespace.
		xmlReport.append("<changesynergy_report xmlns=\"ChangeSynergy-Namespace\">" + PTUtility.Line_Separator);

		//Include the header.
		if (csReportMgr.getMainReportAttributeBool(doc, "USE_HEADER"))
		{
			// The three optional sections are emitted in header, attribute, footer order, and that
			// is the order in which they appear inside the root element of the generated template.
			xmlReport.append("<!-- WSLET CODE=PTReport -->");
			xmlReport.append("<!-- PARAM NAME=REPORT_HEADER -->");
            xmlReport.append("<!-- /WSLET -->" + PTUtility.Line_Separator);
		}

		//Include the report attributes.
		if (csReportMgr.getMainReportAttributeBool(doc, "USE_ATTR"))
		{
			xmlReport.append("<!-- WSLET CODE=PTReport -->");
            xmlReport.append("<!-- PARAM NAME=REPORT_ATTRS -->");
			xmlReport.append("<!-- /WSLET -->" + PTUtility.Line_Separator);
		}

		//Include the report footer.
		if (csReportMgr.getMainReportAttributeBool(doc, "USE_FOOTER"))
		{
            xmlReport.append("<!-- WSLET CODE=PTReport -->");
			xmlReport.append("<!-- PARAM NAME=REPORT_FOOTER -->");
			xmlReport.append("<!-- /WSLET -->" + PTUtility.Line_Separator);
		}

		//Close the root element.
		xmlReport.append("</changesynergy_report>");

		//Write the report to the template directory.
		if (!PackageInstaller.WriteFile(templatePath + template, xmlReport.toString()))
		{
			throw new Exception(
				PTUtility.getSystemData().getResourceString("java0076", templatePath + template));
		}
	}

	/**
     * Creates the "MAIN_REPORT" report's header.
     * @param doc is the report DOM document.
     * @param template is the name of the template file to write to.
     * @exception java.lang.Exception is thrown on a failure to create the template
     * file.
	 */
	public void CreateMainReportHdr(Document doc, String template) throws Exception
	{
		//Build the template creation path.
		String templatePath = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);

		//Check the template path.
		if (templatePath == null)
		{
			throw new Exception(
				PTUtility.getSystemData().getResourceString(
					"java0040",
					PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
		}

		//Retrieve the main report node.
		Node report = csReportMgr.getMainReportNode(doc);
		
		//Get the header child node.
		Node header = csReportMgr.getNodeObjectWithin(report, "HEADER_TEMPLATE", "MAIN_REPORT");

		//The child node wasn't found.
		if (header == null)
		{ throw new Exception(PTUtility.getSystemData().getResourceString("java0077")); }

		//Now get the attr child node.
		Node attr = csReportMgr.getNodeObjectWithin(report, "ATTR_TEMPLATE", "MAIN_REPORT");

		//The child node wasn't found.
		if (attr == null)
		{ throw new Exception(PTUtility.getSystemData().getResourceString("java0075")); }

		//Now we know the main report is valid, let's create it.

		//Build the report header section.
		StringBuilder xmlHeader = new StringBuilder("");

		//XML header.
		xmlHeader.append("<changesynergy_report_header>" + PTUtility.Line_Separator);

		//Include the title.
		if (csReportMgr.getNodeAttributeBool(header, "USE_TITLE", "HEADER_TEMPLATE"))
		{
			xmlHeader.append("<header_item>" + PTUtility.Line_Separator);

			xmlHeader.append("<label>");
			xmlHeader.append(PTUtility.getSystemData().getResourceString("java0111"));
			xmlHeader.append("</label>" + PTUtility.Line_Separator);

            xmlHeader.append("<value>");
            xmlHeader.append("<!-- WSLET CODE=PTReport -->");
			xmlHeader.append("<!-- PARAM NAME=REPORT_TITLE -->");
            xmlHeader.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");
			xmlHeader.append("<!-- /WSLET -->");
            xmlHeader.append("</value>" + PTUtility.Line_Separator);

			xmlHeader.append("</header_item>" + PTUtility.Line_Separator);
		}

		//Include the report count.
		if (csReportMgr.getNodeAttributeBool(header, "USE_COUNT", "HEADER_TEMPLATE"))
		{
			xmlHeader.append("<header_item>" + PTUtility.Line_Separator);

			xmlHeader.append("<label>");
			xmlHeader.append(PTUtility.getSystemData().getResourceString("java0112"));
			xmlHeader.append("</label>" + PTUtility.Line_Separator);

            xmlHeader.append("<value>");
            xmlHeader.append("<!-- WSLET CODE=PTReport -->");
			xmlHeader.append("<!-- PARAM NAME=REPORT_COUNT -->");
			xmlHeader.append("<!-- /WSLET -->");
            xmlHeader.append("</value>" + PTUtility.Line_Separator);

			xmlHeader.append("</header_item>" + PTUtility.Line_Separator);
		}

		//Include the date.
		if (csReportMgr.getNodeAttributeBool(header, "USE_DATE", "HEADER_TEMPLATE"))
		{
			xmlHeader.append("<header_item>" + PTUtility.Line_Separator);

			xmlHeader.append("<label>");
			xmlHeader.append(PTUtility.getSystemData().getResourceString("lbl00175"));
			xmlHeader.append("</label>" + PTUtility.Line_Separator);

            xmlHeader.append("<value>");
            xmlHeader.append("<!-- WSLET CODE=PTReport -->");
			xmlHeader.append("<!-- PARAM NAME=REPORT_DATE -->");
            xmlHeader.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");
			xmlHeader.append("<!-- /WSLET -->");
            xmlHeader.append("</value>" + PTUtility.Line_Separator);

			xmlHeader.append("</header_item>" + PTUtility.Line_Separator);
		}

		//Include the report name.
		if (csReportMgr.getNodeAttributeBool(header, "USE_REPORT_NAME", "HEADER_TEMPLATE"))
		{
			xmlHeader.append("<header_item>" + PTUtility.Line_Separator);

			xmlHeader.append("<label>");
			xmlHeader.append(PTUtility.getSystemData().getResourceString("lbl00034"));
			xmlHeader.append("</label>" + PTUtility.Line_Separator);

            xmlHeader.append("<value>");
            xmlHeader.append("<!-- WSLET CODE=PTReport -->");
			xmlHeader.append("<!-- PARAM NAME=REPORT_REPORTNAME -->");
            xmlHeader.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");
            xmlHeader.append("<!-- /WSLET -->");
            xmlHeader.append("</value>" + PTUtility.Line_Separator);

			xmlHeader.append("</header_item>" + PTUtility.Line_Separator);
		}

		//Include the query name.
		if (csReportMgr.getNodeAttributeBool(header, "USE_QUERY_NAME", "HEADER_TEMPLATE"))
		{
			xmlHeader.append("<header_item>" + PTUtility.Line_Separator);

			xmlHeader.append("<label>");
			xmlHeader.append(PTUtility.getSystemData().getResourceString("java0112"));
			xmlHeader.append("</label>" + PTUtility.Line_Separator);

            xmlHeader.append("<value>");
            xmlHeader.append("<!-- WSLET CODE=PTReport -->");
			xmlHeader.append("<!-- PARAM NAME=REPORT_QUERYNAME -->");
            xmlHeader.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");
			xmlHeader.append("<!-- /WSLET -->");
            xmlHeader.append("</value>" + PTUtility.Line_Separator);

			xmlHeader.append("</header_item>" + PTUtility.Line_Separator);
		}

		//Include the display query string.
		if (csReportMgr.getNodeAttributeBool(header, "USE_QUERY_STRING", "HEADER_TEMPLATE"))
		{
			xmlHeader.append("<header_item>" + PTUtility.Line_Separator);

			xmlHeader.append("<label>");
			xmlHeader.append(PTUtility.getSystemData().getResourceString("lbl00169"));
			xmlHeader.append("</label>" + PTUtility.Line_Separator);

            xmlHeader.append("<value>");
            xmlHeader.append("<!-- WSLET CODE=PTReport -->");
			xmlHeader.append("<!-- PARAM NAME=REPORT_QUERYSTRING -->");
            xmlHeader.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");
			xmlHeader.append("<!-- /WSLET -->");
            xmlHeader.append("</value>" + PTUtility.Line_Separator);

			xmlHeader.append("</header_item>" + PTUtility.Line_Separator);
		}

		// The header root element is closed before the metrics and column labels are added, so
		// those blocks follow it as siblings rather than nesting inside it.
		xmlHeader.append("</changesynergy_report_header>");
        
		//Get the report metrics for the header section.
		Node[] HeaderMetrics = csReportMgr.getReportMetrics(header, "HEADER_TEMPLATE");
		// With a null or empty metrics array no metrics wrapper element is written at all, rather
		// than an empty one.
		if (HeaderMetrics != null && HeaderMetrics.length > 0)
		{
			//Include any metrics for the header section.
			xmlHeader.append(PTUtility.Line_Separator + "<changesynergy_report_header_metrics>" + PTUtility.Line_Separator);

			//Include all the header metrics.
			int metrics = HeaderMetrics.length;
			for(int i=0; i<metrics;++i)
			{
				//Get the metric information.
				String op = csReportMgr.getNodeAttribute(HeaderMetrics[i], "NAME", "METRIC_OPERATION");
				String lbl = csReportMgr.getNodeAttribute(HeaderMetrics[i], "LABEL", "METRIC_OPERATION");
				String type = csReportMgr.getNodeAttribute(HeaderMetrics[i], "TYPE", "METRIC_OPERATION");
				String value = csReportMgr.getNodeAttribute(HeaderMetrics[i], "VALUE", "METRIC_OPERATION");
				int dt = csReportMgr.getNodeAttributeNumber(HeaderMetrics[i], "DATA_TYPE", "METRIC_OPERATION");
				int du = csReportMgr.getNodeAttributeNumber(HeaderMetrics[i], "DATE_UNIT", "METRIC_OPERATION");
				String attrData = csReportMgr.getNodeAttribute(HeaderMetrics[i], "ATTRIBUTE_DATA", "METRIC_OPERATION");
				String fromDate = csReportMgr.getNodeAttribute(HeaderMetrics[i], "FROM_DATE_DATA", "METRIC_OPERATION");

				//If the attribute is invalid put in an error.
                csReportMgr.ValidAttributes(attrData, lbl);

				xmlHeader.append("<metric_item>" + PTUtility.Line_Separator);

				xmlHeader.append("<label>");
                // Only the metric label is passed through XML encoding; op, attrData, type, value
                // and the dates below go into the PARAM comments as they are, with attrData and
                // the others inside double-quoted VALUE attributes.
                xmlHeader.append(StringUtils.encodeString(lbl, "XML"));
                xmlHeader.append("</label>" + PTUtility.Line_Separator);
					
                xmlHeader.append("<value>");
                xmlHeader.append("<!-- WSLET CODE=PTReport -->");
				// The metric's NAME and TYPE attributes become PARAM names themselves, so whatever
				// text the definition holds is what the PTReport wslet receives as parameter
				// names.
				xmlHeader.append("<!-- PARAM NAME=" + op + " VALUE=\"" + attrData + "\" -->");
				xmlHeader.append("<!-- PARAM NAME=" + type + " -->");

				//Include the optional from date.
				if (fromDate != null && fromDate.length() > 0)
				{ xmlHeader.append("<!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" + fromDate + "\" -->"); }

				//Include the optional attribute data.
				if (value != null && value.length() > 0)
				{ xmlHeader.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" + value + "\" -->"); }
				else
				{ xmlHeader.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->"); }

				//If the data type is present include it.
				if (dt >= 0)
				{ xmlHeader.append("<!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" + csReportMgr.getDataType(dt) + "\" -->"); }

				//If the date unit is present include it.
				if (du >= 0)
				{ xmlHeader.append("<!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\"" + csReportMgr.getDateUnit(du) + "\" -->"); }

				// Between the opening WSLET and this line, REPORT_ATTR_VALUE is always written,
				// with an empty value when VALUE is missing, while REPORT_DATATYPE and
				// REPORT_DATE_UNITS appear only for non-negative numbers, so 0 is written and -1
				// is left out.
				xmlHeader.append("<!-- /WSLET -->");

				xmlHeader.append("</value>" + PTUtility.Line_Separator);

				xmlHeader.append("</metric_item>" + PTUtility.Line_Separator);
			}
			xmlHeader.append("</changesynergy_report_header_metrics>");
		}

		//Get the report style
		String type = csReportMgr.getMainReportAttributeValue(doc, "STYLE");
		// A null STYLE throws NullPointerException here, and the match is exact and
		// case-sensitive, so only "Column" selects the column labels.
		if (type.equals("Column"))
		{
			//Retrieve the array of attributes.
			Node[] fieldArray = csReportMgr.getMainReportAttributes(doc);
			if (fieldArray != null)
			{
				//Sort by position.
				SortPosition = false;
				// The attributes are sorted in place by DISPLAY_POSITION, so the labels come out
				// in display order.
				Arrays.sort(fieldArray, this);
				// Column reports get their labels here, once, in the header, and
				// CreateMainReportAttr leaves out the per-item label for the same "Column" test,
				// so the two methods must keep matching conditions or labels appear twice or not
				// at all.
				xmlHeader.append(PTUtility.Line_Separator + "<changesynergy_column_report_attribute_labels>" + PTUtility.Line_Separator);

				int attrCount = fieldArray.length;
				for(int i=0; i<attrCount; ++i)
				{
					//Get the attribute name.
					String attrName = csReportMgr.getNodeAttribute(fieldArray[i], "NAME", "ATTRIBUTES");

					//Include the CCM_STRING wslet.
					xmlHeader.append("<label>");
					xmlHeader.append("<!-- WSLET CODE=PTString -->");
					// Unlike the metric parameters, the attribute name is not wrapped in quotes
					// after VALUE=, so the name goes into the comment exactly as stored.
					xmlHeader.append("<!-- PARAM NAME=CCM_STRING VALUE=" + attrName + " -->");
					xmlHeader.append("<!-- /WSLET -->");
					xmlHeader.append("</label>" + PTUtility.Line_Separator);
				}

				xmlHeader.append("</changesynergy_column_report_attribute_labels>");
			}
		}

		//Write the report header to the template directory.
		if (!PackageInstaller.WriteFile(templatePath + template, xmlHeader.toString()))
		{
			throw new Exception(
				PTUtility.getSystemData().getResourceString("java0076", templatePath + template));
		}
	}

	/**
     * Creates the "MAIN_REPORT" report's attribute section.
     * @param doc is the report DOM document.
     * @param template is the name of the template file to write to.
     * @exception java.lang.Exception is thrown on a failure to create the template
     * file.
	 */
	public void CreateMainReportAttr(Document doc, String template) throws Exception
	{
		//Build the template creation path.
		String templatePath = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);

		//Check the template path.
		if (templatePath == null)
		{
			throw new Exception(
				PTUtility.getSystemData().getResourceString(
					"java0040",
					PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
		}

		//Get the attr child node.
		Node report = csReportMgr.getMainReportNode(doc);
		Node attr   = csReportMgr.getNodeObjectWithin(report, "ATTR_TEMPLATE", "MAIN_REPORT");

		//The node wasn't found.
		if (attr == null)
		{ throw new Exception(PTUtility.getSystemData().getResourceString("java0075")); }

		//Is it a column report?
		String type = csReportMgr.getMainReportAttributeValue(doc, "STYLE");
		// The same exact "Column" test as in CreateMainReportHdr decides whether labels are
		// written per item here or once in the header.
		boolean columnReport = type.equals("Column");

		//Now we know the main report is valid, let's create it.

		//Build the report attribute section.
		StringBuilder xmlReportAttr   = new StringBuilder("");

		//Write out all the selected attributes if they exist.

		//Retrieve the array of attributes.
		Node[] fieldArray = csReportMgr.getMainReportAttributes(doc);
		// A null attribute list is not an error: the template file is still written, empty, and
		// metrics and sub reports are not produced. An empty array is not null and continues
		// below.
		if (fieldArray == null)
		{
			//Write the empty attribute section to the template directory.
			if (!PackageInstaller.WriteFile(templatePath + template, xmlReportAttr.toString()))
			{
				throw new Exception(
					PTUtility.getSystemData().getResourceString("java0076", templatePath + template));
			}

			//This report has no attributes but wasn't an error.
			return;
		}

		//Sort by DISPLAY_POSITION.
		SortPosition = false;
		// Sorted by DISPLAY_POSITION so that the attribute items come out in the same order as the
		// column labels written by CreateMainReportHdr.
		Arrays.sort(fieldArray, this);

		//Grab the report type.
		String repType = csReportMgr.getMainReportAttributeValue(doc, "TYPE");

		//Iterate through all the fields.
		int attrCount = fieldArray.length;
		for(int i=0; i<attrCount; ++i)
		{
			//Get the attribute name.
			String attrName = csReportMgr.getNodeAttribute(fieldArray[i], "NAME", "ATTRIBUTES");

			//Do not include {BLANK} or {LINE}
			if (attrName.equals("{LINE}") ||
				attrName.equals("{BLANK}"))
			{ continue; }

			// Entries named {LINE} or {BLANK} were skipped above, so they produce no
			// attribute_item, though they still took part in the sort.
			xmlReportAttr.append("<attribute_item>" + PTUtility.Line_Separator);

			xmlReportAttr.append("<name>" + attrName + "</name>" + PTUtility.Line_Separator);

			//Do not include the label if the report is a column report.
			if (!columnReport)
			{
                xmlReportAttr.append("<label>");
				xmlReportAttr.append("<!-- WSLET CODE=PTString -->");
				// The attribute name is written unquoted after VALUE=, as it is in the column
				// header labels.
				xmlReportAttr.append("<!-- PARAM NAME=CCM_STRING VALUE=" + attrName + " -->");
				xmlReportAttr.append("<!-- /WSLET -->");
				xmlReportAttr.append("</label>" + PTUtility.Line_Separator);
			}


			xmlReportAttr.append("<value>");
			xmlReportAttr.append(getAttributeData(attrName));
			xmlReportAttr.append("</value>" + PTUtility.Line_Separator);

			//Include the data type (web version).
			xmlReportAttr.append("<type>");
			// This lookup for the same name has just succeeded inside getAttributeData, which
			// throws first for an unknown attribute.
			xmlReportAttr.append(PTUtility.getSystemData().getAttributeEntry(attrName).getWebType());
			xmlReportAttr.append("</type>" + PTUtility.Line_Separator);

			xmlReportAttr.append("</attribute_item>" + PTUtility.Line_Separator);
		}

		//Get the report metrics for the attribute section.
		Node[] ReportMetrics = csReportMgr.getReportMetrics(attr, "ATTR_TEMPLATE");
		if (ReportMetrics != null && ReportMetrics.length > 0)
		{
			//Include any metrics for the attribute section.
			xmlReportAttr.append(PTUtility.Line_Separator + "<changesynergy_report_attribute_metrics>" + PTUtility.Line_Separator);

			//Include all the attribute metrics.
			int metrics = ReportMetrics.length;
			for(int i=0; i<metrics;++i)
			{
				//Get the metric information.
				String op = csReportMgr.getNodeAttribute(ReportMetrics[i], "NAME", "METRIC_OPERATION");
				String lbl = csReportMgr.getNodeAttribute(ReportMetrics[i], "LABEL", "METRIC_OPERATION");
				String metricType = csReportMgr.getNodeAttribute(ReportMetrics[i], "TYPE", "METRIC_OPERATION");
				String value = csReportMgr.getNodeAttribute(ReportMetrics[i], "VALUE", "METRIC_OPERATION");
				int dt = csReportMgr.getNodeAttributeNumber(ReportMetrics[i], "DATA_TYPE", "METRIC_OPERATION");
				int du = csReportMgr.getNodeAttributeNumber(ReportMetrics[i], "DATE_UNIT", "METRIC_OPERATION");
				String attrData = csReportMgr.getNodeAttribute(ReportMetrics[i], "ATTRIBUTE_DATA", "METRIC_OPERATION");
				String toDate = csReportMgr.getNodeAttribute(ReportMetrics[i], "TO_DATE_DATA", "METRIC_OPERATION");
				String fromDate = csReportMgr.getNodeAttribute(ReportMetrics[i], "FROM_DATE_DATA", "METRIC_OPERATION");

				//If the attribute is invalid put in an error.
                csReportMgr.ValidAttributes(attrData, lbl);

				xmlReportAttr.append("<metric_item>" + PTUtility.Line_Separator);

				xmlReportAttr.append("<label>");
				xmlReportAttr.append(StringUtils.encodeString(lbl, "XML"));
				xmlReportAttr.append("</label>" + PTUtility.Line_Separator);
					
				xmlReportAttr.append("<value>");
				xmlReportAttr.append("<!-- WSLET CODE=PTReport -->");
				xmlReportAttr.append("<!-- PARAM NAME=" + op + " VALUE=\"" + attrData + "\" -->");
				xmlReportAttr.append("<!-- PARAM NAME=" + metricType + " -->");

				//Include the optional TO Date field.
				if (toDate != null && toDate.length() > 0)
				{ xmlReportAttr.append("<!-- PARAM NAME=REPORT_TO_DATE VALUE=\"" + toDate + "\" -->"); }

				//Include the optional from date.
				if (fromDate != null && fromDate.length() > 0)
				{ xmlReportAttr.append("<!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" + fromDate + "\" -->"); }

				//Include the optional attribute data.
				if (value != null && value.length() > 0)
				{ xmlReportAttr.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" + value + "\" -->"); }
				else
				{ xmlReportAttr.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->"); }

				//If the data type is present include it.
				if (dt >= 0)
				{ xmlReportAttr.append("<!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" + csReportMgr.getDataType(dt) + "\" -->"); }

				//If the date unit is present include it.
				if (du >= 0)
				{ xmlReportAttr.append("<!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\"" + csReportMgr.getDateUnit(du) + "\" -->"); }

				xmlReportAttr.append("<!-- /WSLET -->");

				xmlReportAttr.append("</value>" + PTUtility.Line_Separator);

				xmlReportAttr.append("</metric_item>" + PTUtility.Line_Separator);
			}
			xmlReportAttr.append("</changesynergy_report_attribute_metrics>");
		}

		//Get the additional sub reports to run.
		Node[] additionalReports = csReportMgr.getRunReports(attr, "ATTR_TEMPLATE");
		if (additionalReports != null && additionalReports.length > 0)
		{
			String subReportName = null;
			String query = null;

			//Write out all the additional sub reports.
			int metrics = additionalReports.length;
			for(int i=0; i<metrics;++i)
			{
				//Get the sub report information.
				subReportName = csReportMgr.getNodeAttribute(additionalReports[i], "RUN_REPORT_NAME", "ADDITIONAL_SUB_REPORT");
				query = csReportMgr.getNodeAttribute(additionalReports[i], "RUN_REPORT_QUERY", "ADDITIONAL_SUB_REPORT");
				
				// An entry without a name is skipped completely, so its query is ignored and no
				// relation element is written for it.
				if (subReportName == null || subReportName.length() == 0)
				{ continue; }

				xmlReportAttr.append(PTUtility.Line_Separator + "<changesynergy_relation_report>" + PTUtility.Line_Separator);

				xmlReportAttr.append("<name>" + subReportName + "</name>" + PTUtility.Line_Separator);
				// The query is concatenated as it is, so a missing RUN_REPORT_QUERY is written as
				// the text null here, while the wslet below substitutes the default query for the
				// same case.
				xmlReportAttr.append("<query_string>" + query + "</query_string>" + PTUtility.Line_Separator);
				// Additional sub reports are written with an empty relation, unlike the relation
				// CreateSubReportHdr fills from the RELATION attribute.
				xmlReportAttr.append("<relation></relation>" + PTUtility.Line_Separator);

				xmlReportAttr.append("<sub_report>");

				// The report TYPE picks the default query used when none is given: problem_number
				// for CHANGE_REQUEST, task_number for TASK and cvid for OBJECT. Any other type
				// throws before the file is written, but only when a named sub report is present.
				if (repType.equals("CHANGE_REQUEST"))
				{
					xmlReportAttr.append("<!-- WSLET CODE=PTReport -->");
					xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_REPORT VALUE=\"" + subReportName + "\" -->");
					if (query != null && query.length() > 0)
					{ xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"" + query + "\" -->");}
					else
					{ xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"(problem_number='%problem_number')\" -->");}
					xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_EMPTY_STRING VALUE=\"<I>" + PTUtility.getSystemData().getResourceString("java0012") + "</I>\" -->");
					xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_NO_MAIN VALUE=\"sub_report_no_main_rpt.html\" -->");
					xmlReportAttr.append("<!-- /WSLET -->");
				}
				else if (repType.equals("TASK"))
				{
					xmlReportAttr.append("<!-- WSLET CODE=PTReport -->");
					xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_REPORT VALUE=\"" + subReportName + "\" -->");
					if (query != null && query.length() > 0)
					{ xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"" + query + "\" -->");}
					else
					{ xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"(task_number='%task_number')\" -->");}
					xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_EMPTY_STRING VALUE=\"<I>" + PTUtility.getSystemData().getResourceString("java0012") + "</I>\" -->");
					xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_NO_MAIN VALUE=\"sub_report_no_main_rpt.html\" -->");
					xmlReportAttr.append("<!-- /WSLET -->");
				}
				else if (repType.equals("OBJECT"))
				{
					xmlReportAttr.append("<!-- WSLET CODE=PTReport -->");
					xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_REPORT VALUE=\"" + subReportName + "\" -->");
					if (query != null && query.length() > 0)
					{ xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"" + query + "\" -->");}
					else
					{ xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"(cvid='%cvid')\" -->");}
					xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_EMPTY_STRING VALUE=\"<I>" + PTUtility.getSystemData().getResourceString("java0012") + "</I>\" -->");
					xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_NO_MAIN VALUE=\"sub_report_no_main_rpt.html\" -->");
					xmlReportAttr.append("<!-- /WSLET -->");
				}
				else
				{ throw new Exception(PTUtility.getSystemData().getResourceString("java0043", repType)); }

				xmlReportAttr.append("</sub_report>" + PTUtility.Line_Separator);

				xmlReportAttr.append("</changesynergy_relation_report>");
			}
		}

		//Write the attribute section to the template directory.
		if (!PackageInstaller.WriteFile(templatePath + template, xmlReportAttr.toString()))
		{
			throw new Exception(
				PTUtility.getSystemData().getResourceString("java0076", templatePath + template));
		}
	}

	/**
	 * Creates the "MAIN_REPORT" report's image section.
     * @param doc is the report DOM document.
     * @param template is the name of the template file to write to.
     * @exception java.lang.Exception is thrown on a failure to create the template
     * file.
	 */
	public void CreateMainReportImg(Document doc, String template) throws Exception
	{
		//Build the template creation path.
		String templatePath = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);

		//Check the template path.
		if (templatePath == null)
		{
			throw new Exception(
				PTUtility.getSystemData().getResourceString(
					"java0040",
					PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
		}

		//Get the root (main_report) child node.
		Node report = csReportMgr.getMainReportNode(doc);

		//Get the image template child node.
		Node image = csReportMgr.getNodeObjectWithin(report, "IMAGE_TEMPLATE", "MAIN_REPORT");

		//The node wasn't found.
		if (image == null)
		{ throw new Exception(PTUtility.getSystemData().getResourceString("java0078")); }

		//Now we know the main report is valid, let's create it.

		//The XML image section is always written empty.
		StringBuilder xmlImage = new StringBuilder("");

		Node[] imageArray = csReportMgr.getImageCharts(report);
		if (imageArray == null)
		{
			if (!PackageInstaller.WriteFile(templatePath + template, xmlImage.toString()))
			{
				throw new Exception(
					PTUtility.getSystemData().getResourceString("java0076", templatePath + template));
			}
			
			return;
		}

		if (!PackageInstaller.WriteFile(templatePath + template, xmlImage.toString()))
		{
			throw new Exception(
				PTUtility.getSystemData().getResourceString("java0076", templatePath + template));
		}
	}

	/**
	 * Creates the "MAIN_REPORT" report's grouping section.
     * @param doc is the report DOM document.
     * @param template is the name of the template file to write to.
     * @exception java.lang.Exception is thrown on a failure to create the template
     * file.
	 */
	public void CreateMainReportGrp(Document doc, String template) throws Exception
	{
		//Build the template creation path.
		String templatePath = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);

		//Check the template path.
		if (templatePath == null)
		{
			throw new Exception(
				PTUtility.getSystemData().getResourceString(
					"java0040",
					PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
		}

		//Retrieve the main report node.
		Node report = csReportMgr.getMainReportNode(doc);

		//Get the grouping child node.
		Node group = csReportMgr.getNodeObjectWithin(report, "GROUPING_TEMPLATE", "MAIN_REPORT");

		//The node wasn't found.
		if (group == null)
		{ throw new Exception(PTUtility.getSystemData().getResourceString("java0081")); }

		//Now get the attr child node.
		Node attr = csReportMgr.getNodeObjectWithin(report, "ATTR_TEMPLATE", "MAIN_REPORT");

		//The child node wasn't found.
		if (attr == null)
		{ throw new Exception(PTUtility.getSystemData().getResourceString("java0075")); }

		//Now we know the main report is valid, let's create it.

		//Build the report grouping section.
		StringBuilder xmlGrouping = new StringBuilder("");

		String value = csReportMgr.getMainReportAttributeValue(doc, "GROUPING_ATTRIBUTE");

		//XML header.
		xmlGrouping.append("<changesynergy_report_grouping>" + PTUtility.Line_Separator);

        //Include the grouping attribute.
		xmlGrouping.append("<grouping_attribute>");
		xmlGrouping.append("<!-- WSLET CODE=PTString -->");
		// The grouping attribute goes into VALUE= unquoted and is written even when USE_VALUE and
		// USE_COUNT are both off.
		xmlGrouping.append("<!-- PARAM NAME=CCM_STRING VALUE=" + value + " -->");
		xmlGrouping.append("<!-- /WSLET -->");
        xmlGrouping.append("</grouping_attribute>" + PTUtility.Line_Separator);

		//Include the value.
		if (csReportMgr.getNodeAttributeBool(group, "USE_VALUE", "GROUPING_TEMPLATE"))
		{
			xmlGrouping.append("<grouping_value>");
			xmlGrouping.append("<!-- WSLET CODE=PTReport -->");
			xmlGrouping.append("<!-- PARAM NAME=REPORT_GROUP_BY -->");
			xmlGrouping.append("<!-- /WSLET -->");
			xmlGrouping.append("</grouping_value>" + PTUtility.Line_Separator);
		}

		//Include the count.
		if (csReportMgr.getNodeAttributeBool(group, "USE_COUNT", "GROUPING_TEMPLATE"))
		{
			xmlGrouping.append("<grouping_count>");
			xmlGrouping.append("<!-- WSLET CODE=PTReport -->");
			xmlGrouping.append("<!-- PARAM NAME=REPORT_GROUP_COUNT -->");
			xmlGrouping.append("<!-- /WSLET -->");
			xmlGrouping.append("</grouping_count>" + PTUtility.Line_Separator);
		}

		//Get the metrics for the grouping section.
		Node[] GroupMetrics = csReportMgr.getReportMetrics(group, "GROUPING_TEMPLATE");
		if (GroupMetrics != null && GroupMetrics.length > 0)
		{
			//Include any metrics for the grouping section.
			xmlGrouping.append("<changesynergy_report_grouping_metrics>" + PTUtility.Line_Separator);

			//Include all the grouping metrics.
			int metrics = GroupMetrics.length;
			for(int i=0; i<metrics;++i)
			{
				//Get the metric information.
				String op = csReportMgr.getNodeAttribute(GroupMetrics[i], "NAME", "METRIC_OPERATION");
				String lbl = csReportMgr.getNodeAttribute(GroupMetrics[i], "LABEL", "METRIC_OPERATION");
				String type = csReportMgr.getNodeAttribute(GroupMetrics[i], "TYPE", "METRIC_OPERATION");
				String val = csReportMgr.getNodeAttribute(GroupMetrics[i], "VALUE", "METRIC_OPERATION");
				int dt = csReportMgr.getNodeAttributeNumber(GroupMetrics[i], "DATA_TYPE", "METRIC_OPERATION");
				int du = csReportMgr.getNodeAttributeNumber(GroupMetrics[i], "DATE_UNIT", "METRIC_OPERATION");
				String attrData = csReportMgr.getNodeAttribute(GroupMetrics[i], "ATTRIBUTE_DATA", "METRIC_OPERATION");
				String fromDate = csReportMgr.getNodeAttribute(GroupMetrics[i], "FROM_DATE_DATA", "METRIC_OPERATION");

				//If the attribute is invalid put in an error.
                csReportMgr.ValidAttributes(attrData, lbl);

				xmlGrouping.append("<metric_item>" + PTUtility.Line_Separator);

				xmlGrouping.append("<label>");
				xmlGrouping.append(StringUtils.encodeString(lbl, "XML"));
				xmlGrouping.append("</label>" + PTUtility.Line_Separator);
					
				xmlGrouping.append("<value>");
				xmlGrouping.append("<!-- WSLET CODE=PTReport -->");
				xmlGrouping.append("<!-- PARAM NAME=" + op + " VALUE=\"" + attrData + "\" -->");
				// Grouping metrics carry this extra REPORT_GRP_METRIC marker, which no other
				// section adds, just before the metric type parameter.
				xmlGrouping.append("<!-- PARAM NAME=REPORT_GRP_METRIC -->");
				xmlGrouping.append("<!-- PARAM NAME=" + type + " -->");

				//Include the optional from date.
				if (fromDate != null && fromDate.length() > 0)
				{ xmlGrouping.append("<!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" + fromDate + "\" -->"); }

				//Include the optional attribute data.
				if (val != null && val.length() > 0)
				{ xmlGrouping.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" + val + "\" -->"); }
				else
				{ xmlGrouping.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->"); }

				//If the data type is present include it.
				if (dt >= 0)
				{ xmlGrouping.append("<!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" + csReportMgr.getDataType(dt) + "\" -->"); }

				//If the date unit is present include it.
				if (du >= 0)
				{ xmlGrouping.append("<!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\"" + csReportMgr.getDateUnit(du) + "\" -->"); }

				xmlGrouping.append("<!-- /WSLET -->");

				xmlGrouping.append("</value>" + PTUtility.Line_Separator);

				xmlGrouping.append("</metric_item>" + PTUtility.Line_Separator);
			}
			xmlGrouping.append("</changesynergy_report_grouping_metrics>" + PTUtility.Line_Separator);
		}

		// Unlike the header and footer, the grouping root is closed after the metrics, so the
		// grouping metrics are nested inside changesynergy_report_grouping.
		xmlGrouping.append("</changesynergy_report_grouping>");

		//Write the grouping section to the template directory.
		if (!PackageInstaller.WriteFile(templatePath + template, xmlGrouping.toString()))
		{
			throw new Exception(
				PTUtility.getSystemData().getResourceString("java0076", templatePath + template));
		}
	}

	/**
	 * Creates the "MAIN_REPORT" report's footer.
     * @param doc is the report DOM document.
     * @param template is the name of the template file to write to.
     * @exception java.lang.Exception is thrown on a failure to create the template
     * file.
	 */
	public void CreateMainReportFtr(Document doc, String template) throws Exception
	{
		//Build the template creation path.
		String templatePath = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);

		//Check the template path.
		if (templatePath == null)
		{
			throw new Exception(
				PTUtility.getSystemData().getResourceString(
					"java0040",
					PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
		}

		//Retrieve the main report node.
		Node report = csReportMgr.getMainReportNode(doc);

		//Get the footer child node.
		Node footer = csReportMgr.getNodeObjectWithin(report, "FOOTER_TEMPLATE", "MAIN_REPORT");

		//The child node wasn't found.
		if (footer == null)
		{ throw new Exception(PTUtility.getSystemData().getResourceString("java0082")); }

		//Now get the attr child node.
		Node attr = csReportMgr.getNodeObjectWithin(report, "ATTR_TEMPLATE", "MAIN_REPORT");

		//The child node wasn't found.
		if (attr == null)
		{ throw new Exception(PTUtility.getSystemData().getResourceString("java0075")); }

		//Now we know the main report is valid, let's create it.

		//Build the report footer section.
		StringBuilder xmlFooter = new StringBuilder("");

		//XML header.
		xmlFooter.append("<changesynergy_report_footer>" + PTUtility.Line_Separator);

        //Include the title.
		if (csReportMgr.getNodeAttributeBool(footer, "USE_TITLE", "FOOTER_TEMPLATE"))
		{
			xmlFooter.append("<footer_item>" + PTUtility.Line_Separator);

			xmlFooter.append("<label>");
            xmlFooter.append(PTUtility.getSystemData().getResourceString("java0111"));
			xmlFooter.append("</label>" + PTUtility.Line_Separator);

            xmlFooter.append("<value>");
            xmlFooter.append("<!-- WSLET CODE=PTReport -->");
            xmlFooter.append("<!-- PARAM NAME=REPORT_TITLE -->");
            xmlFooter.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");
            xmlFooter.append("<!-- /WSLET -->");
            xmlFooter.append("</value>" + PTUtility.Line_Separator);

			xmlFooter.append("</footer_item>" + PTUtility.Line_Separator);
		}

		//Include the report count.
		if (csReportMgr.getNodeAttributeBool(footer, "USE_COUNT", "FOOTER_TEMPLATE"))
		{
            xmlFooter.append("<footer_item>" + PTUtility.Line_Separator);

			xmlFooter.append("<label>");
            xmlFooter.append(PTUtility.getSystemData().getResourceString("java0112"));
			xmlFooter.append("</label>" + PTUtility.Line_Separator);

			xmlFooter.append("<value>");
			xmlFooter.append("<!-- WSLET CODE=PTReport -->");
            xmlFooter.append("<!-- PARAM NAME=REPORT_COUNT -->");
			xmlFooter.append("<!-- /WSLET -->");
            xmlFooter.append("</value>" + PTUtility.Line_Separator);

            xmlFooter.append("</footer_item>" + PTUtility.Line_Separator);
		}

        //Include the date.
		if (csReportMgr.getNodeAttributeBool(footer, "USE_DATE", "FOOTER_TEMPLATE"))
		{
            xmlFooter.append("<footer_item>" + PTUtility.Line_Separator);

			xmlFooter.append("<label>");
            xmlFooter.append(PTUtility.getSystemData().getResourceString("lbl00175"));
			xmlFooter.append("</label>" + PTUtility.Line_Separator);

            xmlFooter.append("<value>");
            xmlFooter.append("<!-- WSLET CODE=PTReport -->");
			xmlFooter.append("<!-- PARAM NAME=REPORT_DATE -->");
            xmlFooter.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");
			xmlFooter.append("<!-- /WSLET -->");
            xmlFooter.append("</value>" + PTUtility.Line_Separator);

			xmlFooter.append("</footer_item>" + PTUtility.Line_Separator);
		}

		//Include the report name.
		if (csReportMgr.getNodeAttributeBool(footer, "USE_REPORT_NAME", "FOOTER_TEMPLATE"))
		{
            xmlFooter.append("<footer_item>" + PTUtility.Line_Separator);

			xmlFooter.append("<label>");
            xmlFooter.append(PTUtility.getSystemData().getResourceString("lbl00034"));
			xmlFooter.append("</label>" + PTUtility.Line_Separator);

            xmlFooter.append("<value>");
            xmlFooter.append("<!-- WSLET CODE=PTReport -->");
			xmlFooter.append("<!-- PARAM NAME=REPORT_REPORTNAME -->");
            xmlFooter.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");
            xmlFooter.append("<!-- /WSLET -->");
            xmlFooter.append("</value>" + PTUtility.Line_Separator);

			xmlFooter.append("</footer_item>" + PTUtility.Line_Separator);
		}

		//Include the query name.
		if (csReportMgr.getNodeAttributeBool(footer, "USE_QUERY_NAME", "FOOTER_TEMPLATE"))
		{
            xmlFooter.append("<footer_item>" + PTUtility.Line_Separator);

			xmlFooter.append("<label>");
            xmlFooter.append(PTUtility.getSystemData().getResourceString("java0112"));
			xmlFooter.append("</label>" + PTUtility.Line_Separator);

            xmlFooter.append("<value>");
            xmlFooter.append("<!-- WSLET CODE=PTReport -->");
			xmlFooter.append("<!-- PARAM NAME=REPORT_QUERYNAME -->");
            xmlFooter.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");
			xmlFooter.append("<!-- /WSLET -->");
            xmlFooter.append("</value>" + PTUtility.Line_Separator);

			xmlFooter.append("</footer_item>" + PTUtility.Line_Separator);
		}

		//Include the display query string.
		if (csReportMgr.getNodeAttributeBool(footer, "USE_QUERY_STRING", "FOOTER_TEMPLATE"))
		{
            xmlFooter.append("<footer_item>" + PTUtility.Line_Separator);

			xmlFooter.append("<label>");
            xmlFooter.append(PTUtility.getSystemData().getResourceString("lbl00169"));
			xmlFooter.append("</label>" + PTUtility.Line_Separator);

            xmlFooter.append("<value>");
            xmlFooter.append("<!-- WSLET CODE=PTReport -->");
			xmlFooter.append("<!-- PARAM NAME=REPORT_QUERYSTRING -->");
            xmlFooter.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");
			xmlFooter.append("<!-- /WSLET -->");
            xmlFooter.append("</value>" + PTUtility.Line_Separator);

			xmlFooter.append("</footer_item>" + PTUtility.Line_Separator);
		}

		// As in the header, the footer root is closed before the metrics block is appended, so the
		// metrics follow it rather than sitting inside it.
		xmlFooter.append("</changesynergy_report_footer>");

		//Get the metrics for the footer section.
		Node[] FooterMetrics = csReportMgr.getReportMetrics(footer, "FOOTER_TEMPLATE");
		if (FooterMetrics != null && FooterMetrics.length > 0)
		{
			//Include any metrics for the footer section.
			xmlFooter.append(PTUtility.Line_Separator + "<changesynergy_report_footer_metrics>" + PTUtility.Line_Separator);

			//Include all the footer metrics.
			int metrics = FooterMetrics.length;
			for(int i=0; i<metrics;++i)
			{
				//Get the metric information.
				String op = csReportMgr.getNodeAttribute(FooterMetrics[i], "NAME", "METRIC_OPERATION");
				String lbl = csReportMgr.getNodeAttribute(FooterMetrics[i], "LABEL", "METRIC_OPERATION");
				String type = csReportMgr.getNodeAttribute(FooterMetrics[i], "TYPE", "METRIC_OPERATION");
				String value = csReportMgr.getNodeAttribute(FooterMetrics[i], "VALUE", "METRIC_OPERATION");
				int dt = csReportMgr.getNodeAttributeNumber(FooterMetrics[i], "DATA_TYPE", "METRIC_OPERATION");
				int du = csReportMgr.getNodeAttributeNumber(FooterMetrics[i], "DATE_UNIT", "METRIC_OPERATION");
				String attrData = csReportMgr.getNodeAttribute(FooterMetrics[i], "ATTRIBUTE_DATA", "METRIC_OPERATION");
				String fromDate = csReportMgr.getNodeAttribute(FooterMetrics[i], "FROM_DATE_DATA", "METRIC_OPERATION");

				//If the attribute is invalid put in an error.
                csReportMgr.ValidAttributes(attrData, lbl);

				xmlFooter.append("<metric_item>" + PTUtility.Line_Separator);

				xmlFooter.append("<label>");
				xmlFooter.append(StringUtils.encodeString(lbl, "XML"));
				xmlFooter.append("</label>" + PTUtility.Line_Separator);
					
				xmlFooter.append("<value>");
				xmlFooter.append("<!-- WSLET CODE=PTReport -->");
				xmlFooter.append("<!-- PARAM NAME=" + op + " VALUE=\"" + attrData + "\" -->");
				xmlFooter.append("<!-- PARAM NAME=" + type + " -->");

				//Include the optional from date.
				if (fromDate != null && fromDate.length() > 0)
				{ xmlFooter.append("<!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" + fromDate + "\" -->"); }

				//Include the optional attribute data.
				if (value != null && value.length() > 0)
				{ xmlFooter.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" + value + "\" -->"); }
				else
				{ xmlFooter.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->"); }

				//If the data type is present include it.
				if (dt >= 0)
				{ xmlFooter.append("<!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" + csReportMgr.getDataType(dt) + "\" -->"); }

				//If the date unit is present include it.
				if (du >= 0)
				{ xmlFooter.append("<!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\"" + csReportMgr.getDateUnit(du) + "\" -->"); }

				xmlFooter.append("<!-- /WSLET -->");

				xmlFooter.append("</value>" + PTUtility.Line_Separator);

				xmlFooter.append("</metric_item>" + PTUtility.Line_Separator);
			}
			xmlFooter.append("</changesynergy_report_footer_metrics>");
		}

		//Write the report footer to the template directory.
		if (!PackageInstaller.WriteFile(templatePath + template, xmlFooter.toString()))
		{
			throw new Exception(
				PTUtility.getSystemData().getResourceString("java0076", templatePath + template));
		}
	}

	/**
	 * Creates a sub report's header.  The security parameters are unused in the XML report builder
     * @param report is the sub report DOM node.
     * @param template is the name of the template file to write to.
     * @param secattrFlags unused
     * @param secattrRestricted unused
     * @param secattrCount unused
     * @exception java.lang.Exception is thrown on a failure to create the template
     * file.
	 */
	public void CreateSubReportHdr(Node report, String template,int secattrFlags, boolean secattrRestricted, int secattrCount) throws Exception
	{
		//Build the template creation path.
		String templatePath = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);

		//Check the template path.
		if (templatePath == null)
		{
			throw new Exception(
				PTUtility.getSystemData().getResourceString(
					"java0040",
					PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
		}
		
		//Get the header child node.
		Node header = csReportMgr.getNodeObjectWithin(report, "HEADER_TEMPLATE", "SUB_REPORT");

		//The child node wasn't found.
		if (header == null)
		{ throw new Exception(PTUtility.getSystemData().getResourceString("java0077")); }

		//Now get the attr child node.
		Node attr = csReportMgr.getNodeObjectWithin(report, "ATTR_TEMPLATE", "SUB_REPORT");

		//The child node wasn't found.
		if (attr == null)
		{ throw new Exception(PTUtility.getSystemData().getResourceString("java0075")); }

		//Now we know the sub report is valid, let's create it.
		StringBuilder xmlHeader = new StringBuilder("");

		// This method opens changesynergy_relation_report and sub_report and leaves both open;
		// CreateSubReportFtr closes them, so the header and footer templates only form one element
		// when they surround the sub report's other sections.
		String rel = csReportMgr.getSubReportAttributeValue(report, "RELATION");
		String repName = csReportMgr.getSubReportAttributeValue(report, "NAME");

		//XML header.
		xmlHeader.append("<changesynergy_relation_report>" + PTUtility.Line_Separator);

		xmlHeader.append("<name>" + repName + "</name>" + PTUtility.Line_Separator);
		// The query string is left empty for a declared sub report; only the relation and name
		// come from the node.
		xmlHeader.append("<query_string></query_string>" + PTUtility.Line_Separator);
		xmlHeader.append("<relation>" + rel + "</relation>" + PTUtility.Line_Separator);

		// The sub_report element opened here stays open through the header, attribute and image
		// sections until the footer template closes it.
		xmlHeader.append("<sub_report>" + PTUtility.Line_Separator);

		xmlHeader.append("<changesynergy_report_header>" + PTUtility.Line_Separator);

		//Include the title.
		if (csReportMgr.getNodeAttributeBool(header, "USE_TITLE", "HEADER_TEMPLATE"))
		{
			xmlHeader.append("<header_item>" + PTUtility.Line_Separator);

			xmlHeader.append("<label>");
			xmlHeader.append(PTUtility.getSystemData().getResourceString("java0111"));
			xmlHeader.append("</label>" + PTUtility.Line_Separator);

			xmlHeader.append("<value>");
			xmlHeader.append("<!-- WSLET CODE=PTReport -->");
			xmlHeader.append("<!-- PARAM NAME=REPORT_TITLE -->");
			xmlHeader.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");
			xmlHeader.append("<!-- /WSLET -->");
			xmlHeader.append("</value>" + PTUtility.Line_Separator);

			xmlHeader.append("</header_item>" + PTUtility.Line_Separator);
		}

		//Include the report count.
		if (csReportMgr.getNodeAttributeBool(header, "USE_COUNT", "HEADER_TEMPLATE"))
		{
			xmlHeader.append("<header_item>" + PTUtility.Line_Separator);

			xmlHeader.append("<label>");
			xmlHeader.append(PTUtility.getSystemData().getResourceString("java0112"));
			xmlHeader.append("</label>" + PTUtility.Line_Separator);

			xmlHeader.append("<value>");
			xmlHeader.append("<!-- WSLET CODE=PTReport -->");
			xmlHeader.append("<!-- PARAM NAME=REPORT_COUNT -->");
			xmlHeader.append("<!-- /WSLET -->");
			xmlHeader.append("</value>" + PTUtility.Line_Separator);

			xmlHeader.append("</header_item>" + PTUtility.Line_Separator);
		}

		//Include the date.
		if (csReportMgr.getNodeAttributeBool(header, "USE_DATE", "HEADER_TEMPLATE"))
		{
			xmlHeader.append("<header_item>" + PTUtility.Line_Separator);

			xmlHeader.append("<label>");
			xmlHeader.append(PTUtility.getSystemData().getResourceString("lbl00175"));
			xmlHeader.append("</label>" + PTUtility.Line_Separator);

			xmlHeader.append("<value>");
			xmlHeader.append("<!-- WSLET CODE=PTReport -->");
			xmlHeader.append("<!-- PARAM NAME=REPORT_DATE -->");
			xmlHeader.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");
			xmlHeader.append("<!-- /WSLET -->");
			xmlHeader.append("</value>" + PTUtility.Line_Separator);

			xmlHeader.append("</header_item>" + PTUtility.Line_Separator);
		}

		//Include the report name.
		if (csReportMgr.getNodeAttributeBool(header, "USE_REPORT_NAME", "HEADER_TEMPLATE"))
		{
			xmlHeader.append("<header_item>" + PTUtility.Line_Separator);

			xmlHeader.append("<label>");
			xmlHeader.append(PTUtility.getSystemData().getResourceString("lbl00034"));
			xmlHeader.append("</label>" + PTUtility.Line_Separator);

			xmlHeader.append("<value>");
			xmlHeader.append("<!-- WSLET CODE=PTReport -->");
			xmlHeader.append("<!-- PARAM NAME=REPORT_REPORTNAME -->");
			xmlHeader.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");
			xmlHeader.append("<!-- /WSLET -->");
			xmlHeader.append("</value>" + PTUtility.Line_Separator);

			xmlHeader.append("</header_item>" + PTUtility.Line_Separator);
		}

		//Include the query name.
		if (csReportMgr.getNodeAttributeBool(header, "USE_QUERY_NAME", "HEADER_TEMPLATE"))
		{
			xmlHeader.append("<header_item>" + PTUtility.Line_Separator);

			xmlHeader.append("<label>");
			xmlHeader.append(PTUtility.getSystemData().getResourceString("java0112"));
			xmlHeader.append("</label>" + PTUtility.Line_Separator);

			xmlHeader.append("<value>");
			xmlHeader.append("<!-- WSLET CODE=PTReport -->");
			xmlHeader.append("<!-- PARAM NAME=REPORT_QUERYNAME -->");
			xmlHeader.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");
			xmlHeader.append("<!-- /WSLET -->");
			xmlHeader.append("</value>" + PTUtility.Line_Separator);

			xmlHeader.append("</header_item>" + PTUtility.Line_Separator);
		}

		//Include the display query string.
		if (csReportMgr.getNodeAttributeBool(header, "USE_QUERY_STRING", "HEADER_TEMPLATE"))
		{
			xmlHeader.append("<header_item>" + PTUtility.Line_Separator);

			xmlHeader.append("<label>");
			xmlHeader.append(PTUtility.getSystemData().getResourceString("lbl00169"));
			xmlHeader.append("</label>" + PTUtility.Line_Separator);

			xmlHeader.append("<value>");
			xmlHeader.append("<!-- WSLET CODE=PTReport -->");
			xmlHeader.append("<!-- PARAM NAME=REPORT_QUERYSTRING -->");
			xmlHeader.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");
			xmlHeader.append("<!-- /WSLET -->");
			xmlHeader.append("</value>" + PTUtility.Line_Separator);

			xmlHeader.append("</header_item>" + PTUtility.Line_Separator);
		}

		// The header root is closed here, before the metrics and column labels, which therefore
		// follow it inside sub_report rather than nesting in the header.
		xmlHeader.append("</changesynergy_report_header>");

		//Get the report metrics for the header section.
		Node[] HeaderMetrics = csReportMgr.getReportMetrics(header, "HEADER_TEMPLATE");
		// A null or empty metrics array leaves out the metrics wrapper entirely.
		if (HeaderMetrics != null && HeaderMetrics.length > 0)
		{
			//Include any metrics for the header section.
			xmlHeader.append(PTUtility.Line_Separator + "<changesynergy_report_header_metrics>" + PTUtility.Line_Separator);

			//Include all the header metrics.
			int metrics = HeaderMetrics.length;
			for(int i=0; i<metrics;++i)
			{
				//Get the metric information.
				String op = csReportMgr.getNodeAttribute(HeaderMetrics[i], "NAME", "METRIC_OPERATION");
				String lbl = csReportMgr.getNodeAttribute(HeaderMetrics[i], "LABEL", "METRIC_OPERATION");
				String type = csReportMgr.getNodeAttribute(HeaderMetrics[i], "TYPE", "METRIC_OPERATION");
				String value = csReportMgr.getNodeAttribute(HeaderMetrics[i], "VALUE", "METRIC_OPERATION");
				int dt = csReportMgr.getNodeAttributeNumber(HeaderMetrics[i], "DATA_TYPE", "METRIC_OPERATION");
				int du = csReportMgr.getNodeAttributeNumber(HeaderMetrics[i], "DATE_UNIT", "METRIC_OPERATION");
				String attrData = csReportMgr.getNodeAttribute(HeaderMetrics[i], "ATTRIBUTE_DATA", "METRIC_OPERATION");
				String fromDate = csReportMgr.getNodeAttribute(HeaderMetrics[i], "FROM_DATE_DATA", "METRIC_OPERATION");

				//If the attribute is invalid put in an error.
                csReportMgr.ValidAttributes(attrData, lbl);

				xmlHeader.append("<metric_item>" + PTUtility.Line_Separator);

				xmlHeader.append("<label>");
				xmlHeader.append(StringUtils.encodeString(lbl, "XML"));
				xmlHeader.append("</label>" + PTUtility.Line_Separator);
					
				xmlHeader.append("<value>");
				xmlHeader.append("<!-- WSLET CODE=PTReport -->");
				xmlHeader.append("<!-- PARAM NAME=" + op + " VALUE=\"" + attrData + "\" -->");
				xmlHeader.append("<!-- PARAM NAME=" + type + " -->");

				//Include the optional from date.
				if (fromDate != null && fromDate.length() > 0)
				{ xmlHeader.append("<!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" + fromDate + "\" -->"); }

				//Include the optional attribute data.
				if (value != null && value.length() > 0)
				{ xmlHeader.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" + value + "\" -->"); }
				else
				{ xmlHeader.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->"); }

				//If the data type is present include it.
				if (dt >= 0)
				{ xmlHeader.append("<!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" + csReportMgr.getDataType(dt) + "\" -->"); }

				//If the date unit is present include it.
				if (du >= 0)
				{ xmlHeader.append("<!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\"" + csReportMgr.getDateUnit(du) + "\" -->"); }

				xmlHeader.append("<!-- /WSLET -->");

				xmlHeader.append("</value>" + PTUtility.Line_Separator);

				xmlHeader.append("</metric_item>" + PTUtility.Line_Separator);
			}
			xmlHeader.append("</changesynergy_report_header_metrics>");
		}

		//Get the report style
		String type = csReportMgr.getSubReportAttributeValue(report, "STYLE");
		if (type.equals("Column"))
		{
			//Retrieve the array of attributes.
			Node[] fieldArray = csReportMgr.getSubReportAttributes(report);
			if (fieldArray != null)
			{
				//Sort by position.
				SortPosition = false;
				Arrays.sort(fieldArray, this);
				// Column labels for the sub report are written here once, matching
				// CreateSubReportAttr, which leaves out per-item labels when STYLE is "Column".
				xmlHeader.append(PTUtility.Line_Separator + "<changesynergy_column_report_attribute_labels>" + PTUtility.Line_Separator);

				int attrCount = fieldArray.length;
				for(int i=0; i<attrCount; ++i)
				{
					//Get the attribute name.
					String attrName = csReportMgr.getNodeAttribute(fieldArray[i], "NAME", "ATTRIBUTES");

					//Include the CCM_STRING wslet.
					xmlHeader.append("<label>");
					xmlHeader.append("<!-- WSLET CODE=PTString -->");
					xmlHeader.append("<!-- PARAM NAME=CCM_STRING VALUE=" + attrName + " -->");
					xmlHeader.append("<!-- /WSLET -->");
					xmlHeader.append("</label>" + PTUtility.Line_Separator);
				}

				xmlHeader.append("</changesynergy_column_report_attribute_labels>");
			}
		}

		//Write the report header to the template directory.
		if (!PackageInstaller.WriteFile(templatePath + template, xmlHeader.toString()))
		{
			throw new Exception(
				PTUtility.getSystemData().getResourceString("java0076", templatePath + template));
		}
	}

	/**
	 * Creates a sub report's attribute section.
     * @param report is the sub report DOM node.
     * @param template is the name of the template file to write to.
     * @exception java.lang.Exception is thrown on a failure to create the template
     * file.
	 */
	public void CreateSubReportAttr(Node report, String template) throws Exception
	{
		//Build the template creation path.
		String templatePath = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);

		//Check the template path.
		if (templatePath == null)
		{
			throw new Exception(
				PTUtility.getSystemData().getResourceString(
					"java0040",
					PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
		}

		//Get the attr child node.
		Node attr   = csReportMgr.getNodeObjectWithin(report, "ATTR_TEMPLATE", "SUB_REPORT");

		//The child node wasn't found.
		if (attr == null)
		{ throw new Exception(PTUtility.getSystemData().getResourceString("java0075")); }

		//Is it a column report?
		String type = csReportMgr.getSubReportAttributeValue(report, "STYLE");
		// Must stay the same test as in CreateSubReportHdr so that each label is written exactly
		// once.
		boolean columnReport = type.equals("Column");

		//Now we know the sub report is valid, let's create it.

		//Build the report attribute section.
		StringBuilder xmlReportAttr   = new StringBuilder("");

		//Write out all the selected attributes if they exist.
		Node[] fieldArray = csReportMgr.getSubReportAttributes(report);
		// A null attribute list still writes an empty template file and returns, so no metrics or
		// additional sub reports are written for this sub report.
		if (fieldArray == null)
		{
			//Write the empty attribute section to the template directory.
			if (!PackageInstaller.WriteFile(templatePath + template, xmlReportAttr.toString()))
			{
				throw new Exception(
					PTUtility.getSystemData().getResourceString("java0076", templatePath + template));
			}

			//This report has no attributes but wasn't an error.
			return;
		}

		//Sort by DISPLAY_POSITION.
		SortPosition = false;
		// Sorted the same way as in CreateSubReportHdr so that the values line up with the column
		// labels.
		Arrays.sort(fieldArray, this);

		// TYPE is used only when an additional sub report has a name; otherwise an unsupported
		// value goes unnoticed.
		String repType = csReportMgr.getSubReportAttributeValue(report, "TYPE");

		//Iterate through all the fields.
		int attrCount = fieldArray.length;
		for(int i=0; i<attrCount; ++i)
		{
			//Get the attribute name.
			String attrName = csReportMgr.getNodeAttribute(fieldArray[i], "NAME", "ATTRIBUTES");

			//Do not include {BLANK} or {LINE}
			if (attrName.equals("{LINE}") ||
				attrName.equals("{BLANK}"))
			{ continue; }

			xmlReportAttr.append("<attribute_item>" + PTUtility.Line_Separator);

			xmlReportAttr.append("<name>" + attrName + "</name>" + PTUtility.Line_Separator);

			//Do not include the label if the report is a column report.
			if (!columnReport)
			{
				xmlReportAttr.append("<label>");
				xmlReportAttr.append("<!-- WSLET CODE=PTString -->");
				xmlReportAttr.append("<!-- PARAM NAME=CCM_STRING VALUE=" + attrName + " -->");
				xmlReportAttr.append("<!-- /WSLET -->");
				xmlReportAttr.append("</label>" + PTUtility.Line_Separator);
			}

			xmlReportAttr.append("<value>");
			xmlReportAttr.append(getAttributeData(attrName));
			xmlReportAttr.append("</value>" + PTUtility.Line_Separator);

			xmlReportAttr.append("</attribute_item>" + PTUtility.Line_Separator);
		}

		Node[] ReportMetrics = csReportMgr.getReportMetrics(attr, "HEADER_TEMPLATE");
		if (ReportMetrics != null && ReportMetrics.length > 0)
		{
			//Include any metrics for the attribute section.
			xmlReportAttr.append(PTUtility.Line_Separator + "<changesynergy_report_attribute_metrics>" + PTUtility.Line_Separator);

			//Include all the attribute metrics.
			int metrics = ReportMetrics.length;
			for(int i=0; i<metrics;++i)
			{
				//Get the metric information.
				String op = csReportMgr.getNodeAttribute(ReportMetrics[i], "NAME", "METRIC_OPERATION");
				String lbl = csReportMgr.getNodeAttribute(ReportMetrics[i], "LABEL", "METRIC_OPERATION");
				String metricType = csReportMgr.getNodeAttribute(ReportMetrics[i], "TYPE", "METRIC_OPERATION");
				String value = csReportMgr.getNodeAttribute(ReportMetrics[i], "VALUE", "METRIC_OPERATION");
				int dt = csReportMgr.getNodeAttributeNumber(ReportMetrics[i], "DATA_TYPE", "METRIC_OPERATION");
				int du = csReportMgr.getNodeAttributeNumber(ReportMetrics[i], "DATE_UNIT", "METRIC_OPERATION");
				String attrData = csReportMgr.getNodeAttribute(ReportMetrics[i], "ATTRIBUTE_DATA", "METRIC_OPERATION");
				String toDate = csReportMgr.getNodeAttribute(ReportMetrics[i], "TO_DATE_DATA", "METRIC_OPERATION");
				String fromDate = csReportMgr.getNodeAttribute(ReportMetrics[i], "FROM_DATE_DATA", "METRIC_OPERATION");

				//If the attribute is invalid put in an error.
                csReportMgr.ValidAttributes(attrData, lbl);

				xmlReportAttr.append("<metric_item>" + PTUtility.Line_Separator);

				xmlReportAttr.append("<label>");
				xmlReportAttr.append(StringUtils.encodeString(lbl, "XML"));
				xmlReportAttr.append("</label>" + PTUtility.Line_Separator);
					
				xmlReportAttr.append("<value>");
				xmlReportAttr.append("<!-- WSLET CODE=PTReport -->");
				xmlReportAttr.append("<!-- PARAM NAME=" + op + " VALUE=\"" + attrData + "\" -->");
				xmlReportAttr.append("<!-- PARAM NAME=" + metricType + " -->");

				//Include the optional TO Date field.
				if (toDate != null && toDate.length() > 0)
				{ xmlReportAttr.append("<!-- PARAM NAME=REPORT_TO_DATE VALUE=\"" + toDate + "\" -->"); }

				//Include the optional from date.
				if (fromDate != null && fromDate.length() > 0)
				{ xmlReportAttr.append("<!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" + fromDate + "\" -->"); }

				//Include the optional attribute data.
				if (value != null && value.length() > 0)
				{ xmlReportAttr.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" + value + "\" -->"); }
				else
				{ xmlReportAttr.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->"); }

				//If the data type is present include it.
				if (dt >= 0)
				{ xmlReportAttr.append("<!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" + csReportMgr.getDataType(dt) + "\" -->"); }

				//If the date unit is present include it.
				if (du >= 0)
				{ xmlReportAttr.append("<!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\"" + csReportMgr.getDateUnit(du) + "\" -->"); }

				xmlReportAttr.append("<!-- /WSLET -->");

				xmlReportAttr.append("</value>" + PTUtility.Line_Separator);

				xmlReportAttr.append("</metric_item>" + PTUtility.Line_Separator);
			}
			xmlReportAttr.append("</changesynergy_report_attribute_metrics>");
		}

		//Get the additional sub reports to run.
		Node[] additionalReports = csReportMgr.getRunReports(attr, "ATTR_TEMPLATE");
		if (additionalReports != null && additionalReports.length > 0)
		{
			String subReportName = null;
			String query = null;

			//Write out all the additional sub reports.
			int metrics = additionalReports.length;
			for(int i=0; i<metrics;++i)
			{
				//Get the sub report information.
				subReportName = csReportMgr.getNodeAttribute(additionalReports[i], "RUN_REPORT_NAME", "ADDITIONAL_SUB_REPORT");
				query = csReportMgr.getNodeAttribute(additionalReports[i], "RUN_REPORT_QUERY", "ADDITIONAL_SUB_REPORT");
				
				if (subReportName == null || subReportName.length() == 0)
				{ continue; }

				xmlReportAttr.append(PTUtility.Line_Separator + "<changesynergy_relation_report>" + PTUtility.Line_Separator);

				xmlReportAttr.append("<name>" + subReportName + "</name>" + PTUtility.Line_Separator);
				xmlReportAttr.append("<query_string>" + query + "</query_string>" + PTUtility.Line_Separator);
				xmlReportAttr.append("<relation></relation>" + PTUtility.Line_Separator);

				xmlReportAttr.append("<sub_report>");

				// Same type dispatch as the main report: the TYPE picks the default query and any
				// other value throws, here with a literal message instead of a resource string.
				if (repType.equals("CHANGE_REQUEST"))
				{
					xmlReportAttr.append("<!-- WSLET CODE=PTReport -->");
					xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_REPORT VALUE=\"" + subReportName + "\" -->");
					if (query != null && query.length() > 0)
					{ xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"" + query + "\" -->");}
					else
					{ xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"(problem_number='%problem_number')\" -->");}
					xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_EMPTY_STRING VALUE=\"<I>" + PTUtility.getSystemData().getResourceString("java0012") + "</I>\" -->");
					xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_NO_MAIN VALUE=\"sub_report_no_main_rpt.html\" -->");
					xmlReportAttr.append("<!-- /WSLET -->");
				}
				else if (repType.equals("TASK"))
				{
					xmlReportAttr.append("<!-- WSLET CODE=PTReport -->");
					xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_REPORT VALUE=\"" + subReportName + "\" -->");
					if (query != null && query.length() > 0)
					{ xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"" + query + "\" -->");}
					else
					{ xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"(task_number='%task_number')\" -->");}
					xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_EMPTY_STRING VALUE=\"<I>" + PTUtility.getSystemData().getResourceString("java0012") + "</I>\" -->");
					xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_NO_MAIN VALUE=\"sub_report_no_main_rpt.html\" -->");
					xmlReportAttr.append("<!-- /WSLET -->");
				}
				else if (repType.equals("OBJECT"))
				{
					xmlReportAttr.append("<!-- WSLET CODE=PTReport -->");
					xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_REPORT VALUE=\"" + subReportName + "\" -->");
					if (query != null && query.length() > 0)
					{ xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"" + query + "\" -->");}
					else
					{ xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"(cvid='%cvid')\" -->");}
					xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_EMPTY_STRING VALUE=\"<I>" + PTUtility.getSystemData().getResourceString("java0012") + "</I>\" -->");
					xmlReportAttr.append("<!-- PARAM NAME=INLINE_IMMEDIATE_NO_MAIN VALUE=\"sub_report_no_main_rpt.html\" -->");
					xmlReportAttr.append("<!-- /WSLET -->");
				}
				else
				{ throw new Exception("Invalid report type: "+repType); }

				xmlReportAttr.append("</sub_report>" + PTUtility.Line_Separator);

				xmlReportAttr.append("</changesynergy_relation_report>");
			}
		}

		//Write the attribute section to the template directory.
		if (!PackageInstaller.WriteFile(templatePath + template, xmlReportAttr.toString()))
		{
			throw new Exception(
				PTUtility.getSystemData().getResourceString("java0076", templatePath + template));
		}
	}

	/**
	 * Creates a sub report's image section.
     * @param report is the sub report DOM node.
     * @param template is the name of the template file to write to.
     * @exception java.lang.Exception is thrown on a failure to create the template
     * file.
	 */
	public void CreateSubReportImg(Node report, String template) throws Exception
	{
		//Build the template creation path.
		String templatePath = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);

		//Check the template path.
		if (templatePath == null)
		{
			throw new Exception(
				PTUtility.getSystemData().getResourceString(
					"java0040",
					PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
		}

		//Get the image template child node.
		Node child = csReportMgr.getNodeObjectWithin(report, "IMAGE_TEMPLATE", "SUB_REPORT");

		//The node wasn't found.
		if (child == null)
		{ throw new Exception(PTUtility.getSystemData().getResourceString("java0078")); }

		//Now we know the sub report is valid, let's create it.

		//The XML image section is always written empty.
		StringBuilder xmlImage = new StringBuilder("");

		Node[] imageArray = csReportMgr.getSubReportImageCharts(report);
		if (imageArray == null)
		{
			if (!PackageInstaller.WriteFile(templatePath + template, xmlImage.toString()))
			{
				throw new Exception(
					PTUtility.getSystemData().getResourceString("java0076", templatePath + template));
			}
			
			return;
		}

		if (!PackageInstaller.WriteFile(templatePath + template, xmlImage.toString()))
		{
			throw new Exception(
				PTUtility.getSystemData().getResourceString("java0076", templatePath + template));
		}
	}

	/**
	 * Creates a sub report's footer.  The security parameters are unused in the XML report builder.
     * @param report is the sub report DOM node.
     * @param template is the name of the template file to write to.
     * @param secattrFlags unused
     * @param secattrRestricted unused
     * @param secattrCount unused
     * @exception java.lang.Exception is thrown on a failure to create the template
     * file.
	 */
	public void CreateSubReportFtr(Node report, String template,int secattrFlags, boolean secattrRestricted, int secattrCount) throws Exception
	{
		//Build the template creation path.
		String templatePath = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);

		//Check the template path.
		if (templatePath == null)
		{
			throw new Exception(
				PTUtility.getSystemData().getResourceString(
					"java0040",
					PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
		}

		//Get the footer child node.
		Node footer = csReportMgr.getNodeObjectWithin(report, "FOOTER_TEMPLATE", "SUB_REPORT");

		//The child node wasn't found.
		if (footer == null)
		{ throw new Exception(PTUtility.getSystemData().getResourceString("java0082")); }

		//Now get the attr child node.
		Node attr = csReportMgr.getNodeObjectWithin(report, "ATTR_TEMPLATE", "SUB_REPORT");

		//The child node wasn't found.
		if (attr == null)
		{ throw new Exception(PTUtility.getSystemData().getResourceString("java0075")); }

		//Now we know the sub report is valid, let's create it.

		//Build the report footer section.
		StringBuilder xmlFooter = new StringBuilder("");

		//XML header.
		xmlFooter.append("<changesynergy_report_footer>" + PTUtility.Line_Separator);

        //Include the title.
		if (csReportMgr.getNodeAttributeBool(footer, "USE_TITLE", "FOOTER_TEMPLATE"))
		{
			xmlFooter.append("<footer_item>" + PTUtility.Line_Separator);

			xmlFooter.append("<label>");
			xmlFooter.append(PTUtility.getSystemData().getResourceString("java0111"));
			xmlFooter.append("</label>" + PTUtility.Line_Separator);

			xmlFooter.append("<value>");
			xmlFooter.append("<!-- WSLET CODE=PTReport -->");
			xmlFooter.append("<!-- PARAM NAME=REPORT_TITLE -->");
			xmlFooter.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");
			xmlFooter.append("<!-- /WSLET -->");
			xmlFooter.append("</value>" + PTUtility.Line_Separator);

			xmlFooter.append("</footer_item>" + PTUtility.Line_Separator);
		}

		//Include the report count.
		if (csReportMgr.getNodeAttributeBool(footer, "USE_COUNT", "FOOTER_TEMPLATE"))
		{
			xmlFooter.append("<footer_item>" + PTUtility.Line_Separator);

			xmlFooter.append("<label>");
			xmlFooter.append(PTUtility.getSystemData().getResourceString("java0112"));
			xmlFooter.append("</label>" + PTUtility.Line_Separator);

			xmlFooter.append("<value>");
			xmlFooter.append("<!-- WSLET CODE=PTReport -->");
			xmlFooter.append("<!-- PARAM NAME=REPORT_COUNT -->");
			xmlFooter.append("<!-- /WSLET -->");
			xmlFooter.append("</value>" + PTUtility.Line_Separator);

			xmlFooter.append("</footer_item>" + PTUtility.Line_Separator);
		}

		//Include the date.
		if (csReportMgr.getNodeAttributeBool(footer, "USE_DATE", "FOOTER_TEMPLATE"))
		{
			xmlFooter.append("<footer_item>" + PTUtility.Line_Separator);

			xmlFooter.append("<label>");
			xmlFooter.append(PTUtility.getSystemData().getResourceString("lbl00175"));
			xmlFooter.append("</label>" + PTUtility.Line_Separator);

			xmlFooter.append("<value>");
			xmlFooter.append("<!-- WSLET CODE=PTReport -->");
			xmlFooter.append("<!-- PARAM NAME=REPORT_DATE -->");
			xmlFooter.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");
			xmlFooter.append("<!-- /WSLET -->");
			xmlFooter.append("</value>" + PTUtility.Line_Separator);

			xmlFooter.append("</footer_item>" + PTUtility.Line_Separator);
		}

		//Include the report name.
		if (csReportMgr.getNodeAttributeBool(footer, "USE_REPORT_NAME", "FOOTER_TEMPLATE"))
		{
			xmlFooter.append("<footer_item>" + PTUtility.Line_Separator);

			xmlFooter.append("<label>");
			xmlFooter.append(PTUtility.getSystemData().getResourceString("lbl00034"));
			xmlFooter.append("</label>" + PTUtility.Line_Separator);

			xmlFooter.append("<value>");
			xmlFooter.append("<!-- WSLET CODE=PTReport -->");
			xmlFooter.append("<!-- PARAM NAME=REPORT_REPORTNAME -->");
			xmlFooter.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");
			xmlFooter.append("<!-- /WSLET -->");
			xmlFooter.append("</value>" + PTUtility.Line_Separator);

			xmlFooter.append("</footer_item>" + PTUtility.Line_Separator);
		}

		//Include the query name.
		if (csReportMgr.getNodeAttributeBool(footer, "USE_QUERY_NAME", "FOOTER_TEMPLATE"))
		{
			xmlFooter.append("<footer_item>" + PTUtility.Line_Separator);

			xmlFooter.append("<label>");
			xmlFooter.append(PTUtility.getSystemData().getResourceString("java0112"));
			xmlFooter.append("</label>" + PTUtility.Line_Separator);

			xmlFooter.append("<value>");
			xmlFooter.append("<!-- WSLET CODE=PTReport -->");
			xmlFooter.append("<!-- PARAM NAME=REPORT_QUERYNAME -->");
			xmlFooter.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");
			xmlFooter.append("<!-- /WSLET -->");
			xmlFooter.append("</value>" + PTUtility.Line_Separator);

			xmlFooter.append("</footer_item>" + PTUtility.Line_Separator);
		}

		//Include the display query string.
		if (csReportMgr.getNodeAttributeBool(footer, "USE_QUERY_STRING", "FOOTER_TEMPLATE"))
		{
			xmlFooter.append("<footer_item>" + PTUtility.Line_Separator);

			xmlFooter.append("<label>");
			xmlFooter.append(PTUtility.getSystemData().getResourceString("lbl00169"));
			xmlFooter.append("</label>" + PTUtility.Line_Separator);

			xmlFooter.append("<value>");
			xmlFooter.append("<!-- WSLET CODE=PTReport -->");
			xmlFooter.append("<!-- PARAM NAME=REPORT_QUERYSTRING -->");
			xmlFooter.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");
			xmlFooter.append("<!-- /WSLET -->");
			xmlFooter.append("</value>" + PTUtility.Line_Separator);

			xmlFooter.append("</footer_item>" + PTUtility.Line_Separator);
		}

		xmlFooter.append("</changesynergy_report_footer>" + PTUtility.Line_Separator);

		//Get the metrics for the footer section.
		Node[] FooterMetrics = csReportMgr.getReportMetrics(footer, "HEADER_TEMPLATE");
		// With no metrics, the footer is followed directly by the closing sub_report and relation
		// tags.
		if (FooterMetrics != null && FooterMetrics.length > 0)
		{
			//Include any metrics for the footer section.
			xmlFooter.append("<changesynergy_report_footer_metrics>" + PTUtility.Line_Separator);

			//Include all the footer metrics.
			int metrics = FooterMetrics.length;
			for(int i=0; i<metrics;++i)
			{
				//Get the metric information.
				String op = csReportMgr.getNodeAttribute(FooterMetrics[i], "NAME", "METRIC_OPERATION");
				String lbl = csReportMgr.getNodeAttribute(FooterMetrics[i], "LABEL", "METRIC_OPERATION");
				String type = csReportMgr.getNodeAttribute(FooterMetrics[i], "TYPE", "METRIC_OPERATION");
				String value = csReportMgr.getNodeAttribute(FooterMetrics[i], "VALUE", "METRIC_OPERATION");
				int dt = csReportMgr.getNodeAttributeNumber(FooterMetrics[i], "DATA_TYPE", "METRIC_OPERATION");
				int du = csReportMgr.getNodeAttributeNumber(FooterMetrics[i], "DATE_UNIT", "METRIC_OPERATION");
				String attrData = csReportMgr.getNodeAttribute(FooterMetrics[i], "ATTRIBUTE_DATA", "METRIC_OPERATION");
				String fromDate = csReportMgr.getNodeAttribute(FooterMetrics[i], "FROM_DATE_DATA", "METRIC_OPERATION");

				//If the attribute is invalid put in an error.
                csReportMgr.ValidAttributes(attrData, lbl);

				xmlFooter.append("<metric_item>" + PTUtility.Line_Separator);

				xmlFooter.append("<label>");
				xmlFooter.append(StringUtils.encodeString(lbl, "XML"));
				xmlFooter.append("</label>" + PTUtility.Line_Separator);
					
				xmlFooter.append("<value>");
				xmlFooter.append("<!-- WSLET CODE=PTReport -->");
				xmlFooter.append("<!-- PARAM NAME=" + op + " VALUE=\"" + attrData + "\" -->");
				xmlFooter.append("<!-- PARAM NAME=" + type + " -->");

				//Include the optional from date.
				if (fromDate != null && fromDate.length() > 0)
				{ xmlFooter.append("<!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" + fromDate + "\" -->"); }

				//Include the optional attribute data.
				if (value != null && value.length() > 0)
				{ xmlFooter.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" + value + "\" -->"); }
				else
				{ xmlFooter.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->"); }

				//If the data type is present include it.
				if (dt >= 0)
				{ xmlFooter.append("<!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" + csReportMgr.getDataType(dt) + "\" -->"); }

				//If the date unit is present include it.
				if (du >= 0)
				{ xmlFooter.append("<!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\"" + csReportMgr.getDateUnit(du) + "\" -->"); }

				xmlFooter.append("<!-- /WSLET -->");

				xmlFooter.append("</value>" + PTUtility.Line_Separator);

				xmlFooter.append("</metric_item>" + PTUtility.Line_Separator);
			}

			xmlFooter.append("</changesynergy_report_footer_metrics>" + PTUtility.Line_Separator);
		}

		// These two closing tags balance the changesynergy_relation_report and sub_report elements
		// that CreateSubReportHdr opened; removing either side leaves the combined output
		// unbalanced.
		xmlFooter.append("</sub_report>" + PTUtility.Line_Separator);

		xmlFooter.append("</changesynergy_relation_report>");

		//Write the report footer to the template directory.
		if (!PackageInstaller.WriteFile(templatePath + template, xmlFooter.toString()))
		{
			throw new Exception(
				PTUtility.getSystemData().getResourceString("java0076", templatePath + template));
		}
	}

    /**
     * Converts the attribute values to the required format for the report builder.
     * @param attrName name of the attribute
     * @return report formatted value of the attribute
     * @throws java.lang.Exception
     */
	private String getAttributeData(String attrName) throws Exception
	{
		//The attribute WSLET to return to the formatter.
		StringBuilder wslet = new StringBuilder("");
		int attrIndex = -1;
		int webType = -1;

		// A lookup that throws, or returns no entry so that getWebTypeId throws, is rethrown as
		// resource java0083 naming the attribute, and the original exception is not kept as its
		// cause.
		try
		{ webType = PTUtility.getSystemData().getAttributeEntry(attrName).getWebTypeId(); }
		catch(Exception e)
		{ throw new Exception(PTUtility.getSystemData().getResourceString("java0083", attrName));}
		
		// The source attribute gets fixed text in place of a wslet, so its value element holds no
		// PTReport parameters.
		if (attrName.equals("source"))
		{
			//Not supported.
			wslet.append("Not Supported."); 
		}
		else if (attrName.equals("transition_log"))
		{
			//Wslet to use for displaying the transition log.
			wslet.append("<!-- WSLET CODE=PTReport -->");
			// The transition log always requests comments, modify events and notes, with XML
			// encoding; these flags are fixed and do not come from the report definition.
			wslet.append("<!-- PARAM NAME=REPORT_LOG VALUE=transition_log -->");
			wslet.append("<!-- PARAM NAME=SHOW_TRANSITION_COMMENTS VALUE=true -->");
			wslet.append("<!-- PARAM NAME=SHOW_MODIFY_EVENTS VALUE=true -->");
			wslet.append("<!-- PARAM NAME=SHOW_NOTES VALUE=true -->");
			wslet.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");
			wslet.append("<!-- /WSLET -->");
		}
		else
		{
			//Normal Wslet for report attributes.
			wslet.append("<!-- WSLET CODE=PTReport -->");
			// The attribute name is written unquoted after VALUE=, as in the label wslets.
			wslet.append("<!-- PARAM NAME=REPORT_DETAILS VALUE=" + attrName + " -->");
			wslet.append("<!-- PARAM NAME=REPORT_NULL_VALUE VALUE='' -->");
			// At most one of the web type checks below can match, so a normal attribute gets no
			// extra PARAM or exactly one of the e-signature, subscription or OSLC link parameters,
			// and each of these ends with a line separator.
			wslet.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=XML -->");

			//Add the e_signature XML information when the attribute is of type e_signature.
			if (webType == 285)
			{ wslet.append("<!-- PARAM NAME=REPORT_E_SIGNATURE_XML -->" + PTUtility.Line_Separator); }

			//Add the subscription XML information when the attribute is of type subscription.
			if (webType == 296)
			{ wslet.append("<!-- PARAM NAME=REPORT_SUBSCRIPTION_XML -->" + PTUtility.Line_Separator); }

			//Add the OSLC link information when the attribute is of type link_type
			if (webType == 361)
            { wslet.append("        <!-- PARAM NAME=REPORT_OSLC_LINK_XML -->" + PTUtility.Line_Separator); }
            
			// Every branch except source closes its WSLET, so the returned text is either a single
			// balanced wslet block or the fixed unsupported message.
			wslet.append("<!-- /WSLET -->");
		}

		return wslet.toString();		 
	}
}
