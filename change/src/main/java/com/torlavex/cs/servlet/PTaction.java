/*
 * Receives every GET and POST for the PT web entry point and routes it by its ACTION_FLAG
 * parameter. Both doGet and doPost call initializeRequest and then PerformAction, which runs in
 * three stages. It checks the role, token and configuration timestamp, then runs one
 * action-specific branch that fills either a response page or the shared PTError, and finally
 * streams a report file, sends the page, or renders a status or error template. Report branches
 * name their output file from the static reportCounter and track their work through LongRequest
 * objects. Clients then poll with long_request_id and CCM_FILE until a "_lck" file appears in the
 * user's wsfiles directory. handleIncrementalSubreport cuts a CV list into pages and hands its
 * results back through a MultiReturnValuesHack holder.
 */
package com.torlavex.cs.servlet;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.CachedDownload;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.process.MissingRequiredFieldException;
import com.torlavex.cs.report.FolderMgr;
import com.torlavex.cs.report.FolderOperationException;
import com.torlavex.cs.report.InvalidNameException;
import com.torlavex.cs.report.PromptingQueryExpander;
import com.torlavex.cs.report.ReportRunner;
import com.torlavex.cs.report.RunJspReport;
import com.torlavex.cs.report.builder.ReportMgr;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.LongRequestTracker;
import com.torlavex.cs.request.LongRequestTrackerFactory;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CookieMgr;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.DateUtils;
import com.torlavex.cs.wslet.TemplateParser;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This is the entry class for the web entry for PT system.
 */

public class PTaction extends PTactionBase 
{

	private static final Logger log = Logger.getLogger(PTaction.class);
	/**
	 * Delegate for the user listbox, user report and query update, saved report, profile and
	 * database switch actions. It is created once per servlet instance, so every concurrent
	 * request to this servlet uses the same object.
	 */
	private final PTAdminActions AdminAction = new PTAdminActions();
	
	/**
	 * A counter used when creating output filenames.  (Incorporated
	 * as one of several fields to ensure that the output filename is
	 * unique.)
	 */
	private static final AtomicInteger reportCounter = new AtomicInteger();
	
	/**
	 * The servlet class is Serializable through its base class, so it declares a fixed serial
	 * version.
	 */
	private static final long serialVersionUID = -4845552975228888951L;

