/*
 * Checked exception for a task that cannot be written; each constructor passes its message and
 * cause straight to Exception.
 */
package com.torlavex.cs.scripting;

import com.torlavex.cm.annotations.Version;

@Version("%full_filespec: TaskNotWritableException.java,1:java:W#1 %")
public class TaskNotWritableException extends Exception {

    public TaskNotWritableException() {
        super();
    }

    public TaskNotWritableException(String message) {
        super(message);
    }

    /**
     * Exception sets the message to cause.toString() when only a non-null cause is given.
     */
    public TaskNotWritableException(Throwable cause) {
        super(cause);
    }

    public TaskNotWritableException(String message, Throwable cause) {
        super(message, cause);
    }

}
