/*
 * Fetches a news-page address for the disease id stored in the "data" preferences and shows that
 * page in an embedded WebView. onCreateView sets up the views and starts the fetch. The reply
 * arrives on a network thread, stores newsUrl, and posts loadNews to the UI thread only if the
 * fragment is visible. onHiddenChanged either fetches the address again or reloads the page each
 * time the fragment is shown. newsUrl is the state these paths share, and an empty value means the
 * address is not known yet.
 */
package com.fentaro.wict.vp.ui.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fentaro.wict.vp.R;
import com.fentaro.wict.vp.bean.ApiResponse;
import com.fentaro.wict.vp.bean.DiseaseInformationSiteRsp;
import com.fentaro.wict.vp.utils.NetUtil;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class NewsFragment extends Fragment {

    public static final String TAG = "NewsFragment";
    private WebView webview;
    private ProgressBar pbLoad;
    /**
     * Written by the network callback and read by loadNews on the UI thread; stays null until a
     * successful reply arrives.
     */
    private String newsUrl;
    /**
     * Assigned in initView and read by getLoadNewsUrl, so initView has to run before the first
     * fetch.
     */
    private SharedPreferences spf;
    private boolean isLoadFinish;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        // Must come before getLoadNewsUrl, because that method builds its query from spf, which is
        // only set here.
        initView(view);

        getLoadNewsUrl();
        return view;
    }

    //获取资讯链接
    private void getLoadNewsUrl() {
        // The disease id falls back to 1 when none is stored; a stored 3 gives
        // "...fetch?diseaseId=3".
        String url = "/vp-manager/bff/disease-information-site/fetch?diseaseId=" + spf.getInt("diseaseId", 1);
        // enqueue returns at once and the callbacks run on an OkHttp worker thread, so any view
        // work inside them has to be posted to the UI thread.
        NetUtil.getRequest(url).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only logs; newsUrl keeps its old value, so the next time the fragment is
                // unhidden it requests the address again.
                Log.e(TAG, "onFailure: 获取病毒资讯链接失败" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so its text is kept here for both the log and
                // the parse.
                String rspJson = response.body().string();
                Log.i(TAG, "onResponse: " + rspJson);
                // The TypeToken makes data come back as DiseaseInformationSiteRsp, which is why
                // the cast on the next statement holds.
                ApiResponse apiResponse = ApiResponse.parse(rspJson, new TypeToken<ApiResponse<DiseaseInformationSiteRsp>>() {
                }.getType());
                // Only code "000000" with a site counts as success. Any other reply leaves
                // newsUrl empty, so the next unhide fetches it again.
                if (apiResponse != null && apiResponse.code.equals("000000") && apiResponse.data != null) {
                    newsUrl = ((DiseaseInformationSiteRsp) apiResponse.data).url;

                    // If the fragment is not visible now, the page loads later, when
                    // onHiddenChanged finds newsUrl already set. A fragment that has left its
                    // activity loads nothing.
                    FragmentActivity activity = getActivity();
                    if (getUserVisibleHint() && activity != null) {
                        // WebView calls are only allowed on the UI thread, and this callback runs
                        // on a network thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadNews();
                            }
                        });

                    }
                }


            }
        });
    }

    private void initView(View view) {

        // Private "data" preferences of the host activity; AuthenticationActivity clears this same
        // file when the user logs out.
        spf = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
        TextView tvTitle = view.findViewById(R.id.tv_title_activity);
        tvTitle.setText("资讯");

        view.findViewById(R.id.iv_action_back).setVisibility(View.INVISIBLE);

        pbLoad = view.findViewById(R.id.pb_loading);
        webview = view.findViewById(R.id.webview_news);

        // Shows the spinner when each page load starts and hides it when the load finishes,
        // including loads caused by goBack.
        WebViewClient myWebViewClient = new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pbLoad.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pbLoad.setVisibility(View.GONE);
                isLoadFinish = true;
            }
        };
        WebSettings settings = webview.getSettings();
        // JavaScript, DOM storage and database storage are on for the web page; file access and
        // file-URL access are off, content access is on.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Together with the wide viewport, the page is laid out to the screen width instead of
        // zoomed in.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        webview.setWebViewClient(myWebViewClient);

        webview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A repeat count of 0 reacts only to the first event of a held key, so holding
                // back moves one page, not many.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    // 表示按返回键 时的操作
                    if (webview != null && webview.canGoBack()) {
                        webview.goBack();   // 表示按返回键 时的操作
                        return true;    // 已处理
                    }
                }
                // Returning false when there is no history lets the back key reach the activity as
                // usual.
                return false;
            }
        });


        // The spinner shows from the start, before the address is known, and is hidden only by
        // onPageFinished.
        pbLoad.setVisibility(View.VISIBLE);

    }


    /**
     * Runs only when the fragment is shown or hidden, not when it is first created, so the first
     * load depends on the network callback.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (TextUtils.isEmpty(newsUrl)) {
                getLoadNewsUrl();
            } else {
                loadNews();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Caller must be on the UI thread with newsUrl set.
     */
    private void loadNews() {
        webview.loadUrl(newsUrl);
    }

}
