package com.torlavex.cs;

import com.torlavex.cs.user.UserInfo;

import java.util.Date;

/**
 * Lets a caller find out whether another user changed an object after the caller loaded it.
 */
public interface ModifyService {
	public static final String SCCS_ID = "@(#) %full_filespec: ModifyService.java,1:java:W#1 %";
	/**
	 * An object is considered stale if since the load, someone else
	 * modified it. 
	 * 
	 * @param userInfo the user performing the operation
	 * @param objectId the object
	 * @param loadTime the last "load"
	 * @return true if the object is stale
	 */
	boolean isViewStale(UserInfo userInfo, String objectId, Date loadTime);
}
