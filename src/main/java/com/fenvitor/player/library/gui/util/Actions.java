/*
 * Builds an implicit Intent for a web link, a phone number or an e-mail address and starts it
 * through one helper, so the system picks the app that handles it.
 */
package com.fenvitor.player.library.gui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a link of the station to the system: browser, phone, e-mail.
 */
public class Actions {

    public static void invokeSystemBrowser(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void callPhoneNumber(Context context, String phoneNumber) {
        // ACTION_CALL places the call at once and needs the CALL_PHONE permission, while
        // ACTION_DIAL in OpenPhoneDialer only fills in the dialer.
        start(context, new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
    }

    public static void sendEmail(Context context, String email) {
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
    }

    public static void OpenPhoneDialer(Context context, String phoneNumber) {
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
    }

    private static void start(Context context, Intent intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context that is
        // not an Activity, such as the application, and throws without it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
