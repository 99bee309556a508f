/*
 * Carries one changed CR attribute and a flag for whether it fires before the action, on top of
 * what ObjectEvent holds; both are fixed at construction.
 */
package com.torlavex.cs.api;

/**
 * A change of one CR attribute that carries its own trigger.
 */
public class AttributeEvent extends ObjectEvent
{
    private final Attribute attribute;
    private final boolean preAction;

    public AttributeEvent(User user, User adminUser, String crid, String objectType, Attribute attribute,
                          Attribute[] additionalAttributes, boolean preAction)
    {
        // The kind passed up is always "attribute".
        super("attribute", user, adminUser, crid, objectType, additionalAttributes);
        this.attribute = attribute;
        this.preAction = preAction;
    }

    public Attribute getAttribute()
    {
        return attribute;
    }

    public boolean isPreAction()
    {
        return preAction;
    }
}
