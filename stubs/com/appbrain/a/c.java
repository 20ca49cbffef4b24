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

	private final a listener;

	c(Context context, boolean offerwall, a listener, w.a adId) {
		this.listener = listener;
	}

	@JavascriptInterface
	public void close() {
		listener.b();
	}

	@JavascriptInterface
	public void showOfferWall() {
		listener.c();
	}

	/** The screen paused: nothing is pending here. */
	void a() {
	}
}
