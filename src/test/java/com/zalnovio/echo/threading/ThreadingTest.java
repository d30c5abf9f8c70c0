package com.zalnovio.echo.threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnovio.ubrowser.ServerCase;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadingTest extends ServerCase {
	/** executeAll waits for every executor, also when one calls its callback and then throws; the error is reported. */
	@Test
	public void executeAllWaitsForEveryExecutor() {
		final AtomicBoolean slowDone = new AtomicBoolean();
		try {
			ThreadUtils.executeAll("data", (data, callback) -> {
				callback.run();
				throw new IllegalStateException(data);
			}, (data, callback) -> {
				try { Thread.sleep(300); } catch (InterruptedException e) { }
				slowDone.set(true);
				callback.run();
			});
			throw new AssertionError("no error reported");
		} catch (ThreadUtils.AggregatedException e) {
			assertEquals(1, e.getExceptions().size());
			assertTrue(slowDone.get());
		}
	}
}
