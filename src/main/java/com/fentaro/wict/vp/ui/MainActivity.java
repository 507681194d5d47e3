/*
 * onCreate opens the database, registers the ACTION_FOUND receiver and checks the home tab, which
 * reaches showFragment through onCheckedChanged just as a tap would. Each found device becomes a
 * Record on the main thread. The single executor then saves it and broadcasts it with its new row
 * id, so saves and broadcasts happen in arrival order. onDestroy stops new records first, then
 * queues the database close behind any saves still waiting on the same executor.
 */
package com.fentaro.wict.vp.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fentaro.wict.vp.R;
import com.fentaro.wict.vp.dao.AppDatabase;
import com.fentaro.wict.vp.dao.Record;
import com.fentaro.wict.vp.ui.main.MainFragment;
import com.fentaro.wict.vp.ui.mine.MineFragment;
import com.fentaro.wict.vp.ui.news.NewsFragment;
import com.fentaro.wict.vp.utils.AppGlobals;
import com.fentaro.wict.vp.utils.PhoneUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hosts the home, news and mine tabs, switched by radio_group; a tab that was shown once is only
 * hidden and shown again after that. While it runs, every device that Bluetooth discovery finds is
 * saved as a Record and sent to this app's receivers as ACTION_SEND_RECORD.
 */
public class MainActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * The fragments are created once, with the activity. Their order matches the three cases in
     * onCheckedChanged.
     */
    private final Fragment[] fragments = {new MainFragment(), new NewsFragment(), new MineFragment()};
    private Fragment currentFragment;
    private AppDatabase database;
    // Room refuses the main thread, so records are saved here, one at a time.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final DeviceFoundReceiver receiver = new DeviceFoundReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        database = AppDatabase.create(this);
        // The receiver stays registered from onCreate to onDestroy, so devices are recorded while
        // other screens cover this one.
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        RadioGroup radioGroup = findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(this);
        radioGroup.check(R.id.rb_main);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An id that matches no case leaves the current tab as it is.
        switch (checkedId) {
            case R.id.rb_main:
                showFragment(fragments[0]);
                break;
            case R.id.rb_news:
                showFragment(fragments[1]);
                break;
            case R.id.rb_mine:
                showFragment(fragments[2]);
                break;
        }
    }

    private void showFragment(Fragment fragment) {
        // RadioGroup.check reports the same tab twice.
        if (fragment == currentFragment) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Hiding keeps the fragment's views and state, so the tab comes back as it was left.
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        // isAdded separates a fragment's first showing, which needs add, from later ones, which
        // need only show.
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.fl_content, fragment);
        }
        transaction.commit();
        // commit runs later, so currentFragment is set now. That lets the duplicate check above
        // see the tab that was asked for even before the transaction has run.
        currentFragment = fragment;
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered first, so no new save can be queued after the close below.
        unregisterReceiver(receiver);
        // The close is queued on the same single thread, so it runs after every save already
        // waiting. shutdown then lets those queued tasks finish but accepts no new ones.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                database.close();
            }
        });
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * This phone's Bluetooth name: the one the server gave it, else the adapter's own.
     */
    private String getBtName() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String btName = PhoneUtils.getBtNameFromData();
        // The stored name wins when it is not empty. If it is empty and an adapter exists, the
        // adapter's own name is used. If it is empty and there is no adapter, the empty stored
        // name is returned.
        return TextUtils.isEmpty(btName) && adapter != null ? adapter.getName() : btName;
    }

    private class DeviceFoundReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            final Record record = new Record();
            record.device_name = device.getName();
            record.device_mac = device.getAddress();
            // Short.MIN_VALUE stands in when the broadcast carries no RSSI extra.
            record.rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
            record.type = device.getType();
            record.date = System.currentTimeMillis();
            // The name is read when the device is found, so a later change of name does not alter
            // this record.
            record.btName = getBtName();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // _id is filled before the broadcast, so receivers get the record with its row
                    // id. After this task is queued, only the executor touches the record.
                    record._id = database.recordDao().save(record);
                    Intent send = new Intent(AppGlobals.ACTION_SEND_RECORD);
                    // setPackage limits delivery to receivers in this app.
                    send.setPackage(getPackageName());
                    send.putExtra("record", record);
                    sendBroadcast(send);
                }
            });
        }
    }
}
