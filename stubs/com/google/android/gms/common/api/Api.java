// Stand-in for Google Play Services: a sign-in service; names an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
