package com.torlavex.cs.user;

import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.internal.security.helper.CommentEntry;
import com.torlavex.cm.internal.security.helper.KeyListEntry;
import com.torlavex.cm.internal.security.helper.LineEntry;
import com.torlavex.cm.objectapi.BusinessLogicException;
import com.torlavex.cm.objectapi.ServerCommunicationException;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.dynamicroles.PrivilegeProvider;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a set of CM role assignments (users => roles) from multiple CM databases.
 */
public class CmRoleAssignments {

    static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(CmRoleAssignments.class);

    public static final String DEVELOPER_ROLE = "developer";

    public static final String CCM_ADMIN_ROLE = "ccm_admin";

    /**
     * maps a database name to that database's list of users => roles
     */
    private Map<String, Map<String, List<String>>> databasesToUsersAndRoles = new HashMap<String, Map<String, List<String>>>();;


    private UserInfo userInfo;

    /**
     * Maps a database name to a list of the LineEntries for that database's CCM_SYSTEM ccm_users
     * attribute. This is used with buildUsersAttribute().
     */
    private final Map<String, List<LineEntry>> originalDatabasesToUserEntries;

    /**
     * Stores the given maps without copying, so later changes through this object also change the
     * caller's maps.
     */
    CmRoleAssignments(UserInfo userInfo, Map<String, Map<String, List<String>>> databasesToUsersAndRoles, Map<String, List<LineEntry>> originalDatabasesToUserEntries) {
        this.userInfo = userInfo;
        this.databasesToUsersAndRoles = databasesToUsersAndRoles;
        this.originalDatabasesToUserEntries = originalDatabasesToUserEntries;
    }

    /**
     * Copy contructor.  Make a copy of the database to user to roles mappings.
     *
     * @precondition toCopy != null
     */
    public CmRoleAssignments(CmRoleAssignments toCopy) {
        // Deep copy: a new UserInfo and a new roles list per user, so role edits on the copy never
        // reach the original.
        this.userInfo = new UserInfo(toCopy.userInfo.getRole(),
                                     toCopy.userInfo.getUser(),
                                     toCopy.userInfo.getDatabase(),
                                     toCopy.userInfo.getContextDatabase());
        for (String database : toCopy.databasesToUsersAndRoles.keySet()) {
            Map<String, List<String>> usersAndRoles = toCopy.databasesToUsersAndRoles.get(database);
            Map<String, List<String>> newUsersAndRoles = new HashMap<String, List<String>>(usersAndRoles.size());

            for (String user : usersAndRoles.keySet()) {
                List<String> roles = usersAndRoles.get(user);
                newUsersAndRoles.put(user, new ArrayList<String>(roles));
            }

            databasesToUsersAndRoles.put(database, newUsersAndRoles);
        }
        // It is never modified so it need not be copied.
        this.originalDatabasesToUserEntries = Collections.unmodifiableMap(toCopy.originalDatabasesToUserEntries);
    }

    /**
     * Construct role assignments from modifiable databases.
     *
     * <p>
     * We assume that the modifiable databases are local.
     *
     * @param databases     the databases to pull assignments from
     * @param contextDatabase the database to be used for getting the CM user name
     * @return role assignments interface from the databases, where possible.
     */
    public static CmRoleAssignments forLocalModifiableDatabases(String contextDatabase, Collection databases) throws CcmApiException {
        return new CmRoleAssignments(contextDatabase, databases, false);
    }

    /**
     * Construct role assignments from <em>local</em> databases.
     */
    public static CmRoleAssignments forLocalDatabases(String contextDatabase, Collection databases) throws CcmApiException {
        return new CmRoleAssignments(contextDatabase, databases, true);
    }


    /**
     * Construct role assignments from the given session.
     * <p>
     * This is useful from a CM session operation (i.e. outside the context of eService).
     *
     * @param anyActiveSession any active CM session
     * @return role assignments from the session database
     */
    public static CmRoleAssignments forSession(CmSession anyActiveSession) throws CcmApiException {
        try {
            return new CmRoleAssignments(anyActiveSession);
        } catch (IOException e) {
            throw new CcmApiException(e.getMessage(), e, 5);
        } catch (CcmException e) {
            throw new CcmApiException(e.getMessage(), e, 5);
        }
    }


