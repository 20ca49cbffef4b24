// AppBrain stand-in: the ad page's JavaScript interface ("adApi"); close() and showOfferWall() go to its listener.
package com.appbrain.a;

import android.content.Context;
import android.webkit.JavascriptInterface;

final class c {
	/** a(): clicked, b(): close, c(): offerwall asked for. */
	interface a {
		void a();
		void b();
		void c();
	}

	private final a a_;

	c(Context context, boolean offerwall, a listener, w.a adId) {
		a_ = listener;
	}

	@JavascriptInterface
	public void close() {
		a_.b();
	}

	@JavascriptInterface
	public void showOfferWall() {
		a_.c();
	}

	/** The screen paused: nothing is pending here. */
	void a() {
	}
}
