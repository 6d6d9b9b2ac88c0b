// Stand-in for the platform SIP API (android.net.sip), which Android 15 no longer ships: a call is "placed" locally, no network.
package android.net.sip;

public class SipException extends Exception {
}
