/*
 * Forwards the app's screen and event callbacks to a Google Analytics tracker. Screen callbacks
 * build a title through writeView, and event callbacks build category, action, label and value
 * through writeEvent. Both get the tracker from getTracker, which creates it lazily from
 * PROPERTY_ID and tags it with the user UUID from Settings. PROPERTY_ID comes from a string
 * resource at injection time and can be replaced through setAnalyticsUID. Callbacks with empty
 * bodies send no hit.
 */
package com.fenvitor.player.library.data.manager;

import android.content.Context;

import com.fenvitor.player.library.data.model.Entry;
import com.fenvitor.player.library.data.model.LinkAction;
import com.fenvitor.player.library.data.model.StationBrief;
import com.fenvitor.player.library.data.model.StationFull;
import com.fenvitor.player.library.data.util.Settings;
import com.fenvitor.player.media.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Tracker & View / Event system
 */
@Singleton
public class GoogleAnalyticsManager implements AnalyticsManager {
	public static final String VIEW_SPLASH = "Splash";
	public static final String VIEW_SETTINGS = "Settings";
	public static final String VIEW_HOME = "Home";
	public static final String VIEW_STATION = "Station";
	public static final String VIEW_SOCIAL = "Social";

	public static final String EVENT_PLAYER_TYPE = "Player-Type";
	public static final String EVENT_PLAYER_STATION = "Player-Station";
	public static final String EVENT_ERROR_STREAM = "Error-Stream";
	public static final String EVENT_SOCIAL_STATION = "Social-Station";
	public static final String EVENT_SOCIAL_NAME = "Social-Name";
	public static final String EVENT_CALL_TO_LISTEN = "CallToListen";
	public static final String EVENT_SHARE = "Share";
	public static final String EVENT_DOWNLOAD = "Download";

	private String PROPERTY_ID;
	/**
	 * Cached tracker, null until first use and set back to null whenever the property id changes.
	 */
	private Tracker mTracker;

	@Inject
	private Settings settings;
	@Inject
	private Context context;

	@Inject
	private void initialize() {
		PROPERTY_ID = context.getResources().getString(R.string.cfg_google_analytics_id);
	}

	/**
	 * Synchronized so that concurrent first calls create only one tracker; the &uid field attaches
	 * the Settings UUID as the User ID on every hit this tracker sends.
	 */
	synchronized Tracker getTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

