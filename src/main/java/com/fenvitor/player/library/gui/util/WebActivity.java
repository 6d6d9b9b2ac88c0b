/*
 * Opens a screen that loads a URL into a WebView under a title bar; openUrl packs the title and
 * URL as Intent extras, and onCreate reads them back.
 */
package com.fenvitor.player.library.gui.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.gui.BaseActivity;

/**
 * Shows a web page with its title.
 */
public class WebActivity extends BaseActivity {

    private static final String KEY_TITLE = "title";
    private static final String KEY_URL = "url";

    public static void openUrl(Context context, String title, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The web_activity layout must contain the bar_title and pool_webview views looked up
        // below, since a missing view makes the following calls fail on null.
        setContentView(R.layout.web_activity);
        ((TextView) findViewById(R.id.bar_title)).setText(getIntent().getStringExtra(KEY_TITLE));
        WebView webView = (WebView) findViewById(R.id.pool_webview);
        // Without a WebViewClient, links clicked in the page are handed to an outside browser;
        // with this default client they load in this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(KEY_URL));
    }
}
