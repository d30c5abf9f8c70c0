/*
 * Tests how TimelineManager renders timeline items for sharing and which share targets it offers.
 * The static helpers, which CopyToClipboardActionTest also uses, fetch the manager from
 * ServiceLocator, build items from JSON through TimelineFactory and list the URLSpan targets of
 * rendered text. For the share list, installApp registers activities with ACTION_SEND filters in
 * Robolectric's package manager, and shareActions collects what getContextIntent hands its
 * callback.
 */
package com.zalnovio.ubrowser.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.URLSpan;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.ubrowser.ServerCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TimelineManagerTest extends ServerCase {
	static final String PAGE = "http://example.com/page";

	static TimelineManager manager() {
		return (TimelineManager) ServiceLocator.getService(ITimelineManager.class);
	}

	static TimelineItem item(String json) throws Exception {
		return TimelineFactory.fromJSON(new JSONObject(json));
	}

	/**
	 * The cast assumes styled text, which getContent gives; a plain String would throw
	 * ClassCastException here.
	 */
	static String links(CharSequence text) {
		final List<String> rv = new ArrayList<String>();
		for (URLSpan span : ((Spanned) text).getSpans(0, text.length(), URLSpan.class))
			rv.add(span.getURL());
		return rv.toString();
	}

	/** getContent: HTML for links (and the types built on them) and contacts, text plus footer; getSimpleContent: plain lines. */
	@Test
	public void contentPerType() throws Exception {
		final TimelineManager manager = manager();
		final TimelineItem link = item("{\"type\":\"URL\",\"id\":\"1\",\"url\":\"" + PAGE + "\",\"title\":\"Page\"}");
		// toString drops the markup, so the link HTML reads as its heading word, a newline from
		// the break, then the title.
		assertEquals("Link\nPage", manager.getContent(link).toString());
		assertEquals("[" + PAGE + "]", links(manager.getContent(link)));
		assertEquals("Page\n" + PAGE, manager.getSimpleContent(link).toString());
		final TimelineItem location = item("{\"type\":\"LOCATIONURL\",\"id\":\"2\",\"coords\":\"1,2\",\"url\":\"" + PAGE + "\",\"title\":\"Office\"}");
		assertEquals("Location\nOffice", manager.getContent(location).toString());
		assertEquals("Office\n" + PAGE, manager.getSimpleContent(location).toString());

		final TimelineItem contact = item("{\"type\":\"Contact\",\"id\":\"3\",\"title\":\"Ann\",\"email\":\"ann@example.com\",\"phone\":\"5551234\"}");
		assertEquals("Ann\nemail: ann@example.com\nphone: 5551234\n", manager.getSimpleContent(contact).toString());
		final String html = manager.getContent(contact).toString();
		// Only the start and the trimmed end of the contact HTML are fixed; the first argument
		// makes a failure print the whole text. The labels here have no colon, unlike the plain
		// form.
		assertTrue(html, html.startsWith("Ann\nemail ann@example.com\nphone 5551234\n") && html.trim().endsWith("Shared from uBrowser"));
		assertEquals("[mailto:ann@example.com, tel:5551234]", links(manager.getContent(contact)));
		assertEquals("phone: 5551234\n", manager.getSimpleContent(item("{\"type\":\"Contact\",\"id\":\"4\",\"phone\":\"5551234\"}")).toString());
		// Missing fields are left out, so a contact with none gives an empty string rather than
		// blank lines.
		assertEquals("", manager.getSimpleContent(item("{\"type\":\"Contact\",\"id\":\"5\"}")).toString());

		final TimelineItem text = item("{\"type\":\"TEXT\",\"id\":\"6\",\"text\":\"Buy milk\"}");
		assertEquals("Buy milk\n\nShared from uBrowser", manager.getContent(text).toString());
		// Text gets the footer after a blank line only in getContent; the simple form is the bare
		// text.
		assertEquals("Buy milk", manager.getSimpleContent(text).toString());
	}

	/**
	 * The component is added once, then one ACTION_SEND filter in the default category per MIME
	 * type, so an app given both types matches HTML and plain-text share intents.
	 */
	static void installApp(String pkg, String cls, String... types) throws Exception {
		final ComponentName component = new ComponentName(pkg, cls);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		for (String type : types) {
			final IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataType(type);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
		}
	}

	static List<ContextAction> shareActions(TimelineItem item) {
		final List<ContextAction> rv = new ArrayList<ContextAction>();
		// rv is returned right after this call, so the helper relies on the callback having run by
		// then; any error fails the test.
		manager().getContextIntent(item, new Callback<ContextOptions>() {
			public void callback(ContextOptions options) {
				rv.addAll(options.getShareActions());
			}

			public void error(Throwable e) {
				throw new AssertionError(e);
			}
		});
		return rv;
	}

	static List<String> titles(List<ContextAction> actions) {
		final List<String> rv = new ArrayList<String>();
		for (ContextAction action : actions)
			rv.add(action.getTitle().toString());
		Collections.sort(rv);
		return rv;
	}

	/**
	 * addSendActions: an app taking HTML and plain text (this app too) is listed once, with the HTML
	 * intent; the docs clipboard never; Facebook's plain-text target not for links (they get the
	 * Facebook share instead).
	 */
	@Test
	public void sendActionsListEachAppOnce() throws Exception {
		installApp("com.example.both", "com.example.both.Send", "text/html", "text/plain");
		installApp("com.example.plain", "com.example.plain.Send", "text/plain");
		installApp("com.google.android.apps.docs", "com.google.android.apps.docs.app.SendTextToClipboardActivity", "text/html", "text/plain");
		installApp("com.facebook.katana", "com.facebook.katana.Share", "text/plain");

		final List<ContextAction> link = shareActions(item("{\"type\":\"URL\",\"id\":\"1\",\"url\":\"" + PAGE + "\",\"title\":\"Page\"}"));
		// This check is on the unsorted list, so the share action for links must come first; the
		// sorted titles below cannot show position.
		assertTrue(link.get(0) instanceof FacebookShareAction);
		assertEquals(Arrays.asList("Share", "com.example.both.Send", "com.example.plain.Send", "uBrowser"), titles(link));

		final List<ContextAction> text = shareActions(item("{\"type\":\"TEXT\",\"id\":\"2\",\"text\":\"Buy milk\"}"));
		assertEquals(Arrays.asList("com.example.both.Send", "com.example.plain.Send", "com.facebook.katana.Share", "uBrowser"), titles(text));

		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Robolectric records each started intent on the shadow activity instead of launching it;
		// the loop below drains them one by one.
		for (ContextAction action : text)
			action.execute(activity);
		final List<String> sent = new ArrayList<String>();
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;)
			sent.add(intent.getComponent().getPackageName() + " " + intent.getType() + " " + intent.getCharSequenceExtra(Intent.EXTRA_TEXT));
		Collections.sort(sent);
		// Each entry is package, MIME type and EXTRA_TEXT: the HTML targets get getContent's text
		// with the footer, the plain ones getSimpleContent's bare text.
		assertEquals(Arrays.asList("com.example.both text/html Buy milk\n\nShared from uBrowser",
				"com.example.plain text/plain Buy milk", "com.facebook.katana text/plain Buy milk",
				"com.zalnovio.ubrowser text/html Buy milk\n\nShared from uBrowser"), sent);
	}
}
