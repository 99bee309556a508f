package com.torlavex.cs.ldap;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.homepage.BrowsableQueries;
import com.torlavex.cs.homepage.BrowsableQueriesAssignment;
import com.torlavex.cs.homepage.BrowsableQuery;
import com.torlavex.cs.homepage.UnknownBrowsableQueryException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

@Version("%full_filespec: LdapBrowsableQueriesMgr.java,4:java:W#1 %")
public class LdapBrowsableQueriesMgr {

    private static final Logger LOG = Logger.getLogger(LdapBrowsableQueriesMgr.class);
    
    /**
     * Returns the 'scBrowseTimeStamp' stored in LDAP for the user.
     * 
     * @param userName
     * @return time stamp or Long.MIN_VALUE.
     * @throws DuplicateUserException
     * @throws NamingException
     * @throws TdsChangeException
     */
    public static long getLdapBrowseTimeStamp(String userName) throws DuplicateUserException,
            NamingException, TdsChangeException {

        // Long.MIN_VALUE stands for no time stamp and is below any stored value; it is returned
        // when the attribute is absent or not a number.
        long timeStamp = Long.MIN_VALUE;
        
        String[] attributes = new String[] { "scBrowseTimeStamp" };
        Map objectAttribtes = TDSService.getObjectAttribtes(
                getSynergyPersonExtFilter(userName),
                "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", attributes);

        // Only a missing or unparsable value is swallowed here; lookup failures above propagate to
        // the caller.
        try {
            if (objectAttribtes.containsKey("scBrowseTimeStamp"))
            {
                timeStamp = Long.parseLong((String)objectAttribtes.get("scBrowseTimeStamp"));
            }
        } catch (Exception e) {
        }

        return timeStamp;
    }


    /**
     * Function to retrieve a user's home page from ldap.
     * 
     * @param userName
     * @return the user's home pages, or null if not stored or not parsable.
     * @throws DuplicateUserException
     * @throws NamingException
     * @throws TdsChangeException
     */
    public static BrowsableQueries getLdapBrowsableQueries(String userName)
            throws DuplicateUserException, NamingException, TdsChangeException {

        BrowsableQueries browsableQueries = null;

        String queriesXml = null;
        long timeStamp = 0;

        String[] attributes = new String[] { "scBrowse",
                "scBrowseTimeStamp" };
        Map objectAttribtes = TDSService.getObjectAttribtes(
                getSynergyPersonExtFilter(userName),
                "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", attributes);

        // Both attributes are required. If either is missing the result is null rather than a
        // partial object, and a failure to parse the time stamp or the XML is logged and also
        // gives null.
        try {

            if (objectAttribtes.containsKey("scBrowse")) {
                queriesXml = (String) objectAttribtes.get("scBrowse");
            } else {
                return null;
            }

            if (objectAttribtes.containsKey("scBrowseTimeStamp")) {
                timeStamp = Long.parseLong((String) objectAttribtes
                        .get("scBrowseTimeStamp"));
            } else {
                return null; // in case a timestamp is not set for any reason
            }

            browsableQueries = new BrowsableQueries(queriesXml, timeStamp);

        } catch (Exception e) {
            LOG.error("Failed to parse users home page xml. " + e);
            browsableQueries = null;
        }

        return browsableQueries;
    }


    /**
     * Function to set the user's home page in ldap.
     * 
     * @param userName
     * @param queriesXml
     * @return true if successfully replaced ldap dataset.
     */
    public static boolean setLdapBrowsableQueries(String userName,
            String queriesXml) {

        // For user "bob" the filter is "(cn=bobExt)"; a null name becomes "(cn=nullExt)" through
        // String.valueOf.
        String filter = getSynergyPersonExtFilter(userName);

        boolean result = false;

        try {

            if (!TDSService.doesObjectExist(filter,
                    "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com")) {
                // The Ext entry is created first so that the attribute write below has an object
                // to update.
                TDSService.createSynergyPersonExtEntry(userName);
            }

            Hashtable attributes = new Hashtable();

            attributes.put("scBrowse", queriesXml);
            // Every save refreshes the stored time stamp, which getLdapBrowseTimeStamp returns.
            attributes.put("scBrowseTimeStamp", String
                    .valueOf(System.currentTimeMillis()));

            result = TDSService
                    .setObjectAttribtes(filter,
                            "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", attributes);

            if (!result) {
                LOG
                        .info("Failed to update LDAP with users home page for user: "
                                + userName);
            }

        } catch (Exception e) {
            // Any failure is logged and reported as false, so this method does not throw.
            LOG.error("Failed to save home pages in LDAP.", e);
        }

        return result;

    }


