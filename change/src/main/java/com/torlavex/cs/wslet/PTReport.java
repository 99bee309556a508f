/*
 * Renders one report fragment per call: doRun copies the error holder, credentials, query data,
 * output writer and context from the global params, getControlType picks one tag from the local
 * params in a fixed priority order, and a switch hands off to a renderer. Renderers return text,
 * or stream templates into the shared writer and return an empty string; nested templates get a
 * rebuilt parameter table pointing at the same writer and error holder. Failures set or append to
 * the shared PTError and return null, which doRun turns into a generic wslet failure. The
 * queryData field holds a QueryData for whole-report tags and a QueryItem for per-item tags.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.LongRequestTrackerFactory;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.Profiler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.report.QueryAttribute;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.report.builder.ReportMgrRtf;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.ChartDataset;
import com.torlavex.cs.util.ChartProvider;
import com.torlavex.cs.rest.OslcLinkMarshaller;
import com.torlavex.cs.util.Generic;
import java.util.List;
import java.util.Vector;
import com.torlavex.cs.util.ESignatureMgr;
import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.IconMapper;
import com.torlavex.cs.util.SubscriptionMgr;
import com.torlavex.cs.util.date.DateUtils;
import java.text.ParseException;
import java.util.Date;
import com.torlavex.cs.util.MathUtils;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.report.ReportRunner;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.date.DateExpander;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/*
 * Wslet that renders report fragments selected by local parameters.
 */
public class PTReport extends Wslet {
  /**
   * Class-wide log4j logger; recoverable rendering failures are logged at info level, while
   * template loading, chart creation and inline report runs log at error level, some with the
   * stack trace.
   */
  static final Logger log = Logger.getLogger(PTReport.class);
  /**
   * Shared by all instances and threads; run_immediate_report appends getAndIncrement() to the
   * temporary report file name, so two inline reports for the same user, database and report
   * started within the same second still write to different files.
   */
  private static final AtomicInteger reportCounter = new AtomicInteger();

  /**
   * Control id for the REPORT_ITEM_LOCATION_DATABASE tag, returned by getControlType and matched
   * in doRun's switch next to the PTUtility ids; Java rejects duplicate case labels, so this value
   * cannot coincide with any PTUtility id used in that switch.
   */
  private final int id_REPORT_ITEM_LOCATION_DATABASE = 20000;
  private final String REPORT_ITEM_LOCATION_DATABASE = "REPORT_ITEM_LOCATION_DATABASE";
  private final String INLINE_IMMEDIATE_USE_LOCATION_DATABASE = "INLINE_IMMEDIATE_USE_LOCATION_DATABASE";

  /**
   * Configuration data structure fetched once when the instance is created; it supplies attribute
   * entries and aliases, the list delimiter, date and report formats, user window options, the
   * chart undefined label and the sub-report level count.
   */
  private ConfigFile ptDS = PTUtility.getSystemData().GetPTDataStruct();
  /**
   * Error holder taken from the PT_ERROR global; helpers report through it instead of throwing,
   * and the same object is handed to nested templates, so errors raised inside them are visible
   * here once expansion returns.
   */
  private PTError ptError;

  /**
   * Session values copied from the global params at the start of doRun; they are forwarded
   * unchanged into nested template parameter tables and embedded in the generated link URLs.
   */
  private String role;
  private String token;
  private String database;
  private String user;
  /**
   * Active user details obtained from CcmApi in doRun; the link builders read the user name,
   * context database, home database and applet permission from it.
   */
  private UserInfo userInfo;
  /**
   * Application id of the active user, set to null when the user lookup throws.
   */
  private String appID;

  /**
   * Typed as Object because whole-report tags receive a QueryData while per-item tags such as
   * REPORT_DETAILS or REPORT_ALLOW_MODIFY receive a single QueryItem; each helper casts it to the
   * type its tag expects, so a helper run in the other context fails with ClassCastException.
   */
  private Object queryData;
  /**
   * Context data from the CONTEXT_DATA global, normalized to null when absent or empty;
   * LoadReportTemplate replaces a null value with a new empty ContextData before building nested
   * params, and run_immediate_report reads its instance attribute.
   */
  private ContextData contextData;
  /**
   * Writer from the BUFFER_FILE global that the page is streamed into; template-based renderers
   * write here directly and return an empty string, so fragment order in the output follows the
   * order in which tags are evaluated.
   */
  private OutputStreamWriter rptOutputStream;

  /**
   * Inline report name from the INLINE_IMMEDIATE_REPORT local param; run_immediate_report uses it
   * to look up the report configuration and to build the temporary file name.
   */
  private String reportName;

  /**
   * Reads shared state, validates it and dispatches on the tag chosen by getControlType; returns
   * the fragment, an empty string when there is nothing to show, or null after recording an error
   * in ptError.
   */
  protected String doRun() {
    String ReportStr = ""; // report information

    // The error holder is read before the user lookup; if it is missing the method still performs
    // that lookup and then returns null, because without it no failure could be reported.
    ptError = (PTError) getGlobalParam("PT_ERROR");

    role = (String) getGlobalParam("role");
    token = (String) getGlobalParam("token");
    user = (String) getGlobalParam("user");
    database = (String) getGlobalParam("database");

    try {
      // A failed active-user lookup only logs and clears appID; rendering continues, since tags
      // such as REPORT_COUNT or REPORT_TITLE do not use the user details.
      final CcmApi api = new CcmApi();
      userInfo = api.GetActiveUserInfo(token);
      appID = userInfo.getAppID();
    }
    catch (final CcmApiException e) {
      appID = null;
      log.info("GetActiveUserInfo Exception: " + e.getMessage());
    }

    if (null == ptError) {
      return null;
    }

    // Determine type of report wslet to run
    int cntlType = getControlType();

    // OFFLINE_DATABASES is handled before QUERY_DATA, the output writer and the fatal-error state
    // are checked, so the warning renders even when the report itself cannot run.
    if (cntlType==PTUtility.id_OFFLINE_DATABASES) {
      return OfflineWarning
        .renderWslet(ptError.getOfflineDatabases(),
                     (QueryData)queryData, getLocalParams());
    }

    // QUERY_DATA and the inline report name are optional individually: query-backed tags need the
    // former, while INLINE_IMMEDIATE_REPORT needs only the latter.
    queryData = getGlobalParam("QUERY_DATA");

    reportName = (String) getLocalParam("INLINE_IMMEDIATE_REPORT");

    rptOutputStream =
        (OutputStreamWriter) getGlobalParam("BUFFER_FILE");

    // Error check to make sure required report data exists
    if (queryData == null && reportName == null) {
      // With neither query data nor an inline report name there is nothing to render; null is
      // returned here without setting a report error, unlike the empty-name case below.
      return null;
    }
    else if (queryData == null && reportName != null &&
             reportName.length() == 0) {
      // An inline report tag whose value is empty, e.g. INLINE_IMMEDIATE_REPORT="" on a page
      // without query data, is recorded as an explicit error rather than skipped silently.
      log.info("PTReport: Undefined Report");
      ptError.setReportError("Undefined Report");
      return null;
    }

    // A fatal error already recorded on the shared PTError, for example by an earlier fragment's
    // template, stops this fragment from rendering; the existing message is left untouched.
    if (ptError.isFatalError()) {
      return null;
    }
    // Query-backed tags stream into the writer, so query data without a BUFFER_FILE writer yields
    // null; inline-only reports do not need the writer at this point.
    if (queryData != null && rptOutputStream == null) {
      return null;
    }

    // Get the context data
    contextData = (ContextData) getGlobalParam("CONTEXT_DATA");
    // An empty context is treated exactly like a missing one.
    if (null == contextData || contextData.size() == 0) {
      contextData = null;
    }

    // Many branches call one renderer and, if it left a fatal error, append a tag-specific message
    // and null the result so the common check after the switch adds the generic failure; the count
    // branches return "0" and the image branch returns "" early when the query produced no
    // results.
    switch (cntlType) {
    case PTUtility.id_REPORT_HEADER: // REPORT_HEADER
      ReportStr = ParseHeader();
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to Parse the Report Header");
        ReportStr = null;
      }
      break;

    case PTUtility.id_REPORT_TITLE: // REPORT_TITLE
      ReportStr = GetTitle();
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to get the Report Title");
        ReportStr = null;
      }
      break;

