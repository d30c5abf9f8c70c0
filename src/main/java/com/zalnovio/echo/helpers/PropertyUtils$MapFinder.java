package com.zalnovio.echo.helpers;

import com.zalnovio.echo.IFinder;

import java.util.Map;
import java.util.Set;

/**
 * Keys match exactly, with no dotted-path lookup. The returned key set and properties are the live
 * map.
 */
class PropertyUtils$MapFinder implements IFinder
{
	final Map<String, Object> properties;
	PropertyUtils$MapFinder(Map<String, Object> properties)
	{
		this.properties = properties;
	}
	@Override
	public Object get(String key)
	{
		return properties.get(key);
	}
	
	@Override
	public boolean has(String key)
	{
		// True even for a key mapped to null, unlike the JSON finder.
		return properties.containsKey(key);
	}
	
	@Override
	public Set<String> getKeys()
	{
		return properties.keySet();
	}
	
	@Override
	public Map<String, Object> getProperties()
	{
		return properties;
	}
}
