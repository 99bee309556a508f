package com.torlavex.cs.wslet;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.report.ReportRunner;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.MathUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.Profiler;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cs.util.date.DateExpander;
import com.torlavex.cs.util.date.DateUtils;

import java.util.Date;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Wslet that supplies report values such as attribute difference extremes, report dates, formatted
 * logs and inline immediate reports, using its local and global parameters.
 */
public class PTReport extends Wslet {
    static final Logger log = Logger.getLogger(PTReport.class);
    /**
     * Declared as Object because it holds a QueryData or a QueryItem, and each method casts it to
     * the type it expects.
     */
    private Object queryData;
    private String token;
    private String database;
    private String user;
    private UserInfo userInfo;
    private PTError ptError;
    private String reportName;
    private ContextData contextData;
    private ConfigFile ptDS = PTUtility.getSystemData().GetPTDataStruct();

    private String GetDiffMax(String attribute, String format, String type, Date baseline, String rounding,
            boolean diffFormat) {
        boolean successflag = true;
        if (type == null || type.length() == 0)
            type = "string";
        if (attribute == null || attribute.length() == 0) {
            successflag = false;
            log.info("PTReport: GetDiffMax: Invalid Attribute: " + attribute);
            // An empty or null attribute records a report error and yields null.
            ptError.setReportError("Invalid Attribute Name");
        }
        if (!successflag)
            return null;
        if (format == null || format.length() == 0)
            format = null;
        String max = null;
        try {
            // An exception from the query data records a report error and yields null.
            max = ((QueryData) queryData).getDiffMax(attribute, format, type, baseline, rounding, diffFormat);
        } catch (Exception ex) {
            successflag = false;
            log.info("PTReport: GetDiffMax: " + ex.getMessage());
            ptError.setReportError("Failed to get Attribute Diff Maximum");
        }
        if (!successflag)
            return null;
        return max;
    }

    private String GetSubDiffMax(String attribute, String format, String type, Date baseline, String rounding,
            boolean diffFormat) {
        boolean successflag = true;
        // Unlike GetDiffMax, a missing type returns "0" here instead of defaulting to "string".
        // Any type other than int, float or date also ends in "0".
        if (type == null || type.length() == 0)
            return "0";
        if (attribute == null || attribute.length() == 0) {
            successflag = false;
            log.info("PTReport: GetSubDiffMax: Invalid Attribute: " + attribute);
            ptError.setReportError("Invalid Attribute Name");
        }
        if (!successflag)
            return null;
        if (format == null || format.length() == 0)
            format = null;
        QueryData tempQueryData = null;
        QueryItem item = null;
        String max = null;
        try {
            long lchchangevalue = Long.MIN_VALUE;
            long lsubchangevalue = 0;
            double fchchangevalue = Double.MIN_VALUE;
            double fsubchangevalue = 0;
            // Walks items until getItem returns null. Items without associated query data add
            // nothing, so an empty list leaves the start values unchanged.
            for (int i = 0; (item = ((QueryData) queryData).getItem(i)) != null; i++) {
                tempQueryData = item.getAssociated();
                if (tempQueryData == null)
                    continue;
                if (type.equals("int")) {
                    lsubchangevalue = tempQueryData.subDiffMaxMinInt(attribute, format, true, diffFormat);
                    // Long.MIN_VALUE from the sub-query means the item has no value for this
                    // attribute. It is skipped so that it cannot win the maximum.
                    if (lsubchangevalue == Long.MIN_VALUE)
                        continue;
                    if (lsubchangevalue > lchchangevalue)
                        lchchangevalue = lsubchangevalue;
                }
                if (type.equals("float")) {
                    fsubchangevalue = tempQueryData.subDiffMaxMinFloat(attribute, format, true, diffFormat);
                    // Double.MIN_VALUE is both the start value and the sub-query's no-value
                    // marker. A date result still equal to it is returned as "0".
                    if (fsubchangevalue == Double.MIN_VALUE)
                        continue;
                    if (fsubchangevalue > fchchangevalue)
                        fchchangevalue = fsubchangevalue;
                }
                if (type.equals("date")) {
                    fsubchangevalue = tempQueryData.subDiffMaxMinDate(attribute, format, baseline, rounding, true,
                            diffFormat);
                    if (fsubchangevalue == Double.MIN_VALUE)
                        continue;
                    if (fsubchangevalue > fchchangevalue)
                        fchchangevalue = fsubchangevalue;
                }
            }
            if (type.equals("int"))
                return Long.toString(lchchangevalue);
            if (type.equals("float"))
                return MathUtils.doubleToString(MathUtils.round(fchchangevalue, 3));
            if (type.equals("date")) {
                // No item supplied a date difference, so "0" is returned.
                if (fchchangevalue == Double.MIN_VALUE)
                    return "0";
                return MathUtils.doubleToString(MathUtils.round(fchchangevalue, 3));
            }
            return "0";
        } catch (Exception ex) {
            successflag = false;
            log.info("PTReport: GetSubDiffMax: " + ex.getMessage());
            ptError.setReportError("Failed to get Attribute Diff Maximum");
        }
        if (!successflag)
            return null;
        return max;
    }

