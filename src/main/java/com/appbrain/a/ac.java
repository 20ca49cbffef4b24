package com.appbrain.a;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class ac implements bc {
	private final bc.a host;
	private final f listener;
	private final ac.a reloader;
	private int lastWidth;
	private int lastHeight;
	private com.appbrain.b.b banner;
	/**
	 * a() releases the banner and tries to load again. a(View) with null releases and reports
	 * false. b() releases and asks the reloader.
	 */
	private final com.appbrain.b.b.c bannerCallback = new com.appbrain.b.b.c() {
		@Override
		public final void a() {
			ac.this.releaseBanner();
			ac.this.loadBanner();
		}

		@Override
		public final void a(View view) {
			boolean succeeded;
			if (view == null) {
				ac.this.releaseBanner();
				succeeded = false;
			} else {
				ViewGroup.LayoutParams vlp = view.getLayoutParams();
				// Copies existing params so the view keeps its size. Without them, the view fills
				// the width and wraps its height.
				FrameLayout.LayoutParams lp = vlp == null ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT) : new FrameLayout.LayoutParams(vlp);
				lp.gravity = Gravity.CENTER;
				ac.this.host.a(view, lp);
				succeeded = true;
			}
			ac.this.listener.a(succeeded);
		}

		@Override
		public final void b() {
			ac.this.releaseBanner();
			ac.this.reloader.a();
		}

		@Override
		public final void c() {
			ac.this.listener.a();
		}
	};

	public interface a {
		void a();
	}

	public ac(bc.a host, f listener, ac.a reloader) {
		this.host = host;
		this.listener = listener;
		this.reloader = reloader;
	}

	@Override
	public final void a() {
		if (!loadBanner()) {
			if (banner == null) {
				listener.a(false);
			} else if (banner.a()) {
				listener.a(true);
			}
		}
	}

	@Override
	public final void a(int wSpec, int hSpec) {
		host.a(wSpec, hSpec);
		// lastWidth and lastHeight hold the last measured size. A zero is replaced only after a
		// non-zero size was seen. For example, a previous width of 320 now reported as 0 is
		// remeasured as EXACTLY 320.
		boolean widthZero = host.e() == 0 && lastWidth > 0;
		boolean heightZero = host.f() == 0 && lastHeight > 0;
		// If the host suddenly reports a zero size, measure again with the last known size.
		if (widthZero || heightZero) {
			if (widthZero) {
				wSpec = View.MeasureSpec.makeMeasureSpec(lastWidth, View.MeasureSpec.EXACTLY);
			}
			if (heightZero) {
				hSpec = View.MeasureSpec.makeMeasureSpec(lastHeight, View.MeasureSpec.EXACTLY);
			}
			host.a(wSpec, hSpec);
		}
		// Stored after any remeasure, so a substituted size is kept.
		lastWidth = host.e();
		lastHeight = host.f();
	}

	@Override
	public final void b() {
		if (banner != null) {
			banner.b();
		}
	}

	@Override
	public final void c() {
		loadBanner();
		if (banner != null) {
			banner.c();
		}
	}

	@Override
	public final void d() {
		loadBanner();
	}

	/**
	 * Starts loading a banner if we can.
	 *
	 * @return True if a new banner was started.
	 */
	private boolean loadBanner() {
		if (!host.c()) {
			releaseBanner();
			return false;
		}
		// At most one banner exists at a time.
		if (banner != null || host.d()) {
			return false;
		}
		banner = com.appbrain.b.b.a(host.a(), listener.i(), bannerCallback);
		return true;
	}

	/**
	 * Releases the banner, removing it from the view hierarchy.
	 */
	private void releaseBanner() {
		if (banner != null) {
			banner.d();
			banner = null;
			// Clears the banner view from the host.
			host.a(null, null);
		}
	}
}
