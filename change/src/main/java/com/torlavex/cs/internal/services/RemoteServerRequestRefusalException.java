/*
 * Subtype of RemoteServerException with no state of its own; each constructor forwards its
 * message, cause or both to the matching superclass constructor.
 */
package com.torlavex.cs.internal.services;

public class RemoteServerRequestRefusalException extends RemoteServerException {

    public RemoteServerRequestRefusalException(String message) {
        super(message);
    }

    public RemoteServerRequestRefusalException(String message, Throwable cause) {
        super(message, cause);
    }

    public RemoteServerRequestRefusalException(Throwable cause) {
        super(cause);
    }
}
