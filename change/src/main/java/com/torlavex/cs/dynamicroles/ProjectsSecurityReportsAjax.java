/*
 * Ajax entry points for the project security reports. Each public method first activates the
 * caller's session through AjaxUtils.activateUser and then delegates to private helpers or
 * ProjectSecurityUsers. Projects are read from LDAP with a new LdapDynamicPrivilegesMgr on each
 * call, flattened one level and sorted without regard to case.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import javax.naming.NamingException;

@Version("%full_filespec: ProjectsSecurityReportsAjax.java,5:java:W#1 %")
public class ProjectsSecurityReportsAjax
{
    public List<Project> getAllProjects(String sessionId) throws AjaxException
    {
        AjaxUtils.activateUser(sessionId);
        return allProjects();
    }

    /** The work of getAllProjects after the licence check: every project and sub-project, by name. */
    private List<Project> allProjects() throws AjaxException
    {
        // Each top-level project is followed by its direct children. Deeper descendants are not
        // walked here.
        List<Project> allProjects = new ArrayList<Project>();
        LdapDynamicPrivilegesMgr ldapMgr = new LdapDynamicPrivilegesMgr();
        try
        {
            List<Project> projects = ldapMgr.getAllProjects(false);
            for (Project project : projects)
            {
                allProjects.add(project);
                if (project.getChildren() != null)
                    allProjects.addAll(project.getChildren());
            }
        }
        catch (NamingException e) 
        {
            // Only the LDAP message text is kept in the AjaxException.
            throw new AjaxException(e.getMessage());
        }
        // Case-insensitive String comparison, unlike the collator in ProjectService, so names
        // differing only in accents are not treated as equal here.
        Collections.sort(allProjects, new Comparator<Project>(){
            public int compare(Project p1, Project p2)
            { 
                return p1.getName().compareToIgnoreCase(p2.getName());
            }
            });
        return allProjects;
    }

    public List<Project> queryProjects(String sessionId, String name)
    throws AjaxException
    {
        AjaxUtils.activateUser(sessionId);
        return projectsNamed(name);
    }

    /** The work of queryProjects after the licence check: the projects whose name matches the wildcard name. */
    private List<Project> projectsNamed(String name) throws AjaxException
    {
        List<Project> allProjects = allProjects();
        List<Project> result = new ArrayList<Project>();
        // The pattern and the project names are both lowercased, so "pro?" matches "Proj". A lone
        // "*" skips the regex and returns every project.
        name = name.toLowerCase();
        if ("*".equals(name))
        {
            result.addAll(allProjects);
        }
        else
        {
            for (Project p : allProjects)
            {
                // The pattern is rebuilt for every project. It must match the whole name, because
                // wildcardToRegex anchors it at both ends.
                if (Pattern.matches(ProjectsUtils.wildcardToRegex(name), p.getName().toLowerCase()))
                    result.add(p);
            }
        }
        return result;
    }
    
    public List<DisplayName> queryProjectSecuityUsers(String sessionId, String searchname, String searchtype) throws AjaxException
    {
    	AjaxUtils.activateUser(sessionId);
        return ProjectSecurityUsers.searchUsers(searchname, searchtype);
    }
}
