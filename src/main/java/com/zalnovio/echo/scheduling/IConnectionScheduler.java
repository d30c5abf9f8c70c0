/*
 * Scheduling of callbacks that depend on network availability, with pause and resume and
 * connection queries.
 */
package com.zalnovio.echo.scheduling;

import com.zalnovio.echo.Callback;

public interface IConnectionScheduler {

	void schedule(Callback<Object> task);

	void testWakeup();

	boolean hasConnection();

	void pause();

	void resume();

	boolean isWifi();

	boolean isPaused();
}
