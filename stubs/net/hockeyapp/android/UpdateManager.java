// Stand-in for HockeyApp: an app update service; registering does nothing and no update is ever offered.
package net.hockeyapp.android;

import android.app.Activity;

public class UpdateManager {

    public static void register(Activity activity, String appIdentifier) {
    }
}
