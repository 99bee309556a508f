/*
 * Links and unlinks tasks to change requests on a central server, and creates and lists tasks.
 * Adding or removing a link records a ghost task on the CR as the central database admin. It then
 * loads one fresh CR snapshot and pushes it to every online task database in parallel, logging
 * push failures instead of throwing. Submitting converts form data to attributes for the task
 * database. Listing builds a relation query from the CR id, split on the database's DCM delimiter,
 * and turns the returned rows into FormData keyed by row index.
 */
package com.torlavex.cs.task;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.dbaccess.DatabaseAccess;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.homepage.BrowseUtilsAjax;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.internal.api.TypeConverter;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: CentralTaskStrategy.java,41:java:W#1 %")
public class CentralTaskStrategy implements TaskStrategy {
    private static final Logger log = Logger.getLogger(CentralTaskStrategy.class);

    @Override
    public void addTask(final UserInfo info, final String crid, final ClusterTask task)
            throws ModifyException {
        // The relation is written as the admin user, not the caller. The push that follows makes
        // the task databases see the new link.
        ServiceLocator.accentApi().addGhostTaskToCr(adminUser(), task, crid);

        // Any failure while pushing is only logged. The ghost task is already recorded, so the
        // link stands even if some task databases lag behind.
        try {
            pushSnapshotToTaskDatabases(info, crid);
        } catch (final Exception e) {
            log.warn("Some databases could not be immediately updated with the new relationship "
                    + "from " + crid + " to task " + task.taskId() + ". They will be updated later.");
            log.debug(e.getMessage(), e);
        }
    }

    @Override
    public ClusterTask submitTask(final UserInfo info, final FormData data) throws CreateException {
        // The converted map's values form a raw collection of attributes, which is handed to the
        // task database access for the caller's database.
        @SuppressWarnings("unchecked")
        final Collection fieldsToSubmit = TypeConverter
                .convertTaskFormDataToAttributes(data, data.getAttributeNameList(), true)
                .values();
        return DatabaseAccessFactory.getTaskDatabaseAccess(info, new PTError())
                .submitTask(info, fieldsToSubmit);
    }

    @Override
    public void removeTask(final UserInfo info, final String crId, final ClusterTask task)
            throws ModifyException {
        ServiceLocator.accentApi().removeGhostTaskFromCr(adminUser(), task, crId);

        try {
            pushSnapshotToTaskDatabases(info, crId);
        } catch (final Exception e) {
            log.warn("Some databases could not be immediately updated to remove the relationship "
                    + "from " + crId + " to task " + task.taskId() + ". They will be updated later.");
            log.debug(e.getMessage(), e);
        }
    }

    /**
     * Loads the CR snapshot once and shares it with one worker per online task database, then
     * waits for every worker. An ExecutionException from one database is logged and the wait moves
     * on to the next. An interrupt restores the thread's flag and returns without waiting for the
     * remaining futures; they are not cancelled. Only failures before the waiting, such as loading
     * the snapshot, reach the callers' catch blocks.
     */
    private void pushSnapshotToTaskDatabases(final UserInfo info, final String crid) {
        final Snapshot crSnapshot = ServiceLocator.accentApi().loadImmediateSnapshot(adminUser(),
                crid, ServiceLocator.syncService().getExtraAttributes());

        final ExecutorService threadPool = ServiceLocator.getGenericThreadPool();

        final List<Future<?>> tasks = new ArrayList<Future<?>>();
        for (final String dbname : info.getOnlineTaskDatabases()) {
            // The access object is created on the calling thread, and the anonymous Runnable
            // captures it.
            final DatabaseAccess taskDatabaseAccess = DatabaseAccessFactory.getDatabaseAccess(dbname, new PTError());
            tasks.add(threadPool.submit(new Runnable()
            {
                @Override
                public void run() {
                    taskDatabaseAccess.pushSnapshot(crSnapshot);
                }
            }));
        }

        for (Future<?> task : tasks) {
            try {
                task.get();
            } catch (InterruptedException e) {
                log.error(e.getMessage());
                Thread.currentThread().interrupt(); // restore the interrupt
                return;
            } catch (ExecutionException e) {
                log.error(e.getMessage());
            }
        }
    }

