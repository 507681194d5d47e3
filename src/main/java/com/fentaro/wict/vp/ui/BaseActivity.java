/*
 * Base screen for activities that need Bluetooth. checkPermissions asks only for what is not
 * granted yet, so a subclass can call it on every start, and when all permissions are granted the
 * system is not asked anything.
 */
package com.fentaro.wict.vp.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {

    /**
     * Asks for the runtime permissions that Bluetooth discovery and naming need and that are not
     * granted yet. The answer comes back to onRequestPermissionsResult under request code 1.
     */
    protected void checkPermissions() {
        String[] permissions;
        // From Android 12 the Bluetooth scan, connect and advertise permissions are granted
        // separately. Earlier versions make discovery results depend on a location permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When every permission is already granted, no request is made and
        // onRequestPermissionsResult is not called.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1);
        }
    }
}
