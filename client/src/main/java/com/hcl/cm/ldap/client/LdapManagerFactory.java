/*
 * Creates LdapManager instances, each backed by a new JndiLdapManager. The short form uses
 * one-level search and 2000 ms connect and read timeouts.
 */
package com.hcl.cm.ldap.client;

@FileSpecAnnotation("%full_filespec: LdapManagerFactory.java,3:java:J#1 %")
public class LdapManagerFactory {

	public static LdapManager getInstance(String ldapUrl, String search_user_CN, char[] password, String loginAttr,
			String searchBase, String filter) {
		// The caller's password array is zeroed during construction, so it cannot be reused after
		// this call.
		return new JndiLdapManager(ldapUrl, search_user_CN, password, loginAttr, searchBase, filter);
	}
	
	public static LdapManager getInstance(String ldapUrl, String search_user_CN, char[] password, 
			String loginAttr, String searchBase, String filter, boolean searchSubtree, long connectTimeout, long readTimeout) {
		return new JndiLdapManager(ldapUrl, search_user_CN, password, loginAttr, searchBase, filter, searchSubtree, connectTimeout, readTimeout);
	}
}
