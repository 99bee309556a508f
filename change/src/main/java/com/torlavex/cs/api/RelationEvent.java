/*
 * Carries a relation change as fixed values plus two mutable stop messages that a trigger sets and
 * the caller reads back afterwards. A stop message of null means not stopped, so each stop state
 * needs only one field. The public constructor fixes the trigger type to "relation"; the
 * package-private one lets code in this package pass another type.
 */
package com.torlavex.cs.api;

/**
 * A relation being created or deleted between two objects. A pre-action trigger may stop the
 * creation or the deletion; the change then fails with the given message.
 */
public class RelationEvent extends TriggerEvent
{
    private final String relationName;
    private final String relationType;
    private final String fromObject;
    private final String toObject;
    private final boolean create;
    private final boolean preAction;
    /**
     * Null until stopReleationCreation is called; a later call overwrites the earlier message, and
     * nothing sets it back to null.
     */
    private String creationStoppedMessage;
    private String deletionStoppedMessage;

    public RelationEvent(User user, User adminUser, String relationName, String relationType, String fromObject,
                         String toObject, boolean create, boolean preAction)
    {
        this("relation", user, adminUser, relationName, relationType, fromObject, toObject, create, preAction);
    }

    RelationEvent(String triggerType, User user, User adminUser, String relationName, String relationType,
                  String fromObject, String toObject, boolean create, boolean preAction)
    {
        super(triggerType, user, adminUser);
        this.relationName = relationName;
        this.relationType = relationType;
        this.fromObject = fromObject;
        this.toObject = toObject;
        this.create = create;
        this.preAction = preAction;
    }

    public String getRelationName()
    {
        return relationName;
    }

    /** For example "CCM_PROBLEM_TASK" (see Trigger.getRelationType). */
    public String getRelationType()
    {
        return relationType;
    }

    public String getFromObject()
    {
        return fromObject;
    }

    public String getToObject()
    {
        return toObject;
    }

    /** True for a new relation, false for a deleted one. */
    public boolean isCreate()
    {
        return create;
    }

    public boolean isPreAction()
    {
        return preAction;
    }

    public void stopReleationCreation(String message)
    {
        // A null message is stored as "" so the creation still counts as stopped; for example,
        // stopReleationCreation(null) makes isReleationCreationStopped() true and the message "".
        creationStoppedMessage = (message == null) ? "" : message;
    }

    public boolean isReleationCreationStopped()
    {
        // Derived from the message alone, so there is no separate flag to keep in step with it.
        return creationStoppedMessage != null;
    }

    public String getReleationCreationStoppedMessage()
    {
        return creationStoppedMessage;
    }

    public void stopReleationDeletion(String message)
    {
        deletionStoppedMessage = (message == null) ? "" : message;
    }

    public boolean isReleationDeletionStopped()
    {
        return deletionStoppedMessage != null;
    }

    public String getReleationDeletionStoppedMessage()
    {
        return deletionStoppedMessage;
    }
}
