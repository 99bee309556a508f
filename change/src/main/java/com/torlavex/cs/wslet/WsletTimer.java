/*
 * Times named events across separate wslet invocations. A BEGIN parameter stores the current time
 * under its event name in a map kept in the global params as _TIMED_EVENTS. An END parameter looks
 * that time up, computes the elapsed milliseconds and logs them with the user's name when they
 * exceed the optional THRESHOLD_MS.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.util.PTError;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

@Version("%full_filespec: WsletTimer.java,1:java:W#1 %")
public class WsletTimer extends Wslet
{
    static final Logger log = Logger.getLogger(WsletTimer.class);

    @Override
    protected String
    doRun()
    throws
        WsletException
    {
        // Timing happens only when a PT_ERROR global is present and not fatal; otherwise null is
        // returned before any parameter is read.
        PTError error = (PTError) getGlobalParam("PT_ERROR"); //$NON-NLS-1$
        if ( error == null || error.isFatalError() )
            return null; // don't mess with this fatal error's display!

        String begin = (String) getLocalParam("BEGIN"); //$NON-NLS-1$
        String end   = (String) getLocalParam("END"); //$NON-NLS-1$

        // If both BEGIN and END are given, only BEGIN is handled; if neither is given, an
        // exception is thrown.
        if ( begin != null )
            recordBeginTime(begin);
        else if ( end != null )
            logEndTime(end);
        else
            throw new WsletException("WsletTimer: BEGIN or END parameters required.");

        return "";
    }

    private void
    recordBeginTime(String event)
    {
        // Find the map of running events, or create it
        Map timedEvents = (Map) getGlobalParams().get("_TIMED_EVENTS"); //$NON-NLS-1$
        // The map is created lazily and put in the global params so that a later END invocation
        // reading the same globals can find the start time.
        if ( timedEvents == null )
        {
            timedEvents = new HashMap();
            addGlobalParam("_TIMED_EVENTS", timedEvents); //$NON-NLS-1$
        }

        // Record the time, mapped by the given event string:
        timedEvents.put(event, System.currentTimeMillis());
    }

    private void
    logEndTime(String event)
    throws
        WsletException
    {
        // Get the list of ongoing events
        Map timedEvents = (Map) getGlobalParams().get("_TIMED_EVENTS"); //$NON-NLS-1$
        // A missing map and a missing entry both mean no BEGIN was recorded for this event name.
        if ( timedEvents == null || timedEvents.get(event) == null )
        {
            throw new WsletException(
                "WsletTimer: No corresponding BEGIN invocation for '" //$NON-NLS-1$
                + event + "'"); //$NON-NLS-1$
        }

        long begin = (Long) timedEvents.get(event);
        long elapsed = System.currentTimeMillis() - begin;

        long threshold = getThreshold(); // value of -1 means no threshold
        // The comparison is strict: with THRESHOLD_MS=500, a 500 ms event is not logged. With the
        // default of -1, every event is logged.
        if ( elapsed > threshold )
        {
            if ( event.length() == 0 )
                event = "Unnamed event"; //$NON-NLS-1$

            log.info( event + " took " + elapsed + " ms for user '" + getUser() + "'."); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }    

    private long getThreshold()
    {
        String threshold = (String) getLocalParam("THRESHOLD_MS"); //$NON-NLS-1$
        if ( threshold != null )
        {
            try
            {
                return Long.parseLong(threshold);
            } catch( NumberFormatException e )
            {
                // An unparsable value falls through to -1, so every event is logged.
                log.warn( "WsletTimer: Ignoring invalid threshold value: '" + threshold + "'"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        return -1; // -1 means to log everything, regardless how long it took
    }

    private String getUser()
    {
        String token = (String) getGlobalParam("token"); //$NON-NLS-1$
        try
        {
            CcmApi api = new CcmApi();
            // A CcmApiException from the lookup makes the log line show "???" instead of failing
            // the run.
            return api.GetUserInfo(token).getUser();
        } catch( CcmApiException e )
        {
            return "???"; //$NON-NLS-1$
        }
    }
}
