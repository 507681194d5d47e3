/*
 * Fetches the signed-in customer's record by the user UUID stored in preferences and fills
 * read-only text views with it. loadData sends the request, and its callback turns the reply into
 * a message for the main-looper handler. The handler renders the record, shows the server's
 * message, or shows a toast and retries. onDestroy empties the handler so pending retries and
 * delayed runnables stop once the screen is gone.
 */
package com.fentaro.wict.vp.ui.userinfo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.fentaro.wict.vp.R;
import com.fentaro.wict.vp.bean.ApiResponse;
import com.fentaro.wict.vp.bean.CustomerDetailRsp;
import com.fentaro.wict.vp.utils.AppGlobals;
import com.fentaro.wict.vp.utils.NetUtil;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class UserInfoActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "UserInfoActivity";

    TextView tvTitle;
    ImageButton ivBack;

    TextView tvName;
    TextView tvPhone;
    TextView tvSex;
    TextView tvIdType;
    TextView tvIdCode;
    TextView tvCity;
    TextView tvAddress;

    SharedPreferences spf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        initView();
        loadData();
    }

    private void initView() {
        spf = getSharedPreferences("data", MODE_PRIVATE);

        tvTitle = findViewById(R.id.tv_title_activity);
        tvTitle.setText("认证信息");
        ivBack = findViewById(R.id.iv_action_back);
        ivBack.setOnClickListener(this);

        tvName = findViewById(R.id.tv_user_name);
        tvPhone = findViewById(R.id.tv_phone);
        tvIdType = findViewById(R.id.tv_id_type);
        tvIdCode = findViewById(R.id.tv_id_code);
        tvSex = findViewById(R.id.tv_sex);
        tvCity = findViewById(R.id.tv_city);
        tvAddress = findViewById(R.id.tv_address);
    }

    @Override
    public void onClick(View v) {
        // Only the back button registers this listener, so any click here navigates back.
        this.onBackPressed();
    }

    private void loadData() {
        // A missing key yields "0", which passes the empty check below; only an empty stored value
        // takes the branch that clears data and exits.
        String userUUID = spf.getString("userUUID", "0");
        if (TextUtils.isEmpty(userUUID)) {
            Toast.makeText(getApplicationContext(),
                    "获取用户id失败，请稍后重新登录！", Toast.LENGTH_SHORT).show();
            // Clears every saved preference, not just the id. After 2 s it closes the screen and
            // ends the process.
            spf.edit().clear().apply();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                    System.exit(0);
                }
            }, 2000);
            return;
        }
        // 客户信息
        String url = "/vp-manager/bff/customer/find-by-user-uuid/" + userUUID;
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onFailure: 获取用户信息失败：" + e.getMessage());
                handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.i(TAG, "onResponse: result->" + result);
                Type type = new TypeToken<ApiResponse<CustomerDetailRsp>>() {
                }.getType();
                ApiResponse<CustomerDetailRsp> apiResponse = ApiResponse.parse(result, type);
                // A body that is no reply counts as a connection failure; a success without a
                // record goes to the error branch.
                if (apiResponse == null) {
                    handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
                } else if ("000000".equals(apiResponse.code) && apiResponse.data != null) {
                    CustomerDetailRsp rsp = apiResponse.data;
                    Message msg = handler.obtainMessage();
                    msg.what = AppGlobals.MSG_WHAT_OK;
                    msg.obj = rsp;
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    // Uses the literal 1 as the code; handleMessage matches it with case 1 and
                    // shows apiResponse.message in the toast.
                    msg.what = 1;
                    msg.obj = apiResponse.message;
                    handler.sendMessage(msg);
                }
            }
        };
        NetUtil.getRequest(url).enqueue(callback);
    }

    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case AppGlobals.MSG_WHAT_OK:
                    // The cast holds because only the success branch of loadData sends this code,
                    // and always with a CustomerDetailRsp in obj.
                    CustomerDetailRsp rsp = (CustomerDetailRsp) msg.obj;
                    // load data
                    loadUserInfo(rsp);
                    break;
                case 1:
                    myToast("获取用户信息失败：" + msg.obj);
                    break;
                case AppGlobals.MSG_WHAT_CONNECT_FAILURE:
                    myToast("连接服务器异常！");
                    // Each connection failure shows a toast and requests again after 3 s, until
                    // the screen is closed.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadData();
                        }
                    }, 3000);
                    break;
                default:
                    break;
            }
        }
    };

    private void loadUserInfo(CustomerDetailRsp customerDetailRsp) {
        // Each field goes through %s, so a null field appears as the text null instead of
        // throwing.
        tvName.setText(String.format("%s", customerDetailRsp.name));
        tvPhone.setText(String.format("%s", customerDetailRsp.mobile));
        tvIdType.setText(String.format("%s", customerDetailRsp.idType));
        tvIdCode.setText(String.format("%s", customerDetailRsp.idCode));
        // Only the exact value "female" maps to 女; any other value, including null, shows 男.
        tvSex.setText(String.format("%s", "female".equals(customerDetailRsp.sex) ? "女" : "男"));
        // Joins province, city and district with hyphens, e.g. a record with X, Y and Z shows
        // X-Y-Z.
        tvCity.setText(String.format("%s-%s-%s", customerDetailRsp.provinceName, customerDetailRsp.cityName, customerDetailRsp.districtName));
        tvAddress.setText(String.format("%s", customerDetailRsp.currentAddress));
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every queued message and posted runnable, which stops the 3 s retry
        // loop and the delayed exit after the screen is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void myToast(String s) {
        Toast.makeText(this.getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }
}
