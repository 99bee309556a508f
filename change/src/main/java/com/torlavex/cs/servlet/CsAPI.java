/*
 * Serves the XML request API: each request carries one XML_CONTENT parameter whose document names
 * an action, which getActionType maps to a numeric code. PerformAction parses the document through
 * CsApiMgr and, unless the action is one of the tokenless login, version or trusted-application
 * calls, turns the token into a licensed UserInfo. performAction then resolves role and database
 * and dispatches through one large switch. Each case either answers early and returns, streams a
 * file and returns, or leaves a status code, message and value that one common xmlResponse writes
 * after the switch. The static helpers batch user creation and CM role updates per database,
 * filter objects down to writable ones, and build host and database settings XML.
 */
package com.torlavex.cs.servlet;

import com.ibm.cs.passwordmanager.ApiPasswordManager;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.CachedDownload;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.ObjectDownloadService;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.acl.FolderRule;
import com.torlavex.cs.acl.FolderSecurity;
import com.torlavex.cs.audit.AuditConstants;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.audit.AuditUserDetail;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.DatabaseConfigEntry;
import com.torlavex.cs.config.ReportEntry;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.HostError;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.ldap.LdapGroupUtils;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.report.FolderMgr;
import com.torlavex.cs.report.FolderOperationException;
import com.torlavex.cs.report.InvalidNameException;
import com.torlavex.cs.report.ReportRunner;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ObjectNotReadableException;
import com.torlavex.cs.scripting.ScriptingObject;
import com.torlavex.cs.scripting.UnsupportedLanguageException;
import com.torlavex.cs.search.SearchException;
import com.torlavex.cs.search.SearchIndexerThread;
import com.torlavex.cs.session.HostSettings;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.sync.SyncService;
import com.torlavex.cs.user.CmRoleAssignments;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.user.UserUtils;
import com.torlavex.cs.util.CsApiException;
import com.torlavex.cs.util.CsApiMgr;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.DoorsMgr;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.bsf.BSFException;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Servlet handling the XML based Perl API requests.
 */
public class CsAPI extends CsApiBase {
	private static final long serialVersionUID = 8655946400396463778L;
	private static final Logger log = Logger.getLogger(CsAPI.class);
	/**
	 * Sent with FAILED by most admin-only cases whenever the effective role is not exactly
	 * "Admin". switch_user sends it with code 1000, and refreshCmSecurityAndUsers wraps it in a
	 * CsApiException instead.
	 */
	private static final String NOT_ADMIN_MESSAGE = "You must use the Rational Change Admin role to perform this operation.";
    /**
     * Returned when canUserAccessAPI rejects the caller. Token requests get it with FAILED; a
     * fresh login gets it with code 1000, after the new session has been logged out.
     */
    private static final String NO_PERMISSION_MESSAGE = "Access Denied - you don't have the correct privilege to use the Perl API interface. Please consult your system administrator if you need to connect to IBM Rational Change in this manner.";

    /**
     * Holder with final fields for one user entry of a batch request: the name, the role list
     * parsed from a pipe-separated string, and a password when the entry creates a user. Lists of
     * these are grouped per database name before csapiCreateUsers or csapiAddUserRoles processes
     * them.
     */
    private static class ApiUser {
        private final String username;
        private final List roles;
        private final String password;

        public ApiUser(String username, String password, List roles) {
            this.username = username;
            this.roles = roles;
            this.password = password;
        }
        
        /**
         * Built by csapiAddUsersRolesXml for role-only updates, so the password stays null.
         * csapiAddUserRoles never reads the password, while csapiCreateUsers does.
         */
        public ApiUser(String username, List roles){
        	this.username = username;
            this.roles = roles;
            this.password = null;
        }

        public List getRoles() {
            return roles;
        }

        public String getPassword() {
            return password;
        }
        
        public String getUsername() {
        	return username;
        }
    }

	/**
	 * Runs the same request setup and dispatch as doPost. Any failure, an ordinary Exception
	 * included, is only logged after a memory-usage print, and no error XML is written from here.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		try {
            initializeRequest(request);
			PerformAction(request, response);
		} catch (Throwable e) {
			PTUtility.printMemoryUsage("CsAPI");
			log.error("CsAPI: Throwable Exception: ", e);
		}

	}

	/**
	 * An Exception escaping dispatch becomes a FAILED response that carries its message, for
	 * example a NumberFormatException thrown by an action case. Other Throwables, such as Errors,
	 * are only logged after a memory-usage print.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
            initializeRequest(request);
			PerformAction(request, response);
		} catch (Exception e) {
			xmlResponse(response, FAILED, e.getMessage(), "");
		} catch (Throwable e) {
			PTUtility.printMemoryUsage("CsAPI");
			log.error("CsAPI: Throwable Exception: ", e);
		}
	}

	/**
	 * Front half of dispatch. It validates and parses the request and resolves the action code.
	 * For actions that need a session, it also turns the token into a licensed UserInfo before
	 * handing every parsed piece to performAction.
	 */
	public void PerformAction(HttpServletRequest request, HttpServletResponse response) throws IOException {

		PTUtility.printMemoryUsage("CsAPI");
		RequestParameters rp;
		// If getRequestParameters throws, this method returns without writing any answer itself.
		try {
			rp = getRequestParameters(request, response, true, true, false, 1);
		} catch (Exception e) {
			return;
		}
		// The whole API payload travels as one form parameter. If that parameter is absent, the
		// caller gets MISSING_REQUIRED_DATA before any XML parsing is tried.
		String xmlContent = rp.getParameter("XML_CONTENT");
		if (xmlContent == null) {
			xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required xml data", "");
			return;
		}
		PTError csapiError = new PTError();
		CsApiMgr csapiMgr = new CsApiMgr();
		Document doc;
		// LoadXMLData reports problems in two ways: a null document when loading fails, and a
		// fatal flag on csapiError when parsing fails. Both are answered with code 1, each with
		// its own message.
		if ((doc = csapiMgr.LoadXMLData(xmlContent, csapiError)) == null) {
			xmlResponse(response, 1, "Failed to Load XML Data", "");
			return;
		}
		if (csapiError.isFatalError()) {
			xmlResponse(response, 1, "Failed to parse xml action data", "");
			return;
		}
		// The action flag must be present. getActionType then compares it with fixed names and
		// returns -1 for an unknown flag. -1 is not in the tokenless list, so an unknown action
		// must still pass the token check before the default case answers code 3.
		String actionFlag = csapiMgr.getActionFlag(doc);
		if (actionFlag == null) {
			xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data", "");
			return;
		}
		int actionType = getActionType(actionFlag);
		String token = null;
		UserInfo currentUser = null;

		// login, version and trusted application requests do not need a token
		if (actionType != 232 && actionType != 242 && actionType != 365 && actionType != 569 && actionType != 574
				&& actionType != 572 && actionType != 536 && actionType != 584) {
			// Reached for every code except those getActionType gives to login, app_login,
			// pre_login, getTDSURL, getEncoding, validateDbPath, APIVersion and ServerVersion.
			// switch_user and unknown actions therefore must carry a token.
			token = csapiMgr.getToken(doc);
			if (token == null) {
				xmlResponse(response, 1, "Missing token", "");
				return;
			}
			try {
				// GetUserInfo resolves the session held by the token. A CcmApiException ends the
				// request with code 1 and the exception's message.
				currentUser = (new CcmApi()).GetUserInfo(token);
			} catch (CcmApiException e) {
				xmlResponse(response, 1, e.getMessage(), "");
				return;
			}
			try {
				// License enforcement runs here, once per request and before any action. A
				// LicensingException is answered with code 7, the same code the login cases use
				// for licensing failures.
				currentUser.performLicenseCheck();
			} catch (LicensingException le) {
				xmlResponse(response, 7, le.getMessage(), "");
				return;
			}
		}
		// Tokenless actions reach performAction with token and currentUser both null. Their cases
		// must therefore read identity from the document and not from currentUser.
		performAction(request, response, csapiMgr, doc, csapiError, actionFlag, actionType, token, currentUser);
	}

