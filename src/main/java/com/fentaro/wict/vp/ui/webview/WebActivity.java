/*
 * Shows a web page under a fixed title, with a progress bar visible while a page loads. onCreate
 * finds the views, wires the back button and then loads, in that order because loadData uses the
 * webview and progressBar that initView sets. The page address comes from the launching Intent,
 * and the back key walks the WebView's history before leaving the activity.
 */
package com.fentaro.wict.vp.ui.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fentaro.wict.vp.R;

public class WebActivity extends AppCompatActivity implements View.OnClickListener {

    private WebView webview;
    TextView tvTitle;
    ImageButton ivBack;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        initView();
        setListener();
        loadData();
    }

    private void setListener() {
        ivBack.setOnClickListener(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadData() {
        // The URL is read from the Intent's action string, not from an extra.
        String url = getIntent().getAction();
        // Passing true also deletes disk-cached files, so every open fetches the page again.
        webview.clearCache(true);
        WebViewClient wvc = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The bar shows from each page's start to its finish, including pages reached by
                // links.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }
        };

        WebSettings webSetting = webview.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setAllowUniversalAccessFromFileURLs(false);
        webSetting.setAllowContentAccess(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setAllowFileAccessFromFileURLs(false);

        // The client is set before loadUrl so the first load's start and finish reach it.
        webview.setWebViewClient(wvc);
        webview.loadUrl(url);
    }

    private void initView() {
        webview = findViewById(R.id.webview);
        tvTitle = findViewById(R.id.tv_title_activity);
        ivBack = findViewById(R.id.iv_action_back);
        tvTitle.setText("我的接触图谱");

        progressBar = findViewById(R.id.pb_loading);
    }

    @Override
    public void onClick(View v) {
        // onBackPressed does not go through onKeyDown, so this button closes the page without
        // stepping back through web history.
        onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
