// AppBrain stand-in: WebView helpers.
package com.appbrain.c;

import android.content.Context;
import android.webkit.WebView;

public final class m {
	/** A new WebView, or null where none can be made. */
	public static WebView a(Context context) {
		try {
			return new WebView(context);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** After a page error: runs the page's fallback script. */
	public static void a(WebView view, String failingUrl, String script) {
		view.loadUrl("javascript:" + script);
	}
}
