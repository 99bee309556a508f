/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.engine.ldap.jndi.TDSUser: a user entry
 * of the directory. New users get their DN under ou=People; the stand-in keeps the account flags in attributes of
 * the entry (tdsPasswordResetFlag, tdsPasswordCanChange, tdsPasswordExpirationTime, tdsUserInactive).
 */
package com.torlavex.tds.engine.ldap.jndi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

public class TDSUser extends TDSEntry {

	static final String RESET_FLAG = "tdsPasswordResetFlag";
	static final String CAN_CHANGE = "tdsPasswordCanChange";
	static final String EXPIRATION_TIME = "tdsPasswordExpirationTime";
	static final String INACTIVE = "tdsUserInactive";

	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	/** A new user named by its logon id, to be bound at getDN(). */
	public TDSUser(String name) {
		super("uid=" + Rdn.escapeValue(name) + "," + TDSManager.PEOPLE_BASE, null);
		BasicAttribute objectClass = new BasicAttribute("objectClass");
		objectClass.add("top");
		objectClass.add("person");
		objectClass.add("organizationalPerson");
		objectClass.add("inetOrgPerson");
		getAttributes().put(objectClass);
		setAttribute("uid", name);
	}

	TDSUser(String dn, Attributes attributes) {
		super(dn, attributes);
	}

	public String getAttrIdVal(String attrId) throws NamingException {
		return asString(firstValue(attrId));
	}

	public String getLogonAttrIdVal(String logonAttribute) throws NamingException {
		return asString(firstValue(logonAttribute));
	}

	public void userMustChangePassword(boolean mustChange) {
		setAttribute(RESET_FLAG, mustChange ? "TRUE" : "FALSE");
	}

	public void userCanChangePassword(boolean canChange) {
		setAttribute(CAN_CHANGE, canChange ? "TRUE" : "FALSE");
	}

	/** Days until the password expires, or 0 when it does not expire. */
	public int getPasswordExpiryTime() {
		Date expiry = getPasswordExpirationDate();
		if (expiry == null) {
			return 0;
		}
		long left = expiry.getTime() - System.currentTimeMillis();
		return left <= 0 ? 0 : (int) ((left + DAY_MS - 1) / DAY_MS);
	}

	Date getPasswordExpirationDate() {
		String value = asString(firstValue(EXPIRATION_TIME));
		if (value == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(value);
		}
		catch (ParseException e) {
			return null;
		}
	}

	boolean mustChangePassword() {
		return "TRUE".equalsIgnoreCase(asString(firstValue(RESET_FLAG)));
	}

	boolean canChangePassword() {
		return !"FALSE".equalsIgnoreCase(asString(firstValue(CAN_CHANGE)));
	}

	boolean isInactive() {
		return "TRUE".equalsIgnoreCase(asString(firstValue(INACTIVE)));
	}

	/** Reads the entry's inactive flag from the directory. */
	public boolean isInactiveUser(LdapContext ctx) throws NamingException {
		Attributes current = ctx.getAttributes(new javax.naming.ldap.LdapName(getDN()), new String[] { INACTIVE });
		return "TRUE".equalsIgnoreCase(asString(current.get(INACTIVE) == null ? null : current.get(INACTIVE).get()));
	}
}
