package com.torlavex.cs.actions;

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

/**
 * If the link is a valid one then displays the Change password dialog for
 * users to create a new password. Having a valid link means that - <br>
 * 
 * a) It should not have expired. <br>
 * b) It should have been sent to the user
 * 
 */
public class ResetPasswordAction extends Action {

    /**
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     */
    public ActionForward execute(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response)  {
        DynaActionForm dForm = (DynaActionForm) form;
        ActionForward fwd = null;
        String isAdminUser = null;
        
        try{
            // Any LoginException raised in this block skips the forward choice below and sends the
            // user to loginFailure, with the exception message placed in errorMsg.
            LoginUtils.isTDSAvailable();
            String uniqueId, userName = null;
            uniqueId = request.getParameter("id");

            if (!PTUtility.getSystemData().getForgotPasswordLinkStatus()) {
                // Show feature disabled dialog
                request.setAttribute("showFeatureDisabledDialog", "true");
            } else {
                    // A null result means no stored entry for this id, which is treated as an
                    // expired link.
                    if ( (userName = ForgotPasswordUtils.findInRequestTable(uniqueId)) != null) {
                        
                        // Entry format: <userName>|<isAdmin>
                        String[] userNameArray = userName.split("\\|");
                        // The stored entry must hold both fields. Without a "|" part, index 1
                        // throws, and only LoginException is caught here.
                        userName = userNameArray[0];
                        isAdminUser = userNameArray[1];
                        
                        // isAdminUser is already set at this point, so a link opened with a
                        // different user still picks the admin or user page, just without the
                        // change password dialog.
                        if (userName.equals(request.getParameter("user"))) {
                            // Show the change password dialog if its a valid link.
                            request.setAttribute("passwordPolicy", ForgotPasswordUtils.getPasswordPolicyAsJson());
                            request.setAttribute("showChangePasswordDialog", "true");
                            request.setAttribute("userName",userName);
                            request.setAttribute("uniqueID",uniqueId);
                        }
                    } else {
                        // Show link expired dialog, so that users can request for a new one.
                        request.setAttribute("showLinkExpiredDialog", "true");
                    }
            } 
            // isAdminUser stays null when the feature is disabled or the link is unknown, so those
            // cases always go to GOTO_USER. The match is case-sensitive.
            if(null != isAdminUser && isAdminUser.equals("true")){
                fwd= ActionUtils.validateFoward("GOTO_ADMIN",mapping,request);
            } else {
                fwd= ActionUtils.validateFoward("GOTO_USER",mapping,request);
            }
            
        } catch (LoginException ex) {

            fwd = ActionUtils.validateFoward("loginFailure",mapping,request);
            dForm.set("errorMsg",ex.getMessage());
        }
     
        
        return fwd;
    }

}
