/*
 * Struts dispatch actions for the CR sync pages. Each handler activates the user from the form's
 * "token", stores a User bean on the request, and forwards to the page named by "formName".
 * Activation failures go to the invalid-token or system-failure forward, and a missing formName
 * goes to blockMessage. loadStatus turns every status the sync service reports into a CRsSyncBean
 * for display. configureAttributes publishes the sync service's extra attributes, but only when a
 * CR process is loaded.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.sync.CRsSyncBean;
import com.torlavex.cs.sync.DatabaseSyncStatus;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;

/**
 * Action class for CRsSyncAction.
 * This reports the sync status information for the databases known to the
 * sync service.
 */
public class CRsSyncAction extends DispatchAction {
	
	public ActionForward loadStatus(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {
			
		DynaActionForm df = (DynaActionForm)form;
		try {
			// The User bean is stored before formName is checked, so the blockMessage page that
			// follows can still see it.
			request.setAttribute("user", new User(ActionUtils.activateUser(df.getString("token"))));
		}
		catch (CcmApiException cae) {
			return ActionUtils.invalidToken(mapping, request);
		}
		catch (LicensingException le) {
			return ActionUtils.getSystemFailureForward(mapping, request, le.getMessage());
		}

		String formName = df.getString("formName");
		if (ActionUtils.isMissing(formName)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "formName");
			return mapping.findForward("blockMessage");
		}

		List crSyncBeans;
		List l = ServiceLocator.syncService().reportStatus();
		// The list is sized to the status list because each reported database status yields
		// exactly one bean.
		crSyncBeans = new ArrayList(l.size());
		for (Iterator iter = l.iterator(); iter.hasNext(); ) {
			DatabaseSyncStatus dStatus = (DatabaseSyncStatus)iter.next();
			long lastUpToDate = dStatus.getLastUpToDateTime();
			long remaining = dStatus.getRemainingUpdates();
			// A negative last up-to-date time becomes a null display value. Any other time is
			// formatted with the year/month/day 24-hour pattern.
			String lastUpdate = (lastUpToDate < 0 ? null :
						DateUtils.formatDate(new Date(lastUpToDate), "yyyy/MM/dd HH:mm:ss"));
			CRsSyncBean crBean = new CRsSyncBean(dStatus.getDatabaseLabel(), remaining, lastUpdate);
			crBean.setSyncStatus(getStatus(dStatus));
			crSyncBeans.add(crBean);
		}
		request.setAttribute("crSyncBeans", crSyncBeans);
		return ActionUtils.validateFoward(formName, mapping, request);
	}
	
	private static CRsSyncBean.SyncStatus getStatus(DatabaseSyncStatus dss) {
		// Only exactly zero remaining updates counts as SYNCED. For example, 3 remaining gives
		// UNSYNCED, and so does a negative count.
		return (dss.getRemainingUpdates() == 0 ? CRsSyncBean.SyncStatus.SYNCED : CRsSyncBean.SyncStatus.UNSYNCED);
	}

	/**
	 * Loads the attribute names add column chooser page.
	 * @param mapping 	 The ActionMapping used to select this instance.
	 * @param form		 The optional ActionForm bean for this request.
	 * @param request    The HTTP Request we are processing.
	 * @param response   The HTTP Response we are processing.
	 * @return ActionForward
	 */
	public ActionForward configureAttributes(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {

		DynaActionForm df = (DynaActionForm)form;
		try {
			request.setAttribute("user", new User(ActionUtils.activateUser(df.getString("token"))));
		}
		catch (CcmApiException cae) {
			return ActionUtils.invalidToken(mapping, request);
		}
		catch (LicensingException le) {
			return ActionUtils.getSystemFailureForward(mapping, request, le.getMessage());
		}

		String formName = df.getString("formName");
		// blockMessage stays the forward whenever validation fails. It is replaced by formName
		// only in the validated branch below.
		String forwardAction = "blockMessage";

		boolean validated = true;
		if (ActionUtils.isMissing(formName)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "formName");
			validated = false;
		}
		else if (!PTUtility.getCRProcessSecurity().isCRProcessLoaded()) {
			ActionUtils.setErrorMessage(request, "disableTabForNoLifecylce");
			request.setAttribute("keepSubButtonBar", "true");
			request.setAttribute("infoIcon", "true");
			validated = false;
		}

		if (validated) {
			forwardAction = formName;
			List crAttributeMetaDataList = ServiceLocator.syncService().getExtraAttributes();
			request.setAttribute("ghostCRDisplayAttribtues", crAttributeMetaDataList);
		}

		return ActionUtils.validateFoward(forwardAction, mapping, request);
	}
}
