// AppBrain stand-in: ad WebView set-up and the opening of ad links outside it.
package com.appbrain.a;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

final class af {
	static void a(WebView view) {
		view.getSettings().setJavaScriptEnabled(true);
	}

	/** Opens a store link. */
	static boolean a(Context context, Uri uri) {
		return ("market".equals(uri.getScheme()) || "play.google.com".equals(uri.getHost())) && c(context, uri);
	}

	/** Opens a link that is not a web page. */
	static boolean b(Context context, Uri uri) {
		return !"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme()) && c(context, uri);
	}

	private static boolean c(Context context, Uri uri) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
