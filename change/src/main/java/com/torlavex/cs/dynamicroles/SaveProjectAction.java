/*
 * Struts action that takes a project posted from the browser as JSON, builds a Project from it and
 * saves it through the project service, with an optional parent GUID. The outcome goes back as a
 * JSON result. A missing "project" parameter throws ServletException, while parse and save
 * failures are returned as a false result with the exception message. A successful save also
 * reports whether the user is an admin of the saved project.
 */
package com.torlavex.cs.dynamicroles;

import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.actions.TokenBasedAction;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/** Web based action to receive a project from the browser, save it and
 * return the result in JSON format. */
@Version("%full_filespec: SaveProjectAction.java,15:java:W#1 %")
public class SaveProjectAction extends TokenBasedAction {

    private static final Logger log = Logger.getLogger(SaveProjectAction.class);

    public ActionForward executeForUser(UserInfo userInfo,
            ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

        // Keeps the browser from caching the save result.
        response.addHeader("Cache-Control", "no-cache");
        String jsonProject = request.getParameter("project");
        if (jsonProject == null) {
            throw new ServletException("Missing JSON 'project' data.");
        }

        final Project project;
        try {
            // Any parse or cast failure, such as malformed JSON or a field of the wrong type, is
            // reported to the browser as a failed result and not thrown.
            project = projectFromJson(JSONObject.parse(jsonProject));
        } catch (Exception e) {
            log.error("Failed to read project JSON from web.", e);
            return JsonProjectUtil.sendJsonResult(false, e.getMessage(), response);
        }

        try {
            // A null parentGuid means a top-level project. It is used only when the project is
            // new.
            String parentProjectGuid = request.getParameter("parentGuid");
            ServiceLocator.projectService().saveProject(userInfo, project, parentProjectGuid);
            return JsonProjectUtil.sendJsonResultWithIsAdmin(true,
                    PTUtility.getStringProvider().getResourceString("savedX", project.getName()),
                    project.isAdmin(userInfo), response);
        } catch (ChangeRuntimeException e) {
            log.debug("Failed to save project", e);
            return JsonProjectUtil.sendJsonResult(false, e.getMessage(), response);
        } catch (Exception e) {
            log.error("Failed to save project.", e);
            return JsonProjectUtil.sendJsonResult(false, e.getMessage(), response);
        }
    }

    /**
     * Reads the keys name, admins, editors, guid, rules and roles. Missing scalar or list keys
     * become null. Missing rules or roles become empty lists, which then fail validation for
     * rules.
     */
    private static Project projectFromJson(JSONObject project) {
        String name = (String) project.get("name");
        List<String> admins = (List<String>) project.get("admins");
        List<String> editors = (List<String>) project.get("editors");
        String guid = (String) project.get("guid");
        List<JSONObject> rules = (List<JSONObject>) project.get("rules");
        List<JSONObject> roles = (List<JSONObject>) project.get("roles");

        return new Project(guid,  name, admins, editors,
                rolesFromJson(roles), rulesFromJson(rules));
    }

    /**
     * Each element looks like {"guid": g, "orRules": [{"name": n, "value": v, "guid": g2}, ...]}.
     * The attributes inside one element form one ProjectOrRule.
     */
    private static List<ProjectOrRule> rulesFromJson(List<JSONObject> orRulesAsJson) {
        if (orRulesAsJson == null) {
            return Generic.arrayList();
        }
        List<ProjectOrRule> orRules = Generic.arrayList(orRulesAsJson.size());
        for (JSONObject orRule : orRulesAsJson) {
            List<JSONObject> ruleAttrJsons = (List<JSONObject>) orRule.get("orRules");
            List<RuleAttribute> ruleAttrs = Generic.arrayList(ruleAttrJsons.size());
            for (JSONObject ruleAttr : ruleAttrJsons) {
                ruleAttrs.add(new RuleAttribute(
                        (String) ruleAttr.get("name"),
                        (String) ruleAttr.get("value"),
                        (String) ruleAttr.get("guid")));
            }
            orRules.add(new ProjectOrRule(ruleAttrs, (String) orRule.get("guid")));
        }
        return orRules;
    }

    /**
     * Each element supplies role, members and guid. members is used as the parsed JSON list.
     */
    private static List<ProjectRole> rolesFromJson(List<JSONObject> rolesAsJson) {
        if (rolesAsJson == null) {
            return Generic.arrayList();
        }
        List<ProjectRole> roles = Generic.arrayList(rolesAsJson.size());
        for (JSONObject role : rolesAsJson) {
            roles.add(new ProjectRole(
                    (String) role.get("role"),
                    (List<String>) role.get("members"),
                    (String) role.get("guid")));
        }
        return roles;
    }
}
