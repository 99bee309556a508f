/*
 * Checked exception that carries an integer return code next to its message, with constants for
 * the codes. Most constructors also log the message through one shared log4j logger, at debug or
 * info level depending on the constructor. Constructors that wrap another exception take over the
 * code of a wrapped CcmApiException and otherwise fall back to NO_ERROR, and getReturnCode hands
 * the code back to callers.
 */
package com.torlavex.cs.cmapi;

import org.apache.log4j.Logger;

public class CcmApiException extends Exception 
{
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(CcmApiException.class);

    public static final int NO_ERROR = 0;
    public static final int SESSION_CAPACITY_REACHED = 2;
    public static final int DATABASE_NO_START = 3;
    public static final int ESS_ESD_NO_START = 4;
    public static final int USERS_ATTRIBUTE     = 5;
    public static final int DATABASE_ERROR     = 6;

    // Used for fatal errors
    public static final int FATAL_ERROR     = 100;

    /**
     * Set once by each constructor, e.g. DATABASE_NO_START (3).
     */
    private int retCode;

    public CcmApiException(String msg, int retCode)
    {
        super(msg);
        this.retCode = retCode;
        if (log.isDebugEnabled())
        {
            log.debug("CcmApiException: " + msg);
        }
    }

    /**
     * The boolean parameter hides the static logger, so the logger must be reached as
     * CcmApiException.log; passing false suppresses logging entirely.
     */
    public CcmApiException(String msg, int retCode, boolean log)
    {
        super(msg);
        this.retCode = retCode;
        if (log)
        {
            if (CcmApiException.log.isDebugEnabled())
            {
                CcmApiException.log.debug("CcmApiException: " + msg);
            }
        }
    }

    public CcmApiException(Throwable e)
    {
        super(e.getMessage(), e);

        // Keeps the code through wrapping: wrapping an exception whose code is 2 gives code 2, and
        // any other throwable gives 0.
        if (e instanceof CcmApiException)
            this.retCode = ((CcmApiException) e).retCode;
        else
            this.retCode = NO_ERROR;
    }

    public CcmApiException(String msg)
    {
        super(msg);
        this.retCode = NO_ERROR;
        log.debug("CcmApiException: " + msg);
    }

    public CcmApiException(String msg, Throwable e)
    {
        super(msg, e);

        if (e instanceof CcmApiException)
            this.retCode = ((CcmApiException) e).retCode;
        else
            this.retCode = NO_ERROR;
        log.debug("CcmApiException: " + msg);
    }

    public CcmApiException(String msg, Throwable e, int retCode)
    {
        super(msg, e);
        this.retCode = retCode;
        // Logs at info level, so the message appears even when debug logging is off.
        log.info("CcmApiException: " + msg);
    }

    public CcmApiException(String msg, boolean log)
    {
        super(msg);
        this.retCode = NO_ERROR;
        if (log)
        {
            CcmApiException.log.info("CcmApiException: " + msg);
        }
    }


    public int getReturnCode()
    {
        return retCode;
    }
}
