// Stand-in for Google Mobile Ads: an ad service; the listener of an ad's events.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
