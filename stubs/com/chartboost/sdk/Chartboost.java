// Stand-in for the Chartboost SDK: shows no ad, so the back key is never consumed.
package com.chartboost.sdk;

import android.app.Activity;

public final class Chartboost {
    private Chartboost() {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static boolean onBackPressed() {
        return false;
    }
}
