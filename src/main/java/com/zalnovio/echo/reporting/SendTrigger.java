/*
 * Holds one fixed send rule. TriggerManager compares threshold with elapsed seconds, uses actions
 * as the minimum action count and returns timeout from getNextTrigger.
 */
package com.zalnovio.echo.reporting;

class SendTrigger {
    final long threshold;
    final long timeout;
    final int actions;

    SendTrigger(long threshold, long timeout, int actions) {
        this.threshold = threshold;
        this.timeout = timeout;
        this.actions = actions;
    }

    public String toString() {
        return String.format("[actions: %s timeout: %s threshold: %s]", this.actions, this.timeout, this.threshold);
    }
}
