package com.torlavex.cs.api;

import org.apache.log4j.Logger;

/**
 * The "log" object of trigger, ACL and other scripts: their messages go to the server's log.
 */
public class ScriptLogger
{
    private static final Logger log = Logger.getLogger("com.torlavex.cs.scripts");

    public void debug(Object message)
    {
        log.debug(message);
    }

    public void info(Object message)
    {
        log.info(message);
    }

    public void warn(Object message)
    {
        log.warn(message);
    }

    public void error(Object message)
    {
        log.error(message);
    }

    public void error(Object message, Throwable t)
    {
        log.error(message, t);
    }

    public boolean isDebugEnabled()
    {
        return log.isDebugEnabled();
    }
}
