package com.torlavex.cs.ldap;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.homepage.BrowsableQueriesAssignment;
import com.torlavex.cs.homepage.BrowsableQueryAssignments;
import com.torlavex.cs.user.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * This is a helper class to the admin pages. It provides functionality that
 * uses the 'low level' access functions of {@link com.torlavex.cs.ldap.LdapCacheService}
 * and Tds Service classes.
 *
 */
@Version("%full_filespec: LdapBrowsableQueryAssignmentMgr.java,4:java:W#1 %")
public class LdapBrowsableQueryAssignmentMgr {

    private static final Logger LOG = Logger.getLogger(LdapBrowsableQueryAssignmentMgr.class);
    
    /**
     * Returns the 'scBrowseAssignmentsTimeStamp' stored in LDAP.
     * 
     * @return time stamp or Long.MIN_VALUE.
     * @throws DuplicateUserException if more than one user exists.
     * @throws NamingException
     */
    public static long getLdapBrowsableQueryAssignmentsTimeStamp() throws DuplicateUserException,
            NamingException, TdsChangeException {
    	
        // Assignments live on the shared _SYSTEM_PREFERENCES Ext entry, not per user.
        // Long.MIN_VALUE means the value is absent or not a number.
        long timeStamp = Long.MIN_VALUE;
        
        String[] attributes = new String[] { "scBrowseAssignmentsTimeStamp" };
        Map objectAttribtes = TDSService.getObjectAttribtes(
                getSynergyPersonExtFilter(),
                "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", attributes);

        try {
        	if (objectAttribtes.containsKey("scBrowseAssignmentsTimeStamp"))
        	{
        		timeStamp = Long.parseLong((String)objectAttribtes.get("scBrowseAssignmentsTimeStamp"));
        	}
        } catch (Exception e) {
        }

        return timeStamp;
    }

    /**
     * Function to retrieve the browsable query assignments from ldap.
     * 
     * @return the browsable query assignments, or null if not stored or not parsable.
     * @throws DuplicateUserException
     * @throws NamingException
     * @throws TdsChangeException
     */
    public static BrowsableQueryAssignments getLdapBrowsableQueryAssignments()
            throws DuplicateUserException, NamingException, TdsChangeException {

        BrowsableQueryAssignments assignments = null;

        String queriesXml = null;
        long timeStamp = 0;

        String[] attributes = new String[] { "scBrowseAssignments",
                "scBrowseAssignmentsTimeStamp" };
        Map objectAttribtes = TDSService.getObjectAttribtes(
                getSynergyPersonExtFilter(),
                "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", attributes);

        // Both attributes must be present. A missing one gives null, and a parse failure is logged
        // and also gives null.
        try {

            if (objectAttribtes.containsKey("scBrowseAssignments")) {
                queriesXml = (String) objectAttribtes.get("scBrowseAssignments");
            } else {
                return null;
            }

            if (objectAttribtes.containsKey("scBrowseAssignmentsTimeStamp")) {
                timeStamp = Long.parseLong((String) objectAttribtes
                        .get("scBrowseAssignmentsTimeStamp"));
            } else {
                return null; // in case a timestamp is not set for any reason
            }

            assignments = new BrowsableQueryAssignments(queriesXml, timeStamp);

        } catch (Exception e) {
            LOG.error("Failed to parse users browsable query assignment xml. " + e);
            assignments = null;
        }

        return assignments;
    }

    /**
     * Function to set the browsable query assignments in ldap.
     * 
     * @param xml the xml to be saved in ldap.
     * @return true if successfully replaced ldap dataset.
     */
    public static boolean setLdapBrowsableQueryAssignments(String xml) {

        String filter = getSynergyPersonExtFilter();
        // The system entry is created under this name when the fixed filter finds no object.
        String system_user = "_SYSTEM_PREFERENCES";

        boolean result = false;
        
        try {

            if (!TDSService.doesObjectExist(filter,
                    "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com")) {
                TDSService.createSynergyPersonExtEntry(system_user);
            }

            Hashtable attributes = new Hashtable();

            attributes.put("scBrowseAssignments", xml);
            // Every save refreshes the time stamp read by
            // getLdapBrowsableQueryAssignmentsTimeStamp.
            attributes.put("scBrowseAssignmentsTimeStamp", String
                    .valueOf(System.currentTimeMillis()));

            result = TDSService
                    .setObjectAttribtes(filter,
                            "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", attributes);

            if (!result) {
                LOG
                        .info("Failed to update LDAP with browsable query assignments for: "
                                + system_user);
            }

        } catch (Exception e) {
            // Failures are logged and reported as false, so this method does not throw.
            LOG.error("Failed to save browsable query assignments in LDAP.", e);
            result = false;
        }

        return result;

    }

    /**
     * @return cn filter for the system preferences ext object
     */
    private static String getSynergyPersonExtFilter() {
        return "(cn=_SYSTEM_PREFERENCESExt)";
    }

