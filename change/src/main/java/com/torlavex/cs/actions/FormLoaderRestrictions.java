package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * This class is a generic Action class that will be run prior to displaying or performing the actual
 * action on a form.  This class verifies that the required resources (a search manager
 * or a loaded CR process) are available before attempting to launch a 
 * form.
 */
public class FormLoaderRestrictions  extends Action {

	
	public ActionForward execute( ActionMapping   actionMapping,
			  ActionForm      actionForm,
			  HttpServletRequest      httpServletRequest,
              HttpServletResponse     httpServletResponse ) {
		
		DynaActionForm dForm = (DynaActionForm)actionForm;
		User user = null;
		
		// Activates a user
		try {
	        // There is no fallback to other request parameters. Any activation failure returns at
	        // once.
	        String token = dForm.getString("token");
			user = new User( ActionUtils.activateUser( token ) );
		} catch (CcmApiException ce) {
			return ActionUtils.invalidToken( actionMapping, httpServletRequest );
		} catch (LicensingException le) {
			return ActionUtils.getSystemFailureForward(actionMapping, httpServletRequest, le.getMessage());
		}
		
		String formName = dForm.getString("formName");
		String searchMgrRequired = dForm.getString("searchMgrRequired");
		String crProcessRequired = dForm.getString("crProcessRequired");
		

		String forwardName = null;
		boolean isBlocked = false;
		
		// Unlike an else-if chain, every check below runs. Several error messages may be set, and
		// any one of them blocks the form.
		if (ActionUtils.isMissing(formName)) {
			ActionUtils.setErrorMessage(httpServletRequest, "missingRequiredParamX", "formName" );
			isBlocked = true;
		}
		
		// Tab enablement check based on searchManagerRequired 
		if (!ActionUtils.isMissing(searchMgrRequired) && Boolean.valueOf(searchMgrRequired)) {
			// A session table with no search manager means no hosts are enabled, so forms that
			// need one are blocked.
			if (PTUtility.getSessionTable().getSearchMgr() == null) {
				ActionUtils.setErrorMessage(httpServletRequest,"disableForNoHostsEnabled");
				httpServletRequest.setAttribute("keepSubButtonBar","true");
				isBlocked = true;
			}	
		}
		// Tab enablement check based on crProcessRequired
		if (!ActionUtils.isMissing(crProcessRequired) && Boolean.valueOf(crProcessRequired)) {
			if ( !PTUtility.getCRProcessSecurity().isCRProcessLoaded()) {
				ActionUtils.setErrorMessage(httpServletRequest,"disableTabForNoLifecylce");
				httpServletRequest.setAttribute("keepSubButtonBar","true");
				httpServletRequest.setAttribute("infoIcon","true");
				isBlocked = true;
			}	
		}

		if (!isBlocked) {
			
			httpServletRequest.setAttribute("user",user);
			// formName is used as the forward name as it is, with no encoding.
			forwardName = formName;
		}
		else {
			forwardName = "blockMessage";
		}
		// Blocked requests also pass through validateFoward, using "blockMessage".
		return ActionUtils.validateFoward(forwardName, actionMapping, httpServletRequest);
	}
	
}
