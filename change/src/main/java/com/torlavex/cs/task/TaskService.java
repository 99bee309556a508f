/*
 * Entry point for task operations on change requests. Ids are normalized by prefixing the database
 * id and DCM delimiter. Each add or remove then runs the checks in TaskSecurity, fires the pre
 * trigger, and delegates to the TaskStrategy passed in. It fires the relate or unrelate event with
 * the CR's cvid, fires the post trigger, and finally syncs the CR on a central server. Listing
 * widens the requested attributes with security attributes, filters out unreadable tasks, then
 * strips the extras.
 */
package com.torlavex.cs.task;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.process.TaskProcessSecurity;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.TaskNotReadableException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: TaskService.java,22:java:W#1 %")
public class TaskService {

	static final Logger log = Logger.getLogger(TaskService.class);

	private final ProcessService processService;
	private final TaskProcessSecurity taskProcess;
	private final TaskStrategy taskStrategy;
	private final TaskTriggers triggers;
	private final TaskSecurity taskSecurity;

	public TaskService(final ProcessService processService, final TaskProcessSecurity taskProcess, final TaskStrategy taskStrategy) {
		this.triggers = new TaskTriggers();
		this.taskSecurity = new TaskSecurity();
		this.processService = processService;
		this.taskProcess = taskProcess;
		this.taskStrategy = taskStrategy;
	}

	public FormData getAssociatedTasks(final UserInfo info, String crId,
			final List<String> requestedAttributes,
			final PTError err) {
		// The CR is read first so an unreadable CR fails the call before any task lookup.
		crId = normalizeCrid(info, crId);
		final ChangeApi ca = new ChangeApi(new PTError());
		final CrProcess process = ServiceLocator.processService().getProcess();
		/* look up the cr data, even though we don't display it, in case
		 * the user does not have read rights to the change request */
		ca.getCrAttributesCheckAclRead(info, crId, Collections.<String>emptyList(), process);

		final GroupSecurity userSecurity = new GroupSecurity(info, GroupSecurity.TASK);
		// The security attributes are needed by removeNonAclReadables and are stripped again
		// afterwards.
		final List<String> requestedAttributesAndSecurityAttributes = userSecurity.addSecurityAttributes(requestedAttributes);
		final FormData data = FormData.forUncheckedAttributeNames(requestedAttributesAndSecurityAttributes);
		final FormData foundTasks = taskStrategy.getTasks(info, crId, data, err);

		userSecurity.removeNonAclReadables(foundTasks);
		stripExtraAttributes(foundTasks, requestedAttributes);
		return foundTasks;
	}

	/**
	 * Removes all attributes from the data that are not in the requestedAttributes list.
	 */
	private static void stripExtraAttributes(final FormData data, final List<String> requestedAttributes) {
		// Collections.list copies the enumeration before each item is trimmed.
		for (final FormItem entry : Collections.list(data.<FormItem>enumValues())) {
			entry.retainAttributes(requestedAttributes);
		}
	}

	/**
	 * The CR state and write check runs first and yields cvid. The read check comes next and
	 * yields the task's cluster. A pre trigger can still fail the call before the strategy writes
	 * the link, and sync runs last.
	 */
	public void addTask(final UserInfo info, final String crId, final String taskNumber)
			throws ModifyException, TaskNotReadableException {
		final String crid = normalizeCrid(info, crId);
		final String normalizedTaskNumber = normalizeTaskId(info, taskNumber);

		final CrProcess process = ServiceLocator.processService().getProcess();
		final int cvid = taskSecurity.checkCanAddTask(info, crid, process);
		final ClusterTask task = taskSecurity.checkReadTask(info, normalizedTaskNumber);
		triggers.firePreAdd(info, crid, normalizedTaskNumber);
		taskStrategy.addTask(info, crid, task);
		ServiceLocator.orEvents().fireTaskRelateEvent(cvid, normalizedTaskNumber);
		triggers.firePostAdd(info, crid, normalizedTaskNumber);
		sync(crid);
	}

	/**
	 * CR ids are qualified with the user's database, while task ids use the context database.
	 */
	public static String normalizeCrid(final UserInfo info, final String crId) {
		return normalizeIdForDatabase(
				ServiceLocator.databaseInfoProvider().getDatabase(info.getDatabase()),
				crId);
	}

	public static String normalizeTaskId(final UserInfo info, final String taskId) {
		return normalizeIdForDatabase(
				ServiceLocator.databaseInfoProvider().getDatabase(info.getContextDatabase()),
				taskId);
	}

