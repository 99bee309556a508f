package com.torlavex.cs.api;

/**
 * A scheduled script run. It runs as the database admin of the default database, who is both
 * the user and the admin of the event.
 */
public class ScheduledEvent extends TriggerEvent
{
    public ScheduledEvent(User adminUser)
    {
        super("scheduled", adminUser, adminUser);
    }
}
