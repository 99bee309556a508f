/*
 * Counts registered users for CountCache by taking the size of the master user list. An admin
 * setting skips the query by throwing SizeLimitExceededException; other naming errors become
 * unchecked.
 */
package com.torlavex.cs.ldap;

import com.torlavex.cs.util.CountCache;
import com.torlavex.cs.util.PTUtility;

import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;

/**
 * LDAP Query to determine how many users are registered in LDAP
 * 
 */
public class LdapUserCount implements CountCache.CountStrategy{
	public static final String SCCS_ID = "@(#) %full_filespec: LdapUserCount.java,6:java:W#1 %";

	@Override
	public int getCount() throws SizeLimitExceededException{
		try {
			if (PTUtility.getSystemData().getDisableLdapUserAndGroupCountQueries()){
				throw new SizeLimitExceededException("Admin requested to skip massive LDAP query.");
			}
 			return TDSService.getMasterUserList(false).size();
		} catch (SizeLimitExceededException e) {
			// SizeLimitExceededException subclasses NamingException, so it is caught first and
			// rethrown unchanged rather than wrapped below.
			throw e;
		} catch (NamingException e) {
			// Wrapped because getCount declares only SizeLimitExceededException.
			throw new RuntimeException(e);
		}
	}

}
