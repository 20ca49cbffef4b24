// Stand-in for Google Sign-In: the account is there while the GoogleApiClient stand-in is signed in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return new GoogleApiClient(context).isConnected() ? new GoogleSignInAccount() : null;
    }
}
