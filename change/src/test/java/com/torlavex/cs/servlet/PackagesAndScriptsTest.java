package com.torlavex.cs.servlet;

import static com.torlavex.cs.servlet.AdminJobsTest.admin;
import static com.torlavex.cs.servlet.AdminJobsTest.dispatch;
import static com.torlavex.cs.servlet.AdminJobsTest.params;
import static com.torlavex.cs.servlet.AdminJobsTest.webInf;
import static com.torlavex.cs.servlet.AdminJobsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.api.ChangeRequest;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.process.trigger.Trigger;
import com.torlavex.cs.scripting.ScheduledScript;
import com.torlavex.cs.scripting.ScheduledScriptRunner;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

/**
 * Scheduled scripts and the packages' own scripts, on a server of their own: each meets the licence check
 * of the database admin it runs as, and runs just behind it.
 */
public class PackagesAndScriptsTest {

	@BeforeClass
	public static void start() throws Exception {
		AdminJobsTest.copyWebInf();
		// each kind of trigger but the pre-transition ones (AdminJobsTest) records itself with seen.js
		File process = new File(webInf, "wsconfig/system/cr_process.xml");
		write(process, AdminJobsTest.read(process)
				.replace("<TO_STATE>entered</TO_STATE>", "<TO_STATE>entered</TO_STATE><PRE_TRIGGER>bsf seen.js presubmit</PRE_TRIGGER>"
						+ "<POST_TRIGGER>bsf seen.js postsubmit</POST_TRIGGER>")
				.replace("<TO_STATE>assigned</TO_STATE>", "<TO_STATE>assigned</TO_STATE><POST_TRIGGER>bsf seen.js posttransition</POST_TRIGGER>")
				.replace("<ALIAS>Severity</ALIAS><DESCRIPTION/><DEPENDENT_ATTRS/><POST_TRIGGER/>",
						"<ALIAS>Severity</ALIAS><DESCRIPTION/><DEPENDENT_ATTRS/><POST_TRIGGER>bsf seen.js attribute</POST_TRIGGER>")
				.replace("</SOURCE_ATTRIBUTES>", "<ATTRIBUTE><NAME>duplicate</NAME><TYPE>string</TYPE><WEB_TYPE>CCM_RELATION</WEB_TYPE><ALIAS>Duplicate</ALIAS>"
						+ "<DESCRIPTION/><DEPENDENT_ATTRS/><POST_TRIGGER>bsf seen.js relation</POST_TRIGGER><POST_MODIFY_ONLY_TRIGGER/>"
						+ "<POST_RELATION_TRIGGER_TYPE>CREATE_ONLY</POST_RELATION_TRIGGER_TYPE><QUERY_ATTRIBUTE>false</QUERY_ATTRIBUTE>"
						+ "<REPORT_ATTRIBUTE>false</REPORT_ATTRIBUTE></ATTRIBUTE>"
						+ "<ATTRIBUTE><NAME>associated_task</NAME><TYPE>string</TYPE><WEB_TYPE>CCM_RELATION</WEB_TYPE><ALIAS>Tasks</ALIAS>"
						+ "<DESCRIPTION/><DEPENDENT_ATTRS/><POST_TRIGGER>bsf seen.js untask</POST_TRIGGER><POST_MODIFY_ONLY_TRIGGER/>"
						+ "<POST_RELATION_TRIGGER_TYPE>DELETE_ONLY</POST_RELATION_TRIGGER_TYPE><QUERY_ATTRIBUTE>false</QUERY_ATTRIBUTE>"
						+ "<REPORT_ATTRIBUTE>false</REPORT_ATTRIBUTE></ATTRIBUTE></SOURCE_ATTRIBUTES>"));
		File pt = new File(webInf, "wsconfig/pt.cfg");
		// the CR ACL through the scripts under scripts/acl: no evaluator class named
		write(pt, AdminJobsTest.read(pt).replace("[CR_ACL_CLASSNAME]com.torlavex.cs.acl.AclEvaluator[/CR_ACL_CLASSNAME]", "")
				+ "[CCM_SYSTEM][GENERAL_CR_TRIGGER]bsf seen.js general[/GENERAL_CR_TRIGGER][/CCM_SYSTEM]\n");
		// the general CR trigger is a system one, its script under wsconfig/system
		for (String folder : new String[] {"triggers", "system"})
			write(new File(webInf, "wsconfig/" + folder + "/seen.js"), "var event = bsf.lookupBean('event');\n"
					+ "java.lang.System.setProperty('seen', java.lang.System.getProperty('seen', '') + bsf.lookupBean('args')[0] + ':' + event.getTriggerType() + ' ');\n");
		for (String[] kind : new String[][] {{"Read", "Readable", "readable"}, {"Write", "Writable", "writable"}})
			write(new File(webInf, "wsconfig/scripts/acl/cr" + kind[0] + "Security.js"), "var crs = bsf.lookupBean('changeRequests'), acl = bsf.lookupBean('acl');\n"
					+ "for (var i = 0; i < crs.size(); i++) {\n  var cr = crs.get(i), may = bsf.lookupBean('defaultIsGrant').booleanValue();\n"
					+ "  for (var j = 0; j < acl.size(); j++) {\n    var rule = acl.get(j), a = rule.getAttributes().get(0);\n"
					+ "    if (rule." + kind[2] + "() && rule.getGroups().contains(bsf.lookupBean('userName')) && cr.doesAttributeExist(a.getName())"
					+ " && cr.getAttribute(a.getName()).getValue() == a.getValue()) may = rule.isGranting();\n  }\n  cr.set" + kind[1] + "(may);\n}\n");
		// the system init script, run once at the start with the locale and the trigger's data
		write(new File(webInf, "wsconfig/scripts/systemInit.pl"), "# EXECUTE=ONCE\nopen(IN, $ARGV[-1]); my ($user) = join('', <IN>) =~ m:<trigger_user>(.*?)</trigger_user>:;\n"
				+ "open(OUT, '>init.seen'); print OUT \"$ARGV[0] $user\"; close(OUT);\n");
		AdminJobsTest.startServer();
	}

