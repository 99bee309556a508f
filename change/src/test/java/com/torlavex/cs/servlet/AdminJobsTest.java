package com.torlavex.cs.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torlavex.cs.ChangeServerFixture;
import com.torlavex.cs.Bootstrap;
import com.torlavex.cs.AttachmentService;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.ListboxMgr;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.acl.AclParser;
import com.torlavex.cs.api.ChangeRequest;
import com.torlavex.cs.api.JavaTrigger;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.api.TransitionEvent;
import com.torlavex.cs.api.TriggerEventContext;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants.ErrorCode;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.errors.Errors;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.integration.CmIntegration;
import com.torlavex.cs.ldap.LdapHomePageMgr;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.user.CmRoleAssignments;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

/**
 * The administrator's jobs behind the licence check: the engine stand-in on loopback and the services
 * Bootstrap starts, from a copy of the web app's WEB-INF whose CR process carries this test's triggers.
 */
public class AdminJobsTest {

	static final String DB = "/ccmdb/change";

	static Path root;
	static File webInf;

	/** The Java pre-transition trigger of the test process: it records what it saw and refuses on request. */
	public static class Check implements JavaTrigger {
		static volatile String seen;

		public void run(TriggerEventContext context) {
			TransitionEvent event = (TransitionEvent) context.getEvent();
			seen = event.getObjectId() + " " + event.getFromState() + "2" + event.getToState() + " "
					+ event.getAttribute("severity").getStringValue();
			if ("java-refuse".equals(event.getAttribute("severity").getStringValue()))
				event.stopTransition("java refuses " + event.getObjectId());
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		copyWebInf();
		File process = new File(webInf, "wsconfig/system/cr_process.xml");
		String triggers = "<PRE_TRIGGER>sh check.sh\nbsf check.js\nbsf check.py\njava " + Check.class.getName() + "</PRE_TRIGGER>";
		write(process, read(process).replace("<TO_STATE>assigned</TO_STATE>", "<TO_STATE>assigned</TO_STATE>" + triggers)
				// a shell post-relation trigger on deleting an attachment, which keeps the data it is given
				.replace(" </SOURCE_ATTRIBUTES>", "  <ATTRIBUTE><NAME>attachment</NAME><TYPE>string</TYPE><WEB_TYPE>CCM_RELATION</WEB_TYPE><ALIAS>Attachments</ALIAS>"
						+ "<DESCRIPTION/><DEPENDENT_ATTRS/><POST_TRIGGER>sh unrelated.sh</POST_TRIGGER><POST_MODIFY_ONLY_TRIGGER/>"
						+ "<POST_RELATION_TRIGGER_TYPE>DELETE_ONLY</POST_RELATION_TRIGGER_TYPE><QUERY_ATTRIBUTE>false</QUERY_ATTRIBUTE>"
						+ "<REPORT_ATTRIBUTE>false</REPORT_ATTRIBUTE></ATTRIBUTE>\n </SOURCE_ATTRIBUTES>"));
		write(new File(webInf, "wsconfig/triggers/unrelated.sh"), "cat \"$1\" > unrelated.seen\n");
		write(new File(webInf, "wsconfig/triggers/check.sh"),
				"# <trigger><description>Refuses shell-refuse</description><usage>sh check.sh</usage><version>1</version>\n"
				+ "# <argument1><name>file</name><required>true</required><type>path</type><description>the CR's data</description></argument1></trigger>\n"
				+ "id=`sed -n 's:.*<trigger_object_id>\\(.*\\)</trigger_object_id>.*:\\1:p' \"$1\"`\n"
				+ "severity=`sed -n '/<trigger_attr_name>severity</{n;s:.*<trigger_attr_value>\\(.*\\)</trigger_attr_value>.*:\\1:p;}' \"$1\"`\n"
				+ "echo \"$id $severity\" > shell.seen\n"
				+ "if [ \"$severity\" = shell-refuse ]; then echo \"shell refuses $id\" >&2; exit 3; fi\n");
		write(new File(webInf, "wsconfig/triggers/check.js"),
				"var event = bsf.lookupBean('event');\n"
				+ "var severity = event.getAttribute('severity').getStringValue();\n"
				+ "java.lang.System.setProperty('check.js', event.getObjectId() + ' ' + severity);\n"
				+ "if (severity == 'js-refuse') event.stopTransition('js refuses ' + event.getObjectId());\n");
		write(new File(webInf, "wsconfig/triggers/check.py"),
				"from java.lang import System\n"
				+ "event = bsf.lookupBean('event')\n"
				+ "severity = event.getAttribute('severity').getStringValue()\n"
				+ "System.setProperty('check.py', event.getObjectId() + ' ' + severity)\n"
				+ "if severity == 'py-refuse':\n"
				+ "    event.stopTransition('py refuses ' + event.getObjectId())\n");
		// dynamic required attributes: an "urgent" CR needs its severity
		write(new File(webInf, "wsconfig/dynamic_required_attribute_config.json"), "[{\"lifecycle\": \"main\", \"attribute_name\": \"problem_synopsis\","
				+ " \"rule\": [{\"value\": \"urgent\", \"req_attributes\": [\"severity\"]}]}]");
		File pt = new File(webInf, "wsconfig/pt.cfg");
		write(pt, read(pt) + "[CCM_SYSTEM][ENABLE_DYNAMIC_REQUIRED_ATTRIBUTE]true[/ENABLE_DYNAMIC_REQUIRED_ATTRIBUTE][/CCM_SYSTEM]\n");
		startServer();
	}

