/*
 * Unchecked exception carrying a sync log GUID; the same value goes into the message and is
 * returned by getActualGuid.
 */
package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;

@Version("%full_filespec: MismatchedSyncLogGuidException.java,1:java:W#1 %")
public class MismatchedSyncLogGuidException extends ChangeRuntimeException{

	private final String actualGuid;

	public MismatchedSyncLogGuidException(String actualGuid) {
		super("Mismatched sync log GUID. Expected " + actualGuid + ".");
		this.actualGuid = actualGuid;
	}

	public String getActualGuid(){
		return this.actualGuid;
	}
}
