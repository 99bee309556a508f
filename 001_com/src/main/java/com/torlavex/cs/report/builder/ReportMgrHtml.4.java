package com.torlavex.cs.report.builder;

import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Emits HTML report fragments whose dynamic parts are WSLET comment directives, opened by "WSLET
 * CODE=" and closed by "/WSLET". Each opening and closing pair must stay balanced when parameters
 * are added.
 */
public class ReportMgrHtml implements Comparator, ReportMgrInterface
{
    static final Logger log = Logger.getLogger(ReportMgrHtml.class);

    /**
     * Every node lookup in both Create methods goes through this field, so it must be non-null
     * before either one runs.
     */
    private ReportMgr csReportMgr = null;

    /**
     * Builds the main report page as an HTML fragment. The fragment holds a header comment and one
     * table row per image chart, each row a PTReport WSLET directive. The whole fragment is
     * written to reportFile + luaFile in one call.
     */
    @Override
    public void CreateMainReportImg(Document report, String luaFile) throws Exception
    {
        String reportFile = null;
        StringBuilder webBuffer = new StringBuilder();
        Node oMainReport = null;
        Node oImageTemplate = null;
        Node[] oReportCharts = null;

        // luaFile is appended directly to this path, so the output file name is reportFile +
        // luaFile with no separator added here.
        reportFile = PackageInstaller.BuildCreatePath(14, false);
        if (reportFile == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString(
                    "java0040", PackageInstaller.BuildCreatePath(14, false)));
        }

        oMainReport = this.csReportMgr.getMainReportNode(report);

        // The image template is required even though only the main report node is read afterwards.
        // A missing template fails before any output is built.
        oImageTemplate = this.csReportMgr.getNodeObjectWithin(oMainReport, "IMAGE_TEMPLATE", "MAIN_REPORT");
        if (oImageTemplate == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0078"));
        }

        oReportCharts = this.csReportMgr.getImageCharts(oMainReport);

        // The header comment has no line separator of its own. The next two appends end that line
        // and then leave one blank line.
        webBuffer.append("<!-- Report File: " + luaFile + " -->");
        webBuffer.append(PTUtility.Line_Separator);
        webBuffer.append(PTUtility.Line_Separator);

        // If there are no charts to create, write out what we have and return
        if (oReportCharts == null)
        {
            if (!PackageInstaller.WriteFile(reportFile + luaFile, webBuffer.toString()))
            {
                throw new Exception(PTUtility.getSystemData().getResourceString("java0076", reportFile + luaFile));
            }
            return;
        }

        webBuffer.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>" + PTUtility.Line_Separator);

