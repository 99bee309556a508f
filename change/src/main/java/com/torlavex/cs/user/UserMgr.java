package com.torlavex.cs.user;

import com.torlavex.cs.XmlException;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.audit.AuditConstants;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.audit.AuditUserDetail;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.servlet.PTAdminActions;
import com.torlavex.cs.util.NameValueBean;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* UserMgr contains the methods to handle importing of users to dbs.
*/
public class UserMgr {
    static final Logger log = Logger.getLogger(UserMgr.class);
    
    private static final String TAG_LDAP_USERS    = "LDAP_USERS",
                                TAG_LDAP_USER     = "LDAP_USER",
                                TAG_UID           = "UID",
                                TAG_READ_SECURITY = "READ_SECURITY_VALUE",
                                TAG_DB_USERS      = "DB_USERS",
                                TAG_DB_USER       = "DB_USER",
                                TAG_DB            = "DB",
                                TAG_ROLES         = "ROLES";

    /**
     * method to take information from Synergy and get JS data that
     * holds the sorted list of distinct roles found in the user role assignments.
     * i.e
     * << var role_list = new Array();
     * << role_list[0] = unescape('ccm_admin');
     * << role_list[1] = unescape('ccm_user');
     * @param session
     * @param error
     */
    public String getCCMRoleListJS(String session, PTError error) {
        StringBuilder buf = new StringBuilder(PTUtility.Line_Separator);
        buf.append("var role_list = new Array();").append(PTUtility.Line_Separator);
        try {
            PTAdminActions admin = new PTAdminActions();
            // A HashSet drops roles held by several users; the sort below then gives a stable
            // order for the role_list indexes.
            HashSet hs = new HashSet();

            //  Take existing user_roles list and build the 'role' list
            //  of available roles.
            Vector role_assignments = admin.getSystemList(session,
                                                          "users_roles",
                                                          PTUtility.Line_Separator,
                                                          error);
            int size = role_assignments.size();
            for (int i = 0; i < size; i++) {
                String line = (String) role_assignments.elementAt(i);

                String[] values = PTUtility.parseValuesMultiDelim(line, " \t\n\r\f=;");

                //  skip 0th item as it is the user name
                for (int j = 1; j < values.length; j++) {
                    hs.add(values[j]);
                }
            }

            //  Create roles array
            String[] roles = (String[]) hs.toArray(new String[hs.size()]);
            Arrays.sort(roles);

            for (int i = 0; i < roles.length; i++) {
                buf.append("role_list[" + i + "] = unescape('")
                   .append(PTUtility.escape16(roles[i]))
                   .append("');")
                   .append(PTUtility.Line_Separator);
            }

        } catch (Exception e) {
            // Continue with an empty list
            log.info("UserMgr: getCCMRoleList: " + e);
            error.setGeneralError("Unable to get role list");
        }
        return buf.toString();
    }

