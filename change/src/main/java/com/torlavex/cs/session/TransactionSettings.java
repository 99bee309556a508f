/*
 * Configuration that session startup reads: known startup error texts, start arguments, per-host
 * settings, session credentials and timeout settings.
 */
package com.torlavex.cs.session;

import java.util.Map;

public interface TransactionSettings {

	public static final String SCCS_ID = "@(#) %full_filespec: TransactionSettings.java,3:java:W#1 %";

	public abstract boolean isEsdEnabled();

	/**
	 * SimpleCi treats the keys as markers such as [DB_PROTECTED] and searches startup output for
	 * the values.
	 */
	public abstract Map<String, String> getKnownStartupErrorMessages();

	public abstract String getOptionalStartArgs();

	public abstract HostSettings getHostSettings(final String hostname);

	public abstract String getSessionUsername();

	public abstract char[] getSessionPassword();

	public abstract boolean allowSessionTimeouts();

	public abstract long getSessionTimeoutMs();

}
