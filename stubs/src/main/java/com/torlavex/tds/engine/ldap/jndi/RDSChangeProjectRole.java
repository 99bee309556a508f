/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.engine.ldap.jndi.RDSChangeProjectRole: the object that
 * TDSDirObjectFactory makes of an entry with objectClass rdsChangeProjectRole.
 */
package com.torlavex.tds.engine.ldap.jndi;

import javax.naming.directory.Attributes;

public class RDSChangeProjectRole extends TDSEntry {

	RDSChangeProjectRole(String dn, Attributes attributes) {
		super(dn, attributes);
	}
}
