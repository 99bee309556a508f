/*
 * Stand-in for the licence library's com.ibm.rcl.telelogic.LicenseHeartbeatListener: told when a checked-out
 * licence is lost or regained. The stand-in never checks a licence out, so it never calls a listener.
 */
package com.ibm.rcl.telelogic;

public interface LicenseHeartbeatListener {

	void gotLicense(License license, int numberOfLicenses);

	void lostLicense(License license, int numberOfLicenses);
}
