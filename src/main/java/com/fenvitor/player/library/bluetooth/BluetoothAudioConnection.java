/*
 * Tracks an A2DP Bluetooth audio device and switches music routing to it or away from it through
 * the AudioManager. The constructor registers one broadcast receiver on the application context
 * for A2DP connection-state and playing-state changes. Each broadcast goes to every callback in
 * the list, in the order they were added. A callback added later sees only later broadcasts.
 * isAvailable asks the Bluetooth adapter whether an A2DP device is connected. isA2DPAvailable,
 * connect and disconnect read or set the AudioManager's A2DP flag.
 */
package com.fenvitor.player.library.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

/**
 * the Bluetooth (A2DP) audio device: whether one is connected, and routing the audio to it or away from it
 *
 */
@Singleton
public class BluetoothAudioConnection {

    private final AudioManager audioManager;
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Filled by addCallback and read by the receiver; nothing removes a callback once it is added.
     */
    private final List<BTCallback> callbacks = new ArrayList<BTCallback>();

    @Inject
    public BluetoothAudioConnection(Context context) {
        // Registering on the application context ties the receiver to the app rather than to the
        // activity or service that built this singleton.
        context = context.getApplicationContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // getDefaultAdapter returns null on a device without Bluetooth, which is why isAvailable
        // checks for null before asking for the profile state.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter filter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Falls back to -1 when the extra is missing, which equals neither STATE_CONNECTED
                // nor STATE_PLAYING, so every callback then gets false.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                for (BTCallback callback : callbacks) {
                    // The filter admits only two actions, so anything other than the connection
                    // change is treated as the playing-state change.
                    if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                        callback.onConnectionStateChange(state == BluetoothProfile.STATE_CONNECTED);
                    } else {
                        callback.onStreamingStateChange(state == BluetoothA2dp.STATE_PLAYING);
                    }
                }
            }
        }, filter);
    }

    /**
     * @return true when a Bluetooth audio device is connected
     */
    public boolean isAvailable() {
        return bluetoothAdapter != null
                && bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * @return true when the audio goes to the Bluetooth device now
     */
    public boolean isA2DPAvailable() {
        return audioManager.isBluetoothA2dpOn();
    }

    public void connect() {
        audioManager.setBluetoothA2dpOn(true);
    }

    public void disconnect() {
        audioManager.setBluetoothA2dpOn(false);
    }

    public void addCallback(BTCallback callback) {
        callbacks.add(callback);
    }

    public interface BTCallback {
        void onConnectionStateChange(boolean a2dpAvailable);

        void onStreamingStateChange(boolean usingA2DP);
    }
}
