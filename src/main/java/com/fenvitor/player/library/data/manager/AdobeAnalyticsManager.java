/*
 * Implements AnalyticsManager by sending Adobe Mobile states and actions for selected screens and
 * events, while the other methods do nothing. Each tracked call builds its payload through
 * getData, which starts from the global Language and StreamQuality values held in fields and then
 * adds the call's own key/value pairs. Guice calls configure during injection to seed the quality
 * from saved preferences and set up the Adobe Config. eventChageQuality and setLanguage later
 * update these globals, so subsequent events carry the new values.
 */
package com.fenvitor.player.library.data.manager;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.fenvitor.player.library.data.model.Entry;
import com.fenvitor.player.library.data.model.LinkAction;
import com.fenvitor.player.library.data.model.StationBrief;
import com.fenvitor.player.library.data.model.StationFull;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

@Singleton
public class AdobeAnalyticsManager implements AnalyticsManager {

	private static final String TAG = AdobeAnalyticsManager.class.getSimpleName();

	/**
	 * Both are null until set, and a null global is left out of the payload rather than sent.
	 */
	private String language = null;
	private String quality = null;

	private void addGlobalData(Map<String, Object> data) {
		if (language != null) {
			data.put("Language", language);
		}
		if (quality != null) {
			data.put("StreamQuality", quality );
		}
	}

	/**
	 * Guice runs this during injection, so no code calls it directly; with no saved value the
	 * default 3 becomes "High".
	 */
	@SuppressWarnings("unused")
	@Inject
	private void configure(Application application, SharedPreferences prefs) {
		Log.d(TAG, "configure");
		// set default values from saved settings
		quality = getQualityValue(prefs.getInt("quality", 3));
		// adobe stuff
		Config.setContext(application.getApplicationContext());
		Config.setDebugLogging(true);
		Config.collectLifecycleData();
	}

	@Override
	public void setAnalyticsUID(String analyticsUID) {
		// nothing to do here
	}

	@Override
	public void viewStation(String id) {
		// nothing to do here
	}

	@Override
	public void viewSplash() {
		// nothing to do here
	}

	/**
	 * Call-specific entries are put after the globals, so they replace any global with the same
	 * key; with no arguments, args is an empty array and only the globals are sent.
	 */
	private Map<String, Object> getData(Map.Entry<String, Object>... args) {
		Map<String, Object> data = new HashMap<String, Object>();
		addGlobalData(data);
		// add data
		if (args != null) {
			for (Map.Entry<String, Object> entry : args) {
				data.put(entry.getKey(), entry.getValue());
			}
		}
		return data;
	}

	@Override
	public void viewSettings() {
		Analytics.trackState("Settings Page", getData());
	}

	@Override
	public void viewSocial() {
		// nothing to do here
	}

	@Override
	public void viewStations() {
		// nothing to do here
	}

	@Override
	public void eventPlayer(StationFull station, Entry entry, Long playingPosition) {
		// nothing to do here
	}

	@Override
	public void eventErrorStream(StationFull station, Entry entry) {
		// nothing to do here
	}

	@Override
	public void eventSocial(LinkAction link) {
		Analytics.trackAction("CLICK_SM_LINK",
				getData(new AbstractMap.SimpleEntry<String, Object>(
						"SMDestination", getSocialName(link))));
	}

	private String getSocialName(LinkAction linkAction) {
		String destination = null;
		// Typed links map to fixed names; any other type falls to the default branch and is named
		// from its URL.
		switch (linkAction.getType()) {
		case DIAL:
			destination = "Dial";
			break;
		case SIP:
			destination = "Sip";
			break;
		case MAILTO:
			destination = "Mail";
			break;
		case SHARE:
			destination = "Share";
			break;
		case TWITTER:
			destination = "Twitter";
			break;
		case IREPORT:
			destination = "IReport";
			break;
		case RSS:
			destination = "Feed";
			break;
		case POLL:
			destination = "Poll";
			break;
		default:
			// deal with web url
			String url = linkAction.getUrl();
			// The checks run in order, so a URL containing both "facebook" and "twitter" counts as
			// Facebook; a URL matching none of them gives "Web".
			if (url.contains("facebook")) {
				destination = "Facebook";
			} else if (url.contains("twitter")) {
				destination = "Twitter";
			} else if (url.contains("youtube")) {
				destination = "Youtube";
			} else if (url.contains("plus.google")) {
				destination = "Google+";
			} else {
				destination = "Web";
			}
		}
		return destination;
	}

