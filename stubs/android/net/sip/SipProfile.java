// Stand-in for the platform SIP API (android.net.sip), which Android 15 no longer ships: a call is "placed" locally, no network.
package android.net.sip;

import java.text.ParseException;

public class SipProfile {
    private final String uriString;

    private SipProfile(String uriString) {
        this.uriString = uriString;
    }

    public String getUriString() {
        return uriString;
    }

    public static class Builder {
        private final String username;
        private final String serverDomain;

        public Builder(String username, String serverDomain) throws ParseException {
            this.username = username;
            this.serverDomain = serverDomain;
        }

        public SipProfile build() {
            return new SipProfile("sip:" + username + "@" + serverDomain);
        }
    }
}
