/*
 * Keeps the cluster identity, a GUID and a central server name, in a two-line UTF-8 file in the
 * system directory, and pushes it to system data, the bulletin board and the local databases.
 * saveClusterInfo writes the file and readClusterInfo parses it. The stamp and update methods call
 * saveClusterInfo and then refresh or spread the values, so the file and the cached ClusterInfo
 * carry the same name. It also keeps a configuration timestamp for remote servers. It reconciles
 * the TDS application registry with the known databases, flagging stale entries deleted or
 * modified, and then notifies the registrar.
 */
package com.torlavex.cs.config;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.internal.services.BulletinBoard;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.TdsApplicationRegistrar;
import com.torlavex.cs.ldap.TdsApplicationRegistry;
import com.torlavex.cs.ldap.TdsApplicationRegistryEntry;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.SecureFile;
import com.torlavex.cs.util.ServiceLocator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Service class for retrieving server related information.
 */
public class ServerUtils {
    static final Logger log = Logger.getLogger(ServerUtils.class);
    /**
     * The path is built by plain concatenation, so it relies on the system directory string ending
     * with a separator.
     */
    private static String CLUSTER_INFO_FILE = PTUtility.getSystemDir() + "cluster_info.dat";

    /**
     * Starts at class-load time, so the getter returns a real time before
     * updateConfigurationTimeStamp has ever run.
     */
    private static long remoteServerConfigurationTimeStamp = new Date().getTime();

    public static long clusterInfoTimestamp = -1;

