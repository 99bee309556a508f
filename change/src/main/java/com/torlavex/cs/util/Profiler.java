package com.torlavex.cs.util;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.user.UserInfo;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Formatter;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * Facility for logging profiling information based on action events.  The
 * profiler has been designed to be generic.  The caller provides the
 * necessary arguments to the logging methods.
 * <p>
 * The profiling action logging level is used to filter out events.
 * For example, the level '1' can be used to track highly significant actions.
 * <p>
 * The following database settings control profiler behavior:
 * <ul>
 *   <li>system.profiling.levels: a comma-separated list of profiling action
 *   levels to actively record.  If the setting is empty, the profiler is
 *   inactive.</li>
 *   <li>system.profiling.profile_user: if specified, profiling information
 *   is only logged for the specified user.  If blank, profile information is
 *   logged for any user.</li>
 *   <li>system.profiling.output_threshold_ms: if the total time for the
 *   profiled operation is less than this value in
 *   milliseconds, the profiling information will not be logged.</li>
 *   <li>system.profiling.output_subthreshold_ms: It is possible to zero out
 *   events that took less than this value in milliseconds so that the
 *   profiling information is not as cluttered.</li>
 * </ul>
 */
public class Profiler {

    private static final Logger log = Logger.getLogger(Profiler.class);
    
    /**
     * BEGIN and END events nest like brackets. INFO events stand alone and are never paired.
     */
    enum EventType { BEGIN, END, INFO };
    
    // Maps users to a list of events
    private static final Map<String, List<Event>> userEvents
            = new Hashtable<String, List<Event>>();
    
    // Static class
    private Profiler() {}

    /**
     * Resets any profiled events for the user
     * @param authToken
     */
    public static void clear(String authToken) {
        // The key includes the thread id, so this clears only the events logged for this token on
        // the calling thread.
        userEvents.remove(keyFor(authToken));
    }

    /**
     *
     * @param authToken
     * @param level
     *      An arbitrary level to associate with the event.  This
     *      facility has been designed to allow callers more flexibility
     *      in deciding what is important.
     * @param info
     *      Additional information about the event being profiled
     */
    public static void log(String authToken, int level, String info) {
        // The level is kept as text so it can be matched against the comma-separated
        // system.profiling.levels setting.
        logEvent(authToken, level + "", info, EventType.INFO);
    }

    /**
     *
     * @param authToken
     * @param info
     *      Additional information about the event being profiled
     */
    public static void log(String authToken, String info) {
        logEvent(authToken, "1", info, EventType.INFO);
    }
    
    public static void logBegin(UserInfo ui, int level, String id)
    {
        logEvent(ui.getToken(), level + "", id, EventType.BEGIN);
    }

    /**
     *
     * @param authToken
     * @param level
     *      An arbitrary level to associate with the event.  This
     *      facility has been designed to allow callers more flexibility
     *      in deciding what is important.
     * @param id
     *      Identifies the operation to be profiled.  This information
     *      is used to match up an "end" event to a "begin" event.
     */
    public static void logBegin(String authToken, int level, String id)
    {
        logEvent(authToken, level + "", id, EventType.BEGIN);
    }

    /**
     *
     * @param authToken
     * @param id
     *      Identifies the operation to be profiled.  This information
     *      is used to match up an "end" event to a "begin" event.
     */
    public static void logBegin(String authToken, String id) {
        logEvent(authToken, "1", id, EventType.BEGIN);
    }

    public static void logEnd(UserInfo ui) {
        // "*" and "?" are placeholders. processEventList replaces both with the level and id of
        // the matching BEGIN.
        logEvent(ui.getToken(), "*", "?", EventType.END);
    }

    public static void logEnd(String authToken) {
        logEvent(authToken, "*", "?", EventType.END);
    }
    
    private static void logEvent(String authToken, String level, String id,
            EventType type) {
        // When profiling is off, or the user does not match profile_user, nothing is stored. When
        // profile_user is set, every event looks up the user name.
        if (!enabledForUser(authToken)) {
            return;
        }
        String key = keyFor(authToken);
        Event event = new Event(type, level, id);
        // The get and put are not atomic together. This is fine here because the key contains the
        // thread id, so only one thread ever writes a given list.
        List<Event> events = userEvents.get(key);
        if (events == null) {
            events = new ArrayList<Event>();
            userEvents.put(key, events);
        }
        events.add(event);
    }

