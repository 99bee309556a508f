package com.torlavex.cs.servlet;

import static com.torlavex.cs.servlet.AdminJobsTest.read;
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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormData;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AdminUtilsAjax;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.PTError;

/**
 * The lifecycle editor and process packages, on a server as a fresh install starts it: with the shipped process
 * package (packages/change) installed (only one process package can be installed at a time).
 */
public class LifecycleEditorTest {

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
	 * The lifecycle editor: PTweb's admin_form loads a process from the process folder, PTAdminAction's
	 * save_cr_process saves the edited one (a submit trigger and a state between entered and assigned),
	 * auto_gen_transition_templates makes a package of it, and WsUpdate installs it once the shipped process
	 * package is uninstalled, so the next CR runs under it; uninstalling it and reinstalling the shipped package
	 * brings the shipped lifecycle back.
	 */
	@Test
	public void crProcessEditedSavedPackagedInstalledAndUninstalled() throws Exception {
		UserInfo admin = AdminJobsTest.admin();
		PTError error = new PTError();
		Method adminForm = PTweb.class.getDeclaredMethod("AdminForm", RequestParameters.class, PTError.class);
		adminForm.setAccessible(true);
		// a trigger the editor offers
		write(new File(webInf, "wsconfig/triggers/submitted.sh"), "grep -A1 '<trigger_attr_name>problem_synopsis<' \"$1\" >> submitted.seen\n");
		// and one whose file name holds a quote
		File quoted = new File(webInf, "wsconfig/triggers/it's.sh");
		write(quoted, "true\n");
		RequestParameters load = AdminJobsTest.params(admin, "admin_form", "LifecycleAdmin");
		load.addParameter("CR_PROCESS_XML", "change.xml");
		String editor = (String) adminForm.invoke(new PTweb(), load, error);
		assertFalse(error.getMessage(), error.isFatalError());
		assertTrue(editor, editor.contains("var CR_PROCESS_XML = \"change.xml\";"));
		assertTrue(editor, editor.contains("CR_PROCESS_DATA.CR_PROCESS[3][0][4][1][0] = \"entered\"; //NAME"));
		assertTrue(editor, editor.contains("AVAILABLE_TRIGGERS[") && editor.contains("{name: 'submitted.sh', "));
		assertTrue(editor, editor.contains("{name: 'it\\'s.sh', "));
		assertTrue(quoted.delete());

		// the edit: a shell pre-trigger on the submit transition, which records each CR submitted, and a state
		// "reviewed" between entered and assigned
		String change = read(new File(webInf, "cr_process/change.xml"));
		String assign = change.replaceFirst("(?s).*(<TRANSITION><NAME>entered2assigned</NAME>.*?</TRANSITION>).*", "$1");
		String edited = change.replaceFirst("<\\?xml[^>]*>\\s*", "")
				.replace("<TO_STATE>entered</TO_STATE>", "<TO_STATE>entered</TO_STATE><PRE_TRIGGER>sh submitted.sh</PRE_TRIGGER>")
				.replace("<STATE><NAME>assigned</NAME>", "<STATE><NAME>reviewed</NAME><LABEL>Reviewed</LABEL><DESCRIPTION>Reviewed</DESCRIPTION>"
						+ "<ASSOCIATE_TASK>true</ASSOCIATE_TASK><DISASSOCIATE_TASK>true</DISASSOCIATE_TASK><META_STATE>OPEN</META_STATE><PT_DATE_ATTR/><PT_USER_ATTR/></STATE>"
						+ "<STATE><NAME>assigned</NAME>")
				.replace(assign, assign.replace("2assigned", "2reviewed").replace(">assigned<", ">reviewed<")
						+ assign.replace("entered2", "reviewed2").replace(">entered<", ">reviewed<"));
		RequestParameters save = AdminJobsTest.params(admin, "save_cr_process", null);
		save.addParameter("CR_PROCESS_XML", "edited.xml");
		save.addParameter("XML_CONTENT", edited);
		PTAdminActions actions = new PTAdminActions();
		assertNotNull(error.getMessage(), actions.SaveCRProcess(save, error));
		assertFalse(error.getMessage(), error.isFatalError());
		assertTrue(read(new File(webInf, "cr_process/edited.xml")).contains("<PRE_TRIGGER>sh submitted.sh</PRE_TRIGGER>"));

		RequestParameters pack = AdminJobsTest.params(admin, "auto_gen_transition_templates", null);
		pack.addParameter("CR_PROCESS_XML", "edited.xml");
		pack.addParameter("CR_PROCESS_PKG", "edited");
		assertNotNull(error.getMessage(), actions.AutoGenTransitionTemplates(pack, error));
		assertFalse(error.getMessage(), error.isFatalError());

		// WsUpdate's install_package is refused while the shipped process package is installed; its uninstall_package succeeds
		String refused = AdminJobsTest.dispatch(new WsUpdate(), AdminJobsTest.params(admin, "install_package", null, "PACKAGE_NAME", "edited"));
		assertTrue(refused, refused.contains(PTUtility.getSystemData().getResourceString("processPkgAlreadyInstalledMsg")));
		String uninstalled = AdminJobsTest.dispatch(new WsUpdate(), AdminJobsTest.params(admin, "uninstall_package", null, "PACKAGE_NAME", "change",
				"BACKUP_DIRECTORY", "", "ROLE_LIST", ""));
		// with nothing to report, the installer answers with the package form
		assertTrue(uninstalled, uninstalled.contains("package_action('uninstall_package')"));
		assertFalse(ServiceLocator.processService().isProcessLoaded());

		// the edited process installs, and a CR submitted under it goes through its new state
		ChangeApi api = new ChangeApi(new PTError());
		File seen = new File(webInf, "wsconfig/triggers/submitted.seen");
		String installed = AdminJobsTest.dispatch(new WsUpdate(), AdminJobsTest.params(admin, "install_package", null, "PACKAGE_NAME", "edited"));
		assertTrue(installed, installed.contains("package_action('uninstall_package')"));
		assertTrue(PackageInstaller.getStatusLog(), PackageInstaller.getStatusLog().contains("edited.xml"));
		String crid = AdminJobsTest.submit(api, admin.getToken(), "under the edited process");
		assertTrue(read(seen).contains("under the edited process"));
		follow(admin, crid, "reviewed", "assigned");

		// WsUpdate's uninstall_package: the process is gone, the next submit runs no trigger
		uninstalled = AdminJobsTest.dispatch(new WsUpdate(), AdminJobsTest.params(admin, "uninstall_package", null, "PACKAGE_NAME", "edited",
				"BACKUP_DIRECTORY", "", "ROLE_LIST", ""));
		assertTrue(uninstalled, uninstalled.contains("package_action('uninstall_package')"));
		assertFalse(ServiceLocator.processService().isProcessLoaded());
		AdminJobsTest.submit(api, admin.getToken(), "with no process");
		assertFalse(read(seen).contains("with no process"));

		// the shipped package installs again: entered, assigned, resolved, concluded
		AdminJobsTest.dispatch(new WsUpdate(), AdminJobsTest.params(admin, "install_package", null, "PACKAGE_NAME", "change"));
		follow(admin, AdminJobsTest.submit(api, admin.getToken(), "under the shipped process"), "assigned", "resolved", "concluded");
		assertEquals("change/START_HERE2entered.html", PTUtility.getSystemData().getTemplateFile("START_HERE2entered", admin.getRole()));

		// AdminUtilsAjax.deleteProcessFile: a name outside the process folder is refused at once, a process file meets the licence check
		String alice = new CcmApi().activateUser("alice", AdminJobsTest.DB, null, "Admin");
		assertFalse(AdminUtilsAjax.deleteProcessFile(alice, "../wsconfig/pt.cfg"));
		try {
			AdminUtilsAjax.deleteProcessFile(alice, "edited.xml");
			fail("the licence check let a process file be deleted");
		} catch (AjaxException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(PTUtility.getSystemData().getResourceString("licenseNotFound")));
		}
		assertTrue(new File(webInf, "cr_process/edited.xml").exists());
	}

	/** Moves the CR through the states under the installed process, each a transition it offers. */
	private static void follow(UserInfo admin, String crid, String... states) throws Exception {
		for (String state : states) {
			ServiceLocator.transitionService().transition(admin, crid, state, new FormData(), ServiceLocator.processService().getProcess());
			assertEquals(state, new ChangeApi(new PTError()).ccmGetCRAttributeValue(admin.getToken(), crid, "crstatus"));
		}
	}

	/**
	 * PTweb's admin_form merges two processes of the process folder into a new one (CrProcessMerger) and opens
	 * it in the editor: the new process has the states of both and the merge report; a merge onto a process
	 * that exists is refused.
	 */
	@Test
	public void twoProcessesMergeIntoANewOne() throws Exception {
		UserInfo admin = AdminJobsTest.admin();
		String change = read(new File(webInf, "cr_process/change.xml"));
		String verified = "<STATE><NAME>verified</NAME><LABEL>Verified</LABEL><DESCRIPTION>Verified</DESCRIPTION><ASSOCIATE_TASK>true</ASSOCIATE_TASK>"
				+ "<DISASSOCIATE_TASK>true</DISASSOCIATE_TASK><META_STATE>OPEN</META_STATE><PT_DATE_ATTR/><PT_USER_ATTR/></STATE>\n  ";
		write(new File(webInf, "cr_process/other.xml"), change.replace("<STATE><NAME>resolved</NAME>", verified + "<STATE><NAME>resolved</NAME>"));
		Method adminForm = PTweb.class.getDeclaredMethod("AdminForm", RequestParameters.class, PTError.class);
		adminForm.setAccessible(true);
		RequestParameters merge = AdminJobsTest.params(admin, "admin_form", "LifecycleAdmin", "CR_PROCESS_XML", "merged.xml",
				"CR_MERGE_XML1", "change.xml", "CR_MERGE_XML2", "other.xml");

		PTError error = new PTError();
		String editor = (String) adminForm.invoke(new PTweb(), merge, error);
		assertFalse(error.getMessage(), error.isFatalError());
		assertTrue(editor, editor.contains("var CR_PROCESS_XML = \"merged.xml\";"));
		String merged = read(new File(webInf, "cr_process/merged.xml"));
		assertTrue(merged, merged.contains("<NAME>verified</NAME>") && merged.contains("<NAME>entered</NAME>") && merged.contains("<MERGE_LOG>"));

		error = new PTError();
		assertNull(adminForm.invoke(new PTweb(), merge, error));
		assertEquals(PTUtility.getSystemData().getResourceString("java0362", PTUtility.getCRProcessDir() + "merged.xml"), error.getMessage());
	}
}
