/*
 * Stand-in for the licence library's com.ibm.rcl.telelogic.LicenseControl: the connection to a licence server.
 * The stand-in has no licence server, so checkServerVersion refuses; heartbeats find no licence to report on.
 */
package com.ibm.rcl.telelogic;

public class LicenseControl {

	private final String licenseServer;
	private boolean manualHeartbeats;
	private LicenseHeartbeatListener heartbeatListener;

	LicenseControl(String licenseServer) {
		this.licenseServer = licenseServer;
	}

	public void checkServerVersion(License license) throws LicenseException {
		throw new LicenseNotFoundException("No licence server answers at " + licenseServer + ".");
	}

	public void useManualHeartbeats() {
		manualHeartbeats = true;
	}

	public void setHeartbeatListener(LicenseHeartbeatListener listener) {
		heartbeatListener = listener;
	}

	/** A heartbeat checks the licences held; none are held, so no listener is told anything. */
	public void doHeartbeat() {
	}

	boolean isManualHeartbeats() {
		return manualHeartbeats;
	}

	LicenseHeartbeatListener getHeartbeatListener() {
		return heartbeatListener;
	}
}
