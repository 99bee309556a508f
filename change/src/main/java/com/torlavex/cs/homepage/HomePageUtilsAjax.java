package com.torlavex.cs.homepage;

import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.api.User;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.report.ReportRunner;
import com.torlavex.cs.report.RunJspReport;
import com.torlavex.cs.report.builder.ReportMgr;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.wslet.OfflineWarning;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;

/**
 * Class of methods that are available for AJAX RPC/DWR framework.
 * <p>
 */
public final class HomePageUtilsAjax {

    private static final Logger LOG = Logger.getLogger(HomePageUtilsAjax.class);
    /**
     * Paths under WEB-INF are never served directly by the servlet container, so these pages are
     * reached only through forwardToString.
     */
    private static final String BASE_FORWARD_URL =
            "/WEB-INF/wsconfig/templates/pt/forms/";
    private static final String REPORT_FORWARD_URL =
            "/WEB-INF/wsconfig/templates/pt/reports/";

    /**
     * Private constructor so that instantiation is not possible.
     */
    private HomePageUtilsAjax() {}

    /**
     * Remove the specified home page for the user and save the updated
     * home pages configuration.
     *
     * @param token          user application session token
     * @param adminDefined   if the home page is administrator defined
     * @param homePageName   name of the page to remove
     * @return HTML output of the forwarded message page which indicates the
     *         success or failure of the remove home page request
     */
    public static String removeHomePage(String token,
                                        boolean adminDefined,
                                        String homePageName)
                                          throws AjaxException
    {
        // An activation failure propagates here as AjaxException, whereas getReportRequest and
        // runHomePageReport return an empty string instead.
        UserInfo userInfo = AjaxUtils.activateUser(token);
        HomePages homePages = LdapCacheService.getHomePages(userInfo, adminDefined, false);
        try {
            WebContext context = WebContextFactory.get();
            HttpServletRequest req = context.getHttpServletRequest();
            // The forwarded JSPs read the user from this request attribute.
            req.setAttribute("user", new User(userInfo));

            // The admin check comes before any change, so a non-admin never alters the
            // admin-defined set.
            try {
                // determine if the user has permission to save to the admin-
                // defined home pages.
                if(adminDefined && !LdapCacheService.isHomePageAdmin(userInfo)) {
                    req.setAttribute("errorMessage",PTUtility.getSystemData()
                            .getResourceString("notHomePageAdmin"));
                    LOG.debug("User '" + userInfo.getUser() +
                               "' is not a home page admin, user cannot " +
                               "delete an admin defined home page.");
                    return context.forwardToString(BASE_FORWARD_URL + "block_message.jsp");
                }

                // use the HomePages removeHomePage method to determine if the home page existed to be removed.
                if(homePages.removeHomePage(homePageName)) {
                    // save the home pages object back
                    if(LdapCacheService.setHomePages(userInfo,
                                                     homePages,
                                                     adminDefined,
                                                     true))
                    {
                        req.setAttribute("message", PTUtility.getSystemData()
                                .getResourceString("successRemovingHomePage",homePageName));
                        // The success page uses jspPage to reload the home page navigation.
                        req.setAttribute("jspPage",BASE_FORWARD_URL +
                                "user_framework/home_page_nav_reload.jsp");
                        return context.forwardToString(BASE_FORWARD_URL + "block_success.jsp");
                    } else {
                      // failed to save the home pages back.
                      req.setAttribute("errorMessage",PTUtility.getSystemData()
                              .getResourceString("failedSavingRemovedHomePage"));
                      return context.forwardToString(BASE_FORWARD_URL + "block_message.jsp");
                    }
                } else {
                    // Reached when no page of that name was removed, so nothing is saved.
                    req.setAttribute("errorMessage",PTUtility.getSystemData()
                            .getResourceString("failedRemovingHomePage",homePageName));
                    return context.forwardToString(BASE_FORWARD_URL + "block_message.jsp");
                }
            } catch (UnknownHomePageException e) {
                req.setAttribute("errorMessage",e.getMessage());
                return context.forwardToString(BASE_FORWARD_URL + "block_message.jsp");
            }

        } catch (IOException e) {
            // IO and servlet failures of the forward are logged and handed to the client as
            // AjaxException.
            LOG.error(e);
            throw new AjaxException(e.getMessage());
        } catch (ServletException e) {

            LOG.error(e);
            throw new AjaxException(e.getMessage());
        }
    }

