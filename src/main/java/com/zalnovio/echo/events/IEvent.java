package com.zalnovio.echo.events;

/**
 * Marker for listener interfaces that IEventManager registers and fires.
 */
public interface IEvent {
}