    private String GetDiffMin(String attribute, String format, String type, Date baseline, String rounding,
            boolean diffFormat) {
        boolean successflag = true;
        if (type == null || type.length() == 0)
            type = "string";
        if (attribute == null || attribute.length() == 0) {
            successflag = false;
            log.info("PTReport: GetDiffMin: Invalid Attribute: " + attribute);
            ptError.setReportError("Invalid Attribute Name");
        }
        if (!successflag)
            return null;
        if (format == null || format.length() == 0)
            format = null;
        String min = null;
        try {
            min = ((QueryData) queryData).getDiffMin(attribute, format, type, baseline, rounding, diffFormat);
        } catch (Exception ex) {
            successflag = false;
            log.info("PTReport: GetDiffMin: " + ex.getMessage());
            ptError.setReportError("Failed to get Attribute Diff Minimum");
        }
        if (!successflag)
            return null;
        return min;
    }

    private String GetSubDiffMin(String attribute, String format, String type, Date baseline, String rounding,
            boolean diffFormat) {
        boolean successflag = true;
        if (type == null || type.length() == 0)
            return "0";
        if (attribute == null || attribute.length() == 0) {
            successflag = false;
            log.info("PTReport: GetSubDiffMin: Invalid Attribute: " + attribute);
            ptError.setReportError("Invalid Attribute Name");
        }
        if (!successflag)
            return null;
        if (format == null || format.length() == 0)
            format = null;
        QueryData tempQueryData = null;
        QueryItem item = null;
        String min = null;
        try {
            long lchchangevalue = Long.MAX_VALUE;
            long lsubchangevalue = 0;
            double fchchangevalue = Double.MAX_VALUE;
            double fsubchangevalue = 0;
            for (int i = 0; (item = ((QueryData) queryData).getItem(i)) != null; i++) {
                tempQueryData = item.getAssociated();
                if (tempQueryData == null)
                    continue;
                if (type.equals("int")) {
                    lsubchangevalue = tempQueryData.subDiffMaxMinInt(attribute, format, false, diffFormat);
                    // Long.MAX_VALUE and Double.MAX_VALUE are the no-value markers for the
                    // minimum, mirroring the MIN_VALUE markers in GetSubDiffMax.
                    if (lsubchangevalue == Long.MAX_VALUE)
                        continue;
                    if (lsubchangevalue < lchchangevalue)
                        lchchangevalue = lsubchangevalue;
                }
                if (type.equals("float")) {
                    fsubchangevalue = tempQueryData.subDiffMaxMinFloat(attribute, format, false, diffFormat);
                    if (fsubchangevalue == Double.MAX_VALUE)
                        continue;
                    if (fsubchangevalue < fchchangevalue)
                        fchchangevalue = fsubchangevalue;
                }
                if (type.equals("date")) {
                    fsubchangevalue = tempQueryData.subDiffMaxMinDate(attribute, format, baseline, rounding, false,
                            diffFormat);
                    if (fsubchangevalue == Double.MAX_VALUE)
                        continue;
                    if (fsubchangevalue < fchchangevalue)
                        fchchangevalue = fsubchangevalue;
                }
            }
            if (type.equals("int"))
                return Long.toString(lchchangevalue);
            if (type.equals("float"))
                return MathUtils.doubleToString(fchchangevalue);
            if (type.equals("date")) {
                if (fchchangevalue == Double.MAX_VALUE)
                    return "0";
                return MathUtils.doubleToString(MathUtils.round(fchchangevalue, 3));
            }
            return "0";
        } catch (Exception ex) {
            successflag = false;
            log.info("PTReport: GetSubDiffMin: " + ex.getMessage());
            ptError.setReportError("Failed to get Attribute Diff Minimum");
        }
        if (!successflag)
            return null;
        return min;
    }

