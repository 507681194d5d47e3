/*
 * Holds app-wide constants, such as preference names and keys, server response codes, a broadcast
 * action and Handler message codes, together with a way to reach the Application object from
 * anywhere. getApplication finds it once by reflection and caches it in a static field.
 */
package com.fentaro.wict.vp.utils;

import android.app.Application;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AppGlobals {
    private static Application application;
    public static final String BT_NAME = "btName";
    public static final String PHONE = "phone";
    public static final String USER_UUID = "userUUID";
    public static final String DISEASE_NAME = "diseaseName";
    public static final String DISEASE_ID = "diseaseId";
    public static Application getApplication(){
        if (application == null) {
            try {
                // ActivityThread.currentApplication is a hidden static method, so it is invoked
                // with a null target. On any reflection failure the stack trace is printed and
                // null is returned, and the next call tries again because the field is still null.
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                Method thread = activityThread.getMethod("currentApplication");
                application = (Application) thread.invoke(null, (Object[]) null);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return application;
    }

    /**
     * NetUtil reads the token from this preference file under the TOKEN key.
     */
    public static final String SPF_NAME = "data";
    public static final String TOKEN = "TOKEN";
    /**
     * DeviceUUIDUtil uses this string as both the preference file name and the key inside it.
     */
    public static final String DEVICE_UUID = "deviceId";
    public static final String RESPONSE_SUCCESS_STRING = "success"; // 网络请求成功状态
    public static final String RESPONSE_SUCCESS_CODE = "000000"; // 网络请求成功状态
    public static final String RESPONSE_NOT_FOUND_USER = "not_found_user"; // 未找到该用户
    public static final String RESPONSE_INCORRECTED_PASSWORD = "incorrected_password";

    public static final String ACTION_SEND_RECORD = "com.fentaro.wict.vp.sendrecord";

    public static final String UU="fff0fff7-0000-1000-8000-00805f9b34fb";

    public static final int MSG_WHAT_OK = 0; // 成功，或者一个数据获取成功
    public static final int MSG_WHAT_CONNECT_FAILURE = -1; // 连接失败
    public static final int MSG_WHAT_REQUEST_FAILURE = 2; // 请求失败
    public static final int MSG_WHAT_GET_DYNAMIC_OK = 10; // 动态码获取成功
    public static final int MSG_WHAT_LOGIN_OK = 11; // 登录成功
    public static final int MSG_WHAT_GET_DYNAMIC_FAIL = 12; // 动态码获取失败
    public static final int MSG_WHAT_LOGIN_INCORRECTED_PASSWORD = 13; // 密码错误，请重新输入
    public static final int MSG_WHAT_LOGIN_USER_NOT_REG = 14; // 未找到该用户，请先注册
    public static final int MSG_WHAT_LOGIN_USER_REGISTED = 21; // 该手机号已注册，请直接登录

}
