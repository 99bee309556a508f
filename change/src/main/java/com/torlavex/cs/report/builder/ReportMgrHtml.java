/*
 * Generates HTML template files from a report definition held in a DOM Document. Each Create
 * method fetches one template node (attribute, header, footer, image or grouping) of the main
 * report or a sub-report through the shared ReportMgr. It builds markup mixed with WSLET directive
 * comments and writes it in one PackageInstaller.WriteFile call into the reports package
 * directory. The class is also its own Comparator: the SortPosition field chooses which position
 * attribute compare reads, and it is set before each sort. Several outputs are fragments, because
 * header files open tables and cells that the main template, attribute files and footers close.
 */
package com.torlavex.cs.report.builder;

import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.PTUtility;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import com.torlavex.cs.util.StringUtils;
import java.util.Arrays;
import java.util.Vector;

/**
 * The class implements the raw Comparator so an instance can be handed straight to Arrays.sort
 * over Node arrays. Because compare casts both arguments to Node, sorting any other element type
 * throws ClassCastException. Apart from SortPosition and the ReportMgr reference, the class keeps
 * no state between calls, and each ReportMgrInterface method builds and writes exactly one file.
 */
public class ReportMgrHtml implements Comparator, ReportMgrInterface {

    /**
     * This logger is used only to record the title of a chart that fails type or attribute
     * validation, just before the matching exception is thrown.
     */
    static final Logger log = Logger.getLogger(ReportMgrHtml.class);

    // false - display_position, true - sort_position
    private boolean SortPosition = false;

    /**
     * All node lookups, attribute reads, metric and chart lists, the color table and the data-type
     * and date-unit names come from this object. It is assigned once in the constructor and never
     * replaced, so a null passed in only shows up as a NullPointerException at the first lookup.
     */
    private ReportMgr csReportMgr = null;

