package com.torlavex.cs.ldap;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.util.CountCache;
import com.torlavex.cs.util.PTUtility;

import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;

/**
 * Counts the groups in the LDAP database for the count cache, unless the
 * administrator has disabled LDAP user and group count queries.
 *
 */
public class LdapGroupCount implements CountCache.CountStrategy {
	
	public static final String SCCS_ID = "@(#) %full_filespec: LdapGroupCount.java,7:java:W#1 %";
	
	public LdapGroupCount() {
		//nothing for now
	}

	@Override
	public int getCount() throws SizeLimitExceededException {
		// The disabled case is reported with the same exception as a search over the size limit.
		if (PTUtility.getSystemData().getDisableLdapUserAndGroupCountQueries()) {
			throw new SizeLimitExceededException("Admin requested to skip massive LDAP query.");
		}
		try {
			return TDSService.getGroups("*", "cn").size();
		} catch (SizeLimitExceededException e) {
			// Size limits pass through as checked exceptions, while other naming errors become
			// unchecked.
			throw e;
		} catch (NamingException e) {
			throw new ChangeRuntimeException(e);
		}
	}

}
