/*
 * Builds OkHttp calls to the backend without running them; the caller executes or enqueues the
 * returned Call. JSON posts and gets go to baseUrl plus a path, file uploads go as multipart form
 * data to uploadUrl, and each request carries the stored login token in a TOKEN header. All calls
 * share one client. The token is read from preferences while each request is built, so a new login
 * applies to the next request.
 */
package com.fentaro.wict.vp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class NetUtil {
    /**
     * One client is kept so its connection pool is reused; reads, writes and connects each fail
     * after 5 seconds.
     */
    private static OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .connectTimeout(5, TimeUnit.SECONDS)
            .build();

    // 测试环境路由
    private static final String DEV_GATEWAY_URL = "http://203.0.113.10:9500";
    // 外网测试路由
    private static final String BETA_GATEWAY_URL = "https://beta-gateway.example:9500";
    // 外网
    private static final String RELEASE_GATEWAY_URL = "https://release-gateway.example:9500";

    private static final String BETA_DATA_GATEWAY_URL = "https://beta-data.example:9861";
    private static final String RELEASE_DATA_GATEWAY_URL = "https://release-data.example:9861";
    public static String ATLAS_URL = "https://report-h5.example/#/myLinkMap?uuid=";
    public static String ATLAS_URL_TODAY = "https://report-h5.example/#/myLinkMapToday?uuid=";

    // The system property vp.gateway points the app at another gateway, such as a local server.
    private static String baseUrl = System.getProperty("vp.gateway", RELEASE_GATEWAY_URL);
    /**
     * Uploads always go to the release data gateway; the vp.gateway property does not change it.
     */
    private static String uploadUrl = RELEASE_DATA_GATEWAY_URL;

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static final String URL_GET_DEVICE_SYNC = "/vp-manager/bff/customer-device/sync";
    public static final String URL_GET_DEVICE_BINDING = "/vp-manager/bff/customer-device/binding";

    public static final String URL_LOAD_AREA = "/vp-manager/bff/area/tree?pid=0&level=3";
    /**
     * Some paths end in / or in a query key such as diseaseId=, ready for a value to be appended.
     */
    public static final String URL_GET_USER_BY_UUID = "/vp-manager/bff/customer/find-by-user-uuid/";

    public static final String URL_GET_HEALTH_REPORT_ITEM_BY_DISEASE_ID = "/vp-manager/bff/disease-health-info/list?diseaseId=";
    public static final String URL_UPDATE_HEALTH_REPORT = "/vp-manager/bff/customer-health-report/create";
    public static final String URL_USER_LOGIN_OUT = "/bench-token/destory";
    public static final String URL_LOGIN_GET_DYNAMIC_CODE = "/bench-token/bff/tenant/user/d-password?mobile=";
    public static final String URL_LOGIN_BY_DYNAMIC_CODE = "/bench-token/bff/tenant/mobile";
    public static final String URL_REGIST_GET_DYNAMIC_CODE = "/vp-manager/bff/customer/send-verification-code";
    public static final String URL_REGIST_BY_DYNAMIC_CODE = "/vp-manager/bff/customer/register";

    public static final String URL_GET_HEALTH_STATE = "/vp-manager/bff/customer/health-state";

    public static final String URL_REAL_NAME_VERIFY = "/vp-manager/bff/customer/real-name-verify";
    public static final String URL_GET_SELF_TOUCH_TOTAL = "/vp-manager/bff/statistics/self-statistics/touch/total";

    public static Call postRequest(String url, RequestBody body) {
        // The path is joined by plain concatenation, so it must begin with /, as each URL_
        // constant here does, or host and path would run together.
        Request request = new Request.Builder()
                .url(baseUrl + url)
                .post(body)
                .addHeader("TOKEN", getToken())
                .addHeader("Content-Type", "application/json")
                .build();
        return client.newCall(request);
    }

    public static Call getRequest(String url) {
        Request request = new Request.Builder()
                .url(baseUrl + url)
                .addHeader("TOKEN", getToken())
                .get()
                .build();
        return client.newCall(request);
    }

    public static Call postFile(String url, File file) {
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("multipart/form-data")))
                .build();

        Request request = new Request.Builder()
                .url(uploadUrl + url)
                .addHeader("TOKEN", getToken())
                .post(requestBody)
                .build();
        return client.newCall(request);
    }


    private static String getToken() {
        // Read on every request, not cached, so the header follows the latest saved token.
        SharedPreferences sp = AppGlobals.getApplication().getSharedPreferences(AppGlobals.SPF_NAME, Context.MODE_PRIVATE);
        return sp.getString(AppGlobals.TOKEN, "");
    }
}
