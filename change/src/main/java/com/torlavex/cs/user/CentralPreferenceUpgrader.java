/*
 * Moves a user's per-database preference values onto the central database's keys when the server
 * is a central server, working directly on the map given to the constructor. Each key is a base
 * name, then "_", then a database name. upgradePreferences first checks that a merge is due. It
 * then copies profile entries to their central key and blanks the copies held for other databases.
 * Next it merges each non-empty non-central configuration text and its folder lists into the
 * central ones and blanks the sources. Last it stores the map through UserPreferenceMgr and
 * returns that same, now changed, map.
 */
package com.torlavex.cs.user;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.UserConfigFileMerger;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Version("%full_filespec: CentralPreferenceUpgrader.java,2:java:W#1 %")
public class CentralPreferenceUpgrader {
    /**
     * Bases of the six folder-list keys. For each merged database, the value under each base is
     * folded into the central key and then blanked. The report, task report, format and task
     * format lists take report renames; the query and task query lists take query renames.
     */
    private static final String REPORT_DATALISTBOX      = "CRREPORTUSERDEFINED";
    private static final String QUERY_DATALISTBOX       = "CRQUERYUSERDEFINED";
    private static final String FORMAT_DATALISTBOX      = "CRQUERYREPORTUSERDEFINED";
    private static final String TASK_REPORT_DATALISTBOX = "TASKREPORTUSERDEFINED";
    private static final String TASK_QUERY_DATALISTBOX  = "TASKQUERYUSERDEFINED";
    private static final String TASK_FORMAT_DATALISTBOX = "TASKQUERYREPORTUSERDEFINED";
    private String userName;
    /**
     * The caller's own map: every step reads and writes it directly, so the caller sees the
     * changes even before upgradePreferences returns.
     */
    private Map<String, Object> preferences;
    /**
     * Read once at construction; keys ending in this name are the merge targets, and every
     * database loop skips the database with this name.
     */
    private final String centralDb;

    /**
     * Creating a new instance of the {@link CentralPreferenceUpgrader} class. It will upgrade the user
     * preferences for the user that is supplied.
     * 
     * @param userName The userName that will be upgraded
     * @param preferences The current preferences of the user (if any)
     */
    public CentralPreferenceUpgrader(String userName, Map<String, Object> preferences) {
        this.preferences = preferences;
        this.userName = userName;
        this.centralDb = PTUtility.getSystemData().getCentralCrDatabase();
    }

    /**
     * If the current server is a central server and there are other database the upgrader can upgrade the user.
     * @return {@code true} if the upgrader should upgrade the user, {@code false} otherwise.
     */
    private boolean needsUpdate() {
        // All three checks must pass: a central server, at least one non-central configuration
        // with text, and a database other than the central one.
        if (!ServiceLocator.getServerTypeService().isCentralServer()) {
            return false;
        }
        if (!hasMergersToPerform()) {
            return false;
        }
        // True as soon as one listed database name differs from the central name.
        List<DatabaseEntry> databases = ServiceLocator.databaseInfoProvider().getAllDatabases();
        boolean otherDatabase = false;
        for(DatabaseEntry db: databases) {
            if (!db.getName().equals(centralDb)) {
                otherDatabase = true;
                break;
            }
        }
        return otherDatabase;
    }

    /**
     * This will call all the methods to perform the sub tasks in merging the preferences
     * to split preferences for profiles and configuration files
     * @return The updated preferences.
     */
    public Map<String, Object> upgradePreferences() {
        if (!needsUpdate()) {
            // Nothing is changed or written to LDAP; the map comes back untouched.
            return preferences;
        }
        upgradePreferenceEntries();
        upgradeConfigurationFiles();
        // Hashtable rejects null keys and values, so every entry in the map must be non-null when
        // it is copied here.
        UserPreferenceMgr.setUserLdapInfo(userName, new Hashtable<String, Object>(preferences), new PTError()); //SUPPRESS CHECKSTYLE AvoidLiteral
        return preferences;
    }

