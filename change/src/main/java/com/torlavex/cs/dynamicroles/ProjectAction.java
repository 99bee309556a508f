/*
 * Struts action that prepares the project page. It loads an existing project by the guid
 * parameter, or creates an unsaved one, optionally checking the parentGuid parameter, and then
 * sets request attributes for the view. For an existing project the service returns the project
 * followed by its ancestors. The first entry becomes the project, the rest supply inherited
 * admins, editors and rules, and the next entry is the parent. Failed lookups and runtime
 * exceptions end in a 409 response carrying a raw message instead of a forward.
 */
package com.torlavex.cs.dynamicroles;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.actions.TokenBasedAction;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Version("%full_filespec: ProjectAction.java,27:java:W#1 %")
public class ProjectAction extends TokenBasedAction
{
    private static final Logger log = Logger.getLogger(ProjectAction.class);

    public ActionForward executeForUser(UserInfo userInfo, ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        try
        {
            response.addHeader("Cache-Control", "no-cache");

            Project project = null;
            String guid = request.getParameter("guid");

            ProjectService projectService = ServiceLocator.projectService();

            List<Project> projectAndAncestors = Collections.emptyList();
            Project parentProject = null;

            if (guid != null)
            {
                // The code treats index 0 as the requested project and the next entry as its
                // parent, so the list must be mutable and ordered nearest first; an empty list
                // means the project is gone.
                projectAndAncestors = projectService.getProjectWithAncestors(guid);

                if (projectAndAncestors.isEmpty())
                {
                    return sendRawErrorMessage(response, PTUtility.getStringProvider().getResourceString("projectAlreadyDeleted"));
                }

                // After the removal the list holds only ancestors, which is the shape both the
                // inheritance lookup and getInheritedRules expect.
                project = projectAndAncestors.remove(0);

                // The map is read under the keys admins and editors; the setters then drop names
                // already in the project's own lists.
                Map<String, List<String>> inheritedUsers = ProjectsUtils.getInheritedEdtiorsAndAdmins(projectAndAncestors);

                project.setInheritedAdmins(inheritedUsers.get("admins"));
                project.setInheritedEditors(inheritedUsers.get("editors"));

                if (!projectAndAncestors.isEmpty())
                {
                    parentProject = projectAndAncestors.get(0);
                }
            }
            else
            {
                String parentGuid = request.getParameter("parentGuid");
                if (parentGuid != null)
                {
                    // Here the list starts with the parent itself, so it already has the same
                    // ancestor shape as in the other branch when passed to getInheritedRules.
                    projectAndAncestors = projectService.getProjectWithAncestors(parentGuid);

                    parentProject = projectAndAncestors.isEmpty() ? null : projectAndAncestors.get(0);
                    if (parentProject == null)
                    {
                        return sendRawErrorMessage(response, PTUtility.getStringProvider().getResourceString("parentProjectDeleted"));
                    }
                }

                // The parent is not passed to the service here; it only feeds the parentProject
                // and inheritedRules attributes.
                project = projectService.newUnsavedProject(userInfo);

                request.setAttribute("unsaved", true);

                log.debug("New unsaved project GUID: " + project.getGuid());
            }

            // Catches a null project from either branch and reports it as already deleted.
            if (project == null)
            {
                return sendRawErrorMessage(response, PTUtility.getStringProvider().getResourceString("projectAlreadyDeleted"));
            }

            request.setAttribute("project", project);

            boolean isAdmin = project.isAdmin(userInfo);
            // True for every admin as well, since isEditor falls back to isAdmin.
            boolean isEditor = project.isEditor(userInfo);

            request.setAttribute("isAdmin", isAdmin);
            request.setAttribute("isEditor", isEditor);

            // Members combine the users of all roles, while editors and admins use only the direct
            // lists; inherited users never appear in these arrays.
            request.setAttribute("userWithDisplayName", getUsersDisplayNames(project, "members").serialize());
            request.setAttribute("editorsWithDisplayName", getUsersDisplayNames(project, "editors").serialize());
            request.setAttribute("adminsWithDisplayName", getUsersDisplayNames(project, "admins").serialize());

            if (!isAdmin)
            {
                request.setAttribute("readOnlyRules", getReadOnlyRules(project));
            }

            // For a root project, or a new project without parentGuid, neither the parent nor the
            // inherited rules attribute is set.
            if (parentProject != null)
            {
                request.setAttribute("parentProject", parentProject);
                request.setAttribute("inheritedRules", getInheritedRules(projectAndAncestors));
            }

            return mapping.findForward("success");

        }
        catch (RuntimeException ce)
        {
            // Only runtime exceptions become a 409 with their message; checked exceptions
            // propagate out of executeForUser.
            return sendRawErrorMessage(response, ce.getMessage());
        }
    }

