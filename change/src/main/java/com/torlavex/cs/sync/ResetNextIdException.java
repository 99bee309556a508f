/*
 * Unchecked exception carrying the next sync ID to restart from; the value appears in the message
 * and is returned by getNewNextId.
 */
package com.torlavex.cs.sync;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;

@Version("@(#) %full_filespec: ResetNextIdException.java,3:java:W#1 %")
public class ResetNextIdException extends ChangeRuntimeException {
	private static final long serialVersionUID = 1L;

	private final long newNextId;

	public ResetNextIdException(long newNextId) {
		super("A task database's next sync ID off. Resetting to " + newNextId + " and start over.");
		this.newNextId = newNextId;
	}
	
	public long getNewNextId() {
		return newNextId;
	}

}
