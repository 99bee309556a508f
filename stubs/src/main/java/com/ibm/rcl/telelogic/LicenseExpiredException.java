/*
 * Stand-in for the licence library's com.ibm.rcl.telelogic.LicenseExpiredException: the licence has expired.
 */
package com.ibm.rcl.telelogic;

public class LicenseExpiredException extends LicenseException {

	private static final long serialVersionUID = 1L;

	public LicenseExpiredException(String licenseError) {
		super(licenseError);
	}
}