    /**
     * @param session
     * @param dbName
     */
    public String getCCMRoleAssignments(String session, String dbName, PTError error) {
        StringBuilder buf = new StringBuilder(PTUtility.Line_Separator);

        buf.append("var roleDatabase = unescape('")
           .append(PTUtility.escape16(dbName))
           .append("');")
           .append(PTUtility.Line_Separator);

        // These lookups run before the try, so a failure here reaches the caller instead of
        // becoming a general error.
        String dbAlias = PTUtility.getSystemData().getCcmDatabase(dbName).getAlias();
        buf.append("var roleDatabaseAlias = unescape('")
           .append(PTUtility.escape16(dbAlias))
           .append("');")
           .append(PTUtility.Line_Separator);

        try {

            PTAdminActions admin = new PTAdminActions();

            //  user/role map
            Vector role_assignments = admin.getSystemList(session,
                                                          "users_roles",
                                                          PTUtility.Line_Separator,
                                                          error);

            // Sorting the raw lines orders the assignments by user name, because each line starts
            // with it.
            Collections.sort(role_assignments);

            buf.append("var role_assignments = new Array();").append(PTUtility.Line_Separator);

            int size = role_assignments.size();
            for (int i = 0; i < size; i++) {
                String line = (String) role_assignments.elementAt(i);

                String[] values = PTUtility.parseValuesMultiDelim(line, " \t\n\r\f=;");
                // Only the roles are sorted; index 0 stays the user name. A line with no tokens
                // throws here, and the catch below ends the loop.
                Arrays.sort(values, 1, values.length);

                buf.append("role_assignments[" + i + "] = new Object();")
                   .append(PTUtility.Line_Separator);

                int j = 0;
                buf.append("role_assignments[" + i + "].user = unescape('")
                   .append(PTUtility.escape16(values[j]))
                   .append("');")
                   .append(PTUtility.Line_Separator);

                buf.append("role_assignments[" + i + "].roles = new Array();")
                   .append(PTUtility.Line_Separator);

                // Role indexes are shifted by one so each roles array starts at 0.
                for (j = 1; j < values.length; j++) {
                    buf.append("role_assignments[")
                       .append(i)
                       .append("].roles[")
                       .append(j - 1)
                       .append("] = unescape('")
                       .append(PTUtility.escape16(values[j]))
                       .append("');")
                       .append(PTUtility.Line_Separator);
                }
            }
        } catch (Exception e) {
            // Continue with an empty list
            log.info("UserMgr: getCCMRoleAssignments: " + e);
            error.setGeneralError("Unable to get user role assignments");
        }
        return buf.toString();
    }

    /**
     * @param session
     */
    public String transitionUserDataJS(String session) {
        StringBuilder buf = new StringBuilder();

        //  get all user scope prefixes in sorted order
        Vector usp = getSortedUserScopePrefixes();

        //  create and array to hold user counts for each scope
        HashMap hmUserCount = new HashMap(usp.size());

        buf.append("var user_all_value = \"")
           .append(PTUtility.getSystemData().GetUserScopeAllValue())
           .append("\";")
           .append(PTUtility.Line_Separator);
        buf.append("var user_other_value = \"")
           .append(PTUtility.getSystemData().GetUserScopeOtherValue())
           .append("\";")
           .append(PTUtility.Line_Separator);
        buf.append("var cs_users = new Object();").append(PTUtility.Line_Separator);

        String prefix = null;
        for (Iterator it = usp.iterator(); it.hasNext();) {
            prefix = (String) it.next();
            hmUserCount.put(prefix, new Integer(0));

            buf.append("cs_users[")
               .append(StringUtils.valueToJSString(prefix))
               .append("] = new Array();")
               .append(PTUtility.Line_Separator);
        }

        /* Get the user list from session data*/
        List sortedListOfUsers = PTUtility.getSystemData().getTransitionUsers(session);

        /*  get the cached local administrator user (to exclude later) */
        String localAdminUser = ServiceLocator.getLocalAdminService().getDatabaseAdmin();

        List sortedListOfLdapUsers = new ArrayList();
        DisplayName userDisplayName = null;

        if (!PTUtility.getSystemData().getUserNameFormat().equals("userID")) {
            // Get display names from LDAP
            sortedListOfLdapUsers = LdapCacheService.getUsersDisplayNames(sortedListOfUsers);
        }

        // Use userid as the display name
        if (PTUtility.getSystemData().getUserNameFormat().equals("userID") || sortedListOfLdapUsers.isEmpty()) {
            String userName = null;
            for (Iterator itUsers = sortedListOfUsers.iterator(); itUsers.hasNext();) {
                userName = (String) itUsers.next();
                /* don't process the local administrator */
                if (userName.equals(localAdminUser)) {
                    continue;
                }
                userDisplayName = new DisplayName(userName, userName);
                sortedListOfLdapUsers.add(userDisplayName);
            }
        }

        // Sort the list when using userid or displayname
        Collections.sort(sortedListOfLdapUsers);

        // Populate JS
        for (Iterator it = sortedListOfLdapUsers.iterator(); it.hasNext();) {
            userDisplayName = (DisplayName) it.next();
            String dispName = userDisplayName.getDisplayName();

            // get appropriate prefix for this user
            prefix = getUserScopePrefix(dispName, usp);

            // The index is this prefix's running count, so each cs_users array is filled from 0
            // without gaps. The prefix returned above needs a counter seeded in hmUserCount, so
            // the "other" value has to be among the scope prefixes.
            String csUserKey = "cs_users["
                               + StringUtils.valueToJSString(prefix)
                               + "]["
                               + hmUserCount.get(prefix)
                               + "]";

            buf.append(csUserKey).append(" = { ");
            buf.append("uid: ")
               .append(StringUtils.valueToJSString(userDisplayName.getName()))
               .append(", ");
            buf.append("displayName: ")
               .append(StringUtils.valueToJSString(dispName))
               .append(", ");


            // If the profile lookup fails or has no user_email, the entry is closed with a blank
            // email so the script stays valid.
            try {
                Map userPreferences = LdapCacheService.getUserProfile(userDisplayName.getName(), true);
                String email = (String) userPreferences.get("user_email");
                String emailJS = StringUtils.valueToJSString(email.toString());
                buf.append("email: ")
                   .append(emailJS)
                   .append("};");

            } catch (Exception e) {
                buf.append("email:' '};");
            }

            buf.append(PTUtility.Line_Separator);

            // increment user count for this group
            Integer intUserCount = (Integer) hmUserCount.get(prefix);
            hmUserCount.put(prefix, new Integer(intUserCount.intValue() + 1));
        }
        return buf.toString();
    }

