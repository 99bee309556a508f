package com.torlavex.cs.task;

import com.torlavex.cm.annotations.Version;

import java.io.Serializable;

/**
 * Stores the identity of a task: its id and the cluster it belongs to.
 */
@Version("@(#) %full_filespec: ClusterTask.java,2:java:W#1 %")
public class ClusterTask implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String taskId;
	private final String clusterId;

	/**
	 * clusterId may be null when the task data carries no cluster_id.
	 */
	public ClusterTask(final String taskId, final String clusterId) {
		this.taskId = taskId;
		this.clusterId = clusterId;
	}

	public String taskId() {
		return taskId;
	}

	public String clusterId() {
		return clusterId;
	}

	/**
	 * Returns only the task id, so log messages show the bare id.
	 */
	@Override
	public String toString() {
		return taskId;
	}
}
