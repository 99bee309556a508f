/*
 * Replaces each jar in a Change installation's WEB-INF/lib with its ".master" copy. main checks
 * the path, opens an appending log at logs/patch.log, and submits one PatchOneJar task per master
 * file to a shared thread pool. Each task moves the current jar to a ".bak" file, retrying while
 * the move fails. It then copies the master over the jar and either deletes the backup or restores
 * from it. main waits up to three minutes for the tasks, then exits the JVM. doJarsNeedToBePatched
 * lets callers check first whether any master differs from its jar.
 */
package com.ibm.cs.patch;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * A utility for replacing jar files in WEB-INF/lib with their patched equivalent (as named
 * jarfilename.master).
 */
public class JarPatcher {

    /**
     * A cached pool lets every PatchOneJar task run at once, each on its own thread if needed.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static Writer logOut;

    public static void main(String args[]) throws Exception {
        if (args.length < 1) {
            throw new IllegalArgumentException("JarPatcher must be invoked with the path to "
                    + "a Change installation (dir above WEB-INF).");
        }
        File server = new File(args[0]);
        if (!server.isDirectory()) {
            throw new IllegalArgumentException("The given path to Change was not to a directory: "
                    + server + ".");
        }

        // If the file cannot be opened, for example because the logs directory is absent, logOut
        // stays null and each later log call only prints a stack trace.
        initLog(new File(server, "logs/patch.log"));

        for (File masterFile : listMasterFiles(new File(server, "WEB-INF/lib"))) {
            threadPool.submit(new PatchOneJar(masterFile));
        }

        // shutdown accepts no more tasks but lets the submitted ones finish. On timeout,
        // shutdownNow interrupts workers sleeping in the retry loop, and they end through the
        // InterruptedException branch in run.
        threadPool.shutdown();
        if (!threadPool.awaitTermination(3, TimeUnit.MINUTES)) {
            log("WARN: Not all jar files could be patched.");
            threadPool.shutdownNow();
        }
        // This runs even when every task has finished, so main never returns normally.
        System.exit(0); // Kill any of the orphaned threads
    }

    private static void initLog(File file) {
        try {
            logOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true),
                    "UTF-8"));
        } catch (IOException ex) {
            // if we can't init the log, just keep going.
        }
    }

    /**
     * The name is stripped of its suffix in the same directory; for example, "foo.jar.master" maps
     * to "foo.jar".
     */
    public static File asNormalFile(File master) {
        if (!master.getName().endsWith(".master")) {
            throw new IllegalArgumentException("The file must end with .master: "
                    + master.getAbsolutePath());
        }
        String name = master.getName();
        String normalName = name.substring(0, name.length() - ".master".length());
        return new File(master.getParentFile(), normalName);
    }

    private static List<File> listMasterFiles(File dir) {
        File[] masterJars = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".master");
            }
        });
        // listFiles returns null when dir is not a readable directory, so that case yields an
        // empty list and nothing is patched.
        return masterJars == null ? Collections.<File> emptyList() : Arrays.asList(masterJars);
    }

    public static boolean doJarsNeedToBePatched(File libdir) {
        // Returns true at the first master whose content differs from its jar, or whose comparison
        // fails, and returns false only when every master matches or there are none.
        for (File masterJar : listMasterFiles(libdir)) {
            File normalJar = asNormalFile(masterJar);
            try {
                if (FileUtils.contentEquals(masterJar, normalJar)) {
                    continue;
                }
            } catch (IOException e) {
                //ignore, assume files are different
            }
            return true;
        }
        return false;
    }

    private static class PatchOneJar implements Runnable {
        private final File master;
        private final File normal;
        private final File backup;

        private PatchOneJar(File master) {
            this.master = master;
            this.normal = asNormalFile(master);
            // For example, "/lib/foo.jar" is backed up as "/lib/foo.jar.bak".
            this.backup = new File(this.normal.getAbsolutePath() + ".bak");
        }

        public void run() {
            log("Updating " + normal.getAbsolutePath() + " with " + master.getName() + ".");
            try {
                // The jar is moved aside before copying so that a failed copy can be undone from
                // the backup. If the move never succeeds, the jar is left in place and not
                // patched.
                if (!backupNormalFileWithin(2, TimeUnit.MINUTES)) {
                    log("WARN: Waited too long for file "
                            + normal.getName()
                            + " to be unlocked. This file could not be patched with its master version.");
                    return;
                }
                try {
                    FileUtils.copyFile(master, normal);
                    // The backup is removed only after the copy succeeds.
                    FileUtils.deleteQuietly(backup);
                    log("Successfully updated " + normal.getName() + ".");
                } catch (IOException e) {
                    log("Failed to replace "
                            + normal.getName()
                            + " with "
                            + master.getName()
                            + ". You should manually replace this file with the master copy.");
                    restoreNormalFileFromBackup();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the pool thread sees it; the task stops without
                // copying.
                Thread.currentThread().interrupt();
            }
        }

        /*
        * We're trying to backup the normal file.
        * Other processes may have it locked, so we need to wait for it to be released and try again soon. 
        */
        private boolean backupNormalFileWithin(long timeout, TimeUnit timeoutUnit)
                throws InterruptedException {
            // A stale backup is removed first, because moveFile fails when the destination already
            // exists.
            FileUtils.deleteQuietly(backup);
            // Turns the timeout into tries made 100 ms apart; for example, 2 minutes is 120000 ms,
            // which gives 1200 tries.
            long attempts = timeoutUnit.toMillis(timeout) / 100;
            int attempt = 0;
            while (attempt < attempts) {
                try {
                    FileUtils.moveFile(normal, backup);
                    return true;
                } catch (IOException e) {
                    // Only the first failed try is logged, which keeps a locked file from filling
                    // the log.
                    if (attempt == 0)
                        log("Could not update \t" + normal.getName() + ". Retrying...");
                    Thread.sleep(100); // give it some more time
                    attempt++;
                }
            }
            return false;
        }

        private void restoreNormalFileFromBackup() {
            try {
                // Any partial copy is removed so the backup can be moved into place.
                FileUtils.deleteQuietly(normal);
                FileUtils.moveFile(backup, normal);
            } catch (IOException e) {
                log("Failed to restore file "
                        + normal.getName()
                        + " from its backup file. You should manually replace the file with its master or even .bak copy");
            }
        }
    }

    /**
     * Writes the timestamp, the message and the platform line separator, then flushes at once, so
     * entries reach the file before System.exit. Any failure, including a null logOut, only prints
     * a stack trace.
     */
    private static void log(String msg) {
        try {
            logOut.write(new Date().toString());
            logOut.write(" ");
            logOut.write(msg);
            logOut.write(System.getProperty("line.separator"));
            logOut.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
