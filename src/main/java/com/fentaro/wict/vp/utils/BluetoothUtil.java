package com.fentaro.wict.vp.utils;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.util.Log;

import java.time.Duration;

public class BluetoothUtil {
    private static final String TAG = "BluetoothUtil";

    /**
     * Makes the default adapter discoverable with no time limit. The platform hides these calls,
     * so they go through reflection; where the system refuses them, the adapter stays as it is.
     */
    public static void setDiscoverableDuration() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                BluetoothAdapter.class.getMethod("setDiscoverableTimeout", Duration.class).invoke(adapter, Duration.ZERO);
            } else {
                BluetoothAdapter.class.getMethod("setDiscoverableTimeout", int.class).invoke(adapter, 0);
            }
            BluetoothAdapter.class.getMethod("setScanMode", int.class).invoke(adapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        } catch (Exception e) {
            Log.e(TAG, "setDiscoverableDuration: " + e);
        }
    }
}
