/*
 * Runs the timeline sync for one social id, or for one chunk item. It fetches items newer than the
 * last sync date through a TimelineCollection, inserts them into the content provider, and
 * notifies the registered Callback<Long> listeners with the stored last-sync date.
 * synchronizeMessages either starts a cycle on the background handler or, through SyncState, folds
 * the request into a cycle already running. The collection's load runnable leads to
 * updateLocalMessages, and its error callback leads to handleError, which schedules the retry
 * Runnable with a growing delay. The last sync date lives in shared preferences under
 * TIMELINE_SYNC plus the social id, and falls back to the newest stored item's date.
 */
package com.zalnovio.ubrowser.timeline;

import android.database.Cursor;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.data.IPreferencesManager;
import com.zalnovio.ubrowser.data.TimelineCollection;
import com.zalnovio.ubrowser.data.TimelineProvider;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

class Synchronizer {
	final TimelineChunkItem chunkItem;
	/**
	 * Copy-on-write set: callbacks may be added from any thread and removed while being iterated
	 * in updateLocalMessages.
	 */
	final Set<Callback<Long>> callbacks;
	final Runnable retry;
	final SyncState syncState;
	/**
	 * Base retry delay in milliseconds, multiplied by the consecutive error count. For example,
	 * the third error in a row waits 3 × 10000 = 30000 ms.
	 */
	public static final int ERROR_BACKOFF = 10 * 1000;
	final TimelineManager manager;
	private final String socialId;
	/**
	 * When true, updateLocalMessages keeps loading further pages. When false, it stores a chunk
	 * placeholder for the remaining pages.
	 */
	private boolean continues;

	Synchronizer(final TimelineManager manager, final TimelineChunkItem chunkItem, String socialId) {
		this.manager = manager;
		this.callbacks = new CopyOnWriteArraySet<Callback<Long>>();
		retry = new Runnable() {

			@Override
			public void run() {
				// Drops any queued copy of this Runnable from the background handler, so a direct
				// retrySync does not also fire later from an earlier delayed post.
				SafeHandler.bgRemoveCallback(this);
				// reset clears inSync, so the following synchronizeMessages(null) takes the branch
				// that posts a fresh cycle.
				syncState.reset();
				synchronizeMessages(null);
			}
		};
		this.syncState = new SyncState();
		this.chunkItem = chunkItem;
		this.socialId = socialId;
		this.continues = false;
	}

	Synchronizer(final TimelineManager manager, boolean continuous, String socialId) {
		this.manager = manager;
		this.callbacks = new CopyOnWriteArraySet<Callback<Long>>();
		retry = new Runnable() {

			@Override
			public void run() {
				SafeHandler.bgRemoveCallback(this);
				syncState.reset();
				synchronizeMessages(null);
			}
		};
		this.syncState = new SyncState();
		this.socialId = socialId;
		this.continues = continuous;
		this.chunkItem = null;
	}

	public void removeCallback(Callback<Long> callback) {
		this.callbacks.remove(callback);
	}

	void retrySync() {
		retry.run();
	}

	public void synchronizeMessages(final Callback<Long> callback) {
		if (callback != null) {
			callbacks.add(callback);
		}
		// If a cycle is running and has failed, the retry starts a new one at once. If it is
		// running without error, start() only sets pendingResync.
		if (syncState.inSync) {
			if (syncState.inError) {
				retrySync();
			} else {
				syncState.start();
			}
		} else {
			syncState.start();
			SafeHandler.bgPost(new Runnable() {
				public void run() {
					synchronizeMessagesInternal();
				}
			});
		}

	}

	/**
	 * A stored value of 0 means no sync date was saved. The newest item date in the provider is
	 * used instead, and the result stays 0 when the table is empty.
	 */
	long getLastSyncDate() {
		long rv = ServiceLocator.getService(IPreferencesManager.class).getLongSetting(IPreferencesManager.Level.SHARED,
				TimelineManager.TIMELINE_SYNC + "_" + socialId);
		if (rv == 0) {
			Cursor cursor = manager.mContentResolver.query(TimelineProvider.getTimelineContentUri(socialId),
					TimelineManager.SYNCHRONIZE_PROJECTION, null, null, "date DESC");
			try {
				if (cursor.moveToNext()) {
					rv = cursor.getLong(cursor.getColumnIndex("date"));
				} 
			} finally {
				cursor.close();
			}
		}
		return rv ;
	}

