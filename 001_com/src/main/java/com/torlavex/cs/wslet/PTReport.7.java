package com.torlavex.cs.wslet;

import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.util.MathUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.CsDateFormat;
import java.text.ParseException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Wslet that evaluates report functions against the current query data. Each report method reads
 * its settings from local parameters. It returns "" for empty results, and null on failure after
 * recording the reason in ptError.
 */
public class PTReport extends Wslet {
    static final Logger log = Logger.getLogger(PTReport.class);

    private Object queryData;

    private PTError ptError;

    /**
     * Loaded once per instance. It supplies the reports date format used when formatting maximum
     * dates.
     */
    private ConfigFile ptDS = PTUtility.getSystemData().GetPTDataStruct();

    private String reportSubAttrValueCount() {
        boolean grouped = false;
        String rv = "";

        // Empty results produce an empty string, not null, so nothing is added to the error
        // messages.
        if (ptError.isEmptyResults())
            return "";

        try {
            /*
             * The REPORT_COL_METRIC is required to determine if a subquery is being used
             */
            String rowMetric = (String) getLocalParam("REPORT_COL_METRIC");

            if (rowMetric != null) {

                String metricName = (String) getLocalParam("REPORT_SUB_ATTR_VALUE_COUNT");
                String dataType = (String) getLocalParam("REPORT_DATATYPE");
                String attrValue = (String) getLocalParam("REPORT_ATTR_VALUE");
                String metricLabel = (String) getLocalParam("REPORT_METRIC_LABEL");
                String dateUnits = (String) getLocalParam("REPORT_DATE_UNITS");
                Date date = null;

                /*
                 * The from date is only needed when date units are given
                 */
                if (dateUnits != null && dateUnits.length() != 0)
                    date = getFromDate();

                // Sub-report counts are always requested ungrouped, since grouped is never set in
                // this method.
                rv = GetSubAttrValueCount(metricName, dataType, attrValue, metricLabel, date, dateUnits, grouped);

                // Callees record their own errors in ptError. This appends a summary message and
                // turns the result into null so the caller sees a failure.
                if (ptError.isFatalError()) {
                    ptError.appendMessage("Failed to Count Attribute Values");
                    rv = null;
                }
            }
        }

        catch (ParseException e) {
            // A parse failure is reported by returning its message as the output text. ptError is
            // not touched.
            rv = e.getMessage();
        } catch (Exception e) {
            // Any other failure is logged and replaced by a generic report error, with null as the
            // result.
            log.info("PTReport: REPORT_SUB_ATTR_VALUE_COUNT: " + e.getMessage());
            ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }

        return rv;
    }
    private String reportAttrValueCount() {
        boolean grouped = false;
        String rv = "";

        if (ptError.isEmptyResults())
            return "";

        try {
            /*
             * The REPORT_COL_METRIC is required to determine if a subquery is being used
             */
            String rowMetric = (String) getLocalParam("REPORT_COL_METRIC");

            if (rowMetric != null) {

                String metricName = (String) getLocalParam("REPORT_ATTR_VALUE_COUNT");
                String dataType = (String) getLocalParam("REPORT_DATATYPE");
                String attrValue = (String) getLocalParam("REPORT_ATTR_VALUE");
                String metricLabel = (String) getLocalParam("REPORT_METRIC_LABEL");
                String dateUnits = (String) getLocalParam("REPORT_DATE_UNITS");
                // Grouping is switched on by the mere presence of REPORT_GRP_METRIC. Its value is
                // not examined.
                grouped = (String) getLocalParam("REPORT_GRP_METRIC") != null ? true : false;
                Date date = null;

                /*
                 * The from date is only needed when date units are given
                 */
                if (dateUnits != null && dateUnits.length() != 0)
                    date = getFromDate();

                rv = GetAttrValueCount(metricName, dataType, attrValue, metricLabel, date, dateUnits, grouped);

                if (ptError.isFatalError()) {
                    ptError.appendMessage("Failed to Count Attribute Values");
                    rv = null;
                }
            }
        }

        catch (ParseException e) {
            rv = e.getMessage();
        } catch (Exception e) {
            log.info("PTReport: REPORT_ATTR_VALUE_COUNT: " + e.getMessage());
            ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }

        return rv;
    }


