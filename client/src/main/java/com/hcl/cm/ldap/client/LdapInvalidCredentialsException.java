/*
 * Authentication failure for a wrong username or password; it wraps the JNDI
 * AuthenticationException as its cause.
 */
package com.hcl.cm.ldap.client;

import javax.naming.AuthenticationException;

@FileSpecAnnotation("%full_filespec: LdapInvalidCredentialsException.java,1:java:J#1 %")
public class LdapInvalidCredentialsException extends LdapAuthenticationException {

	public LdapInvalidCredentialsException(String message, AuthenticationException cause) {
		super(message, cause);
	}

}
