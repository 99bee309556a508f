package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Action class for processing the ShowAssignDefaultHomePages request. This will
 * route to the assign default home pages jsp page - which allows home page
 * admins to set default home pages for general and group levels.
 */
public class AssignDefaultHomePages extends Action {

	// Logger
	private final Logger log = Logger.getLogger(AssignDefaultHomePages.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		DynaActionForm f = (DynaActionForm) form;
		UserInfo user;
		String forwardKey = ActionUtils.BLOCK_MESSAGE;

		// activate the user and check out a license in the process.
		try {
			String token = f.getString("token");
			user = ActionUtils.activateUser(token);
		} catch (CcmApiException e) {
			return ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException e) {
			return ActionUtils.getSystemFailureForward(mapping, request, e
					.getMessage());
		}

		if (!LdapCacheService.isHomePageAdmin(user)) {
			String message = PTUtility.getSystemData().getResourceString(
					"notHomePageAdmin");
			request.setAttribute("errorMessage", message);
			this.log.debug("User '" + user.getUser() + "' is not a "
					+ "home page admin, user cannot " + "assign default home "
					+ "pages");
		} else {
			request.setAttribute("user", new User(user));
			// get the db specific home pages
			request.setAttribute("homePages", LdapCacheService
					.getDBSpecificHomePages(user, true, true));
			// get the assignments
			request.setAttribute("assignments", LdapCacheService
					.getHomePageAssignments(true, true));

			forwardKey = "assignHomePages";
		}
		return ActionUtils.validateFoward(forwardKey, mapping,
				request);
	}// end execute
}// end AssignDefaultHomePages
