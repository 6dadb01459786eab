/*
 * Stand-in for Google Play services' LocationRequest (com.google.android.gms:play-services-location):
 * how often, how precisely and how many times the fused provider reports the location.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000L;
    long fastestInterval = 600000L;
    long maxWaitTime;
    int priority = 102;
    int numUpdates = Integer.MAX_VALUE;

    /**
     * Play services also resets a fastestInterval never set explicitly to a sixth of this
     * interval; this stub doesn't.
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        maxWaitTime = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }
}
