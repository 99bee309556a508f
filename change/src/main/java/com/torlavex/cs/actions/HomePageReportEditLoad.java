/*
 * Prepares the edit page for one report on a home page. After activating the user from the form's
 * token, it requires "homePageName", "homePageReportName", "isAdminDefined" and "asAdmin". It then
 * finds the home page through LdapCacheService and refuses admin-defined pages to users who are
 * not home page admins. Next it looks up the report's entry in that page's config file. Every
 * failure goes to "blockMessage". On success the page's reports, a ReportEntry and an ad hoc
 * relation flag go on the request before forwarding to "homePageReportEdit".
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.ReportEntry;
import com.torlavex.cs.homepage.HomePage;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.homepage.UnknownHomePageException;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.report.builder.ReportMgr;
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

/** This class represents the Edit Homepage Report Action
 * 
  */
public class HomePageReportEditLoad extends Action {

    @Override
    public ActionForward execute(ActionMapping actionMapping,
            ActionForm actionForm,
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse) {

        DynaActionForm dForm = (DynaActionForm)actionForm;
        UserInfo userInfo = null;

        try {
            String token = dForm.getString("token");
            userInfo = ActionUtils.activateUser( token );
        } catch (CcmApiException ce) {
            return ActionUtils.invalidToken(actionMapping, httpServletRequest);
        } catch (LicensingException le) {
            return ActionUtils.getSystemFailureForward(actionMapping, httpServletRequest, le.getMessage());
        }

        // The user is stored before validation, so block pages also have it.
        httpServletRequest.setAttribute("user", new User( userInfo ));

        String homePageName = dForm.getString("homePageName");
        String homePageReportName = dForm.getString("homePageReportName");
        Boolean isAdminDefined = (Boolean) dForm.get("isAdminDefined");
        Boolean asAdmin = (Boolean) dForm.get("asAdmin");

        String forwardName = null;
        boolean isBlocked = false;

        // Only the first missing parameter is reported. For example, if both "homePageName" and
        // "asAdmin" are absent, the message names only "homePageName".
        if( ActionUtils.isMissing(homePageName) )
        {
            ActionUtils.setErrorMessage( httpServletRequest, "missingRequiredParamX", "homePageName" );
            isBlocked = true;
        }
        else if( ActionUtils.isMissing(homePageReportName) )
        {
            ActionUtils.setErrorMessage( httpServletRequest, "missingRequiredParamX", "homePageReportName" );
            isBlocked = true;
        } else if (isAdminDefined == null) {
            ActionUtils.setErrorMessage( httpServletRequest, "missingRequiredParamX", "isAdminDefined" );
            isBlocked = true;
        } else if (asAdmin == null) {
            ActionUtils.setErrorMessage( httpServletRequest, "missingRequiredParamX", "asAdmin" );
            isBlocked = true;
        }

        if( isBlocked )
        {
            return actionMapping.findForward("blockMessage");
        }
        
        HomePage homePage; 

        // These values are echoed only after all four checks pass, so a missing-parameter block
        // never carries them.
        httpServletRequest.setAttribute("homePageName",homePageName);
        httpServletRequest.setAttribute("homePageReportName", homePageReportName);
        httpServletRequest.setAttribute("isAdminDefined", isAdminDefined.booleanValue());
        httpServletRequest.setAttribute("asAdmin", asAdmin.booleanValue());

        boolean includeQueries = false;
        // Queries are included only when both flags are true. A user-defined page opened as admin
        // still excludes them.
        if (isAdminDefined && asAdmin) {
                includeQueries = true;
        }
        //Get HomePages
        HomePages homePages = LdapCacheService.getHomePages(userInfo, includeQueries, true);
        try
        {
            // A null collection is reported as the authorization server being unavailable. It is
            // thrown as UnknownHomePageException so it shares the catch below with an unknown page
            // name.
            if (homePages == null) {
                throw new UnknownHomePageException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
            }
            homePage = homePages.getHomePage(homePageName);
        }
        catch( UnknownHomePageException exh )
        {
            httpServletRequest.setAttribute( "errorMessage", StringUtils.encodeString( exh.getMessage(), "HTML" ) );
            return actionMapping.findForward("blockMessage");
        }

        // If this was an admin defined home page check if the current user is a homepage admin
        if( homePage.getAdminDefined() )
        {
            // For an admin-defined page, the user must be a home page admin whatever the "asAdmin"
            // flag says. Otherwise the "notHomePageAdmin" message blocks the edit.
            if( !LdapCacheService.isHomePageAdmin( userInfo ) )
            {
                ActionUtils.setErrorMessage( httpServletRequest, "notHomePageAdmin" );
                return actionMapping.findForward("blockMessage");
            }
        }

        // The full report list is set before the named report is checked, so it is already on the
        // request if that check blocks.
        httpServletRequest.setAttribute("reports", homePage.getHomePageReports());

        ConfigFile configFile = homePage.getConfigFile();
        ConfigEntry configEntry = configFile.GetRelReportEntry( homePageReportName );
        if(null == configEntry)
        {
            // A null entry means the report name is not in this page's config file, and the
            // message includes the name.
            ActionUtils.setErrorMessage(httpServletRequest, "editUnknownReportNameX", homePageReportName);
            return actionMapping.findForward( "blockMessage" );
        }

        // The ReportEntry is built from both the entry and its config file.
        httpServletRequest.setAttribute("reportEntry", new ReportEntry(configEntry, configFile) );
        httpServletRequest.setAttribute("isAdhocRelRpt",ReportMgr.isAdhocRelationReport(configEntry));

        forwardName = "homePageReportEdit";

        return ActionUtils.validateFoward( forwardName, actionMapping, httpServletRequest );
    }
}
