/*
 * Builds a settings screen around a ListView. Its header holds the quality and language selectors
 * and the notifications headline, its footer holds the about, licence and version entries, and its
 * adapter rows are per-station notification entries. onCreate runs loadSettings, which sets the
 * layout, finds the header and footer views, fills their labels and click handlers, and then asks
 * the data manager for the profile and the localizations. The callbacks for those loads build the
 * quality and language option dialogs. Until they arrive, taps on the quality selector, and on the
 * language selector when cfg_use_station_as_language is off, do nothing. When that flag is on, the
 * language entry opens a station selector instead, and its result closes this screen.
 */
package com.fenvitor.player.library.gui.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.AnalyticsManager;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.manager.StatisticsManager;
import com.fenvitor.player.library.data.manager.listener.ChangeLanguageListener;
import com.fenvitor.player.library.data.manager.listener.LoadLocalizationsListener;
import com.fenvitor.player.library.data.manager.listener.LoadProfileListener;
import com.fenvitor.player.library.data.model.Language;
import com.fenvitor.player.library.data.model.Localizations;
import com.fenvitor.player.library.data.model.Profile;
import com.fenvitor.player.library.data.model.StationBrief;
import com.fenvitor.player.library.data.util.Settings;
import com.fenvitor.player.library.gui.BaseActivity;
import com.fenvitor.player.library.gui.main.navigation.StationSelectorActivity;
import com.fenvitor.player.library.gui.main.settings.NotificationsAdapter;
import com.fenvitor.player.library.gui.main.settings.OptionEntry;
import com.fenvitor.player.library.gui.main.settings.OptionsDialog;
import com.fenvitor.player.library.gui.main.settings.ValuedSettingsEntry;
import com.fenvitor.player.library.gui.util.AlertDialog;
import com.fenvitor.player.library.gui.util.FontManager;
import com.fenvitor.player.library.gui.util.WebActivity;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Activity which contains settings information.
 */
public class SettingsActivity extends BaseActivity implements LoadProfileListener, LoadLocalizationsListener {
    /**
     * Used only to inflate the list header and footer layouts in setupSettingsList.
     */
    @Inject
    protected LayoutInflater inflater;
    @InjectView(tag = "settings_list")
    protected ListView settingsList;
    @InjectView(tag = "bar_title")
    protected TextView barTitle;
    @InjectView(tag = "back_btn")
    protected View backButton;
    // Request code for station selector activity
    private static final int RC_STATIONS_SELECTOR = 1;
    // dialogs for quality & language
    private OptionsDialog qualityDialog;
    private OptionsDialog languageDialog;
    // current option for quality & language
    private int activeQuality;
    protected ValuedSettingsEntry version;
    protected TextView aboutHeadline;
    protected ValuedSettingsEntry aboutSelector;
    protected ValuedSettingsEntry licenceSelector;
    protected ValuedSettingsEntry qualitySelector;
    protected ValuedSettingsEntry languageSelector;
    protected TextView notificationsHeadline;
    protected View viewBelowNotification;
    protected View viewBetween;
    @Inject
    private DataManager dataManager;
    @Inject
    private Settings settings;
    @Inject
    private SharedPreferences preferences;
    /**
     * Index into the localization language list of the current language, passed to the language
     * dialog as its active option; it keeps its previous value (0 at first) when no code matches.
     */
    private int activeLanguage;
    @Inject
    private StatisticsManager statisticsManager;
    @Inject
    private FontManager fontManager;
    private boolean flag = false;
    @Inject
    private AnalyticsManager analyticsManager;

