package com.torlavex.cs.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.cs.ChangeServerFixture;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.Bootstrap;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.actions.ManageBrowsableQueries;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.dynamicroles.SaveReadSecurityAjax;
import com.torlavex.cs.homepage.BrowsableQueries;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.ChangePasswordResult;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserMgr;
import com.torlavex.cs.user.UserMigration;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.report.InstallPredefinedReports;
import com.torlavex.cs.report.LastViewed;
import com.torlavex.cs.servlet.PTAdminAction;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.util.ESignatureMgr;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.LoginUtilsAjax;
import com.torlavex.cs.util.NameValueBean;
import com.torlavex.cs.webservices.ChangeService;
import com.torlavex.cs.webservices.LoginFault;
import com.torlavex.cs.webservices.SsoTokenFault;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.LicenseManager;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.TDSUtils;
import com.torlavex.cs.util.ServiceLocator;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.action.DynaActionFormClass;
import org.apache.struts.config.FormBeanConfig;
import org.apache.struts.config.FormPropertyConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The directory jobs of a running server: Bootstrap.startup on a copy of the web app's WEB-INF, against
 * the CM engine and directory stand-ins on loopback. A user's job is tried up to the licence check, which
 * refuses, and then from just behind it, with a token from CcmApi.activateUser.
 */
public class DirectoryJobsTest {
	public static final String DB = "/ccmdb/change";
	static InMemoryDirectoryServer directory;

	@BeforeClass
	public static void start() throws Exception {
		startChangeServer(Collections.<String, String>emptyMap());
	}

	@AfterClass
	public static void stop() throws Exception {
		stopChangeServer();
	}

