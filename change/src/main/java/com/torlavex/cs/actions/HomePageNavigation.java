/*
 * Builds the home page navigation view for the user activated from the form's token. It puts that
 * user's home pages and browsable queries on the request. When the user is a CR process admin or
 * holds the configured home page admin privilege, it also adds the admin home pages and admin
 * queries. It then reads the closed panel sections from cached LDAP preferences and forwards to
 * "homePageNav".
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.homepage.BrowsableQueries;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * This class navigates to the home page navigation view to display all home pages and browsable queries.
 * 
 *
 */
public class HomePageNavigation extends Action {


	public ActionForward execute(ActionMapping actionMapping,
			ActionForm actionForm,
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse){

		UserInfo userInfo = null;
		DynaActionForm dForm = (DynaActionForm)actionForm;

		// Activates a user
		try {
			String token = dForm.getString("token");
			userInfo = ActionUtils.activateUser( token );
		} catch (CcmApiException ce) {
			return ActionUtils.invalidToken( actionMapping, httpServletRequest );
		} catch (LicensingException le) {
			return ActionUtils.getSystemFailureForward(actionMapping, httpServletRequest, le.getMessage());
		} 

		httpServletRequest.setAttribute("user",new User(userInfo));
		// The form must supply a non-null Boolean "codeReload", which is stored as its text form.
		httpServletRequest.setAttribute("codeReload", ((Boolean)dForm.get("codeReload")).toString());

		httpServletRequest.setAttribute("homePages", LdapCacheService.getDBSpecificHomePages(userInfo, false, true));

		BrowsableQueries browsableQueries = null;
		browsableQueries = LdapCacheService.getBrowsableQueries(userInfo, false, true, true);
		// A null result leaves "browsableQueries" unset, not empty.
		if (browsableQueries != null) {
			httpServletRequest.setAttribute("browsableQueries", browsableQueries.getBrowsableQueries());
		}

		String adminPrivilege = PTUtility.getSystemData().getHomePageAdminRole();
		// Either condition grants the admin view. "isAdmin" is set on every path, to true or
		// false.
		if (userInfo.isCrProcessAdmin() || userInfo.getPrivileges().contains(adminPrivilege)){
			httpServletRequest.setAttribute("isAdmin", true);

			httpServletRequest.setAttribute("adminHomePages", LdapCacheService.getDBSpecificHomePages(userInfo, true, true));

			BrowsableQueries admBrowsableQueries = null;
			// The admin lookup passes the flags true, false, true, while the user lookup above
			// passes false, true, true.
			admBrowsableQueries = LdapCacheService.getBrowsableQueries(userInfo, true, false, true);
			if (admBrowsableQueries != null) {
				httpServletRequest.setAttribute("adminBrowsableQueries", admBrowsableQueries.getBrowsableQueries());
			}

		} else {
			httpServletRequest.setAttribute("isAdmin", false);
		}
		
		// Get user preferences from ldap to determine which panels are closed
		Hashtable attributeTable = new Hashtable();
		// The table goes in with the wanted key and is read back after the call, so the value is
		// filled in place. "closedPanels" is set only when the call returns true.
		attributeTable.put("user_closed_home_page_sections", "");

		if(UserPreferenceMgr.getUserLdapInfoCached(userInfo.getUser(), userInfo.getToken(), attributeTable)) {
			httpServletRequest.setAttribute("closedPanels", attributeTable.get("user_closed_home_page_sections"));
		}

		return ActionUtils.validateFoward("homePageNav", actionMapping, httpServletRequest);
	}
}
