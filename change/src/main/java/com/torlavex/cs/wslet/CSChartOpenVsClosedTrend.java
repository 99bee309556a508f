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
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cs.util.date.DateRange;
import com.torlavex.cs.util.date.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Wslet to generate an Open vs. Closed Trend chart.
 */
public class CSChartOpenVsClosedTrend extends CSChartTrendBase
{
    // Logging service.
    static final Logger log = Logger.getLogger(CSChartOpenVsClosedTrend.class);

    /**
     * Interval names for the whole period, in chart order; produceChart uses them as categories
     * and as the keys it looks up.
     */
    private ArrayList<String> intervals;
    /**
     * Maps each interval name from intervals to its CountRecord. Names outside the period are
     * never keys, so counts for them are dropped.
     */
    private HashMap intervalCountMap;


    /**
     * Per-interval totals: the number of query items that were in an Open or Closed meta state at
     * some point in that interval.
     */
    private static class CountRecord
    {
        public int open = 0;
        public int closed = 0;
    }


    /**
     * A lifecycle meta state paired with dateInfo. dateInfo holds the date attribute's XML tag
     * name (a String) in lists from getDateNames, and the actual Date in lists from getDates.
     */
    private static class DateRecord implements Comparable
    {
        public static final int OPEN = 0;
        public static final int CLOSED = 1;
        public static final int IGNORE = 2;

        public Object dateInfo;
        public int metaState;


        public DateRecord(Object dateInfo, int state)
        {
            this.dateInfo = dateInfo;
            this.metaState = state;
        }


        public DateRecord(Object dateInfo, String state)
        {
            this(dateInfo, mapMetaSate(state));
        }


        /**
         * Casts dateInfo to Date, so only lists built by getDates may be sorted. Records with
         * equal dates compare as 0, and Collections.sort keeps their lifecycle order.
         */
        public int compareTo(Object rhs)
        {
            DateRecord rhsRecord = (DateRecord) rhs;
            return ((Date) this.dateInfo).compareTo((Date) rhsRecord.dateInfo);
        }


        public String toString()
        {
            String state;
            switch (this.metaState)
            {
                case OPEN:
                    state = "Open";
                    break;

                case CLOSED:
                    state = "Closed";
                    break;

                default:
                    state = "Ignore";
                    break;
            }

            return this.dateInfo + " (" + state + ")";
        }

        /**
         * Matches case-insensitively; any state other than Open or Closed maps to IGNORE.
         */
        private static int mapMetaSate(String state)
        {
            int ret = IGNORE;

            if (state.equalsIgnoreCase("Open"))
            {
                ret = OPEN;
            }
            else if (state.equalsIgnoreCase("Closed"))
            {
                ret = CLOSED;
            }

            return ret;
        }
    }


    /**
     * Execute the chart generation logic.
     * 
     * @return The chart that was produced, or null on failure.
     */
    public String doRun()
    {
        // Every failure path returns null; a canceled request sets no report error.
        String retVal = null;
        try
        {
            super.initialize();
            this.parseXML();
            this.setIntervals();
            this.processQueryResults();

            // The extra pass over all query items is only made when debug logging is enabled.
            if (log.isDebugEnabled())
            {
                printTransitionDates();
                log.info("");
                printReport();
            }

            retVal = produceChart();
        }
        catch (XmlException ex)
        {
            log.info("Failed to parse XML: " + ex);
            this.ptError.setReportError("Failed to produce chart: Could not parse XML");
            return null;
        }
        catch (CanceledException ex)
        {
            return null;
        }
        catch (Exception ex)
        {
            log.error("CSChartOpenVsClosedTrend: Failed to produce chart: ", ex);
            this.ptError.setReportError("Failed to produce chart: " + ex.getMessage());
            return null;
        }
        return retVal;
    }


    /**
     * Parses the CHART_FORMAT and SCOPE elements of the request XML and
     * stores them in protected members.
     * 
     * @throws XmlException If there is a problem parsing the XML.
     */
    protected void parseXML() throws XmlException
    {
        Node xmlRootNode = this.getXMLRootNode();

        Node chartFormatElement = XmlMgrBase.getElementByTagName(xmlRootNode, "CHART_FORMAT");
        this.parseChartFormat(chartFormatElement);

        Node scopeElement = XmlMgrBase.getElementByTagName(xmlRootNode, "SCOPE");
        this.parseScope(scopeElement);
    }


