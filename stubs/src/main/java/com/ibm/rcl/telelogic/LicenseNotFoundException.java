/*
 * Stand-in for the licence library's com.ibm.rcl.telelogic.LicenseNotFoundException: no licence for the feature is found.
 */
package com.ibm.rcl.telelogic;

public class LicenseNotFoundException extends LicenseException {

	private static final long serialVersionUID = 1L;

	public LicenseNotFoundException(String licenseError) {
		super(licenseError);
	}
}