        // create all of the charts
        for (int i = 0; i < oReportCharts.length; i++)
        {
            String chartTitle = null;
            String chartAttr = null;
            String chartType = null;
            String chartWidth = null;
            String chartHeight = null;
            String chartAttr2 = null;
            String chartTool = null;

            chartTitle = this.csReportMgr.getNodeAttribute(oReportCharts[i], "TITLE", "CHART");
            chartAttr = this.csReportMgr.getNodeAttribute(oReportCharts[i], "ATTRIBUTE", "CHART");
            chartType = this.csReportMgr.getNodeAttribute(oReportCharts[i], "TYPE", "CHART");
            chartWidth = this.csReportMgr.getNodeAttribute(oReportCharts[i], "WIDTH", "CHART");
            chartHeight = this.csReportMgr.getNodeAttribute(oReportCharts[i], "HEIGHT", "CHART");
            chartAttr2 = this.csReportMgr.getNodeAttribute(oReportCharts[i], "ATTRIBUTE2", "CHART");
            chartTool = this.csReportMgr.getNodeAttribute(oReportCharts[i], "TOOL", "CHART");

            // Validation runs chart by chart while the buffer is being built. A bad chart anywhere
            // aborts the whole call, and nothing is written, because the only writes happen after
            // the buffer is complete.
            if (chartType == null || chartType.length() == 0 || chartType.equalsIgnoreCase("INVALID"))
            {
                log.info("Chart Type is invalid for: " + chartTitle);
                throw new Exception(PTUtility.getSystemData().getResourceString("java0079", chartTitle));
            }

            if (chartAttr == null || chartAttr.length() == 0)
            {
                log.info("Chart Attribute is invalid for: " + chartTitle);
                throw new Exception(PTUtility.getSystemData().getResourceString("java0080", chartTitle));
            }

            webBuffer.append("  <TR>" + PTUtility.Line_Separator);
            webBuffer.append("    <TD ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);
            webBuffer.append("      <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);

            // A non-empty ATTRIBUTE2 switches the chart to the dual-attribute parameters.
            // Otherwise only REPORT_CHART and REPORT_CHART_ON are written, and ATTRIBUTE2 is
            // ignored.
            if (chartAttr2 != null && chartAttr2.length() > 0)
            {
                webBuffer.append("      <!-- PARAM NAME=REPORT_DUAL_ATTR_CHART VALUE=" + chartType + " -->" + PTUtility.Line_Separator);
                webBuffer.append("      <!-- PARAM NAME=REPORT_ATTR_1 VALUE=" + chartAttr + " -->" + PTUtility.Line_Separator);
                webBuffer.append("      <!-- PARAM NAME=REPORT_ATTR_2 VALUE=" + chartAttr2 + " -->" + PTUtility.Line_Separator);
            }

            else
            {
                webBuffer.append("      <!-- PARAM NAME=REPORT_CHART VALUE=" + chartType + " -->" + PTUtility.Line_Separator);
                webBuffer.append("      <!-- PARAM NAME=REPORT_CHART_ON VALUE=" + chartAttr + " -->" + PTUtility.Line_Separator);
            }
            // The title is quoted, while width and height are always written unquoted. TOOL is the
            // only optional parameter after the title.
            webBuffer.append("      <!-- PARAM NAME=REPORT_CHART_TITLE VALUE=\"" + chartTitle + "\" -->" + PTUtility.Line_Separator);
            webBuffer.append("      <!-- PARAM NAME=REPORT_CHART_WIDTH VALUE=" + chartWidth + " -->" + PTUtility.Line_Separator);
            webBuffer.append("      <!-- PARAM NAME=REPORT_CHART_HEIGHT VALUE=" + chartHeight + " -->" + PTUtility.Line_Separator);
            if (chartTool != null && chartTool.length() > 0)
                webBuffer.append("      <!-- PARAM NAME=REPORT_CHART_TOOL VALUE=" + chartTool + " -->" + PTUtility.Line_Separator);
            webBuffer.append("      <!-- /WSLET -->" + PTUtility.Line_Separator);

            webBuffer.append("      <BR>" + PTUtility.Line_Separator);
            webBuffer.append("    </TD>" + PTUtility.Line_Separator);
            webBuffer.append("  </TR>" + PTUtility.Line_Separator);
        }

        webBuffer.append("</TABLE>" + PTUtility.Line_Separator);
        webBuffer.append("<BR>" + PTUtility.Line_Separator);

        if (!PackageInstaller.WriteFile(reportFile + luaFile, webBuffer.toString()))
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076", reportFile + luaFile));
        }
    }

    /**
     * Builds the grouping section: optional group value and count rows, an optional metrics table,
     * optional grouping charts and a closing rule. In Column style the section is wrapped in a
     * spanning row and cell. The whole buffer is written once at the end.
     */
    @Override
    public void CreateMainReportGrp(Document report, String luaFile) throws Exception
    {
        String reportFile = null;
        StringBuilder webBuffer = new StringBuilder();
        Node oMainReport = null;
        Node oGrpTemplate = null;
        Node oAttrTemplate = null;
        Node[] oReportMetrics = null;
        Node[] oReportCharts = null;

        reportFile = PackageInstaller.BuildCreatePath(14, false);
        if (reportFile == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString(
                    "java0040", PackageInstaller.BuildCreatePath(14, false)));
        }

        oMainReport = this.csReportMgr.getMainReportNode(report);
        // Both the grouping and the attribute templates are required. The grouping template
        // supplies USE_VALUE, USE_COUNT and the metrics, and the attribute template supplies
        // USE_BORDER.
        oGrpTemplate = this.csReportMgr.getNodeObjectWithin(oMainReport,
                "GROUPING_TEMPLATE", "MAIN_REPORT");
        if (oGrpTemplate == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0081"));
        }

