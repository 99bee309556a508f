package com.torlavex.cs.util;
import com.torlavex.cm.server.CcmServer;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.ObjectProcessSecurity;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.process.TaskProcessSecurity;
import com.torlavex.cs.session.CmSessionTable;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PTUtility {

    static final Logger log = Logger.getLogger(PTUtility.class);

    /**
     * Platform line ending, used to separate profile entries.
     */
    public static final String Line_Separator = System.getProperty("line.separator");
    public static final String File_Separator = System.getProperty("file.separator");

    private static String changeHome;

    /**
     * Holds the build number of the server.
     */
    private static String buildNumber;

    /**
     * Holds the support id and support password, null when none is set. You can access these values by the
     * getSupportId and getSupportPassword methods.
     */
    private static String supportId;
    private static String supportPassword;

    //  The product release
    private static String release;
    /**
     * Empty until updateBaseUrl runs, so absolute links before then come out as bare paths.
     */
    private static String baseUrl = "";

    //  Server address parts used to build the base URL
    private static String serverName;
    /**
     * -1 means the port is not yet known.
     */
    private static int serverPort = -1;
    private static String serverProtocol;
    private static String contextRoot;

    //  The directory for trapeze generated files
    private static String WSFILES_DIR = "";

    private static StringBuilder profileLog = new StringBuilder();
    public static void setBuildNumber(String buildNumber) {
        PTUtility.buildNumber = buildNumber;
    }

    public static String getBuildNumber() {
        return buildNumber;
    }

    public static void setSupportIdAndPassword(String supportId, String supportPassword) {
        PTUtility.supportId = supportId;
        PTUtility.supportPassword = supportPassword;
    }

    public static String getSupportId() {
        return supportId;
    }

    public static String getSupportPassword() {
        return supportPassword;
    }


    private static String readRelease() {
        // The contents are trimmed, so a file holding only whitespace also counts as unreadable.
        String release = PackageInstaller.ReadFile(getSystemDir() + "release", false).trim();
        if("".equals(release)) {
            log.info("Failed to read 'release' file.");
            return "<Unknown>";
        } else {
            return release;
        }
    }

    public synchronized static String getRelease() {
        // "<Unknown>" is cached as well, so a missing release file is not read again.
        if(null == release) { // Load release information in the first time is asked. Lazy.
            release = readRelease();
        }
        return release;
    }

    private static CrProcessSecurity processSecurity;
    private static TaskProcessSecurity taskProcessSecurity;
    private static ObjectProcessSecurity objectProcessSecurity;
    public static void setCRProcessSecurity(CrProcessSecurity processSecurity) {
        PTUtility.processSecurity = processSecurity;
    }

    public static CrProcessSecurity getCRProcessSecurity() {
        return processSecurity;
    }

    public static void setTaskProcessSecurity(TaskProcessSecurity taskProcessSecurity) {
        PTUtility.taskProcessSecurity = taskProcessSecurity;
    }

    public static TaskProcessSecurity getTaskProcessSecurity() {
        return taskProcessSecurity;
    }

    public static void setObjectProcessSecurity(ObjectProcessSecurity objectProcessSecurity) {
        PTUtility.objectProcessSecurity = objectProcessSecurity;
    }

    public static ObjectProcessSecurity getObjectProcessSecurity() {
        return objectProcessSecurity;
    }

    private static CmSessionTable sessionTable;

    public static CmSessionTable getSessionTable() {
        return sessionTable;
    }

    public static void setSessionTable(CmSessionTable sessionTable) {
        PTUtility.sessionTable = sessionTable;
    }

    private static CcmServer cmServer;

    public static CcmServer getCMServer() {
        return cmServer;
    }

    public static void setCMServer(CcmServer server) {
        cmServer = server;
    }

    private static SystemData systemData;

    public static void setSystemData(SystemData data) {
        systemData = data;
    }


    private static StringProvider stringProvider;
    public static void setStringProvider(StringProvider provider) {
        stringProvider = provider;
    }
    public static StringProvider getStringProvider() {
        return stringProvider;
    }

    public static SystemData getSystemData() {
        return systemData;
    }

    public static String getPTImages() {
        // Every URL helper below inherits getUrlVir's choice between relative and absolute form.
        return getUrlVir() + "/trapeze/ptimages/";
    }


    public static String getRelationshipImages() {
        return getPTImages() + "relationships/";
    }

    public static String getRelationshipImagesDir() {
        // File-system counterpart of getRelationshipImages; the two paths must name the same
        // folders.
        return getRootDir() + "trapeze" + File.separator + "ptimages" + File.separator + "relationships" + File.separator;
    }

    public static String getImages() {
        return getUrlVir() + "/trapeze/images/";
    }

    public static String getTrapeze() {
        return getUrlVir() + "/trapeze/";
    }

    public static String getWsFiles() {
        return getUrlVir() + "/trapeze/wsfiles/";
    }

    public static String getCtrlUtilsWebPath() {
        // "js531" must match the folder used by getJsDir and getJsUrl.
        return getUrlVir() + "/trapeze/" + "js531" + "/ctrlUtils/";
    }

	public static String getPTweb()
	{
		return getPTweb(false);
	}

	public static String getPTweb(boolean isProxyURL)
	{
		return getUrlVir(isProxyURL) + getRelativePTweb();
	}

	public static String getRelativePTweb()
	{
		return "/PTweb";
	}

	public static String getRelativePTAction()
	{
		return "/PTaction";
	}

	public static String getPTaction()
	{
		return getUrlVir() + "/PTaction";
	}

	public static String getPTAdminAction()
	{
		return getUrlVir() + "/PTAdminAction";
	}

	public static String getWsUpdate()
	{
		return getUrlVir() + "/WsUpdate";
	}

	public static String getCSInterfaceApiServlet()
	{
		return getUrlVir() + "/CSInterfaceApiServlet";
	}

	public static String getContinuus()
	{
		return getUrlVir() + "/Continuus";
	}

    private static String rootDir;
    public static String getRootDir() {
        // All file-system getters derive from this value and fail with IllegalStateException until
        // setRootDir has run.
        if (rootDir == null)
            throw new IllegalStateException("The root directory was not set.");
        return rootDir;
    }

    public static void setRootDir(String rootDir) {
        // The directory check comes before the separator is added. Every directory getter appends
        // to this path, so it must end with a separator.
        if (!new File(rootDir).isDirectory()) {
            throw new ChangeRuntimeException("'" + rootDir + "' is not a valid directory.");
        } else if (!rootDir.endsWith(File.separator)) {
            rootDir += File.separator;
        }
        PTUtility.rootDir = rootDir;
    }

    public static void setChangeHome(String home) {
        // A separator is appended whether or not home already ends with one, and the path is not
        // checked.
        changeHome = home + File.separator;
    }
    public static String getChangeHome() {
        return changeHome;
    }
    public static String getTrapezeDir() {
        return getRootDir() + "trapeze" + File.separator;
    }
    public static String getJsDir() {
        return getTrapezeDir() + "js531" + File.separator;
    }
    public static String getJsUrl() {
        // This always uses the context root alone, whatever the generated-links setting is.
        return contextRoot + "/trapeze/" + "js531" + "/";
    }
    public static String getCtrlUtilsDir() {
        return getJsDir() + "ctrlUtils" + File.separator;
    }
    /**
     * The per-user folder is made on demand with mkdir, so the wsfiles parent must already exist.
     * If creation fails, the shared wsfiles path is returned instead and no user folder is
     * included.
     */
    public static String getWsfilesDir(String user) {
        File file = new File(getWsfilesDir(), user);
        if (!file.exists()) {
            try {
                if (!file.mkdir()) {
                    log.info("Failed to create reports directory for user: " + user);
                    return getWsfilesDir();
                }
            } catch (Exception e) {
                log.info("Failed to create reports directory for user: " + user);
                return getWsfilesDir();
            }
        }
        return getWsfilesDir() + user + File_Separator;
    }
    public static String getWsfilesDir() {
        return getTrapezeDir() + "wsfiles" + File_Separator;
    }

    public static String getWebInfDir() {
        return getRootDir() + "WEB-INF" + File.separator;
    }
    public static String getBinDir() {
        return getRootDir() + "WEB-INF" + File.separator + "bin" + File.separator;
    }
    public static String getPerlDir() {
        return getWebInfDir() + "perl" + File.separator;
    }
    public static String getClassesDir() {
        return getWebInfDir() + "classes" + File.separator;
    }
    public static String getCRProcessDir() {
        return getWebInfDir() + "cr_process" + File.separator;
    }
    public static String getCSReportsDir() {
        return getWebInfDir() + "cs_reports" + File.separator;
    }
    public static String getPackagesDir() {
        return getWebInfDir() + "packages" + File.separator;
    }
    public static String getPackageTemplatesDir() {
        return getWebInfDir() + "package_templates" + File.separator;
    }
    public static String getWsconfigDir() {
        return getWebInfDir() + "wsconfig" + File.separator;
    }
    public static String getWorkDir() {
        return getWebInfDir() + "work" + File.separator;
    }

    public static String getMessagesDir() {
         return getWsconfigDir() + "messages" + File.separator;
    }
    public static String getTempDir() {
        return getWsconfigDir() + "tmpdir" + File.separator;
    }
    public static String getSystemDir() {
        // The system folder is created on first use. If that fails, files meant for it resolve to
        // the wsconfig directory.
        File file = new File(getWsconfigDir(), "system");
        if (!file.exists()) {
            try {
                if (!file.mkdir()) {
                    log.info("Failed to create system directory: " + getWsconfigDir() + "system");
                    return getWsconfigDir();
                }
            } catch (Exception e) {
                log.info("Failed to create system directory: " + getWsconfigDir() + "system");
                return getWsconfigDir();
            }
        }
        return getWsconfigDir() + "system" + File.separator;
    }
    public static File getOslcFile() {
        return new File(PTUtility.getSystemDir(), "oslc");
    }
    public static File getSyncLogDir() {
        return new File(PTUtility.getSystemDir(), "sync_log");
    }
    public static String getTemplatesDir() {
        return getWsconfigDir() + "templates" + File.separator;
    }
    public static String getClassPathDir() {
        return getWebInfDir() + "lib" + File.separator;
    }
    private static String getPTDir() {
        return getTemplatesDir() + "pt" + File.separator;
    }
    public static String getEtcDir() {
        return getPTDir() + "etc" + File.separator;
    }
    public static String getFormsDir() {
        return getPTDir() + "forms" + File.separator;
    }
    public static String getIncludeDir() {
        return getPTDir() + "include" + File.separator;
    }
    public static String getAttributeControlsDir() {
        return getIncludeDir() + "attr_controls" + File.separator;
    }
    public static String getBaseTemplatesDir() {
        return getIncludeDir() + "base_templates" + File.separator;
    }
    public static String getTriggersDir() {
        return getWsconfigDir() + "triggers" + File.separator;
    }
    public static String getScriptsDir() {
        return getWsconfigDir() + "scripts" + File.separator;
    }
    public static String getScriptsAclDir() {
        return getScriptsDir() + "acl" + File.separator;
    }
    public static String getScriptsListboxDir() {
        return getScriptsDir() + "listbox" + File.separator;
    }
    public static String getAclDir() {
        return getWsconfigDir() + "acl" + File.separator;
    }
    public static String getCustomControlsDir() {
        return getIncludeDir() + "custom_controls" + File.separator;
    }
    public static String getReportsDir() {
        return getPTDir() + "reports" + File.separator;
    }
    public static String getTrapezeWsfilesDir(String userName) {
        // This joins with "/" rather than File_Separator. While WSFILES_DIR is still "", the
        // result is just "user/".
        return WSFILES_DIR + userName + "/";
    }
    public static String getTrapezeWsfilesDir() {
        return WSFILES_DIR;
    }
    public static void setTrapezeWsfilesDir(String dir) {
        WSFILES_DIR = dir;
    }
    public static String getLogDir() {
        return getRootDir() + "logs" + File.separator;
    }
    public static String getUrlVir() {
        return getUrlVir(false);
    }

	public static String getUrlVir(boolean isProxyURL) {
        // We always generate absolute URLs when dealing with the proxy server.
		if (isProxyURL)
			return baseUrl;

        // A GetGeneratedLinks value of "relative" (any case) yields only the context root, so
        // links are root-relative paths. Any other value yields the absolute baseUrl.
        return getSystemData().GetGeneratedLinks().equalsIgnoreCase("relative") ? contextRoot : baseUrl;
    }

    public static void updateBaseUrl() {
		determineNewServerName();

		StringBuilder sb = new StringBuilder();
		sb.append(getServerProtocol()).append("://").append(getServerName()).append(":").append(getServerPort()).append(getContextRoot());

		baseUrl = sb.toString();
	}

    public static boolean isBehindProxy() {
        return getSystemData().getProxyUrl() != null;
    }

    /**
     * Computes a URL that can be used by the local user browser. This
     * URL may be different from the server URL if a proxy server is
     * used.
     */
    public static String getBaseUrl() {
        // These checks run only when assertions are enabled; otherwise an unset value is returned
        // as is.
        assert serverName != null : "Using server name before set";
        assert baseUrl != null : "Using base URL before set.";

		return baseUrl;
	}

    /**
     * Compute the base URL that can be used by other servers to connect (it may be the same as the getBaseUrl method,
     * i.e. the browser URL).
     */
    public static String getRealBaseUrl() {
        assert serverName != null : "Using server name before set";

        try {
            if (!isBehindProxy()) {
                return getBaseUrl();
            }
            // This is built from the raw server fields rather than baseUrl, so peers get the
            // server's own address and not the proxy's. A port of -1 makes java.net.URI leave the
            // port out.
            URI uri = new URI(serverProtocol, null, serverName, serverPort, contextRoot, null, null);
            return uri.toString();
        } catch (URISyntaxException e) {
            log.warn("Failed to set the real URL for this server. It may be be reachable by any redundant servers.");
            return getBaseUrl();
        }
    }

    public static String getWebServiceUrl() {
        return getBaseUrl() + "/webservices/ChangeService?wsdl";
    }

    private static boolean debug;

    public static boolean getDebug() {
        return debug;
    }

    // Level of the com.torlavex.cs logger before debugging is switched on; restored when it is switched off.
    private static Level DEFAULT_LEVEL = Logger.getLogger("com.torlavex.cs").getLevel();

    public synchronized static void setDebug(boolean debug) {

        Logger csLogger = Logger.getLogger("com.torlavex.cs");
        if (!debug) {
            // Restores the saved level, including null, which returns the logger to inheriting its
            // level.
            csLogger.setLevel(DEFAULT_LEVEL);
        } else if (DEFAULT_LEVEL == null || DEFAULT_LEVEL.isGreaterOrEqual(Level.DEBUG)) {
            csLogger.setLevel(Level.DEBUG);
        }

        PTUtility.debug = debug;

        // The remote factory may be absent, in which case only the local flag changes.
        if (ServiceLocator.remoteServerFactory() != null)
            ServiceLocator.remoteServerFactory().setDebug(debug);
    }

    private static PTDebug ptDebug;

    /**
     * SimpleDateFormat is not thread-safe; every use below is inside a synchronized method.
     */
    static final private DateFormat LOG_DATE_FORMAT = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");

    public static synchronized void createLog(String dir) {
        // ptDebug stays null until this runs, so logMessage, logError, closeLog, deleteDebug,
        // readDebug and readLogTail throw NullPointerException if called first.
        ptDebug = new PTDebug("event.log", "event.old", dir);
    }

    public static synchronized void logMessage(String message) {
        ptDebug.logMessage(LOG_DATE_FORMAT.format(new Date()) + "  " + message);
    }

    public static synchronized void logError(Throwable e) {
        ptDebug.logMessage(LOG_DATE_FORMAT.format(new Date()) + "  Stack Trace:");
        ptDebug.logError(e);
    }

    public static synchronized void closeLog() {
        ptDebug.close();
    }

    /**
     * Profiling.
     */
    public static void startProfile() {
        if (getSystemData().GetReportProfilingLevel() > 0) {
            // The buffer is reset only when profiling is on, so saveProfile writes what was
            // gathered since the last start.
            profileLog = new StringBuilder();
        }
    }
    public static void saveProfile() {
        if (getSystemData().GetReportProfilingLevel() > 0) {
            ptDebug.logMessage("***** BEGIN PROFILE OUTPUT *****");
            ptDebug.logMessage(profileLog.toString());
            ptDebug.logMessage("***** END PROFILE OUTPUT *****");
        }
    }

    /** Appends a timestamped message to the profile log when the level is within the report profiling level. */
    public static void printProfile(String message, int profileLevel) {
        // With a reporting level of 2, messages at levels 1 and 2 are kept and level 3 is dropped.
        // A reporting level of 0 keeps nothing.
        if (getSystemData().GetReportProfilingLevel() > 0 && profileLevel <= getSystemData().GetReportProfilingLevel()) {
            profileLog.append(StopWatch.formatTime(System.currentTimeMillis()) + ": " + message + Line_Separator);
        }
    }

    public static synchronized boolean deleteDebug() {
        return ptDebug.deleteDebug();
    }

    public static synchronized String readDebug() {
        return ptDebug.readDebug();
    }

    public static synchronized String readLogTail(int lines)
    {
        return ptDebug.readLogTail(lines);
    }

    /**
     * Substitute the 'substr1' string with 'substr2' in the given string str.
     */
    public static String substitute(String inputStr, String substr1, String substr2) {

        //  Allocate the output string buffer with 25% additional length
        StringBuilder result = new StringBuilder((int)(inputStr.length() * 1.25));
		int len1 = substr1.length();
		int startIndex;

        //  Create the new string based on any replacements that need to be made
        int startingPos = 0;
        while ((startIndex = inputStr.indexOf(substr1, startingPos)) >= 0) {
            if (startIndex > 0) {
				// Copies the text between the previous match and this one. For "a.b.c", "." and
				// "::", the result is "a::b::c".
				result.append(inputStr.substring(startingPos, startIndex));
            }
            result.append(substr2);
            startingPos = startIndex + len1;
        }
        // Appends any text left after the last match.
        if (startingPos < inputStr.length()) {
			result.append(inputStr.substring(startingPos, inputStr.length()));
        }

        //  Return the new string
		return result.toString();
    }

    /**
     * XML decodes the given string.
     */
    public static String xmlDecode(String str) {
        // Only these three entities are decoded; quote entities pass through unchanged.
        str = str.replace("&amp;", "&");
        str = str.replace("&lt;", "<");
        str = str.replace("&gt;", ">");
        return str;
    }

    /**
     * XML escapes (encodes) the given string.
     */
    public static String xmlEscape(String str) {
        // Return if str is null or if length is 0.
        if (str == null)
            return "";
        if (str.length() == 0)
            return "";

        // Markup characters are entity-encoded first, without numeric escapes, and the result is
        // then passed through escape16.
        str = xmlEncode(str, false);
        return escape16(str);
    }

    /**
     * Encodes any characters in the string that are not part of the basic ASCII
     * printable character set or escapes these characters.
     *
     * @param str the string to encode
     * @param escape whether to output escaped characters or unicode characters
     * @return the encoded string
     */
    public static String xmlEncode(String str, boolean escape) {
        // Return if str is null or if length is 0
        if (str == null)
            return "";
        if (str.length() == 0)
            return "";

        String hex;
        char ch;

        try {
            // encode the xml
            int len = str.length();
            StringBuilder result = new StringBuilder("");
            for(int i = 0; i < len; i++ ) {
                // '&', '>' and '<' are encoded whether or not escape is set.
                if(str.charAt(i) == '&')
                    result.append("&amp;");
                else if(str.charAt(i) == '>')
                    result.append("&gt;");
                else if(str.charAt(i) == '<')
                    result.append("&lt;");
                else if (escape) {
                    ch = str.charAt(i);
                    // Only 32 to 126 pass through. Anything else becomes a hex reference, for
                    // example 0xE9 becomes "&#xe9;".
                    if ((ch >= 32) && (ch <= 126)) { // Printable ASCII character set.
                        result.append(str.charAt(i));
                    } else { // All other characters must be escaped and shown as unicode.
                        hex = Integer.toHexString((int)ch);
                        result.append("&#x" + hex + ";");
                    }
                } else {
                    result.append(str.charAt(i));
                }
            }
            // Trimming drops leading and trailing whitespace. When escape is set, tabs and
            // newlines are already hex references and survive.
            return result.toString().trim();
        } catch (Exception e) {
            // Failures are logged only when debug logging is on, and the caller always gets "".
            if(log.isDebugEnabled()) {
                log.error("Failed to xmlEncode() the String: " + str, e);
            }
            return "";
        }
    }    

    /**
    * URL escapes (encodes) the given string for RTF.
    */
    public static String rtfUrlEscape(String str) {
        // Return if str is null or if length is 0.
        if (str == null)
            return "";
        if (str.length() == 0)
            return "";

        try {
            return (CsUrlEncoder.encode16_RTF(str, true));
        } catch(Exception e) {
            if(log.isDebugEnabled()) {
                log.error("Exception: Failed to RTF_URL_escape() the String: " + str, e);
            }
            return "";
        }
    }

    /**
    * URL escapes (encodes) the given string.
    */
    public static String urlEscape(String str) {
        // Return if str is null or if length is 0.
        if (str == null)
            return "";
        if (str.length() == 0)
            return "";

        try {
           // URLEncoder produces form encoding, so a space becomes "+".
           return (URLEncoder.encode(str, "UTF-8"));
        } catch(UnsupportedEncodingException e) {
            if(log.isDebugEnabled()) {
                log.error("UnsupportedEncodingException: Failed to URL_escape() the String: " + str, e);
            }
            return "";
        } catch(Exception e) {
            if(log.isDebugEnabled()) {
                log.error("Exception: Failed to URL_escape() the String: " + str, e);
            }
            return "";
        }
    }

    /**
     * ESCAPEs the given HTML string.
     */
    public static String escape16(String str) {
        // Return if str is null or if length is 0.
        if (str == null)
            return "";
        if (str.length() == 0)
            return "";

        try {
            return (CsUrlEncoder.encode16(str, false));
        } catch(Exception e) {
            if(log.isDebugEnabled()) {
                log.error("Exception: Failed to escape16() the String: " + str, e);
            }
            return "";
        }
    }

    /**
     * ESCAPEs the given RTF string.
     */
    public static String escapeRTF(String str) {
        // Return if str is null or if length is 0.
        if (str == null)
            return "";
        if (str.length() == 0)
            return "";

        try {
            return (CsUrlEncoder.encode16_RTF(str, false));
        } catch(Exception e) {
            if(log.isDebugEnabled()) {
                log.error("Exception: Failed to escapeRTF() the String: " + str, e);
            }
            return "";
        }
    }

    /**
     * URL UNESCAPEs (decodes) the given string.
     */
    public static String urlUnescape(String str) {
        // Return if str is null or if length is 0.
        if (str == null)
            return "";
        if (str.length() == 0)
            return "";

        try {
            return (CsUrlDecoder.decode16(str, true));
        } catch(Exception e) {
            if(log.isDebugEnabled()) {
                log.error("Exception: Failed to URL_unescape() the String: " + str, e);
            }
            return "";
        }
    }

    /**
     * UNESCAPEs (decodes) the given HTML string.
     */
    public static String unescape16(String str) {
        // Return if str is null or if length is 0.
        if (str == null)
            return "";
        if (str.length() == 0)
            return "";

        try {
            return (CsUrlDecoder.decode16(str, false));
        } catch(Exception e) {
            if(log.isDebugEnabled()) {
                log.error("Exception: Failed to unescape16() the String: " + str, e);
            }
            return "";
        }
    }

    public static Vector<String> parseValues(String str, String token) {
        return parseValues(str, token, -1);
    }

    public static Vector<String> parseValues(String str, String token, int maxLength) {
        Vector<String> result = new Vector<String>();
        int index;
        int startIndex = 0;
        String tempStr;

        // Return if the length of str is 0
        if (str.length() == 0)
            return result;

        // Find all occurrences of the string token. If the str is bounded by the token then
        // the the first and last elements in the vector will not contain a string.
        while((index = str.indexOf(token, startIndex)) != -1) {
            tempStr = str.substring(startIndex, index);
            // check the length of the string in the vector then add it
            if(tempStr.length() > 0) {
                // if no max length specified add the string then add
                // string to vector
                if(maxLength<0)
                    result.addElement(tempStr);
                else { // only add string up to max length
                    // With maxLength 3, "abcdef" becomes "abc...". With maxLength 0, every
                    // non-empty value becomes "...".
                    if(tempStr.length() > maxLength)
                        result.addElement(tempStr.substring(0, maxLength)+ "...");
                    else // do not shorten string to less than max length
                        result.addElement(tempStr);
                }
            } else { // handle empty nodes in the string
                // Blank fields are kept as "" so each value stays at its field position. For
                // "a,,b," with ",", the result is ["a", "", "b", ""].
                log.debug("Entry contains blank values: " + str);
                result.addElement("");
            }
            startIndex = index + token.length();
        }

        // record the last node of the string
        tempStr = str.substring(startIndex);
        if (tempStr.length() > 0) {
            if(maxLength<0)
                result.addElement(tempStr);
            else { // only add string up to maximum length
                if(tempStr.length() > maxLength)
                    result.addElement(tempStr.substring(0, maxLength)+ "...");
                else
                    result.addElement(tempStr);
            }
        } else { // handle the case where the last tempStr is blank
            log.debug("Entry contains blank values: " + str);
            result.addElement("");
        }

        return result;
    }

/**
 * This method used the StringTokenizer class to parse values from a string object.
 * The difference between this method and the other parseValues methods
 * is that the delimiters are passed as a string variable and all of the delimiters
 * listed in the delims string will be used. Each parsed value is copied.
 */
public static String[] parseValuesMultiDelimWithNoReferences(String str, String delims)
{
    // StringTokenizer treats every character in delims as a delimiter and skips empty fields:
    // "a,,b" with "," gives ["a", "b"], unlike parseValues.
    StringTokenizer parser = new StringTokenizer(str, delims);
    // Counting before any token is consumed sizes the array exactly.
    String[] strings = new String[parser.countTokens()];
    for (int i = 0; i < strings.length; i++){
        strings[i] = StringUtils.copyString(parser.nextToken());
    }
    return strings;
}


    /**
     * This method used the StringTokenizer class to parse values from a string object.
     * The difference between this method and the other parseValues methods
     * is that the delimiters are passed as a string variable and all of the delimiters
     * listed in the delims string will be used.
     */
    public static String[] parseValuesMultiDelim(String str, String delims)
    {
        // Same splitting rules as parseValuesMultiDelimWithNoReferences, without copying each
        // token.
        StringTokenizer parser = new StringTokenizer(str, delims);
        String[] strings = new String[parser.countTokens()];
        for (int i = 0; i < strings.length; i++){
            strings[i] = parser.nextToken();
        }
        return strings;
    }

    public static String join(Collection<?> strings, CharSequence delimiter) {
        if (delimiter == null) {
            // A null delimiter means a single space.
            delimiter = " ";
        }

        StringBuilder sb = new StringBuilder(strings.size() * 64);
        Iterator<?> iter = strings.iterator();
        if (iter.hasNext()) {
            // Elements are appended by StringBuilder.append(Object), so a null element appears as
            // "null".
            sb.append(iter.next());
        }
        while (iter.hasNext()) {
            sb.append(delimiter);
            sb.append(iter.next());
        }
        return sb.toString();
    }


    /**
 * Joins a URL base with a child path.
 *
 * Will convert the base object to a String and join with the child taking care
 * of only having one separator (i.e. handle / at the end of the base and start of the child).
 */
    public static URI joinUrl(URI base, String child) {
        return joinUrl(base.toString(), child);
    }

    public static URI joinUrl(String base, String ...children) {
    // Create the buffer with the expected size of the URL so that we avoid any allocation.
    StringBuilder buffer = new StringBuilder(base.length() + 32 * children.length);

    // Add the base to the buffer
    buffer.append(base);

    // Process each child object
    for (String child : children) {
        // Add the separator to the URL if we don't have it at the end of the buffer
        if (base.isEmpty() || buffer.charAt(buffer.length() - 1) != '/') {
            buffer.append('/');
        }
        // Add the child by removing the separator if we have it at the begining
        if (child.startsWith("/")) {
            buffer.append(child, 1, child.length());
        } else {
            buffer.append(child);
        }
    }

    // Return an URI with the generated URL.
        return URI.create(buffer.toString());
}
}
