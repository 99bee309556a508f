/*
 * Prepares the projects page by storing request attributes and then forwarding to "success". The
 * attributes are serialized project JSON, a per-attribute type and value map, the databases, role
 * names and privileges. If anything thrown reaches the catch, the exception is logged and the user
 * is sent to "blockMessage" with an error text. When the inUserInterface parameter is present, the
 * project tree is pruned to the branches where the user is an admin or editor. This pruning
 * happens in getAllProjectsAsJson and the recursive checkMembershipInChildProjects, which rebuild
 * the children of the Project objects in place.
 */
package com.torlavex.cs.dynamicroles;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.actions.TokenBasedAction;
import com.torlavex.cs.api.User;
import com.torlavex.cs.config.ListboxValues;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.NameValueBean;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action that sets up the view projects UI page.
 */
@Version("%full_filespec: ViewProjectsAction.java,23:java:W#1 %")
public class ViewProjectsAction extends TokenBasedAction
{
    private static final Logger log = Logger.getLogger(ViewProjectsAction.class);

    @Override
    public ActionForward executeForUser(UserInfo userInfo,
                                        ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response)
        throws Exception
    {
        ActionForward nextPage = null;
        AttributeDefinition attributeDef = null;

        // Identify if non-administrator has made a request.
        String inUserInterface = request.getParameter("inUserInterface");
        // The mere presence of inUserInterface, whatever its value, marks a non-administrator
        // request. The same boolean decides whether projects are filtered.
        request.setAttribute("inUserInterface", inUserInterface != null);
        try
        {
            // The standard no-cache header stops caches from reusing this page without
            // revalidating it.
            response.addHeader("Cache-Control", "no-cache");

            request.setAttribute("user", new User(userInfo));
            // If getAllProjectsAsJson throws, the attributes after this line are never set and
            // control goes to the catch.
            request.setAttribute("projectsJson", getAllProjectsAsJson(userInfo, inUserInterface != null).serialize());
            request.setAttribute("attributeMapJson", getAttributeMapAsJson(userInfo).serialize());
            request.setAttribute("databases", ServiceLocator.databaseInfoProvider().getAllDatabases());
            // The role and privilege lookups handle their own errors and return empty or partial
            // arrays, so they never send the user to blockMessage.
            request.setAttribute("roleNamesJson", getRolesAsJson().serialize());
            request.setAttribute("privsJson", getPrivsAsJson().serialize());
            request.setAttribute("guid", request.getParameter("guid"));

            // Verify if there is a default process for displaying create project page.
            if (ServiceLocator.processService().isProcessLoaded())
            {
                // The attribute is set only when a process is loaded; otherwise it is absent
                // rather than false.
                request.setAttribute("isProcessLoaded", true);
            }
            nextPage = mapping.findForward("success");
        }

        // A failure occurred so let the user know.
        catch (Exception e)
        {
            log.error("Failed to show Projects.", e);
            attributeDef = null;
            String errorMessage = null;
            // Only a NamingException found as the cause selects the localized tdsDownMessage. Any
            // other failure shows the exception's own message, which can be null.
            if (e.getCause() instanceof NamingException)
            {
                errorMessage = PTUtility.getSystemData().getResourceString("tdsDownMessage");
            }
            else
            {
                errorMessage = e.getMessage();
            }
            request.setAttribute("errorMessage", errorMessage);
            nextPage = mapping.findForward("blockMessage");
        }
        return nextPage;
    }

    /**
     * Retrieves the roles as JSON.
     * @return JSON object of all of the roles currently available.
     */
    private static JSONArray getRolesAsJson()
    {
        final JSONArray rval = new JSONArray();
        try
        {
            for (Role role : new ManageRolesHelper().getAllRoles())
            {
                rval.add(role.getName());
            }
        }
        catch (NamingException e)
        {
            // On NamingException the method returns whatever names were added before the failure.
            log.warn("Could not look up roles for projects. " + e.getMessage(), e);
        }
        return rval;
    }

    /**
     * Retrieves the possible privs as JSON.
     * @return JSON object of all possible privileges.
     */
    private static JSONArray getPrivsAsJson()
    {
        final JSONArray rval = new JSONArray();
        try
        {
            // If the lookup throws ProcessException, nothing is added and an empty array is
            // returned.
            rval.addAll(new ManageRolesHelper().getAllPossiblePrivileges());
        }
        catch (ProcessException e)
        {
            // Do nothing
        }
        return rval;
    }

    /**
     * Retrieves the possible values for a toggle: the listbox default, true and false.
     */
    private static List<NameValueBean> getToggleValues()
    {
        // The first entry uses the system listbox default as both name and value, so a toggle
        // offers that default alongside true and false.
        return Arrays.asList(new NameValueBean(PTUtility.getSystemData().GetListboxDefault(), PTUtility.getSystemData().GetListboxDefault()),
                new NameValueBean("true", "true"),
                new NameValueBean("false", "false"));
    }


