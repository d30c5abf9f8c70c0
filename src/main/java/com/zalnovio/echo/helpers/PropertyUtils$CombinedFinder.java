package com.zalnovio.echo.helpers;

import com.zalnovio.echo.IFinder;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finders are consulted in list order, and the first non-null value wins.
 */
class PropertyUtils$CombinedFinder implements IFinder
{
	final boolean merge;
	final List<IFinder> finders;
	
	PropertyUtils$CombinedFinder(boolean merge, List<IFinder> finders)
	{
		this.finders = finders;
		this.merge = merge;
	}
	@Override
	public Object get(String key)
	{
		Object result = null;
		for(IFinder finder : finders)
		{
			result = finder.get(key);
			// A finder that holds a key mapped to null still lets later finders supply a value.
			if (result != null)
			{
				break;
			}
		}
		
		return result;
	}
	
	@Override
	public boolean has(String key)
	{
		boolean result = false;
		
		for(IFinder finder : finders)
		{
			if (finder.has(key))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	@Override
	public Set<String> getKeys()
	{
		Set<String> result = new HashSet<String>();
		for(IFinder finder : finders)
		{
			result.addAll(finder.getKeys());
		}
		return result;
	}
	
	@Override
	public Map<String, Object> getProperties()
	{
		Map<String, Object> result = new StackedMap<String, Object>();
		// Walked from last to first so the first finder's properties are put last, in line with
		// get, where the first finder takes precedence.
		for(int i = finders.size() - 1; i >= 0; i--)
		{
			Map<String, Object> properties = finders.get(i).getProperties();
			if (properties != null)
			{
				result.putAll(properties);
			}
		}
		return result;
	}
}
