package com.zalnovio.ubrowser.timeline;

/**
 * TimelineLocationItem
 *
 */
public interface TimelineLocationItem extends TimelineUrlItem {

	/**getCoords
	 * @return - the location coords
	 */
	public String getCoords();
}
