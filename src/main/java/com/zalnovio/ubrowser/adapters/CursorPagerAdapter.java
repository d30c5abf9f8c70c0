/*
 * Serves pager pages from the rows of a Cursor: instantiateItem moves the cursor to the page
 * position and delegates to the createItem hook, which subclasses override to build the view for
 * that row. The page count is the cursor's row count, or zero with no cursor. swapCursor replaces
 * the data, bumps a version counter and notifies the pager.
 */
package com.zalnovio.ubrowser.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicInteger;

public class CursorPagerAdapter extends PagerAdapter {
	private final Context context;
	private final LayoutInflater inflater;
	private Cursor cursor;
	/**
	 * Incremented on every swap, including the constructor's, so a new adapter reads 1.
	 */
	public final AtomicInteger version;
	
	public CursorPagerAdapter(Context context, Cursor cursor) {
		version = new AtomicInteger(0);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		swapCursor(cursor);
	}
	
	@Override
	public int getItemPosition(Object object) {
	    // Keeps the PagerAdapter default of POSITION_UNCHANGED, so notifyDataSetChanged does not
	    // rebuild pages that already exist.
	    return super.getItemPosition(object);
	}
		
	public Cursor getCursor(){
		return cursor;
	}
	
	public void swapCursor(Cursor newCursor) {
		this.version.incrementAndGet();
		this.cursor = newCursor;
		this.notifyDataSetChanged();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
	    // Returns null when there is no cursor or the position is past the last row.
	    if (cursor != null && cursor.moveToPosition(position))
			return createItem(inflater, container, position, cursor);
		else 
			return null;
	}
	
	/**
	 * Default builds nothing. Whatever an override returns must be the exact view added to
	 * container, because isViewFromObject compares by identity and destroyItem removes only View
	 * objects.
	 */
	public Object createItem(LayoutInflater inflater, ViewGroup container, int position, Cursor cursor){
		return null;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (object instanceof View)
			container.removeView((View)object);
	}

	@Override
	public int getCount() {
		return cursor != null ? cursor.getCount(): 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
