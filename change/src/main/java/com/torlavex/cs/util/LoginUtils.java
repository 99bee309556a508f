package com.torlavex.cs.util;

import com.hcl.ds.ldap.LdapUtil;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.DatabaseAndRole;
import com.torlavex.cs.DatabaseUnavailableException;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.dynamicroles.ProjectsUtils;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.internal.services.RemoteServerLoginException;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.ldap.NoTdsSsoTokenException;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSInformation;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.ldap.TdsAuthenticationException;
import com.torlavex.cs.ldap.TdsSsoTokenUtils;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserUtils;
import com.torlavex.tds.common.TDSAccountExpiredException;
import com.torlavex.tds.common.TDSException;
import com.torlavex.tds.common.TDSInactiveUserException;
import com.torlavex.tds.common.TDSInvalidCredentialsException;
import com.torlavex.tds.common.TDSLogonNotPermittedException;
import com.torlavex.tds.common.TDSNoSuchObjectException;
import com.torlavex.tds.common.TDSPasswordExpiredException;
import com.torlavex.tds.common.TDSPasswordLockOutException;
import com.torlavex.tds.common.TDSPasswordResetException;
import com.torlavex.tds.common.TDSSSOException;
import com.torlavex.tds.common.TDSUserLockedException;
import com.torlavex.tds.engine.ldap.jndi.TDSUser;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.InvalidSearchFilterException;

import org.apache.log4j.Logger;

/**
 * This class contains all of the PT 'business methods' that deal with login.
 */
public class LoginUtils {
	private static final Logger log = Logger.getLogger(LoginUtils.class);

	/**
	 * doors component desktop license
	 */
	public static final String DOORS_LICENSE_KEY =
		"{78AFF404-9610-4D9D-ALBF-LB8A6BD797AE}";

	// license keys of the utility integrations, selected by index in appLogin
	private static final String UTIL_LICENSE_KEY0 =
		"{F3CA5737-C5DA-11CF-8F28-00AA0060FD48}";

	private static final String UTIL_LICENSE_KEY1 =
		"{4F241DB1-EE9F-11D0-9824-006097C99E51}";

	private static final String UTIL_LICENSE_KEY2 =
		"{1420ABC1-EAC7-11CE-A81B-444553540000}";

	private static final String UTIL_LICENSE_KEY3 =
		"{ACA97E00-0C7D-11d2-A484-00C04F8EFB69}";

	private static final String UTIL_LICENSE_KEY4 =
		"{54274112-7A5E-11d2-875F-00A0C93C09B3}";

	private static final String UTIL_LICENSE_KEY5 =
		"{D27CDB70-AE6D-11cf-96B8-444553540000}";

	private static final String UTIL_LICENSE_KEY6 =
		"{5512D122-5CC6-11CF-8D67-00AA00BDCE1D}";

	private static final String UTIL_LICENSE_KEY7 =
		"{0002DF01-0000-0000-C000-000000000046}";

	private static final String UTIL_LICENSE_KEY8 =
		"{D7020416-18AB-11D0-B16A-0080C7920B88}";

	private static final String UTIL_LICENSE_KEY9 =
		"{BB339A46-7C49-11d2-9BF3-00C04FA34789}";

	// temp token specific members

	private static final Map<String, TokenInfo> tokenMap =
		new ConcurrentHashMap<String, TokenInfo>();

	private static SecureRandom random = null;

	private static long lastTokenCacheUpdateTime = System.currentTimeMillis();

	static {
		try {
			random = SecureRandom.getInstance("DRBG");
		} catch (NoSuchAlgorithmException e) {
			log.error(e);
		}
	}

	static class TokenInfo {
		private long timeStamp;
		private String token;

		public TokenInfo(String token) {
			this.token = token;
			timeStamp = System.currentTimeMillis();
		}

		public String getToken() {
			return token;
		}

		public long getCreationTime() {
			return timeStamp;
		}
	}

	public static String getTemporaryToken(String token) {
		String tempToken = null;

		do {
			tempToken = String.valueOf(random.nextLong() & Long.MAX_VALUE); // so it is never negative
		} while (tokenMap.containsKey(tempToken));

		TokenInfo info = new TokenInfo(token); // take current time
		tokenMap.put(tempToken, info);
		canUpdateTempTokensCache();
		return tempToken;
	}

	public static String getTokenValue(String tempToken) {
		String token = null;

		TokenInfo info = tokenMap.get(tempToken);

		if (info != null) {
			long creationTime = info.getCreationTime();
			long tokenExpiryTimeMins =
					ServiceLocator.appSettings().getAbsLong(
						"util.temp_token_expiry_time_mins", 2);
			// compare creation time with current time
			if (System.currentTimeMillis() - creationTime < tokenExpiryTimeMins * 60 * 1000)
				token = info.getToken();

			tokenMap.remove(tempToken); // remove irrespective of whether token is
																	// expired or not
		}

		return token;
	}

	private static void canUpdateTempTokensCache() {
		long updateTime =
				ServiceLocator.appSettings().getAbsLong(
					"util.periodic_thread.temp_token_update_time_mins", 60 * 12);
		long currentTime = System.currentTimeMillis();

		if (currentTime - lastTokenCacheUpdateTime > updateTime * 60 * 1000) {
			lastTokenCacheUpdateTime = currentTime;
			deleteStaleTokens();
		}
	}

	public static void deleteStaleTokens() {
		ServiceLocator.getGenericThreadPool().execute(new Runnable() {
			public void run() {
				long tokenExpiryTimeInMillis =
						ServiceLocator.appSettings().getAbsLong(
							"util.temp_token_expiry_time_mins", 2) * 60 * 1000;
				long currentTimeInMillis = System.currentTimeMillis();

				for (Map.Entry<String, TokenInfo> entry : tokenMap.entrySet()) {
					if (currentTimeInMillis - entry.getValue().getCreationTime() > tokenExpiryTimeInMillis)
						tokenMap.remove(entry.getKey());
				}
			}
		});
	}

