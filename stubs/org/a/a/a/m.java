package org.a.a.a;

import android.app.Activity;

/**
 * Stand-in for the billing library's entry point (see Billing): one billing session per activity.
 */
public final class m {

    /**
     * Called back with the purchase requests once the session is ready.
     */
    public interface b {
        void a(g requests);
    }

    public static a_2 a(Activity activity, Billing billing) {
        return new a_2(billing);
    }
}
