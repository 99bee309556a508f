/*
 * Runs a search for one user across the requested systems and object type and shows sorted
 * results. execute validates the token and three required parameters, saves any changed sort
 * preferences to LDAP, runs Searcher.doSearch, and then asks the same Searcher to sort and build
 * the result set. A search failure leads either to a message page or to an index-incomplete page;
 * on success, the user's cookie is refreshed before the results forward.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.search.SearchFailedException;
import com.torlavex.cs.search.SearchIndex;
import com.torlavex.cs.search.Searcher;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.CookieMgr;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class PerformSearch extends Action {

    private Logger log = Logger.getLogger(PerformSearch.class);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        DynaActionForm f = (DynaActionForm) form;
        boolean hasErrors = false;
        UserInfo user;

        /*
         * Verify the user token
         */

        try {
            user = ActionUtils.activateUser(f.getString("token")); //$NON-NLS-1$
        } catch (CcmApiException e) {
            return ActionUtils.invalidToken(mapping, request);
        } catch (LicensingException e) {
            return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
        }

        // The user is stored before validation, so error pages also receive it.
        request.setAttribute("user", new User(user)); //$NON-NLS-1$

        String searchSpec = f.getString("searchString");
        String searchType = f.getString("objectType");
        String searchSystems = f.getString("databases");

        // Only the first missing parameter is reported, checked in the order searchString,
        // objectType, databases.
        if (ActionUtils.isMissing(searchSpec)) {
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "searchString"); //$NON-NLS-1$ //$NON-NLS-2$
            hasErrors = true;
        } else if (ActionUtils.isMissing(searchType)) {
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "objectType"); //$NON-NLS-1$ //$NON-NLS-2$
            hasErrors = true;
        } else if (ActionUtils.isMissing(searchSystems)) {
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "databases"); //$NON-NLS-1$ //$NON-NLS-2$
            hasErrors = true;
        }

        if (hasErrors) {
            return mapping.findForward("blockMessage");
        }

        /*
         * Get the sort order information
         */
        String crAttr = f.getString("crSortOrder");
        String crDirection = f.getString("crDirection");
        String taskAttr = f.getString("taskSortOrder");
        String taskDirection = f.getString("taskDirection");

        // Only "descending", in any letter case, sorts descending; any other value sorts
        // ascending. For example, "DESCENDING" gives true and "desc" gives false.
        boolean isCrDescending = crDirection.equalsIgnoreCase("descending");
        boolean isTaskDescending = taskDirection.equalsIgnoreCase("descending");

        /*
         * Update current sorting preference
         */
        updateSortingPreferences(user, crAttr, crDirection, taskAttr, taskDirection);

        // Perform search
        try {
            // The preferences are written before this point, so a failed search still keeps the
            // new sort order. doSearch runs first, and sortAndCreateSearchResults is then called
            // on the same Searcher instance.
            Searcher searcher = new Searcher(user);
            searcher.doSearch(searchSpec, searchType, searchSystems);

            request.setAttribute("searchResults",
                    searcher.sortAndCreateSearchResults(crAttr, isCrDescending, taskAttr, isTaskDescending));

            // Stored as the string "true" or "false", the inverse of whether task indexing is
            // enabled.
            request.setAttribute("taskIndexingDisabled", Boolean.toString(!SearchIndex.isTaskIndexingEnabled()));

        } catch (SearchFailedException e) {
            // specific search failure messages
            request.setAttribute("errorMessage", e.getMessage());

            // If the index has never been built
            if (PTUtility.getSessionTable().getSearchMgr().getSearchIndexInformation().getLastIndexCompleteTime() == 0) {
                // A last completion time of 0 is taken to mean the index has never been built, so
                // the incomplete-index page is shown instead of the plain message. The
                // errorMessage attribute is set in both cases.
                return ActionUtils.validateFoward("searchNoMatchesIncomplete", mapping, request);

            }

            return mapping.findForward("blockMessage");

        } catch (Exception e) {
            // Any other failure is logged with its stack trace, and the user sees only the generic
            // searchErrorMessage text.
            log.error("Error occured during search.", e);
            request.setAttribute("errorMessage", PTUtility.getSystemData().getResourceString("searchErrorMessage"));
            return mapping.findForward("blockMessage");
        }

        // The cookie is refreshed only after a successful search, using the user name, database,
        // role and token.
        CookieMgr c = new CookieMgr(request, response);

        c.updateCookie(user.getUser(), user.getDatabase(), user.getRole(), user.getToken());

        return ActionUtils.validateFoward("searchResults", mapping, request); //$NON-NLS-1$

    }

    /**
     * Update user's sorting preferences if they have changed.
     */
    private void updateSortingPreferences(UserInfo user, String crAttr, String crDirection, String taskAttr,
            String taskDirection) {
        // Writes only the sort settings that differ from the user's stored ones. A key that is not
        // filled from LDAP stays empty, so it differs from any non-empty request value. For
        // example, a stored cr direction of "ascending" with a request of "descending", all else
        // equal, puts only user_search_cr_direction into userPrefs and makes one setUserLdapInfo
        // call. When nothing differs, no write happens.
        Hashtable<String, String> searchInfo = new Hashtable<String, String>(4);

        // initialize with empty values - values will be loaded with the
        // user's current preferences
        searchInfo.put("user_search_cr_attr", "");
        searchInfo.put("user_search_cr_direction", "");
        searchInfo.put("user_search_task_attr", "");
        searchInfo.put("user_search_task_direction", "");

        Hashtable<String, String> userPrefs = new Hashtable<String, String>();
        boolean prefsChanged = false;

        /*
         * Grab the user's current preferences so we don't overwrite any existing preferences
         */
        UserPreferenceMgr.getUserLdapInfoCached(user.getUser(), user.getToken(), searchInfo);

        /*
         * Check if there are any updates to the sorting preference
         */
        if (!searchInfo.get("user_search_cr_attr").equals(crAttr)) {
            userPrefs.put("user_search_cr_attr", crAttr);
            prefsChanged = true;
        }
        if (!searchInfo.get("user_search_cr_direction").equals(crDirection)) {
            userPrefs.put("user_search_cr_direction", crDirection);
            prefsChanged = true;
        }
        if (!searchInfo.get("user_search_task_attr").equals(taskAttr)) {
            userPrefs.put("user_search_task_attr", taskAttr);
            prefsChanged = true;
        }
        if (!searchInfo.get("user_search_task_direction").equals(taskDirection)) {
            userPrefs.put("user_search_task_direction", taskDirection);
            prefsChanged = true;
        }

        /*
         * If any of the preferences have changed, then update the user's current preference and add
         * the new preferences.
         */
        if (prefsChanged) {
            PTError err = new PTError();
            UserPreferenceMgr.setUserLdapInfo(user.getUser(), userPrefs, err);
        }
    }
}
