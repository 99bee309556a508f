/*
 * Reads and edits report definition XML (CS_REPORT, MAIN_REPORT, SUB_REPORTS and their attribute,
 * template, metric and chart lists), walking nodes with GetFirstObjectNodeByName and
 * GetNextObjectNodeByName inherited from XmlMgrBase. The node arrays it extracts feed three
 * consumers. GetCSReportData writes a JavaScript description of a report for a client page.
 * InstallCSReport validates a saved report, writes a package (README, VERSION, the copied report,
 * format-specific templates and a bracket-tagged cfg) and then runs the installer. createCfg
 * merges an ad hoc relation report entry into the system configuration. UninstallCSReport reverses
 * an install using the installed package list. SortPosition, which sets the key compare sorts on,
 * and enableAudit, handed to the installer, are state shared across calls.
 */
package com.torlavex.cs.report.builder;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cs.util.date.DateExpander;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import com.torlavex.cs.homepage.HomePage;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.homepage.UnknownHomePageException;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.process.PackageInstallerThread;
import java.util.Date;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.config.ConfigEntry;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and edits report definition XML (CS_REPORT, MAIN_REPORT, SUB_REPORT and their attribute
 * lists). It is also a Comparator, so arrays of ATTRIBUTES nodes can be sorted by their position
 * values.
 */
public class ReportMgr extends XmlMgrBase implements Comparator {

    /**
     * Class-wide logger. Most lookup and parse failures below are written here at info level, and
     * callers see them only as a null or false result.
     */
    static final Logger log = Logger.getLogger(ReportMgr.class);

    /**
     * Picks the sort key for compare: true means SORT_POSITION and false means DISPLAY_POSITION.
     * GetMainReportSortAttrs and GetSubReportSortAttrs set it to true before sorting, and no code
     * in this class sets it back to false. After either of them has run on an instance, every
     * later compare on that instance orders by SORT_POSITION.
     */
    private boolean SortPosition = false;

    /**
     * Export format names. InstallCSReport compares FORMAT against these same five strings written
     * as literals. Any other value, including an empty one, is treated as HTML both when the
     * template writer is chosen and when EXPORT_FORMAT is written.
     */
    public static final String REPORT_FORMAT_HTML = "HTML";
    public static final String REPORT_FORMAT_RTF = "RTF";
    public static final String REPORT_FORMAT_XLS = "XLS";
    public static final String REPORT_FORMAT_CSV = "CSV";
    public static final String REPORT_FORMAT_XML = "XML";
    /**
     * Report styles. A missing or empty STYLE reads back as Block from getMainReportAttributeValue
     * and getSubReportAttributeValue. Only the exact text Column switches on the column variants
     * in InstallCSReport and createCfg.
     */
    public static final String REPORT_STYLE_BLOCK = "Block";
    public static final String REPORT_STYLE_COLUMN = "Column";
    /**
     * These are the only report types the installer accepts, and each maps to a definition block:
     * CHANGE_REQUEST to CCM_PROBLEM, TASK to CCM_TASK and OBJECT to CCM_OBJECT. Any other type, on
     * the main report or on a sub-report, stops the install.
     */
    public static final String REPORT_CHANGE_REQUEST = "CHANGE_REQUEST";
    public static final String REPORT_TASK = "TASK";
    public static final String REPORT_OBJECT = "OBJECT";
    public static final String DefaultReportName = "New Report";
    /**
     * XML element names used in node lookups. Many methods below spell the same names as string
     * literals instead of using these constants, so changing a constant's value on its own does
     * not change every lookup of that element.
     */
    public static final String TAG_CS_REPORT = "CS_REPORT";
    public static final String TAG_MAIN_REPORT = "MAIN_REPORT";
    public static final String TAG_SUB_REPORTS = "SUB_REPORTS";
    public static final String TAG_SUB_REPORT = "SUB_REPORT";
    public static final String TAG_ADDITIONAL_SUB_REPORTS = "ADDITIONAL_SUB_REPORTS";
    public static final String TAG_ADDITIONAL_SUB_REPORT = "ADDITIONAL_SUB_REPORT";
    public static final String TAG_MAIN_ATTRIBUTES = "MAIN_ATTRIBUTES";
    public static final String TAG_SUB_ATTRIBUTES = "SUB_ATTRIBUTES";
    public static final String TAG_ATTRIBUTES = "ATTRIBUTES";
    public static final String TAG_SORTING = "SORTING";
    public static final String TAG_HEADER_TEMPLATE = "HEADER_TEMPLATE";
    public static final String TAG_ATTR_TEMPLATE = "ATTR_TEMPLATE";
    public static final String TAG_FOOTER_TEMPLATE = "FOOTER_TEMPLATE";
    public static final String TAG_IMAGE_TEMPLATE = "IMAGE_TEMPLATE";
    public static final String TAG_GROUPING_TEMPLATE = "GROUPING_TEMPLATE";
    public static final String TAG_METRIC_OPERATIONS = "METRIC_OPERATIONS";
    public static final String TAG_METRIC_OPERATION = "METRIC_OPERATION";
    public static final String TAG_CHARTS = "CHARTS";
    public static final String TAG_CHART = "CHART";
    /**
     * Field names read from MAIN_REPORT, SUB_REPORT, ATTRIBUTES, METRIC_OPERATION,
     * ADDITIONAL_SUB_REPORT and CHART nodes through getNodeAttribute. GetCSReportData copies each
     * one into the script under a lower-case property of the same name.
     */
    public static final String TAG_NAME = "NAME";
    public static final String TAG_DESCRIPTION = "DESCRIPTION";
    public static final String TAG_SPAN = "SPAN";
    public static final String TAG_VALUE = "VALUE";
    public static final String TAG_TYPE = "TYPE";
    public static final String TAG_STYLE = "STYLE";
    public static final String TAG_LABEL = "LABEL";
    public static final String TAG_FORMAT = "FORMAT";
    public static final String TAG_METRIC_TYPE = "METRIC_TYPE";
    public static final String TAG_METRIC_OP_NUM = "METRIC_OP_NUM";
    public static final String TAG_LIFECYCLE = "LIFECYCLE";
    public static final String TAG_ITEMS_PER_PAGE = "ITEMS_PER_PAGE";
    public static final String TAG_PAGE = "PAGE";
    public static final String TAG_RELOAD = "RELOAD";
    public static final String TAG_QUERY_LIMIT = "QUERY_LIMIT";
    public static final String TAG_STRING_LIMIT = "STRING_LIMIT";
    public static final String TAG_QUERY_STRING = "QUERY_STRING";
    public static final String TAG_DISPLAY_POSITION = "DISPLAY_POSITION";
    public static final String TAG_DATA_TYPE = "DATA_TYPE";
    public static final String TAG_DATE_UNIT = "DATE_UNIT";
    public static final String TAG_COLUMN_COUNT = "COLUMN_COUNT";
    public static final String TAG_USE_BORDER = "USE_BORDER";
    public static final String TAG_USE_BULK_OP = "USE_BULK_OP";
    public static final String TAG_RUN_REPORT_NAME = "RUN_REPORT_NAME";
    public static final String TAG_RUN_REPORT_QUERY = "RUN_REPORT_QUERY";
    public static final String TAG_RUN_REPORT_TYPE = "RUN_REPORT_TYPE";
    public static final String TAG_RELATION = "RELATION";
    public static final String TAG_RELATION_ALIAS = "RELATION_ALIAS";
    public static final String TAG_MAIN_RELATION_DEF = "MAIN_RELATION_DEF";
    public static final String TAG_RELATION_DEF = "RELATION_DEF";
    public static final String TAG_TITLE = "TITLE";
    public static final String TAG_RECURSIVE = "RECURSIVE";
    public static final String TAG_WIDTH = "WIDTH";
    public static final String TAG_HEIGHT = "HEIGHT";
    public static final String TAG_TOOL = "TOOL";
    public static final String TAG_SORT_POSITION = "SORT_POSITION";
    public static final String TAG_SORT_TYPE = "SORT_TYPE";
    public static final String TAG_SORT_MODE = "SORT_MODE";
    public static final String TAG_GROUPING_ATTRIBUTE = "GROUPING_ATTRIBUTE";
    public static final String TAG_ATTRIBUTE_DATA = "ATTRIBUTE_DATA";
    public static final String TAG_ATTRIBUTE = "ATTRIBUTE";
    public static final String TAG_ATTRIBUTE2 = "ATTRIBUTE2";
    public static final String TAG_TO_DATE_DATA = "TO_DATE_DATA";
    public static final String TAG_FROM_DATE_DATA = "FROM_DATE_DATA";
    /**
     * Flags stored as text. The boolean readers count only a case-insensitive true as on, while
     * GetCSReportData copies the stored text into the script as a bare JavaScript literal.
     */
    public static final String TAG_USE_ATTR = "USE_ATTR";
    public static final String TAG_USE_FOOTER = "USE_FOOTER";
    public static final String TAG_USE_IMAGE = "USE_IMAGE";
    public static final String TAG_USE_VALUE = "USE_VALUE";
    public static final String TAG_USE_HEADER = "USE_HEADER";
    public static final String TAG_USE_TITLE = "USE_TITLE";
    public static final String TAG_USE_COUNT = "USE_COUNT";
    public static final String TAG_USE_DATE = "USE_DATE";
    public static final String TAG_USE_REPORT_NAME = "USE_REPORT_NAME";
    public static final String TAG_USE_QUERY_NAME = "USE_QUERY_NAME";
    public static final String TAG_USE_QUERY_STRING = "USE_QUERY_STRING";

    /**
     * Handed to the package installer at install time, either through setEnableAudit on the
     * installer thread or as an argument to InstallPackage. It starts as true and changes only
     * through setEnableAudit, which affects the installs run afterwards on this instance.
     */
    private boolean enableAudit = true;

    /**
     * This method needed by Comparator class, so a user could use Array.sort method
     * on the object of this class. Now used to sort attributes
     */
    @Override
    public int compare( Object leftObj, Object rightObj) {
    	Node leftNode;
    	Node rightNode;
    	String attr = null;

    	// SortPosition picks the key. When true, nodes are ordered by SORT_POSITION; otherwise by
    	// DISPLAY_POSITION. Both are read as attributes of an ATTRIBUTES node.
    	if (SortPosition){
    		attr = TAG_SORT_POSITION;
    		leftNode = (Node) leftObj;
    		rightNode = (Node) rightObj;
    	}
    	else {
    		attr = TAG_DISPLAY_POSITION;
    		leftNode = (Node) leftObj;
    		rightNode = (Node) rightObj;
    	}

	    // Positions compare as integers, so "10" sorts after "9". A missing, empty or unparsable
	    // position, such as "3a", counts as -1, so such nodes sort first and tie with each other.
	    int leftVal = getNodeAttributeNumber(leftNode,attr,TAG_ATTRIBUTES);
	    int rightVal = getNodeAttributeNumber(rightNode,attr,TAG_ATTRIBUTES);
	    // Returning -1, 0 or 1 from explicit comparisons keeps the sign correct for any pair of
	    // int positions. Subtracting instead could overflow near Integer.MIN_VALUE or
	    // Integer.MAX_VALUE.
	    if (leftVal == rightVal){
	    	return 0;
	    } else if (leftVal < rightVal) {
	    	return -1;
	    } else {
	    	return 1;
	    }
    }


    /**
     * Always reports inequality.
     */
    @Override
    public boolean equals(Object other){
		return false;
    }


    /**
     * Constant hash code, kept consistent with equals.
     */
    @Override
    public int hashCode() {
    	return 0;
	}

    /**
     * Checks that each colon-separated attribute name in Attrs is known to the system attribute
     * table. typeName is used only in the log line and the exception text. The method returns
     * normally when every name is found. The first unknown name is logged at info level and thrown
     * as a plain Exception, so any names after it are never looked at.
     */
    public void ValidAttributes( String Attrs, String typeName ) throws Exception {

        // Attrs is a colon-separated list, for example "Owner:Status" gives two names to check.
        Vector v = PTUtility.parseValues( Attrs , ":" );
        int count = v.size();

        for ( int i = 0; i < count; i++ ) {
            try {
                // Stops at the first name the system does not recognise. It logs that name and
                // throws, so later names are not checked.
                if ( PTUtility.getSystemData().getAttributeEntry( (String) v.elementAt(i) ) == null ) {
                    log.info("Metric Attribute: '" + (String) v.elementAt(i) + "' is invalid for: " + typeName);

                    throw new Exception("Metric Attribute: '" + (String) v.elementAt(i) + "' is invalid for: " + typeName);
                }
            } //try
            catch ( Exception e ) {
                // The catch rethrows the exception it caught without wrapping it. Callers
                // therefore see either the Exception built above or whatever the lookup itself
                // threw.
                throw e;
            }
        }
    }

    /**
     * Builds an HTML fragment of OPTION elements, one for each plain file in the reports
     * directory, for use in a selection list. Each file name goes through htmlEscape before it is
     * placed between the tags, so characters such as < or & in a name are written as entities
     * rather than markup.
     */
    public static String getReportDefinitionsAsOptions() throws IOException {
        // File.list() returns null when the directory is missing or cannot be read. That case
        // becomes an IOException carrying a localized message.
        String[] reportsNames = new java.io.File(PTUtility.getCSReportsDir()).list();
        if (reportsNames == null) {
            throw new IOException(PTUtility.getSystemData().getResourceString("java0014", PTUtility.getCSReportsDir()));
        }
        // Sorting ignores case, so "alpha.xml" and "Beta.xml" are listed in alphabetical order.
        Arrays.sort(reportsNames, String.CASE_INSENSITIVE_ORDER);
        java.lang.StringBuilder out = new java.lang.StringBuilder();
        for (String aReportsName : reportsNames) {
            // The directory string is joined directly to the name, so it must end with a
            // separator. Subdirectories are left out because only plain files pass this test.
            if (new File(PTUtility.getCSReportsDir() + aReportsName).isFile() &&
                    !aReportsName.equals("new_report_file.xml")) {
                //don't show the new report file
                out.append("<OPTION>" + PTUtility.htmlEscape(aReportsName) + "</OPTION>");
            }
        }
        // A directory that is empty, or that holds only subdirectories and new_report_file.xml,
        // yields an empty string rather than an error.
        return out.toString();
    }

    /**
     * Gets the specified attribute's value as an int. If the value cannot
     * be parsed as an int or does not exist, -1 is returned.
     *
     * @param node Node to get attribute from
     * @param attribute Attribute to get value of
     * @param parentType Type of the parent node
     * @return Value or -1
     */
    public int getNodeAttributeNumber(Node node, String attribute, String parentType) {
        String val = getNodeAttribute(node, attribute, parentType);
        // A stored "-1" and a missing or unparsable value both return -1, so callers cannot tell
        // them apart.
        if (val == null) {
            return -1;
        }
        if( val.length() == 0){
            return -1;
        }
        try {
            // Integer.parseInt accepts an optional sign, so "+7" gives 7 and "-3" gives -3.
            // Surrounding spaces such as " 5", or a decimal such as "2.0", throw and fall back to
            // -1.
            return Integer.parseInt(val);
        }
        catch(Exception e) {
            return -1;
        }
    }

