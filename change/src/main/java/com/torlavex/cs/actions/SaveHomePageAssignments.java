/*
 * Handles a Struts request that saves home page assignments sent as JSON. execute activates the
 * user from the form's token and maps the two activation failures to their own forwards. It admits
 * only home page admins who supplied assignmentsAsJSON. processAssignments then parses the JSON
 * into HomePageAssignments, merges it with the stored assignments and writes the merged result
 * through LdapCacheService. It returns blockSuccess or blockMessage, with the message or
 * errorMessage attribute set to match.
 */
package com.torlavex.cs.actions;

import com.ibm.json.java.JSONObject;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.homepage.HomePageAssignments;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.ldap.LdapHomePageAssignmentMgr;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class SaveHomePageAssignments extends Action
{
    private final Logger log = Logger.getLogger( SaveHomePageAssignments.class );

    public SaveHomePageAssignments()
    {
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        DynaActionForm dForm = (DynaActionForm)form;
        // Every path that does not reach a successful save keeps this forward.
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

        // Set before the admin check so that the error and success views can both read the user.
        request.setAttribute("user",new User(currentUser));
        
        // Non-admins get the notHomePageAdmin error and never reach the JSON handling.
        if ( !LdapCacheService.isHomePageAdmin( currentUser )){
            ActionUtils.setErrorMessage(request, "notHomePageAdmin");
        }
        else { //  Save the homepage assignment data
            String assignmentsAsJSON = dForm.getString( "assignmentsAsJSON" );        

            if ( ActionUtils.isMissing( assignmentsAsJSON )) {
                ActionUtils.setErrorMessage(request, "missingRequiredParamX", "assignmentsAsJSON");
            }
            else { // Process assignments 
                fwdName = processAssignments( request, assignmentsAsJSON );
            }
        }

        return mapping.findForward( fwdName );
    }
    

    /**
     * Returns the forward name for execute. Only a parsed, merged and saved assignment set yields
     * blockSuccess.
     */
    private String processAssignments( HttpServletRequest request, String assignmentsAsJSON_str )
    {
        String fwdName    = "blockMessage";

        // The raw JSON appears in the log only when debug is enabled for this logger.
        if ( log.isDebugEnabled() )
        {
            log.info( "Home page assignment JSON: " + assignmentsAsJSON_str );
        }

        try {
            JSONObject jsonObAssignments = JSONObject.parse(assignmentsAsJSON_str);
            HomePageAssignments newHPAssignments    = new HomePageAssignments( jsonObAssignments );
            // The request's assignments are combined with the current ones before saving, so the
            // stored result is the merged set.
            newHPAssignments = LdapHomePageAssignmentMgr.mergeAssignmentsWithCurrent( newHPAssignments );

            // setHomePageAssignments returns false when the save fails, which selects the
            // failureSavingHomePageAssignments message below.
            if ( LdapCacheService.setHomePageAssignments(newHPAssignments, true) ) {
                // Successfully saved the new configuration
                request.setAttribute("message", PTUtility.getSystemData().getResourceString("successSavingHomePageAssignments"));
                // jspPage points the success view at the home_page_nav_reload page.
                request.setAttribute("jspPage", "/WEB-INF/wsconfig/templates/pt/forms/user_framework/home_page_nav_reload.jsp"); 
                fwdName = "blockSuccess";
            }
            else { // Encountered problems saving new configuration
                request.setAttribute("errorMessage", PTUtility.getSystemData().getResourceString("failureSavingHomePageAssignments"));
            }
            
        } catch (IOException ioe) {
            log.info("Failed to parse JSON string.", ioe );
            // A JSON parse error surfaces as an IOException. Its message is passed into the
            // failedToSaveHomePageAssignmentsX error text.
            ActionUtils.setErrorMessage(request, "failedToSaveHomePageAssignmentsX", ioe.getMessage() );
        }
        
        return fwdName;
    }
}
