package com.zalnovio.ubrowser.timeline;

/**
 * TimelineImageItem
 *
 */
public interface TimelineImageItem extends TimelineUrlItem {

	/**getMediaUrl
	 * @return the media url
	 */
	public String getMediaUrl();
}
