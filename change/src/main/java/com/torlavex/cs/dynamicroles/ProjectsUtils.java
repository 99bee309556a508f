/*
 * Static helpers for project security. They keep the configured CR database list loaded from an
 * LDAP config string, switch project security on or off and reload the dynamic privilege provider,
 * and turn wildcards into regexes. They also track when each user's group cache was last refreshed
 * and merge admins and editors inherited from parent projects. State shared by all callers is the
 * database list and the per-user timestamp map.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.lifecycle.WebRole;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

@Version("%full_filespec: ProjectsUtils.java,13:java:W#1 %")
public class ProjectsUtils
{
    private static final Logger log = Logger.getLogger(ProjectsUtils.class);
    
    /**
     * Always replaced by a new list and never changed in place, so volatile lets readers see
     * either the old list or the new one whole.
     */
    private static volatile List<DatabaseEntry> availableCrDatabases = new ArrayList<DatabaseEntry>();
    /**
     * Maps a user to the time in milliseconds, as a decimal string, when that user's group cache
     * was marked updated.
     */
    private static Map<String, String> usersWhoseGroupCacheIsUpdated = Collections.synchronizedMap(new HashMap<String, String>());

    public static void initCrDatabaseConfig()
    {
        String cfgDatabases = null;
        try
        {
            // reading list of cr databases from LDAP
            final LdapDynamicPrivilegesMgr ldapDynamicPrivilegesMgr = new LdapDynamicPrivilegesMgr();
            cfgDatabases = ldapDynamicPrivilegesMgr.getConfigDatabases();
            // Any failure while reading or parsing leaves an empty list rather than the previous
            // one.
            availableCrDatabases = parseCrDatabases(cfgDatabases);
        }
        catch (Exception e)
        {
            log.error("Error while loading cr databases information, setting it to default.", e);
            availableCrDatabases = new ArrayList<DatabaseEntry>();
        }
    }

    public static void updateProjectSecurityStatus(String status)
    {
        // The steps run in this order because initOrReloadDynamicPrivilegeInfo reads
        // isProjectSecurityEnabled, which must already reflect the new status.
        PTUtility.mergeConfig("[ENABLE_PROJECT_SECURITY]", status, "[/ENABLE_PROJECT_SECURITY]");
        PTUtility.getSystemData().setProjectSecurityStatus(status);
        ProjectsUtils.initOrReloadDynamicPrivilegeInfo();
        // Boolean.valueOf is true only for "true" in any case, so other values leave the members
        // cache thread unstarted. Disabling does not stop it here.
        if(Boolean.valueOf(status)){
            ServiceLocator.ldapUserGroupCache().startUpdateProjectSecurityMembersCacheThread();	// project security enabled, start users list cache thread.
        }
        
    }
    /**
     * @return database entries for all sever config databases
     */
    public static List<DatabaseEntry> getCrDatabases()
    {
        return availableCrDatabases;
    }

    /**
     * @return the CM role which will always be associated with CRs from this server
     */
    public static String getWebRoleForCrDatabase()
    {
        // A "*" entry wins, and its first mapped role is used. Otherwise the process role named
        // exactly "User" is used, then the first role in the list. With no roles at all the result
        // is an empty string.
        Hashtable roles = PTUtility.getSystemData().GetCcmRoles();
        String definitemappedrole = null;
        if (roles.containsKey("*"))
        {
            definitemappedrole = (String) ((Vector)roles.get("*")).get(0);
        }
        else
        {
            final List<WebRole> list = ServiceLocator.processService().getProcess().getWebRoles();
            if (list.size() > 0)
            {
                //use "User" role as default mapping
                for (WebRole role : list)
                {
                    if ("User".equals(role.getName()))
                    {
                        definitemappedrole = role.getName();
                        break;
                    }
                }
            }
            else
            {
                definitemappedrole = "";
            }
            if (definitemappedrole == null)
                definitemappedrole = list.get(0).getName();
        }
        return definitemappedrole;
    }

    /**
     * Databases minus what is passed in.
     */
    public static List<DatabaseEntry> getAvailableDatabases(List<DatabaseEntry> databases)
    {        
        List<DatabaseEntry> availableDatabases = new ArrayList<DatabaseEntry>();
        // A central server always gets an empty list. Otherwise every known database not already
        // in the list is returned, matched through DatabaseEntry.equals.
        if (!ServiceLocator.getServerTypeService().isCentralServer())
        {
            for (DatabaseEntry ent : ServiceLocator.databaseInfoProvider().getAllDatabases())
            {
                if (!databases.contains(ent))
                {
                    availableDatabases.add(ent);
                }
            }
        }
        return availableDatabases;
    }
    
    /**
     * Maps each database label to its name with backslashes escaped.
     */
    public static HashMap<String, String> getAvailableDatabasesHashMap(List<DatabaseEntry> databases)
    {
        HashMap<String, String> map = new HashMap<String,String>();

        for (DatabaseEntry ent : databases)
        {
            // Each backslash is doubled, so a name a\b is stored as a\\b. A repeated label keeps
            // the last name.
            String name = ent.getName().replace("\\", "\\\\");            
            map.put(ent.getLabel(), name);
        }
        return map;
    }

    /**
     * Updates both internal list and LDAP with list of cr databases being passed in
     * */
    public static boolean updateCrDatabaseList(String databaseList)
    {
        boolean saveResult = false;
        try
        {
            final LdapDynamicPrivilegesMgr ldapDynamicPrivilegesMgr = new LdapDynamicPrivilegesMgr();
            // The cached list is reloaded only when LDAP reports a successful save. Any exception
            // yields false and leaves the cache as it was.
            saveResult = ldapDynamicPrivilegesMgr.updateConfigDatabase(databaseList);
            if (saveResult)
            {
                // update list of cr databases
                initCrDatabaseConfig();
            }
        }
        catch(Exception e)
        {
            saveResult = false;
            log.error("Can not save config database information in LDAP.", e);
        }
        return saveResult;
    }

    public static boolean isACrDatabase(String database)
    {
        // Off a central server the name must equal a configured CR database name exactly. On a
        // central server it is compared with the single central CR database.
        if (!ServiceLocator.getServerTypeService().isCentralServer())
        {
            final List<DatabaseEntry> crDatabases = getCrDatabases();
            for (DatabaseEntry db : crDatabases)
            {
                if (db.getName().equals(database))
                {
                    return true;
                }
            }
            return false;
        }
        else
        {
            return PTUtility.getSystemData().getCentralCrDatabase().equals(database);
        }
    }

    /**
     * Parses a pipe-separated list of database names. Each non-empty piece is trimmed and resolved
     * through the database info provider, and names it does not know are dropped. For "db1| db2||"
     * the split gives "db1" and " db2" and both are looked up. A central server always gets an
     * empty list. An exception is logged and whatever was parsed so far is kept.
     */
    private static List<DatabaseEntry> parseCrDatabases(String value)
    {
        final List<DatabaseEntry> parsedDatabases = new ArrayList<DatabaseEntry>();
        DatabaseEntry entry = null;

        if (!ServiceLocator.getServerTypeService().isCentralServer())
        {
            try
            {
                if (value != null && !value.equals(""))
                {
                    if (value.contains("|"))
                    {
                        String[] split = value.split("\\|");
                        for (int i = 0; i < split.length; i++)
                        {
                            String aDb = split[i];
                            if (aDb != null && !aDb.equals(""))
                            {
                                entry = ServiceLocator.databaseInfoProvider().getDatabase(aDb.trim());
                                if (entry != null)
                                    parsedDatabases.add(entry);
                            }
                        }
                    }
                    else
                    {
                        entry = ServiceLocator.databaseInfoProvider().getDatabase(value.trim());
                        if (entry != null)
                            parsedDatabases.add(entry);
                    }
                }
            }
            catch (Exception e)
            {
                log.info("Not able to read cr database config file.");
            }
        }
        
        return parsedDatabases;
    }
  
    public static boolean hasSynergyAccess(String state, String ccmDatabase)
    {
        // The result is true only when the mapping for that database is non-empty and has the
        // state as a key.
        final Map<String, List<String>> rolePrivilege = ServiceLocator.privilegeProvider()
                                                                     .getCmPrivilegeProvider()
                                                                     .getCmPrivilegeCache()
                                                                     .getDatabasePrivilegeMappings(ccmDatabase);

        boolean hasAccess = false;
        if (rolePrivilege.size() > 0)
        {
            hasAccess = rolePrivilege.containsKey(state);
        }
        return hasAccess;
    }

    public static void initOrReloadDynamicPrivilegeInfo()
    {
        PrivilegeProvider provider = ServiceLocator.privilegeProvider();
        // Does nothing without a privilege provider. When security is enabled, the dynamic
        // provider is started once and reused, and both caches are refreshed on every call. When
        // it is disabled, the dynamic provider is cleared.
        if (provider != null)
        {
            if (PTUtility.getSystemData().isProjectSecurityEnabled())
            {
                if (provider.getDynamicPrivilegeProvider() == null)
                {
                    final DynamicPrivilegeProvider objProvider = DynamicPrivilegeProvider.start();
                    ServiceLocator.privilegeProvider().setDynamicPrivilegeProvider(objProvider);
                }
                provider.updateDynamicPrivilegeCache();
                ProjectSecurityUsers.updateUsersCache();
            }
            else
                provider.setDynamicPrivilegeProvider(null);
        }
    }
    
    /**
     * Builds a regex anchored at both ends: "*" becomes ".*", "?" becomes "." and every other
     * character is quoted on its own. For example "a*?" becomes ^\Qa\E.*.$.
     */
    public static String wildcardToRegex(String wildcard)
    {
        StringBuffer s = new StringBuffer(wildcard.length());
        s.append('^');
        for (int i = 0, is = wildcard.length(); i < is; i++)
        {
            char c = wildcard.charAt(i);
            switch (c)
            {
            case '*':
                s.append(".*");
                break;
            case '?':
                s.append(".");
                break;
            default:
                s.append(Pattern.quote(String.valueOf(c)));
            }
        }
        s.append('$');
        
        return (s.toString());
    }
    
    // determine if the given user is a Change user or not
    public static boolean isAChangeUser(String userName, String dbName)
    {
        boolean boRet = false;
        List<String> map = ServiceLocator.privilegeProvider()
                                                      .getAUsersGlobalPrivileges(userName, dbName);
        // True when the provider returns at least one global privilege for the user in that
        // database.
        if (!map.isEmpty())
        {
            boRet = true;
        }
        return boRet;
    }

    public static void refreshDynamicPrivilegeData()
    {
        // Databases are reloaded before the privilege info.
        initCrDatabaseConfig();
        initOrReloadDynamicPrivilegeInfo();
    }

    public static void setAsCroupCacheUpdated(String user)
    {
        // Stores the current time for the user, replacing any earlier entry.
        // isGroupCacheUpdatedForUser reads it back.
        usersWhoseGroupCacheIsUpdated.put(user, Long.toString(System.currentTimeMillis()));
    }

    public static boolean isGroupCacheUpdatedForUser(String user)
    {
        // The interval is read in minutes, with 5 passed to the settings call, and converted to
        // milliseconds.
        final long refreshInterval = DateUtils.minToMs(ServiceLocator.appSettings().getAbsLong("ldap.user_group_refresh_interval_mins", 5));
        String valueToReturn = usersWhoseGroupCacheIsUpdated.get(user);
        if (valueToReturn == null)
            valueToReturn = "";
        try
        {
            // A user never marked has an empty value, which fails to parse and gives false. A
            // stored 0 always counts as up to date. Otherwise the entry is fresh until the
            // interval has passed since it was stored.
            final long lastUpdatedTime = Long.parseLong(valueToReturn);
            if (lastUpdatedTime == 0)
                return true;
            else if((System.currentTimeMillis() - lastUpdatedTime) > refreshInterval)
                return false;
            else
                return true;
        }
        catch (NumberFormatException ne)
        {
            return false;
        }
    }
    
	/**
	 * Merges the editors and admins of all given projects, keeping the first-seen order and
	 * dropping duplicates. With parents whose admins are [a] and [a, b], admins becomes [a, b].
	 * The result has exactly the keys "editors" and "admins".
	 */
	public static Map<String, List<String>> getInheritedEdtiorsAndAdmins(List<Project> parents){
		Map<String, List<String>> admins_editors = new HashMap<String, List<String>>();
		List<String> admins = new ArrayList<String>();
		List<String> editors = new ArrayList<String>();

    	for (final Project project : parents) {
    		for (String user : project.getEditors()) {
    			if(!editors.contains(user)){	// if user does not exists in a list, add it to the list
    				editors.add(user);
    			}
    		}
    		for (String user : project.getAdmins()) {
    			if(!admins.contains(user)){		// if user does not exists in a list, add it to the list
    				admins.add(user);
       			}
    		}
    	}
    	admins_editors.put("editors", editors);
    	admins_editors.put("admins", admins);
    	return admins_editors;
    }
}