    /**
     * @post role assignments from the session database
     * @see #forSession
     */
    private CmRoleAssignments(CmSession session) throws CcmApiException, IOException,
                                                              ServerCommunicationException,
                                                              BusinessLogicException {
        Map<String, List<LineEntry>> originalDatabasesToUserEntries =
                new HashMap<String, List<LineEntry>>();

        // The parsed entries are kept next to the user-to-roles map so a later save can rewrite
        // the attribute in its original order with its comment lines.
        String rawUsersData = getCcmUsersData(session);
        ChangeUserEntryReader reader =
                new ChangeUserEntryReader(new StringReader(rawUsersData));
        List<LineEntry> userRoles = reader.readEntries();

        Map<String, List<String>> usersToRoles = new HashMap<String, List<String>>(100);

        UsersToRolesMappingVisitor visitor =
                new UsersToRolesMappingVisitor(usersToRoles);
        for (LineEntry entry : userRoles) {
            entry.acceptVisitor(visitor);
        }

        String database = session.getDatabase();
        databasesToUsersAndRoles.put(database, usersToRoles);
        originalDatabasesToUserEntries.put(database, userRoles);

        // It is never modified so it need not be copied.
        this.originalDatabasesToUserEntries = Collections.unmodifiableMap(originalDatabasesToUserEntries);
    }

    /**
     * Returns a deep copy of both map levels and every roles list, so callers can edit the result
     * without changing these assignments.
     */
    public Map<String, Map<String, List<String>>> getDatabaseToUsersToRolesMappings() {
        Map<String, Map<String, List<String>>> result = new HashMap<String, Map<String, List<String>>>(databasesToUsersAndRoles.size());

        for (String str : databasesToUsersAndRoles.keySet()) {
            Map<String, List<String>> usersAndRoles = databasesToUsersAndRoles.get(str);
            Map<String, List<String>> newUsersAndRoles = new HashMap<String, List<String>>(usersAndRoles.size());

            for (String user : usersAndRoles.keySet()) {
                List<String> roles = usersAndRoles.get(user);
                newUsersAndRoles.put(user, new ArrayList<String>(roles));
            }
            result.put(str, newUsersAndRoles);
        }
        return result;
    }

    /**
     * A user qualifies if any one database gives them the role. A user already found is not
     * checked again in later databases.
     */
    public Set<String> getCmUsersWithRole(String role) {
        Set<String> users = new HashSet<String>();
        for (Map<String, List<String>> usersAndRoles : databasesToUsersAndRoles.values()) {
            for (Map.Entry<String, List<String>> entry : usersAndRoles.entrySet()) {
                String user = entry.getKey();

                // Short cut. Don't bother to check users alread known to have the role.
                if (users.contains(user)) {
                    continue;
                }

                List<String> roles = entry.getValue();
                if (!roles.contains(role)) {
                    continue;
                }

                users.add(user);
            }
        }
        return users;
    }

    /**
     * Get a merged list of all CM users present in the CmRoleAssignments databases.
     */
    public Set<String> getAllPossibleUsersFromAllDatabases() {
        Set<String> result = new HashSet<String>();
        for (Map usersAndRoles : databasesToUsersAndRoles.values()) {
            result.addAll(usersAndRoles.keySet());
        }
        return result;
    }

    /**
     * Get a merged list of all CM users in all databases which have the role.
     *
     * <p>
     * Users which are not available in <em>any</em>
     * of the databases are also omitted.
     */
    public Set<String> getCmUsersWithRoleInAllDatabases(String role) {
        // Starts from the union of all users and removes a user as soon as one database lacks them
        // or lacks the role, leaving the intersection. With no databases loaded the result is
        // empty.
        Set<String> result = getAllPossibleUsersFromAllDatabases();

        for (Iterator i = result.iterator(); i.hasNext();) {
            String user = (String) i.next();
            for (Map usersAndRoles : databasesToUsersAndRoles.values()) {
                List<String> roles = (List) usersAndRoles.get(user);
                if (roles == null) {
                    i.remove();
                    break;
                }
                if (!roles.contains(role)) {
                    i.remove();
                    break;
                }
            }
        }
        return result;
    }


