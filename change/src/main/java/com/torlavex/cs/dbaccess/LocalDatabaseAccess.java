/*
 * Gives one named database the operations of the DatabaseAccess interface. Each operation runs
 * either through the SQL repository, when search or reporting is enabled for that database, or
 * else through ChangeApi calls. Before most calls, a caller who signed in to another database gets
 * a token or UserInfo for this database through getLocalDatabaseToken and getLocalDatabaseUser.
 * The PTError given to the constructor is also handed to the shared ChangeApi. After failed
 * ChangeApi calls, the code reads that PTError to build exception messages, and throwOnQueryError
 * uses it to pick the exception type. The class also pushes snapshots, submits tasks and forwards
 * OR events for the same database.
 */
package com.torlavex.cs.dbaccess;

import com.torlavex.cm.jrfc.objreg.JEvent;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.api.Attribute;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.internal.api.TypeConverter;
import com.torlavex.cs.internal.services.types.QueryResultBean;
import com.torlavex.cs.internal.services.types.QueryResultItemBean;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.or.OrEvent;
import com.torlavex.cs.or.OrException;
import com.torlavex.cs.repo.SqlRepository;
import com.torlavex.cs.report.MaxQueryException;
import com.torlavex.cs.report.QueryException;
import com.torlavex.cs.report.QueryExpander;
import com.torlavex.cs.report.QuerySyntaxException;
import com.torlavex.cs.report.ReportUtils;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ObjectNotReadableException;
import com.torlavex.cs.scripting.TaskNotReadableException;
import com.torlavex.cs.scripting.TaskNotWritableException;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.task.ClusterTask;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CmBuildUtils;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StopWatch;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Each instance is bound to the one database name given at construction, and every repository and
 * ChangeApi call made here passes that name.
 */
public class LocalDatabaseAccess implements DatabaseAccess
{
    private static final Logger log = Logger.getLogger(LocalDatabaseAccess.class);

    /**
     * Compared with UserInfo.getDatabase() to decide whether a caller's own token can be used as
     * it is or a token for this database must be obtained.
     */
    private String localDatabase;
    /**
     * Shared error state; it is read after ChangeApi calls for messages and error kinds, and
     * cleared in bulkRelationQueries so one failed query does not affect the next.
     */
    private PTError ptError;

    /**
     * Built once over ptError; submitTask and validateRouterToken build their own ChangeApi with a
     * fresh PTError instead of using this one.
     */
    private ChangeApi changeApi;

    public LocalDatabaseAccess(String database, PTError errors)
    {
        this.localDatabase = database;
        this.ptError = errors;
        // Passing the same PTError instance links the ChangeApi's error reporting to the checks
        // this class makes on ptError.
        this.changeApi = new ChangeApi(ptError);
    }

    public String getDatabase()
    {
        return localDatabase;
    }

    public List<Map<String, Object>> getBaselinesForRelease(UserInfo userInfo, String releaseId)
    {
        // CmBuildUtils is given a user for this database, which may be a different UserInfo
        // instance from the one passed in.
        userInfo = getLocalDatabaseUser(userInfo);
        return new CmBuildUtils(userInfo).getBaselinesForRelease(releaseId);
    }

    public List<String> getPrepPurposes(UserInfo userInfo, String baselineId)
    {
        userInfo = getLocalDatabaseUser(userInfo);
        return new CmBuildUtils(userInfo).getPrepPurposes(baselineId);
    }

    /**
     * A CcmApiException is swallowed and an empty list is returned, so an empty result covers both
     * a query with no matches and a query that failed.
     */
    public List<String> queryForCvids(String token, String queryString)
    {
        JApiCSQuery queryResult;
        try
        {
            queryResult = changeApi.ccmCVQuery(token, queryString);
        }
        catch (CcmApiException e)
        {
            return Collections.emptyList();
        }

        // Each CV's numeric cvid becomes its decimal string, in the order the query returned them.
        CV[] cvs = queryResult.ret_cvs.getValue();
        int size = cvs.length;
        List<String> cvids = new ArrayList<String>(size);
        for (int i = 0; i < size; i++)
            cvids.add(String.valueOf(cvs[i].getCvid()));
        return cvids;
    }

    /**
     * With search enabled, token and queryString are not used: the repository lists either all CRs
     * or tasks, or only those modified since lastSyncTime (milliseconds, wrapped in a Date). For
     * example, objectIsChangeRequest true and includeAllObjects false calls findCrsModifiedSince.
     * Without search it falls back to the ChangeApi query.
     */
    public List<String> searchForCvids(String token, String queryString,
        boolean objectIsChangeRequest, boolean includeAllObjects, long lastSyncTime)
        throws SQLException
    {
        SqlRepository repo = ServiceLocator.repository();
        if (repo.isSearchEnabledForDatabase(localDatabase))
        {
            List<Integer> cvids;
            if (objectIsChangeRequest)
            {
                cvids = includeAllObjects ?
                    repo.findAllCrs(localDatabase) :
                    repo.findCrsModifiedSince(localDatabase, new Date(lastSyncTime));
            }
            else
            {
                cvids = includeAllObjects ?
                    repo.findAllTasks(localDatabase) :
                    repo.findTasksModifiedSince(localDatabase, new Date(lastSyncTime));
            }

            // Integer cvids are turned into strings so both branches return the same List<String>
            // shape.
            int size = cvids.size();
            List<String> strCvids = new ArrayList<String>(size);
            Integer cvid;
            for (Iterator<Integer> i = cvids.iterator(); i.hasNext();)
            {
                cvid = i.next();
                strCvids.add(cvid.toString());
            }
            return strCvids;
        }
        else
        {
            return queryForCvids(token, queryString);
        }
    }