	@AfterClass
	public static void stop() throws Exception {
		AdminJobsTest.stop();
	}

	/**
	 * ScheduledScriptRunner, called directly (nothing calls it yet), fires a start-up script 5 s later: its
	 * run as the database admin meets the licence refusal, so the script does not run; behind the check the
	 * scheduled trigger runs it with its scheduled event.
	 */
	@Test
	public void scheduledScriptRunsBehindTheLicenceCheck() throws Exception {
		write(new File(PTUtility.getSystemDir(), "scheduled.js"), "java.lang.System.setProperty('scheduled.js',"
				+ " bsf.lookupBean('event').getTriggerType() + ' ' + (bsf.lookupBean('admin') != null));\n");
		ScheduledScriptRunner.getInstance().scheduleScript(new ScheduledScript("bsf scheduled.js", true));
		Thread.sleep(6500);
		assertNull(System.getProperty("scheduled.js"));

		Method fire = Trigger.class.getDeclaredMethod("fireScheduledTrigger", entryClass(), UserInfo.class, boolean.class);
		fire.setAccessible(true);
		fire.invoke(new Trigger(), entry("bsf scheduled.js"), admin(), true);
		assertEquals("scheduled true", System.getProperty("scheduled.js"));
	}

	/**
	 * A package's scripts/install.js and uninstall.js (BSF, with a PackageEvent): installed and uninstalled
	 * through WsUpdate, the package's scripts meet the licence check and do not run; behind it, each runs
	 * and writes to the installer's logs the event hands it.
	 */
	@Test
	public void packageScriptsRunBehindTheLicenceCheck() throws Exception {
		UserInfo admin = admin();
		File pkg = new File(webInf, "packages/scripted");
		write(new File(pkg, "VERSION.txt"), "CUSTOMIZATION 1.0");
		write(new File(pkg, "README.txt"), "A package with scripts");
		write(new File(pkg, "wsconfig/scripted.cfg"), "[CCM_TEMPLATE][NAME]ScriptedPage[/NAME][FILE]scripted/page.html[/FILE][/CCM_TEMPLATE]\n");
		write(new File(pkg, "wsconfig/templates/pt/forms/scripted/page.html"), "<HTML>scripted</HTML>");
		for (String script : new String[] {"install.js", "uninstall.js"})
			write(new File(pkg, "scripts/" + script), "var event = bsf.lookupBean('event');\n"
					+ "java.lang.System.setProperty('" + script + "', event.getTriggerType());\n"
					+ "event.getPackagePath().append('" + script + " ran for ' + event.getUser().getUserName());\n");

		// with nothing to tell, the installer answers with the packages form
		String installed = dispatch(new WsUpdate(), params(admin, "install_package", null, "PACKAGE_NAME", "scripted"));
		assertTrue(installed, installed.contains("package_action('install_package')"));
		assertEquals("scripted/page.html", PTUtility.getSystemData().getTemplateFile("ScriptedPage", "Admin"));
		dispatch(new WsUpdate(), params(admin, "uninstall_package", null, "PACKAGE_NAME", "scripted", "BACKUP_DIRECTORY", "", "ROLE_LIST", ""));
		assertEquals("", PTUtility.getSystemData().getTemplateFile("ScriptedPage", "Admin"));
		assertNull(System.getProperty("install.js"));
		assertNull(System.getProperty("uninstall.js"));

		Method fire = Trigger.class.getDeclaredMethod("firePackageTrigger", UserInfo.class, UserInfo.class, entryClass(),
				String.class, StringBuilder.class, StringBuilder.class, StringBuilder.class);
		fire.setAccessible(true);
		for (String script : new String[] {"install.js", "uninstall.js"}) {
			StringBuilder info = new StringBuilder();
			fire.invoke(new Trigger(), admin, admin, entry("bsf " + script), new File(pkg, "scripts").getPath() + File.separator,
					new StringBuilder(), info, new StringBuilder());
			assertEquals("package", System.getProperty(script));
			assertEquals(script + " ran for " + admin.getUser(), info.toString());
		}
	}

