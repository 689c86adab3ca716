/*
 * Stand-in for Google Analytics' Tracker, which can't be had here: each hit sent goes to the log,
 * under the tag Tracker.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker
{
    public void send(Map<String, String> hit) {
        Log.i("Tracker", hit.toString());
    }
}