    /**
     * Flattens each rule into one entry keyed by its attribute name, with its values joined by the
     * localized or divider padded with spaces. Example: a rule with dept=A and dept=B becomes dept
     * -> "A <divider> B". Two rules on the same name share a key, so the later rule's string
     * replaces the earlier one.
     */
    private Map<String, String> getReadOnlyRules(Project project)
    {
        Map<String, String> readOnlyRules = Generic.hashMap();

        String delimitor = " " + PTUtility.getStringProvider().getResourceString("projectRuleValueDividerOr") + " ";

        for (ProjectOrRule rule : project.getRules())
        {
            String attributeName = null;
            List<String> values = Generic.arrayList(rule.getRuleAttributes().size());
            for (RuleAttribute ruleAttr : rule.getRuleAttributes())
            {
                // Every attribute in one rule is expected to share one name; this check runs only
                // with assertions enabled.
                assert (attributeName == null || attributeName.equals(ruleAttr.getName()));

                attributeName = ruleAttr.getName();
                values.add(ruleAttr.getValue());
            }
            readOnlyRules.put(attributeName, PTUtility.join(values, delimitor));
        }

        return readOnlyRules;
    }

    /**
     * Same flattening as getReadOnlyRules, over the parent first and then higher ancestors. The
     * linked map keeps first-insertion order, and a later put on an existing name replaces the
     * value without moving it. So a farther ancestor's rule wins on a shared attribute but keeps
     * the nearer rule's position.
     */
    private static Map<String, String> getInheritedRules(List<Project> projectAndAncestors)
    {
        String delimitor = " " + PTUtility.getStringProvider().getResourceString("projectRuleValueDividerOr") + " ";

        Map<String, String> inheritedRules = Generic.linkedHashMap();
        for (Project project : projectAndAncestors)
        {
            for (ProjectOrRule rule : project.getRules())
            {
                String attributeName = null;
                List<String> values = Generic.arrayList(rule.getRuleAttributes().size());
                for (RuleAttribute ruleAttr : rule.getRuleAttributes())
                {
                    assert (attributeName == null || attributeName.equals(ruleAttr.getName()));

                    attributeName = ruleAttr.getName();
                    values.add(ruleAttr.getValue());
                }
                inheritedRules.put(attributeName, PTUtility.join(values, delimitor));
            }
        }

        return inheritedRules;
    }

    /**
     * if errorMessage is null, a blank page with status code 409 will be returned.
     */
    private static ActionForward sendRawErrorMessage(HttpServletResponse response, String errorMessage)
        throws IOException
    {
        response.setStatus(HttpServletResponse.SC_CONFLICT); // 409
        response.getWriter().write(errorMessage == null ? "" : errorMessage);
        // Returning null tells Struts the response is already written, so no forward is followed.
        return null;
    }

    /**
     * Method prepares a json array with the display names and user ids setup.
     *
     * @param project project that has some users
     * @param type must be either 'members', 'editors' or 'admins'
     * @return the users with their display names
     */
    @SuppressWarnings("unchecked")
    private JSONArray getUsersDisplayNames(Project project, String type)
    {
        JSONArray jsonMembersArray = new JSONArray();
        // Tracks names already emitted, so a user appears once per array even when listed in
        // several roles or twice in one list.
        Set<String> addedUsers = new HashSet<String>();

        // Any type other than members or editors falls through to the admins branch.
        if (type.equals("members"))
        {
            for (ProjectRole role : project.getRoles())
            {
                for (String user : role.getMembers())
                {
                    if (addedUsers.add(user))
                    {
                        JSONObject userObj = new JSONObject();
                        userObj.put("name", user);
                        userObj.put("displayName", LdapCacheService.getUserDisplayName(user));

                        jsonMembersArray.add(userObj);
                    }
                }
            }
        }
        else if (type.equals("editors"))
        {
            for (String name : project.getEditors())
            {
                if (addedUsers.add(name))
                {
                    JSONObject nameObj = new JSONObject();
                    nameObj.put("name", name);
                    nameObj.put("displayName", LdapCacheService.getUserDisplayName(name));

                    jsonMembersArray.add(nameObj);
                }
            }
        }
        else
        { // admins
            for (String name : project.getAdmins())
            {
                if (addedUsers.add(name))
                {
                    JSONObject nameObj = new JSONObject();
                    nameObj.put("name", name);
                    nameObj.put("displayName", LdapCacheService.getUserDisplayName(name));

                    jsonMembersArray.add(nameObj);
                }
            }
        }

        return jsonMembersArray;
    }
}
