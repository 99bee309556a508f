/*
 * Keeps an ehcache map from user name to that user's LDAP group names and refreshes it from
 * background loops on a two-thread pool. If a '|'-separated groups list is configured, the
 * constructor starts a loop that merges each listed group into its members' entries; otherwise it
 * starts a loop that re-fetches users queued by updateUserGroupsCache.
 * startUpdateProjectSecurityMembersCacheThread may add a loop over project security names, which
 * waits while the shared running flag is set. getAUsersGroups reads entries as unmodifiable views.
 */
package com.torlavex.cs.caching;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.dynamicroles.ProjectSecurityUsers;
import com.torlavex.cs.ldap.LdapGroupUtils;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.NamingException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

import org.apache.log4j.Logger;

@Version("%full_filespec: LdapUserGroupCache.java,13:java:W#1 %")
public class LdapUserGroupCache {

	final static Logger log = Logger.getLogger(LdapUserGroupCache.class);

	private final ExecutorService executor;
	/**
	 * Users with cached entries queued for the next refresh pass; the concurrent backing map lets
	 * request threads add names while the loop iterates and removes them.
	 */
	private Set<String> users = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private static final String LDAP_USER_GROUP_CACHE = "LdapUserGroupCache";
	private final Cache groupCache;
	/**
	 * For example "dev|qa" gives [dev, qa]; it stays null when the list is null or empty, which
	 * makes the constructor start the queue-draining loop instead.
	 */
	private static String[] definedGroups = null;
	/**
	 * Volatile so that the project security loop on the other pool thread sees the writes made by
	 * the refresh loops.
	 */
	private volatile boolean isGroupCacheThreadRunning = false;
	
	static {
		String groups = PTUtility.getSystemData().getGroupsList();
		if(groups != null && groups.length() > 0) {
			definedGroups = groups.split("\\|");
		}
	}
	
	public LdapUserGroupCache() {
		
		executor = Executors.newFixedThreadPool(2, new NamedThreadFactory("Users Groups Update Thread"));
		
		// Per the ehcache constructor: 1000 entries in memory with LRU eviction, overflow to a
		// persistent disk store in the temp dir, a 604800-second (seven-day) time to live, no idle
		// expiry, and disk expiry every 300 seconds.
		groupCache = new Cache(
				LDAP_USER_GROUP_CACHE, 1000, MemoryStoreEvictionPolicy.LRU, true, PTUtility.getTempDir(), false, 604800, 0, true, 300, null);
		ServiceLocator.cacheManager().addCache(groupCache);
		
		if (definedGroups != null && definedGroups.length != 0) {
			startGroupCacheUpdateThread();
		} else {
			startUpdateThread();
		}
	}
	
	public ExecutorService getGroupsUpdateThread() {
		return executor;
	}

	private void startGroupCacheUpdateThread() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Defaults to 60 minutes here but to 5 elsewhere for the same key; 0 ends the task
				// before any population.
				long refreshMins = ServiceLocator.appSettings().getAbsLong("ldap.user_group_refresh_interval_mins", 60);
				long refreshMillis = DateUtils.minToMs(refreshMins);
				
				if (refreshMins == 0) return;
				
