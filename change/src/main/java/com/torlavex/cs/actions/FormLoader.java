/*
 * Forwards to the page named by the form's "formName" after activating the user. The token comes
 * from the form, or from a RequestParameters wrapper when the form's token is blank, and each
 * activation failure maps to its own forward. The request goes to "blockMessage" in three cases: a
 * missing form name, a required CR process that is not loaded, or a "statusLineMessage" request
 * without a true/false "isErrorMessage". Otherwise optional home-page parameters, the user and the
 * project-security flag become request attributes, and the HTML-encoded form name is the forward.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.InvalidTokenException;
import com.torlavex.cs.ReloginNeededException;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * This class is a generic Action class to forward to a given page
 */
public class FormLoader  extends Action {

    private Logger logger = Logger.getLogger(FormLoader.class);
	
	public ActionForward execute( ActionMapping   actionMapping,
								  ActionForm      actionForm,
								  HttpServletRequest      httpServletRequest,
					              HttpServletResponse     httpServletResponse ) {

		DynaActionForm dForm = (DynaActionForm)actionForm;
		User user = null;

		// A non-empty token here is used as is. Only when it is null or empty is the
		// RequestParameters path below tried.
		String token = dForm.getString("token");

		// Activates a user
		if (token != null && token.length() > 0) {
			try {
				user = new User( ActionUtils.activateUser( token ) );
			} catch (CcmApiException ce) {
				return ActionUtils.invalidToken( actionMapping, httpServletRequest );
			} catch (LicensingException le) {
				return ActionUtils.getSystemFailureForward(actionMapping, httpServletRequest, le.getMessage());
			}
		} else {
			try {
				// Only this fallback path tells a relogin request apart from a bad token. Any
				// other exception is logged and treated as an invalid token.
				token = new RequestParameters(httpServletRequest, false, -1).getParameter("token");
				user = new User( ActionUtils.activateUser( token ) );
			} catch (ReloginNeededException re) {
				return ActionUtils.validateFoward("reloginAction", actionMapping, httpServletRequest);
			} catch (InvalidTokenException ie) {
				return ActionUtils.invalidToken( actionMapping, httpServletRequest );
			} catch (LicensingException le) {
				return ActionUtils.getSystemFailureForward(actionMapping, httpServletRequest, le.getMessage());
			} catch (Exception e) {
				logger.error("An unknown error occured in FormLoader.",e);
				return ActionUtils.invalidToken( actionMapping, httpServletRequest );
			}
		}

		String formName = dForm.getString("formName");
		String crProcessRequired = dForm.getString("crProcessRequired"); //Tab enablement check

		String forwardName = null;
		boolean isBlocked = false;

		// The checks form an else-if chain, so only the first matching branch runs. The
		// "statusLineMessage" check is therefore skipped whenever "crProcessRequired" has a value.
		if (ActionUtils.isMissing(formName)) {
			ActionUtils.setErrorMessage(httpServletRequest, "missingRequiredParamX", "formName" );
			isBlocked = true;
		}
		else if (!ActionUtils.isMissing(crProcessRequired)) { // Entitlement Check
			// Boolean.valueOf is true only for "true" in any letter case, so a value such as "yes"
			// skips the CR process check.
			if (Boolean.valueOf(crProcessRequired) && !PTUtility.getCRProcessSecurity().isCRProcessLoaded()) {
				ActionUtils.setErrorMessage(httpServletRequest,"disableTabForNoLifecylce");
				httpServletRequest.setAttribute("keepSubButtonBar","true");
				httpServletRequest.setAttribute("infoIcon","true");
				isBlocked = true;
			}
		}
		else if(formName.equals("statusLineMessage")) {
			String msgType=httpServletRequest.getParameter("isErrorMessage");
			// The parameter must be "true" or "false" in any letter case. Null, or a value such as
			// "1", blocks the request.
			if(msgType == null || (!msgType.equalsIgnoreCase("true") && !msgType.equalsIgnoreCase("false"))) {
				isBlocked = true;
			}
		}

		// Attributes are copied only for unblocked requests. A block keeps just the error message
		// and flags set above.
		if (!isBlocked) {
			String context = dForm.getString("context");
			if (!ActionUtils.isMissing(context)) {
				httpServletRequest.setAttribute("context",context);
			}
			if(  httpServletRequest.getParameter("homePageName") != null) {
				httpServletRequest.setAttribute("homePageName",  httpServletRequest.getParameter("homePageName"));

			}
			if( httpServletRequest.getParameter("homePageReportName" )!= null) {
				httpServletRequest.setAttribute("homePageReportName",  httpServletRequest.getParameter("homePageReportName"));
			}
			if( httpServletRequest.getParameter("isAdminDefined") != null) {
				httpServletRequest.setAttribute("isAdminDefined",  httpServletRequest.getParameter("isAdminDefined"));
			}
			if( httpServletRequest.getParameter("isAdhocRelRpt") != null) {
				httpServletRequest.setAttribute("isAdhocRelRpt",  httpServletRequest.getParameter("isAdhocRelRpt"));
			}

			httpServletRequest.setAttribute("user",user);
			httpServletRequest.setAttribute("isProjectSecurityEnabled", PTUtility.getSystemData().isProjectSecurityEnabled());
			// The form name is HTML-encoded before use as the forward name, and that name is then
			// looked up through validateFoward.
			forwardName = StringUtils.encodeString(formName, "HTML");
		}
		else {
			forwardName = "blockMessage";
		}

		// Blocked requests skip validateFoward and take the mapping's "blockMessage" forward
		// directly.
		if (isBlocked) {
			return actionMapping.findForward(forwardName);
		}
		return ActionUtils.validateFoward(forwardName, actionMapping, httpServletRequest);
	}
}
