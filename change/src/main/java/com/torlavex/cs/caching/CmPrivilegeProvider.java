/*
 * Answers privilege questions about users and databases by reading the user-to-roles maps held in
 * a CmPrivilegeCache. Every lookup goes through getDatabasePrivilegeMappings, which gives an empty
 * map for a database with no cached entry, so unknown users or databases yield empty lists or sets
 * rather than failures. The per-user and per-role queries build on getAUsersPrivileges or loop
 * over those maps directly.
 */
package com.torlavex.cs.caching;

import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CmPrivilegeProvider
{
   private final CmPrivilegeCache cmPrivilegeCache;

   public CmPrivilegeProvider()
   {
      this(new CmPrivilegeCache());
   }

   /**
    * Lets callers supply an existing cache so several providers can share one set of cached
    * mappings.
    */
   public CmPrivilegeProvider( CmPrivilegeCache cmPrivilegeCache )
   {
      this.cmPrivilegeCache = cmPrivilegeCache;
   }

   public CmPrivilegeCache getCmPrivilegeCache()
   {
      return cmPrivilegeCache;
   }

   public void removeDatabase(String databaseName)
   {
      cmPrivilegeCache.removeDatabase(databaseName);
   }

   public List<String> getAUsersPrivileges(String username, String database)
   {
      Map<String, List<String>> dbMappings = cmPrivilegeCache.getDatabasePrivilegeMappings(database);

      // Only the lookup key is lowercased, so with the setting on, "JSmith" finds the entry stored
      // under "jsmith"; the cache keys are not changed here.
      if ( PTUtility.getSystemData().isLowerCaseLdapUsernamesEnabled())
      {
         username = username.toLowerCase();
      }

      List<String> privileges = dbMappings.get(username);

      if (privileges == null)
      {
         privileges = Collections.emptyList();
      }

      // The cached lists are unmodifiable, so a copy is returned that the caller may change
      // freely.
      return Generic.arrayList(privileges);
   }

   public List<String> getUsersFromADatabase(String dbName)
   {
      Map<String, List<String>> users = cmPrivilegeCache.getDatabasePrivilegeMappings(dbName);
      if (null == users)
         return Collections.emptyList();

      return Generic.arrayList(users.keySet());
   }

   public boolean isCrProcessAdmin(String username, String database)
   {
      List<String> privileges = getAUsersPrivileges(username, database);
      if (privileges == null)
         return false;

      return privileges.contains( PTUtility.getCRProcessSecurity().getProcessAdminRole() );
   }

   public Map<String, List<String>> getDatabaseToRolesForUser(String username)
   {
      List<String> dbNames = new ArrayList<String>();

      // A central server reports roles only for its central CR database; any other server covers
      // every locally configured database.
      if (ServiceLocator.getServerTypeService().isCentralServer())
      {
         dbNames.add(PTUtility.getSystemData().getCentralCrDatabase());
      }
      else
      {
         dbNames = ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames();
      }

      Map<String, List<String>> dbToRoles = new HashMap<String, List<String>>();

      for (String dbName : dbNames)
      {
         List<String> roles = getAUsersPrivileges(username, dbName);

         dbToRoles.put(dbName, roles);
      }

      return dbToRoles;
   }

   public Set<String> getUsersWithRole(String role, List<String> dbNames)
   {
      Set<String> users = new HashSet<String>();

      // Collecting into a set means a user holding the role in several databases appears once.
      for (String dbName : dbNames)
      {
         Map<String, List<String>> dbMappings = cmPrivilegeCache.getDatabasePrivilegeMappings(dbName);

         for (String userName : dbMappings.keySet())
         {
            List<String> roles = dbMappings.get(userName);

            if (roles.contains(role))
            {
               users.add(userName);
            }
         }
      }

      return users;
   }
}
