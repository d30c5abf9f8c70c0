package com.zalnovio.echo.helpers;

import com.zalnovio.echo.IFinder;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds one key/value pair. has is true even when the value is null, while get then returns null.
 */
class PropertyUtils$SingleFinder implements IFinder
{
	final String key;
	final Object value;
	final Set<String> keys = new HashSet<String>(1);
	PropertyUtils$SingleFinder(String key, Object value)
	{
		this.key = key;
		this.value = value;
		keys.add(key);
	}
	
	public Object get(String key)
	{
		return this.key.equals(key) ? this.value : null;
	}
	public boolean has(String key)
	{
		return this.key.equals(key);
	}
	public Set<String> getKeys()
	{
		return keys;
	};
	
	public Map<String, Object> getProperties()
	{
		// The pair is exposed as a one-entry map.
		return new StackedMap.ImmutableEntry<String, Object>(this.key, this.value);
	};
}
