/*
 * Supplies a RecyclerView with one row per Record, each inflated from the device-detail item
 * layout and showing the record's MAC, name and signal strength. The holder finds its views once,
 * and binding only fills in text.
 */
package com.fentaro.wict.vp.ui.main.detail;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fentaro.wict.vp.R;
import com.fentaro.wict.vp.dao.Record;

import java.util.List;

public class DetailAdapter extends RecyclerView.Adapter<DetailAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so rows follow changes the owner makes to this list once it
     * calls a notify method.
     */
    List<Record> datas;

    public DetailAdapter(List<Record> datas) {
        this.datas = datas;
    }

    @NonNull
    @Override
    public DetailAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_device_detail, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DetailAdapter.ViewHolder holder, int position) {
        Record record = datas.get(position);
        holder.tvMac.setText(record.device_mac);
        holder.tvName.setText(record.device_name);
        // %s renders rssi through its string form, so a null value shows as the text null after
        // the label.
        holder.tvRiis.setText(String.format("信号:%s", record.rssi));
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivHead;
        TextView tvName;
        TextView tvMac;
        TextView tvRiis;

        public ViewHolder(@NonNull View view) {
            super(view);
            ivHead = view.findViewById(R.id.iv_head);
            tvName = view.findViewById(R.id.tv_device_name);
            tvMac = view.findViewById(R.id.tv_device_mac);
            tvRiis = view.findViewById(R.id.tv_device_riis);
        }
    }
}