    private Vector getSortedUserScopePrefixes() {
        Vector array = (Vector) PTUtility.getSystemData().GetUserScopePrefixes().clone();
        Collections.sort(array);
        return array;
    }

    private String getUserScopePrefix(String sUser, Vector array) {
        //  use last prefix that matches user name
        String sPrefix = null;
        String upperUser = sUser.toUpperCase();
        final String allValue = PTUtility.getSystemData().GetUserScopeAllValue();
        final String otherValue = PTUtility.getSystemData().GetUserScopeOtherValue();

        for (Iterator it = array.iterator(); it.hasNext();) {
            String p = (String) it.next();
            if (upperUser.startsWith(p.toUpperCase()) && !p.equals(allValue)
                && !p.equals(otherValue)) {
                sPrefix = p;
            }
        }

        //  if no prefix found, use user_other_value
        if (sPrefix == null) {
            sPrefix = otherValue;
        }

        return sPrefix;
    }
    
    /**
     * @param userID
     * @return AuditUserDetail - New AuditUserDetail object with previous attributes from cache
     *         
     */
    private AuditUserDetail getNewAuditUserDetail(String userID) throws NamingException {
        AuditUserDetail auditUserDetail = new AuditUserDetail();
        auditUserDetail.setUserId(userID);
        // Copying into a Hashtable makes a null key or value from the cache throw
        // NullPointerException, since Hashtable rejects nulls.
        auditUserDetail.setPreviousAttributes(new Hashtable(LdapCacheService.getUserProfileFromTempCache(userID)));
        return auditUserDetail;
    }
    
