package com.torlavex.cs.ldap;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.homepage.BrowsableQueries;
import com.torlavex.cs.homepage.BrowsableQueryAssignments;
import com.torlavex.cs.homepage.HomePage;
import com.torlavex.cs.homepage.HomePageAssignments;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.homepage.HomePagesFactory;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.ldap.UserExtAttributesCache.AttributeType;
import com.torlavex.cs.report.LastViewed;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.tds.common.TDSPasswordExpiredException;
import com.torlavex.tds.common.TDSPasswordResetException;
import com.torlavex.tds.engine.ldap.jndi.TDSUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * The one door to the directory data the web pages read often: user profiles and display names,
 * user preferences, home pages, browsable queries, their admin assignments and the last viewed
 * lists. Reads are served from the caches (LdapUserInfoCache for profiles and preferences,
 * UserExtAttributesCache for the rest) while they are fresh and go to the directory (TDSService
 * and the Ldap*Mgr classes) otherwise. Preference changes and last viewed entries are kept in the
 * cache and written to the directory by flushCachedDataToLdapServer when the user's session goes
 * idle. Admin defined home pages, browsable queries and all assignments are stored under the
 * "_SYSTEM_PREFERENCES" user.
 */
public class LdapCacheService
{
    private static final Logger log = Logger.getLogger(LdapCacheService.class);

    static final String SYSTEM_PREFERENCES = "_SYSTEM_PREFERENCES";
    private static final String SHARED_PREFERENCES = "_SHARED_PREFERENCES";
    private static final String READ_SECURITY = "user_read_security_value";
    private static final String FIRST_NAME = "user_first_name";
    private static final String LAST_NAME = "user_last_name";

    private static LdapUserInfoCache userInfoCache;
    private static UserExtAttributesCache extAttributesCache;

    private LdapCacheService()
    {
    }

    public static synchronized LdapUserInfoCache getLdapUserInfoCache()
    {
        if (userInfoCache == null)
            userInfoCache = new LdapUserInfoCache();
        return userInfoCache;
    }

    private static synchronized UserExtAttributesCache extCache()
    {
        // The cache's constructor resets its shared map, so it is made once.
        if (extAttributesCache == null)
            extAttributesCache = new UserExtAttributesCache();
        return extAttributesCache;
    }

    /* ---------------------------------------------------------------------------------------
     * Authentication
     * ------------------------------------------------------------------------------------- */

    /** Checks the password in the directory; the user's cached profile is renewed on success. */
    public static TDSUser authenticateUser(String userName, String password) throws LoginException
    {
        TDSUser user = TDSService.authenticateUser(userName, password);
        cacheProfile(userName, user);
        return user;
    }

    /** Looks the user up without a password (trusted login); the cached profile is renewed. */
    public static TDSUser authenticateAppUser(String userName)
        throws TDSPasswordExpiredException, TDSPasswordResetException, TdsAuthenticationException
    {
        TDSUser user = TDSService.authenticateAppUser(userName);
        cacheProfile(userName, user);
        return user;
    }

    private static void cacheProfile(String userName, TDSUser user)
    {
        if (user == null)
            return;
        try
        {
            getLdapUserInfoCache().setProfile(userName, TDSService.getUserProfileMap(user));
        }
        catch (NamingException e)
        {
            log.warn("Could not cache the profile of " + userName + ": " + e.getMessage());
        }
    }

    /* ---------------------------------------------------------------------------------------
     * Profiles and display names
     * ------------------------------------------------------------------------------------- */

    /**
     * The user's profile (attribute names as in the LDAP mapping section, e.g. user_email), or
     * null when the directory does not know the user. With useCache a cached profile is used.
     */
    public static Map<String, String> getUserProfile(String userName, boolean useCache) throws NamingException
    {
        LdapUserInfoCache cache = getLdapUserInfoCache();
        Map<String, String> profile = useCache ? cache.getProfile(userName) : null;
        if (profile == null)
        {
            profile = TDSService.getUserProfile(userName);
            cache.setProfile(userName, profile);
        }
        return profile.isEmpty() ? null : profile;
    }

