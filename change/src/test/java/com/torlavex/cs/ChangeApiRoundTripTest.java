package com.torlavex.cs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torlavex.cm.jrfc.router.CcmRouterFactory;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.utils.RfcAttrList;
import com.torlavex.cs.bulk.BulkModifySummary;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.session.CmSessionTable;
import com.torlavex.cs.session.EsdSessionStarter;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

/**
 * Starts the CM engine stand-in on loopback, opens the session pool the way Bootstrap does
 * (Bootstrap.startup: CmSessionTable, its DatabaseSessionPoolImpl, CmSession.startBackend,
 * EsdSessionStarter) from a copy of the web app's WEB-INF, and takes one change request through ChangeApi: create, read, modify,
 * transition and query.
 */
public class ChangeApiRoundTripTest {

	private static final String DB = "/ccmdb/change";

	/** Once for the class: Bootstrap's threads do not start again in the same JVM after shutdown. */
	@BeforeClass
	public static void start() throws Exception {
		ChangeServerFixture.copyWebInf("change-roundtrip");
		ChangeServerFixture.start();
	}

	@AfterClass
	public static void stop() throws IOException {
		ChangeServerFixture.stop();
	}

	@Test
	public void sessionStartAndChangeRequestRoundTrip() throws Exception {
		assertEquals(1, PTUtility.getSessionTable().getSessionPool().getSize());

		CcmApi ccm = new CcmApi();
		String token = ccm.activateDatabaseAdmin(DB);
		UserInfo admin = ccm.GetActiveUserInfo(token);
		PTError error = new PTError();
		ChangeApi api = new ChangeApi(error);

		// create
		FormData submit = new FormData();
		submit.addAttribute(new FormAttribute("crstatus", "entered", true));
		submit.addAttribute(new FormAttribute("problem_synopsis", "Round trip", true));
		submit.addAttribute(new FormAttribute("severity", "Major", true));
		String crid = api.ccmSubmitProblem(token, submit);
		assertNotNull(error.getMessage(), crid);
		assertTrue(crid, crid.matches("[0-9]+"));

		// read
		FormData show = new FormData();
		show.addAttribute(new FormAttribute("problem_number", crid, true));
		show.addAttribute(new FormAttribute("problem_synopsis", "", true));
		show.addAttribute(new FormAttribute("severity", "", true));
		show.addAttribute(new FormAttribute("crstatus", "", true));
		assertTrue(error.getMessage(), api.ccmProblemShow(token, show, true));
		assertEquals("Round trip", show.getAttribute("problem_synopsis").getValue());
		assertEquals("Major", show.getAttribute("severity").getValue());
		assertEquals("entered", show.getAttribute("crstatus").getValue());

		// modify
		FormData modify = new FormData();
		modify.addAttribute(new FormAttribute("problem_number", crid, true));
		modify.addAttribute(new FormAttribute("severity", "Minor", true));
		BulkModifySummary summary = api.ccmModifyProblem(token, modify);
		assertTrue(summary.toString(), summary.getFailed().isEmpty());
		assertEquals(Collections.singletonMap(crid, Collections.emptyList()), summary.getModifed());

		// transition
		api.updateCrstatus(admin, crid, stateChange("assigned"), false);

		FormData again = new FormData();
		again.addAttribute(new FormAttribute("problem_number", crid, true));
		again.addAttribute(new FormAttribute("severity", "", true));
		again.addAttribute(new FormAttribute("crstatus", "", true));
		assertTrue(error.getMessage(), api.ccmProblemShow(token, again, true));
		assertEquals("Minor", again.getAttribute("severity").getValue());
		assertEquals("assigned", again.getAttribute("crstatus").getValue());

		// query
		LongRequest request = RequestTracker.instance().beginRequest(admin, "round trip");
		JApiCSQuery found = api.ccmCRCVQuery(request, DB, "problem_synopsis='Round trip' and crstatus='assigned'",
				"%problem_number", "");
		assertNotNull(error.getMessage(), found);
		assertEquals(1, found.ret_num_found.getValue());
		assertEquals(Arrays.asList(crid), Arrays.asList(found.ret_str.getValue()));
		assertEquals(1, found.ret_cvs.getValue().length);

		// on through the shipped process's lifecycle, as the REST modify does; a state it does not know is refused
		CrProcess process = ServiceLocator.processService().getProcess();
		ServiceLocator.transitionService().transition(admin, crid, "resolved", new FormData(), process);
		assertEquals("resolved", api.ccmGetCRAttributeValue(token, crid, "crstatus"));
		try {
			ServiceLocator.transitionService().transition(admin, crid, "closed", new FormData(), process);
			fail("a transition to a state the process does not know");
		} catch (ChangeRuntimeException e) {
			assertEquals(PTUtility.getStringProvider().getResourceString("unknownTransitionFromXToY", "resolved", "closed"), e.getMessage());
		}
		assertEquals("resolved", api.ccmGetCRAttributeValue(token, crid, "crstatus"));
	}

