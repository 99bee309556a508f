/*
 * Installs and uninstalls add-on packages by copying files between a package directory tree and
 * the server's run area, keeping backups so installs can be undone. All state is static: the
 * current package, its bare name, the backup name, roles and three message logs are set by the
 * entry points and read by every path helper. Each directory id below MAX_DIR_ID maps through
 * parallel switches to a package path, a backup or uninstall-copy path, and a run-area path.
 * Install registers the package in packages.cfg, backs up clashing files, saves an uninstall copy
 * and copies files in, rolling back through UninstallPackage when a copy step fails.
 */
package com.torlavex.cs.process;

import com.torlavex.cs.Bootstrap;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.audit.AuditConstants;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.process.trigger.Trigger;
import com.torlavex.cs.report.FolderMgr;
import com.torlavex.cs.report.FolderOperationException;
import com.torlavex.cs.report.builder.ReportMgr;
import com.torlavex.cs.search.SearchIndex;
import com.torlavex.cs.search.SearchIndexerThread;
import com.torlavex.cs.session.UnknownDatabaseException;
import com.torlavex.cs.user.CmRoleAssignments;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.DateUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Has only static members, so every caller in the process shares one installer state. The public
 * install and uninstall entry points are synchronized on the class, which serializes them. The
 * public setters and path getters are not synchronized, yet they read and change the same fields.
 */
public class PackageInstaller {

	private static final Logger log = Logger.getLogger(PackageInstaller.class);

	/**
	 * Created once when the class initializes, from the change home directory. After the per-id
	 * copy loops, InstallPackage calls it to install its known directories and UninstallPackage
	 * calls it to undo them. Its summary decides whether the restart notice is shown.
	 */
	final static private PackageCopier copier = new PackageCopier(new File(PTUtility.getChangeHome()));
	/**
	 * Plain-text progress record with one entry per line, using the platform line separator.
	 * writeStatusLog saves it as install.log in the base packages dir or the backup directory, and
	 * PrintError also copies every error into it.
	 */
	private static StringBuilder StatusLog = new StringBuilder("");
	/**
	 * Error messages separated by <BR>. InstallPackage and UninstallPackage treat any content as
	 * failure and return it wrapped by returnMessage. The install and uninstall methods append to
	 * it but never clear it; only setErrorLog replaces it.
	 */
	private static StringBuilder ErrorLog = new StringBuilder("");
	/**
	 * Informational messages separated by <BR>. onlyMessageInfoLog can lock it, after which
	 * appends are dropped until setInfoLog is called.
	 */
	private static StringBuilder InfoLog = new StringBuilder("");
	/**
	 * Cleared by onlyMessageInfoLog so that a restart notice stays the only info message;
	 * setInfoLog sets it back to true.
	 */
	private static boolean canAppendtoInfoLog = true;
	/**
	 * Set true when a process package is being installed. While it is true, the non-process branch
	 * skips its configuration reload and the trigger chmod is skipped. InstallPackage clears it
	 * after the process reload, on the already-installed checks and in its catch block.
	 */
	private static boolean waitForReloadConfig = false;
	/**
	 * Database path that always ends in a separator (see setDatabasePath); it is the run-area
	 * target for the three database directory ids.
	 */
	private static String cmDatabasePath = "";
	/**
	 * Override for the packages root; when it is empty the PTUtility default is used. A non-empty
	 * value is joined directly to package names, so it must end with a separator.
	 */
	private static String PackagesRootDir = "";
	private static String TemplatesRootDir = "";
	/**
	 * Path segment below the packages root that every package-side getter appends. During
	 * uninstall it is "<name>/uninstall", so those getters point into the uninstall copy.
	 * buildBackupOrUninstallPath swaps it briefly.
	 */
	private static String CurrentPackage = "";
	/**
	 * Bare package name, never carrying the uninstall suffix. It is used for the backup directory,
	 * the per-package sub-directory ids and the "<name>.cfg" file.
	 */
	private static String CurrentPackageName = "";
	private static String CurrentRole = "";
	/**
	 * Name of the backup directory under the package. InstallPackage replaces the default with a
	 * timestamped name, and uninstall takes it from packages.cfg through its caller.
	 */
	private static String BackupName = "backup";
	private static String currentUsername = "";
	private static String InstallDate = "";
	private static String packageType = "";
	/**
	 * Role names gathered for packages.cfg, created on first use. setWsRoles only adds names that
	 * are missing and nothing in this class empties the list, so roles from earlier calls remain.
	 */
	private static Vector<String> WsRoles = null;

	/**
	 * Name under which the installed process XML is copied into the help directory; uninstall
	 * deletes it by the same name.
	 */
	private static final String processXMLFile = "process.xml";
	/**
	 * Base name of the process image in the help directory; copyImgToHelpDir adds the extension of
	 * the configured image file.
	 */
	private static final String procssImageFile = "processHelp";
	private static final String settingsXMLFile = "settings.xml";
	/**
	 * Directory ids index the switches in buildPackagePath, buildBackupOrUninstallPath,
	 * BuildCreatePath and buildRunAreaPath. Id 0 is the package root. The backup, copy, remove and
	 * restore loops start at 1, so they never put root files such as VERSION.txt in the run area.
	 * The uninstall-copy loop starts at 0, so the uninstall copy keeps VERSION.txt for type
	 * detection during uninstall.
	 */
	public static final int ID_PACKAGES_DIR = 0;
	private static final int ID_CCM_PACKAGES_DIR = 1;
	private static final int ID_TRAPEZE_PACKAGES_DIR = 2;
	private static final int ID_IMAGES_PACKAGES_DIR = 3;
	public static final int ID_PTIMAGES_PACKAGES_DIR = 4;
	public static final int ID_WSCONFIG_PACKAGES_DIR = 5;
	private static final int ID_ETC_PACKAGES_DIR = 6;
	private static final int ID_FORMS_PACKAGES_DIR = 7;
	private static final int ID_INCLUDE_PACKAGES_DIR = 8;
	private static final int ID_REPORTS_PACKAGES_DIR = 9;
	private static final int ID_WSPACKAGES_DIR = 10;
	/**
	 * Ids 11 to 14 add the bare package name as a further sub-directory, both in the package and
	 * in the run area, so each package gets its own etc, forms, include and reports folder.
	 */
	private static final int ID_ETC_PACKAGES_SUB_DIR = 11;
	public static final int ID_FORMS_PACKAGES_SUB_DIR = 12;
	private static final int ID_INCLUDE_PACKAGES_SUB_DIR = 13;
	public static final int ID_REPORTS_PACKAGES_SUB_DIR = 14;
	private static final int ID_CCM_ETC_PACKAGES_DIR = 15;
	private static final int ID_CCM_LIB_PACKAGES_DIR = 16;
	private static final int ID_DB_PACKAGES_DIR = 17;
	private static final int ID_DB_PT_PACKAGES_DIR = 18;
	private static final int ID_DB_LIB_PACKAGES_DIR = 19;
	public static final int ID_CRPROCESS_PACKAGES_DIR = 20;
	public static final int ID_ATTR_CONTROLS_PACKAGES_DIR = 21;
	private static final int ID_CUSTOM_CONTROLS_PACKAGES_DIR = 22;
	public static final int ID_STYLES_PACKAGES_DIR = 23;
	private static final int ID_FORMS_ADMIN_DIR = 24;
	private static final int ID_FORMS_USER_DIR = 25;
	private static final int ID_INCLUDE_ADMIN_DIR = 26;
	private static final int ID_INCLUDE_USER_DIR = 27;
	private static final int ID_REPORTS_ADMIN_DIR = 28;
	private static final int ID_REPORTS_USER_DIR = 29;
	private static final int ID_BASE_TEMPLATES_DIR = 30;
	private static final int ID_TRIGGERS_DIR = 31;
	private static final int ID_BIN_DIR = 32;
	public static final int ID_CSREPORTS_PACKAGES_DIR = 33;
	private static final int ID_FORMS_TASK_DIR = 34;
	private static final int ID_INCLUDE_TASK_DIR = 35;
	private static final int ID_REPORTS_TASK_DIR = 36;
	private static final int ID_SYSTEM_DIR = 37;
	private static final int ID_PERL_LIB_DIR = 38;
	private static final int ID_PERL_CS_DIR = 39;
	private static final int ID_SCRIPTS_DIR = 40;
	private static final int ID_ACL_DIR = 41;
	private static final int ID_SCRIPT_ACL_DIR = 42;
	private static final int ID_SCRIPT_LISTBOX_DIR = 43;
	private static final int ID_MESSAGES_DIR = 44;
	private static final int ID_RELATIONSHIPS = 45;
	private static final int ID_RELATIONSHIPS_BUILT_IN = 46;
	private static final int ID_JS_DIR = 47;
	private static final int ID_CTRLUTILS_DIR = 48;
	private static final int ID_NOTIFICATION_TEMPLATE_DIR = 49;
	private static final int ID_SEARCH_DIR = 50;
	private static final int ID_VERSION_DIR = 51;
	private static final int ID_CHANGE_SERVICE_DIR = 52;
	/**
	 * One past the highest id, and every per-id loop stops before it. A new id needs a number
	 * below it, this value raised, and a case in each path switch. Otherwise that directory is
	 * skipped or gets a null path.
	 */
	private static final int MAX_DIR_ID = 53;

	public static final String ReadMe = "README.txt";
	public static final String Version = "VERSION.txt";
	/**
	 * Read from system data when the class initializes. It separates the columns of each
	 * packages.cfg line and, in ReadFile with removeNewline, the joined lines of a file.
	 */
	public static final String Delimiter = PTUtility.getSystemData().GetDelimiter();
	public static final String RoleList = "role_list";
	/**
	 * File name in the ccm etc directory that mergeCcminit merges into the existing file instead
	 * of copying over it.
	 */
	public static final String CCMINIT = "ccminit";
	public static final String INTLIB = "intlib.a";
	public static final String PackageTemplate = "admin_framework/admin_package_install.html";
	/**
	 * Registry of installed packages under the base packages dir, one line per package in install
	 * order. The columns are name, backup name, roles, user, date and type, joined by Delimiter.
	 */
	public static final String PackageFile = "packages.cfg";
	public static final String InstallLog = "install.log";

	public static final int id_Invalid = -1;
	public static final int id_PACKAGE = 1;
	public static final int id_SECURITY_DATA = 5;
	public static final int id_PackageForm = 2;
	public static final int id_InstallPackage = 3;
	public static final int id_UninstallPackage = 4;
	public static final int id_SetPackageDir = 6;
	public static final int id_ViewInstallLog = 7;
	public static final int id_SetTemplateDir = 9;
	public static final int id_DeletePackage = 10;
	public static final int id_TDS_DOWN = 11;

	public static final String CCM_PACKAGE = "CCM_PACKAGE";
	public static final String CCM_SECURITY_DATA = "CCM_SECURITY_DATA";
	public static final String PACKAGE_DIRECTORY = "PACKAGE_DIRECTORY";
	public static final String PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BACKUP_DIRECTORY = "BACKUP_DIRECTORY";
	public static final String ROLE_LIST = "ROLE_LIST";
	public static final String TDS_DOWN = "TDS_DOWN";

	public static final String act_PackageForm = "package_form";
	public static final String act_InstallPackage = "install_package";
	public static final String act_UninstallPackage = "uninstall_package";
	public static final String act_SetPackageDir = "set_package_directory";
	public static final String act_SetTemplateDir = "set_template_directory";
	public static final String act_ViewInstallLog = "view_install_log";
	public static final String act_DeletePackage = "delete_package";

	public static final String CCM_INSTALLED = "CCM_INSTALLED";
	public static final String CCM_ALL_INSTALLED = "CCM_ALL_INSTALLED";
	public static final String CCM_AVAILABLE = "CCM_AVAILABLE";
	public static final String CCM_ALL_AVAILABLE = "CCM_ALL_AVAILABLE";

	/**
	 * Reset at the start of each install or uninstall so that checkToDeleteWorkDir clears the work
	 * directory at most once per operation.
	 */
	private static boolean hasCheckedToDeleteWorkDir = false;

	/**
	 * Joins the elements with commas and hands the result to the string overload, which splits it
	 * again; ["A","B"] becomes "A,B". An element that itself contains a comma ends up as separate
	 * roles.
	 */
	public static void setWsRoles(Vector vector) {
		StringBuilder buf = new StringBuilder("");
		int size = vector.size();

		for (int i = 0; i < size; i++) {
			if (buf.length() > 0) {
				buf.append(",");
			}

			buf.append((String) vector.elementAt(i));
		}

		PackageInstaller.setWsRoles(buf.toString());
	}

