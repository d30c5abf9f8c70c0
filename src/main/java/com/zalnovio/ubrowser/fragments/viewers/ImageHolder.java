/*
 * Holds the views of one image page and the item bound to it. setProperties stamps the adapter's
 * current version, takes the row's item from the adapter's cache and, for thumbnail items, starts
 * loading the thumbnail with the progress bar as indicator; dispose clears the image before the
 * holder is recycled.
 */
package com.zalnovio.ubrowser.fragments.viewers;

import android.database.Cursor;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.toolbox.NetworkImageView;
import com.zalnovio.echo.network.ImageLoaderHelper;
import com.zalnovio.ubrowser.timeline.TimelineItem;
import com.zalnovio.ubrowser.timeline.TimelineThumbnailItem;

class ImageHolder {
	final NetworkImageView imageView;
	final ProgressBar progressBar;
	final View itemView;
	final AttachmentPagerAdapter adapter;
	TimelineItem item; 
	String fileId;
	/**
	 * Version the holder was bound under; the adapter rejects the holder once this differs from
	 * its own.
	 */
	int currentVersion;
	
	ImageHolder(AttachmentPagerAdapter adapter, View itemView) {
		this.adapter = adapter;
		this.itemView = itemView;
		this.imageView = (NetworkImageView)itemView.findViewById(android.R.id.icon);
		this.progressBar = (ProgressBar)itemView.findViewById(android.R.id.progress);
	}
	
	ImageHolder setProperties(Cursor cursor) {
		currentVersion = adapter.version.get();
		if(cursor != null) {
			TimelineItem item = adapter.getTimelineItem(cursor.getPosition());
			this.item = item;
			if(item instanceof TimelineThumbnailItem) {
				return setProperties(((TimelineThumbnailItem)item));
			}
		}
		return this;
	}
	
	ImageHolder setProperties(TimelineThumbnailItem item) {
		imageView.setImageUrl(item.getThumbUrl(), ImageLoaderHelper.getProgressAsyncImageLoader(progressBar));
		this.item = (TimelineItem)item;
		return this;
	}
	
	void dispose() {
		imageView.setImageDrawable(null);
		fileId = null;
	}
}
