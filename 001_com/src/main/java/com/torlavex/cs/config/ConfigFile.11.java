package com.torlavex.cs.config;

import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.session.HostSettings;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.DateUtils;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ConfigFile {
    static final Logger log = Logger.getLogger(ConfigFile.class);

    /**
     * Hashtable to hold system configuration settings
     */
    private volatile Hashtable cfgSystem;

    /**
     * Expects the query block to be followed directly by one definition block, then any number of
     * relation blocks, each followed directly by its own definition. Returns null on any missing
     * tag, empty body or unexpected tag, so callers get either the whole list or nothing.
     */
    private Vector parseReportData(String buf) {
        int startelem, endelem, ElementStartPos;
        String t, relation;
        Vector report = new Vector();

        endelem = buf.indexOf("[/QUERY]");
        if (endelem < 0)
            return null;

        ElementStartPos = endelem + "[/QUERY]".length();

        // relation types: 17 = problem, 18 = task, 19 = object
        if (buf.substring(ElementStartPos,
                ElementStartPos + "[PROBLEM_DEF]".length()).compareTo("[PROBLEM_DEF]") == 0) {
            t = StringUtils.extract(buf, "[PROBLEM_DEF]",
                    "[/PROBLEM_DEF]", ElementStartPos);
            if (t.length() == 0) {
                return null;
            }
            endelem = buf.indexOf("[/PROBLEM_DEF]");
            if (endelem < 0)
                return null;
            // The first entry has an empty relation; only entries from the relation loop carry
            // one.
            report.addElement(new RelationProperties("", t, 17));

            endelem += "[/PROBLEM_DEF]".length();
        } else if (buf.substring(ElementStartPos,
                ElementStartPos + "[TASK_DEF]".length()).compareTo("[TASK_DEF]") == 0) {
            t = StringUtils.extract(buf, "[TASK_DEF]", "[/TASK_DEF]",
                    ElementStartPos);
            if (t.length() == 0) {
                return null;
            }
            endelem = buf.indexOf("[/TASK_DEF]");
            if (endelem < 0)
                return null;
            report.addElement(new RelationProperties("", t, 18));
            endelem += "[/TASK_DEF]".length();
        } else if (buf.substring(ElementStartPos,
                ElementStartPos + "[OBJECT_DEF]".length()).compareTo("[OBJECT_DEF]") == 0) {
            t = StringUtils.extract(buf, "[OBJECT_DEF]", "[/OBJECT_DEF]",
                    ElementStartPos);
            if (t.length() == 0) {
                return null;
            }
            endelem = buf.indexOf("[/OBJECT_DEF]");
            if (endelem < 0)
                return null;
            report.addElement(new RelationProperties("", t, 19));
            endelem += "[/OBJECT_DEF]".length();
        } else {
            return null;
        }

        /* parse through relations */
        while (endelem > 0) {
            startelem = buf.indexOf("[RELATION]", endelem);
            if (startelem < 0) {
                break; // no more
            }

            relation = StringUtils.extract(buf, "[RELATION]", "[/RELATION]",
                    endelem);
            if (relation.length() == 0) {
                return null;
            }
            // The closing relation tag is searched from the previous end, so a relation body
            // cannot reach into the next block.
            endelem = buf.indexOf("[/RELATION]", endelem);
            if (endelem < 0)
                return null;
            ElementStartPos = endelem + "[/RELATION]".length();

            if (buf.substring(ElementStartPos,
                    ElementStartPos + "[PROBLEM_DEF]".length()).compareTo("[PROBLEM_DEF]") == 0) {
                t = StringUtils.extract(buf, "[PROBLEM_DEF]",
                        "[/PROBLEM_DEF]", ElementStartPos);
                if (t.length() == 0) {
                    return null;
                }
                endelem = buf.indexOf("[/PROBLEM_DEF]", ElementStartPos);
                if (endelem < 0)
                    return null;
                report.addElement(new RelationProperties(relation, t, 17));
                endelem += "[/PROBLEM_DEF]".length();
            } else if (buf.substring(ElementStartPos,
                    ElementStartPos + "[TASK_DEF]".length()).compareTo("[TASK_DEF]") == 0) {
                t = StringUtils.extract(buf, "[TASK_DEF]", "[/TASK_DEF]",
                        ElementStartPos);
                if (t.length() == 0) {
                    return null;
                }
                endelem = buf.indexOf("[/TASK_DEF]", ElementStartPos);
                if (endelem < 0)
                    return null;
                report.addElement(new RelationProperties(relation, t, 18));
                endelem += "[/TASK_DEF]".length();
            } else if (buf.substring(ElementStartPos,
                    ElementStartPos + "[OBJECT_DEF]".length()).compareTo("[OBJECT_DEF]") == 0) {
                t = StringUtils.extract(buf, "[OBJECT_DEF]",
                        "[/OBJECT_DEF]", ElementStartPos);
                if (t.length() == 0) {
                    return null;
                }
                endelem = buf.indexOf("[/OBJECT_DEF]", ElementStartPos);
                if (endelem < 0)
                    return null;
                report.addElement(new RelationProperties(relation, t, 19));
                endelem += "[/OBJECT_DEF]".length();
            } else {
                // no problem, task or object definition for this relation, data corrupt
                return null;
            }
        }

        return report;
    }

    /**
     * Wraps each token as an open tag "[x]" or a close tag "[/x]". For example, "dev|qa" with
     * delimiter "|" gives "[dev]", "[qa]". An empty input gives an empty list, but a trailing
     * delimiter adds an empty tag "[]". A null delimiter falls back to GetDelimiter().
     */
    private Vector parseRoles(String rolst, boolean isopenTag,
            String delimiter) {

        Vector roles = new Vector();
        int start, end;
        String s;
        start = 0;
        end = 0;

        if (rolst.length() == 0) {
            return roles; // empty list
        }
        String delim = (delimiter == null) ? GetDelimiter() : delimiter;
        while ((end = rolst.indexOf(delim, start)) != -1) {

            s = rolst.substring(start, end);

            if (isopenTag) {
                roles.addElement("[" + s + "]");
            } else // close tag
            {
                roles.addElement("[/" + s + "]");
            }
            start = end + delim.length();
        }

        // last element (or only element if there was no delimiter)
        s = rolst.substring(start);

        if (isopenTag) {
            roles.addElement("[" + s + "]");
        } else // close tag
        {
            roles.addElement("[/" + s + "]");
        }

        return roles;
    }

    private Hashtable parseBOS(String bosStr) {

        Hashtable boses = new Hashtable();
        int start = 0, end = 0, pos = 0;
        String s;

        if (bosStr.length() == 0) {
            return boses; // empty list
        }

        // The search uses the delimiter's full text, but start then moves by one character, so the
        // delimiter is taken to be one character long.
        while ((end = bosStr.indexOf(GetDelimiter(), start)) != -1) {

            s = bosStr.substring(start, end);
            pos = 0;

            // Splits on the first colon only, so "name:a:b" maps "name" to "a:b". An entry with no
            // colon maps to "LF". A repeated name keeps the last value.
            if ((pos = s.indexOf(":", pos)) != -1) {
                boses.put(s.substring(0, pos), s.substring(pos + 1));
            } else {
                boses.put(s, "LF");
            }
            start = end + 1;
        }

        // last element (or only element if there was no delimiter)
        s = bosStr.substring(start);

        if ((pos = s.indexOf(":", 0)) != -1) {
            boses.put(s.substring(0, pos), s.substring(pos + 1));
        } else {
            boses.put(s, "LF");
        }

        return boses;
    }

    /**
     * Merges role values into the per-web-role list. The table is created on first use. Repeated
     * calls for the same web role add only values not already present, so the list stays free of
     * duplicates.
     */
    private void systemCcmRoles(String webrole, String roleval) {

        Hashtable th_CcmRoles = (Hashtable) cfgSystem.get("[CCM_ROLE]");
        if (th_CcmRoles == null) {
            // this is the first role, create CcmRole Hashtable entry
            th_CcmRoles = new Hashtable();
            th_CcmRoles.put(webrole, PTUtility.parseValues(roleval,
                    GetDelimiter()));
            cfgSystem.put("[CCM_ROLE]", th_CcmRoles);
        } else {
            // add web role or ccm role value if not present
            Vector ccmroles = (Vector) th_CcmRoles.get(webrole);

            if (ccmroles == null) {
                // create web role entry
                th_CcmRoles.put(webrole, PTUtility.parseValues(roleval,
                        GetDelimiter()));
            } else {
                // test each possible roleval for existence
                for (String role : PTUtility.parseValues(roleval,
                        GetDelimiter())) {
                    if (ccmroles.contains(role) == false) {
                        // add role value
                        ccmroles.add(role);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
	public Vector<String> GetWebRoles(String ccmrole) {
        
        // The role table exists only after systemCcmRoles has run at least once.
        Hashtable<String, Vector> roles = (Hashtable) cfgSystem.get("[CCM_ROLE]");
        return (roles.get(ccmrole));
    }

    public Hashtable<String, Vector<String>> GetCcmRoles() {
        return (Hashtable) cfgSystem.get("[CCM_ROLE]");
    }

    private void SystemBOS(String boses) {
        cfgSystem.put("[BROWSER_OS]", parseBOS(boses));
    }

    private void SystemGeneratedLinks(String ulktype) {
        cfgSystem.put("[GENERATED_LINKS]", ulktype);
    }

    private void SystemDefaultHostType(String defaultType) {
        cfgSystem.put("[DEFAULT_HOST_TYPE]", defaultType);
    }

    private void SystemReportSaveLimit(String rlimit) {
        cfgSystem.put("[REPORT_SAVE_LIMIT]", rlimit);
    }

    private void systemCrstatusHyperlink(String qvalue) {
        cfgSystem.put("[ENABLE_CRSTATUS_HYPERLINKS]", qvalue);
    }

    /**
     * The value is in minutes and is stored as a Long in milliseconds. For example, 15 gives
     * 900000. Zero, a negative number or an unparsable value store 0.
     */
    private void SystemUserSessionTimeout(String value) {

        long millis = 0;

        try {
            millis = Long.parseLong(value);
        } catch (NumberFormatException e) {
            log.info("Invalid value for [USER_SESSION_TIMEOUT]: " + value
                            + ". Integer value expected.");
            millis = 0;
        }

        if (millis <= 0) {
            millis = 0;
        } else {
            millis = millis * 60 * 1000;
        }

        cfgSystem.put("[USER_SESSION_TIMEOUT]", new Long(millis));
    }

    private void SystemSearchIndexTimer(String timer) {
        cfgSystem.put("[SEARCH_INDEX_TIMER]", timer);
    }

    public void setSearchIndexerDisabled(String disableIndexer) {
        cfgSystem.put("[DISABLE_SEARCH_INDEX]", disableIndexer);
    }

    private void SystemSearchOptimizeTimer(String timer) {
        cfgSystem.put("[SEARCH_OPTIMIZE_TIMER_MINS]", timer);
    }

    private void SystemSearchAnalyzer(String analyzer) {
        cfgSystem.put("[SEARCH_ANALYZER]", analyzer);
    }

    private void SystemSearchNonIndexWebtypes(String webtypes) {
        cfgSystem.put("[SEARCH_NON_INDEXED_WEBTYPES]", webtypes);
    }

    @SuppressWarnings("unchecked")
	public HashMap GetReportEncodeTable(String tableName) {
        HashMap theTable;

        // Any failure, including a missing encoding table or a value of another type, yields null
        // and a log line instead of an exception.
        try {
            theTable = (HashMap) ((HashMap) cfgSystem.get("[REPORT_ENCODING]")).get(tableName);
        } catch (Exception x) {
            theTable = null;
            log.info("ConfigFile: GetReportEncodeTable: Invalid Report Encoding Table Name: "
                            + tableName);
        }
        return theTable;
    }

    public String GetRootUser() {
        return (String) cfgSystem.get("[ROOT_USER]");
    }

    public void SystemRootUser(String rootUser) {
        cfgSystem.put("[ROOT_USER]", rootUser);
    }

    public String GetRootPassword() {
        return (String) cfgSystem.get("[ROOT_PASSWORD]");
    }

    public void SystemRootPassword(String rootPassword) {
        cfgSystem.put("[ROOT_PASSWORD]", rootPassword);
    }

    public String getLocale() {
        return (String) cfgSystem.get("[LOCALE]");
    }

    public void setLocale(String locale) {
        cfgSystem.put("[LOCALE]", locale);
    }

    public void SystemPTListbox(String ptListboxDir) {
        cfgSystem.put("[PTLISTBOXDIR]", ptListboxDir);
    }

    private void SystemStartOffload(String offload) {
        cfgSystem.put("[START_OFFLOAD]", offload);
    }

    /**
     * Boolean.valueOf is true only for "true" in any case. An unset value or any other text reads
     * as false.
     */
    public boolean GetStartOffload() {
        return Boolean.valueOf((String) cfgSystem.get("[START_OFFLOAD]"))
                .booleanValue();
    }

    /**
     * Seconds, at least 30. Smaller or non-numeric values store "180".
     */
    private void SystemOffloadWait(String wait) {
        try {
            int i = Integer.parseInt(wait);
            if (i < 30) {
                log.info("Invalid value for [START_OFFLOAD_WAIT]: '"
                        + i + "'. Defaulting to 180 seconds.");
                cfgSystem.put("[START_OFFLOAD_WAIT]", "180");
            } else {
                cfgSystem.put("[START_OFFLOAD_WAIT]", wait);
            }
        } catch (Exception x) {
            // value wasn't a valid integer
            log.info("Unusable value for [START_OFFLOAD_WAIT]: '"
                            + wait + "'. Defaulting to 180 seconds.");
            cfgSystem.put("[START_OFFLOAD_WAIT]", "180");
        }
    }

    public long GetOffloadWait() {
        String wait = (String) cfgSystem.get("[START_OFFLOAD_WAIT]");
        long ret = 0;

        try {
            // The product is computed in int before widening, so it wraps for waits above 2147483
            // seconds. For example, 180 gives 180000. If the value was never set, parseInt(null)
            // throws and the 180-second default applies.
            ret = Integer.parseInt(wait) * 1000; // convert to millis
        } catch (Exception x) {
            // value wasn't a valid integer
            log.info("Unusable value for [START_OFFLOAD_WAIT]: '"
                            + wait + "'. Defaulting to 180 seconds.");
            ret = 1000 * 180; // default: 180 seconds
        }
        return ret;
    }

    /**
     * Minutes, at least 1. Smaller or non-numeric values store "30".
     */
    public void SystemActiveUserTimeout(String timeout) {
        try {
            int i = Integer.parseInt(timeout);
            if (i < 1) {
                log.info("Invalid value for [ACTIVE_USER_TIMEOUT]: '"
                        + i + "'. Defaulting to 30 minutes.");
                cfgSystem.put("[ACTIVE_USER_TIMEOUT]", "30");
            } else {
                cfgSystem.put("[ACTIVE_USER_TIMEOUT]", timeout);
            }
        } catch (Exception x) {
            // value wasn't a valid integer
            log.info("Unusable value for [ACTIVE_USER_TIMEOUT]: '"
                            + timeout + "'. Defaulting to 30 minutes.");
            cfgSystem.put("[ACTIVE_USER_TIMEOUT]", "30");
        }
    }

    public long GetActiveUserTimeout() {
        String timeout = (String) cfgSystem.get("[ACTIVE_USER_TIMEOUT]");
        long ret = 0;

        try {
            // The product is computed in int, so it wraps above 35791 minutes. For example, 30
            // gives 1800000.
            ret = Integer.parseInt(timeout) * 60 * 1000; // convert to millis
        } catch (Exception x) {
            // value wasn't a valid integer
            log.info("Unusable value for [ACTIVE_USER_TIMEOUT]: '"
                            + timeout + "'. Defaulting to 30 minutes.");
            ret = 1000 * 60 * 30; // default: 30 minutes
        }
        return ret;
    }

    /**
     * Hours, at least 1. Smaller or non-numeric values store "24".
     */
    public void SystemMaxSessionAge(String maxage) {
        try {
            int i = Integer.parseInt(maxage);
            if (i < 1) {
                log.info("Invalid value for [MAX_SESSION_AGE]: '"
                        + i + "'. Defaulting to 24 hours.");
                cfgSystem.put("[MAX_SESSION_AGE]", "24");
            } else {
                cfgSystem.put("[MAX_SESSION_AGE]", maxage);
            }
        } catch (Exception x) {
            // value wasn't a valid integer
            log.info("Unusable value for [MAX_SESSION_AGE]: '"
                            + maxage + "'. Defaulting to 24 hours.");
            cfgSystem.put("[MAX_SESSION_AGE]", "24");
        }
    }

    public long GetMaxSessionAge() {
        String maxage = (String) cfgSystem.get("[MAX_SESSION_AGE]");
        long ret = 0;

        try {
            // Held in a long before the hours conversion, so large hour counts do not wrap in int.
            ret = Integer.parseInt(maxage);
            // convert to millis
            ret = DateUtils.hoursToMs(ret);
        } catch (Exception x) {
            // value wasn't a valid integer
            log.info("Unusable value for [MAX_SESSION_AGE]: '"
                            + maxage + "'. Defaulting to 24 hours.");
            ret = DateUtils.hoursToMs(24L); // default: 24 hours
        }
        return ret;
    }

    public void SystemDefaultDatabase(String database) {
        cfgSystem.put("[DEFAULT_DATABASE]", database);
    }

    public String GetDefaultDatabase() {
        return (String) cfgSystem.get("[DEFAULT_DATABASE]");
    }

    public void systemCentralCrDatabase(String db) {
        cfgSystem.put("[CENTRAL_CR_DATABASE]", db);
    }

    public String getCentralCrDatabase() {
        return (String) cfgSystem.get("[CENTRAL_CR_DATABASE]");
    }

    /**
     * Minutes, at least 1. Smaller or non-numeric values store "5".
     */
    public void SystemSessionManagerTimer(String timerval) {
        try {
            int i = Integer.parseInt(timerval);
            if (i < 1) {
                log.info("Invalid value for [SESSION_MANAGER_TIMER]: '"
                        + i + "'. Defaulting to 5 minutes.");
                cfgSystem.put("[SESSION_MANAGER_TIMER]", "5");
            } else {
                cfgSystem.put("[SESSION_MANAGER_TIMER]", timerval);
            }
        } catch (Exception x) {
            // value wasn't a valid integer
            log.info("Unusable value for [SESSION_MANAGER_TIMER]: '"
                            + timerval + "'. Defaulting to 5 minutes.");
            cfgSystem.put("[SESSION_MANAGER_TIMER]", "5");
        }
    }

    public long GetSessionManagerTimer() {
        String timerval = (String) cfgSystem.get("[SESSION_MANAGER_TIMER]");
        long ret = 0;

        try {
            // For example, 5 gives 300000. The product is computed in int, as with the other
            // minute timers.
            ret = Integer.parseInt(timerval) * 60 * 1000; // convert to millis
        } catch (Exception x) {
            // value wasn't a valid integer
            log.info("Unusable value for [SESSION_MANAGER_TIMER]: '"
                            + timerval + "'. Defaulting to 5 minutes.");
            ret = 1000 * 60 * 5; // default: 5 minutes
        }
        return ret;
    }

    public void SystemOptionalStartArgs(String startArgs) {
        cfgSystem.put("[CCM_OPTIONAL_START_ARGS]", startArgs);
    }

    /**
     * Never returns null; an unset value reads as an empty string.
     */
    public String GetOptionalStartArgs() {
        String startArgs = (String) cfgSystem.get("[CCM_OPTIONAL_START_ARGS]");

        if (startArgs == null) {
            // not configured, blank args
            startArgs = "";
        }
        return startArgs;
    }

    /**
     * Zero is accepted, meaning no retries. Only negative or non-numeric values fall back to "5".
     */
    public void SystemRequestRetry(String retry) {
        try {
            int i = Integer.parseInt(retry);
            if (i < 0) {
                log.info("Invalid value for [REQUEST_RETRY_COUNT]: '"
                        + i + "'. Defaulting to 5 retries.");
                cfgSystem.put("[REQUEST_RETRY_COUNT]", "5");
            } else {
                cfgSystem.put("[REQUEST_RETRY_COUNT]", retry);
            }
        } catch (Exception x) {
            // value wasn't a valid integer
            log.info("Unusable value for [REQUEST_RETRY_COUNT]: '"
                            + retry + "'. Defaulting to 5 retries.");
            cfgSystem.put("[REQUEST_RETRY_COUNT]", "5");
        }
    }

    /**
     * Returns 5 also when the value was never set, because parseInt(null) throws
     * NumberFormatException.
     */
    public int GetRequestRetry() {
        String retry = (String) cfgSystem.get("[REQUEST_RETRY_COUNT]");
        int ret = 5;

        try {
            ret = Integer.parseInt(retry);
        } catch (Exception x) {
            // value wasn't a valid integer
            log.info("Unusable value for [REQUEST_RETRY_COUNT]: '"
                            + retry + "'. Defaulting to 5 retries.");
            ret = 5; // default: 5 retries
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
	public Map<String, DatabaseConfigEntry> getCcmDatabases() {
        ConcurrentHashMap db = null;

        // get CcmDatabases Table
        db = (ConcurrentHashMap) cfgSystem.get("[CCM_DATABASE]");
        if (db == null) {
            log.info("ConfigFile: GetCcmDatabases(): Invalid Database Table");
            return null;
        }

        return db;
    }

    @SuppressWarnings("unchecked")
	public DatabaseConfigEntry getCcmDatabase(String ccmdbname) {
        DatabaseConfigEntry db = null;
        Map<String, DatabaseConfigEntry> dbTable = null;

        // get CcmDatabases Table
        dbTable = (ConcurrentHashMap) cfgSystem.get("[CCM_DATABASE]");
        if (dbTable == null) {
            log.info("ConfigFile: GetCcmDatabase(): null database table");
            return null;
        }

        // get DatabaseConfigEntry from table
        ccmdbname = DbUtils.normalizeDbName(ccmdbname);
        if (dbTable.get(ccmdbname) == null) {
            return null;
        }
        db = (DatabaseConfigEntry) dbTable.get(ccmdbname);

        return db;
    }

    @SuppressWarnings("unchecked")
	public boolean isCcmDatabase(String shortDBName) {
        ConcurrentHashMap dbTable = null;
        boolean retval = true;

        // get CcmDatabases Table

        dbTable = (ConcurrentHashMap) cfgSystem.get("[CCM_DATABASE]");

        if (dbTable == null) {
            return false; // not expected to happen
        }

        shortDBName = DbUtils.normalizeDbName(shortDBName);
        if (dbTable.get(shortDBName) == null) {
            retval = false;
        }
        return retval;
    }

    @SuppressWarnings("unchecked")
	public void SystemCcmDatabase(String dbentry) {

        DatabaseConfigEntry db = new DatabaseConfigEntry();

        // set up the DatabaseConfigEntry object
        db.setName(StringUtils.extract(dbentry, "[NAME]", "[/NAME]"));
        db.setAlias(StringUtils.extract(dbentry, "[ALIAS]", "[/ALIAS]"));

        db.setEnabled(true); // enabled unless marked otherwise

        DatabaseError derr = ErrorUtils.getDatabaseError(db.getName());
        if (derr != null) {
            // valueOf throws IllegalArgumentException if the stored status is not an ErrorStatus
            // constant name. Only DISABLED turns the entry off.
            ErrorConstants.ErrorStatus status = ErrorConstants.ErrorStatus.valueOf(derr.getStatus());
            if (status == ErrorConstants.ErrorStatus.DISABLED) {
                db.setEnabled(false);
            }
        }

        // parse out the session ratio
        try {
            // A missing, non-numeric, zero or negative ratio becomes 5.
            db.setSessionRatio(Integer.valueOf(StringUtils.extract(
                    dbentry, "[SESSION_RATIO]", "[/SESSION_RATIO]")));
            if (db.getSessionRatio() <= 0) {
                db.setSessionRatio(5);
            }
        } catch (NumberFormatException e) {
            db.setSessionRatio(5);
        }

        // parse out the minimum sessions
        try {
            // A negative or non-numeric minimum becomes 0. Zero is kept.
            db.setMinSessions(Integer.valueOf(StringUtils.extract(
                    dbentry, "[MIN_SESSIONS]", "[/MIN_SESSIONS]")));
            if (db.getMinSessions() < 0) {
                db.setMinSessions(0);
            }
        } catch (NumberFormatException e) {
            db.setMinSessions(0);
        }

        // parse out the maximum sessions
        try {
            // A missing, non-numeric, zero or negative maximum becomes 5. Nothing here checks it
            // against the minimum.
            db.setMaxSessions(Integer.valueOf(StringUtils.extract(
                    dbentry, "[MAX_SESSIONS]", "[/MAX_SESSIONS]")));
            if (db.getMaxSessions() <= 0) {
                db.setMaxSessions(5);
            }
        } catch (NumberFormatException e) {
            db.setMaxSessions(5);
        }

        db.setDescription(StringUtils.extract(dbentry, "[DESCRIPTION]",
                "[/DESCRIPTION]"));
        // The tag text is matched exactly as written here, so the entry must use the same
        // spelling.
        db.setUid(StringUtils.extract(dbentry, "[CCM_DATABSE_UID]",
                "[/CCM_DATABSE_UID]"));
        SystemCcmDatabase(db);
    }

    @SuppressWarnings("unchecked")
	private void SystemCcmDatabase(DatabaseConfigEntry db) {

        ConcurrentHashMap dbtable = null;

        // get CcmDatabases Table
        dbtable = (ConcurrentHashMap) cfgSystem.get("[CCM_DATABASE]");
        if (dbtable == null) {
            dbtable = new ConcurrentHashMap();
            cfgSystem.put("[CCM_DATABASE]", dbtable);
        }
        if (db.getName().length() > 0)
            dbtable.put(db.getName(), db);
    }

    /**
     * The key comes from createBeginConfigEntry, so the getter must build it the same way to find
     * the value.
     */
    private void setGeneralCrTrigger(String trigger) {
        cfgSystem.put(createBeginConfigEntry("GENERAL_CR_TRIGGER"), trigger);
    }

    public String getGeneralCrTrigger() {
        return (String) cfgSystem.get(createBeginConfigEntry("GENERAL_CR_TRIGGER"));
    }

    /**
     * True only if a host table exists and holds an entry for this exact name.
     */
    @SuppressWarnings("unchecked")
	public boolean isCcmHost(String host) {
        Hashtable hosts = null;

        hosts = (Hashtable) cfgSystem.get("[CCM_HOST]");

        if (hosts == null) {
            return false;
        }

        if (hosts.get(host) == null) {
            return false;
        } else {
            return true;
        }
    }

    @SuppressWarnings("unchecked")
	public Hashtable<String, HostSettings> GetCcmHosts() {
        Hashtable hosts = null;

        // get CcmHosts table
        hosts = (Hashtable) cfgSystem.get("[CCM_HOST]");
        if (hosts == null) {
            log.info("ConfigFile: GetCcmHosts(): Invalid Host Table");
            return null;
        }

        return hosts;
    }

    /**
     * All six fields are passed through as the raw extracted text, with no parsing or defaults
     * applied here.
     */
    public void SystemCcmHost(String hostentry) {
        String name = StringUtils.extract(hostentry, "[NAME]", "[/NAME]");
        String htype = StringUtils.extract(hostentry, "[HOST_TYPE]",
                "[/HOST_TYPE]");
        String maxsessions = StringUtils.extract(hostentry,
                "[MAX_SESSIONS]", "[/MAX_SESSIONS]");
        String description = StringUtils.extract(hostentry,
                "[DESCRIPTION]", "[/DESCRIPTION]");
        String priority = StringUtils.extract(hostentry, "[PRIORITY]",
                "[/PRIORITY]");
        String threshold = StringUtils.extract(hostentry, "[THRESHOLD]",
                "[/THRESHOLD]");

        SystemCcmHost(name, htype, maxsessions, description, priority,
                threshold, "true");
    }

}