	/**
	 * A report package (CSREPORT) adds its report (as a user's role reads it), a PATCH package its class folder file (trapeze/servlet), a LANGUAGE package its
	 * page, through WsUpdate; only one language package may be installed; each uninstall takes its part away.
	 */
	@Test
	public void reportPatchAndLanguagePackagesInstall() throws Exception {
		UserInfo admin = admin();
		File packages = new File(webInf, "packages");
		write(new File(packages, "weekly/VERSION.txt"), "5.3.1\nCSREPORT");
		write(new File(packages, "weekly/wsconfig/weekly.cfg"), "[CCM_REPORT][NAME]Weekly report[/NAME][QUERY]Entered CRs[/QUERY]"
				+ "[PROBLEM_DEF]problem_number[/PROBLEM_DEF][MAX_QUERY]10[/MAX_QUERY][MAX_STRING]10[/MAX_STRING][/CCM_REPORT]\n");
		write(new File(packages, "fix/VERSION.txt"), "PATCH 1");
		write(new File(packages, "fix/trapeze/servlet/fix.properties"), "fixed=true");
		for (String language : new String[] {"lang1", "lang2"}) {
			write(new File(packages, language + "/VERSION.txt"), "LANGUAGE");
			write(new File(packages, language + "/wsconfig/templates/pt/forms/" + language + ".html"), "<HTML>" + language + "</HTML>");
		}

		for (String pkg : new String[] {"weekly", "fix", "lang1"})
			dispatch(new WsUpdate(), params(admin, "install_package", null, "PACKAGE_NAME", pkg));
		assertEquals("Entered CRs", PTUtility.getSystemData().GetRelReportItem("Weekly report", admin.getToken(), new PTError()).GetQuery());
		assertEquals("fixed=true", AdminJobsTest.read(new File(webInf, "classes/fix.properties")));
		assertEquals("<HTML>lang1</HTML>", AdminJobsTest.read(new File(PTUtility.getFormsDir(), "lang1.html")));
		String second = dispatch(new WsUpdate(), params(admin, "install_package", null, "PACKAGE_NAME", "lang2"));
		assertTrue(second, second.contains(PTUtility.getSystemData().getResourceString("packageInstallFailedMsg"))
				&& second.contains("A Language Package is already installed"));
		assertTrue(!new File(PTUtility.getFormsDir(), "lang2.html").exists());

		for (String pkg : new String[] {"weekly", "fix", "lang1"})
			dispatch(new WsUpdate(), params(admin, "uninstall_package", null, "PACKAGE_NAME", pkg, "BACKUP_DIRECTORY", "", "ROLE_LIST", ""));
		assertNull(PTUtility.getSystemData().GetRelReportItem("Weekly report", admin.getToken(), new PTError()));
		assertTrue(!new File(webInf, "classes/fix.properties").exists());
		assertTrue(!new File(PTUtility.getFormsDir(), "lang1.html").exists());
	}

