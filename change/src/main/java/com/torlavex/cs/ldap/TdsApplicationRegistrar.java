package com.torlavex.cs.ldap;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;
import com.torlavex.tds.engine.ldap.jndi.TDSNamingEnumeration;
import com.torlavex.tds.engine.ldap.jndi.appregistry.FacilityType;
import com.torlavex.tds.engine.ldap.jndi.appregistry.TDSAppRegistryManager;
import com.torlavex.tds.engine.ldap.jndi.appregistry.TDSApplicationFacility;
import com.torlavex.tds.engine.ldap.jndi.appregistry.TDSApplicationServer;
import com.torlavex.tds.engine.ldap.jndi.appregistry.TDSStatus;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.naming.NameAlreadyBoundException;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

/**
 * This is a singleton and is to used for registering and unregistering CR databases with TDS
 * (RDS), based on TdsApplicationRegistry, which maintains a list of entries in memory that need to
 * be registered or unregistered.
 */
public class TdsApplicationRegistrar implements Observer {

    static final Logger log = Logger.getLogger(TdsApplicationRegistrar.class);

    /**
     * A reference to the TdsApplicationRegistry (TDS Application Registry), which is the list of
     * databases, and its flags (whether they need to be deleted, modified or registered),
     * maintained in memory and also persisted in the file system.
     */
    private TdsApplicationRegistry tdsApplicationRegistry = null;

    /** To coordinate starting and stopping the registration thread. */
    private final Object registryLock = new Object();

    /** Whether the registration thread is running. */
    private volatile boolean isRunning = false;

    /** The singleton instance of the registrar. */
    private static TdsApplicationRegistrar INSTANCE = null;

    /**
     * Private constructor.
     * 
     * @param tdsApplicationRegistry The TDS Application Registry is a list of CR databases,
     *            maintained in memory, and also persisted in the file system, each with a rds
     *            registration state and the rds database guid, if assigned. This also
     *            contains a list of entries with flags set (to delete, modify or register) that
     *            needs to be processed by the registration thread.
     */
    private TdsApplicationRegistrar(TdsApplicationRegistry tdsApplicationRegistry) {
        // Adding this registrar as an observer is what lets TdsApplicationRegistry.notifyRegistrar
        // reach update. Without it, no registration pass ever starts.
        this.tdsApplicationRegistry = tdsApplicationRegistry;
        this.tdsApplicationRegistry.addObserver(this);
    }

    /**
     * Get the instance of TDS Application Registrar (Singleton).
     * 
     * @return the tds application registrar
     */
    public static TdsApplicationRegistrar getInstance() {
        // Created on first call and reused afterwards. The registry comes from ServiceLocator.
        if (INSTANCE == null) {
            INSTANCE = new TdsApplicationRegistrar(ServiceLocator.getTdsApplicationRegistry());
        }
        return INSTANCE;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Notifications from any Observable other than the registry given to the constructor are
        // ignored.
        if (o == tdsApplicationRegistry) {
            registerWithTds();
        }
    }

    /**
     * Register entries with TDS and $ALIAS service in RDS.
     */
    private void registerWithTds() {
        // If a pass is already running, its retry wait is woken instead of submitting a second
        // task to the pool.
        synchronized (registryLock) {
            if (isRunning) {
                // interrupt current thread sleeping, to re-process the updated
                // entries
                // notify only reaches a worker that is already in the retry wait. It cuts that
                // wait short so the updated entries are processed at once.
                registryLock.notify();
            } else {
                // start a thread to register
                TDSAppRegistryManager tdsAppRegistryManager =
                    TDSClient.getInstance().getTDSManager().getAppRegistryManager();
                spawnThreadToRegister(tdsAppRegistryManager);
                isRunning = true;
            }
        }
    }

