/*
 * Serves group lookups for asynchronous browser calls. Each public method first activates the
 * named caller through AjaxUtils and then calls the LDAP group helpers or the cache service.
 * Naming failures come back as AjaxException, with localized messages for a search that hit the
 * size limit and for an unreachable directory server.
 */
package com.torlavex.cs.ldap;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.PTUtility;

import java.util.Collections;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;

public class LdapGroupUtilsAjax {
	
	public static final String SCCS_ID = "@(#) %full_filespec: LdapGroupUtilsAjax.java,21:java:W#1 %";

	
	/**
	 * @param username
	 * @param filter
	 * @return
	 * @throws AjaxException 
	 */
	public List<String> queryGroups(String username, String filter) throws AjaxException {
		
		// Activation runs before any LDAP work, so the lookup below runs for this user.
		AjaxUtils.activateUser(username);
		
		try {
			
			List<String> sorted = LdapGroupUtils.getGroups(filter);
			
			// The helper already sorts in natural order, where uppercase comes first ("Builders"
			// before "admins"); this re-sort puts "admins" first.
			Collections.sort(sorted,String.CASE_INSENSITIVE_ORDER);
			
			return sorted;
			
		} catch (SizeLimitExceededException ex) {
			// The specific catches must stay above NamingException because both exceptions extend
			// it and would otherwise be caught there.
			throw new AjaxException(PTUtility.getSystemData().getResourceString("tooManyLdapGroupResults"));
		} catch (CommunicationException ex) {
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
		} catch (NamingException ex) {
			throw new AjaxException(ex);
		}
	}
	
	
	/**
	 * @param username
	 * @param name
	 * @param recursive
	 * @return
	 * @throws AjaxException
	 */
	public List<DisplayName> getMembers(String username, String name, boolean recursive) 
		throws AjaxException {
		
		AjaxUtils.activateUser(username);
		
		return getMembers(name,recursive);
	}
	
	/**
	 * Does not activate a user, so only call it after activateUser has run.
	 */
	private List<DisplayName> getMembers(String name, boolean recursive) 
		throws AjaxException {
		
		try {
			return LdapGroupUtils.getGroupMembers(name,recursive);
		} catch (CommunicationException ex) {
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
		} catch (NamingException ex) {
			throw new AjaxException(ex);
		}
	}
	
	
	/**
	 * @param username
	 * @param name
	 * @return
	 * @throws AjaxException
	 */
	public List<ProfileBean> getMemberProfiles(String username, String name) 
		throws AjaxException {
		
		AjaxUtils.activateUser(username);
		
		try {
			return LdapCacheService.getLdapGroupMembersProfileBeans(name, Collections.EMPTY_LIST, false);
		} catch (CommunicationException ex) {
			throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
		} catch (NamingException ex) {
			throw new AjaxException(ex);
		} catch (ChangeRuntimeException e) {
			// Runtime failures from the cache lookup are wrapped too, so callers see only
			// AjaxException.
			throw new AjaxException(e);
		}
	}
}
