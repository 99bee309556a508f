package com.torlavex.cs.ldap;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

/**
 * Cache for profile and preferences data used in conjunction with LDAP
 */
public class LdapUserInfoCache implements Serializable{

	/**
	 * NEVER CHANGE THIS VALUE!
	 */
	static private final long serialVersionUID = 1L;

    // SCCS ID
    public static final String SCCS_ID = "@(#)"
            +" %full_filespec: LdapUserInfoCache.java,20:java:W#1 %";
    
    // A key for a UserProfile's userID attribute
    public static final String USERID = "userID";
    
    // A value for UserDisplayName attribute
    public static final String FIRSTLAST = "FIRSTLAST";
    
    // A value for UserDisplayName attribute
    public static final String LASTFIRST = "LASTFIRST";
    
    /**
     * Time stamp of the shared preferences.
     */
    public static long sharedPreferencesTimestamp = Long.MIN_VALUE;
    
	/**
	 * Names of the modified preferences, keyed by user ID.
     *
     * If this hash map is empty, it means that there is no modified preference data.
	 */
	private ConcurrentHashMap<String, Set<String>> usersWithModifiedPrefs = new ConcurrentHashMap<String, Set<String>>();

	/**
	 * Both caches are registered with the shared cache manager under these fixed names, which must
	 * be unique there.
	 */
	private static final String LDAP_USER_PROFILE_INFO_CACHE = "LdapUserProfileInfoCache";
	private static final String LDAP_USER_PREFERENCE_INFO_CACHE = "LdapUserPreferenceInfoCache";
	
	private final Cache profileCache;
	private final Cache preferencesCache;
	
	/**
	 * Inner class used as cache element for ldap user profile data
	 */
	static class LdapUserProfileInfo implements java.io.Serializable{
		/**
		 * NEVER CHANGE THIS VALUE!
		 */
		static private final long serialVersionUID = 1L;
		/**
		 * Entries can go to the disk store, so this map must be serializable. The default
		 * Hashtable rejects null keys and values; setProfile may replace it with the caller's map.
		 */
		public Map<String, String> profile = new Hashtable<String, String>();

		public LdapUserProfileInfo() {}
	}
	
	/**
	 * Inner class used as cache element for ldap user preferences data
	 */
	static class LdapUserPreferencesInfo implements java.io.Serializable{
		/**
		 * NEVER CHANGE THIS VALUE!
		 */
		static private final long serialVersionUID = -7019839295612785318L;
		public Map<String, Object> preferences = new Hashtable<String, Object>();
		/**
		 * Absolute expiry in epoch milliseconds. Long.MIN_VALUE is never fresh, because
		 * isCacheFresh compares it against the current time.
		 */
		public long preferenceTime = Long.MIN_VALUE;

		public LdapUserPreferencesInfo() {}
	}