    public boolean bulkCrLookUp(String cvidQuery, FormData formData)
        throws SQLException
    {
        SqlRepository repo = ServiceLocator.repository();
        if (repo.isSearchEnabledForDatabase(localDatabase))
        {
            // COMPVER_ARR holds the requested cvids joined by '|'. It is taken out of formData
            // before the attribute name list is read for the repository call.
            FormAttribute attr = formData.removeAttribute("COMPVER_ARR");
            CrProcess process = ServiceLocator.processService().getProcess();
            // The pipe is escaped because split takes a regular expression; for example "12|15|20"
            // yields three cvids, and 3 is passed as the row count.
            List cvidList = Arrays.asList(attr.getValue().split("\\|"));
            FormData fd = repo.loadAttributes(localDatabase,
                cvidList, formData.getAttributeNameList(), cvidList.size(), process);
            // When nothing loads, false is returned and formData keeps its other attributes but
            // has already lost COMPVER_ARR.
            if (fd.size() == 0)
                return false;
            // reuse() runs before the loaded items are added, so the caller's formData object ends
            // up holding the repository results; cvidQuery is only used on the ChangeApi path.
            formData.reuse();
            formData.addAllItems(fd);
        }
        else
        {
            return changeApi.ccmObjectShowBulk(cvidQuery, formData);
        }
        return true;
    }

    public boolean bulkTaskLookUp(String cvidQuery, FormData formData)
        throws SQLException
    {
        SqlRepository repo = ServiceLocator.repository();
        if (repo.isSearchEnabledForDatabase(localDatabase))
        {
            FormAttribute attr = formData.removeAttribute("COMPVER_ARR");
            // Unlike bulkCrLookUp, no CR process is fetched; the repository is given null for task
            // lookups.
            CrProcess process = null;
            List cvidList = Arrays.asList(attr.getValue().split("\\|"));
            FormData fd = repo.loadAttributes(localDatabase,
                cvidList, formData.getAttributeNameList(), cvidList.size(), process);
            if (fd.size() == 0)
                return false;
            formData.reuse();
            formData.addAllItems(fd);
        }
        else
        {
            return changeApi.ccmObjectShowBulk(cvidQuery, formData);
        }
        return true;
    }

    /**
     * Steps run in order: existence check with the local token, then accentApi.showTask fills
     * formData, then the security checks on the filled data. A missing task throws IdException
     * with the ptError message, and an unreadable task throws IdException with the same "not
     * found" resource text. The method returns true or throws.
     */
    public boolean showTask(UserInfo userInfo, FormData formData,
        boolean checkSecurity, boolean checkWritable, boolean throwOnNotWritable)
        throws IdException, TaskNotReadableException, TaskNotWritableException
    {
        UserInfo localUser = getLocalDatabaseUser(userInfo);
        // formData must already carry a task_number attribute; its value is the id checked and
        // reported.
        String cvid = formData.getAttribute("task_number").getValue();

        boolean success = changeApi.ccmTaskExists(localUser.getToken(), cvid);
        if (!success)
        {
            throw new IdException(ptError.getMessage());
        }

        ServiceLocator.accentApi().showTask(localUser, formData);
        // Security is evaluated for the caller's original UserInfo, not the local user used to
        // load the data.
        GroupSecurity security = new GroupSecurity(userInfo, 1);
        if (checkSecurity && !security.isObjectReadable(formData))
        {
            throw new IdException(PTUtility.getSystemData()
                .getResourceString("taskXNotFound", cvid));
        }

        if (checkWritable && !security.isObjectWritable(formData))
        {
            if (throwOnNotWritable)
                throw new TaskNotWritableException(PTUtility.getSystemData()
                    .getResourceString("taskNotWritable"));

            // When not writable and not told to throw, every attribute in formData is marked
            // read-only and the task is still returned as shown.
            Enumeration ee = formData.enumKeys();
            FormAttribute attr;
            while (ee.hasMoreElements())
            {
                attr = formData.getAttribute((String) ee.nextElement());
                attr.setReadOnly();
            }
        }
        
        return true;
    }

    public void showObject(UserInfo userInfo, FormData formData)
        throws IdException
    {
        try
        {
            // Delegates with checkSecurity false, so the ObjectNotReadableException handler below
            // is never reached through this path.
            showObject(userInfo, formData, false);
        }
        catch (ObjectNotReadableException e)
        {
            // checkSecurity always false so this exception won't result
        }
    }

