package com.torlavex.cs.util;

import com.torlavex.cs.util.date.DateUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Utility class to log the server startup and shutdown events
 * The startup and shutdown events are logged in upTime.log in the system directory.
 * Format:
 * <event_name>|<timestamp in milliseconds>|<formatted date>
 */
public class ServerLogUtility {
	
	private static Logger log = Logger.getLogger(ServerLogUtility.class);
	private static final String ENCODING = "UTF-8";
	private static final String DELIMITER = "|";
	
	/**
	 * Used for writing SERVER_STARTUP event to the upTime.log file
	 */
	public static void logServerStartup() {
		updateServerUpTimeLog("SERVER_STARTUP");
	}

	/**
	 * Used for writing SERVER_SHUTDOWN event to the upTime.log file
	 */
	public static void shutdown() {
		log.info("Calling ServerLogUtility.shutdown");
		updateServerUpTimeLog("SERVER_SHUTDOWN");
		log.info("ServerLogUtility.shutdown completed.");
	}
	
	private static void updateServerUpTimeLog(String eventName) {
		BufferedWriter output = null;
		try {
		  // The system dir path must end with a separator, since the name is appended directly.
		  File file = new File(PTUtility.getSystemDir()+"upTime.log");
		  // Append mode adds one line per event and creates the file if absent.
		  FileOutputStream fos = new FileOutputStream(file, true);
		  output = 
			    new BufferedWriter(new OutputStreamWriter(fos, ENCODING));
		  Date date = new Date();
		  // A line reads e.g. SERVER_STARTUP|<millis>|<formatted date>.
		  output.write(
					  eventName + DELIMITER +
					  date.getTime() + DELIMITER +
					  DateUtils.formatAsUnambiguousDateTime(date) +
					  PTUtility.Line_Separator);
		}
		catch ( Exception e ) {
			log.fatal("Error occurred while reading/writing the upTime.log file",e);	
		}finally {
		  // Closing flushes the buffered line to the file.
		  if ( output != null) {
			  try {
				  output.close();
			  }catch(Exception e)	{
				  log.fatal("Error occurred while closing the BufferedWriter");
			  }
			}
		}
	}

}