	/**
	 * If the task id is already qualified with the database, the task is returned unmodified.
	 * Otherwise, the context database is used to qualify the id.
	 *
	 * @param info
	 * @param task A task whose id is potentially qualified with the database
	 * @return The task with a qualified id
	 */
	public static ClusterTask normalizeTaskId(final UserInfo info, final ClusterTask task) {
		final String taskId = normalizeIdForDatabase(
				ServiceLocator.databaseInfoProvider().getDatabase(info.getContextDatabase()),
				task.taskId());
		// normalizeIdForDatabase returns the same reference when nothing changes, so == detects
		// that case and reuses the task.
		return taskId == task.taskId() ? task : new ClusterTask(taskId, task.clusterId());
	}

	/**
	 * Example: dbid "db1", delimiter "#" and id "42" give "db1#42", while "db2#42" is returned
	 * unchanged. An unknown database, or a null dbid or delimiter, also leaves the id unchanged.
	 */
	private static String normalizeIdForDatabase(final DatabaseEntry database, final String id) {
		if (database == null) {
			return id;
		}
		final String dbid = database.getDbid();
		final String dcmDelim = database.getDcmDelimiter();
		if (dbid == null || dcmDelim == null || id.contains(dcmDelim)) {
			return id;
		}
		return dbid + dcmDelim + id;
	}

	/**
	 * Creates a task without linking it: it rejects empty form data and applies the submit
	 * security before submitting.
	 */
	public ClusterTask newTask(final UserInfo info, final FormData newTaskData) throws CreateException {
		if (newTaskData.size() == 0) {
			throw new ChangeRuntimeException(
					PTUtility.getStringProvider().getResourceString("mustSupplyOneTaskAttribute"));
		}
		taskProcess.processSubmitSecurity(newTaskData);
		return taskStrategy.submitTask(info, newTaskData);
	}

	/**
	 * All checks and the pre trigger run before the task exists, so the trigger gets an empty task
	 * number. Check failures are wrapped as CreateException. If linking fails after submission,
	 * the created task remains and only a warning is logged.
	 */
	public String addNewTask(final UserInfo info, String crId, final FormData newTaskData)
			throws CreateException {
		if (newTaskData.size() == 0) {
			throw new ChangeRuntimeException(
					PTUtility.getStringProvider().getResourceString("mustSupplyOneTaskAttribute"));
		}
		crId = normalizeCrid(info, crId);

		final CrProcess process = processService.getProcess();
		final int cvid;
		try {
			taskSecurity.checkRequiredAttributesForNewTask(newTaskData);
			cvid = taskSecurity.checkCanAddTask(info, crId, process);
		} catch (ChangeRuntimeException e) {
			throw new CreateException(e);
		} catch (ModifyException e) {
			throw new CreateException(e);
		}
		try {
			triggers.firePreAdd(info, crId, "");
		} catch (ModifyException e) {
			log.error("Failed on pre relation trigger, could not create new task.");
			throw new CreateException(e.getMessage());
		}

		taskProcess.processSubmitSecurity(newTaskData);

		final ClusterTask task = taskStrategy.submitTask(info, newTaskData);
		try {
			taskStrategy.addTask(info, crId, task);
		} catch (final ModifyException e) {
			log.warn("Task " + task + " was created, but could not be associated to a CR.");
			throw new CreateException(e);
		}
		ServiceLocator.orEvents().fireTaskRelateEvent(cvid, task.taskId());
		triggers.firePostAdd(info, crId, task.taskId());
		sync(crId);
		return task.taskId();
	}

	public void removeTask(final UserInfo info, String crId, final String taskNumber)
			throws ModifyException, TaskNotReadableException {
		crId = normalizeCrid(info, crId);
		final CrProcess process = processService.getProcess();
		final String normalizedTaskNumber = normalizeTaskId(info, taskNumber);
		final int cvid = taskSecurity.checkCanRemoveTask(info, crId, process);
		final ClusterTask task = taskSecurity.checkReadTask(info, normalizedTaskNumber);
		triggers.firePreRemove(info, crId, normalizedTaskNumber);
		taskStrategy.removeTask(info, crId, task);
		ServiceLocator.orEvents().fireTaskUnrelateEvent(cvid, normalizedTaskNumber);
		triggers.firePostRemove(info, crId, normalizedTaskNumber);
		sync(crId);
	}

	/**
	 * Only a central server syncs the CR after a change.
	 */
	private static void sync(final String crId) {
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			ServiceLocator.syncService().sync(crId);
		}
	}

}
