package com.torlavex.cs.util;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
* This class will run 'command' and store the standard output in a
* String and return this string.
*/
class RunCommand 
{
	
	static Logger log = Logger.getLogger(RunCommand.class);
    
	/**
	 * Returns the command's standard output, or "ERROR_STATE" on failure.
	 */
	static String run (String command)
    {
		return run(command, null);
    }

	static String run (String command, String inputString)
    {
		return run(Collections.list(new StringTokenizer(command)).toArray(new String[0]), inputString);
    }

	/**
	 * Each element is one argument, so an argument may hold spaces.
	 */
	static String run (String[] command, String inputString)
    {
        String result = null;
        try
        {
            // Start the process running
        	Process proc = java.lang.Runtime.getRuntime().exec(command);
        	// Create a thread to read the error stream.
        	new StreamGobbler(proc.getErrorStream()).start();

            // If the input string parameter is null, the output of this
            // process is read and returned.
            if (inputString == null)
            {
            	// Use a future so we can use the output
            	ExecutorService executor = Executors.newSingleThreadExecutor();
            	try
            	{
            		// Stdout is read on another thread. get blocks until the stream ends, which is
            		// usually when the process exits.
            		StreamGobblerCallable sgc = new StreamGobblerCallable(proc.getInputStream());
            		Future<String> output = executor.submit(sgc);
            		result = output.get();
            	}
            	finally
            	{
            		// shutdown lets the single executor thread end after its one task.
            		executor.shutdown();
            	}
            }
            else
            {
            	//value in stdin or cmd line
            	
            	new StreamGobbler(proc.getInputStream()).start(); //empty stdout stream
            	// In this branch stdout is drained and discarded, so result stays null and a
            	// successful run returns null.
            	String value = inputString;
	                // An empty input string writes nothing to stdin.
	                if(!value.equals("")) {
	                
		                // Write the value into the process input stream. The stream
		                // is left open.
	            	BufferedWriter processInputStream = new BufferedWriter(new OutputStreamWriter(proc.getOutputStream()));
	                processInputStream.write(value);
	                // The line separator ends the input line so a program reading a line can
	                // proceed.
	                processInputStream.write(PTUtility.Line_Separator); //terminate the input line
	                processInputStream.flush();
	                }
            }
            
            // Waits for the sub-process to finish
            int val = proc.waitFor();

            // Only exit code 0 returns the result. A non-zero code, or any Throwable, returns
            // "ERROR_STATE".
            if (val == 0) {
              return result;
            } 
            else
            {
                log.error ("Process returned non-zero results, this usually indicates an error occurred.");
                return("ERROR_STATE");
            }
            
       }
        catch (Throwable e)
        {
            log.error("Could not execute the command:" + e.getMessage());
            log.error(e);
            return("ERROR_STATE");
        }
      
    }

}
