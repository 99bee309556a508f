/*
 * Stand-in for the directory (TDS/RDS) client library's entry point, com.torlavex.tds.engine.ldap.jndi.TDSManager.
 * Only the members the project calls, thin over JNDI against an LDAP server (the stand-in directory server of
 * com.torlavex.standin.directory on loopback). Users are person entries, groups groupOfUniqueNames entries with
 * their members in uniquemember, both anywhere under dc=torlavex,dc=com. The directory's own settings (logon
 * attribute, operation mode, password policy) are attributes of the entry cn=Settings,dc=torlavex,dc=com.
 */
package com.torlavex.tds.engine.ldap.jndi;

import com.torlavex.tds.common.TDSException;
import com.torlavex.tds.common.TDSInactiveUserException;
import com.torlavex.tds.common.TDSInvalidCredentialsException;
import com.torlavex.tds.common.TDSNoSuchObjectException;
import com.torlavex.tds.common.TDSPasswordExpiredException;
import com.torlavex.tds.common.TDSPasswordInHistoryException;
import com.torlavex.tds.common.TDSPasswordPolicyException;
import com.torlavex.tds.common.TDSPasswordResetException;
import com.torlavex.tds.engine.ldap.jndi.appregistry.TDSAppRegistryManager;
import com.torlavex.tds.engine.ldap.jndi.sso.TDSSSOManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

public class TDSManager {

	public static final String BASE = "dc=torlavex,dc=com";
	static final String PEOPLE_BASE = "ou=People," + BASE;
	static final String GROUPS_BASE = "ou=Groups," + BASE;
	static final String SETTINGS_DN = "cn=Settings," + BASE;

	public static final short USER_TYPE = 0;
	public static final short GROUP_TYPE = 1;
	public static final int OS_AUTHENTICATION_MODE = 2;

	private static final TDSManager INSTANCE = new TDSManager();

	private final TDSAppRegistryManager appRegistryManager = new TDSAppRegistryManager();
	private volatile int operationMode = 0;

	private TDSManager() {
	}

	public static TDSManager getInstance() {
		return INSTANCE;
	}

	/** JNDI needs no set-up: nothing to do. */
	public void initClientLib() throws TDSException {
	}

	/** Nothing is held between connections: nothing to do. */
	public void uninitializeClientLib() throws TDSException {
	}

	/**
	 * Connects to the directory at host:port as the user whose logon attribute (or DN) is user, with the given
	 * object factory. The account flags of that user apply as they do to a log-in.
	 */
	public LdapContext getTDSContext(String host, int port, String user, String password, TLSClient_Info clientInfo,
			String objFactoryClass, Boolean ssl) throws NamingException, TDSException {
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, (Boolean.TRUE.equals(ssl) ? "ldaps://" : "ldap://") + host + ":" + port);
		env.put(Context.OBJECT_FACTORIES, objFactoryClass);
		env.put(Context.STATE_FACTORIES, TDSDirObjectFactory.class.getName());
		env.put("com.sun.jndi.ldap.connect.timeout", "5000");