    /** The profile held in the cache, without asking the directory; empty when none is held. */
    public static Map<String, String> getUserProfileFromTempCache(String userName)
    {
        Map<String, String> profile = getLdapUserInfoCache().getProfile(userName);
        return (profile == null) ? new HashMap<String, String>() : profile;
    }

    /**
     * The name to show for a user, in the configured user name format (e.g. "John Doe (jdoe)").
     * Where the directory cannot be read or has no names for the user, the user id.
     */
    public static String getUserDisplayName(String userName)
    {
        Map<String, String> profile = null;
        try
        {
            profile = getUserProfile(userName, true);
        }
        catch (NamingException e)
        {
            log.debug("No profile for " + userName + ": " + e.getMessage());
        }
        return formatDisplayName(userName, profile);
    }

    /** As getUserDisplayName, but from the cache only: the directory is not asked. */
    public static String getUserDisplayNameFromCache(String userName)
    {
        return formatDisplayName(userName, getLdapUserInfoCache().getProfile(userName));
    }

    /** The display names of the users, in the order given. */
    public static List<DisplayName> getUsersDisplayNames(List<String> userNames)
    {
        List<DisplayName> names = new ArrayList<DisplayName>(userNames.size());
        for (String userName : userNames)
            names.add(new DisplayName(getUserDisplayName(userName), userName));
        return names;
    }

    private static String formatDisplayName(String userName, Map<String, String> profile)
    {
        String format = PTUtility.getSystemData().getUserNameFormat();
        if (profile == null || profile.isEmpty() || "userID".equals(format))
            return userName;
        return DisplayName.formatDisplayName(format, userName, profile.get(FIRST_NAME), profile.get(LAST_NAME));
    }

    /** The profiles of the named users that the directory knows. */
    public static List<ProfileBean> getLdapUsersProfileBeans(List<String> userNames) throws NamingException
    {
        List<ProfileBean> profiles = new ArrayList<ProfileBean>();
        int size = ServiceLocator.appSettings().getInteger("ldap.query_users_size", 100);
        for (List<String> batch : TDSService.slice(userNames, size))
        {
            String filter = TDSService.buildFilterForSynergyUsers(batch, "tdsSYNERGYUserName");
            profiles.addAll(toProfileBeans(TDSService.getLdapUsers(filter)));
        }
        return profiles;
    }

    /**
     * The profiles of the users the filter finds. The attribute list names the attributes to read
     * besides those a profile needs; when empty, all attributes are read.
     */
    public static List<ProfileBean> getLdapUsersProfileBeans(String filter, List<String> attributes) throws NamingException
    {
        List<TDSUser> users = (attributes == null || attributes.isEmpty())
            ? TDSService.getLdapUsers(filter)
            : TDSService.getLdapUsers(filter, profileAttributes(attributes));
        return toProfileBeans(users);
    }

    /** The profiles of a group's members (with the members of its nested groups if asked). */
    public static List<ProfileBean> getLdapGroupMembersProfileBeans(String groupName, List<String> attributes,
                                                                    boolean includeNestedGroups) throws NamingException
    {
        return toProfileBeans(TDSService.getLdapGroupMembers(groupName, includeNestedGroups));
    }

    private static String[] profileAttributes(List<String> attributes)
    {
        List<String> all = new ArrayList<String>(attributes);
        for (String needed : new String[] {"tdsSYNERGYUserName", "mail"})
        {
            if (!all.contains(needed))
                all.add(needed);
        }
        for (Object ldapAttribute : PTUtility.getSystemData().GetLdapMappingSection().values())
        {
            String name = ((ConfigEntry) ldapAttribute).GetLDAPAttr();
            if (name != null && !all.contains(name))
                all.add(name);
        }
        return all.toArray(new String[all.size()]);
    }

