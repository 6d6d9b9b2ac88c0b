/*
 * Abstract bridge between a UI component and MediaPlayerService. The constructor starts the
 * service if it is not already running, then binds to it. Once connected, the handler registers
 * itself as a listener and replays the current status through onConnect. Commands such as play,
 * pause, resume, changeQuality and seek are forwarded to the service. Service callbacks pass
 * through isInControl, which restricts them to the handler's station when one is given. Status and
 * error callbacks are posted to the main looper and then land in overridable hooks.
 */
package com.fenvitor.player.library.player;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.model.Entry;
import com.fenvitor.player.library.data.model.Recording;
import com.fenvitor.player.library.data.model.StationFull;
import com.fenvitor.player.library.data.model.Stream;
import com.google.inject.Inject;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import roboguice.RoboGuice;

public abstract class MediaPlayerHandler implements MediaPlayerClient {

    private final static String TAG = MediaPlayerHandler.class.getSimpleName();
    /**
     * Null until the connection callback fires and again after a disconnect. getStatus, getQuality
     * and isPlaying read it without a check, so they need a connected service.
     */
    protected MediaPlayerService mService;

    @Inject
    private SharedPreferences preferences;

    @Inject
    private DataManager dataManager;

    private StationFull stationFullLast;

    private Entry entryLast;

    /**
     * Held weakly so this handler does not keep the context alive. unBindService does nothing when
     * the reference has been cleared.
     */
    private WeakReference<Context> contextRef;

    /**
     * Null means this handler follows whatever station the service is playing.
     */
    private String stationId;

    private Handler handler;


