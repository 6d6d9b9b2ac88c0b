/*
 * Tests playback and downloads from the station page through its UI under Robolectric. Before each
 * test, the host server starts, rfa_english is stored as the last played station, the app is
 * launched, and once the splash is gone the page, stream list and play button are kept. Rows are
 * reached through row, which scrolls and waits until the position is laid out. Playback is
 * observed through the play button's state and AppHost.service, and downloads through the row
 * buttons' visibility and files in the cache. Taps that prepare the player a second time first
 * wait past its double-tap guard.
 */
package com.fenvitor.player.library.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.cache.CacheManager;
import com.fenvitor.player.library.data.cache.DownloadManager;
import com.fenvitor.player.library.data.cache.DownloadTaskListener;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.model.StationFull;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.library.gui.station.StationFragment;
import com.fenvitor.player.library.gui.station.player.PlayButton;
import com.fenvitor.player.library.player.MediaPlayerClient.Status;
import com.fenvitor.player.rfa.AppHost;
import com.triggertrap.seekarc.SeekArc;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import roboguice.RoboGuice;

/** Playback from the station page: live, recordings with seek and autoplay, quality, downloads. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
    /**
     * Set in launch and used by the helpers and tests.
     */
    private MainActivity activity;
    private View page;
    private ExpandableListView list;
    private PlayButton playButton;

    @Before
    public void launch() throws Exception {
        AppHost.startServer();
        // commit writes synchronously, so the value is stored before the launch on the next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("last_played_station_id", "rfa_english").commit();
        activity = AppHost.launchWithStations();
        // The page, list and button are looked up only once the splash has gone.
        AppHost.idleUntil(() -> activity.findViewById(R.id.splash).getVisibility() == View.GONE);
        page = activity.getContentFragment().getCurrentStationFragment().getView();
        list = page.findViewWithTag("list_streams");
        playButton = page.findViewById(R.id.play_button);
    }

    // the player stand-in counts on its own thread: stop it, so that no recording ends into the next test
    @After
    public void stopPlayer() {
        // No player exists when a test never started playback.
        if (AppHost.service.getMediaPlayer() != null) AppHost.service.getMediaPlayer().stop();
    }

    private View row(int position) {
        // setSelection scrolls the list, and the wait lasts until the position falls in the
        // visible range.
        list.setSelection(position);
        AppHost.idleUntil(() -> list.getFirstVisiblePosition() == position || list.getLastVisiblePosition() >= position);
        // getChildAt takes an index among the visible children; for example, position 3 with first
        // visible position 1 is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void tapRow(int position) {
        // Passes the row's view and id, as a real tap on the item would.
        list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
    }

    private void waitForPlay(String name) {
        // Both conditions are required, so a PLAY state while another entry is loaded does not end
        // the wait.
        AppHost.idleUntil(() -> playButton.getState() == Status.PLAY && AppHost.service.getEntry().getName().equals(name));
    }

    // OpenMediaPlayer ignores a prepare within 500 ms of the one before (isTooFast, against double taps)
    private static void waitPastDoubleTapGuard() {
        // 600 ms leaves 100 ms of margin over the 500 ms guard.
        long end = System.currentTimeMillis() + 600;
        AppHost.idleUntil(() -> System.currentTimeMillis() > end);
    }

    private static String url() {
        // Assumes the service's player is a CustomMediaPlayer and reads its mUrl field directly.
        return ((CustomMediaPlayer) AppHost.service.getMediaPlayer()).mUrl;
    }

    @Test
    public void liveStreamPlaysPausesResumesAndTheNotificationButtonPauses() {
        // Row 0 is the live stream.
        tapRow(0);
        waitForPlay("RFA English Live");
        assertEquals("RFA English Live", ((TextView) page.findViewById(R.id.text_live)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.text_live).getVisibility());
        AppHost.idleUntil(() -> !shadowOf(AppHost.service).isForegroundStopped()); // the notification is shown

        // The play button's first child is the view that takes the click.
        View playImage = ((ViewGroup) playButton).getChildAt(0);
        playImage.performClick();
        AppHost.idleUntil(() -> playButton.getState() == Status.PAUSE);
        assertEquals(Status.PAUSE, AppHost.service.getStatus());
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(AppHost.service).isForegroundStopped());

        waitPastDoubleTapGuard();
        playImage.performClick();
        waitForPlay("RFA English Live");
        AppHost.idleUntil(() -> !shadowOf(AppHost.service).isForegroundStopped());

        // the notification's own view, as the system shows it; its button sends the pause broadcast
        Notification notification = shadowOf(AppHost.service).getLastForegroundNotification();
        // apply inflates the RemoteViews in the activity's context, so its buttons can be clicked
        // like the ones the system shows.
        View shown = notification.contentView.apply(activity, new FrameLayout(activity));
        assertEquals("RFA English Live", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        shown.findViewById(R.id.play_btn).performClick();
        AppHost.idleUntil(() -> playButton.getState() == Status.PAUSE);
        assertTrue(shadowOf(AppHost.service).isForegroundStopped());
    }

    // the notification is sent again at each progress update; the system takes it as a parcel
    @Test
    public void theNotificationKeepsItsSizeWhilePlaybackGoesOn() {
        tapRow(0);
        waitForPlay("RFA English Live");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for at least one second of progress before measuring; the notification is read
        // under id 1.
        AppHost.idleUntil(() -> AppHost.service.getMediaPosition() >= 1000);
        int size = parcelSize(shadowOf(notifications).getNotification(1).contentView);
        int position = AppHost.service.getMediaPosition();
        AppHost.idleUntil(() -> AppHost.service.getMediaPosition() >= position + 2000); // four updates later
        // An equal size after further updates shows the notification's views do not grow as
        // progress is posted.
        assertEquals(size, parcelSize(shadowOf(notifications).getNotification(1).contentView));
    }

    private static int parcelSize(RemoteViews view) {
        // Writes the views into a pooled parcel, reads the byte count, and recycles the parcel.
        Parcel parcel = Parcel.obtain();
        view.writeToParcel(parcel, 0);
        int size = parcel.dataSize();
        parcel.recycle();
        return size;
    }

    @Test
    public void aCallReleasesTheWakeLockThoughThePlayerWasResumedWhilePlaying() {
        AppHost.service.onStartCommand(new Intent(activity, MediaPlayerService.class), 0, 1); // the app starts it; the host only made it
        tapRow(0);
        waitForPlay("RFA English Live");
        // Resuming a player that is already playing is the case under test.
        AppHost.service.resumeMediaPlayer();
        // The wait gives the player's thread time to report STARTED before the call comes in.
        long started = System.currentTimeMillis() + 500; // the player reports STARTED from its own thread
        AppHost.idleUntil(() -> System.currentTimeMillis() > started);
        // A ringing state from the telephony shadow stands for an incoming call.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        AppHost.idleUntil(() -> playButton.getState() == Status.PAUSE);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void destroyingTheServiceStopsThePlayerAndReleasesTheWakeLock() {
        AppHost.service.onStartCommand(new Intent(activity, MediaPlayerService.class), 0, 1); // the app starts it; the host only made it
        tapRow(0);
        waitForPlay("RFA English Live");
        // Taken after playback starts, so this is the most recently created wake lock.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // onDestroy is called directly and synchronously, so the checks that follow need no
        // waiting.
        AppHost.service.onDestroy();
        assertTrue(AppHost.service.getMediaPlayer().isStopped());
        assertFalse(wakeLock.isHeld());
    }

    // a station page's handler, as its player makes one: taps before its binding to the service completes do nothing
    @Test
    public void tapsBeforeTheServiceIsBoundAreIgnored() {
        // The callbacks are empty because only the commands are tested; the calls follow
        // construction without idling the looper, so the binding has had no chance to complete.
        MediaPlayerHandler handler = new MediaPlayerHandler(activity, "rfa_english") {
            @Override
            public void onUpdateTrackInfo(TrackInfo trackInfo) {
            }

            @Override
            public void onReset() {
            }
        };
        StationFragment station = activity.getContentFragment().getCurrentStationFragment();
        handler.pause();
        handler.resume();
        handler.play(station.getStationFull(), station.getStationFull().getChannels().get(0).getEntries().get(0));
        // STOP shows that even play was dropped.
        assertEquals(Status.STOP, AppHost.service.getStatus());
    }

    @Test
    public void recordingSeeksAndTheNextRecordingPlaysAtItsEnd() {
        tapRow(1); // the "Programs" channel opens
        // Row 2 is the first recording under the opened channel.
        tapRow(2);
        waitForPlay("Asia Today");

        // touch the arc at 95% of its round (clockwise from the top): 19 s of 20
        SeekArc arc = page.findViewById(R.id.seek_arc);
        // 0.95 × 360 = 342 degrees.
        double angle = Math.toRadians(342);
        // The radius is one third of the view's smaller side, so the point stays inside the view.
        float r = Math.min(arc.getWidth(), arc.getHeight()) / 3f;
        // Sine for x and minus cosine for y measure clockwise from the top, because screen y grows
        // downward; at 342°, x lies 0.309·r left of the centre and y 0.951·r above it.
        float x = arc.getWidth() / 2f + r * (float) Math.sin(angle);
        float y = arc.getHeight() / 2f - r * (float) Math.cos(angle);
        long now = SystemClock.uptimeMillis();
        long touched = System.currentTimeMillis();
        // A down and an up at the same point 50 ms apart form a tap.
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TextView time = page.findViewById(R.id.text_time);
        AppHost.idleUntil(() -> time.getText().toString().equals("0:19"));
        // Reaching 0:19 within five seconds shows the player sought rather than played on from
        // 0:00.
        assertTrue(System.currentTimeMillis() - touched < 5000); // not played there from the start

        // When the 20-second recording ends, the next one starts by itself.
        waitForPlay("Tibet Report");
        assertTrue(url().endsWith("/audio/en_rec_2_q3.mp3"));
        assertEquals("Tibet Report", ((TextView) page.findViewById(R.id.text_name)).getText().toString());
    }

    @Test
    public void qualityButtonSwitchesToTheOtherStreamUrl() {
        tapRow(0);
        waitForPlay("RFA English Live");
        // Before the switch, the live URL is the q3 one.
        assertTrue(url().endsWith("/audio/en_live_1_q3.mp3"));
        View quality = ((ViewGroup) page.findViewById(R.id.quality_button)).getChildAt(0);
        assertEquals(View.VISIBLE, quality.getVisibility());

        waitPastDoubleTapGuard();
        // received is read before and after the tap, and only the later result is checked for the
        // q1 path.
        AppHost.received();
        quality.performClick();
        AppHost.idleUntil(() -> playButton.getState() == Status.PLAY && url().endsWith("/audio/en_live_1_q1.mp3"));
        // The q1 stream corresponds to quality index 0.
        assertEquals(0, AppHost.service.getStreamQuality());
        assertTrue(AppHost.received().contains("\"path\":\"/audio/en_live_1_q1.mp3\""));
    }

    @Test
    public void recordingDownloadsAndPlaysFromTheCacheAndAQueuedDownloadCancels() {
        tapRow(1);
        View first = row(2);
        View second = row(3);
        // The second download is queued behind the first and cancelled before it starts.
        first.findViewById(R.id.download_podcast).performClick();
        second.findViewById(R.id.download_podcast).performClick();
        second.findViewById(R.id.cancel_download).performClick(); // still waiting behind the first
        AppHost.idleUntil(() -> first.findViewById(R.id.cancel_download).getVisibility() == View.GONE
                && first.findViewById(R.id.download_podcast).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, second.findViewById(R.id.download_podcast).getVisibility());

        File file = cacheFile("en_rec_1_q3.mp3");
        assertTrue(file.length() > 0);
        // The cancelled download left no file.
        assertFalse(cacheFile("en_rec_2_q3.mp3").exists());

        tapRow(2);
        waitForPlay("Asia Today");
        // The player was given the cached file's path rather than the server URL, so playback
        // comes from the cache.
        assertEquals(file.getPath(), url());
    }

    @Test
    public void cancellingTheRunningDownloadStartsTheNextInTheQueue() {
        tapRow(1);
        View first = row(2);
        View second = row(3);
        first.findViewById(R.id.download_podcast).performClick();
        second.findViewById(R.id.download_podcast).performClick();
        first.findViewById(R.id.cancel_download).performClick(); // the running one
        AppHost.idleUntil(() -> second.findViewById(R.id.cancel_download).getVisibility() == View.GONE);
        // Cancelling the running download lets the queued one start and finish.
        assertTrue(cacheFile("en_rec_2_q3.mp3").exists());
    }

    @Test
    public void aDownloadBrokenOffLeavesNoFileInTheCache() throws Exception {
        // Listens on loopback with a backlog of 1, for the single download request.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Reads the request once, then sends a 200 response with chunked encoding: one full
            // chunk of 0x1000 (4096) bytes, then the header of a second chunk followed by only two
            // bytes. Leaving the try closes the socket, breaking the body off partway.
            new Thread(() -> { // one chunk of the file, then the connection drops
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\n"
                            + "x".repeat(4096) + "\r\n1000\r\nxx").getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            String url = "http://localhost:" + server.getLocalPort() + "/audio/broken.mp3";
            // The cache manager gives the path where the download would be stored.
            String file = RoboGuice.getInjector(activity).getInstance(CacheManager.class).createCacheItem(url, null).getFilePath();
            // A one-element array lets the anonymous listener hand the failure back to the test.
            Exception[] failed = new Exception[1];
            RoboGuice.getInjector(activity).getInstance(DownloadManager.class).downloadUrlToFileAsync(url, file, new DownloadTaskListener() {
                public void onDownloadSuccess(String filePath) { }
                public void onDownloadFailed(Exception exception) { failed[0] = exception; }
                public void onDownloadCancel() { }
                public void onDownloadProgress(int progress) { }
            });
            AppHost.idleUntil(() -> failed[0] != null);
            // The partial file is gone once the failure has been reported.
            assertFalse(new File(file).exists());
        }
    }

    /**
     * Asks the CacheManager for the path it assigns to an audio URL under AppHost.BASE; no
     * download takes place.
     */
    private File cacheFile(String audio) {
        return new File(RoboGuice.getInjector(activity).getInstance(CacheManager.class)
                .createCacheItem(AppHost.BASE + "audio/" + audio, null).getFilePath());
    }

    @Test
    public void aFailedDownloadShowsTheDownloadButtonAgainAndRetries() {
        tapRow(1);
        View first = row(2);
        File file = cacheFile("en_rec_1_q3.mp3");
        // A directory at the file's path makes writing the recording fail.
        assertTrue(file.mkdir()); // the recording cannot be written there
        first.findViewById(R.id.download_podcast).performClick();
        AppHost.idleUntil(() -> first.findViewById(R.id.download_podcast).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, first.findViewById(R.id.cancel_download).getVisibility());

        // The directory is empty, so delete removes it and the retry can write the file.
        file.delete();
        first.findViewById(R.id.download_podcast).performClick();
        AppHost.idleUntil(() -> file.length() > 0 && first.findViewById(R.id.cancel_download).getVisibility() == View.GONE);
    }

    @Test
    public void aDownloadedRecordingBoundToAnotherRowDoesNotDownloadThatRowsRecording() {
        tapRow(1);
        View first = row(2);
        View other = row(3);
        File file = cacheFile("en_rec_1_q3.mp3");
        first.findViewById(R.id.download_podcast).performClick();
        AppHost.idleUntil(() -> file.length() > 0 && first.findViewById(R.id.cancel_download).getVisibility() == View.GONE);
        // Rebinding the second row's view as group 1, child 0 makes it show the first recording,
        // which is already downloaded.
        list.getExpandableListAdapter().getChildView(1, 0, false, other, list);
        // performClick returns false when the view has no click listener, so the check mark starts
        // no download.
        assertFalse(other.findViewById(R.id.download_podcast).performClick()); // its check mark does nothing
    }

    @Test
    public void theRowsAreBuiltAgainFromTheRefreshedStationsAndDownloadInTheQualityChosenSince() {
        // The quality is changed before the refresh, so the rebuilt rows must use it.
        RoboGuice.getInjector(activity).getInstance(DataManager.class).setQuality(1);
        StationFragment fragment = activity.getContentFragment().getCurrentStationFragment();
        StationFull loaded = fragment.getStationFull();
        // Advances the main looper's clock by ten minutes to trigger the reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10)); // the stations are loaded again every 10 minutes
        // A new StationFull object shows that the page took the refreshed data.
        AppHost.idleUntil(() -> fragment.getStationFull() != loaded);

        tapRow(1);
        View first = row(2);
        first.findViewById(R.id.download_podcast).performClick();
        // The q1 file shows that the download used the quality set before the refresh.
        AppHost.idleUntil(() -> cacheFile("en_rec_1_q1.mp3").exists() && first.findViewById(R.id.cancel_download).getVisibility() == View.GONE);
    }
}
