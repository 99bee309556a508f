/*
 * Stand-in for the licence library's com.ibm.rcl.telelogic.License: a licence request for a feature (by key or by
 * name) on behalf of a user. The stand-in has no licence server and refuses every request: Out, Out_Name and
 * Validate_License throw LicenseNotFoundException, and nothing is ever checked out.
 */
package com.ibm.rcl.telelogic;

public class License {

	private final String featureName;
	private final String userName;
	private final int numberOfLicenses;
	private String licensePath;
	private boolean noLicenseWizard;
	private boolean checkedOut;

	License(String featureName, String userName, int numberOfLicenses) {
		this.featureName = featureName;
		this.userName = userName;
		this.numberOfLicenses = numberOfLicenses;
	}

	public void SetNoLicenseWizard() throws LicenseException {
		noLicenseWizard = true;
	}

	public void setLicensePath(String licensePath) {
		this.licensePath = licensePath;
	}

	/** Checks the licence out by key: refused. */
	public void Out() throws LicenseException {
		throw refusal();
	}

	/** Checks the licence out by feature name: refused. */
	public void Out_Name() throws LicenseException {
		throw refusal();
	}

	/** Validates the named licence: refused. */
	public void Validate_License() throws LicenseException {
		throw refusal();
	}

	public void In() throws LicenseException {
		checkIn();
	}

	public void In_Name() throws LicenseException {
		checkIn();
	}

	private void checkIn() throws LicenseException {
		if (!checkedOut) {
			throw new LicenseException("The licence " + describe() + " is not checked out.");
		}
		checkedOut = false;
	}

	private LicenseNotFoundException refusal() {
		return new LicenseNotFoundException("No licence server grants " + describe()
			+ (licensePath == null ? "" : " (licence path " + licensePath + ")") + ".");
	}

	private String describe() {
		return (featureName != null ? featureName : "the product") + " for " + userName;
	}

	/** The name the licence is requested for (a user). */
	public String getKeyString() {
		return userName;
	}

	public String getFeatureName() {
		return featureName;
	}

	/** The number of licences held by this request: none, since nothing is checked out. */
	public int getNumberOfLicenses() {
		return checkedOut ? numberOfLicenses : 0;
	}

	boolean isNoLicenseWizard() {
		return noLicenseWizard;
	}
}
