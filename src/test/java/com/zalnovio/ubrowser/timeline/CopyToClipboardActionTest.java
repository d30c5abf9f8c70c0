/*
 * Checks what CopyToClipboardAction puts on the clipboard for text, contact, link and image items,
 * in a Robolectric activity against the test server. The copy helper resets the shadow toasts,
 * runs the action, passes App.idle a condition that some toast has appeared, and then reads the
 * primary clip, so each call is judged by its own toast and clip.
 */
package com.zalnovio.ubrowser.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.zalnovio.ubrowser.App;
import com.zalnovio.ubrowser.ServerCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.Server;

public class CopyToClipboardActionTest extends ServerCase {

	static ClipData copy(Activity activity, String json) throws Exception {
		// The reset has to come first: otherwise the previous call's toast is still the latest,
		// the idle condition holds at once, and the clip may be read before this action has
		// written it.
		ShadowToast.reset();
		new CopyToClipboardAction(TimelineManagerTest.manager(), TimelineManagerTest.item(json)).execute(activity);
		App.idle(() -> ShadowToast.getTextOfLatestToast() != null);
		return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
	}

	/** Text as plain text; contacts and links as HTML with the plain form; images as a JPEG file's URI; a failed load says so. */
	@Test
	public void copiesEachTypeInItsForm() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final TimelineManager manager = TimelineManagerTest.manager();
		ClipData clip = copy(activity, "{\"type\":\"TEXT\",\"id\":\"1\",\"text\":\"Buy milk\"}");
		assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
		assertEquals("Buy milk", clip.getItemAt(0).getText().toString());
		assertEquals(null, clip.getItemAt(0).getHtmlText());

		final String contact = "{\"type\":\"Contact\",\"id\":\"2\",\"title\":\"Ann\",\"phone\":\"5551234\"}";
		clip = copy(activity, contact);
		assertEquals("Timeline contact", clip.getDescription().getLabel());
		assertEquals("Ann\nphone: 5551234\n", clip.getItemAt(0).getText().toString());
		// The expected HTML comes from the manager's own getContactHtml rather than a literal, so
		// this only checks that the action uses it.
		assertEquals(manager.getContactHtml((TimelineContactItem) TimelineManagerTest.item(contact)), clip.getItemAt(0).getHtmlText());

		clip = copy(activity, "{\"type\":\"URL\",\"id\":\"3\",\"url\":\"http://example.com/page\",\"title\":\"Page\"}");
		assertEquals("Timeline link", clip.getDescription().getLabel());
		assertEquals("Page\nhttp://example.com/page", clip.getItemAt(0).getText().toString());
		assertEquals("<strong>Link</strong><br/><a href=\"http://example.com/page\">Page</a>", clip.getItemAt(0).getHtmlText());

		clip = copy(activity, "{\"type\":\"IMAGEURL\",\"id\":\"4\",\"imageurl\":\"" + Server.url("/image?w=8&h=8&color=ff0000") + "\"}");
		assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
		assertEquals("image/jpeg", clip.getDescription().getMimeType(0));
		// The clip holds a file URI, not image bytes; the file must be non-empty, sit in the
		// external cache folder and end in _ubrowser.jpg.
		final File file = new File(clip.getItemAt(0).getUri().getPath());
		assertEquals(activity.getExternalCacheDir(), file.getParentFile());
		assertTrue(file.getName().endsWith("_ubrowser.jpg") && file.length() > 0);

		// A path the server does not have makes the load fail, and only the failure toast reports
		// it; the clip is not checked.
		copy(activity, "{\"type\":\"IMAGEURL\",\"id\":\"5\",\"imageurl\":\"" + Server.url("/missing.png") + "\"}");
		assertEquals("Could not copy to clipboard", ShadowToast.getTextOfLatestToast());
	}
}
