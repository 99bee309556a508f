/*
 * Handles a Struts request that sets or clears the current user's default home page. execute
 * activates the user from the form's token and reads homePageName. It then loads the user's
 * configured home pages without home page forms and checks a non-empty name against them. Next it
 * marks that name as the default and saves the set back through LdapCacheService. An empty name
 * skips the check and is stored as is, which the success message reports as clearing the default.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.homepage.UnknownHomePageException;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class SaveDefaultHomePage extends Action
{
    public SaveDefaultHomePage()
    {
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        DynaActionForm dForm = (DynaActionForm)form;
        // Stays blockMessage unless the save succeeds, except for an unknown page name, which
        // returns its own forward early.
        String fwdName = "blockMessage";
        UserInfo currentUser = null;
        
        try
        {
            // Get the UserInfo object
            String token = dForm.getString("token");
            currentUser = ActionUtils.activateUser(token);

        }
        catch ( CcmApiException e )
        {
            return ActionUtils.invalidToken(mapping, request);
        }
        catch ( LicensingException e )
        {
            return ActionUtils.getSystemFailureForward(mapping,request, e.getMessage());
        }
        
        String defaultHomePageName = dForm.getString("homePageName" );
 
        // Only null counts as missing here, so an empty string goes on to the clearing path. The
        // user attribute is not set on this branch.
        if ( defaultHomePageName == null ) {
            // Required parameter is missing so display fatal error message
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "homePageName");
        }
        else {
            request.setAttribute("user",new User(currentUser));

            // We will load the configured home pages
            boolean includeHomePageForms = false;
            // includeHomePageForms is false both here and in the setHomePages call below.
            HomePages hps = LdapCacheService.getHomePages( currentUser, includeHomePageForms, false );
            
            if ( !defaultHomePageName.equals("") ) {
                // Validate that the home page exists; report an error if not
                try {
                    // The call is made for its exception: a name not in hps throws
                    // UnknownHomePageException.
                    hps.getHomePage( defaultHomePageName );
                } catch (UnknownHomePageException uhpe ) {
                    // The exception message is HTML-encoded before display. The method returns at
                    // once, so nothing is saved for an unknown name.
                    request.setAttribute("errorMessage", StringUtils.encodeString(uhpe.getMessage(), "HTML"));
                    return mapping.findForward("blockMessage");
                }
            }
                
            hps.setDefaultHomePage( defaultHomePageName );

            // A false result from setHomePages leaves fwdName at blockMessage with the
            // failureSavingHomePage text.
            if (LdapCacheService.setHomePages( currentUser, hps, includeHomePageForms, true ) ) {
                // Successfully set the new default home page
                if ( defaultHomePageName.equals("") ) {
                    // An empty name reaching this point means the default was cleared, so a
                    // different message key is used.
                    request.setAttribute("message", PTUtility.getSystemData().getResourceString("successfullyClearedDefault"));
                }
                else {
                    request.setAttribute("message", PTUtility.getSystemData().getResourceString("successSavingDefaultHomePage", defaultHomePageName));
                }
                request.setAttribute("jspPage", "/WEB-INF/wsconfig/templates/pt/forms/user_framework/home_page_nav_reload.jsp");
                fwdName = "blockSuccess";
            }
            else { // Encountered problems saving the new default home page
                request.setAttribute("errorMessage", PTUtility.getSystemData().getResourceString("failureSavingHomePage"));
            }
        }
        
        return mapping.findForward(fwdName);
    }
}
