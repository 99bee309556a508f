/*
 * Static helpers that write small success/message JSON objects straight to a servlet response, and
 * that turn a project tree into nested JSON. Each project becomes an object with name, guid and a
 * children array built by recursion, and the top-level list is wrapped with identifier and label
 * keys naming the guid and name fields.
 */
package com.torlavex.cs.dynamicroles;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;

import java.io.IOException;
import java.util.List;

import javax.naming.NamingException;
import javax.servlet.ServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * This class contains logic that is used to translate project data to json formatted data.
 */
@Version("%full_filespec: JsonProjectUtil.java,3:java:W#1 %")
class JsonProjectUtil {
    
    /**
     * Writes {"success": result, "message": message} to the response writer; the null return tells
     * Struts that the response is already complete and no forward is needed.
     */
    static ActionForward sendJsonResult(boolean result, String message, ServletResponse response) throws IOException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("success", result);
        jsonObject.put("message", message);
        
        jsonObject.serialize(response.getWriter());
        return null;
    }
    
    static ActionForward sendJsonResultWithIsAdmin(boolean result, String message, boolean isAdmin, ServletResponse response) throws IOException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("success", result);
        jsonObject.put("message", message);
        jsonObject.put("isAdmin", isAdmin);
        
        jsonObject.serialize(response.getWriter());
        return null;
    }
    
    @SuppressWarnings("unchecked")
    static JSONObject projectsAsJson(List<Project> projects) throws IOException, NamingException {
        JSONArray projectsJson = new JSONArray();
        
        for (Project project : projects) {
            JSONObject jsonObj = getAProjectWithChildren(project);
            projectsJson.add(jsonObj);
        }

        JSONObject identifierJsonObj = new JSONObject();
        identifierJsonObj.put("identifier", "guid");
        identifierJsonObj.put("label", "name");
        identifierJsonObj.put("items", projectsJson);
        
        return identifierJsonObj;
    }
    
    @SuppressWarnings("unchecked")
    private static JSONObject getAProjectWithChildren(Project project) {
        JSONObject projectJson = new JSONObject();
        projectJson.put("name", project.getName());
        projectJson.put("guid", project.getGuid());
        
        JSONArray projectChildren = new JSONArray();
        for (Project child : project.getChildren()) {
            JSONObject jsonObj = getAProjectWithChildren(child);
            projectChildren.add(jsonObj);
        }
        
        projectJson.put("children", projectChildren);
        
        return projectJson;
    }

}
