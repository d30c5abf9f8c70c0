/*
 * One-shot delayed callbacks at a priority level, each identified by a UUID that can be cancelled.
 */
package com.zalnovio.echo.scheduling;

import com.zalnovio.echo.Callback;

import java.util.UUID;

public interface IScheduler {

	UUID schedule(Level level, long delay, Object state, Callback<Object> task);

	UUID schedule(Level level, long delay, Object state, String key, Callback<Object> task);

	void cancel(UUID id);

	public enum Level {
		Critical, General, No_Schedule
	}
}
