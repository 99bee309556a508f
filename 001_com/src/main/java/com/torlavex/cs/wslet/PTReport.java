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

/*
 * Wslet that renders report fragments selected by local parameters.
 */
public class PTReport extends Wslet {
  static final Logger log = Logger.getLogger(PTReport.class);
  private static final AtomicInteger reportCounter = new AtomicInteger();

  private final int id_REPORT_ITEM_LOCATION_DATABASE = 20000;
  private final String REPORT_ITEM_LOCATION_DATABASE = "REPORT_ITEM_LOCATION_DATABASE";
  private final String INLINE_IMMEDIATE_USE_LOCATION_DATABASE = "INLINE_IMMEDIATE_USE_LOCATION_DATABASE";

  private ConfigFile ptDS = PTUtility.getSystemData().GetPTDataStruct();
  private PTError ptError;

  private String role;
  private String token;
  private String database;
  private String user;
  private UserInfo userInfo;
  private String appID;

  private Object queryData;
  private ContextData contextData;
  private OutputStreamWriter rptOutputStream;

  private String reportName;

  protected String doRun() {
    // Starts empty, so a case that breaks without assigning yields "" rather than a failure.
    String ReportStr = ""; // report information

    ptError = (PTError) getGlobalParam("PT_ERROR");

    role = (String) getGlobalParam("role");
    token = (String) getGlobalParam("token");
    user = (String) getGlobalParam("user");
    database = (String) getGlobalParam("database");

    try {
      final CcmApi api = new CcmApi();
      userInfo = api.GetActiveUserInfo(token);
      appID = userInfo.getAppID();
    }
    catch (final CcmApiException e) {
      appID = null;
      log.info("GetActiveUserInfo Exception: " + e.getMessage());
    }

    // Without PT_ERROR there is nowhere to record errors, so the wslet returns null silently. The
    // user-info lookup above has already run by then.
    if (null == ptError) {
      return null;
    }

    // Determine type of report wslet to run
    int cntlType = getControlType();

    // The offline-database warning returns before QUERY_DATA, BUFFER_FILE and CONTEXT_DATA are
    // read and before the fatal-error check. It is therefore rendered even when the checks below
    // would return null.
    if (cntlType==350) {
      return OfflineWarning
        .renderWslet(ptError.getOfflineDatabases(),
                     (QueryData)queryData, getLocalParams());
    }

    queryData = getGlobalParam("QUERY_DATA");

    // The inline report name comes from the same local parameter that selects case 235.
    reportName = (String) getLocalParam("INLINE_IMMEDIATE_REPORT");

    rptOutputStream =
        (OutputStreamWriter) getGlobalParam("BUFFER_FILE");

    // Error check to make sure required report data exists
    if (queryData == null && reportName == null) {
      return null;
    }
    else if (queryData == null && reportName != null &&
             reportName.length() == 0) {
      log.info("PTReport: Undefined Report");
      ptError.setReportError("Undefined Report");
      return null;
    }

    if (ptError.isFatalError()) {
      return null;
    }
    // Query data is rendered into the buffered output file, so without BUFFER_FILE there is
    // nowhere to write.
    if (queryData != null && rptOutputStream == null) {
      return null;
    }

    // Get the context data
    contextData = (ContextData) getGlobalParam("CONTEXT_DATA");
    // An empty context is treated the same as none. LoadReportTemplate creates a fresh ContextData
    // when this is null.
    if (null == contextData || contextData.size() == 0) {
      contextData = null;
    }

    switch (cntlType) {
    case 22: // REPORT_HEADER
      ReportStr = ParseHeader();
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to Parse the Report Header");
        ReportStr = null;
      }
      break;

    case 120: // REPORT_TITLE
      ReportStr = GetTitle();
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to get the Report Title");
        ReportStr = null;
      }
      break;

    case 23: // REPORT_ATTRS
    {
      // if EmptyResults return the message
      if (ptError.isEmptyResults()) {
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
      // Progress is tracked only for a request with an id whose incremental table exists but is
      // empty, which means all results come at once. A partial increment gets no progress updates.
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

      ReportStr = ParseAttrs((QueryData)queryData,
                             incremental, activeRequest);
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to Parse the Report Attributes");
        ReportStr = null;
      }
      break;
    }

