package com.torlavex.cs.report.builder;

import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;
import org.w3c.dom.Node;

/**
 * UI Utility for generating the report framework
 * 
 */
public class ReportMgrHtml implements Comparator, ReportMgrInterface {

	//
	// Member data
	//
	private boolean SortPosition = false;
	/**
	 * Must be set before CreateSubReportHdr runs. That method uses it without a null check for
	 * every template, attribute, metric and color lookup.
	 */
	private ReportMgr csReportMgr = null;

	//
	// Methods
	//

	/**
	 * Creates the HTML framework for a sub-report.
	 * 
	 * @param report
	 *            the report definition
	 * @param subFileName
	 *            name of the html file to write the output
	 * @param colorIdx
	 *            the index into the color table for this sub report
	 * @param insideRow
	 *            Whether we are drawing inside a row or not
	 * @param span
	 *            The number of columns to specify for a col span
	 */
	@Override
	public void CreateSubReportHdr(Node report, String subFileName,
			int colorIdx, boolean insideRow, int span) throws Exception {

		// Holds each USE_ flag in turn, so it is read again before every header row.
		boolean b;
		// Holds the sub-report STYLE attribute.
		String value;

		// The output location is resolved first, so a missing path fails before any template is
		// read or any HTML is built.
		String createPath = PackageInstaller.BuildCreatePath(14, false);
		if (createPath == null) {
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0040", PackageInstaller.BuildCreatePath(14, false)));
		}

		// Get Header template
		Node headerTemplate = csReportMgr.getNodeObjectWithin(report,
				"HEADER_TEMPLATE", "SUB_REPORT");
		// A sub-report without a HEADER_TEMPLATE is rejected here, because every header row and
		// the metrics list depend on it.
		if (headerTemplate == null) {
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0077"));
		}

		// Get the attribute template
		Node attrTemplate = csReportMgr.getNodeObjectWithin(report,
				"ATTR_TEMPLATE", "SUB_REPORT");
		// ATTR_TEMPLATE is required only for USE_BORDER, yet its absence still stops the whole
		// header.
		if (attrTemplate == null) {
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0075"));
		}

		// Get whether we use Borders when drawing the report
		boolean useBorders = csReportMgr.getNodeAttributeBool(attrTemplate,
				"USE_BORDER", "ATTR_TEMPLATE");

		// All HTML is gathered in memory and written only once everything has been built.
		StringBuilder sb = new StringBuilder("");

		// The first line names the target file in an HTML comment.
		sb
				.append("<!-- Report File: " + subFileName + " -->"
						+ PTUtility.Line_Separator);
		sb.append(PTUtility.Line_Separator);

		// If we are inside a row, start a new row
		// and make a new cell
		if (insideRow) {
			sb.append("<TR>" + PTUtility.Line_Separator);
			// The row and cell opened here are not closed by this method. The span is written as
			// given, so 3 produces COLSPAN=3.
			sb.append("<TD COLSPAN=" + Integer.toString(span)
					+ " ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);
		}

		// Table for drawing the sub-report header
		//
		sb
				.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>"
						+ PTUtility.Line_Separator);
		{
			// Only indices 0 to 9 take their color from getColors, which must then hold at least
			// ten entries. A negative colorIdx makes elementAt throw. Indices of 10 and above get
			// a lightgrey cell, so the 2%/98% layout stays the same.
			sb.append("  <TR>" + PTUtility.Line_Separator);

			{

				// Use the sub-report color only for the first 10 sub-reports
				if (colorIdx < 10) {
					// retrieve colors
					Vector reportColors = csReportMgr.getColors();

					// Drawing the color cell (the color depends on the
					// sub-report)
					sb.append("    <TD WIDTH='2%'  ALIGN=left VALIGN=center BGCOLOR='"
							+ (String) reportColors.elementAt(colorIdx)
							+ "'>&nbsp;</TD>" + PTUtility.Line_Separator);

					// Drawing the column for the result.
					sb.append("    <TD WIDTH='98%' ALIGN=left VALIGN=center>"
							+ PTUtility.Line_Separator);
				} else {
					// Drawing a color cell anyway...

					// Drawing the color cell (the color depends on the
					// sub-report)
					sb
							.append("    <TD WIDTH='2%'  ALIGN=left VALIGN=center BGCOLOR='lightgrey'>&nbsp;</TD>"
									+ PTUtility.Line_Separator);

					// Drawing the column for the result.
					sb.append("    <TD WIDTH='98%' ALIGN=left VALIGN=center>"
							+ PTUtility.Line_Separator);
				}
			}

			// A new sub-table to draw the sub-report header attributes
			//
			sb
					.append("      <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>"
							+ PTUtility.Line_Separator);
			{

				// Drawing title
				b = csReportMgr.getNodeAttributeBool(headerTemplate,
						"USE_TITLE", "HEADER_TEMPLATE");

				// Each enabled header line writes a WSLET marker block instead of a value. The
				// CODE, PARAM and closing /WSLET comments must stay together and in this order.
				// Title, count, date, report name, query name and query string always appear in
				// this fixed order, and each is switched by its own USE_ flag.
				if (b == true) {
					sb.append("        <TR>" + PTUtility.Line_Separator);
					sb
							.append("          <TD WIDTH='20%' ALIGN=right VALIGN=center>"
									+ PTUtility.Line_Separator);
					sb.append("            <B>"
							+ PTUtility.getSystemData().getResourceString(
									"lbl00082") + "&nbsp;</B>"
							+ PTUtility.Line_Separator);
					sb.append("          </TD>" + PTUtility.Line_Separator);
					sb
							.append("          <TD ALIGN=left VALIGN=center>"
									+ PTUtility.Line_Separator);
					sb.append("            <B>" + PTUtility.Line_Separator);
					sb.append("              <FONT COLOR=blue>"
							+ PTUtility.Line_Separator);
					sb.append("                <!-- WSLET CODE=PTReport -->"
							+ PTUtility.Line_Separator);
					sb
							.append("                <!-- PARAM NAME=REPORT_TITLE -->"
									+ PTUtility.Line_Separator);
					sb.append("                <!-- /WSLET -->"
							+ PTUtility.Line_Separator);
					sb.append("              </FONT>" + PTUtility.Line_Separator);
					sb.append("            </B>" + PTUtility.Line_Separator);
					sb
							.append("        \t </TD>"
									+ PTUtility.Line_Separator);
					sb.append("        </TR>" + PTUtility.Line_Separator);
				}

				// Drawing count
				b = csReportMgr.getNodeAttributeBool(headerTemplate,
						"USE_COUNT", "HEADER_TEMPLATE");

				if (b == true) {
					sb.append("        <TR>" + PTUtility.Line_Separator);
					sb
							.append("          <TD WIDTH='20%' ALIGN=right VALIGN=center>"
									+ PTUtility.Line_Separator);
					sb.append("            <B>"
							+ PTUtility.getSystemData().getResourceString(
									"lbl00149") + "&nbsp;</B>"
							+ PTUtility.Line_Separator);
					sb.append("          </TD>" + PTUtility.Line_Separator);
					sb
							.append("          <TD ALIGN=left VALIGN=center>"
									+ PTUtility.Line_Separator);
					sb.append("            <B>" + PTUtility.Line_Separator);
					sb.append("              <FONT COLOR=blue>"
							+ PTUtility.Line_Separator);
					sb.append("                <!-- WSLET CODE=PTReport -->"
									+ PTUtility.Line_Separator);
					sb
							.append("                <!-- PARAM NAME=REPORT_COUNT -->"
									+ PTUtility.Line_Separator);
					sb.append("                <!-- /WSLET -->"
							+ PTUtility.Line_Separator);
					sb.append("              </FONT>" + PTUtility.Line_Separator);
					sb.append("            </B>" + PTUtility.Line_Separator);
					sb
							.append("        \t </TD>"
									+ PTUtility.Line_Separator);
					sb.append("        </TR>" + PTUtility.Line_Separator);
				}

				// Drawing date
				b = csReportMgr.getNodeAttributeBool(headerTemplate,
						"USE_DATE", "HEADER_TEMPLATE");

				if (b == true) {
					sb.append("        <TR>" + PTUtility.Line_Separator);
					sb
							.append("          <TD WIDTH='20%' ALIGN=right VALIGN=center>"
									+ PTUtility.Line_Separator);
					sb.append("            <B>"
							+ PTUtility.getSystemData().getResourceString(
									"lbl00143") + "&nbsp;</B>"
							+ PTUtility.Line_Separator);
					sb.append("          </TD>" + PTUtility.Line_Separator);
					sb
							.append("          <TD ALIGN=left VALIGN=center>"
									+ PTUtility.Line_Separator);
					sb.append("            <B>" + PTUtility.Line_Separator);
					sb.append("              <FONT COLOR=blue>"
							+ PTUtility.Line_Separator);
					sb.append("                <!-- WSLET CODE=PTReport -->"
									+ PTUtility.Line_Separator);
					sb
							.append("                <!-- PARAM NAME=REPORT_DATE -->"
									+ PTUtility.Line_Separator);
					sb.append("                <!-- /WSLET -->"
							+ PTUtility.Line_Separator);
					sb.append("              </FONT>" + PTUtility.Line_Separator);
					sb.append("            </B>" + PTUtility.Line_Separator);
					sb
							.append("        \t </TD>"
									+ PTUtility.Line_Separator);
					sb.append("        </TR>" + PTUtility.Line_Separator);
				}

				// Drawing report name
				b = csReportMgr.getNodeAttributeBool(headerTemplate,
						"USE_REPORT_NAME", "HEADER_TEMPLATE");

				if (b == true) {
					sb.append("        <TR>" + PTUtility.Line_Separator);
					sb
							.append("          <TD WIDTH='20%' ALIGN=right VALIGN=center>"
									+ PTUtility.Line_Separator);
					sb.append("            <B>"
							+ PTUtility.getSystemData().getResourceString(
									"lbl00147") + "&nbsp;</B>"
							+ PTUtility.Line_Separator);
					sb.append("          </TD>" + PTUtility.Line_Separator);
					sb
							.append("          <TD ALIGN=left VALIGN=center>"
									+ PTUtility.Line_Separator);
					sb.append("            <B>" + PTUtility.Line_Separator);
					sb.append("              <FONT COLOR=blue>"
							+ PTUtility.Line_Separator);
					sb.append("                <!-- WSLET CODE=PTReport -->"
									+ PTUtility.Line_Separator);
					sb
							.append("                <!-- PARAM NAME=REPORT_REPORTNAME -->"
									+ PTUtility.Line_Separator);
					sb.append("                <!-- /WSLET -->"
							+ PTUtility.Line_Separator);
					sb.append("              </FONT>" + PTUtility.Line_Separator);
					sb.append("            </B>" + PTUtility.Line_Separator);
					sb
							.append("        \t </TD>"
									+ PTUtility.Line_Separator);
					sb.append("        </TR>" + PTUtility.Line_Separator);
				}

				// Drawing query name
				b = csReportMgr.getNodeAttributeBool(headerTemplate,
						"USE_QUERY_NAME", "HEADER_TEMPLATE");

				if (b == true) {
					sb.append("        <TR>" + PTUtility.Line_Separator);
					sb
							.append("          <TD WIDTH='20%' ALIGN=right VALIGN=center>"
									+ PTUtility.Line_Separator);
					sb.append("            <B>"
							+ PTUtility.getSystemData().getResourceString(
									"lbl00148") + "&nbsp;</B>"
							+ PTUtility.Line_Separator);
					sb.append("          </TD>" + PTUtility.Line_Separator);
					sb
							.append("          <TD ALIGN=left VALIGN=center>"
									+ PTUtility.Line_Separator);
					sb.append("            <B>" + PTUtility.Line_Separator);
					sb.append("              <FONT COLOR=blue>"
							+ PTUtility.Line_Separator);
					sb.append("                <!-- WSLET CODE=PTReport -->"
									+ PTUtility.Line_Separator);
					sb.append("                <!-- PARAM NAME=REPORT_QUERYNAME -->"
							+ PTUtility.Line_Separator);
					sb.append("                <!-- /WSLET -->"
							+ PTUtility.Line_Separator);
					sb.append("              </FONT>" + PTUtility.Line_Separator);
					sb.append("            </B>" + PTUtility.Line_Separator);
					sb
							.append("        \t </TD>"
									+ PTUtility.Line_Separator);
					sb.append("        </TR>" + PTUtility.Line_Separator);
				}

				// Drawing query string
				b = csReportMgr.getNodeAttributeBool(headerTemplate,
						"USE_QUERY_STRING", "HEADER_TEMPLATE");

				if (b == true) {
					sb.append("        <TR>" + PTUtility.Line_Separator);
					sb
							.append("          <TD WIDTH='20%' ALIGN=right VALIGN=center>"
									+ PTUtility.Line_Separator);
					// Unlike the other header rows, this label gets its colon appended here.
					sb.append("            <B>"
							+ PTUtility.getSystemData().getResourceString(
									"lbl00169") + ":&nbsp;</B>"
							+ PTUtility.Line_Separator);
					sb.append("          </TD>" + PTUtility.Line_Separator);
					sb
							.append("          <TD ALIGN=left VALIGN=center>"
									+ PTUtility.Line_Separator);
					sb.append("            <B>" + PTUtility.Line_Separator);
					sb.append("              <FONT COLOR=blue>"
									+ PTUtility.Line_Separator);
					sb.append("                <!-- WSLET CODE=PTReport -->"
									+ PTUtility.Line_Separator);
					sb
							.append("                <!-- PARAM NAME=REPORT_QUERYSTRING -->"
									+ PTUtility.Line_Separator);
					sb.append("                <!-- /WSLET -->"
							+ PTUtility.Line_Separator);
					sb.append("              </FONT>" + PTUtility.Line_Separator);
					sb.append("            </B>" + PTUtility.Line_Separator);
					sb
							.append("        \t </TD>"
									+ PTUtility.Line_Separator);
					sb.append("        </TR>" + PTUtility.Line_Separator);
				}
			}
			// End the sub-table
			sb.append("      </TABLE>" + PTUtility.Line_Separator);

			// Add a <BR> after the sub-table
			sb.append("      <BR>" + PTUtility.Line_Separator);

			// Add any Metric Data

			// Get metrics we want to draw them in a sub-table
			Node[] metrics = csReportMgr.getReportMetrics(headerTemplate,
					"HEADER_TEMPLATE");
			// The metrics section is drawn only when at least one metric exists, so no empty table
			// appears.
			if (metrics != null && metrics.length > 0) {
				sb
						.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>"
								+ PTUtility.Line_Separator);
				{

					// Add the Metrics Header
					sb.append("  <TR>" + PTUtility.Line_Separator);
					sb
							.append("    <TD ALIGN=left VALIGN=center BGCOLOR='lightgrey'>"
									+ PTUtility.Line_Separator);
					sb.append("      <B>"
							+ PTUtility.getSystemData().getResourceString(
									"java0011") + "</B>"
							+ PTUtility.Line_Separator);
					sb.append("    </TD>" + PTUtility.Line_Separator);
					sb.append("  </TR>" + PTUtility.Line_Separator);

					// Add the Metrics Title

					sb.append("  <TR>" + PTUtility.Line_Separator);
					sb
							.append("    <TD ALIGN=center VALIGN=center>"
									+ PTUtility.Line_Separator);
					// A new sub-table to draw the metrics
					//
					if (useBorders) {
						sb
								.append("      <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>"
										+ PTUtility.Line_Separator);
					} else {
						sb
								.append("      <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>"
										+ PTUtility.Line_Separator);
					}

					// Add one row per metric
					int mc = metrics.length;
					// Each metric gets one row: an encoded label on the left and a PTReport marker
					// with its parameters on the right.
					for (int m = 0; m < mc; m++) {
						sb.append("        <TR>" + PTUtility.Line_Separator);

						// Retrieve the metric name
						String attrName = csReportMgr.getNodeAttribute(
								metrics[m], "NAME", "METRIC_OPERATION");

						// Retrieve the metric label
						String attrLabel = csReportMgr.getNodeAttribute(
								metrics[m], "LABEL", "METRIC_OPERATION");

						// Retrieve the metric type
						String attrType = csReportMgr.getNodeAttribute(
								metrics[m], "TYPE", "METRIC_OPERATION");

						// Retrieve the operation on the attribute
						String attrValue = csReportMgr.getNodeAttribute(
								metrics[m], "VALUE", "METRIC_OPERATION");

						// Retrieve the data type
						int dataType = csReportMgr.getNodeAttributeNumber(
								metrics[m],
								"DATA_TYPE",
								"METRIC_OPERATION");

						// Retrieve the date unit
						int dateUnit = csReportMgr
								.getNodeAttributeNumber(
										metrics[m],
										"DATE_UNIT",
										"METRIC_OPERATION");

						String attrData = csReportMgr
								.getNodeAttribute(
										metrics[m],
										"ATTRIBUTE_DATA",
										"METRIC_OPERATION");

						String fromDateData = csReportMgr
								.getNodeAttribute(
										metrics[m],
										"FROM_DATE_DATA",
										"METRIC_OPERATION");

						// Validation is given the raw label, so it must run before the label is
						// HTML encoded below.
						csReportMgr.ValidAttributes(attrData, attrLabel);

						// Encode string
						attrLabel = StringUtils.encodeString(attrLabel, "HTML");
						sb
								.append("         <TD WIDTH='50%' ALIGN=right VALIGN=center>"
										+ PTUtility.Line_Separator);
						// With borders, the cell edge separates label from value. Without borders,
						// a colon and a non-breaking space are added, so the label Open renders as
						// "Open:&nbsp;".
						if (useBorders) {
							sb.append("           <B>" + attrLabel + "</B>"
									+ PTUtility.Line_Separator);
						} else {
							sb.append("           <B>" + attrLabel
									+ ":&nbsp;</B>" + PTUtility.Line_Separator);
						}
						sb.append("         </TD>" + PTUtility.Line_Separator);
						sb
								.append("         <TD WIDTH='50%' ALIGN=left VALIGN=center>"
										+ PTUtility.Line_Separator);
						sb
								.append("           <!-- WSLET CODE=PTReport -->"
										+ PTUtility.Line_Separator);
						sb
								.append("           <!-- PARAM NAME="
										+ attrName
										+ " VALUE=\""
										+ attrData + "\" -->"
										+ PTUtility.Line_Separator);
						sb
								.append("           <!-- PARAM NAME="
										+ attrType
										+ " -->"
										+ PTUtility.Line_Separator);

						if (fromDateData != null && fromDateData.length() > 0) {
							sb
									.append("           <!-- PARAM NAME=REPORT_FROM_DATE VALUE=\""
											+ fromDateData
											+ "\" -->"
											+ PTUtility.Line_Separator);
						}

						// REPORT_ATTR_VALUE is always written, with an empty VALUE when the
						// attribute is null or empty. REPORT_FROM_DATE above is left out entirely
						// in that case.
						if (attrValue != null && attrValue.length() > 0) {
							sb
									.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\""
											+ attrValue
											+ "\" -->"
											+ PTUtility.Line_Separator);
						} else {
							sb
									.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->"
											+ PTUtility.Line_Separator);
						}

						// A negative data type drops REPORT_DATATYPE. Only non-negative codes are
						// passed to getDataType for translation.
						if (dataType >= 0) {
							sb
									.append("           <!-- PARAM NAME=REPORT_DATATYPE VALUE=\""
											+ csReportMgr.getDataType(dataType)
											+ "\" -->"
											+ PTUtility.Line_Separator);
						}

						// A negative date unit likewise drops REPORT_DATE_UNITS. Only non-negative
						// codes reach getDateUnit.
						if (dateUnit >= 0) {
							sb
									.append("           <!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\""
											+ csReportMgr.getDateUnit(dateUnit)
											+ "\" -->"
											+ PTUtility.Line_Separator);
						}

						sb.append("           <!-- /WSLET -->"
								+ PTUtility.Line_Separator);
						sb.append("         </TD>" + PTUtility.Line_Separator);

						sb.append("        </TR>" + PTUtility.Line_Separator);
					}

					// End the sub-table
					sb.append("      </TABLE>" + PTUtility.Line_Separator);
					sb.append("    </TD>" + PTUtility.Line_Separator);
					sb.append("  </TR>" + PTUtility.Line_Separator);
				}
				sb.append("</TABLE>" + PTUtility.Line_Separator);

