/*
 * Converts between org.json trees and flat maps keyed by dotted paths, and reads single values by
 * such paths. addProperties walks a JSONObject or JSONArray and writes one entry per node, plus
 * $-prefixed entries for array indexes, length, emptiness and last item. buildTree nests dotted
 * keys back into objects and drops any path with a $ segment. findItem follows one dotted path and
 * understands the same $ array commands, and the find* variants filter its result by type.
 */
package com.zalnovio.echo.helpers;

import com.zalnovio.echo.Logger;
import com.zalnovio.echo.threading.ThreadUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelpers
{
	/**
	 * Non-string elements, JSON nulls included, give null from the factory and are dropped by map,
	 * so the result can be shorter than the array.
	 */
	public static String[] mapString(JSONArray fields)
	{
		return mapArray(fields, String.class, new ThreadUtils.Factory<Object, String>() 
		{
			public String build(Object item)
			{
				return item instanceof String ? (String)item : null;
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T[] mapArray(JSONArray dataField, Class<T> clazz, ThreadUtils.Factory<Object, T> factory)
	{
		// The zero-length array of the runtime class lets toArray produce a correctly typed array,
		// and it is returned as is for a null input.
		T[] result = (T[])Array.newInstance(clazz, 0);
		return dataField != null ? map(dataField, factory).toArray(result) : result;
	}
	
	/**
	 * Keeps only the non-null factory results, in array order. A null array yields the immutable
	 * empty list, so callers must not add to it.
	 */
	public static <T> List<T> map(JSONArray dataField, ThreadUtils.Factory<Object, T> factory)
	{
		List<T> result;

		if (dataField == null)
		{
			result = Collections.emptyList();
		}
		else
		{
			result = new ArrayList<T>(dataField.length());
			for(int i = 0; i < dataField.length(); i++)
			{
				T value = factory.build(dataField.opt(i));
				if (value != null)
				{
					result.add(value);
				}
			}
		}
		
		return result;
	}
	
	public static Map<String, Object> getMap(Object JSONItem)
	{
		return getMap(JSONItem, "");
	}
	
	/**
	 * A null start is treated as empty, which files the item itself under "$root".
	 */
	public static Map<String, Object> getMap(Object JSONItem, String start)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		addProperties(params, start == null ? "" : start, JSONItem);
		return params;
	}
	
	/**
	 * Rebuilds nested objects from dotted keys. Any entry whose path has a segment starting with
	 * "$", or runs through a plain value, is skipped, so array entries and "$root" are not written
	 * back.
	 */
	public static JSONObject buildTree(Map<String, Object> data)
	{
		JSONObject result = new JSONObject();

		for(Map.Entry<String, Object> entry : data.entrySet())
		{
			// Example: "a.b" -> 1 and "a.c" -> 2 become {"a":{"b":1,"c":2}}, with the second entry
			// reusing the "a" object made for the first.
			String[] items = entry.getKey().split("\\.");
			JSONObject current = result;
			
			boolean valid = true;
			for(int i = 0; i < items.length - 1; i++)
			{
				if (items[i].startsWith("$"))
				{
					valid = false;
					break;
				}

				Object next = current.opt(items[i]);
				if (next instanceof JSONObject)
				{
					current = (JSONObject) next;
				}
				else if (next != null)
				{
					// this is not a valid use of the JSON object tree: a plain value sits on the
					// path, so the entry is junked rather than written at the wrong level.
					valid = false;
					break;
				}
				else
				{
					JSONObject newCurrent = new JSONObject();
					try
					{
						current.put(items[i], newCurrent);
						current = newCurrent;
					}
					catch(JSONException e)
					{
						Logger.w(e);
					}
					
				}
			}
			
			if (valid)
			{
				try
				{
					String last = items[items.length - 1];
					if (!last.startsWith("$"))
					{
						Object value = entry.getValue();
						Object existing = current.opt(last);
						// Entries arrive in map iteration order, so an object value for "a" can
						// come after "a.b" has already built that object; merging keeps those
						// children instead of replacing them.
						if (existing instanceof JSONObject &&
							value instanceof JSONObject)
						{
							// If the existing value is an object and the new
							// value is as well than lets merge them.
							value = JSONHelpers.merge(true, (JSONObject)existing, (JSONObject)value);
						}
						current.put(last, value);
					}
				}
				catch(JSONException e)
				{
					Logger.w(e);
				}
			}			
		}
		
		return result;	
	}
	
	/**
	 * Example: {"a":[1,null,3]} with start "" gives $root, a, a.$empty=false, a.$length=3, a.$0=1,
	 * a.$1=3 and a.$last=3.
	 */
	public static void addProperties(Map<String, Object> params, String start, Object JSONItem)
	{
		if (JSONItem != null)
		{
			// A JSON null is recorded as a present key with a Java null value, while a Java null
			// item writes nothing.
			if (JSONObject.NULL.equals(JSONItem))
			{
				JSONItem = null;
			}
			params.put(start.length() == 0 ? "$root" : start, JSONItem);
		}
		
		if (JSONItem instanceof JSONObject)
		{
			if (start.length() > 0)
			{
				start += ".";
			}
			
			JSONObject object = (JSONObject)JSONItem;
			@SuppressWarnings("unchecked")
			Iterator<String> itr = object.keys();
			while(itr.hasNext())
			{
				String key = itr.next();
				Object value = object.opt(key);
				addProperties(params, start + key, value);
			}
		}
		else if (JSONItem instanceof JSONArray)
		{
			if (start.length() > 0)
			{
				start += ".";
			}
			
			JSONArray array = (JSONArray)JSONItem;
			// $length counts every element, nulls included, whereas the $N entries number only the
			// non-null ones.
			params.put(start + "$empty", array.length() == 0);
			params.put(start + "$length", array.length());

			// note: we are treating nulls in arrays as hidden. So that's why
			// we are tracking the itemIndex separately as it's possible that
			// the actual array indecies won't match the item.
			int itemIndex = 0;
			for(int i = 0; i < array.length(); i++)
			{
				if (!array.isNull(i))
				{
					Object value = array.opt(i);
					addProperties(params, start + "$" + itemIndex++, value);
					
					// $last is written only when the final element is non-null; a trailing null
					// leaves it out.
					if (i == array.length() - 1)
					{
						addProperties(params, start + "$last", value);
					}
				}
			}
		}
	}

	public static JSONObject merge(JSONObject... items)
	{
		return merge(false, items);
	}
	
	@SuppressWarnings("unchecked")
	public static JSONObject merge(boolean deep, JSONObject... items)
	{
		JSONObject result = new JSONObject();
		for(JSONObject item : items)
		{
			if (item != null)
			{
				Iterator<String> itr = item.keys();
				while(itr.hasNext())
				{
					String key = itr.next();
					Object value = item.opt(key);
					
					if (deep &&
						value instanceof JSONObject)
					{
						// We want to do a deep merge so we need to check if
						// the result object already contains this value.
						Object original = result.optJSONObject(key);
						if (original != null)
						{
							value = JSONHelpers.merge(deep, (JSONObject)original, (JSONObject)value);
						}
					}
					
					try
					{
						result.put(key, value);
					}
					catch(JSONException e)
					{
						Logger.e(e);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * This is a simple way to pull a value or object out of a JSONObject based
	 * on a period delimited path.
	 */
	public static Object findItem(JSONObject object, String path)
	{
		return findItem(object, path, new ItemLocationInfo());
	}
	
	/**
	 * Descends only through JSONObjects and gives null once a segment is missing. An array is
	 * entered only when the next segment is $last, $length, $empty or $N, where N is a raw array
	 * position. Example: "items.$0.name" on {"items":[{"name":"x"}]} takes element 0 and returns
	 * "x". object must be non-null when path is non-empty.
	 */
	public static Object findItem(JSONObject object, String path, ItemLocationInfo locationInfo)
	{
		Object result = object;
		if (path != null && path.length() != 0)
		{
			result = null;
			
			String[] keys = path.split("\\.");
			for(int i = 0; i < keys.length; i++)
			{
				result = object.opt(keys[i]);
				if (result == null)
				{
					break;
				}
				else if (i == keys.length - 1)
				{
					// Only a path ending on an ordinary key fills locationInfo; one ending in a $
					// command leaves it unchanged.
					locationInfo.host = object;
					locationInfo.key = keys[i];
					break;
				}
				else if (result instanceof JSONArray)
				{
					JSONArray array = (JSONArray)result;
					if (i + 1 < keys.length &&
						keys[i + 1].startsWith("$"))
					{
						String command = keys[++i];
						if (command.equals("$last"))
						{
							result = array.opt(array.length() - 1);
						}
						else if (command.equals("$length"))
						{
							result = array.length();
						}
						else if (command.equals("$empty"))
						{
							result = array.length() == 0;
						}
						else
						{
							result = null;
							try
							{
								// A non-integer after the $ aborts with null, and an out-of-range
								// index gets null from opt.
								result = array.opt(Integer.parseInt(keys[i].substring(1)));
							}
							catch(Exception e)
							{
								break;
							}
						}

						// an array command at the end of the path is the value itself
						if (i == keys.length - 1)
						{
							break;
						}
					}
				}
			
				// Segments remain, so only an object can continue: "list.$length.x", or an array
				// not followed by a $ segment, gives null.
				if (!(result instanceof JSONObject))
				{
					result = null;
					break;
				}
				
				object = (JSONObject)result;
			}
		}
		
		return result;
	}

	/**
	 * Deep copy through serialising and reparsing; null stays null, and on a parse failure the
	 * original instance is returned after logging.
	 */
	public static JSONObject cloneJSONObject(JSONObject object)
	{
		JSONObject result = object;
		
		if (object != null)
		{
			try
			{
				result = new JSONObject(object.toString());
			}
			catch (JSONException e)
			{
				Logger.e(e);
			}
		}
		
		return result;
	}
	
	public static JSONObject findObject(JSONObject object, String path)
	{
		Object result = findItem(object, path);
		return result instanceof JSONObject ? (JSONObject)result : null;
	}

	public static JSONArray findArray(JSONObject object, String path)
	{
		return findArray(object, path, new ItemLocationInfo());
	}
	
	public static JSONArray findArray(JSONObject object, String path, ItemLocationInfo locationInfo)
	{
		Object result = findItem(object, path, locationInfo);
		return result instanceof JSONArray ? (JSONArray)result : null;
	}
	
	/**
	 * Shifts elements right starting from the end, so none is overwritten before it moves: [a,b]
	 * becomes [a,b,b], then [a,a,b], then [x,a,b].
	 */
	@SuppressWarnings("unchecked")
	public static void pushItem(JSONArray array, Object item)
	{
		try
		{
			for(int i = array.length() - 1; i >= 0; i--)
			{
				array.put(i + 1, array.opt(i));
			}
			array.put(0, item);
		}
		catch (JSONException e)
		{
			Logger.e(e);
		}
	}
	
	public static String findString(JSONObject object, String path)
	{
		Object result = findItem(object, path);
		return result instanceof String ? (String)result : null;
	}
	
	/**
	 * Copies every key except the excluded ones into a new object through the JSONObject
	 * constructor that takes a list of names.
	 */
	public static JSONObject exclude(JSONObject object, String... excludes) throws JSONException
	{
		JSONObject result;
		Set<String> excludeMap = new HashSet<String>();
		for(int i = 0; i < excludes.length; i++)
		{
			excludeMap.add(excludes[i]);
		}
		
		List<String> remaining = new ArrayList<String>();
		Iterator<String> itr = object.keys();
		while(itr.hasNext())
		{
			String key = itr.next();
			if (!excludeMap.contains(key))
			{
				remaining.add(key);
			}
		}
		
		String[] newKeys = new String[remaining.size()];
		remaining.toArray(newKeys);
		result = new JSONObject(object, newKeys);
		
		return result;
	}
	
	/**
	 * Filled by findItem with the object holding the final path segment and that segment's key.
	 */
	public static class ItemLocationInfo
	{
		public JSONObject host;
		public String key;
	}
}
