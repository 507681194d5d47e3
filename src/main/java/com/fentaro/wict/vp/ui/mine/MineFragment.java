/*
 * Fills the profile tab: it fetches the customer record for the stored user id, checks for a newer
 * app version, and offers profile, about, help, logout and update actions. Both requests finish on
 * OkHttp callback threads and report back only through handler, which runs on the main looper.
 * Message codes link the two sides: the OK code carries the customer, 1 a server error text, the
 * connect-failure code a retry, 10 version info with arg1 marking a manual check, and 11 no update
 * found. initView must load spf before loadData reads the user id.
 */
package com.fentaro.wict.vp.ui.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fentaro.wict.vp.R;
import com.fentaro.wict.vp.bean.ApiResponse;
import com.fentaro.wict.vp.bean.CustomerDetailRsp;
import com.fentaro.wict.vp.bean.CustomerVersionRsp;
import com.fentaro.wict.vp.ui.login.LoginActivity;
import com.fentaro.wict.vp.ui.userinfo.AuthenticationActivity;
import com.fentaro.wict.vp.ui.userinfo.HealthCommentActivity;
import com.fentaro.wict.vp.ui.userinfo.UserInfoActivity;
import com.fentaro.wict.vp.utils.AppGlobals;
import com.fentaro.wict.vp.utils.CommonDialog;
import com.fentaro.wict.vp.utils.NetUtil;
import com.fentaro.wict.vp.utils.PhoneUtils;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MineFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "MineFragment";

    private LinearLayout llActionAuthentication;
    private LinearLayout llActionAboutUs;
    private LinearLayout llActionHelp;

    private ImageButton ibBack;
    private TextView tvTitle;
    private TextView tvUser;
    private TextView tvPhone;
    private ImageView ivHead;
    private TextView tvExit;
    private TextView tvVersion;

    private CustomerDetailRsp userInfo;

    private TextView tvUpdateTag;

    private CommonDialog updateDialog;
    private String updateUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        initView(view);
        setListener();
        // Order matters: initView sets spf and the views, setListener needs those views, and
        // loadData reads spf.
        loadData();

        // true marks the check as automatic, so failures stay silent and no dialog or toast
        // appears; only the update tag can change.
        checkUpdate(true);
        return view;
    }


    /**
     * Shared by loadData, loginOut and loadUserInfo, and each of them may clear it to drop the
     * stored login.
     */
    SharedPreferences spf;

    private void initView(View view) {
        spf = getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        ibBack = view.findViewById(R.id.iv_action_back);
        ibBack.setVisibility(View.INVISIBLE);
        tvTitle = view.findViewById(R.id.tv_title_activity);
        tvTitle.setText("我的");

        tvUser = view.findViewById(R.id.tv_user_info);
        tvPhone = view.findViewById(R.id.tv_user_phone);
        ivHead = view.findViewById(R.id.iv_head);

        llActionAuthentication = view.findViewById(R.id.ll_action_authentication);
        tvExit = view.findViewById(R.id.tv_exit);

        llActionAboutUs = view.findViewById(R.id.ll_action_about_us);
        llActionHelp = view.findViewById(R.id.ll_action_help);

        tvVersion = view.findViewById(R.id.tv_version_name);
        tvVersion.setText(String.format(getContext().getResources().getString(R.string.version), PhoneUtils.getVersionName(getContext())));

        tvUpdateTag = view.findViewById(R.id.tv_update_tag);
    }

    private void loadData() {
        // The default "0" means a missing key passes the empty check and the request goes out with
        // 0 as the id. Only a stored empty value takes the exit branch.
        String uuid = spf.getString("userUUID", "0");
        if (TextUtils.isEmpty(uuid)) {
            Toast.makeText(getContext(), "获取用户id失败，请稍后重新登录！", Toast.LENGTH_SHORT).show();
            spf.edit().clear().apply();
            // The 2 s delay lets the toast appear before the activity finishes and the process
            // exits.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getActivity().finish();
                    System.exit(0);
                }
            }, 2000);
            return;
        }

        // The user id forms the last path segment of the lookup url. Callbacks run off the main
        // thread, so results go through handler rather than touching views.
        NetUtil.getRequest("/vp-manager/bff/customer/find-by-user-uuid/" + uuid).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onFailure: 获取用户信息失败：" + e.getMessage());
                handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.i(TAG, "onResponse: 获取用户信息result->" + result);
                ApiResponse<CustomerDetailRsp> res = ApiResponse.parse(result, new TypeToken<ApiResponse<CustomerDetailRsp>>() {
                }.getType());
                // A body that is no reply counts as a connection failure.
                if (res == null) {
                    handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
                    return;
                }
                String code = res.code;
                // Only "000000" counts as success; any other code sends its message text under
                // code 1 for a toast. A success with null data still goes out and makes
                // loadUserInfo log the user out.
                if ("000000".equals(code)) {
                    CustomerDetailRsp data = res.data;
                    Message msg = handler.obtainMessage();
                    msg.what = AppGlobals.MSG_WHAT_OK;
                    msg.obj = data;
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.obj = res.message;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Built on the main looper so handleMessage may update views whichever thread sent the
     * message.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // A reply that comes after the fragment has left its activity has nothing to show.
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case AppGlobals.MSG_WHAT_OK:
                    CustomerDetailRsp data = (CustomerDetailRsp) msg.obj;
                    loadUserInfo(data);
                    break;
                case 1:
                    myToast("获取用户信息失败：" + msg.obj);
                    break;
                case AppGlobals.MSG_WHAT_CONNECT_FAILURE:
                    myToast("连接服务器异常！");
                    // This re-issues the request after 3 s, so it repeats for as long as each
                    // attempt fails and the fragment lives.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadData();
                        }
                    }, 3000);
                    break;
                case 10:
                    // arg1 was set by checkUpdate: 0 for the automatic check at start, 1 for a tap
                    // on the version text or update tag.
                    CustomerVersionRsp version = (CustomerVersionRsp) msg.obj;
                    int msgType = msg.arg1;
                    noticeUpdate(version, msgType);
                    break;
                case 11:
                    myToast("暂未发现新版本");
                    break;
            }
        }
    };


    @Override
    public void onDestroy() {
        // Removes pending messages and posted runnables, which stops the retry loop, the delayed
        // exit and the delayed verification launch from running after the fragment is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void setListener() {
        llActionAuthentication.setOnClickListener(this);
        llActionAboutUs.setOnClickListener(this);
        llActionHelp.setOnClickListener(this);

        tvExit.setOnClickListener(this);
        tvUpdateTag.setOnClickListener(this);
        tvVersion.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_action_authentication:
                gotoUserInfo();
                break;
            case R.id.ll_action_about_us:
                gotoAboutUs();
                break;
            case R.id.ll_action_help:
                gotoHelp();
                break;
            case R.id.tv_exit:
                exit();
                break;
            case R.id.tv_update_tag:
                checkUpdate(false);
                break;
            // Tapping the version text and tapping the update tag both run a manual check, which
            // reports its result either way.
            case R.id.tv_version_name:
                checkUpdate(false);
                break;

        }
    }

    /**
     * About and help open the same activity and differ only in the type extra, 3 or 4.
     */
    private void gotoAboutUs() {
        Intent intent = new Intent(getContext(), HealthCommentActivity.class);
        intent.putExtra("type", 3);
        startActivity(intent);
    }

    private void gotoHelp() {
        Intent intent = new Intent(getContext(), HealthCommentActivity.class);
        intent.putExtra("type", 4);
        startActivity(intent);
    }

    /**
     * Only the positive button leads to loginOut; the negative one just closes the dialog.
     */
    private void exit() {
        CommonDialog commonDialog = new CommonDialog(getContext());
        commonDialog.setTitle("温馨提示").setMessage("是否退出登录？").setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                commonDialog.dismiss();
                loginOut();
            }

            @Override
            public void onNegtiveClick() {
                commonDialog.dismiss();
            }
        }).show();

    }

    void loginOut() {
        // Asks the server to end the token, sending an empty JSON object as the body. A network
        // failure is only logged, so the user stays logged in and on screen.
        NetUtil.postRequest("/bench-token/destory", RequestBody.create("{}", NetUtil.JSON)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onFailure: 退出" + e.getMessage());

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.i(TAG, "onResponse:退出 " + result);
                ApiResponse res = ApiResponse.parse(result, ApiResponse.class);
                // Success here is the code "success". Any parsed reply with another code, or no
                // parseable reply, still shows a toast, clears the stored data and finishes the
                // activity, so logout ends locally whatever the server says.
                if (res != null && res.code.equals("success")) {
                    spf.edit().clear().commit();
                    getActivity().finish();
                } else {
                    // The toast needs the main thread, so this branch hops there before clearing
                    // and finishing.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            myToast(res == null ? "连接服务器异常！" : res.message);
                            spf.edit().clear().commit();
                            getActivity().finish();
                        }
                    });
                }
            }
        });
    }


    private void gotoUserInfo() {
        Intent intent = new Intent(getContext(), UserInfoActivity.class);
        startActivity(intent);
    }

    /**
     * A null customer means the stored login is unusable, so preferences are cleared and the user
     * is sent back to the login screen.
     */
    private void loadUserInfo(CustomerDetailRsp rsp) {
        if (rsp == null) {
            spf.edit().clear().apply();
            myToast("未请求到用户数据，请重新登录");
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
            getActivity().finish();
            return;
        }
        userInfo = rsp;
        tvUser.setText(String.format("%s", rsp.name));
        tvPhone.setText(String.format("%s", rsp.mobile));
        // An empty name is taken as not yet verified; after the toast, the verification screen
        // opens 1 s later with the phone and id.
        if (TextUtils.isEmpty(rsp.name)) {
            myToast("当前还未实名认证，请立即认证！");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gotoAuth(rsp);
                }
            }, 1000);
        }
    }

    private void gotoAuth(CustomerDetailRsp rsp) {
        Intent intent = new Intent(getActivity(), AuthenticationActivity.class);
        intent.putExtra("phone", rsp.mobile);
        intent.putExtra("userId", rsp.id);
        // Request code 10 is the one onActivityResult waits for.
        startActivityForResult(intent, 10);
    }

    private void myToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Either result reloads the customer. If the name is still empty, the reload raises the
        // toast and opens verification again, so the prompt repeats until the name is filled.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                loadData();
            } else {
                myToast("认证未成功，请重新登录认证！");
                loadData();
            }
        }
    }

    void checkUpdate(Boolean isAuto) {
        NetUtil.getRequest("/vp-manager/bff/app-version-info/last-version?os=android").enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed automatic check stays silent; a manual one reports no new version
                // rather than an error.
                if (!isAuto) {
                    handler.sendEmptyMessage(11);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                ApiResponse<CustomerVersionRsp> res = ApiResponse.parse(result, new TypeToken<ApiResponse<CustomerVersionRsp>>() {
                }.getType());
                // A reply counts only with code "000000" and non-null data; anything else is
                // treated like a failure.
                if (res != null && res.code.equals("000000") && res.data != null) {
                    CustomerVersionRsp version = res.data;
                    Message message = handler.obtainMessage();
                    message.what = 10;
                    message.obj = version;
                    message.arg1 = isAuto ? 0 : 1;
                    handler.sendMessage(message);
                } else {
                    if (!isAuto) {
                        handler.sendEmptyMessage(11);
                    }
                }
            }
        });
    }

    private void noticeUpdate(CustomerVersionRsp version, int msgType) {
        // Compares the server's versionCode with the installed one. For example, server 12 against
        // installed 11 shows the update tag and, on a manual check, the dialog; server 11 hides
        // the tag, and a manual check shows a toast.
        if (version.versionCode > PhoneUtils.getVersionCode(getContext())) {
            tvUpdateTag.setVisibility(View.VISIBLE);
            if (msgType == 1) {
                showUpdate(version.downloadUrl);
            }
        } else {
            tvUpdateTag.setVisibility(View.INVISIBLE);
            if (msgType == 1) {
                myToast("暂未发现新版本");
            }
        }
    }

    void showUpdate(String url) {
        // The dialog is built once and reused. Its click listener opens the url of the latest
        // call.
        updateUrl = url;
        if (updateDialog == null) {
            updateDialog = new CommonDialog(getContext());
            updateDialog.setTitle("应用更新").setMessage("应该发现新版本，请前往更新").setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
                @Override
                public void onPositiveClick() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                    startActivity(intent);
                    updateDialog.dismiss();
                }

                @Override
                public void onNegtiveClick() {
                    updateDialog.dismiss();
                }
            });
        }
        // Skips show while the dialog is open, so repeated taps never stack a second show.
        if (!updateDialog.isShowing()) {
            updateDialog.show();
        }
    }
}