	/** A copy of the web app's WEB-INF in a temporary change home, for the test to change before the start. */
	static void copyWebInf() throws IOException {
		webInf = ChangeServerFixture.copyWebInf("change-admin");
		root = ChangeServerFixture.root;
		FileUtils.copyDirectory(new File("src/main/webapp/trapeze"), new File(webInf.getParentFile(), "trapeze"));
	}

	/** The engine stand-in and the services Bootstrap starts, on the copy. */
	static void startServer() throws Exception {
		// the web app's logging: com.torlavex.cs also goes to logs/event.log, which the admin views
		PropertyConfigurator.configure(new File(webInf, "classes/log4j.properties").getPath());
		ChangeServerFixture.start();
	}

	@AfterClass
	public static void stop() throws IOException {
		ChangeServerFixture.stop();
	}

	/**
	 * A shell, a JavaScript, a Python and a Java pre-transition trigger run on entered2assigned with the CR's id
	 * and the transition's data; each one that refuses stops the transition with its own message.
	 */
	@Test
	public void preTransitionTriggersRunAndStop() throws Exception {
		CcmApi ccm = new CcmApi();
		UserInfo admin = ccm.GetActiveUserInfo(ccm.activateDatabaseAdmin(DB));
		ChangeApi api = new ChangeApi(new PTError());
		CrProcess process = ServiceLocator.processService().getProcess();

		String crid = submit(api, admin.getToken(), "triggers");
		for (String who : new String[] {"shell", "js", "py", "java"}) {
			try {
				ServiceLocator.transitionService().transition(admin, crid, "assigned", severity(who + "-refuse"), process);
				fail(who + " let the transition through");
			} catch (ModifyException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(who + " refuses " + crid));
			}
			assertEquals("entered", api.ccmGetCRAttributeValue(admin.getToken(), crid, "crstatus"));
		}
		ServiceLocator.transitionService().transition(admin, crid, "assigned", severity("Major"), process);
		assertEquals("assigned", api.ccmGetCRAttributeValue(admin.getToken(), crid, "crstatus"));
		assertEquals(crid + " Major", read(new File(webInf, "wsconfig/triggers/shell.seen")).trim());
		assertEquals(crid + " Major", System.getProperty("check.js"));
		assertEquals(crid + " Major", System.getProperty("check.py"));
		assertEquals(crid + " entered2assigned Major", Check.seen);
	}

	/** Deleting an attachment from its CR runs the post-relation trigger set for deletes only. */
	@Test
	public void attachmentDeleteRunsTheDeleteRelationTrigger() throws Exception {
		UserInfo admin = admin();
		String crid = submit(new ChangeApi(new PTError()), admin.getToken(), "attached");
		File upload = new File(PTUtility.getTempDir(), "unrelated.txt");
		write(upload, "attached text\n");
		AttachmentService attachments = ServiceLocator.attachmentService();
		attachments.attachFile(admin, upload, "notes.txt", crid, "the notes");
		String id = attachments.listAttachments(admin, crid).get(0).getId();
		attachments.deleteAttachment(admin, Integer.parseInt(id), "attachment");
		String seen = read(new File(webInf, "wsconfig/triggers/unrelated.seen"));
		assertTrue(seen, seen.contains("DELETE_RELATION") && seen.contains(">" + crid + "<") && seen.contains(">" + id + "<"));
	}

	/** DraService on a user's modify: an "urgent" CR must have its severity, on the form or stored. */
	@Test
	public void dynamicRequiredAttributesCheckAModify() throws Exception {
		UserInfo admin = admin();
		UserInfo alice = new CcmApi().GetActiveUserInfo(new CcmApi().activateUser("alice", DB, null, "User"));
		String crid = submit(new ChangeApi(new PTError()), admin.getToken(), "not yet urgent");
		try {
			ServiceLocator.commonApi().setAttributes(alice, crid, synopsis("urgent"));
			fail("an urgent CR without its severity");
		} catch (ModifyException e) {
			assertEquals(ServiceLocator.getDraService().failedAttributeMessage(Arrays.asList("severity")), e.getMessage());
		}
		ServiceLocator.commonApi().setAttributes(admin, crid, severity("Major"));
		ServiceLocator.commonApi().setAttributes(alice, crid, synopsis("urgent"));
		assertEquals("urgent", new ChangeApi(new PTError()).ccmGetCRAttributeValue(admin.getToken(), crid, "problem_synopsis"));
	}

	private static FormData synopsis(String value) {
		FormData data = new FormData();
		data.addAttribute(new FormAttribute("problem_synopsis", value, true));
		return data;
	}

