package com.torlavex.cs.util;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.UnknownDatabaseException;
import com.torlavex.cs.user.CmRoleAssignments;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.logbuilder.LogBuilder;
import com.torlavex.cs.util.logbuilder.LogBuilderCsv;
import com.torlavex.cs.util.logbuilder.LogBuilderInteractiveHtml;
import com.torlavex.cs.util.logbuilder.LogBuilderRtf;
import com.torlavex.cs.util.logbuilder.LogBuilderStaticHtml;
import com.torlavex.cs.util.logbuilder.LogBuilderXml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * PURPOSE: Utilities that deal with the database that are not part of ChangeApi.
 */
public class DbUtils {

    static final Logger log = Logger.getLogger(DbUtils.class);

    // Constants
    public final static String cfg_FROM_DATABASE_FILE = "FROM_DATABASE_FILE";
    public final static String cfg_FROM_DATABASE_VALUES = "FROM_DATABASE_VALUES";
    public final static String cfg_FROM_DATABASE_ATTRIBUTE = "FROM_DATABASE_ATTRIBUTE";
    public final static String cfg_NOT_DATABASE_SPECIFIC = "NOT_DATABASE_SPECIFIC";
    public final static String cfg_FROM_EXTERNAL_SOURCE = "FROM_EXTERNAL_SOURCE";

    private static SecureRandom PTDataFileRandomExtention = null;

    static {
        try {
            PTDataFileRandomExtention = SecureRandom.getInstance("");
        } catch (NoSuchAlgorithmException e) {
            log.error(e);
        }
    }

    private static PTDebug tsDataLog = null;

    private DbUtils() {
    }

    private static boolean getLogPreference(String token, String prefName) {
        try {
            CcmApi ccmApi = new CcmApi();
            UserInfo ui = ccmApi.GetActiveUserInfo(token);
            String user = ui.getUser();
            String database = ui.getDatabase();

            // Try an LDAP lookup for the user profile entry
            Hashtable ht = new Hashtable();
            ConfigEntry entry = PTUtility.getSystemData().GetUserProfileEntry(prefName);

            if (entry == null) {
                return true;
            }

            if (entry.GetUseDB()) {
                // Add database suffix where required
                prefName = prefName + "_" + database;
            }

            ht.put(prefName, "");

            boolean success = UserPreferenceMgr.getUserLdapInfoCached(user, token, ht);
            if (!success) {
                return true; // default is to log
            }

            String pref = (String)ht.get(prefName);

            return "true".equalsIgnoreCase(pref);
        } catch (CcmApiException e) {
            log.error("Failed to obtain Log Preferences", e);
            return true;
        }
    }

    /**
     * Returns true if the user is configured to see "Notes" in the log.
     * 
     * @param token
     */
    public static boolean isUserShowingNotes(String token) {
        return getLogPreference(token, "user_cr_notes");
    }

    /**
     * Returns true if the user is configured to see "Modifications" in the log.
     * 
     * @param token
     */
    public static boolean isUserShowingModifications(String token) {
        return getLogPreference(token, "user_cr_modifications");
    }

    /**
     * Returns true if the user is configured to see "Transitions" in the log.
     * 
     * @param token
     */
    public static boolean isUserShowingTransitions(String token) {
        return getLogPreference(token, "user_cr_transitions");
    }

    private static void handleLogHeader(char mark, String header, LogBuilder builder) {
        switch (mark) {
        case '\u001c':
            builder.addTransitionHeader(header);
            break;
        case '\u001d':
            builder.addNoteHeader(header);
            break;
        case '\u001e':
            builder.addModificationHeader(header);
            break;
        default:
            throw new RuntimeException("Invalid log header mark: '" + mark + "'");
        }
    }

    public static String parseLog(String sourceLog, LogBuilder builder) {
        if (sourceLog == null || sourceLog.length() == 0) {
            return "";
        }

        BufferedReader br = new BufferedReader(new StringReader(sourceLog));
        String s;

        boolean inBody = false;

        try {
            while (null != (s = br.readLine())) {

                if (0 == s.length()) {
                    builder.addToExtendedTextBuffer(s);
                    continue;
                }

                char first = s.charAt(0);
                switch (first) {
                case '\u001d':
                case '\u001e':
                case '\u001c':
                    //
                    // Flush any extended text buffered before enclosing it in
                    // new html tags.
                    //
                    builder.flushExtendedTextBuffer();
                    break;
                default:
                    break;
                }

                switch (first) {
                case '\u001d':
                case '\u001e':
                case '\u001c':

                    if (inBody) {
                        builder.endLogText();
                    }

                    handleLogHeader(first, s.substring(1), builder);

                    builder.beginLogText();
                    inBody = true;
                    break;
                default:
                    builder.addToExtendedTextBuffer(s);
                }

            }

            //
            // Flush any extended text.
            //
            builder.flushExtendedTextBuffer();

            if (inBody) {
                builder.endLogText();
            }

            return builder.finish();

        } catch (IOException e) {
            log.info("parseLog(): Failed to parse log: " + e);
            return builder.finish();
        }
    }

