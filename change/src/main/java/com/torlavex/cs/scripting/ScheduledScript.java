/*
 * Holds the schedule for one script command in one of three modes: run once at startup, repeat
 * every given interval, or run daily at a set hour and minute. The three mode constructors all
 * route through one private constructor that checks the hour and minute ranges, and a copy
 * constructor duplicates an existing instance. Equality and hash code both use the command, hours,
 * minutes, interval and BSF flag, but not the startup-only flag.
 */
package com.torlavex.cs.scripting;

import org.apache.log4j.Logger;

/**
 * @description Class that contains all the scheduled script attributes.
 */
public class ScheduledScript {

    /**
     * Used only by equals, to log a comparison against a non-ScheduledScript.
     */
    private final static Logger log = Logger.getLogger(ScheduledScript.class);
    private String scriptCommand;
    private int interval;
    private int hours;
    private int minutes;
    private boolean isBSF;
    private boolean isStartupOnly;

    /**
     * Interval mode: hours and minutes are 0 and startup-only is false, so the range checks always
     * pass.
     */
    public ScheduledScript(String scriptCommand, int interval, boolean isBSF) {
        this(scriptCommand, interval, 0, 0, false, isBSF);

    }

    /**
     * Daily mode with interval 0; for example, hours 24 or minutes 60 throws
     * IllegalArgumentException from the private constructor.
     */
    public ScheduledScript(String scriptCommand, int hours, int minutes, boolean isBSF) throws
            IllegalArgumentException {
        this(scriptCommand, 0, hours, minutes, false, isBSF);

    }

    /**
     * Startup-only mode, with interval, hours and minutes all 0.
     */
    public ScheduledScript(String scriptCommand, boolean isBSF) {
        this(scriptCommand, 0, 0, 0, true, isBSF);
    }

    public ScheduledScript(ScheduledScript scheduledScript) {
        this.scriptCommand = scheduledScript.getScriptCommand();
        this.interval = scheduledScript.getInterval();
        this.hours = scheduledScript.hours;
        this.minutes = scheduledScript.minutes;
        this.isBSF = scheduledScript.isBSF();
        this.isStartupOnly = scheduledScript.isStartupOnly();
    }

    /**
     * The range checks run before any field is assigned, so a rejected hour or minute yields no
     * object at all.
     */
    private ScheduledScript(String scriptCommand, int interval, int hours, int minutes, boolean isStartupOnly, boolean
                                    isBSF) {
        if ((hours < 0) || (hours > 23)) {
            throw new IllegalArgumentException("Hours must be between 0 and 23.");
        }
        if ((minutes < 0) || (minutes > 59)) {
            throw new IllegalArgumentException("Minutes must be between 0 and 59.");
        }
        this.scriptCommand = scriptCommand;
        this.interval = interval;
        this.hours = hours;
        this.minutes = minutes;
        this.isBSF = isBSF;
        this.isStartupOnly = isStartupOnly;
    }

    public int getHours() {
        return hours;
    }

    public int getInterval() {
        return interval;
    }

    public boolean isBSF() {
        return isBSF;
    }

    public int getMinutes() {
        return minutes;
    }

    public String getScriptCommand() {
        return scriptCommand;
    }

    public boolean isStartupOnly() {
        return isStartupOnly;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so null also returns false here.
        if (!(o instanceof ScheduledScript)) {
            log.info("not same instance type");
            return false;
        }
        ScheduledScript that = (ScheduledScript) o;
        // Because startup-only is not compared, new ScheduledScript("a", false) equals new
        // ScheduledScript("a", 0, 0, false).
        return this.scriptCommand.equals(that.scriptCommand)
                && this.hours == that.hours
                && this.minutes == that.minutes
                && this.interval == that.interval
                && this.isBSF == that.isBSF;
    }

    @Override
    public int hashCode() {
        // Mixes the same five fields as equals with multiplier 31, so equal objects hash alike; a
        // null command contributes 0.
        int result = scriptCommand != null ? scriptCommand.hashCode() : 0;
        result = 31 * result + hours;
        result = 31 * result + minutes;
        result = 31 * result + interval;
        result = 31 * result + (isBSF ? 1 : 0);
        return result;
    }
}
