/*
 * Signs a user in with a phone number and a one-time code, or goes straight to the main screen
 * when a non-empty token is already stored under "TOKEN" in the "data" preferences. Requesting a
 * code POSTs the phone number; a success reply may prefill the code field and starts a 60-second
 * cooldown on the button. Logging in POSTs phone and code, and on success saves the token and user
 * UUID before opening the main screen. Network callbacks run off the UI thread, so they reach
 * views through runOnUiThread or post codes to the handler, which shows toasts or a registration
 * prompt.
 */
package com.fentaro.wict.vp.ui.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import androidx.annotation.Nullable;

import com.fentaro.wict.vp.R;
import com.fentaro.wict.vp.bean.ApiResponse;
import com.fentaro.wict.vp.bean.LoginResult;
import com.fentaro.wict.vp.ui.BaseActivity;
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

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "LoginActivity";
    EditText etPhone;
    EditText etDynamicPwd;
    Button btGetDynamicPwd;
    Button btLogin;
    TextView tvReg;
    /**
     * Last trimmed phone text read on a button tap; it stays null until the first tap and is what
     * gets passed to registration.
     */
    private String phone;
    String code;
    SharedPreferences spf;
    Boolean isLogined =false;
    CountDownTimer countDownTimer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        spf = getSharedPreferences("data", MODE_PRIVATE);
        String token = spf.getString("TOKEN", "");
        // Any non-empty stored token counts as signed in; it is not checked against the server
        // here.
        isLogined = !TextUtils.isEmpty(token);
        checkPermissions();
        if (isLogined) {
            // gotoMain finishes the activity but does not return, so the views below are still
            // bound and their listeners set.
            gotoMain();
        }
        initView();
        setListener();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled; each denied permission shows its name in a toast and
        // finishes the activity, so with two denials finish is called twice.
        if(requestCode==1){
            for (int i = 0; i <grantResults.length ; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "您拒绝了" + permissions[i] + "权限", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

        }
    }

    private void initView() {
        etPhone = findViewById(R.id.et_phone);
        etDynamicPwd = findViewById(R.id.et_dynamic_password);
        btGetDynamicPwd = findViewById(R.id.bt_get_dynamic);
        btLogin = findViewById(R.id.bt_login);
        tvReg = findViewById(R.id.tv_action_reg);
        // The link text is built from HTML so the word that leads to registration is drawn in a
        // separate colour.
        tvReg.setText(Html.fromHtml("没有账号，去<font color=\"#03DAC5\">注册</font>吧!"));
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
                // The phone is re-read on every tap so the field's current text is used, not a
                // value kept from an earlier tap.
                phone = etPhone.getText().toString().trim();
                if (PhoneUtils.isPhoneNumber(phone)) {
                    getDynamicCode(phone);
                } else {
                    Toast.makeText(getApplicationContext(), "请检查手机号是否正确", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.bt_login:
                code = etDynamicPwd.getText().toString().trim();
                phone = etPhone.getText().toString().trim();
                // Input that fails the check is dropped without a toast.
                if (isLoginDataOk()) {
                    login(phone, code);
                }
                break;
            case R.id.tv_action_reg:
                gotoRegistForResult();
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
        intent.putExtra("type",2);
        startActivity(intent);
    }
    private void goPrivateComment() {
        Intent intent =new Intent(this, HealthCommentActivity.class);
        intent.putExtra("type",5);
        startActivity(intent);
    }

    private boolean isLoginDataOk() {
        // Requires a valid phone and a code of exactly four characters after trimming, e.g. "1234"
        // passes while "123" or "12345" fails.
        return PhoneUtils.isPhoneNumber(phone) && code.length() == 4;
    }

    private void getDynamicCode(String phone) {
        // Disabled before the request so repeated taps cannot send duplicate requests while one is
        // in flight.
        btGetDynamicPwd.setEnabled(false);
        String url = "/bench-token/bff/tenant/user/d-password?mobile=" + phone;
        RequestBody requestBody = RequestBody.create("{}", NetUtil.JSON);
        NetUtil.postRequest(url,requestBody).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btGetDynamicPwd.setEnabled(true);
                    }
                });


                // Posted through the handler so the toast is shown on the main thread.
                handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Re-enabled on every response whatever the outcome; on success the later
                // getDynamicSuccess runnable, queued behind this one on the main thread, disables
                // it again for the countdown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btGetDynamicPwd.setEnabled(true);
                    }
                });

                // The body can be read only once, so it is kept as a string for parsing while the
                // HTTP status is only logged.
                String result = response.body().string();
                Log.i(TAG, "onResponse: http->" + response.code());
                ApiResponse apiResponse = ApiResponse.parse(result, ApiResponse.class);
                // A null parse result is treated as a connection failure; "not_found_user" leads
                // to the registration prompt, and any other code except "success" gives the
                // code-failure toast (what 1).
                if (apiResponse == null) {
                    handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
                } else if("not_found_user".equals(apiResponse.code)){
                    handler.sendEmptyMessage(AppGlobals.MSG_WHAT_LOGIN_USER_NOT_REG);
                }else if(!apiResponse.code.equals("success")){
                    handler.sendEmptyMessage(1);
                }else {
                    // The handler has no case for this message, so it shows nothing; the visible
                    // reaction is the countdown started below.
                    handler.sendEmptyMessage(AppGlobals.MSG_WHAT_OK);
                    String code = (String) apiResponse.data;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getDynamicSuccess();
                            // A non-empty string in the response data is put into the code field
                            // so the user need not type it.
                            if (!TextUtils.isEmpty(code)) {
                                etDynamicPwd.setText(code);
                            }
                        }
                    });
                }

            }
        });
    }

    private void getDynamicSuccess() {
        btGetDynamicPwd.setEnabled(false);
        // Counts down 60000 ms in 1000 ms steps; integer division truncates, so 42999 ms left
        // shows "42S". onFinish restores the label, the background and the enabled state.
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

    private void login(String phone, String code) {
        // The same query string is appended to the request path and also sent as the request body.
        String content = "?mobile=" + phone + "&password=" + code + "&terminal=mobile";
        Log.i(TAG, "getDynamicCode: mobile->" + phone);
        RequestBody requestBody = RequestBody.create(content, NetUtil.JSON);
        NetUtil.postRequest("/bench-token/bff/tenant/mobile"+content, requestBody).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.i(TAG, "onResponse: http->" + response.code());
                // The TypeToken gives Gson the generic type so data is deserialized as a
                // LoginResult, which the cast below relies on.
                ApiResponse apiResponse = ApiResponse.parse(result, new TypeToken<ApiResponse<LoginResult>>() {}.getType());
                if (apiResponse == null) {
                    handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
                    return;
                }
                String status = apiResponse.code;
                if ("incorrected_password".equals(status)) {
                    handler.sendEmptyMessage(AppGlobals.MSG_WHAT_LOGIN_INCORRECTED_PASSWORD);
                } else if( "not_found_user".equals(status)) {
                    handler.sendEmptyMessage(AppGlobals.MSG_WHAT_LOGIN_USER_NOT_REG);
                }else{
                    // Any code other than the two handled above and "success" shows the
                    // login-failed toast (what 12).
                    if(!status.equals("success") ){
                        handler.sendEmptyMessage(12);//登录失败，重新获取验证码
                    }else {
                        LoginResult data = (LoginResult) apiResponse.data;
                        String token = data == null ? null : data.token;
                        // A success reply without a token is treated as a failed login.
                        if (TextUtils.isEmpty(token)) {
                            handler.sendEmptyMessage(12);//登录失败，重新获取验证码
                        } else {
                            // commit writes synchronously and returns whether it worked; the main
                            // screen opens only if both TOKEN and userUUID were saved, otherwise
                            // nothing further happens.
                            if (spf.edit().putString("TOKEN", token).putString("userUUID", data.userUUID).commit()) {
                                // A device UUID is generated only when DeviceUUIDUtil reports one
                                // is needed, and always before the main screen starts.
                                if (DeviceUUIDUtil.isNeedCreateDeviceUUID(getApplicationContext())) {//需要创建 设备标识
                                    DeviceUUIDUtil.generateDeviceUUID(getApplicationContext());
                                }
                                gotoMain();
                            }
                        }
                    }
                }


            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops pending ticks from updating the button after the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    private void gotoMain() {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        // Finishing removes the login screen so going back does not return to it.
        finish();
    }

    private void gotoRegistForResult() {
        Intent intent = new Intent(getApplicationContext(), RegistActivity.class);
        // Passes the phone read on the last button tap, if any, so registration can prefill it.
        if(!TextUtils.isEmpty(phone)){
            intent.putExtra("phone",phone);
        }
        // Request code 1 is what onActivityResult matches.
        startActivityForResult(intent,1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to request 1 is used, and the returned phone replaces the field
        // text only when non-empty.
        if(requestCode==1 && resultCode==RESULT_OK){
            String phone = data.getStringExtra("phone");
           if(!TextUtils.isEmpty(phone)){
               etPhone.setText(phone);
           }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and can show toasts and dialogs; codes 1 and 12 are literals sent by the code-request and
     * login callbacks.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Toast.makeText(getApplicationContext(), "获取验证码失败，请稍后重试！！", Toast.LENGTH_SHORT).show();
                    break;
                case 12:
                    Toast.makeText(getApplicationContext(), "登录失败，请重新获取验证码！！", Toast.LENGTH_SHORT).show();
                    break;
                case AppGlobals.MSG_WHAT_LOGIN_INCORRECTED_PASSWORD:
                    Toast.makeText(getApplicationContext(), "验证码错误！！", Toast.LENGTH_SHORT).show();
                    break;
                case AppGlobals.MSG_WHAT_LOGIN_USER_NOT_REG:
                   goRegNotic();
                    break;
                case AppGlobals.MSG_WHAT_CONNECT_FAILURE:
                    Toast.makeText(getApplicationContext(), "失败：连接服务器异常，请稍后再试！！", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void goRegNotic() {
        CommonDialog dialog =new CommonDialog(this);
        // The positive button opens registration for a result and closes the dialog; the negative
        // one only closes it.
        dialog.setMessage("您的手机号暂未注册，请前往注册").setTitle("温馨提示").setPositive("去注册")
                .setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
                    @Override
                    public void onPositiveClick() {
                        gotoRegistForResult();
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegtiveClick() {
                        dialog.dismiss();
                    }
                }).show();
    }
}
