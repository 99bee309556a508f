/*
 * Runs FireJavaTrigger on a JavaTrigger named by its class name, with the event and arguments
 * passed in a TriggerEventContext. The nested trigger stops a move to "resolved" that lacks a
 * resolution and sets a failure message. The test checks that this message becomes the trigger's
 * exception and that the event reports the stop, that the same trigger leaves a CR with a
 * resolution alone, and that an unknown class name yields a ClassNotFoundException message.
 */
package com.torlavex.cs.process.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.api.Attribute;
import com.torlavex.cs.api.JavaTrigger;
import com.torlavex.cs.api.ScriptLogger;
import com.torlavex.cs.api.TransitionEvent;
import com.torlavex.cs.api.TriggerEventContext;
import com.torlavex.cs.api.User;

import org.junit.Test;

public class FireJavaTriggerTest
{
    /** A pre-transition trigger that refuses the transition and says why. */
    public static class RefusesResolve implements JavaTrigger
    {
        public void run(TriggerEventContext context)
        {
            // The cast relies on the context holding a TransitionEvent, as both cases in the test
            // pass.
            TransitionEvent event = (TransitionEvent) context.getEvent();
            if ("resolved".equals(event.getToState()) && event.getAttribute("resolution") == null)
            {
                event.stopTransition("a resolution is required");
                // With object id "7" and first argument "(check)", the message reads "no
                // resolution for 7 (check)".
                event.setFailure("no resolution for " + event.getObjectId() + " " + context.getArgs()[0]);
            }
        }
    }

    /**
     * A "java <class> args" trigger runs in the server: its failure message becomes the
     * TriggerException, and the transition it stopped is reported as stopped.
     */
    @Test
    public void aJavaTriggerCanStopATransition()
    {
        // Object id "7", moving from "entered" to "resolved" with no attributes, so
        // getAttribute("resolution") is null and the trigger refuses.
        TransitionEvent refused = new TransitionEvent(new User(), new User(), "7", "CCM_PROBLEM", "entered", "resolved",
                                                      new Attribute[0], new Attribute[0], true);
        FireJavaTrigger trigger = new FireJavaTrigger(RefusesResolve.class.getName(),
            new TriggerEventContext(new String[] {"(check)"}, refused, null, new ScriptLogger()));
        trigger.run();
        assertTrue(trigger.getExceptionOccured());
        assertEquals("no resolution for 7 (check)", trigger.getException().getMessage());
        assertTrue(refused.isTransitionStopped());
        assertEquals("a resolution is required", refused.getStoppedTransitionMessage());

        // Here the resolution attribute is present, so neither stopTransition nor setFailure runs.
        TransitionEvent allowed = new TransitionEvent(new User(), new User(), "7", "CCM_PROBLEM", "entered", "resolved",
                                                      new Attribute[] {new Attribute("resolution", "fixed")}, null, true);
        trigger = new FireJavaTrigger(RefusesResolve.class.getName(),
            new TriggerEventContext(new String[] {"(check)"}, allowed, null, new ScriptLogger()));
        trigger.run();
        assertFalse(trigger.getExceptionOccured());
        assertFalse(allowed.isTransitionStopped());

        // No run() call and a null context: the missing class is already reported through
        // getException after construction.
        assertEquals("ClassNotFoundException: no.such.Trigger",
                     new FireJavaTrigger("no.such.Trigger", null).getException().getMessage());
    }
}
