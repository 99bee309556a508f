package com.torlavex.cs.scripting;

import com.torlavex.cs.util.date.DateUtils;

import java.util.Calendar;
import java.util.Timer;

import org.apache.log4j.Logger;

/**
 * @description This class schedules {@link ScheduledScript ScheduledScript} objects for the {@link ScheduledScriptTimerTask ScheduledScriptTimerTask} to run.
 */
public class ScheduledScriptRunner {

    private static final Logger log = Logger.getLogger(ScheduledScriptRunner.class);
    private Timer timer = null;
    /**
     * Created eagerly when the class loads, so all callers share one Timer.
     */
    private static ScheduledScriptRunner instance = new ScheduledScriptRunner();

    private ScheduledScriptRunner() {
        // A daemon timer does not keep the JVM alive. Timer uses a single thread, so a
        // long-running script delays every other scheduled script.
        timer = new Timer("Script Scheduler", true);
    }

    /**
     * @description Method that schedules script objects based on if they have an interval value or a set hours and minutes value. Scripts are entered as commands. Valid commands can
     *              be found in {@link com.torlavex.cs.process.trigger.Trigger Trigger}.
     * @param script The script object that needs to be scheduled.
     */
    public void scheduleScript(ScheduledScript script) {
        // Startup-only scripts fire 5000 ms (5 s) after scheduling.
        long delay = 5000;
        int minutes;
        int interval = script.getInterval();

        if (script.isStartupOnly()) {
            timer.schedule(new ScheduledScriptTimerTask(script), delay);
            log.info(new StringBuilder("Scheduling a script to fire every at system start up.").toString());
        } else if (interval != 0) {
            // The first run happens one interval after scheduling, not immediately. For example,
            // interval 15 fires at 15 min, then every 15 min after each run, because
            // Timer.schedule uses fixed delay.
            timer.schedule(new ScheduledScriptTimerTask(script), DateUtils.minToMs(interval), DateUtils.minToMs(interval));
            log.info(new StringBuilder("Scheduling a script to fire every ").append(interval).append(" minutes.").toString());
        } else {
            long period = DateUtils.hoursToMs(24);
            int hours = script.getHours();
            minutes = script.getMinutes();

            // Targets today at hh:mm:00.000 in the default time zone.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hours);
            cal.set(Calendar.MINUTE, minutes);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            // A time already passed moves to tomorrow. For example, 08:30 scheduled at 09:00 fires
            // first at 08:30 on the next day. Exactly equal times are not moved.
            if (System.currentTimeMillis() > cal.getTimeInMillis()) {
                cal.setTimeInMillis(cal.getTimeInMillis() + period);
            }
            // Zero-pads the minutes for the log only, for example 8 and 7 give "8:07". Hours are
            // not padded.
            if (minutes < 10) {
                log.info(new StringBuilder("Scheduling a script to fire at ").append(hours).append(":0").append(minutes).append(" every day.").toString());
            } else {
                log.info(new StringBuilder("Scheduling a script to fire at ").append(hours).append(":").append(minutes).append(" every day.").toString());
            }
            timer.schedule(new ScheduledScriptTimerTask(script), cal.getTime(), period);
        }
    }

    /**
     * @description Method that implements a singleton pattern. Prevents multiple instances of the timer.
     * @return ScheduledScriptRunner The singleton.
     */
    public static ScheduledScriptRunner getInstance() {
        return instance;
    }
}
