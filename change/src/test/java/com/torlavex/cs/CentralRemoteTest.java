package com.torlavex.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.cs.audit.AuditConstants;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.audit.AuditServerDetails;
import com.torlavex.cs.actions.CRsSyncAction;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.caching.CmPrivilegeCache;
import com.torlavex.cs.dbaccess.DatabaseAccess;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.report.QueryException;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.config.ServerUtils;
import com.caucho.hessian.client.HessianConnectionException;
import com.torlavex.cm.jrfc.RFC_Address;
import com.torlavex.cm.jrfc.RFC_ConnectionCallback;
import com.torlavex.cm.jrfc.objreg.CcmObjectListener;
import com.torlavex.cm.jrfc.objreg.CcmObjectRegistrar;
import com.torlavex.cm.jrfc.objreg.JEvent;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cs.integration.CmIntegration;
import com.torlavex.cs.internal.services.CentralServerException;
import com.torlavex.cs.internal.services.RemoteServerException;
import com.torlavex.cs.internal.services.RemoteServerPinger;
import com.torlavex.cs.internal.services.RemoteServerService;
import com.torlavex.cs.migrate.MigrateProgress;
import com.torlavex.cs.internal.services.ServiceUtils;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.internal.services.types.QueryResultBean;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.sync.CRsSyncBean;
import com.torlavex.cs.sync.DatabaseSyncStatus;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.sync.consume.StaleDetector;
import com.torlavex.cs.servlet.AdminJobsTest;
import com.torlavex.cs.servlet.PTAdminAction;
import com.torlavex.cs.servlet.ServletBase;
import com.torlavex.cs.util.date.DateUtils;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ChallengeResponseStrings;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.standin.directory.DirectoryServer;
import com.torlavex.standin.engine.EngineServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Two instances of the app on loopback, each with its own engine and directory stand-ins: a central
 * server in this JVM (server_type.dat "central", a central CR database in pt.cfg, cluster_info.dat)
 * and a remote server in a JVM of its own (server_type.dat "remote"), since the app keeps its services
 * in statics. The central server stamps its cluster info on its central CR database at its first session.
 * The engines and directories of both run here, so the test reads the remote's engine.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CentralRemoteTest {
	private static final String DB = "/ccmdb/change";
	/** The remote's database, under a path and alias of its own */
	private static final String REMOTE_DB = "/ccmdb/remote";
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static EngineServer centralEngine, remoteEngine;
	private static InMemoryDirectoryServer centralDirectory, remoteDirectory;
	private static Server central;
	private static Process remote;
	private static String centralUrl, remoteUrl;

	@BeforeClass
	public static void startBothServers() throws Exception {
		// task 2 of each, the remote's received by DCM now
		centralEngine = engine("central_ccm_home", DB, "C", "task status=task_assigned|task_synopsis=Received task\n");
		String remoteCrs = "task status=task_assigned|task_synopsis=Received task|dcm_receive_time=" + System.currentTimeMillis() / 1000 + "\n";
		for (int i = 2; i <= 25; i++)
			remoteCrs += "cr crstatus=entered|problem_synopsis=Remote CR " + i + "|owner=jsmith|submitter=jsmith|severity=Minor\n";
		// a release (cvid 1027) with a purpose and a baseline, and an object
		remoteEngine = engine("remote_ccm_home", REMOTE_DB, "R", remoteCrs + "releasedef name=2.0\nprocess_rule name=Integration|release=1027\n"
				+ "baseline name=20260101|release=2.0\ncsrc name=main.c|version=1|instance=1|owner=jsmith\n");
		centralDirectory = DirectoryServer.start(0);
		remoteDirectory = DirectoryServer.start(0);

		final File remoteApp = webapp("remote", remoteDirectory, "remote", REMOTE_DB);
		final int remotePort = freePort();
		remoteUrl = "http://127.0.0.1:" + remotePort + "/change";
		final ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				CentralRemoteTest.class.getName(), remoteApp.getPath(), new File(tmp.getRoot(), "remote_ccm_home").getPath(),
				String.valueOf(remotePort));
		pb.redirectErrorStream(true);
		pb.redirectOutput(tmp.newFile("remote.log"));
		remote = pb.start();

		final File centralApp = webapp("central", centralDirectory, "central", DB);
		final Path ptCfg = centralApp.toPath().resolve("WEB-INF/wsconfig/pt.cfg");
		Files.write(ptCfg, (new String(Files.readAllBytes(ptCfg), StandardCharsets.UTF_8)
				+ "[CCM_SYSTEM][CENTRAL_CR_DATABASE]" + DB + "[/CENTRAL_CR_DATABASE][/CCM_SYSTEM]\n").getBytes(StandardCharsets.UTF_8));
		final int centralPort = freePort();
		centralUrl = "http://127.0.0.1:" + centralPort + "/change";
		central = jetty(centralApp, new File(tmp.getRoot(), "central_ccm_home"), centralPort);
		((WebAppContext) central.getHandler()).addServlet(RemoteServersPage.class, "/listing");
		awaitStarted(new File(tmp.getRoot(), "remote.log"));
	}

	@AfterClass
	public static void stopBothServers() throws Exception {
		try {
			if (remote != null) {
				remote.destroy();
				remote.waitFor();
			}
			if (central != null)
				central.stop();
		} finally {
			centralDirectory.shutDown(true);
			remoteDirectory.shutDown(true);
			centralEngine.stop();
			remoteEngine.stop();
		}
	}

	/**
	 * The remote server's JVM: args are its web app, its engine's ccm_home and its port. Then it reads
	 * what the test asks of the remote app, one line each, and prints the answer on a line "ANSWER n: ...".
	 */
	public static void main(String[] args) throws Exception {
		jetty(new File(args[0]), new File(args[1]), Integer.parseInt(args[2]));
		System.out.println("REMOTE SERVER STARTED");
		System.out.flush();
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (int n = 0;; n++) {
			final String[] line = in.readLine().split(" ");
			String answer;
			try {
				if (line[0].equals("snapshot")) {
					// behind the licence check, with a database admin's token
					final UserInfo admin = new CcmApi().GetActiveUserInfo(new CcmApi().activateDatabaseAdmin(REMOTE_DB));
					final Snapshot ghost = ServiceLocator.accentApi().loadImmediateSnapshot(admin, line[1], Arrays.asList("problem_synopsis"));
					answer = ghost.getCreatedIn() + " " + ghost.getCrstatus();
					for (Snapshot.AsciiAttribute a : ghost.getCustomAttributes())
						answer += " " + a.getName() + "=" + a.getAsciiValue();
				} else if (line[0].equals("cmIntegration")) {
					answer = CmIntegration.instance().status().isEnabled() + " " + CmIntegration.instance().status().getRole();
				} else if (line[0].equals("adminToken")) {
					answer = new CcmApi().activateUser("admin", REMOTE_DB, null, "Admin");
				} else if (line[0].equals("registrar")) {
					answer = ServiceLocator.accentApi().getObjectRegistrarAddress(REMOTE_DB);
				} else if (line[0].equals("beginRequest")) {
					answer = RequestTracker.instance().beginRequest(new CcmApi().GetActiveUserInfo(new CcmApi().activateDatabaseAdmin(REMOTE_DB)),
							"queryForTasks", line[1]).getId();
				} else if (line[0].equals("activeRequest")) {
					answer = String.valueOf(RequestTracker.instance().getActiveRequest(line[1]) != null);
				} else if (line[0].equals("updateCentral")) {
					ServiceUtils.updateCentralServer(new CcmApi());
					answer = "updated";
				} else if (line[0].equals("detectStale")) {
					wakeStaleDetector();
					answer = "woken";
				} else if (line[0].equals("activeToken")) {
					answer = String.valueOf(PTUtility.getSessionTable().getUserTable().getActiveUserInfo(line[1]) != null);
				} else if (line[0].equals("centralServerName")) {
					answer = PTUtility.getSystemData().getClusterInfo().getCentralServerName();
				} else
					answer = "unknown question " + line[0];
			} catch (Exception e) {
				e.printStackTrace(System.out);
				answer = e.toString();
			}
			System.out.println("ANSWER " + n + ": " + answer);
			System.out.flush();
		}
	}

	private static int asked;

	/** Wakes this server's stale detector, which Bootstrap keeps. */
	private static void wakeStaleDetector() throws Exception {
		final Field detector = Bootstrap.class.getDeclaredField("staleDetector");
		detector.setAccessible(true);
		((StaleDetector) detector.get(null)).detectNow();
	}

	/** Asks the remote app's JVM and waits for its answer. */
	private static String askRemote(String question) throws Exception {
		final int n = asked++;
		remote.getOutputStream().write((question + "\n").getBytes(StandardCharsets.UTF_8));
		remote.getOutputStream().flush();
		final String prefix = "ANSWER " + n + ": ";
		for (int i = 0; i < 300; i++) {
			for (String line : FileUtils.readLines(new File(tmp.getRoot(), "remote.log"), "UTF-8"))
				if (line.startsWith(prefix))
					return line.substring(prefix.length());
			Thread.sleep(100);
		}
		throw new IllegalStateException("the remote server did not answer " + question);
	}

	/** Asks until the remote's answer contains what is expected, or 20 s have passed. */
	private static String awaitRemote(String question, String expected) throws Exception {
		String answer = askRemote(question);
		for (int i = 0; i < 40 && !answer.contains(expected); i++) {
			Thread.sleep(500);
			answer = askRemote(question);
		}
		return answer;
	}

	/**
	 * Registration, as ServerRegistrarAjax.registerRemoteFromCentralServer does it behind the check of
	 * the central licences (which the licence stand-in refuses, by rule): the remote server describes
	 * itself, takes the central server's cluster info, and the central server keeps it; then it is
	 * pinged and listed.
	 */
	@Test
	public void a_remoteRegisteredPingedAndListed() throws Exception {
		// before it is registered, the remote answers only the calls made for registration (550)
		try {
			ServiceLocator.remoteServerFactory().connectTo(remoteUrl).getRemoteServer("guid");
			fail("a remote without a central server answered");
		} catch (HessianConnectionException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("550"));
		}
		register();
		assertEquals(Arrays.asList(remoteUrl), names(ServiceLocator.remoteServers().getRemoteServers()));
		final Map ping = ServiceLocator.pinger().pingRemoteServer(ServiceLocator.remoteServers().getRemoteServer(remoteUrl));
		assertEquals(ErrorConstants.ErrorStatus.AVAILABLE, ping.get(RemoteServerPinger.ResponseKeys.STATUS));
		// the remote's admin page asks through DWR whether the central server has it (a remote checks out no licences)
		final String remoteAdmin = askRemote("adminToken");
		final String reply = dwr(remoteUrl, "ServerRegistrarAjax", "isRemoteServerRegistered", remoteAdmin);
		assertTrue(reply, reply.contains("dwr.engine._remoteHandleCallback('0','0',true);"));
		// and its page (CentralServerAction.executeRemoteServerAction) shows its central server
		final String remotePage = RunningApp.body(get(remoteUrl + "/centralServerAction.do?method=executeRemoteServerAction"
				+ "&formName=adminRemoteServer&token=" + URLEncoder.encode(remoteAdmin, "UTF-8")));
		assertTrue(remotePage, remotePage.contains("<tr><td>centralServerUrl</td><td>" + centralUrl + "/</td></tr>")
				&& remotePage.contains("<tr><td>isRegistered</td><td>true</td></tr>"));
		// the remote servers page, as CentralServerAction forwards to it behind the licence check
		final String page = RunningApp.body(get(centralUrl + "/listing"));
		assertTrue(page, page.contains("<td>" + remoteUrl + "</td><td>\n<span class=\"database\">remote</span>"));
	}

	/** What CentralServerAction.executeCentralServerAction sets once the token has passed the licence check, then its page. */
	public static class RemoteServersPage extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			req.setAttribute("remoteServerList", ServiceLocator.remoteServers().getRemoteServers());
			req.getRequestDispatcher("/WEB-INF/wsconfig/templates/pt/forms/admin_framework/admin_add_remote_servers.jsp").forward(req, resp);
		}
	}

	/**
	 * The admin's "save and resync" (PTAdminActions.saveAndResync): the synopsis becomes a ghost CR
	 * attribute and every CR is synced, so the remote's engine holds CR 1 as a ghost CR; then a CR
	 * changed on the central server reaches it through a snapshot.
	 */
	@Test
	public void b_changedCrReachesTheRemoteAsAGhostCr() throws Exception {
		register();
		ServiceLocator.syncService().setExtraAttributes(Arrays.asList("problem_synopsis"));
		ServiceLocator.syncService().syncAll();
		String ghost = awaitRemote("snapshot C#1", "problem_synopsis=");
		assertEquals("probtrac entered problem_synopsis=Sample change request", ghost);

		modify(true, "C#1", "problem_synopsis", "Changed on the central server");
		ghost = awaitRemote("snapshot C#1", "Changed on the central server");
		assertEquals("probtrac entered problem_synopsis=Changed on the central server", ghost);
	}

	/**
	 * The sync state page (CRsSyncAction.loadStatus behind the licence check) shows the remote's database,
	 * up to date once its ghost CRs have their snapshots.
	 */
	@Test
	public void bb_syncStatePageShowsTheRemoteDatabase() throws Exception {
		register();
		((WebAppContext) central.getHandler()).addServlet(CrsSyncPage.class, "/crsSync");
		String page = RunningApp.body(get(centralUrl + "/crsSync"));
		for (int i = 0; i < 40 && !page.contains("<tr class=\"SYNCED\"><td>remote</td><td>0</td><td>"); i++) {
			Thread.sleep(500);
			page = RunningApp.body(get(centralUrl + "/crsSync"));
		}
		assertTrue(page, page.contains("<tr class=\"SYNCED\"><td>remote</td><td>0</td><td>"));
	}

	/** What CRsSyncAction.loadStatus sets once the token has passed the licence check, then its page. */
	public static class CrsSyncPage extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			final List<CRsSyncBean> beans = new ArrayList<CRsSyncBean>();
			try {
				final Method status = CRsSyncAction.class.getDeclaredMethod("getStatus", DatabaseSyncStatus.class);
				status.setAccessible(true);
				for (DatabaseSyncStatus s : ServiceLocator.syncService().reportStatus()) {
					final CRsSyncBean bean = new CRsSyncBean(s.getDatabaseLabel(), s.getRemainingUpdates(), s.getLastUpToDateTime() < 0 ? null
							: DateUtils.formatDate(new Date(s.getLastUpToDateTime()), "yyyy/MM/dd HH:mm:ss"));
					bean.setSyncStatus((CRsSyncBean.SyncStatus) status.invoke(null, s));
					beans.add(bean);
				}
			} catch (ReflectiveOperationException e) {
				throw new ServletException(e);
			}
			req.setAttribute("crSyncBeans", beans);
			req.getRequestDispatcher("/WEB-INF/wsconfig/templates/pt/forms/admin_framework/admin_crs_sync.jsp").forward(req, resp);
		}
	}

	/**
	 * Bulletins posted on the central server are pushed to the remote, whose listeners take them on: the
	 * central server's new name (as ServerUtils posts it) into its cluster info, and the CM integration
	 * that CmIntegration.enable broadcasts.
	 */
	@Test
	public void c_bulletinPostedOnTheCentralReachesTheRemote() throws Exception {
		register();
		ServerUtils.updateCentralServerNameInCentralServer("Central renamed", false);
		assertEquals("Central renamed", awaitRemote("centralServerName", "Central renamed"));
		// CM integration enabled on the central server is broadcast to the remote, which takes it on
		CmIntegration.instance().enable("developer");
		assertEquals("true developer", awaitRemote("cmIntegration", "developer"));
		// once switched off, the bulletin of a server that never had a role (switched off, no role) is taken on
		CmIntegration.instance().disable();
		final Map<String, Object> off = new HashMap<String, Object>();
		off.put("cm_integration.enabled", false);
		off.put("cm_integration.role", null);
		CmIntegration.instance().readBulletins(off);
		assertEquals("false null", awaitRemote("cmIntegration", "false null"));
	}

	/**
	 * An OR event of a CR change on the central server reaches the object registrar of its engine, and
	 * through the remote's dispatchOrEvents that of the remote's engine: a listener of each registrar
	 * is told the change.
	 */
	@Test
	public void d_orEventOfACrChangeReachesTheRegistrars() throws Exception {
		register();
		final List<String> central = listenTo(ServiceLocator.accentApi().getObjectRegistrarAddress(DB));
		final List<String> remote = listenTo(askRemote("registrar"));
		modify(true, "C#1", "severity", "Major");
		final String token = new CcmApi().activateDatabaseAdmin(DB);
		final PTError error = new PTError();
		// a central CR's cvid goes out negated (CentralOrEvents); 3 is a change event
		final String event = "event 3 on -" + new ChangeApi(error).ccmGetCRAttributeValue(token, "C#1", "cvid") + ": severity";
		for (int i = 0; i < 100 && !(central.contains(event) && remote.contains(event)); i++)
			Thread.sleep(100);
		assertTrue(central.toString(), central.contains(event));
		assertEquals(central, remote);
	}

	/** The events an engine's object registrar passes on, as a listener connected to it is told them. */
	private static List<String> listenTo(String registrarAddress) throws Exception {
		final List<String> told = new CopyOnWriteArrayList<String>();
		new CcmObjectRegistrar(new RFC_Address(registrarAddress), new Acc_String(""), new CcmObjectListener() {
			public void reportObjectEvents(JEvent[] events) {
				for (JEvent e : events)
					told.add(e.toString());
			}
		}, new RFC_ConnectionCallback() {
			public void reportConnectionFailure(RFC_Address address, Exception e) {
			}
		});
		return told;
	}

	/**
	 * The remote's database (its 25 CRs) migrates into the central CR database, as
	 * MigrateServiceAjax.migrateFrom and cancel run behind the licence check: the remote exports its
	 * CRs in blocks, the central server fetches each package through the remote's /move_temp_file.do
	 * and imports it, and reports the progress; a cancelled migrate stops between blocks and resumes
	 * where it stopped.
	 */
	@Test
	public void e_remoteDatabaseMigratesIntoTheCentralCrDatabase() throws Exception {
		register();
		final CcmApi ccm = new CcmApi();
		final String token = ccm.activateDatabaseAdmin(DB);
		final UserInfo admin = ccm.GetActiveUserInfo(token);
		MigrateProgress progress = ServiceLocator.migrateService().migrateFrom(admin, REMOTE_DB, null);
		assertEquals(25, progress.getTotalCrs());
		// asked again while it runs, it answers the progress and leaves the packages in the temp dir in place
		final File migratePackage = new File(PTUtility.getTempDir(), "cr_migrate_running");
		assertTrue(migratePackage.createNewFile());
		assertEquals(25, ServiceLocator.migrateService().migrateFrom(admin, REMOTE_DB, null).getTotalCrs());
		assertTrue(migratePackage.exists());
		ServiceLocator.migrateService().cancel(admin, REMOTE_DB);
		progress = awaitMigrate();
		assertTrue(progress.toString(), progress.isCanceled() && progress.getCompletedCrs() < 25);

		// its finishing mail goes to the SMTP server set, on the port JavaMail takes when none is set (25)
		try (ServerSocket smtp = new ServerSocket(25, 1, InetAddress.getLoopbackAddress())) {
			smtp.setSoTimeout(60000);
			PTUtility.getSystemData().setSMTPServer("127.0.0.1");
			PTUtility.getSystemData().setFromEmailAddr("change@127.0.0.1");
			ServiceLocator.migrateService().migrateFrom(admin, REMOTE_DB, "admin@127.0.0.1");
			String mail = DirectoryPagesTest.receiveMail(smtp);
			assertTrue(mail, mail.contains("RCPT TO:<admin@127.0.0.1>")
					&& mail.contains("Subject: " + PTUtility.getSystemData().getResourceString("migrateSuccessEmailSubject")));
		}
		progress = awaitMigrate();
		assertTrue(progress.toString(), !progress.isCanceled());
		assertEquals(progress.getTotalCrs(), progress.getCompletedCrs());
		// the remote's CRs, newest first, after the central's own
		final ChangeApi api = new ChangeApi(new PTError());
		assertEquals("Remote CR 25", api.ccmGetCRAttributeValue(token, "C#2", "problem_synopsis"));
		assertEquals("Sample change request", api.ccmGetCRAttributeValue(token, "C#26", "problem_synopsis"));
	}

	private static MigrateProgress awaitMigrate() throws Exception {
		MigrateProgress progress = ServiceLocator.migrateService().awaitProgress(REMOTE_DB, 200);
		for (int i = 0; i < 100 && !progress.isFinished(); i++)
			progress = ServiceLocator.migrateService().awaitProgress(REMOTE_DB, 200);
		return progress;
	}

	/**
	 * Each server refuses the calls meant for the other kind: the central server's RemoteService (501),
	 * the remote server's CentralService registering a remote (no central CR database there).
	 */
	@Test
	public void f_callsToAServerOfTheWrongKindAreRefused() throws Exception {
		try {
			ServiceLocator.remoteServerFactory().connectToUnregistered(centralUrl).pingRemoteServer("guid", 350);
			fail("a central server answered as a remote server");
		} catch (HessianConnectionException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("501"));
		}
		try {
			ServiceLocator.adHocCentralServerFactory().connectTo(remoteUrl).registerRemoteServer(new HashMap<String, Object>());
			fail("a remote server registered a remote server");
		} catch (CentralServerException e) {
			assertEquals(PTUtility.getSystemData().getResourceString("centralServerMustHaveCentralCrDb"), e.getMessage());
		}
	}

	/**
	 * The pages' entry points through DWR on the central server, tried with an admin's token up to the
	 * licence check: registering a remote, pinging it and migrating a database each answer the refusal
	 * of the licence stand-in.
	 */
	@Test
	public void g_entryPointsAnswerTheLicenceRefusal() throws Exception {
		final String token = new CcmApi().activateUser("admin", DB, null, "Admin");
		// an admin's refusal names the licence server and file after its text
		final String text = PTUtility.getSystemData().getResourceString("licenseNotFoundAdmin");
		final String refusal = "javaClassName:\"com.torlavex.cs.util.AjaxException\",localizedMessage:\"" + text.substring(0, text.indexOf(" {0}"));
		String reply = dwr(centralUrl, "ServerRegistrarAjax", "registerRemoteFromCentralServer", token, remoteUrl);
		assertTrue(reply, reply.contains(refusal));
		reply = dwr(centralUrl, "ServerRegistrarAjax", "pingRemoteServer", token, remoteUrl);
		assertTrue(reply, reply.contains(refusal));
		reply = dwr(centralUrl, "MigrateServiceAjax", "migrateFrom", token, REMOTE_DB, "");
		assertTrue(reply, reply.contains(refusal));
	}

	/**
	 * The admin pages of the central server (CentralServerAction's remote servers, CRsSyncAction's sync
	 * state and ghost CR attributes) meet the licence check with an admin's token and show its refusal.
	 */
	@Test
	public void g_pagesAnswerTheLicenceRefusal() throws Exception {
		final String token = new CcmApi().activateUser("admin", DB, null, "Admin");
		final String text = PTUtility.getSystemData().getResourceString("licenseNotFoundAdmin");
		for (String page : new String[] { "/centralServerAction.do?method=executeCentralServerAction&formName=adminAddRemoteServers",
				"/cRsSyncAction.do?method=loadStatus&formName=crsSyncStatus", "/cRsSyncAction.do?method=configureAttributes&formName=ghostCrAttributes" }) {
			final String reply = RunningApp.body(get(centralUrl + page + "&token=" + URLEncoder.encode(token, "UTF-8")));
			assertTrue(reply, reply.contains(text.substring(0, text.indexOf(" {0}"))));
		}
	}

	/**
	 * The remote's migrate link (migrateRedirect.do) sends the admin to the central server's migrate.do,
	 * whose page offers the databases to migrate and calls MigrateServiceAjax with the token.
	 */
	@Test
	public void h_migratePageReachedFromTheRemote() throws Exception {
		register();
		final String token = new CcmApi().activateUser("admin", DB, null, "Admin");
		final HttpURLConnection redirect = get(remoteUrl + "/migrateRedirect.do?migrate_databases="
				+ URLEncoder.encode("[\"" + REMOTE_DB + "\"]", "UTF-8") + "&migrate_database=" + URLEncoder.encode(REMOTE_DB, "UTF-8")
				+ "&token=" + URLEncoder.encode(token, "UTF-8"));
		assertEquals(302, redirect.getResponseCode());
		final String location = redirect.getHeaderField("Location");
		assertTrue(location, location.startsWith(centralUrl + "/migrate.do?"));
		final String page = RunningApp.body(get(location));
		assertTrue(page, page.contains("<option selected>" + REMOTE_DB + "</option>"));
		assertTrue(page, page.contains("var token = \"" + token + "\";") && page.contains("/dwr/interface/MigrateServiceAjax.js"));
	}

	private static HttpURLConnection get(String url) throws Exception {
		final HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setInstanceFollowRedirects(false);
		return con;
	}

	/** A DWR 2 plain call to the server at base in the text batch format the pages' engine.js sends (null as null:null). */
	private static String dwr(String base, String script, String method, String... params) throws Exception {
		final StringBuilder batch = new StringBuilder("callCount=1\npage=/change/\nhttpSessionId=\nscriptSessionId=0\n"
				+ "c0-scriptName=" + script + "\nc0-methodName=" + method + "\nc0-id=0\n");
		for (int i = 0; i < params.length; i++)
			batch.append("c0-param").append(i).append(params[i] == null ? "=null:null" : "=string:" + URLEncoder.encode(params[i], "UTF-8"))
					.append('\n');
		batch.append("batchId=0\n");
		final HttpURLConnection con = (HttpURLConnection) new URL(base + "/dwr/call/plaincall/" + script + "." + method + ".dwr")
				.openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/plain");
		try (OutputStream out = con.getOutputStream()) {
			out.write(batch.toString().getBytes(StandardCharsets.UTF_8));
		}
		return RunningApp.body(con);
	}

	/**
	 * What the central server asks of its registered remote with the remote admin's task token (as the
	 * central server's queries and status pages do): its databases, its load, and a query of its CRs.
	 */
	@Test
	public void i_centralAsksTheRemote() throws Exception {
		register();
		final RemoteServerService remote = ServiceLocator.remoteServerFactory().connectTo(remoteUrl);
		final String token = ServiceLocator.taskTokens().getAdminTaskToken(remoteUrl);
		assertEquals(REMOTE_DB, remote.getDatabaseList(PTUtility.getSystemData().getClusterInfo().getClusterGuid()).get(0).getName());
		assertEquals(ServiceLocator.remoteServers().getRemoteServer(remoteUrl).getName(), remote.getServerSystemInfo(token).getServerName());
		assertEquals(1, remote.queryForCvids(token, "problem_synopsis='Remote CR 7'").size());
	}

	/**
	 * The central server keeps each remote database's list boxes as the remote answers them: the users a
	 * transition can go to in the remote's database (as its periodic thread asks).
	 */
	@Test
	public void j_remoteDatabaseListboxKeptOnTheCentral() throws Exception {
		register();
		ServiceUtils.updateRemoteDatabasesListboxCache(true);
		assertTrue(PTUtility.getSystemData().GetPTDataStruct().GetListBoxEntry("TRANSITION_USER").GetDBValues(REMOTE_DB).contains("jsmith"));
	}

	/**
	 * A CR of the central server changed without a sync event, as one received from elsewhere, leaves its
	 * ghost CR stale: the stale detector, woken, finds it by its receive time and syncs it; and the CR a
	 * received task is associated with is synced by the task (SyncService.syncStaleTasks, which the stale
	 * detectors call, the remotes' through CentralServerService).
	 */
	@Test
	public void k_staleGhostCrsSynced() throws Exception {
		register();
		modify(false, "C#1", "problem_synopsis", "Received from elsewhere", "dcm_receive_time", String.valueOf(System.currentTimeMillis() / 1000));
		wakeStaleDetector();
		assertEquals("probtrac entered problem_synopsis=Received from elsewhere", awaitRemote("snapshot C#1", "Received from elsewhere"));

		new RelationApi(new PTError()).relateCrToTaskNoAclsNoTriggers(new CcmApi().activateDatabaseAdmin(DB), "associated_task", "C#1", "1", false);
		modify(false, "C#1", "problem_synopsis", "Of a received task");
		ServiceLocator.syncService().syncStaleTasks(Arrays.asList("1"));
		assertEquals("probtrac entered problem_synopsis=Of a received task", awaitRemote("snapshot C#1", "Of a received task"));
	}

	/**
	 * A task the remote's database received (DCM) whose CR is on the central server: the remote's stale
	 * detector sends it through the central's CentralServerService.syncStaleTasks, and the CR's change
	 * reaches the remote's ghost CR.
	 */
	@Test
	public void ka_remoteStaleTaskSyncedThroughTheCentral() throws Exception {
		register();
		// the CR relates to the ghost of the remote's task R#2, as CentralTaskStrategy.addTask relates them
		ServiceLocator.accentApi().addGhostTaskToCr(centralAdmin(), new com.torlavex.cs.task.ClusterTask("R#2",
				PTUtility.getSystemData().getClusterInfo().getClusterGuid()), "C#1");
		modify(false, "C#1", "problem_synopsis", "Of the remote's received task");
		askRemote("detectStale");
		assertEquals("probtrac entered problem_synopsis=Of the remote's received task", awaitRemote("snapshot C#1", "remote's received"));
	}

	/**
	 * The admin's resync codes through PTAdminAction's dispatch behind the licence check: save_attributes_and_resync
	 * keeps the ghost CR attributes and syncs every CR, resync_all syncs every CR, each reaching a CR changed
	 * without a sync event.
	 */
	@Test
	public void l_adminResyncsTheGhostCrsThroughPTAdminAction() throws Exception {
		register();
		final UserInfo admin = new CcmApi().GetActiveUserInfo(new CcmApi().activateUser("admin", DB, null, "Admin"));
		modify(false, "C#1", "problem_synopsis", "Saved and resynced", "severity", "Critical");
		String reply = adminAction(admin, "save_attributes_and_resync", "crAttributes", "problem_synopsis,severity");
		assertTrue(reply, reply.contains(PTUtility.getSystemData().getResourceString("savedGhostCRAttributes")));
		assertEquals("probtrac entered problem_synopsis=Saved and resynced severity=Critical", awaitRemote("snapshot C#1", "Saved and resynced"));

		modify(false, "C#1", "problem_synopsis", "Resynced");
		reply = adminAction(admin, "resync_all");
		assertTrue(reply, reply.contains(PTUtility.getSystemData().getResourceString("syningAllCRsMsg")));
		assertEquals("probtrac entered problem_synopsis=Resynced severity=Critical", awaitRemote("snapshot C#1", "=Resynced"));
	}

	/** PTAdminAction's work for the action and parameters, as it runs once the token has passed the licence check (AdminJobsTest's dispatch). */
	private static String adminAction(UserInfo admin, String action, String... more) throws Exception {
		final RequestParameters p = new RequestParameters();
		p.addParameter("ACTION_FLAG", action);
		p.addParameter("token", admin.getToken());
		p.addParameter("role", admin.getRole());
		p.addParameter("database", DB);
		for (int i = 0; i < more.length; i += 2)
			p.addParameter(more[i], more[i + 1]);
		final Method dispatch = AdminJobsTest.class.getDeclaredMethod("dispatch", ServletBase.class, RequestParameters.class);
		dispatch.setAccessible(true);
		return (String) dispatch.invoke(null, new PTAdminAction(), p);
	}

	/**
	 * The central server works on a task of the remote's database as RemoteDatabaseAccess does for its
	 * pages and queries: it queries one, cancels the request the remote runs for it, submits one, modifies
	 * and shows it.
	 */
	@Test
	public void m_centralQueriesSubmitsModifiesAndShowsTasksOfTheRemote() throws Exception {
		register();
		final UserInfo admin = centralAdmin();
		final PTError error = new PTError();
		final DatabaseAccess remote = DatabaseAccessFactory.getDatabaseAccess(REMOTE_DB, error);
		final LongRequest request = RequestTracker.instance().beginRequest(admin, "queryForTasks");
		try {
			assertEquals(1, remote.queryForTasks(request, "task_synopsis='Sample task'", Arrays.asList("task_number"), "100")
					.getQueryResultItemBeans().size());
			// a cancel reaches the request the remote runs for a child request of it
			final String child = askRemote("beginRequest " + request.createRemoteChildRequest());
			assertEquals("true", askRemote("activeRequest " + child));
			request.cancel();
			assertEquals("false", awaitRemote("activeRequest " + child, "false"));
		} finally {
			RequestTracker.instance().endRequest(request);
		}
		final String submitted = remote.submitTask(admin, Arrays.asList(new com.torlavex.cs.api.Attribute("task_synopsis", "Submitted from the central server"),
				new com.torlavex.cs.api.Attribute("resolver", "jsmith"))).taskId();
		final FormData task = new FormData();
		task.addAttribute(new FormAttribute("task_number", submitted, true));
		task.addAttribute(new FormAttribute("task_synopsis", "Modified from the central server", true));
		remote.modifyTask(admin, task);
		assertTrue(error.getMessage(), !error.isFatalError());
		final FormData shown = new FormData();
		shown.addAttribute(new FormAttribute("task_number", submitted, true));
		shown.addAttribute(new FormAttribute("task_synopsis"));
		remote.showTask(admin, shown, false, true, true);
		assertEquals("Modified from the central server", shown.getAttribute("task_synopsis").getValue());
	}

	/**
	 * The central server's caches of the remote: its database errors (the status page), its users'
	 * privileges (CmPrivilegeCache) and, with the remotes' caches refreshed (task tokens dropped), a task token taken anew.
	 */
	@Test
	public void n_centralKeepsTheRemotesCaches() throws Exception {
		register();
		final CmPrivilegeCache privileges = ServiceLocator.privilegeProvider().getCmPrivilegeProvider().getCmPrivilegeCache();
		privileges.updateAllDatabases();
		Map<String, List<String>> users = privileges.getDatabasePrivilegeMappings(REMOTE_DB);
		for (int i = 0; i < 40 && users == null; i++) {
			Thread.sleep(500);
			users = privileges.getDatabasePrivilegeMappings(REMOTE_DB);
		}
		assertTrue(String.valueOf(users), users != null && users.containsKey("jsmith"));
		ServiceLocator.adHocCentralServerFactory().connectTo(centralUrl).refreshRemoteCaches();
		final String token = ServiceLocator.taskTokens().getAdminTaskToken(remoteUrl);
		assertTrue(ServiceLocator.remoteServerFactory().connectTo(remoteUrl).getRemoteDatabaseErrors(token).isEmpty());
	}

	/**
	 * A router token of a login from the CM integration into a remote database (LoginUtils.loginSynergyIntegration
	 * once the user is authorized) is validated by the remote against its engine's system information.
	 */
	@Test
	public void o_remoteValidatesTheRouterTokenOfAnIntegrationLogin() throws Exception {
		register();
		final UserInfo admin = centralAdmin();
		final DatabaseAccess remote = DatabaseAccessFactory.getDatabaseAccess(REMOTE_DB, new PTError());
		assertTrue(remote.validateRouterToken(admin, "dcm_delimiter", "#"));
		assertTrue(!remote.validateRouterToken(admin, "dcm_delimiter", "not the remote's"));
	}

	/**
	 * A remote's admin registers and unregisters the remote from its own page (ServerRegistrarAjax through
	 * DWR; a remote checks out no licences): the remote takes the central's release level and asks the
	 * central (registerRemoteServer, unregisterRemoteServer), whose admin login refuses a user without
	 * the admin role; the page shows the failed login and the remote stays registered.
	 */
	@Test
	public void p_remoteRegistrationFromTheRemoteMeetsTheCentralLogin() throws Exception {
		register();
		final String token = askRemote("adminToken");
		final String name = ServiceLocator.remoteServers().getRemoteServer(remoteUrl).getName();
		final String refused = PTUtility.getSystemData().getResourceString("invalidAdminOrPassword");
		String reply = dwr(remoteUrl, "ServerRegistrarAjax", "registerRemoteFromRemoteServer", token, centralUrl + "/", name, "alice", "alice123");
		assertTrue(reply, reply.contains("errorMessage:\"" + refused + "\""));
		reply = dwr(remoteUrl, "ServerRegistrarAjax", "unregisterRemoteFromRemoteServer", token, "alice", "alice123");
		assertTrue(reply, reply.contains("dwr.engine._remoteHandleCallback('0','0',\"" + refused + "\");"));
		assertEquals(Arrays.asList(remoteUrl), names(ServiceLocator.remoteServers().getRemoteServers()));
	}

	/**
	 * The remote updates the central server with its databases (ServiceUtils.updateCentralServer, as its
	 * session balancer does), with a local admin token it takes from the central server for a challenge
	 * string the central server has the remote confirm; the central server keeps them.
	 */
	@Test
	public void q_remoteUpdatesItsDatabasesOnTheCentral() throws Exception {
		register();
		ServiceLocator.databaseInfoProvider().put(remoteUrl, new ArrayList<DatabaseEntry>());
		assertEquals("updated", askRemote("updateCentral"));
		assertEquals(REMOTE_DB, ServiceLocator.databaseInfoProvider().getRemoteServerDatabaseList(remoteUrl).get(0).getName());
	}

	/**
	 * Unregistering, as ServerRegistrarAjax.unregisterRemoteFromCentralServer starts it behind the licence
	 * check: the remote asks the central server to validate the challenge string it was sent, forgets its
	 * central server and refuses unconfigured calls again (550); then the central server drops the remote,
	 * its databases and their search index entries.
	 */
	@Test
	public void z_remoteUnregistered() throws Exception {
		register();
		final Map<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put("CHALLENGE_RESPONSE_STRING", "not one the central server made");
		reqMap.put("CLUSTER_GUID", PTUtility.getSystemData().getClusterInfo().getClusterGuid());
		reqMap.put("USER_ID", "admin");
		reqMap.put("CENTRAL_SERVER_URL", PTUtility.getBaseUrl());
		try {
			ServiceLocator.remoteServerFactory().connectTo(remoteUrl).unregisterWithRemoteServer(reqMap);
			fail("a remote unregistered on a challenge string the central server did not make");
		} catch (RemoteServerException e) {
			assertEquals(PTUtility.getSystemData().getResourceString("unableToVerifyRequestFromCentralServer"), e.getMessage());
		}
		reqMap.put("CHALLENGE_RESPONSE_STRING", ChallengeResponseStrings.generate());
		ServiceLocator.remoteServerFactory().connectTo(remoteUrl).unregisterWithRemoteServer(reqMap);
		try {
			ServiceLocator.remoteServerFactory().connectTo(remoteUrl).getRemoteServer("guid");
			fail("an unregistered remote answered");
		} catch (HessianConnectionException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("550"));
		}
		// then the central server forgets the remote and its databases
		final String name = ServiceLocator.remoteServers().getRemoteServer(remoteUrl).getName();
		assertEquals(1, ServiceLocator.databaseInfoProvider().getRemoteServerDatabaseList(remoteUrl).size());
		ServiceUtils.unregisterRemoteServer(name, audit("admin", AuditConstants.ServerOperation.UNREGISTER));
		assertTrue(ServiceLocator.remoteServers().getRemoteServers().isEmpty());
		assertTrue(ServiceLocator.databaseInfoProvider().getRemoteServerDatabaseList(remoteUrl).isEmpty());
	}

	/**
	 * A remote's admin removes a central server it cannot reach (ServerRegistrarAjax.forceRemoveCentralServer
	 * through DWR, with the URL its page shows; a remote checks out no licences): the remote forgets it without asking it, and answers
	 * 550 again, while the central server still lists the remote; then the remote takes its central server back.
	 */
	@Test
	public void y_centralServerForceRemovedOnTheRemote() throws Exception {
		register();
		final String reply = forceRemoveCentralServer();
		assertTrue(reply, reply.contains("dwr.engine._remoteHandleCallback('0','0',null);"));
		try {
			ServiceLocator.remoteServerFactory().connectTo(remoteUrl).getRemoteServer("guid");
			fail("a remote without its central server answered");
		} catch (HessianConnectionException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("550"));
		}
		assertEquals(Arrays.asList(remoteUrl), names(ServiceLocator.remoteServers().getRemoteServers()));
		registerOnTheRemote(new CcmApi().GetActiveUserInfo(new CcmApi().activateDatabaseAdmin(DB)).getUser(), 350);
	}

	/** What the remote's admin page sends to remove its central server (a remote checks out no licences). */
	private static String forceRemoveCentralServer() throws Exception {
		return dwr(remoteUrl, "ServerRegistrarAjax", "forceRemoveCentralServer", askRemote("adminToken"), centralUrl + "/", null);
	}

	/**
	 * The central server queries, looks up, shows and fetches the source of an object of the remote's
	 * database, as RemoteDatabaseAccess does for a central user's query or show of it.
	 */
	@Test
	public void r_centralQueriesAndShowsAnObjectOfTheRemote() throws Exception {
		register();
		final UserInfo admin = centralAdmin();
		final DatabaseAccess remote = DatabaseAccessFactory.getDatabaseAccess(REMOTE_DB, new PTError());
		final LongRequest request = RequestTracker.instance().beginRequest(admin, "queryForObjects");
		final String cvid;
		try {
			final QueryResultBean found = remote.queryForObjects(request, "name='main.c'", Arrays.asList("cvid", "name"), "100");
			assertEquals(1, found.getQueryResultItemBeans().size());
			cvid = found.getQueryResultItemBeans().get(0).getAttribute("cvid").getValue();
			assertEquals("main.c", remote.cvidLookUpForObjects(request, new CV[] { new CV(Integer.parseInt(cvid)) }, Arrays.asList("name"))
					.getQueryResultItemBeans().get(0).getAttribute("name").getValue());
		} finally {
			RequestTracker.instance().endRequest(request);
		}
		for (int direction : new int[] { 68, 69 })
			assertTrue(String.valueOf(direction), remote.lookupRelationshipInfo(admin, cvid, new FormData(), "associated_cv", direction, 100));
		final FormData shown = new FormData();
		shown.addAttribute(new FormAttribute("cvid", cvid, true));
		shown.addAttribute(new FormAttribute("name"));
		remote.showObject(admin, shown);
		assertEquals("main.c", shown.getAttribute("name").getValue());
		assertTrue(new File(PTUtility.getTempDir() + remote.getObjectSource(admin, cvid)).isFile());
	}

	/**
	 * The other queries of the remote's CRs, and a task of the remote transitioned, its relations and
	 * the central CRs of it looked up (RemoteDatabaseAccess for a central user's queries and pages).
	 */
	@Test
	public void s_centralQueriesCrsAndTransitionsATaskOfTheRemote() throws Exception {
		register();
		final UserInfo admin = centralAdmin();
		final PTError error = new PTError();
		final DatabaseAccess remote = DatabaseAccessFactory.getDatabaseAccess(REMOTE_DB, error);
		final FormData task = new FormData();
		task.addAttribute(new FormAttribute("task_number", "1", true));
		task.addAttribute(new FormAttribute("status", "task_completed", true));
		remote.transitionTask(admin, task);
		assertTrue(error.getMessage(), !error.isFatalError());
		final FormData shown = new FormData();
		shown.addAttribute(new FormAttribute("task_number", "1", true));
		shown.addAttribute(new FormAttribute("status"));
		remote.showTask(admin, shown, false, true, true);
		assertEquals("task_completed", shown.getAttribute("status").getValue());
		final LongRequest request = RequestTracker.instance().beginRequest(admin, "queryForChangeRequests");
		try {
			// the remote's task 1 is its second object
			assertEquals("Sample task", remote.cvidLookUpForTasks(request, new CV[] { new CV(1001) }, Arrays.asList("task_synopsis"))
					.getQueryResultItemBeans().get(0).getAttribute("task_synopsis").getValue());
			assertEquals(1, remote.queryForChangeRequests(request, "problem_synopsis='Remote CR 7'", Arrays.asList("problem_synopsis"), "100")
					.getQueryResultItemBeans().size());
			// the remote's own refusal comes back as it is: it has no JDBC reporting set
			remote.sqlQueryForChangeRequests(request, "problem_synopsis='Remote CR 8'", Arrays.asList("problem_synopsis"));
			fail("the remote ran an SQL query without JDBC reporting");
		} catch (QueryException e) {
			assertEquals("No JDBC connection available for database: " + REMOTE_DB, e.getMessage());
		} finally {
			RequestTracker.instance().endRequest(request);
		}
		for (int direction : new int[] { 64, 65, 66 })
			assertTrue(direction + " " + error.getMessage(), remote.lookupRelationshipInfo(admin, "1", new FormData(), "associated_cv", direction, 100));
	}

	/**
	 * The central server's search indexer over the remote's database: its query for the cvids to index,
	 * then the attributes of a block of CRs and of tasks.
	 */
	@Test
	public void t_centralSearchIndexesTheRemoteDatabase() throws Exception {
		register();
		final String token = ServiceLocator.taskTokens().getDatabaseAdminTaskToken(REMOTE_DB);
		final PTError error = new PTError();
		final DatabaseAccess remote = DatabaseAccessFactory.getDatabaseAccess(REMOTE_DB, error);
		final List<String> cvids = remote.searchForCvids(token, "problem_synopsis='Remote CR 9'", true, true, 0);
		assertEquals(error.getMessage(), 1, cvids.size());
		final FormData crs = PTUtility.getCRProcessSecurity().SearchAttrs(cvids, "COMPVER_ARR", new java.util.Vector<String>(Arrays.asList("problem_synopsis")));
		assertTrue(error.getMessage(), remote.bulkCrLookUp(token, crs));
		assertEquals("R#9", ((FormItem) crs.enumValues().nextElement()).getAttribute("problem_number").getValue());
		final List<String> tasks = remote.searchForCvids(token, "task_synopsis='Sample task'", false, true, 0);
		final FormData found = PTUtility.getTaskProcessSecurity().SearchAttrs(new java.util.Vector<String>(tasks), "COMPVER_ARR",
				new java.util.Vector<String>(Arrays.asList("task_synopsis")));
		assertTrue(error.getMessage(), remote.bulkTaskLookUp(token, found));
		assertEquals("Sample task", ((FormItem) found.enumValues().nextElement()).getAttribute("task_synopsis").getValue());
	}

	/**
	 * The remote's release data (baselines, purposes) and CM properties, as the central server asks them
	 * for a remote database; and a central user's session ended idles the user's task tokens on the remote.
	 */
	@Test
	public void u_centralAsksReleaseDataAndIdlesTaskTokensOfTheRemote() throws Exception {
		register();
		final UserInfo admin = centralAdmin();
		final DatabaseAccess remote = DatabaseAccessFactory.getDatabaseAccess(REMOTE_DB, new PTError());
		assertEquals("20260101", remote.getBaselinesForRelease(admin, "2.0").get(0).get("name"));
		assertEquals(Arrays.asList("Integration"), remote.getPrepPurposes(admin, "2.0"));
		final Method properties = com.torlavex.cs.servlet.CSInterfaceApiServlet.class.getDeclaredMethod("getCcmProperties", String.class);
		properties.setAccessible(true);
		assertEquals(new File(tmp.getRoot(), "remote_ccm_home").getPath(),
				((Map) properties.invoke(new com.torlavex.cs.servlet.CSInterfaceApiServlet(), REMOTE_DB)).get("CCM_HOME"));

		final UserInfo user = new CcmApi().GetActiveUserInfo(new CcmApi().activateUser("jsmith", DB, null, "User"));
		final String taskToken = ServiceLocator.taskTokens().getTaskToken(user, REMOTE_DB);
		assertEquals("true", askRemote("activeToken " + taskToken));
		PTUtility.getSessionTable().getUserTable().expireUser(user);
		assertEquals("false", askRemote("activeToken " + taskToken));
	}

	/**
	 * A central user working in the remote's database (its context database) associates tasks of the
	 * remote with a central CR through TaskService: a task made on the remote (newTask, then addTask) and
	 * one made and associated in one call (addNewTask). The central lists both under the CR, the remote
	 * finds the central CR of a task through its ghost CR, and a removed association is gone on both sides.
	 */
	@Test
	public void v_remoteTasksAssociatedWithACentralCr() throws Exception {
		register();
		final UserInfo user = new CcmApi().GetActiveUserInfo(new CcmApi().activateUser("admin", DB, REMOTE_DB, "Admin"));
		// the remote's database is among the user's task databases once the central has its privileges
		for (int i = 0; i < 40 && !user.getOnlineTaskDatabases().contains(REMOTE_DB); i++)
			Thread.sleep(500);
		final com.torlavex.cs.task.TaskService tasks = ServiceLocator.taskService();
		final String made = tasks.newTask(user, taskData("Made on the remote")).taskId();
		tasks.addTask(user, "C#1", made);
		final String added = tasks.addNewTask(user, "C#1", taskData("Made and associated"));
		assertTrue(associatedTasks(user).containsAll(Arrays.asList(made, added)));
		final String crCvid = new ChangeApi(new PTError()).ccmGetCRAttributeValue(user.getToken(), "C#1", "cvid");
		final RemoteServerService remote = ServiceLocator.remoteServerFactory().connectTo(remoteUrl);
		final String taskToken = ServiceLocator.taskTokens().getTaskToken(user, REMOTE_DB);
		assertEquals(Arrays.asList(crCvid), remote.getCentralCrCvidsFromTask(taskToken, made, 100));

		tasks.removeTask(user, "C#1", made);
		assertTrue(!associatedTasks(user).contains(made) && associatedTasks(user).contains(added));
		assertEquals(new ArrayList<String>(), remote.getCentralCrCvidsFromTask(taskToken, made, 100));
	}

	private static FormData taskData(String synopsis) {
		final FormData data = new FormData();
		data.addAttribute(new FormAttribute("task_synopsis", synopsis, true));
		data.addAttribute(new FormAttribute("resolver", "jsmith", true));
		return data;
	}

	/** The numbers of the tasks the central lists under CR C#1. */
	private static List<String> associatedTasks(UserInfo user) {
		final List<String> numbers = new ArrayList<String>();
		final FormData found = ServiceLocator.taskService().getAssociatedTasks(user, "C#1", Arrays.asList("task_number"), new PTError());
		for (Object item : java.util.Collections.list(found.enumValues()))
			numbers.add(((FormItem) item).getAttribute("task_number").getValue());
		return numbers;
	}

	/**
	 * A remote whose central server is of a release below 225 pulls the central CRs itself: its consumer
	 * of its database asks the central server for the snapshots since the last it took (awaitSnapshotsSince),
	 * updates its ghost CRs and keeps its place; a CR changed on the central server reaches it so.
	 */
	@Test
	public void x_remoteOfAnOlderCentralServerPullsTheChangedCr() throws Exception {
		register();
		forceRemoveCentralServer();
		registerOnTheRemote(new CcmApi().GetActiveUserInfo(new CcmApi().activateDatabaseAdmin(DB)).getUser(), 224);
		modify(true, "C#1", "problem_synopsis", "Pulled by the remote");
		final String ghost = awaitRemote("snapshot C#1", "Pulled by the remote");
		assertTrue(ghost, ghost.startsWith("probtrac entered problem_synopsis=Pulled by the remote"));
		final String place = URLEncoder.encode(REMOTE_DB + "_http", "UTF-8");
		final File[] places = new File(tmp.getRoot(), "remote/change/WEB-INF/wsconfig/system/sync_log/task_databases")
				.listFiles((dir, name) -> name.startsWith(place));
		assertEquals(1, places.length);
		try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(places[0]))) {
			assertTrue(in.readLong() > 1);
		}
	}

	/**
	 * Modifies a CR of the central server as the admin: with a sync event as the app does, or without one
	 * and its triggers as a CR received from elsewhere is changed (ChangeApi's private modify).
	 */
	private static void modify(boolean synced, String crid, String... attributes) throws Exception {
		final String token = new CcmApi().activateDatabaseAdmin(DB);
		final PTError error = new PTError();
		final FormData modify = new FormData();
		modify.addAttribute(new FormAttribute("problem_number", crid, true));
		for (int i = 0; i < attributes.length; i += 2)
			modify.addAttribute(new FormAttribute(attributes[i], attributes[i + 1], true));
		if (synced) {
			assertTrue(error.getMessage(), new ChangeApi(error).ccmModifyProblem(token, modify).getFailed().isEmpty());
			return;
		}
		final Method unsynced = ChangeApi.class.getDeclaredMethod("modifyProblemsNoTriggers", UserInfo.class, FormData.class);
		unsynced.setAccessible(true);
		unsynced.invoke(new ChangeApi(error), new CcmApi().GetActiveUserInfo(token), modify);
	}

	private static boolean registered;

	/** The central database's admin, behind the licence check. */
	private static UserInfo centralAdmin() throws Exception {
		return new CcmApi().GetActiveUserInfo(new CcmApi().activateDatabaseAdmin(DB));
	}

	/**
	 * Registration, as ServerRegistrarAjax.registerRemoteFromCentralServer does it behind the check of
	 * the central licences (which the licence stand-in refuses, by rule): the remote server describes
	 * itself, takes the central server's cluster info, and the central server keeps it.
	 */
	private static synchronized void register() throws Exception {
		if (registered)
			return;
		final String user = new CcmApi().GetActiveUserInfo(new CcmApi().activateDatabaseAdmin(DB)).getUser();
		final String clusterGuid = PTUtility.getSystemData().getClusterInfo().getClusterGuid();
		final RemoteServer rs = ServiceLocator.remoteServerFactory().connectToUnregistered(remoteUrl).getRemoteServer(clusterGuid);
		rs.setUrl(remoteUrl);
		ServiceUtils.checkNameCollision(rs);
		registerOnTheRemote(user, 350);
		ServiceUtils.registerRemoteServer(rs, audit(user, AuditConstants.ServerOperation.REGISTER));
		registered = true;
	}

	/** The remote's side of registration: it takes the central server's cluster info and release level. */
	private static void registerOnTheRemote(String user, int releaseLevel) throws Exception {
		final Map<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put("ENCODING", "UTF-8");
		reqMap.put("CLUSTER_INFO", PTUtility.getSystemData().getClusterInfo());
		reqMap.put("USER_ID", user);
		reqMap.put("RELEASE_LEVEL", releaseLevel);
		reqMap.put("CHANGE_RELEASE", PTUtility.getRelease());
		reqMap.put("CENTRAL_SERVER_URL", PTUtility.getBaseUrl());
		ServiceLocator.remoteServerFactory().connectToUnregistered(remoteUrl).registerWithRemoteServer(reqMap);
	}

	/** The audit logger ServerRegistrarAjax hands on, of an operation this central server initiates. */
	private static AuditLogger audit(String user, AuditConstants.ServerOperation operation) {
		final AuditServerDetails details = new AuditServerDetails();
		details.setInitiatingServerUrl(PTUtility.getBaseUrl());
		final Map<AuditConstants.ServerOperation, AuditServerDetails> operations = new HashMap<AuditConstants.ServerOperation, AuditServerDetails>();
		operations.put(operation, details);
		return new AuditLogger(user, AuditConstants.OperationType.SERVER, operations);
	}

	private static java.util.List<String> names(java.util.Collection<RemoteServer> servers) {
		final java.util.List<String> urls = new java.util.ArrayList<String>();
		for (RemoteServer s : servers)
			urls.add(s.getUrl());
		return urls;
	}

	/**
	 * An engine stand-in seeded as the others, its database given a DCM database id under the name
	 * DbUtils.GetDCM_dbid asks for, since a central or remote server takes no database without one; its
	 * CRs are numbered and modifiable in that database.
	 */
	private static EngineServer engine(String home, String database, String dcmDbid, String moreCrs) throws Exception {
		final String seed = (IOUtils.toString(EngineServer.class.getResourceAsStream("/engine/seed.txt"), StandardCharsets.UTF_8)
				+ moreCrs).replace("database " + DB + "\n", "database " + database + "\nsystem =" + dcmDbid + "\n")
				.replace("\ncr ", "\ncr modifiable_in=" + dcmDbid + "|");
		final EngineServer engine = new EngineServer(tmp.newFolder(home), new StringReader(seed));
		engine.start();
		return engine;
	}

	/** A copy of src/main/webapp as a server of the given type, against the given directory and database. */
	private static File webapp(String name, InMemoryDirectoryServer directory, String serverType, String database) throws Exception {
		final File webapp = tmp.newFolder(name, "change");
		FileUtils.copyDirectory(new File("src/main/webapp"), webapp);
		final Path rds = webapp.toPath().resolve("WEB-INF/wsconfig/rds_config.xml");
		Files.write(rds, new String(Files.readAllBytes(rds), StandardCharsets.UTF_8)
				.replace(":10389<", ":" + directory.getListenPort() + "<").getBytes(StandardCharsets.UTF_8));
		FileUtils.write(new File(webapp, "WEB-INF/wsconfig/system/server_type.dat"), serverType, "UTF-8");
		final Path ptCfg = webapp.toPath().resolve("WEB-INF/wsconfig/pt.cfg");
		Files.write(ptCfg, new String(Files.readAllBytes(ptCfg), StandardCharsets.UTF_8).replace(DB, database)
				.replace("[ALIAS]change[", "[ALIAS]" + database.substring(database.lastIndexOf('/') + 1) + "[").getBytes(StandardCharsets.UTF_8));
		return webapp;
	}

	private static Server jetty(File webapp, File ccmHome, int port) throws Exception {
		final File override = new File(webapp.getParentFile(), "override-web.xml");
		Files.write(override.toPath(), ("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">"
				+ "<context-param><param-name>ccm_home</param-name><param-value>" + ccmHome + "</param-value></context-param>"
				+ "<context-param><param-name>port</param-name><param-value>" + port + "</param-value></context-param>"
				+ "<context-param><param-name>hostname</param-name><param-value>127.0.0.1</param-value></context-param>"
				+ "</web-app>").getBytes(StandardCharsets.UTF_8));
		final Server server = new Server(port);
		final WebAppContext context = new WebAppContext(webapp.getPath(), "/change");
		context.addOverrideDescriptor(override.getPath());
		context.setParentLoaderPriority(true);
		context.setThrowUnavailableOnStartupException(true);
		context.addBean(new ServletContextHandler.Initializer(context, new JettyJasperInitializer()));
		server.setHandler(context);
		server.start();
		return server;
	}

	private static void awaitStarted(File log) throws Exception {
		for (int i = 0; i < 600; i++) {
			if (!remote.isAlive())
				throw new IllegalStateException("the remote server stopped:\n" + FileUtils.readFileToString(log, "UTF-8"));
			if (FileUtils.readFileToString(log, "UTF-8").contains("REMOTE SERVER STARTED"))
				return;
			Thread.sleep(100);
		}
		throw new IllegalStateException("the remote server did not start:\n" + FileUtils.readFileToString(log, "UTF-8"));
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
