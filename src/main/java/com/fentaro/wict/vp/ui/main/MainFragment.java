/*
 * Runs the home screen: it keeps a Bluetooth switch in step with the adapter, counts the records
 * that arrive by broadcast, and shows national figures, personal contact figures and a health
 * state fetched from the server. Each network callback runs off the main thread and hands its
 * result to handler as a Message; handler updates the views only while the fragment is added, and
 * the disease lists are replaced through handler.post. BluetoothReceiver is registered in initView
 * and unregistered in onDestroy; it clears datas when discovery starts and adds each new Record,
 * so the count shown covers the current discovery only. The chosen disease id and name, the user
 * UUID and the Bluetooth name are kept in the "data" preferences, and the requests read them from
 * there. onCreateView builds the views and registers the receiver; each onStart then refreshes the
 * figures and may ask for background-run permission.
 */
package com.fentaro.wict.vp.ui.main;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.fentaro.wict.vp.R;
import com.fentaro.wict.vp.bean.ApiResponse;
import com.fentaro.wict.vp.bean.CountryData;
import com.fentaro.wict.vp.bean.CustomerHealthStateRsp;
import com.fentaro.wict.vp.bean.DeviceInfo;
import com.fentaro.wict.vp.bean.PageDataDiseaseRsp;
import com.fentaro.wict.vp.bean.TouchData;
import com.fentaro.wict.vp.dao.Record;
import com.fentaro.wict.vp.ui.main.detail.DeviceDetailActivity;
import com.fentaro.wict.vp.ui.userinfo.HealthCommentActivity;
import com.fentaro.wict.vp.ui.userinfo.HealthReportActivity;
import com.fentaro.wict.vp.ui.webview.WebActivity;
import com.fentaro.wict.vp.utils.AppGlobals;
import com.fentaro.wict.vp.utils.BluetoothUtil;
import com.fentaro.wict.vp.utils.CommonDialog;
import com.fentaro.wict.vp.utils.NetUtil;
import com.fentaro.wict.vp.utils.PhoneUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One instance serves as the click listener for the views wired in setListener and as the switch's
 * checked-change listener, so onClick tells the views apart by id.
 */