    private static String[] parseAttrPair(String attrPairString) {
        StringTokenizer atok;
        String[] retPair = new String[2];
        atok = new StringTokenizer(attrPairString, ":");
        // StringTokenizer merges adjacent delimiters and drops empty tokens. So "a:b" and "a::b"
        // both give {"a","b"}, while "a", ":a" and "a:b:c" are returned whole with a null second
        // element.
        if (atok.countTokens() != 2) {
            retPair[0] = attrPairString;
            retPair[1] = null;
        } else {
            retPair[0] = atok.nextToken();
            retPair[1] = atok.nextToken();
        }
        return retPair;
    }

    private Date getFromDate() throws java.text.ParseException {
        Date fromDate = new Date();
        String dateFormat = (String) getLocalParam("REPORT_FROM_DATE_FORMAT");
        if (dateFormat == null || dateFormat.length() == 0)
            dateFormat = ptDS.GetSubmitDateFormat();
        String dateString = (String) getLocalParam("REPORT_FROM_DATE");
        if (dateString != null && dateString.length() > 0) {
            // DateExpander is configured through a static call, so the format is set right before
            // each expansion.
            DateExpander.setDateFormat(dateFormat);
            fromDate = DateExpander.generateRealDate(dateString);
        }
        // With no REPORT_FROM_DATE the from-date is the current time, whereas getToDate returns
        // null in the same case.
        return fromDate;
    }

    private Date getToDate() throws java.text.ParseException {
        Date toDate = null;
        // The to-date is parsed with the from-date's format parameter, so one format applies to
        // both ends of the range.
        String dateFormat = (String) getLocalParam("REPORT_FROM_DATE_FORMAT");
        if (dateFormat == null || dateFormat.length() == 0)
            dateFormat = ptDS.GetSubmitDateFormat();
        String dateString = (String) getLocalParam("REPORT_TO_DATE");
        if (dateString != null && dateString.length() > 0) {
            DateExpander.setDateFormat(dateFormat);
            toDate = DateExpander.generateRealDate(dateString);
        }
        return toDate;
    }

    private String formatLog(String logText, String customExportForm) {
        String transitionFont = (String) getLocalParam("TRANSITION_FONT");
        String modifyFont = (String) getLocalParam("MODIFY_FONT");
        String noteFont = (String) getLocalParam("NOTE_FONT");
        boolean rtf = getLocalParam("RTF_FORMAT") != null;
        // A SHOW_* local param that is absent falls back to the matching user_cr_* global. If both
        // are absent the section is shown. A local value other than "true" hides it.
        boolean forceTransition = getLocalParam("SHOW_TRANSITION_COMMENTS") == null;
        boolean forceModify = getLocalParam("SHOW_MODIFY_EVENTS") == null;
        boolean forceNote = getLocalParam("SHOW_NOTES") == null;
        boolean showTransition = forceTransition ? true
                : ((String) getLocalParam("SHOW_TRANSITION_COMMENTS")).equals("true");
        boolean showModify = forceModify ? true : ((String) getLocalParam("SHOW_MODIFY_EVENTS")).equals("true");
        boolean showNote = forceNote ? true : ((String) getLocalParam("SHOW_NOTES")).equals("true");
        String score = "";
        if (forceTransition) {
            score = (String) getGlobalParam("user_cr_transitions");
            showTransition = score == null ? showTransition : score.equals("true");
        }
        if (forceModify) {
            score = (String) getGlobalParam("user_cr_modifications");
            showModify = score == null ? showModify : score.equals("true");
        }
        if (forceNote) {
            score = (String) getGlobalParam("user_cr_notes");
            showNote = score == null ? showNote : score.equals("true");
        }
        // Any RTF_FORMAT value, even an empty one, replaces the caller's export form with "RTF".
        if (rtf)
            customExportForm = "RTF";

        return DbUtils.formatLog(logText, transitionFont, modifyFont, noteFont, showTransition, showModify, showNote,
                customExportForm, false);
    }

