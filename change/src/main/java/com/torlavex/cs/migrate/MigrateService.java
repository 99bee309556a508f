/*
 * Coordinates migrating CRs from one database into the central CR database, with at most one
 * migrate running at a time. migrateFrom checks the caller and server, builds a resumable queue of
 * CR ids outside the lock, and then, under the lock, installs a Migrator and submits a RunMigrate
 * task to the thread pool. The lock guards the shared state: currentMigrator, and doneMigrates,
 * which holds final progress by database. When a run ends, RunMigrate moves its progress into
 * doneMigrates so that awaitProgress can still answer for about a minute, until a delayed task
 * forgets it. cancel, checkProgress and awaitProgress copy the current migrator out of the lock
 * before doing slow work on it.
 */
package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.audit.AuditConstants;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.sync.consume.StaleDetector;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringProvider;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: MigrateService.java,36:java:W#1 %")
public class MigrateService  {

    private static final Logger log = Logger.getLogger(MigrateService.class);
    
    /**
     * Cached pool, so threads are created as needed for each RunMigrate and for each delayed
     * clearing task.
     */
    private final ExecutorService threads = Executors.newCachedThreadPool(new NamedThreadFactory("Central CR Migrator"));
    private final Importer importer;
    /**
     * Number of CR ids per block handed to CvidQueue; the test instance uses 10.
     */
    private int blockSize;
    private final Emailer emailer = new Emailer();
    private final StaleDetector staleDetector;

    /**
     * Monitor for currentMigrator and doneMigrates.
     */
    private Object lock = new Object();
    /**
     * The running migrate, or null when none runs; set in migrateFrom and reset to null by
     * RunMigrate when the run ends.
     */
    private Migrator currentMigrator;
    /**
     * Final progress of ended migrates keyed by source database name, so a client polling after
     * the end still gets a result; an entry is dropped by the next migrateFrom of that database or
     * by clearDoneMigrateLater.
     */
    private final Map<String, MigrateProgress> doneMigrates = Generic.hashMap();

    MigrateService(Importer importer, int blockSize, StaleDetector staleDetector) {
        this.importer = importer;
        this.blockSize = blockSize;
        this.staleDetector = staleDetector;
    }

    //---------------------------------------------------------------------
    // Public interface
    //---------------------------------------------------------------------
    public static MigrateService forCentralServer(
            Importer importer, 
            int blockSize, 
            StaleDetector detector) {
        return new MigrateService(importer, blockSize, detector);
    }

    public static MigrateService forTesting() {
        final FakeImporterExporter fakeIe = new FakeImporterExporter();
        // Test instance: one fake object serves as both importer and exporter, there is no stale
        // detector, and newMigrator uses a fixed dbid instead of looking up the central database.
        return new MigrateService(fakeIe, 10, null) {
            @Override
            Migrator newMigrator(CvidQueue queue, String fromDb, Exporter exporter, String emailAddress) {
                return new Migrator(queue, fromDb, "FAKE", fakeIe, exporter, null, null);
            }
            @Override
            Exporter getExporter(String database) {
                return fakeIe;
            }
        };
    }

    public void cancel(UserInfo info, String database) {
        Migrator currentMigrator;
        // The admin check runs before the lock, so a non-admin is refused even when nothing is
        // running.
        ensureAdmin(info);
        synchronized(lock) {
            if (this.currentMigrator == null)
                return;
            
            // A migrate of a different database is left alone and no audit entry is written.
            if (!this.currentMigrator.getFromDatabase().equals(database))
                return;
            
            currentMigrator = this.currentMigrator;
        }
        
        // Canceling CR migrate after lock because it may take a while.
        currentMigrator.cancel();
        // Migrator.cancel only sets a flag; the migrate thread stops at its next cancel check and
        // records the canceled progress itself.
        audit(info, "stopped migrate of database "+database);
    }

    private static String ping(UserInfo info) {
        // The reserved session is freed in finally even when the ping throws; the checked
        // CcmApiException is rethrown unchecked.
        CmSession session = info.reserveMySession();
        try {
            return new ChangeApi(new PTError()).pingCmSession(session, info.getUser());
        }
        catch (CcmApiException ex) {
            throw new ChangeRuntimeException(ex);
        }
        finally {
            info.freeMySession();
        }
    }