	/**
	 * PTAdminAction's server settings (setEmailConfig, updateHelpUrl, set_system_date, loadconfig): each
	 * writes its entry into pt.cfg, takes effect at once and answers with the status line.
	 */
	@Test
	public void serverSettingsAreWrittenAndTakeEffect() throws Exception {
		UserInfo admin = admin();
		PTAdminAction servlet = new PTAdminAction();
		PTError error = new PTError();
		RequestParameters mail = params(admin, "setEmailConfig", null);
		mail.addParameter("smtpServer", "localhost");
		mail.addParameter("fromEmailAddress", "change@localhost");
		mail.addParameter("fplStatus", String.valueOf(PTUtility.getSystemData().getForgotPasswordLinkStatus()));
		assertTrue(servlet.setEmailConfig(mail, error).contains(PTUtility.getSystemData().getResourceString("emailConfigured")));
		RequestParameters help = params(admin, "updateHelpUrl", null);
		help.addParameter("changeHelpUrl", "http://localhost/help");
		assertTrue(servlet.updateHelpUrl(help, error).contains(PTUtility.getSystemData().getResourceString("helpServerUpdated")));
		RequestParameters dates = params(admin, "set_system_date", null);
		dates.addParameter("pt_date_data", "[SUBMIT_DATE_FORMAT]yyyy-MM-dd[/SUBMIT_DATE_FORMAT]");
		assertTrue(servlet.SetSystemDate(dates, error).contains(PTUtility.getSystemData().getResourceString("java0394")));
		assertFalse(error.getMessage(), error.isFatalError());

		String cfg = read(new File(webInf, "wsconfig/pt.cfg"));
		assertTrue(cfg, cfg.contains("[SMTP_SERVER]localhost[/SMTP_SERVER]") && cfg.contains("[CHANGE_HELP_SERVER_URL]http://localhost/help[/CHANGE_HELP_SERVER_URL]")
				&& cfg.contains("[SUBMIT_DATE_FORMAT]yyyy-MM-dd[/SUBMIT_DATE_FORMAT]"));
		assertTrue(servlet.loadConfigData(null, admin.getRole(), admin.getToken(), DB, error).contains(PTUtility.getSystemData().getResourceString("java0240")));
		assertEquals("localhost", PTUtility.getSystemData().getSMTPServer());
		assertEquals("http://localhost/help", PTUtility.getSystemData().getHelpServerURL());
		assertEquals("yyyy-MM-dd", PTUtility.getSystemData().GetSubmitDateFormat());
	}

	/**
	 * WsUpdate's codes on a CUSTOMIZATION package: install_package, right after a refused process package install
	 * (the shipped one is installed), merges its configuration and puts its form among the templates at once, view_install_log
	 * shows what it did, uninstall_package takes both away again,
	 * delete_package removes the package; set_package_directory and set_template_directory move the roots.
	 */
	@Test
	public void customizationPackageInstallsAndUninstalls() throws Exception {
		UserInfo admin = admin();
		File pkg = new File(webInf, "packages/custom");
		write(new File(pkg, "VERSION.txt"), "CUSTOMIZATION 1.0");
		write(new File(pkg, "README.txt"), "A custom page");
		write(new File(pkg, "wsconfig/custom.cfg"), "[CCM_TEMPLATE][NAME]CustomPage[/NAME][FILE]custom/page.html[/FILE][/CCM_TEMPLATE]\n");
		write(new File(pkg, "wsconfig/templates/pt/forms/custom/page.html"), "<HTML>custom</HTML>");
		File page = new File(PTUtility.getFormsDir(), "custom/page.html");

		assertTrue(dispatch(new WsUpdate(), params(admin, "package_form", null)).contains("package_action('install_package')"));
		String refused = dispatch(new WsUpdate(), params(admin, "install_package", null, "PACKAGE_NAME", "change"));
		assertTrue(refused, refused.contains(PTUtility.getSystemData().getResourceString("processPkgAlreadyInstalledMsg")));
		String installed = dispatch(new WsUpdate(), params(admin, "install_package", null, "PACKAGE_NAME", "custom"));
		assertTrue(installed, installed.contains(PTUtility.getSystemData().getResourceString("packageInstallSucceededMsg")));
		assertEquals("custom/page.html", PTUtility.getSystemData().getTemplateFile("CustomPage", "Admin"));
		assertEquals("<HTML>custom</HTML>", read(page));
		String backup = PackageInstaller.getBackupNameAndRoleList("custom")[0];
		String log = dispatch(new WsUpdate(), params(admin, "view_install_log", null, "PACKAGE_NAME", "custom", "BACKUP_DIRECTORY", backup));
		assertTrue(log, log.contains("<TEXTAREA NAME=logfile") && log.contains("page.html"));

		String uninstalled = dispatch(new WsUpdate(), params(admin, "uninstall_package", null, "PACKAGE_NAME", "custom",
				"BACKUP_DIRECTORY", "", "ROLE_LIST", ""));
		assertTrue(uninstalled, uninstalled.contains(PTUtility.getSystemData().getResourceString("packageUninstallSucceededMsg")));
		assertEquals("", PTUtility.getSystemData().getTemplateFile("CustomPage", "Admin"));
		assertFalse(page.exists());

		String form = dispatch(new WsUpdate(), params(admin, "delete_package", null, "PACKAGE_DIRECTORY", PackageInstaller.getBasePackageDir(),
				"PACKAGE_NAME", "custom"));
		assertTrue(form, form.contains("package_action('install_package')"));
		assertFalse(pkg.exists());

		// set_package_directory and set_template_directory move the roots the installer reads
		String packages = PackageInstaller.getPackagesRootDir(), templates = PackageInstaller.getTemplatesRootDir();
		String elsewhere = root.resolve("elsewhere").toString();
		dispatch(new WsUpdate(), params(admin, "set_package_directory", null, "PACKAGE_DIRECTORY", elsewhere));
		assertEquals(elsewhere + File.separator, PackageInstaller.getPackagesRootDir());
		dispatch(new WsUpdate(), params(admin, "set_package_directory", null, "PACKAGE_DIRECTORY", packages));
		dispatch(new WsUpdate(), params(admin, "set_template_directory", null, "PACKAGE_DIRECTORY", elsewhere));
		assertEquals(elsewhere + File.separator, PackageInstaller.getTemplatesRootDir());
		dispatch(new WsUpdate(), params(admin, "set_template_directory", null, "PACKAGE_DIRECTORY", templates));
	}