    /**
     * Returns the attribute types as a JSON object.
     */
    private JSONObject getAttributeMapAsJson(UserInfo userInfo)
    {
        // The result is keyed by attribute name, and each entry holds type and isDependent.
        // Entries for the three list-like types also hold values. If the process lookup fails, an
        // empty object is returned.
        final JSONObject rval = new JSONObject();
        final List<AttributeDefinition> attDefs;
        try
        {
            attDefs = ServiceLocator.processService().getProcess().getAttributeDefs();
        }
        catch (ProcessException e)
        {
            return rval;
        }
        ListboxValues listboxValues = new ListboxValues();
        for (AttributeDefinition attDefn : attDefs) {
            JSONObject attJson = new JSONObject();
            String attType = attDefn.getWebType();
            attJson.put("type", attType);
            // isDependent is true when the listbox dependencies report at least one ancestor for
            // this attribute name.
            attJson.put("isDependent", !PTUtility.getCRProcessSecurity().getListboxDependencies().getAncestors(attDefn.getName()).isEmpty());
            // The entry is stored before its values are computed, which is why attributes of other
            // types still appear, with only type and isDependent. The later put of "values"
            // reaches the same attJson object.
            rval.put(attDefn.getName(), attJson);

            final List<NameValueBean> values;

            if ("CCM_LISTBOX".equals(attType))
            {
                values = listboxValues.getListboxEntriesIgnoreAncestors(userInfo, attDefn.getName());
            }
            else if ("CCM_VALUELISTBOX".equals(attType))
            {
                values = listboxValues.getValueListboxEntries(userInfo, attDefn.getName());
            }
            else if ("CCM_TOGGLE".equals(attType))
            {
                values = getToggleValues();
            }
            else
            {
                // This is of no interest
                continue;
            }
            final JSONArray jsonValues = new JSONArray();
            for (NameValueBean value : values)
            {
                // Only each bean's name goes into the JSON; the value half is dropped.
                jsonValues.add(value.getName());
            }
            attJson.put("values", jsonValues);
        }
        return rval;
    }

    /**
     * Retrieves all of the projects and toplevel projects as a JSON object.
     * @param userInfo the current user.
     */
    private JSONObject getAllProjectsAsJson(UserInfo userInfo, boolean isNonAdmin)
        throws IOException, NamingException
    {
        final List<Project> projects = ServiceLocator.projectService().getAllProjects(true);
        List<Project> filteredProjects = new ArrayList<Project>();
        if (!isNonAdmin)
        {
            // The administrator path keeps every project and its full subtree untouched.
            filteredProjects.addAll(projects);
        }
        else
        {
            filteredProjects = new ArrayList<Project>();
            // A project is kept if the user administers or edits it, or if its subtree still has
            // children after pruning. For example, take A, where the user has no role, with
            // children B, where the user is an editor, and C, a leaf where the user has no role.
            // Pruning leaves A with only B, so A is kept. If neither child qualified, A would end
            // up childless and be dropped.
            for (Project proj : projects)
            {
                boolean isUserAdded = false;
                if (proj.isAdmin(userInfo) || proj.isEditor(userInfo))
                {
                    filteredProjects.add(proj);
                    isUserAdded = true;
                }
                // Pruning also runs on projects that are already kept, so even a project the user
                // manages lists only children on the user's path.
                checkMembershipInChildProjects(userInfo, proj);
                if (!isUserAdded && !proj.getChildren().isEmpty())
                {
                    filteredProjects.add(proj);
                }

            }

        }
        return JsonProjectUtil.projectsAsJson(filteredProjects);
    }

    /**
     * Check to which level of the project hiearchy user is added and show only parents upto which a user is a member otherwise.
     *
     * @param userInfo
     * @param proj
     */
    private void checkMembershipInChildProjects(UserInfo userInfo, Project proj)
    {
        if (proj.getChildren().isEmpty())
        {
            // A leaf has nothing to prune, so the recursion stops here.
            return;
        }
        final List<Project> childProjects = proj.getChildren();
        // The loop walks the list taken before removeChildren, and proj's children are rebuilt
        // through addChild with only the qualifying children.
        proj.removeChildren();
        for (Project child : childProjects)
        {
            boolean isUserAdded = false;
            // A user may be added only on a child project without administering the parent,
            // so the child's inherited attributes are populated with the parent's admins/editors.

            List inheritedAdmin = proj.getInheritedAdmins();
            inheritedAdmin.addAll(proj.getAdmins());
            // The child inherits the parent's inherited admins plus its direct admins, and the
            // same holds for editors. Because the child then passes these on to its own children,
            // the inherited sets accumulate down each level of the recursion.
            child.setInheritedAdmins(inheritedAdmin);
            List inheritedEditors = proj.getInheritedEditors();
            inheritedEditors.addAll(proj.getEditors());
            child.setInheritedEditors(inheritedEditors);
            if (child.isAdmin(userInfo) || child.isEditor(userInfo))
            {
                proj.addChild(child);
                isUserAdded = true;
            }
            // The recursion runs before the check below, so child.getChildren reflects the child's
            // already-pruned subtree.
            checkMembershipInChildProjects(userInfo, child);
            // A child that does not qualify itself is kept only when some descendant survived
            // pruning. The isUserAdded guard stops a child from being added twice.
            if (!isUserAdded && !child.getChildren().isEmpty())
            {
                proj.addChild(child);
            }
        }
    }
}
