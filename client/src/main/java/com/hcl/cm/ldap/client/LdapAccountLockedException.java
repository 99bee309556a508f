/*
 * Authentication failure for a locked account; it wraps the JNDI AuthenticationException as its
 * cause.
 */
package com.hcl.cm.ldap.client;

import javax.naming.AuthenticationException;

@FileSpecAnnotation("%full_filespec: LdapAccountLockedException.java,1:java:J#1 %")
public class LdapAccountLockedException extends LdapAuthenticationException {

	public LdapAccountLockedException(String message, AuthenticationException cause) {
		super(message, cause);
	}

}