    /**
     * Get a list of the names of the intervals we'll be reporting on.
     */
    private void setIntervals()
    {
        // The third argument true asks for an inclusive interval list over the whole reporting
        // period.
        this.intervals = DateUtils.getIntervalNames(this.period, this.intervalID, true);
        this.intervalCountMap = new HashMap();

        int len = this.intervals.size();
        for (int i = 0; i < len; i++)
        {
            // Every interval gets a zeroed record up front, so produceChart and printReport can
            // read each one without a null check.
            this.intervalCountMap.put(this.intervals.get(i), new CountRecord());
        }
    }


    /**
     * Iterates over all of the query items and parses out the information
     * we need.  The DateRecords in the dateList are used to keep our place.
     * 
     * @throws CanceledException If the client cancels the request.
     */
    protected void processQueryResults() throws CanceledException
    {
        // Built once per run: one record per lifecycle state, holding that state's date tag.
        ArrayList metaDateList = getDateNames();
        HashSet openIntervals = new HashSet();
        HashSet closedIntervals = new HashSet();
        DateRange range = new DateRange(null, null);

        QueryItem item;
        for (int i = 0; (item = this.queryData.getItem(i)) != null; i++)
        {
            checkForCancel();

            // Holds only the dates this item actually has, in lifecycle order until sorted.
            ArrayList dateList = getDates(metaDateList, item);

            // Ignore records with no matching dates.
            if (dateList.size() > 0)
            {
                // make sure the dateList is in ascending order.
                Collections.sort(dateList);

                Date firstDate = (Date) ((DateRecord) dateList.get(0)).dateInfo;
                Date lastDate = (Date) ((DateRecord) dateList.get(dateList.size() - 1)).dateInfo;

                // Items whose earliest transition is after the period contribute nothing.
                if (!firstDate.after(this.period.getEndDate()))
                {
                    // The final state was already reached before the period began, so that state
                    // holds for every interval of the period.
                    if (lastDate.before(this.period.getBeginDate()))
                    {
                        // The last date in this record is before our start date,
                        // so the whole interval is our range.
                        int state = ((DateRecord) dateList.get(dateList.size() - 1)).metaState;
                        updateSets(range.set(this.period.getBeginDate(), this.period.getEndDate()),
                                   state, openIntervals, closedIntervals, true);
                    }
                    else
                    {
                        // Collapse records which have the same metadata state.
                        ArrayList collapsedDates = this.collapseDates(dateList);

                        // Remove dates beyond our end date.
                        this.pruneDateList(collapsedDates);

                        // Size is never 0 here: the first collapsed record is dateList's first,
                        // whose date is not after the period end, so pruning stops at it.
                        if (collapsedDates.size() == 1)
                        {
                            // At this point we have only one date, so it matches
                            // our start date.  Step through the intervals until
                            // the end of the period.
                            int state = ((DateRecord) dateList.get(0)).metaState;
                            updateSets(range.set(firstDate, this.period.getEndDate()),
                                       state, openIntervals, closedIntervals, true);
                        }
                        else if (collapsedDates.size() > 1)
                        {
                            // We have multiple date transitions.  For each range,
                            // step through the intervals that fall within that range.
                            for (int j = 0; j < collapsedDates.size() - 1; j++)
                            {
                                checkForCancel();

                                int state = ((DateRecord) collapsedDates.get(j)).metaState;
                                updateSets(range.set((Date) ((DateRecord) collapsedDates.get(j)).dateInfo,
                                                     (Date) ((DateRecord) collapsedDates.get(j + 1)).dateInfo),
                                           state, openIntervals, closedIntervals, false);
                            }

                            int state = ((DateRecord) collapsedDates.get(collapsedDates.size() - 1)).metaState;
                            updateSets(range.set((Date) ((DateRecord) collapsedDates.get(collapsedDates.size() - 1)).dateInfo,
                                                 this.period.getEndDate()),
                                       state, openIntervals, closedIntervals, true);
                        }
                        else
                        {
                            log.info("Assertion failed: CSChartOpenVsClosedTrend.processQueryResults(): collapsedDates.size() = " +
                                     collapsedDates.size());
                            continue;
                        }
                    }

                    // The sets make each item count at most once per interval and state, however
                    // many ranges touched that interval.
                    updateIntervalCounts(openIntervals, closedIntervals);
                    // Must be cleared per item, or the next item's counts would include this one's
                    // intervals.
                    openIntervals.clear();
                    closedIntervals.clear();
                }
            }
        }
    }

    
    /**
     * Render the chart.
     */
    protected String produceChart() throws Exception
    {
        // Creates the x axis category labels for the chart from intervals array list    	
    	String[] xAxisCategoryLabels = new String[this.intervals.size()];
    	// Same order as intervals, so each series list below lines up with the category list.
    	xAxisCategoryLabels = this.intervals.toArray(xAxisCategoryLabels);

    	String openString = PTUtility.getSystemData().getResourceString("lbl00435");
    	String closedString = PTUtility.getSystemData().getResourceString("lbl00436");
    	
    	ChartDataset<String, Number> ds = new ChartDataset<String, Number>();
    	ds.setCategory(this.intervals);

    	// Each series gets one value per interval, in interval order. Series are only created
    	// inside the loop, so an empty interval list yields no series.
    	for (String intervalName : xAxisCategoryLabels)
        {
        	CountRecord rec = (CountRecord) this.intervalCountMap.get(intervalName);
            
        	// create a series list for open Strings
        	if (! ds.getValues().containsKey(openString))
        		   ds.addValue(openString, Generic.<Number>arrayList());
        	// create a series list for closed Strings
           	if (! ds.getValues().containsKey(closedString))
        		   ds.addValue(closedString, Generic.<Number>arrayList());
           	
          	((List) ds.getValues().get(openString)).add(new Double(rec.open));
           	((List) ds.getValues().get(closedString)).add(new Double(rec.closed));
         }

    	String token = this.queryData.getToken();
        UserInfo userInfo;
        try
        {
            userInfo = new CcmApi().GetActiveUserInfo(token);
        }
        catch (CcmApiException ex)
        {
            log.info("CSChartSingleDateTrend: " + ex.getMessage());
            this.ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0356"));
            return null;
        }

        return new ChartProvider(userInfo, this.title, this.height, this.width).
                createTrendChart(this.type, ds);
    }


