package com.torlavex.cs.servlet;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.TransitionServiceImpl;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.bulk.BulkModifySummary;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.dbaccess.DatabaseAccess;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.process.CrProcessTemplates;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.process.PackageInstallerThread;
import com.torlavex.cs.report.FolderMgr;
import com.torlavex.cs.report.FolderOperationException;
import com.torlavex.cs.report.ReportUtils;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.scripting.CrNotReadableException;
import com.torlavex.cs.scripting.ExternalListboxFetcher;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ObjectNotReadableException;
import com.torlavex.cs.scripting.ScriptLauncher;
import com.torlavex.cs.scripting.TaskNotReadableException;
import com.torlavex.cs.scripting.TaskNotWritableException;
import com.torlavex.cs.scripting.UnsupportedLanguageException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.CsApiException;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.ESignatureMgr;
import com.torlavex.cs.util.LicenseManager;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.wslet.TemplateParser;
import com.torlavex.cs.wslet.WsletException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.bsf.BSFException;
import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Declares no instance fields, only static constants and a logger, so everything a request needs
 * arrives as method arguments or through the inherited initializeRequest, xmlResponse,
 * loadTemplate and PTFailed methods that this class calls.
 */
public class CsApiBase extends ServletBase {

	private static final Logger log = Logger.getLogger(CsApiBase.class);

	private static final long serialVersionUID = -4271637272501462966L;

	// Allowable Types of API Requests
	public static final String act_PreCRModify = "PreCRModify";
	/**
	 * Action names as text. Spellings mix CamelCase, lower_case and upper-case constant names, so
	 * a constant's name does not predict its value: act_GetServerObject, for instance, holds
	 * get_server_file, and the CV actions further down keep their lower_case values.
	 */
	public static final String act_PreCRAttrModify = "PreCRAttrModify";
	public static final String act_PreCRTransition = "PreCRTransition";
	public static final String act_PreCRSubmit = "PreCRSubmit";
	public static final String act_PreCRCopy = "PreCRCopy";
	public static final String act_PreTaskModify = "PreTaskModify";
	public static final String act_PreTaskTransition = "PreTaskTransition";
	public static final String act_PreTaskSubmit = "PreTaskSubmit";
	public static final String act_PreTaskCopy = "PreTaskCopy";
	public static final String act_CRModify = "CRModify";
	public static final String act_CRTransition = "CRTransition";
	public static final String act_CRSubmit = "CRSubmit";
	public static final String act_CRSubmitCRAssoc = "CRSubmitCRAssoc";
	public static final String act_CRAttrWithTimeStamp = "CRAttrWithTimeStamp";
	public static final String act_TaskModify = "TaskModify";
	public static final String act_TaskTransition = "TaskTransition";
	public static final String act_TaskSubmit = "TaskSubmit";
	public static final String act_TaskSubmitCRAssoc = "TaskSubmitCRAssoc";
	public static final String act_CreateRelation = "CreateRelation";
	public static final String act_DeleteRelation = "DeleteRelation";
	public static final String act_GetValueListbox = "GetValueListbox";
	public static final String act_GetListbox = "GetListbox";
	public static final String act_GetList = "GetList";
	public static final String act_GetDataListbox = "GetDataListbox";
	public static final String act_GetReport = "GetReport";
	public static final String act_GetQuery = "GetQuery";
	public static final String act_DisableServer = "disable_server";
	public static final String act_EnableServer = "enable_server";
	public static final String act_ServerDatabases = "server_databases";
	public static final String act_CentralCrDatabase = "central_cr_database";
	public static final String act_GetCentralCrDatabaseName = "get_central_cr_database_name";
	public static final String act_ServerHosts = "server_hosts";
	public static final String ACT_GET_HOST_SETTINGS = "get_host_settings";
	public static final String ACT_GET_DATABASE_SETTINGS = "get_database_settings";
	public static final String act_DisableHost = "disable_host";
	public static final String act_EnableHost = "enable_host";
	public static final String act_DisableDatabase = "disable_database";
	public static final String act_EnableDatabase = "enable_database";
	public static final String act_APIVersion = "APIVersion";
	public static final String act_ServerVersion = "ServerVersion";
	public static final String act_CreateMiscObject = "CreateMiscObject";
	public static final String act_ValidateLicense = "ValidateLicense";
	public static final String act_InitInt = "InitInt";
	public static final String act_CSHostName = "cs_host_name";
	public static final String ACT_REFRESH_CM_SECURITY_AND_USERS = "refresh_cm_security_and_users";
	public static final String act_CreateCRObject = "create_cr_object";
	public static final String act_GetObject = "get_object";
	public static final String act_GetObjectSource= "get_object_source";
	public static final String act_SetObject = "set_object";
	/**
	 * The value differs from the constant name: the text is get_server_file, while the numeric
	 * partner by name is id_GetServerObject (542).
	 */
	public static final String act_GetServerObject = "get_server_file";
	public static final String act_GetAttachmentSize = "GetAttachmentSize";
	public static final String act_GetCRFullName = "GetCRFullName";
	public static final String act_GetTaskFullName = "GetTaskFullName";
	public static final String act_GetUserPreference = "getUserPreference";
	public static final String act_ModifyUserPref = "modify_user_preferences";
	public static final String act_GetDoorsAttribute = "get_DOORS_attribute";

	public static final String act_GetAttributes = "GetAttributes";
	public static final String act_SetAttributes = "SetAttributes";
	public static final String act_PreObjectModify = "PreObjectModify";
	public static final String act_create_new_cv = "create_new_cv";
	public static final String act_delete_new_cv = "delete_new_cv";
	public static final String act_delete_cv = "delete_cv";
	public static final String act_get_new_cv = "get_new_cv";
	public static final String act_get_cv = "get_cv";
	public static final String act_create_cv_attr = "create_cv_attr";
	public static final String act_modify_cv_attr = "modify_cv_attr";
	public static final String act_delete_cv_attr = "delete_cv_attr";
	public static final String act_deleteAGroup = "deleteAGroup";
	public static final String act_createAGroup = "createAGroup";
	public static final String act_addUserToGroup = "addUserToGroup";
	public static final String act_doesGroupExist = "doesGroupExist";
	public static final String act_isUserInGroup = "isUserInGroup";
	public static final String act_VerifySignatures = "verify_signatures";
	public static final String act_GetTDSURL = "getTDSURL";

	public static final String act_ValidateDbPath = "validateDbPath";
	public static final String act_GetEncoding = "getEncoding";
	public static final String act_CallScript = "callScript";
	public static final String act_reloadAppSettings = "reloadAppSettings";
	public static final String act_FixTdsForMigration = "FixTdsForMigration";
	public static final String act_AddCMRolesForUsers = "AddCMRolesForUsers";
	public static final String act_AddUser = "AddUser";
	public static final String act_AddUsers = "AddUsers";
	public static final String act_CreateProcessPackage = "createProcessPackage";
	public static final String act_getListboxDefaultValue = "getListboxDefaultValue";

	/** Logout action. */
	final static String act_logout = "logout";
	/**
	 * These constants, together with act_logout just above, have package access rather than
	 * public, so only classes in com.torlavex.cs.servlet can refer to them.
	 */
	final static String ACT_SYNC_DATABASE = "syncDatabase";
	final static String act_exportProjectSecurityDefinitions = "exportProjectSecurityDefinitions";
	final static String act_importProjectSecurityDefinitions = "importProjectSecurityDefinitions";
	final static String act_userWebRoles = "user_web_role";
	
	// Identifiers of API Requests
	public static final int id_PreCRModify = 500;
	/**
	 * Numeric request identifiers. Checked one by one, the values from 500 to 601 are each used at
	 * most once, 556 and 570 are not assigned, and id_reloadAppSettings stands apart at 900; a new
	 * identifier has to avoid all of these to stay distinct.
	 */
	public static final int id_PreCRTransition = 501;
	public static final int id_PreCRSubmit = 502;
	public static final int id_PreCRCopy = 503;
	public static final int id_PreTaskModify = 504;
	public static final int id_PreTaskTransition = 505;
	public static final int id_PreTaskSubmit = 506;
	public static final int id_PreTaskCopy = 507;
	public static final int id_PreCRAttrModify = 508;
	/**
	 * Declared between 508 and 510 although its action string sits further down the list; nothing
	 * in this class relies on identifiers following declaration order.
	 */
	public static final int id_CRAttrWithTimeStamp=509;
	public static final int id_CRModify = 510;
	public static final int id_CRTransition = 511;
	public static final int id_CRSubmit = 512;
	public static final int id_CreateRelation = 513;
	public static final int id_TaskModify = 514;
	public static final int id_TaskTransition = 515;
	public static final int id_TaskSubmit = 516;
	public static final int id_AddUser = 517;
	public static final int id_CRSubmitCRAssoc = 518;
	public static final int id_TaskSubmitCRAssoc = 519;
	public static final int id_AddUsers = 520;
	public static final int id_DeleteRelation = 521;
	public static final int id_GetValueListbox = 522;
	public static final int id_GetListbox = 523;
	public static final int id_GetList = 524;
	public static final int id_GetDataListbox = 525;
	public static final int id_GetReport = 526;
	public static final int id_GetQuery = 527;
	public static final int id_EnableServer = 528;
	public static final int id_DisableServer = 529;
	public static final int id_ServerDatabases = 530;
    public static final int id_ServerHosts = 531;
    public static final int id_EnableHost = 532;
    public static final int id_DisableHost = 533;
    public static final int id_EnableDatabase = 534;
    public static final int id_DisableDatabase = 535;
	public static final int id_APIVersion = 536;
    public static final int id_CreateMiscObject = 537;
    public static final int id_ValidateLicense = 538;
	public static final int id_CreateCRObject = 539;
	public static final int id_GetObject = 540;
	public static final int id_SetObject = 541;
	public static final int id_GetServerObject = 542;
	public static final int id_GetAttachmentSize = 543;
	public static final int id_GetObjectSource = 544;
	public static final int id_GetUserPreference = 545;
	public static final int id_GetCRFullName = 546;
	public static final int id_GetTaskFullName = 547;
	public static final int id_ModifyUserPreference =548;
	public static final int id_CSHostName = 549;
	public static final int id_deleteAGroup = 550;
	public static final int id_createAGroup = 551;
	public static final int id_addUserToGroup = 552;
	public static final int id_doesGroupExist = 553;
	public static final int id_isUserInGroup = 554;
	public static final int id_GetDoorsAttribute = 555;
	public static final int id_VerifySignatures = 557;
	public static final int id_create_new_cv = 558;
	public static final int id_delete_new_cv = 559;

	public static final int id_create_cv_attr = 560;
	public static final int id_modify_cv_attr = 561;
	public static final int id_delete_cv_attr = 562;

	public static final int id_PreObjectModify = 563;
	public static final int id_get_new_cv = 564;
	public static final int id_get_cv = 565;
	public static final int id_delete_cv = 566;

	public static final int id_GetAttributes = 567;
	public static final int id_SetAttributes = 568;
	public static final int id_GetTDSURL = 569;
	public static final int id_AddCMRolesForUsers =571;
	public static final int id_ValidateDbPath = 572;
	public static final int id_InitInt = 573;
	public static final int id_GetEncoding = 574;
	public static final int id_CallScript = 575;
	public static final int id_GetDoorsAttribute52 = 576;
	/**
	 * Like ID_GET_HOST_SETTINGS, ID_LOGOUT, ID_SYNC_DATABASE, id_ServerVersion and
	 * ID_CREATE_PROCCESS_PACKAGE, this identifier has package access only.
	 */
	static final int ID_REFRESH_CM_SECURITY_AND_USERS = 577;
	public static final int id_getListboxDefaultValue = 578;
	static final int ID_GET_HOST_SETTINGS = 579;
	static final int ID_GET_DATABASE_SETTINGS = 580;
	static final int ID_LOGOUT = 581;
	public static final int id_CentralCrDatabase = 582;
	static final int ID_SYNC_DATABASE = 583;
	static final int id_ServerVersion = 584;
	public static final int id_GetCentralCrDatabaseName = 585;
	public static final int id_FixTdsForMigration = 586;
	static final int ID_CREATE_PROCCESS_PACKAGE = 587;
	/**
	 * The folder and report identifiers 588 to 598 have no matching action string in this class;
	 * the two project security definition identifiers 599 and 600 do.
	 */
	public static final int ID_ADD_FOLDER = 588;
	public static final int ID_DELETE_FOLDER = 589;
	public static final int ID_RENAME_FOLDER = 590;
	public static final int ID_MOVE_FOLDER_MEMBERS = 591;
	public static final int ID_LIST_FOLDERS = 592;
	public static final int ID_EXPORT_REPORT=593;
	public static final int ID_EXPORT_REPORTS_FROM_FOLDER=594;
	public static final int ID_IMPORT_REPORT=595;
	public static final int ID_CREATE_REPORT=596;
	public static final int ID_GET_FOLDER_SECURITY_RULE=597;
	public static final int ID_SET_FOLDER_SECURITY_RULE=598;
	public static final int ID_EXPORT_PROJECT_SECURITY_DEFINITIONS=599;
	public static final int ID_IMPORT_PROJECT_SECURITY_DEFINITIONS=600;
	public static final int ID_USER_WEB_ROLE=601;
	
	public static final int id_reloadAppSettings = 900;

	// General error code
	public static final int FAILED = 1000;

	// Internal Error Codes
	public static final int SUCCESS = 0;
	/**
	 * Internal codes 0 to 7 travel as the code of a CsApiException. FAILED (1000) lies outside
	 * that range; the helpers below mostly use FAILED for failures reported with a specific
	 * message and UNKNOWN_ERROR when a caught exception is replaced by a generic message.
	 */
	public static final int MISSING_REQUIRED_DATA = 1;
	public static final int LOGIN_AGAIN = 2;
	public static final int UNKNOWN_REQUEST_ACTION = 3;
	public static final int UNKNOWN_ERROR = 4;
	public static final int USER_CONFIG_DATA_ERROR = 5;
	public static final int REPORT_NAME_EXISTS = 6;
	public static final int LICENSE_ERROR = 7;

	/** Delete Action For Preference. */
	public static final String DELETE = "DELETE";

	/** Add Action For Preference. */
	public static final String ADD = "ADD";

	/** Edit Action For Preference. */
	public static final String EDIT = "EDIT";

	/** Dump Profile. */
	public static final String DUMPPROFILE = "DUMPPROFILE";

	//---------------------------------------------------------------------------
	public CsApiBase() {
	}