				// Add a <BR> after the sub-table
				sb.append("<BR>" + PTUtility.Line_Separator);
			}

			// End of metrics
			//

			// the column style has well defined attributes down the sub-report

			value = csReportMgr.getSubReportAttributeValue(report, "STYLE");
			// STYLE must not be null here. The match is exact and case-sensitive, and any other
			// style gets no column header row.
			if (value.equals("Column")) {

				// Add the column header

				Node[] attributes = csReportMgr.getSubReportAttributes(report);
				// A null attribute list emits nothing, not even a table. An empty array still
				// emits the table tag and an empty grey row.
				if (attributes != null) {

					// sort attributes
					SortPosition = false;
					// This object is passed as its own comparator, so SortPosition is set just
					// before the sort on every call rather than kept from an earlier use. The
					// header cells below then follow the sorted order of the array.
					Arrays.sort(attributes, this);

					//
					// Draw attributes in a sub-table
					//

					if (useBorders) {
						sb
								.append("      <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>"
										+ PTUtility.Line_Separator);
					} else {
						sb
								.append("      <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>"
										+ PTUtility.Line_Separator);
					}
					sb
							.append("        <TR BGCOLOR='lightgrey'>"
									+ PTUtility.Line_Separator);

					int ac = attributes.length;
					for (int a = 0; a < ac; a++) {
						// Add an attribute
						String attrName = csReportMgr.getNodeAttribute(
								attributes[a], "NAME", "ATTRIBUTES");

						// Column headers are PTString markers carrying the attribute name, one TH
						// per sorted attribute.
						sb
								.append("          <TH ALIGN=left VALIGN=center>"
										+ PTUtility.Line_Separator);
						sb
								.append("            <!-- WSLET CODE=PTString -->"
										+ PTUtility.Line_Separator);
						sb.append("            <!-- PARAM NAME=CCM_STRING"
										+ " VALUE=" + attrName + " -->"
										+ PTUtility.Line_Separator);
						sb.append("            <!-- /WSLET -->"
								+ PTUtility.Line_Separator);
						sb
								.append("          </TH>"
										+ PTUtility.Line_Separator);
					}

					// write the table end tag

					sb.append("        </TR>" + PTUtility.Line_Separator);
				}
			}
		}

		// Write the sub-report header file
		if (!PackageInstaller.WriteFile(createPath + subFileName, sb
				.toString())) {
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0076", createPath + subFileName));
		}
	}

}
