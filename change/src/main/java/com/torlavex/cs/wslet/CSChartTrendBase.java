package com.torlavex.cs.wslet;

import com.torlavex.cs.XmlException;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.request.CanceledException;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cs.util.date.DateRange;
import com.torlavex.cs.util.date.DateUtils;

import java.text.ParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The base Wslet class to denote XML schema; init/parse/query/generate UI including source XML data
 * input, query result, scope, chart
 */
public abstract class CSChartTrendBase extends Wslet
{
    public static final String TAG_CHART_DATA = "CHART_DATA";
    public static final String TAG_SCOPE = "SCOPE";
    public static final String TAG_DATE_FORMAT = "DATE_FORMAT";
    public static final String TAG_BEGIN_DATE = "BEGIN_DATE";
    public static final String TAG_END_DATE = "END_DATE";
    public static final String TAG_INTERVAL = "INTERVAL";
    public static final String TAG_CHART_FORMAT = "CHART_FORMAT";
    public static final String TAG_TITLE = "TITLE";
    public static final String TAG_TYPE = "TYPE";
    public static final String TAG_HEIGHT = "HEIGHT";
    public static final String TAG_WIDTH = "WIDTH";

    //  Global parameters
    protected PTError ptError; // PT_ERROR
    protected QueryData queryData; // QUERY_DATA
    protected XmlMgrBase xmlDoc; // XML_CONTENT
    private LongRequest longRequest;

    //  From scope
    protected DateRange period;
    protected String interval;
    protected int intervalID;

    //  From chartFormat
    protected String title;
    protected String type;
    protected int height;
    protected int width;

    /**
     * Pulls the shared report state out of the global parameters. The long request is looked up
     * only when long_request_id is given; otherwise it stays null and checkForCancel never throws.
     */
    protected void initialize()
    {
        ptError = (PTError) this.getGlobalParam("PT_ERROR");
        queryData = (QueryData) this.getGlobalParam("QUERY_DATA");
        xmlDoc = (XmlMgrBase) this.getGlobalParam("XML_CONTENT");
        String id = (String) this.getGlobalParam("long_request_id");

        if (null != id)
            longRequest = RequestTracker.instance().getActiveRequest(id);
    }

    /**
     * @throws CanceledException
     */
    public void checkForCancel() throws CanceledException
    {
        // Does nothing when no tracked request exists. Subclasses can call this between long steps
        // so that a cancel takes effect before the next query or chart step.
        if (null != longRequest && longRequest.isCanceled())
            throw new CanceledException(PTUtility.getSystemData().getResourceString("xCanceled", longRequest.getName()));
    }

    /**
     * @return Node for the root element of the XML document contained in parameter "XML_CONTENT"
     * @throws XmlException
     */
    protected Node getXMLRootNode() throws XmlException
    {
        if (xmlDoc == null)
            throw new XmlException("XML Document was null--Please make sure XML_CONTENT was submitted.");

        // Returns the document's first element child, which callers use as the root of the chart XML.
        Node rootNode = xmlDoc.getDocument().getFirstChild();
        while (rootNode != null && rootNode.getNodeType() != Node.ELEMENT_NODE)
            rootNode = rootNode.getNextSibling();
        return rootNode;
    }

    /**
     * Retrieves important information from the XML data
     *
     * @throws XmlException
     */
    protected abstract void parseXML() throws XmlException;

