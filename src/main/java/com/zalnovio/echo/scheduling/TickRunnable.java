/*
 * Tick for NetworkRepeater: it runs the repeater's task, then calls schedule again with the
 * current interval, in a finally block so this happens even if the task throws.
 */
package com.zalnovio.echo.scheduling;

import com.zalnovio.echo.Logger;

class TickRunnable implements Runnable {
    final NetworkRepeater repeater;

    TickRunnable(NetworkRepeater repeater) {
        this.repeater = repeater;
    }

    @Override
    public void run() {
        Logger.d("Scheduling: [NetworkRepeater]tick invoked for %s", repeater.name);
        try {
            repeater.runnable.run();
        } finally {
            repeater.schedule(repeater.interval);
        }
    }
}
