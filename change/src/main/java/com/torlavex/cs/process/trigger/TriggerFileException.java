/*
 * Exception for trigger failures tied to one file: it keeps that file's name next to the message
 * and cause it passes to TriggerException.
 */
package com.torlavex.cs.process.trigger;

public class TriggerFileException extends TriggerException {
	
    public final static String SCCS_ID="@(#) %full_filespec: TriggerFileException.java,1:java:W#1 %";

	private final String fileName;
	
	public TriggerFileException(String format, String fileName, Throwable cause) {
		super(format, cause);
		this.fileName = fileName;		
	}

	public String getFileName() {
		return fileName;
	}

}
