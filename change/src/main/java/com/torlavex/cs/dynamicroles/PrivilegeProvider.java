package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PeriodicThread;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class provides privileges for Users based on there processes and roles.
 * 
 */
@Version("%full_filespec: PrivilegeProvider.java,16:java:W#1 %")
public class PrivilegeProvider
{
    /**
     * Chooses between CM privileges and dynamic project-security privileges based on the
     * project-security setting at each call.
     */
    private static final Logger log = Logger.getLogger(PrivilegeProvider.class);

    /**
     * Provides the user's privileges when project security is disabled.
     */
    private final CmPrivilegeProvider cmPrivilegeProvider;

    /**
     * Provides the user's dynamic privileges when project security is enabled.
     */
    private DynamicPrivilegeProvider dynamicPrivilegeProvider;

    /**
     * 
     * Constructor
     */
    public PrivilegeProvider()
    {
        // The dynamic provider is started only if project security is enabled at construction.
        // Enabling it later leaves the field null until setDynamicPrivilegeProvider is called.
        cmPrivilegeProvider = new CmPrivilegeProvider();

        // initialize ldap config bean if it is not initialize
        LdapDynamicPrivilegesMgr ldapMgr = ServiceLocator.ldapDynamicPrivilegesMgr();

        // ldap manager may be null
        if (ldapMgr != null)
        {
            try
            {
                ldapMgr.initRdsConfigObject();
            }
            catch (Exception e)
            {
                // Only a message is logged, without the exception, and construction continues.
                log.error("Unable create 'Config' object, some project security related funcionalities may not work properly.");
            }
        }

        if (PTUtility.getSystemData().isProjectSecurityEnabled())
        {
            dynamicPrivilegeProvider = DynamicPrivilegeProvider.start();
        }
        else
        {
            dynamicPrivilegeProvider = null;
        }
    }

    /**
     * Creates a provider with the given privilege providers.
     */
    public PrivilegeProvider(DynamicPrivilegeProvider dynPriv, CmPrivilegeProvider adPriv)
    {
        dynamicPrivilegeProvider = dynPriv;
        cmPrivilegeProvider = adPriv;
    }

    /**
     * Gets all the user global privileges. If project security is enabled they
     * come from the dynamic privilege provider using the user's groups,
     * otherwise from the CM privilege provider.
     * 
     * @param userId
     *            Logged on user.
     * @param userGroup
     *            Group for this user.
     * @return List of the user's global privileges.
     */
    public List<String> getAUsersGlobalPrivileges(String userId, String userGroup)
    {
        List<String> globalPrivileges = null;
        if (!PTUtility.getSystemData().isProjectSecurityEnabled())
        {
            globalPrivileges = cmPrivilegeProvider.getAUsersPrivileges(userId, userGroup);
        }
        else
        {
            List<String> userAllGroups = ServiceLocator.ldapUserGroupCache().getAUsersGroups(userId);
            // With security enabled but no dynamic provider, the result is an empty list rather
            // than null.
            globalPrivileges = (dynamicPrivilegeProvider != null) ? dynamicPrivilegeProvider
                    .getAUsersGlobalPrivileges(userId, userAllGroups) : new ArrayList<String>();
        }

        return globalPrivileges;
    }

    /**
     * Gets all the user privileges. If project security is enabled they come
     * from the dynamic privilege provider, limited to those defined in the CR
     * process; otherwise from the CM privilege provider.
     * 
     * @param userId
     *            Logged on user.
     * @param userGroup
     *            Group for this user.
     * @return List of all the user's privileges.
     */
    public List<String> getAllPossiblePrivilegesForAUser(String userId, String userGroup)
    {
        List<String> globalPrivileges = null;
        if (!PTUtility.getSystemData().isProjectSecurityEnabled())
        {
            globalPrivileges = cmPrivilegeProvider.getAUsersPrivileges(userId, userGroup);
        }
        else
        {
            // Refreshes the user's group cache once and marks it done, so later calls use cached
            // groups.
            if (!ProjectsUtils.isGroupCacheUpdatedForUser(userId))
            {
                //update groups if needed
                ServiceLocator.ldapUserGroupCache().updateUserGroupsCache(userId);
                ProjectsUtils.setAsCroupCacheUpdated(userId);
            }
            List<String> userAllGroups = ServiceLocator.ldapUserGroupCache().getAUsersGroups(userId);
            // Like getAUsersGlobalPrivileges, a missing dynamic provider gives an empty list.
            globalPrivileges = (dynamicPrivilegeProvider != null) ? dynamicPrivilegeProvider
                    .getAllPossiblePrivilegesForAUser(userId, userAllGroups) : new ArrayList<String>();
            // remove any privileges from roles that do not exist in the CR
            // process definition
            List<String> validPrivileges = validateUsersPrivileges(globalPrivileges);
            // Result order follows the dynamic provider's list, filtered.
            globalPrivileges = new ArrayList<String>(validPrivileges);
        }
        return globalPrivileges;
    }