    /**
     * Returns the METRIC_OPERATION nodes under the METRIC_OPERATIONS child of a template node, in
     * document order, or null when there is no such list. In GetCSReportData, myN is a
     * HEADER_TEMPLATE, ATTR_TEMPLATE, FOOTER_TEMPLATE or GROUPING_TEMPLATE node, and type is that
     * template's own tag name. type is passed on as the parent type for the first lookup.
     */
    public Node [] getReportMetrics(Node myN, String type){

        try{

    		// check to see if there are any report metrics

    		Node nodeRoot = myN.getFirstChild();
    		// type is passed as the parent type for the lookup, starting from myN's first child.
    		// The result is null, not an empty array, when there are no operations, so callers
    		// must check for null.
    		Node nodeOperations = GetFirstObjectNodeByName(nodeRoot,TAG_METRIC_OPERATIONS,type);

    		if (nodeOperations == null){
    			return null;
    		}

			// build an array of nodes
			if (!nodeOperations.hasChildNodes()) {
				return null;
			}

    		// This lookup starts at the first child of METRIC_OPERATIONS. A list whose children
    		// contain no METRIC_OPERATION therefore returns null, the same result as having no
    		// list at all.
    		Node nodeFirstOperation = GetFirstObjectNodeByName(nodeOperations.getFirstChild(),
    			TAG_METRIC_OPERATION, TAG_METRIC_OPERATIONS);

			if (nodeFirstOperation == null) {
				return null;
			}

			int count = 0;
			Node tmp = GetFirstObjectNodeByName(nodeOperations.getFirstChild(),
    			TAG_METRIC_OPERATION, TAG_METRIC_OPERATIONS);

			// Every METRIC_OPERATION must have children. A single empty one makes the whole result
			// null rather than a shorter array.
			while (tmp != null) {
				if (!tmp.hasChildNodes()) {
					log.info("METRIC_OPERATIONS are Invalid");
					return null;
				}
				else {
					tmp = GetNextObjectNodeByName(tmp, TAG_METRIC_OPERATION);
					count++;
				}
			}


			// The array is sized from the counting pass. The fill pass below walks the same
			// sibling chain, so both passes see the same nodes.
			Node[] nodeArray = new Node[count];

			int i = 0;
			tmp = GetFirstObjectNodeByName(nodeOperations.getFirstChild(),
    			TAG_METRIC_OPERATION, TAG_METRIC_OPERATIONS);

			while (tmp != null) {
				nodeArray[i] = tmp;
				tmp = GetNextObjectNodeByName(tmp, TAG_METRIC_OPERATION);
				i++;
			}
    		return nodeArray;
    	}
    	catch(Exception e){
    		// Any exception raised while walking the list is logged and becomes null, so callers
    		// cannot tell a broken list from an absent one.
    		log.info("Metric List cannot be Parsed");
    		return null;
    	}

    }

    /**
     * Returns the ADDITIONAL_SUB_REPORT nodes under an ADDITIONAL_SUB_REPORTS child of myN, in
     * document order, or null when there are none. GetCSReportData calls it with an ATTR_TEMPLATE
     * node and writes RUN_REPORT_NAME, RUN_REPORT_QUERY and RUN_REPORT_TYPE from each returned
     * node.
     */
    public Node [] getRunReports(Node myN, String type){

        try{

            // check to see if there are any additional sub reports

            Node nodeRoot = myN.getFirstChild();
    		// This mirrors getReportMetrics, but for ADDITIONAL_SUB_REPORT entries. An entry
    		// without children discards the whole list.
    		Node nodeOperations = GetFirstObjectNodeByName(nodeRoot,TAG_ADDITIONAL_SUB_REPORTS,type);

			if (nodeOperations == null){
                return null;
            }

            // build an array of nodes

			if (!nodeOperations.hasChildNodes()) {
				return null;
			}

			Node nodeFirstOperation = GetFirstObjectNodeByName(nodeOperations.getFirstChild(),
    			TAG_ADDITIONAL_SUB_REPORT, TAG_ADDITIONAL_SUB_REPORTS);

			if (nodeFirstOperation == null) {
				return null;
			}

			int count = 0;
			Node tmp = GetFirstObjectNodeByName(nodeOperations.getFirstChild(),
    			TAG_ADDITIONAL_SUB_REPORT, TAG_ADDITIONAL_SUB_REPORTS);

			while (tmp != null) {
				if (!tmp.hasChildNodes()) {
					log.info("ADDITIONAL_SUB_REPORTS are Invalid");
					return null;
				}
				else {
					tmp = GetNextObjectNodeByName(tmp, TAG_ADDITIONAL_SUB_REPORT);
					count++;
				}
			}


			// count comes from the first pass, and the second pass follows the same sibling chain.
			// The array therefore holds exactly one filled slot per ADDITIONAL_SUB_REPORT found.
			Node[] nodeArray = new Node[count];

			int i = 0;
			tmp = GetFirstObjectNodeByName(nodeOperations.getFirstChild(),
    			TAG_ADDITIONAL_SUB_REPORT, TAG_ADDITIONAL_SUB_REPORTS);

			while (tmp != null) {
				nodeArray[i] = tmp;
				tmp = GetNextObjectNodeByName(tmp, TAG_ADDITIONAL_SUB_REPORT);
				i++;
			}
    		return nodeArray;
    	}
    	catch(Exception e){
    		// An exception anywhere in the walk is logged and becomes null, the same value
    		// returned for an absent list.
    		log.info("Run Report List cannot be Parsed");
    		return null;
    	}

    }

      /**
     * Builds an array of Nodes from an attributes node
     *
     * @return array of nodes or null
     */
    public Node [] getMainReportAttributes(Document doc){
    	Node nodeReport = null;
    	Node nodeMain = null;
		Node nodeAttributes = null;
    	Node tmp = null;

    	// Path followed: document's first child, then CS_REPORT, then MAIN_REPORT, then
    	// MAIN_ATTRIBUTES, then sibling ATTRIBUTES nodes. These lookups sit outside the try below,
    	// so exceptions raised here are not caught by it.
    	nodeReport = GetFirstObjectNodeByName(doc.getFirstChild(),"CS_REPORT","SKIP");

		// Each of the three structural lookups logs the same "CS_REPORT is Invalid" message, so
		// the log alone does not show which level was missing.
		if (nodeReport == null) {
			log.info("CS_REPORT is Invalid");
    		return null;
    	}

		nodeMain = GetFirstObjectNodeByName(nodeReport.getFirstChild(),"MAIN_REPORT","CS_REPORT");

		if (nodeMain == null) {
			log.info("CS_REPORT is Invalid");
    		return null;
    	}

		// get the first attributes chunk
		nodeAttributes = GetFirstObjectNodeByName(nodeMain.getFirstChild(),
            TAG_MAIN_ATTRIBUTES, TAG_MAIN_REPORT);

		if (nodeAttributes == null) {
			log.info("CS_REPORT is Invalid");
    		return null;
    	}

    	try{
			// build an array of nodes
			// traverse through list of attributes
			// list implied by no children => no array filled
			if (!nodeAttributes.hasChildNodes()) {
				// A MAIN_ATTRIBUTES element with no children returns null without a log entry,
				// unlike the missing-element cases above.
				return null;
			}

			// get the first attribute (head of list)
    		Node nodeFirstAttr = GetFirstObjectNodeByName(nodeAttributes.getFirstChild(),
    			TAG_ATTRIBUTES, TAG_MAIN_ATTRIBUTES);

			if (nodeFirstAttr == null) {
				return null;
			}

			int count = 0;
			tmp = nodeFirstAttr;

			// count the attributes
			while (tmp != null) {
				// An ATTRIBUTES node with no children invalidates the whole list and the method
				// returns null.
				if (!tmp.hasChildNodes()) {
					log.info("ATTRIBUTES are Invalid");
					return null;
				}
				else {
					tmp = GetNextObjectNodeByName(tmp,TAG_ATTRIBUTES);
					count++;
				}
			}

			// array needs size of entire list
			Node[] nodeArray = new Node[count];

			int i = 0;
			// get first attribute again
			tmp = GetFirstObjectNodeByName(nodeAttributes.getFirstChild(),
    			TAG_ATTRIBUTES, TAG_MAIN_ATTRIBUTES);
			while (tmp != null) {
				nodeArray[i] = tmp;
				tmp = GetNextObjectNodeByName(tmp,TAG_ATTRIBUTES);
				i++;
			}

    		return nodeArray;
    	}
    	catch(Exception e){
    		log.info("Attribute List cannot be Parsed");
    		return null;
    	}
    }

    /**
     * Returns the ATTRIBUTES nodes of one SUB_REPORT node in document order. The result is null
     * when the node has no children, has no SUB_ATTRIBUTES, has no ATTRIBUTES entry, or has an
     * ATTRIBUTES entry without children. InstallCSReport rejects a sub-report whose result is null
     * or empty, while GetSubReportAttrs and GetSubReportSortAttrs turn null into an empty string.
     */
    public Node [] getSubReportAttributes(Node nodeChart){
        Node tmp = null;
        try{
    		Node nodeAttributes = null;

    		// A sub report node with no children has no attribute list, so the result is null.
    		if(!nodeChart.hasChildNodes()) {
                return null;
            }

            // build an array of nodes

    		nodeAttributes = GetFirstObjectNodeByName(nodeChart.getFirstChild(),
                TAG_SUB_ATTRIBUTES, TAG_SUB_REPORT);

            if (nodeAttributes == null) {
                log.info("SUB_ATTRIBUTES are Invalid");
                return null;
            }

			// get the first attribute (head of list)
    		Node nodeFirstAttr = GetFirstObjectNodeByName(nodeAttributes.getFirstChild(),
    			TAG_ATTRIBUTES, TAG_SUB_ATTRIBUTES);

			if (nodeFirstAttr == null) {
				log.info("ATTRIBUTES are Invalid");
				return null;
			}

			int count = 0;
			tmp = nodeFirstAttr;

			// start traversing
			while (tmp != null) {
				if (!tmp.hasChildNodes()) {
					log.info("ATTRIBUTES are Invalid");
					return null;
				}
				else {
					tmp = GetNextObjectNodeByName(tmp, TAG_ATTRIBUTES);
					count++;
				}
			}

			// array needs size of entire list
			Node[] nodeArray = new Node[count];

			int i = 0;
			// This looks up SUB_ATTRIBUTES again from nodeChart and takes its first ATTRIBUTES
			// child. That is the same head as nodeFirstAttr, so the fill pass walks exactly the
			// nodes the count pass counted.
			tmp = GetFirstObjectNodeByName(GetFirstObjectNodeByName(nodeChart.getFirstChild(),
    			TAG_SUB_ATTRIBUTES, TAG_SUB_REPORT).getFirstChild(), TAG_ATTRIBUTES,
                TAG_SUB_ATTRIBUTES);

			// get first attribute again
			while (tmp != null) {
				nodeArray[i] = tmp;
				tmp = GetNextObjectNodeByName(tmp, TAG_ATTRIBUTES);
				i++;
			}

    		return nodeArray;
    	}
    	catch(Exception e) {
    		// Exceptions from either pass end here and give null. This includes the one raised
    		// when nodeChart itself is null, because the first call on it sits inside the try.
    		log.info("Attribute List cannot be Parsed");
    		return null;
    	}
    }

    /**
     * Returns the CHART nodes under the sub report's IMAGE_TEMPLATE, or null. When there is no
     * IMAGE_TEMPLATE, getChartOperations receives a null node. The first call on it then throws
     * inside that method's try, so the result is again null, with a "Chart List cannot be Parsed"
     * log entry.
     */
    public Node [] getSubReportImageCharts(Node nodeChart){

    	Node imageTemplate = null;

        // Looks for IMAGE_TEMPLATE directly under the sub report. getImageCharts does the same
        // under MAIN_REPORT.
        imageTemplate = getNodeObjectWithin (nodeChart, TAG_IMAGE_TEMPLATE, TAG_SUB_REPORT);

		return getChartOperations(imageTemplate, TAG_IMAGE_TEMPLATE);

    }

    /**
     * Returns the CHART nodes listed under the IMAGE_TEMPLATE child of nodeChart, or null when
     * there are none. GetCSReportData calls it with the MAIN_REPORT node and also with each
     * SUB_REPORT node.
     */
    public Node [] getImageCharts(Node nodeChart){

    	Node imageTemplate = null;

    	imageTemplate = getNodeObjectWithin (nodeChart, TAG_IMAGE_TEMPLATE, TAG_MAIN_REPORT);

		return getChartOperations(imageTemplate, TAG_IMAGE_TEMPLATE);

    }

    /**
     * Returns the CHART nodes found under GROUPING_TEMPLATE and then CHARTS. The result is null
     * when nodeChart has no children or there is no CHARTS element. Unlike getImageCharts, this
     * goes through a CHARTS wrapper and passes TAG_CHARTS to getChartOperations as the parent
     * type.
     */
    public Node [] getGroupingCharts(Node nodeChart){

        Node groupingTemplate = null;
        Node chartTemplate = null;

		if (!nodeChart.hasChildNodes()) {
			return null;
		}

		// The charts are the CHARTS child of GROUPING_TEMPLATE. GROUPING_TEMPLATE is assumed to
		// exist whenever nodeChart has children.
		groupingTemplate = getNodeObjectWithin (nodeChart, TAG_GROUPING_TEMPLATE,
            TAG_MAIN_REPORT);

		chartTemplate = GetFirstObjectNodeByName(groupingTemplate.getFirstChild(),
    		TAG_CHARTS, TAG_GROUPING_TEMPLATE);

		if (chartTemplate == null) {
			return null;
		}

    	return getChartOperations(chartTemplate, TAG_CHARTS);

    }

	/**
	 * Stores value for attrib on the MAIN_REPORT node. When MAIN_REPORT cannot be found, the call
	 * only logs and returns, and the document is left unchanged.
	 */
	public void setMainReportAttributeValue(Document doc, String attrib, String value) {
    	Node nodeReport = null;
		boolean attrSet = false;

		// Unlike the getters, this searches for MAIN_REPORT starting at the document's first child
		// rather than going through CS_REPORT.
		nodeReport = GetFirstObjectNodeByName(doc.getFirstChild(),"MAIN_REPORT","SKIP");

		if (nodeReport == null) {
			log.info("MAIN_REPORT is Invalid");
    		return;
    	}

		// The boolean from setNodeAttribute decides the path. true ends the call, and false leads
		// to createNodeAttributeValue, which is given the Document because DOM nodes are created
		// through their owning document.
		attrSet = setNodeAttribute(nodeReport, attrib, TAG_MAIN_REPORT, value);

		// When setNodeAttribute reports false, the value is created as a new entry under
		// MAIN_REPORT instead.
		if (attrSet == false) {
			createNodeAttributeValue(doc, nodeReport, attrib, value);
		}
	}

    /**
     * Reads attrib from MAIN_REPORT under CS_REPORT. When the stored value is null or empty, three
     * names get defaults: STYLE gives Block, FORMAT gives HTML and LIFECYCLE gives the empty
     * string. Any other attribute is returned as found, so a missing NAME or QUERY_STRING comes
     * back as whatever getNodeAttribute returned. A missing CS_REPORT or MAIN_REPORT gives null.
     */
    public String getMainReportAttributeValue(Document doc, String attrib){
    	Node nodeReport = null;
		Node nodeMain = null;
		String attribValue = null;

    	nodeReport = GetFirstObjectNodeByName(doc.getFirstChild(),"CS_REPORT","SKIP");

		if (nodeReport == null) {
			log.info("CS_REPORT is Invalid");
    		return null;
    	}

		nodeMain = GetFirstObjectNodeByName(nodeReport.getFirstChild(),"MAIN_REPORT","CS_REPORT");

		if (nodeMain == null) {
			log.info("CS_REPORT is Invalid");
    		return null;
    	}

		attribValue = getNodeAttribute(nodeMain, attrib, TAG_MAIN_REPORT);

		//
		// Create some defaults.
		//
		if ((attrib.equals(TAG_STYLE)) &&
			((attribValue == null) || (attribValue.length() == 0))) {
			attribValue = REPORT_STYLE_BLOCK;
		}
		else if ((attrib.equals(TAG_FORMAT)) &&
			((attribValue == null) || (attribValue.length() == 0))) {
			attribValue = REPORT_FORMAT_HTML;
		}
		else if ((attrib.equals(TAG_LIFECYCLE)) &&
			((attribValue == null) || (attribValue.length() == 0))) {
			// For LIFECYCLE only a null actually changes, since an empty value is replaced by
			// another empty string. Callers therefore always receive a non-null LIFECYCLE.
			attribValue = "";
		}

		return attribValue;

	}

