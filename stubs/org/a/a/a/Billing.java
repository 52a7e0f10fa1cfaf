/*
 * Ownership is one static set shared by all instances. Answers post with their session as the
 * token, so cancel removes the pending ones.
 */
package org.a.a.a;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the in-app billing library, which can't be had here: the application's one billing
 * object. There is no store on this device, so nothing is owned and no purchase goes through.
 * Answers come as the real service's do, later, posted to the main looper.
 */
public class Billing {
    private static final Set<String> owned = new HashSet<String>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * For tests only, nothing in the app calls it: marks an item owned, or not, from then on.
     */
    public static void setOwned(String sku, boolean isOwned) {
        if (isOwned) {
            owned.add(sku);
        } else {
            owned.remove(sku);
        }
    }

    static boolean isOwned(String sku) {
        return owned.contains(sku);
    }

    void post(Runnable answer, Object session) {
        handler.postAtTime(answer, session, SystemClock.uptimeMillis());
    }

    void cancel(Object session) {
        handler.removeCallbacksAndMessages(session);
    }
}
