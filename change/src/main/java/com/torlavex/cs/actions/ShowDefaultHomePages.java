/*
 * Shows the current user's configured home pages, loaded without home page forms. It forwards to
 * showHomePages with the pages in the homePages attribute and the user in the user attribute. A
 * failed token activation returns the invalid-token forward, and a licensing failure returns the
 * system-failure forward.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class ShowDefaultHomePages extends Action 
{
	public ShowDefaultHomePages()
	{
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		DynaActionForm dForm = (DynaActionForm)form;
		String fwdName = "showHomePages";
		
		UserInfo currentUser = null;
		
		try 
		{
			// Get the UserInfo object
			String token = dForm.getString("token");
			currentUser = ActionUtils.activateUser(token);
			
		}
		catch ( CcmApiException e ) 
		{
			return ActionUtils.invalidToken(mapping, request);
		}
		catch ( LicensingException e ) 
		{
			return ActionUtils.getSystemFailureForward(mapping,request, e.getMessage());
		}

      	request.setAttribute("user",new User(currentUser));
    
		// We will load the configured home pages without home page forms
		boolean includeHomePageForms = false;
		// The pages come from getDBSpecificHomePages with its last argument true, unlike the
		// getHomePages call in SaveDefaultHomePage.
		HomePages homePages = LdapCacheService.getDBSpecificHomePages( currentUser, includeHomePageForms, true );

		request.setAttribute("homePages", homePages);	

		return ActionUtils.validateFoward(fwdName, mapping, request);
	}
}
