/*
 * Delivers a connection-changed event to one listener. It reads the scheduler's isConnected when
 * it runs, not when it was created, so the listener sees the state at delivery time.
 */
package com.zalnovio.echo.scheduling;

import com.zalnovio.echo.events.IEventManager;
import com.zalnovio.echo.network.IOnConnectionChanged;

class ConnectionChangedExecutor implements IEventManager.Executor<IOnConnectionChanged> {
    final ConnectionChangedRunnable parent;
    ConnectionChangedExecutor(ConnectionChangedRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void Execute(IOnConnectionChanged callback) {
        callback.onConnectionChanged(parent.scheduler.isConnected);
    }
}
