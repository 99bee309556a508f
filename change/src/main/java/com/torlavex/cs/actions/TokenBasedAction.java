/*
 * Base class for Struts actions that need a valid session token. Its final execute reads the token
 * request parameter, activates the user and passes the result to the subclass's executeForUser.
 * Token, licensing and runtime failures are turned into the shared failure forwards.
 */
package com.torlavex.cs.actions;

import com.torlavex.cm.annotations.Version;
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

@Version("%full_filespec: TokenBasedAction.java,3:java:W#1 %")
public abstract class TokenBasedAction extends Action {

    private static final Logger log = Logger.getLogger(TokenBasedAction.class);

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping,
     * org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    public final ActionForward execute(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response) throws Exception {
        UserInfo userInfo;

        try {
            String token = request.getParameter("token");
            // The token is read from the raw request parameter, not from the form. A missing token
            // gives the system failure page with the java0118 resource string rather than the
            // invalid-token page.
            if (token == null) {
                return ActionUtils.getSystemFailureForward(mapping, request, PTUtility
                    .getStringProvider()
                    .getResourceString("java0118"));
            }
            userInfo = ActionUtils.activateUser(token);
        }
        catch (CcmApiException e) {
            return ActionUtils.invalidToken(mapping, request);
        }
        catch (LicensingException e) {
            return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
        }

        try {
            // Only RuntimeExceptions are logged and turned into a failure page; checked exceptions
            // from executeForUser propagate out of execute.
            return executeForUser(userInfo, mapping, form, request, response);
        }
        catch (RuntimeException e) {
            log.error("Unexpected exception", e);
            return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
        }
    }

    /**
     * Execute the action
     * 
     * @param userInfo
     *            User object for current user
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public abstract ActionForward executeForUser(UserInfo userInfo, ActionMapping mapping,
        ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception;
}
