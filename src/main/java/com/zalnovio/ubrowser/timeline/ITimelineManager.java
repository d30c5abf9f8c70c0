package com.zalnovio.ubrowser.timeline;

import android.graphics.drawable.Drawable;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.Cancelable;

import java.util.Collection;

/**
 * Contract for syncing, storing and acting on timeline items. Both syncTimeline calls hand back a
 * Cancelable, so a caller can stop a pending sync; no other call returns anything cancelable.
 * getContextIntent delivers its ContextOptions only through the callback, never as a return value.
 * The chunk overload takes a TimelineChunkItem, whose nextUrl holds the address for the next
 * request, while the snapshot overload takes only a flag. addToDb and findItem serve the local
 * path, as opposed to what a sync stores. getIcon must never return null, so implementations need
 * a drawable for every item kind.
 */
public interface ITimelineManager {
	
	/**
	 * Forces a timeline synchronization.
	 * 
	 * @param snapshotMode
	 *            Indicates whether the synchronization should be inherently
	 *            destructive. Implementers should use this flag to indicate that
	 *            the application is interested only in the latest information
	 *            available from the last timeline download. After returning, the
	 *            manager should dedupe the timeline using this flag.
	 * @param cbk
	 *            the callback called to indicate when the timeline was
	 *            synchronized with the most recent items.
	 * @return an identifier for the operation. The identifier may be used to
	 *         cancel the operation.
	 * 
	 */
	public Cancelable syncTimeline(boolean snapshotMode, Callback<Long> cbk);
	
	/**
	 * Forces a timeline synchronization meant explicitly for discovering and syncing new timeline items previously
	 * unknown to the application
	 *
	 * @param cbk
	 *            the callback called to indicate when the timeline was
	 *            synchronized with the most recent items.
	 * @return an identifier for the operation. The identifier may be used to
	 *         cancel the operation.
	 *         
	 */
	public Cancelable syncTimeline(TimelineChunkItem lowestItem, Callback<Long> cbk);
	
	/**
	 * Determines whether the provided item exists in the database
	 * 
	 * @param id
	 *            this item will exist as long as it is inserted into the db local behaviour
	 *            as opposed to synchro one.
	 * @return a TimelineItem that corresponds to item provided with the
	 *            url if a timeline item is found, null otherwise.
	 */
	public TimelineItem findItem(String id);
	
	/**
	 * Inserts items into db local behaviour
	 * 
	 * @param socialId
	 *            needs to be a valid social id
	 */
	public void addToDb(String socialId, Collection<TimelineItem> items);
	
	/**
	 * Get's the icon that shall be used for a timeline item
	 * Differences exist between partner, group and content items
	 * 
	 * @param item
	 *            
	 * @return a Drawable of the item's icon. Note that this shall not return NULL
	 */
	public Drawable getIcon(TimelineItem item);
	
	/**
	 * Get's the default action intent and other actions to be announced to the user when he
	 * long presses a timeline item.
	 * For example: long pressing a partner item should activate its Browsing intent and return
	 * for example "View <partner name>" or "Browse <partner name>"
	 * The long presses should also yield a set of actions for sharing
	 * 
	 * @param item
	 * @param cb
	 *            a callback that's invoked with a corresponding intent and list of actions to display
	 *             the intent is available as ContextOptions#getDefault()
	 */
	public void getContextIntent(TimelineItem item, Callback<ContextOptions> cb);
	
	/**
	 * Callback after the timeline item was restored
	 * 
	 * @param item
	 */
	public void restore(TimelineItem item);
	
	/**
	 * Callback after the timeline item was deleted
	 * 
	 * @param item
	 */
	public void delete(TimelineItem item, boolean actualDelete);
	
	/**
	 * Callback after the timeline item was favorite-d
	 * 
	 * @param item to mark as favorite
	 * @param favorite if true, item will be marked as favorite, if false, item will not be favorite
	 */
	public void favorite(TimelineItem item, boolean favorite);
}