	/** The error status file: a database's error is kept in wsconfig/errors.xml, read again at a start, and removed. */
	@Test
	public void errorStatusFileKeepsADatabaseError() throws Exception {
		ErrorUtils.logComponentError(new DatabaseError("change", ErrorCode.DB_DISABLED_BY_USER, new String[] {DB}, DB, "localhost"));
		File file = new File(webInf, "wsconfig/errors.xml");
		assertTrue(read(file), read(file).contains("<component-name>change</component-name>")
				&& read(file).contains(ErrorCode.DB_DISABLED_BY_USER.name()));
		Errors.getInstance().initialize();
		assertEquals(ErrorCode.DB_DISABLED_BY_USER.name(), ErrorUtils.getDatabaseError(DB).getErrorCode());
		ErrorUtils.removeComponentError(ErrorUtils.getDatabaseError(DB));
		assertNull(ErrorUtils.getDatabaseError(DB));
		assertFalse(read(file), read(file).contains("<component-name>change</component-name>"));
	}

	/**
	 * PTAdminAction's own dispatch behind the licence check: the user settings (set_username_format,
	 * set_all_users_threshold with its number check), the search index switch, the CM integration
	 * switch of set_system_info, and the refusals of an unknown code and a missing token.
	 */
	@Test
	public void adminCodesThroughTheServletsDispatch() throws Exception {
		UserInfo admin = admin();
		RequestParameters format = params(admin, "set_username_format", null);
		format.addParameter("username_format", "%first %last");
		assertTrue(dispatch(format).contains(PTUtility.getSystemData().getResourceString("java0483")));
		assertTrue(read(new File(webInf, "wsconfig/pt.cfg")).contains("[USERNAME_FORMAT]%first %last[/USERNAME_FORMAT]"));
		RequestParameters threshold = params(admin, "set_all_users_threshold", null);
		threshold.addParameter("threshold", "many");
		assertTrue(dispatch(threshold).contains(PTUtility.getSystemData().getResourceString("XisNotANumber", "many")));
		threshold.addParameter("threshold", "25");
		dispatch(threshold);
		assertEquals("25", PTUtility.getSystemData().getSystemValue("ALL_USERS_THRESHOLD"));

		dispatch(params(admin, "disable_indexing", null));
		assertFalse(PTUtility.getSessionTable().getSearchMgr().isIndexingEnabled());
		dispatch(params(admin, "enable_indexing", null));
		assertTrue(PTUtility.getSessionTable().getSearchMgr().isIndexingEnabled());

		CmIntegration.instance().enable("User");
		RequestParameters integration = params(admin, "set_system_info", null);
		integration.addParameter("cs_java_applet", "false");
		integration.addParameter("enable_integration", "false");
		assertTrue(dispatch(integration).contains(PTUtility.getSystemData().getResourceString("cmIntegrationUpdated")));
		assertFalse(CmIntegration.instance().status().isEnabled());
		integration.addParameter("enable_integration", "true");
		dispatch(integration);
		assertTrue(CmIntegration.instance().status().isEnabled());

		assertTrue(dispatch(params(admin, "problem_show_form", null)).contains(PTUtility.getSystemData().getResourceString("java0387")));
		RequestParameters noToken = new RequestParameters();
		noToken.addParameter("ACTION_FLAG", "toggledebug");
		noToken.addParameter("role", "Admin");
		// without a token there is no user to fill the status page for
		assertEquals(PTUtility.getSystemData().getResourceString("java0226"), dispatch(noToken));
	}

