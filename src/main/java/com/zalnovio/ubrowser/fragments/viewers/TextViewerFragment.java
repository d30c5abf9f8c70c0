/*
 * Shows a text item in a TextView; the item can be set before or after the view exists, and
 * whichever comes last fills in the text.
 */
package com.zalnovio.ubrowser.fragments.viewers;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.timeline.TimelineItem;
import com.zalnovio.ubrowser.timeline.TimelineTextItem;

public class TextViewerFragment extends ViewerFragment {
	private TimelineTextItem item;
	private TextView editText;


	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.item_text, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		editText = (TextView)view.findViewById(android.R.id.text1);
		// Replays an item set before the view was created; a null item leaves the text unchanged.
		setItem(item);
	}

	/**
	 * Returns this so creation and setItem can be chained.
	 */
	public TextViewerFragment setItem(TimelineTextItem item) {
		this.item = item;
		if(editText != null && item!= null) {
			editText.setText(item.getText());
		}
		return this;
	}

	@Override
	protected TimelineItem getItem() {
		return item;
	}
}