    /**
     * Filter a log (in CS stored format) by the kinds of its entries.
     * 
     * @param sourceLog
     * @param showNotes
     * @param showModifications
     * @param showTransitions
     * @return
     */
    private static String filterLogEntries(
            String sourceLog,
            boolean showNotes,
            boolean showModifications,
            boolean showTransitions) {
        if (sourceLog == null || sourceLog.length() == 0) {
            return "";
        }

        String tmp = (showNotes ? "" : "") + (showModifications ? "" : "") + (showTransitions ? "" : "");

        if (tmp.length() > 0) {
            sourceLog = Pattern.compile("[" + tmp + "").matcher(sourceLog).replaceAll("");
        }
        return sourceLog;
    }

    private static String ParseLog(
            String sourceLog,
            String modification_tag,
            String transition_tag,
            String note_tag,
            boolean shownotes,
            boolean showtransitions,
            boolean showmodifications,
            String encoding,
            boolean enableSorting) {

        if (sourceLog.length() == 0)
            return "";

        if (encoding.equalsIgnoreCase("HTML") && modification_tag == null) {
            modification_tag = "color='purple'";
        }

        if (encoding.equalsIgnoreCase("HTML") && transition_tag == null) {
            transition_tag = "color='red'";
        }

        if (encoding.equalsIgnoreCase("HTML") && note_tag == null) {
            note_tag = "color=blue";
        }

        LogBuilder builder;
        LogBuilder.Factory factory = (LogBuilder.Factory) encodingsToLogBuilderFactories.get(encoding);

        if (null != factory) {
            sourceLog = filterLogEntries(sourceLog, shownotes, showmodifications, showtransitions);
            builder = factory.createBuilder();
        } else {
            if (enableSorting) {
                builder =
                        new LogBuilderInteractiveHtml(transition_tag, note_tag, modification_tag, encoding);
            } else {
                sourceLog = filterLogEntries(sourceLog, shownotes, showmodifications, showtransitions);
                builder = new LogBuilderStaticHtml(transition_tag, note_tag, modification_tag, encoding);
            }
        }

        return parseLog(sourceLog, builder);
    }

    private static final Map encodingsToLogBuilderFactories;

    static {
        final Map m = new HashMap();

        m.put("CSV", LogBuilderCsv.FACTORY);
        m.put("XML", LogBuilderXml.FACTORY);
        m.put("", LogBuilderRtf.FACTORY);

        encodingsToLogBuilderFactories = Collections.unmodifiableMap(m);
    }

    public static String formatLog(
            String sourceLog,
            String modification_tag,
            String transition_tag,
            String note_tag,
            boolean shownotes,
            boolean showtransitions,
            boolean showmodifications,
            String encoding,
            boolean enableSorting) {
        if (encoding == null) {
            encoding = "HTML";
        }

        return ParseLog(
                sourceLog,
                modification_tag,
                transition_tag,
                note_tag,
                shownotes,
                showtransitions,
                showmodifications,
                encoding,
                enableSorting);
    }

