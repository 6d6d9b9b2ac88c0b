/*
 * Runs audio playback as a sticky, bindable Android service that owns one PlayerWithStates and
 * relays its events to weakly held MediaPlayerClient listeners. Clients get the instance through
 * LocalBinder and call initializePlayer, which prepares the player asynchronously. Each state
 * change comes back through the overridden setState into handlePlayerState, which sets status,
 * writes statistics and analytics, starts or stops a 500 ms progress poll and retries failed loads
 * for a bounded time. Wake and Wi-Fi locks are held from the start of playback until pause, stop,
 * end, final error or destroy, and phone calls pause and later resume playback.
 */
package com.fenvitor.player.library.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fenvitor.player.library.data.cache.CacheItem;
import com.fenvitor.player.library.data.cache.CacheManager;
import com.fenvitor.player.library.data.cache.DownloadManager;
import com.fenvitor.player.library.data.cache.RecordingsManager;
import com.fenvitor.player.library.data.manager.AnalyticsManager;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.manager.StatisticsManager;
import com.fenvitor.player.library.data.model.Entry;
import com.fenvitor.player.library.data.model.Recording;
import com.fenvitor.player.library.data.model.StationBrief;
import com.fenvitor.player.library.data.model.StationFull;
import com.fenvitor.player.library.data.model.Stream;
import com.fenvitor.player.library.player.MediaPlayerClient.Status;
import com.fenvitor.player.library.player.open.OpenMediaPlayer;
import com.fenvitor.player.media.R;
import com.google.inject.Inject;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import roboguice.service.RoboService;

public class MediaPlayerService extends RoboService {
    private static final String LOG_TAG = MediaPlayerService.class.getSimpleName();
    /**
     * Both locks are created once in onCreate, acquired only in resumeMediaPlayer and released
     * only in onPlayStop, where isHeld checks keep each at a single hold.
     */
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;

    /**
     * Selection from the latest initializePlayer call; handlePlayerState reads entry and
     * stationFull for analytics, recording handling and autoplay of the next entry.
     */
    private StationFull stationFull;
    private Entry entry;

    private Stream stream;
    private int streamQuality;

    /**
     * Last status sent to clients; it starts as STOP and handlePlayerState rewrites it on every
     * state it handles except PREPARED.
     */
    private Status status = Status.STOP;

    @Inject
    private CacheManager cacheManager;

    @Inject
    private StatisticsManager statisticsManager;

    @Inject
    private DownloadManager downloadManager;

    @Inject
    private RecordingsManager recordingsManager;

    @Inject
    private DataManager dataManager;

    /**
     * Null until the first initializePlayer call, so methods reached before that either check for
     * null or depend on playback having been initialized.
     */
    private PlayerWithStates mUsedPlayer = null;
    /**
     * After the base class records the state, the override forwards it to handlePlayerState, which
     * makes this the only route by which player transitions reach the service.
     */
    private OpenMediaPlayer mOpenPlayer = new OpenMediaPlayer(){
        @Override
        public void setState(MPStates state, String stationId, String streamId, String urlId, int progress) {
            super.setState(state, stationId, streamId, urlId, progress);
            handlePlayerState(state, stationId, streamId, urlId, progress);
        }
    };

    private TelephonyManager telephonyManager;

    private PhoneStateListener phoneStateListener;

    private BroadcastReceiver headsetReceiver;

    private final Binder mBinder = new LocalBinder();

    /**
     * Clients are held weakly, and each send method removes references whose client has been
     * collected; every access locks on this list.
     */
    private List<WeakReference<MediaPlayerClient>> mListeners = new LinkedList<WeakReference<MediaPlayerClient>>();

    /**
     * Together with wasPlayingBeforeCall this records that a call interrupted playback, so the end
     * of a call resumes only what the call itself paused.
     */
    private boolean isPausedInCall = false;

    private boolean wasPlayingBeforeCall = false;

    /**
     * Created on the thread that constructs the service; the progress poll and the error retries
     * are posted to it.
     */
    private final Handler handler = new Handler();

