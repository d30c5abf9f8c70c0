/*
 * Repeats a callback on an inexact system timer managed by SchedulerInexact. isRunning records
 * whether a tick is pending. setInterval reschedules only while running, and fire runs the
 * callback at once, restarting the countdown if running.
 */
package com.zalnovio.echo.scheduling;

import android.content.Context;

import com.zalnovio.echo.IContextProvider;
import com.zalnovio.echo.ServiceLocator;

public class InexactRepeater {
    private final SchedulerInexact scheduler;
    private final Runnable callback;

    // default to 12 hours
    private long interval = 12 * 60 * 60 * 1000;
    private boolean isRunning;

    private String tag;

    public InexactRepeater(Runnable callback, String tag) {
        this.callback = callback;
        this.tag = tag;
        Context context = ServiceLocator.getService(IContextProvider.class).getContext().getApplicationContext();

        this.scheduler = new SchedulerInexact(context, "Repeater - " + tag, callback);
    }

    public void stop() {
        scheduler.cancelScheduledTick();
        isRunning = false;
    }

    public InexactRepeater setInterval(long interval) {
        // Zero or negative intervals are rejected with an IndexOutOfBoundsException, so the
        // interval is always positive.
        if (interval <= 0)
            throw new IndexOutOfBoundsException("Interval must be larger than 0");

        this.interval = interval;
        if (isRunning) {
            scheduler.scheduleTick(interval);
        }

        return this;
    }

    public InexactRepeater start() {
        // Calling start again schedules another tick without cancelling the current one first.
        scheduler.scheduleTick(interval);
        isRunning = true;

        return this;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public long getInterval() {
        return interval;
    }

    public void fire() {
        if (isRunning) {
            // The running timer is restarted, so the next tick comes a full interval after this
            // manual fire.
            scheduler.cancelScheduledTick();
            scheduler.scheduleTick(interval);
        }
        // The callback runs on the calling thread even when the repeater is stopped.
        callback.run();
    }
}
