/*
 * Stand-in for Google Analytics v2's Tracker, which no registry serves. It sends nothing: a
 * screen view is only logged.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

    public void sendView(String screenName) {
        Log.d("Tracker", "view " + screenName);
    }
}
