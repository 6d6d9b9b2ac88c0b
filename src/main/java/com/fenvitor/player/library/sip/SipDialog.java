/*
 * Places an outgoing SIP voice call to the user@domain string from the arguments and shows its
 * progress in a dialog. makeCall opens an anonymous local profile on the peer's domain and starts
 * the call. The call listener posts its events to a Handler, so the status text and the mm:ss
 * timer change on the fragment's thread. Mute, speaker and hang-up act on the live call, and an
 * ended call shows its state for a second before the dialog dismisses itself.
 */
package com.fenvitor.player.library.sip;

import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvitor.player.library.R;

import java.text.ParseException;

import roboguice.fragment.provided.RoboDialogFragment;

/**
 * a voice call to the SIP address of a station link (user@domain)
 */
public class SipDialog extends RoboDialogFragment {
    private static final String TAG = "SipDialog";
    private static final String PARAM = "PARAM";
    /**
     * Timeout for makeAudioCall, which the SIP API takes in seconds.
     */
    private static final int CALL_TIMEOUT = 30;

    /**
     * Bound to the looper of the thread that creates the fragment. Listener updates, tick and
     * close are all posted here, so onDestroy can cancel them together.
     */
    private final Handler handler = new Handler();
    private TextView connectionStatus;
    private TextView connectionTime;
    private SipManager sipManager;
    private SipProfile localProfile;
    private SipAudioCall call;
    private boolean speakerMode;
    /**
     * elapsedRealtime when the call was established, so the timer is unaffected by wall-clock
     * changes.
     */
    private long connectedAt;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Example: 125000 ms after connecting gives 125 s, shown as 02:05; minutes do not
            // wrap, so an hour shows as 60:00.
            long seconds = (SystemClock.elapsedRealtime() - connectedAt) / 1000;
            connectionTime.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
            // Reposts itself every second until onCallEnded or onDestroy removes it.
            handler.postDelayed(this, 1000);
        }
    };

    private final Runnable close = new Runnable() {
        @Override
        public void run() {
            // dismissAllowingStateLoss is used because this can run after the activity has saved
            // its state, where dismiss() would throw.
            dismissAllowingStateLoss();
        }
    };

    private final SipAudioCall.Listener listener = new SipAudioCall.Listener() {
        @Override
        public void onCalling(SipAudioCall call) {
            showStatus(R.string.sip_calling);
        }

        @Override
        public void onRingingBack(SipAudioCall call) {
            showStatus(R.string.sip_waiting);
        }

        @Override
        public void onCallEstablished(SipAudioCall call) {
            call.startAudio();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectionStatus.setText(R.string.sip_connected);
                    // The start time is set before the first tick, so the timer begins at 00:00.
                    connectedAt = SystemClock.elapsedRealtime();
                    tick.run();
                }
            });
        }

        @Override
        public void onCallEnded(SipAudioCall call) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacks(tick);
                    connectionStatus.setText(R.string.sip_ended);
                    // The ended text stays visible for one second before close dismisses the
                    // dialog.
                    handler.postDelayed(close, 1000);
                }
            });
        }
    };

    public static SipDialog newInstance(String param) {
        SipDialog sipDialog = new SipDialog();
        Bundle args = new Bundle();
        args.putString(PARAM, param);
        sipDialog.setArguments(args);
        return sipDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sip_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        connectionStatus = (TextView) view.findViewById(R.id.connection_status);
        connectionTime = (TextView) view.findViewById(R.id.connection_time);

        view.findViewById(R.id.mute_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // call stays null when makeCall failed, and the button then does nothing.
                if (call != null) {
                    call.toggleMute();
                    v.setSelected(call.isMuted());
                }
            }
        });
        view.findViewById(R.id.speaker_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (call != null) {
                    speakerMode = !speakerMode;
                    call.setSpeakerMode(speakerMode);
                    v.setSelected(speakerMode);
                }
            }
        });
        view.findViewById(R.id.end_call_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a call there is nothing to hang up, so the dialog closes at once;
                // otherwise it closes later through onCallEnded and close.
                if (call == null) {
                    dismiss();
                    return;
                }
                try {
                    call.endCall();
                } catch (SipException e) {
                    Log.e(TAG, "endCall failed", e);
                }
            }
        });

        makeCall(getArguments().getString(PARAM));
    }

    private void makeCall(String peer) {
        connectionStatus.setText(R.string.sip_registration);
        sipManager = SipManager.newInstance(getActivity());
        // SipManager.newInstance gives null when the device does not support the SIP API.
        if (sipManager == null) {
            connectionStatus.setText(R.string.sip_registration_failed);
            return;
        }
        try {
            // The local profile is the user anonymous on the peer's domain: for peer a@b the
            // domain is b, and without an '@' indexOf gives -1, so the whole peer becomes the
            // domain.
            localProfile = new SipProfile.Builder("anonymous", peer.substring(peer.indexOf('@') + 1)).build();
            sipManager.open(localProfile);
            // The callee URI is the peer with sip: in front, for example sip:a@b.
            call = sipManager.makeAudioCall(localProfile.getUriString(), "sip:" + peer, listener, CALL_TIMEOUT);
        } catch (ParseException | SipException e) {
            Log.e(TAG, "call to " + peer + " failed", e);
            connectionStatus.setText(R.string.sip_registration_failed);
        }
    }

    private void showStatus(final int resId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connectionStatus.setText(resId);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancels the timer, a pending close and any queued status update, so that none of them
        // touches views after the fragment is gone.
        handler.removeCallbacksAndMessages(null);
        if (call != null) {
            call.close();
        }
        try {
            // localProfile is set only after sipManager has passed its null check, so sipManager
            // is non-null here.
            if (localProfile != null) {
                sipManager.close(localProfile.getUriString());
            }
        } catch (SipException e) {
            Log.e(TAG, "close failed", e);
        }
        super.onDestroy();
    }
}