    private void upgradePreferenceEntries() {
        Hashtable<String, Object> profileSection =  PTUtility.getSystemData().GetProfileSection();
        Set <String> keys = profileSection.keySet();
        for (String key: keys) {
            // The cast runs before the skip checks, so every value in the profile section, even a
            // skipped one, must be a ConfigEntry.
            ConfigEntry entry = (ConfigEntry) profileSection.get(key);
            // Configuration text is merged in upgradeConfigurationFiles, not copied here.
            if (key.equals("_USER_CFG")) {
                continue;
            } else if (key.equals("USER_SAVED_REPORTS")) {
                // Saved reports are never copied to the central key; only the other databases'
                // copies are blanked.
                removeAllNonCentralKeys("USER_SAVED_REPORTS");
                continue;
            }
            // Only database-scoped entries that have neither an LDAP mapping nor an LDAP alias are
            // moved.
            if (entry.GetUseDB() &&
                (PTUtility.getSystemData().GetLdapMappingEntry(key) == null) &&
                (PTUtility.getSystemData().GetLdapAliasEntry(key) == null)) {
                upgradeEntry(entry);
            }
        }
    }

    private void upgradeEntry(ConfigEntry entry) {
        String entryName = entry.GetName();
        String centralName = generateDatabaseKeyName(entryName , centralDb);
        // An existing central value wins. Otherwise the first non-null value, in database list
        // order, is copied. Example: entry "COLS", central "c", databases [c, a, b], COLS_a absent
        // and COLS_b = "x": COLS_c becomes "x".
        if (!preferences.containsKey(centralName)){
            List<DatabaseEntry> databases = ServiceLocator.databaseInfoProvider().getAllDatabases();
            for (DatabaseEntry db: databases) {
                if (db.getName().equals(centralDb)) {
                    continue;
                }

                String key = generateDatabaseKeyName(entryName,db.getName());
                Object value = preferences.get(key);
                if (value != null) {
                    preferences.put(centralName, value);
                    break;
                }
            }
        }
        // Runs whether or not a value was copied, so after this call the non-central copies are
        // blank even when the central key already existed.
        removeAllNonCentralKeys(entryName);
    }

    private void upgradeConfigurationFiles(){
        Map<String,ConfigFile> cfgFiles = getAllConfigFiles();
        // Starts from the central configuration text, or from empty text when there is none.
        String centralCfgText = (String) preferences.get(generateDatabaseKeyName("_USER_CFG_" + userName, centralDb));
        if (centralCfgText == null){
            centralCfgText = "";
        }
        ConfigFile centralCfg = new ConfigFile(1, centralCfgText);
        Set<String> names = cfgFiles.keySet();
        // Each merge's result is the input to the next, so databases are folded in the map's
        // iteration order.
        for (String name : names) {
            ConfigFile other = cfgFiles.get(name);
            UserConfigFileMerger merger = new UserConfigFileMerger(other, centralCfg);
            centralCfg = merger.performMerger();
            // Uses this merger's rename maps, so folder entries follow the names the merge gave to
            // queries and reports.
            performFolderMerge(name, merger.getQueryNameChanges(), merger.getReportNameChanges());
            // Blanking with "" rather than removing the key makes hasMergersToPerform and
            // getAllConfigFiles skip this database on a later run, so it is not merged twice.
            preferences.put(generateDatabaseKeyName("_USER_CFG_" + userName, name), "");
            preferences.put(generateDatabaseKeyName(REPORT_DATALISTBOX, name), "");
            preferences.put(generateDatabaseKeyName(QUERY_DATALISTBOX, name), "");
            preferences.put(generateDatabaseKeyName(FORMAT_DATALISTBOX, name), "");
            preferences.put(generateDatabaseKeyName(TASK_REPORT_DATALISTBOX, name), "");
            preferences.put(generateDatabaseKeyName(TASK_QUERY_DATALISTBOX, name), "");
            preferences.put(generateDatabaseKeyName(TASK_FORMAT_DATALISTBOX, name), "");

        }
        // Stores the merged configuration back under the central key as one delimited string.
        this.preferences.put(generateDatabaseKeyName("_USER_CFG_" + userName, centralDb),
                        centralCfg.CfgData2DelimitedString("[CONTINUUS_CFG_DELIMITER]"));

    }