    private static List<ProfileBean> toProfileBeans(List<TDSUser> users) throws NamingException
    {
        List<ProfileBean> profiles = new ArrayList<ProfileBean>(users.size());
        for (TDSUser user : users)
        {
            if (user.getAttrIdVal("tdsSYNERGYUserName") != null)
                profiles.add(TDSService.createUserProfile(user));
        }
        return profiles;
    }

    /* ---------------------------------------------------------------------------------------
     * Preferences
     * ------------------------------------------------------------------------------------- */

    /**
     * The user's preferences: those stored in the directory with the changes not yet written
     * there laid over them. With useCache, fresh cached preferences are used. With
     * includeSharedPreferences, the shared preferences are laid under the user's own.
     */
    public static Map<String, Object> getUserPreferences(String userName, boolean useCache,
                                                         boolean includeSharedPreferences) throws NamingException
    {
        Map<String, Object> preferences = readPreferences(userName, useCache);
        if (!includeSharedPreferences)
            return preferences;
        Map<String, Object> merged = new Hashtable<String, Object>(readPreferences(SHARED_PREFERENCES, useCache));
        merged.putAll(preferences);
        return merged;
    }

    private static Map<String, Object> readPreferences(String userName, boolean useCache) throws NamingException
    {
        LdapUserInfoCache cache = getLdapUserInfoCache();
        Map<String, Object> preferences = useCache ? cache.getPreferences(userName) : null;
        if (preferences == null)
        {
            preferences = TDSService.getUserPreferences(userName);
            // changes made since the last flush stay in force
            cache.mergeCachedAndLdapPreferenceData(userName, preferences);
            cache.setPreferences(userName, preferences);
        }
        return preferences;
    }

    /**
     * Changes some of the user's preferences. They are kept in the cache and written to the
     * directory by flushCachedDataToLdapServer.
     */
    public static void setUserPreferences(String userName, Map<String, Object> preferences)
    {
        getLdapUserInfoCache().setSpecificPreferenceAttributes(userName, preferences);
    }

    /** The user's read security value; "" when none is set. */
    public static String getReadSecurityValue(String userName) throws NamingException
    {
        Object value = getUserPreferences(userName, true, false).get(READ_SECURITY);
        return (value == null) ? "" : value.toString();
    }

    /**
     * Removes the stored preferences of a user (or of a preference entry such as
     * "_SHARED_PREFERENCES") from the cache and, with fromLdap, from the directory.
     */
    public static void deletePreferences(String userName, boolean fromLdap) throws NamingException
    {
        LdapUserInfoCache cache = getLdapUserInfoCache();
        cache.removeUserFromModifiedPref(userName);
        cache.clearCacheForAUser(userName);
        if (fromLdap)
            TDSService.deleteAllPreferences(userName);
    }

    /**
     * Writes what the cache holds for the user and the directory does not yet: changed
     * preferences and the last viewed list. A failure is logged; the data stays in the cache.
     */
    public static void flushCachedDataToLdapServer(UserInfo info)
    {
        String userName = info.getUser();
        LdapUserInfoCache cache = getLdapUserInfoCache();
        if (cache.isUserPreferenceModified(userName))
        {
            try
            {
                Map<String, Object> preferences = TDSService.getUserPreferences(userName);
                cache.mergeCachedAndLdapPreferenceData(userName, preferences);
                TDSService.setUserPreferences(userName, preferences);
                cache.removeUserFromModifiedPref(userName);
                cache.setPreferences(userName, preferences);
            }
            catch (NamingException e)
            {
                log.error("Could not write the preferences of " + userName + " to the directory: " + e.getMessage());
            }
        }

        Map<String, Object> cached = extCache().getUserExtAttribtes(userName, AttributeType.LAST_VIEWED);
        if (Boolean.TRUE.equals(cached.get(UserExtAttributesCache.SC_LAST_VIEWED_LIST_MODIFIED)))
        {
            @SuppressWarnings("unchecked")
            List<LastViewed> list = (List<LastViewed>) cached.get(UserExtAttributesCache.SC_LAST_VIEWED);
            try
            {
                if (list != null && LdapLastViewedMgr.setLdapLastViewed(userName, LdapLastViewedMgr.toXml(list)))
                    extCache().setUserExtAttribtes(userName, list, AttributeType.LAST_VIEWED, false);
            }
            catch (Exception e)
            {
                log.error("Could not write the last viewed list of " + userName + " to the directory: " + e.getMessage());
            }
        }
    }