    private String reportSubSum() {
        if (ptError.isEmptyResults())
            return "";

        String rv = "";

        try {
            String attribute = (String) getLocalParam("REPORT_SUB_SUM");
            String dataType = (String) getLocalParam("REPORT_DATATYPE");
            // The from date is read unconditionally here, so a date parse failure ends the call
            // even when no date units are given.
            Date date = getFromDate();
            String units = (String) getLocalParam("REPORT_DATE_UNITS");

            /*
             * The 'REPORT_ROW_METRIC' is required to determine if a subquery is being used
             */
            String rowMetric = (String) getLocalParam("REPORT_ROW_METRIC");
            String colMetric = (String) getLocalParam("REPORT_COL_METRIC");

            // A row metric takes precedence over a column metric. If neither is set, the result
            // stays "".
            if (rowMetric != null) {
                rv = GetSubRowSum(attribute, dataType, date, units, true, false);
            } else if (colMetric != null) {
                rv = GetSubSum(attribute, dataType, date, units, false);
            }
            if (ptError.isFatalError()) {
                ptError.appendMessage("Failed to Sum Attribute Values");
                rv = null;
            }
        }

        catch (ParseException e) {
            rv = e.getMessage();
        } catch (Exception e) {
            log.info("PTReport: REPORT_SUB_SUM: " + e.getMessage());
            ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }

        return rv;
    }

    private String reportDiff() {
        String rv = "";

        if (ptError.isEmptyResults())
            return "";

        try {
            /*
             * The 'REPORT_ATTR_METRIC' is required to identify if the function is used in an Attribute Report
             */
            String attrMetric = (String) getLocalParam("REPORT_ATTR_METRIC");

            if (attrMetric != null) {

                String metricName = (String) getLocalParam("REPORT_DIFF");
                String dataType = (String) getLocalParam("REPORT_DATATYPE");
                String toDateName = (String) getLocalParam("REPORT_TO_DATE");
                String dateUnits = (String) getLocalParam("REPORT_DATE_UNITS");
                // If REPORT_DIFF is empty, both slots stay null and GetDiff is still called with
                // them.
                String attrName[] = new String[2];
                Date toDate = getToDate();
                Date fromDate = getFromDate();

                if (metricName != null && metricName.length() > 0) {

                    /*
                     * Either an "attr1:attr2" pair or a single attribute
                     */
                    if (metricName.indexOf(":") > 0) {
                        attrName = parseAttrPair(metricName);
                    } else if (toDateName != null && toDateName.length() > 0) {
                        attrName[0] = null;
                        attrName[1] = metricName;
                    } else {
                        attrName[0] = metricName;
                        attrName[1] = null;
                    }
                }

                rv = GetDiff(attrName[0], attrName[1], dataType, toDate, fromDate, dateUnits);

                if (ptError.isFatalError()) {
                    ptError.appendMessage("Failed to get Difference Between Attribute Values");
                    rv = null;
                }
            }
        }

        catch (ParseException e) {
            rv = e.getMessage();
        } catch (Exception e) {
            log.info("PTReport: REPORT_DIFF: " + e.getMessage());
            ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }

        return rv;
    }

