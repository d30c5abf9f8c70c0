/*
 * Video timeline item contract, with a media URL and a pattern for YouTube ids.
 */
package com.zalnovio.ubrowser.timeline;

import java.util.regex.Pattern;

/**
 * TimelineVideoItem
 *
 */
public interface TimelineVideoItem extends TimelineThumbnailItem, TimelineUrlItem {
	
	/**
	 * Example: "watch?v=abc&t=5" captures "abc".
	 */
	public static final Pattern YOUTUBE_ID = Pattern.compile("watch\\?v=([^&]*)",Pattern.CASE_INSENSITIVE);

	/**getMediaUrl
	 * @return the media url
	 */
	public String getMediaUrl();
}
