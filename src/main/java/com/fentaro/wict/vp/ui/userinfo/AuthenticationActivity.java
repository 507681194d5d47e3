/*
 * Collects real-name verification data for the user id passed in the intent: name, sex, a
 * province/city/district choice and an address. The region list is read once from the area.json
 * asset and offered through AreaPickerView, whose callback writes the region fields into
 * userVerify. On commit, isDataOk copies the remaining fields into the same userVerify and checks
 * them. A confirm dialog then posts the object as JSON. The network reply is turned into Handler
 * messages, so toasts and finishing with RESULT_OK happen on the UI thread. Back is blocked, and
 * the only way out is logging out, which clears stored data and restarts the app.
 */
package com.fentaro.wict.vp.ui.userinfo;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;

import com.fentaro.wict.vp.R;
import com.fentaro.wict.vp.areapickerview.AreaPickerView;
import com.fentaro.wict.vp.bean.ApiResponse;
import com.fentaro.wict.vp.bean.CityArea;
import com.fentaro.wict.vp.bean.UserVerify;
import com.fentaro.wict.vp.utils.AppGlobals;
import com.fentaro.wict.vp.utils.CommonDialog;
import com.fentaro.wict.vp.utils.NetUtil;
import com.fentaro.wict.vp.utils.PhoneUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 实名认证界面
 */