	/**
	 * Performs a pre-login check. Ensures:
	 * <ul>
	 * <li>Valid TDS server information.</li>
	 * <li>The Synergy process package is installed.</li>
	 * <li>Synergy sessions are available.</li>
	 * <li>Valid license server information is set.</li>
	 * <li>Valid central-CR database is set.</li>
	 * </ul>
	 *
	 * Returns a <code>LoginResult</code> object containing any error/status
	 * messages generated.
	 */
	public static LoginResult preLogin(String userName, String password) {
		LoginResult loginResult = new LoginResult();

		try {
			performPreLoginCheck();
		} catch (LoginException e) {
			loginResult.setPreLoginCheckSuccess(false);
			loginResult.setErrorMessage(e.getMessage());
			return loginResult;
		}

		try {
			loginResult = authenticate(userName, password, true);
		} catch (LoginException e) {
			Throwable t = e.getCause();

			if (loginResult == null) {
				loginResult = new LoginResult();
			}

			// Authentication failure may not necessarily be because of
			// incorrect password. This means the username could be an
			// Full name, Employee ID or Email or may be the userid
			// or dn is does not exist.
			if (t == null) {
				loginResult.setErrorMessage(e.getMessage());
				log.info("Authentication failed for user '" + userName + "'.");
			} else if (t instanceof TDSNoSuchObjectException
					|| t instanceof InvalidSearchFilterException
					|| t instanceof InvalidNameException
					|| t instanceof TDSInvalidCredentialsException
					|| t instanceof AuthenticationException) {
				loginResult.setErrorMessage(PTUtility.getSystemData()
						.getResourceString("authenticationFailed"));
				log.info("Authentication failed for user '" + userName + "'.");
			}
			// On a successful LDAP bind, TDS returns this information.
			else if (t instanceof TDSPasswordExpiredException) {
				log.info("Password expired for " + userName);
				// Set this exception ONLY if its a changeUser and then
				// differentiate based on whether or not he can change
				// his password
				String dbUserName = TDSService.getSynergyUserName(userName);
				if (dbUserName != null) {
					loginResult.setSynergyUserName(dbUserName);
					loginResult.setPasswordExpired(true);
					loginResult.setAuthSuccess(true);
					loginResult.setPasswordPolicy(TDSUtils.getPasswordPolicy());
					if (canUserChangePassword(userName)) {
						loginResult.setCanUserChangePassword(true);
						loginResult.setErrorMessage(PTUtility.getSystemData()
								.getResourceString("tdsPasswdExpiredMessage"));
					} else {
						loginResult.setErrorMessage(PTUtility.getSystemData()
								.getResourceString("tdsPasswdExpiredContactAdmin"));
					}
				} else {
					// User is not a change user.
					loginResult.setErrorMessage(PTUtility.getSystemData()
							.getResourceString("nonChangeUser", userName));
					log.info(userName + " is not a change user");
				}
			} else if (t instanceof TDSPasswordResetException) {
				log.info("Password has been reset for " + userName);
				// First check whether user is a change user or not as other users
				// (non-change) cannot change password
				String dbUserName = TDSService.getSynergyUserName(userName);
				if (dbUserName != null) {
					loginResult.setSynergyUserName(dbUserName);
					loginResult.setAuthSuccess(true);
					loginResult.setCanUserChangePassword(true);
					loginResult.setPasswordReset(true);
					loginResult.setPasswordPolicy(TDSUtils.getPasswordPolicy());
					loginResult.setErrorMessage(PTUtility.getSystemData()
							.getResourceString("tdsPasswdResetMessage"));
				} else {
					loginResult.setErrorMessage(PTUtility.getSystemData()
							.getResourceString("nonChangeUser", userName));
				}
			} else if (t instanceof TDSInactiveUserException) {
				loginResult.setErrorMessage(PTUtility.getSystemData()
						.getResourceString("tdsUserDisabled"));
				log.info("User " + userName + " is disabled.");
			} else if (t instanceof TDSPasswordLockOutException) {
				loginResult.setErrorMessage(StringBundle.forName("531_patch")
						.getResourceString("tdsUserLocked"));
				log.info("User " + userName + " password is locked.");
			} else if (t instanceof TDSUserLockedException) {
				log.info("Account for user '" + userName + "' is locked.");
				loginResult.setErrorMessage(StringBundle.forName("531_patch")
						.getResourceString("tdsUserLocked"));
			} else if (t instanceof TDSAccountExpiredException) {
				log.info("Account for user '" + userName + "' is expired.");
				loginResult.setErrorMessage(PTUtility.getSystemData()
						.getResourceString("tdsUserAccountExpired"));
			} else if (t instanceof TDSLogonNotPermittedException) {
				log.info("USer Login is not permitted at this time.");
				loginResult.setErrorMessage(PTUtility.getSystemData()
						.getResourceString("tdsNoLogonPermitted"));
			} else if (t instanceof CommunicationException) {
				loginResult.setPreLoginCheckSuccess(false);
				loginResult.setErrorMessage(PTUtility.getSystemData().getResourceString(
						"tdsConnectionCheck"));
				log.info("Unable to establish connection with RDS");
			} else if (t instanceof NamingException) {
				loginResult.setPreLoginCheckSuccess(false);
				loginResult.setErrorMessage(PTUtility.getSystemData().getResourceString(
						"tdsConnectionCheck"));
				log.info("Unable to establish connection with RDS");
			} else if (t instanceof LoginException) {
				loginResult.setErrorMessage(t.getMessage());
			}
		}

		if (loginResult.isAuthSuccess()) {
			List<DatabaseAndRole> databasesWithRolesList = null;
			String lowerCaseUserName = null;

			String localAdminUserId =
					ServiceLocator.getLocalAdminService().getLocalAdminUserId();

			// User logged in as ccm_root, existing flow....
			if (userName.equals(localAdminUserId)) {
				lowerCaseUserName = ServiceLocator.getLocalAdminService().getDatabaseAdmin();
			} else {
				lowerCaseUserName = TDSService.getSynergyUserName(userName);
			}

			if (lowerCaseUserName != null) {
				if (PTUtility.getSystemData().isLowerCaseLdapUsernamesEnabled()) {
					lowerCaseUserName = lowerCaseUserName.toLowerCase();
				}
				databasesWithRolesList =
						UserUtils.getValidDatabasesWithWebRolesByUser(lowerCaseUserName);
				loginResult.setDatabaseAndRole(databasesWithRolesList);
			} else {
				loginResult.setAuthSuccess(false);
				loginResult.setErrorMessage(PTUtility.getSystemData().getResourceString(
						"nonChangeUser", userName));
				log.info(userName + " is not a change user");
			}
		}

		return loginResult;
	}

	public static String performSsoLogin(String token, String database, String webRole)
			throws TDSSSOException, NamingException, NoTdsSsoTokenException,
			LoginException {

		TDSUser tdsUser = TdsSsoTokenUtils.validateSsoToken(token);

		// pre-auth check on central-CR database on a central server, else on context database
		performPreAuthorizeCheck(ServiceLocator.getServerTypeService().isCentralServer()
				? PTUtility.getSystemData().getCentralCrDatabase() : database, webRole);

		// call authorize method with tdsUser's synergy username
		try {
			if (ServiceLocator.getServerTypeService().isCentralServer()) {
				return authorizeOnCentralAndContextDatabase(
						tdsUser.getAttrIdVal("tdsSYNERGYUserName"), database, webRole);
			} else {
				return authorizeOnLocalDatabase(
						tdsUser.getAttrIdVal("tdsSYNERGYUserName"), database, null,
						webRole);
			}
		} catch (LoginException e) {
			// Pass a licence refusal's message through as-is, as switchUser does
			if (e.getCause() instanceof LicensingException)
				throw new LoginException(e.getCause().getMessage(), e.getCause());
			throw e;
		}
	}

	/**
	 * Performs a pre-check for login requests for a specific user, district, or
	 * database. Ensures:
	 * <ul>
	 * <li>Valid TDS server information.</li>
	 * <li>The Synergy process package is installed.</li>
	 * <li>Synergy sessions are available.</li>
	 * <li>Valid license server information is set.</li>
	 * <li>Valid central-CR database is set.</li>
	 * </ul>
	 * if pre-login check is valid then it logs in the user.
	 *
	 * Throws LoginException if any invalidation occurs.
	 */
	public static String performLogin(String userName, String password,
			String webRole, String database) throws LoginException {

		// perform prelogin check; throw LoginException if it fails
		performPreLoginCheck();
		// pre-check passed, further logon procedure in login().
		return login(userName, password, webRole, database);
	}

	/**
	 * Logs a user in.
	 *
	 * Returns the user token string on success.
	 */
	public static String login(String userName, String password, String webRole,
			String database) throws LoginException {
		return userLogin(userName, password, webRole, database).getToken();
	}

