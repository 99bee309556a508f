/*
 * Handles administrative requests from the web client. Each request names an action and must also
 * carry a role and a session token. The dispatcher maps the action flag to a numeric id and
 * accepts only a fixed set of admin ids. It then runs the matching handler, which may live in the
 * shared PTAdminActions object or in this class. Handlers either return an HTML page or record an
 * error on a shared PTError, and one final check of that error decides whether the page or an
 * error template is sent. The download cases are the exception: they stream a file straight to the
 * response and return early. Settings are written with PTUtility.mergeConfig and then pushed into
 * memory, either through a setter or by reloading all configuration files.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.integration.CmIntegration;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.process.trigger.TriggerMgr;
import com.torlavex.cs.report.InstallPredefinedReports;
import com.torlavex.cs.search.SearchException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ForgotPasswordUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class PTAdminAction extends ServletBase {
    static final Logger log = Logger.getLogger(PTAdminAction.class);

	private static final long serialVersionUID = -3553710294834859001L;
    /**
     * A single static PTAdminActions serves every request on every thread, so its handlers are
     * called concurrently unless they synchronise themselves.
     */
    private static final PTAdminActions adminActions = new PTAdminActions();

	/**
	 * GET and POST take the same path through initializeRequest and PerformAction, so a form can
	 * use either method.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// Catching Throwable means errors as well as exceptions end here. That includes runtime
		// failures from handlers that have no try block of their own, such as index toggling or
		// ACL saves, and each of them produces the generic java0115 failure page instead of a
		// container error.
		try {
			initializeRequest(req);
			PerformAction(req, res);
		} catch (Throwable t) {
		    PTUtility.printMemoryUsage("PTAdminAction");
            log.error("PTAdminAction: Throwable Exception: ", t);
			super.sendResponse(res, PTFailed(PTUtility.getSystemData()
					.getResourceString("java0115")));
		}
	}

	/**
	 * Same as doGet, so POST requests reach the same dispatcher.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		try {
			initializeRequest(req);
			PerformAction(req, res);
		} catch (Throwable t) {
		    PTUtility.printMemoryUsage("PTAdminAction");
            log.error("PTAdminAction: Throwable Exception: ", t);
			super.sendResponse(res, PTFailed(PTUtility.getSystemData()
					.getResourceString("java0115")));
		}
	}

	/**
	 * Parses and checks the request parameters, then passes control to the private dispatcher.
	 */
	public void PerformAction(HttpServletRequest req, HttpServletResponse res)
			throws java.io.IOException {
	    PTUtility.printMemoryUsage("PTAdminAction");
		RequestParameters p = null;

		try {
			// If getRequestParameters throws, this method returns without writing a response of
			// its own, and the dispatcher never runs.
			p = getRequestParameters(req, res, false, false, false, -1);
		} catch (Exception ec) {
			return;
		}
		performAction(p, req, res);
	}

	/** The action's work, once RequestParameters has checked the token and the licence. */
	private void performAction(RequestParameters p, HttpServletRequest req, HttpServletResponse res)
			throws java.io.IOException {
		// e is the one error accumulator for the whole request. Handlers append messages and set
		// error codes on it, and the error-code switch after the inner dispatch reads it to choose
		// the response.
		String htmlResponse = null;
		PTError e = new PTError();
		String actionFlag = null;
		String templateFlag = null;
		String role = null;
		String token = null;
		String timestamp = null;
		String database = null;

		actionFlag = p.getParameter("ACTION_FLAG");
		templateFlag = p.getParameter("TEMPLATE_FLAG");
		role = p.getParameter("role");
		token = p.getParameter("token");
		timestamp = p.getParameter("timestamp");
		database = p.getParameter("database");
		if (timestamp == null) {
			Date currDate = new Date();
			timestamp = currDate.toString();
		}

		// The action flag and role are both required. If either is missing, the final else sends a
		// java0228 error page with no role, token or database.
		if ((actionFlag != null) && (role != null)) {
			// The text flag becomes an int id. Ids outside the admin list fall to the outer
			// default, which sends java0387.
			int actionToPerform = PTUtility.getActionType(actionFlag);
			// The token is checked only after the flag and role. A missing token gives an error
			// page at once, before any handler runs.
			if (token == null) {
				super.sendResponse(res, LoadStatusErrorTemplate(PTUtility
						.getSystemData().getResourceString("java0228"),
						templateFlag, role, null, database, e));
				return;
			}
			// only the administrative action types below are handled here
			switch (actionToPerform) {
			case PTUtility.id_SetUserData:
			case PTUtility.id_LoadConfig:
			case PTUtility.id_ToggleDebug:
			case PTUtility.id_ViewLog:
			case PTUtility.id_ClearLog:
			case PTUtility.id_ViewLogFile:
			case PTUtility.id_SetSysInfo:
			case PTUtility.id_AutoGenTransitionTemplates:
			case PTUtility.id_CR_PROCESS_PATH:
			case PTUtility.id_CR_PROCESS_SAVE:
			case PTUtility.id_LB_PROCESS_SAVE:
			case PTUtility.id_ViewServerStatus:
			case PTUtility.id_UpdateTransServerConfig:
			case PTUtility.id_CreateIndex:
			case PTUtility.id_UpdateIndex:
			case PTUtility.id_EnableIndexing:
			case PTUtility.id_DisableIndexing:
			case PTUtility.id_CS_REPORT_SAVE:
			case PTUtility.id_CS_REPORT_SAVEAS:
			case PTUtility.id_SetSysDate:
			case PTUtility.id_SetUserScope:
			case PTUtility.id_GetTriggerHelp:
			case PTUtility.id_SetUsernameFormat:
			case PTUtility.id_SaveAcl:
			case PTUtility.id_EnableAcl:
			case PTUtility.id_SetAllUsersThreshold:
			case PTUtility.id_DownloadAuditLogFile:
			case PTUtility.id_SetEmailConfig:
			case PTUtility.id_UpdateHelpUrl:
			case PTUtility.id_ViewAuditLog:
			case PTUtility.id_InstallDefaultHomePages:
			case PTUtility.id_ViewUserXMLFile:
			case PTUtility.id_RESYNC_ALL:
			case PTUtility.id_SAVE_ATTRIBUTES_AND_RESYNC:
                    // The outer case list only filters the ids. This inner switch picks the
                    // handler for each id that passed the filter.
                    switch (actionToPerform) {
			case PTUtility.id_SetUserData:
				// The ACL, user-data, scope, resync and transfer-server handlers get no try block
				// here. Any runtime exception they throw leaves performAction and is handled by
				// the Throwable catch in doGet or doPost.
				htmlResponse = adminActions.setCSUserData(p, e);
				break;
            case PTUtility.id_SaveAcl:
                htmlResponse = adminActions.saveAcl(p, e);
                break;
            case PTUtility.id_EnableAcl:
                htmlResponse = adminActions.enableAcl(p, e);
                break;
            case PTUtility.id_DisableIndexing:
				// These four index cases change the search manager held in the session table,
				// which every request shares, and then build a success page from a different
				// resource string for each case.
				PTUtility.getSessionTable().getSearchMgr().setEnabled(false);
				htmlResponse = LoadStatusSuccessTemplate(PTUtility
						.getSystemData().getResourceString(
								"java0391"), templateFlag, role, token,
						database, e);
				break;
			case PTUtility.id_EnableIndexing:
				PTUtility.getSessionTable().getSearchMgr().setEnabled(true);
				htmlResponse = LoadStatusSuccessTemplate(PTUtility
						.getSystemData().getResourceString(
								"java0390"), templateFlag, role, token,
						database, e);
				break;
			case PTUtility.id_UpdateIndex:
				PTUtility.getSessionTable().getSearchMgr().UpdateIndex();
				htmlResponse = LoadStatusSuccessTemplate(PTUtility
						.getSystemData().getResourceString(
								"java0389"), templateFlag, role, token,
						database, e);
				break;
			case PTUtility.id_CreateIndex:
				try {
					PTUtility.getSessionTable().getSearchMgr().CreateIndex();
					htmlResponse = LoadStatusSuccessTemplate(PTUtility
							.getSystemData().getResourceString(
									"java0388"), templateFlag, role, token,
							database, e);
				} catch (SearchException se) {
					// LoadStatusErrorTemplate calls ClearError on e before it builds the page.
					// Because of that, this error page ends up in htmlResponse and is sent through
					// the NO_ERROR branch below.
					htmlResponse = LoadStatusErrorTemplate(se.getMessage(),
							templateFlag, role, token, database, e);
				}
				break;
			
			case PTUtility.id_UpdateHelpUrl:
			    // updateHelpUrl and setEmailConfig catch their own exceptions and return either a
			    // success page or an error page.
			    htmlResponse = updateHelpUrl(p, e);
            break;
			case PTUtility.id_SetEmailConfig:
		          htmlResponse = setEmailConfig(p,e);
			break;
			case PTUtility.id_SetSysInfo:
				try {
					// Writes the applet path to the configuration and reloads all configuration
					// files. It returns false if the parameter is missing or the reload fails.
					boolean success = setCSJavaApplet(p);
					// These are read again from p and hold the same values as the locals read at
					// the start, since both come from the same parameters.
					String tempflag = p.getParameter("TEMPLATE_FLAG");
					role = p.getParameter("role");
					String database1 = p.getParameter("database");

					if (!success) {
						htmlResponse = LoadStatusErrorTemplate(PTUtility
								.getSystemData().getResourceString(
										"java0609"), tempflag, role, token,
								database1, e);
					} else {
					    // Only the exact string "true" re-enables the integration. Any other
					    // value, including a missing parameter, disables it.
					    if ("true".equals(p.getParameter("enable_integration")))
					    {
					        CmIntegration.instance().reenable();
					    }
					    else {
					        CmIntegration.instance().disable();
					    }
					    htmlResponse = LoadStatusSuccessTemplate(PTUtility
								.getSystemData().getResourceString("cmIntegrationUpdated"),
								tempflag, role, token,
								database1, e);
					}
				} catch (Exception ex) {
					// When an exception is thrown, htmlResponse stays null and e now carries a
					// general error, so the error branch of the final switch sends java0228
					// followed by the exception message.
					log.info("PTAdminAction: SetSystemInformation: "
							+ ex.getMessage());
					e.appendMessage(PTUtility.getSystemData()
							.getResourceString("java0228"));
					e.appendMessage(ex.getMessage());
					e.setGeneralError();
				}
				break;
			case PTUtility.id_CR_PROCESS_PATH:
				try {
					// The report, process, template-generation, date and debug handlers below
					// share one pattern. An exception is logged, java0228 is appended to e and a
					// general error is set, and htmlResponse is left unset.
					htmlResponse = adminActions.SetCRProcessDir(p, e);
				} catch (Exception ex) {
					log.info("PTAdminAction: SetCRProcessDir: "
							+ ex.getMessage());
					e.appendMessage(PTUtility.getSystemData()
							.getResourceString("java0228"));
					e.setGeneralError();
				}
				break;
			case PTUtility.id_CS_REPORT_SAVE:
                try {
                	// Save and Save As are routed to the same SaveCSReport call with the same
                	// arguments.
                	htmlResponse = adminActions.SaveCSReport(p,e);
                } catch (Exception ex) {
                    log.info("PTAdminAction: SaveCSReport: " + ex.getMessage());
                    e.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
                    e.setGeneralError();
                }
                break;
            case PTUtility.id_CS_REPORT_SAVEAS:
                try {
                    htmlResponse = adminActions.SaveCSReport(p,e);
                } catch (Exception ex) {
                    log.info("PTAdminAction: SaveCSReport: " + ex.getMessage());
                    e.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
                    e.setGeneralError();
                }
                break;
			case PTUtility.id_CR_PROCESS_SAVE:
				try {
					htmlResponse = adminActions.SaveCRProcess(p, e);
				} catch (Exception ex) {
					log.info("PTAdminAction: SaveCRProcess: " + ex.getMessage());
					e.appendMessage(PTUtility.getSystemData().getResourceString(
							"java0228"));
					e.setGeneralError();
				}
				break;
			case PTUtility.id_AutoGenTransitionTemplates:
				try {
					htmlResponse = adminActions.AutoGenTransitionTemplates(p, e);
				} catch (Exception ex) {
					log.info("PTAdminAction: AutoGenTransitionTemplates: " + ex.getMessage());
					e.appendMessage(PTUtility.getSystemData().getResourceString(
							"java0228"));
					e.setGeneralError();
				}
				break;
			case PTUtility.id_LB_PROCESS_SAVE:
				try {
					htmlResponse = adminActions.SaveLBProcess(p, e);
				} catch (Exception ex) {
					log.info("PTAdminAction: SaveLBProcess: " + ex.getMessage());
					e.appendMessage(PTUtility.getSystemData().getResourceString(
							"java0228"));
					e.setGeneralError();
				}
				break;
			case PTUtility.id_SetSysDate:
				try {
					htmlResponse = SetSystemDate(p, e);
				} catch (Exception ex) {
					log.info("PTAdminAction: SetSystemDate: " + ex.getMessage());
					e.appendMessage(PTUtility.getSystemData().getResourceString(
							"java0228"));
					e.setGeneralError();
				}
				break;
			case PTUtility.id_ToggleDebug:
				try {
					htmlResponse = adminActions.ToggleDebugAction(p, e);
				} catch (Exception ex) {
				    log.info("PTAdminAction: ToggleDebug: " + ex.getMessage());
					e.appendMessage(PTUtility.getSystemData().getResourceString(
							"java0228"));
					e.setGeneralError();
				}
				break;
			case PTUtility.id_ViewLogFile:
			    try
			    {
			    File reqFile = null;
			    try {
			        // The file name is appended to the log directory string with no separator
			        // added here.
			        reqFile = new File(PTUtility.getLogDir() + "event.log");
			        // A missing or unreadable log file is reported as java0392. The break leaves
			        // the inner switch, and the final switch then sends the error page.
			        if (!reqFile.exists() || !reqFile.canRead()) {
			            e.appendMessage(PTUtility.getSystemData().getResourceString(
			                    "java0392"));
			            e.setGeneralError();
			            break;
			        }
			    } catch( NullPointerException nex ) {
			        e.appendMessage(PTUtility.getSystemData().getResourceString(
			                "java0392"));
			        e.setGeneralError();
			        break;
			    } catch( SecurityException secEx ) {
			        e.appendMessage(PTUtility.getSystemData().getResourceString(
			                "java0392"));
			        e.setGeneralError();
			        break;
			    }
                boolean multiLine = true;
                String osName = System.getProperty("os.name");
                // Any os.name that contains "Windows" selects CRLF line endings for the streamed
                // file. For example, "Linux" has no match, so LF is used.
                if (osName.indexOf("Windows") < 0){
                    multiLine = false;
                }
              
                String newline = null;
                if(multiLine){
                    newline = "CRLF";
                } else {
                    newline = "LF";
                }
                // The file is written directly to the response, so this case returns early and
                // skips the final error-code switch, unless streaming records a fatal error on e.
                streamFileToClient(res, req, reqFile, false, "event.log", e, newline, false);
                // After a fatal streaming error, the break lets the final switch send an error
                // page in place of the file.
                if(e.isFatalError()){
                    break;
                }
                return;
			    } catch (Exception ex) {
                    log.info("Download Log File Exception: " + ex.getMessage());
                    e.appendMessage(PTUtility.getSystemData().getResourceString("java0393"));
                    e.setGeneralError();
                }
                break;
			case PTUtility.id_ViewLog:
				try {
					// Viewing the server log needs the token's user to hold the role "Admin".
					// Every other role is refused and the refusal is logged with the user's name.
					CcmApi cmapi = new CcmApi();
					UserInfo ui = cmapi.GetUserInfo(token);
					if(!ui.getRole().equals("Admin")){
						//Insufficient Privileges.
					    log.info("PTAdminAction: ViewLog: " + "User " + ui.getUser() + " attempted to view server log with non-admin token.");
						e.appendMessage("Must be a Rational Change Administrator to perform this action.");
						e.setGeneralError();
						break;
					}
					htmlResponse = adminActions.ViewLogAction(p, e);
				} catch (Exception ex) {
					log.info("PTAdminAction: ViewLog: " + ex.getMessage());
					e.appendMessage(PTUtility.getSystemData().getResourceString(
							"java0228"));
					e.setGeneralError();
				}
				break;
			case PTUtility.id_ViewAuditLog:
                // The audit view handler gets no try block here, so only errors it records on e
                // reach the error page.
                htmlResponse = adminActions.getAuditView(p, e);
                break;
			case PTUtility.id_ClearLog:
				try {
					htmlResponse = adminActions.ClearLogAction(p, e);
				} catch (Exception ex) {
				    log.info("PTAdminAction: ClearLog: " + ex.getMessage());
					e.appendMessage(PTUtility.getSystemData().getResourceString(
							"java0228"));
					e.setGeneralError();
				}
				break;
            case PTUtility.id_DownloadAuditLogFile:
                try {
                	
                    // The audit download streams a temporary file whose name comes from
                    // AuditLogger, and that file is looked for in the temp directory.
                    String uploadedAuditFileName = AuditLogger.getTempFile();
                    File reqFile = null;
                    try {
                    	reqFile = new File(PTUtility.getTempDir()
                                + uploadedAuditFileName);
                    	if (reqFile.exists() && reqFile.canRead()) {
                        } else {
                        	e.appendMessage(PTUtility.getSystemData().getResourceString(
    								"java0392"));
    						e.setGeneralError();
                            break;
                        }
                    } catch( NullPointerException nex ) {
                    	e.appendMessage(PTUtility.getSystemData().getResourceString(
								"java0392"));
						e.setGeneralError();
                        break;
                    } catch( SecurityException secEx ) {
                    	e.appendMessage(PTUtility.getSystemData().getResourceString(
								"java0392"));
						e.setGeneralError();
                        break;
                    }
                    
                    boolean multiLine = true;
                    String osName = System.getProperty("os.name");
                    if (osName.indexOf("Windows") < 0){
                        multiLine = false;
                    }
                    String newline = null;
                    if(multiLine){
                        newline = "CRLF";
                    } else {
                        newline = "LF";
                    }
                    // The same early return as the event-log download applies here, and the
                    // download is offered under the temporary file's own name.
                    streamFileToClient(res, req, reqFile, false, uploadedAuditFileName, e, newline, false);
                    if(e.isFatalError()){
                        break;
                    }
                    return;
                } catch (Exception ex) {
                    log.info("Download Log File Exception: " + ex.getMessage());
                    e.appendMessage(PTUtility.getSystemData().getResourceString("java0393"));
                    e.setGeneralError();
                }
                break;
			case PTUtility.id_LoadConfig:
				// If loadConfigData records an error on e, the final switch sends the error page
				// even when a success page was built.
				htmlResponse = loadConfigData(templateFlag, role, token,
						database, e);
				break;
			case PTUtility.id_ViewUserXMLFile:
			    try {
                    CcmApi cmapi = new CcmApi();
                    File reqFile = null;
                    try {
                        // The user XML file is read from the workspace directory of the user who
                        // owns the token.
                        String user = cmapi.GetUserInfo(token).getUser();
                        reqFile = new File(PTUtility.getWsfilesDir(user)
                                + "rds_synergy_users.xml");
                        if (reqFile.exists() && reqFile.canRead()) {
                        } else {
                            e.appendMessage(PTUtility.getSystemData().getResourceString(
                            "java0392"));
                            e.setGeneralError();
                            break;
                        }
                    } catch( NullPointerException nex ) {
                        e.appendMessage(PTUtility.getSystemData().getResourceString(
                        "java0392"));
                        e.setGeneralError();
                        break;
                    } catch( SecurityException secEx ) {
                        e.appendMessage(PTUtility.getSystemData().getResourceString(
                        "java0392"));
                        e.setGeneralError();
                        break;
                    }
                    
                    // An empty newline argument is passed here, unlike the two log downloads,
                    // which pass CRLF or LF.
                    streamFileToClient(res, req, reqFile, false, "rds_synergy_users.xml", e, "", false);
                    if(e.isFatalError()){
                        break;
                    }
                    return;

                } catch (Exception ex) {
                    log.info("Download File Exception: " + ex.getMessage());
                    e.appendMessage(PTUtility.getSystemData().getResourceString("java0393"));
                    e.setGeneralError();
                }                
                break;
			case PTUtility.id_SetUserScope:
				htmlResponse = adminActions.setUserScope(p,e);
                break;
			case PTUtility.id_GetTriggerHelp:
			    htmlResponse = getTriggerHelp(p,e);
                break;
			case PTUtility.id_SetUsernameFormat: {
				String usernameFormat = p.getParameter("username_format");
				// The new format is saved to the configuration file first and then set in memory,
				// and the value is not checked in either step.
				PTUtility.mergeConfig("[USERNAME_FORMAT]", usernameFormat,
						"[/USERNAME_FORMAT]");
				PTUtility.getSystemData().setUserNameFormat(usernameFormat);
				htmlResponse = LoadStatusSuccessTemplate(PTUtility
						.getSystemData().getResourceString("java0483"),
						templateFlag, role, token, database, e);
			}
				break;
			case PTUtility.id_SetAllUsersThreshold: {
				// A missing or blank threshold is rejected with err00201 before any number parsing
				// starts.
				String threshold = p.getParameter("threshold");
				if (threshold == null || "".equals(threshold.trim())) {
					htmlResponse = LoadStatusErrorTemplate(PTUtility
							.getSystemData().getResourceString("err00201"),
							templateFlag, role, token, database, e);
					break;
				}
				String thresholdValue = threshold.trim();
				// Only an optional minus sign followed by digits is accepted. For example, "-5"
				// and "20" pass, while "+5", "1.5" and "1e3" get XisNotANumber.
				if (!thresholdValue.matches("(-)?\\d+")) {
					htmlResponse = LoadStatusErrorTemplate(PTUtility
							.getSystemData().getResourceString("XisNotANumber",
									thresholdValue), templateFlag, role, token,
							database, e);
					break;
				}
				int allUsersThreshold;
				try {
					// "2147483648" passes the pattern but is one above Integer.MAX_VALUE, so
					// parseInt throws.
					allUsersThreshold = Integer.parseInt(thresholdValue);
				} catch (NumberFormatException nfe) {
					// digits only, but too large for an int
					htmlResponse = LoadStatusErrorTemplate(PTUtility
							.getSystemData().getResourceString("numberLimitExceeded"),
							templateFlag, role, token, database, e);
					break;
				}
				String allTabDisabled = p.getParameter("allTabDisabled");
				// Zero or negative values are rejected only when allTabDisabled is exactly
				// "false". If it is missing or any other string, a value such as -1 is stored.
				if (allUsersThreshold <= 0 && "false".equals(allTabDisabled)) {
					htmlResponse = LoadStatusErrorTemplate(PTUtility
							.getSystemData().getResourceString("enterPositiveNumber"),
							templateFlag, role, token, database, e);
					break;
				}
				// The value is applied in memory before it is saved. The trimmed text is what gets
				// saved, so " 25 " is stored as "25".
				PTUtility.getSystemData().setAllUsersThreshold(allUsersThreshold);
				PTUtility.mergeConfig("[ALL_USERS_THRESHOLD]", thresholdValue,
						"[/ALL_USERS_THRESHOLD]");
				htmlResponse = LoadStatusSuccessTemplate(PTUtility
						.getSystemData().getResourceString("java0483"),
						templateFlag, role, token, database, e);
			}
				break;
			case PTUtility.id_InstallDefaultHomePages:
				htmlResponse = installDefaultHomePages(templateFlag,role, token, database, e);
				break;
            case PTUtility.id_RESYNC_ALL:
                htmlResponse = adminActions.resyncAll(p, e);
                break;
            case PTUtility.id_SAVE_ATTRIBUTES_AND_RESYNC:
                htmlResponse = adminActions.saveAndResync(p, e);
                break;
            case PTUtility.id_ViewServerStatus:
                try {
                	CcmApi cmapi = new CcmApi();
                    UserInfo ui = cmapi.GetUserInfo(token);
                    // Only CcmApiException is caught here. Any other exception from the user
                    // lookup or the status page goes to the Throwable catch in doGet or doPost.
                    htmlResponse = adminActions.loadServerStatusHtml(ui, e);
                } catch(CcmApiException apiEx) {
                	e.setGeneralError( apiEx.getMessage() );
                }
                break;
			case PTUtility.id_UpdateTransServerConfig: 
				htmlResponse = adminActions.updateTransServerConfig(p, e);
				break;
			default:
				// Every id that passes the outer filter has its own case above, so this branch
				// runs only if the two case lists differ.
				log.info("PTAdminAction: CRCHG0711E Invalid PT action.");
				e.appendMessage(PTUtility.getSystemData().getResourceString(
						"java0228"));
				e.setGeneralError();
				break;
			} // end switch (actionToPerform)
			// A single exit point for every case that did not return early. The error code on e
			// decides between the handler's page and an error template.
			switch (e.getErrorCode()) {
			case PTError.NO_ERROR: {
				// A handler that returns null or an empty page without recording an error still
				// produces a java0069 error page, so the client always gets a body.
				if ((htmlResponse == null) || (htmlResponse.length() == 0))
					htmlResponse = LoadStatusErrorTemplate(PTUtility
							.getSystemData().getResourceString("java0069"),
							templateFlag, role, token, database, e);
				super.sendResponse(res, htmlResponse);
			}
				break;

			default: {
				String error = null;
				// In debug mode all accumulated messages are shown. Otherwise only the first
				// message is shown, for example java0228 without the exception text that came
				// after it.
				if (PTUtility.getDebug()) {
					error = e.getMessage();
				} else {
					error = e.getFirstMessage();
				}
				super.sendResponse(res, LoadStatusErrorTemplate(error,
						templateFlag, role, token, database, e));
			}
				break;
			}
				break;
			// Any action id outside the admin list reaches here and gets java0387, and no handler
			// runs.
			default:
				super.sendResponse(res, LoadStatusErrorTemplate(PTUtility
						.getSystemData().getResourceString("java0387"),
						templateFlag, role, token, database, e));
				break;
			}
		} // end if((actionFlag != null) && (role != null))
		else {
			super.sendResponse(res, LoadStatusErrorTemplate(PTUtility
					.getSystemData().getResourceString("java0228"),
					templateFlag, null, null, null, e));
		} // end else
	}

	/**
	 * The method is synchronized on the servlet instance, so concurrent applet-path updates are
	 * serialised with each other, with SetSystemDate and with getTriggerHelp.
	 */
	protected synchronized boolean setCSJavaApplet(RequestParameters p) {
		String csJavaAppletPath = p.getParameter("cs_java_applet");

		if (csJavaAppletPath == null) {
			return false;
		}

		// The path is merged before the reload. If the reload then fails, the new path is already
		// in the file but the method still returns false.
		PTUtility.mergeConfig("[CS_JAVA_APPLET]", csJavaAppletPath,
				"[/CS_JAVA_APPLET]");
		
        try {
        	CcmApi cmapi = new CcmApi();
        	// All configuration files are reloaded so the merged value takes effect without a
        	// restart.
        	cmapi.loadAllConfigurationFiles();
        } catch( Exception ex ) {
            log.error("Failed to load Configuration data: ", ex);
            return false;
        }

		return true;
	}

	/**
	 * Merges up to five date-format settings taken from one tagged parameter, reloads the
	 * configuration, and returns a status page. It is synchronized on the servlet like the other
	 * configuration writers.
	 */
	protected synchronized String SetSystemDate(RequestParameters p, PTError e) {
		String templateFlag = p.getParameter("TEMPLATE_FLAG");
		String role = p.getParameter("role");
		String token = p.getParameter("token");
		String database = p.getParameter("database");
		String pt_date_data = p.getParameter("pt_date_data");

		try {
			// Set success message information
			String success = LoadStatusSuccessTemplate(PTUtility
					.getSystemData().getResourceString("java0394"),
					templateFlag, role, token, database, e);

			// Without pt_date_data there is nothing to apply, and java0395 is returned with no
			// configuration change.
			if (pt_date_data == null) {
				return LoadStatusErrorTemplate(PTUtility.getSystemData()
						.getResourceString("java0395"), templateFlag, role,
						token, database, e);
			}

			String currentData = null;
			String currentDataTag = null;

			currentDataTag = "[SUBMIT_DATE_FORMAT]";
			// Each format is merged only if its tagged section gives a non-empty string. For
			// example, data holding only [SHOW_DATE_FORMAT]dd/MM/yyyy[/SHOW_DATE_FORMAT] updates
			// only that one format.
			currentData = StringUtils.extract(pt_date_data, currentDataTag,
					"[/SUBMIT_DATE_FORMAT]");
			if (currentData.length() > 0)
				PTUtility.mergeConfig(currentDataTag, currentData,
						"[/SUBMIT_DATE_FORMAT]");

			currentDataTag = "[SHOW_DATE_FORMAT]";
			currentData = StringUtils.extract(pt_date_data, currentDataTag,
					"[/SHOW_DATE_FORMAT]");
			if (currentData.length() > 0)
				PTUtility.mergeConfig(currentDataTag, currentData,
						"[/SHOW_DATE_FORMAT]");

			currentDataTag = "[QUERY_DATE_FORMAT]";
			currentData = StringUtils.extract(pt_date_data, currentDataTag,
					"[/QUERY_DATE_FORMAT]");
			if (currentData.length() > 0)
				PTUtility.mergeConfig(currentDataTag, currentData,
						"[/QUERY_DATE_FORMAT]");

			currentDataTag = "[REPORTS_DATE_FORMAT]";
			currentData = StringUtils.extract(pt_date_data, currentDataTag,
					"[/REPORTS_DATE_FORMAT]");
			if (currentData.length() > 0)
				PTUtility.mergeConfig(currentDataTag, currentData,
						"[/REPORTS_DATE_FORMAT]");

			currentDataTag = "[API_DATE_FORMAT]";
			currentData = StringUtils.extract(pt_date_data, currentDataTag,
					"[/API_DATE_FORMAT]");
			if (currentData.length() > 0)
				PTUtility.mergeConfig(currentDataTag, currentData,
						"[/API_DATE_FORMAT]");

	        // A failed reload returns java0395 even though the formats were already merged into
	        // the file.
	        try {
	        	CcmApi cmapi = new CcmApi();
	        	cmapi.loadAllConfigurationFiles();
	        } catch( Exception ex ) {
	            log.error("Failed to load Configuration data: ", ex);
	            return LoadStatusErrorTemplate(PTUtility.getSystemData()
	                    .getResourceString("java0395"), templateFlag, role,
	                    token, database, e);
	        }

			return success;
		} catch (Exception ex) {
			log.info("PTAdminAction: SetSystemDate: "
					+ "Fatal Error While Setting System Date Formats: "
					+ ex.getMessage());
			return LoadStatusErrorTemplate(PTUtility.getSystemData()
					.getResourceString("java0395"), templateFlag, role, token,
					database, e);
		}
	}

	/**
	 * Builds an error page from the role's template. The timestamp field carries the configuration
	 * load time, and the user field carries the name of the token's active user.
	 */
	protected String LoadStatusErrorTemplate(String ErrState, String template,
			String role, String token, String database, PTError e) {
		String ret = "";
		Hashtable h = new Hashtable();
		String version = PTUtility.getSystemData()
				.GetConfigurationDataLoadTime();
		String username = "";
		try {
			CcmApi cmapi = new CcmApi();
			// If the active user cannot be looked up, the raw java0226 resource string is returned
			// instead of a page, and e is left untouched.
			UserInfo ui = cmapi.GetActiveUserInfo(token);
			username = ui.getUser();
		} catch (CcmApiException et) {
		    log.info("LoadStatusErrorTemplate Exception: "
					+ et.getMessage());
			return PTUtility.getSystemData().getResourceString("java0226");
		}
		h.put("ERROR_STATE", ErrState);
		h.put("role", role);
		h.put("token", token);
		h.put("database", database);
		h.put("timestamp", version);
		h.put("user", username);
		// Only the error page sets ACTION_STATUS_VALUE to "false". The success template leaves
		// this key out.
		h.put("ACTION_STATUS_VALUE", "false");
		// ClearError runs before the template is loaded, so the error-code check in the dispatcher
		// sees e after this reset. Any message the caller needs must already be in ErrState.
		e.ClearError();
		// When no template is given, the role's LineStatus template is used.
		if (template == null) {
			String templateFile = PTUtility.getSystemData().getTemplateFile(
					"LineStatus", role);
			ret = loadTemplate(h, templateFile, e);
		} else {
			String templateFile = PTUtility.getSystemData().getTemplateFile(
					template, role);
			ret = loadTemplate(h, templateFile, e);
		}
		return ret;
	}

	/**
	 * Builds a success page in the same way as LoadStatusErrorTemplate, but it does not clear e
	 * and does not set ACTION_STATUS_VALUE.
	 */
	protected String LoadStatusSuccessTemplate(String ErrState,
			String template, String role, String token, String database,
			PTError e) {
		String ret = "";
		Hashtable h = new Hashtable();
		String version = PTUtility.getSystemData()
				.GetConfigurationDataLoadTime();
		String username = "";
		try {
			CcmApi cmapi = new CcmApi();
			UserInfo ui = cmapi.GetActiveUserInfo(token);
			username = ui.getUser();
		} catch (CcmApiException et) {
		    log.info("LoadStatusSuccessTemplate Exception: "
					+ et.getMessage());
			return PTUtility.getSystemData().getResourceString("java0226");
		}
		h.put("ERROR_STATE", ErrState);
		h.put("role", role);
		h.put("token", token);
		h.put("timestamp", version);
		h.put("user", username);
		h.put("database", database);
		if (template == null) {
			String templateFile = PTUtility.getSystemData().getTemplateFile(
					"LineStatus", role);
			ret = loadTemplate(h, templateFile, e);
		} else {
			String templateFile = PTUtility.getSystemData().getTemplateFile(
					template, role);
			ret = loadTemplate(h, templateFile, e);
		}
		return ret;
	}

	/**
	 * Reloads the configuration data and returns a java0240 success page. On an exception it
	 * returns null with java0399 and the exception message recorded on e.
	 */
	protected String loadConfigData(String templateFlag, String role,
			String token, String database, PTError e) {
		try {
			CcmApi cmapi = new CcmApi();
			// Passing e lets the loader record problems without throwing. Those problems still
			// turn the response into an error page in the dispatcher.
			cmapi.loadConfigurationData(e);
			return LoadStatusSuccessTemplate(PTUtility.getSystemData()
					.getResourceString("java0240"), templateFlag, role, token,
					database, e);
		} catch (Exception ex) {
			log.info("PTAdminAction: LoadConfigAction: "
					+ ex);
			e.appendMessage(PTUtility.getSystemData().getResourceString(
					"java0399", ex.getMessage()));
			e.setGeneralError();
			// A null return combined with a general error on e makes the dispatcher send the error
			// page.
			return null;
		}
	}

	/**
	 * Installs the predefined home pages, but only when a directory context exists, the token's
	 * user is an Admin, and an upgrade is needed. Each refusal returns null with a general error
	 * set on e.
	 */
	protected String installDefaultHomePages(String templateFlag, String role,String token, String database, PTError e){
		String error = null;

		TDSClient tds = TDSClient.getInstance();
		// A null TDS context means no directory connection is available, so the install fails
		// before the user is even looked up.
		if (tds.getTdsCtx() == null) {
			error = PTUtility.getSystemData().getResourceString(
			"failedToInstallDefaultHomePages");
			log.info("PTAdminAction: installDefaultHomePagesAction: "
					+ error);
			e.setGeneralError(error);
			return null;
		} else {
			try {
                
                CcmApi cm = new CcmApi();
                UserInfo ui = cm.GetUserInfo(token);
                boolean isAdmin = true;
                // Any role other than exactly "Admin" is refused with noAdminRole.
                if(!ui.getRole().equals("Admin")){
                    isAdmin = false;
                }

                if(!isAdmin) {
                    error = PTUtility.getSystemData().getResourceString("noAdminRole");
                    log.info("PTAdminAction: installDefaultHomePagesAction: "
                            + error);
                    e.setGeneralError(error);
                    return null;
                } else {
    				InstallPredefinedReports upReports = new InstallPredefinedReports();
    				// If no upgrade is needed, the call is reported as an error
    				// (defaultHomePagesAlreadyInstalled) rather than a success.
    				if (upReports.needsUpgrade() == true) {
    					upReports.updateLdapServer();
    					// Errors during the LDAP update are reported through hadErrors, not by an
    					// exception. The error template returned for them clears e, so the
    					// dispatcher sends that page as it stands.
    					if (upReports.hadErrors() == true){
    						return LoadStatusErrorTemplate(PTUtility.getSystemData().getResourceString("failedToInstallDefaultHomePages"),
    								templateFlag, role, token, database, e);
    					} else {
    						return LoadStatusSuccessTemplate(PTUtility.getSystemData().getResourceString("successfullyInstalledHomePages"),
    								templateFlag, role, token, database, e);
    					}
    				} else {
    					error = PTUtility.getSystemData().getResourceString("defaultHomePagesAlreadyInstalled");
    					log.info("PTAdminAction: installDefaultHomePagesAction: " + error);
                        e.setGeneralError(error);
                        return null;
    				}
    			}
            } catch (Exception ex) {
                log.info("PTAdminAction: installDefaultHomePagesAction: "
                        + ex.getMessage());
                e.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
                e.setGeneralError();
                return null;
            }		
		}
	}
	
	/**
	 * Returns the help page for the named trigger, or null with java0400 recorded on e. It is
	 * synchronized on the servlet instance like the configuration writers.
	 */
	private synchronized String getTriggerHelp(RequestParameters p, PTError e) {
        String triggerName = p.getParameter("trigger_name");
        String triggerPath = p.getParameter("trigger_path");

        TriggerMgr tmgr = new TriggerMgr();
        // The trigger name and path are passed on without checks, and e is given to the trigger
        // manager so it can record its own errors.
        String msg = tmgr.getTriggerHelpPage(triggerName, triggerPath, e);
        if (msg==null) {
            e.setGeneralError();
            e.appendMessage(PTUtility.getSystemData().getResourceString("java0400"));
        }
        return msg;
    }
	
	/**
	 * Saves the SMTP server and sender address to the configuration and to memory, and updates the
	 * forgot-password link setting only when it changes. It returns a success page, or an
	 * emailConfigError page on any exception.
	 */
	protected String setEmailConfig(RequestParameters p, PTError e){
		String templateFlag = p.getParameter("TEMPLATE_FLAG");
		String role = p.getParameter("role");
		String token = p.getParameter("token");
		String database = p.getParameter("database");
		String smtpServer = p.getParameter("smtpServer");
		String fromEmailAddress = p.getParameter("fromEmailAddress");
		String forgotPasswordLinkStatus = p.getParameter("fplStatus");
		try {
			// Set success message information
			String success = LoadStatusSuccessTemplate(PTUtility.getSystemData().getResourceString("emailConfigured"),
					templateFlag, role, token, database, e);

			String currentData = null;
			String currentDataTag = null;
			
			currentDataTag = "[SMTP_SERVER]";
			currentData = smtpServer;
			// Both values are merged and applied without checks, so a missing parameter reaches
			// mergeConfig and the setters as null.
			PTUtility.mergeConfig(currentDataTag, currentData,
					"[/SMTP_SERVER]");
			
			currentDataTag = "[FROM_EMAIL_ADDRESS]";
			currentData = fromEmailAddress;
			PTUtility.mergeConfig(currentDataTag, currentData,
					"[/FROM_EMAIL_ADDRESS]");
			
			PTUtility.getSystemData().setSMTPServer(smtpServer);
			PTUtility.getSystemData().setFromEmailAddr(fromEmailAddress);
			
			// Boolean.parseBoolean is true only for "true" in any letter case. For example, "TRUE"
			// gives true, while "yes" or a missing parameter gives false.
			boolean forgotPasswordLinkStatusBoolean = Boolean
					.parseBoolean(forgotPasswordLinkStatus);
			// The link setting is written, and managePasswordLink is called, only when the parsed
			// value differs from the current one. The raw parameter string is what gets stored, so
			// "TRUE" is saved exactly as written.
			if (forgotPasswordLinkStatusBoolean != PTUtility.getSystemData()
					.getForgotPasswordLinkStatus()) {
				currentDataTag = "[SHOW_FORGOT_PASSWORD]";
				currentData = forgotPasswordLinkStatus;
				PTUtility.mergeConfig(currentDataTag, currentData,
						"[/SHOW_FORGOT_PASSWORD]");

				PTUtility.getSystemData().setForgotPasswordLinkStatus(
						forgotPasswordLinkStatus);
				ForgotPasswordUtils.managePasswordLink();
			}
			return success;
		} catch (Exception ex){
			log.info("PTAdminAction: E-Mail Congiguration: "
					+ "Fatal Error While Setting E-Mail Congiguration: "
					+ ex.getMessage());
			return LoadStatusErrorTemplate(PTUtility.getSystemData()
					.getResourceString("emailConfigError"), templateFlag, role, token,
					database, e);			
		}
	}
	
	/**
	 * Saves the help server URL to the configuration and then sets it in memory. It returns a
	 * success page, or a helpServerError page on any exception.
	 */
	protected String updateHelpUrl(RequestParameters p, PTError e){
        String templateFlag = p.getParameter("TEMPLATE_FLAG");
        String role = p.getParameter("role");
        String token = p.getParameter("token");
        String database = p.getParameter("database");
        String changeHelpUrl = p.getParameter("changeHelpUrl");
        try {
            // Set success message information
            String success = LoadStatusSuccessTemplate(PTUtility.getSystemData().getResourceString("helpServerUpdated"),
                    templateFlag, role, token, database, e);

            String currentData = null;
            String currentDataTag = null;
            
            currentDataTag = "[CHANGE_HELP_SERVER_URL]";
            currentData = changeHelpUrl;
            // The URL is merged exactly as received, with no format or null check.
            PTUtility.mergeConfig(currentDataTag, currentData,
                    "[/CHANGE_HELP_SERVER_URL]");
            
            PTUtility.getSystemData().setHelpServerURL(changeHelpUrl);
            
            return success;
        } catch (Exception ex){
            log.info("PTAdminAction: HelpServerUrl: "
                    + "Fatal Error While Updating Help Server: "
                    + ex.getMessage());
            return LoadStatusErrorTemplate(PTUtility.getSystemData()
                    .getResourceString("helpServerError"), templateFlag, role, token,
                    database, e);           
        }
    }
}