    public void showObject(UserInfo userInfo, FormData formData, boolean checkSecurity)
        throws IdException, ObjectNotReadableException
    {
        UserInfo localUser = getLocalDatabaseUser(userInfo);
        // formData must carry a cvid attribute; it is read before any change to formData.
        String cvid = formData.getAttribute("cvid").getValue();

        // An __ATTACHMENT__ attribute, if present, switches the existence check to the
        // "attachment" kind.
        FormAttribute attr = formData.getAttribute("__ATTACHMENT__");
        boolean success;
        if (attr == null)
        {
            success = changeApi.ccmObjectExists(localUser.getToken(), cvid);
        }
        else
        {
            success = changeApi.ccmObjectExists(localUser.getToken(),
                cvid, "attachment");
            // The marker is removed after the check so it is not left in formData when
            // accentApi.showObject fills it.
            formData.removeAttribute("__ATTACHMENT__");
        }
        if (!success)
        {
            throw new IdException(ptError.getMessage());
        }

        ServiceLocator.accentApi().showObject(localUser, formData);
        // The security check runs only after the data is loaded, because isObjectReadable inspects
        // formData; failure is reported as IdException with "objectXNotFound".
        if (checkSecurity && !new GroupSecurity(userInfo, 2).isObjectReadable(formData))
        {
            throw new IdException(PTUtility.getSystemData()
                .getResourceString("objectXNotFound", cvid));
        }
    }

    public String getObjectSource(UserInfo userInfo, String cvid)
    {
        userInfo = getLocalDatabaseUser(userInfo);
        // The source is fetched as the user for this database, not the caller's original database.
        return ServiceLocator.accentApi().getObjectSource(userInfo, cvid);
    }

    public boolean lookupRelationshipInfo(UserInfo userInfo, String cvid, FormData formData,
        String filterOn, int srcType, int relType)
    {
        // RelationshipApi gets the caller's UserInfo unchanged, and only the task-to-task and
        // task-to-object case also receives this database's name.
        RelationshipApi relationshipApi = new RelationshipApi(userInfo, ptError);
        switch (srcType)
        {
            case PTUtility.id_PROBLEM_PROBLEM:
            case PTUtility.id_PROBLEM_TASK:
            case PTUtility.id_PROBLEM_OBJECT:
                return relationshipApi.lookupProblemToXRelationship(
                    formData, filterOn, srcType, cvid, relType);
            case PTUtility.id_TASK_PROBLEM:
                return relationshipApi.lookupTaskToProblemRelationship(
                    formData, filterOn, srcType, cvid, relType);
            case PTUtility.id_TASK_TASK:
            case PTUtility.id_TASK_OBJECT:
                return relationshipApi.lookupTaskToTaskOrObjectRelationship(
                    formData, filterOn, srcType, cvid, localDatabase, relType);
            case PTUtility.id_OBJECT_PROBLEM:
            case PTUtility.id_OBJECT_TASK:
            case PTUtility.id_OBJECT_OBJECT:
                return relationshipApi.lookupObjectToXRelationship(
                    formData, filterOn, srcType, cvid, relType);
            default:
                // Any srcType not listed returns false without calling RelationshipApi.
                return false;
        }
    }

    public String modifyTask(UserInfo userInfo, FormData modifyInfo)
    {
        // The task change is sent with a token valid on this database; the string ChangeApi
        // returns is passed back unchanged.
        String userToken = getLocalDatabaseToken(userInfo);
        return changeApi.ccmModifyTask(userToken, modifyInfo);
    }
    
    public String transitionTask(UserInfo userInfo, FormData transInfo)
    {
    	// Same token conversion as modifyTask, with the transition request sent to
    	// ccmTransitionTask.
    	String userToken = getLocalDatabaseToken(userInfo);
    	return changeApi.ccmTransitionTask(userToken, transInfo);
    }

    // Special method for finding CRs/problems
    public QueryResultBean queryForChangeRequests(LongRequest request, String queryString,
        List<String> queryFields, String maxRows)
        throws QueryException
    {
        // With reporting enabled, the query runs with an empty format string only to collect
        // cvids, and one repository call then loads all requested fields. Otherwise a format
        // string built from queryFields makes the query return the field values directly.
        // throwOnQueryError is only called on the second path.
        SqlRepository repo = ServiceLocator.repository();
        if (repo.isReportingEnabledForDatabase(localDatabase))
        {
            JApiCSQuery queryApi = changeApi.ccmCRCVQuery(request,
                localDatabase, queryString, "", maxRows);
            List<String> cvidList = PTUtility.convertCVArrayToStringList(queryApi.ret_cvs.getValue());

            // The CR process is passed so the repository can load CR attributes; the task variants
            // pass null here.
            CrProcess process = ServiceLocator.processService().getProcess();
            try
            {
                FormData formData = repo.loadAttributes(localDatabase,
                    cvidList, queryFields, cvidList.size(), process);
                return ReportUtils.convertFormDataToQueryResultBean(
                    queryFields, formData, localDatabase, PTUtility.id_PROBLEM);
            }
            catch (SQLException ex)
            {
                // SQLException is wrapped so callers only handle QueryException on this path.
                throw new QueryException("JDBC look up of attributes failed.", ex);
            }
        }
        else
        {
            // The format string asks the query to return the values of queryFields, which are then
            // parsed into the result bean.
            String formatString = ReportUtils.createAccentFormatString(queryFields);
            JApiCSQuery queryApi = changeApi.ccmCRCVQuery(request,
                localDatabase, queryString, formatString, maxRows);
            throwOnQueryError(queryApi);
            return ReportUtils.convertValuesToQueryResultBean(queryFields,
                queryApi.ret_str.getValue(), localDatabase, PTUtility.id_PROBLEM);
        }
    }

