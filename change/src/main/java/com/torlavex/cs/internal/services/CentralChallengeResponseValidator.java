package com.torlavex.cs.internal.services;

import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.util.ServiceLocator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class ensures that a client is communicating with a valid Central Server
 * in the Change configuration.
 * 
 * 
 */
class CentralChallengeResponseValidator
{
    /**
     * Written by pool threads and read by the caller, hence volatile.
     */
    private volatile boolean isValid = false;
    private volatile boolean isDone = false;
    private final String challengeResponseString;
    private final Object lock;

    private String validatedCentralServerUrl = null;

    // No more than 1000 central server checks run at a time; further checks
    // run on the calling thread.
    private final ExecutorService executor = new ThreadPoolExecutor( 0, 1000, 60L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(), new NamedThreadFactory(
                    "Central challenge response validator" ), new ThreadPoolExecutor.CallerRunsPolicy() );

    /**
     * Each instance answers one isValid() call, because that call shuts the executor down.
     */
    CentralChallengeResponseValidator(String challengeResponseString)
    {
        this.challengeResponseString = challengeResponseString;
        lock = new Object();
    }

    // Call all central servers associated with the configuration asynchronously
    // to determine if any of the central servers returns true for a valid
    // identifier.
    private void validateAgainstAllCentralServers()
    {

        for( String centralServerUrl : RemoteServerConfiguration.getInstance().getAllCentralServerUrls() )
        {
            // connectTo runs on the calling thread, so a malformed central URL throws from
            // isValid() before any wait.
            CentralServerService centralService = ServiceLocator.centralServerFactory().connectTo(
                    centralServerUrl );
            final String centralUrl = centralServerUrl;

            executor.execute( new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // A false answer or a failure leaves the result untouched. If several
                        // servers answer true, whichever writes last sets the URL.
                        if( centralService.validateChallengeResponseString( challengeResponseString ) )
                        {
                            validatedCentralServerUrl = centralUrl;
                            isValid = true;
                            isDone = true;
                            synchronized( lock )
                            {
                                lock.notify();
                            }
                        }
                    }
                    catch( Exception e )
                    {
                        // This central server is not responding, must
                        // continue to wait for others
                    }
                }
            } );
        }

    }

    /**
     * This method blocks until this server is either validated to the challenge
     * response string or the response timeout has passed.
     */
    ChallengeResponseValidationResult isValid()
    {
        validateAgainstAllCentralServers();

        // Verify not already done
        if( !isDone )
        {
            // Under CallerRunsPolicy a check can already have finished on this thread, which is
            // why isDone is tested first.
            synchronized( lock )
            {
                try
                {
                    // The setting is in seconds; the default of 15 waits up to 15000 ms, less if a
                    // server answers true first.
                    int remoteTimeout = (int) ServiceLocator.appSettings().getAbsLong(
                            "servlet.remote.response_timeout_secs", 15 );
                    long timeoutMs = remoteTimeout * 1000;
                    long deadline = System.currentTimeMillis() + timeoutMs;
                    while( !isDone )
                    {
                        long remaining = deadline - System.currentTimeMillis();
                        if( timeoutMs > 0 && remaining <= 0 )
                        {
                            break;
                        }
                        lock.wait( timeoutMs > 0 ? remaining : 0 );
                    }
                }
                catch( InterruptedException e )
                {
                    // Ignored; the result collected so far is returned.
                }
            }
        }
        // If still alive then kill all threads.
        executor.shutdownNow();
        // Reflects only answers received before the wait ended; a later true answer is not
        // reported.
        return new ChallengeResponseValidationResult(isValid, validatedCentralServerUrl);
    }
}
