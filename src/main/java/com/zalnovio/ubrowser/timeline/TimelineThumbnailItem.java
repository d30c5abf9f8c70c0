package com.zalnovio.ubrowser.timeline;

/**
 * TimelineThumbnailItem
 *
 */
public interface TimelineThumbnailItem {

	/**getThumbUrl
	 * @return the thumb URL
	 */
	public String getThumbUrl();
}
