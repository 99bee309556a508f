package com.torlavex.cs.api;

/**
 * A CR submit or transition from one state to another, with the form's attributes. A pre-action
 * trigger may stop the transition; the transition then fails with the given message.
 */
public class TransitionEvent extends ObjectEvent
{
    private final String fromState;
    private final String toState;
    private final Attribute[] attributes;
    private final boolean preAction;
    private String stoppedTransitionMessage;

    public TransitionEvent(User user, User adminUser, String crid, String objectType, String fromState, String toState,
                           Attribute[] attributes, Attribute[] additionalAttributes, boolean preAction)
    {
        super("transition", user, adminUser, crid, objectType, additionalAttributes);
        this.fromState = fromState;
        this.toState = toState;
        this.attributes = copy(attributes);
        this.preAction = preAction;
    }

    public String getFromState()
    {
        return fromState;
    }

    public String getToState()
    {
        return toState;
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

    public void stopTransition(String message)
    {
        stoppedTransitionMessage = (message == null) ? "" : message;
    }

    public boolean isTransitionStopped()
    {
        return stoppedTransitionMessage != null;
    }

    public String getStoppedTransitionMessage()
    {
        return stoppedTransitionMessage;
    }
}
