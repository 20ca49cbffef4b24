package com.appbrain.a;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class ac implements bc {
	private final bc.a a;
	private final f b_3;
	private final ac.a c;
	private int e;
	private int f;
	private com.appbrain.b.b d;
	/**
	 * a() releases the banner and tries to load again. a(View) with null releases and reports
	 * false. b() releases and asks the reloader.
	 */
	private final com.appbrain.b.b.c g = new com.appbrain.b.b.c() {
		@Override
		public final void a() {
			ac.this.f();
			ac.this.e();
		}

		@Override
		public final void a(View view) {
			boolean succeeded;
			if (view == null) {
				ac.this.f();
				succeeded = false;
			} else {
				ViewGroup.LayoutParams vlp = view.getLayoutParams();
				// Copies existing params so the view keeps its size. Without them, the view fills
				// the width and wraps its height.
				FrameLayout.LayoutParams lp = vlp == null ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT) : new FrameLayout.LayoutParams(vlp);
				lp.gravity = Gravity.CENTER;
				ac.this.a.a(view, lp);
				succeeded = true;
			}
			ac.this.b_3.a(succeeded);
		}

		@Override
		public final void b() {
			ac.this.f();
			ac.this.c.a();
		}

		@Override
		public final void c() {
			ac.this.b_3.a();
		}
	};

	public interface a {
		void a();
	}

	public ac(bc.a host, f listener, ac.a reloader) {
		this.a = host;
		this.b_3 = listener;
		this.c = reloader;
	}

	@Override
	public final void a() {
		if (!e()) {
			if (d == null) {
				b_3.a(false);
			} else if (d.a()) {
				b_3.a(true);
			}
		}
	}

	@Override
	public final void a(int wSpec, int hSpec) {
		a.a(wSpec, hSpec);
		int w = a.e();
		// e and f hold the last measured size. A zero is replaced only after a non-zero size was
		// seen. For example, a previous width of 320 now reported as 0 is remeasured as EXACTLY
		// 320.
		boolean widthZero = w == 0 && e > 0;
		boolean heightZero = a.f() == 0 && f > 0;
		// If the host suddenly reports a zero size, measure again with the last known size.
		if (widthZero || heightZero) {
			if (widthZero) {
				wSpec = View.MeasureSpec.makeMeasureSpec(e, View.MeasureSpec.EXACTLY);
			}
			if (heightZero) {
				hSpec = View.MeasureSpec.makeMeasureSpec(f, View.MeasureSpec.EXACTLY);
			}
			a.a(wSpec, hSpec);
		}
		// Stored after any remeasure, so a substituted size is kept.
		e = a.e();
		f = a.f();
	}

	@Override
	public final void b() {
		if (d != null) {
			d.b();
		}
	}

	@Override
	public final void c() {
		e();
		if (d != null) {
			d.c();
		}
	}

	@Override
	public final void d() {
		e();
	}

	/**
	 * Starts loading a banner if we can.
	 *
	 * @return True if a new banner was started.
	 */
	private boolean e() {
		if (!a.c()) {
			f();
			return false;
		}
		// At most one banner exists at a time.
		if (d != null || a.d()) {
			return false;
		}
		d = com.appbrain.b.b.a(a.a(), b_3.i(), g);
		return true;
	}

	/**
	 * Releases the banner, removing it from the view hierarchy.
	 */
	private void f() {
		if (d != null) {
			d.d();
			d = null;
			// Clears the banner view from the host.
			a.a(null, null);
		}
	}
}