	/**
	 * Creates the list on first use, then adds each comma-separated name not already present.
	 * StringTokenizer skips empty tokens, so "A,,B" adds A and B. A null or empty string only
	 * makes sure the list exists.
	 */
	public static void setWsRoles(String roleList) {
		if (WsRoles == null) {
			WsRoles = new Vector<String>();
		}

		if ((roleList != null) && (roleList.length() > 0)) {
			StringTokenizer st = new StringTokenizer(roleList, ",");

			while (st.hasMoreTokens()) {
				String role = st.nextToken();

				if (!PackageInstaller.hasRole(role)) {
					PackageInstaller.WsRoles.addElement(role);
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive linear search; a null list means no roles have been set yet.
	 */
	private static boolean hasRole(String role) {
		if (WsRoles == null) {
			return false;
		}

		int size = WsRoles.size();

		for (int i = 0; i < size; i++) {
			String test = WsRoles.elementAt(i);

			if (role.equals(test)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Joins the roles with commas for the roles column of packages.cfg. If setWsRoles was never
	 * called the list is null and size() throws; the catch then records an error and returns an
	 * empty string.
	 */
	public static String rolestoString() {
		String roles = "";

		try {
			int size = WsRoles.size();
			StringBuilder buf = new StringBuilder("");

			for (int i = 0; i < size; i++) {
				if (buf.length() > 0) {
					buf.append(",");
				}

				buf.append(WsRoles.elementAt(i));
			}

			roles = buf.toString();
		} catch (Exception e) {
			PackageInstaller.PrintError("Failed to build role string");
		}

		return (roles);
	}

	/**
	 * The user name set here, together with the install date, fills the fourth and fifth columns
	 * of the packages.cfg line written by updatePackageCfg.
	 */
	public static void setCurrentUsername(String un) {
		currentUsername = un;
	}

	private static String getCurrentUsername() {
		return (PackageInstaller.currentUsername);
	}

	public static void setInstallDate(String date) {
		PackageInstaller.InstallDate = date;
	}

	public static String getInstallDate() {
		return (PackageInstaller.InstallDate);
	}

	public static void setBackupName(String backupName) {
		PackageInstaller.BackupName = backupName;
	}

	public static String getBackupName() {
		return (PackageInstaller.BackupName);
	}

	/**
	 * Stored as the last packages.cfg column; languagePackageIsInstalled looks for "|LANGUAGE" in
	 * that file.
	 */
	public static void setPackageType(String packageType) {
		PackageInstaller.packageType = packageType;
	}

	public static String getPackageType() {
		return (PackageInstaller.packageType);
	}

	/**
	 * Replaces the whole info text and unlocks appending, which also undoes onlyMessageInfoLog.
	 */
	public static void setInfoLog(String msg) {
		PackageInstaller.InfoLog = new StringBuilder(msg);
		canAppendtoInfoLog = true;
	}

	public static void appendInfoLog(String msg) {
		if (!canAppendtoInfoLog)
			return;

		PackageInstaller.InfoLog.append(msg + "<BR>");
	}

	/**
	 * Puts the message in front of the existing text: with "a<BR>" present and message "m", the
	 * result is "m<BR>a<BR>". Does nothing while the log is locked.
	 */
	public static void firstMessageInfoLog(String msg) {
		if (!canAppendtoInfoLog)
			return;

		String infoLog = getInfoLog();

		setInfoLog(msg + "<BR>" + infoLog);
	}

	/**
	 * Replaces the info text with just this message and locks it. setInfoLog ignores the lock, so
	 * a later call here still replaces the text and the last such message wins.
	 */
	public static void onlyMessageInfoLog(String msg) {
		setInfoLog(msg + "<BR>");
		canAppendtoInfoLog = false;
	}

	public static String getInfoLog() {
		return (PackageInstaller.InfoLog.toString());
	}

	/**
	 * Unlike appendErrorLog, adds no <BR> after the message; an empty string clears the log.
	 */
	public static void setErrorLog(String msg) {
		PackageInstaller.ErrorLog = new StringBuilder("");
		PackageInstaller.ErrorLog.append(msg);
	}

	public static void appendErrorLog(String msg) {
		PackageInstaller.ErrorLog.append(msg + "<BR>");
	}

	public static String getErrorLog() {
		return (PackageInstaller.ErrorLog.toString());
	}

	public static void setStatusLog(String msg) {
		PackageInstaller.StatusLog = new StringBuilder("");
		PackageInstaller.StatusLog.append(msg);
	}

	/**
	 * Uses the platform line separator rather than <BR> because this text is written to
	 * install.log.
	 */
	public static void appendStatusLog(String msg) {
		PackageInstaller.StatusLog.append(msg + PTUtility.Line_Separator);
	}

	public static String getStatusLog() {
		return (PackageInstaller.StatusLog.toString());
	}

	/**
	 * The directory must end with a separator because the file name is appended directly. The file
	 * is overwritten each time.
	 */
	public static void writeStatusLog(String directory) {
		PackageInstaller.WriteFile(directory + PackageInstaller.InstallLog, PackageInstaller.getStatusLog());
	}

	/**
	 * Set this together with setCurrentPackageName before using any package-side path getter,
	 * because all of them read it.
	 */
	public static void setCurrentPackage(String packageName) {
		PackageInstaller.CurrentPackage = packageName;
	}

	public static String getCurrentPackage() {
		return (PackageInstaller.CurrentPackage);
	}

	public static void setCurrentPackageName(String packageName) {
		PackageInstaller.CurrentPackageName = packageName;
	}

	public static String getCurrentPackageName() {
		return (PackageInstaller.CurrentPackageName);
	}

	public static void setCurrentRole(String role) {
		PackageInstaller.CurrentRole = role;
	}

	public static String getCurrentRole() {
		return (PackageInstaller.CurrentRole);
	}

	/**
	 * Appends a separator unless the path already ends with one, so "/db" becomes "/db/" where the
	 * separator is "/". The path must be non-null and non-empty, or the substring call throws.
	 */
	public static void setDatabasePath(String path) {
		PackageInstaller.cmDatabasePath = (PTUtility.File_Separator
				.equals(path.substring(path.length() - 1, path.length()))) ? path
				: path + PTUtility.File_Separator;
	}

	public static String getCcmDatabase() {
		return (PackageInstaller.cmDatabasePath);
	}

	/**
	 * Overrides the packages root used by getBasePackageDir and getPackagesDir; an empty string
	 * restores the default.
	 */
	public static void setPackagesRootDir(String path) {
		PackageInstaller.PackagesRootDir = path;
	}

	public static void setTemplatesRootDir(String path) {
		PackageInstaller.TemplatesRootDir = path;
	}

	public static String getPackagesRootDir() {
		return (PackageInstaller.PackagesRootDir);
	}

	public static String getTemplatesRootDir() {
		return (PackageInstaller.TemplatesRootDir);
	}

	/**
	 * Gives "<base>/<packageName>/<backupName>/", where InstallPackage puts the backup and its
	 * status log.
	 */
	public static String getBackupDir(String packageName, String backupName) {
		return (getBasePackageDir() + packageName + PTUtility.File_Separator + backupName + PTUtility.File_Separator);
	}

	public static String getPerlCSDir() {
		return (getPerlLibDir() + "ChangeSynergy" + PTUtility.File_Separator);
	}

	/**
	 * Points into the current package's perl tree, with the perl version from system data as the
	 * last segment. The run-area counterpart is built inline in buildRunAreaPath.
	 */
	public static String getPerlLibDir() {
		return (getPackagesDir() + "perl" + PTUtility.File_Separator + "lib" + PTUtility.File_Separator + "perl5"
				+ PTUtility.File_Separator + "site_perl" + PTUtility.File_Separator
				+ PTUtility.getSystemData().getPerlVersion() + PTUtility.File_Separator);
	}

	/**
	 * Run-area database folders come from the path set by setDatabasePath, which already ends with
	 * a separator.
	 */
	public static String getDbPTDir() {
		return (PackageInstaller.getCcmDatabase() + "pt" + PTUtility.File_Separator);
	}

	public static String getDbLibDir() {
		return (PackageInstaller.getCcmDatabase() + "lib" + PTUtility.File_Separator);
	}

	/**
	 * Inserts a separator after the ccm home before "etc"; this is the run-area target for the ccm
	 * etc id.
	 */
	public static String getCcmEtcDir() {
		return (PTUtility.getCcmHome() + PTUtility.File_Separator + "etc" + PTUtility.File_Separator);
	}

	public static String getCcmLibDir() {
		return (PTUtility.getCcmHome() + PTUtility.File_Separator + "lib" + PTUtility.File_Separator);
	}

	/**
	 * Run-area image folders live under the trapeze directory; the package-side versions sit under
	 * "<package>/trapeze/".
	 */
	public static String getImagesDir() {
		return (PTUtility.getTrapezeDir() + "images" + PTUtility.File_Separator);
	}

	public static String getPTImagesDir() {
		return (PTUtility.getTrapezeDir() + "ptimages" + PTUtility.File_Separator);
	}

	private static String getHelpDir() {
		return (PTUtility.getTrapezeDir() + "help" + PTUtility.File_Separator);
	}

	private static String getRelationshipsDir() {
		return (getPTImagesDir() + "relationships" + PTUtility.File_Separator);
	}

	private static String getRelationshipsBuiltInDir() {
		return (getRelationshipsDir() + "built-in" + PTUtility.File_Separator);
	}

	/**
	 * Run-area admin_framework folder under the forms dir; its package-side source is
	 * getFormsAdminDir under wsconfig/templates/pt/forms.
	 */
	public static String getFAdminDir() {
		return (PTUtility.getFormsDir() + "admin_framework" + PTUtility.File_Separator);
	}

	public static String getFUserDir() {
		return (PTUtility.getFormsDir() + "user_framework" + PTUtility.File_Separator);
	}

	public static String getFTaskDir() {
		return (PTUtility.getFormsDir() + "task_framework" + PTUtility.File_Separator);
	}

	public static String getFNotificationTemplateDir() {
		return (PTUtility.getFormsDir() + "notification_templates" + PTUtility.File_Separator);
	}

	public static String getIAdminDir() {
		return (PTUtility.getIncludeDir() + "admin_framework" + PTUtility.File_Separator);
	}

	public static String getIUserDir() {
		return (PTUtility.getIncludeDir() + "user_framework" + PTUtility.File_Separator);
	}

	public static String getITaskDir() {
		return (PTUtility.getIncludeDir() + "task_framework" + PTUtility.File_Separator);
	}

	public static String getRAdminDir() {
		return (PTUtility.getReportsDir() + "admin_framework" + PTUtility.File_Separator);
	}

	public static String getRUserDir() {
		return (PTUtility.getReportsDir() + "user_framework" + PTUtility.File_Separator);
	}

	public static String getRTaskDir() {
		return (PTUtility.getReportsDir() + "task_framework" + PTUtility.File_Separator);
	}

	public static String getStyleDir() {
		return (PTUtility.getIncludeDir() + "styles" + PTUtility.File_Separator);
	}

	public static String getWsDir() {
		return (PTUtility.getTemplatesDir() + "ws" + PTUtility.File_Separator);
	}

	/**
	 * Finds the install root by cutting the web root at the deployed application folder. With
	 * context root "/change" and root "/opt/app/jetty/webapps/change/" (separator "/"), it
	 * searches for "/jetty/webapps/change", finds it and returns "/opt/app". When that segment is
	 * absent it cuts at "/change" instead.
	 */
	public static String getChangeInstalledPath() {
		String rootPath = PTUtility.getRootDir();
		String context = "";
		// A context root of one character or less, such as "/", leaves the context empty, so the
		// search segment ends in a bare separator.
		if (PTUtility.getContextRoot().length() > 1)
			context = PTUtility.getContextRoot().substring(1);

		String jettyInstall = PTUtility.File_Separator + "jetty" + PTUtility.File_Separator + "webapps"
				+ PTUtility.File_Separator + context;
		if (!rootPath.contains(jettyInstall)) {
			jettyInstall = PTUtility.File_Separator + context;
		}

		// lastIndexOf picks the last occurrence. If the segment is missing from the root path it
		// returns -1 and substring throws, so the root path must contain one of the two segments.
		return rootPath.substring(0, rootPath.lastIndexOf(jettyInstall));
	}

	/**
	 * Root holding all package folders and packages.cfg. It is used as is for packages.cfg and
	 * backup paths, unlike getPackagesDir, which adds the current package.
	 */
	public static String getBasePackageDir() {
		if (PackageInstaller.getPackagesRootDir().length() == 0) {
			return (PTUtility.getPackagesDir());
		} else {
			return (PackageInstaller.getPackagesRootDir());
		}
	}

	public static String getBaseTemplateDir() {
		if (PackageInstaller.getTemplatesRootDir().length() == 0) {
			return (PTUtility.getPackageTemplatesDir());
		} else {
			return (PackageInstaller.getTemplatesRootDir());
		}
	}

	/**
	 * Every package-side getter starts here. The value of CurrentPackage decides whether paths
	 * point at the package itself ("pkg") or at its uninstall copy ("pkg/uninstall").
	 */
	public static String getPackagesDir() {
		if (PackageInstaller.getPackagesRootDir().length() == 0) {
			return (PTUtility.getPackagesDir() + PackageInstaller.getCurrentPackage() + PTUtility.File_Separator);
		} else {
			return (PackageInstaller.getPackagesRootDir() + PackageInstaller.getCurrentPackage()
					+ PTUtility.File_Separator);
		}
	}

	/**
	 * Same pattern for the templates root, using the templates override or the PTUtility default.
	 */
	public static String getTemplatesDir() {
		if (PackageInstaller.getTemplatesRootDir().length() == 0) {
			return (PTUtility.getPackageTemplatesDir() + PackageInstaller.getCurrentPackage()
					+ PTUtility.File_Separator);
		} else {
			return (PackageInstaller.getTemplatesRootDir() + PackageInstaller.getCurrentPackage()
					+ PTUtility.File_Separator);
		}
	}

	/**
	 * Package-side source for the database ids; the run-area counterpart is the configured
	 * database path.
	 */
	public static String getDbPackagesDir() {
		return (PackageInstaller.getPackagesDir() + "database" + PTUtility.File_Separator);
	}

	public static String getDbPTPackagesDir() {
		return (PackageInstaller.getDbPackagesDir() + "pt" + PTUtility.File_Separator);
	}

	public static String getDbLibPackagesDir() {
		return (PackageInstaller.getDbPackagesDir() + "lib" + PTUtility.File_Separator);
	}

	public static String getCRProcessPackagesDir() {
		return (PackageInstaller.getPackagesDir() + "cr_process" + PTUtility.File_Separator);
	}

	public static String getCSReportsPackagesDir() {
		return (PackageInstaller.getPackagesDir() + "cs_reports" + PTUtility.File_Separator);
	}

	/**
	 * The ccm sub-tree of a package holds the etc and lib files that go into the ccm home.
	 */
	public static String getCcmPackagesDir() {
		return (PackageInstaller.getPackagesDir() + "ccm" + PTUtility.File_Separator);
	}

	public static String getCcmEtcPackagesDir() {
		return (PackageInstaller.getCcmPackagesDir() + "etc" + PTUtility.File_Separator);
	}

	public static String getCcmLibPackagesDir() {
		return (PackageInstaller.getCcmPackagesDir() + "lib" + PTUtility.File_Separator);
	}

	/**
	 * Parent of the package's images, ptimages, help and js531 folders.
	 */
	public static String getTrapezePackagesDir() {
		return (PackageInstaller.getPackagesDir() + "trapeze" + PTUtility.File_Separator);
	}

	/**
	 * Fixed "js531" folder inside the package's trapeze folder; its run-area counterpart comes
	 * from PTUtility.getJsDir.
	 */
	public static String getJsDir() {
		return (PackageInstaller.getTrapezePackagesDir() + "js531" + PTUtility.File_Separator);
	}

	public static String getCtrlUtilsDir() {
		return (PackageInstaller.getJsDir() + "ctrlUtils" + PTUtility.File_Separator);
	}

	public static String getImagesPackagesDir() {
		return (PackageInstaller.getTrapezePackagesDir() + "images" + PTUtility.File_Separator);
	}

	public static String getPTImagesPackagesDir() {
		return (PackageInstaller.getTrapezePackagesDir() + "ptimages" + PTUtility.File_Separator);
	}

	/**
	 * The help getters here are not mapped to any directory id, so the per-id install and
	 * uninstall loops do not process these folders.
	 */
	public static String getHelpPackagesDir() {
		return (PackageInstaller.getTrapezePackagesDir() + "help" + PTUtility.File_Separator);
	}

	public static String getHelpImagesPackagesDir() {
		return (PackageInstaller.getHelpPackagesDir() + "images" + PTUtility.File_Separator);
	}

	public static String getHelpRedirectPackagesDir() {
		return (PackageInstaller.getHelpPackagesDir() + "redirect" + PTUtility.File_Separator);
	}

	private static String getRelationshipsPackagesDir() {
		return (PackageInstaller.getPTImagesPackagesDir() + "relationships" + PTUtility.File_Separator);
	}

	private static String getRelationshipsBuiltInPackagesDir() {
		return (PackageInstaller.getRelationshipsPackagesDir() + "built-in" + PTUtility.File_Separator);
	}

	/**
	 * Package-side wsconfig folder. It holds the package's "<name>.cfg", which copy merges into
	 * pt.cfg, and it is the root of the templates, triggers, scripts, acl, system and messages
	 * sub-trees.
	 */
	public static String getWsConfigPackagesDir() {
		return (PackageInstaller.getPackagesDir() + "wsconfig" + PTUtility.File_Separator);
	}

	/**
	 * Resolves to "<package>/wsconfig/templates/pt/etc/"; the etc sub-directory id appends the
	 * package name to it.
	 */
	public static String getEtcPackagesDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "templates" + PTUtility.File_Separator + "pt"
				+ PTUtility.File_Separator + "etc" + PTUtility.File_Separator);
	}

	public static String getFormsAdminDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "templates" + PTUtility.File_Separator + "pt"
				+ PTUtility.File_Separator + "forms" + PTUtility.File_Separator + "admin_framework"
				+ PTUtility.File_Separator);
	}

	public static String getFormsUserDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "templates" + PTUtility.File_Separator + "pt"
				+ PTUtility.File_Separator + "forms" + PTUtility.File_Separator + "user_framework"
				+ PTUtility.File_Separator);
	}

	public static String getFormsTaskDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "templates" + PTUtility.File_Separator + "pt"
				+ PTUtility.File_Separator + "forms" + PTUtility.File_Separator + "task_framework"
				+ PTUtility.File_Separator);
	}

	/**
	 * Parent of the admin, user and task forms folders and of notification_templates, each of
	 * which has its own id.
	 */
	public static String getFormsPackagesDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "templates" + PTUtility.File_Separator + "pt"
				+ PTUtility.File_Separator + "forms" + PTUtility.File_Separator);
	}

	public static String getNotificationTemplateDir() {
		return (PackageInstaller.getFormsPackagesDir() + "notification_templates" + PTUtility.File_Separator);
	}

	public static String getIncludeAdminDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "templates" + PTUtility.File_Separator + "pt"
				+ PTUtility.File_Separator + "include" + PTUtility.File_Separator + "admin_framework"
				+ PTUtility.File_Separator);
	}

	public static String getIncludeUserDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "templates" + PTUtility.File_Separator + "pt"
				+ PTUtility.File_Separator + "include" + PTUtility.File_Separator + "user_framework"
				+ PTUtility.File_Separator);
	}

	public static String getIncludeTaskDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "templates" + PTUtility.File_Separator + "pt"
				+ PTUtility.File_Separator + "include" + PTUtility.File_Separator + "task_framework"
				+ PTUtility.File_Separator);
	}

	public static String getIncludePackagesDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "templates" + PTUtility.File_Separator + "pt"
				+ PTUtility.File_Separator + "include" + PTUtility.File_Separator);
	}

	public static String getReportsAdminDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "templates" + PTUtility.File_Separator + "pt"
				+ PTUtility.File_Separator + "reports" + PTUtility.File_Separator + "admin_framework"
				+ PTUtility.File_Separator);
	}

	public static String getReportsUserDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "templates" + PTUtility.File_Separator + "pt"
				+ PTUtility.File_Separator + "reports" + PTUtility.File_Separator + "user_framework"
				+ PTUtility.File_Separator);
	}

	public static String getReportsTaskDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "templates" + PTUtility.File_Separator + "pt"
				+ PTUtility.File_Separator + "reports" + PTUtility.File_Separator + "task_framework"
				+ PTUtility.File_Separator);
	}

	public static String getReportsPackagesDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "templates" + PTUtility.File_Separator + "pt"
				+ PTUtility.File_Separator + "reports" + PTUtility.File_Separator);
	}

	/**
	 * Attribute-controls folder of whichever package CurrentPackage currently selects.
	 */
	public static String getAttrControlPackagesDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "templates" + PTUtility.File_Separator + "pt"
				+ PTUtility.File_Separator + "include" + PTUtility.File_Separator + "attr_controls"
				+ PTUtility.File_Separator);
	}

	/**
	 * Reads the templates root from PTUtility directly and uses the given package name rather than
	 * the current one. It therefore ignores TemplatesRootDir and needs no prior setup. A null name
	 * returns false.
	 */
	public static boolean attrControlExistsInPackageTemplate(String packageName, String attr_control) {
		if (packageName == null)
			return false;

		String attrControlFile = PTUtility.getPackageTemplatesDir() + packageName + PTUtility.File_Separator
				+ "wsconfig" + PTUtility.File_Separator + "templates" + PTUtility.File_Separator + "pt"
				+ PTUtility.File_Separator + "include" + PTUtility.File_Separator + "attr_controls"
				+ PTUtility.File_Separator + attr_control;

		File acontrol = new File(attrControlFile);

		return (acontrol.exists());
	}

	public static String getCustomControlPackagesDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "templates" + PTUtility.File_Separator + "pt"
				+ PTUtility.File_Separator + "include" + PTUtility.File_Separator + "custom_controls"
				+ PTUtility.File_Separator);
	}

	public static String getStylePackagesDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "templates" + PTUtility.File_Separator + "pt"
				+ PTUtility.File_Separator + "include" + PTUtility.File_Separator + "styles"
				+ PTUtility.File_Separator);
	}

	/**
	 * Trigger files copied from here land in PTUtility.getTriggersDir; InstallPackage later marks
	 * the files there executable.
	 */
	public static String getTriggersDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "triggers" + PTUtility.File_Separator);
	}

	public static String getScriptsDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "scripts" + PTUtility.File_Separator);
	}

	public static String getScriptsAclDir() {
		return (PackageInstaller.getScriptsDir() + "acl" + PTUtility.File_Separator);
	}

	public static String getScriptsListboxDir() {
		return (PackageInstaller.getScriptsDir() + "listbox" + PTUtility.File_Separator);
	}

	public static String getAclDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "acl" + PTUtility.File_Separator);
	}

	public static String getSystemDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "system" + PTUtility.File_Separator);
	}

	/**
	 * Run-area messages folder under wsconfig; getMessagesPackagesDir is its package-side source.
	 */
	public static String getMessagesDir() {
		return (PTUtility.getWsconfigDir() + "messages" + PTUtility.File_Separator);
	}

	public static String getMessagesPackagesDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "messages" + PTUtility.File_Separator);
	}

	public static String getClassPathPackagesDir() {
		return (PackageInstaller.getPackagesDir() + "lib" + PTUtility.File_Separator);
	}

	public static String getBinDir() {
		return (PackageInstaller.getPackagesDir() + "bin" + PTUtility.File_Separator);
	}

	/**
	 * base_templates folder inside the package's include tree; it is installed into
	 * PTUtility.getBaseTemplatesDir.
	 */
	public static String getBaseTemplatesDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "templates" + PTUtility.File_Separator + "pt"
				+ PTUtility.File_Separator + "include" + PTUtility.File_Separator + "base_templates"
				+ PTUtility.File_Separator);
	}

	/**
	 * The "ws" folder sits beside "pt" under the package's templates.
	 */
	public static String getWsPackagesDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + "templates" + PTUtility.File_Separator + "ws"
				+ PTUtility.File_Separator);
	}

	/**
	 * The folder name comes from SearchIndex, so the package layout follows whatever name the
	 * search index uses.
	 */
	public static String getSearchPackagesDir() {
		return (PackageInstaller.getWsConfigPackagesDir() + SearchIndex.getSearchDirName() + PTUtility.File_Separator);
	}

	/**
	 * Package-side version folder. UninstallPackage skips restoring it, and its run-area
	 * counterpart is built from getChangeInstalledPath.
	 */
	public static String getVersionPackagesDir() {
		return (PackageInstaller.getPackagesDir() + "properties" + PTUtility.File_Separator + "version"
				+ PTUtility.File_Separator);
	}

	/**
	 * META-INF of the ChangeService service inside the package, mirrored under WEB-INF/services in
	 * the run area.
	 */
	public static String getChangeServicePackagesDir() {
		return (PackageInstaller.getPackagesDir() + "services" + PTUtility.File_Separator + "ChangeService"
				+ PTUtility.File_Separator + "META-INF" + PTUtility.File_Separator);
	}

	/**
	 * Maps an id to its folder inside the package selected by CurrentPackage, or inside its
	 * uninstall copy when CurrentPackage carries the "/uninstall" suffix. An id without a case
	 * returns null.
	 */
	private static String buildPackagePath(int id) {
		String path = null;

		switch (id) {
		case PackageInstaller.ID_PACKAGES_DIR:
			path = PackageInstaller.getPackagesDir();
			break;

		case PackageInstaller.ID_CCM_PACKAGES_DIR:
			path = PackageInstaller.getCcmPackagesDir();
			break;

		case PackageInstaller.ID_TRAPEZE_PACKAGES_DIR:
			path = PackageInstaller.getTrapezePackagesDir();
			break;

		case PackageInstaller.ID_IMAGES_PACKAGES_DIR:
			path = PackageInstaller.getImagesPackagesDir();
			break;

		case PackageInstaller.ID_PTIMAGES_PACKAGES_DIR:
			path = PackageInstaller.getPTImagesPackagesDir();
			break;

		case PackageInstaller.ID_WSCONFIG_PACKAGES_DIR:
			path = PackageInstaller.getWsConfigPackagesDir();
			break;

		case PackageInstaller.ID_ETC_PACKAGES_DIR:
			path = PackageInstaller.getEtcPackagesDir();
			break;

		case PackageInstaller.ID_FORMS_PACKAGES_DIR:
			path = PackageInstaller.getFormsPackagesDir();
			break;

		case PackageInstaller.ID_INCLUDE_PACKAGES_DIR:
			path = PackageInstaller.getIncludePackagesDir();
			break;

		case PackageInstaller.ID_REPORTS_PACKAGES_DIR:
			path = PackageInstaller.getReportsPackagesDir();
			break;

		case PackageInstaller.ID_WSPACKAGES_DIR:
			path = PackageInstaller.getWsPackagesDir();
			break;

		// Adds the bare name. With CurrentPackage "pkg/uninstall" and name "pkg", the etc
		// sub-directory is "<base>/pkg/uninstall/wsconfig/templates/pt/etc/pkg/".
		case PackageInstaller.ID_ETC_PACKAGES_SUB_DIR:
			path = PackageInstaller.getEtcPackagesDir() + PackageInstaller.getCurrentPackageName()
					+ PTUtility.File_Separator;
			break;

		case PackageInstaller.ID_FORMS_PACKAGES_SUB_DIR:
			path = PackageInstaller.getFormsPackagesDir() + PackageInstaller.getCurrentPackageName()
					+ PTUtility.File_Separator;
			break;

		case PackageInstaller.ID_INCLUDE_PACKAGES_SUB_DIR:
			path = PackageInstaller.getIncludePackagesDir() + PackageInstaller.getCurrentPackageName()
					+ PTUtility.File_Separator;
			break;

		case PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR:
			path = PackageInstaller.getReportsPackagesDir() + PackageInstaller.getCurrentPackageName()
					+ PTUtility.File_Separator;
			break;

		case PackageInstaller.ID_CCM_ETC_PACKAGES_DIR:
			path = PackageInstaller.getCcmEtcPackagesDir();
			break;

		case PackageInstaller.ID_CCM_LIB_PACKAGES_DIR:
			path = PackageInstaller.getCcmLibPackagesDir();
			break;

		case PackageInstaller.ID_DB_PACKAGES_DIR:
			path = PackageInstaller.getDbPackagesDir();
			break;

		case PackageInstaller.ID_DB_PT_PACKAGES_DIR:
			path = PackageInstaller.getDbPTPackagesDir();
			break;

		case PackageInstaller.ID_DB_LIB_PACKAGES_DIR:
			path = PackageInstaller.getDbLibPackagesDir();
			break;

		case PackageInstaller.ID_CRPROCESS_PACKAGES_DIR:
			path = PackageInstaller.getCRProcessPackagesDir();
			break;

		case PackageInstaller.ID_ATTR_CONTROLS_PACKAGES_DIR:
			path = PackageInstaller.getAttrControlPackagesDir();
			break;

		case PackageInstaller.ID_CUSTOM_CONTROLS_PACKAGES_DIR:
			path = PackageInstaller.getCustomControlPackagesDir();
			break;

		case PackageInstaller.ID_STYLES_PACKAGES_DIR:
			path = PackageInstaller.getStylePackagesDir();
			break;

		case PackageInstaller.ID_FORMS_ADMIN_DIR:
			path = PackageInstaller.getFormsAdminDir();
			break;

		case PackageInstaller.ID_FORMS_USER_DIR:
			path = PackageInstaller.getFormsUserDir();
			break;

		case PackageInstaller.ID_INCLUDE_ADMIN_DIR:
			path = PackageInstaller.getIncludeAdminDir();
			break;

		case PackageInstaller.ID_INCLUDE_USER_DIR:
			path = PackageInstaller.getIncludeUserDir();
			break;

		case PackageInstaller.ID_REPORTS_ADMIN_DIR:
			path = PackageInstaller.getReportsAdminDir();
			break;

		case PackageInstaller.ID_REPORTS_USER_DIR:
			path = PackageInstaller.getReportsUserDir();
			break;

		case PackageInstaller.ID_BASE_TEMPLATES_DIR:
			path = PackageInstaller.getBaseTemplatesDir();
			break;

		case PackageInstaller.ID_TRIGGERS_DIR:
			path = PackageInstaller.getTriggersDir();
			break;

		case PackageInstaller.ID_BIN_DIR:
			path = PackageInstaller.getBinDir();
			break;

		case PackageInstaller.ID_CSREPORTS_PACKAGES_DIR:
			path = PackageInstaller.getCSReportsPackagesDir();
			break;

		case PackageInstaller.ID_FORMS_TASK_DIR:
			path = PackageInstaller.getFormsTaskDir();
			break;

		case PackageInstaller.ID_INCLUDE_TASK_DIR:
			path = PackageInstaller.getIncludeTaskDir();
			break;

		case PackageInstaller.ID_REPORTS_TASK_DIR:
			path = PackageInstaller.getReportsTaskDir();
			break;

		case PackageInstaller.ID_SYSTEM_DIR:
			path = PackageInstaller.getSystemDir();
			break;

		case PackageInstaller.ID_PERL_LIB_DIR:
			path = PackageInstaller.getPerlLibDir();
			break;

		case PackageInstaller.ID_PERL_CS_DIR:
			path = PackageInstaller.getPerlCSDir();
			break;

		case PackageInstaller.ID_SCRIPTS_DIR:
			path = PackageInstaller.getScriptsDir();
			break;

		case PackageInstaller.ID_ACL_DIR:
			path = PackageInstaller.getAclDir();
			break;

		case PackageInstaller.ID_SCRIPT_ACL_DIR:
			path = PackageInstaller.getScriptsAclDir();
			break;

		case PackageInstaller.ID_SCRIPT_LISTBOX_DIR:
			path = PackageInstaller.getScriptsListboxDir();
			break;

		case PackageInstaller.ID_MESSAGES_DIR:
			path = PackageInstaller.getMessagesPackagesDir();
			break;
		case PackageInstaller.ID_RELATIONSHIPS:
			path = PackageInstaller.getRelationshipsPackagesDir();
			break;
		case PackageInstaller.ID_RELATIONSHIPS_BUILT_IN:
			path = PackageInstaller.getRelationshipsBuiltInPackagesDir();
			break;

		case PackageInstaller.ID_JS_DIR:
			path = PackageInstaller.getJsDir();
			break;

		case PackageInstaller.ID_CTRLUTILS_DIR:
			path = PackageInstaller.getCtrlUtilsDir();
			break;

		case PackageInstaller.ID_NOTIFICATION_TEMPLATE_DIR:
			path = PackageInstaller.getNotificationTemplateDir();
			break;

		case PackageInstaller.ID_SEARCH_DIR:
			path = PackageInstaller.getSearchPackagesDir();
			break;

		case PackageInstaller.ID_VERSION_DIR:
			path = PackageInstaller.getVersionPackagesDir();
			break;

		case ID_CHANGE_SERVICE_DIR:
			path = PackageInstaller.getChangeServicePackagesDir();
			break;
		}

		// A null result makes callers' new File(path) throw, which their catch blocks report as a
		// failure for that id.
		return (path);
	}

	/**
	 * Gives the folder for an id inside the backup (backup true) or the uninstall copy (backup
	 * false). It points CurrentPackage at that copy, calls the ordinary getter and puts the old
	 * value back. For package "pkg" with backup "backup_X", the forms id yields
	 * "<base>/pkg/backup_X/wsconfig/templates/pt/forms/" or
	 * "<base>/pkg/uninstall/wsconfig/templates/pt/forms/". With mkdir true the folder is created,
	 * and null is returned on failure.
	 */
	private static String buildBackupOrUninstallPath(int id, boolean mkdir, boolean backup) {
		String path = null;
		String package_name = null;
		String file_separator = PTUtility.File_Separator;
		String pkgname = PackageInstaller.getCurrentPackage();

		// The backup branch uses the bare name, so it gives the same path whether CurrentPackage
		// is "pkg" or "pkg/uninstall". The uninstall branch appends to CurrentPackage itself, so
		// it gives "<pkg>/uninstall" only while CurrentPackage is the bare name, as during
		// InstallPackage.
		String ext = (backup == true) ? PackageInstaller.getCurrentPackageName() + file_separator
				+ PackageInstaller.getBackupName() : PackageInstaller.getCurrentPackage()
				+ file_separator + "uninstall";

		// From here until the restore in the matching case, every getter sees the swapped value. A
		// new id needs a case that calls setCurrentPackage(pkgname), or CurrentPackage stays
		// pointing at the copy.
		PackageInstaller.setCurrentPackage(ext);

		switch (id) {
		case PackageInstaller.ID_PACKAGES_DIR:
			path = PackageInstaller.getPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_CCM_PACKAGES_DIR:
			path = PackageInstaller.getCcmPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_TRAPEZE_PACKAGES_DIR:
			path = PackageInstaller.getTrapezePackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_IMAGES_PACKAGES_DIR:
			path = PackageInstaller.getImagesPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_PTIMAGES_PACKAGES_DIR:
			path = PackageInstaller.getPTImagesPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_WSCONFIG_PACKAGES_DIR:
			path = PackageInstaller.getWsConfigPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_ETC_PACKAGES_DIR:
			path = PackageInstaller.getEtcPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_FORMS_PACKAGES_DIR:
			path = PackageInstaller.getFormsPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_INCLUDE_PACKAGES_DIR:
			path = PackageInstaller.getIncludePackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_REPORTS_PACKAGES_DIR:
			path = PackageInstaller.getReportsPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_WSPACKAGES_DIR:
			path = PackageInstaller.getWsPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		// The bare name read here is not changed by the swap, so the sub-directory still carries
		// the package name.
		case PackageInstaller.ID_ETC_PACKAGES_SUB_DIR:
			package_name = PackageInstaller.getCurrentPackageName();

			path = PackageInstaller.getEtcPackagesDir() + package_name + file_separator;

			PackageInstaller.setCurrentPackage(pkgname);
			break;

		case PackageInstaller.ID_FORMS_PACKAGES_SUB_DIR:
			package_name = PackageInstaller.getCurrentPackageName();
			path = PackageInstaller.getFormsPackagesDir() + package_name + file_separator;

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_INCLUDE_PACKAGES_SUB_DIR:
			package_name = PackageInstaller.getCurrentPackageName();
			path = PackageInstaller.getIncludePackagesDir() + package_name + file_separator;

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR:
			package_name = PackageInstaller.getCurrentPackageName();
			path = PackageInstaller.getReportsPackagesDir() + package_name + file_separator;

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_CCM_ETC_PACKAGES_DIR:
			path = PackageInstaller.getCcmEtcPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_CCM_LIB_PACKAGES_DIR:
			path = PackageInstaller.getCcmLibPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_DB_PACKAGES_DIR:
			path = PackageInstaller.getDbPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_DB_PT_PACKAGES_DIR:
			path = PackageInstaller.getDbPTPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_DB_LIB_PACKAGES_DIR:
			path = PackageInstaller.getDbLibPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_CRPROCESS_PACKAGES_DIR:
			path = PackageInstaller.getCRProcessPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_ATTR_CONTROLS_PACKAGES_DIR:
			path = PackageInstaller.getAttrControlPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_CUSTOM_CONTROLS_PACKAGES_DIR:
			path = PackageInstaller.getCustomControlPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_STYLES_PACKAGES_DIR:
			path = PackageInstaller.getStylePackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_FORMS_ADMIN_DIR:
			path = PackageInstaller.getFormsAdminDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_FORMS_USER_DIR:
			path = PackageInstaller.getFormsUserDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_INCLUDE_ADMIN_DIR:
			path = PackageInstaller.getIncludeAdminDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_INCLUDE_USER_DIR:
			path = PackageInstaller.getIncludeUserDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_REPORTS_ADMIN_DIR:
			path = PackageInstaller.getReportsAdminDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_REPORTS_USER_DIR:
			path = PackageInstaller.getReportsUserDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_BASE_TEMPLATES_DIR:
			path = PackageInstaller.getBaseTemplatesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_TRIGGERS_DIR:
			path = PackageInstaller.getTriggersDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_BIN_DIR:
			path = PackageInstaller.getBinDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_CSREPORTS_PACKAGES_DIR:
			path = PackageInstaller.getCSReportsPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_FORMS_TASK_DIR:
			path = PackageInstaller.getFormsTaskDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_INCLUDE_TASK_DIR:
			path = PackageInstaller.getIncludeTaskDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_REPORTS_TASK_DIR:
			path = PackageInstaller.getReportsTaskDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_SYSTEM_DIR:
			path = PackageInstaller.getSystemDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_PERL_LIB_DIR:
			path = PackageInstaller.getPerlLibDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_PERL_CS_DIR:
			path = PackageInstaller.getPerlCSDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_SCRIPTS_DIR:
			path = PackageInstaller.getScriptsDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_ACL_DIR:
			path = PackageInstaller.getAclDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_SCRIPT_ACL_DIR:
			path = PackageInstaller.getScriptsAclDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_SCRIPT_LISTBOX_DIR:
			path = PackageInstaller.getScriptsListboxDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_MESSAGES_DIR:
			path = PackageInstaller.getMessagesPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_RELATIONSHIPS:
			path = PackageInstaller.getRelationshipsPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;
		case PackageInstaller.ID_RELATIONSHIPS_BUILT_IN:
			path = PackageInstaller.getRelationshipsBuiltInPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_JS_DIR:
			path = PackageInstaller.getJsDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_CTRLUTILS_DIR:
			path = PackageInstaller.getCtrlUtilsDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_NOTIFICATION_TEMPLATE_DIR:
			path = PackageInstaller.getNotificationTemplateDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_SEARCH_DIR:
			path = PackageInstaller.getSearchPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case PackageInstaller.ID_VERSION_DIR:
			path = PackageInstaller.getVersionPackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;

		case ID_CHANGE_SERVICE_DIR:
			path = PackageInstaller.getChangeServicePackagesDir();

			PackageInstaller.setCurrentPackage(pkgname);

			break;
		}

		// MkDir returns false for a null or empty path or a failed creation, and that turns the
		// result into null.
		if (mkdir == true) {
			boolean ret = PackageInstaller.MkDir(path);

			ret = (ret == true) ? ret : false;

			if (ret == false) {
				return (null);
			}

			return (path);
		} else {
			return (path);
		}
	}

	/**
	 * Public variant of buildPackagePath that can also create the folder. With mkdir true it
	 * returns null if the folder cannot be made; otherwise it returns the same path as
	 * buildPackagePath.
	 */
	public static String BuildCreatePath(int id, boolean mkdir) {
		String path = null;
		String package_name = null;

		switch (id) {
		case PackageInstaller.ID_PACKAGES_DIR:
			path = PackageInstaller.getPackagesDir();

			break;

		case PackageInstaller.ID_CCM_PACKAGES_DIR:
			path = PackageInstaller.getCcmPackagesDir();

			break;

		case PackageInstaller.ID_TRAPEZE_PACKAGES_DIR:
			path = PackageInstaller.getTrapezePackagesDir();

			break;

		case PackageInstaller.ID_IMAGES_PACKAGES_DIR:
			path = PackageInstaller.getImagesPackagesDir();

			break;

		case PackageInstaller.ID_PTIMAGES_PACKAGES_DIR:
			path = PackageInstaller.getPTImagesPackagesDir();

			break;

		case PackageInstaller.ID_WSCONFIG_PACKAGES_DIR:
			path = PackageInstaller.getWsConfigPackagesDir();

			break;

		case PackageInstaller.ID_ETC_PACKAGES_DIR:
			path = PackageInstaller.getEtcPackagesDir();

			break;

		case PackageInstaller.ID_FORMS_PACKAGES_DIR:
			path = PackageInstaller.getFormsPackagesDir();

			break;

		case PackageInstaller.ID_INCLUDE_PACKAGES_DIR:
			path = PackageInstaller.getIncludePackagesDir();

			break;

		case PackageInstaller.ID_REPORTS_PACKAGES_DIR:
			path = PackageInstaller.getReportsPackagesDir();

			break;

		case PackageInstaller.ID_WSPACKAGES_DIR:
			path = PackageInstaller.getWsPackagesDir();

			break;

		case PackageInstaller.ID_ETC_PACKAGES_SUB_DIR:
			package_name = PackageInstaller.getCurrentPackageName();

			path = PackageInstaller.getEtcPackagesDir() + package_name + PTUtility.File_Separator;

			break;

		case PackageInstaller.ID_FORMS_PACKAGES_SUB_DIR:
			package_name = PackageInstaller.getCurrentPackageName();
			path = PackageInstaller.getFormsPackagesDir() + package_name + PTUtility.File_Separator;

			break;

		case PackageInstaller.ID_INCLUDE_PACKAGES_SUB_DIR:
			package_name = PackageInstaller.getCurrentPackageName();
			path = PackageInstaller.getIncludePackagesDir() + package_name + PTUtility.File_Separator;

			break;

		case PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR:
			package_name = PackageInstaller.getCurrentPackageName();
			path = PackageInstaller.getReportsPackagesDir() + package_name + PTUtility.File_Separator;

			break;

		case PackageInstaller.ID_CCM_ETC_PACKAGES_DIR:
			path = PackageInstaller.getCcmEtcPackagesDir();

			break;

		case PackageInstaller.ID_CCM_LIB_PACKAGES_DIR:
			path = PackageInstaller.getCcmLibPackagesDir();

			break;

		case PackageInstaller.ID_DB_PACKAGES_DIR:
			path = PackageInstaller.getDbPackagesDir();

			break;

		case PackageInstaller.ID_DB_PT_PACKAGES_DIR:
			path = PackageInstaller.getDbPTPackagesDir();

			break;

		case PackageInstaller.ID_DB_LIB_PACKAGES_DIR:
			path = PackageInstaller.getDbLibPackagesDir();

			break;

		case PackageInstaller.ID_CRPROCESS_PACKAGES_DIR:
			path = PackageInstaller.getCRProcessPackagesDir();

			break;

		case PackageInstaller.ID_ATTR_CONTROLS_PACKAGES_DIR:
			path = PackageInstaller.getAttrControlPackagesDir();

			break;

		case PackageInstaller.ID_CUSTOM_CONTROLS_PACKAGES_DIR:
			path = PackageInstaller.getCustomControlPackagesDir();

			break;

		case PackageInstaller.ID_STYLES_PACKAGES_DIR:
			path = PackageInstaller.getStylePackagesDir();

			break;

		case PackageInstaller.ID_FORMS_ADMIN_DIR:
			path = PackageInstaller.getFormsAdminDir();

			break;

		case PackageInstaller.ID_FORMS_USER_DIR:
			path = PackageInstaller.getFormsUserDir();

			break;

		case PackageInstaller.ID_INCLUDE_ADMIN_DIR:
			path = PackageInstaller.getIncludeAdminDir();

			break;

		case PackageInstaller.ID_INCLUDE_USER_DIR:
			path = PackageInstaller.getIncludeUserDir();

			break;

		case PackageInstaller.ID_REPORTS_ADMIN_DIR:
			path = PackageInstaller.getReportsAdminDir();

			break;

		case PackageInstaller.ID_REPORTS_USER_DIR:
			path = PackageInstaller.getReportsUserDir();

			break;

		case PackageInstaller.ID_BASE_TEMPLATES_DIR:
			path = PackageInstaller.getBaseTemplatesDir();

			break;

		case PackageInstaller.ID_TRIGGERS_DIR:
			path = PackageInstaller.getTriggersDir();

			break;

		case PackageInstaller.ID_BIN_DIR:
			path = PackageInstaller.getBinDir();

			break;

		case PackageInstaller.ID_CSREPORTS_PACKAGES_DIR:
			path = PackageInstaller.getCSReportsPackagesDir();

			break;

		case PackageInstaller.ID_FORMS_TASK_DIR:
			path = PackageInstaller.getFormsTaskDir();

			break;

		case PackageInstaller.ID_INCLUDE_TASK_DIR:
			path = PackageInstaller.getIncludeTaskDir();

			break;

		case PackageInstaller.ID_REPORTS_TASK_DIR:
			path = PackageInstaller.getReportsTaskDir();

			break;

		case PackageInstaller.ID_SYSTEM_DIR:
			path = PackageInstaller.getSystemDir();

			break;

		case PackageInstaller.ID_PERL_LIB_DIR:
			path = PackageInstaller.getPerlLibDir();

			break;

		case PackageInstaller.ID_PERL_CS_DIR:
			path = PackageInstaller.getPerlCSDir();

			break;

		case PackageInstaller.ID_SCRIPTS_DIR:
			path = PackageInstaller.getScriptsDir();

			break;

		case PackageInstaller.ID_ACL_DIR:
			path = PackageInstaller.getAclDir();

			break;

		case PackageInstaller.ID_SCRIPT_ACL_DIR:
			path = PackageInstaller.getScriptsAclDir();

			break;

		case PackageInstaller.ID_SCRIPT_LISTBOX_DIR:
			path = PackageInstaller.getScriptsListboxDir();

			break;

		case PackageInstaller.ID_MESSAGES_DIR:
			path = PackageInstaller.getMessagesPackagesDir();

			break;

		case PackageInstaller.ID_RELATIONSHIPS:
			path = PackageInstaller.getRelationshipsPackagesDir();

			break;
		case PackageInstaller.ID_RELATIONSHIPS_BUILT_IN:
			path = PackageInstaller.getRelationshipsBuiltInPackagesDir();

			break;

		case PackageInstaller.ID_JS_DIR:
			path = PackageInstaller.getJsDir();
			break;

		case PackageInstaller.ID_CTRLUTILS_DIR:
			path = PackageInstaller.getCtrlUtilsDir();
			break;

		case PackageInstaller.ID_NOTIFICATION_TEMPLATE_DIR:
			path = PackageInstaller.getNotificationTemplateDir();
			break;

		case PackageInstaller.ID_SEARCH_DIR:
			path = PackageInstaller.getSearchPackagesDir();
			break;

		case PackageInstaller.ID_VERSION_DIR:
			path = PackageInstaller.getVersionPackagesDir();
			break;
		case PackageInstaller.ID_CHANGE_SERVICE_DIR:
			path = PackageInstaller.getChangeServicePackagesDir();
			break;
		}

		// Same creation rule as the backup path builder: the result is null when the folder cannot
		// be made.
		if (mkdir == true) {
			boolean ret = PackageInstaller.MkDir(path);

			ret = (ret == true) ? ret : false;

			if (ret == false) {
				return (null);
			}

			return (path);
		} else {
			return (path);
		}
	}

	/**
	 * Maps an id to the live folder its files are copied into. Most targets come from PTUtility.
	 * The package root maps to WEB-INF, the ccm ids to the ccm home, and the database ids to the
	 * path from setDatabasePath. Ids without a case give null.
	 */
	private static String buildRunAreaPath(int id) {
		String path = null;

		switch (id) {
		case PackageInstaller.ID_PACKAGES_DIR:
			path = PTUtility.getWebInfDir();
			break;

		case PackageInstaller.ID_CCM_PACKAGES_DIR:
			path = PTUtility.getCcmHome() + File.separator;
			break;

		case PackageInstaller.ID_TRAPEZE_PACKAGES_DIR:
			path = PTUtility.getTrapezeDir();
			break;

		case PackageInstaller.ID_IMAGES_PACKAGES_DIR:
			path = PackageInstaller.getImagesDir();
			break;

		case PackageInstaller.ID_PTIMAGES_PACKAGES_DIR:
			path = PackageInstaller.getPTImagesDir();
			break;

		case PackageInstaller.ID_WSCONFIG_PACKAGES_DIR:
			path = PTUtility.getWsconfigDir();
			break;

		case PackageInstaller.ID_ETC_PACKAGES_DIR:
			path = PTUtility.getEtcDir();
			break;

		case PackageInstaller.ID_FORMS_PACKAGES_DIR:
			path = PTUtility.getFormsDir();
			break;

		case PackageInstaller.ID_INCLUDE_PACKAGES_DIR:
			path = PTUtility.getIncludeDir();
			break;

		case PackageInstaller.ID_REPORTS_PACKAGES_DIR:
			path = PTUtility.getReportsDir();
			break;

		case PackageInstaller.ID_WSPACKAGES_DIR:
			path = PackageInstaller.getWsDir();
			break;

		// For the four per-package sub-directory ids, building the path also creates the run-area
		// folder. A failure is only reported, and the path is still returned.
		case PackageInstaller.ID_ETC_PACKAGES_SUB_DIR:
			path = PTUtility.getEtcDir() + PackageInstaller.getCurrentPackageName() + PTUtility.File_Separator;

			if (PackageInstaller.MkDir(path) == false) {
				PackageInstaller.PrintError("Failed to make Directory: " + path);
			}

			break;

		case PackageInstaller.ID_FORMS_PACKAGES_SUB_DIR:
			path = PTUtility.getFormsDir() + PackageInstaller.getCurrentPackageName() + PTUtility.File_Separator;

			if (PackageInstaller.MkDir(path) == false) {
				PackageInstaller.PrintError("Failed to make Directory: " + path);
			}

			break;

		case PackageInstaller.ID_INCLUDE_PACKAGES_SUB_DIR:
			path = PTUtility.getIncludeDir() + PackageInstaller.getCurrentPackageName() + PTUtility.File_Separator;

			if (PackageInstaller.MkDir(path) == false) {
				PackageInstaller.PrintError("Failed to make Directory: " + path);
			}

			break;

		case PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR:
			path = PTUtility.getReportsDir() + PackageInstaller.getCurrentPackageName() + PTUtility.File_Separator;

			if (PackageInstaller.MkDir(path) == false) {
				PackageInstaller.PrintError("Failed to make Directory: " + path);
			}

			break;

		case PackageInstaller.ID_CCM_ETC_PACKAGES_DIR:
			path = PackageInstaller.getCcmEtcDir();
			break;

		case PackageInstaller.ID_CCM_LIB_PACKAGES_DIR:
			path = PackageInstaller.getCcmLibDir();
			break;

		// Needs setDatabasePath to have been called first; otherwise the path is an empty string.
		case PackageInstaller.ID_DB_PACKAGES_DIR:
			path = PackageInstaller.getCcmDatabase();
			break;

		case PackageInstaller.ID_DB_PT_PACKAGES_DIR:
			path = PackageInstaller.getDbPTDir();
			break;

		case PackageInstaller.ID_DB_LIB_PACKAGES_DIR:
			path = PackageInstaller.getDbLibDir();
			break;

		case PackageInstaller.ID_CRPROCESS_PACKAGES_DIR:
			path = PTUtility.getCRProcessDir();
			break;

		case PackageInstaller.ID_ATTR_CONTROLS_PACKAGES_DIR:
			path = PTUtility.getAttributeControlsDir();
			break;

		case PackageInstaller.ID_CUSTOM_CONTROLS_PACKAGES_DIR:
			path = PTUtility.getCustomControlsDir();
			break;

		case PackageInstaller.ID_STYLES_PACKAGES_DIR:
			path = PackageInstaller.getStyleDir();
			break;

		case PackageInstaller.ID_FORMS_ADMIN_DIR:
			path = PackageInstaller.getFAdminDir();
			break;

		case PackageInstaller.ID_FORMS_USER_DIR:
			path = PackageInstaller.getFUserDir();
			break;

		case PackageInstaller.ID_INCLUDE_ADMIN_DIR:
			path = PackageInstaller.getIAdminDir();
			break;

		case PackageInstaller.ID_INCLUDE_USER_DIR:
			path = PackageInstaller.getIUserDir();
			break;

		case PackageInstaller.ID_REPORTS_ADMIN_DIR:
			path = PackageInstaller.getRAdminDir();
			break;

		case PackageInstaller.ID_REPORTS_USER_DIR:
			path = PackageInstaller.getRUserDir();
			break;

		case PackageInstaller.ID_BASE_TEMPLATES_DIR:
			path = PTUtility.getBaseTemplatesDir();
			break;

		case PackageInstaller.ID_TRIGGERS_DIR:
			path = PTUtility.getTriggersDir();
			break;

		case PackageInstaller.ID_BIN_DIR:
			path = PTUtility.getBinDir();
			break;

		case PackageInstaller.ID_CSREPORTS_PACKAGES_DIR:
			path = PTUtility.getCSReportsDir();
			break;

		case PackageInstaller.ID_FORMS_TASK_DIR:
			path = PackageInstaller.getFTaskDir();
			break;

		case PackageInstaller.ID_INCLUDE_TASK_DIR:
			path = PackageInstaller.getITaskDir();
			break;

		case PackageInstaller.ID_REPORTS_TASK_DIR:
			path = PackageInstaller.getRTaskDir();
			break;

		case PackageInstaller.ID_SYSTEM_DIR:
			path = PTUtility.getSystemDir();
			break;

		// Built from the run-area perl dir rather than from getPerlLibDir, which points into the
		// package.
		case PackageInstaller.ID_PERL_LIB_DIR:
			path = PTUtility.getPerlDir() + "lib" + PTUtility.File_Separator + "perl5" + PTUtility.File_Separator
					+ "site_perl" + PTUtility.File_Separator
					+ PTUtility.getSystemData().getPerlVersion() + PTUtility.File_Separator;
			break;

		case PackageInstaller.ID_PERL_CS_DIR:
			path = PTUtility.getPerlDir() + "lib" + PTUtility.File_Separator + "perl5" + PTUtility.File_Separator
					+ "site_perl" + PTUtility.File_Separator
					+ PTUtility.getSystemData().getPerlVersion() + PTUtility.File_Separator
					+ "ChangeSynergy" + PTUtility.File_Separator;
			break;

		case PackageInstaller.ID_SCRIPTS_DIR:
			path = PTUtility.getScriptsDir();
			break;

		case PackageInstaller.ID_ACL_DIR:
			path = PTUtility.getAclDir();
			break;

		case PackageInstaller.ID_SCRIPT_ACL_DIR:
			path = PTUtility.getScriptsAclDir();
			break;

		case PackageInstaller.ID_SCRIPT_LISTBOX_DIR:
			path = PTUtility.getScriptsListboxDir();
			break;

		case PackageInstaller.ID_MESSAGES_DIR:
			path = PackageInstaller.getMessagesDir();
			break;

		case PackageInstaller.ID_RELATIONSHIPS:
			path = PackageInstaller.getRelationshipsDir();
			break;
		case PackageInstaller.ID_RELATIONSHIPS_BUILT_IN:
			path = PackageInstaller.getRelationshipsBuiltInDir();
			break;

		case PackageInstaller.ID_JS_DIR:
			path = PTUtility.getJsDir();
			break;

		case PackageInstaller.ID_CTRLUTILS_DIR:
			path = PTUtility.getCtrlUtilsDir();
			break;

		case PackageInstaller.ID_NOTIFICATION_TEMPLATE_DIR:
			path = PackageInstaller.getFNotificationTemplateDir();
			break;

		case PackageInstaller.ID_SEARCH_DIR:
			path = SearchIndex.getSearchDir();
			break;

		// getChangeInstalledPath has no trailing separator, so one is inserted before
		// "properties".
		case PackageInstaller.ID_VERSION_DIR:
			path = PackageInstaller.getChangeInstalledPath() + PTUtility.File_Separator + "properties"
					+ PTUtility.File_Separator + "version" + PTUtility.File_Separator;
			break;

		// Run-area mirror of getChangeServicePackagesDir, under WEB-INF.
		case ID_CHANGE_SERVICE_DIR:
			path = PTUtility.getWebInfDir() + "services" + PTUtility.File_Separator + "ChangeService"
					+ PTUtility.File_Separator
					+ "META-INF" + PTUtility.File_Separator;
			break;
		}

		return (path);
	}

	/**
	 * Adds one more separator after non-empty content, so every line, including the last, ends
	 * with one. Lines "a" and "b" with removeNewline give "a", D, "b", D, where D is Delimiter.
	 * mergeCcminit needs this to reach its last entry, and updatePackageCfg and
	 * deletePackageFromPackageCfg rely on a final line separator.
	 */
	public static String ReadFile(String pathAndFile, boolean removeNewline, boolean appendNewLine) {
		StringBuilder sb = new StringBuilder(ReadFile(pathAndFile, removeNewline));

		// An empty or unreadable file stays "" even when appendNewLine is true.
		if (sb.length() == 0) {
			return ("");
		} else if (appendNewLine == true) {
			if (removeNewline == true) {
				sb.append(PackageInstaller.Delimiter);
			} else {
				sb.append(PTUtility.Line_Separator);
			}
		}

		return (sb.toString());
	}

	/**
	 * Reads the file as UTF-8 and joins its lines with Delimiter (removeNewline true) or with the
	 * platform line separator, adding no trailing separator. A missing or unreadable file gives ""
	 * and also, through PrintError, an error-log entry, which the entry points treat as a failure.
	 */
	public static String ReadFile(String pathAndFile, boolean removeNewline) {
		BufferedReader br;
		StringBuilder data = new StringBuilder(128);

		try {
			// Explicit UTF-8, so package files decode the same way on every platform.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(pathAndFile), "UTF-8"));
		} catch (FileNotFoundException fnf) {
			PackageInstaller.PrintError("File not found: " + pathAndFile);

			return ("");
		} catch (SecurityException se) {
			PackageInstaller.PrintError("Security error while reading the file '" + pathAndFile
					+ "': " + se.getMessage());

			return ("");
		} catch (UnsupportedEncodingException uee) {
			PackageInstaller.PrintError("Read file unsupported encoding error: " + pathAndFile);

			return ("");
		}

		try {
			String line;

			try {
				// readLine strips each line's terminator. A separator goes only between lines, so
				// a one-line file comes back without one.
				while ((line = br.readLine()) != null) {
					if (data.length() > 0) {
						if (removeNewline == true) {
							data.append(PackageInstaller.Delimiter);
						} else {
							data.append(PTUtility.Line_Separator);
						}
					}

					data.append(line);
				}
			} catch (IOException ioe) {
				PackageInstaller.PrintError("IO error whilte reading the file '" + pathAndFile
						+ "': " + ioe.getMessage());
			}
		} finally {
			// Close errors are ignored so that text already read is still returned; a read error
			// part way through keeps the lines read before it.
			try {
				br.close();
			} catch (IOException ioe) { /*
										 * Ignore errors closing file and return
										 * read data
										 */}
		}
		return (data.toString());
	}

	/**
	 * Same line joining as the two-argument form, but any failure to open the file returns ""
	 * without touching the error log.
	 */
	public static String ReadFile(String pathAndFile) {
		BufferedReader br;
		StringBuilder data = new StringBuilder(128);

		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(pathAndFile), "UTF-8"));
		} catch (Exception e) {
			return ("");
		}

		try {
			String line;

			try {
				while ((line = br.readLine()) != null) {
					if (data.length() > 0) {
						data.append(PTUtility.Line_Separator);
					}

					data.append(line);
				}
			} catch (IOException ioe) {
				PackageInstaller.PrintError("IO error whilte reading the file '" + pathAndFile
						+ "': " + ioe.getMessage());
			}
		} finally {
			try {
				br.close();
			} catch (IOException ioe) { /*
										 * Ignore errors closing file and return
										 * read data
										 */}
		}
		return (data.toString());
	}

	public static boolean WriteFile(String pathAndFile, String data) {
		return (PackageInstaller.WriteFile(pathAndFile, data, false));
	}

	/**
	 * Writes UTF-8 and replaces the file unless append is true. Returns false after PrintError on
	 * any open or write failure.
	 */
	public static boolean WriteFile(String pathAndFile, String data, boolean append) {
		BufferedWriter bw;

		try {
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathAndFile, append), "UTF-8"));
		} catch (FileNotFoundException fne) {
			PackageInstaller.PrintError("Write file cannot be created: " + pathAndFile);

			return (false);
		} catch (SecurityException se) {
			PackageInstaller.PrintError("Write file security error: " + pathAndFile);

			return (false);
		} catch (Exception e) {
			PackageInstaller.PrintError("Write file error: " + pathAndFile);

			return (false);
		}

		try {
			// Null data skips the write, but opening the stream has already created the file, or
			// truncated it when not appending.
			if (data != null) {
				bw.write(data, 0, data.length());
			}

			bw.close();

			return (true);
		} catch (Exception ioe) {
			PackageInstaller.PrintError("Write file write error: " + pathAndFile);

			try {
				bw.close();
			} catch (IOException ioe2) { /* Ignore close errors */}

			return (false);
		}
	}

	/**
	 * Byte-for-byte copy of one file that overwrites the destination. Null names fail with an
	 * error, while a failure to open either file returns false without one.
	 */
	public static boolean copy(String source, String destination) {
		BufferedInputStream bis;
		BufferedOutputStream bos;
		int bytes = 0;

		if (source == null) {
			PackageInstaller.PrintError("Source File Name Invalid: " + source);

			return (false);
		} else if (destination == null) {
			PackageInstaller.PrintError("Destination File Name Invalid: " + destination);

			return (false);
		}

		// Identical path strings return true without opening the file twice; different spellings
		// of the same path are not detected.
		if (source.equals(destination)) {
			return (true);
		}

		try {
			// Missing parent folders are created first. If that fails, the error is recorded and
			// the following open fails as well.
			File dir = (new File(destination)).getParentFile();

			if (dir.exists() == false) {
				if (dir.mkdirs() == false) {
					PackageInstaller.PrintError("Failed to create directory: " + dir);
				}
			}

			bis = new BufferedInputStream(new FileInputStream(source));
			try {
				// When the destination cannot be opened, the source that is already open is closed
				// before returning.
				bos = new BufferedOutputStream(new FileOutputStream(destination));
			} catch (Exception e) {
				bis.close();
				return (false);
			}
		} catch (FileNotFoundException fnf) {
			return (false);
		} catch (SecurityException se) {
			return (false);
		} catch (Exception e) {
			return (false);
		}

		// Copies in 8192-byte chunks, so large files are never read into memory at once.
		byte[] buffer = new byte[8192];

		try {
			while ((bytes = bis.read(buffer)) != -1) {
				bos.write(buffer, 0, bytes);
			}

			bis.close();
			bos.close();
		} catch (IOException ioe) {
			PackageInstaller.PrintError("Copy Failed: " + source + " --> " + destination);

			try {
				bis.close();
				bos.close();
			} catch (IOException ioe2) { /* Ignore close errors */}
			return (false);
		}

		return (true);
	}

	/**
	 * Creates every missing folder along the path one level at a time, cutting at each separator.
	 * For "/a/b/" with separator "/", it skips the leading separator, creates "/a" and then
	 * "/a/b", then checks the full path. Returns false for an empty path or for the first folder
	 * it cannot create; a null path throws inside the try and also gives false. It is synchronized
	 * on the same class lock as the install methods.
	 */
	public static synchronized boolean MkDir(String dir) {
		try {
			int start = 0, end = 0;
			String path;

			if (dir.length() == 0) {
				// The leading separator is skipped so the loop never tries to create the
				// file-system root.
				return (false);
			} else if (dir.indexOf(PTUtility.File_Separator) == 0) {
				start += PTUtility.File_Separator.length();
			}

			// Each pass handles one prefix ending just before a separator; start then moves past
			// that separator for the next search.
			while ((end = dir.indexOf(PTUtility.File_Separator, start)) != -1) {
				path = dir.substring(0, end);
				File newDir = new File(path);

				if (newDir.exists() == false) {
					if (newDir.mkdir() == false) {
						PackageInstaller.PrintError("Failed to Create Directory: " + path);
						return (false);
					}
				}

				start = end + PTUtility.File_Separator.length();
			}

			// Covers a path with no trailing separator, whose last component the loop never
			// reaches.
			File newDir = new File(dir);

			if (newDir.exists() == false) {
				if (newDir.mkdir() == false) {
					PackageInstaller.PrintError("Failed to Create Directory: " + dir);
					return (false);
				}
			}

			return (true);
		} catch (Exception e) {
			PackageInstaller.PrintError("Failed to Create Directory: " + dir);
			PackageInstaller.PrintError(e);

			return (false);
		}
	}

	public static boolean IsUnixSystem() {
		if (PTUtility.File_Separator.compareTo("/") == 0) {
			return (true);
		}

		return (false);
	}

	/**
	 * Logs at info level and adds the message to both the error log and the status log. Any call
	 * here therefore makes the entry points' final error-log check fail.
	 */
	public static void PrintError(String msg) {
		PackageInstaller.log.info(msg);
		PackageInstaller.appendErrorLog(msg);
		PackageInstaller.appendStatusLog(msg);
	}

	/**
	 * Only logs the throwable. It adds nothing to the error or status log, so on its own it does
	 * not turn a result into a failure.
	 */
	public static void PrintError(Throwable t) {
		PackageInstaller.log.error(t);
	}

	/**
	 * Any failure to obtain or query the process security data counts as not installed.
	 */
	public static boolean isCRProcessInstalled() {
		try {
			CrProcessSecurity crData = PTUtility.getCRProcessSecurity();

			return crData.isCRProcessLoaded();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Adds roleToAdd to the database admin user's CM roles in every database the assignments list.
	 * The assignments are built from the result of ccmApi.activateUserAndUpdate. They are saved
	 * only if at least one database gained the role, and the privilege provider is asked to update
	 * in every case.
	 */
	private static void addRoleToChangeAdmin(UserInfo info, String roleToAdd) throws CcmApiException {
		List allDatabases = ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames();
		CcmApi ccmApi = new CcmApi();
		CmRoleAssignments assignments = CmRoleAssignments.forLocalModifiableDatabases(
				ccmApi.activateUserAndUpdate(ServiceLocator.getLocalAdminService().getDatabaseAdmin(),
						info.getDatabase(), info.getContextDatabase(), "Admin", false),
				allDatabases);

		boolean changed = false;
		List databases = assignments.getDatabases();
		for (Iterator databases1 = databases.iterator(); databases1.hasNext();) {
			String db = (String) databases1.next();
			String user = ServiceLocator.getLocalAdminService().getDatabaseAdmin();
			List originalRoles = assignments.getCMRolesForUser(user, db);
			List cmRoles = new ArrayList(originalRoles);
			// Roles are copied into a new list before adding. Every database gets
			// setCMRolesForUser, changed or not, but save runs only when something changed.
			if (!cmRoles.contains(roleToAdd)) {
				cmRoles.add(roleToAdd);
				changed = true;
			}
			assignments.setCMRolesForUser(user, db, cmRoles);
		}
		if (changed) {
			assignments.save();
		}

		ServiceLocator.privilegeProvider().performOnDemandUpdate();
	}

	/**
	 * Installs one package by name and returns "" on success or an HTML error page. The package is
	 * recorded in packages.cfg first, so that the automatic UninstallPackage can find it. Then
	 * run-area files are backed up, the package files are saved as an uninstall copy, and only
	 * then are they copied in. The nested UninstallPackage call reenters the same class lock.
	 */
	public static synchronized String InstallPackage(String packageName, UserInfo info, boolean logAudit) {
		String status_msg = "";
		boolean crProcess_package = false;
		boolean csReports_package = false;
		boolean customization_package = false;
		boolean isPatchPackage = false;
		boolean languagePackage = false;
		CcmApi ccmAPI = new CcmApi();
		boolean auditEnabled = PTUtility.getSystemData().adminAuditEnabled();
		// Per-operation flag; the message logs are not reset here.
		PackageInstaller.hasCheckedToDeleteWorkDir = false;

		// The name must exactly match a subdirectory of the base packages dir. This check runs
		// before the try, so an exception from listing that directory leaves the method.
		if (!getAllPackageList().contains(packageName)) {
			String errMsg = "The package specified does not exist";

			PackageInstaller.PrintError(errMsg);
			return errMsg;
		}

		try {
			PackageInstaller.setCurrentPackage(packageName);
			PackageInstaller.setCurrentPackageName(packageName);
			// A timestamped backup name of the form backup_MM_dd_yyyy_HH_mm_ss gives each install
			// its own backup folder.
			PackageInstaller.setBackupName("backup_" + DateUtils.fileNameDateStamp("MM_dd_yyyy_HH_mm_ss"));
			PackageInstaller.setCurrentUsername(info.getUser());
			PackageInstaller.setInstallDate((new Date()).toString());
			// Seeds the role list with the system's current roles; updatePackageCfg later adds the
			// roles named in the package's own cfg before writing them out.
			PackageInstaller.setWsRoles(PTUtility.getSystemData().GetRoles());

			// Each check is a substring test on the package's VERSION.txt, so several can be true
			// at once. The recorded type is set in the order CRPROCESS, LANGUAGE, CSREPORT,
			// CUSTOMIZATION, PATCH and the last match wins, so a file naming both CRPROCESS and
			// PATCH is recorded as PATCH.
			crProcess_package = PackageInstaller.isCRProcessPackage();
			csReports_package = PackageInstaller.isCSReportsPackage();
			customization_package = PackageInstaller.isCustomizationPackage();
			isPatchPackage = PackageInstaller.isPatchPackage();
			languagePackage = PackageInstaller.isLanguagePackage();

			AuditLogger auditLogger = new AuditLogger();
			List packageNames = new ArrayList();
			Map details = null;
			// The audit details map and the one-name list are set up only when auditing is enabled
			// and requested; every matching type key below shares that same list.
			if (auditEnabled && logAudit) {
				auditLogger.setUserId(info.getUser());
				auditLogger.setDate(new Date());
				auditLogger.setOperation(AuditConstants.OperationType.PACKAGE);
				auditLogger.setDetails(new HashMap());
				auditLogger.setType(AuditConstants.PackageOperation.INSTALL.name());
				packageNames.add(packageName);
			}

			if (crProcess_package == true) {
				if (auditEnabled && logAudit) {
					details = auditLogger.getDetails();
					details.put(AuditConstants.PackageType.CRPROCESS, packageNames);
				}
				PackageInstaller.setPackageType("CRPROCESS");
				PackageInstaller.waitForReloadConfig = true; // will reload
																// config
																// later
				if (PackageInstaller.isCRProcessInstalled() == true) {
					// Only one process package may be installed. The refusal comes before
					// packages.cfg is written, so nothing needs undoing.
					PackageInstaller
							.PrintError(PTUtility.getSystemData().getResourceString("processPkgAlreadyInstalledMsg"));
					PackageInstaller.waitForReloadConfig = false;
					return (PackageInstaller.returnMessage());
				}
			}

			// Only one language package may be installed; the check looks for a LANGUAGE type
			// column anywhere in packages.cfg.
			if (languagePackage == true) {
				if (auditEnabled && logAudit) {
					details = auditLogger.getDetails();
					details.put(AuditConstants.PackageType.LANGUAGE, packageNames);
				}
				PackageInstaller.setPackageType("LANGUAGE");
				String packageFilePathAndName = PackageInstaller.getBasePackageDir() + PackageInstaller.PackageFile;
				String iPackages = PackageInstaller.ReadFile(packageFilePathAndName, false, true);
				iPackages = (iPackages == null) ? "" : iPackages;
				if (PackageInstaller.languagePackageIsInstalled(iPackages) == true) {
					PackageInstaller.PrintError("A Language Package is already installed: ");
					PackageInstaller.waitForReloadConfig = false;
					return (PackageInstaller.returnMessage());
				}
			}

			if (csReports_package == true) {
				if (auditEnabled && logAudit) {
					details = auditLogger.getDetails();
					details.put(AuditConstants.PackageType.CHANGE_REPORTS, packageNames);
				}
				PackageInstaller.setPackageType("CSREPORT");
			}

			if (customization_package == true) {
				if (auditEnabled && logAudit) {
					details = auditLogger.getDetails();
					details.put(AuditConstants.PackageType.CUSTOMIZATION, packageNames);
				}
				PackageInstaller.setPackageType("CUSTOMIZATION");
			}

			if (isPatchPackage == true) {
				if (auditEnabled && logAudit) {
					details = auditLogger.getDetails();
					details.put(AuditConstants.PackageType.PATCH, packageNames);
				}
				PackageInstaller.setPackageType("PATCH");
			}

			// Fails when the name is already listed or packages.cfg cannot be written. Nothing has
			// been copied yet, so the method returns after saving the status log, without rolling
			// back.
			if (!PackageInstaller.updatePackageCfg(packageName, true)) {
				PackageInstaller.PrintError("Failed to Update packages.cfg with: " + packageName);

				PackageInstaller.writeStatusLog(PackageInstaller.getBasePackageDir());
				return (PackageInstaller.returnMessage());
			}

			// The process XML is installed before any files are copied; a failure rolls the
			// package back through UninstallPackage.
			if (crProcess_package == true) {
				if (!PackageInstaller.installProcess(PackageInstaller.ID_CRPROCESS_PACKAGES_DIR)) {
					PackageInstaller.PrintError("Failed to Copy XML File to Database");
					String backupDir = PackageInstaller.getBackupDir(PackageInstaller.getCurrentPackageName(),
							PackageInstaller.getBackupName());
					PackageInstaller.writeStatusLog(backupDir);
					PackageInstaller.PrintError("<BR><B>AUTOMATICALLY UNINSTALLING THE PACKAGE:</B>");

					return (PackageInstaller.UninstallPackage(PackageInstaller.getCurrentPackageName(),
							PackageInstaller.getBackupName(), PackageInstaller.rolestoString(), info, false));
				}
			}

			// Creates "<base>/<pkg>/<backup>/" as the root of this install's backup; a null result
			// means the folder could not be created.
			String backupbuf = PackageInstaller.buildBackupOrUninstallPath(PackageInstaller.ID_PACKAGES_DIR, true, true);

			if (backupbuf == null) {
				PackageInstaller.PrintError("Failed to Create Backup Directory: "
						+ PackageInstaller.buildPackagePath(PackageInstaller.ID_PACKAGES_DIR));
				PackageInstaller.PrintError("Failed to Create Backup Directory for: " + packageName);

				PackageInstaller.writeStatusLog(PackageInstaller.getBasePackageDir());
				PackageInstaller.PrintError("<BR><B>AUTOMATICALLY UNINSTALLING THE PACKAGE:</B>");

				return (PackageInstaller.UninstallPackage(PackageInstaller.getCurrentPackageName(),
						PackageInstaller.getBackupName(), PackageInstaller.rolestoString(), info, false));
			}

			PackageInstaller.appendStatusLog(
					"Created Backup Directory: " + PTUtility.Line_Separator + "     " + backupbuf);

			// Starts at id 1 so root files are not backed up. For those package types it skips the
			// process or reports folder, which installProcess and InstallReports handle. A false
			// return from fileBackup means the backup failed and triggers the rollback.
			for (int i = 1; i < PackageInstaller.MAX_DIR_ID; i++) {
				if ((crProcess_package == true) && (i == PackageInstaller.ID_CRPROCESS_PACKAGES_DIR)) {
					continue;
				}

				if ((csReports_package == true) && (i == PackageInstaller.ID_CSREPORTS_PACKAGES_DIR)) {
					continue;
				}

				boolean failed = PackageInstaller.fileBackup(i);
				if (!failed) {
					PackageInstaller.PrintError(
							"Failed to Backup Run Area Files: " + PackageInstaller.buildRunAreaPath(i));
					PackageInstaller.PrintError("Failed Backup for Package: " + packageName);

					String backupDir = PackageInstaller.getBackupDir(PackageInstaller.getCurrentPackageName(),
							PackageInstaller.getBackupName());
					PackageInstaller.writeStatusLog(backupDir);
					PackageInstaller.PrintError("<BR><B>AUTOMATICALLY UNINSTALLING THE PACKAGE:</B>");

					return (PackageInstaller.UninstallPackage(PackageInstaller.getCurrentPackageName(),
							PackageInstaller.getBackupName(), PackageInstaller.rolestoString(), info, false));
				}
			}

			// Runs from id 0 and skips no id, so the uninstall copy also holds VERSION.txt and the
			// process and report files. Uninstall later lists files and detects the package type
			// from this copy.
			for (int i = 0; i < PackageInstaller.MAX_DIR_ID; i++) {
				if (!FileUninstallCopy(i)) {
					PackageInstaller.PrintError("Failed to Backup Install Files from Package Directory: "
							+ PackageInstaller.buildPackagePath(i));
					PackageInstaller.PrintError("Failed to Backup Install Package: " + packageName);

					String backupDir = PackageInstaller.getBackupDir(PackageInstaller.getCurrentPackageName(),
							PackageInstaller.getBackupName());
					PackageInstaller.writeStatusLog(backupDir);
					PackageInstaller.PrintError("<BR><B>AUTOMATICALLY UNINSTALLING THE PACKAGE:</B>");

					return (PackageInstaller.UninstallPackage(PackageInstaller.getCurrentPackageName(),
							PackageInstaller.getBackupName(), PackageInstaller.rolestoString(), info, false));
				}
			}

			// Printed after the backup and uninstall copy succeeded, but before any package file
			// reaches the run area.
			if (auditEnabled && logAudit) {
				auditLogger.printAuditTrail();
			}

			// Same id range and skips as the backup loop; any failure rolls back using the backup
			// taken above.
			for (int i = 1; i < PackageInstaller.MAX_DIR_ID; i++) {
				if ((crProcess_package == true) && (i == PackageInstaller.ID_CRPROCESS_PACKAGES_DIR)) {
					continue;
				}

				if ((csReports_package == true) && (i == PackageInstaller.ID_CSREPORTS_PACKAGES_DIR)) {
					continue;
				}

				boolean failed = PackageInstaller.FileCopy(i);
				if (!failed) {
					PackageInstaller.PrintError(
							"Failed to Install Files from Package Directory: " + PackageInstaller.buildPackagePath(i));
					PackageInstaller.PrintError("Failed to Install Package: " + packageName);

					String backupDir = PackageInstaller.getBackupDir(PackageInstaller.getCurrentPackageName(),
							PackageInstaller.getBackupName());
					PackageInstaller.writeStatusLog(backupDir);
					PackageInstaller.PrintError("<BR><B>AUTOMATICALLY UNINSTALLING THE PACKAGE:</B>");

					return (PackageInstaller.UninstallPackage(PackageInstaller.getCurrentPackageName(),
							PackageInstaller.getBackupName(), PackageInstaller.rolestoString(), info, false));
				}
			}
			try {
				// Patch packages also install the ccm java jar; an IOException rolls the package
				// back.
				PackageCopySummary summary = isPatchPackage
						? copier.installKnownDirsAndCcmJavaJar(packageName, getBackupName())
						: copier.installKnownDirs(packageName, getBackupName());

				// Replaces and locks the info log, so the restart notice is the only info message
				// shown.
				if (summary.serverNeedsRestart()) {
					PackageInstaller.onlyMessageInfoLog(PTUtility.getStringProvider()
							.getResourceString("restartToCompletePackageInstall"));
				}
			} catch (IOException ioe) {
				PackageInstaller.PrintError(ioe.getMessage());
				return (PackageInstaller.UninstallPackage(PackageInstaller.getCurrentPackageName(),
						PackageInstaller.getBackupName(), PackageInstaller.rolestoString(), info, false));
			}

			// A process package needs a full reload. Access is stopped, the process and its
			// security data are loaded, and the admin gets the process admin role. The install
			// script then runs, and access is restarted in a finally block even if any of these
			// steps fails.
			if (crProcess_package == true) {
				try {
					// Access stays stopped until the finally below, so sessions do not run while
					// the process changes.
					ccmAPI.stopAccess();
					try {
						try {
							// A failure to load the process is only logged; the security data
							// reload below still runs.
							ServiceLocator.processService().loadProcess();
						} catch (IOException e) {
							log.error(PTUtility.getStringProvider().getResourceString("failedToLoadProcessBecauseX",
									e.getLocalizedMessage()));
						} catch (ProcessException e) {
							log.error(e.getMessage());
						}
						// The security data is cleared and loaded again so that it reflects the
						// process just installed.
						CrProcessSecurity crData = PTUtility.getCRProcessSecurity();
						crData.clear();
						crData.LoadCRProcess();
						if (!crData.isCRProcessLoaded()) {
							PackageInstaller.log.info("CR Process failed to load.");
						} else {
							// The role is granted only when the process data actually loaded,
							// since the role name comes from it.
							addRoleToChangeAdmin(info, crData.getProcessAdminRole());
						}
						// The search manager is told a process is installed even when the security
						// data failed to load.
						PTUtility.getSessionTable().getSearchMgr().setisCRProcessInstalled(true);
						try {
							runInstallationScript(info);
						} catch (Exception e) {
							log.error("Failed to successfully execute package install script.", e);
						}
					} catch (Exception e) {
						PackageInstaller.log.error("Failed to load security data", e);
					} finally {
						ccmAPI.restartAccess();
					}
					// Configuration is reloaded and sessions reinitialized only after access was
					// restarted. The indexer, if there is one, is woken afterwards.
					ccmAPI.loadAllConfigurationFiles();
					ccmAPI.ReinitializeSessions(1);

					SearchIndexerThread indexer = PTUtility.getSessionTable().getSearchMgr();
					if (indexer != null) {
						indexer.wakeUpIndexer();
					}
				} catch (CcmApiException se) {
					PackageInstaller.log.error("Failed to Restart Session Pool:", se);
				} catch (Exception e) {
					PackageInstaller.log.error("Failed to load Configuration data:", e);
				}
				// Reports inside a process package are installed after the reload; another
				// configuration reload follows only if at least one report was installed.
				if (InstallReports(packageName, PackageInstaller.getBackupName(), info, auditLogger) == true) {
					ccmAPI.loadAllConfigurationFiles();
				}
				PackageInstaller.waitForReloadConfig = false;

				// Exceptions from the image copy are not caught here. They reach the outer catch,
				// which returns an error page without rolling back.
				copyImgToHelpDir(info);
			} else {
				try {
					// For non-process packages the flag is normally false, so configuration is
					// reloaded before the install script runs.
					if (PackageInstaller.waitForReloadConfig == false) {
						ccmAPI.loadAllConfigurationFiles();
					}
				} catch (Exception e) {
					PackageInstaller.log.error("Failed to load Configuration data:", e);
				}
				try {
					runInstallationScript(info);
				} catch (Exception e) {
					log.error("Failed to successfully execute package install script.", e);
				}
			}

			// Outside Windows, marks every file in the run-area triggers folder executable through
			// the shell, so that the glob expands. The process is started and not waited for.
			// After a process install the flag was cleared above, so this runs then too.
			if (PackageInstaller.waitForReloadConfig == false) {
				if (System.getProperty("os.name").indexOf("Windows") == -1) {
					String[] stringArray = new String[3];

					stringArray[0] = "/bin/sh";
					stringArray[1] = "-c";
					stringArray[2] = "chmod 744 " + PTUtility.getTriggersDir() + "*";

					Runtime.getRuntime().exec(stringArray);
				}
			}

			// Any recorded error makes the result an HTML page instead of "", even an error that
			// did not stop the install.
			if (PackageInstaller.getErrorLog().length() > 0) {
				status_msg = PackageInstaller.returnMessage();
			} else {
				status_msg = "";
			}

			// install.log is written into this install's backup folder.
			String backupDir = PackageInstaller.getBackupDir(PackageInstaller.getCurrentPackageName(),
					PackageInstaller.getBackupName());
			PackageInstaller.writeStatusLog(backupDir);

			return (status_msg);
		} catch (Exception e) {
			// An unexpected exception ends the install without rolling back; the log tells the
			// operator to uninstall before reinstalling.
			PackageInstaller.log.error("Failed to Install Package:", e);
			PackageInstaller.log.info("UNINSTALL THE PACKAGE BEFORE REINSTALLING!!!");
			PackageInstaller.log.info("Failed to Install Package: " + packageName);

			PackageInstaller.waitForReloadConfig = false;
			return (PackageInstaller.returnMessage());
		}
	}

	/**
	 * Points the help settings at the installed process image. The "customGraphic" source in
	 * settings.xml is changed to processHelp plus the image's extension, and the image is copied
	 * from the run-area ptimages folder into help under that name.
	 */
	private static void copyImgToHelpDir(UserInfo info) throws Exception {
		String imgFileName = getProcessImgFileName(info);
		// Everything after the first dot counts as the extension, so "flow.v2.png" gives "v2.png";
		// a name with no dot gives the whole name.
		String ext_name = imgFileName.substring(imgFileName.indexOf(".") + 1);

		XmlMgrBase setMgr = new XmlMgrBase();
		Document settingsDoc = XmlMgrBase.loadDocument(new File(getHelpDir() + settingsXMLFile));
		Node node = XmlMgrBase.GetFirstObjectNodeByName(settingsDoc.getFirstChild(), "source", "customGraphic");
		Text tNode = settingsDoc.createTextNode(procssImageFile + "." + ext_name);

		// The node's first child is removed before the new text is appended, so the node is
		// expected to hold a single text value.
		node.removeChild(node.getFirstChild());
		node.appendChild(tNode);
		setMgr.writeDocument(settingsDoc, getHelpDir() + settingsXMLFile);

		IoUtils.copyFile(new File(getPTImagesDir() + imgFileName),
				new File(getHelpDir() + procssImageFile + "." + ext_name));
	}

	/**
	 * Reads the alias of the ChangeRequestProcessImage attribute for the user's role; that alias
	 * is the image file name.
	 */
	private static String getProcessImgFileName(UserInfo info) {
		return PTUtility.getSystemData().GetPTDataStruct()
				.getAttributeEntry("ChangeRequestProcessImage").getAlias(info.getRole());
	}

	/**
	 * Installs every regular file in the package's cs_reports folder as a report, unless a report
	 * package with that name already exists. Returns true if at least one report was installed, so
	 * the caller knows to reload configuration; failures are only logged. When auditing is
	 * enabled, each installed report's package name is added to the CHANGE_REPORTS list.
	 */
	private static boolean InstallReports(String packageName, String backupName, UserInfo info, AuditLogger pa) {
		PackageInstaller.log.info("Installing Reports for: " + packageName);

		String dir = PackageInstaller.buildPackagePath(PackageInstaller.ID_CSREPORTS_PACKAGES_DIR);
		boolean installed = false;
		boolean auditEnabled = PTUtility.getSystemData().adminAuditEnabled();

		try {
			File reports_dir = new File(dir);

			// A package without a reports folder installs nothing and returns false.
			if (reports_dir.isDirectory() == false) {
				return (installed);
			}

			// Plain file names, joined to dir below; dir ends with a separator.
			String reports_file_list[] = reports_dir.list();

			for (int k = 0; k < reports_file_list.length; k++) {
				String report = reports_file_list[k];

				PackageInstaller.log.info("Installing Rational Change report: " + report);
				File inspect_file = new File(dir + report);

				// Subfolders of cs_reports are skipped.
				if (!inspect_file.isFile()) {
					continue;
				}

				// An existing report package of the same name is left alone and not counted.
				if (DbUtils.doesPackageExist(report) == true) {
					PackageInstaller.log.info("A Rational Change report package already exists with this name: "
							+ report);
				} else {
					ReportMgr repmgr = new ReportMgr();
					repmgr.setEnableAudit(false);
					PTError error = new PTError();
					// Auditing in the report manager is switched off; instead, the report's
					// package name is added to this install's audit details.
					if (repmgr.InstallCSReport(report, info.getToken(), error, false)) {
						installed = true;
						if (auditEnabled) {
							Map details = pa.getDetails();
							List packageNames = (List) details.get(AuditConstants.PackageType.CHANGE_REPORTS);
							if (packageNames == null) {
								packageNames = new ArrayList();
								details.put(AuditConstants.PackageType.CHANGE_REPORTS, packageNames);
							}
							packageNames.add(DbUtils.extractPackageName(report));
						}
					} else {
						PackageInstaller.log.info("Failed to Install Rational Change Report: " + report);
					}

					if (error.isFatalError()) {
						PackageInstaller.log.info("Failed to Install Rational Change Report: " + report);
						PackageInstaller.log.info(error.getMessage());
					}
				}
			}
		} catch (Exception e) {
			PackageInstaller.log.info("Install directory access failure: " + dir);
			PackageInstaller.log.error(e);
		}

		// Resets the current package, name and backup fields afterwards, so the remaining
		// InstallPackage steps use the package being installed.
		PackageInstaller.setCurrentPackage(packageName);
		PackageInstaller.setCurrentPackageName(packageName);
		PackageInstaller.setBackupName(backupName);

		return (installed);
	}

	/**
	 * Adds the package name under the first type that VERSION.txt matches, checked in the order
	 * CRPROCESS, CSREPORT, CUSTOMIZATION, PATCH, LANGUAGE, and creates the list the first time.
	 * VERSION.txt is read through CurrentPackage, so during uninstall it comes from the uninstall
	 * copy.
	 */
	private static void collectPackageName(String packageName, Map details) {
		List packages = null;
		if (PackageInstaller.isCRProcessPackage() == true) {
			packages = (List) details.get(AuditConstants.PackageType.CRPROCESS);
			if (packages == null) {
				packages = new ArrayList();
				details.put(AuditConstants.PackageType.CRPROCESS, packages);
			}
			packages.add(packageName);
		} else if (PackageInstaller.isCSReportsPackage() == true) {
			packages = (List) details.get(AuditConstants.PackageType.CHANGE_REPORTS);
			if (packages == null) {
				packages = new ArrayList();
				details.put(AuditConstants.PackageType.CHANGE_REPORTS, packages);
			}
			packages.add(packageName);
		} else if (PackageInstaller.isCustomizationPackage() == true) {
			packages = (List) details.get(AuditConstants.PackageType.CUSTOMIZATION);
			if (packages == null) {
				packages = new ArrayList();
				details.put(AuditConstants.PackageType.CUSTOMIZATION, packages);
			}
			packages.add(packageName);
		} else if (PackageInstaller.isPatchPackage() == true) {
			packages = (List) details.get(AuditConstants.PackageType.PATCH);
			if (packages == null) {
				packages = new ArrayList();
				details.put(AuditConstants.PackageType.PATCH, packages);
			}
			packages.add(packageName);
		} else if (PackageInstaller.isLanguagePackage() == true) {
			packages = (List) details.get(AuditConstants.PackageType.LANGUAGE);
			if (packages == null) {
				packages = new ArrayList();
				details.put(AuditConstants.PackageType.LANGUAGE, packages);
			}
			packages.add(packageName);
		}
	}

	/**
	 * Uninstalls one or more packages. Names, backup names and role strings arrive as parallel
	 * "|"-separated lists matched by position. Packages are processed in reverse packages.cfg
	 * order, newest first, so a later package's backup, which may hold files of an earlier one, is
	 * restored before the earlier package's. Names missing from packages.cfg are ignored. Returns
	 * "" or an HTML error page.
	 */
	public static synchronized String UninstallPackage(String packageName, String backupName, String roleString,
			UserInfo info, boolean logAudit) {
		boolean auditEnabled = PTUtility.getSystemData().adminAuditEnabled();
		AuditLogger auditLogger = new AuditLogger();
		// Per-operation flag; the message logs are not reset here.
		PackageInstaller.hasCheckedToDeleteWorkDir = false;

		try {
			CcmApi ccmAPI = new CcmApi();
			// Entry i of each list belongs to the same package, and a role entry is itself a
			// comma-separated role list.
			String sbuf[] = PTUtility.parseValuesMultiDelim(packageName, "|");
			String bbuf[] = PTUtility.parseValuesMultiDelim(backupName, "|");
			String rbuf[] = PTUtility.parseValuesMultiDelim(roleString, "|");
			int num_packages = sbuf.length;

			// Column 1 of packages.cfg, in the order the packages were installed.
			Vector packages_in_order = PackageInstaller.getInstalledPackageList(1);
			int npkg = packages_in_order.size();
			// Set during the first pass when any package being removed is a language package,
			// read from VERSION.txt in its uninstall copy. The locale reset at the end depends on
			// this value.
			boolean languagePackage = false;

			Map details = null;
			if (auditEnabled && logAudit) {
				auditLogger.setUserId(info.getUser());
				auditLogger.setDate(new Date());
				auditLogger.setOperation(AuditConstants.OperationType.PACKAGE);
				auditLogger.setDetails(new HashMap());
				details = auditLogger.getDetails();
				auditLogger.setType(AuditConstants.PackageOperation.UNINSTALL.name());
			}

			// First pass: for each requested package, deletes its "<name>.cfg" from the run-area
			// wsconfig and removes it from the pt.cfg merge list. This way the reload below no
			// longer includes it before any other files disappear.
			for (int j = npkg - 1; j > -1; j--) {
				String installed_pkg = (String) packages_in_order.elementAt(j);

				for (int i = 0; i < num_packages; i++) {
					if (installed_pkg.equals(sbuf[i]) == false) {
						continue;
					}
					try {
						// CurrentPackage points at the uninstall copy, so VERSION.txt and the
						// package-side listings are read from there.
						PackageInstaller.setCurrentPackage(sbuf[i] + PTUtility.File_Separator + "uninstall");
						PackageInstaller.setCurrentPackageName(sbuf[i]);
						PackageInstaller.setBackupName(bbuf[i]);
						PackageInstaller.setWsRoles(rbuf[i]);
						languagePackage = languagePackage || PackageInstaller.isLanguagePackage();

						// remove treats this single name as a wsconfig file: it deletes the file
						// from the run area and takes it out of pt.cfg.
						Vector results = new Vector();
						results.add(PackageInstaller.getCurrentPackageName() + ".cfg");
						remove(ID_WSCONFIG_PACKAGES_DIR, results);
						if (auditEnabled && logAudit) {
							collectPackageName(sbuf[i], details);
						}
					} catch (Exception e) {
						PackageInstaller.log.error("Failed to load Configuration data", e);
					}

					// Each installed entry is handled once; the break stops the scan of the
					// request list.
					break;
				}
			}

			// Configuration is reloaded once, after all package cfg files are gone and before the
			// file work below.
			try {
				ccmAPI.loadAllConfigurationFiles();
			} catch (Exception e) {
				PackageInstaller.log.error("Failed to load Configuration data:", e);
			}
			if (auditEnabled && logAudit) {
				auditLogger.printAuditTrail();
			}
			boolean need_to_stop_access = false;
			String rname = null;
			String rbackup = null;
			String rrole = null;

			// Second pass, in the same reverse order, does the file work for each requested
			// package.
			for (int j = npkg - 1; j > -1; j--) {
				String installed_pkg = (String) packages_in_order.elementAt(j);
				boolean in_list = false;

				for (int i = 0; i < num_packages; i++) {
					if (installed_pkg.equals(sbuf[i]) == false) {
						continue;
					}
					in_list = true;
					rname = sbuf[i];
					rbackup = bbuf[i];
					rrole = rbuf[i];

					break;
				}

				if (in_list == false) {
					continue;
				}

				// Same setup as the first pass. FileRemove and fileRestore list files through
				// CurrentPackage and find backups through CurrentPackageName and BackupName.
				PackageInstaller.setCurrentPackage(rname + PTUtility.File_Separator + "uninstall");
				PackageInstaller.setCurrentPackageName(rname);
				PackageInstaller.setBackupName(rbackup);
				PackageInstaller.setWsRoles(rrole);

				boolean crProcess_package = PackageInstaller.isCRProcessPackage();
				boolean csReports_package = PackageInstaller.isCSReportsPackage();

				// For a process package, the process files in the system dir are deleted, and
				// access is stopped after the loop.
				if (crProcess_package == true) {
					need_to_stop_access = true;
					if (!PackageInstaller.uninstallProcess(PackageInstaller.ID_CRPROCESS_PACKAGES_DIR)) {
						PackageInstaller.PrintError("Failed to Disable The ChangeRequest Process");
						return (PackageInstaller.returnMessage());
					}
				}

				// The packages.cfg line is removed first, so a failure below leaves the package
				// unregistered; the messages ask for manual cleanup.
				if (!PackageInstaller.updatePackageCfg(rname, false)) {
					PackageInstaller.PrintError("Failed to Update packages.cfg by removing: " + rname);
					PackageInstaller.PrintError("MANUALLY UNINSTALL THE PACKAGE!!!");
					PackageInstaller.PrintError("Failed to Update packages.cfg by removing: " + rname);

					return (PackageInstaller.returnMessage());
				}

				// Deletes from the run area every file listed in the uninstall copy; for those
				// package types the process and reports folders are skipped.
				for (int i = 1; i < PackageInstaller.MAX_DIR_ID; i++) {
					if ((crProcess_package == true) && (i == PackageInstaller.ID_CRPROCESS_PACKAGES_DIR)) {
						continue;
					}

					if ((csReports_package == true) && (i == PackageInstaller.ID_CSREPORTS_PACKAGES_DIR)) {
						continue;
					}

					if (PackageInstaller.FileRemove(i) == false) {
						PackageInstaller.PrintError(
								"Failed to Remove Package Files in Directory: " + PackageInstaller.buildRunAreaPath(i));
						PackageInstaller.PrintError("MANUALLY REMOVE THE PACKAGE FILES!!!");
						PackageInstaller.PrintError("Failed to Remove Package Files for: " + rname);

						return (PackageInstaller.returnMessage());
					}
				}

				// Moves backed-up originals back into the run area, skipping the process folder
				// for process packages. Files that have no backup were new and stay deleted.
				for (int i = 1; i < PackageInstaller.MAX_DIR_ID; i++) {
					if ((crProcess_package == true) && (i == PackageInstaller.ID_CRPROCESS_PACKAGES_DIR)) {
						continue;
					}

					/* version files are never restored from the backup */
					if (i == PackageInstaller.ID_VERSION_DIR) {
						continue;
					}

					if (PackageInstaller.fileRestore(i) == false) {
						String backupDir = PackageInstaller.buildBackupOrUninstallPath(i, false, true);

						PackageInstaller.PrintError("Failed to Restore Run Area Files: " + backupDir);
						PackageInstaller.PrintError("MANUALLY RESTORE THE RUN AREA FILES!!!");
						PackageInstaller.PrintError("Failed to Restore Run Area Files: " + rname);

						return (PackageInstaller.returnMessage());
					}
				}

				// Deletes the files of the uninstall copy; its folders are left in place.
				if (PackageInstaller.uninstallRemove() == false) {
					PackageInstaller.PrintError("MANUALLY REMOVE THE PACKAGE UNINSTALL DIRECTORY!!!");

					return (PackageInstaller.returnMessage());
				}

				// Undoes whatever the package copier installed for this package and backup.
				PackageCopySummary summary = copier.uninstallKnownDirs(getCurrentPackageName(), getBackupName());

				// If the OSLC file is absent once the files are restored, the oslc servlet entries
				// are taken out of web.xml. A failure is recorded as an error, but the uninstall
				// continues.
				if (!PTUtility.getOslcFile().exists()) {
					try {
						Bootstrap.removeOslcFromWebXml();
					} catch (Exception e) {
						// report the failure in the error log
						PackageInstaller.PrintError(
								"Failed to properly remove the OSLC API. You may have to manually remove the \"oslc\" servlet and servlet-mapping from WEB-INF/web.xml before you can start Rational Change. "
										+ e.getMessage());
						log.error(
								"Failed to properly remove OSLC API. You may have to manually remove the \"oslc\" servlet and servlet-mapping from WEB-INF/web.xml before you can start Rational Change. "
								+ e.getMessage());
					}
				}

				// Locks the info log to the restart notice when the copier reports that a restart
				// is needed.
				if (summary.serverNeedsRestart()) {
					PackageInstaller.onlyMessageInfoLog(PTUtility.getStringProvider()
							.getResourceString("restartToCompletePackageInstall"));
				}

				// Deletes empty folders named after the package anywhere under the templates dir.
				removePackageNameDirectories(new File(PTUtility.getTemplatesDir()), rname);
			}

			// Process teardown after all packages are done. Access is stopped, the process
			// security data cleared and the process unloaded, the uninstall script runs, and
			// access is restarted in a finally block.
			if (need_to_stop_access == true) {
				try {
					// The wait uses the configured config-files delay from system data.
					ccmAPI.stopAccessWithWait(PTUtility.getSystemData().GetConfigFilesDelay());
					PTUtility.getCRProcessSecurity().clear();
					PTUtility.getSessionTable().getSearchMgr().setisCRProcessInstalled(false);
					ServiceLocator.processService().unloadProcess();
					try {
						runUninstallScript(info);
					} catch (Exception e) {
						log.error("Failed to successfully execute package uninstall script.", e);
					}
				} catch (Exception e) {
					log.error(e);
				} finally {
					ccmAPI.restartAccess();
				}
				// Once access is back, sessions are reinitialized, and the help copies of the
				// process image and process XML are deleted by the names copyImgToHelpDir and
				// installProcess gave them.
				ccmAPI.ReinitializeSessions(2);
				String imgFileName = getProcessImgFileName(info);
				String ext_name = imgFileName.substring(imgFileName.indexOf(".") + 1);
				IoUtils.deleteFile(new File(getHelpDir() + procssImageFile + "." + ext_name));
				IoUtils.deleteFile(new File(getHelpDir() + processXMLFile));

			} else {
				try {
					runUninstallScript(info);
				} catch (Exception e) {
					log.error("Failed to successfully execute package uninstall script.", e);
				}
			}

			// Removes unreferenced members from system folders once for the whole call.
			cleanSystemFolders(info);

			// Rewrites the text between [LOCALE] and [/LOCALE] in locale.cfg through
			// StringUtils.replace with Locale.US, whose string form is en_US, then reloads
			// configuration.
			if (languagePackage == true) {
				String localeFilePathAndName = PTUtility.getWsconfigDir() + "locale.cfg";
				String locale_cfg = IoUtils.readFile(localeFilePathAndName);
				StringBuilder sb = new StringBuilder(
						StringUtils.replace(locale_cfg, "[LOCALE]", "[/LOCALE]", 0, Locale.US.toString()));

				IoUtils.writeFile(localeFilePathAndName, sb.toString());
				try {
					ccmAPI.loadAllConfigurationFiles();
				} catch (Exception e) {
					PackageInstaller.log.error("Failed to re-load Configuration data:", e);
				}
			}

		} catch (Exception e) {
			PackageInstaller.PrintError("Failed to Uninstall Package: " + e.getMessage());
			PackageInstaller.PrintError(e);
			PackageInstaller.PrintError("MANUALLY UNINSTALL THE PACKAGE!!!");
			PackageInstaller.PrintError("Failed to Uninstall Package: " + packageName);
		}

		// Any error recorded during the call makes the result an HTML page, including errors left
		// from a rolled-back install.
		if (PackageInstaller.getErrorLog().length() > 0) {
			return (PackageInstaller.returnMessage());
		} else {
			return ("");
		}
	}

	/**
	 * Uninstalls a single report package. Unlike UninstallPackage, CurrentPackage is the bare
	 * name, so file lists come from the package folder itself rather than an uninstall copy, and
	 * the version folder is restored like any other. The audit trail is printed only when no error
	 * was recorded.
	 */
	public static synchronized String UninstallReportPackage(String packageName, String backupName, String roleString,
			UserInfo info) {
		try {
			boolean auditEnabled = PTUtility.getSystemData().adminAuditEnabled();
			// Both current package fields are the bare name, so package-side paths point at the
			// package folder.
			PackageInstaller.setCurrentPackage(packageName);
			PackageInstaller.setCurrentPackageName(packageName);
			PackageInstaller.setBackupName(backupName);
			PackageInstaller.setWsRoles(roleString);
			AuditLogger auditLogger = new AuditLogger();
			if (auditEnabled) {
				auditLogger.setUserId(info.getUser());
				auditLogger.setDate(new Date());
				auditLogger.setOperation(AuditConstants.OperationType.PACKAGE);
				auditLogger.setDetails(new HashMap());
				auditLogger.setType(AuditConstants.PackageOperation.UNINSTALL.name());
				List packageNames = new ArrayList();
				packageNames.add(packageName);
				auditLogger.getDetails().put(AuditConstants.PackageType.CHANGE_REPORTS, packageNames);
			}

			// The packages.cfg line is removed before any files, so a later failure leaves files
			// behind with the package unregistered.
			if (!PackageInstaller.updatePackageCfg(packageName, false)) {
				PackageInstaller.PrintError("Failed to Update packages.cfg by removing: " + packageName);
				PackageInstaller.PrintError("MANUALLY UNINSTALL THE PACKAGE!!!");
				PackageInstaller.PrintError("Failed to Update packages.cfg by removing: " + packageName);

				return (PackageInstaller.returnMessage());
			}

			// The package's cfg is removed from the run area and from pt.cfg, and configuration is
			// reloaded, before the other files are deleted.
			try {
				Vector results = new Vector();
				results.add(PackageInstaller.getCurrentPackageName() + ".cfg");
				remove(ID_WSCONFIG_PACKAGES_DIR, results);
				new CcmApi().loadAllConfigurationFiles();
			} catch (Exception e) {
				PackageInstaller.log.error("Failed to load Configuration data:", e);
			}
			// Skips the reports folder, whose files were installed as reports rather than copied.
			for (int i = 1; i < PackageInstaller.MAX_DIR_ID; i++) {

				if ((i == PackageInstaller.ID_CSREPORTS_PACKAGES_DIR)) {
					continue;
				}

				if (PackageInstaller.FileRemove(i) == false) {
					PackageInstaller.PrintError(
							"Failed to Remove Package Files in Directory: " + PackageInstaller.buildRunAreaPath(i));
					PackageInstaller.PrintError("MANUALLY REMOVE THE PACKAGE FILES!!!");
					PackageInstaller.PrintError("Failed to Remove Package Files for: " + packageName);

					return (PackageInstaller.returnMessage());
				}
			}

			// Restore covers every id from 1, the reports and version folders included.
			for (int i = 1; i < PackageInstaller.MAX_DIR_ID; i++) {

				if (PackageInstaller.fileRestore(i) == false) {
					String backupDir = PackageInstaller.buildBackupOrUninstallPath(i, false, true);
					PackageInstaller.PrintError("Failed to Restore Run Area Files: " + backupDir);
					PackageInstaller.PrintError("MANUALLY RESTORE THE RUN AREA FILES!!!");
					PackageInstaller.PrintError("Failed to Restore Run Area Files: " + packageName);

					return (PackageInstaller.returnMessage());
				}
			}

			if (PackageInstaller.uninstallRemove() == false) {
				PackageInstaller.PrintError("MANUALLY REMOVE THE PACKAGE UNINSTALL DIRECTORY!!!");

				return (PackageInstaller.returnMessage());
			}
			// Empty folders named after the package are removed from the templates dir.
			PackageInstaller.removePackageNameDirectories(new File(PTUtility.getTemplatesDir()), packageName);
			cleanSystemFolders(info);
			// Any recorded error returns the error page and skips the audit trail.
			if (PackageInstaller.getErrorLog().length() > 0) {
				return (PackageInstaller.returnMessage());
			} else {
				if (auditEnabled) {
					auditLogger.printAuditTrail();
				}
				return ("");
			}
		} catch (Exception e) {
			PackageInstaller.PrintError("Failed to Uninstall Package: " + e);
			PackageInstaller.PrintError(e);
			PackageInstaller.PrintError("MANUALLY UNINSTALL THE PACKAGE!!!");
			PackageInstaller.PrintError("Failed to Uninstall Package: " + packageName);

			return (PackageInstaller.returnMessage());
		}
	}

	/**
	 * FolderMgr returns the members it removed; they are logged only in debug mode.
	 */
	private static void cleanSystemFolders(UserInfo info) throws FolderOperationException {
		List removedMembers = FolderMgr.getInstance(info).cleanSystemFolders();
		if (PTUtility.getDebug()) {
			PackageInstaller.log.info("Removed unreferenced members from system folders: " + removedMembers);
		}
	}

	/**
	 * Lists the names of regular files directly inside the package-side folder for the id;
	 * subfolders are skipped because each has its own id. The folder must exist: callers check
	 * that first or catch the exception from the loop below.
	 */
	private static Vector<String> getInstallFiles(int id) {
		String dir = PackageInstaller.buildPackagePath(id);
		Vector files = new Vector();
		String file_list[] = null;

		try {
			File reports_dir = new File(dir);

			// For a missing folder, list() returns null rather than throwing.
			file_list = reports_dir.list();
		} catch (Exception e) {
			PackageInstaller.PrintError("Install directory not found: " + dir);

			return (files);
		}

		// file_list is null when the folder is missing, and .length then throws outside this
		// method's try blocks.
		for (int i = 0; i < file_list.length; i++) {
			try {
				String pathAndFilename = dir + file_list[i];
				File child = new File(pathAndFilename);

				// Only regular files are listed; subfolders and other entries are left out.
				if (child.isFile()) {
					files.addElement(file_list[i]);
				}

				child = null;
			} catch (Exception e) {
				PackageInstaller.PrintError("Install directory read error: " + dir);
			}
		}

		return (files);
	}

	/**
	 * Copies one id's files from the package into the run area. A folder missing from the package
	 * means nothing to install and counts as success.
	 */
	private static boolean FileCopy(int id) {
		try {
			File inspect_dir = new File(PackageInstaller.buildPackagePath(id));

			// This existence check keeps getInstallFiles away from a missing folder.
			if (inspect_dir.exists() == false) {
				PackageInstaller.appendStatusLog("Package does not contain a Directory: " + PTUtility.Line_Separator
						+ "     " + PackageInstaller.buildPackagePath(id));
				return (true);
			}

			Vector files = PackageInstaller.getInstallFiles(id);

			if (PackageInstaller.copy(id, files) == false) {
				String runAreaPath = PackageInstaller.buildRunAreaPath(id);

				PackageInstaller.PrintError("Failed to Copy all Files to the Run Area Directory: " + runAreaPath);

				return (false);
			}

			PackageInstaller.appendStatusLog(
					"Successfully Installed Package Files from: " + PTUtility.Line_Separator + "     "
							+ PackageInstaller.buildPackagePath(id) + PTUtility.Line_Separator + " --> "
							+ PTUtility.Line_Separator + "     " + PackageInstaller.buildRunAreaPath(id));

			return (true);
		} catch (Exception e) {
			String packagePath = PackageInstaller.buildPackagePath(id);

			PackageInstaller.PrintError("Failed to Install Package Directory: " + packagePath);

			return (false);
		}
	}

	/**
	 * Saves one id's package files into the uninstall copy; if any of them is a JSP, the server
	 * work directory is also cleared.
	 */
	private static boolean FileUninstallCopy(int id) {
		try {
			File inspect_dir = new File(PackageInstaller.buildPackagePath(id));

			if (inspect_dir.exists() == false) {
				PackageInstaller.appendStatusLog("Package does not contain a Directory: " + PTUtility.Line_Separator
						+ "     " + PackageInstaller.buildPackagePath(id));

				return (true);
			}

			Vector files = PackageInstaller.getInstallFiles(id);

			if (PackageInstaller.uninstallCopy(id, files) == false) {
				String backupPath = PackageInstaller.buildBackupOrUninstallPath(id, false, false);

				PackageInstaller.PrintError("Failed to Copy all Files to the Uninstall Directory: " + backupPath);

				return (false);
			}

			PackageInstaller
					.appendStatusLog("Successfully Installed Package Files from: " + PTUtility.Line_Separator + "     "
							+ PackageInstaller.buildPackagePath(id) + PTUtility.Line_Separator + " --> "
							+ PTUtility.Line_Separator + "     "
							+ PackageInstaller.buildBackupOrUninstallPath(id, false, false));
			// Reached only after every file was copied.
			checkToDeleteWorkDir(files);
			return (true);
		} catch (Exception e) {
			String packagePath = PackageInstaller.buildPackagePath(id);

			PackageInstaller.PrintError("Failed to Install Package Directory: " + packagePath);

			return (false);
		}
	}

	/**
	 * Deletes from the run area the files this id's package-side folder lists; during uninstall
	 * that folder is in the uninstall copy.
	 */
	private static boolean FileRemove(int id) {
		try {
			File inspect_dir = new File(PackageInstaller.buildPackagePath(id));

			if (inspect_dir.exists() == false) {
				return (true);
			}

			// Names come from the package side, so run-area files that are not in the package are
			// never touched.
			Vector files = PackageInstaller.getInstallFiles(id);

			if (PackageInstaller.remove(id, files) == true) {
				return (true);
			} else {
				String runAreaDir = PackageInstaller.buildRunAreaPath(id);

				PackageInstaller.PrintError("Failed to Remove all Files in the Run Area Directory: "
						+ runAreaDir);

				return (false);
			}
		} catch (Exception e) {
			String packagePath = PackageInstaller.buildPackagePath(id);

			PackageInstaller.PrintError("Failed to Uninstall Package Directory: " + packagePath);

			return (false);
		}
	}

	/**
	 * Backs up the run-area files that this id's package files would replace. Returns true on
	 * success, including when the package has no such folder.
	 */
	private static boolean fileBackup(int id) {
		try {
			File package_dir = new File(PackageInstaller.buildPackagePath(id));

			if (package_dir.exists() == false) {
				PackageInstaller.appendStatusLog("Package does not contain a Directory: " + PTUtility.Line_Separator
						+ "     " + PackageInstaller.buildPackagePath(id));
				return (true);
			}

			Vector files = PackageInstaller.getInstallFiles(id);

			if (PackageInstaller.backup(id, files) == false) {
				String runAreaPath = PackageInstaller.buildRunAreaPath(id);

				PackageInstaller.PrintError("Failed to Backup Run Area Directory: " + runAreaPath);

				return (false);
			}

			PackageInstaller.appendStatusLog("Successfully Backed Up Run Area Directory: "
					+ PTUtility.Line_Separator + "     " + PackageInstaller.buildRunAreaPath(id));

			return (true);
		} catch (Exception e) {
			String packagePath = PackageInstaller.buildPackagePath(id);

			PackageInstaller.PrintError("Failed to Backup Package Directory: " + packagePath);

			return (false);
		}
	}

	/**
	 * Deletes the uninstall-copy files for every id. Per-id failures are recorded but the result
	 * stays true; only an exception returns false.
	 */
	private static boolean uninstallRemove() {
		try {
			int i = 0;

			// Starts at 0, so root files such as VERSION.txt in the uninstall copy are deleted
			// too.
			for (i = 0; i < PackageInstaller.MAX_DIR_ID; i++) {
				if (PackageInstaller.uninstallRemove(i) == false) {
					String packagePath = PackageInstaller.buildPackagePath(i);

					PackageInstaller.PrintError("Failed to Remove Files: " + packagePath);
				}
			}

			return (true);
		} catch (Exception e) {
			String packagePath = PackageInstaller.buildPackagePath(PackageInstaller.ID_PACKAGES_DIR);

			PackageInstaller.PrintError("Failed to Remove Uninstall Directory: " + packagePath);

			return (false);
		}
	}

	/**
	 * Moves this id's backed-up files back into the run area, taking the names from the
	 * package-side folder; a missing folder counts as success.
	 */
	private static boolean fileRestore(int id) {
		try {
			File backup_dir = new File(PackageInstaller.buildPackagePath(id));

			if (backup_dir.exists() == false) {
				return (true);
			}

			Vector files = PackageInstaller.getInstallFiles(id);

			if (PackageInstaller.restore(id, files) == true) {
				return (true);
			} else {
				String backupPath = PackageInstaller.buildBackupOrUninstallPath(id, false, true);

				PackageInstaller.PrintError("Failed to Restore all Files in Run Area Directory from: "
						+ backupPath);

				return (false);
			}
		} catch (Exception e) {
			String backupPath = PackageInstaller.buildBackupOrUninstallPath(id, false, true);

			PackageInstaller.PrintError("Failed to Restore Run Area Directory: " + backupPath);

			return (false);
		}
	}

	/**
	 * The name must open the text or follow a line separator, and must be followed by "|". So
	 * "alp" does not match a line starting "alpha|", and a name inside another column is not taken
	 * for an installed package.
	 */
	private static boolean packageIsInstalled(String iPackages, String package_name) {
		if (iPackages.startsWith(package_name + "|")) {
			return (true);
		} else if (iPackages.indexOf(PTUtility.Line_Separator + package_name + "|") != -1) {
			return (true);
		}

		return (false);
	}

	/**
	 * True if "|LANGUAGE" appears anywhere in the text, normally as a type column.
	 */
	private static boolean languagePackageIsInstalled(String iPackages) {
		return ((iPackages.indexOf("|" + "LANGUAGE") != -1));
	}

	/**
	 * Removes the package's whole line, including its line separator. With a newline separator,
	 * "a|x\nb|y\n" and name "b" give start 3 + 1 = 4 and end 7 + 1 = 8, leaving "a|x\n". An
	 * unlisted name returns the text unchanged.
	 */
	private static String deletePackageFromPackageCfg(String iPackages, String package_name) {
		int start, end;

		if (iPackages.indexOf(package_name + "|") == 0) {
			start = 0;
		} else {
			start = iPackages.indexOf(PTUtility.Line_Separator + package_name + "|");

			if (start == -1) {
				return (iPackages);
			} else {
				start += PTUtility.Line_Separator.length();
			}
		}

		// Relies on the line ending with a separator; ReadFile with appendNewLine guarantees this
		// for the last line too.
		end = iPackages.indexOf(PTUtility.Line_Separator, start) + PTUtility.Line_Separator.length();

		return (iPackages.substring(0, start) + iPackages.substring(end));
	}

	/**
	 * Adds to the role list the roles defined in the package's "<name>.cfg". It takes the text
	 * between [NAME] and [/NAME] on each line that has a [ROLE] tag after its first character and
	 * does not start with '#'. For the line "  [ROLE][NAME]qa[/NAME]" it adds "qa". A missing file
	 * adds nothing.
	 */
	private static void getNewRoles() {
		String configFile = PackageInstaller.getWsConfigPackagesDir() + PackageInstaller.getCurrentPackageName() + ".cfg";
		BufferedReader in;

		try {
			File file = new File(configFile);

			if (!file.exists()) {
				return;
			}

			in = new BufferedReader(new InputStreamReader(new FileInputStream(configFile), "UTF-8"));

			StringBuilder sb = new StringBuilder("");
			String loadLine;

			while ((loadLine = in.readLine()) != null) {
				// The '#' comment test comes after the [ROLE] test and looks only at the first
				// character.
				if ((loadLine.length() > 0) && (loadLine.indexOf("[ROLE]") > 0)) {
					if (loadLine.charAt(0) == '#') {
						continue;
					}
					int i, j;

					// Lines missing either [NAME] tag contribute nothing.
					if (((i = loadLine.indexOf("[NAME]")) >= 0)
							&& ((j = loadLine.indexOf("[/NAME]")) >= 0)) {
						i += ("[NAME]").length();

						String role = loadLine.substring(i, j);

						if (sb.length() > 0) {
							sb.append(",");
						}
						sb.append(role);
					}
				}
			}

			in.close();
			PackageInstaller.setWsRoles(sb.toString());
		} catch (Exception e) {
			PackageInstaller.PrintError("Failed to read configuration file: " + configFile);
		}
	}

	/**
	 * Adds the package's line to packages.cfg (install true) or removes it. Install refuses an
	 * already listed name, collects the package's roles and appends the six columns. Removal from
	 * an empty registry writes an empty file and succeeds, while an unlisted name fails.
	 */
	private static boolean updatePackageCfg(String packageName, boolean install) {
		try {
			String packageFilePathAndName = PackageInstaller.getBasePackageDir() + PackageInstaller.PackageFile;
			// With appendNewLine, non-empty content ends with a line separator. A missing file
			// reads as "" but also records an error through PrintError.
			String iPackages = PackageInstaller.ReadFile(packageFilePathAndName, false, true);

			iPackages = (iPackages == null) ? "" : iPackages;

			if (install == true) {
				if (PackageInstaller.packageIsInstalled(iPackages, packageName)) {
					PackageInstaller.PrintError("Package Already Installed: " + packageName);

					return (false);
				}

				// getNewRoles reads the package-side "<name>.cfg", so CurrentPackage must point at
				// the package before this call.
				PackageInstaller.getNewRoles();

				StringBuilder sb = new StringBuilder(iPackages);

				// Covers a last line without a newline, so the new entry starts on its own line.
				if ((iPackages.length() > 0)
						&& (iPackages.charAt(iPackages.length() - 1) != '\n')) {
					sb.append(PTUtility.Line_Separator);
				}

				// getInstalledPackageList reads these columns by position: 1 is the name, 2 the
				// backup, 3 the roles.
				sb.append(packageName);
				sb.append(PackageInstaller.Delimiter);
				sb.append(PackageInstaller.getBackupName());
				sb.append(PackageInstaller.Delimiter);
				sb.append(PackageInstaller.rolestoString());
				sb.append(PackageInstaller.Delimiter);
				sb.append(PackageInstaller.getCurrentUsername());
				sb.append(PackageInstaller.Delimiter);
				sb.append(PackageInstaller.getInstallDate());
				sb.append(PackageInstaller.Delimiter);
				sb.append(PackageInstaller.getPackageType());
				sb.append(PTUtility.Line_Separator);

				return (PackageInstaller.WriteFile(packageFilePathAndName, sb.toString()));
			} else {
				// An empty registry counts as a successful removal.
				if (iPackages.length() == 0) {
					return (PackageInstaller.WriteFile(packageFilePathAndName, ""));
				} else if (PackageInstaller.packageIsInstalled(iPackages, packageName) == false) {
					PackageInstaller.PrintError("Package is not Installed: " + packageName);

					return (false);
				} else {
					return (PackageInstaller.WriteFile(packageFilePathAndName,
							PackageInstaller.deletePackageFromPackageCfg(iPackages, packageName)));
				}
			}
		} catch (Exception e) {
			PackageInstaller.PrintError("Package File Read/Write Error: " + e);
			PackageInstaller.PrintError(e);

			return (false);
		}
	}

	/**
	 * Appends to the destination ccminit each source line not already found in it as a substring.
	 * An entry "alpha" is skipped when the file already contains "alpha = 1". An empty source
	 * changes nothing. The destination is rewritten with the new entries at the end.
	 */
	private static boolean mergeCcminit(String source, String destination) {
		try {
			// Lines come joined by Delimiter with a trailing Delimiter, so the loop below, which
			// cuts at each Delimiter, also reaches the last entry.
			String ccminit_entries = PackageInstaller.ReadFile(source, true, true);

			if (ccminit_entries.length() == 0) {
				return (true);
			}

			String ccminit_def = PackageInstaller.ReadFile(destination, false);
			int start = 0, end = 0;
			StringBuilder merge_ccminit_file = new StringBuilder(ccminit_def);

			if ((ccminit_def.length() > 0) && (ccminit_def.charAt(ccminit_def.length() - 1) != '\n')) {
				merge_ccminit_file.append(PTUtility.Line_Separator);
			}

			// Each pass takes one entry between delimiters; start advances by the delimiter's
			// length.
			while ((end = ccminit_entries.indexOf(PackageInstaller.Delimiter, start)) != -1) {
				String entry = ccminit_entries.substring(start, end);

				// Tested against the whole original file, not against line boundaries or entries
				// added during this run.
				if (ccminit_def.indexOf(entry) < 0) {
					merge_ccminit_file.append(entry);
					merge_ccminit_file.append(PTUtility.Line_Separator);
					PackageInstaller.appendStatusLog("Adding ccminit Entry: " + entry);
				}

				start = end + PackageInstaller.Delimiter.length();
			}

			if (PackageInstaller.WriteFile(destination,
					merge_ccminit_file.toString()) == false) {
				return (false);
			}

			return (true);
		} catch (Exception e) {
			PackageInstaller.PrintError("Failed to Merge ccminit File: " + e);
			PackageInstaller.PrintError(e);

			return (false);
		}
	}

	/**
	 * Wraps the list in "|" so that only whole entries match: "a|bc" matches "bc" but not "b".
	 */
	private static boolean packageExistsInList(String cfgFile, String packageName) {
		if ((cfgFile != null) && (cfgFile.length() > 0)) {
			String old_cfg_file = "|" + cfgFile + "|";

			return (old_cfg_file.indexOf("|" + packageName + "|") != -1);
		}

		return (false);
	}

	/**
	 * Rewrites pt.cfg so that each active [CFG_MERGE] list also names packageName. A line
	 * qualifies when the tag appears after its first character and the line does not start with
	 * '#'. For "  [CFG_MERGE]a.cfg[/CFG_MERGE]" and "b.cfg", the list becomes "a.cfg", system
	 * delimiter, "b.cfg". Lines already listing the name are kept as they are. The file is written
	 * back with platform line separators, and a failure leaves it unchanged.
	 */
	public static boolean mergeConfig(String fullName, String packageName) {
		String loadLine;
		BufferedReader in;
		StringBuilder sb = new StringBuilder("");

		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(fullName), "UTF-8"));

			while ((loadLine = in.readLine()) != null) {
				// Blank lines are kept as blank lines.
				if (loadLine.length() <= 0) {
					sb.append(PTUtility.Line_Separator);
				} else if (loadLine.indexOf("[CFG_MERGE]") > 0) {
					if (loadLine.charAt(0) == '#') {
						sb.append(loadLine);
						sb.append(PTUtility.Line_Separator);

						continue;
					}
					String old_cfg_file = loadLine;
					String new_cfg_file = null;
					int istart = old_cfg_file.indexOf("[CFG_MERGE]");
					int iend = old_cfg_file.indexOf("[/CFG_MERGE]");

					istart = istart + ("[CFG_MERGE]").length();
					old_cfg_file = old_cfg_file.substring(istart, iend);

					if (PackageInstaller.packageExistsInList(old_cfg_file, packageName) == true) {
						sb.append(loadLine);
						sb.append(PTUtility.Line_Separator);

						continue;
					} else if (old_cfg_file.length() > 0) {
						new_cfg_file = old_cfg_file + PTUtility.getSystemData().GetDelimiter()
								+ packageName;
					} else {
						new_cfg_file = packageName;
					}

					// Everything up to and including the opening tag, and everything from the
					// closing tag on, is kept. A line without the closing tag makes substring
					// throw, and the whole merge fails.
					sb.append(loadLine.substring(0, istart));
					sb.append(new_cfg_file);
					PackageInstaller.appendStatusLog("New CFG_MERGE List: " + new_cfg_file);
					sb.append(loadLine.substring(iend));
					sb.append(PTUtility.Line_Separator);
				} else {

					sb.append(loadLine);
					sb.append(PTUtility.Line_Separator);
				}
			}

			in.close();

			if (PackageInstaller.WriteFile(fullName, sb.toString()) == false) {
				return (false);
			}

			return (true);
		} catch (Exception error) {
			PackageInstaller.PrintError("Failed to Add [CFG_MERGE][/CFG_MERGE] Entry: " + fullName
					+ " --> " + packageName);

			return (false);
		}
	}

	/**
	 * Removes packageName from every active [CFG_MERGE] list in pt.cfg, with the same line rules
	 * as mergeConfig except that blank lines are dropped. Four cases keep the "|" separators
	 * right: a sole entry leaves an empty list, a first entry loses its trailing "|", a last entry
	 * its leading "|", and a middle entry is replaced, so "a|b|c" without "b" gives "a|c".
	 */
	private static boolean unMergeConfig(String fullName, String packageName) {
		String loadLine;
		BufferedReader in;
		StringBuilder sb = new StringBuilder("");

		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(fullName), "UTF-8"));

			while ((loadLine = in.readLine()) != null) {
				// Blank lines are dropped here, whereas mergeConfig keeps them.
				if (loadLine.length() <= 0) {
					continue;
				} else if (loadLine.indexOf("[CFG_MERGE]") > 0) {
					if (loadLine.charAt(0) == '#') {
						sb.append(loadLine);
						sb.append(PTUtility.Line_Separator);

						continue;
					}
					String old_cfg_file = loadLine;
					String new_cfg_file = null;
					int istart = old_cfg_file.indexOf("[CFG_MERGE]");
					int iend = old_cfg_file.indexOf("[/CFG_MERGE]");

					istart = istart + ("[CFG_MERGE]").length();
					old_cfg_file = old_cfg_file.substring(istart, iend);

					if (PackageInstaller.packageExistsInList(old_cfg_file, packageName) == false) {
						sb.append(loadLine);
						sb.append(PTUtility.Line_Separator);

						continue;
					} else {
						// The name is known to be in the list, so equal length means it is the
						// whole list.
						if (old_cfg_file.length() == packageName.length()) {
							new_cfg_file = "";
						} else if (old_cfg_file.startsWith(packageName + "|") == true) {
							new_cfg_file = old_cfg_file.substring(packageName.length() + 1);
						} else if (old_cfg_file.endsWith("|" + packageName) == true) {
							// Trailing entry: "a|b" becomes "a" by substituting away the "|b"
							// text.
							new_cfg_file = PTUtility.substitute(old_cfg_file, "|" + packageName, "");
						} else {
							new_cfg_file = PTUtility.substitute(old_cfg_file, "|" + packageName + "|",
									"|");
						}
					}

					sb.append(loadLine.substring(0, istart));
					sb.append(new_cfg_file);
					sb.append(loadLine.substring(iend));
					sb.append(PTUtility.Line_Separator);
				} else {
					sb.append(loadLine);
					sb.append(PTUtility.Line_Separator);
				}
			}

			in.close();

			if (PackageInstaller.WriteFile(fullName, sb.toString()) == false) {
				return (false);
			}

			return (true);
		} catch (Exception error) {
			PackageInstaller
					.PrintError("Failed to Add [CFG_MERGE|CRPROC_ID][/CFG_MERGE|CRPROC_ID] Entry: "
							+ fullName + " --> " + packageName);

			return (false);
		}
	}

	/**
	 * Deletes cr_process.xml, cr_process_triggers.xml and cr_process_triggers.cfg from the system
	 * dir where they exist. A failed delete is recorded, but the result is still true. The id only
	 * names the folder in the error message.
	 */
	private static boolean uninstallProcess(int id) {
		try {
			boolean ret = false;
			File fd = new File(PTUtility.getSystemDir() + "cr_process.xml");

			ret = fd.exists();
			if (ret == true) {
				ret = fd.delete();
				if (ret == false) {
					PackageInstaller.PrintError("Failed to remove cr process file: "
							+ PTUtility.getSystemDir() + "cr_process.xml");
				}
			}

			fd = new File(PTUtility.getSystemDir() + "cr_process_triggers.xml");
			ret = fd.exists();
			if (ret == true) {
				ret = fd.delete();
				if (ret == false) {
					PackageInstaller.PrintError("Failed to remove cr process triggers file: "
							+ PTUtility.getSystemDir() + "cr_process_triggers.xml");
				}
			}

			fd = new File(PTUtility.getSystemDir() + "cr_process_triggers.cfg");
			ret = fd.exists();
			if (ret == true) {
				ret = fd.delete();
				if (ret == false) {
					PackageInstaller.PrintError("Failed to remove cr process triggers file: "
							+ PTUtility.getSystemDir() + "cr_process_triggers.cfg");
				}
			}

			PackageInstaller.appendStatusLog("Disabled the ChangeRequest Process");

			return (true);
		} catch (Exception e) {
			String configDir = PackageInstaller.buildPackagePath(id);

			PackageInstaller.PrintError("Failed to Access XML File Directory: " + configDir);

			return (false);
		}
	}

	/**
	 * Installs the single XML file from the package's process folder through the process service.
	 * It then pushes the system dir's cr_process.xml to every local database and copies the
	 * package XML into help as process.xml. Exactly one regular file is allowed; none or several
	 * fail.
	 */
	private static boolean installProcess(int id) {

		try {
			Vector files = PackageInstaller.getInstallFiles(id);

			// The process folder must hold exactly one regular file.
			if (files.size() > 1) {
				PackageInstaller.PrintError("Must have only one ChangeRequest Process XML File");

				return (false);
			} else if (files.size() < 1) {
				PackageInstaller.PrintError("Package must contain a ChangeRequest Process XML File");

				return (false);
			}

			String fname = (String) files.elementAt(0);
			String ffname = PackageInstaller.buildPackagePath(id) + fname;
			ServiceLocator.processService().installProcess(new File(ffname));

			PackageInstaller.appendStatusLog("Setting ChangeRequest Process XML File: " + fname);
			// After the install, the system dir's cr_process.xml is read, and its text is what
			// each database receives.
			String crProcessFileLocation = PTUtility.getSystemDir() + "cr_process.xml";
			String processXml = PackageInstaller.ReadFile(crProcessFileLocation, false);
			// Null entries in the database list are skipped.
			for (String databaseName : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames()) {
				if (databaseName == null)
					continue;
				copyCrProcessToDatabase(databaseName, processXml);
			}

			// The help copy is always named process.xml, whatever the package file is called;
			// uninstall deletes it by that name.
			IoUtils.copyFile(new File(ffname), new File(getHelpDir() + processXMLFile));

		} catch (Exception e) {
			PackageInstaller.PrintError("Failed to Access XML File Directory: "
					+ PackageInstaller.buildPackagePath(id));
			return (false);
		}

		return (true);
	}

	/**
	 * Returns the system dir's cr_process.xml, or null when it is empty or missing; a missing file
	 * also records an error through ReadFile.
	 */
	public static String readProcessXmlIfLoaded() {
		String crProcessFileLocation = PTUtility.getSystemDir() + "cr_process.xml";
		String processXml = PackageInstaller.ReadFile(crProcessFileLocation, false);
		if (processXml.isEmpty()) {
			return null;
		} else {
			return processXml;
		}
	}

	/**
	 * Does nothing when no process is installed.
	 */
	public static void copyInstalledProcessToDatabase(String databaseName) {
		String processXml = readProcessXmlIfLoaded();
		if (processXml != null) {
			copyCrProcessToDatabase(databaseName, processXml);
		}
	}

	/**
	 * An unknown database is logged with advice to reinstall the process later.
	 */
	public static void copyCrProcessToDatabase(String databaseName, String processXml) {
		try {
			PTUtility.getSessionTable().getPoolFor(databaseName).installCrProcess(processXml);
		} catch (UnknownDatabaseException e) {
			log.error("Failed to copy CR process to database '" + databaseName + "'. "
					+ "Once sessions for this database have started you should uninstall and reinstall your CR process.");
		}
		// mailFix runs even when the copy failed.
		mailFix(databaseName);
	}

	/**
	 * Runs the mail fix for the database only when a host mail server is configured. Any exception
	 * is logged but not added to the error log.
	 */
	private static void mailFix(String databaseName) {
		try {
			ChangeApi api = new ChangeApi(new PTError());
			if (0 < PTUtility.getSystemData().GetHostMailServer().length()) {
				String results = api.ccmMailFix(databaseName, PTUtility.getSystemData().GetHostMailServer());
				if (PackageInstaller.log.isInfoEnabled()) {
					PackageInstaller.log.info(databaseName + ": " + results);
				}
			}
		} catch (Exception e) {
			PackageInstaller.PrintError(e);
		}
	}

	/**
	 * All five type checks read VERSION.txt at the package root chosen by CurrentPackage.
	 */
	private static boolean isCRProcessPackage() {
		return versionFileContains("CRPROCESS");
	}

	private static boolean isCSReportsPackage() {
		return versionFileContains("CSREPORT");
	}

	private static boolean isCustomizationPackage() {
		return versionFileContains("CUSTOMIZATION");
	}

	private static boolean isPatchPackage() {
		return versionFileContains("PATCH");
	}

	private static boolean isLanguagePackage() {
		return versionFileContains("LANGUAGE");
	}

	/**
	 * Substring test on the whole file, so the text may appear anywhere. A missing file reads as
	 * "", which gives false and records an error through ReadFile.
	 */
	private static boolean versionFileContains(String text) {
		String versionFile = PackageInstaller.buildPackagePath(PackageInstaller.ID_PACKAGES_DIR) + PackageInstaller.Version;
		String versionFileData = PackageInstaller.ReadFile(versionFile, false);
		return versionFileData.contains(text);
	}

	/**
	 * Copies each listed file of one id from the package into the run area, with extra handling.
	 * Class and jar files switch the info log to a restart notice, ccminit is merged instead of
	 * copied, JSP files are touched so they recompile, and the package's "<name>.cfg" is added to
	 * pt.cfg. Copy failures in the database and ccm folders are reported for manual copying and do
	 * not stop the install.
	 */
	private static boolean copy(int id, Vector files) {
		try {
			int size = files.size();
			String actual_name = null;
			String destination = null;
			String source = null;

			for (int i = 0; i < size; i++) {
				String name = (String) files.elementAt(i);
				boolean special_file = false;
				boolean ignore_failure = false;

				actual_name = name;

				destination = PackageInstaller.buildRunAreaPath(id) + actual_name;
				source = PackageInstaller.buildPackagePath(id) + actual_name;

				// indexOf > 0 needs at least one character before the extension, and it also
				// matches names such as "x.jar.bak".
				if (name.indexOf(".class") > 0) {
					PackageInstaller.onlyMessageInfoLog("Restart the Rational Change Server to complete Package Install");
				}

				if (name.indexOf(".jar") > 0) {
					PackageInstaller.onlyMessageInfoLog("Restart the Rational Change Server to complete Package Install");
				}

				// For database folders a copy failure becomes manual-copy instructions rather than
				// a stop.
				if ((id == PackageInstaller.ID_DB_PACKAGES_DIR)
						|| (id == PackageInstaller.ID_DB_PT_PACKAGES_DIR)
						|| (id == PackageInstaller.ID_DB_LIB_PACKAGES_DIR)) {
					special_file = true;
				}

				// The ccm etc and lib folders get the same treatment through ignore_failure.
				if ((id == PackageInstaller.ID_CCM_ETC_PACKAGES_DIR)
						|| (id == PackageInstaller.ID_CCM_LIB_PACKAGES_DIR)) {
					ignore_failure = true;
				}

				// Merging keeps the entries already in the run-area ccminit; backup copied that
				// file rather than moving it, so the original is still in place to merge into.
				if ((id == PackageInstaller.ID_CCM_ETC_PACKAGES_DIR)
						&& (name.compareTo(PackageInstaller.CCMINIT) == 0)) {
					if (PackageInstaller.mergeCcminit(source, destination) == false) {
						PackageInstaller.PrintError("Failed to Merge ccminit File: " + source
								+ " --> " + destination);

						return (false);
					}

					PackageInstaller.appendStatusLog(
							"Merged ccminit Files: " + PTUtility.Line_Separator + "     " + source
									+ PTUtility.Line_Separator + " --> " + PTUtility.Line_Separator + "     "
									+ destination);
				} else {
					// Failures in database and ccm folders only ask for a manual copy and the loop
					// continues; any other failure stops this id.
					if (PackageInstaller.copy(source, destination) == false) {
						if (special_file == true) {
							PackageInstaller.PrintError("Manually Copy:");
							PackageInstaller.PrintError("    File: " + source);
							PackageInstaller.PrintError("    To:   " + destination);
						} else if (ignore_failure == true) {
							PackageInstaller.PrintError("Manually Copy:");
							PackageInstaller.PrintError("    File: " + source);
							PackageInstaller.PrintError("    To:   " + destination);
						} else {
							PackageInstaller.PrintError("Failed to Copy File: " + source + " --> "
									+ destination);

							return (false);
						}
					} else {
						// The touch happens only after a successful copy.
						touchFileIfJsp(destination);
						PackageInstaller.appendStatusLog("Copied File: " + PTUtility.Line_Separator
								+ "     " + source + PTUtility.Line_Separator + " --> "
								+ PTUtility.Line_Separator + "     " + destination);
					}

					// Only the package's own cfg is merged into pt.cfg, and only after it was
					// copied.
					if ((id == PackageInstaller.ID_WSCONFIG_PACKAGES_DIR)
							&& (name.compareTo(PackageInstaller.getCurrentPackageName()
									+ ".cfg") == 0)) {
						if (PackageInstaller.mergeConfig(
								PTUtility.getWsconfigDir() + "pt.cfg",
								(PackageInstaller.getCurrentPackageName() + ".cfg")) == false) {
							PackageInstaller.PrintError("Failed to Add [CFG_MERGE][/CFG_MERGE] pt.cfg Entry: "
									+ PackageInstaller.getCurrentPackageName() + ".cfg");

							return (false);
						}

						PackageInstaller.appendStatusLog("Added [CFG_MERGE][/CFG_MERGE] pt.cfg Entry: "
								+ PTUtility.Line_Separator + "     "
								+ PackageInstaller.getCurrentPackageName() + ".cfg");
					}
				}
			}

			return (true);
		} catch (Exception e) {
			PackageInstaller.PrintError("Failed: " + e);
			PackageInstaller.PrintError(e);
			PackageInstaller.PrintError("Failed to Copy Files to: "
					+ PackageInstaller.buildRunAreaPath(id));

			return (false);
		}
	}

	/**
	 * Copies each listed file of one id from the package into the uninstall copy, creating the
	 * target folder for every file; the first failure stops the loop.
	 */
	private static boolean uninstallCopy(int id, Vector files) {
		try {
			int size = files.size();
			String destination = null;
			String source = null;

			for (int i = 0; i < size; i++) {
				String name = (String) files.elementAt(i);
				String actual_name = name;

				// Built with backup false, so the target is under "<CurrentPackage>/uninstall";
				// this gives the right folder at install time, when CurrentPackage is the bare
				// name.
				destination = PackageInstaller.buildBackupOrUninstallPath(id, true, false) + actual_name;
				source = PackageInstaller.buildPackagePath(id) + actual_name;

				if (PackageInstaller.copy(source, destination) == false) {
					PackageInstaller.PrintError("Failed to Copy File: " + source + " --> "
							+ destination);

					return (false);
				} else {
					PackageInstaller.appendStatusLog("Copied File: " + PTUtility.Line_Separator
							+ "     " + source + PTUtility.Line_Separator + " --> "
							+ PTUtility.Line_Separator + "     " + destination);
				}
			}

			return (true);
		} catch (Exception e) {
			PackageInstaller.PrintError("Failed: " + e);
			PackageInstaller.PrintError(e);
			PackageInstaller.PrintError("Failed to Copy Files to: "
					+ PackageInstaller.buildBackupOrUninstallPath(id, false, false));

			return (false);
		}
	}

	/**
	 * Deletes the run-area counterparts of the listed files. Failed deletes and missing files are
	 * recorded, but the result stays true. Class and jar names switch the info log to the restart
	 * notice, and the package's cfg is taken out of pt.cfg.
	 */
	private static boolean remove(int id, Vector files) {
		try {
			int size = files.size();
			String actual_name = null;
			String destination = null;

			for (int i = 0; i < size; i++) {
				String name = (String) files.elementAt(i);

				actual_name = name;
				destination = PackageInstaller.buildRunAreaPath(id) + actual_name;

				File destination_file = new File(destination);

				// A missing wsconfig file is not reported because UninstallPackage already deleted
				// the package's cfg in its first pass. The repeated unmerge then finds no entry
				// and leaves pt.cfg's lists unchanged.
				if (destination_file.exists() == true) {
					if (destination_file.delete() == false) {
						PackageInstaller.PrintError("Failed to Remove File: " + destination);
					}
				} else if (id != PackageInstaller.ID_WSCONFIG_PACKAGES_DIR) {
					PackageInstaller.PrintError("Failed to Remove File: " + destination
							+ ": Missing from the run area");
				}

				if (name.indexOf(".class") > 0) {
					PackageInstaller.onlyMessageInfoLog("Restart the Rational Change Server to complete Package Uninstall");
				}

				if (name.indexOf(".jar") > 0) {
					PackageInstaller.onlyMessageInfoLog("Restart the Rational Change Server to complete Package Uninstall");
				}

				destination_file = null;

				// Only the package's own cfg triggers the pt.cfg unmerge; other wsconfig files are
				// only deleted.
				if ((id == PackageInstaller.ID_WSCONFIG_PACKAGES_DIR)
						&& (name.compareTo(PackageInstaller.getCurrentPackageName()
								+ ".cfg") == 0)) {
					if (PackageInstaller.unMergeConfig(
							PTUtility.getWsconfigDir() + "pt.cfg",
							(PackageInstaller.getCurrentPackageName() + ".cfg")) == false) {
						PackageInstaller.PrintError("Failed to Remove [CFG_MERGE][/CFG_MERGE] pt.cfg Entry: "
								+ PackageInstaller.getCurrentPackageName() + ".cfg");
					}
				}
			}

			return (true);
		} catch (Exception e) {
			PackageInstaller.PrintError("Failed: " + e);
			PackageInstaller.PrintError(e);
			PackageInstaller.PrintError("Failed to Remove Files from: "
					+ PackageInstaller.buildRunAreaPath(id));

			return (false);
		}
	}

	/**
	 * Deletes one id's files in the package-side folder, which during uninstall is the uninstall
	 * copy, and clears the work directory if any of them is a JSP.
	 */
	private static boolean uninstallRemove(int id) {
		try {
			File inspect_dir = new File(PackageInstaller.buildPackagePath(id));

			if (inspect_dir.exists() == false) {
				return (true);
			}

			Vector files = PackageInstaller.getInstallFiles(id);

			if (PackageInstaller.uninstallRemove(id, files) == false) {
				String packagePath = PackageInstaller.buildPackagePath(id);

				PackageInstaller.PrintError("Failed to Remove all Files in the Uninstall Directory: "
						+ packagePath);
				return false;
			}
			checkToDeleteWorkDir(files);
			return (true);
		} catch (Exception e) {
			String packagePath = PackageInstaller.buildPackagePath(id);

			PackageInstaller.PrintError("Failed to Remove Uninstall Directory: " + packagePath);
			return false;
		}
	}

	/**
	 * The first time a listed name ends in .jsp or .jspf, deletes every entry of the server work
	 * directory, then sets the flag so later calls in the same operation return at once.
	 */
	private static void checkToDeleteWorkDir(Vector<String> files) {
		if (PackageInstaller.hasCheckedToDeleteWorkDir) {
			return;
		}

		// clear the work directory once if any JSP file is involved
		Iterator<String> itr = files.iterator();
		while (itr.hasNext()) {
			// Lower-cased, so ".JSP" also matches.
			String name = itr.next().toLowerCase();
			if (name.endsWith(".jsp") || name.endsWith(".jspf")) {
				File workDir = new File(PTUtility.getWorkDir());
				// If the work directory cannot be listed, the flag stays unset and the next JSP
				// name tries again.
				String[] files2 = workDir.list();
				if(files2 == null)
					continue;
				for (String string : files2) {
					if(FileUtils.deleteQuietly(new File(workDir, string)))
						appendStatusLog("Removed " + string + " in work directory successfully.");
					else
						appendStatusLog("Failed to remove " + string + " in work directory.");
				}
				// Set only after the directory was actually listed and its entries handled.
				PackageInstaller.hasCheckedToDeleteWorkDir = true;
				return;
				
			}
		}
	}

	/**
	 * Missing files and failed deletes are recorded, but only an exception makes the result false.
	 */
	private static boolean uninstallRemove(int id, Vector files) {
		try {
			int size = files.size();
			String actual_name = null;
			String destination = null;

			for (int i = 0; i < size; i++) {
				String name = (String) files.elementAt(i);

				actual_name = name;
				destination = PackageInstaller.buildPackagePath(id) + actual_name;

				File destination_file = new File(destination);

				if (destination_file.exists() == true) {
					if (destination_file.delete() == false) {
						PackageInstaller.PrintError("Failed to Remove File: " + destination);
					}
				} else {
					PackageInstaller.PrintError("Failed to Remove File: " + destination
							+ ": Missing from the uninstall directory");
				}

				destination_file = null;
			}

			return (true);
		} catch (Exception e) {
			PackageInstaller.PrintError("Failed: " + e);
			PackageInstaller.PrintError(e);
			PackageInstaller.PrintError("Failed to Remove Files from: "
					+ PackageInstaller.buildPackagePath(id));

			return (false);
		}
	}

	/**
	 * For each package file whose name already exists in the run area, moves that run-area file
	 * into the backup. Database and reports folders and ccminit are copied instead. Files new to
	 * the run area are not backed up, so restore later skips them. A run-area file newer than the
	 * package file only adds a warning to the status log.
	 */
	private static boolean backup(int id, Vector files) {
		try {
			int size = files.size();
			String actual_name = null;
			String destination = null;
			String source = null;
			boolean use_copy = false;

			for (int i = 0; i < size; i++) {
				String name = (String) files.elementAt(i);

				actual_name = name;
				source = PackageInstaller.buildRunAreaPath(id) + actual_name;
				use_copy = false;

				PackageInstaller.appendStatusLog("Checking for File Conflicts: " + actual_name);

				// For these folders the run-area originals stay in place until the package copy
				// overwrites them.
				if ((id == PackageInstaller.ID_DB_PACKAGES_DIR)
						|| (id == PackageInstaller.ID_DB_PT_PACKAGES_DIR)
						|| (id == PackageInstaller.ID_DB_LIB_PACKAGES_DIR)
						|| (id == PackageInstaller.ID_CSREPORTS_PACKAGES_DIR)) {
					use_copy = true;
				}

				// ccminit is copied, which leaves the original in the run area for mergeCcminit to
				// merge into.
				if ((id == PackageInstaller.ID_CCM_ETC_PACKAGES_DIR)
						&& (name.compareTo(PackageInstaller.CCMINIT) == 0)) {
					use_copy = true;
				}

				File inspect_existing_file = new File(source);

				// Only files that already exist in the run area are backed up.
				if (inspect_existing_file.exists() == true) {
					destination = PackageInstaller.buildBackupOrUninstallPath(id, true, true) + actual_name;

					if (use_copy == false) {
						try {
							String package_file = PackageInstaller.buildPackagePath(id) + actual_name;

							File inspect_package_file = new File(package_file);

							// Compares modification times; any error while reading them is
							// ignored.
							if (inspect_existing_file.lastModified() > inspect_package_file.lastModified()) {
								PackageInstaller.appendStatusLog(
										"***WARNING*** Run Area File: " + PTUtility.Line_Separator + "     "
												+ source + PTUtility.Line_Separator
												+ " was replaced with a older file from the package "
												+ PTUtility.Line_Separator + "     " + package_file);
							}

							inspect_package_file = null;
						} catch (Exception e) {
						}
					}

					// With use_copy false the file is moved with renameTo, so the run area lacks
					// it until FileCopy writes the package version.
					if (use_copy == true) {
						if (PackageInstaller.copy(source, destination) == false) {
							PackageInstaller.PrintError("Failed to Backup Run Area File(copy): "
									+ source + " --> " + destination);

							return (false);
						} else {
							PackageInstaller.appendStatusLog(
									"Successfully Backed Up Run Area File(copy): " + PTUtility.Line_Separator
											+ "     " + source + PTUtility.Line_Separator + " --> "
											+ PTUtility.Line_Separator + "     " + destination);
						}
					} else if (inspect_existing_file.renameTo(new File(destination)) == false) {
						PackageInstaller.PrintError("Failed to Backup Run Area File(move): " + source
								+ " --> " + destination);

						return (false);
					} else {
						PackageInstaller.appendStatusLog(
								"Successfully Backed Up Run Area File(move): " + PTUtility.Line_Separator
										+ "     " + source + PTUtility.Line_Separator + " --> "
										+ PTUtility.Line_Separator + "     " + destination);
					}
				}

				inspect_existing_file = null;
			}

			return (true);
		} catch (Exception e) {
			PackageInstaller.PrintError("Failed to Backup Run Area Directory: "
					+ PackageInstaller.buildRunAreaPath(id));

			return (false);
		}
	}

	/**
	 * Moves each backed-up file that the package lists back to its run-area place with renameTo,
	 * and touches JSP files so they recompile. Files without a backup are skipped. The first
	 * failed move stops the loop and returns false.
	 */
	private static boolean restore(int id, Vector files) {
		try {
			int size = files.size();
			String actual_name = null;
			String destination = null;
			String source = null;

			for (int i = 0; i < size; i++) {
				actual_name = (String) files.elementAt(i);

				source = PackageInstaller.buildBackupOrUninstallPath(id, false, true) + actual_name;
				File inspect_existing_file = new File(source);

				// A file missing from the backup was new with the package and is skipped.
				if (inspect_existing_file.exists() == true) {
					destination = PackageInstaller.buildRunAreaPath(id) + actual_name;

					if (inspect_existing_file.renameTo(new File(destination)) == false) {
						PackageInstaller.PrintError("Failed to Restore Run Area File(move): " + destination
								+ " from " + source);

						return (false);
					}

					touchFileIfJsp(destination);
				}

				inspect_existing_file = null;
			}

			return (true);
		} catch (Exception e) {
			PackageInstaller.PrintError("Failed to Restore Run Area Directory: "
					+ PackageInstaller.buildRunAreaPath(id));

			return (false);
		}
	}

	/**
	 * Wraps the error log in a small HTML page, where its <BR> separators become line breaks.
	 */
	public static String returnMessage() {
		StringBuilder sb = new StringBuilder("");

		sb.append("<HTML>");
		sb.append(" <HEAD>");
		sb.append(PTUtility.getMetaDataContentType());
		sb.append("  <TITLE>");
		sb.append("WCS Message");
		sb.append("  </TITLE>");
		sb.append(" </HEAD>");
		sb.append(" <BODY BGCOLOR=white>");
		sb.append("  <FORM NAME=return_message ONSUBMIT=\"return(false);\">");
		sb.append("   <HR>");
		sb.append(
				"   <TABLE WIDTH=100% CELLSPACING=0 CELLPADDING=0 BORDER=0");
		sb.append("    <TR ALIGN=center>");
		sb.append(
				"     <TD WIDTH=100% ALIGN=left VALIGN=center>");
		// The error log is inserted as is, without escaping.
		sb.append(PackageInstaller.getErrorLog());
		sb.append("      <BR>");
		sb.append("     </TD>");
		sb.append("    </TR>");
		sb.append("   </TABLE>");
		sb.append("  </FORM>");
		sb.append(" </BODY>");
		sb.append("</HTML>");

		return (sb.toString());
	}

	/**
	 * Walks the tree depth-first and deletes every folder named packageName after visiting its
	 * children. File.delete removes only empty folders, so a non-empty match is reported as an
	 * error and left. A root that is not a folder gives a null list, and nothing happens.
	 */
	public static void removePackageNameDirectories(File root, String packageName) {
		File[] children = root.listFiles();

		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i].isDirectory() == true) {
				// Children first, so nested folders of the same name are deleted before their
				// parent is tried.
				PackageInstaller.removePackageNameDirectories(children[i], packageName);
				if (children[i].getName().equals(packageName) == true) {
					if (children[i].delete() == false) {
						PackageInstaller
								.PrintError("Failed to Remove Package Directory: " + children[i].getAbsolutePath());
						PackageInstaller.PrintError("MANUALLY REMOVE THE PACKAGE Directory!!!");
						PackageInstaller.PrintError("Failed to Remove Package Directory: " + packageName);
					}
				}
			}
		}
	}

	/**
	 * Returns the package's backup name and role list from packages.cfg. If the name appears on
	 * several lines the last one wins, and both entries are null when it is absent.
	 */
	public static String[] getBackupNameAndRoleList(String packageName) {
		String details[] = new String[2];
		Vector packages_in_order = PackageInstaller.getInstalledPackageList(1);
		Vector backup_names = PackageInstaller.getInstalledPackageList(2);
		Vector role_list = PackageInstaller.getInstalledPackageList(3);
		int npkg = packages_in_order.size();

		// No break, so later lines overwrite earlier matches.
		for (int i = 0; i < npkg; i++) {
			String name = (String) packages_in_order.elementAt(i);

			if (name.equals(packageName) == true) {
				details[0] = (String) backup_names.elementAt(i);
				details[1] = (String) role_list.elementAt(i);
			}
		}

		return (details);
	}

	/**
	 * Returns the given 1-based column of every packages.cfg line, in file order. The first loop
	 * finds the delimiter before the column and skips one character past it; the second finds the
	 * delimiter that ends it, or the line end. For a line "pk", D, "bk", D with D at positions 2
	 * and 5, column 2 gives start 3, end 5 and "bk". A missing file gives an empty list without an
	 * error.
	 */
	private static Vector<String> getInstalledPackageList(int column) {
		String packageFilePathAndName = PackageInstaller.getBasePackageDir() + PackageInstaller.PackageFile;
		BufferedReader in = null;
		Vector packages = new Vector();
		String loadLine;

		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(packageFilePathAndName), "UTF-8"));
		} catch (FileNotFoundException fne) {
			return (packages);
		} catch (SecurityException se) {
			PackageInstaller.PrintError("Package file security error: " + packageFilePathAndName);

			return (packages);
		} catch (UnsupportedEncodingException uee) {
			PackageInstaller.PrintError("Package file unsupported encoding error: " + packageFilePathAndName);

			return (packages);
		}

		try {
			while ((loadLine = in.readLine()) != null) {
				int istart = 0, iend = 0;

				// Finds delimiter number column minus one; for column 1 the loop does not run and
				// start stays 0.
				for (int i = 0; i < column - 1; i++) {
					if (istart > 0) {
						istart = loadLine.indexOf(PackageInstaller.Delimiter, istart + 1);
					} else {
						istart = loadLine.indexOf(PackageInstaller.Delimiter, istart);
					}
				}

				// Skips one character, so the column split assumes a one-character Delimiter.
				if (istart > 0) {
					istart++;
				}

				// Finds delimiter number column, which ends the column.
				for (int i = 0; i < column; i++) {
					if (iend > 0) {
						iend = loadLine.indexOf(PackageInstaller.Delimiter, iend + 1);
					} else {
						iend = loadLine.indexOf(PackageInstaller.Delimiter, iend);
					}
				}

				// The last column has no delimiter after it, so its end is the line end.
				if (iend < 0) {
					iend = loadLine.length();
				}

				packages.addElement(loadLine.substring(istart, iend));
			}

			in.close();
		} catch (Exception error) {
			PackageInstaller.PrintError("Package file read error: " + packageFilePathAndName);
		}

		return (packages);
	}

	/**
	 * Names of the subfolders of the base packages dir, each a package that can be installed. The
	 * directory must exist: list() otherwise returns null and the loop throws.
	 */
	private static Vector<String> getAllPackageList() {
		Vector packages = new Vector();
		String dir = PackageInstaller.getBasePackageDir();
		String[] package_list = null;

		try {
			File packages_dir = new File(dir);

			// list() returns null rather than throwing for a missing folder, so this catch does
			// not cover that case.
			package_list = packages_dir.list();
		} catch (Exception e) {
			PackageInstaller.PrintError("Package directory not found: " + dir);

			return (new Vector());
		}

		for (int i = 0; i < package_list.length; i++) {
			try {
				String pathAndFilename = dir + package_list[i];
				File child = new File(pathAndFilename);

				if (child.isDirectory()) {
					packages.add(package_list[i]);
				}

				child = null;
			} catch (Exception e) {
				PackageInstaller.PrintError("Package directory error: " + e.getMessage());
				PackageInstaller.PrintError("Package directory read error: " + dir);
			}
		}

		return (packages);
	}

	/**
	 * Updates the time stamp of a JSP file so that it gets recompiled.
	 * 
	 * @param file
	 *            path of the file
	 */
	private static void touchFileIfJsp(String file) {
		if (file != null) {
			String lowerCaseFileName = file.toLowerCase();
			boolean isJsp = lowerCaseFileName.endsWith(".jsp") || lowerCaseFileName.endsWith(".jspf");
			try {
				if (isJsp) {
					// FileUtils.touch creates the file when it is missing, and otherwise sets its
					// modification time to now.
					FileUtils.touch(new File(file));
					PackageInstaller.appendStatusLog("Updated the time stamp of the file: " + file);
				}
			} catch (IOException e) {
				// just continue
				PackageInstaller.appendStatusLog("Failed to change the time stamp of the file: " + file);
			}
		}
	}

	/**
	 * Runs scripts/install.js from the current package if it exists, handing the three log
	 * builders to the trigger so the script can add to the same logs.
	 */
	private static void runInstallationScript(UserInfo info) throws Exception {
		String scriptDir = PackageInstaller.getPackagesDir() + "scripts" + PTUtility.File_Separator;
		if (!(new File(scriptDir + "install.js").exists()))
			return;
		// The builders passed are the current objects; a later setInfoLog, setErrorLog or
		// setStatusLog replaces the field, not the builder the trigger holds.
		new Trigger().installationTrigger(info, scriptDir, "install.js", StatusLog, InfoLog, ErrorLog);
	}

	/**
	 * The script lives in the package itself, not its uninstall copy, so a trailing "/uninstall/"
	 * is cut back to the package folder: "<base>/pkg/uninstall/" becomes "<base>/pkg/" with
	 * separator "/".
	 */
	private static void runUninstallScript(UserInfo info) throws Exception {
		String uninstallSegment = PTUtility.File_Separator + "uninstall" + PTUtility.File_Separator;
		String packageDir = PackageInstaller.getPackagesDir();
		// Subtracts one less than the segment length, so the leading separator stays and the
		// result still ends with one.
		if (packageDir.endsWith(uninstallSegment))
			packageDir = packageDir.substring(0, packageDir.length() - (uninstallSegment.length() - 1));
		String scriptDir = packageDir + "scripts" + PTUtility.File_Separator;
		if (!(new File(scriptDir + "uninstall.js").exists()))
			return;
		// the status log is not passed to uninstall scripts
		new Trigger().installationTrigger(info, scriptDir, "uninstall.js", null, InfoLog, ErrorLog);
	}

}
