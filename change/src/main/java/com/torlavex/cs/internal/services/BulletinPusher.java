/*
 * Runnable that forwards the local bulletin board to one remote server: it waits for bulletins
 * newer than the last pushed stamp, sends them through the remote server service and repeats until
 * interrupted. A failed send waits before retrying with the same stamp. Interrupts end the loop,
 * whether raised by the retry sleep or left set by BulletinBoard.awaitBulletins.
 */
package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * A worker that pushes local changes to one remote server.
 */
@Version("%full_filespec: BulletinPusher.java,2:java:W#1 %")
public class BulletinPusher implements Runnable
{
    private static final Logger log = Logger.getLogger(BulletinPusher.class);
    private final RemoteServer remote;
    private final BulletinBoard bulletinBoard;
    /**
     * STAMP of the last batch the remote accepted; it is updated only after a successful dispatch.
     */
    private String lastStamp = "";

    public BulletinPusher( RemoteServer remote, BulletinBoard bulletinBoard )
    {
        this.remote = remote;
        this.bulletinBoard = bulletinBoard;
    }

    @Override
    public void run()
    {
        log.info( "Pushing bulletins to remote server '" + remote.getName() + ".'" );

        try
        {
            while( !Thread.currentThread().isInterrupted() )
            {
                try
                {
                    pushBulletinsOnce();
                }
                catch( InterruptedException e )
                {
                    Thread.currentThread().interrupt();
                    break;
                }
                catch( Exception e )
                {
                    // Any other error is logged and the loop polls the board again at once.
                    log.error(
                            "Unexpected error while pushing minor changes to remote servers. Will try again soon.",
                            e );
                }
            }
        }
        finally
        {
            log.info( "Stopped bulletins to remote server '" + remote.getName() + ".'" );
        }
    }

    private void pushBulletinsOnce() throws InterruptedException
    {
        Map<String, Object> bulletins = bulletinBoard.awaitBulletins( lastStamp );
        // An empty map means the board's wait timed out; returning lets run recheck the interrupt
        // flag.
        if( bulletins.isEmpty() ) return;
        try
        {
            ServiceLocator.remoteServerFactory().connectTo(
                    remote.getUrl() ).dispatchBulletins( bulletins );
            lastStamp = (String) bulletins.get( BulletinBoard.STAMP );
        }
        catch( Exception e )
        {
            try
            {
                long millis = ServiceLocator.appSettings().getAbsLong( "remote_unavailable.retry_every_secs", 120 );
                // Waits the configured number of seconds (default 120) so an unreachable remote is
                // not retried in a tight loop; lastStamp is unchanged, so the same bulletins are
                // resent.
                TimeUnit.SECONDS.sleep( millis );
            }
            catch( InterruptedException ex2 )
            {
                throw ex2;
            }
        }
    }

}