    /**
     * Values under these keys must be Map<String, List<String>> or null. Each central key is
     * written even when both sides are absent, and then gets an empty map.
     */
    private void performFolderMerge(String db, Map<String,String> queryNameChanges, Map<String,String> reportNameChanges) {
        Map<String, List<String>> centralFolders = (Map<String, List<String>>) preferences.get(generateDatabaseKeyName(REPORT_DATALISTBOX, centralDb));
        Map<String, List<String>> dbFolders = (Map<String, List<String>>) preferences.get(generateDatabaseKeyName(REPORT_DATALISTBOX, db));
       	Map<String, List<String>> result = folderMerger(centralFolders, dbFolders, reportNameChanges);
       	preferences.put(generateDatabaseKeyName(REPORT_DATALISTBOX, centralDb), result);

       	centralFolders = (Map<String, List<String>>) preferences.get(generateDatabaseKeyName(TASK_REPORT_DATALISTBOX, centralDb));
        dbFolders = (Map<String, List<String>>) preferences.get(generateDatabaseKeyName(TASK_REPORT_DATALISTBOX, db));
        result = folderMerger(centralFolders, dbFolders, reportNameChanges);
        preferences.put(generateDatabaseKeyName(TASK_REPORT_DATALISTBOX, centralDb), result);

        centralFolders = (Map<String, List<String>>) preferences.get(generateDatabaseKeyName(FORMAT_DATALISTBOX, centralDb));
        dbFolders = (Map<String, List<String>>) preferences.get(generateDatabaseKeyName(FORMAT_DATALISTBOX, db));
        result = folderMerger(centralFolders, dbFolders, reportNameChanges);
        preferences.put(generateDatabaseKeyName(FORMAT_DATALISTBOX, centralDb), result);

        centralFolders = (Map<String, List<String>>) preferences.get(generateDatabaseKeyName(TASK_FORMAT_DATALISTBOX, centralDb));
        dbFolders = (Map<String, List<String>>) preferences.get(generateDatabaseKeyName(TASK_FORMAT_DATALISTBOX, db));
        result = folderMerger(centralFolders, dbFolders, reportNameChanges);
        preferences.put(generateDatabaseKeyName(TASK_FORMAT_DATALISTBOX, centralDb), result);

        centralFolders = (Map<String, List<String>>) preferences.get(generateDatabaseKeyName(QUERY_DATALISTBOX, centralDb));
        dbFolders = (Map<String, List<String>>) preferences.get(generateDatabaseKeyName(QUERY_DATALISTBOX, db));
        result = folderMerger(centralFolders, dbFolders, queryNameChanges);
        preferences.put(generateDatabaseKeyName(QUERY_DATALISTBOX, centralDb), result);

        centralFolders = (Map<String, List<String>>) preferences.get(generateDatabaseKeyName(TASK_QUERY_DATALISTBOX, centralDb));
        dbFolders = (Map<String, List<String>>) preferences.get(generateDatabaseKeyName(TASK_QUERY_DATALISTBOX, db));
        result = folderMerger(centralFolders, dbFolders, queryNameChanges);
        preferences.put(generateDatabaseKeyName(TASK_QUERY_DATALISTBOX, centralDb), result);
    }