	//---------------------------------------------------------------------------
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Every Throwable, Errors included, is caught here and only logged, so the client gets
		// whatever PerformAction had written before the failure and this method itself sends no
		// error reply.
		try {
			this.initializeRequest(request);
			PerformAction(response);
		} catch (Throwable t) {
			// Memory usage goes to the log before the stack trace, which gives context when the
			// Throwable is an OutOfMemoryError.
			PTUtility.printMemoryUsage("CsApiBase");
			log.error("CsApiBase: Throwable Exception: ", t);
		}
	} // end of GET action

	//---------------------------------------------------------------------------
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// POST follows exactly the same path as GET; any difference between the two lies inside
		// initializeRequest.
		try {
			this.initializeRequest(request);
			PerformAction(response);
		} catch (Throwable t) {
			PTUtility.printMemoryUsage("CsApiBase");
			log.error("CsApiBase: Throwable Exception: ", t);
		}
	} // end of POST action

	//---------------------------------------------------------------------------
	public void PerformAction(HttpServletResponse response) throws IOException {
		// The base implementation answers every request with FAILED and performs no action, so a
		// servlet mapped directly to this class only ever returns this message.
		xmlResponse(response, FAILED, "Cannot access this class from a browser", "");
	} // end of PerformAction

	// ---------------------------------------------------------------------------
	protected String VerifySignatures(String token, String cvid,
			String cls, PTError ptError) throws CsApiException {
		// The result flag turns true only when the CR has no signature data or when the loaded
		// signatures verify; an unreadable CR returns the text "false" directly, which a caller
		// cannot tell apart from signatures that failed.
		boolean bResult = false;
		// Make Sure the CV still Exists
		if (DoesObjectExist(token, PTUtility.id_Problem_Show_Form, cvid, ptError) == false)
			throw new CsApiException("CsAPI: VerifySignatures: CR does not exist",
					UNKNOWN_ERROR);

		// Trap Fatal Validation Errors
		if (ptError.isFatalError())
			throw new CsApiException("CsAPI: VerifySignatures: CR could not be validated",
					UNKNOWN_ERROR);

		// One ChangeApi bound to the caller's ptError serves every step, so errors from
		// ccmProblemShow and ccmGetCRAttributeValue accumulate in the PTError the caller later
		// inspects.
		try {
			ChangeApi api = new ChangeApi(ptError);
			GroupSecurity security = new GroupSecurity(token, 0);
			// Only when group security is active for the user are the CR's write-security
			// attributes loaded for cvid and its readability checked; with security inactive the
			// signature attribute is read without this check.
			if (security.isSecurityActiveForUser()) {
				FormData crProcess = PTUtility.getCRProcessSecurity()
						.getGroupWriteSecurity();
				crProcess.addAttribute(new FormAttribute(
						"problem_number", cvid, false));
				// A failed load is logged and answered with "false" instead of an exception, the
				// same answer as an unreadable CR.
				if (!api.ccmProblemShow(token, crProcess , false)) {
					log.info("Failed to load problem details.");
					return "false";
				}
				if(!security.isObjectReadable(crProcess)) {
					return "false";
				}
			}
			
			// Get the Electronic Signature Attribute Value
			String result = api.ccmGetCRAttributeValue(token, cvid, cls);
			// Being raised inside the try, this exception meets the catch (Exception) below and is
			// replaced by the generic "Failed to verify electronic signatures" message, so the
			// attribute name in this text only shows in the log.
			if (ptError.isFatalError())
				throw new CsApiException(
						"CsAPI: VerifySignatures: CR attribute '" + cls + "' is not valid",
						UNKNOWN_ERROR);
			// If Electronic Signatures are defined for this CV
			if (result.length() > 0) {
				// The stored attribute value is handed to ESignatureMgr as loaded text; a fatal
				// error left afterwards only appends a message to ptError and does not change the
				// returned flag.
				ESignatureMgr eSignatureMgr = new ESignatureMgr(ptError);
				try {
					// Load the Electronic Signature
					eSignatureMgr.LoadESignature(result);
					// If Electronic Signatures Valid
					if (eSignatureMgr.verifySignatures()) {
						bResult = true;
					}
				} catch (Exception excp) {
					// Exceptions from loading or verifying are logged and rethrown; this
					// CsApiException is in turn caught by the outer catch and replaced with one
					// carrying the same message and code.
					log.error("VerifySignatures Exception", excp);
					throw new CsApiException(
							"CsAPI: VerifySignatures: Failed to verify electronic signatures",
							UNKNOWN_ERROR);
				}
				// Add Error Message
				if (ptError.isFatalError()) {
					ptError.appendMessage("Failed to validate the electronic signatures.");
				}
			} else {
				bResult = true;
			}
		} catch (Exception excp) {
			log.error("VerifySignatures Exception", excp);
			throw new CsApiException(
					"CsAPI: VerifySignatures: Failed to verify electronic signatures",
					UNKNOWN_ERROR);
		}
		// Answer is the text "true" or "false", ready to be placed into the XML reply.
		return bResult ? "true" : "false";
	}

	// ---------------------------------------------------------------------------
	protected String ProblemSubmitForm(String token, String role, String user,
			String dbPath, String requestAction, int cvtype, String templateFlag,
			String relationString, String cvid, String externalData, PTError ptError)
			throws CsApiException {

		// If CV ID Was Provided, Make Sure the CV still Exists
		if (cvid != null && DoesObjectExist(token, cvtype, cvid, ptError) == false)
			throw new CsApiException(
					"CsAPI: ProblemSubmitForm: CR does not exist",
					UNKNOWN_ERROR);
		// Trap Fatal Validation Errors
		if (ptError.isFatalError())
			throw new CsApiException(
					"CsAPI: ProblemSubmitForm: CR could not be validated",
					UNKNOWN_ERROR);

		// Reached after the existence check, which is skipped when cvid is null so a new CR can be
		// submitted without an id. The puts below sit outside any try, and Hashtable.put throws
		// NullPointerException on a null value, so token, role, user, dbPath, templateFlag and
		// requestAction must all be non-null or that exception leaves the method unwrapped.
		String timeStamp = PTUtility.getSystemData().GetConfigurationDataLoadTime();
		Hashtable globalData = new Hashtable();
		globalData.put("token", token);
		globalData.put("role", role);
		globalData.put("user", user);
		globalData.put("database", dbPath);
		globalData.put("timestamp", timeStamp);

		// TEMPLATE_FLAG and TEMPLATE_NAME both receive templateFlag, and ACTION_FLAG receives the
		// requested action, for use by the template.
		globalData.put("TEMPLATE_FLAG", templateFlag);
		globalData.put("ACTION_FLAG", requestAction);
		globalData.put("TEMPLATE_NAME", templateFlag);

		// Optional values are put only when non-null, because Hashtable accepts no null values.
		if (relationString != null)
			globalData.put("RELATION_NAME", relationString);

		if (cvid != null)
			globalData.put("problem_number", cvid);

		// External context data is stored twice: the raw text inside a one-entry SUPPLEMENTAL_DATA
		// table under SUPP_EXTERNAL_CONTEXT_DATA, and the parsed form under EXTERNAL_CONTEXT_DATA.
		if (externalData != null) {
			Hashtable s = new Hashtable(1);
			s.put("SUPP_EXTERNAL_CONTEXT_DATA", externalData);
			globalData.put("SUPPLEMENTAL_DATA", s);
			globalData.put("EXTERNAL_CONTEXT_DATA",
					ContextData.parseExternalContextData(externalData, false));
		}

		// The template path comes from templateFlag and role; any exception from the lookup or
		// from rendering becomes UNKNOWN_ERROR, and the original is kept only in the log.
		try {
			String templatePath = PTUtility.getSystemData().getTemplateFile(
					templateFlag, role);
			return loadTemplate(globalData, templatePath, ptError);
		} catch (Exception excp) {
			log.error("ProblemSubmitForm Exception: ", excp);
			throw new CsApiException(
					"CsAPI: ProblemSubmitForm: CR Submit Form Failed to Load",
					UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String ProblemShowForm(String token, String role, String user,
			String dbPath, int cvtype, String templateFlag, String relationString,
			String isTask, String cvid, String externalData, PTError ptError)
			throws CsApiException {
		// The outer catch at the end of this method wraps every exception thrown in this body,
		// including the CsApiExceptions raised for a missing or unknown cvid, so callers always
		// see UNKNOWN_ERROR with "Unknown Error: " followed by the inner exception's text; the
		// MISSING_REQUIRED_DATA code below never survives.
		try {
			// Get Time Stamp
			String timeStamp = PTUtility.getSystemData()
					.GetConfigurationDataLoadTime();

			// For Holding Global Template Variables
			Hashtable globalData = new Hashtable();

			// Verify Change Request ID Was Provided
			if (cvid == null)
				throw new CsApiException(
						"CsAPI: ProblemShowForm: Supply a change request ID",
						MISSING_REQUIRED_DATA);

			// Make Sure the CV Exists
			if (DoesObjectExist(token, cvtype, cvid, ptError) == false)
				throw new CsApiException(
						"CsAPI: ProblemShowForm: Unknown change request",
						MISSING_REQUIRED_DATA);
			// Make Sure No Verification Problems Occurred
			if (ptError.isFatalError())
				throw new CsApiException(
						"CsAPI: ProblemShowForm: CR Verification Error: "
								+ ptError.getMessage(), UNKNOWN_ERROR);

			// If External Data Exists
			if (externalData != null) {
				// Same two-form storage of external context data as in ProblemSubmitForm: raw text
				// under SUPPLEMENTAL_DATA and the parsed form under EXTERNAL_CONTEXT_DATA.
				Hashtable s = new Hashtable(1);
				s.put("SUPP_EXTERNAL_CONTEXT_DATA", externalData);
				globalData.put("SUPPLEMENTAL_DATA", s);
				globalData.put("EXTERNAL_CONTEXT_DATA",
						ContextData.parseExternalContextData(externalData, false));
			}

			// The only exception Hashtable.put raises here is NullPointerException, which happens
			// when role, token, timeStamp, user, dbPath or templateFlag is null.
			try {
				// Add Required Attributes
				globalData.put("role", role);
				globalData.put("token", token);
				globalData.put("timestamp", timeStamp);
				globalData.put("user", user);
				globalData.put("database", dbPath);
				globalData.put("problem_number", cvid);
				globalData.put("TEMPLATE_NAME", templateFlag);

				// Add Optional Requested Action
				if (relationString != null)
					globalData.put("RELATION_NAME", relationString);

				// Add Optional Requested Action
				if (isTask != null)
					globalData.put("SUB_IS_MODIFIABLE", isTask);
			} catch (Exception excp) {
				log.error("ProblemShowForm Exception: Invalid Format.", excp);
				throw new CsApiException(
						"CsAPI: ProblemShowForm: CR Failed to Load", UNKNOWN_ERROR);
			}

			// Load Proper Object Creation Form
			switch (cvtype) {
			// A plain show form resolves templateFlag and role to a template path directly and
			// renders it with loadTemplate.
			case PTUtility.id_Problem_Show_Form:
				String templatePath = PTUtility.getSystemData().getTemplateFile(
						templateFlag, role);
				return loadTemplate(globalData, templatePath, ptError);
			// An attribute show form goes through LoadTemplate, which reads the CR attribute named
			// by templateFlag and uses its value as the template name; LoadTemplate returns null
			// on failure and leaves the reason in ptError.
			case PTUtility.id_Problem_Attr_Show_Form:
				return LoadTemplate(globalData, templateFlag, role, cvtype, ptError);
			// Any other cvtype is refused; the outer catch then turns UNKNOWN_REQUEST_ACTION into
			// UNKNOWN_ERROR.
			default: // Unknown request type!
				throw new CsApiException(
						"CsAPI: ProblemShowForm: Unknown Request",
						UNKNOWN_REQUEST_ACTION);
			}

		} catch (Exception ex) {
			log.error("ProblemShowForm Exception: Unknown Error.", ex);
			throw new CsApiException("CsAPI: ProblemShowForm: Unknown Error: "
					+ ex, UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String LoadForm(String token, String role, String user,
			String dbPath, String requestAction, String templateFlag,
			PTError ptError) throws CsApiException {
		// Get Time Stamp
		String timeStamp = PTUtility.getSystemData().GetConfigurationDataLoadTime();

		// For Holding Global Template Variables
		Hashtable globalData = new Hashtable();

		// Same variables as ProblemSubmitForm without the CR-specific ones. These puts precede the
		// try, so a null argument surfaces as NullPointerException rather than CsApiException.
		globalData.put("token", token);
		globalData.put("role", role);
		globalData.put("user", user);
		globalData.put("database", dbPath);
		globalData.put("timestamp", timeStamp);

		globalData.put("TEMPLATE_FLAG", templateFlag);
		globalData.put("ACTION_FLAG", requestAction);
		globalData.put("TEMPLATE_NAME", templateFlag);

		// The log and exception texts name TaskSubmitForm; the code path is the generic template
		// load shared with ProblemSubmitForm.
		try {
			String templatePath = PTUtility.getSystemData().getTemplateFile(
					templateFlag, role);
			return loadTemplate(globalData, templatePath, ptError);
		} catch (Exception excp) {
			log.error("TaskSubmitForm Exception: ", excp);
			throw new CsApiException(
					"CsAPI: TaskSubmitForm: Task Submit Form Failed to Load",
					UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String TaskShowForm(UserInfo userInfo, int taskType,
			String templateFlag, String relationString, String isTask, String number,
			PTError ptError) throws CsApiException {
		// Unlike ProblemShowForm, no existence check runs here; only a fatal error already present
		// in ptError from earlier calls stops the load. As there, the outer catch replaces every
		// inner code with UNKNOWN_ERROR.
		try {
			// For Holding Global Template Variables
			Hashtable globalData = new Hashtable();

			// Verify Task ID Was Provided
			if (number == null)
				throw new CsApiException(
						"CsAPI: TaskShowForm: Supply a Task ID",
						MISSING_REQUIRED_DATA);
			// Make Sure No Verification Problems Occurred
			if (ptError.isFatalError())
				throw new CsApiException(
						"CsAPI: TaskShowForm: Task Verification Error: "
								+ ptError.getMessage(), UNKNOWN_ERROR);
			try {
				// Add Required Attributes
				globalData.put("role", userInfo.getRole());
				// The token and database values come from UserInfo, and from_db_path carries the
				// context database, which do_Show reads to pick the database for the task lookup
				// in the attribute-form case.
				globalData.put("token", userInfo.getcontextDatabaseToken());
				globalData.put("timestamp", PTUtility.getSystemData().GetConfigurationDataLoadTime());
				globalData.put("user", userInfo.getUser());
				globalData.put("database", userInfo.getDatabase());
				globalData.put("from_db_path", userInfo.getContextDatabase());
				globalData.put("task_number", number);
				globalData.put("TEMPLATE_NAME", templateFlag);

				// Add Optional Requested Action
				if (relationString != null)
					globalData.put("RELATION_NAME", relationString);

				// Add Optional Requested Action
				if (isTask != null)
					globalData.put("SUB_IS_MODIFIABLE", isTask);
			} catch (Exception excp) {
				log.error("TaskShowForm Exception: Invalid Format.", excp);
				throw new CsApiException(
						"CsAPI: TaskShowForm: Task Failed to Load", UNKNOWN_ERROR);
			}

			String templatePath;
			// Load Proper Object Creation Form
			switch (taskType) {
			// A plain task show form resolves templateFlag and the user's role to a template path
			// and renders it directly.
			case PTUtility.id_Task_Show_Form:
				templatePath = PTUtility.getSystemData().getTemplateFile(
						templateFlag, userInfo.getRole());
				return loadTemplate(globalData, templatePath, ptError);
			// The attribute form reads the task attribute named by templateFlag to choose the
			// template; an IdException maps to MISSING_REQUIRED_DATA here, but that exception is
			// rewrapped by the outer catch like every other.
			case PTUtility.id_Task_Attr_Show_Form:
				try {
					return LoadTemplate(globalData, templateFlag,
							userInfo.getRole(), taskType, ptError);
				} catch (IdException excp) {
					throw new CsApiException(
							"CsAPI: TaskShowForm: Unknown Task",
							MISSING_REQUIRED_DATA);
				}
			default: // Unknown request type!
				throw new CsApiException(
						"CsAPI: TaskShowForm: Unknown Request",
						UNKNOWN_REQUEST_ACTION);
			}
		} catch (Exception ex) {
			log.error("TaskShowForm Exception: Unknown Error.", ex);
			throw new CsApiException("CsAPI: TaskShowForm: Unknown Error: "
					+ ex, UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String FramesetForm(String token, String role, String user,
			String dbPath, String requestAction, String templateFlag,
			String taskName, String changeRequestStatus, String cvid,
			String secondChangeRequestStatus, String secondCvid,
			String externalData, PTError ptError) throws CsApiException {
		// Get Time Stamp
		String timeStamp = PTUtility.getSystemData().GetConfigurationDataLoadTime();

		// For Holding Global Template Variables
		RequestParameters globalData = new RequestParameters();

		// Uses RequestParameters instead of the Hashtable used by the other form loaders, and
		// PTUtility.parseTemplate instead of a template file path.
		globalData.addParameter("token", token);
		globalData.addParameter("role", role);
		globalData.addParameter("user", user);
		globalData.addParameter("database", dbPath);

		globalData.addParameter("TEMPLATE_FLAG", templateFlag);
		globalData.addParameter("ACTION_FLAG", requestAction);
		globalData.addParameter("timestamp", timeStamp);

		globalData.addParameter("task_number", taskName);
		globalData.addParameter("status", changeRequestStatus);
		globalData.addParameter("problem_number", cvid);

		globalData.addParameter("status", secondChangeRequestStatus);
		globalData.addParameter("cvid", secondCvid);

		globalData.addParameter("EXTERNAL_CONTEXT_DATA", externalData);

		try {
			// A null result or a fatal ptError both count as failure; the exception raised here is
			// caught below and rethrown with the same message and code.
			String globalResult = PTUtility.parseTemplate(globalData, ptError);
			if (globalResult == null || ptError.isFatalError()) {
				log.info("FramesetForm Exception: Parse Error");
				throw new CsApiException(
						"CsAPI: FramesetForm: Frameset Failed to Load",
						UNKNOWN_ERROR);
			}

			return globalResult;
		} catch (Exception excp) {
			log.error("FramesetForm Exception: ", excp);
			throw new CsApiException(
					"CsAPI: FramesetForm: Frameset Failed to Load",
					UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String PreCRAttrModify(String token, String role, String user,
			String dbPath, String templateFlag, String cvid, boolean includeInvalid,
			PTError ptError) throws CsApiException {
		// Reads the CR attribute named by templateFlag to find the state, loads the state's
		// security form for role, adds the CR's valid transitions when the user can write, and
		// returns a csapi_cobject_vector. A null templateFlag makes length() throw
		// NullPointerException, and like every inner CsApiException it ends in the outer catch as
		// UNKNOWN_ERROR.
		try {
			// Verify Template Flag Was Provided
			if (templateFlag.length() == 0)
				throw new CsApiException(
						"CsAPI: PreCRAttrModify: Supply a Template Flag",
						UNKNOWN_ERROR);
			// Verify Change Request ID Was Provided
			if (cvid == null)
				throw new CsApiException(
						"CsAPI: PreCRAttrModify: Supply a change request ID",
						MISSING_REQUIRED_DATA);
			// Make Sure the CV Exists
			if (DoesObjectExist(token, PTUtility.id_Problem_Attr_Show_Form, cvid, ptError) == false)
				throw new CsApiException(
						"CsAPI: PreCRAttrModify: Unknown change request",
						MISSING_REQUIRED_DATA);
			// Make Sure No Verification Problems Occurred
			if (ptError.isFatalError())
				throw new CsApiException(
						"CsAPI: PreCRAttrModify: CR Verification Error: "
								+ ptError.getMessage(), UNKNOWN_ERROR);

			// Get Time Stamp
			String timeStamp = PTUtility.getSystemData()
					.GetConfigurationDataLoadTime();

			// For Holding Global Template Variables
			Hashtable globalData = new Hashtable();

			try {
				// Add Required Attributes
				globalData.put("role", role);
				globalData.put("token", token);
				globalData.put("timestamp", timeStamp);
				globalData.put("user", user);
				globalData.put("database", dbPath);
				globalData.put("problem_number", cvid);
				// The template flag itself is put as a key with an empty value; do_Show uses it as
				// the attribute name and removes this key again once the CR is loaded.
				globalData.put(templateFlag, "");
			} catch (Exception excp) {
				log.info("PreCRAttrModify Exception: Invalid Format.");
				throw new CsApiException(
						"CsAPI: PreCRAttrModify: CR Failed to Load", UNKNOWN_ERROR);
			}

			String crStatus;
			try {
				// crStatus receives the CR's value for the attribute named by templateFlag; an
				// unreadable CR is reported as MISSING_REQUIRED_DATA here before the outer rewrap.
				crStatus = do_Show(globalData, PTUtility.id_Problem_Attr_Show_Form, templateFlag, ptError);
				if (ptError.isFatalError()) {
					log.info("Failed to retrieve CR data");
					throw new CsApiException(
							"CsAPI: PreCRAttrModify: Failed to retrieve CR data",
							UNKNOWN_ERROR);
				}
			} catch (CrNotReadableException ex) {
				throw new CsApiException(
						"CsAPI: PreCRAttrModify: Unknown change request",
						MISSING_REQUIRED_DATA);
			} catch (Exception ex) {
				log.info("LoadTemplate Exception: " + ex.getMessage());
				log.info("Failed to Load the Template");
				throw new CsApiException(
						"CsAPI: PreCRAttrModify: Failed to Load the Template",
						UNKNOWN_ERROR);
			}
			// If CR Does Not Have a Status Attribute
			if (crStatus.length() == 0) {
				log.info("Failed to retrieve attribute value");
				throw new CsApiException(
						"CsAPI: PreCRAttrModify: Failed to retrieve attribute value",
						UNKNOWN_ERROR);
			}

			ChangeApi csapi = new ChangeApi(ptError);
			FormData cRData;
			try {
				// Get Change Request Information
				cRData = new FormData();
				// ccmGetCRProcessInfo fills cRData with the VALID_TRANSITIONS entry for this CR
				// and user; it is rendered into the reply further down only when the user may
				// write.
				if (!csapi.ccmGetCRProcessInfo(token, user, cvid,
						null, null, "VALID_TRANSITIONS", cRData)) {
					log.info("Failed to get Transition Link Data");
					throw new CsApiException(
							"CsAPI: PreCRAttrModify: Failed to get Transition Link Data",
							UNKNOWN_ERROR);
				}
				if (ptError.isFatalError()) {
					log.info("Failed to retrieve CR Transition data");
					throw new CsApiException(
							"CsAPI: PreCRAttrModify: Failed to retrieve CR Transition data",
							UNKNOWN_ERROR);
				}
			} catch (Exception excp) {
				log.info("ccmGetCRProcessInfo Exception: "
						+ excp.getMessage());
				log.info("Failed to Load CR Transition data");
				throw new CsApiException(
						"CsAPI: PreCRAttrModify: Failed to Load CR Transition data",
						UNKNOWN_ERROR);
			}
			try {
				// The attribute set to show is the security form for the user's role in state
				// crStatus, filled with the CR's values by ccmProblemShow.
				FormData crProcess = PTUtility.getCRProcessSecurity()
						.getStateSecurity(role, crStatus, false,
								cvid, null);

				if (!csapi.ccmProblemShow(token, crProcess, false)) {
					log.info("Failed to Load CR Details");
					throw new CsApiException(
							"CsAPI: PreCRAttrModify: Failed to Load CR Details",
							UNKNOWN_ERROR);
				}
					
				// When the CR is not writable for the user, every attribute is marked read-only
				// and isObjectWritable suppresses the transition links, so the client gets a
				// view-only form.
				GroupSecurity groupSecurity = new GroupSecurity(token, 0);
				boolean isObjectWritable = true;
				if (!groupSecurity.isObjectWritable(crProcess)) {
					isObjectWritable = false;
					// Here the system decides if attributes that should not be
					// modified are set as ReadOnly.
					for (Enumeration e = crProcess.enumKeys(); e
							.hasMoreElements();)
						crProcess.getAttribute((String) e
								.nextElement()).setReadOnly();
				}

				// Forced-in attributes are removed before the reply so they count neither in
				// csapi_cobject_data_size nor in the attribute elements.
				crProcess.removeAllForcedInAttributes();
				StringBuilder response = new StringBuilder("");

				// Reply shape: size, transition text, one toXml element per remaining attribute,
				// and an empty association element; the size equals the number of attribute
				// elements emitted.
				response.append("<csapi_cobject_vector>");
				response.append("<csapi_cobject_data_size>");
				response.append(Integer.toString(crProcess.size()));
				response.append("</csapi_cobject_data_size>");
				response.append("<csapi_cobject_vector_transitions>");
				if (isObjectWritable) // Add Transition Links if User Can Modify
					response.append(PTUtility.xmlEncode(
							DbUtils.getCRProcessData(cRData,
									"VALID_TRANSITIONS", includeInvalid, true),
							false));
				response.append("</csapi_cobject_vector_transitions>");
				for (Enumeration e = crProcess.enumKeys(); e.hasMoreElements();)
					response.append(crProcess.getAttribute((String) e
							.nextElement()).toXml());
				response.append("<csapi_cobject_vector_assoc>");
				response.append("</csapi_cobject_vector_assoc>");
				response.append("</csapi_cobject_vector>");
				return response.toString();
			} catch (Exception ex) {
				log.info("Failed to retrieve CR data");
				throw new CsApiException(
						"CsAPI: PreCRAttrModify: Failed to retrieve CR data",
						UNKNOWN_ERROR);
			}
		} catch (Exception ex) {
			log.error("PreCRAttrModify Exception: Unknown Error.", ex);
			throw new CsApiException(
					"CsAPI: PreCRAttrModify: Unknown Error: " + ex,
					UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String getValueListbox(String dbPath, String configName,
			int section) throws CsApiException {
		// Looks up the value listbox for dbPath, configName and section. The "Invalid value
		// listbox" exception is raised inside the try and therefore replaced by the generic
		// "Failed to get value listbox" message below.
		try {
			// Initialize error handling class
			PTError ptError = new PTError();

			// Get Value Listbox Values
			ConfigEntry ce = PTUtility.getSystemData().GetValueListBoxItem(dbPath, configName,
					section, ptError);

			// If No Value Listbox Entry Found
			if (ce == null || ptError.isFatalError()) {
				log.info("Invalid value listbox");
				throw new CsApiException("CsAPI: getValueListbox: Invalid value listbox", UNKNOWN_ERROR);
			}
			// Return a List of Values
			return ce.GetValueValuesAsXML();
		} catch (Exception ex) {
			log.info("Failed to get value listbox");
			throw new CsApiException("CsAPI: getValueListbox: Failed to get value listbox",
					UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String getReportDefinition(UserInfo userInfo, String reportName, String dbPath, int section) throws CsApiException {
		// Initialize error handling class
		PTError ptError = new PTError();

		// Get Report Entry
		ConfigFile configFile = PTUtility.getSystemData().GetCfg(userInfo.getToken(), userInfo.getDatabase(), section, ptError, false);
		ConfigEntry ce = configFile.GetRelReportEntry(reportName);

		// If No Report Entry Found
		if ( ce == null || ptError.isFatalError()) {
			return null;
		}

		// Return the Report Values
		StringBuilder response = new StringBuilder("<csapi_report_entry>");
		// The entry holds the report's configuration copied out of configFile and the name of its
		// parent folder; a null parent folder from getParentFolderWithReadSecurity is written as
		// an empty name.
		try {
			// Add the whole report config file.
			response.append("<").append("csapi_config_file").append(">");
			response.append(PTUtility.xmlEncode(
					ReportUtils.copyReportConfigEntries(ce, configFile), false));
			response.append("</").append("csapi_config_file").append(">");
			// Add folder name
			FolderMgr folderMgr = FolderMgr.getInstance(userInfo);
			String parentFolder = folderMgr.getParentFolderWithReadSecurity(section, dbPath, ce.GetName());
			if (parentFolder == null) {
				parentFolder = "";
			}
			response.append("<csapi_folder_name>");
			response.append(PTUtility.xmlEncode(parentFolder, false));
			response.append("</csapi_folder_name>");
		}catch(Exception ex) {
			// Exceptions here keep their message and cause, but no error code is passed to
			// CsApiException.
			throw new CsApiException(ex.getMessage(), ex);
		}
		response.append("</csapi_report_entry>");

		return response.toString();
	}

	//----------------------------------------------------------------------------------------
	protected String getReportDefinitionsForFolder(UserInfo userInfo, String folderName, String dbPath, int type) throws CsApiException {
		// Each member of the folder is rendered through getReportDefinition with type as the
		// section. An empty folder, or one where every member returns null, yields a single
		// <csapi_no_results /> marker; for example a folder of three reports where two resolve
		// gives two entries and no marker.
		FolderMgr folderMgr = FolderMgr.getInstance(userInfo);
		StringBuilder response = new StringBuilder("<csapi_report_entries>");
		try {
			List<String> reportNames = folderMgr.getFolderMembers(type, dbPath, folderName);
			if(reportNames.isEmpty()) {
				response.append("<csapi_no_results />");
			}else {
				boolean isContent = false;
				for (String reportName : reportNames) {
					String reportDefinitions = getReportDefinition(userInfo, reportName, dbPath, type);
					if(reportDefinitions != null) {
						response.append(reportDefinitions);
						isContent = true;
					}
				}
				if(!isContent) {
					response.append("<csapi_no_results />");
				}
			}
		} catch (FolderOperationException e) {
			// Only FolderOperationException is converted (to FAILED, with cause); CsApiException
			// from getReportDefinition passes through unchanged.
			throw new CsApiException(e.getMessage(), CsApiBase.FAILED, e);
		}
		response.append("</csapi_report_entries>");

		return response.toString();
	}

	// ---------------------------------------------------------------------------
	protected String getReport(String reportName, String dbPath, int section)
			throws CsApiException {
		// Builds name, export form, query fields and subreports for one report. The query tags are
		// always present: empty when the report names no query or the query lookup fails, filled
		// from the query entry otherwise.
		try {
			// Initialize error handling class
			PTError ptError = new PTError();

			// Get Report Entry
			ConfigEntry ce = null;
			ce = PTUtility.getSystemData().GetRelReportItem(reportName, dbPath,
					section, ptError);

			// If No Report Entry Found
			if (ce == null || ptError.isFatalError()) {
				log.info("Invalid report");
				throw new CsApiException("CsAPI: getReport: Invalid report",
						UNKNOWN_ERROR);
			}
			// Return the Report Values
			StringBuilder response = new StringBuilder("");
			response.append("<csapi_name>");
			response.append(PTUtility.xmlEncode(ce.GetName(), false));
			response.append("</csapi_name>");

			response.append("<csapi_export_form>");
			response.append(PTUtility.xmlEncode(ce.GetExportForm(), false));
			response.append("</csapi_export_form>");

			if (ce.GetQuery().length() > 0) {
				// Get Query Based on Name
				ConfigEntry cq = PTUtility.getSystemData().GetQueryItem(ce.GetQuery(),
						dbPath, section, ptError);
				if (cq == null || ptError.isFatalError()) {
					// Add Query Values
					response.append("<csapi_qry_name>");
					response.append("</csapi_qry_name>");

					response.append("<csapi_qry_string>");
					response.append("</csapi_qry_string>");

					response.append("<csapi_date_last_run>");
					response.append("</csapi_date_last_run>");
				} else {
					// Add Query Values
					response.append("<csapi_qry_name>");
					response.append(PTUtility.xmlEncode(cq.GetName(), false));
					response.append("</csapi_qry_name>");

					response.append("<csapi_qry_string>");
					response.append(PTUtility.xmlEncode(cq.GetQryString(), false));
					response.append("</csapi_qry_string>");

					response.append("<csapi_date_last_run>");
					response.append(PTUtility.xmlEncode(cq.GetDateLastRunAsStr(),
							false));
					response.append("</csapi_date_last_run>");
				}
			} else {
				// Add Query Values
				response.append("<csapi_qry_name>");
				response.append("</csapi_qry_name>");

				response.append("<csapi_qry_string>");
				response.append("</csapi_qry_string>");

				response.append("<csapi_date_last_run>");
				response.append("</csapi_date_last_run>");
			}

			response.append("<csapi_subreports>");
			// Add Each Sub Report
			int cnt = 0;
			// cnt holds the relation type at index rd, and the loop stops at the first index whose
			// type is not positive. For example, positive types at indices 0 and 1 and zero at
			// index 2 produce two csapi_subreport elements.
			for (int rd = 0; (cnt = ce.GetRelationType(rd)) > 0; ++rd) {
				response.append("<csapi_subreport>");
				response.append("<csapi_subreport_name>");
				response.append(PTUtility.xmlEncode(ce.GetRelationDef(rd), false));
				response.append("</csapi_subreport_name>");

				response.append("<csapi_relation_name>");
				response.append(PTUtility.xmlEncode(ce.GetRelationName(rd), false));
				response.append("</csapi_relation_name>");

				// A relation type other than the three known ids still yields a subreport element,
				// only without a csapi_relation_type child.
				switch (cnt) {
				case PTUtility.id_PROBLEM:
					response.append("<csapi_relation_type>");
					response.append("PROBLEM_TYPE");
					response.append("</csapi_relation_type>");
					break;
				case PTUtility.id_TASK:
					response.append("<csapi_relation_type>");
					response.append("TASK_TYPE");
					response.append("</csapi_relation_type>");
					break;
				case PTUtility.id_OBJECT:
					response.append("<csapi_relation_type>");
					response.append("OBJECT_TYPE");
					response.append("</csapi_relation_type>");
					break;

				default:
				}
				response.append("</csapi_subreport>");

			}
			response.append("</csapi_subreports>");

			return response.toString();
		} catch (Exception ex) {
			log.info("Failed to get report");
			throw new CsApiException("CsAPI: getReport: Failed to get report",
					UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String getQuery(String queryName, String dbPath, int section)
			throws CsApiException {
		// Returns name, query string and last-run date; an unknown query or fatal error is
		// reported as the generic "Failed to get query" because the inner exception is caught
		// below.
		try {
			// Initialize error handling class
			PTError ptError = new PTError();

			// Get Query Entry
			ConfigEntry ce = PTUtility.getSystemData().GetQueryItem(queryName,
					dbPath, section, ptError);

			// If No Query Entry Found
			if (ce == null || ptError.isFatalError()) {
				log.info("Invalid query");
				throw new CsApiException("CsAPI: getQuery: Invalid query",
						UNKNOWN_ERROR);
			}

			// Return the Query Values
			StringBuilder response = new StringBuilder("");

			response.append("<csapi_name>");
			response.append(PTUtility.xmlEncode(ce.GetName(), false));
			response.append("</csapi_name>");

			response.append("<csapi_qry_string>");
			response.append(PTUtility.xmlEncode(ce.GetQryString(), false));
			response.append("</csapi_qry_string>");

			response.append("<csapi_date_last_run>");
			response.append(PTUtility.xmlEncode(ce.GetDateLastRunAsStr(), false));
			response.append("</csapi_date_last_run>");

			return response.toString();
		} catch (Exception ex) {
			log.info("Failed to get query");
			throw new CsApiException("CsAPI: getQuery: Failed to get query",
					UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String getListbox(String dbPath, String configName, String role,
			int section) throws CsApiException {
		// The entry is found by configName, role and section; dbPath only comes into play when the
		// values are read from the entry.
		try {
			// Initialize error handling class
			PTError ptError = new PTError();

			// Get Value Listbox Values
			ConfigEntry ce = PTUtility.getSystemData().GetListBoxItem(configName, role,
					section, ptError);

			// If No Lookup Table Entry Found
			if (ce == null || ptError.isFatalError()) {
				log.info("Invalid listbox");
				throw new CsApiException("CsAPI: getListbox: Invalid listbox",
						UNKNOWN_ERROR);
			}

			// An entry that names an external source is filled by ExternalListboxFetcher with an
			// empty parameter map; otherwise the entry's own values for dbPath are returned.
			if (ce.getExternal().length() > 0) {
				UserInfo userInfo = new CcmApi().GetActiveUserInfo(role);
				ExternalListboxFetcher fetcher = new ExternalListboxFetcher(userInfo);
				return fetcher.getListboxValuesAsXml(configName, new HashMap());
			} else {
				// Return a List of Values
				return ce.GetValuesAsXML(dbPath); 
			}
		} catch (Exception ex) {
			log.info("Failed to get listbox");
			throw new CsApiException("CsAPI: getListbox: Failed to get listbox",
					UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String getDataListbox(String dbPath, String configName,
			String role, int section) throws CsApiException {
		// Two lookups: the data listbox entry names the lists for dbPath, and that name is then
		// resolved to a list entry. The reply is the list's section type followed by its values.
		try {
			// Initialize error handling class
			PTError ptError = new PTError();

			// Get Value Listbox Values
			ConfigEntry ce = PTUtility.getSystemData().GetDataListBoxItem(configName, role,
					section, ptError);

			// If No Lookup Table Entry Found
			if (ce == null || ptError.isFatalError()) {
				log.info("Invalid datalistbox");
				throw new CsApiException(
						"CsAPI: getDataListbox: Invalid datalistbox",
						UNKNOWN_ERROR);
			}
			// Get List Data Container
			ce = PTUtility.getSystemData().GetListItem(ce.GetLists(dbPath), role,
					section, ptError);
			// If No Lookup Table Entry Found
			if (ce == null || ptError.isFatalError()) {
				log.info("Invalid datalistbox list");
				throw new CsApiException(
						"CsAPI: getDataListbox: Invalid datalistbox list",
						UNKNOWN_ERROR);
			}

			// Return a List of Values
			StringBuilder result = new StringBuilder("<").append("csapi_section").append(">");
			result.append(PTUtility.xmlEncode(ConfigFile
					.getSectionType(ce.GetSection()), false));
			result.append("</").append("csapi_section").append(">");
			result.append(ce.GetValuesAsXML());
			return result.toString();
		} catch (Exception ex) {
			log.info("Failed to get datalistbox");
			throw new CsApiException(
					"CsAPI: getDataListbox: Failed to get datalistbox",
					UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String getList(String configList, String dbPath, int section)
			throws CsApiException {
		// Same reply shape as getDataListbox (section type, then values), with the list found
		// directly by configList.
		try {
			// Initialize error handling class
			PTError ptError = new PTError();

			// Get Value Listbox Values
			ConfigEntry ce = PTUtility.getSystemData().GetListItem(configList, dbPath,
					section, ptError);

			// If No Lookup Table Entry Found
			if (ce == null || ptError.isFatalError()) {
				log.info("Invalid list");
				throw new CsApiException("CsAPI: getList: Invalid list",
						UNKNOWN_ERROR);
			}
			// Return a List of Values
			StringBuilder result = new StringBuilder("<").append("csapi_section").append(">");
			result.append(PTUtility.xmlEncode(ConfigFile
					.getSectionType(ce.GetSection()), false));
			result.append("</").append("csapi_section").append(">");
			result.append(ce.GetValuesAsXML());
			return result.toString();
		} catch (Exception ex) {
			log.info("Failed to get list");
			throw new CsApiException("CsAPI: getList: Failed to get list",
					UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String CreateMiscObject(String token, String objectName,
			PTError ptError) throws CsApiException {
		// A null result from ccmCreateMiscObject becomes a failure text returned as the answer
		// unless ptError is fatal; the FAILED exception raised for a fatal error is caught below
		// and replaced by UNKNOWN_ERROR.
		try {
			// Create Object for API Calls
			RelationApi csapi = new RelationApi(ptError);
			String response = "";

			// Create the Object
			response = csapi.ccmCreateMiscObject(token, objectName);
			if (response == null)
				response = "Failed to Create new Object";
			// If Failed to Create Object
			if (ptError.isFatalError()) {
				log.info("Failed to create new Object: " + ptError.getMessage());
				throw new CsApiException(
						"CsAPI: CreateMiscObject: Failed to create new Object: "
								+ ptError.getMessage(), FAILED); // Return
																	// Warning
																	// to User
			}
			return response;
		} catch (Exception ex) {
			log.info("Failed to create new Object");
			throw new CsApiException(
					"CsAPI: CreateMiscObject: Failed to create new Object",
					UNKNOWN_ERROR);
		}
	}

	//---------------------------------------------------------------------------
	protected String validateLicense(String licensedModuleName) {
		// Answers "true" unless validateLicenseByName throws; the exception itself is logged only
		// at debug level and the caller sees just "false".
		LicenseManager licenseManager = ServiceLocator.licenseManager();
		String result = "true";
		try {
			licenseManager.validateLicenseByName(licensedModuleName);
		}catch (Exception e) {
			if(log.isDebugEnabled()) {
				log.debug("Failed to validate license.", e);
			}
			result = "false";
		}
		return result;
	}
	
	/**
	 * Same shape as validateLicense, but the check goes through checkLicenseByName with the
	 * requesting user's details.
	 */
	protected String initIntegration(UserInfo userInfo,String licensedModuleName) {
		LicenseManager licenseManager = ServiceLocator.licenseManager();
		String result = "true";
		try {
			licenseManager.checkLicenseByName(userInfo,licensedModuleName);
		}catch (Exception e) {
			if(log.isDebugEnabled()) {
				log.debug("Failed to validate license.", e);
			}
			result = "false";
		}
		return result;
	}
	
	/**
	 * Calls the bsf script specified by the given file name. Passes the script
	 * information such as the username.
	 * 
	 * @param userInfo Details about the current web user
	 * @param filename Name of the script file to execute.
	 * @param scriptParam Data handed to the script as "scriptData".
	 * @return The "results" value set by the script.
	 */
	protected String callBsfScript(UserInfo userInfo, String filename, String scriptParam) 
					throws IOException, UnsupportedLanguageException, BSFException, CsApiException {
		// The script sees four beans: userName, database, token and scriptData. After it runs,
		// "results" becomes the answer and "success" decides the outcome. For example success 0
		// returns results; success 5 throws CsApiException with results as message and code 5; a
		// script that never sets success yields code FAILED (1000). A non-String results or
		// non-Integer success raises ClassCastException from the casts.
		String result;
		ScriptLauncher launcher = new ScriptLauncher();
		launcher.registerBean("userName", userInfo.getUser());
		launcher.registerBean("database", userInfo.getDatabase());
		launcher.registerBean("token", userInfo.getToken());
		launcher.registerBean("scriptData", scriptParam);
		// Run the script from the scripts directory.
		launcher.executeScript(PTUtility.getScriptsDir(), filename);
		result = (String) launcher.lookupBean("results");
		Integer status = (Integer) launcher.lookupBean("success");
		if (status == null) {
			status = new Integer(FAILED);
		}
		if (status.intValue() != SUCCESS) {
			throw new CsApiException(result, status.intValue());
		}
		
		return result;
	}
	// ---------------------------------------------------------------------------
	protected String CreateCRObject(String token, String cvid, String relationName,
			String objectType, String attrType, String comment, boolean isReplaced, 
			String source, String attachmentName, String length, PTError ptError)
			throws CsApiException {

		// Verify an Attachment Object Was Provided
		if ((attachmentName == null) || (attachmentName.length() == 0))
			throw new CsApiException(
					"CsAPI: CreateCRObject: Must provide a attachment name",
					FAILED);
		// Validation order is attachment name, size, CR id, relation name, web type, then file
		// name; these checks sit outside the try, so each keeps its FAILED code.
		if ((length == null) || (length.length() == 0))
			throw new CsApiException(
					"CsAPI: CreateCRObject: Must provide a attachment size",
					FAILED);
		// Verify a Change Request Number Was Provided
		if ((cvid == null) || (cvid.length() == 0))
			throw new CsApiException("CsAPI: CreateCRObject: Must provide a CR ID",
					FAILED);
		// Verify a Relation Type Was Provided
		if ((relationName == null) || (relationName.length() == 0))
			throw new CsApiException(
					"CsAPI: CreateCRObject: Must provide a relation name",
					FAILED);
		// Verify an Object Type Was Provided
		if ((objectType == null) || (objectType.length() == 0))
			throw new CsApiException("CsAPI: CreateCRObject: Must provide a web type",
					FAILED);
		// Verify a File Name was Provided
		if ((source == null) || (source.length() == 0))
			throw new CsApiException(
					"CsAPI: CreateCRObject: Must provide a file name", FAILED);

		// Two steps: setAttachment creates the attachment object and returns its id, then
		// ccmCreateProblemObjectRelation links that id to cvid under relationName. Any failure in
		// between, including the FAILED exceptions raised here, is replaced by UNKNOWN_ERROR in
		// the catch below.
		try {
			// Create Object for API Calls
			ChangeApi csapi = new ChangeApi(ptError);
			RelationApi rapi = new RelationApi(ptError);

			String response = "";

			// Create Open File Source Data
			Object ser = null;

			// Add Fields for Object Creation
			Hashtable data = new Hashtable();
			// source names the uploaded file inside the temp directory; type and comment are added
			// only when non-empty.
			data.put("problem_number", cvid);
			data.put("object_web_type", objectType);
			data.put("attachment_name", attachmentName);
			data.put("source", source); // the temporary File Name
			data.put("attachment_size", length);
			data.put("relation_name", relationName);
			// Check for Optional Attachment Type
			if ((attrType != null) && (attrType.length() > 0))
				data.put("type", attrType);
			// Check for Optional Comment
			if ((comment != null) && (comment.length() > 0))
				data.put("comment", comment);

			// Create New Attachment Object
			if ((response = csapi.setAttachment(token, data, isReplaced)) == null) {
				// Pass on UnKnown Error Because Create Attachment Object Failed
				throw new CsApiException(
						"CsAPI: CreateCRObject: Failed to Create Attachment Object in Database",
						FAILED);
			}
			// If not in debug environment
			if (!log.isDebugEnabled()) {
				// Attempt to delete temporary file
				File f = null;
				// The temporary upload is deleted only when debug logging is off. isInsideDir
				// requires the resolved path to lie under the temp directory, so a source such as
				// "../x" is never deleted and only logged as not found; a failed delete is logged
				// and does not stop the request.
				f = new File(PTUtility.getTempDir() + source);
				if (isInsideDir(PTUtility.getTempDir(), f) && f.exists() && f.canRead()) {
					if (!f.delete())
						log.info("Create Attachment Error: Failed to delete temporary attachment file: "
								+ source);
				} else
					log.info("Create Attachment Error: Failed to find temporary attachment file: "
							+ source);
			}
			// Create Relation of New Attachment Object
			if ((response = rapi.ccmCreateProblemObjectRelation(token,
					relationName, cvid, response, false, false)) == null) {
				// Pass on UnKnown Error Because Create Relation Failed
				throw new CsApiException(
						"CsAPI: CreateCRObject: Failed to Create Attachment Relation for CR",
						FAILED);
			}
			return response;
		} catch (Exception ex) {
			log.info("Failed to create new Object");
			throw new CsApiException(
					"CsAPI: CreateCRObject: Failed to create new Object",
					UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String GetAttachmentSize(String token, String cvid, PTError ptError)
			throws CsApiException {
		// Verify a CVID Was Provided
		if ((cvid == null) || (cvid.length() == 0))
			throw new CsApiException(
					"CsAPI: GetAttachmentSize: Must provide a cvid", FAILED);

		// The attachment_size value is read through a form built by GetAttachmentSizeData for cvid
		// and returned as text; every failure, including a missing object, ends as FAILED with the
		// generic message.
		try {
			// Create Object for API Calls
			ChangeApi csapi = new ChangeApi(ptError);
			// Create Form Object to Retrieve File Attributes
			FormData formObject = PTUtility.getObjectProcessSecurity()
					.GetAttachmentSizeData(cvid);
			// Get Attachment Object
			if (!csapi.ccmObjectShow(token, formObject)) {
				throw new CsApiException(
						"CsAPI: GetAttachmentSize: Failed to access object in database",
						FAILED);
			}
			if (log.isDebugEnabled()) {
				log.info("Attachment Size: "
						+ formObject.getAttribute("attachment_size").getValue());
			}
			return formObject.getAttribute("attachment_size").getValue();
		} catch (Exception ex) {
			// Pass on UnKnown Error Because Get Attachment Object Failed
			throw new CsApiException(
					"CsAPI: GetAttachmentSize: Failed to get attachment size",
					FAILED);
		}
	} // End of GetAttachmentSize

	// ---------------------------------------------------------------------------
	protected String SetObject(String token, String cvid, String source,
			String comment, String length, PTError ptError) throws CsApiException {

		// Verify an Attachment Size Was Provided
		if ((length == null) || (length.length() == 0))
			throw new CsApiException(
					"CsAPI: SetObject: Must provide a attachment size", FAILED);
		// Verify a CVID
		if ((cvid == null) || (cvid.length() == 0))
			throw new CsApiException("CsAPI: SetObject: Must provide a cvid",
					FAILED);
		// Verify a File Name was Provided
		if ((source == null) || (source.length() == 0))
			throw new CsApiException(
					"CsAPI: SetObject: Must provide a file name", FAILED);
		// Verify a Comment Was Provided
		if ((comment == null) || (comment.length() == 0))
			throw new CsApiException("CsAPI: SetObject: Must provide a comment",
					FAILED);

		// Unlike CreateCRObject, a comment is required here. With group security active, an object
		// the user cannot write is reported as "Unknown object" rather than as a permission
		// problem.
		try {
			// Create Object for API Calls
			ChangeApi csapi = new ChangeApi(ptError);
			
			GroupSecurity security = new GroupSecurity(token, 2);
			if (security.isSecurityActiveForUser()){
				if (!security.isObjectWritable(cvid, ptError)) {
					throw new CsApiException("CsApi: SetObject: Unknown object.", FAILED);
				}
			}
			
			
			// Create Open File Source Data
			Object ser = null;
			String response = null;

			// Add Fields for Object Creation
			Hashtable data = new Hashtable();
			// The update keys mirror the create keys, except that the object is named by cvid
			// rather than by CR and relation.
			data.put("cvid", cvid);
			data.put("source", source);
			data.put("comment", comment);
			data.put("attachment_size", length);

			// Update Existing Attachment Object
			if ((response = csapi.ccmUpdateAttachment(token, data, true)) == null) {
				// Pass on UnKnown Error Because Update Attachment Object
				// Failed
				throw new CsApiException(
						"CsAPI: SetObject: Failed to Update Attachment Object in Database",
						FAILED);
			}
			// If not in debug environment
			if (!log.isDebugEnabled()) {
				// Attempt to delete temporary file
				File f = null;
				// Same temp-file clean-up rule as CreateCRObject: only with debug logging off,
				// only inside the temp directory, and a failed delete is only logged.
				f = new File(PTUtility.getTempDir() + source);
				if (isInsideDir(PTUtility.getTempDir(), f) && f.exists() && f.canRead()) {
					if (!f.delete())
						log.info("Update Attachment Error: Failed to delete temporary attachment file: "
								+ source);
				} else
					log.info("Update Attachment Error: Failed to find temporary attachment file: "
							+ source);
			}

			return response;
		} catch (Exception ex) {
			// Every failure, including the "Unknown object" refusal above, leaves as this generic
			// FAILED message.
			throw new CsApiException("CsAPI: SetObject: Failed to set object",
					FAILED);
		}
	} // End of SetObject

	// ---------------------------------------------------------------------------
	protected String CreateRelation(String token, String firstCvid,
			String secondCvid, String bothWays, String relType,
			String relationName, PTError ptError) throws CsApiException {
		// relType is turned into a relationship kind by PTUtility.getActionType; bothWays is
		// compared case-insensitively with "true", and a null bothWays throws NullPointerException
		// that ends as UNKNOWN_ERROR.
		try {
			// Create Object for API Calls
			RelationApi csapi = new RelationApi(ptError);
			String response = "";

			// Determine Type of Relationship Here
			int type = PTUtility.getActionType(relType);
			boolean tolinks = false;

			// Determine Directional Type Of Relationship
			if (bothWays.equalsIgnoreCase("true"))
				tolinks = true;

			switch (type) {
			// The forward link passes secondCvid before firstCvid; the optional reverse link swaps
			// them. When both are created their results are joined with one space.
			case PTUtility.id_PROBLEM_PROBLEM: // CR-to-CR Relationship references
				response = csapi.ccmCreateProblemProblemRelation(token, relationName,
						secondCvid, firstCvid, false, true);
				// Create A Bi-Directional Relationship If Requested
				if (tolinks) {
					response += " ";
					response += csapi.ccmCreateProblemProblemRelation(token,
							relationName, firstCvid, secondCvid, false, true);
				}
				break;
			case PTUtility.id_PROBLEM_TASK: // CR-to-Task Relationship references
				// CR-to-task links go through the task service instead of RelationApi, and the
				// answer is a resource message naming both ids; both_ways is ignored with a
				// warning.
				UserInfo userInfo = ApiUtils.activateUser(token);
				ServiceLocator.taskService().addTask(userInfo, secondCvid, firstCvid);
				response = PTUtility.getStringProvider().getResourceString(
						"addedTaskXtoCrY", firstCvid, secondCvid);
				if (tolinks) { // Bi-Directional Relationship Not Available
					log.warn("The 'both_ways' option is no longer supported for tasks relationships.");
				}
				break;
			case PTUtility.id_PROBLEM_OBJECT: // CR-to-Object Relationship references
				response = csapi.ccmCreateProblemObjectRelation(token, relationName,
						secondCvid, firstCvid, false, true);
				// Create A Bi-Directional Relationship If Requested
				if (tolinks) {
					response += " ";
					response += csapi.ccmCreateProblemObjectRelation(token,
							relationName, firstCvid, secondCvid, false, true);
				}
				break;
			case PTUtility.id_TASK_PROBLEM: // Task-to-CR Relationship references
				response = csapi.ccmCreateTaskProblemRelation(token, relationName,
						secondCvid, firstCvid, false);
				// Create A Bi-Directional Relationship If Requested
				if (tolinks) {
					response += " ";
					response += csapi.ccmCreateTaskProblemRelation(token,
							relationName, firstCvid, secondCvid, false);
				}
					
				break;
			case PTUtility.id_TASK_TASK: // Task-to-Task Relationship references
				response = csapi.ccmCreateTaskTaskRelation(token, relationName,
						secondCvid, firstCvid, false);
				// Create A Bi-Directional Relationship If Requested
				if (tolinks) {
					response += " ";
					response += csapi.ccmCreateTaskTaskRelation(token, relationName,
							firstCvid, secondCvid, false);
				}
				break;
			case PTUtility.id_TASK_OBJECT: // Task-to-Object Relationship references
				response = csapi.ccmCreateTaskObjectRelation(token, relationName,
						secondCvid, firstCvid, false);
				// Create A Bi-Directional Relationship If Requested
				if (tolinks) {
					response += " ";
					response += csapi.ccmCreateTaskObjectRelation(token,
							relationName, firstCvid, secondCvid, false);
				}
				break;
			case PTUtility.id_OBJECT_PROBLEM: // Object-to-CR Relationship references
				response = csapi.ccmCreateObjectProblemRelation(token, relationName,
						secondCvid, firstCvid, false);
				// Create A Bi-Directional Relationship If Requested
				if (tolinks) {
					response += " ";
					response += csapi.ccmCreateObjectProblemRelation(token,
							relationName, firstCvid, secondCvid, false);
				}
				break;
			case PTUtility.id_OBJECT_TASK: // Object-to-Task Relationship references
				response = csapi.ccmCreateObjectTaskRelation(token, relationName,
						secondCvid, firstCvid, false);
				// Create A Bi-Directional Relationship If Requested
				if (tolinks) {
					response += " ";
					response += csapi.ccmCreateObjectTaskRelation(token, relationName,
							firstCvid, secondCvid, false);
				}
				break;
			case PTUtility.id_OBJECT_OBJECT: // Object-to-Object Relationship
											// references
				response = csapi.ccmCreateObjectObjectRelation(token, relationName,
						secondCvid, firstCvid, false);
				// Create A Bi-Directional Relationship If Requested
				if (tolinks) {
					response += " ";
					response += csapi.ccmCreateObjectObjectRelation(token,
							relationName, firstCvid, secondCvid, false);
				}
				break;
			default:
				response = null;
			}
			// A null result, including an unknown relationship kind, becomes FAILED with ptError's
			// message appended when present; like the fatal-error check below, it is raised inside
			// the try and replaced by UNKNOWN_ERROR in the catch.
			if (response == null) {
				String msg = ptError.getMessage();
				if (msg == null)
					msg = "Failed to create relation";
				else
					msg = "Failed to create relation. " + msg;
				throw new CsApiException(msg, FAILED);
			}

			// If Failed to Create Relation
			if (ptError.isFatalError()) {
				log.info("Failed to create relation: " + ptError.getMessage());
				throw new CsApiException(
						"CsAPI: CreateRelation: Failed to create relation: "
								+ ptError.getMessage(), FAILED); // Return
																	// Warning
																	// to User
			}
			// Return Results
			return response;
		} catch (Exception ex) {
			log.info("Failed to create relation");
			throw new CsApiException(
					"CsAPI: CreateRelation: Failed to create relation",
					UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String DeleteRelation(String token, String firstCvid,
			String secondCvid, String bothWays, String relType,
			String relationName, PTError ptError) throws CsApiException {
		// Mirrors CreateRelation: same kind lookup, same argument order for the forward and
		// reverse calls, and results joined with one space.
		try {
			// Create Object for API Calls
			RelationApi csapi = new RelationApi(ptError);
			String response = "";

			// Determine Type of Relationship Here
			int type = PTUtility.getActionType(relType);
			boolean tolinks = false;

			// Determine Directional Type Of Relationship
			if (bothWays.equalsIgnoreCase("true"))
				tolinks = true;

			// Determine Type Of Relationship
			switch (type) {
			case PTUtility.id_PROBLEM_PROBLEM: // CR-to-CR Relationship references
				response = csapi.ccmDeleteProblemProblemRelation(token, relationName,
						secondCvid, firstCvid);
				// Delete A Bi-Directional Relationship If Requested
				if (tolinks) {
					response += " ";
					response += csapi.ccmDeleteProblemProblemRelation(token,
							relationName, firstCvid, secondCvid);
				}
				break;
			// Task links are removed through the task service, answering with a resource message;
			// both_ways is ignored with a warning.
			case PTUtility.id_PROBLEM_TASK: // CR-to-TASK Relationship references
				UserInfo userInfo = ApiUtils.activateUser(token);
				ServiceLocator.taskService().removeTask(userInfo, secondCvid, firstCvid);
				response = PTUtility.getStringProvider().getResourceString(
						"removedTaskXfromCrY", firstCvid, secondCvid);
				if (tolinks) { // Bi-Directional Relationship Not Available
					log.warn("The 'both_ways' option is no longer supported for tasks relationships.");
				}
				break;

			case PTUtility.id_PROBLEM_OBJECT: // CR-to-Object Relationship references
				response = csapi.ccmDeleteProblemObjectRelation(token, relationName,
						secondCvid, firstCvid);
				// Delete A Bi-Directional Relationship If Requested
				if (tolinks) {
					response += " ";
					response += csapi.ccmDeleteProblemObjectRelation(token,
							relationName, firstCvid, secondCvid);
				}
				break;
			case PTUtility.id_TASK_PROBLEM: // Task-to-CR Relationship references
				response = csapi.ccmDeleteTaskProblemRelation(token, relationName,
						secondCvid, firstCvid);
				// Delete A Bi-Directional Relationship If Requested
				if (tolinks) {
					response += " ";
					response += csapi.ccmDeleteTaskProblemRelation(token,
							relationName, firstCvid, secondCvid);
				}
				break;
			case PTUtility.id_TASK_TASK: // Task-to-Task Relationship references
				response = csapi.ccmDeleteTaskTaskRelation(token, relationName,
						secondCvid, firstCvid);
				// Delete A Bi-Directional Relationship If Requested
				if (tolinks) {
					response += " ";
					response += csapi.ccmDeleteTaskTaskRelation(token, relationName,
							firstCvid, secondCvid);
				}
				break;
			case PTUtility.id_TASK_OBJECT: // Task-to-Object Relationship references
				response = csapi.ccmDeleteTaskObjectRelation(token, relationName,
						secondCvid, firstCvid);
				// Delete A Bi-Directional Relationship If Requested
				if (tolinks) {
					response += " ";
					response += csapi.ccmDeleteTaskObjectRelation(token,
							relationName, firstCvid, secondCvid);
				}
				break;
			case PTUtility.id_OBJECT_PROBLEM: // Object-to-CR Relationship references
				response = csapi.ccmDeleteObjectProblemRelation(token, relationName,
						secondCvid, firstCvid);
				// Delete A Bi-Directional Relationship If Requested
				if (tolinks) {
					response += " ";
					response += csapi.ccmDeleteObjectProblemRelation(token,
							relationName, firstCvid, secondCvid);
				}
				break;
			case PTUtility.id_OBJECT_TASK: // Object-to-Task Relationship references
				response = csapi.ccmDeleteObjectTaskRelation(token, relationName,
						secondCvid, firstCvid);
				// Delete A Bi-Directional Relationship If Requested
				if (tolinks) {
					response += " ";
					response += csapi.ccmDeleteObjectTaskRelation(token,
							relationName, firstCvid, secondCvid);
				}
				break;
			case PTUtility.id_OBJECT_OBJECT: // Object-to-Object Relationship
											// references
				response = csapi.ccmDeleteObjectObjectRelation(token, relationName,
						secondCvid, firstCvid);
				// Delete A Bi-Directional Relationship If Requested
				if (tolinks) {
					response += " ";
					response += csapi.ccmDeleteObjectObjectRelation(token,
							relationName, firstCvid, secondCvid);
				}
				break;
			default:
				// Unlike CreateRelation, a null result is not an error here: it becomes the text
				// "Failed to Delete Relation" and is returned as the answer unless ptError is
				// fatal.
				response = null;
			}
			// Verify Results From API Call
			if (response == null) // If Failed to Delete Relation
				response = "Failed to Delete Relation";
			// If Failed to Delete Relation
			if (ptError.isFatalError()) {
				log.info("Failed to delete relation: " + ptError.getMessage());
				throw new CsApiException(
						"CsAPI: DeleteRelation: Failed to delete relation: "
								+ ptError.getMessage(), FAILED); // Return
																	// Warning
																	// to User
			}
			// Return Results
			return response;
		} catch (Exception ex) {
			log.info("Failed to delete relation");
			throw new CsApiException(
					"CsAPI: DeleteRelation: Failed to delete relation",
					UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String CRModify(String role, String token, Node xmlData, PTError ptError)
			throws CsApiException {
		// hasStatus records that crstatus was added only for the DRA check; sendNotification stays
		// true except when DRA rules reject the form, and the final catch uses it to choose
		// between a generic and a specific message.
		boolean hasStatus = false;
		boolean sendNotification = true;
		try {
			// Verify Change Request Data Was Provided
			if (!xmlData.hasChildNodes()) {
				log.info("Failed to supply CR data");
				throw new CsApiException(
						"CsAPI: CRModify: Failed to supply CR data",
						MISSING_REQUIRED_DATA);
			}

			FormData formData = null;

			// Gather CR Data
			try {
				formData = PTUtility.getCRProcessSecurity()
						.getCRModifySecurity(role, xmlData);
			} catch (CsApiException ex) {
				// Rethrown here, this exception still meets the outer catch and is replaced there,
				// so its own code never reaches the caller.
				throw ex;
			}

			// Create Object for API Calls
			ChangeApi csapi = new ChangeApi(ptError);

			UserInfo userInfo = ApiUtils.activateUser(token);
			// DRA checks apply only when the service is enabled and the user is not a CR process
			// admin. The check needs the current state, so when the client sent no crstatus it is
			// loaded from the CR and added to the form.
			if (ServiceLocator.getDraService().isDraEnabled() && !userInfo.isCrProcessAdmin()) {
				if ( !formData.hasAttribute("crstatus")) {
					FormData showForm = new FormData();
					showForm.addAttribute(new FormAttribute("crstatus"));
					showForm.addAttribute(formData.getAttribute("problem_number"));
					csapi.ccmProblemShow(token, showForm, false);
					formData.addAttribute(showForm.getAttribute("crstatus"));
					// The borrowed crstatus is removed again before the modify, so the CR's state
					// is not rewritten by this request.
					hasStatus = true;
				}
				List<String> invalidAttrList = ServiceLocator.getDraService().areDraRulesAppliedOnForm(token,
																										formData, false);
				// Any attribute failing the DRA rules aborts the modify; with sendNotification
				// false, the catch below passes the DRA service's message to the caller with
				// FAILED.
				if (invalidAttrList.size() > 0) {
					log.error("CRModify: DRA rules are not applied on this form for the attributes - " + invalidAttrList.toString());
					sendNotification = false;
					throw new Exception(ServiceLocator.getDraService().failedAttributeMessage(invalidAttrList));
				}
			}
			
			// When the client sends no modify_time, the value from
			// TransitionServiceImpl.tomorrow() is added before the modify; the task modify and
			// both transition helpers apply the same default.
			if ( ! formData.hasAttribute("modify_time")) {
				formData.addAttribute(new FormAttribute("modify_time", TransitionServiceImpl.tomorrow()));
			}
			
			// Remove the status that was only added for the DRA check.
			if ( hasStatus ) formData.removeAttribute("crstatus");

			// Modify Change Request
			BulkModifySummary results = csapi.ccmModifyProblem(token, formData);

			// If Modify CR Failed
			if (ptError.isFatalError() || !results.getFailed().isEmpty()) {
				// Reached when ptError is fatal or the bulk summary lists any failed item; the
				// FAILED raised here is caught below and, since sendNotification is still true,
				// turned into UNKNOWN_ERROR with a generic message.
				log.info("Failed to apply CR data: " + ptError.getMessage());
				throw new CsApiException(
						"CsAPI: CRModify: Failed to apply CR data: "
								+ ptError.getMessage(), FAILED); // Return
																	// Warning
																	// to User
			}
			// On success the reply is the bulk summary as formatted by BulkModifySummary.format.
			return BulkModifySummary.format(results);
		} catch (Exception ex) {
			log.info("Failed to modify CR data");
			// Only a DRA rejection reaches the caller with its own message and FAILED; every other
			// failure becomes the generic UNKNOWN_ERROR text.
			if ( sendNotification) {
				throw new CsApiException(
						"CsAPI: CRModify: Failed to modify CR data",
						UNKNOWN_ERROR);
			} else {
				throw new CsApiException(ex.getMessage(), FAILED);
			}
		}
	}

	// ---------------------------------------------------------------------------
	protected String CRSubmit(UserInfo userInfo, Node xmlData, PTError ptError)
			throws CsApiException {
		// Same DRA gate as CRModify but with the submit flag true and no crstatus lookup, since a
		// new CR has no current state.
		boolean sendNotification = true;
		try {
			// Verify Change Request Data Was Provided
			if (!xmlData.hasChildNodes()) {
				log.info("Failed to supply CR data");
				throw new CsApiException(
						"CsAPI: CRSubmit: Failed to supply CR data",
						MISSING_REQUIRED_DATA);
			}

			FormData formData = null;
			// Gather CR Submit Data
			try {
				formData = PTUtility.getCRProcessSecurity()
						.getApiSubmitSecurity(userInfo, xmlData);
			} catch (CsApiException ex) {
				throw ex;
			}

			if (ServiceLocator.getDraService().isDraEnabled() && !userInfo.isCrProcessAdmin()) {
				List<String> invalidAttrList = ServiceLocator.getDraService().areDraRulesAppliedOnForm(userInfo.getToken(),
																										formData, true);
				if (invalidAttrList.size() > 0) {
					sendNotification = false;
					log.error("CRModify: DRA rules are not applied on this form for the attributes - " + invalidAttrList.toString());
					throw new Exception(ServiceLocator.getDraService().failedAttributeMessage(invalidAttrList));
				}
			}
			
			// Create Object for API Calls
			ChangeApi csapi = new ChangeApi(ptError);
			// A null result becomes a failure text returned as the answer unless ptError is fatal;
			// a fatal error is reported as FAILED but replaced by UNKNOWN_ERROR in the catch
			// below.
			String response = csapi.ccmSubmitProblem(userInfo.getToken(), formData);

			// If Failed to Submit Change Request
			if (response == null)
				response = "Failed to Submit Change Request";
			// If Failed to Create Object
			if (ptError.isFatalError()) {
				log.info("Failed to create CR data: " + ptError.getMessage());
				throw new CsApiException(
						"CsAPI: CRSubmit: Failed to create CR data: "
								+ ptError.getMessage(), FAILED); // Return
																	// Warning
																	// to User
			}
			return response;
		} catch (Exception ex) {
			log.info("Failed to submit CR data");
			if ( sendNotification ) {
				throw new CsApiException(
						"CsAPI: CRSubmit: Failed to submit CR data",
						UNKNOWN_ERROR);
			} else {
				throw new CsApiException(ex.getMessage(), FAILED);
			}
		}
	}

	// ---------------------------------------------------------------------------
	protected String CRSubmitCRAssoc(UserInfo userInfo, Node xmlData, String type,
			String cvid, PTError ptError) throws CsApiException {
		// Same flow as CRSubmit; the new CR is then submitted together with an association to cvid
		// of the given type.
		boolean sendNotification = true;
		try {
			// Verify Change Request Data Was Provided
			if (!xmlData.hasChildNodes()) {
				log.info("Failed to supply CR data");
				throw new CsApiException(
						"CsAPI: CRSubmitCRAssoc: Failed to supply CR data",
						MISSING_REQUIRED_DATA);
			}

			FormData formData = null;
			// Gather CR Submit Data
			try {
				formData = PTUtility.getCRProcessSecurity()
						.getApiSubmitSecurity(userInfo, xmlData);
			} catch (CsApiException ex) {
				throw ex;
			}

			if (ServiceLocator.getDraService().isDraEnabled() && ! userInfo.isCrProcessAdmin()) {
				List<String> invalidAttrList = ServiceLocator.getDraService().areDraRulesAppliedOnForm(userInfo.getToken(),
																										formData, true);
				if (invalidAttrList.size() > 0) {
					sendNotification = false;
					log.error("CRModify: DRA rules are not applied on this form for the attributes - " + invalidAttrList.toString());
					throw new Exception(ServiceLocator.getDraService().failedAttributeMessage(invalidAttrList));
				}
			}
			
			// Create Object for API Calls
			ChangeApi csapi = new ChangeApi(ptError);
			String response = csapi.ccmSubmitProblemAssocProblem(userInfo.getToken(),
					formData, cvid, type, 0);

			// If Failed to Submit Change Request
			if (response == null)
				response = "Failed to Submit Change Request";
			// If Failed to Create Object
			if (ptError.isFatalError()) {
				log.info("Failed to create CR data: " + ptError.getMessage());
				throw new CsApiException(
						"CsAPI: CRSubmitCRAssoc: Failed to create CR data: "
								+ ptError.getMessage(), FAILED); // Return
																	// Warning
																	// to User
			}
			return response;
		} catch (Exception ex) {
			log.info("Failed to submit CR data");
			if ( sendNotification) {
				throw new CsApiException(
						"CsAPI: CRSubmitCRAssoc: Failed to submit CR data",
						UNKNOWN_ERROR);
			} else {
				throw new CsApiException(ex.getMessage(), FAILED);
			}
		}
	}

	// ---------------------------------------------------------------------------
	protected String taskModify(UserInfo userInfo, Node xmlData, PTError ptError)
			throws CsApiException {
		// Verify Task Data Was Provided
		try {
			// All failures, including the missing-data and "not modifiable" exceptions raised
			// below, end as the generic UNKNOWN_ERROR from the final catch.
			if (!xmlData.hasChildNodes()) {
				log.info("Failed to supply Task data");
				throw new CsApiException(
						"CsAPI: TaskModify: Failed to supply Task data",
						MISSING_REQUIRED_DATA);
			}

			// Gather Task Info
			FormData formData = PTUtility.getTaskProcessSecurity().getModifySecurity(
					xmlData);
			// Verify Task Number Was Provided
			FormAttribute fa;
			// The task number is required because the security check below loads the task by it.
			if ((fa = formData.getAttribute("task_number")) == null)
				throw new CsApiException(
						"CsAPI: TaskModify: Failed to supply task number",
						MISSING_REQUIRED_DATA);
			
			if ( ! formData.hasAttribute("modify_time")) {
				formData.addAttribute(new FormAttribute("modify_time", TransitionServiceImpl.tomorrow()));
			}
			
			// Create Object for API Calls
			DatabaseAccess dba = DatabaseAccessFactory
					.getDatabaseAccess(userInfo.getContextDatabase(), ptError);
			String response;

			// Check User Permissions Through GroupSecurity Class
			GroupSecurity groupSecurity = new GroupSecurity(userInfo, 1);
			// With group security active, the task is loaded through showTask before modifying. A
			// false result sets a general error and returns null, so the caller must check ptError
			// for a null answer; TaskNotReadableException lets the modify go ahead, while
			// TaskNotWritableException stops it.
			if (groupSecurity.isSecurityActiveForUser()) {
				String taskNumber = fa.getValue();
				FormData gfd = PTUtility.getTaskProcessSecurity()
						.getModifyGroupSecurity(taskNumber);
				try {
					if (!dba.showTask(userInfo, gfd, false, true, true)) {
						// Filter If Invalid Task ID Provided
						ptError.setGeneralError(PTUtility.getSystemData()
								.getResourceString("java0376"));
						return null;
					}
				} catch (TaskNotReadableException e) {
					// Continue with old code.
				} catch (TaskNotWritableException e) {
					log.info("CsAPI: TaskModify: Task is not modifiable.");
					throw new CsApiException(
									"CsAPI: TaskModify: Task is not modifiable.",
									FAILED, false);
				}
			}

			// Modify Task
			response = dba.modifyTask(userInfo, formData);

			// If Failed to Modify Task
			if (response == null)
				response = "Failed to Modify Task";
			// If Failed to Modify Task
			if (ptError.isFatalError()) {
				log.info("Failed to apply Task data: " + ptError.getMessage());
				throw new CsApiException(
						"CsAPI: TaskModify: Failed to apply Task data: "
								+ ptError.getMessage(), FAILED); // Return
																		// Warning
																		// to
																		// User
			}
			return response;
		} catch (Exception ex) {
			log.info("Failed to modify Task data");
			throw new CsApiException(
					"CsAPI: TaskModify: Failed to modify Task data",
					UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String TaskSubmit(String token, Node xmlData) throws CsApiException {
		// Verify Task Data Was Provided
		if (!xmlData.hasChildNodes()) {
			// No surrounding try here, so the codes below reach the caller unchanged:
			// MISSING_REQUIRED_DATA for missing data or an empty synopsis, FAILED for a
			// CreateException.
			log.info("Failed to supply Task data");
			throw new CsApiException(
					"CsAPI: TaskSubmit: Failed to supply Task data",
					MISSING_REQUIRED_DATA);
		}

		// Gather Task Info
		FormData formData = PTUtility.getTaskProcessSecurity().getSubmitSecurity(
				xmlData);
		// A synopsis attribute that is present but holds a null value makes getValue().length()
		// throw NullPointerException.
		FormAttribute fa = formData.getAttribute("task_synopsis");
		if (fa == null || fa.getValue().length() == 0) {
			// Write out debug information
			log.info("Failed to create Task: Synopsis of task is missing");
			// Stop processing of script
			throw new CsApiException(
					PTUtility.getSystemData()
							.getResourceString("taskSynopsisMissing"),
					MISSING_REQUIRED_DATA);
		}
		// Create Task
		UserInfo userInfo = ApiUtils.activateUser(token);
		try {
			// The answer is the id of the created task.
			return ServiceLocator.taskService().newTask(userInfo, formData).taskId();
		} catch (CreateException e) {
			throw new CsApiException("Failed to create task: " + e.getMessage(), FAILED);
		}
	}

	// ---------------------------------------------------------------------------
	protected String TaskSubmitCRAssoc(String token, Node xmlData, String cvid,
			PTError ptError) throws CsApiException {
		// The new task is created and tied to cvid in one task service call; the answer is a
		// resource message containing the new id.
		try {
			// Verify Task Data Was Provided
			if (!xmlData.hasChildNodes()) {
				log.info("Failed to supply Task data");
				throw new CsApiException(
						"CsAPI: TaskSubmitCRAssoc: Failed to supply Task data",
						MISSING_REQUIRED_DATA);
			}

			FormData formData = null;

			// Gather Task Info
			try {
				formData = PTUtility.getTaskProcessSecurity().getSubmitSecurity(
						xmlData);
			} catch (CsApiException ex) {
				throw ex;
			}

			try {
				UserInfo userInfo = ApiUtils.activateUser(token);
				String taskId = ServiceLocator.taskService().addNewTask(userInfo, cvid, formData);
				return PTUtility.getStringProvider().getResourceString("newTaskX", taskId);
			} catch (CreateException ex) {
				// The FAILED exception raised for a CreateException is itself caught by the outer
				// catch and replaced with the generic UNKNOWN_ERROR text.
				log.debug("Task create and associate failed", ex);
				ptError.setGeneralError("Failed to create new task.");
				throw new CsApiException(
						"CsAPI: TaskSubmitCRAssoc: Failed to create Task data: " + ptError.getMessage(), FAILED);
			}
		} catch (Exception ex) {
			log.info("Failed to submit Task data");
			throw new CsApiException(
					"CsAPI: TaskSubmitCRAssoc: Failed to submit Task data",
					UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	public String CRTransition(UserInfo userInfo, Node xmlData)
			throws CsApiException {

		// Verify Change Request Data Was Provided
		if (!xmlData.hasChildNodes()) {
			// Public and without an outer catch, so each exception below keeps its own message and
			// code.
			log.info("Failed to supply CR data");
			throw new CsApiException(
					"CsAPI: CRTransition: Failed to supply CR data",
					MISSING_REQUIRED_DATA);
		}

		// Gather CR Data
		FormData formData = PTUtility.getCRProcessSecurity().gatherAttributesFromAPI(
				xmlData);

		if ( ! formData.hasAttribute("modify_time")) {
			formData.addAttribute(new FormAttribute("modify_time", TransitionServiceImpl.tomorrow()));
		}
		
		// A form without problem_number throws NullPointerException here, before any check.
		String problemNumber = formData
				.getAttribute("problem_number").getValue();
		
		// crstatus in the request is the target state, and without it nothing can be transitioned.
		FormAttribute fa = formData.getAttribute("crstatus");
		if (fa == null) {
			throw new CsApiException(
					"Missing required 'crstatus'--the state to transtion to",
					FAILED);
		}

		// Validate transition using DRA
		if (ServiceLocator.getDraService().isDraEnabled() && !userInfo.isCrProcessAdmin()) {
			// For the DRA check the current state is read with a fresh PTError, so errors from
			// this lookup are not reported. The transition name is the old state, "2" and the new
			// state; for example states entered and assigned give "entered2assigned".
			ChangeApi csapi = new ChangeApi(new PTError());
			FormData showForm = new FormData();
			showForm.addAttribute(new FormAttribute("crstatus"));
			showForm.addAttribute(formData.getAttribute("problem_number"));
			csapi.ccmProblemShow(userInfo.getToken(), showForm, false);
			String oldStatus = showForm.getAttribute("crstatus").getValue();
			if (oldStatus == null) {
				throw new CsApiException("DRA rules are not applied for this transition.");
			}
			String transition = oldStatus+"2"+fa.getValue();
			List<String> invalidAttrList;
			try {
				invalidAttrList = ServiceLocator.getDraService().
							areDraRulesAppliedOnTransition(formData, userInfo.getToken(), transition );
			} catch (CcmApiException e) {
				throw new CsApiException(e.getMessage());
			}
			// Any attribute violating the DRA rules for this transition stops the request with
			// FAILED and the DRA service's message.
			if (invalidAttrList.size() > 0) {
				log.error("CRTransition: DRA rules are not applied for transition "+transition+ " for the attributes - " + invalidAttrList.toString());
				throw new CsApiException(ServiceLocator.getDraService().failedAttributeMessage(invalidAttrList), FAILED);
			}
		}

		String newStatus = fa.getValue();
		// The transition runs through the transition service against the process returned by the
		// process service; both failure types become FAILED with their messages.
		CrProcess crProcess = ServiceLocator.processService().getProcess();
		try {
			return ServiceLocator.transitionService().transition(userInfo, problemNumber, newStatus, formData, crProcess);
		} catch (ChangeRuntimeException e) {
			log.warn("Failed to transition CR: " + e.getMessage());
			throw new CsApiException("CsAPI: CRTransition: Failed to apply CR data: " + e.getMessage(), FAILED);
		} catch (ModifyException e) {
			log.warn("Failed to transition CR: " + e.getMessage());
			throw new CsApiException("CsAPI: CRTransition: Failed to apply CR data: " + e.getMessage(), FAILED);
		} 
	}

	// ---------------------------------------------------------------------------
	protected String taskTransition(UserInfo userInfo, Node xmlData, PTError ptError)
			throws CsApiException {
		// Same pattern as taskModify without the group security step: gather, default modify_time,
		// transition in the user's context database, and replace every failure with UNKNOWN_ERROR
		// in the final catch.
		try {
			// Verify Task Data Was Provided
			if (!xmlData.hasChildNodes()) {
				log.info("Failed to supply Task data");
				throw new CsApiException(
						"CsAPI: TaskTransition: Failed to supply Task data",
						MISSING_REQUIRED_DATA);
			}

			// Gather Task Info
			FormData formData = PTUtility.getTaskProcessSecurity().getTransitionSecurity(
					xmlData);

			if ( ! formData.hasAttribute("modify_time")) {
				formData.addAttribute(new FormAttribute("modify_time", TransitionServiceImpl.tomorrow()));
			}
			
			// Create Object for API Calls
			DatabaseAccess dba = DatabaseAccessFactory
					.getDatabaseAccess(userInfo.getContextDatabase(), ptError);
			String response;

			// Create Transition
			response = dba.transitionTask(userInfo, formData);

			// If Failed to Create Transition
			if (response == null)
				response = "Failed to Transition Task";
			// If Failed to Create Transition
			if (ptError.isFatalError()) {
				log.info("Failed to apply Task data: " + ptError.getMessage());
				throw new CsApiException(
						"CsAPI: TaskTransition: Failed to apply Task data: "
								+ ptError.getMessage(), FAILED); // Return
																	// Warning
																	// to User
			}
			return response;
		} catch (Exception ex) {
			log.info("Failed to transition Task data");
			throw new CsApiException(
					"CsAPI: TaskTransition: Failed to transition Task data",
					UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String PreObjectModify(String token, String fields, String cvid,
			PTError ptError) throws CsApiException {
		// fields is a "|"-separated list of attribute names. On a central server, a lookup where
		// the user's database equals the context database is refused; that exception, like the
		// others in this body, ends as UNKNOWN_ERROR from the outer catch.
		try {

			// Create Object for API Calls
			CcmApi ccmApi = new CcmApi();
			UserInfo activeUserInfo = ccmApi.GetUserInfo(token);
			// disable central server object lookup
			if (ServiceLocator.getServerTypeService().isCentralServer() && 
				activeUserInfo.getDatabase().equalsIgnoreCase(activeUserInfo.getContextDatabase())) {
				throw new CsApiException("CsAPI: PreObjectModify: Object lookup in central database is not valid.");
			}
			
			DatabaseAccess dba = DatabaseAccessFactory
					.getDatabaseAccess(activeUserInfo.getContextDatabase(), ptError);
			
			
			// Get Attributes to Obtain From API
			FormData formObject = PTUtility.getObjectProcessSecurity()
					.getObjectAttributes(fields, cvid);
			try {
				// Load Object Data
				try {
					dba.showObject(activeUserInfo, formObject);
				} catch (IdException e) {
					log.info("Failed to Load Object Details");
					throw new CsApiException(
							"CsAPI: PreObjectModify: Failed to Load Object Details",
							UNKNOWN_ERROR);
				}

				// An unreadable object returns null with "Unknown object" in ptError instead of
				// throwing; a readable but not writable object has every attribute marked
				// read-only.
				GroupSecurity groupSecurity = new GroupSecurity(token, 2);
				if (!groupSecurity.isObjectReadable(formObject)) {
					ptError.setGeneralError("Unknown object");
					return null;
				} else {
					// Allow this
					if (!groupSecurity.isObjectWritable(formObject)) {
						// Here the system decides if attributes that should not be
						// modified are set as ReadOnly.
						for (Enumeration e = formObject.enumKeys(); e
								.hasMoreElements();)
							formObject.getAttribute((String) e
									.nextElement()).setReadOnly();
					}
				}

				// Make sure forced in data does not exist
				formObject.removeAllForcedInAttributes();
				// Check For Optional Attributes
				List<String> fs = new ArrayList<String>(Arrays.asList(fields.split("\\|")));

				// from_db and from_db_path are added only when named in fields; both come from the
				// user's context database, as its label and its path respectively.
				if (fs.contains("from_db")) {
					String fromDbName = ServiceLocator.databaseInfoProvider().getDatabase(
							new CcmApi().GetUserInfo(token).getContextDatabase()).getLabel();
					formObject.addAttribute(new FormAttribute("from_db",
							fromDbName, false, true, false));
				}
				if (fs.contains("from_db_path")) {
					String fromDbPath = new CcmApi().GetUserInfo(token).getContextDatabase();
					formObject.addAttribute(new FormAttribute("from_db_path",
							fromDbPath, false, true, false));
				}
				// If Failed to Retrieve Object
				if (ptError.isFatalError()) {
					log.info("Failed to retrieve Object data");
					throw new CsApiException(
							"CsAPI: PreObjectModify: Failed to retrieve Object data",
							UNKNOWN_ERROR);
				}
				StringBuilder response = new StringBuilder("");

				response.append("<csapi_cobject_vector>");
				// The size is the number of requested names, not the number of attributes emitted.
				// For example, fields "owner|from_db" gives size 2 even if the object has no owner
				// attribute, and only attributes whose key appears in fs are written.
				response.append("<csapi_cobject_data_size>").append(Integer.toString(fs.size()));
				response.append("</csapi_cobject_data_size>");
				response.append("<csapi_cobject_vector_transitions>");
				response.append("</csapi_cobject_vector_transitions>");
				String tag;
				for (Enumeration e = formObject.enumKeys(); e.hasMoreElements();)
					if (fs.contains(tag = (String) e.nextElement()))
						response.append(formObject.getAttribute(tag).toXml());

				response.append("<csapi_cobject_vector_assoc>");
				response.append("</csapi_cobject_vector_assoc>");
				response.append("</csapi_cobject_vector>");
				return response.toString();
			} catch (Exception ex) {
				log.info("Failed to retrieve Object data");
				throw new CsApiException(
						"CsAPI: PreObjectModify: Failed to retrieve Object data",
						UNKNOWN_ERROR);
			}
		} catch (Exception ex) {
			log.error("PreObjectModify Exception: Unknown Error.", ex);
			throw new CsApiException("CsAPI: PreObjectModify: Unknown Error: "
					+ ex, UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String SetAttributes(String[] cls, String[] type, String[] alias,
			String name) throws CsApiException {
		// Verify Name
		if (name.equals("pt"))
			throw new CsApiException(
					"CsAPI: SetAttributes: File: 'pt' is a system configuration file",
					FAILED);
		// Verify Name
		if (name.equals("task_framework"))
			throw new CsApiException(
					"CsAPI: SetAttributes: File: 'task_framework' is a system configuration file",
					FAILED);
		// Verify Name
		if (name.equals("admin_framework"))
			throw new CsApiException(
					"CsAPI: SetAttributes: File: 'admin_framework' is a system configuration file",
					FAILED);
		// Verify Name
		if (name.equals("user_framework"))
			throw new CsApiException(
					"CsAPI: SetAttributes: File: 'user_framework' is a system configuration file",
					FAILED);
		// Verify Name
		if (name.equals("users"))
			throw new CsApiException(
					"CsAPI: SetAttributes: File: 'users' is a system configuration file",
					FAILED);
		// Verify Name
		if (name.equals("template"))
			throw new CsApiException(
					"CsAPI: SetAttributes: File: 'template' is a system configuration file",
					FAILED);
		// Reserved configuration names are refused first; a null name throws NullPointerException
		// at the first check. The file path is the configuration directory plus name plus ".cfg",
		// and isInsideDir refuses names such as "../x" that resolve outside that directory.
		File fp;
		String currentFile = PTUtility.getWsconfigDir() + name + ".cfg";
		fp = new File(currentFile);
		// The attribute file must be located inside the configuration directory
		if (!isInsideDir(PTUtility.getWsconfigDir(), fp))
			throw new CsApiException(
					"CsAPI: SetAttributes: Invalid attribute file name: " + name,
					FAILED);
		// If Configuration File Exists
		if (fp.exists()) {
			// If Could Not Delete Existing Attribute File
			if (!fp.delete())
				throw new CsApiException(
						"CsAPI: SetAttributes: Existing attribute file could not be deleted: "
								+ name + ".cfg",
								FAILED);
			else {
				// An existing file of that name is deleted and the whole configuration reloaded,
				// so its old attributes no longer count in the duplicate check below.
				try {
					new CcmApi().loadAllConfigurationFiles();
				} catch (Exception ex) {
					// Error Information
					log.error("Failed to load Configuration data: ",
							ex);
					// If Reload Configuration Data Threw an Exception
					throw new CsApiException(
							"CsAPI: SetAttributes: Reload Error: " + ex,
							UNKNOWN_ERROR);
				}
			} // End else -> File Exists
		} // End if -> Existing Attribute File Exists

		// Create Verification Error Message
		String confirm = "";
		// Each name in cls already known to the system data is collected; for example cls {a, b,
		// c} with a and c defined gives "Attribute(s) already defined: a, c." and no file is
		// written.
		int len = cls.length;

		// Verify that This Attribute Does Not Exist
		for (int hd = 0; hd < len; ++hd) {
			// If Attribute Entry Already Exists
			if (PTUtility.getSystemData().getAttributeEntry(cls[hd]) != null) {
				if (confirm.length() > 0)
					confirm += ", ";
				confirm += cls[hd];
			}
		}
		// If Attribute Entry Already Exists
		if (confirm.length() > 0)
			throw new CsApiException(
					"CsAPI: SetAttributes: Attribute(s) already defined: "
							+ confirm + ".", FAILED);

		// type and alias are read at the same indexes as cls, so each needs at least cls.length
		// entries; a shorter array throws ArrayIndexOutOfBoundsException, which the catch below
		// turns into UNKNOWN_ERROR.
		try {
			// Create Configuration Attribute File
			ConfigFile cf = new ConfigFile();
			for (int hd = 0; hd < len; ++hd)
				cf.NewAttribute(cls[hd], type[hd], alias[hd],
						new Hashtable());
			confirm = cf.CfgData2DelimitedString(PTUtility.Line_Separator, false, true,
					false, false, false, false, false, false, false, false,
					false, false, false, false);
			// After the file is written, mergeConfig adds it to pt.cfg and the configuration is
			// reloaded; every exception raised in this block, FAILED ones included, is replaced by
			// UNKNOWN_ERROR in the final catch.
			if (PackageInstaller.WriteFile(currentFile, confirm)) {
				// Merge the New File Into the Main Configuration File
				String src = PTUtility.getWsconfigDir() + "pt.cfg";
				if (false == PackageInstaller.mergeConfig(src, name + ".cfg")) {
					throw new CsApiException(
							"CsAPI: SetAttributes: Failed to Add [CFG_MERGE][/CFG_MERGE]: "
									+ name + ".cfg", FAILED);
				}
				try {
					// Reload Configuration
					new CcmApi().loadAllConfigurationFiles();
				} catch (Exception ex) {
					// Error Information
					log.error("Failed to load Configuration data: ",
							ex);
					// If Reload Configuration Data Threw an Exception
					throw new CsApiException(
							"CsAPI: SetAttributes: Reload Error: " + ex,
							UNKNOWN_ERROR);
				}
				// On success the answer is a confirmation naming the file that was loaded.
				confirm = "Loaded new attributes from file: " + name + ".cfg";
			}
			// If Failed to Write Configuration File to Disk
			else {
				throw new CsApiException(
						"CsAPI: SetAttributes: Attribute file could not be written: "
								+ PTUtility.getWsconfigDir() + name + ".cfg",
								FAILED);
			}
		} // Unknown Error
		catch (Exception ex) {
			log.error("SetAttributes Exception: Unknown Error.", ex);
			throw new CsApiException(
					"CsAPI: SetAttributes: Unknown Error: " + ex, UNKNOWN_ERROR);
		}
		return confirm;
	}

	// ---------------------------------------------------------------------------
	protected String GetAttributes() throws CsApiException {
		try {
			// Create Response Data
			StringBuilder response = new StringBuilder("");
			// Every attribute defined in the configuration becomes one csapi_cobject_data element;
			// the value, default, date and user name are empty and the read-only, required and
			// inherited flags are fixed at false.
			Map c = PTUtility.getSystemData().getCfgDefinedAttributes();
			// Add Attributes to Response String
			response.append("<csapi_cobject_vector>");
			response.append("<csapi_cobject_data_size>");
			response.append(Integer.toString(c.size()));
			response.append("</csapi_cobject_data_size>");
			response.append("<csapi_cobject_vector_transitions>");
			response.append("</csapi_cobject_vector_transitions>");
			for (AttributeEntry ae : (Collection<AttributeEntry>) c.values()) {
				response.append("<csapi_cobject_data>");
				// Attribute Name
				response.append("<csapi_cobject_data_name>");
				response.append(PTUtility.xmlEncode(ae.getName(), false));
				response.append("</csapi_cobject_data_name>");
				// Web Type
				response.append("<csapi_cobject_data_type>");
				// The web type is written without XML encoding, unlike the name and alias.
				response.append(ae.getWebType());
				response.append("</csapi_cobject_data_type>");
				// Alias
				response.append("<csapi_cobject_data_label>");
				response.append(PTUtility.xmlEncode(ae.getAlias(null), false));
				response.append("</csapi_cobject_data_label>");
				// Value
				response.append("<csapi_cobject_data_value>");
				response.append("</csapi_cobject_data_value>");

				// Read-Only Property
				response.append("<csapi_cobject_data_readonly>");
				response.append("false");
				response.append("</csapi_cobject_data_readonly>");

				// Required Property
				response.append("<csapi_cobject_data_required>");
				response.append("false");
				response.append("</csapi_cobject_data_required>");

				// Inherited Property
				response.append("<csapi_cobject_data_inherited>");
				response.append("false");
				response.append("</csapi_cobject_data_inherited>");

				// Default Value
				response.append("<csapi_cobject_data_default>");
				response.append("</csapi_cobject_data_default>");

				// Date Property Value
				response.append("<csapi_cobject_data_date>");
				response.append("</csapi_cobject_data_date>");

				// User Name Property Value
				response.append("<csapi_cobject_data_username>");
				response.append("</csapi_cobject_data_username>");
				response.append("</csapi_cobject_data>");
			}
			response.append("<csapi_cobject_vector_assoc>");
			response.append("</csapi_cobject_vector_assoc>");
			response.append("</csapi_cobject_vector>");
			// Return Response As A String
			return response.toString();
		} catch (Exception ex) {
			log.info("Failed to retrieve attribute data");
			throw new CsApiException(
					"CsAPI: GetAttributes: Failed to retrieve attribute data",
					UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String PreCRModify(String token, String user, String role,
			String flag, String csv, String cvid, boolean includeInvalid, PTError ptError)
			throws CsApiException {
		// Either a template flag or a "|"-separated attribute list must be given; a non-empty flag
		// wins and chooses the state security form, otherwise the list itself names the attributes
		// to load.
		try {
			// Verify Template Flag Was Provided
			boolean flagProvided = true;
			if (flag == null && csv == null)
				throw new CsApiException(
						"CsAPI: PreCRModify: Supply a Template Flag/Attribute List",
						UNKNOWN_ERROR);
			if (flag == null || flag.length() == 0) {
				if (csv == null || csv.length() == 0)
					throw new CsApiException(
							"CsAPI: PreCRModify: Supply a Template Flag/Attribute List",
							UNKNOWN_ERROR);
				flagProvided = false;
			}
			// Verify Change Request ID Was Provided
			if (cvid == null)
				throw new CsApiException(
						"CsAPI: PreCRModify: Supply a change request ID",
						MISSING_REQUIRED_DATA);
			// Make Sure the CV Exists
			if (DoesObjectExist(token, PTUtility.id_Problem_Show_Form, cvid, ptError) == false)
				throw new CsApiException(
						"CsAPI: PreCRModify: Unknown change request",
						MISSING_REQUIRED_DATA);
			// Make Sure No Verification Problems Occurred
			if (ptError.isFatalError())
				throw new CsApiException(
						"CsAPI: PreCRModify: CR Verification Error: "
								+ ptError.getMessage(), UNKNOWN_ERROR);

			// Create Object for API Calls
			ChangeApi csapi = new ChangeApi(ptError);
			// Get Change Request Information
			FormData cRData = new FormData();
			// The exceptions raised inside this try carry PreCRAttrModify in their text; any of
			// them is replaced by the generic "Failed to Load CR Transition data" exception, which
			// the outer catch then wraps again as UNKNOWN_ERROR.
			try {
				// Get Change Request Information
				if (!csapi.ccmGetCRProcessInfo(token, user, cvid,
						null, null, "VALID_TRANSITIONS", cRData)) {
					log.info("Failed to get Transition Link Data");
					throw new CsApiException(
							"CsAPI: PreCRAttrModify: Failed to get Transition Link Data",
							UNKNOWN_ERROR);
				}
				if (ptError.isFatalError()) {
					log.info("Failed to retrieve CR Transition data");
					throw new CsApiException(
							"CsAPI: PreCRAttrModify: Failed to retrieve CR Transition data",
							UNKNOWN_ERROR);
				}
			} catch (Exception excp) {
				log.info("ccmGetCRProcessInfo Exception: " + excp.getMessage());
				log.info("Failed to Load CR Transition data");
				throw new CsApiException(
						"CsAPI: PreCRAttrModify: Failed to Load CR Transition data",
						UNKNOWN_ERROR);
			}
			FormData show;
			if (flagProvided)
				show = PTUtility.getCRProcessSecurity().getStateSecurity(
						role, flag, false, cvid, null);
			else
				show = PTUtility.getCRProcessSecurity().getStateAttributes(csv, cvid);

			try {
				// Load CR Data
				if (!csapi.ccmProblemShow(token, show, false)) {
					// Error Message
					log.info("Failed to Load CR Details");
					throw new CsApiException(
							"CsAPI: PreCRModify: Failed to Load CR Details",
							UNKNOWN_ERROR);
				}
				// Make sure user can read cr.
				GroupSecurity groupSecurity = new GroupSecurity(token, 0);
				boolean isObjectWritable = true;
				// An unreadable CR becomes "Unknown change request" with MISSING_REQUIRED_DATA in
				// the inner catch, but the outer catch wraps that too, so the caller sees
				// UNKNOWN_ERROR whose text contains it.
				if (!groupSecurity.isObjectReadable(show)) {
					throw new CrNotReadableException("User not allowed to view cr.");
				}
				else if (!groupSecurity.isObjectWritable(show)) {
					isObjectWritable = false;
					// Here the system decides if attributes that should not be
					// modified are set as ReadOnly.
					for (Enumeration e = show.enumKeys(); e.hasMoreElements();)
						show
								.getAttribute((String) e.nextElement())
								.setReadOnly();
				}

				// Make sure forced in data does not exist
				show.removeAllForcedInAttributes();
				String tag;

				// fs is filled whenever csv is non-null, even when the flag chose the form, so csv
				// then also filters the output. An empty csv splits into one empty name, which
				// gives fs a size of 1.
				List<String> fs = new ArrayList<String>();
				// Check For Optional Attributes
				if (csv != null) {
					fs.addAll(Arrays.asList(csv.split("\\|")));
					if (fs.contains("from_db")) {
						String fromDbName = ServiceLocator.databaseInfoProvider().getDatabase(
								new CcmApi().GetUserInfo(token).getDatabase()).getLabel();
						show.addAttribute(new FormAttribute("from_db",
								fromDbName, false, true, false));
					}
					if (fs.contains("from_db_path")) {
						String fromDb = new CcmApi().GetUserInfo(token).getDatabase();
						show.addAttribute(new FormAttribute("from_db_path", fromDb,
								false, true, false));
					}
				}
				StringBuilder response = new StringBuilder("");

				response.append("<csapi_cobject_vector>");
				// Enumerate Retrieved CR Data Set
				int len;
				// problem_number is always emitted, so it is counted once when the list omits it;
				// for example csv "owner|priority" gives size 3, and without a list the size is
				// the full form size.
				if (fs.size() > 0) {
					if (fs.contains("problem_number"))
						len = fs.size();
					else
						len = fs.size() + 1;
				} else
					len = show.size();
				response.append("<csapi_cobject_data_size>");
				response.append(Integer.toString(len));
				response.append("</csapi_cobject_data_size>");
				response.append("<csapi_cobject_vector_transitions>");
				if (isObjectWritable) // Add Transition Links if User Can Modify
					response.append(PTUtility.xmlEncode(DbUtils
							.getCRProcessData(cRData, "VALID_TRANSITIONS",
									includeInvalid, true), false));
				response.append("</csapi_cobject_vector_transitions>");
				// With no list every attribute is written; otherwise only listed attributes and
				// problem_number.
				for (Enumeration e = show.enumKeys(); e.hasMoreElements();) {
					tag = (String) e.nextElement();
					if (fs.size() == 0)
						response.append(show.getAttribute(tag).toXml());
					else if (fs.contains(tag)
							|| ("problem_number".equalsIgnoreCase(tag)))
						response.append(show.getAttribute(tag).toXml());
				}
				response.append("<csapi_cobject_vector_assoc>");
				response.append("</csapi_cobject_vector_assoc>");
				response.append("</csapi_cobject_vector>");
				return response.toString();
			} catch(CrNotReadableException ex) {
				throw new CsApiException(
						"CsAPI: PreCRModify: Unknown change request",
						MISSING_REQUIRED_DATA);
			} catch (Exception ex) {
				// Error Message
				log.info("Failed to retrieve CR data");
				throw new CsApiException(
						"CsAPI: PreCRModify: Failed to retrieve CR data",
						UNKNOWN_ERROR);
			}
		} catch (Exception ex) {
			log.error("PreCRModify Exception: Unknown Error.", ex);
			throw new CsApiException("CsAPI: PreCRModify: Unknown Error: "
					+ ex, UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String attrDataWithTimeStamps(String token, String user,
			String role, String flag, String csv, String cvid, boolean includeInvalid, PTError ptError)
			throws CsApiException {
		// Same flow and messages as PreCRModify, with each attribute's last modification time
		// attached to the output.
		try {
			// Verify Template Flag Was Provided
			boolean flagProvided = true;
			if (flag == null && csv == null)
				throw new CsApiException(
						"CsAPI: PreCRModify: Supply a Template Flag/Attribute List",
						UNKNOWN_ERROR);
			if (flag == null || flag.length() == 0) {
				if (csv == null || csv.length() == 0)
					throw new CsApiException(
							"CsAPI: PreCRModify: Supply a Template Flag/Attribute List",
							UNKNOWN_ERROR);
				flagProvided = false;
			}
			// Verify Change Request ID Was Provided
			if (cvid == null)
				throw new CsApiException(
						"CsAPI: PreCRModify: Supply a change request ID",
						MISSING_REQUIRED_DATA);
			// Make Sure the CV Exists
			if (DoesObjectExist(token, PTUtility.id_Problem_Show_Form, cvid, ptError) == false)
				throw new CsApiException(
						"CsAPI: PreCRModify: Unknown change request",
						MISSING_REQUIRED_DATA);
			// Make Sure No Verification Problems Occurred
			if (ptError.isFatalError())
				throw new CsApiException(
						"CsAPI: PreCRModify: CR Verification Error: "
								+ ptError.getMessage(), UNKNOWN_ERROR);

			// Create Object for API Calls
			ChangeApi csapi = new ChangeApi(ptError);
			// Get Change Request Information
			FormData cRData = new FormData();
			try {
				// Get Change Request Information
				if (!csapi.ccmGetCRProcessInfo(token, user, cvid,
						null, null, "VALID_TRANSITIONS", cRData)) {
					log.info("Failed to get Transition Link Data");
					throw new CsApiException(
							"CsAPI: PreCRAttrModify: Failed to get Transition Link Data",
							UNKNOWN_ERROR);
				}
				if (ptError.isFatalError()) {
					log.info("Failed to retrieve CR Transition data");
					throw new CsApiException(
							"CsAPI: PreCRAttrModify: Failed to retrieve CR Transition data",
							UNKNOWN_ERROR);
				}
			} catch (Exception excp) {
				log.info("ccmGetCRProcessInfo Exception: " + excp.getMessage());
				log.info("Failed to Load CR Transition data");
				throw new CsApiException(
						"CsAPI: PreCRAttrModify: Failed to Load CR Transition data",
						UNKNOWN_ERROR);
			}
			FormData show;
			if (flagProvided)
				show = PTUtility.getCRProcessSecurity().getStateSecurity(
						role, flag, false, cvid, null);
			else
				show = PTUtility.getCRProcessSecurity().getStateAttributes(csv, cvid);

			try {
				// Load CR Data
				if (!csapi.ccmProblemShow(token, show, false)) {
					// Error Message
					log.info("Failed to Load CR Details");
					throw new CsApiException(
							"CsAPI: PreCRModify: Failed to Load CR Details",
							UNKNOWN_ERROR);
				}
				// Make sure user can read cr.
				GroupSecurity groupSecurity = new GroupSecurity(token, 0);
				boolean isObjectWritable = true;
				if (!groupSecurity.isObjectReadable(show)) {
					throw new CrNotReadableException("User not allowed to view cr.");
				}
				else if (!groupSecurity.isObjectWritable(show)) {
					isObjectWritable = false;
					// Here the system decides if attributes that should not be
					// modified are set as ReadOnly.
					for (Enumeration e = show.enumKeys(); e.hasMoreElements();)
						show
								.getAttribute((String) e.nextElement())
								.setReadOnly();
				}

				// Make sure forced in data does not exist
				show.removeAllForcedInAttributes();

				List<String> fs = new ArrayList<String>();
				// Check For Optional Attributes
				if (csv != null) {
					fs.addAll(Arrays.asList(csv.split("\\|")));
					if (fs.contains("from_db")) {
						String fromDbName = ServiceLocator.databaseInfoProvider().getDatabase(
								new CcmApi().GetUserInfo(token).getDatabase()).getLabel();
						show.addAttribute(new FormAttribute("from_db",
								fromDbName, false, true, false));
					}
					if (fs.contains("from_db_path")) {
						String fromDb = new CcmApi().GetUserInfo(token).getDatabase();
						show.addAttribute(new FormAttribute("from_db_path", fromDb,
								false, true, false));
					}
					// problem_number is added to fs here, so the size below always equals
					// fs.size() when a list was given; for example csv "owner|priority" gives size
					// 3.
					if (!fs.contains("problem_number"))
						fs.add("problem_number");
				}
				
				//Get the list of attribute name vs time stamp 
				UserInfo userInfo = new CcmApi().GetActiveUserInfo(token);
				// Modification times are fetched for the names in fs; when csv is null, fs is
				// empty and the lookup receives an empty list.
				Map listAttrNameAndModifiedTime = ServiceLocator.accentApi().getCRAttributesModifyTimes(userInfo,cvid,fs);
				
				StringBuilder response = new StringBuilder("");

				response.append("<csapi_cobject_vector>");
				// Enumerate Retrieved CR Data Set
				int len;
				if (fs.size() > 0) {
					if (fs.contains("problem_number"))
						len = fs.size();
					else
						len = fs.size() + 1;
				} else
					len = show.size();
				response.append("<csapi_cobject_data_size>");
				response.append(Integer.toString(len));
				response.append("</csapi_cobject_data_size>");
				response.append("<csapi_cobject_vector_transitions>");
				if (isObjectWritable) // Add Transition Links if User Can Modify
					response.append(PTUtility.xmlEncode(DbUtils
							.getCRProcessData(cRData, "VALID_TRANSITIONS",
									includeInvalid, true), false));
				response.append("</csapi_cobject_vector_transitions>");
				for (Enumeration e = show.enumKeys(); e.hasMoreElements();) {
					String name =	(String) e.nextElement();
					// Each emitted attribute gets the Date stored under its name, or null when the
					// map has no entry for it.
					if(name!=null){
						if (fs.size() == 0){
							//set the time stamp & add to the response
							show.getAttribute(name).setTimeStamp((Date) listAttrNameAndModifiedTime.get(name));
							response.append(show.getAttribute(name).toXml());
							
						}
						else if (fs.contains(name)
								|| ("problem_number".equalsIgnoreCase(name))){
							//set the time stamp & add to the response
							show.getAttribute(name).setTimeStamp((Date) listAttrNameAndModifiedTime.get(name));
							response.append(show.getAttribute(name).toXml());
						}
					}
				}
				response.append("<csapi_cobject_vector_assoc>");
				response.append("</csapi_cobject_vector_assoc>");
				response.append("</csapi_cobject_vector>");
				return response.toString();
			} catch(CrNotReadableException ex) {
				throw new CsApiException(
						"CsAPI: PreCRModify: Unknown change request",
						MISSING_REQUIRED_DATA);
			} catch (Exception ex) {
				// Error Message
				log.info("Failed to retrieve CR data");
				throw new CsApiException(
						"CsAPI: PreCRModify: Failed to retrieve CR data",
						UNKNOWN_ERROR);
			}
		} catch (Exception ex) {
			log.error("PreCRModify Exception: Unknown Error.", ex);
			throw new CsApiException("CsAPI: PreCRModify: Unknown Error: "
					+ ex, UNKNOWN_ERROR);
		}
	}
	
	// ---------------------------------------------------------------------------
	protected String PreCRCopy(String token, String role, String flag,
			String cvid, PTError ptError) throws CsApiException {
		// Builds the pre-filled form for copying cvid under template flag flag; unlike PreCRModify
		// it has no write check and marks nothing read-only.
		try {
			// Verify Template Flag Was Provided
			if (flag.length() == 0)
				throw new CsApiException(
						"CsAPI: PreCRCopy: Supply a Template Flag",
						UNKNOWN_ERROR);
			// Verify Change Request ID Was Provided
			if (cvid == null)
				throw new CsApiException(
						"CsAPI: PreCRCopy: Supply a change request ID",
						MISSING_REQUIRED_DATA);
			// Make Sure the CV Exists
			if (DoesObjectExist(token, PTUtility.id_Problem_Show_Form, cvid, ptError) == false)
				throw new CsApiException(
						"CsAPI: PreCRCopy: Unknown change request",
						MISSING_REQUIRED_DATA);
			// Make Sure No Verification Problems Occurred
			if (ptError.isFatalError())
				throw new CsApiException(
						"CsAPI: PreCRCopy: CR Verification Error: "
								+ ptError.getMessage(), UNKNOWN_ERROR);

			try {
				// Create Object for API Calls
				ChangeApi csapi = new ChangeApi(ptError);
				// Get Screen Data
				FormData show = PTUtility.getCRProcessSecurity().getCopySecurity(
						role, flag, cvid, true);
				// Load CR Data
				if (!csapi.ccmCRCopyShow(token, cvid, show, flag.substring(0,
						flag.indexOf("2")), flag.substring(flag.indexOf("2") + 1))) {
					// Error Message
					log.info("Failed to Load CR Details");
					throw new CsApiException(
							"CsAPI: PreCRCopy: Failed to Load CR Details",
							UNKNOWN_ERROR);
				}

				// If Failed to Retrieve CR
				if (ptError.isFatalError()) {
					log.info("Failed to retrieve CR data");
					throw new CsApiException(
							"CsAPI: PreCRCopy: Failed to retrieve CR data",
							UNKNOWN_ERROR);
				}
				// Make sure user can read cr.
				GroupSecurity groupSecurity = new GroupSecurity(token, 0);
				if (!groupSecurity.isObjectReadable(show)) {
					throw new CsApiException(
							"CsAPI: PreCRCopy: Unknown change request",
							MISSING_REQUIRED_DATA);
				}

				// Make sure forced in data does not exist
				show.removeAllForcedInAttributes();
				String tag;
				FormAttribute attr;
				// A second copy-security form, built with the last argument false, supplies every
				// attribute the loaded form lacks, so the reply covers both sets.
				FormData filter = PTUtility.getCRProcessSecurity().getCopySecurity(
						role, flag, cvid, false);
				filter.removeAllForcedInAttributes();
				for (Enumeration e = filter.enumKeys(); e.hasMoreElements();)
					if (show.hasAttribute(tag = (String) e
							.nextElement()) == false)
						show.addAttribute(filter.getAttribute(tag));

				// Create Response
				StringBuilder response = new StringBuilder("");

				// Enumerate Retrieved CR Data Set
				response.append("<csapi_cobject_vector>");
				// Enumerate Retrieved CR Data Set
				response.append("<csapi_cobject_data_size>");
				response.append(Integer.toString(show.size()));
				response.append("</csapi_cobject_data_size>");
				response.append("<csapi_cobject_vector_transitions>");
				// Get Description For Transition Name Used
				ConfigEntry ce = PTUtility.getSystemData().GetCopyTemplates();
				// The transition text uses the copy template's label when GetValuebyString gives
				// an index below SizeValues(); any other index gives the fixed
				// "COPY_unknown2unknown:Unknown".
				int ti = ce.GetValuebyString(flag);
				if (ti < ce.SizeValues()) { // COPY_unknown2unknown:Unknown
					response.append(PTUtility.xmlEncode(flag, false)).append(":")
							.append(PTUtility.xmlEncode(ce.GetLabelbyIndex(ti), false));
				} else
					response.append("COPY_unknown2unknown:Unknown");
				response.append("</csapi_cobject_vector_transitions>");
				for (Enumeration e = show.enumKeys(); e.hasMoreElements();)
					response.append((attr = show
							.getAttribute((String) e.nextElement())).toXml());
				response.append("<csapi_cobject_vector_assoc>");
				response.append("</csapi_cobject_vector_assoc>");
				response.append("</csapi_cobject_vector>");
				return response.toString();
			} catch (Exception ex) {
				// Error Message
				log.info("Failed to retrieve CR data");
				throw new CsApiException(
						"CsAPI: PreCRCopy: Failed to retrieve CR data",
						UNKNOWN_ERROR);
			}
		} catch (Exception ex) {
			log.error("PreCRCopy Exception: Unknown Error.", ex);
			throw new CsApiException("CsAPI: PreCRCopy: Unknown Error: "
					+ ex, UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String PreTaskModify(UserInfo userInfo, String flag, String csv,
			String cvid, PTError ptError) throws CsApiException {
		// Same flag-or-list rule as PreCRModify, applied to a task in the user's context database;
		// on a central server a lookup where database and context database match is refused.
		try {
			// Verify Template Flag Was Provided
			boolean flagProvided = true;
			if (flag == null && csv == null)
				throw new CsApiException(
						"CsAPI: PreTaskModify: Supply a Template Flag/Attribute List",
						UNKNOWN_ERROR);
			if (flag == null || flag.length() == 0) {
				if (csv == null || csv.length() == 0)
					throw new CsApiException(
							"CsAPI: PreTaskModify: Supply a Template Flag/Attribute List",
							UNKNOWN_ERROR);
				flagProvided = false;
			}

			// Verify Task ID Was Provided
			if (cvid == null)
				throw new CsApiException(
						"CsAPI: PreTaskModify: Supply a Task ID",
						MISSING_REQUIRED_DATA);

			if (ServiceLocator.getServerTypeService().isCentralServer() && 
					userInfo.getDatabase().equalsIgnoreCase(userInfo.getContextDatabase())) {
				throw new CsApiException("CsAPI: PreTaskModify: Task lookup in central database is not valid.");
			}
			
			
				DatabaseAccess dba = DatabaseAccessFactory
						.getDatabaseAccess(userInfo.getContextDatabase(), ptError);
				FormData formData = null;

				if (flagProvided)
					formData = PTUtility.getTaskProcessSecurity().getModifySecurity(
							cvid, flag);
				else
					formData = PTUtility.getTaskProcessSecurity().getShowAttributes(
							csv, cvid);

				// IdException and TaskNotReadableException both return null with "Task does not
				// exist." in ptError rather than throwing; other failures end as UNKNOWN_ERROR.
				try {

					// Load Task Data
					if (!dba.showTask(userInfo, formData, true, true, false)) {
						// Error Message
						log.info("Failed to Load Task Details");
						throw new CsApiException(
								"CsAPI: PreTaskModify: Failed to Load Task Details",
								UNKNOWN_ERROR);
					}
					// If Failed to Retrieve Task
					if (ptError.isFatalError()) {
						log.info("Failed to retrieve Task data");
						throw new CsApiException(
								"CsAPI: PreTaskModify: Failed to retrieve Task data",
								UNKNOWN_ERROR);
					}
				} catch (IdException e) {
					ptError.setGeneralError("Task does not exist.");
					return null;
				} catch (TaskNotReadableException e) {
					ptError.setGeneralError("Task does not exist.");
					return null;
				} catch (Exception ex) {
					// Error Message
					log.info("Failed to retrieve Task data");
					throw new CsApiException(
							"CsAPI: PreTaskModify: Failed to retrieve Task data",
							UNKNOWN_ERROR);
				}

				// from_db and from_db_path are added from the context database only when named in
				// csv.
				List<String> fs = new ArrayList<String>();
				// Check For Optional Attributes
				if (csv != null) {
					fs.addAll(Arrays.asList(csv.split("\\|")));
					if (fs.contains("from_db")) {
						String fromDbName = ServiceLocator.databaseInfoProvider().getDatabase(
								userInfo.getContextDatabase()).getLabel();
						formData.addAttribute(new FormAttribute("from_db",
								fromDbName, false, true, false));
					}
					if (fs.contains("from_db_path"))
						formData.addAttribute(new FormAttribute("from_db_path",
								userInfo.getContextDatabase(), false, true, false));
				}
				// Make sure forced in data does not exist
				formData.removeAllForcedInAttributes();

				StringBuilder response = new StringBuilder("");

				// Enumerate Retrieved Task Data Set
				response.append("<csapi_cobject_vector>");
				// Enumerate Retrieved Task Data Set
				int len;
				// task_number plays the part problem_number plays for CRs: always emitted, and
				// counted once when the list omits it.
				if (fs.size() > 0) {
					if (fs.contains("task_number"))
						len = fs.size();
					else
						len = fs.size() + 1;
				} else
					len = formData.size();
				response.append("<csapi_cobject_data_size>");
				response.append(Integer.toString(len));
				response.append("</csapi_cobject_data_size>");
				response.append("<csapi_cobject_vector_transitions>");
				response.append("</csapi_cobject_vector_transitions>");
				String tag;
				for (Enumeration e = formData.enumKeys(); e.hasMoreElements();) {
					tag = (String) e.nextElement();
					if (fs.size() == 0)
						response.append(formData.getAttribute(tag).toXml());
					else if (fs.contains(tag)
							|| ("task_number".equalsIgnoreCase(tag)))
						response.append(formData.getAttribute(tag).toXml());
				}
				response.append("<csapi_cobject_vector_assoc>");
				response.append("</csapi_cobject_vector_assoc>");
				response.append("</csapi_cobject_vector>");
				return response.toString();
		} catch (Exception ex) {
			log.error("PreTaskModify Exception: Unknown Error.",
					ex);
			throw new CsApiException("CsAPI: PreTaskModify: Unknown Error: "
					+ ex, UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String PreTaskCopy(UserInfo userInfo, String flag, String cvid,
			PTError ptError) throws CsApiException {
		// Loads the task's show-security form for flag without splitting the flag; the transition
		// text is the fixed create-task entry.
		try {
			// Verify Template Flag Was Provided
			if (flag.length() == 0)
				throw new CsApiException(
						"CsAPI: PreTaskCopy: Supply a Template Flag",
						UNKNOWN_ERROR);
			// Verify Task ID Was Provided
			if (cvid == null)
				throw new CsApiException(
						"CsAPI: PreTaskCopy: Supply a Task ID",
						MISSING_REQUIRED_DATA);

			try {
				// Get Screen Data
				FormData show = PTUtility.getTaskProcessSecurity()
						.getShowSecurity(cvid, flag);
				DatabaseAccess dba = DatabaseAccessFactory
						.getDatabaseAccess(userInfo.getContextDatabase(), ptError);
				// Load Task Data
				try {
					// IdException and TaskNotReadableException both become "Unknown Task" with
					// MISSING_REQUIRED_DATA, which the outer catch then wraps as UNKNOWN_ERROR.
					if (!dba.showTask(userInfo, show, true, false, false)) {
						// Error Message
						log.info("Failed to Load Task Details");
						throw new CsApiException(
								"CsAPI: PreTaskCopy: Failed to Load Task Details",
								UNKNOWN_ERROR);
					}
				} catch (IdException e) {
					throw new CsApiException(
							"CsAPI: PreTaskCopy: Unknown Task",
							MISSING_REQUIRED_DATA);
				} catch (TaskNotReadableException e) {
					throw new CsApiException(
							"CsAPI: PreTaskCopy: Unknown Task",
							MISSING_REQUIRED_DATA);
				}

				// If Failed to Retrieve Task
				if (ptError.isFatalError()) {
					log.info("Failed to retrieve Task data");
					throw new CsApiException(
							"CsAPI: PreTaskCopy: Failed to retrieve Task data",
							UNKNOWN_ERROR);
				}

				// Make sure forced in data does not exist
				show.removeAllForcedInAttributes();

				// Create Response
				StringBuilder response = new StringBuilder("");

				// Enumerate Retrieved Task Data Set
				response.append("<csapi_cobject_vector>");
				// Enumerate Retrieved Task Data Set
				response.append("<csapi_cobject_data_size>");
				response.append(Integer.toString(show.size()));
				response.append("</csapi_cobject_data_size>");
				response.append("<csapi_cobject_vector_transitions>");
				response.append("COPY_associated_task2registered:Create Task");
				response.append("</csapi_cobject_vector_transitions>");
				for (Enumeration e = show.enumKeys(); e.hasMoreElements();)
					response.append(show
							.getAttribute((String) e.nextElement()).toXml());
				response.append("<csapi_cobject_vector_assoc>");
				response.append("</csapi_cobject_vector_assoc>");
				response.append("</csapi_cobject_vector>");
				return response.toString();
			} catch (Exception ex) {
				// Error Message
				log.info("Failed to retrieve Task data");
				throw new CsApiException(
						"CsAPI: PreTaskCopy: Failed to retrieve Task data",
						UNKNOWN_ERROR);
			}
		} catch (Exception ex) {
			log.error("PreTaskCopy Exception: Unknown Error.",
					ex);
			throw new CsApiException("CsAPI: PreTaskCopy: Unknown Error: "
					+ ex, UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String PreCRTransition(String token, String role, String flag,
			String cvid, PTError ptError) throws CsApiException {
		// The flag is split at its first "2" into source and target states for
		// ccmCRTransitionShow; a flag without "2" makes substring throw, which ends as
		// UNKNOWN_ERROR.
		try {
			// Verify Template Flag Was Provided
			if (flag.length() == 0)
				throw new CsApiException(
						"CsAPI: PreCRTransition: Supply a Template Flag",
						UNKNOWN_ERROR);
			// Verify Change Request ID Was Provided
			if (cvid == null)
				throw new CsApiException(
						"CsAPI: PreCRTransition: Supply a change request ID",
						MISSING_REQUIRED_DATA);
			// Make Sure the CV Exists
			if (DoesObjectExist(token, PTUtility.id_Problem_Show_Form, cvid, ptError) == false)
				throw new CsApiException(
						"CsAPI: PreCRTransition: Unknown change request",
						MISSING_REQUIRED_DATA);
			// Make Sure No Verification Problems Occurred
			if (ptError.isFatalError())
				throw new CsApiException(
						"CsAPI: PreCRTransition: CR Verification Error: "
								+ ptError.getMessage(), UNKNOWN_ERROR);

			try {
				// Create Object for API Calls
				ChangeApi csapi = new ChangeApi(ptError);
				// Get Screen Data
				FormData show = PTUtility.getCRProcessSecurity()
						.getTransitionSecurity(role, flag, false, cvid,
								null);

				// Load CR Data
				if (!csapi.ccmCRTransitionShow(token, show, flag.substring(0,
						flag.indexOf("2")), flag.substring(flag.indexOf("2") + 1),
						false)) {
					// Error Message
					log.info("Failed to Load CR Details");
					throw new CsApiException(
							"CsAPI: PreCRTransition: Failed to Load CR Details",
							UNKNOWN_ERROR);
				}
				// Make sure user can read cr.
				GroupSecurity groupSecurity = new GroupSecurity(token, 0);
				// An unreadable CR returns null with "Change Request does not exist." in ptError;
				// a readable but not writable CR has every attribute marked read-only, and the
				// transition element stays empty either way.
				if (!groupSecurity.isObjectReadable(show)) {
					ptError.setGeneralError("Change Request does not exist.");
					return null;
				} else {
					// Allow this
					if (!groupSecurity.isObjectWritable(show)) {
						// Here the system decides if attributes that should not
						// be modified are set as ReadOnly.
						for (Enumeration e = show.enumKeys(); e.hasMoreElements();)
							show
									.getAttribute((String) e.nextElement())
									.setReadOnly();
					}
				}

				// Make sure forced in data does not exist
				show.removeAllForcedInAttributes();

				// Create Response
				StringBuilder response = new StringBuilder("");

				// Enumerate Retrieved CR Data Set
				response.append("<csapi_cobject_vector>");
				// Enumerate Retrieved CR Data Set
				response.append("<csapi_cobject_data_size>");
				response.append(Integer.toString(show.size()));
				response.append("</csapi_cobject_data_size>");
				response.append("<csapi_cobject_vector_transitions>");
				response.append("</csapi_cobject_vector_transitions>");
				for (Enumeration e = show.enumKeys(); e.hasMoreElements();)
					response.append(show
							.getAttribute((String) e.nextElement()).toXml());
				response.append("<csapi_cobject_vector_assoc>");
				response.append("</csapi_cobject_vector_assoc>");
				response.append("</csapi_cobject_vector>");
				return response.toString();
			} catch (Exception ex) {
				// Error Message
				log.info("Failed to retrieve CR data");
				throw new CsApiException(
						"CsAPI: PreCRTransition: Failed to retrieve CR data",
						UNKNOWN_ERROR);
			}
		} catch (Exception ex) {
			log.error("PreCRTransition Exception: Unknown Error.", ex);
			throw new CsApiException("CsAPI: PreCRTransition: Unknown Error: "
					+ ex, UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String PreCRSubmit(String token, String flag, PTError ptError)
			throws CsApiException {
		// The submit dialog is chosen from the flag split at its first "2"; a null form returns
		// null with an error in ptError.
		try {
			// Verify Template Flag Was Provided
			if (flag.length() == 0)
				throw new CsApiException(
						"CsAPI: PreCRSubmit: Supply a Template Flag",
						UNKNOWN_ERROR);
			try {
				// Create Response
				StringBuilder response = new StringBuilder("");
				// Get Submit Screen Data
				FormData show = PTUtility.getCRProcessSecurity()
						.getSubmitDialogSecurity(token, flag.substring(0,
								flag.indexOf("2")),
								flag.substring(flag.indexOf("2") + 1));
				if (show == null) {
					// Error Message
					ptError.setGeneralError("Failed to Load Submit Details");
					return null;
				}

				// If Failed to Retrieve Submit Data
				if (ptError.isFatalError()) {
					log.info("Failed to retrieve CR data");
					throw new CsApiException(
							"CsAPI: PreCRTransition: Failed to retrieve CR data",
							UNKNOWN_ERROR);
				}

				response.append("<csapi_cobject_vector>");
				// Enumerate Retrieved CR Data Set
				response.append("<csapi_cobject_data_size>");
				response.append(Integer.toString(show.size()));
				response.append("</csapi_cobject_data_size>");
				response.append("<csapi_cobject_vector_transitions>");
				// Get Description For Transition Name Used
				ConfigEntry ce = PTUtility.getSystemData().GetSubmitTemplates();
				// Label lookup works like PreCRCopy but on the submit templates, with
				// "START_HERE2unknown:Unknown" as the fallback text.
				int ti = ce.GetValuebyString(flag);
				if (ti < ce.SizeValues()) { // START_HERE2unknown:Unknown
					response.append(PTUtility.xmlEncode(flag, false)).append(":")
							.append(PTUtility.xmlEncode(ce.GetLabelbyIndex(ti), false));
				} else
					response.append("START_HERE2unknown:Unknown");
				response.append("</csapi_cobject_vector_transitions>");
				String tag;
				// problem_number and pseudo attributes are left out of the output, while the size
				// above still counts them, so the size can exceed the number of attribute
				// elements.
				for (Enumeration e = show.enumKeys(); e.hasMoreElements();) {
					if ("problem_number".equals(tag = (String) e.nextElement())
							|| PTUtility.isPseudoAttribute(tag))
						continue; // Hide Extra Fields
					response.append(show.getAttribute(tag).toXml());
				}
				response.append("<csapi_cobject_vector_assoc>");
				response.append("</csapi_cobject_vector_assoc>");
				response.append("</csapi_cobject_vector>");
				return response.toString();
			} catch (Exception ex) { // Error Message
				log.info("Failed to retrieve CR data");
				throw new CsApiException(
						"CsAPI: PreCRSubmit: Failed to retrieve CR data",
						UNKNOWN_ERROR);
			}
		} catch (Exception ex) {
			log.error("PreCRSubmit Exception: Unknown Error.",
					ex);
			throw new CsApiException("CsAPI: PreCRSubmit: Unknown Error: "
					+ ex, UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String PreTaskSubmit(String flag) throws CsApiException {
		// The task submit form for flag is returned with the fixed transition text
		// "START_HERE2registered:Create Task".
		try {
			// Verify Template Flag Was Provided
			if (flag.length() == 0)
				throw new CsApiException(
						"CsAPI: PreTaskSubmit: Supply a Template Flag",
						UNKNOWN_ERROR);
			try {
				// Get Submit Screen Data
				FormData submit = PTUtility.getTaskProcessSecurity()
						.getSubmitSecurity(flag);
				// Create Response
				StringBuilder response = new StringBuilder("");
				response.append("<csapi_cobject_vector>");
				// Enumerate Retrieved Task Data Set
				response.append("<csapi_cobject_data_size>");
				response.append(Integer.toString(submit.size()));
				response.append("</csapi_cobject_data_size>");
				response.append("<csapi_cobject_vector_transitions>");
				response.append("START_HERE2registered:Create Task");
				response.append("</csapi_cobject_vector_transitions>");
				for (Enumeration e = submit.enumKeys(); e.hasMoreElements();)
					response.append(submit
							.getAttribute((String) e.nextElement()).toXml());
				response.append("<csapi_cobject_vector_assoc>");
				response.append("</csapi_cobject_vector_assoc>");
				response.append("</csapi_cobject_vector>");
				return response.toString();
			} catch (Exception ex) { // Error Message
				log.info("Failed to retrieve CR data");
				throw new CsApiException(
						"CsAPI: PreTaskSubmit: Failed to retrieve Task data",
						UNKNOWN_ERROR);
			}
		} catch (Exception ex) {
			log.error("PreTaskSubmit Exception: Unknown Error.",
					ex);
			throw new CsApiException("CsAPI: PreTaskSubmit: Unknown Error: "
					+ ex, UNKNOWN_ERROR);
		}
	}

	// ---------------------------------------------------------------------------
	protected String LoadReportCompletionCheck(UserInfo userInfo, String name,
			String rm, String ds, String r, LongRequest lr, PTError ptError) {
		// Never throws: every failure returns the page produced by PTFailed. ERROR_STATE joins rm,
		// ds, r and the user's work-file directory with "|"; for example "a", "b" and "c" give
		// "a|b|c|" followed by that directory.
		try {
			// For Holding Global Template Variables
			Hashtable globalData = new Hashtable();
			globalData.put("ERROR_STATE", rm + "|" + ds + "|" + r + "|"
					+ PTUtility.getTrapezeWsfilesDir(userInfo.getUser()));

			// For Holding Global Template Variables
			globalData.put("role", userInfo.getRole());
			globalData.put("token", userInfo.getToken());
			globalData.put("database", userInfo.getDatabase());
			globalData.put("timestamp",
					PTUtility.getSystemData()
							.GetConfigurationDataLoadTime());
			globalData.put("user", userInfo.getUser());
			globalData.put("long_request_id", lr.getId());

			// Earlier errors are cleared so that only problems from this render decide the
			// outcome.
			ptError.ClearError();
			if (name == null || name.length() == 0)
				name = "ReportCompletionCheck";

			// Get Template File
			String tf = PTUtility.getSystemData().getTemplateFile(
					name, userInfo.getRole());
			// A missing named template falls back to ReportCompletionCheck, and only when that is
			// missing too does the method give up.
			if (tf == null || tf.length() == 0) {
				// Error Message
				log.info("LoadTemplate: CRCHG0709E Template not found.");
				// Get Template File
				tf = PTUtility.getSystemData().getTemplateFile(
						"ReportCompletionCheck", userInfo.getRole());
				if (tf == null || tf.length() == 0) {
					// Error Message
					log.info("LoadTemplate: CRCHG0709E Template not found.");
					// ----------------------------------------------------------
					// Return Error Page To User
					// ----------------------------------------------------------
					return PTFailed("Failed to load Report Completion Check template.");
				}
			}
			// Debugging Information
			if (log.isDebugEnabled())
				log.info("LoadTemplate: " + PTUtility.getFormsDir() + tf);

			try {
				// PT_ERROR hands the template the same ptError, so errors raised while rendering
				// are seen by the check just after.
				globalData.put("PT_ERROR", ptError);
				TemplateParser globalParser = new TemplateParser();
				String globalBuffer = globalParser.evaluate(globalData,
						new File(PTUtility.getFormsDir() + tf));
				boolean hasError = ptError.isFatalError();
				// Error Message
				if (hasError) {
					log.info("Failed to Parse the Template");
					return PTFailed("Failed to load Report Completion Check template.");
				}
				// Return Results Back to User
				return globalBuffer;

			} catch (Exception ex) { // Error Message
				log.info("LoadTemplate Exception: " + ex.getMessage());
				return PTFailed("Failed to load Report Completion Check template.");
			}
		} catch (Exception ex) {
			// Error Message
			log.info("LoadTemplate Exception: " + ex.getMessage());
			return PTFailed("Failed to load Report Completion Check template.");
		}
	}

	// ---------------------------------------------------------------------------
	protected String LoadTemplate(Hashtable globalData, String name, String role,
			int cvtype, PTError ptError) {
		// Get Template File
		String tf = null;

		// Save Template Name to Global Data Field
		globalData.put(name, "");
		// Load Proper Object Creation Form
		switch (cvtype) {
		// Plain show forms use name directly as the template name for role.
		case PTUtility.id_Problem_Show_Form:
			tf = PTUtility.getSystemData().getTemplateFile(name, role);
			break;
		case PTUtility.id_Task_Show_Form:
			tf = PTUtility.getSystemData().getTemplateFile(name, role);
			break;
		case PTUtility.id_Object_Show_Form:
			tf = PTUtility.getSystemData().getTemplateFile(name, role);
			break;
		// Attribute show forms treat name as an attribute: do_Show loads that attribute's value,
		// and the value becomes the template name. For example a name whose CR value is "assigned"
		// selects the template for "assigned"; only the CR case falls back to DefaultCRShow when
		// no such template exists.
		case PTUtility.id_Problem_Attr_Show_Form: {
			String sr;
			try {
				// Retrieve Current Status for CR
				sr = do_Show(globalData, cvtype, name, ptError);
				// Error Message
				if (ptError.isFatalError()) {
					ptError.setGeneralError("Failed to retrieve CR data");
					return null;
				}
			} catch (CrNotReadableException e) {
				// Create Error Message
				ptError.setGeneralError(PTUtility.getSystemData()
						.getResourceString("java0322"));
				// -------------------------------------------------------------
				// Return Error Page To User
				// -------------------------------------------------------------
				return null;
			} catch (Exception ex) {
				// Error Message
				log.info("LoadTemplate Exception: " + ex.getMessage());
				ptError.setGeneralError("Failed to Load the Template");
				// --------------------------------------------------------------
				// Return Error Page To User
				// --------------------------------------------------------------
				return null;
			}
			// If CR Does Not Have a Status
			if (sr.length() == 0) {
				// Error Message
				log.info("Failed to retrieve attribute value");
				// Create Error Message
				ptError.setGeneralError(PTUtility.getSystemData()
						.getResourceString("java0227"));
				// -------------------------------------------------------------
				// Return Error Page To User
				// -------------------------------------------------------------
				return null;
			}

			// Execute Based on Returned Data
			name = sr;
			// Get Template File
			tf = PTUtility.getSystemData().getTemplateFile(name, role);
			// If Template File Does Not Exist
			if (tf == null || tf.length() == 0)
				// Fall Back to the Default CR Show Template
				tf = PTUtility.getSystemData().getTemplateFile("DefaultCRShow",
						role);
			break;
		}
		// Same lookup for tasks, without a default template when the value names none.
		case PTUtility.id_Task_Attr_Show_Form: {
			String sr;
			try {
				String value = do_Show(globalData, cvtype, name, ptError);
				sr = value;
				// Error Message
				if (ptError.isFatalError()) {
					ptError.setGeneralError("Failed to retrieve task data");
					return null;
				}
			} catch (TaskNotReadableException e) {
				ptError.setGeneralError(PTUtility.getSystemData()
						.getResourceString("java0328"));
				// --------------------------------------------------------------
				// Return Error Page To User
				// --------------------------------------------------------------
				return null;
			} catch (Exception ex) {
				// Error Message
				log.info("LoadTemplate Exception: " + ex.getMessage());
				ptError.setGeneralError("Failed to Load the Template");
				// --------------------------------------------------------------
				// Return Error Page To User
				// --------------------------------------------------------------
				return null;
			}
			// If No Flag Provided
			if (sr.length() == 0) { // Create Error Message
				log.info("Failed to retrieve attribute value");
				ptError.setGeneralError(PTUtility.getSystemData()
						.getResourceString("java0227"));
				// --------------------------------------------------------------
				// Return Error Page To User
				// --------------------------------------------------------------
				return null;
			}
			// Execute Based on TaskRole Information
			name = sr;
			// Get Template File
			tf = PTUtility.getSystemData().getTemplateFile(name, role);
			break;
		}
		// Same lookup for objects, also without a default template.
		case PTUtility.id_Object_Attr_Show_Form: {
			String sr;
			try {
				sr = do_Show(globalData, cvtype, name, ptError);
				// Error Message
				if (ptError.isFatalError()) {
					ptError.setGeneralError("Failed to retrieve object data");
					return null;
				}
			} catch (ObjectNotReadableException e) {
				ptError.setGeneralError(PTUtility.getSystemData()
						.getResourceString("java0334"));
				// --------------------------------------------------------------
				// Return Error Page To User
				// --------------------------------------------------------------
				return null;
			} catch (Exception ex) {
				// Error Message
				log.info("LoadTemplate Exception: " + ex.getMessage());
				ptError.setGeneralError("Failed to Load the Template");
				// --------------------------------------------------------------
				// Return Error Page To User
				// --------------------------------------------------------------
				return null;
			}
			// If No Flag Provided
			if (sr.length() == 0) { // Create Error Message
				log.info("Failed to retrieve attribute value");
				ptError.setGeneralError(PTUtility.getSystemData()
						.getResourceString("java0227"));
				// --------------------------------------------------------------
				// Return Error Page To User
				// --------------------------------------------------------------
				return null;
			}
			// Execute Based on Returned Data
			name = sr;
			// Get Template File
			tf = PTUtility.getSystemData().getTemplateFile(name, role);
			break;
		}
		// An unknown form type sets an error and returns null; every failure in this method
		// returns null with the reason in ptError.
		default: // Unknown request type!
			// Create Error Message
			ptError.setGeneralError(PTUtility.getSystemData()
					.getResourceString("java0230"));
			// -------------------------------------------------------------
			// Return Error Page To User
			// -------------------------------------------------------------
			return null;
		}

		// If Template Still Not Found
		if (tf == null) { // Create Error Message
			// The null and empty cases set the same error message.
			ptError.setGeneralError(PTUtility.getSystemData()
					.getResourceString("java0226"));
			// --------------------------------------------------------------
			// Return Error Page To User
			// --------------------------------------------------------------
			return null;
		}
		if (tf.length() == 0) { // Create Error Message
			ptError.setGeneralError(PTUtility.getSystemData()
					.getResourceString("java0226"));
			// --------------------------------------------------------------
			// Return Error Page To User
			// --------------------------------------------------------------
			return null;
		}
		// Debugging Information
		if (log.isDebugEnabled()) {
			// The template data is written to the log only at debug level, with the session token
			// masked.
			log.info("LoadTemplate: " + PTUtility.getFormsDir() + tf);
			Enumeration e = globalData.keys();
			if (e.hasMoreElements())
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					// Do not write the session token to the log
					Object value = "token".equals(key) ? "****" : globalData.get(key);
					log.info("Global Template Data:" + key + ":" + value);
				}
		}

		try {
			// Prepare Parser with Hashtable
			ContextData context = new ContextData();

			// PT_ERROR and CONTEXT_DATA are added just before evaluation, so template code reports
			// into the caller's ptError; a fatal error after evaluation turns the result into
			// null.
			globalData.put("PT_ERROR", ptError);
			globalData.put("CONTEXT_DATA", context);
			TemplateParser parser = new TemplateParser();
			String result = parser.evaluate(globalData, new File(
					PTUtility.getFormsDir() + tf));
			// Error Message
			if (ptError.isFatalError()) {
				ptError
						.appendMessage("Failed to Parse the Template");
				return null;
			}

			// Return Results Back to User
			return result;

			// Failed to Run Script
		} catch (WsletException ex) { // Error Message
			log.info("LoadTemplate WsletException: " + ex.getMessage());
			ptError.setGeneralError("Failed to Load the Template");
			// ----------------------------------------------------------
			// Return Error Page To User
			// ----------------------------------------------------------
			return null;
		} catch (Exception ex) { // Error Message
			log.info("LoadTemplate Exception: " + ex.getMessage());
			ptError.setGeneralError("Failed to Load the Template");
			// --------------------------------------------------------------
			// Return Error Page To User
			// --------------------------------------------------------------
			return null;
		}
	}

	// ---------------------------------------------------------------------------
	protected String do_Show(Hashtable globalData, int cvtype, String attrRole,
			PTError ptError) throws CcmApiException, CrNotReadableException, 
								TaskNotReadableException, ObjectNotReadableException {
		// Get Change Request
		FormData formData;
		// The token comes from globalData, so callers must have put it there; the UserInfo
		// obtained from it is used only in the task case.
		String token = (String) globalData.get("token");
		UserInfo userInfo = new CcmApi().GetActiveUserInfo(token);
		switch (cvtype) {
		// The CR form is built from globalData and attrRole, filled by ccmProblemShow, and checked
		// for readability; a failed load returns null with an error in ptError.
		case PTUtility.id_Problem_Attr_Show_Form:
			// Create Object for API Calls
			ChangeApi crApi = new ChangeApi(ptError);
			formData = PTUtility.getCRProcessSecurity().AttributeTemplateShow(
					globalData, attrRole);
			if (!crApi.ccmProblemShow((String) globalData.get("token"),
					formData, false)) {
				ptError.setGeneralError("Failed to Load Object Data");
				return null;
			}

			// Make sure user can read cr.
			GroupSecurity groupSecurity = new GroupSecurity(token, 0);
			if (!groupSecurity.isObjectReadable(formData)) {
				throw new CrNotReadableException("User not allowed to view cr.");
			}
			break;
		case PTUtility.id_Task_Attr_Show_Form:
			// The task is read from the database under from_db_path, which TaskShowForm puts into
			// globalData; TaskNotWritableException is ignored because only reading is needed here.
			String fromDb = (String) globalData.get("from_db_path");
			formData = PTUtility.getTaskProcessSecurity().AttributeTemplateShow(
					globalData, attrRole);
			DatabaseAccess dba = DatabaseAccessFactory
					.getDatabaseAccess(fromDb, ptError);

			try {
				if (!dba.showTask(userInfo, formData, true, false, false)) {
					ptError.setGeneralError("Failed to Load Object Data");
					return null;
				}
			} catch (TaskNotReadableException e) {
				throw new TaskNotReadableException("User not allowed to view task.");
			}	catch (TaskNotWritableException e) {
				// Continue with old code.
			}
			break;
		case PTUtility.id_Object_Attr_Show_Form:
			// Create Object for API Calls
			crApi = new ChangeApi(ptError);
			formData = PTUtility.getObjectProcessSecurity()
					.AttributeTemplateShow(globalData, attrRole);
			if (!crApi.ccmObjectShow((String) globalData.get("token"),
					formData)) {
				ptError.setGeneralError("Failed to Load Object Data");
				return null;
			}
			
			// Objects use their own GroupSecurity instance, created with the same second argument
			// as the SetObject and PreObjectModify checks.
			GroupSecurity groupSecurityObject = new GroupSecurity(token, 2);
			if (!groupSecurityObject.isObjectReadable(formData)) {
				throw new ObjectNotReadableException("User not allowed to view object.");
			}
			break;
		default: // Error Message
			ptError.setGeneralError("Failed to Load Object Data");
			return null;
		}
		// The marker key placed by the caller under the attribute's name is removed, and the
		// loaded value of that attribute is the result.
		globalData.remove(attrRole);
		// Retrieve Data From CSAPI Field Vector
		formData.removeAllForcedInAttributes();
		return formData.getAttribute(attrRole).getValue();
	}

	// ---------------------------------------------------------------------------
	protected boolean DoesObjectExist(String token, int cls, String cvid,
			PTError ptError) {
		// Maps each form id to a CR, task or object existence check. A null or empty id, an
		// unknown form id or any exception returns false with a message in ptError; callers test
		// the result and then ptError.isFatalError.
		try {
			// Create Object for API Calls
			ChangeApi crApi = new ChangeApi(ptError);
			// Return Results Of CV Existence Test
			switch (cls) {
			case PTUtility.id_Problem_Show_Form: // CV ID
			case PTUtility.id_Problem_Submit_Form:
			case PTUtility.id_Problem_Attr_Show_Form:
				if ((cvid == null) || (cvid.length() == 0)) {
					ptError.setGeneralError("CR to Verify is NULL");
					return false;
				}
				return crApi.ccmProblemExists(token, cvid);
			case PTUtility.id_Task_Show_Form: // Task ID
			case PTUtility.id_Task_Attr_Show_Form:
				if ((cvid == null) || (cvid.length() == 0)) {
					ptError.setGeneralError("Task to Verify is NULL");
					return false;
				}
				// Check to see if User has Task READ Rights
				return crApi.ccmTaskExists(token, cvid);
			case PTUtility.id_Object_Show_Form: // Object ID
			case PTUtility.id_Object_Attr_Show_Form:
				if ((cvid == null) || (cvid.length() == 0)) {
					ptError.setGeneralError("Object to Verify is NULL");
					return false;
				}
				// Check to see if User has Object READ Rights
				return crApi.ccmObjectExists(token, cvid);
			default:
				// Report Fatal Error
				ptError.setGeneralError("Invalid Object to Verify");
			}
		} catch (Exception ex) { // Error Message
			log.info("DoesObjectExist Exception: " + ex.getMessage());
			ptError.setGeneralError("Failed to Verify Object");
		}
		// If any Error Occurred (including INVALID Object CVID Value to Test)
		return false;
	}

	/** Runs the package install or uninstall and returns a summary of the logs. */
	protected String PackageInstallUninstall(String packageName, String userName,
			String roleName, String dataFile, String dataFile1) {
		// The role name selects the action through getPackageControlType; only install_package (3)
		// uses the two-argument installer constructor and reports as an install.
		int actionIndex = getPackageControlType(roleName);

		// The status and error logs are static on PackageInstaller and shared by every request;
		// they are reset here so the reply reflects this run.
		try {
			// Reset the logs to zero length
			PackageInstaller.setStatusLog("");
			PackageInstaller.setErrorLog("");

			// NO_ACTION counts the same as a missing package name.
			if (packageName == null || packageName.length() == 0
					|| packageName.equals("NO_ACTION")) {
				throw new Exception("A package name is required");
			}

			PackageInstallerThread pit;
			if (actionIndex == 3) {
				pit = new PackageInstallerThread(packageName, dataFile1);
			} else {
				pit = new PackageInstallerThread(packageName, dataFile, userName, dataFile1, false);
			}
			// join makes the call synchronous: the reply is built only after the installer thread
			// has finished.
			pit.start();
			pit.join();

			boolean isInstallPackage = actionIndex == 3;
			return getPackageResponse(isInstallPackage);
		} catch (CcmApiException ex) {
			// Errors are recorded in the installer's error log instead of being thrown, so the
			// reply built below reports them as a failed install or uninstall.
			PackageInstaller.PrintError("Invalid user");
		} catch (Exception ex) {
			PackageInstaller.PrintError(ex.getMessage());
		}

		return getPackageResponse(actionIndex == 3);
	}

	protected String createProcessPackage(String templateName, String processName,
						UserInfo userInfo, PTError ptError) {

		// Returns null when the template name has no extension; otherwise the HTML is generated
		// and the package name is returned whatever ptError holds afterwards.
		CrProcessTemplates cs = new CrProcessTemplates();
		String packageName = generatePackageName(templateName);
		if ( packageName == null) return null;
		
		cs.createLifeCycleHTML(templateName, packageName, processName,
				userInfo.getUser(), userInfo.getRole(), userInfo.getToken(), userInfo.getDatabase(),
				"", ptError);

		return packageName;
	}

	/**
	 * Both paths are made canonical, then the file's parents are walked up to the root looking for
	 * the base. For example "base/sub/../a.txt" resolves to "base/a.txt" and passes, while
	 * "base/../x" resolves outside and fails; a file equal to the base itself does not pass, and
	 * resolution errors count as outside.
	 */
	private static boolean isInsideDir(String baseDir, File file) {
		try {
			File base = new File(baseDir).getCanonicalFile();
			for (File p = file.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()) {
				if (p.equals(base))
					return true;
			}
		} catch (IOException ex) {
			log.info("Failed to resolve file path: " + ex.getMessage());
		}
		return false;
	}

	private String generatePackageName(String templateName) {
		// The part before the last "." is the default name; a name without "." gives null.
		int ndx = templateName.lastIndexOf(".");
		if (ndx == -1)
			return null;

		String defName = templateName.substring(0, ndx);

		String destDir = PTUtility.getPackagesDir();
		boolean found = true;
		int num=0;
		
		File pkgFolder = new File(destDir);
		File packages[] = pkgFolder.listFiles();
		
		String packageName = defName;
		// Existing names in the packages directory force a numbered suffix starting at 0. For
		// example, with "lifecycle" and "lifecycle0" present, "lifecycle0" is tried next, then
		// "lifecycle1", which is returned.
		while( found ) {
			found=false;
			for(int j=0;j<packages.length;j++) {
				if ( packageName.equals(packages[j].getName()) ) {
					found=true;
					break;
				}
			}
			if ( found ) {
				packageName = defName + num;
				++num;
			}
		}
		
		return packageName;
	}
	
	/**
	 * Maps the role name to an action number: delete_package 10, package_form 2, install_package
	 * 3, uninstall_package 4, set_package_directory 6, set_template_directory 9, view_install_log
	 * 7, and any other name -1.
	 */
	protected int getPackageControlType(String roleName) {
		// Perform the correct operation on the package file
		if (roleName.compareTo("delete_package") == 0)
			return 10;
		else if (roleName.compareTo("package_form") == 0)
			return 2;
		else if (roleName.compareTo("install_package") == 0)
			return 3;
		else if (roleName.compareTo("uninstall_package") == 0)
			return 4;
		else if (roleName.compareTo("set_package_directory") == 0)
			return 6;
		else if (roleName.compareTo("set_template_directory") == 0)
			return 9;
		else if (roleName.compareTo("view_install_log") == 0)
			return 7;
		else
			return -1;
	}

	/**
	 * A non-empty error log always wins and reports failure; otherwise the info log, when
	 * non-empty, is reported as success, and with both empty a fixed success sentence is returned.
	 */
	protected String getPackageResponse(boolean isInstall) {
		String outData = "";
		String action = (isInstall) ? "Install":"Uninstall";
		
		String errLog = PackageInstaller.getErrorLog();
		String infoLog = PackageInstaller.getInfoLog();
		if (errLog.length() != 0) {
			outData += "Package " + action + " Failed: " + errLog;
			
		} else {
			if ( infoLog.length() != 0 ) {
				outData += "Package " + action + " Succeeded: " + infoLog;
			} else {
				outData += "Successfully " + ((isInstall) ? "installed package":"uninstalled package");
			}
		}

		return outData;
	}

}
