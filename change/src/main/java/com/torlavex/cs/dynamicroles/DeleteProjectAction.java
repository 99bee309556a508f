/*
 * Deletes the project whose GUID arrives in the "guid" request parameter. It answers with a JSON
 * success flag and message instead of forwarding to a page.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.actions.TokenBasedAction;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ServiceLocator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Version("%full_filespec: DeleteProjectAction.java,4:java:W#1 %")
public class DeleteProjectAction extends TokenBasedAction 
{
    private static final Logger log = Logger.getLogger(DeleteProjectAction.class); 
    
    @Override
    public ActionForward executeForUser(
            UserInfo userInfo
            , ActionMapping mapping
            , ActionForm form
            , HttpServletRequest request
            , HttpServletResponse response
            ) throws Exception
        {
            // Marks the JSON reply as not to be cached.
            response.addHeader("Cache-Control","no-cache");
        
            String guid = request.getParameter("guid");
            try
            {
                ServiceLocator.projectService().deleteProjectByGuid(userInfo, guid);
                return JsonProjectUtil.sendJsonResult(true ,"Project was deleted.", response);
                
            }
            catch(ChangeRuntimeException pe)
            {
                // A ChangeRuntimeException is reported with its own message and is not logged.
                return JsonProjectUtil.sendJsonResult( false ,pe.getMessage(), response);
                  
            }
            catch(Exception ex)
            {
                // Any other failure is logged with the GUID, and its message is still sent back,
                // so the caller gets a JSON reply rather than an error page.
                log.error("Failed to delete project for GUID " + guid + ".",ex);
                return JsonProjectUtil.sendJsonResult(false ,ex.getMessage(), response);
        
            }
         }  
    
}
