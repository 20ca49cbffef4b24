// AppBrain stand-in: a mediated banner; with no ad network, it answers once, on the main thread, with no view.
package com.appbrain.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class b {
	public interface c {
		/** The ad expired: load again. */
		void a();
		/** The banner view, or null when none loaded. */
		void a(View view);
		/** Ask the host to reload. */
		void b();
		/** Clicked. */
		void c();
	}

	private boolean destroyed;

	public static b a(Context context, String adId, final c listener) {
		final b banner = new b();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!banner.destroyed) {
					listener.a((View) null);
				}
			}
		});
		return banner;
	}

	/** True when an ad is shown. */
	public boolean a() {
		return false;
	}

	public void b() {
	}

	public void c() {
	}

	/** Destroys the banner. */
	public void d() {
		destroyed = true;
	}
}
