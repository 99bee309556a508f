package com.torlavex.cs.lifecycle;

/**
 * Gives access to the current {@link CrProcess} instance installed in the
 * system.
 */
public interface ProcessSource {
	public static final String SCCS_ID = "@(#) %full_filespec: ProcessSource.java,4:java:W#1 %";

	CrProcess getProcess();

	/**
	 * In ProcessServiceImpl, getProcess throws when this is false.
	 */
	boolean isProcessLoaded();
}
