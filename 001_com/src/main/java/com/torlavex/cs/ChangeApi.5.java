package com.torlavex.cs;

import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cs.accent.AccAssignedProjectArr;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.bulk.AccBulkModifySummary;
import com.torlavex.cs.bulk.AccCrModifySummary;
import com.torlavex.cs.bulk.BulkModifySummary;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.dynamicroles.PrivilegeProvider;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.trigger.Trigger;
import com.torlavex.cs.process.trigger.TriggerException;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ScriptingObject;
import com.torlavex.cs.sync.SyncService;
import com.torlavex.cs.task.ClusterTask;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringProvider;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.CsDateFormat;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import org.apache.log4j.Logger;

public class ChangeApi extends CcmApi 
{
	private static final Logger log = Logger.getLogger(ChangeApi.class);

	private PTError ptError;
	
	/** 
	 * Passes the given value to the sync service, if one is available. 
	 */
	private void saveSyncEvent(String message) {
		SyncService service = ServiceLocator.syncService();
		// When no sync service is available, the value is silently dropped.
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
		String trigger_return = null;
		UserInfo userInfo = null;
		CcmApi c = new CcmApi();

		try {
			userInfo = c.GetActiveUserInfo(token);
		} catch (CcmApiException e) {
			ptError.setGeneralError(e.getMessage());
			return null;
		}

		// Task creation is refused only when this is the central server and the user is in the
		// central CR database. This is thrown as a runtime exception rather than reported through
		// ptError.
		boolean isCentralCrDatabase = ServiceLocator.getServerTypeService().isCentralServer() && 
			userInfo.getDatabase().equals(PTUtility.getSystemData().getCentralCrDatabase());
		if (isCentralCrDatabase) {
			throw new ChangeRuntimeException(
					"Tasks are not allowed in the central CR database.");
		}

		req_attrs.trim();

		// The flag is added before conversion so it is carried into the accent envelope with the
		// other fields.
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

		// Code 0 is success, and an empty return text becomes a null trigger message on the task.
		// Code 1 uses the return text as the error itself. Any other code prefixes it with a
		// generic message.
		switch (ee.getAccentCode()) 
		{
			case 0:
				trigger_return = ee.getAccentReturn();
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
		String retVal = null;

		// Submit problem
		String problemNumber = ccmSubmitProblem(token, req_attrs);
		// Failures return a message string, not null, so callers cannot tell failure from success
		// by a null check.
		if (problemNumber == null)
			return PTUtility.getSystemData().getResourceString("java0148");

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
			// "NONE" skips the association. Its message is empty unless debug is on.
			if (PTUtility.getDebug())
				relmsg = PTUtility.getSystemData().getResourceString("java0273");
			else
				relmsg = "";
		}
		else
		{
			RelationApi ra = new RelationApi(ptError);
			String obj_spec = null;
			// A "has_" relation is created under the name without that prefix, with the new
			// problem first. For example, "has_child" becomes "child" (new problem, cvid); any
			// other name uses (cvid, new problem).
			if (relname.startsWith("has_")) {
				obj_spec = relname.substring(4);
				relmsg = ra.ccmCreateProblemProblemRelation(token, obj_spec, problemNumber, cvid, false, false);
			} else {
				relmsg = ra.ccmCreateProblemProblemRelation(token, relname, cvid, problemNumber, false, false);
			}
			if (relmsg == null)
				return PTUtility.getSystemData().getResourceString("failedToAssociateXidY", problemIdentifier, problemNumber);
		}

		// Put all this together
		String mymsg = PTUtility.getSystemData().getResourceString("java0159", problemIdentifier, problemNumber);
		// A message already left in ptError replaces the standard submit message.
		if ((ptError.getMessage() != null) && !ptError.getMessage().equals(""))
			mymsg = ptError.getMessage();
		retVal = mymsg + " " + relmsg; // Contains both
		// Only 0 returns just the new number. Every other value returns both messages.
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
		AccentEnvelope accentcmd = new AccentEnvelope();
		// If the data cannot be set, the error is recorded in ptError and also thrown, so callers
		// see it either way.
		if (!(CrProcessSecurity.SetData(accentcmd, require_attrs, true, ptError))) {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0270"));
			throw new IOException(PTUtility.getSystemData().getResourceString("java0270"));
		}

		// With project security the dynamic_sec function is called with the same first five
		// arguments, plus the user's assigned projects and global privileges.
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
		CrProcessSecurity crSecurity = PTUtility.getCRProcessSecurity();
		UserInfo userInfo = new CcmApi().GetActiveUserInfo(token);
		FormAttribute compver_arr_attr = require_attrs.getAttribute("COMPVER_ARR");
		String compver_arr = compver_arr_attr == null ? null : compver_arr_attr.getValue();
		BulkModifySummary returnVal = new BulkModifySummary();
		List modifiedCrs = new ArrayList();
		String CRTypeValue = null;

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
			updateModifyTimeForBulkModify(require_attrs);
			
			modifyCrs = PTUtility.parseValues(compver_arr, "|");
			
			//check the CR's write status. 
			lockedCRs = enforceCRWriteSecurity(userInfo, crSecurity, compver_arr, false);
		/*
		 * If modifying only 1 CR at a time
		 */
		} else {
			modifyCrs = new Vector();
			modifyCrs.add(require_attrs.getAttribute("problem_number").getValue());
	
			String processCRTypeAttribute = PTUtility.getCRProcessSecurity().getProcessCRTypeAttribute();
			if (require_attrs.getAttribute(processCRTypeAttribute) != null) {
				CRTypeValue = require_attrs.getAttribute(processCRTypeAttribute).getValue();
			} else {
				if (require_attrs.getAttribute("cvid") != null)
					CRTypeValue = ccmGetCVAttributeValue(token, require_attrs.getAttribute("cvid").getValue(), processCRTypeAttribute, null);
				else
					CRTypeValue = "";
				
			}
			if (CRTypeValue == null || CRTypeValue.equals(""))
				CRTypeValue = PTUtility.getSystemData().getResourceString("Problem_Identifier_Abbr");
			
			//check the CR's write status.		
			lockedCRs = enforceCRWriteSecurity(userInfo, crSecurity, (String)modifyCrs.get(0), true);
		}

