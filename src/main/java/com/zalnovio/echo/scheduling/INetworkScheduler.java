package com.zalnovio.echo.scheduling;

import java.util.UUID;

/**
 * Repeating network timers keyed by UUID; NetworkRepeater chooses between schedule and
 * scheduleNonBursting by its burst mode.
 */
public interface INetworkScheduler {
    /**
     * @param interval Timer interval
     * @param name Repeating task name
     * @param tick Runnable to run after interval
     * @return UUID of the tick
     */
    UUID scheduleNonBursting(long interval, String name, Runnable tick);

    /**
     * @param interval Timer interval
     * @param name Repeating task name
     * @param tick Runnable to run after interval
     * @return UUID of the tick
     */
    UUID schedule(long interval, String name, Runnable tick);

    /**
     * @param scheduleId UUID of the tick to cancel
     */
    void cancel(UUID scheduleId);
}