    /**
     * Both the reporting flag for this database and the jdbc.sql_reporting setting (false when
     * unset) must be on, or a QueryException is thrown before any SQL runs. queryText goes to the
     * repository as is, and the profiling lines at levels 1 and 2 bracket the fetch steps.
     */
    public QueryResultBean sqlQueryForChangeRequests(LongRequest request, String queryText,
            List<String> queryFields)
        throws QueryException, SQLException
    {
        SqlRepository repo = ServiceLocator.repository();
        if (!repo.isReportingEnabledForDatabase(localDatabase))
        {
            throw new QueryException("No JDBC connection available for database: " +
                localDatabase);
        }

        if (!ServiceLocator.appSettings().getBoolean(
            "jdbc.sql_reporting",
            false))
        {
            throw new QueryException("Running SQL queries against " +
                "the database is not enabled.");
        }

        StopWatch w = new StopWatch();
        PTUtility.printProfile("Start JDBC query operation...", 1);
        w.reset();
        PTUtility.printProfile("Fetch CVIDS using JDBC query...", 2);
        List<Integer> cvidList = repo.findCrsWithQuery(localDatabase, queryText);
        // A query with no matches throws SQLException instead of returning an empty result.
        if (cvidList.size() == 0)
            throw new SQLException("Failed to find CRs");

        PTUtility.printProfile("Done fetching CVIDS using JDBC query, found: " +
            cvidList.size() + "...", 2);

        int numItems = cvidList.size();
        // The Integer cvids become strings because loadAttributes is given string ids here, as in
        // the other lookups.
        List<String> cvidStrList = new ArrayList<String>(numItems);
        for (Iterator<Integer> i = cvidList.iterator(); i.hasNext();)
        {
            cvidStrList.add(i.next().toString());
        }

        CrProcess process = ServiceLocator.processService().getProcess();

        PTUtility.printProfile("Fetching attributes using JDBC look up...", 2);
        FormData formData = repo.loadAttributes(localDatabase,
            cvidStrList, queryFields, cvidList.size(), process);
        // An empty attribute load is also treated as failure with a SQLException.
        if (formData.size() == 0)
            throw new SQLException("Failed to load the attributes");
        PTUtility.printProfile("Done fetching attributes using JDBC look up...", 2);

        // convert the data to the query results bean
        PTUtility.printProfile("Finished JDBC query operation: " + w.read(), 1);
        return ReportUtils.convertFormDataToQueryResultsBean(formData, queryFields, localDatabase);
    }

    /**
     * The cvids are already known, so no query runs: the repository path loads attributes
     * directly, and the other path asks ccmCRCVInfo for the formatted values of those CVs.
     */
    public QueryResultBean cvidLookUpForChangeRequests(LongRequest request,
        CV[] cvidList, List<String> queryFields)
        throws QueryException
    {
        SqlRepository repo = ServiceLocator.repository();
        if (repo.isReportingEnabledForDatabase(localDatabase))
        {
            List<String> cvidStrList = PTUtility.convertCVArrayToStringList(cvidList);
            CrProcess process = ServiceLocator.processService().getProcess();
            try
            {
                FormData formData = repo.loadAttributes(localDatabase,
                    cvidStrList, queryFields, cvidStrList.size(), process);
                return ReportUtils.convertFormDataToQueryResultBean(
                    queryFields, formData, localDatabase, PTUtility.id_PROBLEM);
            }
            catch (SQLException ex)
            {
                throw new QueryException("JDBC look up of attributes failed.", ex);
            }
        }
        else
        {
            // The request owner's identity is turned into a token for this database before the
            // ChangeApi lookup.
            UserInfo userInfo = request.getOwner();
            String serverToken = getLocalDatabaseToken(userInfo);
            String formatString = ReportUtils.createAccentFormatString(queryFields);

            Acc_StringArray queryApi = changeApi.ccmCRCVInfo(serverToken,
                localDatabase, request, cvidList, formatString);
            throwOnCvidLookUpError(queryApi);
            return ReportUtils.convertValuesToQueryResultBean(queryFields,
                queryApi.getValue(), localDatabase, PTUtility.id_PROBLEM);
        }
    }

