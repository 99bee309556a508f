package com.torlavex.cs.util;

import com.torlavex.cs.ChangeRuntimeException;

/**
 * Simple exception used in the license manager to throw exceptions not caught
 * elsewhere.
 *
 */
public class LicensingException extends ChangeRuntimeException {

    /**
     * Constructs an instance with the supplied message.
     * @param msg The message to be displayed
     */
    public LicensingException(String msg) {
        // Only the message is passed on; no cause exception is attached.
        super(msg);
    }
}