	/**
	 * The process's other triggers through the change API as the pages join it: a submit runs the pre- and post-submit
	 * triggers, a transition its post-transition trigger, a modify the severity's attribute trigger, a relation the
	 * relation attribute's trigger; each change also runs pt.cfg's general CR trigger.
	 */
	@Test
	public void submitTransitionAttributeRelationAndGeneralTriggersRun() throws Exception {
		UserInfo admin = admin();
		ChangeApi api = new ChangeApi(new PTError());
		System.clearProperty("seen");
		String crid = AdminJobsTest.submit(api, admin.getToken(), "seen");
		assertEquals("presubmit:transition postsubmit:transition general:transition ", System.getProperty("seen"));
		System.clearProperty("seen");
		ServiceLocator.transitionService().transition(admin, crid, "assigned", new FormData(), ServiceLocator.processService().getProcess());
		assertEquals("posttransition:transition general:transition ", System.getProperty("seen"));
		System.clearProperty("seen");
		FormData modify = AdminJobsTest.severity("Minor");
		modify.addAttribute(new FormAttribute("problem_number", crid, true));
		api.ccmModifyProblem(admin.getToken(), modify);
		assertEquals("attribute:attribute general:general ", System.getProperty("seen"));
		System.clearProperty("seen");
		String other = AdminJobsTest.submit(api, admin.getToken(), "seen too");
		System.clearProperty("seen");
		assertNotNull(new RelationApi(api.getPtError()).ccmCreateProblemProblemRelation(admin.getToken(), "duplicate", crid, other, false, false));
		assertEquals("relation:relation general:relation ", System.getProperty("seen"));
	}

	/** A task taken off a CR through TaskService runs the associated_task attribute's delete-only relation trigger. */
	@Test
	public void taskTakenOffACrRunsItsDeleteRelationTrigger() throws Exception {
		UserInfo admin = admin();
		String crid = AdminJobsTest.submit(new ChangeApi(new PTError()), admin.getToken(), "task taken off");
		String taskId = task(admin, crid, "Taken off");
		System.clearProperty("seen");
		ServiceLocator.taskService().removeTask(admin, crid, taskId);
		assertEquals("untask:relation general:relation ", System.getProperty("seen"));
	}