        oAttrTemplate = this.csReportMgr.getNodeObjectWithin(oMainReport,
                "ATTR_TEMPLATE", "MAIN_REPORT");
        if (oAttrTemplate == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));
        }

        // USE_BORDER comes from ATTR_TEMPLATE, not from the grouping template. It only affects the
        // inner metrics table and the label suffix.
        boolean isBorder = this.csReportMgr.getNodeAttributeBool(
                oAttrTemplate, "USE_BORDER", "ATTR_TEMPLATE");

        oReportCharts = this.csReportMgr.getGroupingCharts(oMainReport);

        webBuffer.append("<!-- Report File: " + luaFile + " -->");
        webBuffer.append(PTUtility.Line_Separator);
        webBuffer.append(PTUtility.Line_Separator);

        String javaGrpLabel = this.csReportMgr.getMainReportAttributeValue(
                report, "GROUPING_ATTRIBUTE");
        // The comparison is case-sensitive and calls equals on the returned value, so STYLE must
        // be present on the main report.
        boolean isColumn = (this.csReportMgr.getMainReportAttributeValue(
                report, "STYLE").equals("Column"));

        // Column style opens a TR/TD pair here without any TABLE; the same pair is closed near the
        // end of the method, so both isColumn blocks must change together. COLSPAN equals the
        // number of main report attributes, so four attributes give COLSPAN=4.
        if (isColumn)
        {
            Node[] oAttr = this.csReportMgr.getMainReportAttributes(report);
            webBuffer.append("<TR>" + PTUtility.Line_Separator);
            webBuffer
                    .append("<TD COLSPAN=" + Integer.toString(oAttr.length) + " ALIGN=center VALIGN=center>"
                            + PTUtility.Line_Separator);
        }

        webBuffer.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>" + PTUtility.Line_Separator);
        boolean javaGrpValue = this.csReportMgr
                .getNodeAttributeBool(oGrpTemplate, "USE_VALUE",
                        "GROUPING_TEMPLATE");
        // With USE_VALUE set, this row pairs the grouping attribute label, rendered by PTString,
        // with the group's value from REPORT_GROUP_BY.
        if (javaGrpValue)
        {
            webBuffer.append("  <TR>" + PTUtility.Line_Separator);
            webBuffer.append("    <TD ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
            webBuffer.append("      <B>" + PTUtility.Line_Separator);
            webBuffer.append("      <!-- WSLET CODE=PTString -->" + PTUtility.Line_Separator);
            // The grouping label is inserted into the WSLET parameter without encoding.
            webBuffer.append("      <!-- PARAM NAME=CCM_STRING VALUE=" + javaGrpLabel + " -->" + PTUtility.Line_Separator);
            webBuffer.append("      <!-- /WSLET -->:&nbsp;" + PTUtility.Line_Separator);
            webBuffer.append("      </B>" + PTUtility.Line_Separator);
            webBuffer.append("    </TD>" + PTUtility.Line_Separator);
            webBuffer.append("    <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
            webBuffer.append("      <B>" + PTUtility.Line_Separator);
            webBuffer.append("        <FONT COLOR=blue>" + PTUtility.Line_Separator);
            webBuffer.append("          <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
            webBuffer.append("          <!-- PARAM NAME=REPORT_GROUP_BY -->" + PTUtility.Line_Separator);
            webBuffer.append("          <!-- /WSLET -->" + PTUtility.Line_Separator);
            webBuffer.append("        </FONT>" + PTUtility.Line_Separator);
            webBuffer.append("      </B>" + PTUtility.Line_Separator);
            webBuffer.append("  \t </TD>" + PTUtility.Line_Separator);
            webBuffer.append("  </TR>" + PTUtility.Line_Separator);
        }

        boolean javaGrpCount = this.csReportMgr
                .getNodeAttributeBool(oGrpTemplate, "USE_COUNT",
                        "GROUPING_TEMPLATE");
        if (javaGrpCount)
        {
            webBuffer.append("  <TR>" + PTUtility.Line_Separator);
            webBuffer.append("    <TD ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
            // The count label text comes from the resource bundle. The count value itself is
            // filled in by the REPORT_GROUP_COUNT directive.
            webBuffer.append("      <B>" + PTUtility.getSystemData().getResourceString("java0013") + ":&nbsp;</B>" + PTUtility.Line_Separator);
            webBuffer.append("    </TD>" + PTUtility.Line_Separator);
            webBuffer.append("    <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
            webBuffer.append("      <B>" + PTUtility.Line_Separator);
            webBuffer.append("        <FONT COLOR=blue>" + PTUtility.Line_Separator);
            webBuffer.append("          <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
            webBuffer.append("          <!-- PARAM NAME=REPORT_GROUP_COUNT -->" + PTUtility.Line_Separator);
            webBuffer.append("          <!-- /WSLET -->" + PTUtility.Line_Separator);
            webBuffer.append("        </FONT>" + PTUtility.Line_Separator);
            webBuffer.append("      </B>" + PTUtility.Line_Separator);
            webBuffer.append("  \t </TD>" + PTUtility.Line_Separator);
            webBuffer.append("  </TR>" + PTUtility.Line_Separator);
        }

        // This table is always closed, even when neither USE_VALUE nor USE_COUNT added a row.
        webBuffer.append("</TABLE>" + PTUtility.Line_Separator);

        oReportMetrics = this.csReportMgr.getReportMetrics(oGrpTemplate, "GROUPING_TEMPLATE");

        // The metrics block is written only when at least one metric exists. A null or empty
        // result leaves it out entirely.
        if (oReportMetrics != null && oReportMetrics.length > 0)
        {
            webBuffer.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>" + PTUtility.Line_Separator);
            webBuffer.append("  <TR>" + PTUtility.Line_Separator);
            webBuffer.append("    <TD ALIGN=left VALIGN=center BGCOLOR='lightgrey'>" + PTUtility.Line_Separator);
            webBuffer.append("      <B>" + PTUtility.getSystemData().getResourceString("java0011") + "</B>" + PTUtility.Line_Separator);
            webBuffer.append("    </TD>" + PTUtility.Line_Separator);
            webBuffer.append("  </TR>" + PTUtility.Line_Separator);
            webBuffer.append("  <TR>" + PTUtility.Line_Separator);
            webBuffer.append("    <TD ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);

            // The same isBorder flag also decides the label text below. With a border the colon
            // and non-breaking space are left off.
            if (isBorder)
                webBuffer.append("      <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>" + PTUtility.Line_Separator);
            else
                webBuffer.append("      <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>" + PTUtility.Line_Separator);

            // create all of the metric operations
            for (int i = 0; i < oReportMetrics.length; i++)
            {
                String javaAttribute = null;
                String javaMetricOperation = null;
                String javaMetricLabel = null;
                String javaMetricValue = null;
                int javaDataIdx = 0;
                int javaUnitsIdx = 0;
                String javaAttrData = null;
                String javaDateData = null;
                String javaLabelHtml = null;

                // labels
                webBuffer.append("        <TR>" + PTUtility.Line_Separator);

                // config' data
                javaAttribute = this.csReportMgr.getNodeAttribute(oReportMetrics[i], "NAME", "METRIC_OPERATION");
                javaMetricLabel = this.csReportMgr.getNodeAttribute(oReportMetrics[i], "LABEL", "METRIC_OPERATION");
                javaMetricOperation = this.csReportMgr.getNodeAttribute(oReportMetrics[i], "TYPE", "METRIC_OPERATION");
                javaMetricValue = this.csReportMgr.getNodeAttribute(oReportMetrics[i], "VALUE", "METRIC_OPERATION");
                javaDataIdx = this.csReportMgr.getNodeAttributeNumber(oReportMetrics[i], "DATA_TYPE", "METRIC_OPERATION");
                javaUnitsIdx = this.csReportMgr.getNodeAttributeNumber(oReportMetrics[i], "DATE_UNIT", "METRIC_OPERATION");
                javaAttrData = this.csReportMgr.getNodeAttribute(oReportMetrics[i], "ATTRIBUTE_DATA", "METRIC_OPERATION");
                javaDateData = this.csReportMgr.getNodeAttribute(oReportMetrics[i], "FROM_DATE_DATA", "METRIC_OPERATION");

                // entity data
                this.csReportMgr.ValidAttributes(javaAttrData, javaMetricLabel);

                // Only the label is HTML-encoded because it becomes element text. Every other
                // value goes into WSLET comment parameters as it stands.
                javaLabelHtml = StringUtils.encodeString(javaMetricLabel, "HTML");

                webBuffer.append("         <TD WIDTH='50%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
                if (isBorder)
                {
                    webBuffer.append("           <B>" + javaLabelHtml + "</B>" + PTUtility.Line_Separator);
                }

                else
                {
                    webBuffer.append("           <B>" + javaLabelHtml + ":&nbsp;</B>" + PTUtility.Line_Separator);
                }

                webBuffer.append("         </TD>" + PTUtility.Line_Separator);

                // values
                webBuffer.append("         <TD WIDTH='50%' ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
                webBuffer.append("           <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
                // The parameter name is the metric's NAME attribute itself, not a fixed keyword.
                // Its value is ATTRIBUTE_DATA in double quotes.
                webBuffer.append("           <!-- PARAM NAME=" + javaAttribute + " VALUE=\"" + javaAttrData + "\" -->" + PTUtility.Line_Separator);
                webBuffer.append("           <!-- PARAM NAME=REPORT_GRP_METRIC -->" + PTUtility.Line_Separator);
                webBuffer.append("           <!-- PARAM NAME=" + javaMetricOperation + " -->" + PTUtility.Line_Separator);
                if (javaDateData != null && javaDateData.length() > 0)
                    webBuffer.append("           <!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" + javaDateData + "\" -->" + PTUtility.Line_Separator);
                // REPORT_ATTR_VALUE is always emitted, with an empty quoted value when VALUE is
                // missing or empty, so the directive always carries it.
                if (javaMetricValue != null && javaMetricValue.length() > 0)
                    webBuffer.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" + javaMetricValue + "\" -->" + PTUtility.Line_Separator);
                else
                    webBuffer.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->" + PTUtility.Line_Separator);
                // just in case this option doesn't appear
                if (javaDataIdx >= 0)
                    webBuffer.append("           <!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" + this.csReportMgr.getDataType(javaDataIdx) + "\" -->" + PTUtility.Line_Separator);
                // A negative index skips the parameter, the same rule used for the data type just
                // above. Zero and above are passed to getDateUnit.
                if (javaUnitsIdx >= 0)
                    webBuffer.append("           <!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\"" + this.csReportMgr.getDateUnit(javaUnitsIdx) + "\" -->" + PTUtility.Line_Separator);
                webBuffer.append("           <!-- /WSLET -->" + PTUtility.Line_Separator);
                webBuffer.append("         </TD>" + PTUtility.Line_Separator);
                webBuffer.append("        </TR>" + PTUtility.Line_Separator);
            }

            webBuffer.append("      </TABLE>" + PTUtility.Line_Separator);
            webBuffer.append("    </TD>" + PTUtility.Line_Separator);
            webBuffer.append("  </TR>" + PTUtility.Line_Separator);
            webBuffer.append("</TABLE>" + PTUtility.Line_Separator);
        }

        // Unlike the image report, null charts do not end the method here. The separator and the
        // column closing tags are still written. An empty array gives an empty TABLE.
        if (oReportCharts != null)
        {
            webBuffer.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>" + PTUtility.Line_Separator);
            // create all of the charts
            for (int i = 0; i < oReportCharts.length; i++)
            {
                String chartTitle = null;
                String chartAttr = null;
                String chartType = null;
                String chartWidth = null;
                String chartHeight = null;
                String chartAttr2 = null;
                String chartTool = null;

                chartTitle = this.csReportMgr.getNodeAttribute(oReportCharts[i], "TITLE", "CHART");
                chartAttr = this.csReportMgr.getNodeAttribute(oReportCharts[i], "ATTRIBUTE", "CHART");
                chartType = this.csReportMgr.getNodeAttribute(oReportCharts[i], "TYPE", "CHART");
                chartWidth = this.csReportMgr.getNodeAttribute(oReportCharts[i], "WIDTH", "CHART");
                chartHeight = this.csReportMgr.getNodeAttribute(oReportCharts[i], "HEIGHT", "CHART");
                chartAttr2 = this.csReportMgr.getNodeAttribute(oReportCharts[i], "ATTRIBUTE2", "CHART");
                chartTool = this.csReportMgr.getNodeAttribute(oReportCharts[i], "TOOL", "CHART");

                // As in the image report, a bad grouping chart aborts the method before WriteFile,
                // so no partial file is written.
                if (chartType == null || chartType.length() == 0
                        || chartType.equalsIgnoreCase("INVALID"))
                {
                    log.info("Chart Type is invalid for: " + chartTitle);
                    throw new Exception(PTUtility.getSystemData().getResourceString("java0079", chartTitle));
                }

                if (chartAttr == null || chartAttr.length() == 0)
                {
                    log.info("Chart Attribute is invalid for: " + chartTitle);
                    throw new Exception(PTUtility.getSystemData().getResourceString("java0080", chartTitle));
                }

                webBuffer.append("  <TR>" + PTUtility.Line_Separator);
                webBuffer.append("    <TD ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);
                webBuffer.append("      <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);

                if (chartAttr2 != null && chartAttr2.length() > 0)
                {
                    // Grouping charts use the REPORT_GROUP_* parameter names. The main image
                    // report uses REPORT_DUAL_ATTR_CHART and REPORT_CHART instead.
                    webBuffer.append("      <!-- PARAM NAME=REPORT_GROUP_DUAL_ATTR_CHART VALUE=" + chartType + " -->" + PTUtility.Line_Separator);
                    webBuffer.append("      <!-- PARAM NAME=REPORT_ATTR_1 VALUE=" + chartAttr + " -->" + PTUtility.Line_Separator);
                    webBuffer.append("      <!-- PARAM NAME=REPORT_ATTR_2 VALUE=" + chartAttr2 + " -->" + PTUtility.Line_Separator);
                }

                else
                {
                    webBuffer.append("      <!-- PARAM NAME=REPORT_GROUP_CHART VALUE=" + chartType + " -->" + PTUtility.Line_Separator);
                    webBuffer.append("      <!-- PARAM NAME=REPORT_CHART_ON VALUE=" + chartAttr + " -->" + PTUtility.Line_Separator);
                }
                webBuffer.append("      <!-- PARAM NAME=REPORT_CHART_TITLE VALUE=\"" + chartTitle + "\" -->" + PTUtility.Line_Separator);
                webBuffer.append("      <!-- PARAM NAME=REPORT_CHART_WIDTH VALUE=" + chartWidth + " -->" + PTUtility.Line_Separator);
                webBuffer.append("      <!-- PARAM NAME=REPORT_CHART_HEIGHT VALUE=" + chartHeight + " -->" + PTUtility.Line_Separator);
                if (chartTool != null && chartTool.length() > 0)
                    webBuffer.append("      <!-- PARAM NAME=REPORT_CHART_TOOL VALUE=" + chartTool + " -->" + PTUtility.Line_Separator);
                webBuffer.append("      <!-- /WSLET -->" + PTUtility.Line_Separator);
                webBuffer.append("      <BR>" + PTUtility.Line_Separator);
                webBuffer.append("    </TD>" + PTUtility.Line_Separator);
                webBuffer.append("  </TR>" + PTUtility.Line_Separator);
            }

            webBuffer.append("</TABLE>" + PTUtility.Line_Separator);
        }

        // The horizontal rule table is always written, whether or not there are metrics or charts.
        webBuffer.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=0 BORDER=0>" + PTUtility.Line_Separator);
        webBuffer.append("  <TR>" + PTUtility.Line_Separator);
        webBuffer.append("    <TD ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);
        webBuffer.append("      <HR>" + PTUtility.Line_Separator);
        webBuffer.append("    </TD>" + PTUtility.Line_Separator);
        webBuffer.append("  </TR>" + PTUtility.Line_Separator);
        webBuffer.append("</TABLE>" + PTUtility.Line_Separator);
        webBuffer.append("<BR>" + PTUtility.Line_Separator);

        if (isColumn)
        {
            webBuffer.append("</TD>" + PTUtility.Line_Separator);
            webBuffer.append("</TR>" + PTUtility.Line_Separator);
        }

        // This is the only write, so the file holds either the complete fragment or nothing from
        // this call.
        if (!PackageInstaller.WriteFile(reportFile + luaFile, webBuffer.toString()))
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076", reportFile + luaFile));
        }
    }

}
