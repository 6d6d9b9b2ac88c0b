/*
 * Shows a station's page in a WebView and lets the user follow the station or post a message after
 * signing in through OAuth. onCreate reads the keys, the callback URL and the station URL from
 * resources, wires the buttons in initUI, then posts checkTwitterAuth. With a stored token, that
 * runnable builds the shared client and opens the station page. Otherwise a background thread
 * fetches a request token and showLoginDialog loads the login page. The WebView client catches the
 * callback URL, trades the verifier for an access token, saves it in Settings and posts
 * checkTwitterAuth again, which now takes the stored-token branch.
 */
package com.fenvitor.player.library.gui.station.social;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.util.Settings;
import com.google.inject.Inject;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterActivity extends RoboActivity {
    /**
     * Intent extra holding text that, when present, is placed in the compose box.
     */
    public static final String KEY_MESSAGE = "message";

    static final String IEXTRA_AUTH_URL = "auth_url";
    static final String IEXTRA_OAUTH_VERIFIER = "oauth_verifier";
    static final String IEXTRA_OAUTH_TOKEN = "oauth_token";

    @InjectView(tag = "tw_webview")
    private WebView twWebview;

    @InjectView(tag = "open_browser")
    private Button openInBrowser;

    @InjectView(tag = "follow_btn")
    private Button followBtn;

    @InjectView(tag = "send_tweet")
    private Button sendTweet;

    @InjectView(tag = "compose_tweet")
    private EditText composeTweet;

    @InjectView(tag = "bottom_panel")
    private LinearLayout bottomPanel;

    @InjectView(tag = "top_panel")
    private LinearLayout topPanel;

    @Inject
    private Settings settings;

    /**
     * Static, so every instance of this activity shares it. It stays null until checkTwitterAuth
     * finds a stored token, and the follow and tweet buttons test it to decide whether to restart
     * sign-in.
     */
    private static Twitter twitter = null;

    /**
     * Set on a background thread in checkTwitterAuth and read later on the callback, where this
     * same token must be passed with the verifier to obtain the access token.
     */
    private static RequestToken requestToken;

    @Inject
    private DataManager dataManager;

    private String CALLBACK_URL = null;
    private String LOG_TAG = "AUDIONOW:TWITTER";
    private AccessToken accessToken;
    private String stationTwitterUrl = null;
    private String CONSUMER_KEY = null;
    private String CONSUMER_SECRET = null;
    private String message;
    private String stationTwitter = null;

    /**
     * Created with the activity, so it binds to that thread's looper; background threads post to
     * it to get back to the UI thread.
     */
    private Handler handler = new Handler();
    private Runnable checkTwitterAuth = new Runnable() {
        public void run() {
            // Only the stored token is tested here; the secret is read from settings without a
            // check.
            if (isTokenAvailable()) {
                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey(CONSUMER_KEY);
                builder.setOAuthConsumerSecret(CONSUMER_SECRET);
                Configuration configuration = builder.build();
                accessToken = new AccessToken(settings.getTwitterToken(), settings.getTwitterSecret());
                // Built with the consumer key and secret plus the user's token, so the follow and
                // tweet calls can use it directly.
                twitter = new TwitterFactory(configuration).getInstance(accessToken);
                bottomPanel.setVisibility(View.VISIBLE);
                twWebview.loadUrl(stationTwitterUrl);

            } else {
                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey(CONSUMER_KEY);
                builder.setOAuthConsumerSecret(CONSUMER_SECRET);
                Configuration configuration = builder.build();

                // There is no access token yet, so this client only serves to obtain a request
                // token.
                final Twitter oauthTwitter = new TwitterFactory(configuration).getInstance();

                // Fetching the request token is network work, so it runs off the UI thread and
                // hands the WebView update back through the handler.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            requestToken = oauthTwitter.getOAuthRequestToken(CALLBACK_URL);
                            if (requestToken == null) {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        } catch (TwitterException e) {
                            e.printStackTrace();
                            setResult(RESULT_CANCELED);
                            finish();
                        }

                        // showLoginDialog touches the WebView, so it is posted to the handler
                        // rather than run on this thread.
                        handler.post(showLoginDialog);
                    }
                }).start();
            }
        }
    };

    private Runnable showLoginDialog = new Runnable() {
        public void run() {
            // A null token means the fetch failed, so the activity ends with RESULT_CANCELED
            // instead of loading a page.
            if (requestToken != null) {
                twWebview.loadUrl(requestToken.getAuthenticationURL());
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_activity);

        message = getIntent().getStringExtra(KEY_MESSAGE);
        CONSUMER_KEY = getResources().getString(R.string.cfg_twitter_consumerkey);
        CONSUMER_SECRET = getResources().getString(R.string.cfg_twitter_consumersecret);
        // shouldOverrideUrlLoading compares every URL against this prefix to detect the end of
        // sign-in.
        CALLBACK_URL = "oauth://" + getResources().getString(R.string.cfg_twitter_callback_host);
        stationTwitterUrl = getResources().getString(R.string.cfg_twitter_url);

        // get twitter name
        stationTwitter = stationTwitterUrl.substring(stationTwitterUrl.lastIndexOf('/') + 1);
        // The name is the last path segment of the station URL: a URL ending in /station gives
        // @station. A URL ending in a slash gives an empty name, and the top panel is hidden.
        if (stationTwitter.length() > 0) {
            if (stationTwitter.charAt(0) != '@') {
                stationTwitter = "@" + stationTwitter;
            }
        } else {
            topPanel.setVisibility(View.GONE);
        }

        initUI();

        // Posted rather than called, so the auth check runs after onCreate has returned.
        handler.post(checkTwitterAuth);
    }

    private void initUI() {
        openInBrowser.setText(dataManager.getString(R.string.tw_open_browser));
        followBtn.setText(dataManager.getString(R.string.tw_follow));
        sendTweet.setText(dataManager.getString(R.string.tw_tweet));
        composeTweet.setHint(dataManager.getString(R.string.tw_hint));

        if (message != null) {
            composeTweet.setText(message);
        }

        openInBrowser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(stationTwitterUrl));
                startActivity(intent);
            }
        });

        followBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a client, the click restarts sign-in instead of following.
                if (twitter == null) {
                    handler.post(checkTwitterAuth);
                } else {
                    // createFriendship is a network call, so it runs on its own thread; a failure
                    // is only printed.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                twitter.createFriendship(stationTwitter);
                            } catch (TwitterException e) {
                                e.printStackTrace();
                            }

                        }
                    }).start();
                }
            }
        });

        sendTweet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (twitter == null) {
                    handler.post(checkTwitterAuth);
                } else {
                    // The text is read before the box is cleared, so the thread posts what was
                    // typed at the moment of the click.
                    final String tweet = composeTweet.getText().toString();

                    composeTweet.setText("");

                    new Thread(new Runnable() {
                        public void run() {
                            try {

                                twitter.updateStatus(tweet);

                                // The activity finishes after either outcome, with RESULT_OK only
                                // when updateStatus returned without throwing.
                                setResult(RESULT_OK);

                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Twitter tweet ex:" + e.getMessage());

                                setResult(RESULT_CANCELED);
                            }

                            finish();
                        }
                    }).start();
                }

            }
        });

        WebSettings webSettings = twWebview.getSettings();
        // Lets the login and station pages loaded in this view run their scripts.
        webSettings.setJavaScriptEnabled(true);
        twWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(LOG_TAG, "onReceivedError " + errorCode + " " + description);
                // Any load error ends the activity with RESULT_CANCELED.
                setResult(RESULT_CANCELED);

                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(LOG_TAG, "shouldOverrideUrlLoading " + url);

                if (url.startsWith(CALLBACK_URL)) {

                    // "oauth_verifier=" is 15 characters long, so the text after it is taken: a
                    // URL ending in ?oauth_token=a&oauth_verifier=b yields b. If the parameter is
                    // absent, indexOf gives -1 and the cut starts at index 14.
                    final String verifier = url.substring(url.indexOf("oauth_verifier=") + 15);
                    ConfigurationBuilder builder = new ConfigurationBuilder();
                    builder.setOAuthConsumerKey(CONSUMER_KEY);
                    builder.setOAuthConsumerSecret(CONSUMER_SECRET);

                    Configuration configuration = builder.build();

                    // A fresh client without a token. This local shadows the static field, which
                    // checkTwitterAuth sets later.
                    final Twitter twitter = new TwitterFactory(configuration).getInstance();


                    new Thread(new Runnable() {
                        public void run() {
                            // Oauth
                            try {
                                // Exchanges the saved request token and the verifier for an access
                                // token, on this background thread.
                                accessToken = twitter.getOAuthAccessToken(requestToken, verifier);

                                settings.setTwitterToken(accessToken.getToken());
                                settings.setTwitterSecret(accessToken.getTokenSecret());

                                // With the token now saved, checkTwitterAuth takes its first
                                // branch, builds the shared client and opens the station page.
                                handler.post(checkTwitterAuth);

                            } catch (Exception e) {
                                Log.e(LOG_TAG, "getOAuthAccessToken ex:" + e.getMessage());

                                setResult(RESULT_CANCELED);

                                finish();
                            }
                        }
                    }).start();

                } else {
                    // Any other URL is loaded in this same view, so links never leave the
                    // activity.
                    view.loadUrl(url);
                }

                // Returning true tells the WebView that this method handled the URL.
                return true;
            }
        });
    }

    /**
     * True once a token is stored in settings, whether from an earlier run or from the callback
     * above.
     */
    private boolean isTokenAvailable() {
        return settings.getTwitterToken() != null;
    }
}
