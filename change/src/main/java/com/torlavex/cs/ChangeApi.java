package com.torlavex.cs;
import com.torlavex.cm.internal.objectapi.JrfcConverter;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cm.jrfc.utils.CVArray;
import com.torlavex.cs.accent.AccAssignedProjectArr;
import com.torlavex.cs.dynamicroles.AssignedProject;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.accent.CentralRemoteDatabaseInfo;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.dynamicroles.PrivilegeProvider;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.session.CcmHostList;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.CmSessionTable;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;
import java.io.IOException;
import java.util.List;
import org.apache.log4j.Logger;
import com.torlavex.cs.session.CanceledSessionRequestException;
import com.torlavex.cs.util.IoUtils;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Vector;
import java.util.regex.Pattern;
import com.torlavex.cm.jrfc.types.Acc_Binary;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.process.trigger.Trigger;
import com.torlavex.cs.util.DbUtils;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import com.ibm.json.java.JSONObject;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.process.trigger.TriggerException;
import com.torlavex.cs.process.trigger.TriggerFileException;
import java.util.Hashtable;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.bulk.AccBulkModifySummary;
import com.torlavex.cs.bulk.AccCrModifySummary;
import com.torlavex.cs.bulk.BulkModifySummary;
import com.torlavex.cs.scripting.ScriptingObject;
import com.torlavex.cs.sync.SyncService;
import com.torlavex.cs.task.ClusterTask;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.StringProvider;
import com.torlavex.cs.util.date.CsDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.UnknownPartException;
import com.torlavex.cs.scripting.AclModifyException;
import com.torlavex.cs.util.Profiler;
import com.torlavex.cm.jrfc.types.Acc_TableEntry;
import com.torlavex.cs.accent.AccStrStrTable;
import com.torlavex.cs.lifecycle.ProcessException;
import java.net.URL;
import org.apache.commons.io.FileUtils;
import com.torlavex.cs.process.CrProcessMgr;
import java.util.Collections;
import org.w3c.dom.Node;

/**
 * Class ChangeAPI reduces the calls of the cs_cmds change commands to single
 * method calls. Errors are reported through the held PTError.
 */
public class ChangeApi extends CcmApi
{
	
	/**
	 * Receives the error and message state of most calls on this instance; methods set it on
	 * failure and several clear it on success, so callers read it after a null, false or
	 * error-text result. The helper ChangeApi built in ccmObjectDelete and isAttachmentAllowed,
	 * and the RelationApi instances in doExternalObjectCreate and ccmSubmitProblemAssocProblem,
	 * are given this same object, so their failures show up here too.
	 */
	private PTError ptError;
    
    /**
     * Lets callers read what the last failing call on this instance recorded, since many methods
     * report only through this holder and return null or false.
     */
    public PTError getPtError() {
		return ptError;
	}

	private static final Logger log = Logger.getLogger(ChangeApi.class);
    private static final String CR_IS_MODIFIABLE = "cr_is_modifiable";
	/**
	 * Module name passed with the commands built through this constant; many methods pass the same
	 * value as the literal "cs_cmds" instead, so a change of module has to touch both forms.
	 */
	private static final String accentModuleName = "cs_cmds";
	    
    /**
     * The superclass receives the session table and host list before ptError is checked, so a null
     * ptError throws NullPointerException only after the CcmApi constructor has already run.
     */
    public ChangeApi(CmSessionTable sessionTable, CcmHostList hostList, PTError ptError) {
        super(sessionTable, hostList);
        this.ptError = ptError;
        if (ptError == null) throw new NullPointerException("null PTError");
    }

    /**
     * Uses the session table held by PTUtility together with that table's own host list.
     */
    public ChangeApi(PTError ptError) {
        this(PTUtility.getSessionTable(), PTUtility.getSessionTable().getHostList(), ptError);
    }

    /**
     * Keeps the caller's host list but pairs it with the session table held by PTUtility.
     */
    public ChangeApi(CcmHostList hostList, PTError ptError) {
        this(PTUtility.getSessionTable(), hostList, ptError);
    }

    
    /**
     * Sends two fixed strings to function Uidf_cp_op in module uidflts rather than cs_cmds. Any
     * exception from the call, checked or unchecked, is wrapped in CcmApiException, and ptError is
     * not touched.
     */
    public void ccmReinitializeDatabase(final CmSession session) throws CcmApiException {
        try {
            PTCommandExecute(session, new RFC_Argument[] {new Acc_String("cm_utp_control"), new Acc_String("Reinitialize Security")}, "uidflts", "Uidf_cp_op");
        } catch (Exception e) {
            throw new CcmApiException(e);
        }
    }
    
    /**
     * Sends the note text with parallel key and value arrays, the user's assigned projects and
     * global privileges to CSapi_add_admin_notes through executeCommand, which decodes the reply
     * as a string. An empty reply means success; only then is the note text handed to
     * saveSyncEvent.
     */
    public void addAdminNotes(final UserInfo userInfo, final String text, final Acc_StringArray keysArray, final Acc_StringArray valuesArray) throws IOException {
    	PrivilegeProvider privilegeProvider = ServiceLocator.privilegeProvider();
    	
        List aUsersGlobalPrivileges = privilegeProvider.getAUsersGlobalPrivileges(userInfo.getUser(), userInfo.getDatabase());
        List usersAssignedProjects = privilegeProvider.getUsersAssignedProjects(userInfo.getUser());
        AccAssignedProjectArr accAssignedProjectArr = new AccAssignedProjectArr(usersAssignedProjects); 
        String ret = executeCommand(userInfo, accentModuleName, "CSapi_add_admin_notes", 
        		new RFC_Argument[]{
        				new Acc_String("%CS_ADMIN%"), 
        				new Acc_String(getProjectSecurityModeString()), 
        				new Acc_String(text), 
        				keysArray, valuesArray, 
        				accAssignedProjectArr, 
        				new Acc_StringArray((String[])aUsersGlobalPrivileges.toArray(new String[aUsersGlobalPrivileges.size()]))	
        			}, Acc_String.getRfcType()).getValue();
        // A non-empty reply is treated as the error message and thrown as IOException, so
        // saveSyncEvent is skipped on failure; ptError is not set on this path.
        if (!StringUtils.valueIsEmty(ret)) throw new IOException(ret);
        saveSyncEvent(text);
    }

	/**
	 * Resolves the active user of the named database through a fresh CcmApi, then delegates to the
	 * UserInfo overload; a failed lookup throws CcmApiException before anything is recorded on
	 * ptError.
	 */
	public JApiCSQuery ccmCVQuery(String database, String queryString) throws CcmApiException {
		UserInfo userInfo = new CcmApi().GetActiveUserInfo(database);
		return ccmCVQuery(userInfo, queryString);
	}
	
