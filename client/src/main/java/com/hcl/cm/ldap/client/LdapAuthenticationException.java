/*
 * Parent of the specific authentication failures; its cause is always a JNDI
 * AuthenticationException.
 */
package com.hcl.cm.ldap.client;

import javax.naming.AuthenticationException;

@FileSpecAnnotation("%full_filespec: LdapAuthenticationException.java,2:java:J#1 %")
public class LdapAuthenticationException extends LdapException {

	public LdapAuthenticationException(String message, AuthenticationException cause) {
		super(message, cause);
	}
}
