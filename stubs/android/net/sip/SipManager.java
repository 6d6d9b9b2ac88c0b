// Stand-in for the platform SIP API (android.net.sip), which Android 15 no longer ships: a call is "placed" locally, no network.
// makeAudioCall() reports calling, ringing back and established to the listener at once.
package android.net.sip;

import android.content.Context;

public class SipManager {

    private SipManager() {
    }

    public static SipManager newInstance(Context context) {
        return new SipManager();
    }

    public void open(SipProfile localProfile) throws SipException {
    }

    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri, SipAudioCall.Listener listener, int timeout) throws SipException {
        SipAudioCall call = new SipAudioCall(listener);
        listener.onCalling(call);
        listener.onRingingBack(call);
        listener.onCallEstablished(call);
        return call;
    }

    public void close(String localProfileUri) throws SipException {
    }
}
