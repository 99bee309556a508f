/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.engine.ldap.jndi.appregistry.TDSApplicationFacility:
 * a facility of a registered application server (objectClass tdsApplicationFacility).
 */
package com.torlavex.tds.engine.ldap.jndi.appregistry;

import java.util.List;

import javax.naming.directory.Attributes;

import com.torlavex.tds.engine.ldap.jndi.TDSEntry;

public class TDSApplicationFacility extends TDSEntry {

	TDSApplicationFacility(String dn, Attributes attributes) {
		super(dn, attributes);
	}

	public String getAttributeIdVal(String attrId) {
		return asString(firstValue(attrId));
	}

	public List<String> getAttributeIdVals(String attrId) {
		return getAttrIdVals(attrId);
	}
}
