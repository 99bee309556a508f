package com.torlavex.cs.lifecycle;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface describing how a process is loaded.
 * @see ProcessLoaderImpl
 */
interface ProcessLoader
{
    /**
     * Implementations build a CrProcess from the stream, and read failures surface as IOException.
     */
    public static final String SCCS_ID = "@(#) %full_filespec: ProcessLoader.java,5:java:W#1 %"; //$NON-NLS-1$

	/**
	 * loads the process
	 * @param stream stream to read the form data from
	 * @return the process
	 * @throws IOException
	 */
	public CrProcess loadProcess(InputStream stream) throws IOException;
}