	/**
	 * The jobs the servlets run beside the CR itself: a task made for a CR, read back through the
	 * CR and modified, and one made alone, associated and removed; two CRs related, the relation
	 * read from both sides and removed; a file attached to a CR, listed and downloaded again.
	 */
	@Test
	public void taskRelationAndAttachmentJobs() throws Exception {
		CcmApi ccm = new CcmApi();
		String token = ccm.activateDatabaseAdmin(DB);
		UserInfo admin = ccm.GetActiveUserInfo(token);
		PTError error = new PTError();
		ChangeApi api = new ChangeApi(error);
		String cr1 = submit(api, token, "First of two");
		String cr2 = submit(api, token, "Second of two");

		// task: PTaction's "new task for this CR", then the CR's task list, then a modify
		FormData newTask = new FormData();
		newTask.addAttribute(new FormAttribute("task_synopsis", "Fix it", true));
		newTask.addAttribute(new FormAttribute("resolver", "jsmith", true));
		String taskId = ServiceLocator.taskService().addNewTask(admin, cr1, newTask);
		assertTrue(taskId, taskId.matches("[0-9]+"));
		FormData tasks = ServiceLocator.taskService().getAssociatedTasks(admin, cr1,
				Arrays.asList("task_number", "task_synopsis", "resolver"), new PTError());
		assertEquals(1, tasks.size());
		FormItem task = Collections.list(tasks.<FormItem>enumValues()).get(0);
		assertEquals(taskId, task.getAttribute("task_number").getValue());
		assertEquals("Fix it", task.getAttribute("task_synopsis").getValue());
		assertEquals("jsmith", task.getAttribute("resolver").getValue());
		FormData modifyTask = new FormData();
		modifyTask.addAttribute(new FormAttribute("task_number", taskId, true));
		modifyTask.addAttribute(new FormAttribute("task_synopsis", "Fixed it", true));
		api.ccmModifyTask(token, modifyTask);
		assertTrue(error.getMessage(), !error.isFatalError());
		assertEquals("Fixed it", api.ccmGetTaskAttributeValue(token, taskId, "task_synopsis"));

		// a task made on its own, then associated with a CR and taken off it again
		FormData other = new FormData();
		other.addAttribute(new FormAttribute("task_synopsis", "Second task", true));
		String otherId = ServiceLocator.taskService().newTask(admin, other).taskId();
		ServiceLocator.taskService().addTask(admin, cr2, otherId);
		FormData tasks2 = ServiceLocator.taskService().getAssociatedTasks(admin, cr2,
				Arrays.asList("task_number", "task_synopsis"), new PTError());
		assertEquals(1, tasks2.size());
		assertEquals("Second task", Collections.list(tasks2.<FormItem>enumValues()).get(0).getAttribute("task_synopsis").getValue());
		ServiceLocator.taskService().removeTask(admin, cr2, otherId);
		assertEquals(0, ServiceLocator.taskService().getAssociatedTasks(admin, cr2,
				Arrays.asList("task_number"), new PTError()).size());

		// relation: CsAPI's relate, then the lookups from either CR, then unrelate
		RelationApi relations = new RelationApi(error);
		assertNotNull(error.getMessage(), relations.ccmCreateProblemProblemRelation(token, "related_cr", cr1, cr2, false, false));
		assertEquals(Arrays.asList(cr2), related(relations, token, admin, "related_cr", cr1));
		assertEquals(Arrays.asList(cr1), related(relations, token, admin, "has_related_cr", cr2));
		assertEquals(Collections.emptyList(), related(relations, token, admin, "related_cr", cr2));
		assertNotNull(error.getMessage(), relations.ccmDeleteProblemProblemRelation(token, "related_cr", cr1, cr2));
		assertTrue(error.getMessage(), !error.isFatalError());
		assertEquals(Collections.emptyList(), related(relations, token, admin, "related_cr", cr1));
		assertEquals(Collections.emptyList(), related(relations, token, admin, "has_related_cr", cr2));

		// attachment: the upload lands in the temp directory, AttachmentService stores it on the CR
		byte[] content = "attached text\n".getBytes(StandardCharsets.UTF_8);
		File upload = new File(PTUtility.getTempDir(), "upload.txt");
		Files.write(upload.toPath(), content);
		AttachmentService attachments = ServiceLocator.attachmentService();
		attachments.attachFile(admin, upload, "notes.txt", cr2, "the notes");
		List<Attachment> listed = attachments.listAttachments(admin, cr2);
		assertEquals(1, listed.size());
		assertEquals("notes.txt", listed.get(0).getName());
		assertEquals("the notes", listed.get(0).getDescription());
		CachedDownload download = attachments.cacheAttachment(admin, Integer.parseInt(listed.get(0).getId()), "attachment");
		assertEquals("notes.txt", download.getDisplayName());
		assertArrayEquals(content, Files.readAllBytes(download.getTempFile().toPath()));
	}

