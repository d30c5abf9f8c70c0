/*
 * Builds timeline items either from server JSON or from stored database rows, choosing a concrete
 * class by the "type" string, and turns each item back into ContentValues for storage. JSON that
 * wraps its data in an "item" object is first reshaped by Mapper instances, built once in the
 * static initializer from the mapper.json asset. The "ALL" mapper yields a generic object, and its
 * type picks an optional type-specific mapper that adds more keys. Each item class reads in its
 * cursor constructor the same column names it writes in getContentValues, so a saved item reloads
 * into the same class.
 */
package com.zalnovio.ubrowser.timeline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.zalnovio.echo.IContextProvider;
import com.zalnovio.echo.IFinder;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.helpers.PropertyUtils;
import com.zalnovio.ubrowser.Common;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("javadoc")
public class TimelineFactory {
	/**mapperMap - the mappers loaded from the mapper.json asset, keyed by item type ("ALL" for the generic one)
	 * 
	 */
	static Map<String,Mapper> mapperMap = new HashMap< String, Mapper>();
	static{
		// The static block runs on first use of the class, so the service locator must already
		// supply a context by then.
		Context context = ServiceLocator.getService(IContextProvider.class).getContext();
		// Any failure while opening, reading or parsing is swallowed, so mapperMap keeps only the
		// entries added before it, possibly none.
		try {
			// InputStreamReader is given no charset here, so the asset is decoded with the
			// platform default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("mapper.json")));
			// read the whole asset, line by line
			StringBuilder builder = new StringBuilder();
			String line = reader.readLine();
			while (line != null) {
				builder.append(line);
				line = reader.readLine();
			}
			reader.close();
			// The whole asset must be one JSON object; each top-level key becomes a mapper key,
			// and its value is expected to be a JSON object.
			JSONObject jsonMap = new JSONObject(builder.toString());
			for(Iterator<?> it=jsonMap.keys();it.hasNext();){
				String key = it.next().toString();
				mapperMap.put(key, new Mapper(jsonMap.optJSONObject(key)));
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Percent-decodes and trims a value, and null stays null. If decoding throws, the warning is
	 * logged and the undecoded value is trimmed instead. Example: " a%20b " decodes to " a b " and
	 * returns "a b"; a "+" also decodes to a space.
	 */
	static String clean(String value){
		if(value == null)
			return null;
		
		try{
			value = URLDecoder.decode(value);
		}catch(Exception e){
			Logger.w(e);
		}
		return value.trim();
	}
	
	/**
	 * Returns the input untouched unless it has an "item" key. Otherwise a finder wraps the item
	 * object, and the "ALL" mapper builds a fresh generic object. The generic object's "type" then
	 * selects a second mapper, which writes its keys into that same object. On a JSONException the
	 * error is logged and the original json is returned.
	 */
	static JSONObject transform(JSONObject json){
		if(json.has("item")){
			JSONObject item = json.optJSONObject("item");
			IFinder finder = PropertyUtils.getFinder(new Object[]{item});
			try{
				JSONObject generic = mapperMap.get("ALL").map(finder, null);
				Mapper mapper = mapperMap.get(generic.optString("type"));
				if(mapper != null){
					// Passing generic as the target means the type mapper adds keys to the generic
					// result and replaces any key the two mappers share.
					return mapper.map(finder, generic);
				}else{
					return generic;
				}
			}catch(JSONException e){
				Logger.e(e);
			}
		}
		return json;
	}
	/**fromJSON - create TimelineItem
	 * @param json - the item json
	 * @return TimelineItem - null on unknown type
	 */
	public static TimelineItem fromJSON(JSONObject json){
		if(json == null)	return null;
		TimelineItemImpl item = null;
		// The type is read from the transformed object, so it can come from the mapper output
		// rather than from the raw payload.
		JSONObject item_json = transform(json);
		String type = item_json.optString("type");
		// Types are matched case-sensitively, and "Contact" is spelled differently in case from
		// the rest. Any other type, CHUNK included, leaves item null, so chunks are only rebuilt
		// from a cursor.
		if("IMAGEURL".equals(type)) 				item = new TimelineImageItemImpl(item_json);
		else if("LOCATIONURL".equals(type)) 	item = new TimelineLocationItemImpl(item_json);
		else if("Contact".equals(type)) 		item = new TimelineContactItemImpl(item_json);
		else if("TEXT".equals(type)) 			item = new TimelineTextItemImpl(item_json);
		else if("URL".equals(type)) 				item = new TimelineUrlItemImpl(item_json);
		else if("VIDEOURL".equals(type)) 			item = new TimelineVideoItemImpl(item_json);
		return item;
	}

	/**fromCursor - create TimelineItem
	 * 
	 * @param c - the DB row 
	 * @return TimelineItem / null
	 */
	public static TimelineItem fromCursor(Cursor c){
		// The cursor must already sit on the row to read; a null, closed or empty cursor gives
		// null.
		if((c == null) || (c.isClosed())||(c.getCount()==0))	return null;
		TimelineItem item = null;
		try{
			String type = c.getString(c.getColumnIndex("type"));
			if("IMAGEURL".equals(type)) 				item =  new TimelineImageItemImpl(c);
			else if("LOCATIONURL".equals(type))	item =  new TimelineLocationItemImpl(c);
			else if("Contact".equals(type)) 		item =  new TimelineContactItemImpl(c);
			else if("TEXT".equals(type)) 			item =  new TimelineTextItemImpl(c);
			else if("URL".equals(type)) 				item =  new TimelineUrlItemImpl(c);
			else if("VIDEOURL".equals(type)) 			item =  new TimelineVideoItemImpl(c);
			else if("CHUNK".equals(type)) 			item =  new TimelineChunkImpl(c);
		} catch (Exception e) {
			// An exception from any constructor, such as a missing column, is logged here and the
			// method returns null.
			Logger.w(e);
		}
		return item;
	}
	/**partnerFromJSON
	 * @param partner_json
	 * @return PartnerInfo / null when the json is null
	 */
	static PartnerInfo partnerFromJSON(final JSONObject partner_json){
		// Payloads without a "partner" object give items with no partner.
		if(partner_json == null) return null;
		return new PartnerInfoImpl(partner_json);
	}
	/** partnerFromCursor
	 * @param c
	 * @return PartnerInfo / null when the row has no partner url
	 */
	static PartnerInfo partnerFromCursor(Cursor c){
		// partner_url alone decides whether a partner exists; when it is null, the other partner
		// columns are ignored even if they are set.
		if(c.isNull(c.getColumnIndex("partner_url")))	return null;
		return new PartnerInfoImpl(c);
	}
	
	/**
	 * Maps keys to format templates (or nested mappers) resolved against a finder.
	 */
	static class Mapper {
		
		/**
		 * Each value is either a nested Mapper, built from a JSON object, or a template string;
		 * other JSON values are kept in their optString form.
		 */
		final Map<String,Object> mapping = new HashMap<String, Object>();
		
		Mapper(JSONObject ctx){
			for(Iterator<?> it=ctx.keys();it.hasNext();){
				String k = it.next().toString();
				Object v = ctx.opt(k);
				if(v instanceof JSONObject){
					// nest mapper
					mapping.put(k, new Mapper((JSONObject) v));
				}else if(v != null){
					mapping.put(k, ctx.optString(k));
				}
			}
		}
		
		/**
		 * Resolves each template string through Common.formatUrl against the finder and stores it
		 * under its key, while each nested mapper yields a sub-object. A null json gets a new
		 * object; otherwise the given object is filled in place and returned. Entries are resolved
		 * independently and in HashMap order.
		 */
		JSONObject map(IFinder finder, JSONObject json) throws JSONException{
			if(json == null){
				json = new JSONObject();
			}
			for(Map.Entry<String, Object> entry:mapping.entrySet()){
				Object source = entry.getValue();
				if(source instanceof Mapper){
					// A nested mapper always starts from a new object, so it replaces any existing
					// value under that key instead of merging into it.
					json.put(entry.getKey(), ((Mapper)source).map(finder, null));
				}else if(source != null){
					json.put(entry.getKey(), 
							Common.formatUrl(source.toString(), false, finder));
				}
			}
			return json;
		}
	}
	
	static class PartnerInfoImpl implements PartnerInfo {
		
		final String packageName;
		final String name;
		final String imageUrl;
		final String url;
		
		/**
		 * The null fallbacks leave a field null when its key is missing.
		 */
		PartnerInfoImpl(final JSONObject json){
			this.packageName= json.optString("android:package", null);
			this.name 		= json.optString("android:app_name", null);
			this.imageUrl 	= json.optString("android:icon", null);
			this.url 		= json.optString("android:url", null);
		}
		
		/**
		 * These column names match the ones written by TimelineItemImpl.getContentValues.
		 */
		PartnerInfoImpl(final Cursor c){
			this.packageName= c.getString(c.getColumnIndex("partner_package"));
			this.name 		= c.getString(c.getColumnIndex("partner_name"));
			this.imageUrl 	= c.getString(c.getColumnIndex("partner_icon"));
			this.url 		= c.getString(c.getColumnIndex("partner_url"));
		}
		
		@Override
		public String getPackage() {
			return packageName;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getImageUrl() {
			return imageUrl;
		}

		@Override
		public String getUrl() {
			return url;
		}

	}
	
	/**
	 * A row marking where older timeline content can be fetched. It has no subject, origin, source
	 * or partner, is never a favorite and always counts as valid. Its next-page URL shares the
	 * url_url column with link items.
	 */
	static class TimelineChunkImpl implements DataSavable,TimelineChunkItem{
		
		private static final String type = "CHUNK";
		private final int favorite;
		private final String id;
		private final Date date;
		private final String nextUrl;
		
		TimelineChunkImpl(Cursor c){
			favorite = 0;
			id 		= c.getString(c.getColumnIndex("item_id"));
			date 	= new Date(c.getLong(c.getColumnIndex("date")));
			nextUrl 		= c.getString(c.getColumnIndex("url_url"));
		}
		
		/**
		 * Each new chunk gets a random id, so it is stored as a new row.
		 */
		TimelineChunkImpl(String nextUrl, long oldest_date){
			this.favorite 	= 0;
			this.id 		= UUID.randomUUID().toString();
			this.nextUrl 	= nextUrl;
			// One millisecond before oldest_date, e.g. 1000 gives 999, so the chunk never shares a
			// timestamp with that item.
			this.date 		= new Date(oldest_date-1);
		}

		@Override
		public ContentValues getContentValues() {
			// The row always stores 0 for _favorited and leaves the source, origin and partner
			// columns unset.
			ContentValues values = new ContentValues(4);
			values.put("item_id", id);
			values.put("date", date.getTime());
			values.put("type", type);
			values.put("url_url", nextUrl);
			values.put("_favorited", 0);
			return values;
		}
		
		@Override
		public String nextUrl() {
			return nextUrl;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getSubject() {
			return null;
		}

		@Override
		public Date getDate() {
			return date;
		}

		@Override
		public String getType() {
			return type;
		}

		@Override
		public String getOrigin() {
			return null;
		}

		@Override
		public String getSource() {
			return null;
		}

		@Override
		public boolean isFavorite() {
			return false;
		}

		@Override
		public boolean isValid() {
			return true;
		}

		@Override
		public PartnerInfo getPartner() {
			return null;
		}


	}
	
	/**
	 * A contact item whose name, email and phone are stored in their own columns next to the base
	 * columns.
	 */
	static class TimelineContactItemImpl extends TimelineItemImpl implements TimelineContactItem {
		private final String email;
		private final String phone;
		private final String  name;
		
		@Override
		public String getSubject() {
			StringBuilder sb = new StringBuilder("Contact - ");
			if(!TextUtils.isEmpty(getName())){
				sb.append(getName());
			} else {
				if(!TextUtils.isEmpty(getEmail())){
					sb.append(getEmail());
				} else {
					if(!TextUtils.isEmpty(getPhone())){
						sb.append(getPhone());
					}
				}
			}
			return sb.toString();
		}
		
		public TimelineContactItemImpl(Cursor c){
			super(c);
			this.email = c.getString(c.getColumnIndex("contact_email"));
			this.name 	= c.getString(c.getColumnIndex("contact_name"));
			this.phone = c.getString(c.getColumnIndex("contact_phone"));
		}
		
		@Override
		public ContentValues getContentValues() {
			ContentValues item_values =  super.getContentValues();		
			item_values.put("contact_email", email);
			item_values.put("contact_name", name);
			item_values.put("contact_phone", phone);
			return item_values;
		}
		
		public TimelineContactItemImpl(JSONObject item){
			super(item);
			email 		= TimelineFactory.clean(item.optString("email",			null));
			// The contact name comes from the JSON "title" key.
			name 		= TimelineFactory.clean(item.optString("title", 		null));
			phone 		= TimelineFactory.clean(item.optString("phone", 		null));
		}
		@Override
		public String getEmail() { return email; }

		@Override
		public String getPhone() { return phone; }
		
		@Override
		public String getName() { return name; }
		
		@Override
		public String getThumbUrl() { return null; }

	}
	
	/**
	 * An image item that reuses the link columns and adds the image URL in the media column. The
	 * same URL serves as both the media URL and the thumbnail.
	 */
	static class TimelineImageItemImpl extends TimelineUrlItemImpl implements TimelineImageItem {

		private final String imageUrl;
		
		@Override
		public ContentValues getContentValues() {
			ContentValues url_values = super.getContentValues();
			url_values.put("media", getMediaUrl());
			return url_values;
		}
		
		@Override
		public String getSubject() {
			// The subject shows a pretty-printed date of the item instead of a page title.
			return String.format("Image from %s", Common.getPrettyDate(getDate(), Common.dateEndFormat, true));
		}
		
		public TimelineImageItemImpl(Cursor c){
			super(c);
			this.imageUrl = c.getString(c.getColumnIndex("media"));
		}
		
		public TimelineImageItemImpl(JSONObject item){
			super(item);
			imageUrl 	= item.optString("imageurl");
		}

		@Override
		public String getMediaUrl() { return imageUrl; }
		
		@Override
		public String getThumbUrl() { return imageUrl; }

	}
	
	/**
	 * Base for every content item. It holds the fields shared by all rows, and subclasses extend
	 * getContentValues by calling it first and then adding their own columns. favorite is set only
	 * from a cursor, so items built from JSON start as not favorite.
	 */
	abstract static class TimelineItemImpl implements DataSavable,TimelineItem {
		private final String id;
		private final String source;
		private final String origin;
		private final String type;
		private final Date date;
		private final PartnerInfo partnerInfo;
		private int favorite;
		
		/**
		 * Decodes with UTF-8; null stays null, and if the charset is unsupported the error is
		 * logged and the input is returned unchanged.
		 */
		static String cleanText(String msg){
			try {
				if(msg!=null){
					msg = URLDecoder.decode(msg, "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				Logger.e(e);
			}
			return msg;
		}

		@Override
		public String toString() {
			return String.format("[%s-%s] %s",type,id,origin);
		}
		
		@Override
		public boolean isValid() { return (id!=null); }

		@Override
		public PartnerInfo getPartner() { return partnerInfo; };
		
		protected TimelineItemImpl(final JSONObject item){
			id 		= item.optString("id");
			// "sent" is taken as epoch milliseconds, and a missing value gives 0.
			date 	= new Date(item.optLong("sent"));
			source 	= item.optString("source", null);
			origin 	=  item.optString("origin", null);
			type 	= item.optString("type");
			partnerInfo = TimelineFactory.partnerFromJSON(item.optJSONObject("partner"));
			
		}
		
		protected TimelineItemImpl(final Cursor c){
			id 			= c.getString(c.getColumnIndex("item_id"));
			date 		= new Date(c.getLong(c.getColumnIndex("date")));
			type 		= c.getString(c.getColumnIndex("type"));
			source 		= c.getString(c.getColumnIndex("source"));
			origin 		= c.getString(c.getColumnIndex("origin"));
			// getContentValues does not write _favorited, so only the value read here carries the
			// favorite flag.
			favorite 	= c.getInt(c.getColumnIndex("_favorited"));
			partnerInfo = TimelineFactory.partnerFromCursor(c);
		}

		@Override
		public ContentValues getContentValues() {
			ContentValues item_values =  new ContentValues();		
			item_values.put("item_id", id);
			item_values.put("date", date.getTime());
			item_values.put("type", type);
			// The getters are used here, so any subclass override of getSource or getOrigin
			// decides what is stored.
			item_values.put("source", getSource());
			item_values.put("origin", getOrigin());
			// The four partner columns are written together, and only when a partner is present.
			if(partnerInfo != null){
				item_values.put("partner_icon", partnerInfo.getImageUrl());
				item_values.put("partner_url", partnerInfo.getUrl());
				item_values.put("partner_name", partnerInfo.getName());
				item_values.put("partner_package", partnerInfo.getPackage());
			}
			return item_values;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public Date getDate() {
			return date;
		}

		@Override
		public String getType() {
			return type;
		}

		@Override
		public String getOrigin() {
			return origin;
		}

		@Override
		public String getSource() {
			return source;
		}

		@Override
		public boolean isFavorite() {
			return (favorite !=0);
		};

	}
	
	/**
	 * A link item with coordinates. Its thumbnail URL is built from the MAP_IMAGE template, with
	 * the coords supplied through a single-key finder.
	 */
	static class TimelineLocationItemImpl extends TimelineUrlItemImpl implements TimelineLocationItem {
		
		public static final String MAP_IMAGE = "http://maps.googleapis.com/maps/api/staticmap?center={@coords}&zoom=15&size={@width,440}x{@height,200}&scale={@scale,2}&markers=color:blue|{@coords}&sensor=false&language={@GLOBAL_LANGUAGE}";
		
		private final String coords;
		private final String thumb;
		
		@Override
		public ContentValues getContentValues() {
			ContentValues url_values = super.getContentValues();
			url_values.put("coords", coords);
			return url_values;
		}
		
		@Override
		public String getSubject() {
			return String.format("Location - %s", getPageTitle());
		}
		
		protected TimelineLocationItemImpl(Cursor c){
			super(c);
			this.coords 	= c.getString(c.getColumnIndex("coords"));
			// Only coords is saved, so the thumbnail is rebuilt from the template every time the
			// item is loaded.
			this.thumb 		= Common.formatUrl(MAP_IMAGE, false,PropertyUtils.createSingleFinder("coords", coords));
		}
		
		protected TimelineLocationItemImpl(JSONObject item){
			super(item);
			this.coords 	= item.optString("coords");
			this.thumb		= Common.formatUrl(MAP_IMAGE, false,PropertyUtils.createSingleFinder("coords", coords));
		}
		@Override
		public boolean isValid() {
			// A location also needs non-empty coords to be valid.
			return super.isValid() && (!TextUtils.isEmpty(coords));
		}

		@Override
		public String getThumbUrl() { return thumb; }
		
		@Override
		public String getCoords() {	return coords; }
		

	}
	
	/**
	 * A plain text item whose text is kept in the content column.
	 */
	static class TimelineTextItemImpl extends TimelineItemImpl implements TimelineTextItem {
		final String text;
		
		public TimelineTextItemImpl(Cursor c){
			super(c);
			text 	= c.getString(c.getColumnIndex("content"));
		}
		
		protected TimelineTextItemImpl(JSONObject item){
			super(item);
			// Text from JSON is percent-decoded and trimmed, while text from a cursor is read
			// exactly as stored.
			text 	= TimelineFactory.clean(item.optString("text"));
		}
		
		@Override
		public ContentValues getContentValues() {
			ContentValues item_values = super.getContentValues();
			item_values.put("content", text);
			return item_values;
		}

		@Override
		public String getText() { return text; }
		
		@Override
		public String getSubject() {
			return String.format("Text - %s", getText());
		}
		

	}
	
	/**
	 * A link item that stores title, URL and thumbnail in the url_* columns, and the base for the
	 * image, location and video items.
	 */
	static class TimelineUrlItemImpl extends TimelineItemImpl implements TimelineUrlItem {

		private final String thumb;
		private final String pageTitle;
		private final String pageUrl;
		
		protected TimelineUrlItemImpl(Cursor c){
			super(c);
			// Stored titles were decoded when read from the server's JSON, so they are read as stored.
			this.pageTitle 		= c.getString(c.getColumnIndex("url_title"));
			this.pageUrl 		= c.getString(c.getColumnIndex("url_url"));
			this.thumb 			= c.getString(c.getColumnIndex("url_image"));
		}
		
		@Override
		public ContentValues getContentValues() {
			ContentValues url_values = super.getContentValues();		
			url_values.put("url_title", pageTitle);
			url_values.put("url_url", pageUrl);
			url_values.put("url_image", thumb);
			return url_values;
		}
		
		protected TimelineUrlItemImpl(JSONObject item){
			super(item);
			// "url" is preferred, with "pageurl" as the fallback; the result is then decoded and
			// trimmed. Example: {"pageurl":"a%2Fb"} gives "a/b".
			pageUrl 	= TimelineFactory.clean( item.optString("url",
														item.optString("pageurl")));
			pageTitle 	= TimelineFactory.clean(item.optString("title"));
			// The thumbnail is kept undecoded and is null when "imageurl" is missing.
			thumb 		= item.optString("imageurl",null);
		}
		@Override
		public String getPageTitle() {return pageTitle; }

		@Override
		public String getPageUrl() {return pageUrl; }
		
		@Override
		public String getThumbUrl() { return thumb; }

		@Override
		public String getSubject() {
			return String.format("Link - %s", getPageTitle());
		}
		

	}
	
	/**
	 * A video item that stores its media URL in the media column and derives its thumbnail from
	 * that URL.
	 */
	static class TimelineVideoItemImpl extends TimelineUrlItemImpl implements TimelineVideoItem {

		private final String mediaUrl;
		private final String thumbnailUrl;

		public TimelineVideoItemImpl(Cursor c) {
			super(c);
			this.mediaUrl 		= c.getString(c.getColumnIndex("media"));
			// super.getThumbUrl returns the url_image value, which is kept as the fallback
			// thumbnail.
			thumbnailUrl		= getThumbnailUrl(mediaUrl, super.getThumbUrl());
		}

		@Override
		public ContentValues getContentValues() {
			ContentValues url_values = super.getContentValues();
			url_values.put("media", getMediaUrl());
			return url_values;
		}

		// builds the thumb url from the YouTube video id, otherwise keeps the server thumb
		static String getThumbnailUrl(String mediaUrl, String serverThumb){
			if(mediaUrl == null){
				return null;
			}else{
				Matcher m = YOUTUBE_ID.matcher(mediaUrl);
				if(m.find()){
					return String.format("https://img.youtube.com/vi/%s/0.jpg", m.group(1));
				}
			}
			return serverThumb;
		}
		protected TimelineVideoItemImpl(JSONObject item){
			super(item);
			this.mediaUrl 		= item.optString("media",null);
			thumbnailUrl		= getThumbnailUrl(mediaUrl, super.getThumbUrl());
		}
		
		@Override
		public boolean isValid() {
			// The item is invalid without a thumbnail, meaning no media URL, or a media URL that
			// does not match with no server thumbnail either.
			return super.isValid() && thumbnailUrl != null;
		}

		@Override
		public String getMediaUrl() { return mediaUrl; }

		/**
		 * Callers get the media URL as the page URL, but getContentValues still stores the
		 * parent's page URL field in url_url.
		 */
		@Override
		public String getPageUrl() { return mediaUrl; }
		
		@Override
		public String getThumbUrl() {
			return thumbnailUrl;
		}

		@Override
		public String getSubject() { return String.format("Video - %s", getPageTitle());	}

	}


}