	/**
     * Constructor
     */
    LdapUserInfoCache(){
    	// These defaults reach only the non-LDAP profile cache. The LDAP branch overrides them,
    	// and the non-LDAP preferences cache passes its own literals.
    	int maxElementsInMemory = 1000;
		boolean eternal = false;
		int timeToIdleSeconds = 0;
		int timeToLiveSeconds = 604800;/* 1 week = 60 sec * 60 min * 24 hours * 7 days*/
		boolean overflowToDisk = true;
		long diskExpiryThreadIntervalSeconds = 300;/*disk cache clean up every 5 minutes*/
		
        // With LDAP enabled, both caches are eternal and live under the wsconfig directory. With
        // one element in memory, nearly every entry sits in the disk store.
        if(PTUtility.getSystemData().isLdapEnabled()){
			/*
			 * Prepare a disk cache for profile data.
			 */
        	maxElementsInMemory = 1;
			eternal = true;
			timeToIdleSeconds = 0;
			timeToLiveSeconds = 0;
        	String dirName = PTUtility.getWsconfigDir() + PTUtility.File_Separator + "UserPreferencesData";
        	// Arguments follow the Ehcache constructor order. overflowToDisk is passed twice, the
        	// second time as diskPersistent, so the disk store is kept across restarts.
        	profileCache = 
        		new Cache(
        				LDAP_USER_PROFILE_INFO_CACHE, 
				    	maxElementsInMemory, 
				    	MemoryStoreEvictionPolicy.LRU,
				    	overflowToDisk, 
				    	dirName,
				    	eternal, 
				    	timeToLiveSeconds, 
				    	timeToIdleSeconds,
				    	overflowToDisk,
				    	diskExpiryThreadIntervalSeconds,
				    	null);
	        
	        // The cache must be added to the manager before get or put is called on it.
	        ServiceLocator.cacheManager().addCache(profileCache);
        
		    /*
		     * Prepare a disk cache for preference data.
		     */
			eternal = true;
			preferencesCache = 
				new Cache(
						LDAP_USER_PREFERENCE_INFO_CACHE, 
				    	maxElementsInMemory, 
				    	MemoryStoreEvictionPolicy.LRU,
				    	overflowToDisk, 
				    	dirName,
				    	eternal, 
				    	timeToLiveSeconds, 
				    	timeToIdleSeconds,
				    	overflowToDisk,
				    	diskExpiryThreadIntervalSeconds,
				    	null);
	        
        	ServiceLocator.cacheManager().addCache(preferencesCache);
        }else {
        	// Keep the caches in the temporary directory

	    	maxElementsInMemory = 1;
			// Non-LDAP profile entries are not eternal. They expire 604800 seconds (one week)
			// after creation, and the disk expiry thread sweeps every 300 seconds.
			profileCache = 
        		new Cache(
		        		LDAP_USER_PROFILE_INFO_CACHE, 
				    	maxElementsInMemory, 
				    	MemoryStoreEvictionPolicy.LRU,
				    	overflowToDisk, 
				    	PTUtility.getTempDir(),
				    	eternal, 
				    	timeToLiveSeconds, 
				    	timeToIdleSeconds,
				    	overflowToDisk,
				    	diskExpiryThreadIntervalSeconds,
				    	null);
	        
	        ServiceLocator.cacheManager().addCache(profileCache);
        
			// The preferences cache is eternal in both branches. Preference expiry is enforced by
			// preferenceTime in getPreferences instead.
			preferencesCache =
        		new Cache(
				        LDAP_USER_PREFERENCE_INFO_CACHE, 
				    	maxElementsInMemory, 
				    	MemoryStoreEvictionPolicy.LRU,
				    	overflowToDisk, 
				    	PTUtility.getTempDir(),
				    	true, 
				    	0, 
				    	0,
				    	overflowToDisk,
				    	diskExpiryThreadIntervalSeconds,
				    	null);
	        
        	ServiceLocator.cacheManager().addCache(preferencesCache);
        }
    }
    
    /**
	 * Returns true if the given expiration time is greater than or equal to the current time,
	 * false otherwise.
	 */
	private static boolean isCacheFresh(long timeoutDate) {
		Date now = new Date();
		// A timeout equal to the current time still counts as fresh.
		return (timeoutDate >= now.getTime());
	}

	/**
	 * Get profile data from the cache
	 * 
	 * @param userID
     * @return cached profile data
	 */
	public Map<String, String> getProfile(String userID){
		LdapUserProfileInfo profileInfo = getProfileFromCache(userID);
    	// A miss returns null. A user stored with a null profile returns an empty map instead.
    	return (profileInfo == null) ? null : profileInfo.profile;
	}
	
	/**
	 * Set profile data into the cache
	 * 
	 * @param userID
	 * @param profile
	 */
	void setProfile(String userID, Map<String, String> profile){
		LdapUserProfileInfo profileInfo = getProfileFromCache(userID);
		if(profileInfo == null){
			profileInfo = new LdapUserProfileInfo();
		}
		// A null profile clears the map but still stores the entry, so
		// doesCacheContainProfileEntry then reports true.
		if(profile == null){
			profileInfo.profile.clear();
		}else{
			// The caller's map object replaces the cached one.
			profileInfo.profile = profile;
		}
        // Add profile data to cache
        profileCache.put(new Element(userID, profileInfo));
	}
	
