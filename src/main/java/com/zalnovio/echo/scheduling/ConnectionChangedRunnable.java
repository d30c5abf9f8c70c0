/*
 * Posted by ConnectionScheduler when its connected state flips. When run, it fires
 * IOnConnectionChanged to all registered listeners through the event manager.
 */
package com.zalnovio.echo.scheduling;

import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.events.IEventManager;
import com.zalnovio.echo.network.IOnConnectionChanged;

class ConnectionChangedRunnable implements Runnable {
    final ConnectionScheduler scheduler;
    ConnectionChangedRunnable(ConnectionScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        ServiceLocator.getService(IEventManager.class).fireEvent(IOnConnectionChanged.class, new ConnectionChangedExecutor(this));
    }
}
