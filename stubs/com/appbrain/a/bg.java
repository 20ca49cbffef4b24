// AppBrain stand-in: base of the SDK's full-screen ad screens, each shown in an activity (bg.a).
package com.appbrain.a;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public abstract class bg {
	/** The host activity, and whether the screen fills it. */
	public static final class a {
		final Activity a;
		final boolean b;

		public a(Activity activity, boolean full) {
			a = activity;
			b = full;
		}
	}

	private final a params;
	private boolean closed;

	protected bg(a params) {
		this.params = params;
	}

	/** The screen's view, or null when it can't be shown. */
	protected abstract View a(Bundle args, Bundle savedInstanceState);
	/** True when opened from a source that counts as an interstitial. */
	protected abstract boolean b();
	/** Back pressed: true when handled. */
	protected abstract boolean c();
	protected abstract void d();
	protected abstract void e();
	protected abstract void f();

	/** Closes the screen. */
	final void g() {
		closed = true;
		params.a.finish();
	}

	final a h() {
		return params;
	}

	final Activity i() {
		return params.a;
	}

	final Context j() {
		return params.a;
	}

	/** True once closing. */
	final boolean l() {
		return closed || params.a.isFinishing();
	}

	final boolean m() {
		return params.b;
	}
}
