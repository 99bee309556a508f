/*
 * Keeps a user-profile cache filled from LDAP on one background worker thread.
 * startProfileCacheThread submits a loop that rebuilds the whole profile map, hands it to the LDAP
 * user-info cache, and then waits on a private lock for the configured interval before repeating.
 * shutDown interrupts that wait, which ends the loop. Each rebuild first fetches every LDAP entry
 * that carries the user-name attribute. It then queries the remaining database users in batches
 * and gives those still missing an empty profile, so each database user ends up with a key.
 */
package com.torlavex.cs.ldap;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

@Version(value="%full_filespec: ProfileCacheThread.java,15:java:W#2 %")
public class ProfileCacheThread {

	static final Logger log = Logger.getLogger(ProfileCacheThread.class);
	/**
	 * A single worker thread means two rebuilds never run at the same time.
	 */
	private static final ExecutorService profileThread = Executors.newSingleThreadExecutor(new NamedThreadFactory("Profile Cache Thread"));
	/**
	 * Used only to time the pause between rebuilds. Nothing in this class notifies it, so each
	 * wait ends on its timeout or on an interrupt.
	 */
	private static final Object profileCacheUpdate = new Object();
	
	public static void startProfileCacheThread() {
		
		profileThread.execute(new Runnable() {
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					try {
						updateProfileCache();						
					} catch (NamingException e) {
						log.error("Unable to get the profile information from LDAP. " + e.getMessage());
					} catch (ChangeRuntimeException e) {
						//ignored
					} catch (Exception e) {
						if (log.isDebugEnabled()) {
							log.debug("Failed to update profile cache.", e);
						} else {
							log.warn("Failed to update profile cache. " + e.getMessage());
						}
					}
					// The interval is read again on every cycle, so a changed setting takes effect
					// after the current wait. The default is 24 hours, which is 86,400,000 ms.
					long profileSleep = ServiceLocator.appSettings().getAbsLong("ldap.tds.profile_cache_duration", DateUtils.hoursToMs(24L));
					try {
						synchronized(profileCacheUpdate) {
							profileCacheUpdate.wait(profileSleep);
						}
					} catch (InterruptedException e) {
						// Restores the interrupt flag before returning. Returning is the only way
						// out of the loop, and it is reached through shutDown's interrupt.
						Thread.currentThread().interrupt();
						return;
					}
				}
			}			
		});		
	}
	

	/**
	 * First gets all users profile from LDAP then checks DB's for users with no profile and insert profile information into HashMap
	 * @throws NamingException
	 */
	private static void updateProfileCache() throws NamingException{
		Map<String, Map<String, String>> profiles = TDSService.getLdapUsersProfilesMap(TDSService.getLdapUsers("tdsSYNERGYUserName=*"));
			
		List<String> dbUsers = DbUtils.getAllUsersFromAllDatabases();
		// Users whose profile LDAP already returned are removed, so only the others are looked up
		// by name. removeAll requires that the list from getAllUsersFromAllDatabases be
		// modifiable.
		dbUsers.removeAll(profiles.keySet()); //we already have profiles for these, so trim them out
		// Batch size comes from ldap.query_users_size, default 100, so each LDAP filter names only
		// one batch of users.
		for(List<String> batchUsers : TDSService.slice(dbUsers, ServiceLocator.appSettings().getInteger("ldap.query_users_size", 100))) {
			
			String userFilters = TDSService.buildFilterForSynergyUsers(batchUsers, "tdsSYNERGYUserName");
			Map<String, Map<String, String>> userProfiles = TDSService.getLdapUsersProfilesMap(TDSService.getLdapUsers(userFilters));
			profiles.putAll(userProfiles);
			
			List<String> nonProfileUsers = new ArrayList<String>(batchUsers);
			// Users in this batch that LDAP returned nothing for receive an empty map, so the
			// cache still holds a key for them.
			nonProfileUsers.removeAll(userProfiles.keySet());
			profiles.putAll(constructEmptyProfileMapForDbUsers(nonProfileUsers));		
		}
		// Reached only if every batch finished without throwing; otherwise the old cache is left
		// untouched.
		LdapCacheService.getLdapUserInfoCache().setProfilesForAll(profiles);
	}
		
	/**
	 * Creates empty profile entry for users present in DB but does not have any profile information for them in LDAP	
	 * @param nonProfileUsers
	 * @return
	 */
	private static Map<String, Map<String, String>> constructEmptyProfileMapForDbUsers(List<String> nonProfileUsers) {
		Map<String, Map<String, String>> fakeProfiles = new HashMap<String, Map<String,String>>();
		for (String nonProfileUser : nonProfileUsers) {
			fakeProfiles.put(nonProfileUser, new HashMap<String, String>());
		}
		return fakeProfiles;
	}
	
	public static void shutDown() {
		profileThread.shutdownNow();
	}
}
