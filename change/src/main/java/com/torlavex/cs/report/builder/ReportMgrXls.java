/*
 * Generates the Excel-oriented HTML template fragments for one report definition and writes each
 * fragment to its own file. Every Create method follows the same path. It resolves the reports
 * package directory, takes its template nodes from the report DOM through the ReportMgr given to
 * the constructor, and throws a localized Exception if a required template is absent. It then
 * builds text with WSLET comment placeholders and writes it to that directory plus reportName. The
 * class is also its own Comparator, ordering attribute nodes by position before the header and
 * attribute fragments lay them out.
 */
package com.torlavex.cs.report.builder;

import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.PTUtility;

import java.util.Arrays;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** The ReportMgrXls builds the report template files.
 *  The files it generates are optimized for Microsoft Excel output.
 */
public class ReportMgrXls implements Comparator, ReportMgrInterface
{
    /**
     * Selects the attribute compare reads: SORT_POSITION when true, DISPLAY_POSITION when false.
     * Both sorts in this class set it to false just before Arrays.sort, so the value is carried
     * from the calling method into compare for the length of one sort.
     */
    private boolean SortPosition = false;
    /**
     * Helper for every node and attribute lookup in the report DOM; compare and all Create methods
     * call it directly, so it must be non-null before any of them runs.
     */
    private com.torlavex.cs.report.builder.ReportMgr csReportMgr = null;

	/**
	 * Orders two attribute Nodes by the integer in their position attribute, for Arrays.sort over
	 * the arrays from getMainReportAttributes. Valid positions compare as numbers, so "10" sorts
	 * after "9" rather than before it as plain text would. Arrays.sort on objects is stable, so
	 * nodes with equal valid positions also stay in their incoming order.
	 */
	public int compare(Object first, Object second)
	{
		String ap = null;
		String bp = null;

		if (SortPosition) {
			ap = csReportMgr.getNodeAttribute((Node)first,"SORT_POSITION","ATTRIBUTES");
			bp = csReportMgr.getNodeAttribute((Node)second,"SORT_POSITION","ATTRIBUTES");
		}
		else {
			ap = csReportMgr.getNodeAttribute((Node)first,"DISPLAY_POSITION","ATTRIBUTES");
			bp = csReportMgr.getNodeAttribute((Node)second,"DISPLAY_POSITION","ATTRIBUTES");
		}

		// A missing or empty position, or any text Integer.parseInt rejects, such as " 3" or "3a",
		// sorts before every valid position, as in the other report formats. Such attributes
		// compare equal to each other, so they keep their document order.
		ap = validPosition(ap);
		bp = validPosition(bp);
		if (ap == null || bp == null) {
			// Worked through: a first side that is invalid and a second side of "2" give 0 - 1 =
			// -1, so the invalid one goes first. "2" against an invalid side gives 1 - 0 = 1, and
			// two invalid sides give 1 - 1 = 0. Only pairs where both texts parsed go on to the
			// numeric comparison below.
			return (bp == null ? 1 : 0) - (ap == null ? 1 : 0);
		}

		if (ap.length() == 0 || bp.length() == 0) {
			return -1;
		}

		try {
			// Both texts were already accepted by Integer.parseInt in validPosition. For example
			// "3" against "12" gives 3 < 12 and returns -1, while "+5" against "5" both parse to 5
			// and return 0.
			int api = Integer.parseInt(ap);
			int bpi = Integer.parseInt(bp);
			if (api == bpi) {
				return 0;
			}
			else if (api < bpi) {
				return -1;
			}
			else if (api > bpi)	{
				return 1;
			}
			else {
				return -1;
			}
		}
		catch (Exception e) {
			return -1;
		}
	}


	/**
	 * Returns the position text when Integer.parseInt accepts it, otherwise null.
	 */
	private String validPosition(String p)
	{
		// Null and empty are rejected here without calling Integer.parseInt, which throws
		// NumberFormatException for both.
		if (p == null || p.length() == 0) {
			return null;
		}
		try {
			// The parsed number is discarded; only whether parsing succeeds matters, and the
			// original text is returned for compare to parse again. Text outside the int range,
			// such as "99999999999", fails here and counts as an invalid position.
			Integer.parseInt(p);
			return p;
		}
		catch (NumberFormatException e) {
			return null;
		}
	}


	/**
	 * Returns false for every argument, this object included.
	 */
	public boolean equals(Object obj)
	{
		return false;
	}


	/**
	 * The same hash for every instance.
	 */
	public int hashCode()
	{
		return 0;
	}


	// constructor
    public ReportMgrXls(com.torlavex.cs.report.builder.ReportMgr csReportMgr)
    {
        // The reference is stored as given; the caller and this object share the same ReportMgr.
        this.csReportMgr = csReportMgr;
    }

