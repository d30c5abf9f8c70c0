/*
 * Opens the timeline as a user does, through App.signIn, with items put on the server beforehand,
 * then acts on rows with raw touch events and checks what follows. Results are read as a viewer
 * fragment in the nav_fragment container, an intent recorded as started, a dialog fragment found
 * by tag, the clipboard, a toast or a saved file. installApp registers receiving apps with
 * Robolectric's package manager before the screen opens, so the app's intent lookups find them.
 * Deleted ids and sent mails are read back from the server to confirm that the app's requests
 * reached it.
 */
package com.zalnovio.ubrowser.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.zalnovio.ubrowser.App;
import com.zalnovio.ubrowser.Common;
import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.ServerCase;
import com.zalnovio.ubrowser.activities.MainActivity;
import com.zalnovio.ubrowser.adapters.TimelineAdapter;
import com.zalnovio.ubrowser.fragments.viewers.ImageViewerFragment;
import com.zalnovio.ubrowser.fragments.viewers.MapLocationFragment;
import com.zalnovio.ubrowser.fragments.viewers.TextViewerFragment;
import com.zalnovio.ubrowser.timeline.ContextAction;
import com.zalnovio.ubrowser.timeline.TimelineItem;
import com.zalnovio.ubrowser.widget.TouchImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import server.Server;

/** Jobs 10-12 from the timeline screen: viewing an item, its long-press actions, inviting a friend. */
public class ViewersTest extends ServerCase {
	static final String EMAIL = "joe@example.com";
	static final String PAGE = "http://example.com/page";

	/** The server holds the items (oldest first), then the user signs in and the list shows them all. */
	static MainActivity open(String... items) {
		// Items are added in the order given, so the first argument is the oldest and the last
		// shows at position 0.
		for (String item : items)
			Server.addItem(EMAIL, item);
		final MainActivity activity = App.signIn(EMAIL);
		// The wait is followed by an assertion, so a timeout fails with the actual count and not
		// later on a missing row.
		App.idle(() -> list(activity).getCount() == items.length);
		assertEquals(items.length, list(activity).getCount());
		return activity;
	}

	static ListView list(MainActivity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	static TimelineItem item(MainActivity activity, int position) {
		return ((TimelineAdapter) list(activity).getAdapter()).getTimelineItem(position);
	}

	/** A finger on the row for holdMillis, then lifted. */
	static void touch(MainActivity activity, int position, long holdMillis) {
		final ListView list = list(activity);
		// A row out of view has no child view, so setSelection first scrolls the position in and a
		// short idle lets the list lay it out.
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			App.idle(100);
		}
		// Adapter position to child index, offset by the first visible position.
		final View row = list.getChildAt(position - list.getFirstVisiblePosition());
		final float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		final long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The finger is held by advancing the looper's clock by holdMillis. The long-press timeout
		// runs on this clock, so the hold decides between a tap and a long press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// 500 ms after the lift lets the click that the list posts run, along with what it starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	static void tap(MainActivity activity, int position) {
		// 50 ms stays under the long-press timeout, so this is a plain click.
		touch(activity, position, 50);
	}

	/** A long press; returns the actions dialog once it shows. */
	static ContextActionsFragment longPress(MainActivity activity, int position) {
		// Twice the system long-press timeout, so the long press fires before the finger lifts.
		touch(activity, position, 2 * ViewConfiguration.getLongPressTimeout());
		// The actions dialog is added under the tag actions, and waiting on the tag covers the
		// fragment transaction.
		App.idle(() -> activity.getSupportFragmentManager().findFragmentByTag("actions") != null);
		return (ContextActionsFragment) activity.getSupportFragmentManager().findFragmentByTag("actions");
	}

