/*
 * Delivers a connection-type change with false, used when the active network is lost after Wi-Fi.
 */
package com.zalnovio.echo.scheduling;

import com.zalnovio.echo.events.IEventManager;
import com.zalnovio.echo.network.IOnConnectionTypeChanged;

class DisconnectedExecutor implements IEventManager.Executor<IOnConnectionTypeChanged> {

    DisconnectedExecutor() {
    }

    @Override
    public void Execute(IOnConnectionTypeChanged callback) {
        callback.onConnectionTypeChanged(false);
    }
}