    /**
     * Removes the specified home report from the given home page and updates
     * the configuration.
     * @param token
     * @param adminDefined
     * @param asAdmin
     * @param homePageName 
     * @param reportName   
     * @return String      message
     * @throws AjaxException
     */
    public static String removeHomePageReport(String token,
                                              boolean adminDefined,
                                              boolean asAdmin,
                                              String homePageName,
                                              String reportName)
                                                throws AjaxException
    {
        UserInfo userInfo = AjaxUtils.activateUser(token);

        // determine which home pages file needs to be processed.
        boolean isAdminDefined = false;
        // Only an admin acting as admin on an admin-defined page edits the admin set. Every other
        // combination loads and saves the user's private pages.
        if(asAdmin && adminDefined) {
            if(!LdapCacheService.isHomePageAdmin(userInfo)) {
                LOG.debug("User '" + userInfo.getUser() +
                           "' is not a home page admin, user cannot delete " +
                           " a report on an admin defined home page.");
                return PTUtility.getSystemData()
                        .getResourceString("notHomePageAdmin");
            } else {
                isAdminDefined = true;
            }
        }

        HomePages homePages = LdapCacheService
                                .getHomePages(userInfo, isAdminDefined, false);

        // retrieve the home page that the calling client wants to remove the
        // report from.
        HomePage homePage;
        try {
            homePage = homePages.getHomePage(homePageName);
        } catch (UnknownHomePageException e) {
            LOG.error(e);
            return e.getMessage();
        }

        // remove the report from the specified home page
        try {
            if(!homePage.removeReport(reportName)) {
                return PTUtility.getSystemData().getResourceString("unknownReportNameX",reportName);
            }
        } catch (MissingConfigEntryException e) {
            LOG.error("Missing report configuration entry.",e);
            return e.getMessage();
        }

        // if it was beforehand an administrator defined home page, then
        // set the value to false and save it back to the private pages.
        if(adminDefined && !asAdmin)
            homePage.setAdminDefined(false);

        // The set is saved to the same store it was loaded from, as chosen by isAdminDefined.
        if(!LdapCacheService.setHomePages(userInfo,
                                          homePages,
                                          isAdminDefined,
                                          true))
        {
            return PTUtility.getSystemData().getResourceString("failedToRemoveHomePageReportX",reportName);
        }

        // An empty string tells the client the change succeeded; any other text is a message to
        // show.
        return "";
    }