	private static String submit(ChangeApi api, String token, String synopsis) {
		FormData submit = new FormData();
		submit.addAttribute(new FormAttribute("crstatus", "entered", true));
		submit.addAttribute(new FormAttribute("problem_synopsis", synopsis, true));
		String crid = api.ccmSubmitProblem(token, submit);
		assertNotNull(api.getPtError().getMessage(), crid);
		return crid;
	}

	/** The problem numbers of the CRs related to the given one under the relation, as the CR page lists them. */
	private static List<String> related(RelationApi relations, String token, UserInfo user, String relation, String crid) {
		FormData found = new FormData();
		found.addAttribute(new FormAttribute("problem_number"));
		found.addAttribute(new FormAttribute("problem_synopsis"));
		assertTrue(relations.lookupProblemToProblemRelationship(token, user, found, relation, crid, 0));
		List<String> ids = new ArrayList<String>();
		for (FormItem item : Collections.list(found.<FormItem>enumValues()))
			ids.add(item.getAttribute("problem_number").getValue());
		return ids;
	}

	/** The daemon refuses a session on a database it does not serve, and the starter reports it. */
	@Test
	public void sessionStartOnUnknownDatabaseIsRefused() throws Exception {
		RfcAttrList esd = CcmRouterFactory.getCcmRouter(new File(PTUtility.getCcmHome()))
				.queryAll(Collections.singletonMap(new Acc_String("process"), new Acc_String("esd")))[0];
		int port = Integer.parseInt(esd.get(new Acc_String("esdport")).toString());
		try {
			ServiceLocator.esdStarter().startBackendSession("localhost", port, "/ccmdb/none");
			fail("a session started on an unknown database");
		} catch (SessionException e) {
			assertEquals(PTUtility.getStringProvider().getResourceString("sessionFailedEsd"), e.getMessage());
		}
	}

	private static FormData stateChange(String state) {
		FormData data = new FormData();
		data.addAttribute(new FormAttribute("crstatus", state, true));
		return data;
	}
}
