/*
 * Stores a CR's id and object type and the extra attributes once the superclass has taken the
 * trigger type and users. It also gives subclasses static helpers for attribute arrays and string
 * lists; GeneralEvent uses copy and find.
 */
package com.torlavex.cs.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An event on one CR: its id and object type, and the extra attributes the process asks to hand
 * to every trigger.
 */
abstract class ObjectEvent extends TriggerEvent
{
    private final String objectId;
    private final String objectType;
    private final Attribute[] additionalAttributes;

    ObjectEvent(String triggerType, User user, User adminUser, String objectId, String objectType,
                Attribute[] additionalAttributes)
    {
        super(triggerType, user, adminUser);
        this.objectId = objectId;
        this.objectType = objectType;
        // A null array becomes empty, so getAdditionalAttributes and find never see null; the
        // clone keeps later changes to the caller's array out of this event.
        this.additionalAttributes = (additionalAttributes == null) ? new Attribute[0] : additionalAttributes.clone();
    }

    public String getObjectId()
    {
        return objectId;
    }

    public String getObjectType()
    {
        return objectType;
    }

    public Attribute[] getAdditionalAttributes()
    {
        return additionalAttributes.clone();
    }

    /**
     * Linear scan that returns the first element whose name matches exactly and case-sensitively;
     * a name that is not there gives null, and a null element would throw.
     */
    static Attribute find(Attribute[] attributes, String name)
    {
        for (Attribute attribute : attributes)
        {
            if (attribute.getName().equals(name))
                return attribute;
        }
        return null;
    }

    static List<String> unmodifiable(List<String> list)
    {
        return (list == null) ? Collections.<String>emptyList() : Collections.unmodifiableList(list);
    }

    static Attribute[] copy(Attribute[] attributes)
    {
        return (attributes == null) ? new Attribute[0] : Arrays.copyOf(attributes, attributes.length);
    }
}
