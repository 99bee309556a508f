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

/**
 * Class ChangeAPI reduces the calls of the cs_cmds change commands to single
 * method calls. Errors are reported through the held PTError.
 */
public class ChangeApi extends CcmApi
{
	
	/**
	 * Shared error sink. Most failures write a message here. Only the set and clear methods below
	 * call ClearError, and only when the server answers with code 0.
	 */
	private PTError ptError;
    
    public PTError getPtError() {
		return ptError;
	}

	private static final Logger log = Logger.getLogger(ChangeApi.class);
    private static final String CR_IS_MODIFIABLE = "cr_is_modifiable";
	/**
	 * Module for every call in this class except ccmReinitializeDatabase, which targets "uidflts".
	 */
	private static final String accentModuleName = "cs_cmds";
	    
    public ChangeApi(CmSessionTable sessionTable, CcmHostList hostList, PTError ptError) {
        super(sessionTable, hostList);
        this.ptError = ptError;
        // The check runs after the superclass constructor and the assignment, so a null PTError
        // still fails construction. Every method below writes to ptError without a null check and
        // relies on this.
        if (ptError == null) throw new NullPointerException("null PTError");
    }

    public ChangeApi(PTError ptError) {
        // The host list is taken from the same session table that is passed to the superclass.
        this(PTUtility.getSessionTable(), PTUtility.getSessionTable().getHostList(), ptError);
    }

    public ChangeApi(CcmHostList hostList, PTError ptError) {
        this(PTUtility.getSessionTable(), hostList, ptError);
    }

    
    /**
     * Any exception, checked or not, reaches callers as a CcmApiException.
     */
    public void ccmReinitializeDatabase(final CmSession session) throws CcmApiException {
        try {
            PTCommandExecute(session, new RFC_Argument[] {new Acc_String("cm_utp_control"), new Acc_String("Reinitialize Security")}, "uidflts", "Uidf_cp_op");
        } catch (Exception e) {
            throw new CcmApiException(e);
        }
    }
    
    public void addAdminNotes(final UserInfo userInfo, final String text, final Acc_StringArray keysArray, final Acc_StringArray valuesArray) throws IOException {
    	PrivilegeProvider privilegeProvider = ServiceLocator.privilegeProvider();
    	
        List aUsersGlobalPrivileges = privilegeProvider.getAUsersGlobalPrivileges(userInfo.getUser(), userInfo.getDatabase());
        List usersAssignedProjects = privilegeProvider.getUsersAssignedProjects(userInfo.getUser());
        AccAssignedProjectArr accAssignedProjectArr = new AccAssignedProjectArr(usersAssignedProjects); 
        // Arguments are positional and must stay in this order. The call runs as %CS_ADMIN%, and
        // the user's global privileges and assigned projects travel with it.
        String ret = ((Acc_String)executeCommand(userInfo, accentModuleName, "CSapi_add_admin_notes", 
        		new RFC_Argument[]{
        				new Acc_String("%CS_ADMIN%"), 
        				new Acc_String(getProjectSecurityModeString()), 
        				new Acc_String(text), 
        				keysArray, valuesArray, 
        				accAssignedProjectArr, 
        				new Acc_StringArray((String[])aUsersGlobalPrivileges.toArray(new String[aUsersGlobalPrivileges.size()]))	
        			}, Acc_String.getRfcType())).getValue();
        // The server reports failure through a non-empty return string, which becomes the
        // IOException message. saveSyncEvent runs only when that string is empty.
        if (!StringUtils.valueIsEmty(ret)) throw new IOException(ret);
        saveSyncEvent(text);
    }

	public JApiCSQuery ccmCVQuery(String database, String queryString) throws CcmApiException {
		// The active user is resolved through a separate CcmApi instance, not through this one.
		UserInfo userInfo = new CcmApi().GetActiveUserInfo(database);
		return ccmCVQuery(userInfo, queryString);
	}
	
