/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.engine.ldap.jndi.RDSChangeRuleAttribute: the object that
 * TDSDirObjectFactory makes of an entry with objectClass rdsChangeRuleAttribute.
 */
package com.torlavex.tds.engine.ldap.jndi;

import javax.naming.directory.Attributes;

public class RDSChangeRuleAttribute extends TDSEntry {

	RDSChangeRuleAttribute(String dn, Attributes attributes) {
		super(dn, attributes);
	}
}