    /**
     * Overwrites the file with the GUID on the first line and the central server name on the
     * second, with no trailing newline; readClusterInfo depends on this line order.
     */
    private static void saveClusterInfo(ClusterInfo clusterInfo) throws IOException {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(CLUSTER_INFO_FILE)), "UTF-8"));
            writer.write(clusterInfo.getClusterGuid());
            writer.newLine();
            writer.write(clusterInfo.getCentralServerName());
        } finally {
            // The writer is closed first so buffered text reaches the file before
            // SecureFile.secure runs, and both run even when a write throws.
            IoUtils.closeQuietly(writer);
            SecureFile.secure(CLUSTER_INFO_FILE);
        }
    }

    public static ClusterInfo readClusterInfo() throws IOException {
        BufferedReader reader = null;
        String read = null;
        String clusterGuid = null;
        String centralServerName = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(CLUSTER_INFO_FILE)), "UTF-8"));
            int lineNo = 0;
            while ((read = reader.readLine()) != null) {
                if (read.length() <= 0) {
                    throw new IOException("The data in the cluster_info.dat file is inaccessible");
                } else {
                    if (lineNo == 0) {
                        clusterGuid = read;
                    } else if (lineNo == 1) {
                        centralServerName = read;
                    }
                    lineNo++;
                }
            }
            return new ClusterInfo(clusterGuid, centralServerName);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }


    /**
     * Saves to disk before system data re-initializes its cluster info, and the bulletin posts the
     * name read back from system data rather than the argument.
     */
    public static void stampClusterInfo(ClusterInfo clusterInfo) throws IOException {
        saveClusterInfo(clusterInfo);
        PTUtility.getSystemData().initializeClusterInfo();
        if (ServiceLocator.getServerTypeService().isCentralServer()) {
            addCentralServerNameBulletin(PTUtility.getSystemData().getClusterInfo().getCentralServerName());
        }
    }

    /**
     * System data is re-initialized whether or not the delete worked; the result is File.delete's,
     * false when the file is absent or could not be removed.
     */
    public static boolean eraseClusterInfo() {
        boolean result = (new File(CLUSTER_INFO_FILE)).delete();
        PTUtility.getSystemData().initializeClusterInfo();
        return result;
    }

    /**
     * Does nothing when no bulletin board is registered; otherwise it posts a single-entry map
     * under the key CENTRAL_SERVER_NAME.
     */
    @SuppressWarnings("unchecked")
    public static void addCentralServerNameBulletin(String centralServerName) {
        BulletinBoard board = ServiceLocator.bulletinBoard();
        if (board != null) {
            Map<String, Object> bulletins = Generic.hashMap();
            bulletins.put("CENTRAL_SERVER_NAME", centralServerName);
            board.postBulletins(bulletins);
        }
    }

    /**
     * The cached ClusterInfo is changed before saving, so if the save throws, memory holds the new
     * name while the file keeps the old one. The error is only logged, and the bulletin and
     * database updates are skipped.
     */
    public static void updateCentralServerNameInCentralServer(String centralServerName, boolean updateDatabases) {
        try {
            PTUtility.getSystemData().getClusterInfo().setCentralServerName(centralServerName);
            saveClusterInfo(PTUtility.getSystemData().getClusterInfo());
            addCentralServerNameBulletin(centralServerName);
            if (updateDatabases) {
                updateAllLocalDatabases();
            }
        } catch (IOException e) {
            log.error("Failed to update cluster info on central server: " + e.getMessage());
        }
    }


	/**
	 * Same order as the central variant, but with no bulletin, and the databases are always
	 * updated.
	 */
	public static void updateCentralServerNameInRemoteServer(String centralServerName) {
        try {
            PTUtility.getSystemData().getClusterInfo().setCentralServerName(centralServerName);
            saveClusterInfo(PTUtility.getSystemData().getClusterInfo());
            updateAllLocalDatabases();
        } catch (IOException e) {
            log.error("Failed to update cluster info on remote server: " + e.getMessage());
        }
    }

	public static long getRemoteServerConfigurationTimeStamp() {
	    return remoteServerConfigurationTimeStamp;
    }

	private static void setRemoteServerConfigurationTimeStamp(long remoteServerConfigurationTimeStamp) {
	    ServerUtils.remoteServerConfigurationTimeStamp = remoteServerConfigurationTimeStamp;
    }

    /**
     * Only a remote server moves the timestamp, in milliseconds since the epoch; on other server
     * types the value set at class load stays.
     */
    public static void updateConfigurationTimeStamp() {
        if (ServiceLocator.getServerTypeService().isRemoteServer()) {
            Date time = new Date();
            ServerUtils.setRemoteServerConfigurationTimeStamp(time.getTime());
            log.debug("Remote Server Configuration timestamp is set to : " + time.getTime());
        }
    }
    /**
     * Returns "" on a server that is neither central nor remote, and on a central server whose
     * cluster info is still null.
     */
    public static String getServerName() {
        String serverName = "";
        // If it is central server then information can be taken from the cluster info
        if(ServiceLocator.getServerTypeService().isCentralServer()) {
            if(PTUtility.getSystemData().getClusterInfo() != null)
                serverName = PTUtility.getSystemData().getClusterInfo().getCentralServerName();
        } else if(ServiceLocator.getServerTypeService().isRemoteServer()) {
            serverName = RemoteServerConfiguration.getInstance().getServerName();
        }

        return serverName;
    }

	public static void initializeTdsApplicationRegistry() {
		// create the TdsApplicationRegistry and its registrar
		ServiceLocator.setTdsApplicationRegistry(TdsApplicationRegistry.getInstance());

		// Called only so the registrar instance gets created; the returned reference is not kept.
		TdsApplicationRegistrar.getInstance();

		List<TdsApplicationRegistryEntry> tdsEntries = ServiceLocator.getTdsApplicationRegistry().getTdsApplicationRegistryEntries();
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			// A central server reconciles only the first registry entry; an empty list becomes
			// null so the central CR database gets added. Other server types change nothing here,
			// but notifyRegistrar below still runs.
			initializeTdsAppRegistryForCentralServer(tdsEntries.size() == 0 ? null : tdsEntries.get(0));
		} else if(ServiceLocator.getServerTypeService().isStandAloneServer()) {
			initializeTdsAppRegistryForStandalone(tdsEntries);
		}

		ServiceLocator.getTdsApplicationRegistry().notifyRegistrar();
	}

	/**
	 * Writes the cluster GUID, the central server name and the central-CR flag into each local
	 * database through one of its pooled sessions.
	 */
	private static void updateAllLocalDatabases() {
		CcmApi ccmApi = new CcmApi();
		ChangeApi changeApi = new ChangeApi(new PTError());

		// For each database the sessions are tried in turn: a CcmApiException is logged and the
		// next session is tried, and the break stops after the first success. If every session
		// fails, that database keeps its old values.
		for (DatabaseEntry entry : ServiceLocator.databaseInfoProvider().getAllLocalDatabases()) {
			for (CmSession session : ccmApi.getPoolFor(entry.getName()).getSessions().values()) {
				try {
					boolean isCentralCrDb = entry.getName().equals(PTUtility.getSystemData().getCentralCrDatabase());
					ClusterInfo clusterInfo = PTUtility.getSystemData().getClusterInfo();
					changeApi.setCentralRemoteDatabaseInfo(session, clusterInfo.getClusterGuid(), clusterInfo.getCentralServerName(), isCentralCrDb);
					break;
				} catch (CcmApiException e) {
					log.info("Failed to update cluster info in database: " + session.getDatabase(), e);
				}
			}
		}
	}

	/**
	 * Works only when a central CR database is configured and known to the provider. There are
	 * three cases: no entry adds one; an entry whose database is gone is flagged deleted and the
	 * CR database is added; an entry for the CR database whose alias differs from the label gets
	 * the label and is flagged modified. An entry for another existing database is left alone.
	 */
	private static void initializeTdsAppRegistryForCentralServer(TdsApplicationRegistryEntry tdsEntry) {
		String centralCrDbName = PTUtility.getSystemData().getCentralCrDatabase();
		DatabaseEntry centralCrDbEntry = null;
		if (centralCrDbName != null) {
			centralCrDbEntry = ServiceLocator.databaseInfoProvider().getDatabase(centralCrDbName);
		}

		if (centralCrDbEntry == null) {
			// Nothing to do.
			return;
		}

		if (tdsEntry == null) {
			addDatabaseToTdsRegistry(centralCrDbEntry);
		} else if (ServiceLocator.databaseInfoProvider().getDatabase(tdsEntry.getDatabaseName()) == null) {
			// Deleted entry.
			tdsEntry.setDeleted(true);
			addDatabaseToTdsRegistry(centralCrDbEntry);
		} else if (tdsEntry.getDatabaseName().equals(centralCrDbName)) {
			if (!tdsEntry.getDatabaseAlias().equals(centralCrDbEntry.getLabel())) {
				// Replace with the one from the CR database.
				tdsEntry.setModified(true);
				tdsEntry.setDatabaseAlias(centralCrDbEntry.getLabel());
			}
		}
	}

	/**
	 * Entries whose database no longer exists are flagged deleted first. Then every local database
	 * either gets a new entry or has a stale alias replaced by its label and flagged modified.
	 */
	private static void initializeTdsAppRegistryForStandalone(List<TdsApplicationRegistryEntry> tdsEntries) {
		DatabaseInfoProvider databaseInfoProvider = ServiceLocator.databaseInfoProvider();
		for (TdsApplicationRegistryEntry tdsEntry : tdsEntries) {
			if (databaseInfoProvider.getDatabase(tdsEntry.getDatabaseName()) == null) {
				// Deleted entry.
				tdsEntry.setDeleted(true);
			}
		}
		for (DatabaseEntry entry : ServiceLocator.databaseInfoProvider().getAllLocalDatabases()) {
			TdsApplicationRegistryEntry tdsEntry = ServiceLocator.getTdsApplicationRegistry().getTdsApplicationRegistryEntry(entry.getName());
			if (tdsEntry == null) {
				addDatabaseToTdsRegistry(entry);
			} else if (!tdsEntry.getDatabaseAlias().equals(entry.getLabel())) {
				tdsEntry.setDatabaseAlias(entry.getLabel());
				tdsEntry.setModified(true);
			}
		}
	}

	/**
	 * Disabled databases are never registered. The invalid flag is set by looking up the entry
	 * just added by name, since the constructor takes only the name and label.
	 */
	private static void addDatabaseToTdsRegistry(DatabaseEntry databaseEntry) {
		if (!databaseEntry.isEnabled()) {
			return;
		}
		ServiceLocator.getTdsApplicationRegistry().add(new TdsApplicationRegistryEntry(databaseEntry.getName(),
				databaseEntry.getLabel()));
		if (databaseEntry.isInvalid()) {
			ServiceLocator.getTdsApplicationRegistry().getTdsApplicationRegistryEntry(databaseEntry.getName()).setInvalid(true);
		}
	}
}
