/*
 * Forwards to a frameset named by the form's "frameName". DispatchAction routes each request
 * either to unspecified or to createLoginCookie. Both paths share getActionForward, which
 * activates the user from the form's token and sets the user and project-security attributes. When
 * the form's token is empty, it falls back to a "temp_token" request parameter resolved through
 * LoginUtils. createLoginCookie first stores a pipe-separated login cookie built from request
 * parameters and then follows the same path.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.util.CookieMgr;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;

/**
 * This class is a generic Action class to forward to a given frameset. 
 */
public class FramesetLoader extends DispatchAction {


	/**
	 * Runs when the request names no dispatch method. Activation failures become the invalid-token
	 * or system failure forward.
	 */
	public ActionForward unspecified(ActionMapping actionMapping,
			ActionForm actionForm,
			HttpServletRequest httpReq,
			HttpServletResponse httpResp ) {

		String forwardName = null;
		ActionForward forward = null;

		try {
			forwardName = getActionForward ( actionForm, httpReq );
			forward = ActionUtils.validateFoward(forwardName, actionMapping, httpReq);
		} catch (CcmApiException ce) {
			forward = ActionUtils.invalidToken( actionMapping, httpReq );
		} catch (LicensingException le) {
			forward = ActionUtils.getSystemFailureForward(actionMapping, httpReq, le.getMessage());
		} 

		return forward;
	}


	private String getActionForward(ActionForm actionForm, HttpServletRequest httpReq) throws CcmApiException, LicensingException{

		User user = null;
		String forwardName = null;
		DynaActionForm dForm = (DynaActionForm)actionForm;
		String frameName = dForm.getString("frameName");

		// "blockMessage" is the default result and is returned when "frameName" is missing, after
		// the error message is set.
		forwardName = "blockMessage";
		if( ActionUtils.isMissing(frameName) ) {
			ActionUtils.setErrorMessage(httpReq, "missingRequiredParamX", "frameName" );
		}
		else {
			String token = dForm.getString("token");

			// An empty form token is replaced by the value LoginUtils derives from a non-empty
			// "temp_token". If both are empty, the null or empty token goes to activateUser.
			if( token == null || token.equals(""))
			{
				String tempToken = httpReq.getParameter("temp_token");
				if (tempToken != null && !tempToken.equals(""))
				{
					token = LoginUtils.getTokenValue(tempToken);
				}

			}

			// CcmApiException and LicensingException from activation propagate to the caller,
			// which picks the forward. The attributes below are set only when activation succeeds.
			user = new User( ActionUtils.activateUser( token ) );

			httpReq.setAttribute("user", user);
			httpReq.setAttribute("isProjectSecurityEnabled", PTUtility.getSystemData().isProjectSecurityEnabled());

			forwardName = dForm.getString("frameName");
		}

		return forwardName;
	}

	public ActionForward createLoginCookie(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) {


		DynaActionForm dActionForm = (DynaActionForm) form;
		ActionForward foward = null;
		StringBuilder cookieValue= null; // To hold cookie string	

		String isLaunchInCurrentWindow = req.getParameter("isLaunchInCurrentWindowSet");		
		String userName = req.getParameter("userName");
		String database = req.getParameter("database");
		String role = req.getParameter("role");

		//If any of the required request parameters are blank or null, then do not try to set cookie
		if((null == isLaunchInCurrentWindow) || (null == userName) || (null == database) || (null == role) ||
				(0 ==  isLaunchInCurrentWindow.length()) || (0 == userName.length()) || (0 == database.length()) || (0 ==  role.length())) {

			// If any of the four parameters is null or empty, no cookie is set and no user is
			// activated; the request forwards straight to the form's frameset.
			foward = ActionUtils.validateFoward(dActionForm.getString("frameName"), mapping, req);
			return foward;
		}

		// The database label is looked up from the raw "database" request parameter.
		String dbSchemaName = ServiceLocator.databaseInfoProvider().getDatabase(database).getLabel();

		/*
		 *  Combine user name, database, database label, role and single window
		 *  behavior into one value stored in the login cookie
		 */
		cookieValue = new StringBuilder(userName);						// User name
		// Fields are joined with "|" in a fixed order. For example, user "u1", database "db1",
		// label "Main", role "dev" and "true" give "u1|db1|Main|dev|true".
		cookieValue.append("|");
		cookieValue.append(database);									// Database Name
		cookieValue.append("|");										
		cookieValue.append(dbSchemaName);								// Database label
		cookieValue.append("|");
		cookieValue.append(role);										// Role
		cookieValue.append("|");
		cookieValue.append(isLaunchInCurrentWindow);					// LaunchInCurrent Window true/false

		//Create cookie		
		CookieMgr cookieMgr = new CookieMgr(req, res);
		// The cookie is set before the user is activated, so it is set even when activation below
		// fails.
		cookieMgr.setCookie(cookieValue.toString(), CookieMgr.LOGIN_COOKIE_NAME);

		try {
			// This reuses getActionForward, so a missing "frameName" still ends at "blockMessage"
			// after the cookie is set.
			foward = ActionUtils.validateFoward(getActionForward( form, req ), mapping, req);     
		} catch (CcmApiException ce) {
			foward = ActionUtils.invalidToken( mapping, req );
		} catch (LicensingException le) {
			foward = ActionUtils.getSystemFailureForward(mapping, req, le.getMessage());
		} 
		return foward;
	}
}
