package com.torlavex.cs.session;

/**
 * The settings of one CM engine host from a [CCM_HOST] entry of pt.cfg. The values are kept as
 * the text read from the file; ConfigFile checks the numbers before it stores them.
 */
public class HostSettings {
	private String hostType;
	private String maxSessions;
	private String description;
	private String priority;
	private String threshold;
	private String enabled;

	public String getHostType() {
		return hostType;
	}

	public void setHostType(String hostType) {
		this.hostType = hostType;
	}

	public String getMaxSessions() {
		return maxSessions;
	}

	public void setMaxSessions(String maxSessions) {
		this.maxSessions = maxSessions;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getThreshold() {
		return threshold;
	}

	public void setThreshold(String threshold) {
		this.threshold = threshold;
	}

	/**
	 * "true" or "false".
	 */
	public String getEnabled() {
		return enabled;
	}

	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}
}