    /**
     * Creates a list of DateRecords containing the meta state and the names
     * (xml tag names) for the date attributes of all lifecycle states.
     * 
     * @return An array of DateRecords containing date attribute names.
     */
    private static ArrayList getDateNames()
    {
        // Several lifecycles can contribute records; duplicate tags are kept.
        ArrayList nameList = new ArrayList();

        Vector lcData = PTUtility.getSystemData().GetLifecycles();
        int numLifecycles = lcData.size();
        for (int i = 0; i < numLifecycles; i++)
        {
            // get the next lifecycle
            String lifecycleName = (String) lcData.get(i);

            // get the lifecycle states. Element 2 of each state is the
            // XML tag name of its date, element 3 its meta state.
            Vector stateList = PTUtility.getSystemData().GetLifecycleStates(lifecycleName);
            int numStates = stateList.size();
            for (int j = 0; j < numStates; j++)
            {
                Vector stateData = (Vector) stateList.get(j);
                String dateTag = (String) stateData.get(2);
                String metaState = (String) stateData.get(3);
                nameList.add(new DateRecord(dateTag, metaState));
            }
        }

        return nameList;
    }
    
    
    /**
     * Creates a new date list (array) whose values are states and full Date object.
     * 
     * @param dateNames Meta state and date attribute names (XML tag names).
     * @param item The QueryItem containing the full Date objects.
     * @return A list of date states fully populated with date objects.
     */
    private static ArrayList getDates(ArrayList dateNames, QueryItem item)
    {
        int len = dateNames.size();
        ArrayList dates = new ArrayList(len);

        for (int i = 0; i < len; i++)
        {
            DateRecord tmpRec = (DateRecord) dateNames.get(i);
            Date tmpDate = item.getDate((String) tmpRec.dateInfo);
            // Dates the item does not have are left out rather than added as nulls.
            if (tmpDate != null)
            {
                dates.add(new DateRecord(tmpDate, tmpRec.metaState));
            }
        }
        
        return dates;
    }


