/*
 * Shows a two-row strip of icons, one per timeline type, and keeps a filter of at most one
 * selected type level. Tapping an icon replaces the filter, and a tag of 0 empties it; selection
 * states are then refreshed and the listener gets the type strings for the filter. onMeasure and
 * onLayout stagger the visible children between a top and a bottom row. Each child moves the next
 * one right by its width times a height ratio, so neighbouring icons overlap. setTransition drives
 * the cross-fade drawn by every icon's TransitionedDrawable.
 */
package com.zalnovio.ubrowser.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.data.TimelineProvider.Types;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FilterWidget extends ViewGroup implements View.OnClickListener {
    /**
     * Image levels of the active types; empty means unfiltered, and onClick clears it before any
     * add, so it never holds more than one level.
     */
    final Set<Integer> filter = new HashSet<Integer>();
    private FilterChangedListener filterChangedListener;
    private boolean singleSelect = false;

    public FilterChangedListener getFilterChangedListener() {
        return filterChangedListener;
    }

    public void setFilterChangedListener(FilterChangedListener filterChangedListener) {
        this.filterChangedListener = filterChangedListener;
    }

    public boolean isSingleSelect() {
        return singleSelect;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    public FilterWidget(Context context) {
        super(context);
        init();
    }

    public FilterWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilterWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    void init() {
        // Skips creating icons in the layout editor preview, which also leaves the widget's own
        // click listener unset there.
        if (isInEditMode())
            return;
        addItems();
        setOnClickListener(this);
    }

    void addItems() {
        // Rebuilds the icons from scratch so that calling this again does not add a second set.
        removeAllViews();

        final String[] filters = {
                "ALL",
                "Contact",
                "URL",
                "FILE",
                "IMAGEURL",
                "VIDEOURL",
                "LOCATIONURL"
        };
        // Converts dp to pixels for the current density; at density 2.0 the 5, 50 and 57 dp values
        // become 10, 100 and 114 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        int viewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        int viewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 57, getResources().getDisplayMetrics());
        // One LayoutParams object is shared by every icon.
        ViewGroup.LayoutParams layoutParams = new LayoutParams(viewWidth, viewHeight);
        for (String f : filters) {
            ImageView iv = new ImageView(getContext());
            iv.setLayoutParams(layoutParams);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Layer 0 is the base image and layer 1 is the overlay that TransitionedDrawable.draw
            // fades in by the transition value.
            TransitionedDrawable transFd = new TransitionedDrawable(new Drawable[]{
                    getResources().getDrawable(R.drawable.undim),
                    getResources().getDrawable(R.drawable.unfiltered)
            });
            transFd.setCrossFade(true);
            iv.setImageDrawable(transFd);
            iv.setPadding(padding, padding, padding, padding);
            // The level both selects the drawable image level and is stored as the tag that
            // onClick and setFilterAlphas compare against the filter.
            final int type = Types.getTypeLevel(f);
            iv.setImageLevel(type);
            iv.setTag(type);
            iv.setOnClickListener(this);
            addView(iv);
            // Icons start selected; the post scheduled on the first layout runs setFilterAlphas,
            // which, with an empty filter, clears every icon's selected state.
            iv.setSelected(true);
        }
    }

    /**
     * Scales the height ratio that decides how far each icon advances; see the width loops in
     * onMeasure and onLayout.
     */
    public static final float MULTIPLIER = 1.2f;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width lets each child report its natural width, while the height is
        // capped at the size this widget was offered.
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.UNSPECIFIED);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);

        int count = getChildCount();

        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int availableHeight = height - (getPaddingBottom() + getPaddingTop());

        int row1Height = 0;
        int row2Height = 0;
        // Children alternate between two rows; track the tallest child of each row
        for (int i = 0, n = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            // Visible children alternate rows.
            if (n++ % 2 == 0) {
                row1Height = Math.max(row1Height, child.getMeasuredHeight());
            } else {
                row2Height = Math.max(row2Height, child.getMeasuredHeight());
            }
        }

        // The height used for the overlap ratios is the padded height, but never more than the two
        // tallest row heights added together.
        availableHeight = Math.min(availableHeight, row1Height + row2Height);

        int minTotalWidth = 0;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            int childWidth = child.getMeasuredWidth();
            if (i == count - 1)
                minTotalWidth += childWidth;
            else {
                // E.g. a 57 px child with 114 px available gives 0.5 × 1.2 = 0.6 of its width; a
                // ratio of 1 or more is capped at 1, meaning no overlap; the last child always
                // adds its full width.
                float validHeight = Math.min(1, child.getMeasuredHeight() / (float) availableHeight * MULTIPLIER);
                minTotalWidth += childWidth * (validHeight);
            }
        }
        // Two rows plus vertical padding, never taller than the default height taken from the
        // spec.
        int maxHeight = Math.min(height, row1Height + row2Height + (getPaddingBottom() + getPaddingTop()));

        int gravity = Gravity.CENTER;
        View v = (View) getParent();
        // Content wider than a parent that has already been measured is only centred vertically,
        // so it starts from the parent's left edge.
        if (v != null && minTotalWidth > v.getMeasuredWidth() && v.getMeasuredWidth() > 0)
            gravity = Gravity.CENTER_VERTICAL;
        // The cast requires this widget's layout params to be FrameLayout.LayoutParams.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        // Layout params are reassigned only when the gravity actually changes, because
        // setLayoutParams starts another layout pass.
        if (gravity != lp.gravity) {
            lp.gravity = gravity;
            setLayoutParams(lp);
        }
        // The width is at least the offered size and at least the overlapped content width,
        // resolved against the spec; the height is capped at the two-row height.
        setMeasuredDimension(resolveSize(Math.max(minTotalWidth, MeasureSpec.getSize(widthMeasureSpec)), widthMeasureSpec), Math.min(maxHeight, resolveSize(height, heightMeasureSpec)));
    }

    /**
     * Posted once after the first layout: it asks for another layout pass and then applies the
     * filter's selection states to the icons.
     */
    private Runnable onPost = new Runnable() {
        @Override
        public void run() {
            requestLayout();
            setFilterAlphas();
        }
    };

    boolean firstLayout = true;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // firstLayout makes sure onPost is posted only on the first layout.
        if (firstLayout)
            post(onPost);
        firstLayout = false;
        l += getPaddingLeft();
        r -= getPaddingRight();
        t += getPaddingTop();
        b -= getPaddingBottom();

        int availableWidth = r - l;
        int availableHeight = b - t;

        int minTotalWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // A 0 spec means UNSPECIFIED with size 0, so each child takes its natural size.
            child.measure(0, 0);
            int childWidth = child.getMeasuredWidth();
            if (i == getChildCount() - 1)
                minTotalWidth += childWidth;
            else {
                float validHeight = Math.min(1, child.getMeasuredHeight() / (float) availableHeight * MULTIPLIER);
                minTotalWidth += childWidth * (validHeight);
            }
        }

        int totalLeft = 0;
        // Centres narrow content, e.g. width 400 and content 250 give a start of 200 − 125 = 75;
        // wider content starts at 0.
        if (minTotalWidth < availableWidth)
            totalLeft = (availableWidth / 2) - (minTotalWidth / 2);
        for (int n, i = n = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            child.measure(0, 0);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // The count n ignores gone children, so visible ones alternate: even ones are pinned
            // to the top, odd ones to the bottom edge of availableHeight, with the top clamped at
            // 0.
            if (n++ % 2 == 0) {
                child.layout(totalLeft, 0, totalLeft + child.getMeasuredWidth(), 0 + child.getMeasuredHeight());
            } else {
                final int top = Math.max(0, availableHeight - child.getMeasuredHeight());
                child.layout(totalLeft, top, totalLeft + child.getMeasuredWidth(), Math.max(availableHeight, 0 + child.getMeasuredHeight()));
            }

            // The advance uses the same capped ratio as the width pass above, so positions match
            // the centred total.
            float validHeight = Math.min(1, child.getMeasuredHeight() / (float) availableHeight * MULTIPLIER);
            totalLeft += child.getMeasuredWidth() * (validHeight);
        }
    }

    /**
     * Every child must be an ImageView holding a TransitionedDrawable, as addItems creates;
     * drawables already at f are skipped, so they are not invalidated.
     */
    public void setTransition(float f) {
        for (int i = 0; i < getChildCount(); i++) {
            ImageView iv = (ImageView) getChildAt(i);
            TransitionedDrawable td = (TransitionedDrawable) iv.getDrawable();
            if (td.getTransition() != f)
                td.setTransition(f);
        }
    }

    @Override
    public void onClick(View view) {

        // Views without an Integer tag are ignored, including the widget itself, whose tag is not
        // set in this code.
        final Integer level = (Integer) view.getTag();
        if (level != null) {
            if (level.intValue() == 0)
                filter.clear();
            else {
                filter.clear();
                filter.add(level);
            }
            setFilterAlphas();
            fireFilterChanged();
        }
    }

    final void setFilterAlphas() {
        // With no filter every icon is deselected; otherwise the chosen icon is deselected and all
        // the others are selected.
        if (filter.size() == 0) {
            for (int i = 0; i < getChildCount(); i++)
                getChildAt(i).setSelected(false);
        } else {
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                child.setSelected(!filter.contains(child.getTag()));
            }
        }
    }

    private void fireFilterChanged() {
        if (filterChangedListener != null) {
            // Adds what Types.getLevelType returns for each level, so an empty filter sends an
            // empty list.
            ArrayList<String> list = new ArrayList<String>();
            for (Integer level : filter)
                Collections.addAll(list, Types.getLevelType(level));
            filterChangedListener.onFilterChanged(list);
        }
    }

    /**
     * Notifies the listener even if the filter was already empty.
     */
    public void clear() {
        filter.clear();
        setFilterAlphas();
        fireFilterChanged();
    }

    public boolean hasFilter() {
        return filter.size() > 0;
    }

    public interface FilterChangedListener {
        void onFilterChanged(Collection<String> filter);
    }

    /**
     * Draws layer 0 and then layer 1 over it, with layer 1's alpha set by transition, which is
     * expected to be between 0 and 1.
     */
    static class TransitionedDrawable extends LayerDrawable {
        private float transition;
        private boolean crossFade = true;

        public TransitionedDrawable(Drawable[] layers) {
            super(layers);
        }

        @Override
        public boolean isStateful() {
            // Always stateful, so view state changes such as selection are passed down to the
            // layers.
            return true;
        }

        @Override
        public boolean setState(int[] stateSet) {
            return super.setState(stateSet);
        }

        @Override
        public void draw(Canvas canvas) {
            // E.g. transition 0.4 gives c = 102: with cross-fade on, the base is drawn at alpha
            // 153 and the overlay at 102; both alphas go back to 255 afterwards, and at 0 the
            // overlay is not drawn.
            int c = (int) (255 * transition);
            Drawable d = getDrawable(0);
            Drawable to = getDrawable(1);
            if (crossFade)
                d.setAlpha(255 - c);
            d.draw(canvas);
            if (crossFade)
                d.setAlpha(255);
            if (c > 0) {
                to.setAlpha(c);
                to.draw(canvas);
                to.setAlpha(255);
            }
        }

        float getTransition() {
            return transition;
        }

        void setTransition(float transition) {
            this.transition = transition;
            invalidateSelf();
        }

        public boolean isCrossFade() {
            return crossFade;
        }

        public void setCrossFade(boolean crossFade) {
            this.crossFade = crossFade;
            invalidateSelf();
        }
    }
}
