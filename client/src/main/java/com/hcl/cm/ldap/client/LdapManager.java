/*
 * Contract for the directory client: open the connection, check a user's password, and list users,
 * either all of them or filtered by one attribute value.
 */
package com.hcl.cm.ldap.client;

import java.util.List;

@FileSpecAnnotation("%full_filespec: LdapManager.java,4:java:J#1 %")
public interface LdapManager {

	public void init() throws LdapException;

	public void authenticateUser(String userid, char[] password) throws LdapException;

	public List<LdapUser> getAllUsers() throws LdapException;

	public List<LdapUser> getAllUsers(String searchAttr, String searchVal) throws LdapException;

}
