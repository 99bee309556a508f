package com.torlavex.cs.caching;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.DatabaseConfigEntry;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.TdsApplicationRegistry;
import com.torlavex.cs.ldap.TdsApplicationRegistryEntry;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Combines locally configured databases with the databases reported by remote servers. Remote data
 * exists only on a central server, and every remote method returns an empty list or null
 * otherwise.
 */
public class DatabaseInfoProvider
{
   private static final Logger   log = Logger.getLogger( DatabaseInfoProvider.class );

   private final RemoteDatabaseCache remoteDatabaseCache;
   private final boolean isCentralServer;
   /**
    * Number of retries after the first GUID candidate collides. The first candidate plus five
    * retries gives at most six checked candidates.
    */
   private final int maxRetryCount = 5;

   public DatabaseInfoProvider()
   {
      if (ServiceLocator.getServerTypeService().isCentralServer())
      {
         remoteDatabaseCache = new RemoteDatabaseCache();
         isCentralServer = true;
      } else {
         remoteDatabaseCache = null;
         isCentralServer = false;
      }
   }

   /**
    * isCentralServer decides whether remoteDatabaseCache is used, so true must come with a
    * non-null cache.
    */
   public DatabaseInfoProvider(RemoteDatabaseCache remoteDatabaseCache, boolean isCentralServer)
   {
      this.remoteDatabaseCache = remoteDatabaseCache;
      this.isCentralServer = isCentralServer;
   }

   public void put(String remoteServer, List<DatabaseEntry> databaseEntries)
   {
      if (isCentralServer)
      {
         determineRemovedDatabases(remoteServer, databaseEntries);
         remoteDatabaseCache.put(remoteServer, databaseEntries);
      }
   }

   public List<DatabaseEntry> getRemoteServerDatabaseList(String remoteServer)
   {
      if (isCentralServer)
         return remoteDatabaseCache.getRemoteServerDatabaseList(remoteServer);
      return new ArrayList<DatabaseEntry>();
   }

   public List<DatabaseEntry> getAllRemoteDatabases()
   {
      if (isCentralServer)
         return remoteDatabaseCache.getAllDatabases();
      return new ArrayList<DatabaseEntry>();
   }

   /**
    * getAllLocalDatabases returns a fresh list, so appending the remote entries changes no shared
    * state. Local entries come first.
    */
   public List<DatabaseEntry> getAllDatabases()
   {
      List<DatabaseEntry> all = getAllLocalDatabases();
      all.addAll(getAllRemoteDatabases());
      return all;
   }

   public List<String> getAllDatabaseNames()
   {
      List<DatabaseEntry> dbs = getAllDatabases();
      List<String> names = Generic.arrayList(dbs.size());

      for (DatabaseEntry entry : dbs)
         names.add(entry.getName());

      return names;
   }

   public List<DatabaseEntry> getAllLocalDatabases()
   {
      Map<String, DatabaseConfigEntry> ccmDatabases = PTUtility.getSystemData().getCcmDatabases();
      List<DatabaseEntry> databases = new ArrayList<DatabaseEntry> (ccmDatabases.size());

      for (String dbName : ccmDatabases.keySet())
      {
         final DatabaseConfigEntry entry = ccmDatabases.get(dbName);
         DatabaseEntry dbEntry = databaseConfigEntryToDatabaseEntry(entry);
         databases.add(dbEntry);
      }

      return databases;
   }

   public List<String> getAllLocalDatabaseNames()
   {
      Map<String, DatabaseConfigEntry> ccmDatabases = PTUtility.getSystemData().getCcmDatabases();
      List<String> databases = new ArrayList<String>(ccmDatabases.size());

      for (String dbName : ccmDatabases.keySet())
      {
         DatabaseConfigEntry entry = ccmDatabases.get(dbName);
         databases.add(entry.getName());
      }

      return databases;
   }