		/**
		 * Remove all the locked CRs (if any) from the modifyCRs vector.
		 */
		for (int i = 0; i < lockedCRs.size(); i++) {
			CrInfo tempLockedCR = (CrInfo)lockedCRs.get(i);

			if (compver_arr != null) {
				// In bulk mode the vector holds cvids, so locked CRs are removed by cvid. In
				// single mode they are removed by crid.
				modifyCrs.remove((String)tempLockedCR.cvid);
			} else {
				modifyCrs.remove((String)tempLockedCR.crid);
			}
		}
		
		/**
		 * If there is more than a single CR then we will have edit the 
		 * COMPVER_ARR field so it only contains CRs that are to be modified.
		 */
		if (compver_arr != null) {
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

		// Collected before the trigger loop adds "cvid". Names starting with "_" and "cvid" itself
		// are left out, so change events list only the CR fields the caller set.
		List attributeNames = new ArrayList(require_attrs.size());
		for (Enumeration requiredAttrs = require_attrs.enumKeys(); 
			 requiredAttrs.hasMoreElements(); /* */) {

			String attributeName = (String) requiredAttrs.nextElement();
			if ((!attributeName.startsWith("_")) && (!attributeName.equals("cvid")))
				attributeNames.add(attributeName);
		}
		// When modify triggers apply, each CR is modified in its own call so its post-modify
		// trigger can run. Otherwise all remaining CRs go in one bulk call.
		if (crSecurity.hasModifyTriggers(require_attrs.toAttrList())) {
			for (int i = 0 ; i < modifyCrs.size() ; i++) {
				// Each pass overwrites "cvid" with the next entry, so every call carries exactly
				// one CR. That is why only the first summary is read below.
				require_attrs.addAttribute(new FormAttribute("cvid", (String)modifyCrs.get(i), true));
				AccBulkModifySummary accSummary = modifyProblemsNoTriggers(userInfo, require_attrs);
				// A failed envelope aborts the whole loop, and CRs not yet reached are not
				// modified. A per-CR error code is recorded and the loop goes on.
				if (accSummary.isFailed()) {
					throw new CcmApiException(accSummary.getErrorMessage());
				}
				AccCrModifySummary crSummary = accSummary.getCrSummaries()[0];
				if (0 != crSummary.getErrorCode()) {
					returnVal.addFailed(crSummary.getCrid(), buildErrorMessage(crSummary, CRTypeValue));
					continue;
				}
				List modifiedAttr = Arrays.asList(crSummary.getFailedAttributes());
				returnVal.addModifed(crSummary.getCrid(), modifiedAttr);
				// A trigger failure is only logged. The CR stays counted as modified and the
				// general trigger below still runs.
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
			if (modifyCrs.size() != 0) {
				AccBulkModifySummary accSummary = modifyProblemsNoTriggers(userInfo, require_attrs);
				if (accSummary.isFailed()) {
					throw new CcmApiException(accSummary.getErrorMessage());
				}
				returnVal = buildBulkModifySummary(accSummary.getCrSummaries(), CRTypeValue);
			}
		}
		
		// Locked CRs are reported as failed after the modify, so they appear in the summary even
		// though they were never sent.
		for (int i = 0; i < lockedCRs.size(); i++) {
			CrInfo crInfo = (CrInfo)lockedCRs.get(i);
			returnVal.addFailed(crInfo.crid, PTUtility.getSystemData().getResourceString("crNotModifiable"));
		}		
		//On the central server, fire change events and sync the modified CRs.
		if( ServiceLocator.getServerTypeService().isCentralServer() ) {
			// Only ids in the modified set are synced. Failed and locked CRs are not.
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
    	List codevers = new ArrayList();
    	for (Iterator iter = crIds.iterator(); iter.hasNext();) {
			String crid = (String) iter.next();
			FormData requiredData = new FormData();
			requiredData.addAttribute(new FormAttribute("problem_number", crid, true));
			requiredData.addAttribute(new FormAttribute("cvid"));
			// The empty "cvid" attribute is filled in by the show call. CRs whose show fails are
			// left out of the events.
			if( ccmProblemShow(token, requiredData, false) ) {
				String cvid = requiredData.getAttribute("cvid").getValue();
				// The cvid is parsed as an int, so a non-numeric value throws
				// NumberFormatException and no events are fired.
				codevers.add(Integer.valueOf(Integer.parseInt(cvid)));
			}
		}
    	ServiceLocator.orEvents().fireChangeEvents(codevers, attributes);
    }
	
	/**
	 * Builds a BulkModifySummary from the per-CR summaries.
	 */
	private static BulkModifySummary buildBulkModifySummary(AccCrModifySummary[] modifyCrsSummary, String CRTypeValue) {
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
		// Code 0 maps to a success text. Summaries built here only pass nonzero codes in, and
		// unknown codes are reported with their number.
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
		Calendar modifyTime = Calendar.getInstance();
		// Adding one WEEK_OF_MONTH moves the time exactly seven days ahead. The value is formatted
		// with the display date format before it is stored as modify_time.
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
		GroupSecurity groupSecurity = new GroupSecurity(userInfo, 0);
		ArrayList failedModifiedCrs = new ArrayList();
		
		//if security not active then no need to do any processing.
		if(!groupSecurity.isSecurityActiveForUser()) {
			return failedModifiedCrs;
		}
			
		FormData scriptingData = crSecurity.getGroupWriteSecurity();
		
		if (modifyOneCr) {
			scriptingData.addAttribute(new FormAttribute("problem_number", modifyCrs, true));
		} else {						
			scriptingData.addAttribute(new FormAttribute("COMPVER_ARR", modifyCrs, true));
			// problem_number is requested in the bulk case so every scripting object built below
			// has one for its CrInfo.
			scriptingData.addAttribute(new FormAttribute("problem_number", false));
		}
		
		boolean groupSecuritySucceeded = ccmObjectShowBulk(userInfo.getToken(), scriptingData);
		// A failed show is only logged. The writability check still runs on whatever data the call
		// left in scriptingData.
		if (!groupSecuritySucceeded) {
			log.info("Failed to show problem.");
		}


		/**
		 * Use group security to determine if any of the listed CRs can not be written to.
		 */		
		List scriptingObjects = groupSecurity.convertFormDataToScriptingObjects(scriptingData);
		boolean objectsWritable = groupSecurity.areObjectsWritable(scriptingObjects);
		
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
	 * Pairs a CR's problem number with its cvid. Note the constructor takes crid first, then cvid.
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
			case 0:
				retVal = PTUtility.getSystemData().getResourceString("java0165");
				break;
			// Codes 1 and 2 give the same message, built from the accent return text.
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
	
	public String updateCrstatus(UserInfo userInfo, String problem_number, FormData require_attrs, boolean return_message) throws ModifyException {
		StringProvider sp = PTUtility.getStringProvider();
		
		// When assertions are disabled this only logs, and the transition goes ahead with an empty
		// problem number.
		if (StringUtils.valueIsEmty(problem_number)) {
			log.error("Problem number not supplied during transition");
			assert (false) : "Problem number not supplied during transition";
		}
		require_attrs.addAttribute(new FormAttribute("problem_number", problem_number, true));
		
		AccentEnvelope accentcmd = new AccentEnvelope();
		if (!(CrProcessSecurity.SetData(accentcmd, require_attrs, true, ptError))) {
			throw new ModifyException(sp.getResourceString("java0270"));
		}
		
		// As in the modify path, project security selects the dynamic_sec function and appends
		// assigned projects and global privileges.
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
		
		// return_message selects the trimmed return text from the accent call instead of the fixed
		// success message.
		case 0:
			return (return_message ? 
					sp.getResourceString("java0287", accentcmd.getAccentReturn().trim())
					: sp.getResourceString("java0177"));
					
		case 1:
		case 2:
			throw new ModifyException(sp.getResourceString("java0288",  accentcmd.getAccentReturn()));
			
		default:
			throw new ModifyException(sp.getResourceString("java0289") + " " + 
					sp.getResourceString("java0282", accentcmd.getAccentReturn()));
		}
		
		
	}
}