    private String reportSum() {
        if (ptError.isEmptyResults())
            return "";

        String rv = "";
        boolean grouped = false;

        try {
            String attribute = (String) getLocalParam("REPORT_SUM");
            String dataType = (String) getLocalParam("REPORT_DATATYPE");
            Date date = getFromDate();
            String units = (String) getLocalParam("REPORT_DATE_UNITS");
            grouped = (String) getLocalParam("REPORT_GRP_METRIC") != null ? true : false;

            /*
             * The 'REPORT_ROW_METRIC' is required to determine if a subquery is being used
             */
            String rowMetric = (String) getLocalParam("REPORT_ROW_METRIC");
            String colMetric = (String) getLocalParam("REPORT_COL_METRIC");
            String attrMetric = (String) getLocalParam("REPORT_ATTR_METRIC");

            // A row metric takes precedence over a column metric, and both over an attribute
            // metric. The attribute-report case always sums ungrouped. If none is set, the result
            // stays "".
            if (rowMetric != null)
                rv = GetRowSum(attribute, dataType, date, units, true, grouped);
            else if (colMetric != null)
                rv = GetSum(attribute, dataType, date, units, grouped);
            else if (attrMetric != null)
                rv = GetRowSum(attribute, dataType, date, units, false, false);

            if (ptError.isFatalError()) {
                ptError.appendMessage("Failed to Sum Attribute Values");
                rv = null;
            }
        }

        catch (ParseException e) {
            rv = e.getMessage();
        } catch (Exception e) {
            log.info("PTReport: REPORT_SUM: " + e.getMessage());
            ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }

        return rv;
    }

    private String reportDiffs(int rptFuncId, String rptTagName, boolean hasGrouping) {
        String rv = "";

        if (ptError.isEmptyResults())
            return "";

        try {
            /*
             * The 'REPORT_ROW_METRIC' is required to determine if a subquery is being used
             */
            String rowMetric = (String) getLocalParam("REPORT_ROW_METRIC");

            if (rowMetric != null) {
                String dataType = (String) getLocalParam("REPORT_DATATYPE");
                Date date = getFromDate();
                String units = (String) getLocalParam("REPORT_DATE_UNITS");
                String attrPair = (String) getLocalParam(rptTagName);
                // Grouping applies only when the caller allows it and REPORT_GRP_METRIC is
                // present. The parameter's value itself is not examined.
                boolean grouped = hasGrouping ? (getLocalParam("REPORT_GRP_METRIC") != null ? true : false) : false;

                // A diff needs an attribute pair. Without one, the report error is set and null is
                // returned, without the generic failure message.
                if (attrPair != null && attrPair.length() != 0) {
                    String[] attrName = parseAttrPair(attrPair);

                    // rptFuncId selects the aggregate, and rptTagName names the local parameter
                    // holding the pair.
                    rv = selectReportDiffFunction(rptFuncId, attrName, dataType, date, units, grouped);

                    if (ptError.isFatalError()) {
                        ptError.appendMessage("Failed to get Difference Between Attribute Values");
                        rv = null;
                    }
                } else {
                    ptError.setReportError("A Attribute Set is Required for this Operation");
                    rv = null;
                }
            }
        }

        catch (ParseException e) {
            rv = e.getMessage();
        } catch (Exception e) {
            // All difference functions share this log tag regardless of rptTagName.
            log.info("PTReport: REPORT_DIFF: " + e.getMessage());
            ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }

        return rv;
    }

    private String selectReportDiffFunction(int rptFuncId, String attrName[], String dataType, Date date, String units,
            boolean grouped) {
        String rv = "";

        // 114-117: row difference sum/avg/max/min, 194-197: sub-report difference sum/avg/max/min
        switch (rptFuncId) {
        case 114:
            rv = GetDiffSum(attrName[0], attrName[1], dataType, date, units, grouped);
            break;
        case 115:
            rv = GetDiffAvg(attrName[0], attrName[1], dataType, date, units, grouped);
            break;
        case 116:
            rv = GetDiffMax(attrName[0], attrName[1], dataType, date, units, grouped);
            break;
        case 117:
            rv = GetDiffMin(attrName[0], attrName[1], dataType, date, units, grouped);
            break;
        case 194:
            rv = GetSubDiffSum(attrName[0], attrName[1], dataType, date, units, grouped);
            break;
        case 195:
            rv = GetSubDiffAvg(attrName[0], attrName[1], dataType, date, units, grouped);
            break;
        case 196:
            rv = GetSubDiffMax(attrName[0], attrName[1], dataType, date, units, grouped);
            break;
        case 197:
            rv = GetSubDiffMin(attrName[0], attrName[1], dataType, date, units, grouped);
            break;
        }

        return rv;
    }

