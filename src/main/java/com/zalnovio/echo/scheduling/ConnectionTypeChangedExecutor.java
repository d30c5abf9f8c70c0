/*
 * Delivers a connection-type change to one listener, passing true when the new active network is
 * not a mobile type.
 */
package com.zalnovio.echo.scheduling;

import com.zalnovio.echo.events.IEventManager;
import com.zalnovio.echo.network.IOnConnectionTypeChanged;

class ConnectionTypeChangedExecutor implements IEventManager.Executor<IOnConnectionTypeChanged> {
    final boolean isWifi;
    ConnectionTypeChangedExecutor(boolean isWifi) {
        this.isWifi = isWifi;
    }

    @Override
    public void Execute(IOnConnectionTypeChanged callback) {
        callback.onConnectionTypeChanged(isWifi);
    }
}