    /**
     * Method sets the newly assigned privileges to the AuditLogger objects details.
     * 
     * @param dbPrivilegeMap
     * @param logger
     * @throws XmlException
     */
    private void setDbPrivsToLogger(Map<String, Map<String, List<String>>> dbPrivilegeMap, AuditLogger logger) throws XmlException {
        /*
         * The changes to user privileges in databases are stored per user and will be stored in 
         * the AuditUserDetail objects. These objects will be put in the modified List<AuditUserDetail>.
         * The method iterates through the new privileges for each user in each database
         * and either finds the corresponding AuditUserDetail object in the List<AuditUserDetail>
         * of modified users and updates it or creates a new AuditUserDetail for that user 
         * and stores it in the List<AuditUserDetail>.
         */
        
        try {
            
            /** 
             * Iterating all databases. 
             */
            for(String database : dbPrivilegeMap.keySet()) {
                
                /** 
                 * Iterating all users of a single database. 
                 */
                for(String userId : dbPrivilegeMap.get(database).keySet()) {
                    
                    boolean foundInExistingUsers = false;
                    
                    /** 
                    * Get the List containing the modified users from the AuditLogger object.
                    */
                    List<AuditUserDetail> modifiedUsersList = (List<AuditUserDetail>) logger.getDetails().get(AuditConstants.ActionType.MODIFY);
                    
                    // Create a List for modified users if it doesn't exist.
                    if (modifiedUsersList == null) {
                        modifiedUsersList = new ArrayList<AuditUserDetail>();
                        logger.getDetails().put(AuditConstants.ActionType.MODIFY, modifiedUsersList);
                    }
                    
                    /** 
                    * Iterating through the List<AuditUserDetail> and finding the AuditUserDetail
                    * with corresponding user
                    * Then adding the privileges of the database to it.
                    */
                    for (AuditUserDetail userDetail : modifiedUsersList) {
                        // The list is searched by user id so that each user has at most one
                        // AuditUserDetail in MODIFY. Privileges for a second database, or a
                        // profile change from processLdapUsers, go into the existing entry.
                        if (userDetail.getUserId().equals(userId)) {
                            userDetail.addPrivilege(database, dbPrivilegeMap.get(database).get(userId));
                            foundInExistingUsers = true;
                            break;
                        }
                    }
                    
                    // Create a new AuditUserDetail if not already found in the list of modified users.
                    if (!foundInExistingUsers) {
                        final AuditUserDetail currentUserDetail = getNewAuditUserDetail(userId);
                        currentUserDetail.addPrivilege(database, dbPrivilegeMap.get(database).get(userId));
                        modifiedUsersList.add(currentUserDetail);
                    }
                }
            }
        } catch (CommunicationException e) {
            throw new XmlException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
        } catch (NamingException e) {
            log.fatal("setDbPrivsToLogger:" + e);
            throw new XmlException(e.getMessage());
        }
    }

    
    /**
     * Updates list of users with new read security value(s).
     * 
     * @param sessionUser  User info of Admin
     * @param readSecurityValues List of UserID and Read Values that has to be modified
     */
    public void updateUsersReadSecurityValues(final UserInfo sessionUser, final List<NameValueBean> readSecurityValues) {
        final AuditLogger logger = new AuditLogger();

        final boolean adminAuditEnabled = PTUtility.getSystemData().adminAuditEnabled();
        
        // This is only created when auditing is on. Every use of it below is guarded by the same
        // flag.
        Map modifiedUsersMap = null;
        
        if (adminAuditEnabled) {
            // setup our audit logger
            logger.setUserId(sessionUser.getUser());
            logger.setDate(new Date());
            logger.setOperation(AuditConstants.OperationType.USER);
            
            modifiedUsersMap = new HashMap();
        }

        for(final NameValueBean readSecurityValue : readSecurityValues) {
            
            final AuditUserDetail tempAuditUser = new AuditUserDetail();
            
            final String userID   = readSecurityValue.getName();
            final String readVal  = readSecurityValue.getValue();

            if(adminAuditEnabled) {
                tempAuditUser.setUserId(userID);
                
                final Hashtable previousAttributes = new Hashtable(
                        LdapCacheService.getUserProfileFromTempCache(userID));
                
                // Read security value is not stored in the cache due to which we need 
                // to put it into the prevAttr manually
                try {
                    // The previous read security value is fetched separately because the temp
                    // cache does not hold it. On failure it is logged as empty so the change still
                    // goes ahead.
                    previousAttributes.put("user_read_security_value", 
                            LdapCacheService.getReadSecurityValue(userID));
                } catch(NamingException e) {
                    // A failure here should not prevent us from updating the read security value
                    log.error("Failed to get previous read security attribute for "+userID+" during read security modification.");
                    previousAttributes.put("user_read_security_value", "");
                }
                
                tempAuditUser.setPreviousAttributes(previousAttributes);
            }

            // Modify the attributes. 
            if(modifyUserProfile(userID, readVal)) {
                
                if(adminAuditEnabled) {
                    tempAuditUser.setUserId(userID);
                    
                    tempAuditUser.addAttribute("user_read_security_value", readVal);
                    
                    tempAuditUser.setProfileModified(true);
                    
                    List<AuditUserDetail> modifiedUsers = (List<AuditUserDetail>) modifiedUsersMap.get(AuditConstants.ActionType.MODIFY);
                        
                    if (modifiedUsers == null) {
                        modifiedUsers = new ArrayList<AuditUserDetail>();
                        
                        modifiedUsersMap.put(AuditConstants.ActionType.MODIFY, modifiedUsers);
                    }
                    
                    modifiedUsers.add(tempAuditUser);
                }
            } else {
                log.info("UserMgr: processLdapUsers: Failed to modify profile information for user '"
                        + userID + "'");
            }
        }
        
        // The trail is printed even when no user was modified, with an empty details map.
        if (adminAuditEnabled) {  
            logger.setDetails(modifiedUsersMap);
            logger.printAuditTrail();
        }

    }
    