public class MainFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public static final String TAG = "MainFragment";

    private ImageView ivRadar;
    private TextView tvCountDev;
    private Switch swBlueCtr;
    private TextView spinner;
    private LinearLayout llTouch;
    private TextView tvNearby;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created with the fragment. initView registers this one instance twice, once for the system
     * Bluetooth actions and once for the record broadcast, and onDestroy unregisters it once.
     */
    private BluetoothReceiver receiver = new BluetoothReceiver();
    private LinearLayout llHealthReport;
    private TextView tvHealthStateNoticy;
    private ImageView ivHealthState;
    private CardView cardviewActionHealthReport;
    private TextView tvActionUpdateHealthReport;
    private TextView tvCountQgqz;
    private TextView tvCountQgys;
    private TextView tvCountQgzy;
    private TextView tvCountQgsw;
    private TextView tvCountWdTotal;
    private TextView tvCountWdzjgz;
    private TextView tvCountWdzjys;
    private TextView tvCountWdjjgz;
    private TextView tvCountWdjjys;
    private TextView tvTouchCycler;
    private TextView tvlastUpdateTime;
    private CommonDialog reportHealthDialog;
    private CommonDialog backgroundPermissionsDialog;
    private SharedPreferences spf;
    /**
     * Records received during the current discovery. addData keeps out any record that equals one
     * already held, and a new discovery clears the list, so its size is the device count shown in
     * tvCountDev.
     */
    private List<Record> datas;
    private List<PageDataDiseaseRsp.DiseaseRsp> diseaseDatas;
    /**
     * Names shown in the disease popup, each at the same index as its entry in diseaseDatas.
     */
    private List<String> diseaseNames;
    /**
     * Built on the first selectDisease call that finds at least two diseases, then reused with a
     * fresh adapter each time.
     */
    private ListPopupWindow diseaseListPopupWindow;


    /**
     * Cache of the user UUID. getUUID fills it from preferences; getUserUUID reads preferences
     * without filling it.
     */
    private String userUUID = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView must run first: setListener needs the views it finds, and getDeviceInfo reads
        // spf, which it opens.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        initView(view);
        setListener();
        getDeviceInfo();
        loadDisease();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs every time the fragment becomes visible again, so these three requests
        // refresh the figures on each return to this screen.
        getCountryData();
        getMyData();
        getReportState();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            // The flag comes from the intent that launched the activity. It is removed only on the
            // positive button, so closing the dialog any other way shows it again on the next
            // onStart.
            boolean isNew = intent.getBooleanExtra("isNew", false);
            if (isNew) {
                // The dialog is created once and reused; its positive text and single-button mode
                // are set only at creation, while message, title and listener are set on every
                // show.
                if (backgroundPermissionsDialog == null) {
                    backgroundPermissionsDialog = new CommonDialog(getContext());
                    backgroundPermissionsDialog.setPositive("去设置").setSingle(true);
                }
                backgroundPermissionsDialog.setMessage("为了更好的使用设备，需要设置后台运行权限!")
                        .setTitle("温馨提示")
                        .setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
                            @Override
                            public void onPositiveClick() {
                                Intent settingIntent = new Intent(MainFragment.this.getContext(), HealthCommentActivity.class);
                                settingIntent.putExtra("type", 4);
                                startActivity(settingIntent);
                                // Removes the flag from the activity's own intent, so later
                                // onStart calls no longer see it and the dialog stops appearing.
                                intent.removeExtra("isNew");
                                backgroundPermissionsDialog.dismiss();
                            }

                            @Override
                            public void onNegtiveClick() {
                                backgroundPermissionsDialog.dismiss();
                            }
                        })
                        .show();
            }
        }
        // Discovery is requested on every start, after the permission dialog has been set up.
        startDiscoveryAndDiscoverable();
    }

    private void initView(View view) {
        // The "data" file holds userUUID, btName, diseaseId, diseaseName and isBinding for the
        // whole fragment; it must be open before any request builds its query.
        spf = getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Two registrations on the same receiver: one for system Bluetooth state and discovery
        // actions, the other for the app's record broadcast, registered as not exported so only
        // broadcasts from this app reach it.
        Objects.requireNonNull(getContext()).registerReceiver(receiver, intentFilter);
        ContextCompat.registerReceiver(getContext(), receiver, new IntentFilter("com.fentaro.wict.vp.sendrecord"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Null on a device without Bluetooth; startDiscoveryAndDiscoverable, onCheckedChanged and
        // getDeviceInfo return early in that case.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        datas = new ArrayList<>();
        diseaseNames = new ArrayList<>();
        diseaseDatas = new ArrayList<>();
        ivRadar = view.findViewById(R.id.iv_radar);
        tvCountDev = view.findViewById(R.id.tv_count_device);
        swBlueCtr = view.findViewById(R.id.sw_ble_ctr);
        spinner = view.findViewById(R.id.spinner);
        llTouch = view.findViewById(R.id.ll_touch);
        tvNearby = view.findViewById(R.id.tv_nearby);
        llHealthReport = view.findViewById(R.id.ll_action_health_report);
        tvHealthStateNoticy = view.findViewById(R.id.tv_health_report_noticy);
        ivHealthState = view.findViewById(R.id.iv_health_state);
        cardviewActionHealthReport = view.findViewById(R.id.cardview_action_health_report);
        tvActionUpdateHealthReport = view.findViewById(R.id.tv_action_update_health_report);
        tvCountQgqz = view.findViewById(R.id.tv_count_qg_qz);
        tvCountQgys = view.findViewById(R.id.tv_count_qg_ys);
        tvCountQgzy = view.findViewById(R.id.tv_count_qg_zy);
        tvCountQgsw = view.findViewById(R.id.tv_count_qg_sw);
        tvCountWdTotal = view.findViewById(R.id.tv_count_wd_total);
        tvCountWdzjgz = view.findViewById(R.id.tv_count_wd_zi_gr);
        tvCountWdzjys = view.findViewById(R.id.tv_count_wd_zj_ys);
        tvCountWdjjgz = view.findViewById(R.id.tv_count_wd_ji_gr);
        tvCountWdjjys = view.findViewById(R.id.tv_count_wd_jj_ys);
        tvlastUpdateTime = view.findViewById(R.id.tv_last_update_time);
        tvTouchCycler = view.findViewById(R.id.tv_touch_cycler);
        tvTouchCycler.setText(String.format(getResources().getString(R.string.touch_cycle), PhoneUtils.getCalendarByCount("yyyy/MM/dd", -13)));
        // The stored name is shown until the user picks a disease; getDiseaseId pairs with it by
        // defaulting to id 1.
        spinner.setText(spf.getString("diseaseName", "新冠肺炎"));
        Glide.with(this).asGif().load(R.drawable.radar).into(ivRadar);
        // datas is still empty here, so the label starts at a count of 0.
        updateCount();
        // The switch's starting state is set before setListener attaches the checked-change
        // listener, so these setChecked calls do not reach onCheckedChanged.
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                swBlueCtr.setChecked(true);
                bluetoothAdapter.startDiscovery();
                BluetoothUtil.setDiscoverableDuration();
            } else {
                swBlueCtr.setChecked(false);
            }
        } else {
            Toast.makeText(getContext(), "当前蓝牙不可用", Toast.LENGTH_SHORT).show();
        }
    }

    private void setListener() {
        tvCountDev.setOnClickListener(this);
        swBlueCtr.setOnCheckedChangeListener(this);
        llTouch.setOnClickListener(this);
        tvNearby.setOnClickListener(this);
        tvActionUpdateHealthReport.setOnClickListener(this);
        spinner.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_touch:
                // Both atlas entries open WebActivity on a URL with the user UUID appended, by way
                // of gotoAtlas.
                gotoAtlas(NetUtil.ATLAS_URL);
                break;
            case R.id.tv_nearby:
                gotoAtlas(NetUtil.ATLAS_URL_TODAY);
                break;
            case R.id.tv_action_update_health_report:
                gotoHealthReport();
                break;
            case R.id.spinner:
                selectDisease();
                break;
            case R.id.tv_count_device:
                gotoDeviceDetail();
                break;
            default:
                break;
        }
    }

    /**
     * When the adapter is off, the user is asked through the system dialog to make the device
     * discoverable, which also turns the adapter on. Duration 0 means no time limit on the
     * platform, and the answer comes back to onActivityResult under request code 2. startDiscovery
     * is then called in either case; on an adapter that is still off it does not start, and
     * discovery begins later from switchBleState on STATE_ON or from checkBluetoothState.
     */
    private void startDiscoveryAndDiscoverable() {
        if (bluetoothAdapter == null) {
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent scanIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            scanIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
            startActivityForResult(scanIntent, 2);
        }
        bluetoothAdapter.startDiscovery();
    }

    /**
     * Sends os and the id from getDeviceId to the binding endpoint. Only code "000000" sets
     * isBinding to true; a failure or any other code is logged or ignored, and the stored flag
     * stays as it was.
     */
    void bindingDeviceInfo() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("os", "android");
        jsonObject.addProperty("deviceId", getDeviceId());
        NetUtil.postRequest("/vp-manager/bff/customer-device/binding", RequestBody.create(jsonObject.toString(), NetUtil.JSON)).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                ResponseBody body = response.body();
                assert body != null;
                String result = body.string();
                Log.i(TAG, "onResponse: binding device result->" + result);
                ApiResponse rsp = ApiResponse.parse(result, ApiResponse.class);
                if (rsp != null && rsp.code.equals("000000")) {
                    spf.edit().putBoolean("isBinding", true).apply();
                }
            }
        });
    }

    /**
     * The id lives in its own "deviceId" preferences file. It is generated once, with the first
     * two characters of a random UUID replaced by "0a", so "3f1c9a2e-..." becomes "0a1c9a2e-...",
     * then saved; later calls return the saved value.
     */
    private String getDeviceId() {
        SharedPreferences preferences = getContext().getSharedPreferences("deviceId", Context.MODE_PRIVATE);
        String uuid = preferences.getString("deviceId", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            uuid = "0a" + uuid.substring(2, uuid.length());
            getContext().getSharedPreferences("deviceId", Context.MODE_PRIVATE).edit().putString("deviceId", uuid).apply();
        }
        return uuid;
    }

    /**
     * Syncs this device with the server: it sends the id from PhoneUtils, the stored userUUID and
     * the Bluetooth name, and applies any Bluetooth name the server returns to the adapter.
     * Success here is judged by the success flag, while the other requests use code "000000".
     */
    private void getDeviceInfo() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("deviceId", PhoneUtils.getDeviceUuidFromData());
        jsonObject.addProperty("userUUID", spf.getString("userUUID", ""));
        jsonObject.addProperty("os", "android");
        // The name from PhoneUtils is used when it is not empty; otherwise the adapter's current
        // name is sent.
        jsonObject.addProperty("btName", TextUtils.isEmpty(PhoneUtils.getBtNameFromData()) ? BluetoothAdapter.getDefaultAdapter().getName() : PhoneUtils.getBtNameFromData());
        String content = jsonObject.toString();
        Log.i(TAG, "getDeviceInfo: " + content);
        NetUtil.postRequest("/vp-manager/bff/customer-device/sync", RequestBody.create(content, NetUtil.JSON)).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                ResponseBody body = response.body();
                assert body != null;
                String result = body.string();
                Log.i(TAG, "onResponse: result->" + result);
                ApiResponse rsp = ApiResponse.parse(result, new TypeToken<ApiResponse<DeviceInfo>>(){}.getType());
                if (rsp != null && Boolean.TRUE.equals(rsp.success) && rsp.data != null) {
                    DeviceInfo data = (DeviceInfo) rsp.data;
                    String btName;
                    // The server's name is saved only when it differs from the adapter's current
                    // name, but setName runs in both cases. For example, an adapter named "Pixel"
                    // and a server name "VP-1" store "VP-1" under btName and rename the adapter.
                    if (data.btName != null) {
                        btName = data.btName;
                        if (!TextUtils.equals(bluetoothAdapter.getName(), btName)) {
                            spf.edit().putString("btName", btName).apply();
                        }
                        bluetoothAdapter.setName(btName);
                    }
                }
            }
        });
    }

    private void gotoHealthReport() {
        startActivity(new Intent(getContext(), HealthReportActivity.class));
    }

    private void gotoAtlas(String url) {
        Intent intent = new Intent(getContext(), WebActivity.class);
        // The whole address travels as the intent action: the URL with the user UUID appended, or
        // the bare URL when no UUID is stored.
        intent.setAction(url + getUserUUID());
        startActivity(intent);
    }

    /**
     * Unlike getUUID, this falls back to preferences without storing the value in userUUID.
     */
    private String getUserUUID() {
        if (TextUtils.isEmpty(userUUID)) {
            return spf.getString("userUUID", "");
        }
        return userUUID;
    }

    private void gotoDeviceDetail() {
        // With no records yet there is nothing to show, so a toast appears instead of the detail
        // screen.
        if (datas.size() > 0) {
            Intent intent = new Intent(getContext(), DeviceDetailActivity.class);
            // The cast works because initView creates datas as an ArrayList; the detail screen
            // receives the records held at the moment of the tap.
            intent.putParcelableArrayListExtra("datas", (ArrayList<? extends Parcelable>) datas);
            startActivity(intent);
        } else {
            Toast.makeText(getContext(), "暂未发现设备！！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (bluetoothAdapter == null) {
            return;
        }
        if (isChecked) {
            if (bluetoothAdapter.isEnabled()) {
                return;
            }
            Intent scanIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            scanIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
            startActivityForResult(scanIntent, 2);
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                return;
            }
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            bluetoothAdapter.disable();
        }
        checkBluetoothState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is used by both discoverability requests, from
        // startDiscoveryAndDiscoverable and from the switch.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // Discovery is started here only when the switch is still off; the resync below
                // covers the other results.
                if (!swBlueCtr.isChecked()) {
                    bluetoothAdapter.startDiscovery();
                    swBlueCtr.setChecked(true);
                }
            }
            checkBluetoothState();
        }
    }


    /**
     * Sets the switch from the adapter and starts discovery whenever the adapter is on; it runs
     * after a switch change and after the discoverability result.
     */
    private void checkBluetoothState() {
        if (bluetoothAdapter.isEnabled()) {
            swBlueCtr.setChecked(true);
            bluetoothAdapter.startDiscovery();
        } else {
            swBlueCtr.setChecked(false);
        }
    }


    /**
     * 根据蓝牙状态同步开关
     */
    private void switchBleState(int state) {
        // The turning-on and turning-off states leave the switch as it is. A state missing from
        // the extra reads as 0 and is ignored too.
        switch (state) {
            case BluetoothAdapter.STATE_ON:
                swBlueCtr.setChecked(true);
                // An adapter that has just come on, as after the user's consent, starts discovery.
                bluetoothAdapter.startDiscovery();
                break;
            case BluetoothAdapter.STATE_OFF:
                swBlueCtr.setChecked(false);
                break;
        }
    }

    private void updateCount() {
        updateCount(datas.size());
    }

    /**
     * Fills the device-count label from the count given; the overload above passes the size of
     * datas.
     */
    private void updateCount(int count) {
        Log.i(TAG, "updateCount: count-->" + count);
        tvCountDev.setText(String.format(getResources().getString(R.string.text_count_device), count));
    }

    @Override
    public void onDestroy() {
        // The receiver was registered with this fragment's context in initView, and unregistering
        // it here drops both of its registrations.
        Objects.requireNonNull(getContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Fetches the national totals. Success is posted as message 10, which handler passes to
     * showCountryData; a failed call or an unparsable reply sends the connect-failure message.
     */
    private void getCountryData() {
        NetUtil.getRequest("/vp-manager/bff/statistics/china-statistics/total").enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.i(TAG, "onFailure: " + e.getMessage());
                handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                ResponseBody body = response.body();
                assert body != null;
                String result = body.string();
                Log.i(TAG, "onResponse: 获取全国：" + result);
                Gson gson = new Gson();
                ApiResponse apiResponse = ApiResponse.parse(result, ApiResponse.class);
                if (apiResponse == null) {
                    handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
                    return;
                }
                if (TextUtils.equals("000000", apiResponse.code) && apiResponse.data != null) {
                    // CountryData is built by a second Gson pass over the string form of data.
                    CountryData data = gson.fromJson(apiResponse.data.toString(), CountryData.class);
                    Message message = handler.obtainMessage();
                    message.what = 10;
                    message.obj = data;
                    handler.sendMessage(message);
                } else {
                    Message message = handler.obtainMessage();
                    message.what = 11;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Fetches the contact totals for the stored user and disease. Success is posted as MSG_WHAT_OK
     * and shown by showTouchData.
     */
    private void getMyData() {
        // getUUID may return an empty string when no UUID is stored, and the parameter is then
        // sent empty.
        String uri = "/vp-manager/bff/statistics/self-statistics/touch/total?userUUID=" + getUUID() + "&diseaseId=" + getDiseaseId();
        NetUtil.getRequest(uri).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.i(TAG, "onFailure: " + e.getMessage());
                handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                ResponseBody body = response.body();
                assert body != null;
                String result = body.string();
                Log.i(TAG, "onResponse: 获取接触人际：" + result);
                ApiResponse rsp = ApiResponse.parse(result, new TypeToken<ApiResponse<TouchData>>(){}.getType());
                if (rsp == null) {
                    handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
                    return;
                }
                // Any code other than "000000", or one without data, goes to the toast with the
                // server description. getReportState sends the same code 1.
                if (TextUtils.equals("000000", rsp.code) && rsp.data != null) {
                    TouchData data = (TouchData) rsp.data;
                    Message message = handler.obtainMessage();
                    message.what = AppGlobals.MSG_WHAT_OK;
                    message.obj = data;
                    handler.sendMessage(message);
                } else {
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    message.obj = rsp.description;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Fetches the health state for the selected disease; success is posted as message 20 and shown
     * by showHealthState.
     */
    private void getReportState() {
        String uri = "/vp-manager/bff/customer/health-state?diseaseId=" + getDiseaseId();
        NetUtil.getRequest(uri).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.i(TAG, "onFailure: " + e.getMessage());
                handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                ResponseBody body = response.body();
                assert body != null;
                String result = body.string();
                Log.i(TAG, "onResponse: 健康状态：" + result);
                ApiResponse rsp = ApiResponse.parse(result, new TypeToken<ApiResponse<CustomerHealthStateRsp>>(){}.getType());
                if (rsp == null) {
                    handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
                    return;
                }
                if (TextUtils.equals("000000", rsp.code) && rsp.data != null) {
                    CustomerHealthStateRsp data = (CustomerHealthStateRsp) rsp.data;
                    Message message = handler.obtainMessage();
                    message.what = 20;
                    message.obj = data;
                    handler.sendMessage(message);
                } else {
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    message.obj = rsp.description;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread; datas is therefore only
     * changed there, alongside the UI that reads it.
     */
    public class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switchBleState(state);
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    // A new scan empties the list and resets the label to 0 before records come
                    // in.
                    datas.clear();
                    updateCount();
                    break;
                case "com.fentaro.wict.vp.sendrecord":
                    Record record = intent.getParcelableExtra("record");
                    // A record equal to one already in the list is dropped, so a device reported
                    // again does not raise the count.
                    addData(datas, record);
                    updateCount();
                    break;
            }
        }

    }

    /**
     * Bound to the main looper, so messages sent from OkHttp's threads are handled on the main
     * thread, where the views may be touched.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // A reply that comes after the fragment has left its activity has nothing to show.
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case AppGlobals.MSG_WHAT_OK:
                    TouchData touchData = (TouchData) msg.obj;
                    showTouchData(touchData);
                    break;
                case 1:
                    // Message 1 carries the server's description, which is shown inside the toast
                    // text.
                    myToast("获取信息失败：" + msg.obj + "请重试！！");
                    break;
                case 10:
                    CountryData data = (CountryData) msg.obj;
                    showCountryData(data);
                    break;
                case 20:
                    CustomerHealthStateRsp rsp = (CustomerHealthStateRsp) msg.obj;
                    showHealthState(rsp);
                    break;
            }
        }
    };

    /**
     * Sets the state picture and notice text, and shows the update action only when canUpdate is
     * true. When needUpdate is true the dialog opens on every report that says so, which means on
     * each onStart and each disease change.
     */
    private void showHealthState(CustomerHealthStateRsp rsp) {
        showHealthPic(rsp.state);
        tvHealthStateNoticy.setText(rsp.message);
        if (!rsp.canUpdate) {
            tvActionUpdateHealthReport.setVisibility(View.INVISIBLE);
        } else {
            tvActionUpdateHealthReport.setVisibility(View.VISIBLE);
        }
        if (rsp.needUpdate) {
            // Created once and reused across reports.
            if (reportHealthDialog == null) {
                reportHealthDialog = new CommonDialog(getContext());
            }
            reportHealthDialog.setMessage("防疫需要，请前往更新您的健康信息!")
                    .setTitle("温馨提示")
                    .setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
                        @Override
                        public void onPositiveClick() {
                            gotoHealthReport();
                            reportHealthDialog.dismiss();
                        }

                        @Override
                        public void onNegtiveClick() {
                            reportHealthDialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    private void showHealthPic(String state) {
        // "fit" and any unknown state keep this default picture.
        int pic = R.mipmap.b_jiankang;
        switch (state) {
            case "fit":
                break;
            case "uncertain_fit":
                pic = R.mipmap.b_jkangdd;
                break;
            case "suspect":
                pic = R.mipmap.b_yisi;
                break;
            case "observed":
                pic = R.mipmap.b_yxgc;
                break;
            case "infection":
                pic = R.mipmap.b_ganran;
                break;
            case "cure":
                pic = R.mipmap.b_zhiyu;
                break;
            case "death":
                pic = R.mipmap.b_siw;
                break;
            default:
                break;
        }
        Glide.with(getContext()).load(pic).into(ivHealthState);
    }

    private void showCountryData(CountryData data) {
        // The values are printed with %s exactly as the server gave them.
        tvCountQgqz.setText(String.format("%s", data.infection));
        tvCountQgys.setText(String.format("%s", data.suspect));
        tvCountQgzy.setText(String.format("%s", data.cure));
        tvCountQgsw.setText(String.format("%s", data.death));
        // The server time is formatted as yyyy/MM/dd HH:mm:ss before being placed in the label.
        tvlastUpdateTime.setText(String.format(getResources().getString(R.string.lastUpdateTime), PhoneUtils.DateToString("yyyy/MM/dd HH:mm:ss", data.lastUpdateTime)));
    }

    private void showTouchData(TouchData data) {
        tvCountWdTotal.setText(String.format("%s", data.allCount));
        tvCountWdzjys.setText(String.format("%s", data.directSuspectedCount));
        tvCountWdzjgz.setText(String.format("%s", data.directInfectionCount));
        tvCountWdjjys.setText(String.format("%s", data.indirectSuspectedCount));
        tvCountWdjjgz.setText(String.format("%s", data.indirectInfectionCount));
    }

    /**
     * The first non-empty value read from preferences is cached for the life of the fragment, so a
     * UUID stored later is not picked up.
     */
    private String getUUID() {
        if (TextUtils.isEmpty(userUUID)) {
            userUUID = spf.getString("userUUID", "");
        }
        return userUUID;
    }

    private int getDiseaseId() {
        // Id 1 is used until the user picks a disease in the popup.
        return spf.getInt("diseaseId", 1);
    }

    /**
     * Allows one disease request at a time. It is set before the request is queued and cleared in
     * both callbacks.
     */
    private boolean isLoadingDeisease = false;

    void myToast(String resp) {
        Toast.makeText(getActivity(), resp, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the name saved from the server sync, or the adapter's own name when none is saved.
     */
    String getBtName() {
        return spf.getString("btName", bluetoothAdapter.getName());
    }


    /**
     * A linear scan with Record.equals; a record equal to one already present leaves the list
     * unchanged.
     */
    private void addData(List<Record> records, Record record) {
        boolean have = false;
        for (Record r : records) {
            if (r.equals(record)) {
                have = true;
                break;
            }
        }
        if (have) return;
        records.add(record);
    }

    /**
     * Called once from onCreateView and again on every tap of the disease label; while a request
     * is running, a second call only shows a toast.
     */
    private void loadDisease() {
        if (isLoadingDeisease) {
            myToast("病毒信息加载中");
            return;
        }
        isLoadingDeisease = true;
        NetUtil.getRequest("/vp-manager/bff/disease/query-by-page?state=1").enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                isLoadingDeisease = false;
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                ResponseBody body = response.body();
                assert body != null;
                String resp = body.string();
                ApiResponse<PageDataDiseaseRsp> bean = ApiResponse.parse(resp, new TypeToken<ApiResponse<PageDataDiseaseRsp>>() {
                }.getType());
                // The lists are replaced only on code "000000" with a non-empty page. Any other
                // reply keeps the previously loaded diseases. diseaseDatas and diseaseNames stay
                // index-aligned, which onItemClick relies on, and the popup reads them on the main
                // thread, so they are replaced there.
                if (bean != null && bean.code.equals("000000") && bean.data != null && bean.data.data != null && bean.data.data.size() > 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            diseaseDatas.clear();
                            diseaseNames.clear();
                            Log.d(TAG, "onResponse: add all :");
                            diseaseDatas.addAll(bean.data.data);
                            for (PageDataDiseaseRsp.DiseaseRsp data : diseaseDatas) {
                                diseaseNames.add(data.name);
                            }
                        }
                    });
                }
                // The flag is cleared in this callback, which can come before the posted runnable
                // has replaced the lists.
                isLoadingDeisease = false;
            }
        });
    }

    /**
     * Starts a refresh, then works with the lists from the last completed load, so new diseases
     * appear on a later tap. At least two diseases are needed: with one, there is nothing else to
     * pick, and a toast appears.
     */
    private void selectDisease() {
        loadDisease();
        if (diseaseDatas.size() <= 1) {
            myToast("当前无其它病毒信息");
            return;
        }
        if (diseaseListPopupWindow == null) {
            // The popup is anchored to the activity's radio_group view, so it opens only where the
            // activity provides that view.
            diseaseListPopupWindow = new ListPopupWindow(getActivity());
            diseaseListPopupWindow.setWidth(ListPopupWindow.WRAP_CONTENT);
            diseaseListPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
            diseaseListPopupWindow.setModal(true);
            diseaseListPopupWindow.setAnchorView(getActivity().findViewById(R.id.radio_group));

        }
        Log.d(TAG, "selectDisease: " + new Gson().toJson(diseaseNames));
        // A new adapter is set every time, so the popup lists the names from the latest load.
        diseaseListPopupWindow.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.layout_item_textview2, diseaseNames));
        diseaseListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking the current disease only closes the popup. A different disease saves its
                // id and name, updates the label, and reloads the contact and health-state data,
                // which depend on the disease id; the national totals take no disease id and are
                // left as they are.
                if (diseaseDatas.get(position).id != getDiseaseId()) {
                    spf.edit().putInt("diseaseId", diseaseDatas.get(position).id).putString("diseaseName", diseaseDatas.get(position).name).apply();
                    spinner.setText(diseaseDatas.get(position).name);
                    getMyData();
                    getReportState();
                }
                diseaseListPopupWindow.dismiss();
            }
        });
        diseaseListPopupWindow.show();
    }
}
