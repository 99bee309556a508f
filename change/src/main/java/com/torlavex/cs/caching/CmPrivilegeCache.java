package com.torlavex.cs.caching;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.user.CmRoleAssignments;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PeriodicThread;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

/**
 * Keeps, per database name, an unmodifiable map from user name to role list in a named Ehcache
 * cache. Entries are filled by background tasks, and reads never block on a refresh.
 */
public class CmPrivilegeCache
{
   static final Logger             log             = Logger.getLogger(CmPrivilegeCache.class);

   private static final String     CMPRIVILEGECACHE = "CmPrivilegeCache";

   private final Cache             cache;

   public CmPrivilegeCache()
   {
      // The cache is registered by name with the shared cache manager and then looked up, so this
      // instance works on that shared cache.
      ServiceLocator.cacheManager().addCache(CMPRIVILEGECACHE);
      cache = ServiceLocator.cacheManager().getCache(CMPRIVILEGECACHE);
   }

   public Cache getCache()
   {
      return cache;
   }

   public void updateAllDatabases()
   {
      // Local databases are refreshed first, then remote ones. Each phase waits for its own tasks,
      // so remote tasks start only after local ones have finished or the wait was interrupted.
      updateLocalDatabases();

      if (ServiceLocator.getServerTypeService().isCentralServer())
      {
         updateRemoteDatabases();
      }
   }

   private void updateLocalDatabases()
   {
      List<DatabaseEntry> localDatabases = ServiceLocator.databaseInfoProvider().getAllLocalDatabases();
      List<Future> futures = Generic.arrayList();

      for (DatabaseEntry database : localDatabases)
      {
         if (!database.isOnline())
         {
            log.debug("Skipping privilege cache update of local '"
                  + database.getName() + "'.");
            continue;
         }

         log.debug("Updating privilege cache of local '" + database.getName() + "'.");
         futures.add(createLocalDatabaseCache(database.getName()));
      }

      awaitFutures(futures);
   }

   private void updateRemoteDatabases()
   {
      List<DatabaseEntry> remoteDatabases = ServiceLocator.databaseInfoProvider().getAllRemoteDatabases();
      List<Future> futures = Generic.arrayList();

      for (DatabaseEntry database : remoteDatabases)
      {
         if (!database.isOnline())
         {
            log.debug("Skipping privilege cache update of remote '"
                  + database.getName() + "'.");
            continue;
         }

         log.debug("Updating privilege cache of remote '" + database.getName() + "'.");
         futures.add(createRemoteDatabaseCache(database.getName()));
      }

      awaitFutures(futures);
   }

   /**
    * On interrupt the flag is restored and waiting stops; tasks already submitted keep running.
    * The tasks catch Exception inside their try, so an ExecutionException here comes from work
    * outside that try, such as getting the admin token.
    */
   private void awaitFutures(List<Future> futures)
   {
      for (Future future : futures)
      {
         try
         {
            future.get();
         }
         catch (InterruptedException e)
         {
            Thread.currentThread().interrupt();
            return;
         }
         catch (ExecutionException e)
         {
            log.debug("Error while updating privilege cache.", e);
         }
      }
   }

   /**
    * Runs on the generic thread pool. If anything fails, the cache entry for this database is left
    * as it was.
    */
   private Future createLocalDatabaseCache(final String databaseName)
   {
      return ServiceLocator.getGenericThreadPool().submit(new Runnable()
      {
         public void run()
         {
            String databaseToken = new CcmApi().activateDatabaseAdmin(databaseName);

            try
            {
               CmRoleAssignments assignments = CmRoleAssignments.forLocalDatabases(
                     databaseToken, Collections.singleton(databaseName));

               Map<String, Map<String, List<String>>> databaseToUsersToRolesMappings = assignments.getDatabaseToUsersToRolesMappings();
               Map<String, List<String>> mappings = databaseToUsersToRolesMappings.get(databaseName);
               // A database missing from the result gives null here. A null value is then stored,
               // and the next read treats it as a miss.
               mappings = unmodifiable(mappings);

               //store update
               cache.put(new Element(databaseName, mappings));

               setDatabaseTransitionUsers(databaseName, mappings);
            }
            catch (Exception e)
            {
               log.warn("Unable to update privilege cache for local '"
                     + databaseName + "'.");
               log.debug(e.getMessage(), e);
            }
         }
      });
   }

