package com.torlavex.cs.dbaccess;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormData;
import com.torlavex.cs.ServerTooOldException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.api.Attribute;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.internal.api.TypeConverter;
import com.torlavex.cs.internal.services.RemoteServerException;
import com.torlavex.cs.internal.services.RemoteServerService;
import com.torlavex.cs.internal.services.types.FileDownloadInfo;
import com.torlavex.cs.internal.services.types.QueryResultBean;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.or.OrEvent;
import com.torlavex.cs.or.OrException;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.report.MaxQueryException;
import com.torlavex.cs.report.QueryException;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ObjectNotReadableException;
import com.torlavex.cs.scripting.TaskNotReadableException;
import com.torlavex.cs.scripting.TaskNotWritableException;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.task.ClusterTask;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Database access that forwards its calls to the remote server of a remote
 * database.
 */
public class RemoteDatabaseAccess implements DatabaseAccess {
    private static final Logger log = Logger.getLogger(RemoteDatabaseAccess.class);

    private PTError ptError;

    private String remoteDatabase;

    private String url;

    /**
     * Throws ChangeRuntimeException when no remote server URL is known for the database name, so
     * no instance exists without a URL.
     */
    public RemoteDatabaseAccess(String remoteDatabase, PTError ptError) {
        this.remoteDatabase = remoteDatabase;
        this.ptError = ptError;
        this.url = ServiceLocator.databaseInfoProvider().getRemoteServerUrlFromDatabaseName(remoteDatabase);

        if (url == null) {
            throw new ChangeRuntimeException("No URL for database '" + remoteDatabase + "'.");
        }
    }

    @Override
    public String getDatabase() {
        return remoteDatabase;
    }

    @Override
    public List<Map<String, Object>> getBaselinesForRelease(UserInfo user, String releaseName) {
        ensureRemoteIsAtLeast52();
        return remoteServer().getBaselinesForRelease(remoteToken(user), releaseName);
    }

    @Override
    public List<String> getPrepPurposes(UserInfo user, String releaseName) {
        ensureRemoteIsAtLeast52();
        return remoteServer().getPrepPurposes(remoteToken(user), releaseName);
    }

    /**
     * Rejects servers whose release level is below 200 with a ServerTooOldException naming the
     * server. It runs before any token is fetched or remote call is made.
     */
    private void ensureRemoteIsAtLeast52() {
        RemoteServer remoteServer = ServiceLocator.remoteServers().getRemoteServer(url);
        if (remoteServer.getReleaseLevel() < 200) {
            String errorMsg = PTUtility.getSystemData().getResourceString("remoteServerXLessThan52",
                    remoteServer.getName());
            throw new ServerTooOldException(errorMsg);
        }
    }

    /**
     * A connection is requested from the factory on every call. No service instance is kept in a
     * field.
     */
    private RemoteServerService remoteServer() {
        return ServiceLocator.remoteServerFactory().connectTo(url);
    }

    /**
     * The token is per user and per database, so every call carries the calling user's rights on
     * remoteDatabase.
     */
    private String remoteToken(UserInfo user) {
        return ServiceLocator.taskTokens().getTaskToken(user, remoteDatabase);
    }

    /**
     * Searches a the change objects in a remote database
     * 
     * @param token
     *            The token of the user to run the query as
     * @param queryString
     *            The search query
     * @return List of found cvids.
     */
    @Override
    public List<String> queryForCvids(String token, String queryString) {
        // Failures are reported through ptError and return the same empty list as "no hits".
        // Callers must check ptError to tell the two apart.
        if (null == url) {
            return Collections.emptyList();
        }
        try {
            return remoteServer().queryForCvids(token, queryString);
        } catch (RemoteServerException rse) {
            ptError.setGeneralError(rse.getMessage());
            return Collections.emptyList();
        } catch (ChangeRuntimeException cre) {
            ptError.setGeneralError(cre.getMessage());
            return Collections.emptyList();
        }
    }
    
