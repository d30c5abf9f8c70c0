package com.zalnovio.echo.threading;

/**
 * A gate: waitOne blocks while the event is unset and returns at once after set.
 */
public class ManualResetEvent {

	private boolean signaled;

	public ManualResetEvent(boolean initialState) {
		signaled = initialState;
	}

	public synchronized void waitOne() throws InterruptedException {
		while (!signaled) {
			wait();
		}
	}

	public synchronized void set() {
		signaled = true;
		notifyAll();
	}
}