	/**
	 * Logs a user in.
	 * 
	 */
	public static LoginResult userLogin(String userName, String password, String webRole,
			String database) throws LoginException {
		// Verify that the server type is valid
		if (!webRole.equals("Admin")
				&& ServiceLocator.getServerTypeService().isRemoteServer()) {
			throw new LoginException(PTUtility.getSystemData().getResourceString(
					"userLoginToRemoteErrMsg"));
		}

		// authentication and authorization token.
		String userToken;
		try {
			LoginResult loginResult =
					authenticateAndAuthorize(userName, password, webRole, database, false);
			userToken = loginResult.getToken();
			if (PTUtility.getSystemData().isSessionSharingEnabled()) {
				TdsSsoTokenUtils.manageSsoToken(userToken);
			}
			return loginResult;
		} catch (LoginException loginException) {
			Throwable cause = loginException.getCause();

			// auth/authorization failure may not necessarily be
			// because of incorrect password. This means the username
			// could be an UID, Employee ID or DN that is does not exist.
			String message = null;
			if (loginException instanceof DatabaseUnavailableException) {
				throw loginException;
			} else if (cause == null) {
				log.info("Authentication failed for user '" + userName + "'.");
				message = loginException.getMessage();
			} else if (cause instanceof TDSNoSuchObjectException
					|| cause instanceof InvalidSearchFilterException
					|| cause instanceof InvalidNameException
					|| cause instanceof TDSInvalidCredentialsException) {
				log.info("Authentication failed for user '" + userName + "'.");
				message = PTUtility.getSystemData().getResourceString("authenticationFailed");
			}
			// On a successful LDAP bind, TDS returns this information.
			else if (cause instanceof TDSPasswordExpiredException) {
				if (canUserChangePassword(userName)) {
					message = PTUtility.getSystemData().getResourceString(
							"tdsPasswdExpiredMessage");
				} else {
					message = PTUtility.getSystemData().getResourceString(
							"tdsPasswdExpiredContactAdmin");
				}
			} else if (cause instanceof TDSPasswordResetException) {
				message = PTUtility.getSystemData().getResourceString(
						"tdsPasswdResetMessage");
			} else if (cause instanceof TDSInactiveUserException) {
				log.info("User " + userName + " is disabled.");
				message = PTUtility.getSystemData().getResourceString("tdsUserDisabled");
			} else if (cause instanceof TDSPasswordLockOutException) {
				log.info("User " + userName + " password is locked.");
				message = StringBundle.forName("531_patch").getResourceString(
						"tdsUserLocked");
			} else if (cause instanceof TDSUserLockedException) {
				log.info("Account for user '" + userName + "' is locked.");
				message = StringBundle.forName("531_patch").getResourceString(
						"tdsUserLocked");
			} else if (cause instanceof TDSAccountExpiredException) {
				log.info("Account for user '" + userName + "' is expired.");
				message = PTUtility.getSystemData().getResourceString(
						"tdsUserAccountExpired");
			} else if (cause instanceof TDSLogonNotPermittedException) {
				log.info("USer Login is not permitted at this time.");
				message = PTUtility.getSystemData().getResourceString("tdsNoLogonPermitted");
			} else if (cause instanceof CommunicationException) {
				log.info("Unable to establish connection with RDS");
				message = PTUtility.getSystemData().getResourceString("tdsConnectionCheck");
			} else if (cause instanceof NamingException) {
				log.info("Unable to establish connection with RDS");
				message = PTUtility.getSystemData().getResourceString("tdsConnectionCheck");
			} else {
				// Pass the error message through as-is
				if (cause instanceof LicensingException) {
					throw new LoginException(cause.getMessage(), cause);
				} else {
					message = cause.getMessage();
				}
			}
			throw new LoginException(message);
		}
	}

	/**
	 * Switches user.
	 *
	 * Returns the user token string on success.
	 */
	public static String switchUser(String userName, String webRole, String database)
			throws LoginException {

		// Verify that the server type is valid
		if (ServiceLocator.getServerTypeService().isRemoteServer()) {
			throw new LoginException(PTUtility.getSystemData().getResourceString(
					"userLoginToRemoteErrMsg"));
		}

		String userToken = null;

		try {
			userToken = getUserToken(userName, webRole, database);
		} catch (LoginException loginException) {
			Throwable cause = loginException.getCause();
			// Authentication failure may not necessarily be because of incorrect
			// password. This means the username could be an
			// UID, Full name, Employee ID or Email and may be the DN that does not
			// exist.
			String message = null;
			if (loginException instanceof DatabaseUnavailableException)
				throw loginException;
			else if (cause == null) {
				log.info("Authentication failed for user '" + userName + "'.");
				message = loginException.getMessage();
			} else {
				// Pass the error message through as-is
				if (cause instanceof LicensingException) {
					throw new LoginException(cause.getMessage(), cause);
				} else {
					message = cause.getMessage();
				}
			}
			throw new LoginException(message);
		}

		return userToken;
	}

	private static String getUserToken(String reqUserName, String interfaceName,
			String database) throws LoginException {
		String userToken = null;
		try {
			if (ServiceLocator.getServerTypeService().isCentralServer()) {
				userToken = authorizeOnCentralAndContextDatabase(reqUserName, database, interfaceName);
			} else {
				userToken = authorizeOnLocalDatabase(reqUserName, database, null, interfaceName);
			}

			UserInfo userInfo = new CcmApi().GetActiveUserInfo(userToken);
			if (userInfo == null)
				return userToken;
			else
				return userInfo.getToken();
		} catch (CcmApiException ce) {
			throw new LoginException(ce);
		} catch (RuntimeException e) {
			log.debug("Could not authenticate user " + reqUserName + ".");
			throw new LoginException(PTUtility.getSystemData().getResourceString(
					"java0565", e.getMessage()), e);
		}
	}

	/**
	 * Authorizes a user on a given database.
	 *
	 * (For use by the change manager to authenticate a user on a remote
	 * database. Similar to the <code>login</code> method, but does not call
	 * ccmcommand.exe with -create_s (which would create a new session). Simply
	 * logs in the user and assigns a token.)
	 *
	 * @param userName
	 *                the name of the user to be authorized
	 * @param webRole
	 *                the role
	 * @param contextDatabase
	 *                the database the user works in
	 *
	 * @return a token if the user was authorized, otherwise null.
	 */
	public static String authorize(String userName, String webRole, String contextDatabase)
			throws LoginException {
		String userToken = null;
		String crDatabase = null;

		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			// authorize central-CR on central-CR
			crDatabase = PTUtility.getSystemData().getCentralCrDatabase();
			// pre-auth check on central database only
			performPreAuthorizeCheck(crDatabase, webRole);
			userToken = authorizeOnCentralAndContextDatabase(userName, contextDatabase, webRole);
		} else {
			// authorize local on local
			// pre-auth check on local-replica database
			performPreAuthorizeCheck(contextDatabase, webRole);
			userToken = authorizeOnLocalDatabase(userName, contextDatabase, null, webRole);
		}

