/*
 * Listens for preference changes and reacts only to a shared-level change of the mobile-data key.
 * It stores the new value, defaulting to true, in ConnectionScheduler's static field. It then
 * calls testWakeup, so turning mobile data on can run queued tasks at once.
 */
package com.zalnovio.echo.scheduling;

import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.data.IOnPreferenceChangedListener;
import com.zalnovio.echo.data.IPreferencesManager;

class PreferenceChangeListener implements IOnPreferenceChangedListener {
    final ConnectionScheduler scheduler;
    PreferenceChangeListener(ConnectionScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onChange(IPreferencesManager.Level level, String key) {
        if (level == IPreferencesManager.Level.SHARED && ConnectionScheduler.MOBILE_CONNECTION_KEY.equals(key)) {
            ConnectionScheduler.allowMobileConnection = ServiceLocator.getService(IPreferencesManager.class).getBooleanSetting(IPreferencesManager.Level.SHARED, ConnectionScheduler.MOBILE_CONNECTION_KEY, true);
            scheduler.testWakeup();
        }
    }
}