    /**
     * @post A list of users->GlobalRoleList hash tables from all the databases available
     *
     * @precondition databases != null
     *
     * @throws CcmApiException if there was a problem getting at ccm_users system info from a database.
     */
    private CmRoleAssignments(String contextDatabase, Collection databases, boolean mustBeLocalDatabases) throws CcmApiException {
        if (log.isDebugEnabled()) {
            log.info("Getting role assignment information from databases...");
        }

        PTError error = new PTError();
        ChangeApi session = new ChangeApi(error);

        try {
            // A failure here aborts the whole construction. Failures for a single database below
            // are logged and that database is skipped.
            userInfo = session.GetUserInfo(contextDatabase);
        } catch(CcmApiException capiex) {
            log.info("CmRoleAssignments: Failed to get UserInfo: " + capiex);
            throw capiex;
        }

        Map<String, List<LineEntry>> originalDatabasesToUserEntries =
                new HashMap<String, List<LineEntry>>(8);

        // Null and down databases, failed activations and any read or parse error each skip only
        // that database. The resulting assignments may therefore cover fewer databases than
        // requested.
        for (Iterator iterator = databases.iterator(); iterator.hasNext();) {

            String database = (String) iterator.next();

            if (database == null) {
                continue;
            }

            if (session.isDatabaseDown(database)) {
                continue;
            }

            String sessionName;
            try {
                sessionName = session.activateUser(userInfo.getUser(), database, null, userInfo.getRole());
            } catch (CcmApiException ccmApiException) {
                log.info("CmRoleAssignments: Could not start an active user on database '"
                         + database
                         + "': " + ccmApiException);
                continue;
            }

            try {
                String rawUsersData = getCcmUsersData(sessionName);
                ChangeUserEntryReader reader =
                        new ChangeUserEntryReader(new StringReader(rawUsersData));
                List userRoles = reader.readEntries();

                Map<String, List<String>> usersToRoles = new HashMap<String, List<String>>(100);

                UsersToRolesMappingVisitor visitor =
                        new UsersToRolesMappingVisitor(usersToRoles);
                for (Iterator j = userRoles.iterator(); j.hasNext();) {
                    ((LineEntry) j.next()).acceptVisitor(visitor);
                }

                // For local databases every readable database is kept. Otherwise only databases
                // where the current user is a CR process admin are kept; the others are read and
                // then discarded.
                if (mustBeLocalDatabases || ServiceLocator.privilegeProvider().isCrProcessAdmin(userInfo.getUser(), database)) {
                    databasesToUsersAndRoles.put(database, usersToRoles);
                    originalDatabasesToUserEntries.put(database, userRoles);
                    if (log.isDebugEnabled()) {
                        log.debug("Finished with database '" + database + "'");
                    }
                } else {
                    log.info("'" + userInfo.getUser() + "' cannot set privileges for database '" + database +"'. To set privileges he should have process admin privilege on the database.");
                }
            } catch (Exception e) {
                log.warn("Failed to get user role assignments from '" +
                         database + "'. " + e.getMessage() + ".");
            }
        }

        // It is never modified so it need not be copied.
        this.originalDatabasesToUserEntries = Collections.unmodifiableMap(originalDatabasesToUserEntries);

        if (log.isDebugEnabled()) {
            log.info("Done getting role assignment information from databases");
        }
    }


    /**
     * Get a list of databases keys
     */
    public List<String> getDatabases() {
        // Returns a new list, in unspecified hash order.
        return new ArrayList<String>(databasesToUsersAndRoles.keySet());
    }

    /**
     * Visitor for building database user to CM Roles mapping.
     * <p>
     * This Visitor will take the following ccm_users entry:
     * <pre>
     *   admin=developer,ccm_admin,sven_admin
     * </pre>
     * and create the following mapping:
     * <pre>
     *    "admin" => ["developer", "ccm_admin", "sven_admin"]
     * </pre>
     */
    private static class UsersToRolesMappingVisitor implements LineEntry.Visitor {
        private final Map usersToRoles;

