package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.audit.AuditConstants.ActionType;
import com.torlavex.cs.audit.AuditConstants.OperationType;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.audit.AuditRoleDetail;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.Lifecycle;
import com.torlavex.cs.lifecycle.StateDefinition;
import com.torlavex.cs.lifecycle.Transition;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Holds no state but the logger. Every method re-reads the current process and system data, so
 * results reflect the configuration at call time.
 */
@Version("%full_filespec: ManageRolesHelper.java,9:java:W#1 %")
class ManageRolesHelper
{
    private Logger log = Logger.getLogger(ManageRolesHelper.class);
    /**
     * Returns list of all roles.
     */
    List<Role> getAllRoles() throws NamingException
    {
        return new LdapDynamicPrivilegesMgr().getRoles();
    }
    /**
     * Returns list with names of lifecycles for the current process.
     * Lifecycle names will be in alphabetical order.
     * 
     * @return The <code>List</code> with lifecycle names in alphabetic order
     */
    List<String> getLifecycleNames()
    {
        CrProcess process = ServiceLocator.processService().getProcess();
        List<Lifecycle> lifecycles = process.getLifecycles();
        List<String> lifecycleNames = new ArrayList<String>();
        for (Lifecycle lc : lifecycles)
        {
            lifecycleNames.add(lc.getName());
        }
        // Collator orders by locale rules rather than String.compareTo, so case and accent
        // variants sort next to each other.
        Collections.sort(lifecycleNames, Collator.getInstance());
        return lifecycleNames;
    }

    /**
     * Returns a <code>Map</code> with privileges for lifecycles of the current process. It will not contain
     * the admin configured or Synergy related privileges.
     * Will not contain dummy '*' values privileges.
     * 
     * 
     * @return The <code>Map</code> with privileges for lifecycles
     */
    Map<String, Set<String>> getPrivilegesForLifecycles()
    {
        CrProcess process = ServiceLocator.processService().getProcess();

        List<Lifecycle> lifecycles = process.getLifecycles();
        Map<String, Set<String>> sortedPrivileges = new TreeMap<String, Set<String>>();
        // The process-wide admin privilege is recorded with an empty-string source, so its set of
        // lifecycle names contains "".
        addPrivilege(sortedPrivileges, process.getAdminPrivilege(), "");
        for (Lifecycle lc : lifecycles)
        {
            addPrivilege(sortedPrivileges, lc.getAdminPrivilege(), lc.getName());
            for (StateDefinition sd : lc.getStateDefs())
            {
                for (String privilege : sd.getAllSecurityPrivileges())
                {
                    addPrivilege(sortedPrivileges, privilege, lc.getName());
                }
            }
            for (Transition t : lc.getTransitions())
            {
                for (String privilege : t.getAllSecurityPrivileges())
                {
                    addPrivilege(sortedPrivileges, privilege, lc.getName());
                }
            }
        }

        // sort the Map by key (privileges)
        List<String> keyList = new ArrayList<String>(sortedPrivileges.keySet());
        // The TreeMap is ordered by String.compareTo. Re-sorting the keys with the Collator and
        // copying into a LinkedHashMap gives callers locale order instead.
        Collections.sort(keyList, Collator.getInstance());
        Map<String, Set<String>> result = new LinkedHashMap<String, Set<String>>();
        for (Iterator<String> iterator = keyList.iterator(); iterator.hasNext();)
        {
            String privilege = iterator.next();
            result.put(privilege, sortedPrivileges.get(privilege));
        }
        return result;
    }

