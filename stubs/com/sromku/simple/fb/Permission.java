// Stand-in for simple-fb (Facebook): a sign-in service; the permissions that the app asks for.
package com.sromku.simple.fb;

public enum Permission {
    EMAIL,
    PUBLISH_ACTION;

    public enum Type {
    }
}
