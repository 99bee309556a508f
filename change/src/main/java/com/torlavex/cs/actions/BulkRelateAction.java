package com.torlavex.cs.actions;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.api.User;
import com.torlavex.cs.bulk.BulkRelateSummary;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.request.CanceledException;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.request.ValueException;
import com.torlavex.cs.request.ValueRequest;
import com.torlavex.cs.scripting.AclModifyException;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ScriptingObject;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;

/**
 * Action class for the bulk relate feature.
 * A thread pool is used to process the modification actions; the caller
 * waits briefly and is otherwise shown a wait page.
 */
public class BulkRelateAction extends DispatchAction {

	/**
	 * Perform a bulk relate by going to the database and:
	 * <ol>
	 * <li> Get the specified change requests that the user can modify.
	 * <li> Verify that user is able to modify a relationship from the change requests.
	 * <li> Add or delete relations.
	 * </ol>
	 */
	public ActionForward performBulkRelate(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {
			
		DynaActionForm f = (DynaActionForm)form;
		UserInfo userInfo;
		try {
			userInfo = ActionUtils.activateUser(f.getString("token"));
		}
		catch (CcmApiException cae) {
			return ActionUtils.invalidToken(mapping, request);
		}
		catch (LicensingException le) {
			return ActionUtils.getSystemFailureForward(mapping, request, le.getMessage());
		}
		
		// Need to set the User bean in case there is an error
		request.setAttribute("user", new User(userInfo));
		String relationName = f.getString("relationName");
		if (ActionUtils.isMissing(relationName)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "relationName");
			return mapping.findForward("blockMessage");
		}
		String relationAction = f.getString("relationAction");
		if (ActionUtils.isMissing(relationAction)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "relationAction");
			return mapping.findForward("blockMessage");
		}
		String relationObject = f.getString("relationObject");
		if (ActionUtils.isMissing(relationObject)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "relationObject");
			return mapping.findForward("blockMessage");
		}
		String cvidList = f.getString("cvidList");
		if (ActionUtils.isMissing(cvidList)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "cvidList");
			return mapping.findForward("blockMessage");
		}

		// Start a background thread to perform the modifications
		final String requestId = bulkRelateAsync(userInfo, relationName,
				relationAction, relationObject, cvidList);
		return handleBulkRelateCompletionCheck(requestId, mapping, request);
	}
	
	/**
	 * Checks to see if a bulk relate request is now completed and if it is,
	 * view the result, otherwise display a wait page for the user.
	 */
	public ActionForward performBulkRelateCompletionCheck(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {
			
		DynaActionForm f = (DynaActionForm)form;
		UserInfo userInfo;
		try {
			userInfo = ActionUtils.activateUser(f.getString("token"));
		}
		catch (CcmApiException cae) {
			return ActionUtils.invalidToken(mapping, request);
		}
		catch (LicensingException le) {
			return ActionUtils.getSystemFailureForward(mapping, request, le.getMessage());
		}
		
		// Need to set the User bean in case there is an error
		request.setAttribute("user", new User(userInfo));
		String requestId = f.getString("requestId");
		if (ActionUtils.isMissing(requestId)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "requestId");
			return mapping.findForward("blockMessage");
		}

		// Handle request
		return handleBulkRelateCompletionCheck(requestId, mapping, request);
	}
	
	/**
	 * @return the id of the tracked request
	 */
	private String bulkRelateAsync(final UserInfo userInfo,
			final String relationName, final String relationAction,
			final String relationObject, final String cvidList) {
		// The request is registered with the tracker before the job is submitted, so the returned
		// id can be looked up even if the pool has not started the task yet.
		final ValueRequest request = RequestTracker.instance().beginValueRequest(
				userInfo, "Bulk relationship modification");
		Future f = ServiceLocator.getGenericThreadPool().submit(new Runnable() {
			public void run() {
				try {
					request.setValue(doBulkRelate(userInfo, relationName, relationAction,
							relationObject, cvidList));
				}
				catch (ChangeRuntimeException cre) {
					// Only ChangeRuntimeException is caught here. It is recorded on the tracked
					// request so the completion check reports it instead of a summary.
					request.recordException(cre);
				}
			}
		});
		
		// The caller waits up to 4 seconds, so a short job returns its summary in the same
		// response. Past that, the wait page is shown and the user polls with the request id.
		final int TIMEOUT_IN_SECONDS = 4;
		try {
			// Exceptions from the wait are ignored because the outcome is always read from the
			// tracked request, not from the Future.
			f.get(TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
		}
		catch (InterruptedException | TimeoutException | ExecutionException e) {
		}
		return request.getId();
	}
	
	/**
	 * @return the summary forward if the job completed, otherwise the wait forward
	 */
	private ActionForward handleBulkRelateCompletionCheck(final String requestId,
			ActionMapping mapping, HttpServletRequest request) {
		// Null when no active request has this id. The user then gets the "operation not running"
		// message.
		ValueRequest r = RequestTracker.instance().getActiveValueRequest(requestId);
		if (r == null) {
			String errorMessage = PTUtility.getSystemData().getResourceString(
					"operationNotRunning");
			ActionUtils.setErrorMessage(request, errorMessage);
			return mapping.findForward("blockMessage");
		}
		if (r.hasValue()) {
			try {
				// The cast holds because the only value bulkRelateAsync ever sets is the result of
				// doBulkRelate.
				BulkRelateSummary summary = (BulkRelateSummary)r.getValue();
				request.setAttribute("bulkSummary", summary);
				return mapping.findForward("bulkRelateSummary");
			}
			catch (ValueException ve) {
				request.setAttribute("errorMessage", ve.getMessage());
				return mapping.findForward("blockMessage");
			}
			catch (CanceledException ce) {
				request.setAttribute("errorMessage", ce.getMessage());
				return mapping.findForward("blockMessage");
			}
			finally {
				// Runs on every path once a value is present, so a finished request is ended
				// whether it yielded a summary or an error.
				RequestTracker.instance().endRequest(r);
			}
		}
		// Haven't finished yet, let webpage wait for results
		request.setAttribute("requestId", requestId);
		return mapping.findForward("bulkRelateWait");
	}
	
	/**
	 * Makes the relation modifications for each writable change request.
	 */
	private BulkRelateSummary doBulkRelate(UserInfo userInfo, String relationName,
			String relationAction, String relationObject, String cvidList) {
		PTError error = new PTError();
		
		ChangeApi changeApi = new ChangeApi(error);
		try {
			// Checks ACL read/write on the related CR before anything else. An AclModifyException
			// is rethrown as IdException, which fails the whole job before any relation is
			// touched.
			changeApi.getCrAttributesCheckAclReadWrite(userInfo, relationObject,
					new ArrayList(), ServiceLocator.processService().getProcess());
		}
		catch (AclModifyException ame) {
			throw new IdException(ame.getMessage(), ame);
		}

		FormData specifiedCrs = PTUtility.getCRProcessSecurity().getGroupWriteSecurity();
		// Restricts the query to the cvids in cvidList. problem_number is added so each result
		// carries the CR number read in the loop below.
		specifiedCrs.addAttribute(new FormAttribute("COMPVER_ARR", cvidList, true));
		specifiedCrs.addAttribute(new FormAttribute("problem_number", false));
		// False means no CR matched. The job then fails with a message rather than returning an
		// empty summary.
		if (!changeApi.ccmObjectShowBulk(userInfo.getToken(), specifiedCrs)) {
			// No results were found
			throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString("java0232"));
		}
		
		BulkRelateSummary summary = new BulkRelateSummary();
		
		GroupSecurity gs = new GroupSecurity(userInfo, 0);
		List scriptObjects = gs.convertFormDataToScriptingObjects(specifiedCrs);
		List relateCrs = new ArrayList();
		// This is one group-level check for all objects. When it passes, every CR is related even
		// if its own isWritable() is false.
		boolean checkGroupSecurity = gs.areObjectsWritable(scriptObjects);
		for (Iterator iter = scriptObjects.iterator(); iter.hasNext(); ) {
			ScriptingObject scriptObject = (ScriptingObject)iter.next();
			String cr = scriptObject.getAttribute("problem_number").getValue();
			String cvid = scriptObject.getAttribute("cvid").getValue();
			if (!scriptObject.isWritable() && !checkGroupSecurity) {
				// Not writable by this user
				String reason = PTUtility.getSystemData().getResourceString(
						"crNotModifiable");
				summary.addFailed(cr, cvid, reason);
			}
			else {
				relateCrs.add(new ChangeApi.CrInfo(cr, cvid));
			}
		}

		boolean hasPrefix = false;
		// A "has_" name is the inverse direction. For example, "has_child" becomes "child", and
		// relationObject becomes the from side instead of the to side.
		if (relationName.startsWith("has_")) {
			hasPrefix = true;
			// Strip the "has_" prefix
			relationName = relationName.substring(4);
		}
		RelationApi relationApi = new RelationApi(error);
		boolean isCreate = relationAction.equals("create");
		for (Iterator iter = relateCrs.iterator(); iter.hasNext(); ) {
			ChangeApi.CrInfo cr = (ChangeApi.CrInfo)iter.next();
			// One PTError is shared across iterations. Clearing it stops a fatal error on one CR
			// from being reported for the next.
			error.ClearError();
			// Don't get hasChildren and hasParent switched around
			String fromCr;
			String toCr;
			if (hasPrefix) {
				fromCr = relationObject;
				toCr = cr.getCr();
			}
			else {
				fromCr = cr.getCr();
				toCr = relationObject;
			}
			if (isCreate) {
				relationApi.ccmCreateProblemProblemRelation(userInfo.getToken(),
					relationName, fromCr, toCr, false, false, false, null);
			}
			else {
				relationApi.ccmDeleteProblemProblemRelation(userInfo.getToken(),
					relationName, fromCr, toCr);
			}
			// A failed CR is recorded and the loop continues, so one failure does not stop the
			// remaining CRs.
			if (error.isFatalError()) {
				// The message always names relationObject first and the CR second, whichever way
				// the relation points.
				String reason = PTUtility.getSystemData().getResourceString(
						"bulkRelateFailedCrXtoCrXReasonX",
						new String[] {relationObject, cr.getCr(), error.getFirstMessage()});
				summary.addFailed(cr.getCr(), cr.getCvid(), reason);
			}
			else {
				summary.addSuccessful(cr.getCr());
			}
		}
		
		return summary;
	}
}