    /**
     * The view events are logged here and not in loadSettings, so a reload after a language change
     * does not log them again.
     */
    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        loadSettings();
        statisticsManager.writeViewEvent("settings");
        analyticsManager.viewSettings();
    }

    /**
     * Applies the custom enter/holder animation pair to the transition that shows this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.activity_enter_anim, R.anim.activity_holder_anim);
    }

    /**
     * Applies the holder/exit animation pair to the transition that leaves this screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.activity_holder_anim, R.anim.activity_exit_anim);
    }

    /**
     * Also called after a successful language change, to rebuild the whole screen with the new
     * strings.
     */
    private void loadSettings() {
        // setup list view
        setContentView(R.layout.setttings_activity);
        // Must run before setupUI, which sets labels and listeners on the selector fields found
        // here; the data loads come last because their callbacks write into those same selectors.
        setupSettingsList();
        // setup ui
        setupUI();
        // Results arrive through onLoadProfileSuccess / onLoadProfileFail on this activity.
        dataManager.loadProfile(this);
        dataManager.loadLocalizations(this);
    }

    /**
     * Header and footer are added here, before onLoadProfileSuccess sets the list adapter.
     */
    private void setupSettingsList() {
        // setup list view header
        View header = inflater.inflate(R.layout.settings_list_header, null);
        // Passing false makes the header itself non-selectable as a list item; the entries inside
        // it still handle their own clicks.
        settingsList.addHeaderView(header, null, false);
        settingsList.setHeaderDividersEnabled(false);
        // Header views are looked up by tag, and the cast requires these tagged views to be
        // ValuedSettingsEntry instances.
        this.qualitySelector = (ValuedSettingsEntry) header.findViewWithTag("quality_selector");
        this.languageSelector = (ValuedSettingsEntry) header.findViewWithTag("language_selector");
        this.notificationsHeadline = (TextView) header.findViewWithTag("notifications_headline");
        this.viewBelowNotification = header.findViewWithTag("below_notification");
        this.viewBetween = header.findViewWithTag("view_between_items");
        // setup list view footer
        View footer = inflater.inflate(R.layout.settings_list_footer, null);
        settingsList.addFooterView(footer, null, false);
        settingsList.setFooterDividersEnabled(false);
        this.aboutSelector = (ValuedSettingsEntry) footer.findViewWithTag("about_selector");
        this.licenceSelector = (ValuedSettingsEntry) footer.findViewWithTag("licence_selector");
        this.aboutHeadline = (TextView) footer.findViewWithTag("about_headline");
        this.version = (ValuedSettingsEntry) footer.findViewWithTag("version");
        // The version entry has no click action; a long press shows the stored UUID under the
        // title "User ID".
        this.version.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                AlertDialog dialog = AlertDialog.newInstance("User ID", settings.getUUID());
                dialog.show(getFragmentManager(), "dialog");
                // Returning true consumes the long press so no normal click follows it.
                return true;
            }
        });
    }

    /**
     * Sets activity title label, back button listener and the setting entries.
     */
    protected void setupUI() {
        // setup bar title
        barTitle.setText(dataManager.getString(R.string.title_settings));
        // setup notifications headline
        this.notificationsHeadline.setText(dataManager.getString(R.string.title_notifications));
        // getStationBriefs is called on getProfile's result directly, so a profile must already be
        // available here, before loadProfile's callback runs. The headline and the view below it
        // are hidden when there is exactly one station or in station-as-language mode.
        if (dataManager.getProfile().getStationBriefs().size() == 1
                || getResources().getBoolean(R.bool.cfg_use_station_as_language)) {
            this.notificationsHeadline.setVisibility(View.GONE);
            this.viewBelowNotification.setVisibility(View.GONE);
        }
        // setup back button
        if (backButton instanceof TextView) {
            ((TextView) backButton).setText(dataManager.getString(R.string.back_button_label));
        }
        // Back simply finishes this activity, returning whatever result was set earlier (for
        // example RESULT_FONT_CHANGED).
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // setup quality selector
        qualitySelector.setSettingName(dataManager.getString(R.string.title_quality));
        // Initial value only; reloadQualitySettings refreshes it once the quality dialog is built
        // or a quality is picked.
        qualitySelector.setSettingValue(dataManager.getQualityName(dataManager.getQuality()));
        qualitySelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // qualityDialog is created in onLoadProfileSuccess, so taps before that (or after
                // a failed load) are ignored.
                if (qualityDialog != null) {
                    statisticsManager.writeViewEvent("quality");
                    // Highlights the entry at activeQuality, the index found in the qualities
                    // list.
                    qualityDialog.setActiveOption(activeQuality);
                    qualityDialog.show();
                }
            }
        });
        // In station-as-language mode the arrow is hidden, but the quality selector keeps its
        // click handler.
        if (getResources().getBoolean(R.bool.cfg_use_station_as_language)) {
            qualitySelector.setRightArrowVisibility(View.GONE);
        }
        // setup language selector
        languageSelector.setSettingName(dataManager.getString(R.string.title_change_language));
        languageSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In station-as-language mode this entry picks a station instead of a language;
                // the result is handled in onActivityResult.
                if (getResources().getBoolean(R.bool.cfg_use_station_as_language)) {
                    startActivityForResult(new Intent(SettingsActivity.this, StationSelectorActivity.class), RC_STATIONS_SELECTOR);
                } else {
                    // languageDialog only exists after onLoadLocalizationsSuccess ran with the
                    // flag off.
                    if (languageDialog != null) {
                        statisticsManager.writeViewEvent("language");
                        languageDialog.setActiveOption(activeLanguage);
                        languageDialog.show();
                    }
                }
            }
        });
        if (getResources().getBoolean(R.bool.cfg_use_station_as_language)) {
            languageSelector.setRightArrowVisibility(View.GONE);
        }
        // setup about selector
        aboutSelector.setSettingName(dataManager.getString(R.string.about));
        aboutSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsManager.viewAbout();
                String aboutUrl = dataManager.getString(R.string.cfg_about_url);
                // The config flag chooses between the in-app WebActivity and an external
                // ACTION_VIEW intent for the same URL.
                if (getResources().getBoolean(R.bool.cfg_open_links_in_application)) {
                    WebActivity.openUrl(SettingsActivity.this, dataManager.getString(R.string.about), aboutUrl);
                } else {
                    Intent aboutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aboutUrl));
                    startActivity(aboutIntent);
                }
            }
        });
        // setup license selector
        licenceSelector.setSettingName(dataManager.getString(R.string.licence));
        licenceSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsManager.viewLicense();
                String licenseURL = dataManager.getString(R.string.cfg_licence_url);
                Log.d(TAG, "licenseURL=" + licenseURL);
                // Same in-app versus external choice as for the about link.
                if (getResources().getBoolean(R.bool.cfg_open_links_in_application)) {
                    WebActivity.openUrl(SettingsActivity.this, dataManager.getString(R.string.licence), licenseURL);
                } else {
                    Intent licenceIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(licenseURL));
                    startActivity(licenceIntent);
                }
            }
        });
        // setup version selector
        version.setSettingName(dataManager.getString(R.string.version));
        version.setSettingValue(getVersionName());
        // No arrow, since the version entry only reacts to a long press.
        version.setRightArrowVisibility(View.GONE);
    }


    /**
     * Fills the notification rows and builds the quality dialog from the loaded profile.
     */
    @Override
    public void onLoadProfileSuccess(Profile profile) {
        List<StationBrief> stationBriefs = profile.getStationBriefs();
        // In station-as-language mode the rows show only the station saved as
        // "last_played_station_id". The default argument profile.getStationBriefs().get(0) is
        // evaluated even when that preference exists, so the profile needs at least one station.
        if (getResources().getBoolean(R.bool.cfg_use_station_as_language)) {
            stationBriefs = new LinkedList<StationBrief>();
            stationBriefs.add(dataManager.getStationInfo(preferences.getString("last_played_station_id", profile.getStationBriefs().get(0).getUid())));
        }
        // setup notifications adapter
        NotificationsAdapter notificationsAdapter = new NotificationsAdapter(this, stationBriefs);
        settingsList.setAdapter(notificationsAdapter);
        // get quality options
        List<OptionEntry> options = new ArrayList<OptionEntry>();
        // Finds the index of the current quality while building options whose tag is the quality
        // value; with qualities [64, 128, 320] and current 128, activeQuality becomes 1.
        List<Integer> qualities = dataManager.getQualities();
        for (int i = 0; i < qualities.size(); i++) {
            if (dataManager.getQuality() == qualities.get(i)) {
                activeQuality = i;
            }
            options.add(new OptionEntry(dataManager.getQualityName(qualities.get(i)), qualities.get(i)));
        }
        // setup current quality
        reloadQualitySettings();
        // create options dialog
        qualityDialog = new OptionsDialog(this, dataManager.getString(R.string.title_quality), options);
        qualityDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The chosen entry is read from the row view's tag rather than from pos. Its tag
                // is the Integer quality value stored when the options were built.
                OptionEntry op = (OptionEntry) view.getTag();
                dataManager.setQuality((Integer) op.getTag());
                reloadQualitySettings();
                qualityDialog.dismiss();
                statisticsManager.writeActionEventQuality((Integer) op.getTag(), "global");
                analyticsManager.eventChageQuality((Integer) op.getTag());
            }
        });

        // Shows the last played (or first) station's name as the language selector's value, using
        // the same preference lookup as above.
        if (getResources().getBoolean(R.bool.cfg_use_station_as_language)) {
            // set default station name
            StationBrief station = dataManager.getStationInfo(preferences.getString("last_played_station_id", profile.getStationBriefs().get(0).getUid()));
            languageSelector.setSettingValue(station.getName());
        }
    }

    /**
     * Nothing is done on failure, so qualityDialog stays null and the quality selector ignores
     * taps.
     */
    @Override
    public void onLoadProfileFail(Exception exception) {
    }

    /**
     * Only acts when the flag is off; in station-as-language mode the language selector shows a
     * station name instead.
     */
    @Override
    public void onLoadLocalizationsSuccess(Localizations localizations) {
        if (!getResources().getBoolean(R.bool.cfg_use_station_as_language)) {
            List<Language> languages = localizations.getLanguages();
            String currentLanguage = dataManager.getLanguage();
            // The first language whose code equals the current one sets the displayed name and
            // activeLanguage; if none matches, both keep their earlier values.
            for (int i = 0; i < languages.size(); i++) {
                if (languages.get(i).getCode().equals(currentLanguage)) {
                    languageSelector.setSettingValue(languages.get(i).getName());
                    activeLanguage = i;
                    break;
                }
            }
            // A single (or empty) language list hides the selector and the divider view between
            // items, since there is nothing to choose.
            if (languages.size() > 1) {
                languageSelector.setVisibility(View.VISIBLE);
            } else {
                languageSelector.setVisibility(View.GONE);
                viewBetween.setVisibility(View.GONE);
            }
            // get language options
            List<OptionEntry> options = new ArrayList<OptionEntry>();
            for (Language language : languages) {
                // Each option's tag is the whole Language object, read back in the click handler
                // below.
                options.add(new OptionEntry(language.getName(), language));
            }
            // create options dialog
            languageDialog = new OptionsDialog(this, dataManager.getString(R.string.title_change_language), options);
            languageDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    final OptionEntry op = (OptionEntry) view.getTag();
                    Language language = (Language) op.getTag();
                    // The loading state is shown before the check, so choosing the already active
                    // language just closes the dialog.
                    languageDialog.showLoad();
                    if (dataManager.getLanguage().equals(language.getCode())) {
                        languageDialog.dismiss();
                        return;
                    }
                    // The font is captured before the change so the success callback can tell
                    // whether the new language switched fonts.
                    final String currentFont = fontManager.getCurrentFont();
                    dataManager.changeLanguage(language.getCode(), new ChangeLanguageListener() {
                        @Override
                        public void onChangeLanguageSuccess(String language) {
                            // refresh settings activity
                            loadSettings();
                            languageDialog.dismiss();
                            if (!currentFont.equals(fontManager.getCurrentFont())) {
                                // Tells the caller the font changed; the result is delivered when
                                // this activity finishes.
                                setResult(MainActivity.RESULT_FONT_CHANGED);
                            }
                        }

                        @Override
                        public void onChangeLanguageFailed(String language, Exception e) {
                            languageDialog.dismiss();
                            // On failure the language stays as it was and only a short error toast
                            // is shown.
                            Toast.makeText(getBaseContext(), dataManager.getString(R.string.error_change_language), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onLoadLocalizationsFail(Exception exception) {
    }

    /**
     * There is no break, so the last index matching the current quality wins; if none matches,
     * activeQuality keeps its old value.
     */
    private void reloadQualitySettings() {
        List<Integer> qualities = dataManager.getQualities();
        for (int i = 0; i < qualities.size(); i++) {
            if (dataManager.getQuality() == qualities.get(i)) {
                activeQuality = i;
            }
        }
        qualitySelector.setSettingValue(dataManager.getQualityName(dataManager.getQuality()));

    }

    /**
     * Only the station selector request is handled. Any result from it, including a cancel, closes
     * this screen, and a font change is passed on to this activity's caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RC_STATIONS_SELECTOR:
                if (resultCode == MainActivity.RESULT_FONT_CHANGED) {
                    setResult(MainActivity.RESULT_FONT_CHANGED);
                }
                finish();
                break;
        }
    }
}
