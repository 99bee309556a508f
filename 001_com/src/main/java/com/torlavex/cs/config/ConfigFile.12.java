package com.torlavex.cs.config;
import com.torlavex.cs.session.HostSettings;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ConfigFile {

	static final Logger log = Logger.getLogger(ConfigFile.class);

	
	/**
	 * Keys are bracketed entry names; values differ by key: Strings, Booleans, Integers, Vectors
	 * and nested tables. Hashtable rejects null keys and values.
	 */
	private volatile Hashtable cfgSystem; // holds generic key/value pairs

	private volatile Hashtable roleTable;

	private void SystemCcmHost(String name, String type, String maxSessions, String description,
			String priority, String threshold, String enabled) {

		HostSettings tmpHS = null;
		Hashtable hostRegistry = (Hashtable) cfgSystem.get("[CCM_HOST]");
		if (hostRegistry == null) {
			hostRegistry = new Hashtable();
			cfgSystem.put("[CCM_HOST]", hostRegistry);
		}

		if (name.length() > 0) {
			try {
				// Zero, negative or unparseable session counts fall back to "5"; the threshold
				// below falls back to "3" the same way.
				int ms = Integer.parseInt(maxSessions);
				if (ms <= 0)
					maxSessions = "5";
			} catch (Exception e2) {
				maxSessions = "5";
			}
			try {
				// Priority is clamped to 1..10, so "15" becomes "10", "0" becomes "1" and "abc"
				// becomes "1".
				int p = Integer.parseInt(priority);
				if (p < 1)
					priority = "1";
				else if (p > 10)
					priority = "10";
			} catch (Exception e2) {
				priority = "1";
			}
			try {
				int t = Integer.parseInt(threshold);
				if (t <= 0)
					threshold = "3";
			} catch (Exception e3) {
				threshold = "3";
			}
			// Anything other than "true" in any case, including null, is stored as "false".
			enabled = Boolean.valueOf(enabled).toString();
			tmpHS = new HostSettings();
			tmpHS.setHostType(type);
			tmpHS.setMaxSessions(maxSessions);
			tmpHS.setDescription(description);
			tmpHS.setPriority(priority);
			tmpHS.setThreshold(threshold);
			tmpHS.setEnabled(enabled);
			// A host with the same name replaces the earlier one; an empty name is ignored.
			hostRegistry.put(name, tmpHS);
		}
	}
	
	/**
	 * Returns null when no role has been loaded yet.
	 */
	public Hashtable GetSystemRoles(){
		Hashtable res = (Hashtable)cfgSystem.get("[ROLE]");
		if(res == null){
			log.info("ConfigFile: GetRoles(): Invalid Role Table");
			return null;
		}else{
			return res;
		}
	}

	 /**
	  * Role names are joined with commas in Hashtable key order, which is not insertion order.
	  */
	 public String GetSystemRolesInStringFormat(){
		 Enumeration keys = GetSystemRoles().keys();
		 StringBuilder res = new StringBuilder("");
		 while(keys.hasMoreElements()){
			 if (res.length() > 0)
					res.append(',');
				res.append((String) keys.nextElement());
		 }
		 return res.toString();
	 }
	
	private void SystemRole(String data) {
		roleTable = null;
		// After this call the field and the [ROLE] entry refer to the same table.
		roleTable = (Hashtable) cfgSystem.get("[ROLE]");
		if (roleTable == null) {
			roleTable = new Hashtable();
			cfgSystem.put("[ROLE]", roleTable);
		}

		String name = "";
		String description = "";
		name = StringUtils.extract(data, "[NAME]", "[/NAME]");
		description = StringUtils.extract(data, "[DESCRIPTION]",
				"[/DESCRIPTION]");
		if (name.length() > 0) {
			roleTable.put(name, description);
			// Keeps the begin and end tag lists in step with the role table.
			AddRole(name);
		}
	}

	private void SystemReportEncode(String data) {
		HashMap asciiTable = null;
		HashMap encodeTable = (HashMap) cfgSystem.get("[REPORT_ENCODING]");
		if (encodeTable == null) {
			encodeTable = new HashMap();
			cfgSystem.put("[REPORT_ENCODING]", encodeTable);
		}

		String keyName = StringUtils.extract(data, "[NAME]", "[/NAME]");
		// Replacements are grouped per encoding NAME, so several entries with the same name fill
		// one table.
		asciiTable = (HashMap) encodeTable.get(keyName);
		if (asciiTable == null) {
			asciiTable = new HashMap();
			encodeTable.put(keyName, asciiTable);
		}

		String findChar = StringUtils.extract(data, "[FIND_CHAR]",
				"[/FIND_CHAR]");
		String replaceText = StringUtils.extract(data, "[REPLACEMENT_TEXT]",
				"[/REPLACEMENT_TEXT]");
		// Only a single character or the names CRLF, NULL and TAB are accepted; any other entry is
		// logged and dropped.
		if (findChar.length() != 1 && !findChar.equals("CRLF")
				&& !findChar.equals("NULL") && !findChar.equals("TAB"))
			log.info("ConfigFile: SystemReportEncode: "
					+ "Invalid Report Encoding Entry: " + data);
		else
			asciiTable.put(findChar, replaceText);
	}

	public String GetMimeType(String fileExt, boolean isBrowserIE,
			String userAgent) {
		if (fileExt == null) {
			if (isBrowserIE)
				return "binary/octet-stream";
			return "octet-stream";
		}

		try {
			boolean isBrowserNS = userAgent.indexOf("MSIE") < 0;
			String[] mimeInfo = null;
			Hashtable mimeTypes = (Hashtable) cfgSystem.get("[MIME_TYPE]");
			// This empty table is not stored, so a later SystemMimeType still creates and
			// registers its own.
			if (mimeTypes == null)
				mimeTypes = new Hashtable();
			mimeInfo = (String[]) mimeTypes.get(fileExt.toLowerCase());

			if (mimeInfo == null)
				if (isBrowserIE)
					return "binary/octet-stream";
				else
					return "octet-stream";
			// Each entry is {content type, Internet Explorer flag, Netscape flag}; a "false" flag
			// for the detected browser family withholds the real type. Any user agent without
			// "MSIE" counts as Netscape.
			if (mimeInfo[1].equalsIgnoreCase("false") && !isBrowserNS)
				if (isBrowserIE)
					return "binary/octet-stream";
				else
					return "octet-stream";
			if (mimeInfo[2].equalsIgnoreCase("false") && isBrowserNS)
				if (isBrowserIE)
					return "binary/octet-stream";
				else
					return "octet-stream";
			return mimeInfo[0];
		} catch (Exception e) {
			log.info("ConfigFile: GetMimeType: "
					+ "Invalid Mime Type File Extension: " + fileExt);
		}
		return "binary/octet-stream";
	}

	private void SystemMimeType(String data) {
		String[] mimeInfo = null;
		Hashtable mimeTypes = (Hashtable) cfgSystem.get("[MIME_TYPE]");
		if (mimeTypes == null) {
			mimeTypes = new Hashtable();
			cfgSystem.put("[MIME_TYPE]", mimeTypes);
		}

		String fileExt = StringUtils.extract(data, "[FILE_EXTENSION]",
				"[/FILE_EXTENSION]");
		String contType = StringUtils.extract(data, "[CONTENT_TYPE]",
				"[/CONTENT_TYPE]");
		String msIE = StringUtils.extract(data, "[INTERNET_EXPLORER]",
				"[/INTERNET_EXPLORER]");
		String neSC = StringUtils.extract(data, "[NETSCAPE]", "[/NETSCAPE]");
		// A missing browser flag means allowed, so only an explicit "false" blocks the content
		// type.
		if (msIE.length() == 0)
			msIE = "true";
		if (neSC.length() == 0)
			neSC = "true";

		if (fileExt.length() > 0 && contType.length() > 0) {
			mimeInfo = new String[3];
			mimeInfo[0] = contType;
			mimeInfo[1] = msIE;
			mimeInfo[2] = neSC;
			// Lower-cased here to match the lower-cased lookup in GetMimeType, so "PDF" and "pdf"
			// share one entry.
			mimeTypes.put(fileExt.toLowerCase(), mimeInfo);
		}
	}

	private void SystemEolDefault(String data) {
		cfgSystem.put("[EOL_DEFAULT]", data);
	}

	private void SystemContentType(String data) {
		cfgSystem.put("[HTML_CONTENT]", data);
	}

	private void SystemDelimiter(String data) {
		cfgSystem.put("[DELIMITER]", data);
	}

	private void SetRoles(String roles) {
		if (cfgSystem.containsKey("[ROLES]"))
			cfgSystem.remove("[ROLES]");
		if (cfgSystem.containsKey("[/ROLES]"))
			cfgSystem.remove("[/ROLES]");
		// Both lists are rebuilt from the same string together so the begin and end tags stay in
		// step.
		cfgSystem.put("[ROLES]", parseRoles(roles, true, ","));
		cfgSystem.put("[/ROLES]", parseRoles(roles, false, ","));
	}

	public Vector GetRoles() {
		Vector tmpRoles = new Vector();
		Vector r1 = (Vector) cfgSystem.get("[ROLES]");
		int size = r1.size();
		String value = null;
		for (int i = 0; i < size; ++i) {
			value = (String) r1.elementAt(i);
			// Drops the first and last character, so "[admin]" becomes "admin"; entries are
			// assumed to be bracketed the way AddRole builds them.
			tmpRoles.addElement(value.substring(1, value.length() - 1));
		}
		return tmpRoles;
	}

	/**
	 * Expects the [ROLES] and [/ROLES] vectors from SetRoles; each is checked for duplicates on
	 * its own, so calling again with the same role adds nothing.
	 */
	public void AddRole(String role) {
		String beginRole = "[" + role + "]";
		String endRole = "[/" + role + "]";
		boolean skip = false;

		Vector r1 = (Vector) cfgSystem.get("[ROLES]");
		Vector r2 = (Vector) cfgSystem.get("[/ROLES]");

		int size = r1.size();
		for (int i = 0; i < size; ++i)
			if (((String) r1.elementAt(i)).equals(beginRole)) {
				skip = true;
				break;
			}
		if (!skip)
			r1.addElement(beginRole);

		skip = false;
		size = r2.size();
		for (int i = 0; i < size; ++i)
			if (((String) r2.elementAt(i)).equals(endRole)) {
				skip = true;
				break;
			}
		if (!skip)
			r2.addElement(endRole);
	}

	public Vector GetBeginRoles() {
		return (Vector) cfgSystem.get("[ROLES]");
	}

	public Vector GetEndRoles() {
		return (Vector) cfgSystem.get("[/ROLES]");
	}

	private void SystemMaxString(String data) {
		cfgSystem.put("[MAX_STRING]", data);
	}

	private void SystemMaxQuery(String data) {
		cfgSystem.put("[MAX_QUERY]", data);
	}

	private void SystemMaxTransitionUser(String data) {
		cfgSystem.put("[MAX_TRANSITION_USERS]", data);
	}

	private void SystemMaxTriggerThreads(String data) {
		cfgSystem.put("[MAX_TRIGGER_THREADS]", data);
	}

	private void SystemBusySessionDelay(String data) {
		cfgSystem.put("[BUSY_SESSION_DELAY]", data);
	}

	private void SystemConfigFilesDelay(String data) {
		cfgSystem.put("[CONFIG_FILES_DELAY]", data);
	}

	private void SystemUserSecurityDelay(String data) {
		cfgSystem.put("[USER_SECURITY_DELAY]", data);
	}

	private void SystemBeginWeekDay(String data) {
		cfgSystem.put("[BEGIN_DAY_OF_WEEK]", data);
	}

	private void SystemEndWeekDay(String data) {
		cfgSystem.put("[END_DAY_OF_WEEK]", data);
	}

	private void SystemListboxDefault(String data) {
		cfgSystem.put("[LISTBOX_DEFAULT]", data);
	}

	private void SystemSubReportLevel(String data) {
		cfgSystem.put("[SUBREPORT_LEVELS]", data);
	}

	private void SystemReportProfilingLevel(String data) {
		cfgSystem.put("[REPORT_PROFILING_LEVEL]", new Integer(getProfilingLevel(data)));
	}

	private int getProfilingLevel(String levelValue) {
		// Case-insensitive: LOW gives 1, HIGH gives 2, any other text gives 0.
		if (levelValue.equalsIgnoreCase("LOW")) {
			return 1;
		} else if (levelValue.equalsIgnoreCase("HIGH")) {
			return 2;
		} else {
			return 0;
		}
	}
	private void SystemUserScope(String data) {
		Vector userScope = null;
		String delim = null;
		String defVal = null;
		String allUsers = null;
		String otherUsers = null;

		// With no data the full alphabet list is used, split with the system delimiter.
		if (data == null || data.length() == 0) {
			defVal = "All|A|B|C|D|E|F|G|H|I|J|K|L|M|N|O|P|Q|R|S|T|U|V|W|X|Y|Z|Other";
			userScope = PTUtility.parseValues(defVal, PTUtility
					.getSystemData().GetDelimiter());
		} else {
			defVal = StringUtils
					.extract(data, "[PREFIXES]", "[/PREFIXES]");
			delim = GetDelimiter();
			userScope = PTUtility.parseValues(defVal, delim);
			allUsers = StringUtils.extract(data, "[ALL_USERS]", "[/ALL_USERS]");
			// A custom label must already appear in PREFIXES, otherwise "All" or "Other" is used
			// instead.
			if (allUsers.length() == 0 || !userScope.contains(allUsers))
				allUsers = "All";
			otherUsers = StringUtils.extract(data, "[OTHER_USERS]", "[/OTHER_USERS]");
			if (otherUsers.length() == 0 || !userScope.contains(otherUsers))
				otherUsers = "Other";
			// Makes sure both labels are selectable; Other is appended before All.
			if (!userScope.contains(otherUsers))
				userScope.addElement(otherUsers);
			if (!userScope.contains(allUsers))
				userScope.addElement(allUsers);
		}
		defVal = StringUtils.extract(data, "[DEFAULT]", "[/DEFAULT]");
		// The default must be one of the prefixes, otherwise "All" is used.
		if (defVal.length() == 0 || !userScope.contains(defVal))
			defVal = "All";

		cfgSystem.put("[USER_SCOPE][PREFIXES]", userScope);
		cfgSystem.put("[USER_SCOPE][DEFAULT]", defVal);
		cfgSystem.put("[USER_SCOPE][ALL_USERS]", allUsers);
		cfgSystem.put("[USER_SCOPE][OTHER_USERS]", otherUsers);
	}

	private void SystemCSJavaApplet(String data) {
		cfgSystem.put("[CS_JAVA_APPLET]", data);
	}

	private void SystemJavaAppletRoles(String data) {
		cfgSystem.put("[JAVA_APPLET_ROLES]", data);
	}

	private void SystemHomePageAdminRole(String data) {
		cfgSystem.put("[HOME_PAGE_ADMIN_ROLE]", data);
	}

	private void SystemSubmitDateFormat(String data) {
		cfgSystem.put("[SUBMIT_DATE_FORMAT]", data);
	}

	private void SystemShowDateFormat(String data) {
		cfgSystem.put("[SHOW_DATE_FORMAT]", data);
	}

	private void SystemApiDateFormat(String data) {
		cfgSystem.put("[API_DATE_FORMAT]", data);
	}

	private void SystemQueryDateFormat(String data) {
		cfgSystem.put("[QUERY_DATE_FORMAT]", data);
	}

	private void SystemAccentJavaFormat(String data) {
		cfgSystem.put("[ACCENT_JAVA_DATE_FORMAT]", data);
	}

	private void SystemAccentFormat(String data) {
		cfgSystem.put("[ACCENT_ORIG_DATE_FORMAT]", data);
	}

	private void SystemReportsFormat(String data) {
		cfgSystem.put("[REPORTS_DATE_FORMAT]", data);
	}

	private void SystemAdminWindowOptions(String data) {
		cfgSystem.put("[ADMIN_WINDOW_OPTIONS]", data);
	}

	private void SystemUserWindowOptions(String data) {
		cfgSystem.put("[USER_WINDOW_OPTIONS]", data);
	}

	private void SystemReportWindowOptions(String data) {
		cfgSystem.put("[REPORT_WINDOW_OPTIONS]", data);
	}

	private void SystemUtilityWindowOptions(String data) {
		cfgSystem.put("[UTILITY_WINDOW_OPTIONS]", data);
	}
	
	private void SystemUtilitySmallWindowOptions (String data) {
	    cfgSystem.put("[UTILITY_SMALL_WINDOW_OPTIONS]", data);
	}
	

	private void SystemFileDownloadWindowOptions(String data) {
		cfgSystem.put("[FILE_DOWNLOAD_WINDOW_OPTIONS]", data);
	}

	private void SystemCacheHeaders(String data) {
		cfgSystem.put("[CACHE_HEADERS]", data);
	}

	private void SystemEsd(String data) {
		// Stored as Boolean; any text other than "true" in any case becomes false.
		cfgSystem.put("[ENGINE_DAEMON]", Boolean.valueOf(data));
	}

	private void SystemSupportTasks(String data) {
		cfgSystem.put("[SUPPORT_TASKS]", data);
	}

	private void SystemAdminInTriggers(String data) {
		cfgSystem.put("[INCLUDE_ADMIN_IN_TRIGGERS]", Boolean.valueOf(data));
	}

	private void SystemTriggerOutputIsUtf8(String data) {
		cfgSystem.put("[TRIGGER_OUTPUT_IS_UTF8]", Boolean.valueOf(data));
	}

	private void SystemDoorsServerId(String data) {
		cfgSystem.put("[DOORS_SERVER_ID]", data);
	}

	private void systemStartupMessages(String data) {
		// A new map is built on each call, so it replaces the whole previous set of startup
		// messages.
		Map errMsgs = new HashMap();
		errMsgs
				.put("[DB_SESSION_NOT_ALLOWED]", new String(StringUtils
						.extract(data, "[DB_SESSION_NOT_ALLOWED]",
								"[/DB_SESSION_NOT_ALLOWED]")));
		errMsgs.put("[DB_PROTECTED]", new String(StringUtils.extract(data,
				"[DB_PROTECTED]", "[/DB_PROTECTED]")));
		errMsgs.put("[DB_OBJ_REGISTRAR_NOT_LOCATED]", new String(StringUtils
				.extract(data, "[DB_OBJ_REGISTRAR_NOT_LOCATED]",
						"[/DB_OBJ_REGISTRAR_NOT_LOCATED]")));
		errMsgs.put("[DB_ENGINE_CONNECTION_LOST]", new String(StringUtils
				.extract(data, "[DB_ENGINE_CONNECTION_LOST]",
						"[/DB_ENGINE_CONNECTION_LOST]")));
		errMsgs.put("[DB_SECURITY_LEVEL_NOT_OBTAINED]",
				new String(StringUtils.extract(data,
						"[DB_SECURITY_LEVEL_NOT_OBTAINED]",
						"[/DB_SECURITY_LEVEL_NOT_OBTAINED]")));
		errMsgs.put("[DB_LICENSE_MANAGER_DOWN]", new String(StringUtils
				.extract(data, "[DB_LICENSE_MANAGER_DOWN]",
						"[/DB_LICENSE_MANAGER_DOWN]")));
		errMsgs.put("[DB_INVALID_ROLE]", new String(StringUtils.extract(data,
				"[DB_INVALID_ROLE]", "[/DB_INVALID_ROLE]")));
		errMsgs.put("[DB_ILLEGAL_USER_OR_ROLE]", new String(StringUtils
				.extract(data, "[DB_ILLEGAL_USER_OR_ROLE]",
						"[/DB_ILLEGAL_USER_OR_ROLE]")));
		errMsgs.put("[DB_DOES_NOT_EXIST]", new String(StringUtils.extract(data,
				"[DB_DOES_NOT_EXIST]", "[/DB_DOES_NOT_EXIST]")));
		errMsgs.put("[DB_SINGLE_USER_MODE]", new String(StringUtils.extract(
				data, "[DB_SINGLE_USER_MODE]", "[/DB_SINGLE_USER_MODE]")));

		cfgSystem.put("[CM_STARTUP_MESSAGES]", errMsgs);
	}

	private void SystemMailFile(String data) {
		cfgSystem.put("[MAIL_FILE]", data);
	}

	private void SystemMailAddr(String data) {
		cfgSystem.put("[MAIL_ADDR]", data);
	}

	private void SystemSendMail(String data) {
		cfgSystem.put("[SEND_MAIL]", data);
	}

	private void SystemMailProtocol(String data) {
		cfgSystem.put("[MAIL_PROTOCOL]", data);
	}

	private void SystemMailServer(String data) {
		cfgSystem.put("[MAIL_SERVER]", data);
	}

	private void SystemHostMailServer(String data) {
		cfgSystem.put("[HOSTMAIL_SERVER]", data);
	}

	private void SystemCfgMerges(String data) {
		String delim = GetDelimiter();
		// Split with the delimiter in effect at this call, so a later delimiter change does not
		// re-split this list.
		Vector mergeFiles = PTUtility.parseValues(data, delim);
		cfgSystem.put("[CFG_MERGE]", mergeFiles);
	}

	private void SystemChartColors(String data) {
		cfgSystem.put("[CHART_COLORS]", data);
	}

	private void SystemChartUndefinedLabel(String data) {
		cfgSystem.put("[CHART_UNDEFINED_LABEL]", data);
	}
	
	private void SystemUserNameFormat(String data){
		cfgSystem.put("[USERNAME_FORMAT]", data);
	}
	
	private void AllUsersThreshold(String data){
		cfgSystem.put("[ALL_USERS_THRESHOLD]", data);
	}
	
	private void AllUsersAbsoluteLimit(String data){
		cfgSystem.put("[ALL_USERS_ABS_LIMIT]", data);
	}
	
	private void SystemSMTPServer(String data){
		cfgSystem.put("[SMTP_SERVER]", data);
	}
	
	private void SystemFromEmailAddr(String data){
		cfgSystem.put("[FROM_EMAIL_ADDRESS]", data);
	}
	
	
	 //Sets the SMTP server
	public void setSMTPServer (String smtpServer)
	{
	    SystemSMTPServer(smtpServer);
	}
	
	 //Sets the help server url
    public void setHelpServerURL (String helpUrl)
    {
        cfgSystem.put("[CHANGE_HELP_SERVER_URL]", helpUrl);
    }
	// Returns the help server url
	public String getHelpServerURL(){
	    return (String)cfgSystem.get("[CHANGE_HELP_SERVER_URL]");	    
	}
	//get the report progress info value
	public String getReportProgressInfo(){
	    return (String)cfgSystem.get("[REPORT_PROGRESS_INFO]");	    
	}
	//set the report progress info value
	public void setReportProgressInfo (String info)
	{
	    cfgSystem.put("[REPORT_PROGRESS_INFO]", info);
	}
	public String getMotdStatus(){
	    return (String)cfgSystem.get("[SHOW_MOTD]");	    
	}
	
	public void setMotdStatus (String status){
	    cfgSystem.put("[SHOW_MOTD]", status);
	}
	public String getMotdType(){
	    return (String)cfgSystem.get("[MOTD_TYPE]");
	}
	public void setMotdType (String type){
	    cfgSystem.put("[MOTD_TYPE]", type);
	}
	/**
	 * Returns Forgot Password Link Status
	 */
	public boolean getForgotPasswordLinkStatus(){
	    return ((Boolean)cfgSystem.get("[SHOW_FORGOT_PASSWORD]")).booleanValue();
	}
	
	public boolean getWildcardSearchStatus() {
	    // An absent key gives false, since Boolean.valueOf(null) is false.
	    return Boolean.valueOf((String)cfgSystem.get("[ALLOW_LEADING_WILDCARD_SEARCH]")).booleanValue();
	}
	
   /** Sets forgot password link status in cfgSystem hashtable
    */
	public void setForgotPasswordLinkStatus(String status){
	    // Stored as a Boolean rather than a String because getForgotPasswordLinkStatus casts it
	    // back to Boolean.
	    cfgSystem.put("[SHOW_FORGOT_PASSWORD]",Boolean.parseBoolean(status.trim())); 
	}
	
	public String getExpireTime(){
        return (String) cfgSystem.get("[LINK_TIMEOUT_MINS]");
    }
	
	public void setExpireTime(String time){
	    String parsedTime ="120";
	    try{
	    	// Negative or non-numeric values keep the default of 120 minutes; " 30 " is stored as
	    	// "30" and "-5" as "120".
	    	parsedTime = Integer.parseInt(time.trim())>=0 ? time.trim() : parsedTime;
	    }catch(NumberFormatException e){
	    }
	    cfgSystem.put("[LINK_TIMEOUT_MINS]",parsedTime);
	}
	//Sets From Email Address
    public void setFromEmailAddr (String fromEmail)
    {
        SystemFromEmailAddr(fromEmail); 
    }
	
    private void systemAdminAuditEnable(String data) {
        cfgSystem.put("[ADMIN_AUDIT_ENABLE]", Boolean.valueOf(data));
        // Any value other than "true" disables auditing and also deletes the existing
        // audit_log.xml in the log directory. The local name log hides the class logger here.
        if (!Boolean.valueOf(data)) {
            File log = new File(PTUtility.getLogDir()+"audit_log.xml");
            if (log.exists())
                log.delete();
        }
    }
    
    public boolean getEnableFolderSecurity(){
    	String keyName = createBeginConfigEntry("ENABLE_FOLDER_SECURITY");
    	String enableFolderSecurity = (String)cfgSystem.get(keyName);
    	return Boolean.valueOf(enableFolderSecurity).booleanValue();
    }
    
    public boolean getCacheAttributeControls(){
    	String keyName = createBeginConfigEntry("CACHE_ATTRIBUTE_CONTROLS");
    	String cacheAttributeControls = (String)cfgSystem.get(keyName);
    	
    	// Default to false unless true is specified
    	return Boolean.valueOf(cacheAttributeControls).booleanValue();
    }
    
    public boolean isLowerCaseLdapUsernamesEnabled()
    {
    	final String keyName = createBeginConfigEntry("LOWERCASE_LDAP_USERNAMES");
    	final String lowerCaseLdapUsernames = (String)cfgSystem.get(keyName);
    	// always return false by default
    	return Boolean.valueOf(lowerCaseLdapUsernames).booleanValue();
    }
    
    public String getGroupsList() {
    	return (String) cfgSystem.get(createBeginConfigEntry("LDAP_GROUP_NAMES"));
    }
    
    public boolean isSharedPreferencesStoredLocally()
    {
        return Boolean.valueOf((String)cfgSystem.get(createBeginConfigEntry("STORE_SHARED_PREFERENCES_LOCALLY"))).booleanValue();
    }
    
    public String getPerlVersion()
    {
        return (String)cfgSystem.get(createBeginConfigEntry("PERL_VERSION"));
    }
    
    
    public boolean isRemoveXmlControlCharacters()
    {
    	return Boolean.valueOf((String) cfgSystem.get(createBeginConfigEntry("REMOVE_XML_CONTROL_CHARACTERS"))).booleanValue();
    }
}