    /**
     * Updates multiple report sort orders within a home page. This method is
     * called when the drag and drop ajax controller microContainer invokes this
     * method for all report objects within the home page.
     * <p>
     * @param token
     * @param adminDefined 
     * @param asAdmin      
     * @param homePageName 
     * @param beans        the list of home page report beans that are going to be updated.
     * @return String      message
     * @throws AjaxException
     */
    public static String updateSortOrder(String token,
                                         boolean adminDefined,
                                         boolean asAdmin,
                                         String homePageName,
                                         List<HomePageReportBean> beans)
                                           throws AjaxException
    {
        UserInfo userInfo = AjaxUtils.activateUser(token);

        // determine which home pages file needs to be processed.
        boolean isAdminDefined = false;
        if(asAdmin && adminDefined) {
            if(!LdapCacheService.isHomePageAdmin(userInfo)) {
                LOG.debug("User '" + userInfo.getUser() +
                           "' is not a home page admin, user cannot rename " +
                           " a report on an admin defined home page.");
                return PTUtility.getSystemData()
                        .getResourceString("notHomePageAdmin");
            } else {
                isAdminDefined = true;
            }
        }

        HomePages homePages =
                LdapCacheService.getHomePages(userInfo, isAdminDefined, false);

        // retrieve the home page whose reports are updated.
        HomePage homePage;
        try {
            homePage = homePages.getHomePage(homePageName);
        } catch (UnknownHomePageException e) {
            LOG.error(e);
            return e.getMessage();
        }

        List homePageReports = homePage.getHomePageReports();

        // Each bean replaces, in place, every report with the same name, so the list order is
        // unchanged and only the stored fields move. Beans naming no report are ignored, and
        // reports named by no bean keep their values. The config type comes from the old report
        // because the bean has none.
        for(int i=0; i < beans.size(); i++) {
            HomePageReportBean updatedReportBean = beans.get(i);

            for(int j=0; j < homePageReports.size(); j++) {
                HomePageReport homePageReport =
                        (HomePageReport) homePageReports.get(j);

                if(updatedReportBean.getName().equals(homePageReport.getName())) {
                    homePageReports.remove(j);
                    homePageReports.add(j,
                        new HomePageReport(updatedReportBean.getName(),
                                           updatedReportBean.getDropArea(),
                                           homePageReport.getConfigType(),
                                           updatedReportBean.getSortPosition(),
                                           updatedReportBean.isExpanded()));
                }
            }
        }
        homePage.setHomePageReports(homePageReports);

        // if it was beforehand an administrator defined home page, then
        // set the value to false and save it back to the private pages.
        if(adminDefined && !asAdmin)
            homePage.setAdminDefined(false);

        if(!LdapCacheService.setHomePages(userInfo,
                                          homePages,
                                          isAdminDefined,
                                          true))
        {
            return PTUtility.getSystemData().getResourceString("failedToUpdateSortOrderX",homePageName);
        }

        return "";
    }

    /**
     * Begin a home page report request and return its id. The request is used
     * to keep track of home page reports that are being run on the client.
     */
    public static String getReportRequest(String token, String sessionId) {
        try {
            UserInfo userInfo = AjaxUtils.activateUser(token);
            // A failed activation yields an empty id rather than an exception.
            return RequestTracker.instance().beginRequest(userInfo, sessionId).getId();
        } catch (AjaxException e) {
            return "";
        }
    }