        public UsersToRolesMappingVisitor(Map usersToRoles) {
            this.usersToRoles = usersToRoles;
        }

        /**
         * A later entry for the same user replaces an earlier one, so only the last line for a
         * user counts in the map.
         */
        public void visitKeyListPair(KeyListEntry keyListPair) {
            List roles = new ArrayList();

            for (Iterator iterator = keyListPair.getValues().iterator(); iterator.hasNext();) {
                roles.add(StringUtils.copyString((String) iterator.next()));
            }

            usersToRoles.put(new String(keyListPair.getKey()), roles);
        }

        public void visitComment(CommentEntry comment) {
            // Ignore
        }
    }

    /**
     * Get CM roles for the given username from specified database
     *
     * @returns a list of CM roles (strings) for the username. An empty list is returned if the
     *         user is not in role assignments.
     */
    public List<String> getCMRolesForUser(String user, String database) {
        // Returns the stored roles list itself, not a copy. Changing it changes these assignments.
        Map<String, List<String>> usersToRoles = databasesToUsersAndRoles.get(database);
        // the user's key, as setCMRolesForUser stores it
        if (PTUtility.getSystemData().isLowerCaseLdapUsernamesEnabled()) {
            user = user.toLowerCase();
        }
        if (usersToRoles != null) {
            List<String> roles = usersToRoles.get(user);
            if (roles != null) {
                return roles;
            }
        }
        // An unknown database or user gets a new empty list.
        return new ArrayList<String>();
    }

    /**
     * Get CM roles for the given username from any one of the database
     *
     * @returns a list of CM roles (strings) for the username. An empty list is returned if the
     *         user is not in role assignments.
     */
    public List<String> getCMRolesForUser(String user) {
        // Union of the user's roles over all databases, without duplicates, in order of first
        // appearance. The database order follows hash iteration.
        Set<String> allDBSets = this.databasesToUsersAndRoles.keySet();
        List<String> allRoles = new ArrayList<String>();
        for (String dbName : allDBSets) {
            Map<String, List<String>> usersToRoles = this.databasesToUsersAndRoles.get(dbName);
            if (usersToRoles == null || !usersToRoles.containsKey(user))
                continue;

            for (String role : usersToRoles.get(user)) {
                if (!allRoles.contains(role)) {
                    allRoles.add(role);
                }
            }
        }

        return allRoles;
    }

    /**
     * Sets the CM roles for the specified user and database.
     *
     * @param user username
     * @param database the database to set roles for
     * @param roles  a list of String objects representing CM roles for this user. Set to null if no roles.
     */
    public void setCMRolesForUser(String user, String database, List roles) {
        // Works on a copy with "developer" moved first, so the caller's list is never modified.
        if (roles != null) {
            roles = forceDeveloperRoleToFront(roles);
        }

        // A null user or database is ignored without logging.
        if (user == null || database == null) {
            return;
        }

        // The stored per-database map must be a HashMap, or this cast throws.
        HashMap usersToRoles = (HashMap) databasesToUsersAndRoles.get(database);

        // A database that is down, unreadable or filtered out at construction has no map, so the
        // change is dropped.
        if (usersToRoles == null) {
            log.info("Warning: Changes to the role assignments for user '" +
                user + "' were ignored because database '" + database +
                "' is not available");
            return;
        }

        //convert user to lowercase if user name configured in sanity check is stored in lowercase.
        if (PTUtility.getSystemData().isLowerCaseLdapUsernamesEnabled()) {
            user = user.toLowerCase();
        }
        // A null or empty roles list removes the user entirely.
        if (roles == null || roles.size() == 0) {
            usersToRoles.remove(user);
        } else {
            // add the roles (overwrites any existing roles)
            usersToRoles.put(user, roles);
        }
    }