			mTracker = analytics.newTracker(PROPERTY_ID);
			mTracker.set("&uid", settings.getUUID());
		}
		return mTracker;
	}

	/**
	 * Clearing mTracker makes the next getTracker call build a tracker for the new id instead of
	 * sending to the old property.
	 */
	@Override public void setAnalyticsUID(String analyticsUID) {
		PROPERTY_ID = analyticsUID;
		mTracker = null;
	}

	@Override
	public void viewStation(String station) {
		writeView(VIEW_STATION, station);
	}

	@Override
	public void viewPlayer(Entry entry) {
		// nothing here
	}

	@Override
	public void viewStreams() {
		// nothing here
	}

	@Override
	public void viewSplash() {
		writeView(VIEW_SPLASH, null);
	}

	@Override
	public void viewAbout() {
		// nothing here
	}

	@Override
	public void viewLicense() {
		// nothing here
	}

	@Override
	public void viewSettings() {
		writeView(VIEW_SETTINGS, null);
	}

	@Override
	public void viewSocial() {
		writeView(VIEW_SOCIAL, null);
	}

	@Override
	public void viewStations() {
		writeView(VIEW_HOME, null);
	}

	@Override
	public void setLanguage(String string) {
		// nothing here
	}

	@Override
	public void eventChangeNotification(StationBrief stationFull) {

	}

	@Override
	public void eventChageQuality(int value) {
		// nothing here
	}

	@Override
	public void eventChangeLanguage(String value) {
		// nothing here
	}

	/**
	 * Sends two events per playback so it can be grouped by stream type or by station. For a live
	 * entry B on station A, the first is Player-Type / "Audio - Live" / "A - B" and the second is
	 * Player-Station / "A" / "Audio - Live - B", and both carry length as the value.
	 */
	@Override
	public void eventPlayer(StationFull station, Entry entry, Long length) {
		String type = getEntryType(entry);
		writeEvent(EVENT_PLAYER_TYPE, type, station.getName() + " - " + entry.getName(), length);
		writeEvent(EVENT_PLAYER_STATION, station.getName(), type + " - " + entry.getName(), length);

	}

	@Override public void eventPlayButton(Entry entry) {
		// nothing here
	}

	@Override public void eventPauseButton(Entry entry) {
		// nothing here
	}

	/**
	 * Event - stream error
	 *
	 * @param station
	 * @param entry
	 */
	@Override
	public void eventErrorStream(StationFull station, Entry entry) {
		String type = getEntryType(entry);
		writeEvent(EVENT_ERROR_STREAM, station.getName(), type + " - " + entry.getName(), 0L);
	}

	@Override
	public void eventSelectStream(Entry entry) {
		// nothing here
	}

	/**
	 * Any positive getLive() value counts as live and gives "Audio - Live"; zero or a negative
	 * value gives "Audio - Rec".
	 */
	private String getEntryType(Entry entry) {
		String type = "Audio";
		type += (entry.getLive() > 0 ? " - Live" : " - Rec");
		return type;
	}

	/**
	 * Event social
	 *
	 * @param entry
	 */
	@Override
	public void eventSocial(LinkAction entry) {
		// The social name is sent as the label under the station and as the action under
		// Social-Name, the same two-way grouping eventPlayer uses.
		String type = getSocialName(entry);
		writeEvent(EVENT_SOCIAL_STATION, entry.getStation().getName(), type, 0L);
		writeEvent(EVENT_SOCIAL_NAME, type, entry.getStation().getName(), 0L);
	}

	private String getSocialName(LinkAction entry) {
		switch (entry.getType()) {
			case DIAL: return "Dial";
			case SIP: return "Sip";
			case MAILTO: return "Mail";
			case SHARE: return "Share";
			case TWITTER: return "Twitter";
			case IREPORT: return "IReport";
			case RSS: return "Feed";
			case POLL: return "Poll";
			default: {
				// Other link types fall back to substring checks on the URL, taken in order, so a
				// URL containing both "facebook" and "twitter" reports "Facebook". This branch
				// calls contains on the URL, so it needs a non-null URL.
				String url = entry.getUrl();
				if (url.contains("facebook")) return "Facebook";
				if (url.contains("twitter")) return "Twitter";
				if (url.contains("youtube")) return "Youtube";
				if (url.contains("plus.google")) return "Google+";
				return "Web";
			}
		}
	}

	@Override
	public void eventCallToListen(String station, String number) {
		writeEvent(EVENT_CALL_TO_LISTEN, station, number, 0L);
	}

	@Override
	public void eventShare(String station, String application, Entry entry) {
		// nothing here
	}

	/**
	 * Unlike the three-argument interface overload above, which sends nothing, this overload
	 * records the share with the application name as the label.
	 */
	public void eventShare(String station, String application) {
		writeEvent(EVENT_SHARE, station, application, 0L);
	}

	@Override
	public void eventDownload(String station, String entry) {
		writeEvent(EVENT_DOWNLOAD, station, entry, 0L);
	}

	/**
	 * The title is the name alone when extra is null, otherwise "name - extra", for example
	 * "Station - A".
	 */
	public void writeView(String name, String extra) {
		String title = name + (extra != null ? (" - " + extra) : "");

		Tracker tracker = getTracker();
		tracker.setScreenName(title);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * setValue takes the unboxed length, so callers pass 0L when there is no value.
	 */
	public void writeEvent(String category, String name, String extra, Long length) {
		Tracker tracker = getTracker();
		tracker.send(new HitBuilders.EventBuilder()
						.setCategory(category)
						.setAction(name)
						.setLabel(extra)
						.setValue(length)
						.build());
	}
}