		TDSUser account;
		LdapContext anonymous = new InitialLdapContext(env, null);
		try {
			account = findUser(anonymous, user);
		}
		catch (TDSNoSuchObjectException e) {
			throw new AuthenticationException("No directory user " + user);
		}
		finally {
			anonymous.close();
		}
		if (password == null || password.length() == 0) {
			throw new AuthenticationException("No password given for " + user);
		}
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, account.getDN());
		env.put(Context.SECURITY_CREDENTIALS, password);
		LdapContext ctx = new InitialLdapContext(env, null);
		try {
			checkAccount(account);
			operationMode = getOperationMode(ctx);
		}
		catch (TDSException e) {
			ctx.close();
			throw e;
		}
		return ctx;
	}

	public void releaseTDSContext(LdapContext ctx) throws NamingException {
		ctx.close();
	}

	/** A context that shares the connection of ctx. */
	public LdapContext getConnectionPooledContext(LdapContext ctx) throws NamingException {
		return ctx.newInstance(null);
	}

	/** 0 for a standalone directory, 2 when the operating system authenticates the users. */
	public int getOperationMode(LdapContext ctx) throws TDSException, NamingException {
		String mode = setting(ctx, "tdsOperationMode");
		try {
			return mode == null ? 0 : Integer.parseInt(mode.trim());
		}
		catch (NumberFormatException e) {
			throw new TDSException("Invalid operation mode " + mode);
		}
	}

	public boolean isOperatingSystemAuthenticationSupported() {
		return operationMode == OS_AUTHENTICATION_MODE;
	}

	public String getUserLogonAttribute(LdapContext ctx) throws TDSException, NamingException {
		String attribute = setting(ctx, "tdsUserLogonAttribute");
		if (attribute == null) {
			throw new TDSException("The directory names no logon attribute.");
		}
		return attribute;
	}

	/**
	 * Searches the directory for users (type 0) or groups (type 1) matching the filter. Users carry the given
	 * attributes (all when none are given) and always their change user name and logon id; groups carry all of
	 * theirs, since they are rebound whole.
	 */
	public TDSNamingEnumeration tdssearch(LdapContext ctx, String filter, String[] attrs, short type) throws NamingException {
		String objectClass = type == GROUP_TYPE ? "groupOfUniqueNames" : "person";
		String filterExpr = "(&(objectClass=" + objectClass + ")" + (filter.startsWith("(") ? filter : "(" + filter + ")") + ")";
		boolean all = type == GROUP_TYPE || attrs == null || attrs.length == 0;
		List<TDSEntry> found = new ArrayList<TDSEntry>();
		for (SearchResult sr : search(ctx, BASE, filterExpr, all ? null : withUserIds(ctx, attrs))) {
			Attributes attributes = sr.getAttributes();
			attributes.remove("userPassword");
			found.add(type == GROUP_TYPE ? new TDSGroup(sr.getNameInNamespace(), attributes) : new TDSUser(sr.getNameInNamespace(), attributes));
		}
		return new TDSNamingEnumeration(found);
	}

	public PasswordPolicy getPasswordPolicy(LdapContext ctx) throws NamingException, TDSPasswordPolicyException {
		Attributes settings = settings(ctx);
		try {
			return new PasswordPolicy("TRUE".equalsIgnoreCase(value(settings, "tdsPasswordCheckSyntax")),
				intValue(settings, "tdsPasswordMaxRepeatedChars"), intValue(settings, "tdsPasswordMinLength"),
				intValue(settings, "tdsPasswordMinNumbers"), intValue(settings, "tdsPasswordMinSymbols"),
				intValue(settings, "tdsPasswordMinDiffChars"));
		}
		catch (NumberFormatException e) {
			throw new TDSPasswordPolicyException("Invalid password policy: " + e.getMessage());
		}
	}

	/** Changes the password of the user with logon id userId, who must give the old one. */
	public void changeUserPassword(LdapContext ctx, String userId, String oldPassword, String newPassword) throws NamingException, TDSException {
		TDSUser user = findUser(ctx, userId);
		if (!user.canChangePassword()) {
			throw new TDSPasswordPolicyException("User " + userId + " may not change the password.");
		}
		verifyPassword(ctx, user, oldPassword);
		if (oldPassword.equals(newPassword)) {
			throw new TDSPasswordInHistoryException("The new password was used before.");
		}
		String violation = getPasswordPolicy(ctx).violation(newPassword);
		if (violation != null) {
			throw new TDSPasswordPolicyException(violation);
		}
		setPassword(ctx, user, newPassword, false);
	}

	/** Sets a new password for the user with logon id userId; the user must change it at the next log-in. */
	public void resetPassword(LdapContext ctx, String userId, String newPassword) throws NamingException, TDSException {
		setPassword(ctx, findUser(ctx, userId), newPassword, true);
	}

	public boolean canTDSUserChangePassword(LdapContext ctx, String userId) throws NamingException, TDSException {
		return findUser(ctx, userId).canChangePassword();
	}

	/** Checks the password of the user with logon id userId and returns the user with all attributes. */
	public TDSUser authenticateTDSUser(LdapContext ctx, String userId, String password) throws NamingException, TDSException {
		TDSUser user = findUser(ctx, userId);
		verifyPassword(ctx, user, password);
		checkAccount(user);
		return user;
	}

	/** The groups that hold the user, directly or through other groups, among those matching groupFilter. */
	public Vector<TDSGroup> getAllParentGroupsOfUser(TDSUser user, String groupFilter, LdapContext ctx) throws NamingException {
		Vector<TDSGroup> groups = new Vector<TDSGroup>();
		Set<String> seen = new HashSet<String>();
		LinkedList<String> members = new LinkedList<String>();
		members.add(user.getDN());
		while (!members.isEmpty()) {
			String filterExpr = "(&(objectClass=groupOfUniqueNames)(uniquemember=" + escapeFilterValue(members.removeFirst()) + ")"
				+ (groupFilter == null ? "" : groupFilter) + ")";
			for (SearchResult sr : search(ctx, BASE, filterExpr, null)) {
				String dn = sr.getNameInNamespace();
				if (seen.add(dn.toLowerCase())) {
					groups.add(new TDSGroup(dn, sr.getAttributes()));
					members.add(dn);
				}
			}
		}
		return groups;
	}

	/** The users among the members of the group. */
	public Vector<TDSUser> getUsersOfGroup(LdapContext ctx, TDSGroup group) throws NamingException {
		Vector<TDSUser> users = new Vector<TDSUser>();
		for (TDSEntry member : members(ctx, group)) {
			if (member instanceof TDSUser) {
				users.add((TDSUser) member);
			}
		}
		return users;
	}

	/** The groups among the members of the group, and theirs in turn. */
	public Vector<TDSGroup> getNestedGroups(LdapContext ctx, TDSGroup group) throws NamingException {
		Vector<TDSGroup> nested = new Vector<TDSGroup>();
		Set<String> seen = new HashSet<String>();
		seen.add(group.getDN().toLowerCase());
		LinkedList<TDSGroup> todo = new LinkedList<TDSGroup>();
		todo.add(group);
		while (!todo.isEmpty()) {
			for (TDSEntry member : members(ctx, todo.removeFirst())) {
				if (member instanceof TDSGroup && seen.add(member.getDN().toLowerCase())) {
					nested.add((TDSGroup) member);
					todo.add((TDSGroup) member);
				}
			}
		}
		return nested;
	}

	public TDSSSOManager getTDSSSOManager(LdapContext ctx) {
		return new TDSSSOManager(this);
	}

	public TDSAppRegistryManager getAppRegistryManager() {
		return appRegistryManager;
	}

	/** The user whose token attribute holds the value, or null. */
	public TDSUser findUserByAttribute(LdapContext ctx, String attribute, String value) throws NamingException {
		List<SearchResult> found = search(ctx, BASE, "(&(objectClass=person)(" + attribute + "=" + escapeFilterValue(value) + "))", null);
		if (found.isEmpty()) {
			return null;
		}
		Attributes attributes = found.get(0).getAttributes();
		attributes.remove("userPassword");
		return new TDSUser(found.get(0).getNameInNamespace(), attributes);
	}

	private TDSUser findUser(LdapContext ctx, String userId) throws NamingException, TDSException {
		TDSUser user = findUserByAttribute(ctx, getUserLogonAttribute(ctx), userId);
		if (user == null) {
			throw new TDSNoSuchObjectException("No directory user " + userId);
		}
		return user;
	}

	private static String[] withUserIds(LdapContext ctx, String[] attrs) throws NamingException {
		List<String> ids = new ArrayList<String>(Arrays.asList(attrs));
		ids.add("tdsSYNERGYUserName");
		String logonAttribute = setting(ctx, "tdsUserLogonAttribute");
		if (logonAttribute != null) {
			ids.add(logonAttribute);
		}
		return ids.toArray(new String[ids.size()]);
	}

	private List<TDSEntry> members(LdapContext ctx, TDSGroup group) throws NamingException {
		List<TDSEntry> members = new ArrayList<TDSEntry>();
		for (String dn : group.getAttrIdVals("uniquemember")) {
			try {
				Attributes attributes = ctx.getAttributes(new LdapName(dn));
				attributes.remove("userPassword");
				TDSEntry member = TDSDirObjectFactory.toEntry(dn, attributes);
				if (member != null) {
					members.add(member);
				}
			}
			catch (NameNotFoundException e) {
				// a member that no longer exists
			}
		}
		return members;
	}

	private static void verifyPassword(LdapContext ctx, TDSUser user, String password) throws NamingException, TDSException {
		if (password == null || password.length() == 0) {
			throw new TDSInvalidCredentialsException("No password given.");
		}
		Hashtable<Object, Object> env = new Hashtable<Object, Object>(ctx.getEnvironment());
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, user.getDN());
		env.put(Context.SECURITY_CREDENTIALS, password);
		try {
			new InitialLdapContext(env, null).close();
		}
		catch (AuthenticationException e) {
			throw new TDSInvalidCredentialsException("The user id and password do not match.");
		}
	}

	private static void checkAccount(TDSUser user) throws TDSException {
		if (user.isInactive()) {
			throw new TDSInactiveUserException("User " + user.getName() + " is inactive.");
		}
		Date expiry = user.getPasswordExpirationDate();
		if (expiry != null && !expiry.after(new Date())) {
			throw new TDSPasswordExpiredException("The password of " + user.getName() + " has expired.");
		}
		if (user.mustChangePassword()) {
			throw new TDSPasswordResetException("The password of " + user.getName() + " was reset and must be changed.");
		}
	}

	private static void setPassword(LdapContext ctx, TDSUser user, String password, boolean mustChange) throws NamingException {
		ctx.modifyAttributes(new LdapName(user.getDN()), new ModificationItem[] {
			new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userPassword", password)),
			new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(TDSUser.RESET_FLAG, mustChange ? "TRUE" : "FALSE")) });
	}

	private static List<SearchResult> search(LdapContext ctx, String base, String filterExpr, String[] attrs) throws NamingException {
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		controls.setReturningAttributes(attrs);
		List<SearchResult> results = new ArrayList<SearchResult>();
		NamingEnumeration<SearchResult> en = ctx.search(new LdapName(base), filterExpr, controls);
		try {
			while (en.hasMore()) {
				results.add(en.next());
			}
		}
		finally {
			en.close();
		}
		return results;
	}

	private static Attributes settings(LdapContext ctx) throws NamingException {
		return ctx.getAttributes(new LdapName(SETTINGS_DN));
	}

	private static String setting(LdapContext ctx, String attribute) throws NamingException {
		return value(ctx.getAttributes(new LdapName(SETTINGS_DN), new String[] { attribute }), attribute);
	}

	private static String value(Attributes attributes, String attribute) throws NamingException {
		Attribute attr = attributes.get(attribute);
		return attr == null ? null : String.valueOf(attr.get());
	}

	private static int intValue(Attributes attributes, String attribute) throws NamingException {
		String value = value(attributes, attribute);
		return value == null ? 0 : Integer.parseInt(value.trim());
	}

	/** Escapes a value for an LDAP filter (RFC 4515). */
	public static String escapeFilterValue(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\u0000': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
