package com.torlavex.cs.api;

import java.util.List;

/**
 * A change of a CR that its subscribers are to be told of.
 */
public class SubscriptionEvent extends ObjectEvent
{
    private final List<String> subscribers;
    private final Attribute[] attributes;

    public SubscriptionEvent(User user, User adminUser, String crid, String objectType, List<String> subscribers,
                             Attribute[] attributes, Attribute[] additionalAttributes)
    {
        super("subscription", user, adminUser, crid, objectType, additionalAttributes);
        this.subscribers = unmodifiable(subscribers);
        this.attributes = copy(attributes);
    }

    public List<String> getSubscribers()
    {
        return subscribers;
    }

    public Attribute[] getAttributes()
    {
        return attributes.clone();
    }

    /** Null when the form does not carry the attribute. */
    public Attribute getAttribute(String name)
    {
        return find(attributes, name);
    }
}
