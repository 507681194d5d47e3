package com.fentaro.wict.vp.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PhoneUtils {

    /**
     * 11-digit mainland mobile number: 1, then 3 to 9, then nine digits.
     */
    public static boolean isPhoneNumber(String phone) {
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }

    /**
     * Today plus days (negative for the past), formatted with pattern.
     */
    public static String getCalendarByCount(String pattern, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(calendar.getTime());
    }

    public static String DateToString(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * The device id that DeviceUUIDUtil stores, or "" before it was created.
     */
    public static String getDeviceUuidFromData() {
        return AppGlobals.getApplication().getSharedPreferences(AppGlobals.DEVICE_UUID, Context.MODE_PRIVATE)
                .getString(AppGlobals.DEVICE_UUID, "");
    }

    /**
     * The Bluetooth name the server gave this device, or "" before the first device sync.
     */
    public static String getBtNameFromData() {
        return AppGlobals.getApplication().getSharedPreferences(AppGlobals.SPF_NAME, Context.MODE_PRIVATE)
                .getString(AppGlobals.BT_NAME, "");
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Starts the launcher activity again in a new task, in place of everything that was open.
     */
    public static void restartApplication(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }
}
