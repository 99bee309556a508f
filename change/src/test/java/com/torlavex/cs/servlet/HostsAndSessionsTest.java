package com.torlavex.cs.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.accent.AccentBridge;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.errors.ErrorConstants.ErrorCode;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.CmSessionTable;
import com.torlavex.cs.session.DatabaseSessionPool;
import com.torlavex.cs.session.HostSettings;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;

/**
 * Hosts, databases and sessions behind the licence check, on a server with two hosts (loopback by two of its
 * names), a database of one session for two users up to two, and user sessions that expire after a minute.
 */
public class HostsAndSessionsTest {
	private static final String DB = AdminJobsTest.DB;
	private static String second;

	@BeforeClass
	public static void start() throws Exception {
		AdminJobsTest.copyWebInf();
		second = InetAddress.getLocalHost().getHostName();
		File pt = new File(AdminJobsTest.webInf, "wsconfig/pt.cfg");
		AdminJobsTest.write(pt, AdminJobsTest.read(pt)
				.replace("[SESSION_RATIO]5[/SESSION_RATIO][MIN_SESSIONS]1[/MIN_SESSIONS][MAX_SESSIONS]5[/MAX_SESSIONS]",
						"[SESSION_RATIO]2[/SESSION_RATIO][MIN_SESSIONS]1[/MIN_SESSIONS][MAX_SESSIONS]2[/MAX_SESSIONS]")
				+ "[CCM_SYSTEM][CCM_HOST][NAME]" + second + "[/NAME][HOST_TYPE]unix[/HOST_TYPE][MAX_SESSIONS]5[/MAX_SESSIONS]"
				+ "[PRIORITY]1[/PRIORITY][THRESHOLD]3[/THRESHOLD][DESCRIPTION]second[/DESCRIPTION][/CCM_HOST][/CCM_SYSTEM]\n"
				+ "[CCM_SYSTEM][USER_SESSION_TIMEOUT]1[/USER_SESSION_TIMEOUT][/CCM_SYSTEM]\n");
		AdminJobsTest.startServer();
	}

	@AfterClass
	public static void stop() throws Exception {
		AdminJobsTest.stop();
	}

	/**
	 * Three users of the database (four with the admin) want two sessions: the balancing (what CmSessionTable's
	 * balancer thread runs) grows the pool to its maximum, one session on each host.
	 */
	@Test
	public void sessionPoolGrowsToItsMaximumAcrossTheHosts() throws Exception {
		CcmApi ccm = new CcmApi();
		for (String user : new String[] {"alice", "bob", "carol"})
			ccm.activateUser(user, DB, null, "User");
		ccm.BalanceTransactionServer();
		DatabaseSessionPool pool = ccm.getPoolFor(DB);
		assertEquals(pool.sessionDescriptions(), 2, pool.size());
		Map<String, Integer> perHost = new HashMap<String, Integer>();
		for (CmSession session : pool.getSessions().values()) {
			String host = session.getHost().getHostname();
			perHost.put(host, perHost.containsKey(host) ? perHost.get(host) + 1 : 1);
		}
		assertEquals(perHost.toString(), 2, perHost.size());
	}