    /**
     * Returns a {@link Map} with lifecycle privileges from {@link #getPrivilegesForLifecycles()},
     * and the admin configured and Synergy related privileges merged together.
     * 
     * @return The resulting <code>Map</code>
     * @see #getPrivilegesForLifecycles()
     */
    Map<String, Set<String>> getPrivilegesForLifecyclesAndSpecial()
    {
        // The returned map is a LinkedHashMap, so keys added below go to the end. The map is
        // sorted again afterwards.
        Map<String, Set<String>> lifecyclePrivileges = getPrivilegesForLifecycles();

        //Add the Administer security/configure global privileges group
        for (String privilege : PTUtility.getSystemData().getAdminConfiguredPrivileges())
        {
            // The localized group name stands in as the source, so these privileges appear under a
            // pseudo-lifecycle in the result.
            addPrivilege(lifecyclePrivileges, privilege, PTUtility.getSystemData()
                    .getResourceString("adminPrivilegeGroupName"));
        }

        //Add the Synergy/CR integration privileges group
        for (String privilege : PTUtility.getSystemData().getSynergyRelatedPrivileges())
        {
            addPrivilege(lifecyclePrivileges, privilege, PTUtility.getSystemData()
                    .getResourceString("synergyPrivilegeGroupName"));
        }

        // sort the Map by key (privileges)
        List<String> keyList = new ArrayList<String>(lifecyclePrivileges.keySet());
        Collections.sort(keyList, Collator.getInstance());
        Map<String, Set<String>> result = new LinkedHashMap<String, Set<String>>();
        for (Iterator<String> iterator = keyList.iterator(); iterator.hasNext();)
        {
            String privilege = iterator.next();
            result.put(privilege, lifecyclePrivileges.get(privilege));
        }

        return result;
    }

    /**
     * Returns a {@link List} with all privileges, lifecycle-related as well as the
     * admin configured and Synergy related ones.
     * 
     * @return The <code>List</code> with privileges
     * @see #getPrivilegesForLifecycles()
     */
    List<String> getAllPossiblePrivileges()
    {
        Map<String, Set<String>> lifecyclePrivileges = getPrivilegesForLifecycles();
        // The set collapses a privilege that is both lifecycle-defined and admin or Synergy
        // related into one entry.
        Set<String> privileges = new HashSet<String>(lifecyclePrivileges.keySet());

        privileges.addAll(PTUtility.getSystemData().getAdminConfiguredPrivileges());
        
        privileges.addAll(PTUtility.getSystemData().getSynergyRelatedPrivileges());

        ArrayList<String> result = Generic.arrayList(privileges);
        Collections.sort(result, Collator.getInstance());
        return result;
    }

    /**
     * Maps each privilege to the sorted set of sources naming it. For example, "p" from lifecycle
     * "B" then "A" gives p -> {A, B}, and a repeated source is stored once. "*" is never added,
     * and a null privilege throws NullPointerException.
     */
    private void addPrivilege(Map<String, Set<String>> sortedPrivileges, String privilege, String source)
    {
        if (privilege.equals("*"))
        {
            // it is a dummy in metadata, not a real privilege
            return;
        }
        if (sortedPrivileges.containsKey(privilege))
        {
            sortedPrivileges.get(privilege).add(source);
        }
        else
        {
            Set<String> set = new TreeSet<String>();
            set.add(source);
            sortedPrivileges.put(privilege, set);
        }
    }

    /**
     * Updates roles with given roles.
     * 
     * @param newroles Contains roles list.
     * @param user The information about the current user, used for auditing.
     * @throws Exception If the roles cannot be updated.
     */

