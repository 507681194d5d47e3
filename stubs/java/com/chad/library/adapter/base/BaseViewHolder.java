/*
 * Stand-in for BaseViewHolder of the 2.x BaseRecyclerViewAdapterHelper library, which the registry
 * doesn't serve: the setters that the app's area adapters call, on views looked up by id.
 */
package com.chad.library.adapter.base;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View view) {
        super(view);
    }

    public BaseViewHolder setText(int viewId, CharSequence value) {
        TextView view = itemView.findViewById(viewId);
        view.setText(value);
        return this;
    }

    public BaseViewHolder setTextColor(int viewId, int textColor) {
        TextView view = itemView.findViewById(viewId);
        view.setTextColor(textColor);
        return this;
    }
}
