/*
 * Shows a health declaration form for the disease id kept in preferences and posts the user's
 * answers. onCreate builds the views, wires the clicks, then fetches the item list into datas,
 * which the adapter displays. Submitting needs the read box ticked, and the adapter's request must
 * cover every loaded item's title before it is sent as JSON. Network callbacks run off the main
 * thread, so they either post a Runnable through runOnUiThread or send a code to the main-looper
 * handler. The handler then shows a toast, or closes the screen on success.
 */
package com.fentaro.wict.vp.ui.userinfo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fentaro.wict.vp.R;
import com.fentaro.wict.vp.bean.ApiResponse;
import com.fentaro.wict.vp.bean.CustomerHealthReportAddReq;
import com.fentaro.wict.vp.bean.HealthReportItem;
import com.fentaro.wict.vp.ui.userinfo.adapter.HealthReportAdapter;
import com.fentaro.wict.vp.utils.AppGlobals;
import com.fentaro.wict.vp.utils.NetUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HealthReportActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "HealthReportActivity";

    Button btCommit;
    CheckBox cbReaded;

    TextView tvHealthComment;
    RecyclerView recyclerView;
    ProgressBar pbLoading;
    /**
     * The adapter is built on this same list object, so it must be refilled in place and never
     * reassigned; chekData also reads its titles as the set of required answers.
     */
    List<HealthReportItem> datas;
    HealthReportAdapter reportAdapter;

    int diseaseId;
    SharedPreferences spf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_report);
        initView();
        setListener();
        loadData();
    }

    private void initView() {
        spf = getSharedPreferences("data", Context.MODE_PRIVATE);
        // Falls back to 1 when no disease id has been stored; the same id goes into both the list
        // query and the submit body.
        diseaseId = spf.getInt("diseaseId", 1);
        datas = new ArrayList<>();

        TextView textTitle = findViewById(R.id.tv_title_activity);
        textTitle.setText("健康申报");

        btCommit = findViewById(R.id.btn_commit);
        cbReaded = findViewById(R.id.ck_readed);
        tvHealthComment = findViewById(R.id.tv_health_comment);

        recyclerView = findViewById(R.id.rv_report_item);
        pbLoading = findViewById(R.id.pb_loading);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        reportAdapter = new HealthReportAdapter(this, datas);
        recyclerView.setAdapter(reportAdapter);
    }

    private void setListener() {
        findViewById(R.id.iv_action_back).setOnClickListener(this);
        btCommit.setOnClickListener(this);
        tvHealthComment.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_action_back:
                this.onBackPressed();
                break;
            case R.id.tv_health_comment:
                goComment();
                break;
            case R.id.btn_commit:
                // The read box is checked here on every click, so unticking it after reading
                // blocks the next submit again.
                if (cbReaded.isChecked()) {
                    updateData();
                } else {
                    myToast("请阅读健康申报说明！");
                }
                break;
        }
    }


    private void goComment() {
        Intent intent = new Intent(this, HealthCommentActivity.class);
        intent.putExtra("type", 0);
        startActivity(intent);
    }

    private void loadData() {
        String url = "/vp-manager/bff/disease-health-info/list?diseaseId=" + diseaseId;
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onFailure: " + e.getMessage());
                handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This runs on OkHttp's background thread, so views are not touched until the work
                // is handed to runOnUiThread below.
                String rspStr = response.body().string();
                Log.i(TAG, "onResponse: 健康申报项->" + rspStr);
                Type type = new TypeToken<ApiResponse<List<HealthReportItem>>>() {
                }.getType();
                ApiResponse<List<HealthReportItem>> rspObj = ApiResponse.parse(rspStr, type);
                // Only a "000000" code fills the list and hides the progress bar. Any other code
                // leaves the spinner showing and the list unchanged; a body that is no reply is
                // shown as a connection failure.
                if (rspObj == null) {
                    handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
                } else if (rspObj.code.equals("000000") && rspObj.data != null) {
                    // 回主线程刷新数据
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing and adding into the existing list, rather than assigning a
                            // new one, keeps the adapter's reference valid before it is notified.
                            datas.clear();
                            datas.addAll(rspObj.data);
                            pbLoading.setVisibility(View.GONE);
                            reportAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        };
        NetUtil.getRequest(url).enqueue(callback);
    }

    void updateData() {
        // 数据验证，完整才提交
        CustomerHealthReportAddReq addReq = reportAdapter.getAddReq();
        if (!chekData(addReq)) {
            myToast("请确认数据完整");
            return ;
        }
        // The disease id is set only after validation passes, just before the request is
        // serialised.
        addReq.diseaseId = diseaseId;

        Gson gson = new Gson();

        String url = "/vp-manager/bff/customer-health-report/create";
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onFailure: " + e.getMessage());
                handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String rspStr = response.body().string();
                Log.i(TAG, "onResponse: " + rspStr);
                // Parsed as a raw ApiResponse because only code and description are read from the
                // reply.
                ApiResponse apiResponse = ApiResponse.parse(rspStr, ApiResponse.class);
                if (apiResponse == null) {
                    handler.sendEmptyMessage(AppGlobals.MSG_WHAT_CONNECT_FAILURE);
                } else if (apiResponse.code.equals("000000")) {
                    handler.sendEmptyMessage(AppGlobals.MSG_WHAT_OK);
                } else {
                    Message message = handler.obtainMessage();
                    message.what = AppGlobals.MSG_WHAT_REQUEST_FAILURE;
                    // The server's description travels in msg.obj and is appended to the failure
                    // toast by the handler.
                    message.obj = apiResponse.description;
                    handler.sendMessage(message);
                }
            }
        };
        RequestBody body = RequestBody.create(gson.toJson(addReq), NetUtil.JSON);
        NetUtil.postRequest(url, body).enqueue(callback);
    }

    /**
     * 对数据进行校验，检测实体是否完整
     */
    private boolean chekData(CustomerHealthReportAddReq request) {
        // Sorts the request's own list by infoId ascending, so the posted JSON lists details in
        // that order; the sort does not affect the boolean returned.
        Collections.sort(request.detailList, new Comparator<CustomerHealthReportAddReq.DetailListBean>() {
            @Override
            public int compare(CustomerHealthReportAddReq.DetailListBean o1, CustomerHealthReportAddReq.DetailListBean o2) {
                return o1.infoId - o2.infoId;
            }
        });
        List<String> std = new ArrayList<>();
        for (HealthReportItem healthReportItem : datas) {
            std.add(healthReportItem.title);
        }
        List<String> act = new ArrayList<>();
        for (CustomerHealthReportAddReq.DetailListBean detailListBean : request.detailList) {
            act.add(detailListBean.infoTitle);
        }
        // True when every loaded title occurs among the submitted titles; extra or repeated
        // answers don't matter. E.g. loaded [A, B] with answers [B, A, A] passes, while answers
        // [A] fail.
        return act.containsAll(std);
    }

    private void commitSuccess() {
        myToast("申报成功");
        this.finish();
    }


    void myToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Bound to the main looper so background callbacks can reach the UI thread. A connection
     * failure in either the list load or the submit shows the same toast.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case AppGlobals.MSG_WHAT_CONNECT_FAILURE:
                    myToast("连接服务器异常，请稍后再试！！");
                    break;
                case AppGlobals.MSG_WHAT_OK:
                    commitSuccess();
                    break;
                case AppGlobals.MSG_WHAT_REQUEST_FAILURE:
                    myToast("申报失败：" + msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

}