    /** Builds the supporting html that will be contained inside the main report.
    *  @param Document aReport - the report document for this report's definition
    *  @param String reportName - the name of this report
    *  @returns N/A
    */
    public void CreateMainReport(Document aReport, String reportName) throws Exception
    {
        // Only the USE_BORDER flag of ATTR_TEMPLATE is read here; the USE_HEADER, USE_ATTR and
        // USE_FOOTER switches come from the main report node itself.
        Node aMainNode = null,aTmpl = null;
        StringBuilder file = new StringBuilder("");
        // Target directory for the fragment. The output path is this string with reportName
        // appended and nothing between them.
        String buildRpt = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false);
        if (buildRpt == null)
        {
            // A null directory stops the build before any template is read or anything is written;
            // the message argument comes from a second call to the same path builder.
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false)));
        }

        aMainNode = csReportMgr.getMainReportNode(aReport);
        // A missing ATTR_TEMPLATE aborts here, before any text is built or any file is written.
        aTmpl = csReportMgr.getNodeObjectWithin(aMainNode,"ATTR_TEMPLATE","MAIN_REPORT");
        if (aTmpl == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));
        }

        // Picks BORDER=1 or BORDER=0 for the table this method opens when no header placeholder is
        // used.
        boolean useBorder = csReportMgr.getNodeAttributeBool(aTmpl,"USE_BORDER","ATTR_TEMPLATE");
        // Every Create method begins its text with this same marker comment naming the output
        // file, and several write nothing else.
        file.append("<!-- Report File: "+reportName+" -->");
        file.append(PTUtility.Line_Separator);
        file.append(PTUtility.Line_Separator);
        file.append("<HTML>"+PTUtility.Line_Separator);
        file.append("  <HEAD>"+PTUtility.Line_Separator);
        file.append(PTUtility.getMetaDataContentType()+PTUtility.Line_Separator);
        file.append("    <TITLE>"+PTUtility.Line_Separator);
        // The title text is not known at build time; only a PTLoadData placeholder for the window
        // label is written.
        file.append("      <!-- WSLET CODE=PTLoadData -->"+PTUtility.Line_Separator);
        file.append("      <!-- PARAM NAME=CCM_WINDOW_LABEL -->"+PTUtility.Line_Separator);
        file.append("      <!-- /WSLET -->"+PTUtility.Line_Separator);
        file.append("    </TITLE>"+PTUtility.Line_Separator);
        file.append("    <STYLE TYPE='text/css'>"+PTUtility.Line_Separator);
        file.append("      <!--"+PTUtility.Line_Separator);
        // The stylesheet include and the br rule below share one HTML comment wrapper inside
        // STYLE, so both end up in the same style block.
        file.append("      <!-- WSLET CODE=PTInclude -->"+PTUtility.Line_Separator);
        file.append("      <!-- PARAM NAME=styles/report.css -->"+PTUtility.Line_Separator);
        file.append("      <!-- /WSLET -->"+PTUtility.Line_Separator);
        file.append("      br"+PTUtility.Line_Separator);
        file.append("      {"+PTUtility.Line_Separator);
        // Excel's mso-data-placement rule on br keeps a line break inside one cell instead of
        // spreading the text over new rows.
        file.append("      \tmso-data-placement: same-cell;"+PTUtility.Line_Separator);
        file.append("      }"+PTUtility.Line_Separator);
        file.append("      -->"+PTUtility.Line_Separator);
        file.append("    </STYLE>"+PTUtility.Line_Separator);
        file.append("  </HEAD>"+PTUtility.Line_Separator);
        file.append("  <BODY>"+PTUtility.Line_Separator);
        file.append(PTUtility.Line_Separator);

		// With USE_HEADER the header placeholder is written and no TABLE tag is opened here;
		// otherwise a table is opened directly with the chosen border. The </TABLE> after the
		// attributes section is written in both cases. In the Column style, CreateMainReportHdr's
		// own output ends with a TABLE and heading row left open.
		if (csReportMgr.getMainReportAttributeBool(aReport,"USE_HEADER")) {
			file.append(PTUtility.Line_Separator);
			file.append("     <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
			file.append("     <!-- PARAM NAME=REPORT_HEADER -->"+PTUtility.Line_Separator);
			file.append("     <!-- /WSLET -->"+PTUtility.Line_Separator);
		}
		else {
	        file.append(PTUtility.Line_Separator);
        	if (useBorder == true) {
        		file.append("     <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>"+PTUtility.Line_Separator);
			}
			else {
				file.append("     <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>"+PTUtility.Line_Separator);
			}
		}
		
		// The attribute placeholder sits between the table start and the </TABLE> below.
		// CreateMainReportAttr's Column-style output is a bare TR row with no table of its own.
		if (csReportMgr.getMainReportAttributeBool(aReport,"USE_ATTR")) {
			file.append(PTUtility.Line_Separator);
			file.append("     <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
			file.append("     <!-- PARAM NAME=REPORT_ATTRS -->"+PTUtility.Line_Separator);
			file.append("     <!-- /WSLET -->"+PTUtility.Line_Separator);
		}
        // Written whatever the header and attribute flags are.
        file.append(PTUtility.Line_Separator);
        file.append("     </TABLE>");
        file.append(PTUtility.Line_Separator);

		// The footer placeholder follows the closed table. In the Column style,
		// CreateMainReportFtr's own output also begins with a </TABLE>.
		if (csReportMgr.getMainReportAttributeBool(aReport,"USE_FOOTER")) {
			file.append(PTUtility.Line_Separator);
			file.append("     <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
			file.append("     <!-- PARAM NAME=REPORT_FOOTER -->"+PTUtility.Line_Separator);
			file.append("     <!-- /WSLET -->"+PTUtility.Line_Separator);
		}
        file.append(PTUtility.Line_Separator);
        file.append("  </BODY>"+PTUtility.Line_Separator);
        file.append("</HTML>"+PTUtility.Line_Separator);

        // WriteFile signals failure by returning false, which is turned into an exception naming
        // the full path; every Create method ends its work with this same check.
        if (!PackageInstaller.WriteFile(buildRpt+reportName,file.toString()))
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076",buildRpt+reportName));
        }
    }

    /** Builds the supporting html that will be used inside the main report.
    *  @param Document aReport - the report document for this report's definitions
    *  @param String reportName - the name of this report
    *  @returns N/A
    */
    public void CreateMainReportHdr(Document aReport, String reportName) throws Exception
    {
        Node aNode = null,aTmpl = null;
        StringBuilder file = new StringBuilder("");
        String buildRpt = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false);
        if (buildRpt == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false)));
        }

        // Two templates are required: HEADER_TEMPLATE supplies the row flags and ATTR_TEMPLATE
        // supplies the border setting. Either one missing aborts before any output.
        aNode = csReportMgr.getMainReportNode(aReport);
        aTmpl = csReportMgr.getNodeObjectWithin(aNode,"HEADER_TEMPLATE","MAIN_REPORT");
        if (aTmpl == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0077"));
        }

        Node aNodeAttr = csReportMgr.getNodeObjectWithin(aNode,"ATTR_TEMPLATE","MAIN_REPORT");
        if (aNodeAttr == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));
        }

        // The border flag is used only by the Column-style heading table further down, not by the
        // summary table.
        boolean useBorder = csReportMgr.getNodeAttributeBool(aNodeAttr,"USE_BORDER","ATTR_TEMPLATE");
        file.append("<!-- Report File: "+reportName+" -->");
        file.append(PTUtility.Line_Separator);
        file.append(PTUtility.Line_Separator);
        // The summary rows always use a borderless table, whatever USE_BORDER says.
        file.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>"+PTUtility.Line_Separator);
        // Each of the six flags adds one two-cell row: a localized bold label in a 20%
        // right-aligned cell, and a blue bold PTReport placeholder for the value. A flag that is
        // off adds nothing, and with all six off the summary table is empty.
        if (csReportMgr.getNodeAttributeBool(aTmpl,"USE_TITLE","HEADER_TEMPLATE")==true) {
	        file.append("  <TR>"+PTUtility.Line_Separator);
    	    file.append("    <TD WIDTH='20%' ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.getSystemData().getResourceString("lbl00082")+"&nbsp;</B>"+PTUtility.Line_Separator);
	        file.append("    </TD>"+PTUtility.Line_Separator);
    	    file.append("    <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.Line_Separator);
	        file.append("        <FONT COLOR=blue>"+PTUtility.Line_Separator);
    	    file.append("          <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
        	file.append("          <!-- PARAM NAME=REPORT_TITLE -->"+PTUtility.Line_Separator);
	        file.append("          <!-- /WSLET -->"+PTUtility.Line_Separator);
    	    file.append("        </FONT>"+PTUtility.Line_Separator);
        	file.append("      </B>"+PTUtility.Line_Separator);
	        file.append("  \t </TD>"+PTUtility.Line_Separator);
    	    file.append("  </TR>"+PTUtility.Line_Separator);
		}

        // Same row shape as the title row, with the count placeholder.
        if (csReportMgr.getNodeAttributeBool(aTmpl,"USE_COUNT","HEADER_TEMPLATE")==true) {
	        file.append("  <TR>"+PTUtility.Line_Separator);
    	    file.append("    <TD WIDTH='20%' ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.getSystemData().getResourceString("lbl00149")+"&nbsp;</B>"+PTUtility.Line_Separator);
	        file.append("    </TD>"+PTUtility.Line_Separator);
    	    file.append("    <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.Line_Separator);
	        file.append("        <FONT COLOR=blue>"+PTUtility.Line_Separator);
    	    file.append("          <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
        	file.append("          <!-- PARAM NAME=REPORT_COUNT -->"+PTUtility.Line_Separator);
	        file.append("          <!-- /WSLET -->"+PTUtility.Line_Separator);
    	    file.append("        </FONT>"+PTUtility.Line_Separator);
        	file.append("      </B>"+PTUtility.Line_Separator);
	        file.append("  \t </TD>"+PTUtility.Line_Separator);
    	    file.append("  </TR>"+PTUtility.Line_Separator);
		}

        // Same row shape, with the date placeholder.
        if (csReportMgr.getNodeAttributeBool(aTmpl,"USE_DATE","HEADER_TEMPLATE")==true) {
	        file.append("  <TR>"+PTUtility.Line_Separator);
    	    file.append("    <TD WIDTH='20%' ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.getSystemData().getResourceString("lbl00143")+"&nbsp;</B>"+PTUtility.Line_Separator);
	        file.append("    </TD>"+PTUtility.Line_Separator);
    	    file.append("    <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.Line_Separator);
	        file.append("        <FONT COLOR=blue>"+PTUtility.Line_Separator);
    	    file.append("          <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
        	file.append("          <!-- PARAM NAME=REPORT_DATE -->"+PTUtility.Line_Separator);
	        file.append("          <!-- /WSLET -->"+PTUtility.Line_Separator);
    	    file.append("        </FONT>"+PTUtility.Line_Separator);
        	file.append("      </B>"+PTUtility.Line_Separator);
	        file.append("  \t </TD>"+PTUtility.Line_Separator);
    	    file.append("  </TR>"+PTUtility.Line_Separator);
		}

        // Same row shape, with the report name placeholder.
        if (csReportMgr.getNodeAttributeBool(aTmpl,"USE_REPORT_NAME","HEADER_TEMPLATE")==true) {
	        file.append("  <TR>"+PTUtility.Line_Separator);
    	    file.append("    <TD WIDTH='20%' ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.getSystemData().getResourceString("lbl00147")+"&nbsp;</B>"+PTUtility.Line_Separator);
	        file.append("    </TD>"+PTUtility.Line_Separator);
    	    file.append("    <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.Line_Separator);
	        file.append("        <FONT COLOR=blue>"+PTUtility.Line_Separator);
    	    file.append("          <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
        	file.append("          <!-- PARAM NAME=REPORT_REPORTNAME -->"+PTUtility.Line_Separator);
	        file.append("          <!-- /WSLET -->"+PTUtility.Line_Separator);
    	    file.append("        </FONT>"+PTUtility.Line_Separator);
        	file.append("      </B>"+PTUtility.Line_Separator);
	        file.append("  \t </TD>"+PTUtility.Line_Separator);
    	    file.append("  </TR>"+PTUtility.Line_Separator);
		}

        // Same row shape, with the query name placeholder.
        if (csReportMgr.getNodeAttributeBool(aTmpl,"USE_QUERY_NAME","HEADER_TEMPLATE")==true) {
	        file.append("  <TR>"+PTUtility.Line_Separator);
    	    file.append("    <TD WIDTH='20%' ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.getSystemData().getResourceString("lbl00148")+"&nbsp;</B>"+PTUtility.Line_Separator);
	        file.append("    </TD>"+PTUtility.Line_Separator);
    	    file.append("    <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.Line_Separator);
	        file.append("        <FONT COLOR=blue>"+PTUtility.Line_Separator);
    	    file.append("          <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
        	file.append("          <!-- PARAM NAME=REPORT_QUERYNAME -->"+PTUtility.Line_Separator);
	        file.append("          <!-- /WSLET -->"+PTUtility.Line_Separator);
    	    file.append("        </FONT>"+PTUtility.Line_Separator);
        	file.append("      </B>"+PTUtility.Line_Separator);
	        file.append("  \t </TD>"+PTUtility.Line_Separator);
    	    file.append("  </TR>"+PTUtility.Line_Separator);
		}

        if (csReportMgr.getNodeAttributeBool(aTmpl,"USE_QUERY_STRING","HEADER_TEMPLATE")==true) {
	        file.append("  <TR>"+PTUtility.Line_Separator);
    	    file.append("    <TD WIDTH='20%' ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);
        	// This label gets ":" added in code before the space; the other five labels get only
        	// the &nbsp;.
        	file.append("      <B>"+PTUtility.getSystemData().getResourceString("lbl00169")+":&nbsp;</B>"+PTUtility.Line_Separator);
	        file.append("    </TD>"+PTUtility.Line_Separator);
    	    file.append("    <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.Line_Separator);
	        file.append("        <FONT COLOR=blue>"+PTUtility.Line_Separator);
    	    file.append("          <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
        	file.append("          <!-- PARAM NAME=REPORT_QUERYSTRING -->"+PTUtility.Line_Separator);
	        file.append("          <!-- /WSLET -->"+PTUtility.Line_Separator);
    	    file.append("        </FONT>"+PTUtility.Line_Separator);
        	file.append("      </B>"+PTUtility.Line_Separator);
	        file.append("  \t </TD>"+PTUtility.Line_Separator);
    	    file.append("  </TR>"+PTUtility.Line_Separator);
		}

        file.append("</TABLE>"+PTUtility.Line_Separator);
        // The BR separates the summary table from the Column-style heading table that may follow.
        file.append("<BR>"+PTUtility.Line_Separator);

        // The comparison is exact and case-sensitive: only "Column" selects column layout, and any
        // other value leaves the file with just the summary table.
        String style = csReportMgr.getMainReportAttributeValue(aReport,"STYLE");

        if (style.equals("Column"))
        {
            // A null attribute array skips the heading table entirely, leaving only the summary
            // table in the file.
            Node [] reportAttributes = csReportMgr.getMainReportAttributes(aReport);
            if (reportAttributes != null)
            {
     			// Reset first so compare orders by DISPLAY_POSITION. The sort reorders the array
     			// in place, and the same sort is applied in CreateMainReportAttr, so each heading
     			// cell lines up by index with the data cell written there.
     			SortPosition = false;
	    		Arrays.sort(reportAttributes,this);

        		// The heading table's border follows ATTR_TEMPLATE's USE_BORDER, the same flag the
        		// attribute fragment uses.
        		if (useBorder == true) {
	            	file.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>"+PTUtility.Line_Separator);
				}
				else {
					file.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>"+PTUtility.Line_Separator);
				}

                // The heading row is closed below, but the TABLE opened above is not closed in
                // this file.
                file.append("  <TR BGCOLOR='lightgrey'>"+PTUtility.Line_Separator);

                int attrCount = reportAttributes.length;
                String attribute = null;
                // One heading cell per attribute in sorted order. For example, three attributes
                // produce three TH cells, matching the three TD cells of the Column-style data
                // row.
                for (int i = 0;i < attrCount;i++)
                {
                    attribute = csReportMgr.getNodeAttribute(reportAttributes[i],"NAME","ATTRIBUTES");
                    file.append("    <TH ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
                    file.append("      <!-- WSLET CODE=PTString -->"+PTUtility.Line_Separator);
                    // The heading cell holds a PTString placeholder keyed by the attribute's NAME;
                    // no data placeholder is written here. Names such as "{LINE}" are passed
                    // through the same way.
                    file.append("      <!-- PARAM NAME=CCM_STRING VALUE="+attribute+" -->"+PTUtility.Line_Separator);
                    file.append("      <!-- /WSLET -->"+PTUtility.Line_Separator);
                    file.append("    </TH>"+PTUtility.Line_Separator);
                }

                file.append("  </TR>"+PTUtility.Line_Separator);
            }
        }

        if (!PackageInstaller.WriteFile(buildRpt+reportName,file.toString()))
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076",buildRpt+reportName));
        }
    }

    /** Builds the supporting html that will be contained inside the main report.
    *  @param Document aReport - the report document for this report's definition
    *  @param String reportName - the name of this report
    *  @returns N/A
    */
    public void CreateMainReportAttr(Document aReport, String reportName) throws Exception
    {
        Node aMainNode = null,aTmpl = null;
        StringBuilder file = new StringBuilder("");
        String buildRpt = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false);
        if (buildRpt == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false)));
        }

        aMainNode = csReportMgr.getMainReportNode(aReport);
        // ATTR_TEMPLATE supplies the column count, the border flag and the run-report list used
        // below.
        aTmpl = csReportMgr.getNodeObjectWithin(aMainNode,"ATTR_TEMPLATE","MAIN_REPORT");
        if (aTmpl == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));
        }

        // The match is exact and case-sensitive; any value other than "Column" selects the row
        // layout.
        String style = csReportMgr.getMainReportAttributeValue(aReport,"STYLE");
        boolean columnStyle = false;
        if (style.equals("Column"))
            columnStyle = true;

        // Read before the column setup; a null result leads to the early return below.
        Node [] reportAttributes = csReportMgr.getMainReportAttributes(aReport);
        int colSpan = csReportMgr.getNodeAttributeNumber(aTmpl,"COLUMN_COUNT","ATTR_TEMPLATE");
        // COLUMN_COUNT is the number of label/value pairs per row in the row layout; zero or a
        // negative value falls back to 2 pairs.
        if (colSpan <= 0)
        {
            colSpan = 2;
        }

        // The width strings are inserted between "<TD" and "ALIGN", so their leading and trailing
        // spaces keep the tag well formed; a lone " " gives "<TD ALIGN=...". Per pair, the widths
        // make a full row add up to the page: 1 pair gives 15+85=100, 2 pairs give 2×(15+35)=100,
        // 3 pairs give 3×(14+19)=99, and 4 pairs give 4×(10+15)=100 percent. Counts above 4 keep
        // the single spaces, so those cells carry no WIDTH at all.
        String widthLabel = " ";
        String widthData = " ";
        if (colSpan == 1)
        {
            widthLabel = " WIDTH='15%' ";
            widthData = " WIDTH='85%' ";
        }
        else
        if (colSpan == 2)
        {
            widthLabel = " WIDTH='15%' ";
            widthData = " WIDTH='35%' ";
        }
        else
        if (colSpan == 3)
        {
            widthLabel = " WIDTH='14%' ";
            widthData = " WIDTH='19%' ";
        }
        else
        if (colSpan == 4)
        {
            widthLabel = " WIDTH='10%' ";
            widthData = " WIDTH='15%' ";
        }

        file.append("<!-- Report File: "+reportName+" -->");
        file.append(PTUtility.Line_Separator);
        file.append(PTUtility.Line_Separator);
        // Only a null array takes this path: the file gets just the marker comment, and the
        // run-report section below is not reached. An empty non-null array continues and produces
        // an empty table or an empty row.
        if (reportAttributes == null)
        {
            if (!PackageInstaller.WriteFile(buildRpt+reportName,file.toString()))
            {
                throw new Exception(PTUtility.getSystemData().getResourceString("java0076",buildRpt+reportName));
            }

            return;
        }

     	// Same reset and DISPLAY_POSITION sort as in CreateMainReportHdr, so cell order matches
     	// the heading order.
     	SortPosition = false;
	   	Arrays.sort(reportAttributes,this);

        int index = 0;
        String attribute = null;
        boolean isSpan = false;
        // Besides the table border, this flag controls the ":&nbsp;" after labels and the
        // transition log layout in getAttributeData.
        boolean useBorder = csReportMgr.getNodeAttributeBool(aTmpl,"USE_BORDER","ATTR_TEMPLATE");
        // The row layout opens and closes its own table. The Column layout writes only a TR and
        // leaves the surrounding table to other output, such as the open heading table from
        // CreateMainReportHdr.
        if (columnStyle == false)
        {
       		if (useBorder == true) {
	        	file.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>"+PTUtility.Line_Separator);
			}
			else {
				file.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>"+PTUtility.Line_Separator);
			}
        }
        else
        {
            file.append("<TR>"+PTUtility.Line_Separator);
        }

        // TYPE only selects the default query for the embedded sub-reports below.
        String reportType = csReportMgr.getMainReportAttributeValue(aReport,"TYPE");
        int attrCount = reportAttributes.length;
        // In the row layout i is also advanced inside the pair loop, so one outer pass can use up
        // to colSpan attributes. It can also step back one, so the next outer pass starts on an
        // attribute that needs a row of its own.
        for (int i = 0;i < attrCount;i++)
        {
            attribute = csReportMgr.getNodeAttribute(reportAttributes[i],"NAME","ATTRIBUTES");
            // Column layout writes one TD per attribute in sorted order. {LINE} and {BLANK} both
            // yield an empty cell, so the cell count still equals the number of heading cells.
            if (columnStyle == true)
            {
                if (attribute.equals("{LINE}"))
                {
                    file.append("    <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
                    file.append("      &nbsp;"+PTUtility.Line_Separator);
                    file.append("    </TD>"+PTUtility.Line_Separator);
                }
                else
                if (attribute.equals("{BLANK}"))
                {
                    file.append("    <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
                    file.append("      &nbsp;"+PTUtility.Line_Separator);
                    file.append("    </TD>"+PTUtility.Line_Separator);
                }
                else
                {
                    // In a Column-style cell only the value is written; the attribute's label is
                    // in the heading row.
                    file.append("    <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
                    file.append(getAttributeData(attribute,useBorder));
                    file.append("    </TD>"+PTUtility.Line_Separator);
                }
            }
            else
            {
                // SPAN marks an attribute that takes a full row: a label cell plus one value cell
                // stretched over the rest of the columns.
                isSpan = csReportMgr.getNodeAttributeBool(reportAttributes[i],"SPAN","ATTRIBUTES");
                // Each branch below writes the matching </TR> itself.
                file.append("  <TR>"+PTUtility.Line_Separator);
                if (attribute.equals("{LINE}"))
                {
                    // A line separator spans all 2×colSpan cells, for example COLSPAN=4 with the
                    // default 2 pairs.
                    file.append("    <TD COLSPAN="+Integer.toString(colSpan*2)+" ALIGN=center VALIGN=center>"+PTUtility.Line_Separator);
                    file.append("      <HR>"+PTUtility.Line_Separator);
                    file.append("    </TD>"+PTUtility.Line_Separator);
                    file.append("  </TR>"+PTUtility.Line_Separator);
                }
                else
                if (isSpan == false)
                {
                    // Fills one row with exactly colSpan label/value pairs. Trace with colSpan=2
                    // and attributes a, b, c(SPAN), d: the pass at i=0 writes a, moves i to 1,
                    // writes b and leaves i at 1. The outer loop then reaches c, which takes the
                    // span branch. The pass at i=3 writes d, i becomes 4, and the second pair is
                    // padded with blanks because no attribute remains.
                    for (int ii = 0;ii < colSpan;ii++)
                    {
                        if (i < reportAttributes.length)
                        {
                            if ((isSpan == true) || (attribute.equals("{LINE}")))
                            {
                                // step back so the outer loop handles this attribute on its own row
                                i--;
                                // Pads from the current pair to the end of the row, so the row
                                // keeps colSpan pairs. For example, with colSpan=3 and a span
                                // attribute met at ii=1, two blank pairs are written.
                                for (;ii < colSpan;ii++)
                                {
                                    file.append("    <TD"+widthLabel+"ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);
                                    file.append("      &nbsp;"+PTUtility.Line_Separator);
                                    file.append("    </TD>"+PTUtility.Line_Separator);
                                    file.append("    <TD"+widthData+"ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
                                    file.append("      &nbsp;"+PTUtility.Line_Separator);
                                    file.append("    </TD>"+PTUtility.Line_Separator);
                                }

                                // Leaving the pair loop here still writes the </TR> below, so the
                                // padded row is closed before the outer loop revisits the span or
                                // line attribute.
                                break;
                            }
                            else
                            if (attribute.equals("{BLANK}"))
                            {
                                // {BLANK} keeps its slot in the grid but writes an empty label
                                // cell and an empty value cell.
                                file.append("    <TD"+widthLabel+"ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);
                                file.append("      &nbsp;"+PTUtility.Line_Separator);
                                file.append("    </TD>"+PTUtility.Line_Separator);
                                file.append("    <TD"+widthData+"ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
                                file.append("      &nbsp;"+PTUtility.Line_Separator);
                                file.append("    </TD>"+PTUtility.Line_Separator);
                            }
                            else
                            {
                                // The label is a PTString placeholder keyed by the attribute NAME;
                                // the value cell comes from getAttributeData.
                                file.append("    <TD"+widthLabel+"ALIGN=right VALIGN=top>"+PTUtility.Line_Separator);
                                file.append("      <B>"+PTUtility.Line_Separator);
                                file.append("      <!-- WSLET CODE=PTString -->"+PTUtility.Line_Separator);
                                file.append("      <!-- PARAM NAME=CCM_STRING VALUE="+attribute+" -->"+PTUtility.Line_Separator);
           						// With a border the label stands alone in its cell. Without one,
           						// ":&nbsp;" is appended so the label and value read as a pair.
           						if (useBorder == true) {
                    				file.append("      <!-- /WSLET -->"+PTUtility.Line_Separator);
           						}
           						else {
	                				file.append("      <!-- /WSLET -->:&nbsp;"+PTUtility.Line_Separator);
           						}
                                file.append("      </B>"+PTUtility.Line_Separator);
                                file.append("    </TD>"+PTUtility.Line_Separator);
                                file.append("    <TD"+widthData+"ALIGN=left VALIGN=top>"+PTUtility.Line_Separator);
                                file.append(getAttributeData(attribute,useBorder));
                                file.append("    </TD>"+PTUtility.Line_Separator);
                            }

                            // On the last pair i is left alone, and the outer loop's i++ moves
                            // past it. Advancing here as well would skip one attribute.
                            if (ii != colSpan-1)
                            {
                                i++;
                            }

                            // Once i is past the end, attribute and isSpan keep their previous
                            // values. The range check at the top of the next pass sends that pass
                            // to the padding branch instead of reusing them.
                            if (i < reportAttributes.length)
                            {
                                attribute = csReportMgr.getNodeAttribute(reportAttributes[i],"NAME","ATTRIBUTES");
                                isSpan = csReportMgr.getNodeAttributeBool(reportAttributes[i],"SPAN","ATTRIBUTES");
                            }
                        }
                        else
                        {
                            // The row is padded with blank pairs once the attributes run out. For
                            // example, 5 attributes at colSpan=2 leave one blank pair in the third
                            // row.
                            file.append("    <TD"+widthLabel+"ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);
                            file.append("      &nbsp;"+PTUtility.Line_Separator);
                            file.append("    </TD>"+PTUtility.Line_Separator);
                            file.append("    <TD"+widthData+"ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
                            file.append("      &nbsp;"+PTUtility.Line_Separator);
                            file.append("    </TD>"+PTUtility.Line_Separator);
                        }
                    }

                    file.append("  </TR>"+PTUtility.Line_Separator);
                }
                else
                {
                    // Span rows use a label cell of widthLabel and a value cell with
                    // COLSPAN=2×colSpan−1, for example 3 with 2 pairs, so the row still totals
                    // 2×colSpan cells.
                    if (attribute.equals("{BLANK}"))
                    {
                        file.append("    <TD"+widthLabel+"ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);
                        file.append("      &nbsp;"+PTUtility.Line_Separator);
                        file.append("    </TD>"+PTUtility.Line_Separator);
                        file.append("    <TD COLSPAN="+Integer.toString((colSpan*2)-1)+" ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
                        file.append("      &nbsp;"+PTUtility.Line_Separator);
                        file.append("    </TD>"+PTUtility.Line_Separator);
                    }
                    else
                    {
                        // Same label markup and border-dependent colon as in the paired rows, so
                        // spanned and paired labels look alike.
                        file.append("    <TD"+widthLabel+"ALIGN=right VALIGN=top>"+PTUtility.Line_Separator);
                        file.append("      <B>"+PTUtility.Line_Separator);
                        file.append("      <!-- WSLET CODE=PTString -->"+PTUtility.Line_Separator);
                        file.append("      <!-- PARAM NAME=CCM_STRING VALUE="+attribute+" -->"+PTUtility.Line_Separator);
   					    if (useBorder == true) {
                    	    file.append("      <!-- /WSLET -->"+PTUtility.Line_Separator);
   					    }
   					    else {
		            	    file.append("      <!-- /WSLET -->:&nbsp;"+PTUtility.Line_Separator);
   					    }
                        file.append("      </B>"+PTUtility.Line_Separator);
                        file.append("    </TD>"+PTUtility.Line_Separator);
                        // The stretched value cell carries no WIDTH, so it takes whatever the
                        // label cell leaves.
                        file.append("    <TD COLSPAN="+Integer.toString((colSpan*2)-1)+" ALIGN=left VALIGN=top>"+PTUtility.Line_Separator);
                        file.append(getAttributeData(attribute,useBorder));
                        file.append("    </TD>"+PTUtility.Line_Separator);
                    }

                    file.append("  </TR>"+PTUtility.Line_Separator);
                }
            }
        }

        // Closes what was opened before the loop: TABLE in the row layout, TR in the Column
        // layout.
        if (columnStyle == false)
        {
            file.append("</TABLE>"+PTUtility.Line_Separator);
        }
        else
        {
            file.append("</TR>"+PTUtility.Line_Separator);
        }

        Node [] runReports = null;
        String reportName2;
        String condition;
        // Sub-reports to embed come from ATTR_TEMPLATE. Each entry with a non-empty
        // RUN_REPORT_NAME gets a small bordered table with a grey heading cell and a PTReport
        // inline-report placeholder; entries with a null or empty name are skipped.
        runReports = csReportMgr.getRunReports(aTmpl,"ATTR_TEMPLATE");
        if (runReports != null)
        {
            if (runReports.length > 0)
            {
                attrCount = runReports.length;
                for (int i = 0;i < attrCount;i++)
                {
                    reportName2 = csReportMgr.getNodeAttribute(runReports[i],"RUN_REPORT_NAME","ADDITIONAL_SUB_REPORT");
                    condition = csReportMgr.getNodeAttribute(runReports[i],"RUN_REPORT_QUERY","ADDITIONAL_SUB_REPORT");

                    if (reportName2 != null && reportName2.length() > 0)
                    {
                        // In the Column layout the embedded table gets its own row, with COLSPAN
                        // equal to the number of attributes; for example, five attribute cells
                        // give COLSPAN=5, so it spans the whole data row.
                        if (columnStyle == true)
                        {
                            file.append("<TR>"+PTUtility.Line_Separator);
                            file.append("<TD COLSPAN="+Integer.toString(reportAttributes.length)+" ALIGN=center VALIGN=center>"+PTUtility.Line_Separator);
                        }

                        // The embedded table always has BORDER=1, whatever USE_BORDER says.
                        file.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>"+PTUtility.Line_Separator);
                        file.append("  <TR>"+PTUtility.Line_Separator);
                        file.append("    <TD ALIGN=left VALIGN=center BGCOLOR='lightgrey'>"+PTUtility.Line_Separator);
                        file.append("      <B>"+reportName2+"</B>"+PTUtility.Line_Separator);
                        file.append("    </TD>"+PTUtility.Line_Separator);
                        file.append("  </TR>"+PTUtility.Line_Separator);
                        file.append("  <TR>"+PTUtility.Line_Separator);
                        file.append("    <TD ALIGN=center VALIGN=center>"+PTUtility.Line_Separator);
                        // The three known report types differ only in their default filter. When
                        // RUN_REPORT_QUERY is empty, the query compares one key field with the
                        // %-prefixed name of the same field: problem_number here, task_number and
                        // cvid in the branches below.
                        if (reportType.equals("CHANGE_REQUEST"))
                        {
                            file.append("      <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
                            file.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_REPORT VALUE=\""+reportName2+"\" -->"+PTUtility.Line_Separator);
                            if (condition != null && condition.length() > 0)
                            {
                                file.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\""+condition+"\" -->"+PTUtility.Line_Separator);
                            }
                            else
                            {
                                file.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"(problem_number='%problem_number')\" -->"+PTUtility.Line_Separator);
                            }

                            // The empty-result text is a localized string wrapped in italics; the
                            // no-main-report page name is written as a fixed value.
                            file.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_EMPTY_STRING VALUE=\"<I>"+PTUtility.getSystemData().getResourceString("java0012")+"</I>\" -->"+PTUtility.Line_Separator);
                            file.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_NO_MAIN VALUE=\"sub_report_no_main_rpt.html\" -->"+PTUtility.Line_Separator);
                            file.append("      <!-- /WSLET -->"+PTUtility.Line_Separator);
                        }
                        else
                        if (reportType.equals("TASK"))
                        {
                            file.append("      <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
                            file.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_REPORT VALUE=\""+reportName2+"\" -->"+PTUtility.Line_Separator);
                            if (condition != null && condition.length() > 0)
                            {
                                file.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\""+condition+"\" -->"+PTUtility.Line_Separator);
                            }
                            else
                            {
                                // Default filter for task reports, used when the entry has no
                                // query of its own.
                                file.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"(task_number='%task_number')\" -->"+PTUtility.Line_Separator);
                            }

                            file.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_EMPTY_STRING VALUE=\"<I>"+PTUtility.getSystemData().getResourceString("java0012")+"</I>\" -->"+PTUtility.Line_Separator);
                            file.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_NO_MAIN VALUE=\"sub_report_no_main_rpt.html\" -->"+PTUtility.Line_Separator);
                            file.append("      <!-- /WSLET -->"+PTUtility.Line_Separator);
                        }
                        else
                        if (reportType.equals("OBJECT"))
                        {
                            file.append("      <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
                            file.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_REPORT VALUE=\""+reportName2+"\" -->"+PTUtility.Line_Separator);
                            if (condition != null && condition.length() > 0)
                            {
                                file.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\""+condition+"\" -->"+PTUtility.Line_Separator);
                            }
                            else
                            {
                                // Default filter for object reports, used when the entry has no
                                // query of its own.
                                file.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"(cvid='%cvid')\" -->"+PTUtility.Line_Separator);
                            }

                            file.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_EMPTY_STRING VALUE=\"<I>"+PTUtility.getSystemData().getResourceString("java0012")+"</I>\" -->"+PTUtility.Line_Separator);
                            file.append("      <!-- PARAM NAME=INLINE_IMMEDIATE_NO_MAIN VALUE=\"sub_report_no_main_rpt.html\" -->"+PTUtility.Line_Separator);
                            file.append("      <!-- /WSLET -->"+PTUtility.Line_Separator);
                        }
                        else
                        {
                            // Any other TYPE throws, but only when an entry with a name is
                            // reached; with no such entries the type is never checked. The text
                            // built so far is dropped and no file is written.
                            throw new Exception(PTUtility.getSystemData().getResourceString("java0043",reportType));
                        }

                        file.append("    </TD>"+PTUtility.Line_Separator);
                        file.append("  </TR>"+PTUtility.Line_Separator);
                        file.append("</TABLE>"+PTUtility.Line_Separator);
                        // Closes the cell and row opened for the Column layout around the embedded
                        // table.
                        if (columnStyle == true)
                        {
                            file.append("</TD>"+PTUtility.Line_Separator);
                            file.append("</TR>"+PTUtility.Line_Separator);
                        }
                    }
                }
            }
        }

        // In the row layout a BR follows the table; the Column layout adds none, since its output
        // sits inside a table row.
        if (columnStyle == false)
        {
            file.append("<BR>"+PTUtility.Line_Separator);
        }

        // Reached by every path except the early return for a null attribute array and the
        // exception for an unknown report type.
        if (!PackageInstaller.WriteFile(buildRpt+reportName,file.toString()))
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076",buildRpt+reportName));
        }
    }

    /** Builds the supporting html that will be contained inside the main report.
    *  @param Document aReport - the report document for this report's definition
    *  @param String reportName - the name of this report
    *  @returns N/A
    */
    public void CreateMainReportImg(Document aReport, String reportName) throws Exception
    {
        Node aMainNode = null,aTmpl = null;
        StringBuilder file = new StringBuilder("");
        String buildRpt = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false);
        if (buildRpt == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false)));
        }

        aMainNode = csReportMgr.getMainReportNode(aReport);
        // The image fragment only requires IMAGE_TEMPLATE to exist; none of its values are read,
        // and the file receives only the marker comment.
        aTmpl = csReportMgr.getNodeObjectWithin(aMainNode,"IMAGE_TEMPLATE","MAIN_REPORT");
        if (aTmpl == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0078"));
        }

        file.append("<!-- Report File: "+reportName+" -->");
        file.append(PTUtility.Line_Separator);
        if (!PackageInstaller.WriteFile(buildRpt+reportName,file.toString()))
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076",buildRpt+reportName));
        }
    }

    /** Builds the supporting html that will be used by the main report.
    *  @param Document aReport - the report document for this report's definition
    *  @param String reportName - the name of this report
    *  @returns N/A
    */
    public void CreateMainReportGrp(Document aReport, String reportName) throws Exception
    {
        Node aMainNode = null,aTmpl = null;
        StringBuilder file = new StringBuilder("");
        String buildRpt = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false);
        if (buildRpt == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false)));
        }

        aMainNode = csReportMgr.getMainReportNode(aReport);
        // aTmpl is reused: it first holds GROUPING_TEMPLATE and is then replaced by ATTR_TEMPLATE.
        // Only their presence is checked, and the file receives only the marker comment.
        aTmpl = csReportMgr.getNodeObjectWithin(aMainNode,"GROUPING_TEMPLATE","MAIN_REPORT");
        if (aTmpl == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0081"));
        }

        aTmpl = csReportMgr.getNodeObjectWithin(aMainNode,"ATTR_TEMPLATE","MAIN_REPORT");
        if (aTmpl == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));
        }

        file.append("<!-- Report File: "+reportName+" -->");
        file.append(PTUtility.Line_Separator);
        if (!PackageInstaller.WriteFile(buildRpt+reportName,file.toString()))
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076",buildRpt+reportName));
        }
    }

    /** Builds the supporting html that will be contained inside the main report.
    *  @param Document aReport - the report document for this report's definition
    *  @param String reportName - the name of this report
    *  @returns N/A
    */
    public void CreateMainReportFtr(Document aReport, String reportName) throws Exception
    {
        Node aMainNode = null,aTmpl = null;
        StringBuilder file = new StringBuilder("");
        String buildRpt = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false);
        if (buildRpt == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false)));
        }

        aMainNode = csReportMgr.getMainReportNode(aReport);
        // FOOTER_TEMPLATE supplies the six row flags below.
        aTmpl = csReportMgr.getNodeObjectWithin(aMainNode,"FOOTER_TEMPLATE","MAIN_REPORT");
        if (aTmpl == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0082"));
        }

        // ATTR_TEMPLATE must be present, although none of its values are read here.
        if (csReportMgr.getNodeObjectWithin(aMainNode,"ATTR_TEMPLATE","MAIN_REPORT") == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));
        }

        file.append("<!-- Report File: "+reportName+" -->");
        file.append(PTUtility.Line_Separator);
        file.append(PTUtility.Line_Separator);
        String style = csReportMgr.getMainReportAttributeValue(aReport,"STYLE");
        // The Column style starts the footer with a </TABLE>, closing a table opened earlier in
        // the assembled page, such as the heading table CreateMainReportHdr leaves open.
        if (style.equals("Column"))
        {
            file.append("</TABLE>"+PTUtility.Line_Separator);
        }

        // Like the header summary, the footer rows always use a borderless table.
        file.append("<TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=0>"+PTUtility.Line_Separator);
        // The same six optional rows as in CreateMainReportHdr, in the same order and with the
        // same labels, but switched by FOOTER_TEMPLATE flags.
        if (csReportMgr.getNodeAttributeBool(aTmpl,"USE_TITLE","FOOTER_TEMPLATE")==true) {
	        file.append("  <TR>"+PTUtility.Line_Separator);
    	    file.append("    <TD WIDTH='20%' ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.getSystemData().getResourceString("lbl00082")+"&nbsp;</B>"+PTUtility.Line_Separator);
	        file.append("    </TD>"+PTUtility.Line_Separator);
    	    file.append("    <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.Line_Separator);
	        file.append("        <FONT COLOR=blue>"+PTUtility.Line_Separator);
    	    file.append("          <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
        	file.append("          <!-- PARAM NAME=REPORT_TITLE -->"+PTUtility.Line_Separator);
	        file.append("          <!-- /WSLET -->"+PTUtility.Line_Separator);
    	    file.append("        </FONT>"+PTUtility.Line_Separator);
        	file.append("      </B>"+PTUtility.Line_Separator);
	        file.append("  \t </TD>"+PTUtility.Line_Separator);
    	    file.append("  </TR>"+PTUtility.Line_Separator);
		}

        if (csReportMgr.getNodeAttributeBool(aTmpl,"USE_COUNT","FOOTER_TEMPLATE")==true) {
	        file.append("  <TR>"+PTUtility.Line_Separator);
    	    file.append("    <TD WIDTH='20%' ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.getSystemData().getResourceString("lbl00149")+"&nbsp;</B>"+PTUtility.Line_Separator);
	        file.append("    </TD>"+PTUtility.Line_Separator);
    	    file.append("    <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.Line_Separator);
	        file.append("        <FONT COLOR=blue>"+PTUtility.Line_Separator);
    	    file.append("          <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
        	file.append("          <!-- PARAM NAME=REPORT_COUNT -->"+PTUtility.Line_Separator);
	        file.append("          <!-- /WSLET -->"+PTUtility.Line_Separator);
    	    file.append("        </FONT>"+PTUtility.Line_Separator);
        	file.append("      </B>"+PTUtility.Line_Separator);
	        file.append("  \t </TD>"+PTUtility.Line_Separator);
    	    file.append("  </TR>"+PTUtility.Line_Separator);
		}

        if (csReportMgr.getNodeAttributeBool(aTmpl,"USE_DATE","FOOTER_TEMPLATE")==true) {
	        file.append("  <TR>"+PTUtility.Line_Separator);
    	    file.append("    <TD WIDTH='20%' ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.getSystemData().getResourceString("lbl00143")+"&nbsp;</B>"+PTUtility.Line_Separator);
	        file.append("    </TD>"+PTUtility.Line_Separator);
    	    file.append("    <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.Line_Separator);
	        file.append("        <FONT COLOR=blue>"+PTUtility.Line_Separator);
    	    file.append("          <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
        	file.append("          <!-- PARAM NAME=REPORT_DATE -->"+PTUtility.Line_Separator);
	        file.append("          <!-- /WSLET -->"+PTUtility.Line_Separator);
    	    file.append("        </FONT>"+PTUtility.Line_Separator);
        	file.append("      </B>"+PTUtility.Line_Separator);
	        file.append("  \t </TD>"+PTUtility.Line_Separator);
    	    file.append("  </TR>"+PTUtility.Line_Separator);
		}

        if (csReportMgr.getNodeAttributeBool(aTmpl,"USE_REPORT_NAME","FOOTER_TEMPLATE")==true) {
	        file.append("  <TR>"+PTUtility.Line_Separator);
    	    file.append("    <TD WIDTH='20%' ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.getSystemData().getResourceString("lbl00147")+"&nbsp;</B>"+PTUtility.Line_Separator);
	        file.append("    </TD>"+PTUtility.Line_Separator);
    	    file.append("    <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.Line_Separator);
	        file.append("        <FONT COLOR=blue>"+PTUtility.Line_Separator);
    	    file.append("          <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
        	file.append("          <!-- PARAM NAME=REPORT_REPORTNAME -->"+PTUtility.Line_Separator);
	        file.append("          <!-- /WSLET -->"+PTUtility.Line_Separator);
    	    file.append("        </FONT>"+PTUtility.Line_Separator);
        	file.append("      </B>"+PTUtility.Line_Separator);
	        file.append("  \t </TD>"+PTUtility.Line_Separator);
    	    file.append("  </TR>"+PTUtility.Line_Separator);
		}

        if (csReportMgr.getNodeAttributeBool(aTmpl,"USE_QUERY_NAME","FOOTER_TEMPLATE")==true) {
	        file.append("  <TR>"+PTUtility.Line_Separator);
    	    file.append("    <TD WIDTH='20%' ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.getSystemData().getResourceString("lbl00148")+"&nbsp;</B>"+PTUtility.Line_Separator);
	        file.append("    </TD>"+PTUtility.Line_Separator);
    	    file.append("    <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.Line_Separator);
	        file.append("        <FONT COLOR=blue>"+PTUtility.Line_Separator);
    	    file.append("          <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
        	file.append("          <!-- PARAM NAME=REPORT_QUERYNAME -->"+PTUtility.Line_Separator);
	        file.append("          <!-- /WSLET -->"+PTUtility.Line_Separator);
    	    file.append("        </FONT>"+PTUtility.Line_Separator);
        	file.append("      </B>"+PTUtility.Line_Separator);
	        file.append("  \t </TD>"+PTUtility.Line_Separator);
    	    file.append("  </TR>"+PTUtility.Line_Separator);
		}

        if (csReportMgr.getNodeAttributeBool(aTmpl,"USE_QUERY_STRING","FOOTER_TEMPLATE")==true) {
	        file.append("  <TR>"+PTUtility.Line_Separator);
    	    file.append("    <TD WIDTH='20%' ALIGN=right VALIGN=center>"+PTUtility.Line_Separator);
        	// As in the header, only this label gets ":" added in code.
        	file.append("      <B>"+PTUtility.getSystemData().getResourceString("lbl00169")+":&nbsp;</B>"+PTUtility.Line_Separator);
	        file.append("    </TD>"+PTUtility.Line_Separator);
    	    file.append("    <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
        	file.append("      <B>"+PTUtility.Line_Separator);
	        file.append("        <FONT COLOR=blue>"+PTUtility.Line_Separator);
    	    file.append("          <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
        	file.append("          <!-- PARAM NAME=REPORT_QUERYSTRING -->"+PTUtility.Line_Separator);
	        file.append("          <!-- /WSLET -->"+PTUtility.Line_Separator);
    	    file.append("        </FONT>"+PTUtility.Line_Separator);
        	file.append("      </B>"+PTUtility.Line_Separator);
	        file.append("  \t </TD>"+PTUtility.Line_Separator);
    	    file.append("  </TR>"+PTUtility.Line_Separator);
		}

        // Closes the footer table and ends the fragment with a BR.
        file.append("</TABLE>"+PTUtility.Line_Separator);
        file.append("<BR>"+PTUtility.Line_Separator);
        if (!PackageInstaller.WriteFile(buildRpt+reportName,file.toString()))
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076",buildRpt+reportName));
        }
    }

    /** Builds the supporting html that will be used by the sub report.
    *  @param Node aReport - the report document for this report's definition
    *  @param String reportName - the name of this report
    *  @param int levelCount - the level of sub reporting
    *  @param boolean firstSubReport - true if first sub report
    *  @returns N/A
    */
    public void CreateSubReportHdr(Node aReport, String reportName, int levelCount, boolean firstSubReport, int index) throws Exception
    {
        StringBuilder file = new StringBuilder("");
        String buildRpt = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false);
        if (buildRpt == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false)));
        }

        // Both HEADER_TEMPLATE and ATTR_TEMPLATE must exist under the sub-report node; the file
        // then receives only the marker comment and a blank line.
        Node aTmpl = csReportMgr.getNodeObjectWithin(aReport,"HEADER_TEMPLATE","SUB_REPORT");
        if (aTmpl == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0077"));
        }

        Node aTmpl2 = csReportMgr.getNodeObjectWithin(aReport,"ATTR_TEMPLATE","SUB_REPORT");
        if (aTmpl2 == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));
        }

    	file.append("<!-- Report File: "+reportName+" -->");
        file.append(PTUtility.Line_Separator);
    	file.append(PTUtility.Line_Separator);
		if (!PackageInstaller.WriteFile(buildRpt+reportName,file.toString()))
    	{
        	throw new Exception(PTUtility.getSystemData().getResourceString("java0076",buildRpt+reportName));
	    }
	}

    /** Builds the supporting html that will be used by the sub report.
	*  @param Node aReport - the report document for this report's definition
    *  @param String reportName - the name of this report
    *  @returns N/A
    */
    public void CreateSubReportAttr(Node aReport, String reportName) throws Exception
    {
        StringBuilder file = new StringBuilder("");
        String buildRpt = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false);
        if (buildRpt == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false)));
        }

        // Only the presence of ATTR_TEMPLATE under the sub-report node is checked; the file
        // receives just the marker comment.
        Node aTmpl = csReportMgr.getNodeObjectWithin(aReport,"ATTR_TEMPLATE","SUB_REPORT");
        if (aTmpl == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));
        }

        file.append("<!-- Report File: "+reportName+" -->");
        file.append(PTUtility.Line_Separator);
        if (!PackageInstaller.WriteFile(buildRpt+reportName,file.toString()))
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076",buildRpt+reportName));
        }
    }

    /** Builds the supporting html that will be used by the sub report.
	*  @param Node aReport - the report document for this report's definition
    *  @param String reportName - the name of this report
    *  @returns N/A
    */
    public void CreateSubReportImg(Node aReport, String reportName) throws Exception
    {
        StringBuilder file = new StringBuilder("");
        String buildRpt = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false);
        if (buildRpt == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false)));
        }

        // Only the presence of IMAGE_TEMPLATE under the sub-report node is checked; the file
        // receives just the marker comment.
        Node aTmpl = csReportMgr.getNodeObjectWithin(aReport,"IMAGE_TEMPLATE","SUB_REPORT");
        if (aTmpl == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0078"));
        }

        file.append("<!-- Report File: "+reportName+" -->");
        file.append(PTUtility.Line_Separator);
        if (!PackageInstaller.WriteFile(buildRpt+reportName,file.toString()))
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076",buildRpt+reportName));
        }
    }

    /** Builds the supporting html that will be used by the sub report.
	*  @param Node aReport - the report document for this report's definition
    *  @param String reportName - the name of this report
    *  @returns N/A
    */
    public void CreateSubReportFtr(Node aReport, String reportName, int levelCount, boolean lastSubReport, int index) throws Exception
    {
        StringBuilder file = new StringBuilder("");
        String buildRpt = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false);
        if (buildRpt == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR,false)));
        }

        // FOOTER_TEMPLATE and ATTR_TEMPLATE must both exist under the sub-report node; the file
        // receives just the marker comment.
        Node aTmpl = csReportMgr.getNodeObjectWithin(aReport,"FOOTER_TEMPLATE","SUB_REPORT");
        if (aTmpl == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0082"));
        }

        Node aTmpl2 = csReportMgr.getNodeObjectWithin(aReport,"ATTR_TEMPLATE","SUB_REPORT");
        if (aTmpl2 == null)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));
        }

        file.append("<!-- Report File: "+reportName+" -->");
        file.append(PTUtility.Line_Separator);
	    if (!PackageInstaller.WriteFile(buildRpt+reportName,file.toString()))
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076",buildRpt+reportName));
        }
    }

    /** Build the data that should appear for the current field.
     *
     * @param aFieldName - the field name
     * @param useBorder - flag to indicate if the border is used
     * @return the current field as a string representation
     * @throws Exception if the field has no attribute entry
     */
    private String getAttributeData(String aFieldName, boolean useBorder) throws Exception
    {
        StringBuilder file = new StringBuilder("");
        // The -1 is replaced by the looked-up id, because a failed lookup throws; every check
        // further down sees a real id.
        int webType = -1;
        try
        {
            // The lookup runs for every field, including those handled by name below, so a field
            // with no attribute entry fails even if a named branch would cover it. Any exception
            // in this call chain is replaced by a localized Exception naming the field.
            webType = PTUtility.getSystemData().getAttributeEntry(aFieldName).getWebTypeId();
        }
        catch(Exception e)
        {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0083",aFieldName));
        }

        // Named fields are matched exactly and case-sensitively, and the first match wins; any
        // other name falls through to the generic value placeholder at the end. The returned text
        // is placed inside a TD that the caller opens and closes.
        if (aFieldName.equals("problem_number"))
        {
            // problem_number is written as a modifiable link that opens ProblemReportView in a
            // unique target frame and shows the field's own value as link text.
            file.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_ALLOW_MODIFY -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_MODIFY_POPUP VALUE=ProblemReportView -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_TARGET_FRAME VALUE=REPORT_UNIQUE -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_LINK_SHOW VALUE=problem_number -->"+PTUtility.Line_Separator);
            file.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
        }
        else
        if (aFieldName.equals("task_number"))
        {
            // Same link pattern as problem_number with TaskDetailsView, plus NO_CM_MENU.
            file.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_ALLOW_MODIFY -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_MODIFY_POPUP VALUE=TaskDetailsView -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_TARGET_FRAME VALUE=REPORT_UNIQUE -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_LINK_SHOW VALUE=task_number -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=NO_CM_MENU -->"+PTUtility.Line_Separator);
            file.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
        }
        else
        if (aFieldName.equals("crstatus"))
        {
            // crstatus links to ProblemTransitionView and adds REPORT_TRANSITION on top of the
            // usual link parameters.
            file.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_ALLOW_MODIFY -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_MODIFY_POPUP VALUE=ProblemTransitionView -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_TARGET_FRAME VALUE=REPORT_UNIQUE -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_LINK_SHOW VALUE=crstatus -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_TRANSITION -->"+PTUtility.Line_Separator);
            file.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
        }
        else
        if (aFieldName.equals("displayname"))
        {
            // displayname names the objectdetail report through CHOSEN_REPORT instead of a popup
            // view, and has no target frame parameter.
            file.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_ALLOW_MODIFY -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=CHOSEN_REPORT VALUE=objectdetail -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_LINK_SHOW VALUE=displayname -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=NO_CM_MENU -->"+PTUtility.Line_Separator);
            file.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
        }
        else
        if (aFieldName.equals("source"))
        {
            // source is shown as a link with the object-source view set to download.
            file.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_ALLOW_MODIFY -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_LINK_SHOW VALUE=source -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_VIEW_OBJECT_SOURCE VALUE=download -->"+PTUtility.Line_Separator);
            file.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
        }
        else
        if (aFieldName.equals("attachment_name"))
        {
            // attachment_name is shown as a link that views the attachment.
            file.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_ALLOW_MODIFY -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_LINK_SHOW VALUE=attachment_name -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_VIEW_ATTACHMENT -->"+PTUtility.Line_Separator);
            file.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
        }
        else
        if (aFieldName.equals("transition_log"))
        {
            // With a border the log placeholder sits directly in the caller's bordered cell.
            // Without one it is wrapped in its own one-cell table with BORDER=1, so the log is
            // boxed either way.
            if (useBorder == true)
            {
                file.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
                file.append("        <!-- PARAM NAME=REPORT_LOG VALUE=transition_log -->"+PTUtility.Line_Separator);
                file.append("        <!-- PARAM NAME=TRANSITION_FONT VALUE='COLOR=purple' -->"+PTUtility.Line_Separator);
                file.append("        <!-- PARAM NAME=MODIFY_FONT VALUE='COLOR=red' -->"+PTUtility.Line_Separator);
                file.append("        <!-- PARAM NAME=NOTE_FONT VALUE='COLOR=blue' -->"+PTUtility.Line_Separator);
                file.append("        <!-- PARAM NAME=SHOW_TRANSITION_COMMENTS VALUE=true -->"+PTUtility.Line_Separator);
                file.append("        <!-- PARAM NAME=SHOW_MODIFY_EVENTS VALUE=true -->"+PTUtility.Line_Separator);
                file.append("        <!-- PARAM NAME=SHOW_NOTES VALUE=true -->"+PTUtility.Line_Separator);
				file.append("        <!-- PARAM NAME=REPORT_ENCODING VALUE=XLS -->");
                file.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
            }
            else
            {
                file.append("        <TABLE WIDTH='100%' CELLSPACING=0 CELLPADDING=2 BORDER=1>"+PTUtility.Line_Separator);
                file.append("          <TR>"+PTUtility.Line_Separator);
                file.append("            <TD ALIGN=left VALIGN=center>"+PTUtility.Line_Separator);
                file.append("              <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
                file.append("              <!-- PARAM NAME=REPORT_LOG VALUE=transition_log -->"+PTUtility.Line_Separator);
                file.append("              <!-- PARAM NAME=TRANSITION_FONT VALUE='COLOR=purple' -->"+PTUtility.Line_Separator);
                file.append("              <!-- PARAM NAME=MODIFY_FONT VALUE='COLOR=red' -->"+PTUtility.Line_Separator);
                file.append("              <!-- PARAM NAME=NOTE_FONT VALUE='COLOR=blue' -->"+PTUtility.Line_Separator);
                file.append("              <!-- PARAM NAME=SHOW_TRANSITION_COMMENTS VALUE=true -->"+PTUtility.Line_Separator);
                file.append("              <!-- PARAM NAME=SHOW_MODIFY_EVENTS VALUE=true -->"+PTUtility.Line_Separator);
                file.append("              <!-- PARAM NAME=SHOW_NOTES VALUE=true -->"+PTUtility.Line_Separator);
				file.append("     \t\t <!-- PARAM NAME=REPORT_ENCODING VALUE=XLS -->");
                file.append("              <!-- /WSLET -->"+PTUtility.Line_Separator);
                file.append("            </TD>"+PTUtility.Line_Separator);
                file.append("          </TR>"+PTUtility.Line_Separator);
                file.append("        </TABLE>"+PTUtility.Line_Separator);
            }
        }
        else
        {
            // Generic fields: an empty value is rendered as &nbsp; so the cell is never empty.
            file.append("        <!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
            // REPORT_DETAILS is keyed by the field name, and REPORT_NULL_VALUE supplies the &nbsp;
            // used for empty values.
            file.append("        <!-- PARAM NAME=REPORT_DETAILS VALUE="+aFieldName+" -->"+PTUtility.Line_Separator);
            file.append("        <!-- PARAM NAME=REPORT_NULL_VALUE VALUE='&nbsp;' -->"+PTUtility.Line_Separator);
			file.append("        <!-- PARAM NAME=REPORT_ENCODING VALUE=XLS -->");

            // if attribute is of type E_Signature, add the parameter to show the formatted E_Signature
            if (webType == 285) {
				file.append("        <!-- PARAM NAME=REPORT_E_SIGNATURE_HTML -->"+PTUtility.Line_Separator);
			}

            // Adds another parameter when the web type id equals this value; the id is a single
            // number, so at most one of these three checks can match.
            if (webType == 296) {
				file.append("        <!-- PARAM NAME=REPORT_SUBSCRIPTION_HTML -->"+PTUtility.Line_Separator);
            }

            // The last of the three id-specific parameters.
            if (webType == 361) {
                file.append("        <!-- PARAM NAME=REPORT_OSLC_LINK_XLS -->"+PTUtility.Line_Separator);
            }

            file.append("        <!-- /WSLET -->"+PTUtility.Line_Separator);
        }
        
        // The text carries no surrounding cell of its own, apart from the transition log's inner
        // table, so the caller's TD decides the alignment and width.
        return file.toString();
    }
}