    /**
     * Parse the chart format data
     *
     * @param rootNode
     * @throws XmlException
     */
    protected void parseChartFormat(Node rootNode) throws XmlException
    {
        try
        {
            Element node;
            // TYPE is read without a null check, unlike TITLE, HEIGHT and WIDTH. Any
            // NullPointerException in this block is reported as a missing required node.
            node = XmlMgrBase.getElementByTagName(rootNode, TAG_TYPE);
            type = XmlMgrBase.getElementValue(node, true);

            node = XmlMgrBase.getElementByTagName(rootNode, TAG_TITLE);

            if (node != null)
                title = XmlMgrBase.getElementValue(node, true);
            // After this, title is never null. It is empty when TITLE is absent or has no value.
            if (title == null)
                title = "";

            node = XmlMgrBase.getElementByTagName(rootNode, TAG_HEIGHT);

            // An absent HEIGHT or WIDTH leaves the field unchanged, which is 0 on a fresh
            // instance. Text that is not an integer becomes an XmlException below.
            if (node != null)
                height = Integer.parseInt(XmlMgrBase.getElementValue(node, true));

            node = XmlMgrBase.getElementByTagName(rootNode, TAG_WIDTH);

            if (node != null)
                width = Integer.parseInt(XmlMgrBase.getElementValue(node, true));
        } catch (NullPointerException npe)
        {
            throw new XmlException("Required XML node is missing");
        } catch (NumberFormatException nfe)
        {
            // NumberFormatException extends IllegalArgumentException, so this catch must stay
            // ahead of the broader one below or it would not compile.
            throw new XmlException("Invalid integer value: " + nfe.getMessage());
        } catch (IllegalArgumentException iae)
        {
            throw new XmlException("Invalid node value: " + iae.getMessage());
        }
    }

    /**
     * Parses the scope information from the XML data
     *
     * @param scopeNode
     * @throws XmlException
     */
    protected void parseScope(Node scopeNode) throws XmlException
    {
        try
        {
            // The date format is resolved first because both dates are parsed with it. INTERVAL is
            // independent of the dates.
            CsDateFormat df = parseDateFormat(XmlMgrBase.getElementByTagName(scopeNode, TAG_DATE_FORMAT));
            parseDatePeriod(scopeNode, df);
            parseInterval(XmlMgrBase.getElementByTagName(scopeNode, TAG_INTERVAL));
        } catch (ParseException pe)
        {
            throw new XmlException("Unable to parse date(s)" + pe.getMessage());
        } catch (NullPointerException npe)
        {
            // A NullPointerException from any missing child of SCOPE surfaces here as one generic
            // message.
            throw new XmlException("The element SCOPE is missing one or more required elements.");
        }
    }

    /**
     * Processes the query results
     *
     * @throws Exception
     */
    protected abstract void processQueryResults() throws Exception;

    /**
     * @return the string containing the generated chart
     * @throws Exception
     */
    protected abstract String produceChart() throws Exception;

    /**
     * Helper to return the date format element from the scope node
     * Returns the default date format if no date format is specifed in the xml doc
     *
     * @param node
     * @return
     */
    private CsDateFormat parseDateFormat(Node node)
    {
        // With no DATE_FORMAT element, the system's query date format is used.
        if (node == null)
            return new CsDateFormat(PTUtility.getSystemData().GetQueryDateFormat());

        String dateFormat = XmlMgrBase.getElementValue(node, true);
        return new CsDateFormat(dateFormat);
    }

    /**
     * Parses the begin and end dates
     *
     * @param node
     * @param df
     * @throws ParseException
     */
    private void parseDatePeriod(Node node, CsDateFormat df) throws ParseException
    {
        Node bdNode = XmlMgrBase.getElementByTagName(node, TAG_BEGIN_DATE);
        String startDate = XmlMgrBase.getElementValue(bdNode, true);
        Node edNode = XmlMgrBase.getElementByTagName(node, TAG_END_DATE);
        String endDate = XmlMgrBase.getElementValue(edNode, true);
        // A ParseException from either date propagates to parseScope, which wraps it in an
        // XmlException.
        period = new DateRange(df.parse(startDate), df.parse(endDate));
    }

    /**
     * Parses the interval
     *
     * @param node
     */
    private void parseInterval(Node node)
    {
        interval = XmlMgrBase.getElementValue(node, true);
        // intervalID is derived from the interval text, so the two fields always change together.
        intervalID = DateUtils.strDateUnitToInt(interval);
    }
}
