/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.engine.ldap.jndi.TDSPreference: an entry
 * holding serialized data (javaSerializedData), as looked up by the project's preference store.
 */
package com.torlavex.tds.engine.ldap.jndi;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class TDSPreference extends TDSEntry {

	TDSPreference(String dn, Attributes attributes) {
		super(dn, attributes);
	}

	/** The raw value: byte[] for binary attributes such as javaSerializedData. */
	public Object getAttrIdVal(String attrId) throws NamingException {
		return firstValue(attrId);
	}
}
