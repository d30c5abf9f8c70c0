package com.zalnovio.echo.helpers;

import com.zalnovio.echo.IFinder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

class PropertyUtils$JSONFinder implements IFinder
{
	final JSONObject properties;
	Map<String, Object> map;
	Set<String> keys;

	PropertyUtils$JSONFinder(JSONObject properties)
	{
		this.properties = properties;
	}
	@Override
	public Object get(String key)
	{
		// The key is a dotted path, so nested values and array commands like "items.$length"
		// resolve.
		return JSONHelpers.findItem(properties, key);
	}
	
	@Override
	public boolean has(String key)
	{
		return get(key) != null;
	}
	
	/**
	 * Collects bare key names from every nested object, not dotted paths. Arrays are not
	 * descended.
	 */
	static void addKeys(Set<String> keys, JSONObject object)
	{
		if (object != null)
		{
			Iterator<String> itr = object.keys();
			while(itr.hasNext())
			{
				String key = itr.next();
				keys.add(key);
				addKeys(keys, object.optJSONObject(key));
			}
		}
	}
	
	@Override
	public Set<String> getKeys()
	{
		// Cached on first call, so later changes to the JSONObject are not reflected.
		if (keys == null)
		{
			keys = new HashSet<String>();
			addKeys(keys, properties);
		}
		return keys;
	}
	
	@Override
	public Map<String, Object> getProperties()
	{
		if (map == null)
		{
			map = JSONHelpers.getMap(properties);
		}
		return map;
	}
}
