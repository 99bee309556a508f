/*
 * Serves admin and page-template requests by turning request parameters into one string, most
 * often JavaScript variable declarations, HTML OPTION lists or a single plain value. doRun first
 * reads the shared PTError from the "PT_ERROR" global parameter and the form's ContextData from
 * "CONTEXT_DATA". getControlType then picks exactly one request kind from whichever known local
 * parameter is present, and a switch builds the reply. Larger replies come from private helpers
 * for databases, attributes, server settings, saved reports and profile values. Failures are
 * recorded in the PTError, and doRun returns null instead of text whenever that buffer ends up
 * fatal.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.ListboxMgr;
import com.torlavex.cs.ServerTooOldException;
import com.torlavex.cs.caching.ListBoxValuesCache;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.DatabaseConfigEntry;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.dbaccess.DatabaseAccess;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.dynamicroles.ProjectsUtils;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.errors.HostError;
import com.torlavex.cs.integration.CmIntegration;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.process.CrProcessMgr;
import com.torlavex.cs.process.ListboxDependencies;
import com.torlavex.cs.process.trigger.TriggerMgr;
import com.torlavex.cs.report.InstallPredefinedReports;
import com.torlavex.cs.report.ResultsMetadata;
import com.torlavex.cs.report.ResultsMetadataAccessor;
import com.torlavex.cs.report.builder.ReportMgr;
import com.torlavex.cs.scripting.ExternalListboxFetcher;
import com.torlavex.cs.session.HostSettings;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserMgr;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cs.util.date.DateUtils;
import com.torlavex.cs.util.velocitytools.HtmlOption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class PTAdmin extends Wslet {

	/**
	 * Shared by every request. Its debug level is also reported to the page by the IS_DEBUG branch
	 * and chooses the image in doDebug.
	 */
	static final Logger log = Logger.getLogger(PTAdmin.class);

	public static final String SCCS_ID = "@(#) %full_filespec: PTAdmin.java,323:java:W#1 %";

	/**
	 * Local parameter key that getControlType maps to id_OPT_LB_PROCESS_DATA.
	 */
	public static final String OPT_LB_PROCESS_DATA = "OPT_LB_PROCESS_DATA";

	/**
	 * These ids share one switch with the PTUtility ids, so each must differ from every PTUtility
	 * id used as a case label. A duplicate value is a compile error.
	 */
	public static final int id_OPT_LB_PROCESS_DATA = 100149;
	public static final int id_SUPPORT_ID = 100152;
	public static final int id_SUPPORT_PASSWORD = 100153;
	public static final int id_LISTBOX_SCRIPT_FILES = 100154;
	public static final int id_LISTBOX_ATTR_HIERARCHY = 100155;
	public static final int id_USER_ON_CENTRAL_DATABASE = 100156;
	public static final int id_IS_READ_SECURITY_ACTIVE = 100157;
	public static final int id_WILDCARD_SEARCH_STATUS = 100158;
	public static final int id_LOCALE = 100159;
	public static final int id_PRESERVE_WHITESPACE = 100160;

	/**
	 * Each constant's value equals its name. Those used in getControlType, in the SERVLET_PATH
	 * branch and in getServerProperty are compared with request keys or values, so changing a
	 * value changes what the request must send.
	 */
	public static final String ADMIN_WINDOW_OPTIONS = "ADMIN_WINDOW_OPTIONS";
	public static final String USER_WINDOW_OPTIONS = "USER_WINDOW_OPTIONS";
	public static final String REPORT_WINDOW_OPTIONS = "REPORT_WINDOW_OPTIONS";
	public static final String UTILITY_WINDOW_OPTIONS = "UTILITY_WINDOW_OPTIONS";
	public static final String UTILITY_SMALL_WINDOW_OPTIONS = "UTILITY_SMALL_WINDOW_OPTIONS";
	public static final String FILE_DOWNLOAD_WINDOW_OPTIONS = "FILE_DOWNLOAD_WINDOW_OPTIONS";
	public static final String CONTENT_TYPE_CHARSET = "CONTENT_TYPE_CHARSET";
	public static final String SUPPORT_TASKS = "SUPPORT_TASKS";
	public static final String CAN_CREATE_TASKS = "CAN_CREATE_TASKS";
	/**
	 * Local parameter key that getControlType maps to PTUtility.id_IS_PROJECT_EDITOR_OR_ADMIN.
	 */
	private static final String IS_PROJECT_EDITOR_OR_ADMIN = "IS_PROJECT_EDITOR_OR_ADMIN";
	public static final String USER_SCOPE_OPTIONS = "USER_SCOPE_OPTIONS";
	public static final String USER_SCOPE_ALL_VALUE = "USER_SCOPE_ALL_VALUE";
	public static final String USER_SCOPE_OTHER_VALUE = "USER_SCOPE_OTHER_VALUE";
	public static final String NO_SORT = "NO_SORT";
	public static final String LISTBOX_SCRIPT_FILES = "LISTBOX_SCRIPT_FILES";
	public static final String LISTBOX_ATTR_HIERARCHY = "LISTBOX_ATTR_HIERARCHY";
	public static final String USER_ON_CENTRAL_DATABASE = "USER_ON_CENTRAL_DATABASE";
	public static final String IS_READ_SECURITY_ACTIVE = "IS_READ_SECURITY_ACTIVE";
	public static final String JAVA_APPLET_ENABLED = "JAVA_APPLET_ENABLED";
	public static final String USERNAME_FORMAT = "USERNAME_FORMAT";
	public static final String CURRENT_DATE_FORMAT = "CURRENT_DATE_FORMAT";
	public static final String SUBMIT_DATE_FORMAT = "SUBMIT_DATE_FORMAT";
	public static final String QUERY_DATE_FORMAT = "QUERY_DATE_FORMAT";
	public static final String SHOW_DATE_FORMAT = "SHOW_DATE_FORMAT";
	public static final String REPORT_DATE_FORMAT = "REPORT_DATE_FORMAT";
	/**
	 * Accepted values of the SERVLET_PATH local parameter. Each one selects the URL or path
	 * returned by the SERVLET_PATH branch.
	 */
	public static final String PTWEB_SERVLET = "PTWEB_SERVLET";
	public static final String PTACTION_SERVLET = "PTACTION_SERVLET";
	public static final String PTADMINACTION_SERVLET = "PTADMINACTION_SERVLET";
	public static final String PTIMAGES_PATH = "PTIMAGES_PATH";
	public static final String RELATIONSHIP_IMAGES_PATH = "RELATIONSHIP_IMAGES_PATH";
	public static final String IMAGES_PATH = "IMAGES_PATH";
	public static final String TRAPEZE_PATH = "TRAPEZE_PATH";
	public static final String CHANGE_HELP_SERVER_URL = "CHANGE_HELP_SERVER_URL";
	public static final String CHANGE_HELP_SERVER_BASEURL = "CHANGE_HELP_SERVER_BASEURL";
	public static final String BASE_PATH = "BASE_PATH";
	public static final String PTUPDATE_SERVLET = "PTUPDATE_SERVLET";
	public static final String PTSCRIPTS_PATH = "PTSCRIPTS_PATH";
	public static final String LISTBOX_DEFAULT_VALUE = "LISTBOX_DEFAULT_VALUE";
	public static final String AVAILABLE_TRIGGERS = "AVAILABLE_TRIGGERS";
	public static final String USER_SEARCHBASE = "USER_SEARCHBASE";
	/**
	 * Accepted values of the SERVER_PROPERTY local parameter that get special handling in
	 * getServerProperty. Any other key is looked up as a Java system property.
	 */
	public static final String HOST_NAME = "HOST_NAME";
	public static final String HOST_PROTOCOL = "HOST_PROTOCOL";
	public static final String HOST_PORT = "HOST_PORT";
	public static final String CS_HOME = "CS_HOME";
	public static final String LDAP_SEARCHBASE = "LDAP_SEARCHBASE";
	public static final String LDAP_UNIQUE_ID = "LDAP_UNIQUE_ID";
	public static final String SMTP_SERVER = "SMTP_SERVER";
	public static final String FROM_EMAIL_ADDRESS = "FROM_EMAIL_ADDRESS";
	/**
	 * Local parameter key read by getAttributeData. The value "true" drops options whose value
	 * matches the pattern built there.
	 */
	public static final String SKIP_UI_CONTORLS = "SKIP_UI_CONTORLS";
	public static final String WILDCARD_SEARCH_STATUS = "WILDCARD_SEARCH_STATUS";
	public static final String LOCALE = "LOCALE";
	public static final String PRESERVE_WHITESPACE = "PRESERVE_WHITESPACE";
	public static final String JS_PATH = "JS_PATH";

	/**
	 * Holds the request's context data during one doRun call and is overwritten at the start of
	 * each call. An empty ContextData is stored as null, so later code only needs a null test. The
	 * MIME_TYPE branch reads it.
	 */
	private ContextData contextData = null;

	/**
	 * Renders one request. The result is null when no error buffer exists, when it is already
	 * fatal, when a branch bails out, or when any branch leaves the buffer fatal. Otherwise it is
	 * the accumulated text, which may be empty.
	 */
	protected String doRun() {
		int controlType = getControlType();
		PTError errorBuffer = (PTError) getGlobalParam("PT_ERROR");

		StringBuilder buf = new StringBuilder("");

		// A missing or already fatal buffer means an earlier stage failed, so nothing is rendered
		// and no further message is added.
		if (errorBuffer == null || errorBuffer.isFatalError()) {
			return null;
		}

		// Normalising an empty ContextData to null lets the MIME_TYPE branch treat "no data" and
		// "no attributes" the same way.
		contextData = (ContextData) getGlobalParam("CONTEXT_DATA");
		if (null != contextData && contextData.size() == 0) {
			contextData = null;
		}

		// Build the response
		switch (controlType) {

		// A failure here is only logged. The reply is then empty and the error buffer is left as
		// the listbox manager left it.
		case id_OPT_LB_PROCESS_DATA:
			try {
				buf.append(new ListboxMgr().optimizedParseListbox(errorBuffer));
			} catch (Exception e) {
				log.error("Failed to load listbox data.", e);
			}
			break;

		case id_SUPPORT_ID: {
			buf.append(PTUtility.getSupportId());
			break;
		}

		case id_SUPPORT_PASSWORD: {
			buf.append(PTUtility.getSupportPassword());
			break;
		}

		case id_LISTBOX_SCRIPT_FILES: {
			ListboxMgr listboxMgr = new ListboxMgr();
			buf.append(listboxMgr.getListboxScriptFiles(errorBuffer));
			listboxMgr = null;
			break;
		}

		// The listbox_attribute global parameter is required. Without it a general error is set
		// and null is returned before any output. AsJavaScriptArray is passed through as a string,
		// unparsed.
		case id_LISTBOX_ATTR_HIERARCHY: {
			ListboxMgr listboxMgr = new ListboxMgr();
			String listboxAttr = (String) getGlobalParam("listbox_attribute");
			if (listboxAttr == null) {
				errorBuffer.appendMessage(PTUtility.getSystemData().getResourceString("missingListboxAttribute"));
				errorBuffer.setGeneralError();
				return null;
			}
			String asScriptArray = (String) getLocalParam("AsJavaScriptArray");
			buf.append(listboxMgr.getListboxAttrHierarchy(listboxAttr, asScriptArray));
			listboxMgr = null;
			break;
		}

		case id_USER_ON_CENTRAL_DATABASE: {
			// Only true on a central server when the user's context database
			// is the central CR database.
			boolean userIsOnCentral = false;
			// The answer stays false when this is not a central server, and when the user lookup
			// throws for any reason, because the empty catch swallows it. A null context database
			// also ends up false, since equals is called on it and the resulting exception is
			// swallowed.
			if (ServiceLocator.getServerTypeService().isCentralServer()) {
				String token = (String) getGlobalParam("token");
				try {
					UserInfo userInfo = new CcmApi().GetUserInfo(token);
					String centralCrDatabase = PTUtility.getSystemData().getCentralCrDatabase();
					userIsOnCentral = userInfo.getContextDatabase().equals(centralCrDatabase);
				} catch (Exception e) {
				}
			}
			buf.append(userIsOnCentral);
			break;
		}

		case id_IS_READ_SECURITY_ACTIVE: {
			// When no process is loaded the answer is false, so getProcess is never called.
			if (!ServiceLocator.processService().isProcessLoaded()) {
				buf.append(false);
			} else {
				buf.append(ServiceLocator.processService().getProcess().isReadSecurityEnabled());
			}
			break;
		}

		case id_WILDCARD_SEARCH_STATUS: {
			buf.append(PTUtility.getSystemData().getWildcardSearchStatus());
			break;
		}

		case id_LOCALE: {
			buf.append(PTUtility.getSystemData().getLocale());
			break;
		}

		case id_PRESERVE_WHITESPACE: {
			buf.append(preserveWhiteSpaceForHtmlTagsIfEnabled());
			break;
		}

		// Role data comes from UserMgr using the session token and the database global parameter.
		// Any problem is reported through errorBuffer and caught by the check after the switch.
		case PTUtility.id_CCM_ROLE_ASSIGNMENTS: { // CCM_ROLE_ASSIGNMENTS
			String token = (String) getGlobalParam("token");
			String database = (String) getGlobalParam("database");
			UserMgr many = new UserMgr();
			buf.append(many.getCCMRoleAssignments(token, database, errorBuffer));
			break;
		}
		case PTUtility.id_CCM_ROLE_LIST: { // CCM_ROLE_LIST
			String token = (String) getGlobalParam("token");
			UserMgr many = new UserMgr();
			buf.append(many.getCCMRoleListJS(token, errorBuffer));
			break;
		}

		case PTUtility.id_DEBUG: { // CCM_DEBUG
			buf.append(doDebug());
			break;
		}

		// Writes the user's privileges as one pipe-separated string, for example privileges x and
		// y give var user_roles = unescape('x|y');. If the lookup fails, an empty string is still
		// assigned, so page script can always read user_roles.
		case PTUtility.id_CCM_USER_ROLE_LIST: { // CCM_USER_ROLE_LIST
			try {
				String token = (String) getGlobalParam("token");
				UserInfo userInfo = new CcmApi().GetUserInfo(token);
				buf.append("var user_roles = unescape('");
				Iterator iter = userInfo.getPrivileges().iterator();
				// The first flag puts separators only between names, never before the first one.
				boolean first = true;
				while (iter.hasNext()) {
					String nextPrivilege = (String) iter.next();
					if (!first) {
						buf.append("|");
					} else {
						first = false;
					}
					buf.append(nextPrivilege);
				}
				buf.append("');");
			} catch (Exception e) {
				log.error("Failed to get user role list: " + e.getMessage(), e);
				buf.append("var user_roles = unescape('');");
			}
			break;
		}

		// An IOException while listing lifecycle files becomes a general error carrying the
		// exception message.
		case PTUtility.id_AVAILABLE_CR_PROCESSES: { // AVAILABLE_CR_PROCESSES
			try {
				buf.append(CrProcessMgr.getProcessFilesAsOptions());
			} catch (IOException e) {
				errorBuffer.setGeneralError(e.getMessage());
			}
			break;
		}
		case PTUtility.id_AVAILABLE_CS_REPORTS: { // AVAILABLE_CS_REPORTS
			try {
				buf.append(ReportMgr.getReportDefinitionsAsOptions());
			} catch (IOException e) {
				errorBuffer.setGeneralError(e.getMessage());
			}
			break;
		}

		case PTUtility.id_CR_PROCESS_PATH: { // CR_PROCESS_PATH
			buf.append(PTUtility.getCRProcessDir());
			break;
		}

		case PTUtility.id_CS_REPORT_PATH: { // CS_REPORT_PATH
			buf.append(PTUtility.getCSReportsDir());
			break;
		}

		case PTUtility.id_WSCONFIG_PATH: { // WSCONFIG_PATH
			buf.append(PTUtility.getWsconfigDir());
			break;
		}
		// The CR_BASE_TEMPLATES value itself is passed to CrProcessMgr as the template selector.
		case PTUtility.id_CR_BASE_TEMPLATES: { // CR_BASE_TEMPLATES
			CrProcessMgr crProcessMgr = new CrProcessMgr();
			String template = (String) getLocalParam("CR_BASE_TEMPLATES");
			buf.append(crProcessMgr.GetCRBaseTemplates(template, errorBuffer));
			crProcessMgr = null;
			break;
		}

		case PTUtility.id_ETC_DIRECTORY_FILES: { // ETC_DIRECTORY_FILES
			// Load files from etc directory
			ListboxMgr listboxMgr = new ListboxMgr();
			buf.append(listboxMgr.getEtcFiles(errorBuffer));
			listboxMgr = null;
			break;
		}

		// Steps run in a fixed order: require a file name, confine it to the process directory,
		// create a default lifecycle file if it is absent, and only then load it. Moving creation
		// before the confinement check would let a crafted name write a file outside that
		// directory.
		case PTUtility.id_CR_PROCESS_DATA: { // CR_PROCESS_DATA
			CrProcessMgr crProcessMgr = new CrProcessMgr();
			// CR_PROCESS_XML
			String process_xml = (String) getGlobalParam("CR_PROCESS_XML");
			// A null or empty CR_PROCESS_XML fails with message java0380 and a general error.
			if (process_xml == null || process_xml.length() == 0) {
				log.info("PTAdmin: CR_PROCESS_DATA: Invalid Lifecycle XML File");
				errorBuffer.appendMessage(PTUtility.getSystemData().getResourceString("java0380"));
				errorBuffer.setGeneralError();
				return null;
			}

			// is this a new lifecycle? Create a default one.
			String path = PTUtility.getCRProcessDir() + process_xml;
			// The requested name is appended to the process directory and then checked with
			// isInsideDirectory. A name such as ../other.xml canonicalises to a file outside the
			// directory and is rejected with java0380. An IOException during canonicalisation is
			// also treated as outside.
			boolean insideProcessDir;
			try {
				insideProcessDir = isInsideDirectory(PTUtility.getCRProcessDir(), path);
			} catch (IOException e) {
				insideProcessDir = false;
			}
			if (!insideProcessDir) {
				log.info("PTAdmin: CR_PROCESS_DATA: Invalid Lifecycle XML File");
				errorBuffer.appendMessage(PTUtility.getSystemData().getResourceString("java0380"));
				errorBuffer.setGeneralError();
				return null;
			}
			// A missing file is treated as a new lifecycle. The template from getNewCRProcess is
			// written in UTF-8. If writing fails, java0381 is set and null is returned.
			if (!new File(path).exists()) {
				try {
					OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
					out.write(crProcessMgr.getNewCRProcess());
					out.close();
					out = null;
				} catch (Exception e) {
					log.info("PTAdmin: CR_PROCESS_DATA: Could not Create Lifecycle XML File: " + e.getMessage());
					errorBuffer.setGeneralError(PTUtility.getSystemData().getResourceString("java0381"));
					return null;
				}
			}

			buf.append(crProcessMgr.GetCRProcessData(process_xml, errorBuffer));
			crProcessMgr = null;
			break;
		}

		// Handles two paths. When ADHOC_REL_REPORT is present, report data is built for the active
		// user from other global parameters, and the inner break leaves the switch without opening
		// any named report. Otherwise the CS_REPORT_XML report is opened. Any exception on either
		// path sets java0382 and returns null.
		case PTUtility.id_CS_REPORT_DATA: { // CS_REPORT_DATA
			try {
				ReportMgr reportMgr = new ReportMgr();

				String report = (String) getGlobalParam("CS_REPORT_XML");
				UserInfo userInfo;
				if (getLocalParam("ADHOC_REL_REPORT") != null) {
					String token = (String) getGlobalParam("token");
					userInfo = new CcmApi().GetActiveUserInfo(token);
					String adhocRelReport = (String) getLocalParam("ADHOC_REL_REPORT");
					// The value HOMEPAGE renders the named home-page relationship report, but only
					// when isAdhocRelRpt parses as true. In every other case nothing is appended.
					// Any other ADHOC_REL_REPORT value uses the FORMAT and SHARED global
					// parameters.
					if (adhocRelReport.equals("HOMEPAGE")) {
						String homePageName = (String) getGlobalParam("homePageName");
						String homePageReportName = (String) getGlobalParam("homePageReportName");
						String isAdminDefined = (String) getGlobalParam("isAdminDefined");
						String isAdhocRelRpt = (String) getGlobalParam("isAdhocRelRpt");
						if (isAdhocRelRpt != null && Boolean.parseBoolean(isAdhocRelRpt)) {
							buf.append(reportMgr.getCSReportDataForHomePageRelReport(userInfo, homePageName,
									Boolean.parseBoolean(isAdminDefined), homePageReportName, errorBuffer));
						}
					} else {
						String[] param = { "FORMAT", "SHARED" };
						String format = (String) getGlobalParam(param[0]);
						boolean share = Boolean.parseBoolean((String) getGlobalParam(param[1]));
						buf.append(reportMgr.getCSReportDataForAdhocRelFormat(userInfo, format, share, errorBuffer));
					}
					break;
				}

				// With no report name given, DbUtils supplies the next report name, so an empty
				// request opens a fresh report.
				if (null == report || report.length() == 0) {
					report = DbUtils.GetNextReportName();
				}

				buf.append(reportMgr.GetCSReportData(report, errorBuffer, false));
				reportMgr = null;
				break;
			} catch (Exception e) {
				errorBuffer.setGeneralError(PTUtility.getSystemData().getResourceString("java0382"));
				log.error("Failed to Open Report XML File", e);
				return null;
			}
		}

		// Always uses a newly generated report name. A failure logs CRCHG0815E and returns null
		// with a fixed message.
		case PTUtility.id_CS_REPORT_NEW: { // CS_REPORT_NEW
			try {
				ReportMgr reportMgr = new ReportMgr();
				String reportName = DbUtils.GetNextReportName();
				buf.append(reportMgr.GetCSReportData(reportName, errorBuffer, false));
				reportMgr = null;
				break;
			} catch (Exception e) {
				errorBuffer.setGeneralError("Failed to Create New Report XML File");
				log.error("CRCHG0815E Failed to create new report XML file.", e);
				return null;
			}
		}

		case PTUtility.id_DATABASE_DATA: { // DATABASE_DATA
			buf.append(getDatabaseData());
			break;
		}

		// Answers which preset format is in use, 1 to 8, or 0 for custom. A preset counts only
		// when the submit, show, report and query formats all equal it and the API format is LONG.
		// For example, if all four are yyyy-MM-dd HH:mm:ss the reply is 7, but one differing query
		// format gives 0. The eight patterns are distinct strings, so at most one can match.
		case PTUtility.id_CURRENT_DATE_FORMAT: // CURRENT_DATE_FORMAT
		{
			if (checkAllDateFormats("MM/dd/yyyy H:mm:ss")) {
				buf.append("1");
			} else if (checkAllDateFormats("MM/dd/yyyy h:mm:ss a")) {
				buf.append("2");
			} else if (checkAllDateFormats("yyyy/MM/dd H:mm:ss")) {
				buf.append("3");
			} else if (checkAllDateFormats("yyyy/MM/dd h:mm:ss a")) {
				buf.append("4");
			} else if (checkAllDateFormats("dd/MM/yyyy H:mm:ss")) {
				buf.append("5");
			} else if (checkAllDateFormats("dd.MM.yyyy H:mm:ss")) {
				buf.append("6");
			} else if (checkAllDateFormats("yyyy-MM-dd HH:mm:ss")) {
				buf.append("7");
			} else if (checkAllDateFormats("yyyy-MM-dd'T'HH:mm:ssZ")) {
				buf.append("8");
			} else {
				buf.append("0"); // User is using custom formats
			}
			break;
		}
		case PTUtility.id_SUBMIT_DATE_FORMAT: { // SUBMIT_DATE_FORMAT
			// The format is passed through PTUtility.escape16 and wrapped in unescape, so quotes
			// or other special characters in it cannot break the generated JavaScript string. The
			// other date-format branches below work the same way.
			buf.append("var SubmitDateFormat = unescape('" + PTUtility.escape16(PTUtility.getSystemData().GetSubmitDateFormat()) + "');");
			break;
		}

		case PTUtility.id_QUERY_DATE_FORMAT: { // QUERY_DATE_FORMAT
			buf.append("var QueryDateFormat = unescape('" + PTUtility.escape16(PTUtility.getSystemData().GetQueryDateFormat()) + "');");
			break;
		}

		case PTUtility.id_REPORT_DATE_FORMAT: { // REPORT_DATE_FORMAT
			buf.append("var ReportDateFormat = unescape('" + PTUtility.escape16(PTUtility.getSystemData().GetReportsFormat()) + "');");
			break;
		}

		case PTUtility.id_SHOW_DATE_FORMAT: { // SHOW_DATE_FORMAT
			buf.append("var ShowDateFormat = unescape('" + PTUtility.escape16(PTUtility.getSystemData().GetShowDateFormat()) + "');");
			break;
		}

		case PTUtility.id_DEFAULT_DATABASE: { // DEFAULT_DATABASE
			String db = PTUtility.getSystemData().GetDefaultDatabase();
			buf.append("var default_database = unescape('" + PTUtility.escape16(db) + "');" + PTUtility.Line_Separator);
			db = null;
			break;
		}

		// servletPath is never null here, because getControlType only chooses this id when
		// SERVLET_PATH is present. Both TRAPEZE_PATH and PTSCRIPTS_PATH return getTrapeze. An
		// unknown value yields an empty reply rather than an error.
		case PTUtility.id_SERVLET_PATH: { // SERVLET_PATH
			String servletPath = (String) getLocalParam("SERVLET_PATH");
			if (servletPath.equals(PTWEB_SERVLET)) {
				buf.append(PTUtility.getPTweb());
			} else if (servletPath.equals(PTACTION_SERVLET)) {
				buf.append(PTUtility.getPTaction());
			} else if (servletPath.equals(PTADMINACTION_SERVLET)) {
				buf.append(PTUtility.getPTAdminAction());
			} else if (servletPath.equals(RELATIONSHIP_IMAGES_PATH)) {
				buf.append(PTUtility.getRelationshipImages());
			} else if (servletPath.equals(PTIMAGES_PATH)) {
				buf.append(PTUtility.getPTImages());
			} else if (servletPath.equals(IMAGES_PATH)) {
				buf.append(PTUtility.getImages());
			} else if (servletPath.equals(TRAPEZE_PATH)) {
				buf.append(PTUtility.getTrapeze());
			} else if (servletPath.equals(CHANGE_HELP_SERVER_URL)) {
				buf.append(PTUtility.getSystemData().getHelpServerURL());
			} else if (servletPath.equals(CHANGE_HELP_SERVER_BASEURL)) {
				buf.append(PTUtility.getSystemData().getHelpServerBaseURL());
			} else if (servletPath.equals(BASE_PATH)) {
				buf.append(PTUtility.getUrlVir());
			} else if (servletPath.equals(PTUPDATE_SERVLET)) {
				buf.append(PTUtility.getWsUpdate());
			} else if (servletPath.equals(PTSCRIPTS_PATH)) {
				buf.append(PTUtility.getTrapeze());
			} else if (servletPath.equals(JS_PATH)) {
				buf.append(PTUtility.getJsUrl());
			} else {
				buf.append("");
			}
			break;
		}

		case PTUtility.id_SERVER_CONFIG_DATA: { // SERVER_CONFIG_DATA
			buf.append(getServerConfigData());
			break;
		}
		case PTUtility.id_SERVER_PROPERTY: { // SERVER_PROPERTY
			buf.append(getServerProperty());
			break;
		}

		case PTUtility.id_BUILD_NUMBER: { // BUILD_NUMBER
			buf.append(PTUtility.getBuildNumber());
			break;
		}
		case PTUtility.id_LISTBOX_DEFAULT_VALUE: { // LISTBOX_DEFAULT_VALUE
			// The configured default is placed inside double quotes as is, without escape16.
			buf.append("var default_listbox_value = \"" + PTUtility.getSystemData().GetListboxDefault() + "\";");
			break;
		}
		case PTUtility.id_ADMIN_WINDOW_OPTIONS: { // ADMIN_WINDOW_OPTIONS
			buf.append(PTUtility.getSystemData().GetAdminWindowOptions());
			break;
		}
		case PTUtility.id_USER_WINDOW_OPTIONS: { // USER_WINDOW_OPTIONS
			buf.append(PTUtility.getSystemData().GetUserWindowOptions());
			break;
		}
		case PTUtility.id_REPORT_WINDOW_OPTIONS: { // REPORT_WINDOW_OPTIONS
			buf.append(PTUtility.getSystemData().GetReportWindowOptions());
			break;
		}
		case PTUtility.id_UTILITY_WINDOW_OPTIONS: { // UTILITY_WINDOW_OPTIONS
			buf.append(PTUtility.getSystemData().GetUtilityWindowOptions());
			break;
		}
		case PTUtility.id_UTILITY_SMALL_WINDOW_OPTIONS: { // UTILITY_SMALL_WINDOW_OPTIONS
			buf.append(PTUtility.getSystemData().GetUtilitySmallWindowOptions());
			break;
		}
		case PTUtility.id_FILE_DOWNLOAD_WINDOW_OPTIONS: { // FILE_DOWNLOAD_WINDOW_OPTIONS
			buf.append(PTUtility.getSystemData().GetFileDownloadWindowOptions());
			break;
		}
		case PTUtility.id_CONTENT_TYPE_CHARSET: { // CONTENT_TYPE_CHARSET
			// Always UTF-8, whatever the request carries.
			buf.append("UTF-8");
			break;
		}
		// Finds a MIME type from a file name. When CCM_REPORT is present, the name is the CCM_FILE
		// global parameter. Otherwise MIME_TYPE names a context-data attribute whose value is the
		// file name. A missing or empty name appends java0386 and returns null; no general error
		// is set at this point.
		case PTUtility.id_MIME_TYPE: { // MIME_TYPE
			String attribute = (String) getLocalParam("MIME_TYPE");
			String targetAttribute = null;

			// return mime type for file
			String ccmReportNameParam = (String) getLocalParam("CCM_REPORT");
			if (ccmReportNameParam != null) {
				targetAttribute = (String) getGlobalParam("CCM_FILE");
			} else {
				FormAttribute fAttr = null;
				if (contextData != null)
					fAttr = contextData.getContextDataAttribute(attribute);
				if (fAttr != null) {
					if (StringUtils.valueIsEmty(fAttr.getValue()))
						targetAttribute = null;
					else
						targetAttribute = fAttr.getValue();
				}
			}

			if (targetAttribute == null || targetAttribute.length() == 0) {
				log.info("PTAdmin: " + attribute + " does not exist in call for MIME_TYPE.");
				errorBuffer.appendMessage(PTUtility.getSystemData().getResourceString("java0386"));
				return null;
			}
			String extension = null;

			int i;
			// The extension is taken after the last dot, then a trailing -suffix is cut off. For
			// example, notes.txt-3 gives txt, report.pdf gives pdf, and a name with no dot leaves
			// the extension null before GetMimeType is called.
			if ((i = targetAttribute.lastIndexOf(".")) >= 0) {
				try {
					extension = targetAttribute.substring(i + 1, targetAttribute.length());

					// strip a trailing version suffix (file.ext-n)
					if ((i = extension.lastIndexOf("-")) >= 0) {
						extension = extension.substring(0, i);
					}
				} catch (Exception e) {
					extension = null;
				}
			}

			buf.append(PTUtility.getSystemData().GetMimeType(extension, false, ""));
			extension = null;
			break;
		}

		// Returns the byte length of CCM_FILE within the user's work-files directory. A missing
		// CCM_FILE sets a report error and returns null. A name that resolves outside that
		// directory, or a file that does not exist, yields 0, so nothing outside the directory is
		// ever measured.
		case PTUtility.id_REPORT_SIZE: { // REPORT_SIZE
			String report = (String) getGlobalParam("CCM_FILE");

			if (report == null) {
				log.info("Required parameter: CCM_FILE was not passed in the request.");
				errorBuffer.setReportError("Missing required parameter.");
				return null;
			}

			String user = (String) getGlobalParam("user");
			String wsFileDir = PTUtility.getWsfilesDir(user);

			String fileName = wsFileDir + report;
			File reportFile = new File(fileName);

			boolean insideFileDir;
			try {
				insideFileDir = isInsideDirectory(wsFileDir, fileName);
			} catch (IOException e) {
				insideFileDir = false;
			}

			if (insideFileDir && reportFile.exists()) {
				buf.append(reportFile.length());
			} else {
				buf.append("0");
			}

			break;
		}

		case PTUtility.id_SESSION_INFORMATION: { // SESSION_INFORMATION
			String encoding = (String) getLocalParam("REPORT_ENCODING");
			CcmApi api = new CcmApi();
			String session = api.SessionInformation();
			// Both the session text here and the log lines below are encoded with REPORT_ENCODING
			// through StringUtils.encodeString before being returned.
			buf.append(StringUtils.encodeString(session, encoding));
			break;
		}

		case PTUtility.id_IS_DEBUG: { // IS_DEBUG
			buf.append(log.isDebugEnabled());
			break;
		}

		// A positive ALL_USERS_THRESHOLD turns the show-all box off. For example, 50 gives
		// UNCHECKED. A missing, zero, negative or non-numeric value leaves CHECKED.
		case PTUtility.id_TOGGLE_FILTER_ENABLED: { // TOGGLE_FILTER_ENABLED
			String showAll = "CHECKED";
			String filterThreshold = PTUtility.getSystemData().getSystemValue("ALL_USERS_THRESHOLD");
			if (filterThreshold != null) {
				try {
					if (Integer.parseInt(filterThreshold) > 0) {
						showAll = "UNCHECKED";
					}
				} catch (Exception e) {
				}
			}
			buf.append(showAll);
			break;
		}

		case PTUtility.id_GET_LAST_LOG_LINES: { // GET_LAST_LOG_LINES
			String numLines = (String) getLocalParam("GET_LAST_LOG_LINES");
			String lines = null;
			try {
				// A non-numeric line count falls back to 500 lines. For example, 100 returns 100
				// lines and all returns 500. numLines cannot be null here, because this id is only
				// chosen when the parameter is present.
				lines = PTUtility.readLogTail(Integer.valueOf(numLines));
			} catch (NumberFormatException e) {
				lines = PTUtility.readLogTail(500);
			}
			String encoding = (String) getLocalParam("REPORT_ENCODING");
			buf.append(StringUtils.encodeString(lines, encoding));
			break;
		}

		case PTUtility.id_RELEASE: { // RELEASE
			buf.append(PTUtility.getRelease());
			break;
		}

		// Fills a JavaScript array, named by getJSIdentifier("values"), with release purposes or
		// baselines depending on dependent_attr. Problems are reported through the
		// ACTION_STATUS_VALUE and ERROR_STATE global parameters, not through errorBuffer, so the
		// declared array is still returned. Any other dependent_attr value produces only the empty
		// array.
		case PTUtility.id_CM_REPORTING_DEPENDENCIES: { // CM_REPORTING_DEPENDENCIES
			String release = (String) getGlobalParam("RELEASE");
			String dependentAttr = (String) getGlobalParam("dependent_attr");
			String jsIdentifier = getJSIdentifier("values");

			try {
				String token = (String) getGlobalParam("token");
				UserInfo userInfo = new CcmApi().GetActiveUserInfo(token);
				DatabaseAccess dbAccess = DatabaseAccessFactory.getDatabaseAccess(userInfo.getContextDatabase(),
						errorBuffer);
				buf.append("var " + jsIdentifier + " = new Array();" + PTUtility.Line_Separator);

				if (dependentAttr.equalsIgnoreCase("purpose")) {
					List purposes = dbAccess.getPrepPurposes(userInfo, release);
					// An empty result is a user-facing error: status false plus message java0605
					// for purposes, or java0606 for baselines. Both messages are filled with the
					// release.
					if (purposes.size() == 0) {
						addGlobalParam("ACTION_STATUS_VALUE", "false");
						addGlobalParam("ERROR_STATE", PTUtility.getSystemData().getResourceString("java0605", release));
						break;
					}

					for (int i = 0; i < purposes.size(); i++) {
						buf.append(jsIdentifier + "[" + i + "] = unescape(\"" + PTUtility.escape16((String) purposes.get(i)) + "\");"
								+ PTUtility.Line_Separator);
					}
				} else if (dependentAttr.equalsIgnoreCase("build")) {
					List baselines = dbAccess.getBaselinesForRelease(userInfo, release);
					if (baselines.size() == 0) {
						addGlobalParam("ACTION_STATUS_VALUE", "false");
						addGlobalParam("ERROR_STATE", PTUtility.getSystemData().getResourceString("java0606", release));
						break;
					}

					// Each baseline becomes an object with fullname and displayname. The display
					// name joins build, name, purpose and creation time with " - ", and the build
					// part is left out when it is null. For example, build B1, name rel1 and
					// purpose Integration give "B1 - rel1 - Integration - " followed by the
					// formatted time.
					for (int i = 0; i < baselines.size(); i++) {
						buf.append(jsIdentifier + "[" + i + "] = new Object();" + PTUtility.Line_Separator);
						Map props = (Map) baselines.get(i);
						buf.append(jsIdentifier + "[" + i + "].fullname = unescape(\"" + PTUtility.escape16((String) props.get("name")) + "\");"
								+ PTUtility.Line_Separator);
						buf.append(jsIdentifier + "[" + i + "].displayname = unescape(\"");
						if (props.get("build") != null)
							buf.append(PTUtility.escape16((String) props.get("build")) + " - ");
						buf.append(PTUtility.escape16((String) props.get("name")) + " - ");
						buf.append(PTUtility.escape16((String) props.get("purpose")) + " - ");
						// The creation time is formatted with the configured query date format.
						// The formatter is rebuilt for every row.
						CsDateFormat dateFormat = new CsDateFormat(PTUtility.getSystemData().GetQueryDateFormat());
						buf.append(dateFormat.format((Date) props.get("create_time")) + "\");");
						buf.append(PTUtility.Line_Separator);
					}
				}
			} catch (Exception e) {
				log.error("Failed to retrieve query objects for attribute '" + dependentAttr + "'. " + e.getMessage());
				addGlobalParam("ACTION_STATUS_VALUE", "false");
				// ServerTooOldException keeps its own message. Otherwise the message depends on
				// the attribute: resource cre for purposes and java0603 for builds. Any other
				// attribute gets no ERROR_STATE at all.
				if (e instanceof ServerTooOldException) {
					// keep the exception's own message for the user
					addGlobalParam("ERROR_STATE", e.getMessage());
				} else if (dependentAttr.equalsIgnoreCase("purpose")) {
					addGlobalParam("ERROR_STATE", PTUtility.getSystemData().getResourceString("cre"));
				} else if (dependentAttr.equalsIgnoreCase("build")) {
					addGlobalParam("ERROR_STATE", PTUtility.getSystemData().getResourceString("java0603"));
				}
				break;
			}

			break;
		}

		case PTUtility.id_LDAP_SEARCHBASE: { // LDAP_SEARCHBASE
			buf.append("ou=people,dc=company,dc=example");
			break;
		}

		case PTUtility.id_LDAP_UNIQUE_ID: { // LDAP_UNIQUE_ID
			buf.append("tdsSYNERGYUserName");
			break;
		}

		case PTUtility.id_ATTRIBUTE_DATA: { // ATTRIBUTE_DATA
			buf.append(getAttributeData());
			break;
		}

		case PTUtility.id_USER_SCOPE_OPTIONS: { // USER_SCOPE_OPTIONS
			String selected = (String) getLocalParam("USER_SCOPE_OPTIONS");
			buf.append(getUserScopeOptions(selected));
			break;
		}

		case PTUtility.id_USER_SCOPE_ALL_VALUE: { // USER_SCOPE_ALL_VALUE
			buf.append("var user_all_value = \"" + PTUtility.getSystemData().GetUserScopeAllValue() + "\";");
			break;
		}

		case PTUtility.id_USER_SCOPE_OTHER_VALUE: { // USER_SCOPE_OTHER_VALUE
			buf.append("var user_other_value = \"" + PTUtility.getSystemData().GetUserScopeOtherValue() + "\";");
			break;
		}

		// The system setting alone decides unless project security is on. In that case the user
		// must also have access in their context database. Any failure renders false.
		case PTUtility.id_SUPPORT_TASKS: { // SUPPORT_TASKS
			String token = (String) getGlobalParam("token");
			boolean supportTasks = PTUtility.getSystemData().SupportTasks();
			try {
				if (PTUtility.getSystemData().isProjectSecurityEnabled()) {
					UserInfo userInfo = new CcmApi().GetUserInfo(token);
					supportTasks = PTUtility.getSystemData().SupportTasks()
							&& ProjectsUtils.hasSynergyAccess(userInfo.getUser(), userInfo.getContextDatabase());
				}
				buf.append("var SupportTasks = " + Boolean.toString(supportTasks) + ";");
			} catch (Exception e) {
				log.error("PTAdmin: SUPPORT_TASKS: Failed to check project access.", e);
				buf.append("var SupportTasks = false;");
			}
			break;
		}

		// The CR state comes from the crstatus context attribute. If that attribute is absent, it
		// is the part of TEMPLATE_NAME before the first "2"; for example, entered2resolved gives
		// entered. This local contextData is read directly from the global parameter, so an empty
		// ContextData is not turned into null here, unlike the field.
		case PTUtility.id_CAN_CREATE_TASKS: { // CAN_CREATE_TASKS
			boolean canCreateTasks = false;
			String crstatus = null;
			ContextData contextData = (ContextData) getGlobalParam("CONTEXT_DATA");
			if (contextData != null) {
				FormAttribute fAttr = contextData.getContextDataAttribute("crstatus");
				if (fAttr != null)
					crstatus = fAttr.getValue();
				else
					crstatus = ((String) getGlobalParams().get("TEMPLATE_NAME")).split("2")[0];
			}
			// With no known state the answer is false. ProcessException and CcmApiException also
			// give false, but other runtime exceptions are not caught here.
			if (crstatus != null && !crstatus.equals("")) {
				try {
					canCreateTasks = ServiceLocator.processService().getProcess().getStateDef(crstatus).canAssociateTasks();
					if (PTUtility.getSystemData().isProjectSecurityEnabled()) {
						String token = (String) getGlobalParam("token");
						UserInfo userInfo = new CcmApi().GetUserInfo(token);
						canCreateTasks = canCreateTasks
								&& ProjectsUtils.hasSynergyAccess(userInfo.getUser(), userInfo.getContextDatabase());
					}
				} catch (ProcessException e) {
					canCreateTasks = false;
				} catch (CcmApiException e) {
					canCreateTasks = false;
				}
			}
			buf.append("var canCreateTasks = " + canCreateTasks + ";");
			break;
		}

		case PTUtility.id_IS_PROJECT_EDITOR_OR_ADMIN: { // IS_PROJECT_EDITOR_OR_ADMIN
			String token = (String) getGlobalParam("token");
			boolean isProjectEditorOrAdmin = false;
			// Without a token, or when the project lookup throws, the answer stays false.
			if (token != null) {
				try {
					UserInfo userInfo = new CcmApi().GetUserInfo(token);
					isProjectEditorOrAdmin = ServiceLocator.projectService().isEditorOrAdminForAnyProject(userInfo);
				} catch (Exception e) {
				}
			}
			buf.append(isProjectEditorOrAdmin);
			break;
		}

		case PTUtility.id_AVAILABLE_TRIGGERS: { // AVAILABLE_TRIGGERS
			String javascript = (String) getLocalParam("AVAILABLE_TRIGGERS");
			buf.append(new TriggerMgr().generateTriggerJavaScript(javascript));
			break;
		}

		case PTUtility.id_SYSTEM_ROLES: { // SYSTEM_ROLES
			buf.append(getLoginRolesAsOptions());
			break;
		}

		// Lists SOURCE_ATTRIBUTES entries whose web type is CCM_RELATION, skipping the NONE
		// placeholder and unknown attributes. relationLineCount advances only for emitted entries,
		// so the array has no gaps even when other attributes are skipped.
		case PTUtility.id_CCM_RELATION_ATTRIBUTES: { // CCM_RELATION_ATTRIBUTES
			ConfigEntry srcAttrs = PTUtility.getSystemData().GetValueListBoxEntry("SOURCE_ATTRIBUTES");
			buf.append("var RELATION_ATTRIBUTES = new Array();" + PTUtility.Line_Separator);
			int relationLineCount = 0;
			for (int i = 0, n = srcAttrs.SizeValues(); i < n; i++) {

				String attributeName = srcAttrs.GetValuebyIndex(i);
				if (attributeName.equals("NONE")) {
					continue;
				}

				// Get the entry for this attribute.
				AttributeEntry attrEntry = PTUtility.getSystemData().getAttributeEntry(attributeName);
				// Check if attribute is a CCM_RELATION
				if (attrEntry != null && attrEntry.webTypeEquals("CCM_RELATION")) {
					buf.append("RELATION_ATTRIBUTES[" + Integer.toString(relationLineCount) + "] = new Object();" + PTUtility.Line_Separator);
					buf.append("RELATION_ATTRIBUTES[" + Integer.toString(relationLineCount) + "].name  = \"" + attrEntry.getName() + "\";" + PTUtility.Line_Separator);
					String attrAlias = attrEntry.getAlias(null);
					// Double quotes in the alias are backslash-escaped so the double-quoted
					// JavaScript string stays intact. For example, My "rel" becomes My \"rel\".
					// The displayed alias is followed by the attribute name in parentheses.
					if (attrAlias.contains("\""))
						attrAlias = attrAlias.replaceAll("\"", "\\\\\"");
					buf.append("RELATION_ATTRIBUTES[" + Integer.toString(relationLineCount) + "].alias = \"" + attrAlias + " (" + attrEntry.getName() + ")\";" + PTUtility.Line_Separator);
					relationLineCount++;
				}
			} // Src attributes loop
			break;
		}

		case PTUtility.id_SEARCH_INDEX_TIMER: { // SEARCH_INDEX_TIMER
			// Converts the timer from milliseconds to whole minutes with integer division. For
			// example, 900000 gives 15 and 119999 gives 1.
			buf.append(Integer.toString((int) (PTUtility.getSystemData().GetSearchIndexTimer() / 1000L / 60L)));
			break;
		}

		// SEARCH_INDEX_DISABLED and SEARCH_INDEX_ENABLED return opposite CHECKED markers for the
		// same indexing flag, so one of a pair of radio buttons is selected.
		case PTUtility.id_SEARCH_INDEX_DISABLED: { // SEARCH_INDEX_DISABLED
			if (!PTUtility.getSessionTable().getSearchMgr().isIndexingEnabled()) {
				buf.append("CHECKED");
			} else {
				buf.append("");
			}
			break;
		}

		case PTUtility.id_SEARCH_INDEX_ENABLED: { // SEARCH_INDEX_ENABLED
			if (PTUtility.getSessionTable().getSearchMgr().isIndexingEnabled()) {
				buf.append("CHECKED");
			} else {
				buf.append("");
			}
			break;
		}

		case PTUtility.id_UsernameFormat: { // USERNAME_FORMAT
			buf.append("var username_format = unescape('" + PTUtility.escape16(PTUtility.getSystemData().getUserNameFormat()) + "');");
			break;
		}

		case PTUtility.id_USER_NAME_FORMAT: { // USER_NAME_FORMAT
			// Same setting as USERNAME_FORMAT above, but quoted with StringUtils.valueToJSString
			// instead of escape16 and unescape.
			buf.append("var user_name_format = " + StringUtils.valueToJSString(PTUtility.getSystemData().getUserNameFormat()) + ";");
			break;
		}

		case PTUtility.id_USER_REPORT_EXPIRATION_DATE: { // USER_REPORT_EXPIRATION_DATE
			// Converts the save limit from milliseconds to whole days, truncated. For example,
			// 259200000 gives 3.
			int expirationDate = (int) (PTUtility.getSystemData().GetReportSaveLimit() / 1000L / 60L / 60L / 24L);
			buf.append(Integer.toString(expirationDate));
			break;
		}

		case PTUtility.id_USER_SAVED_REPORTS: { // USER_SAVED_REPORTS
			buf.append(getSavedReports(errorBuffer));
			break;
		}

		case PTUtility.id_USER_PROFILE_VALUE: { // USER_PROFILE_VALUE
			buf.append(getUserProfileValue(errorBuffer));
			// Clearing a fatal state keeps the check after the switch from throwing away the
			// profile value that was just rendered.
			if (errorBuffer.isFatalError()) {
				errorBuffer.ClearError();
			}
			break;
		}

		// A failure to load users sets java0379. The fatal check after the switch then decides
		// whether any partial output is discarded.
		case PTUtility.id_TRANSITION_USER_LIST: { // TRANSITION_USER_LIST
			String token = (String) getGlobalParam("token");
			try {
				buf.append(new UserMgr().transitionUserDataJS(token));
			} catch (Exception e) {
				errorBuffer.setGeneralError(PTUtility.getSystemData().getResourceString("java0379"));
				log.error("PTAdmin: TRANSITION_USER_LIST: Failed to load users.", e);
			}
			break;
		}

		case PTUtility.id_JavaApplet: { // JAVA_APPLET_ENABLED
			buf.append("var java_applet_enabled = " + PTUtility.getSystemData().getCSJavaAppletEnabled() + ";");
			break;
		}

		case PTUtility.id_DCM_DELIMETER: { // DCM_DELIMETER
			String token = (String) getGlobalParam("token");
			StringBuilder script = new StringBuilder();
			String delimiter = DbUtils.GetDCMDelimiter(token);
			script.append("var dcm_delimeter = unescape(\"");
			script.append(PTUtility.escape16(delimiter));
			script.append("\");");
			buf.append(script.toString());
			break;
		}
		case PTUtility.id_DATABASE_ALIAS: { // DATABASE_ALIAS
			try {
				String token = (String) getGlobalParam("token");
				UserInfo userInfo = new CcmApi().GetActiveUserInfo(token);
				// The alias of the active user's database. Any failure gives an empty reply.
				buf.append(PTUtility.getSystemData().getCcmDatabase(userInfo.getDatabase()).getAlias());
			} catch (Exception e) {
				buf.append("");
			}

			break;
		}
		case PTUtility.id_DATABASE_INTEGRATION_ENABLED: { // DATABASE_INTEGRATION_ENABLED
			buf.append("var database_integration_enabled = " + CmIntegration.instance().status().isEnabled() + ";");
			break;
		}
		case PTUtility.id_LIFECYCLE_INTEGRATION_STATUS: { // LIFECYCLE_INTEGRATION_STATUS
			// Renders 0 when no lifecycle is loaded, 1 when one is loaded but integration is
			// inactive, and 2 when it is loaded and integration is active.
			buf.append("var lifecycle_integration_status = ");
			if( PTUtility.getCRProcessSecurity().isCRProcessLoaded() ) {
				if( PTUtility.getCRProcessSecurity().getIntegrationActive() ) {
					buf.append("2;");
				} else {
					buf.append("1;");
				}
			} else {
				buf.append("0;");
			}
			break;
		}

		case PTUtility.id_FORMAT_AUDIT_DATE: { // FORMAT_AUDIT_DATE
			try {
				String tsDate = (String) getLocalParam("AUDIT_DATE");
				// Parses an audit timestamp in the fixed ISO form with a literal Z and re-formats
				// it in the configured query format. A missing or unparsable value is only logged,
				// leaving the reply empty.
				CsDateFormat tsFormat = new CsDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				Date date = tsFormat.parse(tsDate);

				CsDateFormat queryFormat = new CsDateFormat(PTUtility.getSystemData().GetQueryDateFormat());
				buf.append(queryFormat.format(date));
			} catch (Exception e) {
				log.error("PTAdmin:id_FORMAT_AUDIT_DATE: " + e.getMessage());
			}
			break;
		}
		case PTUtility.id_FORMAT_AUDIT_DETAIL: { // FORMAT_AUDIT_DETAIL
			String text = (String) getLocalParam("AUDIT_DETAIL");
			// Line separators become <BR/> before unescape16 is applied, so multi-line audit
			// details display as HTML lines.
			text = text.replace(PTUtility.Line_Separator, "<BR/>");
			buf.append(PTUtility.unescape16(text));
			break;
		}

		case PTUtility.id_AUDIT_ENABLED: { // AUDIT_ENABLED
			StringBuilder script = new StringBuilder();
			script.append("var isAuditEnabled = ");
			script.append(String.valueOf(PTUtility.getSystemData().adminAuditEnabled()));
			script.append(";");
			buf.append(script.toString());
			break;
		}

		case PTUtility.id_SMTP_SERVER: { // SMTP_SERVER
			buf.append("var smtpServer = \"" + PTUtility.getSystemData().getSMTPServer() + "\";");
			break;
		}

		case PTUtility.id_FROM_EMAIL_ADDRESS: { // FROM_EMAIL_ADDRESS
			buf.append("var fromEmailAddress = \"" + PTUtility.getSystemData().getFromEmailAddr() + "\";");
			break;
		}

		case PTUtility.id_DEFAULT_HOME_PAGES_INSTALL_ENABLED: { // DEFAULT_HOME_PAGES_INSTALL_ENABLED
			// Reports whether the predefined reports still need installing or upgrading.
			buf.append(new InstallPredefinedReports().needsUpgrade());
			break;
		}

		// Reached when getControlType found no known key, which returns -1, or when it chose an id
		// with no case here. Both give java0385 and a general error.
		case -1:
		default: {
			log.info("PTAdmin: Invalid Action");
			errorBuffer.appendMessage(PTUtility.getSystemData().getResourceString("java0385"));
			errorBuffer.setGeneralError();
			return null;
		}

		} // end switch

		// Any branch that left the buffer fatal has its output discarded, and java0386 is
		// appended.
		if (errorBuffer.isFatalError()) {
			errorBuffer.appendMessage(PTUtility.getSystemData().getResourceString("java0386"));
			errorBuffer.setGeneralError();
			return null;
		}

		return buf.toString();
	}

	/**
	 * Only presence is tested, and the first matching key in this order wins. For example, a
	 * request carrying both SERVLET_PATH and MIME_TYPE is treated as SERVLET_PATH. New keys placed
	 * earlier in the chain can shadow later ones.
	 */
	private int getControlType() {

		if (getLocalParam("SERVLET_PATH") != null) {
			return PTUtility.id_SERVLET_PATH;

		} else if (getLocalParam("USER_PROFILE_VALUE") != null) {
			return PTUtility.id_USER_PROFILE_VALUE;

		} else if (getLocalParam("REPORT_DATE_FORMAT") != null) {
			return PTUtility.id_REPORT_DATE_FORMAT;

		} else if (getLocalParam("SHOW_DATE_FORMAT") != null) {
			return PTUtility.id_SHOW_DATE_FORMAT;

		} else if (getLocalParam("QUERY_DATE_FORMAT") != null) {
			return PTUtility.id_QUERY_DATE_FORMAT;

		} else if (getLocalParam("SUBMIT_DATE_FORMAT") != null) {
			return PTUtility.id_SUBMIT_DATE_FORMAT;

		} else if (getLocalParam("CURRENT_DATE_FORMAT") != null) {
			return PTUtility.id_CURRENT_DATE_FORMAT;

		} else if (getLocalParam("JAVA_APPLET_ENABLED") != null) {
			return PTUtility.id_JavaApplet;

		} else if (getLocalParam("USERNAME_FORMAT") != null) {
			return PTUtility.id_UsernameFormat;

		} else if (getLocalParam("TRANSITION_USER_LIST") != null) {
			return PTUtility.id_TRANSITION_USER_LIST;

		} else if (getLocalParam("LISTBOX_DEFAULT_VALUE") != null) {
			return PTUtility.id_LISTBOX_DEFAULT_VALUE;

		} else if (getLocalParam("ADMIN_WINDOW_OPTIONS") != null) {
			return PTUtility.id_ADMIN_WINDOW_OPTIONS;

		} else if (getLocalParam("USER_WINDOW_OPTIONS") != null) {
			return PTUtility.id_USER_WINDOW_OPTIONS;

		} else if (getLocalParam("REPORT_WINDOW_OPTIONS") != null) {
			return PTUtility.id_REPORT_WINDOW_OPTIONS;

		} else if (getLocalParam("UTILITY_WINDOW_OPTIONS") != null) {
			return PTUtility.id_UTILITY_WINDOW_OPTIONS;

		} else if (getLocalParam("UTILITY_SMALL_WINDOW_OPTIONS") != null) {
			return PTUtility.id_UTILITY_SMALL_WINDOW_OPTIONS;

		} else if (getLocalParam("FILE_DOWNLOAD_WINDOW_OPTIONS") != null) {
			return PTUtility.id_FILE_DOWNLOAD_WINDOW_OPTIONS;

		} else if (getLocalParam("CONTENT_TYPE_CHARSET") != null) {
			return PTUtility.id_CONTENT_TYPE_CHARSET;

		} else if (getLocalParam("AVAILABLE_TRIGGERS") != null) {
			return PTUtility.id_AVAILABLE_TRIGGERS;

		} else if (getLocalParam("SUPPORT_TASKS") != null) {
			return PTUtility.id_SUPPORT_TASKS;

		} else if (getLocalParam("CAN_CREATE_TASKS") != null) {
			return PTUtility.id_CAN_CREATE_TASKS;

		} else if (getLocalParam(IS_PROJECT_EDITOR_OR_ADMIN) != null) {
			return PTUtility.id_IS_PROJECT_EDITOR_OR_ADMIN;

		} else if (getLocalParam("USER_SCOPE_OPTIONS") != null) {
			return PTUtility.id_USER_SCOPE_OPTIONS;

		} else if (getLocalParam("USER_SCOPE_ALL_VALUE") != null) {
			return PTUtility.id_USER_SCOPE_ALL_VALUE;

		} else if (getLocalParam("USER_SCOPE_OTHER_VALUE") != null) {
			return PTUtility.id_USER_SCOPE_OTHER_VALUE;

		} else if (getLocalParam("SYSTEM_ROLES") != null) {
			return PTUtility.id_SYSTEM_ROLES;

		} else if (getLocalParam("CCM_RELATION_ATTRIBUTES") != null) {
			return PTUtility.id_CCM_RELATION_ATTRIBUTES;

		} else if (getLocalParam("DATABASE_DATA") != null) {
			return PTUtility.id_DATABASE_DATA;
		} else if (getLocalParam("DCM_DELIMETER") != null) {
			return PTUtility.id_DCM_DELIMETER;
		} else if (getLocalParam("AUDIT_ENABLED") != null) {
		    return PTUtility.id_AUDIT_ENABLED;
		} else if (getLocalParam("FORMAT_AUDIT_DATE") != null) {
			return PTUtility.id_FORMAT_AUDIT_DATE;
		} else if (getLocalParam("FORMAT_AUDIT_DETAIL") != null) {
			return PTUtility.id_FORMAT_AUDIT_DETAIL;

		} else if (getLocalParam("USER_SAVED_REPORTS") != null) {
			return PTUtility.id_USER_SAVED_REPORTS;

		} else if (getLocalParam("SEARCH_INDEX_TIMER") != null) {
			return PTUtility.id_SEARCH_INDEX_TIMER;

		} else if (getLocalParam("SEARCH_INDEX_DISABLED") != null) {
			return PTUtility.id_SEARCH_INDEX_DISABLED;

		} else if (getLocalParam("TOGGLE_FILTER_ENABLED") != null) {
			return PTUtility.id_TOGGLE_FILTER_ENABLED;
		} else if (getLocalParam("DEFAULT_HOME_PAGES_INSTALL_ENABLED") != null) {
			return PTUtility.id_DEFAULT_HOME_PAGES_INSTALL_ENABLED;
		} else if (getLocalParam("DATABASE_ALIAS") != null) {
			return PTUtility.id_DATABASE_ALIAS;

		} else if (getLocalParam("SEARCH_INDEX_ENABLED") != null) {
			return PTUtility.id_SEARCH_INDEX_ENABLED;

		} else if (getLocalParam("USER_REPORT_EXPIRATION_DATE") != null) {
			return PTUtility.id_USER_REPORT_EXPIRATION_DATE;

		} else if (getLocalParam("ATTRIBUTE_DATA") != null) {
			return PTUtility.id_ATTRIBUTE_DATA;

		} else if (getLocalParam("LDAP_URL") != null) {
			return PTUtility.id_LDAP_URL;

		} else if (getLocalParam("LDAP_SEARCHBASE") != null) {
			return PTUtility.id_LDAP_SEARCHBASE;

		} else if (getLocalParam("LDAP_UNIQUE_ID") != null) {
			return PTUtility.id_LDAP_UNIQUE_ID;

		} else if (getLocalParam("USER_NAME_FORMAT") != null) {
			return PTUtility.id_USER_NAME_FORMAT;

		} else if (getLocalParam("DEFAULT_DATABASE") != null) {
			return PTUtility.id_DEFAULT_DATABASE;

		} else if (getLocalParam("CCM_ROLE_ASSIGNMENTS") != null) {
			return PTUtility.id_CCM_ROLE_ASSIGNMENTS;

		} else if (getLocalParam("CCM_ROLE_LIST") != null) {
			return PTUtility.id_CCM_ROLE_LIST;

		} else if (getLocalParam("CCM_USER_ROLE_LIST") != null) {
			return PTUtility.id_CCM_USER_ROLE_LIST;

		} else if (getLocalParam("CCM_DEBUG") != null) {
			return PTUtility.id_DEBUG;

		} else if (getLocalParam("AVAILABLE_CR_PROCESSES") != null) {
			return PTUtility.id_AVAILABLE_CR_PROCESSES;

		} else if (getLocalParam("AVAILABLE_CS_REPORTS") != null) {
			return PTUtility.id_AVAILABLE_CS_REPORTS;

		} else if (getLocalParam("CR_PROCESS_PATH") != null) {
			return PTUtility.id_CR_PROCESS_PATH;

		} else if (getLocalParam("CS_REPORT_PATH") != null) {
			return PTUtility.id_CS_REPORT_PATH;

		} else if (getLocalParam("WSCONFIG_PATH") != null) {
			return PTUtility.id_WSCONFIG_PATH;

		} else if (getLocalParam("CR_BASE_TEMPLATES") != null) {
			return PTUtility.id_CR_BASE_TEMPLATES;

		} else if (getLocalParam("ETC_DIRECTORY_FILES") != null) {

			return PTUtility.id_ETC_DIRECTORY_FILES;

		} else if (getLocalParam(LISTBOX_SCRIPT_FILES) != null) {
			return PTAdmin.id_LISTBOX_SCRIPT_FILES;

		} else if (getLocalParam(LISTBOX_ATTR_HIERARCHY) != null) {
			return PTAdmin.id_LISTBOX_ATTR_HIERARCHY;

		} else if (getLocalParam(USER_ON_CENTRAL_DATABASE) != null) {
			return PTAdmin.id_USER_ON_CENTRAL_DATABASE;

		} else if (getLocalParam("CR_PROCESS_DATA") != null) {
			return PTUtility.id_CR_PROCESS_DATA;

		} else if (getLocalParam("CS_REPORT_DATA") != null) {
			return PTUtility.id_CS_REPORT_DATA;

		} else if (getLocalParam("CS_REPORT_NEW") != null) {
			return PTUtility.id_CS_REPORT_NEW;
		} else if (getLocalParam(OPT_LB_PROCESS_DATA) != null) {
			return id_OPT_LB_PROCESS_DATA;
		} else if (getLocalParam("SERVER_CONFIG_DATA") != null) {
			return PTUtility.id_SERVER_CONFIG_DATA;

		} else if (getLocalParam("SERVER_PROPERTY") != null) {
			return PTUtility.id_SERVER_PROPERTY;

		} else if (getLocalParam("BUILD_NUMBER") != null) {
			return PTUtility.id_BUILD_NUMBER;

		} else if (getLocalParam("SUPPORT_ID") != null) {
			return PTAdmin.id_SUPPORT_ID;

		} else if (getLocalParam("SUPPORT_PASSWORD") != null) {
			return PTAdmin.id_SUPPORT_PASSWORD;

		} else if (getLocalParam("RELEASE") != null) {
			return PTUtility.id_RELEASE;

		} else if (getLocalParam("MIME_TYPE") != null) {
			return PTUtility.id_MIME_TYPE;

		} else if (getLocalParam("REPORT_SIZE") != null) {
			return PTUtility.id_REPORT_SIZE;

		} else if (getLocalParam("SESSION_INFORMATION") != null) {
			return PTUtility.id_SESSION_INFORMATION;

		} else if (getLocalParam("IS_DEBUG") != null) {
			return PTUtility.id_IS_DEBUG;

		} else if (getLocalParam("GET_LAST_LOG_LINES") != null) {
			return PTUtility.id_GET_LAST_LOG_LINES;

		} else if (getLocalParam("CM_REPORTING_DEPENDENCIES") != null) {
			return PTUtility.id_CM_REPORTING_DEPENDENCIES;

		} else if (getLocalParam("LIFECYCLE_INTEGRATION_STATUS") != null) {
			return PTUtility.id_LIFECYCLE_INTEGRATION_STATUS;

		} else if (getLocalParam("DATABASE_INTEGRATION_ENABLED") != null) {
			return PTUtility.id_DATABASE_INTEGRATION_ENABLED;

		} else if (getLocalParam("SMTP_SERVER") != null) {
			return PTUtility.id_SMTP_SERVER;

		} else if (getLocalParam("FROM_EMAIL_ADDRESS") != null) {
			return PTUtility.id_FROM_EMAIL_ADDRESS;

		} else if (getLocalParam("resync_all") != null) {
			return PTUtility.id_RESYNC_ALL;
		} else if (getLocalParam(IS_READ_SECURITY_ACTIVE) != null) {
			return id_IS_READ_SECURITY_ACTIVE;
		} else if (getLocalParam(WILDCARD_SEARCH_STATUS) != null) {
			return id_WILDCARD_SEARCH_STATUS;
		} else if (getLocalParam(LOCALE) != null) {
			return id_LOCALE;
		} else if (getLocalParam(PRESERVE_WHITESPACE) != null) {
			return id_PRESERVE_WHITESPACE;
		} else {
			return -1;
		}
	}

	/**
	 * Canonicalisation resolves .. and symbolic links before comparing. The target's parent chain
	 * is then walked up to the root. True only when some ancestor equals the base, so the base
	 * itself does not count as inside it. For example, with base /a/proc, /a/proc/sub/x.xml is
	 * inside, while /a/proc/../etc/x.xml becomes /a/etc/x.xml and is not. IOException is left to
	 * the caller.
	 */
	private static boolean isInsideDirectory(String baseDir, String path) throws IOException {
		File base = new File(baseDir).getAbsoluteFile().getCanonicalFile();
		File target = new File(path).getAbsoluteFile().getCanonicalFile();
		for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
			if (f.equals(base)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * OPTION values are the list indexes and the text is the prefix itself. With no selection the
	 * configured default prefix is marked; All and Other mark the configured all and other
	 * prefixes; any other value marks nothing. For example, prefixes a and b with selected All and
	 * the all value b give <OPTION VALUE='0'>a</OPTION><OPTION VALUE='1' SELECTED>b</OPTION>.
	 */
	private static String getUserScopeOptions(String selected) {
		Vector v = PTUtility.getSystemData().GetUserScopePrefixes();
		String mySelection = PTUtility.getSystemData().GetUserScopeDefault();
		String allValue = PTUtility.getSystemData().GetUserScopeAllValue();
		String otherValue = PTUtility.getSystemData().GetUserScopeOtherValue();
		StringBuilder buf = new StringBuilder();

		for (int i = 0; i < v.size(); i++) {
			buf.append("<OPTION VALUE='");
			buf.append(i);
			String prefix = (String) v.get(i);

			if (selected == null || selected.length() == 0) {
				buf.append(prefix.equals(mySelection) ? "' SELECTED>" : "'>");
			} else {
				if (selected.equals("All")) {
					buf.append(prefix.equals(allValue) ? "' SELECTED>" : "'>");
				} else if (selected.equals("Other")) {
					buf.append(prefix.equals(otherValue) ? "' SELECTED>" : "'>");
				} else {
					buf.append("'>");
				}
			}

			buf.append(prefix);
			buf.append("</OPTION>");
		}

		return buf.toString();
	}

	/**
	 * Builds a JavaScript array of databases, with dflt and central properties on the array
	 * object. central is blanked unless this server is a central server, so on other servers no
	 * entry gets the central label.
	 */
	private String getDatabaseData() {
		String centralCrDatabase;
		String dbId;
		String dbName;
		int no;

		String dfltDatabase = PTUtility.getSystemData().GetDefaultDatabase();
		String jsID = getJSIdentifier("databases");
		StringBuilder buf = new StringBuilder();
		buf.append(PTUtility.Line_Separator);
		buf.append("var " + jsID + " = new Array();" + PTUtility.Line_Separator);
		buf.append(jsID + ".dflt = " + StringUtils.valueToJSString(dfltDatabase) + ";" + PTUtility.Line_Separator);

		centralCrDatabase = PTUtility.getSystemData().getCentralCrDatabase();

		if (!ServiceLocator.getServerTypeService().isCentralServer()) {
			centralCrDatabase = "";
		}

		buf.append(jsID + ".central = " + StringUtils.valueToJSString(centralCrDatabase) + ";" + PTUtility.Line_Separator);

		// handle DISABLE_NON_ADMINS request
		PTError errorBuffer = new PTError();
		// This buffer is separate from the request's, so role-check failures inside the loop are
		// only logged and never fail the request.
		ChangeApi api = new ChangeApi(errorBuffer);
		boolean disableNonAdmins = (getLocalParam("DISABLE_NON_ADMINS") != null);
		boolean validOnly = (getLocalParam("VALID_ONLY") != null);
		UserInfo userInfo = null;
		// The user is looked up only when DISABLE_NON_ADMINS or VALID_ONLY needs it. If the lookup
		// fails, only the header lines are returned and the array has no entries.
		if (disableNonAdmins || validOnly) {
			String token = (String) getGlobalParam("token");
			try {
				userInfo = api.GetUserInfo(token);
			} catch (CcmApiException e) {
				log.info("PTAdmin: DATABASE_DATA: Failed to get UserInfo: " + e);
				return buf.toString();
			}
		}

		List dbList = Collections.emptyList();
		// on a central server with DISABLE_NON_ADMINS only the central CR database is listed
		boolean show_any = ServiceLocator.getServerTypeService().isCentralServer() && disableNonAdmins;
		// With show_any the list holds just the central CR database. The loop emits it once, marks
		// it visible and stops.
		List dbEntries;
		if (show_any) {
			String anyId = PTUtility.getSystemData().getCentralCrDatabase();
			dbEntries = new ArrayList(1);
			dbEntries.add(ServiceLocator.databaseInfoProvider().getDatabase(anyId));
		} else {
			dbEntries = ServiceLocator.databaseInfoProvider().getAllDatabases();
			// Unless NO_SORT is present, entries are ordered by label with
			// getDatabaseEntryComparator.
			if (null == getLocalParam(NO_SORT))
				Collections.sort(dbEntries, getDatabaseEntryComparator());

			// login approved databases
			if (validOnly) {
				// With VALID_ONLY, only databases in the user's login list are emitted. Otherwise
				// dbList stays empty and is never consulted.
				dbList = userInfo.getLoginDatabases();
			}
		}
		no = 0;

		for (Iterator iter = dbEntries.iterator(); iter.hasNext();) {
			DatabaseEntry databaseEntry = (DatabaseEntry) iter.next();
			dbName = databaseEntry.getName();
			dbId = dbName;

			if (validOnly && !dbList.contains(dbId))
				continue;

			// The central CR database's alias comes from the centralCrDatabaseLbl resource string,
			// filled with the database label.
			String alias = dbId.equals(centralCrDatabase) ? PTUtility.getStringProvider().getResourceString("centralCrDatabaseLbl", databaseEntry.getLabel()) : databaseEntry.getLabel();

			buf.append(jsID + "[" + no + "] = new Object();" + PTUtility.Line_Separator);
			buf.append(jsID + "[" + no + "].name = unescape(\"" + PTUtility.escape16(dbId) + "\");" + PTUtility.Line_Separator);
			buf.append(jsID + "[" + no + "].alias = unescape(\"" + PTUtility.escape16(alias) + "\");" + PTUtility.Line_Separator);
			buf.append(jsID + "[" + no + "].description = unescape(\"" + PTUtility.escape16(databaseEntry.getDescription()) + "\");" + PTUtility.Line_Separator);
			buf.append(jsID + "[" + no + "].status = unescape(\"" + PTUtility.escape16(DbUtils.getStatusDisplayString(databaseEntry.isInvalid(), databaseEntry.getStatus())) + "\");" + PTUtility.Line_Separator);
			// With DISABLE_NON_ADMINS, a database is shown disabled unless the user holds
			// ccm_admin in it. Otherwise its own enabled flag is used.
			if (disableNonAdmins && !api.ccmUserHasRole(userInfo, dbId, "ccm_admin")) {
				if (errorBuffer.isFatalError())
					log.info(errorBuffer.getMessage());
				buf.append(jsID + "[" + no + "].enabled = false;" + PTUtility.Line_Separator);
			} else {
				buf.append(jsID + "[" + no + "].enabled = " + databaseEntry.isEnabled() + ";" + PTUtility.Line_Separator);
			}

			if (show_any) {
				buf.append(jsID + "[" + no + "].visible = " + true + ";" + PTUtility.Line_Separator);
				break;
			}
			// no advances only for emitted entries, so array indexes stay contiguous after
			// VALID_ONLY skips.
			no++;
		}
		return buf.toString();
	}

	/**
	 * Orders DatabaseEntry objects by label with String.compareTo, which is case-sensitive. For
	 * example, Zeta sorts before alpha. Elements that are not DatabaseEntry objects cause a
	 * ClassCastException.
	 */
	public static Comparator<Object> getDatabaseEntryComparator() {
		return new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				DatabaseEntry ce1 = (DatabaseEntry) o1;
				DatabaseEntry ce2 = (DatabaseEntry) o2;

				return ce1.getLabel().compareTo(ce2.getLabel());
			}
		};
	}

	private static String getLoginRolesAsOptions() {

		// Role names are the keys of the configured system roles. ReportBuilder is dropped while
		// no lifecycle is loaded. The rest are sorted ignoring case, so admin, Builder, user come
		// out in that order.
		List rolesList = new ArrayList(PTUtility.getSystemData().GetSystemRoles().keySet());
		if (!PTUtility.getCRProcessSecurity().isCRProcessLoaded()) {
			rolesList.remove("ReportBuilder");
		}

		Collections.sort(rolesList, String.CASE_INSENSITIVE_ORDER);

		StringBuilder script = new StringBuilder();
		// build the options dynamically

		for (Iterator iter = rolesList.iterator(); iter.hasNext();) {
			String roleName = (String) iter.next();
			script.append("<OPTION>" + roleName + "</OPTION>");
		}

		rolesList = null;
		return script.toString();
	}

	protected String doDebug() {
		StringBuilder sbuf = new StringBuilder("");

		// HREF, BORDER and ALT are copied from local parameters. IMG_OFF is shown while debug
		// logging is on and IMG_ON while it is off.
		sbuf.append("<A HREF=\"" + (String) getLocalParam("HREF") + "\">");
		if (log.isDebugEnabled()) {
			sbuf.append("<IMG SRC=\"" + PTUtility.getPTImages() + (String) getLocalParam("IMG_OFF") + "\"");
		} else {
			sbuf.append("<IMG SRC=\"" + PTUtility.getPTImages() + (String) getLocalParam("IMG_ON") + "\"");
		}
		sbuf.append(" BORDER=" + (String) getLocalParam("BORDER"));
		sbuf.append(" ALT=\"" + (String) getLocalParam("ALT") + "\"></A>");

		return sbuf.toString();
	}

	/**
	 * The attribute comes from the local parameter ATTRIBUTE_DATA, or the global one when the
	 * local is empty. The array name is the attribute plus _DATA unless JAVASCRIPT_IDENTIFIER
	 * overrides it. Options are the attribute's value-listbox entries plus any
	 * ADDITIONAL_ATTRIBUTES, sorted, each with type, dbType, dependency flag and values.
	 */
	private String getAttributeData() {
		StringBuilder buf = new StringBuilder();
		String attribute = (String) getLocalParam("ATTRIBUTE_DATA");
		if (attribute == null || attribute.equals("")) {
			attribute = (String) getGlobalParam("ATTRIBUTE_DATA");
		}
		String jsIdentifier = attribute + "_DATA";

		/* Allow Javascript identifier override */
		String optional_identifier = (String) getLocalParam("JAVASCRIPT_IDENTIFIER");
		if (null != optional_identifier)
			jsIdentifier = optional_identifier;

		String additionalAttprs = (String) getLocalParam("ADDITIONAL_ATTRIBUTES");
		String[] attrs = new String[0];
		if (additionalAttprs != null) {
			// The pipe sits in a character class because a bare | in a regex means alternation.
			// For example, a|b splits into a and b.
			attrs = additionalAttprs.split("[|]");
		}

		ConfigEntry entry = null;

		String lifecycleFlag = (String) getGlobalParam("LIFECYCLE_FLAG");
		// A non-empty lifecycle flag other than NO_ACTION selects a flag-specific entry. For
		// example, attribute X with flag SUBMIT reads the entry X_SUBMIT.
		if (null == lifecycleFlag || lifecycleFlag.length() <= 0 || lifecycleFlag.equals("NO_ACTION"))
			entry = PTUtility.getSystemData().GetValueListBoxEntry(attribute);
		else
			entry = PTUtility.getSystemData().GetValueListBoxEntry(attribute + "_" + lifecycleFlag);

		buf.append("var " + jsIdentifier + " = new Array();" + PTUtility.Line_Separator);

		// An entry that is missing or empty, or a lifecycle that is not loaded, yields just the
		// empty array declaration. The loop below needs the loaded process for attribute
		// definitions and listbox dependencies.
		if (entry == null || entry.SizeValues() == 0) {
			log.info("PTAdmin: getAttributeData: No attributes found for CCM_VALUELISTBOX: " + attribute);
			return buf.toString();
		}

		if (!PTUtility.getCRProcessSecurity().isCRProcessLoaded()) {
			return buf.toString();
		}

		// create a List of HtmlOptions and sort them
		List optList = new ArrayList(entry.SizeValues() + attrs.length);
		for (int i = 0; i < entry.SizeValues(); i++) {
			optList.add(new HtmlOption(entry.GetLabelbyIndex(i), entry.GetValuebyIndex(i)));
		}
		String role = (String) getGlobalParam("role");
		// Additional attributes unknown to the configuration are logged and skipped. Known ones
		// are labelled with their alias for the requesting role.
		for (int i = 0; i < attrs.length; i++) {
			AttributeEntry attr = PTUtility.getSystemData().getAttributeEntry(attrs[i]);
			if (attr == null) {
				log.error("PTAdmin:ATTRIBUTE_DATA wslet contains an invalid additional attribute: '" + attrs[i] + "'.");
				continue;
			}

			optList.add(new HtmlOption(attr.getAlias(role), attrs[i]));
		}
		// Sorted by HtmlOption's own ordering, so the output order is independent of configuration
		// order.
		Collections.sort(optList);

		ListboxDependencies listboxDeps = PTUtility.getCRProcessSecurity().getListboxDependencies();

		// matches() needs the whole value to be an underscore followed only by capitals and
		// underscores. For example, _SUBMIT_BUTTON is skipped when SKIP_UI_CONTORLS is true, but
		// _x or A_B are not.
		Pattern pattern = Pattern.compile("^_[_A-Z]+");
		String ui = (String) getLocalParam(SKIP_UI_CONTORLS);
		boolean skipUiControls = ui == null ? false : ui.equals("true");
		int idx = 0;
		for (Iterator iter = optList.iterator(); iter.hasNext();) {
			HtmlOption option = (HtmlOption) iter.next();
			String value = option.getValue();
			if (skipUiControls && pattern.matcher(value).matches()) {
				continue;
			}
			String webType = getAttrType(value);
			String dbType = ServiceLocator.processService().getProcess().getAttributeDef(value).getType();

			buf.append(jsIdentifier + "[" + idx + "] = new Object();" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + "[" + idx + "].label  = unescape('" + PTUtility.escape16(option.getText()) + "');" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + "[" + idx + "].name   = unescape('" + PTUtility.escape16(value) + "');" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + "[" + idx + "].type   = unescape('" + PTUtility.escape16(webType) + "');" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + "[" + idx + "].dbType   = unescape('" + PTUtility.escape16(dbType) + "');" + PTUtility.Line_Separator);

			// An attribute counts as dependent when the listbox dependency graph reports at least
			// one ancestor for it.
			List ancestors = listboxDeps.getAncestors(value);
			buf.append(jsIdentifier + "[" + idx + "].isDependent = " + !ancestors.isEmpty() + ";" + PTUtility.Line_Separator);

			buf.append(getAttrbiuteValueData(value, PTUtility.getControlType(webType), idx, jsIdentifier) + PTUtility.Line_Separator);
			// idx counts only emitted options, so skipped UI controls leave no holes in the array.
			idx++;
		}

		return buf.toString();
	}

	/**
	 * A local parameter named after the attribute can override its type through its first field.
	 * Otherwise the configured web type is used, and CCM_STRING is the last fallback. An unknown
	 * attribute makes getAttributeEntry's result null, and the resulting exception is caught and
	 * logged.
	 */
	private String getAttrType(String attr) {
		// returns the ControlType for the attribute
		// Get the WEB_TYPE parameter if it exists
		String type = getParamValueByIndex(attr, 0);
		// if no WEB_TYPE param then get the ControlType for the attribute
		if (type == null) {
			try {
				type = PTUtility.getSystemData().getAttributeEntry(attr).getWebType();
			} catch (Exception ex) {
				log.info("Unknown attribute: " + attr);
			}
		}

		// set to default if type is null
		if (type == null) {
			type = "CCM_STRING";
		}
		return type;
	}

	/**
	 * Returns field i of the parameter as split by PTUtility.parseValuesMultiDelim with ":". Null
	 * comes back when the parameter is absent or anything fails, including a value with too few
	 * fields.
	 */
	private String getParamValueByIndex(String param, int i) {
		try {
			String value = (String) getLocalParam(param);
			if (value == null) {
				return null;
			}
			return PTUtility.parseValuesMultiDelim(value, ":")[i];
		} catch (Exception e) {
			return null;
		}
	}

	private String getEntryName(String attr) {
		// returns the entryName specified by the ENTRY_NAME parameter if it
		// exists
		// or the attribute namee if no ENTRY_NAME param is found.
		String entryName = getParamValueByIndex(attr, 1);
		// Field 1 of the same parameter can name a different configuration entry for the values.
		// Without it, the attribute name is used.
		return (entryName == null) ? attr : entryName;
	}

	/**
	 * Appends a values array fitting the control type. A toggle gets the listbox default, true and
	 * false. A listbox gets its configured or external values. A value listbox gets label/value
	 * objects. Any other type gets null. On any exception the partial text is discarded and a
	 * single values = null line is returned.
	 */
	private String getAttrbiuteValueData(String attr, int controlType, int index, String jsIdentifier) {
		ConfigEntry entry;
		int sizeValues;
		StringBuilder buf = new StringBuilder();
		try {
			switch (controlType) {

			case PTUtility.id_TOGGLE: // default, true and false choices
				buf.append(jsIdentifier + "[" + index + "].values = new Array();" + PTUtility.Line_Separator);
				buf.append(jsIdentifier + "[" + index + "].values[0] = '" + PTUtility.getSystemData().GetListboxDefault() + "';" + PTUtility.Line_Separator);
				buf.append(jsIdentifier + "[" + index + "].values[1] = 'true';" + PTUtility.Line_Separator);
				buf.append(jsIdentifier + "[" + index + "].values[2] = 'false';" + PTUtility.Line_Separator);
				break;

			case PTUtility.id_LISTBOX: // listbox values, possibly from an external source
				entry = PTUtility.getSystemData().GetListBoxEntry(getEntryName(attr));
				buf.append(jsIdentifier + "[" + index + "].values = new Array();" + PTUtility.Line_Separator);
				// The database is the user's context database, or null if the lookup fails. It is
				// passed to both the external fetch and the per-database entry size and lookups.
				String token = (String) getGlobalParam("token");
				String database = null;
				try {
					database = new CcmApi().GetUserInfo(token).getContextDatabase();
				} catch (CcmApiException e) {
					log.error(e.getMessage());
				}

				// A non-empty external setting means the values come from the listbox cache, when
				// caching is enabled, or from a direct ExternalListboxFetcher query. The break
				// then skips the configured values.
				if (entry.getExternal().length() > 0) {

					List result = null;

					// Check whether the caching is enabled or not
					boolean flagForCaching = PTUtility.getSystemData().isCachingEnableForExternalListboxAttributes();

					ListBoxValuesCache listBoxValuesCache = null;

					// Fetch the Result List
					if (flagForCaching) {
						// Use caching
						listBoxValuesCache = ListBoxValuesCache.getInstance();
						result = listBoxValuesCache.getListboxValues(attr, database);
					} else {
						// Use the non caching logic
						CcmApi api = new CcmApi();
						UserInfo user = api.GetUserInfo(token);
						ExternalListboxFetcher listboxFetcher = new ExternalListboxFetcher(user);
						result = listboxFetcher.getListboxValues(attr, database, "QUERY", Collections.emptyMap());
						listboxFetcher = null;
					}
					int rowCount = 0;
					// rowCount advances in the loop header, so each external value lands at the
					// next consecutive index starting at 0.
					for (Iterator iter = result.iterator(); iter.hasNext(); rowCount++) {
						String value = (String) iter.next();
						buf.append(jsIdentifier + "[" + index + "].values[" + rowCount + "] = unescape('" + PTUtility.escape16(value) + "');" + PTUtility.Line_Separator);
					}
					break;
				}

				sizeValues = entry.SizeValues(database);
				for (int i = 0; i < sizeValues; i++) {
					buf.append(jsIdentifier + "[" + index + "].values[" + i + "] = unescape('" + PTUtility.escape16(entry.GetValuebyIndex(database, i)) + "');" + PTUtility.Line_Separator);
				}
				break;

			case PTUtility.id_VALUELISTBOX: // label/value pairs
				entry = PTUtility.getSystemData().GetValueListBoxEntry(getEntryName(attr));
				buf.append(jsIdentifier + "[" + index + "].values = new Array();" + PTUtility.Line_Separator);
				for (int i = 0; i < entry.SizeLabels(); i++) {
					buf.append(jsIdentifier + "[" + index + "].values[" + i + "] = new Object();" + PTUtility.Line_Separator);
					buf.append(jsIdentifier + "[" + index + "].values[" + i + "].label = unescape('" + PTUtility.escape16(entry.GetLabelbyIndex(i)) + "');" + PTUtility.Line_Separator);
					buf.append(jsIdentifier + "[" + index + "].values[" + i + "].value = unescape('" + PTUtility.escape16(entry.GetValuebyIndex(i)) + "');" + PTUtility.Line_Separator);
				}
				break;

			default:
				buf.append(jsIdentifier + "[" + index + "].values = null;" + PTUtility.Line_Separator);
				break;
			}
		} catch (Exception e) {
			log.info("PTAdmin: getAttributeValueData: Failed to get attribute value(s) for " + attr + ": " + e);
			return jsIdentifier + "[" + index + "].values = null;" + PTUtility.Line_Separator;
		}
		return buf.toString();
	}

	/**
	 * Builds one JavaScript object holding timers, the root user, databases and hosts. Values are
	 * converted for display: offload_wait from milliseconds to whole seconds (30000 gives 30), the
	 * session-manager timer and user timeout to minutes, and max session age to hours.
	 */
	private String getServerConfigData() {
		String jsIdentifier = getJSIdentifier("SERVER_CONFIG_DATA");
		String key;
		StringBuilder buf = new StringBuilder();
		Hashtable hosts;
		HostSettings host;

		SystemData system = PTUtility.getSystemData();
		buf.append(PTUtility.Line_Separator);
		buf.append("var " + jsIdentifier + " = new Object();" + PTUtility.Line_Separator);

		buf.append(jsIdentifier + ".offload_wait = \"" + system.GetOffloadWait() / 1000L + "\";" + PTUtility.Line_Separator);

		buf.append(jsIdentifier + ".optional_start_args = unescape(\"" + PTUtility.escape16(system.GetOptionalStartArgs()) + "\");" + PTUtility.Line_Separator);

		buf.append(jsIdentifier + ".resize_interval = \"" + DateUtils.msToMin(system.GetSessionManagerTimer()) + "\";" + PTUtility.Line_Separator);

		buf.append(jsIdentifier + ".retry_count = \"" + system.GetRequestRetry() + "\";" + PTUtility.Line_Separator);

		buf.append(jsIdentifier + ".start_offload = \"" + system.GetStartOffload() + "\";" + PTUtility.Line_Separator);

		buf.append(jsIdentifier + ".user_timeout = \"" + DateUtils.msToMin(system.GetActiveUserTimeout()) + "\";" + PTUtility.Line_Separator);

		buf.append(jsIdentifier + ".max_session_age = \"" + DateUtils.msToHours(system.GetMaxSessionAge()) + "\";" + PTUtility.Line_Separator);

		buf.append(jsIdentifier + ".cm_session_user = unescape(\"" + PTUtility.escape16(system.GetRootUser()) + "\");" + PTUtility.Line_Separator);

		// Check for a change to cm_session_user
		buf.append(jsIdentifier + ".cm_session_user_changed = false;" + PTUtility.Line_Separator);

		// Write databases
		buf.append(jsIdentifier + ".databases = new Array();" + PTUtility.Line_Separator);
		// Databases are listed by name, sorted unless NO_SORT is given. Hosts below are always
		// sorted. Each index i is the position in that order.
		Map dbs = system.getCcmDatabases();
		List dbList = new ArrayList(dbs.keySet());
		if (null == getLocalParam(NO_SORT)) {
			Collections.sort(dbList);
		}

		for (int i = 0; i < dbList.size(); i++) {
			key = (String) dbList.get(i);

			DatabaseConfigEntry db_entry = (DatabaseConfigEntry) dbs.get(key);
			// session_message is the database's recorded error, or empty. isStartupErrorMessage is
			// true when that message equals the last startup error stored for the database.
			DatabaseError databaseError = ErrorUtils.getDatabaseError(key);
			String sessionMessage = "";
			if (databaseError != null)
				sessionMessage = databaseError.getErrorMessage();

			buf.append(jsIdentifier + ".databases[" + i + "]                 = new Object();" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + ".databases[" + i + "].name            = unescape(\"" + PTUtility.escape16(key) + "\");" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + ".databases[" + i + "].alias           = unescape(\"" + PTUtility.escape16(db_entry.getAlias()) + "\");" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + ".databases[" + i + "].description     = unescape(\"" + PTUtility.escape16(db_entry.getDescription()) + "\");" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + ".databases[" + i + "].db_id           = unescape(\"" + PTUtility.escape16(db_entry.getUid()) + "\");" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + ".databases[" + i + "].session_message = unescape(\"" + PTUtility.escape16(sessionMessage) + "\");" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + ".databases[" + i + "].session_ratio   = " + db_entry.getSessionRatio() + ";" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + ".databases[" + i + "].min_sessions    = " + db_entry.getMinSessions() + ";" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + ".databases[" + i + "].max_sessions    = " + db_entry.getMaxSessions() + ";" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + ".databases[" + i + "].enabled         = " + db_entry.isEnabled() + ";" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + ".databases[" + i + "].status         = unescape" + "(\"" + PTUtility.escape16(DbUtils.getStatusDisplayString(db_entry.isInvalid(), ErrorConstants.ErrorStatus.valueOf(db_entry.getStatus()))) + "\");" + PTUtility.Line_Separator);
			// The added, deleted, modified and status_changed flags all start false on every
			// entry.
			buf.append("// meta-properties for tracking changes" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + ".databases[" + i + "].added          = false;" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + ".databases[" + i + "].deleted        = false;" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + ".databases[" + i + "].modified       = false;" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + ".databases[" + i + "].status_changed = false;" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + ".databases[" + i + "].isInvalid\t\t= " + db_entry.isInvalid() + PTUtility.Line_Separator);
			buf.append(jsIdentifier + ".databases[" + i + "].isStartupErrorMessage\t\t= " + sessionMessage.equals(PTUtility.getSessionTable().getLastStartupError(key)) + PTUtility.Line_Separator);
			// centralCrDB is written only on a central server, so on other servers the property is
			// absent rather than false.
			if (ServiceLocator.getServerTypeService().isCentralServer()) {
				if (db_entry.getName().equals(PTUtility.getSystemData().getCentralCrDatabase()))
					buf.append(jsIdentifier + ".databases[" + i + "].centralCrDB = true;" + PTUtility.Line_Separator);
				else
					buf.append(jsIdentifier + ".databases[" + i + "].centralCrDB = false;" + PTUtility.Line_Separator);
			}
		}

		// Write hosts
		buf.append(jsIdentifier + ".hosts = new Array();" + PTUtility.Line_Separator);
		hosts = system.GetCcmHosts();
		List hostList = new ArrayList(hosts.keySet());
		Collections.sort(hostList);

		for (int i = 0; i < hostList.size(); i++) {
			key = (String) hostList.get(i);
			host = (HostSettings) hosts.get(key);

			buf.append(jsIdentifier + ".hosts[" + i + "] = new Object();" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + ".hosts[" + i + "].name = unescape(\"" + PTUtility.escape16(key) + "\");" + PTUtility.Line_Separator);

			buf.append(jsIdentifier + ".hosts[" + i + "].type = unescape(\"" + PTUtility.escape16(host.getHostType()) + "\");" + PTUtility.Line_Separator);

			buf.append(jsIdentifier + ".hosts[" + i + "].max_sessions = " + host.getMaxSessions() + ";" + PTUtility.Line_Separator);

			buf.append(jsIdentifier + ".hosts[" + i + "].description = unescape(\"" + PTUtility.escape16(host.getDescription()) + "\");" + PTUtility.Line_Separator);

			buf.append(jsIdentifier + ".hosts[" + i + "].priority = " + host.getPriority() + ";" + PTUtility.Line_Separator);

			buf.append(jsIdentifier + ".hosts[" + i + "].threshold = " + host.getThreshold() + ";" + PTUtility.Line_Separator);

			buf.append(jsIdentifier + ".hosts[" + i + "].enabled = " + host.getEnabled() + ";" + PTUtility.Line_Separator);

			buf.append("// meta-properties for tracking changes" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + ".hosts[" + i + "].added = false;" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + ".hosts[" + i + "].deleted = false;" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + ".hosts[" + i + "].modified = false;" + PTUtility.Line_Separator);
			buf.append(jsIdentifier + ".hosts[" + i + "].status_changed = false;" + PTUtility.Line_Separator);
			// A host's status_message is its recorded host error, or empty when there is none.
			HostError hostError = ErrorUtils.getHostError(key);
			String errorMessage = "";
			if (hostError != null)
				errorMessage = hostError.getErrorMessage();
			buf.append(jsIdentifier + ".hosts[" + i + "].status_message = unescape(\"" + PTUtility.escape16(errorMessage) + "\");" + PTUtility.Line_Separator);
		}

		return buf.toString();
	}

	/**
	 * JAVASCRIPT_IDENTIFIER, when present, renames the generated variable for every helper that
	 * calls this.
	 */
	private String getJSIdentifier(String defaultId) {
		String jsID = (String) getLocalParam("JAVASCRIPT_IDENTIFIER");
		return (jsID == null) ? defaultId : jsID;
	}

	/**
	 * HOST_TYPE is NT when os.name contains Windows and UNIX otherwise. Any key without special
	 * handling is read as a Java system property, and a missing one gives an empty string. A
	 * missing key also gives an empty string rather than an error. The result is always encoded
	 * with REPORT_ENCODING.
	 */
	private String getServerProperty() {
		String value;
		String key = (String) getLocalParam("SERVER_PROPERTY");
		if (key == null || key.length() == 0) {
			log.info("PTAdmin: SERVER_PROPERTY: Missing property");
			value = "";
		} else if (key.equals(HOST_NAME)) {
			value = PTUtility.getServerName();
		} else if (key.equals(HOST_PORT)) {
			value = Integer.toString(PTUtility.getServerPort());
		} else if (key.equals(HOST_PROTOCOL)) {
			value = PTUtility.getServerProtocol();
		} else if (key.equals("HOST_TYPE")) {
			value = (System.getProperty("os.name").indexOf("Windows") >= 0 ? "NT" : "UNIX");
		} else if (key.equals(CS_HOME)) {
			value = PTUtility.getChangeHome();
		} else if ((value = System.getProperty(key)) == null) {
			log.info("PTAdmin: SERVER_PROPERTY: No value exists for property '" + key + "'.");
			value = "";
		}

		String encoding = (String) getLocalParam("REPORT_ENCODING");
		value = StringUtils.encodeString(value, encoding);
		return value;
	}

	/**
	 * Returns User Saved Report Data for various reports.
	 */
	private String getSavedReports(PTError errorBuffer) {
		// bring up the results objects in the user's folder
		try {
			// Reads all result metadata for the active user. A fatal read sets java0071 and
			// returns null. A CcmApiException adds its message to java0071.
			String token = (String) getGlobalParam("token");
			CcmApi api = new CcmApi();
			UserInfo user = api.GetActiveUserInfo(token);

			ResultsMetadataAccessor accessor = ResultsMetadataAccessor.forUser(user.getUser());
			List metadata = accessor.readAllMetadata(token, errorBuffer);
			if (errorBuffer.isFatalError()) {
				errorBuffer.setGeneralError(PTUtility.getSystemData().getResourceString("java0071"));
				return null;
			}

			StringBuilder jsArray = new StringBuilder("var USER_SAVED_REPORTS = new Array();" + PTUtility.Line_Separator);

			int index = 0;
			for (Iterator iter = metadata.iterator(); iter.hasNext();) {
				ResultsMetadata item = (ResultsMetadata) iter.next();

				// check for existance of the file!
				File file = new File(PTUtility.getRootDir() + item.getResultDirectory(), item.getResultFileName());
				// Entries whose result file is missing under the root directory are skipped
				// without an index, so USER_SAVED_REPORTS stays contiguous.
				if (!file.exists())
					continue;

				jsArray.append("USER_SAVED_REPORTS[" + index + "] = new Object();" + PTUtility.Line_Separator);
				jsArray.append("USER_SAVED_REPORTS[" + index + "].file = unescape(\"" + PTUtility.escape16(item.getResultFileName()) + "\");" + PTUtility.Line_Separator);
				jsArray.append("USER_SAVED_REPORTS[" + index + "].name = unescape(\"" + PTUtility.escape16(item.getDisplayname()) + "\");" + PTUtility.Line_Separator);
				jsArray.append("USER_SAVED_REPORTS[" + index + "].type = unescape(\"" + PTUtility.escape16(item.getFileType()) + "\");" + PTUtility.Line_Separator);
				jsArray.append("USER_SAVED_REPORTS[" + index + "].path = unescape(\"" + PTUtility.escape16(item.getResultDirectory()) + "\");" + PTUtility.Line_Separator);
				jsArray.append("USER_SAVED_REPORTS[" + index + "].formattedLastRun = unescape(\"" + PTUtility.escape16(item.getFormattedReportRunDate()) + "\");" + PTUtility.Line_Separator);
				// saved is true when the file cannot be written and false when it can.
				jsArray.append("USER_SAVED_REPORTS[" + index + "].saved = " + (file.canWrite() ? "false;" : "true;") + PTUtility.Line_Separator);
				Date lastRun = item.getReportRunDate();
				// lastRunDate is emitted only when a run date exists. It is built from epoch
				// milliseconds, so the browser shows it in its own time zone.
				if (null != lastRun) {
					String epochMillis = String.valueOf(lastRun.getTime());
					// Javascript Date built from milliseconds since the epoch
					jsArray.append("USER_SAVED_REPORTS[" + index + "].lastRunDate = new Date(" + epochMillis + ");" + PTUtility.Line_Separator);
				}
				index++;
			}

			return jsArray.toString();
		} catch (CcmApiException e) {
			errorBuffer.setGeneralError(PTUtility.getSystemData().getResourceString("java0071") + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * This method checks the values of all the date formats and returns true if
	 * these are proper formats, or else returns false, if the user has set some
	 * of the date formats as custom formats.
	 */
	private boolean checkAllDateFormats(String dateFormat) {
		// Also requires the API date format to be LONG. It stops at the first mismatch.
		if (!PTUtility.getSystemData().GetSubmitDateFormat().equals(dateFormat)) {
			return false;
		}

		if (!PTUtility.getSystemData().GetShowDateFormat().equals(dateFormat)) {
			return false;
		}

		if (!PTUtility.getSystemData().GetReportsFormat().equals(dateFormat)) {
			return false;
		}

		if (!PTUtility.getSystemData().GetApiDateFormat().equals("LONG")) {
			return false;
		}

		if (!PTUtility.getSystemData().GetQueryDateFormat().equals(dateFormat)) {
			return false;
		}

		return true;
	} // checkAllDateFormats

	/**
	 * Returns the first entry whose key is not equal to check, in the map's own iteration order.
	 * Null comes back for an empty map or one with only that key.
	 */
	private static Map.Entry getFirstNonMatchingEntry(Map map, Object check) {
		Set entrySet = map.entrySet();
		for (Iterator iter = entrySet.iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			if (!check.equals(entry.getKey())) {
				return entry;
			}
		}

		return null;
	}

	private String getUserProfileValue(PTError errorBuffer) {
		// The preference name is the one remaining local parameter key besides USER_PROFILE_VALUE,
		// and its value is the default. For example, USER_PROFILE_VALUE plus theme=blue reads
		// preference theme with default blue. JAVASCRIPT_IDENTIFIER and ENCODE are removed first
		// so they cannot be taken for that key, then restored.
		String idObj = (String) getLocalParam("JAVASCRIPT_IDENTIFIER");
		boolean encode = (getLocalParam("ENCODE") != null);
		Object idRep = getLocalParams().remove("JAVASCRIPT_IDENTIFIER");
		Object encRep = getLocalParams().remove("ENCODE");

		Map.Entry entry = getFirstNonMatchingEntry(getLocalParams(), "USER_PROFILE_VALUE");
		String key = null;
		String value = "";
		if (null != entry) {
			key = (String) entry.getKey();
			String def = (String) entry.getValue();
			if (null == def)
				def = "";

			// A fatal buffer or a missing token returns the default without asking
			// UserPreferenceMgr.
			if (errorBuffer.isFatalError()) {
				value = def;
			} else {
				String token = (String) getGlobalParam("token");
				if (null == token) {
					value = def;
				} else {
					UserInfo user = null;
					try {
						CcmApi api = new CcmApi();
						// A failed lookup leaves user null, and UserPreferenceMgr still receives
						// it.
						user = api.GetActiveUserInfo(token);
					} catch (CcmApiException e) {
					}

					value = UserPreferenceMgr.getUserProfileValue(user, key, def, true);
				}
			}
		}

		// we need to add them back in, incase they are used in the future
		if (null != idRep)
			getLocalParams().put("JAVASCRIPT_IDENTIFIER", idRep);
		// Putting the removed parameters back keeps the shared local map the same for any later
		// reader.
		if (null != encRep)
			getLocalParams().put("ENCODE", encRep);

		// With ENCODE and a found key, the value becomes a var statement named by
		// JAVASCRIPT_IDENTIFIER, or by the key when that is absent. For example, theme gives var
		// theme = followed by the valueToJSString form of the value. Otherwise the raw value is
		// returned, which is empty when no key was found.
		if (encode && null != key) {
			if (idObj == null) {
				idObj = key;
			}

			return "var " + idObj + " = " + StringUtils.valueToJSString(value) + ";";
		}

		return value;
	}

	/**
	 * Returns a CSS rule that preserves whitespace in read-only spans when the
	 * incoming value of preserve is boolean true, else returns an empty string.
	 */
	private String preserveWhiteSpaceForHtmlTagsIfEnabled() {
		String param = (String) getLocalParam("preserve");
		String css = "";
		// Boolean.parseBoolean accepts only true, ignoring case. A missing or other value leaves
		// the empty string.
		if (Boolean.parseBoolean(param)) {
			StringBuilder buf = new StringBuilder();
			buf.append("span[isReadOnly=true]");
			buf.append("\n");
			buf.append("{");
			buf.append("\n");
			buf.append("white-space:pre;");
			buf.append("}");
			css = buf.toString();
		}

		return css;
	}
}