	/**
	 * Runs CSapi_cvquery as the given user with the debug flag sent as 1 or 0 and returns the
	 * query object. CcmApiException and SessionException are both logged, recorded as resource
	 * string java0239 on ptError and surfaced as CcmApiException, so callers only handle one
	 * checked type.
	 */
	public JApiCSQuery ccmCVQuery(UserInfo userInfo, String queryString) throws CcmApiException 
	{
		String accentUser   = userInfo.getUser();
		String module = null;
		try {
			module = accentModuleName;
			String function = "CSapi_cvquery";
			RFC_Argument accentArguments[]={
					new Acc_String(accentUser),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1: 0),
					new Acc_String(queryString)};

			// QueryCommandExecute can throw SessionException as well as CcmApiException; the
			// catches below record both the same way.
			return QueryCommandExecute(userInfo, accentArguments, module, function); 
		}  catch (CcmApiException ex) {
		    log.warn(ex.getMessage());
		    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
		    throw ex;
		}  catch (SessionException se) {
		    log.warn(se.getMessage());
		    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
		    throw new CcmApiException(se);
		}
	}

	/**
	 * Uses the request owner's own database; pass the three-argument form to query another one.
	 */
	public JApiCSQuery ccmCRCVQuery(LongRequest longRequest, String queryString) throws CcmApiException 
	{
		return ccmCRCVQuery(longRequest, longRequest.getOwner().getDatabase(), queryString);
	}
	
	/**
	 * Unlike ccmTaskCVQuery, this CR query sends the owner's read security value as the second
	 * argument, ahead of the security mode. The result comes from longQueryCommandExecute, which
	 * is tied to the LongRequest rather than to a plain session, and both failure kinds end as
	 * CcmApiException with java0239 on ptError.
	 */
	public JApiCSQuery ccmCRCVQuery(LongRequest longRequest, String databaseName, String queryString) throws CcmApiException 
	{
	    String accentUser = longRequest.getOwner().getUser();
	    String readSecurity = longRequest.getOwner().getReadSecurityValue();
		String module = null;
		try {
			module = accentModuleName;
			String function = "CSapi_cr_cvquery";
			RFC_Argument accentArguments[]={
					new Acc_String(accentUser),
					new Acc_String(readSecurity),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1: 0),
					new Acc_String(queryString)};

			JApiCSQuery jApiCSQuery = longQueryCommandExecute(longRequest, databaseName, 
			        accentArguments, module, function);

			return jApiCSQuery;
		}  catch (CcmApiException ex) {
		    log.warn(ex.getMessage());
		    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
		    throw ex;
		}  catch (SessionException se) {
		    log.warn(se.getMessage());
		    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
		    throw new CcmApiException(se);
		}


	}
	
	/**
	 * Uses the request owner's database, as the CR variant does.
	 */
	public JApiCSQuery ccmTaskCVQuery(LongRequest longRequest, String queryString) throws CcmApiException 
	{
		return ccmTaskCVQuery(longRequest, longRequest.getOwner().getDatabase(), queryString);
	}

	/**
	 * Same shape as the CR query but without the read security argument, calling
	 * CSapi_task_cvquery with user, mode, debug flag and query string in that order.
	 */
	public JApiCSQuery ccmTaskCVQuery(LongRequest longRequest, String databaseName, String queryString) throws CcmApiException 
	{
	    String accentUser = longRequest.getOwner().getUser();
		String module = null;
		try {
			module = accentModuleName;
			String function = "CSapi_task_cvquery";
			RFC_Argument accentArguments[]={
					new Acc_String(accentUser),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1: 0),
					new Acc_String(queryString)};

			JApiCSQuery jApiCSQuery = longQueryCommandExecute(longRequest, databaseName, 
			        accentArguments, module, function);
			
			return jApiCSQuery;
		}  catch (CcmApiException ex) {
		    log.warn(ex.getMessage());
		    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
		    throw ex;
		}  catch (SessionException se) {
		    log.warn(se.getMessage());
		    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
		    throw new CcmApiException(se);
		}


	}

	/**
	 * Creates a cv on the given branch with name, kind, category and goal through
	 * CSapi_create_new_cv under the database's active user. The CV returned comes straight from
	 * ObjectCommandExecute; failures log, set java0239 and rethrow as CcmApiException.
	 */
	public CV ccmObjectCreate(
			String databaseName,
			String branch,
			String objectName, String kind, String category, String goal) throws CcmApiException {

		try {
			UserInfo userInfo = new CcmApi().GetActiveUserInfo(databaseName);

			String function = "CSapi_create_new_cv";
			RFC_Argument accentArguments[]={
					new Acc_String(userInfo.getUser()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1: 0),
					new Acc_String(branch),
					new Acc_String(objectName),
					new Acc_String(kind),
					new Acc_String(category),
					new Acc_String(goal) };

			
			return ObjectCommandExecute(databaseName, accentArguments, accentModuleName, function);
		} catch (CcmApiException ex) {
		    log.warn(ex.getMessage());
		    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
		    throw ex;
		} catch (SessionException se) {
		    log.warn(se.getMessage());
		    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
		    throw new CcmApiException(se);
		}
	}

	/**
	 * Returns the cv, or null if it cannot be read under group security
	 * or the lookup fails.
	 */
	public CV ccmObjectGet(String databaseName, String objectName, String kind, String category, String goal) {
		// Every exception raised while fetching the cv or evaluating group security is caught
		// below, logged, recorded as java0239 and turned into a null result, so callers cannot
		// tell a denied read from a failed lookup.
		try {
			UserInfo userInfo = new CcmApi().GetActiveUserInfo(databaseName);

			String function = "CSapi_get_user_cv";
			RFC_Argument accentArguments[]={
					new Acc_String(userInfo.getUser()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1: 0),
					new Acc_String(objectName),
					new Acc_String(kind),
					new Acc_String(category),
					new Acc_String(goal) };
		
		
			CV cv = ObjectCommandExecute(databaseName, accentArguments, accentModuleName, function);
		
			// When group security is not active for the user, the fetched cv is returned without
			// any attribute lookup; otherwise its security attributes are fetched and evaluated
			// before it is handed back.
			GroupSecurity groupSecurity = new GroupSecurity(userInfo, 2);
		    // For short cuts 
			if (! groupSecurity.isSecurityActiveForUser())
		    	return cv; 
		    
		    // get security values for cv
		    FormData cvFormData = PTUtility.getObjectProcessSecurity().getGroupSecurityAttributes();
		    // The cvid is added as the lookup key so ccmObjectShow fills the group security
		    // attributes for exactly this cv before isObjectReadable evaluates them.
		    cvFormData.addAttribute(new FormAttribute("cvid", Integer.toString(cv.getCvid()), false));
		    
		    // If the security attributes cannot be fetched the cv is withheld and null is
		    // returned, rather than returning it unchecked.
		    if (!ccmObjectShow(databaseName, cvFormData))
		    	return null;
		    
		    if (groupSecurity.isObjectReadable(cvFormData))
		    	return cv;
		    else
		    	return null;
		
		} catch (Exception ex) {
		    log.warn(ex.getMessage());
		    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
			return null;
		}
	}
	
	/**
	 * Returns "project_security" when project security is enabled and an empty string otherwise;
	 * most commands in this class send this value as their security mode argument.
	 */
	public static String getProjectSecurityModeString()
	{
	    return PTUtility.getSystemData().isProjectSecurityEnabled()?"project_security":"";
	}
	
	/**
	 * Sends detect, location and directory to CSapi_set_pt_app_info as %CS_ADMIN% on the given
	 * session. A transport failure puts the exception text on ptError and rethrows; a non-success
	 * code puts the server's return text on ptError and throws it as CcmApiException; success
	 * clears ptError.
	 */
	public void setPtAppInfo(CmSession session, boolean detect, String location, String directory)  throws CcmApiException
	{

		AccentEnvelope accentEnvelope = new AccentEnvelope();
		try 
		{
		    if (location != null && location.endsWith("/"))
		    {
		        location = location.substring(0, location.length()-1);
		    }
		    
			accentEnvelope.setAccentArguments(
					new RFC_Argument[] {
							new Acc_String("%CS_ADMIN%"),
							new Acc_String(getProjectSecurityModeString()),
							new Acc_Integer(PTUtility.getDebug() ? 1: 0),
							Acc_Boolean.getBoolean(detect),
							JrfcConverter.asAccString(location),
							JrfcConverter.asAccString(directory) });
			accentEnvelope.setAccentModule(accentModuleName);
			accentEnvelope.setAccentFunction("CSapi_set_pt_app_info");
			PTCommandExecute(session, accentEnvelope);
		
		}catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			throw ex;
		}
	
	    // The code is examined only after the command ran; a transport failure has already been
	    // rethrown above and never reaches this switch.
	    switch (accentEnvelope.getAccentCode()) {
		case AccentEnvelope.SUCCESS:
			ptError.ClearError();
			return;
	
		default:
		    String errorMessage = accentEnvelope.getAccentReturn();
			ptError.setGeneralError(errorMessage);
			throw new CcmApiException(errorMessage);

		}	
	}
	
	/**
	 * Decodes the reply of CSapi_get_central_remote_info into CentralRemoteDatabaseInfo via
	 * executeCommand on the given session. Failures propagate from executeCommand as exceptions;
	 * this method records nothing on ptError.
	 */
	public CentralRemoteDatabaseInfo getCentralRemoteDatabaseInfo(final CmSession session) throws IOException
	{
		AccentEnvelope accentEnvelope = new AccentEnvelope();
		RFC_Argument[] accentArguments = new RFC_Argument[]{
				new Acc_String("%CS_ADMIN%"), 
				new Acc_String(getProjectSecurityModeString()), 
				new Acc_Integer(PTUtility.getDebug() ? 1: 0)
				};
		accentEnvelope.setAccentFunction("");
		return executeCommand(session, accentModuleName, "CSapi_get_central_remote_info", 
				accentArguments, CentralRemoteDatabaseInfo.RFC_TYPE);
	}
	
	/**
	 * Same send, check and report pattern as setPtAppInfo, sending host, database and the site
	 * observer flag to CSapi_set_central_remote_info; success clears ptError and any failure both
	 * records and throws.
	 */
	public void setCentralRemoteDatabaseInfo(
				CmSession session,
				String host, String database, boolean siteObserver) throws CcmApiException
	{
		AccentEnvelope accentEnvelope = new AccentEnvelope();
		try 
		{
			accentEnvelope.setAccentArguments(
					new RFC_Argument[] {
							new Acc_String("%CS_ADMIN%"),
							new Acc_String(getProjectSecurityModeString()),
							new Acc_Integer(PTUtility.getDebug() ? 1: 0),
							new Acc_String(host), new Acc_String(database),
							new Acc_Boolean(siteObserver) });
			accentEnvelope.setAccentModule(accentModuleName);
			accentEnvelope.setAccentFunction("CSapi_set_central_remote_info");
			PTCommandExecute(session, accentEnvelope);
		
		}catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			throw ex;
		}
	
	    switch (accentEnvelope.getAccentCode()) {
		case AccentEnvelope.SUCCESS:
			ptError.ClearError();
			return;
	
		default:
		    String errorMessage = accentEnvelope.getAccentReturn();
			ptError.setGeneralError(errorMessage);
			throw new CcmApiException(errorMessage);

		}	
	}

	/**
	 * Same pattern, sending the user name and host name to CSapi_set_change_user_info as
	 * %CS_ADMIN%; success clears ptError, a failure code throws CcmApiException with the server's
	 * return text.
	 */
	public void setChangeUserInfo(CmSession session, String user, String hostName) throws CcmApiException
	{
		AccentEnvelope accentEnvelope = new AccentEnvelope();
		try 
		{
			accentEnvelope.setAccentArguments(
					new RFC_Argument[] {
							new Acc_String("%CS_ADMIN%"),
							new Acc_String(getProjectSecurityModeString()),
							new Acc_Integer(PTUtility.getDebug() ? 1: 0),
							new Acc_String(user), new Acc_String(hostName) });
			accentEnvelope.setAccentModule(accentModuleName);
			accentEnvelope.setAccentFunction("CSapi_set_change_user_info");
			PTCommandExecute(session, accentEnvelope);
		
		}catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			throw ex;
		}
	
		switch (accentEnvelope.getAccentCode()) {
		case AccentEnvelope.SUCCESS:
			ptError.ClearError();
			return;
	
		default:
			String errorMessage = accentEnvelope.getAccentReturn();
			ptError.setGeneralError(errorMessage);
			throw new CcmApiException(errorMessage);

		}	
	}
	
	/**
	 * Sends only the admin name, security mode and debug flag to CSapi_clear_change_user_info;
	 * success clears ptError and any failure both records and throws.
	 */
	public void clearChangeUserInfo(CmSession session) throws CcmApiException
	{
		AccentEnvelope accentEnvelope = new AccentEnvelope();
		try 
		{
			accentEnvelope.setAccentArguments(
					new RFC_Argument[] {
							new Acc_String("%CS_ADMIN%"),
							new Acc_String(getProjectSecurityModeString()),
							new Acc_Integer(PTUtility.getDebug() ? 1: 0) });
			accentEnvelope.setAccentModule(accentModuleName);
			accentEnvelope.setAccentFunction("CSapi_clear_change_user_info");
			PTCommandExecute(session, accentEnvelope);
		
		}catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			throw ex;
		}
	
		switch (accentEnvelope.getAccentCode()) {
		case AccentEnvelope.SUCCESS:
			ptError.ClearError();
			return;
	
		default:
			String errorMessage = accentEnvelope.getAccentReturn();
			ptError.setGeneralError(errorMessage);
			throw new CcmApiException(errorMessage);

		}	
	}
	
	/**
	 * Deletes a cv named by object name, kind, category and goal. Returns the server's reply made
	 * HTML-safe, the fixed text "Failed to delete cv" when group security denies the write or the
	 * cv cannot be found, or null when the call itself fails. Only a code other than SUCCESS or 1
	 * also records the raw reply on ptError.
	 */
	public String ccmObjectDelete(String databaseName, String objectName, String kind, String category, String goal)	{
	    String retVal = null;
		AccentEnvelope accentEnvelope = new AccentEnvelope();
		CV cv = null;
		try {

			UserInfo userInfo = new CcmApi().GetActiveUserInfo(databaseName);
			GroupSecurity groupSecurity = new GroupSecurity(userInfo, 2);
			
			// A missing cv and a denied write both return the same fixed message; this method sets
			// nothing on ptError for those two cases itself, though isObjectWritable receives
			// ptError and may record details there.
			if (groupSecurity.isSecurityActiveForUser()) {
				// Look up the cv as database admin, then check the user's write access on it
				cv = new ChangeApi(ptError).ccmObjectGet(new CcmApi().activateDatabaseAdmin(userInfo.getDatabase()), objectName, kind, category, goal);
				if (cv == null || !groupSecurity.isObjectWritable(Integer.toString(cv.getCvid()), ptError))
					return  "Failed to delete cv";
			}

			// The delete request names the cv by name, kind, category and goal rather than by
			// cvid, in the same order as ccmObjectGet.
			accentEnvelope.setAccentArguments(
					new RFC_Argument[] {
							new Acc_String(userInfo.getUser()),
							new Acc_String(getProjectSecurityModeString()),
							new Acc_Integer(PTUtility.getDebug() ? 1: 0),
							new Acc_String(objectName),
							new Acc_String(kind),
							new Acc_String(category),
							new Acc_String(goal) });
			accentEnvelope.setAccentModule(accentModuleName);
			accentEnvelope.setAccentFunction("CSapi_delete_new_cv");
			PTCommandExecute(databaseName, accentEnvelope);
		}catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		} catch (Exception ex) {
		    log.warn(ex.getMessage());
		    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
			return null;
		}	
	
	    // Codes SUCCESS and 1 both return the HTML-safe reply without touching ptError; any other
	    // code returns it too and also records the raw text, so callers must check ptError or the
	    // text to tell outcomes apart.
	    switch (accentEnvelope.getAccentCode()) {
		case AccentEnvelope.SUCCESS:
		    retVal = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
		    break;
	
		case 1:
		    retVal = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
		    break;
	
	
		default:
		    retVal = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
			ptError.setGeneralError(accentEnvelope.getAccentReturn());
			break;

		}	
	    
	    return retVal;
	}
	
	/**
	 * Deletes a cv by numeric id. Unlike ccmObjectDelete, write access is asked of group security
	 * without first testing isSecurityActiveForUser. cvId must parse as an int; a
	 * NumberFormatException is caught below, logged and reported as java0239 with a null result.
	 */
	public String ccmCVDelete(String databaseName, String cvId)	{
	    String retVal = null;
		AccentEnvelope accentEnvelope = new AccentEnvelope();
		CV cv = null;
		try {

			UserInfo userInfo = new CcmApi().GetActiveUserInfo(databaseName);
			GroupSecurity groupSecurity = new GroupSecurity(userInfo, 2);
			
			if (! groupSecurity.isObjectWritable(cvId, ptError)) {
				return  "Failed to delete cv";
			}

			accentEnvelope.setAccentArguments(
					new RFC_Argument[] {
							new Acc_String(userInfo.getUser()),
							new Acc_String(getProjectSecurityModeString()),
							new Acc_Integer(PTUtility.getDebug() ? 1: 0),
							new CV(Integer.parseInt(cvId)) });
			accentEnvelope.setAccentModule(accentModuleName);
			accentEnvelope.setAccentFunction("CSapi_delete_cv");
			PTCommandExecute(databaseName, accentEnvelope);
		}catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		} catch (Exception ex) {
		    log.warn(ex.getMessage());
		    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
			return null;
		}	
	
	    // Same result mapping as ccmObjectDelete: the reply is always returned HTML-safe, and only
	    // codes other than SUCCESS and 1 record it on ptError.
	    switch (accentEnvelope.getAccentCode()) {
		case AccentEnvelope.SUCCESS:
		    retVal = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
		    break;
	
		case 1:
		    retVal = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
		    break;
	
	
		default:
		    retVal = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
			ptError.setGeneralError(accentEnvelope.getAccentReturn());
			break;

		}	
	    
	    return retVal;
	}
	
	/**
	 * Fetches a cv by numeric id through CSapi_get_cv and returns the reply text made HTML-safe
	 * rather than a CV object. No group security check is made here, and the cvId must parse as an
	 * int or the method returns null with java0239.
	 */
	public String ccmCVGet(String databaseName, String cvId)	{
	    String retVal = null;
		AccentEnvelope accentEnvelope = new AccentEnvelope();
		CV cv = null;
		try {

			UserInfo userInfo = new CcmApi().GetActiveUserInfo(databaseName);

			accentEnvelope.setAccentArguments(
					new RFC_Argument[] {
							new Acc_String(userInfo.getUser()),
							new Acc_String(getProjectSecurityModeString()),
							new Acc_Integer(PTUtility.getDebug() ? 1: 0),
							new CV(Integer.parseInt(cvId)) });
			accentEnvelope.setAccentModule(accentModuleName);
			accentEnvelope.setAccentFunction("CSapi_get_cv");
			PTCommandExecute(databaseName, accentEnvelope);
		}catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		} catch (Exception ex) {
		    log.warn(ex.getMessage());
		    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
			return null;
		}	
	
	    switch (accentEnvelope.getAccentCode()) {
		case AccentEnvelope.SUCCESS:
		    retVal = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
		    break;
	
		case 1:
		    retVal = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
		    break;
	
	
		default:
		    retVal = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
			ptError.setGeneralError(accentEnvelope.getAccentReturn());
			break;

		}	
	    
	    return retVal;
	}
	
	/**
	 * Sends the cv array and three string arrays of attribute names, types and values as separate
	 * arguments to CSapi_create_cv_attr; no length check is made here, so matching the arrays by
	 * index is the caller's job. The reply mapping is the same as the delete methods.
	 */
	public String ccmObjectCreateAttrs(String databaseName, CV[] cvArray, String[] nameArray, String[] typeArray, String[] valueArray)	{
	    String retVal = null;
		AccentEnvelope accentEnvelope = new AccentEnvelope();
		CV cv = null;
		try {

			UserInfo userInfo = new CcmApi().GetActiveUserInfo(databaseName);
			accentEnvelope.setAccentArguments(
					new RFC_Argument[] {
							new Acc_String(userInfo.getUser()),
							new Acc_String(getProjectSecurityModeString()),
							new Acc_Integer(PTUtility.getDebug() ? 1: 0),
									new CVArray(cvArray),
									new Acc_StringArray(nameArray),
									new Acc_StringArray(typeArray),
									new Acc_StringArray(valueArray)});

			accentEnvelope.setAccentModule(accentModuleName);
			accentEnvelope.setAccentFunction("CSapi_create_cv_attr");
			PTCommandExecute(databaseName, accentEnvelope);
		}catch (CcmApiException ex) {
			ptError.setGeneralError(ex.getMessage());
			return null;
		} catch (Exception ex) {
		    log.warn(ex.getMessage());
		    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
			return null;
		}	
	
	    switch (accentEnvelope.getAccentCode()) {
		case AccentEnvelope.SUCCESS:
		    retVal = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
		    break;
	
		case 1:
		    retVal = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
		    break;
	
	
		default:
		    retVal = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
			ptError.setGeneralError(accentEnvelope.getAccentReturn());
			break;

		}	
	    
	    return retVal;
	}
	


    /**
     * Sets the attribute list for the specified cvs.
     * @param db dbId of the database where the specified object resides
     * @param cvs cvs to modify
     * @param attrs attribute names array
     * @param vals attribute values array must be same length as attrs
     * @return String indicating success of the following operation
     */
    public String ccmObjectModifyAttrs(String db, CV[] cvs, String[] attrs, String[] vals)
    {
        AccentEnvelope accentEnvelope = new AccentEnvelope();
        CV cv = null;
        String htmlValue;


        try
        {
            UserInfo info = (new CcmApi()).GetActiveUserInfo(db);

            // Names and values go as two parallel arrays after the cv array; the documented
            // requirement that they have equal length is not checked before sending.
            RFC_Argument args[] = {new Acc_String(info.getUser()),
                                    new Acc_String(getProjectSecurityModeString()),
                                    new Acc_Integer((PTUtility.getDebug()?1:0)),
                                    new CVArray(cvs),
                                    new Acc_StringArray(attrs),
                                    new Acc_StringArray(vals)
                                    };

            accentEnvelope.setAccentArguments(args);
            accentEnvelope.setAccentModule("cs_cmds");
            accentEnvelope.setAccentFunction("CSapi_modify_cv_attr");

            PTCommandExecute(db, accentEnvelope);
        }
        catch(CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return null;
        }
        catch (Exception ex)
        {
            log.warn(ex.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }


        // Codes SUCCESS and 1 both return the HTML-safe reply; only other codes also set ptError,
        // so a caller that needs to tell success from code 1 has to inspect the returned text.
        switch (accentEnvelope.getAccentCode())
        {
            case AccentEnvelope.SUCCESS: //Ok

                htmlValue = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
                break;
            case 1: // Nok

                htmlValue = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
                break;
            default:
                htmlValue = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
                ptError.setGeneralError(accentEnvelope.getAccentReturn());
                break;
        }

        return htmlValue;
    }

    /**
     * Deletes the attribute list for the specified cvs.
     * @param db dbId of the database where the specified object resides
     * @param cvs cvs to modify
     * @param attrs attribute names array
     * @return String indicating success of the following operation
     */
    public String ccmObjectDeleteAttrs(String db, CV[] cvs, String[] attrs)
    {
        AccentEnvelope accentEnvelope = new AccentEnvelope();
        CV cv = null;
        String htmlValue;


        try
        {
            UserInfo info = (new CcmApi()).GetActiveUserInfo(db);
            // Only the attribute names are sent for deletion; the reply mapping matches
            // ccmObjectModifyAttrs, with codes SUCCESS and 1 returned alike.
            RFC_Argument args[] = {new Acc_String(info.getUser()),
                                    new Acc_String(getProjectSecurityModeString()),
                                    new Acc_Integer((PTUtility.getDebug()?1:0)),
                                    new CVArray(cvs),
                                    new Acc_StringArray(attrs)
                                    };

            accentEnvelope.setAccentArguments(args);
            accentEnvelope.setAccentModule("cs_cmds");
            accentEnvelope.setAccentFunction("CSapi_delete_cv_attr");

            PTCommandExecute(db, accentEnvelope);
        }
        catch(CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return null;
        }
        catch (Exception ex)
        {
            log.warn(ex.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }


        switch (accentEnvelope.getAccentCode())
        {
            case AccentEnvelope.SUCCESS: //Ok

                htmlValue = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
                break;
            case 1: // Nok

                htmlValue = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
                break;
            default:
                htmlValue = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
                ptError.setGeneralError(accentEnvelope.getAccentReturn());
                break;
        }

        return htmlValue;
    }

    /**
     * Queries cv objects in the database of the request's owner.
     * @param request request whose owner runs the query
     * @param query query filter
     * @return JApiCSQuery used to retrieve appropriate data
     */
    public JApiCSQuery ccmObjectCVQuery(LongRequest request, String query)
    {
        // Uses the request owner's database, mirroring the CR and task query overloads.
        return ccmObjectCVQuery(request, request.getOwner().getDatabase(), query);
    }

    /**
     * Runs CSapi_object_cvquery for the owner; any failure, including a canceled request, becomes
     * null with java0239 recorded on ptError rather than an exception.
     */
    public JApiCSQuery ccmObjectCVQuery(LongRequest request, String db, String query)
    {
        try
        {
            RFC_Argument args[] = {new Acc_String(request.getOwner().getUser()),
                                    new Acc_String(getProjectSecurityModeString()),
                                    new Acc_Integer((PTUtility.getDebug()?1:0)),
                                    new Acc_String(query)
                                    };

            return longQueryCommandExecute(request, db, args, "cs_cmds", "CSapi_object_cvquery");
        }
        catch (Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }
    }

    /**
     * An empty maxrows falls back to the system's configured maximum row count. For example
     * maxrows "" with GetMaxQuery returning "200" sends 200, while "50" sends 50. maxrows must not
     * be null, and a non-numeric value throws inside the try so the method returns null with
     * java0239.
     */
    public JApiCSQuery ccmCRCVQuery(LongRequest request, String db, String where, String keys, String maxrows)
    {
        try
        {
            int iMaxRows;

            if (maxrows.length() > 0)
            {
                iMaxRows = Integer.parseInt(maxrows);
            }
            else
            {
                iMaxRows = Integer.parseInt(PTUtility.getSystemData().GetMaxQuery());
            }

            // The argument order expected by CSapi_cr_cvqueryinfo is user, read security value,
            // security mode, debug flag, where clause, keys and row limit.
            RFC_Argument[] args = new RFC_Argument[7];
            args[0] = new Acc_String(request.getOwner().getUser());
            args[1] = new Acc_String(request.getOwner().getReadSecurityValue());
            args[2] = new Acc_String(getProjectSecurityModeString());
            args[3] = new Acc_Integer(PTUtility.getDebug()?1:0);
            args[4] = new Acc_String(where);
            args[5] = new Acc_String(keys);
            args[6] = new Acc_Integer(iMaxRows);

            return longQueryCommandExecute(request, db, args, "cs_cmds", "CSapi_cr_cvqueryinfo");
        }
        catch (Exception ex)
        {
            // Failures here are logged only at debug level, unlike the sibling queries that log at
            // warn.
            log.debug("Session died waiting on query", ex);
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }
    }

    /**
     * Before querying tasks, returns an empty result (no cvs, no keys and three zero counts)
     * without contacting the server when the process defines a read security attribute and the
     * owner has a read security value.
     */
    public JApiCSQuery ccmTaskCVQuery(LongRequest request, String db, String where, String keys, String maxrows)
    {
        try
        {
            // Both lengths must be non-zero for the empty short cut; for example an attribute name
            // "acl" with owner value "" still runs the query.
            if (    (PTUtility.getCRProcessSecurity().getProcessReadSecurityAttribute().length() > 0) &&
                (request.getOwner().getReadSecurityValue().length() > 0))
            {
                return new JApiCSQuery(new CVArray(new CV[0]), new Acc_StringArray(new String[0]), new Acc_Integer(0), new Acc_Integer(0), new Acc_Integer(0));
            }

            int iMaxRows;

            if (maxrows.length() > 0)
            {
                iMaxRows = Integer.parseInt(maxrows);
            }
            else
            {
                iMaxRows = Integer.parseInt(PTUtility.getSystemData().GetMaxQuery());
            }

            RFC_Argument[] args = new RFC_Argument[6];
            args[0] = new Acc_String(request.getOwner().getUser());
            args[1] = new Acc_String(getProjectSecurityModeString());
            args[2] = new Acc_Integer(PTUtility.getDebug()?1:0);
            args[3] = new Acc_String(where);
            args[4] = new Acc_String(keys);
            args[5] = new Acc_Integer(iMaxRows);

            return longQueryCommandExecute(request, db, args, "cs_cmds", "CSapi_task_cvqueryinfo");
        }
        catch (Exception ex)
        {
            log.warn(ex.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }
    }

    /**
     * Matches a where clause that is exactly is_attachment_of(...) with at least one character
     * other than ')' inside: "is_attachment_of(cvid=5)" matches, while "is_attachment_of()" and
     * "is_attachment_of(a) and x" do not.
     */
    private static final Pattern IS_ATTACHMENT_OF_PATTERN = Pattern.compile("^is_attachment_of\\([^\\)]+\\)$");
    /**
     * Like the task variant, returns an empty result for read-secured owners, except when the
     * where clause is a lone is_attachment_of(...) call, which is still sent to
     * CSapi_object_cvqueryinfo. Row limit handling matches the CR query.
     */
    public JApiCSQuery ccmObjectCVQuery(LongRequest request, String db, String where, String keys, String maxrows)
    {
        try
        {
            // The matcher is reached only when the first two conditions hold, so where must be
            // non-null in that case; a null where would throw and end in the null result below.
            if (    (PTUtility.getCRProcessSecurity().getProcessReadSecurityAttribute().length() > 0) &&
                    (request.getOwner().getReadSecurityValue().length() > 0) &&
                    !IS_ATTACHMENT_OF_PATTERN.matcher(where).matches()
                )
            {
                return new JApiCSQuery(new CVArray(new CV[0]), new Acc_StringArray(new String[0]), new Acc_Integer(0), new Acc_Integer(0), new Acc_Integer(0));
            }
            int iMaxRows;
            if (maxrows.length() > 0)
            {
                iMaxRows = Integer.parseInt(maxrows);
            }
            else
            {
                iMaxRows = Integer.parseInt(PTUtility.getSystemData().GetMaxQuery());
            }

            RFC_Argument[] args = new RFC_Argument[6];
            args[0] = new Acc_String(request.getOwner().getUser());
            args[1] = new Acc_String(getProjectSecurityModeString());
            args[2] = new Acc_Integer(PTUtility.getDebug()?1:0);
            args[3] = new Acc_String(where);
            args[4] = new Acc_String(keys);
            args[5] = new Acc_Integer(iMaxRows);

            return longQueryCommandExecute(request, db, args, "cs_cmds", "CSapi_object_cvqueryinfo");
        }
        catch (Exception ex)
        {
            log.warn(ex.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }
    }

    /**
     * Gets a list of related cvs that are allowed to be seen by a specified user. Returns a CS
     * query object.
     * @param request request whose owner runs the query
     * @param db database to query
     * @param cvid cvid to query for.
     * @param rel relationship name to query
     * @param keys keys to return
     * @return returns the query object with the results.
     */
    public JApiCSQuery ccmRelatedCRCVQuery(LongRequest request, String db, int cvid, String rel, String keys)
    {
        // Builds a seven-argument request for CSapi_related_cr_cvsinfo, including the owner's read
        // security value and the cvid as a CV. A canceled request puts the exception's own message
        // on ptError; other failures use java0239; both return null.
        try
        {
            RFC_Argument[] args = new RFC_Argument[7];
            args[0] = new Acc_String(request.getOwner().getUser());
            args[1] = new Acc_String(request.getOwner().getReadSecurityValue());
            args[2] = new Acc_String(getProjectSecurityModeString());
            args[3] = new Acc_Integer(PTUtility.getDebug()?1:0);
            args[4] = new CV(cvid);
            args[5] = new Acc_String(rel);
            args[6] = new Acc_String(keys);

            return longQueryCommandExecute(request, db, args, "cs_cmds", "CSapi_related_cr_cvsinfo");

        }
        catch(CanceledSessionRequestException e)
        {
            ptError.setGeneralError(e.getMessage());
            return null;
        }
        catch (Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }
    }

    /**
     * Gets a list of related cvs that are allowed to be seen by a specified user. Returns a CS
     * query object.
     * @param request request whose owner runs the query
     * @param db database to query
     * @param cvid cvid to query for.
     * @param rel relationship name to query
     * @param keys keys to return
     * @return returns the query object with the results.
     */
    public JApiCSQuery ccmRelatedTaskCVQuery(LongRequest request, String db, int cvid, String rel, String keys)
    {
        try
        {
            // The empty short cut here also needs a non-empty relation value for the owner's read
            // security and rel, so a read-secured owner still gets results for relations without
            // such a value.
            if (    (PTUtility.getCRProcessSecurity().getProcessReadSecurityAttribute().length() > 0) &&
                    (request.getOwner().getReadSecurityValue().length() > 0) &&
                    (PTUtility.getCRProcessSecurity().getProcReadSecRelationValue(request.getOwner().getReadSecurityValue(), rel).length() > 0)
                )
            {
                return new JApiCSQuery(new CVArray(new CV[0]), new Acc_StringArray(new String[0]), new Acc_Integer(0), new Acc_Integer(0), new Acc_Integer(0));
            }

            RFC_Argument[] args = new RFC_Argument[6];
            args[0] = new Acc_String(request.getOwner().getUser());
            args[1] = new Acc_String(getProjectSecurityModeString());
            args[2] = new Acc_Integer(PTUtility.getDebug()?1:0);
            args[3] = new CV(cvid);
            args[4] = new Acc_String(rel);
            args[5] = new Acc_String(keys);

            // Same argument layout as the object variant: user, mode, debug flag, CV, relation
            // name and keys, with no read security value.
            return longQueryCommandExecute(request, db, args, "cs_cmds", "CSapi_related_task_cvsinfo");

        }
        catch(CanceledSessionRequestException e)
        {
            ptError.setGeneralError(e.getMessage());
            return null;
        }
        catch (Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }
    }

    /**
     * Gets a list of related cvs that are allowed to be seen by a specified user. Returns a CS
     * query object.
     * @param request request whose owner runs the query
     * @param db database to query
     * @param cvid cvid to query for.
     * @param rel relationship name to query
     * @param keys keys to return
     * @return returns the query object with the results.
     */
    public JApiCSQuery ccmRelatedObjectCVQuery(LongRequest request, String db, int cvid, String rel, String keys)
    {
        // Same guard as the task variant; the three conditions are evaluated left to right, so
        // getProcReadSecRelationValue is called only for read-secured owners.
        try
        {
            if (    (PTUtility.getCRProcessSecurity().getProcessReadSecurityAttribute().length() > 0) &&
                    (request.getOwner().getReadSecurityValue().length() > 0) &&
                    (PTUtility.getCRProcessSecurity().getProcReadSecRelationValue(request.getOwner().getReadSecurityValue(), rel).length() > 0)
                )
            {
                return new JApiCSQuery(new CVArray(new CV[0]), new Acc_StringArray(new String[0]), new Acc_Integer(0), new Acc_Integer(0), new Acc_Integer(0));
            }
            RFC_Argument[] args = new RFC_Argument[6];
            args[0] = new Acc_String(request.getOwner().getUser());
            args[1] = new Acc_String(getProjectSecurityModeString());
            args[2] = new Acc_Integer(PTUtility.getDebug()?1:0);
            args[3] = new CV(cvid);
            args[4] = new Acc_String(rel);
            args[5] = new Acc_String(keys);

            return longQueryCommandExecute(request, db, args, "cs_cmds", "CSapi_related_object_cvsinfo");

        }
        catch(CanceledSessionRequestException e)
        {
            ptError.setGeneralError(e.getMessage());
            return null;
        }
        catch (Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }
    }

    /**
     * Gets all information related to each cv of the given array of cvs.
     * @param cvs array of cvids to be queried for
     * @param request request whose owner runs the query
     * @param relname name of the related query that will be queried for
     * @return returns the query object with the results.
     */
    public Acc_StringArray ccmCRCVInfo(String db, String spec, LongRequest request, CV[] cvs, String relname)
    {
        // StrArrCommandExecute returns the server's string array for the given cvs and relation
        // name under the given spec; this CR variant alone sends the owner's read security value.
        // Any exception yields null with java0239 on ptError.
        try
        {
            UserInfo userInfo = request.getOwner();
            return StrArrCommandExecute(db,spec, request, new RFC_Argument[]{
                    new Acc_String(userInfo.getUser()),
                     new Acc_String(userInfo.getReadSecurityValue()),
                     new Acc_String(getProjectSecurityModeString()),
                     new Acc_Integer(PTUtility.getDebug()?1:0),
                     new CVArray(cvs),
                     new Acc_String(relname)

            },"cs_cmds", "CSapi_cr_cv_info_form");
        }
        catch (Exception e)
        {
             log.warn(e.getMessage());
             ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
             return null;
        }
    }

    /**
     * Gets all information related to each cv of the given array of cvs.
     * @param cvs array of cvids to be queried for
     * @param request request whose owner runs the query
     * @param relname name of the related query that will be queried for
     * @return returns the query object with the results.
     */
    public Acc_StringArray ccmTaskCVInfo(String db, String spec, LongRequest request, CV[] cvs, String relname)
    {
        // Task variant of ccmCRCVInfo without the read security argument, calling
        // CSapi_task_cv_info_form; failures give null with java0239.
        try
        {
            UserInfo userInfo = request.getOwner();
            return StrArrCommandExecute(db, spec, request, new RFC_Argument[]{
                    new Acc_String(userInfo.getUser()),
                     new Acc_String(getProjectSecurityModeString()),
                     new Acc_Integer(PTUtility.getDebug()?1:0),
                     new CVArray(cvs),
                     new Acc_String(relname)
            },"cs_cmds", "CSapi_task_cv_info_form");
        }
        catch (Exception e)
        {
             log.warn(e.getMessage());
             ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
             return null;

        }
    }

    /**
     * Gets all information related to each cv of the given array of cvs.
     * @param cvs array of cvids to be queried for
     * @param request request whose owner runs the query
     * @param relname name of the related query that will be queried for
     * @return returns the query object with the results.
     */
    public Acc_StringArray ccmObjectCVInfo(String db, String spec, LongRequest request, CV[] cvs, String relname)
    {
        // Object variant calling CSapi_object_cv_info_form with the same five arguments as the
        // task variant.
        try
        {
            UserInfo userInfo = request.getOwner();
            return StrArrCommandExecute(db, spec, request, new RFC_Argument[]{
                    new Acc_String(userInfo.getUser()),
                     new Acc_String(getProjectSecurityModeString()),
                     new Acc_Integer(PTUtility.getDebug()?1:0),
                     new CVArray(cvs),
                     new Acc_String(relname)
            },"cs_cmds", "CSapi_object_cv_info_form");
        }
        catch (Exception e)
        {
             log.warn(e.getMessage());
             ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
             return null;
        }
    }

    /**
     * Copies the file that handle iFileSet refers to on the other end of the session into the
     * local file, resending the same read command until it reports a positive code; each
     * non-positive reply carries the next chunk. Returns true after that end signal and false on
     * any exception, leaving whatever was written so far in the file.
     */
    public boolean copyFileFromUi(CmSession session, UserInfo userInfo, int iFileSet, File file, boolean isBin) {
        if (isBin)
        {
            OutputStream ps = null;
            try
            {
                // The local file is created or truncated before any command runs, so a failure on
                // the first call leaves an empty file behind.
                ps = new BufferedOutputStream(new FileOutputStream(file));
                AccentEnvelope accentEnvelope = new AccentEnvelope();

                RFC_Argument[] args = new RFC_Argument[]
                {
                    new Acc_String(userInfo.getUser()),
                     new Acc_String(getProjectSecurityModeString()),
                     new Acc_Integer((PTUtility.getDebug()?1:0)),
                     new Acc_Integer(iFileSet),
                     new Acc_String(file.getName())
                };

                accentEnvelope.setAccentArguments(args);
                accentEnvelope.setAccentModule("cs_cmds");
                accentEnvelope.setAccentFunction("CSapi_read_file_bin");

                // read chunks until the server signals the end with a positive code
                while(true)
                {
                    // The envelope is resent with identical arguments, so successive calls must
                    // return successive chunks for the loop to end; for example codes 0, 0, 1
                    // write two chunks and stop.
                    PTCommandExecute(session, accentEnvelope);
                    if (accentEnvelope.getAccentCode() > 0)
                    {
                        break;
                    }
                    else
                    {
                        byte[] data = accentEnvelope.getAccentBinary();
                        if (PTUtility.getDebug())
                        {
                            log.debug("Read Size: " + data.length);
                        }
                        ps.write(data);
                    }
                }
                return true;
            }
            catch (Exception e)
            {
                log.error("Could not copy file to '" + file.getPath() + "'. " + e.getMessage());
                return false;
            }
            finally
            {
                // The stream is closed quietly even on failure, so an error while closing cannot
                // change the returned result.
                IoUtils.closeQuietly(ps);
            }
        }
        else
        {
            BufferedWriter writer = null;
            try
            {
                // Text mode writes UTF-8 regardless of the platform's default encoding.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
                AccentEnvelope accentEnvelope = new AccentEnvelope();

                RFC_Argument[] args = new RFC_Argument[]
               {
                   new Acc_String(userInfo.getUser()),
                    new Acc_String(getProjectSecurityModeString()),
                    new Acc_Integer((PTUtility.getDebug()?1:0)),
                    new Acc_Integer(iFileSet),
                    new Acc_String(file.getName())
                };

                accentEnvelope.setAccentArguments(args);
                accentEnvelope.setAccentModule("cs_cmds");
                accentEnvelope.setAccentFunction("CSapi_read_file_ascii");

                // Same chunk loop as the binary branch, reading text from the envelope's output
                // instead of its binary payload.
                while(true)
                {
                    PTCommandExecute(session, accentEnvelope);
                    if (accentEnvelope.getAccentCode() > 0)
                    {
                        break;
                    }
                    else
                    {
                        if (PTUtility.getDebug())
                            log.info("Read Size: " + accentEnvelope.getAccentOutput().length());


                        // Each chunk is written in full; getAccentOutput is read three times per
                        // chunk, once here for the text and twice for its length.
                        writer.write(accentEnvelope.getAccentOutput(), 0, accentEnvelope.getAccentOutput().length());
                    }
                }
                return true;
            }
            catch (Exception e)
            {
                log.warn(e.getMessage());
                return false;
            }
            finally
            {
                IoUtils.closeQuietly(writer);
            }
        }
    }

    /**
     *Gets a specific Value from a cvid's attribute.
     * @param strCvid cvid related to which the value is to be returned
     * @param attrname attribute name of the target value
     * @return String with the specified value
     */
    public String ccmGetCVAttributeValue(String db, String strCvid, String attrname, CmSession session)
    {
        // Builds one object block holding the cvid and an empty slot named attrname, sends it
        // through CSapi_get_object_info, and scans the parsed reply for a data line with that
        // name.
        AccentEnvelope accentEnvelope = new AccentEnvelope();
        // Stays the empty string, not null, when the reply succeeds but carries no matching name.
        String value = "";

        try
        {
            // Failures while building the request block are reported with java0255 before any
            // command is sent.
            accentEnvelope.writeBObjectTagLine();
            accentEnvelope.setName("cvid");
            accentEnvelope.setValue(strCvid);
            accentEnvelope.writeLine();
            accentEnvelope.setName(attrname);
            accentEnvelope.setValue("");
            accentEnvelope.writeLine();
            accentEnvelope.writeEObjectTagLine();
        }
        catch (Exception e)
        {
             ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0255"));
             return null;
        }

        try
        {
            UserInfo info = (new CcmApi()).GetActiveUserInfo(db);

            RFC_Argument args[] = new RFC_Argument[]
            {
                new Acc_String(info.getUser()),
                    new Acc_String(getProjectSecurityModeString()),
                    new Acc_Integer((PTUtility.getDebug()?1:0)),
                    new Acc_String(accentEnvelope.getAccentInput())
            };

            accentEnvelope.setAccentArguments(args);
            accentEnvelope.setAccentModule("cs_cmds");
            accentEnvelope.setAccentFunction("CSapi_get_object_info");

            // A null session runs the command against the database name; otherwise the given
            // session is used and db serves only to find the active user.
            if (session == null)
            {
                this.PTCommandExecute(db, accentEnvelope);
            }
            else
            {
                this.PTCommandExecute(session, accentEnvelope);
            }
        }
        catch (CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return null;
        }
        catch (Exception e)
        {
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }
        // Code 1 and parse errors both map to java0255, other failure codes to java0256; transport
        // failures were already handled above.
        switch (accentEnvelope.getAccentCode())
        {
            case AccentEnvelope.SUCCESS: //OK
                try
                {
                    while(accentEnvelope.parseObjects())
                    {
                        while(accentEnvelope.getData())
                        {
                            if (accentEnvelope.getName().equals(attrname))
                            {
                                value = accentEnvelope.getValue();
                                // The break leaves only the inner loop, so if several object
                                // blocks carry attrname, the value from the last one is returned.
                                break;
                            }
                        }
                    }

                    return value;
                }
                catch(IOException e)
                {
                    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0255"));
                    return null;
                }
            case 1: //NOK
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0255"));
                return null;
            default:
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0256"));
                return null;
        }
    }

    /**
     *Gets a specific Value from a cvid's attribute.
     * @param strCvid cvid related to which the value is to be returned
     * @param attrname attribute name of the target value
     * @return String[] array objects with the specified value from each cv object
     */
    public String[] ccmGetCVAttributeValues(String db, String strCvid, String attrname, CmSession session)
    {
        // Sends strCvid under COMPVER_ARR instead of cvid, so it may name several cvs, and returns
        // the values collected from the parsed reply; error codes map to java0255 and java0256 as
        // in the single-value method.
        AccentEnvelope accentEnvelope = new AccentEnvelope();


        try
        {
            accentEnvelope.writeBObjectTagLine();
            accentEnvelope.setName("COMPVER_ARR");
            accentEnvelope.setValue(strCvid);
            accentEnvelope.writeLine();
            accentEnvelope.setName(attrname);
            accentEnvelope.setValue("");
            accentEnvelope.writeLine();
            accentEnvelope.writeEObjectTagLine();
        }
        catch (Exception e)
        {
             ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0255"));
             return null;
        }

        try
        {
            UserInfo info = (new CcmApi()).GetActiveUserInfo(db);

            RFC_Argument args[] = new RFC_Argument[]
            {
                    new Acc_String(info.getUser()),
                     new Acc_String(getProjectSecurityModeString()),
                     new Acc_Integer((PTUtility.getDebug()?1:0)),
                     new Acc_String(accentEnvelope.getAccentInput())
            };

            accentEnvelope.setAccentArguments(args);
            accentEnvelope.setAccentModule("cs_cmds");
            accentEnvelope.setAccentFunction("CSapi_get_object_info");

            if (session == null)
            {
                this.PTCommandExecute(db, accentEnvelope);
            }
            else
            {
                this.PTCommandExecute(session,accentEnvelope);
            }
        }
        catch (CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return null;
        }
        catch (Exception e)
        {
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }
        switch (accentEnvelope.getAccentCode())
        {
            case AccentEnvelope.SUCCESS: //OK
                Vector vector = new Vector();
                try
                {
                    while(accentEnvelope.parseObjects())
                    {
                        while(accentEnvelope.getData())
                        {
                            // No name filter is applied: every data value of every returned object
                            // is collected in reply order, so attrname only shapes the request.
                            // For example two objects with one data line each give a two-element
                            // array.
                            vector.add(accentEnvelope.getValue());
                        }
                    }
                }
                catch(IOException e)
                {
                    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0255"));
                    return null;
                }

                String[] requestedArray = (String[])vector.toArray(new String[vector.size()]);

                // In debug mode each collected value is logged before the array is returned.
                if (PTUtility.getDebug())
                {
                    log.info("Requested Attribute Array:");
                    for (int i = 0; i < requestedArray.length; i++)
                    {
                        log.info(requestedArray[i]);
                    }
                }
                return requestedArray;

            case 1: //NOK
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0255"));
                return null;
            default:
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0256"));
                return null;
        }
    }


	/**
	 * Looks up one attribute of a CR by problem number. With project security enabled it adds the
	 * user's assigned projects and global privileges and calls CSapi_get_cr_info_dynamic_sec; both
	 * variants pass the user's read security value and a false data-only flag. Returns the value,
	 * "" when absent, or null with a resource message on failure.
	 */
	public String ccmGetCRAttributeValue(String hSession, String sIdProblem, String sAttribName) {

		AccentEnvelope env = new AccentEnvelope();
		try {

			// The problem block carries the CR number and an empty slot named after the wanted
			// attribute.
			env.writeBProblemTagLine();
			env.setName("problem_number");
			env.setValue(sIdProblem);
			env.writeLine();
			env.setName(sAttribName);
			env.setValue("");
			env.writeLine();
			env.writeEProblemTagLine();
		} catch (Exception ex) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0255"));
			return null;
		}

		try {

			CcmApi api = new CcmApi();
			UserInfo userInfo = api.GetActiveUserInfo(hSession);
			if (PTUtility.getSystemData().isProjectSecurityEnabled()) {
				PrivilegeProvider pp =  ServiceLocator.privilegeProvider();
				List vGlobal = pp.getAUsersGlobalPrivileges(userInfo.getUser(), userInfo.getDatabase());
				List projects = pp.getUsersAssignedProjects(userInfo.getUser());
				env.setAccentArguments(new RFC_Argument[] { new Acc_String(userInfo.getUser()),
						new Acc_String(userInfo.getReadSecurityValue()), new Acc_String(getProjectSecurityModeString()),
						new Acc_Integer(PTUtility.getDebug() ? 1 : 0), new Acc_Boolean(false),
						new Acc_String(env.getAccentInput()), new AccAssignedProjectArr(projects),
						new Acc_StringArray((String[]) vGlobal.toArray(new String[vGlobal.size()])) });
				env.setAccentModule("cs_cmds");
				env.setAccentFunction("CSapi_get_cr_info_dynamic_sec");
			} else {

				env.setAccentArguments(new RFC_Argument[] { new Acc_String(userInfo.getUser()),
						new Acc_String(userInfo.getReadSecurityValue()), new Acc_String(getProjectSecurityModeString()),
						new Acc_Integer(PTUtility.getDebug() ? 1 : 0), new Acc_Boolean(false),
						new Acc_String(env.getAccentInput()) });
				env.setAccentModule("cs_cmds");
				env.setAccentFunction("CSapi_get_cr_info");
			}

			PTCommandExecute(hSession, env);

		} catch (CcmApiException e1) {
			ptError.setGeneralError(e1.getMessage());
			return null;
		} catch (Exception e) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
			return null;
		}

		// Empty string if the reply succeeds but carries no data line with the requested name.
		String value = "";

		switch (env.getAccentCode()) {

		case AccentEnvelope.SUCCESS:
			try {
				String sLabel = null;
				// As in ccmGetCVAttributeValue, the break leaves only the inner loop, so the last
				// problem block carrying the attribute wins.
				while (env.parseProblems()) {
					while (env.getData()) {
						sLabel = env.getName();
						if (sLabel.equals(sAttribName)) {
							value = env.getValue();
							break;
						}
					}
				}
			} catch (IOException ex) {
				ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0255"));
				return null;
			}
			break;

		case 1:
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0255"));
			return null;

		default:
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0256"));
			return null;
		}

		return value;

	}

	/**
	 * Same lookup for tasks, keyed by task_number and sent to CSapi_get_task_info with no read
	 * security or project privileges; build and parse failures and code 1 use java0257, other
	 * failure codes java0258.
	 */
	public String ccmGetTaskAttributeValue(String hSession, String sIdTask, String sAttribName) {

		AccentEnvelope env = new AccentEnvelope();
		try {

			env.writeBTaskTagLine();
			env.setName("task_number");
			env.setValue(sIdTask);
			env.writeLine();
			env.setName(sAttribName);
			env.setValue("");
			env.writeLine();
			env.writeETaskTagLine();
		} catch (Exception ex) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0257"));
			return null;
		}

		try {

			CcmApi api = new CcmApi();
			UserInfo userInfo = api.GetActiveUserInfo(hSession);
			env.setAccentArguments(new RFC_Argument[] { new Acc_String(userInfo.getUser()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0), new Acc_String(env.getAccentInput()) });
			env.setAccentModule("cs_cmds");
			env.setAccentFunction("CSapi_get_task_info");

			PTCommandExecute(hSession, env);

		} catch (CcmApiException e1) {
			ptError.setGeneralError(e1.getMessage());
			return null;
		} catch (Exception e) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
			return null;
		}

		String value = "";

		switch (env.getAccentCode()) {

		case AccentEnvelope.SUCCESS:
			try {
				String sLabel = null;
				while (env.parseTasks()) {
					while (env.getData()) {
						sLabel = env.getName();
						if (sLabel.equals(sAttribName)) {
							value = env.getValue();
							break;
						}
					}
				}
			} catch (IOException ex) {
				ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0257"));
				return null;
			}
			break;

		case 1:
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0257"));
			return null;

		default:
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0258"));
			return null;
		}

		return value;

	}

	/**
	 * A system setting chooses between serving the attachment from a cache path the server reports
	 * and copying it over the session; the cache path route itself falls back to the copy route
	 * when it cannot use the path.
	 */
	public CachedDownload getAttachment(UserInfo userInfo, String cvid) throws CcmApiException {
		if (PTUtility.getSystemData().getAttachmentDownloadUseCachePath()) {
			return getAttachmentViaCachePath(userInfo, cvid);
		}
		return getAttachmentViaRpcCopy(userInfo, cvid);
	}

	
	/**
	 * Asks CSapi_get_info_object for the attachment name, web type and cache path, with
	 * useCachePath sent as "true". Returns a CachedDownload for the cached file when that file
	 * exists locally, otherwise falls back to getAttachmentViaRpcCopy. The session is freed right
	 * after the command, before the reply is parsed.
	 */
	private CachedDownload getAttachmentViaCachePath(UserInfo userInfo, String cvid) throws CcmApiException {

		AccentEnvelope env  = new AccentEnvelope();

		env.writeBObjectTagLine();
		env.setName("cvid");
		env.setValue(cvid);
		env.writeLine();
		env.setName("object_web_type");
		env.setValue("");
		env.writeLine();
		env.setName("attachment_name");
		env.setValue("");
		env.writeLine();
		env.setName("useCachePath");
		env.setValue("true");
		env.writeLine();
		env.setName("cachePath");
		env.setValue("");
		env.writeLine();
		env.writeEObjectTagLine();

		CmSession session;
		try {
			// The user's own session is reserved for this single command; a reservation failure is
			// recorded and thrown as CcmApiException.
			session = userInfo.reserveMySession();
		} catch (SessionException e1) {
			this.ptError.setGeneralError(e1.getMessage());
			throw new CcmApiException(e1);
		}

		env.setAccentArguments(new RFC_Argument[] {
				new Acc_String(userInfo.getUser()),
				new Acc_String(getProjectSecurityModeString()), 
				new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
				new Acc_String(env.getAccentInput()) });

		env.setAccentModule("cs_cmds");
		env.setAccentFunction("CSapi_get_info_object");

		try {
			this.PTCommandExecute(session, env);
		} finally {
			// Freed in a finally block so it is released even if the command throws, and before
			// any fallback, since getAttachmentViaRpcCopy reserves the session again itself.
			userInfo.freeMySession();
		}

		switch (env.getAccentCode()) {
		case AccentEnvelope.SUCCESS:
			String attachmentName = null;
			String objectType = null;
			String cachedFilePath = null;
			try {
				while (env.parseObjects()) {
					while (env.getData()) {
						if (env.getName().equals("attachment_name")) {
							attachmentName = env.getValue();
						}
						if (env.getName().equals("object_web_type")) {
							objectType = env.getValue();
						}
						if (env.getName().equals("cachePath")) {
							cachedFilePath = env.getValue();
						}
					}
				}
			} catch (IOException ex) {
				ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0262"));
				return null;
			}

			// Both the attachment name and the cache path are needed to serve from cache; missing
			// either falls back to the copy route.
			if (attachmentName == null || cachedFilePath == null) {
				log.error("Unable to determine file name or cache path for attachment download, resorting to standard download method.");
				return getAttachmentViaRpcCopy(userInfo, cvid);
			}
			if (objectType == null) {
				// Default object web type.
				objectType = "LF"; //$NON-NLS-1$
			}

			File cachedFile = new File(cachedFilePath);
			// The path must be readable by this process; this route passes true as the last
			// CachedDownload argument where the copy route passes false.
			if (cachedFile.exists()) {
				return new CachedDownload(attachmentName, objectType, cachedFile, true);
			}
			// If reading from the cache folder fails, resort to the standard
			// method
			log.error("Attachment cannot be read from cache path at '"
					+ cachedFilePath + "', resorting to standard download method.");
			return getAttachmentViaRpcCopy(userInfo, cvid);

		// Code 1 returns null without setting ptError; other codes record the server's return
		// text.
		case 1:
			return null;
		default:
			ptError.setGeneralError(env.getAccentReturn());
			return null;
		}
	}


	/**
	 * Requests the attachment under a random source name, then copies the file handle returned in
	 * the envelope into the temp directory through copyFileFromUi in binary mode. The session
	 * stays reserved through both the command and the copy and is freed in the finally block.
	 */
	private CachedDownload getAttachmentViaRpcCopy(UserInfo userInfo, String cvid) throws CcmApiException {
		AccentEnvelope env  = new AccentEnvelope();
		// Random naming to avoid file name clashes
		String fileName = DbUtils.GetRandomFileName("ATTACHMENT_");

		env.writeBObjectTagLine();
		env.setName("cvid");
		env.setValue(cvid);
		env.writeLine();
		env.setName("attachment_name");
		env.setValue("");
		env.writeLine();
		env.setName("source");
		env.setValue(fileName);
		env.writeLine();
		env.setName("object_web_type");
		env.setValue("");
		env.writeLine();
		env.writeEObjectTagLine();

		CmSession session;
		try {
			session = userInfo.reserveMySession();
		} catch (SessionException e1) {
			this.ptError.setGeneralError(e1.getMessage());
			throw new CcmApiException(e1);
		}

		env.setAccentArguments(new RFC_Argument[] {
				new Acc_String(userInfo.getUser()),
				new Acc_String(getProjectSecurityModeString()), 
				new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
				new Acc_String(env.getAccentInput()) });

		env.setAccentModule("cs_cmds");
		env.setAccentFunction("CSapi_get_info_object");

		try {

			this.PTCommandExecute(session, env);

			switch (env.getAccentCode()) {

			case AccentEnvelope.SUCCESS:
				// getAccentFile yields the handle that copyFileFromUi reads chunks from on the
				// same reserved session.
				int fd = env.getAccentFile();

				File attachmentFile = new File(PTUtility.getTempDir(), fileName);

				String attachmentName = null;
				String objectType = null;
				// On a failed copy the partial temp file is deleted before returning null with
				// java0262.
				if (!copyFileFromUi(session, userInfo, fd, attachmentFile, true)) {
					ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0262"));
					IoUtils.deleteFile(attachmentFile);
					return null;
				}

				try {
					while (env.parseObjects()) {
						while (env.getData()) {
							if (env.getName().equals("attachment_name")) {
								attachmentName = env.getValue();
							}
							if (env.getName().equals("object_web_type")) {
								objectType = env.getValue();
							}
						}
					}
				} catch (IOException ex) {
					ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0262"));
					return null;
				}

				// Without a reported name, the random temp file name is used as the attachment
				// name.
				if (attachmentName == null) {
					attachmentName = fileName;
				}
				if (objectType == null) {
					// Default object web type.
					objectType = "LF"; //$NON-NLS-1$
				}

				// The caller receives a file in the temp directory; nothing here deletes it after
				// a successful download.
				return new CachedDownload(attachmentName, objectType, attachmentFile, false);

			case 1:
				return null;
			default:
				ptError.setGeneralError(env.getAccentReturn());
				return null;
			}
		} finally {
			userInfo.freeMySession();
		}
	}


	/**
	 * Sends the token name and value to CSapi_validate_token as the session's active user. A code
	 * of zero or below returns the envelope's binary flag as the answer; a positive code records
	 * the return text on ptError and throws CcmApiException with java0264.
	 */
	public boolean validateToken(String hSession, String token, String tokenValue) throws CcmApiException {

		AccentEnvelope env  = new AccentEnvelope();
		
		CcmApi api = new CcmApi();
		UserInfo userInfo = api.GetActiveUserInfo(hSession);

		RFC_Argument[] vArgs = new RFC_Argument[] { new Acc_String(userInfo.getUser()),
				new Acc_String(getProjectSecurityModeString()),
				new Acc_Integer(PTUtility.getDebug() ? 1 : 0), 
				new Acc_String(token), new Acc_String(tokenValue) };

		env.setAccentArguments(vArgs);
		env.setAccentModule("cs_cmds");
		env.setAccentFunction("CSapi_validate_token");

		// Only a SessionException is wrapped here; a CcmApiException from the call passes through
		// unchanged and leaves ptError untouched.
		try {
			PTCommandExecute(hSession, env);
		} catch (SessionException e1) {
			throw new CcmApiException(e1);
		}

		if (env.getAccentCode() <= 0)
			return env.getAccentIsBinary();
		else {
			ptError.setGeneralError(env.getAccentReturn());
			throw new CcmApiException(PTUtility.getSystemData().getResourceString("java0264"));
		}
	}

	/**
	 * Opens a named temp file through CSapi_open_temp_file in binary or text mode and returns the
	 * file handle from the envelope. Transport failures and positive codes both throw with
	 * java0265; a positive code also records the server's return text.
	 */
	public int openTempFileOnUi(CmSession hSession, UserInfo info, String tmpName, boolean isBinary) throws CcmApiException {

		AccentEnvelope env  = new AccentEnvelope();
		env.setAccentArguments(new RFC_Argument[] { new Acc_String(info.getUser()),
				new Acc_String(getProjectSecurityModeString()), new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
				new Acc_Boolean(isBinary), new Acc_String(tmpName)

		});
		env.setAccentModule("cs_cmds");
		env.setAccentFunction("CSapi_open_temp_file");

		try {
			PTCommandExecute(hSession, env);
		} catch (Exception e) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0265"));
			throw new CcmApiException(PTUtility.getSystemData().getResourceString("java0265"));
		}

		if (env.getAccentCode() <= 0)
			return env.getAccentFile();
		else {
			ptError.setGeneralError(env.getAccentReturn());
			throw new CcmApiException(PTUtility.getSystemData().getResourceString("java0265"));
		}

	}

	/**
	 * Streams the local file to handle fd in pieces of up to 4096 bytes or chars, one
	 * CSapi_write_file_* call per piece, then makes a final call with an empty piece. Any
	 * exception is wrapped in ChangeRuntimeException, so callers that catch Exception see it as a
	 * failed copy.
	 */
	public void copyFileToUi(CmSession hSession, UserInfo info, int fd, File file, boolean isBinary) {

		if (isBinary) {
			InputStream inputStream = null;

			try {

				inputStream = new FileInputStream(file);
				AccentEnvelope env  = new AccentEnvelope();
				RFC_Argument[] vArgs = new RFC_Argument[] { new Acc_String(info.getUser()),
						new Acc_String(getProjectSecurityModeString()), new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
						new Acc_Integer(fd), new Acc_Binary(new byte[] {}), new Acc_String(file.getPath()) };

				env.setAccentArguments(vArgs);
				env.setAccentModule("cs_cmds");
				env.setAccentFunction("CSapi_write_file_bin");

				// A short read is copied into an exactly sized array so no leftover bytes from an
				// earlier read are sent; for example a 10000-byte file goes as 4096, 4096 and 1808
				// bytes, then the empty piece.
				byte rawBuffer[] = new byte[4096];
				int count;
				while ((count = inputStream.read(rawBuffer)) >= 0) {

					if (count != rawBuffer.length) {
						byte outBuffer[] = new byte[count];
						for (int i = 0; i < count; ++i)
							outBuffer[i] = rawBuffer[i];
						if (PTUtility.getDebug())
							log.info("Write Size: " + outBuffer.length);
						vArgs[4] = new Acc_Binary(outBuffer);
					} else {
						if (PTUtility.getDebug())
							log.info("Write Size: " + rawBuffer.length);
						vArgs[4] = new Acc_Binary(rawBuffer);
					}

					PTCommandExecute(hSession, env);
					// A positive code stops the loop early: one more call is made and the method
					// returns without the empty closing piece.
					if (env.getAccentCode() > 0) {
						// On a write error the last argument is emptied before the final call
						vArgs[5] = new Acc_Binary(new byte[] {});
						PTCommandExecute(hSession, env);
						return;
					}
				}
				// An empty piece follows the last data piece as the final call of a complete
				// transfer.
				vArgs[4] = new Acc_Binary(new byte[] {});
				PTCommandExecute(hSession, env);

			} catch (Exception ex) {
				throw new ChangeRuntimeException(ex);
			} finally {
				IoUtils.closeQuietly(inputStream);
			}
		} else {
			// ascii file
			BufferedReader reader = null;
			try {
				FileInputStream inputStream = new FileInputStream(file);
				// Text files are decoded as UTF-8 and sent as strings of up to 4096 chars; a full
				// buffer is sent as one string.
				reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				AccentEnvelope env  = new AccentEnvelope();
				RFC_Argument[] vArgs = new RFC_Argument[] { new Acc_String(info.getUser()),
						new Acc_String(getProjectSecurityModeString()), new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
						new Acc_Integer(fd), new Acc_String(""), new Acc_String(file.getPath()) };

				env.setAccentArguments(vArgs);
				env.setAccentModule("cs_cmds");
				env.setAccentFunction("CSapi_write_file_ascii");

				char rawBuffer[] = new char[4096];
				int count;
				while ((count = reader.read(rawBuffer, 0, rawBuffer.length)) >= 0) {

					if (count != rawBuffer.length) {
						String str = new String(rawBuffer, 0, count);
						if (PTUtility.getDebug())
							log.info("Write Size: " + str.length());
						vArgs[4] = new Acc_String(str);
					} else {
						String str = new String(rawBuffer);
						if (PTUtility.getDebug())
							log.info("Write Size: " + str.length());
						vArgs[4] = new Acc_String(str);
					}

					PTCommandExecute(hSession, env);
					if (env.getAccentCode() > 0) {
						// On a write error the last argument is emptied before the final call
						vArgs[5] = new Acc_String("");
						PTCommandExecute(hSession, env);
						return;
					}
				}
				vArgs[4] = new Acc_String("");
				PTCommandExecute(hSession, env);

			} catch (Exception ex) {
				throw new ChangeRuntimeException(ex);
			} finally {
				// Closing the reader also closes the FileInputStream beneath it.
				IoUtils.closeQuietly(reader);
			}
		}
	}

	/**
	 * Runs relation pre-triggers when relation sLW has any, deletes the attachment relation
	 * through CSapi_delete_attachment with the user's display name, and on success runs the
	 * general relation trigger and the relation post-trigger. Returns a success or failure
	 * message; returns null when the pre-trigger step fails or a post-trigger step raises
	 * CcmApiException.
	 */
	public String ccmDeleteAttachment(String hSession, int iIdCR, int iIdAttach, String sLW) {

		AccentEnvelope env  = new AccentEnvelope();

		try {
			// The CR's problem number is fetched from its cvid because the triggers take the
			// number; if that lookup fails the pre-trigger is skipped with only a log entry and
			// the delete still proceeds.
			if (PTUtility.getCRProcessSecurity().hasDeletePreRelationTriggers(sLW)) {
				FormData data = new FormData();
				data.addAttribute(new FormAttribute("problem_number", false));
				data.addAttribute(new FormAttribute("cvid", String.valueOf(iIdCR), false));
				if (this.ccmObjectShow(hSession, data) == false) {
					log.error("Failed to look up the problem number using the problem's cvid.");
				} else {
					String problemNumber = data.getAttribute("problem_number").getValue();
					Trigger trigger = new Trigger();
					// An exception from the pre-trigger aborts the whole delete through the
					// catches below, with its message on ptError.
					trigger.relationPreTrigger(hSession, PTUtility.id_PROBLEM_OBJECT, problemNumber, String.valueOf(iIdAttach), sLW, false);
				}
			}

		} catch (CcmApiException e1) {
			ptError.setGeneralError(e1.getMessage());
			return null;
		} catch (Exception e) {
			ptError.setGeneralError(e.getMessage());
			return null;
		}

		try {

			CcmApi api = new CcmApi();
			UserInfo userInfo = api.GetActiveUserInfo(hSession);
			// The argument order for CSapi_delete_attachment puts the CR and attachment ids after
			// the security values and before sLW and the display name, with the debug flag last.
			env.setAccentArguments(new RFC_Argument[] { new Acc_String(userInfo.getUser()),
					new Acc_String(userInfo.getReadSecurityValue()), new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(iIdCR), new Acc_Integer(iIdAttach), new Acc_String(sLW),
					new Acc_String(LdapCacheService.getUserDisplayName(userInfo.getUser())),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0), });
			env.setAccentModule("cs_cmds");
			env.setAccentFunction("CSapi_delete_attachment");

			PTCommandExecute(hSession, env);

		} catch (CcmApiException e1) {
			ptError.setGeneralError(e1.getMessage());
			// Transport failures return the error text itself rather than null, after recording it
			// on ptError.
			return e1.getMessage();
		} catch (SessionException e1) {
			ptError.setGeneralError(e1.getMessage());
			return e1.getMessage();
		}

		String messageText;
		switch (env.getAccentCode()) {
		case AccentEnvelope.SUCCESS:
			ptError.ClearError();
			messageText = PTUtility.getSystemData().getResourceString("attachmentDeleteSucceeded");
			try{
				// Post processing runs when sLW has delete relation triggers or a general CR
				// trigger is configured; it needs the problem number looked up again from the
				// cvid.
				if (PTUtility.getCRProcessSecurity().hasDeleteRelationTriggers(sLW) || PTUtility.getSystemData().getGeneralCrTrigger().length() != 0) {
					Trigger trigger = new Trigger();
					String desClvid = String.valueOf(iIdAttach);
					FormData data = new FormData();
					data.addAttribute(new FormAttribute("problem_number", false));
					data.addAttribute(new FormAttribute("cvid", String.valueOf(iIdCR), false));
					if (this.ccmObjectShow(hSession, data) == false) {
						log.error("Failed to execute attachment relation delete trigger operation. Failed to look up the problem number using the problem's cvid.");
					} else {
						String problemNumber = data.getAttribute("problem_number").getValue();
						ServiceLocator.generalTriggerService().relationTrigger(hSession, PTUtility.id_PROBLEM_OBJECT, problemNumber, desClvid, sLW, false);
						trigger.RelationPostTrigger(hSession, PTUtility.id_PROBLEM_OBJECT, problemNumber, desClvid, sLW, false);
					}
				}
			}catch (CcmApiException e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			}catch(Exception e){
				// Trigger failures other than CcmApiException are only logged, and the success
				// message is still returned.
				log.info("Failed to execute trigger operation"); 
			}
			return messageText;
		// Code 1 and any other failure code share one message that appends the server's return
		// text.
		case 1:
		default:
			messageText = PTUtility.getSystemData().getResourceString("attachmentDeleteFailed") + ' '
					+ env.getAccentReturn();
			ptError.setGeneralError(messageText);
			return messageText;
		}
	}

    /**
     * Runs any pre-relation triggers for the attachment, then creates it,
     * either through the database cache path or through the UI file copy.
     */	
	public String setAttachment(String token, Hashtable<String, String> attributes, boolean write_to_file) throws CcmApiException 
	{ 
		//Attachments are like problem relationships for the purpose of trigger processing
		try {
			// Relation name and problem number come from the attribute table and feed the
			// pre-trigger; a trigger failure returns null before any upload starts.
			String relationName = attributes.get("relation_name");
			String crId = attributes.get("problem_number");
			CrProcessSecurity crprocess = PTUtility.getCRProcessSecurity();
			if (crprocess.hasCreatePreRelationTriggers(relationName))
			{
				Trigger t = new Trigger();
				t.relationPreTrigger(token, PTUtility.id_PROBLEM_OBJECT, crId, "", relationName, true);
			}
		} catch (CcmApiException cae) {
			ptError.setGeneralError(cae.getMessage());
			return null;	
		} catch (Exception e) {
			ptError.setGeneralError(e.getMessage());
			return null;
		}
		
		// A system setting picks the cache path route or the file copy route; the write_to_file
		// flag is used only by the copy route.
		if (PTUtility.getSystemData().getAttachmentUploadUseCachePath())
		{
			return createAttachmentViaCachePath(token, attributes);
		}
		else
		{
			return ccmCreateAttachment(token,attributes,write_to_file);
		}
		
	}
	/*
	 * Create attachment using drag and drop algorithm. In this algorithm
	 * the attachment file is copied directly into the db pool on the server
	 */
	private String createAttachmentViaCachePath (String token, Hashtable<String, String> attributes) throws CcmApiException {
		// Checks the user may attach to the CR, creates an empty attachment record, copies the
		// source file straight to the cache path the server returns, then finalizes the record. A
		// failed finalize deletes the new cv; the cvid is returned on success and null on every
		// handled failure.
		CcmApi api = new CcmApi();	
		UserInfo userInfo = api.GetActiveUserInfo(token);
		String relationName = attributes.get("relation_name");
		String crId = attributes.get("problem_number");				
		// A denied attachment returns null without any ptError message from this method.
		if (!this.isAttachmentAllowed(crId,relationName,userInfo)){
			return null;
		}

		CmSession cmSession = null;
		try {
			cmSession = userInfo.reserveMySession();
		} catch (SessionException sec) {
			this.ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0261", sec.getMessage()));
			throw new CcmApiException(sec);	
		}		

		// A new random name is made per call; it replaces the caller's source attribute below.
		String tempFileUniqueName = DbUtils.GetRandomFileName("_ATTACHMENT_NAME");			
		String fileName = null;
		File srcFile = null;
		boolean attachmentFileFound = false;
		try {
			fileName = attributes.get("source");
			// resolveTempFile returns null for names that resolve outside the temp directory, for
			// example "../x", so the upload stops with java0267 before any file is written.
			srcFile = resolveTempFile(fileName);
			if (srcFile == null) {
				ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0267"));
				return null;
			}
			// create an empty temp file that stands in as the attachment source
			PackageInstaller.WriteFile(PTUtility.getTempDir() + tempFileUniqueName, "");	
			// Set only after the empty file is written, so the finally block deletes just a file
			// this call created.
			attachmentFileFound = true;
			
			// The caller's Hashtable is changed in place: source now names the empty temp file,
			// and attachment_size is added from the real file's length when absent.
			attributes.put("source", tempFileUniqueName);			
			//make sure the attachment file size is set.
			if (!attributes.containsKey("attachment_size")) {
				attributes.put("attachment_size", Long.toString(srcFile.length()));
			}
						
			String response = createEmptyAttachment(userInfo,cmSession,attributes);
			
			if (response == null){
				return null;
			}
						
			String cvid,destPath;
			// One trailing semicolon is dropped before JSON parsing, so
			// {"cvid":"12","cache_path":"/p"}; becomes plain JSON.
			if (response.lastIndexOf(";") == (response.length() - 1)) {
			    // Truncate any trailing ";"
				response = response.substring(0,response.length() - 1);
			}
			
			try {
				// cvid and cache_path are read as strings; a missing key leaves the variable null.
				JSONObject jsonObj = JSONObject.parse(response);
			
				cvid = (String)jsonObj.get("cvid");
			
			    destPath = (String)jsonObj.get("cache_path");
			
			} catch (IOException ioe) {
				log.error("Empty attachment create method valid to return valid response.",ioe);
				return null;
			}
				
			File destFile = new File (destPath);
			try {
				// The real file content goes to the cache path on this host, not through the
				// session.
				IoUtils.copyFile(srcFile, destFile);
			} catch (IOException e) {
				log.error("Failed to copy attachment file.",e);
				ptError.setGeneralError ("Failed to copy attachment file to database cache");
				return null;			
			}			
						
			// Finalize runs only after the copy has succeeded.
			if (finalizeAttachmentCreate(userInfo,cmSession,cvid))
			{
				return cvid;
			} else {
				// A failed finalize removes the new cv by id and returns null.
				ccmCVDelete(userInfo.getToken(),cvid);
				return null;	
			}
			
		} finally {

			// The session and the empty temp file are released on every exit from the try,
			// including early returns and exceptions.
			userInfo.freeMySession();
			if (attachmentFileFound) {
				File tempFile = new File(PTUtility.getTempDir()+tempFileUniqueName);
				IoUtils.deleteFile(tempFile);			
			}			
			
		}
		
	}
	
	/**
	 * Joins fileName to the temp directory by string concatenation and returns the file only if
	 * its canonical path lies inside the canonical temp directory; otherwise, or when a path
	 * cannot be made canonical, it logs and returns null. For example "a.bin" passes and
	 * "../etc/x" fails.
	 */
	private static File resolveTempFile(String fileName) {
		File file = new File(PTUtility.getTempDir() + fileName);
		try {
			File baseDir = new File(PTUtility.getTempDir()).getCanonicalFile();
			// Path.startsWith compares whole name elements, so a sibling directory such as
			// tempdir2 does not count as inside tempdir.
			if (file.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
				return file;
			}
			log.warn("Attachment source is outside the temp directory: " + fileName);
		} catch (IOException e) {
			log.warn("Cannot resolve attachment source: " + fileName, e);
		}
		return null;
	}

	/**
	 * Serializes the attributes with SetData, calls CSapi_initialize_attachment on the reserved
	 * session, and returns the raw return text on code 0. Any other code is logged and returns
	 * null without setting ptError.
	 */
	private String createEmptyAttachment(UserInfo userInfo, CmSession cmSession, Hashtable<String, String> attributes) {
		AccentEnvelope accentEnvelope = new AccentEnvelope();
		if (PTUtility.getObjectProcessSecurity().SetData(accentEnvelope, attributes) == false){
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0268"));
			return null;
		}
		try {
			accentEnvelope.setAccentArguments(new RFC_Argument[] {
				new Acc_String(userInfo.getUser()),
				new Acc_String(getProjectSecurityModeString()),
				new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
				new Acc_String(accentEnvelope.getAccentInput())
			});
			accentEnvelope.setAccentModule("cs_cmds");
			accentEnvelope.setAccentFunction("CSapi_initialize_attachment");
			PTCommandExecute(cmSession, accentEnvelope);
		} catch (CcmApiException e) {
			ptError.setGeneralError(e.getMessage());
			return null;
		} catch (Exception e) {
			log.info(e.getMessage(), e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
			return null;
		}
		if (accentEnvelope.getAccentCode() == 0) {
			return accentEnvelope.getAccentReturn();
		} else {
			log.error("Error from ACcent: "+accentEnvelope.getAccentReturn());
			return null;
		}
	}
	
	/**
	 * Finalizes the attachment cv on the reserved session; the cvid is the third argument and the
	 * debug flag the fourth here, unlike most commands. A cvid that is not an int ends in the
	 * catch with java0239, and only code 0 returns true.
	 */
	private boolean finalizeAttachmentCreate(UserInfo userInfo, CmSession cmSession, String cvid) {
		AccentEnvelope accentEnvelope = new AccentEnvelope();
		try {
			accentEnvelope.setAccentArguments(new RFC_Argument[] {
				new Acc_String(userInfo.getUser()),
				new Acc_String(getProjectSecurityModeString()),
				new CV(Integer.parseInt(cvid)),
				new Acc_Integer(PTUtility.getDebug() ? 1 : 0)
			});
			accentEnvelope.setAccentModule("cs_cmds");
			accentEnvelope.setAccentFunction("CSapi_finalize_attachment");
			PTCommandExecute(cmSession, accentEnvelope);
		} catch (CcmApiException e) {
			ptError.setGeneralError(e.getMessage());
			return false;
		} catch (Exception e) {
			log.info(e.getMessage(), e);
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
			return false;
		}
		if (accentEnvelope.getAccentCode() == 0){
			return true;
		} else {
			return false;
		}
	}	
	
	/**
	 * Admins pass at once. Others need ccmProblemShow to succeed for the CR and its state's meta
	 * state to be anything other than Closed, compared ignoring case.
	 */
	private boolean isAttachmentAllowed(String crId, String relationName, UserInfo userInfo){
		if (userInfo.getRole().equals("Admin")){
			return true;
		}								
		// Check that we have access to the CR
		FormData formData = new FormData();			
		formData.addAttribute(new FormAttribute("cvid",false));
		formData.addAttribute(new FormAttribute("problem_number",crId,false));
		formData.addAttribute(new FormAttribute("crstatus",false));
		ChangeApi api4ds = new ChangeApi(this.ptError);
		// A separate ChangeApi does the lookup, but it writes to the same ptError, which the debug
		// log below reads.
		boolean success = api4ds.ccmProblemShow(userInfo.getToken(), formData, false);
		
		if (!success)
		{
			log.debug("Failed to show problem for write security check. " + ptError.getMessage());
			return false;
		}
		
		//Check if CR is Open
		String state = formData.getAttribute("crstatus").getValue();					
		// For example a state whose meta state is "closed" blocks the attachment.
		String metaState = PTUtility.getCRProcessSecurity().getStateMetaState(state);
		if (metaState.equalsIgnoreCase("Closed")){
			return false;					
		}		
		return true;
	}
	
	/**
	 * Copies the local temp file to a temp file on the other end through openTempFileOnUi and
	 * copyFileToUi, then sends the attributes to CSapi_create_attachment with write_to_file and
	 * whether relationName equals "attachment". Returns the new cvid on success; the session is
	 * held for the whole sequence.
	 */
	private String ccmCreateAttachment (String token, Hashtable attributes, boolean write_to_file) throws CcmApiException
	{
		String fileName = null;
		CcmApi api = new CcmApi();	
		UserInfo userInfo = api.GetActiveUserInfo(token);
		String cvid = null;
		
		fileName = (String) attributes.get("source");
		String relationName = (String) attributes.get("relation_name");
		// Access is checked before the source attribute; both failures return null.
		if (!this.isAttachmentAllowed((String) attributes.get("problem_number"), relationName,userInfo)){
			return null;
		}
		if (fileName == null)
		{
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0266"));
			return null;		
		}		
		CmSession cmSession = null;
		try
		{
			cmSession = userInfo.reserveMySession();
		}
		catch (SessionException sec)
		{
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0261", sec.getMessage()));
			throw new CcmApiException(sec);			
		}
		try {
			int fileHandle;
	
			try {
				File sourceFile = resolveTempFile(fileName);
				if (sourceFile == null) {
					ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0267"));
					return null;
				}
				// Step 1: copy the source file to a temp file on the UI
				fileHandle = this.openTempFileOnUi(cmSession, userInfo, fileName, true);
				// copyFileToUi reports failure by throwing ChangeRuntimeException, which this
				// catch turns into java0267.
				this.copyFileToUi(cmSession, userInfo, fileHandle, sourceFile, true);
			} catch (Exception e) {
				ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0267"));
				return null;
			}
	
			AccentEnvelope accentEnvelope = new AccentEnvelope();
			if (PTUtility.getObjectProcessSecurity().SetData(accentEnvelope, attributes) == false)
			{
				ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0268"));
				return null;
			}
			
			try {
				accentEnvelope.setAccentArguments(new RFC_Argument[] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					(RFC_Argument) (Object) new Acc_Boolean(write_to_file),
					new Acc_String(accentEnvelope.getAccentInput()),
					(RFC_Argument) (Object) new Acc_Boolean(relationName.equals("attachment"))
				});
			    accentEnvelope.setAccentModule("cs_cmds");
			    accentEnvelope.setAccentFunction("CSapi_create_attachment");
			    PTCommandExecute(cmSession, accentEnvelope);
			} catch (CcmApiException e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			} catch (Exception e) {
				log.warn(e.getMessage());
				ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
				return null;
			}
			
			// get the cvid
			if (accentEnvelope.getAccentCode() != 1) {
				try
				{
					cvid = PTUtility.getObjectProcessSecurity().GetCvid(accentEnvelope);
					if (cvid == null)
					{
						ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0158"));
						return null;
					}
					
				}
				catch (Exception e)
				{
					log.info("Cannot read input file: " + e.getMessage());
					ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0268"));
					return null;
				}
				
			}
			if (PTUtility.getDebug()) log.info("ccmCreateAttachment: " + accentEnvelope.getAccentReturn());
			switch(accentEnvelope.getAccentCode()) {
				case AccentEnvelope.SUCCESS: return cvid;
				// Code 1 marks a general error on ptError with no text from this method; other
				// failure codes record the server's return text.
				case 1: ptError.setGeneralError();
				return null;
				default: ptError.setGeneralError(accentEnvelope.getAccentReturn());
				return null;
			}
		} finally {
			// Freed on every path after a successful reserve, including early returns.
			userInfo.freeMySession();
		}
	}

	/**
	 * Same upload sequence as ccmCreateAttachment but calls CSapi_update_attachment, makes no
	 * attachment permission check here and sends no relation flag; cvid read failures use
	 * java0269.
	 */
	public String ccmUpdateAttachment (String token, Hashtable attributes, boolean write_to_file) throws CcmApiException
	{
		String fileName;
		CcmApi api = new CcmApi();	
		UserInfo userInfo = api.GetActiveUserInfo(token);
		String cvid = null;
		
		fileName = (String) attributes.get("source");
		if (fileName == null)
		{
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0266"));
			return null;		
		}		
		CmSession cmSession = null;
		int fileHandle;
		try
		{
			cmSession = userInfo.reserveMySession();
		}
		catch (SessionException sec)
		{
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0261", sec.getMessage()));
			throw new CcmApiException(sec);			
		}
		try {
			try {
				File sourceFile = resolveTempFile(fileName);
				if (sourceFile == null) {
					ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0267"));
					return null;
				}
				// Step 1: copy the source file to a temp file on the UI
				fileHandle = this.openTempFileOnUi(cmSession, userInfo, fileName, true);
				this.copyFileToUi(cmSession, userInfo, fileHandle, sourceFile, true);
			} catch (Exception e) {
				ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0267"));
				return null;
			}
		
			AccentEnvelope accentEnvelope = new AccentEnvelope();
			if (PTUtility.getObjectProcessSecurity().SetData(accentEnvelope, attributes) == false){
				ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0268"));
				return null;
			}
			
			try {
				accentEnvelope.setAccentArguments(new RFC_Argument[] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					(RFC_Argument) (Object) new Acc_Boolean(write_to_file),
					new Acc_String(accentEnvelope.getAccentInput())
				});
			    accentEnvelope.setAccentModule("cs_cmds");
			    accentEnvelope.setAccentFunction("CSapi_update_attachment");
			    PTCommandExecute(cmSession, accentEnvelope);
			} catch (CcmApiException e) {
				ptError.setGeneralError(e.getMessage());
				return null;
			} catch (Exception e) {
				log.warn(e.getMessage());
				ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
				return null;
			}
			
			// get the cvid
			if (accentEnvelope.getAccentCode() != 1) {
				try{
					cvid = PTUtility.getObjectProcessSecurity().GetCvid(accentEnvelope);
					if (cvid == null){
						ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0158"));
						return null;
					}
				}catch (Exception e){
					log.info("Cannot read input file: " + e.getMessage());
					ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0269"));
					return null;
				}
			}
			if (PTUtility.getDebug()) log.info("ccmUpdateAttachment: " + accentEnvelope.getAccentReturn());
			switch(accentEnvelope.getAccentCode()) {
				case AccentEnvelope.SUCCESS: return cvid;
				case 1: ptError.setGeneralError();
				return null;
				default: ptError.setGeneralError(accentEnvelope.getAccentReturn());
				return null;
			}
			
		} finally {
			userInfo.freeMySession();
		}
	}
	
	/**
	 * Reads four optional control attributes from the form: member CRs to relate to the new CR,
	 * and miscellaneous objects to create and relate. Each step is best effort; failures are
	 * logged and the loop moves on, and nothing is thrown to the caller.
	 */
	private void doExternalObjectCreate (String token, String problemNumber, FormData formData)
	{
		try
		{
			String createMiscObject = null;
			String miscObjectRelation = null;
			String memberCrs = null;
			String memberRelation = null;
			if (formData.getAttribute("_CREATE_MISC_OBJECT") != null)
				createMiscObject = formData.getAttribute("_CREATE_MISC_OBJECT").getValue();
			if (formData.getAttribute("_MISC_OBJECT_RELATION") != null)
				miscObjectRelation = formData.getAttribute("_MISC_OBJECT_RELATION").getValue();
			if (formData.getAttribute("_MEMBER_CRS") != null)
				memberCrs = formData.getAttribute("_MEMBER_CRS").getValue();
			if (formData.getAttribute("_MEMBER_CR_RELATION") != null)
				memberRelation = formData.getAttribute("_MEMBER_CR_RELATION").getValue();
			if (memberCrs != null && memberRelation != null)
			{
				// The member list is split on the system delimiter; only numbers for which
				// ccmProblemExists succeeds get a relation, with the new CR as the first problem.
				Vector vec = PTUtility.parseValues(memberCrs, PTUtility.getSystemData().GetDelimiter());
				RelationApi relationApi = new RelationApi(this.ptError);
				String ret = null;
				// The relation name NONE disables member linking.
				if (memberRelation.equals("NONE")){
					if (PTUtility.getDebug()) log.info("CRCHG0739W Relationship creation omitted.");
				}else{
					for (int i = 0; i < vec.size(); ++i)
					{
						if (this.ccmProblemExists(token, (String)vec.elementAt(i)))
						{
							ret = relationApi.ccmCreateProblemProblemRelation(token, memberRelation, problemNumber, (String)vec.elementAt(i), true, false);
							if (PTUtility.getDebug() && ret != null && ret.length() > 0)
								log.info( ret);
						}
					}
				}
			}
			if (createMiscObject != null) // Create a miscellaneous object if requested					 
	    	{
				try
				{
					Vector vec = PTUtility.parseValues(createMiscObject, PTUtility.getSystemData().GetDelimiter());
					RelationApi relationApi = new RelationApi(ptError);
					String ret = null;
					for (int i = 0; i < vec.size(); ++i)							
					{
						ret = relationApi.ccmCreateMiscObject(token, (String)vec.elementAt(i));
						// RelationApi shares this ptError, so its fatal flag is what tells a
						// failed create here.
						if (this.ptError.isFatalError())
						{
							log.info("Failed to create misc object");
							continue;
						}
						if (ret != null && ret.length() > 0)
						{
							if (PTUtility.getDebug()) log.info("Create misc object: " + ret);
							// The new cvid is cut out of the reply between <csapi_cvid> and
							// </csapi_cvid>; the 12 skips the opening tag's length, so
							// "<csapi_cvid>77</csapi_cvid>" yields "77".
							int startIdx = ret.indexOf("<csapi_cvid>");
							if (startIdx < 0) continue;
							startIdx += 12;
							int endIdx = ret.indexOf("</csapi_cvid>");
							// A reply without the closing tag skips this object.
							if (endIdx <= 0) continue;
							String cvidOfCreatedObject = ret.substring(startIdx, endIdx);
							if (PTUtility.getDebug()) log.info("Create misc object cvid: " + cvidOfCreatedObject);
							if (cvidOfCreatedObject.length() > 0)
							{
								if (PTUtility.getDebug()) log.info("Created misc object: " + cvidOfCreatedObject + ".");
								if (miscObjectRelation != null)
								{
									// Links the created object to the new CR only when a relation
									// name was given.
									ret = relationApi.ccmCreateProblemObjectRelation(token, miscObjectRelation, problemNumber, cvidOfCreatedObject, true, false);
									if (this.ptError.isFatalError())
									{
										log.info("Failed to create misc object relation");
										continue;
									}
									if (PTUtility.getDebug() && ret != null && ret.length() > 0)
										log.info(ret);
								}
							}
						}
					}
				}catch(Exception e){							
					log.error("Failed to create misc object",e);
				}
	    	}
		}
		catch(Exception e)
		{
			log.info("Failed to create objects");
			log.warn(e.getMessage());
		}
	}
	
	/* Submits a new change request and runs its submit triggers */
    public String ccmSubmitProblem (String token, FormData formData)
	{
		// Trims the form, serializes it with a temporary _SKIP_ACCENT_TRELATIONS marker, runs
		// pre-transition triggers from START_HERE to the initial state, creates the CR, then runs
		// post triggers, the general transition trigger, the sync event and related-object
		// creation. Returns the new CR's identifier from the envelope output, or null.
		CrProcessSecurity crprocess = PTUtility.getCRProcessSecurity();
		AccentEnvelope accentEnvelope = new AccentEnvelope();
    	String cvid = null;
    	formData.trim();
		// The marker is present only while SetData serializes and is removed right after, before
		// the form reaches the triggers.
		formData.addAttribute(new FormAttribute("_SKIP_ACCENT_TRELATIONS"));
		if (CrProcessSecurity.SetData(accentEnvelope, formData, true, this.ptError) == false)
		{
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0270"));
			return null;
		}
		formData.removeAttribute("_SKIP_ACCENT_TRELATIONS");
		// crstatus must be in the form; its value is the target state for the transition triggers,
		// and a missing attribute throws outside any catch.
		String state = formData.getAttribute("crstatus").getValue();
		try 
		{
			if (crprocess.hasPreTransitionTriggers("START_HERE", state))
			{
				Trigger t = new Trigger();
				t.SubmitPreTrigger(token, "START_HERE", state, formData);
			}
		} 
		catch (TriggerException cae)
		{
			// A failing pre-trigger vetoes the submit; other pre-trigger errors are only logged
			// and the submit goes ahead.
			ptError.setGeneralError(cae.getMessage());
			return null;	
		}
		catch (Exception e)
		{
			log.info("Failed to execute trigger operation");
		}
		try
	    {
			CcmApi api = new CcmApi();	
			UserInfo userInfo = api.GetActiveUserInfo(token);
			// Project security adds the user's assigned projects and global privileges and selects
			// CSapi_create_cr_dynamic_sec.
			if(PTUtility.getSystemData().isProjectSecurityEnabled()){
				PrivilegeProvider service = ServiceLocator.privilegeProvider();
				List<String> globalPrivileges = service.getAUsersGlobalPrivileges(userInfo.getUser(), userInfo.getDatabase());
				List<AssignedProject> assignedProjects = service.getUsersAssignedProjects(userInfo.getUser());
		
				accentEnvelope.setAccentArguments(new RFC_Argument[] 
					{
						new Acc_String(userInfo.getUser()),
					    new Acc_String(userInfo.getReadSecurityValue()),
					    new Acc_String(getProjectSecurityModeString()),
					    new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					    new Acc_String(accentEnvelope.getAccentInput()),
					    new AccAssignedProjectArr(assignedProjects),
					    new Acc_StringArray(globalPrivileges.toArray(new String[globalPrivileges.size()])),
					}	);
					
				accentEnvelope.setAccentModule("cs_cmds");
				accentEnvelope.setAccentFunction("CSapi_create_cr_dynamic_sec");
				
			
			} else {			
				
				accentEnvelope.setAccentArguments(new RFC_Argument[] 
						{
							new Acc_String(userInfo.getUser()),
						    new Acc_String(userInfo.getReadSecurityValue()),
						    new Acc_String(getProjectSecurityModeString()),
						    new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
						    new Acc_String(accentEnvelope.getAccentInput()),
						}	);
						
					accentEnvelope.setAccentModule("cs_cmds");
					accentEnvelope.setAccentFunction("CSapi_create_cr");			
			}
			
		    PTCommandExecute(token, accentEnvelope);
	    }
	    catch (CcmApiException e)
	    {
	    	ptError.setGeneralError(e.getMessage());
	    	return null;
	    }
	    catch(Exception e)
	    {
    		log.warn(e.getMessage());
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
                return null;
	    }
	    	
	    // Code 1 records the server text and returns null; SUCCESS and 2 both count as created,
	    // with 2 also logging its text; any other code records the text and returns null.
	    switch (accentEnvelope.getAccentCode())
	    {
	    	case 1: ptError.setGeneralError(accentEnvelope.getAccentReturn());
	    		break;
	    	case AccentEnvelope.SUCCESS: 
	    	case 2: 
	        {
	    		// info messages
	    		if(accentEnvelope.getAccentCode() == 2) log.info(accentEnvelope.getAccentReturn());
	            // success
	            
	            cvid = accentEnvelope.getAccentOutput();
				try
				{
					if (crprocess.hasPostTransitionTriggers("START_HERE", state, formData.toAttrList()))
					{
						Trigger t = new Trigger();
						t.SubmitPostTrigger(token, "START_HERE", state, cvid, formData);
					}
			    	// The general transition trigger runs after the process post trigger, inside
			    	// the same try.
			    	ServiceLocator.generalTriggerService().transitionTrigger(token, "START_HERE", state, cvid, formData);
				}
				catch(TriggerFileException te)
				{
					log.warn("Post-submit trigger failed for CR " + cvid + ". " + te.getFileName() + ": " + te.getMessage());
					this.ptError.setMessage(PTUtility.getStringProvider().getResourceString("submittedCrXPostTransitionFailed", cvid));
					// A post-trigger failure still returns the cvid, with a message set through
					// setMessage rather than as an error, and skips related-object creation; the
					// finally block still records the sync event.
					return cvid;
				}
				catch(TriggerException e)
				{
					log.warn("Post-submit trigger failed for CR " + cvid + ". " + e.getMessage());
					this.ptError.setMessage(PTUtility.getStringProvider().getResourceString("submittedCrXPostTransitionFailed", cvid));
					return cvid;
				}
				finally
				{
					// Runs whether or not the post triggers failed.
					this.saveSyncEvent(cvid);		            
				}
				          
	            // Create related objects if requested					 
		    	this.doExternalObjectCreate(token, cvid, formData);
	            break;
	     }
	    	
	     default: ptError.setGeneralError(accentEnvelope.getAccentReturn());
	    		 break;
	    }
	    
	    return cvid;	
	}

	
	/** 
	 * Passes the given value to the sync service, if one is available. 
	 */
	private void saveSyncEvent(String message) {
		SyncService service = ServiceLocator.syncService();
		if (service != null) {
			service.sync(message);
		}
	}

