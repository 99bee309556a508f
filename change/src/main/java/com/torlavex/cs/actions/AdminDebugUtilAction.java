/*
 * Runs the admin debug utility. The caller is activated from the form's token, which also checks
 * out a license. A formName field then names the forward to show. With a name present,
 * PTUtility.deleteDebug runs and one of two resource messages is stored under "message", chosen by
 * its boolean result. Token and licensing failures return early on the invalid-token or
 * system-failure forwards.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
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

public class AdminDebugUtilAction extends Action {
	// Logger
	private final Logger log = Logger.getLogger(AdminDebugUtilAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		DynaActionForm f = (DynaActionForm) form;
		User u = null;
		// This stays blockMessage unless formName is present, so a missing name shows the error
		// set by setErrorMessage.
		String forwardKey = ActionUtils.BLOCK_MESSAGE;

		// activate the user and check out a license in the process.
		try {
			String token = f.getString("token");
			UserInfo user = ActionUtils.activateUser(token);
			u = new User(user);
		} catch (CcmApiException e) {
			return ActionUtils.invalidToken(mapping, request);
		} catch (LicensingException e) {
			return ActionUtils.getSystemFailureForward(mapping, request, e
					.getMessage());
		}

		String formName = f.getString("formName");

		if (ActionUtils.isMissing(formName)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX",
					"formName");
		} else {
			request.setAttribute("user", u);
			try {
				if (PTUtility.deleteDebug()) {
					String message = PTUtility.getSystemData()
							.getResourceString("java0243");
					request.setAttribute("message", message);
				} else {
					String message = PTUtility.getSystemData()
							.getResourceString("java0244");
					request.setAttribute("message", message);
				}
			} catch (Exception e) {
				// A failure in deleteDebug is only logged; the request still forwards to formName,
				// just without a message attribute.
				this.log.fatal("An Exception occurred " + "Exception: "
						+ e.getMessage(), e);
			}
			forwardKey = formName;
		}

		// A formName that matches no forward also falls back to blockMessage inside
		// validateFoward.
		return ActionUtils.validateFoward(forwardKey, mapping,
				request);
	}// end execute

}// end AdminDebugUtilAction