    /**
     * This function looks through the admin defined browsable query
     * assignments and returns the assignment for the user. If the user has no
     * assignment of their own, the queries assigned to the user's groups are
     * combined; failing that the {Everyone Else} assignment is returned if it
     * exists, else null.
     * 
     * @param userInfo
     * @return
     */
    public static BrowsableQueriesAssignment getUsersBrowsableQueriesAssignments(
            UserInfo userInfo) {

        // No stored assignments means no assignment for anyone.
        BrowsableQueryAssignments assignments = LdapCacheService
                .getBrowsableQueryAssignments(true, false);

        if (assignments == null) {
            return null;
        }

        BrowsableQueriesAssignment user = null;
        BrowsableQueriesAssignment everyoneElse = null;
        List userAssignments = assignments.getUserAssignments();
        BrowsableQueriesAssignment userAssignment = null;

        // Precedence is the user's own entry first, then the union of the user's group entries,
        // then {Everyone Else}. The loop stops at the user's entry, so an {Everyone Else} after it
        // is never recorded, which does not matter because the user's entry is returned.
        for (int i = 0; i < userAssignments.size(); i++) {

            userAssignment = (BrowsableQueriesAssignment) userAssignments
                    .get(i);

            if (userAssignment.getName().equals(userInfo.getUser())) {
                user = new BrowsableQueriesAssignment(userAssignment);
                break;
            }

            if (userAssignment.getName().equals("{Everyone Else}")) {
                everyoneElse = new BrowsableQueriesAssignment(userAssignment);
            }
        }

        if (user != null) {
            return user;
        }

        // if the name was not specifically found, check the user's groups to
        // see if there is an identical assignment name
        if (user == null) {

            List groupAssignments = assignments.getGroupAssignments();
            List assignedQueries = new ArrayList();
            List userGroups = userInfo.getGroups();

            int size = groupAssignments.size();
            for (int i = 0; i < size; i++) {
                BrowsableQueriesAssignment assignmentInfo = (BrowsableQueriesAssignment) groupAssignments
                        .get(i);

                // Group names match exactly, and queries from several groups are combined without
                // duplicates.
                if (userGroups.contains(assignmentInfo.getName())) {

                    List tempList = assignmentInfo.getBrowsableQueries();
                    for (int j = 0; j < tempList.size(); j++) {
                        if (!assignedQueries.contains(tempList.get(j))) {
                            assignedQueries.add(tempList.get(j));
                        }
                    }
                }
            }

            // If the matching groups contribute no queries, user stays null and {Everyone Else}
            // applies.
            if (assignedQueries.size() > 0) {
                // The sort is case-insensitive, so group order does not matter; for example, [b,
                // A, c] becomes [A, b, c].
                Collections.sort(assignedQueries,
                        String.CASE_INSENSITIVE_ORDER);
                user = new BrowsableQueriesAssignment(userInfo.getUser(),
                        assignedQueries);
            }
        }

        // If user name not found then use 'Everyone Else' if one is defined.
        if (user == null) {
            if (everyoneElse == null) {
                return null;
            }
            user = everyoneElse;
        }

        return user;
    }

    /**
     * Returns an instance of BrowsableQueryAssignments where the current
     * assignments in ldap are updated with the given assignments, any not
     * present are added and the time stamp is taken from the ldap instance.
     * 
     * @param assignments
     * @return
     */
    public static BrowsableQueryAssignments mergeAssignmentsWithCurrent(
            BrowsableQueryAssignments assignments) {

        // With nothing stored, the given assignments are used as they are, including their time
        // stamp.
        BrowsableQueryAssignments currentLdapInstance = LdapCacheService
                .getBrowsableQueryAssignments(false, false);

        if (currentLdapInstance == null) {
            return assignments;
        }

        List userAssignments = mergeAssignments(currentLdapInstance.getUserAssignments(), assignments.getUserAssignments());

        List groupAssignments = mergeAssignments(currentLdapInstance.getGroupAssignments(), assignments.getGroupAssignments());

        // The stored time stamp is kept, not the one carried by the given assignments.
        BrowsableQueryAssignments result = new BrowsableQueryAssignments(
                userAssignments, groupAssignments, currentLdapInstance.getTimeStamp());

        return result;
    }

    /**
     * Merge 'from' elements into 'to', from overwriting 'to' elements, remove
     * 'to' elements whose 'from' counterpart has no entries and add any 'from'
     * elements not in the 'to' list to the 'to' list.
     * 
     * @param to
     * @param from
     * @return
     */
    private static List<BrowsableQueriesAssignment> mergeAssignments(
            List<BrowsableQueriesAssignment> to,
            List<BrowsableQueriesAssignment> from) {

        // Entries match by exact name, and 'to' is changed in place and returned. Unmatched 'from'
        // entries are appended as given, even when they hold no queries.
        int fromSize = from.size();

        for (int i = 0; i < fromSize; i++) {

            BrowsableQueriesAssignment fromAssignment = from
                    .get(i);
            boolean found = false;

            for (int j = 0; j < to.size(); j++) {
                BrowsableQueriesAssignment toAssignment = to.get(j);

                if (toAssignment.getName().equals(fromAssignment.getName())) {
                    // Removing and re-adding at j keeps the list order. An entry with no queries
                    // is simply dropped.
                    to.remove(j);

                    if (fromAssignment.getBrowsableQueries().size() > 0) {
                        to.add(j, new BrowsableQueriesAssignment(fromAssignment));
                    }

                    found = true;

                    break;
                }
            }

            if (found == false) {
                to.add(fromAssignment); // add an assignment to the list.
            }
        }

        return to;
    }
}
