package com.torlavex.cs.report.builder;

import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.util.Comparator;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ReportMgrHtml implements Comparator, ReportMgrInterface {

    /**
     * Every step of CreateMainReportFtr calls through this field, so it must be non-null before
     * that method runs. With null, the first failure is at getMainReportNode.
     */
    private ReportMgr csReportMgr = null;

    /**
     * Creates main report footer html
     *
     * @param       doc             reference to Document object.
     *
     * @param       reportFile      html report file name.
     *
     */
    @Override
    public void CreateMainReportFtr(Document doc, String reportFile) throws Exception {
        // Builds the footer as HTML in which no report values are written. Each field is a WSLET
        // CODE=PTReport comment block naming a PARAM. Footer and attribute templates are required,
        // and missing either throws before anything is written.
        Node[] ndMetrics = null;
        Node mainNode = null;
        Node footerNode = null;
        StringBuilder html = new StringBuilder("");
        String reportFullName = null;
        boolean useBorder = false;
        Node ndAttr = null;
        int i = 0, nodCnt = 0;

        // The target file is reportFullName + reportFile by plain concatenation, so the returned
        // directory must already end in a path separator. For example, "out/" + "ftr.html" gives
        // "out/ftr.html", but "out" + "ftr.html" gives "outftr.html".
        reportFullName = PackageInstaller.BuildCreatePath(14, false);

        if (reportFullName == null) {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller
                    .BuildCreatePath(14, false)));
        }

        mainNode = csReportMgr.getMainReportNode(doc);
        footerNode = csReportMgr.getNodeObjectWithin(mainNode, "FOOTER_TEMPLATE", "MAIN_REPORT");

        // Without FOOTER_TEMPLATE none of the row flags or metrics can be read, so generation
        // stops.
        if (footerNode == null) {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0082"));
        }

        ndAttr = csReportMgr.getNodeObjectWithin(mainNode, "ATTR_TEMPLATE", "MAIN_REPORT");
        // ATTR_TEMPLATE is required only for USE_BORDER, but its absence still aborts the whole
        // footer.
        if (ndAttr == null) {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));
        }

        // The border flag comes from ATTR_TEMPLATE, not from the footer template. It controls both
        // the inner metric table border and whether labels get a trailing colon.
        useBorder = csReportMgr.getNodeAttributeBool(ndAttr, "USE_BORDER", "ATTR_TEMPLATE");

        // Prepare general footer information.
        html.append("<!-- Report File: " + reportFile + " -->");
        html.append(PTUtility.Line_Separator);
        html.append(PTUtility.Line_Separator);

        // This summary table always has BORDER=0; useBorder affects only the metric table.
        html.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>" + PTUtility.Line_Separator);
        /**
         * Output title for this report.
         **/
        if (csReportMgr.getNodeAttributeBool(footerNode, "USE_TITLE", "FOOTER_TEMPLATE")) {
            // Each enabled flag adds one label/value row. The six blocks differ only in label
            // resource and PARAM NAME, and rows always appear in the order title, count, date,
            // report name, query name, query string.
            html.append("  <TR>" + PTUtility.Line_Separator);
            html.append("    <TD WIDTH='20%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
            html.append("      <B>" + PTUtility.getSystemData().getResourceString("lbl00082") + "&nbsp;</B>" + PTUtility.Line_Separator);
            html.append("    </TD>" + PTUtility.Line_Separator);
            html.append("    <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
            html.append("      <B>" + PTUtility.Line_Separator);
            html.append("        <FONT COLOR=blue>" + PTUtility.Line_Separator);
            html.append("          <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
            html.append("          <!-- PARAM NAME=REPORT_TITLE -->" + PTUtility.Line_Separator);
            html.append("          <!-- /WSLET -->" + PTUtility.Line_Separator);
            html.append("        </FONT>" + PTUtility.Line_Separator);
            html.append("      </B>" + PTUtility.Line_Separator);
            html.append("  \t </TD>" + PTUtility.Line_Separator);
            html.append("  </TR>" + PTUtility.Line_Separator);
        }

        /**
         * Output count information for this report.
         **/
        if (csReportMgr.getNodeAttributeBool(footerNode, "USE_COUNT", "FOOTER_TEMPLATE")) {
            html.append("  <TR>" + PTUtility.Line_Separator);
            html.append("    <TD WIDTH='20%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
            html.append("      <B>" + PTUtility.getSystemData().getResourceString("lbl00149") + "&nbsp;</B>" + PTUtility.Line_Separator);
            html.append("    </TD>" + PTUtility.Line_Separator);
            html.append("    <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
            html.append("      <B>" + PTUtility.Line_Separator);
            html.append("        <FONT COLOR=blue>" + PTUtility.Line_Separator);
            html.append("          <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
            html.append("          <!-- PARAM NAME=REPORT_COUNT -->" + PTUtility.Line_Separator);
            html.append("          <!-- /WSLET -->" + PTUtility.Line_Separator);
            html.append("        </FONT>" + PTUtility.Line_Separator);
            html.append("      </B>" + PTUtility.Line_Separator);
            html.append("  \t </TD>" + PTUtility.Line_Separator);
            html.append("  </TR>" + PTUtility.Line_Separator);
        }

        /**
         * Output report date for this report.
         **/
        if (csReportMgr.getNodeAttributeBool(footerNode, "USE_DATE", "FOOTER_TEMPLATE")) {
            html.append("  <TR>" + PTUtility.Line_Separator);
            html.append("    <TD WIDTH='20%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
            html.append("      <B>" + PTUtility.getSystemData().getResourceString("lbl00143") + "&nbsp;</B>" + PTUtility.Line_Separator);
            html.append("    </TD>" + PTUtility.Line_Separator);
            html.append("    <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
            html.append("      <B>" + PTUtility.Line_Separator);
            html.append("        <FONT COLOR=blue>" + PTUtility.Line_Separator);
            html.append("          <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
            html.append("          <!-- PARAM NAME=REPORT_DATE -->" + PTUtility.Line_Separator);
            html.append("          <!-- /WSLET -->" + PTUtility.Line_Separator);
            html.append("        </FONT>" + PTUtility.Line_Separator);
            html.append("      </B>" + PTUtility.Line_Separator);
            html.append("  \t </TD>" + PTUtility.Line_Separator);
            html.append("  </TR>" + PTUtility.Line_Separator);
        }
        /**
         * Output report name.
         **/
        if (csReportMgr.getNodeAttributeBool(footerNode, "USE_REPORT_NAME", "FOOTER_TEMPLATE")) {
            html.append("  <TR>" + PTUtility.Line_Separator);
            html.append("    <TD WIDTH='20%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
            html.append("      <B>" + PTUtility.getSystemData().getResourceString("lbl00147") + "&nbsp;</B>" + PTUtility.Line_Separator);
            html.append("    </TD>" + PTUtility.Line_Separator);
            html.append("    <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
            html.append("      <B>" + PTUtility.Line_Separator);
            html.append("        <FONT COLOR=blue>" + PTUtility.Line_Separator);
            html.append("          <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
            html.append("          <!-- PARAM NAME=REPORT_REPORTNAME -->" + PTUtility.Line_Separator);
            html.append("          <!-- /WSLET -->" + PTUtility.Line_Separator);
            html.append("        </FONT>" + PTUtility.Line_Separator);
            html.append("      </B>" + PTUtility.Line_Separator);
            html.append("  \t </TD>" + PTUtility.Line_Separator);
            html.append("  </TR>" + PTUtility.Line_Separator);
        }

        /**
         * Output query name for this report.
         **/
        if (csReportMgr.getNodeAttributeBool(footerNode, "USE_QUERY_NAME", "FOOTER_TEMPLATE")) {
            html.append("  <TR>" + PTUtility.Line_Separator);
            html.append("    <TD WIDTH='20%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
            html.append("      <B>" + PTUtility.getSystemData().getResourceString("lbl00148") + "&nbsp;</B>" + PTUtility.Line_Separator);
            html.append("    </TD>" + PTUtility.Line_Separator);
            html.append("    <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
            html.append("      <B>" + PTUtility.Line_Separator);
            html.append("        <FONT COLOR=blue>" + PTUtility.Line_Separator);
            html.append("          <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
            html.append("          <!-- PARAM NAME=REPORT_QUERYNAME -->" + PTUtility.Line_Separator);
            html.append("          <!-- /WSLET -->" + PTUtility.Line_Separator);
            html.append("        </FONT>" + PTUtility.Line_Separator);
            html.append("      </B>" + PTUtility.Line_Separator);
            html.append("  \t </TD>" + PTUtility.Line_Separator);
            html.append("  </TR>" + PTUtility.Line_Separator);
        }

        /**
         * Output full query string for this report.
         **/
        if (csReportMgr.getNodeAttributeBool(footerNode, "USE_QUERY_STRING", "FOOTER_TEMPLATE")) {
            html.append("  <TR>" + PTUtility.Line_Separator);
            html.append("    <TD WIDTH='20%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
            // Only this label appends ':' itself; the other rows print their resource text as is.
            html.append("      <B>" + PTUtility.getSystemData().getResourceString("lbl00169") + ":&nbsp;</B>" + PTUtility.Line_Separator);
            html.append("    </TD>" + PTUtility.Line_Separator);
            html.append("    <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
            html.append("      <B>" + PTUtility.Line_Separator);
            html.append("        <FONT COLOR=blue>" + PTUtility.Line_Separator);
            html.append("          <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
            html.append("          <!-- PARAM NAME=REPORT_QUERYSTRING -->" + PTUtility.Line_Separator);
            html.append("          <!-- /WSLET -->" + PTUtility.Line_Separator);
            html.append("        </FONT>" + PTUtility.Line_Separator);
            html.append("      </B>" + PTUtility.Line_Separator);
            html.append("  \t </TD>" + PTUtility.Line_Separator);
            html.append("  </TR>" + PTUtility.Line_Separator);
        }
        // The table opened above is closed even when every flag is off, which leaves an empty
        // table.
        html.append("</TABLE>" + PTUtility.Line_Separator);
        html.append("<BR>" + PTUtility.Line_Separator);
        /**
         * Output metric information for this report.
         **/
        ndMetrics = csReportMgr.getReportMetrics(footerNode, "FOOTER_TEMPLATE");

        String strLabel = null;
        String strEncodedLabel = null;

        // A null or empty metric list skips the whole metric box, including its grey heading row.
        if (ndMetrics != null && ndMetrics.length > 0) {
            html.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>" + PTUtility.Line_Separator);
            html.append("  <TR>" + PTUtility.Line_Separator);
            html.append("    <TD ALIGN=left VALIGN=center BGCOLOR='lightgrey'>" + PTUtility.Line_Separator);
            html.append("      <B>" + PTUtility.getSystemData().getResourceString("java0011") + "</B>" + PTUtility.Line_Separator);
            html.append("    </TD>" + PTUtility.Line_Separator);
            html.append("  </TR>" + PTUtility.Line_Separator);
            html.append("  <TR>" + PTUtility.Line_Separator);
            html.append("    <TD ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);

            if (useBorder) {
                html.append("      <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>" + PTUtility.Line_Separator);
            } else {
                html.append("      <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>" + PTUtility.Line_Separator);
            }i = 0;
            // One inner row is produced per metric node, in array order.
            nodCnt = ndMetrics.length;

            while (i < nodCnt) {
                html.append("        <TR>" + PTUtility.Line_Separator);
                // NAME becomes a PARAM carrying ATTRIBUTE_DATA as its value, while TYPE becomes a
                // bare PARAM with no value.
                String strAttr = csReportMgr.getNodeAttribute(ndMetrics[i], "NAME", "METRIC_OPERATION");
                strLabel = csReportMgr.getNodeAttribute(ndMetrics[i], "LABEL", "METRIC_OPERATION");
                String strOperation = csReportMgr.getNodeAttribute(ndMetrics[i], "TYPE", "METRIC_OPERATION");
                String strValue = csReportMgr.getNodeAttribute(ndMetrics[i], "VALUE", "METRIC_OPERATION");

                int nDataType = csReportMgr.getNodeAttributeNumber(ndMetrics[i], "DATA_TYPE", "METRIC_OPERATION");
                int nUnitType = csReportMgr.getNodeAttributeNumber(ndMetrics[i], "DATE_UNIT", "METRIC_OPERATION");

                String strAttrData = csReportMgr.getNodeAttribute(ndMetrics[i], "ATTRIBUTE_DATA", "METRIC_OPERATION");
                String strFromDate = csReportMgr.getNodeAttribute(ndMetrics[i], "FROM_DATE_DATA", "METRIC_OPERATION");
                // Called once per metric, after its row is opened and before its cells are
                // written. Its return value is not used here.
                csReportMgr.ValidAttributes(strAttrData, strLabel);
                // Only the label is HTML-encoded because it is page text. The NAME,
                // ATTRIBUTE_DATA, TYPE, FROM_DATE_DATA and VALUE strings go into the PARAM
                // comments exactly as read.
                strEncodedLabel = StringUtils.encodeString(strLabel, "HTML");
                html.append("         <TD WIDTH='50%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);

                // With a bordered table the cell edge separates label from value, so the ":&nbsp;"
                // suffix is added only in the borderless layout.
                if (useBorder) {
                    html.append("           <B>" + strEncodedLabel + "</B>" + PTUtility.Line_Separator);
                } else {
                    html.append("           <B>" + strEncodedLabel + ":&nbsp;</B>" + PTUtility.Line_Separator);
                }
                html.append("         </TD>" + PTUtility.Line_Separator);
                html.append("         <TD WIDTH='50%' ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
                html.append("           <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
                html.append("           <!-- PARAM NAME=" + strAttr + " VALUE=\"" + strAttrData + "\" -->" + PTUtility.Line_Separator);
                html.append("           <!-- PARAM NAME=" + strOperation + " -->" + PTUtility.Line_Separator);

                if (strFromDate != null && strFromDate.length() > 0) {
                    html.append("           <!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" +
                            strFromDate + "\" -->" + PTUtility.Line_Separator);
                }
                // REPORT_ATTR_VALUE is always emitted, with an empty value when VALUE is null or
                // empty. REPORT_FROM_DATE, by contrast, is left out entirely in that case.
                if (strValue != null && strValue.length() > 0) {
                    html.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" +
                            strValue + "\" -->" + PTUtility.Line_Separator);
                }
                else {
                    html.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->" + PTUtility.Line_Separator);
                }

                // A negative number suppresses the parameter. Zero is treated as a real value and
                // is passed to getDataType.
                if (nDataType >= 0) {
                    html.append("           <!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" +
                            csReportMgr.getDataType(nDataType) + "\" -->" + PTUtility.Line_Separator);
                }

                // Same rule as the data type: only a negative unit omits REPORT_DATE_UNITS.
                if (nUnitType >= 0) {
                    html.append("           <!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\"" +
                            csReportMgr.getDateUnit(nUnitType) + "\" -->" + PTUtility.Line_Separator);
                }

                // Each metric gets its own WSLET block, closed here before the row ends.
                html.append("           <!-- /WSLET -->" + PTUtility.Line_Separator);
                html.append("         </TD>" + PTUtility.Line_Separator);
                html.append("        </TR>" + PTUtility.Line_Separator);

                i++;
            }

            html.append("      </TABLE>" + PTUtility.Line_Separator);
            html.append("    </TD>" + PTUtility.Line_Separator);
            html.append("  </TR>" + PTUtility.Line_Separator);
            html.append("</TABLE>" + PTUtility.Line_Separator);
            html.append("<BR>" + PTUtility.Line_Separator);
        }
        // The link points to the anchor top_of_report. This method does not create that anchor and
        // adds the link only when the main report's USE_HEADER flag is true.
        if (csReportMgr.getMainReportAttributeBool(doc, "USE_HEADER")) {
            html.append("<BR>" + PTUtility.Line_Separator);
            html.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=0 BORDER=0>" + PTUtility.Line_Separator);
            html.append("  <TR>" + PTUtility.Line_Separator);
            html.append("    <TD ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);
            html.append("      <A HREF='#top_of_report'>" + PTUtility.getSystemData().getResourceString("lbl00150") + "</A>" + PTUtility.Line_Separator);
            html.append("    </TD>" + PTUtility.Line_Separator);
            html.append("  </TR>" + PTUtility.Line_Separator);
            html.append("</TABLE>" + PTUtility.Line_Separator);
        }

        // The whole footer is built in memory before this single write, so any exception thrown
        // earlier leaves no partial file from this method. WriteFile reports failure by returning
        // false, which is turned into an exception naming the full target path.
        if (!PackageInstaller.WriteFile(reportFullName + reportFile, html.toString())) {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076", reportFullName + reportFile));
        }
    }
}