    /**
     * Same two-path scheme as queryForChangeRequests, but tasks need no CR process, so null is
     * passed to loadAttributes.
     */
    public QueryResultBean queryForTasks(LongRequest request, String queryString,
        List<String> queryFields, String maxRows)
        throws QueryException
    {
        SqlRepository repo = ServiceLocator.repository();
        if (repo.isReportingEnabledForDatabase(localDatabase))
        {
            JApiCSQuery queryApi = changeApi.ccmTaskCVQuery(request,
                localDatabase, queryString, "", maxRows);
            List<String> cvidList = PTUtility.convertCVArrayToStringList(queryApi.ret_cvs.getValue());
            try
            {
                // cvidList.size() is passed as the row count so every returned cvid is loaded.
                FormData formData = repo.loadAttributes(localDatabase,
                    cvidList, queryFields, cvidList.size(), null);
                return ReportUtils.convertFormDataToQueryResultBean(
                    queryFields, formData, localDatabase, PTUtility.id_TASK);
            }
            catch (SQLException ex)
            {
                throw new QueryException("JDBC look up of attributes failed.", ex);
            }
        }
        else
        {
            String formatString = ReportUtils.createAccentFormatString(queryFields);
            JApiCSQuery queryApi = changeApi.ccmTaskCVQuery(request,
                localDatabase, queryString, formatString, maxRows);
            throwOnQueryError(queryApi);

            return ReportUtils.convertValuesToQueryResultBean(queryFields,
                queryApi.ret_str.getValue(), localDatabase, PTUtility.id_TASK);
        }
    }

    /**
     * Task counterpart of cvidLookUpForChangeRequests, using a null process on the repository path
     * and ccmTaskCVInfo otherwise.
     */
    public QueryResultBean cvidLookUpForTasks(LongRequest request,
        CV[] cvidList, List<String> queryFields)
        throws QueryException
    {
        SqlRepository repo = ServiceLocator.repository();
        if (repo.isReportingEnabledForDatabase(localDatabase))
        {
            List<String> cvidStrList = PTUtility.convertCVArrayToStringList(cvidList);
            try
            {
                FormData formData = repo.loadAttributes(localDatabase,
                    cvidStrList, queryFields, cvidStrList.size(), null);
                return ReportUtils.convertFormDataToQueryResultBean(
                    queryFields, formData, localDatabase, PTUtility.id_TASK);
            }
            catch (SQLException ex)
            {
                throw new QueryException("JDBC look up of attributes failed.", ex);
            }
        }
        else
        {
            UserInfo userInfo = request.getOwner();
            String serverToken = getLocalDatabaseToken(userInfo);
            String formatString = ReportUtils.createAccentFormatString(queryFields);

            Acc_StringArray queryApi = changeApi.ccmTaskCVInfo(serverToken,
                localDatabase, request, cvidList, formatString);
            throwOnCvidLookUpError(queryApi);
            return ReportUtils.convertValuesToQueryResultBean(queryFields,
                queryApi.getValue(), localDatabase, PTUtility.id_TASK);
        }
    }

