package com.torlavex.cs.report.builder;

import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.util.Arrays;
import java.util.Comparator;
import org.w3c.dom.Node;

/**
 * Writes the HTML template file for one sub-report: attributes, then optional metrics, then
 * optional additional reports. It serves as its own comparator to order the attribute nodes.
 */
public class ReportMgrHtml implements Comparator, ReportMgrInterface
{
	/**
	 * Read by this object's compare. It is cleared just before Arrays.sort in CreateSubReportAttr.
	 */
	private boolean     SortPosition = false;
    /**
     * Every call in CreateSubReportAttr goes through this, so it has to be set first.
     */
    private ReportMgr   csReportMgr = null;
	
	/**
	 * The whole file is built in memory and written once at the end. Any exception thrown before
	 * then, such as one for an unknown sub-report type, leaves no file written.
	 */
	public void CreateSubReportAttr(Node subReport, String fileName) throws Exception
	{
		// get the report directory
		String reportFileDir  = PackageInstaller.BuildCreatePath(14,false);
    if (reportFileDir == null)
			throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(14,false)));

		// get the attribute template
		Node attrTemp = csReportMgr.getNodeObjectWithin(subReport, "ATTR_TEMPLATE", "SUB_REPORT");

		if (attrTemp == null)
			throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));

        // Only an exact, case-sensitive "Column" picks column style. In column style the output is
        // one TR row with one cell per attribute, and no outer TABLE is written here.
        boolean bStyleColumn = csReportMgr.getSubReportAttributeValue(subReport, "STYLE").equals("Column");

		// get the attributes of the report
		Node attrs[] = csReportMgr.getSubReportAttributes(subReport);
		
		// get the number of columns and compute the column width
		int cellSpan = csReportMgr.getNodeAttributeNumber(attrTemp, "COLUMN_COUNT", "ATTR_TEMPLATE");
		String labelWidth;
		String valueWidth;
        
		// A COLUMN_COUNT of zero or below falls back to two columns.
		if (cellSpan <= 0) cellSpan = 2;
    	labelWidth = " ";
    	valueWidth = " ";
    	
    	// The percentages fill the row with cellSpan label and value pairs: 1 gives 15+85, 2 gives
    	// 2*(15+35), 3 gives 3*(14+19)=99 and 4 gives 4*(10+15). Above 4 no WIDTH is written and
    	// the cells take their natural size.
    	if (cellSpan == 1)
    	{
        	labelWidth = " WIDTH='15%' ";
        	valueWidth = " WIDTH='85%' ";
    	}
    	else if (cellSpan == 2)
    	{
        	labelWidth = " WIDTH='15%' ";
        	valueWidth = " WIDTH='35%' ";
    	}
    	else if (cellSpan == 3)
    	{
        	labelWidth = " WIDTH='14%' ";
        	valueWidth = " WIDTH='19%' ";
    	}
    	else if (cellSpan == 4)
    	{
        	labelWidth = " WIDTH='10%' ";
        	valueWidth = " WIDTH='15%' ";
    	}
    	
    	// Compose the body of the report
    	StringBuilder fileBuffer = new StringBuilder("");
    	
	    // The header comment is written even when there are no attributes.
	    fileBuffer.append("<!-- Report File: " + fileName + " -->");
		fileBuffer.append(PTUtility.Line_Separator + PTUtility.Line_Separator);
		
		// quit if we don't have attributes
		if (attrs == null)
		{
			// write the file with empty data
			if (!PackageInstaller.WriteFile(reportFileDir + fileName, fileBuffer.toString()))
			    throw new Exception(PTUtility.getSystemData().getResourceString("java0076", reportFileDir + fileName));
			// nothing else to do
			return;
		}
		
		// sort the attributes
		this.SortPosition = false;
		// Sorts with this object's own compare, so SortPosition has to be set before the sort.
		Arrays.sort(attrs, this);
		
		// get the use border flag
		boolean useBorder = csReportMgr.getNodeAttributeBool(attrTemp, "USE_BORDER", "ATTR_TEMPLATE");
		
		// get the type of the sub-report
		String subReportType = csReportMgr.getSubReportAttributeValue(subReport, "TYPE");
		
        // In column style only a TR is opened, and the tail of the method closes it to match.
        if (!bStyleColumn)
        {
            // Without a border, labels below end in ":&nbsp;"; with a border they are written
            // bare.
            if (useBorder)
                fileBuffer.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>" + PTUtility.Line_Separator);
            else
                fileBuffer.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>" + PTUtility.Line_Separator);
        }
        else fileBuffer.append("<TR>" + PTUtility.Line_Separator);
		    	
    	// process each of the column names
    	int i = 0;
    	String name;
    	boolean span;
		// maxAttrs is reused below as the count of metrics and then of additional reports.
		int maxAttrs = attrs.length;
    	
    	for (i=0; i< maxAttrs; i++)
    	{
    		name = csReportMgr.getNodeAttribute(attrs[i], "NAME", "ATTRIBUTES");

            // Column style takes no account of SPAN. {LINE} and {BLANK} both become an empty cell.
            if(bStyleColumn)
            {
                if (name.equals("{LINE}"))
        		{
        		    fileBuffer.append("    <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
        		    fileBuffer.append("      &nbsp;" + PTUtility.Line_Separator);
        		    fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
        		}
        		else if (name.equals("{BLANK}"))
        		{
        		    fileBuffer.append("    <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
        		    fileBuffer.append("      &nbsp;" + PTUtility.Line_Separator);
        		    fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
        		}
        		else
        		{
                    fileBuffer.append("    <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
        		    fileBuffer.append(getAttributeData(name, subReportType, false, useBorder, bStyleColumn));
        		    fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
        		}
            }
            else
            {
        		// get the span flag
        		span = csReportMgr.getNodeAttributeBool(attrs[i], "SPAN", "ATTRIBUTES");
                fileBuffer.append("  <TR>" + PTUtility.Line_Separator);

        		if (name.equals("{LINE}"))
        		{
        		    // A {LINE} fills the whole grid width: each attribute column is a label cell
        		    // plus a value cell, so the grid is cellSpan * 2 cells wide.
        		    fileBuffer.append("    <TD COLSPAN=" + Integer.toString(cellSpan * 2) + " ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);
        		    fileBuffer.append("      <HR>" + PTUtility.Line_Separator);
        		    fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
            		fileBuffer.append("  </TR>" + PTUtility.Line_Separator);
        		}
        		else
        		{
        			if (span)
        			{
        				if (name.equals("{BLANK}"))
        				{
                            fileBuffer.append("    <TD" + labelWidth + "ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
                            fileBuffer.append("      &nbsp;" + PTUtility.Line_Separator);
                            fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
                            // A spanning attribute keeps its label cell and stretches its value
                            // over the remaining cellSpan * 2 - 1 cells.
                            fileBuffer.append("    <TD COLSPAN=" + Integer.toString(cellSpan * 2 - 1) + " ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
                            fileBuffer.append("      &nbsp;" + PTUtility.Line_Separator);
                            fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
        				}
        				else
        				{
        					fileBuffer.append("    <TD" + labelWidth + "ALIGN=right VALIGN=top>" + PTUtility.Line_Separator);
							fileBuffer.append("      <B>" + PTUtility.Line_Separator);
							// The WSLET comment blocks are left in the output as parsing tags, and
							// the attribute name goes in as the CCM_STRING value.
							fileBuffer.append("      <!-- WSLET CODE=PTString -->" + PTUtility.Line_Separator);
							fileBuffer.append("      <!-- PARAM NAME=CCM_STRING VALUE=" + name + " -->" + PTUtility.Line_Separator);
        					if (useBorder)
        					    fileBuffer.append("      <!-- /WSLET -->" + PTUtility.Line_Separator);
        					else
        					    fileBuffer.append("      <!-- /WSLET -->:&nbsp;" + PTUtility.Line_Separator);
        					    
        					fileBuffer.append("      </B>" + PTUtility.Line_Separator);
                            fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
                            fileBuffer.append("    <TD COLSPAN=" + Integer.toString(cellSpan * 2 - 1) + " ALIGN=left VALIGN=top>" + PTUtility.Line_Separator);
                    		fileBuffer.append(getAttributeData(name, subReportType, false, useBorder, bStyleColumn));
                            fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
        				}
                        fileBuffer.append("  </TR>" + PTUtility.Line_Separator);
        			}
        			else
        			{
        				// loop through based on the cell span
        				for (int j=0; j<cellSpan; j++)
        				{
        					if (i < maxAttrs)
        					{
        						if (span || name.equals("{LINE}"))
        						{
        							// The attribute that ends this row is a spanning one or a
        							// {LINE}, so step i back one; the outer loop's i++ then brings
        							// it back, and it starts its own row after the rest of this
        							// row is padded.
        							i--;
        							// pad the rest of the row, the next attribute starts a new row
        							for (; j<cellSpan; j++)
        							{
                             	        fileBuffer.append("    <TD" + labelWidth + "ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
                             	        fileBuffer.append("      &nbsp;" + PTUtility.Line_Separator);
                             	        fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
                             	        fileBuffer.append("    <TD" + valueWidth + "ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
                             	        fileBuffer.append("      &nbsp;" + PTUtility.Line_Separator);
                             	        fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
        							}
        							break;
        						}
        						else if (name.equals("{BLANK}"))
        						{
                             	    fileBuffer.append("    <TD" + labelWidth + "ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
                             	    fileBuffer.append("      &nbsp;" + PTUtility.Line_Separator);
                             	    fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
                             	    fileBuffer.append("    <TD" + valueWidth + "ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
                             	    fileBuffer.append("      &nbsp;" + PTUtility.Line_Separator);
                             	    fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
                     		    }
                     		    else
                     		    {
                         		    fileBuffer.append("    <TD" + labelWidth + "ALIGN=right VALIGN=top>" + PTUtility.Line_Separator);
        							fileBuffer.append("      <B>" + PTUtility.Line_Separator);
        							fileBuffer.append("      <!-- WSLET CODE=PTString -->" + PTUtility.Line_Separator);
        							fileBuffer.append("      <!-- PARAM NAME=CCM_STRING VALUE=" + name + " -->" + PTUtility.Line_Separator);
        							if (useBorder)
        							    fileBuffer.append("      <!-- /WSLET -->" + PTUtility.Line_Separator);
        							else
        							    fileBuffer.append("      <!-- /WSLET -->:&nbsp;" + PTUtility.Line_Separator);
        							    
        							fileBuffer.append("      </B>" + PTUtility.Line_Separator);
             	                    fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
             	                    fileBuffer.append("    <TD" + valueWidth + "ALIGN=left VALIGN=top>" + PTUtility.Line_Separator);
             	                    fileBuffer.append(getAttributeData(name, subReportType, false, useBorder, bStyleColumn));
             	                    fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
                     		    }
        						
        						// Advance to the next attribute for every column but the last; on
        						// the last column the outer loop's i++ does it. Example with
        						// cellSpan 2 and plain attributes A, B, C: row one holds A and B
        						// and leaves i at 1, the outer i++ gives 2, and row two holds C
        						// and then one padded pair.
        						if (j != (cellSpan - 1))
        				    	    i++;
        							
        						// Refresh name and span only while an attribute remains. On the
        						// last column this reads attrs[i] again without moving i, so it
        						// gives the same values.
        						if (i < maxAttrs)
        						{
        						    // get the next name and span
            						name = csReportMgr.getNodeAttribute(attrs[i], "NAME", "ATTRIBUTES");
            						span = csReportMgr.getNodeAttributeBool(attrs[i], "SPAN", "ATTRIBUTES");
        						}
        					}
        					else
        					{
        						// rats, we ran out early.  pad this thing out.
                        	    fileBuffer.append("    <TD" + labelWidth + "ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
                         	    fileBuffer.append("      &nbsp;" + PTUtility.Line_Separator);
                         	    fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
                         	    fileBuffer.append("    <TD" + valueWidth + "ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
                         	    fileBuffer.append("      &nbsp;" + PTUtility.Line_Separator);
                         	    fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
        					}
        				}
                        fileBuffer.append("  </TR>" + PTUtility.Line_Separator);
        		    }
        		}
            }
    	}

        if (!bStyleColumn)
            fileBuffer.append("</TABLE>" + PTUtility.Line_Separator);
        else fileBuffer.append("</TR>" + PTUtility.Line_Separator);

    	// process any metric at the end of the list
        
		Node metrics[] = csReportMgr.getReportMetrics(attrTemp, "HEADER_TEMPLATE");
		if (metrics != null && metrics.length > 0)
		{
            if(bStyleColumn)
            {
    			fileBuffer.append("<TR>" + PTUtility.Line_Separator);
                // Column style has one cell per attribute, so the metrics block spans attrs.length
                // cells to sit full width under them.
                fileBuffer.append("<TD COLSPAN=" + Integer.toString(attrs.length) + " ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);
            }
            
            int dataType;
            int dateUnit;
    		String operation;
    		String metricsLabel;
    		String metricsName;
    		String metricsOper;
    		String value;
    		String toDateData;
    		String fromDateData;

    		// add header
    		fileBuffer.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>" + PTUtility.Line_Separator);
    		fileBuffer.append("  <TR>" + PTUtility.Line_Separator);
    		fileBuffer.append("    <TD ALIGN=left VALIGN=center BGCOLOR='lightgrey'>" + PTUtility.Line_Separator);
    		fileBuffer.append("      <B>" + PTUtility.getSystemData().getResourceString("java0011") + "</B>" + PTUtility.Line_Separator);
    		fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
    		fileBuffer.append("  </TR>" + PTUtility.Line_Separator);
    		fileBuffer.append("  <TR>" + PTUtility.Line_Separator);
    		fileBuffer.append("    <TD ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);

            if (useBorder)
    		    fileBuffer.append("      <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>" + PTUtility.Line_Separator);
            else
    		    fileBuffer.append("      <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>" + PTUtility.Line_Separator);
    		
    		// process all the metrics
    		maxAttrs = metrics.length;
    		
    		for (i=0; i<maxAttrs; i++)
    		{
    			fileBuffer.append("        <TR>" + PTUtility.Line_Separator);
    			// get the data
    			metricsName = csReportMgr.getNodeAttribute(metrics[i],"NAME", "METRIC_OPERATION");
    			metricsLabel = csReportMgr.getNodeAttribute(metrics[i],"LABEL", "METRIC_OPERATION");
    			metricsOper = csReportMgr.getNodeAttribute(metrics[i],"TYPE", "METRIC_OPERATION");
    			value = csReportMgr.getNodeAttribute(metrics[i],"VALUE", "METRIC_OPERATION");
    			dataType = csReportMgr.getNodeAttributeNumber(metrics[i],"DATA_TYPE","METRIC_OPERATION");
    			dateUnit = csReportMgr.getNodeAttributeNumber(metrics[i],"DATE_UNIT", "METRIC_OPERATION");
    			operation = csReportMgr.getNodeAttribute(metrics[i],"ATTRIBUTE_DATA", "METRIC_OPERATION");
    			toDateData = csReportMgr.getNodeAttribute(metrics[i],"TO_DATE_DATA", "METRIC_OPERATION");
    			fromDateData = csReportMgr.getNodeAttribute(metrics[i],"FROM_DATE_DATA", "METRIC_OPERATION");
    			// create the metrics data
    			csReportMgr.ValidAttributes(operation, metricsLabel);
	    		// Only the label is HTML-encoded before it is written. Name, operation, value and
	    		// dates go into the PARAM lines as they are.
	    		metricsLabel = StringUtils.encodeString(metricsLabel, "HTML");
	    		
    			// write metrics data
        		fileBuffer.append("         <TD WIDTH='50%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
        		if (useBorder)
        		    fileBuffer.append("           <B>" + metricsLabel +"</B>" + PTUtility.Line_Separator);
        		else
        		    fileBuffer.append("           <B>" + metricsLabel +":&nbsp;</B>" + PTUtility.Line_Separator);
        		    
	    		fileBuffer.append("         </TD>" + PTUtility.Line_Separator);
	    		fileBuffer.append("         <TD WIDTH='50%' ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
    			// add parsing tags
    			fileBuffer.append("           <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
    			fileBuffer.append("           <!-- PARAM NAME=" + metricsName + " VALUE=\"" + operation + "\" -->" + PTUtility.Line_Separator);
    			fileBuffer.append("           <!-- PARAM NAME=" + metricsOper + " -->" + PTUtility.Line_Separator);
    			// The date parameters are left out when null or empty, but REPORT_ATTR_VALUE is
    			// always written, empty if there is no value.
    			if (toDateData != null && toDateData.length() > 0)
    			{
					fileBuffer.append("           <!-- PARAM NAME=REPORT_TO_DATE VALUE=\"" + toDateData + "\" -->" + PTUtility.Line_Separator);
    			}
    			if (fromDateData != null && fromDateData.length() > 0)
    			{
					fileBuffer.append("           <!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" + fromDateData + "\" -->" + PTUtility.Line_Separator);
    			}
    			if (value != null && value.length() > 0)
    			{
					fileBuffer.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" + value + "\" -->" + PTUtility.Line_Separator);
				}
				else
				{
					fileBuffer.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->" + PTUtility.Line_Separator);
				}
    			// A negative DATA_TYPE or DATE_UNIT leaves out its parameter.
    			if (dataType >= 0)
    			{
    				fileBuffer.append("           <!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" + csReportMgr.getDataType(dataType) + "\" -->" + PTUtility.Line_Separator);
    			}
				if (dateUnit >= 0)
				{
					fileBuffer.append("           <!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\"" + csReportMgr.getDateUnit(dateUnit) + "\" -->" + PTUtility.Line_Separator);
				}
				fileBuffer.append("           <!-- /WSLET -->" + PTUtility.Line_Separator);
        		fileBuffer.append("         </TD>" + PTUtility.Line_Separator);
        		fileBuffer.append("        </TR>" + PTUtility.Line_Separator);
    		}
    		
    		fileBuffer.append("      </TABLE>" + PTUtility.Line_Separator);
    		fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
    		fileBuffer.append("  </TR>" + PTUtility.Line_Separator);
    		fileBuffer.append("</TABLE>" + PTUtility.Line_Separator);
    		
            if(bStyleColumn)
            {
    			fileBuffer.append("</TD>" + PTUtility.Line_Separator);
                fileBuffer.append("</TR>" + PTUtility.Line_Separator);
            }
        }

		// get all the additional sub reports
		Node reports[] = csReportMgr.getRunReports(attrTemp, "ATTR_TEMPLATE");
		if (reports != null && reports.length > 0)
		{
			maxAttrs = reports.length;
			String query;
			
			for (i=0; i<maxAttrs; i++)
			{
				// get the data
				name = csReportMgr.getNodeAttribute(reports[i], "RUN_REPORT_NAME", "ADDITIONAL_SUB_REPORT");
				query = csReportMgr.getNodeAttribute(reports[i], "RUN_REPORT_QUERY", "ADDITIONAL_SUB_REPORT");

				// Entries with a null or empty report name are skipped completely.
				if (name != null && name.length() > 0)
				{
                    if(bStyleColumn)
                    {
        				fileBuffer.append("<TR>" + PTUtility.Line_Separator);
                        // Full width in column style, for the same reason as the metrics block.
                        fileBuffer.append("<TD COLSPAN=" + Integer.toString(attrs.length) + " ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);
                    }
                    
					// add sub report header
					fileBuffer.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>" + PTUtility.Line_Separator);
					fileBuffer.append("  <TR>" + PTUtility.Line_Separator);
					fileBuffer.append("    <TD ALIGN=left VALIGN=center BGCOLOR='lightgrey'>" + PTUtility.Line_Separator);
					fileBuffer.append("      <B>" + name + "</B>" + PTUtility.Line_Separator);
					fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
					fileBuffer.append("  </TR>" + PTUtility.Line_Separator);
					fileBuffer.append("  <TR>" + PTUtility.Line_Separator);
					fileBuffer.append("    <TD ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);
					// Add immediate run report function
					if (subReportType.equals("CHANGE_REQUEST"))
					{
						fileBuffer.append("      <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
						fileBuffer.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_REPORT VALUE=\"" + name + "\" -->" + PTUtility.Line_Separator);
						if (query != null && query.length() > 0)
						{
							fileBuffer.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"" + query + "\" -->" + PTUtility.Line_Separator);
						}
						else
						{
							fileBuffer.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"(problem_number='%problem_number')\" -->" + PTUtility.Line_Separator);
						}
						
						fileBuffer.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_EMPTY_STRING VALUE=\"<I>" + PTUtility.getSystemData().getResourceString("java0012") + "</I>\" -->" + PTUtility.Line_Separator);
						fileBuffer.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_NO_MAIN VALUE=\"sub_report_no_main_rpt_builder.html\" -->" + PTUtility.Line_Separator);
						fileBuffer.append("      <!-- /WSLET -->" + PTUtility.Line_Separator);
					}
					else if (subReportType.equals("TASK"))
					{
						fileBuffer.append("      <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
						fileBuffer.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_REPORT VALUE=\"" + name + "\" -->" + PTUtility.Line_Separator);
						if (query != null && query.length() > 0)
						{
							fileBuffer.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"" + query + "\" -->" + PTUtility.Line_Separator);
						}
						else
						{
							fileBuffer.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"(task_number='%task_number')\" -->" + PTUtility.Line_Separator);
						}
						
						fileBuffer.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_EMPTY_STRING VALUE=\"<I>" + PTUtility.getSystemData().getResourceString("java0012") + "</I>\" -->" + PTUtility.Line_Separator);
						fileBuffer.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_NO_MAIN VALUE=\"sub_report_no_main_rpt_builder.html\" -->" + PTUtility.Line_Separator);
						fileBuffer.append("      <!-- /WSLET -->" + PTUtility.Line_Separator);
					}
					else if (subReportType.equals("OBJECT"))
					{
						fileBuffer.append("      <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
						fileBuffer.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_REPORT VALUE=\"" + name + "\" -->" + PTUtility.Line_Separator);
						if (query != null && query.length() > 0)
						{
							fileBuffer.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"" + query + "\" -->" + PTUtility.Line_Separator);
						}
						else
						{
							fileBuffer.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"(cvid='%cvid')\" -->" + PTUtility.Line_Separator);
						}
						
						fileBuffer.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_EMPTY_STRING VALUE=\"<I>" + PTUtility.getSystemData().getResourceString("java0012") + "</I>\" -->" + PTUtility.Line_Separator);
						fileBuffer.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_NO_MAIN VALUE=\"sub_report_no_main_rpt_builder.html\" -->" + PTUtility.Line_Separator);
						fileBuffer.append("      <!-- /WSLET -->" + PTUtility.Line_Separator);
					}
					else
					{
						// Any other type fails here. It is checked only when at least one named
						// additional report exists, so a sub-report without them never checks its
						// type.
						throw new Exception(PTUtility.getSystemData().getResourceString("java0043", subReportType));
					}
					
					fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
					fileBuffer.append("  </TR>" + PTUtility.Line_Separator);
					fileBuffer.append("</TABLE>" + PTUtility.Line_Separator);
					
                    if(bStyleColumn)
                    {
                        fileBuffer.append("</TD>" + PTUtility.Line_Separator);
                        fileBuffer.append("</TR>" + PTUtility.Line_Separator);
                    }
				}
			}
		}
		
        // A trailing line break is added only in table style.
        if (!bStyleColumn)
    		fileBuffer.append("<BR>" + PTUtility.Line_Separator);

		// write the file...
		if (!PackageInstaller.WriteFile(reportFileDir + fileName, fileBuffer.toString()))
			throw new Exception(PTUtility.getSystemData().getResourceString("java0076", reportFileDir + fileName));
	}
}
