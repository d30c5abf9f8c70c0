/*
 * A single Select method that turns variable arguments into a value of type T.
 */
package com.zalnovio.echo;

public interface Selector<T> {

	T Select(Object...args);
	
}