	/**
	 * Starts the stand-ins on loopback and the change server on a copy of the web app's WEB-INF, its
	 * rds_config.xml naming the directory stand-in, with the given text added to the given wsconfig files.
	 */
	public static void startChangeServer(Map<String, String> wsconfigAdditions) throws Exception {
		File webInf = ChangeServerFixture.copyWebInf("directory-jobs");
		// where a separate licence process finds its JVM (the CM installation's jre) and its jars (the war's)
		Files.createDirectories(ChangeServerFixture.ccmHome.toPath());
		Files.createSymbolicLink(ChangeServerFixture.ccmHome.toPath().resolve("jre"), Paths.get(System.getProperty("java.home")));
		FileUtils.copyDirectory(new File("target/licenseprocess"), new File(webInf, "lib"));
		Path wsconfig = webInf.toPath().resolve("wsconfig");
		for (Map.Entry<String, String> addition : wsconfigAdditions.entrySet())
			Files.write(wsconfig.resolve(addition.getKey()), addition.getValue().getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		ChangeServerFixture.start();
		directory = ChangeServerFixture.directory;
		for (int i = 0; i < 100 && ServiceLocator.privilegeProvider().getAllPossiblePrivilegesForAUser("alice", DB).isEmpty(); i++)
			Thread.sleep(100);
	}

	public static void stopChangeServer() throws Exception {
		ChangeServerFixture.stop();
	}

	public static String text(String key, Object... args) {
		return PTUtility.getSystemData().getResourceString(key, args);
	}

	/**
	 * alice changes her password from the change-password dialog (LoginUtilsAjax): the call itself meets the
	 * licence check; behind it a password against the directory's policy is refused with the rule it breaks,
	 * a good one is taken, and her login then checks the new password (up to the licence refusal).
	 */
	@Test
	public void aliceChangesHerPassword() throws Exception {
		LoginUtilsAjax ajax = new LoginUtilsAjax();
		String token = new CcmApi().activateUser("alice", DB, null, "User");
		try {
			ajax.authenticateAndChangeUserPassword(token, "alice456", "alice123");
			fail("the licence check passed");
		} catch (AjaxException e) {
			assertEquals(text("licenseNotFound"), e.getMessage());
		}
		// the policy the dialog's page (ChangePasswordAction) shows, behind the licence check
		PasswordPolicyParameters policy = TDSUtils.getPasswordPolicy(TDSService.getLocalUsersLogonName("alice"));
		assertEquals(6, policy.getMinLength());
		assertEquals(1, policy.getMinNumericChars());

		// what the method runs next, with alice's logon name
		String logon = com.torlavex.cs.user.UserUtils.getLogonName("alice");
		assertEquals("alice", logon);
		ChangePasswordResult result = changePassword(logon, "ab1", "alice123");
		assertTrue(result.getMessage(), result.getMessage().startsWith(text("passwordPolicyConformanceFailed", "")));
		assertTrue(result.getMessage(), result.getMessage().contains("6"));
		result = changePassword(logon, "alice456", "wrong1");
		assertEquals(text("tdsPasswdWrongOldPassword"), result.getMessage());
		result = changePassword(logon, "alice456", "alice123");
		assertTrue(String.valueOf(result.getMessage()), result.isAuthenticated() && result.getMessage() == null);

		assertEquals(text("authenticationFailed"), ajax.login("alice", "alice123", "User", DB).getErrorMessage());
		assertEquals(text("licenseNotFound"), ajax.login("alice", "alice456", "User", DB).getErrorMessage());

		// the directory user's own change without a session (LdapUserUtilsAjax.changeUserPassword: name, old, new)
		assertEquals("loginResult(" + StringUtils.valueToJSString(text("tdsPasswdWrongOldPassword")) + ");",
				LdapUserUtilsAjax.changeUserPassword("alice", "alice123", "alice789"));
		assertEquals("loginResult(null);", LdapUserUtilsAjax.changeUserPassword("alice", "alice456", "alice789"));
		assertEquals(text("licenseNotFound"), ajax.login("alice", "alice789", "User", DB).getErrorMessage());
	}

	/**
	 * Logins without a password: a directory single sign-on token (SOAP ssoLogin, LoginUtils.performSsoLogin)
	 * that the directory holds for bob reaches the licence check, an unknown one is refused; CsAPI's switch to
	 * another user (LoginUtils.switchUser) reaches the licence check too, and so does a password-free login.
	 */
	@Test
	public void passwordFreeLoginsReachTheLicenceCheck() throws Exception {
		directory.modify("uid=bob,ou=People,dc=torlavex,dc=com", new Modification(ModificationType.REPLACE, "tdsSSOToken", "sso-bob-1"));
		ChangeService soap = new ChangeService();
		try {
			soap.ssoLogin("sso-bob-1", DB, "User");
			fail("the licence check passed");
		} catch (LoginFault e) {
			assertEquals(text("licenseNotFound"), e.getMessage());
		}
		try {
			soap.ssoLogin("sso-nobody", DB, "User");
			fail("an unknown sign-on token was taken");
		} catch (SsoTokenFault e) {
			assertEquals(text("invalidSsoToken"), e.getMessage());
		}
		try {
			LoginUtils.switchUser("carol", "User", DB);
			fail("the licence check passed");
		} catch (LoginException e) {
			assertEquals(text("licenseNotFound"), e.getMessage());
		}
		// with password-free login set, a login only looks the user up
		ServiceLocator.appSettings().putBoolean("ldap.password_free_login", true);
		try {
			assertEquals(text("licenseNotFound"), new LoginUtilsAjax().login("carol", "anything", "User", DB).getErrorMessage());
			assertEquals(text("tdsAuthCredentialsError"), new LoginUtilsAjax().login("nobody", "anything", "User", DB).getErrorMessage());
		} finally {
			ServiceLocator.appSettings().putBoolean("ldap.password_free_login", false);
		}
	}

	/**
	 * An e-signature on a CR (ESignatureMgr, as PTaction's signing runs it for carol's token): her password
	 * re-authenticates her against the directory and the signature carries her name and verifies; a wrong
	 * password is refused.
	 */
	@Test
	public void carolSignsWithHerDirectoryPassword() throws Exception {
		String admin = new CcmApi().activateDatabaseAdmin(DB);
		PTError error = new PTError();
		ChangeApi api = new ChangeApi(error);
		FormData submit = new FormData();
		submit.addAttribute(new FormAttribute("crstatus", "entered", true));
		submit.addAttribute(new FormAttribute("problem_synopsis", "To sign", true));
		String crid = api.ccmSubmitProblem(admin, submit);
		JApiCSQuery found = api.ccmCRCVQuery(RequestTracker.instance().beginRequest(new CcmApi().GetActiveUserInfo(admin), "sign"),
				DB, "problem_number='" + crid + "'", "%problem_number", "");
		int cvid = found.ret_cvs.getValue()[0].getCvid();

		String token = new CcmApi().activateUser("carol", DB, null, "User");
		String signature = XmlMgrBase.GetXMLVersion() + "<e_signatures><e_signature><digest/><version/><digest_algorithm/>"
				+ "<message><fullname/><username>carol</username><date/><purpose>approve</purpose><comment>fine</comment>"
				+ "<attribute>approval</attribute><cvid>" + cvid + "</cvid><create_time/></message></e_signature></e_signatures>";
		ESignatureMgr signer = new ESignatureMgr(error);
		signer.LoadESignature(signature);
		try {
			signer.generateESignature("carol999", token);
			fail("a wrong password signed");
		} catch (LoginException e) {
			assertEquals(text("authenticationFailed"), e.getMessage());
		}
		signer = new ESignatureMgr(error);
		signer.LoadESignature(signature);
		signer.generateESignature("carol123", token);
		assertTrue(error.getMessage(), signer.verifySignatures());
		String signed = signer.toXML();
		assertTrue(signed, signed.contains("<fullname>Carol Clark</fullname>") && signed.contains("<digest_algorithm>SHA2</digest_algorithm>"));
	}

	/**
	 * An Admin's user and group pages (LdapUserUtilsAjax, LdapGroupUtilsAjax) meet the licence check; behind it
	 * the Admin lists the directory's users, finds one by an attribute, creates a user (as CsAPI's create-user
	 * call does) and a group with the new user in it, and reads the group's members.
	 */
	@Test
	public void anAdminListsFindsCreatesAndGroupsUsers() throws Exception {
		String admin = new CcmApi().activateDatabaseAdmin(DB);
		LicenseManager licences = ServiceLocator.licenseManager();
		String refusal = text("licenseNotFoundAdmin", licences.getLicensePath(), licences.getLicenseFile());
		try {
			new LdapUserUtilsAjax().getUsers(admin);
			fail("the licence check passed");
		} catch (AjaxException e) {
			assertEquals(refusal, e.getMessage());
		}
		try {
			new LdapGroupUtilsAjax().getMembers(admin, "Developers", false);
			fail("the licence check passed");
		} catch (AjaxException e) {
			assertEquals(refusal, e.getMessage());
		}

		// getUsers, after the check
		List<DisplayName> users = TDSService.getUserDisplayNames(TDSService.getUserListForCache(PTUtility.getSystemData().getUserNameFormat()));
		Collections.sort(users);
		assertEquals("[alice, bob, carol]", names(users).toString());
		// queryUsers, after the check: the users whose attribute matches
		assertEquals("[bob]", names(TDSService.getUserDisplayNames(TDSService.getUserListForCache("sn=Bak*",
				PTUtility.getSystemData().getUserNameFormat()))).toString());
		// queryAllUsers, after the check
		List<ProfileBean> found = LdapCacheService.getLdapUsersProfileBeans("sn=Bak*", Arrays.asList("mail"));
		assertEquals(1, found.size());
		assertEquals("bob", found.get(0).getUid());
		assertEquals("bob@localhost", found.get(0).getMail());

		// the counts the user pages check against their thresholds; CsAPI counts a created user in at once
		assertEquals(3, ServiceLocator.userCountCache().getCountAndUpdate());
		assertEquals(2, ServiceLocator.groupCountCache().getCountAndUpdate());
		TDSService.createUser("dave", "dave12");
		ServiceLocator.userCountCache().incrementCountAndRefresh(1);
		// a background count queued before the user was made may land after the increment; the next one counts 4
		for (int i = 0; i < 50 && ServiceLocator.userCountCache().getCountAndUpdate() != 4; i++)
			Thread.sleep(100);
		assertEquals(4, ServiceLocator.userCountCache().getCountAndUpdate());
		assertEquals("dave", LdapCacheService.authenticateUser("dave", "dave12").getAttrIdVal("tdsSYNERGYUserName"));
		LdapGroupUtils.createAGroup("Testers", "");
		LdapGroupUtils.addUserOrGroupToGroup("Testers", "dave");
		LdapGroupUtils.addUserOrGroupToGroup("Testers", "Developers");
		assertEquals(Arrays.asList("Testers"), LdapGroupUtils.getUsersGroups("dave"));
		assertEquals(Arrays.asList("Testers"), ServiceLocator.ldapUserGroupCache().getAUsersGroups("dave", true));
		assertEquals(Arrays.asList("Developers", "Engineering", "Testers"), LdapGroupUtils.getUsersGroups("alice"));
		// getMembers, after the check: the users of the group, then with its nested groups
		assertEquals("[dave]", names(groupMembers("Testers", false)).toString());
		assertEquals("[Developers, dave]", names(groupMembers("Testers", true)).toString());
		assertEquals("[alice, bob]", names(groupMembers("Developers", true)).toString());
		// queryGroups and getMemberProfiles, after the check
		assertEquals(Arrays.asList("Developers", "Engineering", "Testers"), LdapGroupUtils.getGroups("*"));
		List<String> uids = new ArrayList<String>();
		for (ProfileBean member : LdapCacheService.getLdapGroupMembersProfileBeans("Developers", Collections.<String>emptyList(), false))
			uids.add(member.getUid());
		Collections.sort(uids);
		assertEquals(Arrays.asList("alice", "bob"), uids);
	}

	/**
	 * alice's preference set from a page (LdapUserUtilsAjax.setStringPreference) meets the licence check;
	 * behind it the preference is saved to her preferences entry and read back, from the directory and cached.
	 */
	@Test
	public void aUsersPreferenceIsSavedAndReadBack() throws Exception {
		String token = new CcmApi().activateUser("carol", DB, null, "User");
		try {
			new LdapUserUtilsAjax().setStringPreference(token, "home_page", "queries");
			fail("the licence check passed");
		} catch (AjaxException e) {
			assertEquals(text("licenseNotFound"), e.getMessage());
		}
		UserInfo carol = new CcmApi().GetActiveUserInfo(token);
		Hashtable<String, String> preference = new Hashtable<String, String>();
		preference.put("home_page", "queries");
		PTError error = new PTError();
		UserPreferenceMgr.processPreferences(carol.getUser(), preference, false, error);
		assertEquals("", error.getMessage());
		assertEquals("queries", TDSService.getUserPreferences("carol").get("home_page"));
		assertEquals("queries", UserPreferenceMgr.getUserProfileValue(carol, "home_page", "none", false));
		assertEquals("queries", UserPreferenceMgr.getUserProfileValue(carol, "home_page", "none", true));
		preference.put("home_page", "");
		UserPreferenceMgr.processPreferences(carol.getUser(), preference, true, error);
		assertEquals("none", UserPreferenceMgr.getUserProfileValue(carol, "home_page", "none", true));
	}

	/**
	 * The Admin's export of the databases' users for the directory, behind the licence check of its page
	 * (ExportUsersAction): the export (what ExportDBUserUtilsAjax.exportDBUsers starts) writes the CM users of
	 * the chosen database to rds_synergy_users.xml with the default password and e-mail, which the export page's
	 * link then downloads.
	 */
	@Test
	public void anAdminExportsTheDatabaseUsers() throws Exception {
		String admin = new CcmApi().activateDatabaseAdmin(DB);
		UserInfo adminInfo = new CcmApi().GetActiveUserInfo(admin);
		UserMigration export = new UserMigration();
		export.setToken(admin);
		export.setUser(adminInfo.getUser());
		export.setDbList(new String[] { DB });
		export.setDefaultPassword("%username-1");
		export.setDefaultEmail("%username@example.com");
		String message = export.initiateUserExport(adminInfo);
		String xml = FileUtils.readFileToString(new File(PTUtility.getWsfilesDir(adminInfo.getUser()), "rds_synergy_users.xml"), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<uid>alice</uid>") && xml.contains("<mail>alice@example.com</mail>"));
		assertTrue(message, message.startsWith(text("java0403", "").trim()));

		// the file downloaded from the export's page (PTAdminAction viewUserXMLFile, behind the licence check)
		RequestParameters download = new RequestParameters();
		download.addParameter("ACTION_FLAG", "viewUserXMLFile");
		download.addParameter("role", "Admin");
		download.addParameter("token", admin);
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> !method.getName().equals("getOutputStream") ? null
						: new ServletOutputStream() {
							public void write(int b) {
								body.write(b);
							}

							public boolean isReady() {
								return true;
							}

							public void setWriteListener(WriteListener listener) {
							}
						});
		Method work = PTAdminAction.class.getDeclaredMethod("performAction", RequestParameters.class, HttpServletRequest.class,
				HttpServletResponse.class);
		work.setAccessible(true);
		work.invoke(new PTAdminAction(), download, request(Collections.<String, String>emptyMap(),
				Collections.<String, Object>singletonMap("User-Agent", "Java")), response);
		assertEquals(xml.replace("\r\n", "\n"), body.toString("UTF-8").replace("\r\n", "\n"));
	}

	/**
	 * bob's last viewed CRs (LdapCacheService, kept in the cache while he works) are written to his cn=bobExt
	 * entry when he logs out (LoginUtils.logout, which also ends his session and hands his licence back to the
	 * licence manager, here the one that refused it) and read back from there.
	 */
	@Test
	public void bobsLastViewedCrsOutliveHisSession() throws Exception {
		CcmApi ccm = new CcmApi();
		String token = ccm.activateUser("bob", DB, null, "User");
		LdapCacheService.addLastViewedCRCvid(token, 4711);
		LdapCacheService.addLastViewedCRCvid(token, 4712);
		assertEquals(Arrays.asList(4712, 4711), cvids(LdapCacheService.getLastViewedCrCvidList(token, true)));
		assertEquals(null, LdapLastViewedMgr.getLdapLastViewed("bob"));

		final LicenseManager licences = ServiceLocator.licenseManager();
		final List<Object> released = new ArrayList<Object>();
		ServiceLocator.setLicenseManager((LicenseManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { LicenseManager.class },
				(proxy, method, args) -> {
					if (method.getName().equals("attemptLicenseRelease"))
						released.add(args[0]);
					return method.invoke(licences, args);
				}));
		try {
			LoginUtils.logout(token);
		} finally {
			ServiceLocator.setLicenseManager(licences);
		}
		assertEquals(Arrays.asList("bob"), released);
		assertEquals(null, PTUtility.getSessionTable().getUserTable().getActiveUserInfo(token));
		List<LastViewed> stored = LdapLastViewedMgr.getLdapLastViewed("bob");
		assertEquals(1, stored.size());
		assertEquals(DB, stored.get(0).getDatabasePath());
		assertEquals(Arrays.asList(4712, 4711), cvids(stored.get(0).getCrCvids()));
	}

	/**
	 * The project-security data (the application data subtree) exported to an LDIF file (CsAPI's export,
	 * TDSService.exportProjectSecurityDataFromRDS) and imported again (importProjectSecurityDataToRDS) brings
	 * back a project that was lost in between.
	 */
	@Test
	public void projectSecurityDataGoesToLdifAndBack() throws Exception {
		String project = "cn=Apollo,ou=Projects," + TDSService.CONFIG_SEARCH_BASE;
		directory.add("dn: " + project, "objectClass: top", "objectClass: rdsChangeProject", "cn: Apollo", "description: to the moon");
		String file = TDSService.exportProjectSecurityDataFromRDS("en");
		String ldif = FileUtils.readFileToString(new File(PTUtility.getTempDir(), file), StandardCharsets.UTF_8);
		assertTrue(ldif, ldif.contains("description: to the moon"));
		directory.delete(project);
		TDSService.importProjectSecurityDataToRDS(file, "en", false);
		assertEquals("to the moon", directory.getEntry(project).getAttributeValue("description"));
	}

	/**
	 * The directory's version entry for Change: a missing one is made at version 1, which asks for the upgrade
	 * that installs the predefined reports; the upgrade sets version 2, and CsAPI's migration reset sets 1 again.
	 */
	@Test
	public void theDirectoryVersionEntryMarksTheUpgrade() throws Exception {
		String entry = "cn=Version Number," + TDSService.CHANGE_VERSION;
		if (directory.getEntry(entry) != null)
			directory.delete(entry);
		InstallPredefinedReports install = new InstallPredefinedReports();
		assertTrue(install.needsUpgrade());
		assertEquals("1", directory.getEntry(entry).getAttributeValue("tdsVersion"));
		TDSService.updateChangeVersionInLdap("2");
		assertFalse(install.needsUpgrade());
		TDSService.updateChangeVersionInLdap("1");
		assertTrue(install.needsUpgrade());
		assertEquals("1", directory.getEntry(entry).getAttributeValue("tdsVersion"));
	}

	/**
	 * An Admin's search for the users of a CM role (LdapUserUtilsAjax.getUserListWithCmRole) meets the licence
	 * check; behind it the users of the server's databases who hold a matching role come back (the roles from
	 * the process's CCM_ROLES list), and "No privilege" finds the directory users that no database knows.
	 */
	@Test
	public void anAdminFindsTheUsersOfACmRole() throws Exception {
		String admin = new CcmApi().activateDatabaseAdmin(DB);
		try {
			LdapUserUtilsAjax.getUserListWithCmRole(admin, "dev*", Arrays.asList("mail"));
			fail("the licence check passed");
		} catch (AjaxException e) {
			LicenseManager licences = ServiceLocator.licenseManager();
			assertEquals(text("licenseNotFoundAdmin", licences.getLicensePath(), licences.getLicenseFile()), e.getMessage());
		}
		List<String> databases = ServiceLocator.databaseInfoProvider().getAllDatabaseNames();
		assertEquals("[alice]", uids(ServiceLocator.userQueryService().getUsersWithCmRole("dev*", databases)).toString());
		assertEquals("[alice, bob, carol]", uids(ServiceLocator.userQueryService().getUsersWithCmRole("*", databases)).toString());
		TDSService.createUser("eve", "eve123");
		try {
			List<String> unknown = uids(ServiceLocator.userQueryService().getUsersWithCmRole(text("noPrivilege"), databases));
			assertTrue(unknown.toString(), unknown.contains("eve") && !unknown.contains("alice") && !unknown.contains("carol"));
		} finally {
			directory.delete(directory.searchForEntry("dc=torlavex,dc=com", SearchScope.SUB, "(tdsSYNERGYUserName=eve)").getDN());
		}
	}

	/**
	 * The read security values an Admin saves (SaveReadSecurityAjax, behind its licence check: UserMgr) go to the
	 * users' preferences entries and into the session of a user who is logged in; the user's other preferences stay.
	 */
	@Test
	public void anAdminSavesReadSecurityValues() throws Exception {
		String admin = new CcmApi().activateDatabaseAdmin(DB);
		LicenseManager licences = ServiceLocator.licenseManager();
		List<NameValueBean> values = Arrays.asList(new NameValueBean("bob", "groupa"));
		try {
			new SaveReadSecurityAjax().saveReadSecurityValues(admin, values);
			fail("the licence check passed");
		} catch (AjaxException e) {
			assertEquals(text("licenseNotFoundAdmin", licences.getLicensePath(), licences.getLicenseFile()), e.getMessage());
		}
		String token = new CcmApi().activateUser("bob", DB, null, "User");
		Hashtable<String, String> preference = new Hashtable<String, String>();
		preference.put("home_page", "reports");
		UserPreferenceMgr.processPreferences("bob", preference, false, new PTError());
		new UserMgr().updateUsersReadSecurityValues(new CcmApi().GetActiveUserInfo(admin), values);
		assertEquals("groupa", LdapCacheService.getReadSecurityValue("bob"));
		assertEquals("groupa", TDSService.getUserPreferences("bob").get("user_read_security_value"));
		assertEquals("reports", TDSService.getUserPreferences("bob").get("home_page"));
		UserInfo bob = new CcmApi().GetActiveUserInfo(token);
		assertEquals("groupa", bob.getReadSecurityValue());
		bob.setReadSecurityValue("");
		bob.initReadSecurityValue();
		assertEquals("groupa", bob.getReadSecurityValue());
	}

	/**
	 * carol's choice of browsable queries (ManageBrowsableQueries' saveBrowsableQueries, behind the licence check of
	 * the action) is saved to her cn=carolExt entry and read back from there and from the cache.
	 */
	@Test
	public void carolsBrowsableQueriesAreSavedAndReadBack() throws Exception {
		String token = new CcmApi().activateUser("carol", DB, null, "User");
		Map<String, Object> page = new java.util.HashMap<String, Object>();
		DynaActionForm form = form("token", token, "actionFlag", "saveBrowsableQueries",
				"browseQueriesAsJSON", "[{\"name\":\"Entered CRs\",\"configType\":\"3\"}]");
		Method save = ManageBrowsableQueries.class.getDeclaredMethod("saveBrowsableQueries", UserInfo.class,
				HttpServletRequest.class, DynaActionForm.class, boolean.class);
		save.setAccessible(true);
		UserInfo carol = new CcmApi().GetActiveUserInfo(token);
		assertEquals(String.valueOf(page), "blockSuccess",
				save.invoke(new ManageBrowsableQueries(), carol, request(Collections.<String, String>emptyMap(), page), form, false));
		assertEquals(text("successSavingBrowsableQueries"), page.get("message"));
		BrowsableQueries stored = LdapBrowsableQueriesMgr.getLdapBrowsableQueries("carol");
		assertEquals(1, stored.getBrowsableQueries().size());
		assertEquals("Entered CRs", stored.getBrowsableQueries().get(0).getName());
		assertEquals(6, stored.getBrowsableQueries().get(0).getConfigType());
		assertEquals("crstatus='entered'", stored.getConfigFile().GetQueryEntry("Entered CRs").GetQryString());
		assertEquals(stored.getTimeStamp(), LdapBrowsableQueriesMgr.getLdapBrowseTimeStamp("carol"));
		assertEquals("Entered CRs", LdapCacheService.getBrowsableQueries(carol, false, false, true).getBrowsableQueries().get(0).getName());
	}

	/**
	 * The profile cache thread (started by Bootstrap) holds the directory profiles of the CM users, and an empty
	 * one for a CM user of the databases (DbUtils.getAllUsersFromAllDatabases) whom the directory does not hold.
	 */
	@Test
	public void theProfileCacheHoldsTheUsersProfiles() throws Exception {
		LdapUserInfoCache cache = LdapCacheService.getLdapUserInfoCache();
		for (int i = 0; i < 100 && !cache.doesCacheContainProfileEntry("carol"); i++)
			Thread.sleep(100);
		assertEquals("Alice", cache.getProfile("alice").get("user_first_name"));
		assertEquals("carol@localhost", cache.getProfile("carol").get("user_email"));
		// a pass once the database's users are known: a CM user without a directory entry holds an empty profile
		Method pass = ProfileCacheThread.class.getDeclaredMethod("updateProfileCache");
		pass.setAccessible(true);
		pass.invoke(null);
		assertEquals(Collections.emptyMap(), cache.getProfile("jsmith"));
	}

	/**
	 * The server registers its CR database in the directory's application registry (TdsApplicationRegistrar,
	 * which Bootstrap's ServerUtils.initializeTdsApplicationRegistry starts): an application server entry
	 * under the change tool's OID with the database's alias, and its web facilities at the server's base URL.
	 */
	@Test
	public void theCrDatabaseIsRegisteredInTheDirectory() throws Exception {
		String registry = "tdsTLSToolOID=1.3.6.1.4.1.15265.2,ou=Application Registry,dc=torlavex,dc=com";
		List<SearchResultEntry> facilities = Collections.emptyList();
		for (int i = 0; i < 100 && facilities.size() < 2; i++) {
			Thread.sleep(100);
			if (directory.getEntry(registry) != null)
				facilities = directory.search(registry, SearchScope.SUB, "(objectClass=tdsApplicationFacility)").getSearchEntries();
		}
		List<SearchResultEntry> servers = directory.search(registry, SearchScope.SUB, "(objectClass=tdsApplicationServer)").getSearchEntries();
		assertEquals(1, servers.size());
		assertTrue(servers.get(0).toLDIFString(), Arrays.asList(servers.get(0).getAttributeValues("tdsExtendedTLSAttribute")).contains("change"));
		assertEquals(2, facilities.size());
		for (SearchResultEntry facility : facilities)
			assertTrue(facility.toLDIFString(), facility.getAttributeValue("tdsBaseURL").startsWith(PTUtility.getBaseUrl()));
	}

	private static List<String> uids(List<ProfileBean> profiles) {
		List<String> list = new ArrayList<String>();
		for (ProfileBean profile : profiles)
			list.add(profile.getUid());
		Collections.sort(list);
		return list;
	}

	private static List<Integer> cvids(CV[] cvs) {
		List<Integer> list = new ArrayList<Integer>();
		for (CV cv : cvs)
			list.add(cv.getCvid());
		return list;
	}

	@SuppressWarnings("unchecked")
	private static List<DisplayName> groupMembers(String group, boolean nested) throws Exception {
		Method m = LdapGroupUtilsAjax.class.getDeclaredMethod("getMembers", String.class, boolean.class);
		m.setAccessible(true);
		return (List<DisplayName>) m.invoke(new LdapGroupUtilsAjax(), group, nested);
	}

	private static List<String> names(List<DisplayName> names) {
		List<String> list = new ArrayList<String>();
		for (DisplayName name : names)
			list.add(name.getName());
		return list;
	}

	/** A form of the given properties (name, value, ...), as Struts fills a DynaActionForm from a request. */
	public static DynaActionForm form(String... properties) throws Exception {
		FormBeanConfig formBean = new FormBeanConfig();
		formBean.setName("form");
		formBean.setType(DynaActionForm.class.getName());
		for (int i = 0; i < properties.length; i += 2)
			formBean.addFormPropertyConfig(new FormPropertyConfig(properties[i], "java.lang.String", ""));
		DynaActionForm form = (DynaActionForm) DynaActionFormClass.createDynaActionFormClass(formBean).newInstance();
		for (int i = 0; i < properties.length; i += 2)
			form.set(properties[i], properties[i + 1]);
		return form;
	}

	/** A request with these parameters, keeping the attributes an action sets in the map. */
	public static HttpServletRequest request(final Map<String, String> parameters, final Map<String, Object> attributes) {
		return (HttpServletRequest) Proxy.newProxyInstance(DirectoryJobsTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("getParameter"))
							return parameters.get(args[0]);
						if (method.getName().equals("setAttribute"))
							return attributes.put((String) args[0], args[1]);
						return attributes.get(args[0]);
					}
				});
	}

	/**
	 * The local admin (local_admin.xml) changes the password from the same dialog, behind the licence check;
	 * the file keeps it encrypted and the Admin login takes it; five wrong passwords lock the account, which
	 * stays locked for the right one until the locked tag is removed from the file.
	 */
	@Test
	public void theLocalAdminsPasswordAndLockOut() throws Exception {
		LocalAdminService localAdmin = ServiceLocator.getLocalAdminService();
		LicenseManager licences = ServiceLocator.licenseManager();
		String refusal = text("licenseNotFoundAdmin", licences.getLicensePath(), licences.getLicenseFile());
		String token = new CcmApi().activateDatabaseAdmin(DB);
		try {
			new LoginUtilsAjax().authenticateAndChangeUserPassword(token, "admin2", "admin");
			fail("the licence check passed");
		} catch (AjaxException e) {
			assertEquals(refusal, e.getMessage());
		}
		String logon = com.torlavex.cs.user.UserUtils.getLogonName(localAdmin.getDatabaseAdmin());
		assertEquals("admin", logon);
		assertEquals(text("tdsPasswdWrongOldPassword"), changePassword(logon, "admin2", "wrong").getMessage());
		assertTrue(changePassword(logon, "admin2", "admin").isAuthenticated());
		File file = new File(PTUtility.getWsconfigDir(), "local_admin.xml");
		String xml = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<password>") && !xml.contains("admin2") && !xml.contains("</password-unencrypted>"));

		LoginUtilsAjax ajax = new LoginUtilsAjax();
		assertEquals(refusal, ajax.login("admin", "admin2", "Admin", DB).getErrorMessage());
		for (int i = 0; i < 5; i++)
			assertEquals(text("authenticationFailed"), ajax.login("admin", "admin", "Admin", DB).getErrorMessage());
		assertTrue(FileUtils.readFileToString(file, StandardCharsets.UTF_8).contains("<locked"));
		assertEquals(text("localAdminAccountLockMsg"), ajax.login("admin", "admin2", "Admin", DB).getErrorMessage());
		FileUtils.writeStringToFile(file, FileUtils.readFileToString(file, StandardCharsets.UTF_8)
				.replaceAll("<locked\\s*/>|<locked>\\s*</locked>", ""), StandardCharsets.UTF_8);
		assertTrue(file.setLastModified(System.currentTimeMillis() + 2000));
		assertEquals(refusal, ajax.login("admin", "admin2", "Admin", DB).getErrorMessage());
		// locked and opened again: the count starts afresh, so one wrong password does not lock it once more
		for (int i = 0; i < 5; i++)
			assertEquals(text("authenticationFailed"), ajax.login("admin", "admin", "Admin", DB).getErrorMessage());
		FileUtils.writeStringToFile(file, FileUtils.readFileToString(file, StandardCharsets.UTF_8)
				.replaceAll("<locked\\s*/>|<locked>\\s*</locked>", ""), StandardCharsets.UTF_8);
		assertTrue(file.setLastModified(System.currentTimeMillis() + 4000));
		assertEquals(text("authenticationFailed"), ajax.login("admin", "admin", "Admin", DB).getErrorMessage());
		assertFalse(FileUtils.readFileToString(file, StandardCharsets.UTF_8).contains("<locked"));
		assertEquals(refusal, ajax.login("admin", "admin2", "Admin", DB).getErrorMessage());
	}

	private static ChangePasswordResult changePassword(String logon, String newPassword, String oldPassword) throws Exception {
		Method m = LoginUtilsAjax.class.getDeclaredMethod("changeUserPassword", String.class, String.class, String.class);
		m.setAccessible(true);
		try {
			return (ChangePasswordResult) m.invoke(new LoginUtilsAjax(), logon, newPassword, oldPassword);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}
}