	@Override
	public void eventCallToListen(String station, String entry) {
		Analytics.trackAction("CLICK_DIAL", getData());
	}

	@Override
	public void eventShare(String top, String sm, Entry entry) {
		// The payload is the globals plus MediaName when an entry is given.
		Map<String, Object> data = getData();
		if (entry != null) {
			data.put("MediaName", entry.getName());
		}
		Analytics.trackAction("SHARE", data);
	}

	@Override
	public void eventDownload(String top, String entry) {
		// nothing to do here
	}

	@Override
	public void viewAbout() {
		Analytics.trackState("About App", getData());
	}

	@Override
	public void viewLicense() {
		Analytics.trackState("License Page", getData());
	}

	@Override
	public void viewPlayer(Entry entry) {
		// Only a live value of 1 counts as live; any other value gives the on-demand page.
		String state = (entry.getLive() == 1) ? "Live Player Page"
				: "On Demand Player Page";
		Analytics.trackState(state, getData());
	}

	@Override
	public void viewStreams() {
		Analytics.trackState("Select Content Page", getData());
	}

	@Override
	public void eventChangeNotification(StationBrief station) {
		Analytics.trackAction("SELECT_NOTIFICATION",
				getData(new AbstractMap.SimpleEntry<String, Object>(
						"Notification", getBooleanValue(station.isPushNotificationsActive()))));
	}

	@Override
	public void eventChageQuality(int value) {
		// The global is updated first, so this event and later ones report the new quality; the
		// explicit entry carries the same value.
		quality = getQualityValue(value);
		Analytics.trackAction("SELECT_QUALITY", getData(new AbstractMap.SimpleEntry<String, Object>(
				"StreamQuality", getQualityValue(value))));
	}

	@Override
	public void eventChangeLanguage(String lang) {
		// The event is tracked before setLanguage updates the global, but the explicit Language
		// entry overrides the old global, so this event already shows the new language.
		Analytics.trackAction("SELECT_LANGUAGE",
				getData(new AbstractMap.SimpleEntry<String, Object>("Language", lang)));
		setLanguage(lang);
	}

	private String getBooleanValue(boolean value) {
		return value ? "On" : "Off";
	}

	/**
	 * 1 and 2 map to Low and Medium; every other value, for example 0 or 3, maps to High.
	 */
	private String getQualityValue(int value) {
		if (value == 1) {
			return "Low";
		} else if (value == 2) {
			return "Medium";
		} else {
			return "High";
		}
	}

	private String getMediaType(int isLive) {
		return isLive == 1 ? "live" : "ondemand";
	}

	@Override
	public void eventPauseButton(Entry entry) {
		// The action name splits live from on-demand on live == 1, the same test getMediaType uses
		// for the MediaType entry.
		String action = entry.getLive() == 1 ? "PLAY_LIVE_PAUSE"
				: "PLAY_OD_PAUSE";
		Analytics.trackAction(
				action,
				getData(
						new AbstractMap.SimpleEntry<String, Object>("MediaType",
								getMediaType(entry.getLive())),
						new AbstractMap.SimpleEntry<String, Object>("MediaName", entry.getName())));
	}

	@Override
	public void eventPlayButton(Entry entry) {
		String action = entry.getLive() == 1 ? "PLAY_LIVE" : "PLAY_OD";
		Analytics.trackAction(
				action,
				getData(
						new AbstractMap.SimpleEntry<String, Object>("MediaType",
								getMediaType(entry.getLive())),
						new AbstractMap.SimpleEntry<String, Object>("MediaName", entry.getName())));
	}

	@Override
	public void setLanguage(String newLanguage) {
		// This affects only payloads built afterwards.
		language = newLanguage;
	}

	@Override
	public void eventSelectStream(Entry entry) {
		Analytics.trackAction(
				"SELECT_CONTENT",
				getData(
						new AbstractMap.SimpleEntry<String, Object>("MediaType",
								getMediaType(entry.getLive())),
						new AbstractMap.SimpleEntry<String, Object>("MediaName", entry.getName())));
	}
}
