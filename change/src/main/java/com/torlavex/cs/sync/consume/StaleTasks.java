package com.torlavex.cs.sync.consume;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.ServerTypeService;
import com.torlavex.cs.dbaccess.LocalDatabaseAccess;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.internal.services.types.QueryResultBean;
import com.torlavex.cs.internal.services.types.QueryResultItemBean;
import com.torlavex.cs.report.QueryException;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.sync.SyncException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.ServiceLocator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Query for and sync any change requests for tasks that were missed by the normal
 * sync consumer for whatever reason.
 */
@Version("@(#) %full_filespec: StaleTasks.java,13:java:W#1 %")
class StaleTasks {

    private static final Logger log = Logger.getLogger(StaleTasks.class);

    /**
     * The default picks tasks received by DCM since the last run; %last_run is filled in by
     * LastRunDate.
     */
    private static final String staleTaskQuery = ServiceLocator.syncSettings().getString("stale.task.query",
                        "cvtype = 'task' and dcm_receive_time >= time('%last_run')");

    /**
     * The last successful run date for each database is stored in a system
     * setting. This map is a cache of those system settings.
     */
    private final Map<String, LastRunDate> lastRuns = Generic.hashMap();

    public void syncStaleTasks(String taskDb) {

        // One LastRunDate per database, created on first use and then reused from lastRuns.
        LastRunDate lastRun = getLastRun(taskDb);
        Date now = new Date(); // Save the current date as a lower bound for the next run.

        try {
            List<String> tasks = queryStaleTasks(taskDb, lastRun);
            if (tasks == null) {
                return;
            }

            if (!tasks.isEmpty()) {
                // If syncing throws, the catch below skips lastRun.set, so the same window is
                // checked again on the next run.
                syncTasks(tasks);

                log.info(tasks.size() == 1
                         ? "Synced one stale or DCM recieved task relationship in '" + taskDb + "'."
                         : "Synced " + tasks.size() + " stale or DCM received task relationships in '" + taskDb + "'.");
            }

            // Save the next check date away until the next run. It's important
            // to set this after the change requests are synced.
            lastRun.set(now);
        } catch (Exception ex) {
            log.warn("Could not sync change requests for some, possibly stale, DCM received tasks. " + ex.getMessage());
            log.debug("Error syncing stales tasks", ex);
        }
    }

    private LastRunDate getLastRun(String taskDb) {
        LastRunDate lastRun = lastRuns.get(taskDb);
        if (lastRun == null) {
            // Encoding keeps odd characters out of the setting key, e.g. "a/b c" becomes
            // "a%2Fb+c".
            String key = "stale.task.last_run_time." + urlEncode(taskDb); // x.y.z.task-database
            lastRun = new LastRunDate(ServiceLocator.syncSettings(), key);
            lastRuns.put(taskDb, lastRun);
        }
        return lastRun;
    }

    private static String urlEncode(String taskDb) {
        try {
            return URLEncoder.encode(taskDb, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not expected to run.
            throw new RuntimeException(e);
        }
    }

    private static void syncTasks(List<String> tasks) throws SyncException {

        ServerTypeService serverTypeService = ServiceLocator.getServerTypeService();
        if (serverTypeService.isCentralServer()) {
            // Sync the CR directly to central.
            ServiceLocator.syncService().syncStaleTasks(tasks);

        } else if (serverTypeService.isRemoteServer()) {
            // Sync the CR to central via hessian.
            ServiceLocator
                .centralServerFactory()
                .connectToDefault()
                .syncStaleTasks(tasks);

        } else if (serverTypeService.isStandAloneServer()) {
            throw new IllegalStateException("Can only detect stale tasks in central server mode.");
        }
    }

    private static List<String> queryStaleTasks(String taskDb, LastRunDate lastRun) {

        try {
            CcmApi ccmapi = new CcmApi();
            // The query runs as the database admin and is tracked as a request, which the finally
            // block ends even when the query fails.
            UserInfo userInfo = ApiUtils.activateUser(ccmapi.activateDatabaseAdmin(taskDb));

            // Track the query as a request.
            LongRequest request = RequestTracker.instance().beginRequest(userInfo, "Stale task query for " + taskDb);

            try {

                PTError error = new PTError();

                String query = lastRun.replaceKeyword(staleTaskQuery);
                log.debug("Querying for stale tasks in '" + taskDb + "': " + query);

                QueryResultBean result = new LocalDatabaseAccess(taskDb, error)
                    .queryForTasks(request, query, Collections.singletonList("task_number"), String.valueOf(Integer.MAX_VALUE));
                return extractTaskIds(result);

            } catch (QueryException ex) {
                // A query error yields null, so the caller keeps the old run date and checks the
                // same window again.
                log.warn("Failed to query for stale tasks in '" + taskDb + "'. Will try again later.");
                log.debug("Query error: " + ex.getMessage());
                return null;
            } finally {
                RequestTracker.instance().endRequest(request);
            }
        } catch (Exception e) {
            // Any other failure, such as activating the admin, is logged only at debug level and
            // also yields null.
            log.debug("Failed to query stale tasks.", e);
            return null;
        }
    }

    private static List<String> extractTaskIds(QueryResultBean queryResultBean) {
        List<String> tasksIds = Generic.arrayList(queryResultBean.getQueryResultItemBeans().size());
        for (QueryResultItemBean item : queryResultBean.getQueryResultItemBeans()) {
            // Each item is expected to carry task_number, the only attribute requested.
            String attributeValue = item.getAttribute("task_number").getValue();
            tasksIds.add(attributeValue);
        }
        return tasksIds;
    }
}