    // [START - Service Connection]
    private ServiceConnection mMediaPlayerServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d(TAG, "mMediaPlayerServiceConnection connected");
            // The cast only succeeds when the binding returns the service's own local binder, that
            // is, for an in-process binding.
            MediaPlayerService.LocalBinder b = (MediaPlayerService.LocalBinder) binder;
            mService = b.getService();
            mService.addListener(MediaPlayerHandler.this);
            // Called after the listener is registered, so that the state replay and later events
            // reach the same handler.
            onConnect();
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "m_MediaPlayerServiceConnection disconnected");
            mService = null;
        }
    };
    // [END - Service Connection]

    public MediaPlayerHandler(Context context, String stationId) {
        Log.d(TAG, "constructor");
        // inject this instance's fields through the context's injector
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);

        // Callbacks posted through this handler run on the main thread.
        this.handler = new Handler(context.getMainLooper());
        this.contextRef = new WeakReference<Context>(context);
        this.stationId = stationId;

        Intent mediaPlayerServiceIntent = new Intent(context, MediaPlayerService.class);
        // This check only decides whether startService is needed. Binding is requested in either
        // case.
        if (!isMediaPlayerServiceRunning(context)) {
            Log.d(TAG, "startService");
            context.startService(mediaPlayerServiceIntent);
        } else {
            Log.d(TAG, "serviceAlreadyRunning");
        }

        // Only the connection callback sets mService, so it is still null here and binding is
        // always requested.
        if (mService == null || (mService != null && !mService.isBoundService())) {
            context.bindService(mediaPlayerServiceIntent, mMediaPlayerServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void play(StationFull stationFull, Entry entry) {
        Log.d(TAG, "play " + stationFull.getName() + " " + entry.getName());
        // The call is ignored until the service is connected and while the entry has no streams.
        if (mService == null || entry.getStreams() == null || entry.getStreams().isEmpty()) {
            return;
        }

        this.stationFullLast = stationFull;
        this.entryLast = entry;

        // Picks the stream matching the stored quality setting and passes its position in the
        // entry's list along with it.
        Stream stream = entry.getStreamByQuality(dataManager.getQuality());
        mService.initializePlayer(stationFull, entry, stream, entry.getStreams().indexOf(stream));
    }

    public void changeQuality(int index) {
        Log.d(TAG, "changeQuality " + index);
        // List.get throws when the index is out of range, so the null check below only catches
        // null elements. The station and entry stay the same; only the stream changes.
        Stream stream = getStream().getStreams().get(index);
        if (stream == null) {
            return;
        }

        mService.initializePlayer(getStation(), getStream(), stream, index);
    }

    public void pause() {
        Log.d(TAG, "pause");
        if (isInControl()) {
            mService.pauseMediaPlayer();
        }
    }

    public void resume() {
        Log.d(TAG, "resume");
        if (isInControl()) {
            // Only a paused recording (live == 0) resumes in place. A paused live stream, or any
            // other state, is started again through play with the service's current station and
            // entry.
            if (mService.getMediaPlayer().isPaused() && getStream().getLive() == 0) { // recording
                mService.resumeMediaPlayer();
            } else {
                play(getStation(), getStream());
            }
        }
    }

    public void seekToProgress(int progress) {
        // Seeking applies only to recordings. For live entries the call is ignored.
        if (getStream() instanceof Recording) {
            mService.setSeekBarPos(progress);
        }
    }

    public abstract void onReset();

    @Override
    public void onInitializePlayerStart() {
        // When the service starts a player for a station this handler does not follow, the handler
        // resets.
        if (!isInControl()) {
            onReset();
        }
    }

    @Override
    public void onErrorEvent() {
        Log.d(TAG, "onErrorEvent");
        // Control is checked when the runnable runs on the main thread. onError is called whether
        // or not this handler is in control.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isInControl()) {
                    onReset();
                }
                onError();
            }
        });
    }

    @Override
    public void onPhoneEvent(int disconnectedOrConnected) {

    }

    @Override
    public void onHeadsetEvent(int disconnectedOrConnected) {

    }

    @Override
    public void onPlayProgress(final int postition, final int max) {
        if (isInControl()) {
            onUpdatePlayProgress(postition, max);
        }
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        if (isInControl()) {
            onUpdateTrackInfo(trackInfo);
        }
    }

    private boolean isMediaPlayerServiceRunning(Context context) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // Integer.MAX_VALUE asks for the full list of running services. Any exception is
            // logged and counts as not running, which leads the caller to call startService.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.getPackageName().equals(context.getPackageName())
                        && MediaPlayerService.class.getName().equals(service.service.getClassName())) {
                    Log.d(TAG, "mediaPlayerServiceRunning return true");
                    return true;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "mediaPlayerServiceRunning exception:" + e.getMessage());
        }

        Log.d(TAG, "mediaPlayerServiceRunning return false");
        return false;
    }

    public boolean isInControl() {
        // For example, with stationId "a" the result is true only when the service's station uid
        // is "a", and false while the service has no station. With a null stationId the result is
        // true as soon as the service is connected.
        return mService != null && (stationId == null || (mService.getStationFull() != null && stationId.equals(mService.getStationFull().getUid())));
    }

    public boolean isPlaying() {
        return mService.getMediaPlayer() == null ? false : mService.getMediaPlayer().isPlaying();
    }

    public StationFull getStation() {
        return mService != null ? mService.getStationFull() : null;
    }

    public Entry getStream() {
        return mService != null ? mService.getEntry() : null;
    }

    public Status getStatus() {
        return mService.getStatus();
    }

    public void onUpdatePlayProgress(int time, int duration) {

    }

    public abstract void onUpdateTrackInfo(TrackInfo trackInfo);

    /**
     * Replays the service state to a newly connected handler. Playing or paused sessions first get
     * onInit and the current progress, then the status hook. A handler that is not in control is
     * told to stop, directly on the calling thread.
     */
    public void onConnect() {
        Log.d(TAG, "onConnect");
        if (isInControl()) {
            if (mService.getStatus() == Status.PLAY || mService.getStatus() == Status.PAUSE) {
                onInit();
                onUpdatePlayProgress(mService.getMediaPosition(), mService.getMediaMax());
            }
            onStatusChange(mService.getStatus());
        } else {
            onStop();
        }
    }

    @Override
    public void onStatusChange(final Status status) {
        // Control is checked before posting, not when the runnable runs. LOAD maps to onInit.
        if (isInControl()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (status) {
                        case PAUSE:
                            Log.d(TAG, "onStatusChange PAUSE");
                            onPause();
                            break;
                        case PLAY:
                            Log.d(TAG, "onStatusChange PLAY");
                            onPlay();
                            break;
                        case STOP:
                            Log.d(TAG, "onStatusChange STOP");
                            onStop();
                            break;
                        case LOAD:
                            Log.d(TAG, "onStatusChange LOAD");
                            onInit();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Default hooks below only log. Subclasses override the ones they need.
     */
    public void onPause() {
        Log.d(TAG, "onPause call");
    }

    public void onPlay() {
        Log.d(TAG, "onPlay call");
    }

    public void onStop() {
        Log.d(TAG, "onStop call");
    }

    public void onInit() {
        Log.d(TAG, "onInit call");
    }

    public void onError() {
        Log.d(TAG, "onError call");
    }

    public int getQuality() {
        return mService.getStreamQuality();
    }

    /**
     * When connected, unbinds only if the service reports it is bound. When not yet connected, it
     * still unbinds the connection if the context is available.
     */
    public void unBindService() {
        if (mService != null) {
            Log.d("unBind", "mService.isBoundService() " + mService.isBoundService());
            if (mService.isBoundService()) {
                Context context = contextRef.get();
                if (context != null) {
                    context.unbindService(mMediaPlayerServiceConnection);
                }
            }
        } else if (contextRef.get() != null) {
            contextRef.get().unbindService(mMediaPlayerServiceConnection);
        }
    }

}
