/*
 * Makes a FrameLayout answer vertical scroll checks for the descendant with id android.R.id.list,
 * and turns vertical offset requests into listener calls. Each addView override looks that view up
 * again after adding the child, so the reference always matches the current children.
 * canScrollVertically defers to that view, or to FrameLayout when no such view exists.
 * offsetTopAndBottom never moves this view and only forwards the offset to an
 * ExpandingSwipeRefreshLayout.OffsetChangedListener, if one is set.
 */
package com.zalnovio.ubrowser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SwipableFrameLayout extends FrameLayout {

	private View list;
	private ExpandingSwipeRefreshLayout.OffsetChangedListener offsetChangedListener;

	public ExpandingSwipeRefreshLayout.OffsetChangedListener getOffsetChangedListener() {
		return offsetChangedListener;
	}

	public void setOffsetChangedListener(ExpandingSwipeRefreshLayout.OffsetChangedListener offsetChangedListener) {
		this.offsetChangedListener = offsetChangedListener;
	}

	public SwipableFrameLayout(Context context) {
		super(context);
	}

	public SwipableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void addView(View child) {
		super.addView(child);
		// findViewById searches this view and its descendants and gives null when no view has the
		// id.
		list = findViewById(android.R.id.list);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		list = findViewById(android.R.id.list);
	}

	@Override
	public void addView(View child, int index) {
		super.addView(child, index);
		list = findViewById(android.R.id.list);
	}

	@Override
	public void requestLayout() {
		super.requestLayout();
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		super.addView(child, params);
		list = findViewById(android.R.id.list);
	}

	@Override
	public void addView(View child, int width, int height) {
		super.addView(child, width, height);
		list = findViewById(android.R.id.list);
	}

	// Reports the offset to the listener instead of moving the view
	@Override
	public void offsetTopAndBottom(int offset) {
		// Without a listener the offset is dropped, and the view stays where it is either way.
		if (offsetChangedListener != null)
		{
			offsetChangedListener.onOffsetChanged(offset);
		}
	}

	@Override
	public boolean canScrollVertically(int direction) {
		if (list == null)
			list = findViewById(android.R.id.list);
		return list != null ? list.canScrollVertically(direction) : super.canScrollVertically(direction);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
}
