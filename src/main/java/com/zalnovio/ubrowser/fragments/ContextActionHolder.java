/*
 * Keeps a row's icon and title views, looked up once, and fills them from a context action.
 * setItem returns the holder so the caller can chain to its view.
 */
package com.zalnovio.ubrowser.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.ubrowser.timeline.ContextAction;

class ContextActionHolder {
    final View view;
    final ImageView imageView;
    final TextView textView;

    ContextActionHolder(View view) {
        this.view = view;
        // The row layout must use the platform icon and text1 ids, or these lookups return null
        // and setItem fails.
        imageView = (ImageView) view.findViewById(android.R.id.icon);
        textView = (TextView) view.findViewById(android.R.id.text1);
    }

    ContextActionHolder setItem(ContextAction action) {
        imageView.setImageDrawable(action.getDrawable());
        textView.setText(action.getTitle());
        return this;
    }
}
