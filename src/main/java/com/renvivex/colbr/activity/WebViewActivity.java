package com.renvivex.colbr.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renvivex.colbr.R;

/**
 * Shows a web page in the app: the page at extra.url under the title extra.title, as
 * SettingsFragment's legal pages ask.
 */
public class WebViewActivity extends BaseActivity {

    public static final String EXTRA_TITLE = "extra.title";
    public static final String EXTRA_URL = "extra.url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_container);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        WebView webView = new WebView(this);
        ((ViewGroup) findViewById(R.id.container)).addView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