	public JApiCSQuery ccmCVQuery(UserInfo userInfo, String queryString) throws CcmApiException 
	{
		String accentUser   = userInfo.getUser();
		String module = null;
		try {
			module = accentModuleName;
			String function = "CSapi_cvquery";
			// The debug flag travels as 1 or 0 because the argument is an integer.
			RFC_Argument accentArguments[]={
					new Acc_String(accentUser),
					new Acc_String(getProjectSecurityModeString()),
					new Acc_Integer(PTUtility.getDebug() ? 1: 0),
					new Acc_String(queryString)};

			// Both exception kinds set the same resource-string error. A SessionException is
			// wrapped so callers only have to handle CcmApiException.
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

	public JApiCSQuery ccmCRCVQuery(LongRequest longRequest, String queryString) throws CcmApiException 
	{
		// Defaults the target database to the request owner's database.
		return ccmCRCVQuery(longRequest, longRequest.getOwner().getDatabase(), queryString);
	}
	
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
	
	public JApiCSQuery ccmTaskCVQuery(LongRequest longRequest, String queryString) throws CcmApiException 
	{
		return ccmTaskCVQuery(longRequest, longRequest.getOwner().getDatabase(), queryString);
	}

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

			
			// Unlike ccmObjectGet, failures here are rethrown after setting the general error.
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
		
			GroupSecurity groupSecurity = new GroupSecurity(userInfo, 2);
		    // For short cuts 
			if (! groupSecurity.isSecurityActiveForUser())
		    	return cv; 
		    
		    // get security values for cv
		    FormData cvFormData = PTUtility.getObjectProcessSecurity().getGroupSecurityAttributes();
		    cvFormData.addAttribute(new FormAttribute("cvid", Integer.toString(cv.getCvid()), false));
		    
		    // A failed show call is treated as unreadable and yields null, not an exception.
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
	 * Returns "project_security" when project security is enabled, otherwise an empty string.
	 * Every call in this class sends it right after the user argument.
	 */
	public static String getProjectSecurityModeString()
	{
	    return PTUtility.getSystemData().isProjectSecurityEnabled()?"project_security":"";
	}
	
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
	
	    // Code 0 clears any earlier error. Any other code both records and throws the server's
	    // return text.
	    switch (accentEnvelope.getAccentCode()) {
		case 0:
			ptError.ClearError();
			return;
	
		default:
		    String errorMessage = accentEnvelope.getAccentReturn();
			ptError.setGeneralError(errorMessage);
			throw new CcmApiException(errorMessage);

		}	
	}
	
	public CentralRemoteDatabaseInfo getCentralRemoteDatabaseInfo(final CmSession session) throws IOException
	{
		AccentEnvelope accentEnvelope = new AccentEnvelope();
		RFC_Argument[] accentArguments = new RFC_Argument[]{
				new Acc_String("%CS_ADMIN%"), 
				new Acc_String(getProjectSecurityModeString()), 
				new Acc_Integer(PTUtility.getDebug() ? 1: 0)
				};
		accentEnvelope.setAccentFunction("");
		// Runs as %CS_ADMIN% on the given session rather than as the active user.
		return (CentralRemoteDatabaseInfo) executeCommand(session, accentModuleName, "CSapi_get_central_remote_info", 
				accentArguments, CentralRemoteDatabaseInfo.RFC_TYPE);
	}
	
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
	
	    // Code 0 clears any earlier error. Any other code records the server text and throws it.
	    switch (accentEnvelope.getAccentCode()) {
		case 0:
			ptError.ClearError();
			return;
	
		default:
		    String errorMessage = accentEnvelope.getAccentReturn();
			ptError.setGeneralError(errorMessage);
			throw new CcmApiException(errorMessage);

		}	
	}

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
	
		// Same code handling as setPtAppInfo: 0 clears, anything else records and throws.
		switch (accentEnvelope.getAccentCode()) {
		case 0:
			ptError.ClearError();
			return;
	
		default:
			String errorMessage = accentEnvelope.getAccentReturn();
			ptError.setGeneralError(errorMessage);
			throw new CcmApiException(errorMessage);

		}	
	}
	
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
	
		// Same code handling as setPtAppInfo: 0 clears, anything else records and throws.
		switch (accentEnvelope.getAccentCode()) {
		case 0:
			ptError.ClearError();
			return;
	
		default:
			String errorMessage = accentEnvelope.getAccentReturn();
			ptError.setGeneralError(errorMessage);
			throw new CcmApiException(errorMessage);

		}	
	}
	
	public String ccmObjectDelete(String databaseName, String objectName, String kind, String category, String goal)	{
	    String retVal = null;
		AccentEnvelope accentEnvelope = new AccentEnvelope();
		CV cv = null;
		try {

			UserInfo userInfo = new CcmApi().GetActiveUserInfo(databaseName);
			GroupSecurity groupSecurity = new GroupSecurity(userInfo, 2);
			
			if (groupSecurity.isSecurityActiveForUser()) {
				// Look up the cv as database admin, then check the user's write access on it
				cv = new ChangeApi(ptError).ccmObjectGet(new CcmApi().activateDatabaseAdmin(userInfo.getDatabase()), objectName, kind, category, goal);
				// A null cv gives the same "Failed to delete cv" text as missing write access. The
				// cv is looked up as database admin, but the delete below runs as the user. The
				// lookup shares this ptError, so a failed lookup also leaves the general error
				// set.
				if (cv == null || !groupSecurity.isObjectWritable(Integer.toString(cv.getCvid()), ptError))
					return  "Failed to delete cv";
			}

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
	
	    // Return convention shared by the delete, get and attribute methods. Null means an
	    // exception was caught. Codes 0 and 1 return the server text and leave ptError alone. Any
	    // other code returns the text too, but also sets ptError to the raw text, so callers must
	    // check ptError and not just test for null.
	    switch (accentEnvelope.getAccentCode()) {
		case 0:
		    // The return text is passed through createValidHtmlString, while ptError, in the
		    // default case, receives the unconverted text.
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
	
	public String ccmCVDelete(String databaseName, String cvId)	{
	    String retVal = null;
		AccentEnvelope accentEnvelope = new AccentEnvelope();
		CV cv = null;
		try {

			UserInfo userInfo = new CcmApi().GetActiveUserInfo(databaseName);
			GroupSecurity groupSecurity = new GroupSecurity(userInfo, 2);
			
			// Unlike ccmObjectDelete, the write check runs here whether or not security is active
			// for the user.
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
	
	    switch (accentEnvelope.getAccentCode()) {
		case 0:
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
		case 0:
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
	
	public String ccmObjectCreateAttrs(String databaseName, CV[] cvArray, String[] nameArray, String[] typeArray, String[] valueArray)	{
	    String retVal = null;
		AccentEnvelope accentEnvelope = new AccentEnvelope();
		CV cv = null;
		try {

			UserInfo userInfo = new CcmApi().GetActiveUserInfo(databaseName);
			// Each array is wrapped and sent in this order. Nothing here compares their lengths.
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
		case 0:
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
	
}