	/**
	 * Works like getMainReportAttributeValue, but cuts the value out of the serialized text of the
	 * child element named attrib instead of reading it through getNodeAttribute. The result is the
	 * element's whole inner content. The same STYLE, FORMAT and LIFECYCLE defaults are applied
	 * afterwards.
	 */
	public String getMainReportAttributeNodeValue(Document doc, String attrib){
    	Node nodeReport = null;
		Node nodeMain = null;
		String attribValue = null;

		nodeReport = GetFirstObjectNodeByName(doc.getFirstChild(),"CS_REPORT","SKIP");

		if (nodeReport == null) {
			log.info("CS_REPORT is Invalid");
    		return null;
    	}

		nodeMain = GetFirstObjectNodeByName(nodeReport.getFirstChild(),"MAIN_REPORT","CS_REPORT");

		if (nodeMain == null) {
			log.info("CS_REPORT is Invalid");
    		return null;
    	}

		// This returns the raw content of the child element, not a plain attribute value. For
		// example, a serialized "<TITLE>Q1</TITLE>" yields "Q1". Because the opening tag is
		// matched literally as "<" + attrib + ">", a tag that carries XML attributes will not
		// match.
		Node node = getNodeObjectWithin(nodeMain, attrib, TAG_MAIN_REPORT);

		String nodeString = toString(node);

		attribValue = StringUtils.extract(nodeString, "<" + attrib + ">", "</" + attrib + ">");

		//
		// Create some defaults.
		//
		if ((attrib.equals(TAG_STYLE)) &&
			((attribValue == null) || (attribValue.length() == 0))) {
			attribValue = REPORT_STYLE_BLOCK;
		}
		else if ((attrib.equals(TAG_FORMAT)) &&
			((attribValue == null) || (attribValue.length() == 0))) {
			attribValue = REPORT_FORMAT_HTML;
		}
		else if ((attrib.equals(TAG_LIFECYCLE)) &&
			((attribValue == null) || (attribValue.length() == 0))) {
			attribValue = "";
		}

		return attribValue;

	}

	/**
	 * Reads attrib through getMainReportAttributeValue, so the STYLE, FORMAT and LIFECYCLE
	 * defaults apply before the test. A missing document part or attribute gives false.
	 */
	public boolean getMainReportAttributeBool(Document doc, String attrib){

		String attribValue = null;
    	boolean mainBool = false;

		attribValue = getMainReportAttributeValue(doc,attrib);

		if (attribValue == null) {
			return mainBool;
		}

		// Only a case-insensitive "true" counts. "TRUE" gives true, while "yes", "1", empty or
		// missing give false.
		mainBool = attribValue.equalsIgnoreCase("true");

		return mainBool;

	}

	/**
	 * Follows the same CS_REPORT then MAIN_REPORT path as the other getters, and returns null when
	 * either is absent.
	 */
	public Node getMainReportNode(Document doc){
    	Node nodeReport = null;
		Node nodeMain = null;

    	nodeReport = GetFirstObjectNodeByName(doc.getFirstChild(),"CS_REPORT","SKIP");

		if (nodeReport == null) {
			log.info("CS_REPORT is Invalid");
    		return null;
    	}

		nodeMain = GetFirstObjectNodeByName(nodeReport.getFirstChild(),"MAIN_REPORT","CS_REPORT");

		if (nodeMain == null) {
			log.info("CS_REPORT is Invalid");
    		return null;
    	}

		return nodeMain;

	}

	/**
	 * Searches the children of node for the first element named objectName, with objectType as the
	 * parent type. node must not be null, because its first child is read directly. A node with no
	 * children passes a null starting node to the search.
	 */
	public Node getNodeObjectWithin(Node node, String objectName, String objectType){

		return GetFirstObjectNodeByName(node.getFirstChild(),objectName,objectType);

	}

	/**
	 * Reads attrib as a boolean from any node, with nodeName as the parent type. No defaults are
	 * applied here, unlike the main-report reader.
	 */
	public boolean getNodeAttributeBool(Node node, String attrib,String nodeName){

		String attribValue = null;
    	boolean mainBool = false;

		attribValue = getNodeAttribute(node,attrib,nodeName);

		if (attribValue == null) {
			return mainBool;
		}

		// Same rule as getMainReportAttributeBool: anything other than a case-insensitive "true",
		// including a missing value, gives false.
		mainBool = attribValue.equalsIgnoreCase("true");

		return mainBool;

	}

	/**
	 * Reads attrib from a SUB_REPORT node. Only STYLE gets a default (Block). TYPE, NAME, RELATION
	 * and every other field come back exactly as getNodeAttribute returned them, and FORMAT and
	 * LIFECYCLE get no defaults on sub-reports.
	 */
	public String getSubReportAttributeValue(Node node, String attrib){

		String attribValue = getNodeAttribute(node, attrib, TAG_SUB_REPORT);

		//
		// Create some defaults.
		//
		if ((attrib.equals(TAG_STYLE)) &&
			((attribValue == null) || (attribValue.length() == 0))) {
			attribValue = REPORT_STYLE_BLOCK;
		}

		return attribValue;

	}

	/**
	 * Writes attrib on a SUB_REPORT node, and creates it when setNodeAttribute reports that it did
	 * not set it. setDefinition uses this to store RELATION_DEF on a chosen sub-report.
	 */
	public void setSubReportAttributeValue(Node node, String attrib, String value) {

		boolean attrSet = false;

		attrSet = setNodeAttribute(node, attrib, TAG_SUB_REPORT, value);

		// When setNodeAttribute reports false, the value is created directly on the sub report
		// node. No Document is needed for this overload.
		if (attrSet == false) {
			createNodeAttributeValue(node, attrib, value);
		}

	}

	/**
	 * converts a millsecond number into a real date using the
     * DateExpander class with the query date format
	 * @param millisecondStr
	 * @return the formatted date, or the input if it is not a number
	 */
    private String millisecondToRealDate(String millisecondStr){

        String result = millisecondStr;
        // The output pattern is the system's query date format, so the result follows that
        // setting.
        CsDateFormat df = new CsDateFormat(PTUtility.getSystemData().GetQueryDateFormat());

        // Only strings made entirely of digits are converted. null, "", "-5" or an already
        // formatted date are returned as given.
        if(millisecondStr != null && Pattern.matches("\\d+", millisecondStr)){
            // For example, a stored 1000 passes the digit test and is handed to DateExpander, and
            // the resulting date is formatted. Text that contains a dash, slash or space fails the
            // test and is returned unchanged.
            result = df.format(DateExpander.millisecondToRealDate(millisecondStr));
        }

        return result;

    }

    /**
     * Returns the JavaScript report description for an ad hoc relation report, or the default
     * script for a new report when repName is null. The stored XML text goes to GetCSReportData
     * with isXmlText true. The script therefore carries a title line and no CS_REPORT_XML,
     * use_image or grouping_attribute lines. A GetCSReportData failure comes back as null, with
     * the message set in errors.
     */
    public String getCSReportDataForAdhocRelFormat(UserInfo ui, String repName,
            boolean isAdhocRel, PTError errors) {
    	String out_buffer="";
        ConfigFile uf = null;

		// A null repName yields the data for a new report. Otherwise the saved report's XML is
		// loaded by name.
		if (repName != null) {
            // Ad hoc relation reports come from the shared configuration of the user's context
            // database. All others come from the user's own configuration.
            if(isAdhocRel){
                uf = PTUtility.getSystemData().getSharedCfgForRead(
                    ui.getContextDatabase(), errors, false);
            }
            else{
                uf = PTUtility.getSystemData().GetUserCfg(
                    ui.getUser(), ui.getToken(), errors, false);
            }
			// The entry is looked up by report name in the chosen configuration. Its stored XML
			// text, not a file, is what gets parsed.
			String xml_data = uf.GetRelReportEntry(repName).getAdhocRelRptXmlContent();
			out_buffer = GetCSReportData(xml_data, errors, true);
		}
		else{
			out_buffer = getCSReportDataForNewRelFormat();
		}

    	return out_buffer;
    }

	// Gets the report data of a home page's relationship report; empty when the home page or its content is missing
	public String getCSReportDataForHomePageRelReport(UserInfo userInfo, String homePageName, boolean adminDefined, String relReportName, PTError error)
       {
          String sHomePageRelReportContent = "";
          HomePage homePage = null;
          HomePages homePages = LdapCacheService.getHomePages(userInfo, adminDefined, true);
          try
          {
             homePage = homePages.getHomePage(homePageName);
          }
          catch (UnknownHomePageException e)
          {
             // An unknown home page gives the same empty result as a missing one instead of
             // raising an error.
             return sHomePageRelReportContent;
          }
       
          // A null home page is handled like an unknown one.
          if (homePage != null)
          {
             // The relation report is looked up by name in the home page's own configuration file,
             // not in a user or shared configuration.
             String sAdhocRelRptXmlContent = homePage.getConfigFile().GetRelReportEntry(relReportName).getAdhocRelRptXmlContent();
      
             // Null or empty ad hoc content skips report generation and leaves the result empty.
             if (sAdhocRelRptXmlContent != null && sAdhocRelRptXmlContent.length() > 0) 
             {
                // As in getCSReportDataForAdhocRelFormat, the content is parsed as XML text. A
                // parse failure makes GetCSReportData return null, and this method then returns
                // that null instead of the empty string.
                sHomePageRelReportContent = GetCSReportData(sAdhocRelRptXmlContent, error, true);
             }
          }   
          return sHomePageRelReportContent;
       }
	// Builds the default script of the main report for the relationship report format
       private String getCSReportDataForNewRelFormat()
       {
          // Each line has the form MAIN_REPORT.field = value; followed by a JavaScript comment
          // naming the tag. This matches the lines GetCSReportData writes, so the client reads a
          // new report the same way as a saved one. Unlike a saved report, no name, description,
          // style, lifecycle or attributes array is written.
          StringBuilder sScript = new StringBuilder("");
          //=====[MAIN_REPORT]=====
          sScript.append("var ").append("MAIN_REPORT").append(" = new Object(); //").append("MAIN_REPORT").append(PTUtility.Line_Separator);
          // A new report is a CHANGE_REQUEST report in HTML format with an empty title. All three
          // are written between quotes as plain strings.
          sScript.append("MAIN_REPORT").append(".type = ").append("\"").append("CHANGE_REQUEST").append("\"; //").append("TYPE").append(PTUtility.Line_Separator);
          sScript.append("MAIN_REPORT").append(".format = ").append("\"").append("HTML").append("\"; //").append("FORMAT").append(PTUtility.Line_Separator);
          sScript.append("MAIN_REPORT").append(".title = ").append("\"").append("").append("\"; //").append("TITLE").append(PTUtility.Line_Separator);
          // New reports show 20 items per page, with paging and reload turned on. These numbers
          // and flags are written as bare JavaScript literals, not as strings.
          sScript.append("MAIN_REPORT").append(".items_per_page = ").append("20").append("; //").append("ITEMS_PER_PAGE").append(PTUtility.Line_Separator); 
          sScript.append("MAIN_REPORT").append(".page = ").append("true").append("; //").append("PAGE").append(PTUtility.Line_Separator); 
          sScript.append("MAIN_REPORT").append(".reload = ").append("true").append("; //").append("RELOAD").append(PTUtility.Line_Separator);  
    
          // The query limit is read from system data on every call, while the string limit below
          // is a fixed 30000.
          sScript.append("MAIN_REPORT").append(".query_limit = ").append(PTUtility.getSystemData().GetMaxQuery()).append("; //").append("QUERY_LIMIT").append(PTUtility.Line_Separator); 
          sScript.append("MAIN_REPORT").append(".string_limit = ").append("30000").append("; //").append("STRING_LIMIT").append(PTUtility.Line_Separator); 
    
          // The query string goes out empty inside an unescape call, so any value put there must
          // be in escaped form for the script to decode it.
          sScript.append("MAIN_REPORT").append(".query_string = ").append("unescape(\"").append("").append("\"); //").append("QUERY_STRING").append(PTUtility.Line_Separator); 
          sScript.append("MAIN_REPORT").append(".use_attr = ").append("true").append("; //").append("USE_ATTR").append(PTUtility.Line_Separator); 
          sScript.append("MAIN_REPORT").append(".use_header = ").append("true").append("; //").append("USE_HEADER").append(PTUtility.Line_Separator); 
            
          // header_template must be created before the six lines below set its fields, or the
          // script fails when assigning properties on an undefined object.
          sScript.append("MAIN_REPORT").append(".header_template = new Object(); //").append("HEADER_TEMPLATE").append(PTUtility.Line_Separator);  
          sScript.append("MAIN_REPORT").append(".header_template.use_title = ").append("true").append("; //").append("USE_TITLE").append(PTUtility.Line_Separator);  
          sScript.append("MAIN_REPORT").append(".header_template.use_count = ").append("true").append("; //").append("USE_COUNT").append(PTUtility.Line_Separator);  
          sScript.append("MAIN_REPORT").append(".header_template.use_date = ").append("false").append("; //").append("USE_DATE").append(PTUtility.Line_Separator);  
          sScript.append("MAIN_REPORT").append(".header_template.use_report_name = ").append("false").append("; //").append("USE_REPORT_NAME").append(PTUtility.Line_Separator);    
          sScript.append("MAIN_REPORT").append(".header_template.use_query_name = ").append("true").append("; //").append("USE_QUERY_NAME").append(PTUtility.Line_Separator);   
          sScript.append("MAIN_REPORT").append(".header_template.use_query_string = ").append("true").append("; //").append("USE_QUERY_STRING").append(PTUtility.Line_Separator);            
          
          // The footer template starts with no fields.
          sScript.append("MAIN_REPORT").append(".footer_template = new Object(); //").append("FOOTER_TEMPLATE").append(PTUtility.Line_Separator);
          // use_footer is true even though footer_template starts with no fields.
          sScript.append("MAIN_REPORT").append(".use_footer = ").append("true").append("; //").append("USE_FOOTER").append(PTUtility.Line_Separator); 
    
    
          // Sub-reports start as an empty array for the client to fill.
          sScript.append("MAIN_REPORT").append(".sub_reports = new Array(); //").append("SUB_REPORTS").append(PTUtility.Line_Separator);       
           return sScript.toString();
       }


