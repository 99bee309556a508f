/*
 * Prepares the request attributes for the project configuration page. These are the databases
 * already holding change requests, the databases still available, the project security and central
 * server flags, and the current user. Every path forwards to "success".
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cs.actions.TokenBasedAction;
import com.torlavex.cs.api.User;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.wslet.PTAdmin;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ConfigProjectsAction extends TokenBasedAction
{
    private static final Logger log = Logger.getLogger(ConfigProjectsAction.class);
    
    @Override
    public ActionForward executeForUser(
            UserInfo userInfo
            , ActionMapping mapping
            , ActionForm form
            , HttpServletRequest request
            , HttpServletResponse response
          ) throws Exception
    {
         try
         {
             List  alreadyCrDatabases  = ProjectsUtils.getCrDatabases();
             
             // Both lists are sorted with the same PTAdmin comparator, so the page shows them in
             // one consistent order.
             Collections.sort(alreadyCrDatabases, PTAdmin.getDatabaseEntryComparator());
             // Derived from the change request database list, which therefore has to be fetched
             // first.
             List avalableDatabases =  ProjectsUtils.getAvailableDatabases(alreadyCrDatabases);
             
             Collections.sort(avalableDatabases, PTAdmin.getDatabaseEntryComparator());
        
             request.setAttribute("isProjectSecurityEnabled", PTUtility.getSystemData().isProjectSecurityEnabled());
             request.setAttribute("alreadyCrDatabases", alreadyCrDatabases); 
             request.setAttribute("avalableDatabases" , avalableDatabases);
             request.setAttribute("isCentralServer",  ServiceLocator.getServerTypeService().isCentralServer());
             request.setAttribute("user", new User(userInfo));
             request.setAttribute("availableDBList",  ProjectsUtils.getAvailableDatabasesHashMap(avalableDatabases));
         }
         catch (Exception ex)
         {                      
             // On failure only user is set, so the page gets none of the database lists or flags,
             // but the same forward is returned.
             log.error("Failed to load project configuration data", ex);
             request.setAttribute("user", new User(userInfo));
             return mapping.findForward("success");
         }
        
         return mapping.findForward("success");
    }
}
