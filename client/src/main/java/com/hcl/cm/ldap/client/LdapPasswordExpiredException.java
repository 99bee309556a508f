/*
 * Authentication failure for an expired password; it wraps the JNDI AuthenticationException as its
 * cause.
 */
package com.hcl.cm.ldap.client;

import javax.naming.AuthenticationException;

@FileSpecAnnotation("%full_filespec: LdapPasswordExpiredException.java,1:java:J#1 %")
public class LdapPasswordExpiredException extends LdapAuthenticationException {

	public LdapPasswordExpiredException(String message, AuthenticationException cause) {
		super(message, cause);
	}

}
