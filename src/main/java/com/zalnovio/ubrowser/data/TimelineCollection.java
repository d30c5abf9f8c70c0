/*
 * Specializes RequestCollection for timeline items: TimelineFactory turns each JSON item into a
 * TimelineItem, and each id is accepted only once for the life of the collection. Responses may
 * carry their payload under "data", which is unwrapped before the items are read. "count" is the
 * limit field, and setSince and setMaxTimestamp write the "from" and "max" properties.
 */
package com.zalnovio.ubrowser.data;

import com.zalnovio.echo.Logger;
import com.zalnovio.echo.network.NetworkResult;
import com.zalnovio.echo.threading.ThreadUtils.Factory;
import com.zalnovio.ubrowser.timeline.TimelineFactory;
import com.zalnovio.ubrowser.timeline.TimelineItem;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineCollection extends RequestCollection<TimelineItem> {
	static final Factory<JSONObject, TimelineItem> factory = new Factory<JSONObject, TimelineItem>() {
		@Override
		public TimelineItem build(JSONObject source) {
			return TimelineFactory.fromJSON(source);
		}
	};
	
	Set<String> loadedItems = new HashSet<String>();

	public TimelineCollection(String url, boolean autoLoad, Runnable callback) {
		super(url, autoLoad, "items", factory, callback);
	}
	
	@Override
	protected boolean allowAddItem(TimelineItem item) {
		// Set.add returns false for an id seen before; the set is never emptied here, so that id
		// is refused in every later response.
		return loadedItems.add(item.getId());
	}

	@Override
	protected JSONObject extractResponse(NetworkResult<JSONObject> result) {
		// the payload may be wrapped inside a data object
		JSONObject json = result.getResult();
		// If "data" is an array, the whole object is kept so extractItems can read it. If "data"
		// is an object, it becomes the response; otherwise the base result is used.
		if (json.optJSONArray("data") == null) {
			json = json.optJSONObject("data");
			if (json == null) json = super.extractResponse(result);
		}
		return json;
	}

	@Override
	protected JSONArray extractItems(JSONObject json) {
		// "items" wins over "data" when both are present.
		return json.has("items") ? json.optJSONArray("items") : (
				json.has("data") ? json.optJSONArray("data") : super.extractItems(json));
	}

	@Override
	protected String getLimitField() {
		return "count";
	}
	
	@SuppressWarnings("unchecked")
	public TimelineCollection setSince(long timestamp) {
		// 0 is accepted here, unlike in setMaxTimestamp.
		if (timestamp < 0) throw new IndexOutOfBoundsException("timestamp must be larger than 0");
		try {
			propertyMap.put("from", timestamp);
		} catch (JSONException e) {
			Logger.e(e);
		}
		return this;
	}
	
	public long getSince() {
		return propertyMap.optLong("from");
	}
	
	/**
	 * 
	 * @param timestamp in UTC milliseconds
	 */
	@SuppressWarnings("unchecked")
	public TimelineCollection setMaxTimestamp(long timestamp) {
		if (timestamp <= 0) throw new IndexOutOfBoundsException("timestamp must be larger than 0");
		try {
			// Stored in seconds: 1,500,123 ms becomes 1500, and getMaxTimestamp returns 1,500,000,
			// so the milliseconds are lost.
			propertyMap.put("max", timestamp / 1000);
		} catch (JSONException e) {
			Logger.e(e);
		}
		return this;
	}
	
	@Override
	protected boolean canForce() {
		// reload then keeps the buckets and merges the new response into the current items.
		return false;
	}
	
	public long getMaxTimestamp() {
		return propertyMap.optLong("max") * 1000L;
	}
}
