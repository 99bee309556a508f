package com.torlavex.cs.remote;

import com.torlavex.cs.internal.services.types.DatabaseEntry;

import java.io.Serializable;
import java.util.List;

/**
 * A representation of a remote server.
 */
public class RemoteServer implements Serializable, Comparable<RemoteServer> {

    /**
     * Version 1 of the serialized form. Changing the fields without changing this number can break
     * reading objects stored earlier.
     */
    private static final long serialVersionUID = 1L;

    /** The URL of the remote server. */
	private String url;
	
    /** The user friendly name of the remote server. */
	private final String name;
	
    /** The time of the last integration with this remote server. */
	private long timestamp;
	
    /** Whether this remote server is available. */
	private boolean isAvailable;
	
    /**
     * Stays null when the constructor that takes a release level is used. Only the list
     * constructor or setDatabases fills it.
     */
    private List<DatabaseEntry> databases;
    
    // -1 when the release level of the remote server is unknown.
    private int releaseLevel = -1;

    /**
     * Constructor for creating a remote change server.
     * 
     * @param url A URL to a Change server.
     * @param name The user friendly name of the remote server.
     */
    public RemoteServer(String url, String name, long timestamp, int releaseLevel) {
        super();
        this.url = url;
        this.name = name;
        this.timestamp = timestamp;
        // Both constructors start a server as available.
        this.isAvailable = true;
        this.releaseLevel = releaseLevel;
    }
    
	/**
	 * Constructor for creating a remote change server.
	 * 
	 * @param url
	 *            A URL to a Change server.
	 * @param name
	 *            The user friendly name of the remote server.
	 */
	public RemoteServer(String url, String name, List<DatabaseEntry> databases, long timestamp) {

        // This constructor leaves releaseLevel at its -1 default, meaning the level is unknown.
        super();
		this.url = url;
		this.name = name;
		this.databases = databases;
		this.timestamp = timestamp;
		this.isAvailable = true;
	}

	/**
	 * Returns the URL of the remote server.
	 * 
	 * @return The URL of the remote server.
	 */
	public String getUrl() {
		return this.url;
	}

	/**
	 * Returns the user friendly name of the Change server provided at the time
	 * this object was instantiated.
	 * 
	 * @return The user friendly name of the remote change server.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Returns the list of Change databases of the remote server.
	 * 
	 * @return The list of Change database {@link DatabaseEntry}s.
	 */
	public List<DatabaseEntry> getDatabases() {
		return this.databases;
	}

    /**
     * Sets the list of databases for a server.
     * 
     * @param databases The list of databases.
     */
    public void setDatabases(List<DatabaseEntry> databases) {
        this.databases = databases;
	}

	/**
	 * Compares two remote servers based on their user friendly names.
	 */
	@Override
	public int compareTo(RemoteServer other) {
		// Ordering is by name ignoring case, while equals goes by URL only. Two servers with names
		// differing only in case compare as 0, so a sorted set keeps just one of them.
		return this.getName().compareToIgnoreCase(other.getName());
	}

	public boolean isAvailable() {
		return isAvailable;
	}

	public void setAvailable(boolean isAvailable) {
		this.isAvailable = isAvailable;
	}
	
	@Override
	public boolean equals(Object other){
	    boolean result = false;
	    if(this == other){
	        result = true;
	    }else if(other != null){
	        RemoteServer server = (RemoteServer) other;
	        // Only the URL decides equality; name, time stamp, availability and release level are
	        // not compared.
	        result = server.getUrl().equals(this.url);
	    }
	    return result;
	}

	@Override
	public int hashCode(){
	    // Only the URL takes part, in line with equals.
	    return this.url == null ? 0 : this.url.hashCode();
	}

	/**
	 * Gets the last time stamp this remote server was integrated with.
	 * @return The time stamp.
	 */
	public long getLastTimeStamp() {
		return timestamp;
	}

	/**
	 * Sets the last time stamp this remote server was integrated with.
	 * @param timestamp The time stamp.
	 */
	public void setLastTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

    /**
     * Sets the URL of the remote server.
     * 
     * @param url The URL of the remote server.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the releaseLevel
     */
    public int getReleaseLevel() {
        return releaseLevel;
    }
    
    /**
     * Sets the release level.
     * @param releaseLevel the releaseLevel to set
     */
    public void setReleaseLevel(int releaseLevel) {
        this.releaseLevel = releaseLevel;
    }
    
    @Override
    public String toString() {
        // Returns the user friendly name, so lists and logs show the name rather than the URL.
        return this.name;
    }
}
