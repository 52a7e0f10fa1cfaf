/*
 * Every hit ends as one Log.i line.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Analytics' tracker (see HitBuilders): it logs each hit instead of sending it.
 */
public class Tracker {

    public void send(Map<String, String> hit) {
        Log.i("Analytics", "hit " + hit);
    }
}
