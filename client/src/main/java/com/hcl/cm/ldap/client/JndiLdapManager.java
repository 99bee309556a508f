/*
 * Reads user entries from a directory server over JNDI using a service account, and checks user
 * passwords by binding as the matching entry. The constructor builds basicEnv, the shared
 * settings: provider factory, simple authentication, URL and timeouts. init copies basicEnv, adds
 * the service credentials and opens ctx. getAllUsers and authenticateUser call init first if ctx
 * is still null, then search searchBase with a filter built from their arguments and the
 * configured filter, using the scope from getSearchControls. JNDI failures are turned into
 * LdapException or one of its subclasses.
 */
package com.hcl.cm.ldap.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

@FileSpecAnnotation("%full_filespec: JndiLdapManager.java,6:java:J#1 %")
public class JndiLdapManager implements LdapManager {

	private static final Logger LOGGER = Logger.getLogger(JndiLdapManager.class.getName());

	private final String ldapUrl;
	private final String search_user_CN;
	/**
	 * This object's own copy of the service password; the caller's array is wiped in the
	 * constructor.
	 */
	private final char[] password;
	private final String loginAttr;
	private final String searchBase;
	private final String filter;
	private final boolean searchSubtree;
	/**
	 * Connect timeout in milliseconds, kept as text because it goes into the environment map and
	 * into error messages.
	 */
	private final String timeout;

	private final Map<String, String> basicEnv;
	/**
	 * Stays null until init succeeds, and is then reused by every later search.
	 */
	private DirContext ctx;
	
	public JndiLdapManager(String ldapUrl, String search_user_CN, char[] password, String loginAttr, String searchBase, String filter) {
		// Defaults are a one-level search and 2000 ms connect and read timeouts.
		this(ldapUrl, search_user_CN, password, loginAttr, searchBase, filter, false, 2000L, 2000L);
	}
	
	public JndiLdapManager(String ldapUrl, String search_user_CN, char[] password, 
			String loginAttr, String searchBase, String filter, boolean searchSubtree, long connectTimeout, long readTimeout) {
		this.ldapUrl = ldapUrl;
		this.search_user_CN = search_user_CN;
		// The array is cloned before the wipe below, so the caller's array ends up zeroed while
		// this object keeps the password; a null password fails here with NullPointerException.
		this.password = password.clone();
		this.searchBase = searchBase;
		this.filter = filter;
		this.loginAttr = loginAttr;
		this.searchSubtree = searchSubtree;
		this.timeout = "" + connectTimeout;
		
		Arrays.fill(password, (char) 0);

		// init default Environment
		basicEnv = new HashMap<>();
		basicEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		basicEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
		basicEnv.put(Context.PROVIDER_URL, ldapUrl);
		// The JDK LDAP provider reads these keys, and the values are milliseconds given as
		// strings.
		basicEnv.put("com.sun.jndi.ldap.connect.timeout", this.timeout);
		basicEnv.put("com.sun.jndi.ldap.read.timeout", "" + readTimeout);
	}

	@Override
	public void init() throws LdapException {
		Hashtable<String, String> env = new Hashtable<String, String>(basicEnv);
		env.put(Context.SECURITY_PRINCIPAL, search_user_CN);
		env.put(Context.SECURITY_CREDENTIALS, new String(this.password));
		// An ldaps URL also asks the provider for SSL on the service-account connection.
		if (this.ldapUrl.startsWith("ldaps")) {
			env.put(Context.SECURITY_PROTOCOL, "ssl");
		}

		try {
			// The assignment happens only after the connection succeeds, so a failed init leaves
			// any earlier ctx in place.
			ctx = new InitialDirContext(env);
		} catch (CommunicationException e) {
			String errorMessage = "Unable to connect to the LDAP Server: " + ldapUrl + " (Connection timeout = "
					+ timeout + "ms)";
			LOGGER.log(Level.FINE, errorMessage, e);
			throw new LdapCommunicationException(errorMessage, e);
		} catch (NamingException e) {
			LOGGER.log(Level.FINE, "LDAP initialization failed.", e);
			throw new LdapException("LDAP initialization failed.", e);
		}

	}

	@Override
	public List<LdapUser> getAllUsers() throws LdapException {
		// A value of * matches every entry that has the login attribute.
		return getAllUsers(loginAttr, "*");
	}

