// Stand-in for the AppBrain install-referrer receiver: keeps the referrer it is handed in the app's
// prefs (file appbrain_referrer, key referrer).
package com.appbrain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            context.getSharedPreferences("appbrain_referrer", Context.MODE_PRIVATE)
                    .edit().putString("referrer", referrer).apply();
        }
    }
}
