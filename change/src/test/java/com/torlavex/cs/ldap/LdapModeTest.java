/*
 * Runs the LDAP-mode flow end to end: it configures the directory connection, logs in and lists
 * users. The tests share one change server, started once for the class with LDAP enabled in
 * pt.cfg. The connection check must save its settings before logins and user listing can use them,
 * so the single test runs these steps in order.
 */
package com.torlavex.cs.ldap;

import static com.torlavex.cs.ldap.DirectoryJobsTest.DB;
import static com.torlavex.cs.ldap.DirectoryJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hcl.ds.ldap.LdapServiceProvider;
import com.hcl.ds.ldap.LdapUtil;
import com.torlavex.cs.actions.TDSConnectionCheckAction;
import com.torlavex.cs.util.LoginResult;
import com.torlavex.cs.util.LoginUtilsAjax;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.Globals;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LDAP mode: with LDAP enabled in pt.cfg, the Admin's directory connection page (TDSConnectionCheckAction's
 * checkLDAPConnection) tests and saves the settings of a plain LDAP server, here the directory stand-in;
 * logins then check passwords against it (LdapLoginUtils through LoginUtilsAjax).
 */
public class LdapModeTest {
	@BeforeClass
	public static void start() throws Exception {
		DirectoryJobsTest.startChangeServer(Collections.singletonMap("pt.cfg", "[CCM_SYSTEM][LDAP_ENABLED]true[/LDAP_ENABLED][/CCM_SYSTEM]\n"));
	}

	@AfterClass
	public static void stop() throws Exception {
		DirectoryJobsTest.stopChangeServer();
	}

	@Test
	public void ldapModeIsSetUpAndLoginsAuthenticateAgainstTheDirectory() throws Exception {
		// Nothing is configured yet, so a later true can only come from the successful check.
		assertFalse(LdapUtil.isLDAPConfigured());
		Map<String, Object> page = new HashMap<String, Object>();
		// A wrong bind password sends the form back to the configuration page with error messages
		// and saves nothing.
		assertEquals("ldapConfigure", checkLDAPConnection("wrong", page).getName());
		assertFalse(((ActionMessages) page.get(Globals.MESSAGE_KEY)).isEmpty());
		assertFalse(LdapUtil.isLDAPConfigured());

		// The correct password forwards to the admin login and stores the settings.
		assertEquals("adminLogin", checkLDAPConnection("rdsadmin1", page).getName());
		assertTrue(LdapUtil.isLDAPConfigured());

		LoginUtilsAjax ajax = new LoginUtilsAjax();
		LoginResult preLogin = ajax.preLogin("alice", "alice123");
		assertTrue(preLogin.getErrorMessage(), preLogin.isAuthSuccess());
		assertEquals(DB, preLogin.getDatabaseAndRole().get(0).getDatabaseName());
		// With a wrong password the login stops at authentication.
		assertEquals(text("authenticationFailed"), ajax.login("alice", "bob123", "User", DB).getErrorMessage());
		// The right password gets past authentication, and the login then fails at the license
		// check instead.
		assertEquals(text("licenseNotFound"), ajax.login("alice", "alice123", "User", DB).getErrorMessage());
		// the user lists of queryAllUsers in LDAP mode: every user, and the users whose attribute matches
		Set<String> uids = new TreeSet<String>();
		for (ProfileBean user : LdapServiceProvider.listUsers("uid", "*"))
			uids.add(user.getUid());
		assertEquals("[alice, bob, carol, rdsadmin]", uids.toString());
		uids.clear();
		// The sn filter has a trailing wildcard, so only surnames starting with Bak match.
		for (ProfileBean user : LdapServiceProvider.listUsers("sn", "Bak*"))
			uids.add(user.getUid());
		assertEquals("[bob]", uids.toString());
	}

	/** The connection page's form posted to checkLDAPConnection with the stand-in's settings and this password. */
	private static ActionForward checkLDAPConnection(String password, Map<String, Object> page) throws Exception {
		DynaActionForm form = DirectoryJobsTest.form("url", "ldap://127.0.0.1:" + DirectoryJobsTest.directory.getListenPort(),
				"user", "uid=rdsadmin,ou=People,dc=torlavex,dc=com", "password", password, "loginAttribute", "uid",
				"searchBase", "ou=People,dc=torlavex,dc=com", "filterCriteria", "objectClass=person", "searchSubTree", "on");
		// The mapping holds just the two forwards this action returns here, looked up by name.
		ActionMapping mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward("adminLogin", "/adminLogin.jsp", false));
		mapping.addForwardConfig(new ActionForward("ldapConfigure", "/forms/ldap_configure.jsp", false));
		// The request carries no parameters, the page map collects what the action stores, such as
		// its messages, and the response is null.
		return new TDSConnectionCheckAction().checkLDAPConnection(mapping, form,
				DirectoryJobsTest.request(new HashMap<String, String>(), page), null);
	}
}
