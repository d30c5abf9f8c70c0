/*
 * Pages through the active user's image timeline items, starting at the item whose id came in the
 * arguments. Every cursor the loader delivers gets a fresh AttachmentPagerAdapter, and the
 * previously shown item is located again by id, so the selection survives reloads. On a
 * configuration change the pager is detached and given a new adapter over the same cursor. It is
 * then re-attached and refitted in two posted steps.
 */
package com.zalnovio.ubrowser.fragments.viewers;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.data.SimpleLoaderCallback;
import com.zalnovio.ubrowser.data.TimelineProvider;
import com.zalnovio.ubrowser.social.ISocialManager;
import com.zalnovio.ubrowser.timeline.TimelineItem;
import com.zalnovio.ubrowser.widget.TouchImageView;

public class ImageViewerFragment extends ViewerFragment implements SimpleLoaderCallback<Cursor> {
	final static public String ITEM_ID = "ITEM_ID";
	AttachmentPagerAdapter adapter;
	ViewPager viewPager;
	String pendingAttachment;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(viewPager != null) {
			final ViewGroup parent = (ViewGroup)viewPager.getParent();
			parent.removeView(viewPager);
			// Read before setAdapter(null), which resets the pager's position.
			final int currentItem = viewPager.getCurrentItem();
			Cursor cursor = adapter.getCursor();
			// A new adapter fails isViewFromObject for every holder of the old one (adapter check),
			// so all pages are rebuilt.
			adapter = new AttachmentPagerAdapter(this);
			adapter.swapCursor(cursor);
			viewPager.setAdapter(null);
			// Re-attach the pager, then restore the adapter and refit the images to the new size
			SafeHandler.post(new Runnable() {
				@Override
				public void run() {
					parent.addView(viewPager);
					// The second post defers restoring the adapter until the re-add step has
					// already run.
					SafeHandler.post(new Runnable() {
						@Override
						public void run() {
							viewPager.setAdapter(adapter);
							viewPager.setCurrentItem(currentItem);
							// Only children whose icon is a TouchImageView are refitted to the new
							// bounds.
							for(int i=0; i<viewPager.getChildCount(); ++i) {
								final View view = viewPager.getChildAt(i).findViewById(android.R.id.icon);
								if(view instanceof TouchImageView) {
									TouchImageView v = (TouchImageView)view;
									v.fitCenter();
									view.requestLayout();
								}
							}
						}
					});
				}
			});
		}
	}

    public ImageViewerFragment() {
    }

    public static ImageViewerFragment create(TimelineItem item) {
        Bundle args = new Bundle(1);

        // Without an item no ITEM_ID is stored, so there is no requested page to jump to.
        if(item != null) {
            args.putString(ITEM_ID, item.getId());
        }

        ImageViewerFragment fragment = new ImageViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears entries added earlier before the base class adds its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void onDeleted() {
        super.onDeleted();
    }

    @Override
    protected TimelineItem getItem() {
		return adapter.getTimelineItem(viewPager.getCurrentItem());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pager_image, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		adapter = new AttachmentPagerAdapter(this);
		viewPager = (ViewPager)view.findViewById(R.id.pager);
		viewPager.setAdapter(adapter);
		// ViewPager raises limits below one to its default of one, so neighbouring pages are still
		// kept.
		viewPager.setOffscreenPageLimit(0);
		viewPager.setPageTransformer(false, new DepthPageTransformer());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		loadCursor();		
	}
	
	private void loadCursor() {
		Bundle bundle = getArguments();
		// The requested id waits here until onCursorChanged can look up its row.
		pendingAttachment = bundle.getString(ITEM_ID);
		final ISocialManager socialManager = ServiceLocator.getService(ISocialManager.class);
		// Loads the active user's timeline filtered by IMAGEURL, with this fragment receiving each
		// cursor.
		TimelineProvider.initLoader(socialManager.getActiveUser().getId(), new String[] { "IMAGEURL" }, this, getLoaderManager(), false);
	}
	
	@Override
	public void onCursorChanged(Cursor cursor) {
		if(pendingAttachment == null && adapter != null) {
			// Without a requested id, the id of the page currently shown is kept, so the same item
			// is reselected after the reload.
			pendingAttachment = adapter.getItemId(viewPager.getCurrentItem());
		}
		// Replacing the adapter rather than swapping its cursor drops all pages and cached items
		// of the previous data.
		viewPager.setAdapter(adapter = new AttachmentPagerAdapter(this));
		adapter.swapCursor(cursor);
		if(pendingAttachment != null) {
			int pos = adapter.findPosition(pendingAttachment);
			// The id is consumed even when it is not found (pos -1); in that case the pager stays
			// at its default position.
			pendingAttachment = null;
			if(pos >= 0) {
				viewPager.setCurrentItem(pos, true);
			}
		}
	}
}
