/*
 * Stand-in for the licence library's com.ibm.rcl.telelogic.LicenseException. The stand-in licence library always
 * refuses a licence: its refusals arrive as this exception or one of its subclasses.
 */
package com.ibm.rcl.telelogic;

public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String licenseError) {
		super(licenseError);
	}

	public String getLicenseError() {
		return getMessage();
	}
}
