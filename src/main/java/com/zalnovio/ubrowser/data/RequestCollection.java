/*
 * Keeps a sorted list of items that is filled page by page from JSON responses and also acts as a
 * plain Collection. loadNext and reload call fetchItems, which bumps a request version, sends the
 * formatted URL through a requester kept per concrete class, and passes the response to a
 * VersionedCallback. Only callbacks still held in requests are applied. loadItems merges the
 * parsed items by version bucket, reads the next page URL and sorts the result. fireModified then
 * posts the new list and the listener calls to the handler; isLoading lets only one request be in
 * flight, and clearItems and reload reset it.
 */
package com.zalnovio.ubrowser.data;

import android.util.SparseArray;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.IFinder;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.data.IPreferencesManager;
import com.zalnovio.echo.events.EventManager;
import com.zalnovio.echo.events.IEventManager.Executor;
import com.zalnovio.echo.helpers.PropertyUtils;
import com.zalnovio.echo.network.IRequestManager;
import com.zalnovio.echo.network.NetworkResult;
import com.zalnovio.echo.network.Requester;
import com.zalnovio.echo.threading.ThreadUtils;
import com.zalnovio.ubrowser.Common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestCollection<T> implements Collection<T> {
	
	/**
	 * Holds the items that came from the response of one request version, so a repeated response
	 * for that version can take out exactly what it added before.
	 */
	static class RequestBucket<T> {
		final Set<T> items = new HashSet<T>();
		int version;
		RequestBucket(int version) {
			this.version = version;
		}
	}
	
	public Runnable getNoItemsCallback() {
		return noItemsCallback;
	}
	public void setNoItemsCallback(Runnable noItemsCallback) {
		this.noItemsCallback = noItemsCallback;
	}
	final ThreadUtils.Factory<JSONObject, T> creator;
	Runnable noItemsCallback;
	final Runnable callback;
	private int total;
	/**
	 * Callbacks of requests whose responses are still wanted; emptying this set makes pending
	 * responses be dropped.
	 */
	final Set<VersionedCallback> requests = new java.util.HashSet<RequestCollection<T>.VersionedCallback>(5);
	/**
	 * Negates the natural order; for items that are not Comparable, two non-null items are
	 * compared by their toString values, and a null on either side counts as equal.
	 */
	final Comparator<T> reversed_comparer = new Comparator() {
		@Override
		public int compare(Object object1, Object object2) {
			if (object1 instanceof Comparable) return -((Comparable)object1).compareTo(object2);
			else if (object2 == null || object1 == null) return 0;
			else return -object1.toString().compareTo(object2.toString());
		}
	};
	final Comparator<T> normal_comparer = new Comparator() {
		@Override
		public int compare(Object object1, Object object2) {
			if (object1 instanceof Comparable) return ((Comparable) object1).compareTo(object2);
			else if (object2 == null || object1 == null) return 0;
			else return object1.toString().compareTo(object2.toString());
		}
	};
	List<T> items = new ArrayList<T>(50);
	/**
	 * Keys are held until removed, so a callback that nothing else references (such as a
	 * synchronizer's error handler) still hears of an error.
	 */
	final Map<Callback<Integer>, Integer> modifiedCallbacks = new HashMap<Callback<Integer>, Integer>(); 
	protected final String URL;
	final String itemsField;
	private int requestVersion = 0;
	/**
	 * Maps a request version to its bucket; a forced fetch clears it, which makes the next
	 * response start a fresh list instead of merging.
	 */
	private final SparseArray<RequestBucket> buckets = new SparseArray<RequestBucket>(4);
	Comparator<T> comparator;
	private boolean hasMore;
	private String next;
	protected final JSONObject propertyMap = new JSONObject();
	/**
	 * Finder over propertyMap that is handed to Common.formatUrl with every request, together with
	 * values set through setProperty and setBulkSize.
	 */
	protected final IFinder properties = PropertyUtils.getFinder(propertyMap);
	public RequestCollection(String url, boolean initialFetch, String itemsField, ThreadUtils.Factory<JSONObject, T> creator) {
		this(url, initialFetch, itemsField, creator, null);
	}
	boolean isLoading;
	
	/**
	 * Wraps fixed data: there is no URL and no initial fetch, the factory builds nothing, and next
	 * stays null, so loadNext only reports hasMore false.
	 */
	public static <T> RequestCollection<T> staticCollection(Collection<T> data) {
		return new RequestCollection<T>(null, false, null, new ThreadUtils.Factory<JSONObject, T>() {
			@Override
			public T build(JSONObject source) {
				return null;
			}
		}).initItems(data, data.size());
	}
	
	// one requester is shared by all collections of the same class
	final static Map<Class, Requester> REQUESTER_MAP = new HashMap<Class, Requester>(5);
	final static Map<Class, Requester> CACHED_REQUESTER_MAP = new HashMap<Class, Requester>(5);
	/**
	 * Keyed by getClass(), so a subclass gets a requester apart from its parent; the first call
	 * for a class creates it from IRequestManager with a random UUID.
	 */
	static Requester getRequester(RequestCollection collection) {
		if (collection == null) return null;
		final Class type = collection.getClass();
		Requester cur = null;
		synchronized(REQUESTER_MAP) {
			cur = REQUESTER_MAP.get(type);
		}
		if (cur == null) {
			synchronized(REQUESTER_MAP) {
				REQUESTER_MAP.put(type, cur = ServiceLocator.getService(IRequestManager.class).get(UUID.randomUUID(), false));
			}
		}
		return cur;
	}
	
	/**
	 * Same lookup as getRequester over CACHED_REQUESTER_MAP, passing true as the second argument
	 * to IRequestManager.get; used when useCache() returns true.
	 */
	static Requester getCachedRequester(RequestCollection collection) {
		if (collection == null) return null;
		final Class type = collection.getClass();
		Requester cur = null;
		synchronized(CACHED_REQUESTER_MAP) {
			cur = CACHED_REQUESTER_MAP.get(type);
		}
		if (cur == null) {
			synchronized(CACHED_REQUESTER_MAP) {
				CACHED_REQUESTER_MAP.put(type, cur = ServiceLocator.getService(IRequestManager.class).get(UUID.randomUUID(), true));
			}
		}
		return cur;
	}
	
	
	
	/**
	 * Saves the raw JSON in shared preferences under "last_store::" plus the URL; loadLastResult
	 * reads that key back and gives null when nothing is saved or the text is not valid JSON.
	 */
	protected void storeResult(String url, JSONObject result) {
		Logger.d("Storing result for '%s' (%s)", url, result);
		ServiceLocator.getService(IPreferencesManager.class).saveString(IPreferencesManager.Level.SHARED, "last_store::" + url, result.toString());
	}
	
	protected JSONObject loadLastResult(String url) {
		String value = ServiceLocator.getService(IPreferencesManager.class).getStringSetting(IPreferencesManager.Level.SHARED, "last_store::" + url);
		if (value != null)
			try {
				return new JSONObject(value);
			} catch (JSONException e) {
				Logger.e(e);
			}
		return null;
	}
	
	public RequestCollection(String url, boolean initialFetch, String itemsField, ThreadUtils.Factory<JSONObject, T> creator, Runnable callback) {
		this.URL = url;
		// next starts at the first page URL; each response replaces it with the value from
		// extractNext, and null means no page is left.
		this.next = url;
		this.itemsField = itemsField;
		this.creator = creator;
		this.callback = callback;
		// Overrides called during this fetch run before the subclass field initializers, so they
		// must not depend on subclass fields.
		if (initialFetch) loadNext();
	}
	protected JSONObject extractResponse(NetworkResult<JSONObject> result) {
		return result.getResult();
	}
	protected boolean useCache() {
		return false;
	}
	protected Requester getRequester() {
		return useCache() ? RequestCollection.getCachedRequester(this) : RequestCollection.getRequester(this);
	}
	
	public String getNext() {
		return next;
	}
	
	protected boolean isReverse() {
		return false;
	}
	
	public void setProperty(String key, Object value) {
		try {
			propertyMap.put(key, value);
		} catch (JSONException e) {
			Logger.e(e);
		}
	}
	
	public int getBulkSize() {
		// Returns the value stored under getLimitField(), or 10 when none is set.
		return propertyMap.optInt(getLimitField(), 10);
	}
	
	protected String getLimitField() {
		return "limit";
	}

	@SuppressWarnings("unchecked")
	public <R extends RequestCollection> R setBulkSize(int count) {
		// Only positive sizes are accepted; 0 or less throws before the map changes.
		if (count <= 0) throw new IndexOutOfBoundsException("Size must be larger than 0");
		try {
			propertyMap.put(getLimitField(), count);
		} catch (JSONException e) {
			Logger.e(e);
		}
		return (R) this;
	}
	
	@SuppressWarnings("unchecked")
	public <R extends RequestCollection> R addModifiedCallback(final Callback<Integer> callback) {
		modifiedCallbacks.put(callback, -1);
		// If items are already loaded, only the new callback gets the current count, posted to the
		// handler.
		if (items.size() > 0) SafeHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.callback(items.size());
			}
		});
		return (R) this;
	}
	
	public void removeModifiedCallback(Callback<Integer> callback) {
		modifiedCallbacks.remove(callback);
	}
	
	protected boolean allowAddItem(T item) {
		return true;
	}
	
	/*
	 * Every request gets a new version. The items of a response are kept in the
	 * bucket of that version, so a later response for the same version replaces them.
	 */
	void fetchItems(String url, boolean force, boolean continual) {
		requestVersion++;
		
		// True for a forced fetch or for the first fetch of this collection; only then is the
		// response stored as the first block.
		final boolean isEmpty = force || buckets.size() == 0;
		// Forced: dropping every bucket makes loadItems find none for this version and build the
		// list from the response alone. Otherwise a new empty bucket means the response adds to
		// the current list.
		if (force) buckets.clear(); else buckets.put(requestVersion, new RequestBucket<T>(requestVersion));
		// A call made while a request is in flight still bumps the version and adds a bucket, but
		// returns before anything is sent.
		if (isLoading) return;
		isLoading = true;
		String requestUrl = Common.formatUrl(url, force, properties);
		
		String storeKey = requestUrl;
		if (force) {
			// The unforced form of the URL is the key, so the block stored by a forced fetch is
			// found again by a later unforced one.
			storeKey = Common.formatUrl(url, false, properties);
		}
		
		// Only the first block gets a key; later pages go out with a null key and are never
		// stored.
		if (!isEmpty) storeKey = null;
		if (continual) {
			// show the stored first block until the response arrives
			JSONObject json = loadLastResult(storeKey);
			// The stored items go in the bucket of the current version, so the real response for
			// that version takes them out and puts its own in their place. hasMore stays false
			// until then, and listeners get a null count that marks the list as temporary.
			if (json != null) {
				RequestBucket<T> bucket = new RequestBucket<T>(requestVersion);
				buckets.put(requestVersion, bucket);
				List<T> items = loadItems(json.optJSONArray(itemsField), bucket, this.items, null);
				hasMore = false;
				Collections.sort(items, getComparator());
				fireModified(items, null, true);
			}
		}
		getRequester().json(requestUrl, new VersionedCallback(this.requestVersion, storeKey));
	}
	
	public void loadNext() {
		loadNext(false);
	}
	
	/**
	 * Emptying requests makes responses of requests already in flight be ignored, so isLoading is
	 * reset to let a new request go out.
	 */
	protected void clearItems() {
		isLoading = false;
		this.requests.clear();
		this.items.clear();
		fireModified(this.items, null, false);
	}
	
	public void loadNext(boolean force) {
		final String url = this.next;
		// With no next page, listeners get the current count again and hasMore becomes false,
		// without any request.
		if (url == null) {
			hasMore = false;
			fireModified(this.items, null, false);
		} else {
			// Worked out before clearItems, so a forced load of a non-empty collection does not
			// show the stored block. fetchItems always gets force false here: force only clears
			// the items and keeps the buckets.
			boolean continual = storeFirstBlock() && this.items.size() == 0;
			if (force) clearItems();
			fetchItems(url, false, continual);
		}
	}
	
	protected boolean canForce() {
		return true;
	}
	
	public void reload() {
		// Drops pending responses and fetches again from the first URL; canForce() decides whether
		// the buckets are cleared.
		isLoading = false;
		requests.clear();
		fetchItems(this.URL, canForce(), false);
	}
	
	/**
	 * Specifies if the first block should be saved for the next session
	 */
	protected boolean storeFirstBlock() {
		return false;
	}
	
	final class VersionedCallback implements Callback<NetworkResult<JSONObject>> {
		private final int version;
		private final String key;
		VersionedCallback(int version, String key) {
			this.version = version;
			this.key = key;
			requests.add(this);
		}
		
		@Override
		public void callback(NetworkResult<JSONObject> result) {
			// A response whose callback was taken out by clearItems or reload is ignored and
			// leaves isLoading as it is; a callback that succeeds stays in requests.
			if (requests.contains(this)) {
				JSONObject json = extractResponse(result);
				isLoading = false;
				loadItems(json, version, key);
			}
		}
	
		@Override
		public void error(Throwable exception) {
			requests.remove(this);
			isLoading = false;
			// Listeners get the error along with the unchanged list; noItemsCallback runs only
			// while the list is still empty.
			fireModified(items, exception, false);
			if (items.size() == 0 && noItemsCallback != null) noItemsCallback.run();
		}
		
	}
	
	final synchronized void loadItems(JSONObject json, int version, String key){
		RequestBucket bucket = this.buckets.get(version);
		// key is non-null only for the first block, so only that block is stored.
		if (storeFirstBlock() && key != null) {
			storeResult(key, json);
		}
		// With no bucket (after a forced fetch) the merge starts from an empty list, otherwise
		// from this.items.
		final List<T> items = bucket == null ? new LinkedList<T>() : this.items;
		if (bucket == null) buckets.put(version, bucket = new RequestBucket<T>(version));
		// Read from "total"; it becomes 0 when the field is missing.
		total = json.optInt("total");
		final int oldSize = this.size();
		List<T> diff = new LinkedList<T>();
		List<T> all = loadItems(extractItems(json), bucket, items, diff);
		// skipCount is the net gain: with 10 items before the merge and 15 after, extractNext gets
		// 5.
		next = extractNext(json, diff, all.size() - oldSize);
		hasMore = next != null;
		Collections.sort(all, getComparator());
		fireModified(all, null, false);
	}
	
	protected JSONArray extractItems(JSONObject json) {
		return json.optJSONArray(itemsField);
	}
	
	protected String extractNext(JSONObject json, List<T> newItems, int skipCount) {
		// Reads "next" and gives null when it is absent, which ends paging; newItems and skipCount
		// are not used here.
		return json.optString("next", null);
	}
	
	/**
	 * Seeds the items without a request; total is taken as given, not counted.
	 */
	public RequestCollection<T> initItems(Collection<? extends T> items, int total) {
		this.total = total;
		this.items.addAll(items);
		fireModified(this.items, null, false);
		return this;
	}
	
	/**
	 * The list swap and callbacks are posted, so this.items and size() still show the old list
	 * until the post runs. An error reaches only the modified callbacks, not the completion
	 * callback.
	 */
	final void fireModified(final List<T> items, final Throwable e, final boolean temporary) {
		SafeHandler.post(new Runnable() {
			@Override
			public void run() {
				RequestCollection.this.items = items;
				if (callback != null && e == null) callback.run();
				EventManager.runEvent(modifiedCallbacks, new Executor<Callback<Integer>>() {
					@Override
					public void Execute(Callback<Integer> callback) {
						// An error goes to error() instead of a count; a temporary list reports
						// null instead of its size.
						if (e != null) callback.error(e);
						else callback.callback(temporary ? null : items.size());
					}
				});
			}
		});
	}
	
	protected T createItem(JSONObject json) {
		return this.creator.build(json);
	}
	
	@SuppressWarnings("unchecked")
	public <K extends RequestCollection<T>> K setComparator(Comparator<T> c) {
		comparator = c; return (K) this;
	}
	
	public Comparator<T> getComparator() {
		// An explicit comparator wins; otherwise isReverse() picks the reversed or the natural
		// order.
		return comparator == null ? (isReverse() ? reversed_comparer : normal_comparer) : comparator;
	}
	
	/**
	 * Builds the merged list as a new ArrayList and leaves the given list unchanged; a null array
	 * returns that list as it is. Example: items A and B with bucket {B} and response B2 and C
	 * give A, B2 and C, ordered by the HashSet, so callers sort the result.
	 */
	synchronized List<T> loadItems(JSONArray srcItems, RequestBucket bucket, List<T> items, List<T> diff) {
		if (srcItems != null) {
			List<T> newItems = new ArrayList<T>(srcItems.length());
			for (int i = 0; i < srcItems.length(); i++) {
				JSONObject data = srcItems.optJSONObject(i);
				if (data != null) {
					T item = createItem(data);
					// An entry is skipped when it is not a JSON object, when the factory returns
					// null, or when allowAddItem refuses it; diff collects only the accepted
					// items.
					if (item != null && allowAddItem(item)) {
						if (diff != null) diff.add(item);
						newItems.add(item);
					}
				}
			}
			// Merging through a HashSet drops duplicates by equals and hashCode.
			Set<T> all = new HashSet<T>(items.size() + srcItems.length());
			all.addAll(items);
			// delete any previous items we had in this bucket
			if (bucket.items.size() > 0) {
				all.removeAll(bucket.items);
				bucket.items.clear();
			}
			// update them with the new items we got
			bucket.items.addAll(newItems);
			all.addAll(newItems);
			items = new ArrayList<T>(all);
		}
		return items;
	}
	
	public T get(int i) {
		// An index past the end gives null instead of throwing.
		return i >= items.size() ? null : items.get(i);
	}
	
	public int getTotal() {
		return total;
	}
	
	public int count() {
		return items.size();
	}
	
	public boolean hasMore() {
		return hasMore;
	}
	
	public boolean isLoading() {
		return isLoading;
	}
	
	@Override
	public boolean add(T object) {
		// The mutators change the current list in place, post it to listeners, and return true
		// whether or not anything changed.
		items.add(object);
		fireModified(this.items, null, false);
		return true;
	}
	@Override
	public boolean addAll(Collection<? extends T> collection) {
		items.addAll(collection);
		fireModified(this.items, null, false);
		return true;
	}
	@Override
	public void clear() {
		items.clear();
		fireModified(this.items, null, false);
	}
	@Override
	public boolean contains(Object object) {
		return items.contains(object);
	}
	@Override
	public boolean containsAll(Collection<?> collection) {
		return items.containsAll(collection);
	}
	@Override
	public boolean isEmpty() {
		// A collection that still has pages to fetch is not empty, even with no items loaded.
		return items.isEmpty() && next == null;
	}
	@Override
	public Iterator<T> iterator() {
		return items.iterator();
	}
	@Override
	public boolean remove(Object object) {
		items.remove(object);
		fireModified(this.items, null, false);
		return true;
	}
	@Override
	public boolean removeAll(Collection<?> collection) {
		items.removeAll(collection);
		fireModified(this.items, null, false);
		return true;
	}
	@Override
	public boolean retainAll(Collection<?> collection) {
		items.retainAll(collection);
		fireModified(this.items, null, false);
		return true;
	}
	@Override
	public int size() {
		return items.size();
	}
	@Override
	public Object[] toArray() {
		return items.toArray();
	}
	@Override
	public <T> T[] toArray(T[] array) {
		return items.toArray(array);
	}
	public final static int EVENT_TYPE_CONNECTED = 0;
	public final static int EVENT_TYPE_ALL = 1;
}