		return userToken;
	}

	/**
	 * Authenticates and authorizes a user.
	 *
	 * @throws LoginException
	 *                 if either authentication or authorization fails.
	 */
	private static LoginResult authenticateAndAuthorize(String userName,
			String password, String webRole, String database, boolean expiry)
			throws LoginException {
		if (ServiceLocator.getServerTypeService().isCentralServer()
				&& !webRole.equals("Admin")) {
			return authenticateAndAuthorizeCentral(userName, password, webRole, database,
					expiry);
		}

		validateLoginParameters(userName, password, webRole, database);

		LoginResult loginResult = authenticate(userName, password, expiry);

		// Try to authorize the user on the local DB.
		try {
			if (PTUtility.getSystemData().isLowerCaseLdapUsernamesEnabled()) {
				loginResult.setToken(authorizeOnLocalDatabase(loginResult
						.getSynergyUserName().toLowerCase(), database, null, webRole));
			} else {
				loginResult.setToken(authorizeOnLocalDatabase(loginResult
						.getSynergyUserName(), database, null, webRole));
			}
		} catch (LoginException loginException) {
			// if password is about to expire, return loginResult.
			if (loginResult.getDaysToExpire() > 0) {
				return loginResult;
			} else {
				throw loginException;
			}
		}
		return loginResult;
	}

	/**
	 * Authenticates and authorizes central user.
	 *
	 */
	private static LoginResult authenticateAndAuthorizeCentral(String userName,
			String password, String webRole, String database, boolean expiry)
			throws LoginException {

		validateLoginParameters(userName, password, webRole, database);

		// Try to authenticate the user. Authentication failures are thrown as
		// a LoginException.
		LoginResult loginResult = authenticate(userName, password, expiry);

		// Try to authorize the user on the DB.
		try {
			if (PTUtility.getSystemData().isLowerCaseLdapUsernamesEnabled()) {
				loginResult.setToken(authorizeOnCentralAndContextDatabase(loginResult
						.getSynergyUserName().toLowerCase(), database, webRole));
			} else {
				loginResult.setToken(authorizeOnCentralAndContextDatabase(loginResult
						.getSynergyUserName(), database, webRole));
			}
		} catch (LoginException loginException) {
			// if password is about to expire, return loginResult.
			if (loginResult.getDaysToExpire() > 0) {
				return loginResult;
			} else {
				// In all other cases where authorization fails, throw
				// loginException.
				throw loginException;
			}
		}
		return loginResult;
	}

	/**
	 * Authorizes user on given central-CR and context database
	 *
	 * @param userName
	 *                the name of the user to be authorized
	 * @param contextDatabase
	 *                the context database, may be null or empty
	 * @param webRole
	 *                the role
	 * @return the token on the central-CR database
	 * @throws LoginException
	 *                 if authorization on either database fails
	 */
	public static String authorizeOnCentralAndContextDatabase(String userName,
			String contextDatabase, String webRole) throws LoginException {
		String crDatabase = PTUtility.getSystemData().getCentralCrDatabase();
		String crToken = authorizeOnLocalDatabase(userName, crDatabase, contextDatabase, webRole);

		UserInfo userInfo = getUserInfo(crToken);
		try {
			// Only authorize on the context database if it is different from the
			// central-CR database.
			if (contextDatabase != null && !contextDatabase.equals("")
					&& !crDatabase.equals(contextDatabase)) {
				// Check that the context database is known.
				DatabaseInfoProvider dbInfoProvider = ServiceLocator.databaseInfoProvider();

				DatabaseEntry dbEntry = dbInfoProvider.getDatabase(contextDatabase);
				if (dbEntry == null) {
					String msg = PTUtility.getStringProvider().getResourceString(
							"loginUnknownDatabaseX", contextDatabase);
					throw new LoginException(msg);
				}

				String contextToken = "";
				if (dbInfoProvider.isDatabaseLocal(contextDatabase))
					contextToken = authorizeOnLocalDatabase(userName, contextDatabase, null,
							"_InternalUser");
				else
					contextToken =
							authorizeOnRemoteDatabase(userName, contextDatabase,
									"_InternalUser");

				ServiceLocator.taskTokens().addTaskToken(userName, contextDatabase,
						contextToken);
			}
		} catch (LoginException le) {
			// Expire old user
			PTUtility.getSessionTable().getUserTable().expireUser(userInfo);
			throw le;
		}
		return crToken;
	}

	/**
	 * Authorize a user on a remote database. Look up the URL associated with the
	 * passed database and contact that server.
	 *
	 * @param userName
	 *                the name of the user to be authorized
	 * @param contextDatabase
	 *                the remote database
	 * @param webRole
	 *                the role
	 * @throws LoginException
	 *                 an error occurred. This can *also* mean the user does not have
	 *                 permission on the remote server.
	 * @return The token, if successful
	 */
	public static String authorizeOnRemoteDatabase(String userName,
			String contextDatabase, String webRole) throws LoginException {
		String url =
				ServiceLocator.databaseInfoProvider().getRemoteServerUrlFromDatabaseName(
						contextDatabase);
		if (url == null) {
			throw new LoginException(PTUtility.getSystemData().getResourceString(
					"loginUnknownDatabaseUrl", contextDatabase));
		}
		return authorizeOnRemoteServer(userName, contextDatabase, url, webRole);
	}

	/**
	 * Authorize a user on a database on a remote server. This attempts to login
	 * the user to the remote server using internal web credentials.
	 *
	 * @param userName
	 *                the name of the user to be authorized
	 * @param contextDatabase
	 *                the remote database
	 * @param remoteServerUrl
	 *                the URL of the remote server
	 * @param webRole
	 *                the role
	 * @throws LoginException
	 *                 an error occurred. This can *also* mean the user does not have
	 *                 permission on the remote server.
	 * @return The token, if successful
	 */
	public static String authorizeOnRemoteServer(String userName, String contextDatabase,
			String remoteServerUrl, String webRole) throws LoginException {
		try {
			String challengeString = ChallengeResponseStrings.generate();
			return ServiceLocator.remoteServerFactory().connectTo(remoteServerUrl)
					.authorizeOnDatabase(challengeString, userName, contextDatabase, webRole);

		} catch (RemoteServerLoginException ex) {
			Throwable cause = ex.getCause();
			// Note: this could be from the bad user/password, OR because of an
			// internal error on the remote server.
			log.info("Failed to login " + userName + " to remote database "
					+ contextDatabase + ". " + cause.getMessage());
			throw new LoginException(cause);
		} catch (ChangeRuntimeException ex) {
			log.info("Failed to login " + userName + " to remote database "
					+ contextDatabase + ". " + ex.getMessage());
			RemoteServer server =
					ServiceLocator.remoteServers().getRemoteServer(remoteServerUrl);
			throw new LoginException(PTUtility.getSystemData().getResourceString(
					"loginUnknownRemoteError", contextDatabase, server.getName()), ex);
		}
	}

	/**
	 * Authenticates and authorizes a User in local database. This will be used to
	 * sign-in a user in local or stand-alone database.
	 */
	public static LoginResult loginAdmin(String userId, String password, String webRole,
			String database) {
		LoginResult loginResult;

		try {
			loginResult = authenticateAndAuthorize(userId, password, webRole, database, true);
		} catch (LoginException loginException) {
			Throwable cause = loginException.getCause();
			loginResult = new LoginResult();

			// Authentication failure may not necessarily be because of incorrect
			// password. This means the username could be an
			// Full name, Employee ID or Email or may be the userid or dn is does not
			// exist.
			if (cause == null) {
				loginResult.setErrorMessage(loginException.getMessage());
				log.info("Authentication failed for user '" + userId + "'.");
			} else if (cause instanceof TDSNoSuchObjectException
					|| cause instanceof InvalidSearchFilterException
					|| cause instanceof InvalidNameException
					|| cause instanceof TDSInvalidCredentialsException
					|| cause instanceof AuthenticationException) {
				loginResult.setErrorMessage(PTUtility.getSystemData()
						.getResourceString("authenticationFailed"));
				log.info("Authentication failed for user '" + userId + "'.");
			}
			// On a successful LDAP bind, TDS returns this information.
			else if (cause instanceof TDSPasswordExpiredException) {
				log.info("Password expired for " + userId);
				// Set this exception ONLY if its a changeUser and then
				// differentiate based on whether or not he can change his password
				String dbUserName = TDSService.getSynergyUserName(userId);
				if (dbUserName != null) {
					loginResult.setSynergyUserName(dbUserName);
					loginResult.setPasswordExpired(true);
					loginResult.setAuthSuccess(true);
					loginResult.setPasswordPolicy(TDSUtils.getPasswordPolicy());
					if (canUserChangePassword(userId)) {
						loginResult.setCanUserChangePassword(true);
						loginResult.setErrorMessage(PTUtility.getSystemData()
								.getResourceString("tdsPasswdExpiredMessage"));
					} else {
						loginResult.setErrorMessage(PTUtility.getSystemData()
								.getResourceString("tdsPasswdExpiredContactAdmin"));
					}
				} else {
					// User is not a change user.
					loginResult.setPreLoginCheckSuccess(true);
					loginResult.setErrorMessage(PTUtility.getSystemData()
							.getResourceString("nonChangeUser", userId));
				}
			} else if (cause instanceof TDSPasswordResetException) {
				log.info("Password reset for " + userId);
				// First check whether user is a change user or not as other users
				// (non-change) cannot change password
				String dbUserName = TDSService.getSynergyUserName(userId);
				if (dbUserName != null) {
					loginResult.setSynergyUserName(dbUserName);
					loginResult.setPasswordReset(true);
					loginResult.setAuthSuccess(true);
					loginResult.setPasswordPolicy(TDSUtils.getPasswordPolicy());
					loginResult.setCanUserChangePassword(true);
					loginResult.setErrorMessage(PTUtility.getSystemData()
							.getResourceString("tdsPasswdResetMessage"));
				} else {
					loginResult.setPreLoginCheckSuccess(true);
					loginResult.setErrorMessage(PTUtility.getSystemData()
							.getResourceString("nonChangeUser", userId));
				}
			} else if (cause instanceof TDSInactiveUserException) {
				loginResult.setErrorMessage(PTUtility.getSystemData()
						.getResourceString("tdsUserDisabled"));
				log.info("User " + userId + " is disabled.");
			} else if (cause instanceof TDSPasswordLockOutException) {
				loginResult.setErrorMessage(StringBundle.forName("531_patch")
						.getResourceString("tdsUserLocked"));
				log.info("User " + userId + " password is locked.");
			} else if (cause instanceof TDSUserLockedException) {
				log.info("Account for user '" + userId + "' is locked.");
				loginResult.setErrorMessage(StringBundle.forName("531_patch")
						.getResourceString("tdsUserLocked"));
			} else if (cause instanceof TDSAccountExpiredException) {
				log.info("Account for user '" + userId + "' is expired.");
				loginResult.setErrorMessage(PTUtility.getSystemData()
						.getResourceString("tdsUserAccountExpired"));
			} else if (cause instanceof TDSLogonNotPermittedException) {
				log.info("User Login is not permitted at this time.");
				loginResult.setErrorMessage(PTUtility.getSystemData()
						.getResourceString("tdsNoLogonPermitted"));
			} else if (cause instanceof CommunicationException) {
				loginResult.setPreLoginCheckSuccess(false);
				loginResult.setErrorMessage(PTUtility.getSystemData().getResourceString(
						"authServerUnavailable"));
				log.info("Unable to establish connection with RDS");
			} else if (cause instanceof NamingException) {
				loginResult.setPreLoginCheckSuccess(false);
				loginResult.setErrorMessage(PTUtility.getSystemData().getResourceString(
						"authServerUnavailable"));
				log.info("Unable to establish connection with RDS");
			} else if (cause instanceof LicensingException) {
				loginResult.setErrorMessage(cause.getMessage());
			} else if (cause instanceof LoginException) {
				loginResult.setErrorMessage(cause.getMessage());
			}
		}
		return loginResult;
	}

	public static String loginSynergyIntegration(String userName, String webRole,
			String database, String paramName, String token) throws LoginException {
		PTError error = new PTError();
		String userToken;
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			userToken = authorizeOnCentralAndContextDatabase(userName, database, webRole);
		} else if (ServiceLocator.getServerTypeService().isStandAloneServer()) {
			userToken = authorizeOnLocalDatabase(userName, database, null, webRole);
		} else {
			throw new LoginException(PTUtility.getStringProvider().getResourceString(
					"notCentralServer"));
		}

		try {
			UserInfo userInfo = new CcmApi().GetActiveUserInfo(userToken);
			boolean isTokenValid =
					DatabaseAccessFactory.getDatabaseAccess(database, error)
							.validateRouterToken(userInfo, token, paramName);
			if (!isTokenValid) {
				throw new LoginException(PTUtility.getSystemData().getResourceString(
						"java0564", userName));
			}
		} catch (CcmApiException cae) {
			if (error.isFatalError()) {
				log.info("Could not login due to authentication command failure: "
						+ error.getMessage());
			}
			throw new LoginException(PTUtility.getSystemData().getResourceString(
					"java0565", cae.getMessage()), cae);
		} catch (RuntimeException re) {
			log.debug("Could not authenticate user " + userName + ".");
			throw new LoginException(PTUtility.getSystemData().getResourceString(
					"java0565", re.getMessage()), re);
		}

		return userToken;
	}

	public static UserInfo appLogin(String reqUserName, String interfaceName,
			String database, String key, String integration, int index)
			throws LoginException {

		String userName = null;
		CcmApi ccmApi;
		UserInfo userInfo = null;
		String userToken = null;
		String localDatabaseName = null;
		String remoteDatabaseName = null;
		LocalAdminService las = null;

		if (reqUserName == null || interfaceName == null || database == null
				|| key == null) {
			String[] args = { reqUserName, interfaceName, database };
			throw new LoginException(PTUtility.getSystemData().getResourceString(
					"java0569", args));
		}

		// Only the Admin role may log in to a remote server
		if (!interfaceName.equals("Admin")
				&& ServiceLocator.getServerTypeService().isRemoteServer()) {
			throw new LoginException(PTUtility.getSystemData().getResourceString(
					"userLoginToRemoteErrMsg"));
		}

		// a DOORS client must present the DOORS key, followed by the server id if one is set
		if (index < 0) {
			String serverId = PTUtility.getSystemData().GetDoorsServerId();
			if (!key.toUpperCase().startsWith(DOORS_LICENSE_KEY))
				throw new LoginException(PTUtility.getSystemData().getResourceString(
						"java0570"));
			else if (serverId.length() != 0) {
				if (!key.equalsIgnoreCase(DOORS_LICENSE_KEY + serverId))
					throw new LoginException(PTUtility.getSystemData().getResourceString(
							"java0570"));
			}
		} else {

			switch (index) {
				case 0:
					if (!key.equalsIgnoreCase(UTIL_LICENSE_KEY0))
						throw new LoginException(PTUtility.getSystemData().getResourceString(
								"java0570"));
					break;

				case 1:
					if (!key.equalsIgnoreCase(UTIL_LICENSE_KEY1))
						throw new LoginException(PTUtility.getSystemData().getResourceString(
								"java0570"));
					break;

				case 2:
					if (!key.equalsIgnoreCase(UTIL_LICENSE_KEY2))
						throw new LoginException(PTUtility.getSystemData().getResourceString(
								"java0570"));
					break;

				case 3:
					if (!key.equalsIgnoreCase(UTIL_LICENSE_KEY3))
						throw new LoginException(PTUtility.getSystemData().getResourceString(
								"java0570"));
					break;

				case 4:
					if (!key.equalsIgnoreCase(UTIL_LICENSE_KEY4))
						throw new LoginException(PTUtility.getSystemData().getResourceString(
								"java0570"));
					break;

				case 5:
					if (!key.equalsIgnoreCase(UTIL_LICENSE_KEY5))
						throw new LoginException(PTUtility.getSystemData().getResourceString(
								"java0570"));
					break;

				case 6:
					if (!key.equalsIgnoreCase(UTIL_LICENSE_KEY6))
						throw new LoginException(PTUtility.getSystemData().getResourceString(
								"java0570"));
					break;

				case 7:
					if (!key.equalsIgnoreCase(UTIL_LICENSE_KEY7))
						throw new LoginException(PTUtility.getSystemData().getResourceString(
								"java0570"));
					break;

				case 8:
					if (!key.equalsIgnoreCase(UTIL_LICENSE_KEY8))
						throw new LoginException(PTUtility.getSystemData().getResourceString(
								"java0570"));
					break;

				case 9:
					if (!key.equalsIgnoreCase(UTIL_LICENSE_KEY9))
						throw new LoginException(PTUtility.getSystemData().getResourceString(
								"java0570"));
					break;

				default:
					throw new LoginException(PTUtility.getSystemData().getResourceString(
							"java0571", Integer.toString(index)));
			}
		}

		ccmApi = new CcmApi();

		try {
			las = ServiceLocator.getLocalAdminService();

			if (reqUserName.equals(las.getLocalAdminUserId())) {
				userName = las.getDatabaseAdmin();
			} else {
				TDSUser tdsUser = LdapCacheService.authenticateAppUser(reqUserName);
				userName = tdsUser.getAttrIdVal("tdsSYNERGYUserName");
			}
			if (userName == null || "".equals(userName)) {
				throw new LoginException(PTUtility.getSystemData().getResourceString(
						"nonChangeUser", reqUserName));
			}
		} catch (TdsAuthenticationException tex) {
			throw new LoginException(tex.getMessage(), tex);

		} catch (TDSPasswordExpiredException ex) {
			log.error(ex.getMessage());
			throw new LoginException(PTUtility.getSystemData().getResourceString(
					"tdsPasswdExpiredMessage"), ex);
		} catch (TDSPasswordResetException exp) {
			log.error(exp.getMessage());
			throw new LoginException(PTUtility.getSystemData().getResourceString(
					"tdsPasswdResetMessage"), exp);
		} catch (NamingException ne) {
			log.info(ne.getMessage());
			throw new LoginException(ne);
		}

		// on a central server the login goes to the central-CR database and the
		// requested database is passed on as the remote database
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			localDatabaseName = PTUtility.getSystemData().getCentralCrDatabase();
			remoteDatabaseName = database;
		} else {
			localDatabaseName = database;
			remoteDatabaseName = null;
		}

		// Checking the given database status before login using
		// the TDS username.
		LoginUtils.ensureDatabaseAvailable(localDatabaseName, interfaceName);

		localDatabaseName = DbUtils.normalizeDbName(localDatabaseName);

		try {
			// handle Admin role login.
			if (!interfaceName.equals("Admin")) {
				// get valid and active databases and role for user
				List<DatabaseAndRole> userSpecificDatabasesAndRole =
						getUserSpecificDatabasesAndRoles(userName, localDatabaseName);
				if (userSpecificDatabasesAndRole != null
						&& userSpecificDatabasesAndRole.size() == 1) {
					DatabaseAndRole databaseAndRole = userSpecificDatabasesAndRole.get(0);
					if (databaseAndRole.getWebRolesList().contains(interfaceName)) {
						userToken =
								ccmApi
										.loginIntegrationUser(userName, localDatabaseName,
												remoteDatabaseName, interfaceName, key, integration);
						userInfo = ccmApi.GetActiveUserInfo(userToken);
					}
				}
			} else {
				userToken =
						ccmApi.loginIntegrationUser(userName, localDatabaseName,
								remoteDatabaseName, interfaceName, key, integration);
				userInfo = ccmApi.GetActiveUserInfo(userToken);
			}
		} catch (CcmApiException ce) {
			String[] args =
					new String[] { userName, interfaceName, localDatabaseName };
			log.info("CRCHG0927E Login failed: user='" + userName + "', "
					+ "interface='" + interfaceName + "', " + "database='"
					+ localDatabaseName + "'.");
			throw new LoginException(ce);
		}

		if (userInfo == null)
			return null;

		// Validate LDAP users to see they have a role
		if (!validateRole(userInfo)) {
			String[] args =
					new String[] { userName, interfaceName, localDatabaseName };
			throw new LoginException(PTUtility.getSystemData().getResourceString(
					"noAdminRole", args));
		}

		return userInfo;
	}

	/**
	 * Pre check method to be executed when logging in via an application
	 */
	public static List<String> preLoginFetchingRoles(String reqUserName, String password,
			String database) throws LoginException {
		if (reqUserName == null || reqUserName.length() == 0 || password == null
				|| password.length() == 0 || database == null || database.length() == 0) {
			// missing credentials are reported as an authentication failure
			throw new LoginException(PTUtility.getSystemData().getResourceString(
					"authenticationFailed"));
		}

		// Logging in to a remote server is not allowed here
		if (ServiceLocator.getServerTypeService().isRemoteServer()) {
			throw new LoginException(PTUtility.getSystemData().getResourceString(
					"userLoginToRemoteErrMsg"));
		}

		LoginResult preLoginResult = preLogin(reqUserName, password);

		if (!preLoginResult.isAuthSuccess()) {
			throw new LoginException(preLoginResult.getErrorMessage());
		}
		List<DatabaseAndRole> databaseAndRole = preLoginResult.getDatabaseAndRole();
		List<String> roleList = new ArrayList<String>();
		// user will get web roles based on the given database
		for (int i = 0; i < databaseAndRole.size(); i++) {
			DatabaseAndRole dbRoleProp = databaseAndRole.get(i);

			if (database.equals(dbRoleProp.getDatabaseName())) {
				roleList.addAll(dbRoleProp.getWebRolesList());
			}

		}

		if (UserUtils.hasLocalDatabaseAdminRole(preLoginResult.getSynergyUserName(),
				database)) {
			roleList.add("Admin");
		}

		return roleList;

	}

	/**
	 * Authenticates a user.
	 *
	 * If checkExpiry is true and the password is about to expire, the returned
	 * LoginResult carries the days left until expiry, the password policy and a
	 * message for the user. The local admin user is never checked for expiry.
	 *
	 * @param userName
	 *                name of the user
	 * @param password
	 *                password of the user
	 * @param checkExpiry
	 *                boolean to indicate whether we need to check for password
	 *                expiry or not.
	 *
	 * @return a <code>LoginResult</code> object containing authentication status
	 *         along with password expiry information.
	 *
	 * @throws LoginException
	 *                 upon authentication failure, if the user is not a change
	 *                 user, or if the directory server cannot be reached.
	 *
	 */
	private static LoginResult authenticate(String userName, String password,
			boolean checkExpiry) throws LoginException {
		LoginResult loginResult = new LoginResult();
		String loginUserName = userName; // login name as entered
		TDSUser tdsUser = null; // TDSUser object
		int passwordExpirationTime = 0;
		String userId = null;
		try {

			LocalAdminService las = ServiceLocator.getLocalAdminService();

			if (userName.equals(las.getLocalAdminUserId())) {
				userId = las.authenticate(password);
				checkExpiry = false;
			} else {
				tdsUser = LdapCacheService.authenticateUser(userName, password);
				userId = tdsUser.getAttrIdVal("tdsSYNERGYUserName");
				passwordExpirationTime = tdsUser.getPasswordExpiryTime();
			}

			loginResult.setAuthSuccess(true);

			if (userId == null || "".equals(userId)) {
				throw new LoginException(PTUtility.getSystemData().getResourceString(
						"nonChangeUser", userName));
			}

			loginResult.setSynergyUserName(userId);

			if (checkExpiry && passwordExpirationTime > 0) {
				loginResult.setDaysToExpire(passwordExpirationTime);
				loginResult.setPasswordPolicy(TDSUtils.getPasswordPolicy());
				if (canUserChangePassword(loginUserName)) {
					loginResult.setCanUserChangePassword(true);
					loginResult.setErrorMessage(PTUtility.getSystemData()
							.getResourceString("tdsPasswdExpiryXMessage",
									passwordExpirationTime));
				} else {
					loginResult.setErrorMessage(PTUtility.getSystemData()
							.getResourceString("tdsPasswdContactAdmin",
									passwordExpirationTime));
				}
			}
		} catch (NamingException ne) {

			throw new LoginException(PTUtility.getSystemData().getResourceString(
					"tdsConnectionCheck"), ne);
		}

		return loginResult;
	}

	/**
	 * Authorizes a user on a task database. A local database is authorized
	 * directly; for a remote database the remote server is contacted.
	 *
	 * @param userName
	 *                the name of the user to be authorized
	 * @param database
	 *                the task database
	 * @param contextDatabase
	 *                the context database
	 * @param webRole
	 *                the role
	 *
	 * @return a token if the user was authorized, otherwise null.
	 */
	public static String authorizeOnTaskDatabase(String userName, String database,
			String contextDatabase, String webRole) throws LoginException,
			DatabaseUnavailableException {
		// if its a local, call the authorizeOnLocalDatabase(), else call the
		// authorizeOnRemoteDatabase() which in turn calls remote server's API.
		if (ServiceLocator.databaseInfoProvider().isDatabaseLocal(database)) {
			return authorizeOnLocalDatabase(userName, database, contextDatabase, webRole);
		} else {
			return authorizeOnRemoteDatabase(userName, database, webRole);
		}
	}

	/**
	 * Authorizes a user on a given database, handles initial DB validation.
	 *
	 * @param userName
	 *                the name of the user to be authorized
	 * @param database
	 *                the local database
	 * @param contextDatabase
	 *                the context database
	 * @param webRole
	 *                the role
	 * @return a token if the user was authorized, otherwise null.
	 */
	public static String authorizeOnLocalDatabase(String userName, String database,
			String contextDatabase, String webRole) throws LoginException,
			DatabaseUnavailableException {
		// remove any primary from db name
		database = DbUtils.normalizeDbName(database);

		// Checking the given database availability status before login.
		ensureDatabaseAvailable(database, webRole);

		UserInfo userInfo = null;

		try {
			CcmApi ccmApi = new CcmApi();
			String userToken = ccmApi.activateUserAndUpdate(userName, database,
					contextDatabase, webRole, true);
			userInfo = ccmApi.GetActiveUserInfo(userToken);
		} catch (CcmApiException ce) {
			throw new LoginException(ce);
		}
		boolean ok = false;
		ok = validateRole(userInfo);
		if (!ok) {
			PTUtility.getSessionTable().getUserTable().expireUser(userInfo);
			String[] args = { userName, webRole, database };
			throw new LoginException(PTUtility.getSystemData().getResourceString(
					"noAdminRole", args));
		}

		// After successfully adding the session, do license check
		try {
			userInfo.performLicenseCheck();
		} catch (LicensingException ex) {
			PTUtility.getSessionTable().getUserTable().expireUser(userInfo);
			throw new LoginException(ex);
		}

		return userInfo.getToken();
	}

	/**
	 * Returns true/false depending on whether or not the user may change his
	 * password. Returns false if this cannot be determined.
	 */
	private static boolean canUserChangePassword(String userId) {
		boolean userCanChangePassword = false;

		try {
			userCanChangePassword = TDSService.canUserChangePassword(userId);
		} catch (NamingException ne) {
			log.error("failed to find whether or not user can change password", ne);
		} catch (TDSException te) {
			log.error("failed to find whether or not user can change password", te);
		}
		return userCanChangePassword;
	}

	/**
	 * Check for database availability and throw an appropriate message.
	 *
	 * @param database
	 *                the database
	 * @param webRole
	 *                the role
	 */
	private static void ensureDatabaseAvailable(String database, String webRole)
			throws DatabaseUnavailableException {
		// check to see if db exists
		CcmApi ccmapi = new CcmApi();

		// For Admin login, database may be null
		if (webRole.equals("Admin") && database != null
				&& database.length() > 0) {
			if (!ccmapi.doesDatabaseExist(database)) {
				throw new DatabaseUnavailableException(PTUtility.getSystemData()
						.getResourceString("invalidDbAndRole"));
			}
		} else if (!webRole.equals("Admin")) {
			if (!ccmapi.doesDatabaseExist(database)) {
				throw new DatabaseUnavailableException(PTUtility.getSystemData()
						.getResourceString("invalidDbAndRole"));
			}

			DatabaseEntry dbEntry =
					ServiceLocator.databaseInfoProvider().getDatabase(database);

			if (dbEntry == null) {
				throw new DatabaseUnavailableException(PTUtility.getSystemData()
						.getResourceString("invalidDbAndRole"));
			}

			ErrorConstants.ErrorStatus status = dbEntry.getStatus();

			if (status == ErrorConstants.ErrorStatus.DISABLED) {
				throw new DatabaseUnavailableException(PTUtility.getSystemData()
						.getResourceString("databaseXDisabled", dbEntry.getLabel()));
			} else if (status == ErrorConstants.ErrorStatus.UNAVAILABLE) {
				throw new DatabaseUnavailableException(PTUtility.getSystemData()
						.getResourceString("databaseXUnavailable", dbEntry.getLabel()));
			} else if (status == ErrorConstants.ErrorStatus.PROTECTED) {
				throw new DatabaseUnavailableException(PTUtility.getSystemData()
						.getResourceString("databaseXDown", dbEntry.getLabel()));
			} else if (status.isOnline() == false) {
				throw new DatabaseUnavailableException(PTUtility.getSystemData()
						.getResourceString("databaseXUnavailable", dbEntry.getLabel()));
			}
		}

	}

	/**
	 * Validate the username and database name.
	 *
	 * @param userName
	 *                the name of the user.
	 * @param password
	 *                the password for the user.
	 * @param webRole
	 *                the role in which for user login.
	 * @param database
	 *                the name of the Synergy database to login to.
	 */
	private static void validateLoginParameters(String userName, String password,
			String webRole, String database) throws LoginException {
		String[] args = new String[] { userName, webRole, database };
		if ("".equals(userName) || "".equals(password) || "".equals(webRole)) {
			throw new LoginException(PTUtility.getSystemData().getResourceString(
					"java0566", args));
		}
		// The Admin role allows for an empty database
		if (!webRole.equals("Admin") && "".equals(database)) {
			throw new LoginException(PTUtility.getSystemData().getResourceString(
					"java0566", args));
		}
	}

	/**
	 * Validates the role for the logged in user. The _InternalUser role requires
	 * privileges on the database; other users need the admin role or a web role
	 * to be valid.
	 */
	private static boolean validateRole(UserInfo userInfo) throws LoginException {

		boolean ok = false;
		String role = userInfo.getRole();
		String userName = userInfo.getUser();

		int count = 0;

		if (role.equals("Admin")) {
			LocalAdminService las = ServiceLocator.getLocalAdminService();
			String admin = las.getDatabaseAdmin();
			if (admin.equals(userName)) {
				ok = true;
			} else {
				// Not central ccm_root...another user,
				// need to check if they've been given admin role explicitly.
				if (!ServiceLocator.databaseInfoProvider().isDatabaseLocal(
						userInfo.getDatabase())) {
					PTUtility.getSessionTable().getUserTable().expireUser(userInfo);
					throw new LoginException(PTUtility.getSystemData().getResourceString(
							"noAdminRole"));
				}

				ok = UserUtils.hasLocalDatabaseAdminRole(userName, userInfo.getDatabase());
			}
		} else if (role.equals("_InternalUser")) {
			/*
			 * the internal user needs at least one privilege on the database.
			 */

			List<String> globalPrivileges =
					ServiceLocator.privilegeProvider().getAllPossiblePrivilegesForAUser(
							userInfo.getUser(), userInfo.getDatabase());

			if (PTUtility.getSystemData().isProjectSecurityEnabled()) {

				/*
				 * add in those granted via environment, which are not stored in
				 * privilege cache map!
				 */
				if (ProjectsUtils.hasSynergyAccess(userInfo.getUser(), userInfo
						.getDatabase()))
					globalPrivileges.addAll((Collection<String>) ServiceLocator.privilegeProvider()
							.getCmPrivilegeProvider().getCmPrivilegeCache()
							.getDatabasePrivilegeMappings(userInfo.getDatabase()).get(
									userInfo.getUser()));

			}

			if (globalPrivileges.isEmpty() == true) {
				/*
				 * the user has no privileges on this database.
				 */
				PTUtility.getSessionTable().getUserTable().expireUser(userInfo);
				throw new LoginException(PTUtility.getSystemData().getResourceString(
						"noLoginAccess"));
			} else {
				ok = true;
			}

		} else {
			/*
			 * first check to see if process is installed - Send back different error
			 * messages depending on if we have a process configuration installed.
			 */
			if (PackageInstaller.isCRProcessInstalled() == false) {
				log.error("No process package is installed.");

				PTUtility.getSessionTable().getUserTable().expireUser(userInfo);

				throw new LoginException(PTUtility.getSystemData().getResourceString(
						"processNotInstalled"));
			} else {
				ok = hasWebRole(userInfo);

				if (ok == false) {
					log.error("User does not have access to log in.");

					/*
					 * The session was already created when the user was activated, so
					 * expire it.
					 */
					PTUtility.getSessionTable().getUserTable().expireUser(userInfo);

					throw new LoginException(PTUtility.getSystemData().getResourceString(
							"noLoginAccess"));
				}
			}
		}

		// if it was not ok, turn off cache for next retrieval...
		if (ok == false) {
			ServiceLocator.privilegeProvider().performOnDemandUpdate();
		}

		return ok;
	}

	/**
	 * check to see if they are truly assigned to currently installed process
	 * package.
	 */
	public static boolean hasWebRole(UserInfo info) {
		if (info == null) {
			assert false : "Checking role against null user";
			return false;
		}

		if (PTUtility.getSystemData().isProjectSecurityEnabled()) {
			List<String> userPrivileges =
					ServiceLocator.privilegeProvider().getAllPossiblePrivilegesForAUser(
							info.getUser(), info.getContextDatabase());

			if (ServiceLocator.getServerTypeService().isCentralServer()) {
				/*
				 * we will automatically allow the context db to be stamped on a
				 * central-CR if and only if user has a global role. if user does not
				 * have a global role, but is assigned to context db, they will not get
				 * on.
				 */
				if (info.getContextDatabase().equals(
						PTUtility.getSystemData().getCentralCrDatabase())) {
					return userPrivileges.isEmpty() == false;
				} else {
					return userPrivileges.isEmpty() == false
							&& ProjectsUtils.hasSynergyAccess(info.getUser(), info
									.getContextDatabase());
				}
			} else {
				/*
				 * local replica
				 */
				if (ProjectsUtils.isACrDatabase(info.getDatabase())) {
					// if doesn't have global role, cannot login on local
					return userPrivileges.isEmpty() == false;
				} else {
					/*
					 * don't forget to check Environment - Synergy Access, which is not
					 * reflected in LdapCache!
					 */
					return userPrivileges.isEmpty() == false
							&& ProjectsUtils.hasSynergyAccess(info.getUser(), info
									.getContextDatabase());
				}
			}
		} else {
			List<String> roleNames =
					UserUtils.getAllWebRolesForUser(info.getUser(), info.getDatabase(), true);

			if (roleNames.contains(info.getRole()) == false)
				return false;

			return hasWebRole(
					info.getRole(),
					ServiceLocator.privilegeProvider().getAllPossiblePrivilegesForAUser(
							info.getUser(), info.getDatabase()));
		}
	}

	public static boolean hasWebRole(String webRole, List<String> userPrivileges) {
		if ((userPrivileges == null) || (userPrivileges.size() <= 0)) {
			return false;
		}

		boolean isAllowed = false;
		Hashtable ccmRoles = PTUtility.getSystemData().GetCcmRoles();
		Vector ccmRolesBoundToPrivileges = null;

		// roles under the '*' key are granted to everyone
		ccmRolesBoundToPrivileges = (Vector) ccmRoles.get("*");
		if (ccmRolesBoundToPrivileges != null
				&& ccmRolesBoundToPrivileges.contains(webRole))
			return true;

		/**
		 * Now step through user roles.
		 */

		for (String userRole : userPrivileges) {
			/**
			 * Again, while this string is being keyed off of, this is a ccm role. For
			 * example, if a user had 'EnhancementAdmin', in a recent process package,
			 * they would be *granted* 'WebAdmin', so the webRole param would be
			 * 'WebAdmin' and the userRole would be 'EnhancementAdmin'. if key
			 * 'EnhancementAdmin' exists, then see if vector contains 'WebAdmin'.
			 */
			ccmRolesBoundToPrivileges = (Vector) ccmRoles.get(userRole);
			if (ccmRolesBoundToPrivileges != null) {
				if (ccmRolesBoundToPrivileges.contains(webRole)
						|| ccmRolesBoundToPrivileges.contains("*")) {
					isAllowed = true;
					break;
				}
			}
		}
		return isAllowed;
	}

	/**
	 * Check to see if the token is valid.
	 *
	 * @param token
	 *                the token identifying the user session to be verified.
	 */
	public static void validateToken(String token) throws LoginException {
		if (null == token) {
			throw new LoginException("Invalid token (token was null).");
		} else {
			CcmApi ccmApi;

			try {
				ccmApi = new CcmApi();
				ccmApi.GetActiveUserInfo(token);
			} catch (CcmApiException ce) {
				throw new LoginException(ce);
			}
		}
	}

	/**
	 * Return the UserInfo object based on the supplied token.
	 *
	 * @param token
	 *                the token identifying the user session.
	 *
	 * @return the UserInfo, if the token is an active token, otherwise null.
	 */
	public static UserInfo getUserInfo(String token) {
		UserInfo ui;

		if (token == null) {
			return null;
		}
		CcmApi ccmApi;

		try {
			ccmApi = new CcmApi();
			ui = ccmApi.GetActiveUserInfo(token);
		} catch (CcmApiException ce) {
			ui = null;
		}

		return ui;
	}

	private static List<DatabaseAndRole> getUserSpecificDatabasesAndRoles(
			String userName, String database) {
		if (database == null || database.length() == 0) {
			// Get all valid databases for this user.
			return UserUtils.getValidDatabasesWithWebRolesByUser(userName);
		} else {
			return UserUtils.getValidDatabasesWithWebRolesByUser(userName, Collections
					.singleton(database));
		}
	}

	/**
	 * Performs a pre-check for prelogin using the TDS username.This ensures:
	 * <ul>
	 * <li>Valid TDS server information.</li>
	 * <li>The Synergy process package is installed.</li>
	 * <li>Synergy sessions are available.</li>
	 * <li>Valid license server information is set.</li>
	 * <li>Valid central-CR database is set.</li>
	 * </ul>
	 * Throws an exception if these requirements are not met.
	 */
	public static boolean performPreLoginCheck() throws LoginException {
		isLicenseServerConfigured(false);

		// skips validation if LDAP is configured in properties file
		// if RDS is not available, login woudn't proceed
		if (!LdapUtil.isLDAPConfigured()) {
			isTDSAvailable();
		}

		// checks for package and if it is installed properly
		isPackageInstalled();

		// sessionLicenseAvailability for system load check
		isSynergySessionsAvailable();

		// checks for CR database configured
		isCentralCrDatabaseConfigured();
		return true;
	}

	public static void performPreAuthorizeCheck(String database, String webRole)
			throws LoginException {
		// Verify that the server type is valid
		preAuthorizeCheck(database, webRole);

		// pre-login check
		performPreLoginCheck();
	}

	// this pre-login check needs to be performed before authentication and
	// authorization of user

	private static void preAuthorizeCheck(String database, String webRole)
			throws LoginException {

		// Only the Admin role may log in to a remote server
		if (!webRole.equals("Admin")
				&& ServiceLocator.getServerTypeService().isRemoteServer()) {
			throw new LoginException(PTUtility.getSystemData().getResourceString(
					"userLoginToRemoteErrMsg"));
		}

		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			if (!database.equals(PTUtility.getSystemData().getCentralCrDatabase()))
				throw new LoginException(PTUtility.getSystemData().getResourceString(
						"invalidCrDatabase"));
		}
	}

	/**
	 * Ensure the Synergy process package is installed.
	 *
	 * @throws LoginException
	 *                 if that package is not installed.
	 */
	private static void isPackageInstalled() throws LoginException {
		// verify synergy package is installed only on a CR server or standalone
		if (!ServiceLocator.getServerTypeService().isRemoteServer()) {
			if (PackageInstaller.isCRProcessInstalled() == false) {
				throw new LoginException(PTUtility.getSystemData().getResourceString(
						"processNotInstalled"));
			}
		}
	}

	/**
	 * Ensures that TDS server information is valid.
	 *
	 * @throws LoginException
	 *                 if configuration has not been done or if information is
	 *                 invalid.
	 */
	public static void isTDSAvailable() throws LoginException {
		if (TDSClient.getInstance().getTdsCtx() == null) {
			TDSService.reconnect();
			if (TDSClient.getInstance().getTdsCtx() == null) {
				throw new LoginException(PTUtility.getSystemData().getResourceString(
						"tdsConnectionCheck"));
			}
		}
	}

	/*
	 * Checks for RDS configuration and connection. Returns false if tds is not
	 * configured and tdsCtx is null.
	 */
	public static boolean isRDSConfigured() {
		boolean isRDSConfigured = true;

		/*
		 * Get the status from db for server restart and check from tdsCtx object
		 * for mid-operation.
		 */
		if (!TDSInformation.getInstance().isTdsConfigured()
				&& (TDSClient.getInstance().getTdsCtx() == null))
			isRDSConfigured = false;

		return isRDSConfigured;
	}

	/**
	 * Check to verify if Synergy sessions are available.
	 *
	 * @throws LoginException
	 *                 if sessions are not available for use.
	 */
	private static void isSynergySessionsAvailable() throws LoginException {
		int numberOfSessions = SystemLoadUtil.getAllDatabaseSessionCount();

		if (numberOfSessions <= 0) {
			throw new LoginException(PTUtility.getSystemData().getResourceString(
					"noSynergySessionsErrorMessage"));
		}
	}

	/**
	 * Deletes a user session and releases the user's license.
	 *
	 * @param token
	 *                user's token.
	 */
	public static void logout(String token) throws CcmApiException {

		try {
			CcmApi ccmapi = new CcmApi();

			// can throw cmapi exception
			ccmapi.deactivateUserEverywhere(token);

			UserInfo user = ccmapi.GetUserInfo(token);

			ServiceLocator.licenseManager().attemptLicenseRelease(user.getUser());

			if (PTUtility.getSystemData().isSessionSharingEnabled()) {
				TdsSsoTokenUtils.invalidateSsoToken(token);
			}
		} catch (Exception e) {

			/*
			 * could be cmapiexception, or it could be runtimexception for situations
			 * where token turns out to be null. Ignore, since it only means the token
			 * was dead for some reason.
			 */
			log.warn(e.getMessage());
		}
	}

	/*
	 * Method to check if central cr is configured
	 */
	private static void isCentralCrDatabaseConfigured() throws LoginException {
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			String crDatabase = PTUtility.getSystemData().getCentralCrDatabase();

			// if cr db name string is null or empty
			if (crDatabase == null || "".equals(crDatabase)) {
				throw new LoginException(PTUtility.getSystemData().getResourceString(
						"centralCrDatabaseNotConfigured"));
			}
		}
	}

	/**
	 * Ensure that valid is license server information is set.
	 *
	 * @throws LoginException
	 *                 if not set.
	 */
	public static void isLicenseServerConfigured(boolean isAdmin) throws LoginException {
		String licenseFile = ServiceLocator.licenseManager().getLicenseFile();

		try {
			// The content within the file is valid on a Windows setup if all you have
			// is the name of the
			// license server, e.g., LICENSE_SERVER_1.
			String content = IoUtils.readFile(licenseFile);
			if ("".equals(content))
				throw new LoginException("");
		} catch (Exception e) {
			log.error("License server information is not available.");
			String errMsg;
			if (!isAdmin) {
				errMsg = PTUtility.getSystemData().getResourceString(
						"licenseServerNotConfiguredForUser");
			} else {
				errMsg = PTUtility.getSystemData().getResourceString(
						"licenseServerNotConfiguredForAdmin");
			}

			throw new LoginException(errMsg);
		}
	}

}
