/*
 * Chooses which search form page to show. When no CR process is loaded, it sets an informational
 * message and never looks at the token. Otherwise it activates the user from the token and passes
 * the CR and task search display attributes as request attributes. It then forwards to the forward
 * named by the formName parameter. Whatever name is chosen goes through
 * ActionUtils.validateFoward, except where token activation returns early.
 */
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

public class SearchFormLoader extends Action
{
	public SearchFormLoader()
	{
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		DynaActionForm dForm = (DynaActionForm)form;
		String fwdString = "blockMessage";
		User user = null;

		// This check comes before token activation, so with no CR process loaded even an invalid
		// token gets this message.
		if( !PTUtility.getCRProcessSecurity().isCRProcessLoaded() )
		{
			ActionUtils.setErrorMessage(request, "disableTabForNoLifecylce");
            request.setAttribute("keepSubButtonBar", "true");
            request.setAttribute("infoIcon", "true");
		}
		else
		{

           try
		   {
               String token = dForm.getString("token");
		       user = new User(ActionUtils.activateUser(token));
		   }
		   catch ( CcmApiException e )
		   {
		       return ActionUtils.invalidToken(mapping, request);
		   }
		   catch ( LicensingException e )
		   {
		       return ActionUtils.getSystemFailureForward(mapping,request, e.getMessage());
		   }

		   request.setAttribute("user",user);
		   String formToLoad = dForm.getString("formName");

		   // A missing formName keeps blockMessage as the forward name.
		   if(ActionUtils.isMissing(formToLoad))
		   {
		   		ActionUtils.setErrorMessage(request,"missingRequiredParamX", "formName");
		   }
		   else
		   {

               request.setAttribute("crSearchDisplayAttribtues", PTUtility.getSystemData().getCrSearchDisplayAttributes());
               request.setAttribute("taskSearchDisplayAttribtues", PTUtility.getSystemData().getTaskSearchDisplayAttributes());

               // The forward name comes straight from the request. validateFoward below resolves
               // it against the mapping.
               fwdString = formToLoad;
		   }

	   }
		return ActionUtils.validateFoward(fwdString, mapping, request);
	}
}