	/** Taps the action with the title in the dialog's grid. */
	static void run(ContextActionsFragment actions, String title) {
		// The dialog's grid lists ContextAction entries. Their titles are CharSequences, which is
		// why contentEquals is used.
		final GridView grid = (GridView) actions.getDialog().findViewById(R.id.actions);
		for (int i = 0; i < grid.getCount(); i++)
			if (title.contentEquals(((ContextAction) grid.getItemAtPosition(i)).getTitle())) {
				grid.performItemClick(grid.getChildAt(i), i, i);
				App.idle(200);
				return;
			}
		// Reached only when no entry matched; the message names the missing title.
		throw new AssertionError("no action " + title);
	}

	static Fragment viewer(MainActivity activity) {
		// Viewers sit in the nav_fragment container, not the content frame, so this is null once
		// the viewer is left.
		return activity.getSupportFragmentManager().findFragmentById(R.id.nav_fragment);
	}

	static Intent nextStarted(MainActivity activity) {
		// Takes the next intent the activity started, so each check uses up one; Robolectric
		// records started activities without running them.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** An app on the device whose activity takes the action on the given type or scheme. */
	static void installApp(String name, String action, String type, String scheme) throws Exception {
		final ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
		// Declares the component so that the package manager knows it before a filter is attached.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		final IntentFilter filter = new IntentFilter(action);
		// Implicit intents passed to startActivity carry the DEFAULT category, so a filter without
		// it would not match them.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (type != null)
			filter.addDataType(type);
		if (scheme != null)
			filter.addDataScheme(scheme);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	static AlertDialog dialog(MainActivity activity, String tag) {
		// Runs pending transactions, so a dialog fragment shown by a menu click is attached and
		// its Dialog exists.
		activity.getSupportFragmentManager().executePendingTransactions();
		return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	static String text(Dialog dialog) {
		// The AlertDialog's message view, which holds the body text under the title.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	static String image(String color) {
		// An image of 64 by 64 served by the local server; the color parameter tells the images
		// apart.
		return "{\"type\":\"IMAGEURL\",\"imageurl\":\"" + Server.url("/image?w=64&h=64&color=" + color) + "\"}";
	}

	static final String TEXT = "{\"type\":\"TEXT\",\"text\":\"Buy milk\"}";
	static final String LINK = "{\"type\":\"URL\",\"url\":\"" + PAGE + "\",\"title\":\"Page\",\"imageurl\":\"\"}";

	/**
	 * Job 10: an image opens the pager over the user's images at that image (back leaves it); a text
	 * its viewer (the home button leaves it); links and videos their address; the text viewer's
	 * delete asks, Cancel keeps, Yes deletes the item and leaves.
	 */
	@Test
	public void viewersOpenAndLeave() {
		final MainActivity activity = open(image("ff0000"), TEXT, image("0000ff"), LINK,
				"{\"type\":\"VIDEOURL\",\"media\":\"http://example.com/v.mp4\",\"url\":\"http://example.com/watch\",\"title\":\"Clip\",\"imageurl\":\"\"}");
		// newest first: 0 video, 1 link, 2 blue image, 3 text, 4 red image
		tap(activity, 4);
		// Position 4, the oldest item, is an image; tapping it opens the image pager.
		App.idle(() -> viewer(activity) instanceof ImageViewerFragment && viewer(activity).getView() != null);
		final ViewPager pager = (ViewPager) viewer(activity).getView().findViewById(R.id.pager);
		// The pager holds only the two images, not the other items, and opens on index 1, the
		// tapped image, which is the older of the two.
		App.idle(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// The page's image view is a TouchImageView.
		assertTrue(pager.findViewById(android.R.id.icon) instanceof TouchImageView);
		// Back removes the viewer, and the idle lets the transaction run.
		activity.onBackPressed();
		App.idle(300);
		assertNull(viewer(activity));

		tap(activity, 3);
		App.idle(() -> viewer(activity) instanceof TextViewerFragment && viewer(activity).getView() != null);
		assertEquals("Buy milk", ((TextView) viewer(activity).getView().findViewById(android.R.id.text1)).getText().toString());
		App.idle(300);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		App.idle(300);
		assertNull(viewer(activity));

		// Links and videos open no viewer but start ACTION_VIEW: a link with its page address, a
		// video with its media address rather than its url field.
		tap(activity, 1);
		Intent started = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(PAGE, started.getDataString());
		tap(activity, 0);
		started = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://example.com/v.mp4", started.getDataString());

		// The id is read before the delete, because afterwards the item is gone from the list.
		final String id = item(activity, 3).getId();
		tap(activity, 3);
		App.idle(() -> viewer(activity) instanceof TextViewerFragment);
		App.idle(300);
		shadowOf(activity).clickMenuItem(R.id.action_delete);
		assertEquals("Are you sure you want to delete this Text?", text(dialog(activity, "delete")));
		// The negative button cancels, so the viewer stays.
		dialog(activity, "delete").getButton(Dialog.BUTTON_NEGATIVE).performClick();
		App.idle(300);
		assertTrue(viewer(activity) instanceof TextViewerFragment);
		shadowOf(activity).clickMenuItem(R.id.action_delete);
		dialog(activity, "delete").getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Yes must close the viewer, reach the server and leave four rows.
		App.idle(() -> viewer(activity) == null && Server.deleted().contains(id) && list(activity).getCount() == 4);
		assertNull(viewer(activity));
		assertTrue(Server.deleted().contains(id));
		assertEquals(4, list(activity).getCount());
	}

	/** Job 10: a location on the map at its coordinates with one titled marker; its menu opens a maps app, shares, deletes and leaves. */
	@Test
	public void locationOnMapWithMenu() throws Exception {
		// Registered before the screen opens, so both the geo intent and the share list find this
		// app.
		installApp("maps", Intent.ACTION_VIEW, null, "geo");
		final MainActivity activity = open("{\"type\":\"LOCATIONURL\",\"coords\":\"32.1,34.8\",\"url\":\"" + PAGE + "\",\"title\":\"Office\"}");
		final String id = item(activity, 0).getId();
		tap(activity, 0);
		App.idle(() -> viewer(activity) instanceof MapLocationFragment && viewer(activity).getView() != null);
		App.idle(300);
		// The camera must sit on the item's coordinates at zoom 15.
		final GoogleMap map = ((MapLocationFragment) viewer(activity)).getMap();
		assertEquals(32.1, map.getCameraPosition().target.latitude, 0);
		assertEquals(34.8, map.getCameraPosition().target.longitude, 0);
		assertEquals(15f, map.getCameraPosition().zoom, 0f);
		// Here the map's view is a TextView whose text records the camera and the single titled
		// marker, one per line.
		assertEquals("Map at 32.1,34.8 zoom 15.0\nMarker 32.1,34.8: Office", ((TextView) viewer(activity).getView()).getText().toString());

		shadowOf(activity).clickMenuItem(R.id.action_location);
		final Intent maps = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		assertEquals("geo", maps.getData().getScheme());
		// The scheme-specific part is compared trimmed, against the bare coordinates.
		assertEquals("32.1,34.8", maps.getData().getSchemeSpecificPart().trim());

		shadowOf(activity).clickMenuItem(R.id.action_share);
		// Share opens an actions dialog under the tag share, which lists the registered maps app
		// by class name.
		App.idle(() -> activity.getSupportFragmentManager().findFragmentByTag("share") != null);
		final ContextActionsFragment share = (ContextActionsFragment) activity.getSupportFragmentManager().findFragmentByTag("share");
		run(share, "com.example.maps.Main");
		assertEquals(new ComponentName("com.example.maps", "com.example.maps.Main"), nextStarted(activity).getComponent());

		shadowOf(activity).clickMenuItem(R.id.action_delete);
		assertEquals("Are you sure you want to delete this Location?", text(dialog(activity, "delete")));
		// Yes deletes the item on the server and closes the viewer.
		dialog(activity, "delete").getButton(Dialog.BUTTON_POSITIVE).performClick();
		App.idle(() -> viewer(activity) == null && Server.deleted().contains(id));
		assertNull(viewer(activity));
		assertTrue(Server.deleted().contains(id));
	}

	/**
	 * Job 11: long press actions: a text is copied and sent to another app; a link shared on Facebook
	 * (the stand-in's dialog shows what it was given); an image saved to the gallery; a contact dialled
	 * and mailed.
	 */
	@Test
	public void longPressActionsRun() throws Exception {
		// An account of this type on the device, for the link's Share action below.
		App.addAccount("Jane Roe", "com.facebook.auth.login");
		// Receivers for the text, phone and mail actions are registered before the list opens.
		installApp("notes", Intent.ACTION_SEND, "text/plain", null);
		installApp("dialer", Intent.ACTION_DIAL, null, "tel");
		installApp("mail", Intent.ACTION_SENDTO, null, "mailto");
		final MainActivity activity = open(TEXT, LINK, image("00ff00"),
				"{\"type\":\"Contact\",\"title\":\"Ann\",\"email\":\"ann@example.com\",\"phone\":\"5551234\"}");
		// newest first: 0 contact, 1 image, 2 link, 3 text
		run(longPress(activity, 3), "Copy");
		final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Buy milk", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// Copy ends with a toast and closes the actions dialog.
		assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("actions"));
		// The notes app appears among the text's actions by class name; choosing it sends the text
		// as EXTRA_TEXT to that package.
		run(longPress(activity, 3), "com.example.notes.Main");
		Intent started = nextStarted(activity);
		assertEquals(Intent.ACTION_SEND, started.getAction());
		assertEquals("com.example.notes", started.getComponent().getPackageName());
		assertEquals("Buy milk", started.getStringExtra(Intent.EXTRA_TEXT));

		run(longPress(activity, 2), "Share");
		// The share shows a dialog, read here as the latest one shown; its message is compared
		// whole.
		final Dialog facebook = ShadowDialog.getLatestDialog();
		assertTrue(facebook.isShowing());
		assertEquals("Link shared from uBrowser\nLink shared from uBrowser\nPage\n" + PAGE + "\n" + PAGE, text(facebook));
		facebook.dismiss();

		// The gallery folder, where Save must write exactly one non-empty file named timeline_
		// followed by digits and .jpg.
		final File gallery = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/U Express");
		run(longPress(activity, 1), "Save");
		// The wait is on the toast, which comes once the save has ended.
		App.idle(() -> "Image saved to the gallery".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Image saved to the gallery", ShadowToast.getTextOfLatestToast());
		assertEquals(1, gallery.listFiles().length);
		assertTrue(gallery.listFiles()[0].getName().matches("timeline_\\d+\\.jpg") && gallery.listFiles()[0].length() > 0);

		// A contact offers both the dialer and the mail app: dialing gets a tel: URI with the
		// phone number, mail gets a mailto: URI and the address again in EXTRA_EMAIL.
		run(longPress(activity, 0), "com.example.dialer.Main");
		started = nextStarted(activity);
		assertEquals(Intent.ACTION_DIAL, started.getAction());
		assertEquals("tel:5551234", started.getDataString());
		run(longPress(activity, 0), "com.example.mail.Main");
		started = nextStarted(activity);
		assertEquals(Intent.ACTION_SENDTO, started.getAction());
		assertEquals("mailto:ann@example.com", started.getDataString());
		assertArrayEquals(new String[] { "ann@example.com" }, started.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	/**
	 * Dialogs shown when the system recreates the activity (a rotation) are restored closed: what
	 * they act on is not kept. The screen under them comes back.
	 */
	@Test
	public void dialogsCloseWhenRecreated() throws Exception {
		// Signs in by hand to keep the controller, because recreate replaces the activity and
		// controller.get() then returns the new one.
		Server.addItem(EMAIL, TEXT);
		App.addAccount(EMAIL, "com.google");
		final ActivityController<MainActivity> controller = App.start();
		App.idle(() -> controller.get().findViewById(R.id.google) != null);
		controller.get().findViewById(R.id.google).performClick();
		App.idle(() -> list(controller.get()) != null && list(controller.get()).getCount() == 1);
		tap(controller.get(), 0);
		App.idle(() -> viewer(controller.get()) instanceof TextViewerFragment && viewer(controller.get()).getView() != null);
		// Three dialogs are stacked over the text viewer: share, delete, and a progress dialog
		// shown directly under the Progress tag.
		shadowOf(controller.get()).clickMenuItem(R.id.action_share);
		shadowOf(controller.get()).clickMenuItem(R.id.action_delete);
		Common.showProgress(controller.get().getSupportFragmentManager(), "Sending...", "Sending mail");
		controller.get().getSupportFragmentManager().executePendingTransactions();
		for (String tag : new String[] { "share", "delete", "Progress" })
			assertTrue(tag, ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag)).getDialog().isShowing());
		// recreate saves and restores state as a configuration change does; the dialog fragments
		// must not come back, but the viewer must.
		controller.recreate();
		App.idle(300);
		for (String tag : new String[] { "share", "delete", "Progress" })
			assertNull(tag, controller.get().getSupportFragmentManager().findFragmentByTag(tag));
		assertTrue(viewer(controller.get()) instanceof TextViewerFragment);
	}

	/** Opens the invite dialog from the timeline menu, types the address and taps Invite. */
	static InviteDialogFragment invite(MainActivity activity, String address) {
		// The menu click and then the pending transactions, so the invite fragment and its view
		// exist straight away.
		shadowOf(activity).clickMenuItem(R.id.action_invite);
		activity.getSupportFragmentManager().executePendingTransactions();
		final InviteDialogFragment invite = (InviteDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("invite");
		final EditText email = (EditText) invite.getView().findViewById(R.id.email);
		// The field starts with the user's own address, which the test then replaces.
		assertEquals(EMAIL, email.getText().toString());
		email.setText(address);
		((Button) invite.getView().findViewById(R.id.invite)).performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		return invite;
	}

	/**
	 * Job 12: an address without "@" sends nothing; a valid one sends MAIL while the progress dialog
	 * shows, then both dialogs close; a MAIL the server rejects shows the error toast.
	 */
	@Test
	public void inviteByMail() {
		final MainActivity activity = open();
		// An address without @: the dialog stays open, no progress dialog appears and no mail is
		// sent.
		InviteDialogFragment invite = invite(activity, "friend.example.com");
		App.idle(300);
		assertTrue(invite.isAdded());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("Progress"));
		assertTrue(Server.mails().isEmpty());
		// Dismissed by hand, so the next invite opens a fresh dialog.
		invite.dismiss();

		final InviteDialogFragment sent = invite(activity, "friend@example.com");
		// Progress shows at once; this is checked before any idle lets the request answer.
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Progress"));
		App.idle(() -> !sent.isAdded() && activity.getSupportFragmentManager().findFragmentByTag("Progress") == null);
		assertFalse(sent.isAdded());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("Progress"));
		// The server recorded one mail, to the typed address and from the signed-in user.
		assertEquals(1, Server.mails().size());
		assertEquals("friend@example.com", Server.mails().get(0).get("to"));
		assertEquals(EMAIL, Server.mails().get(0).get("from"));

		// Expiring the user's token makes the next MAIL fail: the error toast shows, progress
		// closes and the mail count stays at 1.
		Server.expire(Server.utoken(EMAIL));
		invite = invite(activity, "other@example.com");
		App.idle(() -> "Oops, thats an error".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Oops, thats an error", ShadowToast.getTextOfLatestToast());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("Progress"));
		assertEquals(1, Server.mails().size());
	}
}
