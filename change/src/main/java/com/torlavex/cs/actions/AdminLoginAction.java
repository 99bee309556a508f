/*
 * Decides where the admin login page goes. License problems come first and send the request to
 * loginFailure with the reason in the form's errorMsg field. After that, the directory setup picks
 * between the tdsConnection page and success. LDAP enabled without its config file, or no TDS
 * configuration and no TDS context, leads to tdsConnection. Configured LDAP, configured TDS, or an
 * existing TDS context leads to success.
 */
package com.torlavex.cs.actions;

import com.hcl.ds.ldap.LdapUtil;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSInformation;
import com.torlavex.cs.util.ForgotPasswordUtils;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTUtility;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class AdminLoginAction extends Action {

	private final String TDS_CONNECTION = "tdsConnection";

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		TDSClient tdsClient= null;;
		DynaActionForm f = (DynaActionForm) form;

		// check licensing server first...
		try {
			if (PTUtility.getLicenseServerError()) {
				throw new LoginException(PTUtility.getSystemData()
						.getResourceString("licenseLibraryNotLoaded"));
			} else if (!PTUtility.getLicenseProcessErrorMessage().equalsIgnoreCase("null")) {
				throw new LoginException(PTUtility.getLicenseProcessErrorMessage());
			} else {
				// This call may itself throw LoginException, which the catch below turns into the
				// loginFailure forward.
				LoginUtils.isLicenseServerConfigured(true);
			}
		} catch (LoginException e) {
			ActionForward fwd = ActionUtils.validateFoward(
					ActionUtils.LOGIN_FAILURE, mapping, request);
			f.set("errorMsg", e.getMessage());
			return fwd;
		}
		
		ActionForward fwd;
	
		//if ldap is enabled and
		// ldap config file not exists then go to tds connection page
		if (PTUtility.getSystemData().isLdapEnabled()
				&& !LdapUtil.isLdapConfigFileExists()) {
			fwd = ActionUtils.validateFoward(TDS_CONNECTION, mapping, request);

		}
		else if (LdapUtil.isLDAPConfigured()) {
			return ActionUtils.validateFoward(ActionUtils.SUCCESS, mapping,
					request);
		}
		// check for tds
		else if (TDSInformation.getInstance().isTdsConfigured()) {
			// Only this TDS path sets the forgot-password flag for the page.
			final boolean isForgotPasswordLinkRequired = ForgotPasswordUtils
					.isForgotPasswordLinkRequired();
			request.setAttribute("isForgotPasswordLinkRequired",
					isForgotPasswordLinkRequired);
			return ActionUtils.validateFoward(ActionUtils.SUCCESS, mapping,
					request);
		} else {
			tdsClient = TDSClient.getInstance();
			// A null context sends the admin to the tdsConnection page instead of success.
			if (tdsClient.getTdsCtx() == null)
				fwd = ActionUtils.validateFoward(TDS_CONNECTION, mapping,
						request);
			else
				fwd = ActionUtils
						.validateFoward(ActionUtils.SUCCESS, mapping,
								request);
		}

		return fwd;

	}// end execute
}// end AdminLoginAction
