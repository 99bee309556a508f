/*
 * Holds one directory user's login value, common name, surname, given name and display name. Only
 * code in the same package can create it or change most fields, but setGivenName is public.
 */
package com.hcl.cm.ldap.client;

@FileSpecAnnotation("%full_filespec: LdapUser.java,2:java:J#1 %")
public class LdapUser {

	private String userId; // login attribute value
	private String sn; // Surname
	private String cn; // Common Name
	private String displayName; // given name and surname
	private String givenName; // First name

	LdapUser(String userId, String cn, String sn, String givenName) {
		super();
		this.userId = userId;
		this.cn = cn;
		this.sn = sn;
		// displayName is built once here, and later setters do not update it. A null part prints
		// as null, so a null givenName with sn Doe gives "null Doe".
		this.displayName = givenName + " " + sn;
		this.givenName = givenName;
	}

	public String getUserId() {
		return userId;
	}

	void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSn() {
		return sn;
	}

	void setSn(String sn) {
		this.sn = sn;
	}

	public String getDisplayname() {
		return displayName;
	}

	void setDisplayname(String displayName) {
		this.displayName = displayName;
	}

	public String getCn() {
		return cn;
	}

	void setCn(String cn) {
		this.cn = cn;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

}
