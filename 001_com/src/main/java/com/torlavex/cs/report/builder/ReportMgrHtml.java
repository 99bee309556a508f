package com.torlavex.cs.report.builder;

import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.PTUtility;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Builds the main HTML report template from the report XML and orders report nodes by their
 * numeric position attribute.
 */
public class ReportMgrHtml implements Comparator, ReportMgrInterface {

    static final Logger log = Logger.getLogger(ReportMgrHtml.class);

    // false - display_position, true - sort_position
    private boolean SortPosition = false;

    /**
     * Must be non-null before compare or CreateMainReport runs, because both dereference it
     * without a check.
     */
    private ReportMgr csReportMgr = null;

    /**
     * This function is used to compare 2 nodes by their position attribute
     * to determine if it is less, equal or greater.
     */
    public int compare(Object Object_A, Object Object_B)
    {
        String A_POS = null, B_POS = null;
        Node Node_A = null, Node_B = null;

        Node_A = (Node) Object_A;
        Node_B = (Node) Object_B;

        // Let's retrieve the sort or display position of each node
        if (SortPosition)
        {
            A_POS = csReportMgr.getNodeAttribute(Node_A, "SORT_POSITION",
                                "ATTRIBUTES");
            B_POS = csReportMgr.getNodeAttribute(Node_B, "SORT_POSITION",
                                "ATTRIBUTES");
        }
        else
        {
            A_POS = csReportMgr.getNodeAttribute(Node_A, "DISPLAY_POSITION",
                                "ATTRIBUTES");
            B_POS = csReportMgr.getNodeAttribute(Node_B, "DISPLAY_POSITION",
                                "ATTRIBUTES");
        }

        // A missing or empty position on either node returns -1 whichever node comes first, so
        // such nodes never compare as equal.
        if ((A_POS == null) || (B_POS == null))
            return(-1);

        if ((A_POS.length() == 0) || (B_POS.length() == 0))
            return(-1);

        try
        {
            // Positions compare as integers, not strings: "3" against "10" gives -1 here, where a
            // string comparison would give 1.
            int A_NUM_POS = Integer.parseInt(A_POS);
            int B_NUM_POS = Integer.parseInt(B_POS);

            if (A_NUM_POS == B_NUM_POS)
                return(0);
            else if (A_NUM_POS < B_NUM_POS)
                return(-1);
            else if (A_NUM_POS > B_NUM_POS)
                return(1);
            else
                return(-1);
        }
        catch (Exception err)
        {
            // A position that does not parse as an int, such as "2a", also gives -1, the same as a
            // missing one.
            return(-1);
        }
    }

    public boolean equals(Object ObjectA)
    {
        return(false);
    }

    public int hashCode()
    {
        return(0);
    }

    /**
     * Keeps the manager used for every attribute lookup in this class.
     */
    public ReportMgrHtml(ReportMgr csReportMgr)
    {
        this.csReportMgr = csReportMgr;
    }

