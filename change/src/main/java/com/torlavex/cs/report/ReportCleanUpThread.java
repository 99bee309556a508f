package com.torlavex.cs.report;

import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Background thread that deletes expired report files under the wsfiles directory. It is paused,
 * resumed and stopped through setters.
 */
public class ReportCleanUpThread extends Thread 
{ 
	final static Logger log = Logger.getLogger(ReportCleanUpThread.class);

	private volatile boolean	StopState  = false;
	private volatile boolean pauseThread = false;

	public ReportCleanUpThread()
    {
		this.setName("Report Expunger");
    }

	//time in milliseconds
	private final static long ONE_MINUTE          = 60000;   //one minute Thread sleep
	/**
	 * 5 × 60000 = 300000 ms.
	 */
	private final static long ONE_MINUTE_FIVEMIN  = 5 * 60000; 	  //five minute Thread sleep
	public void run()
	{
		while(!getStopState())
		{
			try
			{
				if(this.getPauseThread())
				{
					sleep(ONE_MINUTE_FIVEMIN);
				}
				else
				{
					// Waits 60 minutes (3600000 ms) between cleanup passes. While paused, it
					// checks the flag again every 5 minutes.
					sleep(ONE_MINUTE * 60);
                    //check again in case the thread was paused during the sleep
					if ( !this.getPauseThread() )
					{
						//Clean up report
						cleanWsfilesDir();
					}
				}
			}
			catch(InterruptedException ie)
			{
				log.info("Stopping the thread '"+this.getName()+"'.");
				// Sets again the interrupt flag that InterruptedException cleared, then leaves the
				// loop.
				this.interrupt();
				break;
			}
			catch(Exception e)
			{
				// Any other error is logged and the loop goes on, so one failed pass does not end
				// cleanup.
				log.error("Exception in ReportCleanUpThread: ",e);
			}
		} //endWhile
	}

	/**
	 * This method will clean the report files saved in the wsfiles directory, which are older than ReportSaveLimit.
	 * first level is the user's directory and each such directory contains the report's files.
	 * [USER_NUMBER]/reportfile
	 */
	private void cleanWsfilesDir()
	{
		if ( this.getPauseThread() )
			return;

		// One timestamp is used for the whole pass. A file expires when lastModified plus
		// ReportSaveLimit is below it. Example: with a limit of 3600000, a file is deleted once it
		// is more than an hour old.
		long currentTime = (new Date()).getTime();

		File temp_dir = new File(PTUtility.getWsfilesDir());
		if (!temp_dir.exists())
		{
			// nothing to clean if the wsfiles directory doesn't exist
			log.info("Error: cleanWsfilesDir: Visible Web directory " + temp_dir.toString() + " doesn't exist. Problem with Rational Change Installation");
			return;
		}

		//location string array, list 
		String[] locations = temp_dir.list();
		for (int i = 0; i < locations.length; i++) 
		{
			File user_dir = new File(PTUtility.getWsfilesDir(), locations[i]);		
			if (user_dir.isDirectory())
			{	
				//find file locations 
				String[] reportFiles  = user_dir.list();
				for (int j = 0; j < reportFiles.length; j++) 
				{
					File tempFile = new File(PTUtility.getWsfilesDir(locations[i]), reportFiles[j]);
					if (tempFile.lastModified() + PTUtility.getSystemData().GetReportSaveLimit() < currentTime) 
					{
						// Only writable files are tried. A failed delete is logged and tried again
						// on the next pass.
						if (tempFile.canWrite() && !tempFile.delete())
							log.info("cleanWsfilesDir: Unable to delete user file : " + locations[i] +  ": " + tempFile.toString());
					}
				}
			}
			else 
			{	//if temp file is not a directory
				// Plain files at the top level expire by the same rule.
				if (user_dir.lastModified() + PTUtility.getSystemData().GetReportSaveLimit() < currentTime) 
				{
					if (user_dir.canWrite() && !user_dir.delete())
			    			log.info("cleanWsfilesDir: Unable to delete file " + user_dir.toString());
				}									
			}
		}  //end for
		return;
	} //end cleanWsfilesDir()

	public boolean getStopState()
	{
		return this.StopState;
	}
	public void setStopState(boolean _Stop)
	{
		this.StopState = _Stop;
		// The interrupt wakes a sleeping run loop, so a stop takes effect without waiting out
		// the sleep.
		if (_Stop)
			this.interrupt();
		return;
	}

	public void setPauseThread(boolean pauseState)
	{
		pauseThread = pauseState;
		if (pauseState)
		{
			// The message is logged at info level, but only when debug logging is enabled.
			if( log.isDebugEnabled()  )
				log.info("Pausing the Report Session Manager");			
		}
		else
			if( log.isDebugEnabled()  )
				log.info("Resuming Report Session Manager");					
	}

	public boolean getPauseThread()
	{
		return pauseThread;
	}
}  // end Class