    /* ---------------------------------------------------------------------------------------
     * Home pages and browsable queries
     * ------------------------------------------------------------------------------------- */

    /** A process admin, or a user whose privileges hold the home page admin role. */
    public static boolean isHomePageAdmin(UserInfo user)
    {
        String adminRole = PTUtility.getSystemData().getHomePageAdminRole();
        return user.isCrProcessAdmin() || user.getPrivileges().contains(adminRole);
    }

    /**
     * The user's own home pages, or with admin the admin defined ones; null when none are
     * stored. With merge, the pages an admin assigned to the user are added to the user's own.
     * The result is a copy the caller may change.
     */
    public static HomePages getHomePages(UserInfo user, boolean admin, boolean merge)
    {
        String owner = admin ? SYSTEM_PREFERENCES : user.getUser();
        Object value = cached(owner, AttributeType.HOMEPAGE, UserExtAttributesCache.SC_HOMEPAGE,
                              UserExtAttributesCache.SC_HOMEPAGE_TIMESTAMP);
        HomePages pages;
        if (value != NOT_CACHED)
        {
            pages = (HomePages) value;
        }
        else
        {
            try
            {
                pages = LdapHomePageMgr.getLdapHomePages(owner);
            }
            catch (Exception e)
            {
                log.error("Could not read the home pages of " + owner + ": " + e.getMessage());
                return null;
            }
            extCache().setUserExtAttribtes(owner, pages, AttributeType.HOMEPAGE);
        }
        HomePages copy = (pages == null) ? null : new HomePages(pages);
        if (!admin && merge)
            return LdapHomePageMgr.mergeUserWithAdminDefined(copy, user);
        return copy;
    }

    /** As getHomePages, keeping only the pages for all databases and for the user's database. */
    public static HomePages getDBSpecificHomePages(UserInfo user, boolean admin, boolean merge)
    {
        HomePages pages = getHomePages(user, admin, merge);
        if (pages == null)
            return null;
        String database = user.getContextDatabase();
        List<HomePage> kept = new ArrayList<HomePage>();
        for (HomePage page : pages.getHomePages())
        {
            String pageDatabase = page.getDatabaseName();
            if (pageDatabase == null || pageDatabase.length() == 0 || pageDatabase.equals(database))
                kept.add(page);
        }
        pages.setHomePages(kept);
        return pages;
    }

    /**
     * Stores the user's home pages (with admin, the admin defined ones). With writeToLdap they
     * go to the directory, else only to the cache. False when they could not be stored.
     */
    public static boolean setHomePages(UserInfo user, HomePages pages, boolean admin, boolean writeToLdap)
    {
        try
        {
            // the user's own pages are stored without the admin pages merged into them
            return setHomePages(user, pages.toXml(admin), admin, writeToLdap);
        }
        catch (XMLStreamException e)
        {
            log.error("Could not store the home pages: " + e.getMessage(), e);
            return false;
        }
    }

