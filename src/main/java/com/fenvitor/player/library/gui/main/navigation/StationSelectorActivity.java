/*
 * A standalone screen that hosts the configured station selector fragment and acts as its
 * selection listener. A chosen station's uid is saved under last_played_station_id before the
 * screen closes. When cfg_use_station_as_language is set, the app first switches to the station's
 * first language; only on success is the id saved, first_run set, an analytics event sent and
 * RESULT_FONT_CHANGED returned. A null uid from the close button finishes at once, and a failed
 * language change shows a toast and keeps the screen open.
 */
package com.fenvitor.player.library.gui.main.navigation;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.configuration.AppConfig;
import com.fenvitor.player.library.data.manager.AnalyticsManager;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.manager.listener.ChangeLanguageListener;
import com.fenvitor.player.library.data.model.StationFull;
import com.fenvitor.player.library.gui.BaseActivity;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.library.gui.util.FontManager;
import com.google.inject.Inject;

public class StationSelectorActivity extends BaseActivity implements IStationSelectorListener {
    @Inject
    private AnalyticsManager analyticsManager;

    @Inject
    private FontManager fontManager;

    @Inject
    private AppConfig appConfig;

    @Inject
    private DataManager dataManager;

    @Inject
    protected SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the transaction, since the fragment goes into its
        // R.id.container.
        setContentView(R.layout.station_selector_activity);

        // get fragment and set this class as selectorlistener
        NavigationFragment stationsSelectorFragment = appConfig.getStationSelectorFragment();
        // The listener is attached before the fragment is committed, so clicks go to this activity
        // from the first one.
        stationsSelectorFragment.setSelectorListener(this);
        // commitAllowingStateLoss does not throw if state has already been saved, but the
        // transaction can then be lost on restore.
        getFragmentManager().beginTransaction().replace(R.id.container, stationsSelectorFragment).commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Plays the enter animation on resume, paired with the exit animation in onPause.
        overridePendingTransition(R.anim.activity_enter_anim, R.anim.activity_holder_anim);
    }

    @Override
    public void switchCurrentStation(final String uid) {
        // just finish activity, without producing any result = dismiss dialog
        if (uid != null) {

            final StationFull station = dataManager.getStation(uid);

            if (getResources().getBoolean(R.bool.cfg_use_station_as_language)) {
                fontManager.getCurrentFont();
                String language = station.getLanguages().get(0).getCode();
                dataManager.changeLanguage(language, new ChangeLanguageListener() {
                    @Override
                    public void onChangeLanguageSuccess(String newLanguage) {
                        // Both preference writes use commit, which writes synchronously, so the
                        // values are stored before the activity finishes.
                        preferences.edit().putString("last_played_station_id", uid).commit();
                        preferences.edit().putBoolean("first_run", true).commit();
                        analyticsManager.eventChangeLanguage(station.getName());
                        // The result code tells the caller that language and font changed.
                        setResult(MainActivity.RESULT_FONT_CHANGED);
                        finish();
                    }

                    @Override
                    public void onChangeLanguageFailed(String oldLanguage, Exception exception) {
                        // The activity stays open after the toast, so another station can be
                        // chosen.
                        Log.d(TAG, "change language failed");
                        /*Error occurred */
                        Toast.makeText(StationSelectorActivity.this, dataManager.getString(R.string.error_change_language), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // only use station, without changing language
                preferences.edit().putString("last_played_station_id", uid).commit();
                // No result is set here, so the caller receives RESULT_CANCELED.
                finish();
            }
        } else {
            // A null uid comes from the close button and dismisses the screen without a result.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.activity_holder_anim, R.anim.activity_exit_anim);
    }
}
