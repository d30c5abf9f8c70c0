package com.zalnovio.echo.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps listeners weakly (a listener that is no longer referenced elsewhere drops out), with
 * their priorities. Events are fired synchronously on the caller's thread, higher priority first.
 */
public class EventManager implements IEventManager {

	final Map<Class<?>, Map<Object, Integer>> events = new HashMap<Class<?>, Map<Object, Integer>>();

	@Override
	public <T extends IEvent> void addEvent(Class<T> eventClass, T listener, int priority) {
		Map<Object, Integer> listeners;
		synchronized (events) {
			listeners = events.get(eventClass);
			if (listeners == null) {
				listeners = new WeakHashMap<Object, Integer>();
				events.put(eventClass, listeners);
			}
		}
		// Guarded by the map itself, as runEvent reads it.
		synchronized (listeners) {
			listeners.put(listener, priority);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IEvent> void fireEvent(Class<T> eventClass, Executor<T> executor) {
		final Map<T, Integer> listeners;
		synchronized (events) {
			listeners = (Map<T, Integer>) (Map<?, Integer>) events.get(eventClass);
		}
		if (listeners != null) {
			runEvent(listeners, executor);
		}
	}

	/**
	 * Runs the executor on every listener of the map (listener to priority), higher priority first.
	 * The map is copied under its own lock first, so it may change while the listeners run.
	 */
	public static <T> void runEvent(Map<T, Integer> listeners, Executor<T> executor) {
		final List<Map.Entry<T, Integer>> entries;
		synchronized (listeners) {
			entries = new ArrayList<Map.Entry<T, Integer>>(new HashMap<T, Integer>(listeners).entrySet());
		}
		Collections.sort(entries, new Comparator<Map.Entry<T, Integer>>() {
			@Override
			public int compare(Map.Entry<T, Integer> a, Map.Entry<T, Integer> b) {
				return b.getValue().compareTo(a.getValue());
			}
		});
		for (Map.Entry<T, Integer> entry : entries) {
			executor.Execute(entry.getKey());
		}
	}
}
