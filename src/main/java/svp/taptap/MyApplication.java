/*
 * Keeps app-wide singletons. onCreate stores the Application as the static instance and builds one
 * Billing and one Tracker, so getInstance and getBilling return null until it has run.
 */
package svp.taptap;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import org.a.a.a.Billing;

/**
 * Holds what the whole app shares: the billing object and the analytics tracker.
 */
public class MyApplication extends Application {
    public static Tracker tracker;
    private static MyApplication instance;
    private Billing billing;

    public static MyApplication getInstance() {
        return instance;
    }

    public Billing getBilling() {
        return billing;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        billing = new Billing();
        tracker = new Tracker();
    }
}
