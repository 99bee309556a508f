/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.engine.ldap.jndi.RDSChangeProjectRule: the object that
 * TDSDirObjectFactory makes of an entry with objectClass rdsChangeProjectRule.
 */
package com.torlavex.tds.engine.ldap.jndi;

import javax.naming.directory.Attributes;

public class RDSChangeProjectRule extends TDSEntry {

	RDSChangeProjectRule(String dn, Attributes attributes) {
		super(dn, attributes);
	}
}
