package com.zalnovio.ubrowser.timeline;

// Contains the next url when the time line will be requested the next time
public interface TimelineChunkItem extends DataSavable, TimelineItem {
	/**
	 * Items of this type are what syncTimeline takes as lowestItem.
	 */
	String nextUrl();
}
