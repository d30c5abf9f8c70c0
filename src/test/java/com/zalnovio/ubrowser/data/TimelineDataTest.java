/*
 * Exercises the timeline content provider through the application's ContentResolver, and the list
 * loader through a bare FragmentActivity's LoaderManager. TimelineCollection is exercised against
 * the local server after a real sign-in. Rows are built with row() and read back by ids() and
 * query() as comma-joined item ids, so each assertion compares one ordered string. The provider
 * and loader tests need no sign-in. The collection tests sign in first and add server items under
 * the same EMAIL, so the collection loads exactly those items. ServerCase restores pageSize after
 * each test.
 */
package com.zalnovio.ubrowser.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;

import com.zalnovio.ubrowser.App;
import com.zalnovio.ubrowser.ServerCase;
import com.zalnovio.ubrowser.data.TimelineProvider.TimelineConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import server.Server;

/** TimelineProvider's URI matching and the list loader's selection; TimelineCollection's (RequestCollection's) paging and de-duplication. */
public class TimelineDataTest extends ServerCase {
	/**
	 * Used both to sign in and as the owner of the server items, which ties the loaded collection
	 * to the items added here.
	 */
	static final String EMAIL = "dan@example.com";

	static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Builds the columns these tests insert: item id, type, date (what the newest-first sort
	 * orders by) and the favourite flag as 0 or 1. No social id is set, because an insert through
	 * a social URI files the row under that URI's id. The third row in providerMatchesUris goes
	 * through the table URI, so it sets the social id itself.
	 */
	static ContentValues row(String id, String type, long date, int favourite) {
		final ContentValues values = new ContentValues();
		values.put(TimelineConstants.ITEM_ID, id);
		values.put(TimelineConstants.TYPE, type);
		values.put(TimelineConstants.DATE, date);
		values.put(TimelineConstants.FAVORITED, favourite);
		return values;
	}

	/** The item ids of the rows, in order. */
	static String ids(Cursor cursor) {
		final StringBuilder sb = new StringBuilder();
		// moveToPosition returns false past the last row and ends the loop, so an empty cursor
		// gives the empty string that providerMatchesUris checks at its end.
		for (int i = 0; cursor.moveToPosition(i); i++)
			sb.append(i > 0 ? "," : "").append(cursor.getString(cursor.getColumnIndex(TimelineConstants.ITEM_ID)));
		return sb.toString();
	}

	static String query(Uri uri, String sort) {
		// Null projection, selection and arguments: every column of the rows the URI itself
		// selects. A null sort leaves the provider's default order, which in these tests matches
		// insertion order.
		final Cursor cursor = resolver().query(uri, null, null, null, sort);
		final String rv = ids(cursor);
		cursor.close();
		return rv;
	}

