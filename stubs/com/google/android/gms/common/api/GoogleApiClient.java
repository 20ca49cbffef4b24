// Stand-in for the Play services GoogleApiClient: no sign-in service; connect() is a sign-in that
// succeeds, and the signed-in mark is kept in the app's prefs (file gms_signin, key signedIn).
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.SharedPreferences;

public class GoogleApiClient {
    private final Context context;

    public GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        prefs().edit().putBoolean("signedIn", true).apply();
    }

    public boolean isConnected() {
        return prefs().getBoolean("signedIn", false);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("gms_signin", Context.MODE_PRIVATE);
    }
}