	/**
	 * Cache profiles for all users
	 * 
	 * @param allProfileData
	 */
	void setProfilesForAll(Map<String, Map<String, String>> allProfileData){
		Iterator<String> it = allProfileData.keySet().iterator();
		while(it.hasNext()){
			String userID = it.next();
			setProfile(userID, allProfileData.get(userID));
		}
	}
	
	/**
	 * Get preferences(shared + all users specific) data from the cache
	 * 
	 * @param userID
     * @return cached preferences data
	 */
	Map<String, Object> getPreferences(String userID){
		LdapUserPreferencesInfo preferencesInfo = null;
		// Retrieve from cache 
		Element cachedElem = preferencesCache.get(userID);
        if(cachedElem != null) {
        	preferencesInfo = (LdapUserPreferencesInfo)cachedElem.getValue();
        }
		// An empty map is treated the same as a miss.
		if (preferencesInfo == null || preferencesInfo.preferences.isEmpty()){
			return null;
		}

		if (userID.equals("_SHARED_PREFERENCES") &&
				PTUtility.getSystemData().isSharedPreferencesStoredLocally()){
			// Shared preferences stored locally are returned regardless of their age
			return preferencesInfo.preferences;
		}

		if (isCacheFresh(preferencesInfo.preferenceTime)){
			// Per-user preferences or shared preferences if not stored locally
			return preferencesInfo.preferences;
		}

		return null;
	}
	
	/**
	 * Set preferences data into the cache
	 * 
	 * @param userID
	 * @param preferences
	 */
	void setPreferences(String userID, Map<String, Object> preferences){
		LdapUserPreferencesInfo preferencesInfo = null;
		Element cachedElem = preferencesCache.get(userID);
        if(cachedElem == null){
        	preferencesInfo = new LdapUserPreferencesInfo();
        }else{
        	preferencesInfo = (LdapUserPreferencesInfo)cachedElem.getValue();
        }
		if(preferences == null){
			preferencesInfo.preferences.clear();
			preferencesInfo.preferenceTime = Long.MIN_VALUE;
			preferencesCache.put(new Element(userID, preferencesInfo));
			preferencesCache.flush();
		}else{
			preferencesInfo.preferences = preferences;

			// The cached preferences expire after the configured duration
			long ldapPreferenceTimeoutInterval = ServiceLocator.appSettings().getAbsLong("ldap.tds.preferences_cache_duration", 15 * 60 * 1000);
			Date now = new Date();
			// Example: with the default 15 * 60 * 1000 = 900000 ms, preferences set at time T stay
			// fresh until T + 900000.
			preferencesInfo.preferenceTime = (ldapPreferenceTimeoutInterval + now.getTime());
			preferencesCache.put(new Element(userID, preferencesInfo));
			// Flush writes the entry to the disk store immediately.
			preferencesCache.flush();
		}
	}

	/**
	 * Add specific preference attributes into the cache
	 * 
	 * @param userID
	 * @param preferences (map, where key is the attribute name and the corresponding value
	 * is a non-null object)
	 */

	void setSpecificPreferenceAttributes(String userID, Map<String, Object> preferences){

		// A null map changes nothing, not even the record of modified names.
		if (preferences == null){
			return;
		}

		// Get preferences from cache
        LdapUserPreferencesInfo preferencesInfo = null;
        Element cachedElem = preferencesCache.get(userID);
        if(cachedElem == null){
        	preferencesInfo = new LdapUserPreferencesInfo();
        }else{
        	preferencesInfo = (LdapUserPreferencesInfo)cachedElem.getValue();
        }

        // Names accumulate across calls until removeUserFromModifiedPref drops the whole set.
        Set<String> changedPrefs = new HashSet<String>();

        for (String prefName : preferences.keySet()){
        	// Values must be non-null when the map is the default Hashtable. An entry created here
        	// keeps preferenceTime at Long.MIN_VALUE, so getPreferences treats it as stale.
        	preferencesInfo.preferences.put(prefName, preferences.get(prefName));
        	changedPrefs.add(prefName);
        }

        // Add preference data to cache
        preferencesCache.put(new Element(userID, preferencesInfo));
        preferencesCache.flush();
        // Recorded after the cache write, so a name listed here already has its value cached.
        synchronized (usersWithModifiedPrefs) {
        	Set<String> recorded = usersWithModifiedPrefs.get(userID);
        	if (recorded == null){
        		recorded = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        	}
        	recorded.addAll(changedPrefs);
        	usersWithModifiedPrefs.put(userID, recorded);
        }
	}

