/*
 * Exercises timeline items through storage, and Synchronizer against the test server. roundTrip
 * writes an item's ContentValues through TimelineProvider and reads the row back with the list
 * projection, while describe flattens the getters of each interface an item has into one
 * pipe-separated string, so comparing descriptions before and after storage catches any field that
 * changes. The sync tests read Synchronizer's syncState, callbacks and retry fields directly and
 * remove retry from the background handler in finally blocks.
 */
package com.zalnovio.ubrowser.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.data.IPreferencesManager;
import com.zalnovio.ubrowser.App;
import com.zalnovio.ubrowser.ServerCase;
import com.zalnovio.ubrowser.data.TimelineProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import server.Server;

/** TimelineFactory's JSON and cursor round trip per type; Synchronizer's since, chunk creation and error backoff. */
public class TimelineRulesTest extends ServerCase {
	static final String EMAIL = "ray@example.com";

	static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	static TimelineManager manager() {
		return (TimelineManager) ServiceLocator.getService(ITimelineManager.class);
	}

	/** Stores the item for the user and reads it back as the list does. */
	static TimelineItem roundTrip(DataSavable item) {
		// The row goes in under social id "s", but the read uses only the item's id through
		// getTimelineItemUri.
		resolver().insert(TimelineProvider.getTimelineContentUri("s"), item.getContentValues());
		final Cursor cursor = resolver().query(TimelineProvider.getTimelineItemUri(((TimelineItem) item).getId()),
				TimelineProvider.TIMELINE_LIST_PROJECTION, null, null, null);
		assertTrue(cursor.moveToFirst());
		final TimelineItem rv = TimelineFactory.fromCursor(cursor);
		cursor.close();
		return rv;
	}

	/** What an item shows of itself, through the interfaces it has. */
	static String describe(TimelineItem item) {
		// The simple class name leads, so a change of implementation class on the way back also
		// shows, e.g. TimelineUrlItemImpl.
		final StringBuilder sb = new StringBuilder(item.getClass().getSimpleName());
		// The date enters as milliseconds, and a null value prints as "null", so a field read back
		// as null still changes the string.
		for (Object value : new Object[] { item.getId(), item.getDate().getTime(), item.getType(), item.getOrigin(), item.getSource(),
				item.getSubject(), item.isValid() })
			sb.append('|').append(value);
		final PartnerInfo partner = item.getPartner();
		if (partner != null)
			sb.append("|partner ").append(partner.getName() + " " + partner.getPackage() + " " + partner.getUrl() + " " + partner.getImageUrl());
		// These checks are not exclusive: an item adds a part for each interface it has, so the
		// URL item also gets a thumb part from its imageurl.
		if (item instanceof TimelineUrlItem)
			sb.append("|url ").append(((TimelineUrlItem) item).getPageUrl() + " " + ((TimelineUrlItem) item).getPageTitle());
		if (item instanceof TimelineThumbnailItem)
			sb.append("|thumb ").append(((TimelineThumbnailItem) item).getThumbUrl());
		if (item instanceof TimelineImageItem)
			sb.append("|media ").append(((TimelineImageItem) item).getMediaUrl());
		if (item instanceof TimelineVideoItem)
			sb.append("|media ").append(((TimelineVideoItem) item).getMediaUrl());
		if (item instanceof TimelineLocationItem)
			sb.append("|coords ").append(((TimelineLocationItem) item).getCoords());
		if (item instanceof TimelineTextItem)
			sb.append("|text ").append(((TimelineTextItem) item).getText());
		if (item instanceof TimelineContactItem) {
			final TimelineContactItem contact = (TimelineContactItem) item;
			sb.append("|contact ").append(contact.getName() + " " + contact.getEmail() + " " + contact.getPhone());
		}
		return sb.toString();
	}

