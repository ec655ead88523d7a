/*
 * Shows a web page with JavaScript on, a title bar and a back arrow that finishes the activity;
 * the Back key first steps back through the page history.
 */
package cn.cj.flutter_auth_sdk.configs;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.cj.flutter_auth_sdk.R;

/**
 * Shows the protocol page at extra "url" under the title extra "name". Reached from
 * AgreementActivity's links and through the SDK's protocol action.
 */
public class CustomWebViewActivity extends Activity {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_web_view);
        String name = getIntent().getStringExtra("name");
        String url = getIntent().getStringExtra("url");
        TextView tvTitle = findViewById(R.id.tv_web_title);
        tvTitle.setText(name);
        findViewById(R.id.iv_web_back).setOnClickListener(v -> finish());
        mWebView = findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes link navigation load inside this WebView instead of being
        // handed to another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroys the WebView before the activity is torn down, so its resources go with the
        // page.
        mWebView.destroy();
        super.onDestroy();
    }
}
