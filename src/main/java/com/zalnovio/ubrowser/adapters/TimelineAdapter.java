/*
 * Turns a cursor of timeline rows into list rows, parsing each row into a TimelineItem through
 * TimelineFactory and caching the result by position until the cursor is swapped or its content
 * changes. newView chooses one of three views: an empty, gone view for hidden or unparsable items,
 * a chunk row, or a full item row that carries a TimelineHolder as its tag. bindView refills that
 * holder or, for a chunk row, asks the timeline manager to sync that chunk. Each holder builds at
 * most one helper per helper class, hides every helper on each bind, then fills and shows only the
 * one matching the item. Hidden item ids drive both the view type and the layout choice.
 */
package com.zalnovio.ubrowser.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.drawable.ImageProcessors;
import com.zalnovio.echo.drawable.ProcessImageView;
import com.zalnovio.echo.network.ImageLoaderHelper;
import com.zalnovio.ubrowser.Common;
import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.data.TimelineProvider;
import com.zalnovio.ubrowser.timeline.ITimelineManager;
import com.zalnovio.ubrowser.timeline.PartnerInfo;
import com.zalnovio.ubrowser.timeline.TimelineChunkItem;
import com.zalnovio.ubrowser.timeline.TimelineContactItem;
import com.zalnovio.ubrowser.timeline.TimelineFactory;
import com.zalnovio.ubrowser.timeline.TimelineImageItem;
import com.zalnovio.ubrowser.timeline.TimelineItem;
import com.zalnovio.ubrowser.timeline.TimelineLocationItem;
import com.zalnovio.ubrowser.timeline.TimelineTextItem;
import com.zalnovio.ubrowser.timeline.TimelineUrlItem;
import com.zalnovio.ubrowser.timeline.TimelineVideoItem;
import com.zalnovio.ubrowser.widget.ToggleProgrammaticButton;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimelineAdapter extends CursorAdapter {
	/**
	 * Holds the views of one full item row and is stored as that row's tag. The item field is
	 * replaced on every setItem, so the favorite listener always acts on the item currently shown.
	 */
	static class TimelineHolder {
		/**
		 * One drawable instance, shared by every holder, serves as the default background for the
		 * large-image and url images.
		 */
		final static Drawable BG_DRAWABLE = new ColorDrawable(Color.WHITE);
		protected TimelineItem item;
		final View view;
		private final TextView date;
		private final NetworkImageView type_image;

		/**
		 * Helper cache keyed by helper class. The initial capacity of 4 matches the four helper
		 * classes below.
		 */
		private final Map<Class<? extends ItemHelper>, ItemHelper> itemHelperMap = new HashMap<Class<? extends ItemHelper>, ItemHelper>(
				4);

		/**
		 * Wraps one content section of the row. setItem fills the section and returns the helper,
		 * either shown or hidden. show and hide return this so calls can be chained.
		 */
		static abstract class ItemHelper {
			protected final View view;

			protected ItemHelper(View v) {
				view = v;
			}

			abstract ItemHelper setItem(TimelineItem item);

			ItemHelper show() {
				view.setVisibility(View.VISIBLE);
				return this;
			}

			ItemHelper hide() {
				view.setVisibility(View.GONE);
				return this;
			}
		}

		static class LargeImageHelper extends ItemHelper {
			private final ProcessImageView imageView;
			private final TextView textView;
			private final View progressBar;
			final private View overlay;
			final private String DUMMY_LOCATION_ORIGIN = "dummy_location";

			public LargeImageHelper(View v) {
				// The constructor receives the whole row and narrows to its own section. Child ids
				// such as timeline_default_image are then found only inside that section, so the
				// same id can be used in several sections.
				super(v.findViewById(R.id.media_type_large));

				imageView = (ProcessImageView) view
						.findViewById(R.id.timeline_default_image);
				imageView.setDefaultBGImage(BG_DRAWABLE);

				textView = (TextView) view
						.findViewById(R.id.media_type_website_main_text);

				progressBar = view.findViewById(android.R.id.progress);
				overlay = view
						.findViewById(R.id.media_type_large_video_play_overlay);
			}

			LargeImageHelper showOverlay(boolean show) {
				overlay.setVisibility(show ? View.VISIBLE : View.GONE);
				return this;
			}

			@Override
			ItemHelper setItem(TimelineItem item) {
				// Handles location, image and video items; any other type hides the section. Image
				// items keep title null, so only location and video items pass a title.
				ItemHelper res;
				String url = null;
				String title = null;

				if (item instanceof TimelineLocationItem) {
					// Items with this dummy origin show a fixed string resource instead of their
					// page title.
					if (item.getOrigin().equals(DUMMY_LOCATION_ORIGIN))
						title = view.getContext().getString(
								R.string.timeline_dummy_location_title);
					else
						title = ((TimelineLocationItem) item).getPageTitle();

					url = ((TimelineLocationItem) item).getThumbUrl();
					res = showOverlay(false)
							.setTitle(title)
							.setImageUrl(
									url,
									R.drawable.timeline_location)
							.show();
				} else if (item instanceof TimelineImageItem) {
					url = ((TimelineImageItem) item).getMediaUrl();
					res = showOverlay(false)
							.setTitle(title)
							.setImageUrl(
									url,
									R.drawable.timeline_default_image_placeholder)
							.show();
				} else if (item instanceof TimelineVideoItem) {
					title = ((TimelineVideoItem) item).getPageTitle();
					url = ((TimelineVideoItem) item).getThumbUrl();
					// The play overlay is shown only for video items; the other two branches clear
					// it, because the view may last have shown a video.
					res = showOverlay(true)
							.setTitle(title)
							.setImageUrl(
									url,
									R.drawable.timeline_default_video_placeholder)
							.show();
				} else {
					res = hide();
				}
				return res;
			}

			LargeImageHelper setTitle(CharSequence text) {
				Common.setHidingText(textView, text);
				return this;
			}

			LargeImageHelper setImageUrl(String url, int placeHolderId) {
				Logger.d("Setting image '%s'", url);
				// The placeholder is set as the background, so it stays visible behind the image
				// until the loader tied to progressBar delivers the picture.
				imageView.setBackgroundResource(placeHolderId);
				imageView.setImageUrl(url, ImageLoaderHelper
						.getProgressAsyncImageLoader(progressBar));
				return this;
			}

		}

		static class UrlItemHelper extends ItemHelper {
			static final Pattern PATTERN = Pattern.compile(
					"://(www\\.)?([^/]*)", Pattern.CASE_INSENSITIVE);
			final ProcessImageView imageView;
			final TextView title;
			final TextView subtitle;
			final private String DUMMY_URL_ORIGIN = "dummy_url";

			public UrlItemHelper(View v) {
				super(v.findViewById(R.id.media_type_website));

				imageView = (ProcessImageView) view
						.findViewById(R.id.timeline_default_image);
				imageView.setDefaultBGImage(BG_DRAWABLE);
				imageView
						.setDefaultImageResId(R.drawable.timeline_default_website_placeholder);
				title = (TextView) view
						.findViewById(R.id.media_type_website_main_text);
				subtitle = (TextView) view
						.findViewById(R.id.media_type_website_sub_text);
			}

			/**
			 * Returns null when the url has no "://", for example a bare "example.com/page".
			 */
			static String getUrlHost(String url) {
				Matcher m = PATTERN.matcher(url);
				if (m.find())
					return m.group(2);
				else
					return null;
			}

			@Override
			ItemHelper setItem(TimelineItem item) {
				// The cast relies on getHelperType, which maps only TimelineUrlItem to this
				// helper.
				TimelineUrlItem urlItem = (TimelineUrlItem) item;
				imageView
						.setBackgroundResource(R.drawable.timeline_bottom_bg_shadow);
				imageView.setImageUrl(urlItem.getThumbUrl(),
						ImageLoaderHelper.getAsyncImageLoader());

				// Items with this dummy origin get a fixed string resource as their title.
				if (item.getOrigin().equals(DUMMY_URL_ORIGIN))
					Common.setHidingText(title, view.getContext().getString(
							R.string.timeline_dummy_url_title));
				else
					Common.setHidingText(title, urlItem.getPageTitle());

				// The subtitle shows only the host, from getUrlHost, rather than the full page
				// url.
				Common.setHidingText(subtitle,
						getUrlHost(urlItem.getPageUrl()));

				return show();
			}
		}

		static class ContactItemHelper extends ItemHelper {
			private final ProcessImageView thumb;
			private final TextView title;
			private final TextView email;
			private final TextView phone;

			public ContactItemHelper(View v) {
				super(v.findViewById(R.id.media_type_contact));
				thumb = (ProcessImageView) view
						.findViewById(R.id.timeline_default_image);
				// Contact thumbnails are drawn through a circle processor, unlike the other
				// helpers' images.
				thumb.setBitmapProcessor(ImageProcessors.CIRCLE_BITMAP_PROCESSOR);

				title = (TextView) view
						.findViewById(R.id.media_type_website_main_text);
				email = (TextView) view
						.findViewById(R.id.timeline_contact_email);
				phone = (TextView) view
						.findViewById(R.id.timeline_contact_phone);
			}

			@Override
			ItemHelper setItem(TimelineItem item) {
				TimelineContactItem contact = (TimelineContactItem) item;
				// With no thumbnail url, the image view is removed from layout instead of loading
				// anything. Any other url makes it visible again, since the view may have been
				// gone for an earlier contact.
				if (contact.getThumbUrl() == null) {
					thumb.setVisibility(View.GONE);
				} else {
					thumb.setImageUrl(contact.getThumbUrl(),
							ImageLoaderHelper.getImageLoader());
					thumb.setVisibility(View.VISIBLE);
				}
				Common.setHidingText(title, contact.getName());
				Common.setHidingText(email, contact.getEmail());
				Common.setHidingText(phone, contact.getPhone());
				return show();
			}

		}

		static class TextItemHelper extends ItemHelper {
			final TextView textView;
			final private String DUMMY_TEXT_ORIGIN = "dummy_text";

			public TextItemHelper(View v) {
				super(v.findViewById(R.id.media_type_shoutout));
				// In this section the section view is itself the TextView.
				textView = (TextView) view;
			}

			@Override
			ItemHelper setItem(TimelineItem item) {
				TimelineTextItem shout = (TimelineTextItem) item;
				// Both branches prefix four spaces to the text. Items with the dummy origin show a
				// string resource instead of their own text.
				if (item.getOrigin().equals(DUMMY_TEXT_ORIGIN))
					Common.setHidingText(textView, "    "
							+ view.getContext().getString(
									R.string.timeline_dummy_text));
				else
					Common.setHidingText(textView, "    "
							+ shout.getText());
				return show();
			}

		}

		/**
		 * Checks run in order and the first match wins. Location, image and video items all share
		 * LargeImageHelper. Any other type gives null, so the row shows no content section.
		 */
		static Class<? extends ItemHelper> getHelperType(TimelineItem item) {
			if (item instanceof TimelineContactItem)
				return ContactItemHelper.class;

			if (item instanceof TimelineTextItem)
				return TextItemHelper.class;

			if (item instanceof TimelineLocationItem)
				return LargeImageHelper.class;

			if (item instanceof TimelineImageItem)
				return LargeImageHelper.class;

			if (item instanceof TimelineVideoItem)
				return LargeImageHelper.class;

			if (item instanceof TimelineUrlItem)
				return UrlItemHelper.class;

			return null;
		}

		// Helpers are created once per type via their (View) constructor and cached
		ItemHelper getHelper(TimelineItem item, View v) {
			final Class<? extends ItemHelper> type = getHelperType(item);
			if (type == null)
				return null;

			ItemHelper res = itemHelperMap.get(type);
			if (res != null)
				return res;

			try {
				// Helpers are created by reflection, so each needs a public constructor taking a
				// View; v is this holder's row. On any failure the exception is logged and null is
				// returned, which leaves the row without a section. Nothing is cached then, so the
				// next bind tries again.
				res = type.getConstructor(View.class).newInstance(v);
				itemHelperMap.put(type, res);
			} catch (InstantiationException e) {
				Logger.e(e);
			} catch (IllegalAccessException e) {
				Logger.e(e);
			} catch (NoSuchMethodException e) {
				Logger.e(e);
			} catch (InvocationTargetException e) {
				Logger.e(e);
			}

			return res;
		}

		protected TimelineHolder(View v) {
			view = v;
			// The tag lets bindView and the favorite listener get this holder back from the row
			// view.
			view.setTag(this);
			date = (TextView) view.findViewById(R.id.timeline_top_date);
			type_image = (NetworkImageView) view
					.findViewById(R.id.timeline_type_image);
			type_image.setDefaultImageResId(R.drawable.timeline_location);

		}

		TimelineHolder setItem(final TimelineItem item) {
			this.item = item;
			// The date is formatted through Common.getPrettyDate with Common.dateEndFormat.
			date.setText(Common
					.getPrettyDate(item.getDate(), Common.dateEndFormat, true));

			final ToggleProgrammaticButton fav = (ToggleProgrammaticButton) view
					.findViewById(R.id.timeline_fav_button);
			fav.setChecked(item.isFavorite());

			// A new listener replaces the old one on every bind. It reads the holder through the
			// view's tag at click time, rather than using the captured item, and sends the
			// negation of the button's checked state.
			fav.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final boolean isFav = ((ToggleProgrammaticButton) v)
							.isChecked();
					final TimelineHolder holder = (TimelineHolder) view
							.getTag();
					ServiceLocator
							.getService(ITimelineManager.class)
							.favorite(holder.item, !isFav);
				}
			});

			final PartnerInfo partner = item.getPartner();
			if (partner == null) {
				// Clears any url left from an earlier bind with a partner. The local type drawable
				// is then shown at the level derived from the item's type.
				type_image.setImageUrl(null, null);
				final int level = TimelineProvider.Types.getTypeLevel(item.getType());
				type_image.setImageResource(R.drawable.timeline_location);
				// reset the level first so the new level is always applied
				type_image.setImageLevel(-1);
				type_image.setImageLevel(level);
			} else {
				type_image.setImageUrl(partner.getImageUrl(),
						ImageLoaderHelper.getImageLoader());
			}

			// A recycled row may have shown a different item type before, so every cached helper
			// is hidden first. Only the matching helper is shown again.
			for (ItemHelper helper : itemHelperMap.values()) {
				helper.hide();
			}

			ItemHelper helper = getHelper(item, view);

			if (helper != null) {
				helper.setItem(item);
			}

			return this;
		}

	}

	/**
	 * Ids of hidden items. Only whether a key is present matters; the value put is always true.
	 */
	private final Map<String, Boolean> hiddenItems = new HashMap<String, Boolean>();
	/**
	 * Parsed items by cursor position. The entries are valid only for the current cursor, so
	 * swapCursor and onContentChanged clear them.
	 */
	private final Map<Integer, TimelineItem> itemMap = new HashMap<Integer, TimelineItem>();

	private final LayoutInflater inflater;

	/**
	 * lastPosition and shown are reset together in notifyDataSetChanged.
	 */
	private int lastPosition = -1;
	private final SparseBooleanArray shown = new SparseBooleanArray(10);

	public boolean isScrolling;

	public TimelineAdapter(Context context, Cursor c) {
		// autoRequery is false, so a content change is not requeried here; onContentChanged below
		// handles the item cache and notification.
		super(context, c, false);
		inflater = LayoutInflater.from(context);
		testCursor(c);
	}

	/**
	 * Parses lazily and caches the result. A position outside 0..getCount()-1 returns null. If
	 * parsing fails, the exception is logged, null is returned, and nothing is cached, so later
	 * calls try to parse again.
	 */
	public TimelineItem getTimelineItem(int position) {
		TimelineItem item = itemMap.get(position);
		if (item == null && position >= 0 && position < getCount()) {
			try {
				item = TimelineFactory.fromCursor((Cursor) getItem(position));
				itemMap.put(position, item);
			} catch (Exception e) {
				Logger.w(e);
			}
		}
		return item;
	}

	/**
	 * Scans every row, comparing the item_id column with the item's id; the column index is looked
	 * up only once. Returns -1 when nothing matches, when the item is null, or when any exception
	 * occurs. getItem moves the shared cursor as it goes.
	 */
	public int getItemPosition(TimelineItem item) {
		try {
			if (item != null && getCount() > 0) {
				int itemColumnIndex = -1;
				for (int i = 0; i < getCount(); i++) {
					Cursor c = (Cursor) getItem(i);
					if (itemColumnIndex < 0)
						itemColumnIndex = c.getColumnIndex("item_id");
					if (item.getId().equals(
							c.getString(itemColumnIndex))) {
						return i;
					}
				}
			}
		} catch (Exception e) {
		}
		return -1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Chunk rows, which are view type 2, can't be selected or clicked.
		return getItemViewType(position) != 2;
	}

	@Override
	public int getViewTypeCount() {
		// The three view types are 0 for full item rows, 1 for empty rows, and 2 for chunk rows.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		final TimelineItem item = getTimelineItem(position);

		// Hidden (or unparsable, which newView shows as an empty row) takes precedence over chunk.
		// Every value must stay below getViewTypeCount().
		return item == null || hiddenItems.containsKey(item.getId()) ? 1 : (item instanceof TimelineChunkItem ? 2
				: 0);
	}

	public void setItemHidden(TimelineItem item, boolean isHidden) {
		if (isHidden)
			hiddenItems.put(item.getId(), true);
		else
			hiddenItems.remove(item.getId());
		// The notification makes the list recompute view types, so the change takes effect on the
		// next layout.
		validateItems();
	}

	private void validateItems() {
		// An empty adapter is reported as invalidated; otherwise the data is reported as changed.
		if (getCount() == 0)
			this.notifyDataSetInvalidated();
		else
			this.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Every change notification also resets the shown flags and lastPosition, including calls
		// made from validateItems and testCursor.
		shown.clear();
		lastPosition = -1;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view;
		// CursorAdapter has already moved the cursor to the row being built, so its position is
		// the list position.
		final TimelineItem item = getTimelineItem(cursor.getPosition());
		if (item == null || hiddenItems.containsKey(item.getId())) {
			// A plain view with no tag. bindView then finds no holder, and because the item is
			// null or hidden, bindView does nothing with it.
			view = new View(context);
			view.setVisibility(View.GONE);
		} else if (item instanceof TimelineChunkItem) {
			view = inflater.inflate(R.layout.row_timeline_chunk, parent, false);
		} else {
			view = inflater.inflate(R.layout.timeline_list_item, parent, false);
			new TimelineHolder(view).setItem(item);
		}
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Only full item rows have a holder. A chunk row triggers a timeline sync for its chunk
		// each time it is bound.
		final TimelineHolder holder = (TimelineHolder) view.getTag();
		final TimelineItem item = getTimelineItem(cursor.getPosition());
		if (holder != null) {
			holder.setItem(item);
		} else if (item instanceof TimelineChunkItem) {
			ServiceLocator.getService(ITimelineManager.class).syncTimeline(
					(TimelineChunkItem) item, null);
		}
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// Cached positions refer to the old cursor, so they are cleared before the swap.
		itemMap.clear();
		return super.swapCursor(newCursor);
	}

	private void testCursor(Cursor cursor) {
		// Works like validateItems but checks the given cursor directly, so a null cursor counts
		// as empty.
		if (cursor == null || cursor.getCount() == 0)
			this.notifyDataSetInvalidated();
		else
			this.notifyDataSetChanged();
	}

	@Override
	protected void onContentChanged() {
		super.onContentChanged();
		// The cache is cleared after the content change and before the notification, so rebinding
		// parses items from the new data.
		itemMap.clear();
		testCursor(getCursor());
	}

}
