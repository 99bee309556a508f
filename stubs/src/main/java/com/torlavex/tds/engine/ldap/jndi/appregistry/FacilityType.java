/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.engine.ldap.jndi.appregistry.FacilityType:
 * the kind of an application facility in the directory's application registry.
 */
package com.torlavex.tds.engine.ldap.jndi.appregistry;

public enum FacilityType {
	FACILITY_WEB_SERVICE,
	FACILITY_WEB_CLIENT
}
