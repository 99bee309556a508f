/*
 * Opens the role management page. It checks the request token, sends users who are not process
 * administrators to the blockMessage page, and stores the list from ManageRolesHelper.getAllRoles
 * as the roles request attribute before forwarding to manageRoles.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.actions.ActionUtils;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

@Version("%full_filespec: ManageRolesAction.java,5:java:W#2 %")
public class ManageRolesAction extends DispatchAction
{
    private Logger logger = Logger.getLogger(ManageRolesAction.class);

    /**
     * Because execute is overridden, this method handles every request to the action. Token and
     * licensing failures go to their ActionUtils forwards before the admin check runs.
     */
    public ActionForward execute
            (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
    	UserInfo userInfo = null;
		try
		{
			userInfo = ActionUtils.activateUser(request.getParameter("token"));
			User user = new User(userInfo);
			request.setAttribute("user", user);
		}
		catch(CcmApiException ccmexcep)
		{
			return ActionUtils.invalidToken(mapping, request);
		}
		catch(LicensingException lexcep)
		{
			return ActionUtils.getSystemFailureForward(mapping,request,lexcep.getMessage());
		}

        if(!userInfo.isCrProcessAdmin())
        {
            ActionUtils.setErrorMessage(request,"java0599");
            return(ActionUtils.validateFoward("blockMessage", mapping, request));
        }

        ManageRolesHelper helper = new ManageRolesHelper();
        try
        {
            request.setAttribute("roles", helper.getAllRoles());
        }
        catch (NamingException e)
        {
            // A directory failure is logged and shown as tdsDownMessage on the blockMessage page,
            // so the page never opens with a partial role list.
            logger.error("Unable to get 'roles' from RDS.", e);
            ActionUtils.setErrorMessage(request, "tdsDownMessage");
            return mapping.findForward("blockMessage");
        }

        return ActionUtils.validateFoward("manageRoles", mapping, request);
    }

}