    /**
     * For each source cvid, a relation query is built or expanded, run against the destination
     * type, and its rows are added as one item keyed by that cvid. Cancellation is checked before
     * the loop, at the start of each pass and after each query, so a cancelled request returns the
     * items collected so far. Cvids whose query reports an error are skipped.
     */
    private QueryResultBean bulkRelationQueries(LongRequest request, String queryName,
        String queryText, List<String> queryFields, List<String> cvidList,
        int srcType, int destType)
    {
        List<QueryResultItemBean> resultItemBeans = new ArrayList<QueryResultItemBean>();

        if (request.isCanceled())
            return new QueryResultBean(resultItemBeans, localDatabase);

        UserInfo userInfo = request.getOwner();
        String serverToken = getLocalDatabaseToken(userInfo);
        String formatString = ReportUtils.createAccentFormatString(queryFields);
        // The DCM delimiter is fetched once for the whole loop, using the local server token.
        String dcmDelim = DbUtils.GetDCMDelimiter(serverToken);
        for (Iterator<String> i = cvidList.iterator(); i.hasNext();)
        {
            if (request.isCanceled())
                break;

            String cvid = i.next();
            JApiCSQuery queryApi;
            String queryString = "";

            // parse the DCM header out from the cvid
            String[] cvidElems = cvid.split(dcmDelim);
            // A cvid without a DCM prefix gets "probtrac" as its prefix, so cvidElems always has
            // the prefix and id at indexes 0 and 1.
            if(cvidElems.length == 1)
            {
                cvidElems = new String[] { "probtrac", cvid };
            }

            switch (srcType)
            {
                case PTUtility.id_PROBLEM:
                    if (queryText == null)
                    {
                        queryString = createRelationQueryString(queryName,
                            cvidElems[0], "problem", cvidElems[1]);
                    }
                    else
                    {
                        // With a query template, the source id, prefix and the owner's token are
                        // substituted into it instead of building a relation query from queryName.
                        queryString = expandQueryString(request.getOwner().getToken(),
                            queryText, cvidElems[0], "problem_number", cvidElems[1]);
                    }
                    break;
                case PTUtility.id_TASK:
                    if (queryText == null)
                    {
                        queryString = createRelationQueryString(queryName,
                            cvidElems[0], "task", cvidElems[1]);
                    }
                    else
                    {
                        queryString = expandQueryString(request.getOwner().getToken(),
                            queryText, cvidElems[0], "task_number", cvidElems[1]);
                    }
                    break;
                // For object sources queryString stays empty, so the destination switch always
                // takes the related-query call keyed on Integer.parseInt of the whole cvid.
                case PTUtility.id_OBJECT:
                    break;
                default:
                    throw new IllegalArgumentException("Invalid sourceType used in " +
                        "LocalDatabaseAccess.bulkRelationQueries(). " +
                        "Source type must be one of problem (17), task (18) or object (19).");
            }

            switch (destType)
            {
                case PTUtility.id_PROBLEM:
                    // An empty queryString means no relation text was built, so the ChangeApi
                    // related-CR query is used with queryName instead.
                    if (queryString.length() == 0)
                        queryApi = changeApi.ccmRelatedCRCVQuery(request,
                            localDatabase, Integer.parseInt(cvid), queryName, formatString);
                    else
                        queryApi = changeApi.ccmCRCVQuery(request,
                            localDatabase, queryString, formatString, "-1");
                    break;
                case PTUtility.id_TASK:
                    if (queryString.length() == 0)
                        queryApi = changeApi.ccmRelatedTaskCVQuery(request,
                            localDatabase, Integer.parseInt(cvid), queryName, formatString);
                    else
                        queryApi = changeApi.ccmTaskCVQuery(request,
                            localDatabase, queryString, formatString, "-1");
                    break;
                case PTUtility.id_OBJECT:
                    if (queryString.length() == 0)
                        queryApi = changeApi.ccmRelatedObjectCVQuery(request,
                            localDatabase, Integer.parseInt(cvid), queryName, formatString);
                    else
                        queryApi = changeApi.ccmObjectCVQuery(request,
                            localDatabase, queryString, formatString, "-1");
                    break;
                default:
                    throw new IllegalArgumentException("Invalid destinationType used in " +
                        "LocalDatabaseAccess.bulkRelationQueries(). " +
                        "Destination type must be one of problem (17), task (18) or object (19).");
            }

            try
            {
                // Failed queries are skipped, not fatal: ptError is cleared so the fatal-error
                // check in throwOnQueryError does not fail every later cvid.
                throwOnQueryError(queryApi);
            }
            catch (QueryException ex)
            {
                // ignore error but clear the message
                ptError.ClearError();
                continue;
            }
            // Checked again after the query so a cancel that arrives during it skips converting
            // and adding its rows.
            if (request.isCanceled())
                break;

            QueryResultBean bean = ReportUtils.convertValuesToQueryResultBean(
                queryFields, queryApi.ret_str.getValue(), localDatabase, destType);
            // The item is keyed by the original cvid string, including any DCM prefix, and holds
            // the rows of the related query.
            QueryResultItemBean item = new QueryResultItemBean(cvid, bean.getQueryResultItemBeans());
            resultItemBeans.add(item);
        }

        return new QueryResultBean(resultItemBeans, localDatabase);
    }

    public QueryResultBean bulkRelationQueryForChangeRequests(LongRequest request,
        String queryName, String queryText,
        List<String> queryFields, List<String> cvidList, int srcType)
    {
        // Fixes the destination type to problems; the source type still comes from the caller.
        return bulkRelationQueries(request, queryName, queryText,
            queryFields, cvidList, srcType, PTUtility.id_PROBLEM);
    }

    public QueryResultBean bulkRelationQueryForTasks(LongRequest request,
        String queryName, String queryText,
        List<String> queryFields, List<String> cvidList, int srcType)
    {
        // Fixes the destination type to tasks.
        return bulkRelationQueries(request, queryName, queryText,
            queryFields, cvidList, srcType, PTUtility.id_TASK);
    }

    public QueryResultBean bulkRelationQueryForObjects(LongRequest request,
        String queryName, String queryText,
        List<String> queryFields, List<String> cvidList, int srcType)
    {
        // Fixes the destination type to objects.
        return bulkRelationQueries(request, queryName, queryText,
            queryFields, cvidList, srcType, PTUtility.id_OBJECT);
    }