    /**
     * This method is used to get user assigned projects.
     * 
     * @param userId
     * @return user assigned projects, empty if project security is disabled
     */
    public List<AssignedProject> getUsersAssignedProjects(String userId)
    {
        // Collections.emptyList is immutable, so callers cannot add to the result when security is
        // disabled.
        List<AssignedProject> assginedProjects = Collections.emptyList();
        if (!PTUtility.getSystemData().isProjectSecurityEnabled())
        {
            // do returns empty assigned projects
        }
        else
        {
            List<String> userGroups = ServiceLocator.ldapUserGroupCache().getAUsersGroups(userId);
            if (dynamicPrivilegeProvider != null)
            {
                assginedProjects = dynamicPrivilegeProvider.getUsersAssignedProjects(userId, userGroups);
            }
        }

        return assginedProjects;
    }

    /**
     * Determines whether a user 'userId' is a CR process administrator.
     * Returns true if the user is the local database admin or has the
     * process admin role among the global privileges.
     * 
     * @param userId
     * @param ldapGroups users groups
     * @return true if user 'userId' is assigned the process admin role,
     * otherwise false.
     */
    public boolean isCrProcessAdmin(String userId, String ldapGroups)
    {
        boolean success = false;
        // The database admin is accepted without any privilege lookup. A null userId throws
        // NullPointerException.
        if (userId.equals(ServiceLocator.getLocalAdminService().getDatabaseAdmin()))
        {
            return true;
        }
        // check if user has the process admin role
        List<String> usersPrivs = getAUsersGlobalPrivileges(userId, ldapGroups);
        // The CM provider may return null. That counts as not an admin.
        if (usersPrivs == null)
        {
            return false;
        }
        success = usersPrivs.contains(PTUtility.getCRProcessSecurity().getProcessAdminRole());

        return success;
    }

    /**
     * Get the CM privilege provider.
     * 
     * @return the CM privilege provider.
     */
    public CmPrivilegeProvider getCmPrivilegeProvider()
    {
        return cmPrivilegeProvider;
    }

    /**
     * Update dynamic privileges OnDemand.
     */
    public void updateDynamicPrivilegeCache()
    {
        if (dynamicPrivilegeProvider != null)
            dynamicPrivilegeProvider.performUpdateOnDemand();

    }

    /**
     * Perform an OnDemandUpdate immediately.
     */
    public void performOnDemandUpdate()
    {
        PeriodicThread.getInstance().performOnDemandUpdate(0);
    }

    /**
     * Sets the dynamic privilege provider.
     */
    public void setDynamicPrivilegeProvider(DynamicPrivilegeProvider dynamicPrivilegeProvider)
    {
        this.dynamicPrivilegeProvider = dynamicPrivilegeProvider;
    }

    /**
     * Get the dynamic privilege provider.
     */
    public DynamicPrivilegeProvider getDynamicPrivilegeProvider()
    {
        return dynamicPrivilegeProvider;
    }

    /**
     * This method used to remove any privileges from roles that do not exist in
     * the CR process definition.
     * 
     * @param roles User's roles to be validated against the CR process.
     * 
     * @return the list of valid roles.
     */
    private List<String> validateUsersPrivileges(List<String> roles)
    {
        // first get all roles associated with current CR process
        ManageRolesHelper privData = new ManageRolesHelper();
        // Only lifecycle privileges are accepted, so admin-configured and Synergy privileges are
        // dropped unless a lifecycle also declares them. The map is rebuilt on every call.
        Map<String, Set<String>> crProcRoles = privData.getPrivilegesForLifecycles();

        List<String> determinedValidRoles = new ArrayList<String>();

        // iterate the user roles and compare with list of the CR process defined
        // roles and circulate out any roles that are not defined in the CR
        // process
        for (String userRole : roles)
        {
            // Keeps input order and duplicates. For example, [a, x, a] with only "a" defined gives
            // [a, a].
            if (crProcRoles.keySet().contains(userRole))
            {
                determinedValidRoles.add(userRole);
            }
        }
        return determinedValidRoles;
    }
}
