/*
 * Backs the image pager with a cursor of timeline rows. Each row becomes a TimelineItem on demand
 * and is bound to a recycled or newly inflated ImageHolder page. Built items are cached by
 * position, and the cache is dropped whenever the data changes, while the version counter is
 * bumped. Each holder carries the version it was bound under, so getItemPosition and
 * isViewFromObject treat pages from older data as gone.
 */
package com.zalnovio.ubrowser.fragments.viewers;

import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.adapters.CursorPagerAdapter;
import com.zalnovio.ubrowser.timeline.TimelineFactory;
import com.zalnovio.ubrowser.timeline.TimelineItem;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

class AttachmentPagerAdapter extends CursorPagerAdapter {
	/**
	 * Position-keyed cache filled by getTimelineItem; it is valid only for the current cursor.
	 */
	private final Map<Integer, TimelineItem> itemMap = new HashMap<Integer, TimelineItem>();
	/**
	 * Holders released by destroyItem, taken back in FIFO order by createItem before any new page
	 * is inflated.
	 */
	Queue<ImageHolder> recycled = new LinkedList<ImageHolder>();
	
	AttachmentPagerAdapter(ImageViewerFragment fragment) {
		super(fragment.getActivity(), null);
	}
	
	@Override
	public void notifyDataSetChanged() {
		version.incrementAndGet();
		// Items cached for the old data go too (itemMap is still null while the super constructor
		// swaps in the first cursor).
		if (itemMap != null)
			itemMap.clear();
		super.notifyDataSetChanged();
	}

	public TimelineItem getTimelineItem(int position) {
		TimelineItem item = itemMap.get(position);
		if(item == null) {
			Cursor cursor = getCursor();
			// Moves the shared cursor, so a caller iterating that cursor sees its position
			// changed.
			cursor.moveToPosition(position);
			item = TimelineFactory.fromCursor(cursor);
			itemMap.put(position, item);
		}
		return item;
	}
	
	int findPosition(String itemId) {
		int position = -1;

		Cursor cursor = getCursor();
		if (cursor != null) {
			int index = cursor.getColumnIndex("item_id");
			// Returns -1 when there is no cursor, no item_id column, no rows or no match;
			// otherwise it returns the first matching row, found by a linear scan.
			if (index >= 0 && cursor.moveToFirst()) {
				do {
					if (itemId.equals(cursor.getString(index))) {
						position = cursor.getPosition();
						break;
					}
				} while (cursor.moveToNext());
			}
		}

		return position;
	}

	@Override
	public int getItemPosition(Object item) {
		
		// Only a holder bound under the current version is unwrapped to its item; a stale holder
		// falls through to POSITION_NONE, so the pager discards it.
		if(item instanceof ImageHolder && ((ImageHolder) item).currentVersion == version.get()) {
			item = ((ImageHolder)item).item;
		}
		if(item instanceof TimelineItem) {
			return findPosition(((TimelineItem)item).getId());
		}
		return PagerAdapter.POSITION_NONE;
	}
	
	String getItemId(int position) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		return getItemId(cursor);
	}
	
	String getItemId(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("item_id"));
	}

	@Override
	public Object createItem(LayoutInflater inflater, ViewGroup container, int position, Cursor cursor) {
		// Reuses a released holder when one is queued; setProperties then rebinds it to this row
		// and the current version.
		ImageHolder holder = recycled.poll();
		if(holder == null) {
			holder = new ImageHolder(this, inflater.inflate(R.layout.item_image, container, false));
		}
		holder.setProperties(cursor);
		container.addView(holder.itemView);
		return holder;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		if(object instanceof ImageHolder) {
			return ((ImageHolder)object).currentVersion == version.get() && ((ImageHolder)object).itemView == view && ((ImageHolder) object).adapter == this;
		}
		if(object instanceof TimelineItem && view.getTag() instanceof ImageHolder) {
			return object.equals(((ImageHolder) view.getTag()).item);
		}
		return super.isViewFromObject(view, object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ImageHolder holder = (ImageHolder)object;
		container.removeView(holder.itemView);
		holder.imageView.setImageDrawable(null);
		holder.dispose();
		recycled.offer(holder);
		super.destroyItem(container, position, object);
	}
}