	/**
	 * CR read and write security through scripts/acl/crReadSecurity.js and crWriteSecurity.js: the rules saved
	 * (save_acl) and switched on (enable_acl) keep the Blocker CR from bob's query and the Minor one from his transition.
	 */
	@Test
	public void crAclScriptsHideAndGuardCrs() throws Exception {
		UserInfo admin = admin();
		ChangeApi api = new ChangeApi(new PTError());
		String blocker = AdminJobsTest.submit(api, admin.getToken(), "script blocker"), minor = AdminJobsTest.submit(api, admin.getToken(), "script minor");
		for (String[] cr : new String[][] {{blocker, "Blocker"}, {minor, "Minor"}}) {
			FormData severity = AdminJobsTest.severity(cr[1]);
			severity.addAttribute(new FormAttribute("problem_number", cr[0], true));
			api.ccmModifyProblem(admin.getToken(), severity);
		}
		PTAdminActions actions = new PTAdminActions();
		PTError error = new PTError();
		actions.saveAcl(params(admin, "save_acl", null, "ACL_ID", "ChangeRequests", "default_rule", "allow",
				"rule0-access", "deny", "rule0-permission", "read", "rule0-attribute0", "severity", "rule0-value0", "Blocker", "rule0-user0", "bob",
				"rule1-access", "deny", "rule1-permission", "write", "rule1-attribute0", "severity", "rule1-value0", "Minor", "rule1-user0", "bob"), error);
		actions.enableAcl(params(admin, "enable_acl", null, "ACL_ID", "ChangeRequests", "ENABLE", "true"), error);
		assertFalse(error.getMessage(), error.isFatalError());

		String bob = new CcmApi().activateUser("bob", AdminJobsTest.DB, null, "User");
		List<String> found = new ArrayList<String>();
		for (ChangeRequest cr : ServiceLocator.changeTriggerApi().query(bob, "problem_synopsis='script blocker' or problem_synopsis='script minor'", new String[] {"problem_synopsis"}))
			found.add(cr.getCrid());
		assertEquals(Arrays.asList(minor), found);
		try {
			ServiceLocator.transitionService().transition(new CcmApi().GetActiveUserInfo(bob), minor, "assigned", new FormData(), ServiceLocator.processService().getProcess());
			fail("bob moved a CR the write script keeps from him");
		} catch (ModifyException e) {
			assertEquals(PTUtility.getSystemData().getResourceString("aclPreventedWriteCrX", minor), e.getMessage());
		}
	}

	/**
	 * Task and object read and write security through the Java evaluators pt.cfg names: bob's task list of a CR leaves
	 * out the task a read rule hides, his delete of the task a write rule guards is refused; an object a read rule hides
	 * is not found for him, and his delete of the object a write rule guards is refused.
	 */
	@Test
	public void taskAndObjectAclsHideAndGuard() throws Exception {
		UserInfo admin = admin();
		ChangeApi api = new ChangeApi(new PTError());
		String crid = AdminJobsTest.submit(api, admin.getToken(), "with tasks");
		String hidden = task(admin, crid, "Hidden"), locked = task(admin, crid, "Locked");
		api.ccmObjectCreate(admin.getToken(), "1", "ascii", "secret.txt", "1", "private");
		api.ccmObjectCreate(admin.getToken(), "1", "ascii", "frozen.txt", "1", "frozen");
		PTAdminActions actions = new PTAdminActions();
		PTError error = new PTError();
		actions.saveAcl(params(admin, "save_acl", null, "ACL_ID", "Tasks", "default_rule", "allow",
				"rule0-access", "deny", "rule0-permission", "read", "rule0-attribute0", "task_synopsis", "rule0-value0", "Hidden", "rule0-user0", "bob",
				"rule1-access", "deny", "rule1-permission", "write", "rule1-attribute0", "task_synopsis", "rule1-value0", "Locked", "rule1-user0", "bob"), error);
		actions.saveAcl(params(admin, "save_acl", null, "ACL_ID", "Objects", "default_rule", "allow",
				"rule0-access", "deny", "rule0-permission", "read", "rule0-attribute0", "status", "rule0-value0", "private", "rule0-user0", "bob",
				"rule1-access", "deny", "rule1-permission", "write", "rule1-attribute0", "status", "rule1-value0", "frozen", "rule1-user0", "bob"), error);
		for (String id : new String[] {"Tasks", "Objects"})
			actions.enableAcl(params(admin, "enable_acl", null, "ACL_ID", id, "ENABLE", "true"), error);
		assertFalse(error.getMessage(), error.isFatalError());

		UserInfo bob = new CcmApi().GetActiveUserInfo(new CcmApi().activateUser("bob", AdminJobsTest.DB, null, "User"));
		FormData tasks = ServiceLocator.taskService().getAssociatedTasks(bob, crid, Arrays.asList("task_number"), new PTError());
		assertEquals(1, tasks.size());
		assertEquals(locked, Collections.list(tasks.<FormItem>enumValues()).get(0).getAttribute("task_number").getValue());
		assertFalse(new ChangeApi(new PTError()).ccmTaskDelete(bob.getToken(), locked));
		assertEquals("Locked", api.ccmGetTaskAttributeValue(admin.getToken(), locked, "task_synopsis"));
		assertNotNull(api.ccmObjectGet(admin.getToken(), "1", "ascii", "secret.txt", "1"));
		assertNull(new ChangeApi(new PTError()).ccmObjectGet(bob.getToken(), "1", "ascii", "secret.txt", "1"));
		assertEquals("Failed to delete cv", new ChangeApi(new PTError()).ccmObjectDelete(bob.getToken(), "1", "ascii", "frozen.txt", "1"));
		assertNotNull(api.ccmObjectGet(admin.getToken(), "1", "ascii", "frozen.txt", "1"));
	}