    /**
     *
     * @param authToken
     * @return A key constructed from the authentication
     *          token and the current thread id.
     */
    private static String keyFor(String authToken) {
        // Example: token "abc" on thread 17 gives the key "abc:17".
        return authToken + ":" + Thread.currentThread().getId();
    }

    /**
     * Gets the user name associated with the authentication token.
     * @param authToken
     * @return the user name or '?' if the query fails.
     */
    private static String getUsername(String authToken) {
        try {
            return new CcmApi().GetUserInfo(authToken).getUser();
        } catch (Exception e) {
            // non-fatal if it happens
            return "?";
        }
    }

    /**
     *
     * @return the threshold used to determine whether the profiling information
     *          should be output
     */
    private static int getThresholdMs() {
        return ServiceLocator.appSettings().getInteger(
                "system.profiling.output_threshold_ms", 10000);
    }

    /**
     * It is possible to factor out any events that took less than a certain
     * amount of time to run to reduce the clutter in the output.
     * @return the threshold used to exclude certain events from the output
     */
    public static int getSubThresholdMs() {
        return ServiceLocator.appSettings().getInteger(
                "system.profiling.output_subthreshold_ms", 50);
    }
    
    /**
     * Based on the database settings, determines whether profiling is active.
     * @return <code>true</code> if profiling is active, <code>false</code> if
     *          not
     */
    private static boolean enabled() {
        // Any non-empty value enables recording. Which levels are actually kept is decided later,
        // at flush, by levelIsActive.
        return ServiceLocator.appSettings().getString(
                "system.profiling.levels", "").length() > 0;
    }

    /**
     * Based on the database settings, determines whether profiling is active
     * for a particular user
     * @return <code>true</code> if profiling is active, <code>false</code> if
     *          not
     */
    private static boolean enabledForUser(String authToken) {
        if (authToken == null || !enabled()) {
            return false;
        }
        String profileUser = ServiceLocator.appSettings().getString(
                "system.profiling.profile_user", "");
        // An empty profile_user means events are profiled for every user.
        return (profileUser.length() == 0)
                ? true
                : profileUser.equals(getUsername(authToken));
    }

    /**
     *
     * @param level
     * @return <code>true</code> if the level is actively being profiled
     */
    private static boolean levelIsActive(String level) {
        String levelSpec = ServiceLocator.appSettings().getString(
                "system.profiling.levels", "");
        if (levelSpec.length() == 0) {
            return false;
        } else if (levelSpec.equals("*")) {
            return true;
        }
        // Wrapping in commas matches whole entries only. For example, "1,12" becomes ",1,12,",
        // which matches "12" but not "2". Spaces after the commas prevent a match.
        levelSpec = "," + levelSpec + ",";
        return levelSpec.indexOf("," + level + ",") >= 0;
    }
    
    /**
     *
     * @param authToken
     * @param name
     */
    public static void flush (String authToken, String name) {
        if (!enabledForUser(authToken)) {
            return;
        }
        String key = keyFor(authToken);
        // Removing the list means each flush consumes it, and the next operation starts empty.
        List<Event> events = userEvents.remove(key);
        if (events == null) {
            return;
        }
        try {
            // On a malformed list the removal step in processEventList is never reached. The
            // events are then logged unfiltered, with END ids still "?" for any pairs not yet
            // matched.
            processEventList(events);
        } catch (IllegalStateException e) {
            // This is a safety valve
            log.error("Profiler encoutered a malformed event list", e);
        }
        // Elapsed time runs from the first to the last surviving event. For example, events at
        // 1000 and 12500 give 11500, which is at least the default 10000, so the list is logged. A
        // single event is logged with 0 and skips the threshold check.
        long elapsedMs = 0;
        int count = events.size();
        if (count == 0) {
            return;
        } else if (count >= 2) {
            elapsedMs = events.get(count - 1).timeMs
                    - events.get(0).timeMs;
            if (elapsedMs < getThresholdMs()) {
                return;
            }
        }
        log.info(format(authToken, name, elapsedMs, events));
    }
    
