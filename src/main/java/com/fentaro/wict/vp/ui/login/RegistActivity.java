/*
 * Registers a phone number with a one-time code, reusing the login layout with the button and link
 * relabelled and prefilling the phone from a "phone" intent extra. Requesting a code sends a GET
 * with the phone; on success the handler starts a 60-second cooldown and the code may be
 * prefilled. Registering POSTs a JSON body of phone and code; success with a token saves TOKEN and
 * userUUID and opens the main screen marked as new, while success without one goes back to login.
 * Going back sets RESULT_OK with the phone, which the login screen reads into its phone field.
 * Both calls treat the code "000000" as success.
 */
package com.fentaro.wict.vp.ui.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.fentaro.wict.vp.R;
import com.fentaro.wict.vp.bean.ApiResponse;
import com.fentaro.wict.vp.bean.RegisterResult;
import com.fentaro.wict.vp.ui.MainActivity;
import com.fentaro.wict.vp.ui.userinfo.HealthCommentActivity;
import com.fentaro.wict.vp.utils.AppGlobals;
import com.fentaro.wict.vp.utils.CommonDialog;
import com.fentaro.wict.vp.utils.DeviceUUIDUtil;
import com.fentaro.wict.vp.utils.NetUtil;
import com.fentaro.wict.vp.utils.PhoneUtils;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "RegistActivity";
    EditText etPhone;
    EditText etDynamicPwd;
    Button btGetDynamicPwd;
    Button btLogin;
    TextView tvReg;
    SharedPreferences spf;
    String phone;
    String code;
    /**
     * Null until the first successful code request; onDestroy cancels it only when set.
     */
    CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the login layout, so the same view IDs are looked up and initView relabels them
        // for registration.
        setContentView(R.layout.activity_login);
        spf = getSharedPreferences("data", MODE_PRIVATE);
        initView();
        setListener();
    }

    private void initView() {
        etPhone = findViewById(R.id.et_phone);
        etDynamicPwd = findViewById(R.id.et_dynamic_password);
        btGetDynamicPwd = findViewById(R.id.bt_get_dynamic);
        btLogin = findViewById(R.id.bt_login);
        tvReg = findViewById(R.id.tv_action_reg);
        // A phone passed by the login screen is prefilled only when non-empty.
        if(!TextUtils.isEmpty(getIntent().getStringExtra("phone"))){
            etPhone.setText(getIntent().getStringExtra("phone"));
        }
        tvReg.setText(Html.fromHtml("已有账号，去<font color=\"#03DAC5\">登录</font>吧!"));
        btLogin.setText("注册");
    }
    private void setListener() {
        btLogin.setOnClickListener(this);
        btGetDynamicPwd.setOnClickListener(this);
        tvReg.setOnClickListener(this);
        findViewById(R.id.tv_text_agreement_action).setOnClickListener(this);
        findViewById(R.id.tv_text_private_action).setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_get_dynamic:
                phone = etPhone.getText().toString().trim();
                if(PhoneUtils.isPhoneNumber(phone)){
                    getDynamicCode(phone);
                }else{
                    Toast.makeText(getApplicationContext(), "请检查手机号是否正确", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.bt_login:
                code = etDynamicPwd.getText().toString().trim();
                phone = etPhone.getText().toString().trim();
                // Only the code length is checked here, exactly four characters after trimming;
                // the phone is sent as trimmed without a format check.
                if(code.length()!=4){
                    Toast.makeText(getApplicationContext(), "请检查验证码是否正确", Toast.LENGTH_SHORT).show();
                }else {
                    regist(phone,code);
                }

                break;
            case R.id.tv_action_reg:
                // The link returns to the existing login screen rather than starting a new one.
                gotoLogin();
                break;
            case R.id.tv_text_agreement_action:
                goComment();
                break;
            case R.id.tv_text_private_action:
                goPrivateComment();
                break;
        }
    }
    private void goComment() {
        Intent intent =new Intent(this, HealthCommentActivity.class);
        intent.putExtra("type",1);
        startActivity(intent);
    }

    private void goPrivateComment() {
        Intent intent =new Intent(this, HealthCommentActivity.class);
        intent.putExtra("type",5);
        startActivity(intent);
    }

    private void gotoLogin() {
        Intent intent =new Intent();
        // phone holds the value read on the last button tap and is null before any tap; the login
        // screen skips an empty or missing value.
        intent.putExtra("phone",phone);
        // RESULT_OK is what the login screen checks before reading the phone back.
        setResult(RESULT_OK,intent);
        finish();
    }

    private void regist(String phone, String code) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The body is {"mobile": phone, "verificationCode": code}; if a put throws, the stack
            // trace is printed and whatever was added so far is still sent.
            jsonObject.put("mobile",phone).put("verificationCode",code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String content = jsonObject.toString();
        Log.i(TAG, "regist: mobile->" + phone);
        RequestBody requestBody = RequestBody.create(content, NetUtil.JSON);
        NetUtil.postRequest("/vp-manager/bff/customer/register", requestBody).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onFailure: "+e.getMessage());
                handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.i(TAG, "onResponse: http->" + response.code());
                // The TypeToken lets Gson deserialize data as RegisterResult so the casts below
                // hold.
                ApiResponse apiResponse = ApiResponse.parse(result, new TypeToken<ApiResponse<RegisterResult>>() {}.getType());
                if (apiResponse == null) {
                    handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
                } else if (apiResponse.code.equals("000000")) {
                    String token = apiResponse.data == null ? null : ((RegisterResult)apiResponse.data).getToken();
                    // A success reply without a token shows a toast and returns to login instead
                    // of opening the main screen.
                    if (TextUtils.isEmpty(token)) {
                        handler.sendEmptyMessage(11);//注册成功，即将跳转到登录
                    } else {
                        // The main screen opens only if commit reports that both values were
                        // written.
                        if (spf.edit().putString("TOKEN", token).putString("userUUID", ((RegisterResult)apiResponse.data).getBenchUserUuid()).commit()) {
                            if (DeviceUUIDUtil.isNeedCreateDeviceUUID(getApplicationContext())) {//需要创建 设备标识
                                DeviceUUIDUtil.generateDeviceUUID(getApplicationContext());
                            }
                            gotoMain();
                        }
                    }
                }else{
                    // The already-registered case is recognised only by an exact match on the
                    // description text; any other failure puts the description into msg.obj for
                    // the what-1 toast.
                    if( "当前手机号已使用".equals(apiResponse.description)) {
                        handler.sendEmptyMessage(AppGlobals.MSG_WHAT_LOGIN_USER_REGISTED);
                    }else {
                        String errorMsg = apiResponse.description;
                        Message msg = handler.obtainMessage();
                        msg.obj = errorMsg;
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                }
            }
        });
    }

    private void getDynamicCode(String phone) {
        // Disabled during the request so repeated taps cannot send duplicate requests.
        btGetDynamicPwd.setEnabled(false);
        String content = "?mobile=" + phone;
        NetUtil.getRequest("/vp-manager/bff/customer/send-verification-code"+content).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onFailure: "+e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btGetDynamicPwd.setEnabled(true);
                    }
                });
                handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Re-enabled on every response; on success the handler message sent next is queued
                // on the main thread after this runnable, so getDynamicSuccess then disables the
                // button again for the countdown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btGetDynamicPwd.setEnabled(true);
                    }
                });

                String result = response.body().string();
                Log.i(TAG, "onResponse: http->" + response.code());
                ApiResponse apiResponse = ApiResponse.parse(result, ApiResponse.class);
                if (apiResponse == null) {
                    handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
                } else if (apiResponse.code.equals("000000")) {
                    // Here the countdown is started by the handler rather than from this callback.
                    handler.sendEmptyMessage(AppGlobals.MSG_WHAT_GET_DYNAMIC_OK);
                    String code = (String) apiResponse.data;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Prefills the code field only when the returned data is a non-empty
                            // string.
                            if (!TextUtils.isEmpty(code)) {
                                etDynamicPwd.setText(apiResponse.data.toString());
                            }
                        }
                    });
                }else {
                    // Same exact description match as in regist, leading to the go-to-login
                    // dialog; other codes give the code-request failure toast.
                    if( "当前手机号已使用".equals(apiResponse.description)) {
                        handler.sendEmptyMessage(AppGlobals.MSG_WHAT_LOGIN_USER_REGISTED);
                    }else {
                        handler.sendEmptyMessage(AppGlobals.MSG_WHAT_GET_DYNAMIC_FAIL);
                    }
                }
            }
        });
    }
    private void getDynamicSuccess() {
        btGetDynamicPwd.setEnabled(false);
        // Counts down 60000 ms in 1000 ms steps; e.g. 37500 ms left truncates to "37S". onFinish
        // restores the label, the background and the enabled state.
        countDownTimer = new CountDownTimer(60*1000, 1000) {
            public void onTick(long millisUntilFinished) {
                btGetDynamicPwd.setText((millisUntilFinished / 1000)+"S");//实时显示剩余秒数
                btGetDynamicPwd.setBackgroundResource(R.color.f4);
            }
            public void onFinish() {
                btGetDynamicPwd.setEnabled(true);
                btGetDynamicPwd.setText(getResources().getString(R.string.get_dynamc_code));//重新设置点击后显示的字符
                btGetDynamicPwd.setBackgroundResource(R.drawable.shape_gradientgradient);
            }
        }.start();

    }
    /**
     * Bound to the main thread's looper because it is created as the activity is constructed, so
     * network callbacks post here to show toasts, start the countdown or open dialogs; codes 1 and
     * 11 are literals sent only by regist.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case AppGlobals.MSG_WHAT_CONNECT_FAILURE:
                    Toast.makeText(getApplicationContext(), "连接服务器异常，请稍后再试！！", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    // msg.obj carries the server's description text, shown after the failure
                    // prefix.
                    Toast.makeText(getApplicationContext(), "注册失败："+msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case AppGlobals.MSG_WHAT_GET_DYNAMIC_OK:
                    getDynamicSuccess();
                    break;
                case 11:
                    Toast.makeText(getApplicationContext(), "注册成功，即将跳转到登录", Toast.LENGTH_SHORT).show();
                    // After the toast the activity returns to login, passing the phone back.
                    gotoLogin();
                    break;
                case AppGlobals.MSG_WHAT_GET_DYNAMIC_FAIL:
                    Toast.makeText(getApplicationContext(), "获取注册码失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                    break;
                case AppGlobals.MSG_WHAT_LOGIN_USER_REGISTED:
                    goLoginNotic();
                    break;
            }
        }
    };

    private void goLoginNotic() {
        CommonDialog dialog =new CommonDialog(this);
        // The positive button returns to login and closes the dialog; the negative one only closes
        // it.
        dialog.setMessage("您的手机号已注册，请前往登录").setTitle("温馨提示").setPositive("去登录")
                .setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
                    @Override
                    public void onPositiveClick() {
                        gotoLogin();
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegtiveClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    protected void onDestroy() {
        // Stops pending ticks from touching the button after the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    private void gotoMain() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // The isNew extra marks that the user arrives straight from registration.
        intent.putExtra("isNew",true);
        startActivity(intent);
        finish();
    }
}
