package com.fenvitor.player.library.gui;

import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.widget.Toast;

import roboguice.activity.RoboActivity;

public class BaseActivity extends RoboActivity {

    protected String TAG = getClass().getSimpleName();

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Called after the volume key raised the music volume: shows the system volume panel.
     */
    protected void onVolumeUp() {
        showVolume();
    }

    /**
     * Called after the volume key lowered the music volume: shows the system volume panel.
     */
    protected void onVolumeDown() {
        showVolume();
    }

    private void showVolume() {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    }
}
