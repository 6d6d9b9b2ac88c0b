// Stand-in for simple-fb (Facebook): a sign-in and publish service; login and publish succeed at once and call the listeners; keeps the last published feed.
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.util.UUID;

public class SimpleFacebook {

    private static final SimpleFacebook INSTANCE = new SimpleFacebook();

    private Feed publishedFeed;

    public static void setConfiguration(SimpleFacebookConfiguration configuration) {
    }

    public static SimpleFacebook getInstance(Activity activity) {
        return INSTANCE;
    }

    public void login(OnLoginListener onLoginListener) {
        onLoginListener.onLogin();
    }

    public void publish(Feed feed, boolean withDialog, OnPublishListener onPublishListener) {
        publishedFeed = feed;
        onPublishListener.onComplete(UUID.randomUUID().toString());
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public Feed getPublishedFeed() {
        return publishedFeed;
    }
}
