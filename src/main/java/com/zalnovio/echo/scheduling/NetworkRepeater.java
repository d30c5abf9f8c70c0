/*
 * Runs a task on a repeating INetworkScheduler timer, in bursting or non-bursting mode. schedule
 * and cancel are synchronized and share scheduleId, which is non-null only while a timer is
 * registered. After each run, TickRunnable calls schedule again.
 */
package com.zalnovio.echo.scheduling;

import com.zalnovio.echo.ServiceLocator;

import java.util.UUID;

public class NetworkRepeater {
    private UUID scheduleId;
    private final Runnable tick = new TickRunnable(this);
    final Runnable runnable;
    final String name;
    final Burst burstMode;

    long interval;

    public NetworkRepeater(String name, Burst burstMode, Runnable runnable) {
        this.runnable = runnable;
        this.name = name;
        this.burstMode = burstMode;
    }

    public synchronized void schedule(long interval) {
        // A changed interval drops the current timer first, so the new one is registered with the
        // new value.
        if (interval != this.interval) {
            cancel();
            this.interval = interval;
        }

        // With an unchanged interval and a live timer this call does nothing, so repeated calls
        // are cheap.
        if (scheduleId == null) {
            INetworkScheduler scheduler = ServiceLocator.getService(INetworkScheduler.class);
            if (burstMode == Burst.Bursting)
                scheduleId = scheduler.schedule(this.interval, name, tick);
            else
                scheduleId = scheduler.scheduleNonBursting(this.interval, name, tick);
        }
    }

    public synchronized void cancel() {
        if (scheduleId != null) {
            ServiceLocator.getService(INetworkScheduler.class).cancel(scheduleId);
        }

        scheduleId = null;
    }

    public enum Burst {
        Bursting,
        NonBursting
    }
}