    // relationshipName regexp
    private static final Pattern isXOfPattern = Pattern.compile("^is_.*_of$");
    private static final Pattern hasXPattern = Pattern.compile("^has_.*");

    /**
     * build a relationship query from the data provided in the local params
     *
     * uses method's params rather than directly using local params
     *
     * @param relationshipName
     *            e.g. 'master_cr_link' or 'is_master_cr_link_of'
     * @param relationshipSource
     *            string, varies by relationship type
     * @return query string for inline report, in format 'is_x_of('source'&lt;tab&gt;)', or null if either
     *         argument is null
     */
    private static String buildRelationshipQueryString(String relationshipName, String relationshipSource) {
        String ret = null;
        if (null != relationshipName && null != relationshipSource) {

            String relationshipSubstituted;
            // Names already in is_..._of or has_... form are used as given. Any other name is
            // wrapped, e.g. ("master_cr_link", "42") gives "is_master_cr_link_of('42'\t)".
            if (isXOfPattern.matcher(relationshipName).matches()) {
                relationshipSubstituted = relationshipName;
            } else if (hasXPattern.matcher(relationshipName).matches()) {
                relationshipSubstituted = relationshipName;
            } else {
                relationshipSubstituted = "is_" + relationshipName + "_of";
            }

            // a tab goes between the quoted source and the close paren
            ret = relationshipSubstituted + "(" + "\'" + relationshipSource + "\'\t)";
        }
        return ret;
    }

    private String getReportItemLocationDatabase() {
        // Here queryData must hold a QueryItem, while the diff methods cast the same field to
        // QueryData.
        String database = ((QueryItem) queryData).getDatabase();
        // Only the presence of CONVERT_SLASHES matters. The backslashes in the database path are
        // converted to "|".
        if (getLocalParam("CONVERT_SLASHES") != null)
            database = StringUtils.convertChar(database, "\\\\", "|");
        return database;
    }