    /**
     * Get the list of usernames for the given database
     *
     * @param database databases name
     * @return list of String objects representing the usernames present in the database.
     */
    public List<String> getUsernamesForDatabase(String database) {
        Map<String, List<String>> usersToRoles = databasesToUsersAndRoles.get(database);
        if (null == usersToRoles) {
            return Collections.emptyList();
        }
        return new ArrayList<String>(usersToRoles.keySet());
    }

    /**
     * Gets a unique list of usernames present across all databases.
     *
     * @return a String Set of the usernames
     */
    public Set<String> getAllUsernames() {
        Set<String> result = new HashSet<String>();

        for (Map<String, List<String>> userRoles : databasesToUsersAndRoles.values()) {
            result.addAll(userRoles.keySet());
        }
        return result;
    }

    /**
     * Updates CM Role Assignments for given databases with the new values.
     *
     * @param newUserDateBases  A HashMap containing a list of users->roles for each database
     * @return true if any database was not updated because it was down or not available.
     *
     * @precondition A list of users->roles for each database
     * @throws CcmApiException if the current user cannot set privileges any databases in the review
     */
    public boolean updateCMRoleAssignments(HashMap newUserDateBases) throws CcmApiException {
        // Throws only when no database at all was loaded. Unloaded databases in the request set
        // the flag, and their changes are dropped by setCMRolesForUser.
        boolean skippedDownDatabases = false;

        // Current user does not have permission on any of the databases in the review.
        if (databasesToUsersAndRoles.isEmpty()) {
            throw new CcmApiException(PTUtility.getSystemData().getResourceString("userCannotSetPrivilieges"));
        }

        for (Object database1 : newUserDateBases.keySet()) {
            String keyDatabase = (String) database1;

            if (databasesToUsersAndRoles.get(keyDatabase) == null) {
                skippedDownDatabases = true;
            }

            // Each value must be a HashMap of user name to ArrayList of roles, or the casts throw
            // ClassCastException.
            HashMap newUserRoleList = (HashMap) newUserDateBases.get(keyDatabase);

            for (Object o : newUserRoleList.keySet()) {
                String userName = (String) o;
                ArrayList roles = (ArrayList) newUserRoleList.get(userName);

                setCMRolesForUser(userName, keyDatabase, roles);
            }
        }

        return skippedDownDatabases;

    }

    /**
     * Save the modifications to the session using the given session
     * @param session the ChangeApi session
     */
    public void sessionSave(CmSession session) {
        // Writes only the session's database. If that database is not loaded, building the
        // attribute throws; like every other failure here, this is only logged. The privilege
        // update runs only after a successful write.
        PTError error = new PTError();
        ChangeApi changeApiSession = new ChangeApi(error);

        try {
            String rawCcmUsersData = buildUsersAttribute(session.getDatabase());
            FormData formInformation = new FormData();

            FormAttribute user = new FormAttribute("users_roles", rawCcmUsersData, false);
            formInformation.addAttribute(user);

            boolean success = changeApiSession.ccmSetSystemInfo(session, formInformation);
            if (!success || error.isFatalError()) {
                throw new Exception("ChangeApi.ccmSetSystemInfo() failed");
            }

            // update Review-role info after CM Role Assignments
            final PrivilegeProvider privilegeProvider = ServiceLocator.privilegeProvider();
            if (privilegeProvider != null) {
                privilegeProvider.performOnDemandUpdate();
            }
        } catch (Exception ex) {
            log.info("CmRoleAssignments: save(): Failed to set user role assignments on database '" + session.getDatabase() + "': " + ex.getMessage(), ex);
        }
    }

