/*
 * A timeline item with a thumbnail that also carries a contact's name, email and phone.
 */
package com.zalnovio.ubrowser.timeline;

public interface TimelineContactItem extends TimelineItem, TimelineThumbnailItem {
	String getName();
	String getEmail();
	String getPhone();
}
