/*
 * Caches, per database, a map from id to name for every row of the release table. The map is
 * loaded on the first request for that database, and refresh drops every cached map. Callers get
 * read-only views.
 */
package com.torlavex.cs.repo;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.Connections;
import com.torlavex.cs.util.Generic;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

@Version("%full_filespec: Releases.java,1:java:W#1 %")
public class Releases {
    private final Connections connections;
    /**
     * The maps are stored writable and are only wrapped when returned.
     */
    private final ConcurrentMap<String, Map<Integer, String>> releasesByDatabase = Generic.concurrentHashMap();

    public Releases(Connections connections) {
        this.connections = connections;
    }

    /**
     * After this call, the next request for each database queries the release table again.
     */
    public void refresh() {
        releasesByDatabase.clear();
    }
    
    public Map<Integer, String> releasesForDatabase(String database) throws SQLException {
        Map<Integer, String> releases = releasesByDatabase.get(database);
        if (releases != null) {
            // The read-only view keeps callers from changing the shared cached map.
            return Collections.unmodifiableMap(releases);
        }

        releases = loadReleases(database);
        releasesByDatabase.put(database, releases);
        return Collections.unmodifiableMap(releases);
    }

    /**
     * Reads the whole release table in one query and closes the statement and connection even on
     * failure; if an id repeats, the last row read wins.
     */
    Map<Integer, String> loadReleases(String database) throws SQLException {
        Connection conn = connections.getConnection(database);
        try {
            Statement stmnt = conn.createStatement();
            try {
                ResultSet rs = stmnt.executeQuery("SELECT * FROM release");
                Map<Integer, String> releaseMap = Generic.hashMap();
                while (rs.next()) {
                    String name = rs.getString("name");
                    int id = rs.getInt("id");
                    releaseMap.put(new Integer(id), name);
                }
                return releaseMap;
            } finally {
                stmnt.close();
            }
        } finally {
            conn.close();
        }
    }

}
