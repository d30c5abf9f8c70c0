/*
 * Adapts a list of context actions for a grid and can cap how many of them it reports, so a caller
 * can show a short list and expand it later. The full size stays available through getTotalCount.
 * Each row is filled through a ContextActionHolder.
 */
package com.zalnovio.ubrowser.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.timeline.ContextAction;

import java.util.List;

class ContextActionAdapter extends ArrayAdapter<ContextAction> {
    final LayoutInflater layoutInflater;
    private Integer maxItems;

    void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
        // When the capped count is zero, observers are told the data is invalid. Otherwise they
        // rebind using the new cap.
        if (getCount() == 0) {
            notifyDataSetInvalidated();
        } else {
            notifyDataSetChanged();
        }
    }

    public ContextActionAdapter(Context context, List<ContextAction> actions) {
        super(context, R.layout.item_context_action, actions);
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null cap reports every action. For example, a cap of 6 with 10 actions reports 6, and
        // a cap of 6 with 4 actions reports 4.
        return maxItems != null ? Math.min(maxItems, super.getCount()) : super.getCount();
    }

    public int getTotalCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only if it carries a holder in its tag; otherwise a fresh row
        // is inflated.
        ContextActionHolder holder = convertView != null ? (ContextActionHolder) convertView.getTag() : null;
        if (holder == null) {
            holder = new ContextActionHolder(layoutInflater.inflate(R.layout.item_context_action, parent, false));
        }
        return holder.setItem(getItem(position)).view;
    }
}
