// Stand-in for HockeyApp: a crash reporting service; the listener that the app configures it with.
package net.hockeyapp.android;

public abstract class CrashManagerListener {

    public boolean shouldAutoUploadCrashes() {
        return false;
    }
}
