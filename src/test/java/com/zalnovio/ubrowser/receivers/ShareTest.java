/*
 * Tests sharing into the app from other apps. Intents built by send and sendImages go either to
 * MainActivity as its launch intent or straight to ShareReceiver.handleExternal, which turns them
 * into timeline items. listed reads the items back from the timeline ListView's adapter, and
 * listsText and countImages search that list by text or media URL. The tests cover a share made
 * while signed in, images shared before sign-in being stored exactly once, and which items each
 * action and MIME type yields.
 */
package com.zalnovio.ubrowser.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.widget.ListView;

import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.ubrowser.App;
import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.ServerCase;
import com.zalnovio.ubrowser.activities.MainActivity;
import com.zalnovio.ubrowser.adapters.TimelineAdapter;
import com.zalnovio.ubrowser.fragments.TimelineFragment;
import com.zalnovio.ubrowser.social.ISocialManager;
import com.zalnovio.ubrowser.timeline.TimelineImageItem;
import com.zalnovio.ubrowser.timeline.TimelineItem;
import com.zalnovio.ubrowser.timeline.TimelineTextItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareTest extends ServerCase {
	/**
	 * Two distinct content URIs stand for shared images; the tests only compare them as strings
	 * against media URLs.
	 */
	static final Uri A = Uri.parse("content://media/external/images/media/1");
	static final Uri B = Uri.parse("content://media/external/images/media/2");

	static Intent send(String type) {
		return new Intent(Intent.ACTION_SEND).setType(type);
	}

	/**
	 * The URIs go into EXTRA_STREAM as an ArrayList, the form an ACTION_SEND_MULTIPLE share
	 * carries.
	 */
	static Intent sendImages(Uri... uris) {
		return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(uris)));
	}

	/** The items the timeline list shows. */
	static List<TimelineItem> listed(MainActivity activity) {
		final List<TimelineItem> rv = new ArrayList<TimelineItem>();
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Before the timeline fragment exists the list or its adapter can be null; an empty result
		// then lets idle conditions keep polling until sign-in finishes.
		if (list != null && list.getAdapter() != null)
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				rv.add(((TimelineAdapter) list.getAdapter()).getTimelineItem(i));
		return rv;
	}

	static boolean listsText(MainActivity activity, String text) {
		for (TimelineItem item : listed(activity))
			if (item instanceof TimelineTextItem && text.equals(((TimelineTextItem) item).getText()))
				return true;
		return false;
	}

	/**
	 * Counts rather than just checks, so an image stored twice shows up as 2.
	 */
	static int countImages(MainActivity activity, Uri uri) {
		int n = 0;
		for (TimelineItem item : listed(activity))
			if (item instanceof TimelineImageItem && uri.toString().equals(((TimelineImageItem) item).getMediaUrl()))
				n++;
		return n;
	}

	/** Job 13: text shared from another app while signed in is stored for the user and listed. */
	@Test
	public void sharedTextIsListed() {
		App.signIn("ann@example.com");
		// The share is the launch intent itself, and the user is already signed in, so the item
		// can be stored and listed without further steps.
		final MainActivity activity = App.start(send("text/plain").putExtra(Intent.EXTRA_TEXT, "a shared note")).get();
		assertTrue(App.idle(() -> listsText(activity, "a shared note")));
	}

	/** Images shared before sign-in are kept, stored once the user signs in, and only once. */
	@Test
	public void sharedBeforeSignInIsStoredOnSignIn() {
		App.addAccount("bob@example.com", "com.google");
		// The images arrive before any user exists, so they must wait until the Google button
		// completes sign-in.
		final MainActivity activity = App.start(sendImages(A, B)).get();
		App.idle(() -> activity.findViewById(R.id.google) != null);
		activity.findViewById(R.id.google).performClick();
		assertTrue(App.idle(() -> App.content(activity) instanceof TimelineFragment
				&& countImages(activity, A) == 1 && countImages(activity, B) == 1));
		// a later profile change stores nothing again
		activity.onSocialProfileChanged(ServiceLocator.getService(ISocialManager.class).getActiveUser());
		App.idle(500);
		assertEquals(1, countImages(activity, A));
		assertEquals(1, countImages(activity, B));
	}

	/** ShareReceiver per action and type: text and HTML give a text item, images an image item each. */
	@Test
	public void itemsPerActionAndType() {
		final long before = System.currentTimeMillis();
		final List<TimelineItem> text = ShareReceiver.handleExternal(send("text/plain").putExtra(Intent.EXTRA_TEXT, "plain"));
		assertEquals("plain", ((TimelineTextItem) text.get(0)).getText());
		// Plus signs, spaces and percent escapes come back unchanged, so the shared text is not
		// URL-decoded.
		assertEquals("1+1 = 2, a%20b", ((TimelineTextItem) ShareReceiver.handleExternal(send("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "1+1 = 2, a%20b")).get(0)).getText());
		// The item's date is taken when the share is handled, so it is no earlier than the time
		// read before the call.
		assertTrue(text.get(0).getDate().getTime() >= before);
		final List<TimelineItem> html = ShareReceiver.handleExternal(send("text/html")
				.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<b>bold</b> text")));
		assertEquals("bold text", ((TimelineTextItem) html.get(0)).getText());
		// Each handled share gets its own id.
		assertNotEquals(text.get(0).getId(), html.get(0).getId());
		final List<TimelineItem> image = ShareReceiver.handleExternal(send("image/jpeg").putExtra(Intent.EXTRA_STREAM, A));
		assertEquals(A.toString(), ((TimelineImageItem) image.get(0)).getMediaUrl());
		final List<TimelineItem> images = ShareReceiver.handleExternal(sendImages(A, B));
		assertEquals(2, images.size());
		// Images keep the intent's order, so the second URI becomes the second item.
		assertEquals(B.toString(), ((TimelineImageItem) images.get(1)).getMediaUrl());
		// nothing from an empty text, other types, or a multiple share that is not images
		assertTrue(ShareReceiver.handleExternal(send("text/plain").putExtra(Intent.EXTRA_TEXT, "")).isEmpty());
		assertTrue(ShareReceiver.handleExternal(send("text/html")).isEmpty());
		assertTrue(ShareReceiver.handleExternal(send("application/pdf").putExtra(Intent.EXTRA_STREAM, A)).isEmpty());
		assertTrue(ShareReceiver.handleExternal(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")).isEmpty());
	}
}