	/**
	 * PTAdminAction's save_listbox_configuration writes pt_listbox.cfg and reloads the configuration: the list box
	 * editor's data (what the LB process data tag shows) and the list box lookups give the new values.
	 */
	@Test
	public void listboxConfigurationIsSavedAndReadBack() throws Exception {
		UserInfo admin = admin();
		String saved = dispatch(params(admin, "save_listbox_configuration", "LineStatus", "XML_CONTENT",
				"[CCM_LISTBOX][NAME]platform[/NAME][VALUES]linux|aix[/VALUES][/CCM_LISTBOX][CONTINUUS_CFG_DELIMITER]"
				+ "[CCM_LISTBOX][NAME]release[/NAME][VALUES]1.0|2.0[/VALUES][/CCM_LISTBOX]"));
		assertTrue(saved, saved.contains(PTUtility.getSystemData().getResourceString("java0512")));
		assertTrue(read(new File(webInf, "wsconfig/pt_listbox.cfg")).contains("[NAME]platform[/NAME]"));
		assertEquals("linux|aix", PTUtility.getSystemData().GetListBoxEntry("platform").GetValuesList("|"));
		String editor = new ListboxMgr().optimizedParseListbox(new PTError());
		assertTrue(editor, editor.contains("unescape(\"" + PTUtility.escape16("release") + "\")") && editor.contains(PTUtility.escape16("2.0")));
	}

	/** PTAdminAction's set_cr_process_directory answers the lifecycle page on the process folder and the process its form sent. */
	@Test
	public void crProcessDirectoryPageShowsTheProcess() throws Exception {
		String page = dispatch(params(admin(), "set_cr_process_directory", null, "CR_PROCESS_PATH", PTUtility.getCRProcessDir(),
				"CR_PROCESS_XML", "change.xml"));
		assertTrue(page, page.contains("var CR_PROCESS_XML = \"change.xml\";") && page.contains("Process folder " + PTUtility.getCRProcessDir()));
	}

	/**
	 * PTAdminAction's installDefaultHomePages: the predefined shared reports, the admin's home page and browsable
	 * query go to the directory and read back from it; a second install answers that they are there.
	 */
	@Test
	public void defaultHomePagesAreInstalledAndReadBack() throws Exception {
		UserInfo admin = admin();
		String installed = dispatch(params(admin, "installDefaultHomePages", "LineStatus"));
		assertTrue(installed, installed.contains(PTUtility.getSystemData().getResourceString("successfullyInstalledHomePages")));
		HomePages pages = LdapHomePageMgr.getLdapHomePages(PTUtility.SYSTEM_PREFERENCES);
		assertEquals("My Work", pages.getDefaultHomePage());
		assertEquals("Assigned to me", pages.getHomePages().get(0).getHomePageReports().get(0).getName());
		assertNotNull(PTUtility.getSystemData().GetCfg(admin.getToken(), DB, 2, new PTError(), false, false).GetRelReportEntry("Resolver Workload for Release 1.0"));
		String again = dispatch(params(admin, "installDefaultHomePages", "LineStatus"));
		assertTrue(again, again.contains(PTUtility.getSystemData().getResourceString("defaultHomePagesAlreadyInstalled")));
	}

	/** Runs PTAdminAction's work for the parameters, as PerformAction does once they are checked, and reads the reply. */
	private static String dispatch(RequestParameters p) throws Exception {
		return dispatch(new PTAdminAction(), p);
	}

