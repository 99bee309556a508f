package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.remote.RemoteServers;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.util.Generic;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * A dynamic collection of {@link BulletinPusher bulletin pushers}. One worker
 * per remote server.
 * 
 */
@Version("%full_filespec: BulletinPushers.java,1:java:W#1 %")
public class BulletinPushers
{
    private static final Logger log = Logger.getLogger(BulletinPusher.class);

    private final RemoteServers remoteServers;
    private final BulletinBoard bulletinBoard;
    private final ExecutorService threads = Executors.newCachedThreadPool(new NamedThreadFactory(
            "Bulletin pusher"));
    private final Object lock = new Object();
    /**
     * Guarded by lock and keyed by remote server URL, with at most one worker per URL.
     */
    private final Map<String, Future<?>> workers = Generic.hashMap();

    /**
     * Create a new set of bulletin pushers. The worker threads will start when
     * you call {@link #start()}.
     * 
     * @param remoteServers
     *            Remote servers connected to a central server
     * @param bulletinBoard
     *            Local bulletins ready to be pushed to remote servers.
     */
    public static BulletinPushers forCentralServer(RemoteServers remoteServers,
            BulletinBoard bulletinBoard)
    {
        final BulletinPushers pusher = new BulletinPushers(remoteServers, bulletinBoard);
        // Registered before start(), so a configuration change starts workers even if start() was
        // never called.
        remoteServers.addListener(new RemoteServerListener()
        {
            @Override
            public void remoteConfigurationDidChange()
            {
                pusher.refresh();
            }
        });
        return pusher;
    }

    private BulletinPushers(RemoteServers remoteServers, BulletinBoard bulletinBoard)
    {
        this.remoteServers = remoteServers;
        this.bulletinBoard = bulletinBoard;
    }

    /** Start or restart all worker threads. */
    public void start()
    {
        refresh();
    }

    /** Start or restart worker threads as needed. */
    private void refresh()
    {
        // Read outside the lock; the list is then used unchanged while the lock is held.
        List<RemoteServer> servers = remoteServers.getRemoteServers();
        synchronized (lock)
        {
            log.debug("Checking bulletin pushers for all remote servers.");
            stopStaleWorkers(servers);
            for (RemoteServer server : servers)
            {
                Future<?> worker = workers.get(server.getUrl());
                // A live worker is kept. A finished or cancelled worker falls through and is
                // replaced.
                if (worker != null && !worker.isDone())
                {
                    log.debug("Already pushing snapshots to '" + server.getUrl() + "'.");
                    continue;
                }
                // Servers below release level 150 get no pusher. The check repeats on every
                // refresh.
                if( server.getReleaseLevel() < ServiceUtils.v5_1_02 ) {
                    log.debug( "Remote server to old. Will not push bulletins to " + server.getUrl() );
                    continue;
                }
                Future<?> newWorker = threads.submit(new BulletinPusher(server, bulletinBoard));
                workers.put(server.getUrl(), newWorker);
            }
        }
    }

    private void stopStaleWorkers(List<RemoteServer> currentServers)
    {
        // The caller must hold lock.
        assert Thread.holdsLock(lock);

        // Iterates over a copy of the keys, so removing entries from workers below is allowed.
        Set<String> knownServers = Generic.hashSet(workers.keySet());
        for (RemoteServer server : currentServers)
        {
            knownServers.remove(server.getUrl());
        }
        for (String name : knownServers)
        {
            Future<?> worker = workers.remove(name);
            assert worker != null : "tried to remove pusher for unknown remote server";
            log.info("Remote server at '" + name + "' "
                    + "is no longer known to this central server.");
            // cancel(true) interrupts the pusher thread, which ends its loop.
            worker.cancel(true);
        }
    }

    /** Stop all worker threads. */
    public void stop()
    {
        // Interrupts all pushers. The pool stays usable, so start() can submit new workers.
        synchronized (lock)
        {
            for (Future<?> worker : workers.values())
            {
                worker.cancel(true);
            }
            workers.clear();
        }
    }
}