	/** Every type read from server JSON is stored and read back from its row unchanged; a wrapped "item" reads as the flat one. */
	@Test
	public void jsonAndCursorRoundTripPerType() throws Exception {
		// org.json reads the single-quoted strings; titles and text arrive percent-encoded and are
		// checked decoded below, e.g. 'buy%20milk ' reads as "buy milk" without the trailing
		// space.
		final String[] json = {
				"{'type':'URL','id':'u1','sent':1000,'origin':'web','source':'app','url':'http://a.com/x','title':'A%20page','imageurl':'http://a.com/i.png',"
						+ "'partner':{'android:package':'com.p','android:app_name':'P','android:icon':'http://p/i','android:url':'http://p'}}",
				"{'type':'IMAGEURL','id':'i1','sent':2000,'origin':'web','imageurl':'http://a.com/p.jpg'}",
				"{'type':'VIDEOURL','id':'v1','sent':3000,'origin':'web','media':'http://youtube.com/watch?v=abc&t=1','url':'http://a.com/w','title':'Clip'}",
				"{'type':'TEXT','id':'t1','sent':4000,'origin':'web','text':'buy%20milk '}",
				"{'type':'LOCATIONURL','id':'l1','sent':5000,'origin':'web','coords':'32.1,34.8','url':'http://maps/x','title':'Office'}",
				"{'type':'Contact','id':'c1','sent':6000,'origin':'web','source':'app','title':'Ann','email':'ann@example.com','phone':'555'}" };
		// kinds runs parallel to json: kinds[i] is the interface the i-th item must implement.
		final Class<?>[] kinds = { TimelineUrlItem.class, TimelineImageItem.class, TimelineVideoItem.class, TimelineTextItem.class,
				TimelineLocationItem.class, TimelineContactItem.class };
		final TimelineItem[] items = new TimelineItem[json.length];
		for (int i = 0; i < json.length; i++) {
			items[i] = TimelineFactory.fromJSON(new JSONObject(json[i]));
			assertTrue(kinds[i].isInstance(items[i]));
			assertFalse(items[i].isFavorite());
			assertEquals(describe(items[i]), describe(roundTrip((DataSavable) items[i])));
		}
		// Traced: the subject is "Link - " plus the decoded title, and the partner's
		// android:app_name, android:package, android:url and android:icon give name, package, url
		// and image url in that order.
		assertEquals("TimelineUrlItemImpl|u1|1000|URL|web|app|Link - A page|true|partner P com.p http://p http://p/i|url http://a.com/x A page"
				+ "|thumb http://a.com/i.png", describe(items[0]));
		// The video thumbnail is derived from the media link: the v=abc parameter gives the id
		// abc, and &t=1 is dropped.
		assertEquals("https://img.youtube.com/vi/abc/0.jpg", ((TimelineVideoItem) items[2]).getThumbUrl());
		assertEquals("buy milk", ((TimelineTextItem) items[3]).getText());
		// a title is decoded once, from the server's JSON; the stored one reads back as it was
		assertEquals("1+1 is 100%", ((TimelineUrlItem) roundTrip((DataSavable) TimelineFactory.fromJSON(
				new JSONObject("{'type':'URL','id':'u2','url':'http://a.com/y','title':'1%2B1%20is%20100%25'}")))).getPageTitle());
		assertEquals(describe(items[5]), describe(TimelineFactory.fromJSON(new JSONObject().put("item", new JSONObject(json[5])))));
		assertNull(TimelineFactory.fromJSON(new JSONObject("{'type':'PDF','id':'x'}")));

		// A chunk made with date 1000 reads back as 999, one millisecond earlier, as the sync
		// test's chunk row dated sent[1] - 1 also shows.
		final TimelineChunkItem chunk = (TimelineChunkItem) roundTrip(new TimelineFactory.TimelineChunkImpl("http://next", 1000));
		assertEquals("http://next", chunk.nextUrl());
		assertEquals(999, chunk.getDate().getTime());
		assertEquals("CHUNK", chunk.getType());
	}