				while (true) {
					try {

						isGroupCacheThreadRunning = true;
						populateGroupsCache();
						isGroupCacheThreadRunning = false;
						Thread.sleep(refreshMillis);
					} catch (InterruptedException interruptedException) {
						log.info(Thread.currentThread().getName() + " has been shutdown");
						Thread.currentThread().interrupt();
						isGroupCacheThreadRunning = false;
						break;

					} catch (Throwable t) {
						// Other failures are logged and still wait a full interval, so a
						// persistent error doesn't spin.
						log.error("Unexpected error in method startGroupCacheUpdateThread while updating user's groups: " + t.getMessage(), t);
						isGroupCacheThreadRunning = false;
						try {
							Thread.sleep(refreshMillis);
						} catch (InterruptedException interruptedException) {
							log.info(Thread.currentThread().getName() + " has been shutdown");
							Thread.currentThread().interrupt();
							break;
						}
					}
				}
			}
		});
	}

	/**
	 * Merges rather than replaces: if groups A and B both list alice, her entry ends as [A, B].
	 * Groups are only added here, so a stale one leaves only through fetchGroupsFromLDAP or
	 * expiry; a group whose lookup throws NamingException is logged and skipped.
	 */
	private void populateGroupsCache() {
		for (String group : definedGroups) {
			try {

				List<DisplayName> members = TDSService.getGroupMembers(group, true);

				for (DisplayName memeber : members) {
					String memberName = memeber.getName();

					// Keys are lower-cased here, while the lookup methods use names exactly as
					// passed.
					if (PTUtility.getSystemData().isProjectSecurityEnabled())
						memberName = memberName.toLowerCase();

					Element element = groupCache.get(memberName);

					if (element != null) {
						List<String> gList = (List<String>) element.getValue();
						if (gList != null) {
							if (!gList.contains(group)) {
								// Copied before adding, so the list already cached, which readers
								// may hold a view of, is not changed.
								gList = new ArrayList<String>(gList);
								gList.add(group);
							}
						} else {
							gList = new ArrayList<String>();
							gList.add(group);
						}
						groupCache.put(new Element(memberName, gList));
					} else {
						List<String> gList = new ArrayList<String>();
						gList.add(group);
						groupCache.put(new Element(memberName, gList));
					}
				}
			} catch (NamingException e) {
				log.error("Unable to fetch members of the group: " + group, e);
			}
		}
	}
	
	/**
	 * A miss is filled synchronously; a hit is only queued, and the queue is drained only by the
	 * loop started when no groups are configured. With an interval of 0 a hit is left alone.
	 */
	public void updateUserGroupsCache(String userName) {
		Element element = groupCache.get(userName);
		long refreshInterval = ServiceLocator.appSettings().getAbsLong("ldap.user_group_refresh_interval_mins", 5);
		if (element == null){
			fetchGroupsFromLDAP(userName);
		} else if (refreshInterval != 0) {
			// Entry is in the cache and refresh is enabled. So queue the user for the next refresh.
			users.add(userName);
		}
	}
	
	/**
	 * Never null: empty for a miss, a null value or an empty list.
	 */
	public List<String> getAUsersGroups(String userName) {

		Element element = groupCache.get(userName);

		if (element == null) return Collections.emptyList();

		List<String> list = (List<String>) element.getValue();
		if (list == null || list.size() == 0) return Collections.emptyList();
		return Collections.unmodifiableList(list);
	}
	
	/**
	 * With fetchIfMissing true, a miss blocks on an LDAP lookup and then re-reads the cache; false
	 * behaves like the one-argument form.
	 */
	public List<String> getAUsersGroups(String userName, boolean fetchIfMissing) {
		Element element = groupCache.get(userName);
		if (element == null) {
			if (fetchIfMissing) {
				fetchGroupsFromLDAP(userName);
				return getAUsersGroups(userName);
			}
			return Collections.emptyList();
		}
		return getAUsersGroups(userName);
	}

	private void fetchGroupsFromLDAP(String userName) {
		List<String> groups = LdapGroupUtils.getUsersGroups(userName);
		
		// Replaces the whole entry, dropping groups merged in by populateGroupsCache.
		groupCache.put(new Element(userName, groups));
	}

	private void startUpdateThread() {
		
		executor.execute(new Runnable() {
			@Override
			public void run() {
				
				long refreshMins = ServiceLocator.appSettings().getAbsLong("ldap.user_group_refresh_interval_mins", 5);
				long refreshMillis = DateUtils.minToMs(refreshMins);

				if (refreshMins == 0) return;
				while (true) {
					try {
						Thread.sleep(refreshMillis);

						isGroupCacheThreadRunning = true;
						// Removal during iteration is allowed by the concurrent set; a name queued
						// mid-pass may wait for the next pass.
						for (String member : users) {
							fetchGroupsFromLDAP(member);
							users.remove(member);
						}
						isGroupCacheThreadRunning = false;
					} catch (InterruptedException interruptedException) {
						log.info(Thread.currentThread().getName() + " has been shutdown");
						Thread.currentThread().interrupt();
						isGroupCacheThreadRunning = false;
						break;
					} catch (Throwable t) {
						log.error("Unexpected error while updating user's groups: " + t.getMessage(), t);
						isGroupCacheThreadRunning = false;
					}
				}
			}
		});
	}
	
	public void startUpdateProjectSecurityMembersCacheThread() {
		// Skipped when groups are configured, so it never overlaps populateGroupsCache's loop.
		if (definedGroups != null && definedGroups.length > 0) return;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				log.info("Starting project security users group cache update thread.");

				long refreshMins = ServiceLocator.appSettings().getAbsLong(
						"ldap.project_security_user_group_refresh_interval_mins", 5);
				long refreshMillis = DateUtils.minToMs(refreshMins);

				if (refreshMins == 0)
					return;

				if (!PTUtility.getSystemData().isProjectSecurityEnabled())
					return;

				while (true) {
					try {
						if (refreshMins == 0 || !PTUtility.getSystemData().isProjectSecurityEnabled())
							break;

						// Polls every 100 ms until the other loop finishes writing.
						if (isGroupCacheThreadRunning) {
							Thread.sleep(100);
							continue;
						}

						List<String> groups = ProjectSecurityUsers.getAllPotentialUsers();
						for (String group : groups) {
							updateGroupCacheForProjectSecurityUser(group);
						}
						
						log.info("Group cache updated for total of " + groups.size() + " project security users.");
						
						Thread.sleep(refreshMillis);
					} catch (InterruptedException interruptedException) {
						log.info(Thread.currentThread().getName() + " has been shutdown");
						Thread.currentThread().interrupt();
						return;
					} catch (Throwable t) {
						log.error("Unexpected error while updating project security user's groups: " + t.getMessage(), t);
						try {
							Thread.sleep(refreshMillis);
						} catch (InterruptedException interruptedException) {
							log.info(Thread.currentThread().getName() + " has been shutdown");
							Thread.currentThread().interrupt();
							return;
						}
					}
				}

				log.info("Project security is disabled now, stopping the thread.");
			}

		});
	}
	
	private void updateGroupCacheForProjectSecurityUser(String groupName) {
		updateGroupCacheForProjectSecurityUser(groupName, new HashSet<String>());
	}

	/**
	 * Names may be groups or users: existing groups are expanded through their members
	 * recursively, and anything else is fetched as a user. visited ends cycles, e.g. G1 holding G2
	 * holding G1 stops at the second G1; it is new for each top-level name.
	 */
	private void updateGroupCacheForProjectSecurityUser(String groupName, Set<String> visited) {
		if (!visited.add(groupName)) return;
		if (TDSService.doesGroupExist(groupName)) {
			try {
				List<DisplayName> fillGroupNames = LdapGroupUtils.getGroupMembers(groupName, true);
				for (DisplayName groupMember : fillGroupNames) {
					updateGroupCacheForProjectSecurityUser(groupMember.getName(), visited);
				}
			} catch (NamingException e) {
				log.error("Unable to fetch information for the group: " + groupName);
			} catch (Exception e) {
				log.error("EXCEPTION: Unable to fetch information for the group: " + groupName, e);
			}
		} else {
			fetchGroupsFromLDAP(groupName);
		}
	}
}
