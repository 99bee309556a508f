/*
 * Authentication failure for a password that must be reset; it wraps the JNDI
 * AuthenticationException as its cause.
 */
package com.hcl.cm.ldap.client;

import javax.naming.AuthenticationException;

@FileSpecAnnotation("%full_filespec: LdapPasswordResetException.java,1:java:J#1 %")
public class LdapPasswordResetException extends LdapAuthenticationException {

	public LdapPasswordResetException(String message, AuthenticationException cause) {
		super(message, cause);
	}

}