    case 97: // REPORT_FOOTER
      ReportStr = ParseFooter();
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to Parse the Report Footer");
        ReportStr = null;
      }
      break;

    case 91: // REPORT_AUTO_GENERATE
      ReportStr = AutoGenerateReport();
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to Auto Generate the Report");
        ReportStr = null;
      }
      break;

    // This case and the ones that follow up to INLINE_IMMEDIATE_REPORT skip the isFatalError
    // check. Failure is noticed only when they return null.
    case 163: // REPORT_LOG
      ReportStr = reportLog();
      break;

    case 25: // REPORT_ALLOW_MODIFY
      ReportStr = reportAllowModify();
      break;

    case 239: // REPORT_CHECKBOX
      ReportStr = reportCheckBox();
      break;

    case 92: // REPORT_AUTO_ATTR_NAME
      ReportStr = reportAttrName(false);
      break;

    case 93: // REPORT_AUTO_ATTR_VALUE
      ReportStr = reportAttrValue(false);
      break;

    case 108: // REPORT_DETAILS
      ReportStr = getDetails();
      break;

    case 175: // REPORT_SPAN_ATTR_NAME
      ReportStr = reportAttrName(true);
      break;

    case 174: // REPORT_SPAN_ATTR_VALUE
      ReportStr = reportAttrValue(true);
      break;

    case 20000: // REPORT_ITEM_LOCATION_DATABASE
      ReportStr = getReportItemLocationDatabase();
      break;

    case 235: // INLINE_IMMEDIATE_REPORT
      // logEnd sits in the finally block so the profiler begin and end stay paired even if the
      // report throws.
      Profiler.logBegin(token, 3, "run_immediate_report");
      try {
        ReportStr = run_immediate_report();
      }
      finally {
        Profiler.logEnd(token);
      }

      break;

    case 27: // REPORT_GROUP_CHART
    case 26: // REPORT_CHART
      // Both chart types share one method; the flag selects the grouped variant for 27. The
      // dual-attribute charts below work the same way with 250.
      ReportStr = reportCharting(cntlType == 27);
      break;

    case 250: // REPORT_GROUP_DUAL_ATTR_CHART
    case 249: // REPORT_DUAL_ATTR_CHART
      ReportStr = reportDualAttrChart(cntlType == 250);
      break;

    case 24: // REPORT_IMAGE
      // An empty result set renders no image and sets no error.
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

    case 94: // REPORT_REPORTNAME
      ReportStr = GetReportName();
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to get the Report Name");
        ReportStr = null;
      }
      break;

    case 74: // REPORT_QUERYSTRING
        ReportStr = GetQueryString();
        if (ptError.isFatalError()) {
          ptError.appendMessage(
            "Failed to get the Report Query String");
          ReportStr = null;
        }
        break;

    case 73: // REPORT_QUERYNAME
      ReportStr = GetQueryName();
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to get the Report Query Name");
        ReportStr = null;
      }
      break;

    case 121: // REPORT_DATE
      ReportStr = getReportDate();
      break;

    case 28: { // REPORT_COUNT
      // Empty results show "0" without reading the incremental table.
      if (ptError.isEmptyResults()) {
        return "0";
      }
      // Incremental results show their range instead of a plain count.
      Hashtable hashTab = (Hashtable) getGlobalParam("incremental");
      // The "incremental" global must be present for REPORT_COUNT. The range text is used only
      // when all three keys are set; otherwise it falls back to the plain count.
      String incrementStart = (String) hashTab.get("incrementStart");
      String incrementEnd = (String) hashTab.get("incrementEnd");
      String totalSize = (String) hashTab.get("totalSize");
      if (incrementStart == null || incrementEnd == null || totalSize == null)
        ReportStr = GetCount();
      else {
        // The argument order is start, end, total. For example, incrementStart "1", incrementEnd
        // "50" and totalSize "200" fill countOf as 1, 50, 200.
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

    case 29: // REPORT_GROUP_COUNT
      // Empty results show a zero group count rather than an error.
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

    case 193: // REPORT_SUB_GROUP_COUNT
      if (ptError.isEmptyResults()) {
        return "0";
      }
      String grpName = (String) getLocalParam("GROUP_BY");
      ReportStr = GetSubGroupCount(grpName);
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to get the Sub-Report Group Count");
        ReportStr = null;
      }
      break;

    case 30: // REPORT_GROUP_BY
      // Any exception from the grouping lookup is logged and reported with a generic message, not
      // propagated.
      try {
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

    case 135: // REPORT_ATTR_ALIAS
      try {
        // Any exception from the entry lookup or the alias resolution is reported as an alias
        // failure.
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

    case 176: // REPORT_LABELS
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

    case 177: // REPORT_AUTO_GENERATE_LABELS
      ReportStr = AutoGenerateLabelsReport();
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to Auto Generate Labels for the Report");
        ReportStr = null;
      }
      break;

    case 114: // REPORT_DIFF_SUM
      // The flag is true for the top-level diff totals and false for the sub-report variants
      // below.
      ReportStr = reportDiffs(114, "REPORT_DIFF_SUM", true);
      break;

    case 115: // REPORT_DIFF_AVG
      ReportStr = reportDiffs(115, "REPORT_DIFF_AVG", true);
      break;

    case 116: // REPORT_DIFF_MAX
      ReportStr = reportDiffs(116, "REPORT_DIFF_MAX", true);
      break;

    case 117: // REPORT_DIFF_MIN
      ReportStr = reportDiffs(117, "REPORT_DIFF_MIN", true);
      break;

    case 194: // REPORT_SUB_DIFF_SUM
      ReportStr = reportDiffs(194, "REPORT_SUB_DIFF_SUM", false);
      break;

    case 195: // REPORT_SUB_DIFF_AVG
      ReportStr = reportDiffs(195, "REPORT_SUB_DIFF_AVG", false);
      break;

    case 196: // REPORT_SUB_DIFF_MAX
      ReportStr = reportDiffs(196, "REPORT_SUB_DIFF_MAX", false);
      break;

    case 197: // REPORT_SUB_DIFF_MIN
      ReportStr = reportDiffs(197, "REPORT_SUB_DIFF_MIN", false);
      break;

    case 109: // REPORT_SUB_SUM
      ReportStr = reportSubSum();
      break;

    case 110: // REPORT_SUB_AVG
      ReportStr = reportSubAvg();
      break;

    case 111: // REPORT_SUB_MAX
      ReportStr = reportSubMax();
      break;

    case 112: // REPORT_SUB_MIN
      ReportStr = reportSubMin();
      break;

    case 186: // REPORT_SUB_ATTR_VALUE_COUNT
      ReportStr = reportSubAttrValueCount();
      break;

    case 113: // REPORT_SUB_COUNT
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

    case 187: // REPORT_SUM
      ReportStr = reportSum();
      break;

    case 188: // REPORT_ATTR_VALUE_COUNT
      ReportStr = reportAttrValueCount();
      break;

    case 189: // REPORT_AVG
      ReportStr = reportAvg();
      break;

    case 190: // REPORT_MAX
      ReportStr = reportMax();
      break;

    case 191: // REPORT_MIN
      ReportStr = reportMin();
      break;

    case 192: // REPORT_DIFF
      ReportStr = reportDiff();
      break;

    case 136: // GET_REPORT_DATA
      ReportStr = GetReportData();
      if (ptError.isFatalError()) {
        ptError.appendMessage(
          "Failed to Get the Report Parameters");
        ReportStr = null;
      }
      break;

    case 368: { // TABLE_TAG
      // This generates the 'boundary' TABLE lines around a COLUMN_REPORT
      ReportStr = "";

      // Check to see if the template is a COLUMN_REPORT
      ConfigEntry config = ((QueryData)queryData).getConfigEntry(ptError);
      if (config == null || ptError.isFatalError()) {
        break;
      }

      String template;
      try {
        template = PTUtility.loadFile(PTUtility.getReportsDir() +
          config.GetAttrTemplate(), "UTF-8");
      }
      catch (IOException e) {
        break;
      }

      // Only templates marked COLUMN_REPORT get the surrounding table lines. Any other TABLE_TAG
      // value, or any other template, yields "".
      if (template.contains("<!-- COLUMN_REPORT -->")) {
        // The opening tag is emitted only when the config has no header template. The closing tag
        // below is emitted whether or not one exists.
        if ("BEGIN".equalsIgnoreCase
            ((String) getLocalParam("TABLE_TAG")) &&
            config.GetHdrTemplate().length() <= 0) {
          // The BORDER marker in the template selects BORDER=1; without it the table has BORDER=0.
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

    // This is also reached when getControlType returns -1. The null result then causes a second
    // error to be set after the switch.
    default:
      log.info("PTReport: Invalid Report Option");
      ptError.setReportError("Invalid Report Identifier");
      ReportStr = null;
      break;

    } // end switch statement

    // Every branch that ends with a null result is turned into a report error here. An empty
    // string is a valid result and is returned as is.
    if (ReportStr == null) {
      ptError.setReportError("PTReport Wslet Failure");
      return null;
    }
    else {
      return (ReportStr);
    }
  }

  /**
   * Runs a nested template that writes straight to rptOutputStream. It returns "" on success and
   * null on failure, with the reason already recorded in ptError.
   */
  private String LoadReportTemplate(String templateName, Object queryData) {
    String TemplatePath;
    TemplatePath = PTUtility.getReportsDir();

    // Validate Parmeters
    if (queryData == null) {
      log.info("LoadReportTemplate: No Query Data");
      ptError.setReportError("No Query Data");
      return null;
    }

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

    // Hashtable rejects null values, so a null in any put below throws and ends in the catch as
    // "Failed to Load the Template".
    try {
      // Parse Template
      if (contextData == null) {
        contextData = new ContextData();
      }

      // Create a clean hashtable of global params for the template.
      Hashtable params = new Hashtable();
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
      String requestId = (String) getGlobalParam("long_request_id");
      // Only added when present, because Hashtable.put throws on a null value.
      if (null != requestId) {
        params.put("long_request_id", requestId);
      }

      TemplateParser parser = new TemplateParser();
      parser.evaluate(params, new File(PTUtility.getReportsDir() +
                      templateName), rptOutputStream);

      if (ptError.isFatalError()) {
        ptError.appendMessage("Failed to Parse the Template");
        return null;
      }

      return "";
    }
    catch (Exception e) {
      log.error("LoadReportTemplate Exception: ", e);
      ptError.setReportError("Failed to Load the Template");
      return null;
    }
  }

  /**
   * Picks the one fragment type this tag asks for. The first local parameter present wins, so
   * moving a check changes which type is chosen when a tag carries several parameters. Returns -1
   * when none match, and doRun then reports "Invalid Report Identifier".
   */
  private int getControlType() {
    // REPORT_DETAILS
    if ((String) getLocalParam("REPORT_DETAILS") != null) {
      return 108;
    }

    // REPORT_AUTO_ATTR_VALUE
    if ((String) getLocalParam("REPORT_AUTO_ATTR_VALUE") != null) {
      return 93;
    }

    // REPORT_AUTO_ATTR_NAME
    if ((String) getLocalParam("REPORT_AUTO_ATTR_NAME") != null) {
      return 92;
    }

    // REPORT_SPAN_ATTR_VALUE
    if ((String) getLocalParam("REPORT_SPAN_ATTR_VALUE") != null) {
      return 174;
    }

    // REPORT_SPAN_ATTR_NAME
    if ((String) getLocalParam("REPORT_SPAN_ATTR_NAME") != null) {
      return 175;
    }

    // REPORT_ALLOW_MODIFY
    if ((String) getLocalParam("REPORT_ALLOW_MODIFY") != null) {
      return 25;
    }

    // REPORT_CHECKBOX
    if ((String) getLocalParam("REPORT_CHECKBOX") != null) {
      return 239;
    }

    // REPORT_AUTO_GENERATE
    if ((String) getLocalParam("REPORT_AUTO_GENERATE") != null) {
      return 91;
    }

    // REPORT_LOG
    if ((String) getLocalParam("REPORT_LOG") != null) {
      return 163;
    }

    // OFFLINE_DATABASES
    if (null != getLocalParam("OFFLINE_DATABASES")) {
      // Any non-null value counts here, not only a String.
      return 350;
    }

    // GET_REPORT_DATA
    if ((String) getLocalParam("GET_REPORT_DATA") != null) {
      return 136;
    }

    // REPORT_TITLE
    if ((String) getLocalParam("REPORT_TITLE") != null) {
      return 120;
    }

    // REPORT_HEADER
    if ((String) getLocalParam("REPORT_HEADER") != null) {
      return 22;
    }

    // REPORT_ATTRS
    if ((String) getLocalParam("REPORT_ATTRS") != null) {
      return 23;
    }

    // REPORT_FOOTER
    if ((String) getLocalParam("REPORT_FOOTER") != null) {
      return 97;
    }

    // REPORT_DATE
    if ((String) getLocalParam("REPORT_DATE") != null) {
      return 121;
    }

    // REPORT_COUNT
    if ((String) getLocalParam("REPORT_COUNT") != null) {
      return 28;
    }

    // REPORT_REPORTNAME
    if ((String) getLocalParam("REPORT_REPORTNAME") != null) {
      return 94;
    }

    // REPORT_QUERYNAME
    if ((String) getLocalParam("REPORT_QUERYNAME") != null) {
      return 73;
    }

    // REPORT_ITEM_LOCATION_DATABASE
    if ((String) getLocalParam("REPORT_ITEM_LOCATION_DATABASE") != null) {
      return 20000;
    }

    // INLINE_IMMEDIATE_REPORT
    if ((String) getLocalParam("INLINE_IMMEDIATE_REPORT") != null) {
      return 235;
    }

    // TABLE_TAG
    // This generates the 'boundary' TABLE lines around a COLUMN_REPORT
    if ((String) getLocalParam("TABLE_TAG") != null) {
      return 368;
    }

    // REPORT_ATTR_ALIAS
    if ((String) getLocalParam("REPORT_ATTR_ALIAS") != null) {
      return 135;
    }

    // REPORT_LABELS
    if ((String) getLocalParam("REPORT_LABELS") != null) {
      return 176;
    }

    // REPORT_IMAGE
    if ((String) getLocalParam("REPORT_IMAGE") != null) {
      return 24;
    }

    // REPORT_GROUP_COUNT
    if ((String) getLocalParam("REPORT_GROUP_COUNT") != null) {
      return 29;
    }

    // REPORT_CHART
    if ((String) getLocalParam("REPORT_CHART") != null) {
      return 26;
    }

    // REPORT_GROUP_CHART
    if ((String) getLocalParam("REPORT_GROUP_CHART") != null) {
      return 27;
    }

    // REPORT_DUAL_ATTR_CHART
    if ((String) getLocalParam("REPORT_DUAL_ATTR_CHART") != null) {
      return 249;
    }

    // REPORT_GROUP_DUAL_ATTR_CHART
    if ((String) getLocalParam("REPORT_GROUP_DUAL_ATTR_CHART") != null) {
      return 250;
    }

    // REPORT_GROUP_BY
    if ((String) getLocalParam("REPORT_GROUP_BY") != null) {
      return 30;
    }

    // REPORT_QUERYSTRING
    if ((String) getLocalParam("REPORT_QUERYSTRING") != null) {
      return 74;
    }

    // REPORT_AUTO_GENERATE_LABELS
    if ((String) getLocalParam("REPORT_AUTO_GENERATE_LABELS") != null) {
      return 177;
    }

    // REPORT_SUM
    if ((String) getLocalParam("REPORT_SUM") != null) {
      return 187;
    }

    // REPORT_ATTR_VALUE_COUNT
    if ((String) getLocalParam("REPORT_ATTR_VALUE_COUNT") != null) {
      return 188;
    }

    // REPORT_AVG
    if ((String) getLocalParam("REPORT_AVG") != null) {
      return 189;
    }

    // REPORT_MAX
    if ((String) getLocalParam("REPORT_MAX") != null) {
      return 190;
    }

    // REPORT_MIN
    if ((String) getLocalParam("REPORT_MIN") != null) {
      return 191;
    }

    // REPORT_DIFF
    if ((String) getLocalParam("REPORT_DIFF") != null) {
      return 192;
    }

    // REPORT_DIFF_SUM
    if ((String) getLocalParam("REPORT_DIFF_SUM") != null) {
      return 114;
    }

    // REPORT_DIFF_AVG
    if ((String) getLocalParam("REPORT_DIFF_AVG") != null) {
      return 115;
    }

    // REPORT_DIFF_MAX
    if ((String) getLocalParam("REPORT_DIFF_MAX") != null) {
      return 116;
    }

    // REPORT_DIFF_MIN
    if ((String) getLocalParam("REPORT_DIFF_MIN") != null) {
      return 117;
    }

    // REPORT_SUB_DIFF_SUM
    if ((String) getLocalParam("REPORT_SUB_DIFF_SUM") != null) {
      return 194;
    }

    // REPORT_SUB_DIFF_AVG
    if ((String) getLocalParam("REPORT_SUB_DIFF_AVG") != null) {
      return 195;
    }

    // REPORT_SUB_DIFF_MAX
    if ((String) getLocalParam("REPORT_SUB_DIFF_MAX") != null) {
      return 196;
    }

    // REPORT_SUB_DIFF_MIN
    if ((String) getLocalParam("REPORT_SUB_DIFF_MIN") != null) {
      return 197;
    }

    // REPORT_SUB_SUM
    if ((String) getLocalParam("REPORT_SUB_SUM") != null) {
      return 109;
    }

    // REPORT_SUB_ATTR_VALUE_COUNT
    if ((String) getLocalParam("REPORT_SUB_ATTR_VALUE_COUNT") != null) {
      return 186;
    }

    // REPORT_SUB_AVG
    if ((String) getLocalParam("REPORT_SUB_AVG") != null) {
      return 110;
    }

    // REPORT_SUB_MAX
    if ((String) getLocalParam("REPORT_SUB_MAX") != null) {
      return 111;
    }

    // REPORT_SUB_MIN
    if ((String) getLocalParam("REPORT_SUB_MIN") != null) {
      return 112;
    }

    // REPORT_SUB_COUNT
    if ((String) getLocalParam("REPORT_SUB_COUNT") != null) {
      return 113;
    }

    // REPORT_SUB_GROUP_COUNT
    if ((String) getLocalParam("REPORT_SUB_GROUP_COUNT") != null) {
      return 193;
    }

    return -1;
  }
}
