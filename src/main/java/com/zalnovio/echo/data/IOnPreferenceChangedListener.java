/*
 * Event callback told which preference key changed, and at which level.
 */
package com.zalnovio.echo.data;

import com.zalnovio.echo.events.IEvent;

public interface IOnPreferenceChangedListener extends IEvent
{
	public abstract void onChange(IPreferencesManager.Level level, String key);
}
