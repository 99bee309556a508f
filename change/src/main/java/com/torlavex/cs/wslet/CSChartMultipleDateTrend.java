/*
 * Builds a trend chart that counts, for each DATE_ATTRIBUTE entry in the chart XML, how many query
 * items have that date in each time interval of the chart period. doRun runs the steps in a fixed
 * order: the base class initialize, parseXML, which reads chart format, scope and date entries and
 * creates one zeroed counter map per entry, processQueryResults, which fills the counters, and
 * produceChart, which turns them into one series per label and renders it for the active user.
 * Failures are reported through ptError and a null return; a cancel returns null with no error.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.XmlException;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.request.CanceledException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ChartDataset;
import com.torlavex.cs.util.ChartProvider;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.date.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CSChartMultipleDateTrend extends CSChartTrendBase
{
    static final Logger log = Logger.getLogger(CSChartMultipleDateTrend.class);
    private static final String TAG_DATE_ATTRIBUTE = "DATE_ATTRIBUTE";
    private static final String TAG_NAME = "NAME";
    private static final String TAG_LABEL = "LABEL";
    /**
     * Interval names shared by every TransDateInfo map and used, in this order, as the chart
     * categories.
     */
    private ArrayList<String> intervals;  // the chart categories
    private TransDateInfo[] transDates;

    /**
     * Records about a date to be plotted as data.
     */
    private static class TransDateInfo
    {
        /** Internal name of db date attribute. */
        String name;
        /** User-readable label. */
        String label;
        /** Hash of count of item per time intervals. */
        HashMap intervalCounts;

        /**
         * Construct data holder for a transition date to be plotted.
         * @param name internal name of db transition date
         * @param label user-readable label
         * @param intervals all time intervals within the user's date range
         */
        public TransDateInfo(String name, String label, ArrayList intervals)
        {
            int size = intervals.size();
            this.name = name;
            this.label = label;

            // Every interval starts at zero so getCount finds it; getCount expects a name from the
            // list the object was built with, as a missing name leaves a null Integer.
            intervalCounts = new HashMap(size);
            for (int i=0; i < size; i++) {
                // init counter to zero
                intervalCounts.put(intervals.get(i), new Integer(0));
            }
        }

        public String getName() { return name; }

        public String getLabel() { return label; }

        /**
         * @return Return number of instances in the given time interval.
         */
        public int getCount(String timeInterval) {
            return ((Integer)intervalCounts.get(timeInterval)).intValue();
        }

        /**
         * Increment the number of instances in the given time interval.
         */
        public void increment(String timeInterval) {
            // A name outside the map is ignored, so a date that formats to an interval not in the
            // list is not counted.
            Integer count = (Integer)intervalCounts.get(timeInterval);
            if (count != null) {
                intervalCounts.put(timeInterval, new Integer(count.intValue() + 1));
            }
        }
    }

    public CSChartMultipleDateTrend() {
    }

    public String doRun()
    {
        try {
            super.initialize();
            parseXML();
            processQueryResults();
            return produceChart();
        }
        catch (CanceledException e) {
            return null;
        }
        catch (XmlException e) {
            log.info("Failed to parse XML: " + e);
            ptError.setReportError(
                "Failed to produce chart: Could not parse XML");
            return null;
        }
        catch (Exception e) {
            log.error("CSChartMultipleDateTrend: Failed to produce chart: ", e);
            ptError.setReportError("Failed to produce chart: " + e.getMessage());
            return null;
        }
    }

    protected void parseXML() throws XmlException
    {
        Node root = getXMLRootNode();

        parseChartFormat(
            XmlMgrBase.getElementByTagName(root, "CHART_FORMAT"));
		parseScope(XmlMgrBase.getElementByTagName(root, "SCOPE"));

        // Runs after parseChartFormat and parseScope and reads the period and intervalID fields to
        // build the interval list.
        parseDateAttributes(
            XmlMgrBase.getChildElementsByTagName(root, TAG_DATE_ATTRIBUTE));
    }

    private void parseDateAttributes(NodeList xmlNodeList)
    {
        int size = xmlNodeList.getLength();
        transDates = new TransDateInfo[size];
        intervals = DateUtils.getIntervalNames(period, intervalID, true);
        Node xmlNode;
        String name;
        String label;

        for (int i=0; i < size; i++) {
            xmlNode = xmlNodeList.item(i);
            // NAME is the item date attribute read in processQueryResults; LABEL becomes the
            // series name in the chart.
            name = XmlMgrBase.getElementValue(
                XmlMgrBase.getElementByTagName(xmlNode, TAG_NAME), true);
            label = XmlMgrBase.getElementValue(
                XmlMgrBase.getElementByTagName(xmlNode, TAG_LABEL), true);

            transDates[i] = new TransDateInfo(name, label, intervals);
        }
    }

    /**
     * Process query result and save count in time interval.
     * 
     * @throws CanceledException if user canceled query.
     */
    protected void processQueryResults() throws CanceledException
    {
        QueryItem item;
        Date date;

        // Items are read by index until getItem returns null, with a cancel check before each one.
        for (int i=0; (item = queryData.getItem(i)) != null; i++) {
            checkForCancel();

            for (int j=0; j < transDates.length; j++) {
                date = item.getDate(transDates[j].getName());
                // Both ends of the period are inclusive and null dates are skipped; one item can
                // count under several date attributes.
                if (date != null &&
                    !date.before(period.getBeginDate()) &&
                    !date.after(period.getEndDate()))
                {
                    transDates[j].increment(
                        DateUtils.formatDateByUnit(date, intervalID));
                }
            }
        }
    }

    protected String produceChart() throws CanceledException
    {
        ChartDataset dataset = new ChartDataset();
        dataset.setCategory(intervals);

        // category label = time interval (e.g. "Mar 1")
        // legend label = transition name (e.g. "Tested")
        for (int i=0; i < transDates.length; i++) {
            // Adds one value per interval in category order; inside this loop period is the
            // interval name, not the date range field. Example: intervals Mar 1 and Mar 8 with
            // counts 3 and 0 for label Tested give Tested mapped to 3.0 and 0.0.
            for (Iterator iter = intervals.iterator(); iter.hasNext();) {
                String period = (String)iter.next();
                // The list for a label is created on first use, so entries with the same label add
                // their values to one list.
                if (!dataset.getValues().containsKey(transDates[i].getLabel())) {
                    ArrayList points = Generic.arrayList();
                    dataset.addValue(transDates[i].getLabel(), points);
                }
                ((List)dataset.getValues().get(transDates[i].getLabel())).add(
                    new Double(transDates[i].getCount(period)));
            }
        }

        checkForCancel();

        String token = queryData.getToken();
        UserInfo userInfo;
        try {
            // The active user comes from the query token; a CcmApiException is logged and reported
            // as a general error with a null return.
            userInfo = new CcmApi().GetActiveUserInfo(token);
        }
        catch (CcmApiException e) {
            log.info("CSChartSingleDateTrend: " + e.getMessage());
            ptError.setGeneralError(
                PTUtility.getSystemData().getResourceString("java0356"));
            return null;
        }

        // Title, size and chart type are fields this class does not declare, so they are inherited
        // from the base class.
        ChartProvider chart =
            new ChartProvider(userInfo, title, height, width);
        return chart.createTrendChart(type, dataset);
    }
}
