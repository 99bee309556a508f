package com.torlavex.cs.dynamicroles;

import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.user.DisplayName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * The users and groups that project security names: the members of every project role, the
 * project admins and editors, and the holders of global roles and privileges. The list is read
 * from the directory when first asked for and again on each updateUsersCache().
 */
public class ProjectSecurityUsers
{
    private static final Logger log = Logger.getLogger(ProjectSecurityUsers.class);

    private static final Object lock = new Object();
    private static List<String> potentialUsers;

    private ProjectSecurityUsers()
    {
    }

    /** The user and group names, sorted, each once. */
    public static List<String> getAllPotentialUsers()
    {
        synchronized (lock)
        {
            if (potentialUsers == null)
                updateUsersCache();
            return potentialUsers;
        }
    }

    /** Reads the names again from the directory. On a directory failure the old list stays. */
    public static void updateUsersCache()
    {
        synchronized (lock)
        {
            try
            {
                potentialUsers = Collections.unmodifiableList(new ArrayList<String>(readUsers()));
            }
            catch (NamingException e)
            {
                log.error("Could not read the project security users: " + e.getMessage(), e);
                if (potentialUsers == null)
                    potentialUsers = Collections.emptyList();
            }
        }
    }

    /**
     * The potential users whose name matches the wildcard pattern ('*' any text, '?' one
     * character; case is ignored). The pattern is matched against the display name when the
     * search type is "displayName", else against the user or group name.
     */
    public static List<DisplayName> searchUsers(String name, String type)
    {
        Pattern pattern = Pattern.compile(ProjectsUtils.wildcardToRegex(name.toLowerCase()));
        boolean byDisplayName = "displayName".equalsIgnoreCase(type);
        List<DisplayName> result = new ArrayList<DisplayName>();
        for (String user : getAllPotentialUsers())
        {
            String displayName = LdapCacheService.getUserDisplayName(user);
            String candidate = byDisplayName ? displayName : user;
            if (candidate != null && pattern.matcher(candidate.toLowerCase()).matches())
            {
                DisplayName one = new DisplayName(displayName, user);
                one.setAPotentialUser(true);
                result.add(one);
            }
        }
        Collections.sort(result);
        return result;
    }

    private static Set<String> readUsers() throws NamingException
    {
        LdapDynamicPrivilegesMgr mgr = new LdapDynamicPrivilegesMgr();
        Set<String> users = new TreeSet<String>();
        for (Project project : mgr.getAllProjects(false))
        {
            addProjectUsers(project, users);
            if (project.getChildren() != null)
            {
                for (Project child : project.getChildren())
                    addProjectUsers(child, users);
            }
        }
        for (GlobalRolesAndPrivilegesAssignment assignment : mgr.getAllUserGlobalPrivileges())
            addAll(users, Collections.singletonList(assignment.getName()));
        return users;
    }

    private static void addProjectUsers(Project project, Set<String> users)
    {
        addAll(users, project.getAdmins());
        addAll(users, project.getEditors());
        if (project.getRoles() != null)
        {
            for (ProjectRole role : project.getRoles())
                addAll(users, role.getMembers());
        }
    }

    private static void addAll(Set<String> users, List<String> names)
    {
        if (names == null)
            return;
        for (String name : names)
        {
            if (name != null && name.trim().length() > 0)
                users.add(name.trim());
        }
    }
}