    /**
     * This method "collapses" the date list by removing all date records
     * which have meta states which are the same as their predecessor's
     * state.
     * 
     * @param dateList List of DateRecord objects.
     * @return A new array containing all DateRecord objects which have
     *         a different meta state from its predecessor.
     */
    private ArrayList collapseDates(ArrayList dateList)
    {
        // Returns a new list and leaves dateList unchanged. Expects dateList to be sorted by date
        // already. Example: Open, Open, Closed, Closed, Open becomes Open, Closed, Open.
        ArrayList ret = new ArrayList();
        if (dateList.size() == 0)
        {
            return ret;
        }

        // Start off with the first date record in the list.
        DateRecord lastRecord = (DateRecord) dateList.get(0);
        ret.add(lastRecord);
        int lastState = lastRecord.metaState;

        DateRecord rec;
        int len = dateList.size();
        for (int i = 1; i < len; i++)
        {
            rec = (DateRecord) dateList.get(i);
            // IGNORE is a state of its own here, so it also ends a run of equal states.
            if (rec.metaState != lastState)
            {
                lastState = rec.metaState;
                ret.add(rec);
            }
        }

        return ret;
    }


    /**
     * Trims date records from the end of the list whose values are
     * beyond our reporting period's end date.
     * 
     * @param dateList The list of DateRecord objects to prune.
     * @return The pruned list.
     */
    private ArrayList pruneDateList(ArrayList dateList)
    {
        Date periodEndDate = this.period.getEndDate();

        // Scans from the end only. This removes every date after the period end only because the
        // list is sorted ascending. The list is changed in place and also returned.
        for (int i = dateList.size() - 1; i >= 0; i--)
        {
            if (((Date) ((DateRecord) dateList.get(i)).dateInfo).after(periodEndDate))
                dateList.remove(i);
            else
                break;
        }

        return dateList;
    }


    /**
     * Given a date range, this method finds all of the intervals that fall
     * within that range (based on this wslet's intervalID) and inserts them
     * into one of the sets based on the state.
     * 
     * @param range The date range to use when finding intervals.
     * @param state The meta state (Open or Closed).
     * @param openIntervals Container for all open interval names.
     * @param closedIntervals Container for all closed interval names.
     */
    private void updateSets(DateRange range, int state, HashSet openIntervals, HashSet closedIntervals, boolean inclusive)
    {
        ArrayList arr = DateUtils.getIntervalNames(range, this.intervalID, inclusive);

        // IGNORE ranges go into neither set, so that time counts as neither open nor closed.
        switch (state)
        {
            case DateRecord.OPEN:
                openIntervals.addAll(arr);
                break;

            case DateRecord.CLOSED:
                closedIntervals.addAll(arr);
                break;
        }
    }


    /**
     * Takes a list of interval names and increments the open and
     * closed totals for the corresponding count records.
     * 
     * @param openIntervals The set of intervals for which the issues were open.
     * @param closedIntervals The set of intervals for which the issues were closed.
     */
    private void updateIntervalCounts(HashSet openIntervals, HashSet closedIntervals)
    {
        Iterator iter = openIntervals.iterator();

        while (iter.hasNext())
        {
            CountRecord tmp = (CountRecord) this.intervalCountMap.get(iter.next());
            // Intervals outside the reporting period have no CountRecord and are skipped.
            if (tmp != null)
            {
                tmp.open++;
            }
        }

        iter = closedIntervals.iterator();
        while (iter.hasNext())
        {
            CountRecord tmp = (CountRecord) this.intervalCountMap.get(iter.next());
            if (tmp != null)
            {
                tmp.closed++;
            }
        }
    }


    /**
     * Prints the raw counts from the intervalCountMap.
     */
    private void printReport()
    {
        log.info("Open vs. Closed Trend Analysis Report");
        log.info("-------------------------------------");

        int len = this.intervals.size();
        for (int i = 0; i < len; i++)
        {
            CountRecord rec = (CountRecord) this.intervalCountMap.get(this.intervals.get(i));
            log.info(this.intervals.get(i) + ": " + rec.open + " open, " + rec.closed + " closed");
        }
        log.info("-------------------------------------");
    }


    /**
     * Logs the lifecycle transition dates of every query item.
     */
    private void printTransitionDates()
    {
        ArrayList dateList = getDateNames();

        DateRecord rec;
        CsDateFormat fmt = new CsDateFormat("MM/dd/yyyy");
        QueryItem item;
        for (int i = 0; (item = this.queryData.getItem(i)) != null; i++)
        {
            log.info("Query item " + (i+1));
            for (int j = 0; j < dateList.size(); j++)
            {
                rec = (DateRecord) dateList.get(j);
                Date tmpDate = item.getDate((String) rec.dateInfo);
                if (tmpDate != null)
                {
                    log.info("\t" + rec + " = " + fmt.format(tmpDate));
                }
            }
        }
    }
}