	/** A sync asks only for items newer than the last one stored; a page with more behind it leaves a chunk row for the rest. */
	@Test
	public void syncSinceLastAndLeavesChunk() throws Exception {
		App.signIn(EMAIL);
		// With two items a page and three on the server, the first page holds t2 and t1, and the
		// chunk stands for the older t0: three rows.
		Server.pageSize = 2;
		final long[] sent = new long[3];
		for (int i = 0; i < 3; i++)
			sent[i] = new JSONArray(Server.addItem(EMAIL, "{\"type\":\"TEXT\",\"text\":\"t" + i + "\"}")).getJSONObject(0).getLong("sent");
		// rows under another social id, so the signed-in screen does not list (and load) the chunk
		assertEquals(Long.valueOf(sent[2]), sync("rules"));
		final Uri rows = TimelineProvider.getTimelineContentUri("rules");
		Cursor cursor = resolver().query(rows, null, null, null, null);
		assertEquals(3, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("CHUNK", cursor.getString(cursor.getColumnIndex("type")));
		// The chunk is dated one millisecond before t1, the oldest item of the page, and its
		// url_url leads back to the server's timeline query.
		assertEquals(sent[1] - 1, cursor.getLong(cursor.getColumnIndex("date")));
		assertTrue(cursor.getString(cursor.getColumnIndex("url_url")).startsWith(Server.url("/timeline?")));
		cursor.close();
		// The newest sent time is kept in shared preferences under TIMELINE_SYNC plus "_" and the
		// social id; the next sync starts from it.
		assertEquals(sent[2], ServiceLocator.getService(IPreferencesManager.class).getLongSetting(IPreferencesManager.Level.SHARED,
				TimelineManager.TIMELINE_SYNC + "_rules"));

		// "old" is dated before t0, so a sync asking only for newer items never fetches it: four
		// rows result, the three before plus "new".
		Server.addItem(EMAIL, "{\"type\":\"TEXT\",\"text\":\"old\",\"sent\":" + (sent[0] - 1) + "}");
		final long newest = new JSONArray(Server.addItem(EMAIL, "{\"type\":\"TEXT\",\"text\":\"new\"}")).getJSONObject(0).getLong("sent");
		assertEquals(Long.valueOf(newest), sync("rules"));
		cursor = resolver().query(rows, null, null, null, TimelineProvider.TimelineConstants.NEWEST_SORT_ORDER);
		assertEquals(4, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("new", cursor.getString(cursor.getColumnIndex("content")));
		cursor.close();

		// without a stored date the newest stored row's date is the start
		resolver().insert(TimelineProvider.getTimelineContentUri("fresh"), ((DataSavable) TimelineFactory.fromJSON(
				new JSONObject("{'type':'TEXT','id':'f1','sent':777,'text':'x'}"))).getContentValues());
		// 777 is the sent time of the only row under "fresh", since no date was saved in
		// preferences for that id.
		assertEquals(777, new Synchronizer(manager(), false, "fresh").getLastSyncDate());
	}

	/**
	 * The error callback is empty, so a failed sync never sets result; the caller sees only a
	 * missing or wrong value.
	 */
	static Long sync(String socialId) {
		final AtomicReference<Long> result = new AtomicReference<Long>();
		new Synchronizer(manager(), false, socialId).synchronizeMessages(new Callback<Long>() {
			@Override
			public void callback(Long lastSync) {
				result.set(lastSync);
			}

			@Override
			public void error(Throwable e) {
			}
		});
		App.idle(() -> result.get() != null);
		return result.get();
	}

	/**
	 * A sync that fails (the server unreachable) while nobody listens ends its cycle, so the next
	 * sync runs; that one reports the error, not a success, to its listener, even after a
	 * garbage collection.
	 */
	@Test
	public void failedSyncsEndTheirCycle() throws Exception {
		final Synchronizer synchronizer = new Synchronizer(manager(), false, "rules");
		final AtomicReference<Throwable> got = new AtomicReference<Throwable>();
		final Callback<Long> listener = new Callback<Long>() {
			@Override
			public void callback(Long lastSync) {
				throw new AssertionError("a failed sync reported as done");
			}

			@Override
			public void error(Throwable e) {
				got.set(e);
			}
		};
		// With the server stopped, each request fails; finally starts it again even when an
		// assertion throws.
		Server.stop();
		try {
			// There is no listener here: the test only waits for syncState.inSync to turn false,
			// which marks the failed cycle as ended.
			synchronizer.synchronizeMessages(null);
			App.idle(() -> !synchronizer.syncState.inSync);
			synchronizer.synchronizeMessages(listener);
			shadowOf(SafeHandler.getBGLooper()).idle();
			// The collection runs while the second sync is still pending; its error must reach
			// listener all the same.
			System.gc();
			assertTrue(App.idle(() -> got.get() != null));
		} finally {
			// The second sync's failure had a listener, so it may have scheduled retry; removing
			// it keeps that retry from running once the server is back.
			SafeHandler.bgRemoveCallback(synchronizer.retry);
			Server.start();
		}
	}

	/** An error reaches the listeners and the retry waits ten seconds more for each error in a row; with no listener nothing is retried. */
	@Test
	public void errorsBackOffLinearly() {
		final Synchronizer synchronizer = new Synchronizer(manager(), false, "x");
		final Exception failure = new Exception("offline");
		// With no callbacks yet, handleError leaves errorCount at 0.
		synchronizer.handleError(failure);
		assertEquals(0, synchronizer.syncState.errorCount);

		final AtomicReference<Throwable> got = new AtomicReference<Throwable>();
		synchronizer.callbacks.add(new Callback<Long>() {
			@Override
			public void callback(Long result) {
			}

			@Override
			public void error(Throwable e) {
				got.set(e);
			}
		});
		// A cycle is started by hand, so the errors below arrive inside a running sync.
		synchronizer.syncState.start();
		try {
			for (int errors = 1; errors <= 2; errors++) {
				synchronizer.handleError(failure);
				assertSame(failure, got.get());
				assertEquals(errors, synchronizer.syncState.errorCount);
				assertTrue(synchronizer.syncState.inError);
				// The retry is due errors × ERROR_BACKOFF from now: one backoff after the first
				// error, two after the second.
				assertEquals(SystemClock.uptimeMillis() + errors * Synchronizer.ERROR_BACKOFF,
						shadowOf(SafeHandler.getBGLooper()).getNextScheduledTaskTime().toMillis());
				// Removing it each round leaves the next round's retry as the only scheduled task,
				// so the time read is that round's.
				SafeHandler.bgRemoveCallback(synchronizer.retry);
			}
		} finally {
			SafeHandler.bgRemoveCallback(synchronizer.retry);
		}
	}
}
