/*
 * A licence exception that carries only a message and adds nothing to LicenseException.
 */
package com.torlavex.cs.util;

import com.ibm.rcl.telelogic.LicenseException;
import com.torlavex.cm.annotations.Version;

@Version( "%full_filespec: CentralLicenseException.java,2:java:W#1 %" )
public class CentralLicenseException extends LicenseException
{

	public CentralLicenseException(String msg) {
		super( msg );
	}

}
