// Stand-in for Google Play services (common): an API that GoogleApiClient.Builder.addApi adds. Only what the app uses
// (LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
}
