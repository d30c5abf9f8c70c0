/*
 * Lets the swipe-to-refresh layout keep its first child fixed and report the pull distance to a
 * listener instead of showing the pull as movement. After the superclass lays out and moves that
 * child, onLayout puts the child back into the padded area and sends the gap it measured to the
 * listener. When no listener is set, the superclass layout is left untouched. Each instance looks
 * up a private superclass field by reflection when it is built, and getCurrentTargetOffsetTop
 * reads that field.
 */
package com.zalnovio.ubrowser.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

import com.zalnovio.echo.Logger;

import java.lang.reflect.Field;

public class ExpandingSwipeRefreshLayout extends SwipeRefreshLayout {
	final Field mCurrentTargetOffsetTop;
	private OffsetChangedListener offsetChangedListener;

	public OffsetChangedListener getOffsetChangedListener() {
		return offsetChangedListener;
	}

	public void setOffsetChangedListener(OffsetChangedListener offsetChangedListener) {
		this.offsetChangedListener = offsetChangedListener;
	}

	/**
	 * Finds the superclass's private field by name and makes it readable; if the field is absent,
	 * the exception is logged and null is returned.
	 */
	static Field getField()
	{
		Field field = null;
		try {
			field = SwipeRefreshLayout.class.getDeclaredField("mCurrentTargetOffsetTop");
			field.setAccessible(true);
		} catch (NoSuchFieldException e) {
			Logger.e(e);
		}
		return field;
	}

	public ExpandingSwipeRefreshLayout(Context context) {
		super(context);
		mCurrentTargetOffsetTop = getField();
	}

	public ExpandingSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCurrentTargetOffsetTop = getField();
	}
	
	/**
	 * Reads the reflected field on this instance and falls back to 0 when the field was not found
	 * or the read is refused.
	 */
	int getCurrentTargetOffsetTop() {
		if (mCurrentTargetOffsetTop != null)
		{
			try {
				return mCurrentTargetOffsetTop.getInt(this);
			} catch (IllegalAccessException e) {
				Logger.e(e);
			}
		}
		return 0;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (getChildCount() == 0) {
			return;
		}
		if (offsetChangedListener != null)
		{
			int scrollerWidth = getMeasuredWidth();
			int scrollerHeight = getMeasuredHeight();

			View view = getChildAt(0);
			// Distance the superclass moved the child from its padded resting place, e.g. a top of
			// 140 with 20 padding reports 120; it must be read before the child is re-laid below.
			int offset = view.getTop() - getPaddingTop();

			// Keep the child pinned to the padded area and report how far it was pulled instead
			int childLeft = getPaddingLeft();
			int childTop = getPaddingTop();
			view.layout(childLeft, childTop,
					childLeft + scrollerWidth - getPaddingLeft() -getPaddingRight(), childTop + scrollerHeight - getPaddingTop() - getPaddingBottom());

			offsetChangedListener.onOffsetChanged(offset);
		}
	}

	public interface OffsetChangedListener {
		void onOffsetChanged(int offset);
	}
}
