package com.torlavex.cs.or;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeException;

/**
 * Occurs when we attempt to contact the object registrar but fail.
 */
@Version("@(#) %full_filespec: OrException.java,5:java:W#1 %")
public class OrException extends ChangeException
{
    public OrException( String message )
    {
        super( message );
    }

    public OrException( Throwable cause )
    {
        super( cause );
    }

    /**
     * Package-private, so only this package can create one with both a message and a cause.
     */
    OrException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
