package svp.taptap.premium;

import android.content.Context;

/**
 * Stand-in for the licence service, which can't be had here: it finds no licence and refuses every
 * one.
 */
public class LicenseChecker {

    public static String getLicense(Context context) {
        return null;
    }

    public static boolean isLicensed(Context context, String license) {
        return false;
    }
}
