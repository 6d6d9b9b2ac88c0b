// Stand-in for HockeyApp: a crash reporting service; registering does nothing and no report is ever sent.
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {

    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
    }
}