    /**
     * 
     * @param changeUserName
     * @return
     */
    private static String getSynergyPersonExtFilter(String changeUserName) {
        // cn filter for synergy person ext objects
        return "(cn=" + escapeFilterValue(String.valueOf(changeUserName)) + "Ext)";
    }

    /**
     * Escapes a value for use inside an LDAP search filter (RFC 4515).
     * 
     * @param value
     * @return the escaped value
     */
    private static String escapeFilterValue(String value) {
        // Backslash, asterisk, parentheses and NUL become a backslash plus two hex digits, so a
        // name cannot add wildcards or filter clauses; for example, "a*(b" becomes "a\2a\28b".
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\':
                sb.append("\\5c");
                break;
            case '*':
                sb.append("\\2a");
                break;
            case '(':
                sb.append("\\28");
                break;
            case ')':
                sb.append("\\29");
                break;
            case '\0':
                sb.append("\\00");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Function to merge in the browsable queries assigned to the user by an
     * admin. If there are conflicts the user's browsable query is used.
     * 
     * @param userBrowsableQueries
     * @param userInfo
     * @return
     */
    public static BrowsableQueries mergeUserWithAdminDefined(
            BrowsableQueries userBrowsableQueries, UserInfo userInfo) {

        // With no admin assignment, the user's own queries are returned unchanged, which may be
        // null.
        BrowsableQueriesAssignment adminAssignments = LdapBrowsableQueryAssignmentMgr
                .getUsersBrowsableQueriesAssignments(userInfo);

        if (adminAssignments == null) {
            return userBrowsableQueries;
        }

        List adminDefinedQueryNames = adminAssignments.getBrowsableQueries();

        // Assigned names are resolved against the system query set, and names it no longer holds
        // are skipped.
        BrowsableQueries systemQueries = LdapCacheService.getBrowsableQueries(
                userInfo, true, false, true);

        List users;
        // With no user queries, start from an empty list so that the admin queries can still be
        // added.
        if (userBrowsableQueries == null) {
            users = new ArrayList();
        } else {
            users = userBrowsableQueries.getBrowsableQueries();
        }

        // put in any browsable query assigned that the user did not configure
        // themself
        for (int i = 0; i < adminDefinedQueryNames.size(); i++) {

            String name = (String) adminDefinedQueryNames.get(i);

            boolean found = false;
            // Names match case-sensitively, and a user's query with the same name is kept instead
            // of the admin one.
            for (int j = 0; j < users.size(); j++) {
                if (name.equals(((BrowsableQuery) users.get(j))
                        .getName())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                try {
                    users.add(systemQueries.getBrowsableQuery(name));
                } catch (UnknownBrowsableQueryException e) {
                    if (LOG.isDebugEnabled()) {
                        LOG.error("User '" + userInfo.getUser()
                                + "' has an invalid admin browsable query '"
                                + name
                                + "' assigned. This browsable query no longer exists.");
                    }
                }
            }
        }

        // The merged set gets a new ConfigFile and Long.MIN_VALUE, the same value used above for
        // "no time stamp".
        return new BrowsableQueries(users, new ConfigFile(), Long.MIN_VALUE);
    }


    /**
     * Function to completely override a users browsable query configuration
     * with the assigned browsable queries.
     * 
     * @param assignBrowsableQueries
     * @param user
     * @param updateLdapImmediately
     * @return
     * @throws MissingConfigEntryException
     */
    public static BrowsableQueries overRideCurrent(
            BrowsableQueries assignBrowsableQueries, UserInfo user,
            boolean updateLdapImmediately) throws MissingConfigEntryException {

        // When the user has nothing stored, the result is built purely from the assigned queries.
        BrowsableQueries usersCurrentQueries = LdapCacheService
                .getBrowsableQueries(user, updateLdapImmediately, false, false);

        if (usersCurrentQueries == null) {
            // As the user has no browsable queries just create
            // the assigned ones..
            return createBrowsableQueries(assignBrowsableQueries, user,
                    updateLdapImmediately);
        }

        ConfigFile newConfig = usersCurrentQueries.getConfigFile();

        List currentBrowsableQueries = usersCurrentQueries
                .getBrowsableQueries();

        List assignedQueries = assignBrowsableQueries.getBrowsableQueries();

        // want to remove queries from users config that do not exist in the
        // assigned list
        for (int i = currentBrowsableQueries.size() - 1; i > -1; --i) {

            // The loop runs from the end so that remove(i) does not shift entries that have not
            // been visited yet.
            BrowsableQuery currentQuery = (BrowsableQuery) currentBrowsableQueries
                    .get(i);
            boolean found = false;

            for (int j = 0; j < assignedQueries.size(); j++) {

                BrowsableQuery assignQuery = (BrowsableQuery) assignedQueries
                        .get(j);

                // Removal matches names exactly, while the add pass below ignores case.
                if (currentQuery.getName().equals(assignQuery.getName())) {
                    found = true;
                    break;
                }
            }

            // remove the entries that are not in the assigned set
            if (found == false) {
                newConfig.DeleteQueryEntry(currentQuery.getName());
                currentBrowsableQueries.remove(i);
            }

        }

        SystemData sysData = PTUtility.getSystemData();

        // add into users config any entries that don't already exist
        for (int i = 0; i < assignedQueries.size(); i++) {

            BrowsableQuery assignedQuery = (BrowsableQuery) assignedQueries
                    .get(i);
            boolean doesNotExist = true;

            for (int j = 0; j < currentBrowsableQueries.size(); j++) {

                BrowsableQuery currentQuery = (BrowsableQuery) currentBrowsableQueries
                        .get(j);

                if (assignedQuery.getName().equalsIgnoreCase(
                        currentQuery.getName())) {

                    // if the config type has changed remove it from the
                    // current list and delete its ConfigFile entry so that
                    // it is recreated
                    if (assignedQuery.getConfigType() != currentQuery
                            .getConfigType()) {

                        newConfig.DeleteQueryEntry(assignedQuery.getName());
                        // The loop breaks right after remove(j), so the shifted index is never
                        // reused. doesNotExist stays true, so the query is re-added with its new
                        // config type.
                        currentBrowsableQueries.remove(j);

                    } else {
                        doesNotExist = false;
                    }

                    break;
                }
            }

            // Add the queries in the assign list that don't already exist and
            // add entry to ConfigFile
            if (doesNotExist) {

                // Get this query entry config from the system.
                ConfigEntry newEntry = sysData.GetQueryItem(assignedQuery
                        .getName(), user.getToken(), assignedQuery
                        .getConfigType(), new PTError());

                if (newEntry == null) {
                    String str = PTUtility.getSystemData().getResourceString(
                            "missingQueryEntryX", assignedQuery.getName());
                    throw new MissingConfigEntryException(str);
                }

                newConfig.NewQuery(assignedQuery.getName(), newEntry
                        .GetQryString(), newEntry.GetQryTemplate(), newEntry
                        .GetDescription());

                // add new entry
                currentBrowsableQueries.add(new BrowsableQuery(assignedQuery
                        .getName(), 6, updateLdapImmediately));
            }
        }
        
        
        // create new BrowsableQueries;
        BrowsableQueries updatedQueries = new BrowsableQueries(
                currentBrowsableQueries, newConfig,
                usersCurrentQueries.getTimeStamp());
        
        // The result keeps the user's stored time stamp, not the current time.
        return updatedQueries;
    }


    /**
     * Creates a new instance of BrowsableQueries. Creates a new ConfigFile and
     * then loops over the assigned queries and calls
     * GetQueryItem(String, String, int, PTError) for each query (using the
     * query's config type); if the entry is found it uses
     * NewQuery(String, String, String, String) to put the query into the
     * ConfigFile, otherwise a MissingConfigEntryException is thrown. The
     * BrowsableQuerys are created in the same order as the assigned query list.
     * 
     * @param assignBrowsableQueries
     * @param user
     * @param updateLdapImmediately
     * @return
     * @throws MissingConfigEntryException
     */
    private static BrowsableQueries createBrowsableQueries(
            BrowsableQueries assignBrowsableQueries, UserInfo user,
            boolean updateLdapImmediately) throws MissingConfigEntryException {

        ConfigFile newConfig = new ConfigFile();
        SystemData sysData = PTUtility.getSystemData();
        List assignedQueries = assignBrowsableQueries.getBrowsableQueries();
        List newBrowsableQueryList = new ArrayList();

        for (Iterator iter = assignedQueries.iterator(); iter.hasNext();) {

            BrowsableQuery bq = (BrowsableQuery) iter.next();

            // The entry is added before the lookup, but a missing config entry throws and the
            // whole list is discarded.
            newBrowsableQueryList.add(new BrowsableQuery(bq.getName(),
                    6, updateLdapImmediately));

            ConfigEntry newEntry = sysData.GetQueryItem(bq.getName(), user
                    .getToken(), bq.getConfigType(), new PTError());

            if (newEntry == null) {
                String str = PTUtility.getSystemData().getResourceString(
                        "missingQueryEntryX", bq.getName());
                throw new MissingConfigEntryException(str);
            }

            newConfig.NewQuery(bq.getName(), newEntry.GetQryString(), newEntry
                    .GetQryTemplate(), newEntry.GetDescription());
        }

        // Unlike overRideCurrent, a newly built set is stamped with the current time.
        return new BrowsableQueries(newBrowsableQueryList, newConfig, System
                .currentTimeMillis());
    }
}