	/**
	 * Synchronized, and it writes only a larger value, so the stored date never moves backward.
	 * With 500 stored, a call with 400 leaves 500.
	 */
	synchronized void setLastSyncDate(long lastSync) {
		IPreferencesManager preferences = ServiceLocator.getService(IPreferencesManager.class);
		if (preferences.getLongSetting(IPreferencesManager.Level.SHARED, TimelineManager.TIMELINE_SYNC + "_" + socialId) < lastSync) {
			preferences.saveLong(IPreferencesManager.Level.SHARED, TimelineManager.TIMELINE_SYNC + "_" + socialId, lastSync);
		}
	}

	void synchronizeMessagesInternal() {
		long lastSync = getLastSyncDate();
		// A chunk synchronizer resumes from its chunk's next URL. The others start from the
		// timeline service URL template.
		String url = chunkItem != null ? chunkItem.nextUrl() : "{@service://TIMELINE}";
		// The completion Runnable is created before the collection exists, so it reaches the
		// collection through this reference, which is set afterwards.
		final AtomicReference<TimelineCollection> reference = new AtomicReference<TimelineCollection>();
		TimelineCollection collec = new TimelineCollection(url, false, new Runnable() {

			@Override
			public void run() {
				if (chunkItem != null) {
					// Once the chunk's page has loaded, its placeholder is deleted permanently,
					// which also sends a delete request to the server.
					manager.delete(chunkItem, true);
				}
				updateLocalMessages(reference.get());
			}
		});
		collec.addModifiedCallback(new Callback<Integer>() {

			@Override
			public void callback(Integer result) {
				// nothing to do here

			}

			@Override
			public void error(Throwable exception) {
				handleError(exception);
			}
		});
		reference.set(collec);
		// The since filter must be set before loadNext so that only items newer than lastSync are
		// requested.
		collec.setSince(lastSync);
		collec.loadNext();

	}

	final void handleError(Throwable exception) {
		// With no listeners, no error state is recorded and no retry is scheduled; the cycle just
		// ends, so the next request starts a new one.
		if (callbacks.size() == 0) {
			// nobody is listening -- don't need to proceed
			syncState.reset();
			return;
		}
		// Each listener is told about the error but stays registered, so it is called again when a
		// retried cycle completes.
		for (Callback<Long> cb : callbacks) {
			cb.error(exception);
		}
		syncState.error();
		// pendingResync means another request arrived during the failed cycle, so the retry is
		// posted without delay. Otherwise the delay grows linearly with errorCount.
		if (syncState.pendingResync) {
			SafeHandler.bgPost(retry);
		} else {
			SafeHandler.bgPostDelayed(retry, ERROR_BACKOFF * syncState.errorCount);
		}
	}

	void updateLocalMessages(final TimelineCollection collection) {
		// With no items, the loop is skipped and the cycle completes, reporting the stored date
		// unchanged.
		long count = collection.size();
		// firstSync starts at now and drops to the oldest item date. That date becomes the chunk
		// placeholder's date.
		long firstSync = System.currentTimeMillis();
		if (count > 0) {
			syncState.ok();
			long lastSync = -1;
			for (TimelineItem item : collection) {
				lastSync = Math.max(lastSync, item.getDate().getTime());
				firstSync = Math.min(firstSync, item.getDate().getTime());
				if (item instanceof DataSavable) {
					manager.addToDb(socialId, (DataSavable) item);
				}
			}
			// lastSync stays at -1 when no item has a positive date, and then nothing is saved.
			if (lastSync > 0) {
				setLastSyncDate(lastSync);
			}
			Logger.d("Synchronized %s items", collection.count());
			// In continuous mode this returns before complete(), so the cycle stays marked in sync
			// and no listener is notified yet.
			if (collection.hasMore()) {
				if (continues) {
					//collect them as well ...
					Logger.d("Fetching next items for sync");
					collection.loadNext(true);
					return;
				} else {
					// The remaining pages are stored as a chunk item holding the next URL and the
					// oldest date, so they can be fetched later through the chunk variant of
					// syncTimeline.
					TimelineFactory.TimelineChunkImpl chunk = new TimelineFactory.TimelineChunkImpl(collection.getNext(), firstSync);
					manager.addToDb(socialId, chunk);
				}
			}

		}
		// complete() resets errorCount, so the next failure starts again at one times
		// ERROR_BACKOFF.
		syncState.complete();
		long rv = getLastSyncDate();
		// Removing during the loop is allowed because CopyOnWriteArraySet iterators walk a
		// snapshot. Each listener is called once and then dropped.
		for (Callback<Long> cb : callbacks) {
			callbacks.remove(cb);
			cb.callback(rv);
		}
	}
}
