/*
 * Shows a list of Bluetooth device records in a RecyclerView, seeded from the records passed in
 * the starting intent and then kept up to date by broadcasts. When discovery starts the list is
 * emptied, and each record broadcast appends a record unless an equal one is already listed. The
 * activity, its adapter and the receiver share the one datas list, so every change is followed by
 * a full notify to redraw the rows.
 */
package com.fentaro.wict.vp.ui.main.detail;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fentaro.wict.vp.R;
import com.fentaro.wict.vp.dao.Record;

import java.util.ArrayList;
import java.util.List;

public class DeviceDetailActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "DeviceDetailActivity";
    private RecyclerView rvDevDetail;

    List<Record> datas;
    RecyclerView.Adapter adapter;

    private ImageView ivBack;
    private TextView tvTitle;

    BluetoothReceiver receiver = new BluetoothReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);
        // initView must run first, because loadData sets the adapter on rvDevDetail, which is null
        // until initView finds it.
        initView();
        loadData();
    }


    /**
     * Adds record only if no listed element equals it by Record.equals, scanning the whole list
     * each time, so a repeated broadcast of the same device leaves one row.
     */
    private void addData(List<Record> list, Record record) {

        for (Record existing : list) {
            if (existing.equals(record)) {
                return;
            }
        }

        list.add(record);
    }

    private void loadData() {
        // A fresh list is filled by copying, so later clears and adds never touch the list held in
        // the intent extras.
        datas = new ArrayList<>();
        Intent intent = getIntent();
        if (intent != null) {
            ArrayList<Record> records = intent.getParcelableArrayListExtra("datas");
            if (records != null) {
                datas.addAll(records);
            }
        }
        adapter = new DetailAdapter(datas);
        rvDevDetail.setAdapter(adapter);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction("com.fentaro.wict.vp.sendrecord");
        // Registered as not exported, so only broadcasts from inside the app reach the receiver.
        // It stays registered until onDestroy.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initView() {
        rvDevDetail = findViewById(R.id.rv_device_detail);
        ivBack = findViewById(R.id.iv_action_back);
        tvTitle = findViewById(R.id.tv_title_activity);

        rvDevDetail.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
        rvDevDetail.addItemDecoration(itemDecoration);

        tvTitle.setText("蓝牙列表");

        ivBack.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_action_back:
                onBackPressed();
                break;
        }
    }


    @Override
    protected void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, and the catch keeps that
        // from stopping super.onDestroy.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    datas.clear();
                    adapter.notifyDataSetChanged();
                    break;
                case "com.fentaro.wict.vp.sendrecord":
                    Record record = intent.getParcelableExtra("record");
                    addData(datas, record);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }
}
