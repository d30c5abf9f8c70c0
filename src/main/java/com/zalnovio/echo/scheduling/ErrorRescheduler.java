/*
 * Re-runs a task after failures with a linearly growing delay. Each error() schedules a timer for
 * timeout times the error count, capped at 30 times, and success() resets the count and cancels
 * the timer.
 */
package com.zalnovio.echo.scheduling;

import com.zalnovio.echo.ServiceLocator;

import java.util.UUID;

public class ErrorRescheduler {
    final Runnable runnable;
    private final int timeout;
    private UUID timer;
    private int errorCount;

    public ErrorRescheduler(int timeout, Runnable task) {
        this.timeout = timeout;
        this.runnable = task;
    }

    public void success() {
        errorCount = 0;

        if (timer != null)
            ServiceLocator.getService(IScheduler.class).cancel(timer);
    }

    public void error() {
        errorCount++;
        // Example: with timeout 1000, the third error waits 3000. From the 30th error on, the wait
        // stays at 30000.
        timer = ServiceLocator.getService(IScheduler.class).schedule(IScheduler.Level.General, timeout * Math.min(30, errorCount), "Error Re-scheduler", new RescheduleCallback(this));
    }
}
