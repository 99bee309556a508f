/*
 * Runs one migrate of CR blocks from a source database into the central one. Each block of ids is
 * checked out of the queue, exported into a temp package, imported, and the package deleted; the
 * new progress is then published under progressChange and waiting threads are woken. Cancellation
 * is a flag or a thread interrupt, checked before each export and each import. Either one leads to
 * doCancel, which still runs importer.finishMigrate and records a canceled progress with the
 * remaining count. A stale detector, if given, is paused for the whole run, nudged after each
 * block and resumed at the end.
 */
package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.dbaccess.AccentApi;
import com.torlavex.cs.sync.consume.StaleDetector;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: Migrator.java,25:java:W#1 %")
class Migrator {

    /**
     * Start of every temp package name; MigrateService also uses it to find leftover packages.
     */
    static final String TEMP_MIGRATE_PACKAGE_PREFIX = "cr_migrate_";

    private static final Logger log = Logger.getLogger(Migrator.class);

    private final String fromDb;
    private final Importer importer;
    private final Exporter exporter;
    private final String centralDbid;
    StaleDetector staleDetector;
    /**
     * Current progress; once constructed it is only read or replaced while holding progressChange.
     */
    private MigrateProgress progress;
    /**
     * Monitor for progress, canceled and lastProgress; notifyAll on it wakes threads waiting in
     * awaitProgress.
     */
    private final Object progressChange = new Object();
    private final CvidQueue remainingCrs;

    Migrator(CvidQueue remainingCrs, String fromDb, String centralDbid, Importer importer, Exporter exporter, StaleDetector staleDetector, String emailAddress) {
        this.remainingCrs = remainingCrs;
        this.fromDb = fromDb;
        this.centralDbid = centralDbid;
        this.importer = importer;
        this.exporter = exporter;
        this.staleDetector = staleDetector;
        // The total is the queue size at creation, so a resumed queue counts only the CRs still
        // left.
        this.progress = MigrateProgress.start(fromDb, emailAddress, remainingCrs.size());
    }

    public String getFromDatabase() { return fromDb; }

    public void migrate(UserInfo central) {

        // Cancel before anything else happens...
        if (isCanceled()) {
            // A migrate canceled before it starts still goes through doCancel, so finishMigrate
            // runs and the progress shows it canceled.
            doCancel(central);
            return;
        }

        log.info("Starting migrate of CRs from '" + fromDb + "'.");

        if (staleDetector != null)
            staleDetector.pause(true);
        try {
            // Migrate blocks until done
            while (remainingCrs.size() > 0) {
                // complete is called only after migrateBlock returns; checkIn runs in finally
                // either way.
                CvidQueue.Block block = remainingCrs.checkOutBlock();
                try {
                    migrateBlock(central, block.getCvids());
                    block.complete();

                    // Publish the new progress and wake waiting threads.
                    synchronized(progressChange) {
                        progress = progress.update(remainingCrs.size());
                        progressChange.notifyAll();
                    }

                    if (staleDetector != null)
                        staleDetector.detectNow();
                }
                finally {
                    block.checkIn();
                }
            }
            log.info("Finishing CR migrate. Verifying and correcting CR relationships. This may take several minutes.");
            // Runs once after the last block; doCancel also calls it when stopping early.
            importer.finishMigrate(central);
            synchronized(progressChange) {
                progress = progress.finish();
                progressChange.notifyAll();
            }

            log.info("Finished migrate of CRs from '" + fromDb + "'.");
        }
        catch (InterruptedException e) {
            // Raised by the cancel checks in migrateBlock or by an interrupt during deletePackage.
            doCancel(central);

            // Restore the interrupted status after stopping.
            Thread.currentThread().interrupt();
        }
        catch (RuntimeException e) {
            // Any failure must end the progress, otherwise the migrate would
            // stay unfinished. The exception is still thrown.
            if (Thread.currentThread().isInterrupted()) {
                // A blocking operation may have been interrupted without an
                // InterruptedException; treat it as a cancel.
                doCancel(central);
            }
            else {
                synchronized(progressChange) {
                    progress = progress.fail(e);
                    progressChange.notifyAll();
                }
                // Rethrown after the failed progress is stored, so RunMigrate logs it.
                throw e;
            }
        }
        finally {
            if (staleDetector != null)
                staleDetector.pause(false);

            // Runs on every exit path, including cancel and failure.
            exporter.finishExport(central, fromDb);
        }
    }