    /**
     * Apply the user profile and role assignment changes
     * of the given Synergy users XML file.
     *
     * @param fileName the XML file that has users.
     * @param sessionKey the session key for the user.
     * @return the result of updating the role assignments, false if none were updated
     * @throws XmlException
     * @throws CcmApiException
     */
    public boolean applyUserDataChanges(String fileName, String sessionKey) throws XmlException, CcmApiException {

        boolean applyDefaultRole = false;
        
        // New XML file can be anyplace so just load it.
        Document xmlDoc = XmlMgrBase.loadDocument(fileName);
        
        try {
            
            final AuditLogger logger = new AuditLogger();
            final boolean adminAuditEnabled = PTUtility.getSystemData().adminAuditEnabled();
            
            if (adminAuditEnabled) {
                /* Getting the user who performed the action  by sessionKey */
                logger.setUserId(new CcmApi().GetActiveUserInfo(sessionKey).getUser());
                logger.setDate(new Date());
                logger.setOperation(AuditConstants.OperationType.USER);
                logger.setDetails(new HashMap());
            }
            
            Node synergyNode = xmlDoc.getFirstChild();
            Node ldapUsers = XmlMgrBase.getElementByTagName(synergyNode, UserMgr.TAG_LDAP_USERS);
            NodeList usersList = XmlMgrBase.getChildElementsByTagName(ldapUsers, UserMgr.TAG_LDAP_USER);
            
            // Profile changes are applied before role assignments. If they throw, no role
            // assignment is changed.
            if (usersList.getLength() > 0) {
                processLdapUsers(usersList, logger);
                log.info("Updated user profile information");
            }
            
            NodeList dbUsers = XmlMgrBase.getChildElementsByTagName(XmlMgrBase.getElementByTagName(synergyNode, UserMgr.TAG_DB_USERS), UserMgr.TAG_DB_USER);
            HashMap<String, Map<String, List<String>>> dbPrivilegeMap = null;
            
            if (dbUsers.getLength() > 0) {
                dbPrivilegeMap = parseDBUsersXML(dbUsers);
                Map<String, Map<String, List<String>>> unmodifiableDbPrivilegeMap = null;
                
                if (adminAuditEnabled) {
                    // The audit code gets a read-only view so it cannot alter the map that
                    // updateCMRoleAssignments applies later.
                    unmodifiableDbPrivilegeMap = Collections.unmodifiableMap(dbPrivilegeMap);
                    // This has to run before the previous-privilege loop below, because that loop
                    // only fills in users already placed in the MODIFY list here. It also has to
                    // run after processLdapUsers, so a user changed in both sections keeps a
                    // single audit entry.
                    this.setDbPrivsToLogger(unmodifiableDbPrivilegeMap, logger);
                }

                CmRoleAssignments cmRoleAssignments = CmRoleAssignments.forLocalModifiableDatabases(sessionKey, dbPrivilegeMap.keySet());
                
                if (adminAuditEnabled) {           
                    
                    final List<AuditUserDetail> modifiedUsers = (List<AuditUserDetail>) logger.getDetails().get(AuditConstants.ActionType.MODIFY);
                    
                    // if modifiedUsers is null, there are no modified users within the databases whose privileges were modifed.
                    if (modifiedUsers != null) {
                        
                        // Add the previous privileges to the previous attributes of the modified users in the AuditLogger.
                        
                        // Iterating through all databases whose privileges were modified.
                        for (String database : unmodifiableDbPrivilegeMap.keySet()) {
                            
                            // Iterating through all modified users of the this database.
                            for(String userId : unmodifiableDbPrivilegeMap.get(database).keySet()) {
                                
                                // Iterating through all modified users whose changes to their log will be updated.
                                for (AuditUserDetail userDetail : modifiedUsers) {
                                    
                                    if (userDetail.getUserId().equals(userId)) {
                                        userDetail.addPreviousPrivileges(
                                                database, 
                                                cmRoleAssignments.getCMRolesForUser(userId, database));
                                    }
                                }
                            }
                        }
                    }  
                }
                
                // The return value is this method's result. It stays false when the file has no
                // DB_USER entries.
                applyDefaultRole = cmRoleAssignments.updateCMRoleAssignments(dbPrivilegeMap);
                cmRoleAssignments.save();
                
                log.info("Updated user role assignments");
            } else {
                log.info("User role assignments did not need updating");
            }
            
            if(adminAuditEnabled) {
                logger.printAuditTrail();
            }
            
        } catch (NullPointerException e) {
            log.error("XML file is malformed to parse while updating user profile information");
            throw new XmlException(PTUtility.getSystemData().getResourceString("java0481"));
        }
        
        return applyDefaultRole;
    }

