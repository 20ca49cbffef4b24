// AppBrain stand-in: activity and view helpers.
package com.appbrain.a;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

final class bj {
	/** An activity counts as active while it has window focus. */
	static boolean a(Activity activity) {
		return activity.hasWindowFocus();
	}

	/** No connectivity check here: reports a connection. */
	static boolean c() {
		return true;
	}

	/** The page with the loading view centred over it. */
	static View a(WebView page, View loading) {
		FrameLayout frame = new FrameLayout(page.getContext());
		frame.addView(page, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		frame.addView(loading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return frame;
	}
}