   /**
    * Builds a new entry on every call. For an online database that has no GUID yet, this can
    * contact the database to load or create one.
    */
   private DatabaseEntry databaseConfigEntryToDatabaseEntry(DatabaseConfigEntry entry)
   {
      DatabaseEntry dbEntry = new DatabaseEntry(entry.getName());
      dbEntry.setLabel(entry.getAlias());
      dbEntry.setDescription(entry.getDescription());
      dbEntry.setEnabled(Boolean.valueOf(entry.isEnabled()));

      //last session errors
      DatabaseError dbError = ErrorUtils.getDatabaseError(entry.getName());
      if (dbError != null)
         dbEntry.setLastSessionError(dbError.getErrorMessage());
      dbEntry.setInvalid(entry.isInvalid());
      // valueOf throws IllegalArgumentException when the stored status names no ErrorStatus
      // constant, and nothing here catches it.
      ErrorConstants.ErrorStatus status = ErrorConstants.ErrorStatus.valueOf(entry.getStatus());
      dbEntry.setStatus(status);

      //dbid
      try
      {
         // DCM lookup failures are only logged, and the entry is returned without dbid or
         // delimiter.
         CcmApi ccmApi = new CcmApi();
         dbEntry.setDbid(ccmApi.getPoolFor(entry.getName()).getDcmId());
         dbEntry.setDcmDelimiter(ccmApi.getPoolFor(entry.getName()).GetDCMDelimiter());
      }
      catch (Exception e)
      {
         log.warn("Could not get database DCM settings for database '"
               + entry.getName() + "'. " + e.getMessage());
      }

      // Offline databases without a configured GUID get none, because loading one needs a database
      // session.
      String databaseGuid = entry.getDatabaseGuid();
      if (databaseGuid != null)
         dbEntry.setDatabaseGuid(databaseGuid);
      else if (dbEntry.isOnline())
         dbEntry.setDatabaseGuid(loadDatabaseGuid(entry));

      return dbEntry;
   }

   /**
    *
    * Gets the Database GUID from database. If not set yet, generates a GUID for
    * the database, set it in the database and return the GUID.
    *
    * @param entry database configuration entry of the database being accessed.
    * @return Database GUID of the database
    */
   private String loadDatabaseGuid(DatabaseConfigEntry entry)
   {
      // This check runs without the lock, so an already cached GUID costs no synchronization.
      String guid = entry.getDatabaseGuid();
      if (guid != null)
         return guid;
      else
         return loadOrGenerateDatabaseGuid(entry);
   }

