/*
 * Serves a Struts page where a user picks which saved change-request queries appear as browsable
 * on the home page: their own selection, or the admin one when asAdmin is set. execute checks the
 * token, the actionFlag and asAdmin parameters and the home page admin role, then dispatches on
 * actionFlag. The manageQueries path gathers personal, shared and system queries from three
 * configuration sources through one shared filter, queryFinder, and adds the current selection
 * from the LDAP cache as request attributes. The saveBrowsableQueries path parses a submitted JSON
 * array, passes it through LdapBrowsableQueriesMgr.overRideCurrent and writes the result to the
 * LDAP cache.
 */
package com.torlavex.cs.actions;

import com.ibm.json.java.JSONArray;
import com.torlavex.cs.ChangeSecurityException;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.homepage.BrowsableQueries;
import com.torlavex.cs.homepage.BrowseQueryBean;
import com.torlavex.cs.ldap.LdapBrowsableQueriesMgr;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.report.FolderMgr;
import com.torlavex.cs.report.FolderOperationException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class ManageBrowsableQueries extends Action {

    private Logger log = Logger.getLogger(ManageBrowsableQueries.class);

    //Actions implemented by this Action class
    enum Actions {
        /**
         * Constant names must match the actionFlag request value exactly, because execute maps it
         * with Actions.valueOf, which is case-sensitive; renaming a constant changes which flag is
         * accepted.
         */
        manageQueries, saveBrowsableQueries
    }

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, @SuppressWarnings("unused") HttpServletResponse response) {

        DynaActionForm f = (DynaActionForm) form;
        boolean hasErrors = false;
        UserInfo user;

        /*
         * Verify the user token
         */

        try {
            // A token the API rejects sends the invalid-token page, and a licensing failure sends
            // the system failure page with its message; in both cases nothing else runs.
            user = ActionUtils.activateUser(f.getString("token")); //$NON-NLS-1$
        } catch (CcmApiException e) {
            return ActionUtils.invalidToken(mapping, request);
        } catch (LicensingException e) {
            return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
        }

        String actionFlag = f.getString("actionFlag"); //$NON-NLS-1$

        /*
         * Verify mandatory request parameters
         */

        Boolean admin = (Boolean) f.get("asAdmin"); //$NON-NLS-1$

        // The checks are chained with else-if, so only the first problem is reported: a missing
        // actionFlag hides a missing asAdmin. The role check runs only when asAdmin is true, and
        // the earlier null check guarantees admin is non-null when it is unboxed there.
        if (ActionUtils.isMissing(actionFlag)) {
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "actionFlag"); //$NON-NLS-1$ //$NON-NLS-2$
            hasErrors = true;
        } else if (admin == null) {
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "asAdmin"); //$NON-NLS-1$ //$NON-NLS-2$
            hasErrors = true;
        } else if (admin && !LdapCacheService.isHomePageAdmin(user)) {
            log.debug("User '" + user.getUser() + "' is not a CR process admin and does not have the home page admin role. User cannot create or edit admin home pages."); //$NON-NLS-1$ //$NON-NLS-2$
            ActionUtils.setErrorMessage(request, "java0599"); //$NON-NLS-1$
            hasErrors = true;
        }

        if (hasErrors) {
            return mapping.findForward("blockMessage");
        }

        // An actionFlag that names no constant, such as "ManageQueries" with a capital M, raises
        // IllegalArgumentException and yields the unknownAction message instead of an error.
        Actions action = null;
        try {
            action = Actions.valueOf(actionFlag);
        } catch (IllegalArgumentException ex) {
            ActionUtils.setErrorMessage(request, "unknownAction", actionFlag); //$NON-NLS-1$
            return mapping.findForward("blockMessage");
        }

        // Both attributes are set before dispatch, so whichever view is chosen can read the admin
        // mode and the user.
        request.setAttribute("asAdmin", admin);
        request.setAttribute("user", new User(user));

        String forward = "";
        switch (action) {
        case manageQueries:
            forward = loadQueries(user, admin, request);
            break;
        case saveBrowsableQueries:
            forward = saveBrowsableQueries(user, request, f, admin);
            break;
        default:
            break;
        }

        return ActionUtils.validateFoward(forward, mapping, request);
    }

    /**
     * Fills the personalCrQueries, sharedCrQueries and systemCrQueries request lists from the
     * user, shared and system configurations, then adds the current selection. It returns the
     * manageBrowsableQueries forward even when every list is empty. One PTError is shared by all
     * three loaders.
     */
    private String loadQueries(UserInfo user, boolean admin, HttpServletRequest request) {

        PTError err = new PTError();
        // grab the List of queries that are available to the user
        List<BrowseQueryBean> personalCrQueries = getUserCrQueries(user, err);
        List<BrowseQueryBean> sharedCrQueries = getSharedCrQueries(user, err);
        List<BrowseQueryBean> systemCrQueries = getSystemCrQueries(user, err);

        request.setAttribute("personalCrQueries", personalCrQueries); //$NON-NLS-1$
        request.setAttribute("sharedCrQueries", sharedCrQueries); //$NON-NLS-1$
        request.setAttribute("systemCrQueries", systemCrQueries); //$NON-NLS-1$

        // grab the current BrowsableQueries from the ldap cache
        BrowsableQueries currentBrowsable = LdapCacheService.getBrowsableQueries(user, admin, false, true);

        // With no cached selection, the page still gets an empty list, so the
        // currentBrowsableQueries attribute is never null.
        if (currentBrowsable != null) {
            request.setAttribute("currentBrowsableQueries", currentBrowsable.getBrowsableQueries()); //$NON-NLS-1$
        } else {
            request.setAttribute("currentBrowsableQueries", new ArrayList<BrowseQueryBean>()); //$NON-NLS-1$
        }

        return "manageBrowsableQueries";
    }

    /**
     * Reads the user's own configuration and, when it has a CRQUERYUSERDEFINED list box, resolves
     * the list for the user's role and filters it with type 1 and no template restriction. Without
     * that entry the result is an empty list.
     */
    private List<BrowseQueryBean> getUserCrQueries(UserInfo user, PTError err) {
        ConfigFile userConfig = PTUtility.getSystemData().GetUserCfg(user.getUser(), user.getToken(), err, false);
        List<BrowseQueryBean> personalCrQueries = new ArrayList<BrowseQueryBean>();
        ConfigEntry crListEntry = userConfig.GetDataListBoxEntry("CRQUERYUSERDEFINED");
        if (crListEntry != null) {
            ConfigEntry qList = userConfig.GetListEntry(crListEntry.GetLists(user.getRole()));
            personalCrQueries = queryFinder(user, userConfig, qList, "CRQUERYUSERDEFINED", 1, false);
        }
        return personalCrQueries;
    }

    /**
     * Follows the same pattern as getUserCrQueries, but on the shared configuration of the user's
     * database, using CRQUERYSHARED and type 2.
     */
    private List<BrowseQueryBean> getSharedCrQueries(UserInfo user, PTError err) {
        ConfigFile sharedConfig = PTUtility.getSystemData().getSharedCfgForRead(user.getDatabase(), err, false);
        ConfigEntry crShareEntry = sharedConfig.GetDataListBoxEntry("CRQUERYSHARED");
        List<BrowseQueryBean> shareCrQueries = new ArrayList<BrowseQueryBean>();
        if (crShareEntry != null) {
            ConfigEntry qList = sharedConfig.GetListEntry(crShareEntry.GetLists(user.getRole()));
            shareCrQueries = queryFinder(user, sharedConfig, qList, "CRQUERYSHARED", 2, false);
        }
        return shareCrQueries;
    }

    /**
     * System queries use CRQUERYPREDEFINED with type 3. This is the only source filtered by
     * template, so predefined queries that carry an editable template are left out of this list.
     */
    private List<BrowseQueryBean> getSystemCrQueries(UserInfo user, PTError err) {
        ConfigFile systemConfig = PTUtility.getSystemData().GetCfg(user.getToken(), user.getDatabase(), 3, err, false);
        ConfigEntry crPredefEntry = systemConfig.GetDataListBoxEntry("CRQUERYPREDEFINED");
        List<BrowseQueryBean> sysCrQueries = new ArrayList<BrowseQueryBean>();
        if (crPredefEntry != null) {
            ConfigEntry qList = systemConfig.GetListEntry(crPredefEntry.GetLists(user.getRole()));
            sysCrQueries = queryFinder(user, systemConfig, qList, "CRQUERYPREDEFINED", 3, true);
        }
        return sysCrQueries;
    }

    /**
     * Walks the names in queryList in case-insensitive order and builds a BrowseQueryBean for each
     * query that passes three filters. The entry must exist in config, it must have no prompting
     * XML, and when restrictToUneditableQueries is set its template must be empty or exactly
     * "NotEditableQuery". The folder lookup also checks read access: a ChangeSecurityException
     * drops the query, while a FolderOperationException keeps it with a null folder. The list is
     * then sorted by BrowseQueryBean's own ordering.
     */
    private List<BrowseQueryBean> queryFinder(UserInfo user, ConfigFile config, ConfigEntry queryList, String systemProperty, int queryType, boolean restrictToUneditableQueries) {
        FolderMgr folderManager = FolderMgr.getInstance(user);
        List<BrowseQueryBean> returnvalue = new ArrayList<BrowseQueryBean>();
        queryList.sortValuesCaseInsensitive();
        String queryValue = null;
        int nbr = queryList.SizeValues();
        ConfigEntry query = null;
        boolean includeQuery = true;
        for (int i = 0; i < nbr; i++) {
            // includeQuery must be reset on every pass because it is declared outside the loop;
            // without the reset, one excluded query would exclude all later ones.
            includeQuery = true;
            queryValue = queryList.GetValuebyIndex(i);
            query = config.GetQueryEntry(queryValue);
            if (query != null) {
                if (restrictToUneditableQueries) {
                    String qryTemplate = query.GetQryTemplate();
                    // For example, with the restriction on, a template of "NotEditableQuery" or an
                    // empty template keeps the query, while any other template, such as "abc",
                    // excludes it.
                    if (qryTemplate != null && qryTemplate.length() != 0 && !qryTemplate.equals("NotEditableQuery")) {
                        // if the qry Template has any value, it means it should
                        // go in the edit window so we don't need it here.
                        includeQuery = false;
                    }
                }

                if (includeQuery) {
                    String promptingXml = query.GetPromptingQueryXml();
                    // Null and empty prompting XML are treated alike, and any other value excludes
                    // the query.
                    if (promptingXml == null || promptingXml.length() == 0) {
                        // If the query is not a prompting query, add it to the
                        // browsable query selection
                        String qName = query.GetName();
                        String folderVal = null;
                        try {
                            // queryType and systemProperty are passed through unchanged from the
                            // loader that called queryFinder.
                            folderVal = folderManager.getParentFolderWithReadSecurity(queryType, systemProperty, qName);
                        } catch (FolderOperationException e3) {
                            folderVal = null;
                        } catch (ChangeSecurityException e) {
                            includeQuery = false;
                        }
                        if (includeQuery) {
                            returnvalue.add(new BrowseQueryBean(qName, folderVal, queryType));
                        }
                    }
                }
            }
        }
        Collections.sort(returnvalue);
        return returnvalue;
    }

    /**
     * Takes the browseQueriesAsJSON field and builds a BrowsableQueries from the parsed array and
     * the admin flag. It passes that through LdapBrowsableQueriesMgr.overRideCurrent and stores
     * the result with LdapCacheService.setBrowsableQueries. The forward stays blockMessage unless
     * that call returns true; a false result sets the failureSavingBrowsableQueries text as
     * errorMessage.
     */
    private String saveBrowsableQueries(UserInfo user, HttpServletRequest request, DynaActionForm f, boolean admin) {
        String browseQueries = f.getString("browseQueriesAsJSON"); //$NON-NLS-1$
        String forward = "blockMessage"; //$NON-NLS-1$
        if (ActionUtils.isMissing(browseQueries)) {
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "browseQueriesAsJSON");
        } else {
            try {
                if (LdapCacheService.setBrowsableQueries(user, LdapBrowsableQueriesMgr.overRideCurrent(new BrowsableQueries(JSONArray.parse(browseQueries), admin), user, admin), admin, true)) {
                    // On success, the block page gets the success text and a jspPage attribute
                    // that points at the home page navigation reload template.
                    request.setAttribute("message", PTUtility.getSystemData().getResourceString("successSavingBrowsableQueries")); //$NON-NLS-1$
                    request.setAttribute("jspPage", "/WEB-INF/wsconfig/templates/pt/forms/user_framework/home_page_nav_reload.jsp");
                    forward = "blockSuccess"; //$NON-NLS-1$
                } else {
                    request.setAttribute("errorMessage", PTUtility.getSystemData().getResourceString("failureSavingBrowsableQueries"));
                }
            } catch (IOException e) {
                // Invalid JSON from JSONArray.parse arrives as IOException; it is logged at info
                // level, and its localized message is shown to the user.
                log.info("Failed to parse JSON string.", e); //$NON-NLS-1$
                ActionUtils.setErrorMessage(request, "failedToSaveBrowsableQueriesX", e.getLocalizedMessage());
            } catch (MissingConfigEntryException e) {
                ActionUtils.setErrorMessage(request, "failedToSaveHomePageX", e.getMessage());
            }
        }
        return forward;
    }

}
