/*
 * Saves the full set of global privilege assignments sent by the page. saveRoles checks the token
 * and the process administrator flag. It then hands off to updateGlobalPrivileges, which compares
 * the submission with what LdapDynamicPrivilegesMgr holds and issues one modify, add or delete per
 * changed name. After that it stamps the last update time and, when admin auditing is on, logs the
 * changes grouped as ADD, MODIFY and DELETE. Save failures come back as an error message, while an
 * AjaxException from token activation goes up to the caller.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.audit.AuditConstants;
import com.torlavex.cs.audit.AuditGlobalPrivDetail;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxResponseMessage;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

@Version("%full_filespec: ManageGlobalPrivsAjax.java,1:java:W#1 %")
public class ManageGlobalPrivsAjax
{
    private static final Logger log = Logger.getLogger(ManageGlobalPrivsAjax.class);

    public AjaxResponseMessage saveRoles(String token, List<GlobalRolesAndPrivilegesAssignment> rolesAssignments) throws AjaxException
    {
        UserInfo myInfo = AjaxUtils.activateUser(token);
        AjaxResponseMessage msg;
        if(myInfo.isCrProcessAdmin())
        {
            try
            {
                // Any exception, including the localized ones thrown by updateGlobalPrivileges,
                // becomes an error response carrying its message as is.
                updateGlobalPrivileges(myInfo, rolesAssignments);
            }
            catch (Exception e)
            {
                log.error("Failure while saving global privileges.", e);
                msg = new AjaxResponseMessage(e.getMessage(), true);
                return msg;
            }
            msg = new AjaxResponseMessage(PTUtility.getSystemData().getResourceString("successfullySavedGlobalRolesAndPrivileges"), false);
        }
        else {
            msg = new AjaxResponseMessage(PTUtility.getSystemData().getResourceString("java0599"), true);
        }
        return msg;
    }

    /**
     * Example: current A[x], B[y], C[z] and submitted A[x], B[w], D[v] leave A untouched, modify B
     * to [w], add D and delete C, for a saveCount of 3; submitting B with no privileges would
     * delete B instead.
     */
    private void updateGlobalPrivileges(UserInfo myInfo, List<GlobalRolesAndPrivilegesAssignment> rolesAssignments)
            throws Exception
    {
        LdapDynamicPrivilegesMgr roleMgr = new LdapDynamicPrivilegesMgr();

        List<GlobalRolesAndPrivilegesAssignment> currentGlobalPrivileges;
        try
        {
            currentGlobalPrivileges = roleMgr.getAllUserGlobalPrivileges();
        }
        catch (NamingException e)
        {
            log.error("Unable to get 'global privileges' from RDS.", e);
            throw new Exception(PTUtility.getSystemData().getResourceString("failedGettingCurrentGlobalPrivileges"), e);
        }

        // The nested loop reads the original lists and removes only from these leftover lists.
        // What stays in leftoverRoleAssignments is added later, and what stays in
        // leftoverExistingRoleAssignments is deleted.
        List<GlobalRolesAndPrivilegesAssignment> leftoverRoleAssignments = Generic.arrayList(rolesAssignments);
        List<GlobalRolesAndPrivilegesAssignment> leftoverExistingRoleAssignments = Generic.arrayList(currentGlobalPrivileges);

        // Counts successful writes, so a later failure can report whether some changes were
        // already saved.
        int saveCount = 0;
        // Insertion order fixes the audit groups as ADD, then MODIFY, then DELETE.
        Map<AuditConstants.ActionType, List<AuditGlobalPrivDetail>> auditDetails =
                new LinkedHashMap<AuditConstants.ActionType, List<AuditGlobalPrivDetail>>();

        auditDetails.put(AuditConstants.ActionType.ADD, new ArrayList<AuditGlobalPrivDetail>());
        auditDetails.put(AuditConstants.ActionType.MODIFY, new ArrayList<AuditGlobalPrivDetail>());
        auditDetails.put(AuditConstants.ActionType.DELETE, new ArrayList<AuditGlobalPrivDetail>());
        //find any unchanged or modified global privileges
        for(GlobalRolesAndPrivilegesAssignment currentRole : currentGlobalPrivileges)
        {
            for(GlobalRolesAndPrivilegesAssignment newRole : rolesAssignments)
            {
                // When equals reports the pair as equal, the assignment is unchanged, so neither
                // side is written.
                if(currentRole.equals(newRole))
                {
                    leftoverExistingRoleAssignments.remove(currentRole);
                    leftoverRoleAssignments.remove(newRole);
                    break;
                }
                if(currentRole.getName().equals(newRole.getName()))
                {
                    leftoverRoleAssignments.remove(newRole);
                    // The current assignment stays in leftoverExistingRoleAssignments, so the
                    // delete loop below removes it.
                    if(newRole.getPrivileges().size() == 0)
                    {
                        //No roles, so get rid of the tuple!
                        break;
                    }
                    leftoverExistingRoleAssignments.remove(currentRole);
                    // A modify is needed instead
                    auditDetails.get(AuditConstants.ActionType.MODIFY).add
                            (new AuditGlobalPrivDetail(newRole.getName(),
                                    currentRole.getPrivileges(), newRole.getPrivileges()));
                    try
                    {
                        // The MODIFY audit entry is recorded before this write; if the write
                        // fails, the exception ends the method before any audit is printed.
                        roleMgr.modifyUserGlobalPrivileges(newRole);
                        saveCount++;
                    }
                    catch (NamingException e)
                    {
                        // The message chosen depends on whether earlier writes already went
                        // through; either way the remaining adds, modifies and deletes are
                        // skipped.
                        if (saveCount > 0)
                        {
                            throw new Exception(PTUtility.getSystemData().getResourceString("partialFailSavingGlobalPrivs"), e);
                        }
                        throw new Exception(PTUtility.getSystemData().getResourceString("failedToSaveGlobalPrivs"), e);
                    }
                }
            }
        }

        //add whatever role assignments are left
        for(GlobalRolesAndPrivilegesAssignment currentRole : leftoverRoleAssignments)
        {
            if(currentRole.getPrivileges().size() == 0)
            {
                //No roles, so skip this tuple
                continue; //next currentRole
            }
            try
            {
                roleMgr.addUserGlobalPrivileges(currentRole);
                saveCount++;
            }
            catch (NamingException e)
            {
                if (saveCount > 0)
                {
                    throw new Exception(PTUtility.getSystemData().getResourceString("partialFailSavingGlobalPrivs"), e);
                }
                throw new Exception(PTUtility.getSystemData().getResourceString("failedToSaveGlobalPrivs"), e);

            }
            //no privileges as these are old values
            List<String> oldPrivs = Collections.emptyList();
            // An added assignment is audited with an empty old privilege list.
            auditDetails.get(AuditConstants.ActionType.ADD).add
                    (new AuditGlobalPrivDetail(currentRole.getName(),oldPrivs,currentRole.getPrivileges()));
        }

        //delete all remaining role assignments
        for(GlobalRolesAndPrivilegesAssignment currentRole : leftoverExistingRoleAssignments)
        {
            try
            {
                // Deletion goes by name only, and the audit records empty lists for both old and
                // new.
                roleMgr.deleteUserGlobalPrivileges(currentRole.getName());
                saveCount++;
            }
            catch (NamingException e)
            {
                if (saveCount > 0)
                {
                    throw new Exception(PTUtility.getSystemData().getResourceString("partialFailSavingGlobalPrivs"), e);
                }
                throw new Exception(PTUtility.getSystemData().getResourceString("failedToSaveGlobalPrivs"), e);

            }
            //empty lists as GlobalPrivilegesAssignment is deleted
            List<String> empty = Collections.emptyList();// no privileges
            auditDetails.get(AuditConstants.ActionType.DELETE).add
                    (new AuditGlobalPrivDetail(currentRole.getName(),empty,empty));
        }


        // Reached only when every write succeeded, since any failure throws out of the method
        // first.
        roleMgr.updateLastUpdateTime();
        //Logging the audit
        if (PTUtility.getSystemData().adminAuditEnabled())
        {
            // The audit trail covers this whole save as one GLOBAL_PRIVILEGES operation by the
            // saving user.
            AuditLogger auditLogger = new AuditLogger();
            auditLogger.setUserId(myInfo.getUser());
            auditLogger.setDate(new Date());
            auditLogger.setOperation(AuditConstants.OperationType.GLOBAL_PRIVILEGES);
            auditLogger.setDetails(auditDetails);
            auditLogger.printAuditTrail();
        }
    }


}