    /**
     * This is a binding to RunJspReport runReportNoKeepAlive method.
     */
    public static String runHomePageReport(String token,
                                           String reportRequestId,
                                           boolean adminDefined,
                                           boolean asAdmin,
                                           String homePageName,
                                           String reportName)
                                             throws AjaxException
    {
        UserInfo userInfo;
        try {
            userInfo = AjaxUtils.activateUser(token);
        } catch (AjaxException e) {
            // do not show an error if the user cannot be activated.
            return "";
        }

        // determine which home pages file needs to be processed.
        boolean isAdminDefined = false;
        // Same rule as in removeHomePageReport: only an admin acting as admin on an admin-defined
        // page runs against the admin set.
        if(asAdmin && adminDefined) {
            if(!LdapCacheService.isHomePageAdmin(userInfo)) {
                LOG.debug("User '" + userInfo.getUser() +
                           "' is not a home page admin, user cannot run " +
                           " this admin defined home page.");
                return PTUtility.getSystemData()
                        .getResourceString("notHomePageAdmin");
            } else {
                isAdminDefined = true;
            }
        }

        HomePages homePages =
                LdapCacheService.getHomePages(userInfo, isAdminDefined, true);

        // retrieve the home page that contains the report.
        HomePage homePage;
        try {
            homePage = homePages.getHomePage(homePageName);
        } catch (UnknownHomePageException e) {
            LOG.error(e);
            return e.getMessage();
        }

        ConfigFile homePageConfig = homePage.getConfigFile();

        // rel report entry cannot be null
        ConfigEntry reportEntry = homePageConfig.GetRelReportEntry(reportName);
        // This is checked before any request is tracked, so this return leaves nothing to end.
        if(reportEntry == null) {
            LOG.info("Undefined home page report '" + reportName +
                      "' for user '" + userInfo.getUser() + "'.");
            return PTUtility.getSystemData()
                    .getResourceString("undefinedHomePageReportXY",
                            reportName,
                            homePageName);
        }

        // get the report configuration type.
        int reportConfigType = adminDefined
                                ? 5
                                : 4;

        // The query config type follows adminDefined alone: 5 for an admin-defined page and 4
        // otherwise, the same types HomePageFactory uses to pick the source page. An unknown or
        // ended request id is replaced by a new request, so the finally block always has one to
        // end.
        LongRequest currentRequest =
                RequestTracker.instance().getActiveRequest(reportRequestId);

        if(currentRequest == null)
            currentRequest =
                    RequestTracker.instance().beginRequest(userInfo, reportName);

        try {
            WebContext wctx = WebContextFactory.get();

            // get the first relation definition out of the report config to
            // get the main template for the report.
            ConfigEntry firstRelDef = null;

            String reportCfgType = String.valueOf(reportConfigType);

            // create the request parameters object which is needed to report
            // configuration data.
            RequestParameters rptRequestParams = new RequestParameters();
            PTError error = new PTError();

            try {
                /* Check if the selected is adhoc. If not just do it as normal
                */
                if (ReportMgr.isAdhocRelationReport(reportEntry)) {
                    ReportMgr reportMgr = new ReportMgr();
                    rptRequestParams.addParameter("ADHOC_REL_REPORT", String.valueOf(true));
                    rptRequestParams.addParameter("XML_CONTENT", reportEntry.getAdhocRelRptXmlContent());
                    // For ad hoc reports the run uses a temporary cfg of type 3 named
                    // <user>_<milliseconds>. CHOSEN_REPORT still sends the home page entry name,
                    // and the query type stays 4 or 5.
                    reportName = userInfo.getUser() + "_" + (new Date()).getTime();
                    reportCfgType = String.valueOf(3);

                    // Validate relationships
                    reportMgr.validateRelationships(reportEntry.getAdhocRelRptXmlContent(), error);
                    // create the cfg file
                    reportMgr.createCfg(reportEntry.getAdhocRelRptXmlContent(), reportName, true, error);
                    // Retrieve the first content from the file
                    ConfigEntry entry = PTUtility.getSystemData().GetRelReportEntry(reportName);
                    // The first relation is taken from the freshly created temporary entry and
                    // then looked up in the home page file.
                    firstRelDef = homePageConfig.GetProblemEntry(entry.GetRelationDef(0));

                } else { // Do it as normal
                    // first check for a problem report entry in the CFG template.
                    firstRelDef = homePageConfig.GetProblemEntry(reportEntry.GetRelationDef(0));
                }

                // if null then we probably have a task report of the first rel def in the
                // report config file.
                if(firstRelDef == null) {
                    // Problem entries are tried first, then task entries, then object entries,
                    // each keyed by the first relation definition.
                    firstRelDef = homePageConfig.GetTaskEntry(reportEntry.GetRelationDef(0));

                    // in this case we might have an object report of the first rel def in
                    // the report configuration file
                    if(firstRelDef == null)
                        firstRelDef = homePageConfig.GetObjectEntry(reportEntry.GetRelationDef(0));
                }

                // if we still haven't found it, print a friendly error and
                // save some exception overhead.
                if(firstRelDef == null) {
                    LOG.info("Invalid home page report '" + reportName +
                              "' for user '" + userInfo.getUser() + "', " +
                              "unable to find first relation definition.");
                    return PTUtility.getSystemData().getResourceString("java0120",reportName);
                }

                rptRequestParams.addParameter("REPORT_CONFIG_TYPE", reportCfgType);
                rptRequestParams.addParameter("QUERY_CONFIG_TYPE", String.valueOf(reportConfigType));
                rptRequestParams.addParameter("CHOSEN_REPORT",reportEntry.GetName());
                rptRequestParams.addParameter("CHOSEN_QUERY", reportEntry.GetQuery());
                rptRequestParams.addParameter("database", userInfo.getDatabase());
                rptRequestParams.addParameter("token", userInfo.getToken());

                // this is the full path of the report template.
                String reportTemplate = REPORT_FORWARD_URL +
                                        firstRelDef.GetMainTemplate();

                // The template path joins REPORT_FORWARD_URL and the main template. For example,
                // "user_framework/column_ad_hoc_format.jsp" runs as
                // "/WEB-INF/wsconfig/templates/pt/reports/user_framework/column_ad_hoc_format.jsp".
                ReportRunner reportRunner =
                        new ReportRunner(userInfo.getToken(),
                                         reportName,
                                         homePageName,
                                         currentRequest,
                                         rptRequestParams);
                RunJspReport rptRunner = new RunJspReport(wctx, reportRunner);

                return rptRunner.runReportNoKeepAlive(userInfo, reportEntry
                        .getStyle(), reportTemplate, error);
            } finally {
                // This runs on every exit from the inner block, including the early return and
                // exceptions, so the tracked request is always ended.
                RequestTracker.instance().endRequest(currentRequest);
            }
        } catch (IOException e) {
            LOG.error(e);
            throw new AjaxException(e.getMessage());
        } catch (ServletException e) {
            LOG.error(e);
            throw new AjaxException(e.getMessage());
        }
    }

