package com.torlavex.cs.api;

/**
 * Any change of a CR, for the process's general trigger.
 */
public class GeneralEvent extends ObjectEvent
{
    private final Attribute[] attributes;
    private final boolean preAction;

    public GeneralEvent(User user, User adminUser, String crid, String objectType, Attribute[] attributes,
                        Attribute[] additionalAttributes, boolean preAction)
    {
        super("general", user, adminUser, crid, objectType, additionalAttributes);
        this.attributes = copy(attributes);
        this.preAction = preAction;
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

    public boolean isPreAction()
    {
        return preAction;
    }
}
