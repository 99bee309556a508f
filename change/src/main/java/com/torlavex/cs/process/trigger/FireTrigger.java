/*
 * Runs a shell trigger command as an external process and records any failure in fields instead of
 * throwing. A static block builds a library search path for bundled Perl libraries on Linux, SunOS
 * and AIX. The constructor wraps the command for cmd.exe or sh. run builds the child environment,
 * limits concurrent triggers with a static counter, starts the process, drains stdout and stderr
 * on two pool threads, and treats a nonzero exit status as failure. The temporary trigger file is
 * deleted afterwards unless debug is on.
 */
package com.torlavex.cs.process.trigger;

import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.util.PTUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class FireTrigger implements Runnable
{
    static final Logger log = Logger.getLogger(FireTrigger.class);
    /**
     * Counts run calls in progress across all instances, guarded by the class lock. It is
     * incremented before the limit check and decremented in the finally block, so runs rejected by
     * the limit are also counted while active.
     */
    private static int triggerCount = 0;
    private String[] commands;
    private String seperator;
    private String pathStr;
    private File startDirectory;
    private File tmpTriggerFile;
    private StringBuilder errMessages; 
    private boolean isUnix;
    private boolean exceptionOccured;
    private String exceptionMessage;
    /**
     * Stays null on any other OS, including Windows, in which case no library path variable is
     * set.
     */
    private static String ldLibPath = null;
    private static String osName = null;
    
    static
    {
    	// architecture directory of the bundled Perl CORE libs
    	String archPath = null;
    	// Lower-cased so the contains checks match regardless of how the OS name is capitalised.
    	osName = System.getProperty("os.name").toLowerCase();
    	if (osName.contains("linux")) {
    		archPath = "i686-linux-multi";
    	}
    	else if (osName.contains("sunos")) {
    		archPath = "sun4-solaris-multi";
    	}
    	else if (osName.contains("aix")) {
    		archPath = "aix-multi";
    	}
    	
		// The result has the form <dir>lib:<dir>perl:<dir>perl/lib/perl5/<version>/<arch>/CORE.
		// The web-inf directory is appended with no separator added.
		if(null != archPath) {
			String webInfDir = PTUtility.getWebInfDir();
	
			StringBuilder sb = new StringBuilder();
			sb.append(webInfDir);
			sb.append("lib");
			sb.append(":");
			sb.append(webInfDir);
			sb.append("perl");
			sb.append(":");
			sb.append(webInfDir);
			String perlVersion = PTUtility.getSystemData().getPerlVersion();
			sb.append("perl/lib/perl5/" + perlVersion + "/");
			sb.append(archPath);
			sb.append("/CORE");
	
			ldLibPath = sb.toString();
		}
    }

    /**
     * tmpFile is deleted at the end of run, on both success and failure, unless debug is on.
     */
    public FireTrigger(String pCommand, File start, File tmpFile)
    {
        startDirectory = start;
        tmpTriggerFile = tmpFile;
        errMessages = new StringBuilder("");
        exceptionOccured = false;
        exceptionMessage = "";
        
        commands = new String[3];
        // A command whose trimmed text starts with "perl " is rewritten, so "  perl x.pl" becomes
        // "ratlperl x.pl". Any other command is passed on unchanged.
        String cmd = pCommand;
        
        // Perl scripts are run through ratlperl.
        if (cmd.trim().startsWith("perl "))
        	cmd = "ratl" + cmd.trim();
 
        // This check uses the raw os.name and is case-sensitive, unlike the lower-cased checks in
        // the static block.
        if (System.getProperty("os.name").indexOf("Windows") != -1)
        {
            commands[0] = "cmd.exe";
            commands[1] = "/c";
            commands[2] = cmd;
            
            // The separator and the name of the PATH variable differ by platform and are used when
            // extending PATH in run.
            seperator = ";";
            pathStr = "Path";
            isUnix = false;
        }
        else
        {
            commands[0] = "sh";
            commands[1] = "-c";
            commands[2] = cmd;
            
            seperator = ":";
            pathStr = "PATH";
            isUnix = true;
        }
    }

    public void run()
    {
        ProcessBuilder procBuilder = new ProcessBuilder(commands);
        procBuilder.directory(startDirectory);
        Map<String, String> env = procBuilder.environment();
        
        // On Unix, PERL5LIB is set to
        // <perlDir>lib/perl5/<version>:<perlDir>lib/perl5/site_perl/<version>.
        if (isUnix)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(PTUtility.getPerlDir());
            sb.append("lib");
            sb.append(PTUtility.File_Separator);
            sb.append("perl5");
            sb.append(PTUtility.File_Separator);
            
            sb.append(PTUtility.getSystemData().getPerlVersion());
            sb.append(seperator);
            
            sb.append(PTUtility.getPerlDir());
            sb.append("lib");
            sb.append(PTUtility.File_Separator);
            sb.append("perl5");
            sb.append(PTUtility.File_Separator);
            sb.append("site_perl");
            sb.append(PTUtility.File_Separator);
            sb.append(PTUtility.getSystemData().getPerlVersion());

            env.put("PERL5LIB", sb.toString());
            // On AIX the library path is placed in LIBPATH, and also in LD_LIBRARY_PATH because
            // ldLibPath is non-null there.
            if( osName != null && osName.contains("aix")) {
            	env.put("LIBPATH", ldLibPath);
            }
            if( ldLibPath != null ) {
            	env.put("LD_LIBRARY_PATH", ldLibPath);
            } 
        }
        else
        {
            // On Windows any inherited PERL5LIB is cleared.
            env.put("PERL5LIB", "");
        }
        
        // Puts the Perl directory in front of the inherited PATH.
        env.put(pathStr, PTUtility.getPerlDir() + seperator + env.get(pathStr));
        env.put("SYNERGYChange_encoding", "UTF-8");
        env.put("system_encoding", System.getProperty("file.encoding"));

        Process proc = null;
        BufferedReader reader = null;
        BufferedReader errReader = null;
        int currentCount;
        synchronized (FireTrigger.class)
        {
            // The incremented value is captured under the lock, so the limit check compares this
            // run's own position rather than a value changed later by other threads.
            currentCount = ++triggerCount;
        }

        if (PTUtility.getDebug())
        {
            log.info("Incrementing trigger thread count to: " + triggerCount);
        }

        try
        {
            int maxTrigThreads = PTUtility.getSystemData().GetMaxTriggerThreads();

            // A limit of zero or less disables the check. With a limit of 4, a fifth concurrent
            // run fails here before starting a process, and its count is still released in the
            // finally block.
            if ((maxTrigThreads > 0) && (currentCount > maxTrigThreads))
            {
                throw new Exception("Failed to Execute Trigger: " + commands[2] + " (Max trigger thread threshold reached).");
            }

            proc = procBuilder.start();

            try
            {
                if (PTUtility.getSystemData().TriggerOutputIsUtf8())
                {
                    reader = new BufferedReader(new InputStreamReader(proc.getInputStream(), "UTF-8"));
                    errReader = new BufferedReader(new InputStreamReader(proc.getErrorStream(), "UTF-8"));
                }
                else
                {
                    reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                    errReader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
                }
            }
            catch (Exception ex)
            {
                // If wrapping the streams fails, the process is killed and the temp file removed
                // before the error propagates.
                if(!PTUtility.getDebug()) tmpTriggerFile.delete();
                proc.destroy();
                throw ex;
            }

            // Consume stdout
            BufferedReader input = reader;

            // Both streams are drained at the same time so the child cannot block on a full pipe.
            // One thread only logs stdout; the other logs stderr and collects it.
            ExecutorService es = Executors.newFixedThreadPool(2, new NamedThreadFactory("Read process streams"));
            es.execute(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        String line;
                        while ((line = input.readLine()) != null)
                        {
                            log.info(line);
                        }
                    }
                    catch (IOException ex)
                    {
                        log.error(ex);
                    }
                }
            });

            // Consume stderr
            final BufferedReader error = errReader;

            Future<String> futureStderr = es.submit(new Callable<String>()
            {
                public String call() throws Exception
                {
                    StringBuilder stderrContent = new StringBuilder();
                                                        
                    String line;
                    while ((line = error.readLine()) != null)
                    {
                        stderrContent.append(line);
                        stderrContent.append(PTUtility.Line_Separator);
                        log.info(line);
                    }

                    return stderrContent.toString();
                }
            });

            if (futureStderr != null)
            {
                try
                {
                    // Blocks until the stderr reader reaches end of stream. If the reader fails,
                    // both threads are interrupted and the error propagates.
                    errMessages = new StringBuilder(futureStderr.get());
                }
                catch (Exception ex)
                {
                    es.shutdownNow();
                    throw ex;
                }
            }

            if (errMessages.length() > 0)
            {
                // Drops the line separator appended after the last stderr line.
                errMessages.setLength(errMessages.length() - PTUtility.Line_Separator.length());
            }

            try
            {
                // Waits up to 60 seconds for the stdout reader to finish before interrupting it.
                es.shutdown();
                // Wait a while for existing tasks to terminate
                if (!es.awaitTermination(60, TimeUnit.SECONDS))
                {
                    es.shutdownNow(); // Cancel currently executing tasks

                    log.info("Attempting to shutdown down threads.");
                }

                // A nonzero exit fails the trigger. The message is the collected stderr text, or a
                // resource string naming the command when stderr was empty.
                if ((proc.waitFor()) != 0)
                {
                    if(!PTUtility.getDebug()) tmpTriggerFile.delete();
                    String errorMessage = errMessages.length() > 0 ? errMessages.toString()
                            : PTUtility.getSystemData().getResourceString("triggerErrorStatus", commands[2]);
                    throw new Exception(errorMessage);
                }
            }
            catch (Exception ex)
            {
                proc.destroy();
                throw ex;
            }
            finally
            {
                input.close();
                error.close();
            }

        }
        catch (Exception ex)
        {
            // The stderr text was already logged line by line, so it is logged again only when the
            // failure message differs from it.
            if (!errMessages.toString().equals(ex.getMessage()))
                log.info(ex.getMessage());
            
            // Failures are reported only through these fields; callers check getExceptionOccured
            // after run.
            exceptionMessage = ex.getMessage();
            exceptionOccured = true;
        }
        finally
        {
            // Runs on every path, so the temp file is removed and the counter released even when
            // the limit check or the process start fails.
            if(!PTUtility.getDebug()) tmpTriggerFile.delete();
            synchronized (FireTrigger.class)
            {
                --triggerCount;
            }
            if (PTUtility.getDebug())
            {
                log.info("Decrementing trigger thread count to: " + triggerCount);
            }

            // Closing again is harmless after the inner finally, and covers the case where that
            // block was never reached; IOExceptions here are ignored.
            try
            {
                if (reader != null)
                    reader.close();
                if (errReader != null)
                    errReader.close();
            }
            catch (IOException ex)
            {
            }

        }
    }

    public String getErrorMessages()
    {
        return errMessages.toString();
    }
    
    public String getExceptionMessage()
    {
        return exceptionMessage;
    }
    
    public boolean getExceptionOccured()
    {
        return exceptionOccured;
    }
}