    /**
     * Activates the central CR database admin again on every call. An add or remove therefore
     * activates it twice: once for the ghost-task call and once for the snapshot load.
     */
    private UserInfo adminUser() {
        return ApiUtils.activateUser(new CcmApi().activateDatabaseAdmin(PTUtility.getSystemData().getCentralCrDatabase()));
    }

    /**
     * Falls back to "#" when the database entry or its delimiter is unknown. Pattern.quote makes
     * the delimiter match literally, so a regex character such as "|" is not treated as a pattern.
     * Example: "db1#42" with "#" gives ["db1", "42"].
     */
    private static String[] splitCrid(final UserInfo info, final String crId) {
        final DatabaseEntry currentDB = ServiceLocator.databaseInfoProvider().getDatabase(info.getDatabase());
        String dcmDelim = null;
        if (currentDB == null) {
            dcmDelim = "#";
            log.warn("Unknown DCM delimiter for database " + info.getDatabase() + ".");
        } else {
            dcmDelim = currentDB.getDcmDelimiter();
            if (dcmDelim == null) {
                dcmDelim = "#";
                log.warn("Unknown DCM delimiter for database " + info.getDatabase() + ".");
            }
        }
        return crId.split(Pattern.quote(dcmDelim));
    }

    /**
     * Each row becomes one FormItem keyed "0", "1" and so on, in the order of the rows. Cells
     * whose FormAttribute has no attribute entry are dropped.
     */
    private FormData tasksToFormData(final List<Map<String, String>> tasks) {
        final FormData result = new FormData();
        int rowNumber = 0;
        for (Map<String, String> row : tasks) {
            final FormItem entry = new FormItem();
            for (Map.Entry<String, String> cell : row.entrySet()) {
                final FormAttribute value = new FormAttribute(cell.getKey(), cell.getValue(), true);
                if (value.getAttributeEntry() != null) {
                    entry.addAttribute(value);
                }
            }
            result.addItem(String.valueOf(rowNumber++), entry);
        }
        return result;
    }

    @Override
    public FormData getTasks(final UserInfo info, final String crId, final FormData data,
            final PTError err) {
        // The request asks for the caller's requested attribute names joined by "|", sorted by
        // task_number. QUERY_DBS is set to an empty value. Any query problem is reported through
        // err.
        final RequestParameters request = new RequestParameters();
        request.addParameter("database", info.getDatabase());
        request.addParameter("token", info.getToken());
        request.addParameter("QUERY_STRING", createIsAssociatedTaskOfQuery(info, crId));
        request.addParameter("ATTRIBUTES_0", PTUtility.join(data.getAttributeNameList(), "|"));
        request.addParameter("QUERY_DBS", "");
        request.addParameter("SORT_ORDER_0", "task_number");
        final List<Map<String, String>> rows = BrowseUtilsAjax.performRelationQueryOptionalTitle(
                info, "Data_Report_Task",
                request, false, err);
        return tasksToFormData(rows);
    }

    /**
     * The id must contain the delimiter, because the second part is read directly. Example:
     * "db1#42" gives is_associated_task_of('db1/problem/problem42/1').
     */
    private static String createIsAssociatedTaskOfQuery(final UserInfo info, final String crId) {
        final String[] cridParts = splitCrid(info, crId);

        /*
         * Results in is_associated_task_of('dbid/problem/problem<number>/1')
         */
        final StringBuilder query = new StringBuilder();
        query.append("is_associated_task_of('");
        query.append(cridParts[0]);
        query.append('/');
        query.append("problem");
        query.append('/');
        query.append("problem").append(cridParts[1]);
        query.append('/');
        query.append("1");
        query.append("')");

        return query.toString();
    }
}