    private static void ensureSupportsWindows1252Import(UserInfo central) {
        // The server's ping reply must mention windows-1252 import, otherwise the migrate is
        // refused with a localized message.
        if (!ping(central).contains("windows-1252 import"))
            throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString("synergyToOldForCrMigrate"));
    }

    public MigrateProgress migrateFrom(UserInfo info, String database, String emailAddress) {
        // Checks run in this order before any state changes: caller is an admin in the central
        // database, source is not the central database, the server supports the import, and mail
        // is configured when an address is given.
        ensureAdmin(info);
        ensureNotCentral(database);
        ensureSupportsWindows1252Import(info);
        ensureEmailSupported(emailAddress);

        // Optimistically ensure no one else is migrating.
        synchronized(lock) {
            // alreadyMigrating throws when a different database is being migrated, so that request
            // fails here before any CRs are fetched.
            if (alreadyMigrating(database))
                    return currentMigrator.checkProgressAndException();

            // No migrate runs, so no package left in the temp dir is in use.
            deleteStaleMigratePackages();

            // The last migrate is really finished already.
            doneMigrates.remove(database);
        }

        // Fetching the CRs may take a while, so it is done outside the lock.
        Exporter exporter = getExporter(database);
        // The queue is either resumed from its stored file or built from the exporter's
        // candidates.
        CvidQueue crs = getCrs(info, database, exporter);

        // The audit entry is written before the second check, so it is logged even if the request
        // then finds the same database already migrating.
        audit(info, "started migrate of database "+database);

        // Check again, since another migrate may have started meanwhile.
        synchronized(lock) {
            // If another request installed a migrator for this database between the two locks, its
            // progress is returned and the queue built above is not used.
            if (alreadyMigrating(database))
                return currentMigrator.checkProgressAndException();

            doneMigrates.remove(database);

            // newMigrator is overridable; the test instance replaces it.
            currentMigrator = newMigrator(crs, database, exporter, emailAddress);

            // The migrate runs on a separate thread so this request can return
            // right away.
            threads.submit(new RunMigrate(info, emailAddress));

            // The migrator was just created, so this is its start progress; nothing has failed
            // yet.
            return currentMigrator.checkProgressAndException();
        }
    }

    private void ensureEmailSupported(String emailAddress) {
        // When an address is given, both the SMTP server and the sender address must be set; the
        // request is refused now rather than failing when the result mail is sent.
        if (emailAddress != null && (
                PTUtility.isNullOrEmpty(PTUtility.getSystemData().getSMTPServer()) ||
                PTUtility.isNullOrEmpty(PTUtility.getSystemData().getFromEmailAddr())
        )) {
            throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("centralEmailNotConfigured"));
        }
    }

    private void ensureNotCentral(String database) {
        // The comparison is exact, with String.equals.
        if (database.equals(PTUtility.getSystemData().getCentralCrDatabase()))
            throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("centralDatabaseXCannotBeMigrated", database));
    }

    /**
     * Removes every temp dir entry whose name starts with Migrator's package prefix; deleteQuietly
     * also removes directories and ignores failures. An IllegalStateException raised here skips
     * the cleanup.
     */
    private static void deleteStaleMigratePackages() {
        try {
            String tempDir = PTUtility.getTempDir();
            // Without a temp dir there are no stale packages to delete.
            if (tempDir == null) {
                return;
            }

            File file = new File(tempDir);

            String[] stalePackages = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(Migrator.TEMP_MIGRATE_PACKAGE_PREFIX);
                }
            });

            // File.list returns null when the path is not a directory or cannot be read.
            if (stalePackages == null) {
                return;
            }

            for (String stalePackage : stalePackages) {
                File stalePackageFile = new File(file, stalePackage);

                log.debug("Found stale migrate package " + stalePackageFile.getPath());

                FileUtils.deleteQuietly(stalePackageFile);
            }
        }
        catch (IllegalStateException ex) {
            // Ignored; stale packages are simply left in place.
        }
    }

    CvidQueue getCrs(UserInfo info, String database, Exporter exporter) {
        CvidQueue queue;

        // Queue state is kept in the system dir in a file named after the database, URL-encoded:
        // database "a/b" gives file "a%2Fb.migrate_cvids".
        CvidFileStore migrateCvids = new CvidFileStore(new File(PTUtility.getSystemDir(), urlEncode(database + ".migrate_cvids")));
        // When resume returns a queue, the earlier unfinished migrate continues and the exporter
        // is not asked for candidates.
        queue = CvidQueue.resume(migrateCvids, blockSize);

        // Resume a stored, unfinished migrate if there is one.
        if (queue != null) {
            log.info("Resuming migrate of CRs from '"+ database +"'.");
            return queue;
        }

        // Sorting descending puts the highest ids first: [3, 10, 7] becomes [10, 7, 3].
        List<Integer> cvids = exporter.getExportCandidates(info, database);

        // Migrate from the most recent CR to the oldest.
        Collections.sort(cvids, Collections.reverseOrder());

        // Otherwise, we start a new migrate.
        return CvidQueue.create(cvids, migrateCvids, blockSize);
    }

    private static String urlEncode(String string) {
        try {
            // The Java platform always supports UTF-8, so the catch is not expected to run.
            return URLEncoder.encode(string, "UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    Exporter getExporter(String database) {
        // Local databases use the shared local exporter; any other database gets a RemoteExporter
        // for the server URL registered under that name.
        DatabaseInfoProvider provider = ServiceLocator.databaseInfoProvider();

        if (provider.isDatabaseLocal(database))
            return ServiceLocator.localExporter();

        return new RemoteExporter(URI.create(provider.getRemoteServerUrlFromDatabaseName(database)));
    }

    private boolean alreadyMigrating(String database) {
        // Callers must hold lock. Returns false when idle and true when this database is already
        // running, and throws when a different database is running.
        assert Thread.holdsLock(lock);

        // If there is no current migrate, of course we're not already migrating...
        if (currentMigrator == null)
            return false;

        String fromDatabase = currentMigrator.getFromDatabase();

        if (database.equals(fromDatabase)) {
            // The database is already being migrated; the caller gets the
            // ongoing migrate's progress.
            return true;
        }
        else {
            // Only one database can be migrated at a time.
            throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("alreadyMigratingDatabaseX", fromDatabase));
        }
    }

    private void ensureAdmin(UserInfo info) {
        SystemData systemData = PTUtility.getSystemData();

        if (systemData != null) {
            String centralCrDatabase = systemData.getCentralCrDatabase();
            // Applies only when system data exists and a central database is configured: the user
            // must then be logged into that database.
            if (! (centralCrDatabase == null || info.getDatabase().equals(centralCrDatabase))) {
                throw new IllegalArgumentException("CRs can only be migrated in the central CR database.");            
            }
        }

        // The role must be exactly "Admin"; this is checked after the database rule.
        if (!"Admin".equals(info.getRole())) {
            throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("onlyAdminsCanMigrate"));
        }
    }

    Migrator newMigrator(CvidQueue queue, String fromDb, Exporter exporter, String emailAddress) {
        String centralCrDatabase = PTUtility.getSystemData().getCentralCrDatabase();
        // The central database's dbid is passed to the Migrator, which hands it to the exporter
        // with each block.
        String dbid = ServiceLocator.databaseInfoProvider().getDatabase(centralCrDatabase).getDbid();
        return new Migrator(queue, fromDb, dbid, importer, exporter, staleDetector, emailAddress);
    }

    /**
     * Warning: may throw ChangeRuntimeException with migrate error.
     * 
     * @param from database being migrated
     * @param timeout in milliseconds
     * @return the progress
     * @throws InterruptedException
     */
    public MigrateProgress awaitProgress(String from, long timeout) throws InterruptedException {
        Migrator currentMigrator;

        synchronized(lock) {
            // A finished migrate answers at once, and its stored failure is rethrown.
            MigrateProgress doneMigrate = doneMigrates.get(from);

            if (doneMigrate != null) {
                doneMigrate.checkException();
                return doneMigrate;
            }

            if (this.currentMigrator == null) {
                log.debug("Awaiting progress for '"+ from +"' when there is no migrate in progress.");
                // With no running migrate and no done entry, the result was already forgotten by
                // clearDoneMigrateLater, or no migrate of this database ran.
                throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("migrateAlreadyCompletedForX", from));
            }

            currentMigrator = this.currentMigrator;
        }

        // We don't lock, because this may take a while.
        MigrateProgress progress = currentMigrator.awaitProgress(timeout);

        progress.checkException();
        return progress;
    }

    private void clearDoneMigrateLater(final MigrateProgress doneMigrate) {
        // Waits a minute on the pool and then removes the entry. If interrupted, it clears at once
        // and keeps the interrupt flag set.
        threads.submit(new Runnable() {
            public void run() {
                try {
                    TimeUnit.MINUTES.sleep(1);
                }
                catch (InterruptedException e) {
                    // Restore the interrupt flag and clear right away.
                    Thread.currentThread().interrupt();
                }
                synchronized(lock) {
                    // A minute after a migrate is done, forget it unless a
                    // newer migrate of the same database replaced it.
                    if (doneMigrates.get(doneMigrate.getDatabase()) == doneMigrate) {
                        doneMigrates.remove(doneMigrate.getDatabase());
                        log.debug("Cleared a done migrate.");
                    }
                }
            }
        });
    }
    
    public MigrateProgress checkProgress() {
        Migrator currentMigrator;
        synchronized (lock) {
            // Returns null when nothing runs, so finished migrates are not reported here.
            // Otherwise it rethrows a stored failure of the current migrate.
            if (this.currentMigrator == null)
                return null;
            currentMigrator = this.currentMigrator;
        }
        return currentMigrator.checkProgressAndException();
    }

    private void emailWhenDone(MigrateProgress progress, String emailAddress) {
        if (emailAddress == null)
            return;

        StringProvider stringProvider = PTUtility.getStringProvider();
        try {
            // A failed migrate throws here and sends the failure mail with the exception message;
            // otherwise the subject depends on whether the run was canceled.
            progress.checkException();
            if (progress.isCanceled()) {
                emailer.sendEmail(
                        emailAddress, 
                        stringProvider.getResourceString("migrateStoppedEmailSubject"), 
                        stringProvider.getResourceString("migrateSuccessEmailXofXFromX", progress.getCompletedCrs(), progress.getTotalCrs(), progress.getDatabase()));

            }
            else {
                emailer.sendEmail(
                        emailAddress, 
                        stringProvider.getResourceString("migrateSuccessEmailSubject"), 
                        stringProvider.getResourceString("migrateSuccessEmailXofXFromX", progress.getCompletedCrs(), progress.getTotalCrs(), progress.getDatabase()));
            }
        }
        catch (RuntimeException e) {
            emailer.sendEmail(
                    emailAddress, 
                    stringProvider.getResourceString("migrateFailedEmailSubject"), 
                    stringProvider.getResourceString("migrateFailedEmailFromDatabaseXDueToX", progress.getDatabase(), e.getMessage()));
        }
    }

    //---------------------------------------------------------------------
    // Logging
    //---------------------------------------------------------------------
    void audit(UserInfo centralUser, String details) {

        // Writes nothing when admin auditing is disabled.
        if (! PTUtility.getSystemData().adminAuditEnabled())
            return;
        
        Map<String, String> context = Generic.hashMap();
        // Records the MIGRATE operation for the user, with the details under migrate_details.
        AuditLogger logger = new AuditLogger(centralUser.getUser(), AuditConstants.OperationType.MIGRATE, context);
        context.put("migrate_details", details);
        logger.printAuditTrail();
    }

    /**
     * Task for the pool thread. It reads the migrator that migrateFrom installed before submitting
     * it, logs a failure instead of rethrowing it, and in finally stores the final progress and
     * frees the slot for a new migrate.
     */
    private class RunMigrate implements Runnable {

        final UserInfo centralUser;
        final String emailAddress;

        public RunMigrate(UserInfo centralUser, String emailAddress) {
            this.centralUser = centralUser;
            this.emailAddress = emailAddress;
        }

        public void run() {
            Migrator migrator = currentMigrator;
            MigrateProgress progress;

            assert migrator != null;

            try {
                migrator.migrate(centralUser);
            }
            catch (RuntimeException e) {
                // The migrate is marked as failed; later progress checks
                // report the exception.
                log.error("Could not migrate all CRs from  '"+migrator.getFromDatabase()+"'. "+e.getMessage());

                if (log.isDebugEnabled())
                    log.debug("Exception during migrate.", e);
            }
            finally {
                synchronized(lock) {
                    assert migrator == currentMigrator;

                    // checkProgress rather than checkProgressAndException, so a failed progress is
                    // stored without throwing inside finally.
                    progress = migrator.checkProgress();

                    doneMigrates.put(migrator.getFromDatabase(), progress);
                    // The delayed clear captures this exact progress object, so a newer migrate of
                    // the same database is not removed.
                    clearDoneMigrateLater(progress);

                    // Only cleared after the progress is stored, so waiting
                    // clients can still find it in doneMigrates.
                    currentMigrator = null;
                }

                // The mail is sent after the lock is released, so sending does not block other
                // callers.
                emailWhenDone(progress, emailAddress);
            }
        }
    }

}
