/*
 * Creates, saves and deletes projects held in LDAP through one LdapDynamicPrivilegesMgr, and
 * returns them sorted by name. saveProject validates a project and then picks a path: a name clash
 * with another GUID fails, and a project found by name or by GUID is modified, else it is added
 * under the given parent. Each successful add, modify or delete calls flushCache and, when admin
 * audit is on, writes an audit message built by updateAuditLog. Admins may change or delete a
 * project. Editors may change only what cloneWithEditorOkProperties keeps. LDAP NamingExceptions
 * come out as ChangeRuntimeException.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.audit.AuditConstants;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Allows creation, modification, deletion of projects. Does minimal validation
 * to save only valid projects, but does not check the full validity of rules
 * (for example whether they overlap or conflict.)
 */
@Version("%full_filespec: ProjectService.java,15:java:W#1 %")
public class ProjectService {

    private static final Logger log = Logger.getLogger(ProjectService.class);

    private final LdapDynamicPrivilegesMgr ldapPrivManager;
    /**
     * Shared by every instance and used only to order projects by name in getAllProjects.
     */
    private static final Collator collator = Collator.getInstance();

    static {
        // At PRIMARY strength, names that differ only in case or accents compare equal, so "alpha"
        // and "Alpha" sort side by side in either order.
        collator.setStrength(Collator.PRIMARY);
    }

    public ProjectService(LdapDynamicPrivilegesMgr ldapPrivManager) {
        this.ldapPrivManager = ldapPrivManager;
    }

    /**
     * @param userInfo  A user
     * @return <tt>true</tt> if that user is the administrator or an editor
     * for any project in the system
     */
    public boolean isEditorOrAdminForAnyProject(UserInfo userInfo) {
        // Loads every project from LDAP on each call and stops at the first one where isEditor is
        // true for the user.
        for (Project project : getAllProjects(false)) {
            if (project.isEditor(userInfo)) {
                return true;
            }
        }
        return false;
    }

    /** @return A new project with a unique name. Does not create that project in LDAP.
     * @param loggedInUser identifies the current user */
    public Project newUnsavedProject(UserInfo loggedInUser) {
        // Tries the plain untitledProject text first, then the untitledProjectX text filled with
        // 2, 3 and so on, until doesProjectExist reports a free name. Each attempt is one LDAP
        // check.
        String projectName = string("untitledProject");
        for (int i=2; ldapPrivManager.doesProjectExist(projectName); ++i) {
            projectName = string("untitledProjectX", String.valueOf(i));
        }
        // The GUID is random and the current user is the only admin. The project has no editors,
        // roles or rules, so it fails validateProject's rule check until rules are added.
        Project project = new Project(
                /* projectGuid  */ UUID.randomUUID().toString(),
                /* projectName  */ projectName,
                /* admins       */ Collections.singletonList(loggedInUser.getUser()),
                /* editors      */ Collections.<String>emptyList(),
                /* roles        */ Collections.<ProjectRole>emptyList(),
                /* rules        */ Collections.<ProjectOrRule>emptyList());
        return project;
    }

    /**
     * Returns quietly, with no audit entry, when no project has that GUID. Only a project admin
     * may delete.
     */
    void deleteProjectByGuid(UserInfo userInfo, String projectGuid) {
    	Project project = null;
        try {
            project = ldapPrivManager.getProject(projectGuid);
            if (project == null) return;
            if (!canDeleteProject(userInfo, project)) {
                throw new ChangeRuntimeException(string("noPrivsToDeleteX", project.getName()));
            }

            ldapPrivManager.deleteProject(project);
            flushCache();
        } catch (NamingException e) {
            throw new ChangeRuntimeException(string("projectDeleteFailedDueToX", e.getMessage()));
        }
        
        // The audit write sits after the try block, so it runs only when the delete succeeded,
        // because any failure has already thrown.
        if(PTUtility.getSystemData().adminAuditEnabled()){
       		updateAuditLog(userInfo, project, AuditConstants.ActionType.DELETE, null);
	   	}
    }

    /**
     * Records a new last-update time through the manager. Every successful add, modify and delete
     * in this class calls it.
     */
    private void flushCache() {
        ldapPrivManager.updateLastUpdateTime();
    }

    /** Sorted by name */
    List<Project> getAllProjects(boolean isInHierarchyOrder) {
        List<Project> projects;
        try {
            // Any NamingException is wrapped unchanged, without a localized message.
            projects = ldapPrivManager.getAllProjects(isInHierarchyOrder);
        } catch (NamingException e) {
            throw new ChangeRuntimeException(e);
        }

        // Sorts the list returned by the manager in place, with the PRIMARY-strength collator.
        Collections.sort(projects, new Comparator<Project>() {
            public int compare(Project p1, Project p2) {
                return collator.compare(p1.getName(), p2.getName());
            }});
        return projects;
    }