	@Override
	public List<LdapUser> getAllUsers(String searchAttr, String searchVal) throws LdapException {

		if (ctx == null) {
			init();
		}
		// Example: filter objectClass=person, searchAttr uid, searchVal jd* gives
		// (&(objectClass=person)(uid=jd*)); with no filter it gives uid=jd*; with both null it
		// gives an empty string.
		StringBuilder searchfilter = new StringBuilder();
		if (this.filter != null)
			searchfilter.append("(" + this.filter + ")");
		if (searchAttr != null) {
			if (searchfilter.length() != 0) {
				searchfilter.insert(0, "(&");
				searchfilter.append("(" + searchAttr + "=" + searchVal + ")");
				searchfilter.append(")");
			} else {
				searchfilter.append(searchAttr + "=" + searchVal);
			}
		}
		List<LdapUser> ldapUsers = new ArrayList<>();
		try {
			NamingEnumeration<SearchResult> answer = ctx.search(searchBase, searchfilter.toString(), getSearchControls());
			while (answer.hasMoreElements()) {
				SearchResult sr = answer.next();
				Attributes at = sr.getAttributes();
				// Each match becomes an LdapUser, with its arguments in the order login value, cn,
				// sn, givenName.
				LdapUser user = new LdapUser(
						LdapUtil.getStringAttributeValue(at.get(loginAttr)), 
						LdapUtil.getStringAttributeValue(at.get("cn")),
						LdapUtil.getStringAttributeValue(at.get("sn")),
						LdapUtil.getStringAttributeValue(at.get("givenName")));
				ldapUsers.add(user);
			}
		} catch (CommunicationException e) {
			String errorMessage = "Unable to connect to the LDAP Server: " + ldapUrl + " (Connection timeout = "
					+ timeout + "ms)";
			LOGGER.log(Level.FINE, errorMessage, e);
			throw new LdapCommunicationException(errorMessage, e);
		} catch (NamingException e) {
			LOGGER.log(Level.FINE, "Unable to get all users from the LDAP Server.", e);
			throw new LdapException("Unable to get all users from the LDAP Server.", e);
		}

		return ldapUsers;

	}

	@Override
	public void authenticateUser(String userid, char[] password) throws LdapException {

		// An empty password is rejected before any connection is opened.
		if (password == null || password.length == 0) {
			// a simple bind with an empty password is an unauthenticated bind (RFC 4513)
			throw new LdapInvalidCredentialsException("Invalid username or password.",
					new AuthenticationException("Empty password."));
		}

		if (ctx == null) {
			init();
		}

		try {
			// Example: loginAttr uid, userid bob and filter objectClass=person give
			// (&(uid=bob)(objectClass=person)).
			StringBuilder searchfilter = new StringBuilder("(" + loginAttr + "=" + LdapUtil.escapeFilterValue(userid) + ")");
			if (this.filter != null) {
				searchfilter.insert(0, "(&");
				searchfilter.append("(" + this.filter + "))");
			}
			NamingEnumeration<SearchResult> answer = ctx.search(searchBase, searchfilter.toString(),
					getSearchControls());
			// Exactly one match is required: zero matches give User not found, and two or more
			// give the multiple-user error.
			if (answer.hasMoreElements()) {
				SearchResult sr = answer.nextElement();
				// LdapException does not extend NamingException, so this exception and the one for
				// a missing user skip the catch blocks below and reach the caller unchanged.
				if (answer.hasMoreElements()) {
					throw new LdapException("Multiple user exists with the name " + userid);
				}
				String userDN = sr.getNameInNamespace();
				// new authentication context
				Hashtable<String, String> env = new Hashtable<String, String>(basicEnv);
				env.put(Context.SECURITY_PRINCIPAL, userDN);
				env.put(Context.SECURITY_CREDENTIALS, String.valueOf(password));

				// The bind itself is the password check: if it succeeds the password is accepted
				// and the context is closed at once, and if it fails an AuthenticationException is
				// mapped below.
				new InitialDirContext(env).close();
			} else {
				throw new LdapException("User not found: " + userid);
			}
		} catch (AuthenticationException e) {
			throw LdapUtil.getLdapAuthenticationException(e);
		} catch (CommunicationException e) {
			String errorMessage = "Unable to connect to the LDAP Server: " + ldapUrl + " (Connection timeout = "
					+ timeout + "ms)";
			LOGGER.log(Level.FINE, errorMessage, e);
			throw new LdapCommunicationException(errorMessage, e);
		} catch (NamingException e) {
			String errorMessage = "Unable to authenicate the user:" + userid;
			LOGGER.log(Level.FINE, errorMessage, e);
			throw new LdapException(errorMessage, e);
		}
	}

	/**
	 * SearchControls defaults to one-level scope, so subtree search is used only when
	 * searchSubtree is set.
	 */
	private SearchControls getSearchControls() {
		SearchControls controls = new SearchControls();
		if (searchSubtree) {
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		}
		return controls;
	}
}
