package com.torlavex.cs.api;

/**
 * A trigger written in Java: a trigger line "java <class> args" names a class with a no-argument
 * constructor that implements this. To fail, it sets the event's failure message (or throws).
 */
public interface JavaTrigger
{
    void run(TriggerEventContext context) throws Exception;
}