    case PTUtility.id_REPORT_ATTRS: // REPORT_ATTRS
    {
      // if EmptyResults return the message
      if (ptError.isEmptyResults()) {
        // With empty results the tag shows the stored message instead of item rows: the whole
        // message chain when debug logging is on, otherwise only the first message.
        if (log.isDebugEnabled()) {
          return ptError.getMessage();
        }
        return ptError.getFirstMessage();
      }

      // Check if this is an incremental request
      Hashtable incremental =
        (Hashtable) getGlobalParam("incremental");
      String requestId =
        (String) getGlobalParam("long_request_id");

      // If we are getting all the results at once
      // then we should expect progress.
      LongRequest activeRequest = null;
      // Progress is tracked only for a full fetch, i.e. the incremental table exists but is empty
      // and a long request id is present; for paged fetches or requests without an id
      // activeRequest stays null and ParseAttrs skips progress updates.
      if (incremental != null && incremental.isEmpty() &&
          null != requestId) {
        // Get track request so we can report progress
        activeRequest = LongRequestTrackerFactory.getRequestTracker(false)
          .getActiveRequest(requestId);
      }

      // Set progress
      if (null != activeRequest)
        activeRequest.setProgress(LongRequest.ReportPhases.FORMATTING_RESUTLS,
                                  0, ((QueryData)queryData).size());

      // The progress total was set just above to the number of items; ParseAttrs then reports the
      // count formatted so far after each item, e.g. 3 of 10 after the third.
      ReportStr = ParseAttrs((QueryData)queryData,
                             incremental, activeRequest);
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to Parse the Report Attributes");
        ReportStr = null;
      }
      break;
    }

    case PTUtility.id_REPORT_FOOTER: // REPORT_FOOTER
      ReportStr = ParseFooter();
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to Parse the Report Footer");
        ReportStr = null;
      }
      break;

    case PTUtility.id_REPORT_AUTO_GENERATE: // REPORT_AUTO_GENERATE
      ReportStr = AutoGenerateReport();
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to Auto Generate the Report");
        ReportStr = null;
      }
      break;

    case PTUtility.id_REPORT_LOG: // REPORT_LOG
      ReportStr = reportLog();
      break;

    case PTUtility.id_REPORT_ALLOW_MODIFY: // REPORT_ALLOW_MODIFY
      ReportStr = reportAllowModify();
      break;

    case PTUtility.id_REPORT_CHECKBOX: // REPORT_CHECKBOX
      ReportStr = reportCheckBox();
      break;

    case PTUtility.id_REPORT_AUTO_ATTR_NAME: // REPORT_AUTO_ATTR_NAME
      ReportStr = reportAttrName(false);
      break;

    case PTUtility.id_REPORT_AUTO_ATTR_VALUE: // REPORT_AUTO_ATTR_VALUE
      ReportStr = reportAttrValue(false);
      break;

    case PTUtility.id_REPORT_DETAILS: // REPORT_DETAILS
      ReportStr = getDetails();
      break;

    case PTUtility.id_REPORT_SPAN_ATTR_NAME: // REPORT_SPAN_ATTR_NAME
      ReportStr = reportAttrName(true);
      break;

    case PTUtility.id_REPORT_SPAN_ATTR_VALUE: // REPORT_SPAN_ATTR_VALUE
      ReportStr = reportAttrValue(true);
      break;

    case id_REPORT_ITEM_LOCATION_DATABASE: // REPORT_ITEM_LOCATION_DATABASE
      ReportStr = getReportItemLocationDatabase();
      break;

    case PTUtility.id_INLINE_IMMEDIATE_REPORT: // INLINE_IMMEDIATE_REPORT
      // The finally block closes the profiler section even when the inline report throws, keeping
      // the begin and end calls for this token paired.
      Profiler.logBegin(token, 3, "run_immediate_report");
      try {
        ReportStr = run_immediate_report();
      }
      finally {
        Profiler.logEnd(token);
      }

      break;

    case PTUtility.id_REPORT_GROUP_CHART: // REPORT_GROUP_CHART
    case PTUtility.id_REPORT_CHART: // REPORT_CHART
      // Both chart tags share one renderer; the boolean tells reportCharting which local param
      // holds the chart style and whether group or item data is charted.
      ReportStr = reportCharting(cntlType == PTUtility.id_REPORT_GROUP_CHART);
      break;

    case PTUtility.id_REPORT_GROUP_DUAL_ATTR_CHART: // REPORT_GROUP_DUAL_ATTR_CHART
    case PTUtility.id_REPORT_DUAL_ATTR_CHART: // REPORT_DUAL_ATTR_CHART
      ReportStr = reportDualAttrChart(cntlType == PTUtility.id_REPORT_GROUP_DUAL_ATTR_CHART);
      break;

    case PTUtility.id_REPORT_IMAGE: // REPORT_IMAGE
      // With empty results the image tag renders nothing rather than an error.
      if (ptError.isEmptyResults()) {
        return "";
      }
      ReportStr = ParseImage();
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to Parse the Report Chart");
        ReportStr = null;
      }
      break;

    case PTUtility.id_REPORT_REPORTNAME: // REPORT_REPORTNAME
      ReportStr = GetReportName();
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to get the Report Name");
        ReportStr = null;
      }
      break;

    case PTUtility.id_REPORT_QUERYSTRING: // REPORT_QUERYSTRING
        ReportStr = GetQueryString();
        if (ptError.isFatalError()) {
          ptError.appendMessage(
            "Failed to get the Report Query String");
          ReportStr = null;
        }
        break;

    case PTUtility.id_REPORT_QUERYNAME: // REPORT_QUERYNAME
      ReportStr = GetQueryName();
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to get the Report Query Name");
        ReportStr = null;
      }
      break;

    case PTUtility.id_REPORT_DATE: // REPORT_DATE
      ReportStr = getReportDate();
      break;

    case PTUtility.id_REPORT_COUNT: { // REPORT_COUNT
      // Count tags show "0" for empty results instead of reading the query data.
      if (ptError.isEmptyResults()) {
        return "0";
      }
      // Incremental results show their range instead of a plain count.
      Hashtable hashTab = (Hashtable) getGlobalParam("incremental");
      // When any of the incremental table's three range keys is missing the plain item count is
      // shown; otherwise the start, end and total strings are passed in that order to the countOf
      // resource, e.g. "1", "50", "200" for the first page of 200 results.
      String incrementStart = (String) hashTab.get("incrementStart");
      String incrementEnd = (String) hashTab.get("incrementEnd");
      String totalSize = (String) hashTab.get("totalSize");
      if (incrementStart == null || incrementEnd == null || totalSize == null)
        ReportStr = GetCount();
      else {
        String[] args = {incrementStart, incrementEnd, totalSize};
        ReportStr = PTUtility.getSystemData().getResourceString("countOf", args);
      }
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to get the Report Count");
        ReportStr = null;
      }
      break;
    }

    case PTUtility.id_REPORT_GROUP_COUNT: // REPORT_GROUP_COUNT
      if (ptError.isEmptyResults()) {
        return "0";
      }
      ReportStr = GetGroupCount();
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to get the Report Group Count");
        ReportStr = null;
      }
      break;

    case PTUtility.id_REPORT_SUB_GROUP_COUNT: // REPORT_SUB_GROUP_COUNT
      if (ptError.isEmptyResults()) {
        return "0";
      }
      // GROUP_BY names the sub-report grouping attribute; a missing or empty name still produces a
      // count, labelled Not Set.
      String grpName = (String) getLocalParam("GROUP_BY");
      ReportStr = GetSubGroupCount(grpName);
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to get the Sub-Report Group Count");
        ReportStr = null;
      }
      break;

    case PTUtility.id_REPORT_GROUP_BY: // REPORT_GROUP_BY
      try {
        // The group-by lookup reads the item at the current group index and can throw, so any
        // exception becomes a generic parsing error instead of escaping doRun.
        ReportStr = GetGroupBy();
        if (ptError.isFatalError()) {
          ptError.appendMessage(
            "Failed to get the Report Grouping Attribute");
          ReportStr = null;
        }
      }
      catch (Exception e) {
        log.info("PTReport: REPORT_GROUP_BY: " + e.getMessage());
        ptError.setReportError(
          "Report Parsing Error: Contact Your Administrator");
        ReportStr = null;
      }
      break;

    case PTUtility.id_REPORT_ATTR_ALIAS: // REPORT_ATTR_ALIAS
      try {
        // Looks up the attribute named by the tag value and returns its alias for the current
        // role; any exception from the lookup or the alias call is reported as an alias failure
        // with a null result.
        ReportStr = ptDS.getAttributeEntry(
          (String) getLocalParam("REPORT_ATTR_ALIAS")).getAlias(role);
      }
      catch (Exception e) {
        log.info("PTReport: REPORT_ATTR_ALIAS: " + e.getMessage());
        ptError.setReportError(
          "Failed to get the Attribute Alias");
        ReportStr = null;
      }
      break;

    case PTUtility.id_REPORT_LABELS: // REPORT_LABELS
      // if EmptyResults return the message
      if (ptError.isEmptyResults()) {
        if (log.isDebugEnabled()) {
          return ptError.getMessage();
        }
        return ptError.getFirstMessage();
      }
      ReportStr = ParseLabels((QueryData)queryData);
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to Parse the Report Labels");
        ReportStr = null;
      }
      break;

    case PTUtility.id_REPORT_AUTO_GENERATE_LABELS: // REPORT_AUTO_GENERATE_LABELS
      ReportStr = AutoGenerateLabelsReport();
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to Auto Generate Labels for the Report");
        ReportStr = null;
      }
      break;

    case PTUtility.id_REPORT_DIFF_SUM: // REPORT_DIFF_SUM
      // The numeric id selects the aggregate in selectReportDiffFunction and the tag name is the
      // local param holding the attribute pair; true lets REPORT_GRP_METRIC switch on grouping for
      // these whole-report variants.
      ReportStr = reportDiffs(114, "REPORT_DIFF_SUM", true);
      break;

    case PTUtility.id_REPORT_DIFF_AVG: // REPORT_DIFF_AVG
      ReportStr = reportDiffs(115, "REPORT_DIFF_AVG", true);
      break;

    case PTUtility.id_REPORT_DIFF_MAX: // REPORT_DIFF_MAX
      ReportStr = reportDiffs(116, "REPORT_DIFF_MAX", true);
      break;

    case PTUtility.id_REPORT_DIFF_MIN: // REPORT_DIFF_MIN
      ReportStr = reportDiffs(117, "REPORT_DIFF_MIN", true);
      break;

    case PTUtility.id_REPORT_SUB_DIFF_SUM: // REPORT_SUB_DIFF_SUM
      // Sub-report variants pass false, so grouping stays off regardless of REPORT_GRP_METRIC.
      ReportStr = reportDiffs(194, "REPORT_SUB_DIFF_SUM", false);
      break;

    case PTUtility.id_REPORT_SUB_DIFF_AVG: // REPORT_SUB_DIFF_AVG
      ReportStr = reportDiffs(195, "REPORT_SUB_DIFF_AVG", false);
      break;

    case PTUtility.id_REPORT_SUB_DIFF_MAX: // REPORT_SUB_DIFF_MAX
      ReportStr = reportDiffs(196, "REPORT_SUB_DIFF_MAX", false);
      break;

    case PTUtility.id_REPORT_SUB_DIFF_MIN: // REPORT_SUB_DIFF_MIN
      ReportStr = reportDiffs(197, "REPORT_SUB_DIFF_MIN", false);
      break;

    case PTUtility.id_REPORT_SUB_SUM: // REPORT_SUB_SUM
      ReportStr = reportSubSum();
      break;

    case PTUtility.id_REPORT_SUB_AVG: // REPORT_SUB_AVG
      ReportStr = reportSubAvg();
      break;

    case PTUtility.id_REPORT_SUB_MAX: // REPORT_SUB_MAX
      ReportStr = reportSubMax();
      break;

    case PTUtility.id_REPORT_SUB_MIN: // REPORT_SUB_MIN
      ReportStr = reportSubMin();
      break;

    case PTUtility.id_REPORT_SUB_ATTR_VALUE_COUNT: // REPORT_SUB_ATTR_VALUE_COUNT
      ReportStr = reportSubAttrValueCount();
      break;

    case PTUtility.id_REPORT_SUB_COUNT: // REPORT_SUB_COUNT
      if (ptError.isEmptyResults()) {
        return "0";
      }
      ReportStr = GetSubCount();
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to get the Sub-Report Count");
        ReportStr = null;
      }
      break;

    case PTUtility.id_REPORT_SUM: // REPORT_SUM
      ReportStr = reportSum();
      break;

    case PTUtility.id_REPORT_ATTR_VALUE_COUNT: // REPORT_ATTR_VALUE_COUNT
      ReportStr = reportAttrValueCount();
      break;

    case PTUtility.id_REPORT_AVG: // REPORT_AVG
      ReportStr = reportAvg();
      break;

    case PTUtility.id_REPORT_MAX: // REPORT_MAX
      ReportStr = reportMax();
      break;

    case PTUtility.id_REPORT_MIN: // REPORT_MIN
      ReportStr = reportMin();
      break;

    case PTUtility.id_REPORT_DIFF: // REPORT_DIFF
      ReportStr = reportDiff();
      break;

    case PTUtility.id_GET_REPORT_DATA: // GET_REPORT_DATA
      ReportStr = GetReportData();
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to Get the Report Parameters");
        ReportStr = null;
      }
      break;

    case PTUtility.id_TABLE_TAG: { // TABLE_TAG
      // This generates the 'boundary' TABLE lines around a COLUMN_REPORT
      ReportStr = "";

      // Check to see if the template is a COLUMN_REPORT
      ConfigEntry config = ((QueryData)queryData).getConfigEntry(ptError);
      // Without a config entry, or after getConfigEntry records a fatal error, the tag breaks out
      // with an empty string.
      if (config == null || ptError.isFatalError()) {
        break;
      }

      String template;
      try {
        // The attribute template is read only to look for marker comments; an IOException leaves
        // the empty string, so no table tags are emitted instead of failing the page.
        template = PTUtility.loadFile(PTUtility.getReportsDir() +
          config.GetAttrTemplate(), "UTF-8");
      }
      catch (IOException e) {
        break;
      }

      // Only templates carrying the COLUMN_REPORT marker get wrappers: BEGIN emits the opening
      // TABLE only when the config has no header template, with BORDER=1 if the template also
      // carries the BORDER marker and BORDER=0 otherwise, and END emits the closing tag; any other
      // tag value yields an empty string.
      if (template.contains("<!-- COLUMN_REPORT -->")) {
        if ("BEGIN".equalsIgnoreCase
            ((String) getLocalParam("TABLE_TAG")) &&
            config.GetHdrTemplate().length() <= 0) {
          if (template.contains("<!-- BORDER -->")) {
            ReportStr = "<TABLE WIDTH='100%' CELLSPACING='0' " +
                        "CELLPADDING='2' BORDER=1>";
          }
          else {
            ReportStr = "<TABLE WIDTH='100%' CELLSPACING='0' " +
                        "CELLPADDING='2' BORDER=0>";
          }
        }
        else if ("END".equalsIgnoreCase
            ((String) getLocalParam("TABLE_TAG"))) {
          ReportStr = "</TABLE>";
        }
      }
      break;
    }

    // Reached when getControlType returned -1 or an id with no case here; the specific message is
    // recorded before the generic failure is added below.
    default:
      log.info("PTReport: Invalid Report Option");
      ptError.setReportError("Invalid Report Identifier");
      ReportStr = null;
      break;

    } // end switch statement

    // A null result from any branch is turned into the generic wslet failure; an empty string is a
    // valid result and is returned as is.
    if (ReportStr == null) {
      ptError.setReportError("PTReport Wslet Failure");
      return null;
    }
    else {
      return (ReportStr);
    }
  }

  /**
   * Expands one template from the reports directory into rptOutputStream; returns "" on success
   * and null after recording an error, so callers that append the result add no text in the normal
   * case.
   */
  private String LoadReportTemplate(String templateName, Object queryData) {
    String TemplatePath;
    TemplatePath = PTUtility.getReportsDir();

    // Validate Parmeters
    if (queryData == null) {
      // Checks the queryData argument, which is the data the template will see, not the field of
      // the same name.
      log.info("LoadReportTemplate: No Query Data");
      ptError.setReportError("No Query Data");
      return null;
    }

    // An empty template name is reported with the localized java0226 resource text rather than a
    // fixed English string.
    if (templateName == null || templateName.length() == 0) {
      log.info("LoadReportTemplate: CRCHG0709E Template not found.");
      ptError.setReportError(
        PTUtility.getSystemData().getResourceString("java0226")
                               );
      return null;
    }

    // Load Report
    if (log.isDebugEnabled()) {
      log.info("LoadTemplate: " + TemplatePath + templateName);
    }

    try {
      // Parse Template
      if (contextData == null) {
        // Stores the new context in the field, so later calls during the same run reuse the same
        // object.
        contextData = new ContextData();
      }

      // Create a clean hashtable of global params for the template.
      Hashtable params = new Hashtable();
      // Nested templates get a fresh table with only the keys listed here, not every global of
      // this wslet, so a global a nested template needs must be added explicitly; QUERY_DATA is
      // the argument, which lets a label template receive one item while a header gets the whole
      // QueryData.
      params.put("PT_ERROR", ptError);
      params.put("CONTEXT_DATA", contextData);
      params.put("QUERY_DATA", queryData);

      // Ensure that we add the buffered output file.
      params.put("BUFFER_FILE", rptOutputStream);
      params.put("role", role);
      params.put("token", token);
      params.put("database", database);
      params.put("user", user);
      params.put("user_cr_transitions",
        getGlobalParam("user_cr_transitions"));
      params.put("user_cr_modifications",
        getGlobalParam("user_cr_modifications"));
      params.put("user_cr_notes",
        getGlobalParam("user_cr_notes"));
      params.put("user_report_link_target",
        getGlobalParam("user_report_link_target"));
      // Add parameters pertaining to incremental request
      params.put("incremental", getGlobalParam("incremental"));
      // The request id is added only when present; Hashtable rejects null values with a
      // NullPointerException.
      String requestId = (String) getGlobalParam("long_request_id");
      if (null != requestId) {
        params.put("long_request_id", requestId);
      }

      TemplateParser parser = new TemplateParser();
      // The template path is the reports directory plus the configured name; output goes straight
      // into the shared writer, so nothing comes back as text.
      parser.evaluate(params, new File(PTUtility.getReportsDir() +
                      templateName), rptOutputStream);

      // Errors raised inside the template surface through the shared ptError, so it is checked
      // after evaluation.
      if (ptError.isFatalError()) {
        ptError.appendMessage("Failed to Parse the Template");
        return null;
      }

      return "";
    }
    catch (Exception e) {
      // Any exception, including a missing file, is logged with its stack trace and reported as a
      // template load failure.
      log.error("LoadReportTemplate Exception: ", e);
      ptError.setReportError("Failed to Load the Template");
      return null;
    }
  }

  /**
   * Returns the id of the first tag present among the local params, in the order below; the order
   * decides conflicts, e.g. a tag carrying both REPORT_DETAILS and REPORT_LOG is treated as
   * REPORT_DETAILS. Returns -1 when no known key is present.
   */
  private int getControlType() {
    // REPORT_DETAILS
    if ((String) getLocalParam("REPORT_DETAILS") != null) {
      return PTUtility.id_REPORT_DETAILS;
    }

    // REPORT_AUTO_ATTR_VALUE
    if ((String) getLocalParam("REPORT_AUTO_ATTR_VALUE") != null) {
      return PTUtility.id_REPORT_AUTO_ATTR_VALUE;
    }

    // REPORT_AUTO_ATTR_NAME
    if ((String) getLocalParam("REPORT_AUTO_ATTR_NAME") != null) {
      return PTUtility.id_REPORT_AUTO_ATTR_NAME;
    }

    // REPORT_SPAN_ATTR_VALUE
    if ((String) getLocalParam("REPORT_SPAN_ATTR_VALUE") != null) {
      return PTUtility.id_REPORT_SPAN_ATTR_VALUE;
    }

    // REPORT_SPAN_ATTR_NAME
    if ((String) getLocalParam("REPORT_SPAN_ATTR_NAME") != null) {
      return PTUtility.id_REPORT_SPAN_ATTR_NAME;
    }

    // REPORT_ALLOW_MODIFY
    if ((String) getLocalParam("REPORT_ALLOW_MODIFY") != null) {
      return PTUtility.id_REPORT_ALLOW_MODIFY;
    }

    // REPORT_CHECKBOX
    if ((String) getLocalParam("REPORT_CHECKBOX") != null) {
      return PTUtility.id_REPORT_CHECKBOX;
    }

    // REPORT_AUTO_GENERATE
    if ((String) getLocalParam("REPORT_AUTO_GENERATE") != null) {
      return PTUtility.id_REPORT_AUTO_GENERATE;
    }

    // REPORT_LOG
    if ((String) getLocalParam("REPORT_LOG") != null) {
      return PTUtility.id_REPORT_LOG;
    }

    // OFFLINE_DATABASES
    if (null != getLocalParam("OFFLINE_DATABASES")) {
      // Tested without a String cast, so its value may be any object type; the other checks cast
      // to String and would throw ClassCastException for a non-string value.
      return PTUtility.id_OFFLINE_DATABASES;
    }

    // GET_REPORT_DATA
    if ((String) getLocalParam("GET_REPORT_DATA") != null) {
      return PTUtility.id_GET_REPORT_DATA;
    }

    // REPORT_TITLE
    if ((String) getLocalParam("REPORT_TITLE") != null) {
      return PTUtility.id_REPORT_TITLE;
    }

    // REPORT_HEADER
    if ((String) getLocalParam("REPORT_HEADER") != null) {
      return PTUtility.id_REPORT_HEADER;
    }

    // REPORT_ATTRS
    if ((String) getLocalParam("REPORT_ATTRS") != null) {
      return PTUtility.id_REPORT_ATTRS;
    }

    // REPORT_FOOTER
    if ((String) getLocalParam("REPORT_FOOTER") != null) {
      return PTUtility.id_REPORT_FOOTER;
    }

    // REPORT_DATE
    if ((String) getLocalParam("REPORT_DATE") != null) {
      return PTUtility.id_REPORT_DATE;
    }

    // REPORT_COUNT
    if ((String) getLocalParam("REPORT_COUNT") != null) {
      return PTUtility.id_REPORT_COUNT;
    }

    // REPORT_REPORTNAME
    if ((String) getLocalParam("REPORT_REPORTNAME") != null) {
      return PTUtility.id_REPORT_REPORTNAME;
    }

    // REPORT_QUERYNAME
    if ((String) getLocalParam("REPORT_QUERYNAME") != null) {
      return PTUtility.id_REPORT_QUERYNAME;
    }

    // REPORT_ITEM_LOCATION_DATABASE
    if ((String) getLocalParam("REPORT_ITEM_LOCATION_DATABASE") != null) {
      // Uses this class's own id constant instead of a PTUtility one.
      return id_REPORT_ITEM_LOCATION_DATABASE;
    }

    // INLINE_IMMEDIATE_REPORT
    if ((String) getLocalParam("INLINE_IMMEDIATE_REPORT") != null) {
      return PTUtility.id_INLINE_IMMEDIATE_REPORT;
    }

    // TABLE_TAG
    // This generates the 'boundary' TABLE lines around a COLUMN_REPORT
    if ((String) getLocalParam("TABLE_TAG") != null) {
      return PTUtility.id_TABLE_TAG;
    }

    // REPORT_ATTR_ALIAS
    if ((String) getLocalParam("REPORT_ATTR_ALIAS") != null) {
      return PTUtility.id_REPORT_ATTR_ALIAS;
    }

    // REPORT_LABELS
    if ((String) getLocalParam("REPORT_LABELS") != null) {
      return PTUtility.id_REPORT_LABELS;
    }

    // REPORT_IMAGE
    if ((String) getLocalParam("REPORT_IMAGE") != null) {
      return PTUtility.id_REPORT_IMAGE;
    }

    // REPORT_GROUP_COUNT
    if ((String) getLocalParam("REPORT_GROUP_COUNT") != null) {
      return PTUtility.id_REPORT_GROUP_COUNT;
    }

    // REPORT_CHART
    if ((String) getLocalParam("REPORT_CHART") != null) {
      return PTUtility.id_REPORT_CHART;
    }

    // REPORT_GROUP_CHART
    if ((String) getLocalParam("REPORT_GROUP_CHART") != null) {
      return PTUtility.id_REPORT_GROUP_CHART;
    }

    // REPORT_DUAL_ATTR_CHART
    if ((String) getLocalParam("REPORT_DUAL_ATTR_CHART") != null) {
      return PTUtility.id_REPORT_DUAL_ATTR_CHART;
    }

    // REPORT_GROUP_DUAL_ATTR_CHART
    if ((String) getLocalParam("REPORT_GROUP_DUAL_ATTR_CHART") != null) {
      return PTUtility.id_REPORT_GROUP_DUAL_ATTR_CHART;
    }

    // REPORT_GROUP_BY
    if ((String) getLocalParam("REPORT_GROUP_BY") != null) {
      return PTUtility.id_REPORT_GROUP_BY;
    }

    // REPORT_QUERYSTRING
    if ((String) getLocalParam("REPORT_QUERYSTRING") != null) {
      return PTUtility.id_REPORT_QUERYSTRING;
    }

    // REPORT_AUTO_GENERATE_LABELS
    if ((String) getLocalParam("REPORT_AUTO_GENERATE_LABELS") != null) {
      return PTUtility.id_REPORT_AUTO_GENERATE_LABELS;
    }

    // REPORT_SUM
    if ((String) getLocalParam("REPORT_SUM") != null) {
      return PTUtility.id_REPORT_SUM;
    }

    // REPORT_ATTR_VALUE_COUNT
    if ((String) getLocalParam("REPORT_ATTR_VALUE_COUNT") != null) {
      return PTUtility.id_REPORT_ATTR_VALUE_COUNT;
    }

    // REPORT_AVG
    if ((String) getLocalParam("REPORT_AVG") != null) {
      return PTUtility.id_REPORT_AVG;
    }

    // REPORT_MAX
    if ((String) getLocalParam("REPORT_MAX") != null) {
      return PTUtility.id_REPORT_MAX;
    }

    // REPORT_MIN
    if ((String) getLocalParam("REPORT_MIN") != null) {
      return PTUtility.id_REPORT_MIN;
    }

    // REPORT_DIFF
    if ((String) getLocalParam("REPORT_DIFF") != null) {
      return PTUtility.id_REPORT_DIFF;
    }

    // REPORT_DIFF_SUM
    if ((String) getLocalParam("REPORT_DIFF_SUM") != null) {
      return PTUtility.id_REPORT_DIFF_SUM;
    }

    // REPORT_DIFF_AVG
    if ((String) getLocalParam("REPORT_DIFF_AVG") != null) {
      return PTUtility.id_REPORT_DIFF_AVG;
    }

    // REPORT_DIFF_MAX
    if ((String) getLocalParam("REPORT_DIFF_MAX") != null) {
      return PTUtility.id_REPORT_DIFF_MAX;
    }

    // REPORT_DIFF_MIN
    if ((String) getLocalParam("REPORT_DIFF_MIN") != null) {
      return PTUtility.id_REPORT_DIFF_MIN;
    }

    // REPORT_SUB_DIFF_SUM
    if ((String) getLocalParam("REPORT_SUB_DIFF_SUM") != null) {
      return PTUtility.id_REPORT_SUB_DIFF_SUM;
    }

    // REPORT_SUB_DIFF_AVG
    if ((String) getLocalParam("REPORT_SUB_DIFF_AVG") != null) {
      return PTUtility.id_REPORT_SUB_DIFF_AVG;
    }

    // REPORT_SUB_DIFF_MAX
    if ((String) getLocalParam("REPORT_SUB_DIFF_MAX") != null) {
      return PTUtility.id_REPORT_SUB_DIFF_MAX;
    }

    // REPORT_SUB_DIFF_MIN
    if ((String) getLocalParam("REPORT_SUB_DIFF_MIN") != null) {
      return PTUtility.id_REPORT_SUB_DIFF_MIN;
    }

    // REPORT_SUB_SUM
    if ((String) getLocalParam("REPORT_SUB_SUM") != null) {
      return PTUtility.id_REPORT_SUB_SUM;
    }

    // REPORT_SUB_ATTR_VALUE_COUNT
    if ((String) getLocalParam("REPORT_SUB_ATTR_VALUE_COUNT") != null) {
      return PTUtility.id_REPORT_SUB_ATTR_VALUE_COUNT;
    }

    // REPORT_SUB_AVG
    if ((String) getLocalParam("REPORT_SUB_AVG") != null) {
      return PTUtility.id_REPORT_SUB_AVG;
    }

    // REPORT_SUB_MAX
    if ((String) getLocalParam("REPORT_SUB_MAX") != null) {
      return PTUtility.id_REPORT_SUB_MAX;
    }

    // REPORT_SUB_MIN
    if ((String) getLocalParam("REPORT_SUB_MIN") != null) {
      return PTUtility.id_REPORT_SUB_MIN;
    }

    // REPORT_SUB_COUNT
    if ((String) getLocalParam("REPORT_SUB_COUNT") != null) {
      return PTUtility.id_REPORT_SUB_COUNT;
    }

    // REPORT_SUB_GROUP_COUNT
    if ((String) getLocalParam("REPORT_SUB_GROUP_COUNT") != null) {
      return PTUtility.id_REPORT_SUB_GROUP_COUNT;
    }

    // -1 sends doRun to its default branch, which reports an invalid report identifier.
    return -1;
  }


    /**
     * Builds the bulk-transition checkbox for the current item. The value is the HTML-escaped
     * status and cv joined by '|', e.g. status working and cv 42 give VALUE='working|42'. A label
     * of %status (any case) shows the escaped status after the box; any other label is appended as
     * written, without escaping.
     */
    private String reportCheckBox()
    {
        StringBuilder checkboxSB = new StringBuilder("");
        String checkboxLabel = (String) getLocalParam("REPORT_CHECKBOX");
        QueryItem item = (QueryItem) queryData;
        String statusAttr;
        // Change requests (object type 17) keep their state in "crstatus"
        switch (item.getParent().getQueryObjectType()) {
            case PTUtility.id_PROBLEM:
                statusAttr = "crstatus";
                break;
            default:
                statusAttr = "status";
                break;
        }
        String status = item.getOrCreateAttribute(statusAttr).getValue();
        checkboxSB.append("<INPUT TYPE=CHECKBOX NAME='bulkTrans' VALUE='");
        checkboxSB.append(htmlEscape(status));
        checkboxSB.append("|");
        checkboxSB.append(htmlEscape(String.valueOf(item.getCv())));
        checkboxSB.append("' OnClick='checkbox_onClick(this)'>");
        if (checkboxLabel != null) {
            if (checkboxLabel.equalsIgnoreCase("%status")) {
                checkboxSB.append(" ");
                checkboxSB.append(htmlEscape(status));
            } else {
                checkboxSB.append(" ");
                checkboxSB.append(checkboxLabel);
            }
        }
        return checkboxSB.toString();
    }

    /**
     * Replaces the five HTML-special characters with entities and returns null for null input;
     * e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String htmlEscape(String s)
    {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Link builder for reportAttrValue's AUTO_ATTR_* branches; a non-empty reportAttr gives a
     * chosen-report link, otherwise arguments reach GetModifyLink positionally: itemID becomes
     * modifyPopup, dbPath becomes attrName, cscmParam becomes rFormType, queryTimestampCheck
     * becomes hasTransition, queryRevCheck becomes hasAttachment, modifyAttr becomes objectSource
     * and baseLinkString becomes formattedValue.
     */
    private String GetALink(QueryItem node, String dbPath, String baseLinkString, String itemID, boolean queryTimestampCheck, boolean queryRevCheck, String modifyAttr, String cscmParam, String reportAttr)
    {
    	String makeLink = null;
        try {
            String pReportTargetFrame = null;
            String pReportLinkImage = null;
            String pReportImagePrompt = null;
            String sWindowOptions = null;
            String linkType = null;
            String gmcKey = null;
            String taskStatus = null;

            pReportTargetFrame = (String) getLocalParam("REPORT_TARGET_FRAME");
            pReportLinkImage = (String) getLocalParam("REPORT_LINK_IMAGE");
            pReportImagePrompt = (String) getLocalParam("REPORT_IMAGE_PROMPT");
            sWindowOptions = (String) getLocalParam("WINDOW_OPTIONS");
            linkType = (String) getLocalParam("REPORT_LINK_TYPE");

            // Page-level WINDOW_OPTIONS win; otherwise the user window options from the
            // configuration are used.
            if(sWindowOptions == null)
                sWindowOptions = ptDS.GetUserWindowOptions();

            // Only the three object types below get a key attribute; any other type records an
            // error and returns null before a link is built.
            int objectType = node.getParent().getQueryObjectType();
            switch(objectType){
                case PTUtility.id_PROBLEM: {
                    gmcKey = "problem_number";
                    taskStatus = "crstatus";
                    break;
                }
                case PTUtility.id_TASK: {
                    gmcKey = "task_number";
                    taskStatus = "status";
                    break;
                }
                case PTUtility.id_OBJECT: {
                    gmcKey = "cvid";
                    taskStatus = "status";
                    break;
                }
                default:{
                    log.info("PTReport: REPORT_ALLOW_MODIFY: Could not find correct report definition");
                    ptError.setReportError("Could not find Correct Report Definition");
                    return null;
                }

            }

            // An explicit chosen report replaces the modify or transition link with a link to that
            // report, using baseLinkString as the link text.
            if(reportAttr != null && reportAttr.length() > 0)
            {
                 makeLink = makeReportLink(reportAttr, baseLinkString, pReportTargetFrame, pReportLinkImage, pReportImagePrompt, sWindowOptions, linkType, objectType);
            }
            else
            {
                 makeLink = GetModifyLink(itemID, pReportTargetFrame, pReportLinkImage, pReportImagePrompt, gmcKey, taskStatus, dbPath, cscmParam, queryTimestampCheck, queryRevCheck, modifyAttr, sWindowOptions, baseLinkString, linkType);
            }

            // Either builder can set a fatal error instead of throwing; this adds link context to
            // the message.
            if (ptError.isFatalError() == true) {
                ptError.appendMessage("Failed to Parse the Report Attribute Link");
                return null;
            }
            return makeLink;
        }catch(Exception e){
            // Exceptions from the builders become a generic parsing error and the method falls
            // through to return null.
            log.info("PTReport: GetALink(): REPORT_AUTO_ATTR_VALUE: "+ e.getMessage());
            ptError.setReportError("Report Parsing Error: Contact Your Administrator");
        }
        return null;
    }


    /**
     * Builds the download link for an object's source. RTF output returns the bare URL wrapped by
     * ReportMgrRtf; HTML output returns an anchor that opens the URL in the related_obj window
     * with the configured file-download options. The image parameters decide whether the anchor
     * shows the link text or an image.
     */
    private String GetObjectSourceDetails(
            String attrName, String linkText, String attrValue,
            String pImagePrompt, String pModifyImage, String pModifyImageAlt, String pDbPath, String outputFormat,
            QueryItem node)
    {

    	QueryAttribute attribute = node.getAttribute("type");
    	// Directories and projects have no source to download
    	if(attribute != null && (attribute.getValue().equals("dir")||attribute.getValue().equals("project")))
    	{
    		return "&nbsp;";
    	}

        StringBuilder linkSB = new StringBuilder("");
        StringBuilder finalSB = new StringBuilder("");
        String pTitle = "TITLE=\"" + pImagePrompt + "\"";
        // RTF output uses rtfUrlEscape for role and user; the other values are URL-escaped the
        // same way in both formats.
        boolean toRtf = outputFormat != null && outputFormat.equalsIgnoreCase("RTF");

        linkSB.append(getServletUrl(true));
        linkSB.append("?");
        linkSB.append("ACTION_FLAG");
        linkSB.append("=object_show_form");
        linkSB.append("&");
        linkSB.append("TEMPLATE_FLAG");
        linkSB.append("=DownloadObject");
        linkSB.append("&");
        linkSB.append("RELATION_NAME");
        linkSB.append("=attachment");

        // Use CC database if running against CC server
        String useDb;
        // On a central server the link targets the central CR database; otherwise the database
        // passed in.
        if (ServiceLocator.getServerTypeService().isCentralServer())
            useDb = PTUtility.getSystemData().getCentralCrDatabase();
        else
            useDb = pDbPath;
        linkSB.append("&");
        linkSB.append("database");
        linkSB.append("=");
        // The path goes through StringUtils.convertChar with a backslash pattern and '|' before
        // URL escaping, as in the other link builders here.
        linkSB.append(PTUtility.urlEscape(StringUtils.convertChar(useDb, "\\\\", "|")));

        // from_db_path is the current report item's database, read from the queryData field rather
        // than the pDbPath argument.
        String fromDbPath = ((QueryItem) queryData).getDatabase();
        linkSB.append("&");
        linkSB.append("from_db_path");
        linkSB.append("=");
        linkSB.append(PTUtility.urlEscape(StringUtils.convertChar(fromDbPath, "\\\\", "|")));
        linkSB.append("&");
        linkSB.append("role");
        linkSB.append("=");
        if (toRtf)
            linkSB.append(PTUtility.rtfUrlEscape(role));
        else
            linkSB.append(PTUtility.urlEscape(role));
        linkSB.append("&");
        linkSB.append(attrName);
        linkSB.append("=");
        linkSB.append(PTUtility.urlEscape(attrValue));

        // context_database is added only when the user has one.
        if(userInfo.hasContextDatabase())
        {
            linkSB.append("&");
            linkSB.append("context_database");
            linkSB.append("=");
            linkSB.append(PTUtility.urlEscape(StringUtils.convertChar(userInfo.getContextDatabase(), "\\\\", "|")));
        }
        // The user parameter comes from userInfo and is escaped according to the output format.
        linkSB.append("&user=" + (toRtf ? PTUtility.rtfUrlEscape(userInfo.getUser()) : PTUtility.urlEscape(userInfo.getUser())));

        if (toRtf) {
            finalSB.append(linkSB);
        } else {
            // The URL appears both as HREF and inside window.open; the handler returns false, so a
            // script-enabled browser opens only the popup and does not also follow the HREF.
            finalSB.append("<A HREF=\"");
            finalSB.append(linkSB);
            finalSB.append("\" ");
            finalSB.append("ONCLICK=\"window.open('");
            finalSB.append(linkSB);
            finalSB.append("', '");
            finalSB.append("related_obj");
            finalSB.append("', '");
            finalSB.append(PTUtility.getSystemData().GetFileDownloadWindowOptions());
            finalSB.append("').focus(); return false;\" ");
            finalSB.append(pTitle);
            finalSB.append(">");
        }

        // Without an image, HTML gets the link text and closing tag while RTF adds nothing here,
        // because convertToRTF receives the link text separately; with an image the alt text is
        // pModifyImageAlt when given, else a fixed default.
        if(pModifyImage == null)
        {
            if(!toRtf)
            {
                finalSB.append(linkText);
                finalSB.append("</A>");
            }
        }
        else if(pModifyImageAlt == null)
        {
            finalSB.append("<IMG SRC=\"");
            finalSB.append(PTUtility.getPTImages());
            finalSB.append(pModifyImage);
            finalSB.append("\" BORDER=0 ALT=\"Download Object Source\">");
            finalSB.append("</A>");
        }
        else
        {
            finalSB.append("<IMG SRC=\"");
            finalSB.append(PTUtility.getPTImages());
            finalSB.append(pModifyImage);
            finalSB.append("\" BORDER=0 ALT=\"");
            finalSB.append(pModifyImageAlt);
            finalSB.append("\">");
            finalSB.append("</A>");

        }
        // When no image is given, the accumulated RTF text is just the URL, which convertToRTF
        // combines with the link text.
        if (toRtf)
            return ReportMgrRtf.convertToRTF( finalSB.toString(), linkText );
        else
            return finalSB.toString();
    }


    /**
     * Same construction as GetObjectSourceDetails but for attachments: the template flag is
     * DownloadAttachment, from_db_path comes from pDbPath instead of the current item, and no
     * directory or project check is made.
     */
    private String GetAttachDetails(String attrName, String linkText, String attrValue, String pImagePrompt,
            String pModifyImage, String pModifyImageAlt, String pDbPath, String outputFormat)
    {
        StringBuilder hrefSB = new StringBuilder("");
        StringBuilder finalSB = new StringBuilder("");
        String pTitle = "TITLE=\"" + pImagePrompt + "\"";
        boolean toRtf = outputFormat != null && outputFormat.equalsIgnoreCase("RTF");

        hrefSB.append(getServletUrl(true));
        hrefSB.append("?");
        hrefSB.append("ACTION_FLAG");
        hrefSB.append("=object_show_form");
        hrefSB.append("&");
        hrefSB.append("TEMPLATE_FLAG");
        hrefSB.append("=DownloadAttachment");
        hrefSB.append("&");
        hrefSB.append("RELATION_NAME");
        hrefSB.append("=attachment");

		// Use CC database if running against CC server
		String useDb;
		// As in the other builders, a central server redirects the database parameter to the
		// central CR database, while from_db_path below keeps the path passed in.
		if (ServiceLocator.getServerTypeService().isCentralServer())
			useDb = PTUtility.getSystemData().getCentralCrDatabase();
		else
			useDb = pDbPath;
        hrefSB.append("&");
        hrefSB.append("database");
        hrefSB.append("=");
        hrefSB.append(PTUtility.urlEscape(StringUtils.convertChar(useDb, "\\\\", "|")));
        hrefSB.append("&");
        hrefSB.append("from_db_path");
        hrefSB.append("=");
        hrefSB.append(PTUtility.urlEscape(StringUtils.convertChar(pDbPath, "\\\\", "|")));
        hrefSB.append("&");
        hrefSB.append("role");
        hrefSB.append("=");
        if (toRtf)
            hrefSB.append(PTUtility.rtfUrlEscape(role));
        else
            hrefSB.append(PTUtility.urlEscape(role));
        hrefSB.append("&");
        hrefSB.append(attrName);
        hrefSB.append("=");
        hrefSB.append(PTUtility.urlEscape(attrValue));

        if(userInfo.hasContextDatabase())
        {
            hrefSB.append("&");
            hrefSB.append("context_database");
            hrefSB.append("=");
            hrefSB.append(PTUtility.urlEscape(StringUtils.convertChar(userInfo.getContextDatabase(), "\\\\", "|")));
        }
        hrefSB.append("&user=" + (toRtf ? PTUtility.rtfUrlEscape(userInfo.getUser()) : PTUtility.urlEscape(userInfo.getUser())));

        // RTF gets the bare URL; HTML wraps it in an anchor that opens the related_obj window with
        // the configured file-download window options.
        if (toRtf) {
            finalSB.append(hrefSB);
        } else {
            finalSB.append("<A HREF=\"");
            finalSB.append(hrefSB);
            finalSB.append("\" ");
            finalSB.append("ONCLICK=\"window.open('");
            finalSB.append(hrefSB);
            finalSB.append("', '");
            finalSB.append("related_obj");
            finalSB.append("', '");
            finalSB.append(PTUtility.getSystemData().GetFileDownloadWindowOptions());
            finalSB.append("').focus(); return false;\" ");
            finalSB.append(pTitle);
            finalSB.append(">");
        }

        if(pModifyImage == null)
        {
            if(!toRtf) {
                finalSB.append(linkText);
                finalSB.append("</A>");
            }
        }
        else if(pModifyImageAlt == null)
        {
            finalSB.append("<IMG SRC=\"");
            finalSB.append(PTUtility.getPTImages());
            finalSB.append(pModifyImage);
            finalSB.append("\" BORDER=0 ALT=\"View Attachment\">");
            finalSB.append("</A>");
        }
        else
        {
            finalSB.append("<IMG SRC=\"");
            finalSB.append(PTUtility.getPTImages());
            finalSB.append(pModifyImage);
            finalSB.append("\" BORDER=0 ALT=\"");
            finalSB.append(pModifyImageAlt);
            finalSB.append("\">");
            finalSB.append("</A>");

        }
        if (toRtf) {
            return ReportMgrRtf.convertToRTF( finalSB.toString(), linkText );
        }
        return finalSB.toString();

    }

    /**
     * Builds the status transition link. A link is produced only when a template name is given and
     * the configured crstatus hyperlink setting is on; otherwise the link text is returned,
     * RTF-escaped for RTF output. The URL carries two key/value pairs, e.g.
     * problem_number=12&crstatus=working, and opens in pTargetFrame or a window named NoFrame.
     */
    private String GetTransDetails(String firstAttrName, String secondAttrName, String linkText,
            String firstAttrValue, String secondAttrValue, String templateName, String pTargetFrame,
            String pImagePrompt, String action, String pModifyImage, String pModifyImageAlt, String winOptions,
            String pDatabase, String outputFormat) {
        StringBuilder linkSB = new StringBuilder("");
        StringBuilder finalSB = new StringBuilder("");
        String targetFrame = "NoFrame";
        String pTitle = "TITLE=\"" + pImagePrompt + "\"";
        boolean toRtf = outputFormat != null && outputFormat.equalsIgnoreCase("RTF");

        //check on report hyperlinks to see if these should be turned on/off
        boolean standardReport = PTUtility.getSystemData().getCrstatusHyperlink();

        // templateName receives the modify popup template from GetDetails, and standardReport is
        // the global hyperlink switch; both are needed for a link.
        if (templateName != null && standardReport) {
        if (pTargetFrame != null)
            targetFrame = pTargetFrame;
        linkSB.append(getServletUrl(true));
        linkSB.append("?");
        linkSB.append("ACTION_FLAG");
        linkSB.append("=");
        linkSB.append(action);
        linkSB.append("&");
        linkSB.append("TEMPLATE_FLAG");
        linkSB.append("=");
        if (toRtf)
            linkSB.append(PTUtility.rtfUrlEscape(templateName));
        else
            linkSB.append(PTUtility.urlEscape(templateName));

        // Use CC database if running against CC server
        String useDb;
        if (ServiceLocator.getServerTypeService().isCentralServer())
        	useDb = PTUtility.getSystemData().getCentralCrDatabase();
        else
        	useDb = pDatabase;
        linkSB.append("&");
        linkSB.append("database");
        linkSB.append("=");
        linkSB.append(PTUtility.urlEscape(StringUtils.convertChar(useDb, "\\\\", "|")));
        linkSB.append("&");
        linkSB.append("role");
        linkSB.append("=");
        if (toRtf)
            linkSB.append(PTUtility.rtfUrlEscape(role));
        else
            linkSB.append(PTUtility.urlEscape(role));
        linkSB.append("&");
        // The first pair identifies the item and the second carries its current status, as
        // supplied by GetDetails.
        linkSB.append(firstAttrName);
        linkSB.append("=");
        linkSB.append(PTUtility.urlEscape(firstAttrValue));
        linkSB.append("&");
        linkSB.append(secondAttrName);
        linkSB.append("=");
        linkSB.append(PTUtility.urlEscape(secondAttrValue));

        if(userInfo.hasContextDatabase())
        {
            linkSB.append("&");
            linkSB.append("context_database");
            linkSB.append("=");
            linkSB.append(PTUtility.urlEscape(StringUtils.convertChar(userInfo.getContextDatabase(), "\\\\", "|")));
        }
        linkSB.append("&user=" + (toRtf ? PTUtility.rtfUrlEscape(userInfo.getUser()) : PTUtility.urlEscape(userInfo.getUser())));

        if (toRtf) {
            finalSB.append(linkSB);
        } else {
            finalSB.append("<A HREF=\"");
            finalSB.append(linkSB);
            finalSB.append("\" ");
            finalSB.append("ONCLICK=\"window.open('");
            finalSB.append(linkSB);
            finalSB.append("', '");
            finalSB.append(targetFrame);
            finalSB.append("', '");
            finalSB.append(winOptions);
            finalSB.append("').focus(); return false;\" ");
            finalSB.append(pTitle);
            finalSB.append(">");
        }

        if(pModifyImage == null)
        {
            if(!toRtf) {
                finalSB.append(linkText);
                finalSB.append("</A>");
            }
        }
        else if(pModifyImageAlt == null)
        {
            finalSB.append("<IMG SRC=\"");
            finalSB.append(PTUtility.getPTImages());
            finalSB.append(pModifyImage);
            finalSB.append("\" BORDER=0 ALT=\"View results\">");
            finalSB.append("</A>");
        }
        else
        {
            finalSB.append("<IMG SRC=\"");
            finalSB.append(PTUtility.getPTImages());
            finalSB.append(pModifyImage);
            finalSB.append("\" BORDER=0 ALT=\"");
            finalSB.append(pModifyImageAlt);
            finalSB.append("\">");
            finalSB.append("</A>");

        }
    }
    else {
        // Hyperlinks disabled or no template: plain text only.
        if (toRtf)
            finalSB.append(PTUtility.rtfUrlEscape( linkText));
        else
            finalSB.append(linkText);
    }
        // RTF field conversion happens only when hyperlinks are enabled; with them disabled the
        // RTF-escaped text is returned directly.
        if (toRtf && standardReport)
            return ReportMgrRtf.convertToRTF( finalSB.toString(), linkText );
        else
            return finalSB.toString();
    }


    /**
     * Returns the configured label for a database path, or the path itself when the database
     * provider does not know it.
     */
    private static String getDatabaseLabel(String database)
    {
        DatabaseEntry dbe = ServiceLocator.databaseInfoProvider().getDatabase(database);
    	if(dbe == null)
    		return database;
        return dbe.getLabel();
    }

    /**
     * Builds the standard modify link; the URL gets database, role, key value, user and, for tasks
     * and objects, from_db_path, and objects also a displayname. HTML text may carry a database
     * label for merged queries unless this is a central-server problem report, and tasks and
     * objects get the CM menu link with cscmParam as the cvid; without a template the text is
     * returned unlinked.
     */
    private String getAttrDetails(String attrName, String linkText, String attrValue, String templateName,
            String pTargetFrame, String pModifyImagePrompt, String action, String pModifyImage,
            String pModifyImageAlt, String winOptions, String pDbPath, String outputFormat,
            boolean showDbLabel, int fieldType, String cscmParam) {

        StringBuilder linkSB = new StringBuilder("");
        StringBuilder finalSB = new StringBuilder("");
        String targetFrame = "NoFrame";
        String pTitle = "TITLE=\"" + pModifyImagePrompt + "\"";

        /*
        * Multi-Site support: central defect reports get no database label.
		*/
    	boolean isCentralReport = ServiceLocator.getServerTypeService().isCentralServer() && fieldType == PTUtility.id_PROBLEM;
        // RTF is chosen by the output format argument, which callers take from REPORT_LINK_TYPE.
        boolean toRtf = outputFormat != null && outputFormat.equalsIgnoreCase("RTF");

        if (templateName != null)
        {
        	if (pTargetFrame != null)
        		targetFrame = pTargetFrame;
        	linkSB.append(getServletUrl(true));
        	linkSB.append("?");
        	linkSB.append("ACTION_FLAG");
        	linkSB.append("=");
        	linkSB.append(action);
        	linkSB.append("&");
        	linkSB.append("TEMPLATE_FLAG");
        	linkSB.append("=");
      		if (toRtf)
		 		linkSB.append(PTUtility.rtfUrlEscape(templateName));
		 	else
         		linkSB.append(PTUtility.urlEscape(templateName));

        	// use central tables when running against a central server
        	String useDb = null;
        	// Central servers put the central CR database into the database parameter;
        	// from_db_path below still carries pDbPath.
        	if (ServiceLocator.getServerTypeService().isCentralServer())
        	{
        		useDb = PTUtility.getSystemData().getCentralCrDatabase();
        	}
        	else
        		useDb = pDbPath;

			linkSB.append("&");
			linkSB.append("database");
			linkSB.append("=");
			linkSB.append(PTUtility.urlEscape(
			   StringUtils.convertChar(useDb, "\\\\", "|")));

            // Tasks and objects pass the originating database path in addition to the target
            // database.
            if( fieldType == PTUtility.id_TASK || fieldType == PTUtility.id_OBJECT )
            {
                linkSB.append("&");
				linkSB.append("from_db_path");
				linkSB.append("=");
				linkSB.append(PTUtility.urlEscape(
				   StringUtils.convertChar(pDbPath, "\\\\", "|")));
            }

            linkSB.append("&");
			linkSB.append("role");
			linkSB.append("=");
		 	if (toRtf)
		 		linkSB.append(PTUtility.rtfUrlEscape( role));
		 	else
         		linkSB.append(PTUtility.urlEscape( role));

            linkSB.append("&");
			linkSB.append(attrName);
			linkSB.append("=");
			linkSB.append(PTUtility.urlEscape(attrValue));

            // displayname is taken from the current item, preferring displayname over
            // doors_object_path, and omitted when neither attribute exists.
            if( fieldType == PTUtility.id_OBJECT )
            {
            	if(((QueryItem) queryData).getAttribute("displayname") != null)
            	{
            		linkSB.append("&displayname=");
            		linkSB.append(PTUtility.urlEscape(((QueryItem) queryData).getAttribute("displayname").getValue()));
            	}
            	else if(((QueryItem) queryData).getAttribute("doors_object_path") != null)
            	{
            		linkSB.append("&displayname=");
            		linkSB.append(PTUtility.urlEscape(((QueryItem) queryData).getAttribute("doors_object_path").getValue()));
            	}
            }

            if(userInfo.hasContextDatabase())
            {
            	linkSB.append("&");
            	linkSB.append("context_database");
            	linkSB.append("=");
            	linkSB.append(PTUtility.urlEscape(StringUtils.convertChar(userInfo.getContextDatabase(), "\\\\", "|")));

            }
			// This builder takes the user parameter from the user field filled from the global
			// params, while the other builders use userInfo.getUser().
			linkSB.append("&");
			linkSB.append("user");
			linkSB.append("=");
			if (toRtf)
				linkSB.append(PTUtility.rtfUrlEscape(user));
			else
				linkSB.append(PTUtility.urlEscape(user));

        if (toRtf) {
        	finalSB.append(linkSB);
        }
        else { // html report
        	finalSB.append("<A HREF=\"");
        	finalSB.append(linkSB);
        	finalSB.append("\" ");
        	finalSB.append("ONCLICK=\"window.open('");
        	finalSB.append(linkSB);
        	finalSB.append("', '");
        	finalSB.append(targetFrame);
        	finalSB.append("', '");
        	finalSB.append(winOptions);
        	finalSB.append("').focus(); return false;\" ");

        	finalSB.append(pTitle);
        	finalSB.append(">");

        }
        	// Image links use pModifyImageAlt as alt text, or View results when none is given; the
        	// database label is added only to text links.
        	if(pModifyImage == null)
        	{
        		if(!toRtf) {
        			finalSB.append(linkText);

        			//Add database label...
        			if (showDbLabel && !isCentralReport) {
        				// The label is formatted through resource java0608 with the database label
        				// as argument and placed inside the anchor after the link text.
        				finalSB.append(" ");
        				String dbLabelSpec = PTUtility.getSystemData().getResourceString("java0608",
        						getDatabaseLabel(pDbPath));
        				finalSB.append(dbLabelSpec);
        			}

        			finalSB.append("</A>");
        		}
        	}
        	else if(pModifyImageAlt == null)
        	{
        		finalSB.append("<IMG SRC=\"");
        		finalSB.append(PTUtility.getPTImages());
        		finalSB.append(pModifyImage);
        		finalSB.append("\" BORDER=0 ALT=\"View results\">");
        		finalSB.append("</A>");
        	}
        	else
        	{
        		finalSB.append("<IMG SRC=\"");
        		finalSB.append(PTUtility.getPTImages());
        		finalSB.append(pModifyImage);
        		finalSB.append("\" BORDER=0 ALT=\"");
        		finalSB.append(pModifyImageAlt);
        		finalSB.append("\">");
        		finalSB.append("</A>");

        	}

        } else {

        	// Without a template the text and optional label are emitted unlinked, for HTML and
        	// RTF alike.
        	finalSB.append(linkText);
        	//Add database label...
        	if (showDbLabel && !isCentralReport) {
        		finalSB.append(" ");
        		String dbLabelSpec = PTUtility.getSystemData().getResourceString("java0608",
        				getDatabaseLabel(pDbPath));
        		finalSB.append(dbLabelSpec);
        	}

        }

        // HTML returns here, after the CM menu link for tasks and objects; createCSCMLink yields
        // an empty string when the menu is suppressed or the user cannot display it.
        if(!toRtf)
        {
        	if (fieldType == PTUtility.id_TASK)
        		finalSB.append(createCSCMLink(cscmParam, pDbPath, false));
        	else if (fieldType == PTUtility.id_OBJECT)
        		finalSB.append(createCSCMLink(cscmParam, pDbPath, true));
            return finalSB.toString();
        }
        // RTF display text gets the database label whenever this is not a central-server problem
        // report, independent of showDbLabel.
        StringBuilder sbValue = new StringBuilder(linkText);
	 	if (!isCentralReport) {
	 		sbValue.append(" ").append(PTUtility.getSystemData().getResourceString("java0608", getDatabaseLabel(pDbPath)));
	 	}
		return ReportMgrRtf.convertToRTF( finalSB.toString(), sbValue.toString() );
    }

    /**
     * Returns the absolute web URL (ptWeb true) or action URL; when generated links are set to
     * relative and the report format is not HTML, it returns the base URL plus the relative path
     * instead. That check casts the queryData field to QueryItem, so relative links need a
     * per-item context.
     */
    private String getServletUrl(boolean ptWeb) {
        String servletUrl =
            ptWeb?PTUtility.getPTweb():PTUtility.getPTaction();
        String generatedLinks =
            PTUtility.getSystemData().GetGeneratedLinks();
        if ("relative".equalsIgnoreCase(generatedLinks)) {
            String ptOutputFormat =
                ((QueryItem)queryData).getParent().getReportFormat();
            if (!"HTML".equalsIgnoreCase(ptOutputFormat)) {
                servletUrl = PTUtility.getBaseUrl() + (ptWeb?PTUtility.getRelativePTweb():
                        PTUtility.getRelativePTAction());
            }
        }
        return servletUrl;
    }



    // generate link to modify task or object
    private String GetALink(QueryItem queryItem, String attrName, String formattedValue) {
        // Link builder for REPORT_ALLOW_MODIFY. Presence of REPORT_TRANSITION or
        // REPORT_VIEW_ATTACHMENT selects a transition or attachment link, the object type picks
        // the key and status attributes, and a non-empty CHOSEN_REPORT replaces the modify link
        // with a report link.
        String result = null;

        try {
    		String modifyPopup = (String)getLocalParam("REPORT_MODIFY_POPUP");

            // these are used for the 'Status Change' attribute link
            boolean hasTransition = false;
            boolean hasAttachment = false;

            // Only presence matters for these two flags; their values are ignored.
            if(getLocalParam("REPORT_TRANSITION") != null) {
                hasTransition = true;
            }
            if(getLocalParam("REPORT_VIEW_ATTACHMENT") != null) {
                hasAttachment = true;
            }

            // The object source param is treated as a resource key: when the lookup yields text it
            // replaces the key, otherwise the value is used as written.
            String objectSource = (String)getLocalParam("REPORT_VIEW_OBJECT_SOURCE");
            if (objectSource != null && !objectSource.equals("")) {
                String temp = PTUtility.getSystemData().getResourceString(objectSource);
                if (temp != null && !temp.equals("")) {
                    objectSource = temp;
                }
            }

            // link-targeting parameters
            String linkTargetFrame = null;
            String linkTargetWindow = null;
            String linkTargetLink = null;
            linkTargetFrame = (String)getLocalParam("REPORT_TARGET_FRAME");

            // alternate link image parameters
            String linkImage = (String)getLocalParam("REPORT_LINK_IMAGE");
            String imagePrompt = (String)getLocalParam("REPORT_IMAGE_PROMPT");

            // user_window_options parameter
            String windowOptions = (String)getLocalParam("WINDOW_OPTIONS");

            // available prereport linking
            String chosenReport = (String)getLocalParam("CHOSEN_REPORT");
            
            // REPORT_LINK_TYPE of RTF makes makeReportLink return an RTF field and the detail
            // builders produce RTF output.
            String linkType = (String)getLocalParam("REPORT_LINK_TYPE");

            // Get the correct report definition if using correct key attribute.
            int objectType = queryItem.getParent().getQueryObjectType();
            
            String keyAttr;
            String keyAttrForStatus;

            // Unknown object types record an error and return null before any link is built.
            switch (objectType) {
            case PTUtility.id_PROBLEM:
                keyAttr          = "problem_number";
                keyAttrForStatus = "crstatus";
                break;

            case PTUtility.id_TASK:
                keyAttr          = "task_number";
                keyAttrForStatus = "status";
                break;

            case PTUtility.id_OBJECT:
                keyAttr          = "cvid";
                keyAttrForStatus = "status";
                break;

            default:
                log.info("PTReport: REPORT_ALLOW_MODIFY: " + "Could not find correct report definition");
                ptError.setReportError("Could not find Correct Report Definition");
                return null;
            }
            // If user window options not set from command-line then get them from config file
            if (windowOptions == null) {
                // Page-level WINDOW_OPTIONS override the configured user window options.
                windowOptions = ptDS.GetUserWindowOptions();
            }

            // The form type becomes the link's ACTION_FLAG; frameset_form is the default.
            String rFormType = (String)getLocalParam("REPORT_FORM_TYPE"); // possible values, null, default_form, frameset_form
            if(rFormType == null) {
                rFormType = "frameset_form";
            }

            String tempTargetLink = null;

            // A chosen report takes precedence over the modify, transition, attachment and source
            // links.
            if(chosenReport != null && chosenReport.length() > 0) {
                result = makeReportLink(chosenReport, formattedValue, linkTargetFrame, linkImage, imagePrompt, windowOptions, linkType, objectType);
            } else {
                result = GetModifyLink(modifyPopup, linkTargetFrame, linkImage, imagePrompt, keyAttr, keyAttrForStatus, attrName, rFormType, hasTransition, hasAttachment, objectSource, windowOptions, formattedValue, linkType);
            }

            // A builder may record a fatal error without throwing; the message is extended and
            // null returned.
            if(ptError.isFatalError()) {
                ptError.appendMessage("Failed to Parse the Report Attribute Link");
                return null;
            }
        } catch(Exception e) {
            log.info("PTReport: REPORT_ALLOW_MODIFY: " + e.getMessage());
            ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
        return result;
    }

    /**
     * Builds a link to a chosen detail report for the current item. RTF link types return an RTF
     * field around the RTF URL. Otherwise an anchor opens the report URL in a named window, e.g.
     * target REPORT_UNIQUE with cvid 105 opens a window named 105, so each item gets its own
     * window; tasks and objects also get the CM menu link.
     */
    private String makeReportLink(String chosenReport, String linkText, String linkTarget, String linkImage, String imagePrompt, String windowOptions, String linkType, int objectType) {
        boolean isRTFreport = linkType != null && linkType.equalsIgnoreCase("RTF");
        
        if(isRTFreport){
          return  ReportMgrRtf.convertToRTF(getRTFReportURL(chosenReport), linkText);
        }
        
        StringBuilder sb = null;
        String target = "NoFrame";
        // The tooltip names the item's database label and, when set, where the item can be
        // modified.
        String mouseOverText = createMouseOverText(((QueryItem)queryData).getDatabase(), ((QueryItem)queryData).getModifiableIn());
        String titleTag = new StringBuilder("TITLE=\"").append(mouseOverText).append("\"").toString();
        //get cvid using the following method, so it'll work for group queries without cvid
        String cvid = ((QueryItem) queryData).getOrCreateAttribute("cvid").getValue();
        String reportURL = getReportURL(chosenReport);

        // An empty or missing cvid value falls back to the item's numeric cv.
        if (null == cvid || "".equals(cvid))
        	cvid = String.valueOf(((QueryItem) queryData).getCv());
        String databasePath = ((QueryItem)queryData).getDatabase();

        
        // set target frame
        if (linkTarget != null) target = linkTarget;
        if (target.equals("REPORT_UNIQUE")) target = cvid;
        sb = new StringBuilder();

        if (isRTFreport) {
            sb.append(reportURL);
        }else{
            sb.append("<A HREF=\"");
            sb.append(reportURL);
            sb.append("\" ");
            sb.append("ONCLICK=\"window.open('");
            sb.append(reportURL);
            sb.append("', '");
            // Window name and options are JS-escaped first and HTML-escaped second, because they
            // sit in a JS string inside an HTML attribute; e.g. O'Neil becomes O\'Neil and then
            // O\&#39;Neil, which the browser decodes to O\'Neil before the script reads O'Neil.
            sb.append(escapeHtmlAttr(escapeJsString(target)));
            sb.append("', '");
            sb.append(escapeHtmlAttr(escapeJsString(windowOptions)));
            sb.append("').focus(); return false;\" ");
            sb.append(titleTag);
            sb.append(">");
        }

        // set image or report name
        if(linkImage == null) {
            // Link text is inserted as given; reportAllowModify HTML-escapes it beforehand for
            // non-RTF output.
            sb.append(linkText);
            sb.append("</A>");
        } else {	
            // Image links escape the image name and prompt, and default the alt text to View
            // results.
            sb.append("<IMG SRC=\"");
            sb.append(PTUtility.getPTImages());
            sb.append(escapeHtmlAttr(linkImage));
            sb.append("\" BORDER=0 ALT=\"");
            if(imagePrompt == null) {
                sb.append("View results\"></A>"); // default alt text
            } else {
                sb.append(escapeHtmlAttr(imagePrompt));
                sb.append("\"></A>");
            }
        }
        // The CM menu argument is the cvid, or the numeric cv when the cvid value was empty.
        if (objectType == PTUtility.id_TASK) {
        	sb.append(createCSCMLink(cvid, databasePath, false));
        } else if (objectType == PTUtility.id_OBJECT) {
        	sb.append(createCSCMLink(cvid, databasePath, true));
        }

        return sb.toString();
    }

    /**
     * Escapes the five HTML-special characters for attribute values; unlike htmlEscape, a null
     * input becomes the text null through String.valueOf.
     */
    private static String escapeHtmlAttr(String value) {
        String str = String.valueOf(value);
        StringBuilder out = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Escapes the characters that would end or break a quoted JS string literal: backslash, both
     * quote kinds, CR and LF; null becomes the text null.
     */
    private static String escapeJsString(String value) {
        String str = String.valueOf(value);
        StringBuilder out = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '\'': out.append("\\'"); break;
                case '"': out.append("\\\""); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Returns the CM integration menu anchor, or an empty string when the page sets NO_CM_MENU or
     * the user may not display the applet; the menu handler receives the object or task menu, the
     * user's database, the cvid and the item's database.
     */
    private String createCSCMLink (String cvid, String databaseName, boolean isObject) {
    	if(this.getLocalParams().containsKey("NO_CM_MENU"))
        	return "";
    	StringBuilder sb = new StringBuilder();
    	if (PTUtility.canDisplayApplet(userInfo)) {
        	sb.append("<A HREF='' ONCLICK='return false' ONMOUSEOVER='DropDownMenu(this, event,");
        	if (isObject) {
        		sb.append("objectMenu,");
        	} else {
        		sb.append("taskMenu,");
        	}
        	// replaceAll takes regex arguments: the pattern matches one backslash and the
        	// replacement writes two, so a path such as srv\db becomes srv\\db and reads back as
        	// srv\db inside the quoted JS argument.
        	String fixedDatabaseName = databaseName.replaceAll("\\\\", "\\\\\\\\");
        	String fixedUserDatabase = userInfo.getDatabase().replaceAll("\\\\", "\\\\\\\\");
        	sb.append("\"" + fixedUserDatabase + "\",");
        	// The cvid goes in unquoted, unlike the two database arguments.
        	sb.append(cvid + ",");
        	sb.append("\"" + fixedDatabaseName + "\"");
        	sb.append(")' ONMOUSEOUT='DelayHideMenu()'> <IMG SRC='");
        	sb.append(PTUtility.getPTImages() + "integrationMenu.gif' BORDER=0 VALIGN=middle></A>");
    	}
    	return sb.toString();

    }

    
    /**
     * Renders a single-attribute chart. Empty results yield an empty string; the chart style is
     * the value of the REPORT_CHART or REPORT_GROUP_CHART tag, and any exception from parsing
     * sizes or building the chart becomes a generic report error with null output.
     */
    private String reportCharting(boolean isGroup) {
        String chartResult = "";
        try {
            if(ptError.isEmptyResults()) {
                return "";
            }

            String title = (String)getLocalParam("REPORT_CHART_TITLE");
            String chartType = (String)getLocalParam("REPORT_CHART_ON");
            String param1 = (String)getLocalParam("REPORT_CHART_HEIGHT");
            String param2 = (String)getLocalParam("REPORT_CHART_WIDTH");

            String chartTemplate = null;
            if(isGroup)
                chartTemplate = (String)getLocalParam("REPORT_GROUP_CHART");
            else
                chartTemplate = (String)getLocalParam("REPORT_CHART");

            // parseChartTemplate fills the chart dataset on the query data before drawing and
            // records its own errors, which are detected just below.
            chartResult = parseChartTemplate(title, chartType, param1, param2, chartTemplate, isGroup);

            if(ptError.isFatalError()) {
                if(isGroup)
                    ptError.appendMessage("Failed to Parse the Report Group Chart");
                else
                    ptError.appendMessage("Failed to Parse the Report Chart");
                return null;
            }
        } catch(Exception e) {
            if(isGroup)
                log.info("PTReport: REPORT_GROUP_CHART: " + e.getMessage());
            else
                log.info("PTReport: REPORT_CHART: " + e.getMessage());
            ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
        return chartResult;
    }
    private String reportDualAttrChart(boolean isGroup) {
        try {
            // An empty result set produces a fixed English message as the chart output rather than
            // an error.
            if(((QueryData)queryData).size() == 0) {
                return "The query results were empty.";
            }

            //chart type: stacked area, stacked horizontal/vertical bar, line, etc.
            String chartType;
            if (isGroup) {
                chartType = (String)getLocalParam("REPORT_GROUP_DUAL_ATTR_CHART");
            } else {
                chartType = (String)getLocalParam("REPORT_DUAL_ATTR_CHART");
            }

            //first attribute for dual attribute report
            String attr1 = (String)getLocalParam("REPORT_ATTR_1");

            //second attribute for dual attribute report
            String attr2 = (String)getLocalParam("REPORT_ATTR_2");

            String chartTitle = (String)getLocalParam("REPORT_CHART_TITLE");
            String height = (String)getLocalParam("REPORT_CHART_HEIGHT");
            String width = (String)getLocalParam("REPORT_CHART_WIDTH");
            int dimHeight = 0;
            int dimWidth = 0;
            // Missing sizes are passed to ChartProvider as 0; a non-numeric size throws
            // NumberFormatException, which the catch below reports as a chart failure.
            if (height != null) {
            	dimHeight = Integer.parseInt(height);
            }
            if (width != null) {
            	dimWidth = Integer.parseInt(width);
            }

            ChartProvider chartCreator = new ChartProvider(userInfo, chartTitle, dimHeight, dimWidth);
            ChartDataset chartData;

            // The dataset pairs the two attributes, with the configured undefined-chart label
            // passed in, and isGroup selects group data.
            chartData = ((QueryData)queryData).processDualAttrChartData(attr1, attr2, ptDS.GetChartUndefinedLabel(), isGroup);
            
            // Chart types are matched case-insensitively; an unknown type throws, and the catch
            // turns it into a chart error with null output.
            if(chartType.equalsIgnoreCase("REPORT_STACKED_AREA_CHART")) {
                return chartCreator.createStackedAreaChart(chartData, true);
            } else if(chartType.equalsIgnoreCase("REPORT_STACKED_BAR_CHART")) {
                return chartCreator.createStackedBarChart(chartData, true);
            } else if(chartType.equalsIgnoreCase("REPORT_LINE_CHART")) {
                return chartCreator.createLineChart(chartData, true);
            } else if (chartType.equalsIgnoreCase("REPORT_VBAR_CHART")) {
                return chartCreator.createBarChart(chartData, false, true);
            } else if (chartType.equalsIgnoreCase("REPORT_HBAR_CHART")) {
                return chartCreator.createBarChart(chartData, true, true);
            } else {
                throw new IllegalArgumentException("Invalid chart type: " + chartType);
            }

        } catch(Exception e) {
            log.info("PTReport: " + (isGroup ? "REPORT_GROUP_DUAL_ATTR_CHART" : "REPORT_DUAL_ATTR_CHART") + ": " + e.getMessage());
            log.error(e);
            ptError.setReportError("Failed to create chart: Contact Your Administrator");
            return null;
        }
    }

    /**
     * Builds the URL of a chosen detail report for the current item: the action is problemreport,
     * taskreport or objectreport by object type, followed by database, role, CHOSEN_REPORT,
     * REPORT_TITLE and the key attribute value. Unknown object types return # instead of a URL.
     */
    private String getReportURL(String chosenReport) {
        QueryItem queryItem = (QueryItem)this.queryData;

        String queryType;
        String keyAttr = null;
        String keyValue = null;
        String linkTitle= null;
    	// A page-supplied REPORT_TITLE overrides the per-type default title.
    	linkTitle = (String) getLocalParam("REPORT_TITLE");
        // build entire URL manually
        StringBuilder sb = new StringBuilder();
        int objectType = queryItem.getParent().getQueryObjectType();
        
        switch(objectType) {
        	case PTUtility.id_PROBLEM:
        	    queryType = "problemreport";
                keyAttr = "problem_number";
                keyValue = queryItem.getOrCreateAttribute(keyAttr).getValue();
        		if (linkTitle == null)
        			linkTitle = "CR Detail Report";
        	    break;
        	case PTUtility.id_TASK:
        	    queryType = "taskreport";
                keyAttr = "task_number";
                keyValue = queryItem.getOrCreateAttribute(keyAttr).getValue();
        		if (linkTitle == null)
        			linkTitle = "Task Detail Report";
        	    break;
        	case PTUtility.id_OBJECT:
        	    queryType = "objectreport";
        	    keyAttr = "cvid";
        	    keyValue = queryItem.getOrCreateAttribute(keyAttr).getValue();
            	// Objects with an empty cvid value fall back to the numeric cv, as in
            	// makeReportLink.
            	if ("".equals(keyValue)) keyValue = String.valueOf(queryItem.getCv());
        		if (linkTitle == null)
        			linkTitle = "Object Detail Report";
        		break;
        	default:
        		log.info("Invalid object type for report link: "+queryItem.getParent().getQueryObjectType());
        		return "#";
        }

        // The database is taken from the parent item of the key attribute.
        String database = queryItem.getOrCreateAttribute(keyAttr).getParent().getDatabase();

        sb.append(getServletUrl(false));
        sb.append("?");
        sb.append("ACTION_FLAG");
        sb.append("=");
        sb.append(queryType);

        String centralCrDatabase;
        if (ServiceLocator.getServerTypeService().isCentralServer()) {
            centralCrDatabase = PTUtility.getSystemData().getCentralCrDatabase();
        } else {
            centralCrDatabase = database;
        }
        sb.append("&");
        sb.append("database");
        sb.append("=");
        sb.append(PTUtility.urlEscape(StringUtils.convertChar(centralCrDatabase, "\\\\", "|")));
        // Tasks and objects also pass the item's own database as QUERY_DBS and from_db_path, which
        // stay unchanged on central servers.
        if (objectType == PTUtility.id_TASK || objectType == PTUtility.id_OBJECT){
        	sb.append("&");
            sb.append("QUERY_DBS");
        	sb.append("=");
        	sb.append(PTUtility.urlEscape(StringUtils.convertChar(database, "\\\\", "|")));
        	
        	sb.append("&");
            sb.append("from_db_path");
        	sb.append("=");
        	sb.append(PTUtility.urlEscape(StringUtils.convertChar(database, "\\\\", "|")));        	
        }
        sb.append("&");
        sb.append("role");
        sb.append("=");
        sb.append(PTUtility.urlEscape(role));
        sb.append("&");
        sb.append("CHOSEN_REPORT");
        sb.append("=");
        sb.append(PTUtility.urlEscape(chosenReport));
        sb.append("&");
        sb.append("REPORT_TITLE");
        sb.append("=");
        sb.append(PTUtility.urlEscape(linkTitle));
        sb.append("&");
        sb.append(keyAttr);
        sb.append("=");
        sb.append(PTUtility.urlEscape(keyValue));
        
        
        
        if (userInfo.hasContextDatabase()) {
            sb.append("&");
            sb.append("context_database");
            sb.append("=");
            sb.append(PTUtility.urlEscape(StringUtils.convertChar(userInfo.getContextDatabase(), "\\\\", "|")));
        }
        // Every value in this URL uses urlEscape, unlike the RTF variant below.
        sb.append("&user=" + PTUtility.urlEscape(userInfo.getUser()));
        return sb.toString();
    }
    
    /**
     * RTF variant of getReportURL: role, report name and title use rtfUrlEscape, the key value
     * uses urlEscape, and no QUERY_DBS, from_db_path, context database or user parameters are
     * added; object keys do not fall back to the numeric cv.
     */
    private String getRTFReportURL(String chosenReport) {
        QueryItem queryItem = (QueryItem)this.queryData;
        String queryType = null;
        String keyAttr =null;
        String linkTitle= null;
        linkTitle = (String) getLocalParam("REPORT_TITLE");

        StringBuilder sb = new StringBuilder();
        
        switch(queryItem.getParent().getQueryObjectType()) {
        	case PTUtility.id_PROBLEM:
        	    queryType = "problemreport";
                keyAttr = "problem_number";
        		if (linkTitle == null)
        			linkTitle = "CR Detail Report";
        	    break;
        	case PTUtility.id_TASK:
        	    queryType = "taskreport";
                keyAttr = "task_number";
        		if (linkTitle == null)
        			linkTitle = "Task Detail Report";
        	    break;
        	case PTUtility.id_OBJECT:
        	    queryType = "objectreport";
        	    keyAttr = "cvid";
        		if (linkTitle == null)
        			linkTitle = "Object Detail Report";
        		break;
        	default:
        }
        String database = queryItem.getOrCreateAttribute(keyAttr).getDatabase();

        sb.append(getServletUrl(false));
        sb.append("?");
        sb.append("ACTION_FLAG");
        sb.append("=");
        sb.append(queryType);

        // On central servers the central CR database replaces the item database.
        if (ServiceLocator.getServerTypeService().isCentralServer()) {
            database = PTUtility.getSystemData().getCentralCrDatabase();
        } 
        
        sb.append("&");
        sb.append("database");
        sb.append("=");
        sb.append(PTUtility.urlEscape(StringUtils.convertChar(database, "\\\\", "|")));

        sb.append("&");
        sb.append("role");
        sb.append("=");
        sb.append(PTUtility.rtfUrlEscape(role));
        sb.append("&");
        sb.append("CHOSEN_REPORT");
        sb.append("=");
        sb.append(PTUtility.rtfUrlEscape(chosenReport));
        sb.append("&");
        sb.append("REPORT_TITLE");
        sb.append("=");
        sb.append(PTUtility.rtfUrlEscape(linkTitle));
        sb.append("&");
        sb.append(keyAttr);
        sb.append("=");
        String keyValue = queryItem.getOrCreateAttribute(keyAttr).getValue();
        sb.append(PTUtility.urlEscape(keyValue));

        return sb.toString();
    }

    /**
     * Thin wrapper around GetDetails that adds link context to fatal errors and turns exceptions
     * into a template error.
     */
    private String GetModifyLink(String modifyPopup, String linkTargetFrame, String linkImage, String imagePrompt,
                        String keyAttr, String keyAttrForStatus, String attrName, String rFormType, boolean hasTransition,
                        boolean hasAttachment, String objectSource, String windowOptions, String formattedValue, String linkType) {

        String result = null;

        try {
            result = GetDetails(modifyPopup, linkTargetFrame, linkImage, imagePrompt, keyAttr, keyAttrForStatus, attrName, rFormType, hasTransition, hasAttachment, objectSource, (QueryItem)queryData, windowOptions, formattedValue, linkType);
            if(ptError.isFatalError()) {
                ptError.appendMessage("Failed to Parse the Report Attribute Link");
                return null;
            }
        } catch(Exception e) {
            log.info("PTReport: GetModifyLink: " + e.getMessage());
            ptError.setReportError("Failed to Parse Attribute Template");
            return null;
        }
        return result;
    }

    /**
     * Chooses the link kind in a fixed priority: attachment link, then object source link, then
     * transition link, then the plain modify link. Date attributes are reformatted with
     * REPORT_DATE_FORMAT first; any failure there keeps the caller's formatted value.
     */
    private String GetDetails(String modifyPopup, String linkTargetFrame, String linkImage, String imagePrompt, 
                        String key_attr, String keyAttrForStatus, String attrName, String rformType, boolean hasTransition, 
                        boolean hasAttachment, String objectSource, QueryItem queryItem, String windowOptions, String formattedValue, String linkType) {
        try {
            String attrValue = formattedValue;
            String targetLink;
            String userLinkTarget = (String)getGlobalParam("user_report_link_target");
            // Every link built here uses the database reported by the key attribute.
            String database = queryItem.getOrCreateAttribute(key_attr).getDatabase();
            
            try {
                if (ptDS.getAttributeEntry(attrName).webTypeEquals("CCM_DATE")) {
                    attrValue = queryItem.getOrCreateAttribute(attrName).getReportFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT"));
                }
            } catch (Exception e) {			
            	attrValue = formattedValue; // failing gracefully here, this shouldn't be an error
            }
            // Attachment links use the key attribute value as the identifier and resource alt00195
            // as the hover text.
            if (hasAttachment) {
                return GetAttachDetails(key_attr, attrValue, queryItem.getOrCreateAttribute(key_attr).getValue(), PTUtility.getSystemData().getResourceString("alt00195"), linkImage, imagePrompt, database, linkType);
            }
            if (objectSource != null) {
                String tempCVID = queryItem.getOrCreateAttribute(key_attr).getValue();
                // Empty cvid values fall back to the numeric cv.
                if (tempCVID.length() == 0) {
                    tempCVID = "" + queryItem.getCv();
                }
                return GetObjectSourceDetails(key_attr, objectSource, tempCVID, PTUtility.getSystemData().getResourceString("alt00196"), linkImage, imagePrompt, database, linkType, queryItem);
            }
            
            if (hasTransition) {
            	// When user_report_link_target is false the target is a JS expression fragment
            	// spliced into the quoted window name: for cv 42 the name becomes _self when the
            	// report is the top window and 42 otherwise. Any other setting names the window
            	// after the cv directly.
            	targetLink = ((("false".equals(userLinkTarget)) ?
            			("' + (top == self ? '_self' : '" + queryItem.getCv() + "') + '") :
            				("" + queryItem.getCv())));
                return GetTransDetails(key_attr, keyAttrForStatus, attrValue, queryItem.getOrCreateAttribute(key_attr).getValue(), queryItem.getOrCreateAttribute(keyAttrForStatus).getValue(), modifyPopup, targetLink, PTUtility.getSystemData().getResourceString("java0249"), rformType, linkImage, imagePrompt, windowOptions, database, linkType);
            }
            
            targetLink = ((("false".equals(userLinkTarget)) ? 
            		("' + (top == self ? '_self' : '" + queryItem.getCv() + "') +'") :
            			("" + queryItem.getCv())));
            // cvid falls back to the numeric cv and is passed to getAttrDetails as the CM menu
            // argument.
            String cvid = queryItem.getOrCreateAttribute("cvid").getValue();
            if (cvid.length() == 0) {
                cvid = "" + queryItem.getCv();
            }
            
    		String mouseOverText = createMouseOverText(queryItem.getDatabase(), queryItem.getModifiableIn());

            // The parent's merged flag controls the database label, and the object type controls
            // from_db_path, displayname and the CM menu.
            return getAttrDetails(key_attr, attrValue, queryItem.getOrCreateAttribute(key_attr).getValue(), modifyPopup, targetLink, mouseOverText, rformType, linkImage, imagePrompt, windowOptions, database, linkType, queryItem.getParent().getMerged(), queryItem.getParent().getQueryObjectType(), cvid);
        } catch (Exception e) {
            log.error("Failed to get attribute details.", e);
            ptError.setReportError("Failed to get attribute details.");
            return null;
        }
    }

    /**
     * Renders the link for REPORT_ALLOW_MODIFY. The link text attribute is REPORT_LINK_SHOW when
     * given, else the status attribute with REPORT_TRANSITION or the key attribute without it,
     * e.g. crstatus or problem_number for problems. The value is formatted with REPORT_DATE_FORMAT
     * and HTML-escaped unless REPORT_LINK_TYPE is RTF.
     */
    private String reportAllowModify() {
        QueryItem queryItem = (QueryItem)this.queryData;
        boolean hasTransitionAttr = getLocalParam("REPORT_TRANSITION") != null;
        String linkType = (String)getLocalParam("REPORT_LINK_SHOW");

        // Get the link attribute value
        int queryObjectType = queryItem.getParent().getQueryObjectType();

        switch(queryObjectType) {
            case PTUtility.id_PROBLEM:
                if(linkType == null)
                    linkType = (hasTransitionAttr) ? "crstatus" : "problem_number";
                break;

            case PTUtility.id_OBJECT:
                if(linkType == null)
                    linkType = "cvid";
                break;

            case PTUtility.id_TASK:
                if(linkType == null)
                    linkType = (hasTransitionAttr) ? "status" : "task_number";
                break;

            default:
                log.info("PTReport: REPORT_ALLOW_MODIFY: " + "Could not find correct report definition");
                ptError.setReportError("Could not find Correct Report Definition");
                return null;
        }
        
        String linkValue = queryItem.getOrCreateAttribute(linkType).getReportFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT"));
        if (!"RTF".equalsIgnoreCase((String)getLocalParam("REPORT_LINK_TYPE")))
            linkValue = htmlEscape(linkValue);
        return GetALink(queryItem, linkType, linkValue);

    }

    /**
     * Resolves a REPORT_DETAILS or REPORT_LOG attribute name on the current item: {BLANK} gives
     * &nbsp;, {LINE} gives <HR>, otherwise the date-formatted value, or null when the item lacks
     * the attribute so callers report it as invalid.
     */
    private String getAttrValue(String attrName) {
        String result = null;

        if(attrName.equals("{BLANK}")) {
            result = "&nbsp;";
        } else if(attrName.equals("{LINE}")) {
            result = "<HR>";
        } else {
            QueryAttribute qAttr = ((QueryItem)queryData).getAttribute(attrName);
            if(qAttr != null)
                result = qAttr.getReportFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT"));
        }
        return result;
    }


	/**
	 * Method to parse the automatically generated label template
	 */
	private String AutoGenerateLabelsReport() {

		// Expands the configured auto-label template once per attribute of the current item. The
		// attributes are reordered by the report's sort order, the cursor is reset, and each pass
		// expands the template with the item as QUERY_DATA and then advances the cursor
		// explicitly. Output goes to the shared writer and the return value is empty.
		try {
			// Expand AUTO
			QueryItem queryItem = (QueryItem) queryData;
			ConfigEntry cfgEntry = null;
			// Get the label definition entry from the label file
			cfgEntry = queryItem.getParent().getConfigEntry(ptError);
			// A missing config entry or a fatal error from its lookup returns null and lets doRun
			// add the failure message.
			if (cfgEntry == null || ptError.isFatalError()) {
				return null;
			}
			// Validate the sort order list to have all the attributes
			String rsoAttrList = (String) ((Vector<?>) queryItem.getParent()
					.getReportParams().elementAt(
							queryItem.getParent().getQueryObjectPos()))
					.elementAt(0); // sort order
			// Value
			if (rsoAttrList.equals("NO_ACTION")) {
				// NO_ACTION in the sort order slot means none was chosen, so the configured
				// attribute list is used instead.
				rsoAttrList = cfgEntry
						.GetAttrsList(ptDS.GetDelimiter());
			}
			// Order the report items as per the sort order string
			queryItem.order(rsoAttrList);
			// Auto labels output
			StringBuilder rptPage = new StringBuilder("");
			// Get the auto label template file name
			String autoLblTmpl = cfgEntry
					.GetAutoLabelTemplate();
			// No auto-label template returns null without a message of its own, which doRun
			// reports as a wslet failure.
			if (autoLblTmpl == null || autoLblTmpl.length() == 0) {
				return null;
			}
			// Get the template file
			String tempFile = PTUtility
					.getReportsDir()
					+ autoLblTmpl;
			// The template is loaded as UTF-8 from the reports directory; an empty file yields an
			// empty string and writes nothing.
			String autoTmpl = PTUtility.loadFile(tempFile, "UTF-8");
			if (autoTmpl == null || autoTmpl.length() <= 0) {
				return "";
			}
			// Template Parser
			TemplateParser tp = new TemplateParser();
			// Parse the template
			tp.parse(autoTmpl);
			// Resets the cursor so the loop and the nested REPORT_AUTO_* tags reading the same
			// item start at the first attribute; getAttribute returns null past the last one,
			// ending the loop.
			queryItem.setCurrentPosition(0); // Set the Current Position to the
			// Beginning
			Hashtable<String, Object> hParams = new Hashtable<String, Object>();
			// Loop over the Buffer to extract each Item and print them
			while (queryItem.getAttribute() != null) {
				// Add all global parameters to the hashtable
				hParams.put("PT_ERROR", ptError);
				// The same item object goes into every pass, so nested tags share and may move its
				// cursor.
				hParams.put("QUERY_DATA", queryItem);
				hParams.put("BUFFER_FILE", this.rptOutputStream);
				hParams.put("role", this.role);
				hParams.put("token", this.token);
				hParams.put("user", this.user);
				hParams.put("database", this.database);
				hParams.put("user_cr_transitions",
						getGlobalParam("user_cr_transitions"));
				hParams.put("user_cr_modifications",
						getGlobalParam("user_cr_modifications"));
				hParams.put("user_cr_notes", getGlobalParam("user_cr_notes"));
				hParams.put("user_report_link_target",
						getGlobalParam("user_report_link_target"));
				hParams.put("incremental", getGlobalParam("incremental"));
				// Parse the template and write the report to the file
				tp.expand(hParams, this.rptOutputStream);
				// Set the position to the next item
				queryItem.bumpCurrentPosition();
				// If the report parser returns errors then
				// the report cannot be printed ... need to exit the loop
				// to prevent overwriting of the error message
				if (ptError.isFatalError()) {
					return null;
				}
				// Clear the Hash Table
				hParams.clear();
			}
			// The report itself is written to the output stream
			return rptPage.toString();
		} catch (Exception ex) {
			// Any exception is logged and reported as an auto label template failure.
			log.info("PTReport: AutoGenerateLabelsReport: " + ex.getMessage());
			// Set the error and exit
			ptError.setReportError("Failed to Parse Auto Label Template");
			return null;
		}

	}

	/**
	 * Method to generate the Automatic Report. This is template based and uses
	 * the user defined template to generate the reports.
	 * 
	 * @return String : empty string on success (the report is written to the
	 *         output stream), null on error
	 */
	private String AutoGenerateReport() {

		// Expands one of two templates per attribute of the current item: the span template for
		// spanning attributes, the auto template for the rest. The loop has no advance step of its
		// own; it moves on only because the expanded templates' REPORT_AUTO_ATTR_VALUE or
		// REPORT_SPAN_ATTR_VALUE tags call bumpCurrentPosition on the shared item. Output goes to
		// the writer.
		try {
			QueryItem queryItem = (QueryItem) queryData; // Query Data
			ConfigEntry cfgEntry = null;
			// Get the Report definition entry from the Config file
			cfgEntry = queryItem.getParent().getConfigEntry(
					ptError);
			if (cfgEntry == null || ptError.isFatalError()) {
				return null;
			}
			// Validate the sort order list to have all the attributes
			String rsoAttrList = (String) ((Vector<?>) queryItem.getParent()
					.getReportParams().elementAt(
							queryItem.getParent().getQueryObjectPos()))
					.elementAt(0); // sort order
			// Value
			if (rsoAttrList.equals("NO_ACTION")) {
				rsoAttrList = cfgEntry
						.GetAttrsList(ptDS.GetDelimiter());
			}
			// Adjust the sort order if the source attribute is requested for
			// a directory or project
			List<String> rsoAttrNames = parseSortOrderAttrNames(rsoAttrList);
			// When the sort order names source and the item is a directory or project, the source
			// entry is removed and the remaining positions renumbered, e.g.
			// name:0,source:1,status:2 becomes name:0,status:1 with a comma delimiter.
			if (rsoAttrNames.contains("source")) {
				QueryAttribute qaType = queryItem.getAttribute("type");
				if (qaType != null
						&& (qaType.getValue().equalsIgnoreCase("dir") || qaType
								.getValue().equalsIgnoreCase("project"))) {
					rsoAttrList = getReqParmsForDirs(rsoAttrList);
				}
			}
			// Sort Order
			queryItem.order(rsoAttrList); // Order the report items as per the
			// sort order string
			StringBuilder rptPage = new StringBuilder(""); // Auto attrs output

			String spnAttrTmpl = cfgEntry
					.GetSpanAttrTemplate(); // Get the auto span attr template
			// file name
			String autoAttrTmpl = cfgEntry
					.GetAutoAttrTemplate(); // Get the auto attr template file
			// name
			// If either of the span or auto templates are null
			// return a null else proceed
			if (spnAttrTmpl == null || spnAttrTmpl.length() == 0) {
				// Both template names are required; a missing one returns null without a message
				// of its own.
				return null;
			}
			if (autoAttrTmpl == null || autoAttrTmpl.length() == 0) {
				return null;
			}
			// Get the span attribute template file
			String tempFile = PTUtility
					.getReportsDir()
					+ spnAttrTmpl;
			// Both templates are loaded as UTF-8 from the reports directory before either is
			// parsed.
			String spnTmpl = PTUtility.loadFile(tempFile, "UTF-8");
			tempFile = PTUtility.getReportsDir() + autoAttrTmpl;
			String autoTmpl = PTUtility.loadFile(tempFile, "UTF-8");
			// Create the parsers
			TemplateParser spnTmplParser = new TemplateParser();
			TemplateParser autoTmplParser = new TemplateParser();
			// Each template is parsed once here and expanded once per attribute in the loop.
			spnTmplParser.parse(spnTmpl); // Parse the span template
			autoTmplParser.parse(autoTmpl); // Parse the auto template
			queryItem.setCurrentPosition(0); // Set the Current Position to the
			// Beginning
			Hashtable<String, Object> hParams = new Hashtable<String, Object>();
			// Loop over the Buffer to extract each Item and print them
			for (QueryAttribute qa = null; (qa = queryItem.getAttribute()) != null;) {
				// Add all global parameters to the hashtable
				hParams.put("PT_ERROR", ptError); // Put the error object
				hParams.put("QUERY_DATA", queryItem);
				hParams.put("BUFFER_FILE", this.rptOutputStream);
				hParams.put("role", this.role);
				hParams.put("token", this.token);
				hParams.put("user", this.user);
				hParams.put("database", this.database);
				hParams.put("user_cr_transitions",
						getGlobalParam("user_cr_transitions"));
				hParams.put("user_cr_modifications",
						getGlobalParam("user_cr_modifications"));
				hParams.put("user_cr_notes", getGlobalParam("user_cr_notes"));
				hParams.put("user_report_link_target",
						getGlobalParam("user_report_link_target"));
				hParams.put("incremental", getGlobalParam("incremental"));
				// The span flag of the current attribute picks the template.
				if (qa.getSpan()) {
					spnTmplParser.expand(hParams, this.rptOutputStream);
				} else {
					autoTmplParser.expand(hParams, this.rptOutputStream);
				}
				// If the report parser returns errors then
				// the report cannot be printed ... need to exit the loop
				// to prevent overwriting of the error message
				if (ptError.isFatalError()) {
					return null;
				}
				// Cleared before the next pass, which refills it with the same keys.
				hParams.clear();// Clear the Hash Table
			}
			// Nothing is appended to rptPage, so success returns an empty string.
			return rptPage.toString(); // The report itself is written to the
			// output stream
		} catch (Exception ex) {
			log.info("PTReport: AutoGenerateReport: " + ex.getMessage());
			// Set the error and exit
			ptError.setReportError("Failed to Parse Auto Attribute Template");
			return null;
		}

	}

	/**
	 * Extracts the attribute names from a delimited sort order string of
	 * name:order entries.
	 */
	private List<String> parseSortOrderAttrNames(String rsoAttrList) {
		// Splits the sort order on the configured delimiter and keeps the part before the first
		// colon of each entry, e.g. summary:0,status:1 with a comma delimiter gives [summary,
		// status].
		List<String> result = Generic.arrayList();
		Vector<?> attrs = PTUtility.parseValues(rsoAttrList, PTUtility
				.getSystemData().GetDelimiter());
		for (String attrStr : (Iterable<String>) attrs) {
			Vector<?> attrIdAndOrderV = PTUtility.parseValues(attrStr, ":");
			result.add((String) attrIdAndOrderV.elementAt(0));
		}
		return result;
	}

	/**
	 * Remove the source attribute from the sort order string and renumber the
	 * order of the remaining attributes
	 * 
	 * @param rsoAttrList
	 *            String : Attribute List of the report
	 * 
	 * @return String : Modified list of name:order entries Delimited By the
	 *         Delimiter, empty if no source attribute was found
	 */
	private String getReqParmsForDirs(String rsoAttrList) {

		// Finds the first entry whose text contains source, removes it, then rewrites every
		// remaining entry with its new index as the position and rejoins them with the delimiter;
		// the outer loop stops after that first match.
		String delimiter = PTUtility.getSystemData().GetDelimiter();
		Vector valuesV = PTUtility.parseValues(rsoAttrList, PTUtility
				.getSystemData().GetDelimiter());
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < valuesV.size(); i++) {
			String attrName = (String) valuesV.elementAt(i);
			if (attrName.contains("source")) {
				// Remove the attr from the order
				valuesV.removeElementAt(i);
				for (int j = 0; j < valuesV.size(); j++) {
					String attrKey = (String) valuesV.elementAt(j);
					Vector attrIdAndOrderV = PTUtility.parseValues(attrKey,
							":");
					// Index j replaces the second part of the entry while parts beyond the second
					// are kept, e.g. status:2 at index 1 becomes status:1.
					attrIdAndOrderV.setElementAt(j + "", 1);
					StringBuilder sb = new StringBuilder();
					for (int k = 0; k < attrIdAndOrderV.size(); k++) {
						sb.append((String) attrIdAndOrderV.elementAt(k));
						if (k < (attrIdAndOrderV.size() - 1)) {
							sb.append(":");
						}
					}
					valuesV.setElementAt(sb.toString(), j);
					buff.append((String) valuesV.elementAt(j));
					if (j < (valuesV.size() - 1)) {
						buff.append(delimiter);
					}
				}
				break;
			}
		}
		return buff.toString();
	}

	/**
	 * Method to get the attribute name for the report.
	 */
	private String reportAttrName(boolean span) {
		// Returns the alias of the attribute under the item's cursor without moving the cursor,
		// which reportAttrValue does. The auto tag shows only non-spanning attributes and the span
		// tag only spanning ones; a mismatch, a missing attribute or a {BLANK}/{LINE} placeholder
		// yields REPORT_NULL_VALUE, or an empty string when that param is absent.
		String retVal = null;
		QueryItem queryItem = null;
		QueryAttribute queryAttr = null;
		Object oDefVal = null;
		try {
			queryItem = (QueryItem) queryData;
			queryAttr = queryItem.getAttribute();
		} catch (Exception e) {
			// A failure reading the cursor, such as queryData not being a QueryItem, yields the
			// null value instead of an error.
			retVal = (String) getLocalParam("REPORT_NULL_VALUE"); // Get the null
			// value
			if (retVal == null) // If it's null set to empty string
			{
				retVal = "";
			}
			return retVal;
		}

		try {
			try {
				// Return the default value i.e. the REPORT_NULL_VALUE defined in
				// htm file
				// These are the pages which need not show details of the columns
				// but would like to make sure that some fixed field does not
				// violate the no null rule
				if (queryAttr == null) {
					retVal = (String) getLocalParam("REPORT_NULL_VALUE"); // Get
					// the
					// null
					// value
					if (retVal == null) // If it's null set to empty string
					{
						retVal = "";
					}
					return retVal;
				}
				// Return the name of the attribute
				// Or return the default value is the attribute is not valid
				// i.e. the REPORT_NULL_VALUE defined in html file
				String attrName = queryAttr.getName();
				// Missing names and the {BLANK} and {LINE} placeholders have no alias, so they
				// show the null value.
				if (attrName == null || attrName.length() == 0
						|| attrName.equals("{BLANK}") || attrName.equals("{LINE}")) {
					retVal = (String) getLocalParam("REPORT_NULL_VALUE");
					if (retVal == null) // If it's null set to empty string
					{
						retVal = "";
					}
					return retVal;
				}
				// Span - If i'm in the auto headers, i'm looking for
				// attributes which do not span two columns
				// If i'm in span headers, i'm looking only for attributes which
				// must span two columns
				if (span || queryAttr.getSpan()) {

					// Reached when either flag is set and passes only when both are, e.g. a span
					// tag on a non-spanning attribute or an auto tag on a spanning one returns the
					// null value.
					if (!span || !queryAttr.getSpan()) {
						retVal = (String) getLocalParam("REPORT_NULL_VALUE");
						if (retVal == null) // If it's null set to empty string
						{
							retVal = "";
						}
						return retVal;
					}
					retVal = ptDS.getAttributeEntry(attrName).getAlias(role);
				} else {
					retVal = ptDS.getAttributeEntry(attrName).getAlias(role);
				}
			} catch (Exception f) {
				// Alias lookup failures are swallowed here and fall through to the null value
				// below.
				retVal = null;
			}
			// If the return value exists and is non - empty then return the
			// attribute name
			if (retVal != null && retVal.length() != 0) {
				// A usable alias is still discarded when a fatal error is pending, so the tag
				// fails with added context.
				if (ptError.isFatalError()) {
					ptError.appendMessage("Failed to get the Report Attribute Name");
					retVal = null;
				}
				return retVal;
			}
			// Else return the Null Value
			retVal = (String) getLocalParam("REPORT_NULL_VALUE");
			// Empty aliases also fall back to the null value.
			if (retVal == null) {
				retVal = "";
			}
			return retVal;
		} catch (Exception ex) {
			log.info("PTReport: REPORT_(AUTO/SPAN)_ATTR_NAME: "
					+ ex.getMessage());
			log.error(ex);

			ptError
					.setReportError("Report Parsing Error: Contact Your Administrator");
			return null;
		}

	}

	/**
	 * Method to get the Attribute Value
	 */
	private String reportAttrValue(boolean span) {
		// Returns the value under the cursor and advances it, so paired name and value tags must
		// evaluate the name first; a span mismatch returns the null value without advancing. The
		// first matching rule renders the value: explicit signature, subscription or OSLC format
		// tags, the web type, text area or PRE display, one of the AUTO_ATTR link params, else the
		// encoded value.
		QueryItem queryItem = null;
		String tmpStr = null;
		String sAttrParam = null;
		QueryAttribute queryAttr = null;
		String retVal = null;
		Object oDefVal = null;
		try {
			queryItem = (QueryItem) queryData;
			queryAttr = queryItem.getAttribute();
		} catch (Exception e) {
			// As in reportAttrName, a failure reading the cursor yields the null value.
			retVal = (String) getLocalParam("REPORT_NULL_VALUE");
			if (retVal == null) {
				retVal = "";
			}
			return retVal;
		}

		try {
			// Return the default value i.e. the REPORT_NULL_VALUE defined in
			// htm file
			// These are the pages which need not show details of the columns
			// but would like to make sure that some fixed field does not
			// violate the no null rule
			if (queryAttr == null) {
				retVal = (String) getLocalParam("REPORT_NULL_VALUE");
				if (retVal == null) // If it's null set to empty string
				{
					retVal = "";
				}
				return retVal;
			}
			if (span || queryAttr.getSpan()) {
				// Mismatched span flags return before the cursor moves, so the attribute remains
				// for the tag that matches it.
				if (!span || !queryAttr.getSpan()) {
					retVal = (String) getLocalParam("REPORT_NULL_VALUE");
					if (retVal == null) {
						retVal = "";
					}
					return retVal;
				}
				// Move on to the next attribute
				queryItem.bumpCurrentPosition();
			} else {
				// The cursor moves before formatting, so every return below still leaves it on the
				// next attribute.
				queryItem.bumpCurrentPosition();
			}
			String attrName = queryAttr.getName();
			// Return the default value if the attribute is not valid
			// i.e. the REPORT_NULL_VALUE defined in html file
			// If the value is a blank then need to return the NUll Value
			if (attrName == null || attrName.length() == 0
					|| attrName.equals("{BLANK}")) {
				retVal = (String) getLocalParam("REPORT_NULL_VALUE");
				if (retVal == null) {
					retVal = "";
				}
				return retVal;
			}
			// If it's the special attribute value
			else if (attrName.equals("{LINE}")) {
				// {LINE} renders a rule, while {BLANK} above renders the null value.
				return "<HR>";
			}

			String attrVal = null;
			// A formatting exception yields the null value instead of failing the report.
			try {
				attrVal = queryAttr.getReportFormattedValue((String) this
						.getLocalParam("REPORT_DATE_FORMAT"));
			} catch (Exception f) {
				retVal = (String) getLocalParam("REPORT_NULL_VALUE");
				if (retVal == null) {
					retVal = "";
				}
				return retVal;
			}

			// If the value is null or is empty then return
			// the null value
			if (attrVal == null) {
				retVal = (String) getLocalParam("REPORT_NULL_VALUE");
				if (retVal == null) {
					retVal = "";
				}
				return retVal;
			}

			else if (attrVal.length() == 0) {
				// Empty values are treated like missing ones.
				retVal = (String) getLocalParam("REPORT_NULL_VALUE");
				if (retVal == null) {
					retVal = "";
				}
				return retVal;
			}

			// A value that is already &nbsp; is returned unencoded.
			if (attrVal.equals("&nbsp;")) {
				return attrVal;
			}
			String tempEncoding = (String) this.getLocalParam("REPORT_ENCODING");
			// If the Attribute is to be presented using a signature web type
			String sigStr = null;
			// Explicit output-format tags take precedence over the attribute's configured web
			// type; the HTML variants encode the value first, while the RTF, XML, CSV and TXT
			// variants and the OSLC converters receive it raw.
			if (getLocalParam("REPORT_E_SIGNATURE_HTML") != null) {
				return displayAsHTMLSignature(StringUtils.encodeString(attrVal,
						tempEncoding));
			} else if (getLocalParam("REPORT_E_SIGNATURE_RTF") != null) {
				return displayAsRTFSignature(attrVal);
			} else if (getLocalParam("REPORT_E_SIGNATURE_XML") != null) {
				return displayAsXMLSignature(attrVal);
			} else if (getLocalParam("REPORT_E_SIGNATURE_CSV") != null) {
				return displayAsCSVSignature(attrVal);
			} else if (getLocalParam("REPORT_E_SIGNATURE_TXT") != null) {
				return displayAsTXTSignature(attrVal);
			} else if (ptDS.getAttributeEntry(attrName).webTypeEquals(
					"CCM_E_SIGNATURE")) {
				return displayAsHTMLSignature(StringUtils.encodeString(attrVal,
						tempEncoding));
			} else if (getLocalParam("REPORT_SUBSCRIPTION_HTML") != null) {
				return displayAsHTMLSubscription(StringUtils.encodeString(
						attrVal, tempEncoding));
			} else if (getLocalParam("REPORT_SUBSCRIPTION_RTF") != null) {
				return displayAsRTFSubscription(attrVal);
			} else if (getLocalParam("REPORT_SUBSCRIPTION_XML") != null) {
				return displayAsXMLSubscription(attrVal);
			} else if (getLocalParam("REPORT_SUBSCRIPTION_CSV") != null) {
				return displayAsCSVSubscription(attrVal);
			} else if (getLocalParam("REPORT_SUBSCRIPTION_TXT") != null) {
				return displayAsTXTSubscription(attrVal);
			} else if (getLocalParam("REPORT_OSLC_LINK_RTF") != null) {
				// OSLC links in RTF format
				return OslcLinkMarshaller.convertToRTF(attrVal);
			} else if (getLocalParam("REPORT_OSLC_LINK_CSV") != null) {
				// OSLC links in CSV format
				return OslcLinkMarshaller.convertToCSV(attrVal);
			} else if (getLocalParam("REPORT_OSLC_LINK_XLS") != null) {
				// OSLC links as an HTML table for spreadsheet export
				return OslcLinkMarshaller.formatOslcLinksAsHtmlTable(attrName,
						attrVal, false);
			} else if (getLocalParam("REPORT_OSLC_LINK_XML") != null) {
				// OSLC links in XML format
				return OslcLinkMarshaller.convertToXML(attrVal);
			}

			// Switch for the types
			// get the web type from the data structure
			String webTypeSelect = null;
			int webType = ptDS.getAttributeEntry(attrName).getWebTypeId();
			// Without a format tag the numeric web type decides: 296 goes to
			// displayAsHTMLSubscription, 352 to handleExtendedText, and 361 to the OSLC link
			// table, with the raw value in each case.
			if (webType == 296) {
				return displayAsHTMLSubscription(StringUtils.encodeString(
						attrVal, tempEncoding));
			} else if (webType == 352) {
				return handleExtendedText(attrVal, tempEncoding);
			} else if (webType == 361
					&& (getLocalParam("REPORT_OSLC_LINK_HTML") != null || "HTML"
							.equals(tempEncoding))) {
				// OSLC links for HTML output
				return OslcLinkMarshaller.formatOslcLinksAsHtmlTable(attrName,
						attrVal, false);
			} else if (webType == 361) {
				// OSLC links for all other outputs
				return OslcLinkMarshaller.formatOslcLinksAsHtmlTable(attrName,
						attrVal, false);
			}
			// First encode it so that all the HTML special characters are taken
			// care of
			String attrValue = StringUtils.encodeString(attrVal, tempEncoding);
			// Display as a text area if requested
			if (getLocalParam("REPORT_TEXTAREA") != null) {
				// Text area and PRE output receive the encoded value.
				return displayAsTextArea(attrValue);
			}
			if (getLocalParam("REPORT_PRE") != null) {
				return displayAsPreformattedText(attrValue);
			}
			// If the webtype is a CCM_E_SIGNATURE
			if (ptDS.getAttributeEntry(queryAttr.getName()).webTypeEquals(
					"CCM_E_SIGNATURE")) {
				// Signature and subscription web types checked by name here render from the
				// encoded value.
				return displayAsHTMLSignature(attrValue);
			}
			// Subscription
			else if (ptDS.getAttributeEntry(queryAttr.getName()).webTypeEquals(
					"CCM_SUBSCRIPTION")) {

				return displayAsHTMLSubscription(attrValue);
			}

			Object oAttrValue = null;
			// If there is a automatically configured attribute then report it
			String autoAttr = null;
			// If the attribute to be reported is the LOG attribute

			autoAttr = (String) this.getLocalParam("AUTO_ATTR_REPORT_LOG");
			// The log attribute is formatted from the raw value, with no export form.
			if (autoAttr != null && autoAttr.equals(queryAttr.getName())) {

				String val = queryAttr.getValue();
				return formatLog(val, null);
			}
			// If the attribute to be reported is the modifiable attribute

			autoAttr = (String) this.getLocalParam("AUTO_ATTR_ALLOW_MODIFY");
			if (autoAttr != null && autoAttr.equals(queryAttr.getName())) {

				// GetALink's positional parameters map these to popup template, transition flag
				// false, attachment flag false, no object source and the form type.
				return GetALink(queryItem, autoAttr, attrValue,
						(String) this.getLocalParam("AUTO_ATTR_MODIFY_POPUP"),
						false, false, null, (String) this
								.getLocalParam("AUTO_ATTR_MODIFY_FORM_TYPE"),
						(String) this.getLocalParam("CHOSEN_REPORT"));

			}
			// If the attribute is the CCMTransitions then report the transition
			// url
			autoAttr = (String) this.getLocalParam("AUTO_ATTR_TRANSITION");
			if (autoAttr != null && autoAttr.equals(queryAttr.getName())) {

				// Same call with the transition flag set, so GetDetails builds a transition link.
				return GetALink(
						queryItem,
						autoAttr,
						attrValue,
						(String) this
								.getLocalParam("AUTO_ATTR_TRANSITION_POPUP"),
						true,
						false,
						null,
						(String) this
								.getLocalParam("AUTO_ATTR_TRANSITION_FORM_TYPE"),
						(String) this.getLocalParam("CHOSEN_REPORT"));

			}
			// If attribute to be reported is the CCM Attachment
			autoAttr = (String) this.getLocalParam("AUTO_ATTR_VIEW_ATTACHMENT");
			if (autoAttr != null && autoAttr.equals(queryAttr.getName())) {

				// Attachment flag set with no popup or form type, so GetDetails builds an
				// attachment download link.
				return GetALink(queryItem, autoAttr, attrValue, null, false,
						true, null, null, null);
			}
			// If attribute to be reported is the CCM Object source
			autoAttr = (String) this
					.getLocalParam("AUTO_ATTR_VIEW_OBJECT_SOURCE");
			// Matched by the attribute name source, case-insensitively, rather than by the param
			// value; the param value is passed on as the object source text.
			if (autoAttr != null && attrName.equalsIgnoreCase("source")) {

				return GetALink(queryItem, autoAttr, attrValue, null, false,
						false, autoAttr, null, null);
			}
			// Default result is the encoded value, unless a fatal error is pending.
			retVal = attrValue;
			if (ptError.isFatalError()) {
				ptError.appendMessage("Failed to Get the Report Attribute Value");
				retVal = null;
			}
		} catch (Exception ex) {

			log.info("PTReport: REPORT_(AUTO/SPAN)_ATTR_VALUE: "
					+ ex.getMessage());
			log.error(ex);

			ptError
					.setReportError("Report Parsing Error: Contact Your Administrator");
			retVal = null;
		}
		return retVal;
	}


	
		
	/**
	 * Renders the attribute named by REPORT_DETAILS for the current item. A missing attribute is
	 * an error and an empty value gives the null value; non-empty values pass the format tags, web
	 * types and display options in turn, then merged task and problem numbers may get a database
	 * label and REPORT_AS_ICON maps type values to icons.
	 */
	private String getDetails() {
        String att = (String) getLocalParam("REPORT_DETAILS");

   		String value = null;
           // On a central server, queries of object type 17 do not get the database suffix
           boolean ism=ServiceLocator.getServerTypeService().isCentralServer() &&
           ((QueryItem) queryData).getParent().getQueryObjectType() == PTUtility.id_PROBLEM;
           // A missing tag value leaves value null, which is reported below as an invalid
           // attribute.
           if (att != null)
   				value = getAttrValue(att);

		if (value == null) {
			log.info("PTReport: REPORT_DETAILS: " + "Invalid or missing attribute: " + att);
			ptError.setReportError("Invalid or missing attribute: " + att);
			return null;
		}

		if (value.length() == 0) {
			String nullValue = (String) this.getLocalParam("REPORT_NULL_VALUE");
			if (nullValue != null)
				return nullValue;
			else
				return "";
		}else {
     	boolean iconFlag = (getLocalParam("REPORT_AS_ICON") != null);

        
        // Signature, subscription and OSLC tags receive the raw value here, unlike
        // reportAttrValue, which encodes it for the HTML signature and subscription tags.
        if ( getLocalParam("REPORT_E_SIGNATURE_HTML") != null)
        	return displayAsHTMLSignature( value );
        if ( getLocalParam("REPORT_E_SIGNATURE_RTF") != null)
        	return displayAsRTFSignature( value );
        if ( getLocalParam("REPORT_E_SIGNATURE_XML") != null)
        	return displayAsXMLSignature( value );        	
        if ( getLocalParam("REPORT_E_SIGNATURE_CSV") != null)
        	return displayAsCSVSignature( value );              	
        if ( getLocalParam("REPORT_E_SIGNATURE_TXT") != null)
			return displayAsTXTSignature( value );
        	

        
        if ( ptDS.getAttributeEntry( att ).webTypeEquals("CCM_E_SIGNATURE") )
			return displayAsHTMLSignature( value );

		
        if ( getLocalParam("REPORT_SUBSCRIPTION_HTML") != null)
        	return displayAsHTMLSubscription( value );
        if ( getLocalParam("REPORT_SUBSCRIPTION_RTF") != null)
        	return displayAsRTFSubscription( value );
        if ( getLocalParam("REPORT_SUBSCRIPTION_XML") != null)
        	return displayAsXMLSubscription( value );        	
        if ( getLocalParam("REPORT_SUBSCRIPTION_CSV") != null)
        	return displayAsCSVSubscription( value );              	
        if ( getLocalParam("REPORT_SUBSCRIPTION_TXT") != null)
			return displayAsTXTSubscription( value );
        
        if(getLocalParam("REPORT_OSLC_LINK_RTF") != null) {
           return OslcLinkMarshaller.convertToRTF(value);
        }
        
        if(getLocalParam("REPORT_OSLC_LINK_CSV") != null) {
           return OslcLinkMarshaller.convertToCSV(value);
        }
        
        if(getLocalParam("REPORT_OSLC_LINK_XLS") != null) {
           return OslcLinkMarshaller.formatOslcLinksAsHtmlTable(att, value, false);
        }
        
        if(getLocalParam("REPORT_OSLC_LINK_XML") != null) {
           return OslcLinkMarshaller.convertToXML(value);
        }
        
        
		String encoding = (String) getLocalParam("REPORT_ENCODING");
		// Numeric web types 296, 352 and 361 are handled before encoding, as in reportAttrValue.
		int webTypeId = ptDS.getAttributeEntry(att).getWebTypeId();
		
		if (webTypeId == 296) {
        	return displayAsHTMLSubscription( value );
		}
		
		if (webTypeId == 352) {
        	return handleExtendedText( value, encoding );
		}
		if (webTypeId == 361 &&
				(getLocalParam("REPORT_OSLC_LINK_HTML") != null || "HTML".equals(encoding))) {
			return OslcLinkMarshaller.formatOslcLinksAsHtmlTable(att,value,false);
		}
		if (webTypeId == 361) {
			return OslcLinkMarshaller.formatOslcLinksAsHtmlTable(att,value,false);
		}
		// Encoding happens only after the special renderers, which receive the raw value.
		value = StringUtils.encodeString(value, encoding);

		if (getLocalParam("REPORT_TEXTAREA") != null)
			return displayAsTextArea(value);

		if (getLocalParam("REPORT_PRE") != null)
			return displayAsPreformattedText(value);

		if (att.equals("task_number") || att.equals("problem_number")) {
			QueryItem qItem = (QueryItem) queryData;
			boolean queryisMerged;
			queryisMerged = qItem.getParent().getMerged();
			// Only merged queries get the label, and not on a central server for problem queries;
			// e.g. task 12 in a merged query shows 12 followed by the java0608 label text.
			if (queryisMerged && !ism) {
				String db = qItem.getOrCreateAttribute(att).getDatabase();
				value = value + " " + PTUtility.getSystemData().getResourceString("java0608", getDatabaseLabel(db));
			}
		}

		// Icon mapping receives the encoded, possibly labelled value.
		if (iconFlag)
			return getIconForAttribute(att, value);
		return value;
		}
	}

	/**
	 * Maps type and cvtype values to an icon; other attributes pass through unchanged.
	 */
	static private String getIconForAttribute(String att, String value) 
	{
		if ( att.equals ( "type" ) || att.equals ( "cvtype" ))
		{
			value = IconMapper.instance().getIconForForType( value );
		}

		return value;
	}

	/**
	 * Parses the stored HTML into an extended text manager and renders it for the requested
	 * encoding.
	 */
	private String handleExtendedText (String value , String encoding) {
		ExtendedTextMgr etMgr = ExtendedTextMgr.fromHtmlString(value);
		return etMgr.toString(encoding);
	}
	
	/**
	 * Renders a subscription value as HTML. Both a thrown exception and a fatal error recorded by
	 * the manager on the shared ptError give an empty string, and the error is cleared so one bad
	 * value blanks its cell without failing the rest of the report.
	 */
	private String displayAsHTMLSubscription( String value ) {
		SubscriptionMgr  sMgr = new SubscriptionMgr( ptError );
		try {
			sMgr.LoadSubscriptions( value );
			value = sMgr.toHTML();
		} catch (Exception e) {
			log.info(e.getMessage() );
			return "";
		}
		if ( ptError.isFatalError() ) {
			ptError.ClearError();
			log.info("Failed to load the subscription data.");
			return "";
		}
		return value;
	}

	/**
	 * RTF counterpart of displayAsHTMLSubscription with the same error handling.
	 */
	private String displayAsRTFSubscription( String value ) {
		SubscriptionMgr  sMgr = new SubscriptionMgr( ptError );
		try {
			sMgr.LoadSubscriptions( value );
			value = sMgr.toRTF();
		} catch (Exception e) {
			log.info(e.getMessage() );
			return "";
		}
		if ( ptError.isFatalError() ) {
			ptError.ClearError();
			log.info("Failed to load the subscription data.");
			return "";
		}
		return value;
	}
	
	/**
	 * XML counterpart of displayAsHTMLSubscription with the same error handling.
	 */
	private String displayAsXMLSubscription( String value ) {
		SubscriptionMgr  sMgr = new SubscriptionMgr( ptError );
		try {
			sMgr.LoadSubscriptions( value );
			value = sMgr.toXML();
		} catch (Exception e) {
			log.info(e.getMessage() );
			return "";
		}
		if ( ptError.isFatalError() ) {
			ptError.ClearError();
			log.info("Failed to load the subscription data.");
			return "";
		}
		return value;
	}
	
	/**
	 * CSV counterpart of displayAsHTMLSubscription with the same error handling.
	 */
	private String displayAsCSVSubscription( String value ) {
		SubscriptionMgr  sMgr = new SubscriptionMgr( ptError );
		try {
			sMgr.LoadSubscriptions( value );
			value = sMgr.toCSV();
		} catch (Exception e) {
			log.info(e.getMessage() );
			return "";
		}
		if ( ptError.isFatalError() ) {
			ptError.ClearError();
			log.info("Failed to load the subscription data.");
			return "";
		}
		return value;
	}
	
	/**
	 * TXT counterpart of displayAsHTMLSubscription with the same error handling.
	 */
	private String displayAsTXTSubscription( String value ) {
		SubscriptionMgr  sMgr = new SubscriptionMgr( ptError );
		try {
			sMgr.LoadSubscriptions( value );
			value = sMgr.toTXT();
		} catch (Exception e) {
			log.info(e.getMessage() );
			return "";
		}
		if ( ptError.isFatalError() ) {
			ptError.ClearError();
			log.info("Failed to load the subscription data.");
			return "";
		}
		return value;
	}	
	
	/**
	 * Renders an electronic signature as HTML; exceptions and manager-recorded fatal errors give
	 * an empty string, and the error is cleared so the report continues.
	 */
	private String displayAsHTMLSignature( String value ) {
		ESignatureMgr  eMgr = new ESignatureMgr( ptError );
		try {
			eMgr.LoadESignature( value );
			value = eMgr.toHTML();
		} catch (Exception e) {
			log.info(e.getMessage() );
			return "";
		}
		if ( ptError.isFatalError() ) {
			ptError.ClearError();
			log.info("Failed to load the electronic signature.");
			return "";
		}
		return value;
	}
	
	/**
	 * RTF counterpart of displayAsHTMLSignature with the same error handling.
	 */
	private String displayAsRTFSignature( String value ) {
		ESignatureMgr  eMgr = new ESignatureMgr( ptError );
		try {
			eMgr.LoadESignature( value );
			value = eMgr.toRTF();
		} catch (Exception e) {
			log.info(e.getMessage() );
			return "";
		}
		if ( ptError.isFatalError() ) {
			ptError.ClearError();
			log.info("Failed to load the electronic signature.");
			return "";
		}		
		return value;
	}
		
	/**
	 * XML counterpart of displayAsHTMLSignature with the same error handling.
	 */
	private String displayAsXMLSignature( String value ) {
		ESignatureMgr  eMgr = new ESignatureMgr( ptError );
		try {
			eMgr.LoadESignature( value );
			value = eMgr.toXML();
		} catch (Exception e) {
			log.info(e.getMessage() );
			return "";
		}
		if ( ptError.isFatalError() ) {
			ptError.ClearError();
			log.info("Failed to load the electronic signature.");
			return "";
		}		
		return value;
	}	
	
	/**
	 * CSV counterpart of displayAsHTMLSignature with the same error handling.
	 */
	private String displayAsCSVSignature( String value ) {
		ESignatureMgr  eMgr = new ESignatureMgr( ptError );
		try {
			eMgr.LoadESignature( value );
			value = eMgr.toCSV();
		} catch (Exception e) {
			log.info(e.getMessage() );
			return "";
		}
		if ( ptError.isFatalError() ) {
			ptError.ClearError();
			log.info("Failed to load the electronic signature.");
			return "";
		}		
		return value;
	}	
	
	/**
	 * TXT counterpart of displayAsHTMLSignature with the same error handling.
	 */
	private String displayAsTXTSignature( String value ) {
		ESignatureMgr  eMgr = new ESignatureMgr( ptError );
		try {
			eMgr.LoadESignature( value );
			value = eMgr.toTXT();
		} catch (Exception e) {
			log.info(e.getMessage() );
			return "";
		}
		if ( ptError.isFatalError() ) {
			ptError.ClearError();
			log.info("Failed to load the electronic signature.");
			return "";
		}		
		return value;
	}	
	
	/**
	 * Wraps the value in a text area, defaulting to 5 rows, 60 columns and virtual wrap; with none
	 * of the params set the tag is <TEXTAREA ROWS=5 COLS=60 WRAP=virtual>.
	 */
	private String displayAsTextArea(String value) {
		String rows = (String) getLocalParam("REPORT_ROWS");
		String cols = (String) getLocalParam("REPORT_COLS");
		String wrap = (String) getLocalParam("REPORT_WRAP");

		if (rows == null)
			rows = "5";
		if (cols == null)
			cols = "60";
		if (wrap == null)
			wrap = "virtual";

		return "<TEXTAREA ROWS=" + rows + " COLS=" + cols + " WRAP=" + wrap + ">" + value + "</TEXTAREA>";
	}

	private String displayAsPreformattedText(String value) {
		return "<PRE>" + value + "</PRE>";
	}

	/**
	 * Renders the log attribute named by REPORT_LOG with the page encoding as export form; a
	 * missing name or attribute records an error and returns null.
	 */
	private String reportLog() {
		String att = (String) getLocalParam("REPORT_LOG");
		String encoding = (String) getLocalParam("REPORT_ENCODING");

		if (att != null) {
			String value = getAttrValue(att);
			if (value != null)
				return formatLog(value, encoding);
		}
		log.info("PTReport: REPORT_LOG: " + "Invalid or missing attribute: " + att);
		ptError.setReportError("Invalid or missing attribute: " + att);
		return null;
	}

	/**
	 * Fills the query data's chart dataset for the attribute, as group or item data, then reads it
	 * back and draws the style named by chartStyle: horizontal or vertical bar, pie or line,
	 * matched case-sensitively. The size strings are parsed first, so a non-numeric size throws to
	 * the caller.
	 */
	private String parseChartTemplate(String templateName, String attribute, String width, String height, String chartStyle,
			boolean group) {
		QueryData qData = (QueryData) this.queryData;
		ChartProvider chart = new ChartProvider(userInfo, templateName, Integer.parseInt(width), Integer.parseInt(height));

		if (group)
			qData.processGroupChartData(attribute, ptDS.GetChartUndefinedLabel());
		else
			qData.processChartData(attribute, ptDS.GetChartUndefinedLabel());

		// getChartDataset returns what the process call above stored, so that call must come
		// first.
		ChartDataset set = qData.getChartDataset();

		try {
			if (chartStyle.equals("REPORT_HBAR_CHART"))
				return chart.createBarChart(set, true, true);
			else if (chartStyle.equals("REPORT_VBAR_CHART"))
				return chart.createBarChart(set, false, true);
			else if (chartStyle.equals("REPORT_PIE_CHART"))
				return chart.createPieChart(set);
			else if (chartStyle.equals("REPORT_LINE_CHART"))
				return chart.createLineChart(set, false);
			
			// Unknown styles record an error and return null.
			log.info("PTReport: ParseChartTemplate: Could not identify chart style");
			ptError.setReportError("Could not Identify Chart Style");
			return null;
		} catch (Exception e) {
			log.info("PTReport: ParseChartTemplate: " + e.getMessage());
			ptError.setReportError("Failed to Process Chart");
			return null;
		}
	}
	
	/**
	 * Emits JavaScript declarations for the parameters the page asks for, one per line, e.g. var
	 * REPORT_TITLE = unescape("..."); with the value escape16-encoded. Missing or empty values are
	 * emitted as the encoded NO_ACTION placeholder. The two config types are emitted
	 * unconditionally, and per-level parameters for each sub-report level are emitted on request.
	 */
	private String GetReportData() {
		try {
			QueryData qData = (QueryData)this.queryData;
			
			StringBuilder result = new StringBuilder("");
			
			if((String)this.getLocalParam("REPORT_TITLE") != null)
			{
				result.append("var ");
				result.append("REPORT_TITLE");
				result.append(" = unescape(\"");
				String str = qData.getTitle();
				// Empty titles are sent as NO_ACTION, the same placeholder used for the optional
				// values below.
				if ((str != null) && (str.length() != 0))
					result.append(PTUtility.escape16(str));
				else
					result.append(PTUtility.escape16("NO_ACTION"));
				result.append("\");");
				result.append(PTUtility.Line_Separator);
			}
			if((String)this.getLocalParam("INCREMENT_SIZE") != null)
			{
				result.append("var ");
				result.append("INCREMENT_SIZE");
				result.append(" = unescape(\"");
				String str = qData.getIncrementSize();
				if ((str != null) && (str.length() != 0))
					result.append(PTUtility.escape16(str));
				else
					result.append(PTUtility.escape16("NO_ACTION"));
				result.append("\");");
				result.append(PTUtility.Line_Separator);
			}
			if((String)this.getLocalParam("INCREMENT_PAGE_NUMBER") != null)
			{
				result.append("var ");
				result.append("INCREMENT_PAGE_NUMBER");
				result.append(" = unescape(\"");
				// The page number comes from the incremental table rather than the query data.
				Hashtable glb = (Hashtable)this.getGlobalParam("incremental");
				String str = (String)glb.get("INCREMENT_PAGE_NUMBER");
				if ((str != null) && (str.length() != 0))
					result.append(PTUtility.escape16(str));
				else
					result.append(PTUtility.escape16("NO_ACTION"));
				result.append("\");");
				result.append(PTUtility.Line_Separator);
			}
			if((String)this.getLocalParam("CHOSEN_REPORT") != null)
			{
				result.append("var ");
				result.append("CHOSEN_REPORT");
				result.append(" = unescape(\"");
				String str = qData.getReportName();
				if ((str != null) && (str.length() != 0))
					result.append(PTUtility.escape16(str));
				else
					result.append(PTUtility.escape16("NO_ACTION"));
				result.append("\");");
				result.append(PTUtility.Line_Separator);
			}
			if((String)this.getLocalParam("CHOSEN_QUERY") != null)
			{
				result.append("var ");
				result.append("CHOSEN_QUERY");
				result.append(" = unescape(\"");
				String str = qData.getQueryName();
				if ((str != null) && (str.length() != 0))
					result.append(PTUtility.escape16(str));
				else
					result.append(PTUtility.escape16("NO_ACTION"));
				result.append("\");");
				result.append(PTUtility.Line_Separator);
			}
			if((String)this.getLocalParam("QUERY_STRING") != null)
			{
				result.append("var ");
				result.append("QUERY_STRING");
				result.append(" = unescape(\"");
				String str = qData.getOriginalQueryString();
				if ((str != null) && (str.length() != 0))
					result.append(PTUtility.escape16(str));
				else
					result.append(PTUtility.escape16("NO_ACTION"));
				result.append("\");");
				result.append(PTUtility.Line_Separator);
			}
			if((String)this.getLocalParam("QUERY_DBS") != null)
			{
				result.append("var ");
				result.append("QUERY_DBS");
				result.append(" = unescape(\"");
				String str = qData.getQueriedDatabases();
				if ((str != null) && (str.length() != 0))
					result.append(PTUtility.escape16(str));
				else
					result.append(PTUtility.escape16("NO_ACTION"));
				result.append("\");");
				result.append(PTUtility.Line_Separator);
			}
			// The ad hoc flag is emitted whenever the global is present, using its string form.
			if(this.getGlobalParam("ADHOC_REL_REPORT") != null) {	
				result.append("var ");
				result.append("ADHOC_REL_REPORT");
				result.append(" = unescape(\"");
				result.append(PTUtility.escape16(this.getGlobalParam("ADHOC_REL_REPORT").toString()));
				result.append("\");");
				result.append(PTUtility.Line_Separator);
				// XML_CONTENT is emitted only for ad hoc relationship reports that carry content,
				// with line separators removed before encoding.
				if("true".equals(this.getGlobalParam("ADHOC_REL_REPORT").toString()) && this.getGlobalParam("XML_CONTENT") != null) {
					result.append("var ");
					result.append("XML_CONTENT");
					result.append(" = unescape(\"");
					result.append(PTUtility.escape16(this.getGlobalParam("XML_CONTENT").toString()
              .replace(PTUtility.Line_Separator, "")));
					result.append("\");");
					result.append(PTUtility.Line_Separator);
				}
			
			}
			
			//Always put the Config Types
			{
				// Config types are emitted whether or not the page asks for them.
				result.append("var ");
				result.append("REPORT_CONFIG_TYPE");
				result.append(" = unescape(\"");
				String str = Integer.toString(qData.getReportConfigType());
				if ((str != null) && (str.length() != 0))
					result.append(PTUtility.escape16(str));
				else
					result.append(PTUtility.escape16("NO_ACTION"));
				result.append("\");");
				result.append(PTUtility.Line_Separator);
			}
			{
				result.append("var ");
				result.append("QUERY_CONFIG_TYPE");
				result.append(" = unescape(\"");
				String str = Integer.toString(qData.getQueryConfigType());
				if ((str != null) && (str.length() != 0))
					result.append(PTUtility.escape16(str));
				else
					result.append(PTUtility.escape16("NO_ACTION"));
				result.append("\");");
				result.append(PTUtility.Line_Separator);
			}
			
			// For each sub-report level i, tags ATTRIBUTES_i, SORT_ORDER_i, CUSTOM_WSLET_i and
			// XML_CONTENT_i emit elements 0, 1, 2 and 3 of the i-th report params vector
			// respectively.
			int reports = ptDS.GetSubReportLevel();
			
			for(int i = 0; i < reports; i++)
			{
				String param = getReportTag("ATTRIBUTES_", i);
				if((String)this.getLocalParam(param) != null)
				{
					result.append("var ");
					result.append(param);
					result.append(" = unescape(\"");
					String str = (String)((Vector)qData.getReportParams().elementAt(i)).elementAt(0);
					result.append(PTUtility.escape16(str));
					result.append("\");");
					result.append(PTUtility.Line_Separator);
				}
				param = getReportTag("SORT_ORDER_", i);
				if((String)this.getLocalParam(param) != null)
				{
					result.append("var ");
					result.append(param);
					result.append(" = unescape(\"");
					String str = (String)((Vector)qData.getReportParams().elementAt(i)).elementAt(1);
					result.append(PTUtility.escape16(str));
					result.append("\");");
					result.append(PTUtility.Line_Separator);
				}
				param = getReportTag("CUSTOM_WSLET_", i);
				if((String)this.getLocalParam(param) != null)
				{
					result.append("var ");
					result.append(param);
					result.append(" = unescape(\"");
					String str = (String)((Vector)qData.getReportParams().elementAt(i)).elementAt(2);
					result.append(PTUtility.escape16(str));
					result.append("\");");
					result.append(PTUtility.Line_Separator);
				}
				param = getReportTag("XML_CONTENT_", i);
				if((String)this.getLocalParam(param) != null)
				{
					result.append("var ");
					result.append(param);
					result.append(" = unescape(\"");
					String str = (String)((Vector)qData.getReportParams().elementAt(i)).elementAt(3);
					result.append(PTUtility.escape16(str));
					result.append("\");");
					result.append(PTUtility.Line_Separator);
				}
			}
			
			return result.toString();
		} catch (Exception e) {
			log.info("PTReport: GetReportData: " + e.getMessage());
			ptError.setReportError("Failed to Get the Report Parameters");
			return null;
		}
	}


    /**
     * Streams the header template with the whole QueryData; an empty string means no header is
     * configured.
     */
    private String ParseHeader()
	{
		try
		{
			QueryData _queryData = (QueryData)queryData;
			QueryItem ccmquery_item = null;
			// The config lookup may record a fatal error and return null; either way the header is
			// skipped.
			ConfigEntry configEntry = _queryData.getConfigEntry(ptError);
			if(configEntry == null || ptError.isFatalError())
                return null;

            String template = configEntry.GetHdrTemplate();
			if( template == null || template.length() <= 0)
				return "";

			return LoadReportTemplate(template, _queryData);
		}
		catch(Exception ex)
		{
			log.info("PTReport: ParseHeader: " + ex.getMessage());
			ptError.setReportError("Failed to Parse Header Template");
			return null;
		}
	}

	/**
	 * Streams the label template once, with the first item as its data; no items or no label
	 * template yield an empty string.
	 */
	private String ParseLabels(QueryData queryData)
	{
		try
		{
			StringBuilder label = new StringBuilder("");
			ConfigEntry configeEntry = queryData.getConfigEntry(ptError);
			String labelTemplate = configeEntry.GetLabelTemplate();

			if(labelTemplate == null || labelTemplate.length() == 0)
				return "";

			QueryItem query_item = null;
			if((query_item = queryData.getItem(0)) != null)
			{
				// LoadReportTemplate returns an empty string on success, so nothing is appended in
				// the normal case.
				label.append(LoadReportTemplate(labelTemplate, query_item));
				if(ptError.isFatalError())
					return null;
			}

			return label.toString();
		}
		catch(Exception ex)
		{
			log.info("PTReport: ParseLabels: " + ex.getMessage());
			ptError.setReportError("Failed to Parse Label Template");
			return null;
		}
	}

	/**
	 * Core item loop: the attribute template is parsed once and expanded per item into the writer.
	 * XML output gets wrapping elements and XLS output first rewrites text values. With a group-by
	 * attribute, the group template runs whenever an item starts a new group and once after the
	 * last item; associated results recurse through ParseAssociated, and progress is reported
	 * after each item.
	 */
	private String ParseAttrs(QueryData queryData, Hashtable incremental, LongRequest progress)
	{
		try
		{
			QueryItem ccmquery_item = null;
			int bIsXML = queryData.getReportFormat().equals("XML") ? 1:0;
			boolean bIsXLS = queryData.getReportFormat().equals("XLS") ? true : false;
			StringBuilder attr = new StringBuilder("");
			ConfigEntry configEntry = queryData.getConfigEntry(ptError);
			if(configEntry == null || ptError.isFatalError())
                return null;

            String attrTemplate = configEntry.GetAttrTemplate();
			String subTemplate = configEntry.GetGroupBy();
			// A non-empty group-by attribute turns on group handling.
			boolean bSubv = subTemplate.length() > 0 ? true : false;

			if(attrTemplate == null || attrTemplate.length() == 0)
				return "";

			// The attribute template is loaded as UTF-8; an empty file renders no items.
			String template = PTUtility.loadFile(PTUtility.getReportsDir() + attrTemplate, "UTF-8");
			if(template == null || template.length() <= 0)
				return "";

			TemplateParser attrList;

			attrList = new TemplateParser();

            attrList.parse(template);

			if(bSubv)
			{
				// Group state starts at item 0 with the configured attribute and its first sort
				// type.
				queryData.setGroupByIndex(0);
				queryData.setGroupByAttributeValue(subTemplate);
				queryData.setGroupBySortType(configEntry.GetSortTypebyIndex(0));
			}

			// XML reports get a root element around all items; the closing tag is written after
			// the loop.
			if(bIsXML == 1)
				rptOutputStream.write("<changesynergy_report_attributes>" + PTUtility.Line_Separator);

			int loop_count = 0;
			Hashtable vec = new Hashtable();
			List<String> ref =queryData.getReportAttributes();
			// getItem returns null past the end, which ends the loop.
			while((ccmquery_item = queryData.getItem(loop_count)) != null)
			{
				// For XLS, text-like attributes are rewritten in place before the template runs;
				// setValue changes the item itself, so later output of the same item sees the
				// rewritten value.
				if (bIsXLS)
				{
					for (String attr_name : ref)
					{
						QueryAttribute attr_item = ccmquery_item.getAttribute(attr_name);
						String attr_type = attr_item.getType();

						if (attr_type.equals("CCM_TEXT") || attr_type.equals("CCM_EXTENDED_TEXT") || attr_type.equals("CCM_STRING"))
						{
							String text = attr_item.getValue();

							// quote values that Excel would read as a formula
							if (doesStartWithMathematicalSign(text))
							{
								// e.g. =1+2 becomes "=1+2", wrapped in double quotes.
								text="\"" + text + "\"";
								attr_item.setValue(text);
							}

							if (attr_type.equals("CCM_EXTENDED_TEXT"))
							{
								// check the indentation
								if (text.contains("<blockquote"))
								{
									// Indented notes: blockquote elements become divs with a left
									// margin, and their closing tags become closing divs.
									try
									{
										//if the note is indended, we'll use the div style.
										text = text.replaceAll("margin-right: 0px", "margin-left: 40px;");
										text = text.replaceAll("<blockquote", "<div");
										text = text.replaceAll("<br /></blockquote>", "</div>");
										text = text.replaceAll("</blockquote>", "</div>");
									}
									catch (Exception ex)
									{
										log.error("The indenting in excel report might not be maintained.");
										// break leaves the attribute loop for this item, so its
										// later attributes are not rewritten.
										break;
									}
								}
								else if (text.contains("<div style"))
								{
									// Existing div-styled indentation is turned into spans whose
									// style is mso-spacerun followed by a run of non-breaking
									// spaces.
									text = text.replaceAll("<div style", "<span style");
									text = text.replaceAll("margin-left: 40px;", "mso-spacerun:yes");
									text = text.replaceAll("mso-spacerun:yes\">", "mso-spacerun:yes\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
									text = text.replaceAll("<br /></div>", "<br /></span>");
								}
								attr_item.setValue(text);
							}
						}
					}
				}

				// The group template runs before the index moves, so it describes the group just
				// finished: with group values A, A, B it renders for A at item 2, the index moves
				// to 2, and after the loop it renders for B.
				if(bSubv && !queryData.groupByCompare(ccmquery_item)) // if a subthead
				{
					attr.append(ParseGroupTemplate(queryData));
					if(ptError.isFatalError())
						return null;

					queryData.setGroupByIndex(loop_count); // Move index to next group
				}

				// Each XML item element encloses the template output and any associated results.
				if(bIsXML == 1)
					rptOutputStream.write("<changesynergy_report_item>" + PTUtility.Line_Separator);

				vec.put("PT_ERROR", ptError);
				// The item itself is the nested template's QUERY_DATA, so per-item tags inside see
				// a QueryItem.
				vec.put("QUERY_DATA",ccmquery_item);			// Add query duplicate handle to global table.
				vec.put("BUFFER_FILE", rptOutputStream);		// Add output file buffer handle to global table
				vec.put("role", role);
				vec.put("token", token);
				vec.put("user", user);
				vec.put("database", database);
				vec.put("user_cr_transitions", getGlobalParam("user_cr_transitions"));
				vec.put("user_cr_modifications", getGlobalParam("user_cr_modifications"));
				vec.put("user_cr_notes", getGlobalParam("user_cr_notes"));
				vec.put("user_report_link_target", getGlobalParam("user_report_link_target"));
				vec.put("incremental", incremental);

                // The template writes into the writer; errors inside it land on ptError, checked
                // next.
                attrList.expand(vec, rptOutputStream);
				if(ptError.isFatalError())
					return null;

				// Associated results are rendered right after their parent item, using the
				// associated config's own templates.
				QueryData associated = ccmquery_item.getAssociated();
				if(associated != null && associated.size() > 0) //  Expand Associated if they exist
				{
					attr.append(ParseAssociated(associated, incremental));
					if(ptError.isFatalError())
						return null;
				}

				if(bIsXML == 1)
					rptOutputStream.write("</changesynergy_report_item>" + PTUtility.Line_Separator);

				vec.clear();

				// Progress counts items formatted so far; nested calls pass null and leave it
				// unchanged.
				if( null != progress )
				{
					progress.setProgress(LongRequest.ReportPhases.FORMATTING_RESUTLS, loop_count + 1);
				}
				loop_count ++;
			}

			if(bIsXML == 1)
				rptOutputStream.write("</changesynergy_report_attributes>" + PTUtility.Line_Separator);

			// Closes the last group.
			if(bSubv)
				attr.append(ParseGroupTemplate(queryData));

			return attr.toString();
		}
		catch(Exception ex)
		{
			log.info("PTReport: ParseAttrs: " + ex.getMessage());
			ptError.setReportError("Failed to Parse Attribute Template");
			return null;
		}
	}

	private boolean doesStartWithMathematicalSign(String text)
	{
		boolean result = false;

		if (text.startsWith("+") || text.startsWith("-") || text.startsWith("=") || text.startsWith("@")) {
			result = true;
		}
		return result;
	}

	/**
	 * Streams the group template with the whole QueryData, whose group index identifies the group
	 * being closed; empty when none is configured.
	 */
	private String ParseGroupTemplate(QueryData queryData)
	{
		try
		{
			ConfigEntry configEntry = queryData.getConfigEntry(ptError);
			if(configEntry == null || ptError.isFatalError())
                return null;
            String template = configEntry.GetGroupTemplate();

			if( template == null || template.length() <= 0)
				return "";

			return LoadReportTemplate(template, queryData);
		}
		catch(Exception ex)
		{
			log.info("PTReport: ParseGroupTemplate: " + ex.getMessage());
			ptError.setReportError("Failed to Parse Group Template");
			return null;
		}
	}

	/**
	 * Renders an associated result set as a nested report: header, item loop, image and footer
	 * templates of its own config, streamed into the writer in that order and stopping at the
	 * first fatal error.
	 */
	private String ParseAssociated(QueryData queryData, Hashtable incremental)
	{
		try
		{
			StringBuilder asso = new StringBuilder("");
			// Parse out Associated Objects here

			ConfigEntry configEntry = queryData.getConfigEntry(ptError);
			if(configEntry == null || ptError.isFatalError())
                return null;

            String template = configEntry.GetHdrTemplate();

			if( template != null && template.length() > 0)
				asso.append(LoadReportTemplate(template, queryData));

			if(ptError.isFatalError())
				return null;

			// The nested loop gets the same incremental table but no progress tracker.
			asso.append(ParseAttrs(queryData, incremental, null));
			if(ptError.isFatalError())
				return null;

			template = configEntry.GetImgTemplate();

			if(template != null && template.length() > 0)
				asso.append(LoadReportTemplate(template, queryData));

			if(ptError.isFatalError())
				return null;

			template = configEntry.GetFtrTemplate();

			if(template != null && template.length() > 0)
				asso.append(LoadReportTemplate(template, queryData));

			if(ptError.isFatalError())
				return null;

			return asso.toString();
		}
		catch(Exception ex)
		{
			log.info("PTReport: ParseAssociated: " + ex.getMessage());
			ptError.setReportError("Failed to Process Associated Objects");
			return null;
		}
	}

	/**
	 * Streams the image template for the whole QueryData; empty when none is configured.
	 */
	private String ParseImage()
	{
		try 
		{
			QueryData _queryData = (QueryData)queryData;
			QueryItem ccmquery_item = null;
			ConfigEntry configEntry = _queryData.getConfigEntry(ptError);
			if(configEntry == null || ptError.isFatalError())
                return null;
            String template = configEntry.GetImgTemplate();
			if( template == null || template.length() <= 0)
				return "";

			return LoadReportTemplate(template, _queryData);
		}
		catch(Exception ex)
		{
			log.info("PTReport: ParseHeader: " + ex.getMessage());
			ptError.setReportError("Failed to Parse Header Template");
			return null;
		}
	}

	/**
	 * Streams the footer template for the whole QueryData; empty when none is configured.
	 */
	private String ParseFooter()
	{
		try
		{
			QueryData _queryData = (QueryData) queryData;
            QueryItem ref = null;
			ConfigEntry configEntry = _queryData.getConfigEntry(ptError);
			if(configEntry == null || ptError.isFatalError())
                return null;
            String template = configEntry.GetFtrTemplate();
			if( template == null || template.length() <= 0)
				return "";

			return LoadReportTemplate(template, _queryData);
		}
		catch(Exception ex)
		{
			log.info("PTReport: ParseFooter: " + ex.getMessage());
			ptError.setReportError("Failed to Parse Footer Template");
			return null;
		}
	}

	/**
	 * Returns the query title encoded with REPORT_ENCODING.
	 */
	private String GetTitle()
	{
		QueryData query_data = (QueryData)queryData;
		return StringUtils.encodeString(query_data.getTitle(), (String) getLocalParam("REPORT_ENCODING"));
	}

	private String GetCount()
	{
		int itemCount = ((QueryData)queryData).size();
		return Integer.toString(itemCount);
	}

	/**
	 * Sums associated result counts over all items, e.g. associated sizes 2, none and 3 give 5.
	 */
	private String GetSubCount()
	{
		QueryData _queryData = (QueryData)queryData;
		QueryItem ccmquery_item = null, query_item = null;
		int k, itemCount = 0;

		QueryData associated;

		for(k=0; (ccmquery_item = _queryData.getItem(k)) != null; k++)
		{
			if((associated = ccmquery_item.getAssociated()) != null)
				itemCount += associated.size();		// Get Number of Associated objects
		}
		return Integer.toString(itemCount);
	}

	/**
	 * Returns the group count string computed by the query data.
	 */
	private String GetGroupCount()
	{
		return ((QueryData)queryData).getGroupCountStr();
	}

	/**
	 * Totals sub-group counts for the named attribute across associated results and labels the
	 * total, e.g. owner:4, or Not Set:4 without a name.
	 */
	private String GetSubGroupCount(String subname)
	{
		QueryData _queryData = (QueryData)queryData;
		QueryItem ccmquery_item = null, query_item = null;
		int k, itemCount = 0;

		QueryData associated;

		for(k=0; (ccmquery_item = _queryData.getItem(k)) != null; k++)
		{
			if((associated = ccmquery_item.getAssociated()) != null)
				itemCount += associated.getSubGroupCount(subname);
		}

		if(subname != null && subname.length() != 0)
			return subname + ":" + Integer.toString(itemCount);
		else
			return "Not Set:" + Integer.toString(itemCount);

	}

	/**
	 * Returns the value of the current group, i.e. the group-by attribute of the item at the group
	 * index. Date attributes are formatted by the unit named in the group sort type, falling back
	 * to the raw value on failure; other values are encoded.
	 */
	private String GetGroupBy()
	{
		int index = ((QueryData)queryData).getGroupByIndex();
		String attrName = ((QueryData)queryData).getGroupByAttributeValue();
		QueryAttribute ccmattr_item = ((QueryData)queryData).getItem(index).getOrCreateAttribute(attrName);
		if(ccmattr_item.getType().equals("date"))
		{
			try
			{
				int dateUnit = DateUtils.strDateUnitToInt(((QueryData)queryData).getGroupBySortType());
				return DateUtils.formatDateByUnit(ccmattr_item.getDate(), dateUnit);
			}
			catch (Exception ex)
			{
				log.info("PTReport: GetGroupBy: " + ex);
				return ccmattr_item.getValue();
			}
		}
		else
			return StringUtils.encodeString(ccmattr_item.getValue(),(String) getLocalParam("REPORT_ENCODING"));
	}

	/**
	 * Sub-report minimum: REPORT_ROW_METRIC selects the row variant with summation on,
	 * REPORT_COL_METRIC the column variant; with neither, or with empty results, an empty string
	 * is returned.
	 */
	private String reportSubMin()
	{
		String result = "";

		if(ptError.isEmptyResults())
			return "";

		try
		{
			String REPORT_ROW_METRIC = (String) getLocalParam("REPORT_ROW_METRIC");
			String REPORT_COL_METRIC = (String) getLocalParam("REPORT_COL_METRIC");
			String dataType = (String) getLocalParam("REPORT_DATATYPE");
			String format = (String) getLocalParam("REPORT_SUB_MIN");

			if(REPORT_ROW_METRIC != null)
				result = GetSubRowMin(format, dataType, true, false);
			else if(REPORT_COL_METRIC != null)
				result = GetSubMin(format, dataType, false);

			if(ptError.isFatalError())
			{
				ptError.appendMessage("Failed to get Minimum Attribute Value");
				return null;
			}
		}
		catch(Exception ex)
		{
			log.info("PTReport: REPORT_SUB_MIN: " + ex.getMessage());
			ptError.setReportError("Report Parsing Error: Contact Your Administrator");
			return null;
		}

		return result;
	}

	/**
	 * Sub-report maximum with the same selection as reportSubMin.
	 */
	private String reportSubMax()
	{
		String result = "";

		if(ptError.isEmptyResults())
			return "";

		try
		{
			String REPORT_ROW_METRIC = (String) getLocalParam("REPORT_ROW_METRIC");
			String REPORT_COL_METRIC = (String) getLocalParam("REPORT_COL_METRIC");
			String dataType = (String) getLocalParam("REPORT_DATATYPE");
			String format = (String) getLocalParam("REPORT_SUB_MAX");

			if(REPORT_ROW_METRIC != null)
				result = GetSubRowMax(format, dataType, true, false);
			else if(REPORT_COL_METRIC != null)
				result = GetSubMax(format, dataType, false);

			if(ptError.isFatalError())
			{
				ptError.appendMessage("Failed to get Maximum Attribute Value");
				return null;
			}
		}
		catch(Exception ex)
		{
			log.info("PTReport: REPORT_SUB_MAX: " + ex.getMessage());
			ptError.setReportError("Report Parsing Error: Contact Your Administrator");
			return null;
		}

		return result;
	}

	/**
	 * Whole-report minimum: a row metric uses row totals of the query data, a column metric the
	 * attribute across items, and an attribute metric the current item alone; REPORT_GRP_METRIC
	 * enables grouping for the first two.
	 */
	private String reportMin()
	{
		String result = "";

		if(ptError.isEmptyResults())
			return "";

		try
		{
			// Grouping depends only on the presence of REPORT_GRP_METRIC.
			boolean hasGroups = (String) getLocalParam("REPORT_GRP_METRIC") != null;
			String REPORT_ROW_METRIC = (String) getLocalParam("REPORT_ROW_METRIC");
			String REPORT_COL_METRIC = (String) getLocalParam("REPORT_COL_METRIC");
			String REPORT_ATTR_METRIC = (String) getLocalParam("REPORT_ATTR_METRIC");
			String dataType = (String) getLocalParam("REPORT_DATATYPE");
			String format = (String) getLocalParam("REPORT_MIN");

			if(REPORT_ROW_METRIC != null)
				result = GetRowMin(format, dataType, true, hasGroups);
			else if(REPORT_COL_METRIC != null)
				result = GetMin(format, dataType, hasGroups);
			else if(REPORT_ATTR_METRIC != null)
				result = GetRowMin(format, dataType, false, false);

			if(ptError.isFatalError())
			{
				ptError.appendMessage("Failed to get Minimum Attribute Value");
				return null;
			}
		}
		catch(Exception ex)
		{
			log.info("PTReport: REPORT_MIN: " + ex.getMessage());
			ptError.setReportError("Report Parsing Error: Contact Your Administrator");
			return null;
		}

		return result;
	}

	/**
	 * Whole-report maximum with the same selection as reportMin.
	 */
	private String reportMax()
	{
		String result = "";

		if(ptError.isEmptyResults())
			return "";

		try
		{
			boolean hasGroups = (String) getLocalParam("REPORT_GRP_METRIC") != null;
			String REPORT_ROW_METRIC = (String) getLocalParam("REPORT_ROW_METRIC");
			String REPORT_COL_METRIC = (String) getLocalParam("REPORT_COL_METRIC");
			String REPORT_ATTR_METRIC = (String) getLocalParam("REPORT_ATTR_METRIC");
			String dataType = (String) getLocalParam("REPORT_DATATYPE");
			String format = (String) getLocalParam("REPORT_MAX");

			if(REPORT_ROW_METRIC != null)
				result = GetRowMax(format, dataType, true, hasGroups);
			else if(REPORT_COL_METRIC != null)
				result = GetMax(format, dataType, hasGroups);
			else if(REPORT_ATTR_METRIC != null)
				result = GetRowMax(format, dataType, false, false);

			if(ptError.isFatalError())
			{
				ptError.appendMessage("Failed to get Maximum Attribute Value");
				return null;
			}
		}
		catch(Exception ex)
		{
			log.info("PTReport: REPORT_MAX: " + ex.getMessage());
			ptError.setReportError("Report Parsing Error: Contact Your Administrator");
			return null;
		}

		return result;
	}

	/**
	 * Sub-report average. A date parse error from REPORT_FROM_DATE is shown as the output text
	 * instead of an error.
	 */
	private String reportSubAvg()
	{
		String result = "";

		if(ptError.isEmptyResults())
			return "";

		try
		{
			String REPORT_ROW_METRIC = (String) getLocalParam("REPORT_ROW_METRIC");
			String REPORT_COL_METRIC = (String) getLocalParam("REPORT_COL_METRIC");
			String dateUnitStr = (String) getLocalParam("REPORT_DATE_UNITS");
			// The from date is parsed for every data type, so a malformed REPORT_FROM_DATE affects
			// non-date averages too.
			Date fromDate = getFromDate();
			String dataType = (String) getLocalParam("REPORT_DATATYPE");
			String format = (String) getLocalParam("REPORT_SUB_AVG");

			if(REPORT_ROW_METRIC != null)
				result = GetSubRowAvg(format, dataType, fromDate, dateUnitStr, true, false);
			else if(REPORT_COL_METRIC != null)
				result = GetSubAvg(format, dataType, fromDate, dateUnitStr, false);

			if(ptError.isFatalError())
			{
				ptError.appendMessage("Failed to Average Attribute Values");
				return null;
			}
		}
		catch (ParseException ex)
		{
			result = ex.getMessage();
		}
		catch(Exception ex)
		{
			log.info("PTReport: REPORT_SUB_AVG: " + ex.getMessage());
			ptError.setReportError("Report Parsing Error: Contact Your Administrator");
			return null;
		}

		return result;
	}

	/**
	 * Whole-report average with the same metric selection as reportMin; a date parse error becomes
	 * the output text.
	 */
	private String reportAvg()
	{
		if(ptError.isEmptyResults())
			return "";

		String result = "";

		try
		{
			String format = (String) getLocalParam("REPORT_AVG");
			String dataType = (String) getLocalParam("REPORT_DATATYPE");
			Date fromDate = getFromDate();
			String dateUnitStr = (String) getLocalParam("REPORT_DATE_UNITS");
			boolean hasGroups = (String) getLocalParam("REPORT_GRP_METRIC") != null;
			String REPORT_ROW_METRIC = (String) getLocalParam("REPORT_ROW_METRIC");
			String REPORT_COL_METRIC = (String) getLocalParam("REPORT_COL_METRIC");
			String REPORT_ATTR_METRIC = (String) getLocalParam("REPORT_ATTR_METRIC");

			if(REPORT_ROW_METRIC != null)
				result = GetRowAvg(format, dataType, fromDate, dateUnitStr, true, hasGroups);
			else if(REPORT_COL_METRIC != null)
				result = GetAvg(format, dataType, fromDate, dateUnitStr, hasGroups);
			else if(REPORT_ATTR_METRIC != null)
				result = GetRowAvg(format, dataType, fromDate, dateUnitStr, false, false);

			if(ptError.isFatalError())
			{
				ptError.appendMessage("Failed to Average Attribute Values");
				return null;
			}
		}
		catch (ParseException ex)
		{
			result = ex.getMessage();
		}
		catch(Exception ex)
		{
			log.info("PTReport: REPORT_AVG: " + ex.getMessage());
			ptError.setReportError("Report Parsing Error: Contact Your Administrator");
			return null;
		}

		return result;
	}


    /**
     * Counts attribute values across associated results. Only a column metric produces a count,
     * grouping stays off, and the from date is parsed only when date units are given.
     */
    private String reportSubAttrValueCount() {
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

                rv = GetSubAttrValueCount(metricName, dataType, attrValue, metricLabel, date, dateUnits, grouped);

                if (ptError.isFatalError()) {
                    ptError.appendMessage("Failed to Count Attribute Values");
                    rv = null;
                }
            }
        }

        catch (ParseException e) {
            rv = e.getMessage();
        } catch (Exception e) {
            log.info("PTReport: REPORT_SUB_ATTR_VALUE_COUNT: " + e.getMessage());
            ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }

        return rv;
    }
    /**
     * Counts attribute values across the query data, with REPORT_GRP_METRIC controlling grouping;
     * otherwise as reportSubAttrValueCount.
     */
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


    /**
     * Sub-report sum: a row metric selects the row variant with summation on, a column metric the
     * column variant; the from date defaults to now.
     */
    private String reportSubSum() {
        if (ptError.isEmptyResults())
            return "";

        String rv = "";

        try {
            String attribute = (String) getLocalParam("REPORT_SUB_SUM");
            String dataType = (String) getLocalParam("REPORT_DATATYPE");
            // The from date is parsed even for non-date sums, so a malformed REPORT_FROM_DATE
            // turns into the output text for any data type.
            Date date = getFromDate();
            String units = (String) getLocalParam("REPORT_DATE_UNITS");

            /*
             * The 'REPORT_ROW_METRIC' is required to determine if a subquery is being used
             */
            String rowMetric = (String) getLocalParam("REPORT_ROW_METRIC");
            String colMetric = (String) getLocalParam("REPORT_COL_METRIC");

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

    /**
     * Difference for the current item, used only in attribute reports. REPORT_DIFF names either a
     * pair a:b, or one attribute compared against REPORT_TO_DATE when that is given, or one
     * attribute alone; e.g. a:b gives [a, b], a with a to date gives [null, a], and a alone gives
     * [a, null].
     */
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
                String attrName[] = new String[2];
                // Both dates are parsed up front; the to date stays null when absent.
                Date toDate = getToDate();
                Date fromDate = getFromDate();

                if (metricName != null && metricName.length() > 0) {

                    /*
                     * Either an "attr1:attr2" pair or a single attribute
                     */
                    if (metricName.indexOf(":") > 0) {
                        // indexOf greater than 0 means a colon that is not the first character;
                        // parseAttrPair keeps the whole string as the first name unless it splits
                        // into exactly two tokens.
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

    /**
     * Whole-report sum with the same metric selection as reportMin.
     */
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

    /**
     * Shared entry for the eight difference aggregates. Only a row metric produces a value; the
     * tag value must name an attribute pair, and grouping follows REPORT_GRP_METRIC only when
     * hasGrouping is true.
     */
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
                boolean grouped = hasGrouping ? (getLocalParam("REPORT_GRP_METRIC") != null ? true : false) : false;

                if (attrPair != null && attrPair.length() != 0) {
                    String[] attrName = parseAttrPair(attrPair);

                    rv = selectReportDiffFunction(rptFuncId, attrName, dataType, date, units, grouped);

                    if (ptError.isFatalError()) {
                        ptError.appendMessage("Failed to get Difference Between Attribute Values");
                        rv = null;
                    }
                } else {
                    // An empty pair is an explicit error.
                    ptError.setReportError("A Attribute Set is Required for this Operation");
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

    /**
     * Ids other than the eight below return an empty string.
     */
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

    private String GetQueryName() {
        return StringUtils.encodeString(((QueryData) queryData).getQueryName(), (String) getLocalParam("REPORT_ENCODING"));
    }

    private String GetQueryString() {
        return StringUtils.encodeString(((QueryData) queryData).getOriginalQueryString(), (String) getLocalParam("REPORT_ENCODING"));
    }

    private String GetReportName() {
        return StringUtils.encodeString(((QueryData) queryData).getReportName(), (String) getLocalParam("REPORT_ENCODING"));
    }

    /**
     * Whole-report sum delegated to the query data; an empty data type defaults to string and a
     * missing attribute name is an error.
     */
    private String GetSum(String metricName, String dataType, Date date, String units, boolean grouped) {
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

    /**
     * Sums across associated results per item. An empty data type returns 0 at once and date sums
     * default to hours; ints use calInt, floats calFloat and dates calDate against the from date,
     * e.g. 12.5 and 3 hours give 15.5 hours; other types give 0.
     */
    private String GetSubSum(String metricName, String dataType, Date date, String units, boolean grouped) {
        boolean grouped2;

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

            if (dataType.equals("date") && (units == null || units.length() == 0))
                units = "hours";

            long intSumAll = 0;
            double floatSumAll = 0;

            for (int jj = 0; (item = queryData3.getItem(jj)) != null; jj += 1) {
                queryData2 = item.getAssociated();

                if (queryData2 != null) {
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

    /**
     * Value count delegated to the query data; the data type defaults to string.
     */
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



    /**
     * Totals value counts across associated results and prefixes the label when given, e.g. label
     * Open and 5 matches give Open: 5.
     */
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

            int intSumAll = 0;

            for (int jj = 0; (item = queryData3.getItem(jj)) != null; jj += 1) {
                queryData2 = item.getAssociated();

                if (queryData2 != null) {
                    intSumAll += queryData2.getSubAttrValueCount(metricName, dataType, attrValue, date, units, grouped2);
                }
            }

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


    /**
     * Whole-report average delegated to the query data.
     */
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

    /**
     * Averages across associated results: sums are accumulated per type, counts come from
     * getWithValueCountSingle, and the sum is divided by the total count. Integer averages are
     * truncated, e.g. 30 over 4 gives 7; float and date averages are rounded to 3 places, and date
     * results carry the unit.
     */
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
                    countAll += queryData2.getWithValueCountSingle(metricName);

                    if (dataType.equals("int"))
                        intSumAll += queryData2.calInt(metricName, grouped2);
                    // Float group sums are rounded to 3 places before being added.
                    if (dataType.equals("float"))
                        floatSumAll += MathUtils.round(queryData2.calFloat(metricName, grouped), 3);
                    if (dataType.equals("date"))
                        floatSumAll += queryData2.calDate(metricName, date, units, grouped2);
                }
            }

            double floatAvg = MathUtils.round(MathUtils.divide(floatSumAll, countAll), 3);
            // The long cast truncates the quotient from MathUtils.divide.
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

    /**
     * Largest value across associated results, skipping groups that return Long.MIN_VALUE for ints
     * or Double.MIN_VALUE for floats; dates start at the epoch and are formatted with the reports
     * format. With no value found each of the three types returns 0.
     */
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

            long intMax = Long.MIN_VALUE;
            double floatMax = -Double.MAX_VALUE;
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
                if (floatMax == -Double.MAX_VALUE)
                    return "0";
                return MathUtils.doubleToString(floatMax);
            } else if (dataType.equals("date")) {
                if (date.equals(new Date(0)))
                    return "0";
                return new CsDateFormat(ptDS.GetReportsFormat()).format(date);
            }

            return "0";
        } catch (Exception e) {
            log.info("PTReport: GetMax: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Max");
            return null;
        }

    }

    /**
     * Whole-report minimum delegated to the query data.
     */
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


	
	/**
	 * Smallest value across associated results; Long.MAX_VALUE, Double.MAX_VALUE and the
	 * Long.MAX_VALUE date act as no-value markers, so with nothing found int returns 0, float 0.0
	 * and date 0.
	 */
	private String GetSubMin(String Attribute,String Type,boolean SummationMode) 
	{
		if(Type == null || Type.length() == 0 )
		{
			return "0";
		}
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetSubMin: "+ "Invalid Attribute: "+ Attribute);
			ptError.setReportError("Invalid Attribute Name");	   
			return null;
		}
		
		try
		{ 
		    	QueryData data = (QueryData)queryData;
		    	QueryData holder = null;
		    	QueryItem item = null;
		    	int i = 0;
		    	long minInt = Long.MAX_VALUE;
		    	double minFloat = Double.MAX_VALUE;
		    	java.util.Date minDate = new Date(Long.MAX_VALUE);
		    	while((item =data.getItem(i))!=null)
		    	{
		    		
		    		holder = item.getAssociated();
		    		if(holder!=null)
		    		{		    			
		    			if(Type.equals("int"))
		    			{
		    				long tempInt = holder.subMaxMinInt(Attribute,false,SummationMode);
		    				if(tempInt!=Long.MAX_VALUE)
		    	    			{
		    					if(tempInt < minInt){
		    						minInt = tempInt;
		    					}		    					
		    	    		    }		    				
		    			}
		    			if(Type.equals("float"))
		    			{
		    				double tempFloat = holder.subMaxMinFloat(Attribute,false,SummationMode);
		    				if(tempFloat!=Double.MAX_VALUE)
		    	    			{
		    					if(tempFloat < minFloat){
		    						minFloat = tempFloat;
		    					}		    					
		    	    		    }		    				
		    			}
		    			if(Type.equals("date"))
		    			{
		    				Date tempDate = holder.subMaxMinDate(Attribute,false,SummationMode);
		    				if (tempDate != null){
		    					if(tempDate.before(minDate))
		    		    		{
		    		    			minDate = tempDate; 
		    		    		}
		    		    	}
		    			}
		    							    			
		    	    }
		    		i++;
		    	}
		    	if(Type.equals("int"))
    			{
		    		if(minInt == Long.MAX_VALUE) return "0";
		    		return Long.toString(minInt);
    			}    		
		    	if(Type.equals("float"))
    			{
		    		if(minFloat == Double.MAX_VALUE) return "0.0";
		    		return MathUtils.doubleToString(minFloat);
    			}
		    	if(Type.equals("date"))
    			{
		    		if(minDate.equals(new Date(Long.MAX_VALUE))) return "0";
			    	CsDateFormat formatter=new CsDateFormat(ptDS.GetReportsFormat());
			    	return formatter.format(minDate);
    			}		    			    		
			    	 
			return "0";		    
				    
		 }
		 catch(Exception e)
		 {
			 log.info("PTReport: GetSubMin: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute Min");
			 return null;
		 }	
	}
	
	/******************************************************************************
	******************************************************************************
	                RowSum
	******************************************************************************                     
	*****************************************************************************/
	private String GetRowSum(String Attribute,String Type,Date ddate,String timeframe,boolean SummationMode, boolean SuppressErrorMsg) 
	{
		// SummationMode selects totals over the whole QueryData; false sums attributes of the
		// current QueryItem. An empty type defaults to string and a missing attribute list is an
		// error.
		if(Type == null || Type.length() == 0 )
		{
			Type = "string";
		}
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetRowSum: "+ "Invalid Attributes: "+ Attribute);
			ptError.setReportError("Invalid Attribute Names");	   
			return null;
		}
		
		if(SummationMode)
		{
		 try
		 {
			 QueryData data = (QueryData)queryData;
			 return data.getRowSum(Attribute, Type, ddate, timeframe, SuppressErrorMsg);
			 
		 }
		 catch(Exception e)
		 {
			 log.info("PTReport: GetRowSum: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute RowSum");
			 return null;
		 }
		}
		else
		{
			try
		    {
				QueryItem item = (QueryItem)queryData;
				return item.getSum(Attribute, Type, ddate, timeframe);
		    }
			catch(Exception e)
			{
				 log.info("PTReport: GetRowSum: "+ e.getMessage());
				 ptError.setReportError("Failed to get Attribute RowSum");
				 return null;
			}
		}   
			    				
	}
	
	private String GetSubRowSum(String Attribute,String Type,Date ddate,String timeframe,boolean SummationMode, boolean SuppressErrorMsg) 
	{
		// Row sums over associated results; only summation mode computes, otherwise 0. An empty
		// type returns 0, date sums default to hours, and float group sums are rounded to 3 places
		// before adding.
		if(Type == null || Type.length() == 0 )
		{
			return "0";
		}
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetSubRowSum: "+ "Invalid Attributes: "+ Attribute);
			ptError.setReportError("Invalid Attribute Names");	   
			return null;
		}
		
		if(Type.equals("date")){
			if(timeframe == null || timeframe.length() == 0 )
			{
				timeframe = "hours";
			}	
		}
						
		if(SummationMode)
		{
			try
			 {
			    	QueryData data = (QueryData)queryData;
			    	long intSum = 0;
			    	double floatSum = 0;
			    	QueryData holder = null;
			    	QueryItem item = null;
			    	int i = 0;
			    	while((item =data.getItem(i))!=null)
			    	{
			    		
			    		holder = item.getAssociated();
			    		if(holder!=null)
			    		{		    			
			    			if(Type.equals("int"))
			    			{
			    				intSum += holder.rowCalInt(Attribute,SuppressErrorMsg,true);
			    				
			    			}
			    			if(Type.equals("float"))
			    			{
			    				floatSum += MathUtils.round(holder.rowCalFloat(Attribute,SuppressErrorMsg,true),3);
			    				 
			    			}
			    			if(Type.equals("date"))
			    			{
			    				floatSum += (holder.rowCalDate(Attribute, ddate, timeframe, SuppressErrorMsg, true));
			    				 
			    			}
			    	    }
			    		i++;
			    	}
			    	if(Type.equals("int")) return Long.toString(intSum);
			    	if(Type.equals("float")) return MathUtils.doubleToString(floatSum);
			    	if(Type.equals("date")) return (MathUtils.round(floatSum,3) +" " +timeframe);
		    	 
				return "0";
			    
			    
			 }
			 catch(Exception e)
			 {
				 log.info("PTReport: GetSubRowSum: "+ e.getMessage());
				 ptError.setReportError("Failed to get Attribute RowSum");
				 return null;
			 }
			 
		}
		else
		{
			return "0";
		}
			
				    				
	}
	
	/******************************************************************************
	******************************************************************************
	                RowAvg
	******************************************************************************                     
	*****************************************************************************/
	private String GetRowAvg(String Attribute,String Type,Date ddate,String timeframe,boolean SummationMode, boolean SuppressErrorMsg) 
	{
		// Row average: summation mode uses the whole QueryData, otherwise the current QueryItem.
		if(Type == null || Type.length() == 0 )
		{
			Type = "string";
		}
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetRowAvg: "+ "Invalid Attributes: "+ Attribute);
			ptError.setReportError("Invalid Attribute Names");	   
			return null;
		}
		
		if(SummationMode)
		{
		 try
		 {
			 QueryData data = (QueryData)queryData;
			 return data.getRowAvg(Attribute, Type, ddate, timeframe, SuppressErrorMsg);
			 
		 }
		 catch(Exception e)
		 {
			 log.info("PTReport: GetRowAvg: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute RowAvg");
			 return null;
		 }
		}
		else
		{
			try
		    {
				QueryItem item = (QueryItem)queryData;
				return item.getAvg(Attribute, Type, ddate, timeframe);
		    }
			catch(Exception e)
			{
				 log.info("PTReport: GetRowAvg: "+ e.getMessage());
				 ptError.setReportError("Failed to get Attribute RowAvg");
				 return null;
			}
		}   
			    				
	}
	
	private String GetSubRowAvg(String Attribute,String Type,Date ddate,String timeframe,boolean SummationMode, boolean SuppressErrorMsg) 
	{
		// Row average across associated results: sums divided by the count from
		// getWithValueCountMultiples, with float and date results rounded to 3 places and ints
		// truncated; non-summation mode returns 0.
		if(Type == null || Type.length() == 0 )
		{
			return "0";
		}
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetSubRowAvg: "+ "Invalid Attributes: "+ Attribute);
			ptError.setReportError("Invalid Attribute Names");	   
			return null;
		}
		
		if(Type.equals("date")){
			if(timeframe == null || timeframe.length() == 0 )
			{
				timeframe = "hours";
			}	
		}
						
		if(SummationMode)
		{
			try
			 {
			    	QueryData data = (QueryData)queryData;
			    	long intSum = 0;
			    	double floatSum = 0;
			    	QueryData holder = null;
			    	QueryItem item = null;
			    	int i = 0;
			    	int count = 0;
			    	
			    	while((item =data.getItem(i))!=null)
			    	{
			    		
			    		holder = item.getAssociated();
			    		if(holder!=null)
			    		{		    			
			    			count += holder.getWithValueCountMultiples(Attribute);
			    			if(Type.equals("int"))
			    			{
			    				intSum += holder.rowCalInt(Attribute,SuppressErrorMsg,false);
			    				
			    			}
			    			if(Type.equals("float"))
			    			{
			    				floatSum += holder.rowCalFloat(Attribute,SuppressErrorMsg,false);
			    				 
			    			}
			    			if(Type.equals("date"))
			    			{
			    				floatSum += (holder.rowCalDate(Attribute, ddate, timeframe, SuppressErrorMsg, false));
			    				 
			    			}
			    	    }
			    		i++;
			    	}
			    	// Both sums are divided by the same count and the float result rounded to 3
			    	// places, e.g. 10 hours over 3 values gives 3.333 hours.
			    	floatSum = MathUtils.divide(floatSum, count);
			    	floatSum = MathUtils.round(floatSum,3);
			    	intSum = (long) MathUtils.divide(intSum,count);
			    	
			    	
			    	if(Type.equals("int")) return Long.toString(intSum);
			    	if(Type.equals("float")) return MathUtils.doubleToString(floatSum);
			    	if(Type.equals("date")) return (floatSum +" " +timeframe);
		    	 
				return "0";
			    
			    
			 }
			 catch(Exception e)
			 {
				 log.info("PTReport: GetSubRowAvg: "+ e.getMessage());
				 ptError.setReportError("Failed to get Attribute RowAvg");
				 return null;
			 }
			 
		}
		else
		{
			return "0";
		}
			
				    				
	}
	
	private String GetRowMax(String Attribute,String Type,boolean SummationMode, boolean SuppressErrorMsg) 
	{
		// Row maximum: summation mode uses the whole QueryData, otherwise the current QueryItem.
		if(Type == null || Type.length() == 0 )
		{
			Type = "string";
		}
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetRowMax: "+ "Invalid Attributes: "+ Attribute);
			ptError.setReportError("Invalid Attribute Names");	   
			return null;
		}
		
		if(SummationMode)
		{
		 try
		 {
			 QueryData data = (QueryData)queryData;
			 return data.getRowMax(Attribute, Type,SuppressErrorMsg);
			 
		 }
		 catch(Exception e)
		 {
			 log.info("PTReport: GetRowMax: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute RowMax");
			 return null;
		 }
		}
		else
		{
			try
		    {
				QueryItem item = (QueryItem)queryData;
				return item.getMax(Attribute, Type);
		    }
			catch(Exception e)
			{
				 log.info("PTReport: GetRowMax: "+ e.getMessage());
				 ptError.setReportError("Failed to get Attribute RowMax");
				 return null;
			}
		}   			    				
	}
	
	private String GetSubRowMax(String Attribute,String Type,boolean SummationMode, boolean SuppressErrorMsg) 
	{
		// Row maximum across associated results. Double.MIN_VALUE marks both the starting float
		// and a group without values, so the first real float replaces the start even when
		// negative; dates at the epoch count as no value, and no date gives 0.
		if(Type == null || Type.length() == 0 )
		{
			return "0";
		}
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetSubRowMax: "+ "Invalid Attributes: "+ Attribute);
			ptError.setReportError("Invalid Attribute Names");	   
			return null;
		}
		
		if(SummationMode)
		{
		 try
		 { 
		    	QueryData data = (QueryData)queryData;
		    	QueryData holder = null;
		    	QueryItem item = null;
		    	int i = 0;
		    	long maxInt = Long.MIN_VALUE;
		    	double maxFloat = Double.MIN_VALUE;
		    	java.util.Date maxDate = new Date(0);
		    	while((item =data.getItem(i))!=null)
		    	{
		    		
		    		holder = item.getAssociated();
		    		if(holder!=null)
		    		{		    			
		    			if(Type.equals("int"))
		    			{
		    				long tempInt = holder.subRowMaxMinInt(Attribute,true,SuppressErrorMsg);
		    				if(tempInt != Long.MIN_VALUE)
		    				{
		    					if(tempInt > maxInt)
		    						maxInt = tempInt;
		    				}		    					
		    	    		    
		    			}
		    			if(Type.equals("float"))
		    			{
		    				double tempFloat = holder.subRowMaxMinFloat(Attribute,true,SuppressErrorMsg);
		    				if(tempFloat != Double.MIN_VALUE)
		    				{
		    					if(tempFloat > maxFloat || maxFloat == Double.MIN_VALUE)
		    						maxFloat = tempFloat;
		    				}		    	    			
		    		    }		    				
		    			
		    			if(Type.equals("date"))
		    			{
		    				Date  tempDate = holder.subRowMaxMinDate(Attribute, true, SuppressErrorMsg);
		    				if(tempDate != null && !tempDate.equals(new Date(0))){
		    					if(tempDate.after(maxDate))
		    				{
		    					 maxDate = tempDate;
		    				}	 
		    					}		    					
		    				
		    			}				    			
		    	    }
		    		i++;
		    	}
		    	if(Type.equals("int")) return Long.toString(maxInt);
		    	if(Type.equals("float")) return MathUtils.doubleToString(maxFloat);
		    	if(Type.equals("date"))
    			{
		    		if(maxDate.equals(new Date(0))) return "0";
			    	CsDateFormat formatter=new CsDateFormat(ptDS.GetReportsFormat());
			    	return formatter.format(maxDate);
    			}		    			    		
            
			return "0";		    
					    
		 }
		 catch(Exception e)
		 {
			 log.info("PTReport: GetSubRowMax: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute RowMax");
			 return null;
		 }
		}
		else
		{
			return "0";
		}
			
				    				
	}
	
	private String GetRowMin(String Attribute,String Type,boolean SummationMode, boolean SuppressErrorMsg) 
	{
		// Row minimum: summation mode uses the whole QueryData, otherwise the current QueryItem.
		if(Type == null || Type.length() == 0 )
		{
			Type = "string";
		}
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetRowMin: "+ "Invalid Attributes: "+ Attribute);
			ptError.setReportError("Invalid Attribute Names");	   
			return null;
		}
		
		if(SummationMode)
		{
		 try
		 {
			 QueryData data = (QueryData)queryData;
			 return data.getRowMin(Attribute, Type,SuppressErrorMsg);
			 
		 }
		 catch(Exception e)
		 {
			 log.info("PTReport: GetRowMin: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute RowMin");
			 return null;
		 }
		}
		else
		{
			try
		    {
				QueryItem item = (QueryItem)queryData;
				return item.getMin(Attribute, Type);
		    }
			catch(Exception e)
			{
				 log.info("PTReport: GetRowMin: "+ e.getMessage());
				 ptError.setReportError("Failed to get Attribute RowMin");
				 return null;
			}
		}   			    				
	}
	
	private String GetSubRowMin(String Attribute,String Type,boolean SummationMode, boolean SuppressErrorMsg) 
	{
		// Row minimum across associated results; MAX_VALUE markers skip groups without values, and
		// no date gives 0.
		if(Type == null || Type.length() == 0 )
		{
			return "0";
		}
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetSubRowMin: "+ "Invalid Attributes: "+ Attribute);
			ptError.setReportError("Invalid Attribute Names");	   
			return null;
		}
		
		if(SummationMode)
		{
		 try
		 { 
		    	QueryData data = (QueryData)queryData;
		    	QueryData holder = null;
		    	QueryItem item = null;
		    	int i = 0;
		    	long minInt = Long.MAX_VALUE;
		    	double minFloat = Double.MAX_VALUE;
		    	java.util.Date minDate = new Date(Long.MAX_VALUE);
		    	while((item =data.getItem(i))!=null)
		    	{
		    		
		    		holder = item.getAssociated();
		    		if(holder!=null)
		    		{		    			
		    			if(Type.equals("int"))
		    			{
		    				long tempInt = holder.subRowMaxMinInt(Attribute,false,SuppressErrorMsg);
		    				if(tempInt!=Long.MAX_VALUE)
		    	    			{
		    					if(tempInt < minInt){
		    						minInt = tempInt;
		    					}		    					
		    	    		    }		    				
		    			}
		    			if(Type.equals("float"))
		    			{
		    				double tempFloat = holder.subRowMaxMinFloat(Attribute,false,SuppressErrorMsg);
		    				if(tempFloat!=Double.MAX_VALUE)
		    	    			{
		    					if(tempFloat < minFloat){
		    						minFloat = tempFloat;
		    					}		    					
		    	    		    }		    				
		    			}
		    			if(Type.equals("date"))
		    			{
		    				Date tempDate = holder.subRowMaxMinDate(Attribute, false, SuppressErrorMsg);
		    				if(tempDate != null && !tempDate.equals(new Date(Long.MAX_VALUE))){
		    				if(tempDate.before(minDate))
		    		    		{
		    		    			minDate = tempDate; 
		    		    		}
		    		    	}
		    			}
		    							    			
		    	    }
		    		i++;
		    	}
		    	if(Type.equals("int")) return Long.toString(minInt);
		    	if(Type.equals("float")) return MathUtils.doubleToString(minFloat);
                if(Type.equals("date"))
    			{
			    	if(minDate.equals(new Date(Long.MAX_VALUE))) return "0";
			    	CsDateFormat formatter=new CsDateFormat(ptDS.GetReportsFormat());
			    	return formatter.format(minDate);
			    	
    			}		    			    					    
				    
			return "0";
		 }
		 catch(Exception e)
		 {
			 log.info("PTReport: GetSubRowMin: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute RowMin");
			 return null;
		 }
		}
		else
		{
			return "0";
		}
			
				    				
	}

	private String GetDiff(String Attribute,String RefAttribute,String Type,Date ddate1,Date ddate2,String timeframe) 
	{
		// Difference between two attributes of the current item, or one attribute against the
		// given dates; an empty reference becomes null. The result is turned into a string by
		// concatenation.
		if(Type == null || Type.length() == 0 )
		{
			Type = "string";
		}
		
		if(RefAttribute == null || RefAttribute.length() == 0 )
		{
			RefAttribute = null;
		}
		
		try
		{
			QueryItem item = (QueryItem)queryData;
			return  ""+item.getDiff(Attribute,RefAttribute, Type, ddate1, ddate2, timeframe);
		}
		catch(Exception e)
		{
			 log.info("PTReport: GetDiff: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute Diff");
			 return null;
		}
		   			    				
	}
	
	private String GetDiffSum(String Attribute,String RefAttribute,String Type,Date ddate,String timeframe,boolean SummationMode) 
	{
		// Whole-report sum of differences delegated to the query data; selectReportDiffFunction
		// passes the pair's second attribute as RefAttribute and the grouping flag as
		// SummationMode.
		if(Type == null || Type.length() == 0 )
		{
			Type = "string";
		}
		
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetDiffSum: "+ "Invalid Attribute: "+ Attribute);
			ptError.setReportError("Invalid Attribute Name");	   
			return null;
		}
		
		if(RefAttribute == null || RefAttribute.length() == 0 )
		{
			RefAttribute = null;
		}
		
		try
		{
			QueryData data = (QueryData)queryData;
			return data.getDiffSum(Attribute, RefAttribute, Type, ddate, timeframe, SummationMode);
		}
		catch(Exception e)
		{
			 log.info("PTReport: GetDiffSum: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute Diff Summation");
			 return null;
		}   			    				
	}
	
	private String GetSubDiffSum(String Attribute,String RefAttribute,String Type,Date ddate,String timeframe,boolean SummationMode) 
	{
		// Sum of differences across associated results; an empty type returns 0, date sums default
		// to hours, and float group sums are rounded before adding.
		if(Type == null || Type.length() == 0 )
		{
			return "0";
		}
		
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetSubDiffSum: "+ "Invalid Attribute: "+ Attribute);
			ptError.setReportError("Invalid Attribute Name");	   
			return null;
		}
		
		if(RefAttribute == null || RefAttribute.length() == 0 )
		{
			RefAttribute = null;
		}
		
		if(Type.equals("date")){
			if(timeframe == null || timeframe.length() == 0 )
			{
				timeframe = "hours";
			}	
		}
								
		try
		 {
		    	QueryData data = (QueryData)queryData;
		    	long intSum = 0;
		    	double floatSum = 0;
		    	QueryData holder = null;
		    	QueryItem item = null;
		    	int i = 0;
		    	while((item =data.getItem(i))!=null)
		    	{
		    		
		    		holder = item.getAssociated();
		    		if(holder!=null)
		    		{		    			
		    			if(Type.equals("int"))
		    			{
		    				intSum += holder.calDiffInt(Attribute,RefAttribute,SummationMode);
		    				
		    			}
		    			if(Type.equals("float"))
		    			{
		    				floatSum += MathUtils.round(holder.calDiffFloat(Attribute,RefAttribute,SummationMode),3);
		    				 
		    			}
		    			if(Type.equals("date"))
		    			{
		    				floatSum += holder.calDiffDate(Attribute, RefAttribute, ddate, timeframe, SummationMode);
		    				 
		    			}
		    	    }
		    		i++;
		    	}
                if(Type.equals("int")) return Long.toString(intSum);
                if(Type.equals("float")) return MathUtils.doubleToString(floatSum);
                if(Type.equals("date")) return (MathUtils.round(floatSum,3) +" " +timeframe); 
			    
                return "0";
		 }
		 catch(Exception e)
		 {
			 log.info("PTReport: GetSubDiffSum: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute Diff Summation");
			 return null;
		 }
			 
		   			    				
	}
	
	private String GetDiffAvg(String Attribute,String RefAttribute,String Type,Date ddate,String timeframe,boolean SummationMode) 
	{
		// Whole-report average of differences delegated to the query data.
		if(Type == null || Type.length() == 0 )
		{
			Type = "string";
		}
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetDiffAvg: "+ "Invalid Attribute: "+ Attribute);
			ptError.setReportError("Invalid Attribute Name");	   
			return null;
		}
		
		if(RefAttribute == null || RefAttribute.length() == 0 )
		{
			RefAttribute = null;
		}
		
		try
		{
			QueryData data = (QueryData)queryData;
			return data.getDiffAvg(Attribute, RefAttribute, Type, ddate, timeframe, SummationMode);
		}
		catch(Exception e)
		{
			 log.info("PTReport: GetDiffAvg: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute Diff Average");
			 return null;
		}   			    				
	}
	
    private String GetSubDiffAvg(String Attribute,String RefAttribute,String Type,Date ddate,String timeframe,boolean SummationMode) 
	{
		// Average of differences across associated results: per-type sums divided by the count
		// from getWithValueCountMultiples for the pair, with ints truncated and floats and dates
		// rounded to 3 places.
		if(Type == null || Type.length() == 0 )
		{
			return "0";
		}
		
		if(Attribute == null || Attribute.length() == 0 )
		{
			
			log.info("PTReport: GetSubDiffAvg: "+ "Invalid Attribute: "+ Attribute);
			ptError.setReportError("Invalid Attribute Name");	   
			return null;
		}
		
		if(RefAttribute == null || RefAttribute.length() == 0 )
		{
			RefAttribute = null;
		}
		if(Type.equals("date")){
			if(timeframe == null || timeframe.length() == 0 )
			{
				timeframe = "hours";
			}	
		}
						
		try
		 {
		    	QueryData data = (QueryData)queryData;
		    	long intSum = 0;
		    	double floatSum = 0;
		    	QueryData holder = null;
		    	QueryItem item = null;
		    	int i = 0;
		    	int count = 0;
		    	while((item =data.getItem(i))!=null)
		    	{
		    		
		    		holder = item.getAssociated();
		    		if(holder!=null)
		    		{
		    			count += holder.getWithValueCountMultiples(Attribute,RefAttribute);
		    			if(Type.equals("int"))
		    			{
		    				intSum += holder.calDiffInt(Attribute,RefAttribute,SummationMode);
		    				
		    			}
		    			if(Type.equals("float"))
		    			{
		    				floatSum += MathUtils.round(holder.calDiffFloat(Attribute,RefAttribute,SummationMode),3);
		    				 
		    			}
		    			if(Type.equals("date"))
		    			{
		    				floatSum += holder.calDiffDate(Attribute, RefAttribute, ddate, timeframe, SummationMode);
		    				 
		    			}
		    	    }
		    		i++;
		    	}
		    	floatSum = MathUtils.divide(floatSum, count);
		    	floatSum = MathUtils.round(floatSum,3);
		    	intSum = (long)MathUtils.divide(intSum, count);
		    	
                if(Type.equals("int")) return Long.toString(intSum);
                if(Type.equals("float")) return MathUtils.doubleToString(floatSum);
                if(Type.equals("date")) return (floatSum +" " +timeframe);
			    
                return "0";
		 }
		 catch(Exception e)
		 {
			 log.info("PTReport: GetSubDiffAvg: "+ e.getMessage());
			 ptError.setReportError("Failed to get Attribute Diff Average");
			 return null;
		 }
			 
		   			    				
	}
	


    /**
     * Whole-report maximum difference delegated to the query data; selectReportDiffFunction passes
     * the pair's second attribute as format, the data type as type, the from date as baseline, the
     * date units as rounding and the grouping flag as diffFormat.
     */
    private String GetDiffMax(String attribute, String format, String type, Date baseline, String rounding,
            boolean diffFormat) {
        boolean successflag = true;
        if (type == null || type.length() == 0)
            type = "string";
        if (attribute == null || attribute.length() == 0) {
            successflag = false;
            log.info("PTReport: GetDiffMax: Invalid Attribute: " + attribute);
            ptError.setReportError("Invalid Attribute Name");
        }
        if (!successflag)
            return null;
        if (format == null || format.length() == 0)
            format = null;
        String max = null;
        try {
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

    /**
     * Maximum difference across associated results, skipping groups that return the MIN_VALUE
     * marker; float and date results are rounded to 3 places, and a date with no value gives 0.
     */
    private String GetSubDiffMax(String attribute, String format, String type, Date baseline, String rounding,
            boolean diffFormat) {
        boolean successflag = true;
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
            for (int i = 0; (item = ((QueryData) queryData).getItem(i)) != null; i++) {
                tempQueryData = item.getAssociated();
                if (tempQueryData == null)
                    continue;
                if (type.equals("int")) {
                    lsubchangevalue = tempQueryData.subDiffMaxMinInt(attribute, format, true, diffFormat);
                    if (lsubchangevalue == Long.MIN_VALUE)
                        continue;
                    if (lsubchangevalue > lchchangevalue)
                        lchchangevalue = lsubchangevalue;
                }
                if (type.equals("float")) {
                    fsubchangevalue = tempQueryData.subDiffMaxMinFloat(attribute, format, true, diffFormat);
                    if (fsubchangevalue == Double.MIN_VALUE)
                        continue;
                    if (fsubchangevalue > fchchangevalue || fchchangevalue == Double.MIN_VALUE)
                        fchchangevalue = fsubchangevalue;
                }
                if (type.equals("date")) {
                    fsubchangevalue = tempQueryData.subDiffMaxMinDate(attribute, format, baseline, rounding, true,
                            diffFormat);
                    if (fsubchangevalue == Double.MIN_VALUE)
                        continue;
                    if (fsubchangevalue > fchchangevalue || fchchangevalue == Double.MIN_VALUE)
                        fchchangevalue = fsubchangevalue;
                }
            }
            if (type.equals("int"))
                return Long.toString(lchchangevalue);
            if (type.equals("float"))
                return MathUtils.doubleToString(MathUtils.round(fchchangevalue, 3));
            if (type.equals("date")) {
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

    /**
     * Whole-report minimum difference; arguments map as in GetDiffMax.
     */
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

    /**
     * Minimum difference across associated results, skipping MAX_VALUE markers; a date with no
     * value gives 0.
     */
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

    /**
     * Splits a:b into [a, b]; anything that does not tokenize into exactly two parts keeps the
     * whole string as the first name, e.g. a gives [a, null] and a:b:c gives [a:b:c, null].
     */
    private static String[] parseAttrPair(String attrPairString) {
        StringTokenizer atok;
        String[] retPair = new String[2];
        atok = new StringTokenizer(attrPairString, ":");
        if (atok.countTokens() != 2) {
            retPair[0] = attrPairString;
            retPair[1] = null;
        } else {
            retPair[0] = atok.nextToken();
            retPair[1] = atok.nextToken();
        }
        return retPair;
    }

    /**
     * Parses REPORT_FROM_DATE with REPORT_FROM_DATE_FORMAT or the submit date format, and returns
     * the current time when no from date is given. DateExpander's format is set through a static
     * call right before parsing; a bad date throws ParseException to the caller.
     */
    private Date getFromDate() throws java.text.ParseException {
        Date fromDate = new Date();
        String dateFormat = (String) getLocalParam("REPORT_FROM_DATE_FORMAT");
        if (dateFormat == null || dateFormat.length() == 0)
            dateFormat = ptDS.GetSubmitDateFormat();
        String dateString = (String) getLocalParam("REPORT_FROM_DATE");
        if (dateString != null && dateString.length() > 0) {
            DateExpander.setDateFormat(dateFormat);
            fromDate = DateExpander.generateRealDate(dateString);
        }
        return fromDate;
    }

    /**
     * Same as getFromDate for REPORT_TO_DATE, also using REPORT_FROM_DATE_FORMAT, but returns null
     * when no to date is given.
     */
    private Date getToDate() throws java.text.ParseException {
        Date toDate = null;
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

    /**
     * Formats a log value. Each section follows its SHOW_* local param when present, shown only
     * for true; without it the user's global setting applies if present, otherwise the section is
     * shown. E.g. SHOW_NOTES absent and user_cr_notes false hide notes. RTF_FORMAT forces the RTF
     * export form.
     */
    private String formatLog(String logText, String customExportForm) {
        String transitionFont = (String) getLocalParam("TRANSITION_FONT");
        String modifyFont = (String) getLocalParam("MODIFY_FONT");
        String noteFont = (String) getLocalParam("NOTE_FONT");
        boolean rtf = getLocalParam("RTF_FORMAT") != null;
        boolean forceTransition = getLocalParam("SHOW_TRANSITION_COMMENTS") == null;
        boolean forceModify = getLocalParam("SHOW_MODIFY_EVENTS") == null;
        boolean forceNote = getLocalParam("SHOW_NOTES") == null;
        boolean showTransition = forceTransition ? true
                : ((String) getLocalParam("SHOW_TRANSITION_COMMENTS")).equals("true");
        boolean showModify = forceModify ? true : ((String) getLocalParam("SHOW_MODIFY_EVENTS")).equals("true");
        boolean showNote = forceNote ? true : ((String) getLocalParam("SHOW_NOTES")).equals("true");
        String userSetting = "";
        if (forceTransition) {
            userSetting = (String) getGlobalParam("user_cr_transitions");
            showTransition = userSetting == null ? showTransition : userSetting.equals("true");
        }
        if (forceModify) {
            userSetting = (String) getGlobalParam("user_cr_modifications");
            showModify = userSetting == null ? showModify : userSetting.equals("true");
        }
        if (forceNote) {
            userSetting = (String) getGlobalParam("user_cr_notes");
            showNote = userSetting == null ? showNote : userSetting.equals("true");
        }
        if (rtf)
            customExportForm = "RTF";

        return DbUtils.formatLog(logText, transitionFont, modifyFont, noteFont, showTransition, showModify, showNote,
                customExportForm, false);
    }

    // relationshipName regexp
    private static final Pattern isXOfPattern = Pattern.compile("^is_.*_of$");
    /**
     * Relationship names already in has_x form are used unchanged.
     */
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
        // Builds an inline relationship query: names matching is_x_of or has_x are kept, others
        // become is_name_of, and the source is single-quoted with a tab before the close paren,
        // e.g. master_cr_link and 12 give is_master_cr_link_of('12'<tab>).
        String ret = null;
        if (null != relationshipName && null != relationshipSource) {

            String relationshipSubstituted;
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

    /**
     * Returns the current item's database path, converted with StringUtils.convertChar to the '|'
     * form when CONVERT_SLASHES is present.
     */
    private String getReportItemLocationDatabase() {
        String database = ((QueryItem) queryData).getDatabase();
        if (getLocalParam("CONVERT_SLASHES") != null)
            database = StringUtils.convertChar(database, "\\\\", "|");
        return database;
    }

    // generate a report from inline parameters
    private String run_immediate_report()
    {
        // name of the file the report is written to
        String fileName = null;

        // Runs a configured report inline and returns its output. All string globals, the current
        // item's keys and the context instance go to ReportRunner, which writes to a temporary
        // file in the user's wsfiles directory; the file is read back and deleted, and after a
        // fatal runner error with an error value set, that value is returned instead.
        boolean noMain = null != getLocalParam("INLINE_IMMEDIATE_NO_MAIN");

        String reportBlank = (String) getLocalParam("INLINE_IMMEDIATE_EMPTY_STRING");
        // no_main can be present in the template, with or without a value,
        // and is mapped to a boolean value here
        String noMainStr = (String) getLocalParam("INLINE_IMMEDIATE_NO_MAIN");
        String errorValue = (String) getLocalParam("INLINE_IMMEDIATE_ERROR_VALUE");
        String emptyResultsTemplateName = (String) getLocalParam("INLINE_IMMEDIATE_EMPTY_RESULTS_TEMPLATE");
        // CVID_LIST is converted to CV objects for the runner.
        CV cvids[] = RequestParameters.transformCVIDList((String) getGlobalParam("CVID_LIST"));

        // when no query string is given, a relationship query built from
        // the relationship params is used instead
        String immediateReportQueryString = (String) getLocalParam("INLINE_IMMEDIATE_QUERY_STRING");

        String relationshipName = (String) getLocalParam("INLINE_IMMEDIATE_RELATIONSHIP_NAME");
        String relationshipSource = (String) getLocalParam("INLINE_IMMEDIATE_RELATIONSHIP_SOURCE");
        String immediateReportQueryStringRelationship = buildRelationshipQueryString(relationshipName,
                relationshipSource);
        // An explicit inline query string wins over the relationship query, which is null unless
        // both relationship params are set.
        String queryString = null != immediateReportQueryString ? immediateReportQueryString
                : immediateReportQueryStringRelationship;

        // the current report item, if any
        QueryItem item = null;
        if (queryData != null)
            item = ((QueryItem) queryData);

        // user-level query state that needs to be propagated into the inline
        // query via ReportRunner
        RequestParameters outerParams = new RequestParameters();

        // The inline flag is added first, before the string globals.
        outerParams.addParameter("INLINE_IMMEDIATE_REPORT", Boolean.valueOf(true).toString());

        // copy the string-valued global parameters into the inline report's parameters
        {
            // Only string-valued globals are copied; objects such as the error holder or the query
            // data stay behind.
            java.util.Enumeration paramNames = enumGlobalParams();
            while (paramNames.hasMoreElements()) {
                String key = (String) paramNames.nextElement();
                Object value = getGlobalParam(key);
                if (value instanceof String) {

                    outerParams.addParameter(key, (String) value);
                }
            }
        }

        // Item keys are passed only when a query string is in use, inline or relationship.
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

            // The context's instance is added after any instance taken from the item.
            FormAttribute sourceInstance = contextData.getContextDataAttribute("instance");
            if (null != sourceInstance) {
                outerParams.addParameter("instance", sourceInstance.getValue());
            }
        }

        // The same template type is used for the config lookup and for both config type params.
        int templateType = 3;

        outerParams.addParameter("REPORT_CONFIG_TYPE", String.valueOf(templateType));
        outerParams.addParameter("QUERY_CONFIG_TYPE", String.valueOf(templateType));

        String from_db_path = (String) getGlobalParam("from_db_path");

        // outputText represents the report data formated according the template's export_form
        String outputText = "";
        try {

            // Looks up the report configuration by name and type for this session; its export form
            // becomes the file extension and the runner's output format.
            ConfigEntry rpt = PTUtility.getSystemData().GetRelReportItem(this.reportName, token, templateType, ptError);

            // this returns the template's export form
            String export_form = rpt.GetExportForm();

            // from_db_path becomes QUERY_DBS when INLINE_IMMEDIATE_USE_LOCATION_DATABASE is set,
            // or when the inline query, or lacking one the report's configured query, uses
            // is_associated_cv_of or has_associated_cv.
            if (from_db_path != null) {
                if (null != ((String) getLocalParam("INLINE_IMMEDIATE_USE_LOCATION_DATABASE"))) {

                    outerParams.addParameter("QUERY_DBS", from_db_path);
                } else if (queryString != null) {

                    if (queryString.indexOf("is_associated_cv_of(") != -1
                            || queryString.indexOf("has_associated_cv(") != -1) {

                        outerParams.addParameter("QUERY_DBS", from_db_path);
                    }
                } else {

                    // Without an inline query string, the report's configured query decides
                    // whether the location database is used.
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
                // File name: user, database id, a timestamp to the second, the shared counter,
                // report name and export form extension, filtered by DbUtils.FileNameFilter, e.g.
                // <user>_<dbid>_<timestamp>_7_<report>.html.
                fileName = DbUtils.FileNameFilter(
                        user + "_" + PTUtility.getSystemData().getDatabaseID(database) + "_"
                                + DateUtils.fileNameDateStamp("MM_dd_yyyy_HH_mm_ss") + "_"
                                + reportCounter.getAndIncrement() + "_" + reportName + "." + export_form);

                // The inline run is registered as its own long request and ended in the finally
                // block, with the profiler section closed alongside.
                LongRequest currentRequest = RequestTracker.instance().beginRequest(userInfo,
                        "<inline report request>");
                Profiler.logBegin(token, 3, "ReportRunner for inline report");
                try {

                    ret = new ReportRunner(fileName, this.reportName, export_form, outerParams, queryString, noMain,
                            reportBlank, noMainStr, cvids, false, currentRequest);

                    ret.setEmptyResultsTemplate(emptyResultsTemplateName);
                    ret.run();

                } finally {
                    RequestTracker.instance().endRequest(currentRequest);
                    Profiler.logEnd(token);
                }

            } catch (final Exception e) {
                // A failed run is logged and recorded as a report error, but the method still goes
                // on to read and remove the file.
                log.error("Build Report Failed", e);
                ptError.setReportError("Build Report Failed");
            }

            // The error value replaces the output only when a runner exists, reported a fatal
            // error, and INLINE_IMMEDIATE_ERROR_VALUE is set; otherwise the file content is
            // returned. Both paths delete the report file and its _lck companion.
            if (ret == null || !ret.hasFatalError() || errorValue == null) {

                String reportName = PTUtility.getWsfilesDir(user) + fileName;
                Profiler.logBegin(token, 3, "PTUtility.loadFile");
                try {

                    outputText = PTUtility.loadFile(reportName, "UTF-8");
                } finally {
                    Profiler.logEnd(token);
                }

                // The temporary file and its lock companion are removed after reading.
                new java.io.File(reportName).delete();
                new java.io.File(reportName + "_lck").delete();
            }

            else {
                outputText = errorValue;
                new java.io.File(PTUtility.getWsfilesDir(user) + fileName).delete();
                new java.io.File(PTUtility.getWsfilesDir(user) + fileName + "_lck").delete();
            }

        } catch (Exception e) {
            // Any other exception leaves outputText as it was and sets a general error naming the
            // report through resource java0120.
            log.info("PTReport: Inline Immediate Report: " + e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0120", this.reportName));
        }

        return outputText;
    }

    /**
     * Formats the current time with REPORT_DATE_FORMAT or the reports format and encodes it; a
     * NullPointerException during formatting falls back to Date.toString without encoding.
     */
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
        // e.g. SORT_ORDER_ and 2 give SORT_ORDER_2.
        return refString + count;
    }

    /**
     * Builds the link tooltip: with an empty postfix, resource searchResultsMouseOverSimple with
     * the database label; otherwise ObjectHyperLinkMouseOver with the label, the modifiable_in
     * alias (empty if not configured) and the postfix.
     */
    private String createMouseOverText(String database, String mouseOverPostfix) {
        String retMouseOverText = null;
        String databaseAlias = ServiceLocator.databaseInfoProvider().getDatabase(database).getLabel();
        String arg1 = "";
        String arg2 = null;
        AttributeEntry aEntry = PTUtility.getSystemData().getAttributeEntry("modifiable_in");
        if (mouseOverPostfix.length() == 0) {
            retMouseOverText = PTUtility.getSystemData().getResourceString("searchResultsMouseOverSimple", databaseAlias);
        } else {
            if (aEntry != null) {
                arg1 = aEntry.getAlias(null);
            }
            arg2 = mouseOverPostfix;
            String[] args = new String[] { databaseAlias, arg1, arg2 };
            retMouseOverText = PTUtility.getSystemData().getResourceString("ObjectHyperLinkMouseOver", args);
        }
        return retMouseOverText;
    }

}
