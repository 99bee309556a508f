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

/**
 * Reads and edits report definition XML (CS_REPORT, MAIN_REPORT, SUB_REPORT and their attribute
 * lists). It is also a Comparator, so arrays of ATTRIBUTES nodes can be sorted by their position
 * values.
 */
public class ReportMgr extends XmlMgrBase implements Comparator {

    static final Logger log = Logger.getLogger(ReportMgr.class);

    private boolean SortPosition = false;

    public static final String REPORT_FORMAT_HTML = "HTML";
    public static final String REPORT_FORMAT_RTF = "RTF";
    public static final String REPORT_FORMAT_XLS = "XLS";
    public static final String REPORT_FORMAT_CSV = "CSV";
    public static final String REPORT_FORMAT_XML = "XML";
    public static final String REPORT_STYLE_BLOCK = "Block";
    public static final String REPORT_STYLE_COLUMN = "Column";
    public static final String REPORT_CHANGE_REQUEST = "CHANGE_REQUEST";
    public static final String REPORT_TASK = "TASK";
    public static final String REPORT_OBJECT = "OBJECT";
    public static final String DefaultReportName = "New Report";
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

    private boolean enableAudit = true;

    /**
     * This method needed by Comparator class, so a user could use Array.sort method
     * on the object of this class. Now used to sort attributes
     */
    @Override
    public int compare( Object leftObj, Object rightObj) {
    	Node leftNode;
    	Node rightNode;
    	String leftS = null;
        String rightS = null;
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

    	leftS = getNodeAttribute(leftNode,attr,TAG_ATTRIBUTES);
	    rightS = getNodeAttribute(rightNode,attr,TAG_ATTRIBUTES);

	    // A missing or empty position on either side returns -1, so that pair puts the left node
	    // first no matter which side is blank.
	    if ((leftS != null) && (rightS != null)) {
	    	if ((leftS.length() == 0) || (rightS.length() == 0)) {
	    		return (-1);
	    	}
	    }
	    else {
	    	return (-1);
	    }

	    // Positions compare as integers, so "10" sorts after "9". A value that does not parse,
	    // such as "3a", is handled like a blank one and returns -1.
	    try {

		    int leftVal = Integer.parseInt(leftS);
		    int rightVal = Integer.parseInt(rightS);
		    if (leftVal == rightVal){
		    	return 0;
		    } else if (leftVal < rightVal) {
		    	return -1;
		    } else if (leftVal > rightVal) {
		    	return 1;
            } else {
            	return -1;
            }
	    }
	    catch(Exception e) {
	    	return(-1);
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
                throw e;
            }
        }
    }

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
                out.append("<OPTION>" + aReportsName + "</OPTION>");
            }
        }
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
            return Integer.parseInt(val);
        }
        catch(Exception e) {
            return -1;
        }
    }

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
    		log.info("Metric List cannot be Parsed");
    		return null;
    	}

    }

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
    		log.info("Attribute List cannot be Parsed");
    		return null;
    	}
    }

    public Node [] getSubReportImageCharts(Node nodeChart){

    	Node imageTemplate = null;

        // Looks for IMAGE_TEMPLATE directly under the sub report. getImageCharts does the same
        // under MAIN_REPORT.
        imageTemplate = getNodeObjectWithin (nodeChart, TAG_IMAGE_TEMPLATE, TAG_SUB_REPORT);

		return getChartOperations(imageTemplate, TAG_IMAGE_TEMPLATE);

    }

    public Node [] getImageCharts(Node nodeChart){

    	Node imageTemplate = null;

    	imageTemplate = getNodeObjectWithin (nodeChart, TAG_IMAGE_TEMPLATE, TAG_MAIN_REPORT);

		return getChartOperations(imageTemplate, TAG_IMAGE_TEMPLATE);

    }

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

		attrSet = setNodeAttribute(nodeReport, attrib, TAG_MAIN_REPORT, value);

		// When setNodeAttribute reports false, the value is created as a new entry under
		// MAIN_REPORT instead.
		if (attrSet == false) {
			createNodeAttributeValue(doc, nodeReport, attrib, value);
		}
	}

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
			attribValue = "";
		}

		return attribValue;

	}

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

	public Node getNodeObjectWithin(Node node, String objectName, String objectType){

		return GetFirstObjectNodeByName(node.getFirstChild(),objectName,objectType);

	}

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
            result = df.format(DateExpander.millisecondToRealDate(millisecondStr));
        }

        return result;

    }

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
			String xml_data = uf.GetRelReportEntry(repName).getAdhocRelRptXmlContent();
			out_buffer = GetCSReportData(xml_data, errors, true);
		}
		else{
			out_buffer = getCSReportDataForNewRelFormat();
		}

    	return out_buffer;
    }
}
