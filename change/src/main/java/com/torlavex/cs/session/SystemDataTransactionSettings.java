/*
 * Adapts SystemData to TransactionSettings by forwarding each call without caching, so later
 * changes to SystemData show up in later calls.
 */
package com.torlavex.cs.session;

import com.torlavex.cs.config.SystemData;

import java.util.Map;

public class SystemDataTransactionSettings implements TransactionSettings {

	public static final String SCCS_ID = "@(#) %full_filespec: SystemDataTransactionSettings.java,3:java:W#1 %";

	final private SystemData data;

	public SystemDataTransactionSettings(final SystemData data) {
		this.data = data;
	}

	@Override
	public boolean isEsdEnabled() {
		return data.useEsd();
	}

	@Override
	public Map<String, String> getKnownStartupErrorMessages() {
		return data.getStartupMessages();
	}

	@Override
	public String getOptionalStartArgs() {
		return data.GetOptionalStartArgs();
	}

	@Override
	public HostSettings getHostSettings(final String hostname) {
		return data.GetCcmHosts().get(hostname);
	}

	@Override
	public char[] getSessionPassword() {
		// toCharArray gives a new array on each call, so a caller may wipe it without touching the
		// stored password.
		return data.GetRootPassword().toCharArray();
	}

	@Override
	public String getSessionUsername() {
		return data.GetRootUser();
	}

	@Override
	public boolean allowSessionTimeouts() {
		// Session timeouts are governed by the start-offload flag and the offload wait value
		// below.
		return data.GetStartOffload();
	}

	@Override
	public long getSessionTimeoutMs() {
		return data.GetOffloadWait();
	}

}
