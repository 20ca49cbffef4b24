// AppBrain stand-in: a banner controller as its host view drives it.
package com.appbrain.a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface bc {
	/** The banner's host view. */
	interface a {
		Context a();
		/** Shows the banner view; null, null clears it. */
		void a(View view, ViewGroup.LayoutParams params);
		/** Measures the host. */
		void a(int widthSpec, int heightSpec);
		/** True when a banner may be shown now. */
		boolean c();
		/** True when the host shows something else instead. */
		boolean d();
		/** Measured width. */
		int e();
		/** Measured height. */
		int f();
	}

	/** Refresh. */
	void a();
	/** Measure. */
	void a(int widthSpec, int heightSpec);
	/** Paused. */
	void b();
	/** Resumed. */
	void c();
	/** Shown or attached. */
	void d();
}
