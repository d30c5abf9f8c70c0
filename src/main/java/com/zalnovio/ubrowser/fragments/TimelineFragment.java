package com.zalnovio.ubrowser.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.Cancelable;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.ubrowser.Common;
import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.activities.MainActivity;
import com.zalnovio.ubrowser.adapters.TimelineAdapter;
import com.zalnovio.ubrowser.data.SimpleLoaderCallback;
import com.zalnovio.ubrowser.data.TimelineProvider;
import com.zalnovio.ubrowser.fragments.viewers.ImageViewerFragment;
import com.zalnovio.ubrowser.fragments.viewers.MapLocationFragment;
import com.zalnovio.ubrowser.fragments.viewers.TextViewerFragment;
import com.zalnovio.ubrowser.notifications.NotificationManager;
import com.zalnovio.ubrowser.social.ISocialManager;
import com.zalnovio.ubrowser.timeline.ContextOptions;
import com.zalnovio.ubrowser.timeline.ITimelineManager;
import com.zalnovio.ubrowser.timeline.TimelineImageItem;
import com.zalnovio.ubrowser.timeline.TimelineItem;
import com.zalnovio.ubrowser.timeline.TimelineLocationItem;
import com.zalnovio.ubrowser.timeline.TimelineTextItem;
import com.zalnovio.ubrowser.timeline.TimelineUrlItem;
import com.zalnovio.ubrowser.timeline.TimelineVideoItem;
import com.zalnovio.ubrowser.widget.ExpandingSwipeRefreshLayout;
import com.zalnovio.ubrowser.widget.FilterWidget;
import com.zalnovio.ubrowser.widget.SwipableFrameLayout;

import java.util.Collection;

/**
 * The main screen: the signed-in user's timeline, newest first, synced on showing and on pull.
 * The filter strip restricts the types listed; a row swiped sideways is hidden (restorable from
 * the bar below, or deleted for good from it); a tap opens the item, a long press its actions.
 */
public class TimelineFragment extends Fragment implements SimpleLoaderCallback<Cursor> {
	TimelineAdapter adapter;
	ListView listView;
	ExpandingSwipeRefreshLayout refreshLayout;
	FilterWidget filterWidget;
	View filterFrame;
	View undoBar;

	/** Cancels the running loader's deliveries once another filter replaces it. */
	Cancelable loader;
	Cancelable sync;
	/** Item to bring into view once the list holds it (set by handleIntent). */
	String pendingItemId;
	/** The row removed last, restorable while the bar shows. */
	TimelineItem removedItem;

