/*
 * Keeps a random per-install device id in SharedPreferences. isNeedCreateDeviceUUID reports
 * whether the stored value is missing or lacks the 0a prefix, and generateDeviceUUID writes a new
 * one with that prefix.
 */
package com.fentaro.wict.vp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

public class DeviceUUIDUtil {
    private static final String TAG = "DeviceUUIDUtil";

    /**
     * 检查是否需要创建新的设备UUID
     *
     * @param context 上下文
     * @return 如果需要创建新的返回 true, 否则返回 false
     */
    public static boolean isNeedCreateDeviceUUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(AppGlobals.DEVICE_UUID, Context.MODE_PRIVATE);
        String deviceUUID = sp.getString(AppGlobals.DEVICE_UUID, "");
        return TextUtils.isEmpty(deviceUUID) || !deviceUUID.startsWith("0a"); // 空或者非0a开头的都需要重新创建
    }

    /**
     * 生成设备UUID
     *
     * @param context 上下文
     */
    public static void generateDeviceUUID(Context context) {
        // 生成新UUID并保存起来
        String uuid = UUID.randomUUID().toString();
        // 保存到配置文件
        String string = "0a" + uuid.substring(2, uuid.length());
        // The first two characters of the random UUID are replaced, keeping its 36-character
        // length, so 7c9e6679-... becomes 0a9e6679-.... apply writes to disk in the background,
        // but a read right after sees the new value.
        context.getSharedPreferences(AppGlobals.DEVICE_UUID, Context.MODE_PRIVATE)
                .edit()
                .putString(AppGlobals.DEVICE_UUID, string).apply();
        Log.i(TAG, "generateDeviceUUID: 创建设备UUID：" + string);
    }
}
