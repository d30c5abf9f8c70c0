/*
 * Delivers a Wi-Fi network change to one listener, passing the new WifiInfo, which may be null.
 */
package com.zalnovio.echo.scheduling;

import android.net.wifi.WifiInfo;

import com.zalnovio.echo.events.IEventManager;
import com.zalnovio.echo.network.IOnNetworkChanged;

class NetworkChangedExecutor implements IEventManager.Executor<IOnNetworkChanged> {
    final WifiInfo info;

    NetworkChangedExecutor(WifiInfo info) {
        this.info = info;
    }

    @Override
    public void Execute(IOnNetworkChanged callback) {
        callback.onNetworkChanged(info);
    }
}
