package com.torlavex.cs.api;

/**
 * What a Java trigger's run method gets: the arguments written after the class name in the
 * trigger line, the event, the API to read and change CRs with, and a logger.
 */
public class TriggerEventContext
{
    private final String[] args;
    private final TriggerEvent event;
    private final ChangeTriggerApi api;
    private final ScriptLogger log;

    public TriggerEventContext(String[] args, TriggerEvent event, ChangeTriggerApi api, ScriptLogger log)
    {
        this.args = (args == null) ? new String[0] : args.clone();
        this.event = event;
        this.api = api;
        this.log = log;
    }

    public String[] getArgs()
    {
        return args.clone();
    }

    public TriggerEvent getEvent()
    {
        return event;
    }

    public ChangeTriggerApi getApi()
    {
        return api;
    }

    public ScriptLogger getLog()
    {
        return log;
    }
}