    List<Project> getProjectWithAncestors(String projectDn) {
        try {
            return ldapPrivManager.getProjectWithAncestors(projectDn);
        } catch (NamingException e) {
            throw new ChangeRuntimeException(e);
        }
    }

    /**
     * Looks up a localized resource text by key and fills it with the given arguments.
     */
    private static String string(String key, String... args) {
        return PTUtility.getStringProvider().getResourceString(key, args);
    }

    // Save methods -----------------------------------------------

    /**
     * Saves this project to the database, throwing an exception if
     * the name is already taken by a different project.
     */
    public void saveProject(UserInfo userInfo, Project project, String parentProjectGuid) {
        // Validation runs before any LDAP lookup, so an invalid project fails even when its name
        // clashes.
        validateProject(project);

        try {
            // The name lookup comes first. A project with this name and another GUID is a
            // conflict. One with the same GUID is modified, and parentProjectGuid is not used.
            Project existingProject = ldapPrivManager.getProjectByName(project.getName());
            if (existingProject != null) {
            	if(!project.getGuid().equals(existingProject.getGuid())){
                    throw new ChangeRuntimeException(string("conflictingProjectNameX", project.getName()));
            	}
                saveExistingProject(userInfo, existingProject, project);
                return;
            }
            // No project has this name, so a match by GUID means the project is being renamed.
            // Only when neither lookup finds a project is it added under parentProjectGuid.
            existingProject = ldapPrivManager.getProject(project.getGuid());
            if (existingProject != null) {
                saveExistingProject(userInfo, existingProject, project);
            } else {
                saveNewProject(userInfo, project, parentProjectGuid);
            }
        } catch (NamingException e) {
            throw new ChangeRuntimeException(e);
        }
    }
    
    private void saveExistingProject(UserInfo userInfo, Project existingProject, Project project){
        try {
        	// Admins save the incoming project as given. Editors who are not admins have their
        	// changes passed through cloneWithEditorOkProperties on the stored project. Anyone
        	// else is refused before LDAP is touched.
        	if (!existingProject.isAdmin(userInfo)) {
            	if (!existingProject.isEditor(userInfo)) {
            		throw new ChangeRuntimeException(string("noPrivsToModifyX", existingProject.getName()));
            	}
            	project = existingProject.cloneWithEditorOkProperties(project);
            }
            ldapPrivManager.modifyProject(project);
            flushCache();
            log.debug("Saved existing project " + project);
        } catch (NamingException e) {
            throw new ChangeRuntimeException(string("projectXSaveFailedDueToX",
                    existingProject.getName(), e.getMessage()));
        }
        if(PTUtility.getSystemData().adminAuditEnabled()){
        	// The parent GUID comes from the saved project, so for a sub-project the audit message
        	// leaves out the rules and roles listing.
        	updateAuditLog(userInfo, project, AuditConstants.ActionType.MODIFY, project.getParentProjectGuid());
        }
    }

    /**
     * Only admins may delete. Being an editor is not enough.
     */
    private boolean canDeleteProject(UserInfo userInfo, Project project) {
        return project.isAdmin(userInfo);
    }

    private void saveNewProject(UserInfo userInfo, Project project, String parentProjectGuid) {
        try {
            ldapPrivManager.addProject(project, parentProjectGuid);
            flushCache();
            // Whether parentProjectGuid is null decides between the project and sub-project
            // wording of the debug line.
            String log_msg = parentProjectGuid == null ? "Saved new project " + project : "Saved new subproject " + project + " with parent " + parentProjectGuid;
            log.debug(log_msg);
        } catch (NamingException e) {
            throw new ChangeRuntimeException(string("projectXCreateFailedDueToX", project.getName(), e.getMessage()));
        }
        if(PTUtility.getSystemData().adminAuditEnabled()){
        	updateAuditLog(userInfo, project, AuditConstants.ActionType.ADD, parentProjectGuid);
        }
    }

