package com.torlavex.cs.report.builder;

import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.util.Arrays;
import java.util.Comparator;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Writes the main report page as HTML with embedded WSLET comment blocks. It also serves as the
 * Comparator used to order the attribute nodes.
 */
public class ReportMgrHtml implements Comparator,ReportMgrInterface
{
	private boolean SortPosition = false;
	/**
	 * This must be set before CreateMainReportAttr is called, because nearly every step goes
	 * through it.
	 */
	private ReportMgr csReportMgr = null;

	/** Creates main_report file in HTML language */
	@Override
	public void CreateMainReportAttr(Document ReportDoc, String CreateFileName)throws Exception
	{
		// The directory and file name are joined by plain concatenation, so any separator must
		// already be at the end of the path.
		String strFilePath = PackageInstaller.BuildCreatePath(14, false);
		if(strFilePath == null)
		{
			throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(14, false)));
		}

		Node MainReportNode = csReportMgr.getMainReportNode(ReportDoc);

		Node MainReportAttributeNode = csReportMgr.getNodeObjectWithin(MainReportNode, "ATTR_TEMPLATE", "MAIN_REPORT");
		if(MainReportAttributeNode == null)
		{
			throw new Exception (PTUtility.getSystemData().getResourceString("java0075"));
		}
		// Compares exactly with "Column", so case matters. Every other STYLE value gives a row
		// report.
		boolean bColumnRpt = csReportMgr.getMainReportAttributeValue(ReportDoc, "STYLE").equals("Column");
		Node MainReportAttributes[] = csReportMgr.getMainReportAttributes(ReportDoc);
		int iNumCols = 2;
		int iColCount = csReportMgr.getNodeAttributeNumber(MainReportAttributeNode, "COLUMN_COUNT", "ATTR_TEMPLATE");
		// A count of zero or less keeps the default of 2 columns.
		if (iColCount > 0)
		{
			iNumCols = iColCount;
		}
		String strTableLbl = " ";
		String strTableValue = " ";
		// Each column is a label cell plus a value cell. One pair of widths should sum to 100 /
		// iNumCols. For 2 columns that is 15 + 35 = 50, and for 4 columns 10 + 15 = 25. Three
		// columns give 3 * (14 + 19) = 99. Above 4 columns no width is set.
		if (iNumCols == 1) {
			strTableLbl = " WIDTH='15%' ";
			strTableValue = " WIDTH='85%' ";
		}else if (iNumCols == 2) {
			strTableLbl = " WIDTH='15%' ";
			strTableValue = " WIDTH='35%' ";
		}else if (iNumCols == 3) {
			strTableLbl = " WIDTH='14%' ";
			strTableValue = " WIDTH='19%' ";
		}else if (iNumCols == 4) {
			strTableLbl = " WIDTH='10%' ";
			strTableValue = " WIDTH='15%' ";
		}
		StringBuilder strBuff = new StringBuilder("");

		strBuff.append("<!-- Report File: " + CreateFileName + " -->");
		strBuff.append(PTUtility.Line_Separator);
		strBuff.append(PTUtility.Line_Separator);

		//If there are no attributes, write a file holding only the header.
		if (MainReportAttributes == null)
		{
			// The header comment is written on its own here, with no table or metrics.
			if(!PackageInstaller.WriteFile(strFilePath+CreateFileName,strBuff.toString()))
			{
				throw new Exception(PTUtility.getSystemData().getResourceString("java0076", strFilePath+CreateFileName) );
			}
			return;
		}


		//Sort the attributes with this class's comparator.
		SortPosition = false;
		// Arrays.sort calls back into this object's compare, so any field that compare reads must
		// be set before the sort.
		Arrays.sort(MainReportAttributes, this);
		int i = 0;

		boolean bUseBorder = csReportMgr.getNodeAttributeBool(MainReportAttributeNode, "USE_BORDER", "ATTR_TEMPLATE");
		boolean bUseBulkOp = csReportMgr.getNodeAttributeBool(MainReportAttributeNode, "USE_BULK_OP", "ATTR_TEMPLATE");

		//A row report opens a table; a column report opens a single row.
		if (!bColumnRpt)
		{
			if (bUseBorder)
			{
				strBuff.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>"+PTUtility.Line_Separator);
			}
			else
			{
				strBuff.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>"+PTUtility.Line_Separator);
			}
		}else
		{
	    // A column report opens no TABLE here. The output is a single row of cells, one per
	    // attribute, marked by these comments.
	    strBuff.append("<!-- COLUMN_REPORT -->"+PTUtility.Line_Separator);
			if (bUseBorder)
			{
				strBuff.append("<!-- BORDER -->"+PTUtility.Line_Separator);
			}

			strBuff.append("<TR>"+PTUtility.Line_Separator);
		}
		String strReportType = csReportMgr.getMainReportAttributeValue(ReportDoc, "TYPE");

