/*
 * Struts action that saves an edited report on one of the user's home pages. It activates the user
 * from the form token, checks the required parameters and loads the home pages from the LDAP cache
 * with or without admin privileges. It then applies the report JSON to the named page and writes
 * the pages back. Each failure ends at the blockMessage forward with an error set on the request,
 * and success goes to blockSuccess with a page that reloads the home page navigation.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.homepage.HomePage;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.homepage.UnknownHomePageException;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class UpdateHomePageReport extends Action {

    private static final Logger log = Logger.getLogger(UpdateHomePageReport.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response) {

        DynaActionForm updateReport = (DynaActionForm) form;
        UserInfo user;
        try {
            user = ActionUtils.activateUser(updateReport.getString("token"));
        }
        catch (CcmApiException e) {
            return ActionUtils.invalidToken(mapping, request);
        }
        catch (LicensingException e) {
            return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
        }

        request.setAttribute("user", new User(user));

        boolean funcEx = false;
        String homePageName = updateReport.getString("homePageName");
        String homePageJSON = updateReport.getString("reportAsJSON");
        // Kept as Boolean objects so that a null can be reported below instead of failing on
        // unboxing.
        Boolean isAdminDefined = (Boolean) updateReport.get("isAdminDefined");
        Boolean asAdmin = (Boolean) updateReport.get("asAdmin");

        // only the first missing parameter is reported
        if (homePageName == null) {
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "homePageName");
            funcEx = true;
        }
        else if (homePageJSON == null) {
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "reportAsJSON");
            funcEx = true;
        }
        else if (isAdminDefined == null) {
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "isAdminDefined");
            funcEx = true;
        }
        else if (asAdmin == null) {
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "asAdmin");
            funcEx = true;
        }

        if (funcEx) {
            return mapping.findForward("blockMessage");
        }

        boolean adminPrivs = false;
        // Unboxing is safe here because null values were rejected above. adminPrivs is true only
        // when both flags are true; for example, isAdminDefined true with asAdmin false loads the
        // pages with adminPrivs false.
        if (isAdminDefined && asAdmin) {
            adminPrivs = true;
        }

        HomePages homePages = LdapCacheService.getHomePages(user, adminPrivs,
            false);
        HomePage homePage;
        try {
            homePage = homePages.getHomePage(homePageName);
        }
        catch (UnknownHomePageException ex) {
            // The exception message is HTML-encoded before it is placed on the request for
            // display.
            request.setAttribute("errorMessage", StringUtils.encodeString(ex.getMessage(),
                "HTML"));
            return mapping.findForward("blockMessage");
        }

        String toName = "blockMessage";

        // Editing an admin-defined page as admin needs home page admin rights; a request with
        // asAdmin false skips this check.
        if (asAdmin && homePage.getAdminDefined()) {
            // we are editing a report on a global home page (admin defined)
            if (!LdapCacheService.isHomePageAdmin(user)) {
                log.debug("User '"+user.getUser()+"' is not a home page admin, user cannot edit "+
                        " a report on an admin defined home page.");
                request.setAttribute("errorMessage", PTUtility.getSystemData().getResourceString(
                    "notHomePageAdmin"));
                return mapping.findForward("blockMessage");
            }

        }

        try {
            // updateReport returning false, a missing config entry and a JSON parse failure each
            // set an error and skip the save below.
            if (!homePage.updateReport(homePageJSON,
                updateReport.getString("adhocRelRptXmlContent"))) {
                ActionUtils.setErrorMessage(request, PTUtility.getSystemData().getResourceString(
                    "failedToUpdateHomePageReport"));
                funcEx = true;
            }
        }
        catch (MissingConfigEntryException e) {
            ActionUtils.setErrorMessage(request, e.getMessage());
            funcEx = true;
        }
        catch (IOException e) {
            log.info("Failed to parse JSON string.", e);
            ActionUtils.setErrorMessage(request, "failedToSaveHomePageAssignmentsX", e.getMessage());
            funcEx = true;
        }

        if (!funcEx) {
            if (isAdminDefined && !asAdmin) {
                // unset AdminDefined on the user's home page
                homePage.setAdminDefined(false);
            }
            // Saves the whole page set with the same adminPrivs used to load it; a false result
            // leaves toName at blockMessage with an error set.
            if (LdapCacheService.setHomePages(user, homePages, adminPrivs, true)) {
                request.setAttribute("message",
                    PTUtility.getSystemData().getResourceString("successUpdatingHomePageReport"));
                request.setAttribute("jspPage",
                    "/WEB-INF/wsconfig/templates/pt/forms/user_framework/home_page_nav_reload.jsp");
                toName = "blockSuccess";
            }
            else {
                ActionUtils.setErrorMessage(request, PTUtility.getSystemData().getResourceString(
                    "failedToUpdateHomePageReport"));
            }
        }

        // toName starts as blockMessage, so every path that did not save successfully ends there.
        return mapping.findForward(toName);
    }
}