    private void doCancel(UserInfo central) {
        try {
            log.info("Finishing migrate. Verifying and correcting CR relationships. This may take several minutes.");
            importer.finishMigrate(central);
        }
        catch (RuntimeException e) {
            // Log a warning and rethrow.
            log.warn("An error occured while stopping a CR migrate. It is possible that some CR relationships were not created. Remigrating any database should correct this.");
            // Even when this throws, finally still records the canceled progress.
            throw(e);
        }
        finally {
            synchronized(progressChange) {
                progress = progress.cancel(remainingCrs.size());
                progressChange.notifyAll();
            }
            log.info("Stopped migrate of CRs from '" + fromDb + "'. This can be resumed later.");
        }
    }

    /**
     * Note that this field must only be set or used while holding
     * progressChange lock.
     */
    private boolean canceled = false;

    /**
     * Only sets the flag; the running migrate notices it before its next export or import.
     */
    void cancel() {
        synchronized(progressChange) {
            canceled = true;
        }
    }

    public boolean isCanceled() {
        // An interrupted thread counts as canceled.
        if (Thread.currentThread().isInterrupted()) {
            return true;
        }
        synchronized(progressChange) {
            return canceled;
        }
    }

    /**
     * The progress last returned by awaitProgress, used to tell whether anything changed since
     * then.
     */
    private MigrateProgress lastProgress;

    private void migrateBlock(UserInfo central, List<Integer> cvids) throws InterruptedException {
        if (isCanceled())
            throw new InterruptedException();

        String packageName = DbUtils.GetRandomFileName(Migrator.TEMP_MIGRATE_PACKAGE_PREFIX);

        // Export the block into a package
        File exportedPackage;
        try {
            // When the exporter reports an empty package, the block counts as done with nothing
            // imported.
            exportedPackage = exporter.exportCrs(central, fromDb, cvids, packageName, centralDbid);
        }
        catch (EmptyPackageException e) {
            // Nothing to import.
            return;
        }
        try {
            if (isCanceled())
                throw new InterruptedException();
            importer.importCrs(central, exportedPackage);
        }
        finally { 
            // The package is of no further use once imported.
            if (exportedPackage.exists())
                deletePackage(central, exportedPackage);
        }
    }

    /**
     * Tries deleteQuietly up to 10 times, 500 ms apart (about 5 s). If all fail, it asks AccentApi
     * to delete the file by name. An interrupt during the pauses does not stop the retries, but
     * finally throws InterruptedException even after a successful delete.
     */
    private void deletePackage(UserInfo central, File exportedPackage) throws InterruptedException {
        boolean interrupted = false;

        try {
            for (int i = 0; i < 10; i++) {
                if(FileUtils.deleteQuietly(exportedPackage))
                    return;

                try {
                    // Deleting may fail temporarily, so retry.
                    Thread.sleep(500);
                }
                catch (InterruptedException e) {
                    // Keep retrying; the interrupt is rethrown at the end.
                    interrupted = true;
                }
            }

            // Fall back to deleting the file as a UI temp file.
            AccentApi accentApi = ServiceLocator.accentApi();
            if (accentApi != null) {
                accentApi.deleteUiTempFile(central, exportedPackage.getName());
            }
        }
        finally {
            if (interrupted)
                throw new InterruptedException();
        }
    }

    /**
     * Long poll: a call returns at once if the progress changed since the last returned value or
     * is finished. Otherwise it waits up to timeout ms for a notify; a timeout of 0 waits until
     * notified. It may return the same progress again after a timeout.
     */
    public MigrateProgress awaitProgress(long timeout) throws InterruptedException {
        MigrateProgress returnedProgress;

        synchronized(progressChange) {
            if (progress == null)
                throw new IllegalStateException("Migrate hasn't started. Try waiting first with 'awaitStart'.");

            // Not the first attempt to check progress, no notification after last
            // check and not already finished
            if (lastProgress == progress && !progress.isFinished()) {
                progressChange.wait(timeout);
            }
            lastProgress = progress;
            returnedProgress = progress;
        }
        return returnedProgress;
    }

    public MigrateProgress checkProgress() {
        synchronized(progressChange) {
            return progress;
        }
    }

    public MigrateProgress checkProgressAndException() {
        synchronized(progressChange) {
            // Rethrows the failure stored in a failed progress.
            if (progress != null)
                progress.checkException();
            return progress;
        }
    }

}
