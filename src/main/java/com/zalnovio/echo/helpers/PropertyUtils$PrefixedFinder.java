package com.zalnovio.echo.helpers;

import com.zalnovio.echo.IFinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class PropertyUtils$PrefixedFinder implements IFinder
{
	private final IFinder finder;
	private final String prefix;
	private Map<String, Object> properties;
	private Set<String> keys;
	
	PropertyUtils$PrefixedFinder(IFinder finder, String prefix)
	{
		this.finder = finder;
		// Stored with the trailing "." so a prefix of "user" maps "user.name" to "name", while
		// "user" alone gives null.
		this.prefix = prefix + ".";
	}
	
	String getKey(String key)
	{
		return !key.startsWith(prefix) ? null : key.substring(prefix.length());
	}
	
	public Object get(String key)
	{
		String boundKey = getKey(key);
		return boundKey == null ? null : finder.get(boundKey);
	}
	
	public boolean has(String key)
	{
		String boundKey = getKey(key);
		return boundKey == null ? false : finder.has(boundKey);
	}
	
	public Set<String> getKeys()
	{
		// Cached on first call, so keys added to the wrapped finder later are not seen.
		if (keys == null)
		{
			keys = new HashSet<String>();
			for(String key : finder.getKeys())
			{
				keys.add(prefix + key);
			}
		}
		return keys;
	}
	
	public Map<String, Object> getProperties()
	{
		if (properties == null)
		{
			properties = new HashMap<String, Object>();
			for(Map.Entry<String, Object> entry : finder.getProperties().entrySet())
			{
				properties.put(prefix + entry.getKey(), entry.getValue());
			}
		}
		return properties;
	}
}