   /**
    * Returns a new {@link Map} corresponding to a source map that stores a
    * mapping of user names to {@link List} of privileges. The new {@link Map}
    * and the {@link List} instances will be unmodifiable.
    *
    * @param userToPrivilegesMappings a {@link Map} storing a mapping of user
    *                                 names to a {@link List} of privileges.
    * @return new {@link Map} with the same mapping but with unmodifiable
    *         {@link Map} and {@link List} implementations.
    * @see {@link Collections#unmodifiableMap(Map)} and
    *      {@link Collections#unmodifiableList(List)}
    */
   private Map<String, List<String>> unmodifiable(
         Map<String, List<String>> userToPrivilegesMappings)
   {
      if (userToPrivilegesMappings == null)
      {
         return null;
      }

      Map<String, List<String>> mapCopy = Generic.hashMap();
      for (Map.Entry<String, List<String>> entry : userToPrivilegesMappings.entrySet())
      {
         List<String> listCopy = Collections.<String>unmodifiableList(
               new ArrayList<String>(entry.getValue()));

         mapCopy.put(entry.getKey(), listCopy);
      }

      //make the Map unmodifiable as well
      return Collections.<String, List<String>>unmodifiableMap(mapCopy);
   }

   /**
    * Unlike the local task, the exception is not logged here; only the warning is. A failed lookup
    * leaves the previous cache entry in place.
    */
   private Future createRemoteDatabaseCache(final String databaseName)
   {
      return ServiceLocator.getGenericThreadPool().submit(new Runnable() {
         public void run()
         {
            String databaseAdminToken = ServiceLocator.taskTokens()
                  .getDatabaseAdminTaskToken(databaseName);

            String remoteUrl = ServiceLocator
                  .databaseInfoProvider()
                  .getRemoteServerUrlFromDatabaseName(
                        databaseName);

            try
            {
               Map<String, List<String>> userToPrivilegesMappings = ServiceLocator.remoteServerFactory()
                     .connectTo(remoteUrl)
                     .getLiveCmPrivilegesUpdateCache(databaseAdminToken);

               userToPrivilegesMappings = unmodifiable(userToPrivilegesMappings);

               //store update
               cache.put(new Element(databaseName, userToPrivilegesMappings));

               setDatabaseTransitionUsers(databaseName, userToPrivilegesMappings);
            }
            catch (Exception e)
            {
               log.warn("Unable to update privilege cache for remote '"
                     + databaseName + "'.");
            }
         }
      });
   }

   /**
    * The user names become the transition users of the database. A null mapping leaves the
    * previous transition users untouched.
    */
   private void setDatabaseTransitionUsers(String databaseName,
         Map<String, List<String>> userToPrivilegesMappings)
   {
      if (userToPrivilegesMappings != null)
      {
         List<String> transitionUsers = new ArrayList<String>(
               userToPrivilegesMappings.keySet());

         PTUtility.getSystemData().setTransitionUsers(databaseName, transitionUsers);
      }
   }

   public void removeDatabase(String databaseName)
   {
      cache.remove(databaseName);
   }

   /**
    * Returns a {@link Map} of user name to {@link List} user's role pairs of
    * the specified database.
    *
    * @param databaseName the name of the database to retrieve a map of user
    *                     names to user's {@link List} of roles.
    * @return a {@link Map} of user name to list of user's role.
    */
   public Map<String, List<String>> getDatabasePrivilegeMappings(String databaseName)
   {
      Map<String, List<String>> mappings = null;
      Element element = cache.get(databaseName);
      if (element != null)
      {
         @SuppressWarnings("unchecked")
         Map<String, List<String>> map = (Map<String, List<String>>) element.getValue();
         mappings = map;
      }

      //retrieve privileges if not found in cache
      if (mappings == null)
      {
         DatabaseEntry entry = ServiceLocator.databaseInfoProvider().getDatabase(databaseName);

         if (entry != null && entry.isOnline())
         {
            PeriodicThread.getInstance().performOnDemandUpdate(0);
         }

         mappings = Collections.emptyMap();
      }

      return mappings;
   }

   /**
    * Returns a {@link Map} of database name to {@link Map} of user name to
    * {@link List} of user's privileges. This {@link Map} will have a pair for
    * each database in local and remote servers.
    *
    * @return {@link Map} for the databases.
    */
   public Map<String, Map<String, List<String>>> getAllDatabasePrivilegeMappings()
   {
      // Only cached database names appear. Any of them whose value is null comes back as an empty
      // map and triggers a refresh.
      List<String> databaseNames = cache.getKeys();
      Map<String, Map<String, List<String>>> mappings = new HashMap<String, Map<String, List<String>>>(
            databaseNames.size());
      for (String databaseName : databaseNames)
      {
         mappings.put(databaseName, getDatabasePrivilegeMappings(databaseName));
      }

      return Collections.<String, Map<String, List<String>>> unmodifiableMap(mappings);
   }
}
