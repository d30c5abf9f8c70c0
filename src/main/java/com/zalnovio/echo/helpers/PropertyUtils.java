package com.zalnovio.echo.helpers;

import com.zalnovio.echo.IFinder;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.data.IParamsProvider;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PropertyUtils
{
	public static String formatParams(String string, boolean useAtSign, IFinder... finderList)
	{
		IParamsProvider provider = ServiceLocator.getService(IParamsProvider.class);
		// The varargs finders are folded into one finder, or null when none are usable.
		String result = provider.formatParams(string, useAtSign, PropertyUtils.getFinder((Object[])finderList));
		// if the string from params has changed and still contains {'s then we
		// try to format it with params again. This is to allow recursive
		// parameter usage.
		return string != result && result.contains(useAtSign ? "{" : "{@") ? formatParams(result, useAtSign, finderList) : result;
	}
	
	public static String formatParams(String string, IFinder... finderList)
	{
		return formatParams(string, false, finderList);
	}
	
	public static Object formatParamsObject(String string, boolean useAtSign, IFinder... finderList)
	{
		IParamsProvider provider = ServiceLocator.getService(IParamsProvider.class);
		return provider.formatParamsObject(string, useAtSign, PropertyUtils.getFinder((Object[])finderList));
	}
	
	public static IFinder createSingleFinder(String key, Object value)
	{
		return key == null ? null : new PropertyUtils$SingleFinder(key, value);
	}
	
	public static <T> T extractType(Class<T> clazz, IFinder finder)
	{
		return extractTypeInner(clazz, finder);
	}
	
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
		else if (source instanceof PropertyUtils$CombinedFinder)
		{
			result = null;
			for(IFinder innerFinder : ((PropertyUtils$CombinedFinder)source).finders)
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
	 * Only IFinder, JSONObject and Map are accepted. Anything else, strings included, gives null.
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
			result = new PropertyUtils$JSONFinder((JSONObject)source);
		}
		else if (source instanceof Map<?,?>)
		{
			result = new PropertyUtils$MapFinder((Map<String, Object>)source);
		}
		else
		{
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Keys looked up through the result must start with the prefix followed by ".".
	 */
	public static IFinder prefix(IFinder finder, String prefix)
	{
		return new PropertyUtils$PrefixedFinder(finder, prefix);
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
	
	public static IFinder getFinder(boolean merge, Object... params)
	{
		IFinder result = null;
		
		if (params != null && params.length != 0)
		{
			// A single parameter is converted on its own. The merge flag only matters when two or
			// more usable finders remain.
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
					result = new PropertyUtils$CombinedFinder(merge, resultList);
				}
			}
		}
		
		return result;
	}

}
