package com.torlavex.cs.report.builder;

import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class ReportMgrHtml implements Comparator, ReportMgrInterface
{
	static final Logger log = Logger.getLogger(ReportMgrHtml.class);
	/**
	 * Starts null, but both methods dereference it without a check, so it must be set before
	 * either is called.
	 */
	private ReportMgr csReportMgr = null;


	/**
	 * @see com.torlavex.cs.report.builder.ReportMgrInterface#CreateSubReportImg(Node, String)
	 */
	public void CreateSubReportImg(Node subNode, String reportName) throws Exception
	{
		// The returned path is joined directly to reportName with nothing added between them. Null
		// means the report directory could not be used, and the method stops before building
		// anything.
		String strFullPath = PackageInstaller.BuildCreatePath(14, false);
		if(strFullPath == null)
		{
			// Bad Report Directory - throw exception
			throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(14, false)));
		}

		// Get the image template
		Node curNode = csReportMgr.getNodeObjectWithin(subNode, "IMAGE_TEMPLATE", "SUB_REPORT");
		// The image template is only checked for presence. The chart nodes are read separately
		// from the sub-report node.
		if(curNode == null)
		{
			throw new Exception(PTUtility.getSystemData().getResourceString("java0078"));
		}

		Node[] images = csReportMgr.getSubReportImageCharts(subNode);

		StringBuilder buff = new StringBuilder("");
		// The report name is written into an HTML comment at the top of every fragment. Both
		// methods start their files this way.
		buff.append("<!-- Report File: " + reportName + " -->");
		buff.append(PTUtility.Line_Separator);
		buff.append(PTUtility.Line_Separator);


		// When there are no charts, the file still holds the header comment, so a fragment exists
		// for every sub-report.
		if (images == null)
		{
			// WriteFile signals failure by returning false, which is turned into an exception
			// naming the full path.
			if (!PackageInstaller.WriteFile(strFullPath + reportName, buff.toString()))
			{
				// Bad Report File Name (Create) - throw exception
				throw new Exception(PTUtility.getSystemData().getResourceString("java0076", strFullPath + reportName));
			}
			return;
		}

		// set table formatting
		buff.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>" + PTUtility.Line_Separator);
		// show the image
		int intNumCharts = images.length;
		int nRec;
		String strLabel = "";
		// A null chart list was handled above. An empty array still reaches this loop and produces
		// a table with no rows.
		for (nRec=0; nRec<intNumCharts; nRec++)
		{
			strLabel = csReportMgr.getNodeAttribute(images[nRec], "TITLE", "CHART");
			String strOn = csReportMgr.getNodeAttribute(images[nRec], "ATTRIBUTE", "CHART");
			String strChart = csReportMgr.getNodeAttribute(images[nRec], "TYPE", "CHART");
			String strWidth = csReportMgr.getNodeAttribute(images[nRec], "WIDTH", "CHART");
			String strHeight = csReportMgr.getNodeAttribute(images[nRec], "HEIGHT", "CHART");
			String strOn2 = csReportMgr.getNodeAttribute(images[nRec], "ATTRIBUTE2", "CHART");
			String strTool = csReportMgr.getNodeAttribute(images[nRec], "TOOL", "CHART");

			// The literal type INVALID is rejected the same way as a missing type.
			if (strChart == null || strChart.length() == 0 || strChart.equalsIgnoreCase("INVALID"))
			{
				log.info("Chart Type is invalid for: " + strLabel);
				throw new Exception(PTUtility.getSystemData().getResourceString("java0079", strLabel));
			}
			if (strOn == null || strOn.length() == 0)
			{
				log.info("Chart Attribute is invalid for: " + strLabel);
				throw new Exception(PTUtility.getSystemData().getResourceString("java0080", strLabel));
			}
			buff.append("  <TR>" + PTUtility.Line_Separator);
			buff.append("    <TD ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);
			// build doc
			buff.append("      <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
			// A non-empty ATTRIBUTE2 switches to the dual-attribute parameters. REPORT_CHART and
			// REPORT_CHART_ON are then left out, so the two forms never appear together.
			if (strOn2 != null && strOn2.length() > 0)
			{
				buff.append("      <!-- PARAM NAME=REPORT_DUAL_ATTR_CHART VALUE=" + strChart + " -->" + PTUtility.Line_Separator);
				buff.append("      <!-- PARAM NAME=REPORT_ATTR_1 VALUE=" + strOn + " -->" + PTUtility.Line_Separator);
				buff.append("      <!-- PARAM NAME=REPORT_ATTR_2 VALUE=" + strOn2 + " -->" + PTUtility.Line_Separator);
			}
			else
			{
				buff.append("      <!-- PARAM NAME=REPORT_CHART VALUE=" + strChart + " -->" + PTUtility.Line_Separator);
				buff.append("      <!-- PARAM NAME=REPORT_CHART_ON VALUE=" + strOn + " -->" + PTUtility.Line_Separator);
			}
			buff.append("      <!-- PARAM NAME=REPORT_CHART_TITLE VALUE=\"" + strLabel + "\" -->" + PTUtility.Line_Separator);
			// WIDTH and HEIGHT are not checked. A null value is written as the text null by string
			// concatenation.
			buff.append("      <!-- PARAM NAME=REPORT_CHART_WIDTH VALUE=" + strWidth + " -->" + PTUtility.Line_Separator);
			buff.append("      <!-- PARAM NAME=REPORT_CHART_HEIGHT VALUE=" + strHeight + " -->" + PTUtility.Line_Separator);
			if (strTool != null && strTool.length() > 0)
			{
				buff.append("      <!-- PARAM NAME=REPORT_CHART_TOOL VALUE=" + strTool + " -->" + PTUtility.Line_Separator);
			}
			buff.append("      <!-- /WSLET -->" + PTUtility.Line_Separator);
			buff.append("      <BR>" + PTUtility.Line_Separator);
			buff.append("    </TD>" + PTUtility.Line_Separator);
			buff.append("  </TR>" + PTUtility.Line_Separator);
		}

		// end the table
		buff.append("</TABLE>" + PTUtility.Line_Separator);
		// add a break
		buff.append("<BR>" + PTUtility.Line_Separator);
		// The file is written only after every chart has passed its checks. A bad chart therefore
		// throws before anything is written, and no partial fragment is left behind.
		if (!PackageInstaller.WriteFile(strFullPath + reportName, buff.toString()))
		{
			// Bad Report File Name (Create) - throw exception
			throw new Exception(PTUtility.getSystemData().getResourceString("java0076", strFullPath + reportName));
		}
	}

	/**
	 * @see com.torlavex.cs.report.builder.ReportMgrInterface#CreateSubReportFtr(Node, String, int, boolean, int)
	 */
	public void CreateSubReportFtr(Node subNode, String reportName, int nReportNumber, boolean isLast, int nMatches) throws Exception
	{
		String strFullPath = PackageInstaller.BuildCreatePath(14, false);
		if(strFullPath == null)
		{
			// Bad Report Directory - throw exception
			throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(14, false)));
		}

		// Get the footer template
		Node footerTemplate = csReportMgr.getNodeObjectWithin(subNode, "FOOTER_TEMPLATE", "SUB_REPORT");
		// Both templates must exist before any output is built. A missing one throws, and no file
		// is written.
		if(footerTemplate == null)
		{
			throw new Exception(PTUtility.getSystemData().getResourceString("java0082"));
		}

		Node attrTemplate = csReportMgr.getNodeObjectWithin(subNode, "ATTR_TEMPLATE", "SUB_REPORT");
		if(attrTemplate == null)
		{
			throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));
		}

		// USE_BORDER comes from the attribute template, not the footer template. It decides both
		// the border of the metrics table and whether each metric label ends in a colon.
		boolean useBorder = csReportMgr.getNodeAttributeBool(attrTemplate, "USE_BORDER", "ATTR_TEMPLATE");
		
		StringBuilder buff = new StringBuilder("");
		buff.append("<!-- Report File: " + reportName + " -->");
		buff.append(PTUtility.Line_Separator);
		buff.append(PTUtility.Line_Separator);

		String type = csReportMgr.getSubReportAttributeValue(subNode, "STYLE");
		// Only the exact, case-sensitive value Column closes the list table that the column layout
		// left open.
		if (type.equals("Column"))
		{
			// if we are creating a list report close the list table
			buff.append("      </TABLE>" + PTUtility.Line_Separator);
		}

		// Add the page footer to the file
		buff.append("      <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>" + PTUtility.Line_Separator);
		// One flag is reused for each footer option. The rows always appear in this fixed order:
		// title, count, date, report name, query name, query string. Any option left off simply
		// omits its row.
		boolean useSomething = false;

		// Add the title of the report to the file
		useSomething = csReportMgr.getNodeAttributeBool(footerTemplate, "USE_TITLE", "FOOTER_TEMPLATE");
		if(useSomething)
		{
			buff.append("        <TR>" + PTUtility.Line_Separator);
			buff.append("          <TD WIDTH='20%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
			buff.append("            <B>" + PTUtility.getSystemData().getResourceString("lbl00082") + "&nbsp;</B>" + PTUtility.Line_Separator);
			buff.append("          </TD>" + PTUtility.Line_Separator);
			buff.append("          <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
			buff.append("            <B>" + PTUtility.Line_Separator);
			buff.append("              <FONT COLOR=blue>" + PTUtility.Line_Separator);
			buff.append("                <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
			buff.append("                <!-- PARAM NAME=REPORT_TITLE -->" + PTUtility.Line_Separator);
			buff.append("                <!-- /WSLET -->" + PTUtility.Line_Separator);
			buff.append("              </FONT>" + PTUtility.Line_Separator);
			buff.append("            </B>" + PTUtility.Line_Separator);
			buff.append("        \t </TD>" + PTUtility.Line_Separator);
			buff.append("        </TR>" + PTUtility.Line_Separator);
		}

		// Add the number of items found to the file
		useSomething = csReportMgr.getNodeAttributeBool(footerTemplate, "USE_COUNT", "FOOTER_TEMPLATE");
		if(useSomething)
		{
			buff.append("        <TR>" + PTUtility.Line_Separator);
			buff.append("          <TD WIDTH='20%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
			buff.append("            <B>" + PTUtility.getSystemData().getResourceString("lbl00149") + "&nbsp;</B>" + PTUtility.Line_Separator);
			buff.append("          </TD>" + PTUtility.Line_Separator);
			buff.append("          <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
			buff.append("            <B>" + PTUtility.Line_Separator);
			buff.append("              <FONT COLOR=blue>" + PTUtility.Line_Separator);
			buff.append("                <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
			buff.append("                <!-- PARAM NAME=REPORT_COUNT -->" + PTUtility.Line_Separator);
			buff.append("                <!-- /WSLET -->" + PTUtility.Line_Separator);
			buff.append("              </FONT>" + PTUtility.Line_Separator);
			buff.append("            </B>" + PTUtility.Line_Separator);
			buff.append("        \t </TD>" + PTUtility.Line_Separator);
			buff.append("        </TR>" + PTUtility.Line_Separator);
		}

		// Add date of report run to the file
		useSomething = csReportMgr.getNodeAttributeBool(footerTemplate, "USE_DATE", "FOOTER_TEMPLATE");
		if(useSomething)
		{
			buff.append("        <TR>" + PTUtility.Line_Separator);
			buff.append("          <TD WIDTH='20%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
			buff.append("            <B>" + PTUtility.getSystemData().getResourceString("lbl00143") + "&nbsp;</B>" + PTUtility.Line_Separator);
			buff.append("          </TD>" + PTUtility.Line_Separator);
			buff.append("          <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
			buff.append("            <B>" + PTUtility.Line_Separator);
			buff.append("              <FONT COLOR=blue>" + PTUtility.Line_Separator);
			buff.append("                <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
			buff.append("                <!-- PARAM NAME=REPORT_DATE -->" + PTUtility.Line_Separator);
			buff.append("                <!-- /WSLET -->" + PTUtility.Line_Separator);
			buff.append("              </FONT>" + PTUtility.Line_Separator);
			buff.append("            </B>" + PTUtility.Line_Separator);
			buff.append("        \t </TD>" + PTUtility.Line_Separator);
			buff.append("        </TR>" + PTUtility.Line_Separator);
		}

		// Add the report name to the file
		useSomething = csReportMgr.getNodeAttributeBool(footerTemplate, "USE_REPORT_NAME", "FOOTER_TEMPLATE");
		if(useSomething)
		{
			buff.append("        <TR>" + PTUtility.Line_Separator);
			buff.append("          <TD WIDTH='20%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
			buff.append("            <B>" + PTUtility.getSystemData().getResourceString("lbl00147") + "&nbsp;</B>" + PTUtility.Line_Separator);
			buff.append("          </TD>" + PTUtility.Line_Separator);
			buff.append("          <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
			buff.append("            <B>" + PTUtility.Line_Separator);
			buff.append("              <FONT COLOR=blue>" + PTUtility.Line_Separator);
			buff.append("                <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
			buff.append("                <!-- PARAM NAME=REPORT_REPORTNAME -->" + PTUtility.Line_Separator);
			buff.append("                <!-- /WSLET -->" + PTUtility.Line_Separator);
			buff.append("              </FONT>" + PTUtility.Line_Separator);
			buff.append("            </B>" + PTUtility.Line_Separator);
			buff.append("        \t </TD>" + PTUtility.Line_Separator);
			buff.append("        </TR>" + PTUtility.Line_Separator);
		}

		// Add the query name to the file
		useSomething = csReportMgr.getNodeAttributeBool(footerTemplate, "USE_QUERY_NAME", "FOOTER_TEMPLATE");
		if(useSomething)
		{
			buff.append("        <TR>" + PTUtility.Line_Separator);
			buff.append("          <TD WIDTH='20%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
			buff.append("            <B>" + PTUtility.getSystemData().getResourceString("lbl00148") + "&nbsp;</B>" + PTUtility.Line_Separator);
			buff.append("          </TD>" + PTUtility.Line_Separator);
			buff.append("          <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
			buff.append("            <B>" + PTUtility.Line_Separator);
			buff.append("              <FONT COLOR=blue>" + PTUtility.Line_Separator);
			buff.append("                <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
			buff.append("                <!-- PARAM NAME=REPORT_QUERYNAME -->" + PTUtility.Line_Separator);
			buff.append("                <!-- /WSLET -->" + PTUtility.Line_Separator);
			buff.append("              </FONT>" + PTUtility.Line_Separator);
			buff.append("            </B>" + PTUtility.Line_Separator);
			buff.append("        \t </TD>" + PTUtility.Line_Separator);
			buff.append("        </TR>" + PTUtility.Line_Separator);
		}

		// Add the query string to the file
		useSomething = csReportMgr.getNodeAttributeBool(footerTemplate, "USE_QUERY_STRING", "FOOTER_TEMPLATE");
		if(useSomething)
		{
			buff.append("        <TR>" + PTUtility.Line_Separator);
			buff.append("          <TD WIDTH='20%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
			// This label alone gets a colon appended here. The other footer labels are used
			// exactly as the resource text gives them.
			buff.append("            <B>" + PTUtility.getSystemData().getResourceString("lbl00169") + ":&nbsp;</B>" + PTUtility.Line_Separator);
			buff.append("          </TD>" + PTUtility.Line_Separator);
			buff.append("          <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
			buff.append("            <B>" + PTUtility.Line_Separator);
			buff.append("              <FONT COLOR=blue>" + PTUtility.Line_Separator);
			buff.append("                <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
			buff.append("                <!-- PARAM NAME=REPORT_QUERYSTRING -->" + PTUtility.Line_Separator);
			buff.append("                <!-- /WSLET -->" + PTUtility.Line_Separator);
			buff.append("              </FONT>" + PTUtility.Line_Separator);
			buff.append("            </B>" + PTUtility.Line_Separator);
			buff.append("        \t </TD>" + PTUtility.Line_Separator);
			buff.append("        </TR>" + PTUtility.Line_Separator);
		}
		// close the table
		buff.append("      </TABLE>" + PTUtility.Line_Separator);
		// close the cell
		buff.append("    </TD>" + PTUtility.Line_Separator);
		// close the row
		buff.append("  </TR>" + PTUtility.Line_Separator);
		buff.append("</TABLE>" + PTUtility.Line_Separator);
		buff.append("<BR>" + PTUtility.Line_Separator);

		// Retrieve the metric operations for the report
		Node[] durations = csReportMgr.getReportMetrics(footerTemplate, "HEADER_TEMPLATE");
		// A null list and an empty list both mean no metrics section at all, not even its heading.
		if (durations != null && durations.length > 0)
		{
			buff.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>" + PTUtility.Line_Separator);
			buff.append("  <TR>" + PTUtility.Line_Separator);
			buff.append("    <TD ALIGN=left VALIGN=center BGCOLOR='lightgrey'>" + PTUtility.Line_Separator);
			buff.append("      <B>" + PTUtility.getSystemData().getResourceString("java0011") + "</B>" + PTUtility.Line_Separator);
			buff.append("    </TD>" + PTUtility.Line_Separator);
			buff.append("  </TR>" + PTUtility.Line_Separator);
			buff.append("  <TR>" + PTUtility.Line_Separator);
			buff.append("    <TD ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);
			if (useBorder)
			{
				buff.append("      <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>" + PTUtility.Line_Separator);
			}
			else
			{
				buff.append("      <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>" + PTUtility.Line_Separator);
			}

			int nNumConditions = durations.length;
			int nRec;
			int dataTypeNo;
			int dateUnitNo;
			for (nRec=0; nRec<nNumConditions; nRec++)
			{
				buff.append("        <TR>" + PTUtility.Line_Separator);
				// make table
				String strName = csReportMgr.getNodeAttribute(durations[nRec], "NAME", "METRIC_OPERATION");
				String strText = csReportMgr.getNodeAttribute(durations[nRec], "LABEL", "METRIC_OPERATION");
				String strOp = csReportMgr.getNodeAttribute(durations[nRec], "TYPE", "METRIC_OPERATION");
				String strVal = csReportMgr.getNodeAttribute(durations[nRec], "VALUE", "METRIC_OPERATION");
				dataTypeNo = csReportMgr.getNodeAttributeNumber(durations[nRec], "DATA_TYPE", "METRIC_OPERATION");
				dateUnitNo = csReportMgr.getNodeAttributeNumber(durations[nRec], "DATE_UNIT", "METRIC_OPERATION");
				String strAttr = csReportMgr.getNodeAttribute(durations[nRec], "ATTRIBUTE_DATA", "METRIC_OPERATION");
				String strFrom = csReportMgr.getNodeAttribute(durations[nRec], "FROM_DATE_DATA", "METRIC_OPERATION");

				// This runs for every metric before its row is built. If it throws, the method
				// stops and the file is not written.
				csReportMgr.ValidAttributes(strAttr, strText);
				// The label is encoded for HTML because it is shown as visible cell text.
				String encodedtext = StringUtils.encodeString(strText, "HTML");
					
				// name label
				buff.append("         <TD WIDTH='50%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
				if (useBorder)
				{
					buff.append("           <B>" + encodedtext + "</B>" + PTUtility.Line_Separator);
				}
				else
				{
					// Without a border, a colon and a non-breaking space separate the label from
					// its value. With a border, the cell edge does that.
					buff.append("           <B>" + encodedtext + ":&nbsp;</B>" + PTUtility.Line_Separator);
				}
				buff.append("         </TD>" + PTUtility.Line_Separator);
				// name label value
				buff.append("         <TD WIDTH='50%' ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
				buff.append("           <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
				// NAME and TYPE are used directly as parameter names. The attribute data becomes
				// the value of the NAME parameter, while TYPE is written as a parameter with no
				// value.
				buff.append("           <!-- PARAM NAME=" + strName + " VALUE=\"" + strAttr + "\" -->" + PTUtility.Line_Separator);
				buff.append("           <!-- PARAM NAME=" + strOp + " -->" + PTUtility.Line_Separator);
				if (strFrom != null && strFrom.length() > 0)
				{
					buff.append("           <!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" + strFrom + "\" -->" + PTUtility.Line_Separator);
				}
				// REPORT_ATTR_VALUE is always written, with an empty quoted value when VALUE is
				// missing, so every metric block carries it.
				if (strVal != null && strVal.length() > 0)
				{
					buff.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" + strVal + "\" -->" + PTUtility.Line_Separator);
				}
				else
				{
					buff.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->" + PTUtility.Line_Separator);
				}
				// A negative number means the data type or date unit is absent, and its parameter
				// is skipped. Zero and above are passed to the lookup.
				if (dataTypeNo >= 0)
					buff.append("           <!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" + csReportMgr.getDataType(dataTypeNo) + "\" -->" + PTUtility.Line_Separator);
				if (dateUnitNo >= 0)
					buff.append("           <!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\"" + csReportMgr.getDateUnit(dateUnitNo) + "\" -->" + PTUtility.Line_Separator);
				buff.append("           <!-- /WSLET -->" + PTUtility.Line_Separator);
				buff.append("         </TD>" + PTUtility.Line_Separator);
				buff.append("        </TR>" + PTUtility.Line_Separator);
			}
			// end the table
			buff.append("      </TABLE>" + PTUtility.Line_Separator);
			// end the cell
			buff.append("    </TD>" + PTUtility.Line_Separator);
			// end the row
			buff.append("  </TR>" + PTUtility.Line_Separator);
			buff.append("</TABLE>" + PTUtility.Line_Separator);
			// add a break
			buff.append("<BR>" + PTUtility.Line_Separator);
		}
		// A cell and row left open further out are closed only for the last sub-report. Earlier
		// sub-reports keep them open so the next fragment can continue inside them.
		if (isLast)
		{
			// close the cell
			buff.append("</TD>" + PTUtility.Line_Separator);
			// close the row
			buff.append("</TR>" + PTUtility.Line_Separator);
		}
		// The whole footer is built in memory and written in one call, so a failure at any earlier
		// step leaves no new footer file.
		if (!PackageInstaller.WriteFile(strFullPath + reportName, buff.toString()))
		{
			// Bad Report File Name (Create) - throw exception
			throw new Exception(PTUtility.getSystemData().getResourceString("java0076", strFullPath + reportName));
		}
	}
}
