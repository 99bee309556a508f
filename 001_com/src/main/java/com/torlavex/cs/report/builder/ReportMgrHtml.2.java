package com.torlavex.cs.report.builder;

import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.util.Arrays;
import java.util.Comparator;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

// File: ReportMgrHtml.java
//
// Description: This module implements formatting the main report header.
//////////////////////////////////////////////////////////////////////////////
public class ReportMgrHtml implements Comparator, ReportMgrInterface {

  /**
   * Every lookup in CreateMainReportHdr goes through this field, so it must be assigned before
   * that method runs. Left null, the first call on it throws NullPointerException.
   */
  private ReportMgr csReportMgr = null;

  private boolean SortPosition = false;

  //////////////////////////////////////////////////////////////////////////////
  ///                 Main Report Header Methods                             ///
  //////////////////////////////////////////////////////////////////////////////

  @Override
  public void CreateMainReportHdr(Document doc, String OutputName)
    throws Exception {
    // The whole header is built in memory and written by one call at the end. An exception thrown
    // by any earlier step leaves the output file unwritten by this method.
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
      throw new Exception(PTUtility.getSystemData().getResourceString("java0040", 
          PackageInstaller.BuildCreatePath(14, false)));
    }

    //Get MAIN_REPORT.
    Node Root = csReportMgr.getMainReportNode(doc);

    //Get HEADER_TEMPLATE
    template = csReportMgr.getNodeObjectWithin(Root, "HEADER_TEMPLATE",
        "MAIN_REPORT");
    // A missing HEADER_TEMPLATE aborts before any HTML is built, so no partial file is written.
    if (template == null)
      throw new Exception(PTUtility.
          getSystemData().getResourceString(
              "java0077"));

    //Get Border Type.
    Node btype = csReportMgr.getNodeObjectWithin(Root, "ATTR_TEMPLATE",
        "MAIN_REPORT");
    // ATTR_TEMPLATE is required even when no bordered table ends up being written.
    if (btype == null)
      throw new Exception(PTUtility.getSystemData().getResourceString(
          "java0075"));

    // USE_BORDER sets BORDER=1 or BORDER=0 on the inner metric table and on the column-heading
    // table. It also decides whether metric labels get a trailing colon.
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
    // Two separators leave a blank line after the file-name comment.
    fBuff.append(PTUtility.Line_Separator);
    fBuff.append(PTUtility.Line_Separator);

    //If the report uses a footer, add the top-of-report anchor.
    if (csReportMgr.getMainReportAttributeBool(doc, "USE_FOOTER")) {
      // Written only when USE_FOOTER is true. The anchor name top_of_report must stay unchanged
      // for anything that links back to it.
      fBuff.append("<A NAME='top_of_report'></A>" + PTUtility.Line_Separator);
    }

