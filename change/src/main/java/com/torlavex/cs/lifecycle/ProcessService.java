/*
 * Adds operations for installing a process definition file, removing the current process, loading
 * and unloading a process, and refreshing configuration-file attributes.
 */
package com.torlavex.cs.lifecycle;

import com.torlavex.cs.config.AttributeEntry;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * interface to describe the process service
 * @see ProcessServiceImpl
 */
public interface ProcessService extends ProcessSource
{
    public static final String SCCS_ID = "@(#) %full_filespec: ProcessService.java,3:java:W#1 %"; //$NON-NLS-1$

	public void installProcess(File processDefinitionFile) throws IOException;
	public void uninstallCurrentProcess();
	public boolean loadProcess() throws IOException;
	public void unloadProcess();
	public void reloadCfgAttributes(Collection<AttributeEntry> attributes);
}
