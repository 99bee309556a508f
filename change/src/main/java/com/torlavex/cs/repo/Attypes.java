/*
 * Resolves each attype of a database to one BaseType and caches the result per database name. An
 * attype is a compver row with cvtype 'attype', and its optional super_type attribute names its
 * parent. baseTypesForDatabase returns a cached map if there is one; otherwise loadAllAttypes
 * reads every attype with its parent name, mapToBaseTypes follows each chain to its root, and the
 * map is cached. refresh empties the cache, so the next request for any database queries it again.
 */
package com.torlavex.cs.repo;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.Connections;
import com.torlavex.cs.util.Generic;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

@Version("%full_filespec: Attypes.java,2:java:W#1 %")
public class Attypes {
    private static final Logger log = Logger.getLogger(Attypes.class);

    /**
     * The name of each constant is matched exactly, including case, against the name of a root
     * attype.
     */
    enum BaseType {
        BOOLEAN("boolean"),
        INTEGER("integer"),
        FLOAT("float"),
        STRING("string"),
        TEXT("text"),
        TIME("time"),

        ACC_METHOD("acc_method"),
        ACC_DATA("acc_data");

        final String name;

        private BaseType(String name) {
            this.name = name;
        }

        /**
         * On an unknown name it throws IllegalArgumentException, which mapToBaseTypes catches and
         * turns into STRING.
         */
        public static BaseType forName(String name) {
            for (BaseType bt : values()) {
                if (bt.name.equals(name)) {
                    return bt;
                }
            }
            throw new IllegalArgumentException(name + " is not a known base atype.");
        }
    }

    /**
     * Keyed by database name; the cached maps are handed to callers as they are, not wrapped.
     */
    private final ConcurrentMap<String, Map<Integer, BaseType>> baseTypesByDatabase = Generic.concurrentHashMap();

    private final Connections connections;

    public Attypes(Connections connections) {
        this.connections = connections;
    }
    
    public void refresh() {
        baseTypesByDatabase.clear();
    }

    /**
     * Uses the cached map when there is one; otherwise it loads, caches and returns a new map.
     */
    public Map<Integer, BaseType> baseTypesForDatabase(String database) throws SQLException {
        Map<Integer, BaseType> baseTypes = baseTypesByDatabase.get(database);
        if (baseTypes != null) {
            return baseTypes;
        }

        baseTypes = mapToBaseTypes(loadAllAttypes(database));
        baseTypesByDatabase.put(database, baseTypes);
        return baseTypes;
    }

    /**
     * One attype row: its compver id, its name, and the name of its super type, or null for a
     * root.
     */
    static class Attype {
        private final String name;
        private final int cvid;
        private final String superType;

        public Attype(int cvid, String name, String superType) {
            this.name = name;
            this.cvid = cvid;
            this.superType = superType;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Runs one query for all attype rows and then one more query per row for its super type, all
     * on the same connection, which is closed even on failure. Rows are keyed by name, so when two
     * rows share a name the one read last is kept.
     */
    Map<String, Attype> loadAllAttypes(String database) throws SQLException {
        Connection conn = connections.getConnection(database);
        try {
            Statement stmnt = conn.createStatement();
            try {
                ResultSet rs = stmnt.executeQuery("SELECT * FROM compver WHERE cvtype='attype'");
                Map<String, Attype> attypesByName = Generic.hashMap();
                while (rs.next()) {
                    String name = rs.getString("name");
                    int id = rs.getInt("id");
                    String superType = loadSuperType(conn, id);
                    attypesByName.put(name, new Attype(id, name, superType));
                }
                return attypesByName;
            } finally {
                stmnt.close();
            }
        } finally {
            conn.close();
        }
    }

    /**
     * Returns the strval of the first matching super_type attribute, or null when there is none,
     * which makes the attype a root.
     */
    private String loadSuperType(Connection conn, int cvid) throws SQLException {
        Statement stmnt = conn.createStatement();
        try {
            ResultSet rs = stmnt.executeQuery("SELECT strval FROM attrib WHERE name='super_type' and is_attr_of="
                    + cvid);
            if (!rs.next()) {
                return null;
            }
            return rs.getString("strval");
        } finally {
            stmnt.close();
        }
    }

    /**
     * Follows super type names until it reaches an attype with none. For example, A with super
     * type B, and B with super type "string", ends at "string". It throws when a name in the chain
     * is not among the loaded attypes.
     */
    private static Attype findBaseType(Attype type, Map<String, Attype> attypesByName) {
        Attype attype = type;
        for (; attype.superType != null;) {
            Attype superAttype = attypesByName.get(attype.superType);
            if (superAttype == null) {
                throw new IllegalArgumentException("No super attype with name " + attype.superType);
            }
            attype = superAttype;
        }
        return attype;
    }

    /**
     * Maps each attype's cvid to the BaseType of its root. A broken chain, or a root whose name is
     * not a BaseType, is logged and treated as STRING.
     */
    private static Map<Integer, BaseType> mapToBaseTypes(Map<String, Attype> attypesByName) {
        Map<Integer, BaseType> baseTypes = Generic.hashMap(attypesByName.size());
        for (Attype attype : attypesByName.values()) {
            try {
                Attype type = findBaseType(attype, attypesByName);
                baseTypes.put(attype.cvid, BaseType.forName(type.name));
            } catch (IllegalArgumentException e) {
                log.warn("The attype '" + attype.name + "' has an invalid super type. Assuming it is of type 'string'.");
                baseTypes.put(attype.cvid, BaseType.STRING);
            }
        }
        return baseTypes;
    }
}