    /**
     * Pairs END events with their BEGIN events and drops pairs whose level is
     * inactive or whose span is below the sub-threshold.
     * @param events
     */
    private static void processEventList(List<Event> events)
            throws IllegalStateException {
        
        // The stack pairs each END with the most recent open BEGIN, which supports nested
        // operations.
        Stack<Event> stack = new Stack<Event>();
        List<Event> filters = new ArrayList<Event>();
        int subThresholdMs = getSubThresholdMs();
        for (Event event : events) {
            switch (event.type) {
                case BEGIN:
                    stack.push(event);
                    break;
                case END:
                    Event begin = null;
                    try {
                        begin = stack.pop();
                    } catch (EmptyStackException e) {
                        throw new IllegalStateException("Profiler: END event"
                                + " does not have a corresponding BEGIN event",
                                e);
                    }
                    long spanMs = event.timeMs - begin.timeMs;
                    // Example: BEGIN "lookup" at 1000 and END at 1100 give the END the id "lookup
                    // (100ms)".
                    event.id = begin.id + " (" + spanMs + "ms)";
                    event.level = begin.level;
                    // A pair is removed when its level is inactive or its span is under the
                    // sub-threshold (default 50 ms). BEGIN and END are removed together so the
                    // list stays balanced.
                    if (!levelIsActive(event.level)
                            || spanMs < subThresholdMs) {
                        filters.add(event);
                        filters.add(begin);
                    }
                    break;
                case INFO:
                    if (!levelIsActive(event.level)) {
                        filters.add(event);
                    }
                    break;
            }
        }
        if (!stack.isEmpty()) {
            throw new IllegalStateException("Profiler: Extraneous BEGIN events"
                    + " were found");
        }
        // Event does not override equals, so removeAll drops exactly these instances.
        events.removeAll(filters);
    }

    /**
     *
     * @param authToken
     * @param name
     * @param totalMs
     * @param events
     * @return a suite of profile information (and any other relevant
     *          information) formatted to be logged
     */
    private static String format(String authToken, String name, long totalMs,
            List<Event> events) {
        Formatter f = new Formatter(new StringBuilder());
        f.format("Profiled operation for user '%s' took %sms: %s%n",
                getUsername(authToken), totalMs, name);
        f.format("+++++++++++++++++++++++++++++++++++++++++++++++++++++"
                + "++++++++++++++++++++++++++%n");
        int count = events.size();
        if (count == 0) {
            f.format("No events were logged%n");
        }
        for (Event event : events) {
            // Each line shows the time of day with milliseconds, the type padded to 5 characters,
            // and the id. Example: "14:03:07:125 BEGIN lookup".
            f.format("%1$tH:%1$tM:%1$tS:%1$tL %2$5s %3$s%n",
                    new Long(event.timeMs), event.type, event.id);
        }
        f.format("+++++++++++++++++++++++++++++++++++++++++++++++++++++"
                + "++++++++++++++++++++++++++");
        return f.toString();
    }

    /**
     *
     * @param args
     */
    public static void main(String[] args) {
        // This is a demonstration and prints only when profiling settings are enabled. The clear
        // call drops the outer BEGIN, so the END at 655 has no match and flush reports a malformed
        // list.
        try {
            String authToken = "12345";
            
            flush(authToken, "Empty flush");
            
            logEnd(authToken);
            flush(authToken, "Unbalanced BEGIN/END");
            
            logBegin(authToken, "simulated-show");
            try {
                clear(authToken);
                logBegin(authToken, "lookup");
                try {
                    Thread.sleep(100);
                } finally {
                    logEnd(authToken);
                }
                log(authToken, "done with backend calls");
                logBegin(authToken, "process");
                try {
                    Thread.sleep(500);
                } finally {
                    logEnd(authToken);
                }
                logBegin(authToken, "format");
                try {
                    Thread.sleep(30);
                } finally {
                    logEnd(authToken);
                }
            } finally {
                logEnd(authToken);
                flush(authToken, "simulated-show");
            }
        } catch (Exception e) {
            System.out.println("Problemo: " + e);
            e.printStackTrace(System.out);
        }
    }
    
    /**
     * Private inner class representing a profiling event
     */
    private static class Event 
    {
        public EventType type;
        public long timeMs;
        public String id;
        public String level;
        
        public Event(EventType type, String level, String id)
        {
            // The timestamp is taken when logEvent creates the event, and spans are computed from
            // it.
            this.timeMs = System.currentTimeMillis();
            this.type = type;
            this.level = level;
            this.id = id;
        }
    }
}