    @SuppressWarnings("unchecked")
    void updateRoles(UserInfo user, List<Role> newroles) throws Exception
    {
        // Diffs the stored roles against newroles. Equal roles are left alone, roles with the same
        // name are modified, unmatched new roles are added and unmatched stored roles are deleted,
        // in that order. Any LDAP failure aborts the rest, and then neither the update time nor
        // the audit trail is written.
        LdapDynamicPrivilegesMgr ldapDPMgr = new LdapDynamicPrivilegesMgr();
        //fetch list of existing roles from RDS
        List<Role> currentRoles;
        try
        {
            currentRoles = ldapDPMgr.getRoles();
        }
        catch (NamingException e)
        {
            log.error("Unable to get 'roles' from RDS.", e);
            throw new Exception(PTUtility.getSystemData().getResourceString("failedGettingCurrentroles"), e);
        }

        //list of roles to be deleted
        List<Role> roleToDelete = new ArrayList<Role>(currentRoles);
        //list of roles to be added
        List<Role> roleToAdd = new ArrayList<Role>(newroles);

        // Set after the first successful LDAP write, so a later failure reports a partial save
        // rather than a plain failure.
        boolean saved = false;
       
        //Prepare auditing data structure
        Map<ActionType, List<AuditRoleDetail>> auditDetails = new LinkedHashMap<ActionType, List<AuditRoleDetail>>();
        auditDetails.put(ActionType.ADD, new ArrayList<AuditRoleDetail>());
        auditDetails.put(ActionType.MODIFY, new ArrayList<AuditRoleDetail>());
        auditDetails.put(ActionType.DELETE, new ArrayList<AuditRoleDetail>());

        for (Role currRole : currentRoles)
        {
            for (Role newRole : newroles)
            {
                // The equality check runs before the name check, so an identical role is never
                // sent as a modification.
                if (currRole.equals(newRole))
                {
                    // both were equal, nothing to do, simply discard them from
                    // the rolesToXxx lists
                    roleToDelete.remove(currRole);
                    // List.remove(Object) drops the first element that is equal, using
                    // Role.equals.
                    roleToAdd.remove(newRole);
                    break;
                }

                // check if name is the same, to meaning that the role object must be modified
                // from current
                if (currRole.getName().equals(newRole.getName()))
                {
                    // names are the same, set it to modify, not from scratch insert/delete
                    roleToDelete.remove(currRole);
                    roleToAdd.remove(newRole);

                    auditDetails.get(ActionType.MODIFY).add(new AuditRoleDetail(newRole
                            .getName(), currRole.getPrivileges(), newRole.getPrivileges()));
                    try
                    {
                        // The MODIFY audit entry is added before this call. If the call throws,
                        // the whole map is discarded with the exception.
                        ldapDPMgr.modifyRole(newRole);//modify the role
                        saved = true;
                    }
                    catch (NamingException e)
                    {
                        if (saved)
                        {
                            throw new Exception(PTUtility.getSystemData().getResourceString(
                                    "partialFailSavingRoles"), e);
                        }
                        throw new Exception(PTUtility.getSystemData().getResourceString("failedToSaveRoles"), e);
                    }
                }
            }
        }

        // Holds only the new roles whose names matched no stored role.
        for (Role newRole : roleToAdd)//those which are not part of old list add them
        {
            try
            {
                ldapDPMgr.addRole(newRole);
                saved = true;
            }
            catch (NamingException e)
            {
                if (saved)
                {
                    throw new Exception(PTUtility.getSystemData().getResourceString("partialFailSavingRoles"), e);
                }
                throw new Exception(PTUtility.getSystemData().getResourceString("failedToSaveRoles"), e);
            }
            auditDetails.get(ActionType.ADD).add(new AuditRoleDetail(newRole.getName(),
                    Collections.<String> emptyList(), newRole.getPrivileges()));
        }

        for (Role currRole : roleToDelete)//those which are not in new list but exists in current list use delete them
        {
            try
            {
                ldapDPMgr.deleteRole(currRole);
                saved = true;
            }
            catch (NamingException e)
            {
                if (saved)
                {
                    throw new Exception(PTUtility.getSystemData().getResourceString("partialFailSavingRoles"), e);
                }
                throw new Exception(PTUtility.getSystemData().getResourceString("failedToSaveRoles"), e);
            }
            auditDetails.get(ActionType.DELETE).add(new AuditRoleDetail(currRole.getName(),
                    Collections.<String> emptyList(), Collections.<String> emptyList()));
        }
        // Reached only when every write succeeded, and also when nothing changed.
        ldapDPMgr.updateLastUpdateTime();
        // write into the admin audit trail
        if(PTUtility.getSystemData().adminAuditEnabled()){
        	AuditLogger logger = new AuditLogger();
        	logger.setUserId(user.getUser());
        	logger.setDate(new Date());
        	logger.setOperation(OperationType.ROLES);
        	logger.setDetails(auditDetails);
        	logger.printAuditTrail();
        }
    }
}
