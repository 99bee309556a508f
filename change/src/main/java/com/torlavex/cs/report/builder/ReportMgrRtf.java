/*
 * Generates the RTF template files for a report: one main document skeleton, plus separate header,
 * attribute, image, grouping and footer fragments for the main report and for each sub report.
 * Each Create method reads its settings from the report definition through the ReportMgr handle
 * given to the constructor. It appends RTF groups and WSLET comment placeholders to a
 * StringBuilder and writes the result into the reports package directory, throwing if the
 * directory, a required template node or the write is missing or fails. The skeleton emits
 * REPORT_HEADER, REPORT_ATTRS and REPORT_FOUTER-style placeholders where the separately built
 * fragments can be substituted, and its colour table defines the indices that the cell and text
 * helpers select. The class is also the Comparator that orders attribute nodes by position, using
 * the SortPosition field as shared state that each caller sets before sorting.
 */
package com.torlavex.cs.report.builder;

import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.ESignatureMgr;
import com.torlavex.cs.util.MathUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.SubscriptionMgr;
import com.torlavex.cs.util.date.CsDateFormat;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class implements a base Rich Text Format (RTF) Report template manager 
 * for the CCM system.
 */
public class ReportMgrRtf implements Comparator, ReportMgrInterface {
    
    /**
     * Chooses which attribute compare reads: SORT_POSITION when true, DISPLAY_POSITION when false.
     * The comparator reads this instance field on every comparison, so it must be set before
     * Arrays.sort starts. Every sort in this class assigns false just before sorting, so those
     * sorts order by DISPLAY_POSITION.
     */
    private boolean             SortPosition = false;
    /**
     * Report manager stored by the constructor. Every template method and compare read the report
     * definition only through this handle, so it must be non-null before any of them runs, or the
     * first access throws NullPointerException.
     */
    private ReportMgr           csReportMgr = null;
    
    /**
     * Full table width that getCellWidth divides among cells, in the twips unit that RTF \cellx
     * positions use. The last cell of a row reaches exactly 8000 only when maxCol divides 8000
     * evenly; with maxCol 6 it ends at 1333 * 6 = 7998 because of integer division.
     */
    public  static final int    MAX_WIDTH = 8000;
    /**
     * Fixed width of each column in the column-style layout: column K ends at (K + 1) * 2500, so K
     * = 2 ends at 7500. Nothing caps it against MAX_WIDTH, so a fourth column (K = 3) ends at
     * 10000.
     */
    public  static final int    MAX_COL_WIDTH = 2500;
    
    /**
     * Opens an RTF group and starts a table row definition with \trowd: autofit, a 75-twip cell
     * gap and left offset, and single 10-twip borders on the outer and inner edges. The group
     * stays open until RTF_EROW, so each append of this must be matched by exactly one RTF_EROW,
     * or the braces of the whole document no longer balance.
     */
    public  static final String RTF_BROW = "{\\trowd \\tcelld \\trautofit1 \\trgaph75 \\trleft75 \\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10" + PTUtility.Line_Separator;
    /**
     * Ends the row with \row and closes the group that RTF_BROW opened. The line separator only
     * affects the layout of the file.
     */
    public  static final String RTF_EROW = "\\row}" + PTUtility.Line_Separator;
    
    /**
     * Shaded, bordered cell prefix: top-aligned, single borders on four sides, and background
     * colour 17, which is 204,204,204 in the colour table that CreateMainReport writes. It ends in
     * \cellx, so a right-edge number and then RTF_BCELL2 must follow. getColumnShadedCell and
     * getShadedCell build the same text inline when borders are on.
     */
    public  static final String RTF_BCELL1_SHADE = "\\clvertalt " +
                                        "\\clbrdrt\\brdrs\\brdrw10 " +
                                        "\\clbrdrl\\brdrs\\brdrw10 " +
                                        "\\clbrdrb\\brdrs\\brdrw10 " +
                                        "\\clbrdrr\\brdrs\\brdrw10 " +
                                        "\\cltxlrtb " +
                                        "\\clcbpat17 \\cellx";

    /**
     * Same as RTF_BCELL1_SHADE, except that every border is drawn in colour 17, the same grey as
     * the shading. The lines therefore merge into the background, and the shaded cells read as a
     * solid band.
     */
    public  static final String RTF_BCELL1_SHADE_NO_BORDER = "\\clvertalt " +
                                        "\\clbrdrt\\brdrs\\brdrw10\\brdrcf17 " +
                                        "\\clbrdrl\\brdrs\\brdrw10\\brdrcf17 " +
                                        "\\clbrdrb\\brdrs\\brdrw10\\brdrcf17 " +
                                        "\\clbrdrr\\brdrs\\brdrw10\\brdrcf17 " +
                                        "\\cltxlrtb " +
                                        "\\clcbpat17 \\cellx";

    /**
     * Unshaded cell prefix with plain single borders on all four sides. Like the other prefixes,
     * it needs a right-edge position and RTF_BCELL2 appended after \cellx before any cell text.
     */
    public  static final String RTF_BCELL1_BORDER = "\\clvertalt " +
                                        "\\clbrdrt\\brdrs\\brdrw10 " +
                                        "\\clbrdrl\\brdrs\\brdrw10 " +
                                        "\\clbrdrb\\brdrs\\brdrw10 " +
                                        "\\clbrdrr\\brdrs\\brdrw10 " +
                                        "\\cltxlrtb " +
                                        "\\cellx";

    /**
     * Unshaded cell prefix whose borders use colour 8, which is 255,255,255 in the colour table.
     * The borders do not stand out against an unshaded cell, while the table structure and cell
     * boundaries stay the same as in the bordered form.
     */
    public  static final String RTF_BCELL1_NO_BORDER = "\\clvertalt " +
                                        "\\clbrdrt\\brdrs\\brdrw10\\brdrcf8 " +
                                        "\\clbrdrl\\brdrs\\brdrw10\\brdrcf8 " +
                                        "\\clbrdrb\\brdrs\\brdrw10\\brdrcf8 " +
                                        "\\clbrdrr\\brdrs\\brdrw10\\brdrcf8 " +
                                        "\\cltxlrtb " +
                                        "\\cellx";

    /**
     * Completes a cell definition and starts its content paragraph. \pard\plain resets paragraph
     * and character formatting so that nothing carries over from earlier text, and \intbl marks
     * the paragraph as belonging to the table. The leading space delimits the \cellx number that
     * always precedes it.
     */
    public  static final String RTF_BCELL2 = " \\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright \\cgrid" + PTUtility.Line_Separator;
    /**
     * Closes the current cell's content. Append it after the cell text and before the next cell
     * definition or RTF_EROW, or the following text joins the same cell.
     */
    public  static final String RTF_ECELL = "\\cell" + PTUtility.Line_Separator;

    /**
     * Opens two nested groups with font 0 (Tahoma in the font table), size 24 half-points (12
     * point) and bold. The text goes into the inner group. RTF_E_BOLD_TEXT closes both braces.
     */
    public  static final String RTF_B_BOLD_TEXT = "{\\f0\\fs24\\b{";
    /**
     * First half of a coloured bold opener. getBoldColorText places the decimal colour index
     * between this string and RTF_B_BOLD_COLOR_TEXT2, so the \cf number is immediately followed by
     * the \b control word.
     */
    public  static final String RTF_B_BOLD_COLOR_TEXT1 = "{\\f0\\fs24\\cf";
    public  static final String RTF_B_BOLD_COLOR_TEXT2 = "\\b{";
    /**
     * Closes both groups that any bold opener leaves open, then adds a line separator. Its text is
     * identical to RTF_E_PLAIN_TEXT, so either closer balances either kind of opener.
     */
    public  static final String RTF_E_BOLD_TEXT = "}}" + PTUtility.Line_Separator;

    /**
     * Plain counterpart of RTF_B_BOLD_TEXT: font 0 at 12 point without bold, again with two groups
     * open for RTF_E_PLAIN_TEXT to close.
     */
    public  static final String RTF_B_PLAIN_TEXT = "{\\f0\\fs24{";
    /**
     * First half of a coloured plain opener. getPlainColorText appends the index and
     * RTF_B_PLAIN_COLOR_TEXT2, leaving two groups open, the same as the uncoloured form.
     */
    public  static final String RTF_B_PLAIN_COLOR_TEXT1 = "{\\f0\\fs24\\cf";
    public  static final String RTF_B_PLAIN_COLOR_TEXT2 = "{";
    public  static final String RTF_E_PLAIN_TEXT = "}}" + PTUtility.Line_Separator;
    
    /**
     * Opens a single font-0 group with no size set. It wraps the optional header and footer lines,
     * the image fragments and the inline sub-report placeholders. RTF_E_BLOCK_TEXT closes its one
     * brace.
     */
    public  static final String RTF_B_BLOCK_TEXT = "{\\f0" + PTUtility.Line_Separator;
    public  static final String RTF_E_BLOCK_TEXT = "}" + PTUtility.Line_Separator;

    /**
     * A paragraph break inside its own group, so it changes no formatting around it. Callers
     * usually append PTUtility.Line_Separator after it. That only changes the line layout of the
     * file, because RTF readers ignore plain line breaks in the text stream.
     */
    public  static final String RTF_NEW_LINE = "{\\par}";
    /**
     * Passed as the encoding argument to StringUtils.encodeString for every label that this class
     * encodes. It is also written as the value of the REPORT_ENCODING and REPORT_LINK_TYPE
     * placeholder parameters.
     */
    public  static final String ENCODING = "RTF";
    
    /**
     * This class implements the <code>compare</code> method of the Comparator 
     * interface to allow sorting of attributes by display position (or sort
     * position). Attributes with a missing, blank or non numeric position
     * compare as less.
     * 
     * @param	o1 object to be compared..
     * @param	o2 object to be compared.
     * 
     * @return	<code>int</code> containing the result of the comparison.
     */
    public int compare(Object o1, Object o2) {
        
        String s1 = null, s2 = null;
        // Both nodes are read with the ATTRIBUTES tag, and which position attribute is read
        // depends only on SortPosition. A node that lacks the chosen attribute falls into the
        // invalid case below.
        if(SortPosition) {
            s1 = csReportMgr.getNodeAttribute((Node)o1, "SORT_POSITION", "ATTRIBUTES");
            s2 = csReportMgr.getNodeAttribute((Node)o2, "SORT_POSITION", "ATTRIBUTES");
        }
        else {
            s1 = csReportMgr.getNodeAttribute((Node)o1, "DISPLAY_POSITION", "ATTRIBUTES");
            s2 = csReportMgr.getNodeAttribute((Node)o2, "DISPLAY_POSITION", "ATTRIBUTES");
        }

        // A missing, empty or non numeric position sorts before a valid one, and two such
        // positions compare as equal.
        int v1 = validPosition(s1) ? 1 : 0;
        int v2 = validPosition(s2) ? 1 : 0;
        // Example: a null position against "3" gives v1 = 0 and v2 = 1, so the result is -1 and
        // the node without a position sorts first; "abc" against "" gives 0 - 0 = 0, so the two
        // are tied.
        if((v1 == 0)||(v2 == 0)) {
            return (v1 - v2);
        }
        
        try {
            
            // Positions compare as integers, so "10" sorts after "9", and a leading minus sign is
            // accepted. A value that is not an integer, or one that overflows int, was already
            // handled above.
            int i1 = Integer.parseInt(s1);
            int i2 = Integer.parseInt(s2);
            
            // An explicit three-way result is returned instead of i1 - i2. The subtraction could
            // overflow int for positions of opposite sign: Integer.MAX_VALUE against -1 would wrap
            // to a negative number and invert the order.
            if(i1 == i2) {
                return (0);
            }
            else if(i1 < i2) {
                return (-1);
            }
            else if(i1 > i2) {
                return (1);
            }
            else {
                return (1);
            }
            
        }
        catch(Exception e) {
            return (-1);
        }
    }
    
    /**
     * Accepts only strings that Integer.parseInt accepts: an optional sign followed by decimal
     * digits within int range, with no surrounding spaces. So " 5", "5.0" and "99999999999" all
     * count as invalid and sort before every valid position.
     */
    private static boolean validPosition(String s) {
        if((s == null)||(s.length() == 0)) {
            return (false);
        }
        try {
            Integer.parseInt(s);
            return (true);
        }
        catch(NumberFormatException e) {
            return (false);
        }
    }
    
    /**
     * This class implements the <code>equals</code> method of the Comparator 
     * interface.
     *
     * @param	o object to be compared.
     *
     * @return	<code>boolean</code> always false.
     */
    public boolean equals(Object o) {
        boolean retValue = false;
        
        return (retValue);
    }
    
    /**
     * This class implements the <code>hashCode</code> method of the Comparator 
     * interface.
     *
     * @return	<code>int</code> the hash code for the object.
     */
    public int hashCode() {
        // Every instance hashes to the same value, 0.
        int hash = 0;
        
        return (hash);
    }
    
    /**
     * This class implements the <code>getColumnCell</code> method, determine the RTF template column
     * cell text based on the parameters that are passed to the method.
     * 
     * @param	col Current column.
     * @param	borders Tables should have borders on the template or not.
     * 
     * @return	<code>String</code> of that implements the RTF template column cell.
     */
    public static String getColumnCell(int col, boolean borders) {
        // Builds one column-style cell definition: top-aligned, single borders, right edge at (col
        // + 1) * MAX_COL_WIDTH, followed by RTF_BCELL2 so that cell text can be appended directly.
        // col is zero-based here, unlike in getCell: col 0 ends at 2500 and col 1 at 5000.
        if(borders) {
            return("\\clvertalt " +
                    "\\clbrdrt\\brdrs\\brdrw10 " +
                    "\\clbrdrl\\brdrs\\brdrw10 " +
                    "\\clbrdrb\\brdrs\\brdrw10 " +
                    "\\clbrdrr\\brdrs\\brdrw10 " +
                    "\\cltxlrtb \\cellx" +
                    getColumnCellWidth(col) + RTF_BCELL2);
        }
        else {
            // Borderless variant. Borders are still defined, but in colour 8 (255,255,255 in the
            // colour table), which matches RTF_BCELL1_NO_BORDER followed by the width and
            // RTF_BCELL2.
            return("\\clvertalt " +
                    "\\clbrdrt\\brdrs\\brdrw10\\brdrcf8 " +
                    "\\clbrdrl\\brdrs\\brdrw10\\brdrcf8 " +
                    "\\clbrdrb\\brdrs\\brdrw10\\brdrcf8 " +
                    "\\clbrdrr\\brdrs\\brdrw10\\brdrcf8 " +
                    "\\cltxlrtb \\cellx" +
                    getColumnCellWidth(col) + RTF_BCELL2);
        }
    }
    
    /**
     * This class implements the <code>getColumnShadedCell</code> method, determine the RTF template column
     * shaded cell text based on the parameters that are passed to the method.
     * 
     * @param	col Current column.
     * @param	borders Tables should have borders on the template or not.
     * 
     * @return	<code>String</code> of that implements the RTF template column shaded cell.
     */
    public static String getColumnShadedCell(int col, boolean borders) {
        // Same edges as getColumnCell plus \clcbpat17 grey shading. The column-style heading rows
        // use it, so heading K ends at the same (K + 1) * 2500 edge as the value cell that
        // getColumnCell emits for the same K.
        if(borders) {
            return("\\clvertalt " +
                    "\\clbrdrt\\brdrs\\brdrw10 " +
                    "\\clbrdrl\\brdrs\\brdrw10 " +
                    "\\clbrdrb\\brdrs\\brdrw10 " +
                    "\\clbrdrr\\brdrs\\brdrw10 " +
                    "\\cltxlrtb " +
                    "\\clcbpat17 \\cellx" +
                    getColumnCellWidth(col) + RTF_BCELL2);
        }
        else {
            // Without borders, the border colour is 17, the same 204,204,204 grey as the shading,
            // so the heading cells show as one continuous shaded band.
            return("\\clvertalt " +
                    "\\clbrdrt\\brdrs\\brdrw10\\brdrcf17 " +
                    "\\clbrdrl\\brdrs\\brdrw10\\brdrcf17 " +
                    "\\clbrdrb\\brdrs\\brdrw10\\brdrcf17 " +
                    "\\clbrdrr\\brdrs\\brdrw10\\brdrcf17 " +
                    "\\cltxlrtb " +
                    "\\clcbpat17 \\cellx" +
                    getColumnCellWidth(col) + RTF_BCELL2);
        }
    }
    
