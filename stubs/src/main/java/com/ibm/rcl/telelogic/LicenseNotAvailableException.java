/*
 * Stand-in for the licence library's com.ibm.rcl.telelogic.LicenseNotAvailableException: all licences of the feature are in use.
 */
package com.ibm.rcl.telelogic;

public class LicenseNotAvailableException extends LicenseException {

	private static final long serialVersionUID = 1L;

	public LicenseNotAvailableException(String licenseError) {
		super(licenseError);
	}
}