   // Use synchronized to avoid DB ID being generated twice for the same DB at the same time.
   private synchronized String loadOrGenerateDatabaseGuid(DatabaseConfigEntry entry)
   {
      // The behavior of other services can result in this method being entered twice, one after the other,
      // the second time after the database ID is generated for the first time. 
      // Once the database guid is generated, its value is cached and so the second method invocation does not need to 
      // go to the database again to generate or get the DB GUID.
      // This check helps avoid going to the DB again.
      String guid = entry.getDatabaseGuid();
      if(guid != null)
      {
         return guid;
      }
      UserInfo userInfo = null;
      try
      {
         ChangeApi changeApi = new ChangeApi(new PTError());
         CcmApi ccmApi = new CcmApi();
         String token = ccmApi.activateDatabaseAdmin(entry.getName());
         userInfo = changeApi.GetUserInfo(token);

         guid = ServiceLocator.accentApi().getDatabaseGuid(userInfo);

         // No GUID is created here on a standalone server, or for the central CR database on a
         // non-remote server. Those cases fall through to the registry lookup below.
         if(guid == null && 
               (ServiceLocator.getServerTypeService().isStandAloneServer() == false) &&
               //Generate the Database ID locally for a remote database or for a
               //local database other than the central CR database.
               (ServiceLocator.getServerTypeService().isRemoteServer() ||
               PTUtility.getSystemData().getCentralCrDatabase().equals(entry.getName())==false)
            )
         {
            guid = generateAndStoreDatabaseGuid(entry.getName(), userInfo);
         }
      }
      // We catch all kinds of exceptions here, as we don't want
      // this method to cause any problems.
      catch (Exception e)
      {
         log.error("Could not load or generate database ID for database '" + entry.getName() + "'.");
      }
      // cache the guid in the entry in memory
      if(guid != null && entry.getDatabaseGuid() == null)
      {
         entry.setDatabaseGuid(guid);
      }
      //At this point if the database guid is not found, then use the Migration Mechanism in RDS to fetch 
      //and store it locally in CCM.
      else
      {
         // Runs whenever the branch above did not cache a value. A registry id takes precedence,
         // and a fresh GUID is generated only when the registry has none.
         try
         {
            //Look up the database ID in the RDS registry
            TdsApplicationRegistryEntry registryEntry = TdsApplicationRegistry.getInstance().
               getTdsApplicationRegistryEntry(entry.getName());
             
            if(registryEntry != null && registryEntry.getDatabaseId() != null)
            {
               guid = registryEntry.getDatabaseId();
               if(PTUtility.getDebug())
                  log.debug("Database guid from RDS " + guid + " for database " + entry.getName() + " . Caching it for further use.");
               //Set this into CCM for further usages
               ServiceLocator.accentApi().setDatabaseGuid(userInfo, guid);
            }
            // If you are not able to fetch a database guid from the RDS registry, generate one
            else
            {
               guid = generateAndStoreDatabaseGuid(entry.getName(), userInfo);
            }
            
            //If the guid is not null, at this point, set the guid for the Database entry
            if(guid != null)
               entry.setDatabaseGuid(guid);
         }
         catch (Exception e)
         {
            log.error("Error while generating and storing the database guid." , e);
         }
      }
      return guid;
   }

   /**
    *
    * @param databaseName name of the database for which the Database Guid is to be generated.
    * @return Database Guid for the database.
    */
   private String generateAndStoreDatabaseGuid(String databaseName, UserInfo userInfo)
   {
      // we come here only if DatabaseGUID has not been generated for this database yet.

      // Generate a random UUID (Universally Unique IDentifier)
      String newDatabaseGuid = null;
      newDatabaseGuid = UUID.randomUUID().toString();

      // Check if any other database already has this database GUID.
      int tryCount = 0;
      // Example: if every candidate collides, candidates one to six are checked and rejected. A
      // seventh is drawn but never checked, null is returned, and nothing is stored.
      while(!isDatabaseGuidUnique(newDatabaseGuid, databaseName))
      {
         newDatabaseGuid = UUID.randomUUID().toString();
         if(tryCount >= maxRetryCount)
         {
            log.error("ERROR: Could not generated the unique database GUID for database " + databaseName
                  + " even after " + maxRetryCount + " tries.");
            return null;
         }
         ++tryCount;
      }
      // Callers may pass null userInfo, in which case an admin session is opened here. If
      // activation fails, the error is logged and the store call still runs.
      if(userInfo == null)
      {
         try
         {
            ChangeApi changeApi = new ChangeApi(new PTError());
            CcmApi ccmApi = new CcmApi();
            String token = ccmApi.activateDatabaseAdmin(databaseName);
            userInfo = changeApi.GetUserInfo(token);
         }
         catch(CcmApiException ex)
         {
            log.error("Error while activating database admin on database - "+databaseName );
         }
      }
      ServiceLocator.accentApi().setDatabaseGuid(userInfo, newDatabaseGuid);
      log.info("Generated database guid for database " + databaseName + " is " + newDatabaseGuid);

      return newDatabaseGuid;
   }

   public DatabaseEntry getDatabase(String databaseName)
   {
      // Local configuration wins over the remote cache when both know the name.
      DatabaseConfigEntry configEntry = PTUtility.getSystemData().getCcmDatabase(databaseName);
      if (configEntry != null)
      {
         return databaseConfigEntryToDatabaseEntry(configEntry);
      }
      else if (isCentralServer)
      {
         return remoteDatabaseCache.getDatabaseEntry(databaseName);
      }

      return null;
   }