    /**
     * This class implements the <code>getCell</code> method, determine the RTF template non column
     * cell text based on the parameters that are passed to the method.
     * 
     * @param	col Current column.
     * @param	maxCol Current Max column.
     * @param	borders Tables should have borders on the template or not.
     * 
     * @return	<code>String</code> of that implements the RTF template column cell.
     */
    public static String getCell(int col, int maxCol, boolean borders) {
        // col is one-based here, and the right edge is MAX_WIDTH / maxCol * col, so getCell(1, 2)
        // ends at 4000 and getCell(2, 2) at 8000, splitting the row into halves. Each \cellx is an
        // absolute right edge, not a width, so the cells of one row must be appended in increasing
        // col.
        if(borders) {
            return("\\clvertalt " +
                    "\\clbrdrt\\brdrs\\brdrw10 " +
                    "\\clbrdrl\\brdrs\\brdrw10 " +
                    "\\clbrdrb\\brdrs\\brdrw10 " +
                    "\\clbrdrr\\brdrs\\brdrw10 " +
                    "\\cltxlrtb \\cellx" +
                    getCellWidth(col, maxCol) + RTF_BCELL2);
        }
        else {
            // Borderless variant of the same cell, with borders in colour 8 (255,255,255) so that
            // they do not show against the unshaded cell.
            return("\\clvertalt " +
                    "\\clbrdrt\\brdrs\\brdrw10\\brdrcf8 " +
                    "\\clbrdrl\\brdrs\\brdrw10\\brdrcf8 " +
                    "\\clbrdrb\\brdrs\\brdrw10\\brdrcf8 " +
                    "\\clbrdrr\\brdrs\\brdrw10\\brdrcf8 " +
                    "\\cltxlrtb \\cellx" +
                    getCellWidth(col, maxCol) + RTF_BCELL2);
        }
    }
    
    /**
     * This class implements the <code>getShadedCell</code> method, determine the RTF template non column
     * shaded cell text based on the parameters that are passed to the method.
     * 
     * @param	col Current column.
     * @param	maxCol Current Max column.
     * @param	borders Tables should have borders on the template or not.
     * 
     * @return	<code>String</code> of that implements the RTF template column shaded cell.
     */
    public static String getShadedCell(int col, int maxCol, boolean borders) {
        // Shaded counterpart of getCell. Every caller in this class passes (1, 1), which gives one
        // grey cell running the full 8000 twips, used as the title row above the metrics, grouping
        // and sub-report sections.
        if(borders) {
            return("\\clvertalt " +
                    "\\clbrdrt\\brdrs\\brdrw10 " +
                    "\\clbrdrl\\brdrs\\brdrw10 " +
                    "\\clbrdrb\\brdrs\\brdrw10 " +
                    "\\clbrdrr\\brdrs\\brdrw10 " +
                    "\\cltxlrtb " +
                    "\\clcbpat17 \\cellx" +
                    getCellWidth(col, maxCol) + RTF_BCELL2);
        }
        else {
            // With borders off, the borders take the shading colour 17, so the title row shows as
            // a plain grey bar.
            return("\\clvertalt " +
                    "\\clbrdrt\\brdrs\\brdrw10\\brdrcf17 " +
                    "\\clbrdrl\\brdrs\\brdrw10\\brdrcf17 " +
                    "\\clbrdrb\\brdrs\\brdrw10\\brdrcf17 " +
                    "\\clbrdrr\\brdrs\\brdrw10\\brdrcf17 " +
                    "\\cltxlrtb " +
                    "\\clcbpat17 \\cellx" +
                    getCellWidth(col, maxCol) + RTF_BCELL2);
        }
    }
    
    /**
     * This class implements the <code>getColumnWidth</code> method, calculate the RTF template cell 
     * width based on the column number passed to the method.
     * 
     * @param	col Current column.
     * 
     * @return	<code>String</code> of that implements the RTF template column width.
     */
    public static String getColumnCellWidth(int col) {
        // Example: col 2 gives (2 + 1) * 2500 = 7500. There is no upper bound, so col 3 gives
        // 10000, which lies beyond MAX_WIDTH.
        return(Integer.toString((col + 1) * MAX_COL_WIDTH));
    }
    
    /**
     * This class implements the <code>getCellWidth</code> method, calculate the RTF template cell 
     * width based on the column number and the maximum number of columns passed to the method.
     * 
     * @param	col Current column.
     * @param	maxCol Current Max column.
     * 
     * @return	<code>String</code> of that implements the RTF template cell width.
     */
    public static String getCellWidth(int col, int maxCol) {
        // The division happens before the multiplication, so the per-cell width is truncated
        // first: col 5 of maxCol 6 gives 8000 / 6 = 1333, times 5 = 6665. maxCol must not be zero,
        // or the integer division throws ArithmeticException.
        return(Integer.toString(MAX_WIDTH / maxCol * col));
    }
    
    /**
     * This class implements the <code>getBoldColorText</code> method, determine the RTF template bold
     * colored text based on the color number passed to the method.
     * 
     * @param	col Color table index.
     * 
     * @return	<code>String</code> of that implements the RTF template bold text.
     */
    public static String getBoldColorText(int col) {
        // Example: col 2 yields {\f0\fs24\cf2\b{, which is bold 12-point text in colour 2 (0,0,255
        // in the colour table). The header and footer labels use exactly this. Close it with
        // RTF_E_BOLD_TEXT.
        return(RTF_B_BOLD_COLOR_TEXT1 + Integer.toString(col) + RTF_B_BOLD_COLOR_TEXT2);
    }
    
    /**
     * This class implements the <code>getPlainColorText</code> method, determine the RTF template plain
     * colored text based on the color number passed to the method.
     * 
     * @param	col Color table index.
     * 
     * @return	<code>String</code> of that implements the RTF template plain text.
     */
    public static String getPlainColorText(int col) {
        // Example: col 6 yields {\f0\fs24\cf6{, which is colour 255,0,0 in the colour table, the
        // form used for the grouping value and count placeholders. Close it with RTF_E_PLAIN_TEXT,
        // which closes both groups.
        return(RTF_B_PLAIN_COLOR_TEXT1 + Integer.toString(col) + RTF_B_PLAIN_COLOR_TEXT2);
    }
    
    /**
     * This class implements the <code>convertToRTF</code> method, takes a string and converts it to
     * an RTF hyperlink field.
     * 
     * @param	data The string to be converted.
     * @param	message The text shown for the hyperlink.
     * 
     * @return	<code>String</code> of that implements the RTF hyperlink.
     */
    public static String convertToRTF(String data, String message) {
        // Builds one RTF field group. The \*\fldinst part holds a HYPERLINK instruction whose \o
        // switch text is the encoded message, followed by a \*\datafield carrying fixed hex runs
        // and then the hex form of data. The \fldrslt part holds the text that is displayed. data
        // appears only in its hex-converted form, never as plain instruction text.
        StringBuilder value = new StringBuilder("");
        
        value.append("{\\field");
        value.append("{\\*\\fldinst ");
        value.append("{\\cf2 HYPERLINK \\\\o \"");
        // The message is encoded once for the \o text here and again for the displayed result
        // below, so both copies go through the same RTF encoding.
        value.append(StringUtils.encodeString(message, ENCODING));
        value.append("\"}");
        value.append("{\\cf2 {\\*\\datafield ");
        // These three fixed hex runs are written unchanged, in this order, ahead of the hex
        // converted from data.
        value.append("00d0c9ea79f9bace118c8200aa004ba90b0200000003000000");
        value.append("e0c9ea79f9bace118c8200aa004ba90b");
        value.append("f9999900");
        value.append(MathUtils.convertToHex(data));
        // Closes three groups: the datafield group, its \cf2 wrapper and the \*\fldinst group
        // opened above.
        value.append("}}}");
        // The displayed result uses character style 15, underline and colour 2 (0,0,255 in the
        // colour table).
        value.append("{\\fldrslt {\\cs15\\ul\\cf2 ");
        value.append(StringUtils.encodeString(message, ENCODING));
        // Closes the \cs15 group, the \fldrslt group and the outer \field group, which leaves the
        // braces balanced.
        value.append("}}}");
        
        return(value.toString());
    }
    