    // Builds a JavaScript description of the report. When isXmlText is set and text is not null,
    // text is the report XML itself; otherwise it is a file name under the reports directory.
    public String GetCSReportData(String text, PTError error, boolean isXmlText) {
        Document document;
        try {
            // The first phase loads and checks the document. Each failure sets its own resource
            // message on error and returns null before any script is built: java0015 for a null
            // document, java0016 for a missing CS_REPORT, and java0017 for any exception,
            // including a file name rejected by getReportFile.
            if ((isXmlText) && (text != null))
                document = this.LoadXMLDocument(text, error);
            else
                document = this.LoadXMLDocument(getReportFile(text), error);

            if (document == null) {
                log.info("XML Document is Invalid");
                error.setGeneralError(PTUtility.getSystemData().getResourceString("java0015"));
                return null;
            }

            // This check only confirms the root report element. Deeper parts are read in the
            // second phase, where a missing MAIN_REPORT fails instead.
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

        // The second phase builds the script. The builder output is returned only when every step
        // finishes. Any exception discards the partial text and returns null with java0018.
        try {
            StringBuilder builder = new StringBuilder("");
            // Only file-based reports get a CS_REPORT_XML variable. It holds the file name,
            // written between quotes exactly as given.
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
            // Free-text values such as NAME, DESCRIPTION, LIFECYCLE and QUERY_STRING go through
            // PTUtility.escape16 and are wrapped in a JavaScript unescape call, which decodes them
            // in the browser. The same pattern repeats for every free-text field below.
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
            // TYPE, STYLE and FORMAT are placed between quotes without escape16, so they are
            // written exactly as stored. STYLE and FORMAT come back as Block and HTML when empty.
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
            // ITEMS_PER_PAGE, PAGE, RELOAD, QUERY_LIMIT and STRING_LIMIT are written without
            // quotes, so each becomes a bare JavaScript literal. A stored 20 becomes the number
            // 20, and a stored true becomes the boolean true. A null value is appended by
            // StringBuilder as the word null.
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
            // TITLE is written only for XML text input, such as an ad hoc relation report. A
            // file-based report's script has no title line.
            if (isXmlText) {
                builder.append("MAIN_REPORT");
                builder.append(".title = unescape(\"");
                builder.append(PTUtility.escape16(this.getMainReportAttributeValue(document, "TITLE")));
                builder.append("\"); //TITLE");
                builder.append(PTUtility.Line_Separator);
            }

            builder.append("MAIN_REPORT");
            builder.append(".query_string = unescape(\"");
            builder.append(PTUtility.escape16(this.getMainReportAttributeValue(document, "QUERY_STRING")));
            builder.append("\"); //QUERY_STRING");
            builder.append(PTUtility.Line_Separator);
            // Main attributes are written in document order and indexed in that order, not sorted
            // by display position. A null array, from a missing or invalid list, leaves only the
            // empty attributes array.
            Node[] attributes = this.getMainReportAttributes(document);
            Node[] charts = null;
            Node templateNode = null;
            Node[] childNodes = null;
            // If MAIN_REPORT is missing, mainReportNode is null. The first getNodeObjectWithin
            // call below then throws, and the catch at the end of this method returns null with
            // java0018.
            Node mainReportNode = this.getMainReportNode(document);
            builder.append("MAIN_REPORT");
            builder.append(".attributes = new Array(); //ATTRIBUTES");
            builder.append(PTUtility.Line_Separator);
            if ((attributes != null) && (attributes.length > 0)) {
                int count = attributes.length;

                for (int index = 0; index < count; ++index) {
                    builder.append("MAIN_REPORT");
                    // Each attribute gets its own object at its array index before any of its
                    // fields are assigned. The fields below are then written as properties of that
                    // object.
                    builder.append(".attributes[" + Integer.toString(index) + "] = new Object();");
                    builder.append(PTUtility.Line_Separator);
                    builder.append("MAIN_REPORT");
                    builder.append(".attributes[" + Integer.toString(index) + "].name = unescape(\"");
                    builder.append(PTUtility.escape16(this.getNodeAttribute(attributes[index], "NAME", "ATTRIBUTES")));
                    builder.append("\"); //NAME");
                    builder.append(PTUtility.Line_Separator);
                    builder.append("MAIN_REPORT");
                    builder.append(".attributes[" + Integer.toString(index) + "].span = ");
                    // SPAN, DISPLAY_POSITION and SORT_POSITION are written unquoted, as literals.
                    // SORT_TYPE and SORT_MODE are quoted strings, and NAME is escaped.
                    builder.append(this.getNodeAttribute(attributes[index], "SPAN", "ATTRIBUTES"));
                    builder.append("; //SPAN");
                    builder.append(PTUtility.Line_Separator);
                    builder.append("MAIN_REPORT");
                    builder.append(".attributes[" + Integer.toString(index) + "].display_position = ");
                    builder.append(this.getNodeAttribute(attributes[index], "DISPLAY_POSITION", "ATTRIBUTES"));
                    builder.append("; //DISPLAY_POSITION");
                    builder.append(PTUtility.Line_Separator);
                    builder.append("MAIN_REPORT");
                    // sorting must be created as an object before its sort_position, sort_type and
                    // sort_mode lines. Otherwise the script fails when it assigns to an undefined
                    // value.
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

            // use_header is written even when there is no HEADER_TEMPLATE. The header_template
            // object and its fields appear only when that element exists.
            builder.append("MAIN_REPORT");
            builder.append(".use_header = ");
            builder.append(this.getMainReportAttributeValue(document, "USE_HEADER"));
            builder.append("; //USE_HEADER");
            builder.append(PTUtility.Line_Separator);
            // templateNode is reused for each main template in turn: header, attribute, footer,
            // image and grouping. Each one is looked up afresh from mainReportNode.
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
                // Metric operations are read from the header template, with HEADER_TEMPLATE as the
                // parent type. A null result leaves metric_operations as an empty array.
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
                        // Header metric dates are written as FROM_DATE_DATA only.
                        // millisecondToRealDate turns a value made only of digits into a date
                        // string in the system query format, and writes any other value unchanged.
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
            // The attribute template holds column_count, the additional sub-report list, the
            // border and bulk-operation flags, and its own metric operations. Unlike header and
            // footer metrics, these carry both TO_DATE_DATA and FROM_DATE_DATA.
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
                // Additional sub reports come from getRunReports on the ATTR_TEMPLATE node. All
                // three run-report fields are escaped and wrapped in unescape.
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

                // use_border and use_bulk_op are written after the additional sub-report list,
                // unquoted, as bare literals.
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
                        // to_date_data is written only for attribute-template metrics, here and in
                        // each sub-report's attribute template.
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
            // The footer template mirrors the header template: the same six USE flags, then metric
            // operations that carry FROM_DATE_DATA only.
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

            // use_image is written only for file-based reports. For XML text input, the
            // image_template object below can still appear without it.
            if (!isXmlText) {
                builder.append("MAIN_REPORT");
                builder.append(".use_image = ");
                builder.append(this.getMainReportAttributeValue(document, "USE_IMAGE"));
                builder.append("; //USE_IMAGE");
                builder.append(PTUtility.Line_Separator);
            }

            // The image template object is written whenever IMAGE_TEMPLATE exists. Its charts are
            // fetched again from mainReportNode through getImageCharts, not from templateNode.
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
                        // ATTRIBUTE2 and TOOL are normalized so that a null becomes an empty
                        // quoted string. The other chart fields are written as returned, so a
                        // missing WIDTH or HEIGHT appears as the literal null.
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

            // grouping_attribute is also limited to file-based reports. For XML text input, the
            // script has no grouping attribute line.
            if (!isXmlText) {
                builder.append("MAIN_REPORT");
                builder.append(".grouping_attribute = unescape(\"");
                builder.append(PTUtility.escape16(this.getMainReportAttributeValue(document, "GROUPING_ATTRIBUTE")));
                builder.append("\"); //GROUPING_ATTRIBUTE");
                builder.append(PTUtility.Line_Separator);
            }

            // The grouping template writes use_count and use_value, then its charts, then its own
            // metric operations.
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
                // getGroupingCharts looks up GROUPING_TEMPLATE again from the main report node and
                // then takes its CHARTS child. A null result leaves the charts array empty.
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
                // Grouping metrics, like header and footer metrics, write FROM_DATE_DATA and no
                // TO_DATE_DATA.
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

            // Sub-reports are emitted in document order. A null from getSubReports, which covers
            // both having no sub-reports and having an invalid entry, leaves only an empty
            // sub_reports array.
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
                    // The attributes variable is reused for the current sub-report's attribute
                    // list. The main list it held before has already been written above.
                    attributes = this.getSubReportAttributes(subReports[index]);
                    // subReportNode is the starting point for every template lookup of this
                    // sub-report. Those lookups pass SUB_REPORT as the parent type.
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

                    // use_header is written for every sub-report. Which lines follow it depends on
                    // which templates the sub-report has.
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
                        // Each sub-report's header metrics are read from its own HEADER_TEMPLATE
                        // and written under its own index. FROM_DATE_DATA is the only date field
                        // written for them.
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

                        // A sub-report's use_attr is written inside the header-template branch, so
                        // a sub-report without HEADER_TEMPLATE gets no use_attr line.
                        builder.append("MAIN_REPORT");
                        builder.append(".sub_reports[" + Integer.toString(index) + "].use_attr = ");
                        builder.append(this.getSubReportAttributeValue(subReports[index], "USE_ATTR"));
                        builder.append("; //USE_ATTR");
                        builder.append(PTUtility.Line_Separator);
                    }

                    // The sub-report attribute template follows the main report's layout. Its
                    // branch also holds the sub-report's use_footer line, so that line appears
                    // only when ATTR_TEMPLATE exists.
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
                        // Sub-report attribute-template metrics write both TO_DATE_DATA and
                        // FROM_DATE_DATA, as on the main report.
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

                    // The footer branch also writes use_image, and only for file-based reports. A
                    // sub-report's use_image line therefore needs both a FOOTER_TEMPLATE and file
                    // name input.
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

                    // The image template object is written when the sub-report has an
                    // IMAGE_TEMPLATE. Its charts come from getImageCharts called with the
                    // sub-report node.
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
                                // As for the main charts, a null ATTRIBUTE2 or TOOL becomes an
                                // empty quoted string. WIDTH and HEIGHT are written unquoted.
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

            // The script is complete here. A file-based report yields a CS_REPORT_XML line
            // followed by the MAIN_REPORT object, and XML text yields the MAIN_REPORT object
            // alone.
            return builder.toString();
        } catch (Exception ex) {
            log.info("Report Data cannot be Parsed");
            error.setGeneralError(PTUtility.getSystemData().getResourceString("java0018"));
            return null;
        }
    }

    /**
     * Resolves a report name to a file in the reports directory. The name is accepted only when
     * some ancestor of its canonical path equals the canonical reports directory. For example,
     * "sub/a.xml" passes, because sub's parent is the base. "../a.xml" resolves beside the base,
     * every ancestor then sits above it, and IOException is thrown. An empty directory setting is
     * read as the current directory.
     */
    private static File getReportFile(String name) throws IOException {
        String baseDir = PTUtility.getCSReportsDir() + "";
        File file = new File(baseDir + name);
        File base = new File(baseDir.length() == 0 ? "." : baseDir).getCanonicalFile();
        // The walk starts from the parent rather than the file itself, so a name that resolves to
        // the reports directory itself is refused.
        for (File parent = file.getCanonicalFile().getParentFile(); parent != null; parent = parent.getParentFile()) {
            if (parent.equals(base))
                return file;
        }
        throw new IOException("Report file is not inside the reports directory: " + name);
    }

    /**
     * Maps a numeric data type code to its name: 0 is int, 1 is float, 2 is date, and every other
     * value, including negatives, is string.
     */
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

    /**
     * Maps a numeric date unit code to its name, from 0 (years) through 7 (seconds). Unknown codes
     * fall back to hours, the same name as code 5, so the result alone does not show whether the
     * code was valid.
     */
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

    /**
     * Returns the chart color names from the system setting, split on the system delimiter. An
     * empty setting falls back to a built-in list of fourteen names, split with the same
     * delimiter. The result is then padded with lightgrey up to ten entries, and a longer list is
     * kept as it is.
     */
    public Vector getColors() {
        Vector colors = PTUtility.parseValues(PTUtility.getSystemData().GetChartColors(), PTUtility.getSystemData().GetDelimiter());
        if (colors.size() == 0)
            colors = PTUtility.parseValues("aqua|blue|fuchsia|gray|green|lime|maroon|navy|olive|purple|red|silver|teal|yellow", PTUtility.getSystemData().GetDelimiter());

        // pad the palette to at least ten colors
        if (colors.size() < 10) {
            // For example, a setting with 7 colors gives missing = 3, so three lightgrey entries
            // are added and the Vector ends with 10.
            int missing = 10 - colors.size();

            for (int i = 0; i < missing; ++i)
                colors.addElement("lightgrey");
        }

        return colors;
    }



    /**
     * Returns true only when file resolves to a path under dir. Both paths are canonicalised
     * first, so ".." segments and symbolic links are resolved before the prefix test.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException
    {
        String base = dir.getCanonicalPath();
        // The trailing separator stops a sibling that shares the prefix from passing. With base
        // "/data/csr/", the file "/data/csr_x/a.csr" is rejected, whereas a bare "/data/csr"
        // prefix would accept it.
        if (!base.endsWith(File.separator))
        {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Builds a package from the CS report file CSRFileName and installs it. It returns true on
     * success. On every failure it returns false and leaves a message in Err.
     */
    public boolean InstallCSReport(String CSRFileName, String userid, PTError Err, boolean bWait)
    {
        // packageName is declared outside the main try so that the cleanup in its catch can name
        // the package directory to delete.
        String packageName = null;

        // d holds the parsed report for the whole install. The validation code reads it, and it is
        // passed to every main-template writer.
        Document d = null;
        // open file and do any error checking
        try
        {
            // The path is built by plain concatenation. If getCSReportsDir lacked a trailing
            // separator, "dir" + "x.csr" would resolve outside dir, and every file would then be
            // rejected below.
            File csrFile = new File(PTUtility.getCSReportsDir() + CSRFileName);
            if (!isInsideDirectory(new File(PTUtility.getCSReportsDir()), csrFile))
            {
                // A name that escapes the reports directory is turned into an IOException. It then
                // lands in the same catch and is reported as an unopenable file.
                throw new IOException(CSRFileName);
            }
            // LoadXMLDocument reports parse problems through Err. Only an exception, such as the
            // path rejection above, reaches this catch, which logs the full path and sets java0019
            // with it.
            d = LoadXMLDocument(csrFile, Err);
        } catch (Exception ex)
        {
            log.info("CS Report File cannot be opened: " + PTUtility.getCSReportsDir() + CSRFileName);
            Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0019", PTUtility.getCSReportsDir() + CSRFileName));
            return false;
        }

        // user is needed after this block for the installer's username and the install token.
        // Every path that leaves it null returns early.
        UserInfo user = null;
        // Everything from the user check to the cfg write runs in this one try. An exception
        // anywhere in it leads to the cleanup catch, which deletes the package directory.
        try
        {
            // perform security check on CSR install
            try
            {
                // The user must be active. An API exception gives java0020 and a null user gives
                // java0021, and both return before any package directory is touched.
                user = (new CcmApi()).GetActiveUserInfo(userid);
            } catch (CcmApiException e)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0020"));
                return false;
            }
            if (user == null)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0021"));
                return false;
            }

            // determine package name
            int posn = CSRFileName.indexOf(".");
            // The package name is the file name up to the first dot. For example, "weekly.v2.csr"
            // gives "weekly", and a name with no dot is used whole.
            if (posn < 0)
            {
                packageName = CSRFileName;
            }
            else
            {
                packageName = CSRFileName.substring(0, posn);
            }

            // verify package name
            if (packageName == null || packageName.length() == 0)
            {
                // A name that starts with a dot, such as ".csr", yields an empty package name and
                // ends up here.
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0022"));
                return false;
            }

            // Debug mode only adds a log line with the target package path.
            if (PTUtility.getDebug())
            {
                log.info("Installing Report Package: " + PTUtility.getPackagesDir() + packageName);
            }

            // verify package not already installed
            if ((new File(PTUtility.getPackagesDir() + packageName)).exists())
            {
                // An existing package directory always stops the install. packages.cfg only
                // chooses which message is shown, and an empty read counts as an unreadable file.
                String s = PackageInstaller.ReadFile(PTUtility.getPackagesDir() + "packages.cfg", false);
                if (s.length() == 0)
                {
                    Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0023", PTUtility.getPackagesDir()
                            + "packages.cfg"));
                    return false;
                }
                else
                {
                    // The marker is the package name followed by "|backup". For package "weekly"
                    // the search is for "weekly|backup".
                    if (s.indexOf(packageName + "|backup") < 0)
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0024", packageName));
                        return false;
                    }
                    else
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0025", packageName));
                        return false;
                    }
                }
            }

            // Text for README.txt: a title, then the report name and query string, then one
            // numbered line per sub-report.
            StringBuilder stringBuild = new StringBuilder("");

            // The README title line is indented with spaces and underlined with a dashed rule. The
            // same rule separates each later section.
            stringBuild.append("           " + PTUtility.getSystemData().getResourceString("java0026"));
            stringBuild.append(PTUtility.Line_Separator);
            stringBuild.append("-------------------------------------------------");
            stringBuild.append(PTUtility.Line_Separator);

            // The report values below are read once and reused for the README, the cfg and the
            // template choices. NAME and QUERY_STRING must be non-empty, and FORMAT falls back to
            // HTML through the reader's default.
            String reportName = this.getMainReportAttributeValue(d, "NAME");
            String reportDesc = this.getMainReportAttributeValue(d, "DESCRIPTION");
            String reportType = this.getMainReportAttributeValue(d, "TYPE");
            String reportFormat = this.getMainReportAttributeValue(d, "FORMAT");
            String reportQueryString = this.getMainReportAttributeValue(d, "QUERY_STRING");

            String itemsPerPageStr = this.getMainReportAttributeValue(d, "ITEMS_PER_PAGE");
            // PAGE is read as a boolean here and is later written as INCREMENTAL true or false.
            boolean pageResults = this.getMainReportAttributeBool(d, "PAGE");

            String queryLimit = this.getMainReportAttributeValue(d, "QUERY_LIMIT");
            String stringLimit = this.getMainReportAttributeValue(d, "STRING_LIMIT");

            String groupByAttr = this.getMainReportAttributeValue(d, "GROUPING_ATTRIBUTE");

            // Sub-reports and main attributes are fetched up front for validation. The template
            // and attribute builders fetch them again later.
            Node subReports[] = this.getSubReports(d);

            Node NA[] = this.getMainReportAttributes(d);

            // Every check from here up to the installer setup returns before anything is written
            // to disk. A rejected report therefore creates no package directory.
            if (reportName == null || reportName.length() == 0)
            {
                // The name and query string are both required. The query string later becomes the
                // QRY_STRING of the CCM_QUERY entry.
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0027"));
                return false;
            }

            if (reportQueryString == null || reportQueryString.length() == 0)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0028"));
                return false;
            }

            // The README gets one line for the report name and one for the query string, each a
            // resource string with the value filled in.
            stringBuild.append(PTUtility.getSystemData().getResourceString("java0029", reportName));
            stringBuild.append(PTUtility.Line_Separator);
            stringBuild.append(PTUtility.getSystemData().getResourceString("java0030", reportQueryString));
            stringBuild.append(PTUtility.Line_Separator);
            stringBuild.append("-------------------------------------------------");
            stringBuild.append(PTUtility.Line_Separator);

            // A report must have at least one main attribute. An invalid ATTRIBUTES list also
            // gives null and is rejected here.
            if (NA == null || ((NA.length == 0)))
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0031"));
                return false;
            }

            // check if name in use
            if (PTUtility.getSystemData().GetRelReportEntry(reportName) != null)
            {
                // The main report name must not already be in use in any of the four registries
                // checked in turn here.
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0032", reportName));
                return false;
            }

            if (PTUtility.getSystemData().GetProblemEntry(reportName) != null)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0033", reportName));
                return false;
            }

            if (PTUtility.getSystemData().GetTaskEntry(reportName) != null)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0034", reportName));
                return false;
            }

            if (PTUtility.getSystemData().GetObjectEntry(reportName) != null)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0035", reportName));
                return false;
            }

            // A null sub-report array is treated as having no sub-reports, here and in the two
            // later loops.
            if (subReports != null)
            {
                for (int ii = 0, ss = subReports.length; ii < ss; ii++)
                {
                    // Each sub-report name goes through the same four registry checks as the main
                    // report, and each sub-report must list at least one attribute.
                    String subReportName = this.getSubReportAttributeValue(subReports[ii], "NAME");
                    if (subReportName == null || subReportName.length() == 0)
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0036"));
                        return false;
                    }

                    // check if name in use
                    if (PTUtility.getSystemData().GetRelReportEntry(subReportName) != null)
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0037", subReportName));
                        return false;
                    }

                    if (PTUtility.getSystemData().GetProblemEntry(subReportName) != null)
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0033", subReportName));
                        return false;
                    }

                    if (PTUtility.getSystemData().GetTaskEntry(subReportName) != null)
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0034", subReportName));
                        return false;
                    }

                    if (PTUtility.getSystemData().GetObjectEntry(subReportName) != null)
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0035", subReportName));
                        return false;
                    }

                    Node NA2[] = this.getSubReportAttributes(subReports[ii]);
                    if (NA2 == null || ((NA2.length == 0)))
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0038"));
                        return false;
                    }

                    // Sub-reports are numbered from 1 in the README, while the file names built
                    // later count from 0.
                    stringBuild.append(PTUtility.getSystemData().getResourceString("java0039", new Integer(ii + 1), subReportName));
                    stringBuild.append(PTUtility.Line_Separator);
                    stringBuild.append("-------------------------------------------------");
                    stringBuild.append(PTUtility.Line_Separator);
                }
            }

            // BuildCreatePath below takes only an index, with no package name. This installer
            // state is therefore set before any directory is created.
            PackageInstaller.setCurrentPackage(packageName);
            PackageInstaller.setCurrentPackageName(packageName);
            PackageInstaller.setCurrentUsername(user.getUser());
            // The install date is the current time in Date.toString form.
            PackageInstaller.setInstallDate((new Date()).toString());

            // Create Doc directory for README and VERSION files
            String s = PackageInstaller.BuildCreatePath(PackageInstaller.ID_PACKAGES_DIR, true);
            // A null path means the directory could not be created. The second call, with false,
            // supplies the path text for the message.
            if (s == null)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller
                        .BuildCreatePath(PackageInstaller.ID_PACKAGES_DIR, false)));
                return false;
            }
            else
            {
                // write out readme file
                boolean b = PackageInstaller.WriteFile(s + "README.txt", stringBuild.toString());
                // The file name is appended directly to s, so README.txt lands inside the
                // directory only when s ends with a separator.
                if (b == false)
                {
                    Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0041", s + "README.txt"));
                    return false;
                }
            }

            // Write VERSION File
            String onDate = "5.3.1" + PTUtility.Line_Separator;
            onDate += "IBM Rational Change" + PTUtility.Line_Separator;
            onDate += "CSREPORT";
            // The VERSION file is three lines written exactly as built above.
            boolean b = PackageInstaller.WriteFile(s + "VERSION.txt", onDate);
            if (b == false)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0041", s + "VERSION.txt"));
                return false;
            }

            // Create CSReports directory
            s = PackageInstaller.BuildCreatePath(PackageInstaller.ID_CSREPORTS_PACKAGES_DIR, true);
            if (s == null)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller
                        .BuildCreatePath(PackageInstaller.ID_CSREPORTS_PACKAGES_DIR, false)));
                return false;
            }
            else
            {
                // The original report file is copied unchanged into the package, under the same
                // name.
                b = PackageInstaller.copy(PTUtility.getCSReportsDir() + CSRFileName, s + CSRFileName);
                if (b == false)
                {
                    Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0042", s + CSRFileName));
                    return false;
                }
            }

            // Create CFG Directory
            s = PackageInstaller.BuildCreatePath(PackageInstaller.ID_WSCONFIG_PACKAGES_DIR, true);
            // From here on, s holds the CFG directory, and the .cfg file is written into it at the
            // end. Reassigning s between here and that write would put the file elsewhere.
            if (s == null)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller
                        .BuildCreatePath(PackageInstaller.ID_WSCONFIG_PACKAGES_DIR, false)));
                return false;
            }

            // Create Templates directory
            if (PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, true) == null)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0040", PackageInstaller
                        .BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
                return false;
            }

            //
            // Build up the master cfg file and write it out
            //
            StringBuilder buff = new StringBuilder("");

            // CHANGE_REQUEST and TASK each add two list entries, while OBJECT adds one. Any other
            // type is rejected here, and the package directories already created are removed.
            if (reportType.equals("CHANGE_REQUEST"))
            {
                // Each CCM_LIST block names a predefined list, the CCM_REPORT section and the
                // report name as its value, with APPEND set to true.
                buff.append("[CCM_LIST]");
                buff.append("[NAME]");
                buff.append("CRReportPreDefined");
                buff.append("[/NAME]");
                buff.append("[SECTION]");
                buff.append("CCM_REPORT");
                buff.append("[/SECTION]");
                buff.append("[VALUES]");
                buff.append(reportName);
                buff.append("[/VALUES]");
                buff.append("[APPEND]");
                buff.append("true");
                buff.append("[/APPEND]");
                buff.append("[/CCM_LIST]");
                buff.append(PTUtility.Line_Separator);

                buff.append("[CCM_LIST]");
                buff.append("[NAME]");
                buff.append("CRQueryReportPreDefined");
                buff.append("[/NAME]");
                buff.append("[SECTION]");
                buff.append("CCM_REPORT");
                buff.append("[/SECTION]");
                buff.append("[VALUES]");
                buff.append(reportName);
                buff.append("[/VALUES]");
                buff.append("[APPEND]");
                buff.append("true");
                buff.append("[/APPEND]");
                buff.append("[/CCM_LIST]");
                buff.append(PTUtility.Line_Separator);
            }

            else if (reportType.equals("TASK"))
            {
                buff.append("[CCM_LIST]");
                buff.append("[NAME]");
                buff.append("TaskReportPreDefined");
                buff.append("[/NAME]");
                buff.append("[SECTION]");
                buff.append("CCM_REPORT");
                buff.append("[/SECTION]");
                buff.append("[VALUES]");
                buff.append(reportName);
                buff.append("[/VALUES]");
                buff.append("[APPEND]");
                buff.append("true");
                buff.append("[/APPEND]");
                buff.append("[/CCM_LIST]");
                buff.append(PTUtility.Line_Separator);

                buff.append("[CCM_LIST]");
                buff.append("[NAME]");
                buff.append("TaskQueryReportPreDefined");
                buff.append("[/NAME]");
                buff.append("[SECTION]");
                buff.append("CCM_REPORT");
                buff.append("[/SECTION]");
                buff.append("[VALUES]");
                buff.append(reportName);
                buff.append("[/VALUES]");
                buff.append("[APPEND]");
                buff.append("true");
                buff.append("[/APPEND]");
                buff.append("[/CCM_LIST]");
                buff.append(PTUtility.Line_Separator);
            }

            else if (reportType.equals("OBJECT"))
            {
                buff.append("[CCM_LIST]");
                buff.append("[NAME]");
                buff.append("ObjectQueryReportPreDefined");
                buff.append("[/NAME]");
                buff.append("[SECTION]");
                buff.append("CCM_REPORT");
                buff.append("[/SECTION]");
                buff.append("[VALUES]");
                buff.append(reportName);
                buff.append("[/VALUES]");
                buff.append("[APPEND]");
                buff.append("true");
                buff.append("[/APPEND]");
                buff.append("[/CCM_LIST]");
                buff.append(PTUtility.Line_Separator);
            }
            else
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0043", reportType));
                PTUtility.deleteFiles(new File(PTUtility.getPackagesDir() + packageName));
                return false;
            }

            // The query entry is named after the report. The CCM_REPORT block at the end refers to
            // it by that same name.
            buff.append("[CCM_QUERY]");
            buff.append("[NAME]");
            buff.append(reportName);
            buff.append("[/NAME]");
            buff.append("[QRY_STRING]");
            buff.append(reportQueryString);
            buff.append("[/QRY_STRING]");

            // QRY_TEMPLATE and DATE_LAST_RUN are written as empty tags, and DESCRIPTION is copied
            // as stored.
            buff.append("[QRY_TEMPLATE]");
            buff.append("[/QRY_TEMPLATE]");

            buff.append("[DESCRIPTION]");
            buff.append(reportDesc);
            buff.append("[/DESCRIPTION]");
            buff.append("[DATE_LAST_RUN]");
            buff.append("[/DATE_LAST_RUN]");
            buff.append("[/CCM_QUERY]");
            buff.append(PTUtility.Line_Separator);

            // generate report definition file content
            String fileNameRpt = "main_rpt_" + packageName + ".txt";
            // Per-package file names. For package "weekly", the main template is
            // "main_rpt_weekly.txt", and the cfg refers to it as "weekly/main_rpt_weekly.txt".
            String fileNameHdr = "main_hdr_" + packageName + ".txt";
            String fileNameAttr = "main_attr_" + packageName + ".txt";
            String fileNameFtr = "main_ftr_" + packageName + ".txt";
            String fileNameImg = "main_img_" + packageName + ".txt";
            String fileNameGrp = "main_grp_" + packageName + ".txt";
            String attrs = "";
            String sortAttrs = "";

            // The opening tag of the main definition block follows the report type. The closing
            // tag chosen further down must be the matching one: CCM_PROBLEM, CCM_TASK or
            // CCM_OBJECT.
            if (reportType.equals("CHANGE_REQUEST"))
            {
                buff.append("[CCM_PROBLEM]");
            }
            else if (reportType.equals("TASK"))
            {
                buff.append("[CCM_TASK]");
            }
            else if (reportType.equals("OBJECT"))
            {
                buff.append("[CCM_OBJECT]");
            }
            else
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0043", reportType));
                return false;
            }

            // The definition block is named after the report. The CCM_REPORT entry refers to it by
            // the same name in PROBLEM_DEF, TASK_DEF or OBJECT_DEF.
            buff.append("[NAME]" + reportName + "[/NAME]");
            // The main ATTRS value includes cvid. With a single Owner attribute at position 1 and
            // span false, it becomes Owner:1:false, then the system delimiter, then cvid:-1:false.
            attrs = this.GetMainReportAttrs(d, true);
            buff.append("[ATTRS]" + attrs + "[/ATTRS]");
            // The sort order lists only attributes with a non-negative SORT_POSITION, sorted by
            // that position. This call also sets SortPosition to true on this instance.
            sortAttrs = this.GetMainReportSortAttrs(d);
            buff.append("[SORT_ORDER]" + sortAttrs + "[/SORT_ORDER]");
            buff.append("[MAIN_TEMPLATE]" + packageName + "/" + fileNameRpt + "[/MAIN_TEMPLATE]");

            // Each writer is built with this manager as its argument. The choice made here decides
            // the format of every template file written below, for the main report and all
            // sub-reports alike.
            ReportMgrInterface hr;

            // Any format other than the four listed falls back to HTML. The EXPORT_FORMAT block
            // below uses the same fallback, so the template writer and the exported format agree.
            if (reportFormat.equals("HTML"))
            {
                hr = new ReportMgrHtml(this);
            }
            else if (reportFormat.equals("RTF"))
            {
                hr = new ReportMgrRtf(this);
            }
            else if (reportFormat.equals("XLS"))
            {
                hr = new ReportMgrXls(this);
            }
            else if (reportFormat.equals("CSV"))
            {
                hr = new ReportMgrCsv(this);
            }
            else if (reportFormat.equals("XML"))
            {
                hr = new ReportMgrXml(this);
            }
            else
            {
                hr = new ReportMgrHtml(this);
            }

            // The main template is always generated. Header, attribute, image, group and footer
            // templates are generated only when requested, and an empty tag is written otherwise.
            hr.CreateMainReport(d, fileNameRpt);
            // USE_HEADER, USE_ATTR, USE_IMAGE and USE_FOOTER are read as booleans, so only a
            // case-insensitive true produces a template file. A missing flag leaves the matching
            // tag empty.
            if (this.getMainReportAttributeBool(d, "USE_HEADER"))
            {
                hr.CreateMainReportHdr(d, fileNameHdr);
                buff.append("[HDR_TEMPLATE]" + packageName + "/" + fileNameHdr + "[/HDR_TEMPLATE]");
            }
            else
            {
                buff.append("[HDR_TEMPLATE][/HDR_TEMPLATE]");
            }

            if (this.getMainReportAttributeBool(d, "USE_ATTR"))
            {
                hr.CreateMainReportAttr(d, fileNameAttr);
                buff.append("[ATTR_TEMPLATE]" + packageName + "/" + fileNameAttr + "[/ATTR_TEMPLATE]");
            }
            else
            {
                buff.append("[ATTR_TEMPLATE][/ATTR_TEMPLATE]");
            }

            if (this.getMainReportAttributeBool(d, "USE_IMAGE"))
            {
                hr.CreateMainReportImg(d, fileNameImg);
                buff.append("[IMG_TEMPLATE]" + packageName + "/" + fileNameImg + "[/IMG_TEMPLATE]");
            }
            else
            {
                buff.append("[IMG_TEMPLATE][/IMG_TEMPLATE]");
            }

            // Grouping is on whenever GROUPING_ATTRIBUTE is non-empty. GROUP_BY and GROUP_TEMPLATE
            // are driven by the same test, so they are either both filled or both empty.
            if (groupByAttr.length() > 0)
            {
                buff.append("[GROUP_BY]" + groupByAttr + "[/GROUP_BY]");
            }
            else
            {
                buff.append("[GROUP_BY][/GROUP_BY]");
            }

            if (groupByAttr.length() > 0)
            {
                hr.CreateMainReportGrp(d, fileNameGrp);
                buff.append("[GROUP_TEMPLATE]" + packageName + "/" + fileNameGrp + "[/GROUP_TEMPLATE]");
            }
            else
            {
                buff.append("[GROUP_TEMPLATE][/GROUP_TEMPLATE]");
            }

            if (this.getMainReportAttributeBool(d, "USE_FOOTER"))
            {
                hr.CreateMainReportFtr(d, fileNameFtr);
                buff.append("[FTR_TEMPLATE]" + packageName + "/" + fileNameFtr + "[/FTR_TEMPLATE]");
            }
            else
            {
                buff.append("[FTR_TEMPLATE][/FTR_TEMPLATE]");
            }

            // These templates are never generated for a report. They are still written as empty
            // tags, so every definition carries the same set of fields.
            buff.append("[LABEL_TEMPLATE][/LABEL_TEMPLATE]");
            buff.append("[AUTO_LABEL_TEMPLATE][/AUTO_LABEL_TEMPLATE]");
            buff.append("[AUTO_ATTR_TEMPLATE][/AUTO_ATTR_TEMPLATE]");
            buff.append("[SPAN_ATTR_TEMPLATE][/SPAN_ATTR_TEMPLATE]");
            buff.append("[CUSTOM_WSLET][/CUSTOM_WSLET]");
            buff.append("[XML_CONTENT][/XML_CONTENT]");

            // The closing tag is chosen by the same three-way test on reportType as the opening
            // tag, so the block stays balanced.
            if (reportType.equals("CHANGE_REQUEST"))
            {
                buff.append("[/CCM_PROBLEM]");
                buff.append(PTUtility.Line_Separator);
            }
            else if (reportType.equals("TASK"))
            {
                buff.append("[/CCM_TASK]");
                buff.append(PTUtility.Line_Separator);
            }
            else if (reportType.equals("OBJECT"))
            {
                buff.append("[/CCM_OBJECT]");
                buff.append(PTUtility.Line_Separator);
            }
            else
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0043", reportType));
                return false;
            }

            if (subReports != null)
            {
                // isCol and mainAttrsSize always describe the report just before the current
                // sub-report. The first sub-report receives the main report's STYLE and attribute
                // count, and each later one receives the preceding sub-report's values.
                boolean isCol = false;
                // STYLE defaults to Block when empty, so reportStyle is never null and the equals
                // test can run directly.
                String reportStyle = this.getMainReportAttributeValue(d, "STYLE");
                if (reportStyle.equals("Column"))
                {
                    isCol = true;
                }

                int mainAttrsSize = NA.length;

                for (int ii = 0, ss = subReports.length; ii < ss; ii++)
                {
                    // subAttrs was already checked as non-null and non-empty in the validation
                    // loop, so its length is available at the end of this iteration.
                    Node subAttrs[] = this.getSubReportAttributes(subReports[ii]);
                    String subReportName = this.getSubReportAttributeValue(subReports[ii], "NAME");
                    String subReportType = this.getSubReportAttributeValue(subReports[ii], "TYPE");

                    // Sub-report files are keyed by their 0-based position. With package "weekly",
                    // the first header is "sub_hdr_0_weekly.txt".
                    String fileNameHdr1 = "sub_hdr_" + Integer.toString(ii) + "_" + packageName + ".txt";
                    String fileNameAttr1 = "sub_attr_" + Integer.toString(ii) + "_" + packageName + ".txt";
                    String fileNameFtr1 = "sub_ftr_" + Integer.toString(ii) + "_" + packageName + ".txt";
                    String fileNameImg1 = "sub_img_" + Integer.toString(ii) + "_" + packageName + ".txt";

                    // An unknown sub-report type stops the install here, before any of its
                    // templates are generated.
                    if (subReportType.equals("CHANGE_REQUEST"))
                    {
                        buff.append("[CCM_PROBLEM]");
                    }
                    else if (subReportType.equals("TASK"))
                    {
                        buff.append("[CCM_TASK]");
                    }
                    else if (subReportType.equals("OBJECT"))
                    {
                        buff.append("[CCM_OBJECT]");
                    }
                    else
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0043", subReportType));
                        return false;
                    }

                    buff.append("[NAME]" + subReportName + "[/NAME]");
                    // Sub-report ATTRS also get a cvid entry when they lack one, in the same
                    // name:position:span form as the main report.
                    attrs = this.GetSubReportAttrs(subReports[ii], true);
                    buff.append("[ATTRS]" + attrs + "[/ATTRS]");
                    sortAttrs = this.GetSubReportSortAttrs(subReports[ii]);
                    buff.append("[SORT_ORDER]" + sortAttrs + "[/SORT_ORDER]");

                    // The header and footer receive the previous report's style and attribute
                    // count. The attribute and image templates receive only the sub-report itself.
                    hr.CreateSubReportHdr(subReports[ii], fileNameHdr1, ii, isCol, mainAttrsSize);
                    buff.append("[HDR_TEMPLATE]" + packageName + "/" + fileNameHdr1 + "[/HDR_TEMPLATE]");

                    hr.CreateSubReportAttr(subReports[ii], fileNameAttr1);
                    buff.append("[ATTR_TEMPLATE]" + packageName + "/" + fileNameAttr1 + "[/ATTR_TEMPLATE]");

                    hr.CreateSubReportImg(subReports[ii], fileNameImg1);
                    buff.append("[IMG_TEMPLATE]" + packageName + "/" + fileNameImg1 + "[/IMG_TEMPLATE]");

                    hr.CreateSubReportFtr(subReports[ii], fileNameFtr1, ii, isCol, mainAttrsSize);
                    buff.append("[FTR_TEMPLATE]" + packageName + "/" + fileNameFtr1 + "[/FTR_TEMPLATE]");

                    // Sub-reports never group and have no main template, so these tags are always
                    // empty.
                    buff.append("[GROUP_BY][/GROUP_BY]");

                    buff.append("[MAIN_TEMPLATE][/MAIN_TEMPLATE]");
                    buff.append("[GROUP_TEMPLATE][/GROUP_TEMPLATE]");

                    buff.append("[LABEL_TEMPLATE][/LABEL_TEMPLATE]");
                    buff.append("[AUTO_LABEL_TEMPLATE][/AUTO_LABEL_TEMPLATE]");
                    buff.append("[AUTO_ATTR_TEMPLATE][/AUTO_ATTR_TEMPLATE]");
                    buff.append("[SPAN_ATTR_TEMPLATE][/SPAN_ATTR_TEMPLATE]");
                    buff.append("[CUSTOM_WSLET][/CUSTOM_WSLET]");
                    buff.append("[XML_CONTENT][/XML_CONTENT]");

                    if (subReportType.equals("CHANGE_REQUEST"))
                    {
                        buff.append("[/CCM_PROBLEM]");
                        buff.append(PTUtility.Line_Separator);
                    }
                    else if (subReportType.equals("TASK"))
                    {
                        buff.append("[/CCM_TASK]");
                        buff.append(PTUtility.Line_Separator);
                    }
                    else if (subReportType.equals("OBJECT"))
                    {
                        buff.append("[/CCM_OBJECT]");
                        buff.append(PTUtility.Line_Separator);
                    }
                    else
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0043", subReportType));
                        return false;
                    }

                    // This is updated after the current sub-report's templates have been written,
                    // so the values apply to the next sub-report.
                    reportStyle = this.getSubReportAttributeValue(subReports[ii], "STYLE");
                    if (reportStyle.equals("Column"))
                    {
                        isCol = true;
                    }
                    else
                    {
                        isCol = false;
                    }

                    // For a Column main report with 5 attributes followed by a Block sub-report
                    // with 3, sub-report 0 receives true and 5, and sub-report 1 receives false
                    // and 3.
                    mainAttrsSize = subAttrs.length;
                }
            }

            // The report entry ties together the main query, the main definition, and each
            // sub-report's relation and definition, in document order.
            buff.append("[CCM_REPORT]");
            // The report entry's RPT_TEMPLATE is empty. QUERY names the CCM_QUERY entry written
            // earlier under the report name.
            buff.append("[NAME]");
            buff.append(reportName);
            buff.append("[/NAME]");

            buff.append("[RPT_TEMPLATE]");
            buff.append("[/RPT_TEMPLATE]");

            // Add Main report information
            buff.append("[QUERY]");
            buff.append(reportName);
            buff.append("[/QUERY]");

            // The main report's definition is referred to with the same tag family as its block
            // above, using the report name.
            if (reportType.equals("CHANGE_REQUEST"))
            {
                buff.append("[PROBLEM_DEF]");
                buff.append(reportName);
                buff.append("[/PROBLEM_DEF]");
            }
            else if (reportType.equals("TASK"))
            {
                buff.append("[TASK_DEF]");
                buff.append(reportName);
                buff.append("[/TASK_DEF]");
            }
            else if (reportType.equals("OBJECT"))
            {
                buff.append("[OBJECT_DEF]");
                buff.append(reportName);
                buff.append("[/OBJECT_DEF]");
            }
            else
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0043", reportType));
                return false;
            }

            if (subReports != null)
            {
                for (int ii = 0, ss = subReports.length; ii < ss; ii++)
                {
                    String subReportName = this.getSubReportAttributeValue(subReports[ii], "NAME");
                    String subReportType = this.getSubReportAttributeValue(subReports[ii], "TYPE");
                    // These checks run after every sub-report's templates have already been
                    // written by the format writer.
                    String subReportRelation = this.getSubReportAttributeValue(subReports[ii], "RELATION");
                    // Every sub-report must name a RELATION. Without one, the report entry cannot
                    // link it to its parent.
                    if (subReportRelation == null || subReportRelation.length() == 0)
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0044"));
                        return false;
                    }

                    if (subReportType == null || subReportType.length() == 0)
                    {
                        Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0044"));
                        return false;
                    }

                    if (subReportType.equals("CHANGE_REQUEST"))
                    {
                        buff.append("[RELATION]");
                        buff.append(subReportRelation);
                        buff.append("[/RELATION]");

                        buff.append("[PROBLEM_DEF]");
                        buff.append(subReportName);
                        buff.append("[/PROBLEM_DEF]");
                    }
                    else if (subReportType.equals("TASK"))
                    {
                        buff.append("[RELATION]");
                        buff.append(subReportRelation);
                        buff.append("[/RELATION]");
                        buff.append("[TASK_DEF]");
                        buff.append(subReportName);
                        buff.append("[/TASK_DEF]");
                    }
                    else if (subReportType.equals("OBJECT"))
                    {
                        buff.append("[RELATION]");
                        buff.append(subReportRelation);
                        buff.append("[/RELATION]");

                        buff.append("[OBJECT_DEF]");
                        buff.append(subReportName);
                        buff.append("[/OBJECT_DEF]");
                    }
                }
            }

            buff.append("[EXPORT_FORMAT]");

            // This mirrors the writer selection above, including the fallback to HTML.
            if (reportFormat.equals("HTML"))
            {
                buff.append("HTML");
            }
            else if (reportFormat.equals("RTF"))
            {
                buff.append("RTF");
            }
            else if (reportFormat.equals("XLS"))
            {
                buff.append("XLS");
            }
            else if (reportFormat.equals("CSV"))
            {
                buff.append("CSV");
            }
            else if (reportFormat.equals("XML"))
            {
                buff.append("XML");
            }
            else
            {
                buff.append("HTML");
            }

            buff.append("[/EXPORT_FORMAT]");
            buff.append("[MAX_QUERY]");
            // The query and string limits and the page size are copied exactly as they appear in
            // the report file, with no parsing or range checks.
            buff.append(queryLimit);
            buff.append("[/MAX_QUERY]");
            buff.append("[MAX_STRING]");
            buff.append(stringLimit);
            buff.append("[/MAX_STRING]");

            // INCREMENTAL comes from the PAGE flag, where only a case-insensitive true counts.
            // INCREMENT_SIZE comes from ITEMS_PER_PAGE as stored.
            buff.append("[INCREMENTAL]");
            if (pageResults)
            {
                buff.append("true");
            }
            else
            {
                buff.append("false");
            }
            buff.append("[/INCREMENTAL]");

            buff.append("[INCREMENT_SIZE]");
            buff.append(itemsPerPageStr);
            buff.append("[/INCREMENT_SIZE]");

            // The package cfg always writes an empty STYLE, whereas createCfg writes the report's
            // own style here.
            buff.append("[STYLE]");
            buff.append("");
            buff.append("[/STYLE]");
            // CUSTOM_DISPLAY_ORDER and IMAGE_PATH are written with empty values. Their opening and
            // closing tags come from ConfigFile's helpers rather than literal brackets.
            buff.append(ConfigFile.createBeginConfigEntry("CUSTOM_DISPLAY_ORDER"));
            buff.append("");
            buff.append(ConfigFile.createEndConfigEntry("CUSTOM_DISPLAY_ORDER"));
            buff.append(ConfigFile.createBeginConfigEntry("IMAGE_PATH"));
            buff.append("");
            buff.append(ConfigFile.createEndConfigEntry("IMAGE_PATH"));
            buff.append("[DESCRIPTION]");
            buff.append(reportDesc);
            buff.append("[/DESCRIPTION]");
            buff.append("[/CCM_REPORT]");
            buff.append(PTUtility.Line_Separator);

            // s is still the CFG directory here, so the file is written as "<cfg
            // dir><package>.cfg".
            b = PackageInstaller.WriteFile(s + packageName + ".cfg", buff.toString());
            if (b == false)
            {
                Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0045", s + packageName + ".cfg"));
                return false;
            }
        } catch (Exception ex)
        {
            // Only exceptions reach this cleanup. Apart from the unknown report type, the returns
            // of false above do not delete anything they created.
            log.error(ex);

            // error has occurred. delete package from system
            Err.setGeneralError(ex.getMessage());
            Err.appendMessage(PTUtility.getSystemData().getResourceString("java0046"));
            try
            {
                // This removes the whole package directory so a retry does not fail the "already
                // installed" check. A failure to delete is logged and does not change the result.
                PTUtility.deleteFiles(new File(PTUtility.getPackagesDir() + packageName));
            } catch (Exception ex2)
            {
                log.info("Unable to delete package: " + PTUtility.getPackagesDir() + packageName);
                log.error(ex2);
            }
            return false;
        }

        // install the package, waiting for the installer thread if requested
        try
        {
            // clear previous status
            PackageInstaller.setStatusLog("");
            if (bWait)
            {
                // When bWait is set, the install runs on its own thread and is bounded by the join
                // timeout below.
                PackageInstallerThread t = new PackageInstallerThread(packageName, user.getToken());
                // The thread receives the enableAudit value this instance holds at the time of
                // this call.
                t.setEnableAudit(enableAudit);
                t.start();
                // The thread is given at most 60,000 ms, which is 60 seconds, to finish.
                t.join(60000);
                if (t.isAlive())
                {
                    // Dropping the reference does not stop the thread. It may keep installing
                    // after false has been returned.
                    t = null;
                    Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0047"));
                    return false;
                }
                // A thread that finishes within the timeout counts as success. Its own outcome is
                // not inspected here.
                t = null;
            }
            else
            {
                // The install runs directly on the calling thread. A non-empty result is only
                // logged, and the method still returns true.
                String s = PackageInstaller.InstallPackage(packageName, user, enableAudit);
                if (s != null && s.length() > 0)
                {
                    log.info(s);
                }
            }

        } catch (Exception e)
        {
            log.error(e);
            Err.setGeneralError(PTUtility.getSystemData().getResourceString("java0047"));
            return false;
        }

        // Reaching this point means the package files were written, and the installer either ran
        // on this thread or finished on its own thread within the timeout.
        return true;
    }


	
	/**
	 * Removes an installed report package by name. It first looks up the version and install date
	 * recorded for the package in packages.cfg and passes them to the uninstaller. The uninstaller
	 * runs either on a separate thread bounded by a 60-second join or directly on the calling
	 * thread, and the package directory is deleted afterwards. Each failure returns false with a
	 * message in cgErr, and the method returns true when the package directory does not exist at
	 * all.
	 */
	public boolean UninstallCSReport( String packagename, String userid, PTError cgErr, 
                                      boolean allownoaction )
	{
		String      token = null;
        UserInfo    userInfo = null;
        
		CcmApi        CMAPI;
		try
		{
			CMAPI = new CcmApi();
			// Uses the same active-user check and the same messages (java0020 and java0021) as
			// InstallCSReport.
			userInfo = CMAPI.GetActiveUserInfo( userid );
		}
		catch (CcmApiException cmpapiex)
		{
			cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0020"));
			return false; 
		}
		
        if ( userInfo == null )
        {
			cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0021"));
            return false; 
        }

		// The package name is cut at the first dot, as on install, so "weekly.csr" and "weekly"
		// name the same package. A leading dot leaves an empty name, which gives java0022.
		int firstDot = packagename.indexOf(".");
			
		String onlypackagename;
		if (firstDot < 0)
			onlypackagename = packagename;
		else
			onlypackagename = packagename.substring(0, firstDot);

		if (onlypackagename == null || onlypackagename.length() == 0)
		{
			cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0022"));
			return false; 
		}
		
		if (PTUtility.getDebug())
		{
				String msgbuf;
				msgbuf = "Uninstalling report package: " + PTUtility.getPackagesDir() + onlypackagename + ".";
				log.info(msgbuf);
		}
		
		// A package with no directory counts as already removed. The message is only logged, and
		// the method returns true without reading packages.cfg.
		File file = new File(PTUtility.getPackagesDir() + onlypackagename);
		if (!file.exists())
		{
			String msgStr = "CRCHG0574E Package " + onlypackagename + " does not exist...";
			log.info(msgStr);
			return true;
		}

				
		try 
		{
			PackageInstaller.setStatusLog("");
			
			Vector pkg_list = new Vector();
			Vector ver_list = new Vector();
			Vector date_list = new Vector();
			
			// Columns 1, 2 and 3 of packages.cfg hold the name, version and install date. Each
			// list is read from the file separately, one entry per line, so the same index in each
			// list refers to the same line.
			pkg_list = GetInstalledPackageList(1);
			ver_list = GetInstalledPackageList(2);
			date_list = GetInstalledPackageList(3);
			
			String uninstall_ver = null;
			String uninstall_date = null;
			
			int index, pkgsize = pkg_list.size();
			
			// The first exact name match wins, and its version and date are taken from the same
			// position in the other two lists.
			for(index = 0; index < pkgsize; ++index)
			{
				String pkg = (String)pkg_list.elementAt(index);
				if ( pkg.equals(onlypackagename) )
				{
					uninstall_ver = (String)ver_list.elementAt(index);
					uninstall_date = (String)date_list.elementAt(index);
					break;
				}
			}
			
			// A package missing from the list, or listed with an empty version, is rejected with
			// java0050, and its directory is left in place.
			if (uninstall_ver == null || uninstall_ver.length() == 0)
			{
				cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0050"));
				return false;
			}
			
			if (allownoaction)
			{
				// With allownoaction set, the uninstall runs on a PackageInstallerThread created
				// with the version, date, token and a true flag, and is given 60 seconds to
				// finish.
				PackageInstallerThread installerthread = new PackageInstallerThread(onlypackagename,
                                uninstall_ver,
                                uninstall_date,
                                userInfo.getToken(),
                                true);
				
				installerthread.start();
				installerthread.join(60000);	// Timeout after 1 minute
				
				// On timeout the method returns false before the directory deletion below. Nothing
				// here stops the thread.
				if (installerthread.isAlive())
				{
					cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0051"));
					return false;
				}
			}
			else
			{
				// Without allownoaction, the uninstall runs on this thread. Any message it returns
				// is only logged, and the method goes on to delete the directory.
				String msgbuf = PackageInstaller.UninstallReportPackage(onlypackagename, uninstall_ver, uninstall_date, userInfo);
				if (msgbuf != null && msgbuf.length() > 0)
				{
					log.info(msgbuf);
				}
			}
				
			try
			{
				// The package directory is deleted after either uninstall path. A failure here is
				// logged and does not change the true result.
				File pkgfiles = new File(PTUtility.getPackagesDir() + onlypackagename);
				PTUtility.deleteFiles(pkgfiles);
			} 
			catch (Exception ex1) {
                log.info("Unable to delete package: " + PTUtility.getPackagesDir() + onlypackagename);
                log.error(ex1);
            }
				
		} 
		catch (Exception e) {
            // Any exception during the list reads or the uninstall gives java0051 and false.
            log.error(e);
            cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0051"));
			return false;
		} 
		return true;  
	}
	
	// return list of valid relationships from the SOURCE_ATTRIBUTES entry
	private List<String> getValidRelationships()
	{
		// Collects the names of attributes in the SOURCE_ATTRIBUTES value list whose web type is
		// CCM_RELATION. The entry NONE is skipped, as are names with no attribute entry, and the
		// result keeps the value list's order.
		List<String> relList = new ArrayList<String>();
		ConfigEntry confEntry = PTUtility.getSystemData().GetValueListBoxEntry("SOURCE_ATTRIBUTES"); 
		for (int i = 0; i < confEntry.SizeValues(); i++) 
		{
			if (!confEntry.GetValuebyIndex(i).equals("NONE"))
			{
				AttributeEntry atr =
					PTUtility.getSystemData().getAttributeEntry(confEntry.GetValuebyIndex(i));
				if ((atr != null) && atr.webTypeEquals("CCM_RELATION"))
				{
					relList.add(atr.getName());
				}
			}
		}
		return relList;
	}
	
