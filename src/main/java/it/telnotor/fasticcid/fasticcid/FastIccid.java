package it.telnotor.fasticcid.fasticcid;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import it.telnotor.myiccid.R;

/**
 * The application: makes the analytics tracker once, for the activities to send their events to.
 */
public class FastIccid extends Application
{
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
    }

    public static Tracker getTracker() {
        return tracker;
    }
}
