package com.zalnovio.echo.scheduling;

import com.zalnovio.echo.Callback;

import java.util.UUID;

public interface IScheduler {

	/**
	 * The returned UUID is what cancel takes to drop the task.
	 */
	UUID schedule(IScheduler$Level level, long delay, Object state, Callback<Object> task);

	UUID schedule(IScheduler$Level level, long delay, Object state, String key, Callback<Object> task);

	void cancel(UUID id);
}