public class AuthenticationActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "AuthenticationActivity";
    Button btCommit;
    TextView spSex;
    TextView spCity;
    String phone;
    /**
     * Index 0 is female; isDataOk sends "female" for "女" and "male" for anything else.
     */
    String[] sexs = {"女", "男"};
    String sex = sexs[0];
    String[] idTypes = {"身份证", "护照", "军官证", "港澳居民来往内地通行证", "台湾居民来往内地通行证", "港澳居民居住证", "台湾居民居住证", "出入境通行证"};
    String idType = idTypes[0];
    List<String> communities;
    EditText etName;
    EditText etPhone;
    EditText etAddress;
    /**
     * 0 when the intent carries no "userId".
     */
    int userId;
    private List<CityArea> addressBeans;
    private CommonDialog dialog;
    /**
     * Shared request object: region fields come from the picker callback, the rest from isDataOk
     * just before sending.
     */
    UserVerify userVerify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);

        phone = getIntent().getStringExtra("phone");
        userId = getIntent().getIntExtra("userId", 0);

        // initView creates userVerify and the views that setListner and the picker callback use,
        // so it must run first.
        initView();
        setListner();
        loadData();
    }


    private void initView() {
        userVerify = new UserVerify();
        TextView tvTitle = findViewById(R.id.tv_title_activity);
        tvTitle.setText("实名认证");

        btCommit = findViewById(R.id.btn_commit);
        etName = findViewById(R.id.et_name);
        etPhone = findViewById(R.id.et_phone);
        etAddress = findViewById(R.id.et_address);
        spSex = findViewById(R.id.sp_sex);
        spCity = findViewById(R.id.spinner_province_city);

        spSex.setText(sex);

        if (!TextUtils.isEmpty(phone)) {
            etPhone.setText(phone);
        }

        communities = new ArrayList<>();
    }

    private void setListner() {
        findViewById(R.id.iv_action_back).setOnClickListener(this);
        btCommit.setOnClickListener(this);
        spSex.setOnClickListener(this);
        spCity.setOnClickListener(this);
    }

    private void loadData() {
        loadCity();
    }

    /**
     * The Handler is built on the thread that constructs the activity, the main thread, so
     * handleMessage runs there and may touch views.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case AppGlobals.MSG_WHAT_OK:
                    //成功
                    commitSuccess();
                    break;
                case AppGlobals.MSG_WHAT_CONNECT_FAILURE:
                    Toast.makeText(getApplicationContext(), "失败：连接服务器异常，请稍后再试！！", Toast.LENGTH_SHORT).show();
                    break;
                case AppGlobals.MSG_WHAT_REQUEST_FAILURE:
                    // msg.obj carries the server's description text, set in uploadData.
                    Toast.makeText(getApplicationContext(), "认证失败：" + msg.obj + "请重试！！", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    /**
     * 加载省市区
     */
    private void loadCity() {
        //读取文件
        StringBuilder jsonStrBuilder = new StringBuilder();
        // Reads the region tree from the app's own assets, on the calling thread.
        AssetManager assets = getApplicationContext().getAssets();
        // Lines are joined without separators. This is harmless for JSON because line breaks
        // are only whitespace. If an IOException occurs, addressBeans keeps its previous
        // value. The reader, and the asset stream under it, is closed either way.
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(assets.open("area.json")))) {
            String line;
            while ((line = bf.readLine()) != null) {
                jsonStrBuilder.append(line);
            }

            String addresses = jsonStrBuilder.toString();
            // The TypeToken keeps the generic type, so Gson builds a List<CityArea> rather than a
            // list of maps.
            addressBeans = new Gson().fromJson(addresses, new TypeToken<List<CityArea>>() {
            }.getType());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_action_back:
                onBackPressed();
                break;
            case R.id.btn_commit:
                commit();
                break;
            case R.id.sp_sex:
                selectSex();
                break;
            case R.id.spinner_province_city:
                selectCity();
                break;
            default:
                break;
        }
    }

    //选择性别
    private void selectSex() {
        // Modal popup anchored to the commit button; the adapter is built on sexs, so a click
        // position indexes sexs directly.
        ListPopupWindow listPopupWindow = new ListPopupWindow(this);
        listPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        listPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        listPopupWindow.setModal(true);
        listPopupWindow.setAnchorView(btCommit);
        listPopupWindow.setAdapter(new ArrayAdapter<>(this, R.layout.layout_item_textview2, sexs));

        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                spSex.setText(sexs[position]);
                sex = sexs[position];
                listPopupWindow.dismiss();
            }
        });
        listPopupWindow.show();
    }

    /**
     * Last picker result, passed back through setSelect so the picker reopens on it; null before
     * the first pick.
     */
    private int[] selectedIndexes;

    /**
     * 选择省市区
     */
    private void selectCity() {
        // An empty list means the asset data is not ready yet; it is reloaded here and the user
        // has to tap again.
        if (addressBeans.size() <= 0) {
            myToast("数据获取未完成，请稍后再试！");
            loadCity();
        } else {
            // The picker is built once and reused; only its callback is set again on each open.
            if (areaPickerView == null)
                areaPickerView = new AreaPickerView(this, R.style.Dialog, addressBeans);
            areaPickerView.setAreaPickerViewCallback(new AreaPickerView.AreaPickerViewCallback() {
                @Override
                public void callback(int... position) {

                    selectedIndexes = position;
                    // Three indexes mean province, city and district. For example, {2,0,5} picks
                    // province 2, its city 0 and that city's district 5. Any other length is read
                    // as province and city only, and the district fields are cleared.
                    if (position.length == 3) {
                        spCity.setText(addressBeans.get(position[0]).name + "-" + addressBeans.get(position[0]).children.get(position[1]).name + "-" + addressBeans.get(position[0]).children.get(position[1]).children.get(position[2]).name);
                        //保存
                        userVerify.provinceName = addressBeans.get(position[0]).name;
                        userVerify.provinceId = addressBeans.get(position[0]).id;
                        userVerify.cityName = addressBeans.get(position[0]).children.get(position[1]).name;
                        userVerify.cityId = addressBeans.get(position[0]).children.get(position[1]).id;
                        userVerify.districtName = addressBeans.get(position[0]).children.get(position[1]).children.get(position[2]).name;
                        userVerify.districtId = addressBeans.get(position[0]).children.get(position[1]).children.get(position[2]).id;

                    } else {
                        spCity.setText(addressBeans.get(position[0]).name + "-" + addressBeans.get(position[0]).children.get(position[1]).name);
                        //保存
                        userVerify.provinceName = addressBeans.get(position[0]).name;
                        userVerify.provinceId = addressBeans.get(position[0]).id;
                        userVerify.cityName = addressBeans.get(position[0]).children.get(position[1]).name;
                        userVerify.cityId = addressBeans.get(position[0]).children.get(position[1]).id;
                        userVerify.districtName = null;
                        userVerify.districtId = 0;
                    }

                }
            });
            areaPickerView.setSelect(selectedIndexes);
            areaPickerView.show();
        }

    }

    private AreaPickerView areaPickerView;

    /**
     * Checks the input first, then asks for confirmation; the dialog is created once, and its
     * listener is set again on each commit.
     */
    private void commit() {
        //数据校验

        if (!isDataOk()) return;
        if (dialog == null) {
            dialog = new CommonDialog(this);
        }
        dialog.setTitle("温馨提示").setMessage("请确认实名认证信息无异常 \n确认后不可修改")
                .setPositive("确定").setNegtive("取消")
                .setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
                    @Override
                    public void onPositiveClick() {
                        // Starts the upload but leaves the dialog open; commitSuccess closes it,
                        // while failures only show a toast.
                        commitData();
                    }

                    @Override
                    public void onNegtiveClick() {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Writes the fields into userVerify before any check, so they are updated even when a check
     * fails. Name and address must be at least 2 characters after trimming; for example, "  李 "
     * becomes "李", which has length 1 and fails.
     */
    private boolean isDataOk() {
        //姓名
        String name = etName.getText().toString().trim();

        //详细地址
        String address = etAddress.getText().toString().trim();


        //保存
        userVerify.name = name;
        userVerify.id = userId;
        userVerify.sex = sex.equals("女") ? "female" : "male";
        userVerify.idType = idType;
        userVerify.currentAddress = address;


        //姓名不能为空
        if (TextUtils.isEmpty(userVerify.name) || userVerify.name.length() < 2) {
            myToast("请确认姓名正确！");
            return false;
        }

        //省市区
        if (TextUtils.isEmpty(userVerify.provinceName)) {
            myToast("请确认省市区正确！");
            return false;
        }

        //详细地址
        if (TextUtils.isEmpty(userVerify.currentAddress) || userVerify.currentAddress.length() < 2) {
            myToast("请确认居住地址正确！");
            return false;
        }

        return true;
    }

    private void commitData() {
        uploadData(userVerify);
    }

    /**
     * Sends the whole userVerify object as the JSON request body.
     */
    private void uploadData(UserVerify userVerify) {
        Gson gson = new Gson();
        String jsonStr = gson.toJson(userVerify);
        RequestBody requestBody = RequestBody.create(jsonStr, NetUtil.JSON);
        // Both callbacks run on a network thread, so results go through handler instead of
        // touching views here.
        NetUtil.postRequest("/vp-manager/bff/customer/real-name-verify", requestBody).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onFailure: " + e.getMessage());
                handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.i(TAG, "onResponse: 实名认证：" + result);
                // Parsed as a plain ApiResponse, because only code and description are read.
                ApiResponse apiResponse = ApiResponse.parse(result, ApiResponse.class);
                // A reply that cannot be parsed gets the same connection-failure toast as a
                // network error.
                if (apiResponse == null) {
                    handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
                } else if (apiResponse.code.equals("000000")) {
                    handler.sendEmptyMessage(AppGlobals.MSG_WHAT_OK);

                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = AppGlobals.MSG_WHAT_REQUEST_FAILURE;
                    msg.obj = apiResponse.description;
                    handler.sendMessage(msg);
                }


            }


        });


    }

    private void commitSuccess() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // RESULT_OK tells the starting activity that verification went through.
        setResult(RESULT_OK);
        finish();
    }

    void myToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onBackPressed() {
        // Back never closes this screen; the dialog offers logout instead.
        myToast("当前未完成认证，不能返回！");
        final CommonDialog commonDialog = new CommonDialog(this);
        commonDialog.setTitle("是否退出登录")
                .setMessage("当前未完成实名认证\n是否退出重新登录？")
                .setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
                    @Override
                    public void onPositiveClick() {
                        // Clears the whole "data" preferences file, the one NewsFragment reads
                        // diseaseId from, before restarting the app.
                        getSharedPreferences("data", MODE_PRIVATE).edit().clear().apply();
                        PhoneUtils.restartApplication(getApplicationContext());
                        commonDialog.dismiss();
                    }

                    @Override
                    public void onNegtiveClick() {
                        commonDialog.dismiss();
                    }
                }).show();
    }


}