    /*
    <LDAP_USERS>
        <LDAP_USER>
            <UID>someuser</UID>
            <READ_SECURITY_VALUE>groupa</READ_SECURITY_VALUE>
        </LDAP_USER>
        ...
    </LDAP_USERS>
     */

    /**
     * process node and modify LDAP profile information
     * 
     * @param usersList
     */
    @SuppressWarnings("unchecked")
    private void processLdapUsers(NodeList usersList, AuditLogger logger) throws XmlException {
        
        final boolean adminAuditEnabled = PTUtility.getSystemData().adminAuditEnabled();
        Map modifiedUsersMap = null;
        if(adminAuditEnabled) {
            // Shares the logger's details map, so entries added here are the ones
            // setDbPrivsToLogger later finds and extends. applyUserDataChanges must call
            // setDetails before calling this.
            modifiedUsersMap = logger.getDetails();
        }
        
        try {
            for (int i = 0; i < usersList.getLength(); i++) {
                Node userNode = usersList.item(i);

                String userID = XmlMgrBase.getElementValue(XmlMgrBase.getElementByTagName(userNode,
                                                                          UserMgr.TAG_UID), true);

                String readSecurityValue = XmlMgrBase.getElementValue(XmlMgrBase.getElementByTagName(userNode,
                                                                                         UserMgr.TAG_READ_SECURITY), false);
                // A missing READ_SECURITY_VALUE is sent as an empty string instead of being
                // skipped, because modifyUserProfile only writes a value when it is non-null.
                if(readSecurityValue == null) {
                    readSecurityValue = "";
                }
                
                final AuditUserDetail tempAuditUser = new AuditUserDetail();
                
                if(adminAuditEnabled) {                   
                    
                    tempAuditUser.setUserId(userID);
                    
                    final Hashtable previousAttributes = new Hashtable(
                            LdapCacheService.getUserProfileFromTempCache(userID));
                    
                    // Read security value is not stored in the cache due to which we need 
                    // to put it into the prevAttr manually
                    final Map preferences = LdapCacheService.getUserPreferences(userID, true, false);
                    final String reedSecVal = (String) preferences.get("user_read_security_value");
                    
                    if (reedSecVal == null) {
                        previousAttributes.put("user_read_security_value", "");
                    } else {
                        previousAttributes.put("user_read_security_value", reedSecVal);
                    }
                    
                    tempAuditUser.setPreviousAttributes(previousAttributes);
                    
                }

                if (modifyUserProfile(userID, readSecurityValue)) {
                    
                    if(adminAuditEnabled) {
                        tempAuditUser.setUserId(userID);
                        
                        tempAuditUser.addAttribute("user_read_security_value", readSecurityValue);
                        
                        tempAuditUser.setProfileModified(true);
                        
                        List<AuditUserDetail> modifiedUsers = (List<AuditUserDetail>) modifiedUsersMap.get(AuditConstants.ActionType.MODIFY);
                        
                        if(modifiedUsers == null) {
                            modifiedUsers = new ArrayList<AuditUserDetail>();
                            modifiedUsersMap.put(AuditConstants.ActionType.MODIFY, modifiedUsers);
                        }
                        
                        modifiedUsers.add(tempAuditUser);
                    }
  
                } else {
                    log.info("UserMgr: processLdapUsers: Failed to modify profile information for user '" + userID + "'");
                }
            }
        } catch (NullPointerException e) {
            log.error("Malformed XML element: LDAP_USER");
            throw new XmlException(PTUtility.getSystemData().getResourceString("java0481"));
        } catch (Exception e) {
            log.error("Failed to modify LDAP User profile information");
            throw new XmlException(PTUtility.getSystemData().getResourceString("java0481"));
        }
    }

