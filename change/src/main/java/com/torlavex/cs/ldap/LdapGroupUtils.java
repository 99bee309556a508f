package com.torlavex.cs.ldap;

import com.torlavex.cs.user.DisplayName;

import java.util.Collections;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;

import org.apache.log4j.Logger;

/**
 * Static wrappers over TDSService. The list getters sort the result in natural order before
 * returning it.
 */
public final class LdapGroupUtils {

	static final Logger log = Logger.getLogger(LdapGroupUtils.class);

	private LdapGroupUtils() {
		//nothing for now
	}
	/**
	 * 
	 * @param group
	 * @param objectClass
	 * @throws NamingException
	 * @throws TdsChangeException
	 */
	public static void createAGroup(String group, String objectClass) throws NamingException, TdsChangeException {
		TDSService.createAGroup(group, objectClass);
	}
	
	/**
	 * 
	 * @param group
	 * @throws NamingException
	 * @throws TdsChangeException
	 */
	public static void deleteAGroup(String group) throws NamingException, TdsChangeException {
		TDSService.deleteAGroup(group);
	}

	/**
	 * 
	 * @param newMember
	 * @param whichGroup
	 * @throws NamingException
	 * @throws TdsChangeException
	 */
	public static void addUserOrGroupToGroup(String newMember, String whichGroup) throws NamingException, TdsChangeException {
		TDSService.addUserOrGroupToGroup(newMember, whichGroup);
	}
	/**
	 * 
	 * @param uid
	 * @return the user's groups, sorted
	 */
	public static List<String> getUsersGroups(String uid) {
		List<String> res = TDSService.getTDSUsersGroups(uid);
		// The sort happens in place on the list TDSService returned.
		java.util.Collections.sort(res);
		return res;
	}
	/**
	 * 
	 * @param filter
	 * @return the matching group names, sorted
	 * @throws SizeLimitExceededException
	 * @throws NamingException
	 */
	public static List<String> getGroups(String filter) throws SizeLimitExceededException, NamingException {
		// Group names come from the cn attribute. The natural String order is case-sensitive, so
		// "B" sorts before "a".
		List<String> res = TDSService.getGroups(filter, "cn");
		java.util.Collections.sort(res);
		return res;
	}
	/**
	 * 
	 * @param group
	 * @param nested
	 * @return the group members, sorted
	 * @throws NamingException
	 */
	public static List<DisplayName> getGroupMembers(String group, boolean nested) throws NamingException {
		// This sort needs DisplayName to be Comparable.
		List<DisplayName> res = TDSService.getGroupMembers(group, nested);
		java.util.Collections.sort(res);
		return res;
	}
	/**
	 * 
	 * @param user
	 * @param group
	 * @return
	 */
	public static boolean doesUserExistInGroup(String user, String group)
			 {
		return TDSService.doesUserExistInGroup(user, group);
	}
}
