package com.torlavex.cs.api;

/**
 * What a Java or BSF trigger is told about the event that fired it: the user who caused it, the
 * database admin the trigger may act as, and the kind of trigger. A trigger reports failure by
 * setting a failure message; the caller then treats the run as failed and shows the message.
 */
public abstract class TriggerEvent
{
    private final String triggerType;
    private final User user;
    private final User adminUser;
    private String failure;

    protected TriggerEvent(String triggerType, User user, User adminUser)
    {
        this.triggerType = triggerType;
        this.user = user;
        this.adminUser = adminUser;
    }

    /** "transition", "attribute", "relation", "general", "subscription", "subscription_relation", "scheduled" or "package". */
    public String getTriggerType()
    {
        return triggerType;
    }

    public User getUser()
    {
        return user;
    }

    public User getAdminUser()
    {
        return adminUser;
    }

    /** Null while the trigger has not failed. */
    public String getFailure()
    {
        return failure;
    }

    public void setFailure(String failure)
    {
        this.failure = failure;
    }
}
