package com.zalnovio.echo.events;

/**
 * Listeners are registered per event interface; fireEvent hands each one to the executor.
 */
public interface IEventManager {

	interface Executor<T> {
		void Execute(T listener);
	}

	<T extends IEvent> void addEvent(Class<T> eventClass, T listener, int priority);

	<T extends IEvent> void fireEvent(Class<T> eventClass, Executor<T> executor);
}
