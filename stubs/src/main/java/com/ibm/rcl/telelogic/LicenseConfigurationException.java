/*
 * Stand-in for the licence library's com.ibm.rcl.telelogic.LicenseConfigurationException: the licence library or server is not set up.
 */
package com.ibm.rcl.telelogic;

public class LicenseConfigurationException extends LicenseException {

	private static final long serialVersionUID = 1L;

	public LicenseConfigurationException(String licenseError) {
		super(licenseError);
	}
}