    /**
     * The query, report and original query strings are encoded according to the REPORT_ENCODING
     * local parameter.
     */
    private String GetQueryName() {
        return StringUtils.encodeString(((QueryData) queryData).getQueryName(), (String) getLocalParam("REPORT_ENCODING"));
    }

    private String GetQueryString() {
        return StringUtils.encodeString(((QueryData) queryData).getOriginalQueryString(), (String) getLocalParam("REPORT_ENCODING"));
    }

    private String GetReportName() {
        return StringUtils.encodeString(((QueryData) queryData).getReportName(), (String) getLocalParam("REPORT_ENCODING"));
    }

    private String GetSum(String metricName, String dataType, Date date, String units, boolean grouped) {
        // A missing data type defaults to "string" before the whole query data computes the sum.
        if (dataType == null || dataType.length() == 0)
            dataType = "string";

        if (metricName == null || metricName.length() == 0) {
            log.info("PTReport: GetSum: Invalid Attribute: " + metricName);
            ptError.setReportError("Invalid Attribute Name");
            return null;
        }

        try {
            return ((QueryData) queryData).getSum(metricName, dataType, date, units, grouped);
        } catch (Exception e) {
            log.info("PTReport: GetSum: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Sum");
            return null;
        }

    }

    private String GetSubSum(String metricName, String dataType, Date date, String units, boolean grouped) {
        boolean grouped2;

        // Unlike GetSum, a missing data type here yields "0" with no report error, instead of
        // defaulting to "string".
        if (dataType == null || dataType.length() == 0)
            return "0";

        if (metricName == null || metricName.length() == 0) {
            log.info("PTReport: GetSubSum: Invalid Attribute: " + metricName);
            ptError.setReportError("Invalid Attribute Name");
            return null;
        }

        try {
            QueryData queryData2 = null;
            QueryData queryData3 = (QueryData) queryData;
            QueryItem item = null;
            grouped2 = grouped;

            // A date sum with no units falls back to hours, and that unit is also the one printed
            // after the number, e.g. "12.5 hours".
            if (dataType.equals("date") && (units == null || units.length() == 0))
                units = "hours";

            long intSumAll = 0;
            double floatSumAll = 0;

            // Items are read by index until getItem returns null, so the first null ends the scan.
            // Items without associated query data add nothing.
            for (int jj = 0; (item = queryData3.getItem(jj)) != null; jj += 1) {
                queryData2 = item.getAssociated();

                if (queryData2 != null) {
                    // Only "int", "float" and "date" accumulate anything. Any other data type
                    // falls through to the final "0".
                    if (dataType.equals("int")) {
                        intSumAll += queryData2.calInt(metricName, grouped2);
                    }

                    if (dataType.equals("float")) {
                        floatSumAll += queryData2.calFloat(metricName, grouped2);
                    }

                    if (dataType.equals("date")) {
                        floatSumAll += queryData2.calDate(metricName, date, units, grouped2);
                    }
                }
            }

            if (dataType.equals("int"))
                return Long.toString(intSumAll);
            else if (dataType.equals("float"))
                return MathUtils.doubleToString(floatSumAll);
            else if (dataType.equals("date"))
                return MathUtils.round(floatSumAll, 3) + " " + units;

            return "0";
        } catch (Exception e) {
            log.info("PTReport: GetSubSum: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Sub-Report Sum");
            return null;
        }

    }

    private String GetAttrValueCount(String metricName, String dataType, String attrValue, String metricLabel, Date date, String units,
            boolean grouped) {
        if (dataType == null || dataType.length() == 0)
            dataType = "string";

        if (metricName == null || metricName.length() == 0) {
            log.info("PTReport: GetAttrValueCount: Invalid Attribute: " + metricName);
            ptError.setReportError("Invalid Attribute Name");
            return null;
        }

        try {
            return ((QueryData) queryData).getAttrValueCount(metricName, dataType, attrValue, metricLabel, date, units, grouped);
        } catch (Exception e) {
            log.info("PTReport: GetAttrValueCount: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Sum");
            return null;
        }

    }



