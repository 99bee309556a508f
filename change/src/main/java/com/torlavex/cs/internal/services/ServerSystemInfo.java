package com.torlavex.cs.internal.services;

import com.torlavex.cs.util.DatabaseObject;

import java.io.Serializable;
import java.util.List;

/**
 * The state of one server for the status summary: its name, whether it is the central server,
 * its databases, thread count, memory use and disabled engine hosts. A remote server sends it to
 * the central server over Hessian.
 */
public class ServerSystemInfo implements Serializable, Comparable<ServerSystemInfo> {
	private static final long serialVersionUID = 1L;

	private String serverName;
	private boolean central;
	private List<DatabaseObject> databaseObjects;
	private int threadCount;
	private String memoryUsage;
	private List<String> disabledHosts;

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public boolean isCentral() {
		return central;
	}

	public void setCentral(boolean central) {
		this.central = central;
	}

	public List<DatabaseObject> getDatabaseObjects() {
		return databaseObjects;
	}

	public void setDatabaseObjects(List<DatabaseObject> databaseObjects) {
		this.databaseObjects = databaseObjects;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public String getMemoryUsage() {
		return memoryUsage;
	}

	public void setMemoryUsage(String memoryUsage) {
		this.memoryUsage = memoryUsage;
	}

	public List<String> getDisabledHosts() {
		return disabledHosts;
	}

	public void setDisabledHosts(List<String> disabledHosts) {
		this.disabledHosts = disabledHosts;
	}

	/**
	 * The central server comes first, then the others by name.
	 */
	public int compareTo(ServerSystemInfo other) {
		if (central != other.central) {
			return central ? -1 : 1;
		}
		String a = serverName == null ? "" : serverName;
		String b = other.serverName == null ? "" : other.serverName;
		return a.compareToIgnoreCase(b);
	}
}
