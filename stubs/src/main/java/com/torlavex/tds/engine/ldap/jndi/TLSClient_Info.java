/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.engine.ldap.jndi.TLSClient_Info: the
 * description of the client application handed to TDSManager.getTDSContext. The stand-in needs nothing from it.
 */
package com.torlavex.tds.engine.ldap.jndi;

public class TLSClient_Info {

	public TLSClient_Info() {
	}
}