	/**
	 * The menu is asked for here, as MapLocationFragment does: from onCreate it would build the
	 * action bar while a recreated MainActivity restores this fragment, before its window feature.
	 */
	public TimelineFragment() {
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_timeline, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		adapter = new TimelineAdapter(getActivity(), null);
		listView = (ListView) view.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				openItem(adapter.getTimelineItem(position));
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				showActions(adapter.getTimelineItem(position));
				return true;
			}
		});
		listView.setOnTouchListener(new SwipeToRemove());

		refreshLayout = (ExpandingSwipeRefreshLayout) view.findViewById(R.id.timeline_refresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				sync();
			}
		});
		// A pull (reported by either widget, depending on how the refresh layout moves its
		// child) reveals the filter strip.
		ExpandingSwipeRefreshLayout.OffsetChangedListener offsetChangedListener = new ExpandingSwipeRefreshLayout.OffsetChangedListener() {
			@Override
			public void onOffsetChanged(int offset) {
				if (offset > 0)
					showFilter(true);
			}
		};
		refreshLayout.setOffsetChangedListener(offsetChangedListener);
		((SwipableFrameLayout) view.findViewById(R.id.timeline_frame)).setOffsetChangedListener(offsetChangedListener);

		filterFrame = view.findViewById(R.id.timeline_filter_frame);
		filterWidget = (FilterWidget) view.findViewById(R.id.timeline_filter);
		filterWidget.setFilterChangedListener(new FilterWidget.FilterChangedListener() {
			@Override
			public void onFilterChanged(Collection<String> filter) {
				load(filter.toArray(new String[filter.size()]));
			}
		});

		undoBar = view.findViewById(R.id.timeline_undo_bar);
		view.findViewById(R.id.timeline_undo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restoreItem();
			}
		});
		view.findViewById(R.id.timeline_delete_forever).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteItem();
			}
		});

		// the new filter strip starts cleared, so the list starts with every type
		load(null);
		sync();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (loader != null)
			loader.cancel();
		if (sync != null)
			sync.cancel();
		loader = sync = null;
		removedItem = null;
		adapter = null;
		filterWidget = null;
		refreshLayout = null;
	}

	/**
	 * (Re)starts the list loader for the given types; null or empty lists every type.
	 */
	public void load(String[] types) {
		if (loader != null)
			loader.cancel();
		String socialId = ServiceLocator.getService(ISocialManager.class).getActiveUser().getId();
		loader = TimelineProvider.initLoader(socialId, types, this, getLoaderManager(), false);
	}

	@Override
	public void onCursorChanged(Cursor cursor) {
		if (adapter == null)
			return;
		adapter.swapCursor(cursor);
		showPendingItem();
	}

	/**
	 * Syncs the timeline; the refresh indicator shows until the sync answers.
	 */
	public void sync() {
		if (sync != null)
			sync.cancel();
		refreshLayout.setRefreshing(true);
		sync = ServiceLocator.getService(ITimelineManager.class).syncTimeline(false,
				Common.safeCallback(new Callback<Long>() {
					@Override
					public void callback(Long lastSync) {
						done();
					}

					@Override
					public void error(Throwable e) {
						Logger.e(e);
						done();
					}

					void done() {
						sync = null;
						if (refreshLayout != null)
							refreshLayout.setRefreshing(false);
						showPendingItem();
					}
				}));
	}

	void showPendingItem() {
		if (pendingItemId == null || adapter == null)
			return;
		for (int i = 0; i < adapter.getCount(); i++) {
			TimelineItem item = adapter.getTimelineItem(i);
			if (item != null && pendingItemId.equals(item.getId())) {
				pendingItemId = null;
				listView.setSelection(i);
				return;
			}
		}
	}

	/**
	 * A pushed item (NEW_DATA with its id): sync and bring that item into view. May come before
	 * the view exists; the item is then shown once the list loads.
	 */
	public void handleIntent(Intent intent) {
		if (!NotificationManager.PUSH_ACTION.equals(intent.getAction()))
			return;
		pendingItemId = intent.getStringExtra(NotificationManager.ITEM_ID);
		if (adapter != null) {
			// the item must not be filtered out
			if (filterWidget.hasFilter())
				filterWidget.clear();
			showPendingItem();
			sync();
		}
	}

	/**
	 * @return true when back was consumed: an active filter is cleared, an open filter strip
	 *         closed.
	 */
	public boolean handleBack() {
		if (filterWidget == null)
			return false;
		if (filterWidget.hasFilter()) {
			filterWidget.clear();
			return true;
		}
		if (filterFrame.getVisibility() == View.VISIBLE) {
			showFilter(false);
			return true;
		}
		return false;
	}

	void showFilter(boolean show) {
		filterFrame.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Hides the row and marks the item deleted; restoreItem brings it back, deleteItem deletes it
	 * for good.
	 */
	public void removeItem(TimelineItem item) {
		removedItem = item;
		adapter.setItemHidden(item, true);
		ServiceLocator.getService(ITimelineManager.class).delete(item, false);
		undoBar.setVisibility(View.VISIBLE);
	}

	public void restoreItem() {
		if (removedItem != null) {
			ServiceLocator.getService(ITimelineManager.class).restore(removedItem);
			adapter.setItemHidden(removedItem, false);
			removedItem = null;
		}
		undoBar.setVisibility(View.GONE);
	}

	public void deleteItem() {
		if (removedItem != null) {
			ServiceLocator.getService(ITimelineManager.class).delete(removedItem, true);
			removedItem = null;
		}
		undoBar.setVisibility(View.GONE);
	}

	/**
	 * Images, texts and locations open in their viewer over the timeline; links and videos in the
	 * app that views their address; other items (contacts) show their actions.
	 */
	public void openItem(TimelineItem item) {
		Fragment viewer = null;
		if (item instanceof TimelineImageItem) {
			viewer = ImageViewerFragment.create(item);
		} else if (item instanceof TimelineLocationItem) {
			MapLocationFragment map = new MapLocationFragment();
			map.setItem((TimelineLocationItem) item);
			viewer = map;
		} else if (item instanceof TimelineTextItem) {
			viewer = new TextViewerFragment().setItem((TimelineTextItem) item);
		} else if (item instanceof TimelineVideoItem) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((TimelineVideoItem) item).getMediaUrl())));
		} else if (item instanceof TimelineUrlItem) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((TimelineUrlItem) item).getPageUrl())));
		} else if (item != null) {
			showActions(item);
		}
		if (viewer != null) {
			getFragmentManager().beginTransaction().replace(R.id.nav_fragment, viewer).addToBackStack(null).commit();
			ActivityCompat.invalidateOptionsMenu(getActivity());
		}
	}

	public void showActions(TimelineItem item) {
		if (item == null)
			return;
		ServiceLocator.getService(ITimelineManager.class).getContextIntent(item,
				Common.safeCallback(new Callback<ContextOptions>() {
					@Override
					public void callback(ContextOptions options) {
						if (isAdded())
							new ContextActionsFragment(options).show(getFragmentManager(), "actions");
					}

					@Override
					public void error(Throwable e) {
						Logger.e(e);
					}
				}));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.timeline, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_filter:
			showFilter(filterFrame.getVisibility() != View.VISIBLE);
			return true;
		case R.id.action_invite:
			new InviteDialogFragment().show(getFragmentManager(), "invite");
			return true;
		case R.id.action_settings:
			((MainActivity) getActivity()).showFragment(Fragments.SETTINGS, true);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A row dragged sideways past a third of its width is removed (removeItem); a shorter drag
	 * puts it back. Chunk and hidden rows do not move.
	 */
	class SwipeToRemove implements View.OnTouchListener {
		float downX, downY;
		int position = ListView.INVALID_POSITION;
		View row;
		boolean swiping;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				swiping = false;
				position = listView.pointToPosition((int) downX, (int) downY);
				row = position != ListView.INVALID_POSITION && adapter.getItemViewType(position) == 0
						? listView.getChildAt(position - listView.getFirstVisiblePosition()) : null;
				return false;
			case MotionEvent.ACTION_MOVE:
				if (row == null)
					return false;
				float dx = event.getX() - downX;
				if (!swiping && Math.abs(dx) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop()
						&& Math.abs(dx) > Math.abs(event.getY() - downY)) {
					swiping = true;
					listView.requestDisallowInterceptTouchEvent(true);
					// the list stops its own press, click and scroll handling
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					listView.onTouchEvent(cancel);
					cancel.recycle();
				}
				if (swiping)
					row.setTranslationX(dx);
				return swiping;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				boolean wasSwiping = swiping;
				if (swiping) {
					row.setTranslationX(0);
					if (event.getActionMasked() == MotionEvent.ACTION_UP
							&& Math.abs(event.getX() - downX) > row.getWidth() / 3) {
						TimelineItem item = adapter.getTimelineItem(position);
						if (item != null)
							removeItem(item);
					}
				}
				swiping = false;
				row = null;
				return wasSwiping;
			}
			return false;
		}
	}
}
