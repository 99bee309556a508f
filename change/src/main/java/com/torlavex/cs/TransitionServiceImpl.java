/*
 * Moves change requests from their current status to a target status, one at a time or as a set,
 * and lists the states a request can move to next. Both public transition paths check write ACLs
 * and find the start state. Both then call transitionWithoutAclSecurity, which checks the
 * lifecycle allows the move and applies transition security. It then fires pre-triggers, writes
 * the new status, syncs and fires a change event on a central server, and finally fires
 * post-triggers. The caller's FormData is changed along the way, and in bulk mode the same object
 * is reused for every request.
 */
package com.torlavex.cs;

import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.trigger.GeneralTriggerService;
import com.torlavex.cs.process.trigger.TriggerException;
import com.torlavex.cs.process.trigger.TriggerFileException;
import com.torlavex.cs.process.trigger.TriggerService;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ScriptingObject;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CsApiException;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringProvider;
import com.torlavex.cs.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class TransitionServiceImpl implements TransitionService {
    public static final String SCCS_ID = 
        "@(#) %full_filespec: TransitionServiceImpl.java,28.2.2:java:W#1 %";

    final static Logger log = Logger.getLogger(TransitionServiceImpl.class);
    
    /**
     * Collaborators come from the constructor and are never reassigned.
     */
    private final ProcessService processService;
    private final TriggerService triggerService;
    private final StringProvider strings;
    private final GeneralTriggerService generalTriggerService;
    
	public TransitionServiceImpl(TriggerService triggerService, 
			ProcessService processService,
			GeneralTriggerService tf,
			StringProvider stringProvider) {
		this.processService = processService;
		this.triggerService = triggerService;
		generalTriggerService = tf;
		this.strings = stringProvider;
		
	}

    @Override
    public String transition(UserInfo userInfo, String crId, String toState,
    		FormData attributes, CrProcess crProcess) 
    	throws ModifyException {
    	// Delegates with triggers enabled and no lifecycle name.
    	return transition(userInfo, crId, toState, attributes, crProcess, false, null);
    }

    @Override
    public String transition(UserInfo userInfo, String crId, String toState,
    		FormData attributes, CrProcess crProcess, 
    		boolean  skipTriggers, String lifecycleName) 
		throws ModifyException {

        PTError ptError = new PTError();
        ChangeApi api = new ChangeApi(ptError);
        
        CrProcessSecurity security = PTUtility.getCRProcessSecurity();

        // The returned list holds the requests the user may not write, and any entry rejects the
        // whole call, naming the first one.
        List writeSec = api.enforceCRWriteSecurity(
        		userInfo, security, crId, true);
        if (writeSec.size() > 0) {
            throw new ModifyException(strings.getResourceString(
                    "aclPreventedWriteCrX", 
                    ((ChangeApi.CrInfo)writeSec.get(0)).getCr()));
        }
        
        // The current status is read before anything is written, so the lifecycle check and the
        // triggers see the real start state.
        String fromState = api.ccmGetCRAttributeValue(
        		userInfo.getToken(), crId, "crstatus");
        
        // Passing false here when skipTriggers is set suppresses both pre- and post-triggers,
        // because doPostTransitionActions returns early on false.
        return transitionWithoutAclSecurity(userInfo, crId, fromState, toState, 
        		attributes, skipTriggers ? false : 
        			security.hasTransitionTriggers(
        					fromState, toState, attributes.toAttrList()), crProcess,
        			    lifecycleName);
    }

    @Override
    public String bulkTransition(UserInfo info, String compverArr, String toState,
    		FormData solStatusData, CrProcess crProcess) 
    	throws ModifyException {
    	return bulkTransition(info, compverArr, toState, 
    			solStatusData, crProcess, false, null);
    }

    @Override
    public String bulkTransition(UserInfo userInfo, String compverArr, String toState,
    		FormData attributes, CrProcess crProcess, 
    		boolean  skipTriggers, String lifecycleName) 
		throws ModifyException {
        
        CrProcessSecurity security = PTUtility.getCRProcessSecurity();
        PTError ptError = new PTError();
        ChangeApi api = new ChangeApi(ptError);
        
        // The common start state is checked before the ACL check, so mixed states fail first.
        String fromState = getBulkFromState(userInfo, compverArr, api);
        
        List writeSec = api.enforceCRWriteSecurity(
        		userInfo, security, compverArr, false);
        if (writeSec.size() > 0) {
            throw new ModifyException(strings.getResourceString(
                    "aclPreventedWriteCrX", 
                    ((ChangeApi.CrInfo)writeSec.get(0)).getCr()));
        }

        // COMPVER_ARR is removed before the same FormData is reused for each per-request update.
        attributes.removeAttribute("COMPVER_ARR");
        
        String[] crIds = api.ccmGetCVAttributeValues(userInfo.getToken(), 
                compverArr, "problem_number", null);
        
        // The trigger decision is made once for the whole batch, from the shared start state.
        boolean hasPreTransTriggers = skipTriggers ? false : 
                security.hasTransitionTriggers(
                        fromState, toState, attributes.toAttrList());
        
        List messages = new ArrayList(crIds.length);
        // The attributes object is shared across iterations, so values added for one request stay
        // for the next. For example, a modify_time added for the first request is present for the
        // rest, so tomorrow() is evaluated once per batch.
        for (String crId : crIds) {
            attributes.addAttribute(
                    new FormAttribute("problem_number", crId, true));

            // A ModifyException becomes that request's message and the loop goes on, but a
            // ChangeRuntimeException for a disallowed transition still escapes the loop.
            try {
                String msg = transitionWithoutAclSecurity(userInfo, crId, fromState, 
                        toState, attributes, 
                        hasPreTransTriggers, 
                        crProcess, lifecycleName);
                messages.add(strings.getResourceString("crX", crId) 
                                + PTUtility.Line_Separator + msg);
            }
            catch (ModifyException e) {
                messages.add(strings.getResourceString("crX", crId) 
                        + PTUtility.Line_Separator + e.getMessage());
            }
        }
        // Per-request blocks are separated by a blank line, for example "CR 12", newline, message,
        // blank line, "CR 13", newline, error.
        return PTUtility.join(messages, 
                PTUtility.Line_Separator + PTUtility.Line_Separator);
    }
    
    /**
     * Shows cvid and crstatus for every object in the set and returns the status they share. For
     * example, Open and Open give Open, while Open and Closed throw bulkTransitionNotAllSameState.
     * An empty status is treated as an assertion failure, not a user error.
     */
    private String getBulkFromState(UserInfo userInfo, 
            String compverArr, ChangeApi api) 
    throws ModifyException {
        FormData bulkData = new FormData();
        bulkData.addAttribute(new FormAttribute("COMPVER_ARR", compverArr, true));
        bulkData.addAttribute(new FormAttribute("cvid"));
        bulkData.addAttribute(new FormAttribute("crstatus"));
        boolean ok = api.ccmObjectShowBulk(userInfo.getToken(), bulkData);
        if (!ok) {
            throw new ModifyException(api.getPtError().getMessage());
        }
        String fromState = null;
        for (Enumeration e = bulkData.enumKeys(); e.hasMoreElements();) {
            String row = (String) e.nextElement();
            FormAttribute attrib = 
                bulkData.getItem(row).getAttribute("crstatus"); 
            String state = attrib.getValue();
            if (StringUtils.valueIsEmty(state)) {
                throw new AssertionError("No crstatus for CR " + row);
            } 
            else if (fromState == null) {
                fromState = state;
            }
            else {
                if (! fromState.equals(state)) {
                    throw new ModifyException(
                            strings.getResourceString(
                                "bulkTransitionNotAllSameState"));
                }
            }
        }
        // Reached only when the bulk show returned no rows at all.
        if (fromState == null) {
            log.error("No crstatus on any bulk modifed CRs");
            throw new AssertionError();
        }
        return fromState;
    }
    
    /**
     * Callers must have done the ACL write check already; this method applies only lifecycle and
     * transition security.
     */
    private String transitionWithoutAclSecurity(
            UserInfo userInfo, String crId, String fromState, String toState,
            FormData attributes, boolean hasPreTransTriggers,
            CrProcess crProcess, String lifecycleName) 
    throws ModifyException
    {
        // The target crstatus goes into the attributes before security and triggers run, so both
        // see the new status.
        attributes.addAttribute(
                new FormAttribute("problem_number", crId, true));
        attributes.addAttribute(
                new FormAttribute("crstatus", toState, true));

        PTError ptError = new PTError();
        ChangeApi api = new ChangeApi(ptError);

        // The move is allowed if the lifecycle defines it or the user is an admin. It is also
        // allowed if project security is on and the user is project admin for this request.
        // Otherwise an unchecked ChangeRuntimeException is thrown.
        if (crProcess.hasTransitionOrUserIsAdmin(userInfo, fromState, toState, lifecycleName)
        		|| (PTUtility.getSystemData().isProjectSecurityEnabled()
                && CrProcessSecurity.isProjectAdmin(userInfo.getToken(), userInfo.getUser(), crId))) {
            
            // A caller-supplied modify_time is kept, and without one it defaults to 24 hours from
            // now.
            if (! attributes.hasAttribute("modify_time")) {
                attributes.addAttribute(
                        new FormAttribute("modify_time", tomorrow()));
            }
            try {
            	// security 
            	PTUtility.getCRProcessSecurity().processTransitionSecurity(userInfo, attributes, lifecycleName);
            }
            catch (CsApiException ex) {
            	throw new ModifyException(ex);
            }
            // Pre-triggers run before the write, so a failing trigger stops the change before the
            // status is touched.
            doPreTransitionActions(userInfo, crId, fromState, toState, 
            		attributes, hasPreTransTriggers);        	
            // The marker attribute is present only for the updateCrstatus call. It is removed
            // right after, so it does not stay in the caller's FormData or leak into the next bulk
            // iteration.
            attributes.addAttribute(new FormAttribute(
            		"_SKIP_ACCENT_TRELATIONS"));
            
            String message = api.updateCrstatus(userInfo, crId, attributes, false);
            attributes.removeAttribute("_SKIP_ACCENT_TRELATIONS");
            
            // The write's output and error code decide success, and a failure throws before any
            // sync, event or post-trigger.
            checkTransitionErrors(crId, message, ptError, strings);
            
            // On a central server the request is synced, then a change event is fired with the
            // numeric cvid and the changed attribute names plus crstatus. Integer.parseInt throws
            // NumberFormatException if cvid is not numeric.
            if (ServiceLocator.getServerTypeService().isCentralServer()) {
                ServiceLocator.syncService().sync(crId);
                String cvId = api.ccmGetCRAttributeValue(
                        userInfo.getToken(), crId, "cvid");
                HashSet changeFields = new HashSet(attributes.getAttributeNameList());
                changeFields.add("crstatus");
                ServiceLocator.orEvents().fireChangeEvent(Integer.parseInt(cvId), changeFields);
            }
            // The status is already written at this point, so post-trigger failures are logged and
            // reported as a success with post-action errors rather than thrown.
            try {
                doPostTransitionActions(userInfo, crId, fromState, toState, attributes, 
                        hasPreTransTriggers);
                return message;
            } 
            catch (TriggerFileException e) {
                log.warn("Post-transition trigger failed for CR " + crId + ". " + 
                        e.getFileName() + ": " + 
                        e.getMessage());
                return strings.getResourceString("transitionSucceededWithPostActionErrors");
            } catch (TriggerException e) {
                log.warn("Post-transition trigger failed for CR " + crId + ". " +
                        e.getMessage());
                return strings.getResourceString("transitionSucceededWithPostActionErrors");
            }
        }
        else {
            throw new ChangeRuntimeException(strings.getResourceString(
                    "unknownTransitionFromXToY", fromState, toState));
        }
    }

	/**
	 * Does nothing unless hasTriggers is true. If the trigger service throws, the general
	 * transition trigger is not fired.
	 */
	private void doPostTransitionActions(UserInfo userInfo,
            String crId, String fromState, String toState, FormData attributes, 
            boolean hasTriggers)
    throws TriggerException
    {
        if (! hasTriggers) {
            return;
        }

        triggerService.firePostTransition(userInfo, crId, fromState, toState, attributes);

        generalTriggerService.transitionTrigger(
            userInfo.getToken(), fromState, toState, crId, attributes);
    }
    
    /**
     * Any TriggerException becomes a ModifyException carrying the java0288 text. The failing
     * script's file name is logged only at debug level.
     */
    private void doPreTransitionActions(UserInfo userInfo, String crId, 
        String fromState, String toState, FormData attributes, boolean hasTriggers)
        throws ModifyException
    {
        try {

            if (hasTriggers) {
                triggerService.firePreTransition(userInfo, crId, fromState, 
                toState, attributes, false);
            }
            
        }
        catch (TriggerException e) {
        	if (log.isDebugEnabled()) {
        		if (e instanceof TriggerFileException) {
        			log.debug("Pre-transition script '" + ((TriggerFileException)e).getFileName()
        					+ "'  failed for CR " + crId + ". " + e.getMessage());
        		}
        	}
            throw new ModifyException(
            		strings.getResourceString("java0288", e.getMessage()), e);
        }
    }

	/**
	 * Success needs a non-null output and an error code of NO_ERROR or 100. In every other case
	 * the message is taken from the output first, then from ptError, then from the java0288 text.
	 * For example, output "done" with code 5 throws with "done".
	 */
	public static void checkTransitionErrors(String crId, String output,
            PTError ptError, StringProvider strings) 
    throws ModifyException {
        int code = ptError.getErrorCode(); 
        if (output != null && (code == PTError.NO_ERROR || code == 100)) {
            return;
        }
        String msg = null;
        if (output != null) {
            msg = output;
        }
        else if (ptError.getMessage() != null) {
            msg = ptError.getMessage();
        }
        else {
            msg = strings.getResourceString("java0288", crId);
        }
        throw new ModifyException(msg);
    }
    
    /**
     * Returns true when group security is inactive for the user or every shown object is writable.
     * Returns false if the show fails or any object is not writable. A CcmApiException while
     * building GroupSecurity becomes unchecked.
     */
    private static boolean checkModifyGroupSecurity(
            ChangeApi api, UserInfo info, String crId) {
        
        GroupSecurity groupSecurity;
        try {
            groupSecurity = new GroupSecurity(info.getToken(), 0);
        }
        catch (CcmApiException e) {
            throw new ChangeRuntimeException(e);
        }    
        
        if (! groupSecurity.isSecurityActiveForUser()) {
            return true;
        }
        
        FormData data = PTUtility.getCRProcessSecurity().
                getGroupWriteSecurity();
        // The group write-security FormData is narrowed to this one request before the show.
        data.addAttribute(new FormAttribute(
                "problem_number", crId, false));
        if (! api.ccmObjectShowBulk(info.getToken(), data)) {
            log.warn("Failed to show problems to get transition link information");
            return false;
        }

        List cmapiObjects = groupSecurity
                .convertFormDataToScriptingObjects(data);
        if (groupSecurity.areObjectsWritable(cmapiObjects)) {
            return true;
        }
        else {
            boolean allWritable = true;
            for (int i = 0; i < cmapiObjects.size(); i++) {
                ScriptingObject obj = (ScriptingObject) cmapiObjects.get(i);
                if (! obj.isWritable()) {
                    allWritable = false;
                    break;
                }
            }
            return allWritable;
        }
    }

    /**
     * A denied group write check yields an empty list rather than an exception. A failure to read
     * process info throws ChangeRuntimeException.
     */
    @Override
    public List<String> getNextPossibleStates(
            UserInfo info, String crId, boolean checkPreValidate) {

    	CrProcess crProcess = processService.getProcess();
    	
        PTError ptError = new PTError();
        ChangeApi api = new ChangeApi(ptError);

        if (! checkModifyGroupSecurity(api, info, crId)) {
            return new ArrayList<String>();
        }
        
        FormData data = new FormData();
        if (!api.ccmGetCRProcessInfo(
                info.getToken(), info.getUser(),
                crId, null, null, "VALID_TRANSITIONS", data)) {
            log.debug(ptError.getMessage());
            throw new ChangeRuntimeException(PTUtility.getStringProvider()
                    .getResourceString("java0322"));
        }

        // The transition names come back pipe-separated and are filtered by the pre-validation
        // flag.
        String transitionNames = DbUtils.getCRProcessData(data, 
        		"VALID_TRANSITIONS", checkPreValidate, false);

        return extractNextStateNames(crProcess, transitionNames);
    }

	/**
	 * Splits on "|" and maps each transition name to its to-state, logging and skipping names the
	 * process does not know. For example, "t1|t2" with t2 unknown gives only t1's to-state. An
	 * empty string still yields one empty name to look up.
	 */
	private static List<String> extractNextStateNames(
            CrProcess crProcess, String transitionNames) {
        List transitions = Arrays.asList(transitionNames.split("\\|"));
        List states = new ArrayList(transitions.size());
        for (Iterator it = transitions.iterator(); it.hasNext(); ) {
            String tName = (String)it.next();
            try {
                states.add(crProcess.getTransitionByName(tName).getToState());
            } catch (ProcessException e) {
                log.warn(e.getMessage());
            }
        }
        return states;
    }

	/**
	 * Adds 24 hours to the current time in the default time zone.
	 */
	public static Date tomorrow() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR, 24);
        return cal.getTime();
    }

}
