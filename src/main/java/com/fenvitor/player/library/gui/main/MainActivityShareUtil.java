/*
 * Shares the current radio station to Google+, Facebook, Twitter or the Android share sheet on
 * behalf of a MainActivity that it holds only weakly. The activity must call setCurrentStation and
 * onResume before any share, must forward onActivityResult, and must call onDestroy to unbind the
 * player handler. Each share fills %station_name% in a string resource with the station name, or
 * with "station - stream" while the player is playing. Shares are recorded through
 * StatisticsManager and AnalyticsManager with a platform label and the current stream entry.
 * Google+ and Facebook record only on success, while Twitter and the share sheet record when
 * launched.
 */
package com.fenvitor.player.library.gui.main;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.AnalyticsManager;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.manager.StatisticsManager;
import com.fenvitor.player.library.data.model.Entry;
import com.fenvitor.player.library.data.model.StationFull;
import com.fenvitor.player.library.gui.station.social.TwitterActivity;
import com.fenvitor.player.library.player.MediaPlayerHandler;
import com.fenvitor.player.library.player.TrackInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class MainActivityShareUtil {

    private static final String TAG = MainActivityShareUtil.class.getSimpleName();

    /**
     * Request codes passed to startIntentSenderForResult and startActivityForResult, then matched
     * again in onActivityResult.
     */
    private static final int RC_SIGN_IN = 0;
    private static final int RC_SHARE = 6;
    private static final int RC_TWITTER = 7;

    /**
     * Values stored in plusSignInProgress when onActivityResult handles the sign-in result.
     */
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_SIGN_IN = 1;
    private static final int STATE_IN_PROGRESS = 2;

    private int plusSignInProgress;

    private GoogleApiClient googleApiClient;

    /**
     * Permissions asked for at Facebook login, supplied through the configuration built in
     * setUpFacebook.
     */
    private Permission[] permissions = new Permission[]{
            Permission.EMAIL,
            Permission.PUBLISH_ACTION
    };

    /**
     * Guards against launching a second Google sign-in resolution while one is pending. It is set
     * just before the resolution intent starts, and cleared when the RC_SIGN_IN result arrives or
     * the launch throws.
     */
    private boolean connectIntentInProgress;

    private SimpleFacebook simpleFacebook;
    private SimpleFacebookConfiguration configuration;

    /**
     * Every share method and the RC_SHARE result dereference this without a null check, so
     * setCurrentStation must have been called first.
     */
    private StationFull currentStation;
    /**
     * Created lazily in onResume and read here only for playback state and the current stream.
     */
    private MediaPlayerHandler mediaPlayerHandler;

    /**
     * Weak so this helper does not keep the activity alive. getActivity can return null once it is
     * gone, and only the Facebook publish callbacks check for that.
     */
    private WeakReference<MainActivity> activityRef;

    private StatisticsManager statisticsManager;
    private AnalyticsManager analyticsManager;
    private DataManager dataManager;

    /**
     * Kept because the Google+ result arrives later in onActivityResult, where the statistics call
     * still needs the flag passed to shareOnGoogle.
     */
    private boolean playerOpen;

    public MainActivity getActivity() {
        return activityRef.get();
    }

    /**
     * setUpFacebook runs here and reads a resource through the activity, so the activity passed in
     * must be non-null.
     */
    public MainActivityShareUtil(MainActivity activity, StatisticsManager statisticsManager, AnalyticsManager analyticsManager, DataManager dataManager) {
        this.activityRef = new WeakReference<>(activity);

        this.statisticsManager = statisticsManager;
        this.analyticsManager = analyticsManager;
        this.dataManager = dataManager;

        setUpFacebook();
    }

    public void onResume() {
        // Re-fetched on every resume so the instance is tied to the current activity.
        // shareOnFacebook and onActivityResult use this field, so onResume must run before either
        // of them.
        simpleFacebook = SimpleFacebook.getInstance(getActivity());

        // Built only once and reused on later resumes. The callbacks are left empty because this
        // class only queries the handler's state.
        if (mediaPlayerHandler == null) {
            mediaPlayerHandler = new MediaPlayerHandler(getActivity(), null) {
                @Override
                public void onUpdatePlayProgress(int completePercent, int minutesPlayed) {

                }

                @Override
                public void onUpdateTrackInfo(TrackInfo currentTrackInfo) {

                }

                @Override
                public void onReset() {

                }
            };
        }
    }


    /**
     * Handles the Google and Twitter request codes, then passes every result, whatever its code,
     * on to SimpleFacebook.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        Log.d(TAG, "onActivityResult call. requestCode:" + requestCode + " responseCode:" + responseCode);
        switch (requestCode) {
            // Sign-in result: the guard is cleared and the outcome recorded. A reconnect is then
            // attempted in both cases, so a successful sign-in lets a pending share go on through
            // the registered onConnected callback.
            case RC_SIGN_IN:
                connectIntentInProgress = false;
                if (responseCode == Activity.RESULT_OK) {
                    plusSignInProgress = STATE_SIGN_IN;
                } else {
                    plusSignInProgress = STATE_DEFAULT;
                }
                // Skips connect while a connection attempt is already running.
                if (!googleApiClient.isConnecting()) {
                    googleApiClient.connect();
                }
                break;
            case RC_SHARE:
                // A Google+ share counts only when the share dialog returns RESULT_OK, and it uses
                // the playerOpen value saved by postOnGoogle.
                if (responseCode == Activity.RESULT_OK) {
                    statisticsManager.writeActionEventShare("google+", currentStation.getUid(), playerOpen);
                    analyticsManager.eventShare(currentStation.getName(), "google+", getCurrentEntry());
                }
                break;

            case RC_TWITTER:
                if (responseCode == Activity.RESULT_OK) {
                    // The result from TwitterActivity is reported only as a toast, because the
                    // Twitter statistics were already written in shareOnTwitter.
                    Toast.makeText(getActivity(), dataManager.getString(R.string.share_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), dataManager.getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
                }
                break;
        }

        simpleFacebook.onActivityResult(getActivity(), requestCode, responseCode, intent);
    }


    /**
     * Posts at once when the client is already connected. Otherwise it registers a callback that
     * posts after connect succeeds, which may be after a sign-in round trip through
     * onActivityResult.
     */
    public void shareOnGoogle(boolean playerOpen) {
        Log.d(TAG, "shareOnGoogle call");
        initGoogleConnection();

        if (googleApiClient.isConnected()) {
            Log.d(TAG, "googleApiClient connected");
            postOnGoogle(playerOpen);
        } else {
            Log.d(TAG, "googleApiClient not connected");
            googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    Log.d(TAG, "googleApiClient onConnected");
                    // Unregisters itself so that a later reconnect does not post the same share
                    // again.
                    googleApiClient.unregisterConnectionCallbacks(this);
                    postOnGoogle(playerOpen);
                }

                @Override
                public void onConnectionSuspended(int i) {
                    Log.d(TAG, "googleApiClient onConnectionSuspended");
                    // The callback stays registered, so the post still happens when the
                    // reconnected client calls onConnected.
                    googleApiClient.connect();
                }
            });
            googleApiClient.connect();
        }
    }

    /**
     * Builds the client once, on first use. Its failure listener is the entry point for Google
     * sign-in.
     */
    private void initGoogleConnection() {
        Log.d(TAG, "initGoogleConnection call");
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(getActivity())

                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        public void onConnectionFailed(ConnectionResult result) {
                            // A failure with no resolution, or one that comes while a resolution
                            // is already pending, is ignored, so no share happens for it.
                            if (!connectIntentInProgress && result.hasResolution()) {
                                // The user's already clicked "share" once, so try to start
                                // resolving any errors that might come up.
                                try {
                                    connectIntentInProgress = true;
                                    // Starts the sign-in flow under RC_SIGN_IN, and
                                    // onActivityResult reconnects when it returns.
                                    getActivity().startIntentSenderForResult(result.getResolution().getIntentSender(), RC_SIGN_IN,
                                            null, 0, 0, 0);
                                } catch (IntentSender.SendIntentException e) {
                                    // If the resolution intent cannot be sent, the guard is
                                    // cleared and connect is tried again.
                                    connectIntentInProgress = false;
                                    googleApiClient.connect();
                                }
                            }
                        }
                    })
                    .addApi(Plus.API)
                    .build();

        }
    }

    /**
     * Builds a PlusShare intent whose content URL and install call-to-action both point to the
     * share_google_url resource. For example, "Listening to %station_name%" with station "Jazz FM"
     * playing stream "Main" becomes "Listening to Jazz FM - Main".
     */
    private void postOnGoogle(boolean playerOpen) {
        Log.d(TAG, "postOnGoogle call");
        this.playerOpen = playerOpen;

        String message = dataManager.getString(R.string.share_google_message);
        String url = dataManager.getString(R.string.share_google_url);

        String listenTo = currentStation.getName();
        // While playing, the name comes from the handler's own station and stream, which may not
        // be currentStation.
        if (mediaPlayerHandler.isPlaying()) {
            listenTo = mediaPlayerHandler.getStation().getName() + " - " + mediaPlayerHandler.getStream().getName();
        }

        PlusShare.Builder builder = new PlusShare.Builder(getActivity());
        builder.addCallToAction("INSTALL_APP", Uri.parse(url), "install");
        builder.setContentUrl(Uri.parse(url));
        builder.setContentDeepLinkId("install", null, null, null);
        // A null name becomes an empty string, so the placeholder is removed rather than left in
        // the text.
        builder.setText(message.replace("%station_name%", listenTo != null ? listenTo : ""));

        getActivity().startActivityForResult(builder.getIntent(), RC_SHARE);
    }

    /**
     * Sets the library-wide SimpleFacebook configuration, including the app id resource and the
     * permissions above, before onResume obtains an instance.
     */
    private void setUpFacebook() {
        configuration = new SimpleFacebookConfiguration.Builder()
                .setAppId(getActivity().getResources().getString(R.string.cfg_facebook_app_id))
                .setNamespace("fenvitor")
                .setPermissions(permissions)
                .build();

        SimpleFacebook.setConfiguration(configuration);
    }


    /**
     * Logs in to Facebook first and publishes the feed only from onLogin. A login failure or a
     * refused permission shows a toast and records nothing.
     */
    public void shareOnFacebook(final boolean playerOpen) {

        simpleFacebook.login(new OnLoginListener() {

            @Override
            public void onLogin() {
                Log.d(TAG, "facebook->onLogin");
                String listenTo = currentStation.getName();
                if (mediaPlayerHandler.isPlaying()) {
                    listenTo = mediaPlayerHandler.getStation().getName() + " - " + mediaPlayerHandler.getStream().getName();
                }
                // Message, name and caption use only currentStation's name. Only the description
                // uses listenTo, so the playing stream appears there alone.
                Feed feed = new Feed.Builder()
                        .setMessage(dataManager.getString(R.string.share_facebook_message).replace("%station_name%", currentStation.getName() != null ? currentStation.getName() : ""))
                        .setName(dataManager.getString(R.string.share_facebook_name).replace("%station_name%", currentStation.getName() != null ? currentStation.getName() : ""))
                        .setCaption(dataManager.getString(R.string.share_facebook_caption).replace("%station_name%", currentStation.getName() != null ? currentStation.getName() : ""))
                        .setDescription(dataManager.getString(R.string.share_facebook_message).replace("%station_name%", listenTo != null ? listenTo : ""))
                        .setLink(dataManager.getString(R.string.share_facebook_url))
                        .setPicture(dataManager.getString(R.string.share_facebook_image_url))
                        .build();

                Log.d(TAG, "facebook url=" + dataManager.getString(R.string.share_facebook_url));

                simpleFacebook.publish(feed, true, new OnPublishListener() {

                    @Override
                    public void onComplete(String response) {
                        super.onComplete(response);
                        Log.d(TAG, "facebook->share->onComplete");
                        // The publish result may arrive after the activity is gone, hence the null
                        // check before the toast.
                        if (getActivity() != null) getActivity().showToast(dataManager.getString(R.string.share_success));
                        statisticsManager.writeActionEventShare("facebook", currentStation.getUid(), playerOpen);
                        analyticsManager.eventShare(currentStation.getName(), "facebook", getCurrentEntry());

                    }

                    @Override
                    public void onException(Throwable throwable) {
                        super.onException(throwable);
                        Log.d(TAG, "facebook->share->onException");
                        throwable.printStackTrace();
                        if (getActivity() != null) getActivity().showToast(dataManager.getString(R.string.share_failed));
                    }

                    @Override
                    public void onFail(String reason) {
                        super.onFail(reason);
                        Log.d(TAG, "facebook->share->onFail " + reason);
                    }
                });
            }

            @Override
            public void onNotAcceptingPermissions(Permission.Type type) {
                // Names the permission type the user refused, for example "You didn't accept
                // PUBLISH permissions".
                getActivity().showToast(String.format("You didn't accept %s permissions", type.name()));
            }

            @Override
            public void onThinking() {

            }

            @Override
            public void onException(Throwable throwable) {
                Log.d(TAG, "facebookLogin->onException");
                throwable.printStackTrace();
                getActivity().showToast(dataManager.getString(R.string.share_failed));
            }

            @Override
            public void onFail(String reason) {
                Log.d(TAG, "facebookLogin->onFail " + reason);
                getActivity().showToast(dataManager.getString(R.string.share_failed));
            }
        });
    }


    /**
     * Fills both %station_name% and %station_twitter%, then opens a Twitter web-intent URL. An
     * installed app whose package starts with com.twitter handles it when there is one; otherwise
     * the in-app TwitterActivity does.
     */
    public void shareOnTwitter(boolean playerOpen) {
        String message = dataManager.getString(R.string.share_twitter_message);
        String listenTo = currentStation.getName();
        if (mediaPlayerHandler.isPlaying()) {
            listenTo = mediaPlayerHandler.getStation().getName() + " - " + mediaPlayerHandler.getStream().getName();
        }

        String text = message;
        // When listenTo is null, the %station_name% placeholder is left in the text unchanged.
        if (listenTo != null) {
            text = message.replace("%station_name%", listenTo != null ? listenTo : "");
        }
        text = text.replace("%station_twitter%", currentStation.getTwitterHandler() != null ? currentStation.getTwitterHandler() : "");
        Log.d(TAG, "shareOnTwitter " + text);
        boolean twitterInstalled = false;
        // Uri.encode percent-encodes the text for the query string, so "Jazz FM" becomes
        // "Jazz%20FM".
        String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s", Uri.encode(text));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));

        List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : matches) {
            // Every matching package overwrites the previous one, so when several match, the last
            // in query order is used.
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                intent.setPackage(info.activityInfo.packageName);
                twitterInstalled = true;
            }
        }

        // Recorded before launching, whether or not the user actually sends the tweet.
        statisticsManager.writeActionEventShare("twitter", currentStation.getUid(), playerOpen);
        analyticsManager.eventShare(currentStation.getName(), "twitter", getCurrentEntry());

        if (twitterInstalled) {
            getActivity().startActivity(intent);
        } else {
            Intent twitterIntent = new Intent(getActivity(), TwitterActivity.class);
            // The fallback activity gets the finished text under the "message" extra, and its
            // result comes back as RC_TWITTER.
            twitterIntent.putExtra("message", text);
            getActivity().startActivityForResult(twitterIntent, RC_TWITTER);
        }
    }

    /**
     * Returns the handler's current stream, which is the entry every share method passes to
     * analytics.
     */
    private Entry getCurrentEntry() {
        Entry entry = mediaPlayerHandler.getStream();
        return entry;
    }

    /**
     * Records the share first, then opens a chooser for a plain-text ACTION_SEND.
     * share_dialog_title serves as both the subject extra and the chooser title.
     */
    public void shareOnOther(boolean playerOpen) {
        statisticsManager.writeActionEventShare("other", currentStation.getUid(), playerOpen);
        analyticsManager.eventShare(currentStation.getName(), "other", getCurrentEntry());

        String message = dataManager.getString(R.string.share_message);
        String listenTo = currentStation.getName();
        if (mediaPlayerHandler.isPlaying()) {
            listenTo = mediaPlayerHandler.getStation().getName() + " - " + mediaPlayerHandler.getStream().getName();
        }
        message = message.replace("%station_name%", listenTo != null ? listenTo : "");

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, dataManager.getString(R.string.share_dialog_title));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
        sharingIntent.setType("text/plain");
        getActivity().startActivity(Intent.createChooser(sharingIntent, dataManager.getString(R.string.share_dialog_title)));
    }

    public void onDestroy() {
        // The handler exists only after onResume, so the unbind is skipped if onResume never ran.
        if (mediaPlayerHandler != null) {
            mediaPlayerHandler.unBindService();
        }
    }


    public void setCurrentStation(StationFull currentStation) {
        this.currentStation = currentStation;
    }

    /**
     * Returns null until onResume has run for the first time.
     */
    public MediaPlayerHandler getMediaPlayerHandler() {
        return mediaPlayerHandler;
    }
}
