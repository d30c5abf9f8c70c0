package com.zalnovio.ubrowser.timeline;

/**
 * Mutable flags for one synchronizer's cycle. This class does no locking of its own.
 */
class SyncState {
	boolean inSync;
	boolean inError;
	Long lastError;
	int errorCount;
	boolean pendingResync;

	/**
	 * Called when new sync cycle started
	 */
	void start() {
		// A start during a running cycle only marks a resync. errorCount is cleared only by
		// complete(), so the backoff keeps growing across retries.
		if (inSync) {
			pendingResync = true;
		} else {
			pendingResync = false;
			inSync = true;
			inError = false;
			lastError = null;
		}
	}

	/**
	 * Called when sync cycle ended
	 */
	void complete() {
		errorCount = 0;
		lastError = null;
		inSync = false;
		inError = false;
	}

	void ok() {
		inError = false;
		lastError = null;
		pendingResync = false;
	}

	/**
	 * Called before sync cycle is re-scheduled
	 */
	void reset() {
		lastError = null;
		inSync = false;
		inError = false;
		pendingResync = false;

	}

	void error() {
		lastError = System.currentTimeMillis();
		errorCount++;
		inError = true;
	}

}
