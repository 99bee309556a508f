/*
 * Finds users who hold a CM privilege matching a wildcard pattern, or users who belong to no
 * database, and returns their LDAP profile beans. For a pattern of letters, digits, underscores
 * and asterisks, it collects the users of each matching privilege across the visible databases. If
 * the pattern instead equals the "noPrivilege" resource string, it takes the master user list
 * minus every database user.
 */
package com.torlavex.cs.user;

import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.ldap.ProfileBean;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.naming.NamingException;

public class UserQueryService {

    public static final String SCCS_ID = "@(#) %full_filespec: UserQueryService.java,22:java:W#1 %";

    public List<ProfileBean> getUsersWithCmRole(final String pattern, final List<String> visibleDatabases) throws NamingException {

        Set<String> users = new HashSet<String>();
        // A null pattern becomes "*", which matches every privilege.
        String cmPrivilegePattern = pattern == null ? "*" : pattern.trim();
        // An empty pattern also passes this check, but its regexp then matches only an empty
        // privilege name.
        if (Pattern.matches("[a-zA-Z0-9*_]*", cmPrivilegePattern)) {
            final Vector<String> privileges = PTUtility.getSystemData().GetListBoxEntry("CCM_ROLES").GetValues();
            final List<String> extraPrivileges = new ArrayList<String>();
            extraPrivileges.addAll(PTUtility.getSystemData().getAdminConfiguredPrivileges());
            extraPrivileges.addAll(PTUtility.getSystemData().getSynergyRelatedPrivileges());
            for (final String i : extraPrivileges) {
                if (!privileges.contains(i)) {
                    privileges.add(i);
                }
            }

            // For example, "DEV*" becomes "DEV.*" and matches "DEVELOPER". Pattern.matches needs
            // the whole name to match, so "DEV" alone would not match "DEVELOPER".
            String patternRegexp = cmPrivilegePattern.replace("*", ".*");

            Set<String> uniqueUsers = new HashSet<String>();
            for (String privilege : privileges) {
                if (Pattern.matches(patternRegexp, privilege)) {
                    uniqueUsers.addAll(ServiceLocator.privilegeProvider().getCmPrivilegeProvider().getUsersWithRole(privilege, visibleDatabases));
                }
            }

            if (!uniqueUsers.isEmpty()) {
                // Filtering runs only on a non-empty result, so with no matches users stays empty.
                users = stripNonChangeUsers(uniqueUsers);
            }
        } else if (cmPrivilegePattern.equals(PTUtility.getSystemData().getResourceString("noPrivilege"))) {
            final List masterUserList = TDSService.getMasterUserList(true);
            // Removing every user found in any database leaves only users with no privilege. The
            // TreeSet then sorts them and drops duplicates.
            masterUserList.removeAll(DbUtils.getAllUsersFromAllDatabases());
            users = new TreeSet<String>(masterUserList);
        }

        List<ProfileBean> profiles = Collections.emptyList();
        // An empty user set skips the LDAP lookup and yields an empty list.
        if (users != null && !users.isEmpty()) {
            profiles = LdapCacheService.getLdapUsersProfileBeans(new ArrayList<String>(users));
        }

        return profiles;
    }

    private static Set<String> stripNonChangeUsers(Set<String> unstrippedUsers) throws NamingException {
        Set<String> users = unstrippedUsers;
        // Unknown users are stripped only when OS authentication is unsupported. Otherwise the set
        // is returned unchanged.
        if (! TDSClient.getInstance().getTDSManager().isOperatingSystemAuthenticationSupported()) {
            users = TDSService.stripUnknownUsers(new ArrayList(unstrippedUsers));
        }

        return users;
    }
}
