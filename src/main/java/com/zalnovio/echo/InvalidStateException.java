package com.zalnovio.echo;

/**
 * Thrown when an object is used before it has reached a state that allows the call.
 */
public class InvalidStateException extends Exception {

	public InvalidStateException(String message) {
		super(message);
	}
}
