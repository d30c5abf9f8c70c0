package com.zalnovio.ubrowser.timeline;

/**
 * TimelineTextItem
 *
 */
public interface TimelineTextItem extends TimelineItem {

	/**getText
	 * @return the text
	 */
	public String getText();
}
