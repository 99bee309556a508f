package com.torlavex.cs.servlet;

import static com.torlavex.cs.servlet.AdminJobsTest.admin;
import static com.torlavex.cs.servlet.AdminJobsTest.dispatch;
import static com.torlavex.cs.servlet.AdminJobsTest.params;
import static com.torlavex.cs.servlet.AdminJobsTest.webInf;
import static com.torlavex.cs.servlet.AdminJobsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torlavex.cs.process.trigger.Trigger;
import com.torlavex.cs.scripting.ScheduledScript;
import com.torlavex.cs.scripting.ScheduledScriptRunner;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

/**
 * Scheduled scripts and the packages' own scripts, on a server of their own: each meets the licence check
 * of the database admin it runs as, and runs just behind it.
 */
public class PackagesAndScriptsTest {

	@BeforeClass
	public static void start() throws Exception {
		AdminJobsTest.copyWebInf();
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