    /**
     * Last polled length in ms, -1 unless the entry is a Recording.
     */
    int mediaMax;

    int mediaPosition;

    public static final String LAST_PLAYED_STATION = "last_played_station_id";

    @Inject
    private AnalyticsManager analyticsManager;

    private boolean boundService;

    private PowerManager powerManager;

    @Inject
    private SharedPreferences preferences;

    /**
     * retryPosition is the last polled point of a recording as a percent, used to seek back after
     * a retry; retryStartTime marks the first error of a retry series and loadStartTime the start
     * of the current preparation, each 0 when unset; RETRY_TIME and RETRY_DELAY are in ms.
     */
    private int retryPosition = 0;
    private long retryStartTime = 0;
    private long loadStartTime = 0;
    private final int RETRY_TIME = 10000;
    private final int RETRY_DELAY = 1000;

    public MediaPlayerService() {
        // creates a new phone state listener
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                Log.d(LOG_TAG, "onCallStateChanged State:" + state + " number:" + incomingNumber);
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                    case TelephonyManager.CALL_STATE_OFFHOOK: {
                        Log.d(LOG_TAG, "Phone call in progress, pause if needed.");

                        // Clients hear of the call even when nothing is playing.
                        sendPhoneEvent(MediaPlayerClient.PHONE_CONNECTED);
                        if (mUsedPlayer != null) {
                            // isPausedInCall is set whenever a player exists, but
                            // wasPlayingBeforeCall only when it was actually playing, and resuming
                            // needs both.
                            if (mUsedPlayer.isPlaying()) {
                                wasPlayingBeforeCall = true;
                                mUsedPlayer.pause();
                            }
                            isPausedInCall = true;
                        }
                        break;
                    }
                    case TelephonyManager.CALL_STATE_IDLE: {
                        Log.d(LOG_TAG, "Call eneded.");
                        sendPhoneEvent(MediaPlayerClient.PHONE_DISCONNECTED);
                        if (mUsedPlayer != null) {
                            // Both flags are cleared only on resume; if the call interrupted
                            // nothing, playback is left as it is.
                            if (isPausedInCall && wasPlayingBeforeCall) {
                                isPausedInCall = false;
                                wasPlayingBeforeCall = false;

                                if (!mUsedPlayer.isPlaying()) {
                                    Log.d(LOG_TAG, "Resume playing.");
                                    mUsedPlayer.start();
                                }
                            } else {
                                Log.d(LOG_TAG, "Playing not resumed!");
                            }
                        }
                    }
                }
            }
        };

        // headset listener - notifies clients when audio is about to become noisy (headphones disconnected)
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e("XX", "event:" + intent.getAction());
                // Only the becoming-noisy action is forwarded to clients, as HEADSET_DISCONNECTED.
                if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
                    sendHeadsetEvent(MediaPlayerClient.HEADSET_DISCONNECTED);
            }
        };

        // While playing, each run pushes position, length and track info to clients, then reposts
        // itself after 500 ms even when not playing, so the loop runs until removed. An exception
        // before postDelayed ends the loop until setupUpdatesHandler is called again.
        sendUpdatesToUI = new Runnable() {
            public void run() {
                try {
                    if (mUsedPlayer != null && mUsedPlayer.isPlaying()) {
                        mediaPosition = mUsedPlayer.getCurrentPosition(); //ms
                        mediaMax = -1;

                        // currently recordings only
                        if (getEntry() instanceof Recording) {
                            // Recording duration is in seconds and is turned into ms. For example,
                            // 300 s gives mediaMax 300000, and in STARTED state a position of
                            // 90000 ms gives retryPosition round(9000000 / 300000) = 30.
                            mediaMax = ((Recording) getEntry()).getDuration() * 1000;
                            if (mUsedPlayer.getState() == MPStates.STARTED) {
                                retryPosition = Math.round((mediaPosition * 100.0f) / mediaMax);
                                Log.d(LOG_TAG, "new retryPosition=" + retryPosition);
                            }
                        }

                        sendPlayProgress(mediaPosition, mediaMax);

                        // track info
                        TrackInfo trackInfo = mUsedPlayer.getCurrentTrackInfo();
                        sendTrackDetails(trackInfo);
                    }
                    handler.postDelayed(this, 500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate");
        // The locks are only created here; resumeMediaPlayer acquires them.
        final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

        powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MediaPlayerServiceLock");
    }

    @Override
    public void onDestroy() {
        Log.e(LOG_TAG, "onDestroy: service destroy");
        super.onDestroy();

        // Undoes the call-state registration made in onStartCommand, stops the poll, then stops a
        // playing player and releases the locks.
        if (phoneStateListener != null) {
            Log.d(LOG_TAG, "onDestroy: stop telephony listener");
            if (telephonyManager != null) telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        Log.d(LOG_TAG, "onDestroy: stop updates ui ");
        handler.removeCallbacks(sendUpdatesToUI);

        Log.d(LOG_TAG, "onDestroy: stop headset receiver");
        // Requires that onStartCommand registered the receiver, since unregisterReceiver throws
        // for a receiver that was never registered.
        unregisterReceiver(headsetReceiver);

        if (mUsedPlayer != null && mUsedPlayer.isPlaying()) {
            mUsedPlayer.stop();
        }
        onPlayStop();
    }

    public PlayerWithStates getMediaPlayer() {
        return mUsedPlayer;
    }

    /**
     * Tells clients a new stream is being set up, before any cache lookup or preparation.
     */
    private void sendInitializePlayerStart() {
        synchronized (mListeners) {
            Iterator<WeakReference<MediaPlayerClient>> i = mListeners.iterator();
            while (i.hasNext()) {
                WeakReference<MediaPlayerClient> weakRef = i.next();
                if (weakRef.get() != null) {
                    weakRef.get().onInitializePlayerStart();
                } else {
                    i.remove();
                }
            }
        }
    }

    /**
     * Stops a playing stream, records the selection, picks the source URL, configures the player
     * and prepares it asynchronously; playback actually begins when the PREPARED state calls
     * resumeMediaPlayer. stationFull, entry and stream are dereferenced without null checks.
     */
    public synchronized void initializePlayer(StationFull stationFull, Entry entry, Stream stream, int streamQuality) {
        if (mUsedPlayer != null && mUsedPlayer.isPlaying()) {
            mUsedPlayer.stop();
        }

        this.stationFull = stationFull;
        this.entry = entry;
        this.stream = stream;
        this.streamQuality = streamQuality;

        int duration = -1;
        // The URL defaults to the stream URL, and duration stays -1 for anything that is not a
        // Recording.
        String urlToPlay = stream.getUrl();
        sendInitializePlayerStart();

        if (entry instanceof Recording) {
            // if cached try using cache (cache must exist and not files downloading)
            final CacheItem cacheItem = cacheManager.createCacheItem(urlToPlay, null);
            if (cacheItem.fileExists() && !downloadManager.isURLDownloading(urlToPlay)) {
                Log.d(LOG_TAG, "play from file");
                urlToPlay = cacheItem.getFilePath();
            }
            // Duration is passed to the player in seconds, as Recording.getDuration returns it.
            duration = ((Recording) entry).getDuration();
        }

        if (stream.getType().equals("vorbis")) {
            mUsedPlayer = mOpenPlayer;
        } else if (stream.getType().equals("opus")) {
            mUsedPlayer = mOpenPlayer;
        } else {
            mUsedPlayer = mOpenPlayer;
        }

        // Reset so a new entry starts from the beginning with a fresh retry window instead of
        // inheriting the previous entry's.
        retryStartTime = 0;
        retryPosition = 0;
        // The player gets stationFull.getId(), while the notification setting and the last-played
        // preference below use getUid().
        mUsedPlayer.setStream(urlToPlay, duration, stationFull.getId(), entry.getId(), stream.getId(), stream.getType());

        // Returns at once; the player later reports PREPARING and then PREPARED or ERROR through
        // setState.
        mUsedPlayer.prepareAsync();
        setStationNotificationToTrueIfNeeded(stationFull.getUid());
        // commit writes the preference synchronously on the calling thread.
        preferences.edit().putString(LAST_PLAYED_STATION, stationFull.getUid()).commit();
    }

    /**
     * PAUSED, STOPPED, END and a final ERROR each stop the progress poll and release the locks;
     * STARTED restarts the poll.
     */
    private void handlePlayerState(MPStates newState, String stationId, String streamId, String urlId, int progress) {

        Log.d(LOG_TAG, "handlePlayerState " + newState + " " + stationId + " " + streamId + " " + urlId);
        switch (newState) {
            case PREPARING: {
                // ERROR uses this timestamp to stop retrying once preparation has run for 5000 ms
                // (RETRY_TIME / 2).
                loadStartTime = System.currentTimeMillis();
                status = Status.LOAD;
                sendNewStatus(Status.LOAD);
                break;
            }
            case PREPARED: {
                // Cleared so that an error after preparation is judged by the retry window alone.
                loadStartTime = 0;
                // Playback starts right after preparation, taking the wake and Wi-Fi locks.
                resumeMediaPlayer();
                break;
            }
            case STARTED: {
                statisticsManager.writePlayerEvent(StatisticsManager.ACTION_PLAY, stationId, streamId, urlId, progress);
                status = Status.PLAY;
                setupUpdatesHandler();
                sendNewStatus(Status.PLAY);

                // Success closes the retry series, so the next error opens a new 10-second window.
                retryStartTime = 0;
                // After a retry of a recording, playback resumes from the last polled percent;
                // after a fresh initializePlayer it is 0 and no seek happens.
                if(retryPosition>0){
                    Log.d(LOG_TAG, "seek to " + retryPosition + " on retry");
                    mUsedPlayer.seekToPercent(retryPosition);
                }

                if (entry instanceof Recording) {
                    recordingsManager.markAsOpened((Recording) entry);
                }
                break;
            }
            case PAUSED: {
                statisticsManager.writePlayerEvent(StatisticsManager.ACTION_PAUSE, stationId, streamId, urlId, progress);
                analyticsManager.eventPlayer(stationFull, entry, (long) progress);
                status = Status.PAUSE;
                removeUpdatesHandler();
                sendNewStatus(Status.PAUSE);
                onPlayStop();
                break;
            }
            case STOPPED: {
                statisticsManager.writePlayerEvent(StatisticsManager.ACTION_STOP, stationId, streamId, urlId, progress);
                analyticsManager.eventPlayer(stationFull, entry, (long) progress);
                status = Status.STOP;
                removeUpdatesHandler();
                onPlayStop();
                sendNewStatus(Status.STOP);
                break;
            }
            case END: {
                statisticsManager.writePlayerEvent(StatisticsManager.ACTION_END, stationId, streamId, urlId, progress);
                analyticsManager.eventPlayer(stationFull, entry, (long) progress);
                status = Status.STOP;
                removeUpdatesHandler();
                sendNewStatus(Status.STOP);
                onPlayStop();

                // When the resource flag is on and this entry is not the last in its channel, the
                // next entry is played with its stream for the quality from DataManager; the
                // nested initializePlayer call resets the retry state.
                if (getResources().getBoolean(R.bool.cfg_autoplay_next_recording)) {
                    if(!(entry.getChannel().getEntries().indexOf(entry) == entry.getChannel().getEntries().size() - 1)){
                        Entry nextEntryAux = entry.getChannel().getEntries().get(entry.getChannel().getEntries().indexOf(entry) + 1);
                        Stream nextStream = nextEntryAux.getStreamByQuality(dataManager.getQuality());
                        // Quality is stored as the stream's index in the entry's stream list.
                        int nextStreamQuality = nextEntryAux.getStreams().indexOf(nextStream);
                        initializePlayer(stationFull, nextEntryAux, nextStream, nextStreamQuality);
                    }
                }

                break;
            }
            case ERROR: {
                // Set only on the first error of a series; STARTED and initializePlayer reset it
                // to 0.
                if (retryStartTime == 0) {
                    retryStartTime = System.currentTimeMillis();
                }

                Log.d(LOG_TAG, "times: " + System.currentTimeMillis() + " " + retryStartTime + " " + loadStartTime);
                // Retries while under 10000 ms have passed since the first error and, if a
                // preparation is being timed, under 5000 ms since it began. Example: preparation
                // at t=0 and an error at t=2000 schedule a retry at t=3000; an error at t=6000
                // gives up because 6000 is not below 5000.
                if ((System.currentTimeMillis() - retryStartTime < RETRY_TIME) && (loadStartTime == 0 || (System.currentTimeMillis() - loadStartTime < RETRY_TIME / 2))) {
                    Log.d(LOG_TAG, "retry on error");
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Log.d(LOG_TAG, "" + System.currentTimeMillis());
                            // Re-prepares the same stream; success leads through PREPARED back to
                            // playing.
                            mUsedPlayer.prepareAsync();
                        }
                    }, RETRY_DELAY);
                } else {
                    // After giving up, the error is recorded, clients get onErrorEvent and the
                    // locks are released.
                    statisticsManager.writePlayerEvent(StatisticsManager.ACTION_ERROR, stationId, streamId, urlId, progress);
                    analyticsManager.eventPlayer(stationFull, entry, (long) progress);
                    removeUpdatesHandler();
                    status = Status.STOP;
                    sendError();
                    onPlayStop();
                }

                // Reported for every error, including the ones that are retried.
                analyticsManager.eventErrorStream(stationFull, entry);
                break;
            }
        }
    }

    /**
     * Same pattern as every send method: under the list lock, each live client is called and
     * cleared references are removed.
     */
    private void sendNewStatus(Status newStatus) {
        synchronized (mListeners) {
            Iterator<WeakReference<MediaPlayerClient>> i = mListeners.iterator();
            while (i.hasNext()) {
                WeakReference<MediaPlayerClient> weakRef = i.next();
                if (weakRef.get() != null) {
                    weakRef.get().onStatusChange(newStatus);
                } else {
                    i.remove();
                }
            }
        }
    }

    public Status getStatus() {
        return status;
    }

    /**
     * after the first play enable notifications for the station
     * if its notification status was never set (-1)
     */
    private void setStationNotificationToTrueIfNeeded(String stationId) {
        //enable notifications for the station
        StationBrief stationBrief = dataManager.getStationInfo(stationId);
        if (stationBrief.getPushNotificationsStatus() == -1) {
            dataManager.setStationNotification(stationId, true, null);
        }
    }

    /**
     * Returned from onBind so in-process clients can call the service's public methods directly.
     */
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    /**
     * progress is a percent, the same scale as retryPosition; the seek is ignored unless playing,
     * and the poll restarts so the next update comes 500 ms after the seek.
     */
    public synchronized void setSeekBarPos(int progress) {
        if (mUsedPlayer.isPlaying()) {
            mUsedPlayer.seekToPercent(progress);
            setupUpdatesHandler();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // boundService is true from here until unbindService runs.
        boundService = true;
        return mBinder;
    }


    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
        // Unbinding also pauses playback.
        mUsedPlayer.pause();

        boundService = false;
    }

    public boolean isBoundService() {
        return boundService;
    }

    private void sendError() {
        synchronized (mListeners) {
            Iterator<WeakReference<MediaPlayerClient>> i = mListeners.iterator();
            while (i.hasNext()) {
                WeakReference<MediaPlayerClient> weakRef = i.next();
                if (weakRef.get() != null) {
                    weakRef.get().onErrorEvent();
                } else {
                    i.remove();
                }
            }
        }
    }

    /**
     * Registers the headset receiver and the call-state listener and starts the poll; START_STICKY
     * asks the system to recreate the service after it is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand call");
        registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        setupUpdatesHandler();

        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        return START_STICKY;
    }

    private void sendPhoneEvent(int event) {
        synchronized (mListeners) {
            Iterator<WeakReference<MediaPlayerClient>> i = mListeners.iterator();
            while (i.hasNext()) {
                WeakReference<MediaPlayerClient> weakRef = i.next();
                if (weakRef.get() != null) {
                    weakRef.get().onPhoneEvent(event);
                } else {
                    i.remove();
                }
            }
        }
    }

    private void sendHeadsetEvent(int event) {
        synchronized (mListeners) {
            Iterator<WeakReference<MediaPlayerClient>> i = mListeners.iterator();
            while (i.hasNext()) {
                WeakReference<MediaPlayerClient> weakRef = i.next();
                if (weakRef.get() != null) {
                    weakRef.get().onHeadsetEvent(event);
                } else {
                    i.remove();
                }
            }
        }
    }

    /**
     * Any pending poll is removed first, so repeated calls never leave two poll chains running.
     */
    private void setupUpdatesHandler() {
        Log.d(LOG_TAG, "setupHandler call - setup updates to ui");
        removeUpdatesHandler();
        handler.postDelayed(sendUpdatesToUI, 500);
    }

    private void removeUpdatesHandler() {
        handler.removeCallbacks(sendUpdatesToUI);
    }

    private void sendPlayProgress(int mediaPosition, int mediaMax) {
        synchronized (mListeners) {
            Iterator<WeakReference<MediaPlayerClient>> i = mListeners.iterator();
            while (i.hasNext()) {
                WeakReference<MediaPlayerClient> weakRef = i.next();
                if (weakRef.get() != null) {
                    weakRef.get().onPlayProgress(mediaPosition, mediaMax);
                } else {
                    i.remove();
                }
            }
        }
    }

    private void sendTrackDetails(TrackInfo trackInfo) {
        synchronized (mListeners) {
            Iterator<WeakReference<MediaPlayerClient>> i = mListeners.iterator();
            while (i.hasNext()) {
                WeakReference<MediaPlayerClient> weakRef = i.next();
                if (weakRef.get() != null) {
                    weakRef.get().onTrackInfo(trackInfo);
                } else {
                    i.remove();
                }
            }
        }
    }

    /**
     * Locks are released here at once, and again when the player reports PAUSED.
     */
    public synchronized void pauseMediaPlayer() {
        Log.d(LOG_TAG, "pauseMediaPlayer() called");
        if (mUsedPlayer != null) {
            mUsedPlayer.pause();
        }
        onPlayStop();
    }

    public void addListener(MediaPlayerClient listener) {
        synchronized (mListeners) {
            mListeners.add(new WeakReference<MediaPlayerClient>(listener));
        }
    }

    /**
     * isHeld checks avoid a second hold on the locks, so one release in onPlayStop frees each.
     * mUsedPlayer must already have been set by initializePlayer.
     */
    public void resumeMediaPlayer() {
        Log.d(LOG_TAG, "resumeMediaPlayer call");
        if (!wakeLock.isHeld()) wakeLock.acquire();
        if (!wifiLock.isHeld()) wifiLock.acquire();
        Log.d(LOG_TAG, "resumeMediaPlayer() called");
        mUsedPlayer.start();
    }

    public StationFull getStationFull() {
        return stationFull;
    }

    public Entry getEntry() {
        return entry;
    }

    public int getMediaMax() {
        return mediaMax;
    }

    public int getMediaPosition() {
        return mediaPosition;
    }

    public int getStreamQuality() {
        return streamQuality;
    }

    /**
     * Counterpart of resumeMediaPlayer; each release is guarded by isHeld, so repeated calls do no
     * harm.
     */
    private void onPlayStop() {
        if (wifiLock.isHeld()) wifiLock.release();
        if (wakeLock.isHeld()) wakeLock.release();
    }

    //Runnable
    private Runnable sendUpdatesToUI;
}
