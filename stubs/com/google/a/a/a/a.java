// Stand-in for the Play Games base activity with its sign-in helper. v() signs the user in at once
// and calls r(); on start a user signed in before (GoogleApiClient stand-in, app prefs) gets r(),
// otherwise the helper signs in by itself while auto sign-in attempts remain, else calls q().
package com.google.a.a.a;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class a extends FragmentActivity {
    private final Helper helper = new Helper();

    public a(int clients) {
    }

    public Helper s() {
        return helper;
    }

    public GoogleApiClient t() {
        return helper.client;
    }

    public boolean u() {
        return helper.c();
    }

    public void v() {
        helper.client.connect();
        r();
    }

    /** Sign-in failed or was not attempted. */
    public abstract void q();

    /** Sign-in succeeded. */
    public abstract void r();

    @Override
    protected void onStart() {
        super.onStart();
        if (helper.c()) {
            r();
        } else if (helper.autoSignInAttempts < helper.maxAutoSignInAttempts) {
            helper.autoSignInAttempts++;
            v();
        } else {
            q();
        }
    }

    public class Helper {
        private final GoogleApiClient client = new GoogleApiClient(a.this);
        private int maxAutoSignInAttempts = 3;
        private int autoSignInAttempts;

        public void a(int maxAutoSignInAttempts) {
            this.maxAutoSignInAttempts = maxAutoSignInAttempts;
        }

        public GoogleApiClient b() {
            return client;
        }

        public boolean c() {
            return client.isConnected();
        }
    }
}
