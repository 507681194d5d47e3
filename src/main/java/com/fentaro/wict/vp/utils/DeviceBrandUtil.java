package com.fentaro.wict.vp.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class DeviceBrandUtil {

    /**
     * The phone's brand, which the help page uses to show that brand's background-run settings.
     */
    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * Opens this app's screen in the system settings.
     */
    public static void showAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