	private static String task(UserInfo admin, String crid, String synopsis) throws Exception {
		FormData task = new FormData();
		task.addAttribute(new FormAttribute("task_synopsis", synopsis, true));
		return ServiceLocator.taskService().addNewTask(admin, crid, task);
	}

	/** The start runs wsconfig/scripts/systemInit.pl (perl) once as the database admin, with the locale, and marks it run. */
	@Test
	public void systemInitScriptRunsOnceAtTheStart() throws Exception {
		assertEquals(PTUtility.getSystemData().getLocale() + " " + admin().getUser(), AdminJobsTest.read(new File(webInf, "wsconfig/scripts/init.seen")));
		assertTrue(AdminJobsTest.read(new File(webInf, "wsconfig/scripts/systemInit.pl")).startsWith("# EXECUTE=ONCE EXECUTED=TRUE\n"));
	}

	/**
	 * The installed process is copied into the database when its session pool starts (CcmApi.setDatabaseXMLProcess):
	 * the transitions the database then offers for a CR are those of system/cr_process.xml.
	 */
	@Test
	public void installedProcessIsCopiedIntoTheDatabase() throws Exception {
		UserInfo admin = admin();
		String crid = AdminJobsTest.submit(new ChangeApi(new PTError()), admin.getToken(), "copied process");
		File installed = new File(PTUtility.getSystemDir(), "cr_process.xml");
		String process = AdminJobsTest.read(installed);
		try {
			write(installed, process.replace("</LIFE_CYCLE>", "<TRANSITION><NAME>entered2concluded</NAME><LABEL>Drop</LABEL><FROM_STATE>entered</FROM_STATE>"
					+ "<TO_STATE>concluded</TO_STATE></TRANSITION></LIFE_CYCLE>"));
			new CcmApi().setDatabaseXMLProcess(AdminJobsTest.DB);
			assertEquals("entered2assigned|entered2concluded", validTransitions(admin, crid));
		} finally {
			write(installed, process);
			new CcmApi().setDatabaseXMLProcess(AdminJobsTest.DB);
		}
		assertEquals("entered2assigned", validTransitions(admin, crid));
	}

	private static String validTransitions(UserInfo admin, String crid) {
		FormData data = new FormData();
		assertTrue(new ChangeApi(new PTError()).ccmGetCRProcessInfo(admin.getToken(), admin.getUser(), crid, null, null, "VALID_TRANSITIONS", data));
		return data.getAttribute("VALID_TRANSITIONS").getValue();
	}

	private static Class<?> entryClass() throws ClassNotFoundException {
		return Class.forName("com.torlavex.cs.process.trigger.TriggerEntry");
	}

	/** A trigger line as the process and the schedules write it. */
	private static Object entry(String line) throws Exception {
		Method parse = entryClass().getDeclaredMethod("parse", String.class);
		parse.setAccessible(true);
		return parse.invoke(null, line);
	}
}