	/**
	 * A session that its user gives back while it is being stopped (DatabaseSessionPool.stopSession's grace
	 * for a busy session) is stopped, not refused as busy.
	 */
	@Test
	public void sessionFreedWhileItIsStoppedIsStopped() throws Exception {
		final CmSessionTable table = PTUtility.getSessionTable();
		final CmSession session = table.getASession(AdminJobsTest.admin());
		Thread user = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					return;
				}
				table.freeASession(session);
			}
		};
		user.start();
		DatabaseSessionPool pool = new CcmApi().getPoolFor(DB);
		pool.stopSession(session);
		user.join();
		assertFalse(pool.sessionDescriptions(), pool.getSessions().containsKey(session.getSessionId()));
	}

	/** A command run through CmSession's generic executeCommand (CSapi_sleep) leaves no session busy with a deadline. */
	@Test
	public void sessionsAreIdleAfterACommand() throws Exception {
		UserInfo admin = AdminJobsTest.admin();
		AccentBridge.callVoid(admin, "cs_cmds", "CSapi_sleep", new RFC_Argument[] { new Acc_String(admin.getUser()),
				new Acc_String(ChangeApi.getProjectSecurityModeString()), new Acc_Integer(0) });
		for (CmSession session : new CcmApi().getPoolFor(DB).getSessions().values())
			assertEquals(session.toString(), Long.MAX_VALUE, session.getTimeoutTimeMs());
	}

	/**
	 * The transaction server settings' host and database lists (PTAdminActions' updateHosts and
	 * updateDatabases, which update_trans_server_config applies): a disabled host and database carry the
	 * admin's error and the database's pool is stopped; enabled again, the errors are gone.
	 */
	@Test
	public void hostAndDatabaseAreDisabledAndEnabled() throws Exception {
		CcmApi ccm = new CcmApi();
		UserInfo admin = AdminJobsTest.admin();
		RequestParameters disable = AdminJobsTest.params(admin, "update_trans_server_config", null, "user", "admin",
				"disabled_hosts", "[NAME]" + second + "[/NAME]", "disabled_databases", "[NAME]" + DB + "[/NAME]");
		apply(disable, "updateHosts", ccm);
		assertEquals("false", PTUtility.getSystemData().GetCcmHosts().get(second).getEnabled());
		assertEquals(ErrorCode.HOST_DISABLED_BY_USER.name(), ErrorUtils.getHostError(second).getErrorCode());
		for (CmSession session : ccm.getPoolFor(DB).getSessions().values())
			assertFalse(ccm.getPoolFor(DB).sessionDescriptions(), second.equals(session.getHost().getHostname()));
		apply(disable, "updateDatabases", ccm);
		assertTrue(ccm.isDatabaseDisabled(DB));
		assertEquals(ErrorCode.DB_DISABLED_BY_USER.name(), ErrorUtils.getDatabaseError(DB).getErrorCode());
		assertEquals(0, ccm.getPoolFor(DB).size());

		RequestParameters enable = AdminJobsTest.params(admin, "update_trans_server_config", null, "user", "admin",
				"enabled_hosts", "[NAME]" + second + "[/NAME]", "enabled_databases", "[NAME]" + DB + "[/NAME]");
		apply(enable, "updateHosts", ccm);
		apply(enable, "updateDatabases", ccm);
		assertEquals("true", PTUtility.getSystemData().GetCcmHosts().get(second).getEnabled());
		assertNull(ErrorUtils.getHostError(second));
		assertFalse(ccm.isDatabaseDisabled(DB));
		assertNull(ErrorUtils.getDatabaseError(DB));
	}

	/**
	 * PTAdminAction's update_trans_server_config through its dispatch: the host's new settings are written into
	 * pt.cfg's transaction server section, are in use at once, and are read again from pt.cfg.
	 */
	@Test
	public void transServerConfigChangesAHost() throws Exception {
		File pt = new File(AdminJobsTest.webInf, "wsconfig/pt.cfg");
		String host = "[NAME]localhost[/NAME][HOST_TYPE]unix[/HOST_TYPE][MAX_SESSIONS]4[/MAX_SESSIONS][PRIORITY]2[/PRIORITY]"
				+ "[THRESHOLD]3[/THRESHOLD][DESCRIPTION]changed[/DESCRIPTION]";
		String cfg = AdminJobsTest.read(pt);
		String section = cfg.substring(cfg.indexOf("[TRANS_SERVER_CONFIG]"), cfg.indexOf("[/TRANS_SERVER_CONFIG]"))
				.replaceFirst("\\[CCM_SYSTEM\\]\\[CCM_HOST\\].*", "[CCM_SYSTEM][CCM_HOST]" + host + "[/CCM_HOST][/CCM_SYSTEM]");
		String answer = AdminJobsTest.dispatch(new PTAdminAction(), AdminJobsTest.params(AdminJobsTest.admin(), "update_trans_server_config",
				null, "user", "admin", "modified_hosts", host, "XML_CONTENT", (section + "[/TRANS_SERVER_CONFIG]").replace("\n", "|")));
		assertTrue(answer, answer.contains(PTUtility.getSystemData().getResourceString("java0513")));
		assertTrue(AdminJobsTest.read(pt).contains("[TRANS_SERVER_CONFIG]\n[CCM_SYSTEM][CCM_HOST]" + host + "[/CCM_HOST][/CCM_SYSTEM]\n"));
		HostSettings localhost = PTUtility.getSystemData().GetCcmHosts().get("localhost");
		assertEquals("4 2 changed", localhost.getMaxSessions() + " " + localhost.getPriority() + " " + localhost.getDescription());
		new CcmApi().loadAllConfigurationFiles();
		assertEquals("changed", PTUtility.getSystemData().GetCcmHosts().get("localhost").getDescription());
	}

	/** A user's session idle longer than the timeout is expired by what UserSessionMgr's thread runs; an admin's stays. */
	@Test
	public void idleUserSessionsExpire() throws Exception {
		CcmApi ccm = new CcmApi();
		String bob = ccm.activateUser("bob", DB, null, "User");
		UserInfo admin = AdminJobsTest.admin();
		Field lastAccess = UserInfo.class.getDeclaredField("lastAccessTimeMs");
		lastAccess.setAccessible(true);
		lastAccess.setLong(ccm.GetActiveUserInfo(bob), System.currentTimeMillis() - 2 * 60 * 1000);
		lastAccess.setLong(admin, System.currentTimeMillis() - 2 * 60 * 1000);

		PTUtility.getSessionTable().getUserTable().expireInactiveUsers();
		try {
			ccm.GetActiveUserInfo(bob);
			fail("bob's session outlived its timeout");
		} catch (CcmApiException expected) {
		}
		assertNotNull(ccm.GetActiveUserInfo(admin.getToken()));
	}

	private static void apply(RequestParameters p, String list, CcmApi ccm) throws Exception {
		Method update = PTAdminActions.class.getDeclaredMethod(list, RequestParameters.class, CcmApi.class);
		update.setAccessible(true);
		update.invoke(new PTAdminActions(), p, ccm);
	}
}