    /**
     * Checks run in this order: admins are present, at least one admin is known, at least one rule
     * exists, every rule attribute has a value, and every role has members. The first check to
     * fail throws its localized message.
     */
    private static void validateProject(Project project) {
        if (project.getAdmins().isEmpty()) {
            throw new ChangeRuntimeException(string("mustAssignProjectAdmin"));
        }
        boolean foundAdmin = false;
        NamingException lookupError = null;
        String localAdminUserId = ServiceLocator.getLocalAdminService().getLocalAdminUserId();
        // An admin counts as known if it equals the local admin user id or has an LDAP profile.
        // One known admin is enough, so for [a, b] where looking up a throws and b is found, the
        // check passes.
        for (String admin : project.getAdmins()) {
            try {
                if (admin.equals(localAdminUserId) || LdapCacheService.getUserProfile(admin, true) != null) {
                    foundAdmin = true;
                }
            } catch (NamingException nx) {
                lookupError = nx;
            }
        }
        if (!foundAdmin) {
            // The last lookup error is rethrown only when no admin was found. Otherwise the plain
            // not-known message is used.
            if (lookupError != null) {
                throw new ChangeRuntimeException(lookupError);
            }
            throw new ChangeRuntimeException(string("projectAdminsNotKnown"));
        }

        List<ProjectOrRule> rules = project.getRules();
        if (rules.isEmpty()) {
            throw new ChangeRuntimeException(string("mustAssignProjectRule"));
        }

        for (ProjectOrRule orRule : rules) {
            for (RuleAttribute ruleAttribute : orRule.getRuleAttributes()) {
                if (PTUtility.isNullOrEmpty(ruleAttribute.getValue())) {
                    throw new ChangeRuntimeException(string("mustSupplyValueX", ruleAttribute.getName()));
                }
            }
        }

        for (ProjectRole projectRole : project.getRoles()) {
            if (projectRole.getMembers().isEmpty()) {
                throw new ChangeRuntimeException(string("mustSupplyUserGroupForRoleX", projectRole.getRoleName()));
            }
        }
    }

    /**
     * Builds one audit message for the action and hands it to AuditLogger under the PROJECTS
     * operation type, keyed by the action. Any other action type returns without logging.
     */
    private void updateAuditLog(UserInfo userInfo, Project project, AuditConstants.ActionType actionType, String parentProjectGuid) {
        Map<AuditConstants.ActionType, String> map = new HashMap<AuditConstants.ActionType, String>();
        AuditConstants.OperationType operationType = AuditConstants.OperationType.PROJECTS;
        StringBuilder message = new StringBuilder();
        Project parentProject = null;

        switch (actionType) {
            case ADD:
                if (parentProjectGuid == null) {
                    message.append(string("createdProject", project.getName()));
                } else {
                    try {
                        // If the parent lookup throws, the message falls back to the plain
                        // created-project wording.
                        parentProject = ldapPrivManager.getProject(parentProjectGuid);
                        message.append(string("createdSubProject", project.getName(), parentProject.getName()));
                    } catch (NamingException e) {
                        message.append(string("createdProject", project.getName()));
                    }
                }
                break;
            
            case MODIFY:
                message.append(string("modifiedProject", project.getName()));
                break;

            case DELETE:
                message.append(string("deletedProject", project.getName()));
                break;

            default:
                return;

        }

        // The rules and roles listing is added only for top-level projects and never for deletes.
        if(parentProjectGuid == null && actionType != AuditConstants.ActionType.DELETE){
            message.append(PTUtility.Line_Separator).append("CRs included in the project:").append(PTUtility.Line_Separator);
            
            String attributeValue = "";
            String attributeName = "";
            int size = 1;
            // For each inner list, values are joined with " or ": size counts 1, 2, 3 against a
            // list of three, so [x, y, z] gives "x or y or z". The attribute name comes from the
            // first entry only. Both accumulators are reset for the next list.
            for (List<RuleAttribute> ruleAttributes : project.getListOfListOfRules()) {
                attributeName = ruleAttributes.get(0).getName();
                for (RuleAttribute ruleAttribute : ruleAttributes) {
                    attributeValue += (ruleAttributes.size() != size) ? (ruleAttribute.getValue() + " or ") : ruleAttribute.getValue();
                    ++size;
                }
                message.append(string("auditMesageFormat", attributeName, attributeValue)).append(PTUtility.Line_Separator);
                attributeValue = "";
                size = 1;
            }

            if(!project.getRoles().isEmpty()){
                message.append("Members and roles:").append(PTUtility.Line_Separator);

                for (ProjectRole projectRole : project.getRoles()) {
                    // The members list's toString is stripped of its first and last characters, so
                    // "[ann, bob]" becomes "ann, bob".
                    String value = projectRole.getMembers().toString();
                    int length = value.length();
                    message.append(string("auditMesageFormat", value.substring(1, length - 1), projectRole.getRoleName())).append(PTUtility.Line_Separator);
                }
            }
        }
        map.put(actionType, message.toString());
        (new AuditLogger(userInfo.getUser(), operationType ,map)).printAuditTrail();
    }
}
