/*
 * Keeps one CcmObjectRegistrar connection per database name. getObjectRegistrar creates a
 * connection lazily, and fixObjectRegistrar drops it; fixObjectRegistrar is also called by each
 * connection's failure callback. A dropped database is remembered as disconnected, so its next
 * successful connect logs a reconnection. All map and set access runs under one lock, so
 * connecting to one database blocks lookups for every other database until it finishes.
 */
package com.torlavex.cs.or;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.jrfc.RFC_Address;
import com.torlavex.cm.jrfc.RFC_ConnectionCallback;
import com.torlavex.cm.jrfc.objreg.CcmObjectListener;
import com.torlavex.cm.jrfc.objreg.CcmObjectRegistrar;
import com.torlavex.cm.jrfc.objreg.JEvent;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: ObjectRegistrars.java,21:java:W#1 %")
public class ObjectRegistrars
{
    private static final Logger log = Logger.getLogger( ObjectRegistrars.class );

    /**
     * Guards both registrars and disconnectedDatabases.
     */
    private final Object lock;
    private final Map<String, CcmObjectRegistrar> registrars;
    /**
     * Names of databases that were marked disconnected and have not yet connected again.
     */
    private final Set<String> disconnectedDatabases;

    public ObjectRegistrars()
    {
        lock = new Object();
        registrars = new HashMap<String, CcmObjectRegistrar>();
        disconnectedDatabases = new HashSet<String>();
    }

    public CcmObjectRegistrar getObjectRegistrar( String database )
    {
        synchronized ( lock )
        {
            CcmObjectRegistrar registrar = registrars.get( database );
            // On a cache miss the connection is made while the lock is held. If it fails, nothing
            // is cached and the next call tries again.
            if ( registrar == null )
            {
                try
                {
                    registrar = connect( database );
                    registrars.put( database, registrar );
                    // remove returns true only for a database that was marked disconnected
                    // earlier, so a first-ever connection logs nothing.
                    if ( disconnectedDatabases.remove( database ) )
                        log.info( "Reconnected to object registrar for database " + database );
                }
                catch ( CcmException e )
                {
                    throw ChangeRuntimeException.forResource(
                            e, "cantReachObjregForDatabaseX", database );
                }
            }
            return registrar;
        }
    }

    private CcmObjectRegistrar connect( String database )
            throws CcmException
    {
        // The registrar address and the engine path are both looked up by database name; the
        // engine path comes from a shared cache.
        String objectRegistrarAddress = ServiceLocator.accentApi().getObjectRegistrarAddress( database );
        String enginePath = ServiceLocator.enginePaths().getEnginePath( database );
        CcmObjectRegistrar registrar = new CcmObjectRegistrar(
                new RFC_Address( objectRegistrarAddress ),
                new Acc_String( enginePath ),
                NullObjectListener.INSTANCE,
                new ConnectionFailureCallback( database ) );
        // send an empty event to be sure we're really connected.
        registrar.reportEvents( database, "", new JEvent[0] );
        return registrar;
    }

    public void fixObjectRegistrar( String database )
    {
        synchronized ( lock )
        {
            // A warning is logged only if a cached registrar existed. The database is marked
            // disconnected either way, so even a database that never connected logs "Reconnected"
            // on its next success.
            if ( registrars.remove( database ) != null )
                log.warn( "Lost connection to object registrar for database " + database );
            disconnectedDatabases.add( database );
        }
    }

    /**
     * Object listener meant to prevent events from ever reaching us. If we receive an event,
     * we'll assert. Just a sanity check that we were blocked by the object registrar.
     */
    private static class NullObjectListener implements CcmObjectListener
    {
        public static final NullObjectListener INSTANCE = new NullObjectListener();

        @Override
        public void reportObjectEvents( JEvent[] events )
        {
            // This assertion only fires when assertions are enabled; otherwise incoming events are
            // silently ignored.
            assert false : "received OR events that we shouldn't have registered for: " + Arrays.asList( events );
        }
    }

    private class ConnectionFailureCallback implements RFC_ConnectionCallback
    {
        private final String database;

        private ConnectionFailureCallback( String database )
        {
            this.database = database;
        }

        @Override
        public void reportConnectionFailure( RFC_Address address, Exception e )
        {
            // Because this is an inner class, it drops the entry in the owning instance, and the
            // next getObjectRegistrar call reconnects.
            fixObjectRegistrar( database );
        }
    }
}