	/* doGET
	 * 
	 * Description:
	 * 		The doGet method calls the PerformAction method to perform 
	 * 		the work for the GET requests coming into the servlet.
	 * 		
	 * Input Parameters:
	 *      request	 		this is the HttpServletRequest object
	 * 		response 		this is the HttpServletResponse object
	 * 
	 * Output Parameters:
	 *      none
	 * 
	 * Return value 		
	 *      none
	 * 		
	 * Exception value 		
	 * 		throw ServletException,IOException
	 * 
	 */
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) 
																			throws ServletException, IOException
	{
		// Any Throwable from setup or dispatch, including runtime errors such as a
		// NumberFormatException from a bad numeric parameter, is caught here, so the client always
		// gets the generic java0115 failure page rather than a container error page.
		try
		{
			initializeRequest(request);
			PerformAction(request, response);
		}
		catch (Throwable t)
		{
			// Memory usage is printed before logging so that out-of-memory style failures can be
			// read against the heap state at the moment of failure.
			PTUtility.printMemoryUsage("PTaction");
			log.error("PTaction error", t);
			try
			{
				// If the failure page cannot be written (for example because the response was
				// already partly sent), the IOException is only logged at debug level and the
				// request ends quietly.
				super.sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0115")));
			}
			catch(IOException ex)
			{
				log.debug("Couldn't send response", ex);
			}
		}
	
	} //end of doGET

	/* doPost
	 * 
	 * Description:
	 * 		The doPost method calls the PerformAction method to perform 
	 * 		the work for the POST requests coming into the servlet.
	 * 		
	 * Input Parameters:
	 *      request	 		this is the HttpServletRequest object
	 * 		response 		this is the HttpServletResponse object
	 * 
	 * Output Parameters:
	 *      none
	 * 
	 * Return value 		
	 *      none
	 * 		
	 * Exception value 		
	 * 		throw ServletException,IOException
	 * 
	 */ 
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Same handling as doGet: POST requests go through the identical initialize-then-dispatch
		// path, so any behavioural change to request handling belongs in PerformAction, not here.
		try
		{
			initializeRequest(request);
			PerformAction(request, response);
		}
		catch(Throwable t)
		{
			PTUtility.printMemoryUsage("PTaction");
			log.error("PTaction error", t);
			try
			{
				// Generic java0115 failure text is sent for any uncaught Throwable; a failure to
				// send it is swallowed after a debug log.
				super.sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0115")));
			}
			catch(IOException ex)
			{
				log.debug("Could not send back response", ex);
			}	
		}
		
	} // end of doPost

	/* PerformAction
	 * 
	 * Description:
	 * 		The PerformAction method performs the work for the requests coming into the servlet.
	 * 		It parses the request and calls the appropriate method to perform the work for the 
	 * 		action requested.
	 * 		
	 * Input Parameters:
	 *      request	 		this is the HttpServletRequest object
	 * 		response 		this is the HttpServletResponse object
	 * 
	 * Output Parameters:
	 *      none
	 * 
	 * Return value 		
	 *      none
	 * 
	 */
	
	public void PerformAction(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException
	{
		PTUtility.printMemoryUsage("PTaction");
		// Responses carry no-cache so polling requests for report progress and completion always
		// reach the servlet instead of a cached copy.
		response.setHeader("Cache-Control", "no-cache");

		RequestParameters requestParameters = null;
		try {
			// If parameter extraction throws, the method returns without writing anything itself;
			// any response in that case comes from getRequestParameters.
			requestParameters = getRequestParameters(request, response, false, false, false, -1);
		}
		catch (Exception ex) {
			return;
		}
		// The PTError object is the single error channel for the whole request: branches record
		// problems in it, and the final switch on its error code decides between the normal
		// response and an error template.
		PTError error = new PTError();
		String responsePage = null;
		String reportName = null;
		String reportType = null;
		String errorDetail = null;
		String statusValue = "false";
		CV[] cvids = null;
		// Set to true by every report branch; it tells the final stage that responsePage is a file
		// name in the wsfiles directory rather than page markup.
		boolean responsePageIsFile = false;
		
		// Always true in this method, so file responses are sent with the forced-download variant
		// of streamFileToClient.
		boolean forceDownload = true;
		int dbConfigIndex = -1;
		
		String actionFlag = requestParameters.getParameter("ACTION_FLAG");
		String templateFlag = requestParameters.getParameter("TEMPLATE_FLAG");
		String role = requestParameters.getParameter("role");
		String token = requestParameters.getParameter("token");
		String timestamp = requestParameters.getParameter("timestamp");
		String database = requestParameters.getParameter("database");
		String user = requestParameters.getParameter("user");
		String emptyResultsTemplate = requestParameters.getParameter("empty_results_template");
		String maxQueryTemplate = requestParameters.getParameter("max_query_template");
		String saveReport = requestParameters.getParameter("save_report");
		// A missing save_report parameter means the report is saved; only an explicit value is
		// parsed, so "false" (in any letter case) disables saving and any other text also disables
		// it because Boolean.parseBoolean returns false for it.
		boolean saveReportFlag = (null != saveReport)
				? Boolean.parseBoolean(saveReport) : true;

		// If the timestamp indicator is not passed then it is set
		// to the current time.
		  
		if (timestamp == null)
			timestamp = new java.util.Date().toString();  
			
		// ACTION_FLAG is checked before role and token, so a request with no action gets the
		// java0116 message even if the other values are also missing.
		if (actionFlag == null)
		{
			super.sendResponse(response, LoadStatusErrorTemplate(PTUtility.getSystemData().
									getResourceString("java0116"), templateFlag, role, token, database, error, statusValue));
			return;
		} 
			
		// user_validation is the only action allowed without a role or token; every other action
		// must supply both or gets java0117 or java0118.
		if (role == null && !actionFlag.equals("user_validation"))
		{
			super.sendResponse(response, LoadStatusErrorTemplate(PTUtility.getSystemData().
									getResourceString("java0117"), templateFlag, role, token, database, error, statusValue));
			return;
		}		
	 		
		if (token == null && !actionFlag.equals("user_validation"))
	 	{
	 		super.sendResponse(response, LoadStatusErrorTemplate(PTUtility.getSystemData().
									getResourceString("java0118"), templateFlag, role, token, database, error, statusValue));
			return;
	 	}	
	 		
		// The flag string is mapped to an integer id once, and both switches below work only on
		// this id.
		int action_type = PTUtility.getActionType(actionFlag);
		
		// first make sure that any internally added cookie values are set,
		// then determine whether the action is something we are worried about
		switch (action_type)
		{
			// For report and query actions the user, database, role and token are written to the
			// cookie, and isSupressTokenValue is added so later template output can leave the
			// token value out.
			case PTUtility.id_Query:
			case PTUtility.id_Report:
			case PTUtility.id_TaskReport:
			case PTUtility.id_ObjectReport:
			case PTUtility.id_ProblemReport:
			case PTUtility.id_ImmediateReport:
			case PTUtility.id_Incremental_Query:
			case PTUtility.id_Incremental_Report:
			case PTUtility.id_Incremental_Sub_Report:
				new CookieMgr(request, response).updateCookie(user, database, role, token);
				requestParameters.addParameter("isSupressTokenValue", "true");
				break;
			// we don't care if the reload forms on config load is changed
			case PTUtility.id_UpdateUserProfile:
			case PTUtility.id_ViewAttachment:
			case PTUtility.id_AddUserReport:
			case PTUtility.id_DelUserReport:
			case PTUtility.id_UpdUserReport:
			case PTUtility.id_AddUserQuery:
			case PTUtility.id_DelUserQuery:
			case PTUtility.id_UpdUserQuery:
			case PTUtility.id_AddUserListbox:
			case PTUtility.id_DelUserListbox:
			case PTUtility.id_UpdUserListbox:
			case PTUtility.id_ReportCompletionCheck:
			case PTUtility.id_PT_CANCEL:
			case PTUtility.id_SaveUserSavedReport:
			case PTUtility.id_DeleteUserSavedReport:
			case PTUtility.id_ViewObjectSource:
			case PTUtility.id_UpdateUserProfileXML:
			case PTUtility.id_GenerateElectronicSignature:
			case PTUtility.id_SwitchDatabase:
			case PTUtility.id_DeleteAttachment:
			case PTUtility.id_BulkModifyCompletionCheck:
				break;
			// All remaining actions require the client's timestamp to equal the server's
			// configuration load time. When they differ and RELOAD_FORMS_ON_CONFIGURATION_LOAD is
			// empty or true, the request is refused with java0233; when the setting is false,
			// stale forms are accepted. Any exception while checking gives java0119.
			default:
				try {
					String reloadFormValue = PTUtility.getSystemData().getSystemValue("RELOAD_FORMS_ON_CONFIGURATION_LOAD");					
					if(PTUtility.getSystemData().GetConfigurationDataLoadTime().compareTo(timestamp) != 0 
						&& (StringUtils.valueIsEmty(reloadFormValue) || Boolean.valueOf(reloadFormValue))
						){
						super.sendResponse(response, LoadStatusErrorTemplate(PTUtility.getSystemData().getResourceString("java0233"), 
										   templateFlag, role, token, database, error, statusValue));
						return;
					}
				} catch(Exception ex) {
					super.sendResponse(response, 
							LoadStatusErrorTemplate(PTUtility.getSystemData().getResourceString("java0119"), 
							templateFlag, role, token, database, error, statusValue));
					return;
				}
		}

		// Exactly one branch runs per action id. Each branch sets responsePage, reportType and
		// responsePageIsFile, or records an error, and then breaks to the final stage; branches
		// that stream output or forward the request return directly instead.
		switch (action_type)
		{
			// modify
			case PTUtility.id_ModifyProblem:
			case PTUtility.id_ModifyTask:
			case PTUtility.id_ModifyProblemAttach:
			{
				try
				{
					// ModifyAction returns the page to show; any exception becomes the generic
					// java0228 message with a general error code.
					responsePage = ModifyAction(requestParameters, error);
				}
				catch (Exception ex)
				{
					log.error(ex);
					error.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
					error.setGeneralError();
				}
				break;
			}
			// asynchronous modify
			case PTUtility.id_ModifyProblemAsync:
				// Only CcmApiException is caught here, and its own message is shown to the user;
				// any other exception propagates to doGet or doPost and produces java0115.
				try {
					responsePage = ModifyActionAsync(requestParameters, error);
				} catch (CcmApiException ex) {
					log.error(ex);
					error.appendMessage(ex.getMessage());
					error.setGeneralError();
				}
				break;
			// auto assign
			case PTUtility.id_Auto_AssignProblem:
			case PTUtility.id_Auto_AssignTask:
			case PTUtility.id_Auto_AssignProblemAssoc:
			case PTUtility.id_Auto_AssignProblemAttach:
			case PTUtility.id_Auto_AssignProblemAssocAttach:
			{
				// Auto assign ids are still recognised but always end in a general error, so
				// clients get java0228 instead of the invalid-action path.
				log.info("PTaction: Auto assign actions are no longer supported");
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
				error.setGeneralError();
				break;
			}
			// submit
			case PTUtility.id_SubmitProblem:
			case PTUtility.id_SubmitTask:
			case PTUtility.id_SubmitProblemAttach:
			case PTUtility.id_SubmitRegisteredTask:
			{
				try
				{
					responsePage = SubmitAction(requestParameters, error);
				}
				catch (Exception ex)
				{
					log.error(ex);
					error.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
					error.setGeneralError();
				}
				break;
			}
			// build report
			case PTUtility.id_Query:
			case PTUtility.id_Report:
			{
				// sendJson selects between two reply styles for errors and progress: a small JSON
				// text written straight to the response, or a PTError that the final stage renders
				// as a template.
				String chosenReport = requestParameters.getParameter("CHOSEN_REPORT");
				boolean sendJson = "true".equals(requestParameters.getParameter("sendJsonData"));
				String errorMsg = "";
				try
				{
					if (chosenReport == null || chosenReport.length() == 0)
					{
						log.info("PTaction: Undefined Report");
						errorMsg = PTUtility.getSystemData().getResourceString("java0065");
						if (sendJson) {
							sendResponse(response, "{'rportError': true, 'errorMessage': '"+errorMsg+"'}");
							return;
						} else {
							error.setReportError(errorMsg);
							break;
						}
					}

					String reportConfigTypeStr = requestParameters.getParameter("REPORT_CONFIG_TYPE");
					// A missing REPORT_CONFIG_TYPE means type 0; a value that is not an integer
					// throws NumberFormatException, which the catch below turns into java0121.
					int reportConfigType = reportConfigTypeStr == null ? 0 : Integer.parseInt(reportConfigTypeStr);
					
					// For an ad hoc relationship report, the relationship XML comes from
					// XML_CONTENT or, if that is empty, from the stored report's ad hoc XML. It
					// must pass validateRelationships before createCfg builds a configuration
					// under the chosen or ADHOC_REL_REPORT_NAME name. Validation failure keeps the
					// validator's error and switches to the BlockStatus template.
					String adhocRelReport = requestParameters.getParameter("ADHOC_REL_REPORT");
					if (adhocRelReport != null && "true".equals(adhocRelReport)) {
						String relationshipXML = requestParameters.getParameter("XML_CONTENT");
						if (relationshipXML == null || relationshipXML.length() == 0) {
							int origReportConfigType = requestParameters.getParameter("ORIG_REPORT_CONFIG_TYPE") == null ? 0 : Integer.parseInt(requestParameters.getParameter("ORIG_REPORT_CONFIG_TYPE"));
							ConfigEntry relRptItem = PTUtility.getSystemData().GetRelReportItem(chosenReport, token, origReportConfigType, error);
							relationshipXML = relRptItem.getAdhocRelRptXmlContent();
						}
						ReportMgr reportMgr = new ReportMgr();
						if( !reportMgr.validateRelationships(relationshipXML, error) ) {
							templateFlag = "BlockStatus";
							break;
						} else {
							if(requestParameters.getParameter("ADHOC_REL_REPORT_NAME") != null) {
								chosenReport = requestParameters.getParameter("ADHOC_REL_REPORT_NAME");
							}
							if(!reportMgr.createCfg(relationshipXML,chosenReport,false,error)) {
								error.setReportError(PTUtility.getSystemData().getResourceString("java0121"));
								break;
							}
						}						
					}
					// The report is looked up by the possibly replaced chosenReport name, so an ad
					// hoc report resolves to the configuration just created by createCfg.
					ConfigEntry rel_report = PTUtility.getSystemData().GetRelReportItem(chosenReport, token, reportConfigType, error);	
					if (rel_report == null)
					{
						errorMsg = PTUtility.getSystemData().getResourceString("java0065");
						if (sendJson) {
							sendResponse(response, "{'rportError': true, 'errorMessage': '"+errorMsg+"'}");
							return;
						} else {
							error.setReportError(errorMsg);
							break;
						}
					}
					// peek inside the query to see what kind of stream
					// we are expecting
					ConfigEntry query_entry = getFirstReportLevel(token, rel_report, reportConfigType, error);
					boolean isJspReport = query_entry.GetMainTemplate().endsWith(".jsp");
					reportType = rel_report.GetExportForm();
					responsePageIsFile = true;
					// Output file name is user_databaseId_stamp_counter_report.type, passed
					// through FileNameFilter; for example user "ann", database id 7, counter 42
					// and report "Weekly" with form HTML give "ann_7_<stamp>_42_Weekly.HTML". The
					// counter keeps names distinct when one user starts the same report twice
					// within the same second.
					responsePage = DbUtils.FileNameFilter(user + "_" + PTUtility.getSystemData().getDatabaseID(database) + "_" + DateUtils.fileNameDateStamp("MM_dd_yyyy_HH_mm_ss") + "_" +
							reportCounter.getAndIncrement() + "_" + chosenReport + "." + reportType); 
					UserInfo userInfo = new CcmApi().GetActiveUserInfo(token);
					LongRequest longRequest = null;
					String requestId = requestParameters.getParameter("long_request_id");
					LongRequestTracker requestTracker = LongRequestTrackerFactory.getRequestTracker(false);
					ReportRunner runner = null;
					// Without long_request_id a new tracked request is begun; with one, the
					// existing active request is reused. If the id is no longer active, JSON
					// clients get java0132 and others get the cancel page from doCancel.
					if(requestId == null) { 
						longRequest = requestTracker.beginRequest(userInfo, chosenReport);								
					} else {
						longRequest = requestTracker.getActiveRequest(requestId);
						if(longRequest == null) {
							errorMsg = PTUtility.getSystemData().getResourceString("java0132");
							if(sendJson) {
								sendResponse(response, "{'rportError': true, 'errorMessage': '"+errorMsg+"'}");
								return;
							} else {
								responsePage = doCancel(requestId, error, false);
								break;
							}

						}
					}
					runner = new ReportRunner(responsePage, chosenReport, reportType, requestParameters, longRequest);

					// JSP reports run synchronously in this request thread, and the finally block
					// ends the tracked request even when rendering throws; the response is written
					// by RunJspReport, so the method returns.
					if(isJspReport) {
						try {   
							new RunJspReport(request, response, runner).runReport(chosenReport, rel_report.getStyle(),
									query_entry.GetMainTemplate(),userInfo);
						}
						finally {
							requestTracker.endRequest(longRequest);
						}
						return;
					}
                    // Non-JSP reports run on their own thread so this request can answer within
                    // the polling window while the report keeps running.
                    final Thread thread = new Thread(runner, "API: Report Runner (" + chosenReport + ")");
                    thread.start();
					String reportProgress = PTUtility.getSystemData().getReportProgressInfo();

					// In progress mode the client gets report info right after the runner reports
					// it. The polling interval is report.polling.wait_between_polling_secs
					// (default 4) sent in milliseconds, so the default gives
					// waitBetweenPollingMiliSecs of 4000.
					if("true".equals(reportProgress)) {
						JSONObject jsonObj = new JSONObject();
						JSONObject jsonWithReportInfoForFutureRequests = new JSONObject();
						long waitForProgrssInfoinSeconds = ServiceLocator.appSettings()
								.getAbsLong("report.polling.wait_between_polling_secs", 4);
						
						jsonWithReportInfoForFutureRequests.put("longRequestId", longRequest.getId());
						jsonWithReportInfoForFutureRequests.put("token", token);
						jsonWithReportInfoForFutureRequests.put("role", role);
						jsonWithReportInfoForFutureRequests.put("waitBetweenPollingMiliSecs", waitForProgrssInfoinSeconds * 1000);
						jsonWithReportInfoForFutureRequests.put("reportFile", responsePage);
						jsonWithReportInfoForFutureRequests.put("reportName", chosenReport);
						jsonWithReportInfoForFutureRequests.put("reportType", reportType);
						
						// Phase names are sent so the client can match the progress text it
						// receives later against MAIN_QUERY, RELATIONSHIP_LOOKUP and
						// FORMATTING_RESUTLS.
						jsonObj.put("mainQuery", LongRequest.ReportPhases.MAIN_QUERY.name());
						jsonObj.put("relationshipLookup", LongRequest.ReportPhases.RELATIONSHIP_LOOKUP.name());
						jsonObj.put("formatResults", LongRequest.ReportPhases.FORMATTING_RESUTLS.name());

						// Blocks until the runner has published its report info, so
						// hasReportError, isAlive and getProgress below see the runner's state
						// rather than an empty one.
						longRequest.waitForReportInfo();
						if (longRequest.hasReportError() && sendJson) {
							sendResponse(response, "{rportReady: true}" + "#" + jsonWithReportInfoForFutureRequests.toString());
							return;
						}else if(thread.isAlive()){
							// Progress reply is three '#'-separated parts: the progress text, the
							// JSON the client needs for follow-up requests, and the phase name
							// map. JSON clients get it directly, and others are forwarded to
							// /reportCompletionStatus.do with it in the "data" attribute.
							String progress = longRequest.getProgress() + "#" + jsonWithReportInfoForFutureRequests.toString() + "#" + jsonObj.toString();
							if (sendJson) {
								sendResponse(response, progress);
								return;
							} else {
								request.setAttribute("data", progress);
								RequestDispatcher requestDispatcher = request.getRequestDispatcher("/reportCompletionStatus.do");
		        				requestDispatcher.forward(request, response);
								return;
							}
						}else {
							// The thread has already finished, so the tracked request is ended
							// here and non-JSON clients fall through to the final stage, which
							// streams the file.
							requestTracker.endRequest(longRequest);
							if (sendJson) {
								sendResponse(response, "{rportReady: true}" + "#" + jsonWithReportInfoForFutureRequests.toString());
								return;
							} else {						
								break;
							}
						}
					}
					
					// Without progress mode this thread waits up to
					// report.polling.wait_for_polling_secs (default 30, so 30000 ms per join). A
					// report finished in time is streamed in this same response. Otherwise the
					// completion check template is sent and the runner keeps going; its tracked
					// request is ended later by the completion check action once the lock file
					// exists.
					long waitPeriodInSeconds = ServiceLocator.appSettings()
							.getAbsLong("report.polling.wait_for_polling_secs", 30);
					while (true) {
						try {
							thread.join(waitPeriodInSeconds * 1000);
							if (!thread.isAlive()) {
								requestTracker.endRequest(longRequest);
								break;
							}
							LoadReportCompletionCheck(response, userInfo, longRequest.getId(), templateFlag, responsePage, chosenReport, reportType, error);
							return;
						}
						catch (InterruptedException e) {
							log.error("Build Report Failed due to Thread interruption", e);
						}
					}
				}
				catch (Exception ex)
				{
					log.error(ex);
					errorMsg = PTUtility.getSystemData().getResourceString("java0121");
					if (sendJson) {
						sendResponse(response, "{'rportError': true, 'errorMessage': '"+errorMsg+"'}");
						return;
					} else {
						error.setReportError(errorMsg);
						break;
					}
				}
				
				break;
			}
			// build report for an object
			case PTUtility.id_TaskReport:
			case PTUtility.id_ObjectReport:
			case PTUtility.id_ProblemReport:
			case PTUtility.id_ImmediateReport:
			{
				// DOWNLOAD_FLAG is later handed to LoadReportCompletionCheck as its template flag;
				// when it is absent the finished file is streamed directly.
				String downloadFlag = requestParameters.getParameter("DOWNLOAD_FLAG");
				try
				{
					String objectNumber;
					// The object number parameter depends on the action: task_number, cvid or
					// problem_number. The immediate report uses an empty number, which skips the
					// existence check below.
					switch (action_type)
					{
						case PTUtility.id_TaskReport:
							objectNumber = requestParameters.getParameter("task_number");
							break;
						case PTUtility.id_ObjectReport:
							objectNumber = requestParameters.getParameter("cvid");
							break;
						case PTUtility.id_ProblemReport:
							objectNumber = requestParameters.getParameter("problem_number");
							break;
						default:
							objectNumber = "";
							break;
					}
					// A missing object number and an object that DoesObjectExist cannot find both
					// give java0236.
					if (objectNumber == null)
					{
						error.setReportError(PTUtility.getSystemData().getResourceString("java0236"));
						break;
					}
					if (objectNumber.length() > 0 && !DoesObjectExist(token, action_type, objectNumber, error))
					{
						error.setReportError(PTUtility.getSystemData().getResourceString("java0236"));
						break;
					}
				}
				catch (Exception ex)
				{
					log.error(ex);
					error.setReportError(PTUtility.getSystemData().getResourceString("java0120", requestParameters.getParameter("CHOSEN_REPORT")));
					break;
				}
				try
				{
					reportName = requestParameters.getParameter("CHOSEN_REPORT");
					if (reportName == null || reportName.length() == 0)
					{
						log.info("PTaction: Undefined Report");
						error.setReportError(PTUtility.getSystemData().getResourceString("java0065"));
						break;
					}
					String reportConfigTypeStr = requestParameters.getParameter("REPORT_CONFIG_TYPE");
					int reportConfigType = reportConfigTypeStr == null ? 0 : Integer.parseInt(reportConfigTypeStr);
					UserInfo userInfo = new CcmApi().GetActiveUserInfo(token);
					try
					{
						ConfigEntry rel_report = PTUtility.getSystemData().GetRelReportItem(reportName, token, reportConfigType, error);
						if (rel_report == null)
						{
							error.setReportError(PTUtility.getSystemData().getResourceString("java0065"));
							break;
						}
						ConfigEntry query_entry = getFirstReportLevel(token, rel_report, reportConfigType, error);
						boolean isJspReport = query_entry.GetMainTemplate().endsWith(".jsp");
						reportType = rel_report.GetExportForm();
						responsePageIsFile = true;
						responsePage = DbUtils.FileNameFilter(user + "_" + PTUtility.getSystemData().getDatabaseID(database) + "_" + DateUtils.fileNameDateStamp("MM_dd_yyyy_HH_mm_ss") + "_" +
								reportCounter.getAndIncrement() + "_" + reportName + "." + reportType);
						// Unlike the query and report branch, this branch uses
						// RequestTracker.instance() and always begins a new tracked request; it
						// ends the request in both the JSP and the non-JSP path.
						LongRequest longRequest = RequestTracker.instance().beginRequest(userInfo, reportName);
						if (isJspReport)
						{
							try
							{
								ReportRunner runner = new ReportRunner(responsePage, reportName, reportType, requestParameters, longRequest);
								runner.setEmptyResultsTemplate(emptyResultsTemplate);
								new RunJspReport(request, response, runner).runReport(reportName, rel_report.getStyle(),
										query_entry.GetMainTemplate(), userInfo);
							}
							finally
							{
								RequestTracker.instance().endRequest(longRequest);
							}
							return;
						}
						try
						{
							ReportRunner runner = new ReportRunner(responsePage, reportName, reportType, requestParameters, longRequest);
							runner.setEmptyResultsTemplate(emptyResultsTemplate);
							runner.setMaxQueryTemplate(maxQueryTemplate);
							runner.setSaveReport(saveReportFlag);
							// The runner is run synchronously in this request thread, so the file
							// and its lock file exist once run returns.
							runner.run();
						}
						finally
						{
							RequestTracker.instance().endRequest(longRequest);
						}
						// an error file is viewed as html
						if (lockFileReportError(responsePage, user))
							reportType = "HTML";
						// HTML output, or any output without DOWNLOAD_FLAG, goes to the final
						// stage to be streamed; other downloads get the completion check template
						// named by DOWNLOAD_FLAG with no long request id.
						if (reportType.equals("HTML") || downloadFlag == null)
						{
							break;
						}
						LoadReportCompletionCheck(response, userInfo, null, downloadFlag, responsePage, reportName, reportType, error);
						return;
					}
					catch (Exception ex)
					{
						log.error(ex);
						error.setReportError(PTUtility.getSystemData().getResourceString("java0121"));
						break;
					}
				}
				catch (Exception ex)
				{
					log.error(ex);
					error.setGeneralError(PTUtility.getSystemData().getResourceString("java0120", reportName));
					break;
				}
			}
			// transition
			case PTUtility.id_TransitionProblem:
			case PTUtility.id_TransitionTask:
			case PTUtility.id_TransitionProblemAttach:
			{
				try
				{
					responsePage = TransitionAction(requestParameters, error);
				}
				catch (Exception ex)
				{
					log.error(ex);
					error.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
					error.setGeneralError();
				}
				break;
			}
			// add or delete relationship
			case PTUtility.id_PROBLEM_PROBLEM:
			case PTUtility.id_PROBLEM_TASK:
			case PTUtility.id_PROBLEM_OBJECT:
			case PTUtility.id_TASK_PROBLEM:
			case PTUtility.id_TASK_TASK:
			case PTUtility.id_TASK_OBJECT:
			case PTUtility.id_OBJECT_PROBLEM:
			case PTUtility.id_OBJECT_TASK:
			case PTUtility.id_OBJECT_OBJECT:
			{
				try
				{
					//
					// If the "DISASSOCIATE" parameter is not there then
					// CreateRelationAction is called.  Otherwise, DeleteRelationAction.
					//
					if (requestParameters.getParameter("DISASSOCIATE") == null) {
						responsePage = CreateRelationAction(requestParameters, error);
					} else {
						responsePage = DeleteRelationAction(requestParameters, error);
					}
				}
				catch (Exception ex)
				{
					log.error(ex);
					error.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
					error.setGeneralError();
				}
				break;
			}
			
			case PTUtility.id_DeleteAttachment :
				// Unlike its neighbours, this call has no try block; a missing or non-numeric
				// attachment_cvid raises NumberFormatException, which reaches doGet or doPost and
				// produces java0115.
				responsePage = deleteAttachment(token, requestParameters, error);
				break;

			// incremental report
			case PTUtility.id_Incremental_Query:
			case PTUtility.id_Incremental_Report:
				{
					try
					{
						// A QUERY_DBS value containing a semicolon is refused with java0607 before
						// any report lookup.
						String queryDbs = requestParameters.getParameter("QUERY_DBS");
						if(queryDbs != null && queryDbs.length()!=0 && queryDbs.indexOf(";")!= -1) {
							error.setReportError(PTUtility.getSystemData().getResourceString("java0607"));
							break;
						}
						String chosenReport = requestParameters.getParameter("CHOSEN_REPORT");
						if (chosenReport == null || chosenReport.length() == 0)
						{
							error.setReportError(PTUtility.getSystemData().getResourceString("java0065"));
							break;
						}


						String reportConfigTypeStr = requestParameters.getParameter("REPORT_CONFIG_TYPE");
						int reportConfigType = reportConfigTypeStr == null ? 0 : Integer.parseInt(reportConfigTypeStr);
						
						String adhocRelReport = requestParameters.getParameter("ADHOC_REL_REPORT");
						if (adhocRelReport != null && "true".equals(adhocRelReport)) {
							String relationshipXML = requestParameters.getParameter("XML_CONTENT");
							if (relationshipXML == null || relationshipXML.length() == 0) {
								int origReportConfigType = requestParameters.getParameter("ORIG_REPORT_CONFIG_TYPE") == null ? 0 : Integer.parseInt(requestParameters.getParameter("ORIG_REPORT_CONFIG_TYPE"));
								ConfigEntry relRptItem = PTUtility.getSystemData().GetRelReportItem(chosenReport, token,origReportConfigType, error);
								relationshipXML = relRptItem.getAdhocRelRptXmlContent();
							}
							ReportMgr reportMgr = new ReportMgr();
							if( !reportMgr.validateRelationships(relationshipXML, error) ) {
								templateFlag = "BlockStatus";
								break;
							} else {
								if(requestParameters.getParameter("ADHOC_REL_REPORT_NAME") != null) {
									chosenReport = requestParameters.getParameter("ADHOC_REL_REPORT_NAME");
								}
								// In this branch the ad hoc report name is passed through
								// PTUtility.escape16 before createCfg and before the lookup below,
								// so both use the escaped name.
								chosenReport=PTUtility.escape16(chosenReport);
								if(!reportMgr.createCfg(relationshipXML,chosenReport,false,error)) {
									error.setReportError(PTUtility.getSystemData().getResourceString("java0121"));
									break;
								}
							}
						}
						
						String queryConfigTypeStr = requestParameters.getParameter("QUERY_CONFIG_TYPE");
						// Query config type defaults to the report config type when
						// QUERY_CONFIG_TYPE is absent.
						int queryConfigType = queryConfigTypeStr == null ? reportConfigType : Integer.parseInt(queryConfigTypeStr);

						// get the report definition to determine what query is used
						ConfigEntry report_entry = PTUtility.getSystemData().GetRelReportItem(chosenReport, token, reportConfigType, error);

						if (report_entry == null)
						{
							error.setReportError(PTUtility.getSystemData().getResourceString("java0065"));
							break;
						}
						
						// Query name and query string each come from the request first and fall
						// back to the report's and query's stored values; an empty result at
						// either step ends the branch with java0066 or java0007.
						String query = requestParameters.getParameter("CHOSEN_QUERY");
						if (query == null || query.length() == 0)
						{
							query = report_entry.GetQuery();
						}
						if (query == null || query.length() == 0)
						{
							error.setReportError(PTUtility.getSystemData().getResourceString("java0066"));
							break;
						}							

						// we now have our query definition
						ConfigEntry query_entry = PTUtility.getSystemData().GetQueryItem(query, token, queryConfigType, error);
						if (query_entry == null)
						{
							error.setReportError(PTUtility.getSystemData().getResourceString("java0066"));
							break;
						}

						String queryString = requestParameters.getParameter("QUERY_STRING");
						if (queryString == null || queryString.length() == 0)
						{
							queryString = query_entry.GetQryString();
						}

						if (queryString == null || queryString.length() == 0)
						{
							error.setReportError(PTUtility.getSystemData().getResourceString("java0007"));
							break;
						}

						UserInfo userInfo = new CcmApi().GetActiveUserInfo(token);

						String requestId = requestParameters.getParameter("long_request_id");
						// An unknown or missing long_request_id does not fail: a fallback tracked
						// request is begun so the runs below are still tracked and ended in the
						// finally block.
						LongRequest longRequest = null == requestId ? null : RequestTracker.instance().getActiveRequest(requestId);
						if (longRequest == null) {
							longRequest = RequestTracker.instance().beginRequest(userInfo, "<incremental report fallback request>");
						}
						try
						{
							CV[] list = null;
							try
							{
								String reportTypeStr = report_entry.GetExportForm();
								reportType = reportTypeStr;
								responsePageIsFile = true;
								responsePage = DbUtils.FileNameFilter(user + "_" + PTUtility.getSystemData().getDatabaseID(database) + "_" + DateUtils.fileNameDateStamp("MM_dd_yyyy_HH_mm_ss") + "_" + reportCounter.getAndIncrement() + "_" + chosenReport + "." + reportTypeStr);
								// This full run uses the incremental ReportRunner constructor, and
								// its CV list is taken afterwards for paging. If the list is
								// empty, the file written by this run stays as responsePage.
								ReportRunner runner = new ReportRunner(responsePage, chosenReport, reportType, requestParameters, true, longRequest); 
								runner.run();

								list = runner.getCVIDList();
							}
							catch (Exception exception)
							{
								log.error("Paging Report: Build Report Failed", exception);
								error.setReportError(PTUtility.getSystemData().getResourceString("java0123"));
								break;
							}
							if (list != null && list.length != 0)
							{							
								// now initiate the handling of paging a report
					
								MultiReturnValuesHack multipleReturnValues = new MultiReturnValuesHack();
								multipleReturnValues.reportType = reportType;
								multipleReturnValues.responsePage = responsePage;
								multipleReturnValues.responsePageIsFile = responsePageIsFile;
								multipleReturnValues.templateFlag = templateFlag;
					
								handleIncrementalSubreport(request, response, token, longRequest, user, database, list, requestParameters, multipleReturnValues, error, false);
					
								reportType = multipleReturnValues.reportType;
								responsePage = multipleReturnValues.responsePage;
								responsePageIsFile = multipleReturnValues.responsePageIsFile;
								templateFlag = multipleReturnValues.templateFlag;
							}
						}
						finally {
							RequestTracker.instance().endRequest(longRequest);
						}
					}
					catch (Exception ex)
					{
						log.error("PTaction: Query/Report failed", ex);
						error.setReportError(PTUtility.getSystemData().getResourceString("java0124"));
					}
					break;
				}
			
			// submit on an existing object
			case PTUtility.id_SubmitTaskAssoc:
			case PTUtility.id_SubmitProblemAssoc:
			case PTUtility.id_SubmitProblemAssocAttach:
			{
				try
				{
					// Each of the three submit-on-existing actions reads problem_number, so
					// objectNumber is null only when that parameter is missing.
					String objectNumber = null;
					switch (action_type)
					{
						case PTUtility.id_SubmitTaskAssoc:
						case PTUtility.id_SubmitProblemAssoc:
						case PTUtility.id_SubmitProblemAssocAttach:
							objectNumber = requestParameters.getParameter("problem_number");
							break;
						default:
							break;
					}
					if (objectNumber == null)
					{
						error.appendMessage(PTUtility.getSystemData().getResourceString("java0236"));
						error.setGeneralError();
						break;
					}
					// The associated problem must exist before SubmitAction runs; otherwise
					// java0236 is shown and nothing is submitted.
					if (!DoesObjectExist(token, action_type, objectNumber, error))
					{
						error.appendMessage(PTUtility.getSystemData().getResourceString("java0236"));
						error.setGeneralError();
						break;
					}
					responsePage = SubmitAction(requestParameters, error);
				}
				catch (Exception ex)
				{
					log.error(ex);
					error.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
					error.setGeneralError();
				}
				break;
			}
			
			// view attachment
			case PTUtility.id_ViewAttachment:
			{
				CachedDownload download;
				try
				{
					download = viewAttachment(requestParameters, error);
				}
				catch (Exception ex)
				{
					log.error(ex);
					error.appendMessage(PTUtility.getSystemData().getResourceString("java0136"));
					error.setGeneralError();
					break;
				}
				
				// viewAttachment can report failure through the error object instead of throwing,
				// so the error state is checked before the download is used.
				if (error.isFatalError())
				{
					error.appendMessage(PTUtility.getSystemData().getResourceString("java0137"));
					error.setGeneralError();
					break;
				}
				
				if (download == null)
				{
					error.appendMessage(PTUtility.getSystemData().getResourceString("java0136"));
					error.setGeneralError();
					break;
				}
				
				try
				{
					// On success the attachment is streamed and the method returns; a fatal error
					// raised while streaming falls through to the final stage's error template.
					streamAttachmentFileToClient(response, request, download, error);
    				if (error.isFatalError())
    					break;
    				return;
				}
				catch (Exception ex)
				{
					log.error(ex);
					error.appendMessage(PTUtility.getSystemData().getResourceString("java0138"));
					error.setGeneralError();
				}
				break;
			}
			
			// view object source
			case PTUtility.id_ViewObjectSource:
			{
				CachedDownload download;
				try
				{
					// viewObject takes no error object, so its failures arrive only as exceptions
					// and give java0139.
					download = viewObject(requestParameters);
				}
				catch (Exception ex)
				{
					log.error("Failed to download object source", ex);
					error.appendMessage(PTUtility.getSystemData().getResourceString("java0139"));
					error.setGeneralError();
					break;
				}
				
				if (error.isFatalError())
				{
					error.appendMessage(PTUtility.getSystemData().getResourceString("java0140"));
					error.setGeneralError();
					break;
				}

				try
				{
					String ot = download.getObjectType();

					// Object source is streamed from the temporary file under its display name,
					// with the object type passed as the file mode and no forced download.
					streamFileToClient(response, request, download.getTempFile().getName(), true, download.getDisplayName(), error, ot, false,  null);
					if (error.isFatalError())
						break;
					return;
				}
				catch (Exception ex)
				{
					log.error(ex);
					error.appendMessage(PTUtility.getSystemData().getResourceString("java0141"));
					error.setGeneralError();
				}
				break;
				
			}
			
			case PTUtility.id_DeleteCR:
			{
				try
				{
					responsePage = DeleteCR(requestParameters, error);
				}
				catch (Exception ex)
				{
					log.error(ex);
					error.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
					error.setGeneralError();
				}
				break;
			}
			
			case PTUtility.id_DeleteTask:
			{
				try
				{
					responsePage = DeleteTask(requestParameters, error);
				}
				catch (Exception ex)
				{
					log.error(ex);
					error.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
					error.setGeneralError();
				}
				break;
			}

			case PTUtility.id_AddUserReport:
			{
				try
				{
					responsePage = addUserReport(requestParameters, error);
				}
				catch (Exception ex)
				{
					// Any failure, including a missing required parameter, is logged as a missing
					// report and shown as failedToCreateReportX.
					log.error("User " + user + " tried to save or share report that do not exist.");
					error.setGeneralError(PTUtility.getSystemData().getResourceString("failedToCreateReportX"));
				}
				break;
			}

			case PTUtility.id_DelUserReport:
			{
				try
				{
					responsePage = deleteQueryOrReport(requestParameters, /* isReport: */ true, error);
				}
				catch (Exception ex)
				{
					log.error("User " + user + " tried to delete report that do not exist.");
					error.setGeneralError(PTUtility.getSystemData().getResourceString("failedToDeleteReportX"));
				}
				break;
			}
			
			case PTUtility.id_UpdUserReport:
			{
				try
				{
					responsePage = AdminAction.UpdUserReport(requestParameters, error);
				}
				catch (Exception ex)
				{
					log.error(ex);
					error.setGeneralError(PTUtility.getSystemData().getResourceString("java0229"));
				}
				break;
			}

			case PTUtility.id_AddUserQuery:
			{
				// Saving queries is handled the same as saving and sharing
				// reports.
				try
				{
					responsePage = addUserQuery(requestParameters, error);
				}
				catch (Exception ex)
				{
					log.error(ex);
					// Exception text is HTML-encoded before it is put into the
					// failedToCreateQueryX message shown in the page.
					error.setGeneralError(PTUtility.getSystemData().getResourceString("failedToCreateQueryX", StringUtils.encodeString(ex.getMessage(), "HTML")));
				}
				break;
			}
			
			case PTUtility.id_DelUserQuery :
			{
				try
				{
					responsePage = deleteQueryOrReport(requestParameters, /* isReport: */ false, error);
				}
				catch (Exception ex)
				{
					log.error(ex);
					error.setGeneralError(PTUtility.getSystemData().getResourceString("failedToDeleteQueryX", StringUtils.encodeString(ex.getMessage(), "HTML")));
				}
				break;
			}
			
			case PTUtility.id_UpdUserQuery:
			{
				try
				{
					responsePage = AdminAction.UpdUserQuery(requestParameters, error);
				}
				catch (Exception ex)
				{
					log.error(ex);
					error.setGeneralError(PTUtility.getSystemData().getResourceString("java0229"));
				}

				break;
			}

			case PTUtility.id_AddUserListbox :
			{
				try
				{
					responsePage = AdminAction.AddUserListbox(requestParameters, error);
				}
				catch (Exception ex)
				{
					log.error(ex);
					error.setGeneralError(PTUtility.getSystemData().getResourceString("java0229"));
				}
				break;
			}

			case PTUtility.id_DelUserListbox:
			{
				try
				{
					responsePage = AdminAction.DelUserListbox(requestParameters, error);
				}
				catch (Exception ex)
				{
					log.error(ex);
					error.setGeneralError(PTUtility.getSystemData().getResourceString("java0229"));
				}
				break;
			}

			case PTUtility.id_UpdUserListbox:
			{
				try
				{
					responsePage = AdminAction.UpdUserListbox(requestParameters, error);
				}
				catch (Exception ex)
				{
					log.error(ex);
					error.setGeneralError(PTUtility.getSystemData().getResourceString("java0229"));
				}
				break;
			}

			// view report
			case PTUtility.id_ReportCompletionCheck:
			{
				boolean sendJson = "true".equals(requestParameters.getParameter("sendJsonData"));
				String errorMsg = "";
				try
				{
					// This action is the client's poll for a report started earlier. CCM_FILE must
					// name a file inside the user's wsfiles directory, checked by isInWsfilesDir,
					// so a path such as "../other/x" is refused with java0130.
					responsePage = requestParameters.getParameter("CCM_FILE");
					reportName = requestParameters.getParameter("REPORT_REPORTNAME");
					reportType = requestParameters.getParameter("REPORT_FORM_TYPE");
					String maxAge = requestParameters.getParameter("DOWNLOAD_FLAG");
					String performDownLoadStatusCheck = requestParameters.getParameter("PERFORM_DOWNLOAD");
					if (responsePage == null || responsePage.length() == 0 || !isInWsfilesDir(user, responsePage))
					{
						errorMsg = PTUtility.getSystemData().getResourceString("java0130");
						if(sendJson) {
							sendResponse(response, "{'rportError': true, 'errorMessage': '"+errorMsg+"'}");
							return;
						} else {
							error.setReportError(errorMsg);
							// Clearing templateFlag makes the final error template use the default
							// rather than the template the poll request named.
							templateFlag = null;
							break;
						}
					}

					if (reportName == null || reportName.length() == 0)
					{
						errorMsg = PTUtility.getSystemData().getResourceString("java0027");
						if(sendJson) {
							sendResponse(response, "{'rportError': true, 'errorMessage': '"+errorMsg+"'}");
							return;
						} else {
							error.setReportError(errorMsg);
							templateFlag = null;
							break;
						}
					}
					if (reportType == null || reportType.length() == 0)
					{
						errorMsg = PTUtility.getSystemData().getResourceString("java0131");
						if(sendJson) {
							sendResponse(response, "{'rportError': true, 'errorMessage': '"+errorMsg+"'}");
							return;
						} else {
							error.setReportError(errorMsg);
							templateFlag = null;
							break;
						}
					}
					String fileName = PTUtility.getWsfilesDir(user) + responsePage + "_lck";
					File lockFile = new File(fileName);
					UserInfo userInfo = new CcmApi().GetActiveUserInfo(token);
					String requestId = requestParameters.getParameter("long_request_id");
					requestId = null == requestId ? null : requestId;
					
					// Finished report: JSON clients only get a ready marker and ask again for the
					// file. Other clients end the tracked request and either download the file in
					// the final stage (PERFORM_DOWNLOAD set to anything but "false", or HTML
					// output) or get the completion template named by DOWNLOAD_FLAG.
					if(lockFile.exists() && sendJson) {
						sendResponse(response, "{rportReady: true}");
						return;
					} else if (lockFile.exists()){
						LongRequestTrackerFactory.getRequestTracker(false).endRequest(requestId);
						responsePageIsFile = true;
						// determine if the file is an error file --- if so set the reportType to html to view the error
						if (lockFileReportError(responsePage, user))
							reportType = "HTML";
						if ((performDownLoadStatusCheck != null 
								&& !"false".equals(performDownLoadStatusCheck)) 
								|| reportType.equals("HTML"))
						{
							break;
						}
						LoadReportCompletionCheck(response, userInfo, requestId, maxAge, responsePage, reportName, reportType, error);
						return;
					}
					// Report still running: JSON clients get the tracked request's progress text,
					// and other clients get the completion check template again so they poll once
					// more.
					if (sendJson) {
						LongRequest longRequest = LongRequestTrackerFactory.getRequestTracker(false).getActiveRequest(requestId);
						String progress = longRequest.getProgress();
						sendResponse(response, progress);
						return;
					}
					// the report is not finished yet, so load the report completion check template
					LoadReportCompletionCheck(response, userInfo, requestId, templateFlag, responsePage, reportName, reportType, error);
					return;
				}
				catch (Exception ex)
				{
					log.error(ex);
					errorMsg = PTUtility.getSystemData().getResourceString("java0120", reportName);
					if( sendJson )
					{
						sendResponse(response, "{'rportError': true, 'errorMessage': '"+errorMsg+"'}");
						return;
					}
					else
					{
						error.setReportError(errorMsg);
						break;
					}
				}
			}
			
			// cancel report
			case PTUtility.id_PT_CANCEL:
			{
				// The doCancel() method sets the error state message
				responsePage = doCancel(requestParameters.getParameter("long_request_id"), error, "true".equals(requestParameters.getParameter("isProgressBarTemplate")) ? false : true);
				break;
			}
			
			case PTUtility.id_SaveUserSavedReport:
			{
				responsePage = AdminAction.SaveUserSavedReport(requestParameters, error);
				break;
			}

			case PTUtility.id_DeleteUserSavedReport:
			{
				responsePage = AdminAction.DeleteUserSavedReport(requestParameters, error);
				break;
			}

			case PTUtility.id_Incremental_Sub_Report:
			{
				// this is the client ** triggered ** version
				// of incremental report paging
				UserInfo userInfo;
				// User info is needed to begin a tracked request; if the token cannot be resolved
				// the branch ends with java0124.
				try {
					userInfo = new CcmApi().GetActiveUserInfo(token);
				}
				catch (CcmApiException ex) {
					error.setReportError(PTUtility.getSystemData().getResourceString("java0124"));
					break;
				}
	
				// Holder starts with this method's still-empty values, and
				// handleIncrementalSubreport overwrites whichever ones it sets.
				MultiReturnValuesHack multipleReturnValues = new MultiReturnValuesHack();
				multipleReturnValues.reportType = reportType;
				multipleReturnValues.responsePage = responsePage;
				multipleReturnValues.responsePageIsFile = responsePageIsFile;
				multipleReturnValues.templateFlag = templateFlag;
	
				String requestId = requestParameters.getParameter("long_request_id");
				LongRequest longRequest;
				// A tracked request is reused when long_request_id names an active one; otherwise
				// a new one is begun. Either way it is ended in the finally block.
				if (requestId == null) {
					longRequest = RequestTracker.instance().beginRequest(userInfo, "<incremental subreport request>");
				}
				else {
					longRequest = RequestTracker.instance().getActiveRequest(requestId);
					if (longRequest == null) {
						longRequest = RequestTracker.instance().beginRequest(userInfo, "<incremental subreport request>");
					}
				}
				try {
					String value = requestParameters.getParameter("sorting");
					boolean sorting = value != null ? Boolean.valueOf(value) : false;
					// cvids is still null here, so the page's CV list comes only from the
					// CVID_LIST parameter; without it handleIncrementalSubreport records java0009.
					handleIncrementalSubreport(request, response, token, longRequest, user, database, cvids, requestParameters, multipleReturnValues, error, sorting);
				}
				finally {
					RequestTracker.instance().endRequest(longRequest);
				}
	
				// now copy the potentially modified values from paging out
				// of the multipleReturnValues container
	
				responsePage = multipleReturnValues.responsePage;
				reportType = multipleReturnValues.reportType;
				responsePageIsFile = multipleReturnValues.responsePageIsFile;
				templateFlag = multipleReturnValues.templateFlag;
				break;
			}
		
			case PTUtility.id_UpdateUserProfile:
			{				
				try
				{
					responsePage = AdminAction.UpdateUserProfileAction(requestParameters, error);
				}
				catch (Exception ex)
				{
					log.error(ex);
					error.setGeneralError(PTUtility.getSystemData().getResourceString("java0228"));
					break;
				}
				break;
			}

			case PTUtility.id_UpdateUserProfileXML:
			{
				try
				{
					responsePage = AdminAction.UpdateUserProfileActionXML(requestParameters, error);
				}
				catch (Exception ex)
				{
					log.error(ex);
					error.setGeneralError(PTUtility.getSystemData().getResourceString("java0228"));
					break;
				}
				break;
			}
			
			case PTUtility.id_GenerateElectronicSignature:
				try {
					responsePage = GenerateElectronicSignature(requestParameters, error);
				} catch (Exception ex) {
					log.error(ex);
					error.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
					error.setGeneralError();
				}

				break;               	
			
			case PTUtility.id_SwitchDatabase:
			{
				// switchDatabase receives the raw request and response as well as the parameters,
				// so it can act on the session or cookies directly.
				responsePage = AdminAction.switchDatabase(request, response, requestParameters, error);
				break;
			}

			case PTUtility.id_BulkModifyCompletionCheck:
			{
				try
				{
					responsePage = handleBulkModifyCompletionCheck(requestParameters, error);
				}
				catch (CcmApiException ex)
				{
					// A CcmApiException is shown through the BlockStatus template and not through
					// PTError, so the error code stays NO_ERROR and the final stage sends this
					// page as a normal response.
					responsePage = LoadStatusErrorTemplate(ex.getMessage(), "BlockStatus", role, token, database, error, "false");
				}
				break;
			}
				
			default:
			{
				log.info("PTaction: CRCHG0711E Invalid PT action.");
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
				error.setGeneralError();
				break;
			}
		}
		
		// Final stage: with NO_ERROR the action's result is sent; any other error code renders the
		// status error template with a message chosen below.
		switch (error.getErrorCode())
		{
			case PTError.NO_ERROR:
			{
				// An action that succeeded without producing any page gets the java0069 message.
				if (responsePage == null || responsePage.length() <= 0)
				{
					super.sendResponse(response, LoadStatusErrorTemplate(PTUtility.getSystemData().getResourceString("java0069"),
								                                          templateFlag, role, token, database, error, statusValue));
					return;
				}
				if (responsePageIsFile)
				{
					// HTML files go through the short streamFileToClient overload; other types get
					// a file mode. RTF is sent as BINARY, and every other type uses CRLF when the
					// server's os.name contains "Windows" and LF otherwise.
					if (reportType.equals("HTML"))
					{
						streamFileToClient(response, responsePage, forceDownload, user);
					}
					else
					{
						String fileMode = "BINARY";
						if (!reportType.equals("RTF"))
						{
							if (System.getProperty("os.name").indexOf("Windows") != -1)
								fileMode = "CRLF";
							else
								fileMode = "LF";
						}
						streamFileToClient(response, request, responsePage, true, responsePage, error, fileMode, forceDownload, user);
					}
				}
				else
					super.sendResponse(response, responsePage);
				break;
			}
			default:
			{

				String alertMessage = null;
				if (error.isEmptyResults())
				{
					error.getFirstMessage();
				}
				// Max query and syntax errors use the detailed report error text; other errors
				// show the full message chain in debug mode and only the first message otherwise.
				if (error.isMaxQueryError() || error.isSyntaxError())
				{
					alertMessage = error.getReportErrorMessage(errorDetail);
				}
				else
				{
					if (PTUtility.getDebug())
						alertMessage = error.getMessage();
					else
						alertMessage = error.getFirstMessage();
				}
				super.sendResponse(response, LoadStatusErrorTemplate(alertMessage, templateFlag, role, token, database, error, statusValue));
				break;
			 }
	   	}
	}

	/**
	 * Lets handleIncrementalSubreport pass four values back to PerformAction, since a Java method
	 * returns only one value; callers load the fields before the call and copy them back
	 * afterwards.
	 */
	private static class MultiReturnValuesHack
	{
		private String responsePage;
		private boolean responsePageIsFile;
		private String reportType;
		private String templateFlag;
	}
	
	/**
	 * Checks that a report file name resolves to a file inside the
	 * user's wsfiles directory.
	 */
	private static boolean isInWsfilesDir(String user, String reportFile)
	{
		try
		{
			// Both paths are made canonical before comparing, which resolves ".." and symbolic
			// links. With base "/ws/ann/", "r.html" gives "/ws/ann/r.html" and is accepted, while
			// "../bob/r.html" gives "/ws/bob/r.html" and is refused. The directory itself is
			// refused, and an empty base is compared against the current directory ".".
			String base = PTUtility.getWsfilesDir(user);
			File baseDir = new File(base.length() == 0 ? "." : base).getCanonicalFile();
			File target = new File(base + reportFile).getCanonicalFile();
			return !target.equals(baseDir) && target.toPath().startsWith(baseDir.toPath());
		}
		catch (IOException e)
		{
			// Any failure to resolve a path counts as outside the directory.
			return false;
		}
	}

	/**
	 * Finds the configuration entry of a report's first relation level by looking up its name as a
	 * problem item, then a task item, then an object item, and returning the first match. It
	 * returns null when none of the three lookups matches.
	 */
	private static ConfigEntry getFirstReportLevel(String token, ConfigEntry ptRelReport,
	                                               int configType, PTError error) {
		final String relationName = ptRelReport.GetRelationDef(0);
		
		ConfigEntry ce = PTUtility.getSystemData().GetProblemItem( relationName, token, configType, error);
		if (ce == null) {
			ce = PTUtility.getSystemData().GetTaskItem( relationName, token, configType, error);
			if (ce == null) {
				ce = PTUtility.getSystemData().GetObjectItem( relationName, token, configType, error);
			}
		}
		
		return ce;
	}

	/**
	 * Runs one page of an incremental report.  The page is selected by the
	 * INCREMENT_SIZE and INCREMENT_PAGE_NUMBER request parameters.
	 * 
	 */
	private void handleIncrementalSubreport(HttpServletRequest request, HttpServletResponse response,
	                                        String token, LongRequest incrReportRequest,
                                            String user,
                                            String database, CV[] cv_ids, RequestParameters requestParams,
                                            MultiReturnValuesHack multipleReturnValues,
                                            PTError error,
                                            boolean forceLocalSort)
	{
		String chosenReport = requestParams.getParameter("CHOSEN_REPORT");
		
		// BlockStatus is set first so every early return below leaves the caller with the error
		// template; successful paths later replace the other holder fields.
		multipleReturnValues.templateFlag = "BlockStatus"; // default error template
		
		try
		{
			// determine if we are dealing with a adhoc relationship defined report
			
			boolean isAdhocRelReport = false;
			
			String adhocRelReport = requestParams.getParameter("ADHOC_REL_REPORT");
			if( (adhocRelReport != null) && ( "true".equals(adhocRelReport)) )
			{
				isAdhocRelReport = true;
				String relationshipXML = requestParams.getParameter("XML_CONTENT");
				if (relationshipXML == null || relationshipXML.length() == 0)
				{
					int origReportConfigType = requestParams.getParameter("ORIG_REPORT_CONFIG_TYPE") == null ? 0 : Integer.parseInt(requestParams.getParameter("ORIG_REPORT_CONFIG_TYPE"));
					ConfigEntry relRptItem = PTUtility.getSystemData().GetRelReportItem(chosenReport, token, origReportConfigType, error);
					relationshipXML = relRptItem.getAdhocRelRptXmlContent();
				}
				ReportMgr reportMgr = new ReportMgr();
				// A failed relationship validation returns with the validator's own error
				// recorded; a failed createCfg only records java0121 and the page is still
				// attempted.
				if( !reportMgr.validateRelationships(relationshipXML, error) )
				{
					// we have hit an error state
					return;
				}
				else
				{
					if( (requestParams.getParameter("ADHOC_REL_REPORT_NAME")) != null )
					{
						chosenReport = requestParams.getParameter("ADHOC_REL_REPORT_NAME");
					}
					
					if( !reportMgr.createCfg(relationshipXML, chosenReport, false, error) )
					{
						error.setReportError(PTUtility.getSystemData().getResourceString("java0121"));
					}
				}
			}
			
			int increment_element = 0;
			int increment_page_number = 0;
			
			String cvidListAsString = requestParams.getParameter("CVID_LIST");
			// The CVID_LIST parameter takes precedence over the list passed in; the passed list is
			// used only when the parameter gives null, and with neither the request fails with
			// java0009.
			CV[] cvids = RequestParameters.transformCVIDList(cvidListAsString);
			if (cvids == null) {
				if(cv_ids != null && cv_ids.length!= 0) {
					cvids = cv_ids;
				}else {
					error.appendMessage(PTUtility.getSystemData().getResourceString("java0009"));
					error.setGeneralError();
					return;	
				}
			}

			try
			{
				// INCREMENT_SIZE is required: a missing or non-numeric value gives java0125, a
				// negative one java0126, and zero java0127.
				increment_element = Integer.parseInt(requestParams.getParameter("INCREMENT_SIZE"));
			}
			catch (Exception e)
			{
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0125"));
				error.setGeneralError();
				return;
			}
			
			if( increment_element < 0 )
			{
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0126"));
				error.setGeneralError();
				return;
			}
			else if( increment_element == 0 )
			{
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0127"));
				error.setGeneralError();
				return;
			}

			String incrementPageNumberAsString = requestParams.getParameter("INCREMENT_PAGE_NUMBER");
			if (incrementPageNumberAsString != null)
			{
				try
				{
					// A non-numeric page number records java0128 but does not return, so
					// processing continues with page index 0.
					increment_page_number = Integer.parseInt(incrementPageNumberAsString);
				}
				catch (Exception e)
				{
					error.appendMessage(PTUtility.getSystemData().getResourceString("java0128"));
					error.setGeneralError();
				}
			}
			
			// Page numbers are 1-based on the wire and turned into a 0-based index; both 0 and 1
			// select the first page.
			if( increment_page_number != 0 )
				increment_page_number += -1;
			
			// Example: size 10 and page 3 give index 2, from 20 and to 30. With 25 CVs, to is
			// clamped to 25 and the page holds 5 entries. With exactly 20 CVs, from equals the
			// length, so the page is empty rather than an error; only from greater than the length
			// gives java0129.
			int from = increment_page_number * increment_element;
			int to = from + increment_element;

			if (from > cvids.length)
			{
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0129"));
				error.setGeneralError();
				return;
			}
			
			if (to > cvids.length)
				to = cvids.length;
			
			
			CV[] incremental_cvid_list = new CV[to - from];
			
			int array_index = 0;
			for(int i = from; i < to; i++ )
			{
				incremental_cvid_list[array_index] = cvids[i];
				array_index++;
			}

			if (chosenReport == null || chosenReport.length() == 0)
			{
				log.info("PTaction: Paging Report: Undefined Report");
				error.setReportError(PTUtility.getSystemData().getResourceString("java0065"));
			}
			else
			{
				// dump the incremental parameters into the hashtable here

				Hashtable<String, String> incrementParametersHashtable = new Hashtable<String, String>();
				
				// Values are 1-based for display: the example above gives incrementStart 21,
				// incrementEnd 25, totalSize 25 and INCREMENT_PAGE_NUMBER 3. The full CV list is
				// re-encoded so the next page request can send it back.
				incrementParametersHashtable.put("incrementStart", Integer.toString(from + 1));
				incrementParametersHashtable.put("incrementEnd", Integer.toString(to));
				incrementParametersHashtable.put("totalSize", Integer.toString(cvids.length));
				incrementParametersHashtable.put("INCREMENT_SIZE", Integer.toString(increment_element));
				incrementParametersHashtable.put("INCREMENT_PAGE_NUMBER", Integer.toString(increment_page_number + 1));
				incrementParametersHashtable.put("CVID_LIST", RequestParameters.transformCVIDList(cvids));
				
												
				String reportConfigTypeStr = requestParams.getParameter("REPORT_CONFIG_TYPE");
				// Without REPORT_CONFIG_TYPE, ad hoc relationship reports use config type 3 and
				// stored reports use type 0.
				int reportConfigType = reportConfigTypeStr == null ? (isAdhocRelReport ? 3 : 0) : Integer.parseInt(reportConfigTypeStr);
				
				try
				{
					ConfigEntry rel_report = PTUtility.getSystemData().GetRelReportItem(chosenReport, token, reportConfigType, error);
					String reportTypeStr = rel_report.GetExportForm();

					multipleReturnValues.reportType = reportTypeStr;
					multipleReturnValues.responsePage = DbUtils.FileNameFilter(user + "_" + PTUtility.getSystemData().getDatabaseID(database) + "_" + DateUtils.fileNameDateStamp("MM_dd_yyyy_HH_mm_ss") + "_" + reportCounter.getAndIncrement() + "_" + chosenReport + "." + reportTypeStr);

					multipleReturnValues.responsePageIsFile = true;
					
					boolean isIncrementallyAlgorithmEnabled = false;
					// The incremental algorithm flag is passed as true only for the first page
					// (index 0); later pages run with it false.
					if (increment_page_number == 0)
						isIncrementallyAlgorithmEnabled = true;
				
					ReportRunner reportRunner = new ReportRunner(multipleReturnValues.responsePage, chosenReport, reportTypeStr, requestParams, incremental_cvid_list, isIncrementallyAlgorithmEnabled, incrementParametersHashtable, incrReportRequest, forceLocalSort);
					
					ConfigEntry reportConfEntry = PTUtility.getSystemData().GetRelReportItem( chosenReport, token, reportConfigType, error);
					ConfigEntry query_entry = getFirstReportLevel(token, reportConfEntry, reportConfigType, error);
					
					boolean isJspReport = query_entry.GetMainTemplate().endsWith(".jsp");
					// JSP reports render the page straight into the response through RunJspReport;
					// other reports run synchronously and write the file named in the holder.
					if(isJspReport) 
					{						
						new RunJspReport(request, response, reportRunner).runReport(chosenReport, reportConfEntry.getStyle(),
								query_entry.GetMainTemplate(), new CcmApi().GetActiveUserInfo(token));
					}
					else {
					// now actually run the report
					reportRunner.run(); 
				}
			}
				catch (Exception exception)
				{
					log.error(exception);
					error.setReportError(PTUtility.getSystemData().getResourceString("java0123"));
				}
				
		}
		}
		catch (Exception ex)
		{
			log.error(ex);
			// Any unexpected failure, such as a null report entry, is recorded as a general
			// java0120 error naming the report.
			error.setGeneralError(PTUtility.getSystemData().getResourceString("java0120", chosenReport));
		}
	}
	
	private String doCancel(String requestId, PTError error, boolean genData) {
		// The tracker comes from the factory with the genData flag, and the request with the given
		// id is cancelled through it before the page is built.
		LongRequestTracker requestTracker = LongRequestTrackerFactory.getRequestTracker(genData);
		requestTracker.cancelRequest(requestId);
		Hashtable<String, String> properties = new Hashtable<String, String>();
		properties.put("ERROR_STATE", PTUtility.getSystemData().getResourceString("java0132"));
		properties.put("ACTION_STATUS_VALUE", "true");

		// Cancellation is reported through the BlockStatus template with java0132 as its state and
		// ACTION_STATUS_VALUE "true".
		String templateFile = PTUtility.getSystemData().getTemplateFile("BlockStatus", null);

		String templateErrState = loadTemplate(properties, templateFile, error);

		return templateErrState;
	}
	
	private String deleteAttachment(String token, RequestParameters requestParameters, PTError error)
		{
		int attachmentCvid = Integer.parseInt(requestParameters.getParameter("attachment_cvid"));
		
		String callback = requestParameters.getParameter("CCM_CALLBACK"),
				templateFlg = requestParameters.getParameter("TEMPLATE_FLAG"),
				userRole = requestParameters.getParameter("role"),
				databaseName = requestParameters.getParameter("database"),
				relationName = requestParameters.getParameter("RELATION_NAME");
		
		// Without RELATION_NAME the attachment is removed from the relation named "attachment".
		if (relationName == null)
				relationName = "attachment";

		try {
			UserInfo info = new CcmApi().GetActiveUserInfo(token);

			ServiceLocator.attachmentService().deleteAttachment(info, attachmentCvid, relationName);
		} catch (CcmApiException ex) {
			log.error("Failed to get userInfo object.", ex);
			// When the token cannot be resolved, the exception message itself is returned as the
			// response page.
			return ex.getMessage();
		} catch (ChangeRuntimeException ex) {
			log.error("Failed to delete attachment:", ex);
			return LoadStatusErrorTemplate(ex.getMessage(), templateFlg, userRole, token, databaseName, error, "false");
		}

		// Success page carries the CCM_CALLBACK value so the client template can run its callback
		// after the deletion.
		return loadStatusSuccessTemplate(PTUtility.getSystemData().getResourceString("attachmentDeleteSucceeded"), templateFlg,
										token, error, callback, null, null);
	}


	/* LoadReportCompletionCheck
	 * 
	 * Description:
	 * 		Loads the report completion check template for a report file
	 * 		and sends it to the client.
	 * Input Parameters:
	 *      response  		this is the HttpServletResponse object
	 *      userInfo		the user who issued the command
	 *      requestId		the long request id, may be null
	 *      templateFlag	the template to load, ReportCompletionCheck if empty
	 *      ccmFile			the report file
	 *      reportName		name of the report
	 *      reportType		type of file
	 *      error			the error state
	 * 
	 * Output Parameters:
	 *      none
	 * 
	 * Return value 	 		
	 *      none
	 * 
	 */
	public void LoadReportCompletionCheck(HttpServletResponse response, UserInfo userInfo, String requestId, String templateFlag, String ccmFile, String reportName, String reportType, PTError error) throws IOException
	{
		try
		{
			Hashtable<String, Object> PT_extra_properties = new Hashtable<String, Object>();
			// ERROR_STATE packs file, report name, report type and the user's wsfiles directory
			// into one '|'-separated string, for example "f.HTML|Weekly|HTML|<dir>", which the
			// completion template splits apart again.
			PT_extra_properties.put("ERROR_STATE", ccmFile + "|" + reportName + "|" + reportType + "|" + (PTUtility.getTrapezeWsfilesDir(userInfo.getUser())));

			PT_extra_properties.put("CCM_FILE", ccmFile);
			PT_extra_properties.put("role", userInfo.getRole());
			PT_extra_properties.put("token", userInfo.getToken());
			PT_extra_properties.put("database", userInfo.getDatabase());
			PT_extra_properties.put("timestamp", PTUtility.getSystemData().GetConfigurationDataLoadTime());
			PT_extra_properties.put("user", userInfo.getUser());
			// long_request_id is added only when known, so templates for reports without a tracked
			// request receive no such key.
			if (null != requestId) {
				PT_extra_properties.put("long_request_id", requestId);
			}

			// Error state is cleared before parsing so that the fatal-error test after evaluate
			// reflects only problems raised by the template itself.
			error.ClearError();
			if (templateFlag == null || templateFlag.length() == 0)
				templateFlag = "ReportCompletionCheck";
			// An empty templateFlag means ReportCompletionCheck. When the role-specific lookup of
			// the named template finds nothing, ReportCompletionCheck is tried as a fallback, and
			// if that is missing too java0142 is sent.
			String template = PTUtility.getSystemData().getTemplateFile(templateFlag, userInfo.getRole());
			if (template == null || template.length() == 0)
			{
				log.info("LoadTemplate: CRCHG0709E Template not found.");
				template = PTUtility.getSystemData().getTemplateFile("ReportCompletionCheck",userInfo.getRole());
				if (template == null || template.length() == 0)
				{
					log.info("LoadTemplate: CRCHG0709E Template not found.");
					super.sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0142")));
					return;
				}
			}
			// The template path and every property are written at info level, but only while debug
			// logging is enabled for this class.
			if (log.isDebugEnabled())
			{
				log.info("LoadTemplate: " + PTUtility.getFormsDir() + template);
				Enumeration<String> e = PT_extra_properties.keys();
				if (e.hasMoreElements())
				{
					while (e.hasMoreElements())
					{
						String key = e.nextElement();
						log.info("Load Report Completion Check Data:" + key + ":" + PT_extra_properties.get(key));
					}
				}
			}
			// Here is where we process this template
			try
			{
				// The error object is handed to the template so the parser can record failures in
				// it; a fatal error afterwards replaces the rendered text with java0142.
				PT_extra_properties.put("PT_ERROR", error);
				TemplateParser pt_query = new TemplateParser();
				String statusValue = pt_query.evaluate(PT_extra_properties, new File(PTUtility.getFormsDir() + template));
				if (error.isFatalError())
				{
					log.info("Failed to Parse the Template");
					super.sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0142")));
					return;
				}
				super.sendResponse(response, statusValue);
				return;
			}
			catch (Exception ex)
			{
				log.error(ex);
				super.sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0142")));
				return;
			 }
		}
		catch (Exception ex2)
		{
			log.error(ex2);
			super.sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0142")));
			return;
		}
	}

	/*	 CreateRelationAction
	 * 
	 * Description:
	 * 		This method is implemented to allow a user to create a new
	 *      relationship between two items.
	 * 		
	 * Input Parameters:
	 *      requestParameters	the parameters of the request
	 *      error				the error state
	 * 
	 * Output Parameters:
	 *      none
	 * 
	 * Return value 		
	 *      A string to pass back to the screen, or null on error
	 * 
	 */
	
	protected String CreateRelationAction(RequestParameters requestParameters, PTError error)
	{
		String templateFlag = requestParameters.getParameter("TEMPLATE_FLAG");
		String token = requestParameters.getParameter("token");
		String responsePage = null;
		
		try
		{
			// do_CreateRelation returns text either way: null means outright failure (java0170),
			// and a fatal error means the returned text explains the failure and is added before
			// java0232.
			responsePage = do_CreateRelation(requestParameters,error);
			if (responsePage == null)
			{
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0170"));
				error.setGeneralError();
				return null;
			}
			if (error.isFatalError())
			{
				error.appendMessage(responsePage);
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0232"));
				return null;
			}
		}
		catch (Exception ex)
		{
			// Exception text is HTML-encoded because it becomes part of the page shown to the
			// user.
			error.setGeneralError(StringUtils.encodeString(ex.getMessage(), "HTML")); 
			return null;
		}
		String callback = requestParameters.getParameter("CCM_CALLBACK");
		
		return loadStatusSuccessTemplate(responsePage, templateFlag, token, error, callback, null, null);
	}
	
	/*	 DeleteRelationAction
	 * 
	 * Description:
	 * 		This method is implemented to allow a user to delete an existing
	 *      relationship between two items.
	 * 		
	 * Input Parameters:
	 *      requestParameters	the parameters of the request
	 *      error				the error state
	 * 
	 * Output Parameters:
	 *      none
	 * 
	 * Return value 		
	 *      A string to pass back to the screen, or null on error
	 * 
	 */
	
	protected String DeleteRelationAction(RequestParameters requestParameters, PTError error)
	{		
		String templateFlag = requestParameters.getParameter("TEMPLATE_FLAG");
		String token = requestParameters.getParameter("token");
		String responsePage = null;
		
		try
		{
			// Same result rules as creation: null gives java0172, and a fatal error adds the
			// returned text followed by java0232.
			responsePage = do_DeleteRelation(requestParameters, error);
			if (responsePage == null)
			{
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0172"));
				error.setGeneralError();
				return null;
			}
			if (error.isFatalError())
			{
				error.appendMessage(responsePage);
				error.appendMessage(PTUtility.getSystemData().getResourceString("java0232"));
				return null;
			}
		}
		catch (Exception ex)
		{
			log.debug(ex.getMessage(), ex);
			error.appendMessage(ex.getMessage());
			error.setGeneralError();
			return null;
		 }
		String callback = requestParameters.getParameter("CCM_CALLBACK");
		return loadStatusSuccessTemplate(responsePage, templateFlag, token, error, callback, null, null);
	}
	
	/**
	 * Opens a lock file that will result in an indication of if the report file is to be used for display
	 * or if it is an error file (generated by a report error)
	 * 
	 * @param reportFile the report file name
	 * @param user the user owning the report file
	 * @return the flag stored in the lock file, false if it cannot be read
	 */
	private boolean lockFileReportError(String reportFile, String user)
	{
		String fileName = PTUtility.getWsfilesDir(user) + reportFile + "_lck";
		DataInputStream in = null;
		
		boolean retValue = false;
		try
		{
			in = new DataInputStream(new FileInputStream(fileName));
			retValue = in.readBoolean();				
		}
		catch (final IOException e)
		{
			// A missing or empty lock file is logged and treated as a normal report (false).
			log.info("Failed to read in contents of report lock file");
		}
		finally
		{
			// Closing errors are ignored, including the one raised when the stream never opened
			// and in is still null.
			try
			{
				in.close();
			}
			catch (final Exception ex)
			{
			}
		}
		return retValue;
	}
	
	private static String deleteQueryOrReport(RequestParameters parameters, boolean isReport, PTError error)
			throws MissingRequiredFieldException, CcmApiException, FolderOperationException {
		// Token, listbox name and the item key (CHOSEN_REPORT or CHOSEN_QUERY) are required, and a
		// missing one throws MissingRequiredFieldException, which the caller turns into its
		// failedToDelete message.
		String token = parameters.getRequiredParameter("token");
		String datalistBoxName = parameters.getRequiredParameter("CCM_DATALISTBOX");
		String chosenItemKey = parameters.getRequiredParameter(isReport ? "CHOSEN_REPORT" : "CHOSEN_QUERY");
		boolean isShared = parameters.getBooleanParameter("SHARED");
		String CCM_TEMPLATE = parameters.getParameter("TEMPLATE_FLAG");
		String callback = parameters.getParameter("CCM_CALLBACK");

		UserInfo userInfo = new CcmApi().GetActiveUserInfo(token);
		// folder type: 2 for shared, 1 for user
		int folderType = isShared ? 2 : 1;
		FolderMgr dsm = FolderMgr.getInstance(userInfo);
		dsm.deleteFolderMember(folderType, datalistBoxName, chosenItemKey);

		// Success message is java0416 for reports and java0420 for queries.
		return loadStatusSuccessTemplate(PTUtility.getSystemData().getResourceString(isReport ? "java0416" : "java0420"),
				CCM_TEMPLATE, userInfo, error, callback, null, null);
	}

	private static String addUserReport(RequestParameters parameters, PTError error)
			throws MissingRequiredFieldException, CcmApiException, FolderOperationException, InvalidNameException,
			NumberFormatException {
		String token = parameters.getRequiredParameter("token");
		String datalistBoxName = parameters.getRequiredParameter("CCM_DATALISTBOX");
		String ccmReport = parameters.getRequiredParameter("CCM_REPORT");

		String queryString = parameters.getRequiredParameter("QUERY_STRING");

		String chosenReport = parameters.getRequiredParameter("CHOSEN_REPORT");

		String chosenQuery = parameters.getRequiredParameter("CHOSEN_QUERY");

		String description = parameters.getRequiredParameter("DESCRIPTION");

		boolean isIncremental = parameters.getBooleanParameter("INCREMENTAL");

		boolean isShared = parameters.getBooleanParameter("SHARED");

		String folderName = parameters.getParameter("FOLDER");

		String CCM_TEMPLATE = parameters.getParameter("TEMPLATE_FLAG");

		String callback = parameters.getParameter("CCM_CALLBACK");

		// INCREMENT_SIZE is read only for incremental reports; non-incremental reports store an
		// increment size of 0.
		int incrementSize = (isIncremental) ? parameters.getIntegerParameter("INCREMENT_SIZE") : 0;

		Vector report_params = getReportParams(parameters);

		// folder type: 2 for shared, 1 for user
		int folderType = isShared ? 2 : 1;

		// Report and query config types default to the folder type, so an unspecified shared save
		// uses 2 and a personal save uses 1.
		int reportConfigType = (parameters.getParameter("REPORT_CONFIG_TYPE") == null) ? folderType
				: (Integer.valueOf(parameters.getParameter("REPORT_CONFIG_TYPE")).intValue());

		int queryConfigType = (parameters.getParameter("QUERY_CONFIG_TYPE") == null) ? folderType : Integer
				.valueOf(parameters.getRequiredParameter("QUERY_CONFIG_TYPE")).intValue();

		List<String> databases = extractDatabases(parameters);

		String promptingQueryXML = parameters.getParameter("PROMPTING_QUERY_XML");

		// When the request carries placeholder values, they are substituted into the query string
		// before it is stored.
		Map placeholderValues = PromptingQueryExpander.extractPlaceholderValues(parameters);
		if (!placeholderValues.isEmpty()) {
			PromptingQueryExpander promptingQueryExpander = new PromptingQueryExpander(queryString);
			queryString = promptingQueryExpander.expand(placeholderValues);
		}

		UserInfo userInfo = new CcmApi().GetActiveUserInfo(token);

		String xmlContent = parameters.getParameter("XML_CONTENT");
		// Stored XML gets the XML version declaration and a line separator in front of the
		// submitted content; an absent XML_CONTENT stays null.
		if (xmlContent != null) {
			xmlContent = XmlMgrBase.GetXMLVersion() + PTUtility.Line_Separator + xmlContent;
		}
		FolderMgr dsm = FolderMgr.getInstance(userInfo);
		dsm.createReportMember(folderType, datalistBoxName, folderName, ccmReport, chosenReport,
				reportConfigType, chosenQuery, queryConfigType, queryString, description, report_params, isIncremental,
				incrementSize, promptingQueryXML, databases, xmlContent);

		return loadStatusSuccessTemplate(PTUtility.getSystemData().getResourceString("java0454"), CCM_TEMPLATE, userInfo,
				error, callback, null, null);
	}
	
	/**
	 * Reads DATABASES as a JSON array of database names; a missing parameter or a parse
	 * IOException gives an empty list.
	 */
	private static List<String> extractDatabases(RequestParameters parameters) {
		String databasesJSON = parameters.getParameter("DATABASES");
		try {
			if (databasesJSON != null) {
				return JSONArray.parse(databasesJSON);
			}
		} catch (IOException e) {
		}
		return Collections.emptyList();

	}

	private static String addUserQuery(RequestParameters parameters, PTError error)
			throws MissingRequiredFieldException, CcmApiException, InvalidNameException, FolderOperationException {
		String token = parameters.getRequiredParameter("token");
		String datalistBoxName = parameters.getRequiredParameter("CCM_DATALISTBOX");
		String ccmQuery = parameters.getRequiredParameter("CCM_QUERY");
		String queryString = parameters.getRequiredParameter("QUERY_STRING");
		String chosenQuery = parameters.getRequiredParameter("CHOSEN_QUERY");
		String description = parameters.getRequiredParameter("DESCRIPTION");
		// Unlike addUserReport, QUERY_CONFIG_TYPE has no default here: it is required and must be
		// an integer, or the call throws.
		int queryConfigType = Integer.valueOf(parameters.getRequiredParameter("QUERY_CONFIG_TYPE"));
		boolean isShared = parameters.getBooleanParameter("SHARED");
		String folderName = parameters.getParameter("FOLDER");
		String CCM_TEMPLATE = parameters.getParameter("TEMPLATE_FLAG");
		String callback = parameters.getParameter("CCM_CALLBACK");
		String promptingQueryXML = parameters.getParameter("PROMPTING_QUERY_XML");
		List<String> databases = extractDatabases(parameters);		
		Map placeholderValues = PromptingQueryExpander.extractPlaceholderValues(parameters);
        if (!placeholderValues.isEmpty()) {
            PromptingQueryExpander promptingQueryExpander = new PromptingQueryExpander(queryString);
            queryString = promptingQueryExpander.expand(placeholderValues);
        }

		UserInfo userInfo = new CcmApi().GetActiveUserInfo(token);

		// folder type: 2 for shared, 1 for user
		int folderType = isShared ? 2 : 1;

		FolderMgr dsm = FolderMgr.getInstance(userInfo);
		dsm.createQueryMember(folderType, datalistBoxName, folderName, ccmQuery, chosenQuery, queryConfigType, queryString, description, promptingQueryXML, databases);

		return loadStatusSuccessTemplate(PTUtility.getSystemData().getResourceString("java0462"), CCM_TEMPLATE, userInfo,
				error, callback, null, null);
	}

	/**
	 * Builds one entry per sub-report level, from 0 up to GetSubReportLevel() minus 1, each a
	 * four-item vector of ATTRIBUTES_i, SORT_ORDER_i, CUSTOM_WSLET_i and XML_CONTENT_i in that
	 * order. Absent parameters are stored as null, so with two levels the result always has two
	 * vectors of four items.
	 */
	static Vector getReportParams(RequestParameters parameters) {
		Vector<Vector> params = new Vector<Vector>();
		for(int i = 0; i < PTUtility.getSystemData().GetSubReportLevel(); i++) {			
			Vector<String> subRpt = new Vector<String>();
			subRpt.add(parameters.getParameter("ATTRIBUTES_"+i));
			subRpt.add(parameters.getParameter("SORT_ORDER_"+i));

			subRpt.add(parameters.getParameter("CUSTOM_WSLET_"+i));
			subRpt.add(parameters.getParameter("XML_CONTENT_"+i));
			params.add(subRpt);
		}
		return params;
	}
}
