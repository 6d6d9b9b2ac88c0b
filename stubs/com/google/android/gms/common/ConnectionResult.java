// Stand-in for Google Play Services: a sign-in service; the result of a failed connection (never reached: connecting always succeeds).
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {

    public boolean hasResolution() {
        return false;
    }

    public PendingIntent getResolution() {
        return null;
    }
}
