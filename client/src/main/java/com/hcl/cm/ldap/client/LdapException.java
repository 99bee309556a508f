/*
 * Base checked exception of the LDAP client. toString shows the cause's text when there is one,
 * and otherwise the usual class name and message.
 */
package com.hcl.cm.ldap.client;

@FileSpecAnnotation("%full_filespec: LdapException.java,3:java:J#1 %")
public class LdapException extends Exception {

	public LdapException(String message) {
		super(message);
	}

	public LdapException(String message, Throwable cause) {
		super(message, cause);
	}

	@Override
	public String toString() {
		if (getCause() == null) {
			return super.toString();
		}
		return getCause().toString();
	}
}
