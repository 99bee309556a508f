/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.engine.ldap.jndi.RDSChangeProject: the object that
 * TDSDirObjectFactory makes of an entry with objectClass rdsChangeProject.
 */
package com.torlavex.tds.engine.ldap.jndi;

import javax.naming.directory.Attributes;

public class RDSChangeProject extends TDSEntry {

	RDSChangeProject(String dn, Attributes attributes) {
		super(dn, attributes);
	}
}