    /**
     * Update Read Security Value
     * 
     * @param userID
     * @param readSecurityValue
     */
    private boolean modifyUserProfile(String userID, String readSecurityValue) {
        
        boolean isProfileModified = false;
        
        final Hashtable userProfile = new Hashtable();
        // only update ldap if readSecurityValue is not null
        if(readSecurityValue != null) {
            userProfile.put("user_read_security_value", readSecurityValue);
            isProfileModified = true;
        }

        //  Update user properties in LDAP directory
        final PTError error = new PTError();
        // This call is made even when the profile is empty. The result depends only on whether
        // error reports a fatal error.
        UserPreferenceMgr.setUserLdapInfo(userID, userProfile, true, error);
        
        // on successful ldap modification update the cache so that it contains the correct read security value
        if(isProfileModified && !error.isFatalError()) {
            PTUtility.getSessionTable().getUserTable().updateReadSecurityValue(userID, readSecurityValue);
        }
        
        return !error.isFatalError();
    }

    /**
     * <DB_USERS>
     *  <DB_USER>
     *      <UID>someuser</UID>
     *      <DB>db100</DB>
     *      <ROLES>privilege value</ROLES>
     *  </DB_USER>
     *  ...
     * </DB_USERS>
     *
     * @param dbUsers - all the users in the XML file
     * @return a map where the key is the database name, and 
     * the value is a map of key user name, value list of privilege
     * value for that user.
     */
    private HashMap<String, Map<String, List<String>>> parseDBUsersXML(NodeList dbUsers) {
        // The result maps database name to user to role list. It is filled in the order the
        // DB_USER elements appear.
        HashMap<String, Map<String, List<String>>> dbPrivilegeMap = new HashMap<String, Map<String, List<String>>>();

        for (int i = 0; i < dbUsers.getLength(); i++) {
            Node userNode = dbUsers.item(i);
            String userName = XmlMgrBase.getElementValue(XmlMgrBase.getElementByTagName(userNode,
                              UserMgr.TAG_UID), true);
            String dbName = XmlMgrBase.getElementValue(XmlMgrBase.getElementByTagName(userNode,
                    UserMgr.TAG_DB), false);
            String roles = XmlMgrBase.getElementValue(XmlMgrBase.getElementByTagName(userNode,
                           UserMgr.TAG_ROLES), false);

            // convert roles string to list of roles, white space separated
            List<String> privilegeList = StringUtils.split(roles, " ");

            // get the user map for this database
            Map<String, List<String>> dbUserMap = dbPrivilegeMap.get(dbName);
            if (dbUserMap == null) {
                // first time this database has been seen, get a new user map
                dbUserMap = new HashMap<String, List<String>>();
                dbPrivilegeMap.put(dbName, dbUserMap);
            }
            // put the new user/privilege set
            dbUserMap.put(userName, privilegeList);
        }

        return dbPrivilegeMap;
    }
}
