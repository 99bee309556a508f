package com.torlavex.cs.or;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Make the appropriate calls to the object registrar from the central database
 * into all the database engines.
 */
@Version("@(#) %full_filespec: CentralOrEvents.java,15:java:W#1 %")
public class CentralOrEvents implements OrEvents
{
    /**
     * Set once at construction; every fire method only enqueues here, so callers return without
     * waiting for any database.
     */
    private final OrEventDispatcher dispatcher;

    public CentralOrEvents()
    {
        dispatcher = new OrEventDispatcher();
    }

    /**
     * Lets code in this package supply its own dispatcher instead of building one with its worker
     * thread pool.
     */
    CentralOrEvents(OrEventDispatcher dispatcher)
    {
        this.dispatcher = dispatcher;
    }

    /**
     * @param cvid central CID
     * @param attribute name of the changed attribute
     */
    public void changeCr( int cvid, String attribute )
    {
        // Central CVIDs always go out negated (see negative), matching the other fire methods.
        ChangeEvent event = new ChangeEvent( negative( cvid ), attribute );
        dispatcher.dispatchToAllDatabases( event );
    }

    /**
     * @param cvid central CID
     * @param attributes names of attributes
     */
    @Override
    public void fireChangeEvent( int cvid, Collection<String> attributes )
    {
        fireChangeEvents( Collections.singleton( cvid ), attributes );
    }

    /**
     * @param cvids central CIDs
     * @param attributes names of attributes; those starting with "_" are skipped
     */
    @Override
    public void fireChangeEvents( Collection<Integer> cvids, Collection<String> attributes )
    {
        List<ChangeEvent> events = new ArrayList<ChangeEvent>( attributes.size() );
        // One event per CVID and attribute pair. For example, 2 CVIDs and 3 attributes not
        // starting with "_" give 6 events, all handed over in a single dispatch. Empty input still
        // dispatches an empty list.
        for ( int cvid : cvids )
        {
            for ( String attribute : attributes )
                if ( !attribute.startsWith( "_" ) )
                    events.add( new ChangeEvent( negative( cvid ), attribute ) );
        }
        dispatcher.dispatchToAllDatabases( events );
    }

    /**
     * @param cvid Central CVID
     * @param taskId Central task ID
     */
    @Override
    public void fireTaskRelateEvent( int cvid, String taskId )
    {
        int negativeCvid = negative( cvid );
        // Task events skip the online check used by dispatchToAllDatabases; every database except
        // the central CR one gets them.
        for ( String database : allTaskDatabases() )
        {
            // Relate comes before related, and both go in one dispatch call, so they keep that
            // order in the database's queue.
            List<OrEvent> events = Arrays.asList(
                    new TaskRelateEvent( negativeCvid, taskId ), new TaskRelatedEvent( taskId, negativeCvid ) );
            dispatcher.dispatch( events, database );
        }
    }

    /**
     * @param cvid Central CVID
     * @param taskId Central task ID
     */
    @Override
    public void fireTaskUnrelateEvent( int cvid, String taskId )
    {
        int negativeCvid = negative( cvid );
        for ( String database : allTaskDatabases() )
        {
            List<OrEvent> events = Arrays.asList(
                    new TaskUnrelateEvent( negativeCvid, taskId ), new TaskUnrelatedEvent( taskId, negativeCvid ) );
            dispatcher.dispatch( events, database );
        }
    }

    /**
     * @return names of all databases except the central CR database
     */
    private List<String> allTaskDatabases()
    {
        List<DatabaseEntry> allDatabases = ServiceLocator.databaseInfoProvider().getAllDatabases();
        List<String> databases = new ArrayList<String>( allDatabases.size() );
        String centralCrDatabase = PTUtility.getSystemData().getCentralCrDatabase();
        for ( DatabaseEntry entry : allDatabases )
        {
            if ( !entry.getName().equals( centralCrDatabase ) )
                databases.add( entry.getName() );
        }
        return databases;
    }

    @Override
    public void fireDeleteEvent( int cvid )
    {
        dispatcher.dispatchToAllDatabases( new DeleteEvent( negative( cvid ) ) );
    }

    /**
     * Positive values are negated and zero or negative values are left as they are, so repeated
     * calls are harmless. For example, 42 gives -42 and -42 stays -42.
     */
    private static int negative( int cvid )
    {
        return cvid > 0 ? -cvid : cvid;
    }
}
