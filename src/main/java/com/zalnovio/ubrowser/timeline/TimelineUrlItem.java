package com.zalnovio.ubrowser.timeline;

/**
 * TimelineUrlItem
 *
 */
public interface TimelineUrlItem extends TimelineItem,TimelineThumbnailItem {

	/**getPageTitle
	 * @return the page title
	 */
	public String getPageTitle();
	
	/**getPageUrl
	 * @return the page URL
	 */
	public String getPageUrl();
}
