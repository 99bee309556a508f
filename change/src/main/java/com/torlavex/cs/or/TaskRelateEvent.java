/*
 * Carries a CR CVID and a central task ID. When rendered for a target database, it looks up that
 * database's CVID for the task, using a database-admin session and a task query. It then builds an
 * object registrar event whose value is "<taskCvid>:associated_task". CentralOrEvents sends one of
 * these, together with a TaskRelatedEvent, to each database other than the central CR database.
 * Because the lookup happens in toRfcEvent, each rendering makes a remote query and can throw
 * unchecked exceptions.
 */
package com.torlavex.cs.or;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.objreg.JEvent;
import com.torlavex.cm.jrfc.types.Acc_Generic;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.dbaccess.AccentApi;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ServiceLocator;

/**
 * Instructs a database to relate a database CR to a remote task.
 */
@Version("@(#) %full_filespec: TaskRelateEvent.java,7:java:W#1 %")
public class TaskRelateEvent implements OrEvent
{
    private static final long serialVersionUID = 1L;

    private final int fromCvid;
    private final String toTaskId;

    public TaskRelateEvent( int fromCvid, String toTaskId )
    {
        this.fromCvid = fromCvid;
        this.toTaskId = toTaskId;
    }

    @Override
    public JEvent toRfcEvent( String database )
    {
        // If the task's CVID in the target database is 512, the value is "512:associated_task".
        int taskCvid = getTaskCvid( database, toTaskId );
        // The capacity is only a starting size; the builder grows if the text is longer.
        StringBuilder builder = new StringBuilder( "associated_task".length() + 10 );
        builder.append( taskCvid ).append( ':' ).append( "associated_task" );
        try
        {
            return new JEvent(
                    new Acc_Integer( 32 ),                     // type
                    new Acc_Generic( new CV( fromCvid ) ),     // object ID
                    new Acc_Generic( new Acc_String( builder.toString() ) ) ); // init value
        }
        catch ( CcmIOException e )
        {
            // The checked CcmIOException is rethrown unchecked, as in the other event types.
            throw new RuntimeException( e );
        }
    }

    static int getTaskCvid( String database, String taskId )
    {
        DatabaseEntry entry = ServiceLocator.databaseInfoProvider().getDatabase( database );
        // A missing or offline database is rejected before any remote call. That
        // ChangeRuntimeException is thrown outside the try, so it is not wrapped in IdException.
        if ( entry == null || !entry.isOnline() )
            throw new ChangeRuntimeException(
                    "Couldn't get task CVID for OR event on disabled database '" + database + "'.");
        try
        {
            CcmApi api = new CcmApi();
            // Looks up the task as the database admin of the target database.
            UserInfo user = api.GetActiveUserInfo( api.activateDatabaseAdmin( database ) );
            FormData data = new FormData();
            // The task number is set as the search value, and the empty cvid attribute is filled
            // in by showTask.
            data.addAttribute( new FormAttribute( "task_number", taskId, true ) );
            data.addAttribute( new FormAttribute( "cvid" ) );
            AccentApi accentApi = new AccentApi();
            accentApi.showTask( user, data );
            // A missing or non-numeric cvid value makes this line throw. Like any failure in the
            // lookup, that exception is caught below.
            return Integer.parseInt( data.getAttribute( "cvid" ).getValue() );
        }
        catch ( Exception e )
        {
            // Every failure inside the lookup surfaces as an IdException that names the database
            // and keeps the cause.
            throw new IdException( "Couldn't get task CVID for OR event on '" + database + "'.", e );
        }
    }

    @Override
    public String toString()
    {
        return "relate " + fromCvid + " to task " + toTaskId;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + fromCvid;
        // A null task ID counts as 0 in the hash.
        result = prime * result + ((toTaskId == null) ? 0 : toTaskId.hashCode());
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( getClass() != obj.getClass() )
            return false;
        TaskRelateEvent other = (TaskRelateEvent)obj;
        if ( fromCvid != other.fromCvid )
            return false;
        // Two events with null task IDs are equal if their CVIDs match.
        if ( toTaskId == null )
        {
            if ( other.toTaskId != null )
                return false;
        }
        else if ( !toTaskId.equals( other.toTaskId ) )
            return false;
        return true;
    }
}