//If it is a Change Request with bulk operations, place the selection checkbox across the top of the page.
		if (!bColumnRpt)
		{
			// Only row reports get this bar. It spans iNumCols * 2 cells to cover the whole table.
			// Column reports have no full-width row.
			if (strReportType.equals("CHANGE_REQUEST") && bUseBulkOp)
			{
				strBuff.append("  <TR>"+PTUtility.Line_Separator);
				strBuff.append("    <TD COLSPAN=" + Integer.toString((iNumCols * 2)) + " ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
				strBuff.append("      <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1 BGCOLOR='lightgrey'>"+PTUtility.Line_Separator);
				strBuff.append("        <TR>"+PTUtility.Line_Separator);
				strBuff.append("          <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
				strBuff.append("            <!-- WSLET CODE=PTReport -->" +PTUtility.Line_Separator);
				strBuff.append("            <!-- PARAM NAME=REPORT_CHECKBOX VALUE='Selection Set Operation' -->"+PTUtility.Line_Separator);
				strBuff.append("            <!-- /WSLET -->"+PTUtility.Line_Separator);
				strBuff.append("          </TD>"+PTUtility.Line_Separator);
				strBuff.append("        </TR>"+PTUtility.Line_Separator);
				strBuff.append("      </TABLE>"+PTUtility.Line_Separator);
				strBuff.append("    </TD>"+PTUtility.Line_Separator);
				strBuff.append("  </TR>"+PTUtility.Line_Separator);
			}
		}

		// Iterate over the number of attributes that we have found.
		int dMaxLength = MainReportAttributes.length;
		// The inner row loop also advances i, so one outer pass can use up several attributes.
		for (i = 0; i < dMaxLength; i++)
		{
			String strAttr = csReportMgr.getNodeAttribute(MainReportAttributes[i], "NAME", "ATTRIBUTES");

			//In the case of a Column Report each column or {LINE} will be a field.
			//DO NOT print them out as traditional HTML TAGS.
			if (bColumnRpt)
			{
				// In a column report {LINE} and {BLANK} both become one empty cell. No rule is
				// drawn.
				if (strAttr.equals("{LINE}"))
				{
					strBuff.append("    <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
					strBuff.append("      &nbsp;"+PTUtility.Line_Separator);
					strBuff.append("    </TD>"+PTUtility.Line_Separator);
				}else if (strAttr.equals("{BLANK}"))
				{
					strBuff.append("    <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
					strBuff.append("      &nbsp;"+PTUtility.Line_Separator);
					strBuff.append("    </TD>"+PTUtility.Line_Separator);
				}else
				{
					strBuff.append("    <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
					strBuff.append(getAttributeData(strAttr, strReportType, bUseBulkOp, bUseBorder, bColumnRpt));
					strBuff.append("    </TD>"+PTUtility.Line_Separator);
				}
				continue;
			}

			// SPAN is read only for row reports. Column reports never use it.
			boolean bSpan = csReportMgr.getNodeAttributeBool(MainReportAttributes[i], "SPAN", "ATTRIBUTES");

			strBuff.append("  <TR>"+PTUtility.Line_Separator);
			if (strAttr.equals("{LINE}"))
			{
				// A {LINE} always takes the whole row, whatever its SPAN setting. With 3 columns
				// the rule spans 6 cells.
				strBuff.append("    <TD COLSPAN=" + Integer.toString((iNumCols * 2)) + " ALIGN=center VALIGN=center>"+PTUtility.Line_Separator);
				strBuff.append("      <HR>"+PTUtility.Line_Separator);
				strBuff.append("    </TD>"+PTUtility.Line_Separator);
				strBuff.append("  </TR>"+PTUtility.Line_Separator);
			}else
			{
				if (bSpan)
				{
					if (strAttr.equals("{BLANK}"))
					{
						strBuff.append("    <TD" + strTableLbl + "ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);
						strBuff.append("      &nbsp;"+PTUtility.Line_Separator);
						strBuff.append("    </TD>"+PTUtility.Line_Separator);
						// A spanning row has one label cell, and its value cell takes the other 2n
						// - 1 cells. With 3 columns that is 5.
						strBuff.append("    <TD COLSPAN=" + Integer.toString((iNumCols * 2)-1) + " ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
						strBuff.append("      &nbsp;"+PTUtility.Line_Separator);
						strBuff.append("    </TD>"+PTUtility.Line_Separator);
					}else
					{
						strBuff.append("    <TD" + strTableLbl + "ALIGN=right VALIGN=top>"+PTUtility.Line_Separator);
						strBuff.append("      <B>"+PTUtility.Line_Separator);
						strBuff.append("      <!-- WSLET CODE=PTString -->"+PTUtility.Line_Separator);
						strBuff.append("      <!-- PARAM NAME=CCM_STRING VALUE="+strAttr+" -->"+PTUtility.Line_Separator);
						if (bUseBorder)
						{
							strBuff.append("      <!-- /WSLET -->"+PTUtility.Line_Separator);
						}else
						{
							// The trailing colon is added only when there is no border.
							strBuff.append("      <!-- /WSLET -->:&nbsp;"+PTUtility.Line_Separator);
						}
						strBuff.append("      </B>"+PTUtility.Line_Separator);
						strBuff.append("    </TD>"+PTUtility.Line_Separator);
						strBuff.append("    <TD COLSPAN=" + Integer.toString((iNumCols * 2)-1) + " ALIGN=left VALIGN=top>"+PTUtility.Line_Separator);
						strBuff.append(getAttributeData(strAttr, strReportType, bUseBulkOp, bUseBorder, bColumnRpt));
						strBuff.append("    </TD>"+PTUtility.Line_Separator);
					}
					strBuff.append("  </TR>"+PTUtility.Line_Separator);
				}else
				{
					// Fill the row with up to iNumCols label/value pairs; a spanning or {LINE}
					// attribute ends the row early and is handled again on the next pass.
					for (int x = 0; x < iNumCols; x++)
					{
						if (i < dMaxLength)
						{
							// At x == 0 this is the attribute that chose this branch, so it is
							// neither spanning nor {LINE}. The test only fires for attributes
							// pulled into the row at later positions.
							if (bSpan || strAttr.equals("{LINE}"))
							{
								// Step back one so the outer loop's i++ lands on this spanning or
								// {LINE} attribute again, and it gets its own row on the next
								// pass. With 2 columns and attributes A, S (spanning), B: A fills
								// the first pair, S is seen at x == 1 and pads that pair, then S
								// is drawn as a full row.
								i--;
								for (; x < iNumCols; x++)
								{
									strBuff.append("    <TD"+strTableLbl+"ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);
									strBuff.append("      &nbsp;"+PTUtility.Line_Separator);
									strBuff.append("    </TD>"+PTUtility.Line_Separator);
									strBuff.append("    <TD"+strTableValue+"ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
									strBuff.append("      &nbsp;"+PTUtility.Line_Separator);
									strBuff.append("    </TD>"+PTUtility.Line_Separator);
								}
								break;
							}else if (strAttr.equals("{BLANK}"))
							{
								strBuff.append("    <TD" + strTableLbl + "ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);
								strBuff.append("      &nbsp;"+PTUtility.Line_Separator);
								strBuff.append("    </TD>"+PTUtility.Line_Separator);
								strBuff.append("    <TD" + strTableValue + "ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
								strBuff.append("      &nbsp;"+PTUtility.Line_Separator);
								strBuff.append("    </TD>"+PTUtility.Line_Separator);
							}else
							{
								strBuff.append("    <TD" + strTableLbl + "ALIGN=right VALIGN=top>"+PTUtility.Line_Separator);
								strBuff.append("      <B>"+PTUtility.Line_Separator);
								strBuff.append("      <!-- WSLET CODE=PTString -->"+PTUtility.Line_Separator);
								strBuff.append("      <!-- PARAM NAME=CCM_STRING VALUE="+strAttr+" -->"+PTUtility.Line_Separator);
								if (bUseBorder)
								{
									strBuff.append("      <!-- /WSLET -->"+PTUtility.Line_Separator);
								}else
								{
									strBuff.append("      <!-- /WSLET -->:&nbsp;"+PTUtility.Line_Separator);
								}
								strBuff.append("      </B>"+PTUtility.Line_Separator);
								strBuff.append("    </TD>"+PTUtility.Line_Separator);
								strBuff.append("    <TD" + strTableValue + "ALIGN=left VALIGN=top>"+PTUtility.Line_Separator);
								strBuff.append(getAttributeData(strAttr, strReportType, bUseBulkOp, bUseBorder, bColumnRpt));
								strBuff.append("    </TD>"+PTUtility.Line_Separator);
							}
							// Advance only between pairs. On the last pair the outer loop's i++
							// moves past the attribute, so incrementing here as well would skip
							// one.
							if (x != (iNumCols - 1))
							{
								i++;
							}
							if (i < dMaxLength)
							{
								strAttr = csReportMgr.getNodeAttribute(MainReportAttributes[i], "NAME", "ATTRIBUTES");
								bSpan = csReportMgr.getNodeAttributeBool(MainReportAttributes[i], "SPAN", "ATTRIBUTES");
							}
						}else
						{
							// Reached when the attributes run out part way through a row. Empty
							// pairs keep every row at iNumCols * 2 cells. The outer i++ then takes
							// i past dMaxLength and ends the loop.
							strBuff.append("    <TD"+strTableLbl+"ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);
							strBuff.append("      &nbsp;"+PTUtility.Line_Separator);
							strBuff.append("    </TD>"+PTUtility.Line_Separator);
							strBuff.append("    <TD"+strTableValue+"ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
							strBuff.append("      &nbsp;"+PTUtility.Line_Separator);
							strBuff.append("    </TD>"+PTUtility.Line_Separator);
						}
					}
					strBuff.append("  </TR>"+PTUtility.Line_Separator);
				}
			}
		}
		if (!bColumnRpt)
		{
			strBuff.append("</TABLE>"+PTUtility.Line_Separator);
		}else
		{
			// The attribute row is closed before any metrics or sub reports, so each of those
			// blocks starts a row of its own.
			strBuff.append("</TR>"+PTUtility.Line_Separator);
		}

		//Write the metrics table, with one WSLET for each metric operation.
		Node MetricsOpNodes[] = csReportMgr.getReportMetrics(MainReportAttributeNode, "ATTR_TEMPLATE");
		if ((MetricsOpNodes != null) && (MetricsOpNodes.length > 0))
		{
			if (bColumnRpt)
			{
				strBuff.append("<TR>" + PTUtility.Line_Separator);
				// Column reports nest each added block in a new row whose cell spans one column
				// per attribute. This matches the one-cell-per-attribute row written above.
				strBuff.append("<TD COLSPAN=" + Integer.toString((MainReportAttributes.length)) + " ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);
			}
			strBuff.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>"+PTUtility.Line_Separator);
			strBuff.append("  <TR>"+PTUtility.Line_Separator);
			strBuff.append("    <TD ALIGN=left VALIGN=center BGCOLOR='lightgrey'>"+PTUtility.Line_Separator);
			strBuff.append("      <B>"+PTUtility.getSystemData().getResourceString("java0011")+"</B>"+PTUtility.Line_Separator);
			strBuff.append("    </TD>"+PTUtility.Line_Separator);
			strBuff.append("  </TR>"+PTUtility.Line_Separator);
			strBuff.append("  <TR>"+PTUtility.Line_Separator);
			strBuff.append("    <TD ALIGN=center VALIGN=center>"+PTUtility.Line_Separator);

			if (bUseBorder)
			{
				strBuff.append("      <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>"+PTUtility.Line_Separator);
			}else
			{
				strBuff.append("      <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>"+PTUtility.Line_Separator);
			}

			int OperationLength = MetricsOpNodes.length;
			for (i = 0; i < OperationLength; i++)
			{
				strBuff.append("        <TR>"+PTUtility.Line_Separator);
				String strOpName		  =	csReportMgr.getNodeAttribute(MetricsOpNodes[i], "NAME", "METRIC_OPERATION");
				String strOpLabel		 =	csReportMgr.getNodeAttribute(MetricsOpNodes[i], "LABEL", "METRIC_OPERATION");
				String strOpType		  =	csReportMgr.getNodeAttribute(MetricsOpNodes[i], "TYPE", "METRIC_OPERATION");
				String strOpValueData	 =	csReportMgr.getNodeAttribute(MetricsOpNodes[i], "VALUE", "METRIC_OPERATION");
				int iDataType			 =	csReportMgr.getNodeAttributeNumber(MetricsOpNodes[i], "DATA_TYPE", "METRIC_OPERATION");
				int iDateUnit			 =	csReportMgr.getNodeAttributeNumber(MetricsOpNodes[i], "DATE_UNIT", "METRIC_OPERATION");
				String strOpAttributeData =	csReportMgr.getNodeAttribute(MetricsOpNodes[i], "ATTRIBUTE_DATA", "METRIC_OPERATION");
				String strOpToDateData	=	 csReportMgr.getNodeAttribute(MetricsOpNodes[i], "TO_DATE_DATA", "METRIC_OPERATION");
				String strOpFromDateData  =	csReportMgr.getNodeAttribute(MetricsOpNodes[i], "FROM_DATE_DATA", "METRIC_OPERATION");

// Make sure that the attributes that are seen in here are valid
				csReportMgr.ValidAttributes(strOpAttributeData, strOpLabel);
				// The label is validated in its raw form and HTML-encoded only afterwards, for
				// output.
				strOpLabel = StringUtils.encodeString(strOpLabel, "HTML");
				strBuff.append("         <TD WIDTH='50%' ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);

				if (bUseBorder)
				{
					strBuff.append("           <B>"+strOpLabel+"</B>"+PTUtility.Line_Separator);
				}else
				{
					strBuff.append("           <B>"+strOpLabel+":&nbsp;</B>"+PTUtility.Line_Separator);
				}
				strBuff.append("         </TD>"+PTUtility.Line_Separator);
				strBuff.append("         <TD WIDTH='50%' ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
				//Now embed the parameters.
				strBuff.append("           <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
				strBuff.append("           <!-- PARAM NAME="+strOpName+" VALUE=\""+strOpAttributeData+"\" -->"+PTUtility.Line_Separator);
				// The operation type becomes a parameter name with no value.
				strBuff.append("           <!-- PARAM NAME="+strOpType+" -->"+PTUtility.Line_Separator);
				if ((strOpToDateData != null) && (strOpToDateData.length() > 0))
				{
					strBuff.append("           <!-- PARAM NAME=REPORT_TO_DATE VALUE=\""+strOpToDateData+"\" -->"+PTUtility.Line_Separator);
				}
				if ((strOpFromDateData != null) && (strOpFromDateData.length() > 0))
				{
					strBuff.append("           <!-- PARAM NAME=REPORT_FROM_DATE VALUE=\""+strOpFromDateData+"\" -->"+PTUtility.Line_Separator);
				}
				if ((strOpValueData != null) && (strOpValueData.length() > 0))
				{
					strBuff.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\""+strOpValueData+"\" -->"+PTUtility.Line_Separator);
				}else
				{
					// REPORT_ATTR_VALUE is always written, with an empty value when none is set.
					strBuff.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->"+PTUtility.Line_Separator);
				}
				// A negative DATA_TYPE or DATE_UNIT leaves that parameter out.
				if (iDataType >= 0)
				{
					strBuff.append("           <!-- PARAM NAME=REPORT_DATATYPE VALUE=\""+csReportMgr.getDataType(iDataType)+"\" -->"+PTUtility.Line_Separator);
				}
				if (iDateUnit >= 0)
				{
					strBuff.append("           <!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\""+csReportMgr.getDateUnit(iDateUnit)+"\" -->"+PTUtility.Line_Separator);
				}
				strBuff.append("           <!-- /WSLET -->"+PTUtility.Line_Separator);
				strBuff.append("         </TD>"+PTUtility.Line_Separator);
				strBuff.append("        </TR>"+PTUtility.Line_Separator);
			}
			strBuff.append("      </TABLE>"+PTUtility.Line_Separator);
			strBuff.append("    </TD>"+PTUtility.Line_Separator);
			strBuff.append("  </TR>"+PTUtility.Line_Separator);
			strBuff.append("</TABLE>"+PTUtility.Line_Separator);
			if (bColumnRpt)
			{
				strBuff.append("</TD>" + PTUtility.Line_Separator);
				strBuff.append("</TR>" + PTUtility.Line_Separator);
			}
		}

		// Now place the embedded sub reports in the main_report.
		Node AddtitionalSubReport[] = csReportMgr.getRunReports(MainReportAttributeNode, "ATTR_TEMPLATE");
		if ((AddtitionalSubReport != null) && (AddtitionalSubReport.length > 0))
		{

			int dIndex = AddtitionalSubReport.length;
			for (i = 0; i < dIndex; i++)
			{
				String strReportName = csReportMgr.getNodeAttribute(AddtitionalSubReport[i], "RUN_REPORT_NAME", "ADDITIONAL_SUB_REPORT");
				String strQueryString = csReportMgr.getNodeAttribute(AddtitionalSubReport[i], "RUN_REPORT_QUERY", "ADDITIONAL_SUB_REPORT");
				// Sub reports with no name are skipped and add nothing to the output.
				if ((strReportName != null) && (strReportName.length() > 0))
				{
					if (bColumnRpt)
					{
						strBuff.append("<TR>" + PTUtility.Line_Separator);
						strBuff.append("<TD COLSPAN=" + Integer.toString((MainReportAttributes.length)) + " ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);
					}
					strBuff.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>"+PTUtility.Line_Separator);
					strBuff.append("  <TR>"+PTUtility.Line_Separator);
					strBuff.append("    <TD ALIGN=left VALIGN=center BGCOLOR='lightgrey' COLSPAN ="+Integer.toString((MainReportAttributes.length))+">"+PTUtility.Line_Separator);
					strBuff.append("      <B>"+strReportName+"</B>"+PTUtility.Line_Separator);
					strBuff.append("    </TD>"+PTUtility.Line_Separator);
					strBuff.append("  </TR>"+PTUtility.Line_Separator);
					strBuff.append("  <TR>"+PTUtility.Line_Separator);
					strBuff.append("    <TD ALIGN=center VALIGN=center>"+PTUtility.Line_Separator);

					// Each report type has its own default query that keys on its own identifier.
					// Any other type throws, but only when a named sub report exists. The
					// exception is thrown before the file is written, so no file is left behind.
					if (strReportType.equals("CHANGE_REQUEST"))
					{
						strBuff.append("      <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
						strBuff.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_REPORT VALUE=\""+strReportName+"\" -->"+PTUtility.Line_Separator);

						if ((strQueryString != null) && (strQueryString.length() > 0))
						{
							strBuff.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\""+strQueryString+"\" -->"+PTUtility.Line_Separator);
						}else
						{
							strBuff.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"(problem_number='%problem_number')\" -->"+PTUtility.Line_Separator);
						}
						strBuff.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_EMPTY_STRING VALUE=\"<I>"+PTUtility.getSystemData().getResourceString("java0012")+"</I>\" -->"+PTUtility.Line_Separator);
						strBuff.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_NO_MAIN VALUE=\"sub_report_no_main_rpt_builder.html\" -->"+PTUtility.Line_Separator);
						strBuff.append("      <!-- /WSLET -->"+PTUtility.Line_Separator);
					}else if (strReportType.equals("TASK"))
					{
						strBuff.append("      <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
						strBuff.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_REPORT VALUE=\""+strReportName+"\" -->"+PTUtility.Line_Separator);

						if ((strQueryString != null) && (strQueryString.length() > 0))
						{
							strBuff.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\""+strQueryString+"\" -->"+PTUtility.Line_Separator);
						}else
						{
							strBuff.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"(task_number='%task_number')\" -->"+PTUtility.Line_Separator);
						}
						strBuff.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_EMPTY_STRING VALUE=\"<I>"+PTUtility.getSystemData().getResourceString("java0012")+"</I>\" -->"+PTUtility.Line_Separator);
						strBuff.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_NO_MAIN VALUE=\"sub_report_no_main_rpt_builder.html\" -->"+PTUtility.Line_Separator);
						strBuff.append("      <!-- /WSLET -->"+PTUtility.Line_Separator);
					}else if (strReportType.equals("OBJECT"))
					{
						strBuff.append("      <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
						strBuff.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_REPORT VALUE=\""+strReportName+"\" -->"+PTUtility.Line_Separator);

						if ((strQueryString != null) && (strQueryString.length() > 0))
						{
							strBuff.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\""+strQueryString+"\" -->"+PTUtility.Line_Separator);
						}else
						{
							strBuff.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"(cvid='%cvid')\" -->"+PTUtility.Line_Separator);
						}
						strBuff.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_EMPTY_STRING VALUE=\"<I>"+PTUtility.getSystemData().getResourceString("java0012")+"</I>\" -->"+PTUtility.Line_Separator);
						strBuff.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_NO_MAIN VALUE=\"sub_report_no_main_rpt_builder.html\" -->"+PTUtility.Line_Separator);
						strBuff.append("      <!-- /WSLET -->"+PTUtility.Line_Separator);
					}else
					{
						throw new Exception(PTUtility.getSystemData().getResourceString("java0043", strReportType));
					}
					strBuff.append("    </TD>"+PTUtility.Line_Separator);
					strBuff.append("  </TR>"+PTUtility.Line_Separator);
					strBuff.append("</TABLE>"+PTUtility.Line_Separator);
					if (bColumnRpt)
					{
						strBuff.append("</TD>" + PTUtility.Line_Separator);
						strBuff.append("</TR>" + PTUtility.Line_Separator);
					}
				}
			}
		}

		// Only row reports end with a line break.
		if (!bColumnRpt)
		{
			strBuff.append("<BR>"+PTUtility.Line_Separator);
		}

		// The whole page is built in memory and written in one call. A failed write throws with
		// the full path.
		if(!PackageInstaller.WriteFile(strFilePath+CreateFileName,strBuff.toString()))
		{
			throw new Exception (PTUtility.getSystemData().getResourceString("java0076", strFilePath+CreateFileName));
		}
}

}