	/** Runs the servlet's performAction, its work once the parameters are checked, and reads the reply. */
	static String dispatch(ServletBase servlet, RequestParameters p) throws Exception {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(AdminJobsTest.class.getClassLoader(),
				new Class[] {HttpServletResponse.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (!method.getName().equals("getOutputStream"))
							return null;
						return new ServletOutputStream() {
							public void write(int b) {
								body.write(b);
							}

							public boolean isReady() {
								return true;
							}

							public void setWriteListener(WriteListener listener) {
							}
						};
					}
				});
		for (Method work : servlet.getClass().getDeclaredMethods())
			if (work.getName().equals("performAction")) {
				Object[] args = new Object[work.getParameterTypes().length];
				for (int i = 0; i < args.length; i++)
					args[i] = work.getParameterTypes()[i] == RequestParameters.class ? p
							: work.getParameterTypes()[i] == HttpServletResponse.class ? response
							: Proxy.newProxyInstance(AdminJobsTest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
									(proxy, method, a) -> "getHeader".equals(method.getName()) && "User-Agent".equals(a[0]) ? "Mozilla/5.0" : null);
				work.setAccessible(true);
				work.invoke(servlet, args);
			}
		return body.toString("UTF-8");
	}

	/**
	 * PTAdminAction's server codes through its dispatch: view_server_status answers the status page,
	 * create_index and update_index start the indexer and answer their status lines.
	 */
	@Test
	public void serverStatusAndSearchIndexThroughTheDispatch() throws Exception {
		UserInfo admin = admin();
		String status = dispatch(params(admin, "view_server_status", null));
		assertTrue(status, status.contains("var default_database = unescape('" + PTUtility.escape16(DB) + "');"));
		// the indexer learns that a CR process is installed a little after the start
		String created = dispatch(params(admin, "create_index", null));
		for (int i = 0; i < 60 && created.contains(PTUtility.getSystemData().getResourceString("searchNoCRProcess")); i++) {
			Thread.sleep(500);
			created = dispatch(params(admin, "create_index", null));
		}
		assertTrue(created, created.contains(PTUtility.getSystemData().getResourceString("java0388")));
		assertTrue(PTUtility.getSessionTable().getSearchMgr().isIndexingEnabled());
		String updated = dispatch(params(admin, "update_index", null));
		assertTrue(updated, updated.contains(PTUtility.getSystemData().getResourceString("java0389")));
	}

	/**
	 * PTAdminAction's downloads: viewlogfile sends the server's event.log, viewUserXMLFile the admin's user
	 * export, and answers the missing-file error while there is none.
	 */
	@Test
	public void logAndUserFilesAreDownloaded() throws Exception {
		UserInfo admin = admin();
		Logger.getLogger("com.torlavex.cs.servlet").info("a line <for the download>");
		String log = dispatch(params(admin, "viewlogfile", null));
		assertTrue(log, log.contains("a line <for the download>"));
		File export = new File(PTUtility.getWsfilesDir(admin.getUser()) + "rds_synergy_users.xml");
		export.delete();
		assertTrue(dispatch(params(admin, "viewUserXMLFile", null)).contains(PTUtility.getSystemData().getResourceString("java0392")));
		write(export, "<users><user>alice</user></users>");
		assertEquals("<users><user>alice</user></users>", dispatch(params(admin, "viewUserXMLFile", null)));
	}

	/**
	 * The admin audit trail through PTAdminAction's dispatch: an ACL switch (enable_acl) is written to it,
	 * viewauditlog shows it as a page and downloadauditlogfile sends the trail itself.
	 */
	@Test
	public void auditLogIsViewedAndDownloaded() throws Exception {
		UserInfo admin = admin();
		dispatch(params(admin, "enable_acl", null, "ACL_ID", "Objects", "ENABLE", "false"));
		String view = dispatch(params(admin, "viewauditlog", null));
		assertTrue(view, view.contains("ACL_ACTIVATION") && view.contains(admin.getUser()));
		String download = dispatch(params(admin, "downloadauditlogfile", null));
		assertTrue(download, download.contains("<audit_log>") && download.contains("<operation>ACL_ACTIVATION</operation>"));
	}

	/**
	 * PTAdminAction's user codes through its dispatch: set_user_scope rewrites the user list's prefixes in
	 * pt.cfg and in use; set_user_data gives bob the Admin role in the database.
	 */
	@Test
	public void userScopeAndUserDataThroughTheDispatch() throws Exception {
		UserInfo admin = admin();
		String scope = "[CCM_SYSTEM][USER_SCOPE][PREFIXES]All|A-M|N-Z|Other[/PREFIXES][DEFAULT]A-M[/DEFAULT]"
				+ "[ALL_USERS]All[/ALL_USERS][OTHER_USERS]Other[/OTHER_USERS][/USER_SCOPE][/CCM_SYSTEM]";
		assertTrue(dispatch(params(admin, "set_user_scope", null, "XML_CONTENT", scope)).contains(PTUtility.getSystemData().getResourceString("java0412")));
		assertTrue(read(new File(webInf, "wsconfig/pt.cfg")).contains("\n" + scope + "\n"));
		assertEquals(Arrays.asList("All", "A-M", "N-Z", "Other"), PTUtility.getSystemData().GetUserScopePrefixes());
		assertEquals("A-M", PTUtility.getSystemData().GetUserScopeDefault());

		String users = "<SYNERGY><LDAP_USERS/><DB_USERS><DB_USER><UID>bob</UID><DB>" + DB + "</DB><ROLES>User Admin</ROLES></DB_USER></DB_USERS></SYNERGY>";
		String saved = dispatch(params(admin, "set_user_data", null, "XML_CONTENT", users));
		assertTrue(saved, saved.contains(PTUtility.getSystemData().getResourceString("java0482")));
		assertEquals(Arrays.asList("User", "Admin"), CmRoleAssignments.forLocalDatabases(admin.getToken(), Arrays.asList(DB))
				.getDatabaseToUsersToRolesMappings().get(DB).get("bob"));
	}

	/**
	 * With LOWERCASE_LDAP_USERNAMES on, the roles given to "Dave" are kept for "dave": they are read back and
	 * cleared by the same name.
	 */
	@Test
	public void aMixedCaseUsersRolesAreReadAndClearedByTheSameName() throws Exception {
		CmRoleAssignments roles = CmRoleAssignments.forLocalDatabases(admin().getToken(), Arrays.asList(DB));
		String lowercase = "[CCM_SYSTEM][LOWERCASE_LDAP_USERNAMES]%s[/LOWERCASE_LDAP_USERNAMES][/CCM_SYSTEM]";
		PTUtility.getSystemData().ParseConfiguration(String.format(lowercase, "true"));
		try {
			roles.setCMRolesForUser("Dave", DB, Arrays.asList("User"));
			assertEquals(Arrays.asList("User"), roles.getCMRolesForUser("Dave", DB));
			roles.setCMRolesForUser("Dave", DB, null);
			assertFalse(roles.getUsernamesForDatabase(DB).contains("dave"));
		} finally {
			PTUtility.getSystemData().ParseConfiguration(String.format(lowercase, "false"));
		}
	}

	/** PTAdminAction's get_trigger_help: the help page made from the trigger block in a script's comments. */
	@Test
	public void triggerHelpPageComesFromTheScript() throws Exception {
		RequestParameters p = params(admin(), "get_trigger_help", null);
		p.addParameter("trigger_name", "check.sh");
		p.addParameter("trigger_path", PTUtility.getTriggersDir() + "check.sh");
		Method help = PTAdminAction.class.getDeclaredMethod("getTriggerHelp", RequestParameters.class, PTError.class);
		help.setAccessible(true);
		PTError error = new PTError();
		String page = (String) help.invoke(new PTAdminAction(), p, error);
		assertFalse(error.getMessage(), error.isFatalError());
		assertTrue(page, page.contains("<H2>check.sh</H2>") && page.contains("Refuses shell-refuse")
				&& page.contains("<TD>file</TD>") && page.contains("<TD>the CR&#039;s data</TD>"));
	}

	/** PTweb's admin_form renders the administration page; PTAdminAction's view_server_status the server status. */
	@Test
	public void adminPageAndServerStatusRender() throws Exception {
		UserInfo admin = admin();
		PTError error = new PTError();
		Method adminForm = PTweb.class.getDeclaredMethod("AdminForm", RequestParameters.class, PTError.class);
		adminForm.setAccessible(true);
		String page = (String) adminForm.invoke(new PTweb(), params(admin, "admin_form", "AdminAccess"), error);
		assertFalse(error.getMessage(), error.isFatalError());
		assertTrue(page, page.contains("ACTION=\"" + PTUtility.getPTAdminAction() + "\""));
		assertTrue(page, page.contains("var role = \"Admin\";"));
		assertTrue(page, page.contains("<OPTION>change.xml</OPTION>"));

		String status = new PTAdminActions().loadServerStatusHtml(admin, error);
		assertFalse(error.getMessage(), error.isFatalError());
		assertTrue(status, status.contains("var default_database = unescape('" + PTUtility.escape16(DB) + "');"));
		assertTrue(status, status.contains(PTUtility.getSessionTable().toString().substring(0, 20)));
	}

	/** PTAdminAction's toggledebug, viewlog and clearlog: debug lines reach the log, the page shows them, and clearing empties it. */
	@Test
	public void debugLogTogglesIsViewedAndCleared() throws Exception {
		UserInfo admin = admin();
		PTAdminActions actions = new PTAdminActions();
		PTError error = new PTError();
		assertFalse(PTUtility.getDebug());
		String on = actions.ToggleDebugAction(params(admin, "toggledebug", null), error);
		assertTrue(on, on.contains(PTUtility.getSystemData().getResourceString("java0241")));
		assertTrue(PTUtility.getDebug());
		Logger.getLogger("com.torlavex.cs.servlet").debug("debug line <seen>");
		String log = actions.ViewLogAction(params(admin, "viewlog", null), error);
		assertTrue(log, log.contains("debug line &lt;seen&gt;"));

		String cleared = actions.ClearLogAction(params(admin, "clearlog", null), error);
		assertTrue(cleared, cleared.contains(PTUtility.getSystemData().getResourceString("java0243")));
		assertFalse(actions.ViewLogAction(params(admin, "viewlog", null), error).contains("debug line"));
		String off = actions.ToggleDebugAction(params(admin, "toggledebug", null), error);
		assertTrue(off, off.contains(PTUtility.getSystemData().getResourceString("java0242")));
		assertFalse(PTUtility.getDebug());
		assertFalse(error.getMessage(), error.isFatalError());
	}

	/**
	 * PTAdminAction's save_acl writes a CR read rule (bob may not read Blocker CRs) and a write rule (nor
	 * change Minor ones), and enable_acl turns CR security on: a query bob makes through the change API
	 * (as triggers and the web services query) leaves the Blocker CR out, while alice still finds both;
	 * bob's transition of the Minor CR is refused.
	 */
	@Test
	public void readAclHidesACrFromAQueryOfAnExcludedUser() throws Exception {
		UserInfo admin = admin();
		ChangeApi api = new ChangeApi(new PTError());
		String blocker = submit(api, admin.getToken(), "acl blocker");
		api.ccmModifyProblem(admin.getToken(), crData(blocker, "Blocker"));
		String minor = submit(api, admin.getToken(), "acl minor");
		api.ccmModifyProblem(admin.getToken(), crData(minor, "Minor"));

		PTAdminActions actions = new PTAdminActions();
		PTError error = new PTError();
		RequestParameters save = params(admin, "save_acl", null);
		save.addParameter("ACL_ID", "ChangeRequests");
		save.addParameter("default_rule", "allow");
		save.addParameter("rule0-access", "deny");
		save.addParameter("rule0-permission", "read");
		save.addParameter("rule0-attribute0", "severity");
		save.addParameter("rule0-value0", "Blocker");
		save.addParameter("rule0-user0", "bob");
		save.addParameter("rule1-access", "deny");
		save.addParameter("rule1-permission", "write");
		save.addParameter("rule1-attribute0", "severity");
		save.addParameter("rule1-value0", "Minor");
		save.addParameter("rule1-user0", "bob");
		String saved = actions.saveAcl(save, error);
		assertTrue(saved, saved.contains(PTUtility.getSystemData().getResourceString("aclSaveSucceeded",
				AclParser.forId("ChangeRequests").getDisplayName())));
		assertTrue(read(new File(webInf, "wsconfig/acl/cr_acl.xml")).contains("Blocker"));
		// PTweb's acl_form shows the rule saved
		RequestParameters form = params(admin, "acl_form", "AclAdmin");
		form.addParameter("ACL_ID", "ChangeRequests");
		Method aclForm = PTweb.class.getDeclaredMethod("loadAclForm", RequestParameters.class, PTError.class);
		aclForm.setAccessible(true);
		String page = (String) aclForm.invoke(new PTweb(), form, error);
		assertFalse(error.getMessage(), error.isFatalError());
		assertTrue(page, page.contains("ACL_DATA.defaultRule = 'allow';") && page.contains("Blocker") && page.contains("bob"));
		RequestParameters enable = params(admin, "enable_acl", null);
		enable.addParameter("ACL_ID", "ChangeRequests");
		enable.addParameter("ENABLE", "true");
		actions.enableAcl(enable, error);
		assertFalse(error.getMessage(), error.isFatalError());
		assertTrue(PTUtility.getSystemData().getCrAclSecuritySetting());

		assertEquals(Arrays.asList(minor), queryAs("bob"));
		assertEquals(Arrays.asList(blocker, minor), queryAs("alice"));
		// the write rule: bob may read the Minor CR but not move it on
		UserInfo bob = new CcmApi().GetActiveUserInfo(new CcmApi().activateUser("bob", DB, null, "User"));
		try {
			ServiceLocator.transitionService().transition(bob, minor, "assigned", new FormData(), ServiceLocator.processService().getProcess());
			fail("bob moved a CR the write rule keeps from him");
		} catch (ModifyException e) {
			assertEquals(PTUtility.getSystemData().getResourceString("aclPreventedWriteCrX", minor), e.getMessage());
		}
	}

	/** The CRs a user's query of the "acl" CRs finds, through the change API with the user's own token. */
	private static List<String> queryAs(String user) throws Exception {
		String token = new CcmApi().activateUser(user, DB, null, "User");
		List<String> ids = new ArrayList<String>();
		for (ChangeRequest cr : ServiceLocator.changeTriggerApi().query(token, "problem_synopsis='acl blocker' or problem_synopsis='acl minor'", new String[] {"problem_synopsis"}))
			ids.add(cr.getCrid());
		Collections.sort(ids, new Comparator<String>() {
			public int compare(String a, String b) {
				return Integer.valueOf(a).compareTo(Integer.valueOf(b));
			}
		});
		return ids;
	}

	private static FormData crData(String crid, String severity) {
		FormData data = severity(severity);
		data.addAttribute(new FormAttribute("problem_number", crid, true));
		return data;
	}

	static UserInfo admin() throws Exception {
		CcmApi ccm = new CcmApi();
		return ccm.GetActiveUserInfo(ccm.activateDatabaseAdmin(DB));
	}

	/** What the servlet holds once the token is checked. */
	static RequestParameters params(UserInfo user, String action, String template, String... more) {
		RequestParameters p = new RequestParameters();
		p.addParameter("ACTION_FLAG", action);
		if (template != null)
			p.addParameter("TEMPLATE_FLAG", template);
		p.addParameter("token", user.getToken());
		p.addParameter("role", user.getRole());
		p.addParameter("database", DB);
		p.addParameter("timestamp", PTUtility.getSystemData().GetConfigurationDataLoadTime());
		for (int i = 0; i < more.length; i += 2)
			p.addParameter(more[i], more[i + 1]);
		return p;
	}

	static String submit(ChangeApi api, String token, String synopsis) {
		FormData submit = new FormData();
		submit.addAttribute(new FormAttribute("crstatus", "entered", true));
		submit.addAttribute(new FormAttribute("problem_synopsis", synopsis, true));
		String crid = api.ccmSubmitProblem(token, submit);
		assertNotNull(api.getPtError().getMessage(), crid);
		return crid;
	}

	static FormData severity(String value) {
		FormData data = new FormData();
		data.addAttribute(new FormAttribute("severity", value, true));
		return data;
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