    /**
     * Spawn a thread (managed by the shared thread pool) to process all CR database entries in the
     * TDS Application Registry linked list and register (or unregister) each with TDS (RDS).
     * 
     * @param tdsAppRegistryManager The library used for all operations with TDS.
     */
    private void spawnThreadToRegister(final TDSAppRegistryManager tdsAppRegistryManager) {
        // The task runs passes over the registry until every entry is registered, unmodified and
        // not deleted, waiting between passes.
        ServiceLocator.getGenericThreadPool().submit(new Runnable() {

            @Override
            public void run() {

                // Set inside the task and cleared when it ends, so registerWithTds notifies this
                // worker rather than submitting another.
                isRunning = true;
                LdapContext ctx = null;

                try {
                    // The loop exits when isAllRegistered is true, or when the retry wait is
                    // interrupted.
                    while (!tdsApplicationRegistry.isAllRegistered()) {
                        try {

                            // A new derived context for each pass. The finally block releases it
                            // even when the pass fails.
                            ctx = TDSClient.getInstance().getDerivedContext();

                            // The iteration is done while holding the synchronized list's own
                            // lock, as Collections.synchronizedList requires. This also keeps
                            // other threads' add and remove calls out while iterator.remove is in
                            // use.
                            synchronized(tdsApplicationRegistry.getTdsApplicationRegistryEntries()){
                                for (Iterator<TdsApplicationRegistryEntry> iterator = 
                                    tdsApplicationRegistry.getTdsApplicationRegistryEntries().iterator(); iterator.hasNext();) {
                                   final TdsApplicationRegistryEntry entry = iterator.next();
                                    if (entry.isRegistered() && !entry.isModified() && !entry.isDeleted()) {
                                        continue;
                                    }
                                    // Delete entry
                                    if (entry.isDeleted()) {
                                       // deleteEntry throws on failure, which ends the whole pass
                                       // before iterator.remove runs. The entry stays flagged and
                                       // is retried on the next pass.
                                       deleteEntry(ctx, tdsAppRegistryManager, entry);
                                       //after successful deletion from rds
                                       iterator.remove();
                                       // Saved right after removal, so the file stops listing the
                                       // entry once it is gone from RDS.
                                       tdsApplicationRegistry.saveToFile();
                                       continue;
                                    }
                                    
                                    // An invalid entry is skipped while its database is still
                                    // invalid. Once the database is valid again, the flag is
                                    // cleared and the entry takes the normal path below.
                                    if (entry.isInvalid()) {
                                        if (ServiceLocator.databaseInfoProvider().getDatabase(entry.getDatabaseName()).isInvalid()) {
                                            continue;
                                        }
                                        entry.setInvalid(false);
                                    }
                                    // All other modified entries
                                    UserInfo info = null;
                                    try {
                                        // A failure here skips only this entry; the rest of the
                                        // pass continues.
                                        info = new ChangeApi(new PTError()).GetUserInfo(new CcmApi().activateDatabaseAdmin(entry.getDatabaseName()));
                                    } catch (Exception e) {
                                        log.error("Failed to activate admin user for databases '" + entry.getDatabaseName() + "'.", e);
                                        continue;
                                    }
                                    
                                    // The stored id is used when present. The database is asked
                                    // only when the entry has none.
                                    String id = entry.getDatabaseId(); 
                                    
                                    if(id == null){
                                        try{
                                            id = ServiceLocator.accentApi().getDatabaseGuid(info);
                                        } catch(Exception e) {
                                            log.error("Unable to read repository ID from database '" + entry.getDatabaseName() + "'.");
                                            continue;
                                        } 
                                    }
                                    
                                    // This must run before the isRegistered check below. It marks
                                    // the entry registered when RDS already holds this id, and
                                    // removes a server listed under the same name with a different
                                    // id. It throws on LDAP failure, which ends the pass.
                                    searchForARegisteredEntry(ctx, tdsAppRegistryManager, entry, id);
                                    
                                    // Only unregistered entries are registered here. A registered
                                    // entry that was modified goes through modifyEntry instead.
                                    if (!entry.isRegistered()) { //TDS doesnt have an entry for this
                                        // A regular server registers every unregistered entry.
                                        if (!ServiceLocator.getServerTypeService().isCentralServer()) { //Not CRCS (Regular)
                                            //register the entry with RDS
                                            registerEntry(info, ctx, tdsAppRegistryManager, entry, id);
                                        } else { //CRCS
                                            // On a central server, only the enabled central
                                            // database is registered. centralDb is checked for
                                            // null before it is used.
                                            final String centralDb = PTUtility.getSystemData().getCentralCrDatabase();
                                            // Only the enabled central database is registered in RDS.
                                            if (centralDb != null && ServiceLocator.databaseInfoProvider().getDatabase(centralDb).isEnabled() &&
                                                    entry.getDatabaseName().equals(centralDb)) {
                                                //register the entry with RDS
                                                registerEntry(info, ctx, tdsAppRegistryManager, entry, id);
                                            }
                                        }
                                    } else if (entry.isModified()){
                                        // Re-registration means deleting the server and
                                        // registering it again, so the new alias reaches RDS.
                                        modifyEntry(info, ctx, tdsAppRegistryManager, entry);
                                    }
                                    
                                    // Save the registry after every entry is 
                                    // successfully registered or deleted with TDS.
                                    tdsApplicationRegistry.saveToFile();
                                }
                            }
                        } catch (Exception e) {
                            // Any exception ends this pass at the current entry. Later entries
                            // wait until the next pass after the retry wait.
                            log.debug("Failed to register/unregister databases in RDS: " + e.getMessage());
                        } finally {
                            // ctx can still be null here if getDerivedContext threw.
                            TDSClient.getInstance().releaseTDSDerivedContext(ctx);
                            ctx = null;
                        }

                        // The worker waits only when work remains; otherwise the loop ends at
                        // once.
                        if (!tdsApplicationRegistry.isAllRegistered()) {

                            // Read on every pass, so a changed setting applies to the next wait.
                            // Defaults to 5.
                            long retryIntervalMins =
                                ServiceLocator
                                        .appSettings()
                                        .getAbsLong("ldap.tds.application.registrar.retry_interval_mins",
                                            5);

                            // wait needs the monitor that registerWithTds notifies on, so a
                            // registry change ends the wait early.
                            synchronized (registryLock) {
                                registryLock.wait(DateUtils.minToMs(retryIntervalMins));
                            }

                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag. The loop is left, and isRunning is cleared
                    // below.
                    Thread.currentThread().interrupt();
                }

                // Cleared so that the next registry notification submits a new task.
                synchronized (registryLock) {
                    isRunning = false;
                }
                // A change made after the last loop check starts a new pass.
                if (!Thread.currentThread().isInterrupted() && !tdsApplicationRegistry.isAllRegistered()) {
                    registerWithTds();
                }
            }

        });
    }

    /**
     * Checks whether the given database id is already registered with TDS (RDS), and whether it
     * is registered by another web service instance. A server entry with the same database name
     * but a different id is removed from TDS.
     * 
     * @param ctx The LDAP context
     * @param tdsAppRegistryManager The TDS app registry manager
     * @param entry the database entry to look up in TDS/RDS
     * @param fullyQualifiedDatabaseId database guid
     * @throws Exception When the search or removal fails.
     */
    private void searchForARegisteredEntry(LdapContext ctx, TDSAppRegistryManager tdsAppRegistryManager,
            TdsApplicationRegistryEntry entry, String fullyQualifiedDatabaseId) throws Exception {

        // Must match the OID passed to registerApplicationServer and the base used by deleteEntry,
        // so the search finds the servers this class registers.
        String baseDN = "tdsTLSToolOID=1.3.6.1.4.1.15265.2";

        TDSNamingEnumeration NavigateList =
            tdsAppRegistryManager.tdssearch(ctx, baseDN, null, (short) 5);

        while (NavigateList.hasMore()) {

            TDSApplicationServer apsp = (TDSApplicationServer) NavigateList.next();            
            String databaseId = apsp.getAttributeIdVal("tdsFullyQualifiedObjectId");
            List dbNameValues = apsp.getAttributeIdVals("tdsExtendedTLSAttribute");
            // registerEntry stores the aliases as {alias, name}, so index 1 holds the database
            // name. A server with fewer than two values makes get(1) throw, which ends the pass.
            String databaseName = (String) dbNameValues.get(1);
            
            // A match on id takes precedence over a match on name, and ends the search.
            if (databaseId.equals(fullyQualifiedDatabaseId)) {
                entry.setRegistered(true);
                entry.setDatabaseId(databaseId);

                // check if registered to another instance/installation of the web service
                // by comparing the facility
                TDSNamingEnumeration NavigateList2 =
                    tdsAppRegistryManager
                            .tdssearch(ctx, apsp.getDN(), null,
                                (short) 6);

                // The first web-service facility whose URL differs from this instance's marks the
                // entry as registered by another. isRegistered stays true either way.
                while (NavigateList2.hasMore()) {
                    TDSApplicationFacility apf = (TDSApplicationFacility) NavigateList2.next();
                    String fType = apf.getAttributeIdVal("tdsApplicationServerFacilityType");
                    if (fType.equals(FacilityType.FACILITY_WEB_SERVICE.toString())) {
                        String baseUrl = apf.getAttributeIdVal("tdsBaseURL");
                        if (!PTUtility.getWebServiceUrl().equals(baseUrl)) {
                            entry.setRegisteredByAnother(true);
                            return;
                        }
                    }
                }
                
                //Done! Registered to this instance
                return;
            }

            // The same name under a different id is a stale registration. It is removed and the
            // search stops, leaving the entry unregistered so the caller registers it under the
            // current id.
            if (entry.getDatabaseName().equals(databaseName)) {
                tdsAppRegistryManager.removeApplicationRegistryEntry(ctx, apsp);
                break;
            }
        }
    }

    /**
     * Register the given database guid to TDS (RDS).
     * 
     * @param info the admin user info of the database
     * @param ctx The LDAP context
     * @param tdsAppRegistryManager The TDS app registry manager
     * @param entry the database entry to register with TDS/RDS
     * @param databaseId database id
     * @throws Exception When unable to register successfully. The TdsApplicationRegistryEntry
     *             should be flagged with isRegistered = false.
     */
    private void registerEntry(UserInfo info, LdapContext ctx,
            TDSAppRegistryManager tdsAppRegistryManager, TdsApplicationRegistryEntry entry, String databaseId) throws Exception {

        try {
            // Register the server app and add the web service facility.
            String[] aliasNames =
                new String[] {entry.getDatabaseAlias(), entry.getDatabaseName()};
            // When this id is already bound, NameAlreadyBoundException is handled below. Any other
            // exception propagates and leaves the entry unregistered.
            TDSApplicationServer apsp =
                tdsAppRegistryManager
                        .registerApplicationServer(ctx, "1.3.6.1.4.1.15265.2",
                            databaseId, aliasNames);

            // TODO Ensure web service facility is not already present for
            // different rds instances
            tdsAppRegistryManager.addApplicationFacility(ctx, apsp,
                PTUtility.getWebServiceUrl(), TDSStatus.ON,
                FacilityType.FACILITY_WEB_SERVICE);

            // searchForARegisteredEntry compares the web service URL added above to tell this
            // instance from others. The base URL is added as the web client facility.
            tdsAppRegistryManager.addApplicationFacility(ctx, apsp,
                PTUtility.getBaseUrl(), TDSStatus.ON, FacilityType.FACILITY_WEB_CLIENT);

            // The entry keeps the id as read back from the registered server object.
            String registeredId = apsp.getAttributeIdVal("tdsFullyQualifiedObjectId");
            entry.setDatabaseId(registeredId);
            
            if(databaseId == null){  // database had no id yet, store the one assigned by RDS
                ServiceLocator.accentApi().setDatabaseGuid(info, registeredId);
            }
            
            
            entry.setRegistered(true);

        } catch (NameAlreadyBoundException e) {
            // The server already exists. The database's stored guid wins if it has one; otherwise
            // the entry's id is written into the database. Either way the entry counts as
            // registered.
            log.info("The database " + entry.getDatabaseName() + " is already registered with RDS");
            String databaseGuid = ServiceLocator.accentApi().getDatabaseGuid(info);
            if(databaseGuid == null) {
                ServiceLocator.accentApi().setDatabaseGuid(info, entry.getDatabaseId());
            } else {
                entry.setDatabaseId(databaseGuid);
            }
            entry.setRegistered(true);
        }
    }
    
    /**
     * Delete the given entry from TDS (RDS).
     * 
     * @param ctx The LDAP context
     * @param tdsAppRegistryManager The TDS app registry manager
     * @param entry The database entry corresponding to a CR database, that needs to be unregistered.
     * @throws Exception When unable to unregister successfully.
     */
    private void deleteEntry(LdapContext ctx, TDSAppRegistryManager tdsAppRegistryManager, TdsApplicationRegistryEntry entry) throws Exception {
        // Servers registered by another instance are left in RDS. The caller still drops the entry
        // from the list.
        if (entry.isRegisteredByAnother()) {
            //not responsible to delete
            return;
        }
        
        String baseDN = "tdsTLSToolOID=1.3.6.1.4.1.15265.2";
        TDSNamingEnumeration namingEnum =
            tdsAppRegistryManager.tdssearch(ctx, baseDN, null,
                (short) 5);
        while (namingEnum.hasMore()) {
            TDSApplicationServer apsp =
                (TDSApplicationServer) namingEnum.next();
            
            String databaseId = apsp.getAttributeIdVal("tdsFullyQualifiedObjectId");
            
            // Only the first server with this id is removed. If none matches, or the entry has no
            // id, nothing is removed and no exception is thrown, so the caller treats the entry as
            // deleted.
            if (databaseId.equals(entry.getDatabaseId())) {
                tdsAppRegistryManager.removeApplicationRegistryEntry(ctx, apsp);
                return;
            }
        }
    } 
    
    /**
     * Re-registers a modified entry with TDS (RDS) by deleting and registering it again.
     * 
     * @param info the admin user info of the database
     * @param ctx The LDAP context
     * @param tdsAppRegistryManager The TDS app registry manager
     * @param entry the modified database entry
     * @throws Exception When unable to unregister or register successfully.
     */
    private void modifyEntry(UserInfo info, LdapContext ctx,
            TDSAppRegistryManager tdsAppRegistryManager, TdsApplicationRegistryEntry entry) throws Exception {
        // isRegistered is not cleared between the two calls. If registerEntry throws, isModified
        // stays true and the next pass runs both steps again, with the delete then finding
        // nothing.
        deleteEntry(ctx, tdsAppRegistryManager, entry);
        registerEntry(info, ctx, tdsAppRegistryManager, entry, entry.getDatabaseId());
        // Cleared only after both the delete and the registration succeeded.
        entry.setModified(false);
    }

}
