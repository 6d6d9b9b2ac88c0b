/*
 * Shows a web poll in a WebView built in code, loading the URL passed in the intent extra
 * "poll_url" and recording in shared preferences that it was viewed. A WebViewClient closes the
 * activity when navigation reaches a URL containing "exit_poll". An inner class offers
 * JavaScript-callable methods to show a toast and to close the activity.
 */
package com.fenvitor.player.library.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.inject.Inject;

public class FlashPollActivity extends BaseActivity {

    @Inject
    private SharedPreferences sharedPreferences;

    private WebView webView;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // no normal layout
        webView = new WebView(this);

        //turn javascript on
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new ANWebViewClient());
        setContentView(webView);

        // get info from intent
        String poolUrl = getIntent().getStringExtra("poll_url");
        // Only a non-empty URL is loaded and marked; the preference key is the URL itself, so each
        // distinct poll URL gets its own viewed flag.
        if (poolUrl.length() > 0) {
            webView.loadUrl(poolUrl);
            // store in preferences that this poll was viewed
            sharedPreferences.edit().putBoolean(poolUrl, true).commit();
        }
    }


    class WebInterface {

        private Context ctx;

        WebInterface(Context context) {
            ctx = context;
        }

        @JavascriptInterface
        public void showToast(String toastMessage) {
            Toast.makeText(ctx, toastMessage, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void closeActivity() {
            // The inner class is non-static, so this finishes the enclosing activity.
            finish();
        }

    }

    /**
     * Closes the activity when the page navigates to an "exit_poll" url.
     */
    class ANWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("URL_OVERLOAD", url);

            // Returning true stops the WebView from loading the exit URL, while returning false
            // lets every other URL load inside this WebView.
            if (url.contains("exit_poll")) {
                finish();
                return true;
            }

            return false;
        }


    }


}