    private String createRelationQueryString(String queryName, String prefix,
        String objectName, String cvid)
    {
        StringBuilder queryText = new StringBuilder();
        // Names that already start with is_ or has_ are used as they are; others are wrapped as
        // is_<name>_of. For example, queryName "parent", prefix "probtrac", objectName "problem"
        // and cvid "42" give is_parent_of('probtrac/problem/problem42/1').
        if (queryName.startsWith("is_") || queryName.startsWith("has_"))
            queryText.append(queryName);
        else
            queryText.append("is_").append(queryName).append("_of");

        queryText.append("('");
        queryText.append(prefix).append("/").
            append(objectName).append("/").
            append(objectName).append(cvid).append("/");
        queryText.append("1");
        queryText.append("')");

        return queryText.toString();
    }

    private String expandQueryString(String userToken, String queryText,
        String prefix, String objectNumberAttrName, String cvid)
    {
        // The template sees three parameters: the object number attribute (problem_number or
        // task_number) set to the id, instance set to the DCM prefix, and token; it is expanded
        // against the current date.
        RequestParameters params = new RequestParameters();
        params.addParameter(objectNumberAttrName, cvid);
        params.addParameter("instance", prefix);
        params.addParameter("token", userToken);
        return new QueryExpander().expand(queryText, new Date(), params.asParamTable());
    }

    public QueryResultBean queryForObjects(LongRequest request, String queryString,
        List<String> queryFields, String maxRows)
        throws QueryException
    {
        // Objects have no repository path here, so the query always returns formatted values
        // through ChangeApi.
        String formatString = ReportUtils.createAccentFormatString(queryFields);
        JApiCSQuery queryApi = changeApi.ccmObjectCVQuery(request,
            localDatabase, queryString, formatString, maxRows);
        throwOnQueryError(queryApi);
        return ReportUtils.convertValuesToQueryResultBean(queryFields,
            queryApi.ret_str.getValue(), localDatabase, PTUtility.id_OBJECT);
    }

    public QueryResultBean cvidLookUpForObjects(LongRequest request,
        CV[] cvidList, List<String> queryFields)
        throws QueryException
    {
        UserInfo userInfo = request.getOwner();
        // Objects are always looked up through ccmObjectCVInfo with a token for this database,
        // whatever the repository settings.
        String serverToken = getLocalDatabaseToken(userInfo);
        String formatString = ReportUtils.createAccentFormatString(queryFields);

        Acc_StringArray queryApi = changeApi.ccmObjectCVInfo(serverToken,
            localDatabase, request, cvidList, formatString);
        throwOnCvidLookUpError(queryApi);
        return ReportUtils.convertValuesToQueryResultBean(queryFields,
            queryApi.getValue(), localDatabase, PTUtility.id_OBJECT);
    }

    // Turns query error information into the matching QueryException
    private void throwOnQueryError(JApiCSQuery queryApi)
        throws QueryException
    {
        // A fatal error already recorded in ptError is checked before the query's own results are
        // read and produces only the generic "queryUnsuccessful" message.
        if (ptError.isFatalError())
            throw new QueryException(PTUtility.getSystemData()
                .getResourceString("queryUnsuccessful"));

        // ptError is updated from the query result here, which is why the max-query and syntax
        // checks must come after this call.
        queryApi.interrogateErrorResults(ptError, true);

        // When both are set, the max-query error takes precedence over the syntax error.
        if (ptError.isMaxQueryError())
            throw new MaxQueryException(ptError.getMessage());
        if (ptError.isSyntaxError())
            throw new QuerySyntaxException(ptError.getMessage());
    }

    private void throwOnCvidLookUpError(Acc_StringArray queryApi)
        throws QueryException
    {
        // Same fatal-error check as throwOnQueryError, done before the returned array is
        // inspected.
        if (ptError.isFatalError())
            throw new QueryException(PTUtility.getSystemData()
                .getResourceString("queryUnsuccessful"));

        // An empty string form of the returned array counts as a failed lookup and is reported
        // with the "java0009" resource text.
        String errorMsg = queryApi.toString();
        if (errorMsg.length() == 0)
        {
            errorMsg = PTUtility.getSystemData()
                .getResourceString("java0009");
            throw new QueryException(errorMsg);
        }
    }

    // login/token helpers for the local database

    private String getLocalDatabaseToken(UserInfo info)
    {
        // A caller already on this database keeps their token. Otherwise the role is
        // "_InternalUser", or the caller's own role on a standalone server, and a token is
        // requested through CcmApi.GetUserInfo. If that throws CcmApiException,
        // LoginUtils.authorizeOnLocalDatabase is tried, and any failure there becomes an unchecked
        // ChangeRuntimeException.
        if (this.localDatabase.equals(info.getDatabase()))
        {
            return info.getToken();
        }
        String role = "_InternalUser";
        if (ServiceLocator.getServerTypeService().isStandAloneServer())
        {
            role = info.getRole();
        }
        try
        {
            return (new CcmApi().GetUserInfo(info.getUser(), this.localDatabase, null, role)).getToken();
        }
        catch (CcmApiException e)
        {
            try
            {
                return LoginUtils.authorizeOnLocalDatabase(
                    info.getUser(), this.localDatabase, null, role);
            }
            catch (Exception e2)
            {
                throw new ChangeRuntimeException(e2.getMessage(), e2);
            }
        }
    }