    /***************************************************************************
     * Returns the CR process data held in the given form attribute.
     * 
     * For the valid creates list, only the transitions found in the START_HERE
     * value list are kept, primary transitions first, each with its label.
     * For the valid transitions list, only transitions with a template entry
     * are kept; hidden transitions may be included and labels appended.
     * 
     * @param formData
     * @param attributeName
     * @param includeHiddenTransitions
     * @param appendLabel
     */
    public static String getCRProcessData(
            FormData formData,
            String attributeName,
            boolean includeHiddenTransitions,
            boolean appendLabel) {
        String value = "";

        com.torlavex.cs.FormAttribute attr = null;
        if ((attr = formData.getAttribute(attributeName)) != null) {
            value = attr.getValue();
            if (value == null) {
                value = "";
            } else if (value.length() == 0) {
                value = "";
            }
        }

        if (attributeName.equals("VALID_CREATES_USER") && (value.length() > 0)) {
            //
            // Parse valid creates user.
            //
            Vector validValues = PTUtility.parseValues(value, "|");

            //
            // Parse valid creates button on Homepage
            //
            ConfigEntry lbEntry = PTUtility.getSystemData().GetValueListBoxEntry("START_HERE");
            String validCreates = "|" + lbEntry.GetValuesList("|") + "|";

            // Save all from validValues found in validCreates
            CrProcessSecurity crProcessSecurity = PTUtility.getCRProcessSecurity();
            SubmitForm submitForm = new SubmitForm();

            int submitListSize = validValues.size();
            for (int i = 0; i < submitListSize; i++) {
                String proc = (String)validValues.elementAt(i);
                if (validCreates.indexOf("|" + proc + "|") >= 0) {
                    boolean isPrimary = crProcessSecurity.isPrimaryTransition(proc);
                    submitForm.setValues(proc, isPrimary);
                }
            }

            return submitForm.getValues();
        }

        if (attributeName.equals("VALID_TRANSITIONS") && (value.length() > 0)) {
            StringBuilder sb = new StringBuilder("");

            //
            // Parse the list of valid transitions for this user from the CR
            // Attributes.
            //
            Vector validValues = PTUtility.parseValues(value, "|");

            //
            // Compare with the transition's list for the database.
            //
            int vvLength = validValues.size();
            for (int i = 0; i < vvLength; i++) {
                String proc = (String)validValues.elementAt(i);
                if (proc.equalsIgnoreCase("ADMIN_ROLE")) {
                    if (sb.length() > 0) {
                        sb.append("|");
                    }
                    sb.append(proc);
                } else if (PTUtility.getSystemData().GetTemplateEntry(proc) != null) {
                    if (sb.length() > 0) {
                        sb.append("|");
                    }
                    sb.append(proc);
                    if (appendLabel) {
                        sb.append(":" + PTUtility.getCRProcessSecurity().getTransitionLabel(proc));
                    }
                } else if (includeHiddenTransitions)
                {
                    String hiddenTrans = "HIDDEN_" + proc;
                    if (PTUtility.getSystemData().GetTemplateEntry(hiddenTrans) != null) {
                        if (sb.length() > 0) {
                            sb.append("|");
                        }
                        sb.append(hiddenTrans);
                        if (appendLabel) {
                            sb.append(":" + PTUtility.getCRProcessSecurity().getTransitionLabel(hiddenTrans));
                        }
                    }
                }
            }

            value = sb.toString();
        }

        return value;
    }

