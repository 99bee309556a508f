/*
 * Runs administrative and user-profile actions for the servlet: each action method reads named
 * values from RequestParameters, checks the session token, changes stored state (ACL files,
 * sections of pt.cfg, per-user or shared configuration entries, saved-report files, database and
 * host settings) and renders a status page through LoadStatusSuccessTemplate or
 * LoadStatusErrorTemplate. Failures travel back in the shared PTError, usually as an appended
 * localized message plus a general error, and the action then returns null. Shared configuration
 * edits pass a null token to GetCfg and SetCfg and run between acquireSharedWriteLock and
 * releaseSharedWriteLock, with the release in a finally block. With admin auditing on, ACL,
 * database and ghost CR attribute changes are also written as AuditLogger records.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.ListboxMgr;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.acl.AclParser;
import com.torlavex.cs.acl.AclWebExtractor;
import com.torlavex.cs.acl.AclWriter;
import com.torlavex.cs.acl.Rule;
import com.torlavex.cs.audit.AuditConstants;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.RelationProperties;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.config.ServerUtils;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.errors.Errors;
import com.torlavex.cs.errors.HostError;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.internal.services.ServiceUtils;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.TdsApplicationRegistryEntry;
import com.torlavex.cs.process.CrProcessMgr;
import com.torlavex.cs.process.CrProcessTemplates;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.report.NameException;
import com.torlavex.cs.report.ResultsMetadataAccessor;
import com.torlavex.cs.report.builder.ReportMgr;
import com.torlavex.cs.scripting.Attribute;
import com.torlavex.cs.session.CcmHost;
import com.torlavex.cs.session.CcmStart;
import com.torlavex.cs.session.SystemDataTransactionSettings;
import com.torlavex.cs.sync.SyncException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserMgr;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.CookieMgr;
import com.torlavex.cs.util.CsApiException;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PeriodicThread;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.wslet.TemplateParser;
import com.torlavex.cs.wslet.WsletException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings({ "unchecked", "rawtypes", "null" })
public class PTAdminActions extends ServletBase {
	
	final static Logger log = Logger.getLogger(PTAdminActions.class);
	
	private static final long serialVersionUID = 642190439874248702L;
	// Request parameter holding the CM session user name; updateCMSessionUser only acts when it
	// arrives together with generic_data.
	private static final String PARAM_CM_SESSION_USER = "cm_session_user";
	// Parameter names for database change lists sent by the transaction server page. Each value is
	// a list split with the [CONTINUUS_CFG_DELIMITER] separator, and each item carries
	// [NAME]...[/NAME] and [ALIAS]...[/ALIAS] sections.
	private static final String PARAM_ADDED_DBS = "added_databases";
	private static final String PARAM_DELETED_DBS = "deleted_databases";
	private static final String PARAM_MODIFIED_DBS = "modified_databases";
	private static final String PARAM_ENABLED_DBS = "enabled_databases";
	private static final String PARAM_DISABLED_DBS = "disabled_databases";

	// Host change lists in the same format as the database lists; the added list is read twice,
	// first for a test connection in validateTransServerConfig and then to add the hosts in
	// updateHosts.
	private static final String PARAM_ADDED_HOSTS = "added_hosts";
	private static final String PARAM_DELETED_HOSTS = "deleted_hosts";
	private static final String PARAM_MODIFIED_HOSTS = "modified_hosts";
	private static final String PARAM_ENABLED_HOSTS = "enabled_hosts";
	private static final String PARAM_DISABLED_HOSTS = "disabled_hosts";
	
	// Element names that parseSettingsFromXml looks for in preference XML: a USER_PREFERENCES root
	// holding ATTRIBUTE elements, each with NAME, VALUE, TYPE and, for list boxes, LISTBOX
	// children.
	private static final String TAG_USER_PREFERENCES = "USER_PREFERENCES";
	private static final String TAG_USER_ATTRIBUTE = "ATTRIBUTE";
	private static final String TAG_USER_NAME = "NAME";
	private static final String TAG_USER_VALUE = "VALUE";
	private static final String TAG_USER_TYPE = "TYPE";
	private static final String TAG_USER_LISTBOX = "LISTBOX";
	// The two TYPE values parseSettingsFromXml tells apart, compared ignoring case: a plain
	// name-value preference or one whose values are stored in a user list box.
	private static final String NAME_VALUE = "name-value";
	private static final String LISTBOX = "listbox";
	
    // Deletes one or more saved report files and their lock files from the user's wsfiles
    // directory. The user comes from the token, the names from XML_CONTENT, and the status page is
    // an error page if any delete returned false, otherwise a success page.
    protected String DeleteUserSavedReport(RequestParameters rp, PTError error) {
    String returnVal = null;
    Map <String, String>moreResults = new HashMap<String, String>(1);
        
        try
        {
        	// Initialize local variables.
            String templateFlag = rp.getParameter("TEMPLATE_FLAG");
            String role         = rp.getParameter("role");
            String token        = rp.getParameter("token");
            String database     = rp.getParameter("database");
            String user       = "";
            String xmlContent = rp.getParameter("XML_CONTENT");
            String ccmCallback = rp.getParameter("CCM_CALLBACK");
            
            // CCM_CALLBACK is copied into the extra results so the status template can hand it
            // back to the calling page.
            if(ccmCallback != null)
                moreResults.put("CCM_CALLBACK", rp.getParameter("CCM_CALLBACK"));
            
            // A token that does not resolve to an active user ends the action with a general error
            // and a null result, before any file is touched.
            try
            {
            	CcmApi api = new CcmApi();
            	user = api.GetActiveUserInfo(token).getUser();
            }
            catch(CcmApiException e)
            {
                error.setGeneralError(PTUtility.getSystemData().getResourceString("java0356"));
                return returnVal;                        
            }
            /******************************************************************************************************
            *   There can be a |-delimited list of report names to delete or a single report name without it       *
            *   The XML Content will need to be parsed into a Vector of Strings              *
            *******************************************************************************************************/
            boolean deleteOK = true;
            // Splitting on "|" turns "r1|r2" into two names; a value with no "|" gives a
            // one-element list.
            Vector reportNames = PTUtility.parseValues( xmlContent, "|" );
            String thisReportName = null;
            for (int i=0; i < reportNames.size(); i++)
            {
            	thisReportName = (String)reportNames.elementAt(i);
            	// Names that would point outside the user's directory are rejected
            	if ( thisReportName == null || thisReportName.length() == 0
            			|| thisReportName.indexOf('/') >= 0 || thisReportName.indexOf('\\') >= 0 || thisReportName.equals("..") )
            	{
                    // Rejected names are only logged and do not clear deleteOK, so a request made
                    // only of invalid names still ends on the success page.
                    log.info("Invalid report name for user: '" + user + "'");
            	}
            	else {
	            	try{
	            		// File(parent, child) resolves the name inside the user's directory.
	            		// File.delete returns false when the file is missing or cannot be removed,
	            		// which makes the whole request report failure; an exception here is only
	            		// logged.
	            		File deleteReport = new File(PTUtility.getWsfilesDir(user), thisReportName);
	                    if ( !deleteReport.delete() ) {
	                    	deleteOK = false;
	                        log.info("Failed to delete report: '" + thisReportName + "' for user: '" + user + "'");
	                    }
	                    deleteReport = null;
	            	}catch(Exception e1){
	            		log.info("Failed to delete report: '" + thisReportName + "' for user: '" + user + "'");
		            }
	            	try{
	            		// Each report has a companion lock file named with a "_lck" suffix, so
	            		// "r1" also removes "r1_lck". File.delete returns false for a missing
	            		// file, so a report without a lock file also sets deleteOK to false.
	            		File deleteLockFile = new File(PTUtility.getWsfilesDir(user), thisReportName + "_lck");
	                    if ( !deleteLockFile.delete() ) {
	                    	deleteOK = false;
	                        log.info("Failed to delete report: '" + thisReportName + "_lck" + "' for user: '" + user + "'");
	                    }
	                    deleteLockFile = null;
	            	}catch(Exception e1){
	            		log.info("Failed to delete report: '" + thisReportName + "_lck" + "' for user: '" + user + "'");
		            }
                }                       
            }
            
            // One failed delete anywhere in the list is enough for the error page; the files
            // already deleted stay deleted.
            if ( !deleteOK )
            {
                returnVal = LoadStatusErrorTemplate( PTUtility.getSystemData().getResourceString("java0404"), templateFlag, role, token, database, moreResults, error );
            }
            else
            {
                returnVal = LoadStatusSuccessTemplate( PTUtility.getSystemData().getResourceString("java0405"), templateFlag, role, token, moreResults, error );
            }
        }
        catch(Exception e)
        {
        	// Any unexpected exception leaves a general error and a null result, so the caller
        	// shows the error rather than a status page.
        	log.error(e);
            error.setGeneralError(PTUtility.getSystemData().getResourceString("java0406"));
            returnVal = null;
        }
        
        return returnVal;
    }
	    
    // Turns ACL checking on or off for change requests, tasks or objects. ACL_ID picks the pt.cfg
    // section written with mergeConfig and the matching in-memory setting; with auditing on, the
    // change is also written to the audit trail.
    public String enableAcl(RequestParameters rp, PTError error)
    {
    	// Get the user name
    	String token = rp.getParameter("token");
	    String aclId = rp.getParameter("ACL_ID");
    	// ENABLE true stores "ON" and false stores "OFF" between the section's start and end
    	// markers.
    	boolean codeaclenable = rp.getBooleanParameter("ENABLE");
    	String returnVal="";
    	boolean isAdminAuditEnabled = PTUtility.getSystemData().adminAuditEnabled();
    	try {
    		// The logger is always created, but it is filled and printed only when admin auditing
    		// is on, so turning auditing off skips the user lookup as well.
    		AuditLogger auditLog = new AuditLogger();
			if(isAdminAuditEnabled){
				String user="";
				CcmApi api = new CcmApi();
				user = api.GetActiveUserInfo(token).getUser();
				auditLog.setUserId(user);
				auditLog.setDate(new Date());
				auditLog.setOperation(AuditConstants.OperationType.ACL_ACTIVATION);
				auditLog.setDetails(new HashMap<>());
			}
		// Save the setting
    	boolean success = true;
		String value = (codeaclenable) ? "ON" : "OFF";
		// The three accepted ids are "ChangeRequests", "Tasks" and "Objects", matched exactly with
		// case.
		if ("ChangeRequests".equals(aclId)) {
			success = PTUtility.mergeConfig("[CR_ACL]", value, "[/CR_ACL]");
			// The in-memory setting changes even when mergeConfig reports failure, so the running
			// server can differ from pt.cfg until the next load.
			PTUtility.getSystemData().setCrAclSecuritySetting(codeaclenable);
			if(isAdminAuditEnabled){
				auditLog.getDetails().put(AuditConstants.ObjectType.CR, new Boolean(codeaclenable));
			}
		} else if ("Tasks".equals(aclId)) {
			success = PTUtility.mergeConfig("[TASK_ACL]", value, "[/TASK_ACL]");
			PTUtility.getSystemData().setTaskAclSecuritySetting(codeaclenable);
			if(isAdminAuditEnabled){
				auditLog.getDetails().put(AuditConstants.ObjectType.TASK, new Boolean(codeaclenable));
			}
		} else if ("Objects".equals(aclId)) {
			success = PTUtility.mergeConfig("[OBJECT_ACL]", value, "[/OBJECT_ACL]");
			PTUtility.getSystemData().setObjectAclSecuritySetting(codeaclenable);
			if(isAdminAuditEnabled){
				auditLog.getDetails().put(AuditConstants.ObjectType.OBJECT, new Boolean(codeaclenable));
			}
		} else {
			// An unknown id throws before AclParser is looked up; the catch below turns it into an
			// error page showing "unknown ACL ID: " plus the id.
			throw new IllegalArgumentException("unknown ACL ID: " + aclId);
		}
		// The parser is used only for its display name in the status messages.
		AclParser parser = AclParser.forId(aclId);
		
	    if (success) {
	    	String aclInfo = null;
	    	if(codeaclenable)
	    		aclInfo = PTUtility.getSystemData().getResourceString("enabledXAcl", parser.getDisplayName());
	    	else
	    		aclInfo = PTUtility.getSystemData().getResourceString("disabledXAcl", parser.getDisplayName());
	    	
	    	// The audit record is printed only after a successful save, so a failed mergeConfig
	    	// leaves no audit entry.
	    	if(isAdminAuditEnabled)
				auditLog.printAuditTrail();
	    	auditLog = null;
	    	
	    	returnVal = LoadStatusSuccessTemplate(aclInfo, "LineStatus", token, error);
	    }
	    else
	    {
	    	// The failure page names the ACL through its display name and passes null role and
	    	// database.
	    	returnVal = LoadStatusErrorTemplate(PTUtility.getSystemData().getResourceString("failedToChangeXAclStatus", parser.getDisplayName()), "LineStatus", null, token,null, error);
	    }

		} catch (Exception e) {
			// Every exception, including the unknown-id case, logs the same fixed text and shows
			// the exception message on the error page.
			log.fatal("enableAcl: Could not get the UserInfo");
			returnVal = LoadStatusErrorTemplate(e.getMessage(), "LineStatus", null, token, null, error);
		}
		return returnVal;

	}
    
    /**
     * Collect differences between old and new rules (and remember them in the given audit logger) and return true if there are any differences.
     */
    private boolean collectRules(AuditLogger auditLogger, String aclId, List<Rule> rulesNew, boolean defaultRuleNew) {
    	// Works on copies so the caller's list and the parser's list stay unchanged. Each existing
    	// rule is paired with the first equal new rule and one copy of each is dropped: existing
    	// [A, B] and new [B, C] leave deletedRules [A] and addedRules [C]. saveAcl calls this
    	// before writing the file, so getAcls still returns the old rules.
    	List<Rule> addedRules = new ArrayList<Rule>(rulesNew);
    	AclParser parser = AclParser.forId(aclId);
    	List<Rule> existingRules = parser.getAcls();
    	List<Rule> deletedRules = new ArrayList<Rule>(existingRules);    	
    	// remove(Object) uses equals and drops only the first match, so duplicate equal rules are
    	// paired one by one.
    	for (Rule rule1 : existingRules) {
			for (Rule rule2 : rulesNew) {
				if (rule1.equals(rule2)) {
					deletedRules.remove(rule1);
					addedRules.remove(rule2);
					break;
				}
			}
		}
    	/*
    	 *  Remove rules having user groups or attribute value empty
    	 */
    	List<Rule> addedClone = new ArrayList<Rule>(addedRules);
    	// The loop walks a copy because removing from addedRules while iterating over it would
    	// throw ConcurrentModificationException.
    	for (Rule rule : addedClone) {
    		if (rule.getGroups().isEmpty()){
    			addedRules.remove(rule);
    			continue;
    		}		
    		List<Attribute> listOfUpdatedAttributes = rule.getAttributes();
    		for (Attribute updatedAttribute : listOfUpdatedAttributes) {				
    			// A rule is left out of the audit record when any attribute value is blank after
    			// trimming, e.g. "  ". The filter touches only the audit lists, not the rules
    			// written to disk.
    			if (updatedAttribute.getValue().trim().length() == 0) {
    				addedRules.remove(rule);
    				break;
    			}					
    		}
    	}

    	// The result is true if any rule was removed or added, or if the default rule changed.
    	boolean isAnyChangeRequired = false;
    	if (deletedRules.size() > 0) {
    		auditLogger.getDetails().put(AuditConstants.ActionType.DELETE, deletedRules);
    		isAnyChangeRequired = true;
    	}    		    	
    	if (addedRules.size() > 0) {
    		auditLogger.getDetails().put(AuditConstants.ActionType.ADD, addedRules);
    		isAnyChangeRequired = true;
    	}
		// The default rule is recorded as the localized allow or deny text for the new setting,
		// and only when it differs from the current one.
		if(parser.isDefaultGranting()!= defaultRuleNew){
			auditLogger.setDefaultAclRule(defaultRuleNew ? PTUtility.getSystemData().getResourceString("aclAllow") : PTUtility.getSystemData().getResourceString("aclDeny"));
			isAnyChangeRequired = true;
		} 		
		return isAnyChangeRequired;
    }

    // Starts a full resync of change requests and reports the start on a status page. Only the
    // local database admin user or a user with role "Admin" may run it; anyone else gets an error
    // page.
    String resyncAll(RequestParameters rp, PTError error) {
        String token        = rp.getParameter("token");
        String templateFlag = rp.getParameter("TEMPLATE_FLAG");
        String ccmCallback = rp.getParameter("CCM_CALLBACK");
                
        // Verify user can run this action, only admins allowed
        UserInfo userInfo = ApiUtils.activateUser(token);

        // The user passes if either test holds: the name equals the database admin name from the
        // local admin service, or the role is exactly "Admin".
        if (!ServiceLocator.getLocalAdminService().getDatabaseAdmin().equals(userInfo.getUser()) && !"Admin".equals(userInfo.getRole())) {
            return LoadStatusErrorTemplate( PTUtility.getSystemData().getResourceString("onlyAdminsCanResyncErrMsg"), templateFlag, null, token, null, error );
        } 

        try {
			// A SyncException message is shown directly on the error page, with the role and
			// database taken from the active user.
			ServiceLocator.syncService().syncAll();
		} catch( SyncException e ) {
			log.info( e.getMessage() );
            return LoadStatusErrorTemplate( e.getMessage(), templateFlag, userInfo.getRole(), token, userInfo.getDatabase(), error );
		}

        // The success page gets a null role, so LoadStatusSuccessTemplate fills it in from the
        // session.
        Map<String,String> moreResults = new HashMap<String,String>();             
        if (ccmCallback != null)
           moreResults.put("CCM_CALLBACK", ccmCallback);

        String msg = PTUtility.getSystemData().getResourceString("syningAllCRsMsg");
        return LoadStatusSuccessTemplate( msg, templateFlag, null, token, moreResults, error );
    }

    // Saves the list of extra CR attributes used for sync, records the change in the audit trail
    // when auditing is on, then resyncs everything. Unlike resyncAll, only role "Admin" is
    // accepted here.
    String saveAndResync(RequestParameters rp, PTError error) {
        String token        = rp.getParameter("token");
        String templateFlag = rp.getParameter("TEMPLATE_FLAG");
        String crAttributes = rp.getParameter("crAttributes");
        String ccmCallback = rp.getParameter("CCM_CALLBACK");

        // Verify user can run this action, only admins allowed
        UserInfo userInfo = ApiUtils.activateUser(token);

        // The database admin user without role "Admin" is refused here even though resyncAll
        // accepts it.
        if (!"Admin".equals(userInfo.getRole())) {
            return LoadStatusErrorTemplate( PTUtility.getSystemData().getResourceString("onlyAdminsCanResyncErrMsg"), templateFlag, null, token, null, error );
        } 

        List<String> crAttributeList = new ArrayList<String>();
        // The crAttributes parameter is required; it is split on commas and empty pieces are
        // dropped, so "a,,b," becomes [a, b].
        for(String crAttr: crAttributes.split(",")) {
        	if (crAttr.length() > 0) {
        		crAttributeList.add(crAttr);
        	}
        }

        // The old list is read before it is replaced so the audit record can compare before and
        // after.
        List<String> oldList = ServiceLocator.syncService().getExtraAttributes();
        ServiceLocator.syncService().setExtraAttributes(crAttributeList);

        if (PTUtility.getSystemData().adminAuditEnabled()) {
        	logGhostCrAttributeUpdateToAuditLog(userInfo, crAttributeList, oldList);
        }

        // The new attribute list is already saved when the sync starts, so a SyncException shows
        // an error page but keeps the new list.
        try {
			ServiceLocator.syncService().syncAll();
		} catch( SyncException e ) {
			log.info( e.getMessage() );
            return LoadStatusErrorTemplate( e.getMessage(), templateFlag, userInfo.getRole(), token, userInfo.getDatabase(), error );
		}

        Map<String,String> moreResults = new HashMap<String,String>();             
        if (ccmCallback != null)
           moreResults.put("CCM_CALLBACK", ccmCallback);

        String msg = PTUtility.getSystemData().getResourceString("savedGhostCRAttributes");
        return LoadStatusSuccessTemplate( msg, templateFlag, null, token, moreResults, error );
    }

    // Writes one GHOST_CR_ATTRIBUTES audit record listing the attributes added and removed. Old
    // [a, b] and new [b, c] record ADD [c] and DELETE [a]; when both diffs are empty, nothing is
    // written.
    private void logGhostCrAttributeUpdateToAuditLog(UserInfo userInfo, List<String> crAttributeList, List<String> oldList) {
    	AuditLogger auditLog = new AuditLogger();
		Map details = new HashMap();
		List<String> addedCrAttributes = new ArrayList<String>();
		List<String> removedCrAttributes = new ArrayList<String>();
		for (String attrName : crAttributeList) {
			if (!oldList.contains(attrName)) {
				addedCrAttributes.add(attrName);
			}
		}
		for (String oldAttrName : oldList) {
			if (!crAttributeList.contains(oldAttrName)) {
				removedCrAttributes.add(oldAttrName);
			}
		}

		// Returning early keeps a save with no real change out of the audit trail.
		if (addedCrAttributes.isEmpty() && removedCrAttributes.isEmpty()) {
			return;
		}

		// Both keys are always present once a record is written, even if one of the lists is
		// empty.
		details.put(AuditConstants.ActionType.ADD, addedCrAttributes);
		details.put(AuditConstants.ActionType.DELETE, removedCrAttributes);
		auditLog.setUserId(userInfo.getUser());
		auditLog.setDate(new Date());
		auditLog.setOperation(AuditConstants.OperationType.GHOST_CR_ATTRIBUTES);
		auditLog.setDetails(details);
		auditLog.printAuditTrail();
	}

    // Writes the ACL rules posted from the ACL editor to the file for ACL_ID, reloads that ACL,
    // and returns a status page that says whether the writer skipped some rules. With auditing on,
    // the differences from the old rules are recorded, and only when there are some.
    String saveAcl(RequestParameters rp, PTError error) {
        // Get the user name
        String token = rp.getParameter("token");
        String ccmCallback = rp.getParameter("CCM_CALLBACK");
        String role  = rp.getParameter("role");
        String databasename = rp.getParameter("database");
        String aclId = rp.getParameter("ACL_ID");
        // A missing ACL_ID throws InvalidParameterException outside the try below, so it reaches
        // the caller instead of becoming an error page.
        if (null == aclId) {
        	throw new InvalidParameterException("missing ACL_ID parameter");
        }
    	String username="";
        String returnVal = "";
        boolean isAdminAuditEnabled = PTUtility.getSystemData().adminAuditEnabled();
        try{
			// The user is looked up only when auditing is on; with it off, username stays empty
			// and is not used.
			AuditLogger auditLog = new AuditLogger();
			if(isAdminAuditEnabled){
				CcmApi api = new CcmApi();
				username = api.GetActiveUserInfo(token).getUser();				
				auditLog.setUserId(username);
				auditLog.setDate(new Date());
				auditLog.setOperation(AuditConstants.OperationType.ACL);
				auditLog.setType(aclId);
				auditLog.setDetails(new HashMap<>());
			}
		// Save the setting
        String aclfile = AclParser.getFileForId(aclId);
    	// The whole parameter table goes to AclWebExtractor, which builds the rule list and the
    	// default allow or deny setting from it.
    	Hashtable pt = rp.asParamTable();
    	List<Rule> rules = AclWebExtractor.extractRules(pt);
    	boolean defaultRule = AclWebExtractor.extractDefaultRule(pt);
    	boolean isAnyChangeRequired = false;
    	// collectRules must run before the file is written, because it compares against the rules
    	// the parser still holds from the old file.
    	if(isAdminAuditEnabled)
    		isAnyChangeRequired = collectRules(auditLog, aclId,Collections.unmodifiableList(rules), defaultRule);

		boolean hasSkippedRules = false;
		try {
			// The file is overwritten in full, and the stream is closed in finally even if the
			// writer throws.
			OutputStream out = new FileOutputStream(new File(PTUtility.getAclDir() + aclfile));
			try {
				// write returns true when it left some rules out of the file; this only changes
				// the success message.
				hasSkippedRules = new AclWriter(out).write(rules, defaultRule);
			} finally {
				out.close();
			}
			// The audit trail is printed only after the write finished without an IOException, and
			// only if collectRules found a change.
			if(isAnyChangeRequired && isAdminAuditEnabled){
				auditLog.printAuditTrail();
				auditLog = null;
			}	
		} catch (IOException e) {
			// An IOException returns an error page at once, so the ACL is not reloaded and the
			// in-memory rules stay as they were.
			return LoadStatusErrorTemplate(e.getMessage(), "LineStatus", role, token,
					databasename, error);
		}
		// reInitializeForId makes later forId calls use the file just written, so the display name
		// below comes from the new parser.
		AclParser.reInitializeForId(aclId);

		Map<String, String> moreResults = new HashMap<String, String>();
		if (ccmCallback != null) {
			moreResults.put("CCM_CALLBACK", ccmCallback);
		}
		String name = AclParser.forId(aclId).getDisplayName();
		// The message is chosen by whether the writer skipped rules; both are success pages.
		String msg = hasSkippedRules ? PTUtility.getSystemData().getResourceString("aclSaveSucceededWithSkippedRules", name) : PTUtility.getSystemData().getResourceString("aclSaveSucceeded", name);
		returnVal = LoadStatusSuccessTemplate(msg,
				"LineStatus", null, token, moreResults, error);
        } catch(Exception ex) {
			log.fatal("saveAcl:"+ ex.getMessage());
			returnVal = LoadStatusErrorTemplate(ex.getMessage(), "LineStatus", role, token, databasename, error);
		}
		return returnVal;

	}

    // Saves display names for a user's result files. It reads result elements from XML_CONTENT,
    // builds a map from result file name to display name, and hands it to ResultsMetadataAccessor
    // for the token's user; an error page is shown if not all names were accepted.
    protected String SaveUserSavedReport(RequestParameters rp, PTError error) {
        // Initialize local variables.
        String returnVal   = null;
        String templateFlag = rp.getParameter("TEMPLATE_FLAG");
        String role         = rp.getParameter("role");
        String token        = rp.getParameter("token");
        String database     = rp.getParameter("database");
        String user       = "";
        String ccmCallback = rp.getParameter("CCM_CALLBACK");
        Map <String, String>moreResults = new HashMap<String, String>(1);
        if(ccmCallback != null)
            moreResults.put("CCM_CALLBACK", ccmCallback);
        
        try
        {
            // Here a token failure both sets the general error and tries to render an error page
            // for the same token.
            try
            {
            	CcmApi api = new CcmApi();
                user = api.GetActiveUserInfo(token).getUser();
            }
            catch(CcmApiException e)
            {
                error.setGeneralError(PTUtility.getSystemData().getResourceString("java0356"));
                return LoadStatusErrorTemplate( PTUtility.getSystemData().getResourceString("java0356"), templateFlag, role, token, database, error );                        
            }
            
            /*****************************************************************
             * The XML Content will need to be parsed into XML Document
             * EXAMPLE: The XML Content will contain:
             *   <Result>
             *     <DisplayName>TestReport1</DisplayName>
             *     <TimeStamp>20030819T160815+0000</TimeStamp>
             *     <User>tool1</Use>
             *     <ResultFileName>tool1_21_1061310493480</ResultFileName>
             *   </Result>
             *   and for each saved report
             ****************************************************************/
            String myXML = rp.getParameter("XML_CONTENT");
            // The document's first child is taken as the results root, and its child elements
            // named "result" are read.
            Node resultsRootNode = XmlMgrBase.loadDocument(myXML).getFirstChild();
            // Tags are looked up by the lower-case names written here.
            NodeList resultNodes = XmlMgrBase.getChildElementsByTagName( resultsRootNode, "result" );
            Node curResultNode = null;
            Element curDisplayNameElem = null, curResultFileNameElem = null;
            String curDisplayName = null, curResultFileName = null;
            Map<String, String> resultEntries = new HashMap<String, String>();
            for (int i = 0; i < resultNodes.getLength(); i++)
            {
            	curResultNode = resultNodes.item(i);
            	
            	// Get Display name
            	curDisplayNameElem = XmlMgrBase.getElementByTagName( curResultNode, "displayname" );
            	// Get Result File name
            	curResultFileNameElem = XmlMgrBase.getElementByTagName( curResultNode, "resultfilename" );
            	
                //get current display name and result file name
            	curDisplayName = XmlMgrBase.getElementValue( curDisplayNameElem, true );
            	curResultFileName = XmlMgrBase.getElementValue( curResultFileNameElem, true );

                // An entry without a result file name is logged and left out, and the rest are
                // still saved.
                if ( curResultFileName == null || curResultFileName.length() == 0 )
                {
                    log.info("Invalid report name for user: '" + user + "'");
                }
                else
                {
                	// Keyed by file name, so a second entry for the same file replaces the first
                	// display name.
                	resultEntries.put(curResultFileName, curDisplayName);
                }   
            }
            // saveResults returns false when a name was not valid; that gives the error page,
            // while a NameException jumps to its own catch.
            ResultsMetadataAccessor resultsMetadataAccessor = ResultsMetadataAccessor.forUser(user);
            boolean allNamesValid = resultsMetadataAccessor.saveResults(resultEntries, token, error);
            if ( !allNamesValid )
            {
                returnVal = LoadStatusErrorTemplate( PTUtility.getSystemData().getResourceString("java0407"), templateFlag, role, token, database, moreResults, error );
            }
            else
            {
                returnVal = LoadStatusSuccessTemplate( PTUtility.getSystemData().getResourceString("java0408"), templateFlag, role, token, moreResults, error );
            }
        }
        catch(NameException e){
        	// A NameException shows its localized message directly instead of the generic save
        	// failure text.
        	returnVal = LoadStatusErrorTemplate( e.getLocalizedMessage(), templateFlag, role, token, database, moreResults, error );
        }
        catch(Exception e)
        {
        	log.error(e);
            error.setGeneralError(PTUtility.getSystemData().getResourceString("java0409"));
            returnVal = LoadStatusErrorTemplate( PTUtility.getSystemData().getResourceString("java0409"), templateFlag, role, token, database, error );
        }
        
        return returnVal;
    }

    // Replaces the user scope setting in memory and in pt.cfg with the XML_CONTENT value. Content
    // that is missing, empty or lacks "[USER_SCOPE]" is refused with a general error and a null
    // result before anything changes.
    protected String setUserScope(RequestParameters rp, PTError error) {
    	String xmlcontent = rp.getParameter("XML_CONTENT");
        // The marker check only tests that "[USER_SCOPE]" appears somewhere in the content.
        if ( xmlcontent == null || xmlcontent.length() == 0 || xmlcontent.indexOf("[USER_SCOPE]") == -1 )
        {
        	String msg = PTUtility.getSystemData().getResourceString("java0410") + "'" + "set_user_scope" + "'";
        	log.info( msg + ": " + xmlcontent );
            error.appendMessage( msg );
            error.setGeneralError();
            return null;
        }

	    // update the global settings
        PTUtility.getSystemData().SetUserScope(xmlcontent);
        // Now we have to update the configuration file!!!
        // Open Configuration File
        try
        {
            // Retrieve the Configuration File Name
	        String filename = PTUtility.getWsconfigDir() + "pt.cfg";
            // pt.cfg is read as UTF-8 and rebuilt line by line in memory, then written back in one
            // call.
            BufferedReader br = new BufferedReader( new InputStreamReader( new FileInputStream(filename), "UTF-8" ));
	        StringBuilder temp = new StringBuilder();
	        try
	        {
	        String line = null;
	        // Any non-comment line containing "[USER_SCOPE]" is replaced with the whole new
	        // content, and other lines are copied, so "[USER_SCOPE]old[/USER_SCOPE]" becomes the
	        // posted text.
	        while ((line = br.readLine()) != null)
	        {
	            // Comment lines and blank lines are copied unchanged
	            if (line.length() > 0 && line.charAt(0) != '#')
	            {
	                // Search for entry
                    int i = line.indexOf("[USER_SCOPE]");
                    // A "#" comment line is copied even if it contains the marker, because the
                    // marker search runs only on other lines.
                    if (i >= 0)
                        temp.append(xmlcontent);
                    else
                    	temp.append(line);
                }
                else
                	temp.append(line);
	                
                // Each line gets Line_Separator, so the rewritten file uses the platform separator
                // even if pt.cfg used another.
                temp.append( PTUtility.Line_Separator );
	        }
	        }
	        finally
	        {
	            br.close();
	        }
	        
	        // Open pt.cfg file for writing
	        if ( !PackageInstaller.WriteFile(filename, temp.toString()) )
	        {
	            // Could not write the configuration file
	            throw new IOException("Unable to write to file " + filename);
	        }
        }
        catch (IOException e)
        {
        	// The in-memory scope was set before the file was read, so a read or write failure
        	// leaves memory changed while pt.cfg keeps the old value.
        	log.info( "Failed to update pt.cfg with user scope changes: " + e.getMessage() );
            error.appendMessage( PTUtility.getSystemData().getResourceString("java0411") );
            error.setGeneralError();
            return null;
        }
        
        // These are read only after the file update so the status page uses the caller's values.
        String templateFlag = rp.getParameter("TEMPLATE_FLAG");
        String role         = rp.getParameter("role");
        String token        = rp.getParameter("token");

        return LoadStatusSuccessTemplate( PTUtility.getSystemData().getResourceString("java0412"), templateFlag, role, token, error );
    }
            
    // Removes a list box from a data list box and deletes the list box entry from the user's or
    // the shared configuration. CCM_DATALISTBOX and CCM_LISTBOX are required; deleteListbox does
    // the change under the shared lock when SHARED is set.
    protected String DelUserListbox(RequestParameters rp, PTError error) {
        // Initialize local variables.
        String returnVal = null;
        
        try
        {
            String templateFlag = rp.getParameter("TEMPLATE_FLAG");
            String role         = rp.getParameter("role");
            String token        = rp.getParameter("token");
            // A second copy of the token is kept because token becomes null for shared edits,
            // while the status page still needs the real session token.
            String sessionToken = rp.getParameter("token");
            String database     = rp.getParameter("database");
            String name         = null;
            String rnumber      = null;
            // SHARED true nulls the token so deleteListbox reads and writes the shared
            // configuration.
            boolean shared = rp.getBooleanParameter("SHARED");
            if ( shared )
            {
            	token = null;
            }
            
            name = rp.getParameter("CCM_DATALISTBOX");
            if (name == null || name.length() == 0)
            {
                error.appendMessage( PTUtility.getSystemData().getResourceString("java0422") );
                error.setGeneralError();
                return null;
            }
            
            String listbox = rp.getParameter("CCM_LISTBOX");
            if (listbox == null || listbox.length() == 0)
            {
                error.appendMessage( PTUtility.getSystemData().getResourceString("java0423") );
                error.setGeneralError();
                return null;
            }
            
            // deleteListbox has already filled error on failure, so only null is returned here.
            if (!deleteListbox(token, name, listbox, database, shared, error))
            {
                return null;
            }

            // All is completed successfully so create the appropriate return message
            returnVal = LoadStatusSuccessTemplate( PTUtility.getSystemData().getResourceString("java0424"), templateFlag, role, sessionToken, error );
        }
        catch (Exception e)
        {
        	log.error(e);
            error.appendMessage( PTUtility.getSystemData().getResourceString("java0425") );
            error.setGeneralError();
            returnVal = null;
        }
        
        return returnVal;
    }

    // Deletes a list box from the configuration chosen by token and database. The list entry named
    // name must exist and loses the listbox value, then the list box entry itself is removed and
    // the configuration saved with SetCfg. Returns false with a message in error on any failure.
    private static boolean deleteListbox( String token, String name, String listbox, String database, boolean shared, PTError error )
    {
    	// For a shared edit the write lock must be taken first; if it cannot be, nothing is read
    	// or changed.
    	if ( shared )
        {
        	if ( !PTUtility.getSystemData().acquireSharedWriteLock() )
        	{
        		error.appendMessage( PTUtility.getSystemData().getResourceString("failedToAcquireLdapSharedLock") );
        		error.setGeneralError();
        		return false;
        	}
        }

        try
        {
	    	// GET THE CONFIGURATION FILE
	        ConfigEntry entry = null;
	        // The configuration is loaded fresh inside the lock, so the check-and-change below
	        // works on current data.
	        ConfigFile config = PTUtility.getSystemData().GetCfg(token, database, error, true, true);
	        
	        // CHECK THE DATALISTBOXES
	        entry = config.GetListEntry(name);
	        if (entry == null)
	        {
	            // Log the event
	        	log.info( "DeleteListbox: GetListEntry: " + "Unknown List: " + name);
	        	
	            // Return error.
	            error.appendMessage( PTUtility.getSystemData().getResourceString("java0477") );
	            error.setGeneralError();
	            return false;
	        }
	        // Remove the listbox from the datalistbox
	        entry.DeleteValue(listbox);
	
	        // CHECK THE LISTBOXES
	        entry = config.GetListBoxEntry(listbox);
	        // The value was already removed from the list entry in memory, but if the list box
	        // entry is missing the method returns before SetCfg, so nothing is saved.
	        if (entry == null)
	        {
	            // Log the event
	        	log.info( "DeleteListbox: GetListBoxEntry: " + "Unknown List: " + listbox);
	        	
	            // Return error
	            error.appendMessage( PTUtility.getSystemData().getResourceString("java0477") );
	            error.setGeneralError();
	            return false;
	        }
	
	        // Remove the listbox
	        config.DeleteListBoxEntry(listbox);
	
	        // UPDATE THE CONFIGURATION FILE
	        // UPDATE CONFIGURATION FILE, FLAG ErrorState ON ERROR
	        if (!PTUtility.getSystemData().SetCfg(token, error, config))
	        {
	            error.appendMessage( PTUtility.getSystemData().getResourceString("java0471") );
	            error.setGeneralError();
	            return false;
	        }
	        else if (error.isFatalError())
	        {
	            error.appendMessage( PTUtility.getSystemData().getResourceString("java0472") );
	            error.setGeneralError();
	            return false;
	        }
	        else
	        {
	            return true;
	        }
        }
        catch(Exception e)
        {
        	log.error(e);
            error.appendMessage( PTUtility.getSystemData().getResourceString("java0425") );
            error.setGeneralError();
            return false;
        }
        finally
        {
        	// The lock is released on every path, including the early false returns and
        	// exceptions, but only when it was taken.
        	if ( shared )
        	{
        		PTUtility.getSystemData().releaseSharedWriteLock();
        	}
        }
    }

    // Updates a stored relation report and its linked query. CHOSEN_REPORT is required;
    // QUERY_STRING and DESCRIPTION may be absent, which leaves them unchanged, but not empty. The
    // report entry must exist in the configuration, the linked query is updated first, then the
    // report itself through UpdateReport.
    protected String UpdUserReport(RequestParameters rp, PTError error) {
        // Initialize local variables.
        String returnVal = null;
        
        try
        {
            String templateFlag  = rp.getParameter("TEMPLATE_FLAG");
            String role          = rp.getParameter("role");
            String token         = rp.getParameter("token");
            String sessionToken  = rp.getParameter("token");
            String database      = rp.getParameter("database");
            String rname         = rp.getParameter("DESCRIPTION");
            String report        = rp.getParameter("CHOSEN_REPORT");
            String query         = rp.getParameter("QUERY_STRING");
            
            int increment_size         = 0;

            boolean isIncremental = rp.getBooleanParameter("INCREMENTAL");
            boolean shared = rp.getBooleanParameter("SHARED");
            boolean adhoc_rel_rpt = rp.getBooleanParameter("ADHOC_REL_REPORT");
            String adhocRelRptXmlContent = rp.getParameter("XML_CONTENT");

            // An XML declaration line is placed in front of any ad hoc relation report content
            // before it is stored.
            if(adhocRelRptXmlContent != null)
            {
		    	adhocRelRptXmlContent = XmlMgrBase.GetXMLVersion() + PTUtility.Line_Separator + adhocRelRptXmlContent;
            }

            String ccmCallback = rp.getParameter("CCM_CALLBACK");
            Map <String, String>moreResults = new HashMap<String, String>(1);          
            if(ccmCallback != null)
                moreResults.put("CCM_CALLBACK", rp.getParameter("CCM_CALLBACK"));
            
            // As in the other list box and query actions, a shared update swaps the token for null
            // while sessionToken keeps the real one for the status page.
            if ( shared )
            {
            	token = null;
            }
            
            // VERIFY THE REPORT
            if (report == null || report.length() == 0)
            {
                error.setGeneralError( PTUtility.getSystemData().getResourceString("java0428") );
                return null;
            }

            // VERIFY THE QUERY
            if (query != null && query.length() == 0)
            {
                error.setGeneralError( PTUtility.getSystemData().getResourceString("java0426") );
                return null;
            }
            
            // VERIFY THE DESCRIPTION
            if (rname != null && rname.length() == 0)
            {
                error.setGeneralError( PTUtility.getSystemData().getResourceString("java0427") );
                return null;
            }

            // VERIFY THE INCREMENT SIZE IF NECESSARY
            if (isIncremental)
            {
            	// INCREMENT_SIZE is read only for incremental reports; a missing or non-numeric
            	// value makes Integer.parseInt throw NumberFormatException, which becomes the
            	// error here. A non-incremental report stores 0.
            	try
            	{
                    increment_size = Integer.parseInt(rp.getParameter("INCREMENT_SIZE"));
                }
                catch(NumberFormatException e)
                {
                    error.setGeneralError( PTUtility.getSystemData().getResourceString("java0452") );
                    return null;
                }
            }

            // reportParams is a vector of per-subreport value vectors that updateSubreports
            // matches by position to the report's relations.
            Vector reportParams = PTaction.getReportParams(rp);

            // CHECK THE USER REPORT
            ConfigFile config = PTUtility.getSystemData().GetCfg(token, database, error, false);
            ConfigEntry entry = config.GetRelReportEntry(report);
            if (entry == null)
            {
                // Log the event
            	log.info( "UpdUserReport: GetRelReportEntry: " + "Unknown Report: " + report);
            	
                // Return Error Status message
                error.appendMessage( PTUtility.getSystemData().getResourceString("java0474") );
                error.setGeneralError();
                return null;
            }
            
            // UPDATE THE USER QUERY

            // Update the query for the report
            String qname = entry.GetQuery();
            if (qname != null && qname.length() > 0)
            {
                // The query gets the new description too, so a report and its query keep the same
                // DESCRIPTION.
                if (!UpdateQuery(token, query, rname, qname, null, database, error, shared))
                {
                    return null;
                }
            }

            // UPDATE THE USER REPORT
            if (!UpdateReport(token, report, rname, reportParams, isIncremental, increment_size, database, adhoc_rel_rpt, adhocRelRptXmlContent, error, shared))
            {
                return null;
            }
            
            // All is completed successfully so create the appropriate return message
            returnVal = LoadStatusSuccessTemplate( PTUtility.getSystemData().getResourceString("java0429"), templateFlag, role, sessionToken, moreResults, error );
        }
        catch (Exception e)
        {
        	log.error(e);
            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0430") );
            returnVal = null;
        }
        
        return returnVal;
    }
        
    // Updates the query string, description and prompting query XML of the stored query named
    // CHOSEN_QUERY. QUERY_STRING and DESCRIPTION may be missing (left unchanged) but not empty;
    // CHOSEN_QUERY is required.
    protected String UpdUserQuery(RequestParameters rp, PTError error) {
        // Initialize local variables.
        String returnVal = null;
        
        try
        {
            String templateFlag         = rp.getParameter("TEMPLATE_FLAG");
            String role                 = rp.getParameter("role");
            String token                = rp.getParameter("token");
            String sessionToken         = rp.getParameter("token");
            String database             = rp.getParameter("database");
            String query                = rp.getParameter("QUERY_STRING");
            String rname                = rp.getParameter("DESCRIPTION");
            String chosenQuery          = rp.getParameter("CHOSEN_QUERY");
            // PROMPTING_QUERY_XML is optional; when it is absent, UpdateQuery leaves the stored
            // prompting XML as it is.
            String promptingQueryXml    = rp.getParameter("PROMPTING_QUERY_XML");
            boolean shared = rp.getBooleanParameter("SHARED");
            String ccmCallback = rp.getParameter("CCM_CALLBACK");
            Map <String, String>moreResults = new HashMap<String, String>(1);          
            if(ccmCallback != null)
                moreResults.put("CCM_CALLBACK", rp.getParameter("CCM_CALLBACK"));
            
            // Shared updates use a null token for the configuration and keep sessionToken for the
            // status page.
            if ( shared )
            {
            	token = null;
            }
            
            // VERIFY THE QUERY STRING
            if (query != null && query.length() == 0)
            {
                error.appendMessage( PTUtility.getSystemData().getResourceString("java0431") );
                error.setGeneralError();
                return null;
            }
            
            // VERIFY THE DESCRIPTION
            if (rname != null && rname.length() == 0)
            {
                error.appendMessage( PTUtility.getSystemData().getResourceString("java0432") );
                error.setGeneralError();
                return null;
            }
            
            // VERIFY THE QUERY NAME
            if (chosenQuery == null || chosenQuery.length() == 0)
            {
                error.appendMessage( PTUtility.getSystemData().getResourceString("java0433") );
                error.setGeneralError();
                return null;
            }
            
            // UPDATE THE USER QUERY
            if (!UpdateQuery(token, query, rname, chosenQuery, promptingQueryXml, database, error, shared))
            {
                return null;
            }
            returnVal = LoadStatusSuccessTemplate( PTUtility.getSystemData().getResourceString("java0434"), templateFlag, role, sessionToken, moreResults, error );
        }
        catch (Exception e)
        {
        	log.error(e);
            error.appendMessage( PTUtility.getSystemData().getResourceString("java0435") );
            error.setGeneralError();
            returnVal = null;
        }
        
        return returnVal;
    }

    // Sets the values of a list box, or creates it when it does not exist. CCM_LISTBOX is
    // required, a missing VALUES becomes an empty string, and CCM_DATALISTBOX is only needed when
    // updateListbox has to create a new list box.
    protected String UpdUserListbox(RequestParameters rp, PTError error) {
    	
        // Initialize local variables.
        String returnVal = null;
        
        try
        {
            String  templateFlag    = rp.getParameter("TEMPLATE_FLAG");
            String  role            = rp.getParameter("role");
            String  token           = rp.getParameter("token");
            String  sessionToken    = rp.getParameter("token");
            String  database        = rp.getParameter("database");
            String  name            = null;
            String  values          = null;
            
            boolean shared = rp.getBooleanParameter("SHARED");
            if ( shared )
            {
            	token = null;
            }
            
            // An absent VALUES clears the list box, because updateListbox first removes all values
            // and then parses an empty string.
            values = rp.getParameter("VALUES");
            if (values == null || values.length() == 0)
            {
                values = "";
            }

            String listbox = rp.getParameter("CCM_LISTBOX");
            if (listbox == null || listbox.length() == 0)
            {
                error.appendMessage( PTUtility.getSystemData().getResourceString("java0436") );
                error.setGeneralError();
                return null;
            }
            
            // An empty CCM_DATALISTBOX is turned into null, so updateListbox sees a single "no
            // data list box" case.
            name = rp.getParameter("CCM_DATALISTBOX");
            if (name == null || name.length() == 0)
            {
            	name = null;
            }

		    // updateListbox reports its own errors into error; only the null result is added here.
		    if (!updateListbox(token, values, listbox, name, database, shared, error))
		    {
		        return null;
		    }

            // All is completed successfully so create the appropriate return message
            returnVal = LoadStatusSuccessTemplate( PTUtility.getSystemData().getResourceString("java0437"), templateFlag, role, sessionToken, error );
        }
        catch (Exception e)
        {
        	log.error(e);
            error.appendMessage( PTUtility.getSystemData().getResourceString("java0438") );
            error.setGeneralError();
            returnVal = null;
        }
        
        return returnVal;
    }

	// Sets or creates a list box in the configuration for token and database. An existing list box
	// has its values replaced by the delimited values string; a new one needs a data list box
	// name, may not reuse a standard list box name, and is added to the list entry and data list
	// box of that name, creating them when absent. parseSettingsFromXml also calls this with
	// shared false.
	private static boolean updateListbox( String token, String values, String listbox, String datalistbox, String database, boolean shared, PTError error )
    {
		if ( shared )
        {
        	if ( !PTUtility.getSystemData().acquireSharedWriteLock() )
        	{
        		error.appendMessage( PTUtility.getSystemData().getResourceString("failedToAcquireLdapSharedLock") );
        		error.setGeneralError();
        		return false;
        	}
        }

		try
        {
			// GET THE CONFIGURATION FILE
            ConfigEntry entry = null;
			// Under the lock, the configuration is loaded fresh so the existence check and the
			// change see the same data.
			ConfigFile config = PTUtility.getSystemData().GetCfg(token, database, error, true, true);
	        
			// CHECK THE LISTBOXES
	        entry = config.GetListBoxEntry(listbox);
	        // A null entry means the list box is new. Otherwise the existing values are cleared
	        // and replaced with the values split by the system delimiter.
	        if (entry == null)
	        {
	            // A new list box needs a data list box name to hang under; without one, nothing is
	            // changed.
	            if (datalistbox == null || datalistbox.length() == 0)
	            {
			        // Log the event
	            	log.info( "UpdateListbox: AddNewListbox: " + "A DataListbox is required for this action: " + listbox);
	            	
	                // Return Error
	                error.appendMessage( PTUtility.getSystemData().getResourceString("java0538") );
	                error.setGeneralError();
	                return false;
		        }
		        
	            // CHECK THE WSSCRIPTS CONFIGURATION DATA FILE
		        entry = PTUtility.getSystemData().GetListBoxEntry(listbox);
		        // Names taken by a standard list box from system data are refused so a user list
		        // box cannot hide it.
		        if (entry != null)
		        {
			        // Log the event
		        	log.info( "UpdateListbox: GetListBoxEntry: " + " Failed to Add Listbox to Configuration Data: Listbox Name is a Duplicate of a Standard Listbox: Listbox: " + listbox);
		        	
			        // Return Error
		            error.appendMessage( PTUtility.getSystemData().getResourceString("java0465") );
		            error.setGeneralError();
			        return false;
		        }
		
		        // ADD THE NEW LISTBOX
		        config.NewListBox(listbox, values, "", "", "", "", "", "", "STANDARD");
		        
		        // VERIFY THE NEW LISTBOX
		        entry = config.GetListBoxEntry(listbox);
		        // The list box is read back to make sure NewListBox really added it before the
		        // data list box entries refer to it.
		        if (entry == null)
		        {
		        	log.info( "UpdateListbox: AddNewListbox: " + "Unknown Listbox: " + listbox);
		        	
		            error.appendMessage( PTUtility.getSystemData().getResourceString("java0539") );
		            error.setGeneralError();
		            return false;
		        }
		
		        // ADD THE DATALISTBOX ENTRY
		        // GET THE DATALISTBOX ENTRY
		        entry = config.GetListEntry(datalistbox);
		        // If the list entry does not exist it is created with the new list box as its only
		        // value; otherwise the name is inserted in sorted order.
		        if (entry == null)
		        {
		            // ADD THE DATALISTBOX
		            config.NewList(datalistbox, 11, listbox);
		            // Get reference to the entry
		            entry = config.GetListEntry(datalistbox);
		        }
		        else
		        {
		            // ADD THE LISTBOX TO THE DATALISTBOX
		            entry.AddToValuesSorted(listbox);
		        }
		        
		        // GET THE LISTBOX
		        entry = config.GetDataListBoxEntry(datalistbox);
		        // The data list box entry uses the data list box name for both arguments and is
		        // created only when it is missing.
		        if (entry == null)
		        {
		            // Add the new Listbox
		            config.NewDataListBox(datalistbox, datalistbox);
		        }
	        }
	        else
	        {
	            // Remove all values
	            entry.ClearValues();
	            
	            // Add this one
	            entry.SetValues( PTUtility.parseValues(values, PTUtility.getSystemData().GetDelimiter()) );
	        }
	        
	
		    // UPDATE THE CONFIGURATION FILE
		    
		    // UPDATE CONFIGURATION FILE, FLAG ErrorState ON ERROR 
		    if (!PTUtility.getSystemData().SetCfg(token, error, config))
		    {
		        error.appendMessage( PTUtility.getSystemData().getResourceString("java0471") );
		        error.setGeneralError();
		        return false;
		    }
		    else if (error.isFatalError())
		    {
		        error.appendMessage( PTUtility.getSystemData().getResourceString("java0472") );
		        error.setGeneralError();
		        return false;
		    }
		    else
		    {
		        return true;
		    }
        }
        catch(Exception e)
        {
        	log.error(e);
            error.appendMessage( PTUtility.getSystemData().getResourceString("java0473") );
            error.setGeneralError();
            return false;
        }
        finally
        {
        	// The shared lock is released in finally on every path, but only when it was taken.
        	if ( shared )
        	{
        		PTUtility.getSystemData().releaseSharedWriteLock();
        	}
        }
    }
        
    // Creates a new list box with the given values under a data list box. CCM_LISTBOX,
    // CCM_DATALISTBOX and VALUES are all required, and the list box name may not be a standard
    // list box name.
    protected String AddUserListbox(RequestParameters rp, PTError error) {
        // Initialize local variables.
        String returnVal = null;
        
        try
        {
            String  templateFlag    = rp.getParameter("TEMPLATE_FLAG");
            String  role            = rp.getParameter("role");
            String  token           = rp.getParameter("token");
            String  sessionToken    = rp.getParameter("token");
            String  database        = rp.getParameter("database");
            String  name            = null;
            String  values          = null;
        
            boolean shared = rp.getBooleanParameter("SHARED");
            if ( shared )
            {
            	token = null;
            }            
            
            String listbox = rp.getParameter("CCM_LISTBOX");
            if (listbox == null || listbox.length() == 0)
            {
                error.appendMessage( PTUtility.getSystemData().getResourceString("java0464") );
                error.setGeneralError();
                return null;
            }
            // This early check against standard list boxes runs before the lock; addNewListbox
            // runs it again inside the lock.
            if ( PTUtility.getSystemData().GetListBoxEntry(listbox) != null )
            {
                error.appendMessage( PTUtility.getSystemData().getResourceString("java0465") );
                error.setGeneralError();
                return null;
            }

            name = rp.getParameter("CCM_DATALISTBOX");
            if (name == null || name.length() == 0)
            {
                error.appendMessage( PTUtility.getSystemData().getResourceString("java0466") );
                error.setGeneralError();
                return null;
            }
            
            values = rp.getParameter("VALUES");
            if (values == null || values.length() == 0)
            {
                error.appendMessage( PTUtility.getSystemData().getResourceString("java0467") );
                error.setGeneralError();
                return null;
            }

            // addNewListbox also refuses a name that already exists in the chosen configuration.
            if (!addNewListbox(token, name, values, listbox, database, shared, error))
            {
                return null;
            }
            
            // All is completed successfully so create the appropriate return message
            returnVal = LoadStatusSuccessTemplate( PTUtility.getSystemData().getResourceString("java0468"), templateFlag, role, sessionToken, error );
        }
        catch (Exception e)
        {
        	log.error(e);
            error.appendMessage( PTUtility.getSystemData().getResourceString("java0469") );
            error.setGeneralError();
            returnVal = null;
        }
        
        return returnVal;
    }

    // Adds a list box to the configuration for token and database, and links it into the list
    // entry and data list box named name, creating them when absent. Refuses names used by a
    // standard list box or already in this configuration.
    private static boolean addNewListbox( String token, String name, String values, String listbox, String database, boolean shared, PTError error )
    {
    	if ( shared )
        {
        	if ( !PTUtility.getSystemData().acquireSharedWriteLock() )
        	{
        		error.appendMessage( PTUtility.getSystemData().getResourceString("failedToAcquireLdapSharedLock") );
        		error.setGeneralError();
        		return false;
        	}
        }

    	try
        {
	    	// GET THE CONFIGURATION FILE
	        ConfigEntry entry = null;
	    	ConfigFile config = PTUtility.getSystemData().GetCfg(token, database, error, true, true);
	
	        // CHECK THE WSSCRIPTS CONFIGURATION DATA FILE
	        entry = PTUtility.getSystemData().GetListBoxEntry(listbox);
	        // The standard list box check is repeated here because callers may reach this method
	        // without the early check.
	        if (entry != null)
	        {
		        // Log the event
	        	log.info( "AddNewListbox: GetListBoxEntry: " + " Failed to Add Listbox to Configuration Data: Listbox Name is a Duplicate of a Standard Listbox: Listbox: " + listbox);
	
		        // Return Error
	            error.appendMessage( PTUtility.getSystemData().getResourceString("java0465") );
	            error.setGeneralError();
		        return false;
	        }
	
	        // CHECK THE CONFIGURATION FILE LISTBOXES
	        entry = config.GetListBoxEntry(listbox);
	        // A duplicate inside the configuration gets its own message, separate from the
	        // standard list box clash.
	        if (entry != null)
	        {
		        // Log the event
	        	log.info( "AddNewListbox: GetListBoxEntry: " + " Failed to Add Listbox to Configuration Data: Listbox Name is a Duplicate Listbox: " + listbox);
	
		        // Return Error
	            error.appendMessage( PTUtility.getSystemData().getResourceString("java0536") );
	            error.setGeneralError();
		        return false;
	        }
	        
	        // ADD THE NEW LISTBOX
	        config.NewListBox(listbox, values, "", "", "", "", "", "", "STANDARD");
	        
	
	        // ADD THE DATALISTBOX ENTRY
	        // GET THE DATALISTBOX ENTRY
	        entry = config.GetListEntry(name);
	        // A missing list entry is created with the new list box as its first value; an
	        // existing one gets the name inserted in sorted order.
	        if (entry == null)
	        {
	            // ADD THE DATALISTBOX
	            config.NewList(name, 11, listbox);
	            // Get reference to the entry
	            entry = config.GetListEntry(name);
	        }
	        else
	        {
	            // ADD THE LISTBOX TO THE DATALISTBOX
	            entry.AddToValuesSorted(listbox);
	        }
	        
	        // GET THE LISTBOX
	        entry = config.GetDataListBoxEntry(name);
	        // The data list box takes the same name for both of its arguments.
	        if (entry == null)
	        {
	            // ADD THE NEW LISTBOX
	            config.NewDataListBox(name, name);
	        }
	
	        // ADD THE ENTRY TO THE CONFIGURATION FILE
	        
	        // UPDATE CONFIGURATION FILE, FLAG ErrorState ON ERROR 
	        if (!PTUtility.getSystemData().SetCfg(token, error, config))
	        {
	            error.appendMessage( PTUtility.getSystemData().getResourceString("java0471") );
	            error.setGeneralError();
	            return false;
	        }
	        else if (error.isFatalError())
	        {
	            error.appendMessage( PTUtility.getSystemData().getResourceString("java0472") );
	            error.setGeneralError();
	            return false;
	        }
	        else
	        {
	            return true;
	        }
    	}
        catch(Exception e)
        {
        	log.error(e);
            error.appendMessage( PTUtility.getSystemData().getResourceString("java0537") );
            error.setGeneralError();
            return false;
        }
    	finally
    	{
    		if ( shared )
        	{
        		PTUtility.getSystemData().releaseSharedWriteLock();
        	}
    	}
    }
    
	// Copies per-subreport edits into the subreport definitions of a relation report. The j-th
	// value vector goes with the j-th relation of the entry, and only as many pairs as the shorter
	// list holds are processed. Returns false when a relation has no subreport definition.
	private static boolean updateSubreports( ConfigFile config, ConfigEntry entry, Vector subreports, PTError error )
	{
		Vector reports = entry.GetReportData();
		// Pairing stops at the shorter list: a report with 3 relations and 2 value vectors updates
		// the first 2 and leaves the third alone.
		int lim = ( reports.size() < subreports.size() ) ? reports.size() : subreports.size();

		for ( int j = 0; j < lim; ++j )
		{
			// Each value vector holds attrs, sort order, custom wslet and XML content at positions
			// 0 to 3; a null field means that setting stays as it is.
			Vector vec = (Vector)subreports.get(j);
			String attrs = (String)vec.get(0);
			String sortorder = (String)vec.get(1);
			String customwslet = (String)vec.get(2);
			String xmlcontent = (String)vec.get(3);

			// When all four values are null, the lookup is skipped, so a relation with no edits
			// never fails on a missing definition.
			if ( attrs != null || sortorder != null || customwslet != null || xmlcontent != null )
			{
				RelationProperties relprop = (RelationProperties)reports.get(j);
				String relname = relprop.GetRelationDef();

				// The subreport definition is found by the relation's definition name and relation
				// type.
				ConfigEntry ce = config.GetSubreportEntry(relname, relprop.GetRelationType());
				if ( ce == null )
				{
					error.setGeneralError( "Subreport " + relname + " referenced but not defined" );
					return false;
				}

				// Changes made to earlier subreports remain in the in-memory config even if a
				// later relation causes a false return.
				if ( attrs != null )
				{
					ce.SetAttrs(attrs, PTUtility.getSystemData().GetDelimiter());
				}
				if ( sortorder != null )
				{
					ce.SetSortOrderInfo("", sortorder, PTUtility.getSystemData().GetDelimiter());
				}
				if ( customwslet != null )
				{
					ce.SetCustomWslet(customwslet);
				}
				if ( xmlcontent != null )
				{	
					ce.SetXmlContent(xmlcontent);
				}
			}
		}

		// True only after every paired relation with edits found its subreport definition.
		return true;
	}
    
	// Updates the stored query named chosenQuery and saves the configuration for token and dbidcs.
	// Null query string, description or prompting XML leave that part as it is. Shared edits run
	// under the shared write lock.
	private boolean UpdateQuery( String token, String queryStr, String queryDesc, String chosenQuery, String promptingQueryXml, String dbidcs, PTError error, boolean shared )
	{
		if ( shared )
        {
        	if ( !PTUtility.getSystemData().acquireSharedWriteLock() )
        	{
        		error.appendMessage( PTUtility.getSystemData().getResourceString("failedToAcquireLdapSharedLock") );
        		error.setGeneralError();
        		return false;
        	}
        }

    	try
        {
			// GET THE CONFIGURATION FILE
			ConfigFile config = PTUtility.getSystemData().GetCfg(token, dbidcs, error, true, true);
			// An unknown query name returns false before anything is changed or saved.
			ConfigEntry qentry = config.GetQueryEntry(chosenQuery);
			if ( qentry == null )
			{
				// Log the event
				log.info( "UpdateQuery: GetQueryEntry: " + "Unknown Query: " + chosenQuery );
				
				// Return Error
		        error.appendMessage( PTUtility.getSystemData().getResourceString("java0470") );
		        error.setGeneralError();
				return false;
			}
			else
			{
				// UPDATE QUERY STRING
				if ( queryStr != null )
				{
					// An empty string still counts as a value here; the calling actions refuse
					// empty strings before they get this far.
					qentry.SetQryString(queryStr);
				}
	            
				// UPDATE QUERY DESCRIPTION
				if ( queryDesc != null )
				{
					qentry.SetDescription(queryDesc);
				}
	            
				// UPDATE PROMPTING QUERY XML
				if ( promptingQueryXml != null )
				{
					qentry.SetPromptingQueryXml(promptingQueryXml);
				}
	            
				// UPDATE CONFIGURATION FILE, FLAG ErrorState ON ERROR 
				if (!PTUtility.getSystemData().SetCfg(token, error, config))
				{
				    error.appendMessage( PTUtility.getSystemData().getResourceString("java0471") );
				    error.setGeneralError();
				    return false;
				}
				else if (error.isFatalError())
				{
				    error.appendMessage( PTUtility.getSystemData().getResourceString("java0472") );
				    error.setGeneralError();
				    return false;
				}
				else
				{
				    return true;
				}
			}
    	}
        catch(Exception e)
        {
        	log.error(e);
            error.appendMessage( PTUtility.getSystemData().getResourceString("java0435") );
            error.setGeneralError();
            return false;
        }
    	finally
    	{
    		if ( shared )
        	{
        		PTUtility.getSystemData().releaseSharedWriteLock();
        	}
    	}
	}

	/********************************************************************************
	 * Updates an Existing Relation Report
	 ********************************************************************************/
	private boolean UpdateReport( String token, String chosenReport, String rname, Vector reportParams, boolean isIncremental, int increment_size, String dbidcs, boolean adhoc_rel_rpt, String adhocRelRptXmlContent, PTError error, boolean shared )
	{
		// Writes the description, incremental flag, increment size and either the ad hoc XML or
		// the subreport edits into the relation report entry, then saves the configuration. Runs
		// under the shared write lock for shared edits.
		if ( shared )
        {
        	if ( !PTUtility.getSystemData().acquireSharedWriteLock() )
        	{
        		error.appendMessage( PTUtility.getSystemData().getResourceString("failedToAcquireLdapSharedLock") );
        		error.setGeneralError();
        		return false;
        	}
        }

    	try
        {
			// GET THE CONFIGURATION FILE
			ConfigFile config = PTUtility.getSystemData().GetCfg(token, dbidcs, error, true, true);
			// The entry is expected to exist; UpdUserReport checked it just before, and a missing
			// one makes the next call throw, which becomes the failure message.
			ConfigEntry relentry = config.GetRelReportEntry(chosenReport);
			if(rname != null)
			{
			    // A null description keeps the stored one.
			    relentry.SetDescription( rname );
			}

			// Save if Incremental Report
			relentry.setIncremental("" + isIncremental);
			// Save the Increment Size
			relentry.setIncrementSize("" + increment_size);
	
			// Update the Report Parameters using the Parameter Vector
			if(adhoc_rel_rpt)
			{
				// Ad hoc relation reports store their whole definition as XML; other reports are
				// edited subreport by subreport.
				relentry.setAdhocRelRptXmlContent( adhocRelRptXmlContent );
			}
			else
			{
				updateSubreports( config, relentry, reportParams, error );
			}
	
			// Write the Configuration File
			// UPDATE CONFIGURATION FILE, FLAG ErrorState ON ERROR 
			if (!PTUtility.getSystemData().SetCfg(token, error, config))
			{
			    error.setGeneralError( PTUtility.getSystemData().getResourceString("java0471") );
			    return false;
			}
			else if (error.isFatalError())
			{
			    error.setGeneralError( PTUtility.getSystemData().getResourceString("java0472") );
			    return false;
			}
			else
			{
			    return true;
			}
    	}
        catch(Exception e)
        {
        	log.error(e);
            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0478") );
            return false;
        }
    	finally
    	{
    		if ( shared )
        	{
        		PTUtility.getSystemData().releaseSharedWriteLock();
        	}
    	}
	}

	/** Gather system values from the database of the session.
	 * @param token     Session token
	 * @param attributeName Attribute name
	 * @param delimiter String delimiter
	 * @param error Errors returned to the caller.
	 * @return Vector of system values.
	 */
	public Vector getSystemList(String token, String attributeName,
			String delimiter, PTError error) {

		// Returns a non-null vector on every path: empty on a session failure, a failed lookup, a
		// fatal error or an exception, otherwise the attribute value split by delimiter.
		boolean result = true;
		Vector vSystems = new Vector();

		try {
			// The token is checked before any database work; a failed check returns the empty
			// vector with a general error set.
			PTUtility.getSessionTable().SessionCheck(token);
		} catch (CcmApiException e) {
			log.info("PTAdminActions: getSystemList: Session Error: "
					+ e.getMessage());
			error.setGeneralError(PTUtility.getSystemData()
					.getResourceString("java0479"));
			return vSystems;
		}

		// Gather the company and system attributes.
		ChangeApi changeApi = new ChangeApi(error); 
		// The form carries one attribute named attributeName, which ccmGetSystemInfo fills from
		// the session's database.
		FormData fd = new FormData();
		FormAttribute attribute = new FormAttribute(attributeName);

		try {
			fd.addAttribute(attribute);
			// A false result and a fatal error both return the empty vector; only the false result
			// sets a new general error here.
			result = changeApi.ccmGetSystemInfo(token, fd);
			if (!result) {
				log.info("PTAdminActions: getSystemList: "
						+ "Error getting system data from database");
				error.setGeneralError(PTUtility.getSystemData()
						.getResourceString("java0479"));
				return vSystems;
			}

			if (error.isFatalError()) {
				log.info("PTAdminActions: getSystemList: "
						+ "Error getting system data from database");
				return vSystems;
			}

			// Load the given attribute list into the vector.
			vSystems = PTUtility.parseString(fd.getAttribute(attributeName)
					.getValue(), delimiter);
			// A null split result becomes an empty vector so callers can always call size().
			if (vSystems == null) {
				return vSystems = new Vector();
			}
		} catch (Exception e) {
			log.info("PTAdminActions: getSystemList: " + e);
			error.setGeneralError(PTUtility.getSystemData().getResourceString(
					"java0479"));
		}
		// After an exception vSystems still holds the empty vector created at the start, since the
		// assignment had not happened.
		return vSystems;
	}

	// Applies user data changes from XML_CONTENT through UserMgr. The method is synchronized on
	// the servlet instance, so two such requests never apply changes at the same time.
	protected synchronized String setCSUserData(RequestParameters rp, PTError error)
	{
	    log.info("Setting CS user data...");
	
	    String xmlcontent = rp.getParameter("XML_CONTENT");
	    String token = rp.getParameter("token");
	
	    // Both token and XML_CONTENT are required; if either is missing, a general error names the
	    // two parameters.
	    if ( token != null && xmlcontent != null )
	    {
    		boolean success;
	        // Parse the XML
	    	try {
				// Any exception from applying the changes becomes a general error with the
				// exception's message and a null result.
				success = new UserMgr().applyUserDataChanges(xmlcontent, token);
			} catch (Exception e1) {
				error.setGeneralError(e1.getMessage()); 
				return null;
			}
	
		    String templateFlag = rp.getParameter("TEMPLATE_FLAG");
		    String role = rp.getParameter("role");
		    
		    log.info("Done setting CS user data");
	        // A true result picks the partially-saved message and false picks the other success
	        // text; both are success pages.
	        return LoadStatusSuccessTemplate( success?PTUtility.getSystemData().getResourceString("partiallySavedChanges"):PTUtility.getSystemData().getResourceString("java0482"), templateFlag, role, token, error );
	    }
	    else
	    {
			error.setGeneralError( PTUtility.getSystemData().getResourceString("java0480", "token", "XML_CONTENT") );
			return null;
	    }
	}

	// Generates life cycle HTML templates for a CR process through CrProcessTemplates.
	// CR_PROCESS_XML and CR_PROCESS_PKG are required, CR_MERGE_PKG is optional; messages left in
	// error by the generator are appended to the success text.
	protected synchronized String AutoGenTransitionTemplates(RequestParameters rp, PTError error)
	{
	    
		// Initialize local variables.
	    String returnVal = null;
	    
	    String templateFlag   = rp.getParameter("TEMPLATE_FLAG");
	    String role           = rp.getParameter("role");
	    String token          = rp.getParameter("token");
	    String timestamp      = rp.getParameter("timestamp");
	    // The "user" parameter is only a starting value; it is replaced by the active user name
	    // below.
	    String databasename   = rp.getParameter("user");
	    String PTdatabasename = rp.getParameter("database");
	    
	    try
	    {
	    	CrProcessTemplates crProcTemplates = new CrProcessTemplates();
	    	
	        try
	        {
				// A token that does not resolve to an active user stops the action before any
				// template is generated.
				CcmApi api = new CcmApi();
	            databasename = api.GetActiveUserInfo(token).getUser();
	        }
	        catch(CcmApiException e)
	        {
	        	log.info("AutoGenTransitionTemplates Exception: " + e.getMessage());
	            error.appendMessage( PTUtility.getSystemData().getResourceString("java0356") );
	            error.setGeneralError();
	            return null;                        
	        }
	        
	    	try
		    {
		    	// A missing and an empty CR_PROCESS_XML give the same error.
		    	String crProcessXml = rp.getParameter("CR_PROCESS_XML");
		    	if (null == crProcessXml)
		    	{
		    		error.setGeneralError( PTUtility.getSystemData().getResourceString("java0487") );
		    		return null;
		    	}
		    	else if (crProcessXml.length() == 0)
		    	{
		    		error.setGeneralError( PTUtility.getSystemData().getResourceString("java0487") );
		    		return null;
		    	}

		    	// A missing package and an empty package give different messages.
		    	String csPkg = rp.getParameter("CR_PROCESS_PKG");		    	
		    	
		    	String crMergePkg = rp.getParameter("CR_MERGE_PKG");
		    	
		    	// CR_MERGE_PKG is not checked and may be null when passed to the generator.
		    	if (csPkg == null)
		    	{
		    	    	error.setGeneralError( PTUtility.getSystemData().getResourceString("java0487") );
		    		    return null;
		    	}
		    	
		    	if (csPkg.length() == 0)
		    	{
		    	    	error.setGeneralError( PTUtility.getSystemData().getResourceString("java0488") );
		    		    return null;
		    	}

		    	// The generator reports problems through error; a fatal error aborts, and
		    	// non-fatal messages are shown on the success page.
		    	crProcTemplates.createLifeCycleHTML( crProcessXml, csPkg, crMergePkg, databasename, role, token, PTdatabasename, timestamp, error );
				if ( error.isFatalError() )
				{
					log.info( "Generate Templates Failure" );
			    		
				    // Return Error message
					error.appendMessage( PTUtility.getSystemData().getResourceString("java0489") );
					return null;
				}
		    } 
		    catch ( Exception e )
		    {
		    	log.error(e);
		        error.appendMessage( PTUtility.getSystemData().getResourceString("java0489") );
		        error.setGeneralError();
		        return null;
		    }
	        
	        //Display Success and the message obtained if any.	
	        if (error.getMessage().length() > 0)
	        {
	        	// The separator is a backslash followed by n in the string itself, not a newline,
	        	// so the template can use it as a line break inside script text.
	        	returnVal = LoadStatusSuccessTemplate( PTUtility.getSystemData().getResourceString("java0490") + "\\n" + error.getMessage(), templateFlag, role, token, error );
	        }
	        else
	        {
	        	// All is completed successfully so create the appropriate return message
	        	returnVal = LoadStatusSuccessTemplate( PTUtility.getSystemData().getResourceString("java0490"), templateFlag, role, token, error );
	        }
	    }
	    catch(Exception ex)
	    {
	    	log.error( "PTAdminActions: AutoGenTransitionTemplates: Fatal Error While Generating Templates", ex );
	        returnVal = LoadStatusErrorTemplate( PTUtility.getSystemData().getResourceString("java0491"), templateFlag, role, token, PTdatabasename, error );
	    }

	    return returnVal;
	}

	// Shows the life cycle admin page for a CR process directory. CR_PROCESS_PATH is required; the
	// template gets role, token, timestamp, database and the active user, plus CR_PROCESS_XML when
	// the request sent one.
	protected String SetCRProcessDir(RequestParameters rp, PTError error)
	{
	    Hashtable ht;
	    try
	    {
	        String nextPath   = rp.getParameter("CR_PROCESS_PATH");	    
		    String templateFlag       = rp.getParameter("TEMPLATE_FLAG");
		    String role               = rp.getParameter("role");
		    String token              = rp.getParameter("token");
    	    String timestamp          = rp.getParameter("timestamp");
	        String database         = rp.getParameter("database");
	                
	        // Set the new Admin Life Cycle Path
			if ( nextPath == null )
			{
			    error.setGeneralError( PTUtility.getSystemData().getResourceString("java0492") );
			    return null;
			}
			else if (nextPath.length() == 0)
			{
			    error.setGeneralError( PTUtility.getSystemData().getResourceString("java0492") );
				return null;
			}
			
			// Check for path separator
		    String tmp = nextPath.substring( nextPath.length() - 1, nextPath.length() );
			if ( tmp.compareTo( PTUtility.File_Separator ) != 0 )
			{
			    tmp = nextPath + PTUtility.File_Separator;
			}
	        
	        // The template data is built in its own try so a failure there gives its own message.
	        ht = new Hashtable();
	        
	        try
	        {
	            String role2          = rp.getParameter("role");
	            String token2         = rp.getParameter("token");
	            String timestamp2     = rp.getParameter("timestamp");
	            String databasename = "";

	            try
	            {
	            	// When the token cannot be resolved, the user value stays empty and the page
	            	// is still shown.
	            	CcmApi api = new CcmApi();
	                databasename = api.GetActiveUserInfo(token).getUser();
	            }

	            catch(CcmApiException e)
	            {
	            	log.info("SetCRProcessDir Exception: " + e.getMessage());
	            }
	                
	            // Hashtable refuses null values, so these puts rely on role, token and timestamp
	            // being present in the request.
	            ht.put("role",         role2);
	            ht.put("token",        token2);
    	        ht.put("timestamp",    timestamp2);
	            ht.put("user",         databasename);
	            ht.put("database",     database);
	            // the lifecycle page that comes back edits the process its form sent
	            if (rp.getParameter("CR_PROCESS_XML") != null)
	                ht.put("CR_PROCESS_XML", rp.getParameter("CR_PROCESS_XML"));
	        }
	        catch (Exception e)
	        {
	            // Log the event
	        	log.error( "SetCRProcessDir Exception: Invalid Format.", e );
	    		
	            // Return Error Status message
	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0493") );
	        	return null;
	        }
	        
	        // Return the organized add change template
	        if (templateFlag == null)
	        {
	            // Without TEMPLATE_FLAG the LifecycleAdmin template is used, picked for the
	            // caller's role.
	            return loadTemplate(ht, PTUtility.getSystemData().getTemplateFile("LifecycleAdmin",  role), error);
	        }
	        else
	        {
	            return loadTemplate(ht, PTUtility.getSystemData().getTemplateFile(templateFlag,      role), error);
	        }
	    }
	    catch (Exception ex)
	    {
        	log.error("PTAdminActions: SetCRProcessDir: Failed to set CR process directory", ex);
	        error.setGeneralError( PTUtility.getSystemData().getResourceString("java0494") );
	        return null;
	    }
	}

	// Saves the CR process XML under the file name CR_PROCESS_XML through CrProcessMgr, with an
	// XML declaration line added in front.
	protected String SaveCRProcess(RequestParameters rp, PTError error)
	{
        try
        {
            String xmlcontent = rp.getParameter("XML_CONTENT");
	        String crProcessFileName = rp.getParameter("CR_PROCESS_XML");	    
		    String templateFlag       = rp.getParameter("TEMPLATE_FLAG");
		    String role               = rp.getParameter("role");
		    String token              = rp.getParameter("token");

			// The declaration is added here, so the posted XML_CONTENT is expected without one.
			String defaultXMLVersion = XmlMgrBase.GetXMLVersion() + PTUtility.Line_Separator;
		    
	        // Checks run in order: missing content, missing file name, empty file name, empty
	        // content, each with its own message.
	        if ( xmlcontent == null )
	        {
	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0495") );
	            return null;
	        }
	        else if ( crProcessFileName == null )
	        {
	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0487") );
	            return null;
	        }
	        else if ( crProcessFileName.length() == 0 )
	        {
	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0487") );
	            return null;
	        }
	        else if ( xmlcontent.length() == 0 )
	        {
	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0495") );
	            return null;
	        }

	        // Save the file
	        String contentToSave = defaultXMLVersion + xmlcontent;
         	CrProcessMgr crProcessMgr = new CrProcessMgr();
			// A false result and a fatal error both give the same failure message and a null
			// result.
			boolean success = crProcessMgr.SaveCRProcess( contentToSave, crProcessFileName, error );
            if (!success)
            {
	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0496") );
                return null;
            }
            
            if ( error.isFatalError() )
            {
	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0496") );
                return null;
            }

            return LoadStatusSuccessTemplate( PTUtility.getSystemData().getResourceString("java0497"), templateFlag, role, token, error );
        }
        catch (Exception ex)
        {
        	log.error("PTAdminActions: SetCRProcess: Failed to set CR process", ex);
	        error.setGeneralError( PTUtility.getSystemData().getResourceString("java0498") );
            return null;
        }
    }

	// Saves a CS report definition and, on request, installs or uninstalls it. The method is
	// synchronized on the servlet instance, so saves cannot overlap; unless overwriting is
	// allowed, a file or package with the same name is refused.
	protected synchronized String SaveCSReport(RequestParameters rp, PTError error)
	{
        try
        {
	    	// The default message is used when neither install nor uninstall is requested.
	    	String returnmsg = PTUtility.getSystemData().getResourceString("java0499");
	    	
            String xmlcontent = rp.getParameter("XML_CONTENT");
	        String csReportFileName = rp.getParameter("CS_REPORT_XML");          
		    String templateFlag       = rp.getParameter("TEMPLATE_FLAG");
		    String role               = rp.getParameter("role");
		    String token              = rp.getParameter("token");
		    String defaultXMLVersion = XmlMgrBase.GetXMLVersion() + PTUtility.Line_Separator;

		    // Whether an existing report with the same name may be overwritten
		    String allow_Overwrite = rp.getParameter("CS_REPORT_ALLOWOVERWRITE");
		    // Only the text "true", in any case, turns a flag on; a missing or other value leaves
		    // it off.
		    boolean allowOverwrite = false;
		    if(allow_Overwrite != null) {
		    	allowOverwrite = allow_Overwrite.equalsIgnoreCase("true");		        
		    }
		    
			String install = rp.getParameter("CS_REPORT_INSTALL");
			boolean doIntstall = false;
			if(install!=null){
				doIntstall = install.equalsIgnoreCase("true");
			}
			String unInstall = rp.getParameter("CS_REPORT_UNINSTALL");
			boolean doUnintstall = false;
			if(unInstall!=null){
				doUnintstall = unInstall.equalsIgnoreCase("true");
			}

            // The file name may not contain "/" or "\" nor be "." or "..", so the saved file stays
            // inside the CS reports directory.
            if ( xmlcontent == null )
            {
	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0500") );
                return null;
	        }
	        else if ( csReportFileName == null )
	        {
	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0501") );
	            return null;
	        }
	        else if ( csReportFileName.length() == 0 )
	        {
	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0501") );
	            return null;
	        }
	        else if ( csReportFileName.indexOf('/') >= 0 || csReportFileName.indexOf('\\') >= 0
	        		|| csReportFileName.equals("..") || csReportFileName.equals(".") )
	        {
	            // Names that would point outside the reports directory are rejected
	            log.info("Invalid report file name: '" + csReportFileName + "'");
	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0501") );
	            return null;
	        }
	        else if ( xmlcontent.length() == 0 )
	        {
	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0500") );
	            return null;
	        }
	        
	        // Without permission to overwrite, an existing file in the reports directory or an
	        // existing package of the same name stops the save.
	        if (!allowOverwrite) {
		        // check if the report already exists
		        try{
		        	boolean exists = false;
			        // The path is the reports directory string followed directly by the file name.
			        File file = new File( PTUtility.getCSReportsDir() + csReportFileName );
			        if ( file.exists() ) {
			        	exists = true;
		        	}
			        
		        	if(exists) {
			        	error.setGeneralError( PTUtility.getSystemData().getResourceString("java0502") );
		        		return null;
		        	}
		        }
		        catch(Exception e) {
		        	error.setGeneralError( PTUtility.getSystemData().getResourceString("java0502") );
		        	return null;
		        }
		        	
	        	// Check whether package with same name exist in the system data
	        	if(DbUtils.doesPackageExist(csReportFileName)) {
	        		// The package check runs only when the file itself does not exist.
	        		error.setGeneralError( PTUtility.getSystemData().getResourceString("java0503") );
	        		return null;
	        	}
	        }
	        
	        // Save the file
	        String contentToSave = defaultXMLVersion + xmlcontent;
	    	// One ReportMgr saves and then installs or uninstalls, in that order.
	    	ReportMgr reportManager = new ReportMgr();
	        boolean success =  reportManager.SaveCSReport( contentToSave, csReportFileName, error );
            if (!success)
            {
	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0504") );
                return null;
            }
            
            if (error.isFatalError())
            {
	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0504") );
                return null;
            }
            // Install runs only after a successful save; its failure returns null, but the saved
            // file stays.
            if(doIntstall){
              	 success = reportManager.InstallCSReport(csReportFileName, token, error, false);
            	 if (!success)
                 {
     	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0505") );
                     return null;
                 }
            	 if (error.isFatalError())
                 {
    	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0505") );
                    return null;
                 }
            	 returnmsg = PTUtility.getSystemData().getResourceString("java0506");
            	 
            }
            
        	// When both flags are set, install runs first and then uninstall, and the uninstall
        	// message is the one shown.
        	if(doUnintstall){
           	 success = reportManager.UninstallCSReport(csReportFileName, token, error, false);
           	 if (!success)
                {
    	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0507") );
                    return null;
                }
           	 if (error.isFatalError())
                {
   	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0507") );
                   return null;
                }
           	returnmsg = PTUtility.getSystemData().getResourceString("java0508");
           	}
            
            // The message tells whether the report was only saved, installed or uninstalled.
            return LoadStatusSuccessTemplate(returnmsg, templateFlag, role, token, error );
        }
        catch (Exception ex)
        {
	    	log.error("PTAdminActions: SaveCSReport: Failed to Set Rational Change Report", ex);
	        error.setGeneralError( PTUtility.getSystemData().getResourceString("java0509") );
            return null;
        }
    }
	
	// Saves list box configuration XML through ListboxMgr, reloads all configuration files and, on
	// a central server, asks the periodic thread for an update.
	protected String SaveLBProcess(RequestParameters rp, PTError error)
	{
	    try
	    {
            String xmlcontent = rp.getParameter("XML_CONTENT");
		    String templateFlag       = rp.getParameter("TEMPLATE_FLAG");
		    String role               = rp.getParameter("role");
		    String token              = rp.getParameter("token");

	        if (xmlcontent == null)
	        {
	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0510") );
	            return null;
	        }
	        else if (xmlcontent.length() == 0)
	        {
	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0510") );
	            return null;
	        }

	        // Save the file
	    	ListboxMgr listboxManager = new ListboxMgr();
	    	// A false result or a fatal error gives the same failure message, and nothing is
	    	// reloaded.
	    	boolean success =  listboxManager.saveLbProcess( xmlcontent, error );
            if (!success)
            {
	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0511") );
                return null;
            }
            
            if (error.isFatalError())
            {
	            error.setGeneralError( PTUtility.getSystemData().getResourceString("java0511") );
                return null;
            }

            // The success page is rendered before the reload, so it uses the configuration data as
            // it was before.
            String returnVal = LoadStatusSuccessTemplate( PTUtility.getSystemData().getResourceString("java0512"), templateFlag, role, token, error );
            CcmApi api = new CcmApi();
            // Any exception from the reload or the notice makes the action return null, even
            // though the file was saved.
            api.loadAllConfigurationFiles();
            // Notify the background thread
            if(ServiceLocator.getServerTypeService().isCentralServer())
            	PeriodicThread.getInstance().performOnDemandUpdate(0);
            return returnVal;
        }
        catch (Exception ex)
        {
	    	log.error("PTAdminActions: SetLBProcess: Failed to Set Listbox Configuration Data", ex);
	        error.setGeneralError( PTUtility.getSystemData().getResourceString("java0511") );
		    return null;
	    }
	}

	// Applies transaction server settings from the admin page in a fixed order: check the new
	// hosts and databases, rewrite the TRANS_SERVER_CONFIG section of pt.cfg, apply the live
	// settings, then rebalance. The success page is rendered first but returned only if no fatal
	// error was left.
	protected String updateTransServerConfig(RequestParameters rp, PTError error){

		CcmApi ccmApi = new CcmApi();
		try{
			String templateFlag  = rp.getParameter("TEMPLATE_FLAG");
			String role          = rp.getParameter("role");
			String token         = rp.getParameter("token");
			
	    	// Build the success page before the changes are applied
			String xmlcontent    = rp.getParameter("XML_CONTENT");
			// Rendering comes before any change, so the page shows the state before this update.
			String returnVal	 = LoadStatusSuccessTemplate( PTUtility.getSystemData().getResourceString("java0513"), templateFlag, role, token, error );
	    	
			// Validation throws on the first problem, so nothing is saved or applied after a
			// failed check.
			validateTransServerConfig(rp, error);    		
			// The file is rewritten before the live changes, so a failure while applying live
			// changes leaves the new file in place.
			saveTransServerConfig(xmlcontent);
			
			// Live updates record their own failures in error and carry on, so one failed part
			// does not stop the rest.
			updateLiveTransServerSettings(rp, error);
			// Rebalancing runs even when earlier live updates recorded errors.
			ccmApi.BalanceTransactionServer();
			
			// A fatal error left by the live updates discards the prepared success page.
			if (error.isFatalError()) {
				return null;
			}
	            
    		return returnVal;
		}
		catch(IOException ex){
	    	log.error("PTAdminActions: updateTransServerConfig: could not save transaction server settings", ex);
	        error.setGeneralError( PTUtility.getSystemData().getResourceString("java0514") );
		    return null;								
		}
		catch(NameException ex){
			// already handled
			return null;
		}
		catch(Exception ex){			
	    	log.error("PTAdminActions: updateTransServerConfig" , ex);
	        error.setGeneralError( PTUtility.getSystemData().getResourceString("java0515") );
		    return null;										
		}
		
	}
	
	// Checks the requested changes before anything is saved. Each added host must answer a test
	// session start within the offload wait time, and on servers that are not stand-alone the
	// added and modified databases may not collide with existing local databases. Throws on the
	// first problem after putting a message into perror.
	private void validateTransServerConfig(RequestParameters rp, PTError perror) throws NameException, Exception {
		String sNHW = null;		
		Vector vValues = null;
		String value = null;
		//	"hostType" is returned as a String value NT for Windows & UNIX for UNIX 
		
		String sHostName = null;
		String hostType = null;
    	
		CcmHost cmHost = null;
    	CcmStart cmStart = null;
		// Each added host item carries [NAME] and [HOST_TYPE] sections; the type is read as "NT"
		// or "UNIX".
		sNHW = rp.getParameter(PARAM_ADDED_HOSTS);
		if ( sNHW != null ) {
			vValues = PTUtility.parseValues(sNHW, "[CONTINUUS_CFG_DELIMITER]");
			for ( int j = 0; j < vValues.size(); ++j ) {		
				value = (String)vValues.get(j);
				sHostName = StringUtils.extract(value, "[NAME]", "[/NAME]");
				hostType = StringUtils.extract(value, "[HOST_TYPE]", "[/HOST_TYPE]");
	            	
				try {
	    			// Start a test session to verify that the host answers in time
	    			cmHost = new CcmHost(sHostName,CcmHost.Type.fromString(hostType),PTUtility.getCcmHome(), new SystemDataTransactionSettings(PTUtility.getSystemData()));
					// The start runs on its own thread so join can bound the wait by
					// GetOffloadWait.
					cmStart = new CcmStart(cmHost,PTUtility.getSystemData().GetOffloadWait());
					cmStart.start();
					cmStart.join(PTUtility.getSystemData().GetOffloadWait());
					// A thread still running after the wait counts as a slow host; it is
					// interrupted and the check fails.
					if(cmStart.isAlive()){
						cmStart.interrupt();
						cmStart=null;
						perror.setGeneralError(PTUtility.getSystemData().getResourceString("java0516", sHostName));
						throw new Exception("Slow host connection detected.");
					}
					
					// A start that finished but was not validated fails with a message naming the
					// missing port, picked by host type.
					if(cmStart.getValidated()==false){
						cmStart = null;
						if(hostType.equalsIgnoreCase("NT")) {
							perror.setGeneralError(PTUtility.getSystemData().getResourceString("java0517",sHostName));
							throw new Exception("Unable to update transaction server config, could not find ess port for host: " + sHostName);
						}
						perror.setGeneralError(PTUtility.getSystemData().getResourceString("java0518",sHostName));
						throw new Exception("Unable to update transaction server config, could not find esd port for host: " + sHostName);
					}	
	    		}
	    		catch ( UnknownHostException ex ) {
	    			perror.setGeneralError(PTUtility.getSystemData().getResourceString("java0519", sHostName));
	    			throw new Exception("Unable to update transaction server config, unknown host: " + sHostName);
	    		}
	    		catch ( Exception ex ) {
	    			throw ex;
	    		}
			}
		}
		// Database checks are skipped on a stand-alone server.
		if(!ServiceLocator.getServerTypeService().isStandAloneServer()) {
			String added_databases = rp.getParameter(PARAM_ADDED_DBS);
			if(added_databases != null) {
				// An item such as "[NAME]db1[/NAME][ALIAS]One[/ALIAS]" becomes an entry named db1
				// with label One.
				List<DatabaseEntry> newDatabases = new ArrayList<DatabaseEntry>();		
				vValues = PTUtility.parseValues(added_databases, "[CONTINUUS_CFG_DELIMITER]");
				for(int i = 0; i < vValues.size(); ++i) {
					value = (String)vValues.get(i);
					DatabaseEntry entry = new DatabaseEntry( StringUtils.extract(value, "[NAME]", "[/NAME]") );
					entry.setLabel(StringUtils.extract(value, "[ALIAS]", "[/ALIAS]"));
					newDatabases.add(entry);
				}				

				List<DatabaseEntry> existingDatabases = ServiceLocator.databaseInfoProvider().getAllLocalDatabases();
				
				// Only the first collision is reported; its message goes into perror and into a
				// NameException.
				List<DatabaseError> invalidDatabaes = ServiceUtils.checkDatabaseCollision(newDatabases,existingDatabases);
				Iterator<DatabaseError> itr = invalidDatabaes.iterator();
				if (itr.hasNext()) {
					DatabaseError dbError = itr.next();
					log.error(dbError.getErrorMessage());
					perror.setErrorCode(1);
					perror.setMessage(dbError.getErrorMessage());
					throw new NameException(dbError.getErrorMessage());
				}
			}
			String modified_databases = rp.getParameter(PARAM_MODIFIED_DBS);
			if(modified_databases != null){
				List<DatabaseEntry> modifiedDatabases = new ArrayList<DatabaseEntry>();		
				vValues = PTUtility.parseValues(modified_databases, "[CONTINUUS_CFG_DELIMITER]");
				for(int i = 0; i < vValues.size(); ++i) {
					value = (String)vValues.get(i);
					DatabaseEntry entry = new DatabaseEntry( StringUtils.extract(value, "[NAME]", "[/NAME]") );
					entry.setLabel(StringUtils.extract(value, "[ALIAS]", "[/ALIAS]"));
					modifiedDatabases.add(entry);
				}					
				
				List<DatabaseEntry> existingDatabases = ServiceLocator.databaseInfoProvider().getAllLocalDatabases();
				
				// A modified database is taken out of the existing list so it does not collide
				// with its own stored entry; removeAll uses DatabaseEntry.equals for this.
				existingDatabases.removeAll(modifiedDatabases);

				List<DatabaseError> invalidDatabases = ServiceUtils.checkDatabaseCollision(modifiedDatabases, existingDatabases);
				Iterator<DatabaseError> itr = invalidDatabases.iterator();
				if (itr.hasNext()) {
					DatabaseError dbError = itr.next();
					log.error(dbError.getErrorMessage());
					perror.setErrorCode(1);
					perror.setMessage(dbError.getErrorMessage());
					throw new NameException(dbError.getErrorMessage());
				}
			}
		}
	}
	
	// Applies the posted settings to the running server: four timer values, host changes, optional
	// start arguments, database changes and the CM session user. Host and database failures are
	// recorded in error without stopping the rest; the session pool is restarted only when the
	// session user changed.
	private void updateLiveTransServerSettings(RequestParameters rp, PTError error) throws IOException {
		String sNHW = null;		
		
	    String xmlcontent    = rp.getParameter("XML_CONTENT");
		// The four timer values are taken from between their markers in XML_CONTENT and passed on
		// as text.
		sNHW = StringUtils.extract(xmlcontent, "[SESSION_MANAGER_TIMER]", "[/SESSION_MANAGER_TIMER]");
		CcmApi api = new CcmApi();
		api.setSessionManagerTimer(sNHW);
		
		sNHW = StringUtils.extract(xmlcontent, "[ACTIVE_USER_TIMEOUT]", "[/ACTIVE_USER_TIMEOUT]");
		api.setActiveUserTimeout(sNHW);
		
		sNHW = StringUtils.extract(xmlcontent, "[REQUEST_RETRY_COUNT]", "[/REQUEST_RETRY_COUNT]");
		api.setRequestRetry(sNHW);

		sNHW = StringUtils.extract(xmlcontent, "[MAX_SESSION_AGE]", "[/MAX_SESSION_AGE]");
		api.setMaxSessionAge(sNHW);

		// Any exception from the host changes becomes a general error, and the later steps still
		// run.
		try {
			updateHosts(rp,api);
		}
		catch(Exception ex) {
	    	log.info("updateLiveTransServerSettings: Failed to apply Host changes: " + ex);
			error.setGeneralError(PTUtility.getSystemData().getResourceString("java0520"));
		}
		
		String value1 = StringUtils.extract(xmlcontent, "[CCM_OPTIONAL_START_ARGS]", "[/CCM_OPTIONAL_START_ARGS]");
		// Only set the optional start arguments if changed.
		if ( value1.equals(PTUtility.getSystemData().GetOptionalStartArgs()) == false ) {
			// The optional start arguments are applied only when they differ from the current
			// ones, since unchanged values need no update.
			try {
				api.setOptionalStartArgs(value1);
			}
			catch (CcmApiException ex) {
				log.info("updateLiveTransServerSettings: Failed to apply Optional Start Arguments: " + value1);
				error.setGeneralError(PTUtility.getSystemData().getResourceString("java0521", value1));
			}
		}
		// Only CcmApiException is caught here; other exceptions from updateDatabases reach
		// updateTransServerConfig.
		try {
			updateDatabases(rp, api);
		}
		catch (CcmApiException ex) {
			log.info("updateLiveTransServerSettings: Failed to apply Database changes: " + ex.getMessage());
			error.setGeneralError(PTUtility.getSystemData().getResourceString("java0522"));
		}

		//Save the user information for CM session user.
		boolean needRestart = updateCMSessionUser(rp, api);
		
		// A changed session user takes effect by stopping the pool and starting it again with 1; a
		// failed restart is only logged.
		if (needRestart) {
			try {
				api.stopSessionPool();
				api.startSessionPool(1);
			}
			catch (CcmApiException ex) {
				log.error("Failed to Restart Session Pool", ex);
			}
		}
	}
	
	// Stores the CM session user and its generic data when both parameters are present. Returns
	// true only after a successful store, so the caller knows to restart the session pool; any
	// failure is rethrown as IOException.
	private boolean updateCMSessionUser(RequestParameters rp, CcmApi api) throws IOException {
		boolean updateSuccess = false;
		String userName = rp.getParameter(PARAM_CM_SESSION_USER);
		String gData = rp.getParameter("generic_data");
		// Without both values, nothing is stored and false is returned, so the pool is not
		// restarted.
		if (userName != null && gData != null){
			try {
				api.setCMSessionUserInfo(userName, gData);
				updateSuccess = true;
			} 
			catch (IOException ioEx) {
				log.info("Failed to save/update CM session user information");
				// The original IOException is rethrown with its stack trace reset to this point.
				throw (IOException) ioEx.fillInStackTrace();
			} 
			catch (Exception ex) {
				log.info("Failed to save/update CM session user information");
				// Other exceptions become an IOException without a message, so the failure reaches
				// the caller in one exception type.
				throw new IOException();
			}
		}
		return updateSuccess;
	}

	// Applies database changes in a fixed order: deleted, added, modified, enabled, then disabled,
	// followed by cluster collision checks, a privilege refresh, a configuration time stamp update
	// and an audit record. Databases found to collide are stopped rather than refused. Deletions,
	// additions and enables ask for a privilege refresh; modifications and disables do not.
	private void updateDatabases(RequestParameters rp, CcmApi api) throws CcmApiException {
		boolean needToUpdateLDAPInfo = false;
		Vector vValues = null;
		// Collects the deleted and added entries for one DATABASE audit record written at the end.
		Map auditInfomap = new HashMap();
		String value1 = rp.getParameter(PARAM_DELETED_DBS);
		// Deletions run first so a database removed and added again in one request does not
		// collide with its old entry.
		if (value1 != null) {
			needToUpdateLDAPInfo = true;
			vValues = PTUtility.parseValues(value1, "[CONTINUUS_CFG_DELIMITER]");
			for (int j = 0; j < vValues.size(); ++j) {
				String dbId = StringUtils.extract((String) vValues.get(j), "[NAME]", "[/NAME]");
				// On servers that are not stand-alone, relationships of the database are dropped
				// before the database itself.
				if (!ServiceLocator.getServerTypeService()
						.isStandAloneServer()) {
					ServiceLocator.syncEventConsumers()
							.databaseRelationshipsDeleted(dbId);
				}
				api.delDatabase(dbId);
				
				// The TDS registry is updated only on servers that are not remote.
				if (!ServiceLocator.getServerTypeService().isRemoteServer()) {
					ServiceLocator.getTdsApplicationRegistry().setDeleted(dbId);
				}
				DatabaseEntry entry = new DatabaseEntry(dbId);
				entry.setLabel(StringUtils.extract((String) vValues.get(j), "[ALIAS]", "[/ALIAS]"));
				// The DELETE list is created on first use, so the audit map has no DELETE key when
				// nothing was deleted.
				if (auditInfomap.get(AuditConstants.ActionType.DELETE) == null) {
					auditInfomap.put(AuditConstants.ActionType.DELETE, new ArrayList());
				}
				((List) auditInfomap.get(AuditConstants.ActionType.DELETE)).add(entry);
			}

		}
			// addDatabase gets the whole item string; the name is then extracted to look up the
			// loaded entry.
			value1 = rp.getParameter(PARAM_ADDED_DBS);
			if (value1 != null) {
				needToUpdateLDAPInfo = true;
				// The ADD list exists whenever the added parameter is present, even if all items
				// fail.
				auditInfomap.put(AuditConstants.ActionType.ADD, new ArrayList());
				vValues = PTUtility.parseValues(value1, "[CONTINUUS_CFG_DELIMITER]");
				List<DatabaseEntry> enabledDatabases = new ArrayList<DatabaseEntry>();
				for (int j = 0; j < vValues.size(); ++j) {
					// Only databases that are enabled, valid and have no recorded error go into
					// the collision check and the registry.
					api.addDatabase((String) vValues.get(j));
					DatabaseEntry entry = ServiceLocator
							.databaseInfoProvider().getDatabase(
									StringUtils.extract((String) vValues
											.get(j), "[NAME]", "[/NAME]"));
					// De-selecting db if it is in an error state or DcmDelimiter Verification failed.
					// This db wont be a part on privilege evaluation.
					if(entry != null && entry.isEnabled() && !entry.isInvalid() && ErrorUtils.getDatabaseError(entry.getName()) == null )
						enabledDatabases.add(entry);
					((List) auditInfomap.get(AuditConstants.ActionType.ADD)).add(entry);
				}

				// Each collision error stops the database at its path, with the error code and
				// parameters from the check.
				if (enabledDatabases.size() > 0) {

					// Stop databases whose id collides with another database
					List<DatabaseError> errors = ServiceUtils.validateDbIdAndDcmDelimiter(enabledDatabases,
							ServiceLocator.databaseInfoProvider().getAllDatabases());
					if (errors.size() > 0) {
						Iterator error  = errors.iterator();
						while(error.hasNext()){
							DatabaseError dbError = (DatabaseError)error.next();
							api.stopDatabase(dbError.getPath(), true, ErrorConstants.ErrorCode.valueOf(dbError.getErrorCode()), dbError.getErrorParameters());
							log.error(dbError.getErrorMessage());
						}
					}
					// Newly added databases enter the TDS registry only on a stand-alone server,
					// and only while still enabled after the collision step.
					Iterator entries = enabledDatabases.iterator();
					while (entries.hasNext()) {
						DatabaseEntry entry = (DatabaseEntry)entries.next();
						DatabaseEntry database = ServiceLocator.databaseInfoProvider().getDatabase(entry.getName());
						if (ServiceLocator.getServerTypeService().isStandAloneServer() && database.isEnabled()) {
							addDbToTdsRegistry(entry);
						} 
					} 
				}
			}
			
			// A modified item may carry a new alias; the recorded errors of that database take the
			// new label and are saved again.
			value1 = rp.getParameter(PARAM_MODIFIED_DBS);
			if (value1 != null) {
				vValues = PTUtility.parseValues(value1, "[CONTINUUS_CFG_DELIMITER]");
				for (int j = 0; j < vValues.size(); ++j) {
					String dbEntry = (String)vValues.get(j);

					// The database id is taken from [NAME] and the new label from [ALIAS].
					api.modifyDatabase(dbEntry);
					String dbID = StringUtils.extract(dbEntry, "[NAME]","[/NAME]");
					String dbAlias = StringUtils.extract(dbEntry, "[ALIAS]","[/ALIAS]");
					Errors errors = Errors.getInstance();
					// Errors are matched to the database by their path, which holds the database
					// id.
					List dbErrors = (List) errors.getErrors(ErrorConstants.ErrorComponent.DATABASE); 
					for(int k=0; k < dbErrors.size(); k++){
						DatabaseError dbError = (DatabaseError) dbErrors.get(k);
						//Get the database error for the database whose label is changed 
				    	if(dbError.getPath().equals(dbID)){
				    		// Update error with new database label
							if(!dbAlias.equals(dbError.getName())){
								dbError.setName(dbAlias);
							}
				    		// Persist database error
				    		ErrorUtils.logComponentError(dbError);
				    	}
				    }
					// Update TDS registries
					if (!ServiceLocator.getServerTypeService().isRemoteServer()) {	
						ServiceLocator.getTdsApplicationRegistry().modify(dbID, dbAlias);
					}
					// Update the central server name
					if(ServiceLocator.getServerTypeService().isCentralServer() && dbID.equals(PTUtility.getSystemData().getCentralCrDatabase()))

					{
						dbAlias = StringUtils.extract((String)vValues.get(j), "[ALIAS]", "[/ALIAS]");		
					
						// On a central server, renaming the central CR database also changes the
						// central server name when it differs from the one in the cluster info.
						if(PTUtility.getSystemData().getClusterInfo() != null && !dbAlias.equals(PTUtility.getSystemData().getClusterInfo().getCentralServerName())){
							ServerUtils.updateCentralServerNameInCentralServer(dbAlias, true);
						}
						
					}
				}
			}
			
			// Enabled databases are restarted, then checked for collisions in the same way as
			// added ones.
			value1 = rp.getParameter(PARAM_ENABLED_DBS);
			if (value1 != null) {
				needToUpdateLDAPInfo = true;
				vValues = PTUtility.parseValues(value1, "[CONTINUUS_CFG_DELIMITER]");
				List<DatabaseEntry> enabledDatabases = new ArrayList<DatabaseEntry>();
				for (int j = 0; j < vValues.size(); ++j) {
					String dbId = StringUtils.extract((String) vValues.get(j), "[NAME]", "[/NAME]");
					// Restart runs before the lookup so the entry shows the state after the
					// restart.
					api.restartDatabase(dbId);
					DatabaseEntry entry = ServiceLocator.databaseInfoProvider().getDatabase(dbId);
					if(entry != null && entry.isEnabled() && !entry.isInvalid() && ErrorUtils.getDatabaseError(entry.getName()) == null )
						enabledDatabases.add(entry);
				}
				
				if (enabledDatabases.size() > 0) {
					
					// Stop databases whose id collides with another database
					List<DatabaseError> errors = ServiceUtils.validateDbIdAndDcmDelimiter(enabledDatabases,
							ServiceLocator.databaseInfoProvider().getAllDatabases());
					if (errors.size() > 0) {
						Iterator error  = errors.iterator();
						while(error.hasNext()){
							DatabaseError dbError = (DatabaseError)error.next();
							api.stopDatabase(dbError.getPath(), true, ErrorConstants.ErrorCode.valueOf(dbError.getErrorCode()), dbError.getErrorParameters());
							log.error(dbError.getErrorMessage());
						}
					}
					
					// On a stand-alone server every enabled database joins the TDS registry; on a
					// central server only the central CR database does.
					Iterator entries = enabledDatabases.iterator();
					while (entries.hasNext()) {
						DatabaseEntry entry = (DatabaseEntry)entries.next();
						DatabaseEntry database = ServiceLocator.databaseInfoProvider().getDatabase(entry.getName());
						if (ServiceLocator.getServerTypeService().isStandAloneServer() && database.isEnabled()) {		
							addDbToTdsRegistry(database);
						} else if (ServiceLocator.getServerTypeService().isCentralServer() && database.isEnabled()) {		
							addCentralCrDbToTdsRegistry(database);
						} 
					} 					
				}
			}
			// The registrar is notified after the registry changes above and before disabled
			// databases are stopped.
			if(!ServiceLocator.getServerTypeService().isRemoteServer()) {
				ServiceLocator.getTdsApplicationRegistry().notifyRegistrar();
			}
			
			// Disabled databases are stopped with DB_DISABLED_BY_USER and the requesting user as
			// parameter, so the error shows who disabled them.
			value1 = rp.getParameter(PARAM_DISABLED_DBS);
			if (value1 != null) {
				vValues = PTUtility.parseValues(value1, "[CONTINUUS_CFG_DELIMITER]");
				for (int j = 0; j < vValues.size(); ++j) {
					String dbId = StringUtils.extract((String) vValues
							.get(j), "[NAME]", "[/NAME]");
					//Call the method to unload database.
					api.stopDatabase(dbId, true, ErrorConstants.ErrorCode.DB_DISABLED_BY_USER, new String[]{rp.getParameter("user")});
				}
			}

		// A remote server with a remote configuration passes its changes to the central server; a
		// central server with remote servers stops every local database that collides with a
		// remote one.
		if (ServiceLocator.getServerTypeService().isRemoteServer() && !RemoteServerConfiguration.getInstance().isEmpty()) {
			ServiceUtils.updateCentralServer(api);
		} else if (ServiceLocator.getServerTypeService().isCentralServer() && !ServiceLocator.remoteServers().getRemoteServers().isEmpty()){
			List<DatabaseError> dbErrors = ServiceUtils.checkDatabaseCollision(ServiceLocator.databaseInfoProvider().getAllLocalDatabases(), ServiceLocator.databaseInfoProvider().getAllRemoteDatabases());
			Iterator<DatabaseError> itr = dbErrors.iterator();
			while(itr.hasNext()) {
				DatabaseError dbError = itr.next();
				api.stopDatabase(dbError.getPath(), true, ErrorConstants.ErrorCode.valueOf(dbError.getErrorCode()), dbError.getErrorParameters());
				log.error(dbError.getErrorMessage());
			}
		}
		
		// The privilege refresh and the background thread update run only when a database was
		// deleted, added or enabled.
		if (needToUpdateLDAPInfo) { 
			ServiceLocator.privilegeProvider().performOnDemandUpdate();
			// Notify the background thread
            PeriodicThread.getInstance().performOnDemandUpdate(1);
		}
		// The configuration time stamp is updated on every call, whether or not anything changed.
		ServerUtils.updateConfigurationTimeStamp();

		// An audit record is written only with auditing on and at least one deleted or added
		// entry.
		if (PTUtility.getSystemData().adminAuditEnabled()) {
			if(!auditInfomap.isEmpty()) {
				adminAuditLoggerForDatabase(auditInfomap, rp.getParameter("user"));			
			} 
		}
	}

	// Adds the database to the TDS registry only when it is the central CR database.
	private void addCentralCrDbToTdsRegistry(DatabaseEntry database) {
		if ( database.getName().equals(PTUtility.getSystemData().getCentralCrDatabase()) ) {
			addDbToTdsRegistry(database);
		}
	}

	// Adds a registry entry only when none exists for the name, so calling again for the same
	// database changes nothing.
	private void addDbToTdsRegistry(DatabaseEntry database) {
		if (ServiceLocator.getTdsApplicationRegistry().getTdsApplicationRegistryEntry(database.getName()) == null) {
			ServiceLocator.getTdsApplicationRegistry().add(new TdsApplicationRegistryEntry(database.getName(), database.getLabel()));
			// The invalid flag is copied onto the new registry entry so the registry shows the
			// same state as the database.
			if(database.isInvalid()){
				ServiceLocator.getTdsApplicationRegistry().getTdsApplicationRegistryEntry(database.getName()).setInvalid(true);
			}
		}
	}

	// Applies host changes in the order delete, add, modify, enable, disable. Deletes, restarts
	// and stops use the name extracted from [NAME]; adds and modifies pass the whole item string.
	private void updateHosts(RequestParameters rp, CcmApi api) {
		Vector vValues;
		String value;

		// Deletions come first so a host removed and added again in one request is recreated
		// instead of clashing.
		String sNHW = rp.getParameter(PARAM_DELETED_HOSTS);
		if ( sNHW != null ) {
			vValues = PTUtility.parseValues(sNHW, "[CONTINUUS_CFG_DELIMITER]");
			for ( int j = 0; j < vValues.size(); ++j ) {
				value = (String)vValues.get(j);
				api.delHost(StringUtils.extract(value, "[NAME]", "[/NAME]"));		
			}
		}

		// These are the same items validateTransServerConfig already test-connected.
		sNHW = rp.getParameter(PARAM_ADDED_HOSTS);
		if ( sNHW != null ) {
			vValues = PTUtility.parseValues(sNHW, "[CONTINUUS_CFG_DELIMITER]");
			for ( int j = 0; j < vValues.size(); ++j ) {
				value = (String)vValues.get(j);
				api.addHost(value);		
			}
		}
		
		sNHW = rp.getParameter(PARAM_MODIFIED_HOSTS);
		if ( sNHW != null ) {
			vValues = PTUtility.parseValues(sNHW, "[CONTINUUS_CFG_DELIMITER]");
			for ( int j = 0; j < vValues.size(); ++j ) {
				value = (String)vValues.get(j);
				api.modifyHost(value);		
			}
		}
		
		// Enabling a host restarts it by name.
		sNHW = rp.getParameter(PARAM_ENABLED_HOSTS);
		if ( sNHW != null ) {
			vValues = PTUtility.parseValues(sNHW, "[CONTINUUS_CFG_DELIMITER]");
			for ( int j = 0; j < vValues.size(); ++j ) {
				value = (String)vValues.get(j);
				api.restartHost(StringUtils.extract(value, "[NAME]", "[/NAME]"));		
			}
		}
		
		sNHW = rp.getParameter(PARAM_DISABLED_HOSTS);
		if ( sNHW != null ) {
			vValues = PTUtility.parseValues(sNHW, "[CONTINUUS_CFG_DELIMITER]");
			for ( int j = 0; j < vValues.size(); ++j ) {
				value = (String)vValues.get(j);
				String sHostName = StringUtils.extract(value, "[NAME]", "[/NAME]");
				String username = rp.getParameter("user");		
				
				// Disabling stops the host with HOST_DISABLED_BY_USER and the requesting user, so
				// the error shows who disabled it.
				HostError hostError = new HostError(sHostName, ErrorConstants.ErrorCode.HOST_DISABLED_BY_USER, new String[]{username});
				api.stopHost(hostError, true);
			}
		}
	}
	
	// Replaces the TRANS_SERVER_CONFIG section of pt.cfg with lines built from the posted content.
	// Throws IOException when the section cannot be found or the file cannot be written.
	private void saveTransServerConfig(String xmlcontent) throws IOException  {
        String filename = PTUtility.getWsconfigDir() + "pt.cfg";
        String temp = PTUtility.loadFile( filename, "UTF-8" );     
        // The result is empty when the start or end marker is missing or the end does not follow
        // the start.
        int[] indices = getTransServerCfgIndices(temp);
        if ( indices.length == 0 ) {
	    	throw new IOException("pt.cfg: missing or malformed section: [TRANS_SERVER_CONFIG]...[/TRANS_SERVER_CONFIG]");
        }
  	  
        // Everything from the start of the opening marker to the end of the closing marker is
        // replaced, markers included, so the text from parseServerXmlData takes their place too.
        // The file around the section is kept unchanged.
        String updated = temp.substring(0, indices[0]) + parseServerXmlData(xmlcontent) + temp.substring(indices[1]);
        // The whole file is written back in one call; a false result becomes an IOException.
        boolean successCriteria = DbUtils.WriteFile(filename, updated);
        if ( successCriteria == false ) {
	    	throw new IOException("pt.cfg could not be written");
        }
	}
	
    // Finds the section from the start of "[TRANS_SERVER_CONFIG]" to just after the last
    // "[/TRANS_SERVER_CONFIG]". Each marker must begin a line, except that the opening one may
    // also begin the file. With "\n" as separator and s =
    // "A\n[TRANS_SERVER_CONFIG]\nx\n[/TRANS_SERVER_CONFIG]\nB", start is 2 and end is 48, so
    // s.substring(48) is "\nB".
    private int[] getTransServerCfgIndices(String s) {
    	int entryTag1;
    	
    	// A marker at the very start of the file has no separator before it, so it is checked on
    	// its own.
    	if ( s.startsWith("[TRANS_SERVER_CONFIG]") == true ) {
    		entryTag1 = 0;
    	}
    	else {
    		// The match includes the separator before the marker, so its length is added to point
    		// at the marker itself: a match at 1 gives start 2.
    		entryTag1 = s.indexOf(PTUtility.Line_Separator + "[TRANS_SERVER_CONFIG]");
	    	if ( entryTag1 != -1 ) {
		    	entryTag1 = entryTag1 + PTUtility.Line_Separator.length();
	    	}
    	}
    	
    	// lastIndexOf with s.length() searches the whole string from the end, so the last closing
    	// marker wins. Adding the separator-plus-marker length, 23 for "\n" as separator, points
    	// just past it.
    	int entryTag2 = s.lastIndexOf(PTUtility.Line_Separator + "[/TRANS_SERVER_CONFIG]", s.length());
    	if ( entryTag2 != -1 ) {
	    	entryTag2 = entryTag2 + (PTUtility.Line_Separator + "[/TRANS_SERVER_CONFIG]").length();
    	}
    	
    	// An empty array tells the caller the section is missing or malformed.
    	if ( entryTag1 == -1 || entryTag2 <= entryTag1 ) {
    		return new int[0];
    	}

    	return new int[] {entryTag1, entryTag2};
    }

    // Turns the posted section text into file lines: each "|"-separated piece is written on its
    // own line, ending with Line_Separator.
    private String parseServerXmlData(String xmlcontent) {
    	// "\r\n" is replaced before "\r" so each Windows line break becomes one space, not two. A
    	// bare "\n" is not replaced.
    	xmlcontent = PTUtility.substitute(xmlcontent, "\r\n", " ");
    	xmlcontent = PTUtility.substitute(xmlcontent, "\r", " ");
    	StringBuilder sb1 = new StringBuilder("");
		// With "\n" as separator, "[A]1|[B]2" becomes "[A]1\n[B]2\n".
		Vector vValues = PTUtility.parseString(xmlcontent, "|");
		for ( int i = 0; i < vValues.size(); ++i ) {
			sb1.append(vValues.elementAt(i));
			sb1.append(PTUtility.Line_Separator);
		}	    	
	    return sb1.toString();
    }

	// Renders the audit log view template with the error object, an empty ContextData, role and
	// token. Returns an empty string, not null, when the template cannot be found or parsed.
	protected String getAuditView(RequestParameters rp, PTError error) {
		Hashtable h = new Hashtable();
        ContextData cd = new ContextData();

        // The template gets the same PTError, so errors raised while rendering end up in the
        // caller's error.
        h.put("PT_ERROR", error);
        h.put("CONTEXT_DATA", cd);
        h.put("role", rp.getParameter("role"));
		h.put("token", rp.getParameter("token"));
        
		String html = "";
        try {
            TemplateParser tp = new TemplateParser();
            // AuditLogger.generateView supplies the template path; a missing file gives the
            // localized audit log error.
            html = tp.evaluate(h, new File(AuditLogger.generateView()));
            if ( error.isFatalError() ){
                error.appendMessage("Failed to Parse the Template");
			}
        } catch (FileNotFoundException e) {
        	error.setGeneralError(PTUtility.getSystemData().getResourceString(
			"auditLogError"));
		} catch (WsletException wex) {
			log.info("LoadTemplate Exception: " + wex.getMessage());
			error.setGeneralError("Failed to Load the Template");
		}
		// Any text the parser produced is returned even when it left a fatal error.
		return html;
	}
				
    // Flips the global debug flag and reports its new state; the success message matches the new
    // setting.
    protected String ToggleDebugAction( RequestParameters rp, PTError error )
    {
        // Initialize local variables.
        String returnVal = null;
        
        try
        {
            String templateFlag  = rp.getParameter("TEMPLATE_FLAG");
            String role          = rp.getParameter("role");
            String token         = rp.getParameter("token");
    
            // The check and the change are two separate calls, so two requests at the same time
            // may both see the same old value.
            if ( PTUtility.getDebug() )
            {
                PTUtility.setDebug(false);
                
                // All is completed successfully so create the appropriate return message
                returnVal = LoadStatusSuccessTemplate( PTUtility.getSystemData().getResourceString("java0242"), templateFlag, role, token, error );
            }
            else
        {
                PTUtility.setDebug(true);
                
                // All is completed successfully so create the appropriate return message
                returnVal = LoadStatusSuccessTemplate( PTUtility.getSystemData().getResourceString("java0241"), templateFlag, role, token, error );
            }
        }
        catch (Exception e)
        {
        	log.error("ToggleDebugAction Exception: Failed to Toggle the Debug Flag", e );
    		
            // Return Error Status message
            error.appendMessage( PTUtility.getSystemData().getResourceString("java0525") );
            error.setGeneralError();
            returnVal = null;
        }
        
        return returnVal;
    }
        
    // Deletes the debug log. Both outcomes render a success page, with a different message for a
    // failed delete; only an exception gives a null result.
    protected String ClearLogAction( RequestParameters rp, PTError error )
    {
        // Initialize local variables.
        String returnVal = null;
        
        try
        {
            // Repopulate local variables
            String templateFlag   = rp.getParameter("TEMPLATE_FLAG");
            String role           = rp.getParameter("role");
            String token          = rp.getParameter("token");
            
            // If successful then
            if ( PTUtility.deleteDebug() )
            {
                // Here a true result from deleteDebug means the log was deleted.
                returnVal = LoadStatusSuccessTemplate( PTUtility.getSystemData().getResourceString("java0243"), templateFlag, role, token, error );
            }
            else
            {
                returnVal = LoadStatusSuccessTemplate( PTUtility.getSystemData().getResourceString("java0244"), templateFlag, role, token, error );
            }
        }
        catch (Exception e)
        {
        	log.error("ClearLogAction Exception: Failed to Clear the Log File", e );
    		
            // Return Error Status message
            error.appendMessage( PTUtility.getSystemData().getResourceString("java0526") );
            error.setGeneralError();
            returnVal = null;
        }
        
        return returnVal;
    }
    
    // Builds an HTML page by hand that shows the debug log in a text area, with a reload link that
    // posts the viewlog action again using the same role, token and timestamp.
    protected String ViewLogAction( RequestParameters rp, PTError error )
    {
        // Initialize local variables.
        String returnVal = null;
        
        try
        {
            StringBuilder dynamicTemplate = new StringBuilder();

            // OPEN THE TEMPLATE
            dynamicTemplate.append("<HTML>");
    
            // HEAD
            dynamicTemplate.append("<HEAD>");
            dynamicTemplate.append( PTUtility.getMetaDataContentType() + PTUtility.Line_Separator );
    
            // TITLE
            dynamicTemplate.append("<TITLE>");
            dynamicTemplate.append( PTUtility.getSystemData().getResourceString("productName") );
            dynamicTemplate.append("</TITLE>");
            
            // SCRIPTS
            dynamicTemplate.append("<SCRIPT LANGUAGE=\"JavaScript1.1\">");
            
            // Request values go into single-quoted script strings, so they pass through
            // escapeJsString; a null value becomes the text 'null'.
            dynamicTemplate.append("token = ").append("'").append( escapeJsString(rp.getParameter("token"))     ).append("';");
            dynamicTemplate.append("role = ").append("'").append( escapeJsString(rp.getParameter("role"))      ).append("';");
            dynamicTemplate.append("timestamp = ").append("'").append( escapeJsString(rp.getParameter("timestamp")) ).append("';");
            dynamicTemplate.append("window.focus();");
            
            // JUMP TO ADMIN ACCESS PAGE
            dynamicTemplate.append("function viewlog_OnClick()");
            dynamicTemplate.append("{");
    
            // The reload link fills the hidden form below from the script variables and submits it
            // back to the admin action URL.
            dynamicTemplate.append("window.document.pt_admin_action.method              = 'POST';");
            dynamicTemplate.append("window.document.pt_admin_action.action              = '").append( PTUtility.getPTAdminAction() ).append("';");
            dynamicTemplate.append("window.document.pt_admin_action.target              = '_self';");
            dynamicTemplate.append("window.document.pt_admin_action.ACTION_FLAG.value   = 'viewlog';");
            dynamicTemplate.append("window.document.pt_admin_action.role.value          = role;");
    		dynamicTemplate.append("window.document.pt_admin_action.token.value         = token;");
            dynamicTemplate.append("window.document.pt_admin_action.timestamp.value     = timestamp;");
            dynamicTemplate.append("window.document.pt_admin_action.submit();");
    
            dynamicTemplate.append("}");
            
            dynamicTemplate.append("</SCRIPT>");
    
            // END HEAD
            dynamicTemplate.append("</HEAD>");
    
            dynamicTemplate.append("<BODY BGCOLOR=gray>");
    
            // ADMIN ACCESS LINK
            dynamicTemplate.append("<A HREF='javascript:viewlog_OnClick()'><IMG SRC='").append( PTUtility.getPTImages() ).append( "ws_reload.gif' BORDER=0 ALT='Reload the Log File'></A>");
            
            // DISPLAY THE TEXTAREA FILE
            dynamicTemplate.append("<FORM NAME=viewlog ONSUBMIT=\"return(false);\">");
            dynamicTemplate.append("<CENTER>");
            dynamicTemplate.append("<TEXTAREA NAME=logfile ROWS=30 COLS=80 WRAP=virtual>");
            // The log text is HTML-escaped so markup inside it stays text in the text area;
            // String.valueOf turns a null log into "null".
            dynamicTemplate.append( escapeHtml(String.valueOf(PTUtility.readDebug())) );
            dynamicTemplate.append("</TEXTAREA>");
            dynamicTemplate.append("</CENTER>");
            dynamicTemplate.append("</FORM>");
    
            // ADMIN ACCESS FORM
            dynamicTemplate.append("<FORM NAME='pt_admin_action'>");
    
            // The hidden fields start as NO_ACTION and are set by viewlog_OnClick just before
            // submitting.
            dynamicTemplate.append("<INPUT NAME='ACTION_FLAG' TYPE=HIDDEN VALUE='NO_ACTION'>");
            dynamicTemplate.append("<!-- PT Security Data -->");
            dynamicTemplate.append("<INPUT NAME='role'        TYPE=HIDDEN VALUE='NO_ACTION'>");
    		dynamicTemplate.append("<INPUT NAME='token'       TYPE=HIDDEN VALUE='NO_ACTION'>");
            dynamicTemplate.append("<INPUT NAME='timestamp'   TYPE=HIDDEN VALUE='NO_ACTION'>");
    
            dynamicTemplate.append("</FORM>");
    
    
           // END THE TEMPLATE
            dynamicTemplate.append("</BODY>");
            dynamicTemplate.append("</HTML>");
    
            returnVal = dynamicTemplate.toString();
        }
        catch (Exception e)
        {
        	log.error("ViewLogAction Exception: Failed to Load the Log File", e );
    		
            // Return Error Status message
            error.appendMessage( PTUtility.getSystemData().getResourceString("java0527") );
            error.setGeneralError();
            returnVal = null;
        }
        
        return returnVal;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString( String value )
    {
        // Null returns the word null, which the caller puts between quotes, so the script sees the
        // string 'null'.
        if ( value == null )
        {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for ( int i = 0; i < value.length(); i++ )
        {
            char c = value.charAt(i);
            // Quotes and backslashes are escaped so the value cannot end the string: "a'b" becomes
            // "a\'b". Angle brackets become \x3C and \x3E so a value holding "</SCRIPT>" cannot
            // close the script element, and CR and LF keep the literal on one line.
            switch ( c )
            {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"':  sb.append("\\\""); break;
                case '<':  sb.append("\\x3C"); break;
                case '>':  sb.append("\\x3E"); break;
                case '\r': sb.append("\\r"); break;
                case '\n': sb.append("\\n"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    // Escapes text placed inside an HTML element
    private static String escapeHtml( String value )
    {
        // Only &, < and > are replaced, enough for text inside an element such as the text area:
        // "a<b&c" becomes "a&lt;b&amp;c". Quotes are left alone because the text is not placed in
        // an attribute. The value must not be null.
        StringBuilder sb = new StringBuilder(value.length());
        for ( int i = 0; i < value.length(); i++ )
        {
            char c = value.charAt(i);
            switch ( c )
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default:  sb.append(c);
            }
        }
        return sb.toString();
    }
	
	/**
	 * Load the server status dump into a template.
	 * 
	 * @param userInfo  Currently logged in user and role.
	 * @param error     Fatal error info will be returned.
	 * @return          The filled template.
	 */
	public String loadServerStatusHtml( UserInfo userInfo, PTError error )
	{
		// A role other than exactly "Admin" is logged and refused with a general error and a null
		// result.
		String role    = userInfo.getRole();
		String token   = userInfo.getToken();
	
	    // The user must be an admin.
		if ( !role.equals( "Admin" ) )
		{
		    log.info("User " + userInfo.getUser() + " attempted to view server status with non-admin token.");
		    error.setGeneralError( PTUtility.getSystemData().getResourceString("java0599") );
			return null;
		}
	
	    // Load the server status dump into a template.
	    String templateFile = PTUtility.getSystemData().getTemplateFile( "ServerStatus", role );
	    // The ServerStatus template gets only the token and the user name.
	    Hashtable ht = new Hashtable();
	    ht.put( "token",          token );
	    ht.put( "user",     userInfo.getUser() );
		return loadTemplate( ht, templateFile, error );
	}
	
	
	/******************************************************************
	 * 
	 * Parses the Standard Servlet Parameter Table and updates the
	 * contents of the User Profile Configuration File
	 * 
	 *******************************************************************/
	protected Hashtable ParseProfile(RequestParameters rp, String databasename, PTError error) {
		// Builds a table of profile settings from the request parameters. Control fields are
		// skipped, unknown profile fields are dropped, database-bound fields get "_" plus the
		// session database added to their name, and list box values that the list box does not
		// know are stored empty.
		try {
			String name  = null;
			String value = null;
			Hashtable settings = new Hashtable();
			// Retrieve Parameter Table Enumeration
			Enumeration keys = rp.getParameterNames();
			// "user" is added only when the request has at least one parameter, so an empty
			// request gives an empty table.
			if (keys.hasMoreElements()) {
				settings.put("user", databasename);
				while (keys.hasMoreElements()) {
					name = (String) keys.nextElement();
					// Flag 0 matches none of the letter flags in Skip, so only the fixed control
					// names and names containing "_ATTACHMENT" are skipped.
					if (Skip(name, 0))
						continue;
					value = rp.getParameter(name);
					// GET THE ENTRY
					ConfigEntry cfgentry = PTUtility.getSystemData().GetUserProfileEntry(name);
					// generic_data and old_generic_data are kept even without a profile entry;
					// every other field needs one.
					if (name.equalsIgnoreCase("generic_data") || name.equalsIgnoreCase("old_generic_data")) {
						// IS NOT ENTRY. DO NOTHING WITH THIS FIELD
					}
					else {
						if (cfgentry == null) {
							// IS NOT ENTRY. SKIP THIS FIELD
							continue;
						}
						// The user profile attribute is not valid if it requires a database does not currently exist
						if (cfgentry.GetUseDB()) {
							// A database-bound field such as "editor" in database "db1" is stored
							// as "editor_db1".
							CcmApi ccmApi = new CcmApi();
							name += "_" + (ccmApi.GetActiveUserInfo(rp.getParameter("token"))).getDatabase();
						}
					}
					
					// Only non-empty values of known fields are checked against list boxes.
					if ( value.equalsIgnoreCase("") == false && cfgentry != null ) {
						int dataType = cfgentry.GetDataType();
						String controlType = PTUtility.getControlType(dataType);
						String supportedlb1 = "CCM_LISTBOX";
						String supportedlb2 = "CCM_VALUELISTBOX";
						if( controlType.equals(supportedlb1) || controlType.equals(supportedlb2) ) {
							ConfigEntry cfglb = null;
							if( controlType.equals(supportedlb1) )
								cfglb = PTUtility.getSystemData().GetListBoxEntry(cfgentry.GetBaseName());
							else
								cfglb = PTUtility.getSystemData().GetValueListBoxEntry(cfgentry.GetBaseName());

							// Whether the list box is a plain or a value list box depends on the
							// control type for the field's data type. When GetValuebyString
							// returns 0 for the value, it is replaced with an empty string.
							if( ( cfglb != null ) && ( cfglb.GetValuebyString(value) == 0 ) )
								value = "";
						}
					}

					// The value is stored under the possibly suffixed name; a later parameter with
					// the same resulting name replaces the earlier one.
					settings.put(name, value);
				}
			}
			return settings;
		}
		catch (Exception e) {
			log.error(e);
			error.appendMessage(PTUtility.getSystemData().getResourceString("java0528"));
			error.setGeneralError();
			return null;
		}
	}

	/******************************************************************
	 * Parses the User Profile items sent as XML
	 *******************************************************************/
	protected Hashtable ParseProfileXML(RequestParameters rp, String databasename, PTError error) {
		// Builds profile settings from the preferencesXML parameter instead of separate request
		// fields, adding "user" when any setting was found.
		try {
			
			String token = rp.getParameter("token");
			
			String database = rp.getParameter("database");
			
			// TO GET THE PREFERENCES XML DATA.. PARSE AND SAVE THEM...
			Hashtable settings = parseSettingsFromXml(rp.getParameter("preferencesXML"), token, database, error);
			// A fatal error left by the XML parsing returns null before the table is used.
			if (error.isFatalError()) {
				return null;
			}
			// An empty settings table gets no "user" entry.
			if (settings.size() > 0) {
				settings.put("user", databasename);
			}
			// The listing is written at info level but only when debug logging is enabled.
			if (log.isDebugEnabled()) {
				log.info("Requested user preference attributes to save.");
				Enumeration keys = settings.keys();
				while (keys.hasMoreElements()) {
					String name = (String) keys.nextElement();
					// Values of the generic_data attributes are masked in the log
					String lowerName = name.toLowerCase();
					// Names starting with generic_data or old_generic_data, in any case, have
					// their values logged as asterisks.
					String shownValue = (lowerName.startsWith("generic_data") || lowerName.startsWith("old_generic_data"))
							? "********" : (String) settings.get(name);
					log.info("Attribute: '" + name + "' Value: '" + shownValue + "'");
				}
			}
			return settings;

		}
		catch (Exception e) {
			log.error(e);
			error.appendMessage(PTUtility.getSystemData().getResourceString("java0528"));
			error.setGeneralError();
			return null;
		}
	}

	/******************************************************************
	 * Profile Function
	 *******************************************************************/
	protected String do_SubmitProfile(RequestParameters rp, PTError error) {
		// Saves the profile from plain request fields into the user's LDAP data and returns the
		// message from setUserLdapInfo, or null with an error set.
		String token 	= rp.getParameter("token");
		// Parse the current profile
		String returnVal  = null;

		// Get the user name
		String databasename ="";
		try {
			CcmApi ccmApi = new CcmApi();
			databasename = (ccmApi.GetActiveUserInfo(token)).getUser();
		}
		catch (CcmApiException e) {
			log.info("do_SubmitProfile Exception: " + e.getMessage());
			error.appendMessage(PTUtility.getSystemData().getResourceString(
					"java0356"));
			error.setGeneralError();
			return null;
		}
		
		// ParseProfile reports problems through error; a fatal error returns before anything is
		// saved.
		Hashtable settings = ParseProfile(rp, databasename, error);
		if (error.isFatalError()) {
            error.appendMessage(PTUtility.getSystemData().getResourceString("java0528"));
            error.setGeneralError();
			return null;
		} 
		else {
			// A null result from setUserLdapInfo means failure; a non-null one is the message
			// later shown on the status page.
			if ((returnVal = UserPreferenceMgr.setUserLdapInfo(databasename, settings, error)) == null) {
				// Create and Return Error Status message
                error.appendMessage(PTUtility.getSystemData().getResourceString("java0529"));
                error.setGeneralError();
				return null;
			}			
			return returnVal;
		}

	}

	/******************************************************************
	 * Profile Function
	 *******************************************************************/
	protected String do_SubmitProfileXML(RequestParameters rp, PTError error) {
		// Same as do_SubmitProfile, but the settings come from the preferences XML through
		// ParseProfileXML.
		String token 	= rp.getParameter("token");
		// Parse the current profile
		String returnVal  = null;

		// Get the user name
		String databasename = "";
		try {
			CcmApi ccmApi = new CcmApi();
			databasename = (ccmApi.GetActiveUserInfo(token)).getUser();
		}
		catch (CcmApiException e) {
			log.info("do_SubmitProfile Exception: " + e.getMessage());
			error.appendMessage(PTUtility.getSystemData().getResourceString(
					"java0356"));
			error.setGeneralError();
			return null;
		}
		
		// Parsing the XML can already update user list boxes through parseSettingsFromXml, before
		// the settings are saved.
		Hashtable settings = ParseProfileXML(rp, databasename, error);
		if (error.isFatalError()) {
            error.appendMessage(PTUtility.getSystemData().getResourceString("java0528"));
            error.setGeneralError();
			return null;
		} else {
			if ((returnVal = UserPreferenceMgr.setUserLdapInfo(databasename, settings, error)) == null) {
				// Create and Return Error Status message
                error.appendMessage(PTUtility.getSystemData().getResourceString("java0529"));
                error.setGeneralError();
				return null;
			}
			return returnVal;
		}

	}

	/******************************************************************
	 * Updates the User Profile Configuration File
	 *******************************************************************/
	protected String UpdateUserProfileAction(RequestParameters rp, PTError error) {
		// Initialize variables
		String returnVal = null;
		// Saves the profile through do_SubmitProfile, then loads the user's configuration file and
		// writes it back with SetUserCfg. The message from the save becomes the success text.
		String do_SubmitProfileStr = null;
		// Get the template flag parameter
		String templateFlag = rp.getParameter("TEMPLATE_FLAG");
		String role = rp.getParameter("role");
		String token = rp.getParameter("token");
		String user = rp.getParameter("user");
		ConfigFile config = null;
		// Parse the current profile
		try {
			// A null result gets one more message; a non-null result with a fatal error puts the
			// returned text and a second message into error.
			if ((do_SubmitProfileStr = do_SubmitProfile(rp, error)) == null) {
				// Create and Return Error Status message
                error.appendMessage(PTUtility.getSystemData().getResourceString("java0530"));
                error.setGeneralError();
				return null;
			}
			// A fatal error can come with a non-null result, so both cases are checked.
			if (error.isFatalError()) {
				error.appendMessage(do_SubmitProfileStr);
                error.appendMessage(PTUtility.getSystemData().getResourceString("java0232"));
				return null;
			}
		}
		catch (Exception e) {
			log.error(e);
			// Create and Return Error Status message
            error.appendMessage(PTUtility.getSystemData().getResourceString("java0530"));
            error.setGeneralError();
			return null;
		}

		// GET CONFIGURATION FILE
		// Load configuration file
		config = PTUtility.getSystemData().GetUserCfg(user, token, error, true);
		// The configuration is found by the "user" parameter, not the user resolved from the
		// token.
		if (error.isFatalError()) {
			error.appendMessage(PTUtility.getSystemData().getResourceString("java0531"));
            error.setGeneralError();
			return null;
		}
		if (config == null) {
			// Create and Return Error Status message
            error.appendMessage(PTUtility.getSystemData().getResourceString("java0531"));
            error.setGeneralError();
			return null;
		}

		// SAVEPROFILE CFG
		// Update configuration file
		if (!PTUtility.getSystemData().SetUserCfg(user, token, error, config)) {
            error.appendMessage(PTUtility.getSystemData().getResourceString("java0532"));
            error.setGeneralError();
			return null;
		}
		if (error.isFatalError()) {
            error.appendMessage(PTUtility.getSystemData().getResourceString("java0533"));
            error.setGeneralError();
			return null;
		}

		// All is completed successfully so create the appropriate return
		// message
        returnVal = LoadStatusSuccessTemplate(do_SubmitProfileStr, templateFlag, role, token, error);
		return returnVal;
	}


	/******************************************************************
	 * Updates the User Profile Configuration File
	 *******************************************************************/
	protected String UpdateUserProfileActionXML(RequestParameters rp, PTError error) {
		// Initialize variables
		String returnVal = null;
		// XML variant of UpdateUserProfileAction; it also passes supplemental request data to the
		// success page through moreResults.
		String do_SubmitProfileStr = null;
		// Get the template flag parameter
		String templateFlag  = rp.getParameter("TEMPLATE_FLAG");
		String role          = rp.getParameter("role");
		String token         = rp.getParameter("token");
		String user         = rp.getParameter("user");
		ConfigFile config = null;
		// Parse the current profile
		try {
			if ((do_SubmitProfileStr = do_SubmitProfileXML(rp, error)) == null) {
				// Create and Return Error Status message
                error.appendMessage(PTUtility.getSystemData().getResourceString("java0530"));
                error.setGeneralError();
				return null;
			}
			if (error.isFatalError()) {
				error.appendMessage(do_SubmitProfileStr);
                error.appendMessage(PTUtility.getSystemData().getResourceString("java0232"));
				return null;
			}
		}
		catch (Exception e) {
			log.error(e);
			// Create and Return Error Status message
            error.appendMessage(PTUtility.getSystemData().getResourceString("java0530"));
            error.setGeneralError();
			return null;
		}

		// GET CONFIGURATION FILE
		// Load configuration file
		config = PTUtility.getSystemData().GetUserCfg(user, token, error, true);
		if (error.isFatalError()) {
			error.appendMessage(PTUtility.getSystemData().getResourceString("java0531"));
            error.setGeneralError();
			return null;
		}
		if (config == null) {
			// Create and Return Error Status message
            error.appendMessage(PTUtility.getSystemData().getResourceString("java0531"));
            error.setGeneralError();
			return null;
		}

		// SAVEPROFILE CFG
		// Update configuration file
		if (!PTUtility.getSystemData().SetUserCfg(user, token, error, config)) {
            error.appendMessage(PTUtility.getSystemData().getResourceString("java0532"));
            error.setGeneralError();
			return null;
		}
		if (error.isFatalError()) {
            error.appendMessage(PTUtility.getSystemData().getResourceString("java0533"));
            error.setGeneralError();
			return null;
		}

		// All is completed successfully so create the appropriate return
		// message
        Map<String,String> moreResults = new HashMap<String,String>(1);          
        // collectSupplementalData adds entries from the request to moreResults for the status
        // template.
        PTUtility.collectSupplementalData(rp, (Map) moreResults);
        returnVal = LoadStatusSuccessTemplate(do_SubmitProfileStr, templateFlag, role, token, moreResults, error);
		return returnVal;
	}

	/*************************************************************
	 * External function for returning status messages
	 *************************************************************/
	protected String LoadStatusErrorTemplate( String errorState, String template, String role, String token, String databasename, PTError error ) {
		// Convenience overload without extra results.
		return LoadStatusErrorTemplate(errorState,template,role,token,databasename,Collections.<String,String>emptyMap(),error);
	}
	
	protected String LoadStatusErrorTemplate( String errorState, String template, String role, String token, String databasename, Map<String,String> moreResults, PTError error )
	{
	    String  templateFlag    = null;
	    String  dateStamp       = null;
	    String  user            = null;
	    
	    // Extra results are copied in first, so the fixed keys below replace any of the same name.
	    Hashtable ht = new Hashtable(moreResults);
	    // The configuration load time is used as the page timestamp.
	    dateStamp       = PTUtility.getSystemData().GetConfigurationDataLoadTime();
	
	    try
	    {
	    	// A token that does not resolve returns the localized message itself instead of a
	    	// rendered page.
	    	CcmApi ccmApi = new CcmApi();
	        user = (ccmApi.GetActiveUserInfo(token)).getUser();
	    }            
	    catch(CcmApiException e)
	    {
	    	// Log the event
	    	log.info("LoadStatusErrorTemplate Exception: " + e.getMessage());
	
	        // If we should stop here then return failure template    
	        return PTUtility.getSystemData().getResourceString("java0226");
	    }
	    
	    // Fill in the Hash Table and Submit the change request
	    ht.put("ERROR_STATE",                   errorState);
	    ht.put("role",                          role);          
	    ht.put("token",                         token);          
	    ht.put("timestamp",                     dateStamp);
	    ht.put("user",                          user);
	    ht.put("database",                      databasename);
	    // ACTION_STATUS_VALUE "false" marks the page as a failure. The error is then cleared so
	    // rendering the template is not treated as a failed action.
	    ht.put("ACTION_STATUS_VALUE",           "false");
	
	    // CLEAR THE ERROR
	    error.ClearError();
	    
	    // DISPLAY THE STANDARD ATTACHMENT PAGE
		if ( template == null )
		{
            return loadTemplate(ht, PTUtility.getSystemData().getTemplateFile("LineStatus", role), error);
	    }
	    else
	    {
            return loadTemplate(ht, PTUtility.getSystemData().getTemplateFile(template,           role), error);
        }
	}
	
	/******************************************************************
	 * External function for returning status messages
	 *******************************************************************/
	protected String LoadStatusSuccessTemplate( String errorState, String template, String token, PTError error )
	{
		return LoadStatusSuccessTemplate(errorState, template, null, token, error);
	}
	
	protected String LoadStatusSuccessTemplate( String errorState, String template, String role, String token, PTError error )
	{
		// Passes an empty map so the full overload always has a map to copy.
		return LoadStatusSuccessTemplate( errorState, template, role, token, Collections.<String,String>emptyMap(), error );
	}
	
	// Renders a success page. A null role is filled in from the session, and the error is not
	// cleared, unlike the error page.
	protected static String LoadStatusSuccessTemplate( String errorState, String template, String role, String token, Map<String,String> moreResults, PTError error )
	{
	    String  templateFlag    = null;
	    String  dateStamp       = null;
	    String  user            = null;
	    
	    // Extra results are copied first, so the fixed keys below win over entries with the same
	    // name.
	    Hashtable ht = new Hashtable(moreResults);
	    dateStamp       = PTUtility.getSystemData().GetConfigurationDataLoadTime();
	    
	    try
	    {
	        CcmApi ccmApi = new CcmApi();
	        UserInfo ui = (ccmApi.GetActiveUserInfo(token));
	        user = ui.getUser();
	        // Callers that pass no role get the role of the token's session.
	        if (role == null)
	            role = ui.getRole();
	    }            
	    catch(CcmApiException e)
	    {            
	    	// Log the event
	    	log.info("LoadStatusSuccessTemplate Exception: " + e.getMessage());
	
	        // If we should stop here then return failure template    
	        return PTUtility.getSystemData().getResourceString("java0226");
	    }
	    
	    // Fill in the Hash Table and Submit the change request
	    ht.put("ERROR_STATE",                   errorState);
	    ht.put("role",                          role);          
	    ht.put("token",                         token);          
	    ht.put("timestamp",                     dateStamp);
	    ht.put("user",                          user);

	    // DISPLAY THE STANDARD ATTACHMENT PAGE
		if ( template == null )
		{
            // A null template name falls back to LineStatus, picked for the role.
            return loadTemplate(ht, PTUtility.getSystemData().getTemplateFile("LineStatus", role), error);
	    }
	    else
	    {
            return loadTemplate(ht, PTUtility.getSystemData().getTemplateFile(template,           role), error);
        }
	}
	
	/******************************************************************
	 * 
	 * Return True if we get an exception that is not to be included
	 * in the FormData
	 *******************************************************************/
	private boolean Skip(String name, int flag) {
		// SKIP EMPTY FIELD NAMES
		if( name.length() == 0 )
			return true;
		// SKIP ERROR PATH
		if( name.compareTo("PT_ERROR") == 0 )
			return true;
		// SKIP ACTION FLAG
		if( name.compareTo("ACTION_FLAG") == 0 )
			return true;
		// SKIP TEMPLATE FLAG
		if( name.compareTo("TEMPLATE_FLAG") == 0 )
			return true;
		// SKIP ROLE
		if( name.compareTo("role") == 0 )
			return true;
		// SKIP DATABASE
		if( name.compareTo("database") == 0 )
			return true;
		// SKIP TIME STAMP
		if( name.compareTo("timestamp") == 0 )
			return true;
		// SKIP TOKEN
		if( name.compareTo("token") == 0 )
			return true;
		// SKIP RELATION NAME
		if( name.compareTo("RELATION_NAME") == 0 )
			return true;
		// Skip Attachment Relationship
		if( name.compareTo("ATTACHMENT_RELATION") == 0 )
			return true;
		// Skip User
		if( name.compareTo("user") == 0 )
			return true;
		// SHARE CHANGE NUMBER DURING ALTERNATIVE CHANGES ********
		if ( flag == 'T' )
		{
			// Share Number with all
			if( name.compareTo("problem_number") == 0 )
				return true;
		}
		// FOR SUBMIT SIMILAR CHANGE OR AUTO CHANGE, KEEP PROBLEM NUMBER EMPTY
		if ( flag == 'X' || flag == 'c' )
		{
			// A flag of 'X' or 'c', or of 'Y' or 'e' below, also drops problem_number, as 'T' does
			// above.
			if( name.compareTo("problem_number") == 0 )
				return true;
		}
		// FOR MULTIPLE CHANGES KEEP THE PROBLEM NUMBER EMPTY
		if ( flag == 'Y' || flag == 'e' )
		{
			if( name.compareTo("problem_number") == 0 )
				return true;
		}
		// Skip Artificial Fields, those which have a _ATTACHMENT
		if( name.indexOf("_ATTACHMENT") >= 0 )
			return true;
	
		// Every name not matched above is kept, including empty values.
		return false;
	}

	private String getRequiredParameter( String parameter, RequestParameters rth, PTError error )
	{
		// A missing or empty value sets a general error naming the parameter and returns null.
		String value = rth.getParameter(parameter);
		if ( value == null || value.length() == 0 )
		{
			error.setGeneralError( PTUtility.getSystemData().getResourceString("java0143", parameter) );
			return null;
		}
		
		return value;	
	}
	
	protected String switchDatabase( HttpServletRequest req, HttpServletResponse res, RequestParameters rth, PTError error )
	{
		// All three are read before any check, so each missing one has its turn at setting the
		// error and the check below returns null once.
		String token = getRequiredParameter( "token", rth, error );
		String template = getRequiredParameter( "TEMPLATE_FLAG", rth, error );
		String newDatabaseId = getRequiredParameter( "new_database", rth, error );
		if ( token == null || template == null || newDatabaseId == null )
		{
			return null;
		}
		
		try
		{
			CcmApi api = new CcmApi();
			// switchDatabase returns a new token for the other database; the old token is not used
			// again here.
			String newToken = api.switchDatabase(token, newDatabaseId);
			// The cookie is updated with the new token so later requests from the browser use the
			// new session.
			updateCookie( req, res, newToken );
			// The status page is rendered with an empty message and the new token.
			return LoadStatusSuccessTemplate( "", template, newToken, error );
		}
		catch ( CcmApiException e )
		{
			error.setGeneralError( e.getMessage() );
			log.debug( e.getMessage() );
			return null;
		}
	}
	
	private void updateCookie( HttpServletRequest req, HttpServletResponse res, String token )
	{
		UserInfo userInfo = null;
		// If the new token cannot be resolved, the failure is only logged and the cookie keeps its
		// old values.
		try
        {
			CcmApi api = new CcmApi();
        	userInfo = api.GetUserInfo(token);
        }
        catch (CcmApiException e)
        {
        	log.error("Failed to update user's cookie after switching databases", e);
        	return;
        }
        
        // User, database, role and token are all taken from the new session.
        CookieMgr cm = new CookieMgr(req, res);
        cm.updateCookie(userInfo.getUser(), userInfo.getDatabase(), userInfo.getRole(), token);
	}
	
	// *****************************************************************************************//
		// Private helpers for handling user preference changes.
		
		private static void loadXmlData( XmlMgrBase config, String xmldata, PTError error )
		{
			// Parse failures are reported only through error, so callers must check it.
			try
			{
				// A null document means the XML was not valid; it gets a different message from a
				// parse exception.
				if ( config.LoadXMLDocument(xmldata, error) == null )
				{
					log.info( "XML Document is Invalid" );
					error.setGeneralError( PTUtility.getSystemData().getResourceString("java0015") );
				}
			}
			catch ( Exception e )
			{
				log.info("XML Data cannot be parsed");
				error.setGeneralError( PTUtility.getSystemData().getResourceString("java0534") );
			}
		}
		
		private static Node getDocumentRoot( XmlMgrBase config )
		{
			// The first node named USER_PREFERENCES is looked for under the document's first
			// child; null means it is missing.
			Node node = null;
			// Find the user preferences node
			node = XmlMgrBase.GetFirstObjectNodeByName( config.getDocument().getFirstChild(), TAG_USER_PREFERENCES , "SKIP" );
			if ( node == null )
			{
				log.info( "USER PREFERENCES is Invalid" );
				return null;
			}
			
			return node;
		}
		
		private static Hashtable parseSettingsFromXml( String xml, String token, String database, PTError error ) throws CsApiException
		{
			// Reads each ATTRIBUTE element under USER_PREFERENCES into a table of name to value.
			// Name-value items without a profile entry are skipped and database-bound names get
			// "_" plus the session database added. List box items also update the named user list
			// box through updateListbox. Any exception is logged and rethrown as CsApiException.
			Node node = null;
			Hashtable ht = null;
			Node rootNode = null;
	
			XmlMgrBase config = new XmlMgrBase();
			
			// Loading errors are put into error but do not stop here; a missing document then
			// fails inside the try.
			loadXmlData( config, xml, error );
			
			try
			{
				// A missing root leaves rootNode null, so the next call throws and is wrapped in
				// CsApiException.
				rootNode = getDocumentRoot( config );
	
				ht = new Hashtable();
				// No ATTRIBUTE elements gives an empty table, not null.
				node = XmlMgrBase.GetFirstObjectNodeByName( rootNode.getFirstChild(), TAG_USER_ATTRIBUTE, TAG_USER_PREFERENCES );
				if ( node == null ) {			
					return ht;
				}
				
				Node tempnode;
				// Each pass reads one ATTRIBUTE element; the loop ends when no next sibling
				// ATTRIBUTE is found.
				while ( node != null )
				{
					// Get the first group node
					if ( node.hasChildNodes() )
					{
						String name;
						String value;
						String type;
						// NAME, VALUE and TYPE are read from the children of the current element.
						tempnode = XmlMgrBase.GetFirstAttributeNodeByName( node.getFirstChild(), TAG_USER_NAME, TAG_USER_ATTRIBUTE );
						name = XmlMgrBase.GetAttributeNodeValue(tempnode);
						tempnode = XmlMgrBase.GetFirstAttributeNodeByName( node.getFirstChild(), TAG_USER_VALUE, TAG_USER_ATTRIBUTE );
						// A missing VALUE is stored as an empty string.
						value = XmlMgrBase.GetAttributeNodeValue(tempnode);
						if( value == null )
						{
							value = "";
						}
						
						tempnode = XmlMgrBase.GetFirstAttributeNodeByName( node.getFirstChild(), TAG_USER_TYPE, TAG_USER_ATTRIBUTE );
						type = XmlMgrBase.GetAttributeNodeValue(tempnode);
						
						// The profile entry is looked up by the name before any database suffix is
						// added.
						ConfigEntry cfgentryMultiple = PTUtility.getSystemData().GetUserProfileEntry(name);
						String listboxname;
						
						// TYPE is required; a missing one fails here and the whole parse is
						// rethrown as CsApiException.
						if(type.equalsIgnoreCase(NAME_VALUE))
						{
							// For generic_data and old_generic_data, the profile entry check and
							// the database suffix are both skipped.
							if( !name.equalsIgnoreCase("generic_data") && !name.equalsIgnoreCase("old_generic_data") )
							{
								if (cfgentryMultiple == null) {
									// IS NOT ENTRY. SKIP THIS FIELD
									node = XmlMgrBase.GetNextObjectNodeByName( node, TAG_USER_ATTRIBUTE );
									continue;
								}
								// The user profile attribute is not valid if it requires a database does not currently exist
								if ( cfgentryMultiple.GetUseDB() )
								{
									// A database-bound name such as "editor" in database "db1"
									// becomes "editor_db1".
									CcmApi ccmApi = new CcmApi();
									name += "_" + (ccmApi.GetActiveUserInfo(token)).getDatabase();
								}
							}
						}
						else if(type.equalsIgnoreCase(LISTBOX))
						{
							// A list box item must name its list box; a missing name sets the
							// error and returns null at once.
							tempnode = XmlMgrBase.GetFirstAttributeNodeByName( node.getFirstChild(), TAG_USER_LISTBOX, TAG_USER_ATTRIBUTE );
							listboxname = XmlMgrBase.GetAttributeNodeValue(tempnode);
							if(listboxname==null || listboxname.length()==0){
								error.appendMessage( PTUtility.getSystemData().getResourceString("java0535") );
				                error.setGeneralError();
				                return null;
							}
							// The value is written into the user's own list box, with the
							// attribute name as data list box and no shared lock, since shared is
							// false.
							updateListbox(token, value, listboxname, name, database, false, error);
																		
						}
						// Only names with a profile entry go into the table, so a list box item
						// without one only updates the list box.
						if ( cfgentryMultiple != null ) {
							ht.put(name, value);
						}		
					}
					else {
						// An ATTRIBUTE element without children makes the whole preference XML
						// invalid.
						log.info( "USER_PREFERENCES is Invalid" );
						throw new CsApiException("USER_PREFERENCES is Invalid");
					}
					node = XmlMgrBase.GetNextObjectNodeByName( node, TAG_USER_ATTRIBUTE);
				}
			}
			catch( Exception e ) {
				log.error( "Failed to parse user preference data", e );
				// Every failure inside the loop, including the one just thrown, is wrapped in one
				// CsApiException with the cause kept.
				throw new CsApiException("UserPreferenceMgr: getUserPreferenceAttributes: Failed to parse user preference data", e);
			}
		
			return ht;
		}
		// *****************************************************************************************//

	private void adminAuditLoggerForDatabase(Map auditInfomap, String user) {
		// Writes one DATABASE audit record for the given user, with the deleted and added entries
		// as details.
		AuditLogger auditLog = new AuditLogger();
		auditLog.setUserId(user);
		auditLog.setDate(new Date());				
		auditLog.setOperation(AuditConstants.OperationType.DATABASE);
		auditLog.setDetails(auditInfomap);
		auditLog.printAuditTrail();
		auditLog = null;
	}
}