//	simple check of all the subreport relationships against the valid relationship list
	public boolean validateRelationships(String sourceFile, PTError errStruct)
	{
		// Loads the report file and checks every sub-report's RELATION against
		// getValidRelationships. The first sub-report whose relation is not in the list sets a
		// report error naming its RELATION_ALIAS and returns false. A report with no sub-reports
		// passes.
		Document doc = LoadXMLDocument(sourceFile, errStruct);

	    List<String> relList = getValidRelationships();

		Node[] subreports = getSubReports(doc);
		if (subreports != null)
		{
			int size = subreports.length;
			for (int i = 0; i < size; i++) 
			{
				// contains compares with equals, so the relation name must match a listed
				// attribute name exactly, including case.
				if (!relList.contains(getSubReportAttributeValue(subreports[i], "RELATION")))
				{
					errStruct.setReportError(
						PTUtility.getSystemData().getResourceString("invalidRelationship",
																	getSubReportAttributeValue(subreports[i],
                                                                                                "RELATION_ALIAS")));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * A configuration entry is an ad hoc relation report exactly when it carries non-empty ad hoc
	 * XML content. A null or empty string gives false.
	 */
	public static boolean isAdhocRelationReport(ConfigEntry configEntry)
	{
        boolean adhocRelReport = false;
        if ((configEntry.getAdhocRelRptXmlContent() != null) && (configEntry.getAdhocRelRptXmlContent().length() > 0))
        {
            adhocRelReport = true;
        }
        return adhocRelReport;
	}

	/**
	 * Set the custom query definition for the main report
	 * (reportNumber = 0) or for a sub-report (reportNumber > 0)
	 * sub-reports are numbered 1..n
	 */
	public String setDefinition(String sourceFile,
								int reportNumber,
								String definition)
	{
		// errStruct is local to this call, so any load message it receives stays inside this
		// method.
		PTError errStruct = new PTError();
		Document doc = LoadXMLDocument(sourceFile, errStruct);
		// reportNumber 0 writes MAIN_RELATION_DEF on the main report, and any other number writes
		// RELATION_DEF on a sub-report.
		if (reportNumber == 0)
		{
			setMainReportAttributeValue(doc, "MAIN_RELATION_DEF", definition);
		}
		else
		{
            // Sub-reports are numbered from 1 here, so reportNumber 2 edits the second SUB_REPORT,
            // which is at array index 1.
            Node[] subReports = getSubReports(doc);
			setSubReportAttributeValue(subReports[(reportNumber - 1)],
										"RELATION_DEF",
										definition);
		}
		return toString();
	}

	/**
	 * Builds a CCM_REPORT cfg entry for an ad hoc relation report from the report file and merges
	 * it into the system configuration as name.cfg. The main report always uses the resource text
	 * allCrs as its query and a change request definition. Each sub-report adds a RELATION and a
	 * definition tag chosen by its TYPE. The method returns false only when a sub-report lacks
	 * TYPE or RELATION, and in that case nothing is merged.
	 */
	public boolean createCfg(String sourceFile, String name, boolean showCustomQueries, PTError errStruct)
	{
		Document doc = LoadXMLDocument(sourceFile, errStruct);
		StringBuilder cfg = new StringBuilder("");

		// columnStyle picks the column or block default definitions for both the main report and
		// the sub-reports. STYLE defaults to Block, so only an exact Column turns it on.
		boolean columnStyle = getMainReportAttributeValue(doc, "STYLE").equals("Column");
		cfg.append("[CCM_REPORT]");
			cfg.append("[NAME]");
				cfg.append(name);
			cfg.append("[/NAME]");
			cfg.append("[QUERY]");
				cfg.append(PTUtility.getSystemData().getResourceString("allCrs"));
			cfg.append("[/QUERY]");
			cfg.append("[PROBLEM_DEF]");
                String def = "";
                // With showCustomQueries set, the main definition is MAIN_RELATION_DEF. An empty
                // value, or the flag being off, falls back to mainColumnCR or mainBlockCR.
                if (showCustomQueries) {
                    def = getMainReportAttributeValue(doc, "MAIN_RELATION_DEF");
                }
                if ("".equals(def)) {
                    def = columnStyle ? "mainColumnCR" : "mainBlockCR";
                }
				cfg.append(def);
			cfg.append("[/PROBLEM_DEF]");

            Node[] subReports = getSubReports(doc);
			if (subReports != null)
			{
				int size = subReports.length;
				for (int i = 0; i < size; i++) 
				{					
					String type = getSubReportAttributeValue(subReports[i], "TYPE");
					String rel = getSubReportAttributeValue(subReports[i], "RELATION");
                    // def carries over between iterations. With showCustomQueries set, it is
                    // replaced by this sub-report's RELATION_DEF; otherwise the type branch below
                    // always overwrites it with a default.
                    if (showCustomQueries) {
                        def = getSubReportAttributeValue(subReports[i], "RELATION_DEF");
                    }
					// A missing RELATION or TYPE on any sub-report returns false at that point.
					// The buffer built so far is discarded, and nothing is merged.
					if ((rel == null) || (rel.length() == 0) ||
						(type == null) || (type.length() == 0))
					{
						errStruct.setGeneralError(PTUtility.getSystemData().getResourceString("java0044"));
						return false;
					}
					boolean recursive = false;
					// Boolean.parseBoolean treats only a case-insensitive true as true, so a
					// RECURSIVE value of yes or 1 leaves the relation unchanged.
					recursive = Boolean.parseBoolean(getSubReportAttributeValue(subReports[i], "RECURSIVE")); 

					if (recursive)
					{
						// A recursive relation is written with a suffix: the relation parent
						// becomes parent(RECURSIVE).
						rel += "(" + "RECURSIVE" + ")"; 
					}

					if (type.equals("CHANGE_REQUEST"))
					{
						cfg.append("[RELATION]"); 
							cfg.append(rel); 
						cfg.append("[/RELATION]"); 
						cfg.append("[PROBLEM_DEF]"); 
							// Change request sub-reports default to column_cr in column style and
							// to custom_prob otherwise. Task sub-reports follow the same rule with
							// column_task and custom_task.
							if (!showCustomQueries || "".equals(def)) {
                                def = columnStyle ? "column_cr" : "custom_prob";
                            }
							cfg.append(def); 
						cfg.append("[/PROBLEM_DEF]"); 
					}
					else if (type.equals("TASK"))
					{
						cfg.append("[RELATION]"); 
							cfg.append(rel); 
						cfg.append("[/RELATION]"); 
						cfg.append("[TASK_DEF]"); 
							if (!showCustomQueries || "".equals(def)) {
                                def = columnStyle ? "column_task" : "custom_task";
                            }
							cfg.append(def); 
						cfg.append("[/TASK_DEF]"); 
					}
					else if (type.equals("OBJECT"))
					{
						cfg.append("[RELATION]"); 
							cfg.append(rel); 
						cfg.append("[/RELATION]"); 
						cfg.append("[OBJECT_DEF]"); 
							if (!showCustomQueries || "".equals(def)) {
                                // Object sub-reports have a single default, custom_obj1, whatever
                                // the style. A TYPE other than the three listed writes no RELATION
                                // or definition tag for that sub-report.
                                def = "custom_obj1";
                            }
							cfg.append(def); 
						cfg.append("[/OBJECT_DEF]"); 
					}
				}
			}
			cfg.append("[EXPORT_FORMAT]"); 
				// The export format is always HTML for these entries, whatever FORMAT the report
				// holds.
				cfg.append("HTML"); 
			cfg.append("[/EXPORT_FORMAT]"); 
			cfg.append("[MAX_QUERY]"); 
				cfg.append(getMainReportAttributeValue(doc, "QUERY_LIMIT")); 
			cfg.append("[/MAX_QUERY]"); 
			cfg.append("[MAX_STRING]"); 
				cfg.append(getMainReportAttributeValue(doc, "STRING_LIMIT")); 
			cfg.append("[/MAX_STRING]"); 
			cfg.append("[INCREMENTAL]"); 
				// Appending a boolean writes the text true or false. PAGE counts as true only for
				// a case-insensitive true.
				cfg.append(getMainReportAttributeBool(doc, "PAGE")); 
			cfg.append("[/INCREMENTAL]"); 
			cfg.append("[INCREMENT_SIZE]"); 
				cfg.append(getMainReportAttributeValue(doc, "ITEMS_PER_PAGE")); 
			cfg.append("[/INCREMENT_SIZE]"); 
			cfg.append("[STYLE]"); 
				cfg.append(getMainReportAttributeValue(doc, "STYLE")); 
			cfg.append("[/STYLE]"); 
            cfg.append(ConfigFile.createBeginConfigEntry("CUSTOM_DISPLAY_ORDER"));
            cfg.append("");
            cfg.append(ConfigFile.createEndConfigEntry("CUSTOM_DISPLAY_ORDER"));
            cfg.append(ConfigFile.createBeginConfigEntry("IMAGE_PATH"));
            cfg.append("");
            cfg.append(ConfigFile.createEndConfigEntry("IMAGE_PATH"));
			cfg.append("[DESCRIPTION]"); 
				cfg.append(getMainReportAttributeValue(doc, "DESCRIPTION")); 
			cfg.append("[/DESCRIPTION]"); 
			cfg.append("[ADHOC_REL_REPORT]"); 
				// The ADHOC_REL_REPORT flag is always written as true. isAdhocRelationReport, by
				// contrast, decides by the XML content of an entry.
				cfg.append(true); 
			cfg.append("[/ADHOC_REL_REPORT]"); 
		cfg.append("[/CCM_REPORT]"); 
		cfg.append(PTUtility.Line_Separator);

		// The entry is merged under the file name name.cfg, and the method returns true without
		// checking any result from the merge.
		PTUtility.getSystemData().mergeConfigEntry(cfg.toString(), name + ".cfg");
		return true;
	}

	public String getSubReportName(String sourceFile, int subReportIndex)
	{
		// Unlike setDefinition and parseReportValue, subReportIndex here counts from 0, so index 0
		// names the first SUB_REPORT.
		PTError errStruct = new PTError();
		Document doc = LoadXMLDocument(sourceFile, errStruct);
		Node[] subReports = getSubReports(doc);
		return getSubReportAttributeValue(subReports[subReportIndex], "NAME");
	}
	
	public String parseReportValue(String sourceFile, String valueKey, int subReportIndex)
	{
		// Returns NO_ACTION unless valueKey is ATTRIBUTES_ or SORT_ORDER_ and subReportIndex is in
		// range, where 0 means the main report and 1 to n mean the sub-reports. ATTRIBUTES_ gives
		// the name:position:span list without the added cvid entry. SORT_ORDER_ gives the
		// name:type:mode sort list.
		String ret = "NO_ACTION";
		PTError errStruct = new PTError();
		Document doc = LoadXMLDocument(sourceFile, errStruct);
		// With 2 sub-reports, indexes 0, 1 and 2 are accepted and 3 gives NO_ACTION. A report
		// without sub-reports accepts only 0.
		int subReportCount = getSubReports(doc) == null ? 0 : getSubReports(doc).length;
		if ((subReportIndex <= subReportCount) &&
            (!valueKey.equals("CUSTOM_WSLET_")))
		{
			boolean includecvid = false;
			if (valueKey.equals("ATTRIBUTES_"))
			{
				if (subReportIndex == 0)
				{
					ret = GetMainReportAttrs(doc, includecvid);
				}
				else
				{
                    Node[] subReports = getSubReports(doc);
					ret = GetSubReportAttrs(subReports[(subReportIndex - 1)], includecvid);
				}
			}
			else if (valueKey.equals("SORT_ORDER_"))
			{
				if (subReportIndex == 0)
				{
					ret = GetMainReportSortAttrs(doc);
				}
				else
				{
                    Node[] subReports = getSubReports(doc);
					ret = GetSubReportSortAttrs(subReports[(subReportIndex - 1)]);
				}
			}
			if (ret == "-1")
				ret = "NO_ACTION";
		}

		return ret;
	}
	
	// Write the edits to the file system
	public boolean SaveCSReport(String sourceFile, String finalFile, PTError cgErr)
	{
		 // Loads the edited document from sourceFile and writes it as finalFile in the reports
		 // directory. Each step has its own message: java0052 when loading throws, java0054 when
		 // the target resolves outside the reports directory or the check throws, java0053 when
		 // the target exists but cannot be written, and java0055 when writing fails. Debug mode
		 // first logs both names.
		 if (PTUtility.getDebug())
		 {
			 log.info(finalFile);
			 log.info(sourceFile);
		 }
			Document doc;
			try
			{
				// LoadXMLDocument reports its own problems through cgErr. Only an exception from
				// it stops the save here.
				doc = LoadXMLDocument(sourceFile, cgErr);
			}
			catch (Exception ex1)
			{
                log.info("CS Report File cannot be Created");
				cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0052"));
				return false;
			}

		try
			{
				File file = new File(PTUtility.getCSReportsDir() + finalFile);
				// The target is checked by walking its canonical ancestors up to the reports
				// directory. A finalFile such as sub/x.xml is accepted, and ../x.xml is refused.
				if (!isInsideDir(String.valueOf(PTUtility.getCSReportsDir()), file))
				{
					log.info("CS Report File cannot be Saved");
					cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0054"));
					return false;
				}
				// need write permission
				if ((file.exists()) && (!file.canWrite()))
				{
					log.info("CS Report File is Read Only; Please use another name");
					cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0053"));
					return false;
				}
			}
			catch (Exception ex1)
			{
				log.info("CS Report File cannot be Saved");
				cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0054"));
				return false;
			}
			try
			{
				// writeDocument receives the source name and the full target path. The Document
				// loaded above is not passed to it.
				writeDocument(sourceFile, PTUtility.getCSReportsDir() + finalFile);
			}
			catch (FileNotFoundException fe)
			{
                log.info("CS_REPORT:writeDocument: Failed to write file");
				cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0055"));
				return false;
			}
			catch (IOException ioe)
			{
                log.info("CS_REPORT:writeDocument: Failed to write file");
				cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0055"));
				return false;
			}
			return true;
	}
	
	/**
	 * Returns true when some ancestor of the file's canonical path equals the canonical base
	 * directory; an empty base is read as the current directory. The file may sit directly in the
	 * base or in any subdirectory of it. The base directory itself is refused, since all of its
	 * own ancestors lie above it.
	 */
	private static boolean isInsideDir(String baseDir, File file) throws IOException
	{
		File base = new File(baseDir.length() == 0 ? "." : baseDir).getCanonicalFile();
		File parent = file.getCanonicalFile().getParentFile();
		while (parent != null)
		{
			if (parent.equals(base))
				return true;
			parent = parent.getParentFile();
		}
		return false;
	}

	/**
	 * Reads packages.cfg from the base package directory as UTF-8 and returns, for every line, the
	 * column at position index (counted from 1), splitting on PackageInstaller.Delimiter. A
	 * missing file gives an empty Vector without any message. A security or encoding problem
	 * prints a message and also gives an empty Vector.
	 */
	private Vector GetInstalledPackageList( int index )
	{
		//Get the installed package list from the packages.cfg file
		Vector vect = new Vector();
		int i,j,k,s;
		BufferedReader brs;
		String namebuf;
		namebuf = PackageInstaller.getBasePackageDir() + "packages.cfg";
		try
		{
			brs = new BufferedReader(new InputStreamReader(new FileInputStream(namebuf), "UTF-8"));
		}
		catch (FileNotFoundException e)
		{
			//If the file can't be found then package not installed
			return vect;
		}
		catch (SecurityException e1)
		{
			PackageInstaller.PrintError(PTUtility.getSystemData().getResourceString("java0056",namebuf));
			return vect;
		}
		catch (UnsupportedEncodingException ex1)
		{
			PackageInstaller.PrintError("Package file unsupported encoding error: " + namebuf);
			return vect;
		}
		try
		{
			String line;
			line = brs.readLine();
			while (line != null) 
			{
				// The first loop hops over index minus 1 delimiters, and i becomes the position
				// just after the last one. The second loop hops over index delimiters to find
				// where the column ends, or takes the end of the line when no further delimiter
				// exists. If the delimiter were |, the line pkg|1.0|d would give pkg for index 1,
				// 1.0 for index 2 and d for index 3.
				i = 0;
				s = 0;
				for(j = 0; j<index-1; j++)
				{
					if (s > 0)
						k = line.indexOf(PackageInstaller.Delimiter, s+1);
					else
						k = line.indexOf(PackageInstaller.Delimiter,s);
					s = k;
				}
				i = s;
				if (s > 0)
					i = s+1;
				s = 0;
				for (j=0; j<index; j++)
				{
					if (s > 0)
						k = line.indexOf(PackageInstaller.Delimiter,s+1);
					else
						k = line.indexOf(PackageInstaller.Delimiter,s);
					s = k;
				}
				// The last column on a line has no trailing delimiter, so a negative end position
				// is replaced by the line length.
				if (s<0)
					s = line.length();
				// When a line has fewer columns than index, i stays negative and substring throws.
				// The catch below then prints java0057 and returns the entries gathered from
				// earlier lines.
				vect.addElement(line.substring(i,s));
				line = brs.readLine();
			}
			brs.close();
			return vect;
		}
		catch (Exception e)
		{
			PackageInstaller.PrintError(PTUtility.getSystemData().getResourceString("java0057",namebuf));
			try
			{
				brs.close();
			}
			catch (IOException e2)
			{
			}
			return vect;
		}
	}

	// returns the SUB_REPORT nodes of the report, or null if there are none or the report is invalid
	public Node[] getSubReports(Document doc)
	{
	    // Walks CS_REPORT, MAIN_REPORT and SUB_REPORTS, logging "CS_REPORT is Invalid" when any
	    // level is missing. InstallCSReport, createCfg, validateRelationships, parseReportValue
	    // and GetCSReportData all treat a null result as having no sub-reports.
	    Node csReport = GetFirstObjectNodeByName(doc.getFirstChild(), "CS_REPORT", "SKIP");
	    if (csReport == null)
	    {
	    	log.info("CS_REPORT is Invalid");
	    	return null;
	    }
	    Node mainReport = GetFirstObjectNodeByName(csReport.getFirstChild(), "MAIN_REPORT", "CS_REPORT");
	    if (mainReport == null)
	    {
	    	log.info("CS_REPORT is Invalid");
	    	return null;
	    }
	    Node subReports = GetFirstObjectNodeByName(mainReport.getFirstChild(), "SUB_REPORTS", "MAIN_REPORT");
	    if (subReports == null)
	    {
	    	log.info("CS_REPORT is Invalid");
	    	return null;
	    }
		try
		{
			Node next = null;
			int subreportCount = 0;
			// A SUB_REPORTS element with no children, or with no SUB_REPORT among them, returns
			// null without a log entry.
			if (!subReports.hasChildNodes())	//if no subreport
				return null;
			Node entry = GetFirstObjectNodeByName(subReports.getFirstChild(), "SUB_REPORT", "SUB_REPORTS");	//to confirm that SUB_REPORTS is real
			if (entry == null)
				return null;

			while(entry != null)
			{
			    // One childless SUB_REPORT invalidates the whole list. A report with two good
			    // sub-reports and one empty one is therefore read as having none.
			    if (!entry.hasChildNodes())
			    {
			    	log.info("SUB_REPORT is Invalid");
			    	return null;
			    }
			    next = GetNextObjectNodeByName(entry, "SUB_REPORT");
			    subreportCount++;
			    entry = next;
			}
			// The second walk starts from the same first SUB_REPORT and follows the same sibling
			// chain, so it fills exactly subreportCount slots.
			Node[] subReportsList = new Node[subreportCount];
			
			int i = 0;
			entry = GetFirstObjectNodeByName(subReports.getFirstChild(), "SUB_REPORT", "SUB_REPORTS");
			while(entry != null)
			{
			    subReportsList[i] = entry;
			    next = GetNextObjectNodeByName(entry, "SUB_REPORT");
			    entry = next;
			    i += 1;
			}
			return subReportsList;
		}
		catch (Exception ex1)
		{
			log.info("Subreport List cannot be Parsed");
			return null;
		}
	}

	// gets a list of Main Report Attributes and their display position values
	public String GetMainReportAttrs(Document document, boolean showSysCvid)
	{
		// Builds the attribute list as NAME:DISPLAY_POSITION:SPAN entries joined by the system
		// delimiter, in document order. With showSysCvid set and no attribute named cvid, a
		// cvid:-1:false entry is appended. A null attribute list returns the empty string straight
		// away, so no cvid entry is added in that case.
		StringBuilder attrList = new StringBuilder("");
		Node[] ref = null;
		boolean cvidfound = false;
		ref = getMainReportAttributes(document);
		
		if (ref == null)
		{
			return attrList.toString(); 
		}
		
		int size = ref.length;
		
        for (int i = 0; i < size; i += 1)
        {
        	if (attrList.length() > 0)
        		attrList.append(PTUtility.getSystemData().GetDelimiter());
            // The cvid test is an exact, case-sensitive match on NAME, so an attribute named CVID
            // does not stop the extra entry.
            if (getNodeAttribute(ref[i], "NAME", "ATTRIBUTES").equals("cvid"))
            	cvidfound = true;
            attrList.append(getNodeAttribute(ref[i], "NAME", "ATTRIBUTES"));
            attrList.append(":");
            attrList.append(getNodeAttribute(ref[i], "DISPLAY_POSITION", "ATTRIBUTES"));
            attrList.append(":");
            attrList.append(getNodeAttribute(ref[i], "SPAN", "ATTRIBUTES"));
        }
        
		if (!cvidfound && showSysCvid)
		{
			if (attrList.length() > 0)
				attrList.append(PTUtility.getSystemData().GetDelimiter());
			attrList.append("cvid");
			attrList.append(":");
			attrList.append("-1");
			attrList.append(":");
			attrList.append("false");
		}
        
        return attrList.toString();
	}

	//gets a list of Main Report Attributes and their sort order values
	public String GetMainReportSortAttrs(Document document)
	{
		// Builds the sort list as NAME:SORT_TYPE:SORT_MODE entries joined by the system delimiter,
		// ordered by SORT_POSITION. Only the array returned by getMainReportAttributes is
		// reordered; the document's node order is untouched.
		StringBuilder attrList = new StringBuilder("");
		Node[] ref = null;
		ref = getMainReportAttributes(document);
		
		if (ref == null)
		{
			return attrList.toString(); 
		}
		
		// Arrays.sort on objects is stable, so attributes with equal SORT_POSITION keep their
		// document order. SortPosition stays true after this call.
		SortPosition = true;
		Arrays.sort(ref, this);
		
		int size = ref.length;
		
        for (int i = 0; i < size; i += 1)
        {
        	// Attributes without a usable SORT_POSITION read as -1 and are left out. For
        	// attributes A, B and C with positions 2, missing and 1, the list holds C then A.
        	if(getNodeAttributeNumber(ref[i], "SORT_POSITION", "ATTRIBUTES") < 0)
        		continue;
        	if (attrList.length() > 0) 
        		attrList.append(PTUtility.getSystemData().GetDelimiter());
        	attrList.append(getNodeAttribute(ref[i], "NAME", "ATTRIBUTES"));
        	attrList.append(":");
        	attrList.append(getNodeAttribute(ref[i], "SORT_TYPE", "ATTRIBUTES"));
            attrList.append(":");
            attrList.append(getNodeAttribute(ref[i], "SORT_MODE", "ATTRIBUTES"));
        }
        	return attrList.toString();
	}

	// gets a list of for Sub Report Attributes and their display position values
	public String GetSubReportAttrs(Node subReport, boolean showSysCvid)
	{
		// Produces the same output form as GetMainReportAttrs from one SUB_REPORT's attribute
		// list, including the optional cvid:-1:false entry and the empty result for a null list.
		StringBuilder attrList = new StringBuilder("");
		Node[] ref = null;
		boolean cvidfound = false;
		ref = getSubReportAttributes(subReport);
		if (ref == null)
		{
			return attrList.toString(); 
		}
		
		int size = ref.length;
        for (int i = 0; i < size; i += 1)
        {
        	if (attrList.length() > 0)
        		attrList.append(PTUtility.getSystemData().GetDelimiter());
        	if (getNodeAttribute(ref[i], "NAME", "ATTRIBUTES").equals("cvid"))
            	cvidfound = true;
            attrList.append(getNodeAttribute(ref[i], "NAME", "ATTRIBUTES"));
            attrList.append(":");
            attrList.append(getNodeAttribute(ref[i], "DISPLAY_POSITION", "ATTRIBUTES"));
            attrList.append(":");
            attrList.append(getNodeAttribute(ref[i], "SPAN", "ATTRIBUTES"));
        }
        
        if (!cvidfound && showSysCvid)
		{
			if (attrList.length() > 0)
				attrList.append(PTUtility.getSystemData().GetDelimiter());
			attrList.append("cvid");
			attrList.append(":");
			attrList.append("-1");
			attrList.append(":");
			attrList.append("false");
		}
        
        return attrList.toString();
	}

//	gets a list of for Sub Report Attributes and their sort order values
	public String GetSubReportSortAttrs(Node subReport)
	{
		StringBuilder attrList = new StringBuilder("");
		Node[] ref = null;
		ref = getSubReportAttributes(subReport);
		
		if (ref == null)
		{
			return attrList.toString(); 
		}
		
		// Works as GetMainReportSortAttrs does, for one SUB_REPORT: entries are sorted by
		// SORT_POSITION, those with a negative position are skipped, and SortPosition is left set
		// to true.
		SortPosition = true;
		Arrays.sort(ref, this);
		
		int size = ref.length;
		
        for (int i = 0; i < size; i += 1)
        {
        	if(getNodeAttributeNumber(ref[i], "SORT_POSITION", "ATTRIBUTES") < 0)
        		continue;
        	if (attrList.length() > 0)
        		attrList.append(PTUtility.getSystemData().GetDelimiter());
        	attrList.append(getNodeAttribute(ref[i], "NAME", "ATTRIBUTES"));
            attrList.append(":");
            attrList.append(getNodeAttribute(ref[i], "SORT_TYPE", "ATTRIBUTES"));
            attrList.append(":");
            attrList.append(getNodeAttribute(ref[i], "SORT_MODE", "ATTRIBUTES"));
        }
        return attrList.toString();
	}
	
	/**
	 * Returns the CHART nodes among the children of a template node, in document order, with
	 * reportname as the parent type for the first lookup. It returns null for a node with no
	 * children, a list with no CHART, or any CHART without children. A null node throws inside the
	 * try and also ends as null, with a log entry.
	 */
	private Node[] getChartOperations(Node subReport,String reportname)
	{
	    try
		{
			Node next = null;
			int chartCount = 0;
			if (!subReport.hasChildNodes())	//if no chart 
				return null;
			Node entry = GetFirstObjectNodeByName(subReport.getFirstChild(), "CHART", reportname);	//to confirm that CHART list is real
			if (entry == null)
				return null;
			while(entry != null)
			{
			    if (!entry.hasChildNodes())
			    {
			    	log.info("CHARTS are Invalid");
			    	return null;
			    }
			    next = GetNextObjectNodeByName(entry, "CHART");
			    chartCount++;
			    entry = next;
			}
			Node[] ChartList = new Node[chartCount];
			
			int i = 0;
			entry = GetFirstObjectNodeByName(subReport.getFirstChild(), "CHART", reportname);
			while(entry != null)
			{
			    ChartList[i] = entry;
			    next = GetNextObjectNodeByName(entry, "CHART");
			    entry = next;
			    i += 1;
			}
			return ChartList;
		}
		catch (Exception ex1)
		{
			log.info("Chart List cannot be Parsed");
			return null;
		}
	}
	
	/**
	 * Sets the audit flag that later InstallCSReport calls on this instance hand to the package
	 * installer.
	 */
	public void setEnableAudit(boolean enableAudit) {
		this.enableAudit = enableAudit;
	}
}
