/*
 * Carries only a CVID and renders it as an object registrar event with type code 6 and an empty
 * Acc_Void value. CentralOrEvents sends one to every online database, using the negated central
 * CVID. Equality and hashing rest on the CVID alone.
 */
package com.torlavex.cs.or;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.objreg.JEvent;
import com.torlavex.cm.jrfc.types.Acc_Generic;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_Void;
import com.torlavex.cm.jrfc.types.CV;

/**
 * An object registrar event that tells the databases a CR was deleted.
 */
@Version("@(#) %full_filespec: DeleteEvent.java,5:java:W#1 %")
public class DeleteEvent implements OrEvent
{
    private static final long serialVersionUID = 1L;

    private final int cvid;

    public DeleteEvent( int cvid )
    {
        this.cvid = cvid;
    }

    /**
     * The database argument is unused, so each target receives an identical event.
     */
    @Override
    public JEvent toRfcEvent( String database )
    {
        try
        {
            return new JEvent(
                    new Acc_Integer( 6 ),                  // type
                    new Acc_Generic( new CV( cvid ) ),     // object
                    new Acc_Generic( Acc_Void.INSTANCE ) );
        }
        catch ( CcmIOException e )
        {
            // The checked CcmIOException is rethrown unchecked to fit the OrEvent signature.
            throw new RuntimeException( e );
        }
    }

    @Override
    public String toString()
    {
        return "delete " + cvid;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // For CVID -42 this gives 31 * 1 + (-42) = -11.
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
        DeleteEvent other = (DeleteEvent)obj;
        if ( cvid != other.cvid )
            return false;
        return true;
    }
}
