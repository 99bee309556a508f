/*
 * Saves the lists of attributes shown for CR and task search results, and can rebuild the search
 * index. execute activates the user from the token, then checks in turn for CR process admin
 * rights and the crAttributes, taskAttributes and regenerate values. On success it merges each
 * list into the configuration between its begin and end entries. Only after both merges succeed
 * does it update the in-memory SystemData values. It rebuilds the index when regenerate parses as
 * true.
 */
package com.torlavex.cs.actions;

import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.search.SearchException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class SaveSearchAttributes extends Action {
	public SaveSearchAttributes() 
	{
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,
					HttpServletRequest request, HttpServletResponse response) 
	{
		// Every error path ends on blockMessage. Only a completed save reaches blockSuccess.
		String fwdString = "blockMessage";
		UserInfo currentUser;
        boolean bError = false;
		DynaActionForm dForm = (DynaActionForm)form;

        String crAttributes = dForm.getString("crAttributes");
        String taskAttributes = dForm.getString("taskAttributes");
        String regenerate = dForm.getString("regenerate");

        try
		{
			String token = dForm.getString("token");
			currentUser = ActionUtils.activateUser(token);
		}
		catch ( CcmApiException e )
		{
			return ActionUtils.invalidToken(mapping, request);
		}
		catch ( LicensingException e )
		{
			return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
		}

		// The user must be a CR process admin in order to do this
		if( !currentUser.isCrProcessAdmin() )
        {
            // The checks form one else-if chain, so only the first failure sets a message. For
            // example, a non-admin who also omits crAttributes sees only java0599.
            bError = true;
            ActionUtils.setErrorMessage(request, "java0599");
		}
        else if(ActionUtils.isMissing(crAttributes))
        {
            bError = true;
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "crAttributes");
        }
        else if(ActionUtils.isMissing(taskAttributes))
        {
            bError = true;
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "taskAttributes");
        }
        else if(ActionUtils.isMissing(regenerate))
        {
            bError = true;
            ActionUtils.setErrorMessage(request, "missingRequiredParamX", "regenerate");
        }

        if(bError)
        {
            fwdString = "blockMessage";
        }
        else if(!PTUtility.mergeConfig(ConfigFile.createBeginConfigEntry("CR_SEARCH_DISPLAY_ATTRIBUTES"),
				                        crAttributes,
				                        ConfigFile.createEndConfigEntry("CR_SEARCH_DISPLAY_ATTRIBUTES")))
		{
            // Reached when merging the CR list between the markers built from
            // CR_SEARCH_DISPLAY_ATTRIBUTES returns false. The task list is then not merged at all.
            ActionUtils.setErrorMessage(request, "failedToUpdateCrSearchAttributes");
            fwdString = "blockMessage";
		}
        else if(!PTUtility.mergeConfig(ConfigFile.createBeginConfigEntry("TASK_SEARCH_DISPLAY_ATTRIBUTES"),
				                        taskAttributes,
				                        ConfigFile.createEndConfigEntry("TASK_SEARCH_DISPLAY_ATTRIBUTES")))
        {
            // The CR merge has already succeeded when this branch runs, so that config entry stays
            // written. Neither in-memory value below is updated.
            ActionUtils.setErrorMessage(request, "failedToUpdateTaskSearchAttributes");
            fwdString = "blockMessage";
		}
        else
        {
            // The in-memory values change only after both config merges succeed.
            PTUtility.getSystemData().setCrSearchDisplayAttributes(crAttributes);
            PTUtility.getSystemData().setTaskSearchDisplayAttributes(taskAttributes);

            // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" skip
            // regeneration.
            if(Boolean.valueOf(regenerate))
            {
                try{
                    // A SearchException while rebuilding the index does not undo the saved
                    // attributes. The request still ends on blockSuccess, only with the failure
                    // message.
                    PTUtility.getSessionTable().getSearchMgr().CreateIndex();
                    request.setAttribute("message", PTUtility.getSystemData().getResourceString("savedSearchAttributesRegeneratete"));
                }catch(SearchException ex)
                {
                    request.setAttribute("message", PTUtility.getSystemData().getResourceString("savedSearchAttributesRegenerateteFailed"));
                }
            }
            else{
                request.setAttribute("message", PTUtility.getSystemData().getResourceString("savedSearchAttributes"));
            }
            
            // keepSubButtonBar is set on both the regenerate and plain save paths.
            request.setAttribute("keepSubButtonBar","true");
            fwdString = "blockSuccess";
        }

		return mapping.findForward(fwdString);
	}
}
