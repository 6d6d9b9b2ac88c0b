// Stand-in for Google+ (Google Play Services): a sign-in service; names the Plus API.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {

    public static final Api API = new Api();
}
