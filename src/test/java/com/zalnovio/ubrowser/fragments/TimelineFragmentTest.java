/*
 * Drives the timeline screen as a user would. Items are put on the server for one account,
 * App.signIn opens the app to the timeline, and the tests read the ListView, its TimelineAdapter
 * and the row views, or feed touch events into them. Helpers take adapter positions and turn them
 * into child indexes through the first visible position. drag() and endAnimations() supply the
 * touch stream and the animation end that Robolectric does not produce on its own. ServerCase
 * undoes pageSize changes after each test.
 */
package com.zalnovio.ubrowser.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.ubrowser.App;
import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.ServerCase;
import com.zalnovio.ubrowser.activities.MainActivity;
import com.zalnovio.ubrowser.adapters.TimelineAdapter;
import com.zalnovio.ubrowser.data.TimelineProvider;
import com.zalnovio.ubrowser.notifications.NotificationManager;
import com.zalnovio.ubrowser.social.ISocialManager;
import com.zalnovio.ubrowser.timeline.ITimelineManager;
import com.zalnovio.ubrowser.timeline.TimelineChunkItem;
import com.zalnovio.ubrowser.timeline.TimelineItem;
import com.zalnovio.ubrowser.widget.FilterWidget;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.time.Duration;

import server.Server;

/** Jobs 6-9 on the timeline screen, reached by signing in from the app's start. */
public class TimelineFragmentTest extends ServerCase {
	static final String EMAIL = "tim@example.com";
	/**
	 * Format strings filled by String.format, where %s makes each note or page address distinct.
	 */
	static final String TEXT = "{\"type\":\"TEXT\",\"text\":\"note %s\"}";
	static final String URL = "{\"type\":\"URL\",\"url\":\"http://example.com/%s\",\"title\":\"Page\",\"imageurl\":\"\"}";

	/** Adds an item for the user on the server as another client does; returns its id. */
	static String add(String format, Object... args) throws Exception {
		// The server answers with a JSON array, and the first element's id is the id the tests
		// compare with adapter items.
		return new JSONArray(Server.addItem(EMAIL, String.format(format, args))).getJSONObject(0).getString("id");
	}

	static MainActivity open(int rows) {
		final MainActivity activity = App.signIn(EMAIL);
		// Waits for the expected adapter count and for at least one laid-out child, because row()
		// needs views and not just adapter data.
		App.idle(() -> list(activity).getCount() == rows && list(activity).getChildCount() > 0);
		// On a count mismatch the message lists the types that did show.
		assertEquals(types(activity), rows, list(activity).getCount());
		return activity;
	}

