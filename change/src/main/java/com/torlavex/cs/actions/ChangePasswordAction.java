package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.ldap.PasswordPolicyParameters;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.TDSUtils;

import javax.naming.CommunicationException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * The action class for ChangePassword. This class gets the UserInfo based on
 * the token and determines whether or not the user can change the password.
 */
public class ChangePasswordAction extends Action {
    private final String CHANGE_PASSWORD = "changePassword";
    private final Logger logger = Logger.getLogger(ChangePasswordAction.class);

    /**
     * Perform the Password Change page actions and update the page variables according to the
     * TDS mode.
     * 
     * @param mapping
     *            The ActionMapping used to select this instance.
     * @param form
     *            The optional ActionForm bean for this request.
     * @param request
     *            The HTTP Request we are processing.
     * @param response
     *            The HTTP Response we are processing.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        DynaActionForm f = (DynaActionForm) form;
        UserInfo userInfo;
        try {
            userInfo = ActionUtils.activateUser(f.getString("token"));
        } catch (CcmApiException cae) {
            return ActionUtils.invalidToken(mapping, request);
        } catch (LicensingException le) {
            return ActionUtils.getSystemFailureForward(mapping, request, le.getMessage());
        }

        request.setAttribute("user", new User(userInfo));
        // Default values for the page attributes
        request.setAttribute("localAdmin", false);
        request.setAttribute("canChangePassword", false);
        request.setAttribute("tdsMode", 0);
        // The local database admin can always change the password, and TDS is not consulted for
        // that user.
        if (userInfo.getUser().equals(ServiceLocator.getLocalAdminService().getDatabaseAdmin())) {
            request.setAttribute("localAdmin", true);
            request.setAttribute("canChangePassword", true);
        } else {
            try {
                int mode = TDSService.getTDSMode();
                // A null policy leaves canChangePassword false. A non-null policy is also passed
                // to the page.
                PasswordPolicyParameters params = TDSUtils.getPasswordPolicy(TDSService
                        .getLocalUsersLogonName(userInfo.getUser()));
                // For TDS user, if policy is not null, user can change password.
                if (params != null) {
                    request.setAttribute("canChangePassword", true);
                    request.setAttribute("passwordPolicy", params);
                }
                // Set only if the policy lookup succeeds. Otherwise tdsMode keeps its default of
                // 0.
                request.setAttribute("tdsMode", mode);
            } catch (CommunicationException e) {
                request.setAttribute("TDSDown", PTUtility.getSystemData().getResourceString(
                        "authServerUnavailable"));
            } catch (Exception e) {
                // Any other failure replaces the page with an error message.
                logger.error("Failed to load change password dialog.", e);
                ActionUtils.setErrorMessage(request, "changePasswordJspLoadFail");
                return ActionUtils.validateFoward("blockMessage", mapping, request);
            }
        }
        return ActionUtils.validateFoward(CHANGE_PASSWORD, mapping, request);
    }
}
