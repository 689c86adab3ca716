/*
 * Stand-in for Google Analytics, which can't be had here (its play-services-analytics-impl is not
 * served): it only makes the Tracker that the app sends its events to.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics
{
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
