/*
 * Declares the app's data layer: language, stream quality, profile, stations, localizations and
 * station notification settings. Loading calls such as initialize, loadLocalizations, loadProfile,
 * changeLanguage and setStationNotification report back through listener arguments. Getters such
 * as getProfile and getLocalizations take no listener and return a value directly. Station changes
 * go to listeners added with registerForStationUpdates until they are removed with
 * unregisterFromStationUpdates.
 */
package com.fenvitor.player.library.data.manager;

import com.fenvitor.player.library.data.manager.listener.ChangeLanguageListener;
import com.fenvitor.player.library.data.manager.listener.InitializationListener;
import com.fenvitor.player.library.data.manager.listener.LanguageChangeListener;
import com.fenvitor.player.library.data.manager.listener.LoadLocalizationsListener;
import com.fenvitor.player.library.data.manager.listener.LoadProfileListener;
import com.fenvitor.player.library.data.manager.listener.SetStationNotificationListener;
import com.fenvitor.player.library.data.manager.listener.StationUpdateListener;
import com.fenvitor.player.library.data.model.Localizations;
import com.fenvitor.player.library.data.model.Profile;
import com.fenvitor.player.library.data.model.StationBrief;
import com.fenvitor.player.library.data.model.StationFull;

import java.util.List;

public interface DataManager {

	String getQualityName(int quality);

	void initialize(InitializationListener listener);
	
	String getLatestSplashUrl();
	
	String getLanguage();

	Profile getProfile();

	StationFull getStation(String uuid);

	StationBrief getStationInfo(String uuid);

	void setLanguage(String language);

	void changeLanguage(String language, ChangeLanguageListener listener);

	void setQuality(int quality);

	/**
	 * RecordingsManager passes this value to getStreamByQuality, so it decides which stream URL
	 * keys cached files and stored timestamps.
	 */
	int getQuality();

	List<Integer> getQualities();

	void registerForStationUpdates(StationUpdateListener listener);

	void unregisterFromStationUpdates(StationUpdateListener listener);

	String getString(int resId);

	void loadLocalizations(LoadLocalizationsListener loadLocalizationsListener);

	Localizations getLocalizations();
	
	public void loadProfile(LoadProfileListener listener);

	void setStationNotification(String stationId, boolean active, SetStationNotificationListener listener);

	void setLanguageChangeListener(LanguageChangeListener listener);

}
