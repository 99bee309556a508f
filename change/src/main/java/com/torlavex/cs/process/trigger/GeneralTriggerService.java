/*
 * Runs the single system-wide general CR trigger, if one is configured, for three kinds of events:
 * a state transition, a general modification of a CR, and a relation change. Each method reads the
 * configured trigger line and returns at once if it is null or empty. Otherwise it activates the
 * given user and hands the work to a new Trigger with the same two trailing flags. Exceptions are
 * logged and swallowed so the calling operation continues.
 */
package com.torlavex.cs.process.trigger;

import com.torlavex.cs.FormData;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;

import org.apache.log4j.Logger;

/**
 * Runs the general CR trigger if one is configured.
 */
public class GeneralTriggerService
{
    private static final Logger log = Logger.getLogger(GeneralTriggerService.class);
    
    public void transitionTrigger(String userid, String currState, String nextState,
            String actionLabel, FormData form)
    {
        String generalTrigger = PTUtility.getSystemData().getGeneralCrTrigger();
        if (generalTrigger == null || generalTrigger.length() == 0)
            return;

        UserInfo userInfo = ApiUtils.activateUser(userid);
        Trigger triggerRunner = new Trigger();

        try
        {
            // Only the transition path parses the line into a TriggerEntry here; the other two
            // methods pass the raw string to Trigger.
            TriggerEntry entry = TriggerEntry.parse(generalTrigger);
            triggerRunner.transitionTrigger(userInfo, entry, currState, nextState, actionLabel, form, true, false);
        }
        catch (Exception e)
        {
            // Transition failures log the full stack trace at error level.
            log.error("Failed to execute general transition trigger.", e);
        }
    }

    public void generalTrigger(String userid, String crNumber, FormData form)
    {
        String generalTrigger = PTUtility.getSystemData().getGeneralCrTrigger();
        if(generalTrigger == null || generalTrigger.length() == 0)
            return;

        UserInfo userInfo = ApiUtils.activateUser(userid);
        Trigger triggerRunner = new Trigger();
        try
        {
            triggerRunner.generalTrigger(userInfo, generalTrigger, crNumber, form, true, false);
        }
        catch (Exception e)
        {
            // The message is logged at error level, while the stack trace only appears when debug
            // logging is on.
            log.error("General modify trigger failed: " + e.getMessage());
            log.debug("General modify trigger failed", e);
        }
    }

    public void relationTrigger(String userid, int relationId, String fromNumber, String toNumber, String relationName, boolean forward)
    {
        String generalTrigger = PTUtility.getSystemData().getGeneralCrTrigger();
        if(generalTrigger == null || generalTrigger.length() == 0)
            return;

        UserInfo userInfo = ApiUtils.activateUser(userid);
        Trigger triggerRunner = new Trigger();
        try
        {
            triggerRunner.relationTrigger(userInfo, generalTrigger, relationId, fromNumber, toNumber, relationName, forward, true, false);
        }
        catch (Exception e)
        {
            // Relation failures are logged only as a warning naming both CR numbers, with the
            // stack trace at debug level.
            log.warn("Failed to execute general modification trigger from " + fromNumber + " to " + toNumber + ".");
            log.debug("General trigger failed", e);
        }
    }
}
