/*
 * An immutable snapshot of a migrate run. Each transition (update, finish, cancel, fail) returns a
 * new instance that keeps the database, email, start time and total, and stamps its own creation
 * time. A run starts with start, then takes any number of updates, and ends with finish, cancel or
 * fail. Percent complete and a padded time-remaining estimate are derived from the counts and the
 * two timestamps.
 */
package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StopWatch;

@Version("@(#) %full_filespec: MigrateProgress.java,15:java:W#1 %")
public class MigrateProgress {

  private enum State {
    IN_PROGRESS, CANCELED, FINISHED
  }

  private final String email;
  private final String database;

  // total count of CRs that need to be migrated.
  private final int totalCrs;

  // current count of CRs that have been migrated.
  private final int completedCrs;

  private final State state;

  private final RuntimeException error;
  /**
   * now is captured in the constructor, so a snapshot's estimate is fixed at the moment the
   * snapshot was made.
   */
  private final long startTime, now;

  private MigrateProgress(String database, String email, long startTime, int totalCrs, int completedCrs, State state, RuntimeException error) {
    this.startTime = startTime;
    this.database = database;
    this.email = email;
    this.totalCrs = totalCrs;
    this.completedCrs = completedCrs;
    this.state = state;
    this.error = error;
    this.now = System.currentTimeMillis();
  }

  static MigrateProgress start(String database, String email, int totalCrs) {
    return new MigrateProgress(database, email, System.currentTimeMillis(), totalCrs, 0, State.IN_PROGRESS, null);
  }

  /**
   * Negative remaining counts are clamped to 0, so completed never exceeds total here; for
   * example, total 100 and remaining 30 give 70 completed. The current state is kept and any error
   * is cleared.
   */
  MigrateProgress update(int remainingCrs) {
    remainingCrs = Math.max(0, remainingCrs);
    return new MigrateProgress(database, email, startTime, totalCrs, totalCrs - remainingCrs, state, null);
  }

  MigrateProgress finish() {
    return new MigrateProgress(database, email, startTime, totalCrs, totalCrs, State.FINISHED, null);
  }

  /**
   * Computes completed as total minus remaining and sets CANCELED.
   */
  MigrateProgress cancel(int remainingCrs) {
    return new MigrateProgress(database, email, startTime, totalCrs, totalCrs - remainingCrs, State.CANCELED, null);
  }

  /**
   * A failure keeps the completed count and is recorded as FINISHED, so isFinished is true and
   * checkException rethrows the stored error.
   */
  MigrateProgress fail(RuntimeException error) {
    return new MigrateProgress(database, email, startTime, totalCrs, completedCrs, State.FINISHED, error);
  }

  public void checkException() {
    if (error != null)
      throw error;
  }

  public boolean isFinished() {
    return state == State.FINISHED;
  }

  public boolean isCanceled() {
    return state == State.CANCELED;
  }

  /**
   * Example: 10 minutes elapsed at 0.25 complete gives adjust 0.5 and factor 0.25. The raw
   * estimate is 10/0.25 − 10 = 30 minutes, padded to 37.5. From 0.5 complete onward, adjust is 0
   * and the factor bottoms out at 0.05.
   */
  public String getTimeRemaining() {
    long elapsedTime = now - startTime;
    double percentComplete = getPercentComplete();

    if (percentComplete <= 0.0)
      return PTUtility.getStringProvider().getResourceString("estimatingTime");

    if (percentComplete >= 1.0)
      return PTUtility.getStringProvider().getResourceString("finishingTime");

    // adjust the percent factor depending on our confidence in the time-remaining estimate
    double adjust = Math.max(0.0, 1.0 - percentComplete * 2.0);
    double factor = Math.max(0.05, adjust * 0.5);

    // startTime + elapsedTime equals now, so this is elapsed/percent − elapsed, floored at zero.
    double timeRemaining = Math.max(0.0, startTime + elapsedTime / percentComplete - this.now);
    // Elements 3 and 2 of the broken-down time fill the hours and minutes placeholders; the hours
    // form is used only when element 3 is positive.
    long[] breakTime = StopWatch.breakTime((long) (timeRemaining * (1.0 + factor)));

    if (breakTime[3] > 0)
      return PTUtility.getStringProvider().getResourceString("timeRemainingXHoursXMins", breakTime[3], breakTime[2]);
    else
      return PTUtility.getStringProvider().getResourceString("timeRemainingXMins", breakTime[2]);
  }

  /**
   * Capped at 0.99 until completed reaches total, so a running migrate never reports 100%; for
   * example, 999 of 1000 gives 0.99. A total of 0 counts as complete.
   */
  double getPercentComplete() {
    if (totalCrs == 0)
      return 1.0;
    else if (totalCrs <= completedCrs)
      return 1.0;
    else
      return Math.min(0.99, (double) this.completedCrs / this.totalCrs);
  }

  public String getEmailAddress() {
    return email == null ? "" : email.toString().trim();
  }

  public int getTotalCrs() {
    return totalCrs;
  }

  public int getCompletedCrs() {
    return completedCrs;
  }

  public String getDatabase() {
    return database;
  }

  @Override
  public String toString() {
    // For example, 1 of 3 prints "33% (1 of 3)".
    return (Math.round(getPercentComplete() * 100.0) + "% (" + completedCrs + " of " + totalCrs + ")");
  }
}
