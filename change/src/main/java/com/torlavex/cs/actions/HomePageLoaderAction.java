/*
 * Loads one named home page for the user activated from the form's token. It requires
 * "homePageName", "isAdminDefined" and "asAdmin", and the first missing one is reported before the
 * request goes to "blockMessage". Home pages come from LdapCacheService, with queries included
 * only when both flags are true, and the chosen page is put on the request. On success the cookie
 * is updated with the user's database, role and token, and the request forwards to "loadHomePage".
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.homepage.UnknownHomePageException;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CookieMgr;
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

/**
 * This class is an Action class that loads the requested home page.
 *
 */
public class HomePageLoaderAction extends Action {

	public ActionForward execute(ActionMapping actionMapping,
			ActionForm actionForm,
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) {

		DynaActionForm dForm = (DynaActionForm) actionForm;
		UserInfo userInfo = null;

		// Activates a user
		try {
			String token = dForm.getString("token");
			userInfo = ActionUtils.activateUser(token);
		} catch (CcmApiException ce) {
			return ActionUtils.invalidToken(actionMapping, httpServletRequest);
		} catch (LicensingException le) {
			return ActionUtils.getSystemFailureForward(actionMapping, httpServletRequest, le.getMessage());
		} 

		// The user attribute is set before the parameter checks, so it is present on block pages
		// too.
		httpServletRequest.setAttribute("user", new User(userInfo));

		String homePageName = dForm.getString("homePageName");
		// These properties are cast to Boolean, and null is reported as a missing parameter.
		Boolean isAdminDefined = (Boolean) dForm.get("isAdminDefined");
		Boolean asAdmin = (Boolean) dForm.get("asAdmin");

		boolean isBlocked = false;
		if (ActionUtils.isMissing(homePageName)) {
			ActionUtils.setErrorMessage(httpServletRequest,
					"missingRequiredParamX",
					"homePageName");
			isBlocked = true;
		} else if (isAdminDefined == null) {
			ActionUtils.setErrorMessage(httpServletRequest,
					"missingRequiredParamX",
					"isAdminDefined");
			isBlocked = true;
		} else if (asAdmin == null) {
			ActionUtils.setErrorMessage(httpServletRequest,
					"missingRequiredParamX",
					"asAdmin");
			isBlocked = true;
		}

		if (isBlocked) {
			return actionMapping.findForward("blockMessage");
		}

		httpServletRequest.setAttribute("isAdminDefined", isAdminDefined.booleanValue());
		httpServletRequest.setAttribute("asAdmin", asAdmin.booleanValue());

		boolean includeQueries = false;
		// Queries are included only when the page is admin-defined and requested as admin. Either
		// flag false leaves them out.
		if (isAdminDefined && asAdmin) {
			includeQueries = true;
		}

		HomePages homePages = LdapCacheService.getHomePages(userInfo, includeQueries, true);

		try {
			if (homePages != null) {
				httpServletRequest.setAttribute("homePage",
						homePages.getHomePage(homePageName));
			} else {
				// A null result is reported as the authorization server being unavailable and
				// takes the same path as an unknown page name.
				throw new UnknownHomePageException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
			}
		} catch (UnknownHomePageException ex) {
			// The exception text is HTML-encoded before it is stored as "errorMessage".
			httpServletRequest.setAttribute("errorMessage",
					StringUtils.encodeString(ex.getMessage(), "HTML"));
			return actionMapping.findForward("blockMessage");
		}

		//update the cookie with the user's database, role and token
		new CookieMgr(httpServletRequest, httpServletResponse).updateCookie(userInfo.getUser(), userInfo.getDatabase(), userInfo.getRole(), userInfo.getToken());

		return ActionUtils.validateFoward("loadHomePage", actionMapping, httpServletRequest);
	}
}
