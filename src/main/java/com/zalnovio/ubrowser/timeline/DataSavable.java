package com.zalnovio.ubrowser.timeline;

import android.content.ContentValues;

/**
 * Something that can be saved to data base
 */
public interface DataSavable {
	// Gets as much information as the implementation sees fit for storage
	ContentValues getContentValues();
}
