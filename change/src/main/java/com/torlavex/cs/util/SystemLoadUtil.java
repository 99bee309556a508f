/*
 * Builds a per-database load summary for the local databases and exposes overall user and session
 * totals. getDataBaseLoad first groups the collapsed active users from the session table by
 * database name. It then builds one DatabaseObject per group, holding the database label, the
 * session-pool size and the active-user count. Last, it adds an entry with an empty user list for
 * each local database that has no connected users. Every count is read from the session table at
 * call time.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.api.User;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.date.DateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SystemLoadUtil {
    public static List<DatabaseObject> getDataBaseLoad() {
        // Raw list of DatabaseObject: databases with connected users come first, then the
        // unconnected ones.
        List databaseObjects = new ArrayList();

        List dbNames = ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames();

        // Maps a database name to the User wrappers connected to it; only names found in dbNames
        // become keys.
        Map database_users = new HashMap();

        Collection users = PTUtility.getSessionTable().getUserTable().getCollapsedActiveUsers();
        Iterator it = users.iterator();
        UserInfo userInfo;
        while(it.hasNext()) {
            userInfo = (UserInfo)it.next();
            // Skips null entries and users whose database is not local, so non-local databases
            // never get a summary here.
            if((userInfo == null) || (!dbNames.contains(userInfo.getDatabase())))
            {
                continue;
            }
            User user = new User(userInfo);
            if (database_users.containsKey(userInfo.getDatabase()))
            {
                List userList = (java.util.List)database_users.get(userInfo.getDatabase());
                // Covers a key that is present but holds a null list, by replacing it with a fresh
                // list before adding.
                if(userList == null) {
                    userList = new ArrayList();
                    database_users.put(userInfo.getDatabase(), userList);
                }
                userList.add(user);
            } else {
                // An empty database name never starts a new group, so users with an empty database
                // name are dropped.
                if (!"".equals(userInfo.getDatabase())) {
                    List userList = new ArrayList();
                    userList.add(user);
                    database_users.put(userInfo.getDatabase(), userList);
                }
            }
        }

        DatabaseObject databaseObject;
        // The iteration order of the HashMap keys decides the order of the connected databases in
        // the result.
        for(String databaseName : (Set<String>)database_users.keySet()) {
            String databaseLabel =  ServiceLocator.databaseInfoProvider().getDatabase(databaseName).getLabel();
            databaseObject = new DatabaseObject(databaseName, databaseLabel, (List)database_users.get(databaseName));
            databaseObject.setActiveStatus();
            databaseObject.setSessionList();
            databaseObject.setCmSessionCount(PTUtility.getSessionTable().getSessionPool().getSizeFor(databaseName));
            databaseObject.setActiveUserCount(PTUtility.getSessionTable().getUserTable().activeUserCount(databaseName));
            databaseObjects.add(databaseObject);
        }

        // Add databases which have no one connected
        for(String databaseName : (List<String>)dbNames) {
            String databaseLabel =  ServiceLocator.databaseInfoProvider().getDatabase(databaseName).getLabel();
            databaseObject = new DatabaseObject(databaseName, databaseLabel, new ArrayList());
            databaseObject.setActiveStatus();
            databaseObject.setSessionList();
            databaseObject.setCmSessionCount(PTUtility.getSessionTable().getSessionPool().getSizeFor(databaseName));
            databaseObject.setActiveUserCount(PTUtility.getSessionTable().getUserTable().activeUserCount(databaseName));
            // Relies on DatabaseObject's equality test to skip databases already added with their
            // users in the first loop.
            if(!databaseObjects.contains(databaseObject)) {
                databaseObjects.add(databaseObject);
            }
        }

        return databaseObjects;

    }

    public static int getAllActiveUserCount() {
        // Counts collapsed active users across every database without the local-name filter that
        // getDataBaseLoad applies.
        return PTUtility.getSessionTable().getUserTable().getCollapsedActiveUsers().size();
    }

    public static int getAllDatabaseSessionCount() {
        return PTUtility.getSessionTable().getSessionPool().getSize();
    }

    public static String formatDate(long lastUpdatedInMilis) {
        // Takes epoch milliseconds, as returned by System.currentTimeMillis(), and renders them
        // with the DateUtils unambiguous date-time format.
        return DateUtils.formatAsUnambiguousDateTime(new Date(lastUpdatedInMilis));
    }
}
