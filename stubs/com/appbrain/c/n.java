// AppBrain stand-in: view helpers.
package com.appbrain.c;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;

public final class n {
	private static final n INSTANCE = new n();

	public static n a() {
		return INSTANCE;
	}

	public void a(View view, Drawable background) {
		view.setBackground(background);
	}

	public void a(WebView view) {
		view.onPause();
	}

	public void b(WebView view) {
		view.onResume();
	}
}