	/**
     * This class implements the <code>ESignaturetoRTF</code> method, converts an electronic
     * signature manager object into an RTF formatted string .
     * 
     * @param	sEMgr electronic signature manager object.
     * 
     * @return	<code>String</code> of that implements the RTF formatted string.
     * 
     * @throws	Exception if an error occurs.
     */
    public static String ESignaturetoRTF(ESignatureMgr sEMgr) throws Exception {
        StringBuilder temp = new StringBuilder("");
        int Num = 0;
        // The date pattern comes from the system's reports format setting, so every signature date
        // in the result uses that one pattern.
        CsDateFormat dateTime = new CsDateFormat(PTUtility.getSystemData().GetReportsFormat());
        
	    // The manager holds the iteration position: GetFirstESignature starts it, and
	    // GetNextESignature, called near the end of the body, advances it and ends the loop when
	    // it returns null. The loop header itself has no update clause.
	    for(Node c = sEMgr.GetFirstESignature(); c != null; ) {
            // The signature's fields are read from its message node through getMessageAttribute,
            // not from the signature node itself.
            Node Message = sEMgr.getESigMessage(c);
            
            // The date attribute is parsed as milliseconds since the epoch. A missing or
            // non-numeric value throws NumberFormatException out of this method, and the text
            // built so far is lost.
            Date m_Time = new Date(Long.parseLong(sEMgr.getMessageAttribute(Message,"date")));
            // On the first signature the buffer is empty, so no break is added. On later ones,
            // this supplies the break after the dashed separator line, which gives the sequence:
            // block, break, dashes, break, block.
            if(temp.length() > 0) {
                temp.append(RTF_NEW_LINE + PTUtility.Line_Separator);
            }
	        // Each field is a bold localised label from the resource strings with a trailing
	        // space, followed by the plain value and a paragraph break. The formatted date is
	        // appended as it is, while the name, user name, purpose and comment values are passed
	        // through encodeString.
	        temp.append(RTF_B_BOLD_TEXT + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0084"), "RTF") + " " + RTF_E_BOLD_TEXT);
	        temp.append(RTF_B_PLAIN_TEXT + dateTime.format(m_Time) + RTF_E_PLAIN_TEXT);
	        temp.append(RTF_NEW_LINE + PTUtility.Line_Separator);
	        
	        temp.append(RTF_B_BOLD_TEXT + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00002"), "RTF") + " " + RTF_E_BOLD_TEXT);
	        temp.append(RTF_B_PLAIN_TEXT + StringUtils.encodeString(sEMgr.getMessageAttribute(Message,"fullname"), "RTF") + RTF_E_PLAIN_TEXT);
	        temp.append(RTF_NEW_LINE + PTUtility.Line_Separator);
	        
	        temp.append(RTF_B_BOLD_TEXT + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00003"), "RTF") + " " + RTF_E_BOLD_TEXT);
	        temp.append(RTF_B_PLAIN_TEXT + StringUtils.encodeString(sEMgr.getMessageAttribute(Message,"username"), "RTF") + RTF_E_PLAIN_TEXT);
	        temp.append(RTF_NEW_LINE + PTUtility.Line_Separator);
	        
	        temp.append(RTF_B_BOLD_TEXT + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00005"), "RTF") + " " + RTF_E_BOLD_TEXT);
	        temp.append(RTF_B_PLAIN_TEXT + StringUtils.encodeString(sEMgr.getMessageAttribute(Message,"purpose"), "RTF") + RTF_E_PLAIN_TEXT);
	        temp.append(RTF_NEW_LINE + PTUtility.Line_Separator);
	        
	        temp.append(RTF_B_BOLD_TEXT + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00006"), "RTF") + " " + RTF_E_BOLD_TEXT);
	        // The comment line has no trailing break. The separator step below and the check at
	        // the top of the loop add breaks only when another signature follows, so the text
	        // never ends with an empty paragraph.
	        temp.append(RTF_B_PLAIN_TEXT + StringUtils.encodeString(sEMgr.getMessageAttribute(Message,"comment"), "RTF") + RTF_E_PLAIN_TEXT);

		    c = sEMgr.GetNextESignature();
		    Num++;
	        // Dashes are added only when another signature exists, so the last block is not
	        // followed by a separator. With no signatures at all, the method returns an empty
	        // string.
	        if(c != null) {
		        temp.append(RTF_NEW_LINE + PTUtility.Line_Separator);
		        temp.append(RTF_B_PLAIN_TEXT + "-------------------------------" + RTF_E_PLAIN_TEXT);
	        }
	    }
	    
	    return(temp.toString());
    }
    
    /**
     * This class implements the <code>SubscriptiontoRTF</code> method, converts a subscription 
     * manager object into an RTF formatted string.
     * 
     * @param	sSMgr subscription manager object.
     * 
     * @return	<code>String</code> of that implements the RTF formatted string.
     * 
     * @throws	Exception if an error occurs.
     */
    public static String SubscriptiontoRTF(SubscriptionMgr sSMgr) throws Exception {
        StringBuilder temp = new StringBuilder("");
        int Num = 0;
	    // Same cursor pattern as the signature loop: GetFirstSubscriber starts the walk and
	    // GetNextSubscriber advances it, returning null after the last subscriber.
	    for(Node c = sSMgr.GetFirstSubscriber(); c != null; ) {
            // Adds the leading break from the second subscriber on. Because each block also ends
            // with its own break, two subscribers are separated by: email, break, break, dashes,
            // break, next label.
            if(temp.length() > 0) {
                temp.append(RTF_NEW_LINE + PTUtility.Line_Separator);
            }
            
	        temp.append(RTF_B_BOLD_TEXT + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0086"), "RTF") + " " + RTF_E_BOLD_TEXT);
	        // The user name and email are read from the subscriber node itself through
	        // getAttribute, unlike signatures, whose values sit on a separate message node.
	        temp.append(RTF_B_PLAIN_TEXT + StringUtils.encodeString((sSMgr.getAttribute(c, "username")), "RTF") + RTF_E_PLAIN_TEXT);
	        temp.append(RTF_NEW_LINE + PTUtility.Line_Separator);
	        
	        temp.append(RTF_B_BOLD_TEXT + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0596"), "RTF") + " " + RTF_E_BOLD_TEXT);
	        temp.append(RTF_B_PLAIN_TEXT + StringUtils.encodeString(sSMgr.getAttribute(c, "email"), "RTF") + RTF_E_PLAIN_TEXT);
	        // Unlike the signature format, every subscriber block ends with a paragraph break,
	        // including the last one, so non-empty output always ends with a break.
	        temp.append(RTF_NEW_LINE + PTUtility.Line_Separator);

		    c = sSMgr.GetNextSubscriber();
		    Num++;
	        // The dashed separator goes only between subscribers, never after the last one.
	        if(c != null) {
		        temp.append(RTF_NEW_LINE + PTUtility.Line_Separator);
		        temp.append(RTF_B_PLAIN_TEXT + "-------------------------------" + RTF_E_PLAIN_TEXT);
	        }
	    }
	    
	    return(temp.toString());
    }
    
    /**
     * This class contructs a ReportMgrRtf object.
     * 
     * @param	crMgr The report manager handle.
     */
    public ReportMgrRtf(ReportMgr crMgr) {
        // Stores the manager handle. No other setup is done, so SortPosition keeps its initial
        // value of false until a sort assigns it.
        csReportMgr = crMgr;
    }
    
    /**
     * This class will create the main report template for an RTF report
     * by configuring or modifying the template based on the input passed to the
     * method.
     * 
     * @param	doc Document to access the templates from.
     * @param	Name File name for the template.
     * 
     * @throws	Exception if an error occurs.
     */
    public void CreateMainReport(Document doc, String Name) throws Exception {
        // Every Create method begins by resolving the reports package directory this way. The
        // output path is this value concatenated directly with Name, with no separator inserted,
        // so the directory string has to end in a separator for the file to land inside it.
        String Template_Dir = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);

        // A null directory aborts the method before any text is built. The message argument comes
        // from calling BuildCreatePath a second time, so it shows what that second call returns.
        if(Template_Dir == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
        
        Node MainReport = csReportMgr.getMainReportNode(doc);
        
        // A main report without an attribute template is rejected here with java0075, before any
        // text is built or written.
        Node Attr_Temp = csReportMgr.getNodeObjectWithin(MainReport, "ATTR_TEMPLATE", "MAIN_REPORT");    // Attribute template
        if(Attr_Temp == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));
        
        StringBuilder Buf = new StringBuilder("");
        
        // Opens the outer \rtf1 group: ANSI with code page 1252, Unicode skip count 1 and default
        // font 0. The matching closing brace is the last character appended before the write, so
        // every later append must stay balanced inside it.
        Buf.append("{\\rtf1\\ansi\\ansicpg1252\\uc1\\deff0\\deflang1033\\deflangfe1033" + PTUtility.Line_Separator);
        // Font table: font 0 is Tahoma, which every text constant in this class selects with \f0,
        // and font 1 is Courier New.
        Buf.append("{\\fonttbl" + PTUtility.Line_Separator);
        Buf.append("{\\f0\\froman\\fcharset128\\fprq1 TAHOMA;}" + PTUtility.Line_Separator);
        Buf.append("{\\f1\\fmodern\\fcharset0\\fprq1 {\\*\\panose 02070309020205020404}Courier New;}" + PTUtility.Line_Separator);
        Buf.append("}" + PTUtility.Line_Separator);
        // Colour table. The leading semicolon is the automatic colour at index 0, so the first
        // explicit entry is index 1. The indices this class selects resolve against this list: 2
        // is 0,0,255, 6 is 255,0,0, 8 is 255,255,255 and 17 is 204,204,204. Inserting or removing
        // an entry at or before index 17 changes which colour each of those indices picks.
        Buf.append("{\\colortbl;" + PTUtility.Line_Separator);
        Buf.append("\\red0\\green0\\blue0;" + PTUtility.Line_Separator);
        // Index 2: header and footer labels through getBoldColorText(2), and hyperlink text in
        // convertToRTF.
        Buf.append("\\red0\\green0\\blue255;" + PTUtility.Line_Separator);
        Buf.append("\\red0\\green255\\blue255;" + PTUtility.Line_Separator);
        Buf.append("\\red0\\green255\\blue0;" + PTUtility.Line_Separator);
        Buf.append("\\red255\\green0\\blue255;" + PTUtility.Line_Separator);
        // Index 6: the grouping value and count placeholders through getPlainColorText(6).
        Buf.append("\\red255\\green0\\blue0;" + PTUtility.Line_Separator);
        Buf.append("\\red255\\green255\\blue0;" + PTUtility.Line_Separator);
        // Index 8: border colour for the unshaded cells of borderless tables.
        Buf.append("\\red255\\green255\\blue255;" + PTUtility.Line_Separator);
        Buf.append("\\red0\\green0\\blue128;" + PTUtility.Line_Separator);
        Buf.append("\\red0\\green128\\blue128;" + PTUtility.Line_Separator);
        Buf.append("\\red0\\green128\\blue0;" + PTUtility.Line_Separator);
        Buf.append("\\red128\\green0\\blue128;" + PTUtility.Line_Separator);
        Buf.append("\\red128\\green0\\blue0;" + PTUtility.Line_Separator);
        Buf.append("\\red128\\green128\\blue0;" + PTUtility.Line_Separator);
        Buf.append("\\red128\\green128\\blue128;" + PTUtility.Line_Separator);
        Buf.append("\\red192\\green192\\blue192;" + PTUtility.Line_Separator);
        // Index 17: the shading of the title and heading cells, and their border colour when
        // borders are off.
        Buf.append("\\red204\\green204\\blue204;" + PTUtility.Line_Separator);
        Buf.append("\\red255\\green255\\blue255;" + PTUtility.Line_Separator);
        Buf.append("\\red255\\green245\\blue238;" + PTUtility.Line_Separator);
        Buf.append("\\red255\\green248\\blue220;" + PTUtility.Line_Separator);
        Buf.append("\\red255\\green250\\blue205;" + PTUtility.Line_Separator);
        Buf.append("\\red255\\green255\\blue224;" + PTUtility.Line_Separator);
        Buf.append("\\red152\\green251\\blue152;" + PTUtility.Line_Separator);
        Buf.append("\\red175\\green238\\blue238;" + PTUtility.Line_Separator);
        Buf.append("\\red224\\green255\\blue255;" + PTUtility.Line_Separator);
        Buf.append("\\red230\\green230\\blue250;" + PTUtility.Line_Separator);
        Buf.append("\\red221\\green160\\blue221;" + PTUtility.Line_Separator);
        Buf.append("\\red211\\green211\\blue211;" + PTUtility.Line_Separator);
        Buf.append("\\red255\\green192\\blue203;" + PTUtility.Line_Separator);
        Buf.append("\\red255\\green228\\blue196;" + PTUtility.Line_Separator);
        Buf.append("\\red255\\green228\\blue181;" + PTUtility.Line_Separator);
        Buf.append("\\red240\\green230\\blue140;" + PTUtility.Line_Separator);
        Buf.append("\\red144\\green238\\blue144;" + PTUtility.Line_Separator);
        Buf.append("\\red32\\green178\\blue170;" + PTUtility.Line_Separator);
        Buf.append("\\red135\\green206\\blue250;" + PTUtility.Line_Separator);
        Buf.append("\\red100\\green149\\blue237;" + PTUtility.Line_Separator);
        Buf.append("\\red238\\green130\\blue238;" + PTUtility.Line_Separator);
        Buf.append("\\red192\\green192\\blue192;" + PTUtility.Line_Separator);
        Buf.append("\\red240\\green128\\blue128;" + PTUtility.Line_Separator);
        Buf.append("\\red244\\green164\\blue96;" + PTUtility.Line_Separator);
        Buf.append("\\red255\\green165\\blue0;" + PTUtility.Line_Separator);
        Buf.append("\\red238\\green232\\blue170;" + PTUtility.Line_Separator);
        Buf.append("\\red127\\green255\\blue0;" + PTUtility.Line_Separator);
        Buf.append("\\red72\\green209\\blue204;" + PTUtility.Line_Separator);
        Buf.append("\\red135\\green206\\blue235;" + PTUtility.Line_Separator);
        Buf.append("\\red123\\green104\\blue238;" + PTUtility.Line_Separator);
        Buf.append("\\red218\\green112\\blue214;" + PTUtility.Line_Separator);
        Buf.append("\\red128\\green128\\blue128;" + PTUtility.Line_Separator);
        Buf.append("\\red255\\green0\\blue0;" + PTUtility.Line_Separator);
        Buf.append("\\red255\\green69\\blue0;" + PTUtility.Line_Separator);
        Buf.append("\\red255\\green140\\blue0;" + PTUtility.Line_Separator);
        Buf.append("\\red255\\green255\\blue0;" + PTUtility.Line_Separator);
        Buf.append("\\red50\\green205\\blue50;" + PTUtility.Line_Separator);
        Buf.append("\\red143\\green188\\blue143;" + PTUtility.Line_Separator);
        Buf.append("\\red65\\green105\\blue225;" + PTUtility.Line_Separator);
        Buf.append("\\red106\\green90\\blue205;" + PTUtility.Line_Separator);
        Buf.append("\\red186\\green85\\blue211;" + PTUtility.Line_Separator);
        Buf.append("\\red105\\green105\\blue105;" + PTUtility.Line_Separator);
        Buf.append("\\red220\\green206\\blue0;" + PTUtility.Line_Separator);
        Buf.append("\\red210\\green105\\blue30;" + PTUtility.Line_Separator);
        Buf.append("\\red255\\green127\\blue80;" + PTUtility.Line_Separator);
        Buf.append("\\red255\\green215\\blue0;" + PTUtility.Line_Separator);
        Buf.append("\\red34\\green139\\blue34;" + PTUtility.Line_Separator);
        Buf.append("\\red46\\green139\\blue87;" + PTUtility.Line_Separator);
        Buf.append("\\red0\\green0\\blue255;" + PTUtility.Line_Separator);
        Buf.append("\\red138\\green43\\blue226;" + PTUtility.Line_Separator);
        Buf.append("\\red153\\green50\\blue204;" + PTUtility.Line_Separator);
        Buf.append("\\red47\\green79\\blue79;" + PTUtility.Line_Separator);
        Buf.append("\\red178\\green34\\blue34;" + PTUtility.Line_Separator);
        Buf.append("\\red139\\green69\\blue19;" + PTUtility.Line_Separator);
        Buf.append("\\red160\\green82\\blue45;" + PTUtility.Line_Separator);
        Buf.append("\\red128\\green128\\blue0;" + PTUtility.Line_Separator);
        Buf.append("\\red0\\green128\\blue0;" + PTUtility.Line_Separator);
        Buf.append("\\red0\\green139\\blue139;" + PTUtility.Line_Separator);
        Buf.append("\\red0\\green0\\blue205;" + PTUtility.Line_Separator);
        Buf.append("\\red72\\green61\\blue139;" + PTUtility.Line_Separator);
        Buf.append("\\red139\\green0\\blue139;" + PTUtility.Line_Separator);
        Buf.append("\\red0\\green0\\blue0;" + PTUtility.Line_Separator);
        Buf.append("\\red139\\green0\\blue0;" + PTUtility.Line_Separator);
        Buf.append("\\red128\\green0\\blue0;" + PTUtility.Line_Separator);
        Buf.append("\\red165\\green42\\blue42;" + PTUtility.Line_Separator);
        Buf.append("\\red85\\green107\\blue47;" + PTUtility.Line_Separator);
        Buf.append("\\red0\\green100\\blue0;" + PTUtility.Line_Separator);
        Buf.append("\\red25\\green25\\blue112;" + PTUtility.Line_Separator);
        Buf.append("\\red0\\green0\\blue128;" + PTUtility.Line_Separator);
        Buf.append("\\red75\\green0\\blue130;" + PTUtility.Line_Separator);
        Buf.append("\\red128\\green0\\blue128;" + PTUtility.Line_Separator);
        Buf.append("}" + PTUtility.Line_Separator);
        // Stylesheet: style 0 is Normal at 12 point (\fs24), and \cs10 is the additive default
        // paragraph font.
        Buf.append("{\\stylesheet" + PTUtility.Line_Separator);
        Buf.append("{\\ql \\li0\\ri0\\widctlpar\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0\\itap0 \\fs24\\lang1033\\langfe1033\\cgrid\\langnp1033\\langfenp1033 \\snext0 Normal;}" + PTUtility.Line_Separator);
        Buf.append("{\\*\\cs10 \\additive Default Paragraph Font;}" + PTUtility.Line_Separator);
        Buf.append("}" + PTUtility.Line_Separator);
        // Document information group with empty title, author and operator, and fixed stamps and
        // counts. None of it depends on the report definition.
        Buf.append("{\\info" + PTUtility.Line_Separator);
        Buf.append("{\\title}" + PTUtility.Line_Separator);
        Buf.append("{\\author}" + PTUtility.Line_Separator);
        Buf.append("{\\operator}" + PTUtility.Line_Separator);
        Buf.append("{\\creatim\\yr2002\\mo8\\dy7\\hr16\\min7}" + PTUtility.Line_Separator);
        Buf.append("{\\revtim\\yr2002\\mo8\\dy7\\hr16\\min9}" + PTUtility.Line_Separator);
        Buf.append("{\\version1}" + PTUtility.Line_Separator);
        Buf.append("{\\edmins2}" + PTUtility.Line_Separator);
        Buf.append("{\\nofpages1}" + PTUtility.Line_Separator);
        Buf.append("{\\nofwords0}" + PTUtility.Line_Separator);
        Buf.append("{\\nofchars0}" + PTUtility.Line_Separator);
        Buf.append("{\\*\\company}" + PTUtility.Line_Separator);
        Buf.append("{\\nofcharsws0}" + PTUtility.Line_Separator);
        Buf.append("{\\vern8269}" + PTUtility.Line_Separator);
        Buf.append("}" + PTUtility.Line_Separator);
        // Document-wide layout and view control words, ending with \sectd, which starts the
        // defaults of the document's single section.
        Buf.append("\\widowctrl\\ftnbj\\aenddoc\\noxlattoyen\\expshrtn\\noultrlspc\\dntblnsbdb\\nospaceforul\\formshade\\horzdoc\\dgmargin\\dghspace180\\dgvspace180\\dghorigin1800\\dgvorigin1440\\dghshow1\\dgvshow1" + PTUtility.Line_Separator);
        Buf.append("\\jexpand\\viewkind1\\viewscale110\\pgbrdrhead\\pgbrdrfoot\\splytwnine\\ftnlytwnine\\htmautsp\\nolnhtadjtbl\\useltbaln\\alntblind\\lytcalctblwd\\lyttblrtgr\\lnbrkrule \\fet0\\sectd \\linex0\\endnhere\\sectlinegrid360\\sectdefaultcl" + PTUtility.Line_Separator);
        // List numbering levels 1 to 9 for the section: upper Roman, upper letter, decimal, lower
        // letter, decimal, lower letter, lower Roman, lower letter and lower Roman, each with a
        // 720-twip hanging indent and its own punctuation text.
        Buf.append("{\\*\\pnseclvl1\\pnucrm\\pnstart1\\pnindent720\\pnhang{\\pntxta .}}" + PTUtility.Line_Separator);
        Buf.append("{\\*\\pnseclvl2\\pnucltr\\pnstart1\\pnindent720\\pnhang{\\pntxta .}}" + PTUtility.Line_Separator);
        Buf.append("{\\*\\pnseclvl3\\pndec\\pnstart1\\pnindent720\\pnhang{\\pntxta .}}" + PTUtility.Line_Separator);
        Buf.append("{\\*\\pnseclvl4\\pnlcltr\\pnstart1\\pnindent720\\pnhang{\\pntxta )}}" + PTUtility.Line_Separator);
        Buf.append("{\\*\\pnseclvl5\\pndec\\pnstart1\\pnindent720\\pnhang{\\pntxtb (}{\\pntxta )}}" + PTUtility.Line_Separator);
        Buf.append("{\\*\\pnseclvl6\\pnlcltr\\pnstart1\\pnindent720\\pnhang{\\pntxtb (}{\\pntxta )}}" + PTUtility.Line_Separator);
        Buf.append("{\\*\\pnseclvl7\\pnlcrm\\pnstart1\\pnindent720\\pnhang{\\pntxtb (}{\\pntxta )}}" + PTUtility.Line_Separator);
        Buf.append("{\\*\\pnseclvl8\\pnlcltr\\pnstart1\\pnindent720\\pnhang{\\pntxtb (}{\\pntxta )}}" + PTUtility.Line_Separator);
        Buf.append("{\\*\\pnseclvl9\\pnlcrm\\pnstart1\\pnindent720\\pnhang{\\pntxtb (}{\\pntxta )}}" + PTUtility.Line_Separator);
        
        // Each section placeholder is written only when its USE_ flag is set on the main report,
        // always in the order header, attributes, footer. The WSLET comment text has no RTF
        // meaning and is stored as literal characters in the body of the document.
        if(csReportMgr.getMainReportAttributeBool(doc, "USE_HEADER"))
            Buf.append("<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_HEADER --><!-- /WSLET -->" + PTUtility.Line_Separator);
        
        if(csReportMgr.getMainReportAttributeBool(doc, "USE_ATTR"))
            Buf.append("<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_ATTRS --><!-- /WSLET -->" + PTUtility.Line_Separator);
        
        if(csReportMgr.getMainReportAttributeBool(doc, "USE_FOOTER"))
            Buf.append("<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_FOOTER --><!-- /WSLET -->" + PTUtility.Line_Separator);
        
        // A final paragraph mark, then the brace that closes the \rtf1 group opened at the top.
        // Anything appended after this would fall outside the document group.
        Buf.append("{\\par}}" + PTUtility.Line_Separator);
        
        // WriteFile reports failure by returning false. That is turned into a java0076 exception
        // naming the full path, so a caller never sees a silent write failure.
        if(!PackageInstaller.WriteFile((Template_Dir + Name), Buf.toString()))
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076", (Template_Dir + Name)));
    }
    
    /**
     * This class will create template for the message '<!-- PARAM NAME=REPORT_HEADER -->' 
     * which can be substituted in the report main template specified by parameter 
     * 'Name' using the attribute template and header template specified by the 
     * main report template.
     * 
     * @param	doc Document to access the templates from.
     * @param	Name File name for the template.
     * 
     * @throws	Exception if an error occurs.
     */
    public void CreateMainReportHdr(Document doc, String Name) throws Exception {
        String Template_Dir = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);

        if(Template_Dir == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
        
        Node MainReport = csReportMgr.getMainReportNode(doc);
        
        // Both the header template and the attribute template must exist. The attribute template
        // supplies USE_BORDER, which sets the border style of every table in this fragment.
        Node Head_Temp = csReportMgr.getNodeObjectWithin(MainReport, "HEADER_TEMPLATE", "MAIN_REPORT");    // Header template
        if(Head_Temp == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0077"));
        
        Node Attr_Temp = csReportMgr.getNodeObjectWithin(MainReport, "ATTR_TEMPLATE", "MAIN_REPORT");    // Attribute template
        if(Attr_Temp == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));
        
        boolean Borders = csReportMgr.getNodeAttributeBool(Attr_Temp, "USE_BORDER", "ATTR_TEMPLATE");
        
        Node[] Metrics;
        
        StringBuilder Buf = new StringBuilder("");
        
        // All optional header lines sit inside one font-0 block that is opened here and closed
        // after the last flag check. With no flag set, the block is still written, empty.
        Buf.append(RTF_B_BLOCK_TEXT);
        
        // Each enabled flag adds one line: a bold colour-2 label with a trailing space, a plain
        // WSLET placeholder, and a paragraph break. The lines appear in the fixed order title,
        // count, date, report name, query name, query string, whatever order the definition lists
        // them in.
        if(csReportMgr.getNodeAttributeBool(Head_Temp, "USE_TITLE", "HEADER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00082"), ENCODING) + " " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_TITLE --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }

        if(csReportMgr.getNodeAttributeBool(Head_Temp, "USE_COUNT", "HEADER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00149"), ENCODING) + " " + RTF_E_BOLD_TEXT);
            // The count placeholder is the only header line whose placeholder has no
            // REPORT_ENCODING parameter.
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_COUNT --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }

        if(csReportMgr.getNodeAttributeBool(Head_Temp, "USE_DATE", "HEADER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00143"), ENCODING) + " " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_DATE --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }

        if(csReportMgr.getNodeAttributeBool(Head_Temp, "USE_REPORT_NAME", "HEADER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00147"), ENCODING) + " " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_REPORTNAME --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }
        
        if(csReportMgr.getNodeAttributeBool(Head_Temp, "USE_QUERY_NAME", "HEADER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0105"), ENCODING) + " " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_QUERYNAME --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }
        
        if(csReportMgr.getNodeAttributeBool(Head_Temp, "USE_QUERY_STRING", "HEADER_TEMPLATE")) {
            // The query-string label is the only one followed by a colon before the space.
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00169"), ENCODING) + ": " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_QUERYSTRING --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }
        
        Buf.append(RTF_E_BLOCK_TEXT);
        
        // Metrics are read from the header template node. A null or empty array skips the whole
        // metrics table, including its title row and the break before it.
        Metrics = csReportMgr.getReportMetrics(Head_Temp, "HEADER_TEMPLATE");
        
        if((Metrics != null)&&(Metrics.length > 0)) {
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
            Buf.append(RTF_BROW);
            // Title row: one shaded cell across the full 8000 twips, holding the localised
            // java0106 label in bold.
            Buf.append(getShadedCell(1, 1, Borders));
            Buf.append(RTF_B_BOLD_TEXT + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0106"), ENCODING) + RTF_E_BOLD_TEXT);
            Buf.append(RTF_ECELL);
            Buf.append(RTF_EROW);
            
            int Num = Metrics.length;
            for(int K = 0; (K < Num); K++) {                                           
                String MetricName;
                String Label;
                String Type;
                String Value;
                String Attr;
                String From_Date;
                int DateUnit;
                int DataType;
                
                Buf.append(RTF_BROW);
                
                // Each metric row reads eight attributes from its node. DATA_TYPE and DATE_UNIT
                // come back as numbers, and a negative value for either leaves its parameter out
                // below.
                MetricName = csReportMgr.getNodeAttribute(Metrics[K], "NAME", "METRIC_OPERATION");
                Label = csReportMgr.getNodeAttribute(Metrics[K], "LABEL", "METRIC_OPERATION");
                Type = csReportMgr.getNodeAttribute(Metrics[K], "TYPE", "METRIC_OPERATION");
                Value = csReportMgr.getNodeAttribute(Metrics[K], "VALUE", "METRIC_OPERATION");
                DataType = csReportMgr.getNodeAttributeNumber(Metrics[K], "DATA_TYPE", "METRIC_OPERATION");
                DateUnit = csReportMgr.getNodeAttributeNumber(Metrics[K], "DATE_UNIT", "METRIC_OPERATION");
                Attr = csReportMgr.getNodeAttribute(Metrics[K], "ATTRIBUTE_DATA", "METRIC_OPERATION");
                From_Date = csReportMgr.getNodeAttribute(Metrics[K], "FROM_DATE_DATA", "METRIC_OPERATION");
                
                // ValidAttributes receives the raw label, before encoding. If it throws, the
                // exception leaves this method before WriteFile, so no header file is written.
                csReportMgr.ValidAttributes(Attr, Label);
                
                // Only the label is encoded. MetricName, Type, Attr, From_Date and Value are
                // inserted into the placeholder unchanged, and Attr, From_Date and Value are
                // wrapped in double quotes.
                Label = StringUtils.encodeString(Label, ENCODING);

                // Row Label                
                Buf.append(getCell(1, 2, Borders));
                // Without borders, the label gets a trailing colon, so the unlined two-cell row
                // still reads as label and value.
                if(Borders) {
                    Buf.append(RTF_B_BOLD_TEXT + Label + RTF_E_BOLD_TEXT);
                }
                else {
                    Buf.append(RTF_B_BOLD_TEXT + Label + ": " + RTF_E_BOLD_TEXT);
                }
                Buf.append(RTF_ECELL);

                // Row Value
                Buf.append(getCell(2, 2, Borders));
                Buf.append(RTF_B_PLAIN_TEXT);
                Buf.append("<!-- WSLET CODE=PTReport -->");
                // The metric's NAME becomes a parameter name whose value is the quoted attribute
                // data, and its TYPE becomes a parameter with no value.
                Buf.append("<!-- PARAM NAME=" + MetricName + " VALUE=\"" + Attr + "\" -->");
                Buf.append("<!-- PARAM NAME=" + Type + " -->");
                if((From_Date != null)&&(From_Date.length() > 0)) {
                    Buf.append("<!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" + From_Date + "\" -->");
                }
                // REPORT_ATTR_VALUE is always written, with an empty quoted value when the metric
                // has none, while REPORT_FROM_DATE appears only when a from-date is present.
                if((Value != null)&&(Value.length() > 0)) {
                    Buf.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" + Value + "\" -->");
                }
                else {
                    Buf.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->");
                }
                
                // getDataType and getDateUnit turn the numeric codes into the text that is written
                // as the parameter values.
                if(DataType >= 0) {
                    Buf.append("<!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" + csReportMgr.getDataType(DataType) + "\" -->");
                }
                if(DateUnit >= 0) {
                    Buf.append("<!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\"" + csReportMgr.getDateUnit(DateUnit) + "\" -->");
                }
                Buf.append("<!-- /WSLET -->");
                Buf.append(RTF_E_PLAIN_TEXT);
                
                Buf.append(RTF_ECELL);
                
                Buf.append(RTF_EROW);
            }
        }

        // Column-style attribute rows hold values only, so the header adds this heading row of
        // names. Each name sits in a shaded cell from getColumnShadedCell, whose edge for index K
        // matches the getColumnCell edge used for value K.
        if(csReportMgr.getMainReportAttributeValue(doc, "STYLE").equals("Column")) {
            Node[] Attrs = csReportMgr.getMainReportAttributes(doc);

            if(Attrs != null){
                // Headings and values line up only if this sort and the one in
                // CreateMainReportAttr produce the same order. Both set SortPosition false and
                // sort the same attribute list by DISPLAY_POSITION.
                SortPosition = false;

                // Arrays.sort on an object array is stable, so attributes with equal or invalid
                // positions keep their definition order, and the invalid ones come first.
                Arrays.sort(Attrs, this);
                
                Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
                Buf.append(RTF_BROW);
                int Num = Attrs.length;
                for(int K = 0; (K < Num); K++) {                                           
                    String AttrName = csReportMgr.getNodeAttribute(Attrs[K], "NAME", "ATTRIBUTES");
                    
                    Buf.append(getColumnShadedCell(K, Borders));
                    
                    Buf.append(RTF_B_BOLD_TEXT);
                    // The attribute name is not encoded here. It goes into a PTString placeholder
                    // as the CCM_STRING value rather than being written as text.
                    Buf.append("<!-- WSLET CODE=PTString --><!-- PARAM NAME=CCM_STRING VALUE=" + AttrName + " --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->");
                    Buf.append(RTF_E_BOLD_TEXT);
                    Buf.append(RTF_ECELL);
                }
                Buf.append(RTF_EROW);
            }
        }
        
        if(!PackageInstaller.WriteFile((Template_Dir + Name), Buf.toString()))
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076", (Template_Dir + Name)));
    }
    
    /**
     * This class will create template for the message '<!-- PARAM NAME=REPORT_ATTRS -->' 
     * which can be substituted in the report main template specified by parameter 
     * 'Name' using the attribute template specified by the main report template.
     * 
     * @param	doc Document to access the templates from.
     * @param	Name File name for the template.
     * 
     * @throws	Exception if an error occurs.
     */
    public void CreateMainReportAttr(Document doc, String Name) throws Exception {
        String Template_Dir = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);

        if(Template_Dir == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
        
        Node MainReport = csReportMgr.getMainReportNode(doc);
        
        Node Attr_Temp = csReportMgr.getNodeObjectWithin(MainReport, "ATTR_TEMPLATE", "MAIN_REPORT");    // Attribute template
        if(Attr_Temp == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));
        
        boolean Column_Style = false;
        // Column_Style chooses between one row with one cell per attribute and the label/value
        // grid. Any STYLE value other than exactly "Column", compared case-sensitively, gives the
        // grid.
        Column_Style = csReportMgr.getMainReportAttributeValue(doc, "STYLE").equals("Column");

        Node[] Attrs = csReportMgr.getMainReportAttributes(doc);
        
        int Max_Col = 2;
        // COLUMN_COUNT is the number of label/value pairs on one grid row, and zero or a negative
        // value falls back to 2. Each pair takes two cells, so a grid row has Max_Col * 2 cells.
        Max_Col = csReportMgr.getNodeAttributeNumber(Attr_Temp, "COLUMN_COUNT", "ATTR_TEMPLATE");
        if(Max_Col <= 0)
            Max_Col = 2;
        
        StringBuilder Buf = new StringBuilder("");
        
        // With no attributes, an empty file is still written and the method returns at once. The
        // metrics and additional sub reports configured on the attribute template are then not
        // emitted either.
        if(Attrs == null) {
            if(!PackageInstaller.WriteFile((Template_Dir + Name), Buf.toString()))
                throw new Exception(PTUtility.getSystemData().getResourceString("java0076", (Template_Dir + Name)));
            return;
        }
        
        SortPosition = false;

        // Sorted by DISPLAY_POSITION, in the same order as the column headings that
        // CreateMainReportHdr builds.
        Arrays.sort(Attrs, this);
        
        int I = 0;
        boolean Borders = csReportMgr.getNodeAttributeBool(Attr_Temp, "USE_BORDER", "ATTR_TEMPLATE");
        
        Node[] Run_Reports;
        // Both the metrics and the additional sub reports are read from the attribute template
        // node. In column style, a break is added before the attribute row if either list is
        // non-empty.
        Node[] Metrics = csReportMgr.getReportMetrics(Attr_Temp, "ATTR_TEMPLATE");
        Run_Reports = csReportMgr.getRunReports(Attr_Temp, "ATTR_TEMPLATE");
        
        if(Column_Style) {
            // && binds tighter than ||, so this reads as (metrics present) or (run reports
            // present).
            if((Metrics != null)&&(Metrics.length > 0)||(Run_Reports != null)&&(Run_Reports.length > 0)) {
                Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
            }
        }
        
        // Column style opens its single row here and closes it after the loop, so every
        // attribute's cell lands in that one row. The grid style instead starts with a break and
        // opens and closes a row for each line.
        if(Column_Style) {
            Buf.append(RTF_BROW);
        }
        else {
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }
        
        // Form_Type is read once here and used only when an additional sub report with a name is
        // emitted at the end.
        String Form_Type = csReportMgr.getMainReportAttributeValue(doc, "TYPE");
        int Num = Attrs.length;
        // The grid branch also changes K. It advances K once per filled pair and steps it back
        // when a spanning entry interrupts a row, so that this loop's own K++ lands on the next
        // attribute not yet placed.
        for(int K = 0; (K < Num); K++) {                                           
            String LabelName = csReportMgr.getNodeAttribute(Attrs[K], "NAME", "ATTRIBUTES");
            
            if(Column_Style) {
                // In column style the cell index is K itself, so the Kth attribute after sorting
                // sits under the Kth heading. {LINE} and {BLANK} each become a single cell
                // containing a space.
                Buf.append(getColumnCell(K, Borders));
                Buf.append(RTF_B_PLAIN_TEXT);
                if(LabelName.equals("{LINE}")||LabelName.equals("{BLANK}")) {
                    Buf.append(" ");
                }
                else {
                    Buf.append(getAttributeData(LabelName));
                }
                Buf.append(RTF_E_PLAIN_TEXT);
                Buf.append(RTF_ECELL);
            }
            else {
                // A spanning attribute gets a row of its own: a narrow label cell and a value cell
                // that runs to the right edge.
                boolean Span = csReportMgr.getNodeAttributeBool(Attrs[K], "SPAN", "ATTRIBUTES");
                
                // {LINE} always produces a row with one blank cell across the full 8000 twips,
                // whatever its SPAN setting. It acts as a separator between grid rows.
                if(LabelName.equals("{LINE}")) { 
                    Buf.append(RTF_BROW);
                    Buf.append(getCell(1, 1, Borders));
                    Buf.append(RTF_B_PLAIN_TEXT);
                    Buf.append(" ");
                    Buf.append(RTF_E_PLAIN_TEXT);
                    Buf.append(RTF_ECELL);
                    Buf.append(RTF_EROW);
                }
                else {
                    Buf.append(RTF_BROW);
                    // Example with Max_Col 2: the label cell ends at 8000 / 4 * 1 = 2000 and the
                    // value cell at 8000 / 4 * 4 = 8000, so the value takes the remaining three
                    // quarters of the row.
                    if(Span) {
                        // A spanning {BLANK} gives the same two cell edges, with a space in each,
                        // which makes an empty row across the full width.
                        if(LabelName.equals("{BLANK}")) {
                            Buf.append(getCell(1, Max_Col * 2, Borders));
                            Buf.append(RTF_B_PLAIN_TEXT);
                            Buf.append(" ");
                            Buf.append(RTF_E_PLAIN_TEXT);
                            Buf.append(RTF_ECELL);
                            
                            Buf.append(getCell((Max_Col * 2), (Max_Col * 2), Borders));
                            Buf.append(RTF_B_PLAIN_TEXT);
                            Buf.append(" ");
                            Buf.append(RTF_E_PLAIN_TEXT);
                            Buf.append(RTF_ECELL);
                        }
                        else {
                            // Row Label
                            Buf.append(getCell(1, Max_Col * 2, Borders));
                            Buf.append(RTF_B_BOLD_TEXT);
                            if(Borders) {
                                Buf.append("<!-- WSLET CODE=PTString --><!-- PARAM NAME=CCM_STRING VALUE=" + LabelName + " --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->");
                            }
                            else {
                                Buf.append("<!-- WSLET CODE=PTString --><!-- PARAM NAME=CCM_STRING VALUE=" + LabelName + " --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->: ");
                            }
                            Buf.append(RTF_E_BOLD_TEXT);
                            Buf.append(RTF_ECELL);

                            // Row Value
                            Buf.append(getCell((Max_Col * 2), (Max_Col * 2), Borders));
                            Buf.append(RTF_B_PLAIN_TEXT);
                            Buf.append(getAttributeData(LabelName));
                            Buf.append(RTF_E_PLAIN_TEXT);
                            Buf.append(RTF_ECELL);
                        }
                        Buf.append(RTF_EROW);
                    }
                    else {
                        for(I = 0; (I < Max_Col); I++) {                                           
                            // K can pass the last attribute when the list ends partway through a
                            // row. The else branch below then pads the remaining pairs with blank
                            // cells, so every grid row keeps Max_Col * 2 cells.
                            if(K < Num) {
                                // At I = 0 this is false, because the outer checks already sent
                                // spanning and {LINE} attributes elsewhere; it only applies to an
                                // attribute pulled in by the K++ below. Example with Max_Col 2, A
                                // and then a spanning S: A fills pair 0 and K moves to S. At I =
                                // 1, K steps back to A and pair 1 is padded, so the outer K++
                                // returns to S, which gets its own row.
                                if(Span||LabelName.equals("{LINE}")) {
                                    // Leave this attribute for the next row and pad the remaining columns
                                    K--;
                                    // Pads every pair from the current one to the end, so the
                                    // interrupted row keeps its full cell count. The break then
                                    // leaves the pair loop.
                                    for(; (I < Max_Col); I++) {
                                        Buf.append(getCell((I * 2) + 1, (Max_Col * 2), Borders));
                                        Buf.append(RTF_B_PLAIN_TEXT);
                                        Buf.append(" ");
                                        Buf.append(RTF_E_PLAIN_TEXT);
                                        Buf.append(RTF_ECELL);
                                        
                                        Buf.append(getCell((I * 2) + 2, (Max_Col * 2), Borders));
                                        Buf.append(RTF_B_PLAIN_TEXT);
                                        Buf.append(" ");
                                        Buf.append(RTF_E_PLAIN_TEXT);
                                        Buf.append(RTF_ECELL);
                                    }
                                    break;
                                }
                                // A non-spanning {BLANK} takes one pair slot with two empty cells,
                                // which leaves a gap in the grid at that position.
                                if(LabelName.equals("{BLANK}")) {
                                    Buf.append(getCell((I * 2) + 1, (Max_Col * 2), Borders));
                                    Buf.append(RTF_B_PLAIN_TEXT);
                                    Buf.append(" ");
                                    Buf.append(RTF_E_PLAIN_TEXT);
                                    Buf.append(RTF_ECELL);
                                    
                                    Buf.append(getCell((I * 2) + 2, (Max_Col * 2), Borders));
                                    Buf.append(RTF_B_PLAIN_TEXT);
                                    Buf.append(" ");
                                    Buf.append(RTF_E_PLAIN_TEXT);
                                    Buf.append(RTF_ECELL);
                                }
                                else {
                                    // Row Label
                                    Buf.append(getCell((I * 2) + 1, (Max_Col * 2), Borders));
                                    
                                    Buf.append(RTF_B_BOLD_TEXT);
                                    // With borders the label has no colon; without them, ": "
                                    // follows the placeholder, the same rule the metric rows use.
                                    if(Borders) {
                                        Buf.append("<!-- WSLET CODE=PTString --><!-- PARAM NAME=CCM_STRING VALUE=" + LabelName + " --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->");
                                    }
                                    else {
                                        Buf.append("<!-- WSLET CODE=PTString --><!-- PARAM NAME=CCM_STRING VALUE=" + LabelName + " --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->: ");
                                    }
                                    Buf.append(RTF_E_BOLD_TEXT);
                                    Buf.append(RTF_ECELL);

                                    // Row Value
                                    Buf.append(getCell((I * 2) + 2, (Max_Col * 2), Borders));
                                    Buf.append(RTF_B_PLAIN_TEXT);
                                    Buf.append(getAttributeData(LabelName));
                                    Buf.append(RTF_E_PLAIN_TEXT);
                                    Buf.append(RTF_ECELL);
                                }
                                   
                                // K moves to the next attribute only between pairs. On the last
                                // pair it stays, and the outer K++ moves on, so no attribute is
                                // skipped or repeated. Example with Max_Col 2 and A, B, C: row one
                                // holds A and B with K left on B, then the outer K++ reaches C,
                                // and row two holds C plus a blank pair.
                                if(I != (Max_Col - 1)) {                                           
                                    K++;
                                }
                                // Reloads the name and SPAN flag for the attribute that the next
                                // pair will show. When K has reached Num, nothing is read, and the
                                // padding branch handles the remaining pairs.
                                if(K < Num) {                                           
                                    LabelName = csReportMgr.getNodeAttribute(Attrs[K], "NAME", "ATTRIBUTES");
                                    Span = csReportMgr.getNodeAttributeBool(Attrs[K], "SPAN", "ATTRIBUTES");
                                }
                            }
                            else {
                                // A blank pair for a row that ran out of attributes, with cell
                                // edges at the same positions a filled pair would use.
                                Buf.append(getCell(((I * 2) + 1), (Max_Col * 2), Borders));
                                Buf.append(RTF_B_PLAIN_TEXT);
                                Buf.append(" ");
                                Buf.append(RTF_E_PLAIN_TEXT);
                                Buf.append(RTF_ECELL);
                                
                                Buf.append(getCell((I * 2) + 2, (Max_Col * 2), Borders));
                                Buf.append(RTF_B_PLAIN_TEXT);
                                Buf.append(" ");
                                Buf.append(RTF_E_PLAIN_TEXT);
                                Buf.append(RTF_ECELL);
                            }
                        }
                        Buf.append(RTF_EROW);
                    }
                }
            }
        }
        
        // Closes the single column-style row that was opened before the loop.
        if(Column_Style) {
            Buf.append(RTF_EROW);
        }
        
        // Metrics
        if((Metrics != null)&&(Metrics.length > 0)) {
            // Unlike the metric rows of the header, these also carry REPORT_TO_DATE when a to-date
            // is set, and the title row uses the java0107 label.
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
            Buf.append(RTF_BROW);
            Buf.append(getShadedCell(1, 1, Borders));
            Buf.append(RTF_B_BOLD_TEXT + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0107"), ENCODING) + RTF_E_BOLD_TEXT);
            Buf.append(RTF_ECELL);
            Buf.append(RTF_EROW);
            
            int Num1 = Metrics.length;
            for(int K = 0; (K < Num1); K++) {                                           
                String MetricName;
                String Label;
                String Type;
                String Value;
                String Attr;
                String To_Date;
                String From_Date;
                int DataType;
                int DateUnit;
                
                MetricName = csReportMgr.getNodeAttribute(Metrics[K], "NAME", "METRIC_OPERATION");
                Label = csReportMgr.getNodeAttribute(Metrics[K], "LABEL", "METRIC_OPERATION");
                Type = csReportMgr.getNodeAttribute(Metrics[K], "TYPE", "METRIC_OPERATION");
                Value = csReportMgr.getNodeAttribute(Metrics[K], "VALUE", "METRIC_OPERATION");
                DataType = csReportMgr.getNodeAttributeNumber(Metrics[K], "DATA_TYPE", "METRIC_OPERATION");
                DateUnit = csReportMgr.getNodeAttributeNumber(Metrics[K], "DATE_UNIT", "METRIC_OPERATION");
                Attr = csReportMgr.getNodeAttribute(Metrics[K], "ATTRIBUTE_DATA", "METRIC_OPERATION");
                To_Date = csReportMgr.getNodeAttribute(Metrics[K], "TO_DATE_DATA", "METRIC_OPERATION");
                From_Date = csReportMgr.getNodeAttribute(Metrics[K], "FROM_DATE_DATA", "METRIC_OPERATION");
                
                // ValidAttributes gets the unencoded label. An exception from it ends the method
                // before the file is written.
                csReportMgr.ValidAttributes(Attr, Label);
                
                Label = StringUtils.encodeString(Label, ENCODING);

                // The row is opened after all the attributes are read, but the emitted structure
                // matches the header metric rows: a label cell ending at 4000 and a value cell
                // ending at 8000.
                Buf.append(RTF_BROW);
                
                // Row Label                
                Buf.append(getCell(1, 2, Borders));
                Buf.append(RTF_B_BOLD_TEXT);
                if(Borders) {
                    Buf.append(Label);
                }
                else {
                    Buf.append(Label + ": ");
                }
                Buf.append(RTF_E_BOLD_TEXT);
                Buf.append(RTF_ECELL);

                // Row Value
                Buf.append(getCell(2, 2, Borders));
                Buf.append(RTF_B_PLAIN_TEXT);
                Buf.append("<!-- WSLET CODE=PTReport -->");
                Buf.append("<!-- PARAM NAME=" + MetricName + " VALUE=\"" + Attr + "\" -->");
                Buf.append("<!-- PARAM NAME=" + Type + " -->");
                // When both dates are present, the to-date parameter comes before the from-date.
                if((To_Date != null)&&(To_Date.length() > 0)) {
                    Buf.append("<!-- PARAM NAME=REPORT_TO_DATE VALUE=\"" + To_Date + "\" -->");
                }
                if((From_Date != null)&&(From_Date.length() > 0)) {
                    Buf.append("<!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" + From_Date + "\" -->");
                }
                if((Value != null)&&(Value.length() > 0)) {
                    Buf.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" + Value + "\" -->");
                }
                else {
                    Buf.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->");
                }
                if(DataType >= 0) {
                    Buf.append("<!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" + csReportMgr.getDataType(DataType) + "\" -->");
                }
                if(DateUnit >= 0) {
                    Buf.append("<!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\"" + csReportMgr.getDateUnit(DateUnit) + "\" -->");
                }
                Buf.append("<!-- /WSLET -->");
                Buf.append(RTF_E_PLAIN_TEXT);
                
                Buf.append(RTF_ECELL);
                Buf.append(RTF_EROW);
            }
        }

        // Additional Sub reports
        if((Run_Reports != null)&&(Run_Reports.length > 0)) {
            int Num1 = Run_Reports.length;
            for(int K = 0; (K < Num1); K++) {                                           
                String Report_Name = csReportMgr.getNodeAttribute(Run_Reports[K], "RUN_REPORT_NAME", "ADDITIONAL_SUB_REPORT");
                String Report_Query = csReportMgr.getNodeAttribute(Run_Reports[K], "RUN_REPORT_QUERY", "ADDITIONAL_SUB_REPORT");
                // Entries without a RUN_REPORT_NAME are skipped entirely. Each named one gets a
                // break, a shaded title row with the report name written raw, another break, and a
                // block holding an inline report placeholder.
                if((Report_Name != null)&&(Report_Name.length() > 0)) {
                    Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
                    Buf.append(RTF_BROW);
                    Buf.append(getShadedCell(1, 1, Borders));
                    Buf.append(RTF_B_BOLD_TEXT);
                    Buf.append(Report_Name);
                    Buf.append(RTF_E_BOLD_TEXT);
                    Buf.append(RTF_ECELL);
                    Buf.append(RTF_EROW);

                    Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
                    
                    Buf.append(RTF_B_BLOCK_TEXT);
                    // The default query depends on the report's TYPE: CHANGE_REQUEST compares
                    // problem_number, TASK compares task_number, and OBJECT compares cvid, each
                    // against the %-prefixed token of the same name. A non-empty RUN_REPORT_QUERY
                    // replaces the default.
                    if(Form_Type.equals("CHANGE_REQUEST")) {
                        Buf.append("<!-- WSLET CODE=PTReport -->");
                        Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_REPORT VALUE=\"" + Report_Name + "\" -->");
                        if((Report_Query != null)&&(Report_Query.length() > 0)) {
                            Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"" + Report_Query + "\" -->");
                        }
                        else {
                            Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"(problem_number='%problem_number')\" -->");
                        }
                        // The empty-result text is the localised java0012 string wrapped in <I>
                        // tags, and the no-main value is a fixed file name. Both are the same for
                        // every form type.
                        Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_EMPTY_STRING VALUE=\"<I>" + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0012"), ENCODING) + "</I>\" -->");
                        Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_NO_MAIN VALUE=\"sub_report_no_main_rpt.html\" -->");
                        Buf.append("<!-- /WSLET -->");
                    }
                    else if(Form_Type.equals("TASK")) {
                        Buf.append("<!-- WSLET CODE=PTReport -->");
                        Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_REPORT VALUE=\"" + Report_Name + "\" -->");
                        if((Report_Query != null)&&(Report_Query.length() > 0)) {
                            Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"" + Report_Query + "\" -->");
                        }
                        else {
                            Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"(task_number='%task_number')\" -->");
                        }
                        Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_EMPTY_STRING VALUE=\"<I>" + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0012"), ENCODING) + "</I>\" -->");
                        Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_NO_MAIN VALUE=\"sub_report_no_main_rpt.html\" -->");
                        Buf.append("<!-- /WSLET -->");
                    }
                    else if(Form_Type.equals("OBJECT")) {
                        Buf.append("<!-- WSLET CODE=PTReport -->");
                        Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_REPORT VALUE=\"" + Report_Name + "\" -->");
                        if((Report_Query != null)&&(Report_Query.length() > 0)) {
                            Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"" + Report_Query + "\" -->");
                        }
                        else {
                            Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"(cvid='%cvid')\" -->");
                        }
                        Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_EMPTY_STRING VALUE=\"<I>" + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0012"), ENCODING) + "</I>\" -->");
                        Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_NO_MAIN VALUE=\"sub_report_no_main_rpt.html\" -->");
                        Buf.append("<!-- /WSLET -->");
                    }
                    else {
                        // Any other TYPE throws java0043 with the type in the message. This
                        // happens only when a named run report exists, and because it comes before
                        // WriteFile, no attribute file is written.
                        throw new Exception(PTUtility.getSystemData().getResourceString("java0043", Form_Type));
                    }
                    Buf.append(RTF_E_BLOCK_TEXT);
                }
            }
        }
        
        // Written even when the grid produced nothing beyond the leading break or empty row
        // markers.
        if(!PackageInstaller.WriteFile((Template_Dir + Name), Buf.toString()))
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076", (Template_Dir + Name)));
    }
    
    /**
     * This class will create the image template file specified by parameter 
     * 'Name' using the image template specified by the main report template.
     * 
     * @param	doc Document to access the templates from.
     * @param	Name File name for the template.
     * 
     * @throws	Exception if an error occurs.
     */
    public void CreateMainReportImg(Document doc, String Name) throws Exception {
        String Template_Dir = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);

        if(Template_Dir == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
        
        Node MainReport = csReportMgr.getMainReportNode(doc);
        
        // The image template must be present, or java0078 is thrown. None of its attributes are
        // read after this check.
        Node Img_Temp = csReportMgr.getNodeObjectWithin(MainReport, "IMAGE_TEMPLATE", "MAIN_REPORT");    // Image template
        if(Img_Temp == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0078"));
        
        // Charts are looked up from the main report node, not from the image template node.
        Node[] Charts = csReportMgr.getImageCharts(MainReport);
        
        StringBuilder Buf = new StringBuilder("");
        
        // With no charts, an empty file is written and the method returns.
        if(Charts == null) {
            if(!PackageInstaller.WriteFile((Template_Dir + Name), Buf.toString()))
                throw new Exception(PTUtility.getSystemData().getResourceString("java0076", (Template_Dir + Name)));
            return;
        }

        // With charts, the file contains only an opened and closed font-0 block, with no chart
        // markup between the two.
        Buf.append(RTF_B_BLOCK_TEXT);
        
        Buf.append(RTF_E_BLOCK_TEXT);

        if(!PackageInstaller.WriteFile((Template_Dir + Name), Buf.toString()))
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076", (Template_Dir + Name)));
    }
    
    /**
     * This class will create the grouping template file specified by parameter 
     * 'Name' using the grouping template specified by the main report template.
     * 
     * @param	doc Document to access the templates from.
     * @param	Name File name for the template.
     * 
     * @throws	Exception if an error occurs.
     */
    public void CreateMainReportGrp(Document doc, String Name) throws Exception {
        String Template_Dir = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);

        if(Template_Dir == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
        
        Node MainReport = csReportMgr.getMainReportNode(doc);
        
        Node Grp_Temp = csReportMgr.getNodeObjectWithin(MainReport, "GROUPING_TEMPLATE", "MAIN_REPORT");  // Grouping template
        if(Grp_Temp == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0081"));
        
        Node Attr_Temp = csReportMgr.getNodeObjectWithin(MainReport, "ATTR_TEMPLATE", "MAIN_REPORT");    // Attribute template
        if(Attr_Temp == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));
        
        // Borders for the grouping tables come from the attribute template's USE_BORDER, like
        // every other fragment, not from the grouping template.
        boolean Borders = csReportMgr.getNodeAttributeBool(Attr_Temp, "USE_BORDER", "ATTR_TEMPLATE");
        
        StringBuilder Buf = new StringBuilder("");
        
        Node[] Metrics;
        
        // The grouping attribute's name becomes the CCM_STRING value of the label in the USE_VALUE
        // row, and it is not encoded.
        String Group_Attr = csReportMgr.getMainReportAttributeValue(doc, "GROUPING_ATTRIBUTE");
        boolean Column_Style = false;
        // Column style changes only one thing here: a trailing break is added at the end of the
        // fragment.
        Column_Style = csReportMgr.getMainReportAttributeValue(doc, "STYLE").equals("Column");
        
        // The fragment always starts with a break and a full-width shaded title row labelled
        // java0108, even when no grouping flag is set and no metric exists.
        Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        
        Buf.append(RTF_BROW);
        Buf.append(getShadedCell(1, 1, Borders));
        Buf.append(RTF_B_BOLD_TEXT + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0108"), ENCODING) + RTF_E_BOLD_TEXT);
        Buf.append(RTF_ECELL);
        Buf.append(RTF_EROW);
        
        // USE_VALUE adds a two-cell row: the grouping attribute's name in bold, and the
        // REPORT_GROUP_BY placeholder in colour 6 (255,0,0 in the colour table).
        if(csReportMgr.getNodeAttributeBool(Grp_Temp, "USE_VALUE", "GROUPING_TEMPLATE")) { 
            Buf.append(RTF_BROW);
            Buf.append(getCell(1, 2, Borders));
            
            if(Borders) {
                Buf.append(RTF_B_BOLD_TEXT + "<!-- WSLET CODE=PTString --><!-- PARAM NAME=CCM_STRING VALUE=" + Group_Attr + " --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_BOLD_TEXT);
            }
            else {
                Buf.append(RTF_B_BOLD_TEXT + "<!-- WSLET CODE=PTString --><!-- PARAM NAME=CCM_STRING VALUE=" + Group_Attr + " --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->: " + RTF_E_BOLD_TEXT);
            }
            Buf.append(RTF_ECELL);
            Buf.append(getCell(2, 2, Borders));
            
            Buf.append(getPlainColorText(6) + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_GROUP_BY --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_ECELL);
            Buf.append(RTF_EROW);
        }

        // USE_COUNT adds a row with the localised java0013 label and a REPORT_GROUP_COUNT
        // placeholder, also in colour 6, and without an encoding parameter.
        if(csReportMgr.getNodeAttributeBool(Grp_Temp, "USE_COUNT", "GROUPING_TEMPLATE")) { 
            Buf.append(RTF_BROW);
            Buf.append(getCell(1, 2, Borders));
            
            if(Borders) {
                Buf.append(RTF_B_BOLD_TEXT + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0013"), ENCODING) + RTF_E_BOLD_TEXT);
            }
            else {
                Buf.append(RTF_B_BOLD_TEXT + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0013"), ENCODING) + ": " + RTF_E_BOLD_TEXT);
            }
            Buf.append(RTF_ECELL);
            Buf.append(getCell(2, 2, Borders));
            
            Buf.append(getPlainColorText(6) + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_GROUP_COUNT --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_ECELL);
            Buf.append(RTF_EROW);
        }
        
        // Grouping metrics come from the grouping template and use the java0109 title. Like header
        // metrics, they carry a from-date but never a to-date.
        Metrics = csReportMgr.getReportMetrics(Grp_Temp, "GROUPING_TEMPLATE");
        
        if((Metrics != null)&&(Metrics.length > 0)) {
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
            
            Buf.append(RTF_BROW);
            Buf.append(getShadedCell(1, 1, Borders));
            Buf.append(RTF_B_BOLD_TEXT + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0109"), ENCODING) + RTF_E_BOLD_TEXT);
            Buf.append(RTF_ECELL);
            Buf.append(RTF_EROW);
            
            int Num = Metrics.length;
            for(int K = 0; (K < Num); K++) {                                           
                String MetricName;
                String Label;
                String Type;
                String Value;
                String Attr;
                String From_Date;
                int DataType;
                int DateUnit;
                
                Buf.append(RTF_BROW);
                
                MetricName = csReportMgr.getNodeAttribute(Metrics[K], "NAME", "METRIC_OPERATION");
                Label = csReportMgr.getNodeAttribute(Metrics[K], "LABEL", "METRIC_OPERATION");
                Type = csReportMgr.getNodeAttribute(Metrics[K], "TYPE", "METRIC_OPERATION");
                Value = csReportMgr.getNodeAttribute(Metrics[K], "VALUE", "METRIC_OPERATION");
                DataType = csReportMgr.getNodeAttributeNumber(Metrics[K], "DATA_TYPE", "METRIC_OPERATION");
                DateUnit = csReportMgr.getNodeAttributeNumber(Metrics[K], "DATE_UNIT", "METRIC_OPERATION");
                Attr = csReportMgr.getNodeAttribute(Metrics[K], "ATTRIBUTE_DATA", "METRIC_OPERATION");
                From_Date = csReportMgr.getNodeAttribute(Metrics[K], "FROM_DATE_DATA", "METRIC_OPERATION");
                
                csReportMgr.ValidAttributes(Attr, Label);
                
                Label = StringUtils.encodeString(Label, ENCODING);

                // Row Label                
                Buf.append(getCell(1, 2, Borders));
                if(Borders) {
                    Buf.append(RTF_B_BOLD_TEXT + Label + RTF_E_BOLD_TEXT);
                }
                else {
                    Buf.append(RTF_B_BOLD_TEXT + Label + ": " + RTF_E_BOLD_TEXT);
                }
                Buf.append(RTF_ECELL);

                // Row Value
                Buf.append(getCell(2, 2, Borders));
                Buf.append(RTF_B_PLAIN_TEXT);
                Buf.append("<!-- WSLET CODE=PTReport -->");
                Buf.append("<!-- PARAM NAME=" + MetricName + " VALUE=\"" + Attr + "\" -->");
                // The REPORT_GRP_METRIC marker, placed right after the metric name parameter, is
                // what sets these placeholders apart from the header and footer metrics.
                Buf.append("<!-- PARAM NAME=REPORT_GRP_METRIC -->");
                Buf.append("<!-- PARAM NAME=" + Type + " -->");
                if((From_Date != null)&&(From_Date.length() > 0)) {
                    Buf.append("<!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" + From_Date + "\" -->");
                }
                if((Value != null)&&(Value.length() > 0)) {
                    Buf.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" + Value + "\" -->");
                }
                else {
                    Buf.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->");
                }
                if(DataType >= 0) {
                    Buf.append("<!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" + csReportMgr.getDataType(DataType) + "\" -->");
                }
                if(DateUnit >= 0) {
                    Buf.append("<!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\"" + csReportMgr.getDateUnit(DateUnit) + "\" -->");
                }
                Buf.append("<!-- /WSLET -->");
                Buf.append(RTF_E_PLAIN_TEXT);
                
                Buf.append(RTF_ECELL);
                
                Buf.append(RTF_EROW);
            }
        }

        // The trailing break is added only in column style.
        if(Column_Style) {
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }
        
        // An empty grouping template setup still produces a file containing at least the break and
        // the title row.
        if(!PackageInstaller.WriteFile((Template_Dir + Name), Buf.toString()))
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076", (Template_Dir + Name)));
    }
    
    /**
     * This class will create template for the message '<!-- PARAM NAME=REPORT_FOOTER -->' 
     * which can be substituted in the report main template specified by parameter 
     * 'Name' using the footer template specified by the main report template.
     * 
     * @param	doc Document to access the templates from.
     * @param	Name File name for the template.
     * 
     * @throws	Exception if an error occurs.
     */
    public void CreateMainReportFtr(Document doc, String Name) throws Exception {
        String Template_Dir = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);

        if(Template_Dir == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
        
        Node MainReport = csReportMgr.getMainReportNode(doc);
        
        // Both the footer template and the attribute template must exist. Only USE_BORDER is read
        // from the attribute template.
        Node Ftr_Temp = csReportMgr.getNodeObjectWithin(MainReport, "FOOTER_TEMPLATE", "MAIN_REPORT");  // Footer template
        if(Ftr_Temp == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0082"));
        
        Node Attr_Temp = csReportMgr.getNodeObjectWithin(MainReport, "ATTR_TEMPLATE", "MAIN_REPORT");    // Attribute template
        if(Attr_Temp == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));
        
        boolean Borders = csReportMgr.getNodeAttributeBool(Attr_Temp, "USE_BORDER", "ATTR_TEMPLATE");
        
        Node[] Metrics;
        
        StringBuilder Buf = new StringBuilder("");
        
        // The footer starts with a break, then offers the same six optional lines as the header,
        // in the same order and markup, each gated by its FOOTER_TEMPLATE flag.
        Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        Buf.append(RTF_B_BLOCK_TEXT);
        
        if(csReportMgr.getNodeAttributeBool(Ftr_Temp, "USE_TITLE", "FOOTER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00082"), ENCODING) + " " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_TITLE --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }

        if(csReportMgr.getNodeAttributeBool(Ftr_Temp, "USE_COUNT", "FOOTER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00149"), ENCODING) + " " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_COUNT --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }

        if(csReportMgr.getNodeAttributeBool(Ftr_Temp, "USE_DATE", "FOOTER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00143"), ENCODING) + " " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_DATE --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }
        
        if(csReportMgr.getNodeAttributeBool(Ftr_Temp, "USE_REPORT_NAME", "FOOTER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00147"), ENCODING) + " " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_REPORTNAME --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }
        
        if(csReportMgr.getNodeAttributeBool(Ftr_Temp, "USE_QUERY_NAME", "FOOTER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0105"), ENCODING) + " " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_QUERYNAME --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }
        
        if(csReportMgr.getNodeAttributeBool(Ftr_Temp, "USE_QUERY_STRING", "FOOTER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00169"), ENCODING) + ": " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_QUERYSTRING --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }
        
        Buf.append(RTF_E_BLOCK_TEXT);
        
        // Footer metrics come from the footer template and use the java0110 title. Like the header
        // metrics, they carry a from-date but no to-date.
        Metrics = csReportMgr.getReportMetrics(Ftr_Temp, "FOOTER_TEMPLATE");
        
        if((Metrics != null)&&(Metrics.length > 0)) {
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
            Buf.append(RTF_BROW);
            Buf.append(getShadedCell(1, 1, Borders));
            Buf.append(RTF_B_BOLD_TEXT + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0110"), ENCODING) + RTF_E_BOLD_TEXT);
            Buf.append(RTF_ECELL);
            Buf.append(RTF_EROW);
            
            int Num = Metrics.length;
            for(int K = 0; (K < Num); K++) {                                           
                String MetricName;
                String Label;
                String Type;
                String Value;
                String Attr;
                String From_Date;
                int DataType;
                int DateUnit;
                
                Buf.append(RTF_BROW);
                
                MetricName = csReportMgr.getNodeAttribute(Metrics[K], "NAME", "METRIC_OPERATION");
                Label = csReportMgr.getNodeAttribute(Metrics[K], "LABEL", "METRIC_OPERATION");
                Type = csReportMgr.getNodeAttribute(Metrics[K], "TYPE", "METRIC_OPERATION");
                Value = csReportMgr.getNodeAttribute(Metrics[K], "VALUE", "METRIC_OPERATION");
                DataType = csReportMgr.getNodeAttributeNumber(Metrics[K], "DATA_TYPE", "METRIC_OPERATION");
                DateUnit = csReportMgr.getNodeAttributeNumber(Metrics[K], "DATE_UNIT", "METRIC_OPERATION");
                Attr = csReportMgr.getNodeAttribute(Metrics[K], "ATTRIBUTE_DATA", "METRIC_OPERATION");
                From_Date = csReportMgr.getNodeAttribute(Metrics[K], "FROM_DATE_DATA", "METRIC_OPERATION");
                
                // As in the other metric loops, validation gets the unencoded label, and an
                // exception from it prevents the write.
                csReportMgr.ValidAttributes(Attr, Label);
                
                Label = StringUtils.encodeString(Label, ENCODING);

                // Row Label                
                Buf.append(getCell(1, 2, Borders));
                if(Borders) {
                    Buf.append(RTF_B_BOLD_TEXT + Label + RTF_E_BOLD_TEXT);
                }
                else {
                    Buf.append(RTF_B_BOLD_TEXT + Label + ": " + RTF_E_BOLD_TEXT);
                }
                Buf.append(RTF_ECELL);

                // Row Value
                Buf.append(getCell(2, 2, Borders));
                Buf.append(RTF_B_PLAIN_TEXT);
                Buf.append("<!-- WSLET CODE=PTReport -->");
                Buf.append("<!-- PARAM NAME=" + MetricName + " VALUE=\"" + Attr + "\" -->");
                Buf.append("<!-- PARAM NAME=" + Type + " -->");
                if((From_Date != null)&&(From_Date.length() > 0)) {
                    Buf.append("<!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" + From_Date + "\" -->");
                }
                if((Value != null)&&(Value.length() > 0)) {
                    Buf.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" + Value + "\" -->");
                }
                else {
                    Buf.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->");
                }
                if(DataType >= 0) {
                    Buf.append("<!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" + csReportMgr.getDataType(DataType) + "\" -->");
                }
                if(DateUnit >= 0) {
                    Buf.append("<!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\"" + csReportMgr.getDateUnit(DateUnit) + "\" -->");
                }
                Buf.append("<!-- /WSLET -->");
                Buf.append(RTF_E_PLAIN_TEXT);
                
                Buf.append(RTF_ECELL);
                Buf.append(RTF_EROW);
            }
        }
        
        // The footer file is written even when no flag is set and no metric exists; it then holds
        // only the break and an empty block.
        if(!PackageInstaller.WriteFile((Template_Dir + Name), Buf.toString()))
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076", (Template_Dir + Name)));
    }
    
    /**
     * This class will create the sub report header template file specified by 
     * parameter 'Name' using the header and attribute templates specified by the 
     * sub report.
     * 
     * @param	Report Sub report node.
     * @param	Name File name for the template.
     * @param	Rpt_Num Report number.
     * @param	Show_Status Show sub report status.
     * @param	Tot_Rpt Total number of sub reports.
     * 
     * @throws	Exception if an error occurs.
     */
    public void CreateSubReportHdr(Node Report, String Name, int Rpt_Num, boolean Show_Status, int Tot_Rpt) throws Exception {
        String Template_Dir = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);
        
        if(Template_Dir == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
        
        // The templates come from the sub report node passed in, looked up under the SUB_REPORT
        // tag rather than the document's main report. Missing ones throw the same java0077 and
        // java0075 messages as the main report.
        Node Head_Temp = csReportMgr.getNodeObjectWithin(Report, "HEADER_TEMPLATE", "SUB_REPORT");       // Header template
        if(Head_Temp == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0077"));
        
        Node Attr_Temp = csReportMgr.getNodeObjectWithin(Report, "ATTR_TEMPLATE", "SUB_REPORT");    // Attribute template
        if(Attr_Temp == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));
        
        boolean Borders = csReportMgr.getNodeAttributeBool(Attr_Temp, "USE_BORDER", "ATTR_TEMPLATE");
        
        Node[] Metrics;
        StringBuilder Buf = new StringBuilder("");
        
        // Unlike the main report header, a sub-report header begins with a paragraph break before
        // its block of optional lines.
        Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        Buf.append(RTF_B_BLOCK_TEXT);
        
        if(csReportMgr.getNodeAttributeBool(Head_Temp, "USE_TITLE", "HEADER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00082"), ENCODING) + " " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_TITLE --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }

        if(csReportMgr.getNodeAttributeBool(Head_Temp, "USE_COUNT", "HEADER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00149"), ENCODING) + " " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_COUNT --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }

        if(csReportMgr.getNodeAttributeBool(Head_Temp, "USE_DATE", "HEADER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00143"), ENCODING) + " " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_DATE --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }

        if(csReportMgr.getNodeAttributeBool(Head_Temp, "USE_REPORT_NAME", "HEADER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00147"), ENCODING) + " " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_REPORTNAME --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }

        if(csReportMgr.getNodeAttributeBool(Head_Temp, "USE_QUERY_NAME", "HEADER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0105"), ENCODING) + " " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_QUERYNAME --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }
        
        if(csReportMgr.getNodeAttributeBool(Head_Temp, "USE_QUERY_STRING", "HEADER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00169"), ENCODING) + ": " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_QUERYSTRING --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }
        
        Buf.append(RTF_E_BLOCK_TEXT);
        
        // Metrics come from the sub report's header template. They use the java0106 title and the
        // same placeholder layout as the main header.
        Metrics = csReportMgr.getReportMetrics(Head_Temp, "HEADER_TEMPLATE");
        
        if((Metrics != null)&&(Metrics.length > 0)) {
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
            Buf.append(RTF_BROW);
            Buf.append(getShadedCell(1, 1, Borders));
            Buf.append(RTF_B_BOLD_TEXT + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0106"), ENCODING) + RTF_E_BOLD_TEXT);
            Buf.append(RTF_ECELL);
            Buf.append(RTF_EROW);
            
            int Num = Metrics.length;
            for(int K = 0; (K < Num); K++) {                                           
                String MetricName;
                String Label;
                String Type;
                String Value;
                String Attr;
                String From_Date;
                int DataType;
                int DateUnit;
                
                Buf.append(RTF_BROW);
                
                MetricName = csReportMgr.getNodeAttribute(Metrics[K], "NAME", "METRIC_OPERATION");
                Label = csReportMgr.getNodeAttribute(Metrics[K], "LABEL", "METRIC_OPERATION");
                Type = csReportMgr.getNodeAttribute(Metrics[K], "TYPE", "METRIC_OPERATION");
                Value = csReportMgr.getNodeAttribute(Metrics[K], "VALUE", "METRIC_OPERATION");
                DataType = csReportMgr.getNodeAttributeNumber(Metrics[K], "DATA_TYPE", "METRIC_OPERATION");
                DateUnit = csReportMgr.getNodeAttributeNumber(Metrics[K], "DATE_UNIT", "METRIC_OPERATION");
                Attr = csReportMgr.getNodeAttribute(Metrics[K], "ATTRIBUTE_DATA", "METRIC_OPERATION");
                From_Date = csReportMgr.getNodeAttribute(Metrics[K], "FROM_DATE_DATA", "METRIC_OPERATION");
                
                csReportMgr.ValidAttributes(Attr, Label);
                
                Label = StringUtils.encodeString(Label, ENCODING);

                // Row Label                
                Buf.append(getCell(1, 2, Borders));
                if(Borders) {
                    Buf.append(RTF_B_BOLD_TEXT + Label + RTF_E_BOLD_TEXT);
                }
                else {
                    Buf.append(RTF_B_BOLD_TEXT + Label + ": " + RTF_E_BOLD_TEXT);
                }
                Buf.append(RTF_ECELL);

                // Row Value
                Buf.append(getCell(2, 2, Borders));
                Buf.append(RTF_B_PLAIN_TEXT);
                Buf.append("<!-- WSLET CODE=PTReport -->");
                Buf.append("<!-- PARAM NAME=" + MetricName + " VALUE=\"" + Attr + "\" -->");
                Buf.append("<!-- PARAM NAME=" + Type + " -->");
                if((From_Date != null)&&(From_Date.length() > 0)) {
                    Buf.append("<!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" + From_Date + "\" -->");
                }
                if((Value != null)&&(Value.length() > 0)) {
                    Buf.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" + Value + "\" -->");
                }
                else {
                    Buf.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->");
                }
                if(DataType >= 0) {
                    Buf.append("<!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" + csReportMgr.getDataType(DataType) + "\" -->");
                }
                if(DateUnit >= 0) {
                    Buf.append("<!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\"" + csReportMgr.getDateUnit(DateUnit) + "\" -->");
                }
                Buf.append("<!-- /WSLET -->");
                Buf.append(RTF_E_PLAIN_TEXT);
                
                Buf.append(RTF_ECELL);
                Buf.append(RTF_EROW);
            }
        }

        // Column-style heading row for the sub report's attributes. It is sorted the same way as
        // in CreateSubReportAttr, so heading K lines up with value cell K.
        if(csReportMgr.getSubReportAttributeValue(Report, "STYLE").equals("Column")) {
            Node[] Attrs = csReportMgr.getSubReportAttributes(Report);

            // With no attributes, the heading row is left out, but the file is still written
            // below.
            if(Attrs != null){
                SortPosition = false;

                Arrays.sort(Attrs, this);
                
                Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
                Buf.append(RTF_BROW);
                int Num = Attrs.length;
                for(int K = 0; (K < Num); K++) {                                           
                    String AttrName = csReportMgr.getNodeAttribute(Attrs[K], "NAME", "ATTRIBUTES");
                    
                    Buf.append(getColumnShadedCell(K, Borders));
                    
                    Buf.append(RTF_B_BOLD_TEXT);
                    Buf.append("<!-- WSLET CODE=PTString --><!-- PARAM NAME=CCM_STRING VALUE=" + AttrName + " --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->");
                    Buf.append(RTF_E_BOLD_TEXT);
                    Buf.append(RTF_ECELL);
                }
                Buf.append(RTF_EROW);
            }
        }
        
        if(!PackageInstaller.WriteFile((Template_Dir + Name), Buf.toString()))
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076", (Template_Dir + Name)));
    }
    
    /**
     * This class will create the sub report attribute template file specified by 
     * parameter 'Name' using the attribute template specified by the sub report.
     * 
     * @param	Report Sub report node.
     * @param	Name File name for the template.
     * 
     * @throws	Exception if an error occurs.
     */
    public void CreateSubReportAttr(Node Report, String Name) throws Exception {
        String Template_Dir = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);

        if(Template_Dir == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
        
        Node Attr_Temp = csReportMgr.getNodeObjectWithin(Report, "ATTR_TEMPLATE", "SUB_REPORT");    // Attribute template
        if(Attr_Temp == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));
        
        boolean Column_Style = false;
        // Same layout rules as CreateMainReportAttr, but the style, the attribute list and the
        // form TYPE are read from the sub report node.
        Column_Style = csReportMgr.getSubReportAttributeValue(Report, "STYLE").equals("Column");
        
        Node[] Attrs = csReportMgr.getSubReportAttributes(Report);
        
        int Max_Col = 2;
        Max_Col = csReportMgr.getNodeAttributeNumber(Attr_Temp, "COLUMN_COUNT", "ATTR_TEMPLATE");
        if(Max_Col <= 0)
            Max_Col = 2;
        
        StringBuilder Buf = new StringBuilder("");
        
        // As in the main version, an empty file is written and the method returns when there are
        // no attributes, so no metrics or run reports are emitted.
        if(Attrs == null) {
            if(!PackageInstaller.WriteFile((Template_Dir + Name), Buf.toString()))
                throw new Exception(PTUtility.getSystemData().getResourceString("java0076", (Template_Dir + Name)));
            return;
        }
        
        SortPosition = false;

        Arrays.sort(Attrs, this);
        
        // Borders and the form type are read after the sort. The sort only reorders the array, so
        // this order has no effect on them.
        boolean Borders = csReportMgr.getNodeAttributeBool(Attr_Temp, "USE_BORDER", "ATTR_TEMPLATE");
        String Form_Type = csReportMgr.getSubReportAttributeValue(Report, "TYPE");
        
        Node[] Run_Reports;
        Node[] Metrics = csReportMgr.getReportMetrics(Attr_Temp, "HEADER_TEMPLATE");
        
        Run_Reports = csReportMgr.getRunReports(Attr_Temp, "ATTR_TEMPLATE");
        
        if(Column_Style) {
            // In column style, a break precedes the attribute row when metrics or run reports will
            // follow; && binds tighter than ||.
            if((Metrics != null)&&(Metrics.length > 0)||(Run_Reports != null)&&(Run_Reports.length > 0)) {
                Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
            }
        }
        
        if(Column_Style) {
            Buf.append(RTF_BROW);
        }
        else {
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }
        
        int Num = Attrs.length;
        int I = 0;
        // K is also moved inside the grid branch, exactly as in CreateMainReportAttr, so this
        // loop's K++ always lands on the next unplaced attribute.
        for(int K = 0; (K < Num); K++) {                                           
            String LabelName = csReportMgr.getNodeAttribute(Attrs[K], "NAME", "ATTRIBUTES");
            
            if(Column_Style) {
                // Column style: one cell per attribute at (K + 1) * 2500, with {LINE} and {BLANK}
                // shown as a space.
                Buf.append(getColumnCell(K, Borders));
                Buf.append(RTF_B_PLAIN_TEXT);
                if(LabelName.equals("{LINE}")||LabelName.equals("{BLANK}")) {
                    Buf.append(" ");
                }
                else {
                    Buf.append(getAttributeData(LabelName));
                }
                Buf.append(RTF_E_PLAIN_TEXT);
                Buf.append(RTF_ECELL);
            }
            else {
                boolean Span = csReportMgr.getNodeAttributeBool(Attrs[K], "SPAN", "ATTRIBUTES");
                
                // {LINE} gives a full-width, single-cell blank row regardless of SPAN.
                if(LabelName.equals("{LINE}")) { 
                    Buf.append(RTF_BROW);
                    Buf.append(getCell(1, 1, Borders));
                    Buf.append(RTF_B_PLAIN_TEXT);
                    Buf.append(" ");
                    Buf.append(RTF_E_PLAIN_TEXT);
                    Buf.append(RTF_ECELL);
                    Buf.append(RTF_EROW);
                }
                else {
                    Buf.append(RTF_BROW);
                    // A spanning attribute gets a narrow label cell ending at 8000 / (Max_Col * 2)
                    // and a value cell reaching the row's end.
                    if(Span) {
                        if(LabelName.equals("{BLANK}")) {
                            Buf.append(getCell(1, Max_Col * 2, Borders));
                            Buf.append(RTF_B_PLAIN_TEXT);
                            Buf.append(" ");
                            Buf.append(RTF_E_PLAIN_TEXT);
                            Buf.append(RTF_ECELL);
                            
                            Buf.append(getCell((Max_Col * 2), (Max_Col * 2), Borders));
                            Buf.append(RTF_B_PLAIN_TEXT);
                            Buf.append(" ");
                            Buf.append(RTF_E_PLAIN_TEXT);
                            Buf.append(RTF_ECELL);
                        }
                        else {
                            // Row Label
                            Buf.append(getCell(1, Max_Col * 2, Borders));
                            Buf.append(RTF_B_BOLD_TEXT);
                            if(Borders) {
                                Buf.append("<!-- WSLET CODE=PTString --><!-- PARAM NAME=CCM_STRING VALUE=" + LabelName + " --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->");
                            }
                            else {
                                Buf.append("<!-- WSLET CODE=PTString --><!-- PARAM NAME=CCM_STRING VALUE=" + LabelName + " --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->: ");
                            }
                            Buf.append(RTF_E_BOLD_TEXT);
                            Buf.append(RTF_ECELL);

                            // Row Value
                            Buf.append(getCell((Max_Col * 2), (Max_Col * 2), Borders));
                            Buf.append(RTF_B_PLAIN_TEXT);
                            Buf.append(getAttributeData(LabelName));
                            Buf.append(RTF_E_PLAIN_TEXT);
                            Buf.append(RTF_ECELL);
                        }
                        Buf.append(RTF_EROW);
                    }
                    else {
                        for(I = 0; (I < Max_Col); I++) {                                           
                            if(K < Num) {
                                // Can only hold after K was advanced within this row. Stepping K
                                // back lets the outer loop revisit that attribute on its own row.
                                if(Span||LabelName.equals("{LINE}")) {
                                    // Leave this attribute for the next row and pad the remaining columns
                                    K--;
                                    for(; (I < Max_Col); I++) {
                                        Buf.append(getCell((I * 2) + 1, (Max_Col * 2), Borders));
                                        Buf.append(RTF_B_PLAIN_TEXT);
                                        Buf.append(" ");
                                        Buf.append(RTF_E_PLAIN_TEXT);
                                        Buf.append(RTF_ECELL);
                                        
                                        Buf.append(getCell((I * 2) + 2, (Max_Col * 2), Borders));
                                        Buf.append(RTF_B_PLAIN_TEXT);
                                        Buf.append(" ");
                                        Buf.append(RTF_E_PLAIN_TEXT);
                                        Buf.append(RTF_ECELL);
                                    }
                                    break;
                                }
                                if(LabelName.equals("{BLANK}")) {
                                    Buf.append(getCell((I * 2) + 1, (Max_Col * 2), Borders));
                                    Buf.append(RTF_B_PLAIN_TEXT);
                                    Buf.append(" ");
                                    Buf.append(RTF_E_PLAIN_TEXT);
                                    Buf.append(RTF_ECELL);
                                    
                                    Buf.append(getCell((I * 2) + 2, (Max_Col * 2), Borders));
                                    Buf.append(RTF_B_PLAIN_TEXT);
                                    Buf.append(" ");
                                    Buf.append(RTF_E_PLAIN_TEXT);
                                    Buf.append(RTF_ECELL);
                                }
                                else {
                                    // Row Label
                                    Buf.append(getCell((I * 2) + 1, (Max_Col * 2), Borders));
                                    
                                    Buf.append(RTF_B_BOLD_TEXT);
                                    if(Borders) {
                                        Buf.append("<!-- WSLET CODE=PTString --><!-- PARAM NAME=CCM_STRING VALUE=" + LabelName + " --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->");
                                    }
                                    else {
                                        Buf.append("<!-- WSLET CODE=PTString --><!-- PARAM NAME=CCM_STRING VALUE=" + LabelName + " --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->: ");
                                    }
                                    Buf.append(RTF_E_BOLD_TEXT);
                                    Buf.append(RTF_ECELL);

                                    // Row Value
                                    Buf.append(getCell((I * 2) + 2, (Max_Col * 2), Borders));
                                    Buf.append(RTF_B_PLAIN_TEXT);
                                    Buf.append(getAttributeData(LabelName));
                                    Buf.append(RTF_E_PLAIN_TEXT);
                                    Buf.append(RTF_ECELL);
                                }
                                   
                                // On the last pair K is not advanced, so the outer K++ supplies
                                // the next attribute and none is skipped.
                                if(I != (Max_Col - 1)) {                                           
                                    K++;
                                }
                                if(K < Num) {                                           
                                    LabelName = csReportMgr.getNodeAttribute(Attrs[K], "NAME", "ATTRIBUTES");
                                    Span = csReportMgr.getNodeAttributeBool(Attrs[K], "SPAN", "ATTRIBUTES");
                                }
                            }
                            else {
                                // Pads the pairs left over when the attribute list ends partway
                                // through a row.
                                Buf.append(getCell(((I * 2) + 1), (Max_Col * 2), Borders));
                                Buf.append(RTF_B_PLAIN_TEXT);
                                Buf.append(" ");
                                Buf.append(RTF_E_PLAIN_TEXT);
                                Buf.append(RTF_ECELL);
                                
                                Buf.append(getCell((I * 2) + 2, (Max_Col * 2), Borders));
                                Buf.append(RTF_B_PLAIN_TEXT);
                                Buf.append(" ");
                                Buf.append(RTF_E_PLAIN_TEXT);
                                Buf.append(RTF_ECELL);
                            }
                        }
                        Buf.append(RTF_EROW);
                    }
                }
            }
        }
        
        // Closes the single column-style row.
        if(Column_Style) {
            Buf.append(RTF_EROW);
        }
        
        // Metrics
        if((Metrics != null)&&(Metrics.length > 0)) {
            // The metrics section uses the java0107 title and includes REPORT_TO_DATE when a
            // to-date is set, matching the main attribute fragment.
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
            Buf.append(RTF_BROW);
            Buf.append(getShadedCell(1, 1, Borders));
            Buf.append(RTF_B_BOLD_TEXT + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0107"), ENCODING) + RTF_E_BOLD_TEXT);
            Buf.append(RTF_ECELL);
            Buf.append(RTF_EROW);
            
            int Num1 = Metrics.length;
            for(int K = 0; (K < Num1); K++) {                                           
                String MetricName;
                String Label;
                String Type;
                String Value;
                String Attr;
                String To_Date;
                String From_Date;
                int DataType;
                int DateUnit;
                
                MetricName = csReportMgr.getNodeAttribute(Metrics[K], "NAME", "METRIC_OPERATION");
                Label = csReportMgr.getNodeAttribute(Metrics[K], "LABEL", "METRIC_OPERATION");
                Type = csReportMgr.getNodeAttribute(Metrics[K], "TYPE", "METRIC_OPERATION");
                Value = csReportMgr.getNodeAttribute(Metrics[K], "VALUE", "METRIC_OPERATION");
                DataType = csReportMgr.getNodeAttributeNumber(Metrics[K], "DATA_TYPE", "METRIC_OPERATION");
                DateUnit = csReportMgr.getNodeAttributeNumber(Metrics[K], "DATE_UNIT", "METRIC_OPERATION");
                Attr = csReportMgr.getNodeAttribute(Metrics[K], "ATTRIBUTE_DATA", "METRIC_OPERATION");
                To_Date = csReportMgr.getNodeAttribute(Metrics[K], "TO_DATE_DATA", "METRIC_OPERATION");
                From_Date = csReportMgr.getNodeAttribute(Metrics[K], "FROM_DATE_DATA", "METRIC_OPERATION");
                
                // The label is validated unencoded and then encoded. Only the label is encoded;
                // the other values go into the placeholder raw.
                csReportMgr.ValidAttributes(Attr, Label);
                
                Label = StringUtils.encodeString(Label, ENCODING);

                // Row Label
                Buf.append(RTF_BROW);
                Buf.append(getCell(1, 2, Borders));
                Buf.append(RTF_B_BOLD_TEXT);
                if(Borders) {
                    Buf.append(Label);
                }
                else {
                    Buf.append(Label + ": ");
                }
                Buf.append(RTF_E_BOLD_TEXT);
                Buf.append(RTF_ECELL);

                // Row Value
                Buf.append(getCell(2, 2, Borders));
                Buf.append(RTF_B_PLAIN_TEXT);
                Buf.append("<!-- WSLET CODE=PTReport -->");
                Buf.append("<!-- PARAM NAME=" + MetricName + " VALUE=\"" + Attr + "\" -->");
                Buf.append("<!-- PARAM NAME=" + Type + " -->");
                // When both dates are present, the to-date parameter comes before the from-date.
                if((To_Date != null)&&(To_Date.length() > 0)) {
                    Buf.append("<!-- PARAM NAME=REPORT_TO_DATE VALUE=\"" + To_Date + "\" -->");
                }
                if((From_Date != null)&&(From_Date.length() > 0)) {
                    Buf.append("<!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" + From_Date + "\" -->");
                }
                if((Value != null)&&(Value.length() > 0)) {
                    Buf.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" + Value + "\" -->");
                }
                else {
                    Buf.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->");
                }
                
                if(DataType >= 0) {
                    Buf.append("<!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" + csReportMgr.getDataType(DataType) + "\" -->");
                }
                if(DateUnit >= 0) {
                    Buf.append("<!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\"" + csReportMgr.getDateUnit(DateUnit) + "\" -->");
                }
                Buf.append("<!-- /WSLET -->");
                Buf.append(RTF_E_PLAIN_TEXT);
                
                Buf.append(RTF_ECELL);
                Buf.append(RTF_EROW);
            }
        }
        
        // Additional Sub reports
        if((Run_Reports != null)&&(Run_Reports.length > 0)) {
                int Num1 = Run_Reports.length;
                for(int K = 0; (K < Num1); K++) {                                           
                String Report_Name = csReportMgr.getNodeAttribute(Run_Reports[K], "RUN_REPORT_NAME", "ADDITIONAL_SUB_REPORT");
                String Report_Query = csReportMgr.getNodeAttribute(Run_Reports[K], "RUN_REPORT_QUERY", "ADDITIONAL_SUB_REPORT");
                // Unnamed run reports are skipped. Each named one gets a shaded title row with the
                // raw report name and an inline report block.
                if((Report_Name != null)&&(Report_Name.length() > 0)) {
                    Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
                    Buf.append(RTF_BROW);
                    Buf.append(getShadedCell(1, 1, Borders));
                    Buf.append(RTF_B_BOLD_TEXT);
                    Buf.append(Report_Name);
                    Buf.append(RTF_E_BOLD_TEXT);
                    Buf.append(RTF_ECELL);
                    Buf.append(RTF_EROW);

                    Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);

                    Buf.append(RTF_B_BLOCK_TEXT);
                    // Sub-report form types use the same three default queries as the main report.
                    // Any other type throws java0043 before the file is written, but only once a
                    // named run report is reached.
                    if(Form_Type.equals("CHANGE_REQUEST")) {
                        Buf.append("<!-- WSLET CODE=PTReport -->");
                        Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_REPORT VALUE=\"" + Report_Name + "\" -->");
                        if((Report_Query != null)&&(Report_Query.length() > 0)) {
                            Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"" + Report_Query + "\" -->");
                        }
                        else {
                            Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"(problem_number='%problem_number')\" -->");
                        }
                        Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_EMPTY_STRING VALUE=\"<I>" + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0012"), ENCODING) + "</I>\" -->");
                        Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_NO_MAIN VALUE=\"sub_report_no_main_rpt.html\" -->");
                        Buf.append("<!-- /WSLET -->");
                    }
                    else if(Form_Type.equals("TASK")) {
                        Buf.append("<!-- WSLET CODE=PTReport -->");
                        Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_REPORT VALUE=\"" + Report_Name + "\" -->");
                        if((Report_Query != null)&&(Report_Query.length() > 0)) {
                            Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"" + Report_Query + "\" -->");
                        }
                        else {
                            Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"(task_number='%task_number')\" -->");
                        }
                        Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_EMPTY_STRING VALUE=\"<I>" + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0012"), ENCODING) + "</I>\" -->");
                        Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_NO_MAIN VALUE=\"sub_report_no_main_rpt.html\" -->");
                        Buf.append("<!-- /WSLET -->");
                    }
                    else if(Form_Type.equals("OBJECT")) {
                        Buf.append("<!-- WSLET CODE=PTReport -->");
                        Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_REPORT VALUE=\"" + Report_Name + "\" -->");
                        if((Report_Query != null)&&(Report_Query.length() > 0)) {
                            Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"" + Report_Query + "\" -->");
                        }
                        else {
                            Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_QUERY_STRING VALUE=\"(cvid='%cvid')\" -->");
                        }
                        Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_EMPTY_STRING VALUE=\"<I>" + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0012"), ENCODING) + "</I>\" -->");
                        Buf.append("<!-- PARAM NAME=INLINE_IMMEDIATE_NO_MAIN VALUE=\"sub_report_no_main_rpt.html\" -->");
                        Buf.append("<!-- /WSLET -->");
                    }
                    else {
                        throw new Exception(PTUtility.getSystemData().getResourceString("java0043", Form_Type));
                    }
                    Buf.append(RTF_E_BLOCK_TEXT);
                }
            }
        }
        
        // Failure to write raises java0076 with the full path, as in every other Create method.
        if(!PackageInstaller.WriteFile((Template_Dir + Name), Buf.toString()))
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076", (Template_Dir + Name)));
    }
    
    /**
     * This class will create the sub report image template file specified by 
     * parameter 'Name' using the image template specified by the sub report.
     * 
     * @param	Report Sub report node.
     * @param	Name File name for the template.
     * 
     * @throws	Exception if an error occurs.
     */
    public void CreateSubReportImg(Node Report, String Name) throws Exception {
        String Template_Dir = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);

        if(Template_Dir == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
        
        // The sub report's image template must exist, or java0078 is thrown. Nothing else is read
        // from it.
        Node Img_Temp = csReportMgr.getNodeObjectWithin(Report, "IMAGE_TEMPLATE", "SUB_REPORT");    // Image template
        if(Img_Temp == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0078"));
        
        // Charts are read through getSubReportImageCharts on the sub report node, and a null
        // result leads to an empty file.
        Node[] Charts = csReportMgr.getSubReportImageCharts(Report);
        
        StringBuilder Buf = new StringBuilder("");
        
        if(Charts == null) {
            if(!PackageInstaller.WriteFile((Template_Dir + Name), Buf.toString()))
                throw new Exception(PTUtility.getSystemData().getResourceString("java0076", (Template_Dir + Name)));
            return;
        }

        // With charts, only an empty font-0 block is written.
        Buf.append(RTF_B_BLOCK_TEXT);
        
        Buf.append(RTF_E_BLOCK_TEXT);

        if(!PackageInstaller.WriteFile((Template_Dir + Name), Buf.toString()))
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076", (Template_Dir + Name)));
    }
    
    /**
     * This class will create the sub report footer template file specified by 
     * parameter 'Name' using the footer and attribute templates specified by the 
     * sub report.
     * 
     * @param	Report Sub report node.
     * @param	Name File name for the template.
     * @param	Rpt_Num Report number.
     * @param	Show_Status Show sub report status.
     * @param	Tot_Rpt Total number of sub reports.
     * 
     * @throws	Exception if an error occurs.
     */
    public void CreateSubReportFtr(Node Report, String Name, int Rpt_Num, boolean Show_Status, int Tot_Rpt) throws Exception {
        String Template_Dir = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);

        if(Template_Dir == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
        
        // The footer and attribute templates are looked up on the sub report node, with the same
        // error messages as in the main footer.
        Node Ftr_Temp = csReportMgr.getNodeObjectWithin(Report, "FOOTER_TEMPLATE", "SUB_REPORT");      // Footer template
        if(Ftr_Temp == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0082"));
        
        Node Attr_Temp = csReportMgr.getNodeObjectWithin(Report, "ATTR_TEMPLATE", "SUB_REPORT");    // Attribute template
        if(Attr_Temp == null)
            throw new Exception(PTUtility.getSystemData().getResourceString("java0075"));
        
        boolean Borders = csReportMgr.getNodeAttributeBool(Attr_Temp, "USE_BORDER", "ATTR_TEMPLATE");

        Node[] Metrics;
        
        StringBuilder Buf = new StringBuilder("");
        
        // Starts with a break and then the six optional lines, in the same fixed order as the main
        // footer.
        Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        Buf.append(RTF_B_BLOCK_TEXT);
        
        if(csReportMgr.getNodeAttributeBool(Ftr_Temp, "USE_TITLE", "FOOTER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00082"), ENCODING) + " " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_TITLE --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }

        if(csReportMgr.getNodeAttributeBool(Ftr_Temp, "USE_COUNT", "FOOTER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00149"), ENCODING) + " " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_COUNT --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }

        if(csReportMgr.getNodeAttributeBool(Ftr_Temp, "USE_DATE", "FOOTER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00143"), ENCODING) + " " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_DATE --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }
        
        if(csReportMgr.getNodeAttributeBool(Ftr_Temp, "USE_REPORT_NAME", "FOOTER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00147"), ENCODING) + " " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_REPORTNAME --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }
        
        if(csReportMgr.getNodeAttributeBool(Ftr_Temp, "USE_QUERY_NAME", "FOOTER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0105"), ENCODING) + " " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_QUERYNAME --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }
        
        if(csReportMgr.getNodeAttributeBool(Ftr_Temp, "USE_QUERY_STRING", "FOOTER_TEMPLATE")) {
            Buf.append(getBoldColorText(2) + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("lbl00169"), ENCODING) + ": " + RTF_E_BOLD_TEXT);
            Buf.append(RTF_B_PLAIN_TEXT + "<!-- WSLET CODE=PTReport --><!-- PARAM NAME=REPORT_QUERYSTRING --><!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " --><!-- /WSLET -->" + RTF_E_PLAIN_TEXT);
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
        }
        
        Buf.append(RTF_E_BLOCK_TEXT);
        
        Metrics = csReportMgr.getReportMetrics(Ftr_Temp, "HEADER_TEMPLATE");
        
        if((Metrics != null)&&(Metrics.length > 0)) {
            Buf.append(RTF_NEW_LINE + PTUtility.Line_Separator);
            Buf.append(RTF_BROW);
            Buf.append(getShadedCell(1, 1, Borders));
            // The sub-report footer metrics use the java0110 title and carry a from-date but no
            // to-date.
            Buf.append(RTF_B_BOLD_TEXT + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("java0110"), ENCODING) + RTF_E_BOLD_TEXT);
            Buf.append(RTF_ECELL);
            Buf.append(RTF_EROW);
            
            int Num = Metrics.length;
            for(int K = 0; (K < Num); K++) {                                           
                String MetricName;
                String Label;
                String Type;
                String Value;
                String Attr;
                String From_Date;
                int DataType;
                int DateUnit;
                
                Buf.append(RTF_BROW);
                
                MetricName = csReportMgr.getNodeAttribute(Metrics[K], "NAME", "METRIC_OPERATION");
                Label = csReportMgr.getNodeAttribute(Metrics[K], "LABEL", "METRIC_OPERATION");
                Type = csReportMgr.getNodeAttribute(Metrics[K], "TYPE", "METRIC_OPERATION");
                Value = csReportMgr.getNodeAttribute(Metrics[K], "VALUE", "METRIC_OPERATION");
                DataType = csReportMgr.getNodeAttributeNumber(Metrics[K], "DATA_TYPE", "METRIC_OPERATION");
                DateUnit = csReportMgr.getNodeAttributeNumber(Metrics[K], "DATE_UNIT", "METRIC_OPERATION");
                Attr = csReportMgr.getNodeAttribute(Metrics[K], "ATTRIBUTE_DATA", "METRIC_OPERATION");
                From_Date = csReportMgr.getNodeAttribute(Metrics[K], "FROM_DATE_DATA", "METRIC_OPERATION");
                
                // Validation sees the unencoded label, and an exception from it stops the method
                // before the write.
                csReportMgr.ValidAttributes(Attr, Label);
                
                Label = StringUtils.encodeString(Label, ENCODING);

                // Row Label                
                Buf.append(getCell(1, 2, Borders));
                if(Borders) {
                    Buf.append(RTF_B_BOLD_TEXT + Label + RTF_E_BOLD_TEXT);
                }
                else {
                    Buf.append(RTF_B_BOLD_TEXT + Label + ": " + RTF_E_BOLD_TEXT);
                }
                Buf.append(RTF_ECELL);

                // Row Value
                Buf.append(getCell(2, 2, Borders));
                Buf.append(RTF_B_PLAIN_TEXT);
                Buf.append("<!-- WSLET CODE=PTReport -->");
                Buf.append("<!-- PARAM NAME=" + MetricName + " VALUE=\"" + Attr + "\" -->");
                Buf.append("<!-- PARAM NAME=" + Type + " -->");
                if((From_Date != null)&&(From_Date.length() > 0)) {
                    Buf.append("<!-- PARAM NAME=REPORT_FROM_DATE VALUE=\"" + From_Date + "\" -->");
                }
                if((Value != null)&&(Value.length() > 0)) {
                    Buf.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"" + Value + "\" -->");
                }
                else {
                    Buf.append("<!-- PARAM NAME=REPORT_ATTR_VALUE VALUE=\"\" -->");
                }
                if(DataType >= 0) {
                    Buf.append("<!-- PARAM NAME=REPORT_DATATYPE VALUE=\"" + csReportMgr.getDataType(DataType) + "\" -->");
                }
                if(DateUnit >= 0) {
                    Buf.append("<!-- PARAM NAME=REPORT_DATE_UNITS VALUE=\"" + csReportMgr.getDateUnit(DateUnit) + "\" -->");
                }
                Buf.append("<!-- /WSLET -->");
                Buf.append(RTF_E_PLAIN_TEXT);
                
                Buf.append(RTF_ECELL);
                Buf.append(RTF_EROW);
            }
        }
        
        // Written even when no flag is set and no metric exists, leaving only the leading break
        // and an empty block.
        if(!PackageInstaller.WriteFile((Template_Dir + Name), Buf.toString()))
            throw new Exception(PTUtility.getSystemData().getResourceString("java0076", (Template_Dir + Name)));
    }
    
    /**
     * This <code>getAttributeData</code> method used to determine the data associated
     * with the attribute that was passed.
     * 
     * @param	atribName the Attribute Name.
     * 
     * @return	<code>String</code> containing the template text for the attribute value.
     * 
     * @throws	Exception if an error occurs.
     */
    private String getAttributeData(String atribName) throws Exception {
        StringBuilder value = new StringBuilder("");
        int DataType = -1;
        int WebType = -1;
        
        try {
            // The attribute must be registered in system data. Any exception from the lookup,
            // including a NullPointerException when no entry comes back, is replaced by java0083
            // naming the attribute, and the original cause is dropped. The lookup runs before the
            // name checks, so the specially handled names must be registered too.
            WebType = PTUtility.getSystemData().getAttributeEntry(atribName).getWebTypeId();
        }
        catch(Exception e) {
            throw new Exception(PTUtility.getSystemData().getResourceString("java0083", atribName));
        }

        // problem_number and task_number carry REPORT_ALLOW_MODIFY, a REPORT_MODIFY_POPUP naming
        // ProblemReportView or TaskDetailsView, the REPORT_UNIQUE target frame, and a link whose
        // type is the RTF encoding.
        if(atribName.equals("problem_number")) {
            value.append("<!-- WSLET CODE=PTReport -->");
            value.append("<!-- PARAM NAME=REPORT_ALLOW_MODIFY -->");
            value.append("<!-- PARAM NAME=REPORT_MODIFY_POPUP VALUE=ProblemReportView -->");
            value.append("<!-- PARAM NAME=REPORT_TARGET_FRAME VALUE=REPORT_UNIQUE -->");
            value.append("<!-- PARAM NAME=REPORT_LINK_SHOW VALUE=problem_number -->");
            value.append("<!-- PARAM NAME=REPORT_LINK_TYPE VALUE=" + ENCODING + " -->");
            value.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " -->");
            value.append("<!-- /WSLET -->");
        }
        else if(atribName.equals("task_number")) {
            value.append("<!-- WSLET CODE=PTReport -->");
            value.append("<!-- PARAM NAME=REPORT_ALLOW_MODIFY -->");
            value.append("<!-- PARAM NAME=REPORT_MODIFY_POPUP VALUE=TaskDetailsView -->");
            value.append("<!-- PARAM NAME=REPORT_TARGET_FRAME VALUE=REPORT_UNIQUE -->");
            value.append("<!-- PARAM NAME=REPORT_LINK_SHOW VALUE=task_number -->");
            value.append("<!-- PARAM NAME=REPORT_LINK_TYPE VALUE=" + ENCODING + " -->");
            value.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " -->");
            value.append("<!-- /WSLET -->");
        }
        else if(atribName.equals("crstatus")) {
            value.append("<!-- WSLET CODE=PTReport -->");
            value.append("<!-- PARAM NAME=REPORT_ALLOW_MODIFY -->");
            value.append("<!-- PARAM NAME=REPORT_TRANSITION -->");
            value.append("<!-- PARAM NAME=REPORT_MODIFY_POPUP VALUE=ProblemTransitionView -->");
            value.append("<!-- PARAM NAME=REPORT_TARGET_FRAME VALUE=REPORT_UNIQUE -->");
            value.append("<!-- PARAM NAME=REPORT_LINK_SHOW VALUE=crstatus -->");
            value.append("<!-- PARAM NAME=REPORT_LINK_TYPE VALUE=" + ENCODING + " -->");
            value.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " -->");
            value.append("<!-- /WSLET -->");
        }
        else if(atribName.equals("displayname")) {
            value.append("<!-- WSLET CODE=PTReport -->");
            value.append("<!-- PARAM NAME=REPORT_ALLOW_MODIFY -->");
            value.append("<!-- PARAM NAME=CHOSEN_REPORT VALUE=objectdetail -->");
            value.append("<!-- PARAM NAME=REPORT_LINK_SHOW VALUE=displayname -->");
            value.append("<!-- PARAM NAME=REPORT_LINK_TYPE VALUE=" + ENCODING + " -->");
            value.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " -->");
            value.append("<!-- /WSLET -->");
        }
        else if(atribName.equals("source")) {
            value.append("<!-- WSLET CODE=PTReport -->" + PTUtility.Line_Separator);
            value.append("<!-- PARAM NAME=REPORT_ALLOW_MODIFY -->" + PTUtility.Line_Separator);
            value.append("<!-- PARAM NAME=REPORT_LINK_SHOW VALUE=source -->" + PTUtility.Line_Separator);
            value.append("<!-- PARAM NAME=REPORT_LINK_TYPE VALUE=" + ENCODING + " -->");
            value.append("<!-- PARAM NAME=REPORT_VIEW_OBJECT_SOURCE VALUE=download -->" + PTUtility.Line_Separator);
            value.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " -->");
            value.append("<!-- /WSLET -->" + PTUtility.Line_Separator);
        }
        else if(atribName.equals("attachment_name")) {
            value.append("<!-- WSLET CODE=PTReport -->");
            value.append("<!-- PARAM NAME=REPORT_ALLOW_MODIFY -->");
            value.append("<!-- PARAM NAME=REPORT_LINK_SHOW VALUE=attachment_name -->");
            value.append("<!-- PARAM NAME=REPORT_LINK_TYPE VALUE=" + ENCODING + " -->");
            value.append("<!-- PARAM NAME=REPORT_VIEW_ATTACHMENT -->");
            value.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " -->");
            value.append("<!-- /WSLET -->");
        }
        else if(atribName.equals("transition_log")) {
            value.append("<!-- WSLET CODE=PTReport -->");
            value.append("<!-- PARAM NAME=REPORT_LOG VALUE=transition_log -->");
            value.append("<!-- PARAM NAME=SHOW_TRANSITION_COMMENTS VALUE=true -->");
            value.append("<!-- PARAM NAME=SHOW_MODIFY_EVENTS VALUE=true -->");
            value.append("<!-- PARAM NAME=SHOW_NOTES VALUE=true -->");
            value.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " -->");
            value.append("<!-- /WSLET -->");
        }
        else {
            value.append("<!-- WSLET CODE=PTReport -->");
            value.append("<!-- PARAM NAME=REPORT_DETAILS VALUE=" + atribName + " -->");
            value.append("<!-- PARAM NAME=REPORT_NULL_VALUE VALUE=' ' -->");
            value.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=" + ENCODING + " -->");
            
            // Specific web type ids add one more parameter before the closing tag: 285 adds
            // REPORT_E_SIGNATURE_RTF, 296 adds REPORT_SUBSCRIPTION_RTF and 361 adds
            // REPORT_OSLC_LINK_RTF, each followed by a line separator. WebType is a single int, so
            // at most one of the three applies.
            if(WebType == 285) {
                value.append("<!-- PARAM NAME=REPORT_E_SIGNATURE_RTF -->" + PTUtility.Line_Separator);
            }

            if(WebType == 296) {
                value.append("<!-- PARAM NAME=REPORT_SUBSCRIPTION_RTF -->" + PTUtility.Line_Separator);
            }
            if(WebType == 361) {
                value.append("        <!-- PARAM NAME=REPORT_OSLC_LINK_RTF -->" + PTUtility.Line_Separator);
            }

            value.append("<!-- /WSLET -->");
        }
        
        // The returned text holds only placeholders, never the attribute's value. It is wrapped in
        // plain-text groups by the attribute fragment builders.
        return(value.toString());
    }
}
