/*
 * Lookup by string key, with a presence check, the key set and whole-map access.
 */
package com.zalnovio.echo;

import java.util.Map;
import java.util.Set;

public interface IFinder {

	Object get(String key);
	
	boolean has(String key);
	
	Set<String> getKeys();
	
	Map<String, Object> getProperties();
}
