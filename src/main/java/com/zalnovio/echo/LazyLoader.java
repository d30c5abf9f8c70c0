package com.zalnovio.echo;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for ILazyLoader: init (or the first ensureValidState) runs lazyLoad once; the subclass
 * reports each outcome through setLoadComplete. Once a load has succeeded the state stays Ready,
 * so a later failed reload keeps the loaded data usable.
 */
public abstract class LazyLoader implements ILazyLoader {

	private ReadyState readyState = ReadyState.Loading;
	private boolean started;
	private final List<Callback<Boolean>> readyCallbacks = new ArrayList<Callback<Boolean>>();

	@Override
	public void init() {
		synchronized (this) {
			if (started) {
				return;
			}
			started = true;
		}
		lazyLoad();
	}

	protected abstract void lazyLoad();

	/**
	 * Ends the load: null for success, else the failure. Waiting ready callbacks are called once.
	 */
	protected void setLoadComplete(Throwable exception) {
		List<Callback<Boolean>> callbacks;
		boolean ready;
		synchronized (this) {
			if (exception == null) {
				readyState = ReadyState.Ready;
			} else if (readyState != ReadyState.Ready) {
				readyState = ReadyState.Error;
			}
			ready = readyState == ReadyState.Ready;
			callbacks = new ArrayList<Callback<Boolean>>(readyCallbacks);
			readyCallbacks.clear();
		}
		for (Callback<Boolean> callback : callbacks) {
			callback.callback(ready);
		}
	}

	protected void ensureValidState() throws InvalidStateException {
		init();
		ReadyState state = getReadyState();
		if (state != ReadyState.Ready) {
			throw new InvalidStateException(getClass().getSimpleName() + " is not ready: " + state);
		}
	}

	@Override
	public void registerReadyCallback(Callback<Boolean> readyCallback) {
		boolean ready;
		synchronized (this) {
			if (readyState == ReadyState.Loading) {
				readyCallbacks.add(readyCallback);
				return;
			}
			ready = readyState == ReadyState.Ready;
		}
		readyCallback.callback(ready);
	}

	@Override
	public synchronized ReadyState getReadyState() {
		return readyState;
	}
}
