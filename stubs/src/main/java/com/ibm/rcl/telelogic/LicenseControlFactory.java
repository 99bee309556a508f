/*
 * Stand-in for the licence library's com.ibm.rcl.telelogic.LicenseControlFactory. There is no native licence
 * library here: getLicenseControl gives a control for the named server (which refuses, see LicenseControl), and
 * newLicense makes licence requests (which are refused, see License).
 */
package com.ibm.rcl.telelogic;

public final class LicenseControlFactory {

	private LicenseControlFactory() {
	}

	public static LicenseControl getLicenseControl(String libraryPath, String licenseServer, int[] version) throws LicenseException {
		if (licenseServer == null || licenseServer.trim().length() == 0) {
			throw new LicenseConfigurationException("No licence server is set.");
		}
		return new LicenseControl(licenseServer);
	}

	public static License newLicense(int[] key, String userName, int version, int numberOfLicenses, int validDays, int[] duration) {
		return new License(null, userName, numberOfLicenses);
	}

	public static License newLicense(String featureName, String userName, int version, int numberOfLicenses, int validDays, int[] duration) {
		return new License(featureName, userName, numberOfLicenses);
	}
}