    private Map<String, List<String>> folderMerger(Map<String, List<String>> centralFolders,
                    Map<String, List<String>> dbFolders, Map<String, String> changes) {
        // With no lists for the database, the central map is returned, or a new empty map if it is
        // also null. With no central lists, the database lists are copied into a new map with the
        // renames applied.
        if (dbFolders == null) {
            if (centralFolders != null) {
                return centralFolders;
            }
            return new HashMap<String, List<String>>();
        } else if (centralFolders == null) {
            centralFolders = new HashMap<String, List<String>>();
        }
        // Each database folder's names are renamed through changes, keeping unmatched names, and
        // sorted. A new folder is added as is. An existing folder's list is appended to in place
        // and re-sorted, and duplicates stay. Example: db "F" = [b, a], changes {a→a2}, central
        // "F" = [c] gives [a2, b, c]. The central lists must therefore be modifiable.
        Set<String> keys = dbFolders.keySet();
        for (String key: keys) {
            List<String> dbQueries = dbFolders.get(key);
            List<String> newValues = new ArrayList<String>(dbQueries.size());
            for (String query : dbQueries) {
                if (changes.containsKey(query)) {
                    newValues.add(changes.get(query));
                } else {
                    newValues.add(query);
                }
            }
            Collections.sort(newValues);
            if (!centralFolders.containsKey(key)) {
                centralFolders.put(key, newValues);
            } else {
                List<String> centralQueries = centralFolders.get(key);
                for (String dbQuery: newValues ) {
                    centralQueries.add(dbQuery);
                }
                Collections.sort(centralQueries);
                centralFolders.put(key, centralQueries);
            }
        }
        return centralFolders;

    }

    private boolean hasMergersToPerform() {
        // Returns true at the first non-central database whose configuration text is non-null and
        // non-empty.
        List<DatabaseEntry> databases = ServiceLocator.databaseInfoProvider().getAllDatabases();
        for(DatabaseEntry database: databases){
            if (database.getName().equals(centralDb)) {
                continue;
            }
            String key = generateDatabaseKeyName("_USER_CFG_" + userName,database.getName());
            String cfg = (String) preferences.get(key);
            // An empty string does not count, so keys blanked by an earlier run report no merge.
            if (cfg != null && !cfg.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private Map<String, ConfigFile> getAllConfigFiles() {
        // Keyed by the bare database name, not the preference key, because
        // upgradeConfigurationFiles passes that name on as the suffix for blanking and folder
        // merging.
        Map<String, ConfigFile> result = new HashMap<String, ConfigFile>();
        List<DatabaseEntry> databases = ServiceLocator.databaseInfoProvider().getAllDatabases();
        for(DatabaseEntry db: databases) {
            if (db.getName().equals(centralDb)) {
                continue;
            }
            String name = generateDatabaseKeyName("_USER_CFG_" + userName,db.getName());
            String preference = (String) preferences.get(name);
            // A configuration blanked by an earlier run was merged already; its lists are blank too.
            if (preference != null && !preference.isEmpty()) {
                result.put(db.getName(), new ConfigFile(1, preference));
            }
        }
        return result;
    }

    /**
     * Only keys already present are set to ""; absent keys stay absent, and the central key is
     * never touched.
     */
    private void removeAllNonCentralKeys(String entrykey) {
        List<DatabaseEntry> databases = ServiceLocator.databaseInfoProvider().getAllDatabases();
        for (DatabaseEntry db : databases) {
            if (db.getName().equals(centralDb)) {
                continue;
            }
            String key = generateDatabaseKeyName(entrykey, db.getName());
            if (preferences.containsKey(key)) {
                preferences.put(key, "");
            }
        }
    }

    /**
     * Example: base "_USER_CFG_u1" and database "db2" give "_USER_CFG_u1_db2".
     */
    private String generateDatabaseKeyName(String base ,String database) {
        StringBuilder keyName = new StringBuilder(base);
        keyName.append("_");
        keyName.append(database);
        return keyName.toString();
    }
}
