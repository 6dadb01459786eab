/*
 * Stand-in for Google Play services' Places (com.google.android.gms:play-services-places), which is
 * not served: only the API name a GoogleApiClient is built with.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public class Places {
    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
}
