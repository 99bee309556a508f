/*
 * Mutable holder for the server URLs and names attached to an audit entry: the central server, a
 * remote server, and the URL of the server that started the operation. Only the central URL setter
 * has logic; every other setter stores its value as given, and fields stay null until set.
 */
package com.torlavex.cs.audit;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PTUtility;

@Version("%full_filespec: AuditServerDetails.java,3:java:W#1 %")
public class AuditServerDetails
{
	private String centralServerUrl;
	private String centralServerName;
	
	private String remoteServerUrl;
	private String remoteServerName;
	
	private String initiatingServerUrl;
	
	public AuditServerDetails()
	{
		super();
	}
	
	public String getCentralServerUrl()
	{
		return centralServerUrl;
	}

	/**
	 * Falls back to serverUrl when PTUtility.isNullOrEmpty reports centralServerUrl as null or
	 * empty; for example, ("a", "") stores "a", while ("a", "b") stores "b".
	 */
	public void setCentralServerUrl(String serverUrl, String centralServerUrl)
	{
		this.centralServerUrl = PTUtility.isNullOrEmpty(centralServerUrl) ? serverUrl : centralServerUrl;
	}
	
	public String getCentralServerName()
	{
		return centralServerName;
	}
	
	public void setCentralServerName(String centralServerName)
	{
		this.centralServerName = centralServerName;
	}
	
	public String getRemoteServerUrl()
	{
		return remoteServerUrl;
	}

	public void setRemoteServerUrl(String remoteServerUrl)
	{
		this.remoteServerUrl = remoteServerUrl;
	}

	public String getRemoteServerName()
	{
		return remoteServerName;
	}

	public void setRemoteServerName(String remoteServerName)
	{
		this.remoteServerName = remoteServerName;
	}

	public String getInitiatingServerUrl()
	{
		return initiatingServerUrl;
	}
	
	public void setInitiatingServerUrl(String initiatingServerUrl)
	{
		this.initiatingServerUrl = initiatingServerUrl;
	}
}
