package com.torlavex.cs.or;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.objreg.JEvent;

import java.io.Serializable;

/**
 * Represents an object registrar event that a database CR server should receive from the central database. Clients should
 * implement this interface to send their own event types.
 */
@Version("@(#) %full_filespec: OrEvent.java,3:java:W#1 %")
public interface OrEvent extends Serializable
{
    /**
     * @return an actual OR event appropriate for sending to the OR initialized with the specified database as its
     *         "return address" to the CR server.
     */
    JEvent toRfcEvent( String database );
}
