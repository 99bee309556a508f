/*
 * Builds the data for the global privileges page. It checks the request token, refuses users who
 * are not process administrators, and loads every global privilege assignment through
 * LdapDynamicPrivilegesMgr. The assignments become a JSON array stored as the
 * userGlobalPrivilegesJson request attribute. Group entries come first, sorted with a locale
 * Collator, followed by user entries sorted by DisplayName.
 */
package com.torlavex.cs.dynamicroles;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.actions.ActionUtils;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CollectionMapper;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

@Version("%full_filespec: ManageGlobalPrivileges.java,4:java:W#1 %")
public class ManageGlobalPrivileges extends DispatchAction
{
    private Logger logger = Logger.getLogger(ManageGlobalPrivileges.class);

    /**
     * Because execute is overridden, every request to this action runs this method instead of
     * being dispatched to a named method.
     */
    public ActionForward execute
            (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
    	UserInfo userInfo = null;
		try
		{
			// A rejected token leads to the invalid-token forward, and a licensing failure to the
			// system failure forward with its message; userInfo is set only when both checks pass.
			userInfo = ActionUtils.activateUser(request.getParameter("token"));
			User user = new User(userInfo);
			request.setAttribute("user", user);
		}
		catch(CcmApiException ccmexcep)
		{
			return ActionUtils.invalidToken(mapping, request);
		}
		catch(LicensingException lexcep)
		{
			return ActionUtils.getSystemFailureForward(mapping,request,lexcep.getMessage());
		}
           
        // Users without the process administrator flag get the blockMessage page with the java0599
        // message.
        if(!userInfo.isCrProcessAdmin())
        {
            ActionUtils.setErrorMessage(request,"java0599");
            return(ActionUtils.validateFoward("blockMessage", mapping, request));
        }

        List<GlobalRolesAndPrivilegesAssignment> roles = null;

        try
        {
            roles = new LdapDynamicPrivilegesMgr().getAllUserGlobalPrivileges();
        }
        catch (NamingException e)
        {
            // A directory failure is logged and shown as tdsDownMessage on the blockMessage page.
            logger.error("Unable to get 'roles' from RDS.", e);
            ActionUtils.setErrorMessage(request, "tdsDownMessage");
            return mapping.findForward("blockMessage");
        }

        List<String> groups = new ArrayList<String>();
        List<DisplayName> users = new ArrayList<DisplayName>();

        for (GlobalRolesAndPrivilegesAssignment role : roles)
        {
            if (role.isForGroup())
                groups.add(role.getName());
            else
            {
                // A user is matched by account name but shown with the name from LdapCacheService.
                users.add(new DisplayName(LdapCacheService.getUserDisplayName(role.getName()), role.getName()));
            }
        }

        Collections.sort(groups, Collator.getInstance());
        Collections.sort(users);

        // The loops below walk the sorted names and find each one's assignment again through this
        // map.
        Map<String, GlobalRolesAndPrivilegesAssignment> nameToAssignmentMap =
                CollectionMapper.mapNamesToObjects(roles);

        JSONArray obj = new JSONArray();

        for (String group : groups)
        {
            GlobalRolesAndPrivilegesAssignment assignment = nameToAssignmentMap.get(group);
            // The everyone pseudo group is sent under its fixed name with the localized everyone
            // label; every other group uses its own name for both name and displayName.
            if (group.equals("__everyone_pseudo_group__"))
            {
                obj.add(generateEntry("__everyone_pseudo_group__",
                                PTUtility.getSystemData().getResourceString("everyone"),
                                assignment));
            }
            else
            {
                obj.add(generateEntry(assignment.getName(), assignment.getName(), assignment));
            }
         }

        for (DisplayName user : users)
        {
            GlobalRolesAndPrivilegesAssignment assignment = nameToAssignmentMap.get(user.getName());
            obj.add(generateEntry(assignment.getName(), user.getDisplayName(), assignment));
        }

        request.setAttribute("userGlobalPrivilegesJson", obj);

        return ActionUtils.validateFoward("manageGlobalPrivs", mapping, request);
    }

    /**
     * Produces an object with name, displayName, isForGroup and privileges, the last being a JSON
     * array in the assignment's own order.
     */
    private JSONObject generateEntry(String roleName, String displayName,
                                     GlobalRolesAndPrivilegesAssignment assignment)
    {
        JSONObject jObj = new JSONObject();
        jObj.put("name", roleName);
        jObj.put("displayName", displayName);
        jObj.put("isForGroup", assignment.isForGroup());
        JSONArray array = new JSONArray();
        for (String priv : assignment.getPrivileges())
        {
            array.add(priv);
        }
        jObj.put("privileges", array);
        return jObj;
    }

}