    private String GetSubAttrValueCount(String metricName, String dataType, String attrValue, String metricLabel, Date date, String units,
            boolean grouped) {
        boolean grouped2;

        if (dataType == null || dataType.length() == 0)
            dataType = "string";

        if (metricName == null || metricName.length() == 0) {
            log.info("PTReport: GetSubAttrValueCount: Invalid Attribute: " + metricName);
            ptError.setReportError("Invalid Attribute Name");
            return null;
        }

        try {
            QueryData queryData2 = null;
            QueryData queryData3 = (QueryData) queryData;
            QueryItem item = null;
            grouped2 = grouped;

            // Counts from every associated sub-query are added together.
            int intSumAll = 0;

            for (int jj = 0; (item = queryData3.getItem(jj)) != null; jj += 1) {
                queryData2 = item.getAssociated();

                if (queryData2 != null) {
                    intSumAll += queryData2.getSubAttrValueCount(metricName, dataType, attrValue, date, units, grouped2);
                }
            }

            // With a label, the total is prefixed by it, e.g. "Open: 7". Without one, only the
            // number is returned.
            if (metricLabel == null || metricLabel.length() == 0)
                return Integer.toString(intSumAll);
            else
                return metricLabel + ": " + Integer.toString(intSumAll);

        } catch (Exception e) {
            log.info("PTReport: GetSubAttrValueCount: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Sum");
            return null;
        }

    }


    private String GetAvg(String metricName, String dataType, Date date, String units, boolean grouped) {
        if (dataType == null || dataType.length() == 0)
            dataType = "string";

        if (metricName == null || metricName.length() == 0) {
            log.info("PTReport: GetAvg: Invalid Attribute: " + metricName);
            ptError.setReportError("Invalid Attribute Name");
            return null;
        }

        try {
            return ((QueryData) queryData).getAvg(metricName, dataType, date, units, grouped);
        } catch (Exception e) {
            log.info("PTReport: GetAvg: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Avg");
            return null;
        }

    }

    private String GetSubAvg(String metricName, String dataType, Date date, String units, boolean grouped) {
        boolean grouped2;

        if (dataType == null || dataType.length() == 0)
            return "0";

        if (metricName == null || metricName.length() == 0) {
            log.info("PTReport: GetSubAvg: Invalid Attribute: " + metricName);
            ptError.setReportError("Invalid Attribute Name");
            return null;
        }

        try {
            QueryData queryData2 = null;
            QueryData queryData3 = (QueryData) queryData;
            QueryItem item = null;
            grouped2 = grouped;

            if (dataType.equals("date") && (units == null || units.length() == 0))
                units = "hours";

            long intSumAll = 0;
            double floatSumAll = 0;
            int countAll = 0;

            for (int jj = 0; (item = queryData3.getItem(jj)) != null; jj += 1) {
                queryData2 = item.getAssociated();

                if (queryData2 != null) {
                    // The count is the number of values present in each sub-query, summed over all
                    // sub-queries, so the result is the total of all values divided by the total
                    // count rather than an average of per-sub-query averages.
                    countAll += queryData2.getWithValueCountSingle(metricName);

                    if (dataType.equals("int"))
                        intSumAll += queryData2.calInt(metricName, grouped2);
                    if (dataType.equals("float"))
                        floatSumAll += MathUtils.round(queryData2.calFloat(metricName, grouped), 3);
                    if (dataType.equals("date"))
                        floatSumAll += queryData2.calDate(metricName, date, units, grouped2);
                }
            }

            // The average is taken over the total value count, and the float and date results are
            // rounded to three places.
            double floatAvg = MathUtils.round(MathUtils.divide(floatSumAll, countAll), 3);
            // The cast drops any fraction of the quotient, so if the division yields 2.5 for a sum
            // of 10 over 4 values, the int result is "2".
            long intAvg = (long) MathUtils.divide(intSumAll, countAll);

            if (dataType.equals("int"))
                return Long.toString(intAvg);
            else if (dataType.equals("float"))
                return MathUtils.doubleToString(floatAvg);
            else if (dataType.equals("date"))
                return floatAvg + " " + units;
            return "0";
        } catch (Exception e) {
            log.info("PTReport: GetSubAvg: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Avg");
            return null;
        }

    }

