package com.torlavex.cs.report.builder;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ReportMgr extends XmlMgrBase implements Comparator {
    static final Logger log = Logger.getLogger(ReportMgr.class);

    // Builds a JavaScript description of the report. When isXmlText is set and text is not null,
    // text is the report XML itself; otherwise it is a file name under the reports directory.
    public String GetCSReportData(String text, PTError error, boolean isXmlText) {
        Document document;
        try {
            if ((isXmlText) && (text != null))
                document = this.LoadXMLDocument(text, error);
            else
                document = this.LoadXMLDocument(getReportFile(text), error);

            if (document == null) {
                log.info("XML Document is Invalid");
                error.setGeneralError(PTUtility.getSystemData().getResourceString("java0015"));
                return null;
            }

            Node node = this.GetFirstObjectNodeByName(document.getFirstChild(), "CS_REPORT", "SKIP");
            if (node == null) {
                log.info("CS_REPORT is Invalid");
                error.setGeneralError(PTUtility.getSystemData().getResourceString("java0016"));
                return null;
            }
        } catch (Exception ex) {
            log.info("XML File cannot be Parsed");
            error.setGeneralError(PTUtility.getSystemData().getResourceString("java0017"));
            return null;
        }

        try {
            StringBuilder builder = new StringBuilder("");
            if (!isXmlText) {
                builder.append("var ");
                builder.append("CS_REPORT_XML");
                builder.append(" = new String(\"");
                builder.append(text);
                builder.append("\");");
                builder.append(PTUtility.Line_Separator);
            }

            builder.append("var ");
            builder.append("MAIN_REPORT");
            builder.append(" = new Object(); //MAIN_REPORT");
            builder.append(PTUtility.Line_Separator);
            builder.append("MAIN_REPORT");
            builder.append(".name = unescape(\"");
            builder.append(PTUtility.escape16(this.getMainReportAttributeValue(document, "NAME")));
            builder.append("\"); //NAME");
            builder.append(PTUtility.Line_Separator);
            builder.append("MAIN_REPORT");
            builder.append(".description = unescape(\"");
            builder.append(PTUtility.escape16(this.getMainReportAttributeValue(document, "DESCRIPTION")));
            builder.append("\"); //DESCRIPTION");
            builder.append(PTUtility.Line_Separator);
            builder.append("MAIN_REPORT");
            builder.append(".type = \"");
            builder.append(this.getMainReportAttributeValue(document, "TYPE"));
            builder.append("\"; //TYPE");
            builder.append(PTUtility.Line_Separator);
            builder.append("MAIN_REPORT");
            builder.append(".style = \"");
            builder.append(this.getMainReportAttributeValue(document, "STYLE"));
            builder.append("\"; //STYLE");
            builder.append(PTUtility.Line_Separator);
            builder.append("MAIN_REPORT");
            builder.append(".format = \"");
            builder.append(this.getMainReportAttributeValue(document, "FORMAT"));
            builder.append("\"; //FORMAT");
            builder.append(PTUtility.Line_Separator);
            builder.append("MAIN_REPORT");
            builder.append(".lifecycle = unescape(\"");
            builder.append(PTUtility.escape16(this.getMainReportAttributeValue(document, "LIFECYCLE")));
            builder.append("\"); //LIFECYCLE");
            builder.append(PTUtility.Line_Separator);
            builder.append("MAIN_REPORT");
            builder.append(".items_per_page = ");
            builder.append(this.getMainReportAttributeValue(document, "ITEMS_PER_PAGE"));
            builder.append("; //ITEMS_PER_PAGE");
            builder.append(PTUtility.Line_Separator);
            builder.append("MAIN_REPORT");
            builder.append(".page = ");
            builder.append(this.getMainReportAttributeValue(document, "PAGE"));
            builder.append("; //PAGE");
            builder.append(PTUtility.Line_Separator);
            builder.append("MAIN_REPORT");
            builder.append(".reload = ");
            builder.append(this.getMainReportAttributeValue(document, "RELOAD"));
            builder.append("; //RELOAD");
            builder.append(PTUtility.Line_Separator);
            builder.append("MAIN_REPORT");
            builder.append(".query_limit = ");
            builder.append(this.getMainReportAttributeValue(document, "QUERY_LIMIT"));
            builder.append("; //QUERY_LIMIT");
            builder.append(PTUtility.Line_Separator);
            builder.append("MAIN_REPORT");
            builder.append(".string_limit = ");
            builder.append(this.getMainReportAttributeValue(document, "STRING_LIMIT"));
            builder.append("; //STRING_LIMIT");
            builder.append(PTUtility.Line_Separator);
            if (isXmlText) {
                builder.append("MAIN_REPORT");
                builder.append(".title = unescape(\"");
                builder.append(this.getMainReportAttributeValue(document, "TITLE"));
                builder.append("\"); //TITLE");
                builder.append(PTUtility.Line_Separator);
            }

            builder.append("MAIN_REPORT");
            builder.append(".query_string = unescape(\"");
            builder.append(PTUtility.escape16(this.getMainReportAttributeValue(document, "QUERY_STRING")));
            builder.append("\"); //QUERY_STRING");
            builder.append(PTUtility.Line_Separator);
            Node[] attributes = this.getMainReportAttributes(document);
            Node[] charts = null;
            Node templateNode = null;
            Node[] childNodes = null;
            Node mainReportNode = this.getMainReportNode(document);
            builder.append("MAIN_REPORT");
            builder.append(".attributes = new Array(); //ATTRIBUTES");
            builder.append(PTUtility.Line_Separator);
            if ((attributes != null) && (attributes.length > 0)) {
                int count = attributes.length;

                for (int index = 0; index < count; ++index) {
                    builder.append("MAIN_REPORT");
                    builder.append(".attributes[" + Integer.toString(index) + "] = new Object();");
                    builder.append(PTUtility.Line_Separator);
                    builder.append("MAIN_REPORT");
                    builder.append(".attributes[" + Integer.toString(index) + "].name = unescape(\"");
                    builder.append(PTUtility.escape16(this.getNodeAttribute(attributes[index], "NAME", "ATTRIBUTES")));
                    builder.append("\"); //NAME");
                    builder.append(PTUtility.Line_Separator);
                    builder.append("MAIN_REPORT");
                    builder.append(".attributes[" + Integer.toString(index) + "].span = ");
                    builder.append(this.getNodeAttribute(attributes[index], "SPAN", "ATTRIBUTES"));
                    builder.append("; //SPAN");
                    builder.append(PTUtility.Line_Separator);
                    builder.append("MAIN_REPORT");
                    builder.append(".attributes[" + Integer.toString(index) + "].display_position = ");
                    builder.append(this.getNodeAttribute(attributes[index], "DISPLAY_POSITION", "ATTRIBUTES"));
                    builder.append("; //DISPLAY_POSITION");
                    builder.append(PTUtility.Line_Separator);
                    builder.append("MAIN_REPORT");
                    builder.append(".attributes[" + Integer.toString(index) + "].sorting = new Object();");
                    builder.append(PTUtility.Line_Separator);
                    builder.append("MAIN_REPORT");
                    builder.append(".attributes[" + Integer.toString(index) + "].sorting.sort_position = ");
                    builder.append(this.getNodeAttribute(attributes[index], "SORT_POSITION", "ATTRIBUTES"));
                    builder.append("; //SORT_POSITION");
                    builder.append(PTUtility.Line_Separator);
                    builder.append("MAIN_REPORT");
                    builder.append(".attributes[" + Integer.toString(index) + "].sorting.sort_type = \"");
                    builder.append(this.getNodeAttribute(attributes[index], "SORT_TYPE", "ATTRIBUTES"));
                    builder.append("\"; //SORT_TYPE");
                    builder.append(PTUtility.Line_Separator);
                    builder.append("MAIN_REPORT");
                    builder.append(".attributes[" + Integer.toString(index) + "].sorting.sort_mode = \"");
                    builder.append(this.getNodeAttribute(attributes[index], "SORT_MODE", "ATTRIBUTES"));
                    builder.append("\"; //SORT_MODE");
                    builder.append(PTUtility.Line_Separator);
                }
            }

            builder.append("MAIN_REPORT");
            builder.append(".use_header = ");
            builder.append(this.getMainReportAttributeValue(document, "USE_HEADER"));
            builder.append("; //USE_HEADER");
            builder.append(PTUtility.Line_Separator);
            templateNode = this.getNodeObjectWithin(mainReportNode, "HEADER_TEMPLATE", "MAIN_REPORT");
            if (templateNode != null) {
                builder.append("MAIN_REPORT");
                builder.append(".header_template = new Object(); //HEADER_TEMPLATE");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".header_template.use_title = ");
                builder.append(this.getNodeAttribute(templateNode, "USE_TITLE", "HEADER_TEMPLATE"));
                builder.append("; //USE_TITLE");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".header_template.use_count = ");
                builder.append(this.getNodeAttribute(templateNode, "USE_COUNT", "HEADER_TEMPLATE"));
                builder.append("; //USE_COUNT");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".header_template.use_date = ");
                builder.append(this.getNodeAttribute(templateNode, "USE_DATE", "HEADER_TEMPLATE"));
                builder.append("; //USE_DATE");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".header_template.use_report_name = ");
                builder.append(this.getNodeAttribute(templateNode, "USE_REPORT_NAME", "HEADER_TEMPLATE"));
                builder.append("; //USE_REPORT_NAME");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".header_template.use_query_name = ");
                builder.append(this.getNodeAttribute(templateNode, "USE_QUERY_NAME", "HEADER_TEMPLATE"));
                builder.append("; //USE_QUERY_NAME");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".header_template.use_query_string = ");
                builder.append(this.getNodeAttribute(templateNode, "USE_QUERY_STRING", "HEADER_TEMPLATE"));
                builder.append("; //USE_QUERY_STRING");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".header_template.metric_operations = new Array(); //METRIC_OPERATIONS");
                builder.append(PTUtility.Line_Separator);
                childNodes = this.getReportMetrics(templateNode, "HEADER_TEMPLATE");
                if ((childNodes != null) && (childNodes.length > 0)) {
                    int count = childNodes.length;

                    for (int index = 0; index < count; ++index) {
                        builder.append("MAIN_REPORT");
                        builder.append(".header_template.metric_operations[" + Integer.toString(index) + "] = new Object();");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".header_template.metric_operations[" + Integer.toString(index) + "].name = unescape(\"");
                        builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[index], "NAME", "METRIC_OPERATION")));
                        builder.append("\"); //NAME");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".header_template.metric_operations[" + Integer.toString(index) + "].label = unescape(\"");
                        builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[index], "LABEL", "METRIC_OPERATION")));
                        builder.append("\"); //LABEL");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".header_template.metric_operations[" + Integer.toString(index) + "].value = unescape(\"");
                        builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[index], "VALUE", "METRIC_OPERATION")));
                        builder.append("\"); //VALUE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".header_template.metric_operations[" + Integer.toString(index) + "].type = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "TYPE", "METRIC_OPERATION"));
                        builder.append("\"; //TYPE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".header_template.metric_operations[" + Integer.toString(index) + "].metric_type = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "METRIC_TYPE", "METRIC_OPERATION"));
                        builder.append("\"; //METRIC_TYPE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".header_template.metric_operations[" + Integer.toString(index) + "].metric_op_num = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "METRIC_OP_NUM", "METRIC_OPERATION"));
                        builder.append("\"; //METRIC_OP_NUM");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".header_template.metric_operations[" + Integer.toString(index) + "].data_type = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "DATA_TYPE", "METRIC_OPERATION"));
                        builder.append("\"; //DATA_TYPE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".header_template.metric_operations[" + Integer.toString(index) + "].date_unit = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "DATE_UNIT", "METRIC_OPERATION"));
                        builder.append("\"; //DATE_UNIT");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".header_template.metric_operations[" + Integer.toString(index) + "].attribute_data = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "ATTRIBUTE_DATA", "METRIC_OPERATION"));
                        builder.append("\"; //ATTRIBUTE_DATA");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".header_template.metric_operations[" + Integer.toString(index) + "].from_date_data = \"");
                        builder.append(this.millisecondToRealDate(this.getNodeAttribute(childNodes[index], "FROM_DATE_DATA", "METRIC_OPERATION")));
                        builder.append("\"; //FROM_DATE_DATA");
                        builder.append(PTUtility.Line_Separator);
                    }
                }
            }

            builder.append("MAIN_REPORT");
            builder.append(".use_attr = ");
            builder.append(this.getMainReportAttributeValue(document, "USE_ATTR"));
            builder.append("; //USE_ATTR");
            builder.append(PTUtility.Line_Separator);
            templateNode = this.getNodeObjectWithin(mainReportNode, "ATTR_TEMPLATE", "MAIN_REPORT");
            if (templateNode != null) {
                builder.append("MAIN_REPORT");
                builder.append(".attr_template = new Object(); //ATTR_TEMPLATE");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".attr_template.column_count = ");
                builder.append(this.getNodeAttribute(templateNode, "COLUMN_COUNT", "ATTR_TEMPLATE"));
                builder.append("; //COLUMN_COUNT");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".attr_template.additional_sub_reports = new Array(); //ADDITIONAL_SUB_REPORTS");
                builder.append(PTUtility.Line_Separator);
                childNodes = this.getRunReports(templateNode, "ATTR_TEMPLATE");
                if ((childNodes != null) && (childNodes.length > 0)) {
                    int count = childNodes.length;

                    for (int index = 0; index < count; ++index) {
                        builder.append("MAIN_REPORT");
                        builder.append(".attr_template.additional_sub_reports[" + Integer.toString(index) + "] = new Object(); //" + "ADDITIONAL_SUB_REPORT");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".attr_template.additional_sub_reports[" + Integer.toString(index) + "].run_report_name = unescape(\"");
                        builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[index], "RUN_REPORT_NAME", "ADDITIONAL_SUB_REPORT")));
                        builder.append("\"); //RUN_REPORT_NAME");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".attr_template.additional_sub_reports[" + Integer.toString(index) + "].run_report_query = unescape(\"");
                        builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[index], "RUN_REPORT_QUERY", "ADDITIONAL_SUB_REPORT")));
                        builder.append("\"); //RUN_REPORT_QUERY");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".attr_template.additional_sub_reports[" + Integer.toString(index) + "].run_report_type = unescape(\"");
                        builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[index], "RUN_REPORT_TYPE", "ADDITIONAL_SUB_REPORT")));
                        builder.append("\"); //RUN_REPORT_TYPE");
                        builder.append(PTUtility.Line_Separator);
                    }
                }

                builder.append("MAIN_REPORT");
                builder.append(".attr_template.use_border = ");
                builder.append(this.getNodeAttribute(templateNode, "USE_BORDER", "ATTR_TEMPLATE"));
                builder.append("; //USE_BORDER");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".attr_template.use_bulk_op = ");
                builder.append(this.getNodeAttribute(templateNode, "USE_BULK_OP", "ATTR_TEMPLATE"));
                builder.append("; //USE_BULK_OP");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".attr_template.metric_operations = new Array(); //METRIC_OPERATIONS");
                builder.append(PTUtility.Line_Separator);
                childNodes = this.getReportMetrics(templateNode, "ATTR_TEMPLATE");
                if ((childNodes != null) && (childNodes.length > 0)) {
                    int count = childNodes.length;

                    for (int index = 0; index < count; ++index) {
                        builder.append("MAIN_REPORT");
                        builder.append(".attr_template.metric_operations[" + Integer.toString(index) + "] = new Object();");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".attr_template.metric_operations[" + Integer.toString(index) + "].name = unescape(\"");
                        builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[index], "NAME", "METRIC_OPERATION")));
                        builder.append("\"); //NAME");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".attr_template.metric_operations[" + Integer.toString(index) + "].label = unescape(\"");
                        builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[index], "LABEL", "METRIC_OPERATION")));
                        builder.append("\"); //LABEL");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".attr_template.metric_operations[" + Integer.toString(index) + "].value = unescape(\"");
                        builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[index], "VALUE", "METRIC_OPERATION")));
                        builder.append("\"); //VALUE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".attr_template.metric_operations[" + Integer.toString(index) + "].type = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "TYPE", "METRIC_OPERATION"));
                        builder.append("\"; //TYPE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".attr_template.metric_operations[" + Integer.toString(index) + "].metric_type = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "METRIC_TYPE", "METRIC_OPERATION"));
                        builder.append("\"; //METRIC_TYPE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".attr_template.metric_operations[" + Integer.toString(index) + "].metric_op_num = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "METRIC_OP_NUM", "METRIC_OPERATION"));
                        builder.append("\"; //METRIC_OP_NUM");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".attr_template.metric_operations[" + Integer.toString(index) + "].data_type = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "DATA_TYPE", "METRIC_OPERATION"));
                        builder.append("\"; //DATA_TYPE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".attr_template.metric_operations[" + Integer.toString(index) + "].date_unit = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "DATE_UNIT", "METRIC_OPERATION"));
                        builder.append("\"; //DATE_UNIT");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".attr_template.metric_operations[" + Integer.toString(index) + "].attribute_data = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "ATTRIBUTE_DATA", "METRIC_OPERATION"));
                        builder.append("\"; //ATTRIBUTE_DATA");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".attr_template.metric_operations[" + Integer.toString(index) + "].to_date_data = \"");
                        builder.append(this.millisecondToRealDate(this.getNodeAttribute(childNodes[index], "TO_DATE_DATA", "METRIC_OPERATION")));
                        builder.append("\"; //TO_DATE_DATA");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".attr_template.metric_operations[" + Integer.toString(index) + "].from_date_data = \"");
                        builder.append(this.millisecondToRealDate(this.getNodeAttribute(childNodes[index], "FROM_DATE_DATA", "METRIC_OPERATION")));
                        builder.append("\"; //FROM_DATE_DATA");
                        builder.append(PTUtility.Line_Separator);
                    }
                }
            }

            builder.append("MAIN_REPORT");
            builder.append(".use_footer = ");
            builder.append(this.getMainReportAttributeValue(document, "USE_FOOTER"));
            builder.append("; //USE_FOOTER");
            builder.append(PTUtility.Line_Separator);
            templateNode = this.getNodeObjectWithin(mainReportNode, "FOOTER_TEMPLATE", "MAIN_REPORT");
            if (templateNode != null) {
                builder.append("MAIN_REPORT");
                builder.append(".footer_template = new Object(); //FOOTER_TEMPLATE");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".footer_template.use_title = ");
                builder.append(this.getNodeAttribute(templateNode, "USE_TITLE", "FOOTER_TEMPLATE"));
                builder.append("; //USE_TITLE");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".footer_template.use_count = ");
                builder.append(this.getNodeAttribute(templateNode, "USE_COUNT", "FOOTER_TEMPLATE"));
                builder.append("; //USE_COUNT");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".footer_template.use_date = ");
                builder.append(this.getNodeAttribute(templateNode, "USE_DATE", "FOOTER_TEMPLATE"));
                builder.append("; //USE_DATE");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".footer_template.use_report_name = ");
                builder.append(this.getNodeAttribute(templateNode, "USE_REPORT_NAME", "FOOTER_TEMPLATE"));
                builder.append("; //USE_REPORT_NAME");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".footer_template.use_query_name = ");
                builder.append(this.getNodeAttribute(templateNode, "USE_QUERY_NAME", "FOOTER_TEMPLATE"));
                builder.append("; //USE_QUERY_NAME");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".footer_template.use_query_string = ");
                builder.append(this.getNodeAttribute(templateNode, "USE_QUERY_STRING", "FOOTER_TEMPLATE"));
                builder.append("; //USE_QUERY_STRING");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".footer_template.metric_operations = new Array(); //METRIC_OPERATIONS");
                builder.append(PTUtility.Line_Separator);
                childNodes = this.getReportMetrics(templateNode, "FOOTER_TEMPLATE");
                if ((childNodes != null) && (childNodes.length > 0)) {
                    int count = childNodes.length;

                    for (int index = 0; index < count; ++index) {
                        builder.append("MAIN_REPORT");
                        builder.append(".footer_template.metric_operations[" + Integer.toString(index) + "] = new Object();");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".footer_template.metric_operations[" + Integer.toString(index) + "].name = unescape(\"");
                        builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[index], "NAME", "METRIC_OPERATION")));
                        builder.append("\"); //NAME");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".footer_template.metric_operations[" + Integer.toString(index) + "].label = unescape(\"");
                        builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[index], "LABEL", "METRIC_OPERATION")));
                        builder.append("\"); //LABEL");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".footer_template.metric_operations[" + Integer.toString(index) + "].value = unescape(\"");
                        builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[index], "VALUE", "METRIC_OPERATION")));
                        builder.append("\"); //VALUE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".footer_template.metric_operations[" + Integer.toString(index) + "].type = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "TYPE", "METRIC_OPERATION"));
                        builder.append("\"; //TYPE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".footer_template.metric_operations[" + Integer.toString(index) + "].metric_type = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "METRIC_TYPE", "METRIC_OPERATION"));
                        builder.append("\"; //METRIC_TYPE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".footer_template.metric_operations[" + Integer.toString(index) + "].metric_op_num = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "METRIC_OP_NUM", "METRIC_OPERATION"));
                        builder.append("\"; //METRIC_OP_NUM");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".footer_template.metric_operations[" + Integer.toString(index) + "].data_type = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "DATA_TYPE", "METRIC_OPERATION"));
                        builder.append("\"; //DATA_TYPE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".footer_template.metric_operations[" + Integer.toString(index) + "].date_unit = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "DATE_UNIT", "METRIC_OPERATION"));
                        builder.append("\"; //DATE_UNIT");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".footer_template.metric_operations[" + Integer.toString(index) + "].attribute_data = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "ATTRIBUTE_DATA", "METRIC_OPERATION"));
                        builder.append("\"; //ATTRIBUTE_DATA");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".footer_template.metric_operations[" + Integer.toString(index) + "].from_date_data = \"");
                        builder.append(this.millisecondToRealDate(this.getNodeAttribute(childNodes[index], "FROM_DATE_DATA", "METRIC_OPERATION")));
                        builder.append("\"; //FROM_DATE_DATA");
                        builder.append(PTUtility.Line_Separator);
                    }
                }
            }

            if (!isXmlText) {
                builder.append("MAIN_REPORT");
                builder.append(".use_image = ");
                builder.append(this.getMainReportAttributeValue(document, "USE_IMAGE"));
                builder.append("; //USE_IMAGE");
                builder.append(PTUtility.Line_Separator);
            }

            templateNode = this.getNodeObjectWithin(mainReportNode, "IMAGE_TEMPLATE", "MAIN_REPORT");
            if (templateNode != null) {
                builder.append("MAIN_REPORT");
                builder.append(".image_template = new Object(); //IMAGE_TEMPLATE");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".image_template.charts = new Array(); //CHARTS");
                builder.append(PTUtility.Line_Separator);
                charts = this.getImageCharts(mainReportNode);
                if ((charts != null) && (charts.length > 0)) {
                    int count = charts.length;

                    for (int index = 0; index < count; ++index) {
                        builder.append("MAIN_REPORT");
                        builder.append(".image_template.charts[" + Integer.toString(index) + "] = new Object();");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".image_template.charts[" + Integer.toString(index) + "].title = unescape(\"");
                        builder.append(PTUtility.escape16(this.getNodeAttribute(charts[index], "TITLE", "CHART")));
                        builder.append("\"); //TITLE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".image_template.charts[" + Integer.toString(index) + "].type = \"");
                        builder.append(this.getNodeAttribute(charts[index], "TYPE", "CHART"));
                        builder.append("\"; //TYPE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".image_template.charts[" + Integer.toString(index) + "].attribute = \"");
                        builder.append(this.getNodeAttribute(charts[index], "ATTRIBUTE", "CHART"));
                        builder.append("\"; //ATTRIBUTE");
                        builder.append(PTUtility.Line_Separator);
                        String attribute2 = this.getNodeAttribute(charts[index], "ATTRIBUTE2", "CHART");
                        if ((attribute2 == null) || (attribute2.length() == 0))
                            attribute2 = "";

                        builder.append("MAIN_REPORT");
                        builder.append(".image_template.charts[" + Integer.toString(index) + "].attribute2 = \"");
                        builder.append(attribute2);
                        builder.append("\"; //ATTRIBUTE2");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".image_template.charts[" + Integer.toString(index) + "].width = ");
                        builder.append(this.getNodeAttribute(charts[index], "WIDTH", "CHART"));
                        builder.append("; //WIDTH");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".image_template.charts[" + Integer.toString(index) + "].height = ");
                        builder.append(this.getNodeAttribute(charts[index], "HEIGHT", "CHART"));
                        builder.append("; //HEIGHT");
                        builder.append(PTUtility.Line_Separator);
                        String tool = this.getNodeAttribute(charts[index], "TOOL", "CHART");
                        if ((tool == null) || (tool.length() == 0))
                            tool = "";

                        builder.append("MAIN_REPORT");
                        builder.append(".image_template.charts[" + Integer.toString(index) + "].tool = \"");
                        builder.append(tool);
                        builder.append("\"; //TOOL");
                        builder.append(PTUtility.Line_Separator);
                    }
                }
            }

            if (!isXmlText) {
                builder.append("MAIN_REPORT");
                builder.append(".grouping_attribute = unescape(\"");
                builder.append(PTUtility.escape16(this.getMainReportAttributeValue(document, "GROUPING_ATTRIBUTE")));
                builder.append("\"); //GROUPING_ATTRIBUTE");
                builder.append(PTUtility.Line_Separator);
            }

            templateNode = this.getNodeObjectWithin(mainReportNode, "GROUPING_TEMPLATE", "MAIN_REPORT");
            if (templateNode != null) {
                builder.append("MAIN_REPORT");
                builder.append(".grouping_template = new Object(); //GROUPING_TEMPLATE");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".grouping_template.use_count = ");
                builder.append(this.getNodeAttribute(templateNode, "USE_COUNT", "GROUPING_TEMPLATE"));
                builder.append("; //USE_COUNT");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".grouping_template.use_value = ");
                builder.append(this.getNodeAttribute(templateNode, "USE_VALUE", "GROUPING_TEMPLATE"));
                builder.append("; //USE_VALUE");
                builder.append(PTUtility.Line_Separator);
                builder.append("MAIN_REPORT");
                builder.append(".grouping_template.charts = new Array(); //CHARTS");
                builder.append(PTUtility.Line_Separator);
                charts = this.getGroupingCharts(mainReportNode);
                if ((charts != null) && (charts.length > 0)) {
                    int count = charts.length;

                    for (int index = 0; index < count; ++index) {
                        builder.append("MAIN_REPORT");
                        builder.append(".grouping_template.charts[" + Integer.toString(index) + "] = new Object();");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".grouping_template.charts[" + Integer.toString(index) + "].title = unescape(\"");
                        builder.append(PTUtility.escape16(this.getNodeAttribute(charts[index], "TITLE", "CHART")));
                        builder.append("\"); //TITLE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".grouping_template.charts[" + Integer.toString(index) + "].type = \"");
                        builder.append(this.getNodeAttribute(charts[index], "TYPE", "CHART"));
                        builder.append("\"; //TYPE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".grouping_template.charts[" + Integer.toString(index) + "].attribute = \"");
                        builder.append(this.getNodeAttribute(charts[index], "ATTRIBUTE", "CHART"));
                        builder.append("\"; //ATTRIBUTE");
                        builder.append(PTUtility.Line_Separator);
                        String attribute2 = this.getNodeAttribute(charts[index], "ATTRIBUTE2", "CHART");
                        if ((attribute2 == null) || (attribute2.length() == 0))
                            attribute2 = "";

                        builder.append("MAIN_REPORT");
                        builder.append(".grouping_template.charts[" + Integer.toString(index) + "].attribute2 = \"");
                        builder.append(attribute2);
                        builder.append("\"; //ATTRIBUTE2");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".grouping_template.charts[" + Integer.toString(index) + "].width = ");
                        builder.append(this.getNodeAttribute(charts[index], "WIDTH", "CHART"));
                        builder.append("; //WIDTH");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".grouping_template.charts[" + Integer.toString(index) + "].height = ");
                        builder.append(this.getNodeAttribute(charts[index], "HEIGHT", "CHART"));
                        builder.append("; //HEIGHT");
                        builder.append(PTUtility.Line_Separator);
                        String tool = this.getNodeAttribute(charts[index], "TOOL", "CHART");
                        if ((tool == null) || (tool.length() == 0))
                            tool = "";

                        builder.append("MAIN_REPORT");
                        builder.append(".grouping_template.charts[" + Integer.toString(index) + "].tool = \"");
                        builder.append(tool);
                        builder.append("\"; //TOOL");
                        builder.append(PTUtility.Line_Separator);
                    }
                }

                builder.append("MAIN_REPORT");
                builder.append(".grouping_template.metric_operations = new Array(); //METRIC_OPERATIONS");
                builder.append(PTUtility.Line_Separator);
                childNodes = this.getReportMetrics(templateNode, "GROUPING_TEMPLATE");
                if ((childNodes != null) && (childNodes.length > 0)) {
                    int count = childNodes.length;

                    for (int index = 0; index < count; ++index) {
                        builder.append("MAIN_REPORT");
                        builder.append(".grouping_template.metric_operations[" + Integer.toString(index) + "] = new Object();");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".grouping_template.metric_operations[" + Integer.toString(index) + "].name = unescape(\"");
                        builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[index], "NAME", "METRIC_OPERATION")));
                        builder.append("\"); //NAME");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".grouping_template.metric_operations[" + Integer.toString(index) + "].label = unescape(\"");
                        builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[index], "LABEL", "METRIC_OPERATION")));
                        builder.append("\"); //LABEL");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".grouping_template.metric_operations[" + Integer.toString(index) + "].value = unescape(\"");
                        builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[index], "VALUE", "METRIC_OPERATION")));
                        builder.append("\"); //VALUE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".grouping_template.metric_operations[" + Integer.toString(index) + "].type = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "TYPE", "METRIC_OPERATION"));
                        builder.append("\"; //TYPE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".grouping_template.metric_operations[" + Integer.toString(index) + "].metric_type = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "METRIC_TYPE", "METRIC_OPERATION"));
                        builder.append("\"; //METRIC_TYPE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".grouping_template.metric_operations[" + Integer.toString(index) + "].metric_op_num = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "METRIC_OP_NUM", "METRIC_OPERATION"));
                        builder.append("\"; //METRIC_OP_NUM");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".grouping_template.metric_operations[" + Integer.toString(index) + "].data_type = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "DATA_TYPE", "METRIC_OPERATION"));
                        builder.append("\"; //DATA_TYPE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".grouping_template.metric_operations[" + Integer.toString(index) + "].date_unit = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "DATE_UNIT", "METRIC_OPERATION"));
                        builder.append("\"; //DATE_UNIT");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".grouping_template.metric_operations[" + Integer.toString(index) + "].attribute_data = \"");
                        builder.append(this.getNodeAttribute(childNodes[index], "ATTRIBUTE_DATA", "METRIC_OPERATION"));
                        builder.append("\"; //ATTRIBUTE_DATA");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".grouping_template.metric_operations[" + Integer.toString(index) + "].from_date_data = \"");
                        builder.append(this.millisecondToRealDate(this.getNodeAttribute(childNodes[index], "FROM_DATE_DATA", "METRIC_OPERATION")));
                        builder.append("\"; //FROM_DATE_DATA");
                        builder.append(PTUtility.Line_Separator);
                    }
                }
            }

            Node[] subReports = this.getSubReports(document);
            builder.append("MAIN_REPORT");
            builder.append(".sub_reports = new Array(); //SUB_REPORTS");
            builder.append(PTUtility.Line_Separator);
            if ((subReports != null) && (subReports.length > 0)) {
                int count = subReports.length;

                for (int index = 0; index < count; ++index) {
                    builder.append("MAIN_REPORT");
                    builder.append(".sub_reports[" + Integer.toString(index) + "] = new Object(); //" + "SUB_REPORT");
                    builder.append(PTUtility.Line_Separator);
                    builder.append("MAIN_REPORT");
                    builder.append(".sub_reports[" + Integer.toString(index) + "].name = unescape(\"");
                    builder.append(PTUtility.escape16(this.getSubReportAttributeValue(subReports[index], "NAME")));
                    builder.append("\"); //NAME");
                    builder.append(PTUtility.Line_Separator);
                    builder.append("MAIN_REPORT");
                    builder.append(".sub_reports[" + Integer.toString(index) + "].type = \"");
                    builder.append(this.getSubReportAttributeValue(subReports[index], "TYPE"));
                    builder.append("\"; //TYPE");
                    builder.append(PTUtility.Line_Separator);
                    builder.append("MAIN_REPORT");
                    builder.append(".sub_reports[" + Integer.toString(index) + "].style = \"");
                    builder.append(this.getSubReportAttributeValue(subReports[index], "STYLE"));
                    builder.append("\"; //STYLE");
                    builder.append(PTUtility.Line_Separator);
                    builder.append("MAIN_REPORT");
                    builder.append(".sub_reports[" + Integer.toString(index) + "].relation = unescape(\"");
                    builder.append(PTUtility.escape16(this.getSubReportAttributeValue(subReports[index], "RELATION")));
                    builder.append("\"); //RELATION");
                    builder.append(PTUtility.Line_Separator);
                    builder.append("MAIN_REPORT");
                    builder.append(".sub_reports[" + Integer.toString(index) + "].relationAlias = unescape(\"");
                    builder.append(PTUtility.escape16(this.getSubReportAttributeValue(subReports[index], "RELATION_ALIAS")));
                    builder.append("\"); //RELATION_ALIAS");
                    builder.append(PTUtility.Line_Separator);
                    builder.append("MAIN_REPORT");
                    builder.append(".sub_reports[" + Integer.toString(index) + "].recursive = unescape(\"");
                    builder.append(PTUtility.escape16(this.getSubReportAttributeValue(subReports[index], "RECURSIVE")));
                    builder.append("\"); //RECURSIVE");
                    builder.append(PTUtility.Line_Separator);
                    attributes = this.getSubReportAttributes(subReports[index]);
                    Node subReportNode = subReports[index];
                    builder.append("MAIN_REPORT");
                    builder.append(".sub_reports[" + Integer.toString(index) + "].attributes = new Array(); //" + "ATTRIBUTES");
                    builder.append(PTUtility.Line_Separator);
                    if ((attributes != null) && (attributes.length > 0)) {
                        int subCount = attributes.length;

                        for (int subIndex = 0; subIndex < subCount; ++subIndex) {
                            builder.append("MAIN_REPORT");
                            builder.append(".sub_reports[" + Integer.toString(index) + "].attributes[" + Integer.toString(subIndex) + "] = new Object();");
                            builder.append(PTUtility.Line_Separator);
                            builder.append("MAIN_REPORT");
                            builder.append(".sub_reports[" + Integer.toString(index) + "].attributes[" + Integer.toString(subIndex) + "].name = unescape(\"");
                            builder.append(PTUtility.escape16(this.getNodeAttribute(attributes[subIndex], "NAME", "ATTRIBUTES")));
                            builder.append("\"); //NAME");
                            builder.append(PTUtility.Line_Separator);
                            builder.append("MAIN_REPORT");
                            builder.append(".sub_reports[" + Integer.toString(index) + "].attributes[" + Integer.toString(subIndex) + "].span = ");
                            builder.append(this.getNodeAttribute(attributes[subIndex], "SPAN", "ATTRIBUTES"));
                            builder.append("; //SPAN");
                            builder.append(PTUtility.Line_Separator);
                            builder.append("MAIN_REPORT");
                            builder.append(".sub_reports[" + Integer.toString(index) + "].attributes[" + Integer.toString(subIndex) + "].display_position = ");
                            builder.append(this.getNodeAttribute(attributes[subIndex], "DISPLAY_POSITION", "ATTRIBUTES"));
                            builder.append("; //DISPLAY_POSITION");
                            builder.append(PTUtility.Line_Separator);
                            builder.append("MAIN_REPORT");
                            builder.append(".sub_reports[" + Integer.toString(index) + "].attributes[" + Integer.toString(subIndex) + "].sorting = new Object();");
                            builder.append(PTUtility.Line_Separator);
                            builder.append("MAIN_REPORT");
                            builder.append(".sub_reports[" + Integer.toString(index) + "].attributes[" + Integer.toString(subIndex) + "].sorting.sort_position = ");
                            builder.append(this.getNodeAttribute(attributes[subIndex], "SORT_POSITION", "ATTRIBUTES"));
                            builder.append("; //SORT_POSITION");
                            builder.append(PTUtility.Line_Separator);
                            builder.append("MAIN_REPORT");
                            builder.append(".sub_reports[" + Integer.toString(index) + "].attributes[" + Integer.toString(subIndex) + "].sorting.sort_type = \"");
                            builder.append(this.getNodeAttribute(attributes[subIndex], "SORT_TYPE", "ATTRIBUTES"));
                            builder.append("\"; //SORT_TYPE");
                            builder.append(PTUtility.Line_Separator);
                            builder.append("MAIN_REPORT");
                            builder.append(".sub_reports[" + Integer.toString(index) + "].attributes[" + Integer.toString(subIndex) + "].sorting.sort_mode = \"");
                            builder.append(this.getNodeAttribute(attributes[subIndex], "SORT_MODE", "ATTRIBUTES"));
                            builder.append("\"; //SORT_MODE");
                            builder.append(PTUtility.Line_Separator);
                        }
                    }

                    builder.append("MAIN_REPORT");
                    builder.append(".sub_reports[" + Integer.toString(index) + "].use_header = ");
                    builder.append(this.getSubReportAttributeValue(subReports[index], "USE_HEADER"));
                    builder.append("; //USE_HEADER");
                    builder.append(PTUtility.Line_Separator);
                    templateNode = this.getNodeObjectWithin(subReportNode, "HEADER_TEMPLATE", "SUB_REPORT");
                    if (templateNode != null) {
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].header_template = new Object(); //" + "HEADER_TEMPLATE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].header_template.use_title = ");
                        builder.append(this.getNodeAttribute(templateNode, "USE_TITLE", "HEADER_TEMPLATE"));
                        builder.append("; //USE_TITLE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].header_template.use_count = ");
                        builder.append(this.getNodeAttribute(templateNode, "USE_COUNT", "HEADER_TEMPLATE"));
                        builder.append("; //USE_COUNT");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].header_template.use_date = ");
                        builder.append(this.getNodeAttribute(templateNode, "USE_DATE", "HEADER_TEMPLATE"));
                        builder.append("; //USE_DATE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].header_template.use_report_name = ");
                        builder.append(this.getNodeAttribute(templateNode, "USE_REPORT_NAME", "HEADER_TEMPLATE"));
                        builder.append("; //USE_REPORT_NAME");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].header_template.use_query_name = ");
                        builder.append(this.getNodeAttribute(templateNode, "USE_QUERY_NAME", "HEADER_TEMPLATE"));
                        builder.append("; //USE_QUERY_NAME");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].header_template.use_query_string = ");
                        builder.append(this.getNodeAttribute(templateNode, "USE_QUERY_STRING", "HEADER_TEMPLATE"));
                        builder.append("; //USE_QUERY_STRING");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].header_template.metric_operations = new Array(); //" + "METRIC_OPERATIONS");
                        builder.append(PTUtility.Line_Separator);
                        childNodes = this.getReportMetrics(templateNode, "HEADER_TEMPLATE");
                        if ((childNodes != null) && (childNodes.length > 0)) {
                            int subCount = childNodes.length;

                            for (int subIndex = 0; subIndex < subCount; ++subIndex) {
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].header_template.metric_operations[" + Integer.toString(subIndex) + "] = new Object();");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].header_template.metric_operations[" + Integer.toString(subIndex) + "].name = unescape(\"");
                                builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[subIndex], "NAME", "METRIC_OPERATION")));
                                builder.append("\"); //NAME");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].header_template.metric_operations[" + Integer.toString(subIndex) + "].label = unescape(\"");
                                builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[subIndex], "LABEL", "METRIC_OPERATION")));
                                builder.append("\"); //LABEL");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].header_template.metric_operations[" + Integer.toString(subIndex) + "].value = unescape(\"");
                                builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[subIndex], "VALUE", "METRIC_OPERATION")));
                                builder.append("\"); //VALUE");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].header_template.metric_operations[" + Integer.toString(subIndex) + "].type = \"");
                                builder.append(this.getNodeAttribute(childNodes[subIndex], "TYPE", "METRIC_OPERATION"));
                                builder.append("\"; //TYPE");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].header_template.metric_operations[" + Integer.toString(subIndex) + "].metric_type = \"");
                                builder.append(this.getNodeAttribute(childNodes[subIndex], "METRIC_TYPE", "METRIC_OPERATION"));
                                builder.append("\"; //METRIC_TYPE");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].header_template.metric_operations[" + Integer.toString(subIndex) + "].metric_op_num = \"");
                                builder.append(this.getNodeAttribute(childNodes[subIndex], "METRIC_OP_NUM", "METRIC_OPERATION"));
                                builder.append("\"; //METRIC_OP_NUM");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].header_template.metric_operations[" + Integer.toString(subIndex) + "].data_type = \"");
                                builder.append(this.getNodeAttribute(childNodes[subIndex], "DATA_TYPE", "METRIC_OPERATION"));
                                builder.append("\"; //DATA_TYPE");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].header_template.metric_operations[" + Integer.toString(subIndex) + "].date_unit = \"");
                                builder.append(this.getNodeAttribute(childNodes[subIndex], "DATE_UNIT", "METRIC_OPERATION"));
                                builder.append("\"; //DATE_UNIT");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].header_template.metric_operations[" + Integer.toString(subIndex) + "].attribute_data = \"");
                                builder.append(this.getNodeAttribute(childNodes[subIndex], "ATTRIBUTE_DATA", "METRIC_OPERATION"));
                                builder.append("\"; //ATTRIBUTE_DATA");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].header_template.metric_operations[" + Integer.toString(subIndex) + "].from_date_data = \"");
                                builder.append(this.millisecondToRealDate(this.getNodeAttribute(childNodes[subIndex], "FROM_DATE_DATA", "METRIC_OPERATION")));
                                builder.append("\"; //FROM_DATE_DATA");
                                builder.append(PTUtility.Line_Separator);
                            }
                        }

                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].use_attr = ");
                        builder.append(this.getSubReportAttributeValue(subReports[index], "USE_ATTR"));
                        builder.append("; //USE_ATTR");
                        builder.append(PTUtility.Line_Separator);
                    }

                    Node attrTemplateNode = this.getNodeObjectWithin(subReportNode, "ATTR_TEMPLATE", "SUB_REPORT");
                    if (attrTemplateNode != null) {
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template = new Object(); //" + "ATTR_TEMPLATE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template.column_count = ");
                        builder.append(this.getNodeAttribute(attrTemplateNode, "COLUMN_COUNT", "ATTR_TEMPLATE"));
                        builder.append("; //COLUMN_COUNT");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template.additional_sub_reports = new Array(); //" + "ADDITIONAL_SUB_REPORTS");
                        builder.append(PTUtility.Line_Separator);
                        childNodes = this.getRunReports(attrTemplateNode, "ATTR_TEMPLATE");
                        if ((childNodes != null) && (childNodes.length > 0)) {
                            int subCount = childNodes.length;

                            for (int subIndex = 0; subIndex < subCount; ++subIndex) {
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template.additional_sub_reports[" + Integer.toString(subIndex) + "] = new Object(); //" + "ADDITIONAL_SUB_REPORT");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template.additional_sub_reports[" + Integer.toString(subIndex) + "].run_report_name = unescape(\"");
                                builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[subIndex], "RUN_REPORT_NAME", "ADDITIONAL_SUB_REPORT")));
                                builder.append("\"); //RUN_REPORT_NAME");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template.additional_sub_reports[" + Integer.toString(subIndex) + "].run_report_query = unescape(\"");
                                builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[subIndex], "RUN_REPORT_QUERY", "ADDITIONAL_SUB_REPORT")));
                                builder.append("\"); //RUN_REPORT_QUERY");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template.additional_sub_reports[" + Integer.toString(subIndex) + "].run_report_type = unescape(\"");
                                builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[subIndex], "RUN_REPORT_TYPE", "ADDITIONAL_SUB_REPORT")));
                                builder.append("\"); //RUN_REPORT_TYPE");
                                builder.append(PTUtility.Line_Separator);
                            }
                        }

                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template.use_border = ");
                        builder.append(this.getNodeAttribute(attrTemplateNode, "USE_BORDER", "ATTR_TEMPLATE"));
                        builder.append("; //USE_BORDER");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template.use_bulk_op = ");
                        builder.append(this.getNodeAttribute(attrTemplateNode, "USE_BULK_OP", "ATTR_TEMPLATE"));
                        builder.append("; //USE_BULK_OP");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template.metric_operations = new Array(); //" + "METRIC_OPERATIONS");
                        builder.append(PTUtility.Line_Separator);
                        childNodes = this.getReportMetrics(attrTemplateNode, "ATTR_TEMPLATE");
                        if ((childNodes != null) && (childNodes.length > 0)) {
                            int subCount = childNodes.length;

                            for (int subIndex = 0; subIndex < subCount; ++subIndex) {
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template.metric_operations[" + Integer.toString(subIndex) + "] = new Object();");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template.metric_operations[" + Integer.toString(subIndex) + "].name = unescape(\"");
                                builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[subIndex], "NAME", "METRIC_OPERATION")));
                                builder.append("\"); //NAME");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template.metric_operations[" + Integer.toString(subIndex) + "].label = unescape(\"");
                                builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[subIndex], "LABEL", "METRIC_OPERATION")));
                                builder.append("\"); //LABEL");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template.metric_operations[" + Integer.toString(subIndex) + "].value = unescape(\"");
                                builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[subIndex], "VALUE", "METRIC_OPERATION")));
                                builder.append("\"); //VALUE");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template.metric_operations[" + Integer.toString(subIndex) + "].type = \"");
                                builder.append(this.getNodeAttribute(childNodes[subIndex], "TYPE", "METRIC_OPERATION"));
                                builder.append("\"; //TYPE");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template.metric_operations[" + Integer.toString(subIndex) + "].metric_type = \"");
                                builder.append(this.getNodeAttribute(childNodes[subIndex], "METRIC_TYPE", "METRIC_OPERATION"));
                                builder.append("\"; //METRIC_TYPE");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template.metric_operations[" + Integer.toString(subIndex) + "].metric_op_num = \"");
                                builder.append(this.getNodeAttribute(childNodes[subIndex], "METRIC_OP_NUM", "METRIC_OPERATION"));
                                builder.append("\"; //METRIC_OP_NUM");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template.metric_operations[" + Integer.toString(subIndex) + "].data_type = \"");
                                builder.append(this.getNodeAttribute(childNodes[subIndex], "DATA_TYPE", "METRIC_OPERATION"));
                                builder.append("\"; //DATA_TYPE");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template.metric_operations[" + Integer.toString(subIndex) + "].date_unit = \"");
                                builder.append(this.getNodeAttribute(childNodes[subIndex], "DATE_UNIT", "METRIC_OPERATION"));
                                builder.append("\"; //DATE_UNIT");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template.metric_operations[" + Integer.toString(subIndex) + "].attribute_data = \"");
                                builder.append(this.getNodeAttribute(childNodes[subIndex], "ATTRIBUTE_DATA", "METRIC_OPERATION"));
                                builder.append("\"; //ATTRIBUTE_DATA");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template.metric_operations[" + Integer.toString(subIndex) + "].to_date_data = \"");
                                builder.append(this.millisecondToRealDate(this.getNodeAttribute(childNodes[subIndex], "TO_DATE_DATA", "METRIC_OPERATION")));
                                builder.append("\"; //TO_DATE_DATA");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].attr_template.metric_operations[" + Integer.toString(subIndex) + "].from_date_data = \"");
                                builder.append(this.millisecondToRealDate(this.getNodeAttribute(childNodes[subIndex], "FROM_DATE_DATA", "METRIC_OPERATION")));
                                builder.append("\"; //FROM_DATE_DATA");
                                builder.append(PTUtility.Line_Separator);
                            }
                        }

                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].use_footer = ");
                        builder.append(this.getSubReportAttributeValue(subReports[index], "USE_FOOTER"));
                        builder.append("; //USE_FOOTER");
                        builder.append(PTUtility.Line_Separator);
                    }

                    Node footerTemplateNode = this.getNodeObjectWithin(subReportNode, "FOOTER_TEMPLATE", "SUB_REPORT");
                    if (footerTemplateNode != null) {
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].footer_template = new Object(); //" + "FOOTER_TEMPLATE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].footer_template.use_title = ");
                        builder.append(this.getNodeAttribute(footerTemplateNode, "USE_TITLE", "FOOTER_TEMPLATE"));
                        builder.append("; //USE_TITLE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].footer_template.use_count = ");
                        builder.append(this.getNodeAttribute(footerTemplateNode, "USE_COUNT", "FOOTER_TEMPLATE"));
                        builder.append("; //USE_COUNT");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].footer_template.use_date = ");
                        builder.append(this.getNodeAttribute(footerTemplateNode, "USE_DATE", "FOOTER_TEMPLATE"));
                        builder.append("; //USE_DATE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].footer_template.use_report_name = ");
                        builder.append(this.getNodeAttribute(footerTemplateNode, "USE_REPORT_NAME", "FOOTER_TEMPLATE"));
                        builder.append("; //USE_REPORT_NAME");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].footer_template.use_query_name = ");
                        builder.append(this.getNodeAttribute(footerTemplateNode, "USE_QUERY_NAME", "FOOTER_TEMPLATE"));
                        builder.append("; //USE_QUERY_NAME");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].footer_template.use_query_string = ");
                        builder.append(this.getNodeAttribute(footerTemplateNode, "USE_QUERY_STRING", "FOOTER_TEMPLATE"));
                        builder.append("; //USE_QUERY_STRING");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].footer_template.metric_operations = new Array(); //" + "METRIC_OPERATIONS");
                        builder.append(PTUtility.Line_Separator);
                        childNodes = this.getReportMetrics(footerTemplateNode, "FOOTER_TEMPLATE");
                        if ((childNodes != null) && (childNodes.length > 0)) {
                            int subCount = childNodes.length;

                            for (int subIndex = 0; subIndex < subCount; ++subIndex) {
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].footer_template.metric_operations[" + Integer.toString(subIndex) + "] = new Object();");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].footer_template.metric_operations[" + Integer.toString(subIndex) + "].name = unescape(\"");
                                builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[subIndex], "NAME", "METRIC_OPERATION")));
                                builder.append("\"); //NAME");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].footer_template.metric_operations[" + Integer.toString(subIndex) + "].label = unescape(\"");
                                builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[subIndex], "LABEL", "METRIC_OPERATION")));
                                builder.append("\"); //LABEL");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].footer_template.metric_operations[" + Integer.toString(subIndex) + "].value = unescape(\"");
                                builder.append(PTUtility.escape16(this.getNodeAttribute(childNodes[subIndex], "VALUE", "METRIC_OPERATION")));
                                builder.append("\"); //VALUE");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].footer_template.metric_operations[" + Integer.toString(subIndex) + "].type = \"");
                                builder.append(this.getNodeAttribute(childNodes[subIndex], "TYPE", "METRIC_OPERATION"));
                                builder.append("\"; //TYPE");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].footer_template.metric_operations[" + Integer.toString(subIndex) + "].metric_type = \"");
                                builder.append(this.getNodeAttribute(childNodes[subIndex], "METRIC_TYPE", "METRIC_OPERATION"));
                                builder.append("\"; //METRIC_TYPE");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].footer_template.metric_operations[" + Integer.toString(subIndex) + "].metric_op_num = \"");
                                builder.append(this.getNodeAttribute(childNodes[subIndex], "METRIC_OP_NUM", "METRIC_OPERATION"));
                                builder.append("\"; //METRIC_OP_NUM");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].footer_template.metric_operations[" + Integer.toString(subIndex) + "].data_type = \"");
                                builder.append(this.getNodeAttribute(childNodes[subIndex], "DATA_TYPE", "METRIC_OPERATION"));
                                builder.append("\"; //DATA_TYPE");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].footer_template.metric_operations[" + Integer.toString(subIndex) + "].date_unit = \"");
                                builder.append(this.getNodeAttribute(childNodes[subIndex], "DATE_UNIT", "METRIC_OPERATION"));
                                builder.append("\"; //DATE_UNIT");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].footer_template.metric_operations[" + Integer.toString(subIndex) + "].attribute_data = \"");
                                builder.append(this.getNodeAttribute(childNodes[subIndex], "ATTRIBUTE_DATA", "METRIC_OPERATION"));
                                builder.append("\"; //ATTRIBUTE_DATA");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].footer_template.metric_operations[" + Integer.toString(subIndex) + "].from_date_data = \"");
                                builder.append(this.millisecondToRealDate(this.getNodeAttribute(childNodes[subIndex], "FROM_DATE_DATA", "METRIC_OPERATION")));
                                builder.append("\"; //FROM_DATE_DATA");
                                builder.append(PTUtility.Line_Separator);
                            }
                        }

                        if (!isXmlText) {
                            builder.append("MAIN_REPORT");
                            builder.append(".sub_reports[" + Integer.toString(index) + "].use_image = ");
                            builder.append(this.getSubReportAttributeValue(subReports[index], "USE_IMAGE"));
                            builder.append("; //USE_IMAGE");
                            builder.append(PTUtility.Line_Separator);
                        }
                    }

                    if (this.getNodeObjectWithin(subReportNode, "IMAGE_TEMPLATE", "SUB_REPORT") != null) {
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].image_template = new Object(); //" + "IMAGE_TEMPLATE");
                        builder.append(PTUtility.Line_Separator);
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].image_template.charts = new Array(); //" + "CHARTS");
                        builder.append(PTUtility.Line_Separator);
                        charts = this.getImageCharts(subReportNode);
                        if ((charts != null) && (charts.length > 0)) {
                            int subCount = charts.length;

                            for (int subIndex = 0; subIndex < subCount; ++subIndex) {
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].image_template.charts[" + Integer.toString(subIndex) + "] = new Object();");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].image_template.charts[" + Integer.toString(subIndex) + "].title = unescape(\"");
                                builder.append(PTUtility.escape16(this.getNodeAttribute(charts[subIndex], "TITLE", "CHART")));
                                builder.append("\"); //TITLE");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].image_template.charts[" + Integer.toString(subIndex) + "].type = \"");
                                builder.append(this.getNodeAttribute(charts[subIndex], "TYPE", "CHART"));
                                builder.append("\"; //TYPE");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].image_template.charts[" + Integer.toString(subIndex) + "].attribute = \"");
                                builder.append(this.getNodeAttribute(charts[subIndex], "ATTRIBUTE", "CHART"));
                                builder.append("\"; //ATTRIBUTE");
                                builder.append(PTUtility.Line_Separator);
                                String attribute2 = this.getNodeAttribute(charts[subIndex], "ATTRIBUTE2", "CHART");
                                if ((attribute2 == null) || (attribute2.length() == 0))
                                    attribute2 = "";

                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].image_template.charts[" + Integer.toString(subIndex) + "].attribute2 = \"");
                                builder.append(attribute2);
                                builder.append("\"; //ATTRIBUTE2");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].image_template.charts[" + Integer.toString(subIndex) + "].width = ");
                                builder.append(this.getNodeAttribute(charts[subIndex], "WIDTH", "CHART"));
                                builder.append("; //WIDTH");
                                builder.append(PTUtility.Line_Separator);
                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].image_template.charts[" + Integer.toString(subIndex) + "].height = ");
                                builder.append(this.getNodeAttribute(charts[subIndex], "HEIGHT", "CHART"));
                                builder.append("; //HEIGHT");
                                builder.append(PTUtility.Line_Separator);
                                String tool = this.getNodeAttribute(charts[subIndex], "TOOL", "CHART");
                                if ((tool == null) || (tool.length() == 0))
                                    tool = "";

                                builder.append("MAIN_REPORT");
                                builder.append(".sub_reports[" + Integer.toString(index) + "].image_template.charts[" + Integer.toString(subIndex) + "].tool = \"");
                                builder.append(tool);
                                builder.append("\"; //TOOL");
                                builder.append(PTUtility.Line_Separator);
                            }
                        }
                    }
                }
            }

            return builder.toString();
        } catch (Exception ex) {
            log.info("Report Data cannot be Parsed");
            error.setGeneralError(PTUtility.getSystemData().getResourceString("java0018"));
            return null;
        }
    }

    private static File getReportFile(String name) throws IOException {
        String baseDir = PTUtility.getCSReportsDir() + "";
        File file = new File(baseDir + name);
        File base = new File(baseDir.length() == 0 ? "." : baseDir).getCanonicalFile();
        for (File parent = file.getCanonicalFile().getParentFile(); parent != null; parent = parent.getParentFile()) {
            if (parent.equals(base))
                return file;
        }
        throw new IOException("Report file is not inside the reports directory: " + name);
    }

    public String getDataType(int type) {
        switch (type) {
            case 0:
                return "int";
            case 1:
                return "float";
            case 2:
                return "date";
            default:
                return "string";
        }
    }

    public String getDateUnit(int unit) {
        switch (unit) {
            case 0:
                return "years";
            case 1:
                return "quarters";
            case 2:
                return "months";
            case 3:
                return "weeks";
            case 4:
                return "days";
            case 5:
                return "hours";
            case 6:
                return "minutes";
            case 7:
                return "seconds";
            default:
                return "hours";
        }
    }

    public Vector getColors() {
        Vector colors = PTUtility.parseValues(PTUtility.getSystemData().GetChartColors(), PTUtility.getSystemData().GetDelimiter());
        if (colors.size() == 0)
            colors = PTUtility.parseValues("aqua|blue|fuchsia|gray|green|lime|maroon|navy|olive|purple|red|silver|teal|yellow", PTUtility.getSystemData().GetDelimiter());

        // pad the palette to at least ten colors
        if (colors.size() < 10) {
            int missing = 10 - colors.size();

            for (int i = 0; i < missing; ++i)
                colors.addElement("lightgrey");
        }

        return colors;
    }

}
