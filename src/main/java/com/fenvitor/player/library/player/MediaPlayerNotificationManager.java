/*
 * Singleton handler with no station filter that mirrors playback in a foreground notification. The
 * notification uses a mini-player layout. A PLAY status builds the notification and puts the
 * service in the foreground; PAUSE and STOP take it out again. Progress callbacks rewrite the
 * elapsed time on a copy of the layout and re-post the notification. The notification's play
 * button sends a package-specific broadcast, and the inner receiver handles it by logging a
 * statistic and pausing. Most other client callbacks are overridden as empty, so the base class's
 * reset and error hooks never run.
 */
package com.fenvitor.player.library.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.StatisticsManager;
import com.fenvitor.player.library.data.model.Recording;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.library.gui.util.TimeUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class MediaPlayerNotificationManager extends MediaPlayerHandler {

    private static final String LOG_TAG = MediaPlayerNotificationManager.class.getSimpleName();
    /**
     * Set in the constructor to the package name followed by "PLAY_RADIO". Both the receiver's
     * filter and the button's broadcast use it.
     */
    private String INTENT_FILTER_NAME_PLAY_RADIO = "";
    private static final int NOTIFICATION_ID = 1;
    private Notification miniPlayerNotification;
    private RemoteViews miniPlayerView;
    private PlayBtnReceiver playBtnReceiver;
    /**
     * Replaced with a main-looper handler on each show. Dismissing clears any callbacks queued on
     * it.
     */
    private Handler timeDisplayHandler = new Handler();

    @Inject
    private TimeUtils timeUtils;
    @Inject
    private NotificationManager notificationManager;
    @Inject
    private StatisticsManager statisticsManager;

    @Inject
    public MediaPlayerNotificationManager(Context context) {
        // A null station id puts this handler in control whenever the service is connected.
        super(context, null);
        INTENT_FILTER_NAME_PLAY_RADIO = context.getPackageName() + "PLAY_RADIO";
    }

    private void showNotification() {
        if (mService != null) {
            timeDisplayHandler = new Handler(mService.getMainLooper());
            Context appContext = mService.getApplicationContext();
            int icon = R.drawable.ic_launcher;
            CharSequence tickerText = mService.getString(R.string.app_name);
            long when = System.currentTimeMillis();

            miniPlayerNotification = new Notification(icon, tickerText, when);
            // The layout is created once and reused. Each show resets the icon, the title and the
            // elapsed time to zero.
            if (miniPlayerView == null) {
                miniPlayerView = new RemoteViews(mService.getPackageName(), R.layout.notification_mini_player);
            }
            miniPlayerView.setImageViewResource(R.id.image, R.drawable.notifications_icon);
            miniPlayerView.setTextViewText(R.id.title, mService.getEntry().getName());
            miniPlayerView.setTextViewText(R.id.current_time, timeUtils.formatTime(0));
            miniPlayerNotification.contentView = miniPlayerView;

            // The PendingIntent to launch our activity if the user selects this notification
            Intent notificationIntent = new Intent(mService, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 and no flags, so the same PendingIntent is reused across shows.
            PendingIntent contentIntent = PendingIntent.getActivity(mService, 0, notificationIntent, 0);
            miniPlayerNotification.contentIntent = contentIntent;
            // Recordings show "/" followed by their duration. Live entries show "-" followed by
            // "live".
            if (mService.getEntry() instanceof Recording) {
                miniPlayerView.setTextViewText(R.id.separator, "/");
                miniPlayerView.setTextViewText(R.id.stream_length, timeUtils.formatTime(((Recording) mService.getEntry()).getDuration()));
            } else {
                miniPlayerView.setTextViewText(R.id.separator, "-");
                miniPlayerView.setTextViewText(R.id.stream_length, "live");
            }

            /*pause_radio_btn*/
            if (playBtnReceiver == null) {
                playBtnReceiver = new PlayBtnReceiver();
                IntentFilter intentFilter = new IntentFilter(INTENT_FILTER_NAME_PLAY_RADIO);
                appContext.registerReceiver(playBtnReceiver, intentFilter);
            }
            Intent playPlayBtnIntent = new Intent(INTENT_FILTER_NAME_PLAY_RADIO);
            // FLAG_UPDATE_CURRENT keeps a single broadcast PendingIntent and refreshes its extras.
            PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(appContext, 0, playPlayBtnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            miniPlayerView.setOnClickPendingIntent(R.id.play_btn, pendingPlayIntent);

            mService.startForeground(NOTIFICATION_ID, miniPlayerNotification);
        }
    }

    @Override
    public void onInitializePlayerStart() {
    }

    @Override
    public void onErrorEvent() {
    }

    @Override
    public void onPhoneEvent(int disconnectedOrConnected) {
    }

    @Override
    public void onHeadsetEvent(int disconnectedOrConnected) {
    }

    @Override
    public void onPlayProgress(int postition, int max) {
        // Updates happen only after a first show has built the layout, and they skip the base
        // class's control check. Cloning keeps the shared layout untouched. The position is
        // divided by 1000 before formatting, so 65432 becomes 65.
        if (miniPlayerView != null) {
            miniPlayerNotification.contentView = miniPlayerView.clone();
            miniPlayerNotification.contentView.setTextViewText(R.id.current_time, timeUtils.formatTime(postition / 1000));
            notificationManager.notify(NOTIFICATION_ID, miniPlayerNotification);
        }
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
    }

    @Override
    public void onUpdateTrackInfo(TrackInfo trackInfo) {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onStatusChange(Status status) {
        // Replaces the base dispatch: no control check and no posting to the main thread. LOAD is
        // ignored.
        switch (status) {
            case PLAY:
                showNotification();
                break;
            case PAUSE:
            case STOP:
                dismissNotification();
                break;
        }
    }

    private void dismissNotification() {
        Log.d(LOG_TAG, "dismissNotification");
        if (timeDisplayHandler != null) {
            timeDisplayHandler.removeCallbacksAndMessages(null);
        }
        // stopForeground(true) also removes the notification.
        if (mService != null)
            mService.stopForeground(true);
    }

    private class PlayBtnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Records a pause from the mini player before pausing the service directly.
            statisticsManager.writeActionEventPause(StatisticsManager.PlayerType.MICRO);
            mService.pauseMediaPlayer();
        }
    }

}
