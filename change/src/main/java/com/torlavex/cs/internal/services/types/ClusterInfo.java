package com.torlavex.cs.internal.services.types;

import java.io.Serializable;

/**
 * This class is a general object that is used to store information about the
 * cluster as a whole.
 */

public class ClusterInfo implements Serializable
{

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * centralServerEncoding is not set by the constructor and stays null until
	 * setCentralServerEncoding is called.
	 */
	private String clusterGuid;
	private String centralServerName;
	private String centralServerEncoding;

	public ClusterInfo(String clusterGuid, String centralServerName)
	{
		this.clusterGuid = clusterGuid;
		this.centralServerName = centralServerName;
	}

	public String getClusterGuid()
	{
		return clusterGuid;
	}

	public String getCentralServerName()
	{
		return centralServerName;
	}

	/**
	 * Stores the central server's encoding.
	 * 
	 * @param encoding
	 *            the encoding of the central server
	 */
	public void setCentralServerEncoding(String encoding)
	{
		centralServerEncoding = encoding;
	}

	public String getCentralServerEncoding()
	{
		return centralServerEncoding;
	}

	/**
	 * Null is stored as an empty string. The constructor keeps a null name as given.
	 */
	public void setCentralServerName(String centralServerName)
	{
		this.centralServerName = 
				centralServerName==null ? "" : centralServerName; 
	}

}