    /**
     * This function is used to compare 2 nodes by their position attribute
     * to determine if it is less, equal or greater.
     */
    public int compare(Object Object_A, Object Object_B)
    {
        // When SortPosition is false this reads DISPLAY_POSITION, and when it is true it reads
        // SORT_POSITION. Every sort in this class sets the field to false first, so in practice
        // attribute nodes end up ordered by display position. Arrays.sort on an object array is
        // stable, so nodes with equal positions keep the order in which the ReportMgr returned
        // them.
        String A_POS = null, B_POS = null;
        Node Node_A = null, Node_B = null;

        // The casts assume that both arguments are DOM nodes. Anything else raises
        // ClassCastException, which propagates out of Arrays.sort and aborts the Create method
        // that started the sort.
        Node_A = (Node) Object_A;
        Node_B = (Node) Object_B;

        // Let's retrieve the sort or display position of each node
        if (SortPosition)
        {
            // Both nodes are read with the same attribute name, so every comparison within one
            // sort uses the same kind of position and the resulting order stays consistent.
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

        // A missing, empty or unparsable position, such as "2a", sorts before any valid one, and
        // two such positions compare as equal.
        boolean A_MISSING = !isPosition(A_POS);
        boolean B_MISSING = !isPosition(B_POS);
        // Worked example: the positions null, "3" and "1" sort as null, "1", "3". A value of "-2"
        // counts as a valid position and sorts before "0". A value of "+4" parses as 4, while "
        // 4", with a leading space, counts as missing.
        if (A_MISSING || B_MISSING)
            return((A_MISSING == B_MISSING) ? 0 : (A_MISSING ? -1 : 1));

        try
        {
            // Both strings have already passed isPosition before these parses run. Comparing the
            // parsed ints rather than the strings puts 10 after 9, whereas a plain string
            // comparison would place "10" before "9".
            int A_NUM_POS = Integer.parseInt(A_POS);
            int B_NUM_POS = Integer.parseInt(B_POS);

            // The explicit three-way test returns only -1, 0 or 1. Unlike a subtraction such as
            // A_NUM_POS - B_NUM_POS, it cannot overflow when the positions lie near the int
            // limits, for example Integer.MIN_VALUE against 1.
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
            return(-1);
        }
    }

    /**
     * Returns true only when the whole string parses as a decimal int. Null, an empty string,
     * surrounding spaces, decimals such as "1.5" and values beyond the int range such as
     * "3000000000" all make parseInt throw, so each of them returns false.
     */
    private static boolean isPosition(String POS)
    {
        try
        {
            Integer.parseInt(POS);
            return(true);
        }
        catch (Exception err)
        {
            return(false);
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
     * The constructor only keeps the report manager and reads nothing from it. A wrong reference
     * is therefore not detected here; it first surfaces when compare or a Create method calls into
     * it.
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
        // Builds the outer page template in order: a head that loads session data and the report
        // stylesheet, a script block whose includes depend on the reload, paging and bulk flags,
        // and a body form whose sections are each included only when their flag is set. The
        // sections are header, attributes, image, footer, paging and bulk controls. The text grows
        // by string concatenation and is written once at the end, so nothing is written if any
        // lookup throws first.
        String Report_Path = null;
        Node mainReportNode = null, TemplateNode = null;
        String ReportInfo = "";
        boolean UseBorders = false, UseBulkOp = false, UsePaging = false,
                Reloadable = false, ColumnBasedReport = false;

        // The directory string is used as a plain prefix: the file goes to Report_Path +
        // ReportMainName, and no separator is inserted here. When the path is null, the error
        // message calls BuildCreatePath again to show the path it would have produced.
        Report_Path = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);
        if (Report_Path == null)
        {
            throw(new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false))));
        }

        // Let's retrieve the main report node
        mainReportNode = csReportMgr.getMainReportNode(XMLDocument);

        // Let's get the options for the report template
        TemplateNode = csReportMgr.getNodeObjectWithin(mainReportNode, "ATTR_TEMPLATE", "MAIN_REPORT");
        // The ATTR_TEMPLATE child of MAIN_REPORT must exist even though only its border and bulk
        // flags are read here. Without it the method throws before any text is built.
        if (TemplateNode == null)
            throw(new Exception(PTUtility.getSystemData().getResourceString("java0075")));

        // Let's determine if we must use borders, bulk operation or not
        UseBorders = csReportMgr.getNodeAttributeBool(TemplateNode, "USE_BORDER",
                            "ATTR_TEMPLATE");
        // USE_BULK_OP controls several separate spots below: the paging1 include in the script,
        // the checkbox restore call inside pt_report_load, the bulk1 include, and the bulk2 and
        // bulk3 includes in the body.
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
        // The first line names the output file in an HTML comment and is followed by a blank line.
        // Every Create method in this class begins its output this way, which makes each generated
        // fragment traceable to its file.
        ReportInfo = ReportInfo +(PTUtility.Line_Separator + PTUtility.Line_Separator);

        // The template-info load is the first directive in the file and comes before the HTML
        // element, outside any tag.
        ReportInfo = ReportInfo +("<!-- WSLET CODE=PTLoadData -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("<!-- PARAM NAME=CCM_TEMPLATE_INFO -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("<!-- /WSLET -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +(PTUtility.Line_Separator);

        ReportInfo = ReportInfo +("<HTML>" + PTUtility.Line_Separator);
        // The shortcut icon URL is assembled when the page is served: the WSLET inside the href
        // supplies the image directory, and the fixed icon file name is appended right after the
        // directive's closing comment.
        ReportInfo = ReportInfo +("  <HEAD>" + PTUtility.Line_Separator + "<link rel='shortcut icon' type='image/ico' " 
                              + "href='<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTIMAGES_PATH --><!-- /WSLET -->" 
                              + "RationalChange.ico' >"  + PTUtility.Line_Separator);
        // The content-type meta tag is taken from PTUtility instead of being written as a literal,
        // so the charset the page declares follows whatever that helper returns.
        ReportInfo = ReportInfo + PTUtility.getMetaDataContentType() + PTUtility.Line_Separator;
        ReportInfo = ReportInfo +("    <TITLE>" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- WSLET CODE=PTLoadData -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- PARAM NAME=CCM_WINDOW_LABEL -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- /WSLET -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("    </TITLE>" + PTUtility.Line_Separator);

        ReportInfo = ReportInfo +("    <STYLE TYPE='text/css'>" +
                              PTUtility.Line_Separator);

        // The include of styles/report.css sits inside an HTML comment within the STYLE element.
        // The included rules therefore reach the browser wrapped in comment markers inside STYLE.
        ReportInfo = ReportInfo +("      <!--" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- PARAM NAME=styles/report.css -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- /WSLET -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      -->" + PTUtility.Line_Separator);

        ReportInfo = ReportInfo +("    </STYLE>" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("    <SCRIPT LANGUAGE='JavaScript1.2'>" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +(PTUtility.Line_Separator);
        // Security data, token, role, database, timestamp, user and a fixed version value are
        // loaded into every page template, whichever report flags are set.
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
            // With either reloading or paging on, the page needs to request report data again, so
            // the full GET_REPORT_DATA directive is embedded. It carries the title, chosen report
            // and query, the query string, and three numbered slots each for attributes, sort
            // orders, custom WSLETs and XML content. It also carries the increment size and page
            // number and the query databases.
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
        // ptalert.js and validation.js are included for every report, independent of the reload,
        // paging and bulk flags.
        ReportInfo = ReportInfo +("      <!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- PARAM NAME=ptalert.js -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- PARAM NAME=validation.js -->" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      <!-- /WSLET -->" + PTUtility.Line_Separator);

        // Let's embed the code for the controls if we must use paging or bulk operation
        if (UsePaging || UseBulkOp)
        {
            // paging1 is included when either paging or bulk operation is on. The later paging2
            // and paging3 includes depend on paging alone.
            ReportInfo = ReportInfo +(PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=custom_controls/paging1.CUSTOM -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- /WSLET -->" + PTUtility.Line_Separator);
        }

        // Let's see if we must reload or not
        if (Reloadable)
        {
            // reload1 goes into the script block here. reload3 follows the form near the end of
            // the body, and CreateMainReportHdr writes reload2 into the header file. All three are
            // keyed off the same RELOAD attribute of the main report.
            ReportInfo = ReportInfo +(PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- PARAM NAME=custom_controls/reload1.CUSTOM -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo +("      <!-- /WSLET -->" + PTUtility.Line_Separator);
        }

        // Let's add some overhead functions
        ReportInfo = ReportInfo +(PTUtility.Line_Separator);
        // pt_report_load is the handler named in the BODY ONLOAD attribute below. Its body is
        // empty unless bulk operation is on, in which case it calls loadCheckBoxSelection to
        // restore the checkbox selections.
        ReportInfo = ReportInfo +("      function pt_report_load()" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      {" + PTUtility.Line_Separator);
        // Let's see if we must reset the checkbox for bulk operation
        if (UseBulkOp)
        {
            ReportInfo = ReportInfo +("        loadCheckBoxSelection();" + PTUtility.Line_Separator);
        }
        ReportInfo = ReportInfo +("      }" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +(PTUtility.Line_Separator);
        // The generated hasModifications function always returns false, so any script in the page
        // that asks it sees the report as unmodified.
        ReportInfo = ReportInfo +("      function hasModifications()" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      {" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("        return(false);" + PTUtility.Line_Separator);
        ReportInfo = ReportInfo +("      }" + PTUtility.Line_Separator);

        // Let's add bulk operation if enabled
        if (UseBulkOp)
        {
            // bulk1 is included inside the SCRIPT element, after the two helper functions and
            // before the script block closes.
            ReportInfo = ReportInfo + (PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("    <!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("    <!-- PARAM NAME=custom_controls/bulk1.CUSTOM -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("    <!-- /WSLET -->" + PTUtility.Line_Separator);
        }

        ReportInfo = ReportInfo + PTUtility.Line_Separator;
        ReportInfo = ReportInfo + "    </SCRIPT>" + PTUtility.Line_Separator;
        ReportInfo = ReportInfo + "  </HEAD>" + PTUtility.Line_Separator;
        // The ONLOAD value must match the function name written above; renaming one without the
        // other would stop the checkbox restore from running on load.
        ReportInfo = ReportInfo + "  <BODY ONLOAD='pt_report_load()'>" + PTUtility.Line_Separator;
        ReportInfo = ReportInfo + PTUtility.Line_Separator;
        // Because ONSUBMIT returns false, pressing Enter in a field never submits this form. Every
        // body section and control included below, up to the closing FORM tag, sits inside this
        // one form named pt_report.
        ReportInfo = ReportInfo + "    <FORM NAME='pt_report' ONSUBMIT='return(false);'>"
            + PTUtility.Line_Separator;

        // Bulk Control
        if (UseBulkOp && ColumnBasedReport)
        {
            // For column reports the bulk control comes right after the form opens, above the
            // column table, and is repeated after the paging control further down. Row reports
            // place it after the header section and again after the image section.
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
            // With USE_HEADER set, no TABLE tag is written here. In column style,
            // CreateMainReportHdr writes the table start and heading row into the header file, so
            // that table opens through this include. Without a header, a column report opens its
            // own table in the else-if branch, bordered or not according to USE_BORDER.
            ReportInfo = ReportInfo + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- PARAM NAME=REPORT_HEADER -->" + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- /WSLET -->" + PTUtility.Line_Separator;
        }
        else if (ColumnBasedReport)
        {
            ReportInfo = ReportInfo + PTUtility.Line_Separator;
            // The border setting only changes the BORDER attribute; width, spacing and padding are
            // the same in both variants. No line separator follows this tag.
            if (UseBorders)
                ReportInfo = ReportInfo + "     <TABLE WIDTH='100%' CELLSPACING='0' CELLPADDING='2' BORDER='1'>";
            else
                ReportInfo = ReportInfo + "     <TABLE WIDTH='100%' CELLSPACING='0' CELLPADDING='2' BORDER='0'>";
        }

        // Bulk Control
        if (UseBulkOp && !ColumnBasedReport)
        {
            // For row reports with bulk operation, the first bulk2 include sits between the header
            // section and the attribute section.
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
            // REPORT_ATTRS stands for the attribute section. In a column report its rows fall
            // inside the table opened just above, either by the header include or by the else-if
            // branch, and closed right after.
            ReportInfo = ReportInfo + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- PARAM NAME=REPORT_ATTRS -->" + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- /WSLET -->" + PTUtility.Line_Separator;
        }

        // This closes the column table whether the header file opened it or the else-if branch
        // above did. Row reports open no table at this level, so they get no closing tag here.
        if (ColumnBasedReport)
            ReportInfo = ReportInfo + "     </TABLE>" + PTUtility.Line_Separator;

        // Image
        if (csReportMgr.getMainReportAttributeBool(XMLDocument, "USE_IMAGE"))
        {
            // The image section follows the end of the column table, so the charts never sit
            // inside it.
            ReportInfo = ReportInfo + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- PARAM NAME=REPORT_IMAGE -->" + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- /WSLET -->" + PTUtility.Line_Separator;
        }

        // Bulk Control
        if (UseBulkOp && !ColumnBasedReport)
        {
            // Row reports with bulk operation get a second bulk2 include here, after the image
            // section and before the footer.
            ReportInfo = ReportInfo + (PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <BR>" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <!-- PARAM NAME=custom_controls/bulk2.CUSTOM -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <!-- /WSLET -->" + PTUtility.Line_Separator);
        }

        // Footer
        if (csReportMgr.getMainReportAttributeBool(XMLDocument, "USE_FOOTER"))
        {
            // The footer section follows the image and the row-style bulk control. Its back-to-top
            // link depends on the header flag, as CreateMainReportFtr shows.
            ReportInfo = ReportInfo + (PTUtility.Line_Separator);
            ReportInfo = ReportInfo + "     <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- PARAM NAME=REPORT_FOOTER -->" + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- /WSLET -->" + PTUtility.Line_Separator;
        }

        // Paging control
        if (UsePaging == true)
        {
            // paging2 is the body part of the paging control, placed after the footer. paging1
            // goes into the script block and paging3 follows the form.
            ReportInfo = ReportInfo + (PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <!-- PARAM NAME=custom_controls/paging2.CUSTOM -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <!-- /WSLET -->" + PTUtility.Line_Separator);
        }

        // Bulk Control
        if (UseBulkOp && ColumnBasedReport)
        {
            // Column reports repeat bulk2 at the bottom, after the paging control, mirroring the
            // include written right after the form opened.
            ReportInfo = ReportInfo + (PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <BR>" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <!-- PARAM NAME=custom_controls/bulk2.CUSTOM -->" + PTUtility.Line_Separator);
            ReportInfo = ReportInfo + ("     <!-- /WSLET -->" + PTUtility.Line_Separator);
        }

        // The form closes here; everything after it, such as bulk3, paging3 and reload3, lies
        // outside the form element.
        ReportInfo =
            ReportInfo + PTUtility.Line_Separator + "    </FORM>"
                + PTUtility.Line_Separator;

        if (UseBulkOp)
        {
            // bulk3 is written after the form closes, so it sits outside the form element.
            ReportInfo = ReportInfo + PTUtility.Line_Separator + "     <!-- WSLET CODE=PTInclude -->"
                + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- PARAM NAME=custom_controls/bulk3.CUSTOM -->"
                + PTUtility.Line_Separator;
            ReportInfo = ReportInfo + "     <!-- /WSLET -->" + PTUtility.Line_Separator;
        }

        // Finally let's embed the event controls (paging and reload)
        if (UsePaging)
        {
            // paging3 and reload3 come after the form and before BODY closes, in that order when
            // both are enabled.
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

        // WriteFile signals failure by returning false. That is turned into an exception naming
        // the full path, so callers see either a written file or an exception.
        if (PackageInstaller.WriteFile(Report_Path + ReportMainName, ReportInfo) == false)
        {
            throw(new Exception(PTUtility.getSystemData().getResourceString("java0076", Report_Path + ReportMainName)));
        }
    }


  //////////////////////////////////////////////////////////////////////////////
  ///                 Main Report Header Methods                             ///
  //////////////////////////////////////////////////////////////////////////////

  @Override
  public void CreateMainReportHdr(Document doc, String OutputName)
    throws Exception {
    // Writes the main report header fragment. It holds an optional top anchor and reload control,
    // a label and value table for the header items enabled on HEADER_TEMPLATE, and the
    // offline-database directive. An optional metric table follows, and for column reports the
    // start of the column table with one heading cell per attribute. That column table is left
    // open, and CreateMainReport closes it after the REPORT_ATTRS section.
    StringBuilder fBuff;
    Node template;
    boolean bUseBorder;
    boolean bAutoRefresh;
    boolean bVertical;
    Node[] eles;

    //Get Output Directory
    String szReportFileDir = PackageInstaller.BuildCreatePath(
        14, false);

    //Validate Directory
    if (szReportFileDir == null) {
      // A null output directory aborts the method before any template lookup or text building
      // happens.
      throw new Exception(PTUtility.getSystemData().getResourceString("java0040", 
          PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
    }

    //Get MAIN_REPORT.
    Node Root = csReportMgr.getMainReportNode(doc);

    //Get HEADER_TEMPLATE
    template = csReportMgr.getNodeObjectWithin(Root, "HEADER_TEMPLATE",
        "MAIN_REPORT");
    // HEADER_TEMPLATE holds the on and off flags for each label row and the header's metric list;
    // if it is missing, the method throws.
    if (template == null)
      throw new Exception(PTUtility.
          getSystemData().getResourceString(
              "java0077"));

    //Get Border Type.
    Node btype = csReportMgr.getNodeObjectWithin(Root, "ATTR_TEMPLATE",
        "MAIN_REPORT");
    // The border flag is read from ATTR_TEMPLATE rather than from the header template, so the
    // header's inner metric table and column headings follow the same border setting as the
    // attribute rows.
    if (btype == null)
      throw new Exception(PTUtility.getSystemData().getResourceString(
          "java0075"));

    bUseBorder = csReportMgr.getNodeAttributeBool(btype, "USE_BORDER",
        "ATTR_TEMPLATE");

    //
    //Determine if we are using auto-refresh.
    //
    bAutoRefresh = csReportMgr.getMainReportAttributeBool(doc, "RELOAD");

    //
    //Determine if we are using column format (style).
    //
    bVertical = csReportMgr.getMainReportAttributeValue(doc, "STYLE").equals(
        "Column");

    //Initialize fBuff.
    fBuff = new StringBuilder("");

    //Add a comment with the report file name to the html file.
    fBuff.append("<!-- Report File: " + OutputName + " -->");
    // Two line separators end the leading file-name comment, matching the opening of every other
    // generated fragment.
    fBuff.append(PTUtility.Line_Separator);
    fBuff.append(PTUtility.Line_Separator);

    //If the report uses a footer, add the top-of-report anchor.
    if (csReportMgr.getMainReportAttributeBool(doc, "USE_FOOTER")) {
      // The anchor is written only when the main report uses a footer, because
      // CreateMainReportFtr's back-to-top link points at top_of_report. The footer writes that
      // link only when USE_HEADER is set, so the link has its target only when both flags are on.
      fBuff.append("<A NAME='top_of_report'></A>" + PTUtility.Line_Separator);
    }

    //Include the reload control when auto-refresh is on.
    if (bAutoRefresh) {
      // With RELOAD on, a one-row, full-width table puts the reload2 control in the right-aligned
      // cell, and an empty left cell holding only a non-breaking space fills the rest of the row.
      fBuff.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>"
          + PTUtility.Line_Separator);
      fBuff.append("  <TR>" + PTUtility.Line_Separator);
      fBuff.append("    <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
      fBuff.append("      &nbsp;" + PTUtility.Line_Separator);
      fBuff.append("    </TD>" + PTUtility.Line_Separator);
      fBuff.append("    <TD ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
      fBuff.append("      <!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
      fBuff.append("      <!-- PARAM NAME=custom_controls/reload2.CUSTOM -->" + PTUtility.Line_Separator);
      fBuff.append("      <!-- /WSLET -->" + PTUtility.Line_Separator);
      fBuff.append("    </TD>" + PTUtility.Line_Separator);
      fBuff.append("  </TR>" + PTUtility.Line_Separator);
      fBuff.append("</TABLE>" + PTUtility.Line_Separator);
    }

    // This label table is always opened and closed, even when no header item is enabled, in which
    // case it holds no rows.
    fBuff.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>"
        + PTUtility.Line_Separator);

    // -----------------------------------------------------------------------

    if (csReportMgr.getNodeAttributeBool(template, "USE_TITLE",
        "HEADER_TEMPLATE")) {
      // Each enabled flag adds a row with a localized label in a 20% right-aligned cell and a bold
      // blue value from a PTReport directive. The flags are tested in a fixed order: title, count,
      // date, report name, query name, query string. That order is the row order in the output.
      fBuff.append("  <TR>" + PTUtility.Line_Separator);
      fBuff.append(
          "    <TD WIDTH='20%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
      fBuff.append("      <B>" + PTUtility.
          getSystemData().getResourceString("lbl00082")
          + "&nbsp;</B>" + PTUtility.Line_Separator);
      fBuff.append("    </TD>" + PTUtility.Line_Separator);
      fBuff.append(
          "    <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
      fBuff.append("      <B>" + PTUtility.Line_Separator);
      fBuff.append("        <FONT COLOR=blue>" + PTUtility.Line_Separator);
      fBuff.append("          <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
      fBuff.append("          <!-- PARAM NAME=REPORT_TITLE -->" + PTUtility.Line_Separator);
      fBuff.append("          <!-- /WSLET -->" + PTUtility.Line_Separator);
      fBuff.append("        </FONT>" + PTUtility.Line_Separator);
      fBuff.append("      </B>" + PTUtility.Line_Separator);
      fBuff.append("  \t </TD>" + PTUtility.Line_Separator);
      fBuff.append("  </TR>" + PTUtility.Line_Separator);
    }

    // -----------------------------------------------------------------------

    if (csReportMgr.getNodeAttributeBool(template, "USE_COUNT",
        "HEADER_TEMPLATE")) {
      fBuff.append("  <TR>" + PTUtility.Line_Separator);
      fBuff.append(
          "    <TD WIDTH='20%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
      fBuff.append("      <B>" + PTUtility.
          getSystemData().getResourceString("lbl00149")
          + "&nbsp;</B>" + PTUtility.Line_Separator);
      fBuff.append("    </TD>" + PTUtility.Line_Separator);
      fBuff.append(
          "    <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
      fBuff.append("      <B>" + PTUtility.Line_Separator);
      fBuff.append("        <FONT COLOR=blue>" + PTUtility.Line_Separator);
      fBuff.append("          <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
      fBuff.append("          <!-- PARAM NAME=REPORT_COUNT -->" + PTUtility.Line_Separator);
      fBuff.append("          <!-- /WSLET -->" + PTUtility.Line_Separator);
      fBuff.append("        </FONT>" + PTUtility.Line_Separator);
      fBuff.append("      </B>" + PTUtility.Line_Separator);
      fBuff.append("  \t </TD>" + PTUtility.Line_Separator);
      fBuff.append("  </TR>" + PTUtility.Line_Separator);

    }

    // -----------------------------------------------------------------------

    if (csReportMgr.getNodeAttributeBool(template, "USE_DATE",
        "HEADER_TEMPLATE")) {
      fBuff.append("  <TR>" + PTUtility.Line_Separator);
      fBuff.append(
          "    <TD WIDTH='20%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
      fBuff.append("      <B>" + PTUtility.
          getSystemData().getResourceString("lbl00143")
          + "&nbsp;</B>" + PTUtility.Line_Separator);
      fBuff.append("    </TD>" + PTUtility.Line_Separator);
      fBuff.append(
          "    <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
      fBuff.append("      <B>" + PTUtility.Line_Separator);
      fBuff.append("        <FONT COLOR=blue>" + PTUtility.Line_Separator);
      fBuff.append("          <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
      fBuff.append("          <!-- PARAM NAME=REPORT_DATE -->" + PTUtility.Line_Separator);
      fBuff.append("          <!-- /WSLET -->" + PTUtility.Line_Separator);
      fBuff.append("        </FONT>" + PTUtility.Line_Separator);
      fBuff.append("      </B>" + PTUtility.Line_Separator);
      fBuff.append("  \t </TD>" + PTUtility.Line_Separator);
      fBuff.append("  </TR>" + PTUtility.Line_Separator);
    }

    // -----------------------------------------------------------------------

    if (csReportMgr.getNodeAttributeBool(template, "USE_REPORT_NAME",
        "HEADER_TEMPLATE")) {
      fBuff.append("  <TR>" + PTUtility.Line_Separator);
      fBuff.append(
          "    <TD WIDTH='20%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
      fBuff.append("      <B>" + PTUtility.
          getSystemData().getResourceString("lbl00147")
          + "&nbsp;</B>" + PTUtility.Line_Separator);
      fBuff.append("    </TD>" + PTUtility.Line_Separator);
      fBuff.append(
          "    <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
      fBuff.append("      <B>" + PTUtility.Line_Separator);
      fBuff.append("        <FONT COLOR=blue>" + PTUtility.Line_Separator);
      fBuff.append("          <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
      fBuff.append("          <!-- PARAM NAME=REPORT_REPORTNAME -->" + PTUtility.Line_Separator);
      fBuff.append("          <!-- /WSLET -->" + PTUtility.Line_Separator);
      fBuff.append("        </FONT>" + PTUtility.Line_Separator);
      fBuff.append("      </B>" + PTUtility.Line_Separator);
      fBuff.append("  \t </TD>" + PTUtility.Line_Separator);
      fBuff.append("  </TR>" + PTUtility.Line_Separator);
    }

    // -----------------------------------------------------------------------

    if (csReportMgr.getNodeAttributeBool(template, "USE_QUERY_NAME",
        "HEADER_TEMPLATE")) {
      fBuff.append("  <TR>" + PTUtility.Line_Separator);
      fBuff.append(
          "    <TD WIDTH='20%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
      fBuff.append("      <B>" + PTUtility.
          getSystemData().getResourceString("lbl00148")
          + "&nbsp;</B>" + PTUtility.Line_Separator);
      fBuff.append("    </TD>" + PTUtility.Line_Separator);
      fBuff.append(
          "    <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
      fBuff.append("      <B>" + PTUtility.Line_Separator);
      fBuff.append("        <FONT COLOR=blue>" + PTUtility.Line_Separator);
      fBuff.append("          <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
      fBuff.append("          <!-- PARAM NAME=REPORT_QUERYNAME -->" + PTUtility.Line_Separator);
      fBuff.append("          <!-- /WSLET -->" + PTUtility.Line_Separator);
      fBuff.append("        </FONT>" + PTUtility.Line_Separator);
      fBuff.append("      </B>" + PTUtility.Line_Separator);
      fBuff.append("  \t </TD>" + PTUtility.Line_Separator);
      fBuff.append("  </TR>" + PTUtility.Line_Separator);
    }

    // -----------------------------------------------------------------------

    if (csReportMgr.getNodeAttributeBool(template, "USE_QUERY_STRING",
        "HEADER_TEMPLATE")) {
      fBuff.append("  <TR>" + PTUtility.Line_Separator);
      fBuff.append(
          "    <TD WIDTH='20%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
      // Only the query-string label gets a colon appended in code before the non-breaking space;
      // the other five labels are written as the resource strings return them.
      fBuff.append("      <B>" + PTUtility.
          getSystemData().getResourceString("lbl00169")
          + ":&nbsp;</B>" + PTUtility.Line_Separator);
      fBuff.append("    </TD>" + PTUtility.Line_Separator);
      fBuff.append(
          "    <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
      fBuff.append("      <B>" + PTUtility.Line_Separator);
      fBuff.append("        <FONT COLOR=blue>" + PTUtility.Line_Separator);
      fBuff.append("          <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
      fBuff.append("          <!-- PARAM NAME=REPORT_QUERYSTRING -->" + PTUtility.Line_Separator);
      fBuff.append("          <!-- /WSLET -->" + PTUtility.Line_Separator);
      fBuff.append("        </FONT>" + PTUtility.Line_Separator);
      fBuff.append("      </B>" + PTUtility.Line_Separator);
      fBuff.append("  \t </TD>" + PTUtility.Line_Separator);
      fBuff.append("  </TR>" + PTUtility.Line_Separator);
    }

    // -----------------------------------------------------------------------
    fBuff.append("</TABLE>" + PTUtility.Line_Separator);

    // -----------------------------------------------------------------------

    fBuff.append("<!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
    // OFFLINE_DATABASES is written unconditionally, after the label table and before any metrics
    // or column headings.
    fBuff.append("<!-- PARAM NAME=OFFLINE_DATABASES -->" + PTUtility.Line_Separator);
    fBuff.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

    // -----------------------------------------------------------------------

    fBuff.append("<BR>" + PTUtility.Line_Separator);

    //
    //Write metric summary.
    //

    //Get array of metric operations
    eles = csReportMgr.getReportMetrics(template, "HEADER_TEMPLATE");
    // A null or empty metric list skips the whole metric block, including the BR that would follow
    // it.
    if ((eles != null) && (eles.length > 0)) {
      // The outer metric frame always has BORDER=1 and a lightgrey title row from a resource
      // string. Only the inner label and value table switches between BORDER=1 and BORDER=0 with
      // USE_BORDER.
      fBuff.append(
          "<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>" + PTUtility.Line_Separator);
      fBuff.append("  <TR>" + PTUtility.Line_Separator);
      fBuff.append("    <TD ALIGN=left VALIGN=center BGCOLOR='lightgrey'>" + PTUtility.Line_Separator);
      fBuff.append("      <B>" + PTUtility.
          getSystemData().getResourceString("java0011")
          + "</B>" + PTUtility.Line_Separator);
      fBuff.append("    </TD>" + PTUtility.Line_Separator);
      fBuff.append("  </TR>" + PTUtility.Line_Separator);
      fBuff.append("  <TR>" + PTUtility.Line_Separator);
      fBuff.append("    <TD ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);
      if (bUseBorder) {
        fBuff.append(
            "      <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>" + PTUtility.Line_Separator);
      } else {
        fBuff.append(
            "      <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>" + PTUtility.Line_Separator);
      }

      // Each metric operation becomes one row: the encoded label on the right, and on the left one
      // PTReport directive. The directive's first PARAM is named after the metric's NAME and
      // carries ATTRIBUTE_DATA as its value; the second PARAM is named by its TYPE.
      for (int k = 0, i = eles.length; k < i; k++) {
        fBuff.append("        <TR>" + PTUtility.Line_Separator);

        String name = csReportMgr.getNodeAttribute(eles[k], "NAME", "METRIC_OPERATION");
        String label = csReportMgr.getNodeAttribute(eles[k], "LABEL",
            "METRIC_OPERATION");
        String type = csReportMgr.getNodeAttribute(eles[k], "TYPE",
            "METRIC_OPERATION");
        String attrvalue = csReportMgr.getNodeAttribute(eles[k], "VALUE",
            "METRIC_OPERATION");
        int iDataType = csReportMgr.getNodeAttributeNumber(eles[k], "DATA_TYPE",
            "METRIC_OPERATION");
        int iDataUnit = csReportMgr.getNodeAttributeNumber(eles[k], "DATE_UNIT",
            "METRIC_OPERATION");
        String AttrData = csReportMgr.getNodeAttribute(eles[k],
            "ATTRIBUTE_DATA", "METRIC_OPERATION");
        String FromDateData = csReportMgr.getNodeAttribute(eles[k],
            "FROM_DATE_DATA", "METRIC_OPERATION");

        //Check for error in data.
        csReportMgr.ValidAttributes(AttrData, label);

        //Encode Label.
        String strLabel = StringUtils.encodeString(label, "HTML");

        // Only the label passes through encodeString. NAME, ATTRIBUTE_DATA, TYPE, VALUE and
        // FROM_DATE_DATA are written into the directive text exactly as read from the node.
        fBuff.append("         <TD WIDTH='50%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);

        // With borders, the cell edge separates label and value, so the ":&nbsp;" suffix is added
        // only for borderless tables. For example, the label Open renders as Open:&nbsp; without
        // borders and as Open with them.
        if (bUseBorder) {
          fBuff.append("           <B>" + strLabel + "</B>" + PTUtility.Line_Separator);
        } else {
          fBuff.append("           <B>" + strLabel + ":&nbsp;</B>" + PTUtility.Line_Separator);
        }

        fBuff.append("         </TD>" + PTUtility.Line_Separator);
        fBuff.append("         <TD WIDTH='50%' ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
        fBuff.append("           <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
        fBuff.append("           <!-- PARAM NAME=" + name + " VALUE=\"" +
            AttrData + "\" -->" + PTUtility.Line_Separator);
        fBuff.append("           <!-- PARAM NAME=" + type + " -->" + PTUtility.Line_Separator);

        // Optional from-date for date metrics.
        if ((FromDateData != null) && (FromDateData.length() > 0)) {
          // Only the from-date is written in this loop. TO_DATE_DATA is not read here, whereas the
          // attribute-template loop in CreateMainReportAttr writes both dates.
          fBuff.append("           <!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" + FromDateData + "\" -->" + PTUtility.Line_Separator);
        }

        // REPORT_ATTR_VALUE is always present. It carries an empty quoted string when VALUE is
        // null or empty, so every metric directive has this PARAM.
        if ((attrvalue != null) && (attrvalue.length() > 0)) {
          fBuff.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" + attrvalue + "\" -->" + PTUtility.Line_Separator);
        } else {
          fBuff.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->" + PTUtility.Line_Separator);
        }

        // A negative DATA_TYPE or DATE_UNIT number leaves the matching PARAM out. Zero and above
        // are turned into names by getDataType and getDateUnit on the shared ReportMgr.
        if (iDataType >= 0) {
          fBuff.append("           <!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" +
              csReportMgr.getDataType(iDataType) + "\" -->" +
              PTUtility.Line_Separator);
        }

        if (iDataUnit >= 0) {
          fBuff.append("           <!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\"" +
              csReportMgr.getDateUnit(iDataUnit) + "\" -->" +
              PTUtility.Line_Separator);
        }

        fBuff.append("           <!-- /WSLET -->" + PTUtility.Line_Separator);
        fBuff.append("         </TD>" + PTUtility.Line_Separator);
        fBuff.append("        </TR>" + PTUtility.Line_Separator);

      }

      fBuff.append("      </TABLE>" + PTUtility.Line_Separator);
      fBuff.append("    </TD>" + PTUtility.Line_Separator);
      fBuff.append("  </TR>" + PTUtility.Line_Separator);
      fBuff.append("</TABLE>" + PTUtility.Line_Separator);
      fBuff.append("<BR>" + PTUtility.Line_Separator);
    }

    // For column reports the header also writes the heading row of the column table and leaves
    // that TABLE open. CreateMainReport closes it after REPORT_ATTRS, and the single row of cells
    // from CreateMainReportAttr lands inside it.
    if (bVertical) {
      Node[] Elements = null;

      //Get main report attributes
      Elements = csReportMgr.getMainReportAttributes(doc);
      // When the main report has no attribute list, no column table or heading row is written at
      // all.
      if (Elements != null) {
        // The field is reset right before sorting because compare reads it from the instance. The
        // headings then follow display position, the same order CreateMainReportAttr uses for its
        // cells, so each heading sits above its own value.
        SortPosition = false;
        Arrays.sort(Elements, this);

        if (bUseBorder) {
          fBuff.append(
              "<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>" + PTUtility.Line_Separator);
        } else {
          fBuff.append(
              "<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>" + PTUtility.Line_Separator);
        }

        fBuff.append("  <TR BGCOLOR='lightgrey'>" + PTUtility.Line_Separator);

        // One TH per sorted attribute, including {LINE} and {BLANK} entries, so the heading count
        // equals the number of cells CreateMainReportAttr writes in column style.
        for (int k = 0, i = Elements.length; k < i; k++) {
          String ObjName = csReportMgr.getNodeAttribute(Elements[k], "NAME", "ATTRIBUTES");

          fBuff.append(
              "    <TH ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
          fBuff.append("      <!-- WSLET CODE=PTString -->" + PTUtility.Line_Separator);
          // The attribute NAME goes unquoted into a PTString directive that supplies the display
          // text of the heading.
          fBuff.append("      <!-- PARAM NAME=CCM_STRING VALUE=" + ObjName +
              " -->" + PTUtility.Line_Separator);
          fBuff.append("      <!-- /WSLET -->" + PTUtility.Line_Separator);
          fBuff.append("    </TH>" + PTUtility.Line_Separator);
        }

        // Only the heading row is closed; the table it belongs to is deliberately left open for
        // the attribute rows that follow in the page.
        fBuff.append("  </TR>" + PTUtility.Line_Separator);
      }
    }

    // print 'fBuff' to HTML output file.
    if (!PackageInstaller.WriteFile(szReportFileDir + OutputName,
        fBuff.toString()))
      throw new Exception(PTUtility.
          getSystemData().getResourceString("java0076",
              szReportFileDir + OutputName));
  }



	/** Creates main_report file in HTML language */
	@Override
	public void CreateMainReportAttr(Document ReportDoc, String CreateFileName)throws Exception
	{
		// Writes the attribute body of the main report. Attributes are sorted by display position
		// and laid out either as one cell each (column style) or as rows of COLUMN_COUNT label and
		// value pairs (row style). The attribute template's metric table and any embedded
		// sub-reports follow. {LINE}, {BLANK} and SPAN change the layout; other names become a
		// bold PTString label plus the markup returned by getAttributeData.
		String strFilePath = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);
		if(strFilePath == null)
		{
			throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
		}

		Node MainReportNode = csReportMgr.getMainReportNode(ReportDoc);

		// ATTR_TEMPLATE supplies the column count, the border and bulk flags, the metric list and
		// the embedded report list, so the method throws without it.
		Node MainReportAttributeNode = csReportMgr.getNodeObjectWithin(MainReportNode, "ATTR_TEMPLATE", "MAIN_REPORT");
		if(MainReportAttributeNode == null)
		{
			throw new Exception (PTUtility.getSystemData().getResourceString("java0075"));
		}
		// STYLE must equal "Column" exactly, with matching case; any other value, such as
		// "column", is treated as a row report. A null STYLE throws NullPointerException here.
		boolean bColumnRpt = csReportMgr.getMainReportAttributeValue(ReportDoc, "STYLE").equals("Column");
		Node MainReportAttributes[] = csReportMgr.getMainReportAttributes(ReportDoc);
		// Row layout defaults to two label and value pairs per row. A COLUMN_COUNT of zero or less
		// keeps that default, and any positive count replaces it.
		int iNumCols = 2;
		int iColCount = csReportMgr.getNodeAttributeNumber(MainReportAttributeNode, "COLUMN_COUNT", "ATTR_TEMPLATE");
		if (iColCount > 0)
		{
			iNumCols = iColCount;
		}
		String strTableLbl = " ";
		String strTableValue = " ";
		// Widths make label plus value, times the column count, fill the row. One column gives
		// 15+85 = 100%, two give (15+35)*2 = 100%, three give (14+19)*3 = 99% and four give
		// (10+15)*4 = 100%. Five or more columns get no WIDTH attribute. In that case the
		// single-space strings still separate TD from ALIGN when concatenated.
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
			// With no attributes the file holds only the file-name comment, and the method returns
			// before the metric table and embedded reports are considered.
			if(!PackageInstaller.WriteFile(strFilePath+CreateFileName,strBuff.toString()))
			{
				throw new Exception(PTUtility.getSystemData().getResourceString("java0076", strFilePath+CreateFileName) );
			}
			return;
		}


		//Sort the attributes with this class's comparator.
		SortPosition = false;
		// The array from getMainReportAttributes is reordered in place by display position, with
		// missing positions first.
		Arrays.sort(MainReportAttributes, this);
		int i = 0;

		// The border flag affects the outer table, the label suffix, the metric table and the
		// transition log markup. The bulk flag decides the checkbox row and is passed on to
		// getAttributeData.
		boolean bUseBorder = csReportMgr.getNodeAttributeBool(MainReportAttributeNode, "USE_BORDER", "ATTR_TEMPLATE");
		boolean bUseBulkOp = csReportMgr.getNodeAttributeBool(MainReportAttributeNode, "USE_BULK_OP", "ATTR_TEMPLATE");

		//A row report opens a table; a column report opens a single row.
		if (!bColumnRpt)
		{
			// A row report wraps everything in one table of its own. A column report writes no
			// TABLE here and opens only a row, which falls inside the table CreateMainReportHdr
			// leaves open.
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
	    // In column style the table element belongs to the header, so the column layout and the
	    // border setting are recorded only as marker comments.
	    strBuff.append("<!-- COLUMN_REPORT -->"+PTUtility.Line_Separator);
			if (bUseBorder)
			{
				strBuff.append("<!-- BORDER -->"+PTUtility.Line_Separator);
			}

			strBuff.append("<TR>"+PTUtility.Line_Separator);
		}
		// TYPE decides the checkbox row, the link markup in getAttributeData and the default query
		// for embedded reports. A null TYPE throws NullPointerException wherever it is compared.
		String strReportType = csReportMgr.getMainReportAttributeValue(ReportDoc, "TYPE");

//If it is a Change Request with bulk operations, place the selection checkbox across the top of the page.
		if (!bColumnRpt)
		{
			// In row style a selectable change-request report gets one checkbox bar across the
			// top. Column style instead gets a checkbox per row through getAttributeData.
			if (strReportType.equals("CHANGE_REQUEST") && bUseBulkOp)
			{
				strBuff.append("  <TR>"+PTUtility.Line_Separator);
				// The bar spans every label and value cell, so its COLSPAN is twice the column
				// count, for example 4 for the default two columns.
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
		// The index i is also advanced inside the row-filling loop below, so one pass of this loop
		// can consume several attributes.
		for (i = 0; i < dMaxLength; i++)
		{
			String strAttr = csReportMgr.getNodeAttribute(MainReportAttributes[i], "NAME", "ATTRIBUTES");

			//In the case of a Column Report each column or {LINE} will be a field.
			//DO NOT print them out as traditional HTML TAGS.
			if (bColumnRpt)
			{
				// A column report has no row to draw a rule across, so {LINE} and {BLANK} both
				// become an empty cell. This keeps the cell count equal to the heading count from
				// CreateMainReportHdr.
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
				// continue skips all row-style handling, so SPAN is never read for column reports.
				continue;
			}

			boolean bSpan = csReportMgr.getNodeAttributeBool(MainReportAttributes[i], "SPAN", "ATTRIBUTES");

			strBuff.append("  <TR>"+PTUtility.Line_Separator);
			// {LINE} takes a whole row: one cell spanning every label and value column holds an
			// HR, with iNumCols*2 giving for example COLSPAN=4 for two columns.
			if (strAttr.equals("{LINE}"))
			{
				strBuff.append("    <TD COLSPAN=" + Integer.toString((iNumCols * 2)) + " ALIGN=center VALIGN=center>"+PTUtility.Line_Separator);
				strBuff.append("      <HR>"+PTUtility.Line_Separator);
				strBuff.append("    </TD>"+PTUtility.Line_Separator);
				strBuff.append("  </TR>"+PTUtility.Line_Separator);
			}else
			{
				// A spanning attribute also takes a whole row. Its label cell keeps the label
				// width and its value cell spans the remaining iNumCols*2-1 cells, for example
				// COLSPAN=3 for two columns.
				if (bSpan)
				{
					if (strAttr.equals("{BLANK}"))
					{
						strBuff.append("    <TD" + strTableLbl + "ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);
						strBuff.append("      &nbsp;"+PTUtility.Line_Separator);
						strBuff.append("    </TD>"+PTUtility.Line_Separator);
						strBuff.append("    <TD COLSPAN=" + Integer.toString((iNumCols * 2)-1) + " ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
						strBuff.append("      &nbsp;"+PTUtility.Line_Separator);
						strBuff.append("    </TD>"+PTUtility.Line_Separator);
					}else
					{
						strBuff.append("    <TD" + strTableLbl + "ALIGN=right VALIGN=top>"+PTUtility.Line_Separator);
						strBuff.append("      <B>"+PTUtility.Line_Separator);
						strBuff.append("      <!-- WSLET CODE=PTString -->"+PTUtility.Line_Separator);
						// The label is a bold PTString directive. Without borders, ":&nbsp;"
						// follows the closing WSLET marker, so the separator is appended after the
						// directive's output.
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
						// Worked example with two columns and attributes A, B, C(span), D. A and B
						// fill the first row, and C gets its own spanning row on the next pass. D
						// fills the left pair of the third row, and once i reaches the end the
						// right pair is padded with blank cells.
						if (i < dMaxLength)
						{
							if (bSpan || strAttr.equals("{LINE}"))
							{
								// Stepping i back undoes the outer loop's increment, so the
								// spanning or {LINE} attribute that cannot share this row is
								// handled again as the first attribute of the next pass. Example
								// with two columns, A then B(span): A fills the left pair, B takes
								// this branch, the right pair is padded, and B then gets its own
								// row.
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
								// {BLANK} keeps its place in the grid as an empty label and value
								// pair, using the same widths as a real attribute.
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
							// i advances only between pairs of the same row. On the row's last
							// pair, the outer loop's i++ performs the advance, so each attribute
							// is laid out exactly once.
							if (x != (iNumCols - 1))
							{
								i++;
							}
							// The name and span flag are reloaded so the next pair sees the next
							// attribute. Once i reaches the end they are left unchanged, and the
							// else branch below pads the rest of the row.
							if (i < dMaxLength)
							{
								strAttr = csReportMgr.getNodeAttribute(MainReportAttributes[i], "NAME", "ATTRIBUTES");
								bSpan = csReportMgr.getNodeAttributeBool(MainReportAttributes[i], "SPAN", "ATTRIBUTES");
							}
						}else
						{
							// The attributes ran out in the middle of a row, so each missing pair
							// is padded with a blank label cell and a blank value cell, keeping
							// every row at iNumCols*2 cells.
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
		// This closes the row report's own table, or the single cell row of a column report.
		if (!bColumnRpt)
		{
			strBuff.append("</TABLE>"+PTUtility.Line_Separator);
		}else
		{
			strBuff.append("</TR>"+PTUtility.Line_Separator);
		}

		//Write the metrics table, with one WSLET for each metric operation.
		Node MetricsOpNodes[] = csReportMgr.getReportMetrics(MainReportAttributeNode, "ATTR_TEMPLATE");
		// The body's metric operations come from ATTR_TEMPLATE. A null or empty list skips the
		// whole block.
		if ((MetricsOpNodes != null) && (MetricsOpNodes.length > 0))
		{
			// In column style the metric table must sit inside a row of the enclosing column
			// table, so it is wrapped in a row with one cell spanning as many columns as there are
			// attributes.
			if (bColumnRpt)
			{
				strBuff.append("<TR>" + PTUtility.Line_Separator);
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
			// This reuses the attribute loop's index i, which that loop no longer needs.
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
				// The label is encoded after validation, so ValidAttributes sees the raw label
				// text and the output sees the encoded one.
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
				strBuff.append("           <!-- PARAM NAME="+strOpType+" -->"+PTUtility.Line_Separator);
				// This loop writes REPORT_TO_DATE when TO_DATE_DATA is set, before the from-date.
				// The header, footer and grouping metric loops of the main report read no to-date.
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
					strBuff.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->"+PTUtility.Line_Separator);
				}
				// As in the header, a negative data-type or date-unit number leaves the matching
				// PARAM out.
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
			// The cell and row opened for column style are closed, so the next section starts a
			// fresh row of the column table.
			if (bColumnRpt)
			{
				strBuff.append("</TD>" + PTUtility.Line_Separator);
				strBuff.append("</TR>" + PTUtility.Line_Separator);
			}
		}

		// Now place the embedded sub reports in the main_report.
		Node AddtitionalSubReport[] = csReportMgr.getRunReports(MainReportAttributeNode, "ATTR_TEMPLATE");
		// Embedded reports come from the attribute template's run-report list. Entries with a null
		// or empty RUN_REPORT_NAME are skipped without output.
		if ((AddtitionalSubReport != null) && (AddtitionalSubReport.length > 0))
		{

			int dIndex = AddtitionalSubReport.length;
			for (i = 0; i < dIndex; i++)
			{
				String strReportName = csReportMgr.getNodeAttribute(AddtitionalSubReport[i], "RUN_REPORT_NAME", "ADDITIONAL_SUB_REPORT");
				String strQueryString = csReportMgr.getNodeAttribute(AddtitionalSubReport[i], "RUN_REPORT_QUERY", "ADDITIONAL_SUB_REPORT");
				if ((strReportName != null) && (strReportName.length() > 0))
				{
					// Each embedded report in a column report gets its own row with one cell
					// spanning all attribute columns, just like the metric table above.
					if (bColumnRpt)
					{
						strBuff.append("<TR>" + PTUtility.Line_Separator);
						strBuff.append("<TD COLSPAN=" + Integer.toString((MainReportAttributes.length)) + " ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);
					}
					strBuff.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>"+PTUtility.Line_Separator);
					strBuff.append("  <TR>"+PTUtility.Line_Separator);
					strBuff.append("    <TD ALIGN=left VALIGN=center BGCOLOR='lightgrey' COLSPAN ="+Integer.toString((MainReportAttributes.length))+">"+PTUtility.Line_Separator);
					// The report name is written both as the bold title and inside the directive's
					// VALUE, without HTML encoding in either place.
					strBuff.append("      <B>"+strReportName+"</B>"+PTUtility.Line_Separator);
					strBuff.append("    </TD>"+PTUtility.Line_Separator);
					strBuff.append("  </TR>"+PTUtility.Line_Separator);
					strBuff.append("  <TR>"+PTUtility.Line_Separator);
					strBuff.append("    <TD ALIGN=center VALIGN=center>"+PTUtility.Line_Separator);

					// All three known types write the same INLINE_IMMEDIATE directive and differ
					// only in the default query used when RUN_REPORT_QUERY is empty.
					// CHANGE_REQUEST filters on problem_number, TASK on task_number and OBJECT on
					// cvid, each compared with the %-prefixed placeholder of the same name.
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
						// The page named for the case with no main report is the same fixed file
						// name in all three branches.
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
						// Any other report type throws here, even after earlier sections were
						// buffered, so no file is written for that definition.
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

		// Only row reports get a trailing BR. A column report's output must remain a sequence of
		// table rows inside the column table.
		if (!bColumnRpt)
		{
			strBuff.append("<BR>"+PTUtility.Line_Separator);
		}

		if(!PackageInstaller.WriteFile(strFilePath+CreateFileName,strBuff.toString()))
		{
			throw new Exception (PTUtility.getSystemData().getResourceString("java0076", strFilePath+CreateFileName));
		}
}



    /**
     * Builds the main report page as an HTML fragment. The fragment holds a header comment and one
     * table row per image chart, each row a PTReport WSLET directive. The whole fragment is
     * written to reportFile + fileName in one call.
     */
    @Override
    public void CreateMainReportImg(Document report, String fileName) throws Exception
    {
        // Charts are validated one at a time while the buffer grows. An invalid chart therefore
        // aborts the whole method, and no file is written, not even with the charts before it.
        String reportFile = null;
        StringBuilder webBuffer = new StringBuilder();
        Node oMainReport = null;
        Node oImageTemplate = null;
        Node[] oReportCharts = null;

        // fileName is appended directly to this path, so the output file name is reportFile +
        // fileName with no separator added here.
        reportFile = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);
        if (reportFile == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString(
                    "java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
        }

        oMainReport = this.csReportMgr.getMainReportNode(report);

        // IMAGE_TEMPLATE is only checked for existence. The chart list itself is read from the
        // main report node by getImageCharts.
        oImageTemplate = this.csReportMgr.getNodeObjectWithin(oMainReport, "IMAGE_TEMPLATE", "MAIN_REPORT");
        if (oImageTemplate == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0078"));
        }

        oReportCharts = this.csReportMgr.getImageCharts(oMainReport);

        webBuffer.append("<!-- Report File: " + fileName + " -->");
        webBuffer.append(PTUtility.Line_Separator);
        webBuffer.append(PTUtility.Line_Separator);

        // If there are no charts to create, write out what we have and return
        if (oReportCharts == null)
        {
            // A null chart list writes a file with only the file-name comment. An empty but
            // non-null array instead writes an empty table followed by a BR.
            if (!PackageInstaller.WriteFile(reportFile + fileName, webBuffer.toString()))
            {
                throw new Exception(PTUtility.getSystemData().getResourceString("java0076", reportFile + fileName));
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

            // A chart type that is null, empty or "INVALID" in any letter case is rejected. The
            // title is logged at info level, and the exception carries a localized message that
            // includes the title.
            if (chartType == null || chartType.length() == 0 || chartType.equalsIgnoreCase("INVALID"))
            {
                log.info("Chart Type is invalid for: " + chartTitle);
                throw new Exception(PTUtility.getSystemData().getResourceString("java0079", chartTitle));
            }

            // ATTRIBUTE is required for every chart, while ATTRIBUTE2 is optional and decides the
            // directive form below.
            if (chartAttr == null || chartAttr.length() == 0)
            {
                log.info("Chart Attribute is invalid for: " + chartTitle);
                throw new Exception(PTUtility.getSystemData().getResourceString("java0080", chartTitle));
            }

            webBuffer.append("  <TR>" + PTUtility.Line_Separator);
            webBuffer.append("    <TD ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);
            webBuffer.append("      <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);

            // A non-empty ATTRIBUTE2 switches to the dual-attribute directive, which names both
            // attributes as REPORT_ATTR_1 and REPORT_ATTR_2 in place of REPORT_CHART and
            // REPORT_CHART_ON.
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
            // Only the title is quoted; width, height, type and attributes are written unquoted. A
            // null width or height ends up as the text null, because Java string concatenation
            // renders null that way.
            webBuffer.append("      <!-- PARAM NAME=REPORT_CHART_TITLE VALUE=\"" + chartTitle + "\" -->" + PTUtility.Line_Separator);
            webBuffer.append("      <!-- PARAM NAME=REPORT_CHART_WIDTH VALUE=" + chartWidth + " -->" + PTUtility.Line_Separator);
            webBuffer.append("      <!-- PARAM NAME=REPORT_CHART_HEIGHT VALUE=" + chartHeight + " -->" + PTUtility.Line_Separator);
            // REPORT_CHART_TOOL is added only when TOOL is non-empty.
            if (chartTool != null && chartTool.length() > 0)
                webBuffer.append("      <!-- PARAM NAME=REPORT_CHART_TOOL VALUE=" + chartTool + " -->" + PTUtility.Line_Separator);
            webBuffer.append("      <!-- /WSLET -->" + PTUtility.Line_Separator);

            // Each chart sits in its own centered row, followed by a BR inside the cell.
            webBuffer.append("      <BR>" + PTUtility.Line_Separator);
            webBuffer.append("    </TD>" + PTUtility.Line_Separator);
            webBuffer.append("  </TR>" + PTUtility.Line_Separator);
        }

        webBuffer.append("</TABLE>" + PTUtility.Line_Separator);
        webBuffer.append("<BR>" + PTUtility.Line_Separator);

        if (!PackageInstaller.WriteFile(reportFile + fileName, webBuffer.toString()))
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076", reportFile + fileName));
        }
    }

    /**
     * Writes the per-group section of a grouped main report. It contains an optional group value
     * row and count row, a metric table from GROUPING_TEMPLATE whose directives carry an extra
     * REPORT_GRP_METRIC PARAM, and group charts that use the REPORT_GROUP_ chart directives. A
     * closing horizontal rule ends the section. For column reports the whole section sits in one
     * row and cell spanning every attribute column.
     */
    @Override
    public void CreateMainReportGrp(Document report, String fileName) throws Exception
    {
        String reportFile = null;
        StringBuilder webBuffer = new StringBuilder();
        Node oMainReport = null;
        Node oGrpTemplate = null;
        Node oAttrTemplate = null;
        Node[] oReportMetrics = null;
        Node[] oReportCharts = null;

        reportFile = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);
        if (reportFile == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString(
                    "java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
        }

        oMainReport = this.csReportMgr.getMainReportNode(report);
        oGrpTemplate = this.csReportMgr.getNodeObjectWithin(oMainReport,
                "GROUPING_TEMPLATE", "MAIN_REPORT");
        // GROUPING_TEMPLATE and ATTR_TEMPLATE are both required. The latter supplies only the
        // border flag for the inner metric table.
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

        boolean isBorder = this.csReportMgr.getNodeAttributeBool(
                oAttrTemplate, "USE_BORDER", "ATTR_TEMPLATE");

        oReportCharts = this.csReportMgr.getGroupingCharts(oMainReport);

        webBuffer.append("<!-- Report File: " + fileName + " -->");
        webBuffer.append(PTUtility.Line_Separator);
        webBuffer.append(PTUtility.Line_Separator);

        // GROUPING_ATTRIBUTE names the attribute that labels the group value row, where it is
        // turned into display text through PTString.
        String javaGrpLabel = this.csReportMgr.getMainReportAttributeValue(
                report, "GROUPING_ATTRIBUTE");
        boolean isColumn = (this.csReportMgr.getMainReportAttributeValue(
                report, "STYLE").equals("Column"));

        // In column style the section opens a row and a cell whose COLSPAN equals the attribute
        // count, so it spans the full width of the column table opened by the header. They are
        // closed at the end of the method.
        if (isColumn)
        {
            Node[] oAttr = this.csReportMgr.getMainReportAttributes(report);
            webBuffer.append("<TR>" + PTUtility.Line_Separator);
            webBuffer
                    .append("<TD COLSPAN=" + Integer.toString(oAttr.length) + " ALIGN=center VALIGN=center>"
                            + PTUtility.Line_Separator);
        }

        // The value and count rows share a borderless table that is always written, and it is
        // empty when both flags are off.
        webBuffer.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>" + PTUtility.Line_Separator);
        boolean javaGrpValue = this.csReportMgr
                .getNodeAttributeBool(oGrpTemplate, "USE_VALUE",
                        "GROUPING_TEMPLATE");
        if (javaGrpValue)
        {
            webBuffer.append("  <TR>" + PTUtility.Line_Separator);
            webBuffer.append("    <TD ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
            webBuffer.append("      <B>" + PTUtility.Line_Separator);
            webBuffer.append("      <!-- WSLET CODE=PTString -->" + PTUtility.Line_Separator);
            // The label is the grouping attribute's display name, with a literal ":&nbsp;" after
            // the directive. The value cell shows REPORT_GROUP_BY in bold blue.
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
            // The count label comes from a resource string with ":&nbsp;" appended in code.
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

        webBuffer.append("</TABLE>" + PTUtility.Line_Separator);

        // The group metrics are read from GROUPING_TEMPLATE, separate from the header, body and
        // footer metric lists.
        oReportMetrics = this.csReportMgr.getReportMetrics(oGrpTemplate, "GROUPING_TEMPLATE");

        if (oReportMetrics != null && oReportMetrics.length > 0)
        {
            // The layout matches the other metric tables: an outer bordered frame with a lightgrey
            // title from a resource string, and an inner table bordered according to USE_BORDER.
            webBuffer.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>" + PTUtility.Line_Separator);
            webBuffer.append("  <TR>" + PTUtility.Line_Separator);
            webBuffer.append("    <TD ALIGN=left VALIGN=center BGCOLOR='lightgrey'>" + PTUtility.Line_Separator);
            webBuffer.append("      <B>" + PTUtility.getSystemData().getResourceString("java0011") + "</B>" + PTUtility.Line_Separator);
            webBuffer.append("    </TD>" + PTUtility.Line_Separator);
            webBuffer.append("  </TR>" + PTUtility.Line_Separator);
            webBuffer.append("  <TR>" + PTUtility.Line_Separator);
            webBuffer.append("    <TD ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);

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

                // ValidAttributes has already checked the raw attribute data and label above,
                // before the label is encoded here for output.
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
                webBuffer.append("           <!-- PARAM NAME=" + javaAttribute + " VALUE=\"" + javaAttrData + "\" -->" + PTUtility.Line_Separator);
                // REPORT_GRP_METRIC is the PARAM that sets these directives apart from the header,
                // body and footer metric directives. It sits between the NAME PARAM and the TYPE
                // PARAM.
                webBuffer.append("           <!-- PARAM NAME=REPORT_GRP_METRIC -->" + PTUtility.Line_Separator);
                webBuffer.append("           <!-- PARAM NAME=" + javaMetricOperation + " -->" + PTUtility.Line_Separator);
                // Group metrics carry only the from-date; TO_DATE_DATA is not read in this loop.
                if (javaDateData != null && javaDateData.length() > 0)
                    webBuffer.append("           <!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" + javaDateData + "\" -->" + PTUtility.Line_Separator);
                if (javaMetricValue != null && javaMetricValue.length() > 0)
                    webBuffer.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" + javaMetricValue + "\" -->" + PTUtility.Line_Separator);
                else
                    webBuffer.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->" + PTUtility.Line_Separator);
                // just in case this option doesn't appear
                if (javaDataIdx >= 0)
                    webBuffer.append("           <!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" + this.csReportMgr.getDataType(javaDataIdx) + "\" -->" + PTUtility.Line_Separator);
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

        // Unlike CreateMainReportImg, a null chart list here just omits the chart table, and the
        // rest of the section is still written.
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

                // Validation follows the same rules as the main image charts: a bad type or a
                // missing first attribute logs the title and throws.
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
                    // Group charts use REPORT_GROUP_DUAL_ATTR_CHART and REPORT_GROUP_CHART, where
                    // the main image charts use REPORT_DUAL_ATTR_CHART and REPORT_CHART. The
                    // title, size and tool PARAMs are the same.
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

        // Every section ends with a full-width horizontal rule in a zero-padding table and a BR,
        // whatever the flags say.
        webBuffer.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=0 BORDER=0>" + PTUtility.Line_Separator);
        webBuffer.append("  <TR>" + PTUtility.Line_Separator);
        webBuffer.append("    <TD ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);
        webBuffer.append("      <HR>" + PTUtility.Line_Separator);
        webBuffer.append("    </TD>" + PTUtility.Line_Separator);
        webBuffer.append("  </TR>" + PTUtility.Line_Separator);
        webBuffer.append("</TABLE>" + PTUtility.Line_Separator);
        webBuffer.append("<BR>" + PTUtility.Line_Separator);

        // This closes the cell and row opened for column style at the start, so the section
        // occupies exactly one row of the column table.
        if (isColumn)
        {
            webBuffer.append("</TD>" + PTUtility.Line_Separator);
            webBuffer.append("</TR>" + PTUtility.Line_Separator);
        }

        if (!PackageInstaller.WriteFile(reportFile + fileName, webBuffer.toString()))
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076", reportFile + fileName));
        }
    }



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
        // Writes the main report footer. It holds the same six optional label rows as the header,
        // driven by FOOTER_TEMPLATE, the footer metric table, and a back-to-top link when the main
        // report has a header. It has no reload control, no offline-database directive and no
        // column headings.
        Node[] ndMetrics = null;
        Node mainNode = null;
        Node footerNode = null;
        StringBuilder html = new StringBuilder("");
        String reportFullName = null;
        boolean useBorder = false;
        Node ndAttr = null;
        int i = 0, nodCnt = 0;

        reportFullName = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);

        if (reportFullName == null) {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller
                    .BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
        }

        mainNode = csReportMgr.getMainReportNode(doc);
        // FOOTER_TEMPLATE provides the row flags and the metric list, and ATTR_TEMPLATE only the
        // border flag; either one missing throws.
        footerNode = csReportMgr.getNodeObjectWithin(mainNode, "FOOTER_TEMPLATE", "MAIN_REPORT");

        if (footerNode == null) {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0082"));
        }

        ndAttr = csReportMgr.getNodeObjectWithin(mainNode, "ATTR_TEMPLATE", "MAIN_REPORT");
        if (ndAttr == null) {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));
        }

        useBorder = csReportMgr.getNodeAttributeBool(ndAttr, "USE_BORDER", "ATTR_TEMPLATE");

        // Prepare general footer information.
        html.append("<!-- Report File: " + reportFile + " -->");
        html.append(PTUtility.Line_Separator);
        html.append(PTUtility.Line_Separator);

        // The label table is always written, even with no rows enabled, and a BR follows it.
        html.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>" + PTUtility.Line_Separator);
        /**
         * Output title for this report.
         **/
        if (csReportMgr.getNodeAttributeBool(footerNode, "USE_TITLE", "FOOTER_TEMPLATE")) {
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
            // As in the header, only the query-string label gets a colon in code.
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
        html.append("</TABLE>" + PTUtility.Line_Separator);
        html.append("<BR>" + PTUtility.Line_Separator);
        /**
         * Output metric information for this report.
         **/
        ndMetrics = csReportMgr.getReportMetrics(footerNode, "FOOTER_TEMPLATE");

        String strLabel = null;
        String strEncodedLabel = null;

        // A null or empty footer metric list skips the metric block and its trailing BR.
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
            // The counter i was declared at the top and is reset just before this loop, so it
            // starts at zero whatever happened earlier.
            nodCnt = ndMetrics.length;

            // The index advances only at the bottom of the loop body, so a continue added inside
            // would skip the increment and never end the loop.
            while (i < nodCnt) {
                html.append("        <TR>" + PTUtility.Line_Separator);
                String strAttr = csReportMgr.getNodeAttribute(ndMetrics[i], "NAME", "METRIC_OPERATION");
                strLabel = csReportMgr.getNodeAttribute(ndMetrics[i], "LABEL", "METRIC_OPERATION");
                String strOperation = csReportMgr.getNodeAttribute(ndMetrics[i], "TYPE", "METRIC_OPERATION");
                String strValue = csReportMgr.getNodeAttribute(ndMetrics[i], "VALUE", "METRIC_OPERATION");

                int nDataType = csReportMgr.getNodeAttributeNumber(ndMetrics[i], "DATA_TYPE", "METRIC_OPERATION");
                int nUnitType = csReportMgr.getNodeAttributeNumber(ndMetrics[i], "DATE_UNIT", "METRIC_OPERATION");

                String strAttrData = csReportMgr.getNodeAttribute(ndMetrics[i], "ATTRIBUTE_DATA", "METRIC_OPERATION");
                String strFromDate = csReportMgr.getNodeAttribute(ndMetrics[i], "FROM_DATE_DATA", "METRIC_OPERATION");
                // If ValidAttributes throws for this metric, the method ends at once and no footer
                // file is written.
                csReportMgr.ValidAttributes(strAttrData, strLabel);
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
                // The metric directive follows the header form: NAME with ATTRIBUTE_DATA, then
                // TYPE, an optional from-date, an always-present REPORT_ATTR_VALUE, and the data
                // type and date unit when their numbers are zero or more.
                html.append("           <!-- PARAM NAME=" + strAttr + " VALUE=\"" + strAttrData + "\" -->" + PTUtility.Line_Separator);
                html.append("           <!-- PARAM NAME=" + strOperation + " -->" + PTUtility.Line_Separator);

                if (strFromDate != null && strFromDate.length() > 0) {
                    html.append("           <!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" +
                            strFromDate + "\" -->" + PTUtility.Line_Separator);
                }
                if (strValue != null && strValue.length() > 0) {
                    html.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" +
                            strValue + "\" -->" + PTUtility.Line_Separator);
                }
                else {
                    html.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->" + PTUtility.Line_Separator);
                }

                if (nDataType >= 0) {
                    html.append("           <!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" +
                            csReportMgr.getDataType(nDataType) + "\" -->" + PTUtility.Line_Separator);
                }

                if (nUnitType >= 0) {
                    html.append("           <!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\"" +
                            csReportMgr.getDateUnit(nUnitType) + "\" -->" + PTUtility.Line_Separator);
                }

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
        // The link targets the top_of_report anchor that CreateMainReportHdr writes when
        // USE_FOOTER is set. Here it is written only when USE_HEADER is set, and the link text is
        // a localized resource string.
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

        // The footer is written in one call; a false return becomes an exception naming the full
        // path.
        if (!PackageInstaller.WriteFile(reportFullName + reportFile, html.toString())) {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076", reportFullName + reportFile));
        }
    }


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

		// Opens the frame every sub-report is drawn in: an optional row and cell spanning span
		// columns, then a bordered table. Its first cell is a 2% color strip, and its second, 98%
		// cell holds the header label table, the metric table and, for column style, the open
		// column table with its heading row. None of these are closed here; CreateSubReportFtr
		// writes the closing tags.
		boolean b;
		String value;

		String createPath = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);
		if (createPath == null) {
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
		}

		// Get Header template
		Node headerTemplate = csReportMgr.getNodeObjectWithin(report,
				"HEADER_TEMPLATE", "SUB_REPORT");
		// HEADER_TEMPLATE gives the row flags and metrics, and ATTR_TEMPLATE the border flag;
		// either one missing throws before anything is built.
		if (headerTemplate == null) {
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0077"));
		}

		// Get the attribute template
		Node attrTemplate = csReportMgr.getNodeObjectWithin(report,
				"ATTR_TEMPLATE", "SUB_REPORT");
		if (attrTemplate == null) {
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0075"));
		}

		// Get whether we use Borders when drawing the report
		boolean useBorders = csReportMgr.getNodeAttributeBool(attrTemplate,
				"USE_BORDER", "ATTR_TEMPLATE");

		StringBuilder sb = new StringBuilder("");

		sb
				.append("<!-- Report File: " + subFileName + " -->"
						+ PTUtility.Line_Separator);
		sb.append(PTUtility.Line_Separator);

		// If we are inside a row, start a new row
		// and make a new cell
		if (insideRow) {
			// With insideRow, the sub-report is placed in a new row of an enclosing table, in one
			// cell spanning span columns. CreateSubReportFtr closes that row and cell only when
			// its isLast argument is true.
			sb.append("<TR>" + PTUtility.Line_Separator);
			// The span value goes into COLSPAN as given, so zero or a negative number is written
			// unchanged.
			sb.append("<TD COLSPAN=" + Integer.toString(span)
					+ " ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);
		}

		// Table for drawing the sub-report header
		//
		sb
				.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>"
						+ PTUtility.Line_Separator);
		{
			// The color strip uses entry colorIdx of the shared color list for indexes 0 to 9, so
			// index 3 uses the fourth listed color. From index 10 on it is lightgrey. A negative
			// index, or a list shorter than the index, makes Vector.elementAt throw
			// ArrayIndexOutOfBoundsException. Both branches then open the 98% cell that holds the
			// rest of the header.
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

				// Each header flag is read into the shared variable b and tested in turn. Rows
				// appear in the fixed order title, count, date, report name, query name, query
				// string, with labels taken from resource strings.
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
					// Only the query-string label has a colon appended, matching the main report
					// header.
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
			// Sub-report header metrics sit inside the 98% cell, after the label table and its BR.
			// A null or empty list writes nothing.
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
					// The metric frame title is the same resource string used by every other
					// metric table in this class.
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
					// Each metric becomes one label and value row with the same directive layout
					// as the main report header, including the always-present REPORT_ATTR_VALUE.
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

						// Validation runs on the raw label before it is HTML-encoded for output.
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

						// Only a non-empty from-date is added; this loop never reads a to-date.
						if (fromDateData != null && fromDateData.length() > 0) {
							sb
									.append("           <!-- PARAM NAME=REPORT_FROM_DATE VALUE=\""
											+ fromDateData
											+ "\" -->"
											+ PTUtility.Line_Separator);
						}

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

						// A negative data-type or date-unit number means the PARAM is omitted.
						if (dataType >= 0) {
							sb
									.append("           <!-- PARAM NAME=REPORT_DATATYPE VALUE=\""
											+ csReportMgr.getDataType(dataType)
											+ "\" -->"
											+ PTUtility.Line_Separator);
						}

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
			// A null STYLE throws here. For Column style the attribute headings open a table
			// inside the 98% cell that stays open; CreateSubReportFtr closes it with a TABLE end
			// tag when STYLE is Column.
			if (value.equals("Column")) {

				// Add the column header

				Node[] attributes = csReportMgr.getSubReportAttributes(report);
				if (attributes != null) {

					// sort attributes
					SortPosition = false;
					// Sorting by display position keeps these headings in the same order as the
					// cells that CreateSubReportAttr writes beneath them.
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
					// The heading row is closed, but its table is left open for the sub-report's
					// rows of cells.
					sb
							.append("        <TR BGCOLOR='lightgrey'>"
									+ PTUtility.Line_Separator);

					int ac = attributes.length;
					for (int a = 0; a < ac; a++) {
						// Add an attribute
						String attrName = csReportMgr.getNodeAttribute(
								attributes[a], "NAME", "ATTRIBUTES");

						sb
								.append("          <TH ALIGN=left VALIGN=center>"
										+ PTUtility.Line_Separator);
						sb
								.append("            <!-- WSLET CODE=PTString -->"
										+ PTUtility.Line_Separator);
						// Each attribute name, including {LINE} and {BLANK}, becomes a PTString
						// heading, so there is one heading per cell in the column rows.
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
			// The header fragment is written in one call; a false return becomes an exception
			// naming the full path.
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0076", createPath + subFileName));
		}
	}


	
	/**
	 * This is the sub-report counterpart of CreateMainReportAttr, with the same rules for sorting,
	 * {LINE}, {BLANK}, SPAN and COLUMN_COUNT, but reading from the SUB_REPORT node.
	 * getAttributeData is always called with selectable false, so sub-reports get no selection
	 * checkbox, and no checkbox row is written.
	 */
	public void CreateSubReportAttr(Node subReport, String fileName) throws Exception
	{
		// get the report directory
		String reportFileDir  = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false);
    if (reportFileDir == null)
			throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false)));

		// get the attribute template
		Node attrTemp = csReportMgr.getNodeObjectWithin(subReport, "ATTR_TEMPLATE", "SUB_REPORT");

		// ATTR_TEMPLATE supplies the column count, border flag, metrics and embedded reports;
		// without it the method throws.
		if (attrTemp == null)
			throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));

        // STYLE must equal "Column" exactly. A null value throws, and any other value means row
        // layout.
        boolean bStyleColumn = csReportMgr.getSubReportAttributeValue(subReport, "STYLE").equals("Column");

		// get the attributes of the report
		Node attrs[] = csReportMgr.getSubReportAttributes(subReport);
		
		// get the number of columns and compute the column width
		int cellSpan = csReportMgr.getNodeAttributeNumber(attrTemp, "COLUMN_COUNT", "ATTR_TEMPLATE");
		String labelWidth;
		String valueWidth;
        
		// This uses the same default and width table as CreateMainReportAttr. A zero or negative
		// COLUMN_COUNT means two pairs per row, and counts above four get no WIDTH attributes; for
		// example, three columns give (14+19)*3 = 99%.
		if (cellSpan <= 0) cellSpan = 2;
    	labelWidth = " ";
    	valueWidth = " ";
    	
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
    	
	    fileBuffer.append("<!-- Report File: " + fileName + " -->");
		// If getSubReportAttributes returned null, the file holds only this comment, and the
		// method returns before the metrics and embedded reports are considered.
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
		// Sorting by display position matches the heading order CreateSubReportHdr writes for
		// column style, so each cell lines up under its heading.
		Arrays.sort(attrs, this);
		
		// get the use border flag
		boolean useBorder = csReportMgr.getNodeAttributeBool(attrTemp, "USE_BORDER", "ATTR_TEMPLATE");
		
		// get the type of the sub-report
		String subReportType = csReportMgr.getSubReportAttributeValue(subReport, "TYPE");
		
        // A row report wraps its rows in its own table. A column report writes a single row of
        // cells into the column table that CreateSubReportHdr left open.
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
		int maxAttrs = attrs.length;
    	
    	// i is shared with the inner row loop, which can move it past several attributes in one
    	// pass.
    	for (i=0; i< maxAttrs; i++)
    	{
    		name = csReportMgr.getNodeAttribute(attrs[i], "NAME", "ATTRIBUTES");

            if(bStyleColumn)
            {
                // In column style {LINE} and {BLANK} both become an empty cell, so the cell count
                // always equals the attribute count.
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
        		    // {LINE} spans all cellSpan*2 cells with a rule, for example COLSPAN=4 for two
        		    // columns.
        		    fileBuffer.append("    <TD COLSPAN=" + Integer.toString(cellSpan * 2) + " ALIGN=center VALIGN=center>" + PTUtility.Line_Separator);
        		    fileBuffer.append("      <HR>" + PTUtility.Line_Separator);
        		    fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
            		fileBuffer.append("  </TR>" + PTUtility.Line_Separator);
        		}
        		else
        		{
        			// A spanning attribute takes a whole row: the label keeps its width and the
        			// value spans cellSpan*2-1 cells, for example 3 for two columns.
        			if (span)
        			{
        				if (name.equals("{BLANK}"))
        				{
                            fileBuffer.append("    <TD" + labelWidth + "ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
                            fileBuffer.append("      &nbsp;" + PTUtility.Line_Separator);
                            fileBuffer.append("    </TD>" + PTUtility.Line_Separator);
                            fileBuffer.append("    <TD COLSPAN=" + Integer.toString(cellSpan * 2 - 1) + " ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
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
        					// Row filling works as in CreateMainReportAttr. Example with three
        					// columns and names A, {BLANK}, B(span): A fills the first pair and
        					// {BLANK} the second as empty cells. Then B makes i step back and the
        					// third pair is padded, after which B gets its own spanning row on the
        					// next pass.
        					if (i < maxAttrs)
        					{
        						if (span || name.equals("{LINE}"))
        						{
        							// Stepping back cancels the outer loop's coming i++, so the
        							// attribute that cannot share this row is processed again as
        							// the first one of the next row.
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
        						
        						// On the row's last pair i stays put, because the outer loop's i++
        						// advances it.
        						if (j != (cellSpan - 1))
        				    	    i++;
        							
        						// The next name and span flag are reloaded only while attributes
        						// remain; past the end the padding branch takes over.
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

        // This closes the row-style table, or the single row of cells in column style.
        if (!bStyleColumn)
            fileBuffer.append("</TABLE>" + PTUtility.Line_Separator);
        else fileBuffer.append("</TR>" + PTUtility.Line_Separator);

    	// process any metric at the end of the list
        
		Node metrics[] = csReportMgr.getReportMetrics(attrTemp, "HEADER_TEMPLATE");
		if (metrics != null && metrics.length > 0)
		{
            // attrs is non-null here because of the early return above. Its length gives the
            // COLSPAN, so the metric table spans one cell per heading of the column table.
            if(bStyleColumn)
            {
    			fileBuffer.append("<TR>" + PTUtility.Line_Separator);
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
    		
    		// maxAttrs and i are reused from the attribute loop as the metric count and index.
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
    			// The to-date and from-date are each added only when non-empty, the to-date first.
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
			// Embedded reports reuse maxAttrs, i and name; only entries with a non-empty
			// RUN_REPORT_NAME produce output.
			maxAttrs = reports.length;
			String query;
			
			for (i=0; i<maxAttrs; i++)
			{
				// get the data
				name = csReportMgr.getNodeAttribute(reports[i], "RUN_REPORT_NAME", "ADDITIONAL_SUB_REPORT");
				query = csReportMgr.getNodeAttribute(reports[i], "RUN_REPORT_QUERY", "ADDITIONAL_SUB_REPORT");

				if (name != null && name.length() > 0)
				{
                    if(bStyleColumn)
                    {
        				fileBuffer.append("<TR>" + PTUtility.Line_Separator);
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
						// The default query for each type matches CreateMainReportAttr:
						// problem_number for CHANGE_REQUEST, task_number for TASK and cvid for
						// OBJECT, compared with their %-prefixed placeholders.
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
						// An unknown sub-report type throws after the earlier sections were
						// buffered, so no file is written.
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
		
        // As in the main attribute file, only row reports get the trailing BR.
        if (!bStyleColumn)
    		fileBuffer.append("<BR>" + PTUtility.Line_Separator);

		// write the file...
		if (!PackageInstaller.WriteFile(reportFileDir + fileName, fileBuffer.toString()))
			throw new Exception(PTUtility.getSystemData().getResourceString("java0076", reportFileDir + fileName));
	}



	/**
	 * @see com.torlavex.cs.report.builder.ReportMgrInterface#CreateSubReportImg(Node, String)
	 */
	public void CreateSubReportImg(Node subNode, String reportName) throws Exception
	{
		// This is the sub-report version of CreateMainReportImg. IMAGE_TEMPLATE under SUB_REPORT
		// must exist, the charts come from getSubReportImageCharts, and each valid chart becomes
		// one centered PTReport row using the REPORT_CHART or REPORT_DUAL_ATTR_CHART directive.
		String strFullPath = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);
		if(strFullPath == null)
		{
			// Bad Report Directory - throw exception
			throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
		}

		// Get the image template
		Node curNode = csReportMgr.getNodeObjectWithin(subNode, "IMAGE_TEMPLATE", "SUB_REPORT");
		if(curNode == null)
		{
			throw new Exception(PTUtility.getSystemData().getResourceString("java0078"));
		}

		Node[] images = csReportMgr.getSubReportImageCharts(subNode);

		StringBuilder buff = new StringBuilder("");
		buff.append("<!-- Report File: " + reportName + " -->");
		buff.append(PTUtility.Line_Separator);
		buff.append(PTUtility.Line_Separator);


		// A null chart list writes only the file-name comment. An empty array writes an empty
		// table and a BR.
		if (images == null)
		{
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
		for (nRec=0; nRec<intNumCharts; nRec++)
		{
			strLabel = csReportMgr.getNodeAttribute(images[nRec], "TITLE", "CHART");
			String strOn = csReportMgr.getNodeAttribute(images[nRec], "ATTRIBUTE", "CHART");
			String strChart = csReportMgr.getNodeAttribute(images[nRec], "TYPE", "CHART");
			String strWidth = csReportMgr.getNodeAttribute(images[nRec], "WIDTH", "CHART");
			String strHeight = csReportMgr.getNodeAttribute(images[nRec], "HEIGHT", "CHART");
			String strOn2 = csReportMgr.getNodeAttribute(images[nRec], "ATTRIBUTE2", "CHART");
			String strTool = csReportMgr.getNodeAttribute(images[nRec], "TOOL", "CHART");

			// An invalid type or a missing first attribute logs the chart title and throws, so no
			// file is written.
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
			// A non-empty ATTRIBUTE2 selects the dual-attribute form with REPORT_ATTR_1 and
			// REPORT_ATTR_2.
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
			// Only the title is quoted; a null width or height is written as the text null.
			buff.append("      <!-- PARAM NAME=REPORT_CHART_TITLE VALUE=\"" + strLabel + "\" -->" + PTUtility.Line_Separator);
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
		// Closes what CreateSubReportHdr opened and adds the footer. For Column style it first
		// ends the open column table. It then writes the footer label table inside the 98% cell
		// and ends that cell, its row and the bordered outer table. The footer metric table
		// follows, and when isLast is true the row and cell that an insideRow header opened are
		// ended as well.
		String strFullPath = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);
		if(strFullPath == null)
		{
			// Bad Report Directory - throw exception
			throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
		}

		// Get the footer template
		Node footerTemplate = csReportMgr.getNodeObjectWithin(subNode, "FOOTER_TEMPLATE", "SUB_REPORT");
		if(footerTemplate == null)
		{
			throw new Exception(PTUtility.getSystemData().getResourceString("java0082"));
		}

		Node attrTemplate = csReportMgr.getNodeObjectWithin(subNode, "ATTR_TEMPLATE", "SUB_REPORT");
		// ATTR_TEMPLATE is required only for the border flag of the footer metric table.
		if(attrTemplate == null)
		{
			throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));
		}

		boolean useBorder = csReportMgr.getNodeAttributeBool(attrTemplate, "USE_BORDER", "ATTR_TEMPLATE");
		
		StringBuilder buff = new StringBuilder("");
		buff.append("<!-- Report File: " + reportName + " -->");
		buff.append(PTUtility.Line_Separator);
		buff.append(PTUtility.Line_Separator);

		String type = csReportMgr.getSubReportAttributeValue(subNode, "STYLE");
		// This matches the column table that CreateSubReportHdr opens inside the 98% cell for
		// Column style.
		if (type.equals("Column"))
		{
			// if we are creating a list report close the list table
			buff.append("      </TABLE>" + PTUtility.Line_Separator);
		}

		// Add the page footer to the file
		buff.append("      <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>" + PTUtility.Line_Separator);
		// One flag variable is reused for each of the six row checks, which appear in the same
		// order as in the header.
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
			// The query-string label is the only one given a colon in code.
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
		// With the cell and row ended just above, this ends the bordered outer table from
		// CreateSubReportHdr. The footer metric table below therefore sits after the sub-report
		// frame, not inside it.
		buff.append("</TABLE>" + PTUtility.Line_Separator);
		buff.append("<BR>" + PTUtility.Line_Separator);

		// Retrieve the metric operations for the report
		Node[] durations = csReportMgr.getReportMetrics(footerTemplate, "HEADER_TEMPLATE");
		// A null or empty metric list skips the block and its BR.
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

				// Validation runs on the raw label; the encoded copy is used only for output.
				csReportMgr.ValidAttributes(strAttr, strText);
				String encodedtext = StringUtils.encodeString(strText, "HTML");
					
				// name label
				buff.append("         <TD WIDTH='50%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
				if (useBorder)
				{
					buff.append("           <B>" + encodedtext + "</B>" + PTUtility.Line_Separator);
				}
				else
				{
					buff.append("           <B>" + encodedtext + ":&nbsp;</B>" + PTUtility.Line_Separator);
				}
				buff.append("         </TD>" + PTUtility.Line_Separator);
				// name label value
				buff.append("         <TD WIDTH='50%' ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
				buff.append("           <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
				// The directive layout matches the other metric tables: NAME with ATTRIBUTE_DATA,
				// then TYPE, an optional from-date, REPORT_ATTR_VALUE, and the data type and date
				// unit when non-negative.
				buff.append("           <!-- PARAM NAME=" + strName + " VALUE=\"" + strAttr + "\" -->" + PTUtility.Line_Separator);
				buff.append("           <!-- PARAM NAME=" + strOp + " -->" + PTUtility.Line_Separator);
				if (strFrom != null && strFrom.length() > 0)
				{
					buff.append("           <!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" + strFrom + "\" -->" + PTUtility.Line_Separator);
				}
				if (strVal != null && strVal.length() > 0)
				{
					buff.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" + strVal + "\" -->" + PTUtility.Line_Separator);
				}
				else
				{
					buff.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->" + PTUtility.Line_Separator);
				}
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
		// The row and cell ended here are the ones CreateSubReportHdr opens when called with
		// insideRow, so the two flags must describe the same sub-report.
		if (isLast)
		{
			// close the cell
			buff.append("</TD>" + PTUtility.Line_Separator);
			// close the row
			buff.append("</TR>" + PTUtility.Line_Separator);
		}
		if (!PackageInstaller.WriteFile(strFullPath + reportName, buff.toString()))
		{
			// Bad Report File Name (Create) - throw exception
			throw new Exception(PTUtility.getSystemData().getResourceString("java0076", strFullPath + reportName));
		}
	}


  /**
   * Returns a String that represents additonal info for this attribute such as hyperlinks
   *
   * @param: String attrName - Attribute Name
   * @param: String attrType - Attribute Type
   * @param: boolean selectable - <code>true</code> if this attribute is selectable.
   * @param: boolean isDetail - <code>true</code> if this attribute is defined as part of detail report
   * @param: boolean isGrouping - <code>true</code> if this attribute is defined as part of group by clause
   * @return: String - Returns a String that represents additonal info for this attribute such as hyperlinks
   */
  private String getAttributeData(String attrName, String attrType, boolean selectable, boolean isDetail, boolean isGrouping) throws Exception
  {
    // Returns the markup for one attribute value cell. Several fixed attribute names get a link or
    // log directive, and every other attribute gets a REPORT_DETAILS directive showing the value
    // HTML-encoded, with &nbsp; for empty values. In this class's calls the fourth argument is the
    // border flag and the fifth is the column-style flag.
    StringBuilder szInfo = new StringBuilder("");
    int nWebTypeId = -1;
    try
    {
      // The lookup runs for every attribute, including the special names, so an unknown name fails
      // here whichever branch would have handled it.
      nWebTypeId = PTUtility.getSystemData().getAttributeEntry(attrName).getWebTypeId();
    }
    catch( Exception e )
    {
      // Any failure of the lookup is reported as one localized message that names the attribute.
      throw new Exception(PTUtility.getSystemData().getResourceString("java0083", attrName));
    }
    // problem_number opens the change-request view popup. In a selectable CHANGE_REQUEST report
    // whose fifth argument is true (column style in the calls here), a REPORT_CHECKBOX directive
    // and two non-breaking spaces come first.
    if (attrName.equals("problem_number"))
    {
      // Selectable change requests in grouped reports get a checkbox in front of the link.
      if( isGrouping
          && selectable
          && attrType.equals("CHANGE_REQUEST"))
      {
        szInfo.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
        szInfo.append("        <!-- PARAM NAME=REPORT_CHECKBOX VALUE='' -->"+PTUtility.Line_Separator);
        szInfo.append("        <!-- /WSLET -->&nbsp;&nbsp;"+PTUtility.Line_Separator);
      }
      // REPORT_ALLOW_MODIFY, the REPORT_UNIQUE target frame and a REPORT_LINK_SHOW naming the
      // attribute itself are shared by the three popup links. The links differ in the popup view,
      // and crstatus adds REPORT_TRANSITION.
      szInfo.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_ALLOW_MODIFY -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_MODIFY_POPUP VALUE=ProblemReportView -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_TARGET_FRAME VALUE=REPORT_UNIQUE -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_LINK_SHOW VALUE=problem_number -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
    }
    else if (attrName.equals("task_number"))
    {
      szInfo.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_ALLOW_MODIFY -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_MODIFY_POPUP VALUE=TaskDetailsView -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_TARGET_FRAME VALUE=REPORT_UNIQUE -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_LINK_SHOW VALUE=task_number -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
    }
    else if (attrName.equals("crstatus"))
    {
      szInfo.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_ALLOW_MODIFY -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_MODIFY_POPUP VALUE=ProblemTransitionView -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_TARGET_FRAME VALUE=REPORT_UNIQUE -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_LINK_SHOW VALUE=crstatus -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_TRANSITION -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
    }
    else if (attrName.equals("displayname"))
    {
      // displayname links to the objectdetail report rather than to a popup view.
      szInfo.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_ALLOW_MODIFY -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=CHOSEN_REPORT VALUE=objectdetail -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_LINK_SHOW VALUE=displayname -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
    }
    else if (attrName.equals("source"))
    {
      // source links the value to a download of the object source.
      szInfo.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_ALLOW_MODIFY -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_LINK_SHOW VALUE=source -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_VIEW_OBJECT_SOURCE VALUE=download -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
    }
    else if( attrName.equals("attachment_name") )
    {
      // attachment_name links the value to a view of the attachment.
      szInfo.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_ALLOW_MODIFY -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_LINK_SHOW VALUE=attachment_name -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_VIEW_ATTACHMENT -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
    }
    else if( attrName.equals("transition_log") )
    {
      // transition_log shows the log with fixed colors for transitions, modifications and notes,
      // and turns on all three kinds of entries. When the fourth argument is true (the border flag
      // in this class's calls), the directive is written bare; otherwise it is wrapped in its own
      // bordered one-cell table.
      if( isDetail )
      {
        szInfo.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
        szInfo.append("        <!-- PARAM NAME=REPORT_LOG VALUE=transition_log -->"+PTUtility.Line_Separator);
        szInfo.append("        <!-- PARAM NAME=TRANSITION_FONT VALUE='COLOR=purple' -->"+PTUtility.Line_Separator);
        szInfo.append("        <!-- PARAM NAME=MODIFY_FONT VALUE='COLOR=red' -->"+PTUtility.Line_Separator);
        szInfo.append("        <!-- PARAM NAME=NOTE_FONT VALUE='COLOR=blue' -->"+PTUtility.Line_Separator);
        szInfo.append("        <!-- PARAM NAME=SHOW_TRANSITION_COMMENTS VALUE=true -->"+PTUtility.Line_Separator);
        szInfo.append("        <!-- PARAM NAME=SHOW_MODIFY_EVENTS VALUE=true -->"+PTUtility.Line_Separator);
        szInfo.append("        <!-- PARAM NAME=SHOW_NOTES VALUE=true -->"+PTUtility.Line_Separator);
        szInfo.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
      }
      else
      {
        szInfo.append("        <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>"+PTUtility.Line_Separator);
        szInfo.append("          <TR>"+PTUtility.Line_Separator);
        szInfo.append("            <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
        szInfo.append("              <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
        szInfo.append("              <!-- PARAM NAME=REPORT_LOG VALUE=transition_log -->"+PTUtility.Line_Separator);
        szInfo.append("              <!-- PARAM NAME=TRANSITION_FONT VALUE='COLOR=purple' -->"+PTUtility.Line_Separator);
        szInfo.append("              <!-- PARAM NAME=MODIFY_FONT VALUE='COLOR=red' -->"+PTUtility.Line_Separator);
        szInfo.append("              <!-- PARAM NAME=NOTE_FONT VALUE='COLOR=blue' -->"+PTUtility.Line_Separator);
        szInfo.append("              <!-- PARAM NAME=SHOW_TRANSITION_COMMENTS VALUE=true -->"+PTUtility.Line_Separator);
        szInfo.append("              <!-- PARAM NAME=SHOW_MODIFY_EVENTS VALUE=true -->"+PTUtility.Line_Separator);
        szInfo.append("              <!-- PARAM NAME=SHOW_NOTES VALUE=true -->"+PTUtility.Line_Separator);
        szInfo.append("              <!-- /WSLET -->"+PTUtility.Line_Separator);
        szInfo.append("            </TD>"+PTUtility.Line_Separator);
        szInfo.append("          </TR>"+PTUtility.Line_Separator);
        szInfo.append("        </TABLE>"+PTUtility.Line_Separator);
      }
    }
    //
    // All other attributes show their value, HTML encoded.
    else
    {
      szInfo.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_DETAILS VALUE="+attrName+" -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- PARAM NAME=REPORT_NULL_VALUE VALUE='&nbsp;' -->"+PTUtility.Line_Separator);
      // This PARAM has no line separator after it, so the next PARAM or the closing WSLET follows
      // on the same line.
      szInfo.append("        <!-- PARAM NAME=REPORT_ENCODING VALUE=HTML -->");
      // Three specific web type ids each add one extra rendering PARAM before the directive
      // closes; any other id adds nothing.
      if( nWebTypeId == 285 )
        szInfo.append("        <!-- PARAM NAME=REPORT_E_SIGNATURE_HTML -->"+PTUtility.Line_Separator);
      if( nWebTypeId == 296 )
        szInfo.append("        <!-- PARAM NAME=REPORT_SUBSCRIPTION_HTML -->"+PTUtility.Line_Separator);
      if( nWebTypeId == 361 )
        szInfo.append("        <!-- PARAM NAME=REPORT_OSLC_LINK_HTML -->"+PTUtility.Line_Separator);
      szInfo.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
    }
    return szInfo.toString();

  }//End:getAttributeData



}
