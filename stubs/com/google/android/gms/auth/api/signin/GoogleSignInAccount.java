// Stand-in for the Google sign-in account: the signed-in player, with no details.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
}
