/*
 * Runs a background loop, started by start(), that pings every registered remote server in turn
 * through pingRemoteServer. Between passes it waits on pingLock for the configured interval, or
 * until pingNow wakes it. Each ping runs as nested tasks on one static cached thread pool: an
 * outer task waits, with a configurable timeout, for an inner task that contacts the server and
 * classifies the reply. Depending on the reply, the inner task may store a new release level,
 * refresh the central database cache or unregister the server. The static unavailableUrls set,
 * guarded by unavailableLock, is shared by all instances, and listeners are notified when
 * availability or configuration changes.
 */
package com.torlavex.cs.internal.services;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.audit.AuditConstants;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.audit.AuditServerDetails;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants.ErrorCode;
import com.torlavex.cs.errors.ErrorConstants.ErrorStatus;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.internal.services.ServiceUtils.RemoteServerResponse;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.util.CentralLicenseException;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * Pings Remote Servers to make sure they are still available. RemoteServerListeners are notified whenever the
 * availability of a RemoteServer changes.
 */
public class RemoteServerPinger {

    private final static Logger log = Logger.getLogger(RemoteServerPinger.class);
    /**
     * Static, so every instance shares this pool. A single ping occupies at least two threads (the
     * outer and inner task), and cache refreshes add two more; a cached pool creates threads on
     * demand, so these nested submits do not wait for each other to free a thread.
     */
    private final static ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("Pinger"));

    /**
     * When a remote server cannot be contacted, its URL is added to this set. When the remote server is
     * available again, it is removed from the set.
     */
    private final static Object unavailableLock = new Object();
    /**
     * Only read or changed inside synchronized (unavailableLock). The boolean results of add and
     * remove detect the transition, so each change of reachability is logged at info and notified
     * only once.
     */
    private final static Set<String> unavailableUrls = Generic.hashSet();

    /**
     * A copy-on-write list lets notifyListeners iterate on ping threads while addListener runs
     * concurrently, without a ConcurrentModificationException.
     */
    private final List<RemoteServerListener> listeners = new CopyOnWriteArrayList<RemoteServerListener>();
    /**
     * Monitor the polling loop waits on, so that pingNow can cut the wait short.
     */
    private final Object pingLock = new Object();

    /**
     * Each map returned by pingRemoteServer, on its normal path and on its fallback path, holds
     * all three keys.
     */
    public enum ResponseKeys {
        /**
         * Status result from a remote server ping. Value will be of type ErrorConstants.ErrorStatus.
         */
        STATUS,

        /**
         * Response time from a remote server ping in milliseconds. Value will be a long.
         */
        RESPONSE_TIME,

        /**
         * Error message from a remote server ping, or an empty String for non-error responses. Value will
         * be a String.
         */
        ERROR_MESSAGE
    }

    public RemoteServerPinger() {
    }

    /**
     * Add a RemoteServerListener.
     */
    public void addListener(RemoteServerListener listener) {
        listeners.add(listener);
    }

    /**
     * Notifies all RemoteServerListeners that a RemoteServer's availability has changed.
     */
    private void notifyListeners() {
        // Runs on whichever pool thread detected the change. An exception from one listener is
        // logged and the remaining listeners are still called.
        for (RemoteServerListener listener : listeners) {
            try {
                listener.remoteConfigurationDidChange();
            } catch (Exception ex) {
                log.error("Could not notify all listeners that a remote server changed.", ex);
            }
        }
    }

    /**
     * Start pinging Remote Servers.
     */
    public void start() {
        // The loop occupies one pool thread, and each call to start launches another independent
        // loop.
        executor.execute(new Runnable() {
            public void run() {
                // Read once when the loop begins, so a changed setting applies only to loops
                // started later; the default of 1 minute is converted to milliseconds.
                long PING_INTERVAL_MS = DateUtils.minToMs(ServiceLocator.appSettings().getAbsLong("internal.services.pinger.ping_interval_mins", 1L));
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        log.debug("Pinging all associated remote servers...");
                        // Servers are pinged one after another, and each call blocks until its
                        // result. Each ping is bounded roughly by the response timeout, so with
                        // the 15 s default, four unreachable servers delay the pass by about a
                        // minute.
                        for (RemoteServer remoteServer : ServiceLocator.remoteServers().getRemoteServers()) {
                            log.debug("Pinging remote server '" + remoteServer.getName() + "'.");
                            RemoteServerPinger.this.pingRemoteServer(remoteServer);
                        }
                        // Object.wait requires owning the monitor. The wait ends after the
                        // interval or on pingNow's notifyAll, and a notify sent while a pass is
                        // still running does not shorten the following wait.
                        synchronized (pingLock) {
                            pingLock.wait(PING_INTERVAL_MS);
                        }
                    } catch (InterruptedException ie) {
                        // Restoring the flag makes the while condition false, which ends the loop;
                        // stop's shutdownNow interrupts pool threads this way.
                        Thread.currentThread().interrupt();
                    } catch (Throwable t) {
                        // Any other failure is logged and the loop continues, but the wait is
                        // skipped for that pass, so the next pass starts at once.
                        log.error("Unexpected error while pinging remote servers " + t.getMessage(), t);
                    }
                }
            }
        });
    }

    /**
     * Trigger a ping event.
     */
    public void pingNow() {
        // Has an effect only if the loop is currently inside pingLock.wait.
        synchronized (pingLock) {
            pingLock.notifyAll();
        }
    }

    /**
     * Stop pinging all remote servers (shuts down the executor).
     */
    public void stop() {
        // The pool is static, so this interrupts the loops and pings of every RemoteServerPinger
        // instance, not just this one.
        executor.shutdownNow();
    }

    /**
     * Ping an individual remote server.
     */
    public Map<ResponseKeys, Object> pingRemoteServer(final RemoteServer remoteServer) {
        // The caller blocks on this outer task without a timeout. The outer task itself waits at
        // most pingResponseTimeoutSecs for the inner task that does the network call.
        Future<Map<ResponseKeys, Object>> pingFuture = executor.submit(
                new Callable<Map<ResponseKeys, Object>>() {
                    // Ping with a configurable timeout (15 seconds by default).

                    private ErrorStatus status = ErrorStatus.UNAVAILABLE;
                    // These fields start as unavailable with no error code. The inner task
                    // overwrites them, and the outer task copies them only after the inner task
                    // has finished.
                    private ErrorCode errorCode = null;
                    private String[] errorParameters = null;
                    // Stays -1 if the connect or ping call throws before returning.
                    long responseTimeMillis = -1;
                    // Read once per ping. The same value bounds both the wait for the inner task
                    // and the wait on a database cache refresh.
                    long pingResponseTimeoutSecs = ServiceLocator.appSettings().
                            getAbsLong("internal.services.pinger.ping_response_timeout_secs", 15L);

                    public Map<ResponseKeys, Object> call() {
                        // Performs the network call and reports availability as its result;
                        // details go into the enclosing callable's fields.
                        Future<Boolean> outerPingFuture = executor.submit(new Callable<Boolean>() {
                            public Boolean call() {
                                boolean isAvailable = false;
                                try {
                                    long startTimeMillis = System.currentTimeMillis();
                                    RemoteServerPingResponse pingResponse = ServiceLocator.remoteServerFactory()
                                            .connectToUnregistered(remoteServer.getUrl())
                                            .pingRemoteServer(PTUtility.getSystemData().getClusterInfo().getClusterGuid(), ServiceUtils.RELEASE_LEVEL);
                                    // Wall-clock time of the connect and ping together; for
                                    // example, a start at 1000 and a finish at 3500 gives 2500 ms.
                                    long elapsedTimeMillis = System.currentTimeMillis() - startTimeMillis;
                                    responseTimeMillis = elapsedTimeMillis;
                                    try {
                                        // An unrecognised reply string makes valueOf throw
                                        // IllegalArgumentException, which is caught below. A null
                                        // reply throws NullPointerException instead, which escapes
                                        // this task and is handled by the outer Throwable branch.
                                        RemoteServerResponse response = RemoteServerResponse.valueOf(
                                                pingResponse.getRemoteResponse());
                                        switch (response) {
                                            case OK:
                                                // Remove from unavailable list - we've reconnected
                                                boolean doUpdate = false;
                                                // remove returns true only if the URL was marked
                                                // unavailable, so a reconnection is logged and
                                                // notified once.
                                                synchronized (unavailableLock) {
                                                    if (unavailableUrls.remove(remoteServer.getUrl())) {
                                                        log.info("Remote server '" + remoteServer.getName() + "' is now available.");
                                                        doUpdate = true;
                                                    }
                                                }
                                                // Listeners are called after the lock is released,
                                                // so their callbacks never run while unavailableLock
                                                // is held.
                                                if (doUpdate) {
                                                    notifyListeners();
                                                }
                                                //Check the ResponseTime only when response is OK     
                                                long pingSlowThresholdMS = ServiceLocator.appSettings().
                                                        getAbsLong("internal.services.pinger.ping_connection_threshold_secs", 2L)
                                                        * 1000;
                                                // The threshold defaults to 2 s, which is 2000 ms.
                                                // For example, 2500 ms gives SLOW with parameters
                                                // name, "2500" and "2000", while exactly 2000 ms
                                                // gives AVAILABLE. In both cases isAvailable becomes
                                                // true.
                                                if (elapsedTimeMillis > pingSlowThresholdMS) {
                                                    status = ErrorStatus.SLOW;
                                                    errorCode = ErrorCode.RS_SLOW;
                                                    errorParameters = new String[]{remoteServer.getName(),
                                                        String.valueOf(elapsedTimeMillis),
                                                        String.valueOf(pingSlowThresholdMS)};
                                                } else {
                                                    status = ErrorStatus.AVAILABLE;
                                                }

                                                // Store the remote server's release level if it has changed
                                                if (pingResponse.getRemoteReleaseLevel() != remoteServer.getReleaseLevel()) {
                                                    updateRemoteServerFeatureLevel(remoteServer, pingResponse.getRemoteReleaseLevel());
                                                }
                                                // Any difference in the configuration timestamp,
                                                // newer or older, triggers a refresh.
                                                if (isRemoteServerDatabasesUpdated(remoteServer, pingResponse)) {
                                                    log.debug("Remote server configuration changed. Updating central caches.");
                                                    // The refresh runs on its own thread so this ping
                                                    // does not wait for it, and it receives the reply's
                                                    // timestamp to store once it completes.
                                                    final Future<Boolean> updateDBCacheFuture = executor.submit(new Callable<Boolean>() {
                                                        public Boolean call() {
                                                            updateCentralServerCacheForRemoteDatabases(remoteServer, pingResponse.getRemoteServerConfigurationTimeStamp());
                                                            return true;
                                                        }
                                                    });
                                                    executor.execute(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                // The watcher only logs. Future.get with a timeout
                                                                // does not cancel the task, so a slow refresh keeps
                                                                // running after the message.
                                                                updateDBCacheFuture.get(pingResponseTimeoutSecs, TimeUnit.SECONDS);
                                                            } catch (TimeoutException tex) {
                                                                log.info("Threshold time exceeded while updating the central server DB cache");
                                                            } catch (Throwable t) {
                                                                log.error("Unexpected error while updating the central server DB cache");
                                                            }
                                                        }
                                                    });
                                                }
                                                isAvailable = true;
                                                break;
                                            // The remote server no longer recognises this central
                                            // server, so a locally stored entry for it is
                                            // unregistered.
                                            case NOT_REGISTERED:
                                                status = ErrorStatus.UNAVAILABLE;
                                                errorCode = ErrorCode.RS_NOT_REGISTERED;
                                                errorParameters = new String[]{remoteServer.getName()};
                                                isAvailable = false;
                                                //If RemoteServerDetails has been saved in local server                                                
                                                if (ServiceLocator.remoteServers().doesRemoteServerExist(remoteServer.getUrl())) {
                                                    // Unregistering also recounts central licenses
                                                    // against the remaining servers.
                                                    removeStaleRemoteServer(remoteServer);
                                                }
                                                break;
                                            case REGISTERED_TO_ANOTHER:
                                                status = ErrorStatus.UNAVAILABLE;
                                                errorCode = ErrorCode.RS_REGISTERED_TO_ANOTHER;
                                                errorParameters = new String[]{remoteServer.getName()};
                                                isAvailable = false;
                                                break;
                                            // Any other response value leaves the defaults:
                                            // unavailable and no error code.
                                            default:
                                                break;
                                        }
                                    } catch (IllegalArgumentException iae) {
                                        // The status fields keep their unavailable defaults with
                                        // no error code, so the caller gets an empty error
                                        // message, although responseTimeMillis has already been
                                        // set.
                                        log.warn("Upgrade Rational Change.");
                                    } 
                                } catch (ChangeRuntimeException rsce) {
                                    // A failure to connect or ping is recorded as
                                    // RS_CONNECT_FAILED with no message parameters.
                                    status = ErrorStatus.UNAVAILABLE;
                                    errorCode = ErrorCode.RS_CONNECT_FAILED;
                                    errorParameters = null;
                                    isAvailable = false;
                                    // Server is currently not available.  Log message only if has not already been
                                    // marked unavailable.
                                    boolean doUpdate = false;
                                    synchronized (unavailableLock) {
                                        // Adding will succeed only if not already in the list
                                        if (unavailableUrls.add(remoteServer.getUrl())) {
                                            log.info("Remote server '" + remoteServer.getName() + "' is unavailable.");
                                            doUpdate = true;
                                        } else {
                                            log.debug("Remote server '" + remoteServer.getName() + "' is unavailable.");
                                        }
                                    }
                                    if (doUpdate) {
                                        notifyListeners();
                                    }
                                }
                                return isAvailable;
                            }
                        });

                        // Local copies of the result. After a timeout the inner task may still
                        // write the fields, so only these are read below.
                        ErrorStatus status = ErrorStatus.UNAVAILABLE;
                        ErrorCode errorCode = null;
                        String[] errorParameters = null;
                        long responseTimeMillis = -1;
                        try {
                            // Captured before waiting, so it can be compared with the new result.
                            boolean previousStatus = remoteServer.isAvailable();
                            // With the 15 s default, an inner task still running after 15 s takes
                            // the timeout branch. The inner task is not cancelled and may still
                            // change unavailableUrls and notify listeners later.
                            Boolean currentStatus = outerPingFuture.get(pingResponseTimeoutSecs, TimeUnit.SECONDS);
                            // Copied only after get returns, because a completed Future guarantees
                            // the inner task's writes are visible at that point.
                            status = this.status;
                            errorCode = this.errorCode;
                            errorParameters = this.errorParameters;
                            responseTimeMillis = this.responseTimeMillis;
                            remoteServer.setAvailable(currentStatus);
                            // Only send a notification if our status changed.
                            if (currentStatus != previousStatus) {
                                notifyListeners();
                            }
                        } catch (java.util.concurrent.TimeoutException tex) {
                            // Unlike the normal path, this branch notifies listeners on every
                            // timeout, even when the server was already unavailable.
                            status = ErrorStatus.UNAVAILABLE;
                            errorCode = ErrorCode.RS_RESPONSE_TIMEOUT;
                            errorParameters = new String[]{String.valueOf(remoteServer.getName())};
                            remoteServer.setAvailable(false);
                            notifyListeners();
                        } catch (InterruptedException iex) {
                            status = ErrorStatus.UNAVAILABLE;
                            errorCode = ErrorCode.RS_CONNECT_FAILED;
                            errorParameters = null;
                            remoteServer.setAvailable(false);
                            notifyListeners();
                            // Restores the interrupt flag cleared by get.
                            Thread.currentThread().interrupt();
                        } catch (Throwable t) {
                            status = ErrorStatus.UNAVAILABLE;
                            errorCode = ErrorCode.RS_CONNECT_FAILED;
                            errorParameters = null;
                            remoteServer.setAvailable(false);
                            log.error("Unexpected error while contacting remote server '" + remoteServer.getName() + "'. ", t);
                            notifyListeners();
                        }

                        // RS_NOT_REGISTERED is not recorded as a remote server error
                        if (!ErrorCode.RS_NOT_REGISTERED.equals(errorCode)) {
                            // On a plain AVAILABLE result, errorCode and errorParameters are both
                            // null.
                            ErrorUtils.updateRemoteServerError(status, errorCode, errorParameters, remoteServer.getUrl());
                        }

                        Map<ResponseKeys, Object> responseMap = new HashMap<ResponseKeys, Object>();
                        responseMap.put(ResponseKeys.STATUS, status);
                        responseMap.put(ResponseKeys.RESPONSE_TIME, responseTimeMillis);
                        // Stays empty when no error code was set, as for AVAILABLE, an
                        // unrecognised reply or the default branch.
                        String message = "";
                        if (errorCode != null) {
                            // Have the ResourceBundle lookup the real error message.
                            if (errorParameters == null) {
                                message = PTUtility.getSystemData().getResourceString(errorCode.getResourceKey());
                            } else {
                                // Parameters fill the resource message; for RS_SLOW they are the
                                // name, the elapsed time and the threshold.
                                message = PTUtility.getSystemData().getResourceString(errorCode.getResourceKey(), errorParameters);
                            }
                        }
                        responseMap.put(ResponseKeys.ERROR_MESSAGE, message);
                        return responseMap;
                    }
                });
        Map<ResponseKeys, Object> result;
        try {
            result = pingFuture.get();
        } catch (Exception ex) {
            // Reached on an ExecutionException from the outer task or an interrupt while waiting.
            // This fallback records RS_CONNECT_FAILED but notifies no listeners.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            remoteServer.setAvailable(false);
            ErrorUtils.updateRemoteServerError(ErrorStatus.UNAVAILABLE, ErrorCode.RS_CONNECT_FAILED, null, remoteServer.getUrl());
            result = new HashMap<ResponseKeys, Object>();
            result.put(ResponseKeys.STATUS, ErrorStatus.UNAVAILABLE);
            result.put(ResponseKeys.RESPONSE_TIME, (long) -1);
            result.put(ResponseKeys.ERROR_MESSAGE, PTUtility.getSystemData().
                    getResourceString(ErrorCode.RS_CONNECT_FAILED.getResourceKey()));
            log.error("Unexpected error while contacting remote server '" + remoteServer.getName() + "'. ", ex);
        }
        return result;
    }

    private static boolean isRemoteServerDatabasesUpdated(RemoteServer remoteServer, RemoteServerPingResponse pingResponse) {
        return pingResponse.getRemoteServerConfigurationTimeStamp() != remoteServer.getLastTimeStamp();

    }

    /**
     * Fetches the remote database list and drops databases named by collision or id/delimiter
     * errors, asking the remote server to disable them. It then stores the remaining list,
     * refreshes privileges, records the timestamp, notifies listeners and saves the server
     * registry.
     */
    private void updateCentralServerCacheForRemoteDatabases(RemoteServer remoteServer, long lastTimeStamp) {
        // Need to repopulate the caches.
        try {
            // Get the list of databases again.
            String url = remoteServer.getUrl();
            List<DatabaseEntry> remoteDatabases = ServiceLocator.remoteServerFactory().connectTo(url).
                    getDatabaseList(PTUtility.getSystemData().getClusterInfo().getClusterGuid());
            List<DatabaseError> dbCollErrors = ServiceUtils.checkDatabaseCollision(url, remoteDatabases);
            dbCollErrors.addAll(ServiceUtils.validateDbIdAndDcmDelimiter(url, remoteDatabases));
            List<DatabaseEntry> disabledDatabases = new ArrayList<DatabaseEntry>();
            // A database matched by several errors is added more than once; removeAll drops every
            // occurrence, so the duplicates are harmless.
            for (DatabaseError error : dbCollErrors) {
                for (DatabaseEntry dbEntry : remoteDatabases) {
                    if (dbEntry.getName().equals(error.getPath())) {
                        disabledDatabases.add(dbEntry);
                        log.error(error.getErrorMessage());
                    }
                }
            }
            if (disabledDatabases.size() > 0) {
                remoteDatabases.removeAll(disabledDatabases);
                // The remote server receives the whole error list, including errors whose path
                // matched no listed database.
                ServiceLocator.remoteServerFactory().connectTo(url).
                        disableInvalidDatabases(dbCollErrors, PTUtility.getSystemData().getClusterInfo().getClusterGuid());
            }
            ServiceLocator.databaseInfoProvider().put(url, remoteDatabases);
            ServiceLocator.privilegeProvider().performOnDemandUpdate();
            // Set only after the cache is stored. If anything above throws, the old timestamp
            // remains, and the next ping reporting the same timestamp triggers another refresh.
            remoteServer.setLastTimestamp(lastTimeStamp);
            notifyListeners();
            try {
                ServiceLocator.remoteServers().saveToFile();
            } catch (XMLStreamException ex) {
                // Only logged; the in-memory timestamp stays updated.
                log.info(ex.getMessage());
            }
        } catch (RemoteServerException e) {
            log.warn(e.getMessage());
        } catch (RuntimeException e) {
            log.error(e.getMessage());
        }

    }

    /**
     * The in-memory level is changed first, so it stays updated even when saving fails.
     */
    private static void updateRemoteServerFeatureLevel(RemoteServer remoteServer, final int remoteReleaseLevel) {
        remoteServer.setReleaseLevel(remoteReleaseLevel);
        try {
            ServiceLocator.remoteServers().saveToFile();
        } catch (XMLStreamException ex) {
            log.info(ex.getMessage());
        }
    }

    private static void removeStaleRemoteServer(RemoteServer remoteServer) {
        //Build AuditLogger to add audit entries
        AuditLogger auditLogger = null;
        // The audit logger is built only when admin auditing is enabled; otherwise null is passed
        // to unregisterRemoteServer.
        if (PTUtility.getSystemData().adminAuditEnabled()) {
            Map<AuditConstants.ServerOperation, Object> serverEvent = new HashMap<AuditConstants.ServerOperation, Object>();
            final AuditServerDetails auditServerDetails = new AuditServerDetails();
            auditServerDetails.setInitiatingServerUrl(remoteServer.getUrl());
            serverEvent.put(AuditConstants.ServerOperation.UNREGISTER, auditServerDetails);
            auditLogger = new AuditLogger(ServiceLocator.getLocalAdminService().getDatabaseAdmin(), AuditConstants.OperationType.SERVER, serverEvent);
        }
        //Removes Unavailable Remote Server details from cluster information
        try {
            // A CentralServerException is ignored, and the license checkout below still runs.
            ServiceUtils.unregisterRemoteServer(remoteServer.getName(), auditLogger);
        } catch (CentralServerException ex) {
            // Ignored.
        }

        // Check out central licenses for the remaining remote servers
        try {
            // The license count is taken after unregistering, so it reflects only the servers that
            // remain.
            ServiceLocator.licenseManager().checkoutCentralLicenses(PTUtility.getSystemData().getClusterInfo().getClusterGuid(),
                    ServiceLocator.remoteServers().getRemoteServers().size());
        } catch (CentralLicenseException ex) {
            log.error(ex.getLicenseError());
        }
    }
}
