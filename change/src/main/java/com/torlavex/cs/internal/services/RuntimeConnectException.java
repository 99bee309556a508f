/*
 * Unchecked connection-failure exception that passes its message, and optionally a cause, straight
 * to ChangeRuntimeException.
 */
package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;

@Version("@(#) %full_filespec: RuntimeConnectException.java,1:java:W#1 %")
@SuppressWarnings("serial")
public class RuntimeConnectException extends ChangeRuntimeException {
    public RuntimeConnectException(String message, Throwable e) {
        super(message, e);
    }
    public RuntimeConnectException(String message) {
        super(message);
    }
}