    // generate a report from inline parameters
    private String run_immediate_report()
    {
        // name of the file the report is written to
        String fileName = null;

        // Only the presence of INLINE_IMMEDIATE_NO_MAIN matters for the boolean. Its raw value is
        // still passed separately as noMainStr.
        boolean noMain = null != getLocalParam("INLINE_IMMEDIATE_NO_MAIN");

        String reportBlank = (String) getLocalParam("INLINE_IMMEDIATE_EMPTY_STRING");
        // no_main can be present in the template, with or without a value,
        // and is mapped to a boolean value here
        String noMainStr = (String) getLocalParam("INLINE_IMMEDIATE_NO_MAIN");
        String errorValue = (String) getLocalParam("INLINE_IMMEDIATE_ERROR_VALUE");
        String emptyResultsTemplateName = (String) getLocalParam("INLINE_IMMEDIATE_EMPTY_RESULTS_TEMPLATE");
        CV cvids[] = RequestParameters.transformCVIDList((String) getGlobalParam("CVID_LIST"));

        // when no query string is given, a relationship query built from
        // the relationship params is used instead
        String immediateReportQueryString = (String) getLocalParam("INLINE_IMMEDIATE_QUERY_STRING");

        String relationshipName = (String) getLocalParam("INLINE_IMMEDIATE_RELATIONSHIP_NAME");
        String relationshipSource = (String) getLocalParam("INLINE_IMMEDIATE_RELATIONSHIP_SOURCE");
        String immediateReportQueryStringRelationship = buildRelationshipQueryString(relationshipName,
                relationshipSource);
        // An explicit query string wins. The relationship query is only used when
        // INLINE_IMMEDIATE_QUERY_STRING is absent, and it is null unless both relationship params
        // are set.
        String queryString = null != immediateReportQueryString ? immediateReportQueryString
                : immediateReportQueryStringRelationship;

        // the current report item, if any
        QueryItem item = null;
        if (queryData != null)
            item = ((QueryItem) queryData);

        // user-level query state that needs to be propagated into the inline
        // query via ReportRunner
        RequestParameters outerParams = new RequestParameters();

        outerParams.addParameter("INLINE_IMMEDIATE_REPORT", Boolean.valueOf(true).toString());

        // copy the string-valued global parameters into the inline report's parameters
        {
            java.util.Enumeration paramNames = enumGlobalParams();
            while (paramNames.hasMoreElements()) {
                String key = (String) paramNames.nextElement();
                Object value = getGlobalParam(key);
                // Non-string global values are not copied into the inline report's parameters.
                if (value instanceof String) {

                    outerParams.addParameter(key, (String) value);
                }
            }
        }

        // The item's identifying attributes are passed on only when there is a query string to run
        // against them.
        if (item != null && queryString != null) {
            String attributeValue;

            attributeValue = item.getOrCreateAttribute("problem_number").getValue();
            if (attributeValue != null)
                outerParams.addParameter("problem_number", attributeValue);

            attributeValue = item.getOrCreateAttribute("task_number").getValue();
            if (attributeValue != null)
                outerParams.addParameter("task_number", attributeValue);

            attributeValue = item.getOrCreateAttribute("cvid").getValue();
            if (attributeValue != null)
                outerParams.addParameter("cvid", attributeValue);

            attributeValue = item.getOrCreateAttribute("instance").getValue();
            if (null != attributeValue) {
                outerParams.addParameter("instance", attributeValue);
            }
        }

        // the instance from the context data, if present, is passed on as well
        if (contextData != null) {

            FormAttribute sourceInstance = contextData.getContextDataAttribute("instance");
            if (null != sourceInstance) {
                // This is added after any instance taken from the report item.
                outerParams.addParameter("instance", sourceInstance.getValue());
            }
        }

        // Template type 3 is used for the report lookup and for both config-type parameters, so
        // these must stay in step.
        int templateType = 3;

        outerParams.addParameter("REPORT_CONFIG_TYPE", String.valueOf(templateType));
        outerParams.addParameter("QUERY_CONFIG_TYPE", String.valueOf(templateType));

        String from_db_path = (String) getGlobalParam("from_db_path");

        // outputText represents the report data formated according the template's export_form
        String outputText = "";
        try {

            // If no template entry is found, the calls below fail and end in the outer catch,
            // which sets the general error and returns "".
            ConfigEntry rpt = PTUtility.getSystemData().GetRelReportItem(this.reportName, token, templateType, ptError);

            // this returns the template's export form
            String export_form = rpt.GetExportForm();

            // The outer database path is forced only when the location database is requested or
            // the query uses the associated-cv relationship. With no inline query, the template's
            // own query string is checked instead.
            if (from_db_path != null) {
                if (null != ((String) getLocalParam("INLINE_IMMEDIATE_USE_LOCATION_DATABASE"))) {

                    outerParams.addParameter("QUERY_DBS", from_db_path);
                } else if (queryString != null) {

                    if (queryString.indexOf("is_associated_cv_of(") != -1
                            || queryString.indexOf("has_associated_cv(") != -1) {

                        outerParams.addParameter("QUERY_DBS", from_db_path);
                    }
                } else {

                    String queryName = rpt.GetQuery();
                    ConfigEntry query = PTUtility.getSystemData().GetQueryEntry(queryName);

                    if (query.GetQryString().indexOf("is_associated_cv_of(") != -1
                            || query.GetQryString().indexOf("has_associated_cv(") != -1) {

                        outerParams.addParameter("QUERY_DBS", from_db_path);
                    }
                }
            }

            // run the report into a file in the user's wsfiles directory
            ReportRunner ret = null;
            try {
                // The file name combines user, database ID, a timestamp to the second and the
                // shared counter. The counter keeps two reports started in the same second from
                // colliding.
                fileName = DbUtils.FileNameFilter(
                        user + "_" + PTUtility.getSystemData().getDatabaseID(database) + "_"
                                + DateUtils.fileNameDateStamp("MM_dd_yyyy_HH_mm_ss") + "_"
                                + reportCounter.getAndIncrement() + "_" + reportName + "." + export_form);

                LongRequest currentRequest = RequestTracker.instance().beginRequest(userInfo,
                        "<inline report request>");
                Profiler.logBegin(token, 3, "ReportRunner for inline report");
                try {

                    ret = new ReportRunner(fileName, this.reportName, export_form, outerParams, queryString, noMain,
                            reportBlank, noMainStr, cvids, false, currentRequest);

                    ret.setEmptyResultsTemplate(emptyResultsTemplateName);
                    ret.run();

                } finally {
                    // Ending the request and the profiler section in finally keeps both balanced
                    // even when the runner throws.
                    RequestTracker.instance().endRequest(currentRequest);
                    Profiler.logEnd(token);
                }

            } catch (final Exception e) {
                log.error("Build Report Failed", e);
                ptError.setReportError("Build Report Failed");
            }

            // The file is read unless the runner reported a fatal error and an error value is
            // configured. After an exception ret is null, so a read is still attempted, and a
            // failure there lands in the outer catch.
            if (ret == null || !ret.hasFatalError() || errorValue == null) {

                // This local holds the full file path and shadows the reportName field within this
                // block.
                String reportName = PTUtility.getWsfilesDir(user) + fileName;
                Profiler.logBegin(token, 3, "PTUtility.loadFile");
                try {

                    outputText = PTUtility.loadFile(reportName, "UTF-8");
                } finally {
                    Profiler.logEnd(token);
                }

                // The report file and its "_lck" companion are removed once their text has been
                // loaded.
                new java.io.File(reportName).delete();
                new java.io.File(reportName + "_lck").delete();
            }

            else {
                outputText = errorValue;
            }

        } catch (Exception e) {
            log.info("PTReport: Inline Immediate Report: " + e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0120", this.reportName));
        }

        return outputText;
    }

    private String getReportDate() {
        String dateFormat = (String) getLocalParam("REPORT_DATE_FORMAT");
        final String encoding = (String) this.getLocalParam("REPORT_ENCODING");
        if (dateFormat == null || dateFormat.length() == 0)
            dateFormat = ptDS.GetReportsFormat();
        String formattedDate = null;
        try {
            CsDateFormat sdf = new CsDateFormat(dateFormat);
            formattedDate = sdf.format(new Date());
            formattedDate = StringUtils.encodeString(formattedDate, encoding);
        } catch (NullPointerException npe) {
            log.info("REPORT_DATE: Unable to format date according to format specifier");
            formattedDate = (new Date()).toString();
        }
        return formattedDate;
    }

    /**
     * Returns the tag for a report: the reference string followed by the count.
     */
    public static String getReportTag(String refString, int count) {
        // For example, ("rpt", 3) gives "rpt3".
        return refString + count;
    }

    /**
     * Static, so one sequence is shared by all instances. AtomicInteger gives concurrent requests
     * distinct values.
     */
    private static final AtomicInteger reportCounter = new AtomicInteger();

    private String createMouseOverText(String database, String mouseOverPostfix) {
        String retMouseOverText = null;
        String databaseAlias = ServiceLocator.databaseInfoProvider().getDatabase(database).getLabel();
        String arg1 = "";
        String arg2 = null;
        AttributeEntry aEntry = PTUtility.getSystemData().getAttributeEntry("modifiable_in");
        // mouseOverPostfix must not be null. An empty postfix selects the simple message that
        // takes only the database label.
        if (mouseOverPostfix.length() == 0) {
            retMouseOverText = PTUtility.getSystemData().getResourceString("searchResultsMouseOverSimple", databaseAlias);
        } else {
            if (aEntry != null) {
                // Without a modifiable_in attribute entry, the second argument stays "".
                arg1 = aEntry.getAlias(null);
            }
            arg2 = mouseOverPostfix;
            String[] args = new String[] { databaseAlias, arg1, arg2 };
            retMouseOverText = PTUtility.getSystemData().getResourceString("ObjectHyperLinkMouseOver", args);
        }
        return retMouseOverText;
    }

}
