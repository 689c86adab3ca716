package it.telnotor.fasticcid.fasticcid.utils;

import android.app.Activity;

public class ScreenUtils
{
    /**
     * The width of the activity's screen, in pixels.
     */
    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }
}
