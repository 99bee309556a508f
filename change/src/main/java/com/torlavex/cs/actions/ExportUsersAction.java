/*
 * Prepares the user export page. It activates the user from the request's "token" parameter and
 * keeps only the enabled databases on which that user's global privileges include "ccm_admin". It
 * stores the user on the request and the database list on the form, then forwards to "export". A
 * CcmApiException goes to the invalid-token forward, and a LicensingException goes to the system
 * failure forward with its message.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Export Users Action class.
 */
public class ExportUsersAction extends Action {

	/**
	 * The log4j logger.
	 */
	private final Logger logger = Logger
			.getLogger(ExportUsersAction.class);

	/* (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@SuppressWarnings("unchecked")
	public ActionForward execute(ActionMapping actionMapping,
			ActionForm actionForm, HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) {

		try {

			UserInfo userInfo = ActionUtils.activateUser(httpServletRequest
					.getParameter("token"));

			List<DatabaseEntry> lstAllDbs = getValidDatabases(userInfo);
			// An empty list does not stop the request: the page still forwards to "export",
			// carrying the "noDatabase" resource text as "exceptionMessage".
			if (lstAllDbs.size() == 0) {
				httpServletRequest.setAttribute("exceptionMessage",
						PTUtility.getSystemData().getResourceString("noDatabase"));
			}

			httpServletRequest.setAttribute("user", new com.torlavex.cs.api.User(userInfo));
			// The form must be a DynaActionForm with a "databaseList" property, or the cast or the
			// set fails at run time.
			DynaActionForm dForm = ((DynaActionForm) actionForm);
			dForm.set("databaseList",lstAllDbs);

		} catch (CcmApiException ce) {
			logger.info("Export User Exception: " +  ce.getMessage());
			return ActionUtils.invalidToken(actionMapping, httpServletRequest);
		} catch (LicensingException le) {
			logger.info("Export User Exception: " +  le.getMessage());
			return ActionUtils.getSystemFailureForward(actionMapping, httpServletRequest, le.getMessage());
		} 

		return ActionUtils.validateFoward("export",actionMapping, httpServletRequest);

	}

	/**
	 * This function retrieves and returns applicable databases 
	 * to which the current user has ccm_admin privs
	 * @param userInfo
	 * @return list of applicable DatabaseEntry instances
	 */
	private static List<DatabaseEntry> getValidDatabases(UserInfo userInfo) {
		List<DatabaseEntry> lstDbs = new ArrayList<DatabaseEntry>();
		// Each database must pass both tests. For example, with three databases where one is
		// disabled and one lacks "ccm_admin", the list holds one entry.
		for (DatabaseEntry dbEntry : ServiceLocator.databaseInfoProvider().getAllDatabases()) {
			if (dbEntry.isEnabled()
					&& ServiceLocator.privilegeProvider()
					.getAUsersGlobalPrivileges(userInfo.getUser(),
							dbEntry.getName()).contains("ccm_admin")){
				lstDbs.add(dbEntry);
			}
		}

		// When no database qualifies, the result is an empty list, never null.
		return lstDbs;
	}

	
	 
}
