package com.torlavex.cs.dbaccess;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.FormData;
import com.torlavex.cs.api.Attribute;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.internal.services.types.QueryResultBean;
import com.torlavex.cs.or.OrEvent;
import com.torlavex.cs.or.OrException;
import com.torlavex.cs.report.QueryException;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.scripting.ObjectNotReadableException;
import com.torlavex.cs.scripting.TaskNotReadableException;
import com.torlavex.cs.scripting.TaskNotWritableException;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.task.ClusterTask;
import com.torlavex.cs.user.UserInfo;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A symmetric interface to access local and remote databases.
 * 
 */
public interface DatabaseAccess {

	/**
	 * Returns a number of maps that represent baselines. 
	 * The map includes attributes for baseline that is
	 * added to the release.
	 *
	 * @param userInfo UserInfo Information about user
	 * @param releaseCvid String Context cv id to return in result
	 * @return List<Map<String, Object>> Returns the result 
	 */
	List<Map<String, Object>> getBaselinesForRelease(UserInfo userInfo,
													 String releaseCvid);

	/**
	 * Returns all prep purposes included in release with cvid equal to releaseCvid
	 * 
	 * @param userInfo - Information about the logged in user
	 * @param releaseCvid - The cvid for a conftask_rel object (if it is not, empty list is returned)
	 * 
	 * @return a list of prep purposes
	 */
	List<String> getPrepPurposes(UserInfo userInfo, String releaseCvid);

	/**
	 * Runs a query in a change database
	 * 
	 * @param token the token of the user to run the query as
	 * @param queryString the query 
	 * @return A list of cvids
	 */
	List<String> queryForCvids(String token, String queryString);

	/**
	 * @param token
	 * @param queryString
	 * @param objectIsChangeRequest
	 * @param includeAllObjects
	 * @param lastSyncTime
	 * @return A list of cvids
	 */
	List<String> searchForCvids(String token,
			 							 String queryString, boolean objectIsChangeRequest,
							 boolean includeAllObjects, long lastSyncTime)
			throws SQLException;
	
	/**
	 * Bulk change request lookup in contextDatabase, with FormData carrying the input and the
	 * result; may also fail with SQLException.
	 */
	boolean bulkCrLookUp(String contextDatabase,FormData data) throws SQLException;
	
	/**
	 * Task counterpart of bulkCrLookUp with the same argument and failure contract.
	 */
	boolean bulkTaskLookUp(String contextDatabase,FormData data) throws SQLException;

	/**
	 * @return database that is represented (local/remote)
	 */
	String getDatabase();
	
	/**
	 * Reports the outcome as a boolean and signals unreadable or unwritable tasks with distinct
	 * checked exceptions; the flags choose keeping the session, transition and modify behaviour.
	 */
	boolean showTask(UserInfo crUserInfo, FormData formData, boolean fKeepSession,boolean fTransition,boolean fModify) throws IdException,TaskNotReadableException,TaskNotWritableException;

	void showObject(UserInfo userInfo, FormData formData) throws IdException;
	/**
	 * Only this overload, with the keep-session flag, declares ObjectNotReadableException.
	 */
	void showObject(UserInfo userInfo, FormData formData,boolean fKeepSession) throws IdException, ObjectNotReadableException;

	/**
	 * 
	 * Gets the object source, puts it in a file under the server's tmp dir.
	 * 
	 * @param userInfo
	 * @param cvid
	 * @return The name of the file in the tmp dir.
	 */
	String getObjectSource(UserInfo userInfo, String cvid);
	
	/**
	 * Low-level relation query, searches relationship in the context database.
	 * 
	 * @param userInfo
	 * @param cvid
	 *            root cvid
	 * @param formData
	 *            with attributes and matching patterns.
	 * @param queryText
	 * @param matchType
	 * @param filterDepth
	 */
	boolean lookupRelationshipInfo(UserInfo userInfo, String cvid, FormData formData,
			String queryText, int matchType, int filterDepth);
	
	
	String modifyTask(UserInfo userInfo, FormData formData);
	
	String transitionTask(UserInfo userInfo, FormData formData);

	/** Change request queries **/
	
	QueryResultBean queryForChangeRequests(LongRequest request, String queryString, List<String> attributes, String maxRows) throws QueryException;
	
	/**
	 * Unlike queryForChangeRequests, no query text is passed, and SQLException may be thrown as
	 * well as QueryException.
	 */
	QueryResultBean sqlQueryForChangeRequests(LongRequest request, String database, List<String> attributes) throws QueryException, SQLException;
	
	/**
	 * Looks up by CV instead of by database and query.
	 */
	QueryResultBean cvidLookUpForChangeRequests(LongRequest request, CV[] cvids, List<String> attributes) throws QueryException;
	
	/**
	 * Relation queries declare no checked exceptions.
	 */
	QueryResultBean bulkRelationQueryForChangeRequests(LongRequest request, String queryName, String queryText, List<String> queryFields, List<String> cvidList, int srcType);
	
	
	
	/** Task queries **/
	
	QueryResultBean queryForTasks(LongRequest request, String queryString, List<String> attributes, String maxRows) throws QueryException;
	
	QueryResultBean cvidLookUpForTasks(LongRequest request, CV[] cvids, List<String> attributes) throws QueryException;
	
	QueryResultBean bulkRelationQueryForTasks(LongRequest request, String queryName, String queryText, List<String> queryFields, List<String> cvidList, int srcType);
	
	/** Object queries **/
	
	QueryResultBean queryForObjects(LongRequest request, String queryString, List<String> attributes, String maxRows) throws QueryException;
	
	QueryResultBean cvidLookUpForObjects(LongRequest request, CV[] cvids, List<String> attributes) throws QueryException;
	
	QueryResultBean bulkRelationQueryForObjects(LongRequest request, String queryName, String queryText, List<String> queryFields, List<String> cvidList, int srcType);
	
	
	/**
	 * Submit task to a database.
	 * @param userInfo
	 * @param attributes
	 * @throws CreateException
	 */
	ClusterTask submitTask(UserInfo userInfo, Collection<Attribute> attributes) throws CreateException;
	
	/**
	 * Push a change request to the server.
	 * 
	 * @param snapshot
	 */
	void pushSnapshot(Snapshot snapshot);

	/**
	 * Push multiple snapshots to the CM server, and update the sync table
	 * atomically.
	 * 
	 * @param snapshots
	 *            list of snapshots
	 */
	void pushAllSnapshots(List<Snapshot> snapshots);

	/**
	 * Dispatch an OR event to the OR system.
	 * 
	 * @param orEvent
	 *            The OR event to dispatch
	 * @throws OrException
	 *             if there is an error dispatching the event
	 */
	void dispatchOrEvents(Collection<? extends OrEvent> orEvent)
			throws OrException;

	/**
	 * Validates a router token for a particular user.
	 * 
	 * @param userInfo
	 *            The user information
	 * @param routerToken
	 *            The router token
	 * @param routerToWaitGuid
	 *            The router's guid
	 * @return Return value
	 */
	boolean validateRouterToken(UserInfo userInfo, String routerToken,
			String routerToWaitGuid);

	long getLegacyNextSyncEventId(String database, String centralServerUrl);

}
