/*
 * Builds IFinder lookups over JSON objects, maps, single pairs and prefixed or combined finders,
 * and uses them to format parameter strings through the IParamsProvider from ServiceLocator.
 * getFinder turns a list of sources into one finder: JSONObjects and Maps are wrapped, finders
 * pass through, other values are dropped, and several survivors become a CombinedFinder searched
 * in order. extractType digs a finder of a given class back out of combined finders.
 */
package com.zalnovio.echo.helpers;

import com.zalnovio.echo.IFinder;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.data.IParamsProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PropertyUtils
{
	/**
	 * The change test compares references, so a provider that returns the same String instance
	 * ends the recursion even if braces remain.
	 */
	public static String formatParams(String string, boolean atSignOptional, IFinder... finderList)
	{
		IParamsProvider provider = ServiceLocator.getService(IParamsProvider.class);
		String result = provider.formatParams(string, atSignOptional, PropertyUtils.getFinder((Object[])finderList));
		// if the string from params has changed and still contains {'s then we
		// try to format it with params again. This is to allow recursive
		// parameter usage.
		return string != result && result.contains(atSignOptional ? "{" : "{@") ? formatParams(result, atSignOptional, finderList) : result;
	}
	
	public static String formatParams(String string, IFinder... finderList)
	{
		return formatParams(string, false, finderList);
	}
	
	/**
	 * Single pass: unlike formatParams, the result is not formatted again.
	 */
	public static Object formatParamsObject(String string, boolean atSignOptional, IFinder... finderList)
	{
		IParamsProvider provider = ServiceLocator.getService(IParamsProvider.class);
		return provider.formatParamsObject(string, atSignOptional, PropertyUtils.getFinder((Object[])finderList));
	}
	
	public static IFinder createSingleFinder(String key, Object value)
	{
		return key == null ? null : new SingleFinder(key, value);
	}
	
	public static <T> T extractType(Class<T> clazz, IFinder finder)
	{
		return extractTypeInner(clazz, finder);
	}
	
	/**
	 * Searches a CombinedFinder's children depth-first in order and returns the first match; any
	 * other finder, a PrefixedFinder wrapping a match included, gives null.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T extractTypeInner(Class<T> clazz, Object source)
	{
		T result; 
		
		if (source == null)
		{
			result = null;
		}
		else if (clazz.isAssignableFrom(source.getClass()))
		{
			result = (T)source;
		}
		else if (source instanceof CombinedFinder)
		{
			result = null;
			for(IFinder innerFinder : ((CombinedFinder)source).finders)
			{
				result = extractTypeInner(clazz, innerFinder);
				if (result != null)
				{
					break;
				}
			}
		}
		else
		{
			result = null;
		}
		
		return result;
	}
	/**
	 * Maps are wrapped without checking key types, so their keys are taken to be Strings; strings
	 * and other types give null.
	 */
	static IFinder getFinderInner(Object source)
	{
		IFinder result;
		
		if (source == null)
		{
			result = null;
		}
		else if (source instanceof IFinder)
		{
			result = (IFinder)source;
		}
		else if (source instanceof JSONObject)
		{
			result = new JSONFinder((JSONObject)source);
		}
		else if (source instanceof Map<?,?>)
		{
			result = new MapFinder((Map<String, Object>)source);
		}
		else
		{
			result = null;
		}
		
		return result;
	}
	
	public static IFinder prefix(IFinder finder, String prefix)
	{
		return new PrefixedFinder(finder, prefix);
	}
	
	/**
	 * This will allow a combination of different objects to be used as property
	 * finds. In the case that there is only one finder it will return it
	 * directly. If no finder there will be none. In the case there are multiple
	 * parameters passed in we will produce a single finder that allows us to
	 * combine them all, searching them in order.
	 * 
	 * If there are no items then it will return null.
	 * 
	 * Strings will be ignored
	 */
	public static IFinder getFinder(Object... params)
	{
		return getFinder(false, params);
	}
	
	/**
	 * A single param goes straight through getFinderInner, so merge only matters when two or more
	 * params yield finders; no usable finder gives null.
	 */
	public static IFinder getFinder(boolean merge, Object... params)
	{
		IFinder result = null;
		
		if (params != null && params.length != 0)
		{
			if (params.length == 1)
			{
				result = getFinderInner(params[0]);
			}
			else
			{
				List<IFinder> resultList = new LinkedList<IFinder>();
				for(Object param : params)
				{
					IFinder finder = getFinderInner(param);
					if (finder != null)
					{
						resultList.add(finder);
					}
				}
				
				if (resultList.size() == 1)
				{
					result = resultList.get(0);
				}
				else if (resultList.size() > 1)
				{
					result = new CombinedFinder(merge, resultList);
				}
			}
		}
		
		return result;
	}

	static class CombinedFinder implements IFinder
	{
		final boolean merge;
		final List<IFinder> finders;
		
		CombinedFinder(boolean merge, List<IFinder> finders)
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
				// A finder holding the key with a null value does not stop the search, so a later
				// finder can still supply it.
				result = finder.get(key);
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
			// Filled from the last finder to the first, so the first finder's properties are put
			// last.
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
	
	/**
	 * Lookups go through findItem, so keys may be dotted paths with $ array commands. The key set
	 * and flat map are computed on first use and kept afterwards.
	 */
	static class JSONFinder implements IFinder
	{
		final JSONObject properties;
		Map<String, Object> map;
		Set<String> keys;

		JSONFinder(JSONObject properties)
		{
			this.properties = properties;
		}
		@Override
		public Object get(String key)
		{
			return JSONHelpers.findItem(properties, key);
		}
		
		@Override
		public boolean has(String key)
		{
			// A JSON null comes back as JSONObject.NULL, which is non-null, so has is true for
			// such keys.
			return get(key) != null;
		}
		
		/**
		 * Collects bare names at every object level, not dotted paths: {"a":{"b":1}} gives a and
		 * b. Arrays are not descended into.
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
	
	static class MapFinder implements IFinder
	{
		final Map<String, Object> properties;
		MapFinder(Map<String, Object> properties)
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
			// containsKey counts a key mapped to null as present, while CombinedFinder.get passes
			// over such a null.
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
	
	/**
	 * With prefix "user", get("user.name") asks the inner finder for "name", while "username" or
	 * "name" give null. Prefixed keys and properties are built once on first use.
	 */
	static class PrefixedFinder implements IFinder
	{
		private final IFinder finder;
		private final String prefix;
		private Map<String, Object> properties;
		private Set<String> keys;
		
		PrefixedFinder(IFinder finder, String prefix)
		{
			this.finder = finder;
			// Appending the dot stops a key that only shares leading letters, such as "username",
			// from matching.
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
	
	/**
	 * Only the exact key matches, and its one-element key set is built in the constructor.
	 */
	static class SingleFinder implements IFinder
	{
		final String key;
		final Object value;
		final Set<String> keys = new HashSet<String>(1);
		SingleFinder(String key, Object value)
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
			return new StackedMap.ImmutableEntry<String, Object>(this.key, this.value);
		};
	}
}