	static ListView list(MainActivity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	static TimelineItem item(MainActivity activity, int position) {
		return ((TimelineAdapter) list(activity).getAdapter()).getTimelineItem(position);
	}

	static View row(MainActivity activity, int position) {
		// getChildAt takes a child index, so the adapter position is offset by the first visible
		// position; a position out of view gives null.
		return list(activity).getChildAt(position - list(activity).getFirstVisiblePosition());
	}

	static String types(MainActivity activity) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list(activity).getCount(); i++)
			sb.append(i > 0 ? "," : "").append(item(activity, i).getType());
		return sb.toString();
	}

	/** A finger moved in steps across the view, then lifted. */
	static void drag(View view, float x0, float y0, float x1, float y1) {
		// All events share one down time. Moves come 10 ms apart and reach the end point at the
		// tenth step, and the lift comes at 120 ms.
		final long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x1, y1, 0));
		// Advances the main looper's clock by 500 ms, so handlers and animations posted by the
		// gesture run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	static void swipe(MainActivity activity, int position) {
		final View row = row(activity, position);
		// A horizontal drag across the middle of the row, from 10% to 90% of its width, so it
		// stays on that row.
		final float y = row.getTop() + row.getHeight() / 2f;
		drag(list(activity), row.getWidth() * 0.1f, y, row.getWidth() * 0.9f, y);
	}

	/**
	 * The host's part of a frame: Robolectric steps view animations but, drawing nothing, never
	 * calls View.onAnimationEnd, which the refresh spinner waits for before it reports the pull.
	 */
	static void endAnimations(ViewGroup parent) throws Exception {
		// onAnimationEnd is protected on View, so it is reached by reflection.
		final Method end = View.class.getDeclaredMethod("onAnimationEnd");
		end.setAccessible(true);
		// Only direct children that still hold an animation get the call; deeper views are not
		// visited.
		for (int i = 0; i < parent.getChildCount(); i++)
			if (!shadowOf(parent.getChildAt(i)).getAnimations().isEmpty())
				end.invoke(parent.getChildAt(i));
	}

	/** Taps the filter icon of the type level (0: all). */
	static void clickFilter(MainActivity activity, int level) {
		final ViewGroup widget = (ViewGroup) activity.findViewById(R.id.timeline_filter);
		for (int i = 0; i < widget.getChildCount(); i++)
			if (Integer.valueOf(level).equals(widget.getChildAt(i).getTag()))
				widget.getChildAt(i).performClick();
		App.idle(300);
	}

	/** Job 6: a row per type, newest first; a pull syncs again and the indicator stops when it answers. */
	@Test
	@Config(qualifiers = "h1000dp")
	public void listsNewestFirstAndPullSyncs() throws Exception {
		// Four items of four types are added oldest first, so the list shows them in reverse
		// order.
		add("{\"type\":\"Contact\",\"title\":\"Ann\",\"email\":\"ann@example.com\",\"phone\":\"555\"}");
		add(TEXT, 1);
		add(URL, 1);
		add("{\"type\":\"LOCATIONURL\",\"coords\":\"32.1,34.8\",\"url\":\"http://example.com/map\",\"title\":\"Office\"}");
		final MainActivity activity = open(4);
		assertEquals("LOCATIONURL,URL,TEXT,Contact", types(activity));
		// Row bodies in list order: each row shows only its own body, and the other three are
		// hidden.
		final int[] bodies = { R.id.media_type_large, R.id.media_type_website, R.id.media_type_shoutout, R.id.media_type_contact };
		for (int i = 0; i < bodies.length; i++)
			for (int body : bodies)
				assertEquals(body == bodies[i], row(activity, i).findViewById(body).isShown());
		// The text row shows its note after a four-space indent.
		assertEquals("    note 1", ((TextView) row(activity, 2).findViewById(R.id.media_type_shoutout)).getText().toString());

		// The new item exists only on the server; the list can learn of it only through the pull
		// below.
		add(TEXT, 2);
		final SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.timeline_refresh);
		// Drags straight down from near the top to 80% of the height, far enough for the refresh
		// layout to start.
		drag(refresh, refresh.getWidth() / 2f, 20, refresh.getWidth() / 2f, refresh.getHeight() * 0.8f);
		// Refreshing shows at once, but the sync starts only after the spinner animation ends,
		// which endAnimations supplies.
		assertTrue(refresh.isRefreshing());
		endAnimations(refresh);
		assertTrue(App.idle(() -> list(activity).getCount() == 5 && !refresh.isRefreshing()));
		// The new TEXT is the newest item and heads the list.
		assertEquals("TEXT,LOCATIONURL,URL,TEXT,Contact", types(activity));
	}

	/** Job 6: with more pages than one sync takes, a chunk row stands for the rest and loads it when reached. */
	@Test
	public void chunkRowLoadsRestWhenReached() throws Exception {
		// Three items a page; eight items need more than one sync, so open(4) expects three items
		// plus a chunk row.
		Server.pageSize = 3;
		final String[] ids = new String[8];
		// Filled backwards because the list shows newest first: ids[0] is the last item added.
		for (int i = 0; i < 8; i++)
			ids[7 - i] = add("{\"type\":\"IMAGEURL\",\"imageurl\":\"%s\"}", Server.url("/image?w=8&h=8"));
		final MainActivity activity = open(4);
		final ListView list = list(activity);
		assertTrue(item(activity, 3) instanceof TimelineChunkItem);
		// No scrolling yet: the chunk row loads only when it is reached, so the count must stay 4.
		App.idle(500);
		assertEquals("not reached yet", 4, list.getCount());
		// Scrolls to the last row while it is a chunk and waits until the count changes each time;
		// at most five passes run, so a chunk that never loads cannot hang the test.
		for (int n = 0; n < 5 && item(activity, list.getCount() - 1) instanceof TimelineChunkItem; n++) {
			final int count = list.getCount();
			list.setSelection(count - 1);
			App.idle(() -> list.getCount() != count);
		}
		assertEquals(8, list.getCount());
		// Ids in order show that the chunk pages were merged by date, with no item lost or
		// repeated.
		for (int i = 0; i < 8; i++)
			assertEquals(ids[i], item(activity, i).getId());
	}

	/** Job 6: a stored row that reads as no item (a FILE row) takes no place; the others list. */
	@Test
	public void unreadableRowIsSkipped() throws Exception {
		add(TEXT, 1);
		final MainActivity activity = open(1);
		// Written straight into the provider under the active user's social id, bypassing the
		// server; the FILE type is what makes the row read as no item.
		final ContentValues file = new ContentValues();
		file.put("item_id", "f1");
		file.put("type", "FILE");
		file.put("date", 1L);
		activity.getContentResolver().insert(TimelineProvider.getTimelineContentUri(
				ServiceLocator.getService(ISocialManager.class).getActiveUser().getId()), file);
		// The adapter counts the FILE row, but its view is not shown, so it takes no room on
		// screen.
		assertTrue(App.idle(() -> list(activity).getCount() == 2));
		App.idle(300);
		assertTrue(row(activity, 0).findViewById(R.id.media_type_shoutout).isShown());
		assertFalse(row(activity, 1).isShown());
	}

	/** Job 7: a filter icon lists only its type; the ALL icon lists every type again. */
	@Test
	public void filterIconsRestrictAndClear() throws Exception {
		add(TEXT, 1);
		add(URL, 1);
		add(TEXT, 2);
		final MainActivity activity = open(3);
		// The filter strip stays hidden until this menu item is clicked.
		shadowOf(activity).clickMenuItem(R.id.action_filter);
		App.idle(300);
		assertTrue(activity.findViewById(R.id.timeline_filter).isShown());
		// Here level 2 keeps only the URL item, level 3 only the TEXT items, and level 0 clears
		// the filter.
		clickFilter(activity, 2);
		assertTrue(App.idle(() -> types(activity).equals("URL")));
		clickFilter(activity, 3);
		assertTrue(App.idle(() -> types(activity).equals("TEXT,TEXT")));
		clickFilter(activity, 0);
		assertTrue(App.idle(() -> types(activity).equals("TEXT,URL,TEXT")));
	}

	/** Job 8: the star stores the favourite flag; it stays when the app starts again; a second tap clears it. */
	@Test
	public void starKeepsFavourite() throws Exception {
		add(TEXT, 1);
		// Only the newest item's id is kept, because that item is row 0.
		final String id = add(TEXT, 2);
		final MainActivity first = open(2);
		final CompoundButton star = (CompoundButton) row(first, 0).findViewById(R.id.timeline_fav_button);
		assertFalse(star.isChecked());
		// The click stores the flag; idle waits until the adapter item reads as favourite.
		star.performClick();
		assertTrue(App.idle(() -> item(first, 0).isFavorite()));
		assertTrue(((CompoundButton) row(first, 0).findViewById(R.id.timeline_fav_button)).isChecked());
		assertFalse(item(first, 1).isFavorite());

		// A fresh activity reads the stored rows; the user is still signed in, so it opens on the
		// list with row 0's star checked.
		final MainActivity second = App.start().get();
		assertTrue(App.idle(() -> list(second).getChildCount() == 2));
		assertEquals(id, item(second, 0).getId());
		assertTrue(((CompoundButton) row(second, 0).findViewById(R.id.timeline_fav_button)).isChecked());
		// A second tap clears the flag on the same item.
		row(second, 0).findViewById(R.id.timeline_fav_button).performClick();
		assertTrue(App.idle(() -> !item(second, 0).isFavorite()));
	}

	/** Job 9: a swiped row goes, with a bar to restore it; swiped again and deleted for good, the server deletes it too. */
	@Test
	public void swipeRemovesRestoresAndDeletes() throws Exception {
		final String kept = add(TEXT, 1);
		final String id = add(TEXT, 2);
		final MainActivity activity = open(2);
		// The undo bar, shown while a swiped row can still be brought back.
		final View bar = activity.findViewById(R.id.timeline_undo_bar);
		swipe(activity, 0);
		assertTrue(bar.isShown());
		// After a swipe the row may leave the adapter or stay hidden, and either passes; the
		// timeline manager must no longer find the item.
		assertTrue(App.idle(() -> list(activity).getCount() == 1 || !row(activity, 0).isShown()));
		assertNull(ServiceLocator.getService(ITimelineManager.class).findItem(id));

		// Undo hides the bar, and the item returns at position 0.
		activity.findViewById(R.id.timeline_undo).performClick();
		assertFalse(bar.isShown());
		assertTrue(App.idle(() -> list(activity).getCount() == 2 && row(activity, 0).isShown()));
		assertEquals(id, item(activity, 0).getId());

		swipe(activity, 0);
		// Delete forever sends the delete to the server. The wait ends when the server records the
		// id and only the kept item remains.
		activity.findViewById(R.id.timeline_delete_forever).performClick();
		assertFalse(bar.isShown());
		assertTrue(App.idle(() -> Server.deleted().contains(id) && list(activity).getCount() == 1));
		assertEquals(kept, item(activity, 0).getId());
	}

	/** NEW_DATA for an item filtered out clears the filter and brings it into view; back clears a filter, then closes the strip. */
	@Test
	public void newDataShowsItemAndBackClearsFilter() throws Exception {
		// The URL item is added first, so it is the oldest and lands at position 12 of 13, under
		// the twelve TEXT items.
		final String id = add(URL, 0);
		for (int i = 1; i <= 12; i++)
			add(TEXT, i);
		// Signs in step by step instead of through App.signIn, so the controller is at hand for
		// newIntent below.
		App.addAccount(EMAIL, "com.google");
		final ActivityController<MainActivity> controller = App.start();
		final MainActivity activity = controller.get();
		App.idle(() -> activity.findViewById(R.id.google) != null);
		activity.findViewById(R.id.google).performClick();
		assertTrue(App.idle(() -> App.content(activity) instanceof TimelineFragment && list(activity).getCount() == 13));
		shadowOf(activity).clickMenuItem(R.id.action_filter);
		// Level 3 hides the URL item and leaves 12 rows.
		clickFilter(activity, 3);
		assertTrue(App.idle(() -> list(activity).getCount() == 12));

		// A push intent for the hidden item reaches the running activity. The screen must clear
		// the filter, list all 13 rows and scroll so that position 12 is the last visible.
		controller.newIntent(new Intent(NotificationManager.PUSH_ACTION).putExtra(NotificationManager.ITEM_ID, id));
		assertTrue(App.idle(() -> list(activity).getCount() == 13 && list(activity).getLastVisiblePosition() == 12));
		assertEquals(id, item(activity, 12).getId());
		final FilterWidget filter = (FilterWidget) activity.findViewById(R.id.timeline_filter);
		assertFalse(filter.hasFilter());

		// With a filter set again, the first back press clears only the filter, the second hides
		// the strip, and only the third finishes the activity.
		clickFilter(activity, 3);
		activity.onBackPressed();
		assertFalse(filter.hasFilter());
		assertTrue(filter.isShown());
		activity.onBackPressed();
		assertFalse(filter.isShown());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