	/** Social (encoded id), item and whole-table URIs; unknown ones refused; deleted rows hidden; "id:" deletes by row id. */
	@Test
	public void providerMatchesUris() {
		// The social id holds a slash, to check that it survives as a single path segment. Insert
		// hands back this same URI, and queries on it match only rows filed under a/b.
		final Uri social = TimelineProvider.getTimelineContentUri("a/b");
		assertEquals(social, resolver().insert(social, row("1", "URL", 100, 0)));
		resolver().insert(TimelineProvider.getTimelineContentUri("c"), row("2", "TEXT", 200, 0));
		final ContentValues third = row("3", "TEXT", 300, 0);
		third.put(TimelineConstants.SOCIAL_ID, "a/b");
		// An insert on the whole-table URI returns the global URI with the item id appended, not
		// the URI it was given.
		assertEquals(Uri.withAppendedPath(TimelineProvider.GLOBAL_CONTENT_URI, "3"), resolver().insert(TimelineProvider.TIMELINE_CONTENT_URI, third));

		assertEquals("1,3", query(social, null));
		// The higher date comes first: item 3 (300) before item 1 (100).
		assertEquals("3,1", query(social, TimelineConstants.NEWEST_SORT_ORDER));
		// The whole-table URI ignores the social id and lists the rows of both ids.
		assertEquals("1,2,3", query(TimelineProvider.TIMELINE_CONTENT_URI, null));
		assertEquals("2", query(TimelineProvider.getTimelineItemUri("2"), null));
		assertEquals(TimelineConstants.CONTENT_ITEM_TYPE, resolver().getType(TimelineProvider.getTimelineItemUri("2")));
		try {
			// The global URI only serves as the base of returned item URIs; querying it is
			// refused.
			resolver().query(TimelineProvider.GLOBAL_CONTENT_URI, null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		final ContentValues untyped = row("4", "URL", 400, 0);
		// Without a type the insert fails, and the message names the missing column.
		untyped.remove(TimelineConstants.TYPE);
		try {
			resolver().insert(social, untyped);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Missing column: type", e.getMessage());
		}

		final ContentValues deleted = new ContentValues();
		deleted.put(TimelineConstants.DELETED, 1);
		// Setting DELETED through the item URI updates one row, and social queries then leave that
		// row out.
		assertEquals(1, resolver().update(TimelineProvider.getTimelineItemUri("1"), deleted, null, null));
		assertEquals("3", query(social, null));
		final Cursor cursor = resolver().query(social, null, null, null, null);
		cursor.moveToFirst();
		// The id: prefix addresses a row by its _id rather than its item id. Item 3 is now the
		// social URI's only visible row, so deleting it leaves the query empty.
		assertEquals(1, resolver().delete(TimelineProvider.getTimelineItemUri("id:" + cursor.getLong(cursor.getColumnIndex("_id"))), null, null));
		cursor.close();
		assertEquals("", query(social, null));
	}

	/** The loader lists the user's rows newest first: chosen types plus chunk rows, optionally favourites only. */
	@Test
	public void loaderSelectsTypesAndFavourites() {
		// Dates order the rows of s as image 300, text 200, url 100, chunk 50. The favourite row
		// under t checks that the loader keeps to the one social id.
		final Uri social = TimelineProvider.getTimelineContentUri("s");
		resolver().insert(social, row("url", "URL", 100, 1));
		resolver().insert(social, row("text", "TEXT", 200, 0));
		resolver().insert(social, row("image", "IMAGEURL", 300, 1));
		resolver().insert(social, row("chunk", "CHUNK", 50, 0));
		resolver().insert(TimelineProvider.getTimelineContentUri("t"), row("other", "URL", 400, 1));
		final LoaderManager loaders = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportLoaderManager();

		// URL and TEXT asked: text (200) then url (100), and the CHUNK row follows although its
		// type was not asked for. The image row is left out.
		assertEquals("text,url,chunk", load(loaders, new String[] { "URL", "TEXT" }, false));
		// Favourites only: text and chunk are unflagged and drop out, leaving image (300) and url
		// (100).
		assertEquals("image,url", load(loaders, new String[] { "URL", "IMAGEURL" }, true));
		// Null types sets no type restriction; the result is the same because image and url are
		// the only favourites under s.
		assertEquals("image,url", load(loaders, null, true));
	}

	static String load(LoaderManager loaders, String[] types, boolean favourites) {
		// The callback sets the reference once the loader delivers, which happens as the main
		// looper runs, so idle polls until it is set.
		final AtomicReference<String> result = new AtomicReference<String>();
		TimelineProvider.initLoader("s", types, cursor -> result.set(ids(cursor)), loaders, favourites);
		App.idle(() -> result.get() != null);
		return result.get();
	}

	/** A TimelineCollection follows the server's pages; a reload adds none of the items it already holds. */
	@Test
	public void collectionPagesAndSkipsKnownItems() throws Exception {
		// Two items a page, so five items take three loads, giving sizes 2, 4 and 5.
		Server.pageSize = 2;
		App.signIn(EMAIL);
		for (int i = 0; i < 5; i++)
			Server.addItem(EMAIL, new JSONObject().put("type", "TEXT").put("text", "t" + i).toString());
		final TimelineCollection collection = new TimelineCollection("{@service://TIMELINE}", false, null);
		// Since 0 puts every item added above in range.
		collection.setSince(0);
		// Each loadNext asks for one more page. After the third, all 5 are held, hasMore is false
		// and getNext is null.
		for (int size : new int[] { 2, 4, 5 }) {
			collection.loadNext();
			// Waits on size as well as on isLoading, so a load that has not yet started or
			// delivered does not pass the check.
			App.idle(() -> !collection.isLoading() && collection.size() == size);
			assertEquals(size, collection.size());
			assertEquals(size < 5, collection.hasMore());
		}
		assertEquals(5, collection.getTotal());
		assertNull(collection.getNext());

		// Reload fetches again, and the extra 300 ms lets late answers land; the size must stay 5
		// because items already held are not added again.
		collection.reload();
		App.idle(() -> !collection.isLoading());
		App.idle(300);
		assertEquals(5, collection.size());
	}

	/** A forced load while another is in flight still loads; a comparator that the caller sets orders the loaded items. */
	@Test
	public void forcedLoadInFlightAndCallersOrder() throws Exception {
		App.signIn(EMAIL);
		for (String id : new String[] { "a", "b", "c" })
			Server.addItem(EMAIL, new JSONObject().put("type", "TEXT").put("id", id).put("text", id).toString());
		// Descending date, so the last added item, c, comes first and a comes last.
		final TimelineCollection collection = new TimelineCollection("{@service://TIMELINE}", false, null)
				.setComparator((a, b) -> b.getDate().compareTo(a.getDate()));
		collection.setSince(0);
		// A plain load is still in flight when the forced one is called. Together they must yield
		// all three items, each counted once.
		collection.loadNext();
		collection.loadNext(true);
		// idle returns the condition, so a timeout fails here and not at the id checks.
		assertTrue(App.idle(() -> !collection.isLoading() && collection.size() == 3));
		assertEquals("c", collection.get(0).getId());
		assertEquals("a", collection.get(2).getId());
	}
}
