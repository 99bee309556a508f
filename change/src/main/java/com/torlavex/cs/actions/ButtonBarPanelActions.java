package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;

/**
 * This class handles the main and sub-button bar links of the panel.
 */

public class ButtonBarPanelActions extends DispatchAction {
    private final Logger logger = Logger.getLogger(ButtonBarPanelActions.class);

    /**
     * This is the action called from the Struts framework.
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
    public ActionForward mainButtonbarAction(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        DynaActionForm f = (DynaActionForm) form;
        // Token and role are read from the raw request parameters, not from the form bean.
        String token = request.getParameter("token");
        String role = request.getParameter("role");

        // validateUser returns null on success. Any non-null forward is an error page that has
        // already been prepared, so it is returned unchanged.
        ActionForward result = validateUser(role, token, mapping, request);
        if (result != null)
            return result;

        return ActionUtils.validateFoward("success", mapping, request);
    }

    /**
     * This is the action called from the Struts framework.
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
    public ActionForward subButtonbarAction(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        DynaActionForm f = (DynaActionForm) form;
        String token = request.getParameter("token");
        String role = request.getParameter("role");
        String formName = request.getParameter("formName");

        ActionForward result = validateUser(role, token, mapping, request);
        if (result != null)
            return result;

        if (ActionUtils.isMissing(formName)) {
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "formName");
            return mapping.findForward("blockMessage");
        }

        // The forward name comes from the caller's formName parameter and is resolved by
        // validateFoward.
        return ActionUtils.validateFoward(formName, mapping, request);
    }

    /**
     * Validate user.
     * 
     * @param mapping
     *            The ActionMapping used to select this instance.
     * @param request
     *            The HTTP Request we are processing.
     */
    private ActionForward validateUser(String role, String token, ActionMapping mapping,
            HttpServletRequest request) {

        // Both role and token must be present. Only role's presence is checked here, never its
        // value.
        if ((role == null) || (token == null)) {
            request.setAttribute("errorMessage", PTUtility.getSystemData()
                    .getResourceString("java0355"));
            return mapping.findForward("generalFailure");
        }

        UserInfo userInfo;
        try {
            userInfo = ActionUtils.activateUser(token);
        } catch (CcmApiException cae) {
            logger.error("ButtonBarPanelAction Exception: " + cae.getMessage());
            return ActionUtils.invalidToken(mapping, request);
        } catch (LicensingException le) {
            logger.error("ButtonBarPanelAction Exception: " + le.getMessage());
            return ActionUtils.getSystemFailureForward(mapping, request, le.getMessage());
        }

        // Save the User to the request so that we can have their
        // login name and token from now on.
        User user = new User(userInfo);
        // Stored before returning so that every page reached after validation has the user's login
        // name and token.
        request.setAttribute("user", user);

        // Null tells the callers that validation passed and they should continue.
        return null;
    }
}
