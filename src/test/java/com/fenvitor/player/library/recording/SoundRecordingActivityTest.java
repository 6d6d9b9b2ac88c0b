/*
 * Tests the sound recorder that the iReport's capture_audio button opens. Each test launches the
 * app with the dialog open, taps that button to capture the started intent, and builds
 * SoundRecordingActivity from that intent with Robolectric. record starts recording, fills the
 * output file, waits for one second on the timer and stops. The first test plays the sound back,
 * saves it and delivers the result to the iReport, then checks that a cancelled second recording
 * is deleted. The second test checks that back during recording asks for confirmation before it
 * releases the recorder and deletes the file.
 */
package com.fenvitor.player.library.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.rfa.AppHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Recording a sound for the iReport (its capture_audio button): record, play back, save or cancel. */
@RunWith(RobolectricTestRunner.class)
public class SoundRecordingActivityTest {
    /**
     * Set by openIReport before any other helper runs.
     */
    private MainActivity main;
    private View ireport;

    private void openIReport() throws Exception {
        main = AppHost.launchWithIReport();
        ireport = main.getFragmentManager().findFragmentByTag("ireportDialog").getView();
    }

    /**
     * The returned request's intent is used both to build the recorder activity and to deliver its
     * result back to main.
     */
    private ShadowActivity.IntentForResult openRecorder() {
        ireport.findViewWithTag("capture_audio").performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Records a second of sound; the shadow recorder writes nothing, so the microphone's bytes are written to its output file. */
    private File record(SoundRecordingActivity activity) throws Exception {
        View recordButton = activity.findViewById(android.R.id.content).findViewWithTag("record_button");
        recordButton.performClick();
        // The recorder's output path is read through its private mediaRecorder field.
        File file = new File(shadowOf((MediaRecorder) ReflectionHelpers.getField(activity, "mediaRecorder")).getOutputPath());
        Files.write(file.toPath(), new byte[1600]);
        TextView time = activity.findViewById(android.R.id.content).findViewWithTag("timestamp");
        // Waiting for the one-second timestamp proves the recorder's timer runs.
        AppHost.idleUntil(() -> time.getText().toString().equals("00:00:01"));
        // The second tap stops the recording.
        recordButton.performClick();
        return file;
    }

    @Test
    public void recordingIsPlayedBackAndSavedToTheIReportOrCancelled() throws Exception {
        openIReport();
        // Every source reports a 2000 ms duration with no preparation delay, so playback ends two
        // seconds after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));

        ShadowActivity.IntentForResult request = openRecorder();
        SoundRecordingActivity recorder = Robolectric.buildActivity(SoundRecordingActivity.class, request.intent).setup().get();
        File file = record(recorder);
        View content = recorder.findViewById(android.R.id.content);
        content.findViewWithTag("play_btn").performClick();
        MediaPlayer player = ReflectionHelpers.getField(recorder, "mediaPlayer");
        // Playback uses the file that was just recorded.
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        ImageButton play = content.findViewWithTag("play_btn");
        // While playing, the play button shows the stop image.
        assertEquals(R.drawable.rec_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
        AppHost.idleUntil(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.rec_play); // played to its end
        content.findViewWithTag("save_btn").performClick();
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        // The saved path comes back in the result's record_file extra.
        assertEquals(file.getPath(), shadowOf(recorder).getResultIntent().getStringExtra("record_file"));
        // Delivers the result to main, as the platform would when the recorder finishes.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        assertEquals(View.VISIBLE, ireport.findViewWithTag("capture_audio_delete").getVisibility());

        SoundRecordingActivity second = Robolectric.buildActivity(SoundRecordingActivity.class, openRecorder().intent).setup().get();
        File cancelled = record(second);
        second.findViewById(android.R.id.content).findViewWithTag("cancel_btn").performClick();
        // Cancelling deletes the recording.
        assertFalse(cancelled.exists());
        // The record button shows again, ready for a new take.
        assertEquals(View.VISIBLE, second.findViewById(android.R.id.content).findViewWithTag("record_button").getVisibility());
    }

    @Test
    public void backWhileRecordingAsksBeforeCancellingTheRecording() throws Exception {
        openIReport();
        SoundRecordingActivity recorder = Robolectric.buildActivity(SoundRecordingActivity.class, openRecorder().intent).setup().get();
        recorder.findViewById(android.R.id.content).findViewWithTag("record_button").performClick();
        MediaRecorder mediaRecorder = ReflectionHelpers.getField(recorder, "mediaRecorder");
        File file = new File(shadowOf(mediaRecorder).getOutputPath());
        Files.write(file.toPath(), new byte[1600]);

        // Back is sent as a down and an up key event, as a key press would be.
        recorder.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        recorder.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(recorder.isFinishing());
        // Until the user answers, the recording goes on.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(mediaRecorder).getState());
        // The positive button confirms the cancel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(recorder::isFinishing);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mediaRecorder).getState());
        // The recorder is released and the partial recording is deleted.
        assertFalse(file.exists());
    }
}