    //Include the reload control when auto-refresh is on.
    if (bAutoRefresh) {
      fBuff.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>"
          + PTUtility.Line_Separator);
      fBuff.append("  <TR>" + PTUtility.Line_Separator);
      fBuff.append("    <TD ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
      fBuff.append("      &nbsp;" + PTUtility.Line_Separator);
      fBuff.append("    </TD>" + PTUtility.Line_Separator);
      fBuff.append("    <TD ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);
      // A WSLET block is a CODE line, then its PARAM lines, then a closing /WSLET line. Each block
      // here is emitted whole and in that order.
      fBuff.append("      <!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
      fBuff.append("      <!-- PARAM NAME=custom_controls/reload2.CUSTOM -->" + PTUtility.Line_Separator);
      fBuff.append("      <!-- /WSLET -->" + PTUtility.Line_Separator);
      fBuff.append("    </TD>" + PTUtility.Line_Separator);
      fBuff.append("  </TR>" + PTUtility.Line_Separator);
      fBuff.append("</TABLE>" + PTUtility.Line_Separator);
    }

    // This table is always opened and closed, so with every USE_* flag off it is written with no
    // rows.
    fBuff.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>"
        + PTUtility.Line_Separator);

    // -----------------------------------------------------------------------

    if (csReportMgr.getNodeAttributeBool(template, "USE_TITLE",
        "HEADER_TEMPLATE")) {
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
      // Unlike the other header rows, this label is followed by a colon before the space.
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
    // The OFFLINE_DATABASES block is written whatever the template flags say.
    fBuff.append("<!-- PARAM NAME=OFFLINE_DATABASES -->" + PTUtility.Line_Separator);
    fBuff.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

    // -----------------------------------------------------------------------

    fBuff.append("<BR>" + PTUtility.Line_Separator);

    //
    //Write metric summary.
    //

    //Get array of metric operations
    eles = csReportMgr.getReportMetrics(template, "HEADER_TEMPLATE");
    // A null or empty metric array writes no summary table, and the BR that follows the table is
    // skipped with it.
    if ((eles != null) && (eles.length > 0)) {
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

      // The length is read once; eles is not changed inside the loop.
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

        // Each metric produces one row of two 50% cells: the label right-aligned on the left, the
        // WSLET value left-aligned on the right.
        fBuff.append("         <TD WIDTH='50%' ALIGN=right VALIGN=center>" + PTUtility.Line_Separator);

        // With a border, the cell edges separate label from value, so the colon and space are
        // added only in the borderless layout.
        if (bUseBorder) {
          fBuff.append("           <B>" + strLabel + "</B>" + PTUtility.Line_Separator);
        } else {
          fBuff.append("           <B>" + strLabel + ":&nbsp;</B>" + PTUtility.Line_Separator);
        }

        fBuff.append("         </TD>" + PTUtility.Line_Separator);
        fBuff.append("         <TD WIDTH='50%' ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
        fBuff.append("           <!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
        // The first PARAM is named by the metric's NAME attribute and carries ATTRIBUTE_DATA as
        // its value. The second is named by the TYPE attribute and has no value.
        fBuff.append("           <!-- PARAM NAME=" + name + " VALUE=\"" +
            AttrData + "\" -->" + PTUtility.Line_Separator);
        fBuff.append("           <!-- PARAM NAME=" + type + " -->" + PTUtility.Line_Separator);

        // Optional from-date for date metrics.
        if ((FromDateData != null) && (FromDateData.length() > 0)) {
          // Written only for a non-empty FROM_DATE_DATA. Unlike REPORT_ATTR_VALUE, no empty
          // placeholder is emitted, so the block simply lacks this parameter.
          fBuff.append("           <!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" + FromDateData + "\" -->" + PTUtility.Line_Separator);
        }

        // REPORT_ATTR_VALUE is written for every metric. A null or empty VALUE attribute becomes
        // an empty quoted value rather than dropping the line.
        if ((attrvalue != null) && (attrvalue.length() > 0)) {
          fBuff.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" + attrvalue + "\" -->" + PTUtility.Line_Separator);
        } else {
          fBuff.append("           <!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->" + PTUtility.Line_Separator);
        }

        // A negative DATA_TYPE omits REPORT_DATATYPE; zero is passed to getDataType like any other
        // code.
        if (iDataType >= 0) {
          fBuff.append("           <!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" +
              csReportMgr.getDataType(iDataType) + "\" -->" +
              PTUtility.Line_Separator);
        }

        // Same rule for DATE_UNIT: only a negative value omits REPORT_DATE_UNITS, and zero is
        // still written.
        if (iDataUnit >= 0) {
          fBuff.append("           <!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\"" +
              csReportMgr.getDateUnit(iDataUnit) + "\" -->" +
              PTUtility.Line_Separator);
        }

        fBuff.append("           <!-- /WSLET -->" + PTUtility.Line_Separator);
        fBuff.append("         </TD>" + PTUtility.Line_Separator);
        fBuff.append("        </TR>" + PTUtility.Line_Separator);

      }

      // Closes, innermost first, the inner table, the cell and row holding it, and the outer
      // summary table opened above the loop.
      fBuff.append("      </TABLE>" + PTUtility.Line_Separator);
      fBuff.append("    </TD>" + PTUtility.Line_Separator);
      fBuff.append("  </TR>" + PTUtility.Line_Separator);
      fBuff.append("</TABLE>" + PTUtility.Line_Separator);
      fBuff.append("<BR>" + PTUtility.Line_Separator);
    }

    // Column style is chosen only when STYLE equals "Column" exactly, case included. In that style
    // only the heading row is written, and the TABLE opened below is left open after it, so
    // whatever is appended to the report file afterwards falls inside it.
    if (bVertical) {
      Node[] Elements = null;

      //Get main report attributes
      Elements = csReportMgr.getMainReportAttributes(doc);
      // When no main report attributes are returned, neither the table nor the heading row is
      // written.
      if (Elements != null) {
        // SortPosition is instance state, set just before Arrays.sort uses this object as its
        // Comparator. Two threads calling this method on one instance would share the flag during
        // the sort.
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

        for (int k = 0, i = Elements.length; k < i; k++) {
          String ObjName = csReportMgr.getNodeAttribute(Elements[k], "NAME", "ATTRIBUTES");

          fBuff.append(
              "    <TH ALIGN=left VALIGN=center>" + PTUtility.Line_Separator);
          fBuff.append("      <!-- WSLET CODE=PTString -->" + PTUtility.Line_Separator);
          // Each sorted attribute becomes one TH holding a PTString block whose CCM_STRING value
          // is that attribute's NAME.
          fBuff.append("      <!-- PARAM NAME=CCM_STRING VALUE=" + ObjName +
              " -->" + PTUtility.Line_Separator);
          fBuff.append("      <!-- /WSLET -->" + PTUtility.Line_Separator);
          fBuff.append("    </TH>" + PTUtility.Line_Separator);
        }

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

}