   public boolean isDatabaseOnline(String databaseName)
   {
      DatabaseEntry dbEntry = getDatabase(databaseName);
      if (dbEntry == null)
         return false;

      return dbEntry.isOnline();
   }

   public void removeDatabasesForRemoteServer(String remoteServerName)
   {
      if (isCentralServer)
         remoteDatabaseCache.removeDatabasesForRemoteServer(remoteServerName);
   }

   public String getRemoteServerUrlFromDatabaseName(String databaseName)
   {
      if (isCentralServer)
         return remoteDatabaseCache.getRemoteServerUrlFromDatabaseName(databaseName);

      return null;
   }

   void determineRemovedDatabases(String remoteServerName,
         List<DatabaseEntry> databases)
   {
      if (remoteDatabaseCache != null)
      {
         remoteDatabaseCache.determineRemovedDatabases(remoteServerName, databases);
      }
   }

   /**
    * Returns true if the named database is contained in the known databases.
    * Otherwise, it returns false.
    *
    * @param databaseName the database name to check if database is known.
    * @return true if the named database is contained in the known databases.
    * Otherwise, it returns false.
    */
   public boolean hasDatabase(String databaseName)
   {
      DatabaseEntry database = getDatabase(databaseName);
      return database != null;
   }

 /**
  * Returns true if the named database is a database being managed on
  * this local server.  Otherwise, it returns false.
  *
  * @param databaseName the database name to check if database is configured on the local server.
  * @return true if the named database is configured on the local server.  Otherwise, it returns false.
  */
 public boolean isDatabaseLocal(String databaseName)
 {
     final Map<String, DatabaseConfigEntry> ccmDatabases = PTUtility.getSystemData().getCcmDatabases();
     return ccmDatabases.keySet().contains(databaseName);
 }

 /**
  * Returns the database guid for the given database name.
  *
  * @param database name of the database
  * @return database guid
  */

 public String getDatabaseGuid(String database)
 {
    DatabaseEntry databaseEntry = getDatabase(database);
    // Goes through getDatabase, so an online database may have its GUID loaded or generated as a
    // side effect.
    return (databaseEntry != null) ? databaseEntry.getDatabaseGuid() : null;
 }

/**
 *
 * @param databseGuid
 * @return name of the database given its database guid
 */

 public String getDatabaseForGuid(String databseGuid)
 {
    String database = null;
    List<DatabaseEntry> allDbs = getAllDatabases();
    for (DatabaseEntry databaseEntry : allDbs)
    {
       // The guid must not be null, since equals is called on it. The first match wins, with local
       // databases searched before remote ones.
       if (databseGuid.equals(databaseEntry.getDatabaseGuid()))
       {
          database = databaseEntry.getName();
          break;
       }
    }

    return database;
 }


 /**
  * Checks whether the given database guid is unique or not.
  * @param databaseId
  * @param databaseName
  * @return - true - if the the database id passed is unique
  *              false otherwise
  */
   public boolean isDatabaseGuidUnique(String databaseId,
         String databaseName)
   {
      boolean unique = true;

      List<TdsApplicationRegistryEntry> entries = TdsApplicationRegistry.getInstance().getTdsApplicationRegistryEntries();

      // Iterate over all the items in TdsAppregistryList and compare the database id against
      // each of them, to determine whether the database id is unique.
      for (TdsApplicationRegistryEntry entry : entries)
      {
         String ccmDatabaseName = entry.getDatabaseName();
         // Skip the current database name as it is okay if the current database name
         // has same ID.
         if(databaseName.equals(ccmDatabaseName))
         {
            continue;
         }
         String ccmDatabaseId = entry.getDatabaseId();
         if(databaseId.equals(ccmDatabaseId))
         {
            unique = false;
            break;
         }
      }
      return unique;
   }


}