    /** As setHomePages, with the home pages as their XML. */
    public static boolean setHomePages(UserInfo user, String xml, boolean admin, boolean writeToLdap)
    {
        String owner = admin ? SYSTEM_PREFERENCES : user.getUser();
        try
        {
            if (writeToLdap && !LdapHomePageMgr.setLdapHomePages(owner, xml))
                return false;
            extCache().setUserExtAttribtes(owner, new HomePagesFactory(xml, System.currentTimeMillis()).getHomePages(),
                                           AttributeType.HOMEPAGE);
            return true;
        }
        catch (Exception e)
        {
            log.error("Could not store the home pages of " + owner + ": " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * The admin's home page assignments; null when none are stored, or with emptyIfNone an empty
     * set. With useCache, fresh cached assignments are used.
     */
    public static HomePageAssignments getHomePageAssignments(boolean useCache, boolean emptyIfNone)
    {
        Object value = useCache
            ? cached(SYSTEM_PREFERENCES, AttributeType.HOMEPAGE_ASSIGNMENTS, UserExtAttributesCache.SC_HOMEPAGE_ASSIGNMENTS,
                     UserExtAttributesCache.SC_HOMEPAGE_ASSIGNMENTS_TIMESTAMP)
            : NOT_CACHED;
        HomePageAssignments assignments;
        if (value != NOT_CACHED)
        {
            assignments = (HomePageAssignments) value;
        }
        else
        {
            try
            {
                assignments = LdapHomePageAssignmentMgr.getLdapHomePageAssignments();
            }
            catch (Exception e)
            {
                log.error("Could not read the home page assignments: " + e.getMessage());
                return null;
            }
            extCache().setUserExtAttribtes(SYSTEM_PREFERENCES, assignments, AttributeType.HOMEPAGE_ASSIGNMENTS);
        }
        if (assignments == null)
            return emptyIfNone ? new HomePageAssignments() : null;
        return new HomePageAssignments(assignments);
    }

    /** Stores the home page assignments; with writeToLdap in the directory as well as the cache. */
    public static boolean setHomePageAssignments(HomePageAssignments assignments, boolean writeToLdap)
    {
        try
        {
            String xml = assignments.toXml();
            if (writeToLdap && !LdapHomePageAssignmentMgr.setLdapHomePageAssignments(xml))
                return false;
            extCache().setUserExtAttribtes(SYSTEM_PREFERENCES, new HomePageAssignments(xml, System.currentTimeMillis()),
                                           AttributeType.HOMEPAGE_ASSIGNMENTS);
            return true;
        }
        catch (Exception e)
        {
            log.error("Could not store the home page assignments: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * The user's own browsable queries, or with admin the admin defined ones; null when none are
     * stored. With merge, the queries an admin assigned to the user are added. With useCache,
     * fresh cached queries are used. The result is a copy the caller may change.
     */
    public static BrowsableQueries getBrowsableQueries(UserInfo user, boolean admin, boolean merge, boolean useCache)
    {
        String owner = admin ? SYSTEM_PREFERENCES : user.getUser();
        Object value = useCache
            ? cached(owner, AttributeType.BROWSE, UserExtAttributesCache.SC_BROWSE, UserExtAttributesCache.SC_BROWSE_TIMESTAMP)
            : NOT_CACHED;
        BrowsableQueries queries;
        if (value != NOT_CACHED)
        {
            queries = (BrowsableQueries) value;
        }
        else
        {
            try
            {
                queries = LdapBrowsableQueriesMgr.getLdapBrowsableQueries(owner);
            }
            catch (Exception e)
            {
                log.error("Could not read the browsable queries of " + owner + ": " + e.getMessage());
                return null;
            }
            extCache().setUserExtAttribtes(owner, queries, AttributeType.BROWSE);
        }
        BrowsableQueries copy = copyOf(queries);
        if (!admin && merge)
            return LdapBrowsableQueriesMgr.mergeUserWithAdminDefined(copy, user);
        return copy;
    }

    /** A copy with its own query list and configuration, so a caller's changes stay out of the cache. */
    private static BrowsableQueries copyOf(BrowsableQueries queries)
    {
        if (queries == null)
            return null;
        ConfigFile config = (queries.getConfigFile() == null) ? new ConfigFile() : queries.getConfigFile();
        return new BrowsableQueries(queries.getBrowsableQueries(), config, queries.getTimeStamp());
    }

    /** Stores browsable queries as setHomePages stores home pages. */
    public static boolean setBrowsableQueries(UserInfo user, BrowsableQueries queries, boolean admin, boolean writeToLdap)
    {
        try
        {
            return setBrowsableQueries(user, queries.toXml(), admin, writeToLdap);
        }
        catch (XMLStreamException e)
        {
            log.error("Could not store the browsable queries: " + e.getMessage(), e);
            return false;
        }
    }

    /** As setBrowsableQueries, with the queries as their XML. */
    public static boolean setBrowsableQueries(UserInfo user, String xml, boolean admin, boolean writeToLdap)
    {
        String owner = admin ? SYSTEM_PREFERENCES : user.getUser();
        try
        {
            if (writeToLdap && !LdapBrowsableQueriesMgr.setLdapBrowsableQueries(owner, xml))
                return false;
            extCache().setUserExtAttribtes(owner, new BrowsableQueries(xml, System.currentTimeMillis()), AttributeType.BROWSE);
            return true;
        }
        catch (Exception e)
        {
            log.error("Could not store the browsable queries of " + owner + ": " + e.getMessage(), e);
            return false;
        }
    }

    /** The admin's browsable query assignments, as getHomePageAssignments. */
    public static BrowsableQueryAssignments getBrowsableQueryAssignments(boolean useCache, boolean emptyIfNone)
    {
        Object value = useCache
            ? cached(SYSTEM_PREFERENCES, AttributeType.BROWSE_ASSIGNMENTS, UserExtAttributesCache.SC_BROWSE_ASSIGNMENTS,
                     UserExtAttributesCache.SC_BROWSE_ASSIGNMENTS_TIMESTAMP)
            : NOT_CACHED;
        BrowsableQueryAssignments assignments;
        if (value != NOT_CACHED)
        {
            assignments = (BrowsableQueryAssignments) value;
        }
        else
        {
            try
            {
                assignments = LdapBrowsableQueryAssignmentMgr.getLdapBrowsableQueryAssignments();
            }
            catch (Exception e)
            {
                log.error("Could not read the browsable query assignments: " + e.getMessage());
                return null;
            }
            extCache().setUserExtAttribtes(SYSTEM_PREFERENCES, assignments, AttributeType.BROWSE_ASSIGNMENTS);
        }
        if (assignments == null)
            return emptyIfNone ? new BrowsableQueryAssignments() : null;
        return new BrowsableQueryAssignments(assignments);
    }

    /** Stores the browsable query assignments, as setHomePageAssignments. */
    public static boolean setBrowsableQueryAssignments(BrowsableQueryAssignments assignments, boolean writeToLdap)
    {
        try
        {
            String xml = assignments.toXml();
            if (writeToLdap && !LdapBrowsableQueryAssignmentMgr.setLdapBrowsableQueryAssignments(xml))
                return false;
            extCache().setUserExtAttribtes(SYSTEM_PREFERENCES, new BrowsableQueryAssignments(xml, System.currentTimeMillis()),
                                           AttributeType.BROWSE_ASSIGNMENTS);
            return true;
        }
        catch (Exception e)
        {
            log.error("Could not store the browsable query assignments: " + e.getMessage(), e);
            return false;
        }
    }

    /* ---------------------------------------------------------------------------------------
     * Last viewed CRs and tasks
     * ------------------------------------------------------------------------------------- */

    /** The user's last viewed CRs and tasks, one entry per database; null when none are known. */
    @SuppressWarnings("unchecked")
    public static List<LastViewed> getLastViewedList(UserInfo user, boolean useCache)
    {
        String userName = user.getUser();
        Map<String, Object> entry = extCache().getUserExtAttribtes(userName, AttributeType.LAST_VIEWED);
        // a list with entries not yet written to the directory is always the newest
        if (Boolean.TRUE.equals(entry.get(UserExtAttributesCache.SC_LAST_VIEWED_LIST_MODIFIED)))
            return (List<LastViewed>) entry.get(UserExtAttributesCache.SC_LAST_VIEWED);
        Object list = useCache
            ? cached(userName, AttributeType.LAST_VIEWED, UserExtAttributesCache.SC_LAST_VIEWED,
                     UserExtAttributesCache.SC_LAST_VIEWED_TIMESTAMP)
            : NOT_CACHED;
        if (list == NOT_CACHED)
        {
            try
            {
                list = LdapLastViewedMgr.getLdapLastViewed(userName);
            }
            catch (Exception e)
            {
                log.error("Could not read the last viewed list of " + userName + ": " + e.getMessage());
                return null;
            }
            extCache().setUserExtAttribtes(userName, list, AttributeType.LAST_VIEWED);
        }
        return (List<LastViewed>) list;
    }

    /** The cvids of the CRs the token's user last viewed in the user's database, newest first. */
    public static CV[] getLastViewedCrCvidList(String token, boolean useCache)
    {
        LastViewed lastViewed = findLastViewed(token, null, useCache);
        return (lastViewed == null) ? null : lastViewed.getCrCvids();
    }

    /** The cvids of the tasks the token's user last viewed in the user's database, newest first. */
    public static CV[] getLastViewedTaskCvidList(String token, boolean useCache)
    {
        LastViewed lastViewed = findLastViewed(token, null, useCache);
        return (lastViewed == null) ? null : lastViewed.getTaskCvids();
    }

    /** Records that the token's user viewed the CR in the user's database. */
    public static void addLastViewedCRCvid(String token, int cvid)
    {
        addLastViewed(token, cvid, null, LastViewed.CR);
    }

    /** Records that the token's user viewed the task in the given database. */
    public static void addLastViewedTaskCvid(String token, int cvid, String databasePath)
    {
        addLastViewed(token, cvid, databasePath, LastViewed.TASK);
    }

    private static LastViewed findLastViewed(String token, String databasePath, boolean useCache)
    {
        UserInfo user = ApiUtils.getUserInfo(token);
        String database = (databasePath == null) ? user.getDatabase() : databasePath;
        List<LastViewed> list = getLastViewedList(user, useCache);
        if (list == null)
            return null;
        for (LastViewed lastViewed : list)
        {
            if (database.equals(lastViewed.getDatabasePath()))
                return lastViewed;
        }
        return null;
    }

    private static void addLastViewed(String token, int cvid, String databasePath, int type)
    {
        UserInfo user = ApiUtils.getUserInfo(token);
        String database = (databasePath == null) ? user.getDatabase() : databasePath;
        List<LastViewed> list = getLastViewedList(user, true);
        list = (list == null) ? new ArrayList<LastViewed>() : new ArrayList<LastViewed>(list);
        LastViewed entry = null;
        for (LastViewed lastViewed : list)
        {
            if (database.equals(lastViewed.getDatabasePath()))
                entry = lastViewed;
        }
        if (entry == null)
        {
            list.add(new LastViewed(database, cvid, type));
        }
        else if (type == LastViewed.CR)
        {
            entry.addCrCvid(cvid);
        }
        else
        {
            entry.addTaskCvid(cvid);
        }
        extCache().setUserExtAttribtes(user.getUser(), list, AttributeType.LAST_VIEWED, true);
    }

    /* ---------------------------------------------------------------------------------------
     * Cache access
     * ------------------------------------------------------------------------------------- */

    private static final Object NOT_CACHED = new Object();

    /** The cached value (possibly null, meaning "none stored"), or NOT_CACHED when stale or absent. */
    private static Object cached(String owner, AttributeType type, String valueKey, String timeStampKey)
    {
        Map<String, Object> entry = extCache().getUserExtAttribtes(owner, type);
        Object timeStamp = entry.get(timeStampKey);
        if (!entry.containsKey(valueKey) || !(timeStamp instanceof Long)
            || !UserExtAttributesCache.isCacheFresh(((Long) timeStamp).longValue()))
            return NOT_CACHED;
        return entry.get(valueKey);
    }
}