    @Override
    public List<String> searchForCvids(String token, String queryString,
            boolean objectIsChangeRequest, boolean includeAllObjects, long lastSyncTime) throws SQLException{
        
        if (null == url) {
            return Collections.emptyList();
        }
        try {
            RemoteServer remoteServer = ServiceLocator.remoteServers().getRemoteServer(url);
            // Servers below release level 250 take the older query call. token and queryString
            // are passed in its two positions, and objectIsChangeRequest, includeAllObjects and
            // lastSyncTime are not sent.
            if (remoteServer.getReleaseLevel() < 250) {
                return remoteServer().queryForCvids(token, queryString);
            }
            return remoteServer().searchForCvids(token, queryString, 
                    objectIsChangeRequest, includeAllObjects, lastSyncTime);
        } catch (RemoteServerException rse) {
            ptError.setGeneralError(rse.getMessage());
            return Collections.emptyList();
        } catch (ChangeRuntimeException cre) {
            ptError.setGeneralError(cre.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Performs a personal query look up on a list of change requests
     * 
     * @param sqlQuery
     *            The explicit query
     * @return False if it failed, true otherwise
     */
    @Override
    public boolean bulkCrLookUp(String sqlQuery, FormData orData) {
        if (null == url) {
            return false;
        }
        CrProcess process = ServiceLocator.processService().getProcess();
        Map<String, Attribute> attrMap = TypeConverter.convertCrFormDataToAttributes(orData,
                orData.getAttributeNameList(), process, true);
        // The attribute array follows the iteration order of the map's key set. An empty attribute
        // name list gives a zero-length array.
        Set<String> set = attrMap.keySet();
        Attribute[] attributes = new Attribute[set.size()];
        int i = 0;
        for (Iterator<String> it=set.iterator(); it.hasNext();) {
            String key = it.next();
            attributes[i] = attrMap.get(key);
            i++;
        }
        try {
            // orData is both the input describing the wanted attributes and the target the remote
            // results are written into.
            TypeConverter.convertChangeRequestsToFormData(remoteServer().bulkCrLookUp(sqlQuery, attributes), orData);
            return true;
        } catch (RemoteServerException rse) {
            ptError.setGeneralError(rse.getMessage());
            return false;
        } catch (ChangeRuntimeException cre) {
            ptError.setGeneralError(cre.getMessage());
            return false;
        }
    }

    /**
     * Performs a personal query look up on a list of tasks
     * 
     * @param additionalWhere
     *            The explicit query
     * @return False if it failed, true otherwise
     */
    @Override
    public boolean bulkTaskLookUp(String additionalWhere, FormData orData) {
        if (null == url) {
            return false;
        }

        // Same map-to-array copy as in bulkCrLookUp, using the task converter.
        Map<String, Attribute> attrMap = TypeConverter.convertTaskFormDataToAttributes(orData, orData.getAttributeNameList(), true);
        Set<String> set = attrMap.keySet();
        Attribute[] attributes = new Attribute[set.size()];
        int i = 0;
        for (Iterator<String> it=set.iterator(); it.hasNext();) {
            String key = it.next();
            attributes[i] = attrMap.get(key);
            i++;
        }

        try {
            TypeConverter.convertTasksToFormData(remoteServer().bulkTaskLookUp(additionalWhere, attributes), orData);
            return true;
        } catch (RemoteServerException rse) {
            ptError.setGeneralError(rse.getMessage());
            return false;
        } catch (ChangeRuntimeException cre) {
            ptError.setGeneralError(cre.getMessage());
            return false;
        }
    }

    /**
     * Looks up a Task only previously know to be remote.
     * <p>
     * Sets the error message to the error pager if the connection to the server
     * cannot be performed.
     * 
     * @param orData
     *            Form data to fill Cannot just use the ID attribute because
     *            this class is used as well to verify that a certain ID really
     *            is valid.
     * @param doMarkTaskAsSeen
     *            If true - throws when the task looked up is not readable
     * @param displayError
     *            If true - checks that the task looked up is writable
     * @param throwOnError
     *            If true - throws when the task is not writable, otherwise all
     *            fields are set read-only
     * @return False if it failed, true on success
     * @exception IdException
     *                Thrown if the ID in the FormData is not available
     * @exception TaskNotReadableException
     *                Thrown if the data is not readable
     */
    @Override
    public boolean showTask(UserInfo user, FormData orData, boolean doMarkTaskAsSeen, boolean displayError, boolean throwOnError)
            throws IdException, com.torlavex.cs.scripting.TaskNotReadableException,
            TaskNotWritableException {
        // The remote lookup fills orData before any security check. If a check then throws, orData
        // already holds the remote values.
        if (null == url) {
            return false;
        }

        // The requested attribute names are taken from orData before it is overwritten with the
        // result.
        List<String> attributes = orData.getAttributeNameList();

        // The lookup key is always task_number
        String taskId = orData.getAttribute("task_number").getValue();

        Map<String, Attribute> attrMap = null;

        try {
            attrMap = remoteServer().showTask(remoteToken(user), taskId, attributes);
            TypeConverter.convertTaskAttributeMapToFormData(attrMap, orData);
        } catch (IdException ie) {
            throw ie;
        } catch (RemoteServerException rse) {
            ptError.setGeneralError(rse.getMessage());
            return false;
        } catch (ChangeRuntimeException cre) {
            // Any ChangeRuntimeException is reported as the remote server being unreachable, with
            // the task id and server name in the message.
            if (log.isDebugEnabled()) {
                log.debug(cre);
            }
            RemoteServer remoteServer = ServiceLocator.remoteServers().getRemoteServer(url);
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "cannotLookupTaskRemoteDown", taskId, remoteServer.getName()));
            return false;
        }

        // Used to set the locked fields to read only (1 = task security)
        GroupSecurity grpSec = new GroupSecurity(user, 1);
        // The readability check runs only when doMarkTaskAsSeen is true.
        if (doMarkTaskAsSeen) {
            if (!grpSec.isObjectReadable(orData)) {
                throw new com.torlavex.cs.scripting.TaskNotReadableException(PTUtility
                        .getSystemData().getResourceString("java0328"));
            }
        }
        // The writability check runs only when displayError is true. If throwOnError is false, a
        // non-writable task is returned with every field read-only instead of failing.
        if (displayError) {
            if (!grpSec.isObjectWritable(orData)) {
                if (throwOnError) {
                    throw new TaskNotWritableException(PTUtility.getSystemData().getResourceString("taskNotWritable"));
                }
                // Make all fields read-only
                for(Enumeration e = orData.enumKeys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    FormAttribute attr = orData.getAttribute(key);
                    attr.setReadOnly();
                }
            }
        }
        return true;
    }

    /**
     * Looks up an Object only previously know to be remote.
     * 
     * @param orData
     *            Form data to fill Cannot just use the ID attribute because
     *            this class is used as well to verify that a certain ID really
     *            is valid.
     * @exception IdException
     *                Thrown if the ID in the FormData is not available
     */
    @Override
    public void showObject(UserInfo user, FormData orData) throws IdException {
        // With doMarkObjectAsSeen false, the readability check is skipped, so
        // ObjectNotReadableException cannot arise. The catch only satisfies the checked signature.
        try {
            showObject(user, orData, false);
        } catch (ObjectNotReadableException onre) {
        }
    }

    /**
     * Looks up an Object only previously know to be remote.
     * 
     * @param orData
     *            Form data to fill Cannot just use the ID attribute because
     *            this class is used as well to verify that a certain ID really
     *            is valid.
     * @param doMarkObjectAsSeen
     *            If true - throws when the Object looked up is not readable
     * @exception ObjectNotReadableException
     *                Thrown when readable is true and the object is not
     *                readable.
     * @exception IdException
     *                Thrown if the ID in the FormData is not available
     */
    @Override
    public void showObject(UserInfo user, FormData orData, boolean doMarkObjectAsSeen)
            throws IdException, ObjectNotReadableException {

        // Unlike showTask, there is no null URL guard and no catch for remote failures. Such
        // failures reach the caller instead of ptError.
        String rToken = remoteToken(user);

        List<String> attributes = orData.getAttributeNameList();

        // The lookup key is always cvid
        String cvid = orData.getAttribute("cvid").getValue();

        Map<String, Attribute> attrMap;

        try {
            attrMap = remoteServer().showObject(rToken, cvid, attributes);
            // orData is overwritten with the remote attributes before the readability check. A
            // thrown ObjectNotReadableException leaves those values in orData.
            TypeConverter.convertAttributeMapToFormData(attrMap, orData);
        } catch (IdException ie) {
            throw ie;
        }

        // 2 = object security
        GroupSecurity grpSec = new GroupSecurity(user, 2);
        if (doMarkObjectAsSeen) {
            if (!grpSec.isObjectReadable(orData)) {
                throw new ObjectNotReadableException(PTUtility.getSystemData().getResourceString(
                        "java0334"));
            }
        }
    }

    /**
     * Retrieves the source file for an object in the remote database. The file
     * is temporarily stored in the application's temporary folder and its file
     * name is returned.
     * 
     * @param user
     *            The user requesting source for the object
     * @param cvid
     *            The objects' CVid
     * @return The file name of the stored source file.
     */
    @Override
    public String getObjectSource(UserInfo user, String cvid) {
        // The file name comes from the remote server. It is appended directly to the temp
        // directory path and checked before anything is written.
        String taskToken = remoteToken(user);
        FileDownloadInfo info;
        info = ServiceLocator.remoteServerFactory().connectTo(url).getObjectSource(taskToken, cvid);
        
        DataOutputStream os = null;
        try {
            String tempDir = PTUtility.getTempDir();
            File file = new File(tempDir + info.getFileName());
            // Stops a remote-supplied name such as "../x" from writing outside the temp directory.
            // The failure goes to the IOException handler below.
            if (!isInsideDirectory(new File(tempDir), file)) {
                throw new IOException("Object source file name '" + info.getFileName()
                        + "' is outside the temporary folder");
            }
            os = new DataOutputStream(new FileOutputStream(file));
            os.write(info.getBinaryFile());
        } catch (IOException ex) {
            // Write failures are logged and reported to the caller, so no file name is returned
            // for a file that was not written.
            log.info("Failed to create temporary object source file", ex);
            throw new ChangeRuntimeException("Failed to create temporary object source file");
        } finally {
            // Closes the stream on every path, including when it was never opened.
            IoUtils.closeQuietly(os);
        }

        return info.getFileName();
    }

    /**
     * Canonical paths resolve "." and ".." before comparing. A separator is appended to the base
     * so that a sibling directory sharing the prefix does not match. Example: base "/tmp/app"
     * becomes "/tmp/app/". Then "/tmp/app/x.c" matches, while "/tmp/app2/x.c" and "/tmp/app"
     * itself do not.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String basePath = directory.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Looks up the relations of the specified task or object and fills the
     * form data with the related items.
     * <p>
     * Sets the error message to the error pager if the connection to the server
     * cannot be performed.
     * 
     * @param id
     *            The cvid or task number of task or Object that will be the main
     *            object of the search, ie tasks implementing cvid
     * @param orData
     *            Form data to fill
     * @param relationName
     *            Will filter the results to only return values which have such
     *            a relation to the object
     * @param direction
     *            The kind of relation lookup
     * @param fromSide
     *            Passed on to the remote lookup
     * @return False if it failed, true otherwise
     */
    @Override
    public boolean lookupRelationshipInfo(UserInfo user, String id, FormData orData,
            String relationName, int direction, int fromSide) {
        if (null == url) {
            return false;
        }

        String taskToken = remoteToken(user);
        List<String> attributes = orData.getAttributeNameList();

        try {
            CrProcess process = ServiceLocator.processService().getProcess();
            switch (direction) {
            // Directions 61 and 67 throw UnsupportedOperationException. It is not caught below, so
            // it reaches the caller rather than ptError.
            case PTUtility.id_PROBLEM_PROBLEM:
            case PTUtility.id_OBJECT_PROBLEM:
                throw new UnsupportedOperationException();
            // Relations resulting in tasks
            case PTUtility.id_PROBLEM_TASK:
            case PTUtility.id_TASK_TASK:
            case PTUtility.id_OBJECT_TASK: {
                // The task result replaces the contents of orData through the converter.
                TypeConverter.convertTasksToFormData(remoteServer().lookupTaskRelationshipInfo(taskToken, id,
                        attributes, relationName, direction, fromSide), orData);
                break;
            }
            // Relations resulting in change objects
            case PTUtility.id_PROBLEM_OBJECT:
            case PTUtility.id_TASK_OBJECT:
            case PTUtility.id_OBJECT_OBJECT: {
                TypeConverter.convertChangeObjectsToFormData(remoteServer().lookupObjectRelationshipInfo(taskToken, id,
                        attributes, relationName, direction, fromSide), orData);
                break;
            }
            // CRs of a task, looked up via their cvids
            case PTUtility.id_TASK_PROBLEM: {
                // The new Exception is logged only to record the calling stack trace. Nothing is
                // thrown here.
                log.warn("Internal error. This method of looking up CRs from tasks may be unreliable. ", new Exception());
                // The cvids are parsed into CVs, and their attributes are fetched in bulk from the
                // local common API rather than from the remote server.
                List<String> centralCrIds = remoteServer().getCentralCrCvidsFromTask(taskToken, id, fromSide);
                
                FormData fd = ServiceLocator.commonApi().getBulkCrAttributes(user, asCvs(centralCrIds), attributes, process);
                // reuse() is called only after the bulk lookup has returned. A failed lookup
                // leaves orData as it was.
                orData.reuse();
                for(String key : Collections.list(fd.enumKeys())){
                    orData.addItem(key, fd.getItem(key));
                }

                break;
            }
            // Any other direction leaves orData untouched and still returns true.
            default:
                break;
            }
        } catch (RemoteServerException e) {
            ptError.setGeneralError(e.getMessage());
            return false;
        } catch (ChangeRuntimeException cre) {
            ptError.setGeneralError(cre.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Each cvid must be a decimal int. Otherwise Integer.parseInt throws NumberFormatException,
     * which is not caught by the caller's handlers. Order is preserved.
     */
    private List<CV> asCvs(List<String> cvids) {
        List<CV> cvs = Generic.arrayList(cvids.size());
        for(String cvid : cvids) {
            cvs.add(new CV(Integer.parseInt(cvid)));
        }
        return cvs;
    }

    /**
     * Modify a Task.
     * <p>
     * Sets the error message to the error pager if the connection to the server
     * cannot be performed.
     * 
     * @param user
     *            The user performing this action
     * @param orData
     *            Form data holding the task attributes
     * @return the result of the remote call, or the error message of the
     *         remote error
     */
    @Override
    public String modifyTask(UserInfo user, FormData orData) {
        // Returns null only when there is no URL.
        if (null == url) {
            return null;
        }

        String taskToken = remoteToken(user);
        Map<String, Attribute> attrMap = TypeConverter.convertTaskFormDataToAttributes(orData, orData.getAttributeNameList(), true);
        Set<String> set = attrMap.keySet();
        Attribute[] attributes = new Attribute[set.size()];
        int i = 0;
        for (Iterator<String> it=set.iterator(); it.hasNext();) {
            String key = it.next();
            attributes[i] = attrMap.get(key);
            i++;
        }

        // Success and failure both return a String: the remote result or the error message. Only
        // ptError shows which case occurred.
        try {
            return remoteServer().modifyTask(taskToken, attributes);
        } catch (RemoteServerException rse) {
            ptError.setGeneralError(rse.getMessage());
            return rse.getMessage();
        } catch (ChangeRuntimeException cre) {
            ptError.setGeneralError(cre.getMessage());
            return cre.getMessage();
        }
    }

    /**
     * Transition task.
     * <p>
     * Sets the error message to the error pager if the connection to the server
     * cannot be performed.
     * 
     * @param user
     *            The user performing this action
     * @param orData
     *            Form data holding the task attributes
     * @return the result of the remote call, or the error message of the
     *         remote error
     */
    @Override
    public String transitionTask(UserInfo user, FormData orData) {
        // Same contract as modifyTask: null without a URL, otherwise the remote result or the
        // error message.
        if (null == url) {
            return null;
        }

        String taskToken = remoteToken(user);

        Map<String, Attribute> attrMap = TypeConverter.convertTaskFormDataToAttributes(orData, orData.getAttributeNameList(), true);
        Set<String> set = attrMap.keySet();
        Attribute[] attributes = new Attribute[set.size()];
        int i = 0;
        for (Iterator<String> it=set.iterator(); it.hasNext();) {
            String key = it.next();
            attributes[i] = attrMap.get(key);
            i++;
        }

        try {
            return remoteServer().transitionTask(taskToken, attributes);
        } catch (RemoteServerException rse) {
            ptError.setGeneralError(rse.getMessage());
            return rse.getMessage();
        } catch (ChangeRuntimeException cre) {
            ptError.setGeneralError(cre.getMessage());
            return cre.getMessage();
        }
    }

    /**
     * Performs a personal query look up on a subproject for a list of change
     * request.
     * 
     * @param request
     *            The request whose owner supplies the remote token
     * @param clause
     *            The query
     * @param fieldList
     *            The fields to return
     * @param maxRows
     *            The most rows to return, as a string
     * @return The query result
     * @exception QueryException
     *                If something went wrong in the query
     */
    @Override
    public QueryResultBean queryForChangeRequests(LongRequest request, String clause,
            List<String> fieldList, String maxRows) throws QueryException {

        if (null == url) {
            return new QueryResultBean(new ArrayList(), remoteDatabase);
        }

        RemoteServer remoteServer = ServiceLocator.remoteServers().getRemoteServer(url);
        // Servers below release level 150 are rejected before a token or child request is created.
        if (remoteServer.getReleaseLevel() < 150) {
            String resStr = PTUtility.getStringProvider().getResourceString(
                    "remoteServerLessThan51-02");
            throw new ServerTooOldException(resStr);
        }

        String taskToken = remoteToken(request.getOwner());
        String remoteChildRequest = request.createRemoteChildRequest();
        try {
            return remoteServer().queryForChangeRequests(taskToken, remoteChildRequest,
                    clause, fieldList, maxRows);
        } catch (RemoteServerException rse) {
            // A QueryException raised remotely is rethrown as it is, keeping its own type and
            // message. Other remote failures are wrapped.
            if (rse.getCause() instanceof QueryException) {
                throw (QueryException) rse.getCause();
            }
            throw new QueryException(rse.getMessage(), rse);
        } catch (ChangeRuntimeException cre) {
            throw new QueryException(cre.getMessage(), cre);
        }
    }

    @Override
    public QueryResultBean sqlQueryForChangeRequests(LongRequest request, String sqlClause,
            List<String> fieldList) throws QueryException, SQLException {

        if (null == url) {
            return new QueryResultBean(new ArrayList(), remoteDatabase);
        }

        RemoteServer remoteServer = ServiceLocator.remoteServers().getRemoteServer(url);
        // This call needs release level 275 or higher.
        if (remoteServer.getReleaseLevel() < 275) {
            String resStr = PTUtility.getStringProvider().getResourceString(
                    "remoteServerLessThan5203-03");
            throw new ServerTooOldException(resStr);
        }

        String taskToken = remoteToken(request.getOwner());
        String remoteChildRequest = request.createRemoteChildRequest();
        try {
            return remoteServer().sqlQueryForChangeRequests(taskToken, remoteChildRequest,
                    sqlClause, fieldList);
        } catch (RemoteServerException rse) {
            if (rse.getCause() instanceof QueryException) {
                throw (QueryException) rse.getCause();
            }
            throw new QueryException(rse.getMessage(), rse);
        } catch (ChangeRuntimeException cre) {
            throw new QueryException(cre.getMessage(), cre);
        }
    }

    @Override
    public QueryResultBean cvidLookUpForChangeRequests(LongRequest request, CV[] cvidList,
            List<String> fieldList) throws QueryException {
        // Always throws. Change requests cannot be looked up by cvid through this class.
        String resStr = PTUtility.getSystemData().getResourceString("cvidLookupCrsRemoteServerErr");
        throw new UnsupportedOperationException(resStr);
    }

    @Override
    public QueryResultBean queryForTasks(LongRequest request, String clause,
            List<String> fieldList, String maxRows) throws QueryException {
        if (null == url) {
            return new QueryResultBean(new ArrayList(), remoteDatabase);
        }

        String taskToken = remoteToken(request.getOwner());
        String remoteChildRequest = request.createRemoteChildRequest();
        try {
            return remoteServer().queryForTasks(taskToken, remoteChildRequest, clause, fieldList,
                    maxRows);
        } catch (RemoteServerException rse) {
            // Uses the text between the first and second ':' of the remote message. Example:
            // "a:b:c" gives "b". A message without ':' would throw ArrayIndexOutOfBoundsException
            // here.
            if (rse.getCause() instanceof MaxQueryException) {
                String[] noRec = rse.getMessage().split(":");
                throw new MaxQueryException(noRec[1]);
            }
            throw new QueryException(rse.getMessage(), rse);
        } catch (ChangeRuntimeException cre) {
            throw new QueryException(cre.getMessage(), cre);
        }
    }

    @Override
    public QueryResultBean cvidLookUpForTasks(LongRequest request, CV[] cvidList,
            List<String> fieldList) throws QueryException {
        if (null == url) {
            return new QueryResultBean(new ArrayList(), remoteDatabase);
        }

        String taskToken = remoteToken(request.getOwner());
        // The CVs are sent as plain int cvids, in the same order.
        int[] intCvidList = convertCvArrayToIntArray(cvidList);
        String remoteChildRequest = request.createRemoteChildRequest();
        try {
            return remoteServer().cvidLookUpForTasks(taskToken, remoteChildRequest, intCvidList,
                    fieldList);
        } catch (RemoteServerException rse) {
            throw new QueryException(rse.getMessage(), rse);
        } catch (ChangeRuntimeException cre) {
            throw new QueryException(cre.getMessage(), cre);
        }
    }
    
    @Override
    public QueryResultBean bulkRelationQueryForChangeRequests(LongRequest request,
            String queryName, String queryText, List<String> queryFields, List<String> cvidList,
            int srcType) {
        // Always throws, for every argument.
        String resStr = PTUtility.getSystemData().getResourceString("queryingCrsRemoteServerErr");
        throw new UnsupportedOperationException(resStr);
    }

    @Override
    public QueryResultBean bulkRelationQueryForTasks(LongRequest request, String queryName,
            String queryText, List<String> queryFields, List<String> cvidList, int srcType) {
        // There is no URL guard and no exception wrapping here. Remote failures reach the caller
        // as thrown.
        String taskToken = remoteToken(request.getOwner());
        String remoteChildRequest = request.createRemoteChildRequest();
        return remoteServer().bulkRelationQueryForTasks(taskToken, remoteChildRequest, queryName,
                queryText, queryFields, cvidList, srcType);
    }

    @Override
    public QueryResultBean bulkRelationQueryForObjects(LongRequest request, String queryName,
            String queryText, List<String> queryFields, List<String> cvidList, int srcType) {
        // Same as bulkRelationQueryForTasks, for change objects.
        String taskToken = remoteToken(request.getOwner());
        String remoteChildRequest = request.createRemoteChildRequest();
        return remoteServer().bulkRelationQueryForObjects(taskToken, remoteChildRequest, queryName,
                queryText, queryFields, cvidList, srcType);
    }

    @Override
    public QueryResultBean queryForObjects(LongRequest request, String clause,
            List<String> fieldList, String maxRows) throws QueryException {
        if (null == url) {
            return new QueryResultBean(new ArrayList(), remoteDatabase);
        }

        String taskToken = remoteToken(request.getOwner());
        String remoteChildRequest = request.createRemoteChildRequest();
        try {
            return remoteServer().queryForObjects(taskToken, remoteChildRequest, clause, fieldList,
                    maxRows);
        } catch (RemoteServerException rse) {
            throw new QueryException(rse.getMessage(), rse);
        } catch (ChangeRuntimeException cre) {
            throw new QueryException(cre.getMessage(), cre);
        }
    }

    @Override
    public QueryResultBean cvidLookUpForObjects(LongRequest request, CV[] cvidList,
            List<String> fieldList) throws QueryException {
        if (null == url) {
            return new QueryResultBean(new ArrayList(), remoteDatabase);
        }

        String taskToken = remoteToken(request.getOwner());
        int[] intCvidList = convertCvArrayToIntArray(cvidList);
        String remoteChildRequest = request.createRemoteChildRequest();
        try {
            return remoteServer().cvidLookUpForObjects(taskToken, remoteChildRequest, intCvidList,
                    fieldList);
        } catch (RemoteServerException rse) {
            throw new QueryException(rse.getMessage(), rse);
        } catch (ChangeRuntimeException cre) {
            throw new QueryException(cre.getMessage(), cre);
        }
    }

    /**
     * Keeps the input order. An empty array gives an empty array.
     */
    private int[] convertCvArrayToIntArray(CV[] cvidList) {
        int[] intList = new int[cvidList.length];
        for (int i = 0; i < intList.length; i++) {
            intList[i] = cvidList[i].getCvid();
        }
        return intList;
    }

    @Override
    public void pushSnapshot(Snapshot snapshot) {
        // Uses the database admin token, not a user token, so the push does not depend on any
        // user's rights.
        String taskToken = ServiceLocator.taskTokens().getDatabaseAdminTaskToken(remoteDatabase);
        ServiceLocator.remoteServerFactory().connectTo(url).pushSnapshot(taskToken, snapshot);
    }

    /** {@inheritDoc} */
    @Override
    public void pushAllSnapshots(List<Snapshot> snapshots) {
        // Same admin token as pushSnapshot, sent once for the whole list.
        String taskToken = ServiceLocator.taskTokens().getDatabaseAdminTaskToken(remoteDatabase);
        ServiceLocator.remoteServerFactory().connectTo(url).pushAllSnapshots(taskToken, snapshots);
    }

    /**
     * Submit a task to this remote database.
     * 
     * @param user
     *          User issuing task
     * @param attributes
     *          Attributes to submit as a task
     * @return Created Task
     */
    @Override
    public ClusterTask submitTask(UserInfo user, Collection<Attribute> attributes) throws CreateException {
        // The task is created with the submitting user's remote token.
        String taskToken = remoteToken(user);
        return ServiceLocator.remoteServerFactory().connectTo(url).submitTask(taskToken, attributes);
    }
    
    /**
     * Dispatch a collection of orevents to a remote database.
     * 
     * @param events
     *          The orevents to dispatch
     * @throws OrException On remote exception
     */
    @Override
    public void dispatchOrEvents(Collection<? extends OrEvent> events) throws OrException {
        // The database name is sent in place of a task token.
        ServiceLocator.remoteServerFactory().connectTo(url).dispatchOrEvents(remoteDatabase, events);
    }
    
    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Example: a database "db1" prints as "db1(remote)".
        return remoteDatabase + "(remote)";
    }

    /** {@inheritDoc} */
    @Override
    public boolean validateRouterToken(UserInfo user, String dbName, String subkey) {
        String taskToken = remoteToken(user);
        return ServiceLocator.remoteServerFactory().connectTo(url).validateRouterToken(taskToken, dbName, subkey);
    }

    /** {@inheritDoc} */
    @Override
    public long getLegacyNextSyncEventId(String remoteDatabase, String centralServerUrl) {
        // The remoteDatabase parameter shadows the field. The value the caller passes is what gets
        // sent, not this object's database name.
        return ServiceLocator.remoteServerFactory().connectTo(url).getLegacyNextSyncEventId(remoteDatabase, centralServerUrl);
    }

}