    /**
     * Each database is saved independently. A null or down database, a missing ccm_admin role, a
     * failed activation or session check, or a write error skips only that database. The privilege
     * update runs once at the end, even if nothing was saved.
     */
    public void save() {
        PTError error = new PTError();
        ChangeApi changeApiSession = new ChangeApi(error);

        for (String databaseName : databasesToUsersAndRoles.keySet()) {
            if (databaseName == null) {
                continue;
            }

            if (changeApiSession.isDatabaseDown(databaseName)) {
                continue;
            }

            // Writing ccm_users requires the current user to hold ccm_admin in that database.
            final boolean userHasCcmAdmin = changeApiSession.ccmUserHasRole(userInfo, databaseName, CCM_ADMIN_ROLE);
            if (!userHasCcmAdmin) {
                if (error.isFatalError()) {
                    log.info(error.getMessage());
                }

                log.info("CmRoleAssignments: '" + userInfo.getUser() + "' cannot access the database '" + databaseName + "'");
                log.info("Role assignments could NOT be saved on '" + databaseName + "'");
                continue;
            }

            String sessionName;
            try {
                sessionName = changeApiSession.activateUser(userInfo.getUser(), databaseName, null, userInfo.getRole());
            } catch (CcmApiException ccmApiException) {
                log.error("Could not start an active user on database '" + databaseName + "': "
                        + ccmApiException.getMessage());
                log.error("Role assignments could not be saved on '" + databaseName + "'");
                continue;
            }

            try {
                try {
                    PTUtility.getSessionTable().SessionCheck(sessionName);
                } catch (CcmApiException ccmApiException) {
                    log.info("CmRoleAssignments: Save: Session Error: " + ccmApiException.getMessage());
                    continue;
                }

                String rawUsersData = buildUsersAttribute(databaseName);

                setCcmUsersData(rawUsersData, sessionName, databaseName);
                // Update the DB <=> user status table
                PTUtility.getSystemData().setTransitionUsers(databaseName, getUsernamesForDatabase(databaseName));
            } catch (Exception exception) {
                log.info("CmRoleAssignments: save(): Failed to set user role assignments on database '" + databaseName
                        + "': " + exception.getMessage(), exception);
                continue;
            }
        }

        // update Review-role info after CM Role Assignments
        ServiceLocator.privilegeProvider().performOnDemandUpdate();
    }

    /**
     * Returns a new list with the first "developer" moved to index 0. For example, [ccm_admin,
     * developer, x] becomes [developer, ccm_admin, x]. Lists without "developer" are copied
     * unchanged.
     */
    private List forceDeveloperRoleToFront(List roles) {
        roles = new ArrayList(roles);
        if (roles.remove(DEVELOPER_ROLE)) {
            roles.add(0, DEVELOPER_ROLE);
        }
        return roles;
    }

    /**
     * Builds a string to be used in the 'ccm_users' user attribute of the CCM_SYSTEM object from the
     * current role assignment information and the original ccm_users attribute value.
     */
    private String buildUsersAttribute(String databaseName) throws IOException, ServerCommunicationException, BusinessLogicException {
        // Copied so visited users can be removed without touching the stored map. The database
        // must be loaded; a null map makes the HashMap constructor throw.
        final Map modifiedUsersToRoles = new HashMap(databasesToUsersAndRoles.get(databaseName));

        // Go through list of {user, roles} entries and replace existing users with values from our
        // in-memory users to role mapping. Later insert any new users.
        List originalEntries = originalDatabasesToUserEntries.get(databaseName);
        // Original comment lines and user order are kept. Users no longer assigned are dropped. A
        // user listed twice is written only once, since the first visit removes them from the map.
        final List newEntries = new ArrayList(modifiedUsersToRoles.size());

        LineEntry.Visitor visitor = new LineEntry.Visitor() {
            public void visitKeyListPair(KeyListEntry keyListEntry) {
                String username = keyListEntry.getKey();
                List roles = (List) modifiedUsersToRoles.get(username);

                // Is this an existing username?
                if (null != roles) {
                    newEntries.add(new KeyListEntry(username,forceDeveloperRoleToFront(roles)));

                    // Mark this username as being visited.
                    modifiedUsersToRoles.remove(username);
                }
            }

            public void visitComment(CommentEntry comment) {
                newEntries.add(comment);
            }
        };

        for (Iterator i = originalEntries.iterator(); i.hasNext();) {
            LineEntry entry = (LineEntry) i.next();
            entry.acceptVisitor(visitor);
        }

        // Now insert any remaining users as new entries.
        for (Iterator i = modifiedUsersToRoles.keySet().iterator(); i.hasNext();) {
            String user = (String) i.next();
            List roles = (List) modifiedUsersToRoles.get(user);
            // Users not in the original attribute are appended after all original entries, in hash
            // order.
            newEntries.add(new KeyListEntry(user, roles));
        }

        StringWriter writer = new StringWriter();
        new ChangeUserEntryWriter(writer).writeEntries(newEntries);
        return writer.toString();
    }

