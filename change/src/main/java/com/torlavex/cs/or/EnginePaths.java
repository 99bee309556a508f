package com.torlavex.cs.or;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.util.ServiceLocator;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

/**
 * Loads and stores engine paths for databases.
 */
@Version("@(#) %full_filespec: EnginePaths.java,6:java:W#1 %")
public class EnginePaths
{
    private static final Logger log = Logger.getLogger( EnginePaths.class );

    private final ConcurrentMap<String, String> enginePaths;

    public EnginePaths()
    {
        enginePaths = new ConcurrentHashMap<String, String>();
    }

    /**
     * @param database a valid database
     * @return the database server-encoded engine path for the specified database
     */
    public String getEnginePath( String database )
    {
        // Checked without a lock. Two threads may both query an uncached path; putIfAbsent keeps
        // the first stored value, but each caller returns the value it fetched. ConcurrentHashMap
        // rejects a null path with a NullPointerException.
        String path = enginePaths.get( database );
        if ( path == null )
        {
            // engine path hasn't been read yet, let's try one.
            path = askDatabase( database );
            enginePaths.putIfAbsent( database, path );
        }
        return path;
    }

    /**
     * Cleared entries are fetched again on their next lookup.
     */
    public void refresh()
    {
        enginePaths.clear();
    }

    private String askDatabase( String database )
    {
        try
        {
            return ServiceLocator.accentApi().getEngineDatabasePath( database );
        }
        catch ( ChangeRuntimeException e )
        {
            log.debug( "failed to get normalized database path", e );
            // Nothing is cached on failure, so the next call asks the database again.
            throw ChangeRuntimeException.forResource( e, "unableToConnectToDatabaseX", database );
        }
    }
}
