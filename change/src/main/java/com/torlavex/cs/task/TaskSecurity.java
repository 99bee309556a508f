/*
 * Decides whether a user may read a task and whether a CR's state allows tasks to be added or
 * removed. To read a task, it asks every online task database in parallel for the task's number,
 * modifiable_in, modify_time and cluster_id, plus ACL attributes for non-admins. It keeps the
 * answers that succeeded, picks one copy, and for non-admins applies the read ACL to that copy.
 * The add and remove checks read the CR with a write-ACL check, test the state definition, and
 * return the CR's cvid.
 */
package com.torlavex.cs.task;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.dbaccess.DatabaseAccess;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.lifecycle.StateDefinition;
import com.torlavex.cs.scripting.AclModifyException;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.TaskNotReadableException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Checks security for reading, associating and dis-associating tasks.
 */
@Version("@(#) %full_filespec: TaskSecurity.java,11:java:W#1 %")
class TaskSecurity {

	private static final Logger log = Logger.getLogger(TaskSecurity.class);

	private static final String CLUSTER_ID = "cluster_id";

	public ClusterTask checkReadTask(final UserInfo info, final String taskNumber)
			throws TaskNotReadableException {
		final FormAttribute taskNumberAttr = new FormAttribute("task_number", taskNumber, true);
		final FormAttribute modifiableInAttr = new FormAttribute("modifiable_in", false);
		final FormAttribute modifyTimeAttr = new FormAttribute("modify_time", false);
		final FormAttribute clusterIdAttr = new FormAttribute(CLUSTER_ID, false);

		final GroupSecurity userSecurity = new GroupSecurity(info, GroupSecurity.TASK);
		ExecutorService tp= ServiceLocator.getGenericThreadPool();
		Map<String, Future<FormData>> futures = Generic.hashMap();

		for (final String dbname : info.getOnlineTaskDatabases()) {
			final FormData oneTask = new FormData();
			oneTask.addAttribute(taskNumberAttr);
			oneTask.addAttribute(modifiableInAttr);
			oneTask.addAttribute(modifyTimeAttr);
			oneTask.addAttribute(clusterIdAttr);
			// Admins skip the ACL attributes because their readability is never checked.
			if (!info.isCrProcessAdmin()) {
				/*
				 * Only add the set of acl attributes we need if the user is not
				 * administrator.
				 */
				for (final String attrName : userSecurity.getAclAttributes()) {
					oneTask.addAttribute(new FormAttribute(attrName));
				}
			}

			final PTError err = new PTError();
			final DatabaseAccess da = DatabaseAccessFactory.getDatabaseAccess(dbname, err);
			// A database whose showTask fails throws from its Callable, so it is left out of the
			// results.
			futures.put(dbname, tp.submit(new Callable<FormData>()
			{

				@Override
				public FormData call() throws Exception {
					if (!da.showTask(info, oneTask, false, false, false)) {
						throw new ChangeRuntimeException(err.getMessage());
					}
					return oneTask;
				}
			}));
		}
		
		// The user's context database serves as the tie-break preference.
		FormData foundData = selectBestTask(taskNumber, awaitTasks(futures), info.getContextDatabase());
		if (!info.isCrProcessAdmin() && !userSecurity.isObjectReadable(foundData)) {
			throw new TaskNotReadableException(PTUtility.getStringProvider().getResourceString(
					"aclPreventedReadTaskX", taskNumber));
		}

		// The cluster is null when the chosen copy lacks cluster_id.
		final String cluster = foundData.hasAttribute(CLUSTER_ID) ? foundData.getAttribute(CLUSTER_ID).getValue()
				: null;
		return new ClusterTask(taskNumber, cluster);
	}

	/**
	 * Collects the result of each database that succeeded. Failures are skipped, and only those
	 * not caused by IdException are logged, at debug level. An interrupt restores the thread's
	 * flag and returns the results gathered so far.
	 */
	private Map<String,FormData> awaitTasks(final Map<String,Future<FormData>> futures) {
		Map<String,FormData> results = Generic.hashMap();
		for (final String dbName : futures.keySet()) {
			FormData data = null;
			try {
				data = futures.get(dbName).get();
				results.put(dbName, data);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			} catch (final ExecutionException e) {
				if(log.isDebugEnabled() && !(e.getCause() instanceof IdException)){
					log.debug("", e);
				}
				continue;
			}
		}
		return results;
	}
	