    /**
     * The cast to Object selects the other overload; without it this method would call itself
     * forever.
     */
    private static String getCcmUsersData(String sessionName) throws CcmApiException {
        return getCcmUsersData((Object) sessionName);
    }

    /**
     * A String is treated as a session name and checked first. Anything else must be a CmSession;
     * otherwise the cast fails and the error is wrapped below.
     */
    private static String getCcmUsersData(Object sessionNameOrSession) throws CcmApiException {
        PTError error = new PTError();
        ChangeApi session = new ChangeApi(error);
        FormData formInformation = new FormData();

        String attributeName = "raw_users";
        FormAttribute attribute = new FormAttribute(attributeName, false);

        boolean success;
        try {
            formInformation.addAttribute(attribute);

            if (sessionNameOrSession instanceof String) {
                PTUtility.getSessionTable().SessionCheck((String) sessionNameOrSession);
                success = session.ccmGetSystemInfo((String) sessionNameOrSession, formInformation);
            } else {
                success = session.ccmGetSystemInfo((CmSession) sessionNameOrSession, formInformation);
            }

            // Throws only when the call both failed and reported a fatal error. A non-fatal
            // failure goes on to read the attribute, and an empty value is then reported below.
            if (!success && error.isFatalError()) {
                throw new Exception("ChangeApi.ccmGetSystemInfo() failed");
            }

            FormAttribute formattr = formInformation.getAttribute(attributeName);
            String usersData = formattr.getValue();

            // An empty value is reported as a configuration problem, not as a database with no
            // users.
            if ("".equals(usersData)) {
                throw new CcmApiException("Failed to read the CM users and roles. Ensure the '"
                    + attributeName + "' database parameter is configured in the 'ptcli.cfg' file.",
                    5);
            }

            return usersData;
        } catch (CcmApiException ce) {
            log.info("Failed to look up ccm users attribute: Session Error: " + ce.getMessage());
            throw ce;
        } catch (Exception e) {
            log.info("CmRoleAssignments: getCcmUsersData: " + e);
            throw new CcmApiException("Failed to look up ccm users attribute", e);
        }
    }
    /**
     *
     * @param usersData the new user data, could be empty when we need to remove all users or roles.
     * @param sessionName the active session name.
     * @throws CcmApiException on error.
     *
     * @precondition usersData != null && sessionName != null
     */
    private static void setCcmUsersData(String usersData, String sessionName, String databaseName) throws CcmApiException {
        try {
            // The session must still be valid before anything is written.
            PTUtility.getSessionTable().SessionCheck(sessionName);
        }  catch (CcmApiException ce) {
            log.info("Session Error: " + ce.getMessage());
            throw ce;
        }

        PTError error = new PTError();
        ChangeApi session = new ChangeApi(error);

        String attributeName = "users_roles";
        FormData formInformation = new FormData();
        FormAttribute attribute = new FormAttribute(attributeName, usersData, false);

        boolean success;
        try {
            log.info("Saving role assignments on database '" + databaseName + "'");
            if (log.isDebugEnabled()) {
                log.info(usersData);
            }

            formInformation.addAttribute(attribute);
            success = session.ccmSetSystemInfo(sessionName, formInformation);

            // Unlike the read path, either a failed call or a fatal error is treated as failure.
            if (!success || error.isFatalError()) {
                throw new Exception("ChangeApi.ccmSetSystemInfo() failed");
            }

            // When changes to role assignments are persisted, we should reinitialize the given database
            // handle. The return value is disregarded for now.
            CcmApi api = new CcmApi();
            api.reInitializeDatabase(databaseName);
        } catch (Exception e) {
            log.info("CmRoleAssignments: setCcmUsersData: " + e);
            throw new CcmApiException("Failed to set ccm users attribute");
        }
    }
}
