/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.engine.ldap.jndi.TDSGroup: a group entry
 * (objectClass groupOfUniqueNames, members in uniquemember). A new group gets its DN under ou=Groups.
 */
package com.torlavex.tds.engine.ldap.jndi;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.ldap.Rdn;

public class TDSGroup extends TDSEntry {

	public TDSGroup(String name) {
		super("cn=" + Rdn.escapeValue(name) + "," + TDSManager.GROUPS_BASE, null);
		BasicAttribute objectClass = new BasicAttribute("objectClass");
		objectClass.add("top");
		objectClass.add("groupOfUniqueNames");
		getAttributes().put(objectClass);
		setAttribute("cn", name);
	}

	TDSGroup(String dn, Attributes attributes) {
		super(dn, attributes);
	}

	public Object getAttrIdVal(String attrId) throws NamingException {
		return asString(firstValue(attrId));
	}
}
