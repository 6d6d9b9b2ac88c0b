/*
 * Tests two controls on the English station's page, which setup finds once the splash has hidden.
 * The call button shows a disclaimer dialog. Cancelling starts nothing, accepting starts a dial
 * intent, and after one acceptance later taps dial without showing the dialog. The Bluetooth
 * button stays hidden until an A2DP connection is reported. After that, each click flips the audio
 * manager's A2DP route and swaps the icon between the active and inactive drawables.
 */
package com.fenvitor.player.library.gui.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.library.gui.station.player.CallButton;
import com.fenvitor.player.rfa.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The station page's call button (disclaimer, then the dialer) and Bluetooth audio toggle. */
@RunWith(RobolectricTestRunner.class)
public class StationFragmentTest {
    /**
     * One application serves the default preferences, the broadcast and the audio service, so all
     * three act on the same context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private View page;

    @Before
    public void launch() throws Exception {
        AppHost.startServer();
        // Uses default shared preferences, where other tests get SharedPreferences from the
        // injector; the key is the same.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("last_played_station_id", "rfa_english").commit();
        activity = AppHost.launchWithStations();
        AppHost.idleUntil(() -> activity.findViewById(R.id.splash).getVisibility() == View.GONE);
        page = activity.getContentFragment().getCurrentStationFragment().getView();
    }

    @Test
    public void callButtonShowsTheDisclaimerUntilAcceptedThenOpensTheDialer() {
        ViewGroup player = page.findViewWithTag("player");
        View call = null;
        // Scans the player group for the CallButton and takes its first child as the view to
        // click; if none is found, call stays null and the first click throws.
        for (int i = 0; i < player.getChildCount(); i++)
            if (player.getChildAt(i) instanceof CallButton) call = ((ViewGroup) player.getChildAt(i)).getChildAt(0);
        // Clears intents started during launch, so the null check after cancelling sees only what
        // the button started.
        shadowOf(activity).clearNextStartedActivities();

        call.performClick();
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        // Only checks that the title is not empty, so the test holds whatever the disclaimer text
        // says.
        assertFalse(((TextView) disclaimer.findViewById(R.id.disclaimer_title)).getText().toString().isEmpty());
        disclaimer.findViewById(R.id.cancel_btn).performClick();
        assertFalse(disclaimer.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        call.performClick();
        disclaimer = ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        disclaimer.findViewById(R.id.ok_btn).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+12025550100", dial.getDataString());

        // Acceptance is remembered after the first OK, so this tap starts the dialer straight away
        // and the latest dialog, already dismissed, stays hidden.
        call.performClick(); // accepted once: dials at once
        assertEquals("tel:+12025550100", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bluetoothButtonShowsForAConnectedDeviceAndTogglesTheAudioRoute() {
        ImageButton button = page.findViewWithTag("bluetooth_button");
        assertEquals(View.GONE, button.getVisibility());

        // Both the adapter's profile state and the broadcast extra report connected, so the button
        // shows whichever of the two the page reads.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        AppHost.idleUntil(() -> button.getVisibility() == View.VISIBLE);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        button.performClick();
        assertTrue(audio.isBluetoothA2dpOn());
        // getCreatedFromResId tells which resource the current drawable came from, so the icon
        // swap is checked without comparing images.
        assertEquals(R.drawable.bluetooth_active, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertFalse(audio.isBluetoothA2dpOn());
        assertEquals(R.drawable.bluetooth_inactive, shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
