/*
 * A single no-argument cancel method for objects whose work can be stopped.
 */
package com.zalnovio.echo;

public interface Cancelable {

	void cancel();

}