	/** The action's work once its token's user has passed the licence check (no user for the tokenless actions). */
	private void performAction(HttpServletRequest request, HttpServletResponse response, CsApiMgr csapiMgr, Document doc,
			PTError csapiError, String actionFlag, int actionType, String token, UserInfo currentUser) throws IOException {
		// logReturnCode and logReturnMessage become the status of the single response written
		// after the switch. Cases that fail softly change them; hard failures write their own
		// response and return instead.
		int logReturnCode = 0;
		String logReturnMessage = "Completed Transaction";
		String returnValue = "";
		// true when returnValue already holds XML and must not be encoded again
		boolean attachmentFg = false;
		// role, user and database stay null for tokenless actions unless a login case fills them
		// from the document.
		String role = null;
		String user = null;
		String database = null;
		if (currentUser != null) {
			// A role given in the request overrides the session role. Only "Admin" is checked:
			// asking for it while the session role is something else fails, while any other
			// requested role is taken as-is for this request only.
			role = csapiMgr.getRole(doc);
			if (role == null) {
				role = currentUser.getRole();
			} else if (role.equals("Admin") && !role.equals(currentUser.getRole())) {
				// user cannot specify admin role if they are not an admin in the
				// current db
				xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
				return;
			}
			// The database defaults to the session database when the document names none. The
			// result is then passed to form loaders, report parameters and listbox lookups.
			database = csapiMgr.getDatabase(doc);
			if (database == null) {
				database = currentUser.getDatabase();
			}
            // The API access check runs after role and database are resolved, but it looks only at
            // the session user. A requested role therefore cannot widen access.
            if (!canUserAccessAPI(currentUser)) {
                xmlResponse(response, FAILED, NO_PERMISSION_MESSAGE, "");
                return;
            }
            // When the app setting is on, tracing logs user, action name and client address for
            // each call. The login case logs the same line itself, because there is no session
            // user at this point.
            if ( ServiceLocator.appSettings().getBoolean("perl_api.enable_traceability", false) ) {
                log.info("PerlAPITracing: User: " + currentUser.getUser() + ", Method: " + actionFlag + ", From: " + request.getRemoteAddr());
            }
			user = currentUser.getUser();
		}
		// Dispatch on the action code. A case may answer and return, or stream content and return.
		// Otherwise it sets returnValue, and possibly the log code and message, and breaks to the
		// common answer at the end.
		switch (actionType) {
			// Codes 3 and 4 are install_package and uninstall_package. Both need the Admin role
			// and pass the action name itself on to PackageInstallUninstall, along with the
			// package name read from the document.
			case 3:
			case 4: {
                if (!"Admin".equals(role)) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
				returnValue = PackageInstallUninstall(csapiMgr.getPackageName(doc), "", actionFlag, "", token);
				break;
			}
			// On a central server, task and object lookups are refused when the user's database is
			// also their context database. In every other case these two report kinds continue
			// into the shared report code below.
			case PTUtility.id_TaskReport:
			case PTUtility.id_ObjectReport:
				if (ServiceLocator.getServerTypeService().isCentralServer()
						&& currentUser.getDatabase().equalsIgnoreCase(currentUser.getContextDatabase())) {
					xmlResponse(response, FAILED, "Task or object lookup in central database is not valid", "");
					return;
				}
				// otherwise handled like the other reports
			case PTUtility.id_Query:
			case PTUtility.id_Report:
			case PTUtility.id_ProblemReport:
			case PTUtility.id_ImmediateReport:
			case PTUtility.id_DataReport: {
				// Two nested try blocks map any exception to the same "Failed to run report"
				// answer after logging it. The outer block covers the document reads and report
				// lookup; the inner one covers parameter building and report execution.
				try {
					String templateFlag = csapiMgr.getTemplateFlag(doc);
					String chosenReport = csapiMgr.getChosenReport(doc);
					String chosenQuery = csapiMgr.getChosenQuery(doc);
					String qrystr = csapiMgr.getQueryString(doc);
                    String title = csapiMgr.getReportTitle(doc);
					String attributes = csapiMgr.getAttributeList(doc);
					String sort = csapiMgr.getSortOrder(doc);
                    int reportType = csapiMgr.getReportConfigType(doc);
                    int queryType = csapiMgr.getQueryConfigType(doc);
                    // When only a report config type is given, the query type takes the same
                    // value: reportType 2 with queryType -1 gives queryType 2. If both are -1,
                    // both are forwarded as -1.
                    if (queryType == -1 && reportType != -1) queryType = reportType;
					if (chosenReport == null) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Must provide a report name", "");
                        return;
					}
					// The report must resolve for this token and report config type; a null entry
					// ends the request with code 1. The entry supplies the export form, which
					// becomes both the output format and, for non-data reports, the file
					// extension.
					ConfigEntry ce_report = PTUtility.getSystemData().GetRelReportItem(chosenReport, token, reportType, csapiError);
					if (ce_report == null) {
						xmlResponse(response, 1, "Unable to find the choosen report.", "");
                        return;
					}
					String exportForm = ce_report.GetExportForm();
					try {
						String timestamp = PTUtility.getSystemData().GetConfigurationDataLoadTime();
						// Builds a parameter set for ReportRunner: session identity, the template
						// and action flags, the configuration load timestamp, the chosen report
						// and query, the query string and title. isSupressTokenValue is set to
						// "true".
						RequestParameters reqp = new RequestParameters();
						reqp.addParameter("token", token);
						reqp.addParameter("role", role);
						reqp.addParameter("user", user);
						reqp.addParameter("database", database);
						reqp.addParameter("TEMPLATE_FLAG", templateFlag);
						reqp.addParameter("ACTION_FLAG", actionFlag);
						reqp.addParameter("timestamp", timestamp);
                        reqp.addParameter("QUERY_CONFIG_TYPE", String.valueOf(queryType));
						reqp.addParameter("REPORT_CONFIG_TYPE", String.valueOf(reportType));
						reqp.addParameter("CHOSEN_REPORT", chosenReport);
						reqp.addParameter("CHOSEN_QUERY", chosenQuery);
						reqp.addParameter("QUERY_STRING", qrystr);
                        reqp.addParameter("REPORT_TITLE", title);
						reqp.addParameter("isSupressTokenValue", "true");
                        // One parameter group is added per sub-report level. Only level 0 takes
                        // the caller's attributes and sort order; deeper levels and every custom
                        // wslet and XML slot get NO_ACTION. With 3 levels and attributes
                        // "id|status", ATTRIBUTES_0 is "id|status" while ATTRIBUTES_1 and
                        // ATTRIBUTES_2 are NO_ACTION.
                        int numLevels = PTUtility.getSystemData().GetSubReportLevel();
                        for(int i = 0; i < numLevels; i++){
                            if(i==0 && (attributes != null ) && (attributes.length()>0))
                                reqp.addParameter("ATTRIBUTES_"+Integer.toString(i), attributes);
                            else
                                reqp.addParameter("ATTRIBUTES_"+Integer.toString(i), "NO_ACTION");
                            if(i==0 && (sort != null ) && (sort.length()>0))
                                reqp.addParameter("SORT_ORDER_"+Integer.toString(i), sort);
                            else
                                reqp.addParameter("SORT_ORDER_"+Integer.toString(i), "NO_ACTION");
                            reqp.addParameter("CUSTOM_WSLET_"+Integer.toString(i), "NO_ACTION");
                            reqp.addParameter("XML_CONTENT_"+Integer.toString(i), "NO_ACTION");
                        }
						// Data reports are always written with the XML extension; every other
						// report uses the entry's export form.
						String extension = actionType == PTUtility.id_DataReport ? "XML" : exportForm;
						// The file name joins the user, the database ID, a timestamp to the
						// second, the report name and the current thread name, then passes through
						// DbUtils.FileNameFilter. Two requests from one user in the same second
						// get different names only when their thread names differ.
						String filename = DbUtils.FileNameFilter(user + "_" + PTUtility.getSystemData().getDatabaseID(database) + "_" + DateUtils.fileNameDateStamp("MM_dd_yyyy_HH_mm_ss") + "_" + chosenReport + Thread.currentThread().getName() + "." + extension);
						
						// The active user info is fetched again from the token. It feeds the
						// request tracker and the choice of databases to query.
						UserInfo userInfo = (new CcmApi()).GetActiveUserInfo(token);
						// getDatabaseToQuery prefers the database parameter added above. So
						// whenever the request or the session supplies a non-empty database, that
						// database wins over the central-server task rule.
						reqp.addParameter("QUERY_DBS", getDatabaseToQuery(userInfo, reqp));
						if (actionType == PTUtility.id_DataReport) {
                            // Data reports run synchronously on the request thread. The finally
                            // block ends the tracked request whatever happens, including the early
                            // returns inside the try.
                            LongRequest req = RequestTracker.instance().beginRequest(userInfo, chosenReport);
                            try {
                                ReportRunner runner = new ReportRunner(chosenReport, exportForm, reqp, csapiError, req);
                                runner.run();
                                if (csapiError.isFatalError()) {
                                    xmlResponse(response, 5, csapiError.getMessage(), "");
                                    return;
                                }
                                // The attribute list is pipe-separated: "id|status" becomes [id,
                                // status], and no attributes becomes an empty list. That list goes
                                // to writeXmlDataToFile together with a path in the user's ws
                                // files directory.
                                String[] attrs = (attributes != null ? attributes.split("\\|") : new String[0]);
                                String filepath = PTUtility.getWsfilesDir(user) + filename;
                                try {
                                    runner.writeXmlDataToFile(filepath, Arrays.asList(attrs));
                                    // This overload of xmlResponse takes the written file path and
                                    // answers directly. The method then returns, so data reports
                                    // never reach the common answer after the switch.
                                    xmlResponse(filepath, response, logReturnCode, logReturnMessage);
                                } catch (Exception ex) {
                                    xmlResponse(response, FAILED, ex.getMessage(), "");
                                    return;
                                }
                            } finally {
                                RequestTracker.instance().endRequest(req);
                            }
                            return;
                        }
						// Report and query actions run the ReportRunner on a separate named
						// thread. The request thread waits at most one 30-second join; if the
						// thread is still alive afterwards, a completion-check document is loaded
						// into returnValue in place of the report.
						if (actionType == PTUtility.id_Report || actionType == PTUtility.id_Query) {
						    LongRequest req = RequestTracker.instance().beginRequest(userInfo, chosenReport);
						    ReportRunner rlc = new ReportRunner(filename, chosenReport, exportForm, reqp, req);
							// set when the report outlived the wait and a completion check was returned
							boolean stillRunning = false;
							Thread t = new Thread(rlc, "API: Report Runner (" + chosenReport + ")");
							t.start();
                            // An interrupt during the join is logged and the loop joins again.
                            // Only a finished thread, or a join that times out with the thread
                            // alive, leaves the loop.
                            while (t.isAlive()) {
                                try {
                                    t.join(30000L);
                                    if (t.isAlive()) {
                                        returnValue = LoadReportCompletionCheck(userInfo, templateFlag, filename, chosenReport, exportForm, req, csapiError);
                                        stillRunning = true;
                                        break;
                                    }
                                }
                                catch (InterruptedException ie){
                                    log.error("Build Report Failed due to Thread interruption",ie);
                                }
							}
                            // Only when the runner finished in time is the tracked request ended
                            // here and the buffered report file sent. On the timeout path the
                            // request is left registered with the tracker, and the completion
                            // check is sent as ready XML through the common answer.
                            if (!stillRunning){
                                RequestTracker.instance().endRequest(req);
    							sendXMLBufferedResponse(response, logReturnCode, logReturnMessage, filename, user);
                                return;
							}
							attachmentFg = true;
							break;
						}
					    // The remaining kinds, problem, immediate, task and object reports, run
					    // synchronously with tracking ended in finally. The finished file is then
					    // sent as a buffered response.
					    LongRequest req = RequestTracker.instance().beginRequest(userInfo, chosenReport);
					    try {
					        new ReportRunner(filename, chosenReport, exportForm, reqp, req).run();
					    } finally {
					        RequestTracker.instance().endRequest(req);
					    }
					    sendXMLBufferedResponse(response, logReturnCode, logReturnMessage, filename, user);
                        return;
					} catch (Exception e) {
						log.error("Build Report Failed",e);
                        xmlResponse(response, FAILED, "Failed to run report", "");
                        return;
					}
				} catch (Exception e) {
					log.error("Failed to run report",e);
                    xmlResponse(response, FAILED, "Failed to run report", "");
                    return;
				}
			}
			// Admin-only full configuration reload. loadConfigurationData is called with null, and
			// any exception turns into a FAILED answer.
			case PTUtility.id_LoadConfig: {
                if (!"Admin".equals(role)) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
				try {
                    new CcmApi().loadConfigurationData(null);
					returnValue = "Loaded configuration data";
				} catch (Exception e) {
                    xmlResponse(response, FAILED, "Failed to load configuration data", "");
                    return;
				}
				break;
			}
			// All these form actions share one path. A template flag is required, and LoadForm
			// renders the form named by the action flag. The result is already XML, so
			// attachmentFg keeps it from being encoded again. A fatal csapiError sets FAILED, but
			// the form text is still returned.
			case PTUtility.id_Report_Form:
			case PTUtility.id_Query_Form:
			case PTUtility.id_ButtonBar_Form:
			case PTUtility.id_Status_Form:
			case PTUtility.id_WorkSpace_Form:
			case PTUtility.id_Admin_Form:
			case PTUtility.id_Exit_Form:
			case PTUtility.id_Task_Submit_Form:
			case PTUtility.id_Main_ButtonBar_Form:
			case PTUtility.id_Buffered_Admin_Form: {
				try {
					String templateFlag = csapiMgr.getTemplateFlag(doc);
					if (templateFlag == null) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: template flag", "");
						return;
					}
					returnValue = LoadForm(token, role, user, database, actionFlag, templateFlag, csapiError);
					if (csapiError.isFatalError()) {
						logReturnCode = FAILED;
						logReturnMessage = csapiError.getMessage();
					}
					attachmentFg = true;
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			// Problem show forms also pass the relation flag, modifiable flag, problem number and
			// external data, each of which may be null. As with other forms, a fatal error sets
			// FAILED while the produced XML is still sent.
			case PTUtility.id_Problem_Show_Form:
			case PTUtility.id_Problem_Attr_Show_Form: {
				try {
					String templateFlag = csapiMgr.getTemplateFlag(doc);
					if (templateFlag == null) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: template flag", "");
						return;
					}
					returnValue = ProblemShowForm(token, role, user, database, actionType, templateFlag,
							csapiMgr.getRelationFlag(doc), csapiMgr.getIsModifiable(doc), csapiMgr.getProblemNumber(doc),
							csapiMgr.getExternalData(doc), csapiError);
					if (csapiError.isFatalError()) {
						logReturnCode = FAILED;
						logReturnMessage = csapiError.getMessage();
					}
					attachmentFg = true;
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			// The submit form also needs the action flag and code, the relation flag, problem
			// number and external data. The template flag is the only one of these checked for
			// presence here.
			case PTUtility.id_Problem_Submit_Form: {
				try {
					String templateFlag = csapiMgr.getTemplateFlag(doc);
					if (templateFlag == null) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: template flag", "");
						return;
					}
					returnValue = ProblemSubmitForm(token, role, user, database, actionFlag, actionType, templateFlag,
							csapiMgr.getRelationFlag(doc), csapiMgr.getProblemNumber(doc), csapiMgr.getExternalData(doc),
							csapiError);
					if (csapiError.isFatalError()) {
						logReturnCode = FAILED;
						logReturnMessage = csapiError.getMessage();
					}
					attachmentFg = true;
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			// Task show forms pass the whole session user, not the separate token, role, user and
			// database.
			case PTUtility.id_Task_Show_Form:
			case PTUtility.id_Task_Attr_Show_Form: {
				try {
					String templateFlag = csapiMgr.getTemplateFlag(doc);
					if (templateFlag == null) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: template flag", "");
						return;
					}
					returnValue = TaskShowForm(currentUser, actionType, templateFlag, csapiMgr.getRelationFlag(doc),
							csapiMgr.getIsModifiable(doc), csapiMgr.getTaskNumber(doc), csapiError);
					if (csapiError.isFatalError()) {
						logReturnCode = FAILED;
						logReturnMessage = csapiError.getMessage();
					}
					attachmentFg = true;
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			// The frameset form takes the widest context: task and problem numbers with their
			// statuses, an object and external data. All are read from the document and may be
			// null.
			case PTUtility.id_Frameset_Form: {
				try {
					String templateFlag = csapiMgr.getTemplateFlag(doc);
					if (templateFlag == null) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: template flag", "");
						return;
					}
					returnValue = FramesetForm(token, role, user, database, actionFlag, templateFlag,
							csapiMgr.getTaskNumber(doc), csapiMgr.getTaskStatus(doc), csapiMgr.getProblemNumber(doc),
							csapiMgr.getProblemStatus(doc), csapiMgr.getObject(doc), csapiMgr.getExternalData(doc),
							csapiError);
					if (csapiError.isFatalError()) {
						logReturnCode = FAILED;
						logReturnMessage = csapiError.getMessage();
					}
					attachmentFg = true;
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			// Without an action item the debug flag flips. With one, Boolean.valueOf sets it, so
			// only "true" in any letter case turns debugging on; any other text, such as "yes",
			// turns it off.
			case PTUtility.id_ToggleDebug: {
                if (!"Admin".equals(role)) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
				String actionItem = csapiMgr.getActionItem(doc);
				if (actionItem == null) {
					if (PTUtility.getDebug()) {
						PTUtility.setDebug(false);
					} else {
						PTUtility.setDebug(true);
					}
				} else {
					PTUtility.setDebug(Boolean.valueOf(actionItem));
				}
				if (PTUtility.getDebug()) {
					returnValue = "Toggled the debug flag to ON";
				} else {
					returnValue = "Toggled the debug flag to OFF";
				}
				break;
			}
			// Deleting the debug log picks one of two resource strings for success or failure.
			// Both answers carry status 0, so the caller has to read the text.
			case PTUtility.id_ClearLog: {
                if (!"Admin".equals(role)) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
				if (PTUtility.deleteDebug()) {
					returnValue = PTUtility.getSystemData().getResourceString("java0243");
				} else {
					returnValue = PTUtility.getSystemData().getResourceString("java0244");
				}
				break;
			}
			// Admin-only. It reads the caller's user info from the token and runs email processing
			// once for each database it qualifies, collecting each database's result text.
			case PTUtility.id_ProcessEmail: {
                if (!"Admin".equals(role)) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
				CcmApi ccmApi = new CcmApi();
				ChangeApi changeApi = new ChangeApi(csapiError);
				StringBuilder buffer = new StringBuilder("");
				UserInfo adminInfo;
				try {
					adminInfo = ccmApi.GetUserInfo(token);
				} catch (CcmApiException e) {
					xmlResponse(response, FAILED, "Failed to get user info", "");
					return;
				}
				// On a central server only the central CR database is processed; elsewhere, every
				// local database not reported down. For each one the admin is activated in that
				// database and ccmProcessEmail runs with the resulting token.
				boolean centralServer = ServiceLocator.getServerTypeService().isCentralServer();
				for (String dbName : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames()) {
					if (dbName != null && !ccmApi.isDatabaseDown(dbName)
							&& (!centralServer || dbName.equals(PTUtility.getSystemData().getCentralCrDatabase()))) {
						String result;
						try {
							result = changeApi.ccmProcessEmail(ccmApi.activateUser(adminInfo.getUser(), dbName, null, adminInfo.getRole()));
						} catch (CcmApiException e) {
							xmlResponse(response, FAILED, e.getMessage(), "");
							return;
						}
						// A null result, or an activation failure, in any database aborts the
						// whole request with FAILED, and results already gathered are dropped.
						// Otherwise the results are joined, each followed by the platform line
						// separator.
						if (result == null) {
							xmlResponse(response, FAILED, "Failed to Process EMail", "");
							return;
						}
						buffer.append(result + PTUtility.Line_Separator);
					}
				}
				returnValue = buffer.toString();
				break;
			}
			// Copies a report definition from a named configuration file into a folder of the data
			// listbox. Report name and configuration file name are both required. An
			// InvalidNameException answers code 6 and a folder failure FAILED, each with the
			// exception message, through the common answer.
			case PTUtility.id_AddUserReport: {
				String configFileName = csapiMgr.getTagValue(doc, "csapi_config_file");
				String dataListbox = csapiMgr.getDataListbox(doc);
				String chosenReport = csapiMgr.getChosenReport(doc);
				String folderName = csapiMgr.getTagValue(doc, "csapi_folder_name");
				int profileType = csapiMgr.getProfileType(doc);
				if (chosenReport == null || chosenReport.length() == 0) {
					xmlResponse(response, MISSING_REQUIRED_DATA,
							PTUtility.getSystemData().getResourceString("missingRequiredParamX", "report name"), "");
					return;
				}
				if (configFileName == null || configFileName.length() == 0) {
					xmlResponse(response, MISSING_REQUIRED_DATA,
							PTUtility.getSystemData().getResourceString("missingRequiredParamX", "configuration data"), "");
					return;
				}
				// The report entry is looked up by name in the given configuration file, then
				// wrapped with that file before createReportMember receives it.
				ConfigFile cfgFile = new ConfigFile(profileType, configFileName);
				ConfigEntry reportItem = cfgFile.GetRelReportEntry(chosenReport);
				ReportEntry reportEntry = new ReportEntry(reportItem, cfgFile);
				try {
					FolderMgr.getInstance(currentUser).createReportMember(profileType, dataListbox, folderName, reportEntry);
					returnValue = PTUtility.getSystemData().getResourceString("java0454");
				} catch (InvalidNameException e) {
					logReturnCode = 6;
					logReturnMessage = e.getMessage();
				} catch (FolderOperationException e) {
					logReturnCode = FAILED;
					logReturnMessage = e.getMessage();
				}
				break;
			}
			// Only profile types 1 and 2 are accepted. Any other value, including -1, is refused
			// before FolderMgr is touched. A folder failure is logged and answered with the
			// resource text built from its message.
			case PTUtility.id_DelUserReport: {
				String chosenReport = csapiMgr.getChosenReport(doc);
				String dataListbox = csapiMgr.getDataListbox(doc);
				int profileType = csapiMgr.getProfileType(doc);
				if (profileType != 2 && profileType != 1) {
					xmlResponse(response, FAILED, "Can only delete reports from the shared or personal configurations.", "");
					return;
				}
				try {
					FolderMgr.getInstance(currentUser).deleteFolderMember(profileType, dataListbox, chosenReport);
				} catch (FolderOperationException e) {
					log.error(e);
					xmlResponse(response, FAILED,
							PTUtility.getSystemData().getResourceString("failedToDeleteReportX", e.getMessage()), "");
					return;
				}
				returnValue = PTUtility.getSystemData().getResourceString("java0416");
				break;
			}
			// Index management is Admin-only. A CreateIndex failure is not an error here: the
			// SearchException message becomes the value, with status 0.
			case PTUtility.id_CreateIndex: {
                if (!"Admin".equals(role)) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
				try {
					PTUtility.getSessionTable().getSearchMgr().CreateIndex();
					returnValue = "Running the Create Index Process";
				} catch (SearchException e) {
					returnValue = e.getMessage();
				}
				break;
			}
			case PTUtility.id_UpdateIndex: {
                if (!"Admin".equals(role)) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
				// UpdateIndex is started without error handling here, and a fixed text reports
				// that it is running.
				PTUtility.getSessionTable().getSearchMgr().UpdateIndex();
				returnValue = "Running the Update Index Process";
				break;
			}
			case PTUtility.id_EnableIndexing: {
                if (!"Admin".equals(role)) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
				// Resuming is skipped when indexing is already enabled. Both outcomes are success
				// answers with different texts.
				SearchIndexerThread index = PTUtility.getSessionTable().getSearchMgr();
				if (!index.isIndexingEnabled()) {
					index.resumeIndexing();
					returnValue = "Started the Indexing Process";
				} else {
					returnValue = "Search indexing process is already enabled.";
				}
				break;
			}
			case PTUtility.id_DisableIndexing: {
                if (!"Admin".equals(role)) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
				SearchIndexerThread index2 = PTUtility.getSessionTable().getSearchMgr();
				StringBuilder resultString = new StringBuilder();
				// pauseIndexing only requests a pause. The loop polls every 2 seconds and stops
				// once the indexer is not busy or reports itself paused, so the request thread
				// blocks for as long as a busy indexer takes to pause.
				index2.pauseIndexing();
				// wait until a running indexer has actually paused
				boolean true_flag = true;
				while (true_flag) {
					if (index2.getBusyIndexing()) {
						if (index2.isIndexerPaused()) {
							true_flag = false;
						} else {
							try {
								Thread.sleep(2000L);
							} catch (InterruptedException ie) {
								log.info("Failed to sleep while pausing the index" + ie.getMessage());
							}
						}
					} else {
						true_flag = false;
					}
				}
				resultString.append("Stopped the indexing process.");
				returnValue = resultString.toString();
				break;
			}
			// Code 232 is login. It is refused on a remote server. User, role, database and
			// password are read from the document, and the new session token becomes the value.
			case 232: {
				try {
                    if ( ServiceLocator.getServerTypeService().isRemoteServer() ) {
                        throw new LoginException(PTUtility.getSystemData().getResourceString("userLoginToRemoteErrMsg"));
                    }
					role = csapiMgr.getRole(doc);
					user = csapiMgr.getUser(doc);
					database = csapiMgr.getDatabase(doc);
					String password = csapiMgr.getPassword(doc);
					String isPasswordEncrypted = csapiMgr.isPasswordEncrypted(doc);
					// When the document marks the password as encrypted ("true" in any letter
					// case), ApiPasswordManager decrypts it first. A null result is answered as an
					// authentication failure with code 2.
					if(isPasswordEncrypted != null && isPasswordEncrypted.length() > 0 && isPasswordEncrypted.equalsIgnoreCase("true")) {
						ApiPasswordManager apm = new ApiPasswordManager();
						if( (password = apm.decrypt(password) )  == null ) {
							xmlResponse(response, 2, PTUtility.getSystemData().getResourceString("authenticationFailed"), "");
                            return;
						}
					}
					if (role == null || user == null || password == null) {
						xmlResponse(response, 1, "Missing required login data", "");
						return;
					}
                    if ( ServiceLocator.appSettings().getBoolean("perl_api.enable_traceability", false) ) {
                        log.info("PerlAPITracing: User: " + user + ", Method: " + actionFlag + ", From: " + request.getRemoteAddr());
                    }
					// A non-Admin login needs a non-empty database. An Admin login may omit it,
					// and a null database is then replaced by the empty string. An Admin login
					// with an empty database passes unchanged.
					if (!role.equals("Admin") && (database == null || database.length() == 0)) {
						xmlResponse(response, 1, "Missing required login data", "");
						return;
					}
					if (database == null && role.equals("Admin")) {
						database = "";
					}
					try {
						// LoginUtils.login returns the session token. A null token becomes a
						// LoginException carrying the invalidDbAndRole text, which the catch below
						// answers with code 2.
						returnValue = LoginUtils.login(user, password, role, database);
						if (returnValue == null) {
							throw new LoginException(PTUtility.getSystemData().getResourceString("invalidDbAndRole"));
						}
						UserInfo loginUser;
						try {
                            loginUser = (new CcmApi()).GetUserInfo(returnValue);
                        } catch (CcmApiException e) {
                            xmlResponse(response, 1000, e.getMessage(), "");
                            return;
                        }
                        // The API privilege is checked only once the session exists. A rejected
                        // user's new session is therefore logged out before the 1000 answer.
                        if(!canUserAccessAPI(loginUser)) {
                            LoginUtils.logout(returnValue);
                            xmlResponse(response, 1000, NO_PERMISSION_MESSAGE, "");
                            return;
                        }
					} catch (Exception le) {
						// Licensing failures are recognised by the exception cause and answered
						// with 7; every other login failure gets 2. Errors outside this inner
						// block, such as the remote-server refusal, land in the outer catch and
						// give status 1000.
						if(le.getCause() instanceof LicensingException){
							xmlResponse(response, 7, le.getMessage(), "");
						} else {
							xmlResponse(response, 2, le.getMessage(), "");
						}
						return;
					}
				} catch (Exception e) {
					logReturnCode = 1000;
					logReturnMessage = e.getMessage();
				}
				break;
			}
            // Code 242 is app_login: an application logs a user in with an application ID, a
            // license key and a key ID in place of a password. The five strings are required; the
            // key ID is not checked here.
            case 242: {
                try {
                    if ( ServiceLocator.getServerTypeService().isRemoteServer() ) {
                        throw new LoginException(PTUtility.getSystemData().getResourceString("userLoginToRemoteErrMsg"));
                    }
                    role = csapiMgr.getRole(doc);
                    user = csapiMgr.getUser(doc);
                    database = csapiMgr.getDatabase(doc);
                    String appID = csapiMgr.getAppID(doc);
                    String licenseKey = csapiMgr.getLicenseKey(doc);
                    int keyID = csapiMgr.getKeyID(doc);
                    if (role == null || user == null || database == null || appID == null || licenseKey == null) {
                        xmlResponse(response, 1, "Missing required login data", "");
                        return;
                    }
                    try {
                        UserInfo appUser = LoginUtils.appLogin(user, role, database, appID, licenseKey, keyID);
                        if (appUser == null) {
                            throw new LoginException(PTUtility.getSystemData().getResourceString("invalidDbAndRole"));
                        }
                        try {
                            // app_login is tokenless and so skipped the license check in
                            // PerformAction; it runs here instead. On failure the new user session
                            // is expired before code 7 is answered, and on success the session
                            // token is the value.
                            appUser.performLicenseCheck();
                        } catch (LicensingException e) {
                            PTUtility.getSessionTable().getUserTable().expireUser(appUser);
                            xmlResponse(response, 7, e.getMessage(), "");
                            return;
                        }
                        returnValue = appUser.getToken();
                    } catch (LoginException le) {
                        xmlResponse(response, 2, le.getMessage(), "");
                        return;
                    }
                } catch (Exception e) {
                    logReturnCode = 1000;
                    logReturnMessage = e.getMessage();
                }
                break;
            }
			case PTUtility.id_DeleteCR: {
				try {
					String problemNumber = csapiMgr.getProblemNumber(doc);
					if (problemNumber == null) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required change request ID", "");
						return;
					}
					if (new ChangeApi(csapiError).ccmProblemDelete(token, problemNumber)) {
						returnValue = PTUtility.getSystemData().getResourceString("java0187");
					} else {
						returnValue = "Failed to delete change request";
					}
				} catch (Exception e) {
					xmlResponse(response, FAILED, "Failed to delete change request", "");
					return;
				}
				break;
			}
			case PTUtility.id_DeleteTask: {
				try {
					String taskNumber = csapiMgr.getTaskNumber(doc);
					if (taskNumber == null) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required Task ID", "");
						return;
					}
					if (new ChangeApi(csapiError).ccmTaskDelete(token, taskNumber)) {
						returnValue = "Deleted Task";
					} else {
						returnValue = "Failed to delete Task";
					}
				} catch (Exception e) {
					xmlResponse(response, FAILED, "Failed to delete Task", "");
					return;
				}
				break;
			}
            // Code 363 is switch_user. It needs a token, the Admin role, and a session user equal
            // to the local database admin. Only then is a session for another user, role and
            // database created, and its token returned.
            case 363: {
                try {
                    if ( ServiceLocator.getServerTypeService().isRemoteServer() ) {
                        throw new LoginException(PTUtility.getSystemData().getResourceString("userLoginToRemoteErrMsg"));
                    }
                    if (!"Admin".equals(role)) {
                        xmlResponse(response, 1000, NOT_ADMIN_MESSAGE, "");
                        return;
                    }
                    if (!currentUser.getUser().equals(ServiceLocator.getLocalAdminService().getDatabaseAdmin())) {
                        xmlResponse(response, 1000, "You must use the local admin user to perform this operation.", "");
                        return;
                    }
                    String newUser = csapiMgr.getUserName(doc);
                    String newRole = csapiMgr.getRoleName(doc);
                    String newDatabase = csapiMgr.getDatabaseName(doc);
                    if (newUser == null || newRole == null) {
                        xmlResponse(response, 1, "Missing required login data", "");
                        return;
                    }
                    // As in login, an Admin target may omit the database, which becomes the empty
                    // string. A non-Admin target without a database is passed on as null.
                    if (newDatabase == null && newRole.equals("Admin")) {
                        newDatabase = "";
                    }
                    try {
                        returnValue = LoginUtils.switchUser(newUser, newRole, newDatabase);
                    } catch (Exception le) {
                        if (le.getCause() instanceof LicensingException) {
                            xmlResponse(response, 7, le.getMessage(), ""); 
                        } else {
                            xmlResponse(response, 2, le.getMessage(), "");
                        }
                        return;
                    }
                } catch (Exception e) {
                    logReturnCode = 1000;
                    logReturnMessage = e.getMessage();
                }
                break;
            }
			// Lists the roles a user may take in a database after checking the password. Names are
			// joined with a trailing comma: [User, Admin] gives "User,Admin,", and no roles gives
			// the empty string.
			case PTUtility.id_PreLogin: {
                try {
                    if ( ServiceLocator.getServerTypeService().isRemoteServer() ) {
                        throw new LoginException(PTUtility.getSystemData().getResourceString("userLoginToRemoteErrMsg"));
                    }
                    user = csapiMgr.getUser(doc);
                    database = csapiMgr.getDatabase(doc);
                    String password = csapiMgr.getPassword(doc);
                    if (user == null || database == null || password == null) {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required login data", "");
                        return;
                    }
                    try {
                        List roles = LoginUtils.preLoginFetchingRoles(user, password, database);
                        StringBuilder buffer = new StringBuilder();
                        for (String roleName : (List<String>) roles) {
                            buffer.append(roleName);
                            buffer.append(",");
                        }
                        returnValue = buffer.toString();
                    } catch (LoginException le) {
                        xmlResponse(response, 2, le.getMessage(), "");
                        return;
                    }
                }
                catch (Exception e) {
                	logReturnCode = FAILED;
                    logReturnMessage = e.getMessage();
                }
				break;
			}
			// Either a template flag or an attribute flag is enough. The all-transitions flag is
			// forwarded as the buffered argument.
			case id_PreCRModify: {
				try {
					String templateFlag = csapiMgr.getTemplateFlag(doc);
					String attributes = csapiMgr.getAttributeFlag(doc);
					boolean buffered = csapiMgr.getAllTransitionsFlag(doc);
					if (templateFlag == null && attributes == null) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: template flag or attribute flag", "");
						return;
					}
					returnValue = PreCRModify(token, user, role, templateFlag, attributes, csapiMgr.getProblemNumber(doc), buffered, csapiError);
					if (csapiError.isFatalError()) {
						logReturnCode = FAILED;
						logReturnMessage = csapiError.getMessage();
					}
					attachmentFg = true;
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			case id_PreCRTransition: {
				try {
					String templateFlag = csapiMgr.getTemplateFlag(doc);
					if (templateFlag == null) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: template flag", "");
						return;
					}
					returnValue = PreCRTransition(token, role, templateFlag, csapiMgr.getProblemNumber(doc), csapiError);
					if (csapiError.isFatalError()) {
						logReturnCode = FAILED;
						logReturnMessage = csapiError.getMessage();
					}
					attachmentFg = true;
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			case id_PreCRSubmit: {
				try {
					String templateFlag = csapiMgr.getTemplateFlag(doc);
					if (templateFlag == null) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: template flag", "");
						return;
					}
					returnValue = PreCRSubmit(role, templateFlag, csapiError);
					if (csapiError.isFatalError()) {
						logReturnCode = FAILED;
						logReturnMessage = csapiError.getMessage();
					}
					attachmentFg = true;
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			case id_PreCRCopy: {
				try {
					String templateFlag = csapiMgr.getTemplateFlag(doc);
					if (templateFlag == null) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: template flag", "");
						return;
					}
					returnValue = PreCRCopy(token, role, templateFlag, csapiMgr.getProblemNumber(doc), csapiError);
					if (csapiError.isFatalError()) {
						logReturnCode = FAILED;
						logReturnMessage = csapiError.getMessage();
					}
					attachmentFg = true;
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			// Task modify and task transition share one handler, PreTaskModify, which receives the
			// session user in place of token and role.
			case id_PreTaskModify:
			case id_PreTaskTransition: {
				try {
					String templateFlag = csapiMgr.getTemplateFlag(doc);
					String attributes = csapiMgr.getAttributeFlag(doc);
					if (templateFlag == null && attributes == null) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: template flag or attribute flag", "");
						return;
					}
					returnValue = PreTaskModify(currentUser, templateFlag, attributes, csapiMgr.getTaskNumber(doc), csapiError);
					if (csapiError.isFatalError()) {
						logReturnCode = FAILED;
						logReturnMessage = csapiError.getMessage();
					}
					attachmentFg = true;
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			case id_PreTaskSubmit: {
				try {
					String templateFlag = csapiMgr.getTemplateFlag(doc);
					if (templateFlag == null) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: template flag", "");
						return;
					}
					// PreTaskSubmit receives only the template flag and not csapiError. The fatal
					// check after it therefore reflects only errors already recorded earlier in
					// this request.
					returnValue = PreTaskSubmit(templateFlag);
					if (csapiError.isFatalError()) {
						logReturnCode = FAILED;
						logReturnMessage = csapiError.getMessage();
					}
					attachmentFg = true;
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			case id_PreTaskCopy: {
				try {
					String templateFlag = csapiMgr.getTemplateFlag(doc);
					if (templateFlag == null) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: template flag", "");
						return;
					}
					returnValue = PreTaskCopy(currentUser, templateFlag, csapiMgr.getTaskNumber(doc), csapiError);
					if (csapiError.isFatalError()) {
						logReturnCode = FAILED;
						logReturnMessage = csapiError.getMessage();
					}
					attachmentFg = true;
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			case id_PreCRAttrModify: {
				try {
					String templateFlag = csapiMgr.getTemplateFlag(doc);
					boolean buffered = csapiMgr.getAllTransitionsFlag(doc);
					if (templateFlag == null) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: template flag", "");
						return;
					}
					returnValue = PreCRAttrModify(token, role, user, database, templateFlag, csapiMgr.getProblemNumber(doc), buffered, csapiError);
					if (csapiError.isFatalError()) {
						logReturnCode = FAILED;
						logReturnMessage = csapiError.getMessage();
					}
					attachmentFg = true;
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			case id_CRAttrWithTimeStamp: {
				try {
					String templateFlag = csapiMgr.getTemplateFlag(doc);
					String attributes = csapiMgr.getAttributeFlag(doc);
					boolean buffered = csapiMgr.getAllTransitionsFlag(doc);
					if (templateFlag == null && attributes == null) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: template flag or attribute flag", "");
						return;
					}
					returnValue = attrDataWithTimeStamps(token, user, role, templateFlag, attributes, csapiMgr.getProblemNumber(doc), buffered,
															csapiError);
					if (csapiError.isFatalError()) {
						logReturnCode = FAILED;
						logReturnMessage = csapiError.getMessage();
					}
					attachmentFg = true;
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			// Modification data comes as a request-data node from the document; a missing node
			// gives MISSING_REQUIRED_DATA. The returned text is encoded at the end, because
			// attachmentFg stays false.
			case id_CRModify: {
				try {
					Node currentNode = csapiMgr.getRequestData(doc);
					if (currentNode != null) {
						returnValue = CRModify(user, token, currentNode, csapiError);
						if (csapiError.isFatalError()) {
							logReturnCode = FAILED;
							logReturnMessage = csapiError.getMessage();
						}
					} else {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: request data", "");
						return;
					}
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			// A transition receives the session user and the request node only. csapiError is not
			// passed, so the fatal check sees only earlier errors.
			case id_CRTransition: {
				try {
					Node currentNode = csapiMgr.getRequestData(doc);
					if (currentNode != null) {
						returnValue = CRTransition(currentUser, currentNode);
						if (csapiError.isFatalError()) {
							logReturnCode = FAILED;
							logReturnMessage = csapiError.getMessage();
						}
					} else {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: request data", "");
						return;
					}
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			// Submission uses the session user and the request-data node. The result text is
			// encoded in the common answer.
			case id_CRSubmit: {
				try {
					Node currentNode = csapiMgr.getRequestData(doc);
					if (currentNode != null) {
						returnValue = CRSubmit(currentUser, currentNode, csapiError);
						if (csapiError.isFatalError()) {
							logReturnCode = FAILED;
							logReturnMessage = csapiError.getMessage();
						}

					} else {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: request data", "");
						return;
					}
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			// All five relation fields must be present and non-empty, and null and empty values
			// get the same message. The relation is created with the caller's token.
			case id_CreateRelation: {
				try {
					String toObject = csapiMgr.getToObject(doc);
					String fromObject = csapiMgr.getFromObject(doc);
					String bothWay = csapiMgr.getBothWay(doc);
					String relationType = csapiMgr.getRelationType(doc);
					String relationFlag = csapiMgr.getRelationFlag(doc);
					if (toObject != null && fromObject != null && bothWay != null && relationType != null && relationFlag != null) {
						if (toObject.length() != 0 && fromObject.length() != 0 && bothWay.length() != 0 && relationType.length() != 0 && relationFlag.length() != 0) {
							returnValue = CreateRelation(token, toObject, fromObject, bothWay, relationType, relationFlag, csapiError);
							if (csapiError.isFatalError()) {
								logReturnCode = FAILED;
								logReturnMessage = csapiError.getMessage();
							}
						} else {
							xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required relationship data", "");
							return;
						}
					} else {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required relationship data", "");
						return;
					}
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			// Task modification takes the request-data node and the session user; a missing node
			// is answered at once.
			case id_TaskModify: {
				try {
					Node currentNode = csapiMgr.getRequestData(doc);
					if (currentNode != null) {
						returnValue = taskModify(currentUser, currentNode, csapiError);
						if (csapiError.isFatalError()) {
							logReturnCode = FAILED;
							logReturnMessage = csapiError.getMessage();
						}
					} else {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: request data", "");
						return;
					}
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			case id_TaskTransition: {
				try {
					Node currentNode = csapiMgr.getRequestData(doc);
					if (currentNode != null) {
						returnValue = taskTransition(currentUser, currentNode, csapiError);
						if (csapiError.isFatalError()) {
							logReturnCode = FAILED;
							logReturnMessage = csapiError.getMessage();
						}
					} else {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: request data", "");
						return;
					}
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			case id_TaskSubmit: {
				try {
					Node currentNode = csapiMgr.getRequestData(doc);
					if (currentNode != null) {
						returnValue = TaskSubmit(token, currentNode);
						if (csapiError.isFatalError()) {
							logReturnCode = FAILED;
							logReturnMessage = csapiError.getMessage();
						}
					} else {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: request data", "");
						return;
					}
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			// Admin-only creation of one user. All four fields must be non-null and non-empty. The
			// role text is pipe-separated, so "developer|build_mgr" grants two roles in the named
			// database.
			case id_AddUser: {
				if (!role.equals("Admin")) {
					xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
					return;
				}
				try {
					String newUserRole = csapiMgr.getNewUserRole(doc);
					String newUserName = csapiMgr.getNewUserUser(doc);
					String userPassword = csapiMgr.getNewUserPassword(doc);
					String newUserDatabase = csapiMgr.getNewUserDatabase(doc);
					if ((userPassword == null) || (newUserRole == null) || (newUserName == null) || (newUserDatabase == null)) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required new user data", "");
						return;
					}
					if (((userPassword.length() == 0) || (newUserRole.length() == 0) || (newUserName.length() == 0) || (newUserDatabase.length() == 0))) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required new user data", "");
						return;
					}
					Vector roleList = PTUtility.parseString(newUserRole, "|");
					// createAUser wraps the user in one ApiUser and runs the batch creator for
					// that single database. The value is a fixed success message.
					returnValue = createAUser(token, newUserName, userPassword, roleList, newUserDatabase);
					if (csapiError.isFatalError()) {
						logReturnCode = FAILED;
						logReturnMessage = csapiError.getMessage();
					}
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			// Submits a new change request from request data and relates it to an existing one
			// given by problem number, using the relation flag, which may be null.
			case id_CRSubmitCRAssoc: {
				try {
					String relationFlag = csapiMgr.getRelationFlag(doc);
					String problemNumber = csapiMgr.getProblemNumber(doc);
					Node currentNode = csapiMgr.getRequestData(doc);
					if (currentNode != null && problemNumber != null) {
						returnValue = CRSubmitCRAssoc(currentUser, currentNode, relationFlag, problemNumber, csapiError);
						if (csapiError.isFatalError()) {
							logReturnCode = FAILED;
							logReturnMessage = csapiError.getMessage();
						}
					} else {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: request data or CR", "");
						return;
					}
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			// Submits a task from request data and associates it with the change request given by
			// problem number; both are required.
			case id_TaskSubmitCRAssoc: {
				try {
					String problemNumber = csapiMgr.getProblemNumber(doc);
					Node currentNode = csapiMgr.getRequestData(doc);
					if (currentNode != null && problemNumber != null) {
						returnValue = TaskSubmitCRAssoc(token, currentNode, problemNumber, csapiError);
						if (csapiError.isFatalError()) {
							logReturnCode = FAILED;
							logReturnMessage = csapiError.getMessage();
						}
					} else {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: request data or CR", "");
						return;
					}
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			// The declared count only has to be positive. The users actually created are those in
			// the element chain that starts at the first csapi_new_user node, however many there
			// are.
			case id_AddUsers: {
                if (!role.equals("Admin")) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
				try {
					int count = csapiMgr.getNewUserCount(doc);
					Node xmlNode = csapiMgr.getNewUsers(doc);
					if ((count <= 0) || (xmlNode == null)) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: new user count or new users", "");
						return;
					}
					returnValue = createUsers(token, csapiMgr, xmlNode);
					if (csapiError.isFatalError()) {
						logReturnCode = FAILED;
						logReturnMessage = csapiError.getMessage();
					}
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			// Same field rules as CreateRelation, but the relation is removed.
			case id_DeleteRelation: {
				try {
					String toObject = csapiMgr.getToObject(doc);
					String fromObject = csapiMgr.getFromObject(doc);
					String bothWay = csapiMgr.getBothWay(doc);
					String relationType = csapiMgr.getRelationType(doc);
					String relationFlag = csapiMgr.getRelationFlag(doc);
					if (toObject != null && fromObject != null && bothWay != null && relationType != null && relationFlag != null) {
						if (toObject.length() != 0 && fromObject.length() != 0 && bothWay.length() != 0 && relationType.length() != 0 && relationFlag.length() != 0) {
							returnValue = DeleteRelation(token, toObject, fromObject, bothWay, relationType, relationFlag, csapiError);
							if (csapiError.isFatalError()) {
								logReturnCode = FAILED;
								logReturnMessage = csapiError.getMessage();
							}
						} else {
							xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required relationship data", "");
							return;
						}
					} else {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required relationship data", "");
						return;
					}
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
            // A missing profile type (-1) defaults to 3. The lookup returns ready XML, so no
            // further encoding is applied.
            case id_GetValueListbox: {
                try {
                    String listboxName = csapiMgr.getValueListbox(doc);
                    int profileType = csapiMgr.getProfileType(doc);
                    if (listboxName == null || listboxName.length() == 0) {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing ValueListbox name", "");
                        return;
                    }
                    if (profileType == -1) profileType = 3;
                    returnValue = getValueListbox(listboxName, token, profileType);
                    if (csapiError.isFatalError()) {
                        logReturnCode = FAILED;
                        logReturnMessage = csapiError.getMessage();
                    }
                    attachmentFg = true;
                } catch (CsApiException e) {
                    logReturnCode = e.getReturnCode();
                    logReturnMessage = e.getReturnString();
                }

                break;

            }
			// Unlike the other lookups, the listbox lookup also receives the request database.
			case id_GetListbox: {
				try {
					String listboxName = csapiMgr.getListbox(doc);
					int profileType = csapiMgr.getProfileType(doc);
					if (listboxName == null || listboxName.length() == 0) {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing Listbox name", "");
                        return;
                    }
					if (profileType == -1) profileType = 3;
					returnValue = getListbox(database, listboxName, token, profileType);
					if (csapiError.isFatalError()) {
						logReturnCode = FAILED;
						logReturnMessage = csapiError.getMessage();
					}
					attachmentFg = true;
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}

				break;

			}
            case id_GetList: {
                try {
                    String listName = csapiMgr.getList(doc);
                    int profileType = csapiMgr.getProfileType(doc);
                    if (listName == null || listName.length() == 0) {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing List name", "");
                        return;
                    }
                    if (profileType == -1) profileType = 3;
                    returnValue = getList(listName, token, profileType);
                    if (csapiError.isFatalError()) {
                        logReturnCode = FAILED;
                        logReturnMessage = csapiError.getMessage();
                    }
                    attachmentFg = true;
                } catch (CsApiException e) {
                    logReturnCode = e.getReturnCode();
                    logReturnMessage = e.getReturnString();
                }

                break;

            }
            case id_GetDataListbox: {
                try {
                    String listboxName = csapiMgr.getDataListbox(doc);
                    int profileType = csapiMgr.getProfileType(doc);
                    if (listboxName == null || listboxName.length() == 0) {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing DataListbox name", "");
                        return;
                    }
                    if (profileType == -1) profileType = 3;
                    returnValue = getDataListbox(role, listboxName, token, profileType);
                    if (csapiError.isFatalError()) {
                        logReturnCode = FAILED;
                        logReturnMessage = csapiError.getMessage();
                    }
                    attachmentFg = true;
                } catch (CsApiException e) {
                    logReturnCode = e.getReturnCode();
                    logReturnMessage = e.getReturnString();
                }

                break;

            }
            // Report lookups follow the same pattern: the name is required and the profile type
            // defaults to 3.
            case id_GetReport: {
                try {
                    String reportName = csapiMgr.getReport(doc);
                    int profileType = csapiMgr.getProfileType(doc);
                    if (reportName == null || reportName.length() == 0) {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing Report name", "");
                        return;
                    }
                    if (profileType == -1) profileType = 3;
                    returnValue = getReport(reportName, token, profileType);
                    if (csapiError.isFatalError()) {
                        logReturnCode = FAILED;
                        logReturnMessage = csapiError.getMessage();
                    }
                    attachmentFg = true;
                } catch (CsApiException e) {
                    logReturnCode = e.getReturnCode();
                    logReturnMessage = e.getReturnString();
                }

                break;

            }
            case id_GetQuery: {
                try {
                    String queryName = csapiMgr.getQuery(doc);
                    int profileType = csapiMgr.getProfileType(doc);
                    if (queryName == null || queryName.length() == 0) {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing Query name", "");
                        return;
                    }
                    if (profileType == -1) profileType = 3;
                    returnValue = getQuery(queryName, token, profileType);
                    if (csapiError.isFatalError()) {
                        logReturnCode = FAILED;
                        logReturnMessage = csapiError.getMessage();
                    }
                    attachmentFg = true;
                } catch (CsApiException e) {
                    logReturnCode = e.getReturnCode();
                    logReturnMessage = e.getReturnString();
                }

                break;

            }
			// Admin-only. restartAccess reopens the server to users; any exception gives a FAILED
			// answer.
			case id_EnableServer: {
                if (!"Admin".equals(role)) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
                try {
                    new CcmApi().restartAccess();
                    returnValue = "Started allowing access to Rational Change server";
                } catch (Exception e) {
                    xmlResponse(response, FAILED, "Failed to allow access to Rational Change server", "");
                    return;
                }
                break;
			}
			// Admin-only counterpart of enable_server; stopAccess failures give a FAILED answer.
			case id_DisableServer: {
                if (!"Admin".equals(role)) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
                try {
                    new CcmApi().stopAccess();
                    returnValue = "Stopped access to Rational Change server";
                } catch (Exception e) {
                    xmlResponse(response, FAILED, "Failed to stop access to Rational Change server", "");
                    return;
                }
                break;
			}
			// Builds a value/label pair for each local database: the value is the encoded name,
			// the label the encoded label. Entries whose encoded name is null are skipped. No role
			// check is made.
			case id_ServerDatabases: {
                try {
					StringBuilder returnXml = new StringBuilder("");
					for (DatabaseEntry dbEntry : ServiceLocator.databaseInfoProvider().getAllLocalDatabases()) {
						String db_name = PTUtility.xmlEncode(dbEntry.getName(), false);
						if (db_name == null) {
							continue;
						}
						returnXml.append("<csapi_listbox_value>");
						returnXml.append(db_name);
						returnXml.append("</csapi_listbox_value>");
						returnXml.append("<csapi_listbox_label>");
						returnXml.append(PTUtility.xmlEncode(dbEntry.getLabel(), false));
						returnXml.append("</csapi_listbox_label>");
					}
                    attachmentFg = true;
                    returnValue = returnXml.toString();
                } catch (Exception e) {
                    xmlResponse(response, FAILED, "Failed to get Rational Change databases", "");
                    return;
                }
                break;
			}
            // Lists each configured host name, with its host type as the label, in Hashtable key
            // order, which is unspecified.
            case id_ServerHosts: {
                try {
                    Hashtable hosts =  PTUtility.getSystemData().GetCcmHosts();
                    Enumeration hostNames = hosts.keys();
                    StringBuilder buffer = new StringBuilder("");
                    while (hostNames.hasMoreElements()) {
                        String hostName = PTUtility.xmlEncode((String) hostNames.nextElement(), false);
                        if (hostName == null) {
                            continue;
                        }
                        HostSettings hostEntry = (HostSettings) hosts.get(hostName);
                        buffer.append("<csapi_listbox_value>");
                        buffer.append(hostName);
                        buffer.append("</csapi_listbox_value>");
                        buffer.append("<csapi_listbox_label>");
                        buffer.append(PTUtility.xmlEncode(hostEntry.getHostType(), false)); 
                        buffer.append("</csapi_listbox_label>");
                    }
                    attachmentFg = true;
                    returnValue = buffer.toString();
                } catch (Exception e) {
                    xmlResponse(response, FAILED, "Failed to get Rational Change hosts", "");
                    return;
                }
                break;
            }
            // Admin-only. The action item must name a configured host. An unknown name still gets
            // a success answer, whose text says it is not a host.
            case id_EnableHost: {
                if (!"Admin".equals(role)) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
                try {
                    String actionItem = csapiMgr.getActionItem(doc);
                    if (PTUtility.getSystemData().isCcmHost(actionItem)) {
                        (new CcmApi()).restartHost(actionItem);
                        returnValue = "Started allowing access to Rational Change host";
                    } else {
                        returnValue = actionItem + " is not a Rational Change host";
                    }
                } catch (Exception e) {
                    xmlResponse(response, FAILED, "Failed to allow access to Rational Change host", "");
                    return;
                }
                break;
            }
            // stopHost records who disabled the host through a HostError that carries the session
            // user. A SessionException is logged and the method returns without writing any
            // answer.
            case id_DisableHost: {
                if (!"Admin".equals(role)) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
                try {
                    String actionItem = csapiMgr.getActionItem(doc);
                    if (PTUtility.getSystemData().isCcmHost(actionItem)) {
                        (new CcmApi()).stopHost(new HostError(actionItem, ErrorConstants.ErrorCode.HOST_DISABLED_BY_USER, new String[]{user}),true);
                        returnValue = "Stopped access to Rational Change host";
                    } else {
                        returnValue = actionItem + " is not a Rational Change host";
                    }
                } catch (SessionException se) {
                    log.info(se.getMessage());
                    return;
                } catch (Exception e) {
                    xmlResponse(response, FAILED, "Failed to stop access to Rational Change host", "");
                    return;
                }
                break;
            }
			// Admin-only. The action item must name a configured database; otherwise a success
			// answer says it is not one.
			case id_EnableDatabase: {
                if (!"Admin".equals(role)) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
                try {
                    String actionItem = csapiMgr.getActionItem(doc);
                    if (PTUtility.getSystemData().isCcmDatabase(actionItem)) {
                        (new CcmApi()).restartDatabase(actionItem);
                        returnValue = "Started allowing access to Rational Change database";
                    } else {
                        returnValue = actionItem + " is not a Rational Change database";
                    }
                } catch (Exception e) {
                    xmlResponse(response, FAILED, "Failed to allow access to Rational Change database", "");
                    return;
                }
                break;
            }
            // Disabling records the session user with the DB_DISABLED_BY_USER code. An unknown
            // database name gets a success answer with explanatory text.
            case id_DisableDatabase: {
                if (!"Admin".equals(role)) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
                try {
                    String actionItem = csapiMgr.getActionItem(doc);
                    if (PTUtility.getSystemData().isCcmDatabase(actionItem)) {
                        (new CcmApi()).stopDatabase(actionItem, true, ErrorConstants.ErrorCode.DB_DISABLED_BY_USER, new String[]{user});       
                        returnValue = "Stopped access to Rational Change database";
                    } else {
                        returnValue = actionItem + " is not a Rational Change database";
                    }
                } catch (Exception e) {
                    xmlResponse(response, FAILED, "Failed to stop access to Rational Change database", "");
                    return;
                }
                break;
            }
            // Both version actions are tokenless and answer a fixed version string.
            case id_APIVersion:
            case id_ServerVersion: {
                returnValue = "5.3.1";
                break;
            }
			// The action item carries the new object's data. The result is ready XML, so it is not
			// encoded again.
			case id_CreateMiscObject: {
				try {
					String actionDataValue = csapiMgr.getActionItem(doc);
					if (actionDataValue != null) {
						returnValue = CreateMiscObject(token, actionDataValue, csapiError);
						if (csapiError.isFatalError()) {
							logReturnCode = FAILED;
							logReturnMessage = csapiError.getMessage();
						}
						attachmentFg = true;
					} else {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required new object data", "");
						return;
					}
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
            // Code 538 is ValidateLicense. The action item carries the license data, and
            // validateLicense returns ready XML.
            case 538: {
                String licenseData = csapiMgr.getActionItem(doc);
                if (licenseData == null) {
                    xmlResponse(response, 1, "Missing required license data", "");
                    return;
                }
                returnValue = validateLicense(licenseData);
                attachmentFg = true;
                break;
            }
            // Attaches a new object to a change request. Every field except attribute type and
            // description is required. The binary flag is true only for "true" in any letter case,
            // and the action item carries the file name.
            case id_CreateCRObject: {
				try {
					String attachmentName = csapiMgr.getAttachmentName(doc);
					String sizeStr = csapiMgr.getAttachmentSize(doc);
					String problemNumber = csapiMgr.getProblemNumber(doc);
					String relation = csapiMgr.getRelation(doc);
					String texttype = csapiMgr.getWebType(doc);
					String attribute = csapiMgr.getType(doc);
					String description = csapiMgr.getComment(doc);
					String binaryflag = csapiMgr.getIsBinary(doc);
					String openflag = csapiMgr.getActionItem(doc);
					if (attachmentName == null) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required object attachment name", "");
                        return;
                    }
					if (sizeStr == null) {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required object attachment size", "");
                        return;
                    }
					if (problemNumber == null) {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required cr id", "");
                        return;
                    }
					if (relation == null) {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required relation name", "");
                        return;
                    }
					if (texttype == null) {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required text type", "");
                        return;
                    }
					if (binaryflag == null) {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required binary flag", "");
                        return;
                    }
					if (openflag != null) {
                        returnValue = CreateCRObject(token, problemNumber, relation, texttype, attribute, description,
                                binaryflag.equalsIgnoreCase("true"), openflag, attachmentName, sizeStr, csapiError);
                        if (csapiError.isFatalError()) {
                            logReturnCode = FAILED;
                            logReturnMessage = csapiError.getMessage();
                        }
                    } else {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required file name", "");
                        return;
                    }
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
            // The cvid is parsed as an int, so a non-numeric cvid throws NumberFormatException,
            // which this case does not catch. After the attachment is cached and streamed the
            // method returns, so a successful download gets no XML answer.
            case id_GetObject: {
                String cvid = csapiMgr.getCvid(doc);
                if (cvid == null) {
                    xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required object cvid", "");
                    return;
                }
                try {
                    CachedDownload download = ServiceLocator.attachmentService()
                            .cacheAttachment(currentUser, Integer.parseInt(cvid), "attachment");
                    streamAttachmentFileToClient(response, request, download, csapiError);
                    if (csapiError.isFatalError()) {
                        xmlResponse(response, FAILED, "Failed to read file: " + download.getTempFile().getName(), "");
                    }
                    return;
                } catch (ChangeRuntimeException e) {
                    logReturnCode = FAILED;
                    logReturnMessage = "Failed to find object in database.";
                }
                break;
            }
            // Replaces an object's content. cvid, file name, comment and size are all required,
            // and the size is checked last.
            case id_SetObject: {
                try {
                    String cvid = csapiMgr.getCvid(doc);
                    String fileName = csapiMgr.getActionItem(doc);
                    String comment = csapiMgr.getComment(doc);
                    String sizeStr = csapiMgr.getAttachmentSize(doc);
                    if (cvid == null) {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required object cvid", "");
                        return;
                    }
                    if (fileName == null) {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required object file name", "");
                        return;
                    }
                    if (comment == null) {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required object comment", "");
                        return;
                    }
                    if (sizeStr != null) {
                        returnValue = SetObject(token, cvid, fileName, comment, sizeStr, csapiError);
                        if (csapiError.isFatalError()) {
                            logReturnCode = FAILED;
                            logReturnMessage = csapiError.getMessage();
                        }
                    } else {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required object attachment size", "");
                        return;
                    }
                } catch (CsApiException e) {
                    logReturnCode = e.getReturnCode();
                    logReturnMessage = e.getReturnString();
                }

                break;

            }
            // Streams a file named by the action item as binary. After a fatal read error, a
            // FAILED answer is written following the stream attempt.
            case id_GetServerObject: {
                try {
                    String serverFile = csapiMgr.getActionItem(doc);
                    if (serverFile == null) {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required server file name", "");
                        return;
                    }
                    streamFileToClient(response, request, serverFile, true, serverFile, csapiError, "BINARY",
                            false, null);
                    if (csapiError.isFatalError()) {
                        xmlResponse(response, FAILED, "Failed to read file: " + serverFile, "");
                    }
                    return;
                } catch (Exception e) {
                    logReturnCode = FAILED;
                    logReturnMessage = e.getMessage();
                }
                break;

            }
            // Returns the attachment size for a cvid as plain text; any exception becomes a FAILED
            // status with its message.
            case id_GetAttachmentSize: {
                try {
                    String cvid = csapiMgr.getCvid(doc);
                    if (cvid != null) {
                        returnValue = GetAttachmentSize(token, cvid, csapiError);
                        if (csapiError.isFatalError()) {
                            logReturnCode = FAILED;
                            logReturnMessage = csapiError.getMessage();
                        }
                    } else {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required object cvid", "");
                        return;
                    }
                } catch (Exception e) {
                    logReturnCode = FAILED;
                    logReturnMessage = e.getMessage();
                }

                break;

            }
            // The object is cached from the session's context database before streaming.
            // ObjectNotReadableException becomes FAILED with a fixed not-found message in the
            // common answer.
            case id_GetObjectSource: {
                String cvid = csapiMgr.getCvid(doc);
                if (cvid == null) {
                    xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required object cvid", "");
                    return;
                }
                try {
                    CachedDownload download = ObjectDownloadService.cacheObject(currentUser, cvid, currentUser
                            .getContextDatabase());
                    streamAttachmentFileToClient(response, request, download, csapiError);
                    if (csapiError.isFatalError()) {
                        xmlResponse(response, FAILED, "Failed to read file: " + download.getTempFile().getName(), "");
                    }
                    return;
                } catch (ObjectNotReadableException ex) {
                    logReturnCode = FAILED;
                    logReturnMessage = "Failed to find object in database.";
                }
                break;
            }
            // Reads one preference for a named user through the cached directory profile. When the
            // preference is kept per database, the key gets "_" plus the request database:
            // "default_query" in database "db1" is looked up as "default_query_db1".
            case id_GetUserPreference: {
                Hashtable preferenceDetails = new Hashtable();
                String user_name = csapiMgr.getUserName(doc);
                String preference_name = csapiMgr.getPreferenceName(doc);
                if ((user_name == null) || (user_name.length() == 0)) {
                    xmlResponse(response, MISSING_REQUIRED_DATA, "Missing user's name", "");
                    return;
                }
                if ((preference_name == null) || (preference_name.length() == 0)) {
                    xmlResponse(response, MISSING_REQUIRED_DATA, "Missing preference name", "");
                    return;
                }
                ConfigEntry profileItem = PTUtility.getSystemData().GetUserProfileEntry(preference_name);
                if (profileItem != null && profileItem.GetUseDB()) {
                    preference_name = preference_name + "_" + database;
                }
                preferenceDetails.put(preference_name, "");
                // For the local database admin nothing is looked up, and the value stays empty
                // with success status. For any other user, a missing value gives FAILED naming the
                // key and the user.
                if (!ServiceLocator.getLocalAdminService().getDatabaseAdmin().equals(user_name)) {
                    UserPreferenceMgr.getUserLdapInfoCached(user_name, token, preferenceDetails);
                    String data = (String) preferenceDetails.get(preference_name);
                    if (data == null) {
                        logReturnCode = FAILED;
                        logReturnMessage = "Failed to retrieve: " + preference_name + " for user: " + user_name;
                        break;
                    }
                    returnValue = data;
                }
                break;
            }
            // Builds a change request's full object name from its number and the DCM settings for
            // the token.
            case id_GetCRFullName: {
                try {
                    String problemNumber = csapiMgr.getProblemNumber(doc);
                    if (problemNumber == null) {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required change request ID", "");
                        return;
                    }
                    String dcm_delm = DbUtils.GetDCMDelimiter(token);
                    if (dcm_delm == null || dcm_delm.length() == 0) {
                        returnValue = "probtrac/problem/problem" + problemNumber + "/1";
                        break;
                    }
                    // The text after the delimiter starts at index + 1, so a one-character
                    // delimiter is expected. With "#", "dbA#42" becomes "dbA/problem/problem42/1".
                    // Without the delimiter, the DCM database ID is the prefix, and "probtrac" is
                    // used when that ID is empty.
                    int index = problemNumber.indexOf(dcm_delm);
                    if (index >= 0) {
                        returnValue = problemNumber.substring(0, index) + "/problem/problem" + problemNumber.substring((index + 1)) + "/1";
                        break;
                    }
                    String dcmDbid = DbUtils.GetDCM_dbid(token);
                    if (dcmDbid == null || dcmDbid.length() <= 0) {
                        returnValue = "probtrac/problem/problem" + problemNumber + "/1";
                        break;
                    }
                    returnValue = dcmDbid + "/problem/problem" + problemNumber + "/1";

                } catch (Exception e) {
                    xmlResponse(response, FAILED, "Failed to create change request full name", "");
                    return;
                }
                break;
            }
			// Same three-way rule as the change request name, with "task" segments: with no
			// delimiter configured, "7" becomes "probtrac/task/task7/1".
			case id_GetTaskFullName: {
				try {
					String taskNumber = csapiMgr.getTaskNumber(doc);
					if (taskNumber == null) {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required Task ID", "");
                        return;
                    }
					String dcm_delm = DbUtils.GetDCMDelimiter(token);
					if (dcm_delm == null || dcm_delm.length() == 0) {
						returnValue = "probtrac/task/task" + taskNumber + "/1";
					} else {
						int index = taskNumber.indexOf(dcm_delm);
						if (index >= 0) {
							returnValue = taskNumber.substring(0, index) + "/task/task" + taskNumber.substring((index + 1)) + "/1";
						} else {
							String dcmDbid = DbUtils.GetDCM_dbid(token);
							if (dcmDbid == null || dcmDbid.length() <= 0) {
								returnValue = "probtrac/task/task" + taskNumber + "/1";
							} else {
								returnValue = dcmDbid + "/task/task" + taskNumber + "/1";
							}
						}
					}

				} catch (Exception e) {
                    xmlResponse(response, FAILED, "Failed to create Task full name", "");
                    return;
				}
				break;
			}
            // Admin-only preference editor driven by the action item: DELETE, ADD, EDIT or
            // DUMPPROFILE in any letter case, with any other value answered code 1. When a key
            // name is given, csapiGatherPreferenceAttributes builds the details map first, and a
            // null map means the key is unknown.
            case id_ModifyUserPreference: {
                if (!"Admin".equals(role)) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
                Hashtable preferenceDetails = null;
                String user_name = csapiMgr.getUserName(doc);
                String db_name = csapiMgr.getDatabaseName(doc);
                String pref_name = csapiMgr.getKeyName(doc);
                String pref_value = csapiMgr.getKeyValue(doc);
                String sub_type = csapiMgr.getActionType(doc);
                String action_item = csapiMgr.getActionItem(doc);
                String name_substitution = csapiMgr.getSubstitutionValue(doc);
                if ((action_item == null) || (action_item.length() == 0)) {
                    xmlResponse(response, MISSING_REQUIRED_DATA, "Missing action item", "");
                    return;
                }

                if ((pref_name != null) && (pref_name.length() > 0)) {

                    preferenceDetails = UserPreferenceMgr.csapiGatherPreferenceAttributes(database, db_name, pref_name,
                            pref_value, user_name, sub_type);
                    if (preferenceDetails == null) {
                        xmlResponse(response, 1, "Invalid preference name, " + pref_name
                                + " is not a user preference attribute or a config entry", "");
                        return;
                    }
                }
                // DELETE and ADD turn a boolean result into a success text or a FAILED status.
                if (action_item.equalsIgnoreCase("DELETE")) {
                    boolean deleted = UserPreferenceMgr.csapiDeleteUserPreferences(user_name, preferenceDetails);
                    if (deleted) {
                        returnValue = "Successfully deleted preference values.";
                    } else {
                        logReturnCode = FAILED;
                        logReturnMessage = "Failed to delete preference values.";
                    }
                } else if (action_item.equalsIgnoreCase("ADD")) {
                    if ((pref_name == null) || (pref_name.length() < 0)) {
                        xmlResponse(response, 1, "Cannot add a preference without a key name.", "");
                        return;
                    }
                    if ((pref_value == null) || (pref_value.length() < 0)) {
                        xmlResponse(response, 1, "Cannot add a preference without a key value.", "");
                        return;
                    }
                    boolean added = UserPreferenceMgr.csapiAddUserPreferences(user_name, preferenceDetails);
                    if (added) {
                        returnValue = "Successfully added preference values.";
                    } else {
                        logReturnCode = FAILED;
                        logReturnMessage = "Failed to add preference values.";
                    }
                } else if (action_item.equalsIgnoreCase("EDIT")) {
                    // EDIT accepts a missing key name only for the namesubstitution sub type. A
                    // NamingException gives a fixed FAILED text; other failures carry their own
                    // message.
                    if (((pref_name == null) || (pref_name.length() < 0))
                            && (!sub_type.equalsIgnoreCase("namesubstitution"))) {
                        xmlResponse(response, 1, "Cannot edit a preference without a key name.", "");
                        return;
                    }
                    if ((pref_value == null) || (pref_value.length() < 0)) {
                        xmlResponse(response, 1, "Cannot edit a preference without a key value.", "");
                        return;
                    }
                    try {
                        UserPreferenceMgr.csapiEditUserPreferences(user_name, preferenceDetails, sub_type,
                                name_substitution);
                        returnValue = "Successfully editted preference values.";
                    } catch (NamingException ne) {
                        logReturnCode = FAILED;
                        logReturnMessage = "Failed to edit preference values.";
                    } catch (Exception e) {
                        logReturnCode = FAILED;
                        logReturnMessage = e.getMessage();
                    }

                } else if (action_item.equalsIgnoreCase("DUMPPROFILE")) {
                    // DUMPPROFILE returns the profile dump as the value, and a null dump gives
                    // FAILED.
                    returnValue = UserPreferenceMgr.csapiDumpUserProfile(user_name);
                    if (returnValue == null) {
                        logReturnCode = FAILED;
                        logReturnMessage = "Failed to dump the user preference data.";
                    }
                } else {
                    xmlResponse(response, 1, "Invalid action item, " + action_item
                            + " is not a valid action item for this operation.", "");
                    return;
                }
                break;
            }
			// Returns the server name; any exception gives a FAILED answer.
			case id_CSHostName: {
                try {
                    returnValue = PTUtility.getServerName();
                } catch (Exception e) {
                    xmlResponse(response, FAILED, "Failed to get host name", "");
                    return;
                }
                break;
			}
            // Group actions answer the literal "true" or "false" as unencoded text. A failed
            // delete is only logged and keeps success status.
            case id_deleteAGroup: {
                String group_name = csapiMgr.getGroupName(doc);
                if ((group_name == null) || (group_name.length() == 0)) {
                    xmlResponse(response, MISSING_REQUIRED_DATA, "Missing group name", "");
                    return;
                }

                try {
                    LdapGroupUtils.deleteAGroup(group_name);
                    returnValue = "true";
                } catch (Exception e) {
                    log.error("CsAPI:deleteAGroup failed.", e);
                    returnValue = "false";
                }
                attachmentFg = true;
                break;
            }
            case id_createAGroup: {
                String group_name = csapiMgr.getGroupName(doc);
                if ((group_name == null) || (group_name.length() == 0)) {
                    xmlResponse(response, MISSING_REQUIRED_DATA, "Missing group name", "");
                    return;
                }

                try {
                    LdapGroupUtils.createAGroup(group_name, "");
                    returnValue = "true";
                } catch (Exception e) {
                    log.error("CsAPI:createAGroup failed.", e);
                    returnValue = "false";
                    logReturnCode = FAILED;
                    logReturnMessage = e.getMessage();
                }
                attachmentFg = true;
                break;
            }
            // Among the group actions, only adding a member requires the Admin role. A failure is
            // logged and answers "false" with success status.
            case id_addUserToGroup: {
                if (!"Admin".equals(role)) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
                String user_name = csapiMgr.getUserName(doc);
                String group_name = csapiMgr.getGroupName(doc);
                if ((user_name == null) || (user_name.length() == 0)) {
                    xmlResponse(response, MISSING_REQUIRED_DATA, "Missing user name", "");
                    return;
                }
                if ((group_name == null) || (group_name.length() == 0)) {
                    xmlResponse(response, MISSING_REQUIRED_DATA, "Missing group name", "");
                    return;
                }

                try {
                    LdapGroupUtils.addUserOrGroupToGroup(group_name, user_name);
                    returnValue = "true";
                } catch (Exception e) {
                    log.error("CsAPI:addUserToGroup failed.", e);
                    returnValue = "false";
                }
                attachmentFg = true;
                break;
            }
            // Answers whether the named group exists in the directory.
            case id_doesGroupExist: {
                String group_name = csapiMgr.getGroupName(doc);
                if ((group_name == null) || (group_name.length() == 0)) {
                    xmlResponse(response, MISSING_REQUIRED_DATA, "Missing group name", "");
                    return;
                }
                if (TDSService.doesGroupExist(group_name)) {
                    returnValue = "true";
                } else {
                    returnValue = "false";
                }
                attachmentFg = true;
                break;
            }
            // Both names are required. The answer says whether the user is a member of the group.
            case id_isUserInGroup: {
                String user_name = csapiMgr.getUserName(doc);
                String group_name = csapiMgr.getGroupName(doc);
                if ((user_name == null) || (user_name.length() == 0)) {
                    xmlResponse(response, MISSING_REQUIRED_DATA, "Missing user name", "");
                    return;
                }
                if ((group_name == null) || (group_name.length() == 0)) {
                    xmlResponse(response, MISSING_REQUIRED_DATA, "Missing group name", "");
                    return;
                }
                if (TDSService.doesUserExistInGroup(group_name, user_name)) {
                    returnValue = "true";
                } else {
                    returnValue = "false";
                }
                attachmentFg = true;
                break;
            }
			// Both attribute actions need cvid, attribute flag, key name and key value; the second
			// variant also needs a script from the object tag. The encoding comes from the
			// preference-name tag and defaults to UTF-16LE. The data is loaded for the object,
			// then queried by key.
			case id_GetDoorsAttribute:
			case id_GetDoorsAttribute52: {
                try {
                    String cvid = csapiMgr.getCvid(doc);
                    String attributeFlag = csapiMgr.getAttributeFlag(doc);
                    String keyName = csapiMgr.getKeyName(doc);
                    String keyValue = csapiMgr.getKeyValue(doc);
                    String encoding_type = csapiMgr.getPreferenceName(doc);
                    String dxl_script = null;
                    if(actionType == id_GetDoorsAttribute52)
                        dxl_script = csapiMgr.getObject(doc);
                    if ((cvid == null) || (attributeFlag == null) || (keyName == null) || (keyValue == null) || (actionType == id_GetDoorsAttribute52 && dxl_script == null)) {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required api data", "");
                        return;
                    }
                    if(encoding_type == null || encoding_type.length() == 0) {
                        encoding_type = "UTF-16LE";
                    }
                	DoorsMgr doorsAttribute = new DoorsMgr();
                	doorsAttribute.LoadDoorsAttribute(currentUser, cvid, encoding_type);
                	Node dsNode;
                    if (actionType == id_GetDoorsAttribute52)
               			dsNode = doorsAttribute.getData(keyName, attributeFlag, keyValue, dxl_script);
                    else
               			dsNode = doorsAttribute.getData(keyName, attributeFlag, keyValue);
					returnValue = doorsAttribute.GetNodeData(dsNode);
                } catch (Exception e) {
                    xmlResponse(response, FAILED, "Failed to get DOORS attribute data", "");
                    return;
				}
				break;
			}
			// Verifies electronic signatures stored in the given attribute of a change request;
			// both ID and attribute are required.
			case id_VerifySignatures: {
				try {
					String problemNumber = csapiMgr.getProblemNumber(doc);
					if (problemNumber == null) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required change request ID", "");
						return;
					}
					String signatureAttribute = csapiMgr.getAttributeFlag(doc);
					if (signatureAttribute == null) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required electronic signature attribute name", "");
						return;
					}
					returnValue = VerifySignatures(token, problemNumber, signatureAttribute, csapiError);
					if (csapiError.isFatalError()) {
						logReturnCode = FAILED;
						logReturnMessage = csapiError.getMessage();
					}
					attachmentFg = true;
				} catch (CsApiException e) {
					// Unlike most cases, a CsApiException here is answered at once as FAILED with
					// its string, not carried as a status to the end.
					xmlResponse(response, FAILED, e.getReturnString(), "");
					return;
				} catch (Exception e) {
					xmlResponse(response, FAILED, "Failed to verify electronic signatures", "");
					return;
				}
				break;
			}
			// Only the name is required; state, subsystem, type and version default to empty
			// strings. The created CV's toString becomes the value.
			case id_create_new_cv: {
				try {
					String state = csapiMgr.getState(doc);
					if (state == null) {
						state = "";
					}
					String subsys = csapiMgr.getSubSys(doc);
					if (subsys == null) {
						subsys = "";
					}
					String cvtype = csapiMgr.getCVType(doc);
					if (cvtype == null) {
						cvtype = "";
					}
					String version = csapiMgr.getVersion(doc);
					if (version == null) {
						version = "";
					}
					String name = csapiMgr.getName(doc);
					if (name != null) {
						ChangeApi ccm_api = new ChangeApi(csapiError);
						CV data = ccm_api.ccmObjectCreate(token, subsys, cvtype, name, version, state);
						returnValue = data.toString();
					} else {
                        xmlResponse(response, FAILED, "Failed to create new cv: name is a required value", "");
                        return;
					}
				} catch (Exception e) {
                    xmlResponse(response, FAILED, "Failed to create new cv", "");
                    log.error(e);
                    return;
				}
				break;
			}
			// All four identifying parts are required, and ccmObjectDelete's result text becomes
			// the value.
			case id_delete_new_cv: {
				try {
					String subsys = csapiMgr.getSubSys(doc);
					String cvtype = csapiMgr.getCVType(doc);
					String name = csapiMgr.getName(doc);
					String version = csapiMgr.getVersion(doc);
					if (subsys != null && cvtype != null && name != null && version != null) {
						ChangeApi ccm_api = new ChangeApi(csapiError);
						returnValue = ccm_api.ccmObjectDelete(token, subsys, cvtype, name, version);
					} else {
                        xmlResponse(response, FAILED, "Failed to delete cv: cvtype, name, subsys, and version are required values", "");
                        return;
					}
				} catch (Exception e) {
                    xmlResponse(response, FAILED, "Failed to delete cv", "");
                    log.error(e);
                    return;
				}
				break;
			}
			// Owners, attribute names, types and values are read as arrays from the document.
			// Owners are first reduced to writable ones by objectSecurityEnforcement; the
			// attribute arrays are passed on unchanged.
			case id_create_cv_attr: {
				try {
					CV[] cv_array_temp = csapiMgr.getOwners(doc);
					String[] attribute_array = csapiMgr.getAttributes(doc);
					String[] type_array = csapiMgr.getTypes(doc);
					String[] value_array = csapiMgr.getValues(doc);
					// only objects the user may modify are kept
					cv_array_temp = objectSecurityEnforcement(token, cv_array_temp, csapiError);
					ChangeApi ccm_api = new ChangeApi(csapiError);
					returnValue = ccm_api.ccmObjectCreateAttrs(token, cv_array_temp, attribute_array, type_array, value_array);
				} catch (Exception e) {
                    xmlResponse(response, FAILED, "Failed to create cv attributes", "");
                    log.error(e);
                    return;
				}
				break;
			}
			case id_modify_cv_attr: {
				try {
					CV[] cv_array_temp = csapiMgr.getOwners(doc);
					String[] attribute_array = csapiMgr.getAttributes(doc);
					String[] value_array = csapiMgr.getValues(doc);
					// only objects the user may modify are kept
					cv_array_temp = objectSecurityEnforcement(token, cv_array_temp, csapiError);
					ChangeApi ccm_api = new ChangeApi(csapiError);
					returnValue = ccm_api.ccmObjectModifyAttrs(token, cv_array_temp, attribute_array, value_array);

				} catch (Exception e) {
                    xmlResponse(response, FAILED, "Failed to modify cv attributes", "");
                    log.error(e);
                    return;
				}
				break;
			}
			case id_delete_cv_attr: {
				try {
					CV[] cv_array_temp = csapiMgr.getOwners(doc);
					String[] attribute_array = csapiMgr.getAttributes(doc);
					// only objects the user may modify are kept
					cv_array_temp = objectSecurityEnforcement(token, cv_array_temp, csapiError);
					ChangeApi ccm_api = new ChangeApi(csapiError);
					returnValue = ccm_api.ccmObjectDeleteAttrs(token, cv_array_temp, attribute_array);
				} catch (Exception e) {
                    xmlResponse(response, FAILED, "Failed to delete cv attributes", "");
                    log.error(e);
                    return;
				}
				break;
			}
			// cvid and attribute flag are both required. The result is ready XML for the object's
			// modify form.
			case id_PreObjectModify: {
				try {
					String attributeFlag = csapiMgr.getAttributeFlag(doc);
					String cvid = csapiMgr.getCvid(doc);
					if (cvid == null || attributeFlag == null) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: cvid or attribute flag", "");
						return;
					}
					returnValue = PreObjectModify(token, attributeFlag, cvid, csapiError);
					if (csapiError.isFatalError()) {
						logReturnCode = FAILED;
						logReturnMessage = csapiError.getMessage();
					}
					attachmentFg = true;
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			// All four identifying parts are required, and a null CV is answered as FAILED.
			case id_get_new_cv: {
				try {
					String subsys = csapiMgr.getSubSys(doc);
					String cvtype = csapiMgr.getCVType(doc);
					String name = csapiMgr.getName(doc);
					String version = csapiMgr.getVersion(doc);
					if (subsys == null || cvtype == null || name == null || version == null) {
                        xmlResponse(response, FAILED, "Failed to get cv: cvtype, name, subsys, and version are required values", "");
                        return;
					}
					ChangeApi ccm_api = new ChangeApi(csapiError);
					CV cv = ccm_api.ccmObjectGet(token, subsys, cvtype, name, version);
					if (cv != null) {
						returnValue = cv.toString();
					} else {
                        xmlResponse(response, FAILED, "Failed to get cv", "");
                        return;
					}
				} catch (Exception e) {
                    xmlResponse(response, FAILED, "Failed to get cv", "");
                    log.error(e);
                    return;
				}
				break;
			}
			// Fetches an object by cvid with the caller's token; the returned text is encoded in
			// the common answer.
			case id_get_cv: {
				try {
					String cvid = csapiMgr.getCvid(doc);
					if (cvid != null) {
						returnValue = new ChangeApi(csapiError).ccmCVGet(token, cvid);
					} else {
                        xmlResponse(response, FAILED, "Failed to get cv: cvid is a required value", "");
                        return;
					}
				} catch (Exception e) {
                    xmlResponse(response, FAILED, "Failed to get cv", "");
                    log.error(e);
                    return;
				}
				break;
			}
			case id_delete_cv: {
				try {
					String cvid = csapiMgr.getCvid(doc);
					if (cvid != null) {
						returnValue = new ChangeApi(csapiError).ccmCVDelete(token, cvid);
					} else {
                        xmlResponse(response, FAILED, "Failed to delete cv: cvid is a required value", "");
                        return;
					}
				} catch (Exception e) {
                    xmlResponse(response, FAILED, "Failed to delete cv", "");
                    log.error(e);
                    return;
				}
				break;
			}
			// Takes no input from the document and returns ready XML.
			case id_GetAttributes: {
				try {
					returnValue = GetAttributes();
					attachmentFg = true;
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			// Takes parallel attribute, type and label lists plus a configuration name. The result
			// is encoded, because attachmentFg stays false.
			case id_SetAttributes: {
				try {
					returnValue = SetAttributes(csapiMgr.getCSAttributes(doc), csapiMgr.getCSTypes(doc),
							csapiMgr.getCSLabels(doc), csapiMgr.getCfgName(doc));
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
            // A tokenless action gated only by the application ID prefix; a matching ID gets the
            // provider URL from the directory context. The first "localhost", found
            // case-insensitively, is replaced by this machine's host name: a URL ending
            // "LocalHost:389" on host "srv1" ends "srv1:389".
            case id_GetTDSURL: {
                try {
                    if (csapiMgr.getAppID(doc).startsWith("{APP-ID-PLACEHOLDER}")) {
                        returnValue = (String) TDSClient.getInstance().getTdsCtx().getEnvironment()
                                .get("java.naming.provider.url");
                        String local = "localhost";
                        int start_point = returnValue.toLowerCase().indexOf(local);
                        // replace localhost with this server's host name
                        if (start_point != -1) {
                            String hostName = InetAddress.getLocalHost().getHostName();
                            String first_part = returnValue.substring(0, start_point);
                            returnValue = first_part + hostName + returnValue.substring(start_point + local.length());
                        }
                    } else {
                        log.info("Attempt to get RDS URL failed. Untrusted application.");
                        xmlResponse(response, FAILED, "Application not trusted.", "");
                        return;
                    }
                } catch (Exception e) {
                	logReturnCode = FAILED;
                    logReturnMessage = e.getMessage();
                }
                break;
            }
			// Admin-only. Adds roles to existing users, per database, without touching directory
			// accounts. The success text is set before the fatal check, so a fatal csapiError
			// changes only the status.
			case id_AddCMRolesForUsers: {
				if (!"Admin".equals(role)) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
				try {
					int csCmRolesModCount = csapiMgr.getModUserCount(doc);
					Node csCmRolesModUsers = csapiMgr.getModUsers(doc);
					if ((csCmRolesModCount <= 0) || (csCmRolesModUsers == null)) {
						xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required action data: mod user count or mod users", "");
						return;
					}
					csapiAddUsersRolesXml(token, csapiMgr, csCmRolesModUsers);
					returnValue = "Successfully modified user roles";
					if (csapiError.isFatalError()) {
						logReturnCode = FAILED;
						logReturnMessage = csapiError.getMessage();
					}
					attachmentFg = true;
				} catch (CsApiException e) {
					logReturnCode = e.getReturnCode();
					logReturnMessage = e.getReturnString();
				}
				break;
			}
			// Another tokenless action gated by the application ID prefix. It answers "true" or
			// "false" for whether the named database exists.
			case id_ValidateDbPath: {
				try {
					String appID = csapiMgr.getAppID(doc);
					String db_name = csapiMgr.getDatabase(doc);
					if (appID.startsWith("{APP-ID-PLACEHOLDER}")) {
						boolean db_exists = (new CcmApi()).doesDatabaseExist(db_name);
						if (db_exists) {
							returnValue = "true";
						} else {
							returnValue = "false";
						}

					} else {
						log.info("Attempt to validate database path failed. Untrusted application.");
                        xmlResponse(response, FAILED, "Application not trusted.", "");
                        return;
					}
				} catch (Exception e) {
                	logReturnCode = FAILED;
                    logReturnMessage = e.getMessage();
				}
				break;
			}
            // Two integer value tags are combined by convertIntsForIntegration and prefixed with a
            // fixed label before initIntegration runs. A missing or non-numeric tag value makes
            // Integer.parseInt throw NumberFormatException, which is answered as missing data.
            case id_InitInt: {
                int left_int;
                int right_int;
                try {
                    left_int = Integer.parseInt(csapiMgr.getValueTag(doc, 1));
                    right_int = Integer.parseInt(csapiMgr.getValueTag(doc, 2));
                } catch (NumberFormatException e) {
                    xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required value data", "");
                    return;
                }
                returnValue = initIntegration(currentUser, "SYNERGY-" + convertIntsForIntegration(left_int, right_int));
                attachmentFg = true;
                break;
            }
            // Tokenless; always answers UTF-8.
            case id_GetEncoding: {
                returnValue = "UTF-8";
                break;
            }
            // Script name and data are read from attributes of the SOAP-ENV:Request element, and
            // the script runs as the session user through BSF. IO, language and BSF failures are
            // answered at once with the localized message; a CsApiException is carried to the end.
            case id_CallScript: {
                try {
                    Node requestNode = XmlMgrBase.GetFirstObjectNodeByName(doc.getFirstChild(), "SOAP-ENV:Request", "SKIP");
                    if (requestNode == null) {
                        xmlResponse(response, 1, "Invalid XML Data", "");
                        return;
                    }
                    String scriptName = csapiMgr.getCsAPINodeAttribute(requestNode, "csapi_script_name", "SOAP-ENV:Request");
                    String scriptData = csapiMgr.getCsAPINodeAttribute(requestNode, "csapi_script_data", "SOAP-ENV:Request");
                    if (scriptName == null) {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required script name.", "");
                        return;
                    }
                    if (scriptData == null) {
                        xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required script data.", "");
                        return;
                    }
                    returnValue = callBsfScript(currentUser, scriptName, scriptData);
                } catch (IOException e) {
                    log.info("File IO error while trying to access BSF script from API.");
                    xmlResponse(response, FAILED, e.getLocalizedMessage(), "");
                    return;
                } catch (UnsupportedLanguageException e) {
                    log.info("Unsupported scripting language: " + e.getMessage());
                    xmlResponse(response, FAILED, e.getLocalizedMessage(), "");
                    return;
                } catch (BSFException e) {
                    log.info("BSF failure while executing script: " + e.getMessage());
                    log.error(e);
                    xmlResponse(response, FAILED, e.getLocalizedMessage(), "");
                    return;
                } catch (CsApiException e) {
                    logReturnCode = e.getReturnCode();
                    logReturnMessage = e.getReturnString();
                }
                break;
            }
            // The Admin check is inside refreshCmSecurityAndUsers, so a non-Admin caller gets a
            // FAILED status with NOT_ADMIN_MESSAGE here.
            case ID_REFRESH_CM_SECURITY_AND_USERS: {
                try {
                    refreshCmSecurityAndUsers(token);
                    returnValue = "Refreshed users for all databases";
                } catch (Exception e) {
                    logReturnCode = FAILED;
                    logReturnMessage = e.getMessage();
                }
                break;
            }
            // Returns the configured listbox default value as plain text.
            case id_getListboxDefaultValue: {
                returnValue = PTUtility.getSystemData().GetListboxDefault();
                break;
            }
            // Both settings answers are ready XML built by the helpers below the switch.
            case ID_GET_HOST_SETTINGS:
                returnValue = getHostSettingsXml();
                attachmentFg = true;
                break;
            case ID_GET_DATABASE_SETTINGS:
                returnValue = getDatabaseSettingsXml();
                attachmentFg = true;
                break;
			// Logs out the request's own token. On success the value is empty with status 0.
			case ID_LOGOUT: {
				try {
					LoginUtils.logout(token);
				} catch (CcmApiException le) {
                    log.error(le.getMessage());
                    xmlResponse(response, FAILED, PTUtility.getSystemData().getResourceString("java0231"), "");
                    return;
				}
				break;
			}
            // Refused while the session's context database is the central CR database. Otherwise
            // the answer is a single listbox value of 1.
            case id_CentralCrDatabase: {
                try {
                    if (currentUser.getContextDatabase().equalsIgnoreCase(PTUtility.getSystemData().getCentralCrDatabase())) {
                        xmlResponse(response, FAILED, "Operation " + csapiMgr.getType(doc)
                                        + " not available when logged into the central CR database.", "");
                        return;
                    }
                    StringBuilder returnXml = new StringBuilder("");
                    returnXml.append("<csapi_listbox_value>");
                    returnXml.append("1");
                    returnXml.append("</csapi_listbox_value>");
                    attachmentFg = true;
                    returnValue = returnXml.toString();
                } catch (Exception e) {
                    xmlResponse(response, FAILED, "Operation is not valid", "");
                    return;
                }
                break;
            }
            // Blocks until the sync service reports the chosen database current. The message is
            // cleared, so the answer has status 0 and no message text.
            case ID_SYNC_DATABASE:
                syncDatabase(currentUser, doc);
                logReturnMessage = "";
                break;
            // On a central server the configured central CR database name is returned, or FAILED
            // if none is configured. Other servers answer with an empty value.
            case id_GetCentralCrDatabaseName:
                if (ServiceLocator.getServerTypeService().isCentralServer()) {
                    String database_name = PTUtility.getSystemData().getCentralCrDatabase();
                    if (database_name != null && !database_name.equals("")) {
                        returnValue = database_name;
                    } else {
                        xmlResponse(response, FAILED, "A central CR database is not configured. Contact your administrator.", "");
                        return;
                    }
                } else {
                    returnValue = "";
                }
                break;
            // Checks Admin itself and reports a non-Admin caller through the status, not an early
            // answer. Shared and system preferences are deleted before the version value is set to
            // "1"; any exception gives a fixed failure text.
            case id_FixTdsForMigration: {
                try{
                    if("Admin".equals(role)) {
                        TDSService.deleteSharedAndSystemPreferences();
                        TDSService.updateChangeVersionInLdap("1");
                        returnValue = "Successfully updated RDS for migration.";
                    }
                    else {
                        logReturnCode = FAILED;
                    	logReturnMessage = "You do not have the Admin role.";
                    }
                }
                catch(Exception e) {
                    logReturnCode = FAILED;
                	logReturnMessage = "Failed to update RDS for migration.";
                }
                break;
            }
            // Admin-only. The XML file name must end in .xml and exist in the CR process directory
            // before createProcessPackage runs with the optional package template.
            case ID_CREATE_PROCCESS_PACKAGE: {
                if (!role.equals("Admin")) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
                String xmlFileName = csapiMgr.getXmlFileName(doc);
                if (xmlFileName == null || xmlFileName.length() == 0) {
                    xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required XML file name.", "");
                    return;
                }
                if (!xmlFileName.endsWith(".xml")) {
                    xmlResponse(response, 1, "XML file name must end in .xml", "");
                    return;
                }
                // The directory path is joined directly with the file name, so getCRProcessDir is
                // expected to end with a separator.
                if (!new File(PTUtility.getCRProcessDir() + xmlFileName).exists()) {
                    xmlResponse(response, 1,
                            "The CR Process XML file does not exist in the WEB-INF\\cr_process directory,", "");
                    return;
                }
                returnValue = createProcessPackage(xmlFileName, csapiMgr.getPackageTemplate(doc), currentUser, csapiError);
                if (csapiError.isFatalError()) {
                    logReturnCode = FAILED;
                    logReturnMessage = csapiError.getMessage();
                }
                break;
            }
            // The folder name is required; any failure from createFolder is logged and answered at
            // once with its message.
            case ID_ADD_FOLDER: {
                int profileType = csapiMgr.getProfileType(doc);
                String dataListbox = csapiMgr.getDataListbox(doc);
                String folderName = csapiMgr.getTagValue(doc, "csapi_folder_name");
                if (folderName == null || folderName.length() == 0) {
                    xmlResponse(response, MISSING_REQUIRED_DATA,
                            PTUtility.getSystemData().getResourceString("missingRequiredParamX", "folder name"), "");
                    return;
                }
                try {
                    FolderMgr.getInstance(currentUser).createFolder(profileType, dataListbox, folderName);
                    returnValue = "Successfully created folder '" + folderName + "'.";
                } catch (Exception e) {
                    log.error(e);
                    xmlResponse(response, FAILED, e.getMessage(), "");
                    return;
                }
                break;
            }
            // Deletion reports only FolderOperationException as an answer; other exceptions leave
            // this case uncaught.
            case ID_DELETE_FOLDER: {
                int profileType = csapiMgr.getProfileType(doc);
                String dataListbox = csapiMgr.getDataListbox(doc);
                String folderName = csapiMgr.getTagValue(doc, "csapi_folder_name");
                if (folderName == null || folderName.length() == 0) {
                    xmlResponse(response, MISSING_REQUIRED_DATA,
                            PTUtility.getSystemData().getResourceString("missingRequiredParamX", "folder name"), "");
                    return;
                }
                try {
                    FolderMgr.getInstance(currentUser).deleteFolder(profileType, dataListbox, folderName);
                    returnValue = "Successfully deleted folder '" + folderName + "'";
                } catch (FolderOperationException e) {
                    log.error(e);
                    xmlResponse(response, FAILED, e.getMessage(), "");
                    return;
                }
                break;
            }
            // Both the current and the new folder name are required before FolderMgr renames the
            // folder.
            case ID_RENAME_FOLDER: {
                int profileType = csapiMgr.getProfileType(doc);
                String dataListbox = csapiMgr.getDataListbox(doc);
                String folderName = csapiMgr.getTagValue(doc, "csapi_folder_name");
                String newFolderName = csapiMgr.getTagValue(doc, "csapi_new_folder_name");
                if (folderName == null || folderName.length() == 0) {
                    xmlResponse(response, MISSING_REQUIRED_DATA,
                            PTUtility.getSystemData().getResourceString("missingRequiredParamX", "folder name"), "");
                    return;
                }
                if (newFolderName == null || newFolderName.length() == 0) {
                    xmlResponse(response, MISSING_REQUIRED_DATA,
                            PTUtility.getSystemData().getResourceString("missingRequiredParamX", "new folder name"), "");
                    return;
                }
                try {
                    FolderMgr.getInstance(currentUser).renameFolder(profileType, dataListbox, folderName, newFolderName);
                    returnValue = "Successfully renamed folder '" + folderName + "' to: '" + newFolderName + "'.";
                } catch (Exception e) {
                    log.error(e);
                    xmlResponse(response, FAILED, e.getMessage(), "");
                    return;
                }
                break;
            }
            // Members are given as a pipe-separated list, so "r1|r2" gives [r1, r2], and none
            // given gives an empty list. A null folder name is passed on, and the text then
            // reports a move to the root folder.
            case ID_MOVE_FOLDER_MEMBERS: {
                int profileType = csapiMgr.getProfileType(doc);
                String dataListbox = csapiMgr.getDataListbox(doc);
                String folderName = csapiMgr.getTagValue(doc, "csapi_folder_name");
                String membersList = csapiMgr.getTagValue(doc, "csapi_members_list");
                String[] members = new String[0];
                if (membersList != null) {
                    members = membersList.split("\\|");
                }
                List memberNames = Arrays.asList(members);
                try {
                    FolderMgr.getInstance(currentUser).moveFolderMembers(profileType, dataListbox, folderName, memberNames);
                    if (folderName == null) {
                        returnValue = "Successfully moved folder members to root folder.";
                    } else {
                        returnValue = "Successfully moved folder members to folder '" + folderName + "'.";
                    }
                } catch (Exception e) {
                    log.error(e);
                    xmlResponse(response, FAILED, e.getMessage(), "");
                    return;
                }
                break;
            }
            // The answer starts with a csapi_section value of 15, followed by one listbox pair per
            // writable folder, each with value -1 and the encoded folder name as its label.
            case ID_LIST_FOLDERS: {
                int profileType = csapiMgr.getProfileType(doc);
                String dataListbox = csapiMgr.getDataListbox(doc);
                try {
                    List writableFolderList = FolderMgr.getInstance(currentUser)
                            .getWritableFolderList(profileType, dataListbox);
                    StringBuilder returnXml = new StringBuilder();
                    returnXml.append("<csapi_section>");
                    returnXml.append(15);
                    returnXml.append("</csapi_section>");
                    for (int i = 0; i < writableFolderList.size(); i++) {
                        returnXml.append("<csapi_listbox_value>");
                        returnXml.append("-1");
                        returnXml.append("</csapi_listbox_value>");
                        returnXml.append("<csapi_listbox_label>");
                        returnXml.append(PTUtility.xmlEncode((String) writableFolderList.get(i), false));
                        returnXml.append("</csapi_listbox_label>");
                    }
                    returnValue = returnXml.toString();
                    attachmentFg = true;
                } catch (FolderOperationException e) {
                    log.error(e);
                    xmlResponse(response, FAILED, e.getMessage(), "");
                    return;
                }
                break;
            }
            // The report name is required. getReportDefinition returns ready XML for the report in
            // the given data listbox and profile.
            case ID_EXPORT_REPORT: {
                String chosenReport = csapiMgr.getChosenReport(doc);
                String dataListbox = csapiMgr.getDataListbox(doc);
                int profileType = csapiMgr.getProfileType(doc);
                if (chosenReport == null || chosenReport.length() == 0) {
                    xmlResponse(response, MISSING_REQUIRED_DATA,
                            PTUtility.getSystemData().getResourceString("missingRequiredParamX", "report name"), "");
                    return;
                }
                try {
                    returnValue = getReportDefinition(currentUser, chosenReport, dataListbox, profileType);
                    if (csapiError.isFatalError()) {
                        logReturnCode = FAILED;
                        logReturnMessage = csapiError.getMessage();
                    }
                    attachmentFg = true;
                } catch (CsApiException e) {
                    logReturnCode = e.getReturnCode();
                    logReturnMessage = e.getReturnString();
                }
                break;
            }
            // The folder name may be null here; it is passed straight to
            // getReportDefinitionsForFolder.
            case ID_EXPORT_REPORTS_FROM_FOLDER: {
                String dataListbox = csapiMgr.getDataListbox(doc);
                int profileType = csapiMgr.getProfileType(doc);
                String folderName = csapiMgr.getTagValue(doc, "csapi_folder_name");
                try {
                    returnValue = getReportDefinitionsForFolder(currentUser, folderName, dataListbox, profileType);
                    if (csapiError.isFatalError()) {
                        logReturnCode = FAILED;
                        logReturnMessage = csapiError.getMessage();
                    }
                    attachmentFg = true;
                } catch (CsApiException e) {
                    logReturnCode = e.getReturnCode();
                    logReturnMessage = e.getReturnString();
                }
                break;
            }
            // Creates a saved report from a base report, a query string and per-level attributes.
            // A missing description becomes empty.
            case ID_CREATE_REPORT: {
                String dataListbox = csapiMgr.getDataListbox(doc);
                int profileType = csapiMgr.getProfileType(doc);
                String reportName = csapiMgr.getTagValue(doc, "csapi_name");
                String description = csapiMgr.getTagValue(doc, "csapi_description");
                if (description == null) description = "";
                String baseReport = csapiMgr.getTagValue(doc, "csapi_chosen_report");
                String queryString = csapiMgr.getTagValue(doc, "csapi_qry_string");
                String promptQueryString = csapiMgr.getTagValue(doc, "csapi_prmt_qry_string");
                // Integer.parseInt runs before any validation, so a missing or non-numeric
                // increment size throws NumberFormatException out of this method instead of giving
                // a missing-data answer. A size above 0 makes the report incremental.
                int incrementSize = Integer.parseInt(csapiMgr.getTagValue(doc, "csapi_increment_size"));
                String folderName = csapiMgr.getTagValue(doc, "csapi_folder_name");
                if (reportName == null || reportName.length() == 0) {
                    xmlResponse(response, MISSING_REQUIRED_DATA,
                            PTUtility.getSystemData().getResourceString("missingRequiredParamX", "report name"), "");
                    return;
                }
                if (baseReport == null || baseReport.length() == 0) {
                    xmlResponse(response, MISSING_REQUIRED_DATA,
                            PTUtility.getSystemData().getResourceString("missingRequiredParamX", "base report"), "");
                    return;
                }
                if (queryString == null || queryString.length() == 0) {
                    xmlResponse(response, MISSING_REQUIRED_DATA,
                            PTUtility.getSystemData().getResourceString("missingRequiredParamX", "query string"), "");
                    return;
                }
                boolean incremental = incrementSize > 0;
                // The base report is looked up first in the user's configuration for the session
                // database, then in the system-wide report items. If both fail, FAILED names the
                // base report.
                ConfigFile cfgFile = PTUtility.getSystemData()
                        .GetCfg(currentUser.getToken(), currentUser.getDatabase(), csapiError, false);
                if (csapiError.isFatalError()) {
                    xmlResponse(response, FAILED,
                            PTUtility.getSystemData().getResourceString("failedToLookUpCfgX", csapiError.getMessage()), "");
                    return;
                }
                ConfigEntry baseEntry = cfgFile.GetRelReportEntry(baseReport);
                if (baseEntry == null) {
                    baseEntry = PTUtility.getSystemData().GetRelReportItem(baseReport, currentUser.getToken(), new PTError());
                    if (baseEntry == null) {
                        xmlResponse(response, FAILED,
                                PTUtility.getSystemData().getResourceString("missingReportEntryX", baseReport), "");
                        return;
                    }
                }
                String baseQuery = baseEntry.GetQuery();
                // one entry per sub report level: attributes, sort order and two unused slots
                Vector subReports = new Vector();
                // With 2 sub-report levels, the vector holds [[attrs0, sort0, null, null],
                // [attrs1, sort1, null, null]]; absent tags give null entries.
                for (int i = 0; i < PTUtility.getSystemData().GetSubReportLevel(); i++) {
                    Vector level = new Vector();
                    level.add(csapiMgr.getTagValue(doc, "csapi_attributes" + i));
                    level.add(csapiMgr.getTagValue(doc, "csapi_sort_order" + i));
                    level.add(null);
                    level.add(null);
                    subReports.add(level);
                }
                try {
                    // The same profile type is passed for the folder, the base report and the base
                    // query. The prompt query string, an empty list and null complete the
                    // definition.
                    FolderMgr.getInstance(currentUser).createReportMember(profileType, dataListbox, folderName,
                            reportName, baseReport, profileType, baseQuery, profileType, queryString, description,
                            subReports, incremental, incrementSize, promptQueryString, Collections.EMPTY_LIST, null);
                    returnValue = PTUtility.getSystemData().getResourceString("java0454");
                } catch (InvalidNameException e) {
                    logReturnCode = 6;
                    logReturnMessage = e.getMessage();
                } catch (FolderOperationException e) {
                    logReturnCode = FAILED;
                    logReturnMessage = e.getMessage();
                }
                break;
            }
            // Only CR process admins or holders of the folder-security-manager privilege may read
            // rules. A blank folder name selects the rule for all folders, and the name reported
            // is then empty.
            case ID_GET_FOLDER_SECURITY_RULE: {
                List privileges = currentUser.getPrivileges();
                String folderSecurityManagerRole = PTUtility.getSystemData().getFolderSecurityManagerRole();
                if (!currentUser.isCrProcessAdmin() && !privileges.contains(folderSecurityManagerRole)) {
                    xmlResponse(response, FAILED,
                            StringBundle.forName("tc47patch_resource_strings").getResourceString("notFolderSecurityManager"), "");
                    return;
                }
                int profileType = csapiMgr.getProfileType(doc);
                String dataListbox = csapiMgr.getDataListbox(doc);
                String folderName = csapiMgr.getTagValue(doc, "csapi_folder_name");
                FolderSecurity folderSecurity = ServiceLocator.folderSecurityMgr().getFolderSecurityForId(dataListbox);
                FolderRule folderRule;
                if (folderName != null && folderName.length() != 0) {
                    folderRule = folderSecurity.getSecurityForFolder(folderName);
                } else {
                    folderRule = folderSecurity.getSecurityForAllFolder();
                    folderName = "";
                }
                // A missing rule is not an error once listing the folder's members has confirmed
                // it exists. The answer then has empty reader and writer lists.
                if (folderRule == null) {
                    try {
                        // make sure the folder exists before returning an empty rule
                        FolderMgr.getInstance(currentUser).getFolderMembers(profileType, dataListbox, folderName);
                        folderRule = new FolderRule(folderName, "", "");
                    } catch (FolderOperationException e) {
                        xmlResponse(response, FAILED, e.getMessage(), "");
                        return;
                    }
                }
                // The answer is one csapi_folder_rule element holding the encoded folder name,
                // readers and writers.
                StringBuilder returnXml = new StringBuilder();
                returnXml.append("<csapi_folder_rule>");
                returnXml.append("<csapi_folder_name>");
                returnXml.append(PTUtility.xmlEncode(folderName, false));
                returnXml.append("</csapi_folder_name>");
                returnXml.append("<csapi_folder_readers>");
                returnXml.append(PTUtility.xmlEncode(folderRule.getReadSecurityMembersAsString(), false));
                returnXml.append("</csapi_folder_readers>");
                returnXml.append("<csapi_folder_writers>");
                returnXml.append(PTUtility.xmlEncode(folderRule.getReadWriteSecurityMembersAsString(), false));
                returnXml.append("</csapi_folder_writers>");
                returnXml.append("</csapi_folder_rule>");
                returnValue = returnXml.toString();
                attachmentFg = true;
                break;
            }
            // Same privilege check as reading. A named folder must exist, while an absent name
            // targets the rule for all folders. The readers and writers text is stored as given,
            // null included.
            case ID_SET_FOLDER_SECURITY_RULE: {
                List privileges = currentUser.getPrivileges();
                String folderSecurityManagerRole = PTUtility.getSystemData().getFolderSecurityManagerRole();
                if (!currentUser.isCrProcessAdmin() && !privileges.contains(folderSecurityManagerRole)) {
                    xmlResponse(response, FAILED,
                            StringBundle.forName("tc47patch_resource_strings").getResourceString("notFolderSecurityManager"), "");
                    return;
                }
                int profileType = csapiMgr.getProfileType(doc);
                String dataListbox = csapiMgr.getDataListbox(doc);
                String folderName = csapiMgr.getTagValue(doc, "csapi_folder_name");
                if (folderName != null && folderName.length() != 0) {
                    try {
                        FolderMgr.getInstance(currentUser).getFolderMembers(profileType, dataListbox, folderName);
                    } catch (FolderOperationException e) {
                        xmlResponse(response, FAILED, e.getMessage(), "");
                        return;
                    }
                }
                String readers = csapiMgr.getTagValue(doc, "csapi_folder_readers");
                String writers = csapiMgr.getTagValue(doc, "csapi_folder_writers");
                FolderRule folderRule = new FolderRule(folderName, readers, writers);
                ServiceLocator.folderSecurityMgr().setFolderRule(dataListbox, folderRule);
                if (folderName != null) {
                    returnValue = "Successfully updated folder security rule for folder '" + folderName + "'.";
                } else {
                    returnValue = "Successfully updated all folder rule.";
                }
                break;
            }
            // Admin-only. The user tag is passed to the export, which returns the file name; a
            // null name means the file could not be created or written. Communication and other
            // naming errors both answer FAILED with the message.
            case ID_EXPORT_PROJECT_SECURITY_DEFINITIONS: {
                if (!"Admin".equals(role)) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
                String exportFile;
                try {
                    exportFile = TDSService.exportProjectSecurityDataFromRDS(csapiMgr.getUser(doc));
                } catch (CommunicationException e) {
                    log.error(e);
                    xmlResponse(response, FAILED, e.getMessage(), "");
                    return;
                } catch (NamingException e) {
                    log.error(e);
                    xmlResponse(response, FAILED, e.getMessage(), "");
                    return;
                }
                if (exportFile == null) {
                    log.error("Error while attempting to create or write to Project Security data export file.");
                    xmlResponse(response, FAILED,
                            "Error while attempting to create or write to Project Security data export file.", "");
                    return;
                }
                returnValue = "Successfully exported the project data to CHANGE_APP_HOME/WEB-INF/wsconfig/tmpdir/" + exportFile + ".";
                break;
            }
            // Admin-only. The import file comes from the action item, and the update flag is
            // forwarded as read. Naming errors answer FAILED with the message.
            case ID_IMPORT_PROJECT_SECURITY_DEFINITIONS: {
                if (!"Admin".equals(role)) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
                String importFile = csapiMgr.getActionItem(doc);
                boolean isUpdate = csapiMgr.getIsUpdate(doc);
                if (importFile == null) {
                    xmlResponse(response, MISSING_REQUIRED_DATA, "Missing required import file name", "");
                    return;
                }
                try {
                    TDSService.importProjectSecurityDataToRDS(importFile, csapiMgr.getUser(doc), isUpdate);
                    returnValue = "Successfully imported the project data.";
                } catch (CommunicationException e) {
                    log.error(e);
                    xmlResponse(response, FAILED, e.getMessage(), "");
                    return;
                } catch (NamingException e) {
                    log.error(e);
                    xmlResponse(response, FAILED, e.getMessage(), "");
                    return;
                }
                break;
            }
            // Joins all of the user's web roles in the given database with "|": [User, Admin]
            // gives "User|Admin". An empty user id, or any failure, answers "User".
            case ID_USER_WEB_ROLE: {
                String userId = csapiMgr.getUser(doc);
                String db = csapiMgr.getDatabase(doc);
                try {
                    if (userId == null || userId.isEmpty()) {
                        returnValue = "User";
                        break;
                    }
                    ListIterator it = UserUtils.getAllWebRolesForUser(userId, db, true).listIterator();
                    StringBuffer sb = new StringBuffer();
                    if (it.hasNext()) {
                        sb.append(it.next());
                    }
                    while (it.hasNext()) {
                        sb.append("|").append(it.next());
                    }
                    returnValue = sb.toString();
                } catch (Exception e) {
                    log.info("Error occured while fetching the user " + userId
                            + "'s web roles. Setting it to 'User'");
                    returnValue = "User";
                }
                break;
            }
            // Reloads application settings without a role check.
            case id_reloadAppSettings: {
                ServiceLocator.appSettings().reload();
                log.info("Reloaded app.settings...");
                returnValue = "Reloaded app.settings...";
                break;
            }
            // Admin-only selective reload driven by boolean flags in the document. User data and
            // transition users are cleared before any configuration load. Because every
            // config-file load clears loadDatabaseListboxes, LoadDatabaseListboxes runs only when
            // no configuration file was loaded.
            case PTUtility.id_SectionLoadConfig: {
                if (!"Admin".equals(role)) {
                    xmlResponse(response, FAILED, NOT_ADMIN_MESSAGE, "");
                    return;
                }
                boolean balanceTransactionServer = csapiMgr.getFlag(doc, "csapi_balance_transaction_server");
                boolean loadDatabaseListboxes = csapiMgr.getFlag(doc, "csapi_load_database_listboxes");
                boolean loadAllConfigurationFiles = csapiMgr.getFlag(doc, "csapi_load_all_configuration_files");
                boolean loadSpecificConfigurationFile = csapiMgr.getFlag(doc, "csapi_load_a_specific_configuration_file");
                String configFile = csapiMgr.getConfigFile(doc);
                boolean loadMergedConfigurationFiles = csapiMgr.getFlag(doc, "csapi_load_all_merged_configuration_files");
                boolean clearBusySessions = csapiMgr.getFlag(doc, "csapi_clear_busy_sessions");
                boolean resetSystemTokens = csapiMgr.getFlag(doc, "csapi_reset_ccm_roots_system_tokens");
                boolean clearUserConfigData = csapiMgr.getFlag(doc, "csapi_clear_user_configuration_data_structures");
                boolean clearTransitionUsers = csapiMgr.getFlag(doc, "csapi_clear_the_transition_users");
                boolean resetLoadTime = csapiMgr.getFlag(doc, "csapi_reset_configuration_data_load_time");
                boolean reloadStringTable = csapiMgr.getFlag(doc, "csapi_reload_string_table");
                try {
                    CcmApi ccmApi = new CcmApi();
                    if (clearUserConfigData) {
                        ccmApi.ClearUserConfigData();
                    }
                    if (clearTransitionUsers) {
                        ccmApi.ClearTransitionUsers();
                    }
                    // loading configuration files also reloads the database listboxes
                    if (loadAllConfigurationFiles) {
                        ccmApi.loadAllConfigurationFiles();
                        loadDatabaseListboxes = false;
                    }
                    if (loadMergedConfigurationFiles) {
                        ccmApi.loadMergeConfigurationFiles();
                        loadDatabaseListboxes = false;
                    }
                    if (loadSpecificConfigurationFile && configFile != null) {
                        // Naming pt_listbox.cfg as the specific file triggers the full
                        // configuration load instead of a single-file load.
                        if (configFile.equals("pt_listbox.cfg")) {
                            ccmApi.loadAllConfigurationFiles();
                        } else {
                            ccmApi.loadConfigurationFile(configFile);
                        }
                        loadDatabaseListboxes = false;
                    }
                    if (reloadStringTable) {
                        ccmApi.ClearStringData();
                    }
                    if (resetLoadTime) {
                        ccmApi.SetConfigurationDataLoadTime();
                    }
                    if (balanceTransactionServer) {
                        log.info("Balancing the Transaction Server");
                        ccmApi.BalanceTransactionServer();
                    }
                    if (loadDatabaseListboxes) {
                        ccmApi.LoadDatabaseListboxes();
                    }
                    if (clearBusySessions) {
                        ccmApi.ClearBusySessions();
                    }
                    if (resetSystemTokens) {
                        ccmApi.setAdminUsersTokens();
                    }
                    // restartAccess(true) runs after the selected steps and again in the catch, so
                    // access is restarted whether or not a step failed.
                    ccmApi.restartAccess(true);
                    returnValue = "Performed configuration action.";
                } catch (Exception e) {
                    new CcmApi().restartAccess(true);
                    xmlResponse(response, FAILED, "Failed to load configuration data", "");
                    return;
                }
                break;
            }
			// Reached for codes no case handles, including -1 from getActionType. The answer
			// carries status 3 and an empty value.
			default: {
				logReturnCode = 3;
				logReturnMessage = "Unknown request action";
				break;
			}
		}
		// Cases that set attachmentFg return XML fragments that go into the answer unchanged. All
		// other values, such as plain messages and tokens, are escaped with PTUtility.xmlEncode
		// first.
		if (!attachmentFg) {
			returnValue = PTUtility.xmlEncode(returnValue, false);
		}
		// The single common answer for every case that breaks out of the switch: status code,
		// status message and value.
		xmlResponse(response, logReturnCode, logReturnMessage, returnValue);
	}

    /**
     * Takes the database from the first csapi_task_database element, trimmed, or else the
     * session's context database. It then waits on the sync service if one is registered, and
     * returns at once if not.
     */
    private void syncDatabase(UserInfo currentUser, Document doc) {
        NodeList nl = doc.getElementsByTagName("csapi_task_database");
        String database = nl.getLength() > 0 ? nl.item(0).getTextContent().trim() : currentUser.getContextDatabase();

        SyncService syncService = ServiceLocator.syncService();
        if (syncService != null) {
            syncService.waitUntilCurrent(database);
        }
    }

    /**
     * Emits one host element per configured host, in Hashtable order, with hostname, type, enabled
     * flag, description and three numeric settings. Text fields are XML-encoded; the numbers are
     * passed as returned.
     */
    private String getHostSettingsXml() {
        Hashtable ccmHosts = PTUtility.getSystemData().GetCcmHosts();
        XmlBuilder xml = new XmlBuilder(false);
        for (Iterator it = ccmHosts.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String hostname = (String) entry.getKey();
            HostSettings host = (HostSettings) entry.getValue();
            xml.beginElement("host");
            xml.simpleElement("hostname", PTUtility.xmlEncode(hostname, false));
            xml.simpleElement("type", PTUtility.xmlEncode(host.getHostType(), false));
            xml.simpleElement("enabled", Boolean.valueOf(host.getEnabled()).toString());
            xml.simpleElement("description", PTUtility.xmlEncode(host.getDescription(), false));
            xml.simpleElement("max_sessions", host.getMaxSessions());
            xml.simpleElement("priority", host.getPriority());
            xml.simpleElement("threshold", host.getThreshold());
            xml.endElement();
        }
        return xml.toString();
    }

    /**
     * Emits one database element per configured database, keyed by path. The alias becomes label
     * and the session ratio becomes users_per_session; numbers and flags go through
     * String.valueOf, and the path is written as is.
     */
    public String getDatabaseSettingsXml() {
        final Map ccmDatabases = PTUtility.getSystemData().getCcmDatabases();
        final XmlBuilder xml = new XmlBuilder(false);
        for (Iterator it = ccmDatabases.entrySet().iterator(); it.hasNext();) {
            final Map.Entry entry = (Map.Entry) it.next();
            final String path = (String) entry.getKey();
            final DatabaseConfigEntry db = (DatabaseConfigEntry) entry.getValue();
            xml.beginElement("database");
            xml.simpleElement("path", path);
            xml.simpleElement("label", PTUtility.xmlEncode(db.getAlias(), false));
            xml.simpleElement("enabled", String.valueOf(db.isEnabled()));
            xml.simpleElement("description", PTUtility.xmlEncode(db.getDescription(), false));
            xml.simpleElement("max_sessions", String.valueOf(db.getMaxSessions()));
            xml.simpleElement("min_sessions", String.valueOf(db.getMinSessions()));
            xml.simpleElement("users_per_session", String.valueOf(db.getSessionRatio()));
            xml.endElement();
        }
        return xml.toString();
    }

    /**
     * Creates an audit record for the acting user, dated now. The details map is the caller's live
     * map, so entries the caller adds later appear when the trail is printed.
     */
    private static AuditLogger constructAuditLogger(UserInfo userInfo, AuditConstants.OperationType opType, Map actionTypeUserMap) {
        AuditLogger al = new AuditLogger();
        al.setUserId(userInfo.getUser());
        al.setDate(new Date());
        al.setOperation(opType);
        al.setDetails(actionTypeUserMap);
        return al;
    }
    
    /**
     * Checks Admin against the active session role read fresh from the token, whatever role the
     * request named. Otherwise it throws CsApiException with NOT_ADMIN_MESSAGE before any database
     * is reinitialised.
     */
    private void refreshCmSecurityAndUsers(String token) throws Exception {
        PTError ignore = new PTError();
        if (!"Admin".equals((new ChangeApi(ignore)).GetActiveUserInfo(token).getRole())) {
            throw new CsApiException(NOT_ADMIN_MESSAGE);
        }
        (new CcmApi()).reInitializeAllDatabases();
    }

	/**
	 * Maps an API action name to its action code.
	 * 
	 * @param actionName
	 * @return the action code, or -1 for an unknown action
	 */
    public int getActionType(String actionName) {
        // Names are matched exactly and case-sensitively, one comparison after another;
        // compareTo(...) == 0 and equals agree for non-null names. For example "login" gives 232,
        // while "Login" gives -1. PerformAction rejects a null flag before this is called.
        if (actionName.compareTo("cs_host_name") == 0) {
            return 549;
        }
        if (actionName.compareTo("GetDataListbox") == 0) {
            return 525;
        }
        if (actionName.compareTo("GetReport") == 0) {
            return 526;
        }
        if (actionName.compareTo("GetQuery") == 0) {
            return 527;
        }
        if (actionName.compareTo("GetList") == 0) {
            return 524;
        }
        if (actionName.compareTo("GetListbox") == 0) {
            return 523;
        }
        if (actionName.compareTo("GetValueListbox") == 0) {
            return 522;
        }
        if (actionName.compareTo("AddUser") == 0) {
            return 517;
        }
        if (actionName.compareTo("AddUsers") == 0) {
            return 520;
        }
        if (actionName.compareTo("AddCMRolesForUsers") == 0) {
            return 571;
        }
		if(actionName.compareTo("login") == 0) {
			return 232;
		}
        if (actionName.compareTo("app_login") == 0) {
            return 242;
        }
        if (actionName.compareTo("switch_user") == 0) {
            return 363;
        }
		if(actionName.compareTo("PreCRModify") == 0) {
			return 500;
		}
		if(actionName.compareTo("CRAttrWithTimeStamp") == 0) {
			return 509;
		}
		if(actionName.compareTo("PreObjectModify") == 0) {
			return 563;
		}
		if(actionName.compareTo("GetAttributes") == 0) {
			return 567;
		}
		if (actionName.equals("refresh_cm_security_and_users")) {
			return 577;
		}
		if(actionName.compareTo("SetAttributes") == 0) {
			return 568;
		}
		if(actionName.compareTo("PreCRAttrModify") == 0) {
			return 508;
		}
		if(actionName.compareTo("PreCRTransition") == 0) {
			return 501;
		}
		if(actionName.compareTo("PreCRSubmit") == 0) {
			return 502;
		}
		if(actionName.compareTo("PreCRCopy") == 0) {
			return 503;
		}
		if(actionName.compareTo("PreTaskModify") == 0) {
			return 504;
		}
		if(actionName.compareTo("PreTaskTransition") == 0) {
			return 505;
		}
		if(actionName.compareTo("PreTaskSubmit") == 0) {
			return 506;
		}
		if(actionName.compareTo("PreTaskCopy") == 0) {
			return 507;
		}
		if(actionName.compareTo("CRModify") == 0) {
			return 510;
		}
		if(actionName.compareTo( "CRTransition") == 0) {
			return 511;
		}
		if(actionName.compareTo("CRSubmit") == 0) {
			return 512;
		}
		if(actionName.compareTo("CRSubmitCRAssoc") == 0) {
			return 518;
		}
		if(actionName.compareTo( "TaskModify") == 0) {
			return 514;
		}
		if(actionName.compareTo("TaskTransition") == 0) {
			return 515;
		}
		if(actionName.compareTo("TaskSubmit") == 0) {
			return 516;
		}
		if(actionName.compareTo("TaskSubmitCRAssoc") == 0) {
			return 519;
		}
		if(actionName.compareTo("CreateRelation") == 0) {
			return 513;
		}
		if(actionName.compareTo("DeleteRelation") == 0) {
			return 521;
		}
		if(actionName.equals("add_user_report")) {
			return 124;
		}
		if(actionName.equals("delete_user_report")) {
			return 125;
		}
		if (actionName.equals("createReport")) {
			return 596;
		}
		if (actionName.equals("exportAReport")) {
			return 593;
		}
		if (actionName.equals("exportReportsFromFolder")) {
			return 594;
		}
		if (actionName.equals("addFolder")) {
			return 588;
		}
		if (actionName.equals("deleteFolder")) {
			return 589;
		}
		if (actionName.equals("listFolders")) {
			return 592;
		}
		if (actionName.equals("renameFolder")) {
			return 590;
		}
		if (actionName.equals("moveFolderMembers")) {
			return 591;
		}
		if (actionName.equals("getFolderSecurityRule")) {
			return 597;
		}
		if (actionName.equals("setFolderSecurityRule")) {
			return 598;
		}
		if(actionName.compareTo("data_report") == 0) {
			return 233;
		}
		if(actionName.compareTo("query") == 0) {
			return 38;
		}
		if(actionName.compareTo("report") == 0) {
			return 39;
		}
		if(actionName.compareTo("immediate_report") == 0) {
			return 198;
		}
		if(actionName.compareTo("problemreport") == 0) {
			return 72;
		}
		if(actionName.compareTo("taskreport") == 0) {
			return 41;
		}
		if(actionName.compareTo("objectreport") == 0) {
			return 42;
		}
        if(actionName.compareTo("delete_cr") == 0) {
            return 254;
        }
		if(actionName.compareTo("delete_task") == 0) {
			return 255;
		}
		if(actionName.compareTo("report_form") == 0) {
			return 43;
		}
		if(actionName.compareTo("query_form") == 0) {
			return 44;
		}
		if(actionName.compareTo("problem_show_form") == 0) {
			return 45;
		}
		if(actionName.compareTo("problem_attr_show_form") == 0) {
			return 75;
		}
		if(actionName.compareTo("problem_submit_form") == 0) {
			return 46;
		}
		if(actionName.compareTo("task_show_form") == 0) {
			return 47;
		}
		if(actionName.compareTo("task_attr_show_form") == 0) {
			return 76;
		}
		if(actionName.compareTo("task_submit_form") == 0) {
			return 70;
		}
		if(actionName.compareTo("admin_form") == 0) {
			return 54;
		}
        if (actionName.compareTo("buffered_admin_form") == 0) {
            return 295;
        }
		if(actionName.compareTo("frameset_form") == 0) {
			return 50;
		}
		if(actionName.compareTo("buttonbar_form") == 0) {
			return 51;
		}
		if(actionName.compareTo("main_buttonbar_form") == 0) {
			return 96;
		}
		if(actionName.compareTo("status_form") == 0) {
			return 52;
		}
		if(actionName.compareTo("workspace_form") == 0) {
			return 53;
		}
		if(actionName.compareTo("exit_form") == 0) {
			return 55;
		}
		if(actionName.compareTo("loadconfig") == 0) {
			return 40;
		}
        if (actionName.compareTo("section_loadconfig") == 0) {
            return 1040;
        }
		if(actionName.compareTo("process_email_submissions") == 0) {
			return 87;
		}
		if(actionName.compareTo("toggledebug") == 0) {
			return 79;
		}
		if(actionName.compareTo("clearlog") == 0) {
			return 81;
		}	
		if(actionName.compareTo("create_index") == 0) {
			return 224;
		}
		if(actionName.compareTo("update_index") == 0) {
			return 225;
		}
		if(actionName.compareTo("enable_indexing") == 0) {
			return 226;
		}
		if(actionName.compareTo("disable_indexing") == 0) {
			return 227;
		}
        if (actionName.compareTo("disable_server") == 0) {
            return 529;
        }
        if (actionName.compareTo("enable_server") == 0) {
            return 528;
        }
        if (actionName.compareTo("server_databases") == 0) {
            return 530;
        }
        if (actionName.compareTo("central_cr_database") == 0) {
            return 582;
        }
		if(actionName.compareTo("get_central_cr_database_name") == 0) {
			return 585;
		}
        if (actionName.compareTo("server_hosts") == 0) {
            return 531;
        }
        if (actionName.equals("get_host_settings")) {
            return 579;
        }
        if (actionName.equals("get_database_settings")) {
            return 580;
        }
        if (actionName.compareTo("disable_host") == 0) {
            return 533;
        }
        if (actionName.compareTo("enable_host") == 0) {
            return 532;
        }
        if (actionName.compareTo("disable_database") == 0) {
            return 535;
        }
        if (actionName.compareTo("enable_database") == 0) {
            return 534;
        }
        if (actionName.compareTo("APIVersion") == 0) {
            return 536;
        }
        if (actionName.compareTo("ServerVersion") == 0) {
            return 584;
        }
        if (actionName.compareTo("CreateMiscObject") == 0) {
            return 537;
        }
        if (actionName.compareTo("create_cr_object") == 0) {
            return 539;
        }
        if (actionName.compareTo("get_object") == 0) {
            return 540;
        }
        if (actionName.compareTo("get_DOORS_attribute") == 0) {
            return 555;
        }
        if (actionName.equals("getDoorsAttribute52")) {
            return 576;
        }
        if (actionName.compareTo("create_new_cv") == 0) {
            return 558;
        }
        if (actionName.compareTo("delete_new_cv") == 0) {
            return 559;
        }
        if (actionName.compareTo("delete_cv") == 0) {
            return 566;
        }
        if (actionName.compareTo("get_new_cv") == 0) {
            return 564;
        }
        if (actionName.compareTo("get_cv") == 0) {
            return 565;
        }
        if (actionName.compareTo("create_cv_attr") == 0) {
            return 560;
        }
        if (actionName.compareTo("modify_cv_attr") == 0) {
            return 561;
        }
        if (actionName.compareTo("delete_cv_attr") == 0) {
            return 562;
        }
        if (actionName.compareTo("GetCRFullName") == 0) {
            return 546;
        }
        if (actionName.compareTo("GetTaskFullName") == 0) {
            return 547;
        }
		if(actionName.compareTo("get_object_source") == 0) {
			return 544;
		}
		if(actionName.compareTo("get_server_file") == 0) {
			return 542;
		}
		if(actionName.compareTo("GetAttachmentSize") == 0) {
			return 543;
		}
		if(actionName.compareTo("set_object") == 0) {
			return 541;
		}
        if (actionName.compareTo("ValidateLicense") == 0) {
            return 538;
        }
        if (actionName.equals("InitInt")) {
            return 573;
        }
        if (actionName.compareTo("getUserPreference") == 0) {
            return 545;
        }
        if (actionName.compareTo("modify_user_preferences") == 0) {
            return 548;
        }
        if (actionName.compareTo("deleteAGroup") == 0) {
            return 550;
        }
        if (actionName.compareTo("createAGroup") == 0) {
            return 551;
        }
        if (actionName.compareTo("doesGroupExist") == 0) {
            return 553;
        }
        if (actionName.compareTo("addUserToGroup") == 0) {
            return 552;
        }
        if (actionName.compareTo("isUserInGroup") == 0) {
            return 554;
        }
        if(actionName.compareTo("install_package") == 0) {
            return 3;
        }
		if (actionName.equals("uninstall_package")) {
			return 4;
		}
        if (actionName.equals("createProcessPackage")) {
            return 587;
        }
        if (actionName.compareTo("getTDSURL") == 0) {
            return 569;
        }
        if (actionName.compareTo("validateDbPath") == 0) {
            return 572;
        }
        if(actionName.compareTo("verify_signatures") == 0) {
            return 557;
        }
        if (actionName.compareTo("getEncoding") == 0) {
            return 574;
        }
        if (actionName.equals("callScript")) {
            return 575;
        }
        if (actionName.equals("reloadAppSettings")) {
            return 900;
        }
        if (actionName.equals("FixTdsForMigration")) {
            return 586;
        }
        if(actionName.equals("getListboxDefaultValue")) {
            return 578;
        }
		if (actionName.equals("logout")) {
			return 581;
		}
        if (actionName.equals("syncDatabase")) {
            return 583;
        }
		if (actionName.equals("pre_login")) {
			return 365;
		}
        if (actionName.equals("exportProjectSecurityDefinitions")) {
            return 599;
        }
        if (actionName.equals("importProjectSecurityDefinitions")) {
            return 600;
        }
        if (actionName.equals("user_web_role")) {
            return 601;
        }
		return -1;
    }
    
    /**
     * Adds roles for a batch of users in one database. The admin from the token is activated in
     * that database and its session checked. Current role assignments are loaded, each user's
     * roles become the union of old and new, and all are saved once. Any failure is rethrown as
     * one generic CsApiException with code 4.
     */
    private static void csapiAddUserRoles(String token, String databaseName, List apiUsers) throws CsApiException {
        try {
            CcmApi ccmApi = new CcmApi();
            String database = databaseName;
            boolean isAuditEnabled = PTUtility.getSystemData().adminAuditEnabled();
            UserInfo adminUserInfo = null;
            try {
                adminUserInfo = ccmApi.GetUserInfo(token);
            } catch (CcmApiException e) {
                throw new CsApiException("CsAPI: ModifyUserRoles: Failed to start admin user", 4, e);
            }
            String adminToken = null;
            try {
                // The admin token bound to the target database is used both for the session check
                // and for loading that database's role assignments.
                adminToken = ccmApi.activateUser(adminUserInfo.getUser(), database, null, adminUserInfo.getRole());
            } catch (CcmApiException e) {
                throw new CsApiException("CsAPI: ModifyUserRoles: Failed to start admin user", 4, e);
            }

            try {
                PTUtility.getSessionTable().SessionCheck(adminToken);
            } catch (CcmApiException ex) {
                log.info("Session Error: "+ex.getMessage());
                throw ex;
            }
            
            final CmRoleAssignments roleAssignments
                    = CmRoleAssignments.forLocalModifiableDatabases(adminToken, Collections.singleton(database));
            Map actionTypecurrentUserPrevRole = new HashMap();
            AuditLogger al = constructAuditLogger(adminUserInfo, AuditConstants.OperationType.USER, actionTypecurrentUserPrevRole);
            Iterator it = apiUsers.iterator();
            while (it.hasNext()) {
                ApiUser apiUser = (ApiUser) it.next();
                final String userName = apiUser.getUsername();
                final List newRoles = apiUser.getRoles();
                final List oldRoles = roleAssignments.getCMRolesForUser(userName, database);
                
                // Produce a list of roles for the user -- both NEW ROLES
                // AND OLD ROLES:
                final Set combinedRoleSet = new HashSet(oldRoles.size() + newRoles.size());
                // Union of roles: old [developer] and new [developer, build_mgr] give {developer,
                // build_mgr}. Duplicates collapse, and the stored order is the HashSet's.
                combinedRoleSet.addAll(oldRoles);
                combinedRoleSet.addAll(newRoles);
    
                // Record the combined set of roles for the user:
                roleAssignments.setCMRolesForUser(userName, database, new ArrayList(combinedRoleSet));
    
                // An audit detail is recorded only when the union differs from the old roles, so a
                // request adding nothing new leaves no audit entry. Details collect under the
                // MODIFY key of the shared map.
                if (isAuditEnabled && !(new HashSet(oldRoles)).equals(combinedRoleSet)) {
                    final AuditUserDetail auditUserDetail = new AuditUserDetail();
                    auditUserDetail.setUserId(userName);
                    auditUserDetail.setAttributes(LdapCacheService.getUserProfile(userName, false));
                    List list = (List) actionTypecurrentUserPrevRole.get(AuditConstants.ActionType.MODIFY);
                    if (list == null) {
                        list = new ArrayList();
                        actionTypecurrentUserPrevRole.put(AuditConstants.ActionType.MODIFY, list);
                    }
                    auditUserDetail.addPreviousPrivileges(database, new ArrayList(oldRoles));
                    auditUserDetail.addPrivilege(database, new ArrayList(combinedRoleSet));
                    list.add(auditUserDetail);
                }
            }
            // Assignments are saved once for the whole batch, and the audit trail is printed only
            // after the save returns.
            roleAssignments.save();
            if (isAuditEnabled) al.printAuditTrail();
        } catch (Exception e) {
            log.info("Failed to modify users roles");
            throw new CsApiException("CsAPI: ModifyUserRoles: Failed to modify users roles", 4);
        }
    }
    
    /**
     * Walks the csapi_mod_user element chain from the given node, reading user, pipe-separated
     * roles and database for each entry, and groups ApiUsers by database name. An entry without
     * children aborts the request with an exception before any roles change.
     */
    private static void csapiAddUsersRolesXml(String key, CsApiMgr csapiMgr, Node currentNode) throws CsApiException {
        final Map databaseUserMap = new HashMap();
        for (Node currentNode2 = currentNode; currentNode2 != null;
             currentNode2 = XmlMgrBase.GetNextObjectNodeByName(currentNode2, "csapi_mod_user")) {
            if (!currentNode2.hasChildNodes()) {
                log.info("ATTRIBUTE is Invalid");
                throw new CsApiException("Invalid XML data sent to server.");
            } else {
                String userName = csapiMgr.getCsAPINodeAttribute(currentNode2, 
                        "csapi_moduser_user", "csapi_mod_user");
                String newRoles = csapiMgr.getCsAPINodeAttribute(currentNode2, 
                        "csapi_moduser_role", "csapi_mod_user");
                String databaseName = csapiMgr.getCsAPINodeAttribute(currentNode2, 
                        "csapi_moduser_database", "csapi_mod_user");
                // The role text is split on "|": "a|b" gives [a, b].
                Vector newRolesVector = PTUtility.parseString(newRoles, "|");
                List apiUsers = (List) databaseUserMap.get(databaseName);
                if (apiUsers == null) {
                    apiUsers = new ArrayList();
                    databaseUserMap.put(databaseName, apiUsers);
                }
                apiUsers.add(new ApiUser(userName, newRolesVector));
            }
        }
        csapiAddUserRoles(key, databaseUserMap);
    }    
    
    /**
     * map key databaseName, value List of ApiUser objects
     */
    private static void csapiAddUserRoles(String token, Map databaseIdUserMap)
            throws CsApiException {
        // Databases are processed one after another in HashMap order. A failure in one stops the
        // loop, while databases processed earlier have already been saved.
        Iterator it = databaseIdUserMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry tuple = (Map.Entry) it.next();
            String databaseId = (String) tuple.getKey();
            List apiUsers = (List) tuple.getValue();
            csapiAddUserRoles(token, databaseId, apiUsers);
        }
    }      

	/**
	 * Keeps only the objects the token's user may modify. All objects are shown in bulk with the
	 * group security attributes, converted to scripting objects, and checked for writability.
	 */
	private CV[] objectSecurityEnforcement(String token, CV[] cv_array, PTError csapiError) throws CcmApiException {
		String cv_list = RequestParameters.transformCVIDList(cv_array);
		ChangeApi ccm_api = new ChangeApi(csapiError);
		GroupSecurity groupSecurity = new GroupSecurity(token, 2);
		FormData searchData = PTUtility.getObjectProcessSecurity().getGroupSecurityAttributes();
		searchData.addAttribute(new FormAttribute("COMPVER_ARR",cv_list,false));
		// A false result from the bulk show throws CcmApiException, which the calling case answers
		// as FAILED.
		boolean result = ccm_api.ccmObjectShowBulk(token, searchData);
		if(!result) {
			throw new CcmApiException("Failed to retrieve object data");
		}
		List list = groupSecurity.convertFormDataToScriptingObjects(searchData);
		ArrayList group_list = new ArrayList();
		// If every object is writable, the original array is returned untouched. Otherwise a new
		// array keeps only the writable cvids, in list order: cvids 10, 11 and 12 with 11
		// read-only give [10, 12].
		if(!groupSecurity.areObjectsWritable(list)) {
			for(int i=0; i < list.size(); i++) {
				ScriptingObject item = (ScriptingObject)list.get(i);
				String cvid_data = item.getAttribute("cvid").getValue();
				if(item.isWritable()) {
					group_list.add(cvid_data);
				}
				else {
					log.info("CVID: " + cvid_data + " is not modifiable.");
				}
			}
			cv_array = new CV[group_list.size()];
			for(int i=0; i < group_list.size(); i++) {
				cv_array[i] = new CV(Integer.parseInt((String)group_list.get(i)));
			}
		}
		return cv_array;
	}

    /**
     * Packs two ints into a character string: one byte per char, most significant byte first,
     * leading zero bytes dropped.
     */
    public static String convertIntsForIntegration(int left, int right) {
        // left and right are each XORed with a fixed constant. The left result is an int and is
        // sign-extended when added to the shifted right half, so a negative left part borrows from
        // the upper 32 bits.
        long value = (left ^ 0x1a932a63) + ((long) (right ^ 0x5ec2b9f4) << 32);
        // getMagnitude sizes the array, so a value of zero or below gives an empty array and an
        // empty string.
        byte[] bytes = new byte[getMagnitude(value)];
        // big-endian bytes without leading zero bytes
        for (int i = 0; i < bytes.length; i++) {
            // Byte i counts from the least significant end and is stored from the back: value
            // 0x0102 has magnitude 2 and gives bytes [0x01, 0x02].
            bytes[bytes.length - i - 1] = (byte) (int) (value >> 8 * i & 0xffL);
        }
        try {
            // ISO-8859-1 maps each byte 0 to 255 to the char with the same code, so the string has
            // one char per byte. Every Java platform must support this charset.
            return new String(bytes, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Returns the number of bytes needed to hold the value, 0 for values not above zero.
     */
    private static int getMagnitude(long value) {
        // Thresholds run from 2^56-1 down through 2^48-1 and so on to 255. For example, 70000 is
        // above 65535 but not above 16777215, so it needs 3 bytes. Negative values fall through to
        // 0.
        if (value > 72057594037927935L) {
            return 8;
        }
        if (value > 281474976710655L) {
            return 7;
        }
        if (value > 1099511627775L) {
            return 6;
        }
        if (value > 4294967295L) {
            return 5;
        }
        if (value > 16777215L) {
            return 4;
        }
        if (value > 65535L) {
            return 3;
        }
        if (value > 255L) {
            return 2;
        }
        if (value > 0L) {
            return 1;
        }
        return 0;
    }

    /**
     * Creates one user through the batch path with a singleton list for the given database. Any
     * failure becomes CsApiException code 4 that keeps its cause.
     */
    private static String createAUser(String token, String userName, String userPassword, List roles, String database) throws CsApiException {
        String returnValue = "Created new user";

        try {
            csapiCreateUsers(token, database, Collections.singletonList(new ApiUser(userName, userPassword, roles)));
        } catch (Exception e) {
            log.info("Failed to create user", e);
            throw new CsApiException("CsAPI: CreateUser: Failed to create user", 4, e);
        }
        return returnValue;
    }

    /**
     * Same element-chain walk as the role update, but over csapi_new_user elements, and each
     * password is read too. An entry without children makes the method return null, before
     * anything has been created.
     */
    private static String createUsers(String token, CsApiMgr csapiMgr, Node currentNode) throws CsApiException {
        final Map ditabaseIdUserMap = new HashMap();
        for (Node currentNode2 = currentNode; null != currentNode2; 
                currentNode2 = XmlMgrBase.GetNextObjectNodeByName(currentNode2, "csapi_new_user")) {
            if (!currentNode2.hasChildNodes()) {
                log.info("ATTRIBUTE is Invalid");
                return null;
            } else {
                final String userName = csapiMgr.getCsAPINodeAttribute(currentNode2, "csapi_adduser_user", "csapi_new_user");
                final String databaseName = csapiMgr.getCsAPINodeAttribute(currentNode2, "csapi_adduser_database", "csapi_new_user");
                Vector newRoles = PTUtility.parseString(csapiMgr.getCsAPINodeAttribute(currentNode2, "csapi_adduser_role", "csapi_new_user"),
                        "|");
                final String userPassword = csapiMgr.getNewUserPassword(currentNode2);
                List apiUsers = (List) ditabaseIdUserMap.get(databaseName);
                if (null == apiUsers) {
                    apiUsers = new ArrayList();
                    ditabaseIdUserMap.put(databaseName, apiUsers);
                }
                apiUsers.add(new ApiUser(userName, userPassword, newRoles));
            }
        }
        return csapiCreateUsers(token, ditabaseIdUserMap);
    }        

    /**
     * Concatenates per-database results directly: one database giving "a:true|b:false" and another
     * "c:true" yields "a:true|b:falsec:true".
     */
    private static String csapiCreateUsers(String token, Map databaseIdUserMap) throws CsApiException {
        final StringBuilder result = new StringBuilder();
        Iterator it = databaseIdUserMap.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry tuple = (Map.Entry) it.next();
            final String database = (String) tuple.getKey();
            final List apiUsers = (List) tuple.getValue();
            result.append(csapiCreateUsers(token, database, apiUsers));
        }
        return result.toString();
    }

    /**
     * Per database: activate the admin there, check the session, create each directory account,
     * merge roles as in csapiAddUserRoles, save once, then bump the user count. Any failure
     * becomes a generic CsApiException with code 4.
     */
    private static String csapiCreateUsers(String token, String databaseName, List apiUsers) throws CsApiException {
        final StringBuilder users = new StringBuilder();
        boolean isNewUser;
        boolean isAuditEnabled = PTUtility.getSystemData().adminAuditEnabled();
        try {
            CcmApi ccmApi = new CcmApi();
            String database = databaseName;
            UserInfo adminUserInfo = null;
            try {
                adminUserInfo = ccmApi.GetUserInfo(token);
            } catch (CcmApiException e) {
                throw new CsApiException("CsAPI: CreateUsers: Failed to start admin user", 4, e);
            }
            String adminToken = null;
            try {
                adminToken = ccmApi.activateUser(adminUserInfo.getUser(), database, null, adminUserInfo.getRole());
            } catch (CcmApiException e) {
                throw new CsApiException("CsAPI: CreateUsers: Failed to start admin user", 4, e);
            }

            try {
                PTUtility.getSessionTable().SessionCheck(adminToken);
            } catch (CcmApiException ex) {
                log.info("Session Error: " + ex.getMessage());
                throw ex;
            }

            CmRoleAssignments roleAssignments
                    = CmRoleAssignments.forLocalModifiableDatabases(adminToken, Collections.singleton(database));
            Map actionTypecurrentUserPrevRole = new HashMap();
            AuditLogger al = constructAuditLogger(adminUserInfo, AuditConstants.OperationType.USER, actionTypecurrentUserPrevRole);
            Iterator it = apiUsers.iterator();
            while (it.hasNext()) {
                ApiUser apiUser = (ApiUser) it.next();
                String userName = apiUser.getUsername();
                final List newRoles = apiUser.getRoles();
                String userPassword = new String(apiUser.getPassword());
                isNewUser = true;
                // Each user is created in the directory first. An existing name is not an error
                // and is reported as false; any other failure aborts the batch.
                try {
                    TDSService.createUser(userName, userPassword);
                } catch (NameAlreadyBoundException e2) {
                    log.info("User: " + userName + " already exists in the Ldap server");
                    isNewUser = false;
                } catch (Exception e3) {
                    throw new CsApiException("CsAPI: CreateUsers: Failed to create Ldap user", 4);
                }
                // The result lists name:isNew pairs joined by "|", for example
                // "alice:true|bob:false".
                if (users.length() != 0) {
                    users.append("|");
                }
                users.append(userName).append(":").append(isNewUser);
                
                final List oldRoles = roleAssignments.getCMRolesForUser(userName, database);
                // Produce a list of roles for the user -- both NEW ROLES
                // AND OLD ROLES:
                final Set combinedRoleSet = new HashSet(oldRoles.size() + newRoles.size());
                combinedRoleSet.addAll(oldRoles);
                combinedRoleSet.addAll(newRoles);
    
                // Record the combined set of roles for the user:
                roleAssignments.setCMRolesForUser(userName, database, new ArrayList(combinedRoleSet));
    
                if (isAuditEnabled && !(new HashSet(oldRoles)).equals(combinedRoleSet)) {
                    final AuditUserDetail auditUserDetail = new AuditUserDetail();
                    auditUserDetail.setUserId(userName);
                    auditUserDetail.setAttributes(LdapCacheService.getUserProfile(userName, false));
                    List list = (List) actionTypecurrentUserPrevRole.get(AuditConstants.ActionType.MODIFY);
                    if (list == null) {
                        list = new ArrayList();
                        actionTypecurrentUserPrevRole.put(AuditConstants.ActionType.MODIFY, list);
                    }
                    auditUserDetail.addPreviousPrivileges(database, new ArrayList(oldRoles));
                    auditUserDetail.addPrivilege(database, new ArrayList(combinedRoleSet));
                    list.add(auditUserDetail);
                }
            }
            roleAssignments.save();
            if (isAuditEnabled) al.printAuditTrail();
            // The cached user count grows by the full batch size, users who already existed
            // included.
            ServiceLocator.userCountCache().incrementCountAndRefresh(apiUsers.size());
        } catch (Exception e4) {
            log.info("Failed to create users", e4);
            throw new CsApiException("CsAPI: CreateUsers: Failed to create users", 4);
        }
        return users.toString();
    }

    /**
     * An empty perl_api.required_privilege setting lets everyone through. Otherwise CR process
     * admins, sessions in the Admin role, and users holding the configured privilege pass, checked
     * in that order.
     */
    private boolean canUserAccessAPI(UserInfo currentUser) {
        final String requiredPrivilege = ServiceLocator.appSettings().getString("perl_api.required_privilege", "");
        if (requiredPrivilege.isEmpty()) {
            return true;
        }
        if (currentUser.isCrProcessAdmin()) {
            return true;
        }
        if (currentUser.getRole().equals("Admin")) {
            return true;
        }
        if (currentUser.getPrivileges().contains(requiredPrivilege)) {
            return true;
        }
        return false;
    }
    
    /**
     * An explicit database parameter wins. On a central server without one, a query string
     * starting with the task filter uses the context database, and anything else uses the user's
     * database. Other servers always fall back to the user's database.
     */
    private String getDatabaseToQuery(final UserInfo userInfo, final RequestParameters reqp) {
        String databaseName = null;
        
        final String targetDatabase = reqp.getParameter("database");
        final String qs = reqp.getParameter("QUERY_STRING");
        
        if (targetDatabase != null && !targetDatabase.isEmpty()) {
            databaseName = targetDatabase;
        } else if (ServiceLocator.getServerTypeService().isCentralServer()) {
            if (qs != null
                    && !qs.isEmpty() // Quick check before the expensive startsWith().
                    && qs.startsWith("(cvtype='task')".trim())) {
                databaseName = userInfo.getContextDatabase();
            } else {
                databaseName = userInfo.getDatabase();
            }                
        } else {
            databaseName = userInfo.getDatabase();
        }
        if (PTUtility.getDebug()) log.info("Database to query: " + databaseName);
        return databaseName;
    }
}