/**
  * Submits a task and returns its ClusterTask object.
  *
  * @param token session id
  * @param req_attrs FormData containing field name-value pairs
  *
  * @return the created ClusterTask, or null on failure.
  **/

	public ClusterTask ccmSubmitTask(String token, FormData req_attrs) 
	{
		// Looks up the user, refuses task creation when this is the central server and the user's
		// database is the central CR database, then converts the form to an envelope and runs
		// CSapi_create_task.
		String trigger_return = null;
		UserInfo userInfo = null;
		CcmApi c = new CcmApi();

		try {
			userInfo = c.GetActiveUserInfo(token);
		} catch (CcmApiException e) {
			ptError.setGeneralError(e.getMessage());
			return null;
		}

		boolean isCentralCrDatabase = ServiceLocator.getServerTypeService().isCentralServer() && 
			userInfo.getDatabase().equals(PTUtility.getSystemData().getCentralCrDatabase());
		// Thrown as an unchecked ChangeRuntimeException, not reported through ptError like the
		// other failures here.
		if (isCentralCrDatabase) {
			throw new ChangeRuntimeException(
					"Tasks are not allowed in the central CR database.");
		}

		req_attrs.trim();

		// The marker attribute stays on the caller's form after this method, unlike in
		// ccmSubmitProblem where it is removed.
		req_attrs.addAttribute(new FormAttribute("_SKIP_ACCENT_TRELATIONS"));

		// Convert form data into accent envelope
		AccentEnvelope ee = PTUtility.getTaskProcessSecurity().convertFormDataToAccentEnvelope(req_attrs);
		
		try {
			ee.setAccentArguments(new RFC_Argument [] {
				new Acc_String(userInfo.getUser()),
				new Acc_String(getProjectSecurityModeString()),
				new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
				new Acc_String(ee.getAccentInput())
			});
			ee.setAccentModule("cs_cmds");
			ee.setAccentFunction("CSapi_create_task");

			PTCommandExecute(token, ee);
		}
		catch (CcmApiException e) { 
			ptError.setGeneralError(e.getMessage());
			return null;
		}
		catch (Exception e) {
			log.warn(e.getMessage());
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
			return null;
		}

		// Code 0 is success, and the return text is the new task's cluster id (an empty one none).
		// Code 1 uses the return text as the error itself. Any other code prefixes it with a
		// generic message.
		switch (ee.getAccentCode()) 
		{
			case AccentEnvelope.SUCCESS:
				trigger_return = ee.getAccentReturn();
				// The envelope output becomes the ClusterTask's first value and the return text
				// its second, with "" turned into null.
				return new ClusterTask(ee.getAccentOutput(), "".equals(trigger_return) ? null : trigger_return);

			case 1:
				ptError.setGeneralError(ee.getAccentReturn());
				return null;

			default:
				ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0279") + " " + ee.getAccentReturn());
				return null;
		}
	}

	/**
	  * Submits a problem and makes an association to another problem.
	  *
	  * @param token session id
	  * @param req_attrs FormData containing field name-value pairs
	  * @param cvid problem with which to make association
	  * @param relname relation type to use in creation of association
	  * @param return_type type of string to return
	  *     return_type = 0: return new problem number only
	  *     any other value: return both the submit and the relation messages
	  * @return string containing desired return type
	  **/

	public String ccmSubmitProblemAssocProblem (String token, FormData req_attrs,
			String cvid, String relname, int return_type)
	{
		// Submits the CR, then relates it to cvid. A relation name starting with has_ loses that
		// prefix and the new CR becomes the first problem, so "has_child" uses "child"; any other
		// name puts cvid first. Returns the problem number alone for return_type 0 and the
		// combined message otherwise.
		String retVal = null;

		// Submit problem
		String problemNumber = ccmSubmitProblem(token, req_attrs);
		// A failed submit returns the java0148 message text rather than null.
		if (problemNumber == null)
			return PTUtility.getSystemData().getResourceString("java0148");

		// The CR type label comes from the form's type attribute when present, otherwise from the
		// Problem_Identifier_Abbr resource.
		String processCRTypeAttribute = PTUtility.getCRProcessSecurity().getProcessCRTypeAttribute();
		String problemIdentifier;
		if (req_attrs.getAttribute(processCRTypeAttribute) != null)
			problemIdentifier = req_attrs.getAttribute(processCRTypeAttribute).getValue();
		else
			problemIdentifier = PTUtility.getSystemData().getResourceString("Problem_Identifier_Abbr");

		String relmsg = null;
		// Make association to cvid
		if (relname.equals("NONE"))
		{
			// With NONE, relmsg is the java0273 text in debug mode and empty otherwise.
			if (PTUtility.getDebug())
				relmsg = PTUtility.getSystemData().getResourceString("java0273");
			else
				relmsg = "";
		}
		else
		{
			RelationApi ra = new RelationApi(ptError);
			String obj_spec = null;
			if (relname.startsWith("has_")) {
				obj_spec = relname.substring(4);
				relmsg = ra.ccmCreateProblemProblemRelation(token, obj_spec, problemNumber, cvid, false, false);
			} else {
				relmsg = ra.ccmCreateProblemProblemRelation(token, relname, cvid, problemNumber, false, false);
			}
			// A null relation result returns a failure message naming the new CR, which has
			// already been created.
			if (relmsg == null)
				return PTUtility.getSystemData().getResourceString("failedToAssociateXidY", problemIdentifier, problemNumber);
		}

		// Put all this together
		String mymsg = PTUtility.getSystemData().getResourceString("java0159", problemIdentifier, problemNumber);
		// A non-empty message left on ptError replaces the standard java0159 text.
		if ((ptError.getMessage() != null) && !ptError.getMessage().equals(""))
			mymsg = ptError.getMessage();
		retVal = mymsg + " " + relmsg; // Contains both
		// Case 1 and default both keep the combined text.
		switch (return_type)
		{
			case 0: retVal = problemNumber; break; // Problem number only
			case 1: break; // Both
			default: break;
		}
		return retVal;
	}

	/**
	 * Modifies the given CRs without running triggers and returns the summary
	 * of the modification.
	 */
	private AccBulkModifySummary modifyProblemsNoTriggers(UserInfo userInfo, FormData require_attrs) throws IOException {
		// Serializes the form with SetData and sends it to CSapi_modify_cr_45 or its _dynamic_sec
		// variant, decoding the reply as AccBulkModifySummary. A serialization failure sets
		// java0270 and throws IOException.
		AccentEnvelope accentcmd = new AccentEnvelope();
		if (!(CrProcessSecurity.SetData(accentcmd, require_attrs, true, ptError))) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0270"));
			throw new IOException(PTUtility.getSystemData().getResourceString("java0270"));
		}

		if (PTUtility.getSystemData().isProjectSecurityEnabled()) {
			PrivilegeProvider privilegeProvider = ServiceLocator.privilegeProvider();
			List globalPrivileges = privilegeProvider.getAUsersGlobalPrivileges(userInfo.getUser(), userInfo.getDatabase());
			List userAssignedProjects = privilegeProvider.getUsersAssignedProjects(userInfo.getUser());

			RFC_Argument[] arguments = new RFC_Argument [] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(userInfo.getReadSecurityValue()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					new Acc_String(accentcmd.getAccentInput()),
					new AccAssignedProjectArr(userAssignedProjects),
					new Acc_StringArray((String [])globalPrivileges.toArray(new String [globalPrivileges.size()]))
				};
			return executeCommand(userInfo.getToken(), "cs_cmds", "CSapi_modify_cr_45_dynamic_sec", arguments,
					AccBulkModifySummary.RFC_TYPE);
		}

		RFC_Argument[] arguments = new RFC_Argument [] {
				new Acc_String(userInfo.getUser()),
				new Acc_String(userInfo.getReadSecurityValue()),
				new Acc_String(getProjectSecurityModeString()),
				new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
				new Acc_String(accentcmd.getAccentInput())
			};
		return executeCommand(userInfo.getToken(), "cs_cmds", "CSapi_modify_cr_45", arguments,
				AccBulkModifySummary.RFC_TYPE);
	}


	/*-------------------------------------------------------------
	 * ccmModifyProblem 
	 * 
	 * Modifies an existing problem request. require_attrs passes the new values
	 * for the CR's attributes.  If multiple CRs are to be modified the field 
	 * name "COMPVER_ARR" must be set to the list of CRs to modify, delimited
	 * with a '|', and must be present in this hashtable.  If just one CR is 
	 * to be modified the field name "problem_number" must be set to the CR's
	 * number (without the problem identifier). 
	 *
	 * Requires: token valid session id
	 *           require_attrs a FormData containing field name-value pairs
	 *           set "COMPVER_ARR" to the list of CRs to modify, delimited by '|'
	 *           set "problem_number" to the CR to modify if only modifying one CR
	 * 
	 * Throws: IOException if the modify data cannot be set
	 * 		   CcmApiException 
	 *-------------------------------------------------------------
	 */
	public BulkModifySummary ccmModifyProblem(String token, FormData require_attrs) throws CcmApiException, IOException {
		// Modifies one CR (problem_number) or many (COMPVER_ARR, '|' separated). Locked CRs from
		// enforceCRWriteSecurity are dropped from the work list and reported as failed. With
		// modify triggers configured, CRs are modified one at a time so each success can run its
		// triggers; otherwise one call covers them all. On the central server it then fires change
		// events and syncs the modified CRs.
		CrProcessSecurity crSecurity = PTUtility.getCRProcessSecurity();
		UserInfo userInfo = new CcmApi().GetActiveUserInfo(token);
		FormAttribute compver_arr_attr = require_attrs.getAttribute("COMPVER_ARR");
		String compver_arr = compver_arr_attr == null ? null : compver_arr_attr.getValue();
		BulkModifySummary returnVal = new BulkModifySummary();
		List modifiedCrs = new ArrayList();
		String CRTypeValue = null;

		// A display name is added once if the caller did not supply one.
		if (require_attrs.getAttribute("_USER_DISPLAYNAME") == null) {
			String displayName = LdapCacheService.getUserDisplayName(userInfo.getUser());
			require_attrs.addAttribute(new FormAttribute(
				"_USER_DISPLAYNAME", displayName, false));
		} 
		
		Vector modifyCrs = null;
		List lockedCRs = null;
		
		/*
		 * If modifying more than 1 CR at a time
		 */
		if (compver_arr != null) {
			// Bulk modify sets modify_time a week ahead before anything is sent.
			updateModifyTimeForBulkModify(require_attrs);
			
			modifyCrs = PTUtility.parseValues(compver_arr, "|");
			
			//check the CR's write status. 
			lockedCRs = enforceCRWriteSecurity(userInfo, crSecurity, compver_arr, false);
		/*
		 * If modifying only 1 CR at a time
		 */
		} else {
			modifyCrs = new Vector();
			// problem_number must be present in single mode; a missing attribute throws
			// NullPointerException here.
			modifyCrs.add(require_attrs.getAttribute("problem_number").getValue());
	
			String processCRTypeAttribute = PTUtility.getCRProcessSecurity().getProcessCRTypeAttribute();
			if (require_attrs.getAttribute(processCRTypeAttribute) != null) {
				CRTypeValue = require_attrs.getAttribute(processCRTypeAttribute).getValue();
			} else {
				// Without the type attribute in the form, the type is read from the CR by cvid, or
				// left empty when no cvid is given.
				if (require_attrs.getAttribute("cvid") != null)
					CRTypeValue = ccmGetCVAttributeValue(token, require_attrs.getAttribute("cvid").getValue(), processCRTypeAttribute, null);
				else
					CRTypeValue = "";
				
			}
			// An empty or unreadable type falls back to Problem_Identifier_Abbr.
			if (CRTypeValue == null || CRTypeValue.equals(""))
				CRTypeValue = PTUtility.getSystemData().getResourceString("Problem_Identifier_Abbr");
			
			//check the CR's write status.		
			lockedCRs = enforceCRWriteSecurity(userInfo, crSecurity, (String)modifyCrs.get(0), true);
		}

		/**
		 * Remove all the locked CRs (if any) from the modifyCRs vector.
		 */
		for (int i = 0; i < lockedCRs.size(); i++) {
			// In bulk mode the work list holds the COMPVER_ARR values and locked CRs are removed
			// by cvid; in single mode it holds the problem number and they are removed by crid.
			// For example "11|12|13" with 12 locked leaves 11 and 13.
			CrInfo tempLockedCR = (CrInfo)lockedCRs.get(i);

			if (compver_arr != null) {
				modifyCrs.remove(tempLockedCR.cvid);
			} else {
				modifyCrs.remove(tempLockedCR.crid);
			}
		}
		
		/**
		 * If there is more than a single CR then we will have edit the 
		 * COMPVER_ARR field so it only contains CRs that are to be modified.
		 */
		if (compver_arr != null) {
			// Rebuilds COMPVER_ARR from the values left, joined by '|'.
			String tmpCompverArr = "";
			
			for (int i = 0; i < modifyCrs.size(); i++) {
				if (tmpCompverArr.length() != 0 )
					tmpCompverArr += "|";
				tmpCompverArr += (String)modifyCrs.get(i);
			}
	
			//only replace COMPVER_ARR when some CRs remain to be modified
			if(tmpCompverArr.length() != 0)
				require_attrs.getAttribute("COMPVER_ARR").setValue(tmpCompverArr);
		}

		// Names starting with '_' and cvid are excluded from the attribute list sent with change
		// events.
		List attributeNames = new ArrayList(require_attrs.size());
		for (Enumeration requiredAttrs = require_attrs.enumKeys(); 
			 requiredAttrs.hasMoreElements(); /* */) {

			String attributeName = (String) requiredAttrs.nextElement();
			if ((!attributeName.startsWith("_")) && (!attributeName.equals("cvid")))
				attributeNames.add(attributeName);
		}
		// Each pass adds cvid for the current CR before calling modifyProblemsNoTriggers, reusing
		// the same form.
		if (crSecurity.hasModifyTriggers(require_attrs.toAttrList())) {
			for (int i = 0 ; i < modifyCrs.size() ; i++) {
				require_attrs.addAttribute(new FormAttribute("cvid", (String)modifyCrs.get(i), true));
				// A whole-call failure throws and abandons the remaining CRs; per-CR errors are
				// recorded and the loop continues.
				AccBulkModifySummary accSummary = modifyProblemsNoTriggers(userInfo, require_attrs);
				if (accSummary.isFailed()) {
					throw new CcmApiException(accSummary.getErrorMessage());
				}
				// Only the first CR summary of each call is read.
				AccCrModifySummary crSummary = accSummary.getCrSummaries()[0];
				if (0 != crSummary.getErrorCode()) {
					returnVal.addFailed(crSummary.getCrid(), buildErrorMessage(crSummary, CRTypeValue));
					continue;
				}
				// The summary's failed-attribute list is stored as the CR's modified list.
				List modifiedAttr = Arrays.asList(crSummary.getFailedAttributes());
				returnVal.addModifed(crSummary.getCrid(), modifiedAttr);
				// Post-modify trigger failures are logged and do not mark the CR as failed; the
				// general trigger runs after it either way.
				try {
					Trigger trigger = new Trigger();
					trigger.PostModifyOnlyTrigger(token, crSummary.getCrid(), require_attrs);
				} catch (TriggerException e) {
					log.error("Post-modify trigger failed: " + e.getMessage());
					log.debug("Post-modify trigger exception", e);
				}
				ServiceLocator.generalTriggerService().generalTrigger(token, crSummary.getCrid(), require_attrs);
			}
		} else {
			// With every CR locked nothing is sent and only the locked failures are reported.
			if (modifyCrs.size() != 0) {
				AccBulkModifySummary accSummary = modifyProblemsNoTriggers(userInfo, require_attrs);
				if (accSummary.isFailed()) {
					throw new CcmApiException(accSummary.getErrorMessage());
				}
				returnVal = buildBulkModifySummary(accSummary.getCrSummaries(), CRTypeValue);
			}
		}
		
		// Locked CRs are reported by crid with the crNotModifiable text.
		for (int i = 0; i < lockedCRs.size(); i++) {
			CrInfo crInfo = (CrInfo)lockedCRs.get(i);
			returnVal.addFailed(crInfo.crid, PTUtility.getSystemData().getResourceString("crNotModifiable"));
		}		
		//On the central server, fire change events and sync the modified CRs.
		if( ServiceLocator.getServerTypeService().isCentralServer() ) {
			// Only CRs in the modified map get change events and sync.
			fireOrChangeEvents(token, returnVal.getModifed().keySet(), attributeNames);
			ServiceLocator.syncService().sync(Generic.arrayList(returnVal.getModifed().keySet()));
		}
				
		return returnVal;
	}
	
	/**
     * Fires change events for the cvids of the given CRs.
     * @param token session id
     * @param crIds the modified CR ids
     * @param attributes the names of the changed attributes
     */
    private void fireOrChangeEvents(String token, Collection<String> crIds, List<String> attributes) {
    	// Looks up each CR's cvid with ccmProblemShow, skips CRs whose lookup fails, and fires one
    	// batch of change events with the integer cvids and the changed attribute names.
    	List codevers = new ArrayList();
    	for (Iterator iter = crIds.iterator(); iter.hasNext();) {
			String crid = (String) iter.next();
			FormData requiredData = new FormData();
			requiredData.addAttribute(new FormAttribute("problem_number", crid, true));
			requiredData.addAttribute(new FormAttribute("cvid"));
			if( ccmProblemShow(token, requiredData, false) ) {
				String cvid = requiredData.getAttribute("cvid").getValue();
				codevers.add(Integer.valueOf(Integer.parseInt(cvid)));
			}
		}
    	ServiceLocator.orEvents().fireChangeEvents(codevers, attributes);
    }
	
	/**
	 * Builds a BulkModifySummary from the per-CR summaries.
	 */
	private static BulkModifySummary buildBulkModifySummary(AccCrModifySummary[] modifyCrsSummary, String CRTypeValue) {
		// Sorts each CR summary into failed (non-zero code, with a message from buildErrorMessage)
		// or modified (its failed-attribute list).
		BulkModifySummary returnVal;
		AccCrModifySummary crSummary;
		returnVal = new BulkModifySummary();
		for (int i = 0 ; i < modifyCrsSummary.length ; i++) {
			crSummary = modifyCrsSummary[i];
			if (0 != crSummary.getErrorCode()) {
				returnVal.addFailed(crSummary.getCrid(), buildErrorMessage(crSummary, CRTypeValue));
			} else {
				List modifiedAttr = Arrays.asList(crSummary.getFailedAttributes());
				returnVal.addModifed(crSummary.getCrid(), modifiedAttr);
			}
		}
		return returnVal;
	}

	/**
	 * Returns the message for the error code of the given CR summary.
	 */
	private static String buildErrorMessage(AccCrModifySummary summary, String CRTypeValue) {
		// Maps codes 0 to 4 to fixed resource strings; code 0 yields the modifiedCr text with the
		// type label and crid, and any other code is named in unknownModifyErrorCodeX.
		switch (summary.getErrorCode()) {
		case 0:
			return PTUtility
			.getSystemData()
			.getResourceString(
					"modifiedCr",
					CRTypeValue,
					summary.getCrid());

		case 1:
			return PTUtility
			.getSystemData()
			.getResourceString(
					"crNotModifiable");

		case 2:
			return PTUtility
			.getSystemData()
			.getResourceString("crStale");

		case 3:
			return PTUtility.getSystemData().getResourceString("failedTriggers");
			
		case 4:
			return PTUtility.getSystemData().getResourceString("allModificationsFailed");

		default:
			return PTUtility.getSystemData().getResourceString("unknownModifyErrorCodeX", new Integer(summary.getErrorCode()));
		}
	}

	/* For bulk modify the modify_time is set one week into the future.
	 */
	private static void updateModifyTimeForBulkModify(FormData attributes) {
		// Adds one week to the current time, formats it with the system's show-date format and
		// adds it as modify_time; a run on the 3rd gives the 10th.
		Calendar modifyTime = Calendar.getInstance();
		modifyTime.add(Calendar.WEEK_OF_MONTH, 1);
		Date oneWeekFromNow = modifyTime.getTime();
		String oneWeekFromNowFormatted = new CsDateFormat(PTUtility.getSystemData().GetShowDateFormat()).format(oneWeekFromNow);
		attributes.addAttribute(new FormAttribute("modify_time", oneWeekFromNowFormatted, true, true, false));
	}
	
	/*-------------------------------------------------------------
	 * enforceCRWriteSecurity
	 * 
	 * This method cycles through a list of CRs and determines if they can be written to.
	 * 
	 * Returns: A list of CrInfo for the CRs that could not be written.
	 * 
	 *-------------------------------------------------------------
	 */
	public List<CrInfo> enforceCRWriteSecurity(UserInfo userInfo, CrProcessSecurity crSecurity, String modifyCrs, boolean modifyOneCr) {
		// Returns an empty list when group security is not active for the user. Otherwise it
		// fetches the write security attributes for the CRs, evaluates them with group security
		// and lists the problem number and cvid of each CR that is not writable.
		GroupSecurity groupSecurity = new GroupSecurity(userInfo, 0);
		ArrayList failedModifiedCrs = new ArrayList();
		
		//if security not active then no need to do any processing.
		if(!groupSecurity.isSecurityActiveForUser()) {
			return failedModifiedCrs;
		}
			
		FormData scriptingData = crSecurity.getGroupWriteSecurity();
		
		if (modifyOneCr) {
			// One CR is named by problem number; many go in COMPVER_ARR with problem_number
			// requested so each result carries its number.
			scriptingData.addAttribute(new FormAttribute("problem_number", modifyCrs, true));
		} else {						
			scriptingData.addAttribute(new FormAttribute("COMPVER_ARR", modifyCrs, true));
			scriptingData.addAttribute(new FormAttribute("problem_number", false));
		}
		
		// A failed fetch is only logged; the check still runs on whatever the form holds.
		boolean groupSecuritySucceeded = ccmObjectShowBulk(userInfo.getToken(), scriptingData);
		if (!groupSecuritySucceeded) {
			log.info("Failed to show problem.");
		}


		/**
		 * Use group security to determine if any of the listed CRs can not be written to.
		 */		
		List scriptingObjects = groupSecurity.convertFormDataToScriptingObjects(scriptingData);
		boolean objectsWritable = groupSecurity.areObjectsWritable(scriptingObjects);
		
		// Individual objects are inspected only when the group as a whole is not writable.
		if (!objectsWritable) {
			for (int i = 0; i < scriptingObjects.size(); i++) {
				ScriptingObject tempScriptObj = (ScriptingObject)scriptingObjects.get(i);
				if (!tempScriptObj.isWritable()) {
					failedModifiedCrs.add(new CrInfo(tempScriptObj.getAttribute("problem_number").getValue(), 
						tempScriptObj.getAttribute("cvid").getValue()));
				}
			}
		}
			
		return failedModifiedCrs;
	}
	
	/**
	 * Pairs a CR's problem number with its cvid for the locked-CR bookkeeping in ccmModifyProblem;
	 * the constructor takes crid first.
	 */
	public static class CrInfo {
		private final String cvid, crid;
		public CrInfo(String crid, String cvid) {
			super();
			this.crid = crid;
			this.cvid = cvid;
		}
		public String getCvid() {
			return this.cvid;
		}

		public String getCr() {
			return this.crid;
		}
	}
	
	/*-------------------------------------------------------------
	 * ccmModifyTask 
	 *
	 * Modifies an existing task.
	 *
	 *-------------------------------------------------------------
	 */
	public String ccmModifyTask(String token, FormData require_attrs)
	{   
		// Converts the form to an envelope, runs CSapi_modify_task and maps the code to a message:
		// java0165 on success, java0282 with the server text for codes 1 and 2, and java0284 plus
		// that text otherwise.
		String retVal = null;
		AccentEnvelope ee = PTUtility.getTaskProcessSecurity().convertFormDataToAccentEnvelope(require_attrs);
		try {
			UserInfo userInfo = new CcmApi().GetActiveUserInfo(token);
			ee.setAccentArguments(new RFC_Argument [] {
				new Acc_String(userInfo.getUser()),
				new Acc_String(getProjectSecurityModeString()),
				new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
				new Acc_String(ee.getAccentInput())
			});
			ee.setAccentModule("cs_cmds");
			ee.setAccentFunction("CSapi_modify_task");
			PTCommandExecute(token, ee);
		}
		catch (CcmApiException e) { ptError.setGeneralError(e.getMessage()); return null; }
		catch (Exception e) 
		{ 
			log.warn(e.getMessage());
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239")); 
			return null;
		}
		switch(ee.getAccentCode()) 
		{
			case AccentEnvelope.SUCCESS:
				retVal = PTUtility.getSystemData().getResourceString("java0165");
				break;
			case 1:
				ptError.setGeneralError();
				retVal = PTUtility.getSystemData().getResourceString("java0282", ee.getAccentReturn());
				break;
			case 2:
				ptError.setGeneralError();
				retVal = PTUtility.getSystemData().getResourceString("java0282", ee.getAccentReturn());
				break;
			default:
				ptError.setGeneralError();
				retVal = PTUtility.getSystemData().getResourceString("java0284") + " " + PTUtility.getSystemData().getResourceString("java0282", ee.getAccentReturn());
				break;
		}
		return retVal;
	}
	
	/**
	 * Sets problem_number on the form, serializes it, runs CSapi_cr_transition or its _dynamic_sec
	 * variant and returns java0287 with the trimmed reply when return_message is true, java0177
	 * otherwise. Every failure is thrown as ModifyException.
	 */
	public String updateCrstatus(UserInfo userInfo, String problem_number, FormData require_attrs, boolean return_message) throws ModifyException {
		StringProvider sp = PTUtility.getStringProvider();
		
		// An empty number is logged and trips the assert only when assertions are enabled;
		// otherwise execution goes on with the empty value.
		if (StringUtils.valueIsEmty(problem_number)) {
			log.error("Problem number not supplied during transition");
			assert (false) : "Problem number not supplied during transition";
		}
		require_attrs.addAttribute(new FormAttribute("problem_number", problem_number, true));
		
		AccentEnvelope accentcmd = new AccentEnvelope();
		if (!(CrProcessSecurity.SetData(accentcmd, require_attrs, true, ptError))) {
			throw new ModifyException(sp.getResourceString("java0270"));
		}
		
		if (PTUtility.getSystemData().isProjectSecurityEnabled()) {
			PrivilegeProvider privilegeProvider = ServiceLocator.privilegeProvider();
			List globalPrivileges = privilegeProvider.getAUsersGlobalPrivileges(userInfo.getUser(), userInfo.getDatabase());
			List userAssignedProjects = privilegeProvider.getUsersAssignedProjects(userInfo.getUser());

			accentcmd.setAccentArguments(new RFC_Argument [] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(userInfo.getReadSecurityValue()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					new Acc_String(accentcmd.getAccentInput()),
					new AccAssignedProjectArr(userAssignedProjects),
					new Acc_StringArray((String [])globalPrivileges.toArray(new String [globalPrivileges.size()]))
				});
			accentcmd.setAccentModule("cs_cmds");
			accentcmd.setAccentFunction("CSapi_cr_transition_dynamic_sec");
		}
		else
		{
			accentcmd.setAccentArguments(new RFC_Argument [] {
					new Acc_String(userInfo.getUser()),
					new Acc_String(userInfo.getReadSecurityValue()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					new Acc_String(accentcmd.getAccentInput())
				});
			accentcmd.setAccentModule("cs_cmds");
			accentcmd.setAccentFunction("CSapi_cr_transition");
		}
		
		try {
			PTCommandExecute(userInfo.getToken(), accentcmd);

		} catch (CcmApiException e) {
			throw new ModifyException(sp.getResourceString("java0288",  e.getMessage()), e);
		}
		
		switch (accentcmd.getAccentCode()) {
		
		case AccentEnvelope.SUCCESS:
			return (return_message ? 
					sp.getResourceString("java0287", accentcmd.getAccentReturn().trim())
					: sp.getResourceString("java0177"));
					
		// Codes 1 and 2 are failures here, unlike in ccmSubmitProblem where 2 counts as success.
		case 1:
		case 2:
			throw new ModifyException(sp.getResourceString("java0288",  accentcmd.getAccentReturn()));
			
		default:
			throw new ModifyException(sp.getResourceString("java0289") + " " + 
					sp.getResourceString("java0282", accentcmd.getAccentReturn()));
		}
		
		
	}


    /**
     * Adds the _SKIP_ACCENT_TRELATIONS marker, checks the task is writable when group security is
     * active, then runs CSapi_task_transition. Returns java0177 on success, a java0288 message for
     * codes 1 and 2, and java0291 plus that text otherwise; a denied write or security failure
     * returns null with no message.
     */
    public String ccmTransitionTask(String dsn, FormData NVList)
    {
        String          ret = null;

        NVList.addAttribute(new FormAttribute("_SKIP_ACCENT_TRELATIONS"));

        try
        {
            GroupSecurity oSecApi =
                new GroupSecurity(dsn, 1);
            // The write check reports to a new PTError, so its details never reach this instance's
            // ptError.
            if (oSecApi.isSecurityActiveForUser())
            {
                // Check task, does it fail?
                if (!(oSecApi.isTaskWritable(
                    NVList.getAttribute("task_number").getValue(),
                    new PTError())))
                {
                    return ret;
                }
            }
        }
        catch (CcmApiException e)
        {
            return ret;
        }

        AccentEnvelope ae =
            PTUtility.getTaskProcessSecurity().convertFormDataToAccentEnvelope(NVList);

        UserInfo ui;
        try
        {
            CcmApi ccc = new CcmApi();
            ui = ccc.GetActiveUserInfo(dsn);
            ae.setAccentArguments(new RFC_Argument[]{new Acc_String(ui.getUser()),
                                    new Acc_String(getProjectSecurityModeString()),
                                    new Acc_Integer((PTUtility.getDebug() ? 1 : 0)),
                                    new Acc_String(ae.getAccentInput())});
            ae.setAccentModule("cs_cmds");
            ae.setAccentFunction("CSapi_task_transition");
            PTCommandExecute(dsn, ae);
        }
        catch (CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return null;
        }
        catch(Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }

        switch (ae.getAccentCode())
        {
            case AccentEnvelope.SUCCESS:
                ret = PTUtility.getSystemData().getResourceString("java0177");
                break;
            case ( 1 ):
                ptError.setGeneralError();
                ret = PTUtility.getSystemData().getResourceString("java0288", ae.getAccentReturn());
                break;
            case ( 2 ):
                ptError.setGeneralError();
                ret = PTUtility.getSystemData().getResourceString("java0288", ae.getAccentReturn());
                break;
            default:
                ptError.setGeneralError();
                ret = PTUtility.getSystemData().getResourceString("java0291") + " "
                    + PTUtility.getSystemData().getResourceString("java0288", ae.getAccentReturn());
        }
        return ret;
    }


    /**
     * @param strValues list of attributes to retrieve and fill in the returned FormData
     */
    public FormData getCrAttributesCheckAclReadWrite(UserInfo ui, String crNumber, List<String> strValues, CrProcess prc)
        throws AclModifyException
    {
        // Fetches the CR with its ACL attributes, then throws IdException when it is not readable
        // and AclModifyException when it is not writable.
        GroupSecurity oSecApi = new GroupSecurity(ui, 0);
        FormData dAttributes = getCrAndAclAttributes(ui, crNumber, strValues, oSecApi, prc);
        
        if (!oSecApi.isObjectReadable(dAttributes))
            throw new IdException(PTUtility.getStringProvider().getResourceString("changeRequestXNotFound", crNumber)); 
        if (!oSecApi.isObjectWritable(dAttributes))
            throw new AclModifyException(PTUtility.getStringProvider().getResourceString("aclPreventedWriteCrX", crNumber)); 
        return dAttributes; 
    }

    public FormData getCrAttributesCheckAclWrite(UserInfo ui, String crNumber, List<String> strValues, CrProcess prc)
        throws AclModifyException
    {
        // Write-only variant; an unreadable but writable CR is returned.
        GroupSecurity oSecApi = new GroupSecurity(ui, 0);
        FormData dAttributes = getCrAndAclAttributes(ui, crNumber, strValues, oSecApi, prc);
        if (!oSecApi.isObjectWritable(dAttributes))
            throw new AclModifyException(PTUtility.getStringProvider().getResourceString("aclPreventedWriteCrX", crNumber)); 
        return dAttributes; 
    }

    public FormData getCrAttributesCheckAclRead(UserInfo ui, String crNumber, List<String> strValues, CrProcess prc)
    {
        // Read-only variant; no write check is made.
        GroupSecurity oSecApi = new GroupSecurity(ui, 0);
        FormData dAttributes = getCrAndAclAttributes(ui, crNumber, strValues, oSecApi, prc);
        if (!oSecApi.isObjectReadable(dAttributes))
            throw new IdException(PTUtility.getStringProvider().getResourceString("changeRequestXNotFound", crNumber)); 
        return dAttributes; 
    }

    private FormData getCrAndAclAttributes(UserInfo ui, String crNumber, List<String> strValues,
        GroupSecurity oSecApi, CrProcess prc)
    {
        // Starts from the requested names, adds every ACL attribute when group security is active,
        // and keys the lookup by problem number. cr_is_modifiable is swapped out before the fetch
        // and recomputed after it, and from_db and from_db_path are filled locally.
        FormData dAttributes = FormData.forAttributeNames(strValues, prc);
        if (oSecApi.isSecurityActiveForUser())
        {
            Iterator<String> aclAttributes = oSecApi.getAclAttributes().iterator();
            while (aclAttributes.hasNext())
            {
                String aclAttribute = aclAttributes.next();
                try 
                {
                    // An ACL attribute unknown to the process is only logged and is still
                    // requested.
                    prc.getAttributeDef(aclAttribute);
                }
                catch (UnknownPartException e)
                {
                    log.warn("unknown attribute in ACL: " + e.getMessage());
                }
                dAttributes.addAttribute(new FormAttribute(aclAttribute));
            }
        }
        dAttributes.addAttribute(new FormAttribute("problem_number", crNumber, true));
        
        // The swap happens before ccmProblemShow so the two task association flags are fetched in
        // place of cr_is_modifiable.
        boolean isModifyable = swapIsModifiable(dAttributes);
        if (!ccmProblemShow(ui.getToken(), dAttributes, false))
        {
            if (log.isDebugEnabled())
                log.debug("Failed to lookup CR " + crNumber + ". " + ptError.getMessage());
            // A failed lookup is reported as not found, whatever the cause.
            throw new IdException(PTUtility.getStringProvider().getResourceString("changeRequestXNotFound", crNumber)); 
        }
        if (strValues.contains("from_db"))
        {
            dAttributes.addAttribute(new FormAttribute("from_db", ServiceLocator.databaseInfoProvider().getDatabase(ui.getDatabase()).getLabel(), false));
        }
        if (strValues.contains("from_db_path"))
        {
            dAttributes.addAttribute(new FormAttribute("from_db_path", ui.getDatabase(), false));
        }
        
        if (isModifyable)
            injectIsModifiable(dAttributes, oSecApi);
        return dAttributes;
    }

    /**
     * Serializes the requested attributes, fetches the CR through CSapi_get_cr_info or its
     * _dynamic_sec variant, and fills NVList in place from the reply. Returns false on any failure
     * with the reason on ptError; code 1 also stores the code itself.
     */
    public boolean ccmProblemShow(String dsn, FormData NVList, boolean data_only_flag)
    {
        boolean			ret = true;
        AccentEnvelope	ae = new AccentEnvelope();

        if (!CrProcessSecurity.SetData(ae, NVList, false, ptError))
        {
            ret = false;
            ptError.setGeneralError( PTUtility.getSystemData().getResourceString("java0295") );
            return ret;
        }

        UserInfo    userInfo;

        // The profiler brackets the remote call and, separately, the parsing below, both keyed by
        // dsn.
        Profiler.logBegin(dsn, "CSapi_get_cr_info");
        try
        {
            CcmApi ccc = new CcmApi();
            userInfo = ccc.GetActiveUserInfo(dsn);

            if (PTUtility.getSystemData().isProjectSecurityEnabled())
            {
                PrivilegeProvider provider = ServiceLocator.privilegeProvider();
                List privileges = provider.getAUsersGlobalPrivileges(userInfo.getUser(), userInfo.getDatabase());
                List projects = provider.getUsersAssignedProjects(userInfo.getUser());
                ae.setAccentArguments(new RFC_Argument[]{new Acc_String(userInfo.getUser()),
                                        new Acc_String(userInfo.getReadSecurityValue()),
                                        new Acc_String(getProjectSecurityModeString()),
                                        new Acc_Integer((PTUtility.getDebug() ? 1 : 0)),
                                        new Acc_Boolean(data_only_flag),
                                        new Acc_String(ae.getAccentInput()),
                                        new AccAssignedProjectArr(projects),
                                        new Acc_StringArray((String[])privileges.toArray(new String[privileges.size()]))});
                ae.setAccentModule("cs_cmds");
                ae.setAccentFunction("CSapi_get_cr_info_dynamic_sec");
            }
            else
            {
                ae.setAccentArguments(new RFC_Argument[]{new Acc_String(userInfo.getUser()),
                                        new Acc_String(userInfo.getReadSecurityValue()),
                                        new Acc_String(getProjectSecurityModeString()),
                                        new Acc_Integer((PTUtility.getDebug() ? 1 : 0)),
                                        new Acc_Boolean(data_only_flag),
                                        new Acc_String(ae.getAccentInput())});
                ae.setAccentModule("cs_cmds");
                ae.setAccentFunction("CSapi_get_cr_info");
            }
            PTCommandExecute(dsn, ae);
        }
        catch (CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return false;
        }
        catch(Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return false;
        }
        finally
        {
            Profiler.logEnd(dsn);
        }

        switch (ae.getAccentCode())
        {
            case AccentEnvelope.SUCCESS:
                Profiler.logBegin(dsn, "GetData");
                try
                {
                    // GetData with -1 fills NVList from the envelope; a false result is reported
                    // as java0278.
                    if (PTUtility.getCRProcessSecurity().GetData(ae, NVList, -1))
                        ret = true;
                    else
                    {
                        ret = false;
                        ptError.setGeneralError( PTUtility.getSystemData().getResourceString("java0278") );
                    }
                }
                catch (Exception e)
                {
                    ret = false;
                    ptError.setGeneralError( PTUtility.getSystemData().getResourceString("java0296") );
                }
                finally
                {
                    Profiler.logEnd(dsn);
                }
                break;
            case ( 1 ):
                ret = false;
                ptError.setGeneralError( PTUtility.getSystemData().getResourceString("java0297") );
                ptError.setErrorCode( ae.getAccentCode() );
                break;
            default:
                ret = false;
                ptError.setGeneralError( ae.getAccentReturn() );
                ptError.appendMessage( PTUtility.getSystemData().getResourceString("java0298") );
        }

        return ret;
    }


    /**
     * Same fill pattern as ccmProblemShow for CSapi_get_cr_trans_info, adding the transition name
     * and project before the serialized input; it has no project security variant and no
     * profiling.
     */
    public boolean ccmCRTransitionShow(String dsn, FormData NVList, String trans_name,
                                       String project, boolean data_only_flag)
    {
        boolean			ret = true;
        AccentEnvelope	ae = new AccentEnvelope();

        if (!CrProcessSecurity.SetData(ae, NVList, false, ptError))
        {
            ret = false;
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0295"));
            return ret;
        }

        UserInfo    userInfo;
        try
        {
            CcmApi ccc = new CcmApi();
            userInfo = ccc.GetActiveUserInfo(dsn);
            ae.setAccentArguments(new RFC_Argument[]{new Acc_String(userInfo.getUser()),
                                    new Acc_String(userInfo.getReadSecurityValue()),
                                    new Acc_String(getProjectSecurityModeString()),
                                    new Acc_Integer((PTUtility.getDebug() ? 1 : 0)),
                                    new Acc_Boolean(data_only_flag),
                                    new Acc_String(trans_name),
                                    new Acc_String(project),
                                    new Acc_String(ae.getAccentInput())});
            ae.setAccentModule("cs_cmds");
            ae.setAccentFunction("CSapi_get_cr_trans_info");
            PTCommandExecute(dsn, ae);
        }
        catch (CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return false;
        }
        catch(Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return false;
        }

        switch (ae.getAccentCode())
        {
            case AccentEnvelope.SUCCESS:
                try
                {
                    if (PTUtility.getCRProcessSecurity().GetData(ae, NVList, -1))
                        ret = true;
                    else
                    {
                        ret = false;
                        ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0278"));
                    }
                }
                catch (Exception e)
                {
                    ret = false;
                    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0296"));
                }
                break;
            case ( 1 ):
                ret = false;
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0297"));
                ptError.setErrorCode( ae.getAccentCode() );
                break;
            default:
                ret = false;
                ptError.setGeneralError( ae.getAccentReturn() );
                ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0298"));
        }

        return ret;
    }


    /**
     * Same pattern for CSapi_get_cr_copy_info, passing project, target database and user ahead of
     * the input.
     */
    public boolean ccmCRCopyShow(String dsn, String user, FormData NVList, String project, String database)
    {
        boolean			ret = true;
        AccentEnvelope	ae = new AccentEnvelope();

        if (!CrProcessSecurity.SetData(ae, NVList, false, ptError))
        {
            ret = false;
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0295"));
            return ret;
        }

        UserInfo    userInfo;
        try
        {
            CcmApi ccc = new CcmApi();
            userInfo = ccc.GetActiveUserInfo(dsn);

            ae.setAccentArguments(new RFC_Argument[]{new Acc_String(userInfo.getUser()),
                                    new Acc_String(userInfo.getReadSecurityValue()),
                                    new Acc_String(getProjectSecurityModeString()),
                                    new Acc_Integer((PTUtility.getDebug() ? 1 : 0)),
                                    new Acc_String(project),
                                    new Acc_String(database),
                                    new Acc_String(user),
                                    new Acc_String(ae.getAccentInput())});
            ae.setAccentModule("cs_cmds");
            ae.setAccentFunction("CSapi_get_cr_copy_info");
            PTCommandExecute(dsn, ae);
        }
        catch (CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return false;
        }
        catch(Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return false;
        }

        switch (ae.getAccentCode())
        {
            case AccentEnvelope.SUCCESS:
                try
                {
                    if (PTUtility.getCRProcessSecurity().GetData(ae, NVList, -1))
                        ret = true;
                    else
                    {
                        ret = false;
                        ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0278"));
                    }
                }
                catch (Exception e)
                {
                    ret = false;
                    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0296"));
                }
                break;
            case ( 1 ):
                ret = false;
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0297"));
                ptError.setErrorCode( ae.getAccentCode() );
                break;
            default:
                ret = false;
                ptError.setGeneralError( ae.getAccentReturn() );
                ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0298"));
        }

        return ret;
    }

    /**
     * Use the method of the same name that expects a UserInfo instead if possible
     * @deprecated
     */
    @Deprecated
    public boolean ccmObjectShow(String dsn, FormData NVList)
    {
        // Resolves the user from dsn and delegates; a lookup failure returns false with the
        // exception text on ptError.
        UserInfo    userInfo;
        try
        {
            CcmApi ccc = new CcmApi();
            userInfo = ccc.GetActiveUserInfo(dsn);
        }
        catch (CcmApiException e)
        {
        	ptError.setGeneralError(e.getMessage());
        	return false;
        }
		return ccmObjectShow(userInfo, NVList);
    }

    /**
     * @deprecated get rid of this, invoke all NVApi methods with sessions
     */
    @Deprecated
    public boolean ccmObjectShow(UserInfo userInfo, FormData NVList)
    {
        // Fills NVList from CSapi_get_object_info for a single object via GetData. Returns true
        // only on a successful parse; a parse exception falls through to the shared false return
        // with java0302.
        AccentEnvelope ae = PTUtility.getObjectProcessSecurity().convertFormDataToAccentEnvelope(NVList);
        try
        {
            ae.setAccentArguments(new RFC_Argument[]{new Acc_String(userInfo.getUser()),
                                    new Acc_String(getProjectSecurityModeString()),
                                    new Acc_Integer((PTUtility.getDebug() ? 1 : 0)),
                                    new Acc_String(ae.getAccentInput())});
            ae.setAccentModule("cs_cmds");
            ae.setAccentFunction("CSapi_get_object_info");
            PTCommandExecute(userInfo, ae);
        }
        catch (CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return false;
        }
        catch(Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return false;
        }

        switch (ae.getAccentCode())
        {
            case AccentEnvelope.SUCCESS:
                try
                {
                    if (PTUtility.getObjectProcessSecurity().GetData(ae, NVList, -1))
                        return true;
                    else
                    {
                        ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0278"));
                        return false;
                    }
                }
                catch (Exception e)
                {
                    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0302"));
                }
                break;
            case ( 1 ):
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0300"));
                ptError.setErrorCode( ae.getAccentCode() );
                break;
            default:
                ptError.setGeneralError( ae.getAccentReturn() );
                ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0301"));
        }
        return false;
    }

    public boolean ccmObjectShowBulk(String dsn, FormData NVList)
    {
        // Same as ccmObjectShow but parses with GetObjects, filling NVList with the returned
        // objects, which findCrids reads as items.
        AccentEnvelope ae = PTUtility.getObjectProcessSecurity().convertFormDataToAccentEnvelope(NVList);
        UserInfo    userInfo;

        try
        {
            CcmApi ccc = new CcmApi();
            userInfo = ccc.GetActiveUserInfo(dsn);

            ae.setAccentArguments(new RFC_Argument[]{new Acc_String(userInfo.getUser()),
                                    new Acc_String(getProjectSecurityModeString()),
                                    new Acc_Integer((PTUtility.getDebug() ? 1 : 0)),
                                    new Acc_String(ae.getAccentInput())});
            ae.setAccentModule("cs_cmds");
            ae.setAccentFunction("CSapi_get_object_info");
            PTCommandExecute(dsn, ae);
        }
        catch (CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return false;
        }
        catch(Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return false;
        }

        switch (ae.getAccentCode())
        {
            case AccentEnvelope.SUCCESS:
                try
                {
                    if (PTUtility.getObjectProcessSecurity().GetObjects(ae, NVList, -1))
                        return true;
                    else
                    {
                        ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0278"));
                        return false;
                    }
                }
                catch (Exception e)
                {
                    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0302"));
                }
                break;
            case ( 1 ):
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0300"));
                ptError.setErrorCode( ae.getAccentCode() );
                break;
            default:
                ptError.setGeneralError( ae.getAccentReturn() );
                ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0301"));
        }
        return false;
    }


    public boolean ccmSetSystemInfo(Object target, FormData NVList)
    {
        // target may be a database name String or a CmSession; anything else fails the cast and
        // returns false with java0239. Runs as %CS_ADMIN% and returns true only on SUCCESS.
        AccentEnvelope ae = PTUtility.getObjectProcessSecurity().convertFormDataToAccentEnvelope(NVList);
        try
        {
            ae.setAccentArguments(new RFC_Argument[]{new Acc_String("%CS_ADMIN%"),
                                    new Acc_String(getProjectSecurityModeString()),
                                    new Acc_Integer((PTUtility.getDebug() ? 1 : 0)),
                                    new Acc_String(ae.getAccentInput())});
            ae.setAccentModule("cs_cmds");
            ae.setAccentFunction("CSapi_set_system_info");
            if (target instanceof String)
                PTCommandExecute((String)target, ae);
            else
                PTCommandExecute((CmSession)target, ae);
        }
        catch (CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return false;
        }
        catch(Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return false;
        }

        switch (ae.getAccentCode())
        {
            case AccentEnvelope.SUCCESS:
                return true;
            case ( 1 ):
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0307"));
                break;
            default:
                ptError.setGeneralError( ae.getAccentReturn() );
                ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0308"));
        }
        return false;
    }


    public boolean ccmGetSystemInfo(String dsn, FormData NVList) {
    	// Passes -1 as the version.
    	return ccmGetSystemInfo(dsn, NVList, -1);
    }
    
    public boolean ccmGetSystemInfo(String dsn, FormData NVList, int version)
    {
        // Runs CSapi_get_system_info as the database's active user with the given version, filling
        // NVList on success; code 1 returns false without any message.
        AccentEnvelope ae = PTUtility.getObjectProcessSecurity().convertFormDataToAccentEnvelope(NVList);
        UserInfo    userInfo;

        try
        {
            CcmApi ccc = new CcmApi();
            userInfo = ccc.GetActiveUserInfo(dsn);

            ae.setAccentArguments(new RFC_Argument[]{new Acc_String(userInfo.getUser()),
                    new Acc_String(getProjectSecurityModeString()),
                    new Acc_Integer((PTUtility.getDebug() ? 1 : 0)),
                    new Acc_String(ae.getAccentInput()),
                    new Acc_Integer(version)
                    });
            ae.setAccentModule("cs_cmds");
            ae.setAccentFunction("CSapi_get_system_info");
            PTCommandExecute(dsn, ae);
        }
        catch (CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return false;
        }
        catch(Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return false;
        }

        switch (ae.getAccentCode())
        {
            case AccentEnvelope.SUCCESS:
                try
                {
                    if (PTUtility.getObjectProcessSecurity().GetData(ae, NVList, -1))
                        return true;
                    else
                    {
                        ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0278"));
                        return false;
                    }
                }
                catch (Exception e)
                {
                    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0305"));
                }
                break;
            case ( 1 ):
                break;
            default:
                ptError.setGeneralError( ae.getAccentReturn() );
        }
        return false;
    }

    public boolean ccmGetSystemInfo(CmSession session, FormData NVList) {
    	// Passes -1 as the info type.
    	return ccmGetSystemInfo(session, NVList, -1);
    }


	/**
	 * retreive system information from the CM server
	 * @param session - session to run the command on
	 * @param formData - structure to hold data; filled from the envelope
	 *     with GetData(envelope, formData, -1).
	 * @param infotype - the type of information to retreive from CM
	 * @return - true if successful.  False if not
	 */
	public boolean ccmGetSystemInfo(CmSession session, FormData formData,
			int infotype) {
		// Runs as %CS_ADMIN% on the given session with infotype last. Code 1 returns false with no
		// ptError message; other failures record the server text.
		boolean status = true;
		AccentEnvelope envelope = PTUtility.getObjectProcessSecurity()
				.convertFormDataToAccentEnvelope(formData);
		try {
			envelope.setAccentArguments(new RFC_Argument[] {
					new Acc_String("%CS_ADMIN%"),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					new Acc_String(envelope.getAccentInput()),
					new Acc_Integer(infotype) });
			envelope.setAccentModule("cs_cmds");
			envelope.setAccentFunction("CSapi_get_system_info");

			PTCommandExecute(session, envelope);
		} catch (CcmApiException e) {
			ptError.setGeneralError(e.getMessage());
			return false;
		} catch (Exception e) {
			log.warn(e.getMessage());
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return false;
		}

		switch (envelope.getAccentCode()) {
		case AccentEnvelope.SUCCESS:
			try {
				status = PTUtility.getObjectProcessSecurity().GetData(envelope,
						formData, -1);
				if (!status) {
					ptError.setGeneralError(PTUtility.getSystemData()
							.getResourceString("java0278"));
				}
			} catch (Exception e) // Catch all exceptions here!
			{
				status = false;
				ptError.setGeneralError(PTUtility.getSystemData()
						.getResourceString("java0305"));
			}
			break;
		case 1: // Execution failed. Return will contain information about
			// error
			status = false;
			break;
		default:
			ptError.setGeneralError(envelope.getAccentReturn());
			status = false;
			break;
		}

		return status;
	}

	/**
	 * Process an email submission on the server
	 * 
	 * @param email - database name the submission is processed on
	 * @return - the processed server reply, or an error message
	 */
	public String ccmProcessEmail(String email) {
		// The email argument selects the database and user; only the user, mode and debug flag are
		// sent to CSapi_process_email_submission.
		AccentEnvelope envelope = new AccentEnvelope();
		String out = null;
		try {
			UserInfo uI = new CcmApi()
					.GetActiveUserInfo(email);

			envelope.setAccentArguments(new RFC_Argument[] {
					new Acc_String(uI.getUser()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0) });
			envelope.setAccentModule("cs_cmds");
			envelope.setAccentFunction("CSapi_process_email_submission");
			PTCommandExecute(email, envelope);

		} catch (CcmApiException e) {
			ptError.setGeneralError(e.getMessage());
			return null;
		} catch (Exception e) {
			log.warn(e.getMessage());
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return null;
		}
		switch (envelope.getAccentCode()) {
		case AccentEnvelope.SUCCESS:
			// Replies of three characters or fewer count as empty: success then shows java0309,
			// and code 1 shows java0310 alone. "OK" is replaced, "Done." is shown.
			if (envelope.getAccentReturn().length() > 3) {
				out = PTUtility.createValidHtmlString(envelope.getAccentReturn());
			} else {
				out = PTUtility.getSystemData().getResourceString("java0309");
			}
			break;
		case 1:
			// error
			out = PTUtility.getSystemData().getResourceString("java0310");
			ptError.setGeneralError();

			if (envelope.getAccentReturn().length() > 3) {
				out = out + " "
						+ PTUtility.createValidHtmlString(envelope.getAccentReturn());
			}
			break;
		default:
			out = PTUtility.getSystemData().getResourceString("java0311");
			ptError.setGeneralError(envelope.getAccentReturn());

			// Other codes show java0311, adding the server text only in debug mode.
			if (PTUtility.getDebug()) {
				out = out + " "
						+ PTUtility.createValidHtmlString(envelope.getAccentReturn());
			}
			break;
		}
		return out;
	}

	/**
	 * Returns true if given user has specified role in current config
	 * 
	 * @param cfg - database to check the role on
	 * @param role - role to check for on current database,
	 *            ONLY ONE role acceptable
	 * @return true if the user has the role
	 */
	public boolean ccmUserHasRole(UserInfo uI, String cfg, String role) {
		// check first to make sure the db is live
		if (isDatabaseDown(cfg)) {
			// A down database returns false before any activation is attempted.
			return false;
		}

		// Activation comes before the privilege lookup; its failure is logged and recorded.
		try {
			activateUser(uI.getUser(), cfg, null, uI.getRole());
		} catch (CcmApiException cae) {
			log.info("Failed to start '" + uI.getUser()
					+ "' as an active user on database '"
					+ cfg + "': " + cae.getMessage());
			ptError.setGeneralError(cae.getMessage());
			return false;
		}
		//return true if role matches
		return ServiceLocator.privilegeProvider().getAUsersGlobalPrivileges(uI.getUser(), cfg)
				.contains(role);
	}

	/**
	 * Checks across multiple configs to see if user has specified role.
	 * 
	 * @param role - role user would need to have
	 */
	public boolean ccmUserHasRoleAcrossDbs(String usr, String role) {
		// True only if the user holds role on every local database that is up; down databases and
		// null names are skipped, so with none up the answer is true. An activation failure
		// returns false at once.
		UserInfo uI = null;
		try {
			uI = GetUserInfo(usr);
		} catch (CcmApiException ce) {
			ptError.setGeneralError(ce.getMessage());
			return false;
		}

		for (String dbRegName : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames()) {
			if (dbRegName != null) {
				// check first to make sure the db is live
				if (isDatabaseDown(dbRegName)) {
					continue;
				}

				try {
					activateUser(uI.getUser(), dbRegName, null, uI.getRole());
				} catch (CcmApiException cae) {
					ptError.setGeneralError(cae.getMessage());
					return false;
				}

				if (!ServiceLocator.privilegeProvider().getAUsersGlobalPrivileges(uI.getUser(), dbRegName)
						.contains(role)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
     * Returns the roles that specified user has for current config.
     * @param uI - ChgIF User Information.  Include connect info.
     * @param usr - user name to return roles.
     * @return - roles string, or null on failure.
     */
    public String ccmGetAUsersRoles(UserInfo uI, String usr) {
        // Asks CSapi_get_a_users_roles for usr's roles using the session of uI; returns the raw
        // return text on success and null otherwise, without setting ptError for a failure code.
        String strOut = null;
        AccentEnvelope request = new AccentEnvelope();
        try {
            /**
             * Input: user:STRING
             * security_mode:STRING
             * debug_flag:INTEGER
             * Output:String
             */
            request.setAccentArguments(
                new RFC_Argument[] {
                    new Acc_String(usr),
                    new Acc_String(getProjectSecurityModeString()),
                    new Acc_Integer(PTUtility.getDebug() ? 1 : 0)
                }
            );
            request.setAccentModule("cs_cmds");
            request.setAccentFunction("CSapi_get_a_users_roles");

            // Execute the function
            PTCommandExecute(uI, request);
        }
        catch (Exception e) {
            log.warn("Failed to retreive CM roles for user '" + usr + "'");
            log.warn(e.getMessage());
            ptError.setGeneralError(e.getMessage());
            return null;
        }

        // Parse envelope's return
        switch (request.getAccentCode()) {
            case AccentEnvelope.SUCCESS:                 // Function executed successfully
                strOut = request.getAccentReturn();
                break;
            default:
                if(PTUtility.getDebug()){
                log.info("Failed to retreive cm roles for user: " + usr);
                }
        }
        return strOut;
    }

	/**
	 * Issue the CSapi_init_session command.
	 * 
	 * @param sesh - IN - database to initialize.
	 * @return true if successful
	 */
	public boolean ccmInitializeSession(CmSession sesh) {
		AccentEnvelope request = new AccentEnvelope();
		// Sends %CS_ADMIN% and a string table of date format, base URL, process id and name, plus
		// the ptcli.cfg contents when present, to CSapi_init_session. A missing process leaves id
		// and name empty.
		String activeProcessId = "";
		String activeprocessname = "";
		try {
			CrProcess crProc = ServiceLocator.processService().getProcess();
			activeProcessId = crProc.getProcessId();
			activeprocessname = crProc.getProcessName();
		} catch (ProcessException ee) {
			// do nothing
		}
		try {
			// new URL(...) rejects a malformed base URL, which lands in the generic catch as
			// java0239.
			List<Acc_TableEntry<Acc_String, Acc_String>> entries = newAccTableEntries(
				"CCM_DATETIME_FMT", PTUtility.getSystemData().GetAccentFormat(),
				"CHANGE_URL", new URL(PTUtility.getBaseUrl()).toExternalForm(),
				"PROCESS_ID", activeProcessId,
				"PROCESS_NAME", activeprocessname);
			
			// send through the ptcli file contents, if the file exists
			String ptcliFileContents = readPtcli();
			if( ptcliFileContents != null ) {
				entries.add(newAccTableEntry("PTCLI_CFG", ptcliFileContents));
			}

			AccStrStrTable requestTable = new AccStrStrTable();
			requestTable.setContents(entries);
			request.setAccentArguments(new RFC_Argument[] {
					new Acc_String("%CS_ADMIN%"),
					requestTable });
			request.setAccentModule("cs_cmds");
			request.setAccentFunction("CSapi_init_session");
			PTCommandExecute(sesh, request);
		} catch (CcmApiException ce) {
			ptError.setGeneralError(ce.getMessage());
			return false;
		} catch (Exception e) {
			log.warn(e.getMessage());
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return false;
		}
		switch (request.getAccentCode()) {
		case AccentEnvelope.SUCCESS:
			log.info("Initialized session");
			return true;
		// A failure code is only logged; ptError is untouched.
		default:
			log.info("Failed to initialize session");
			return false;
		}
	}

	/**
	 * get the contents of the ptcli.cfg file in the wsconfig directory
	 * UTF-8 encoded, no conversion; just read it in as a string.
	 * @return file contents as string, or null if missing or unreadable
	 */
	private String readPtcli() {
		// Reads wsconfig/ptcli.cfg as UTF-8, trims each line, drops lines starting with '#', and
		// joins the rest with newlines: "  a=1 ", "# c", "b=2" give "a=1\nb=2\n". Returns null if
		// the file is missing or unreadable.
		File wsconfig = new File(PTUtility.getWsconfigDir());
		File ptcliFile = new File(wsconfig, "ptcli.cfg");
		if(!ptcliFile.exists()) {
			return null;
		}
		
		StringBuilder contents = new StringBuilder(1024);
		try {
			List<String> lines = FileUtils.readLines(ptcliFile, "UTF-8");
			for(String line : lines) {
				line = line.trim();
				// leave out the comments
				if(line.startsWith("#")) {
					continue;
				}
				contents.append(line).append("\n");
			}
			return contents.toString();
		} catch (IOException e) {
			log.error("Could not read 'ptcli.cfg' file. This must be located in your Change run area to properly start new sessions.");
			return null;
		}
		
	}

	private static Acc_TableEntry<Acc_String, Acc_String> newAccTableEntry(String k, String v) {
		// Wraps a key and a value as one string-to-string table entry.
		return new Acc_TableEntry<Acc_String, Acc_String>(new Acc_String(k), new Acc_String(v));
	}
	
	private static List<Acc_TableEntry<Acc_String, Acc_String>> newAccTableEntries(String... keyValues) {
		// Takes alternating keys and values; an odd count trips the assert when assertions are on,
		// and otherwise throws ArrayIndexOutOfBoundsException on the last key.
		assert keyValues.length % 2 == 0;
		// The list must stay mutable because callers append the PTCLI_CFG entry.
		List<Acc_TableEntry<Acc_String, Acc_String>> entries = Generic.arrayList();
		for(int i=0; i<keyValues.length; i+=2) {
			entries.add(newAccTableEntry(keyValues[i], keyValues[i+1]));
		}
		return entries;
	}
	
	/**
	 * Issue the CSapi_initialize_data_with_env command.
	 * 
	 * @param sesh - IN - database to initialize.
	 * @param s_flag - flag passed to the command
	 * @return true if successful
	 */
	public boolean ccmReinitializeSessions(CmSession sesh, int s_flag) {
		// Sends s_flag and a table holding only the PTCLI_CFG entry, or an empty table when
		// ptcli.cfg is absent, to CSapi_initialize_data_with_env; true only on SUCCESS.
		AccentEnvelope request = new AccentEnvelope();
		try {
			List<Acc_TableEntry<Acc_String, Acc_String>> entries = newAccTableEntries();
			String ptcliFileContents = readPtcli();
			if( ptcliFileContents != null ) {
				entries.add(newAccTableEntry("PTCLI_CFG", ptcliFileContents));
			}
			
			AccStrStrTable entryTable = new AccStrStrTable();
			entryTable.setContents(entries);
			
			request.setAccentArguments(new RFC_Argument[] {
					new Acc_String("%CS_ADMIN%"),
					new Acc_Integer(s_flag),
					entryTable
					});
			request.setAccentModule("cs_cmds");
			request.setAccentFunction("CSapi_initialize_data_with_env");
			PTCommandExecute(sesh, request);
		} catch (CcmApiException ce) {
			ptError.setGeneralError(ce.getMessage());
			return false;
		} catch (Exception e) {
			log.warn(e.getMessage());
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return false;
		}
		switch (request.getAccentCode()) {
		case AccentEnvelope.SUCCESS: return true;
		default: return false;
		}
	}

	/**
	 * Issue the CSapi_ping_session command.
	 * 
	 * @return the return value of the ping command
	 * @throws CcmApiException
	 *             if the ping fails for any reason
	 */
	public String pingCmSession(CmSession sesh, String nm)
			throws CcmApiException {
		// Returns the ping reply text without checking the code; any failure becomes
		// CcmApiException with "Session is inactive" and the cause dropped.
		AccentEnvelope request = new AccentEnvelope();
		try {
			request.setAccentArguments(new RFC_Argument[] { new Acc_String(nm),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0) });
			request.setAccentModule("cs_cmds");
			request.setAccentFunction("CSapi_ping_session");
			PTCommandExecute(sesh, request);
			return request.getAccentReturn();
		} catch (CcmApiException ce) {
			throw new CcmApiException("Session is inactive");
		} catch (Exception e) {
			throw new CcmApiException("Session is inactive");
		}
	}

	/**
	 * Returns true if given volume contains a problem with given problemId.
	 * 
	 * @param chgCtsDbName_IN -
	 *            database name to check for problem
	 * @return true if the problem exists
	 */
	public boolean ccmProblemExists(String chgCtsDbName_IN, String problemId_IN) {
		// Asks CSapi_exists about cr('<id>') under the user's read security; id "42" sends
		// cr('42'). Codes 1 and 4 also store the code on ptError.
		AccentEnvelope request = new AccentEnvelope();

		if (problemId_IN == null || problemId_IN.length() == 0) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0320"));
			return false;
		}

		try {
			UserInfo uI = new CcmApi()
					.GetActiveUserInfo(chgCtsDbName_IN);

			request.setAccentArguments(new RFC_Argument[] {
					new Acc_String(uI.getUser()),
					new Acc_String(uI.getReadSecurityValue()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					new Acc_String("cr('" + problemId_IN + "')"),
					new Acc_String(request.getAccentInput()) });
			request.setAccentModule("cs_cmds");
			request.setAccentFunction("CSapi_exists");
			PTCommandExecute(chgCtsDbName_IN, request);
		} catch (CcmApiException e) {
			ptError.setGeneralError(e.getMessage());
			return false;
		} catch (Exception e) {
			log.warn(e.getMessage());
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return false;
		}
		switch (request.getAccentCode()) {
		case 1:
			// problem does not exist
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0321"));
			ptError.setErrorCode(request.getAccentCode());
			return false;
		case 3:
			// problem exists
			return true;
		case 4:
			// problem not accessible
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0322"));
			ptError.setErrorCode(request.getAccentCode());
			return false;
		default:
			ptError.setGeneralError(request.getAccentReturn());
			ptError.appendMessage(PTUtility.getSystemData().getResourceString(
					"java0323"));
			return false;
		}

	}

	/**
	 * Delete the specified problem report from the CM database.
	 * 
	 * @param chgCtsDbName_IN - database to delete the problem from
	 * @return true if successful delete, else false
	 */
	public boolean ccmProblemDelete(String chgCtsDbName_IN, String problemId_IN) {
		String ccmCvidId = "";

		if (problemId_IN == null || problemId_IN.length() == 0) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0324"));
			return false;
		}
		// get the CCM ID for this problem
		ccmCvidId = ccmGetCRAttributeValue(chgCtsDbName_IN, problemId_IN,
				"cvid");

		// The cvid lookup above may return null; Integer.parseInt(null) throws
		// NumberFormatException, which the success path ignores.
		AccentEnvelope request = new AccentEnvelope();
		try {
			UserInfo uI = new CcmApi()
					.GetActiveUserInfo(chgCtsDbName_IN);

			// Empty branches mean permitted; process admins pass even without project security.
			// Others get false with no message.
			if (uI.isCrProcessAdmin()) {
				// do nothing
			} else if (!PTUtility.getSystemData().isProjectSecurityEnabled()) {
				return false;
			} else if (CrProcessSecurity.isProjectAdmin(
					chgCtsDbName_IN, uI.getUser(), problemId_IN)) {
				// do nothing, continue with delete
			} else {
				return false;
			}

			request.setAccentArguments(new RFC_Argument[] {
					new Acc_String(uI.getUser()),
					new Acc_String(uI.getReadSecurityValue()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					new Acc_String(problemId_IN), new Acc_Boolean(false) });
			request.setAccentModule("cs_cmds");
			request.setAccentFunction("CSapi_cr_delete");
			PTCommandExecute(chgCtsDbName_IN, request);
		} catch (CcmApiException e) {
			ptError.setGeneralError(e.getMessage());
			return false;
		} catch (Exception e) {
			log.warn(e.getMessage());
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return false;
		}
		switch (request.getAccentCode()) {
		case AccentEnvelope.SUCCESS:
			// On success a sync event is recorded before the delete event is fired.
			saveSyncEvent(problemId_IN);

			// fire event so OR can pick it up.
			try {
				ServiceLocator.orEvents().fireDeleteEvent(Integer.parseInt(ccmCvidId));
			} catch (NumberFormatException nfe) {
				// do nothing, cvid is not numeric
			}

			return true;
		default:
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0325"));
			return false;
		}
	}

	/**
	 * Returns true if given volume contains a task with given taskId.
	 * 
	 * @param chgCtsDbName_IN -
	 *            database name to check for task
	 * @return true if the task exists
	 */
	public boolean ccmTaskExists(String chgCtsDbName_IN, String ccmTaskId_IN) {
		// Read-secured users are refused with java0328 before any call. Otherwise it asks
		// CSapi_nosec_exists about task('<id>'), with the same code meanings as ccmProblemExists.
		AccentEnvelope request = new AccentEnvelope();
		if (ccmTaskId_IN == null || ccmTaskId_IN.length() == 0) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0326"));
			return false;
		}
		try {
			UserInfo uI = new CcmApi()
					.GetActiveUserInfo(chgCtsDbName_IN);
			if (PTUtility.getCRProcessSecurity()
					.getProcessReadSecurityAttribute().length() > 0
					&& uI.getReadSecurityValue().length() > 0) {
				ptError.setGeneralError(PTUtility.getSystemData()
						.getResourceString("java0328"));
				return false;
			}

			request.setAccentArguments(new RFC_Argument[] {
					new Acc_String(uI.getUser()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					new Acc_String("task('" + ccmTaskId_IN + "')"),
					new Acc_String(request.getAccentInput()) });
			request.setAccentModule("cs_cmds");
			request.setAccentFunction("CSapi_nosec_exists");
			PTCommandExecute(chgCtsDbName_IN, request);
		} catch (CcmApiException e) {
			ptError.setGeneralError(e.getMessage());
			return false;
		} catch (Exception e) {
			log.warn(e.getMessage());
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return false;
		}
		switch (request.getAccentCode()) {
		case 1:
			// task does not exist
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0327"));
			ptError.setErrorCode(request.getAccentCode());
			return false;
		case 3:
			// task exists
			return true;
		case 4:
			// task not accessible
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0328"));
			ptError.setErrorCode(request.getAccentCode());
			return false;
		default:
			ptError.setGeneralError(request.getAccentReturn());
			ptError.appendMessage(PTUtility.getSystemData().getResourceString(
					"java0329"));
			return false;
		}
	}

	/**
	 * Delete the TASK (in CCM) for the given task id
	 * 
	 * @param chgCtsDbName_IN - database to delete the task from
	 * @return true if successful delete, else false
	 */
	public boolean ccmTaskDelete(String chgCtsDbName_IN, String ccmTaskId_IN) {
		// Requires isTaskWritable before sending CSapi_task_delete; a denied write returns false
		// with its details left in a separate PTError.
		if (ccmTaskId_IN == null || ccmTaskId_IN.length() == 0) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0330"));
			return false;
		}
		AccentEnvelope request = new AccentEnvelope();
		try {
			UserInfo uI = new CcmApi()
					.GetActiveUserInfo(chgCtsDbName_IN);
			GroupSecurity ts = new GroupSecurity(uI, 1);
			if (!ts.isTaskWritable(ccmTaskId_IN, new PTError())) {
				return false;
			}
			request.setAccentArguments(new RFC_Argument[] {
					new Acc_String(uI.getUser()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					new Acc_String(ccmTaskId_IN), new Acc_Boolean(false) });
			request.setAccentModule("cs_cmds");
			request.setAccentFunction("CSapi_task_delete");
			PTCommandExecute(chgCtsDbName_IN, request);
		} catch (CcmApiException e) {
			ptError.setGeneralError(e.getMessage());
			return false;
		} catch (Exception e) {
			log.warn(e.getMessage());
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return false;
		}
		switch (request.getAccentCode()) {
		case AccentEnvelope.SUCCESS:
			return true;
		default:
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0331"));
			return false;
		}
	}

	/**
	 * Checks whether an object with the given cvid exists in CCM
	 * 
	 * @param chgCtsDbName_IN - database to check for the object
	 * @param ccmTaskId_IN - Id of object to check.
	 * @return true if the object exists, else false
	 */
	public boolean ccmObjectExists(String chgCtsDbName_IN, String ccmTaskId_IN) {
		// Uses an empty relation.
		return ccmObjectExists(chgCtsDbName_IN, ccmTaskId_IN, "");
	}

	/**
	 * Checks whether an object with the given cvid exists in CCM
	 * 
	 * @param chgCtsDbName_IN - database to check for the object
	 * @param ccmTaskId_IN - Id of object to check.
	 * @param relation_IN the relation to apply to this check
	 * @return true if the object exists, else false
	 */
	public boolean ccmObjectExists(String chgCtsDbName_IN,
			String ccmTaskId_IN, String relation_IN) {
		// Refuses read-secured users when the relation has a read security value, else asks
		// CSapi_nosec_exists about cvid='<id>'; "105" sends cvid='105'. Code meanings match the
		// other exists checks.
		AccentEnvelope request = new AccentEnvelope();
		if (ccmTaskId_IN == null || ccmTaskId_IN.length() == 0) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0332"));
			return false;
		}
		if (PTUtility.getDebug()) {
			log.info("ccmObjectExists: Relation: "
					+ relation_IN + " Object: " + ccmTaskId_IN);
		}

		try {
			UserInfo uI = new CcmApi()
					.GetActiveUserInfo(chgCtsDbName_IN);
			if (PTUtility.getCRProcessSecurity()
					.getProcessReadSecurityAttribute().length() > 0
					&& uI.getReadSecurityValue().length() > 0
					&& PTUtility
							.getCRProcessSecurity()
							.getProcReadSecRelationValue(
									uI.getReadSecurityValue(),
									relation_IN).length() > 0) {
				ptError.setGeneralError(PTUtility.getSystemData()
						.getResourceString("java0334"));
				return false;
			}

			request.setAccentArguments(new RFC_Argument[] {
					new Acc_String(uI.getUser()),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
					new Acc_String("cvid='" + ccmTaskId_IN + "'"),
					new Acc_String(request.getAccentInput()) });
			request.setAccentModule("cs_cmds");
			request.setAccentFunction("CSapi_nosec_exists");
			PTCommandExecute(chgCtsDbName_IN, request);
		} catch (CcmApiException e) {
			ptError.setGeneralError(e.getMessage());
			return false;
		} catch (Exception e) {
			log.warn(e.getMessage());
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0239"));
			return false;
		}
		switch (request.getAccentCode()) {
		case 1:
			// object does not exist
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0333"));
			ptError.setErrorCode(request.getAccentCode());
			return false;
		case 3:
			// object exists
			return true;
		case 4:
			// object not accessible
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0334"));
			ptError.setErrorCode(request.getAccentCode());
			return false;
		default:
			ptError.setGeneralError(request.getAccentReturn());
			ptError.appendMessage(PTUtility.getSystemData().getResourceString(
					"java0335"));
			return false;
		}
	}



  /**
   * Ask Accent for the CR process info of a CR (or of a list of cvids) and
   * fill the given FormData with the result.
   * 
   * If no data, error
   */
  public boolean ccmGetCRProcessInfo(String db, String user, String crid, String cvid,
      String searchRootsCVID, String extraField, FormData formData) {
    // Builds one object block naming either the cvid list or the CR number, plus optional cvid,
    // user and an empty slot for extraField, and the _SKIP_ACCENT_TRELATIONS marker; then runs
    // CSapi_get_crproc_info or its _dynamic_sec variant and fills formData.
    AccentEnvelope accentEnv = new AccentEnvelope();

    // Move compver arr stuff to accent envelope
    try {
      accentEnv.writeBObjectTagLine();

      // crid is ignored whenever searchRootsCVID is non-null.
      if (searchRootsCVID != null) {
        // user is telling us we have a list of cvids to deal with
        accentEnv.setName("COMPVER_ARR");
        accentEnv.setValue(searchRootsCVID);
        accentEnv.writeLine();
      } else {
        if (crid != null) {
          accentEnv.setName("problem_number");
          accentEnv.setValue(crid);
          accentEnv.writeLine();
        }
      }

      if (cvid != null) {
        accentEnv.setName("cvid");
        accentEnv.setValue(cvid);
        accentEnv.writeLine();
      }
      if (user != null) {
        accentEnv.setName("user");
        accentEnv.setValue(user);
        accentEnv.writeLine();
      }

      if (extraField != null) {
        accentEnv.setName(extraField);
        accentEnv.setValue("");
        accentEnv.writeLine();
      }

      accentEnv.setName("_SKIP_ACCENT_TRELATIONS");
      accentEnv.setValue("");
      accentEnv.writeLine();

      accentEnv.writeEObjectTagLine();

    } catch (Exception e) {
      ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0336"));
      return false;
    }

    UserInfo usrObj;
    try {
      // get info from server
      usrObj = new CcmApi().GetActiveUserInfo(db);

      if (PTUtility.getSystemData().isProjectSecurityEnabled()) {
        PrivilegeProvider privilegeProvider = ServiceLocator.privilegeProvider();
        List<String> globalPrivileges = privilegeProvider.getAUsersGlobalPrivileges(usrObj.getUser(),
            usrObj.getDatabase());
        List assignedProjects = privilegeProvider.getUsersAssignedProjects(usrObj.getUser());

        accentEnv.setAccentArguments(new RFC_Argument[] {
            new Acc_String(usrObj.getUser()), new Acc_String(usrObj.getReadSecurityValue()),
            new Acc_String(getProjectSecurityModeString()),
            new Acc_Integer(PTUtility.getDebug() ? 1 : 0), new Acc_String(accentEnv.getAccentInput()),
            new AccAssignedProjectArr(assignedProjects),
            new Acc_StringArray(globalPrivileges.toArray(new String[globalPrivileges.size()])) });
        accentEnv.setAccentModule("cs_cmds");
        accentEnv.setAccentFunction("CSapi_get_crproc_info_dynamic_sec");
      } else {
        accentEnv.setAccentArguments(new RFC_Argument[] {
            new Acc_String(usrObj.getUser()),
            new Acc_String(usrObj.getReadSecurityValue()),
            new Acc_String(getProjectSecurityModeString()),
            new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
            new Acc_String(accentEnv.getAccentInput())
        });
        accentEnv.setAccentModule("cs_cmds");
        accentEnv.setAccentFunction("CSapi_get_crproc_info");
      }
      // run cs command
      PTCommandExecute(db, accentEnv);

    } catch (CcmApiException e) {
      ptError.setGeneralError(e.getMessage());
      return false;
    } catch (Exception e) {
      log.warn(e.getMessage());
      ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
      return false;
    }

    // check for authentication error and if it worked at all
    switch (accentEnv.getAccentCode()) {
      // Code 1 returns false without any ptError message.
      case 1: // Authentication error

        return false;

      case AccentEnvelope.SUCCESS: // it worked
        try {
          if (PTUtility.getObjectProcessSecurity().GetData(accentEnv, formData, -1)) {
            return true;
          } else {
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0278"));
            return false;
          }

        } catch (Exception e) {
          ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0305"));
          return false;
        }
      default:
        // have some other error, so return error
        ptError.setGeneralError(accentEnv.getAccentReturn());
        return false;

    }
  }

  /**
   * Fetches problem_number for every cvid in the list via ccmObjectShowBulk and returns them in
   * the form's item order. The boolean result of the fetch is ignored; the list comes from
   * whatever items the form holds.
   */
  public List<String> findCrids(UserInfo usrObj, String searchRootsCVID) {
    FormData form = new FormData();
    form.addAttribute(new FormAttribute("COMPVER_ARR", searchRootsCVID, true));
    form.addAttribute(new FormAttribute("problem_number"));
    form.addAttribute(new FormAttribute("cvid"));
    ccmObjectShowBulk(usrObj.getToken(), form);

    List<String> crids = new ArrayList<String>();
    for (Enumeration<FormItem> items = form.enumValues(); items.hasMoreElements();) {
      crids.add(items.nextElement().getAttribute("problem_number").getValue());
    }
    return crids;
  }

  /**
   * Deletes every span from an occurrence of open through the end of the next following close,
   * searching from the start each time; it stops at the first open with no close after it.
   * "x<A>1</A>y<A>2</A>" with open "<A>" and close "</A>" becomes "xy".
   */
  private void removeAllTagSets(final StringBuilder str, final String open, final String close) {

    final int startingPos = str.indexOf(open);
    if (startingPos < 0) {
      return;
    }
    final int endingPos = str.indexOf(close, startingPos);
    if (endingPos < 0) {
      return;
    }
    final int terminatingSize = close.length();
    int _startingPos = startingPos;
    int _endingPos = endingPos;
    while (_startingPos >= 0) {
      // Deleting shifts later text left, so each pass searches again from the start.
      str.delete(_startingPos, _endingPos + terminatingSize);
      _startingPos = str.indexOf(open);
      if (_startingPos >= 0) {
        _endingPos = str.indexOf(close, _startingPos);
        // no closing tag left for this opening tag
        if (_endingPos < 0) {
          return;
        }
      }
    }
  }

  /**
   * Strips the tags the server does not need from the cr process xml.
   * If the xml cannot be loaded, only the carriage returns are removed.
   */
  private String convert(String xml)  {
    // Loads the XML to learn the source role names, then strips a fixed list of tag blocks, and
    // the role-prefixed field blocks for each role, from a copy without carriage returns. If
    // loading fails the error is cleared and only the carriage returns are removed.
    CrProcessMgr mgr = new CrProcessMgr();
    mgr.LoadCRProcessBuffer(xml, ptError);
    if (ptError.isFatalError()) {
      log.info("Failed to optimize cr process xml content.");
      ptError.ClearError();
      return removeCarriageReturns(xml);
    }
    Node[] nodes = mgr.getSourceRoles(mgr.getDocument());
    StringBuilder sb = new StringBuilder(removeCarriageReturns(xml));

    // Patterns are literal text: these include the preceding newline and tab, others the following
    // newline, so a block laid out differently is left in place.
    removeAllTagSets(sb, "\n\t<CRPROC_ID>", "</CRPROC_ID>");

    removeAllTagSets(sb, "\n\t<CCM_ROLES>", "</CCM_ROLES>");

    removeAllTagSets(sb, "\n\t<VERSION>", "</VERSION>");

    removeAllTagSets(sb, "\n\t<PACKAGE_TEMPLATE>", "</PACKAGE_TEMPLATE>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT>", "</COMPLETE_REPORT>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_NAME>", "</COMPLETE_REPORT_NAME>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_QUERY>", "</COMPLETE_REPORT_QUERY>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_FORMAT>", "</COMPLETE_REPORT_FORMAT>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_DESC>", "</COMPLETE_REPORT_DESC>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_ATTRS>", "</COMPLETE_REPORT_ATTRS>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_SORT_ORDER>", "</COMPLETE_REPORT_SORT_ORDER>");

    removeAllTagSets(sb, "\n\t<MERGE_LOG_VIEW>", "</MERGE_LOG_VIEW>");

    removeAllTagSets(sb, "\n\t<MERGE_LOG>", "</MERGE_LOG>");

    removeAllTagSets(sb, "\n\t<INTEGRATION_ROLE>", "</INTEGRATION_ROLE>");

    removeAllTagSets(sb, "\n\t<INTEGRATION_ACTIVE>", "</INTEGRATION_ACTIVE>");

    removeAllTagSets(sb, "<WEB_ROLES>", "</WEB_ROLES>" + "\n");

    removeAllTagSets(sb, "<CUSTOM_WEB_TYPES>",
        "</CUSTOM_WEB_TYPES>" + "\n");

    removeAllTagSets(sb, "<CR_PROCESS_REQ_FIELD>",
        "</CR_PROCESS_REQ_FIELD>" + "\n");

    removeAllTagSets(sb, "<CR_PROCESS_OPT_FIELD>",
        "</CR_PROCESS_OPT_FIELD>" + "\n");

    removeAllTagSets(sb, "<CR_PROCESS_READ_ONLY_FIELD>",
        "</CR_PROCESS_READ_ONLY_FIELD>" + "\n");

    // <!-- for CMs / Integration Admins, look also at:
    // <ROLE-NAME>_CR_PROCESS_REQ_FIELD -->
    // <!-- for CMs / Integration Admins, look also at:
    // <ROLE-NAME>_CR_PROCESS_OPT_FIELD -->
    // <!-- for CMs / Integration Admins, look also at:
    // <ROLE-NAME>_CR_PROCESS_READ_ONLY_FIELD -->
    // for roles
    for (Node node : nodes) {
      // For a role named DEV this removes <DEV_CR_PROCESS_REQ_FIELD>...</DEV_CR_PROCESS_REQ_FIELD>
      // plus its newline, and the OPT and READ_ONLY forms.
      String name = mgr.getNodeAttribute(node, "NAME", "ROLE");
      removeAllTagSets(sb, "<" + name
          + "_CR_PROCESS_REQ_FIELD" + ">",
          "</" + name + "_CR_PROCESS_REQ_FIELD"
              + ">" + "\n");
      removeAllTagSets(sb, "<" + name
          + "_CR_PROCESS_OPT_FIELD" + ">",
          "</" + name + "_CR_PROCESS_OPT_FIELD"
              + ">" + "\n");
      removeAllTagSets(sb, "<" + name
          + "_CR_PROCESS_READ_ONLY_FIELD" + ">",
          "</" + name + "_CR_PROCESS_READ_ONLY_FIELD"
              + ">" + "\n");
    }

    removeAllTagSets(sb, "<LIFE_CYCLE_SOURCE_ATTRS>",
        "</LIFE_CYCLE_SOURCE_ATTRS>" + "\n");

    removeAllTagSets(sb, "<LIFE_CYCLE_REQ_FIELD>",
        "</LIFE_CYCLE_REQ_FIELD>" + "\n");

    removeAllTagSets(sb, "<LIFE_CYCLE_OPT_FIELD>",
        "</LIFE_CYCLE_OPT_FIELD>" + "\n");

    removeAllTagSets(sb, "<LIFE_CYCLE_READ_ONLY_FIELD>",
        "</LIFE_CYCLE_READ_ONLY_FIELD>" + "\n");

    for (Node node : nodes) {
      // Same per-role removal for the LIFE_CYCLE field blocks.
      String name = mgr.getNodeAttribute(node, "NAME", "ROLE");
      removeAllTagSets(sb, "<" + name
          + "_LIFE_CYCLE_REQ_FIELD" + ">",
          "</" + name + "_LIFE_CYCLE_REQ_FIELD"
              + ">" + "\n");
      removeAllTagSets(sb, "<" + name
          + "_LIFE_CYCLE_OPT_FIELD" + ">",
          "</" + name + "_LIFE_CYCLE_OPT_FIELD"
              + ">" + "\n");
      removeAllTagSets(sb, "<" + name
          + "_LIFE_CYCLE_READ_ONLY_FIELD" + ">",
          "</" + name + "_LIFE_CYCLE_READ_ONLY_FIELD"
              + ">" + "\n");

    }

    removeAllTagSets(sb, "<REQ_FIELD>", "</REQ_FIELD>" + "\n");

    removeAllTagSets(sb, "<OPT_FIELD>", "</OPT_FIELD>" + "\n");

    removeAllTagSets(sb, "<READ_ONLY_FIELD>",
        "</READ_ONLY_FIELD>" + "\n");

    for (Node node : nodes) {
      // Same per-role removal for the plain REQ, OPT and READ_ONLY field blocks.
      String name = mgr.getNodeAttribute(node, "NAME", "ROLE");
      removeAllTagSets(sb, "<" + name
          + "_REQ_FIELD" + ">",
          "</" + name + "_REQ_FIELD"
              + ">" + "\n");
      removeAllTagSets(sb, "<" + name
          + "_OPT_FIELD" + ">",
          "</" + name + "_OPT_FIELD"
              + ">" + "\n");
      removeAllTagSets(sb, "<" + name
          + "_READ_ONLY_FIELD" + ">",
          "</" + name + "_READ_ONLY_FIELD"
              + ">" + "\n");
    }

    removeAllTagSets(sb, "\n\t<PRE_TRIGGER>", "</PRE_TRIGGER>");

    removeAllTagSets(sb, "\n\t<POST_TRIGGER>", "</POST_TRIGGER>");

    removeAllTagSets(sb, "\n\t<POST_MODIFY_ONLY_TRIGGER>", "</POST_MODIFY_ONLY_TRIGGER>");

    removeAllTagSets(sb, "\n\t<POST_GENERAL_TRIGGER>", "</POST_GENERAL_TRIGGER>");

    removeAllTagSets(sb,
        "\n\t<POST_MODIFY_ONLY_GENERAL_TRIGGER>",
        "</POST_MODIFY_ONLY_GENERAL_TRIGGER>");

    removeAllTagSets(sb, "\n\t<IMAGE_FILE>", "</IMAGE_FILE>");

    removeAllTagSets(sb, "\n\t<DESCRIPTION>", "</DESCRIPTION>");

    removeAllTagSets(sb, "\n\t<LABEL>", "</LABEL>");

    removeAllTagSets(sb, "\n\t<META_STATE>", "</META_STATE>");

    removeAllTagSets(sb, "\n\t<REQUIRE_DIALOG>", "</REQUIRE_DIALOG>");

    removeAllTagSets(sb, "\n\t<VALID_SUBMIT>", "</VALID_SUBMIT>");

    removeAllTagSets(sb, "\n\t<BASE_SHOW>", "</BASE_SHOW>");

    removeAllTagSets(sb, "\n\t<BASE_SUBMIT>", "</BASE_SUBMIT>");

    removeAllTagSets(sb, "\n\t<BASE_COPY>", "</BASE_COPY>");

    removeAllTagSets(sb, "\n\t<BASE_TRANSITION>", "</BASE_TRANSITION>");

    removeAllTagSets(sb, "\n\t<BASE_QUERY>", "</BASE_QUERY>");

    removeAllTagSets(sb, "\n\t<HDR_BGCOLOR>", "</HDR_BGCOLOR>");

    removeAllTagSets(sb, "\n\t<HDR_TXTCOLOR>", "</HDR_TXTCOLOR>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_LFC>", "</COMPLETE_REPORT_LFC>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_NAME_LFC>", "</COMPLETE_REPORT_NAME_LFC>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_QUERY_LFC>", "</COMPLETE_REPORT_QUERY_LFC>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_FORMAT_LFC>", "</COMPLETE_REPORT_FORMAT_LFC>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_DESC_LFC>", "</COMPLETE_REPORT_DESC_LFC>");

    removeAllTagSets(sb, "\n\t<COMPLETE_REPORT_ATTRS_LFC>", "</COMPLETE_REPORT_ATTRS_LFC>");

    removeAllTagSets(sb,
        "\n\t<COMPLETE_REPORT_SORT_ORDER_LFC>",
        "</COMPLETE_REPORT_SORT_ORDER_LFC>");

    removeAllTagSets(sb, "\n\t<ALIAS>", "</ALIAS>");

    removeAllTagSets(sb, "\n\t<TRIGGER_ATTRIBUTE>", "</TRIGGER_ATTRIBUTE>");

    removeAllTagSets(sb, "\n\t<QUERY_ATTRIBUTE>", "</QUERY_ATTRIBUTE>");

    removeAllTagSets(sb, "\n\t<REPORT_ATTRIBUTE>", "</REPORT_ATTRIBUTE>");

    removeAllTagSets(sb, "\n\t<USER_PREF_ATTRIBUTE>", "</USER_PREF_ATTRIBUTE>");

    removeAllTagSets(sb, "\n\t<DEPENDENT_ATTRS>", "</DEPENDENT_ATTRS>");

    removeAllTagSets(sb, "\n\t<LISTBOX_VALUES>",
        "</LISTBOX_VALUES>");
    removeAllTagSets(sb, "\n\t<LISTBOX_LABELS>",
        "</LISTBOX_LABELS>");
    // all done! return new cr_proc text
    return sb.toString();
  }

  //remove all carriage returns (CR) from input text and return resultant string 
  private String removeCarriageReturns(String txt) {
    // Drops every '\r', so "a\r\nb" becomes "a\nb"; the newline-based tag patterns in convert rely
    // on this.
    char CR = '\r'; //carriage return char
    StringBuilder nocr_sb = new StringBuilder();
    for (int i = 0; i < txt.length(); i++) {
      //allow non-CR chars to get appended to the result string builder   
      if (txt.charAt(i) != CR) {
        nocr_sb.append(txt.charAt(i));
      }
    }
    return nocr_sb.toString();
  }

  /*
  * | Modify CR process information
  */
  public String ccmSetCRProcess(CmSession session, String crProcess) {
    // Runs the process XML through convert before sending it to CSapi_set_crproc as %CS_ADMIN%;
    // returns the reply on success and null otherwise, and records the code on ptError whenever
    // the call completes.
    AccentEnvelope accentEnv = new AccentEnvelope();
    try {
      String legacyCr = convert(crProcess);
      accentEnv.setAccentArguments(new RFC_Argument[] {
          new Acc_String("%CS_ADMIN%"),
          new Acc_String(getProjectSecurityModeString()),
          new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
          new Acc_String(legacyCr)
      });
      accentEnv.setAccentModule("cs_cmds");
      accentEnv.setAccentFunction("CSapi_set_crproc");
      PTCommandExecute(session, accentEnv);
    } catch (CcmApiException e) {
      ptError.setGeneralError(e.getMessage());
      return null;
    } catch (Exception e) {
      log.warn(e.getMessage());
      ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
      return null;
    }
    ptError.setErrorCode(accentEnv.getAccentCode());
    switch (accentEnv.getAccentCode()) {
      case AccentEnvelope.SUCCESS:
        return accentEnv.getAccentReturn();
      default:
        ptError.setGeneralError(accentEnv.getAccentReturn());
        ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0278"));
        ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0305"));
        return null;
    }
  }

  /**
   * Activates the database admin for db and runs CSapi_mail_fix through the admin's handle with db
   * and the event name; the reply text is returned for every code, with ptError marking failures.
   * Transport failures return null.
   */
  public String ccmMailFix(String db, String eventName) {
    AccentEnvelope accentEnv = new AccentEnvelope();
    try {
      String adminDb = new CcmApi().activateDatabaseAdmin(db);
      UserInfo usrObj = new CcmApi().GetActiveUserInfo(adminDb);

      accentEnv.setAccentArguments(new RFC_Argument[] {
          new Acc_String(usrObj.getUser()),
          new Acc_String(getProjectSecurityModeString()),
          new Acc_Integer(PTUtility.getDebug() ? 1 : 0),
          new Acc_String(db),
          new Acc_String(eventName)
      });
      accentEnv.setAccentModule("cs_cmds");
      accentEnv.setAccentFunction("CSapi_mail_fix");

      PTCommandExecute(adminDb, accentEnv);
    } catch (CcmApiException e) {
      ptError.setGeneralError(e.getMessage());
      return null;
    } catch (Exception e) {
      log.warn(e.getMessage());
      ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
      return null;
    }

    ptError.setErrorCode(accentEnv.getAccentCode());
    switch (accentEnv.getAccentCode()) {
      case AccentEnvelope.SUCCESS:
        return accentEnv.getAccentReturn();
      case 1:
        ptError.setGeneralError(accentEnv.getAccentReturn());
        return accentEnv.getAccentReturn();
      default:
        // have some other error, so return error
        ptError.setGeneralError(accentEnv.getAccentReturn());
        return accentEnv.getAccentReturn();

    }
  }

  /**
   * @return true if the attribute is present and its value is "true" (ignoring case).
   */
  private static boolean isTrue(FormAttribute attr) {
	if (attr == null) {
		return false;
	} else {
		// "TRUE" counts; "yes" does not.
		return "true".equalsIgnoreCase(attr.getValue());
	}
  }

  /**
   * replace cr_is_modifiable with cr_can_associate_task/cr_can_disassociate_task
   * @return true if cr_is_modifiable was replaced with
   * cr_can_associate_task/cr_can_disassociate_task. false if not.
   */
  public static boolean swapIsModifiable(FormData formData) {
    // removeAttribute returns the removed attribute, so null means the form never asked for
    // cr_is_modifiable and nothing is added.
    FormAttribute modifiableAttr = formData.removeAttribute("cr_is_modifiable");
    if (modifiableAttr == null) {
      return false;
    } else {
      formData.addAttribute(new FormAttribute("cr_can_associate_task"));
      formData.addAttribute(new FormAttribute("cr_can_disassociate_task"));
      return true;
    }
  }

  /**
   * consult formdata attributes to figure whether this thing should be flagged as
   * modifiable. must be able to associate AND de-associate tasks to make this thing
   * modifiable.
   */
  public static void injectIsModifiable(final FormData formData, final GroupSecurity groupSecurity) {
    // Both flags must read true; with group security active, a failed group write check lets the
    // object's own writable flag decide. The attribute is added even when the answer is false.
    boolean isModifiable = isTrue(formData.getAttribute("cr_can_associate_task")) && isTrue(formData.getAttribute("cr_can_disassociate_task"));
    if (isModifiable && groupSecurity.isSecurityActiveForUser()) {
      ScriptingObject so = GroupSecurity.convertSingleFormDataToScriptingObject(formData);
      if (!groupSecurity.areObjectsWritable(Collections.singletonList(so))) {
        isModifiable = so.isWritable();
      }
    }
    formData.addAttribute(new FormAttribute("cr_is_modifiable", String.valueOf(isModifiable), true));
  }

  /**
   * consult formdata attributes to figure whether each item should be flagged as
   * modifiable. must be able to associate AND de-associate tasks to make an item
   * modifiable.
   */
  public static void injectIsModifiableMany(final FormData formData, final GroupSecurity groupSecurity) {
    // Works on a snapshot list of the items and sets cr_is_modifiable on each item rather than on
    // the form.
    List<FormItem> formItems = Collections.list(formData.enumValues());
    for ( FormItem formItem : formItems ) {
      boolean isModifiable = isTrue(formItem.getAttribute("cr_can_associate_task")) && isTrue(formItem.getAttribute("cr_can_disassociate_task"));
      if (isModifiable && groupSecurity.isSecurityActiveForUser()) {
        ScriptingObject so = GroupSecurity.convertFormItemToScriptingObject(formItem);
        if (!groupSecurity.areObjectsWritable(Collections.singletonList(so))) {
          isModifiable = so.isWritable();
        }
      }
      formItem.addAttribute(new FormAttribute("cr_is_modifiable", String.valueOf(isModifiable), true));
    }
  }

}
