/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.engine.ldap.jndi.appregistry.TDSStatus:
 * the status of an application facility.
 */
package com.torlavex.tds.engine.ldap.jndi.appregistry;

public enum TDSStatus {
	ON,
	OFF
}
