package com.torlavex.cs.api;

import java.util.List;

/**
 * A relation change that the subscribers of the related CR are to be told of. It fires after
 * the change, so it cannot stop it.
 */
public class SubscriptionRelationEvent extends RelationEvent
{
    private final List<String> subscribers;

    public SubscriptionRelationEvent(User user, User adminUser, String relationName, String relationType,
                                     String fromObject, String toObject, boolean create, List<String> subscribers)
    {
        super("subscription_relation", user, adminUser, relationName, relationType, fromObject, toObject, create, false);
        this.subscribers = ObjectEvent.unmodifiable(subscribers);
    }

    public List<String> getSubscribers()
    {
        return subscribers;
    }
}