    /**
     * This function is used to create the main html report.
     */
    public void CreateMainReport(Document XMLDocument, String ReportMainName) throws Exception
    {
        String Report_Path = null;
        Node mainReportNode = null, TemplateNode = null;
        // The whole page is accumulated in this string and written in one call at the end.
        String ReportInfo = "";
        boolean UseBorders = false, UseBulkOp = false, UsePaging = false,
                Reloadable = false, ColumnBasedReport = false;

        // A null report directory aborts before any HTML is built, so no partial file is written.
        Report_Path = PackageInstaller.BuildCreatePath(14, false);
        if (Report_Path == null)
        {
            throw(new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(14, false))));
        }

        // Let's retrieve the main report node
        mainReportNode = csReportMgr.getMainReportNode(XMLDocument);

        // Let's get the options for the report template
        TemplateNode = csReportMgr.getNodeObjectWithin(mainReportNode, "ATTR_TEMPLATE", "MAIN_REPORT");
        // The template node holds the border and bulk options, so a report without it cannot be
        // built.
        if (TemplateNode == null)
            throw(new Exception(PTUtility.getSystemData().getResourceString("java0075")));

        // Let's determine if we must use borders, bulk operation or not
        UseBorders = csReportMgr.getNodeAttributeBool(TemplateNode, "USE_BORDER",
                            "ATTR_TEMPLATE");
        UseBulkOp = csReportMgr.getNodeAttributeBool(TemplateNode, "USE_BULK_OP",
                            "ATTR_TEMPLATE");

        // Now let's determine if we must use paging or not
        UsePaging = csReportMgr.getMainReportAttributeBool(XMLDocument, "PAGE");

        // Now let's determine if we have a reloadable report
        Reloadable = csReportMgr.getMainReportAttributeBool(XMLDocument, "RELOAD");

        // Let's check to see if this report is column based or not
        ColumnBasedReport = csReportMgr.getMainReportAttributeValue(XMLDocument, "STYLE").
                            equals("Column");

        // Now save the current template to the report file
        ReportInfo = ReportInfo + ("<!-- Report File: " + ReportMainName + " -->");
        ReportInfo = ReportInfo +(PTUtility.Line_Separator + PTUtility.Line_Separator);

        // The template info WSLET comes before the HTML tag, so it is resolved ahead of the page
        // markup.
        ReportInfo = ReportInfo +("<!-- WSLET CODE=PTLoadData -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("<!-- PARAM NAME=CCM_TEMPLATE_INFO -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("<!-- /WSLET -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +(PTUtility.Line_Separator);

        ReportInfo = ReportInfo +("<HTML>" + PTUtility.Line_Separator);
        // The icon URL is assembled at request time: the WSLET supplies the image path and the
        // file name is appended after it.
        ReportInfo = ReportInfo +("  <HEAD>" + PTUtility.Line_Separator + "<link rel='shortcut icon' type='image/ico' " 
                              + "href='<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTIMAGES_PATH --><!-- /WSLET -->" 
                              + "RationalChange.ico' >"  + PTUtility.Line_Separator);
        // The content-type meta tag follows the icon link inside HEAD.
        ReportInfo = ReportInfo + PTUtility.getMetaDataContentType() + PTUtility.Line_Separator;
        ReportInfo = ReportInfo +("    <TITLE>" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- WSLET CODE=PTLoadData -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- PARAM NAME=CCM_WINDOW_LABEL -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- /WSLET -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("    </TITLE>" + PTUtility.Line_Separator);

        // The stylesheet is included inside an HTML comment within the STYLE element.
        ReportInfo = ReportInfo +("    <STYLE TYPE='text/css'>" +
                              PTUtility.Line_Separator);

        ReportInfo = ReportInfo +("      <!--" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- PARAM NAME=styles/report.css -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- /WSLET -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      -->" + PTUtility.Line_Separator);

        ReportInfo = ReportInfo +("    </STYLE>" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("    <SCRIPT LANGUAGE='JavaScript1.2'>" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +(PTUtility.Line_Separator);
        // The security and session values load inside the SCRIPT block, ahead of any of the
        // included scripts.
        ReportInfo = ReportInfo +("      <!-- WSLET CODE=PTLoadData -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- PARAM NAME=CCM_SECURITY_DATA -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- PARAM NAME=CCM_TOKEN -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- PARAM NAME=CCM_ROLE -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- PARAM NAME=CCM_DATABASE -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- PARAM NAME=CCM_TIMESTAMP -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- PARAM NAME=CCM_USER -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- PARAM NAME=CCM_VERSION VALUE='5.3.1' -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- /WSLET -->" + PTUtility.Line_Separator);

        // Let's embed the code for the report to get the data
        // if we must reload or use paging
        if (Reloadable || UsePaging)
        {
            ReportInfo = ReportInfo +(PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=GET_REPORT_DATA -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=REPORT_TITLE -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=CHOSEN_REPORT -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=CHOSEN_QUERY -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=QUERY_STRING -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=ATTRIBUTES_0 -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=ATTRIBUTES_1 -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=ATTRIBUTES_2 -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=SORT_ORDER_0 -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=SORT_ORDER_1 -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=SORT_ORDER_2 -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=CUSTOM_WSLET_0 -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=CUSTOM_WSLET_1 -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=CUSTOM_WSLET_2 -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=XML_CONTENT_0 -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=XML_CONTENT_1 -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=XML_CONTENT_2 -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=INCREMENT_SIZE -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=INCREMENT_PAGE_NUMBER -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=QUERY_DBS -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- /WSLET -->" + PTUtility.Line_Separator);
        }

        // Let's embed the common include files
        ReportInfo = ReportInfo +(PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- PARAM NAME=ptalert.js -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- PARAM NAME=validation.js -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- /WSLET -->" + PTUtility.Line_Separator);

        // Let's embed the code for the controls if we must use paging or bulk operation
        if (UsePaging || UseBulkOp)
        {
            ReportInfo = ReportInfo +(PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=custom_controls/paging1.CUSTOM -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- /WSLET -->" + PTUtility.Line_Separator);
        }

        // Let's see if we must reload or not
        if (Reloadable)
        {
            ReportInfo = ReportInfo +(PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=custom_controls/reload1.CUSTOM -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- /WSLET -->" + PTUtility.Line_Separator);
        }

        // Let's add some overhead functions
        ReportInfo = ReportInfo +(PTUtility.Line_Separator);
        // The BODY ONLOAD handler calls pt_report_load, so the function is always emitted, even
        // with an empty body.
        ReportInfo = ReportInfo +("      function pt_report_load()" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      {" + PTUtility.Line_Separator);
        // Let's see if we must reset the checkbox for bulk operation
        if (UseBulkOp)
        {
            ReportInfo = ReportInfo +("        loadCheckBoxSelection();" + PTUtility.Line_Separator);
        }
        ReportInfo = ReportInfo +("      }" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +(PTUtility.Line_Separator);
        // Emitted unconditionally and always returns false, so the generated page never reports
        // unsaved changes.
        ReportInfo = ReportInfo +("      function hasModifications()" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      {" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("        return(false);" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      }" + PTUtility.Line_Separator);

        // Let's add bulk operation if enabled
        if (UseBulkOp)
        {
            ReportInfo = ReportInfo + (PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("    <!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("    <!-- PARAM NAME=custom_controls/bulk1.CUSTOM -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("    <!-- /WSLET -->" + PTUtility.Line_Separator);
        }

        ReportInfo = ReportInfo + PTUtility.Line_Separator;
        ReportInfo = ReportInfo + "    </SCRIPT>" + PTUtility.Line_Separator;
        ReportInfo = ReportInfo + "  </HEAD>" + PTUtility.Line_Separator;
        ReportInfo = ReportInfo + "  <BODY ONLOAD='pt_report_load()'>" + PTUtility.Line_Separator;
        ReportInfo = ReportInfo + PTUtility.Line_Separator;
        // Returning false from ONSUBMIT cancels normal form submission, so the page stays in
        // place.
        ReportInfo = ReportInfo + "    <FORM NAME='pt_report' ONSUBMIT='return(false);'>"
            + PTUtility.Line_Separator;

        // Bulk Control
        if (UseBulkOp && ColumnBasedReport)
        {
            ReportInfo = ReportInfo + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <BR>" + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- WSLET CODE=PTInclude -->"
                + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- PARAM NAME=custom_controls/bulk2.CUSTOM -->"
                + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- /WSLET -->" + PTUtility.Line_Separator;
        }

        // Finally let's write out the code for the current report definition
        // Header
        if (csReportMgr.getMainReportAttributeBool(XMLDocument, "USE_HEADER"))
        {
            ReportInfo = ReportInfo + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- PARAM NAME=REPORT_HEADER -->" + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- /WSLET -->" + PTUtility.Line_Separator;
        }
        else if (ColumnBasedReport)
        {
            // The table opens only for a column-based report without a header WSLET. The tag is
            // appended with no line separator.
            ReportInfo = ReportInfo + PTUtility.Line_Separator;
            if (UseBorders)
                ReportInfo = ReportInfo + "     <TABLE WIDTH='100%' CELLSPACING='0' CELLPADDING='2' BORDER='1'>";
            else
                ReportInfo = ReportInfo + "     <TABLE WIDTH='100%' CELLSPACING='0' CELLPADDING='2' BORDER='0'>";
        }

        // Bulk Control
        if (UseBulkOp && !ColumnBasedReport)
        {
            ReportInfo = ReportInfo + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <BR>" + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- WSLET CODE=PTInclude -->"
                + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- PARAM NAME=custom_controls/bulk2.CUSTOM -->"
                + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- /WSLET -->" + PTUtility.Line_Separator;
        }

        // Attrs
        if (csReportMgr.getMainReportAttributeBool(XMLDocument, "USE_ATTR"))
        {
            ReportInfo = ReportInfo + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- PARAM NAME=REPORT_ATTRS -->" + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- /WSLET -->" + PTUtility.Line_Separator;
        }

        // Column-based reports close the table here, after the attribute section.
        if (ColumnBasedReport)
            ReportInfo = ReportInfo + "     </TABLE>" + PTUtility.Line_Separator;

        // Image
        if (csReportMgr.getMainReportAttributeBool(XMLDocument, "USE_IMAGE"))
        {
            ReportInfo = ReportInfo + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- PARAM NAME=REPORT_IMAGE -->" + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- /WSLET -->" + PTUtility.Line_Separator;
        }

        // Bulk Control
        if (UseBulkOp && !ColumnBasedReport)
        {
            ReportInfo = ReportInfo + (PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <BR>" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <!-- PARAM NAME=custom_controls/bulk2.CUSTOM -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <!-- /WSLET -->" + PTUtility.Line_Separator);
        }

        // Footer
        if (csReportMgr.getMainReportAttributeBool(XMLDocument, "USE_FOOTER"))
        {
            ReportInfo = ReportInfo + (PTUtility.Line_Separator);
            ReportInfo = ReportInfo + "     <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- PARAM NAME=REPORT_FOOTER -->" + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- /WSLET -->" + PTUtility.Line_Separator;
        }

        // Paging control
        if (UsePaging == true)
        {
            ReportInfo = ReportInfo + (PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <!-- PARAM NAME=custom_controls/paging2.CUSTOM -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <!-- /WSLET -->" + PTUtility.Line_Separator);
        }

        // Bulk Control
        if (UseBulkOp && ColumnBasedReport)
        {
            ReportInfo = ReportInfo + (PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <BR>" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <!-- PARAM NAME=custom_controls/bulk2.CUSTOM -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <!-- /WSLET -->" + PTUtility.Line_Separator);
        }

        ReportInfo =
            ReportInfo + PTUtility.Line_Separator + "    </FORM>"
                + PTUtility.Line_Separator;

        // bulk3 follows the closing FORM tag, unlike bulk1 and bulk2.
        if (UseBulkOp)
        {
            ReportInfo = ReportInfo + PTUtility.Line_Separator + "     <!-- WSLET CODE=PTInclude -->"
                + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- PARAM NAME=custom_controls/bulk3.CUSTOM -->"
                + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- /WSLET -->" + PTUtility.Line_Separator;
        }

        // Finally let's embed the event controls (paging and reload)
        if (UsePaging)
        {
            ReportInfo = ReportInfo + (PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <!-- PARAM NAME=custom_controls/paging3.CUSTOM -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <!-- /WSLET -->" + PTUtility.Line_Separator);
        }

        if (Reloadable)
        {
            ReportInfo = ReportInfo + (PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("    <!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("    <!-- PARAM NAME=custom_controls/reload3.CUSTOM -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("    <!-- /WSLET -->" + PTUtility.Line_Separator);
        }

        // Let's write ending information
        ReportInfo = ReportInfo + (PTUtility.Line_Separator);
        ReportInfo = ReportInfo + ("  </BODY>" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo + ("</HTML>" + PTUtility.Line_Separator);

        // The file name is appended directly to the path. A failed write raises an exception
        // naming the full target path.
        if (PackageInstaller.WriteFile(Report_Path + ReportMainName, ReportInfo) == false)
        {
            throw(new Exception(PTUtility.getSystemData().getResourceString("java0076", Report_Path + ReportMainName)));
        }
    }
}
