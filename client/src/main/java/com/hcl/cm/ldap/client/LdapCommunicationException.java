/*
 * Thrown when the directory server cannot be reached; it wraps the JNDI CommunicationException as
 * its cause.
 */
package com.hcl.cm.ldap.client;

import javax.naming.CommunicationException;

@FileSpecAnnotation("%full_filespec: LdapCommunicationException.java,3:java:J#1 %")
public class LdapCommunicationException extends LdapException {

	public LdapCommunicationException(String message, CommunicationException cause) {
		super(message, cause);
	}
}