    /**
     * Update the all reports within a home page to contain the new expand/collapse
     * status.  This method is called when the drag and drop ajax controller
     * microContainer invokes this method for all report objects within the home page.
     * <p>
     * @param token
     * @param homePageName 
     * @param beans        the list of home page report beans that are going to be updated.
     * @return String      message
     * @throws AjaxException
     */
    public static String updateExpandStatus(String token,
                                            String homePageName,
                                            List<HomePageReportBean> beans)
                                              throws AjaxException
    {
        UserInfo userInfo = AjaxUtils.activateUser(token);

        // This method always edits the user's private pages, and no admin check is made.
        boolean isAdminDefined = false;
        HomePages homePages =
                LdapCacheService.getHomePages(userInfo, isAdminDefined, false);

        // retrieve the home page whose reports are updated.
        HomePage homePage;
        try {
            homePage = homePages.getHomePage(homePageName);
        } catch (UnknownHomePageException e) {
            LOG.error(e);
            return e.getMessage();
        }

        List homePageReports = homePage.getHomePageReports();

        // As in updateSortOrder, each matching report is rebuilt from the bean, so the drop area
        // and sort position are overwritten as well as the expand status.
        for(int i=0; i < beans.size(); i++) {
            HomePageReportBean updatedReportBean = beans.get(i);

            for(int j=0; j < homePageReports.size(); j++) {
                HomePageReport homePageReport =
                        (HomePageReport) homePageReports.get(j);

                if(updatedReportBean.getName().equals(homePageReport.getName())) {
                    homePageReports.remove(j);
                    homePageReports.add(j,
                        new HomePageReport(updatedReportBean.getName(),
                                           updatedReportBean.getDropArea(),
                                           homePageReport.getConfigType(),
                                           updatedReportBean.getSortPosition(),
                                           updatedReportBean.isExpanded()));
                }
            }
        }
        homePage.setHomePageReports(homePageReports);

        if(!LdapCacheService.setHomePages(userInfo,
                                          homePages,
                                          isAdminDefined,
                                          true))
        {
            return "Failed to update expand status of home page: " + homePageName;
        }

        return "";
    }

    /**
     * Renders the HTML offline warning page using the template.
     *
     * @param messages list of relevant offline warning messages.
     * @return HTML output which is rendered directly to the user.
     */
    public static String renderOfflineWarning(List<String> messages) {
        return OfflineWarning.render(messages, false);
    }
}
