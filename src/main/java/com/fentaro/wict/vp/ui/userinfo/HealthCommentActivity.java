/*
 * Shows one of several fixed web pages in a WebView, with a matching title, chosen by the intent
 * extra "type". initInfo picks the title and page address, and may show a settings button.
 * initView and initWebView then use those values, so initInfo must run first. Clicks on that
 * button open the app's settings screen through DeviceBrandUtil.
 */
package com.fentaro.wict.vp.ui.userinfo;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fentaro.wict.vp.R;
import com.fentaro.wict.vp.utils.DeviceBrandUtil;

public class HealthCommentActivity extends AppCompatActivity implements View.OnClickListener {

    WebView webView;
    ProgressBar progressBar;
    private String title;
    private String url;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_comment_web);

        initInfo();

        initView();
        initWebView();

    }

    private void initInfo() {
        // A missing extra gives 0, and any value outside 1 to 5 keeps the health-declaration page
        // set just below. Types 1 and 5 load the same page with different titles, and type 2 loads
        // "/#/yhfw".
        int type = getIntent().getIntExtra("type", 0);
        String baseH5Url = "http://portal.site.example";
        title = "健康申报说明";
        url = baseH5Url + "/#/jksb";
        if (type == 1) {
            title = "健康出行管家隐私政策";
            url = baseH5Url + "/#/yszc";

        } else if (type == 2) {
            title = "健康出行管家用户服务协议";
            url = baseH5Url + "/#/yhfw";
        } else if (type == 3) {
            title = "关于我们";
            url = baseH5Url + "/#/about";
        } else if (type == 4) {
            title = "帮助中心";
            // Only the help page receives the device brand as a query parameter.
            url = baseH5Url + "/#/help" + "?brand=" + DeviceBrandUtil.getBrand();
            // Works here because setContentView has already run in onCreate.
            addSettingsButton();
        } else if (type == 5) {
            title = "隐私政策";
            url = baseH5Url + "/#/yszc";
        }


    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.tv_title_activity);
        tvTitle.setText(title);
        findViewById(R.id.iv_action_back).setOnClickListener(this);
        findViewById(R.id.tv_go_settings).setOnClickListener(this);
        webView = findViewById(R.id.webview_comment);
        progressBar = findViewById(R.id.pb_loading);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // Shows the progress bar while each page loads and hides it when the load finishes.
        WebViewClient myWebViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        };
        WebSettings settings = webView.getSettings();
        // JavaScript and web storage are on; file and file-URL access are off, content access is
        // on.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        webView.setWebViewClient(myWebViewClient);

        // Loads the address chosen in initInfo once, when the activity is created.
        webView.loadUrl(url);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_action_back:
                onBackPressed();
                break;
            case R.id.tv_go_settings:
                DeviceBrandUtil.showAppSettings(this);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity even if the page has its own history; back never steps back inside
        // the WebView.
        finish();
        super.onBackPressed();

    }


    private void addSettingsButton() {
        //显示 申请权限
        View settingsBtn = findViewById(R.id.tv_go_settings);
        settingsBtn.setVisibility(View.VISIBLE);
    }


}