	/**
	 * No results means the task was not found. One result is returned as it is. Otherwise the
	 * first copy with a non-empty modifiable_in wins, then the latest modify_time. Example: A at
	 * 10:00 and B at 11:00, neither modifiable, gives B. If all times are equal, the preferred
	 * database's copy is used, or else the first copy in the map's iteration order.
	 */
	private FormData selectBestTask(String taskNumber, Map<String,FormData> taskResults, String preferredDbname) throws TaskNotReadableException {
		if (taskResults.size() == 0) {
			throw new TaskNotReadableException(PTUtility.getStringProvider().getResourceString(
					"taskXNotFound", taskNumber));
		}
		if (taskResults.size() == 1) {
			return taskResults.values().iterator().next();
		}
		
		// 1. if anything is modifiable in, use it.
		for (FormData p : taskResults.values()) {
			String mod_in = p.getAttribute("modifiable_in").getValue();
			if (mod_in != null && mod_in.length() > 0) {
				return p;
			}
		}

		// 2. No modifiable_in, so look for the latest modify time
		Date latestModTime = new Date(0);
		FormData latest = null;
		for (FormData p : taskResults.values()) {
			Date modTime = p.getAttribute("modify_time").getDate();
			if (modTime.after(latestModTime)) {
				latestModTime = modTime;
				latest = p;
			}
		}
		
		// 3. If the mod times are all equal, prefer the preferred database,
		// otherwise use latest.
		Date modTime = latest.getAttribute("modify_time").getDate();
		boolean mod_time_clash = false;
		for (FormData p : taskResults.values()) {
			modTime = p.getAttribute("modify_time").getDate();
			// Any copy whose time differs from the latest marks a clash, so the latest copy is
			// returned.
			if (!latestModTime.equals(modTime)) {
				mod_time_clash = true;
				break;
			}
		}
		if (!mod_time_clash) {
			for (String dbName : taskResults.keySet()) {
				if (preferredDbname.equals(dbName)) {
					return taskResults.get(dbName);
				}
			}
			return taskResults.values().toArray(new FormData[0])[0];
		}
		return latest;
	}

	public int checkCanAddTask(final UserInfo info, final String crId, final CrProcess process) throws ModifyException {
		return checkAddOrRemoveTask(info, crId, process, true);
	}

	public int checkCanRemoveTask(final UserInfo info, final String crId, final CrProcess process) throws ModifyException {
		return checkAddOrRemoveTask(info, crId, process, false);
	}

	/**
	 * @param adding
	 *            - true if adding a task, false if removing a task
	 */
	private int checkAddOrRemoveTask(final UserInfo info, final String crId, final CrProcess process,
			final boolean adding) throws AclModifyException {
		// Reads cvid and crstatus, failing if the user lacks write access. Adding and removing
		// each require their own permission on the CR's current state.
		final ChangeApi api = new ChangeApi(new PTError());
		final String[] requiredAttributes = { "cvid", "crstatus" };
		final FormData crAttrs = api.getCrAttributesCheckAclWrite(info, crId, Arrays
				.asList(requiredAttributes), process);

		final String state = crAttrs.getAttribute("crstatus").getValue();
		final StateDefinition stateDef = process.getStateDef(state);
		if (adding && !stateDef.canAssociateTasks()) {
			throw new ProcessException(PTUtility.getStringProvider().getResourceString(
					"cannotAddTasksToStateX", state));
		}
		if (!adding && !stateDef.canDisassociateTasks()) {
			throw new ProcessException(PTUtility.getStringProvider().getResourceString(
					"cannotRemoveTasksFromStateX", state));
		}

		// cvid is returned as an int so callers can fire the relate or unrelate event.
		return Integer.parseInt(crAttrs.getAttribute("cvid").getValue());
	}

	/**
	 * task_synopsis is the only attribute required. A missing or empty value is rejected.
	 */
	public void checkRequiredAttributesForNewTask(final FormData newTaskData) {
		final FormAttribute attr = newTaskData.getAttribute("task_synopsis");
		if (attr == null || PTUtility.isNullOrEmpty(attr.getValue())) {
			throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString(
					"missingRequiredAttributeX", "task_synopsis"));
		}
	}

}