    private UserInfo getLocalDatabaseUser(UserInfo info)
    {
        // For a caller already on this database, the same UserInfo instance is returned; otherwise
        // a token is obtained first and the active user for it is looked up.
        if (this.localDatabase.equals(info.getDatabase()))
        {
            return info;
        }

        String token = getLocalDatabaseToken(info);
        try
        {
            return new CcmApi().GetActiveUserInfo(token);
        }
        catch (CcmApiException e)
        {
            // Wrapped unchecked so the public methods that call this need not declare
            // CcmApiException.
            throw new ChangeRuntimeException(e);
        }
    }

    // snapshot, task and event methods

    public void pushSnapshot(Snapshot snapshot)
    {
        // Each call activates the database admin for this database and saves the snapshot as that
        // admin, not as any caller.
        CcmApi api = new CcmApi();
        String authToken = api.activateDatabaseAdmin(localDatabase);
        UserInfo userInfo = ApiUtils.activateUser(authToken);
        ServiceLocator.accentApi().saveSnapshots(userInfo,
            Collections.singletonList(snapshot));
    }

    public void pushAllSnapshots(List<Snapshot> snapshots)
    {
        CcmApi api = new CcmApi();
        // The admin is activated once, and the whole list is saved in one saveSnapshots call.
        String authToken = api.activateDatabaseAdmin(localDatabase);
        UserInfo userInfo = ApiUtils.activateUser(authToken);
        ServiceLocator.accentApi().saveSnapshots(userInfo, snapshots);
    }

    public ClusterTask submitTask(UserInfo userInfo, Collection<Attribute> attrs)
        throws CreateException
    {
        // A fresh PTError and ChangeApi keep this submission's errors apart from the shared
        // ptError.
        PTError errors = new PTError();
        ChangeApi api = new ChangeApi(errors);

        FormData taskData = TypeConverter.convertTaskAttributesToFormData(attrs);
        ClusterTask task = api.ccmSubmitTask(getLocalDatabaseToken(userInfo), taskData);
        // A null task means the submit failed, and the message recorded in the local PTError
        // becomes the CreateException text.
        if (task == null)
            throw new CreateException(errors.getMessage());

        // Even when a task came back, a general error recorded in the local PTError can still make
        // this throw.
        CommonApi.throwOnGeneralError(errors);
        return task;
    }
    
    public void dispatchOrEvents(Collection<? extends OrEvent> events)
        throws OrException
    {
        String engineName;
        try
        {
            // When no engine path can be found, the database is treated as offline: the events are
            // dropped and only a debug message is logged.
            engineName = ServiceLocator.enginePaths().getEnginePath(localDatabase);
        }
        catch (ChangeRuntimeException e)
        {
            log.debug("Skipping OR events for offline database '" + localDatabase + "'.");
            return;
        }

        try
        {
            // Any failure while getting the registrar or reporting the events is wrapped in
            // OrException.
            ServiceLocator.objectRegistrars()
                .getObjectRegistrar(localDatabase)
                .reportEvents(engineName, "", asRfcEvents(events));
        }
        catch (Exception e)
        {
            throw new OrException(e);
        }
    }

    private JEvent[] asRfcEvents(Collection<? extends OrEvent> events)
    {
        // Events whose conversion throws a RuntimeException are left out, so the array can be
        // shorter than the input; the others keep their order.
        List<JEvent> eventList = Generic.arrayList();
        for (Iterator<? extends OrEvent> i = events.iterator(); i.hasNext();)
        {
            try
            {
                eventList.add(i.next().toRfcEvent(localDatabase));
            }
            catch (RuntimeException e)
            {
                // skip events that cannot be converted
            }
        }
        return eventList.toArray(new JEvent[eventList.size()]);
    }

    public String toString()
    {
        // For example, a database named "dbA" prints as "dbA (local)".
        return localDatabase + " (local)";
    }
    
    /**
	 * A utility method to validate whether a token is authorized for a given
	 * router/webservice for the given local user
	 * 
	 * @param userInfo the user which token needs to be validated for
	 * @param webServiceName the router/webservice name which token needs to be
	 *            validated for
	 * @param token the token that needs to be authorized for performing service
	 *            requests
	 */
	public boolean validateRouterToken(UserInfo userInfo, String webServiceName, String token)
	{
		try
		{
			// Uses a fresh PTError, and checks the caller's own token without converting it for
			// this database; CcmApiException becomes an unchecked ChangeRuntimeException.
			ChangeApi changeApi = new ChangeApi(new PTError());
			return changeApi.validateToken(userInfo.getToken(), webServiceName, token);
		}
		catch (CcmApiException pce)
		{
			throw new ChangeRuntimeException(pce.getMessage(), pce);
		}
	}
    public long getLegacyNextSyncEventId(String database, String centralServerUrl)
    {
        // The lookup uses the database argument passed in, not this instance's database name.
        return ServiceLocator.syncEventConsumers()
            .getLegacyNextId(database, centralServerUrl);
    }
}
