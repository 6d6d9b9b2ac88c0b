// Stand-in for simple-fb (Facebook): a sign-in service; the app's Facebook settings.
package com.sromku.simple.fb;

public class SimpleFacebookConfiguration {

    private SimpleFacebookConfiguration() {
    }

    public static class Builder {

        /**
         * Values are discarded here; the real builder keeps them.
         */
        public Builder setAppId(String appId) {
            return this;
        }

        public Builder setNamespace(String namespace) {
            return this;
        }

        public Builder setPermissions(Permission[] permissions) {
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return new SimpleFacebookConfiguration();
        }
    }
}