	/**
	 * Fill out map passed in with the values for only those attributes(preferences) 
	 * which have been changed or specifically set. These attributes
	 * are kept in a hashmap: usersWithModifiedPrefs. 
	 * 
	 * The values come from the cache.
	 * 
	 * @param userID
	 * @param userPrefsMap (user is responsible for instatiating)
	 * @return true if everything was successful 
	 */
	boolean mergeCachedAndLdapPreferenceData(String userID, Map<String, Object> userPrefsMap){

		// Only names recorded by setSpecificPreferenceAttributes are copied. Other keys in
		// userPrefsMap are left as they are.
		Set<String> changedPrefs = usersWithModifiedPrefs.get(userID);

		if(changedPrefs == null || changedPrefs.size() == 0){
			return false;
		}

        LdapUserPreferencesInfo preferencesInfo = null;
        Element cachedElem = preferencesCache.get(userID);
        if(cachedElem != null){
        	preferencesInfo = (LdapUserPreferencesInfo)cachedElem.getValue();
        }

        if (preferencesInfo == null || preferencesInfo.preferences == null || preferencesInfo.preferences.size() == 0){
        	return false;
        }

        Map<String, Object> cachedInfo = preferencesInfo.preferences;
        Iterator<String> it = changedPrefs.iterator();
        while (it.hasNext()){
        	String changedPrefName = it.next();

        	try{
                // Names with no cached value are skipped. With a null userPrefsMap, nothing is
                // copied but true is still returned.
                if (cachedInfo.get(changedPrefName) != null && userPrefsMap != null){
                	userPrefsMap.put(changedPrefName, cachedInfo.get(changedPrefName));
                }
        	}catch (Exception e){
        		// A failure here can leave userPrefsMap partly filled.
        		return false;
        	}
        }

        return true;
	}

	/**
	 * Check to see if a user has modified preferences
	 * 
	 * @param userID
	 * @return true if user has modified preferences, false otherwise
	 */
	public boolean isUserPreferenceModified(String userID){

		Set<String> changedPrefs = usersWithModifiedPrefs.get(userID);
		if(changedPrefs == null || changedPrefs.size() == 0){
			return false;
		}
		return true;
	}
	
	/**
	 * Remove a user from the record of modified preferences
	 * 
	 * @param userID
	 */
	void removeUserFromModifiedPref(String userID){
		usersWithModifiedPrefs.remove(userID);
	}
	
	/**
	 * Clear the cached profile and preferences of a user.
	 * 
	 * @param userID
	 */
	synchronized void clearCacheForAUser(String userID){
		profileCache.remove(userID);
		preferencesCache.remove(userID);
		// Flush so the removal also reaches the disk store.
		preferencesCache.flush();
	}
	
	/**
     * Get profile data from the cache
     * 
     * @param userID
     * @return cached profile data
     */
	private LdapUserProfileInfo getProfileFromCache(String userID){
	    Element cachedElem = profileCache.get(userID);
	    LdapUserProfileInfo cachedProfileInfo = null;
        if(cachedElem != null) {
        	cachedProfileInfo = (LdapUserProfileInfo)cachedElem.getValue();
        }
		return cachedProfileInfo;
	}
	
	/**
     * Check to see whether the profile cache contains a profile entry for a specific user
     * 
     * @param userID
     * 
     * @return <code>true</code> if the cache contains a profile entry for the given user, 
     *         <code>false</code> otherwise
     */
	public boolean doesCacheContainProfileEntry(String userID){
	    // Also true for an entry stored with a null profile, which holds an empty map.
	    return (profileCache.get(userID) != null);
	}
}