    /**
     * Max and min take no date or units. The whole query data computes them for the given data
     * type.
     */
    private String GetMax(String metricName, String dataType, boolean grouped) {
        if (dataType == null || dataType.length() == 0)
            dataType = "string";

        if (metricName == null || metricName.length() == 0) {
            log.info("PTReport: GetMax: Invalid Attribute: " + metricName);
            ptError.setReportError("Invalid Attribute Name");
            return null;
        }

        try {
            return ((QueryData) queryData).getMax(metricName, dataType, grouped);
        } catch (Exception e) {
            log.info("PTReport: GetMax: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Max");
            return null;
        }

    }

    private String GetSubMax(String metricName, String dataType, boolean grouped) {
        boolean grouped2;

        if (dataType == null || dataType.length() == 0)
            return "0";

        if (metricName == null || metricName.length() == 0) {
            log.info("PTReport: GetMax: Invalid Attribute: " + metricName);
            ptError.setReportError("Invalid Attribute Name");
            return null;
        }

        try {
            QueryData queryData2 = null;
            QueryData queryData3 = (QueryData) queryData;
            QueryItem item = null;
            grouped2 = grouped;

            // Long.MIN_VALUE marks "no value yet". A sub-query that returns this same value is
            // skipped, and if no sub-query contributes, "0" is returned instead of the sentinel.
            long intMax = Long.MIN_VALUE;
            double floatMax = Double.MIN_VALUE;
            // The epoch is the starting point for dates. Only dates strictly after it can replace
            // it, and if it is still the epoch at the end, "0" is returned.
            Date date = new Date(0);

            for (int jj = 0; (item = queryData3.getItem(jj)) != null; jj += 1) {
                queryData2 = item.getAssociated();

                if (queryData2 != null) {
                    if (dataType.equals("int")) {
                        long max = queryData2.subMaxMinInt(metricName, true, grouped2);

                        if (max == Long.MIN_VALUE)
                            continue;
                        else if (max > intMax)
                            intMax = max;
                    }

                    // Only "int", "float" and "date" are examined. Any other data type falls
                    // through to the final "0".
                    if (dataType.equals("float")) {
                        double max = queryData2.subMaxMinFloat(metricName, true, grouped2);

                        if (max == Double.MIN_VALUE)
                            continue;
                        else if (max > floatMax)
                            floatMax = max;
                    }

                    if (dataType.equals("date")) {
                        Date queryDate = queryData2.subMaxMinDate(metricName, true, grouped2);
                        if ((queryDate != null) && queryDate.after(date))
                            date = queryDate;
                    }
                }
            }

            if (dataType.equals("int")) {
                if (intMax == Long.MIN_VALUE)
                    return "0";
                return Long.toString(intMax);
            } else if (dataType.equals("float")) {
                if (floatMax == Double.MIN_VALUE)
                    return "0";
                return MathUtils.doubleToString(floatMax);
            } else if (dataType.equals("date")) {
                if (date.equals(new Date(0)))
                    return "0";
                // Dates are rendered with the reports format taken from the system configuration
                // loaded in ptDS.
                return new CsDateFormat(ptDS.GetReportsFormat()).format(date);
            }

            return "0";
        } catch (Exception e) {
            log.info("PTReport: GetMax: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Max");
            return null;
        }

    }

    private String GetMin(String metricName, String dataType, boolean grouped) {
        if (dataType == null || dataType.length() == 0)
            dataType = "string";

        if (metricName == null || metricName.length() == 0) {
            log.info("PTReport: GetMin: Invalid Attribute: " + metricName);
            ptError.setReportError("Invalid Attribute Name");
            return null;
        }

        try {
            return ((QueryData) queryData).getMin(metricName, dataType, grouped);
        } catch (Exception e) {
            log.info("PTReport: GetMin: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Min");
            return null;
        }

    }

}