    /*******************************************************************************
     * Support routine to write data into a file.
     * 
     * @param fileName
     * @param fileData
     * @return boolean - true on success, false on failure
     ******************************************************************************/
    public static boolean WriteFile(String fileName, String fileData) {
        BufferedWriter bw;
        try {
            bw =
                    new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName),
                            "UTF-8"));
        } catch (FileNotFoundException e) {
            log.info("Write file cannot be created: " + fileName);
            return false;
        } catch (SecurityException e) {
            log.info("Write file security error: " + fileName);
            return false;
        } catch (Exception e) {
            log.error("Write file error: " + fileName, e);
            return false;
        }
        try {
            bw.write(fileData, 0, fileData.length());
            bw.close();
        } catch (Exception e) {
            log.error("Write file error: " + fileName, e);
            return false;
        }

        return true;
    }

    /*******************************************************************************
     * Encode a file name with CsUrlEncoder.encodeFileName16. An empty name
     * becomes "attachment"; if encoding fails the name is returned unchanged.
     * 
     * @param str
     * @return
     ******************************************************************************/
    public static String FileNameFilter(String str) {
        if (str.length() == 0) {
            return "attachment";
        }

        try {
            str = CsUrlEncoder.encodeFileName16(str);
        }

        catch (Exception e) {
        }

        return str;
    }

    public static synchronized String GetRandomFileName(String prefix) {
        try {
            // the random number keeps the data file names unique
            Date now = new Date();
            return FileNameFilter(prefix + now.getTime() + "."
                    + String.valueOf(Math.abs(PTDataFileRandomExtention.nextInt())));
        } catch (Exception ex) {
            log.error("GetRandomFileName:", ex);
            return FileNameFilter(prefix + ".tmp");
        }
    }

    public static synchronized String GetRandomNumber() {
        final Integer iRandomNUmber = new Integer(PTDataFileRandomExtention.nextInt());
        return String.valueOf(Math.abs(iRandomNUmber.intValue()));
    }

    public static synchronized void CreateDataLog(String path) {
        tsDataLog = new PTDebug("ts_data.xml", "ts_data.old", path);
    }

    public static synchronized void PrintDataLog(String data) {
        tsDataLog.logMessage(data);
    }

    public static synchronized boolean DeleteDataLog() {
        return tsDataLog.deleteDebug();
    }

    public static synchronized String ReadDataLog() {
        return tsDataLog.readDebug();
    }

    public static synchronized void closeDataLog() {
        tsDataLog.close();
    }

    public static void LoadDBListbox(String name, CmSession session, PTError poError) {
        try {
            ConfigEntry entry = PTUtility.getSystemData().GetListBoxEntry(name);
            String list = entry.GetList();

            // Test for cfg_FROM_DATABASE_ATTRIBUTE
            if (entry.GetDatabaseListboxType().equals(cfg_FROM_DATABASE_ATTRIBUTE)) {
                String AttrName = entry.GetDBFileName(session.getDatabase());
                if (AttrName != null) {
                    if (AttrName.length() > 0) {
                        list = AttrName;
                    }
                }
            }

            if (list.length() <= 0) {
                return;
            }

            // Handle special case of TRANSITION_USER
            if (name.equals("TRANSITION_USER") && list.equalsIgnoreCase("users")) {
                final int czMaxTransitionUsers = PTUtility.getSystemData().GetMaxTransitionUsers();
                if (czMaxTransitionUsers == 0) {
                    entry.SetDBValues(
                            PTUtility.parseValues("", PTUtility.Line_Separator),
                            session.getDatabase());
                    return;
                }
                if (czMaxTransitionUsers > 0) {
                    FormData formData = new FormData();
                    ChangeApi chgApi = new ChangeApi(poError);

                    formData.addAttribute(new FormAttribute(list));

                    if (!chgApi.ccmGetSystemInfo(session, formData, czMaxTransitionUsers)) {
                        log.info("DbUtils: LoadDBListbox: ccmGetSystemInfo: Fatal Error While Loading Listbox: TRANSITION_USER");
                        poError.setGeneralError("Fatal Error While Loading Configuration Data");
                        return;
                    }

                    if (poError.isFatalError()) {
                        return;
                    }
                    entry.SetDBValues(
                            PTUtility.parseValues(formData.getAttribute(list).getValue(), PTUtility.Line_Separator),
                            session.getDatabase());
                    return;
                }
            }

            FormData formData = new FormData();
            ChangeApi chgApi = new ChangeApi(poError);

            formData.addAttribute(new FormAttribute(list));

            if (!chgApi.ccmGetSystemInfo(session, formData, -1)) {
                log.info("DbUtils: LoadDBListbox: ccmGetSystemInfo: Fatal Error While Loading Configuration Data");
                poError.setGeneralError("Fatal Error While Loading Configuration Data");
                return;
            }

            if (!poError.isFatalError()) {
                entry.SetDBValues(
                        PTUtility.parseValues(formData.getAttribute(list).getValue(), PTUtility.Line_Separator),
                        session.getDatabase());
            }
        } catch (Exception ex) {
            log.error("DbUtils: LoadDBListbox: Fatal Error While Loading Configuration Data", ex);
            poError.setGeneralError("Fatal Error While Loading Configuration Data");
            return;
        }
    }

    public static void LoadDBListbox(String name, String token, String database, PTError poError) {
        LoadDBListbox(PTUtility.getSystemData().GetPTDataStruct(), name, token, database, poError);
    }

    public static void LoadDBListbox(
            ConfigFile config,
            String name,
            String token,
            String database,
            PTError poError) {
        try {
            ConfigEntry entry = config.GetListBoxEntry(name);
            String list = entry.GetList();

            // Test for cfg_FROM_DATABASE_ATTRIBUTE
            if (entry.GetDatabaseListboxType().equals(cfg_FROM_DATABASE_ATTRIBUTE)) {
                String AttrName = entry.GetDBFileName(database);
                if (AttrName != null) {
                    if (AttrName.length() > 0) {
                        list = AttrName;
                    }
                }
            }

            if (list.length() <= 0) {
                return;
            }

            // Handle special case of TRANSITION_USER
            if (name.equals("TRANSITION_USER") && list.equalsIgnoreCase("users")) {
                final int czMaxTransitionUsers = PTUtility.getSystemData().GetMaxTransitionUsers();
                if (czMaxTransitionUsers == 0) {
                    entry.SetDBValues(
                            PTUtility.parseValues("", PTUtility.Line_Separator),
                            database);
                    return;
                }
                if (czMaxTransitionUsers > 0) {
                    FormData formData = new FormData();
                    ChangeApi chgApi = new ChangeApi(poError);

                    formData.addAttribute(new FormAttribute(list));

                    if (!chgApi.ccmGetSystemInfo(token, formData, czMaxTransitionUsers)) {
                        log.info("DbUtils: LoadDBListbox: ccmGetSystemInfo: Fatal Error While Loading Listbox: TRANSITION_USER");
                        poError.setGeneralError("Fatal Error While Loading Configuration Data");
                        return;
                    }

                    if (poError.isFatalError()) {
                        return;
                    }
                    entry.SetDBValues(
                            PTUtility.parseValues(formData.getAttribute(list).getValue(), PTUtility.Line_Separator),
                            database);
                    return;
                }
            }

            FormData formData = new FormData();
            ChangeApi chgApi = new ChangeApi(poError);

            formData.addAttribute(new FormAttribute(list));

            if (!chgApi.ccmGetSystemInfo(token, formData, -1)) {
                log.info("DbUtils: LoadDBListbox: ccmGetSystemInfo: Fatal Error While Loading Configuration Data");
                poError.setGeneralError("Fatal Error While Loading Configuration Data");
                return;
            }

            if (!poError.isFatalError()) {
                entry.SetDBValues(
                        PTUtility.parseValues(formData.getAttribute(list).getValue(), PTUtility.Line_Separator),
                        database);
            }
        } catch (Exception ex) {
            log.error("DbUtils: LoadDBListbox: Fatal Error While Loading Configuration Data", ex);
            poError.setGeneralError("Fatal Error While Loading Configuration Data");
            return;
        }
    }

    /**
     * Loads the values of a database listbox, e.g. the transition user list.
     */
    public static List<String> loadDatabaseListbox(String listName, String list, String token) {
        PTError poError = new PTError();

        // Handle special case of TRANSITION_USER
        if (listName.equals("TRANSITION_USER") && list.equalsIgnoreCase("users")) {
            final int czMaxTransitionUsers = PTUtility.getSystemData().GetMaxTransitionUsers();
            if (czMaxTransitionUsers == 0) {
                return new ArrayList<String>();
            }
            if (czMaxTransitionUsers > 0) {
                FormData formData = new FormData();
                ChangeApi chgApi = new ChangeApi(poError);

                formData.addAttribute(new FormAttribute(list));

                if (!chgApi.ccmGetSystemInfo(token, formData, czMaxTransitionUsers)) {
                    log.info("DbUtils: loadDatabaseListbox: ccmGetSystemInfo: Fatal error while loading listbox: TRANSITION_USER");
                    return new ArrayList<String>();
                }

                return new ArrayList<String>(PTUtility.parseValues(
                        formData.getAttribute(list).getValue(),
                        PTUtility.Line_Separator));
            }

        }

        FormData formData = new FormData();
        ChangeApi chgApi = new ChangeApi(poError);
        formData.addAttribute(new FormAttribute(list));
        if (!chgApi.ccmGetSystemInfo(token, formData, -1)) {
            log.info("DbUtils: loadDatabaseListbox: ccmGetSystemInfo: Fatal error while loading listbox: " + listName);
            return new ArrayList<String>();
        }
        return new ArrayList<String>(PTUtility.parseValues(formData.getAttribute(list).getValue(), PTUtility.Line_Separator));
    }

    /**
     * LoadDBListbox - Call to set the values of the list box for the current
     * session's DB. The value list is gathered from the database specific file
     * defined in the List Box entry.
     * 
     * @param cfgEntry ConfigEntry - Data structure config entry
     * @param database String - Name of the database
     * @param lineSep String - Line separator
     * @param fileEncoding String - File encoding
     */
    public static void LoadDBListbox(
            ConfigEntry cfgEntry,
            String database,
            String lineSep,
            String fileEncoding) {
        String dbFileName;

        try {
            dbFileName = cfgEntry.GetDBFileName(database);
            BufferedReader inFile =
                    new BufferedReader(new InputStreamReader(new FileInputStream(PTUtility.getEtcDir() + dbFileName),
                            fileEncoding));

            StringBuilder sb = new StringBuilder("");

            String temp;
            while ((temp = inFile.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append(lineSep);
                }
                sb.append(temp);
            } // end while

            inFile.close();

            // Parse values and set list box for the database
            cfgEntry.SetDBValues(PTUtility.parseValues(sb.toString(), lineSep), database);
        } catch (Exception ex) {
            log.error("DbUtils: LoadDBListbox: Fatal Error While Loading Configuration Data", ex);
        }
    }

    public static void LoadDBListboxValues(ConfigEntry cfgEntry, String database, String lineSep, String values) {
        try {
            // Parse values and set list box for the database
            cfgEntry.SetDBValues(PTUtility.parseValues(values, lineSep), database);
        } catch (Exception ex) {
            log.error("DbUtils: LoadDBListboxValues: Fatal Error While Loading Configuration Data", ex);
        }
    }

    /**
     * getTransUsers - Returns the names of the users of the database the given
     * session belongs to.
     * 
     * @param token
     * @return
     */
    public static List<String> getTransUsers(String token) {
        try {
            CcmApi ccmSession = new CcmApi();

            //
            // ascertain the user's database,
            final String user = ccmSession.GetActiveUserInfo(token).getDatabase();

            //
            // this user may only view users from their own db.
            //
            Set<String> mySet = Collections.singleton(user);
            CmRoleAssignments roleAssignments = CmRoleAssignments.forLocalDatabases(token, mySet);

            //
            // return assignments.
            //
            return roleAssignments.getUsernamesForDatabase(user);
        } catch (Exception ex) {
            log.error("DbUtils: getTransUsers: Failed to get transition user data", ex);
            return Collections.emptyList();
        }
    }

    /**
     * Returns the DCM database id for the session, or null on failure.
     */
    public static String GetDCM_dbid(CmSession session) {
        String DCM_dbid = null;
        try {
            PTError poError = new PTError();
            ChangeApi chgApi = new ChangeApi(poError);
            FormData formData = new FormData();

            formData.addAttribute(new FormAttribute("", false));

            if (!chgApi.ccmGetSystemInfo(session, formData)) {
                log.info("GetDCM_dbid: Fatal Error While Loading Configuration Data");
                return null;
            }

            DCM_dbid = formData.getAttribute("").getValue();
        } catch (Exception ex) {
            log.error("GetDCM_dbid: Fatal Error While Loading Configuration Data", ex);
            return null;
        }
        return DCM_dbid;
    }

    public static String GetDCMDelimiter(CmSession session) {
        String DCMDelimiter = null;
        try {
            PTError poError = new PTError();
            ChangeApi chgApi = new ChangeApi(poError);
            FormData formData = new FormData();

            formData.addAttribute(new FormAttribute("dcm_delimiter", false));

            if (!chgApi.ccmGetSystemInfo(session, formData)) {
                log.info("GetDCMDelimiter: Fatal Error While Loading Configuration Data");
                return null;
            }

            DCMDelimiter = formData.getAttribute("dcm_delimiter").getValue();
        } catch (Exception ex) {
            log.error("GetDCMDelimiter: Fatal Error While Loading Configuration Data", ex);
            return null;
        }
        return DCMDelimiter;
    }

    /**
     * GetDCM_dbid - Call to get the DCM database ID for the database of the
     * specified user, taken from the database pool of that database.
     * 
     * @param token - The user session id.
     * @return String - The DCM database id
     */
    public static String GetDCM_dbid(String token) {
        try {
            CcmApi ccmApi = new CcmApi();

            String fromDB = ccmApi.GetUserInfo(token).getDatabase();
            return ccmApi.getPoolFor(fromDB).getDcmId();

        } catch (CcmApiException ccmApiEx) {
            return "#DCM_NOT_ENABLED#";
        } catch (UnknownDatabaseException ex) {
            return "#DCM_NOT_ENABLED#";
        }
    }

    /**
     * GetDCMDelimiter - Call to get the DCM Delimiter for the database of the
     * specified user, taken from the database pool of that database.
     * 
     * @param token - The user session id.
     * @return String - The DCM delimiter for the database id
     */
    public static String GetDCMDelimiter(String token) {
        try {
            CcmApi ccmApi = new CcmApi();

            String fromDB = ccmApi.GetUserInfo(token).getDatabase();
            return ccmApi.getPoolFor(fromDB).GetDCMDelimiter();
        } catch (CcmApiException ccmApiEx) {
            return "#DCM_NOT_ENABLED#";
        } catch (UnknownDatabaseException ex) {
            return "#DCM_NOT_ENABLED#";
        }
    }

    /**
     * Simply identifies if DCM is enabled for the current user by calling
     * into the method that gets the dcm id.
     *
     * @param token - The user session id.
     * @return <code>boolean</code> true if DCM enabled.
     */
    static public boolean isDcmEnabled(final String token) {
        final String id = GetDCM_dbid(token);
        if (id == null || id.length() == 0
                || id.equals("#DCM_NOT_ENABLED#")) {
            return false;
        }
        return true;
    }

    static public DcmStat dcmStat(UserInfo userInfo) {
        final String token = userInfo.getToken();
        final boolean dcm = isDcmEnabled(token);

        if (dcm) {
            return new DcmStat(true,
                    GetDCM_dbid(token),
                    GetDCMDelimiter(token));
        } else {
            return new DcmStat(false, null, null);
        }
    }

    static public class DcmStat {
        final private boolean enabled;
        final private String delimter;
        final private String dbid;

        public DcmStat(final boolean enabled, final String dbid, final String delimiter) {
            this.enabled = enabled;
            this.delimter = delimiter;
            this.dbid = dbid;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String delimter() {
            return delimter;
        }

        public String dbid() {
            return dbid;
        }
    }

    /**
     * PURPOSE: GetNextReportName - This function creates the CS Report report
     * file with the next free number, from the new_report_file template or,
     * failing that, with just the XML version header.
     * 
     * @return String - Returns the file name.
     * @exception java.lang.Exception if the report file cannot be created
     */
    public static synchronized String GetNextReportName() throws Exception {
        final String cfg_Report_File_Extension = ".xml";
        String ReportFileName = "csReport";
        int ReportNumber = 0;
        boolean fFileNumberSet = false;

        while (!fFileNumberSet) {
            if ((new File(PTUtility.getCSReportsDir() + ReportFileName + Integer.toString(ReportNumber) + cfg_Report_File_Extension))
                    .exists()) {
                ReportNumber++;
            } else {
                fFileNumberSet = true;
            }
        }

        //Ok...now create the ReportFile
        //copy the template file to the ReportFile
        if (!PackageInstaller.copy(PTUtility.getCSReportsDir() + "new_report_file"
                + cfg_Report_File_Extension, PTUtility.getCSReportsDir() + ReportFileName
                + Integer.toString(ReportNumber) + cfg_Report_File_Extension)) {
            // Build the report header templates
            String xmlVersion = XmlMgrBase.GetXMLVersion() + PTUtility.Line_Separator;

            if (!PackageInstaller.WriteFile(PTUtility.getCSReportsDir() + ReportFileName
                    + Integer.toString(ReportNumber) + cfg_Report_File_Extension, xmlVersion)) {
                throw new Exception("Failed to Create Report File: "
                        + PTUtility.getCSReportsDir() + ReportFileName + Integer.toString(ReportNumber)
                        + cfg_Report_File_Extension);
            }
        }

        return (ReportFileName + Integer.toString(ReportNumber) + cfg_Report_File_Extension);
    }

    /**
     * Cuts the package file name at the first occurrence of .xml or, if there
     * is none, of .auto_xml.
     */
    public static String extractPackageName(String packageFileName) {
        int ASCIndex = packageFileName.indexOf(".xml");
        ASCIndex = (ASCIndex < 0) ? packageFileName.indexOf(".auto_xml") : ASCIndex;

        if (ASCIndex != -1) {
            return packageFileName.substring(0, ASCIndex);
        } else {
            return packageFileName;
        }
    }

    public static boolean doesPackageExist(String packageFileName) {

        String packageName = "";
        boolean packageExists = false;

        // get the directory listing
        File[] directoryListing = new File(PTUtility.getPackagesDir()).listFiles();

        packageName = extractPackageName(packageFileName);

        // look for a directory named like the package
        for (int i = 0; i < directoryListing.length; i++) {
            if (directoryListing[i].isDirectory()) {
                if (directoryListing[i].getName().equalsIgnoreCase(packageName)) {
                    packageExists = true;
                    break;
                }
            }
        }

        return packageExists;
    }

    /**
     * This class is used in getCRProcessData to build a list of values to be
     * submitted on a form.
     */
    static class SubmitForm {
        // *--------------------------------------------------------------*
        // Private data
        // *--------------------------------------------------------------*

        // Container for the transitions, primary ones first.
        private ArrayList<String> submitList;

        private SubmitForm() {
            submitList = new ArrayList<String>();
        } //END CONSTRUCTOR

        //*
        //  ****   PURPOSE: setValues - Adds the values to the submitList;
        //  ****            A primary transition is added to the top of the list;
        //  ****            Non-primary transitions are added as it is;
        //  ****          NOTES: it's used in getCRProcessData.
        //  ****          PARAMETERS: value - the value to be added;
        //  ****                      primary - boolean to indicate
        //  ****                                whether it is a primary
        //  ****                                transition or not;
        //  ****          RETURNS:  Nothing.
        // */
        public void setValues(String value, boolean primary) {
            // Save it to submitList
            if (primary) {
                submitList.add(0, value);
            } else {
                submitList.add(value);
            }

        } //END OF setValues

        //*
        //  ****   PURPOSE: getValues - Returns the values in the submitList a list separated by |;
        //  ****          NOTES: it's used in getCRProcessData.
        //  ****          PARAMETERS: Nothing.
        //  ****          RETURNS:  String representing the values(a list separated by |).
        // */
        public String getValues() {
            StringBuilder result = new StringBuilder();

            for( String next: submitList ) {
                if (result.length() > 0) {
                    result.append("|");
                }
                result.append( next + ":" + PTUtility.getCRProcessSecurity().getTransitionLabel( next ));
            }
            return result.toString();
        } //END OF getValues()
    } //END OF CLASS SubmitForm

    /**
     * Normalizes a database name that starts with two backslashes (a path to
     * the database) to the spelling of the matching, case-insensitively equal
     * name in the list of CCM databases. Other names are returned unchanged.
     * 
     * @param db
     * @return normalized database name
     */
    public static String normalizeDbName(String db) {

        String normalString = db;
        if (db != null) {
            if (db.startsWith("\\\\")) {
                Map ccmDatabases = PTUtility.getSystemData().getCcmDatabases();

                // first check if the db is in the list of databases in system
                // data
                if (ccmDatabases == null)
                    return normalString;

                Iterator it = ccmDatabases.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String)it.next();
                    if (db.equalsIgnoreCase(key)) {
                        normalString = key;
                        break;
                    }
                }
            }
        }

        return normalString;
    }

    /**
     * This method will generate a user-friendly string describing a status
     * of a database based on the status passed in.
     * @param invalid
     * @param status
     * @return
     */
    public static String getStatusDisplayString(boolean invalid, final ErrorConstants.ErrorStatus status){
        if (invalid) {
            return PTUtility.getSystemData().getResourceString("invalidDatabaseStatus");
        }

        switch(status) {
            case UNAVAILABLE:
                return PTUtility.getSystemData().getResourceString("unavailableDatabaseStatus");
            case DISABLED:
                return PTUtility.getSystemData().getResourceString("");
            case PROTECTED:
                return PTUtility.getSystemData().getResourceString("protectedDatabaseStatus");
            default:
                return "";
        }
    }

    /**
     * Tells if the database entry passed in is accessible.
     * @param dbEntry
     * @return
     */
    public static boolean isDatabaseAccessible(DatabaseEntry dbEntry) {
        boolean accessible = true;
        ErrorConstants.ErrorStatus status = dbEntry.getStatus();
        if (status.equals(ErrorConstants.ErrorStatus.DISABLED) || status.equals(ErrorConstants.ErrorStatus.PROTECTED)
                || status.equals(ErrorConstants.ErrorStatus.UNAVAILABLE) || dbEntry.isInvalid() || !dbEntry.isEnabled()) {
            accessible = false;
        }

        return accessible;
    }

    /**
     *
     * This will return the transition users of the first local database for
     * which an admin task token can be obtained.
     *
     * @return
     */
    public static List<String> getAllUsersFromAllDatabases() {
        //
        // assume that most databases will have the same list
        // of transition users
        //

        // first get all of the databases configured for this server
        List<String> dbNames = ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames();

        // loop through the list of dbs until you get one that is accessible
        String token = null;
        for (String dbName : dbNames) {
            // returns an admin token if the db is accessible otherwise returns null
            token = getAdminTaskToken(dbName);

            //we are done as soon as we find one database with an admin task session
            if (token != null)
                break;
        }

        if (token == null) {
            // we can't get a token on any of the databases for this server
            return Collections.emptyList();
        }

        return PTUtility.getSystemData().getTransitionUsers(token);
    }

    /**
     * This method will return an admin task token for the database name passed in.
     * If one can not be obtained a null will be returned.
     * @param dbName
     * @return
     */
    private static String getAdminTaskToken(String dbName) {
        if (ServiceLocator.getServerTypeService().isCentralServer()
            && !PTUtility.getSystemData().getCentralCrDatabase().equals(dbName)) {
            // if I am a central server I want to get the token from the task service
            // if I am not the central database
            return ServiceLocator.taskTokens().getDatabaseAdminTaskToken(dbName);
        } else {
            CcmApi ccmApi = new CcmApi();
            return ccmApi.activateDatabaseAdmin(dbName);
        }
    }

}
