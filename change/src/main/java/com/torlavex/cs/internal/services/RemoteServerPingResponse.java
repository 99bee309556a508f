/*
 * Serializable holder for a ping answer, carrying a response string, a configuration timestamp and
 * a release level. The response setter takes a ServiceUtils.RemoteServerResponse but keeps only
 * its toString form, so the getter returns plain text.
 */
package com.torlavex.cs.internal.services;

import java.io.Serializable;

public final class RemoteServerPingResponse implements Serializable 
{
	
    private static final long serialVersionUID = 1L;
    
    private String remoteResponse;
	private long remoteServerConfigurationTimeStamp;
	/**
	 * -1 means no release level was ever set; any value passed to setRemoteReleaseLevel replaces
	 * it.
	 */
	private int remoteReleaseLevel = -1;

	
	public String getRemoteResponse()
	{
		return remoteResponse;
	}
	
	
	public void setRemoteResponse(ServiceUtils.RemoteServerResponse remoteResponse)
	{
		// Only the text form is kept, so no enum type crosses serialization; a null argument
		// throws NullPointerException here.
		this.remoteResponse = remoteResponse.toString();
	}
	
	
	public long getRemoteServerConfigurationTimeStamp()
	{	
		return remoteServerConfigurationTimeStamp;
	}
	
		
	public void setRemoteServerConfigurationTimeStamp(long remoteServerConfigurationTimeStamp)
	{
		this.remoteServerConfigurationTimeStamp = remoteServerConfigurationTimeStamp;
	}


	/**
	 * @return Returns the remoteReleaseLevel.
	 */
	public int getRemoteReleaseLevel()
	{
		return remoteReleaseLevel;
	}


	/**
	 * @param remoteReleaseLevel The remoteReleaseLevel to set.
	 */
	public void setRemoteReleaseLevel(int remoteReleaseLevel)
	{
		this.remoteReleaseLevel = remoteReleaseLevel;
	}

}
