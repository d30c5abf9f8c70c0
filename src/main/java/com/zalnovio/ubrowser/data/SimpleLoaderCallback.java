/*
 * Declares one listener method that receives an object of type T.
 */
package com.zalnovio.ubrowser.data;

public interface SimpleLoaderCallback<T> {
	public void onCursorChanged(T obj);
}
