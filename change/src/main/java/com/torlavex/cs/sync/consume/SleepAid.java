/*
 * Lets one thread sleep on a private lock while other threads either cut the sleep short with
 * forceAwake or hold it past its timeout with stayAsleep(true). A second thread calling sleepFor
 * while one is already asleep gets a RuntimeException.
 */
package com.torlavex.cs.sync.consume;

import com.torlavex.cm.annotations.Version;

import java.util.concurrent.TimeUnit;

@Version("@(#) %full_filespec: SleepAid.java,1:java:W#1 %")
public class SleepAid {

    private Object lock = new Object();
    private boolean shouldStayAsleep = false;
    private boolean wakeUpImmediately = false;
    private boolean isAsleep = false;

    void sleepFor(long sleepTime, TimeUnit timeunit) throws InterruptedException {

        synchronized (lock) {

            if (isAsleep) {
                throw new RuntimeException("Another thread is already using this object to sleep!");
            }

            isAsleep = true;
            try {

                // Any stayAsleep or forceAwake call notifies the lock and ends this timed wait
                // early; stayAsleep(true) then keeps the thread in the loop below.
                timeunit.timedWait(lock, sleepTime);

                // The hold lasts until stayAsleep(false) or forceAwake; an interrupt throws out of
                // wait and still runs the finally block.
                while (shouldStayAsleep && !wakeUpImmediately) {
                    lock.wait();
                }

            } finally {
                // Cleared so that a forceAwake aimed at this sleep cannot cut short the next one.
                wakeUpImmediately = false;
                isAsleep = false;
            }
        }
    }

    /**
     * Wake up this sleep aid if it's currently asleep.
     */
    public void forceAwake() {
        synchronized (lock) {
            if (isAsleep) {
                wakeUpImmediately = true;
                lock.notifyAll();
            }
        }
    }

    public void stayAsleep(boolean asleep) {
        synchronized (lock) {
            shouldStayAsleep = asleep;
            lock.notifyAll();
        }
    }
}
