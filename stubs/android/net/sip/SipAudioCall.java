// Stand-in for the platform SIP API (android.net.sip), which Android 15 no longer ships: a call is "placed" locally, no network.
// endCall() reports the end to the listener.
package android.net.sip;

public class SipAudioCall {

    public static class Listener {
        public void onCalling(SipAudioCall call) {
        }

        public void onRingingBack(SipAudioCall call) {
        }

        public void onCallEstablished(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }
    }

    private final Listener listener;
    private boolean muted;

    SipAudioCall(Listener listener) {
        this.listener = listener;
    }

    public void startAudio() {
    }

    public void toggleMute() {
        muted = !muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setSpeakerMode(boolean speakerMode) {
    }

    public void endCall() throws SipException {
        listener.onCallEnded(this);
    }

    public void close() {
    }
}
