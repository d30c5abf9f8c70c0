/*
 * Two-way receiver: callback takes a result of type T, error takes a Throwable.
 */
package com.zalnovio.echo;

public interface Callback<T> {

	void callback(T result);
	void error(Throwable e);

}
