/*
 * Saves the project security configuration page and rebuilds the data it shows. A status change is
 * stored and, when admin audit is enabled, audited as activation or deactivation. The CR database
 * list is replaced and its differences audited, except on the central server or when the field is
 * null. A save failure becomes an error message instead of an exception. In every case the saved
 * CR databases and the remaining available ones are then reloaded, sorted and put on the request
 * before forwarding to "success".
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.actions.TokenBasedAction;
import com.torlavex.cs.api.User;
import com.torlavex.cs.audit.AuditConstants.ActionType;
import com.torlavex.cs.audit.AuditConstants.OperationType;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.wslet.PTAdmin;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * For handling Project Security Configure page actions(Save button).
 * Also perpares list of databases registered in RDS and Available list
 */

@Version("%full_filespec: ModifyProjectsConfigAction.java,8:java:W#1 %")
public class ModifyProjectsConfigAction extends TokenBasedAction
{
    private static final Logger log = Logger.getLogger(ModifyProjectsConfigAction.class);

    @SuppressWarnings("unchecked")
    @Override
    public ActionForward executeForUser(UserInfo user, ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String message = null;
        boolean isError = false;

        DynaActionForm da = (DynaActionForm) form;
        //To check wether any changes happened
        String originalStatusValue = da.getString("origStatusValue");
        String currentStatusValue = da.getString("currentStatusValue");
        String strCrDatabases = da.getString("crDbList");
        try
        {
            // The status is only written and audited when the posted value differs from the
            // original one.
            if (!originalStatusValue.equals(currentStatusValue))
            {
                ProjectsUtils.updateProjectSecurityStatus(currentStatusValue);
                //write this to admin audit trail
                boolean activated = Boolean.valueOf(currentStatusValue);
                 
                Map<ActionType, String> auditDetails = new HashMap<ActionType, String>();
                if (PTUtility.getSystemData().adminAuditEnabled())
                {
                    // activated is true only when currentStatusValue equals "true" ignoring case,
                    // so any other value is recorded with the deactivated message.
                    auditDetails.put(ActionType.MODIFY, activated ? PTUtility.getSystemData().getResourceString(
                            "activatedProjectSecrity") : PTUtility.getSystemData().getResourceString(
                            "dectivatedProjectSecrity"));
                    updateAuditLog(user, auditDetails);
                }

            }
            // A null field or a central server leaves the CR database list untouched.
            if (strCrDatabases == null || ServiceLocator.getServerTypeService().isCentralServer())
            {
                //do not update CR DB's on the central server
            }
            else
            {
                // Blank or whitespace-only input is replaced by the resource default before the
                // list is updated.
                if (strCrDatabases.trim().length() == 0)
                { // default value set the value as cr
                    strCrDatabases = PTUtility.getSystemData().getResourceString("crDatabaseOptionInfo");
                }
                // The list is captured before the update so the audit can diff old against new.
                List<DatabaseEntry> prevCrDatabases = ProjectsUtils.getCrDatabases();
                // The audit entry is written only when updateCrDatabaseList returns true.
                if (ProjectsUtils.updateCrDatabaseList(strCrDatabases))
                {
                    updateAdminAuditLogForCrDbs(user, prevCrDatabases);
                }
            }
            message = PTUtility.getSystemData().getResourceString("configSettingSaved");
            isError = false;
        }
        catch (Exception e)
        {
            // The exception is logged without its stack trace and not rethrown. The status update
            // may already have been stored when a later step fails.
            log.info("Failed to save the Project Security configuration settings.");
            message = PTUtility.getSystemData().getResourceString("configSettingSaveError");
            isError = true;
        }
        request.setAttribute("message", message);
        request.setAttribute("isError", isError);
        //get the previously saved values and display 
        List<DatabaseEntry> crDBList = ProjectsUtils.getCrDatabases();
        // Both lists are read back after the save, so the page shows what is stored, whether or
        // not saving succeeded.
        Collections.sort(crDBList, PTAdmin.getDatabaseEntryComparator());
        List<DatabaseEntry> availableDBList = ProjectsUtils.getAvailableDatabases(crDBList);
        Collections.sort(availableDBList, PTAdmin.getDatabaseEntryComparator());
        request.setAttribute("isProjectSecurityEnabled", PTUtility.getSystemData().isProjectSecurityEnabled());
        request.setAttribute("isCentralServer", ServiceLocator.getServerTypeService().isCentralServer());
        request.setAttribute("alreadyCrDatabases", crDBList);
        request.setAttribute("avalableDatabases", availableDBList);
        // "availableDBList" holds a map built from the sorted list, while "avalableDatabases"
        // holds the list itself.
        request.setAttribute("availableDBList", ProjectsUtils.getAvailableDatabasesHashMap(availableDBList));
        request.setAttribute("user", new User(user));
        return mapping.findForward("success");
    }

    /**
     * Updates the admin audit trail with the list of CR databases added and removed
     * @param user
     * @param prevDatabases list of CR databases prior to adding anything newly
     */
    private void updateAdminAuditLogForCrDbs(UserInfo user, List<DatabaseEntry> prevDatabases)
    {
        // The list is re-read after the update, and the diffs below use List.contains, so they
        // depend on DatabaseEntry.equals.
        List<DatabaseEntry> currentDatabases = ProjectsUtils.getCrDatabases();
        String deletedElements = "";
        String addedElements = "";

        for (DatabaseEntry entry : prevDatabases)
        { //loop to get the deleted elements

            if (!currentDatabases.contains(entry))
            {
                // Labels are joined with a trailing space. For example, previous [A, B] and
                // current [B, C] give deleted "A " and added "C ".
                deletedElements += entry.getLabel() + " ";
            }
        }

        for (DatabaseEntry entry : currentDatabases)
        {//loop to get the newly added elements 

            if (!prevDatabases.contains(entry))
            { //new element

                addedElements += entry.getLabel() + " ";
            }
        }

        Map<ActionType, String> auditDetails = new HashMap<ActionType, String>();
        StringBuilder message = new StringBuilder();
        // When nothing was added or removed, no audit entry is written. Otherwise the added line
        // comes before the removed line.
        if (!deletedElements.equals("") || !addedElements.equals(""))
        {
            message.append(PTUtility.getSystemData().getResourceString("modifiedCrdatabases"));
            if (!addedElements.equals(""))
            {
                message.append(PTUtility.Line_Separator).append(
                        PTUtility.getSystemData().getResourceString("addedCrDatabases", addedElements));
            }
            if (!deletedElements.equals(""))
            {
                message.append(PTUtility.Line_Separator).append(
                        PTUtility.getSystemData().getResourceString("removedCrdatabases", deletedElements));
            }

            auditDetails.put(ActionType.MODIFY, message.toString());
            updateAuditLog(user, auditDetails);
        }
    }

    /**
     * Writes the given details to the admin audit trail.
     * 
     * @param user
     * @param auditDetailsObject
     */
    private void updateAuditLog(UserInfo user, Map<ActionType, String> auditDetailsObject)
    {

        // Each call writes one separate entry under the project security operation type, stamped
        // with the current time.
        AuditLogger logger = new AuditLogger();
        logger.setUserId(user.getUser());
        logger.setDate(new Date());
        logger.setOperation(OperationType.PROJECT_SECURITY_CONF);
        logger.setDetails(auditDetailsObject);
        logger.printAuditTrail();

    }
}
