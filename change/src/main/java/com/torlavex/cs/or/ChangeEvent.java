/*
 * Carries one CR CVID and one attribute name, and turns them into an object registrar event whose
 * payload is the attribute name. CentralOrEvents builds one per CVID and attribute pair, using the
 * negated central CVID, and queues them through OrEventDispatcher. Equality and hashing use both
 * fields, so events for the same CR and attribute compare equal.
 */
package com.torlavex.cs.or;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.objreg.JEvent;
import com.torlavex.cm.jrfc.types.Acc_Generic;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.CV;

/**
 * An object registrar event that tells the database about a change in a CR.
 */
@Version("@(#) %full_filespec: ChangeEvent.java,6:java:W#1 %")
public class ChangeEvent implements OrEvent
{
    /**
     * Needed because OrEvent extends Serializable.
     */
    private static final long serialVersionUID = 1L;

    private final String attribute;
    private final int cvid;

    public ChangeEvent( int cvid, String attribute )
    {
        this.cvid = cvid;
        this.attribute = attribute;
    }

    /**
     * The database argument is ignored, so every target database gets the same JEvent: event type
     * code 3, the CVID wrapped in a CV as the object, and the attribute as a string value.
     */
    @Override
    public JEvent toRfcEvent( String database )
    {
        try
        {
            return new JEvent(
                    new Acc_Integer( 3 ),                          // type
                    new Acc_Generic( new CV( cvid ) ),             // object ID
                    new Acc_Generic( new Acc_String( attribute ) ) ); // init value
        }
        catch ( CcmIOException e )
        {
            // CcmIOException is checked, and toRfcEvent declares no checked exceptions, so it is
            // rethrown unchecked.
            throw new RuntimeException( e );
        }
    }

    @Override
    public String toString()
    {
        // For CVID -42 and attribute "status" this gives "change -42 status".
        return "change " + cvid + " " + attribute;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // A null attribute counts as 0, so the result is 31 * (31 + 0) + cvid.
        result = prime * result + ((attribute == null) ? 0 : attribute.hashCode());
        result = prime * result + cvid;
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
        ChangeEvent other = (ChangeEvent)obj;
        // Two events with null attributes are equal if their CVIDs match.
        if ( attribute == null )
        {
            if ( other.attribute != null )
                return false;
        }
        else if ( !attribute.equals( other.attribute ) )
            return false;
        if ( cvid != other.cvid )
            return false;
        return true;
    }
}
